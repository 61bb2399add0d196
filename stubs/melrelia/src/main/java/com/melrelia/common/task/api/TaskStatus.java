// Stub: replaces the maker's library com.melrelia.common.task (written from the project's callers).
package com.melrelia.common.task.api;

import java.io.Serializable;

/** One status entry of a task. */
public class TaskStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private final TaskStatusType type;
	private final String text;
	private final Throwable t;

	public TaskStatus(TaskStatusType type, String text) {
		this(type, text, null);
	}

	public TaskStatus(TaskStatusType type, String text, Throwable t) {
		this.type = type;
		this.text = text;
		this.t = t;
	}

	public TaskStatusType getType() {
		return type;
	}

	public String getText() {
		return text;
	}

	public Throwable getT() {
		return t;
	}
}
