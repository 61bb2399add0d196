/*
 * On every call of execute, appends one ERROR status with a fixed message to the history read from
 * the token and returns that history; no wait happens and no configuration is read.
 */
package com.melrelia.causetree.workflow.node.task.factory.provider.time;

import com.melrelia.causetree.workflow.api.WorkflowToken;
import com.melrelia.causetree.workflow.node.task.api.WorkflowNodeTaskType;
import com.melrelia.causetree.workflow.node.task.factory.provider.AWorkflowNodeTask;
import com.melrelia.causetree.workflow.node.task.factory.provider.WorkflowNodeTaskFactoryImpl;
import com.melrelia.common.task.api.TaskStatus;
import com.melrelia.common.task.api.TaskStatusHistory;
import com.melrelia.common.task.api.TaskStatusType;
import com.melrelia.valuebundle.core.ValueBundleCollection;

import java.net.URI;

public class DelayNodeTask extends AWorkflowNodeTask {

	/**
	 * All four arguments go unchanged to the base class; this class keeps no fields of its own.
	 */
	public DelayNodeTask(WorkflowNodeTaskFactoryImpl service,
			URI workflowURI, WorkflowNodeTaskType type, ValueBundleCollection configValueBundleMap) {
		super(service,workflowURI,type,configValueBundleMap);
	}
	
	@Override
	public TaskStatusHistory execute(WorkflowToken token) {
		TaskStatusHistory taskStatusHistory = token.getHistory();
		// The call returns at once, and the ERROR type marks every pass through this node as
		// failed in the history.
		taskStatusHistory.add(new TaskStatus(TaskStatusType.ERROR,"DelayNodeTask not implemented"));
		return taskStatusHistory;
	}
}
