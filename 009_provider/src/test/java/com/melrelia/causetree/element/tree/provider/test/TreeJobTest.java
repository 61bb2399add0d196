/*
 * Tests the tree service, built trees and template trees on the project test. Before each test it
 * sets the project and tracks the system, builder and tree services. After each test it deletes
 * the template trees copies, old and paths, which the tests build or rename. The tests cover
 * saving and renaming a template tree, the JSON of a root element, editing a tree's elements, and
 * load-tree copies reached by messages.
 */
package com.melrelia.causetree.element.tree.provider.test;

import com.melrelia.causetree.element.api.ElementService;
import com.melrelia.causetree.element.api.TreeConnection;
import com.melrelia.causetree.element.api.TreeElement;
import com.melrelia.causetree.element.tree.api.TemplateTree;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.causetree.element.tree.api.TreeService;
import com.melrelia.causetree.element.tree.builder.api.TreeBuilder;
import com.melrelia.causetree.message.api.MessageService;
import com.melrelia.causetree.message.eventbus.api.MessageEventbusService;
import com.melrelia.common.system.api.SystemService;
import com.melrelia.common.utils.EName;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.system.eventbus.api.SystemEventbusService;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.script.api.ScriptService;
import com.melrelia.valuebundle.script.api.ScriptType;

import java.io.Serializable;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

/** The tree service's, trees' and template trees' jobs on trees of the test project "test". */
public class TreeJobTest {

	private final BundleContext context = FrameworkUtil.getBundle(getClass()).getBundleContext();
	private SystemService system;
	private TreeBuilder builder;
	private TreeService trees;

	/**
	 * Opens a tracker and waits up to 10000 ms; waitForService returns null if no service appears
	 * in that time.
	 */
	private <T> T get(Class<T> type) throws InterruptedException {
		ServiceTracker<T, T> tracker = new ServiceTracker<>(context, type, null);
		tracker.open();
		return tracker.waitForService(10000);
	}

	/**
	 * Wraps a string as an ElementPath so the tests can write paths inline.
	 */
	private static ElementPath path(String path) throws Exception {
		return new ElementPath(path);
	}

	@Before
	public void before() throws Exception {
		system = get(SystemService.class);
		system.setProjectName("test");
		builder = get(TreeBuilder.class);
		trees = get(TreeService.class);
	}

	@After
	public void after() throws Exception {
		for (String name : new String[] { "copies", "old", "paths" })
			trees.deleteTemplateTree(new EName(name));
	}

	/** Build, get, save under the tree's home (the file builds the same tree), rename and delete. */
	@Test
	public void templateTrees() throws Exception {
		// The tree is copied into a fresh temporary directory, which becomes the tree's home. The
		// relative saved.ctr written below ends up there, because the test later builds it from
		// this directory.
		Path home = Files.createTempDirectory("tree");
		Files.copy(system.getAbsoluteToProjectPath(Paths.get("copies.ctr")), home.resolve("a.ctr"));
		EName copies = new EName("copies"), old = new EName("old");
		TemplateTree tree = builder.buildMultipleTree(home.resolve("a.ctr"));
		Assert.assertSame(tree, trees.getTemplateTree(copies));
		// copies already has a template tree, so buildTemplateTree(copies, false) must return
		// null.
		Assert.assertNull(trees.buildTemplateTree(copies, false));
		trees.saveTemplateTree(copies, Paths.get("saved.ctr"));
		// The rename frees the name copies before the saved file is built; after() deletes both
		// names.
		Assert.assertTrue(trees.renameTemplateTree(copies, old));
		Tree saved = builder.buildMultipleTree(home.resolve("saved.ctr")).getTree();
		// The saved tree is compared by its element count and by the text of its message
		// connections, not element by element.
		Assert.assertEquals(tree.getTree().getTreeElementList().size(), saved.getTreeElementList().size());
		Assert.assertEquals(tree.getTree().getMessageConnections().toString(), saved.getMessageConnections().toString());
		Assert.assertTrue(trees.deleteTemplateTree(old));
		Assert.assertFalse(trees.hasTemplateTree(old));
	}

	/** getAsJSON of a built tree's root is well-formed JSON. */
	@Test
	public void json() throws Exception {
		Properties json = new Properties();
		// The JSON reaches the script through the properties object; JSON.parse throws on
		// malformed text, which fails the test.
		json.put("json", builder.buildMultipleTree(Paths.get("copies.ctr")).getTree().getRootTreeElement().getAsJSON());
		get(ScriptService.class).getScript(ScriptType.JAVASCRIPT, "json", "JSON.parse(properties.get('json'))").run(Map.of(), json);
	}

	/** Lookups by index, path and type; add, move and remove; compose, activate and shut down. */
	@Test
	public void treeOperations() throws Exception {
		Tree tree = builder.buildMultipleTree(Paths.get("sub", "paths.ctr")).getTree();
		TreeElement m = tree.getTreeElement(path("paths/t/m"));
		// m is at index 2 of the built tree's element list; once g is added under t, g takes index
		// 3.
		Assert.assertSame(m, tree.getTreeElement(2));
		Assert.assertEquals(List.of(m), tree.getTreeElementsByType("core3d", "matrix"));
		ElementService elements = get(ElementService.class);
		TreeElement g = elements.buildElement(null, elements.getElementType("core3d", "group3d"), path("paths/t/g")).getTreeElement();
		Assert.assertTrue(tree.addTreeElement(path("paths/t"), g));
		// The TreeConnection is built only for its effect of connecting g to t; the object itself
		// is not kept.
		new TreeConnection(g, tree.getTreeElement(path("paths/t")));
		Assert.assertSame(g, tree.getTreeElement(3));
		// Moving m up to the root also rewrites m's own element path, from paths/t/m to paths/m.
		Assert.assertTrue(tree.moveTreeElement(path("paths/t/m"), path("paths")));
		Assert.assertSame(m, tree.getTreeElement(path("paths/m")));
		Assert.assertEquals(path("paths/m"), m.getElementPath());
		Assert.assertSame(g, tree.removeTreeElement(path("paths/t/g")));
		Assert.assertFalse(tree.hasTreeElement(path("paths/t/g")));
		// composeTree runs before setActive; shutdownTree must then leave the root inactive again.
		tree.composeTree();
		tree.setActive(true);
		Assert.assertTrue(tree.getRootTreeElement().getElement().isActive());
		tree.shutdownTree();
		Assert.assertFalse(tree.getRootTreeElement().getElement().isActive());
	}

	/**
	 * load-tree builds whole copies under numbered root names; they are reachable, get their
	 * messages and keep a workflow route.
	 */
	@Test
	public void copies() throws Exception {
		// Posting load-tree with tree-count 3 on the system event bus builds three copies of
		// copies.ctr. The next lines check the result right after the post, so the test relies on
		// the event being handled before postEvent returns.
		Properties load = new Properties();
		load.put("tree-path", Paths.get("copies.ctr"));
		load.put("tree-count", 3);
		get(SystemEventbusService.class).postEvent(1, null, "load-tree", load);
		TemplateTree copies = trees.getTemplateTree(new EName("copies"));
		Assert.assertEquals(3, copies.getTrees().size());
		// Copies are numbered from 1 in their root names, so getTree(2) has the root copies_2 and
		// all its paths start with that name.
		TreeElement m = copies.getTree(2).getTreeElement(path("copies_2/t/m"));
		Set<URI> destinations = new HashSet<>();
		copies.getTree(2).getTreeElement(path("copies_2/c")).getReceiverConnections().forEach(c -> destinations.add(c.getDestination()));
		// The receiver c routes to the m of its own copy, with the root name rewritten, and keeps
		// its workflow route unchanged.
		Assert.assertEquals(Set.of(URI.create("element:/copies_2/t/m"), URI.create("workflow:workflows/copies.ctw")), destinations);
		VName matrix = VName.parse("matrix");
		Double[] values = new Double[16];
		Arrays.fill(values, 3.0);
		// A matrix-command message from element:/test carries 16 values of 3.0; the copy's m must
		// store them as its matrix value.
		MessageService messages = get(MessageService.class);
		get(MessageEventbusService.class).sendMessage(messages.buildMessage(URI.create("element:/test"),
				messages.getValueDefinitionBundle(VName.parse("matrix-command")), Map.of(matrix, (Serializable) values)));
		Assert.assertArrayEquals(values, (Object[]) m.getElement().getConfigHandler().getValue(matrix, matrix));
		// decrementTree takes the copies from 3 to 2; clear then removes all of them, and
		// incrementTree adds one copy, which gets the number 1 again.
		copies.decrementTree();
		Assert.assertEquals(2, copies.getTrees().size());
		copies.clear();
		copies.incrementTree();
		Assert.assertEquals(new EName("copies_1"), copies.getTree(1).getRootTreeElement().getName());
	}
}
