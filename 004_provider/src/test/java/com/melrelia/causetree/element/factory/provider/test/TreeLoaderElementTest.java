/*
 * Builds the scene2 tree loader.ctr and checks, through the tree service, that the template tree
 * s2-sub it loads holds two copies. Each copy's root must be linked to the loading tree's root
 * element and must be active. After the loading tree s2-loader is deleted, the template s2-sub
 * must be gone as well.
 */
package com.melrelia.causetree.element.factory.provider.test;

import static com.melrelia.causetree.element.factory.provider.test.Scenes.*;

import com.melrelia.causetree.element.factory.provider.root.RootElement;
import com.melrelia.causetree.element.tree.api.TemplateTree;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.causetree.element.tree.api.TreeService;
import com.melrelia.common.utils.EName;

import org.junit.Assert;
import org.junit.Test;

/**
 * A treeloader loads its sub-tree with tree-count copies, links their roots to its parent and
 * activates them; deleting its tree deletes the sub-tree too.
 */
public class TreeLoaderElementTest {

	@Test
	public void treeloaderLoadsItsSubTreeCopiesAndDeletesThem() throws Exception {
		TreeService trees = Scenes.service(TreeService.class);
		Tree tree = build("scene2", "loader.ctr");
		try {
			TemplateTree sub = trees.getTemplateTree(new EName("s2-sub"));
			Assert.assertEquals("copies", 2, sub.getTrees().size());
			for (Tree copy : sub.getTrees()) {
				RootElement root = (RootElement) copy.getRootTreeElement().getElement();
				Assert.assertSame("linked", tree.getRootTreeElement().getElement(), root.getLinkedParent());
				Assert.assertTrue("active", root.isActive());
			}
		} finally {
			delete("s2-loader");
		}
		// This check sits after the finally block, so it runs only once delete has removed
		// s2-loader; a failed assertion inside the try skips it.
		Assert.assertFalse("sub-tree deleted", trees.hasTemplateTree(new EName("s2-sub")));
	}
}
