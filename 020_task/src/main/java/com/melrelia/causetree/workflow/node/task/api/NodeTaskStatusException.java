/*
 * Checked exception that always carries a TaskStatus: either the status passed in, whose text and
 * getT() value become the exception message and cause, or an ERROR status built from the given
 * text and optional cause.
 */
package com.melrelia.causetree.workflow.node.task.api;

import com.melrelia.common.task.api.TaskStatus;
import com.melrelia.common.task.api.TaskStatusType;

import java.io.Serializable;

public class NodeTaskStatusException extends Exception implements Serializable {

  private static final long serialVersionUID = 8660593681270792071L;

  private TaskStatus status;

  public NodeTaskStatusException(TaskStatus status) {
    super(status.getText(), status.getT());
    this.status = status;
  }

  public NodeTaskStatusException(String text) {
    super(text);
    // With no cause available, the built status gets null as its throwable.
    this.status = new TaskStatus(TaskStatusType.ERROR, text, null);
  }

  public NodeTaskStatusException(String text, Throwable t) {
    super(text, t);
    this.status = new TaskStatus(TaskStatusType.ERROR, text, t);
  }

  public TaskStatus getStatus() {
    return status;
  }

}
