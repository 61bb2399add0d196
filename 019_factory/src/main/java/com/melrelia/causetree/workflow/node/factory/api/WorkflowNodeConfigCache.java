/*
 * Holds one map for the whole process, reached through the single enum constant, that links each
 * node type to its value bundle collection; callers store with add and read back with get.
 */
package com.melrelia.causetree.workflow.node.factory.api;

import com.melrelia.causetree.workflow.api.WorkflowNodeType;
import com.melrelia.valuebundle.core.ValueBundleCollection;

import java.util.HashMap;
import java.util.Map;

public enum WorkflowNodeConfigCache {
	
	INSTANCE;
	
	/**
	 * Keyed on WorkflowNodeType, so lookups rely on that type's equals and hashCode; adding a type
	 * already present replaces its earlier collection.
	 */
	Map<WorkflowNodeType,ValueBundleCollection> cache = new HashMap<WorkflowNodeType, ValueBundleCollection>();
	
	public void addValueBundleCollection(WorkflowNodeType workflowNodeType, ValueBundleCollection valueBundleCollection) {
		cache.put(workflowNodeType, valueBundleCollection);
	}
	
	public ValueBundleCollection getValueBundleCollection(WorkflowNodeType workflowNodeType) {
		// Returns null for a type that was never added.
		return cache.get(workflowNodeType);
	}

}
