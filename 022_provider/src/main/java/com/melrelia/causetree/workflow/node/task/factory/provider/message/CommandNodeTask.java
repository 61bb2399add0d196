/*
 * Sends each selected message bundle as a message. The message service builds a message from the
 * workflow URI and the bundle, and the event bus service sends it. The outcome is written to the
 * token's history.
 */
package com.melrelia.causetree.workflow.node.task.factory.provider.message;

import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageServiceException;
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

public class CommandNodeTask extends AMessageNodetask {

    public CommandNodeTask(WorkflowNodeTaskFactoryImpl service, URI workflowURI, WorkflowNodeTaskType type, ValueBundleCollection configValueBundleMap) {
        super(service, workflowURI, type, configValueBundleMap);
    }


    @Override
    public TaskStatusHistory execute(WorkflowToken token) {
        final Collection<ValueBundle> messageBundles = getMessageBundles(token);
        final TaskStatusHistory history = token.getHistory();
        // When no bundles match, an ERROR entry is recorded and nothing is sent.
        if (messageBundles.isEmpty()) {
            history.add(
                    new TaskStatus(TaskStatusType.ERROR, "CommandNodeTask; No Message bundles excisting")
            );
        } else {
            // The try wraps the whole loop, so the first failed build or send stops the remaining
            // bundles from being sent.
            try {
                for (ValueBundle messageBundle : messageBundles) {
                    sendMessage(messageBundle);
                }
            } catch (MessageServiceException ex) {
                history.add(
                        new TaskStatus(TaskStatusType.ERROR, "CommandNodeTask; MessageServiceException", ex)
                );
            }
            // This OK entry is appended after the try block. After a failure, the history
            // therefore holds the ERROR entry followed by this one.
            history.add(
                    new TaskStatus(TaskStatusType.OK, "CommandNodeTask finished")
            );
        }
        return history;
    }

    private void sendMessage(ValueBundle messageBundle) throws MessageServiceException {
        final Message message = service.messageService.buildMessage(workflowURI, messageBundle);
        service.messageEventbusService.sendMessage(message);
    }
}
