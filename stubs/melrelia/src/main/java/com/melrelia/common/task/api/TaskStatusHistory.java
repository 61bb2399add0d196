// Stub: replaces the maker's library com.melrelia.common.task (written from the project's callers).
package com.melrelia.common.task.api;

import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

/** An ordered log of statuses (keys 0, 1, 2, ...) plus a property bag; the last entry is the outcome. */
public class TaskStatusHistory {

	private final NavigableMap<Long, TaskStatus> history = new ConcurrentSkipListMap<>();
	private final Map<String, Object> properties = new HashMap<>();

	public TaskStatusHistory() {
	}

	public TaskStatusHistory(TaskStatus status) {
		add(status);
	}

	public synchronized TaskStatusHistory add(TaskStatus status) {
		history.put(history.isEmpty() ? 0L : history.lastKey() + 1, status);
		return this;
	}

	public NavigableMap<Long, TaskStatus> getHistory() {
		return history;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}
}
