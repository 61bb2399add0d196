// Stub: replaces the maker's library com.melrelia.valuebundle.script.api (written from the project's callers).
package com.melrelia.valuebundle.script.api;

/** Script languages, chosen by the script file's ending. */
public enum ScriptType {
	JAVASCRIPT("js");

	private final String fileEnding;

	ScriptType(String fileEnding) {
		this.fileEnding = fileEnding;
	}

	/** The type of the file ending (without the dot), or null if unsupported. */
	public static ScriptType getType(String fileEnding) {
		for (ScriptType t : values())
			if (t.fileEnding.equalsIgnoreCase(fileEnding))
				return t;
		return null;
	}
}
