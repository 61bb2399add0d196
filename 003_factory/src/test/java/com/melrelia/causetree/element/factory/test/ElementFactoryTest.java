/*
 * Runs inside an OSGi framework and gets its services through this bundle's context. Before each
 * test it sets up logging. The main test then looks up an ElementFactory service and checks that
 * building from the path "test" gives an element with that name. Each service lookup uses a
 * short-lived ServiceTracker that waits up to three seconds. The logging setup registers the
 * context, pauses three seconds, then sets several package prefixes to DEBUG.
 */
package com.melrelia.causetree.element.factory.test;

import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.factory.api.ElementFactory;
import com.melrelia.common.logging.api.ClassPathConfig;
import com.melrelia.common.logging.api.LoggingService;
import com.melrelia.common.utils.ElementPath;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

public class ElementFactoryTest {

  /**
   * Taken from the bundle that loaded this test class, so the test must run inside a started OSGi
   * framework.
   */
  private final BundleContext context =
      FrameworkUtil.getBundle(getClass()).getBundleContext();

  private ElementFactory elementFactory;

  @Test
  public void test_context() throws Exception {
    Assert.assertNotNull(context);
  }

  @Before
  public void before() {
    initLoggingService();
  }


  @Test
  public void test_all() throws Exception {

    // ElementFactory
    try {
      // If the wait is interrupted, the stack trace is printed and the field stays null, so the
      // assertion below fails instead of the test throwing.
      elementFactory = getService(ElementFactory.class);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    Assert.assertNotNull("ElementFactory", elementFactory);

    // Element
    Element element = elementFactory.buildElement(new ElementPath("test"));
    Assert.assertNotNull("Element", element);
    Assert.assertEquals("name='test'", "test", element.getName().toString());
  }

  private void initLoggingService() {

    LoggingService logging;
    try {
      // A null result from a timed-out lookup fails this assertion before register is called.
      logging = getService(LoggingService.class);
      Assert.assertNotNull("LoggingService", logging);
      logging.register(context);
      Thread.sleep(3000);

      // One DEBUG entry for each provider package prefix: element, factory, event bus, tree,
      // message, message factory and logging.
      ClassPathConfig[] classPathLevels =
          {new ClassPathConfig(ClassPathConfig.Level.DEBUG,
              "com.melrelia.causetree.element.provider", true),
              new ClassPathConfig(ClassPathConfig.Level.DEBUG,
                  "com.melrelia.causetree.element.factory.provider", true),
              new ClassPathConfig(ClassPathConfig.Level.DEBUG,
                  "com.melrelia.causetree.message.eventbus.provider", true),
              new ClassPathConfig(ClassPathConfig.Level.DEBUG,
                  "com.melrelia.causetree.element.tree.provider", true),
              new ClassPathConfig(ClassPathConfig.Level.DEBUG,
                  "com.melrelia.causetree.message.provider", true),
              new ClassPathConfig(ClassPathConfig.Level.DEBUG,
                  "com.melrelia.causetree.message.factory.provider", true),
              new ClassPathConfig(ClassPathConfig.Level.DEBUG,
                  "com.melrelia.common.logging.provider", true)};

      logging.setClassPathConfigs(classPathLevels);

    } catch (InterruptedException ex) {
      ex.printStackTrace();
    }

  }

  /**
   * waitForService blocks for up to 3000 ms and returns null on timeout. The finally block closes
   * the tracker whether the wait returns or is interrupted.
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
