/*
 * Checked exception a node factory throws when it cannot build a node; the second constructor also
 * keeps the underlying cause.
 */
package com.melrelia.causetree.workflow.node.factory.api;

public class WorkflowNodeFactoryException extends Exception{

	private static final long serialVersionUID = 3949451213258619482L;

	public WorkflowNodeFactoryException(String message) {
		super(message);
	}
	
	public WorkflowNodeFactoryException(String message, Throwable cause) {
		super(message,cause);
	}

}
