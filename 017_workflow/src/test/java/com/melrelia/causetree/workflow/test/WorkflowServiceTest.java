/*
 * Runs inside an OSGi framework and looks up the logging, workflow and system services through
 * short-lived service trackers. It then loads a sample workflow definition by URI and pushes one
 * hand-built value bundle through it. The test passes when processing returns a non-null status
 * history, which is then printed. Each lookup waits at most three seconds, so a missing service
 * shows up as a failed not-null assertion rather than a hang.
 */
package com.melrelia.causetree.workflow.test;

import com.melrelia.causetree.workflow.api.Workflow;
import com.melrelia.causetree.workflow.api.WorkflowService;
import com.melrelia.common.logging.api.ClassPathConfig;
import com.melrelia.common.logging.api.LoggingService;
import com.melrelia.common.system.api.SystemService;
import com.melrelia.common.task.api.TaskStatusHistory;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueDefinition;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;
import com.melrelia.valuebundle.core.ValueException;
import com.melrelia.valuebundle.core.ValueTypeException;

import java.net.URI;

import junit.framework.TestCase;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowServiceTest extends TestCase {
	private static final Logger logger = LoggerFactory
			.getLogger(WorkflowServiceTest.class);

	/**
	 * Relative URI passed to the workflow service unchanged; how it resolves to the sample
	 * definition is up to that service.
	 */
	private final static String TEST_FILE = "test/workflow/sample-workflow.ctw";

	/**
	 * Taken from the bundle that loaded this class, so the test works only inside a started OSGi
	 * framework.
	 */
	private final BundleContext context = FrameworkUtil.getBundle(getClass())
			.getBundleContext();
    private WorkflowService workflowService;
    private SystemService system;

	/**
	 * Registers DEBUG logging before each test; an interrupted lookup is only printed, and the
	 * test then runs without it.
	 */
	@Before
	public void before() {
		try {
			LoggingService logging = getService(LoggingService.class);
			Assert.assertNotNull("LoggingService", logging);
			logging.register(context, ClassPathConfig.Level.DEBUG, true);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Test
	public void testContext() throws Exception {
		Assert.assertNotNull("context", context);
	}

    @Test
    public void test_all() throws Exception {
        try {
            LoggingService logging = getService(LoggingService.class);
            Assert.assertNotNull("LoggingService", logging);
            logging.register(context, ClassPathConfig.Level.DEBUG, true);

            // Services are fetched on each run and asserted, so an absent service fails here
            // instead of at first use.
            this.workflowService = getService(WorkflowService.class);
            this.system = getService(SystemService.class);
            Assert.assertNotNull("workflowService", workflowService);
            Assert.assertNotNull("SystemService", system);

            URI uri = new URI(TEST_FILE);

            Workflow workflow = workflowService.getWorkflow(uri);

            ValueBundle messageBundle = buildTestValueBundle();

            // Single-argument overload, so no request id or start node is supplied.
            TaskStatusHistory history = workflow.process(messageBundle);
            Assert.assertNotNull("history", history);
            System.out.println(history);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Opens a tracker for the type, blocks up to 3000 ms for a matching service, and returns it or
	 * null on timeout; the finally block closes the tracker whether the wait returns or is
	 * interrupted.
	 */
	private <T> T getService(Class<T> clazz) throws InterruptedException {
		ServiceTracker<T, T> st = new ServiceTracker<T, T>(context, clazz, null);
		st.open();
		try {
			return st.waitForService(3000);
		} finally {
			st.close();
		}
	}

    /**
     * Builds bundle message-1 with three values: a plain string, a definition flagged true that
     * holds a two-element string array, and a false bool. Each definition joins the definition
     * bundle before its value is set.
     */
    private ValueBundle buildTestValueBundle() throws ValueException, ValueTypeException {

        VName bundleName1 = new VName("message-1");
        ValueDefinitionBundle valueDefinitionBundle1 = new ValueDefinitionBundle(bundleName1);
        ValueBundle valueBundle1 = new ValueBundle(valueDefinitionBundle1);

        VName valueName11 = new VName("value-1");
        ValueDefinition valueDefinition11 = new ValueDefinition(valueName11, "string", false);
        valueDefinitionBundle1.addValueDefinition(valueDefinition11);
        valueBundle1.setValue(valueDefinition11, "test-value-string-1");

        VName valueName12 = new VName("value-2");
        ValueDefinition valueDefinition12 = new ValueDefinition(valueName12, "string", true);
        valueDefinitionBundle1.addValueDefinition(valueDefinition12);
        valueBundle1.setValue(valueDefinition12, new String[]{"string1", "string2"});

        VName valueName13 = new VName("value-3");
        ValueDefinition valueDefinition13 = new ValueDefinition(valueName13, "bool", false);
        valueDefinitionBundle1.addValueDefinition(valueDefinition13);
        valueBundle1.setValue(valueDefinition13, Boolean.FALSE);

        return valueBundle1;
    }
}
