// Stub: replaces the maker's library com.melrelia.common.task (written from the project's callers).
package com.melrelia.common.task.provider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

import com.melrelia.common.task.api.Task;
import com.melrelia.common.task.api.TaskService;
import com.melrelia.common.task.api.TaskStatusHistory;

@Component(immediate = true)
public class TaskServiceImpl implements TaskService {

	private final ExecutorService executor = Executors.newCachedThreadPool();

	@Override
	public Future<TaskStatusHistory> submit(Task task) {
		return executor.submit(task);
	}

	@Deactivate
	void deactivate() {
		executor.shutdownNow();
	}
}
