// Stub: replaces the maker's library com.melrelia.common.task (written from the project's callers).
package com.melrelia.common.task.api;

import java.util.concurrent.Callable;

/** A unit of work run by the TaskService. */
public abstract class Task implements Callable<TaskStatusHistory> {

	private final long id;

	protected Task(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	protected abstract TaskStatusHistory execute();

	@Override
	public final TaskStatusHistory call() {
		return execute();
	}
}
