package com.melrelia.causetree.element.tree.builder.api;

/**
 * Checked exception of the tree builder, carrying a message and optionally a cause.
 */
public class TreeBuilderException extends Exception {

	private static final long serialVersionUID = 1L;

	public TreeBuilderException(String s) {
		super(s);
	}

	public TreeBuilderException(String s, Throwable throwable) {
		super(s, throwable);
	}

}
