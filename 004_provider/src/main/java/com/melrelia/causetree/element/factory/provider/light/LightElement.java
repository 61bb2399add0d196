/*
 * Keeps one Aviatrix3D light node in step with the light parameters of a cause-tree element.
 * Parameters arrive as configuration values (setConfigValue, then allConfigValuesSet) or as
 * messages (callMessage). Each is kept in a field and mirrored into valueHandler under the LIGHT
 * bundle. A type change, and every full light command, builds a new node and hands it to the
 * tracked parent groups. Field values reach the node in two steps: a dirty flag makes
 * updateSceneGraph call dataChanged on a live node, and the scene graph's callback
 * updateNodeDataChanges then writes every field into it, with activation deciding whether the node
 * is enabled.
 */
package com.melrelia.causetree.element.factory.provider.light;

import static com.melrelia.common.utils.PrimitivObjectArrayConverter.convertFloatArray;

import com.melrelia.causetree.element.api.BranchCompositionException;
import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.factory.provider.Abstract3DElement;
import com.melrelia.causetree.element.factory.provider.ElementFactoryImpl;
import com.melrelia.causetree.element.factory.provider.IGroup3DElement;
import com.melrelia.causetree.element.factory.provider.NodeElement;
import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageStatusEnum;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueDefinition;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.j3d.aviatrix3d.AmbientLight;
import org.j3d.aviatrix3d.DirectionalLight;
import org.j3d.aviatrix3d.Light;
import org.j3d.aviatrix3d.Node;
import org.j3d.aviatrix3d.NodeUpdateListener;
import org.j3d.aviatrix3d.PointLight;
import org.j3d.aviatrix3d.SceneGraphObject;
import org.j3d.aviatrix3d.SpotLight;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own NodeUpdateListener: updateSceneGraph passes this to the node's change calls, so
 * the scene graph calls back into updateNodeBoundsChanges and updateNodeDataChanges.
 */
public class LightElement extends Abstract3DElement implements NodeElement, NodeUpdateListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(LightElement.class);

    /**
     * Name of the value bundle that holds every light parameter in valueHandler; setConfigValue
     * accepts values only under this bundle.
     */
    static final VName LIGHT = buildValueName("light");
    /**
     * Message names dispatched by callMessage: a switch-only command, a full light command and a
     * colour-only command.
     */
    static final VName LIGHT_STATE_COMMAND = buildValueName("light-state-command");
    static final VName LIGHT_COMMAND = buildValueName("light-command");
    static final VName COLOR_COMMAND = buildValueName("color-command");
    /**
     * Value definition names inside the LIGHT bundle; each matches one field below.
     */
    static final VName LIGHT_TYPE = buildValueName("light-type");

    static final VName LIGHT_SWITCH = buildValueName("light-switch");
    static final VName AMBIENT_COLOR = buildValueName("ambient-color");
    static final VName DIFFUSE_COLOR = buildValueName("diffuse-color");
    static final VName SPECULAR_COLOR = buildValueName("specular-color");
    static final VName POSITION = buildValueName("position");
    static final VName DIRECTION = buildValueName("direction");
    static final VName ATTENUATION = buildValueName("attenuation");
    static final VName CUTOFF_ANGLE = buildValueName("cut-off-angle");
    static final VName DROPOFFRATE_EXPONENT = buildValueName("drop-off-rate-exponent");
    static final VName GLOBAL_ONLY = buildValueName("global-only");

    /**
     * Light type names; lighttype holds the toString() of one of these, and buildLight compares
     * against them.
     */
    static final VName AMBIENT_LIGHT = buildValueName("ambient-light");
    static final VName POINT_LIGHT = buildValueName("point-light");
    static final VName SPOT_LIGHT = buildValueName("spot-light");
    static final VName DIRECTIONAL_LIGHT = buildValueName("directional-light");

    /**
     * The scene-graph node; null until built or set, and null again after branchDecomposing or
     * appShutdown.
     */
    private Light light;
    /**
     * A value matching none of the four type names is accepted by setConfigValue, but it makes
     * buildLight log an error and keep the current node.
     */
    private String lighttype;
    /**
     * Switch state as requested; lightOnIfActive is what setLightValues actually applies, and it
     * is false while the element is inactive.
     */
    private boolean lightOn;
    private boolean lightOnIfActive;
    private float[] ambientColor;
    private float[] diffuseColor;
    private float[] specularColor;
    private float[] position;
    private float[] direction;
    private float[] attenuation;
    private float cutOffAngle;
    private float dropOffRateExponent;
    private boolean globalOnly;

    /**
     * IGroup3DElement parents, held without duplicates, that updateNodeAtGroup3DElement refreshes
     * whenever the node object is replaced.
     */
    private List<IGroup3DElement> group3DElementList;
    /**
     * Set when a configured type has not yet been built; only a successful buildLight clears it.
     */
    private boolean isLightTypeDirty;

    public LightElement(ElementFactoryImpl factory, ElementPath elementPath, ElementType elementType) {
        super(factory, elementPath, elementType, null);
        // Ambient is the default type until configuration or a message changes it.
        lighttype = AMBIENT_LIGHT.toString();
        init();
    }

    public LightElement(ElementFactoryImpl factory, ElementPath elementPath, ElementType elementType, Object scenegraphobject) {
        super(factory, elementPath, elementType, scenegraphobject);
        lighttype = AMBIENT_LIGHT.toString();
        // Objects that are not a Light go only to the superclass constructor; a Light is read back
        // into the fields and the value bundle through setLight.
        if (scenegraphobject != null){
            if (scenegraphobject instanceof Light){
                setLight((Light)scenegraphobject);
            }
        }
        init();
    }

    private void init(){
        group3DElementList = new ArrayList<IGroup3DElement>();
    }

    /**
     * Creates a fresh, unconfigured node of the current type and replaces the reference. For
     * example, lighttype equal to SPOT_LIGHT.toString() yields a SpotLight. Field values reach the
     * new node only when a later data callback runs setLightValues.
     */
    private void buildLight() {
        if (lighttype.equals(AMBIENT_LIGHT.toString())) {
            LOGGER.debug("new AmbientLight() lightOn: " + lightOn);
            light = new AmbientLight();
        }
        else if (lighttype.equals(POINT_LIGHT.toString())) {
            LOGGER.debug("Light3DElement - Method: - init - new PointLight() lightOn: " + lightOn);
            light = new PointLight();
        }
        else if (lighttype.equals(SPOT_LIGHT.toString())) {
            LOGGER.debug("Light3DElement - Method: - init - new SpotLight() lightOn: " + lightOn);
            light = new SpotLight();
        }
        else if (lighttype.equals(DIRECTIONAL_LIGHT.toString())) {
            LOGGER.debug("Light3DElement - Method: - init - new DirectionalLight() lightOn: " + lightOn);
            light = new DirectionalLight();
        }
        else {
            LOGGER.error("light type not defined '"+lighttype+"'");
            // Returning here keeps the previous node and leaves isLightTypeDirty set, so
            // branchComposing tries the build again on each composition.
            return;
        }
        isLightTypeDirty = false;
    }

    @Override
    public void parentAdded(Element element) {
        // Parents of other kinds are ignored; the contains check keeps each group in the list
        // once, so it is refreshed once per replacement.
        if (element instanceof IGroup3DElement) {
            LOGGER.debug("parentAdded() '" + element.getName() + "'");
            if (!group3DElementList.contains((IGroup3DElement) element)) {
                group3DElementList.add((IGroup3DElement) element);
            }
        }
    }

    @Override
    public void parentRemoved(Element element) {
        if (element instanceof IGroup3DElement) {
            LOGGER.debug("parentRemoved() '" + element.getName() + "'");
            // Removing a group that was never added has no effect.
            group3DElementList.remove((IGroup3DElement) element);
        }
    }

    @Override
    public void branchComposing() throws BranchCompositionException {
        LOGGER.debug("branch composing element: " + getTreeElement().getElementPath());
        // A node is built when none exists (first composition or after decomposing) or when
        // configuration changed the type; this happens before the superclass step runs.
        if (light == null || isLightTypeDirty) {
            buildLight();
        }
        super.branchComposing();
    }

    @Override
    public void branchDecomposing() throws BranchCompositionException {
        LOGGER.debug("branch decomposing");
        super.branchDecomposing();
        // The reference is dropped after the superclass step, and the fields are kept, so the next
        // composition builds a new node from them.
        light = null;
    }

    @Override
    protected boolean activating() {
        LOGGER.debug("activating():"+getName());
        // Activation restores the requested switch state; the dirty flag makes the next
        // updateSceneGraph push it to the node.
        lightOnIfActive = lightOn;
        isNodeDataDirty = true;
        return true;
    }

    @Override
    protected boolean deactivating() {
        LOGGER.debug("deactivating():"+getName());
        // While inactive, the node is disabled whatever lightOn says; lightOn itself is kept so
        // that activating can restore it.
        lightOnIfActive = false;
        isNodeDataDirty = true;
        return false;
    }

    @Override
    public MessageStatusEnum callMessage(Message message) {
        ValueBundle valueBundle = message.getValueBundle();
        ValueDefinitionBundle valueDefinitionBundle = valueBundle.getValueDefinitionBundle();
        LOGGER.debug("call message '" + valueDefinitionBundle.getName() + "' at element '" + getName() + "'");
        VName messageName = valueDefinitionBundle.getName();
        ValueDefinition valueDefinition = null;
        if (messageName.equals(LIGHT_STATE_COMMAND)) {
            valueDefinition = valueDefinitionBundle.getValueDefinition(LIGHT_SWITCH);
            // The cast and unboxing need a non-null Boolean; a null value throws
            // NullPointerException. Example: lightOn true on an inactive element gives
            // lightOnIfActive false, so the node stays disabled.
            lightOn = (Boolean) valueBundle.getValue(valueDefinition);
            lightOnIfActive = lightOn && isActive();
            LOGGER.debug("lightOn:" + lightOn);
            valueHandler.addValue(LIGHT, LIGHT_SWITCH, lightOn);
            isNodeDataDirty = true;
        }
        else if (messageName.equals(LIGHT_COMMAND)) {
            valueDefinition = valueDefinitionBundle.getValueDefinition(LIGHT_SWITCH);
            lightOn = (Boolean) valueBundle.getValue(valueDefinition);
            lightOnIfActive = lightOn && isActive();
            LOGGER.debug("lightOn:" + lightOn);
            valueHandler.addValue(LIGHT, LIGHT_SWITCH, lightOn);

            valueDefinition = valueDefinitionBundle.getValueDefinition(LIGHT_TYPE);
            // The type string is taken as it is; an unknown name makes buildLight log an error and
            // keep the old node.
            lighttype = (String) valueBundle.getValue(valueDefinition);
            LOGGER.debug("lighttype:" + lighttype);
            valueHandler.addValue(LIGHT, LIGHT_TYPE, lighttype);
            valueDefinition = valueDefinitionBundle.getValueDefinition(AMBIENT_COLOR);
            // Each array value is cast to Float[] before conversion, so a value of another array
            // type throws ClassCastException.
            ambientColor = convertFloatArray((Float[])valueBundle.getValue(valueDefinition));
            LOGGER.debug("ambientColor:" + Arrays.toString(ambientColor));
            valueHandler.addValue(LIGHT, AMBIENT_COLOR, ambientColor);
            valueDefinition = valueDefinitionBundle.getValueDefinition(DIFFUSE_COLOR);
            diffuseColor = convertFloatArray((Float[])valueBundle.getValue(valueDefinition));
            LOGGER.debug("diffuseColor:" + Arrays.toString(diffuseColor));
            valueHandler.addValue(LIGHT, DIFFUSE_COLOR, diffuseColor);
            valueDefinition = valueDefinitionBundle.getValueDefinition(SPECULAR_COLOR);
            specularColor = convertFloatArray((Float[])valueBundle.getValue(valueDefinition));
            LOGGER.debug("specularColor:" + Arrays.toString(specularColor));
            valueHandler.addValue(LIGHT, SPECULAR_COLOR, specularColor);

            valueDefinition = valueDefinitionBundle.getValueDefinition(POSITION);
            position = convertFloatArray((Float[])valueBundle.getValue(valueDefinition));
            LOGGER.debug("position:" + Arrays.toString(position));
            valueHandler.addValue(LIGHT, POSITION, position);
            valueDefinition = valueDefinitionBundle.getValueDefinition(DIRECTION);
            direction = convertFloatArray((Float[])valueBundle.getValue(valueDefinition));
            LOGGER.debug("direction:" + Arrays.toString(direction));
            valueHandler.addValue(LIGHT, DIRECTION, direction);
            valueDefinition = valueDefinitionBundle.getValueDefinition(ATTENUATION);
            attenuation = convertFloatArray((Float[])valueBundle.getValue(valueDefinition));
            LOGGER.debug("attenuation:" + Arrays.toString(attenuation));
            valueHandler.addValue(LIGHT, ATTENUATION, attenuation);
            valueDefinition = valueDefinitionBundle.getValueDefinition(CUTOFF_ANGLE);
            // Stored as given; the 0 to 1 limit that setConfigValue applies is not checked here.
            cutOffAngle = (Float) valueBundle.getValue(valueDefinition);
            LOGGER.debug("cutOffAngle:" + cutOffAngle);
            valueHandler.addValue(LIGHT, CUTOFF_ANGLE, cutOffAngle);
            valueDefinition = valueDefinitionBundle.getValueDefinition(DROPOFFRATE_EXPONENT);
            dropOffRateExponent = (Float) valueBundle.getValue(valueDefinition);
            LOGGER.debug("dropOffRateExponent:" + dropOffRateExponent);
            valueHandler.addValue(LIGHT, DROPOFFRATE_EXPONENT, dropOffRateExponent);
            valueDefinition = valueDefinitionBundle.getValueDefinition(GLOBAL_ONLY);
            globalOnly = (Boolean) valueBundle.getValue(valueDefinition);
            LOGGER.debug("globalOnly:" + globalOnly);
            valueHandler.addValue(LIGHT, GLOBAL_ONLY, globalOnly);
            // The new node goes to the parent groups; the fields reach it through the data callback.
            buildLight();
            updateNodeAtGroup3DElement(group3DElementList, this);
            isNodeDataDirty = true;
        }
        else if (messageName.equals(COLOR_COMMAND)) {
            valueDefinition = valueDefinitionBundle.getValueDefinition(AMBIENT_COLOR);
            ambientColor = convertFloatArray((Float[])valueBundle.getValue(valueDefinition));
            LOGGER.debug("ambientColor:" + Arrays.toString(ambientColor));
            valueHandler.addValue(LIGHT, AMBIENT_COLOR, ambientColor);
            valueDefinition = valueDefinitionBundle.getValueDefinition(DIFFUSE_COLOR);
            diffuseColor = convertFloatArray((Float[])valueBundle.getValue(valueDefinition));
            LOGGER.debug("diffuseColor:" + Arrays.toString(diffuseColor));
            valueHandler.addValue(LIGHT, DIFFUSE_COLOR, diffuseColor);
            valueDefinition = valueDefinitionBundle.getValueDefinition(SPECULAR_COLOR);
            specularColor = convertFloatArray((Float[])valueBundle.getValue(valueDefinition));
            LOGGER.debug("specularColor:" + Arrays.toString(specularColor));
            valueHandler.addValue(LIGHT, SPECULAR_COLOR, specularColor);
            isNodeDataDirty = true;
        }
        return super.callMessage(message);
    }

    @Override
    protected boolean setConfigValue(VName valueBundleName, VName valueDefinitionName, Serializable object) {
        if (valueBundleName.equals(LIGHT)) {
            if (valueDefinitionName.equals(LIGHT_TYPE)) {
                if (object != null && object instanceof String) {
                    lighttype = (String) object;
                    // Only marks the type as changed; the node is rebuilt in allConfigValuesSet or
                    // branchComposing.
                    isLightTypeDirty = true;
                    return true;
                }
                LOGGER.error(LIGHT_TYPE + " valueDefinition is invalid");
            }
            else if (valueDefinitionName.equals(LIGHT_SWITCH)) {
                if (object != null && object instanceof Boolean) {
                    lightOn = ((Boolean) object).booleanValue();
                    return true;
                }
                LOGGER.error(LIGHT_SWITCH + " valueDefinition is invalid");
            }
            else if (valueDefinitionName.equals(AMBIENT_COLOR)) {
                // Arrays need at least three entries; a longer array also passes the check.
                if (object != null && object instanceof Serializable[] && ((Serializable[])object).length >= 3) {
                    ambientColor = convertFloatArray((Serializable[])object);
                    return true;
                }
                LOGGER.error(AMBIENT_COLOR + " valueDefinition is invalid");
            }
            else if (valueDefinitionName.equals(DIFFUSE_COLOR)) {
                if (object != null && object instanceof Serializable[] && ((Serializable[])object).length >= 3) {
                    diffuseColor = convertFloatArray((Serializable[])object);
                    return true;
                }
                LOGGER.error(DIFFUSE_COLOR + " valueDefinition is invalid");
            }
            else if (valueDefinitionName.equals(SPECULAR_COLOR)) {
                if (object != null && object instanceof Serializable[] && ((Serializable[])object).length >= 3) {
                    specularColor = convertFloatArray((Serializable[])object);
                    return true;
                }
                LOGGER.error(SPECULAR_COLOR + " valueDefinition is invalid");
            }
            else if (valueDefinitionName.equals(POSITION)) {
                if (object != null && object instanceof Serializable[] && ((Serializable[])object).length >= 3) {
                    position = convertFloatArray((Serializable[])object);
                    return true;
                }
                LOGGER.error(POSITION + " valueDefinition is invalid");
            }
            else if (valueDefinitionName.equals(DIRECTION)) {
                if (object != null && object instanceof Serializable[] && ((Serializable[])object).length >= 3) {
                    direction = convertFloatArray((Serializable[])object);
                    return true;
                }
                LOGGER.error(DIRECTION + " valueDefinition is invalid");
            }
            else if (valueDefinitionName.equals(ATTENUATION)) {
                if (object != null && object instanceof Serializable[] && ((Serializable[])object).length >= 3) {
                    attenuation = convertFloatArray((Serializable[])object);
                    return true;
                }
                LOGGER.error(ATTENUATION + " valueDefinition is invalid");
            }
            else if (valueDefinitionName.equals(CUTOFF_ANGLE)) {
                // Accepts values from 0 to 1 inclusive: 0.5 passes, while 1.2 and -0.1 fail.
                // Because the check is two negated comparisons, a NaN value passes as well.
                if (object != null && object instanceof Float && !((Float)object < 0) && !((Float)object > 1)) {
                    cutOffAngle = ((Float) object).floatValue();
                    return true;
                }
                LOGGER.error(CUTOFF_ANGLE + " valueDefinition is invalid");
            }
            else if (valueDefinitionName.equals(DROPOFFRATE_EXPONENT)) {
                if (object != null && object instanceof Float && !((Float)object < 0) && !((Float)object > 1)) {
                    dropOffRateExponent = ((Float) object).floatValue();
                    return true;
                }
                LOGGER.error(DROPOFFRATE_EXPONENT + " valueDefinition is invalid");
            }
            else if (valueDefinitionName.equals(GLOBAL_ONLY)) {
                if (object != null && object instanceof Boolean) {
                    globalOnly = ((Boolean) object).booleanValue();
                    return true;
                }
                LOGGER.error(GLOBAL_ONLY + " valueDefinition is invalid");
            }
        }
        // Reached for other bundles, for unknown definition names (without logging) and for every
        // rejected value.
        return false;
    }

    @Override
    protected void allConfigValuesSet() {
        if (isLightTypeDirty) {
            buildLight();
            updateNodeAtGroup3DElement(group3DElementList, this);
        }
        isNodeDataDirty = true;
    }

    @Override
    public Node getNode() {
        // Null before the first build and after decomposing or shutdown.
        return light;
    }

    public void setNode(Node node) {
        // Nodes that are not a Light are ignored without a message. Unlike setLight, this does not
        // hand the new node to the parent groups.
        if (node instanceof Light){
            super.setSceneGraphObject(node);
            light = (Light) node;
            getLightData();
            saveLightData();
        }
    }

    public Light getLight() {
        return light;
    }

    /**
     * Adopts an existing node: the fields and the value bundle are filled from it, and the parent
     * groups are given it. There is no type check here.
     */
    public void setLight(Light light) {
        this.light = light;
        super.setSceneGraphObject(light);
        getLightData();
        saveLightData();
        updateNodeAtGroup3DElement(group3DElementList, this);
    }

    @Override
    public SceneGraphObject getSceneGraphObject() {
        return light;
    }

    @Override
    public void setSceneGraphObject(SceneGraphObject sceneGraphObject) {
        // Behaves like setNode: anything other than a Light is ignored.
        if (sceneGraphObject instanceof Light){
            super.setSceneGraphObject(sceneGraphObject);
            light = (Light) sceneGraphObject;
            getLightData();
            saveLightData();
        }
    }

    /**
     * Copies the node state into the fields and derives the type string from the node's class. The
     * colour getters write into the given arrays, so those arrays are allocated here first.
     * Type-specific arrays are allocated here as new float[3]. Fields the type does not use keep
     * their previous values. Any Light that is not one of the three checked classes counts as
     * ambient.
     */
    private void getLightData(){
        // Only lightOn is read from the node; lightOnIfActive keeps its value until activation,
        // deactivation or a switch message.
        lightOn = light.isEnabled();
        ambientColor = new float[3];
        diffuseColor = new float[3];
        specularColor = new float[3];
        light.getAmbientColor(ambientColor);
        light.getDiffuseColor(diffuseColor);
        light.getSpecularColor(specularColor);
        if (light instanceof DirectionalLight) {
            lighttype = DIRECTIONAL_LIGHT.toString();
            direction = new float[3];
            ((DirectionalLight) light).getDirection(direction);
        }else if (light instanceof PointLight) {
            lighttype = POINT_LIGHT.toString();
            position = new float[3];
            attenuation = new float[3];
            ((PointLight) light).getPosition(position);
            ((PointLight) light).getAttenuation(attenuation);
        }else if (light instanceof SpotLight) {
            lighttype = SPOT_LIGHT.toString();
            position = new float[3];
            direction = new float[3];
            ((SpotLight) light).getPosition(position);
            ((SpotLight) light).getDirection(direction);
            cutOffAngle = ((SpotLight) light).getCutOffAngle();
            dropOffRateExponent = ((SpotLight) light).getDropOffRateExponent();
        }else{
            lighttype = AMBIENT_LIGHT.toString();
        }
    }

    /**
     * Mirrors the fields into the LIGHT bundle, so the stored values match the node just read;
     * arrays are converted before they are stored.
     */
    private void saveLightData(){
        valueHandler.addValue(LIGHT, DIRECTION, convertFloatArray(direction));
        valueHandler.addValue(LIGHT, POSITION, convertFloatArray(position));
        valueHandler.addValue(LIGHT, ATTENUATION, convertFloatArray(attenuation));
        valueHandler.addValue(LIGHT, POSITION, convertFloatArray(position));
        valueHandler.addValue(LIGHT, DIRECTION, convertFloatArray((direction)));
        valueHandler.addValue(LIGHT, CUTOFF_ANGLE, cutOffAngle);
        valueHandler.addValue(LIGHT, DROPOFFRATE_EXPONENT, dropOffRateExponent);
        valueHandler.addValue(LIGHT, LIGHT_TYPE, lighttype);
        valueHandler.addValue(LIGHT, GLOBAL_ONLY, globalOnly);
        valueHandler.addValue(LIGHT, LIGHT_SWITCH, lightOn);
        valueHandler.addValue(LIGHT, AMBIENT_COLOR, convertFloatArray(ambientColor));
        valueHandler.addValue(LIGHT, DIFFUSE_COLOR, convertFloatArray(diffuseColor));
        valueHandler.addValue(LIGHT, SPECULAR_COLOR, convertFloatArray(specularColor));
    }

    /**
     * Bounds callback reached through updateSceneGraph's boundsChanged call; it only logs and
     * changes nothing.
     */
    public void updateNodeBoundsChanges(Object arg0) {
        LOGGER.debug("updateNodeBoundsChanges:"+getName());
    }

    /**
     * The scene graph calls this back after updateSceneGraph's dataChanged(this); it is the only
     * path by which field values are written to the node.
     */
    public void updateNodeDataChanges(Object arg0) {
        LOGGER.debug("updateNodeDataChanges:"+getName());
        setLightValues();
    }

    /**
     * Writes the colours first, then the fields used by the node's class, then the switch and the
     * global-only flag. A node of none of the three checked classes gets only the colours and the
     * flags.
     */
    private void setLightValues() {
        LOGGER.debug("setLightValues:"+getName());
        if (light == null) {
            LOGGER.error("light is null");
            return;
        }
        light.setAmbientColor(ambientColor);
        LOGGER.debug("setAmbientColor("+Arrays.toString(ambientColor)+")");
        light.setDiffuseColor(diffuseColor);
        LOGGER.debug("setDiffuseColor("+Arrays.toString(diffuseColor)+")");
        light.setSpecularColor(specularColor);
        LOGGER.debug("setSpecularColor("+Arrays.toString(specularColor)+")");
        if (light instanceof DirectionalLight) {
            ((DirectionalLight) light).setDirection(direction);
            LOGGER.debug("setDirection("+Arrays.toString(direction)+")");
        }else if (light instanceof PointLight) {
            ((PointLight) light).setPosition(position);
            LOGGER.debug("setPosition("+Arrays.toString(position)+")");
            ((PointLight) light).setAttenuation(attenuation);
            LOGGER.debug("setAttenuation("+Arrays.toString(attenuation)+")");
        }else if (light instanceof SpotLight) {
            ((SpotLight) light).setPosition(position);
            LOGGER.debug("setPosition("+Arrays.toString(position)+")");
            ((SpotLight) light).setDirection(direction);
            LOGGER.debug("setDirection("+Arrays.toString(direction)+")");
            ((SpotLight) light).setCutOffAngle(cutOffAngle);
            LOGGER.debug("setCutOffAngle("+cutOffAngle+")");
            ((SpotLight) light).setDropOffRateExponent(dropOffRateExponent);
            LOGGER.debug("setDropOffRateExponent("+dropOffRateExponent+")");
        }
        // The effective state is applied, not lightOn. Example: lightOn true while inactive gives
        // setEnabled(false).
        light.setEnabled(lightOnIfActive);
        LOGGER.debug("setEnabled("+lightOnIfActive+")");
        light.setGlobalOnly(globalOnly);
        LOGGER.debug("setGlobalOnly("+globalOnly+")");
    }

    @Override
    public void appShutdown() {
        LOGGER.debug("appShutdown:"+getName());
        // After this, updateSceneGraph only warns until a node is set or built again.
        light = null;
    }

    @Override
    public void updateSceneGraph() {
        if (light == null) {
            LOGGER.warn("light is null");
            return;
        }
        try {
            if (light.isLive()) {
                if (isNodeBoundsDirty) {
                    LOGGER.debug("call light's boundsChanged method");
                    light.boundsChanged(this);
                    isNodeBoundsDirty = false;
                }
                if (isNodeDataDirty) {
                    LOGGER.debug("call light's dataChanged method");
                    light.dataChanged(this);
                    isNodeDataDirty = false;
                }
            }
            else {
                LOGGER.warn("no light update, because it is not live at light element '" + treeElement.getElementPath() + "'");
            }
        }
        catch (Exception e) {
            // Exceptions are logged and not rethrown, so one failed update does not stop the
            // caller.
            LOGGER.error("Exception:", e);
        }
    }
}
