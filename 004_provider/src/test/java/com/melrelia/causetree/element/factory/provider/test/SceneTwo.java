package com.melrelia.causetree.element.factory.provider.test;

import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.causetree.message.api.Message;
import com.melrelia.valuebundle.core.VName;

import java.io.Serializable;
import java.util.function.BooleanSupplier;

/**
 * The small trees of the test project "scene2" (through {@link Scenes}); the messages their elements
 * send to the probe "element:/s2-probe" are collected.
 */
class SceneTwo {

	static Scenes.Listener probe;

	/** The tree of the project file, built by the tree builder, composed and activated. */
	static Tree tree(String file) throws Exception {
		if (probe == null)
			probe = new Scenes.Listener("element:/s2-probe");
		Tree tree = Scenes.build("scene2", file);
		probe.messages.clear();
		return tree;
	}

	static void delete(Tree tree) throws Exception {
		Scenes.delete(tree.getRootTreeElement().getName().toString());
	}

	static <T extends Element> T element(Tree tree, String path) throws Exception {
		return Scenes.element(tree, path);
	}

	static Message send(Element element, String name, Object... values) throws Exception {
		return Scenes.deliver(element, name, values);
	}

	static Serializable value(Message message, String name) throws Exception {
		return message.getValueBundle().getValue(new VName(name));
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		Scenes.await(what, condition);
	}
}
