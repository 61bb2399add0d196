package com.melrelia.causetree.message.api;

/**
 * Tells element messages apart from service requests; returned by Message.getMessageType.
 */
public enum MessageType {

	MESSAGE, //message to element or object
	
	SERVICE, //service request to other element
	
}
