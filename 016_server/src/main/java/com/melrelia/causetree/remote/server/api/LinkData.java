package com.melrelia.causetree.remote.server.api;

/**
 * The first, previous, next and last link of one paged entry of a {@link LinksOptionEnvelope}.
 */
public class LinkData {

	private final String first;
	private final String prev;
	private final String next;
	private final String last;

	public LinkData(String first, String prev, String next, String last) {
		this.first = first;
		this.prev = prev;
		this.next = next;
		this.last = last;
	}

	public String getFirst() {
		return first;
	}

	public String getPrev() {
		return prev;
	}

	public String getNext() {
		return next;
	}

	public String getLast() {
		return last;
	}

}
