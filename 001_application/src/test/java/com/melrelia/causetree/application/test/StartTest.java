package com.melrelia.causetree.application.test;

import com.melrelia.causetree.element.api.TreeElement;
import com.melrelia.causetree.element.tree.api.TemplateTree;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.causetree.element.tree.api.TreeService;
import com.melrelia.common.utils.EName;

import org.junit.Assert;
import org.junit.Test;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The application, started by the framework with the system config of the test run, builds the
 * sample project's tree, composes and activates it.
 */
public class StartTest {

	@Test
	public void sampleTreeIsBuiltComposedAndActivated() throws Exception {
		ServiceTracker<TreeService, TreeService> tracker = new ServiceTracker<>(
				FrameworkUtil.getBundle(getClass()).getBundleContext(), TreeService.class, null);
		tracker.open();
		TreeService treeService = tracker.waitForService(30000);
		Assert.assertNotNull("TreeService", treeService);

		EName rootName = new EName("sample");
		TemplateTree templateTree = null;
		Tree tree = null;
		for (int i = 0; i < 120 && (tree == null || !tree.getRootTreeElement().getElement().isActive()); i++) {
			Thread.sleep(500);
			templateTree = treeService.getTemplateTree(rootName);
			tree = templateTree == null ? null : templateTree.getTree();
		}
		Assert.assertNotNull("sample tree", tree);
		Assert.assertTrue("built", templateTree.isBuilt());
		Assert.assertEquals("box", tree.getTreeElementsByType("core3d", "shape3d").get(0).getName().toString());
		for (TreeElement treeElement : tree.getTreeElementList())
			Assert.assertTrue(treeElement.getElementPath() + " active", treeElement.getElement().isActive());
		tracker.close();
	}
}
