/*
 * Describes a node kind: its task names, workflow task and image names, and flags for its role and
 * its input or output multiplicity.
 */
package com.melrelia.causetree.workflow.api;

import com.melrelia.common.utils.NodeType;

import java.util.Collection;

public interface WorkflowNodeType extends NodeType {

    Collection<String> getTasks();

    boolean isMessageType();
    boolean isStartType();
    boolean isEndType();
    boolean isActivableType();
    boolean isDecisionType();
    boolean isMultipleInputType();
    boolean isMultipleOutputType();
    String getWorkflowTaskName();
    String getTypeImageName();
}
