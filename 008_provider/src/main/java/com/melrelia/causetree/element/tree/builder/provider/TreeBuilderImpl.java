/*
 * OSGi component that builds a template tree from an XML file and also answers the system event
 * bus through a receiver. buildMultipleTree submits a TreeBuilderTask to the task service and
 * blocks on its future. It then reads the last status and the root-name property from the returned
 * history, fetches that tree from the tree service and marks it built. The task classes and the
 * receiver in this package read the package-private service references directly. activate creates
 * and registers the receiver, and deactivate unregisters that same instance.
 */
package com.melrelia.causetree.element.tree.builder.provider;

import com.melrelia.causetree.element.api.ElementService;
import com.melrelia.causetree.element.tree.api.TemplateTree;
import com.melrelia.causetree.element.tree.api.TreeService;
import com.melrelia.causetree.element.tree.builder.api.TreeBuilder;
import com.melrelia.causetree.element.tree.builder.api.TreeBuilderException;
import com.melrelia.causetree.message.api.MessageService;
import com.melrelia.causetree.message.eventbus.api.MessageEventbusService;
import com.melrelia.common.logging.api.LoggingService;
import com.melrelia.common.system.api.SystemService;
import com.melrelia.common.task.api.Task;
import com.melrelia.common.task.api.TaskService;
import com.melrelia.common.task.api.TaskStatus;
import com.melrelia.common.task.api.TaskStatusHistory;
import com.melrelia.common.task.api.TaskStatusType;
import com.melrelia.common.utils.EName;
import com.melrelia.system.eventbus.api.SystemEventbusService;
import com.melrelia.xmlfastreader.api.XmlFastReader;

import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = "com.melrelia.causetree.element.tree.builder")
public class TreeBuilderImpl implements TreeBuilder
{
  private static final Logger logger = LoggerFactory.getLogger(TreeBuilderImpl.class);

  @Reference
  private LoggingService  loggingService;
  /**
   * Turns relative paths into project paths and opens file streams for the tasks.
   */
  @Reference
  SystemService           system;
  @Reference
  TreeService             treeService;
  @Reference
  ElementService          elementService;
  @Reference
  MessageService          messageService;
  @Reference
  MessageEventbusService         messageEventbusService;
  @Reference
  TaskService             taskService;
  /**
   * Queried for single attribute values by the readNameFromXML methods of the tasks.
   */
  @Reference
  XmlFastReader           xmlFastReader;
  @Reference
  public SystemEventbusService  systemEventbusService;
  /**
   * Created in activate and kept so that deactivate unregisters the same instance.
   */
  private TreeBuilderSystemReceiver receiver;
  /**
   * Absolute path of the most recent build request, read back through getFilePath.
   */
  private Path            filePath;

  //-------------------------------------------------------------------------------------------------------

  @Activate
  public void activate(BundleContext context) {
    this.loggingService.register(context);
    logger.info("Activate service: " + context.getBundle().getSymbolicName());
    this.receiver = new TreeBuilderSystemReceiver(this);
    this.systemEventbusService.registerReceiver(this.receiver);
  }

  //-------------------------------------------------------------------------------------------------------

  @Deactivate
  public void deactivate(BundleContext context) {
    logger.info("Deactivate service: " + context.getBundle().getSymbolicName());
    this.systemEventbusService.unregisterReceiver(this.receiver);
  }

  //-----------------------------------------------------------------------------------------

  @Override
  public TemplateTree buildMultipleTree(Path filePath) throws TreeBuilderException {
    // Only the most recent path is kept, so overlapping calls overwrite what getFilePath returns;
    // a relative path is kept resolved, so the tree's folder is its parent.
    this.filePath = filePath.isAbsolute() ? filePath : this.system.getAbsoluteToProjectPath(filePath);
    TaskStatusHistory taskStatusHistory = null;
    // The task gets the path as it was passed, not the resolved field, and resolves a relative
    // path itself; System.nanoTime serves as the task id.
    Task task = new TreeBuilderTask(this, filePath, System.nanoTime());
    logger.debug("built new task for building tree from path '{}' with id '{}'", filePath.toString(), task.getId());
    try {
      Future<TaskStatusHistory> future = this.taskService.submit(task);
      // get blocks the calling thread until the task finishes, so the build is synchronous even
      // though it runs through the task service.
      taskStatusHistory = future.get();
    }
    catch (InterruptedException ex) {
      throw new TreeBuilderException("InterruptedException", ex);
    }
    catch (ExecutionException ex) {
      throw new TreeBuilderException("ExecutionException", ex);
    }
    catch (Exception ex) {
      logger.error("Exception", ex);
      throw new TreeBuilderException("Exception", ex);
    }
    // Only the last status decides the outcome. An ERROR entry, e.g. from an empty file or a SAX
    // failure, is rethrown with its cause. TreeBuilderTask ends with an OK entry on success.
    TaskStatus value = taskStatusHistory.getHistory().lastEntry().getValue();
    if (value.getType().equals(TaskStatusType.ERROR))
      throw new TreeBuilderException("Internal task to build multiple trees ends with an ERROR!", value.getT());

    // Set by TreeBuilderTask from the root element of the parsed tree.
    EName rootName = (EName) taskStatusHistory.getProperties().get("root-name");
    logger.debug("root name is '{}'", rootName.toString());
    TemplateTree templateTree = this.treeService.getTemplateTree(rootName);
    // The tree is marked built only after the task succeeded and the tree service returned the
    // tree for that name.
    templateTree.setBuilt();
    return templateTree;
  }

  //-----------------------------------------------------------------------------------------

  public Path getFilePath() {
    return this.filePath;
  }
}
