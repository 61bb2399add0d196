/*
 * Turns a model file read by the MaxLoader into a branch of elements in a template tree, below the
 * path given at construction. buildGeometryBranch loads the model through the system service and
 * loads the texture files it names from the model's directory. It then walks the scene graph depth
 * first and records an element path for each node in nodeEntryList. A second pass over that list
 * builds a transformer, group3d or shape3d element for each node in visit order, so every parent
 * element exists before its children are added beneath it. Each element is made by the OSGi
 * ElementFactory service matching the core3d namespace and type name, then added to the tree and
 * composed. Shapes get geometry, appearance, material and texture elements below them, and an
 * Appearance met again is referenced through a proxy element instead of being built twice.
 */
package com.melrelia.causetree.element.factory.provider.model;

import com.melrelia.causetree.element.api.BranchCompositionException;
import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.api.TreeConnection;
import com.melrelia.causetree.element.api.TreeElement;
import com.melrelia.causetree.element.factory.api.ElementFactory;
import com.melrelia.causetree.element.factory.api.ElementFactoryException;
import com.melrelia.causetree.element.factory.provider.ElementFactoryImpl;
import com.melrelia.causetree.element.factory.provider.appearance.AppearanceElement;
import com.melrelia.causetree.element.factory.provider.group3d.Group3DElement;
import com.melrelia.causetree.element.factory.provider.proxy.ProxyElement;
import com.melrelia.causetree.element.factory.provider.shape3d.Shape3DElement;
import com.melrelia.causetree.element.factory.provider.texture.TextureElement;
import com.melrelia.causetree.element.factory.provider.transform.TransformElement;
import com.melrelia.causetree.element.tree.api.ElementTableException;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.common.system.api.SystemServiceException;
import com.melrelia.common.utils.EName;
import com.melrelia.common.utils.ElementNameException;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.ValueException;
import com.melrelia.valuebundle.core.ValueTypeException;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.j3d.aviatrix3d.Appearance;
import org.j3d.aviatrix3d.Geometry;
import org.j3d.aviatrix3d.Group;
import org.j3d.aviatrix3d.ImageTextureComponent2D;
import org.j3d.aviatrix3d.InvalidWriteTimingException;
import org.j3d.aviatrix3d.Material;
import org.j3d.aviatrix3d.Node;
import org.j3d.aviatrix3d.SceneGraphObject;
import org.j3d.aviatrix3d.Shape3D;
import org.j3d.aviatrix3d.Texture2D;
import org.j3d.aviatrix3d.TextureComponent2D;
import org.j3d.aviatrix3d.TextureUnit;
import org.j3d.aviatrix3d.TransformGroup;
import org.j3d.maths.vector.Matrix4d;
import org.j3d.renderer.aviatrix3d.loader.AVModel;
import org.j3d.renderer.aviatrix3d.loader.discreet.MaxLoader;
import org.j3d.renderer.aviatrix3d.texture.TextureCreateUtils;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The traversal state (level, pointer, childPointerMap, buildPath) lives in instance fields, and
 * buildGeometryBranch does not reset it.
 */
public class ModelLoaderFactory
{
   private static final Logger LOGGER = LoggerFactory.getLogger(ModelLoaderFactory.class);

   private static final String SHAPE3D_TYPE_NAME = "shape3d";

   private static final String TRANSFORMGROUP_TYPE_NAME = "transformer";

   private static final String GROUP3D_TYPE_NAME = "group3d";

   private static final String GEOMETRY_TYPE_NAME = "geometry";

   private static final String PROXY_TYPE_NAME = "proxy";

   private static final String APPEARANCE_TYPE_NAME = "appearance";

   private static final String MATERIAL_TYPE_NAME = "material";

   private static final String TEXTURE_TYPE_NAME = "texture";
   
   private static final String MATRIX_TYPE_NAME = "matrix";
   
   /**
    * Shared by all instances; buildGeometryBranch sets its load flags to 1 before each load.
    */
   private static MaxLoader loader = new MaxLoader();

   /**
    * Shared helper that loadImage uses for normal maps, power-of-two sizes and scaling.
    */
   private static TextureCreateUtils textureUtils = new TextureCreateUtils();
   
   /**
    * Filled by loadExternTextures with one unit per loaded texture; buildShape3DElement turns each
    * unit into a texture element below an appearance.
    */
   private List<TextureUnit> textureUnitList = new ArrayList<>(1);

   /**
    * Maps a depth in the walk to the index of the next child to visit at that depth; getSisterNode
    * clears the entry of each level it leaves.
    */
   private HashMap<Integer, Integer> childPointerMap = new HashMap<>();
   
   /**
    * Depth of the node currently visited, with the model root at 0.
    */
   private Integer level = Integer.valueOf(0);

   /**
    * Index of the current node among its parent's children; used in generated names such as
    * group_2.
    */
   private Integer pointer = Integer.valueOf(0);

   /**
    * Path of the node currently visited: addNodeToMap appends one name per node, and getSisterNode
    * drops one name for each level it climbs.
    */
   private ElementPath buildPath;

   /**
    * Name-to-object map taken from the model, searched in reverse to find names for groups and
    * transformers.
    */
   private Map<String, SceneGraphObject> namedObjectMap;

   /**
    * Nodes with their recorded paths in depth-first pre-order, consumed by the second pass of
    * buildGeometryBranch.
    */
   private List<NodeEntry> nodeEntryList;

   /**
    * Appearance elements already built, keyed by their tree path; a shape with an equal Appearance
    * gets a proxy to one of them instead.
    */
   private Map<ElementPath, AppearanceElement> appearanceMap;

   /**
    * Set once the texture units have been turned into elements, so later appearances get no
    * texture elements.
    */
   private boolean textureElementWasBuilt;

   /**
    * Paths of the texture files that loaded, in the same order as textureUnitList; converted in
    * place to relative paths when texture elements are made.
    */
   private Path[] filePathArray;
   
   /**
    * Supplies the tree service used to find template trees and the system service used to locate
    * files.
    */
   private ElementFactoryImpl factory;
   
   // ############### CONSTRACTORS #############################
   
   public ModelLoaderFactory(ElementFactoryImpl factory)
   {
      // buildPath and appearanceMap stay null with this constructor, and buildGeometryBranch uses
      // both.
      this.factory = factory;
   }
   
   public ModelLoaderFactory(ElementFactoryImpl factory, ElementPath buildPath)
   {
      this.factory = factory;
      // buildPath is the parent path; the model's root node gets its element directly below it.
      this.buildPath = buildPath;
      appearanceMap = new HashMap<>();
   }
   

// ############### PUBLIC METHODS #############################   
   
   public void buildGeometryBranch(String modelFileName)
   {
      LOGGER.debug("buildGeometryBranch():" + modelFileName);
      loader.setLoadFlags(1);
      AVModel model = loadModel(modelFileName);
      // loadModel returns null for an empty name or a failed read, and that ends the build here.
      if (model == null)
      {
         LOGGER.error("model is null");
         throw new NullPointerException("model is null");
      }
      // Textures are loaded before any element is built, because building shapes reads
      // textureUnitList and filePathArray.
      loadExternTextures(model, modelFileName);
      namedObjectMap = model.getNamedObjects();
      Node node = model.getModelRoot();
      nodeEntryList = new ArrayList<>();
      String modelPartName = null;      
      // First pass: each loop turn records the current node, and getNextNode moves level, pointer
      // and buildPath to the next node in depth-first order. It returns null once the walk is back
      // at the root with no child left.
      for (; node != null; node = getNextNode(node))
      {
         LOGGER.debug("level: " + level + ", pointer: " + pointer);
         if ((node instanceof TransformGroup))
         {
            // A transformer with no name in the model is named after its child index, e.g.
            // transformer_3; modelPartName is kept for the shapes that follow.
            modelPartName = getNameAtNamedObjectMap(node);
            if (modelPartName == null)
               modelPartName = TRANSFORMGROUP_TYPE_NAME + "_" + pointer;

            LOGGER.debug("add transformer with path '" + buildPath + "/" + modelPartName + "'");
            addNodeToMap(modelPartName, node);
         }
         else if ((node instanceof Group))
         {
            modelPartName = getNameAtNamedObjectMap(node);
            if (modelPartName == null)
               modelPartName = "group_" + pointer;            
            
            LOGGER.debug("add group with path '" + buildPath + "/" + modelPartName + "'");
            addNodeToMap(modelPartName, node);
         }
         else if ((node instanceof Shape3D))
         {
            // modelPartName is the name of the last group or transformer visited, not necessarily
            // the parent. For example, after group box, a shape at child index 2 becomes
            // shape-box_2 and one at index 0 becomes shape-box; with no group seen yet the text is
            // shape-null.
            String shapeName = "shape-" + modelPartName + (pointer.intValue() > 0 ? "_" + pointer : "");
            LOGGER.debug("add shape with path '" + buildPath + "/" + shapeName + "'");
            addNodeToMap(shapeName, node);
         }
         else
         {
            LOGGER.warn("not known node:" + node.getClass());
            // A name is still added, as climbing removes one for every node.
            addNodeToMap("node_" + pointer, node);
         }
      }

      // Second pass in visit order: because entries are in pre-order, an element's parent path is
      // already in the tree when the element is added.
      for (NodeEntry nodeEntry : nodeEntryList)
      {
         ElementPath elementPath = nodeEntry.getElementPath();
         LOGGER.debug("found node:" + elementPath);

         node = nodeEntry.getNode();

         if ((node instanceof TransformGroup))
            buildTransformGroupElement((TransformGroup) node, elementPath);
         else if ((node instanceof Group))
            buildGroup3DElement((Group) node, elementPath);
         else if ((node instanceof Shape3D))
            buildShape3DElement((Shape3D) node, elementPath);
         else
            LOGGER.warn("not known node:" + node.getClass());
      }
   }  
   
// ############### PRIVAT METHODS #############################   
   
   private void addNodeToMap(String modelPartName, Node node)
   {
      // Appends the node's name to buildPath and records the node with the new path. A name that
      // EName rejects is replaced in the path by node_<pointer>, and the node is not recorded, so
      // no element is built for it.
      EName name = null;
      try
      {
         name = new EName(modelPartName);
      }
      catch(ElementNameException ex)
      {
         LOGGER.error("ElementNameException: ", ex);
         // The node is skipped, but a name is still added, as climbing removes one for every node.
         try
         {
            buildPath = buildPath.getElementPathWithAddedName(new EName("node_" + pointer));
         }
         catch(ElementNameException e)
         {
            LOGGER.error("ElementNameException: ", e);
         }
         return;
      }
      
      // The recorded path ends in this node's name; the build methods later split it into element
      // name and parent path.
      buildPath = buildPath.getElementPathWithAddedName(name);
      NodeEntry nodeEntry = new NodeEntry(buildPath, node);
      nodeEntryList.add(nodeEntry);
   }

   private Node getNextNode(Node node)
   {
      // Descends first: it reads the next child index saved for the current level (0 if none). A
      // Shape3D fails the cast to Group, and that exception, like any from getChild, is caught and
      // treated as no child.
      pointer = childPointerMap.get(level);
      if (pointer == null)
         pointer = Integer.valueOf(0);
      Node nextNode = null;
      try
      {      
         nextNode = ((Group) node).getChild(pointer.intValue());
      }
      catch(Exception ex)
      {
         nextNode = null;
      }
      if (nextNode != null)
      {
         // The next child index at this depth is saved, and the walk moves one level down.
         // Example: root R at level 0 with children A and B; visiting A stores map[0]=1 and sets
         // level to 1.
         childPointerMap.put(level, Integer.valueOf(pointer.intValue() + 1));
         level = Integer.valueOf(level.intValue() + 1);
      }
      else
      {
         nextNode = getSisterNode(node);
      }
      return nextNode;
   }

   private Node getSisterNode(Node node)
   {
      // Climbs one level per loop turn and asks the parent for the child at the index saved for
      // that level. That index already points past the child just finished, so the call yields the
      // next sibling. Each climb drops one name from buildPath, which removes the finished
      // sibling's name before the new sibling's is added.
      Node childNode = null;
      // The loop ends when a sibling is found or at level 0, where nothing is left to climb.
      while(childNode == null && level.intValue() > 0 && node != null)
      {
         // decrement level
         level = Integer.valueOf(level.intValue() - 1);         
         node = node.getParent();
         // get saved last pointer from map
         pointer = childPointerMap.get(level);
         // get next sister node
         childNode = ((Group) node).getChild(pointer.intValue());
         buildPath = buildPath.getParentElementPath();
         // clear sub branch from child pointer map
         childPointerMap.put(Integer.valueOf(level.intValue() + 1), null);
      }
      // increase sister pointer at last pointer map
      childPointerMap.put(level, Integer.valueOf(pointer.intValue() + 1));
      // set new level
      level = Integer.valueOf(level.intValue() + 1);
      // Continuing the example: after leaf A, level drops to 0 and R.getChild(1) gives B. map[0]
      // becomes 2 and level returns to 1. If R had no second child, null would be returned and the
      // walk would end.
      return childNode;
   }
   
   
   private void buildTransformGroupElement(TransformGroup transformGroup, ElementPath elementPath)
   {
      LOGGER.debug("###### BUILD TRANSFORMGROUP with path '" + elementPath + "'");

      // The last name of the recorded path becomes the element name, and the rest is the parent
      // the element is added below.
      String modelPartName = elementPath.getName().toString();
      ElementPath buildPath = elementPath.getParentElementPath();

      TransformElement transformElement = null;
      transformElement = (TransformElement) buildElement(modelPartName, buildPath, "core3d", TRANSFORMGROUP_TYPE_NAME, transformGroup);
      // The path is read back from the built element, because buildElement returns null when
      // factory lookup, tree insertion or composition fails.
      buildPath = (transformElement != null) ? transformElement.getTreeElement().getElementPath() : null;

      if (buildPath == null)
      {
         LOGGER.error("transformGroup group element path is null");
         return;
      }
      
      LOGGER.debug("###### BUILD MATRIX with name '" + modelPartName + "'");
      
      Matrix4d matrix = new Matrix4d();
      // The node's current transform is copied into a new matrix and stored as a child element
      // named <name>.matrix below the transformer element.
      transformGroup.getTransform(matrix);
      
      buildElement(modelPartName + "." + MATRIX_TYPE_NAME, buildPath, "core3d", MATRIX_TYPE_NAME, matrix);
   }
   
   private void buildGroup3DElement(Group group, ElementPath elementPath)
   {
      LOGGER.debug("###### BUILD GROUP3D with path '" + elementPath + "'");

      String modelPartName = elementPath.getName().toString();
      ElementPath buildPath = elementPath.getParentElementPath();

      Group3DElement groupElement = null;
      groupElement = (Group3DElement) buildElement(modelPartName, buildPath, "core3d", GROUP3D_TYPE_NAME, group);
      // Nothing is built below a group here; its children come from their own entries in
      // nodeEntryList.
      buildPath = (groupElement != null) ? groupElement.getTreeElement().getElementPath() : null;

      if (buildPath == null)
      {
         LOGGER.error("group3d element path is null");
         return;
      }
   }
   
   private void buildShape3DElement(Shape3D shape, ElementPath elementPath)
   {
      LOGGER.debug("###### BUILD SHAPE3D with path '" + elementPath + "'");

      String modelPartName = elementPath.getName().toString();
      ElementPath buildPath = elementPath.getParentElementPath();

      // Removes the prefix added in buildGeometryBranch: shape-box_2 yields box_2, and the element
      // is named box_2.shape3d.
      modelPartName = modelPartName.substring("shape-".length());

      Shape3DElement shapeElement = null;
      shapeElement = (Shape3DElement) buildElement(modelPartName + "." + SHAPE3D_TYPE_NAME, buildPath, "core3d", SHAPE3D_TYPE_NAME, shape);
      // Geometry, appearance and proxy elements go below the shape element's own path, not below
      // the recorded node path.
      ElementPath shapeElementPath = (shapeElement != null) ? shapeElement.getTreeElement().getElementPath() : null;

      if (shapeElementPath == null)
      {
         LOGGER.error("shape element path is null");
         return;
      }

      Geometry geometry = shape.getGeometry();
      if (geometry != null)
      {
         LOGGER.debug("###### BUILD GEOMETRY with name '" + modelPartName + "'");
         buildElement(modelPartName + "." + GEOMETRY_TYPE_NAME, shapeElementPath, "core3d", GEOMETRY_TYPE_NAME, geometry);
      }

      Appearance appearance = shape.getAppearance();
      if (appearance != null)
      {
         AppearanceElement appearanceElement = null;
         // An Appearance equal to one already built is not built again; instead a proxy element is
         // added that points at the existing appearance element.
         if (appearanceMapContains(appearance))
         {
            LOGGER.debug("###### BUILD APPEARANCE PROXY with name '" + modelPartName + "'");

            ProxyElement proxyElement = null;
            // The proxy is built without a scene object, and its target is set afterwards as a
            // config value.
            proxyElement = (ProxyElement) buildElement(modelPartName + "." + PROXY_TYPE_NAME, shapeElementPath, "core3d", PROXY_TYPE_NAME, null);
            if (proxyElement == null)
               return;

            ElementPath appearanceElementPath = null;
            // Linear search for the key of the first stored element whose Appearance is equal,
            // repeating the scan appearanceMapContains just made.
            Iterator<Map.Entry<ElementPath, AppearanceElement>> iter = appearanceMap.entrySet().iterator();
            while(iter.hasNext())
            {
               Map.Entry<ElementPath, AppearanceElement> entry = iter.next();
               appearanceElement = entry.getValue();
               if (appearanceElement.getAppearance().equals(appearance))
               {
                  appearanceElementPath = entry.getKey();
                  break;
               }
            }
            if (appearanceElementPath != null)
            {
               try
               {
                  EName rootName = elementPath.getRootName();
                  // The element is fetched again from the template tree by its path; the tree is
                  // found through the root name of this shape's node path.
                  appearanceElement = (AppearanceElement) factory.treeService.getTemplateTree(rootName).getTree(rootName.getNumber()).getTreeElement(appearanceElementPath).getElement();
               }
               catch(ElementTableException e)
               {
                  LOGGER.error("ElementTableException by get appearance element with path '" + appearanceElementPath + "'");
               }
               if (appearanceElement != null)
               {
                  // Stores the existing appearance element's path as the proxy target.
                  proxyElement.getConfigHandler().addValue(ProxyElement.PROXY, ProxyElement.ELEMENT_PATH, new ElementPath[] { appearanceElement.getTreeElement().getElementPath() });
               }
               else
               {
                  LOGGER.error("appearance element with path '" + elementPath + "' not found");
               }
            }
            else
            {
               LOGGER.error("appearance is null, no appearance object found");
               return;
            }
            return;
         }
         LOGGER.debug("###### BUILD APPEARANCE with name '" + modelPartName + "'");
         // First use of this Appearance: its element is stored in appearanceMap, so later shapes
         // with an equal Appearance get proxies.
         appearanceElement = (AppearanceElement) buildElement(modelPartName + "." + APPEARANCE_TYPE_NAME, shapeElementPath, "core3d", APPEARANCE_TYPE_NAME, appearance);
         ElementPath appearanceElementPath = null;
         appearanceElementPath = (appearanceElement != null) ? appearanceElement.getTreeElement().getElementPath() : null;
         if (appearanceElementPath != null)
         {
            appearanceMap.put(appearanceElementPath, appearanceElement);
         }
         else
         {
            LOGGER.error("appearance element pat is null");
            return;
         }
         
         Material material = appearance.getMaterial();
         if (material != null)
         {
            LOGGER.debug("###### BUILD MATERIAL with name '" + modelPartName + "'");
            // The material element goes below the appearance element, not below the shape.
            buildElement(modelPartName + "." + MATERIAL_TYPE_NAME, appearanceElementPath, "core3d", MATERIAL_TYPE_NAME, material);
         }

         // Texture elements are made below the first appearance that reaches this point while
         // textureElementWasBuilt is false, and only if some texture loaded. A non-empty
         // textureUnitList also means filePathArray has been set.
         if ((textureUnitList.size() <= 0) || (textureElementWasBuilt))
            return;
         LOGGER.debug("###### BUILD OVERLAY with name '" + modelPartName + "'");

         int c = 0;
         TextureElement textureElement = null;
         Iterator<TextureUnit> iterator = textureUnitList.iterator();
         while(iterator.hasNext())
         {
            TextureUnit textureUnit = iterator.next();
            try
            {
               // Named <name>.texture_<c>. c counts every unit, so a unit whose element fails
               // still uses up its number.
               textureElement = (TextureElement) buildElement(modelPartName + "." + TEXTURE_TYPE_NAME + "_" + c, appearanceElementPath, "core3d", TEXTURE_TYPE_NAME, textureUnit);
               if (textureElement != null)
               {
                  // Each texture element receives the whole filePathArray, not only the path of
                  // its own unit.
                  addFilesAsRelativePathes(textureElement);
               }
            }
            catch(ValueException ex)
            {
               // A ValueException stops the remaining units and returns before
               // textureElementWasBuilt is set; a ValueTypeException only skips storing this
               // unit's files.
               LOGGER.error("ValueException by build texture element with name '" + modelPartName + "'");
               return;
            }
            catch(ValueTypeException ex)
            { 
               LOGGER.error("ValueTypeException by build texture element with name '" + modelPartName + "'");
            }
            c++;
         }

         textureElementWasBuilt = true;
      }
   }

   private boolean appearanceMapContains(Appearance appearance)
   {
      // Compares against every stored Appearance with equals, so the cost grows with the number of
      // appearances built.
      AppearanceElement appearanceElement = null;
      Iterator<Map.Entry<ElementPath, AppearanceElement>> iter = appearanceMap.entrySet().iterator();

      while(iter.hasNext())
      {
         Map.Entry<ElementPath, AppearanceElement> entry = iter.next();
         appearanceElement = entry.getValue();
         if (appearanceElement.getAppearance().equals(appearance))
            return true;
      }
      return false;
   }
   
   private String getNameAtNamedObjectMap(SceneGraphObject object)
   {
      // Reverse lookup: returns the first key met in iteration order whose object equals the node,
      // or null when the node has no name, in which case the caller generates one.
      String modelPartName = null;
      if (namedObjectMap.containsValue(object))
      {
         Iterator<Map.Entry<String, SceneGraphObject>> iter = namedObjectMap.entrySet().iterator();

         while(iter.hasNext())
         {
            Map.Entry<String, SceneGraphObject> entry = iter.next();
            if (entry.getValue().equals(object))
            {
               modelPartName = entry.getKey();
               LOGGER.debug("found model part name for group:" + modelPartName);
               break;
            }
         }
      }
      return modelPartName;
   }
   
   /**
    * Builds the element with the factory service of its type, adds it to the tree below the
    * element at lastGroupPath and composes it.
    */
   private Element buildElement(String name, ElementPath lastGroupPath, String namespace, String elementTypeName, Object object)
   {
      Element element = null;
      try
      {
         // Every registered ElementFactory is fetched and released again. Each one whose type
         // matches both namespace and name builds the element, so with several matches the last
         // one wins.
         BundleContext context = FrameworkUtil.getBundle(ModelLoaderFactory.class).getBundleContext();
         for (ServiceReference<ElementFactory> reference : context.getServiceReferences(ElementFactory.class, null))
         {
            ElementFactory elementFactory = context.getService(reference);
            ElementType elementType = elementFactory.getElementType();
            if (elementType.getNamespace().equals(namespace) && elementType.getName().equals(elementTypeName))
               element = elementFactory.buildElement(lastGroupPath.getElementPathWithAddedName(name), object);
            context.ungetService(reference);
         }
         if (element == null)
         {
            LOGGER.error("no element factory found for type '" + elementTypeName + "'");
            return null;
         }
         // The template tree is found from the root name of the parent path and that name's
         // number.
         EName rootName = lastGroupPath.getRootName();
         Tree tree = factory.treeService.getTemplateTree(rootName).getTree(rootName.getNumber());
         TreeElement treeElement = element.getTreeElement();
         // A refused insertion is turned into an ElementTableException, so it reaches the same
         // catch and the method returns null.
         if (!tree.addTreeElement(lastGroupPath, treeElement))
            throw new ElementTableException("element '" + treeElement.getName() + "' not added to the tree");
         // Links the new tree element to the tree element at lastGroupPath, its parent.
         treeElement.addTreeConnection(new TreeConnection(treeElement, tree.getTreeElement(lastGroupPath)));
         // composed like the tree composes its elements
         element.setConfigValues(element.getConfigHandler().getStaticValueBundleCollection());
         element.branchComposing();
      }
      catch(InvalidSyntaxException | ElementFactoryException | ElementNameException | ElementTableException | BranchCompositionException ex)
      {
         // Each listed failure is logged and null is returned; the callers check for null before
         // building anything below.
         LOGGER.error("Exception by build element '" + name + "'", ex);
         element = null;
      }
      return element;
   }
   
   private AVModel loadModel(String modelFileName)
   {
      AVModel model = null;
      InputStream stream = null;

      // A null or empty file name returns null before any I/O.
      if ((modelFileName == null) || (modelFileName.isEmpty()))
      {
         LOGGER.error("model file dosn't exists");
         return null;
      }
      try 
      {
         // The file name is resolved against the project home by the system service.
         stream = factory.systemService.getInputStreamFromProjectHome(Paths.get(modelFileName));
        model = loader.load(stream);
      }
      catch(SystemServiceException ex)
      {
         LOGGER.error("SystemServiceException", ex);
      }
      catch(IOException ex)
      {
         LOGGER.error("IOException", ex);
      }
      finally 
      {
         // The stream is closed whether or not loading succeeded; a failed read leaves model null.
         try
         {
            if (stream != null)
               stream.close();
         }
         catch(IOException ex)
         {
            LOGGER.error("IOException by closing stream", ex);
         }
      }
      return model;
   }

   private void loadExternTextures(AVModel model, String modelFileName)
   {
      try
      {
         // Only entries whose value is a String file name are handled; their key is cast to the
         // Texture2D that uses the file.
         Map<SceneGraphObject, Object> externals = model.getExternallyDefinedFiles();

         if (externals.size() != 0)
         {
            LOGGER.info("load '" + externals.size() + "' texture files");

            // Sized for every external entry. c counts only loaded textures, so the slot of a
            // failed file is overwritten by the next one.
            filePathArray = new Path[externals.size()];

            int c = 0;
            Iterator<Map.Entry<SceneGraphObject, Object>> itr = externals.entrySet().iterator();
            while(itr.hasNext())
            {
               Map.Entry<SceneGraphObject, Object> entry = itr.next();
               if ((entry.getValue() instanceof String))
               {
                  String tex_str = (String) entry.getValue();
                  Texture2D texture = (Texture2D) entry.getKey();
                  // Textures whose user data is BUMP_MAP are turned into normal maps in loadImage.
                  boolean is_bump = texture.getUserData().equals("BUMP_MAP");
                  // The texture file name is resolved against the directory that holds the model
                  // file.
                  File parent_dir = factory.systemService.getAbsoluteToProjectPath(Paths.get(modelFileName)).toFile().getParentFile();
                  File tex_file = new File(parent_dir, tex_str);
                  filePathArray[c] = tex_file.toPath();

                  TextureComponent2D[] texturesSources = new TextureComponent2D[1];
                  texturesSources[0] = loadImage(tex_file.getCanonicalPath(), is_bump);

                  // A file that can't be read adds no texture unit and does not advance c.
                  if (texturesSources[0] == null)
                     continue;
                  // OpenGL texture formats: RGB, RGBA, LUMINANCE_ALPHA, ALPHA, INTENSITY
                  int format = 6407;
                  // The component's format is mapped to a texture format; a format not listed
                  // keeps the default. For format 6 the result depends on whether the texture's
                  // user data is OPACITY_MAP.
                  switch(texturesSources[0].getFormat(0))
                  {
                  case 5:
                     format = 6410;
                     break;
                  case 6:
                     if (texture.getUserData().equals("OPACITY_MAP"))
                        format = 6406;
                     else
                     {
                        format = 32841;
                     }
                     break;
                  case 2:
                     format = 6408;
                     break;
                  }

                  // The loaded image becomes the texture's single source.
                  texture.setSources(0, format, texturesSources, 1);

                  TextureUnit textureUnit = new TextureUnit();
                  textureUnit.setTexture(texture);

                  // textureUnitList and filePathArray grow together, so unit c belongs to path
                  // slot c.
                  textureUnitList.add(textureUnit);
                  // Example: with three files where the second fails, the slots end as [first,
                  // third] after the copy below, and c is 2.
                  c++;
               }
            }
            // Only the slots of loaded textures are kept.
            filePathArray = Arrays.copyOf(filePathArray, c);
         }
      }
      catch(InvalidWriteTimingException ex)
      {
         // An exception here ends the loop, so the remaining textures are not loaded.
         LOGGER.error("InvalidWriteTimingException", ex);
      }
      catch(IOException ex)
      {
         LOGGER.error("IOException", ex);
      }
   }

   private static TextureComponent2D loadImage(String name, boolean bumpMap)
   {
      TextureComponent2D comp = null;
      LOGGER.info("Loading external file: " + name);

      try
      {
         // A missing file is only logged; opening it then throws an IOException, which the catch
         // below turns into a null result.
         File f = new File(name);
         if (!f.exists())
         {
            LOGGER.error("Can't find texture source file");
         }

         FileInputStream is = new FileInputStream(f);
         BufferedInputStream stream = new BufferedInputStream(is);
         BufferedImage img = null;
         try
         {
            img = ImageIO.read(stream);
         }
         finally
         {
            stream.close();
         }
         // ImageIO returns null when no reader accepts the data, and that yields null here.
         if (img == null)
         {
            return null;
         }

         // For bump maps, a normal map computed from the image replaces it before sizing.
         if (bumpMap)
            img = textureUtils.createNormalMap(img, null);
         int img_width = img.getWidth(null);
         int img_height = img.getHeight(null);

         // Texture sides come from nearestPowerTwo. An image that already has those sides is kept
         // as it is; any other image is scaled to them.
         int tex_width = textureUtils.nearestPowerTwo(img_width, true);
         int tex_height = textureUtils.nearestPowerTwo(img_height, true);

         if ((tex_width != img_width) || (tex_height != img_height))
         {
            LOGGER.info("Rescaling image to " + tex_width + "x" + tex_height);
            img = (BufferedImage) textureUtils.scaleTexture(img, tex_width, tex_height);
         }

         // Format starts at 1, and the switch sets it per image type: 2 for types with alpha, 6
         // for gray types.
         int format = 1;
         ColorModel cm = img.getColorModel();
         boolean alpha = cm.hasAlpha();

         // Image types not listed keep format 1. Only TYPE_BYTE_INDEXED depends on whether the color
         // model has alpha.
         switch(img.getType())
         {
         case BufferedImage.TYPE_BYTE_BINARY:
         case BufferedImage.TYPE_USHORT_555_RGB:
         case BufferedImage.TYPE_USHORT_565_RGB:
         case BufferedImage.TYPE_INT_BGR:
         case BufferedImage.TYPE_3BYTE_BGR:
         case BufferedImage.TYPE_INT_RGB:
            format = 1;
            break;
         case BufferedImage.TYPE_BYTE_INDEXED:
            format = alpha ? 2 : 1;
            break;
         case BufferedImage.TYPE_INT_ARGB_PRE:
         case BufferedImage.TYPE_CUSTOM:
         case BufferedImage.TYPE_4BYTE_ABGR:
         case BufferedImage.TYPE_4BYTE_ABGR_PRE:
         case BufferedImage.TYPE_INT_ARGB:
            format = 2;
            break;
         case BufferedImage.TYPE_BYTE_GRAY:
         case BufferedImage.TYPE_USHORT_GRAY:
            format = 6;
            break;
         }

         // The scaled image and the power-of-two sides make the component; any IOException leaves
         // comp null.
         comp = new ImageTextureComponent2D(format, tex_width, tex_height, img);
      }
      catch(IOException ioe)
      {
         LOGGER.error("Error reading image: ", ioe);
      }
      return comp;
   }
   
   private void addFilesAsRelativePathes(TextureElement textureElement) throws ValueException, ValueTypeException
   {
      Path relativePath = null;
      Path absoluteFilePath = null;
      // Replaces each path with the relative path the tree's metadata gives for it, keeping paths
      // for which it returns null. The array is changed in place, so later texture elements see
      // paths already converted.
      for(int d = 0; d < filePathArray.length; d++)
      {
         absoluteFilePath = filePathArray[d];
         relativePath = textureElement.getTree().getTreeMetaData().getRelativePath(absoluteFilePath);
         if (relativePath != null)
         {
            filePathArray[d] = relativePath;
         }
      }
      // The whole array is stored under TextureElement.TEXTURE and TEXTURE_FILE of this element's
      // config.
      textureElement.getConfigHandler().addValue(TextureElement.TEXTURE, TextureElement.TEXTURE_FILE, filePathArray);
   }
   
   private static class NodeEntry
   {
      /**
       * Pairs a node with the path recorded for it during the walk, keeping both in visit order
       * for the second pass.
       */
      private ElementPath elementPath;

      private Node node;

      public NodeEntry(ElementPath elementPath, Node node)
      {
         this.elementPath = elementPath;
         this.node = node;
      }

      public ElementPath getElementPath()
      {
         return elementPath;
      }

      public Node getNode()
      {
         return node;
      }
   }
}
