/*
 * Checks whether the selected message bundles have received their requested values. It neither
 * waits nor sends; it only records a result per bundle in the token's history.
 */
package com.melrelia.causetree.workflow.node.task.factory.provider.message;

import com.melrelia.causetree.workflow.api.WorkflowToken;
import com.melrelia.causetree.workflow.node.task.api.WorkflowNodeTaskType;
import com.melrelia.causetree.workflow.node.task.factory.provider.WorkflowNodeTaskFactoryImpl;
import com.melrelia.common.task.api.TaskStatus;
import com.melrelia.common.task.api.TaskStatusHistory;
import com.melrelia.common.task.api.TaskStatusType;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueBundleCollection;

import java.net.URI;
import java.util.Collection;

public class EventNodeTask extends AMessageNodetask {

    public EventNodeTask(WorkflowNodeTaskFactoryImpl service, URI workflowURI, WorkflowNodeTaskType type, ValueBundleCollection configValueBundleMap) {
        super(service, workflowURI, type, configValueBundleMap);
    }

    @Override
    public TaskStatusHistory execute(WorkflowToken token) {
        final Collection<ValueBundle> messageBundles = getMessageBundles(token);
        final TaskStatusHistory history = token.getHistory();
        // One entry is added per bundle. For example, three bundles with one incomplete give two
        // OK entries and one ERROR entry. No matching bundles add no entry at all.
        for (ValueBundle messageBundle : messageBundles) {
            if (messageBundle.isRequestedValueMissing()) {
                history.add(
                        new TaskStatus(TaskStatusType.ERROR, "EventNodeTask; Some requested values missing")
                );
            } else {
                history.add(
                        new TaskStatus(TaskStatusType.OK, "EventNodeTask finished")
                );
            }
        }
        return history;
    }

}
