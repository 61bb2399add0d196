/*
 * Finds a node task type by name and builds a task of that type from a workflow URI and
 * configuration bundle.
 */
package com.melrelia.causetree.workflow.node.task.api;

import com.melrelia.valuebundle.core.ValueBundleCollection;

import java.net.URI;

public interface WorkflowNodeTaskService {

  public WorkflowNodeTaskType getWorkflowNodeTaskType(String name);

  public WorkflowNodeTask buildWorkflowNodeTask(URI workflowURI, WorkflowNodeTaskType wntType, ValueBundleCollection config);

}
