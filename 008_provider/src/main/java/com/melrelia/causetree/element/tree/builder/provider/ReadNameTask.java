/*
 * Reads only the root element's name from a tree XML file, as a task run by the task service,
 * without building the tree. execute resolves a relative path against the project through the
 * builder's system service, opens the stream and passes it to readNameFromXML. readNameFromXML
 * asks the builder's fast XML reader for the core:root/@name value and parses it into an EName. A
 * file that can't be read ends the task with an ERROR status. A name that is missing or can't be
 * parsed is only logged and yields a null name.
 */
package com.melrelia.causetree.element.tree.builder.provider;

import com.melrelia.common.system.api.SystemServiceException;
import com.melrelia.common.task.api.Task;
import com.melrelia.common.task.api.TaskStatus;
import com.melrelia.common.task.api.TaskStatusHistory;
import com.melrelia.common.task.api.TaskStatusType;
import com.melrelia.common.utils.EName;
import com.melrelia.common.utils.ElementNameException;
import com.melrelia.xmlfastreader.api.XMLFastReaderException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReadNameTask extends Task
{
  private static final Logger LOGGER = LoggerFactory.getLogger(ReadNameTask.class);
  /**
   * Builder whose system service and fast XML reader this task uses; its package-private fields
   * are read directly.
   */
  private TreeBuilderImpl treeBuilder;
  /**
   * Replaced by its absolute form on the first run, so a later run skips the resolution.
   */
  private Path            filePath;

  public ReadNameTask(TreeBuilderImpl treeBuilder, Path filePath, long id) {
    super(id);
    this.treeBuilder = treeBuilder;
    this.filePath = filePath;
  }

  //-----------------------------------------------------------------------------------------

  @Override
  protected TaskStatusHistory execute() {
    InputStream stream = null;
    TaskStatusHistory taskStatusHistory = new TaskStatusHistory();
    try {
      if (!filePath.isAbsolute())
        filePath = treeBuilder.system.getAbsoluteToProjectPath(filePath);
      stream = treeBuilder.system.readStream(filePath);
      // A null stream and a stream that reports no bytes ready both count as no content and end
      // the task with a single ERROR status.
      if (stream == null || stream.available() == 0) {
        TaskStatus taskStatus = new TaskStatus(TaskStatusType.ERROR, "No content found for path: " + filePath);
        taskStatusHistory.add(taskStatus);
        return taskStatusHistory;
      }
      EName rootName = readNameFromXML(stream);
      // On success no status entry is added; the name is returned only as the root-name property.
      taskStatusHistory.getProperties().put("root-name", rootName);
    }
    catch (SystemServiceException ex) {
      TaskStatus taskStatus = new TaskStatus(TaskStatusType.ERROR, "SystemServiceException", ex);
      taskStatusHistory.add(taskStatus);
      return taskStatusHistory;
    }
    catch (IOException ex) {
      TaskStatus taskStatus = new TaskStatus(TaskStatusType.ERROR, "IOException", ex);
      taskStatusHistory.add(taskStatus);
      return taskStatusHistory;
    }
    finally {
      // closeQuietly swallows errors on close, so closing never replaces the status already
      // recorded.
      if (stream != null)
        IOUtils.closeQuietly(stream);
    }
    return taskStatusHistory;
  }

  //-----------------------------------------------------------------------------------------

  private EName readNameFromXML(InputStream causetreeXMLStream) {

    // The same key is used in the query and to look up the result map.
    String rootNamePath = "core:root/@name";
    
    Map<String, Map<Integer, String>> resultMap = null;
    Map<Integer, String>              valueMap  = null;
    
    String[] attributes = new String[] { rootNamePath };
    try {
      resultMap = this.treeBuilder.xmlFastReader.getValuesFromSAX(causetreeXMLStream, attributes);
      valueMap = resultMap.get(rootNamePath);
      if (valueMap == null)
        return null;
      // Only the value stored under index 0 is used; any other entries are ignored.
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
      // A name whose number part is above zero, e.g. 1, is rejected; only a number of 0 or below
      // passes.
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
