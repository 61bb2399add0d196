/*
 * Tests the tree builder service against the project named test. Before each test it sets that
 * project and gets the system, builder and tree services through OSGi service trackers. After each
 * test it deletes the template trees paths and loaded, so a failed assertion leaves no tree behind
 * for the next test. One test builds the same file from a relative and an absolute path; the other
 * checks that failing builds leave no template tree.
 */
package com.melrelia.causetree.element.tree.builder.test;

import com.melrelia.causetree.element.api.TreeElement;
import com.melrelia.causetree.element.tree.api.TreeService;
import com.melrelia.causetree.element.tree.builder.api.TreeBuilder;
import com.melrelia.causetree.element.tree.builder.api.TreeBuilderException;
import com.melrelia.common.system.api.SystemService;
import com.melrelia.common.utils.EName;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.VName;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

/** The tree builder's jobs on the test project "test". */
public class TreeBuilderJobTest {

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

	@Before
	public void before() throws Exception {
		system = get(SystemService.class);
		// The project name is set before the builder is used, since the builds and
		// getAbsoluteToProjectPath below work on the project test.
		system.setProjectName("test");
		builder = get(TreeBuilder.class);
		trees = get(TreeService.class);
	}

	@After
	public void after() throws Exception {
		trees.deleteTemplateTree(new EName("paths"));
		trees.deleteTemplateTree(new EName("loaded"));
	}

	/**
	 * From a relative and from an absolute path the matrix gets its values from the tree's folder;
	 * a route keeps its whole destination.
	 */
	@Test
	public void relativeAndAbsolutePath() throws Exception {
		Path relative = Paths.get("sub", "paths.ctr");
		VName matrix = VName.parse("matrix");
		// The second path is the first one made absolute against the project, so both passes must
		// build the same tree. Deleting paths at the end of each pass lets the second pass build
		// it again.
		for (Path path : new Path[] { relative, system.getAbsoluteToProjectPath(relative) }) {
			TreeElement m = builder.buildMultipleTree(path).getTree().getTreeElement(new ElementPath("paths/t/m"));
			Object[] value = (Object[]) m.getElement().getConfigHandler().getValue(matrix, matrix);
			Assert.assertEquals(path.toString(), 2.0, ((Number) value[0]).doubleValue(), 0);
			// The destination URI keeps the & inside the file name a&b.ctw, so the route is not
			// cut at that character.
			Assert.assertEquals(URI.create("workflow:workflows/a&b.ctw"), m.getReceiverConnections().iterator().next().getDestination());
			Assert.assertTrue(trees.deleteTemplateTree(new EName("paths")));
		}
	}

	/** An unknown element type or a missing name fails and leaves no tree, so the build can be retried. */
	@Test
	public void failedBuildCanBeRetried() throws Exception {
		EName loaded = new EName("loaded");
		// Both files must throw TreeBuilderException; a build that succeeds reaches Assert.fail
		// with the file name.
		for (String file : new String[] { "bad-type.ctr", "bad-name.ctr" }) {
			try {
				builder.buildMultipleTree(Paths.get(file));
				Assert.fail(file);
			} catch (TreeBuilderException ex) {
				Assert.assertFalse(file, trees.hasTemplateTree(loaded));
			}
		}
		// After both failures the valid file loaded.ctr must still build, so neither failed build
		// left anything behind that blocks it.
		Assert.assertNotNull(builder.buildMultipleTree(Paths.get("loaded.ctr")));
	}
}
