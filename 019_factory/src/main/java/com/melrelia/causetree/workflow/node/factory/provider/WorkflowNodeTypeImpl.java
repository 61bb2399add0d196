package com.melrelia.causetree.workflow.node.factory.provider;

import com.melrelia.causetree.workflow.api.WorkflowNodeType;
import com.melrelia.causetree.workflow.node.factory.api.WorkflowNodeConfig;
import com.melrelia.common.utils.NodeType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

/**
 * Node type read from one factory configuration. Identity is the namespace plus name pair.
 */
public class WorkflowNodeTypeImpl implements WorkflowNodeType {

	private final WorkflowNodeConfig config;

	public WorkflowNodeTypeImpl(WorkflowNodeConfig config) {
		this.config = config;
	}

	@Override
	public String getName() {
		return config.name();
	}

	@Override
	public String getNamespace() {
		return config.namespace();
	}

	/**
	 * The node class, relative to the provider package, e.g. "nodes.TestNode".
	 */
	@Override
	public String getClassPath() {
		return config.className();
	}

	@Override
	public boolean hasStaticConfigs() {
		return !config.configfile().isEmpty();
	}

	/**
	 * The JSON resource of the static value bundles, relative to the provider package.
	 */
	public String getStaticConfigFile() {
		return config.configfile();
	}

	/**
	 * The names of the node task types, in the order the node runs them.
	 */
	@Override
	public Collection<String> getTasks() {
		return Arrays.asList(config.tasks());
	}

	@Override
	public boolean isMessageType() {
		return config.messageType();
	}

	@Override
	public boolean isStartType() {
		return config.startType();
	}

	@Override
	public boolean isEndType() {
		return config.endType();
	}

	/**
	 * The configuration has no such flag.
	 */
	@Override
	public boolean isActivableType() {
		return false;
	}

	@Override
	public boolean isDecisionType() {
		return config.decisionType();
	}

	@Override
	public boolean isMultipleInputType() {
		return config.multiInputType();
	}

	@Override
	public boolean isMultipleOutputType() {
		return config.multiOutputType();
	}

	/**
	 * The configuration has no such member.
	 */
	@Override
	public String getWorkflowTaskName() {
		return null;
	}

	@Override
	public String getTypeImageName() {
		return config.typeImageName();
	}

	@Override
	public String toString() {
		return getNamespace() + ":" + getName();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof WorkflowNodeType && Objects.equals(getName(), ((WorkflowNodeType) obj).getName())
				&& Objects.equals(getNamespace(), ((WorkflowNodeType) obj).getNamespace());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getNamespace(), getName());
	}

	/**
	 * Orders by "namespace:name".
	 */
	@Override
	public int compareTo(NodeType node) {
		return toString().compareTo(node.getNamespace() + ":" + node.getName());
	}

}
