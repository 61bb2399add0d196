package com.melrelia.causetree.workflow.builder.api;

import com.melrelia.causetree.workflow.api.WorkflowBuilderException;
import com.melrelia.causetree.workflow.api.WorkflowBuilderType;
import com.melrelia.causetree.workflow.api.WorkflowNode;

import java.nio.file.Path;
import java.util.List;

/**
 * Service that reads a workflow file of its {@link WorkflowBuilderType} into the workflow's nodes.
 */
public interface WorkflowBuilder {

	WorkflowBuilderType getWorkflowBuilderType();

	List<WorkflowNode> buildWorkflow(Path path) throws WorkflowBuilderException;

}
