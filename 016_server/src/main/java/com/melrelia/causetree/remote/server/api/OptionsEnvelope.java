/*
 * Contract for a piece of JSON text that an envelope appends as extra members.
 */
package com.melrelia.causetree.remote.server.api;

public interface OptionsEnvelope {
	String getEnvelopeAsString();
}
