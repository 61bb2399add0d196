/*
 * Wraps an Aviatrix3D Appearance as a tree element. It collects the texture, material and shader
 * child elements and the Shape3D parents that use the appearance, tracking them through the child
 * and parent callbacks. branchComposing first tells each parent shape to refresh, then pushes the
 * current material, shader and texture units into the appearance. When no renderer is enabled,
 * each push writes straight to the appearance. Otherwise it sets isNodeDataDirty, and
 * updateSceneGraph asks a live appearance to call back updateNodeDataChanges, which reapplies
 * polygon attributes, textures, material, shader and visibility together.
 */
package com.melrelia.causetree.element.factory.provider.appearance;

import com.melrelia.causetree.element.api.BranchCompositionException;
import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.factory.provider.Abstract3DElement;
import com.melrelia.causetree.element.factory.provider.ElementFactoryImpl;
import com.melrelia.causetree.element.factory.provider.NodeComponentElement;
import com.melrelia.causetree.element.factory.provider.material.MaterialElement;
import com.melrelia.causetree.element.factory.provider.render.RenderElement;
import com.melrelia.causetree.element.factory.provider.shader.ShaderElement;
import com.melrelia.causetree.element.factory.provider.shape3d.Shape3DElement;
import com.melrelia.causetree.element.factory.provider.texture.TextureElement;
import com.melrelia.common.utils.ElementPath;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.j3d.aviatrix3d.Appearance;
import org.j3d.aviatrix3d.InvalidWriteTimingException;
import org.j3d.aviatrix3d.Material;
import org.j3d.aviatrix3d.NodeComponent;
import org.j3d.aviatrix3d.NodeUpdateListener;
import org.j3d.aviatrix3d.PolygonAttributes;
import org.j3d.aviatrix3d.SceneGraphObject;
import org.j3d.aviatrix3d.Shader;
import org.j3d.aviatrix3d.Texture;
import org.j3d.aviatrix3d.TextureAttributes;
import org.j3d.aviatrix3d.TextureUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The element is its own NodeUpdateListener, so the appearance gets this object in dataChanged and
 * calls back its update methods to apply pending writes.
 */
public class AppearanceElement extends Abstract3DElement implements NodeComponentElement, NodeUpdateListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(AppearanceElement.class);

  /**
   * Visibility waiting to be written to the appearance on the next data callback; activating sets
   * it and deactivating clears it.
   */
  private boolean visible;

  private Appearance appearance;

  /**
   * Built once in the constructor and written to the appearance again on every
   * updateNodeDataChanges.
   */
  private PolygonAttributes polygonAttributes;

  /**
   * A Set, so each texture element is held once; HashSet iteration order is unspecified, so the
   * order of the texture units built from it is not fixed.
   */
  private Set<TextureElement> textureElementList;

  private Shader shader;
  private ShaderElement shaderElement;

  /**
   * Units last gathered by updateTextureUnits; null means texturing is switched off on the next
   * write.
   */
  private TextureUnit[] textureUnitArray;

  /**
   * The material and shader fields hold the scene objects taken from their elements, and these are
   * what the set...ToAppearance methods write, separate from the element slots.
   */
  private Material material;
  private MaterialElement materialElement;

  /**
   * Parents that get updateAppearanceElement calls; parentAdded keeps duplicates out, so each
   * shape is notified once per pass.
   */
  private List<Shape3DElement> shape3DElementList;

  public AppearanceElement(final ElementFactoryImpl factory, final ElementPath elementPath,
      final ElementType elementType) {
    super(factory, elementPath, elementType, null);
    initAppearance(null);
  }

  public AppearanceElement(final ElementFactoryImpl factory, final ElementPath elementPath,
      final ElementType elementType, final Object object) {
    super(factory, elementPath, elementType, object);
    // An object that is not an Appearance is ignored here, and a new Appearance is created
    // instead.
    initAppearance(object);
  }

  private void initAppearance(final Object object) {
    if (object != null && object instanceof Appearance) {
      setAppearance((Appearance) object);
    } else {
      setAppearance(new Appearance());
    }
    // The collections are created in the constructor, so they exist before any child or parent
    // callback can reach them.
    textureElementList = new HashSet<>(1);
    shape3DElementList = new ArrayList<>(1);
    buildPolygonAttributes();
  }

  /**
   * Uses fixed values: one culled-face value, and the same draw-mode value for both the true and
   * the false variant of setDrawMode.
   */
  private void buildPolygonAttributes() {
    polygonAttributes = new PolygonAttributes();
    polygonAttributes.setCulledFace(0);
    polygonAttributes.setDrawMode(true, 6914);
    polygonAttributes.setDrawMode(false, 6914);

  }

  public Appearance getAppearance() {
    return appearance;
  }

  public void setAppearance(final Appearance appearance) {
    // Also registers the appearance with the base class, so getSceneGraphObject and the base view
    // agree; unlike setSceneGraphObject, it does not mark data dirty.
    super.setSceneGraphObject(appearance);
    this.appearance = appearance;
  }

  /**
   * Child Element has been added. Texture, material and shader elements are registered. Other
   * ElementTypes will not have an effect.
   */
  @Override
  public void childAdded(final Element child) {
    if (child instanceof TextureElement) {
      LOGGER.debug("add texture element to appearance element");
      // Registering only stores the reference; nothing reaches the appearance until
      // branchComposing or an update method runs.
      if (!textureElementList.contains((TextureElement) child)) {
        textureElementList.add((TextureElement) child);
      }
    } else if (child instanceof MaterialElement) {
      LOGGER.debug("set material element to appearance element");
      // Material and shader are single slots, so a second child of the same kind replaces the
      // first.
      materialElement = (MaterialElement) child;
    } else if (child instanceof ShaderElement) {
      LOGGER.debug("set shader element to appearance element");
      shaderElement = (ShaderElement) child;
    }
  }

  /**
   * Child Element has been removed. Texture, material and shader elements are unregistered. Other
   * ElementTypes will not have an effect.
   */
  @Override
  public void childRemoved(final Element child) {
    if (child instanceof TextureElement) {
      LOGGER.debug("remove texture element from appearance element");
      textureElementList.remove((TextureElement) child);
    } else if (child instanceof MaterialElement) {
      LOGGER.debug("remove material element from appearance element");
      // The slot is cleared whichever material element is passed in.
      materialElement = null;
    } else if (child instanceof ShaderElement) {
      LOGGER.debug("remove shader element from appearance element");
      shaderElement = null;
    }
  }

  @Override
  public void parentAdded(final Element parent) {
    // Only Shape3D parents are tracked, because they are the ones updateAppearanceAtShape3DElement
    // notifies.
    if (parent instanceof Shape3DElement) {
      LOGGER.debug(new StringBuilder("parentAdded() '").append(parent.getName()).append("'").toString());
      if (!shape3DElementList.contains((Shape3DElement) parent)) {
        shape3DElementList.add((Shape3DElement) parent);
      }
    }
  }

  @Override
  public void parentRemoved(final Element parent) {
    if (parent instanceof Shape3DElement) {
      LOGGER.debug(new StringBuilder("parentRemoved() '").append(parent.getName()).append("'").toString());
      shape3DElementList.remove((Shape3DElement) parent);
    }
  }

  @Override
  public void branchComposing() throws BranchCompositionException {
    // Shapes are notified before the base class composes the branch, and before the material,
    // shader and texture units are pushed.
    updateAppearanceAtShape3DElement();

    super.branchComposing();

    // Passing the stored slots reapplies them; a null slot leaves the current material or shader
    // as it is.
    updateMaterial(materialElement);
    updateShader(shaderElement);
    updateTextureUnits();
  }

  @Override
  public void branchDecomposing() throws BranchCompositionException {
    super.branchDecomposing();

    // The reference is dropped before the parents are notified, so they are told after
    // getAppearance already returns null.
    appearance = null;
    updateAppearanceAtShape3DElement();
  }

  @Override
  protected boolean activating() {
    LOGGER.debug(new StringBuilder("activating():").append(getName()).toString());
    visible = true;
    // Only recorded and flagged; the visibility reaches the appearance through
    // updateNodeDataChanges after updateSceneGraph triggers it.
    isNodeDataDirty = true;
    return true;
  }

  @Override
  protected boolean deactivating() {
    LOGGER.debug(new StringBuilder("deactivating():").append(getName()).toString());
    visible = false;
    isNodeDataDirty = true;
    return false;
  }

  private void updateAppearanceAtShape3DElement() {
    Shape3DElement shape3DElement;

    for (final Iterator<Shape3DElement> i = shape3DElementList.iterator(); i.hasNext(); ) {
      shape3DElement = i.next();
      shape3DElement.updateAppearanceElement(this);
    }
  }

  public void updateMaterial(final MaterialElement materialElement) {
    // The element is stored even when it is null; with null, nothing else changes.
    this.materialElement = materialElement;
    if (materialElement != null) {
      LOGGER.debug(new StringBuilder("update matrial element '")
              .append(materialElement.getName())
              .append("' at appearance element '")
              .append(getName()).append("'").toString()
      );
      LOGGER.debug("set material at appearance");
      this.material = materialElement.getMaterial();
      // Without an enabled renderer the write happens at once; with one, it waits for the data
      // callback that isNodeDataDirty requests.
      if (!isRendererEnabled()) {
        setMaterialToAppearance();
      } else {
        isNodeDataDirty = true;
      }
    }
  }

  /**
   * Follows the same pattern as updateMaterial, for the shader slot and shader field.
   */
  public void updateShader(final ShaderElement shaderElement) {
    this.shaderElement = shaderElement;
    if (shaderElement != null) {
      LOGGER.debug(
              new StringBuilder("update shader element '")
                      .append(shaderElement.getName())
                      .append("' at appearance element '")
                      .append(getName())
                      .append("'")
                      .toString()
      );
      LOGGER.debug("set shader at appearance");
      this.shader = shaderElement.getShader();
      if (!isRendererEnabled()) {
        setShaderToAppearance();
      } else {
        isNodeDataDirty = true;
      }
    }
  }

  public void updateTextureElement(final TextureElement textureElement) {
    // Calls for texture elements that are not registered here are ignored.
    if (textureElementList.contains(textureElement)) {
      updateTextureUnits();
    }
  }

  public void updateTextureUnits() {
    // With no texture elements at all, the appearance keeps whatever units it had before.
    if (textureElementList.isEmpty()) {
      return;
    }
    LOGGER.debug(new StringBuilder("update texture elements at appearance element '")
            .append(getName())
            .append("'")
            .toString()
    );

    TextureUnit textureUnit;
    final List<TextureUnit> textureUnitList = new ArrayList<>();

    // Collects each element's unit and skips null units and units already listed; two elements
    // returning the same unit give an array of length 1.
    for (final Iterator<TextureElement> i = textureElementList.iterator(); i.hasNext(); ) {
      final TextureElement textureElement = i.next();
      textureUnit = textureElement.getTextureUnit();
      if (textureUnit != null) {
        LOGGER.debug("#-> add texture units from texture element '{}'",textureElement.getName());
        if (!textureUnitList.contains(textureUnit)) {
          textureUnitList.add(textureUnit);
        }
      } else {
        LOGGER.debug(new StringBuilder("#-> texture unit is null at texture element '")
                .append(textureElement.getName())
                .append("'")
                .toString()
        );
      }
    }
    if (!textureUnitList.isEmpty()) {
      textureUnitArray = new TextureUnit[textureUnitList.size()];
      textureUnitArray = textureUnitList.toArray(textureUnitArray);
      if (!isRendererEnabled()) {
        setTextureUnitsToAppearance();
      } else {
        // With a renderer active, the units are written while rendering is paused between
        // deactivateRender and activateRender, rather than waiting for the data callback.
        final RenderElement renderElement = getRenderElement();
        renderElement.deactivateRender();
        setTextureUnitsToAppearance();
        renderElement.activateRender();
      }
    } else {
      LOGGER.debug("no texture units found");
      // Texturing is disabled directly without a renderer, otherwise at the next
      // updateNodeDataChanges.
      textureUnitArray = null;
      if (!isRendererEnabled()) {
        setTextureUnitsToAppearance();
      } else {
        isNodeDataDirty = true;
      }
    }
  }

  @Override
  public void addLinkedParent(final Element linkedParent) {
    // Linked parents are handled like direct ones, so a linked Shape3D is also notified on
    // composition.
    parentAdded(linkedParent);
  }

  @Override
  public void removeLinkedParent(final Element linkedParent) {
    parentRemoved(linkedParent);
  }

  @Override
  public void updateNodeBoundsChanges(final Object object) {
    // Bounds changes need no work for an appearance, so only a log line is written.
    LOGGER.debug(new StringBuilder("updateNodeBoundsChanges:").append(getName()).toString());
  }

  @Override
  public void updateNodeDataChanges(final Object object) {
    LOGGER.debug(new StringBuilder("updateNodeDataChanges:").append(getName()).toString());
    appearance.setPolygonAttributes(polygonAttributes);
    setTextureUnitsToAppearance();
    setMaterialToAppearance();
    setShaderToAppearance();
    appearance.setVisible(visible);
  }

  private TextureUnit[] initTerrainTextures(final TextureUnit[] textureUnits) {

    if (textureUnits != null && textureUnits.length == 2) {

      final TextureUnit baseTU = textureUnits[0];
      final Texture baseTexture = baseTU.getTexture();

      final TextureUnit specificTU = textureUnits[1];
      final Texture specificTexture = specificTU.getTexture();

      final TextureAttributes baseTA = new TextureAttributes();
      baseTA.setTextureMode(7681);

      final TextureAttributes specificTA = new TextureAttributes();

      specificTA.setTextureMode(34160);
      specificTA.setCombineMode(false, 34165);
      specificTA.setCombineOperand(
          false,
          0,
          768);
      specificTA.setCombineOperand(
          false,
          1,
          768);
      specificTA.setCombineOperand(
          false,
          2,
          770);

      specificTA.setCombineSource(
          false,
          0,
          34168);
      specificTA.setCombineSource(
          false,
          1,
          5890);
      specificTA.setCombineSource(
          false,
          2,
          34167);

      specificTA.setBlendColor(0.5f, 0.5f, 0.5f, 1.0f);

      specificTA.setCombineMode(true, 7681);
      specificTA.setCombineOperand(
          true,
          0,
          770);
      specificTA.setCombineSource(
          true,
          0,
          34166);

      final TextureUnit[] textureUnitsArray = new TextureUnit[2];

      textureUnitsArray[0] = new TextureUnit();
      textureUnitsArray[0].setTexture(baseTexture);
      textureUnitsArray[0].setTextureAttributes(baseTA);

      textureUnitsArray[1] = new TextureUnit();
      textureUnitsArray[1].setTexture(specificTexture);
      textureUnitsArray[1].setTextureAttributes(specificTA);
      return textureUnitsArray;
    }

    return textureUnits;
  }

  /**
   * Each unit's user data is cast to String for logging; a non-String value throws
   * ClassCastException, the general handler catches it, and the units are then not set.
   */
  private void setTextureUnitsToAppearance() {
    LOGGER.debug(new StringBuilder("setTextureUnitsToAppearance() at '")
            .append(getName()).append("'").toString()
    );
    try {
      if (textureUnitArray != null) {
        String textureName = null;
        for (final TextureUnit textureUnit : textureUnitArray) {
          textureName = (String) textureUnit.getUserData();
          if (textureName != null) {
            LOGGER.debug(new StringBuilder("textureUnit '")
                    .append(textureName).append("'").toString()
            );
          } else {
            LOGGER.warn("TextureUnit has no user data!");
          }
        }
        appearance.setTextureUnits(textureUnitArray, textureUnitArray.length);
      } else {
        final TextureUnit[] textureUnits = null;
        LOGGER.warn(new StringBuilder("no texture to set at appearance '")
                .append(getName()).append("'; disable texturing").toString()
        );
        // A null array with count 0 turns texturing off on the appearance.
        appearance.setTextureUnits(textureUnits, 0);
      }
    } catch (final InvalidWriteTimingException ex) {
      LOGGER.error("InvalidWriteTimingException: ", ex);
    } catch (final IllegalArgumentException ex) {
      LOGGER.error("IllegalArgumentException: ", ex);
    } catch (final Exception ex) {
      LOGGER.error("Exception: ", ex);
    }
  }

  private void setMaterialToAppearance() {
    LOGGER.debug(new StringBuilder("setMaterialToAppearance() at '")
            .append(getName())
            .append("'")
            .toString()
    );
    try {
      // The current material field is written as it is, including null.
      appearance.setMaterial(material);
    } catch (final InvalidWriteTimingException ex) {
      LOGGER.error("InvalidWriteTimingException: ", ex);
    } catch (final IllegalArgumentException ex) {
      LOGGER.error("IllegalArgumentException: ", ex);
    } catch (final Exception ex) {
      LOGGER.error("Exception: ", ex);
    }
  }

  private void setShaderToAppearance() {
    LOGGER.debug(new StringBuilder("setShaderToAppearance() at '")
            .append(getName())
            .append("'")
            .toString()
    );
    try {
      appearance.setShader(shader);
    } catch (final InvalidWriteTimingException ex) {
      LOGGER.error("InvalidWriteTimingException: ", ex);
    } catch (final IllegalArgumentException ex) {
      LOGGER.error("IllegalArgumentException: ", ex);
    } catch (final Exception ex) {
      LOGGER.error("Exception: ", ex);
    }
  }

  @Override
  public void updateSceneGraph() {
    if (appearance == null) {
      LOGGER.warn("appearance is null");
      return;
    }
    try {
      if (appearance.isLive()) {
        if (isNodeDataDirty) {
          LOGGER.debug("call appearance's dataChanged method");
          // Makes the scene graph call updateNodeDataChanges on this element at a point where
          // writes are allowed; clearing the flag afterwards means repeated calls do nothing until
          // the next change.
          appearance.dataChanged(this);
          isNodeDataDirty = false;
        }
      } else {
        LOGGER.warn(new StringBuilder("no appearance update, bacause it is not live at appearance element '")
                .append(treeElement.getElementPath())
                .append("'")
                .toString()
        );
      }
    } catch (final Exception ex) {
      LOGGER.error("Exception:", ex);
    }
  }

  @Override
  public void appShutdown() {
    LOGGER.debug(new StringBuilder("appShutdown:").append(getName()).toString());
    // After shutdown, updateSceneGraph returns early because the reference is null.
    appearance = null;
  }

  @Override
  public SceneGraphObject getSceneGraphObject() {
    return appearance;
  }

  @Override
  public void setSceneGraphObject(final SceneGraphObject sceneGraphObject) {
    // Objects that are not an Appearance are ignored, and the dirty flag is left unchanged.
    if (sceneGraphObject instanceof Appearance) {
      super.setSceneGraphObject(sceneGraphObject);
      appearance = (Appearance) sceneGraphObject;
      isNodeDataDirty = true;
    }
  }

  @Override
  public NodeComponent getNodeComponent() {
    return appearance;
  }

  @Override
  public void setNodeComponent(final NodeComponent node) {
    // Unlike setSceneGraphObject, this replaces only the local reference and does not pass it to
    // the base class.
    if (node instanceof Appearance) {
      appearance = (Appearance) node;
      isNodeDataDirty = true;
    }
  }
}
