// Stub: replaces the maker's library com.melrelia.common.system (written from the project's callers).
package com.melrelia.common.system.api;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * The system configuration, read from a properties file. Keys: "develop", "project.name",
 * "project.dir", "projects.root.dir", "root.file.name" and path variables such as "@data". The
 * project directory is "projects.root.dir"/"project.name" when a project name is set, else
 * "project.dir". Relative directories resolve against the working directory.
 */
public class SystemConfig extends Properties {

	private static final long serialVersionUID = 1L;

	/** The value; "project.dir" gives the project directory. */
	public String getString(String key) {
		return "project.dir".equals(key) ? getProjectPath().toString() : getProperty(key);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = getProperty(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	/** Adds the properties as "group.key". */
	public void addProperties(String group, Properties properties) {
		properties.forEach((key, value) -> put(group + "." + key, value));
	}

	public String getFileSeparator() {
		return File.separator;
	}

	public String getProjectName() {
		return getProperty("project.name");
	}

	public void setProjectName(String name) {
		setProperty("project.name", name);
	}

	public String getRootFileName() {
		return getProperty("root.file.name", "causetree.ctr");
	}

	public boolean isProjectActive() {
		return Files.isDirectory(getProjectPath());
	}

	public Path getUserHomePath() {
		return Paths.get(System.getProperty("user.home"));
	}

	public Path getWorkingDirPath() {
		return Paths.get(System.getProperty("user.dir"));
	}

	public Path getProjectsRootPath() {
		return getWorkingDirPath().resolve(getProperty("projects.root.dir", "")).normalize();
	}

	public Path getProjectPath() {
		String name = getProjectName();
		if (name != null)
			return getProjectsRootPath().resolve(name);
		return getWorkingDirPath().resolve(getProperty("project.dir", "")).normalize();
	}
}
