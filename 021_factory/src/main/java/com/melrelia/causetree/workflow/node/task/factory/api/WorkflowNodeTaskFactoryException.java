/*
 * Checked exception that a factory throws when a workflow node task cannot be built, optionally
 * wrapping the underlying cause.
 */
package com.melrelia.causetree.workflow.node.task.factory.api;

public class WorkflowNodeTaskFactoryException extends Exception {

    private static final long serialVersionUID = 3312743092312039393L;

    public WorkflowNodeTaskFactoryException(String message, Throwable cause) {
        super(message,cause);
    }

    public WorkflowNodeTaskFactoryException(String message) {
        super(message);
    }

}
