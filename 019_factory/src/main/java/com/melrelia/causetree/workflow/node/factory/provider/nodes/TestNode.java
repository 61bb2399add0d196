package com.melrelia.causetree.workflow.node.factory.provider.nodes;

import com.melrelia.causetree.workflow.api.WorkflowNodeType;
import com.melrelia.causetree.workflow.node.factory.provider.WorkflowNodeFactoryImpl;

/**
 * A node that only runs the tasks of its type; the default node class.
 */
public class TestNode extends AWorkflowNode {

	public TestNode(WorkflowNodeFactoryImpl factory, WorkflowNodeType type) {
		super(factory, type);
	}

}
