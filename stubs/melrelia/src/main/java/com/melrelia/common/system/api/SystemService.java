// Stub: replaces the maker's library com.melrelia.common.system (written from the project's callers).
package com.melrelia.common.system.api;

import java.io.InputStream;
import java.nio.file.Path;

/** The system configuration and file access; relative paths resolve against the project directory. */
public interface SystemService {

	SystemConfig getSystemConfig();

	/** Writes the system configuration back to its file. */
	void saveSystemConfig();

	/** Switches the active project (a directory under the projects root). */
	void setProjectName(String name);

	/** The path resolved against the project directory; null if it cannot be resolved. */
	Path getAbsoluteToProjectPath(Path path);

	InputStream readStream(Path path) throws SystemServiceException;

	String readString(Path path) throws SystemServiceException;

	InputStream getInputStreamFromProjectHome(Path path) throws SystemServiceException;

	String getInputStringFromProjectHome(Path path) throws SystemServiceException;

	void writeToProjectHome(String content, Path file) throws SystemServiceException;
}
