/*
 * Base for message node tasks. It holds the configured message names and selects, from a token's
 * workflow value bundles, those whose names are in that collection. Subclasses call
 * getMessageBundles during execute. The names must be set through setMessageNames beforehand, or
 * every lookup returns an empty collection.
 */
package com.melrelia.causetree.workflow.node.task.factory.provider.message;

import com.melrelia.causetree.workflow.api.WorkflowToken;
import com.melrelia.causetree.workflow.node.task.api.MessageNodeTask;
import com.melrelia.causetree.workflow.node.task.api.WorkflowNodeTaskType;
import com.melrelia.causetree.workflow.node.task.factory.provider.AWorkflowNodeTask;
import com.melrelia.causetree.workflow.node.task.factory.provider.WorkflowNodeTaskFactoryImpl;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueBundleCollection;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public abstract class AMessageNodetask extends AWorkflowNodeTask implements MessageNodeTask {

    /**
     * Names of the bundles this node works on. Null and empty are both treated as having no
     * messages. The setter stores the given collection itself.
     */
    protected Collection<VName> messageNames;

    public AMessageNodetask(WorkflowNodeTaskFactoryImpl service, URI workflowURI, WorkflowNodeTaskType type, ValueBundleCollection configValueBundleMap) {
        super(service, workflowURI, type, configValueBundleMap);
    }

    protected Collection<ValueBundle> getMessageBundles(WorkflowToken token) {
        if (messageNames == null || messageNames.isEmpty()) {
            return Collections.emptySet();
        }
        final ValueBundleCollection workflowValueBundleMap = token.getWorkflowValueBundleMap();
        final Collection<VName> messageBundleNames = workflowValueBundleMap.getValueBundleNames();
        // A HashSet has no defined iteration order, so callers must not rely on the order in which
        // bundles are processed.
        final Collection<ValueBundle> valueBundles = new HashSet<>();
        // The loop walks the workflow's bundle names rather than messageNames, so a configured
        // name absent from the workflow is skipped instead of causing a failed lookup.
        for (VName messageBundleName : messageBundleNames) {
            if (messageNames.contains(messageBundleName)) {
                valueBundles.add(workflowValueBundleMap.getValueBundle(messageBundleName));
            }
        }
        return valueBundles;
    }

    @Override
    public Collection<VName> getMessageNames() {
        return this.messageNames;
    }

    @Override
    public void setMessageNames(Collection<VName> messageNames) {
        this.messageNames = messageNames;
    }

}
