/*
 * Serves as the common base for workflow node tasks that WorkflowNodeTaskInstancer creates by
 * reflection through a public four-argument constructor. That constructor takes the factory, the
 * workflow URI, the task type and the configuration bundle collection. Construction seeds a fresh
 * status history with a NEW entry, init attaches the workflow node afterwards, and subclasses
 * supply execute.
 */
package com.melrelia.causetree.workflow.node.task.factory.provider;

import com.melrelia.causetree.workflow.api.WorkflowNode;
import com.melrelia.causetree.workflow.api.WorkflowToken;
import com.melrelia.causetree.workflow.node.task.api.WorkflowNodeTask;
import com.melrelia.causetree.workflow.node.task.api.WorkflowNodeTaskType;
import com.melrelia.common.task.api.TaskStatus;
import com.melrelia.common.task.api.TaskStatusHistory;
import com.melrelia.common.task.api.TaskStatusType;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundleCollection;
import com.melrelia.valuebundle.core.ValueException;

import java.net.URI;

/**
 * An abstract workflow node task implementation.
 *
 */
public abstract class AWorkflowNodeTask implements WorkflowNodeTask {

    protected TaskStatusHistory taskStatusHistory;
    protected WorkflowNode workflowNode;
    protected ValueBundleCollection configValueBundleMap;
    protected WorkflowNodeTaskFactoryImpl service;
    protected WorkflowNodeTaskType type;
    protected URI workflowURI;

    /**
     * Subclasses must declare a public constructor with exactly this parameter list, because the
     * instancer looks it up by these four types. The type must be non-null, since its name goes
     * into the initial NEW status.
     */
    public AWorkflowNodeTask(WorkflowNodeTaskFactoryImpl service,
                             URI workflowURI,
                             WorkflowNodeTaskType type,
                             ValueBundleCollection configValueBundleMap) {
        this.taskStatusHistory = new TaskStatusHistory();
        this.workflowURI = workflowURI;
        this.service = service;
        this.configValueBundleMap = configValueBundleMap;
        this.type = type;
        this.taskStatusHistory.add(new TaskStatus(TaskStatusType.NEW, "new '" + type.getName() + "' type"));
    }

    /**
     * The node is not part of construction, so workflowNode stays null until this is called.
     */
    public void init(WorkflowNode workflowNode) {
        this.workflowNode = workflowNode;
    }

    @Override
    public abstract TaskStatusHistory execute(WorkflowToken token);

    @Override
    public TaskStatusHistory getTaskStatusHistory() {
        return this.taskStatusHistory;
    }

    @Override
    public WorkflowNodeTaskType getType() {
        return this.type;
    }

    /**
     * Builds a value name out of a string.
     *
     * @param nameString
     *            the string of the name
     * @return the value name or null, if can't be build.
     */
    public static VName buildValueName(String nameString) {
        // Any ValueException from the VName constructor is swallowed, so callers must check for a
        // null result rather than catch an exception.
        try {
            return new VName(nameString);
        } catch (ValueException e) {
            return null;
        }
    }
}
