package com.melrelia.causetree.workflow.api;

import com.melrelia.common.task.api.TaskStatusHistory;
import com.melrelia.valuebundle.core.ValueBundleCollection;

/**
 * Carries one workflow request from node to node: its id, its value bundles, one status history,
 * and the connection a decision or fork node chose (null: none chosen, -1: all).
 */
public class WorkflowToken {

	private final Long id;
	private final ValueBundleCollection workflowValueBundleMap;
	private final TaskStatusHistory history = new TaskStatusHistory();
	private Integer nextConnection;

	public WorkflowToken(Long id, ValueBundleCollection workflowValueBundleMap) {
		this.id = id;
		this.workflowValueBundleMap = workflowValueBundleMap;
	}

	public Long getId() {
		return id;
	}

	public TaskStatusHistory getHistory() {
		return history;
	}

	public ValueBundleCollection getWorkflowValueBundleMap() {
		return workflowValueBundleMap;
	}

	public synchronized Integer getNextConnection() {
		return nextConnection;
	}

	public synchronized void setNextConnection(int nextConnection) {
		this.nextConnection = nextConnection;
	}

}
