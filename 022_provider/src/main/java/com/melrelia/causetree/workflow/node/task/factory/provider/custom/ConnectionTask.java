/*
 * Routes a workflow token onward from this node. It reads the connection index left on the token,
 * resets it, and then executes either every target node or only the node at that index. Each
 * hand-off is recorded in the token's history. Other tasks set the index through
 * setNextConnection, as DecisionNodeTask does, so a non-zero choice applies only if such a task
 * ran on the same token first. Target nodes are executed within this call and receive the same
 * token object.
 */
package com.melrelia.causetree.workflow.node.task.factory.provider.custom;

import com.melrelia.causetree.workflow.api.WorkflowNode;
import com.melrelia.causetree.workflow.api.WorkflowToken;
import com.melrelia.causetree.workflow.node.task.api.WorkflowNodeTaskType;
import com.melrelia.causetree.workflow.node.task.factory.provider.AWorkflowNodeTask;
import com.melrelia.causetree.workflow.node.task.factory.provider.WorkflowNodeTaskFactoryImpl;
import com.melrelia.common.task.api.TaskStatus;
import com.melrelia.common.task.api.TaskStatusHistory;
import com.melrelia.common.task.api.TaskStatusType;
import com.melrelia.valuebundle.core.ValueBundleCollection;

import java.net.URI;
import java.util.Set;

public class ConnectionTask extends AWorkflowNodeTask {

    public ConnectionTask(WorkflowNodeTaskFactoryImpl service, URI workflowURI, WorkflowNodeTaskType type, ValueBundleCollection configValueBundleMap) {
        super(service, workflowURI, type, configValueBundleMap);
    }

    @Override
    public TaskStatusHistory execute(WorkflowToken token) {
        final TaskStatusHistory history = token.getHistory();
        final int number = getNextConnectionNumber(token);

        // A value of -1 selects broadcast: each target node receives the same token object, one
        // after another, in the set's iteration order.
        if (number == -1) {
            // all at once
            final Set<WorkflowNode> targetNodes = workflowNode.getTargetNodes();
            for (WorkflowNode targetNode : targetNodes) {
                history.add(
                        new TaskStatus(TaskStatusType.OK,
                                new StringBuilder(
                                        "ConnectionTask; Token delivered to all connections, yet to target node '")
                                        .append(targetNode.getName())
                                        .toString()
                        )
                );
                targetNode.execute(token);
            }
        } else {
            // Any other value, including the default 0, picks a single connection. For example, a
            // decision that evaluated true leaves 1, so the token goes to the node at connection
            // 1.
            final WorkflowNode targetNode = workflowNode.getTargetNode(number);
            // If no node sits at the index, the task adds an ERROR entry and returns, and the
            // token is passed nowhere.
            if (targetNode == null) {
                history.add(
                        new TaskStatus(TaskStatusType.ERROR,
                                new StringBuilder(
                                        "ConnectionTask; No node at connection ")
                                        .append(number)
                                        .toString()
                        )
                );
                return history;
            }
            history.add(
                    new TaskStatus(TaskStatusType.OK,
                            new StringBuilder(
                                    "ConnectionTask; Token delivered to ")
                                    .append(targetNode.getName())
                                    .append(", at connection ")
                                    .append(number)
                                    .toString()
                    )
            );
            targetNode.execute(token);
        }

        return history;
    }


    /**
     * Returns the number stored in the token by a decision or fork node, else 0.
     */
    private int getNextConnectionNumber(WorkflowToken token) {
        final Integer nextConnection = token.getNextConnection();
        if (nextConnection != null) {
            // Resetting the index to 0 after reading it means the choice is used once. A later
            // connection task on the same token falls back to connection 0 unless another node
            // sets the index again.
            token.setNextConnection(0);
            return nextConnection.intValue();
        }
        return 0;
    }

}
