/*
 * Waits for replies by polling the selected message bundles until at least one bundle has all its
 * requested values or the poll limit is reached. The pause length and the limit come from the
 * 'pause' bundle in the node configuration.
 */
package com.melrelia.causetree.workflow.node.task.factory.provider.message;

import com.melrelia.causetree.workflow.api.WorkflowToken;
import com.melrelia.causetree.workflow.node.task.api.WorkflowNodeTaskType;
import com.melrelia.causetree.workflow.node.task.factory.provider.WorkflowNodeTaskFactoryImpl;
import com.melrelia.common.task.api.TaskStatus;
import com.melrelia.common.task.api.TaskStatusHistory;
import com.melrelia.common.task.api.TaskStatusType;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueBundleCollection;
import com.melrelia.valuebundle.core.ValueException;

import java.net.URI;
import java.util.Collection;

public class RequestNodeTask extends AMessageNodetask {

    /**
     * Bundle and value names used to look up the pause settings in the configuration.
     */
    private static final VName PAUSE = buildValueName("pause");
    private static final VName MILLIS = buildValueName("millis");
    private static final VName NANOS = buildValueName("nanos");
    private static final VName MAX = buildValueName("max");

    public RequestNodeTask(WorkflowNodeTaskFactoryImpl service, URI workflowURI, WorkflowNodeTaskType type, ValueBundleCollection configValueBundleMap) {
        super(service, workflowURI, type, configValueBundleMap);
    }

    @Override
    public TaskStatusHistory execute(WorkflowToken token) {
        final TaskStatusHistory history = token.getHistory();
        Long millis = 0L;
        Integer nanos = 10;
        Integer max = 1000;
        // The values are read in order. If a later read throws, the earlier ones keep what was
        // read and the rest keep their defaults: 0 ms, 10 ns and 1000 polls.
        try {
            millis = (Long) configValueBundleMap.getValue(PAUSE, MILLIS);
            nanos = (Integer) configValueBundleMap.getValue(PAUSE, NANOS);
            max = (Integer) configValueBundleMap.getValue(PAUSE, MAX);
        } catch (ValueException ex) {
            // Use defaults
        }
        int count = 0;
        Collection<ValueBundle> messageBundles = null;
        // Each pass sleeps first and then reads, so values that are already present still cost one
        // pause. With the defaults, at most 1000 passes of about 10 ns each are made. A max of 0
        // or less skips the loop and reports ERROR.
        while ((messageBundles == null || isRequestedValueMissing(messageBundles)) && count < max) {
            try {
                // Thread.sleep rejects a negative millis, or a nanos outside 0 to 999999, with
                // IllegalArgumentException, which is not caught here.
                Thread.sleep(millis, nanos);
            } catch (InterruptedException ex) {
                // Stop polling and keep the interrupt status for the caller
                Thread.currentThread().interrupt();
                break;
            }
            messageBundles = getMessageBundles(token);
            count++;
        }
        // Decided by the last bundles read, not by the poll count.
        if (messageBundles == null || isRequestedValueMissing(messageBundles)) {
            history.add(
                    new TaskStatus(TaskStatusType.ERROR, "RequestNodeTask; Some requested values missing!")
            );
        } else {
            history.add(
                    new TaskStatus(TaskStatusType.OK, "RequestNodeTask finished")
            );
        }
        return history;
    }

    /**
     * Returns true only when every bundle lacks values. An empty collection also counts as
     * missing, so when no bundle matches, polling runs until max.
     */
    private boolean isRequestedValueMissing(Collection<ValueBundle> messageBundles) {
        boolean allMissing = true;
        for (ValueBundle messageBundle : messageBundles) {
            allMissing &= messageBundle.isRequestedValueMissing();
        }
        return allMissing;
    }

}
