/*
 * The failure type of the message service, raised when no definition bundle or factory matches a
 * requested name; both constructors pass straight to ServiceException.
 */
package com.melrelia.causetree.message.api;

import com.melrelia.common.utils.ServiceException;

public class MessageServiceException extends ServiceException {

	private static final long serialVersionUID = 8318652561149692016L;

	public MessageServiceException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public MessageServiceException(String message) {
		super(message);
	}
	
}
