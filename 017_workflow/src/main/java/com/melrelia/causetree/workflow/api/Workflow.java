/*
 * Contract for a workflow that receives messages, processes value bundles under a request id, and
 * keeps per-request instances reachable by that id.
 */
package com.melrelia.causetree.workflow.api;

import com.melrelia.causetree.message.eventbus.api.MessageReceiver;
import com.melrelia.common.task.api.TaskStatusHistory;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueBundleCollection;

public interface Workflow extends MessageReceiver {

	/**
	 * This overload names the node to start from and takes several bundles.
	 */
	TaskStatusHistory process(Long reqId, ValueBundleCollection bundles, WorkflowNode fromNode);

	TaskStatusHistory process(Long reqId, ValueBundle bundle);

	TaskStatusHistory process(ValueBundle bundle);

	WorkflowInstance removeInstance(Long reqId);

	WorkflowInstance getInstance(Long reqId);

	WorkflowNode getNode(String id);
}
