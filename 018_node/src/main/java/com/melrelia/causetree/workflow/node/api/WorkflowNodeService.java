/*
 * Service contract that lists the available workflow node types and looks one up by namespace and
 * name. It also returns the static value bundles for a type and builds a node of a given type.
 */
package com.melrelia.causetree.workflow.node.api;

import com.melrelia.causetree.workflow.api.WorkflowNode;
import com.melrelia.causetree.workflow.api.WorkflowNodeType;
import com.melrelia.valuebundle.core.ValueBundleCollection;

import java.util.List;

public interface WorkflowNodeService {

	List<WorkflowNodeType> getWorkflowNodeTypes();
	ValueBundleCollection getStaticValueBundleCollection(WorkflowNodeType workflowNodeType);
	WorkflowNodeType getWorkflowNodeType(String namespace, String name);
	/**
	 * Throws the checked service exception when a node of the given type cannot be built.
	 */
	WorkflowNode buildWorkflowNode(WorkflowNodeType workflowNodeType) throws WorkflowNodeServiceException;
	
}
