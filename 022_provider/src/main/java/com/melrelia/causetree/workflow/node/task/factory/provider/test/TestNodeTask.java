/*
 * On every call of execute, appends one OK status with the message "TestNodeTask" to the history
 * read from the token and returns that history; it reads no configuration and touches no token
 * values.
 */
package com.melrelia.causetree.workflow.node.task.factory.provider.test;

import com.melrelia.causetree.workflow.api.WorkflowToken;
import com.melrelia.causetree.workflow.node.task.api.WorkflowNodeTaskType;
import com.melrelia.causetree.workflow.node.task.factory.provider.AWorkflowNodeTask;
import com.melrelia.causetree.workflow.node.task.factory.provider.WorkflowNodeTaskFactoryImpl;
import com.melrelia.common.task.api.TaskStatus;
import com.melrelia.common.task.api.TaskStatusHistory;
import com.melrelia.common.task.api.TaskStatusType;
import com.melrelia.valuebundle.core.ValueBundleCollection;

import java.net.URI;

public class TestNodeTask extends AWorkflowNodeTask {

	/**
	 * All four arguments go unchanged to the base class; this class keeps no state of its own.
	 */
	public TestNodeTask(WorkflowNodeTaskFactoryImpl service,
			URI workflowURI, WorkflowNodeTaskType type, ValueBundleCollection configValueBundleMap) {
		super(service,workflowURI,type,configValueBundleMap);
	}

	
	@Override
	public TaskStatusHistory execute(WorkflowToken token) {
		TaskStatusHistory taskStatusHistory = token.getHistory();
		// The history read from the token is changed in place, and that same object is returned.
		taskStatusHistory.add(new TaskStatus(TaskStatusType.OK,"TestNodeTask"));
		return taskStatusHistory;
	}
}
