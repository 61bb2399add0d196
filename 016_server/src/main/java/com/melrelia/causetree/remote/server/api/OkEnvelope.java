/*
 * Builds the JSON for a successful response. The code, status and text come first, then an
 * optional data member made from preformatted JSON contents, then an optional options part
 * appended as raw text. The title argument of each constructor is stored as status.
 */
package com.melrelia.causetree.remote.server.api;

public class OkEnvelope extends AEnvelope {

	private OptionsEnvelope optionsEnvelope;
	private String[] contents;
	
	public OkEnvelope(int code, String title, String text) {
		super(code, title, text);
	}

	public OkEnvelope(
		int code, 
		String title, 
		String text,
		String ... contents) 
	{
		super(code, title, text);
		this.contents = contents;
	}
	
	public OkEnvelope(
		int code, 
		String title, 
		String text, 
		OptionsEnvelope optionsEnvelope,
		String ... contents) 
	{
		super(code, title, text);
		this.optionsEnvelope = optionsEnvelope;
		this.contents = contents;
	}

	@Override
	public String getEnvelopeAsString() {
		StringBuilder json = new StringBuilder();
		json.append("{");
		// main fields
		json.append("\"code\":"); json.append(code + ",");
		json.append("\"status\":"); json.append("\"" + escape(status) + "\",");
		json.append("\"text\":"); json.append("\"" + escape(text) + "\"");
		// data fields
		if (contents != null && contents.length > 0 && notNull(contents)) {
			json.append(",");
			json.append("\"data\":");
			// Entries are appended raw, so each must already be JSON text; two or more entries
			// are wrapped in an array.
			if (contents.length > 1) {
				json.append("[");
			}
			for (int c = 0; c < contents.length; c++) {
				json.append(contents[c]);
				if (c < contents.length - 1) {
					json.append(",");
				}
			}
			if (contents.length > 1) {
				json.append("]");
			}
		}
		// option fields
		if (optionsEnvelope != null) {
			// The options part writes its own member name, such as links, so only a separating
			// comma is added here.
			json.append(",");
			json.append(optionsEnvelope.getEnvelopeAsString());
		}
		json.append("}");
		return json.toString();
	}

	private boolean notNull(String[] contents) {
		for (String content : contents) {
			if (content == null) {
				return false;
			}
		}
		return true;
	}
	
}
