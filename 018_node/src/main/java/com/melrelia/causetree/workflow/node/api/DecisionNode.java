/*
 * Contract for a node that exposes a boolean expression as text.
 */
package com.melrelia.causetree.workflow.node.api;

public interface DecisionNode {

    String getBooleanExpression();
}
