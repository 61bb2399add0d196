/*
 * OSGi Declarative Services component that hands node task lookups and builds to the registered
 * WorkflowNodeTaskFactory services, each of which reports one task type. Both lookups walk the
 * injected factory list in order and use the first match. Factory build failures are logged and
 * become a null result, so callers get null both for an unmatched type and for a failed build.
 */
package com.melrelia.causetree.workflow.node.task.provider;

import com.melrelia.causetree.workflow.node.task.api.WorkflowNodeTask;
import com.melrelia.causetree.workflow.node.task.api.WorkflowNodeTaskService;
import com.melrelia.causetree.workflow.node.task.api.WorkflowNodeTaskType;
import com.melrelia.causetree.workflow.node.task.factory.api.WorkflowNodeTaskFactory;
import com.melrelia.causetree.workflow.node.task.factory.api.WorkflowNodeTaskFactoryException;
import com.melrelia.common.logging.api.LoggingService;
import com.melrelia.valuebundle.core.ValueBundleCollection;

import java.net.URI;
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

@Component(name = "com.melrelia.causetree.workflow.node.task")
public class WorkflowNodeTaskServiceImpl implements WorkflowNodeTaskService {

  private static final Logger logger = LoggerFactory.getLogger(WorkflowNodeTaskServiceImpl.class);

  /**
   * AT_LEAST_ONE keeps the component from activating until at least one factory service is
   * available; every matching factory is injected into this list.
   */
  @Reference(name = "com.melrelia.causetree.workflow.node.task.factory", service = WorkflowNodeTaskFactory.class, cardinality = ReferenceCardinality.AT_LEAST_ONE)
  private volatile List<WorkflowNodeTaskFactory> workflowNodeTaskFactoryList;

  @Reference
  private LoggingService loggingService;

  public WorkflowNodeTaskServiceImpl() {
  }

  @Activate
  public void activate(BundleContext bundleContext, Map<String, Object> props) {
    // Field references are injected before activate runs, so loggingService is already set here.
    loggingService.register(bundleContext);
    logger.info("Created service: " + props);
  }

  @Deactivate
  public void deactivate(BundleContext bundleContext, Map<String, Object> props) {
    logger.info("Destroyed service " + props);
  }

  public WorkflowNodeTaskType getWorkflowNodeTaskType(String name) {
    for (WorkflowNodeTaskFactory taskFactory : workflowNodeTaskFactoryList) {
      WorkflowNodeTaskType wntType = taskFactory.getWorkflowNodeTaskType();
      // The comparison is by name. A null name never matches, so the method returns null. If two
      // factories report the same name, the earlier one in the list wins.
      if (wntType.getName().equals(name))
        return wntType;
    }

    return null;
  }

  public WorkflowNodeTask buildWorkflowNodeTask(URI workflowURI, WorkflowNodeTaskType wntType, ValueBundleCollection config) {
    WorkflowNodeTask task = null;

    // The factory is chosen by equals on the whole type object, not by name, unlike
    // getWorkflowNodeTaskType.
    WorkflowNodeTaskFactory taskFactory = getWorkflowNodeTaskFactory(wntType);
    if (taskFactory != null) {
      try {
        task = taskFactory.buildWorkflowNodeTask(workflowURI, wntType, config);
      } catch (WorkflowNodeTaskFactoryException ex) {
        // The exception is only logged, and task stays null, which is the same result as when no
        // factory matches.
        logger.error("WorkflowNodeTaskFactoryException", ex);
      }
    }

    return task;
  }

  private WorkflowNodeTaskFactory getWorkflowNodeTaskFactory(WorkflowNodeTaskType wntType) {
    for (WorkflowNodeTaskFactory taskFactory : workflowNodeTaskFactoryList) {
      if (taskFactory.getWorkflowNodeTaskType().equals(wntType))
        return taskFactory;
    }

    return null;
  }

}
