// Stub: replaces the maker's library com.melrelia.common.utils (written from the project's callers).
package com.melrelia.common.utils;

/** Known file names; callers match whole file names with Path.endsWith. */
public enum FileExtension {
	ROOT_FILE("causetree.ctr");

	private final String fileExtension;

	FileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	public String getFileExtension() {
		return fileExtension;
	}
}
