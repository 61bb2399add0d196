/*
 * Runs JUnit tests inside an OSGi framework that look up the TreeBuilder service, build a template
 * tree from the relative path causetree.ctr and run it through compose, activate, deactivate and
 * decompose in that order. Before each test, the logging service is registered and set to DEBUG
 * for seven provider packages, and the system service gets the project name "test". Every service
 * lookup goes through one helper that waits up to three seconds. Fixed sleeps stand in for
 * completion signals, so test_all runs for more than five minutes.
 */
package com.melrelia.causetree.element.tree.builder.test;

import com.melrelia.causetree.element.api.TreeElement;
import com.melrelia.causetree.element.tree.api.TemplateTree;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.causetree.element.tree.builder.api.TreeBuilder;
import com.melrelia.common.logging.api.ClassPathConfig;
import com.melrelia.common.logging.api.ClassPathConfig.Level;
import com.melrelia.common.logging.api.LoggingService;
import com.melrelia.common.system.api.SystemService;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Test for the {@link TreeBuilder} service.
 * 
 */
public class TreeBuilderTest {

	/**
	 * Taken from the bundle that loaded this class; getBundleContext returns null unless that
	 * bundle is starting, active or stopping, which testContext checks.
	 */
	private final BundleContext context = FrameworkUtil.getBundle(this.getClass()).getBundleContext();

	private TreeBuilder treeBuilder;

	/**
	 * Runs before each test, configuring logging first and then the project name.
	 */
	@Before
	public void before() {
		this.initLoggingService();
		this.initProjectName();
	}

	/**
	 * Test if bundle context is not <code>null</code>.<br>
	 * The bundle context is usually obtained from the activator. If the context
	 * cannot be detected, the context should be found some other way.
	 */
	@Test
	public void testContext() throws Exception {
		Assert.assertNotNull("context", this.context);
	}

	@Test
	public void test_all() throws Exception {
		try {
			// Waits up to three seconds; a null result fails the assertion below rather than
			// causing a later NullPointerException.
			this.treeBuilder = this.getService(TreeBuilder.class);
			Assert.assertNotNull("TreeBuilder", this.treeBuilder);

			// Passed without any base directory, so how it is resolved is left to the builder.
			Path baseRelativePath = Paths.get("causetree.ctr");
			// Create the tree
			TemplateTree multipleTree = this.treeBuilder.buildMultipleTree(baseRelativePath);
			Tree tree = multipleTree.getTree();
			Assert.assertNotNull("Tree", tree);
			List<TreeElement> treeElementList = tree.getTreeElementList();
			Assert.assertNotNull("Tree element list", treeElementList);

			tree.composeTree();
			// Wait for compose to finish
			Thread.sleep(3000L);

			// The tree stays active for the five-minute sleep below, then is switched off before
			// it is decomposed.
			tree.setActive(true);

			// Wait for 5 Minutes
			Thread.sleep(300000);

			tree.setActive(false);

			tree.decomposeTree();
		} catch (InterruptedException e) {
			// An interrupted sleep or lookup is only printed, so the test still passes.
			e.printStackTrace();
		}
	}

	private void initLoggingService() {
		try {
			LoggingService logging = this.getService(LoggingService.class);
			Assert.assertNotNull("LoggingService", logging);
			logging.register(this.context);
			// Wait for logging service
			Thread.sleep(1000L);
			// The array size must equal the number of entries filled below, or a null slot is
			// passed on.
			ClassPathConfig classPathLevels[] = new ClassPathConfig[7];
			classPathLevels[0] = new ClassPathConfig(Level.DEBUG,
					"com.melrelia.causetree.element.provider", true);
			classPathLevels[1] = new ClassPathConfig(Level.DEBUG,
					"com.melrelia.causetree.element.factory.provider", true);
			classPathLevels[2] = new ClassPathConfig(Level.DEBUG,
					"com.melrelia.causetree.message.eventbus.provider", true);
			classPathLevels[3] = new ClassPathConfig(Level.DEBUG,
					"com.melrelia.causetree.element.tree.provider", true);
			classPathLevels[4] = new ClassPathConfig(Level.DEBUG,
					"com.melrelia.causetree.message.provider", true);
			classPathLevels[5] = new ClassPathConfig(Level.DEBUG,
					"com.melrelia.causetree.message.factory.provider", true);
			classPathLevels[6] = new ClassPathConfig(Level.DEBUG,
					"com.melrelia.causetree.element.tree.builder.provider", true);
			logging.setClassPathConfigs(classPathLevels);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	private void initProjectName() {
		try {
			SystemService system = this.getService(SystemService.class);
			Assert.assertNotNull("SystemService", system);
			system.setProjectName("test");
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Opens a fresh tracker on each call and closes it in finally, even when waiting is
	 * interrupted; returns null if no service appears within 3000 ms.
	 */
	private <T> T getService(Class<T> clazz) throws InterruptedException {
		ServiceTracker<T, T> st = new ServiceTracker<T, T>(this.context, clazz, null);
		st.open();
		try {
			return st.waitForService(3000L);
		} finally {
			st.close();
		}
	}
}
