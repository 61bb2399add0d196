/*
 * Holds the message names of a node. AWorkflowNode.buildNodeTaskMap hands these names to each
 * MessageNodeTask of the node's type as it builds the tasks.
 */
package com.melrelia.causetree.workflow.node.factory.provider.nodes;

import com.melrelia.causetree.workflow.api.WorkflowNodeType;
import com.melrelia.causetree.workflow.node.api.MessageNode;
import com.melrelia.causetree.workflow.node.factory.provider.WorkflowNodeFactoryImpl;
import com.melrelia.valuebundle.core.VName;

import java.util.Collection;
import java.util.Collections;

/**
 * A node whose message tasks handle the messages of its message names.
 */
public class MessageNodeImpl extends AWorkflowNode implements MessageNode {

	/**
	 * Starts empty rather than null, so tasks built before any names are set receive an empty
	 * collection. The setter stores the caller's collection reference as given.
	 */
	private Collection<VName> messageNames = Collections.emptySet();

	public MessageNodeImpl(WorkflowNodeFactoryImpl factory, WorkflowNodeType type) {
		super(factory, type);
	}

	@Override
	public void setMessageNames(Collection<VName> messageNames) {
		this.messageNames = messageNames;
	}

	@Override
	public Collection<VName> getMessageNames() {
		return messageNames;
	}

}
