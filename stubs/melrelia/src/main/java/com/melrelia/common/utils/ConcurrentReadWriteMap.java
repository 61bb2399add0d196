// Stub: replaces the maker's library com.melrelia.common.utils (written from the project's callers).
package com.melrelia.common.utils;

import java.util.concurrent.ConcurrentHashMap;

/** A thread-safe map. */
public class ConcurrentReadWriteMap<K, V> extends ConcurrentHashMap<K, V> {

	private static final long serialVersionUID = 1L;
}
