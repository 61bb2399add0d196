package com.melrelia.causetree.workflow.node.factory.provider.nodes;

import com.melrelia.causetree.workflow.api.WorkflowNodeType;
import com.melrelia.causetree.workflow.node.api.DecisionNode;
import com.melrelia.causetree.workflow.node.factory.provider.WorkflowNodeFactoryImpl;
import com.melrelia.valuebundle.core.ValueException;

/**
 * A node whose decision task chooses connection 1 when its expression, the configuration value
 * "decision"/"expression", is true, else connection 0.
 */
public class DecisionNodeImpl extends AWorkflowNode implements DecisionNode {

	public DecisionNodeImpl(WorkflowNodeFactoryImpl factory, WorkflowNodeType type) {
		super(factory, type);
	}

	/**
	 * Null if the configuration has no expression.
	 */
	@Override
	public String getBooleanExpression() {
		try {
			return (String) configuration.getValue("decision", "expression");
		} catch (ValueException ex) {
			return null;
		}
	}

}
