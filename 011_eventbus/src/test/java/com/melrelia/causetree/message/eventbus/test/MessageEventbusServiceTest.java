/*
 * Integration test that runs inside an OSGi framework and reaches every service through a
 * short-lived service tracker. Before each test it sets the project name and turns on debug
 * logging. The main test adds destinations for two message names, sends two messages built from
 * one definition, and then removes each destination again. Its assertions cover only that the
 * bundle context and the looked-up services are present.
 */
package com.melrelia.causetree.message.eventbus.test;

import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageService;
import com.melrelia.causetree.message.eventbus.api.MessageEventbusService;
import com.melrelia.common.logging.api.ClassPathConfig;
import com.melrelia.common.logging.api.LoggingService;
import com.melrelia.common.system.api.SystemService;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;

import java.net.URI;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageEventbusServiceTest {
    
    private final static Logger logger = LoggerFactory.getLogger(MessageEventbusServiceTest.class);

    /**
     * Taken from the bundle that loaded this class, so the test must run as a bundle inside a
     * framework; otherwise getBundle yields null and construction fails.
     */
    private final BundleContext context = FrameworkUtil.getBundle(getClass()).getBundleContext();

    /**
     * Runs ahead of each test, so the three-second logging delay is paid once per test.
     */
    @Before
    public void before() {
        initProjectName();
        initLoggingService();
    }
    

    @Test
    public void testSystem() throws Exception {
        Assert.assertNotNull(context);
    }
    

    @Test
    public void test_all() throws Exception {
        try {
            MessageEventbusService messageEvenbusService = getService(MessageEventbusService.class);
            Assert.assertNotNull("MessageEventbusService", messageEvenbusService);
            
            MessageService messageService = getService(MessageService.class);
            Assert.assertNotNull("MessageService", messageService);
            
            VName messageName1 = new VName("test-message-1");
            // The same element URI is later added for the second name too, so it ends up
            // registered under both names.
            URI destination = new URI("element://somewhere/element");
            messageEvenbusService.addMessageDestination(messageName1, destination);
            
            VName messageName2 = new VName("test-message-2");
            URI destination1 = new URI("workflow://somewhere/workflow");
            URI destination2 = new URI("element://somewhere/element");
            messageEvenbusService.addMessageDestination(messageName2, destination1);
            messageEvenbusService.addMessageDestination(messageName2, destination2);
            
            // The definition is looked up as "timer-event", a name that has no destination added
            // above.
            ValueDefinitionBundle valueDefinitinBundle = messageService.getValueDefinitionBundle(new VName("timer-event"));
            Message message1 = messageService.buildMessage(null, valueDefinitinBundle);
            messageEvenbusService.sendMessage(message1);
            
            Message message2 = messageService.buildMessage(null, valueDefinitinBundle);
            messageEvenbusService.sendMessage(message2);
            
            // The removals mirror the three additions, pair by pair.
            messageEvenbusService.removeMessageDestination(messageName1, destination);
            messageEvenbusService.removeMessageDestination(messageName2, destination1);
            messageEvenbusService.removeMessageDestination(messageName2, destination2);

        } catch (InterruptedException e) {
            // Only an interrupt during a service wait ends up here; it is printed and swallowed,
            // so the test still passes.
            e.printStackTrace();
        }

    }
    

    private void initLoggingService() {
        try {
            LoggingService logging = getService(LoggingService.class);
            Assert.assertNotNull("LoggingService", logging);
            logging.register(context);
            
            Thread.sleep(3000);
            
            // Both entries use DEBUG and true; one is named "allBundles" and the other targets the
            // event bus package.
            ClassPathConfig[] classPathLevels = new ClassPathConfig[] {new ClassPathConfig(ClassPathConfig.Level.DEBUG, "allBundles", true),
                                                                       new ClassPathConfig(ClassPathConfig.Level.DEBUG, "com.melrelia.causetree.message.eventbus", true)};
            logging.setClassPathConfigs(classPathLevels);

        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }


    private void initProjectName() {
        try {
            // Unlike the other lookups this one is not asserted, so a missing service leads to a
            // NullPointerException on the next line.
            SystemService system = getService(SystemService.class);
            system.setProjectName("_system");
            
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Returns the requested service, waiting up to 3 seconds for the framework to provide it,
     * or null if it is not available in that time.
     */
    private <T> T getService(Class<T> clazz) throws InterruptedException {
        // With a null customizer, the tracker hands back the service objects themselves.
        ServiceTracker<T, T> st = new ServiceTracker<T, T>(context, clazz, null);
        st.open();

        try {
            return (T) st.waitForService(3000);
        } finally {
            // The tracker is closed before the caller uses the returned object, so the service is
            // no longer tracked while the test runs.
            st.close();
        }
    }
}
