// Stub: replaces the maker's library com.melrelia.common.task (written from the project's callers).
@org.osgi.annotation.versioning.Version("1.0.0")
package com.melrelia.common.task.api;
