/*
 * Metadata for one kind of node task: its identity and version, the class that implements it, a
 * priority, and four boolean flags classifying the kind.
 */
package com.melrelia.causetree.workflow.node.task.api;

import com.melrelia.common.utils.Version;

public interface WorkflowNodeTaskType {

  public abstract String getName();

  public abstract String getDescription();

  public abstract Version getVersion();

  public abstract String getClassName();

  public abstract int getPriority();

  public abstract boolean isEventType();

  public abstract boolean isCommandType();

  public abstract boolean isRequestType();

  public abstract boolean isMessageType();

}
