/*
 * Enumerates the workflow builder kinds, of which ctw is the only one.
 */
package com.melrelia.causetree.workflow.api;

public enum WorkflowBuilderType {
	ctw
}
