/*
 * Pairs a destination URI with a set of activated message names and a persistence flag; tree
 * elements keep these as sender or receiver connections. Equality and hash code use only the names
 * and the destination. Ordering compares destinations alone, so two connections to the same URI
 * with different name sets sort as 0 but are not equal. The copy constructor and copy() both build
 * a new name set, so later additions do not reach the source, and neither carries the persistence
 * flag over.
 */
package com.melrelia.causetree.element.api;

import com.melrelia.valuebundle.core.VName;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageConnection implements Comparable<MessageConnection> {
	private static final Logger LOGGER = LoggerFactory.getLogger(MessageConnection.class);
	private Collection<VName> activatedMessages;

	private boolean persistence;

	private URI destination;

	public MessageConnection(URI destination) {
		this.destination = destination;
		activatedMessages = new HashSet<>();
	}

	public MessageConnection(MessageConnection messageConnection) {
		destination = messageConnection.getDestination();
		activatedMessages = new HashSet<>(messageConnection.getActivatedMessages());
	}

	/**
	 * The destination is rebuilt from its string form, which can throw URISyntaxException; a null
	 * set becomes an empty one, but a non-null set is kept as the same object rather than copied.
	 */
	public MessageConnection(URI destination, Set<VName> activatedMessages) throws URISyntaxException {
		this.destination = new URI(destination.toString());
		if (activatedMessages == null) {
			activatedMessages = new HashSet<>();
		}
		this.activatedMessages = activatedMessages;
	}

	public Collection<VName> getActivatedMessages() {
		return activatedMessages;
	}

	/**
	 * Ignoring null here means that, together with the constructors, the name set is never null.
	 */
	public void setActivatedMessages(Set<VName> activatedMessages) {
		if (activatedMessages == null) {
			LOGGER.warn("activated message list is null; will NOT set");
			return;
		}
		this.activatedMessages = activatedMessages;
	}

	public URI getDestination() {
		return destination;
	}

	public boolean isPersistence() {
		return persistence;
	}

	public void setPersistence(boolean isPersistence) {
		persistence = isPersistence;
	}

	public void addActivatedMessage(VName activatedMessage) {
		activatedMessages.add(activatedMessage);
	}

	public MessageConnection copy() {
		try {
			return new MessageConnection(new URI(destination.toString()),
					new HashSet<VName>(activatedMessages));
		} catch (URISyntaxException e) {
			// When reparsing fails, copy returns null instead of throwing, so callers must check
			// for it.
			return null;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MessageConnection other = (MessageConnection) obj;
		// Equality depends on the names and the destination but not on persistence.
		if (Objects.equals(activatedMessages, other.activatedMessages)
				&& Objects.equals(destination, other.destination)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(activatedMessages, destination);
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder("names: ");
		stringBuilder.append(activatedMessages).append(", destination: ").append(destination);
		return stringBuilder.toString();
	}

	@Override
	public int compareTo(MessageConnection messageConnection) {
		// Two connections with the same URI compare as 0 even when their name sets differ.
		return destination.compareTo(messageConnection.destination);
	}
}
