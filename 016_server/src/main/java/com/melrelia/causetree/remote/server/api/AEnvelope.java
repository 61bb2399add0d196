/*
 * Holds the code, status and text that every envelope shares, with an escape helper that
 * subclasses use to quote strings into JSON.
 */
package com.melrelia.causetree.remote.server.api;

public abstract class AEnvelope implements Envelope {

	protected int code;
	protected String status;
	protected String text;
	
	public AEnvelope(int code, String status, String text) {
		super();
		this.code = code;
		this.status = status;
		this.text = text;
	}

	// a JSON string's content: backslash, quote and line breaks escaped
	protected static String escape(String s) {
		// String.valueOf turns a null argument into the text null instead of failing.
		return String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public int getCode() {
		return code;
	}
	
}
