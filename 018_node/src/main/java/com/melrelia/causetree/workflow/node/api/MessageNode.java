/*
 * Contract for a node that carries a settable collection of message names.
 */
package com.melrelia.causetree.workflow.node.api;

import com.melrelia.valuebundle.core.VName;

import java.util.Collection;

public interface MessageNode {

    public void setMessageNames(Collection<VName> messageNames);

    public Collection<VName> getMessageNames();
}
