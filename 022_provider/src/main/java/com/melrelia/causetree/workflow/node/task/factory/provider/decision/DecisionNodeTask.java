/*
 * Evaluates the boolean expression of a decision node against the token's workflow value bundles
 * and stores the result on the token as the next connection index: 1 for true, 0 for false. It
 * does not move the token itself; a later connection task reads and clears that index to choose
 * the target node. The OK history entry is added whatever the result, including when evaluation
 * failed.
 */
package com.melrelia.causetree.workflow.node.task.factory.provider.decision;

import com.melrelia.causetree.workflow.api.WorkflowToken;
import com.melrelia.causetree.workflow.node.api.DecisionNode;
import com.melrelia.causetree.workflow.node.task.api.WorkflowNodeTaskType;
import com.melrelia.causetree.workflow.node.task.factory.provider.AWorkflowNodeTask;
import com.melrelia.causetree.workflow.node.task.factory.provider.WorkflowNodeTaskFactoryImpl;
import com.melrelia.common.task.api.TaskStatus;
import com.melrelia.common.task.api.TaskStatusHistory;
import com.melrelia.common.task.api.TaskStatusType;
import com.melrelia.valuebundle.core.ValueBundleCollection;
import com.melrelia.valuebundle.decisionparser.api.DecisionParserServiceException;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecisionNodeTask extends AWorkflowNodeTask {

    private static final Logger logger = LoggerFactory.getLogger(DecisionNodeTask.class);

    public DecisionNodeTask(WorkflowNodeTaskFactoryImpl service, URI workflowURI, WorkflowNodeTaskType type, ValueBundleCollection configValueBundleMap) {
        super(service, workflowURI, type, configValueBundleMap);
    }

    @Override
    public TaskStatusHistory execute(WorkflowToken token) {
        final int nextConnection = calculateNextConnection(token);
        token.setNextConnection(nextConnection);
        final TaskStatusHistory history = token.getHistory();
        history.add(
                new TaskStatus(TaskStatusType.OK, "DecisionNodeTask finished")
        );
        return history;
    }

    private int calculateNextConnection(WorkflowToken token) {
        final ValueBundleCollection valueBundles = token.getWorkflowValueBundleMap();
        // Nodes that are not of decision type skip evaluation and route to connection 0. The cast
        // below therefore only happens on decision nodes.
        if (workflowNode.getWorkflowNodeType().isDecisionType()) {
            final String expression = ((DecisionNode) workflowNode).getBooleanExpression();
            // A null or empty expression is logged and routes to connection 0, the same as a false
            // result.
            if (expression != null && !expression.isEmpty()) {
                try {
                    return service.decisionParserService.evaluate(valueBundles, expression) ? 1 : 0;
                } catch (DecisionParserServiceException ex) {
                    logger.error(new StringBuilder("Error by parsing decision expression '").append(expression).append("'").toString(), ex);
                }
            } else {
                logger.error("Expression is null or empty");
            }
        }
        return 0;
    }

}
