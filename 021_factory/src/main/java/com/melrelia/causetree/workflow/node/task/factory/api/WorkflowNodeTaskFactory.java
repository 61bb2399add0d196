/*
 * Defines the service contract for producing workflow node tasks: a factory reports the task type
 * it serves, then builds a task from a workflow URI, a type and a parameter bundle, or throws the
 * factory exception.
 */
package com.melrelia.causetree.workflow.node.task.factory.api;

import com.melrelia.causetree.workflow.node.task.api.WorkflowNodeTask;
import com.melrelia.causetree.workflow.node.task.api.WorkflowNodeTaskType;
import com.melrelia.valuebundle.core.ValueBundleCollection;

import java.net.URI;

public interface WorkflowNodeTaskFactory {
    WorkflowNodeTaskType getWorkflowNodeTaskType();
    WorkflowNodeTask buildWorkflowNodeTask(
            URI workflowURI,
            WorkflowNodeTaskType workflowNodeTaskType,
            ValueBundleCollection parameters
    ) throws WorkflowNodeTaskFactoryException;
}
