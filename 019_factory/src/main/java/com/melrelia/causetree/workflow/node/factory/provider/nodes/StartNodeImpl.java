/*
 * A message node that also records the message name it was called with. It keeps MessageNodeImpl's
 * message names and task building unchanged.
 */
package com.melrelia.causetree.workflow.node.factory.provider.nodes;

import com.melrelia.causetree.workflow.api.WorkflowNodeType;
import com.melrelia.causetree.workflow.node.api.StartNode;
import com.melrelia.causetree.workflow.node.factory.provider.WorkflowNodeFactoryImpl;
import com.melrelia.valuebundle.core.VName;

/**
 * The entry node of a workflow for the messages of its message names.
 */
public class StartNodeImpl extends MessageNodeImpl implements StartNode {

	/**
	 * Null until setCalledMessageName is called.
	 */
	private VName calledMessageName;

	public StartNodeImpl(WorkflowNodeFactoryImpl factory, WorkflowNodeType type) {
		super(factory, type);
	}

	@Override
	public void setCalledMessageName(VName calledMessageName) {
		this.calledMessageName = calledMessageName;
	}

}
