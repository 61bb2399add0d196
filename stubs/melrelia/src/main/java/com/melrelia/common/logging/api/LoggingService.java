// Stub: replaces the maker's library com.melrelia.common.logging (written from the project's callers).
package com.melrelia.common.logging.api;

import java.util.List;

import org.osgi.framework.BundleContext;

/** Sets log levels per class path (package) at run time. */
public interface LoggingService {

	/** Registers the bundle's packages as class paths. */
	void register(BundleContext context);

	/** Registers the bundle's packages and sets them to the level. */
	void register(BundleContext context, ClassPathConfig.Level level, boolean subPackages);

	/** The registered class paths (packages), sorted. */
	List<String> getServiceClassPaths();

	/** Replaces the levels set before with these; null only clears them. */
	void setClassPathConfigs(ClassPathConfig[] configs);
}
