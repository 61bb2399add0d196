package com.melrelia.causetree.message.api;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A message id: System.nanoTime like the message's own id, but never the same twice in one JVM.
 */
public class MessageId {

	private static final AtomicLong LAST = new AtomicLong();

	private final long id = LAST.updateAndGet(l -> Math.max(l + 1, System.nanoTime()));

	public long getAsLong() {
		return id;
	}

}
