// Stub: replaces the maker's library com.melrelia.system.eventbus (written from the project's callers).
package com.melrelia.system.eventbus.api;

import java.util.Collection;
import java.util.Properties;

public interface SystemReceiver {

	/** @return a reply for the sender, or null */
	Properties receiveSystemEvent(String topic, Properties properties);

	Collection<String> getTopics();
}
