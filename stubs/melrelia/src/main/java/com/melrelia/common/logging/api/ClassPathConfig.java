// Stub: replaces the maker's library com.melrelia.common.logging (written from the project's callers).
package com.melrelia.common.logging.api;

import java.io.Serializable;

/**
 * One "class path (logger name) to level" entry. The class path "allBundles" means every logger;
 * a "log4j.logger." prefix is ignored.
 */
public class ClassPathConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Level {
		TRACE, DEBUG, INFO, WARN, ERROR
	}

	private final Level level;
	private final String classPath;

	public ClassPathConfig(Level level, String classPath) {
		this(level, classPath, true);
	}

	/** @param subPackages unused: a level always holds for sub-packages too */
	public ClassPathConfig(Level level, String classPath, boolean subPackages) {
		this.level = level;
		this.classPath = classPath;
	}

	public Level getLevel() {
		return level;
	}

	public String getClassPath() {
		return classPath;
	}
}
