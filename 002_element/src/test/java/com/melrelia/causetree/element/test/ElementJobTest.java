/*
 * Tests of ElementService inside the OSGi framework, with get looking each service up through a
 * ServiceTracker. One test adds a factory configuration through ConfigurationAdmin at run time and
 * polls until the service lists the new type. The other sets the project to "test" and compares
 * the matrix value of elements built with and without a folder.
 */
package com.melrelia.causetree.element.test;

import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementService;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.common.system.api.SystemService;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.VName;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

/** The element service's jobs, on the program's element factories and the test project "test". */
public class ElementJobTest {

	/**
	 * Used both as the value bundle name and as the value name in value().
	 */
	private static final VName MATRIX = VName.parse("matrix");

	private final BundleContext context = FrameworkUtil.getBundle(getClass()).getBundleContext();

	private <T> T get(Class<T> type) throws InterruptedException {
		ServiceTracker<T, T> tracker = new ServiceTracker<>(context, type, null);
		tracker.open();
		// Waits up to 10000 ms and returns null if no service appears.
		return tracker.waitForService(10000);
	}

	/** Element types by name; a factory configured after the service started is bound too. */
	@Test
	public void elementTypes() throws Exception {
		ElementService elements = get(ElementService.class);
		Assert.assertEquals("matrix", elements.getElementType("core3d", "matrix").getName());
		Configuration config = get(ConfigurationAdmin.class)
				.createFactoryConfiguration("com.melrelia.causetree.element.factory", "?");
		config.update(new Hashtable<>(Map.of("namespace", "core", "name", "late", "classpath", "group3d.Group3DElement")));
		try {
			// Polls every 50 ms, at most 100 times, so the type has about 5 s to show up.
			for (int i = 0; i < 100 && elements.getElementType("core", "late") == null; i++)
				Thread.sleep(50);
			Assert.assertTrue(elements.getElementTypes().contains(elements.getElementType("core", "late")));
		} finally {
			// Deleting in finally keeps the extra "late" type from staying for later tests.
			config.delete();
		}
	}

	/** With a folder an element gets its values from there, without one its type's defaults. */
	@Test
	public void buildElement() throws Exception {
		SystemService system = get(SystemService.class);
		system.setProjectName("test");
		ElementService elements = get(ElementService.class);
		ElementType matrix = elements.getElementType("core3d", "matrix");
		ElementPath path = new ElementPath("paths/t/m");
		// "sub" is resolved inside the project "test" that was just set.
		Path folder = system.getAbsoluteToProjectPath(Paths.get("sub"));
		// The folder's values give 2.0 as the first matrix entry, while the build without a folder
		// below gives the type's default 1.0.
		Assert.assertEquals(2.0, value(elements.buildElement(folder, matrix, path)), 0);
		Assert.assertEquals(1.0, value(elements.buildElement(null, matrix, path)), 0);
		Assert.assertNotNull(elements.getStaticValueBundleCollection(matrix).getValueBundle(MATRIX));
	}

	private static double value(Element element) {
		// The matrix value is an array of Number, and only its first entry is compared.
		return ((Number[]) element.getConfigHandler().getValue(MATRIX, MATRIX))[0].doubleValue();
	}
}
