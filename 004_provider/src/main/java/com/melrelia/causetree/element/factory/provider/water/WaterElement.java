/*
 * Models a water surface that hangs under a terrain in the element tree and is drawn by the
 * nearest render element above it. Configuration arrives as individual values of the "water"
 * bundle through setConfigValue, while parentAdded and childAdded record the terrain parent and an
 * optional geometry child. branchComposing then puts the water group under the terrain group,
 * generates a horizontal plane when no geometry child was given, builds the flow water and its
 * update filter, and registers the water as an application update observer with the render
 * element. Matrix command messages are passed on to that filter afterwards, so branchComposing has
 * to run before any of them arrive, because that is where the filter is created.
 */
package com.melrelia.causetree.element.factory.provider.water;

import com.melrelia.causetree.element.api.BranchCompositionException;
import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.factory.provider.AElement;
import com.melrelia.causetree.element.factory.provider.Abstract3DElement;
import com.melrelia.causetree.element.factory.provider.ElementFactoryImpl;
import com.melrelia.causetree.element.factory.provider.NodeElement;
import com.melrelia.causetree.element.factory.provider.geometry.GeometryElement;
import com.melrelia.causetree.element.factory.provider.matrix.MatrixElement;
import com.melrelia.causetree.element.factory.provider.render.RenderElement;
import com.melrelia.causetree.element.factory.provider.terrain.TerrainElement;
import com.melrelia.causetree.element.factory.provider.utils.PlaneGenerator;
import com.melrelia.causetree.element.factory.provider.utils.UpdateFilter2D;
import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageStatusEnum;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.common.utils.PrimitivObjectArrayConverter;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueDefinition;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;

import java.io.Serializable;
import java.net.URI;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.j3d.aviatrix3d.ApplicationUpdateObserver;
import org.j3d.aviatrix3d.Geometry;
import org.j3d.aviatrix3d.Group;
import org.j3d.aviatrix3d.Node;
import org.j3d.aviatrix3d.SceneGraphObject;
import org.j3d.maths.vector.Matrix4d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaterElement extends AElement implements NodeElement {

    private static final Logger LOGGER = LoggerFactory.getLogger(WaterElement.class);

    /**
     * WATER is the bundle name that setConfigValue accepts; the other names below identify single
     * values inside that bundle.
     */
    public static final VName WATER = buildValueName("water");
    public static final VName FLOW_COLOR_ENABLED = buildValueName("flow-color-enabled");
    public static final VName FLOW_COLOR = buildValueName("flow-color");
    public static final VName FLOW_FILE = buildValueName("flow-file");

    public static final VName BACKGROUND_COLOR_ENABLED = buildValueName("background-color-enabled");
    public static final VName BACKGROUND_COLOR = buildValueName("background-color");
    public static final VName BACKGROUND_FILES = buildValueName("background-files");

    public static final VName WATER_COLOR_ENABLED = buildValueName("water-color-enabled");
    public static final VName WATER_COLOR = buildValueName("water-color");
    public static final VName WATER_COLOR_FILE = buildValueName("water-color-file");

    /**
     * Location and height only shape the geometry when no geometry child is present, because they
     * are then passed to PlaneGenerator.
     */
    public static final VName WATER_LOCATION = buildValueName("location");
    public static final VName WATER_HEIGHT = buildValueName("height");

    public static final VName NORMAL_FILE = buildValueName("normal-file");

    public static final VName VERTEX_SHADER_FILE = buildValueName("vertex-shader-file");
    public static final VName FRAGMENT_SHADER_FILE = buildValueName("fragment-shader-file");

    /* node */
    Group waterGroup;

    /* renderer */
    private RenderElement renderElement;

    /**
     * Created in branchComposing from this element and shared with the update filter and the
     * render element's observer map.
     */
    private Water water;
    /**
     * Receives every matrix from MATRIX_COMMAND messages; it wraps the water with a fixed 5.0f
     * argument.
     */
    private UpdateFilter2D updateFilter2D;

    /* config */
    TerrainElement terrainElement;
    /**
     * Holds either the first geometry child's geometry or, if there is none at composition time, a
     * generated horizontal plane.
     */
    Geometry waterGeometry;
    double waterLocation[];
    /**
     * Is not one of the config values; it keeps its default of 1 and is handed to PlaneGenerator
     * as the tiling.
     */
    int waterTiling = 1;
    float waterHeight;
    Path vertexShaderFile;
    Path fragmentShaderFile;

    Path normalFilePath;

    float flowColor[];
    Path flowFilePath;
    boolean flowColorEnabled;

    float backgroundColor[];
    Path backgroundFilePaths[];
    boolean backgroundColorEnabled;

    float waterColor[];
    Path waterColorPath;
    boolean waterColorEnabled;


    /**
     * The group exists from construction onward, so getNode and getSceneGraphObject return it even
     * before composition.
     */
    public WaterElement(
            ElementFactoryImpl factory,
            ElementPath elementPath,
            ElementType elementType) {
        super(factory, elementPath, elementType);

        LOGGER.debug("new water");
        this.waterGroup = new Group();
    }

    /**
     * Only TerrainElement parents are remembered; when several are added, the most recent one
     * wins.
     */
    @Override
    public void parentAdded(Element parent) {
        if (parent instanceof TerrainElement) this.terrainElement = (TerrainElement) parent;
    }

    @Override
    public void parentRemoved(Element parent) {
        if (parent instanceof TerrainElement) this.terrainElement = null;
    }

    /**
     * Only the first geometry child is kept; later geometry children are ignored while one is
     * held.
     */
    @Override
    public void childAdded(Element child) {
        if (child instanceof GeometryElement && waterGeometry == null) this.waterGeometry =
                ((GeometryElement) child).getGeometry();
    }

    /**
     * Removing any geometry child clears the field, even one that was not the kept child, so the
     * next composition falls back to a generated plane.
     */
    @Override
    public void childRemoved(Element child) {
        if (child instanceof GeometryElement) this.waterGeometry = null;
    }


    /**
     * Returns true only when the value is accepted for a known name in the WATER bundle. A null or
     * wrongly typed value is logged and then falls through to false, as do unknown names and other
     * bundles. Float[] and Double[] values are converted to primitive arrays before they are
     * stored.
     */
    @Override
    protected boolean setConfigValue(VName bundleName,
                                     VName name, final Serializable newValue) {

        if (bundleName.equals(WATER)) {
            if (name.equals(NORMAL_FILE)) {
                if (newValue != null && newValue instanceof URI) {
                    this.normalFilePath = convertToPath((URI) newValue);
                    return true;
                } else LOGGER.error(NORMAL_FILE + " value is invalid");
            } else if (name.equals(FLOW_COLOR_ENABLED)) {
                if (newValue != null && newValue instanceof Boolean) {
                    this.flowColorEnabled = (Boolean) newValue;
                    return true;
                } else LOGGER.error(FLOW_COLOR_ENABLED + " value is invalid");
            } else if (name.equals(FLOW_COLOR)) {
                if (newValue != null && newValue instanceof Float[]) {
                    this.flowColor = PrimitivObjectArrayConverter.convertFloatArray((Float[]) newValue);
                    return true;
                } else LOGGER.error(FLOW_COLOR + " value is invalid");
            } else if (name.equals(FLOW_FILE)) {
                if (newValue != null && newValue instanceof URI) {
                    this.flowFilePath = convertToPath((URI) newValue);
                    return true;
                } else LOGGER.error(FLOW_FILE + " value is invalid");
            } else if (name.equals(BACKGROUND_COLOR_ENABLED)) {
                if (newValue != null && newValue instanceof Boolean) {
                    this.backgroundColorEnabled = (Boolean) newValue;
                    return true;
                } else LOGGER.error(BACKGROUND_COLOR_ENABLED + " value is invalid");
            } else if (name.equals(BACKGROUND_FILES)) {
                if (newValue != null && newValue instanceof URI[]) {
                    this.backgroundFilePaths = convertToPaths((URI[]) newValue);
                    return true;
                } else LOGGER.error(BACKGROUND_FILES + " value is invalid");
            } else if (name.equals(BACKGROUND_COLOR)) {
                if (newValue != null && newValue instanceof Float[]) {
                    this.backgroundColor = PrimitivObjectArrayConverter.convertFloatArray((Float[]) newValue);
                    return true;
                } else LOGGER.error(BACKGROUND_COLOR + " value is invalid");
            } else if (name.equals(FRAGMENT_SHADER_FILE)) {
                if (newValue != null && newValue instanceof URI) {
                    this.fragmentShaderFile = convertToPath((URI) newValue);
                    return true;
                } else LOGGER.error(FRAGMENT_SHADER_FILE + " value is invalid");
            } else if (name.equals(VERTEX_SHADER_FILE)) {
                if (newValue != null && newValue instanceof URI) {
                    this.vertexShaderFile = convertToPath((URI) newValue);
                    return true;
                } else LOGGER.error(VERTEX_SHADER_FILE + " value is invalid");
            } else if (name.equals(WATER_COLOR_ENABLED)) {
                if (newValue != null && newValue instanceof Boolean) {
                    this.waterColorEnabled = (Boolean) newValue;
                    return true;
                } else LOGGER.error(WATER_COLOR_ENABLED + " value is invalid");
            } else if (name.equals(WATER_COLOR)) {
                if (newValue != null && newValue instanceof Float[]) {
                    this.waterColor = PrimitivObjectArrayConverter.convertFloatArray((Float[]) newValue);
                    return true;
                } else LOGGER.error(WATER_COLOR + " value is invalid");
            } else if (name.equals(WATER_COLOR_FILE)) {
                if (newValue != null && newValue instanceof URI) {
                    this.waterColorPath = convertToPath((URI) newValue);
                    return true;
                } else LOGGER.error(WATER_COLOR_FILE + " value is invalid");
            } else if (name.equals(WATER_LOCATION)) {
                // The location must arrive as Double[]; a Float[] is rejected and logged.
                if (newValue != null && newValue instanceof Double[]) {
                    this.waterLocation = PrimitivObjectArrayConverter.convertDoubleArray((Double[]) newValue);
                    return true;
                } else LOGGER.error(WATER_LOCATION + " value is invalid");
            } else if (name.equals(WATER_HEIGHT)) {
                // The height must be a boxed Float; a Double value is rejected.
                if (newValue != null && newValue instanceof Float) {
                    this.waterHeight = (Float) newValue;
                    return true;
                } else LOGGER.error(WATER_HEIGHT + " value is invalid");
            }
        }
        return false;
    }

    /**
     * Handles only the matrix command, whose value is turned into a Matrix4d and given to the
     * update filter, and returns DELIVERED_AT_ELEMENT. Every other message goes to the superclass.
     */
    @Override
    public MessageStatusEnum callMessage(final Message message) {
        final ValueBundle valueBundle = message.getValueBundle();
        final ValueDefinitionBundle valueDefinitionBundle = valueBundle.getValueDefinitionBundle();
        LOGGER.debug("call message '" + valueDefinitionBundle.getName() + "' at element '" + getName() + "'");

        final VName messageName = valueDefinitionBundle.getName();

        if (messageName.equals(MatrixElement.MATRIX_COMMAND)) {
            final ValueDefinition matrixValueDefinition = valueDefinitionBundle.getValueDefinition(MatrixElement.MATRIX);
            // The cast assumes the MATRIX value is a Double[]; the array is converted to
            // primitives before MatrixElement builds the matrix.
            final Double matrixArray[] = (Double[]) valueBundle.getValue(matrixValueDefinition);
            LOGGER.debug("matrix:" + Arrays.toString(matrixArray));
            final double matrixArrayNew[] = PrimitivObjectArrayConverter.convertDoubleArray(matrixArray);

            final Matrix4d matrix = MatrixElement.getMatrixFromArray(matrixArrayNew);
            this.updateFilter2D.update(matrix);

            return MessageStatusEnum.DELIVERED_AT_ELEMENT;
        }


        return super.callMessage(message);
    }

    /**
     * Runs the superclass first, then attaches the group under the terrain group only when a
     * terrain parent was recorded.
     */
    @Override
    public void branchComposing() throws BranchCompositionException {
        super.branchComposing();
        if (this.terrainElement != null) this.terrainElement.getGroup().addChild(this.waterGroup);

        // Generates a plane only when no geometry child supplied one, so the location and height
        // must already be configured at this point.
        if (waterGeometry == null) this.waterGeometry = PlaneGenerator.buildHorizontal(
                this.waterLocation,
                this.waterTiling,
                this.waterHeight,
                1.0f,
                null);

        // Constructed after the geometry is settled, since it receives this element and can read
        // its fields. It must exist before registration, which puts this.water into the observer
        // map.
        this.water = new TiledDirectionalFlowWater(this);
        this.updateFilter2D = new UpdateFilter2D(this.water, 5.0f);
        addWaterElementToApplicationObserver();
    }

    @Override
    public void branchDecomposing() throws BranchCompositionException {
        super.branchDecomposing();
    }

    /**
     * Activation always succeeds; this element adds no checks of its own.
     */
    @Override
    protected boolean activating() {
        return true;
    }

    @Override
    public Node getNode() {
        return this.waterGroup;
    }

    /**
     * Returns the same group as getNode.
     */
    @Override
    public SceneGraphObject getSceneGraphObject() {
        return this.waterGroup;
    }

    /**
     * Caches the first RenderElement found by walking up through tree parents. When none is found,
     * null is stored and the walk is repeated on the next call.
     */
    public RenderElement getRenderElement() {
        if (this.renderElement == null) {
            // walk up the tree to the nearest render element
            Element iElement = this;
            while (iElement != null && !(iElement instanceof RenderElement)) {
                // Reaching the top without a RenderElement gives null.
                iElement = iElement.getTreeElement().getParent() == null ? null : iElement.getTreeElement().getParent().getElement();
            }
            this.renderElement = (RenderElement) iElement;
        }

        return this.renderElement;
    }

    /**
     * Builds a new UserData from the element type and path on every call.
     */
    public Abstract3DElement.UserData getUserData() {
        return new Abstract3DElement.UserData(this.elementType, this.treeElement.getElementPath());
    }

    /**
     * Registers the water under a key made of the element path plus "/water", so a path
     * "/scene/lake" gives "/scene/lake/water". Without a render element nothing is registered, and
     * any exception is logged, not rethrown.
     */
    private void addWaterElementToApplicationObserver() {
        final RenderElement renderElement = getRenderElement();
        if (renderElement != null) {
            LOGGER.debug("set '" + getName() + "' as a observer to the render element");
            try {
                final Map<String, ApplicationUpdateObserver> applicationUpdateObserverMap = new HashMap<>();
                applicationUpdateObserverMap.put(this.treeElement.getElementPath().toString() + "/water", this.water);
                renderElement.addApplicationUpdateObserver(applicationUpdateObserverMap);
            } catch (Exception ex) {
                LOGGER.error("Exception by setting '" + getName() + "' as a observer", ex);
            }
        }
    }

    /**
     * Returns null until branchComposing has created the water.
     */
    public Water getWater() {
        return this.water;
    }
}
