/*
 * Runs inside an OSGi framework and checks that a MessageFactory service is available and usable.
 * Before each test, the logging service is fetched and registered with this bundle's context,
 * then, after a three-second pause, set to DEBUG for all bundles. test_all then looks up the
 * factory, checks its value definition bundle and builds a message from a null URI. Both lookups
 * go through getService, which waits up to three seconds per service.
 */
package com.melrelia.causetree.message.factory.test;

import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.factory.api.MessageFactory;
import com.melrelia.common.logging.api.ClassPathConfig;
import com.melrelia.common.logging.api.LoggingService;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageFactoryTest {

	private static final Logger logger = LoggerFactory.getLogger(MessageFactoryTest.class);
	/**
	 * Requires this class to be loaded by an OSGi bundle, since getBundle returns null otherwise
	 * and construction fails.
	 */
	private final BundleContext context = FrameworkUtil.getBundle(getClass()).getBundleContext();
	private MessageFactory messageFactory;
	@Before
	public void before() {
		initLoggingService();
	}


	@Test
	public void testFactory() throws Exception {
		Assert.assertNotNull(context);
	}

	@Test
	public void test_all() throws Exception {
		try {
			messageFactory = getService(MessageFactory.class);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		Assert.assertNotNull("MessageFactory", messageFactory);

		ValueDefinitionBundle valueDefinitionBundle = messageFactory.getValueDefinitionBundle();
		Assert.assertNotNull("ValueDefinitionBundle", valueDefinitionBundle);

		Message message = messageFactory.buildMessage(null);
		Assert.assertNotNull("Message", message);

	}

	private void initLoggingService() {
		try {
			final LoggingService logging = getService(LoggingService.class);
			Assert.assertNotNull("LoggingService", logging);
			logging.register(context);
			Thread.sleep(3000);
			ClassPathConfig[] classPathLevels = new ClassPathConfig[] {
					new ClassPathConfig(ClassPathConfig.Level.DEBUG,
							"allBundles",
							true)
			};
			logging.setClassPathConfigs(classPathLevels);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null if no service appears within 3000 ms, which callers catch with assertNotNull;
	 * the tracker is closed either way, after the result is taken.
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

}
