// Stub: replaces the maker's library com.melrelia.common.utils (written from the project's callers).
package com.melrelia.common.utils;

import java.io.Serializable;

/** A version string such as "1.0.0.alpha" (major.minor.micro.qualifier). */
public class Version implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String version;

	public Version(String version) {
		this.version = version;
	}

	@Override
	public String toString() {
		return version;
	}
}
