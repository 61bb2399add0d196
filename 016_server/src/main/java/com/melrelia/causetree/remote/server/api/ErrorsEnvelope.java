package com.melrelia.causetree.remote.server.api;

import java.util.ArrayList;
import java.util.List;

public class ErrorsEnvelope extends AEnvelope {

	private String[] messages;
	
	public ErrorsEnvelope(int code, String status, String text) {
		super(code, status, text);
	}

	@Override
	public String getEnvelopeAsString() {
		StringBuilder json = new StringBuilder();
		json.append("{\n\"error\": {\n");
		json.append("\t\"code\":" + code + ",\n");
		json.append("\t\"status\":\"" + escape(status) + "\",\n");
		json.append("\t\"text\":\"" + escape(text) + "\"");
		// The messages array is written only when a throwable was given; the three-argument
		// constructor leaves it out.
		if (messages != null && messages.length > 0) {
			json.append(",\n\t\"messages\": [\n");
			for (int c = 0; c < messages.length; c++) {
				json.append("\t\t\"" + escape(messages[c]) + "\"");
				if (c < messages.length - 1) {
					json.append(",\n");
				} else {
					json.append("\n");
				}
			}
			json.append("\t\t]");
		} 
		json.append("\n\t}\n}");
		return json.toString();
	}

	/**
	 * t must not be null, since its message is read at once.
	 */
	public ErrorsEnvelope(int code, String status, String text, Throwable t) {
		super(code, status, text);
		this.messages = analyseThrowable(t);
	}
	
	// collects the messages along the cause chain until a cause without message
	private String[] analyseThrowable(Throwable t) {
		List<String> strings = new ArrayList<>();
		// do-while, so the first message is always kept, even if null; the walk stops at the first
		// cause with a null message.
		do {
			strings.add(t.getMessage());
			t = t.getCause();
		} while (t != null && t.getMessage() != null);
		return strings.toArray(new String[strings.size()]);
	}
	
}
