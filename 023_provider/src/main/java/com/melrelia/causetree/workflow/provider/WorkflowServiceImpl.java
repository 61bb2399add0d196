/*
 * OSGi component that builds workflows, caches them by URI and registers them on the message event
 * bus. On activation it listens for destinations. destinationAdded builds a workflow through
 * getWorkflow, and destinationRemoved drops it from the cache. To build one, the file extension of
 * the URI's scheme-specific part selects a builder, and a relative path is resolved against the
 * project path. Each node is then linked to the new WorkflowImpl, and the workflow is registered
 * as a message receiver. loadSystemWorkflows loads one fixed sample workflow when
 * WorkflowSystemReceiver gets its topic.
 */
package com.melrelia.causetree.workflow.provider;

import com.melrelia.causetree.message.eventbus.api.DestinationListener;
import com.melrelia.causetree.message.eventbus.api.MessageEventbusService;
import com.melrelia.causetree.workflow.api.Workflow;
import com.melrelia.causetree.workflow.api.WorkflowBuilderException;
import com.melrelia.causetree.workflow.api.WorkflowBuilderType;
import com.melrelia.causetree.workflow.api.WorkflowNode;
import com.melrelia.causetree.workflow.api.WorkflowService;
import com.melrelia.causetree.workflow.builder.api.WorkflowBuilder;
import com.melrelia.common.logging.api.LoggingService;
import com.melrelia.common.system.api.SystemService;
import com.melrelia.common.utils.DestinationType;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation {@link WorkflowService} interface.
 */
@Component(name = "com.melrelia.causetree.workflow")
public class WorkflowServiceImpl implements WorkflowService, EventHandler, DestinationListener {

	private static final Logger logger = LoggerFactory.getLogger(WorkflowServiceImpl.class);
	/**
	 * The container must supply at least one builder. The field is volatile so readers see the
	 * list the container last set.
	 */
	@Reference(name = "com.melrelia.causetree.workflow.builder", service = WorkflowBuilder.class, cardinality = ReferenceCardinality.AT_LEAST_ONE)
	private volatile List<WorkflowBuilder> workflowBuilderList;

	/**
	 * Keys are ordered by URI.compareTo. Reads take no lock, while adding a built workflow happens
	 * inside the synchronized getWorkflow.
	 */
	private NavigableMap<URI, Workflow> workflows = new ConcurrentSkipListMap<>();
	@Reference
	private LoggingService loggingService;
	@Reference
	SystemService system;
	@Reference
	MessageEventbusService eventBusService;
	@Reference
	EventAdmin eventAdmin;

	/**
	 * Start of the system bundle
	 */
	@Activate
	public void activate(BundleContext context, Map<String, Object> config) {
		loggingService.register(context);
		logger.info("Created service: " + config);
		eventBusService.registerDestinationListener(this);

	}

	/**
	 * Invoked by {@link WorkflowSystemReceiver}
	 */
	void loadSystemWorkflows() {

		try {
			this.system.getSystemConfig();
			// Going through getWorkflow caches the sample workflow, so a later request for the
			// same URI reuses it.
			this.getWorkflow(new URI("file:///workflow/sample-workflow.xml"));
		}
		catch (URISyntaxException ex) {
			logger.error("URISyntaxException by building system workflow", ex);
		}
		catch (WorkflowBuilderException ex) {
			logger.error("WorkflowBuilderException by building system workflow", ex);
		}
	}

	@Deactivate
	public void deactivate(BundleContext context, Map<String, Object> config) {
		logger.info("Destroyed service " + config);
		eventBusService.unregisterDestinationListener(this);
	}

	@Override
	public boolean hasWorkflow(URI uri) {
		return this.workflows.containsKey(uri);
	}

	/**
	 * The lock keeps two callers from building and registering the same URI twice. A failed build
	 * returns null and is not cached, so the next call tries again.
	 */
	@Override
	public synchronized Workflow getWorkflow(URI uri) throws WorkflowBuilderException {
		Workflow workflow = this.workflows.get(uri);
		if (workflow == null) {
			workflow = buildWorkflow(uri);
			if (workflow != null) {
				this.workflows.put(uri, workflow);
			}
		}
		return workflow;
	}

	private Workflow buildWorkflow(URI uri) {
		Workflow workflow = null;
		try {
			WorkflowBuilderType type = getWorkflowBuilderType(uri);
			WorkflowBuilder workflowBuilder = getWorkflowBuilder(type);
			// A builder type with no registered builder yields null, so nothing is cached or
			// registered.
			if (workflowBuilder == null) {
				logger.error("WorkflowBuilderType '{}' not supported!", type);
				return null;
			}
			// The decoded form turns percent escapes back into characters. A relative result is
			// resolved against the project path.
			String string = uri.getSchemeSpecificPart();
			Path path = Paths.get(string);
			if (!path.isAbsolute()) {
				path = system.getAbsoluteToProjectPath(path);
			}

			List<WorkflowNode> workflowNodeList = workflowBuilder.buildWorkflow(path);

			// The workflow exists before the nodes get their back-reference. Every node points to
			// it before it is registered to receive messages.
			workflow = new WorkflowImpl(workflowNodeList, uri);

			for (WorkflowNode node : workflowNodeList) {
				node.setWorkflow(workflow);
			}

			eventBusService.registerMessageReceiver(workflow);
			return workflow;
		}
		catch (WorkflowBuilderException ex) {
			logger.error("WorkflowBuilderException by building workflow", ex);
		}
		return workflow;
	}

	private WorkflowBuilderType getWorkflowBuilderType(URI uri) throws WorkflowBuilderException {

		// Get FileFormat; the scheme-specific part, as buildWorkflow reads the file, so an
		// opaque URI ("workflow:a/b.ctw") has a path too
		String path = uri.getSchemeSpecificPart();

		// For "a/b.ctw" the split gives ["a/b", "ctw"], so the extension is "ctw". For "a/b."
		// trailing empty strings are dropped, leaving length 1, so an exception is thrown.
		String[] split = path.split("[.]");
		int length = split.length;
		if (length <= 1) {
			throw new WorkflowBuilderException("No file extension found in URI '" + uri + "'");
		}

		String fileExtension = split[length - 1];

		// The lowercased extension must match an enum constant name exactly, or valueOf throws
		// IllegalArgumentException.
		return WorkflowBuilderType.valueOf(fileExtension.toLowerCase());
	}

	/**
	 * Returns the registered workflow builder for the specified builder type.
	 * 
	 * @param type for which the adequate workflow builder is requested
	 */
	private WorkflowBuilder getWorkflowBuilder(WorkflowBuilderType type) {

		// The first builder in list order whose type equals the requested one is used.
		for (WorkflowBuilder workflowBuilder : workflowBuilderList) {
			if (workflowBuilder.getWorkflowBuilderType().equals(type)) {
				return workflowBuilder;
			}
		}
		return null;
	}

	@Override
	public void handleEvent(Event event) {
		// Events are only logged: the topic and the value of the "test" property.
		logger.info("Event catched - " + event.getTopic());
		logger.info("Event property - " + event.getProperty("test"));
	}

	public DestinationType getDestinationType() {
		return DestinationType.workflow;
	}

	public void destinationAdded(URI destination) {
		// Builds, registers and caches the workflow unless it is already in the workflows map.
		try {
			getWorkflow(destination);
		}
		catch (WorkflowBuilderException ex) {
			logger.error("WorkflowBuilderException by building workflow", ex);
		}
	}

	public void destinationRemoved(URI destination) {
		// Only the cache entry is removed, so a later getWorkflow for this URI builds a new
		// workflow.
		Workflow workflow = this.workflows.get(destination);
		if (workflow != null) {
			this.workflows.remove(destination);
		}
	}

}
