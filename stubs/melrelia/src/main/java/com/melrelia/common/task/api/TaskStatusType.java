// Stub: replaces the maker's library com.melrelia.common.task (written from the project's callers).
package com.melrelia.common.task.api;

public enum TaskStatusType {
	NEW, OK, ERROR
}
