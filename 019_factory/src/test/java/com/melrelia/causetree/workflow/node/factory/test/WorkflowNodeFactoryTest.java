/*
 * OSGi integration tests for the node factory, run inside a framework that gives this class's
 * bundle a context. Before each test, EventAdmin sends an event on the logging/level topic that
 * sets DEBUG for one package. Services are fetched through a short-lived ServiceTracker that waits
 * up to three seconds. The main test checks that the factory builds a node whose type name equals
 * the factory's own type name.
 */
package com.melrelia.causetree.workflow.node.factory.test;

import com.melrelia.causetree.workflow.api.WorkflowNode;
import com.melrelia.causetree.workflow.node.factory.api.WorkflowNodeFactory;
import com.melrelia.common.logging.api.ClassPathConfig;

import java.util.Dictionary;
import java.util.Hashtable;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowNodeFactoryTest {
	
	private static final Logger logger = LoggerFactory
			.getLogger(WorkflowNodeFactoryTest.class);
	
	/**
	 * Set when the test instance is created, so the class must be loaded from a bundle in a
	 * running framework.
	 */
	private final BundleContext context = FrameworkUtil.getBundle(
			this.getClass()).getBundleContext();

	private WorkflowNodeFactory workflowNodeFactory;

	@Before
	public void before() {
		try {
			// Create a logging event and send to event admin 

			// Get the event admin service
			EventAdmin eventAdmin = getService(EventAdmin.class);

			// Create properties dictionary
			Dictionary<String, Object> properties = new Hashtable<String, Object>();

			// Create level array
			ClassPathConfig[] classPathLevels = { new ClassPathConfig(
					ClassPathConfig.Level.DEBUG,
					"com.melrelia.causetree.element.tree") };

			// put into properties
			properties.put("level", classPathLevels);

			// create the event
			Event event = new Event("logging/level", properties);

			// send the event
			logger.info("Sending event");
			// sendEvent delivers synchronously, so the level change has been handled before the
			// test body runs.
			eventAdmin.sendEvent(event);

		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	@Test
	public void testFactory() throws Exception {
		Assert.assertNotNull(context);
	}

	@Test
	public void test_all() throws Exception {
		try {
			workflowNodeFactory = getService(WorkflowNodeFactory.class);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// If no factory service appeared in time, the field is still null here and this assertion
		// fails.
		Assert.assertNotNull("WorkflowNodeFactory", workflowNodeFactory);
		WorkflowNode workflowNode = workflowNodeFactory.buildWorkflowNode();
		Assert.assertNotNull("WorkflowNode", workflowNode);
		// Compares type names rather than type objects, which follows the contract stated on
		// buildWorkflowNode.
		Assert.assertEquals("Not same type!", workflowNode.getWorkflowNodeType()
				.getName(), workflowNodeFactory.getWorkflowNodeType().getName());

		
	}

	

	private <T> T getService(Class<T> clazz) throws InterruptedException {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		ServiceTracker<T, T> st = new ServiceTracker(context, clazz, null);
		st.open();
		try {
			// Blocks for up to 3000 ms and returns null on timeout; the finally closes the tracker
			// on both paths.
			return st.waitForService(3000);
		} finally {
			st.close();
		}
	}

}
