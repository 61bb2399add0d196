package com.melrelia.causetree.workflow.node.factory.provider.nodes;

import com.melrelia.causetree.workflow.api.Workflow;
import com.melrelia.causetree.workflow.api.WorkflowNode;
import com.melrelia.causetree.workflow.api.WorkflowNodeType;
import com.melrelia.causetree.workflow.api.WorkflowToken;
import com.melrelia.causetree.workflow.node.api.MessageNode;
import com.melrelia.causetree.workflow.node.api.Node;
import com.melrelia.causetree.workflow.node.factory.provider.WorkflowNodeFactoryImpl;
import com.melrelia.causetree.workflow.node.task.api.MessageNodeTask;
import com.melrelia.causetree.workflow.node.task.api.NodeTaskList;
import com.melrelia.causetree.workflow.node.task.api.WorkflowNodeTask;
import com.melrelia.causetree.workflow.node.task.api.WorkflowNodeTaskService;
import com.melrelia.causetree.workflow.node.task.api.WorkflowNodeTaskType;
import com.melrelia.common.task.api.TaskStatusHistory;
import com.melrelia.valuebundle.core.ValueBundleCollection;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A named workflow node of one type, with its configuration, its numbered connections (the names
 * of the target nodes) and the tasks of its type, which execute runs in the type's order.
 */
public abstract class AWorkflowNode implements WorkflowNode, Node {

	private static final Logger logger = LoggerFactory.getLogger(AWorkflowNode.class);

	protected final WorkflowNodeFactoryImpl factory;
	protected final WorkflowNodeType type;
	protected ValueBundleCollection configuration;
	private Map<Integer, String> connections;
	private final Map<Integer, WorkflowNodeTask> nodeTasks = new HashMap<>();
	private String name;
	private Workflow workflow;

	/**
	 * Subclasses need a public constructor with exactly these parameter types, because the factory
	 * looks it up by reflection.
	 */
	public AWorkflowNode(WorkflowNodeFactoryImpl factory, WorkflowNodeType type) {
		this.factory = factory;
		this.type = type;
	}

	/**
	 * Runs the node's tasks in order on the token; they record into the token's history.
	 */
	@Override
	public TaskStatusHistory execute(WorkflowToken token) {
		return new NodeTaskList(token, nodeTasks).call();
	}

	@Override
	public WorkflowNodeType getWorkflowNodeType() {
		return type;
	}

	@Override
	public void setConfiguration(ValueBundleCollection configuration) {
		this.configuration = configuration;
	}

	@Override
	public void setConnections(Map<Integer, String> connections) {
		this.connections = connections;
	}

	/**
	 * Builds the tasks of the type for the node's workflow and configuration; message tasks get the
	 * node's message names. A task that cannot be built is logged and left out.
	 */
	@Override
	public void buildNodeTaskMap() {
		nodeTasks.clear();
		WorkflowNodeTaskService taskService = factory.workflowNodeTaskService;
		for (String taskName : type.getTasks()) {
			WorkflowNodeTaskType taskType = taskService.getWorkflowNodeTaskType(taskName);
			WorkflowNodeTask task = taskType == null ? null
					: taskService.buildWorkflowNodeTask(workflow.getDestination(), taskType, configuration);
			if (task == null) {
				logger.error("Cannot build task '{}' of workflow node '{}'", taskName, name);
				continue;
			}
			task.init(this);
			if (task instanceof MessageNodeTask && this instanceof MessageNode) {
				((MessageNodeTask) task).setMessageNames(((MessageNode) this).getMessageNames());
			}
			nodeTasks.put(nodeTasks.size(), task);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Workflow getWorkflow() {
		return workflow;
	}

	/**
	 * The tasks need the workflow (its URI), so they are built here.
	 */
	@Override
	public void setWorkflow(Workflow workflow) {
		this.workflow = workflow;
		buildNodeTaskMap();
	}

	@Override
	public WorkflowNode getTargetNode(int outputIndex) {
		return workflow.getNode(connections.get(outputIndex));
	}

	/**
	 * The target nodes in the order of their connection numbers.
	 */
	@Override
	public Set<WorkflowNode> getTargetNodes() {
		Set<WorkflowNode> targetNodes = new LinkedHashSet<>();
		for (String target : connections.values()) {
			targetNodes.add(workflow.getNode(target));
		}
		return targetNodes;
	}

	@Override
	public boolean hasMultipleInputs() {
		return type.isMultipleInputType();
	}

	@Override
	public boolean hasMultipleOutputs() {
		return type.isMultipleOutputType();
	}

}
