/*
 * Turns a .ctw file into a list of workflow nodes by streaming it through a SAX parser. The
 * handler acts on three element names. A node element asks WorkflowNodeService for the type and a
 * new node, and that node becomes the current one. The value and connection elements that follow
 * write into the current node's configuration and connection map. Nodes are returned in document
 * order, and this code never sets their workflow. Any parse, I/O, value or type failure aborts the
 * whole build with a WorkflowBuilderException.
 */
package com.melrelia.causetree.workflow.builder.provider;

import com.melrelia.causetree.workflow.api.WorkflowBuilderException;
import com.melrelia.causetree.workflow.api.WorkflowBuilderType;
import com.melrelia.causetree.workflow.api.WorkflowNode;
import com.melrelia.causetree.workflow.api.WorkflowNodeType;
import com.melrelia.causetree.workflow.builder.api.WorkflowBuilder;
import com.melrelia.causetree.workflow.node.api.MessageNode;
import com.melrelia.causetree.workflow.node.api.WorkflowNodeService;
import com.melrelia.causetree.workflow.node.api.WorkflowNodeServiceException;
import com.melrelia.common.logging.api.LoggingService;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueBundleCollection;
import com.melrelia.valuebundle.core.ValueException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a .ctw workflow file (XML; the format is described in the README) into its nodes: each
 * node element names a node type "namespace:name" and holds configuration values and numbered
 * connections to other nodes.
 */
@Component(name = "com.melrelia.causetree.workflow.builder")
public class WorkflowBuilderImpl implements WorkflowBuilder {

	private static final Logger logger = LoggerFactory.getLogger(WorkflowBuilderImpl.class);

	@Reference
	private LoggingService loggingService;
	@Reference
	private WorkflowNodeService workflowNodeService;

	@Activate
	public void activate(BundleContext context) {
		loggingService.register(context);
		logger.info("Activate service: " + context.getBundle().getSymbolicName());
	}

	@Override
	public WorkflowBuilderType getWorkflowBuilderType() {
		return WorkflowBuilderType.ctw;
	}

	@Override
	public List<WorkflowNode> buildWorkflow(Path path) throws WorkflowBuilderException {
		CtwHandler handler = new CtwHandler();
		try {
			// A parser from a fresh factory is not namespace-aware by default, so qName carries
			// each element name as written in the file.
			SAXParserFactory.newInstance().newSAXParser().parse(path.toFile(), handler);
		} catch (ParserConfigurationException | SAXException | IOException ex) {
			// A SAXException thrown in the handler arrives here with its cause attached, so the
			// caller sees which element failed.
			throw new WorkflowBuilderException("Cannot build workflow from '" + path + "'", ex);
		}
		// The list is empty if the file has no node elements.
		return handler.nodes;
	}

	/**
	 * Builds a node per node element; its value and connection elements fill the configuration
	 * and connection map the node was given.
	 */
	private class CtwHandler extends DefaultHandler {

		private final List<WorkflowNode> nodes = new ArrayList<>();
		/**
		 * This field and connections always belong to the last node element seen. They are the
		 * very objects handed to that node, so later value and connection elements change the
		 * node's own state.
		 */
		private ValueBundleCollection configuration;
		private Map<Integer, String> connections;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			try {
				switch (qName) {
				case "node":
					buildNode(attributes);
					break;
				case "value":
					String bundleName = attributes.getValue("bundle");
					// Values may only go into bundles that the type's static configuration already
					// has; the builder never creates a bundle.
					ValueBundle bundle = configuration.getValueBundle(new VName(bundleName));
					if (bundle == null) {
						throw new ValueException("The node type has no value bundle '" + bundleName + "'");
					}
					// The value is passed on as the raw attribute string, with no conversion here.
					bundle.setValue(new VName(attributes.getValue("name")), attributes.getValue("value"));
					break;
				case "connection":
					// The TreeMap orders targets by number, so connections numbered 1 then 0 still
					// iterate as 0, 1. A repeated number replaces the earlier target. A
					// non-numeric number becomes a SAXException through NumberFormatException.
					connections.put(Integer.valueOf(attributes.getValue("number")), attributes.getValue("target"));
					break;
				// Any other element, such as the document root, is ignored.
				default:
				}
			} catch (ValueException | WorkflowNodeServiceException | NumberFormatException ex) {
				throw new SAXException("Error at element '" + qName + "'", ex);
			}
		}

		/**
		 * The configuration starts as a copy of the type's static value bundles.
		 */
		private void buildNode(Attributes attributes) throws SAXException, ValueException, WorkflowNodeServiceException {
			// The limit of 2 splits at the first colon only, so "core:a:b" gives namespace "core"
			// and name "a:b". A type without a colon yields one part and is reported as unknown.
			String[] type = attributes.getValue("type").split(":", 2);
			WorkflowNodeType nodeType = type.length < 2 ? null : workflowNodeService.getWorkflowNodeType(type[0], type[1]);
			if (nodeType == null) {
				throw new SAXException("Unknown workflow node type '" + attributes.getValue("type") + "'");
			}
			WorkflowNode node = workflowNodeService.buildWorkflowNode(nodeType);
			node.setName(attributes.getValue("name"));
			// Each node gets a fresh collection. The static bundles enter it through copy(), not
			// as the bundles the service returned.
			configuration = new ValueBundleCollection();
			ValueBundleCollection staticValueBundles = workflowNodeService.getStaticValueBundleCollection(nodeType);
			if (staticValueBundles != null) {
				for (ValueBundle bundle : staticValueBundles.getValueBundles()) {
					configuration.addValueBundle(bundle.copy());
				}
			}
			node.setConfiguration(configuration);
			connections = new TreeMap<>();
			node.setConnections(connections);
			// The names are comma-separated and trimmed, so "a, b" gives a and b. The set drops
			// duplicates, and the attribute is ignored on nodes that are not MessageNodes.
			String messages = attributes.getValue("messages");
			if (messages != null && node instanceof MessageNode) {
				Set<VName> messageNames = new HashSet<>();
				for (String message : messages.split(",")) {
					messageNames.add(new VName(message.trim()));
				}
				((MessageNode) node).setMessageNames(messageNames);
			}
			nodes.add(node);
		}
	}

}
