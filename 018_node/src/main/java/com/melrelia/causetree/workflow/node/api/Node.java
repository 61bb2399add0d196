/*
 * Contract for a node reporting whether it accepts several inputs or outputs.
 */
package com.melrelia.causetree.workflow.node.api;

public interface Node {

    boolean hasMultipleInputs();

    boolean hasMultipleOutputs();

}
