// Stub: replaces the maker's library com.melrelia.system.eventbus (written from the project's callers).
package com.melrelia.system.eventbus.api;

import java.util.Properties;

public interface SystemSender {

	/** Gets a receiver's reply to the event posted with this id. */
	boolean receiveResponse(long id, String topic, Properties reply);
}
