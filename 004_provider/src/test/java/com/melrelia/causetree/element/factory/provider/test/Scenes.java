/*
 * Static helpers for the test classes: each call looks up its OSGi service through a tracker. A
 * tree is built from a project's .ctr file, composed and activated; elements are found by path and
 * deleted by root name. Messages built from name/value pairs go straight to an element's message
 * handler, bypassing the event bus. A Listener registers on the event bus to record the messages
 * routed to an element URI. await polls a condition and then asserts it.
 */
package com.melrelia.causetree.element.factory.provider.test;

import com.melrelia.causetree.element.factory.provider.AElement;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.causetree.element.tree.api.TreeService;
import com.melrelia.causetree.element.tree.builder.api.TreeBuilder;
import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageService;
import com.melrelia.causetree.message.api.MessageStatusEnum;
import com.melrelia.causetree.message.eventbus.api.MessageEventbusService;
import com.melrelia.causetree.message.eventbus.api.MessageReceiver;
import com.melrelia.common.system.api.SystemService;
import com.melrelia.common.utils.DestinationType;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.VName;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

/** Builds the trees of the test projects "scene1" and "scene2" and drives their elements by messages. */
final class Scenes {

	/**
	 * Opens a new tracker on each call and waits up to 30 seconds; waitForService returns null if
	 * no service has appeared by then.
	 */
	static <T> T service(Class<T> type) throws InterruptedException {
		ServiceTracker<T, T> tracker = new ServiceTracker<>(FrameworkUtil.getBundle(Scenes.class).getBundleContext(), type, null);
		tracker.open();
		return tracker.waitForService(30000);
	}

	/** Builds the tree of the project's file, composes and activates it. */
	static Tree build(String file) throws Exception {
		return build("scene1", file);
	}

	static Tree build(String project, String file) throws Exception {
		// The project is set before the build, which receives only the relative file name.
		service(SystemService.class).setProjectName(project);
		Tree tree = service(TreeBuilder.class).buildMultipleTree(Paths.get(file)).getTree();
		// The tree is composed first, then activated.
		tree.composeTree();
		tree.setActive(true);
		return tree;
	}

	/** Deactivates, decomposes and removes the tree. */
	static void delete(String rootName) throws Exception {
		service(TreeService.class).deleteTemplateTree(new com.melrelia.common.utils.EName(rootName));
	}

	@SuppressWarnings("unchecked")
	static <T> T element(Tree tree, String path) throws Exception {
		// The cast is unchecked: the caller's target type decides it, and a wrong type fails with
		// ClassCastException at the caller.
		return (T) tree.getTreeElement(new ElementPath(path)).getElement();
	}

	/** Delivers the message, built from name/value pairs, to the element and returns its status. */
	static MessageStatusEnum send(Object element, String name, Object... values) throws Exception {
		// Returns the status code of the message's last status.
		return deliver(element, name, values).getLastStatus().getStatusCode();
	}

	/** Delivers the message, built from name/value pairs, to the element and returns it. */
	static Message deliver(Object element, String name, Object... values) throws Exception {
		Map<VName, Serializable> map = new HashMap<>();
		// Values alternate name and value, e.g. ("amount", array) gives {amount: array}; an odd
		// count throws ArrayIndexOutOfBoundsException, and a repeated name keeps its last value.
		for (int i = 0; i < values.length; i += 2)
			map.put(new VName((String) values[i]), (Serializable) values[i + 1]);
		MessageService messageService = service(MessageService.class);
		// The message's value definition is looked up by its name, and its sender is
		// element:/test.
		Message message = messageService.buildMessage(new URI("element:/test"), messageService.getValueDefinitionBundle(new VName(name)), map);
		return ((AElement) element).getMessageHandler().receiveMessage(message);
	}

	static Serializable value(Message message, String name) throws Exception {
		return message.getValueBundle().getValue(new VName(name));
	}

	/** The value of the type's private field in the object. */
	static Object field(Class<?> type, Object object, String name) throws Exception {
		// getDeclaredField finds only fields declared by the given class itself, not inherited
		// ones.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls up to 200 times, 50 ms apart (about 10 seconds).
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		// Checks once more after the loop, so a timeout fails with the condition's description.
		Assert.assertTrue(what, condition.getAsBoolean());
	}

	/** Collects the messages the event bus routes to its destination. */
	static class Listener implements MessageReceiver {
		/**
		 * Copy-on-write, because the event bus adds messages while the test thread reads them.
		 */
		final List<Message> messages = new CopyOnWriteArrayList<>();
		private final URI destination;

		Listener(String destination) throws Exception {
			this.destination = new URI(destination);
			service(MessageEventbusService.class).registerMessageReceiver(this);
		}

		Message last(String name) {
			// Scans from the end, so the newest message with that name wins; returns null if there
			// is none.
			for (int i = messages.size() - 1; i >= 0; i--)
				if (messages.get(i).getName().toString().equals(name))
					return messages.get(i);
			return null;
		}

		void close() throws Exception {
			service(MessageEventbusService.class).unregisterMessageReceiver(this);
		}

		public DestinationType getDestinationType() {
			return DestinationType.element;
		}

		public URI getDestination() {
			return destination;
		}

		public Message receiveMessage(Message message) {
			messages.add(message);
			return message;
		}
	}
}
