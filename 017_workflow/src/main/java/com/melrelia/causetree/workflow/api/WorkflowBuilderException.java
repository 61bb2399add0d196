/*
 * Checked failure raised when a workflow cannot be obtained; it can wrap the underlying cause.
 */
package com.melrelia.causetree.workflow.api;

public class WorkflowBuilderException extends Exception {

	private static final long serialVersionUID = -5544425790029414113L;

	public WorkflowBuilderException(String message, Throwable cause) {
		super(message, cause);
	}

	public WorkflowBuilderException(String message) {
		super(message);
	}
}
