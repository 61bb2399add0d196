package com.melrelia.causetree.element.factory.provider;

import com.melrelia.causetree.element.api.BranchCompositionException;
import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.api.TreeElement;
import com.melrelia.causetree.element.factory.provider.background.BackgroundElement;
import com.melrelia.causetree.element.factory.provider.branch3d.Branch3DElement;
import com.melrelia.causetree.element.factory.provider.canvas.CanvasElement;
import com.melrelia.causetree.element.factory.provider.group3d.Group3DElement;
import com.melrelia.causetree.element.factory.provider.render.RenderElement;
import com.melrelia.causetree.element.factory.provider.root.RootElement;
import com.melrelia.causetree.element.tree.api.ElementTableException;
import com.melrelia.common.utils.ElementPath;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.j3d.aviatrix3d.ApplicationUpdateObserver;
import org.j3d.aviatrix3d.SceneGraphObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for elements that are backed by an object of the 3D scene graph
 */
public abstract class Abstract3DElement extends AElement implements ApplicationUpdateObserver {
   private static final Logger LOGGER = LoggerFactory.getLogger(Abstract3DElement.class);
   public static final String NAMESPACE = "core3d";
   protected boolean isNodeBoundsDirty = false;
   protected boolean isNodeDataDirty = false;
   private RenderElement renderElement = null;
   private Branch3DElement branchElement;
   private SceneGraphObject sceneGraphObject;
   private BackgroundElement backgroundElement;

   /**
    * The object is kept only if it is a SceneGraphObject; no user data is attached here, unlike
    * setSceneGraphObject, until branchComposing.
    */
   public Abstract3DElement(ElementFactoryImpl factory, ElementPath elementPath, ElementType elementType, Object object) {
      super(factory, elementPath, elementType);
      if (object instanceof SceneGraphObject) {
         sceneGraphObject = (SceneGraphObject) object;
      }
   }

   public SceneGraphObject getSceneGraphObject() {
      return sceneGraphObject;
   }

   public void setSceneGraphObject(SceneGraphObject sceneGraphObject) {
      this.sceneGraphObject = sceneGraphObject;
      // The user data lets a scene graph object be traced back to its element path.
      if (sceneGraphObject != null) {
         sceneGraphObject.setUserData(buildUserData());
      }
   }

   /**
    * @return render element, seek for parent till find the render element, if one of element is a RootElement, then the
    *         search goes on at its linked parent {@link RootElement#getLinkedParent()}
    */
   public RenderElement getRenderElement() {
      // Cached after the first success; a null result is not cached, so later calls search again.
      if (renderElement == null) {
         Element element = this;
         while (element != null && !(element instanceof RenderElement)) {
            TreeElement parent = element.getTreeElement().getParent();
            if (parent == null) {
               // reached the top without a render element
               return null;
            } else {
               element = parent.getElement();
            }
            // Crossing a RootElement jumps to its linked parent, so the search goes on in the
            // enclosing tree.
            if (element != null && element instanceof RootElement) {
               element = ((RootElement) element).getLinkedParent();
            }
         }
         // The loop ends at a RenderElement or with a null element, from a tree element without
         // element or a root without linked parent.
         if (element != null) {
            renderElement = (RenderElement) element;
         }
         if (renderElement == null) {
            LOGGER.warn("render element is still null at element '" + treeElement.getElementPath() + "'");
         }
      }
      return renderElement;
   }

   /**
    * @return the first {@link CanvasElement} among the children of the render element
    */
   public CanvasElement getCanvasElement() {
      RenderElement renderElement = getRenderElement();
      if (renderElement != null) {
         for (TreeElement child : renderElement.getTreeElement().getChildren()) {
            if (child.getElement() instanceof CanvasElement) {
               return (CanvasElement) child.getElement();
            }
         }
      }
      return null;
   }

   /**
    * @return the nearest {@link Branch3DElement} among this element and its parents
    */
   public Branch3DElement getBranch3DElement() {
      if (branchElement == null) {
         Element element = this;
         while (element != null && !(element instanceof Branch3DElement)) {
            // Reaching the top without a Branch3DElement returns null.
            TreeElement parent = element.getTreeElement().getParent();
            if (parent == null) {
               return null;
            }
            element = parent.getElement();
            if (element != null && element instanceof RootElement) {
               element = ((RootElement) element).getLinkedParent();
            }
         }
         branchElement = (Branch3DElement) element;
      }
      return branchElement;
   }

   /**
    * @return the first {@link BackgroundElement} of the tree ({@link #getTree()}), cached after it was found once
    */
   public BackgroundElement getBackgroundElement() {
      if (backgroundElement == null) {
         try {

            // The first BackgroundElement in list order is cached; if none is found, null is
            // returned and the next call scans again.
            final List<TreeElement> treeElements = getTree().getTreeElementList();
            for (Element element : TreeElementImpl.getElements(treeElements)) {
               if (element != null && element instanceof BackgroundElement) {
                  backgroundElement = (BackgroundElement) element;
                  return backgroundElement;
               }
            }
         } catch (ElementTableException ex) {
            LOGGER.error("Exception by get background element", ex);
         }
      } else {
         return backgroundElement;
      }
      return null;
   }
   
   /**
    * @return the element if it is a child of {@link Group3DElement} or one of his parents
    */
   protected Group3DElement getGroup3DElement() {
      LOGGER.debug("getGroup3DElement()");
      Element element = this;
      // Expects a Group3DElement above this element; the loop has no other exit.
      while (!(element instanceof Group3DElement)) {
         TreeElement treeElement = element.getTreeElement().getParent();
         element = treeElement.getElement();
      }
      LOGGER.debug("found Group3DElement:'" + element.getName() + "'");
      return (Group3DElement) element;
   }
   
   @Override
   public void branchComposing() throws BranchCompositionException {
      RenderElement renderElement = getRenderElement();
      if (renderElement != null) {
         LOGGER.debug("set '" + getTreeElement().getElementPath() + "' as a observer to the render element");
         try {
            // Subclasses can add more observers through getApplicationUpdateObserverMap; keys are
            // element path strings.
            HashMap<String, ApplicationUpdateObserver> observerMap = new HashMap<>();
            getApplicationUpdateObserverMap(observerMap);
            renderElement.addApplicationUpdateObserver(observerMap);
         } catch (Exception ex) {
            LOGGER.error("Exception by setting '" + getTreeElement().getElementPath() + "' as a observer", ex);
         }
      }
      // Attaches fresh user data carrying the current element path.
      if (sceneGraphObject != null) {
         sceneGraphObject.setUserData(buildUserData());
      }
   }

   @Override
   public void branchDecomposing() throws BranchCompositionException {
      if (sceneGraphObject != null) {
         // Clears the path on the existing user data instead of replacing it, so holders of that
         // object see the element has gone.
         final UserData userData = (UserData) sceneGraphObject.getUserData();
         if (userData != null) {
            userData.elementPath = null;
         }
      }
      RenderElement renderElement = getRenderElement();
      if (renderElement != null) {
         LOGGER.debug("remove '" + treeElement.getElementPath() + "' as a observer from the render element");
         try {
            HashMap<String, ApplicationUpdateObserver> observerMap = new HashMap<>();
            // The map is rebuilt the same way as in branchComposing, so the same keys are removed.
            getApplicationUpdateObserverMap(observerMap);
            renderElement.removeApplicationUpdateObserver(observerMap);
         } catch (Exception ex) {
            LOGGER.error("Exception by setting '" + treeElement.getElementPath() + "' as a observer", ex);
         }
      }
   }

   /**
    * @return true if the render element exists and its renderer is enabled
    */
   public boolean isRendererEnabled() {
      final RenderElement renderElement = getRenderElement();
      if (renderElement == null) {
         return false;
      }
      return renderElement.isRendererEnabled();
   }

   /**
    * Puts the update observers of this element into the given map, keyed by element path.
    */
   protected void getApplicationUpdateObserverMap(Map<String, ApplicationUpdateObserver> observerMap) {
      // Overrides must produce the same keys on every call, since adding and removing both rely on
      // them.
      observerMap.put(treeElement.getElementPath().toString(), this);
   }

   /**
    * @see org.j3d.aviatrix3d.ApplicationUpdateObserver#appShutdown()
    */
   @Override
   public void appShutdown() {
      // Left empty
   }

   /**
    * @see org.j3d.aviatrix3d.ApplicationUpdateObserver#updateSceneGraph()
    */
   @Override
   public void updateSceneGraph() {
   }

   /**
    * passes the given {@link NodeElement} to every group element of the list
    * 
    * @param group3DElementList
    *           the group elements to update
    * @param node
    *           the node element to pass, nothing happens if it is null
    */
   protected void updateNodeAtGroup3DElement(List<IGroup3DElement> group3DElementList, NodeElement node) {
      for (IGroup3DElement group3DElement : group3DElementList) {
         // With a null node the loop calls nothing.
         if (node != null) {
            group3DElement.updateChildNodeElement(node);
         }
      }
   }

   protected UserData buildUserData() {
      return new UserData(elementType, treeElement.getElementPath());
   }
   
   /**
    * data attached to a scene graph object to find the element it belongs to
    */
   public static class UserData {

      /**
       * the elementType of the element
       */
      public ElementType elementType;
      /**
       * the path to the element, set to null when the branch is decomposed
       */
      public ElementPath elementPath;
      private Map<String, Object> additionalData = new HashMap<>();

      public UserData(ElementType elementType, ElementPath elementPath) {
         this.elementType = elementType;
         this.elementPath = elementPath;
      }

      /**
       * adding additional data to the dictionary, if the given key exist already in the dictionary, then the old data will be replaced
       * 
       * @param key
       *           the key for given object
       * @param value
       *           any user data which will store in a map
       * @return the previous value for the key, or {@code null} if there was none
       */
      public Object addDictionaryEntry(String key, Object value) {
         return additionalData.put(key, value);
      }

      /**
       * @param key
       *           the key for the object data, which will be return
       * @return the value by given key
       */
      public Object getDictionaryValue(String key) {
         return additionalData.get(key);
      }

      /**
       * @return a new {@link UserData} object with the same element type and path, without the {@link #additionalData}
       */
      public UserData copy() {
         // The new object starts with an empty dictionary; the additional data is not carried
         // over.
         return new UserData(elementType, elementPath);
      }

      @Override
      public String toString() {
         return "UserData [elementType=" + elementType + ", elementPath=" + elementPath + "]";
      }
   }
}
