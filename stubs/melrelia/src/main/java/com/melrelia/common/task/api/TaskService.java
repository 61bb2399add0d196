// Stub: replaces the maker's library com.melrelia.common.task (written from the project's callers).
package com.melrelia.common.task.api;

import java.util.concurrent.Future;

public interface TaskService {

	/** Runs the task asynchronously. */
	Future<TaskStatusHistory> submit(Task task);
}
