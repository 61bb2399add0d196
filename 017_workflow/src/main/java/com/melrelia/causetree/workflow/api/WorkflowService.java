/*
 * Looks up workflows by URI, and loading failures surface as builder exceptions.
 */
package com.melrelia.causetree.workflow.api;

import java.net.URI;

public interface WorkflowService {
	
	boolean hasWorkflow(URI workflowUri);
	Workflow getWorkflow(URI workflowUri) throws WorkflowBuilderException;
}
