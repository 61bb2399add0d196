/*
 * Integration tests run inside an OSGi framework against whichever WorkflowNodeTaskFactory service
 * is registered there. Before each test, an EventAdmin event asks for DEBUG logging on one
 * package. The tests look up services through a short-lived ServiceTracker, check that the bundle
 * context exists, and have the factory build a task for the type it advertises, then compare type
 * names.
 */
package com.melrelia.causetree.workflow.node.task.factory.test;

import com.melrelia.causetree.workflow.node.task.api.WorkflowNodeTask;
import com.melrelia.causetree.workflow.node.task.api.WorkflowNodeTaskType;
import com.melrelia.causetree.workflow.node.task.factory.api.WorkflowNodeTaskFactory;
import com.melrelia.common.logging.api.ClassPathConfig;
import com.melrelia.valuebundle.core.ValueBundleCollection;

import java.net.URI;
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

public class WorkflowNodeTaskFactoryTest {
    private static final Logger logger = LoggerFactory.getLogger(WorkflowNodeTaskFactoryTest.class);
    /**
     * This is resolved when the test instance is constructed, so the class must be loaded from a
     * bundle, because otherwise getBundle returns null and this line throws.
     */
    private final BundleContext context = FrameworkUtil.getBundle(getClass()).getBundleContext();
    private WorkflowNodeTaskFactory workflowNodeTaskFactory;

    @Before
    public void before() {
        try {
            EventAdmin eventAdmin = this.getService(EventAdmin.class);
            // construct properties to create event
            // specify log level
            Dictionary<String,Object> properties = new Hashtable<>();
            ClassPathConfig[] classPathLevels =
                    new ClassPathConfig[1];
            classPathLevels[0] = new ClassPathConfig(ClassPathConfig.Level.DEBUG,"com.melrelia.causetree.element.tree");
            properties.put("level",classPathLevels);
            Event event = new  Event("logging/level",properties);
            logger.info("Sending event");
            // sendEvent delivers to handlers before returning, so the level change is sent before
            // any test body runs; if no EventAdmin appears within the timeout, eventAdmin is null
            // here.
            eventAdmin.sendEvent(event);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    @Test
    public void testFactory() throws Exception {
        org.junit.Assert.assertNotNull(context);
    }

    @Test
    public void test_all() throws  Exception{

        try {
            workflowNodeTaskFactory = this.getService(WorkflowNodeTaskFactory.class);
            Assert.assertNotNull("WorkflowNodeTaskFactory",workflowNodeTaskFactory);

            WorkflowNodeTaskType type = workflowNodeTaskFactory.getWorkflowNodeTaskType();

            URI workflowURI = URI.create("workflow://workflow");
            WorkflowNodeTask workflowNodeTask = workflowNodeTaskFactory.buildWorkflowNodeTask(workflowURI,type,new ValueBundleCollection());

            Assert.assertNotNull("WorkflowNodeTask",workflowNodeTask);
            // Only the names are compared, against the type that the factory itself reported.
            Assert.assertEquals("name='test'",type.getName(),workflowNodeTask.getType().getName());

        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }

    }

    private <T> T getService(Class<T> clazz) throws InterruptedException{
        ServiceTracker<T,T> st = new ServiceTracker<T,T>(this.context,clazz,null);
        st.open();
        try {
            // Waits up to 3000 ms and returns null on timeout; the tracker is closed right
            // afterwards, so the returned object is no longer tracked.
            return st.waitForService(3 * 1000L);
        } finally {
            st.close();
        }
    }
}
