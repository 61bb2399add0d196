/*
 * A node in a workflow graph that executes against a token and is configured from value bundles.
 * It is wired through integer-keyed connections, so targets are reachable by output index.
 */
package com.melrelia.causetree.workflow.api;

import com.melrelia.common.task.api.TaskStatusHistory;
import com.melrelia.valuebundle.core.ValueBundleCollection;

import java.util.Map;
import java.util.Set;

public interface WorkflowNode {

	TaskStatusHistory execute(WorkflowToken token);

	WorkflowNodeType getWorkflowNodeType();

	void setConfiguration(ValueBundleCollection conf);

	void setConnections(Map<Integer, String> connections);

	void buildNodeTaskMap();

	String getName();

	void setName(String name);

	Workflow getWorkflow();

	void setWorkflow(Workflow workflow);

	WorkflowNode getTargetNode(int outputIndex);

	Set<WorkflowNode> getTargetNodes();
}
