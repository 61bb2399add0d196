/*
 * Provides the fork node's task, which does no work of its own and only sets the token's next
 * connection and records success.
 */
package com.melrelia.causetree.workflow.node.task.factory.provider.concurrency;

import com.melrelia.causetree.workflow.api.WorkflowToken;
import com.melrelia.causetree.workflow.node.task.api.WorkflowNodeTaskType;
import com.melrelia.causetree.workflow.node.task.factory.provider.AWorkflowNodeTask;
import com.melrelia.causetree.workflow.node.task.factory.provider.WorkflowNodeTaskFactoryImpl;
import com.melrelia.common.task.api.TaskStatus;
import com.melrelia.common.task.api.TaskStatusHistory;
import com.melrelia.common.task.api.TaskStatusType;
import com.melrelia.valuebundle.core.ValueBundleCollection;

import java.net.URI;

/**
 * An empty placeholder for the fork short cut.
 *
 */
public class ForkNodeTask extends AWorkflowNodeTask {

    public ForkNodeTask(WorkflowNodeTaskFactoryImpl service,
                        URI workflowURI,
                        WorkflowNodeTaskType type,
                        ValueBundleCollection configValueBundleMap) {
        super(service, workflowURI, type, configValueBundleMap);
    }

    @Override
    public TaskStatusHistory execute(WorkflowToken token) {
        // The -1 is set on the token before the OK status is appended; the joiner task leaves this
        // value untouched.
        token.setNextConnection(-1);
        // The status goes into the token's history rather than this task's own history, and
        // whatever add returns becomes the result.
        return token.getHistory()
                .add(new TaskStatus(TaskStatusType.OK, "ForkNodeTask finished"));
    }
}
