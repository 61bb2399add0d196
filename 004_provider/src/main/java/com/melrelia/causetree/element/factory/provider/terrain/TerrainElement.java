/*
 * Builds a terrain scene-graph element from a heightmap and texture files, then answers altitude
 * and terrain-following requests and passes camera matrices to a 2D update filter. Config values
 * in the "terrain" bundle arrive through setConfigValue before branchComposing reads them.
 * branchComposing loads the elevation, builds the texture array, creates the NodeTerrain and world
 * borders, and registers the terrain as an update observer on the nearest RenderElement ancestor.
 * Matrix messages need branchComposing to have run, because updateFilter2D is only created there.
 * branchDecomposing unregisters the observer under the same "<path>/terrain" key.
 */
package com.melrelia.causetree.element.factory.provider.terrain;

import com.melrelia.causetree.element.api.BranchCompositionException;
import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.factory.provider.AElement;
import com.melrelia.causetree.element.factory.provider.Abstract3DElement;
import com.melrelia.causetree.element.factory.provider.ElementFactoryImpl;
import com.melrelia.causetree.element.factory.provider.IGroup3DElement;
import com.melrelia.causetree.element.factory.provider.NodeElement;
import com.melrelia.causetree.element.factory.provider.matrix.MatrixElement;
import com.melrelia.causetree.element.factory.provider.render.RenderElement;
import com.melrelia.causetree.element.factory.provider.terrain.actions.AltitudeMessageAction;
import com.melrelia.causetree.element.factory.provider.terrain.actions.TerrainFollowingMessageAction;
import com.melrelia.causetree.element.factory.provider.terrain.actions.UphillFactorAltitudeMessageAction;
import com.melrelia.causetree.element.factory.provider.utils.BufferedImageManager;
import com.melrelia.causetree.element.factory.provider.utils.ImageFileFormatChecker;
import com.melrelia.causetree.element.factory.provider.utils.ImageFormatNotSupportedException;
import com.melrelia.causetree.element.factory.provider.utils.TextureComponentManager;
import com.melrelia.causetree.element.factory.provider.utils.UpdateFilter2D;
import com.melrelia.causetree.element.factory.provider.water.WaterElement;
import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageStatusEnum;
import com.melrelia.common.task.api.Task;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.j3d.aviatrix3d.ApplicationUpdateObserver;
import org.j3d.aviatrix3d.Geometry;
import org.j3d.aviatrix3d.Group;
import org.j3d.aviatrix3d.SceneGraphObject;
import org.j3d.aviatrix3d.TextureSource;
import org.j3d.maths.vector.Matrix4d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link TerrainElement} represents a {@link Terrain} and extends {@link AElement}.
 */
public class TerrainElement extends AElement
		implements NodeElement, IGroup3DElement
{
	private static final Logger LOGGER = LoggerFactory.getLogger(TerrainElement.class);

	/**
	 * Bundle name that setConfigValue requires; values under any other bundle are rejected.
	 */
	public static final VName TERRAIN = buildValueName("terrain");
	public static final VName HEIGHTMAP_FILE = buildValueName("heightmap-file");
	public static final VName INTEL_BYTE_ORDER = buildValueName("intel-byte-order");
	public static final VName TEXTURE_FILES = buildValueName("texture-files");
	public static final VName MEGA_TEXTURE_FILE = buildValueName("mega-texture-file");
	public static final VName MIPMAP_FILE = buildValueName("mipmap-file");
	public static final VName CHANNELS = buildValueName("channels");
	public static final VName WORLD_BORDERS = buildValueName("world-borders");
	
	/**
	 * Message names that callMessage dispatches to action tasks.
	 */
	public static final VName ALTITUDE_REQUEST = buildValueName("altitude-request");
	public static final VName ALTITUDE_UPHILL_FACTOR_REQUEST = buildValueName("altitude-uphill-factor-request");
	public static final VName ALTITUDES = buildValueName("altitudes");
	public static final VName UPHILL_FACTORS = buildValueName("uphill-factors");
	public static final VName POSITION = buildValueName("position");
	public static final VName POSITIONS = buildValueName("positions");
	public static final VName START_POSITION = buildValueName("start-position");
	public static final VName STEP_POSITION = buildValueName("step-position");
	public static final VName REAL_STEP_POSITION = buildValueName("real-step-position");
	
	public static final VName TERRAIN_FOLLOWING_REQUEST = buildValueName("terrain-following-request");
	public static final VName EYE_HEIGHT = buildValueName("eye-height");
	public static final VName UPHILL_GRADE_FACTOR = buildValueName("uphill-grade-factor");

	public static final VName UPDATE_TERRAIN = buildValueName("update-terrain");
	
	public static final Float DEFAULT_EYE_HEIGHT = 2f; 
	public static final Float DEFAULT_UPHILL_GRADE_FACTOR = 1f; 
	public static final double[] ZERO_POSITION = new double[] {0d,0d,0d};

	/**
	 * Stays null until loadHeightMap succeeds; branchComposing fails if it is still null
	 * afterwards.
	 */
	private Elevation elevation; 
	private ElevationScale elevationScale;
	private Terrain terrain;
	/**
	 * Created only in branchComposing; callMessage dereferences it for matrix commands.
	 */
	private UpdateFilter2D updateFilter2D;
	/**
	 * Created in the constructor and handed to NodeTerrain; getNode, getSceneGraphObject and
	 * getGroup all return this same group.
	 */
	Group terrainGroup;
	/**
	 * Tracks the most recently added WaterElement child.
	 */
	private WaterElement waterElement;

	private Path heightMapPath;
	private Geometry triangleArray;
	private RenderElement renderElement;
	private Path[] texturePaths;
	private Path megaTexturePath;
	private Path mipmapFilePath;
	private boolean intelByteOrder;
	/**
	 * One factor per axis (x, y, z), each read by calculateWorldBorders; the 0.999 defaults apply
	 * unless WORLD_BORDERS is configured.
	 */
	private float[] worldBorderFactors = new float[]{0.999f,0.999f,0.999f};
	/**
	 * Upper and lower border per axis, filled by calculateWorldBorders; all zeros before
	 * composing.
	 */
	private float[] worldSideBorders = new float[6];
	/**
	 * Defaults to 0 and is capped in branchComposing to the number of textures loaded minus one.
	 */
	private int channels;

	public TerrainElement(ElementFactoryImpl factory, ElementPath elementPath,
			ElementType elementType) 
	{
		super(factory, elementPath, elementType);
		LOGGER.debug("new terrain");
		// Group and scale exist from construction so the getters return non-null before composing.
		this.terrainGroup = new Group();		
		this.elevationScale = new ElevationScale();
	}

	@Override
	public void childAdded(Element child) {
		if (child instanceof WaterElement){
			this.waterElement = (WaterElement) child;
		}
	}

	@Override
	public void childRemoved(Element child) {
		// Any removed water child clears the reference, whichever WaterElement it was.
		if (child instanceof WaterElement){
			this.waterElement = null;
		}
	}

	/**
	 * Returns true only when the bundle is TERRAIN, the name is known and the value has the
	 * expected type; known names with bad values log an error, unknown names return false
	 * silently, and the old field value is kept in both cases.
	 */
	@Override
	protected boolean setConfigValue(VName bundleName, VName name, Serializable newValue) {
		if (bundleName.equals(TERRAIN))	{
			if (name.equals(HEIGHTMAP_FILE)){
				if (newValue != null && newValue instanceof URI){
					this.heightMapPath = convertToPath((URI) newValue);
					return true;					
				}
				LOGGER.error(HEIGHTMAP_FILE + " value is invalid");
			}else if (name.equals(TEXTURE_FILES)){
				if (newValue != null && newValue instanceof URI[]){
					this.texturePaths = convertToPaths((URI[]) newValue);
					return true;					
				}
				LOGGER.error(TEXTURE_FILES + " value is invalid");
			}else if (name.equals(MEGA_TEXTURE_FILE)){
				if (newValue != null && newValue instanceof URI){
					this.megaTexturePath = convertToPath((URI) newValue);
					return true;					
				}
				LOGGER.error(MEGA_TEXTURE_FILE + " value is invalid");
			}else if (name.equals(MIPMAP_FILE)){
				if (newValue != null && newValue instanceof URI){
					this.mipmapFilePath = convertToPath((URI) newValue);
					return true;					
				}
				LOGGER.error(MIPMAP_FILE + " value is invalid");
			}else if (name.equals(CHANNELS)){
				if (newValue != null && newValue instanceof Integer){
					// For example, a value of 0 logs an error and returns false, leaving channels
					// unchanged.
					if (((Integer) newValue) >= 1){
						this.channels = (Integer) newValue;
						return true;					
					}					
					LOGGER.error(CHANNELS + " value '{} 'is invalid; Must be grather than 0!",((Integer) newValue));
				}else{
					LOGGER.error(CHANNELS + " value is invalid");
				}
			}else if (name.equals(INTEL_BYTE_ORDER)){
				if (newValue != null && newValue instanceof Boolean)	{
					this.intelByteOrder = (Boolean) newValue;
					return true;					
				}
				LOGGER.error(INTEL_BYTE_ORDER + " value is invalid");
			}
			else if (name.equals(WORLD_BORDERS)){
				// Only a Float[] of exactly six entries is accepted; a boxed array of any other
				// length is rejected.
				if (newValue != null && newValue instanceof Float[] && ((Float[])newValue).length == 6)	{
					this.worldBorderFactors = PrimitivObjectArrayConverter.convertFloatArray((Float[]) newValue);
					return true;					
				}
				LOGGER.error(WORLD_BORDERS + " value is invalid");
			}
		}
		return false;
	}

	/**
	 * Matrix commands update the filter directly; the three request types are wrapped in action
	 * tasks and handed to executeRequest, and are reported as delivered without waiting for the
	 * task; every other message goes to the superclass.
	 */
	@Override
	public MessageStatusEnum callMessage(Message message) {		
		ValueBundle vb = message.getValueBundle();
		ValueDefinitionBundle vdb = vb.getValueDefinitionBundle();
		LOGGER.debug("call message '" + vdb.getName() + "' at element '" + getName() + "'");
		VName messageName = vdb.getName();
		if (messageName.equals(MatrixElement.MATRIX_COMMAND)){
			ValueDefinition vd = vdb.getValueDefinition(MatrixElement.MATRIX);
			Double[] matrixArray = (Double[]) vb.getValue(vd);
			LOGGER.debug("matrix:" + Arrays.toString(matrixArray));
			// The Double[] payload is unboxed and turned into a Matrix4d before the filter sees
			// it.
			Matrix4d matrix = MatrixElement.getMatrixFromArray(PrimitivObjectArrayConverter.convertDoubleArray(matrixArray));
			updateFilter2D.update(matrix);
			return MessageStatusEnum.DELIVERED_AT_ELEMENT;
		}else if (messageName.equals(ALTITUDE_REQUEST)){
			Task task = new AltitudeMessageAction(this, message);
			executeRequest(message, task);
			return MessageStatusEnum.DELIVERED_AT_ELEMENT;
		}else if (messageName.equals(ALTITUDE_UPHILL_FACTOR_REQUEST)){
			Task task = new UphillFactorAltitudeMessageAction(this, message);
			executeRequest(message, task);
			return MessageStatusEnum.DELIVERED_AT_ELEMENT;
		}
		else if (messageName.equals(TERRAIN_FOLLOWING_REQUEST)){
			Task task = new TerrainFollowingMessageAction(this, message);
			executeRequest(message, task);
			return MessageStatusEnum.DELIVERED_AT_ELEMENT;
		}
		return super.callMessage(message);
	}

	@Override
	public void branchComposing() throws BranchCompositionException {
		// Order matters: the elevation must exist before the terrain, borders and filter are
		// built, and the terrain must exist before it is registered as an observer.
		super.branchComposing();
		try	{
			loadHeightMap();
		} catch (ImageFormatNotSupportedException e){
			throw new BranchCompositionException("Error by loading highmap!", e);
		}
		// loadHeightMap returns quietly on a missing path, so this check turns that case into a
		// composition failure.
		if (this.elevation == null){
			throw new BranchCompositionException("Error by loading highmap!",
					new IllegalStateException("heightmap file path is not set or cannot be resolved"));
		}

		// Configured texture paths are resolved to absolute paths through the tree metadata before
		// loading.
		Path absolutTextureFiles[] = this.getTree().getTreeMetaData().getAbsolutePathes(this.texturePaths);
		TextureSource[] textureComponents = 
				TextureComponentManager.getInstance().getTextureComponents(BufferedImageManager.buildImageDescriptionArray(absolutTextureFiles, null, null));
		// Caps the channel count so that channels + 1 textures are loaded.
		if (this.channels >= textureComponents.length)
			this.channels = textureComponents.length - 1;
		// slot 0 is reserved for the mipmap texture
		TextureSource[] temp = new TextureSource[this.channels + 2];
		// Shifts the first channels + 1 textures into slots 1 onward; for example, 4 textures with
		// channels 5 caps channels to 3, giving a 5-slot array with textures in slots 1 to 4; with
		// no textures channels becomes -1 and only the mipmap slot remains.
		System.arraycopy(textureComponents, 0, temp, 1, this.channels + 1);
		textureComponents = temp;
		textureComponents[0] = TextureComponentManager.getInstance().getTextureComponent(
				BufferedImageManager.buildImageDescription(this.mipmapFilePath, false, false)
				);
		TextureSource megaTexture = TextureComponentManager.getInstance().getTextureComponent(
				BufferedImageManager.buildImageDescription(this.megaTexturePath, false, false)
				);
		NodeTerrain terrain = new NodeTerrain(this.elevation, this.elevationScale, this.terrainGroup, textureComponents, megaTexture);
		this.terrain = terrain;
		// Kept so branchDecomposing can clear the element path from the geometry's user data.
		this.triangleArray = terrain.getGeometry();

		// prepare physical calculations
		this.calculateWorldBorders();

		// The filter's second argument is five times the horizontal scale.
		this.updateFilter2D = new UpdateFilter2D(this.terrain, this.elevationScale.getHorizontalScale() * 5f);

		this.addTerrainElementToApplicationObserver();
    }

    /**
     * Factors outside (0, 1] are reset to 1, then each axis gets an upper border and a lower
     * border. Example: horizontal resolution 1024 with scale 2 gives maxxz 2048, so x factor 0.999
     * yields 2045.952 and 2.048; vertical resolution 256 with scale 1 and factor 0.999 yields
     * 255.744 and -255.744.
     */
    private void calculateWorldBorders(){
		if (this.worldBorderFactors[0] > 1f || this.worldBorderFactors[0] <= 0f)
			this.worldBorderFactors[0] = 1f;
		if (this.worldBorderFactors[1] > 1f || this.worldBorderFactors[1] <= 0f)
			this.worldBorderFactors[1] = 1f;
		if (this.worldBorderFactors[2] > 1f || this.worldBorderFactors[2] <= 0f)
			this.worldBorderFactors[2] = 1f;

		float maxxz = this.elevation.getHorizontalResolution() * this.elevationScale.getHorizontalScale();
		float maxy = this.elevation.getVerticalResolution() * this.elevationScale.getVerticalScale();

		// upper and lower border per axis: x, y, z
		this.worldSideBorders[0] = maxxz * worldBorderFactors[0];
		// The x and z lower borders use the remaining fraction (1 - factor), so a factor of 1 puts
		// the lower border at 0.
		this.worldSideBorders[1] = maxxz * (1f - worldBorderFactors[0]);
		this.worldSideBorders[2] = maxy * worldBorderFactors[1];
		// Unlike x and z, the y lower border mirrors the upper border below zero.
		this.worldSideBorders[3] = - maxy * worldBorderFactors[1];
		this.worldSideBorders[4] = maxxz * worldBorderFactors[2];
		this.worldSideBorders[5] = maxxz * (1f - worldBorderFactors[2]);
	}

	@Override
	public void branchDecomposing() throws BranchCompositionException {
		// The geometry only exists after a successful branchComposing.
		if (this.triangleArray != null){
			Abstract3DElement.UserData userData = (Abstract3DElement.UserData) this.triangleArray.getUserData();
			if (userData != null){
				userData.elementPath = null;				
			}	    		
		}
		RenderElement re = this.getRenderElement();
		if (re != null){
			// The key must match the one used in addTerrainElementToApplicationObserver for the
			// observer to be found.
			re.removeApplicationUpdateObserver(Collections.singletonMap(this.treeElement.getElementPath().toString() + "/terrain", this.terrain));
		}
		super.branchDecomposing();
	}

	/**
	 * A ".raw" extension, in any letter case, selects the raw loader with the configured byte
	 * order; any other file must pass the image format check, which throws
	 * ImageFormatNotSupportedException.
	 */
	private void loadHeightMap() throws ImageFormatNotSupportedException {		
		LOGGER.debug("load heightmap from file");
		if (this.heightMapPath == null){
			LOGGER.error("heightmap file uri is null");
			return;
		}
		if (!this.heightMapPath.isAbsolute()){
			// Relative paths are resolved against the project; a null result is caught by the next
			// check.
			this.heightMapPath = this.factory.systemService.getAbsoluteToProjectPath(this.heightMapPath);
		}
		if (this.heightMapPath == null){
			LOGGER.error("absolut heightmap file path is null");
			return;
		}
		LOGGER.debug("elevation file path  '"+ this.heightMapPath + "'");
		if (this.heightMapPath.toString().toLowerCase().endsWith(".raw")){
			this.elevation = ElevationLoader.loadElevationFromRaw(this.heightMapPath, this.intelByteOrder);
		}else{
			ImageFileFormatChecker.checkInputFileFormat(this.heightMapPath);
			this.elevation = ElevationLoader.loadElevationFromImage(this.heightMapPath);
		}
	}

	@Override
	protected boolean activating() {
		// Before composing there is no terrain, so activation still succeeds without updating
		// anything.
		if (this.terrain != null){
			Matrix4d m = new Matrix4d();
			m.setIdentity();
			// Pushes an identity matrix so the terrain gets an initial update on activation.
			this.terrain.update(m);
		}
		return true;
	}

	public synchronized Elevation getElevation(){
		return this.elevation;
	}

	public ElevationScale getElevationScale(){
		return this.elevationScale;
	}

	@Override
	public org.j3d.aviatrix3d.Node getNode()
	{
		return this.terrainGroup;
	}

	@Override
	public SceneGraphObject getSceneGraphObject() 
	{
		return this.terrainGroup;
	}

	/**
	 * Walks up the parent chain and caches the first RenderElement found; if none is found, null
	 * is not cached, so the next call searches again.
	 */
	public RenderElement getRenderElement(){
		if (this.renderElement == null){
			Element el = this;
			while (el != null && !(el instanceof RenderElement)){
				// Reaching the top without a RenderElement gives null.
				el = el.getTreeElement().getParent() == null ? null : el.getTreeElement().getParent().getElement();
			}
			this.renderElement = (RenderElement) el;
		}
		return this.renderElement;
	}

	/**
	 * Does nothing when there is no RenderElement ancestor; exceptions thrown during registration
	 * are logged and not rethrown.
	 */
	private void addTerrainElementToApplicationObserver(){
		RenderElement re = this.getRenderElement();
		if (re != null){
			LOGGER.debug("set '" + this.getName() + "' as a observer to the render element");
			try{
				Map<String, ApplicationUpdateObserver> m = new HashMap<String, ApplicationUpdateObserver>();
				m.put(this.treeElement.getElementPath().toString() + "/terrain", this.terrain);
				re.addApplicationUpdateObserver(m);
			}
			catch (Exception e){
				LOGGER.error("Exception by setting '" + this.getName() + "' as a observer", e);
			}
		}
	}

	@Override
	public void updateChildNodeElement(NodeElement child) {
	}

	public float[] getWorldSideBorders() {
		// Returns a copy so callers cannot change the stored borders.
		return this.worldSideBorders.clone();
	}
	
	/**
	 * Null until branchComposing has run.
	 */
	public Terrain getTerrain(){
		return this.terrain;
	}

	public Abstract3DElement.UserData getUserData(){
		// Builds a new UserData on every call from the element type and the current path.
		return new Abstract3DElement.UserData(this.elementType, this.treeElement.getElementPath());
	}

	@Override
	public Group getGroup() {
		return this.terrainGroup;
	}
}
