/*
 * Integration tests that run inside the OSGi framework against the live application component and
 * the services it uses, each found through a ServiceTracker. The tests run in name order. The last
 * one disables and re-enables the component, so it waits for a new instance with application(old)
 * and puts the system config back in finally. The help file test formats each collection again
 * with the same formatter and compares the result with the file on disk.
 */
package com.melrelia.causetree.application.test;

import com.melrelia.causetree.application.CaustreeApplication;
import com.melrelia.causetree.application.PropertiesHelper;
import com.melrelia.causetree.element.api.ElementService;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.causetree.element.tree.api.TreeService;
import com.melrelia.causetree.message.api.MessageService;
import com.melrelia.causetree.remote.server.api.RemoteServerService;
import com.melrelia.causetree.workflow.api.WorkflowNodeType;
import com.melrelia.causetree.workflow.node.api.WorkflowNodeService;
import com.melrelia.common.system.api.SystemConfig;
import com.melrelia.common.system.api.SystemService;
import com.melrelia.common.utils.EName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueBundleCollection;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;
import com.melrelia.valuebundle.formatter.api.FormatterService;
import com.melrelia.valuebundle.formatter.api.FormatterType;

import java.io.File;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The application as the framework creates it: its public calls, its help files, PropertiesHelper,
 * and (last: it re-creates the component) its start and stop with other system config values.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ApplicationTest {

	/**
	 * getGraphicInfo answers this text until graphic info has arrived; publicCallsAnswer polls
	 * while it is equal, and the restart test expects it from a fresh instance.
	 */
	private static final String PLACEHOLDER = "<p>No info availble yet!</p>";
	private final BundleContext context = FrameworkUtil.getBundle(getClass()).getBundleContext();

	/**
	 * Waits up to 30000 ms; if no service appears, the assertion message names the missing type.
	 */
	private <T> T service(Class<T> type) throws InterruptedException {
		ServiceTracker<T, T> tracker = new ServiceTracker<>(context, type, null);
		tracker.open();
		T service = tracker.waitForService(30000);
		Assert.assertNotNull(type.getName(), service);
		return service;
	}

	/** The application service once it is another instance than old. */
	private CaustreeApplication application(CaustreeApplication old) throws Exception {
		ServiceTracker<CaustreeApplication, CaustreeApplication> tracker = new ServiceTracker<>(context, CaustreeApplication.class, null);
		tracker.open();
		CaustreeApplication application = old;
		// Polls every 100 ms, at most 300 times (about 30 s), and stops at the first non-null
		// instance that is not old; with old null, any registered instance passes.
		for (int i = 0; i < 300 && (application == null || application == old); i++) {
			Thread.sleep(100);
			application = tracker.getService();
		}
		Assert.assertNotNull(application);
		Assert.assertNotSame(old, application);
		return application;
	}

	@Test
	public void helpFilesHoldTheTypesAndMessagesValues() throws Exception {
		// Waits for the application first, because its start writes the help files that are read
		// below.
		application(null);
		SystemConfig config = service(SystemService.class).getSystemConfig();
		// resolve returns project.dir unchanged when it is absolute, and otherwise places it under
		// the working directory.
		Path help = config.getWorkingDirPath().resolve(config.getProperty("project.dir")).resolve("help");
		FormatterService formatter = service(FormatterService.class);
		ElementService elements = service(ElementService.class);
		for (ElementType type : elements.getElementTypes())
			holds(formatter, help.resolve("element/" + type.getNamespace() + "/" + type.getName() + ".json"),
					elements.getStaticValueBundleCollection(type));
		WorkflowNodeService nodes = service(WorkflowNodeService.class);
		for (WorkflowNodeType type : nodes.getWorkflowNodeTypes())
			holds(formatter, help.resolve("workflow-node/" + type.getNamespace() + "/" + type.getName() + ".json"),
					nodes.getStaticValueBundleCollection(type));
		for (ValueDefinitionBundle definition : service(MessageService.class).getValueDefinitionBundles()) {
			ValueBundleCollection collection = new ValueBundleCollection();
			collection.addValueBundle(new ValueBundle(definition));
			holds(formatter, help.resolve("message/" + definition.getName().getNameAsString() + ".json"), collection);
		}
	}

	private void holds(FormatterService formatter, Path file, ValueBundleCollection values) throws Exception {
		if (values == null) // no static values: no help file
			return;
		// The file path is the assertion message, so a failure names the file; the comparison is
		// exact string equality with the freshly formatted JSON.
		Assert.assertEquals(file.toString(), formatter.getString(FormatterType.JSON, values, false),
				Files.readString(file));
	}

	@Test
	public void propertiesHelperLoadsAndReplacesVariables() {
		// The leading slash names the resource from the root. The boolean is false for the plain
		// properties files and true for the XML one.
		Assert.assertEquals("plain", PropertiesHelper
				.loadProperties("/com/melrelia/causetree/application/test/helper.properties", false).getProperty("name"));
		Assert.assertEquals("xml", PropertiesHelper.loadProperties("test/helper.xml", true).getProperty("name"));
		// A file that cannot be found gives null, not an exception.
		Assert.assertNull(PropertiesHelper.loadProperties("test/missing.properties", false));
		// Trace of the call below: ${x} becomes 1 through the plain map, $p{k} becomes v through
		// the properties stored under p, and for the unknown ${y} the expected string keeps the
		// dot but has neither the variable nor the following "!".
		Properties properties = new Properties();
		properties.setProperty("k", "v");
		HashMap<String, Properties> propertiesMap = new HashMap<>();
		propertiesMap.put("p", properties);
		// an unknown variable drops its piece
		Assert.assertEquals("a1-v.", PropertiesHelper.convertStringWithVariables("a${x}-$p{k}.${y}!", Map.of("x", "1"), propertiesMap));
	}

	@Test
	public void publicCallsAnswer() throws Exception {
		CaustreeApplication application = application(null);
		Assert.assertEquals("ABC", application.getUpper("abc"));
		String info = application.getGraphicInfo();
		// Graphic info arrives after the start, so this polls every 100 ms, at most 300 times.
		for (int i = 0; i < 300 && info.equals(PLACEHOLDER); i++) {
			Thread.sleep(100);
			info = application.getGraphicInfo();
		}
		Assert.assertTrue(info, info.startsWith("<p>Graphics card info:GL Version: "));
		String system = application.getSystemInfo();
		// The system info must be one bracketed list that has no PATH entry.
		Assert.assertTrue(system, system.startsWith("[") && system.endsWith("]") && !system.contains("PATH"));
		List<String> paths = Arrays.asList(application.getServiceClassPaths());
		Assert.assertTrue(paths.toString(), paths.contains("com.melrelia.causetree.application"));
		// The JSON must list the same strings in the same order, each one quoted, e.g. ["a","b"].
		Assert.assertEquals("[\"" + String.join("\",\"", paths) + "\"]", application.getServiceClassPathsJSON());

		SystemConfig config = service(SystemService.class).getSystemConfig();
		// false is stored as the text "false" in the live config.
		application.getloadClasspathsFromConfigFile(false);
		Assert.assertEquals("false", config.getProperty("logging.load-class-paths"));
		Logger logger = Logger.getLogger("com.melrelia.causetree.application");
		// Selecting packages sets their java.util.logging level to FINE and saves
		// logging.load-class-paths=true into the file named by the framework property
		// causetree.system.config.
		application.getSelectedClassPaths("com.melrelia.causetree.application,com.melrelia.causetree.application.test");
		Assert.assertEquals(Level.FINE, logger.getLevel());
		Properties saved = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(context.getProperty("causetree.system.config")))) {
			saved.load(reader);
		}
		Assert.assertEquals("true", saved.getProperty("logging.load-class-paths"));
		// The call without arguments clears the level again; null means the logger inherits its
		// parent's level.
		application.getSelectedClassPaths();
		Assert.assertNull(logger.getLevel());
	}

	@Test
	public void startsWithOrWithoutTreeAndStopsIt() throws Exception {
		CaustreeApplication application = application(null);
		SystemConfig config = service(SystemService.class).getSystemConfig();
		TreeService treeService = service(TreeService.class);
		ServiceComponentRuntime runtime = service(ServiceComponentRuntime.class);
		ComponentDescriptionDTO component = runtime.getComponentDescriptionDTO(context.getBundle(), "com.melrelia.causetree.application");
		// The sample tree stays as it is: stopping an application that holds a project root tree ends the JVM.
		Field rootTree = CaustreeApplication.class.getDeclaredField("rootTree");
		rootTree.setAccessible(true);
		// With the field cleared, the disable below finds no root tree, so the sample tree is left
		// alone.
		rootTree.set(application, null);
		// A fresh project folder under target holds a copy of the sample .ctr file, so the help
		// files written by the start land in it.
		Path project = Files.createTempDirectory(config.getWorkingDirPath().resolve("target"), "application");
		Files.copy(config.getProjectsRootPath().resolve("application/application.ctr"), project.resolve("application.ctr"));
		// The snapshot lets finally put back the exact previous entries, including project.name,
		// which is removed next.
		Properties saved = (Properties) config.clone();
		config.remove("project.name");
		config.setProperty("project.dir", project.toString());
		config.setProperty("root.file.name", "application.ctr");
		EName name = new EName("application");
		try {
			// develop=false: the start builds, composes and activates the project's tree
			runtime.disableComponent(component).getValue();
			// getValue blocks until the runtime has really enabled the component, so
			// application(...) below waits for the new instance and not for the old one.
			runtime.enableComponent(component).getValue();
			// Waits for the instance created by the re-enable, which must differ from the one held
			// before.
			application = application(application);
			Tree tree = treeService.getTemplateTree(name).getTree();
			Assert.assertTrue(tree.getRootTreeElement().getElement().isActive());
			Assert.assertTrue(Files.isDirectory(project.resolve("help/element")));
			Assert.assertEquals(PLACEHOLDER, application.getGraphicInfo());
			// stopping shuts the tree down
			runtime.disableComponent(component).getValue();
			// The same tree object is checked again, now after the component is disabled.
			Assert.assertFalse(tree.getRootTreeElement().getElement().isActive());
			treeService.deleteTemplateTree(name);
			// The deepest paths come first in reverse order, so files are deleted before their
			// folders; the next start must then write the help files again.
			Files.walk(project.resolve("help")).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			// develop=true: no tree, the server waits for the editor
			config.setProperty("develop", "true");
			// No disable is needed first, since the component is still disabled from the step
			// above.
			runtime.enableComponent(component).getValue();
			application(application);
			Assert.assertNull(treeService.getTemplateTree(name));
			Assert.assertTrue(Files.isDirectory(project.resolve("help/element")));
			// Connecting to the port published with RemoteServerService proves the server listens;
			// the Socket constructor throws if nothing accepts.
			new Socket("127.0.0.1", (Integer) context.getServiceReference(RemoteServerService.class).getProperty("port")).close();
		} finally {
			// clear and then putAll drop develop, project.dir and root.file.name again and restore
			// the earlier values.
			config.clear();
			config.putAll(saved);
			// Re-enabling with the restored config brings the component back for whatever runs
			// after this test.
			runtime.enableComponent(component).getValue();
		}
	}
}
