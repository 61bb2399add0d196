/*
 * Acts as an OSGi Declarative Services component that turns its required configuration into a task
 * type description and builds task instances on request. Activation reads the configuration into a
 * WorkflowNodeTaskTypeImpl that getWorkflowNodeTaskType returns, and deactivation drops it again.
 * Task creation is handed to WorkflowNodeTaskInstancer together with this factory, so each created
 * task holds the factory and, through it, the injected system, script, message, event bus and
 * decision parser services.
 */
package com.melrelia.causetree.workflow.node.task.factory.provider;

import com.melrelia.causetree.message.api.MessageService;
import com.melrelia.causetree.message.eventbus.api.MessageEventbusService;
import com.melrelia.causetree.workflow.node.task.api.WorkflowNodeTask;
import com.melrelia.causetree.workflow.node.task.api.WorkflowNodeTaskType;
import com.melrelia.causetree.workflow.node.task.factory.api.WorkflowNodeTaskConfig;
import com.melrelia.causetree.workflow.node.task.factory.api.WorkflowNodeTaskFactory;
import com.melrelia.causetree.workflow.node.task.factory.api.WorkflowNodeTaskFactoryException;
import com.melrelia.common.system.api.SystemService;
import com.melrelia.valuebundle.core.ValueBundleCollection;
import com.melrelia.valuebundle.decisionparser.api.DecisionParserService;
import com.melrelia.valuebundle.script.api.ScriptService;

import java.net.URI;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With ConfigurationPolicy.REQUIRE the component is not activated until a configuration for this
 * component name exists.
 */
@Component(name = "com.melrelia.causetree.workflow.node.task.factory", configurationPolicy = ConfigurationPolicy.REQUIRE)
public class WorkflowNodeTaskFactoryImpl implements WorkflowNodeTaskFactory {

    // ---------------------------------------------------------------------------//
    // STATIC
    // ---------------------------------------------------------------------------//

    private static final Logger logger = LoggerFactory.getLogger(WorkflowNodeTaskFactoryImpl.class);

    // ---------------------------------------------------------------------------//
    // MEMBER
    // ---------------------------------------------------------------------------//

    private WorkflowNodeTaskType workflowNodeTaskType;

    // ---------------------------------------------------------------------------//
    // REFERENCES
    // ---------------------------------------------------------------------------//

    @Reference
    public SystemService system;

    /**
     * The component runtime injects these public fields before activate runs; tasks receive this
     * factory as their service field and can reach the services from there.
     */
    @Reference
    public ScriptService scriptService;

    @Reference
    public MessageEventbusService messageEventbusService;

    @Reference
    public MessageService messageService;

    @Reference
    public DecisionParserService decisionParserService;

    // ---------------------------------------------------------------------------//
    // CONSTRUCTOR
    // ---------------------------------------------------------------------------//

    public WorkflowNodeTaskFactoryImpl() {
    }

    // ---------------------------------------------------------------------------//
    // AKTIVATE & DEAKTIVATE
    // ---------------------------------------------------------------------------//

    @Activate
    public void activate(BundleContext bc, WorkflowNodeTaskConfig config) {
        // Activation logs only the configured name, while deactivation logs the whole
        // configuration object through its toString.
        logger.info("Created service; name: " + config.name());

        // The type is built once per activation, so a configuration change that reactivates the
        // component replaces it with a new object.
        this.workflowNodeTaskType = this.buildWorkflowNodeType(config);
    }

    @Deactivate
    public void deactivate(WorkflowNodeTaskConfig config) {
        logger.info("Destroyed service " + config);

        // After deactivation getWorkflowNodeTaskType returns null until the component is activated
        // again.
        this.workflowNodeTaskType = null;
    }

    // ---------------------------------------------------------------------------//
    // API METHODS
    // ---------------------------------------------------------------------------//

    @Override
    public WorkflowNodeTask buildWorkflowNodeTask(URI workflowURI,
                                                  WorkflowNodeTaskType workflowNodeTaskType,
                                                  ValueBundleCollection configValueBundleMap) throws WorkflowNodeTaskFactoryException {
        // The type argument decides which class is loaded, not the type built from this factory's
        // own configuration; passing this lets the created task keep a reference to the factory.
        return WorkflowNodeTaskInstancer.instanciate(this, workflowURI, workflowNodeTaskType, configValueBundleMap);
    }

    // ---------------------------------------------------------------------------//
    // IMPL METHODS
    // ---------------------------------------------------------------------------//

    @Override
    public WorkflowNodeTaskType getWorkflowNodeTaskType() {
        // Returns null before activation and after deactivation.
        return this.workflowNodeTaskType;
    }

    /**
     * Copies the configuration attributes one to one; the version arrives as a string and its
     * parsing is left to setVersionAsString.
     */
    private WorkflowNodeTaskType buildWorkflowNodeType(WorkflowNodeTaskConfig config) {
        WorkflowNodeTaskTypeImpl workflowNodeTaskType = new WorkflowNodeTaskTypeImpl();
        workflowNodeTaskType.setName(config.name());
        workflowNodeTaskType.setDescription(config.description());
        workflowNodeTaskType.setVersionAsString(config.version());
        workflowNodeTaskType.setClassName(config.className());
        workflowNodeTaskType.setMessageType(config.messageType());
        workflowNodeTaskType.setEventType(config.eventType());
        workflowNodeTaskType.setCommandType(config.commandType());
        workflowNodeTaskType.setRequestType(config.requestType());
        return workflowNodeTaskType;
    }
}
