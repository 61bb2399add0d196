/*
 * OSGi declarative-services component that serves every request by searching the injected list of
 * workflow node factories. Each factory reports one workflow node type, and the service matches
 * requests against these types. Building a node hands the work to the first factory whose type
 * matches, and factory failures are wrapped in the service exception. Type lookup, the sorted type
 * list and the static value bundles come from the same linear scan of the list. Lookups that find
 * no matching factory return null, except building, which throws.
 */
package com.melrelia.causetree.workflow.node.provider;

import com.melrelia.causetree.workflow.api.WorkflowNode;
import com.melrelia.causetree.workflow.api.WorkflowNodeType;
import com.melrelia.causetree.workflow.node.api.WorkflowNodeService;
import com.melrelia.causetree.workflow.node.api.WorkflowNodeServiceException;
import com.melrelia.causetree.workflow.node.factory.api.WorkflowNodeFactory;
import com.melrelia.causetree.workflow.node.factory.api.WorkflowNodeFactoryException;
import com.melrelia.common.logging.api.LoggingService;
import com.melrelia.valuebundle.core.ValueBundleCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = "com.melrelia.causetree.workflow.node")
public class WorkflowNodeServiceImpl implements WorkflowNodeService {

	/** Logger for the class */
	private static final Logger logger = LoggerFactory.getLogger(WorkflowNodeServiceImpl.class);

	/**
	 * AT_LEAST_ONE keeps the component from activating until at least one factory is bound. Each
	 * loop reads the list that is referenced at call time, so when two factories report equal
	 * types, the one earlier in the list wins.
	 */
	@Reference(service=WorkflowNodeFactory.class, name = "com.melrelia.causetree.workflow.node.factory", cardinality=ReferenceCardinality.AT_LEAST_ONE)
	private volatile List<WorkflowNodeFactory> workflowNodeFactoryList;
	@Reference
	private LoggingService loggingService;

	@Activate
	public void activate(BundleContext context, Map<String,Object> configuration) {
		// Registers the bundle context with the logging service when the component activates.
		this.loggingService.register(context);
		WorkflowNodeServiceImpl.logger.info("Created service: "+configuration);
	}	

	@Deactivate
	public void deactivate(BundleContext context, Map<String,Object> configuration) {
		// Deactivation does no cleanup beyond logging the configuration.
		WorkflowNodeServiceImpl.logger.info("Destroyed service " + configuration);
	}

	@Override
	public WorkflowNode buildWorkflowNode(WorkflowNodeType workflowNodeType) throws WorkflowNodeServiceException {
		
		try {
            WorkflowNodeFactory workflowNodeFactory = getWorkflowNodeFactory(workflowNodeType);
            // A null factory means no factory in the list reported a type equal to the requested
            // one.
            if (workflowNodeFactory == null) {
                throw new WorkflowNodeServiceException("No WorkflowNodeFactory for type " + workflowNodeType);
            }
            // Each call asks the matched factory to build a node, so the factory decides whether
            // to return a new instance.
            return workflowNodeFactory.buildWorkflowNode();

        } catch (WorkflowNodeFactoryException ex) {
            // Wraps factory failures and keeps the original exception as the cause, so callers
            // handle only the service exception.
            throw new WorkflowNodeServiceException("Error by building WorkflowNode", ex);
        }
	}

	@Override
	public WorkflowNodeType getWorkflowNodeType(String namespace, String name) {

		for (WorkflowNodeFactory workflowNodeFactory : workflowNodeFactoryList) {
			WorkflowNodeType workflowNodeType = workflowNodeFactory.getWorkflowNodeType();
			// Both namespace and name must match exactly, and the first factory whose type matches
			// supplies the result.
			if (workflowNodeType.getNamespace().equals(namespace) && workflowNodeType.getName().equals(name)) {
				return workflowNodeType;
			}
		}
		// Returns null when no bound factory reports a type with this namespace and name.
		return null;
	}

	private WorkflowNodeFactory getWorkflowNodeFactory(WorkflowNodeType workflowNodeType) {
        
        for (WorkflowNodeFactory workflowNodeFactory : workflowNodeFactoryList) {
            // Matches using WorkflowNodeType.equals rather than identity, so an equal type object
            // from another source still finds the factory.
            if (workflowNodeFactory.getWorkflowNodeType().equals(workflowNodeType)) {
                return workflowNodeFactory;
            }
        }
        return null;
    }

	@Override
	public List<WorkflowNodeType> getWorkflowNodeTypes() {

		// Builds a fresh list on each call, so the caller can change it without touching any
		// factory.
		List<WorkflowNodeType> workflowNodeList = new ArrayList<>();

		for (WorkflowNodeFactory workflowNodeFactory : workflowNodeFactoryList) {
			workflowNodeList.add(workflowNodeFactory.getWorkflowNodeType());
		}
		
		// Sorts by the natural ordering of WorkflowNodeType, which requires it to be Comparable.
		// Two factories with equal types both appear in the result.
		Collections.sort(workflowNodeList);
		return workflowNodeList;
	}

	@Override
	public ValueBundleCollection getStaticValueBundleCollection(WorkflowNodeType workflowNodeType) {
		
		for (WorkflowNodeFactory workflowNodeFactory : workflowNodeFactoryList) {
			// Uses the same first-match rule as building a node, so both methods always pick the
			// same factory for a type.
			if (workflowNodeFactory.getWorkflowNodeType().equals(workflowNodeType)) {
				return workflowNodeFactory.getStaticValueBundleCollection();
			}
		}
		// Returns null when no factory handles the type.
		return null;
	}

}
