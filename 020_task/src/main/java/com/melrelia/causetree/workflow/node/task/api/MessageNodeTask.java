/*
 * Lets a task report and replace a collection of VName message names.
 */
package com.melrelia.causetree.workflow.node.task.api;

import com.melrelia.valuebundle.core.VName;

import java.util.Collection;

public interface MessageNodeTask {

  public abstract Collection<VName> getMessageNames();

  public abstract void setMessageNames(Collection<VName> names);

}
