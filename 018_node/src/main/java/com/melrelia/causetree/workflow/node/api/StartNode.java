/*
 * Message node that also accepts the name of a called message.
 */
package com.melrelia.causetree.workflow.node.api;

import com.melrelia.valuebundle.core.VName;

public interface StartNode extends MessageNode {

    public void setCalledMessageName(VName calledMessageName);
}
