/*
 * Checked exception raised by the node service, with or without an underlying cause.
 */
package com.melrelia.causetree.workflow.node.api;

public class WorkflowNodeServiceException extends Exception {

    private static final long serialVersionUID = -1169251774471445663L;

    public WorkflowNodeServiceException(String message) {
        super(message);
    }

    /**
     * Keeps the cause so that a factory failure can be traced from the service error.
     */
    public WorkflowNodeServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
