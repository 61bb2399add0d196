/*
 * Builds a tree from a tree XML file as a task that the task service runs for TreeBuilderImpl.
 * execute resolves and opens the file through the builder's system service and streams it through
 * a TreeSaxHandler, which assembles the tree. It then stores the root element's name as the
 * root-name property and attaches metadata that points at the file's folder. It also registers
 * each activated message of each connection with the message event bus. On success the returned
 * history ends with OK; on failure it ends with an ERROR named after the exception class, and
 * TreeBuilderImpl checks that last entry. readNameFromXML reads only the root name through the
 * fast XML reader, without a full parse.
 */
package com.melrelia.causetree.element.tree.builder.provider;

import com.melrelia.causetree.element.api.MessageConnection;
import com.melrelia.causetree.element.tree.api.ElementTableException;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.causetree.element.tree.api.TreeMetaData;
import com.melrelia.causetree.element.tree.api.TreeServiceException;
import com.melrelia.common.system.api.SystemServiceException;
import com.melrelia.common.task.api.Task;
import com.melrelia.common.task.api.TaskStatus;
import com.melrelia.common.task.api.TaskStatusHistory;
import com.melrelia.common.task.api.TaskStatusType;
import com.melrelia.common.utils.EName;
import com.melrelia.common.utils.ElementNameException;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.xmlfastreader.api.XMLFastReaderException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class TreeBuilderTask extends Task
{
  private static final Logger LOGGER = LoggerFactory.getLogger(TreeBuilderTask.class);
  /**
   * Supplies the system, tree and message services this task uses, read from its package-private
   * fields.
   */
  private TreeBuilderImpl treeBuilder;
  /**
   * Replaced by its absolute form during execute; its parent becomes the tree's project home.
   */
  private Path            filePath;

  public TreeBuilderTask(TreeBuilderImpl treeBuilder, Path filePath, long id) {
    super(id);
    this.treeBuilder = treeBuilder;
    this.filePath = filePath;
  }

  //-----------------------------------------------------------------------------------------

  protected TaskStatusHistory execute() {
    InputStream stream = null;
    TreeSaxHandler handler = null;
    TaskStatusHistory taskStatusHistory = new TaskStatusHistory();
    try {
      if (!filePath.isAbsolute())
        filePath = this.treeBuilder.system.getAbsoluteToProjectPath(filePath);
      stream = this.treeBuilder.system.readStream(filePath);
      // A null stream and a stream that reports no bytes ready are both reported as no content,
      // before any parsing starts.
      if (stream == null || stream.available() == 0) {
        TaskStatus taskStatus = new TaskStatus(TaskStatusType.ERROR, "No content found for path: " + filePath);
        taskStatusHistory.add(taskStatus);
        return taskStatusHistory;
      }
      // A new factory is made on each run, so the disabled features apply to this parse only.
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // do not resolve external entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      // The handler is declared outside the try so that the SAX failure branch can still reach the
      // tree it built before the failure.
      handler = new TreeSaxHandler(treeBuilder);
      SAXParser parser = factory.newSAXParser();
      parser.parse(stream, handler);
      // Closing here releases the file as soon as parsing ends; the finally block closes it again,
      // quietly.
      stream.close();

      Tree tree = handler.getTree();
      // A document without a root element can still parse, so a missing root is checked here and
      // reported as an ERROR.
      if (tree.getRootTreeElement() == null) {
        TaskStatus taskStatus = new TaskStatus(TaskStatusType.ERROR, "No root element found");
        taskStatusHistory.add(taskStatus);
        return taskStatusHistory;
      }
      EName rootName = tree.getRootTreeElement().getName();
      taskStatusHistory.getProperties().put("root-name", rootName);
      // The project home is the file's folder, e.g. /p/trees for /p/trees/a.xml, so relative paths
      // in the tree resolve beside the file.
      TreeMetaData projectMetaData = new TreeMetaDataImpl(filePath.getParent());
      tree.setTreeMetaData(projectMetaData);
      // Each activated message name is mapped to its connection's destination, with one
      // registration per message per connection.
      for (MessageConnection connection : tree.getMessageConnections())
        for (VName messageName : connection.getActivatedMessages())
          this.treeBuilder.messageEventbusService.addMessageDestination(messageName, connection.getDestination());
      LOGGER.debug("Root element with name '" + tree.getRootTreeElement().getName() + "' found");
      // On success this OK entry is the last one in the history, which is the entry
      // TreeBuilderImpl checks.
      taskStatusHistory.add(new TaskStatus(TaskStatusType.OK, "Tree built from path: " + filePath));
    }
    catch (SAXException ex) {
      TaskStatus taskStatus = new TaskStatus(TaskStatusType.ERROR, "SAXException", ex);
      taskStatusHistory.add(taskStatus);
      // The tree registered before the failure is removed, so the build can be retried.
      try {
        // The partial tree is identified for the tree service by the name of its root element.
        if (handler != null && handler.getTree() != null)
          this.treeBuilder.treeService.deleteTemplateTree(handler.getTree().getRootTreeElement().getName());
      }
      catch (TreeServiceException | ElementTableException e) {
        LOGGER.error("cannot remove the tree of the failed build", e);
      }
      return taskStatusHistory;
    }
    catch (SystemServiceException ex) {
      TaskStatus taskStatus = new TaskStatus(TaskStatusType.ERROR, "SystemServiceException", ex);
      taskStatusHistory.add(taskStatus);
      return taskStatusHistory;
    }
    catch (ParserConfigurationException ex) {
      TaskStatus taskStatus = new TaskStatus(TaskStatusType.ERROR, "ParserConfigurationException", ex);
      taskStatusHistory.add(taskStatus);
      return taskStatusHistory;
    }
    catch (IOException ex) {
      TaskStatus taskStatus = new TaskStatus(TaskStatusType.ERROR, "IOException", ex);
      taskStatusHistory.add(taskStatus);
      return taskStatusHistory;
    }
    catch (ElementTableException ex) {
      TaskStatus taskStatus = new TaskStatus(TaskStatusType.ERROR, "ElementTableException", ex);
      taskStatusHistory.add(taskStatus);
      return taskStatusHistory;
    }
    finally {
      if (stream != null)
        IOUtils.closeQuietly(stream);
    }
    return taskStatusHistory;
  }

  //-----------------------------------------------------------------------------------------

  private EName readNameFromXML(InputStream causetreeXMLString) {

    // The same key is used in the query and to read the result map.
    String rootNamePath = "core:root/@name";
    
    Map<String, Map<Integer, String>> resultMap = null;
    Map<Integer, String>              valueMap  = null;
    
    String[] attributes = new String[] { rootNamePath };
    try {
      resultMap = this.treeBuilder.xmlFastReader.getValuesFromSAX(causetreeXMLString, attributes);
      valueMap = resultMap.get(rootNamePath);
      if (valueMap == null)
        return null;
      // Only the value stored under index 0 is used.
      String rootNameString = valueMap.get(0);
      LOGGER.debug("root name is '" + rootNameString + "'");

      if (rootNameString == null || rootNameString.equals(""))
        return null;
      
      EName rootName = null;
      try {
        rootName = new EName(rootNameString);
      }
      catch (ElementNameException ex) {
        LOGGER.error("ElementNameException: ", ex);
        return null;
      }
      // A name whose number part is above zero is rejected, so only an unnumbered name is
      // returned.
      if (rootName.getNumber() > 0) {
        LOGGER.error("the root element name may not have a number part");
        return null;
      }
      return rootName;
    }
    catch (XMLFastReaderException ex) {
      LOGGER.error("XMLFastReaderException:", ex);
      return null;
    }
  }
}
