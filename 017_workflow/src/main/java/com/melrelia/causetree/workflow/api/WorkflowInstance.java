package com.melrelia.causetree.workflow.api;

/**
 * One running request of a workflow, kept by the workflow under the request id.
 */
public class WorkflowInstance {

	private final Long id;

	public WorkflowInstance(Long id) {
		this.id = id;
	}

}
