/*
 * Provides the join node's task, which on every call appends an ERROR status to the passed token's
 * history and performs no join.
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
 * An empty placeholder for the join short cut.
 *
 */
public class JoinerNodeTask extends AWorkflowNodeTask {

    public JoinerNodeTask(WorkflowNodeTaskFactoryImpl service,
                          URI workflowURI,
                          WorkflowNodeTaskType type,
                          ValueBundleCollection configValueBundleMap) {
        super(service, workflowURI, type, configValueBundleMap);
    }

    @Override
    public TaskStatusHistory execute(WorkflowToken token) {
        // The entry goes to the token's history, not the one kept by AWorkflowNodeTask, so
        // getTaskStatusHistory still shows only the NEW entry.
        TaskStatusHistory taskStatusHistory = token.getHistory();
        taskStatusHistory.add(new TaskStatus(TaskStatusType.ERROR, "JoinerNodeTask not implemented"));
        // Returns the same history object it appended to, while the token's next connection is
        // left as it was.
        return taskStatusHistory;
    }
}
