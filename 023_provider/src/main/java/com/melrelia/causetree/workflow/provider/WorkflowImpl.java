/*
 * Holds one workflow's nodes by name and its running instances by id, and pushes value bundles
 * through the workflow. A message or bundle comes in through receiveMessage or process. The
 * bundle's name selects a start node whose accepted message names contain it. A new
 * WorkflowInstance is then stored under the id, and the start node executes a token carrying that
 * id and the bundle collection. receiveMessage turns the newest entry of the returned status
 * history into a message status. Instances stay in the map until removeInstance is called.
 */
package com.melrelia.causetree.workflow.provider;

import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageStatus;
import com.melrelia.causetree.message.api.MessageStatusEnum;
import com.melrelia.causetree.workflow.api.Workflow;
import com.melrelia.causetree.workflow.api.WorkflowInstance;
import com.melrelia.causetree.workflow.api.WorkflowNode;
import com.melrelia.causetree.workflow.api.WorkflowNodeType;
import com.melrelia.causetree.workflow.api.WorkflowToken;
import com.melrelia.causetree.workflow.node.api.StartNode;
import com.melrelia.common.task.api.TaskStatus;
import com.melrelia.common.task.api.TaskStatusHistory;
import com.melrelia.common.task.api.TaskStatusType;
import com.melrelia.common.utils.ConcurrentReadWriteMap;
import com.melrelia.common.utils.DestinationType;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueBundleCollection;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation {@link Workflow} interface.
 */
public class WorkflowImpl implements Workflow {

	/** Logger **/
	private static final Logger LOGGER = LoggerFactory.getLogger(WorkflowImpl.class);

	/** Instantiated nodes from xml configuration for workflow **/
	private Map<String, WorkflowNode> workflowNodeMap;

	/** Values from multiple {@link ValueBundle}s within one workflow process **/
	private ConcurrentReadWriteMap<Long, WorkflowInstance> workflowInstances;

	private URI uri;

	/**
	 * buildWorkflowNodeMap also sets the field itself. When two nodes share a name, the later one
	 * in the list replaces the earlier.
	 */
	public WorkflowImpl(List<WorkflowNode> workflowNodes, URI uri) {
		this.uri = uri;
		this.workflowNodeMap = buildWorkflowNodeMap(workflowNodes);
		this.workflowInstances = new ConcurrentReadWriteMap<Long, WorkflowInstance>();
	}

	@Override
	public WorkflowNode getNode(String name) {
		return this.workflowNodeMap.get(name);
	}

	@Override
	public WorkflowInstance removeInstance(Long token) {
		return this.workflowInstances.remove(token);
	}

	@Override
	public WorkflowInstance getInstance(Long id) {
		return this.workflowInstances.get(id);
	}

	/**
	 * The message id is reused as the workflow instance id, so a later getInstance or
	 * removeInstance call needs the same id.
	 */
	public Message receiveMessage(Message message) {
		long id = message.getId();
		LOGGER.debug("receive message with name '{}'", message.getName());
		ValueBundle valueBundle = message.getValueBundle();
		TaskStatusHistory taskStatusHistory = this.process(id, valueBundle);
		NavigableMap<Long, TaskStatus> history = taskStatusHistory.getHistory();

		// lastEntry() is the entry with the highest key, and it returns null on an empty map. The
		// history therefore needs at least one entry, as both error paths in process provide.
		TaskStatus lastTaskStatus = history.lastEntry().getValue();
		MessageStatus messageStatus = null;
		// Only OK counts as delivered. Any other type, such as the ERROR from a missing start
		// node, gives the problem status.
		if (lastTaskStatus.getType().equals(TaskStatusType.OK)) {
			messageStatus = new MessageStatus(MessageStatusEnum.DELIVERED_AT_WORKFLOW);
		}
		else {
			messageStatus = new MessageStatus(MessageStatusEnum.PROBLEM_BY_DELIVERING_TO_LINKED_ELEMENTS);
		}

		message.setMessageStatus(messageStatus);
		return message;
	}

	@Override
	public TaskStatusHistory process(ValueBundle valueBundle) {
		// The current System.nanoTime() reading serves as the instance id.
		return process(System.nanoTime(), valueBundle);
	}

	@Override
	public TaskStatusHistory process(Long id, ValueBundle valueBundle) {

		ValueBundleCollection tokenBundleCollection = new ValueBundleCollection();

		// A null bundle returns a one-entry ERROR history before any instance is stored.
		if (valueBundle == null) {
			return new TaskStatusHistory(new TaskStatus(TaskStatusType.ERROR, "No value bundle!"));
		}

		tokenBundleCollection.addValueBundle(valueBundle);
		VName name = valueBundle.getName();
		// This is null when no start node accepts the name, and the overload below turns that into
		// an ERROR history.
		WorkflowNode startNode = this.getStartNode(name);

		return this.process(id, tokenBundleCollection, startNode);
	}

	@Override
	public TaskStatusHistory process(Long id, ValueBundleCollection tokenBundleCollection, WorkflowNode startNode) {

		if (startNode == null) {
			LOGGER.error("StartNode is null");
			return new TaskStatusHistory(new TaskStatus(TaskStatusType.ERROR, "No start node found!"));
		}

		// Build and save instance
		WorkflowInstance workflowInstance = new WorkflowInstance(id);
		// put returns the previous value, so an instance already stored under this id is replaced
		// and logged, not rejected.
		if (this.workflowInstances.put(id, workflowInstance) != null) {
			LOGGER.error("Last values with Id '" + id + "' were not clearly removed!");
		}

		// The instance stays in the map after execution until removeInstance drops it.
		return startNode.execute(new WorkflowToken(id, tokenBundleCollection));
	}

	/**
	 * Maps all {@link WorkflowNode} objects by their name
	 * 
	 * @param workflowNodes nodes of the workflow
	 */
	private Map<String, WorkflowNode> buildWorkflowNodeMap(List<WorkflowNode> workflowNodes) {
		this.workflowNodeMap = new HashMap<String, WorkflowNode>();
		for (WorkflowNode workflowNode : workflowNodes) {
			this.workflowNodeMap.put(workflowNode.getName(), workflowNode);
		}
		return this.workflowNodeMap;
	}

	/**
	 * HashMap iteration order is unspecified, so if several start nodes accept the name, any one
	 * of them may win. setCalledMessageName is called on every start-type node checked, even those
	 * that do not match. The cast needs every start-type node to be a StartNode.
	 */
	private WorkflowNode getStartNode(VName messageName) {
		Collection<WorkflowNode> nodes = this.workflowNodeMap.values();
		for (WorkflowNode node : nodes) {
			WorkflowNodeType type = node.getWorkflowNodeType();
			if (type.isStartType()) {
				StartNode startNode = (StartNode) node;
				startNode.setCalledMessageName(messageName);
				if (startNode.getMessageNames().contains(messageName)) {
					return node;
				}
			}
		}
		return null;
	}

	public DestinationType getDestinationType() {
		return DestinationType.workflow;
	}

	public URI getDestination() {
		return this.uri;
	}

}
