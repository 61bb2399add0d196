/*
 * Base behaviour shared by element types. The constructor ties each element to a tree node and a
 * message handler, and subclasses change behaviour by overriding hooks such as activating,
 * deactivating, setConfigValue, allConfigValuesSet and branchComposing. setActive stores whatever
 * the activation hook returns. setConfigValues reads every defined value from the handler given to
 * setConfigHandler, offers it to setConfigValue, then calls allConfigValuesSet. callMessage
 * handles activation commands, and executeRequest runs a task and then sends a message. equals,
 * hashCode and compareTo all rest on the tree element's hash code.
 */
package com.melrelia.causetree.element.factory.provider;

import com.melrelia.causetree.element.api.ActivationException;
import com.melrelia.causetree.element.api.BranchCompositionException;
import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.api.TreeElement;
import com.melrelia.causetree.element.tree.api.ElementTableException;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.causetree.element.tree.api.TreeMetaData;
import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageStatusEnum;
import com.melrelia.common.task.api.Task;
import com.melrelia.common.task.api.TaskStatus;
import com.melrelia.common.task.api.TaskStatusHistory;
import com.melrelia.common.task.api.TaskStatusType;
import com.melrelia.common.utils.EName;
import com.melrelia.common.utils.ElementNameException;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.ConfigHandler;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundleCollection;
import com.melrelia.valuebundle.core.ValueDefinition;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;
import com.melrelia.valuebundle.core.ValueException;

import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AElement implements Element {
   private static final Logger LOGGER = LoggerFactory.getLogger(AElement.class);
   protected final static String NAMESPACE = "core";
   public final static String NAME = "name";
   /**
    * buildValueName returns null for a rejected name, so each of these constants is null if its
    * name is invalid.
    */
   public final static VName ELEMENT_PATH = buildValueName("element-path");
   public final static VName ELEMENT_TYPE_NAME = buildValueName("element-type-name");
   public final static VName ELEMENT_TYPE_NAMESPACE = buildValueName("element-type-namespace");
   protected PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
   protected Set<Object> dirtyObjectList;
   protected boolean transientElement;
   protected ElementType elementType;
   protected String elementDescription;
   /**
    * Starts inactive and changes only through setActive.
    */
   protected boolean active = false;
   protected ConfigHandler valueHandler;
   /**
    * Supplies the tree, task and system services used by getTree, executeRequest and
    * convertToPath.
    */
   public ElementFactoryImpl factory;
   protected EName name;
   /**
    * Created once in the constructor; hashCode, equals and compareTo derive from this object, so
    * elements on the same tree node compare equal.
    */
   protected TreeElement treeElement;
   protected MessageHandler messageHandler;
   
   /**
    * The tree node is built from the parent path plus this element, and the name comes from the
    * last part of the path; a later setName does not change the tree node's path.
    */
   public AElement(ElementFactoryImpl factory, ElementPath elementPath, ElementType elementType) {
      this.factory = factory;
      this.name = elementPath.getName();
      this.elementType = elementType;
      treeElement = new TreeElementImpl(elementPath.getParentElementPath(), this);
      messageHandler = new MessageHandler(factory, this);
   }

   /**
    * @param nameString
    *           the name as string
    * @return this methods build an object of VName for a given String, or null if the name is invalid
    */
   public static VName buildValueName(String nameString) {
      // Logs and returns null instead of throwing, so callers get null for an invalid name.
      try {
         return new VName(nameString);
      } catch (ValueException ex) {
         LOGGER.error("ValueException:", ex);
      }
      return null;
   }

   /**
    * @param nameString
    *           the name as string
    * @return this methods build an object of EName for a given String, or null if the name is invalid
    */
   public static EName buildElementName(String nameString) {
      // Same pattern as buildValueName: an invalid name is logged and yields null.
      try {
         return new EName(nameString);
      } catch (ElementNameException ex) {
         LOGGER.error("ElementNameException:", ex);
      }
      return null;
   }

   public TreeElement getTreeElement() {
      return treeElement;
   }

   public Tree getTree() {
      // The root name of this element's path selects the template tree, and the root name's number
      // selects the tree instance within that template.
      final EName rootName = treeElement.getElementPath().getRootName();
      return factory.treeService.getTemplateTree(rootName).getTree(rootName.getNumber());
   }

   /**
    * Same lookup as getTree(), but for the root of the given path rather than this element's path.
    */
   public Tree getTree(ElementPath elementPath) {
      final EName rootName = elementPath.getRootName();
      return factory.treeService.getTemplateTree(rootName).getTree(rootName.getNumber());
   }

   /**
    * @return boolean - transient Element
    */
   final public boolean isTransient() {
      return transientElement;
   }

   final public void setTransience(boolean transientObject) {
      this.transientElement = transientObject;
   }

   /**
    * @return the names of the element
    */
   @Override
   final public EName getName() {
      return name;
   }

   public final void setName(EName name) {
      this.name = name;
   }

   /**
    * @return elementType
    */
   @Override
   final public ElementType getElementType() {
      return elementType;
   }

   public boolean isActive() {
      return active;
   }

   /**
    * The new state is whatever the hook returns, not the requested flag; for example, a subclass
    * whose activating() returns false stays inactive after setActive(true).
    */
   public void setActive(boolean active) throws ActivationException {
      boolean elementResponseActive = this.active;
      LOGGER.debug("element '" + getName() + "' will set active '" + active + "'");
      if (active) {
         try {
            elementResponseActive = activating();
         } catch (Exception ex) {
            throw new ActivationException("Exception by activating element: " + getName(), ex);
         }
      } else {
         try {
            elementResponseActive = deactivating();
         } catch (Exception ex) {
            throw new ActivationException("Exception by deactivating element: " + getName(), ex);
         }
      }
      // If a hook throws, the exception propagates before this line, so active keeps its previous
      // value.
      this.active = elementResponseActive;
   }

   /**
    * Default hooks report success, so with no override the state simply follows the request: true
    * on activation, false on deactivation.
    */
   protected boolean activating() {
      return true;
   }

   protected boolean deactivating() {
      return false;
   }

   /**
    * Empty hook for subclasses that must attach to their branch when it is composed;
    * branchDecomposing is its counterpart.
    */
   public void branchComposing() throws BranchCompositionException {
   }

   public void branchDecomposing() throws BranchCompositionException {
   }

   /**
    * if one of the following pre-defined messages was sent, this methods make control activities:
    * <ul>
    * <li>{@code element-active-command}: activates or deactivates the tree, the branch or this leaf element</li>
    * </ul>
    */
   @Override
   public MessageStatusEnum callMessage(Message message) {
      // Only element-active-command is handled; its boolean "active" value is unboxed, so a
      // missing value would throw.
      if(message.getName().equals(VName.parse("element-active-command")) ){
         final VName valueName = VName.parse("active");
         final boolean value = (boolean)message.getValueBundle().getValue(valueName);
         try {
            final ElementType type = getElementType();
            // Root types switch the whole tree, leaf types only themselves, and any other type
            // switches its branch through the tree.
            if(type.isRootType()){
               getTree().setActive(value);
            }else if(type.isLeafType()){
               setActive(value);
            }else{
               getTree().setActive(getTreeElement(), value);
            }
         } catch (ActivationException ex) {
            // Activation failures are only logged; the sender learns nothing of them through the
            // return value.
            LOGGER.error("ActivationException", ex);
         } catch (ElementTableException ex) {
            LOGGER.error("ElementTableException", ex);
         }
      }
      // Returned for every message, including a handled activation command.
      return MessageStatusEnum.NO_MESSAGE_REGISTRED;
   }
   
   public MessageHandler getMessageHandler() {
      return messageHandler;
   }

   /**
    * if there is a public method named "send" plus the camel-cased event name, then we will call it
    * 
    * @param activatedMessageName
    *           the event name from which the method name is built
    */
   public void sendActivatedMessage(VName activatedMessageName) {
      // Builds "send" plus the camel-cased message name; for example, "value-changed" splits into
      // "value" and "changed" and becomes "sendValueChanged".
      String firstLetter = null;
      final String[] eventNameParts = activatedMessageName.toString().split("-");
      final StringBuffer buffer = new StringBuffer();
      for (final String part : eventNameParts) {
         // An empty part, as from two adjacent hyphens, makes substring throw
         // StringIndexOutOfBoundsException, which none of the catch blocks handle.
         firstLetter = part.substring(0, 1);
         firstLetter = firstLetter.toUpperCase();
         buffer.append(firstLetter + part.substring(1));
      }
      final String wantedMethodName = "send" + buffer.toString();
      LOGGER.debug("call message send method: '" + wantedMethodName + "' at element:'" + getName() + "'");
      // Declared outside the try block so each catch block can log which method was being handled.
      String methodName = null;
      try {
         final Class<? extends AElement> elementClass = this.getClass();

         // getMethods includes inherited public methods, and the match ignores case.
         final Method[] methods = elementClass.getMethods();
         for (final Method method : methods) {
            methodName = method.getName();
            if (methodName.equalsIgnoreCase(wantedMethodName)) {
               LOGGER.debug("found method: '" + methodName + "'");
               // Its the right one.
               method.invoke(this);
               // Stops after the first match, so at most one method is invoked.
               return;
            }
         }
         LOGGER.warn("no method with name: '" + wantedMethodName + "' found");
      } catch (IllegalAccessException ex) {
         LOGGER.error("IllegalAccessException: " + methodName, ex);
      } catch (IllegalArgumentException ex) {
         LOGGER.error("IllegalArgumentException: " + methodName, ex);
      } catch (InvocationTargetException ex) {
         LOGGER.error("InvocationTargetException: " + methodName, ex);
      } catch (NullPointerException ex) {
         LOGGER.error("NullPointerException: " + methodName, ex);
      }
   }

   /**
    * executing a request for this element. After the task execution finished successfully it will send the message
    */
   protected void executeRequest(Message message, Task task) {
      // Waits up to the message's timeout, in milliseconds, for the task result.
      final Future<TaskStatusHistory> submit = factory.taskService.submit(task);
      TaskStatusHistory taskStatusHistory = null;
      try {
         taskStatusHistory = submit.get(message.getTimeout(), TimeUnit.MILLISECONDS);
      } catch (InterruptedException ex) {
         LOGGER.error("InterruptedException:", ex);
         // Restores the interrupt flag that catching InterruptedException clears.
         Thread.currentThread().interrupt();
      } catch (ExecutionException ex) {
         LOGGER.error("ExecutionException:", ex);
      } catch (TimeoutException ex) {
         LOGGER.error("TimeoutException:", ex);
      }
      // Failure, interruption or timeout all leave the history null, and then no message is sent.
      if (taskStatusHistory == null) {
         return;
      }

      // ceilingEntry(0L) picks the entry with the smallest key that is zero or greater; the
      // message is sent only if that status is OK.
      final Map.Entry<Long, TaskStatus> entry = taskStatusHistory.getHistory().ceilingEntry(0L);
      if (entry.getValue().getType().equals(TaskStatusType.OK)) {
         messageHandler.sendMessage(message);
      }
   }

   @Override
   public boolean equals(Object object) {
      // Any AElement with the same hash code counts as equal; hashCode comes from the tree
      // element.
      if (object instanceof AElement) {
         int objectHash = object.hashCode();
         int thisHash = hashCode();
         if (objectHash == thisHash) {
            return true;
         }
      }
      return false;
   }

   @Override
   public int compareTo(Element obj) {
      // Orders by hash code; for example, this element's hash 7 against an argument's hash 5
      // returns 1.
      if (obj.hashCode() > hashCode()) {
         return -1;
      } else if (obj.hashCode() < hashCode()) {
         return 1;
      }
      return 0;
   }

   public void setConfigValues(ValueBundleCollection valueBundleCollection) {
      // A null collection returns before allConfigValuesSet, so that hook runs only when values
      // were processed.
      if (valueBundleCollection == null) {
         LOGGER.error("value bundle map is null");
         return;
      }
      LOGGER.debug("load values at element: " + getTreeElement().getElementPath());
      for (ValueDefinitionBundle valueDefinitionBundle : valueBundleCollection.getValueDefinitionBundles()) {
         for (ValueDefinition valueDefinition : valueDefinitionBundle.getValueDefinitions()) {
            // The collection supplies only the definitions; the values come from valueHandler, so
            // setConfigHandler must be called before this method.
            final Serializable value = valueHandler.getValue(valueDefinitionBundle.getName(), valueDefinition.getName());
            String valueString = ConfigHandler.getValueAsString(valueDefinition, value);
            LOGGER.debug("load value definition '" + valueDefinitionBundle.getName() + ":" + valueDefinition.getName()+ "' at element '"+ name + "' of type '" + getElementType().getName() + "' with value: "
                  + valueString);
            // Each value refused by setConfigValue is logged as an error, but the loop continues
            // with the remaining values.
            if (!setConfigValue(valueDefinitionBundle.getName(), valueDefinition.getName(), value)) {
               LOGGER.error("No value '{}:{}' found for element '{}'", valueDefinitionBundle.getName(), valueDefinition.getName(),
                     getTreeElement().getElementPath());
            }
         }
      }
      // Runs once, after every definition has been offered.
      allConfigValuesSet();
   }

   /**
    * @param bundleName
    * @param name
    * @param newValue
    * @return true if the value was set at this element
    */
   protected boolean setConfigValue(VName bundleName, VName name, Serializable newValue) {
      // The default accepts nothing, so without an override every configured value is logged as
      // not found.
      return false;
   }

   public void setConfigHandler(ConfigHandler valueHandler) {
      this.valueHandler = valueHandler;
   }

   public ConfigHandler getConfigHandler() {
      return valueHandler;
   }

   /**
    * Hook called after setConfigValues has offered all values, for work that needs the complete
    * configuration.
    */
   protected void allConfigValuesSet() {
   }

   @Override
   public void saveElement() {        
   }

   @Override
   public void childAdded(Element child) {
      // The tree-change notifications below only log by default; subclasses override the ones they
      // react to.
      LOGGER.debug("childAdded()");
   }

   @Override
   public void childRemoved(Element child) {
      LOGGER.debug("childRemoved()");
   }

   @Override
   public void parentAdded(Element parent) {
      LOGGER.debug("parentAdded()");
   }

   @Override
   public void parentRemoved(Element parent) {
      LOGGER.debug("parentRemoved()");
   }

   @Override
   public void addLinkedElements(Collection<Element> linkedElementList) {
      LOGGER.debug("addLinkedElements()");      
   }

   @Override
   public void removeLinkedElements(Collection<Element> linkedElementList) {
      LOGGER.debug("removeLinkedElements()");      
   }

   @Override
   public void addLinkedParent(Element linkedParent) {
      LOGGER.debug("addLinkedParent()");
   }

   @Override
   public void removeLinkedParent(Element linkedParent) {
      LOGGER.debug("removeLinkedParent()");
   }

   public int hashCode() {
      // Delegates to the tree element, which fixes this element's identity for equals and
      // compareTo.
      return treeElement.hashCode();
   }

   public String toString() {
      return "element[" + getTreeElement().getElementPath() + "]";
   }
   
   public Path convertToPath(URI uri) {
      // An absolute URI is converted directly; only relative URIs need the tree metadata.
      if (uri.isAbsolute()) {
         return Paths.get(uri);
      } else {
         final TreeMetaData projectMetaData = this.getTree().getTreeMetaData();
         if (projectMetaData != null) {
            final String path = uri.getPath();
            // A leading "@" names a system configuration variable; for example, "@home/data/a.txt"
            // looks up "@home" and returns that value joined with "data/a.txt".
            if (path.startsWith("@")) {
               final int slashIndex = path.indexOf("/");
               String systemConfig = null;
               String restPath = null;
               // Without a slash, both the variable key and the remaining path stay null.
               if (slashIndex > 0) {
                  systemConfig = path.substring(0, slashIndex);
                  restPath = path.substring(slashIndex + 1);
               }
               LOGGER.debug("system variable: " + systemConfig);
               final String systemValue = factory.systemService.getSystemConfig().getString(systemConfig);
               if (systemValue != null) {
                  final Path newPath = Paths.get(systemValue, restPath);
                  LOGGER.debug("Searched newPath: " + newPath);
                  return newPath;
               }

               // An unknown variable is reported as a NullPointerException with the variable name.
               throw new NullPointerException("Cannot get path for variable '" + systemConfig + "' at configuration!");
            } else {
               // Other relative paths are resolved against the tree metadata.
               final Path paramFile = projectMetaData.getAbsolutePath(Paths.get(path));
               return paramFile;
            }
         }
         throw new NullPointerException("TreeMetaData is null");
      }
   }
   
   /**
    * Converts each URI in order with convertToPath, so any exception from a single URI aborts the
    * whole array.
    */
   public Path[] convertToPaths(URI uriArray[]){
      final Path[] pathes = new Path[uriArray.length];
      for(int i = 0; i<uriArray.length; i++){
         pathes[i] = convertToPath(uriArray[i]);
      }
      return pathes;
   }
}
