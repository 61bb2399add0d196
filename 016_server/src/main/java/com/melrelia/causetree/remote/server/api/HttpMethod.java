/*
 * Lists five HTTP request methods as enum constants.
 */
package com.melrelia.causetree.remote.server.api;

public enum HttpMethod {

	GET,
	PUT,
	DELETE,
	PATCH,
	POST;
	
}
