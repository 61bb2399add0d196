package com.melrelia.causetree.element.api;

import com.melrelia.valuebundle.core.ValueBundle;

public interface MessageSender {

	void sendMessage(ValueBundle valueBundle);

	void sendMessage(long nextNodeTimestamp, ValueBundle valueBundle);

}
