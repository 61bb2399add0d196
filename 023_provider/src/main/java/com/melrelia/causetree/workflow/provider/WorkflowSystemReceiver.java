/*
 * System-event receiver for one topic. When a call names that topic, it asks the workflow service
 * to load its system workflows.
 */
package com.melrelia.causetree.workflow.provider;

import com.melrelia.system.eventbus.api.SystemReceiver;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

public class WorkflowSystemReceiver implements SystemReceiver {

	private static final String LOAD_SYSTEM_WORKFLOWS = "loadSystemWorkflows";

	private WorkflowServiceImpl workflowService;

	/**
	 * This constructor leaves the service null, so a call naming the topic would throw
	 * NullPointerException.
	 */
	public WorkflowSystemReceiver() {
		super();
	}

	public WorkflowSystemReceiver(WorkflowServiceImpl workflowService) {
		this.workflowService = workflowService;
	}

	public Properties receiveSystemEvent(String method, Properties map) {
		if (LOAD_SYSTEM_WORKFLOWS.equals(method)) {
			this.workflowService.loadSystemWorkflows();
		}
		// The properties argument is ignored, and no reply properties are returned.
		return null;
	}

	public Collection<String> getTopics() {
		return Collections.unmodifiableCollection(Arrays.asList(LOAD_SYSTEM_WORKFLOWS));
	}
}
