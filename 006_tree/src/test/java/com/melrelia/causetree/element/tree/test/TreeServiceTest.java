/*
 * Runs inside an OSGi framework. Before each test, the logging service is looked up, registered
 * and given per-package log levels. The main test then fetches the tree service, builds a multiple
 * template tree named root, and checks that its first tree exists but has no root element yet.
 * Services are found through a short-lived service tracker that waits up to three seconds and is
 * closed after each lookup.
 */
package com.melrelia.causetree.element.tree.test;

import com.melrelia.causetree.element.api.TreeElement;
import com.melrelia.causetree.element.tree.api.TemplateTree;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.causetree.element.tree.api.TreeService;
import com.melrelia.common.logging.api.ClassPathConfig;
import com.melrelia.common.logging.api.LoggingService;
import com.melrelia.common.utils.EName;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeServiceTest {

	//Logger
	private static final Logger logger = LoggerFactory.getLogger(TreeServiceTest.class);
	
	/**
	 * The initializer needs this class to be loaded by an OSGi bundle, since it asks the framework
	 * for the bundle owning it.
	 */
	private final BundleContext context = FrameworkUtil.getBundle(getClass()).getBundleContext();
	
	private TreeService treeService;

	@Before
	public void before() {
		initLoggingService();
	}

	
	@Test
	public void testContext() throws Exception {
		Assert.assertNotNull("context", context);
	}

	/**
	 * Run all TreeService tests.
	 * @throws Exception
	 */
	@Test
	public void test_all() throws Exception {
		try {
			treeService = getService(TreeService.class);
			Assert.assertNotNull("TreeService", treeService);
			
			EName rootName = new EName("root");
			// Passing true builds a multiple template tree, so getTree returns the first tree of
			// its list.
			TemplateTree multipleTree = treeService.buildTemplateTree(rootName, true);
			Tree tree =  multipleTree.getTree();
			Assert.assertNotNull("Tree", tree);
			
			TreeElement rootTreeElement = tree.getRootTreeElement();
			// A freshly built template tree has no root element set yet, so null is expected here.
			Assert.assertNull("Tree root element", rootTreeElement);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Method for the initialization of the LoggingService.
	 */
	private void initLoggingService() {
		try {
			LoggingService logging = getService(LoggingService.class);
			Assert.assertNotNull("LoggingService", logging);
			logging.register(context);
			// Pauses three seconds after registration before the class path log levels are
			// applied.
			Thread.sleep(3000);
			
			// Sets a global INFO level plus DEBUG for the listed provider packages.
			ClassPathConfig[] classPathLevels = new ClassPathConfig[] {
					new ClassPathConfig(ClassPathConfig.Level.INFO, "allBundles"),
					new ClassPathConfig(ClassPathConfig.Level.DEBUG, "com.melrelia.causetree.element.tree.provider"),
					new ClassPathConfig(ClassPathConfig.Level.DEBUG, "log4j.logger.com.melrelia.common.system.provider"),
					new ClassPathConfig(ClassPathConfig.Level.DEBUG, "log4j.logger.com.melrelia.system.eventbus.provider"),
					new ClassPathConfig(ClassPathConfig.Level.DEBUG, "log4j.logger.com.melrelia.valuebundle.aliashandler.provider")
					};
			logging.setClassPathConfigs(classPathLevels);
			
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 
	 * @param clazz = ServiceClass
	 * @return null, if the service is not available
	 * @throws InterruptedException
	 */
	private <T> T getService(Class<T> clazz) throws InterruptedException{
		// The null customizer makes the tracker hand back the service objects themselves.
		ServiceTracker<T, T> st = new ServiceTracker<>(context, clazz, null);
		st.open();
		try {
			// Returns null if no matching service appears within 3000 ms; the finally block closes
			// the tracker on every path.
			return st.waitForService(3000);
		} finally {
			st.close();
		}
	}
}
