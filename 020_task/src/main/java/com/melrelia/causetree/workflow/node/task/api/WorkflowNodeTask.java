/*
 * Contract for a task bound to a WorkflowNode through init and run against a WorkflowToken,
 * reporting its progress as a TaskStatusHistory.
 */
package com.melrelia.causetree.workflow.node.task.api;

import com.melrelia.causetree.workflow.api.WorkflowNode;
import com.melrelia.causetree.workflow.api.WorkflowToken;
import com.melrelia.common.task.api.TaskStatusHistory;

public interface WorkflowNodeTask {

  public void init(WorkflowNode parentNode);

  public TaskStatusHistory execute(WorkflowToken token);

  public TaskStatusHistory getTaskStatusHistory();

  public WorkflowNodeTaskType getType();

}
