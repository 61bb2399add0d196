/*
 * Wraps an Aviatrix3D Material as a tree element whose lighting settings are held in three places:
 * this element's fields, the value handler under the MATERIAL component, and the Material itself.
 * Values reach the fields in three ways. setConfigValue fills them and allConfigValuesSet then
 * marks the data dirty; a MATERIAL_COMMAND message and an adopted Material mark it dirty directly.
 * branchComposing builds a fresh Material, writes the fields into it and notifies the
 * AppearanceElement parents. Later, updateSceneGraph asks the scene graph for a data callback, and
 * updateNodeDataChanges then writes the fields into the Material. Two static mappers translate
 * local colour-target indices 0 to 4 to and from GL targets.
 */
package com.melrelia.causetree.element.factory.provider.material;

import com.melrelia.causetree.element.api.BranchCompositionException;
import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.factory.provider.Abstract3DElement;
import com.melrelia.causetree.element.factory.provider.ElementFactoryImpl;
import com.melrelia.causetree.element.factory.provider.NodeComponentElement;
import com.melrelia.causetree.element.factory.provider.appearance.AppearanceElement;
import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageStatusEnum;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.ConfigHandler;
import com.melrelia.valuebundle.core.PrimitivObjectArrayConverter;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueDefinition;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.j3d.aviatrix3d.Material;
import org.j3d.aviatrix3d.NodeComponent;
import org.j3d.aviatrix3d.NodeUpdateListener;
import org.j3d.aviatrix3d.SceneGraphObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements NodeUpdateListener so the scene graph can call back into updateNodeDataChanges after
 * updateSceneGraph has requested dataChanged.
 */
public class MaterialElement extends Abstract3DElement implements NodeComponentElement, NodeUpdateListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(MaterialElement.class);

    // value bundle and values names //////////////////////////////////////////////////////////////////////

    static final VName MATERIAL = buildValueName("material");

    /**
     * Colour values; for each of them setConfigValue accepts a Serializable array of at least
     * three entries.
     */
    static final VName AMBIENT_COLOR = buildValueName("ambient-color");
    static final VName DIFFUSE_COLOR = buildValueName("diffuse-color");
    static final VName SPECULAR_COLOR = buildValueName("specular-color");
    static final VName EMISSIVE_COLOR = buildValueName("emissive-color");

    /**
     * Shininess and transparency are floats accepted in the inclusive range 0 to 1; the last two
     * are booleans.
     */
    static final VName SHININESS = buildValueName("shininess");
    static final VName TRANSPARENCY = buildValueName("transparency");
    static final VName LIGHTNING = buildValueName("lighting");
    static final VName COLOR_MATERIAL = buildValueName("color-material");

    /**
     * MATERIAL_COMMAND is the message bundle name handled in callMessage; COLOR_TARGET carries one
     * of the target indices below.
     */
    static final VName MATERIAL_COMMAND = buildValueName("material-command");
    static final VName COLOR_TARGET = buildValueName("color-target");

    /**
     * Local colour-target indices. setConfigValue accepts 0 through SPECULAR_TARGET, so a new
     * target must keep this contiguous order. getColorTarget and getGLColorTarget map each index
     * to a GL target.
     */
    static final int AMBIENT_AND_DIFFUSE_TARGET = 0;
    static final int AMBIENT_TARGET = 1;
    static final int DIFFUSE_TARGET = 2;
    static final int EMISSIVE_TARGET = 3;
    static final int SPECULAR_TARGET = 4;

    // variables //////////////////////////////////////////////////////////////////////////////////////////

    private List<AppearanceElement> appearanceElementList;

    /**
     * Current target index, or -1 after getColorTarget met an unknown GL value; it decides which
     * colours setMaterialValues writes.
     */
    private int colorTarget;
    /**
     * Three-channel colours: getMaterialData fills these arrays in place, while setConfigValue and
     * callMessage replace them with converted arrays.
     */
    private float[] ambientColor = new float[3];
    private float[] emissiveColor = new float[3];
    private float[] diffuseColor = new float[3];
    private float[] specularColor = new float[3];
    private float shininess;
    private float transparency;
    private boolean lighting;
    private boolean colorMaterial;

    /**
     * Null until branchComposing builds a Material or one is adopted; cleared again on decomposing
     * and on shutdown.
     */
    private Material material = null;

    /**
     * Creates the element without a scene graph object; the Material is built later in
     * branchComposing.
     */
    public MaterialElement(ElementFactoryImpl elementFactoryImpl, ElementPath elementPath, ElementType elementType) {
        super(elementFactoryImpl, elementPath, elementType, null);
        initMaterial(null);
    }

    public MaterialElement(ElementFactoryImpl elementFactoryImpl, ElementPath elementPath, ElementType elementType, Object implementation) {
        super(elementFactoryImpl, elementPath, elementType, implementation);
        // The implementation is adopted in setConfigHandler, when its data can be recorded.
        initMaterial(null);
    }

    /**
     * A Material given to the constructor is adopted here, once the value handler is set.
     */
    @Override
    public void setConfigHandler(ConfigHandler valueHandler) {
        // The handler must be set first, because adopting the Material records its values in it.
        super.setConfigHandler(valueHandler);
        // The superclass's object is read because this class's own getSceneGraphObject returns the
        // material field, which is still null at this point.
        if(super.getSceneGraphObject() instanceof Material) {
            setMaterial((Material) super.getSceneGraphObject());
        }
    }

    /**
     * Creates the list of appearance parents; a Material argument would also be adopted through
     * setMaterial, which needs the value handler.
     */
    private void initMaterial(Object implementation) {

        // check implementation
        if((implementation != null) && (implementation instanceof Material)) {
            // set new implementation
            setMaterial((Material) implementation);
        }

        appearanceElementList = new ArrayList<AppearanceElement>();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    private void buildMaterial() {
        // Each composing pass makes a new Material and registers it with the superclass, replacing
        // any earlier one held in the field.
        material = new Material();
        // super class definition set
        super.setSceneGraphObject(material);
    }

    //-- value management --//

    @Override
    protected boolean setConfigValue(VName componentName, VName valueName, Serializable value) {
        // Returns true only when the value was accepted; an unknown component or value name, or a
        // rejected value, leaves the field unchanged and returns false.
        boolean valueSetFlag = false;

        if(componentName.equals(MATERIAL)) {

            if(valueName.equals(COLOR_TARGET)) {

                // check value type and range
                if((value != null) && (value instanceof Integer) && (((Integer)value).intValue() >= 0) && (((Integer)value).intValue() <= SPECULAR_TARGET)) {
                    // Only indices from AMBIENT_AND_DIFFUSE_TARGET to SPECULAR_TARGET are taken;
                    // any other index is rejected and the old target is kept.
                    colorTarget = (Integer)value;
                    valueSetFlag = true;
                } else {
                    LOGGER.error(COLOR_TARGET + " valueDefinition is invalid");
                }
            } else if(valueName.equals(AMBIENT_COLOR)) {
                // check types
                if((value != null) && (value instanceof Serializable[]) && (((Serializable[])value).length >= 3)) {
                    // An array shorter than three entries is logged and the old colour is kept; on
                    // success the converted array replaces the field rather than filling it.
                    ambientColor = PrimitivObjectArrayConverter.convertFloatArray((Serializable[]) value);
                    valueSetFlag = true;
                } else {
                    LOGGER.error(AMBIENT_COLOR + " valueDefinition is invalid");
                }
            } else if(valueName.equals(SPECULAR_COLOR)) {
                // check types
                if((value != null) && (value instanceof Serializable[]) && (((Serializable[])value).length >= 3)) {
                    specularColor = PrimitivObjectArrayConverter.convertFloatArray((Serializable[]) value);
                    valueSetFlag = true;
                } else {
                    LOGGER.error(SPECULAR_COLOR + " valueDefinition is invalid");
                }
            } else if(valueName.equals(EMISSIVE_COLOR)) {
                // check types
                if((value != null) && (value instanceof Serializable[]) && (((Serializable[])value).length >= 3)) {
                    emissiveColor = PrimitivObjectArrayConverter.convertFloatArray((Serializable[]) value);
                    valueSetFlag = true;
                } else {
                    LOGGER.error(EMISSIVE_COLOR + " valueDefinition is invalid");
                }
            } else if(valueName.equals(DIFFUSE_COLOR)) {
                // check types
                if((value != null) && (value instanceof Serializable[]) && (((Serializable[])value).length >= 3)) {
                    diffuseColor = PrimitivObjectArrayConverter.convertFloatArray((Serializable[]) value);
                    valueSetFlag = true;
                } else {
                    LOGGER.error(DIFFUSE_COLOR + " valueDefinition is invalid");
                }
            } else if(valueName.equals(SHININESS)) {
                // check types
                if((value != null) && (value instanceof Float) && !(((Float)value).floatValue() < 0.0f) && !(((Float)value).floatValue() > 1.0f)) {
                    // The bounds test uses negated comparisons, so 0.0 and 1.0 pass, and so does
                    // NaN, for which both comparisons are false.
                    shininess = (float)value;
                    valueSetFlag = true;
                } else {
                    LOGGER.error(SHININESS + " valueDefinition is invalid");
                }
            } else if(valueName.equals(TRANSPARENCY)) {
                // check types
                if((value != null) && (value instanceof Float) && !(((Float)value).floatValue() < 0.0f) && !(((Float)value).floatValue() > 1.0f)) {
                    transparency = (float)value;
                    valueSetFlag = true;
                } else {
                    LOGGER.error(TRANSPARENCY + " valueDefinition is invalid");
                }
            } else if(valueName.equals(LIGHTNING)) {
                // check types
                if((value != null) && (value instanceof Boolean)) {
                    // The Boolean is unboxed into the field; a value of any other type is logged
                    // and rejected.
                    lighting = (boolean)value;
                    valueSetFlag = true;
                } else {
                    LOGGER.error(LIGHTNING + " valueDefinition is invalid");
                }
            } else if(valueName.equals(COLOR_MATERIAL)) {
                // check types
                if((value != null) && (value instanceof Boolean)) {
                    colorMaterial = (boolean)value;
                    valueSetFlag = true;
                } else {
                    LOGGER.error(COLOR_MATERIAL + " valueDefinition is invalid");
                }
            }
        }

        return valueSetFlag;
    }

    @Override
    protected void allConfigValuesSet() {
        // Called once the configured values are in place; marking the data dirty makes the next
        // updateSceneGraph push them to the Material.
        isNodeDataDirty = true;
    }

    //-- scenegraph composing --//

    @Override
    public void parentAdded(Element parent) {
        // Only AppearanceElement parents are tracked, since they are the ones told of material
        // changes.
        if(parent instanceof AppearanceElement) {
            LOGGER.debug("parentAdded() '" + parent.getName() + "'");

            // add appearance element to list
            if(!appearanceElementList.contains((AppearanceElement)parent)) {
                // The contains check keeps each parent in the list once, so it is notified once
                // per update.
                appearanceElementList.add((AppearanceElement)parent);
            }
        }
    }

    @Override
    public void parentRemoved(Element parent) {
        if(parent instanceof AppearanceElement) {
            LOGGER.debug("parentRemoved() '" + parent.getName() + "'");
            appearanceElementList.remove((AppearanceElement)parent);
        }
    }

    @Override
    public void branchComposing() throws BranchCompositionException {
        LOGGER.debug("branch composing element: " + getTreeElement().getElementPath());
        // Order matters: the Material must exist before setMaterialValues writes into it, and the
        // parents are told only once it holds the current values.
        buildMaterial();
        setMaterialValues();
        updateMaterialAtAppearanceElement();
        super.branchComposing();
    }

    @Override
    public void branchDecomposing() throws BranchCompositionException {
        LOGGER.debug("branch decomposing");
        // The superclass runs first; the field is then cleared and the parents are notified again,
        // so getMaterial returns null during that call.
        super.branchDecomposing();
        material = null;
        updateMaterialAtAppearanceElement();
    }

    private void updateMaterialAtAppearanceElement() {
        for(AppearanceElement appearanceElement : appearanceElementList) {
            appearanceElement.updateMaterial(this);
        }
    }

    //-- message --//

    @Override
    public MessageStatusEnum callMessage(Message message) {

        ValueBundle valueBundle = message.getValueBundle();
        ValueDefinitionBundle valueDefinitionBundle = valueBundle.getValueDefinitionBundle();
        LOGGER.debug("call message '" + valueDefinitionBundle.getName() + "' at element '" + getName() + "'");

        // Only MATERIAL_COMMAND is handled here; every message, this one included, is passed on to
        // the superclass at the end.
        VName messageName = valueDefinitionBundle.getName();

        ValueDefinition valueDefinition = null;

        //-- set value messages -----------------------------------------------------------------------------------//

        // data update values message -------------------------------------------------------------------------------//

        if(messageName.equals(MATERIAL_COMMAND)) {

            //-- update color-target value --//

            valueDefinition = valueDefinitionBundle.getValueDefinition(COLOR_TARGET);
            // Each value is fetched by its definition, cast or converted into its field, and
            // recorded in the value handler so the config and the fields agree; the values are
            // taken as given.
            colorTarget = (int)valueBundle.getValue(valueDefinition);
            LOGGER.debug("colorTarget:" + colorTarget);

            valueHandler.addValue(MATERIAL, COLOR_TARGET, colorTarget);

            //-- update ambient-color value --//

            valueDefinition = valueDefinitionBundle.getValueDefinition(AMBIENT_COLOR);
            // The bundle must hold a Float array here; it is converted into a primitive float
            // array for the field.
            ambientColor = (PrimitivObjectArrayConverter.convertFloatArray((Float[])valueBundle.getValue(valueDefinition)));

            LOGGER.debug("ambientColor:" + Arrays.toString(ambientColor));

            valueHandler.addValue(MATERIAL, AMBIENT_COLOR, ambientColor);

            //-- update specular-color value --//

            valueDefinition = valueDefinitionBundle.getValueDefinition(SPECULAR_COLOR);
            specularColor = (PrimitivObjectArrayConverter.convertFloatArray((Float[])valueBundle.getValue(valueDefinition)));

            LOGGER.debug("specularColor:" + Arrays.toString(specularColor));

            valueHandler.addValue(MATERIAL, SPECULAR_COLOR, specularColor);

            //-- update emissive-color value --//

            valueDefinition = valueDefinitionBundle.getValueDefinition(EMISSIVE_COLOR);
            emissiveColor = (PrimitivObjectArrayConverter.convertFloatArray((Float[])valueBundle.getValue(valueDefinition)));

            LOGGER.debug("emissiveColor:" + Arrays.toString(emissiveColor));

            valueHandler.addValue(MATERIAL, EMISSIVE_COLOR, emissiveColor);

            //-- update diffuse-color value --//

            valueDefinition = valueDefinitionBundle.getValueDefinition(DIFFUSE_COLOR);
            diffuseColor = (PrimitivObjectArrayConverter.convertFloatArray((Float[])valueBundle.getValue(valueDefinition)));

            LOGGER.debug("diffuseColor:" + Arrays.toString(diffuseColor));

            valueHandler.addValue(MATERIAL, DIFFUSE_COLOR, diffuseColor);

            //-- update shininess value --//

            valueDefinition = valueDefinitionBundle.getValueDefinition(SHININESS);
            shininess = (float)valueBundle.getValue(valueDefinition);
            LOGGER.debug("shininess:" + shininess);

            valueHandler.addValue(MATERIAL, SHININESS, shininess);

            //-- update transparency value --//

            valueDefinition = valueDefinitionBundle.getValueDefinition(TRANSPARENCY);
            transparency = (float)valueBundle.getValue(valueDefinition);
            LOGGER.debug("transparency:" + transparency);

            valueHandler.addValue(MATERIAL, TRANSPARENCY, transparency);

            //-- update lightning value --//

            valueDefinition = valueDefinitionBundle.getValueDefinition(LIGHTNING);
            lighting = (boolean)valueBundle.getValue(valueDefinition);
            LOGGER.debug("lighting:" + lighting);

            valueHandler.addValue(MATERIAL, LIGHTNING, lighting);

            //-- update color-material value --//

            valueDefinition = valueDefinitionBundle.getValueDefinition(COLOR_MATERIAL);
            colorMaterial = (boolean)valueBundle.getValue(valueDefinition);
            LOGGER.debug("colorMaterial:" + colorMaterial);

            valueHandler.addValue(MATERIAL, COLOR_MATERIAL, colorMaterial);

            // The Material itself is not touched here; updateSceneGraph passes the new values on
            // once the node is live.
            isNodeDataDirty = true;
        }

        //---------------------------------------------------------------------------------------------------------//

        return super.callMessage(message);
    }

    //-- application shutdown --//

    @Override
    public void appShutdown() {
        // release material reference
        material = null;
    }

    //-- scenegraph data --//

    @Override
    public void updateSceneGraph() {

        // Without a Material there is nothing to update, which is the case before composing and
        // after decomposing or shutdown.
        if(material == null) {
            LOGGER.warn("material is null");
            return;
        }

        try {
            // check if material data is node live
            if(material.isLive()) {

                // check if node data is dirty
                if(isNodeDataDirty) {
                    LOGGER.debug("call material's dataChanged method");
                    // This element is passed as the NodeUpdateListener, so the scene graph later
                    // calls updateNodeDataChanges, which writes the fields into the Material.
                    material.dataChanged(this);

                    // reset dirty data
                    isNodeDataDirty = false;
                }
            } else {
                LOGGER.warn("no material update, because it is not live at material element '" + treeElement.getElementPath() + "'");
            }
        }
        catch (Exception ex) {
            // If dataChanged throws, the flag stays set and the next update tries again.
            LOGGER.error("Exception:", ex);
        }
    }

    @Override
    protected boolean activating() {
        // Both activating and deactivating mark the data dirty, so the next updateSceneGraph
        // pushes the current values again.
        LOGGER.debug("activating():" + getName());

        // set dirty to force next scenegraph update
        isNodeDataDirty = true;
        return true;
    }

    @Override
    protected boolean deactivating() {
        LOGGER.debug("deactivating():" + getName());

        // set dirty to force next scenegraph update
        isNodeDataDirty = true;
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    public void updateNodeBoundsChanges(Object arg) {
        // Only logs; no bounds work is done for this element.
        LOGGER.debug("updateNodeBoundsChanges():" + getName());
    }

    public void updateNodeDataChanges(Object arg) {
        // Runs in the data-update callback requested through dataChanged, which is where
        // Aviatrix3D lets a live Material be changed.
        LOGGER.debug("updateNodeDataChanges():" + getName());

        // update material data
        setMaterialValues();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    public void setMaterial(Material material) {
        // super class definition set
        super.setSceneGraphObject(material);

        // The superclass gets the Material first. The fields and the value handler are then
        // refreshed from it, so an adopted Material's settings replace the element's current ones.
        this.material = material;
        getMaterialData();
        isNodeDataDirty = true;
    }

    public Material getMaterial() {
        return material;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public SceneGraphObject getSceneGraphObject() {
        return material;
    }

    @Override
    public void setSceneGraphObject(SceneGraphObject sceneGraphObject) {

        // An object that is not a Material is ignored without logging.
        if(sceneGraphObject instanceof Material) {
            // super class definition set
            super.setSceneGraphObject(sceneGraphObject);

            this.material = (Material)sceneGraphObject;
            getMaterialData();
            isNodeDataDirty = true;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public NodeComponent getNodeComponent() {
        return material;
    }

    @Override
    public void setNodeComponent(NodeComponent node) {

        // Uses the same adoption steps as setMaterial; a component that is not a Material is
        // ignored.
        if(node instanceof Material) {
            // super class definition set
            super.setSceneGraphObject(node);

            this.material = (Material)node;
            getMaterialData();
            isNodeDataDirty = true;
        }

    }

    /**
     * Reads the Material into the fields and records each value in the value handler; both
     * material and valueHandler must be non-null when this runs.
     */
    private void getMaterialData() {

        //-- target --//

        colorTarget = getColorTarget(material.getColorMaterialTarget());
        // An unknown GL target gives -1, and that -1 is recorded as well.
        valueHandler.addValue(MATERIAL, COLOR_TARGET, colorTarget);

        //-- ambient-color --//

        material.getAmbientColor(ambientColor);
        // Each colour getter fills the existing three-entry field array, and the handler receives
        // a converted copy of it.
        valueHandler.addValue(MATERIAL, AMBIENT_COLOR, PrimitivObjectArrayConverter.convertFloatArray(ambientColor));

        //-- diffuse-color --//

        material.getDiffuseColor(diffuseColor);
        valueHandler.addValue(MATERIAL, DIFFUSE_COLOR, PrimitivObjectArrayConverter.convertFloatArray(diffuseColor));

        //-- emissive-color --//

        material.getEmissiveColor(emissiveColor);
        valueHandler.addValue(MATERIAL, EMISSIVE_COLOR, PrimitivObjectArrayConverter.convertFloatArray(emissiveColor));

        //-- specular-color --//

        material.getSpecularColor(specularColor);
        valueHandler.addValue(MATERIAL, SPECULAR_COLOR, PrimitivObjectArrayConverter.convertFloatArray(specularColor));

        //-- shininess --//

        shininess = material.getShininess();
        valueHandler.addValue(MATERIAL, SHININESS, shininess);

        //-- transparency --//

        transparency = material.getTransparency();
        valueHandler.addValue(MATERIAL, TRANSPARENCY, transparency);

        //-- lighting --//

        lighting = material.isLightingEnabled();
        valueHandler.addValue(MATERIAL, LIGHTNING, lighting);

        //-- color material --//

        colorMaterial = material.isColorMaterialEnabled();
        valueHandler.addValue(MATERIAL, COLOR_MATERIAL, colorMaterial);

        isNodeDataDirty = true;
    }

    private void setMaterialValues() {
        LOGGER.debug("setMaterialValues():" + getName());

        //-- lighting --//

        LOGGER.debug("setLightingEnable(" + lighting + ")");
        // The four scalar settings are written unconditionally; which colours are written depends
        // on the target.
        material.setLightingEnabled(lighting);

        //-- shininess --//

        LOGGER.debug("setShininess(" + shininess + ")");
        material.setShininess(shininess);

        //-- transparency --//

        LOGGER.debug("setTransparency(" + transparency + ")");
        material.setTransparency(transparency);

        //-- color material --//

        LOGGER.debug("setColorMaterialEnabled(" + colorMaterial + ")");
        material.setColorMaterialEnabled(colorMaterial);

        // Only the colours named by the target are written; the others keep whatever the Material
        // already holds. With target 2 and a Material built in branchComposing, only the diffuse
        // colour is set, and getGLColorTarget(2) gives 4609 for the final call.
        if((ambientColor != null) && (diffuseColor != null) && (colorTarget == AMBIENT_AND_DIFFUSE_TARGET)) {
            // ambient and diffuse

            LOGGER.debug("ambient and diffuse target; setAmbientColor(" + Arrays.toString(ambientColor) + ")");
            material.setAmbientColor(ambientColor);

            LOGGER.debug("ambient and diffuse target; setDiffuseColor(" + Arrays.toString(diffuseColor) + ")");
            material.setDiffuseColor(diffuseColor);

        } else if((ambientColor != null) && (colorTarget == AMBIENT_TARGET)) {
            // ambient only

            LOGGER.debug("ambient target; setAmbientColor(" + Arrays.toString(ambientColor) + ")");
            material.setAmbientColor(ambientColor);

        } else if((emissiveColor != null) && (colorTarget == EMISSIVE_TARGET)) {
            // emissive only

            LOGGER.debug("emissive target, setEmissiveColor(" + Arrays.toString(emissiveColor) + ")");
            material.setEmissiveColor(emissiveColor);

        } else if((diffuseColor != null) && (colorTarget == DIFFUSE_TARGET)) {
            // diffuse only

            LOGGER.debug("diffuse target; setDiffuseColor(" + Arrays.toString(diffuseColor) + ")");
            material.setDiffuseColor(diffuseColor);

        } else if((specularColor != null) && (colorTarget == SPECULAR_TARGET)) {
            // specular only

            LOGGER.debug("specular target, setSpecularColor(" + Arrays.toString(specularColor) + ")");
            material.setSpecularColor(specularColor);
        }

        // color target
        LOGGER.debug("setColorTarget(" + colorTarget + ")");
        // A target of -1 matches none of the branches above and is passed on as -1.
        material.setColorMaterialTarget(getGLColorTarget(colorTarget));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    public static int getColorTarget(int glMaterialTarget) {
        // Maps a GL colour-material target to a local index, for example 4610 to SPECULAR_TARGET
        // (4); any other value is logged and -1 is returned.
        int colorTarget = -1;

        // parse value
        if(glMaterialTarget == 5634) { // GL_AMBIENT_AND_DIFFUSE

            colorTarget = AMBIENT_AND_DIFFUSE_TARGET;
        } else if(glMaterialTarget == 4608) { // GL_AMBIENT

            colorTarget = AMBIENT_TARGET;
        } else if(glMaterialTarget == 4609) { // GL_DIFFUSE

            colorTarget = DIFFUSE_TARGET;
        } else if(glMaterialTarget == 5632) { // GL_EMISSION

            colorTarget = EMISSIVE_TARGET;
        } else if(glMaterialTarget == 4610) { // GL_SPECULAR

            colorTarget = SPECULAR_TARGET;
        } else {
            LOGGER.error("material target value is not valid: " + glMaterialTarget);
        }

        return colorTarget;
    }

    public static int getGLColorTarget(int materialTarget) {
        // Inverse of getColorTarget: for every index i from 0 to 4,
        // getColorTarget(getGLColorTarget(i)) gives i back; any other index is logged and -1 is
        // returned.
        int glColorTarget = -1;

        // parse value
        if(materialTarget == AMBIENT_AND_DIFFUSE_TARGET) {

            glColorTarget = 5634; // GL_AMBIENT_AND_DIFFUSE
        } else if(materialTarget == AMBIENT_TARGET) {

            glColorTarget = 4608; // GL_AMBIENT
        } else if(materialTarget == DIFFUSE_TARGET) {

            glColorTarget = 4609; // GL_DIFFUSE
        } else if(materialTarget == EMISSIVE_TARGET) {

            glColorTarget = 5632; // GL_EMISSION
        } else if(materialTarget == SPECULAR_TARGET) {

            glColorTarget = 4610; // GL_SPECULAR
        } else {
            LOGGER.error("material target value is not valid: " + materialTarget);
        }

        return glColorTarget;
    }

}
