/*
 * Keeps two concurrent maps, one from message names to lists of destination URIs and one from
 * destination URIs to their receivers, plus a list of destination listeners. Adding or removing a
 * destination notifies the listeners whose destination type matches the URI's scheme. sendMessage
 * looks up the destinations of the message's name and hands the message to each destination's
 * registered receiver. Destinations and receivers are registered separately, so either may come
 * first.
 */
package com.melrelia.causetree.message.eventbus.provider;

import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.eventbus.api.DestinationListener;
import com.melrelia.causetree.message.eventbus.api.MessageEventbusService;
import com.melrelia.causetree.message.eventbus.api.MessageReceiver;
import com.melrelia.valuebundle.core.VName;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes every message to the receivers of the destinations registered for its name. The
 * destination's URI scheme is its destination type, so listeners hear only of their own type.
 */
@Component(name = "com.melrelia.causetree.message.eventbus", immediate = true)
public class MessageEventbusServiceImpl implements MessageEventbusService {

	private static final Logger logger = LoggerFactory.getLogger(MessageEventbusServiceImpl.class);

	/**
	 * Each list is a CopyOnWriteArrayList, so sendMessage can iterate over a list while
	 * destinations are added or removed.
	 */
	private final Map<VName, List<URI>> destinations = new ConcurrentHashMap<>();
	/**
	 * Holds one receiver per URI; registering another receiver at the same destination replaces
	 * the first.
	 */
	private final Map<URI, MessageReceiver> receivers = new ConcurrentHashMap<>();
	private final List<DestinationListener> listeners = new CopyOnWriteArrayList<>();

	@Override
	public void addMessageDestination(VName messageName, URI destination) {
		List<URI> uris = destinations.computeIfAbsent(messageName, name -> new CopyOnWriteArrayList<>());
		// A destination already listed for this name is ignored, and the listeners are not told
		// again.
		if (!uris.contains(destination)) {
			uris.add(destination);
			for (DestinationListener listener : listeners(destination))
				listener.destinationAdded(destination);
		}
	}

	@Override
	public void removeMessageDestination(VName messageName, URI destination) {
		List<URI> uris = destinations.get(messageName);
		if (uris != null && uris.remove(destination)) {
			for (DestinationListener listener : listeners(destination))
				listener.destinationRemoved(destination);
		}
	}

	@Override
	public void registerMessageReceiver(MessageReceiver messageReceiver) {
		receivers.put(messageReceiver.getDestination(), messageReceiver);
	}

	@Override
	public void unregisterMessageReceiver(MessageReceiver messageReceiver) {
		// The two-argument remove drops the entry only while it still maps to this receiver.
		// Unregistering a receiver that was already replaced therefore keeps the newer one in
		// place.
		receivers.remove(messageReceiver.getDestination(), messageReceiver);
	}

	@Override
	public void registerDestinationListener(DestinationListener listener) {
		listeners.add(listener);
	}

	@Override
	public void unregisterDestinationListener(DestinationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Delivers the message to the receiver of each destination of its name in turn; a destination
	 * without a registered receiver, or whose receiver fails, is logged and skipped.
	 */
	@Override
	public void sendMessage(Message message) {
		List<URI> uris = destinations.get(message.getName());
		if (uris == null) {
			logger.debug("no destination for message '" + message.getName() + "'");
			return;
		}
		for (URI uri : uris) {
			MessageReceiver receiver = receivers.get(uri);
			// Only RuntimeExceptions are caught, so one failing receiver does not stop delivery to
			// the remaining destinations.
			if (receiver == null)
				logger.debug("no receiver at destination '" + uri + "'");
			else
				try {
					receiver.receiveMessage(message);
				} catch (RuntimeException ex) {
					logger.error("receiver at destination '" + uri + "' failed", ex);
				}
		}
	}

	/**
	 * Compares the listener's destination type as a string with the URI scheme. For example,
	 * element:/a reaches only listeners whose type prints as element. A URI without a scheme gives
	 * null, which equals no string, so no listener is told.
	 */
	private List<DestinationListener> listeners(URI destination) {
		return listeners.stream()
				.filter(listener -> listener.getDestinationType().toString().equals(destination.getScheme()))
				.collect(Collectors.toList());
	}
}
