/*
 * Service exception for the REST server, built from a message with or without a chained cause.
 */
package com.melrelia.causetree.remote.server.api;

import com.melrelia.common.utils.ServiceException;

public class RestServerServiceException extends ServiceException {

	private static final long serialVersionUID = 6074201408850894195L;

	public RestServerServiceException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public RestServerServiceException(String msg) {
		super(msg);
	}
	
	
}
