/*
 * OSGi tests that look up the message and logging services through a short-lived service tracker.
 * Before each test, logging is registered with this bundle's context and set to debug for all
 * bundles. The build test loads the timer-event definition bundle, builds a message from it with a
 * null first argument, and checks that the result defines a value named time.
 */
package com.melrelia.causetree.message.test;

import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageService;
import com.melrelia.causetree.message.api.MessageServiceException;
import com.melrelia.common.logging.api.ClassPathConfig;
import com.melrelia.common.logging.api.LoggingService;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;
import com.melrelia.valuebundle.core.ValueException;

import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageServiceTest {
	private static final Logger logger = LoggerFactory.getLogger(MessageServiceTest.class);
	
	/**
	 * Taken from the bundle that loaded this class, so the test must run inside an OSGi framework;
	 * outside one, getBundle returns null and construction fails.
	 */
	private final BundleContext context =FrameworkUtil.getBundle( getClass() ).getBundleContext();

	@Before
	public void before() {
		initLoggingService();
	}

	@Test
	public void testMessage() throws Exception {
		Assert.assertNotNull(context);
	}
	
	@Test
	public void test_buildMessage() {
		try {
			MessageService service = getService( MessageService.class );
			Assert.assertNotNull("MessageService", service);
			
			ValueDefinitionBundle valueDefinitionBundle = service.getValueDefinitionBundle( new VName("timer-event") );
			Assert.assertNotNull("ValueDefinitionBundle", valueDefinitionBundle);
			Message message = service.buildMessage(  null, valueDefinitionBundle );
			Set<VName> set = message.getValueBundle().getValueDefinitionNames();
			Assert.assertEquals("value-name='time'", true, set.contains( new VName("time") ) );
		}
		catch (InterruptedException | MessageServiceException | ValueException ex) {
			// Turns any service, interruption or value failure into a test failure without needing
			// a throws clause.
			throw new AssertionError(ex);
		}
	}
	

	private void initLoggingService() {
		try {
		LoggingService logging = getService( LoggingService.class );
		Assert.assertNotNull("LoggingService", logging);
			logging.register(context);
			Thread.sleep(3000);
			
			ClassPathConfig[] classPathLevels = new ClassPathConfig[] {
					new ClassPathConfig( ClassPathConfig.Level.DEBUG, "allBundles", true )	
			};
			logging.setClassPathConfigs( classPathLevels );
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Waits up to one second for a registered instance and always closes the tracker; returns null
	 * on timeout, which the callers' assertNotNull checks catch.
	 */
	private <T> T getService( Class<T> clazz)  throws InterruptedException {
        ServiceTracker<T, T> st = new ServiceTracker<T, T>(context, clazz, null);
        st.open();

        try {
            return st.waitForService( 1000 );// returns existing / waits for service
        } finally {
            st.close();
        }
	}
}
