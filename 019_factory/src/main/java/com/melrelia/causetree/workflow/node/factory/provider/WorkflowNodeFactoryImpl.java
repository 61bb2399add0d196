/*
 * Builds workflow nodes of the one node type that its component configuration describes.
 * Activation registers logging and wraps the configuration as that type. buildWorkflowNode then
 * loads the configured node class by reflection and passes it this factory and the type, which is
 * how a node later reaches workflowNodeTaskService. getStaticValueBundleCollection serves the
 * type's JSON value bundles from a shared cache and reads and caches them on first use. Both
 * methods depend on activate having run, because they read the type set there; after deactivate
 * the type is null.
 */
package com.melrelia.causetree.workflow.node.factory.provider;

import com.melrelia.causetree.workflow.api.WorkflowNode;
import com.melrelia.causetree.workflow.api.WorkflowNodeType;
import com.melrelia.causetree.workflow.node.factory.api.WorkflowNodeConfig;
import com.melrelia.causetree.workflow.node.factory.api.WorkflowNodeConfigCache;
import com.melrelia.causetree.workflow.node.factory.api.WorkflowNodeFactory;
import com.melrelia.causetree.workflow.node.factory.api.WorkflowNodeFactoryException;
import com.melrelia.causetree.workflow.node.task.api.WorkflowNodeTaskService;
import com.melrelia.common.logging.api.LoggingService;
import com.melrelia.valuebundle.core.ValueBundleCollection;
import com.melrelia.valuebundle.formatter.api.FormatterService;
import com.melrelia.valuebundle.formatter.api.FormatterServiceException;
import com.melrelia.valuebundle.formatter.api.FormatterType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One component instance per required configuration; each configuration describes exactly one
 * workflow node type, whose nodes this factory builds.
 */
@Component(name = "com.melrelia.causetree.workflow.node.factory", configurationPolicy = ConfigurationPolicy.REQUIRE)
public class WorkflowNodeFactoryImpl implements WorkflowNodeFactory {

	private static final Logger logger = LoggerFactory.getLogger(WorkflowNodeFactoryImpl.class);

	/**
	 * Node class names in the type configuration are relative to this package.
	 */
	private static final String CLASSPATH = "com.melrelia.causetree.workflow.node.factory.provider.";

	/**
	 * Receives the bundle context in activate, as the first step there, before the first log line.
	 */
	@Reference
	private LoggingService loggingService;
	@Reference
	private FormatterService formatterService;
	/**
	 * Used by the nodes to build the tasks of their type.
	 */
	@Reference
	public WorkflowNodeTaskService workflowNodeTaskService;

	/**
	 * Set in activate and cleared in deactivate; buildWorkflowNode and
	 * getStaticValueBundleCollection both dereference it, so they need an active component.
	 */
	private WorkflowNodeTypeImpl workflowNodeType;

	@Activate
	public void activate(BundleContext bc, WorkflowNodeConfig config) {
		loggingService.register(bc);
		logger.info("Created service; load workflow node with name: " + config.name());
		// The configuration is wrapped, not copied, so every type query reads the configuration
		// members on each call.
		workflowNodeType = new WorkflowNodeTypeImpl(config);
	}

	@Deactivate
	public void deactivate(WorkflowNodeConfig config) {
		logger.info("Destroyed service " + config.name());
		// From here on getWorkflowNodeType returns null.
		workflowNodeType = null;
	}

	@Override
	public WorkflowNodeType getWorkflowNodeType() {
		return workflowNodeType;
	}

	/**
	 * Instantiates the type's node class through its public constructor (WorkflowNodeFactoryImpl,
	 * WorkflowNodeType).
	 */
	@Override
	public WorkflowNode buildWorkflowNode() throws WorkflowNodeFactoryException {
		// A type configured with class name "nodes.TestNode" gives
		// "com.melrelia.causetree.workflow.node.factory.provider.nodes.TestNode".
		String className = CLASSPATH + workflowNodeType.getClassPath();
		try {
			// The class must be visible to this bundle's class loader, and getConstructor finds
			// only a public constructor with exactly these two parameter types. A missing class or
			// constructor, or a class that is not a WorkflowNode, ends as a
			// WorkflowNodeFactoryException.
			return (WorkflowNode) WorkflowNodeFactoryImpl.class.getClassLoader().loadClass(className)
					.getConstructor(WorkflowNodeFactoryImpl.class, WorkflowNodeType.class)
					.newInstance(this, workflowNodeType);
		} catch (ReflectiveOperationException | ClassCastException ex) {
			throw new WorkflowNodeFactoryException("Cannot instanciate node class '" + className + "'", ex);
		}
	}

	/**
	 * The static value bundles of the type, loaded once from its JSON resource and cached; null if
	 * the type has none or the resource cannot be read.
	 */
	@Override
	public ValueBundleCollection getStaticValueBundleCollection() {
		// The shared cache is checked first, so a hit skips the resource read.
		ValueBundleCollection valueBundles = WorkflowNodeConfigCache.INSTANCE.getValueBundleCollection(workflowNodeType);
		// A type without a config file returns null on every call. A failed load caches nothing,
		// so the next call tries to read and parse the resource again.
		if (valueBundles == null && workflowNodeType.hasStaticConfigs()) {
			String jsonFile = workflowNodeType.getStaticConfigFile();
			// A resource name without a leading slash resolves relative to this class's package.
			// Try-with-resources closes the stream on every path.
			try (InputStream stream = WorkflowNodeFactoryImpl.class.getResourceAsStream(jsonFile)) {
				if (stream == null) {
					// A missing resource becomes an IOException so that it is logged by the same
					// handler as a read failure.
					throw new IOException("No json config file found: " + jsonFile);
				}
				// The bytes are decoded as UTF-8, whatever the platform charset is.
				valueBundles = formatterService.getValueBundleCollection(FormatterType.JSON,
						new String(stream.readAllBytes(), StandardCharsets.UTF_8));
				// Only a successfully parsed collection reaches the cache.
				WorkflowNodeConfigCache.INSTANCE.addValueBundleCollection(workflowNodeType, valueBundles);
			} catch (IOException | FormatterServiceException ex) {
				logger.error("Cannot load static config of workflow node type '" + workflowNodeType + "'", ex);
			}
		}
		return valueBundles;
	}

}
