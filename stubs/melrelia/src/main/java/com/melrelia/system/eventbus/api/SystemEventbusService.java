// Stub: replaces the maker's library com.melrelia.system.eventbus (written from the project's callers).
package com.melrelia.system.eventbus.api;

import java.util.Properties;

/** Delivers system events to the receivers of their topic; property values pass unchanged. */
public interface SystemEventbusService {

	void registerReceiver(SystemReceiver receiver);

	void unregisterReceiver(SystemReceiver receiver);

	/** The sender may be null; each non-null reply goes to its receiveResponse with the id. */
	void postEvent(long id, SystemSender sender, String topic, Properties properties);
}
