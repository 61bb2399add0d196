/*
 * Declares what every message exposes: an id, a named value bundle as payload, a priority, a
 * sender URI and a type. It also carries a timeout that can be changed, and a status that is set
 * through setMessageStatus and read back through getLastStatus.
 */
package com.melrelia.causetree.message.api;

import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;

import java.net.URI;

public interface Message {

	public static final String META = "meta";
	
	public long getId();

	public ValueBundle getValueBundle();
	
	public VName getName();

	public MessageStatus getLastStatus();
	
	public int getPriority();

	public void setMessageStatus(MessageStatus status);
	
	public MessageType getMessageType();
	
	public URI getSender();
	
	public long getTimeout();
	
	public void setTimeout(long timeout);
}
