/*
 * Writes one or more link sets as a JSON member named links, each set with first, prev, next and
 * last values.
 */
package com.melrelia.causetree.remote.server.api;

public class LinksOptionEnvelope extends AOptionsEnvelope {

	private LinkData[] linkDatas;
	
	public LinksOptionEnvelope(LinkData ... links) {
		this.linkDatas = links;
	}
	
	@Override
	public String getEnvelopeAsString() {
		StringBuilder json = new StringBuilder();
		// Writes a bare member rather than an object, so it fits after a comma inside OkEnvelope's
		// braces.
		json.append("\"links\": [");
		for (int c = 0; c < linkDatas.length; c++) {
			json.append("{");
			json.append("\"first\": \"" + linkDatas[c].getFirst() + "\",");
			json.append("\"prev\": \"" + linkDatas[c].getPrev() + "\",");
			json.append("\"next\": \"" + linkDatas[c].getNext() + "\",");
			json.append("\"last\":   \"" + linkDatas[c].getLast() + "\"");
			if (c < linkDatas.length - 1) {
				json.append("},");
			} else {
				json.append("}");
			} 
		}
		json.append("]");
		return json.toString();
	}
	
}
