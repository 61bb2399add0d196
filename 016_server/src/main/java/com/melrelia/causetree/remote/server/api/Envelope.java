/*
 * Contract for a response envelope: its JSON text, status and numeric code.
 */
package com.melrelia.causetree.remote.server.api;

public interface Envelope {
	String getEnvelopeAsString();
	String getStatus();
	int getCode();
}
