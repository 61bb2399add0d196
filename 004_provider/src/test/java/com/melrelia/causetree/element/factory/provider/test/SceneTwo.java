package com.melrelia.causetree.element.factory.provider.test;

import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.factory.provider.AElement;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.causetree.element.tree.api.TreeService;
import com.melrelia.causetree.element.tree.builder.api.TreeBuilder;
import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageService;
import com.melrelia.causetree.message.eventbus.api.MessageEventbusService;
import com.melrelia.causetree.message.eventbus.api.MessageReceiver;
import com.melrelia.common.system.api.SystemService;
import com.melrelia.common.utils.DestinationType;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.VName;

import java.io.Serializable;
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

/**
 * Builds, composes and activates the small trees of the test project "scene2", sends messages to
 * their elements and collects the messages they send to the probe "element:/s2-probe".
 */
class SceneTwo {

	static final List<Message> PROBE = new CopyOnWriteArrayList<>();

	static <T> T service(Class<T> type) throws InterruptedException {
		ServiceTracker<T, T> tracker = new ServiceTracker<>(FrameworkUtil.getBundle(SceneTwo.class).getBundleContext(), type, null);
		tracker.open();
		return tracker.waitForService(30000);
	}

	/** The tree of the project file, built by the tree builder, composed and activated. */
	static Tree tree(String file) throws Exception {
		service(SystemService.class).setProjectName("scene2");
		service(MessageEventbusService.class).registerMessageReceiver(new MessageReceiver() {
			public DestinationType getDestinationType() {
				return DestinationType.element;
			}

			public URI getDestination() {
				return URI.create("element:/s2-probe");
			}

			public Message receiveMessage(Message message) {
				PROBE.add(message);
				return message;
			}
		});
		Tree tree = service(TreeBuilder.class).buildMultipleTree(Paths.get(file)).getTree();
		tree.composeTree();
		tree.setActive(true);
		PROBE.clear();
		return tree;
	}

	static void delete(Tree tree) throws Exception {
		service(TreeService.class).deleteTemplateTree(tree.getRootTreeElement().getName());
	}

	@SuppressWarnings("unchecked")
	static <T extends Element> T element(Tree tree, String path) throws Exception {
		return (T) tree.getTreeElement(new ElementPath(path)).getElement();
	}

	/** Builds the message from name/value pairs and hands it to the element's message handler. */
	static Message send(Element element, String name, Object... values) throws Exception {
		MessageService messages = service(MessageService.class);
		Map<VName, Serializable> map = new HashMap<>();
		for (int i = 0; i < values.length; i += 2)
			map.put(new VName((String) values[i]), (Serializable) values[i + 1]);
		Message message = messages.buildMessage(null, messages.getValueDefinitionBundle(new VName(name)), map);
		return ((AElement) element).getMessageHandler().receiveMessage(message);
	}

	static Serializable value(Message message, String name) throws Exception {
		return message.getValueBundle().getValue(new VName(name));
	}

	/** Polls the condition (evaluated once per try) for up to 10 s. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			Assert.assertTrue(what, i < 200);
			Thread.sleep(50);
		}
	}
}
