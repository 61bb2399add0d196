/*
 * OSGi integration test that obtains services from the running framework through a ServiceTracker.
 * Before each test it registers the logging service with the bundle context, waits three seconds,
 * then sets DEBUG levels for six provider packages. The main test looks up an element type by two
 * strings and checks that the element service builds a non-null element under a test parent path.
 */
package com.melrelia.causetree.element.test;

import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementService;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.common.logging.api.ClassPathConfig;
import com.melrelia.common.logging.api.LoggingService;
import com.melrelia.common.utils.ElementPath;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

public class ElementServiceTest {

	/**
	 * Taken from the bundle that loaded this class, so the tests must run inside an OSGi
	 * framework; outside one, getBundle returns null and construction fails.
	 */
	private final BundleContext context = FrameworkUtil.getBundle(getClass()).getBundleContext();

	// ********************** Before / After **********************

	@Before
	public void before() {
		initLoggingService();
	}

	// ********************** Test cases **********************

	@Test
	public void testContext() throws Exception {
		Assert.assertNotNull("context", context);
	}

	@Test
	public void test_all() throws Exception {
		try {
			ElementService elementService = getService(ElementService.class);
			Assert.assertNotNull("ElementService", elementService);

			ElementType elementType = elementService.getElementType("core3d", "group3d");
			// The path argument is null, so only the looked-up type and the parent path feed the
			// build.
			Element element = elementService.buildElement(null, elementType, new ElementPath("test"));

			Assert.assertNotNull("element", element);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	// ********************** helper **********************

	private void initLoggingService() {
		try {
			LoggingService logging = getService(LoggingService.class);
			Assert.assertNotNull("LoggingService", logging);
			logging.register(context);
			Thread.sleep(3000);

			ClassPathConfig[] classPathLevels = {
					new ClassPathConfig(ClassPathConfig.Level.DEBUG, "com.melrelia.causetree.element.provider", true),
					new ClassPathConfig(ClassPathConfig.Level.DEBUG, "com.melrelia.causetree.element.factory.provider", true),
					new ClassPathConfig(ClassPathConfig.Level.DEBUG, "com.melrelia.causetree.message.eventbus.provider", true),
					new ClassPathConfig(ClassPathConfig.Level.DEBUG, "com.melrelia.causetree.element.tree.provider", true),
					new ClassPathConfig(ClassPathConfig.Level.DEBUG, "com.melrelia.causetree.message.provider", true),
					new ClassPathConfig(ClassPathConfig.Level.DEBUG, "com.melrelia.causetree.message.factory.provider", true),
			};
			logging.setClassPathConfigs(classPathLevels);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Opens a tracker for the class, waits up to SERVICE_MAX_WAITING_TIME milliseconds and always
	 * closes it; on timeout waitForService returns null, which the callers' assertNotNull checks
	 * then report.
	 */
	private <T> T getService(Class<T> clazz) throws InterruptedException {
		ServiceTracker<T, T> st = new ServiceTracker<T, T>(context, clazz, null);
		st.open();
		try {
			return st.waitForService(SERVICE_MAX_WAITING_TIME);
		} finally {
			st.close();
		}
	}

	// ********************** fields **********************

	private static final long SERVICE_MAX_WAITING_TIME = 3000L;
}
