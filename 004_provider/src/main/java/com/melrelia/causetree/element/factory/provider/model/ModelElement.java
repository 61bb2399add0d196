/*
 * Loads a model file through the Aviatrix3D MaxLoader and exposes it under a persistent Group that
 * serves as this scene-tree element's node. The file path and part list arrive either as config
 * values (setConfigValue) or as a model-file-command message (callMessage). branchComposing or
 * that message then runs buildModelFromFile, which calls loadModel, then loadExternTextures, then
 * tags each shape with element-path user data. Activation, deactivation, loading and picking only
 * set volatile dirty flags. updateSceneGraph turns those flags into a bounds-change request, and
 * the resulting updateNodeBoundsChanges callback swaps the model root and any bounding-box line
 * shapes into or out of the group.
 */
package com.melrelia.causetree.element.factory.provider.model;

import com.melrelia.causetree.element.api.BranchCompositionException;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.factory.provider.Abstract3DElement;
import com.melrelia.causetree.element.factory.provider.ElementFactoryImpl;
import com.melrelia.causetree.element.factory.provider.NodeElement;
import com.melrelia.causetree.element.factory.provider.geometry.BoundingBoxHelper;
import com.melrelia.causetree.element.factory.provider.picker.PickableElement;
import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageStatusEnum;
import com.melrelia.common.system.api.SystemServiceException;
import com.melrelia.common.utils.EName;
import com.melrelia.common.utils.ElementNameException;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueDefinition;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;

import org.j3d.aviatrix3d.Appearance;
import org.j3d.aviatrix3d.BoundingBox;
import org.j3d.aviatrix3d.Geometry;
import org.j3d.aviatrix3d.Group;
import org.j3d.aviatrix3d.ImageTextureComponent2D;
import org.j3d.aviatrix3d.IndexedTriangleArray;
import org.j3d.aviatrix3d.InvalidWriteTimingException;
import org.j3d.aviatrix3d.Material;
import org.j3d.aviatrix3d.Node;
import org.j3d.aviatrix3d.NodeUpdateListener;
import org.j3d.aviatrix3d.SceneGraphObject;
import org.j3d.aviatrix3d.Shape3D;
import org.j3d.aviatrix3d.Texture2D;
import org.j3d.aviatrix3d.TextureComponent2D;
import org.j3d.aviatrix3d.TransformGroup;
import org.j3d.aviatrix3d.TriangleArray;
import org.j3d.loaders.discreet.MaterialBlock;
import org.j3d.loaders.discreet.MaterialData;
import org.j3d.loaders.discreet.ObjectBlock;
import org.j3d.loaders.discreet.ObjectMesh;
import org.j3d.loaders.discreet.TriangleMesh;
import org.j3d.renderer.aviatrix3d.loader.AVModel;
import org.j3d.renderer.aviatrix3d.loader.discreet.MaxLoader;
import org.j3d.renderer.aviatrix3d.texture.TextureCreateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The instance is also the update listener for its own group. The modelGroup object stays fixed
 * while its children are replaced on each bounds callback, so parents keep a stable node.
 */
public class ModelElement extends Abstract3DElement implements NodeElement, NodeUpdateListener, PickableElement {

	private static final Logger LOGGER = LoggerFactory.getLogger(ModelElement.class);

	/**
	 * Bundle name under which the file, parts and bounding-box settings are stored; setConfigValue
	 * ignores every other bundle.
	 */
	final static VName MODEL = buildValueName("model");

	/**
	 * Shared helper for normal-map creation, power-of-two sizing and image scaling of textures.
	 */
	private static TextureCreateUtils textureUtils = new TextureCreateUtils();

	/**
	 * Bundle name that callMessage treats as a request to replace the file and parts and reload at
	 * once.
	 */
	public static final VName MODEL_FILE_COMMAND;
	static {
		MODEL_FILE_COMMAND = buildValueName("model-file-command");
	}

	public static final VName MODEL_FILE;
	static {
		MODEL_FILE = buildValueName("model-file");
	}

	public static final VName MODEL_PARTS;
	static {
		MODEL_PARTS = buildValueName("model-parts");
	}

	public static final VName SHOW_BOUNDINGBOX;
	static {
		SHOW_BOUNDINGBOX = buildValueName("show-boundingbox");
	}

	public final static String GEOMETRY_PART_TYPE = "geometry";

	/**
	 * Static, so it is shared by all instances; each construction installs a new loader through
	 * initModel.
	 */
	private static MaxLoader loader;

	/**
	 * Name-to-object map from the last load, walked by buildModelFromFile to tag shapes.
	 */
	private Map<String, SceneGraphObject> namedObjectMap;

	/**
	 * Last loaded model; attachModelGroup re-adds its root on every attach and throws while it is
	 * still null.
	 */
	private AVModel model;

	/**
	 * Path as configured; loadModel resolves it against the tree metadata before reading.
	 */
	private Path modelFilePath;

	private Group modelGroup;

	/**
	 * Set by activation, loads and picks; updateSceneGraph consumes it by requesting a bounds
	 * callback and then clears it. Being volatile, a set made on another thread is visible to
	 * updateSceneGraph.
	 */
	private volatile boolean isNodeBoundsDirty;

	/**
	 * Cleared by updateSceneGraph after it requests a data callback.
	 */
	private volatile boolean isNodeDataDirty;

	private boolean showBoundingBox;

	/**
	 * Boxes built during the last load when showBoundingBox is on; attachModelGroup draws each as
	 * a line shape.
	 */
	private ArrayList<BoundingBox> helpBoxList = new ArrayList<>();

	/**
	 * Only the first entry is read, and it must equal GEOMETRY_PART_TYPE for anything to load.
	 */
	private String[] modelParts = { GEOMETRY_PART_TYPE };

	/**
	 * Absolute path from the last loadModel; loadTextureComponent2D resolves texture names against
	 * its parent directory.
	 */
	private Path absolutModelFilePath;

	/**
	 * Decides whether updateNodeBoundsChanges attaches or detaches the model.
	 */
	private boolean isAttached;

	/**
	 * Set by showBorder and consumed by attachModelGroup for a single wide-line redraw.
	 */
	private volatile boolean wasPicked;

	public ModelElement(final ElementFactoryImpl factory, final ElementPath elementPath,
			final ElementType elementType) {
		super(factory, elementPath, elementType, null);

		// Installs the empty group as the scene graph object before any model exists, so getNode
		// has a target from the start.
		initModel();
	}

	public ModelElement(final ElementFactoryImpl factory, final ElementPath elementPath,
			final ElementType elementType, final Object object) {
		super(factory, elementPath, elementType, object);

		initModel();
	}

	private void initModel() {

		setModelGroup(new Group());

		loader = new MaxLoader();
		loader.keepInternalModel(false);

		// Starting attached makes the first bounds callback attach the model rather than detach
		// it.
		isAttached = true;
	}

	/**
	 * Returns true only when the bundle is MODEL, the name is one of the three known ones and the
	 * value has the expected type. A wrong type is logged and yields false, and unknown names also
	 * yield false. Nothing is loaded here; loading waits for branchComposing.
	 */
	@Override
	protected boolean setConfigValue(final VName bundleName, final VName name, final Serializable newValue) {

		if (bundleName.equals(MODEL)) {
			if (name.equals(MODEL_FILE)) {
				if (newValue != null && newValue instanceof URI) {
					// main model file
					modelFilePath = convertToPath((URI) newValue);
					return true;
				} else {
					LOGGER.error(MODEL_FILE + " valueDefinition is invalid");
				}
			} else if (name.equals(MODEL_PARTS)) {
				if (newValue != null && newValue instanceof String[]) {
					modelParts = (String[]) newValue;
					return true;
				} else {
					LOGGER.error(MODEL_PARTS + " valueDefinition is invalid");
				}
			} else if (name.equals(SHOW_BOUNDINGBOX)) {
				if (newValue != null && newValue instanceof Boolean) {
					showBoundingBox = (Boolean) newValue;
					return true;
				} else {
					LOGGER.error(SHOW_BOUNDINGBOX + " valueDefinition is invalid");
				}
			}
		}

		return false;
	}

	/**
	 * Loads the model before the base composition runs. Without a path only an error is logged and
	 * composition continues with an empty group. The NullPointerException from a failed load
	 * propagates out of this method.
	 */
	@Override
	public void branchComposing() throws BranchCompositionException {
		LOGGER.debug("branch composing element: " + getTreeElement().getElementPath());

		if (modelFilePath != null) {
			buildModelFromFile();
		} else {
			LOGGER.error("model file name is null at element '" + getName() + "'");
		}
		super.branchComposing();
	}

	@Override
	public void branchDecomposing() throws BranchCompositionException {
		LOGGER.debug("branch decomposing");

		super.branchDecomposing();
	}

	/**
	 * Marks the element attached and bounds dirty, so the next updateSceneGraph re-adds the model
	 * root.
	 */
	@Override
	protected boolean activating() {
		LOGGER.debug("activating():" + getName());
		this.isAttached = true;
		this.isNodeBoundsDirty = true;
		return true;
	}

	/**
	 * Only flags the detach; the children are removed in the next bounds callback, and false is
	 * returned to the base class.
	 */
	@Override
	protected boolean deactivating() {
		LOGGER.debug("deactivating():" + getName());

		this.isAttached = false;
		this.isNodeBoundsDirty = true;
		return false;
	}

	/**
	 * Reloads the model, its external textures and the per-shape user data, then marks bounds
	 * dirty. Calling it again replaces the previous model and boxes.
	 */
	private void buildModelFromFile() {
		LOGGER.debug("buildModelFromFile():" + modelFilePath);

		if (modelParts[0].equals(GEOMETRY_PART_TYPE)) {
			// just load geometry
			loader.setLoadFlags(1);
			model = loadModel();

			// loadModel returns null when the path is missing or reading fails; here that becomes
			// a NullPointerException thrown to branchComposing or callMessage.
			if (model == null) {
				LOGGER.error("model is null");
				throw new NullPointerException("model is null");
			} else {
				// Textures must be loaded after loadModel, because their files resolve against the
				// absolutModelFilePath that loadModel has just set.
				loadExternTextures(model);

				// Boxes from an earlier load are dropped so they are not drawn a second time.
				helpBoxList.clear();
				namedObjectMap = model.getNamedObjects();

				String name = null;
				SceneGraphObject sceneGraphObject = null;
				Node node = null;
				TransformGroup transformGroup = null;
				Shape3D shape = null;
				Geometry geometry = null;
				IndexedTriangleArray indexedTriangleArray = null;
				int nameLength = 0;

				Iterator<Map.Entry<String, SceneGraphObject>> iter = namedObjectMap.entrySet().iterator();
				while (iter.hasNext()) {

					Map.Entry<String, SceneGraphObject> entry = iter.next();
					name = entry.getKey();

					LOGGER.debug("found sceneGraphObject:" + name);

					sceneGraphObject = entry.getValue();

					// Only transform groups whose first child is a Shape3D get tagged; materials,
					// appearances and other objects are just logged.
					if (sceneGraphObject != null && sceneGraphObject instanceof TransformGroup) {
						transformGroup = (TransformGroup) sceneGraphObject;

						node = transformGroup.getChild(0);
						if (node != null && node instanceof Shape3D) {

							shape = (Shape3D) node;

							// drop the last two characters of the name
							nameLength = name.length();
							// For example, a key "Box01" (length 5) becomes "Box". Names of one or
							// two characters are kept whole.
							if (nameLength > 2)
								name = name.substring(0, nameLength - 2);

							ElementPath userDataElementPath = null;

							// assign userData
							if (treeElement.getElementPath() != null) {
								try {
									userDataElementPath = treeElement.getElementPath()
											.getElementPathWithAddedName(new EName(name));
								} catch (ElementNameException ex) {
									LOGGER.error("ElementNameException:", ex);
								}
							} else {
								LOGGER.warn("set 'null' value for element path in user data");
							}
							// The same UserData instance goes on the shape and on its triangle
							// array, so either one yields the same path and the "named-objects"
							// entry holding the trimmed name.
							UserData userData = new UserData(elementType, userDataElementPath);
							userData.addDictionaryEntry("named-objects", name);
							shape.setUserData(userData);

							geometry = shape.getGeometry();
							if (geometry != null && geometry instanceof IndexedTriangleArray) {

								indexedTriangleArray = (IndexedTriangleArray) geometry;
								indexedTriangleArray.setUserData(userData);

								LOGGER.debug("found shape:" + name);
								LOGGER.debug("found block, pickMask:" + indexedTriangleArray.getPickMask());
								LOGGER.debug("found block, pickTargetType:" + indexedTriangleArray.getPickTargetType());

								// The box computed from the triangles replaces the geometry's
								// bounds and is also kept for drawing in attachModelGroup.
								if (showBoundingBox) {
									BoundingBox bounds = BoundingBoxHelper.buildBoundingBox(indexedTriangleArray);
									indexedTriangleArray.setBounds(bounds);
									BoundingBoxHelper.logBounds("new", bounds);
									this.helpBoxList.add(bounds);
								}
							}
						}
					} else if (sceneGraphObject instanceof Material) {
						LOGGER.debug("found material:" + name);

					} else if (sceneGraphObject instanceof Appearance) {
						LOGGER.debug("found appearance:" + name);

					} else {
						LOGGER.debug("found unknown:" + sceneGraphObject.toString());
					}
				}
			}

			// Requests a bounds update so that the next updateSceneGraph swaps the new model root
			// into modelGroup.
			isNodeBoundsDirty = true;
		} else {
			LOGGER.error("unsupported model part found");
		}
	}

	/**
	 * Returns the parsed model, or null when the path is unset or the system service or loader
	 * fails. As a side effect it records absolutModelFilePath for later texture lookups.
	 */
	private AVModel loadModel() {
		if (modelFilePath == null) {
			LOGGER.error("model file uri is null");
			return null;
		} else {
			// load model from file path
			AVModel model = null;
			InputStream stream = null;

			try {

				absolutModelFilePath = getTree().getTreeMetaData().getAbsolutePath(modelFilePath);
				LOGGER.debug("model file path  '" + absolutModelFilePath + "'");

				// The stream comes from the system service relative to the project home, not
				// directly from the file system.
				stream = factory.systemService.getInputStreamFromProjectHome(absolutModelFilePath);

				model = loader.load(stream);

			} catch (SystemServiceException ex) {
				LOGGER.error("SystemServiceException:", ex);
				return null;
			} catch (IOException ex) {
				LOGGER.error("IOException:", ex);
				return null;
			} finally {
				// The stream is closed on every path; a failure to close is only logged, and a
				// model that was already parsed is still returned.
				try {
					if (stream != null)
						stream.close();
				} catch (IOException ex) {
					LOGGER.error("IOException by closing stream", ex);
				}
			}
			return model;
		}
	}

	/**
	 * Gives each externally referenced texture its image data, reading the files next to the
	 * model.
	 */
	private void loadExternTextures(final AVModel model) {
		if (model == null) {
			LOGGER.error("model is null");
			return;
		} else {

			// load all textures which are linked to the model

			try {
				Map<SceneGraphObject, Object> externals = model.getExternallyDefinedFiles();
				if (externals.size() != 0) {

					LOGGER.info("load '" + externals.size() + "' texture files");

					Texture2D texture;
					String textureFileName;
					TextureComponent2D[] tex_comp;
					boolean is_bump;
					int format;
					Map.Entry<SceneGraphObject, Object> entry;
					Iterator<Map.Entry<SceneGraphObject, Object>> itr = externals.entrySet().iterator();

					while (itr.hasNext()) {
						entry = itr.next();

						// Only String values, taken as file names, are handled; the key is then
						// cast to Texture2D.
						if (!(entry.getValue() instanceof String))
							continue;

						textureFileName = (String) entry.getValue();
						texture = (Texture2D) entry.getKey();
						// A texture whose user data is "BUMP_MAP" gets its image converted to a
						// normal map in loadTextureComponent2D.
						is_bump = texture.getUserData().equals("BUMP_MAP");
						tex_comp = new TextureComponent2D[] { loadTextureComponent2D(textureFileName, is_bump) };

						// An unreadable image leaves that texture without sources, and the loop
						// moves on to the next one.
						if (tex_comp[0] == null)
							continue;

						// GL_RGB
						format = 6407;
						// Maps the component format chosen in loadTextureComponent2D. 2 gives
						// RGBA, 5 gives luminance-alpha, and 6 gives alpha for opacity maps or
						// intensity otherwise; any other value, including 1, stays RGB. Example: a
						// TYPE_BYTE_GRAY image gets component format 6, and on a texture tagged
						// "OPACITY_MAP" it becomes GL_ALPHA.
						switch (tex_comp[0].getFormat(0)) {

							case 2:
								// GL_RGBA
								format = 6408;
								break;

							case 5:
								// GL_LUMINANCE_ALPHA
								format = 6410;
								break;

							case 6:
								if (texture.getUserData().equals("OPACITY_MAP")) {
									// GL_ALPHA
									format = 6406;
								} else {
									// GL_INTENSITY
									format = 32841;
								}
								break;
						}

						texture.setSources(0, format, tex_comp, 1);
					}
				}
			} catch (InvalidWriteTimingException ex) {
				LOGGER.error("InvalidWriteTimingException", ex);
			}
		}
	}

	/**
	 * Returns null for a null name, an unreadable image, or a system or I/O error. It needs
	 * absolutModelFilePath, so it works only after loadModel.
	 */
	private TextureComponent2D loadTextureComponent2D(final String textureFileName, final boolean bumpMap) {
		if (textureFileName == null) {
			LOGGER.error("texture file name is null");
			return null;
		}

		LOGGER.debug("texture file name: '" + textureFileName + "'");

		TextureComponent2D comp = null;
		InputStream stream = null;

		try {
			File parentDirectory = absolutModelFilePath.toFile().getParentFile();
			File textureFile = new File(parentDirectory, textureFileName);

			stream = factory.systemService.getInputStreamFromProjectHome(Paths.get(textureFile.getAbsolutePath()));

			BufferedImage img = ImageIO.read(stream);

			// ImageIO.read returns null when no installed reader recognises the data.
			if (img == null) {
				LOGGER.error("bufferd image name is null");
				return null;
			}

			// If the source is a normal map, it has to be built a special way
			if (bumpMap) {
				// The normal-map conversion runs before resizing, so the scaled image is already
				// the normal map.
				img = textureUtils.createNormalMap(img, null);
			}

			int img_width = img.getWidth(null);
			int img_height = img.getHeight(null);
			// Both sides are sized to powers of two independently; a 256x256 image skips the
			// rescale.
			int tex_width = textureUtils.nearestPowerTwo(img_width, true);
			int tex_height = textureUtils.nearestPowerTwo(img_height, true);
			if (tex_width != img_width || tex_height != img_height) {
				LOGGER.debug("rescaling image to " + tex_width + "x" + tex_height);
				img = (BufferedImage) textureUtils.scaleTexture(img, tex_width, tex_height);
			}

			// These codes are the ones loadExternTextures switches on: 2 with alpha, 1 without, 6
			// for grey. TYPE_CUSTOM counts as alpha, and indexed images follow their colour model,
			// so an indexed image with transparency gets 2 and ends up as GL_RGBA.
			int format = 1;
			ColorModel cm = img.getColorModel();
			boolean alpha = cm.hasAlpha();
			switch (img.getType()) {
				case BufferedImage.TYPE_CUSTOM:
				case BufferedImage.TYPE_INT_ARGB:
				case BufferedImage.TYPE_INT_ARGB_PRE:
				case BufferedImage.TYPE_4BYTE_ABGR:
				case BufferedImage.TYPE_4BYTE_ABGR_PRE:
					format = 2;
					break;

				case BufferedImage.TYPE_INT_RGB:
				case BufferedImage.TYPE_INT_BGR:
				case BufferedImage.TYPE_3BYTE_BGR:
				case BufferedImage.TYPE_USHORT_565_RGB:
				case BufferedImage.TYPE_USHORT_555_RGB:
				case BufferedImage.TYPE_BYTE_BINARY:
					format = 1;
					break;

				case BufferedImage.TYPE_BYTE_GRAY:
				case BufferedImage.TYPE_USHORT_GRAY:
					format = 6;
					break;

				case BufferedImage.TYPE_BYTE_INDEXED:
					if (alpha)
						format = 2;
					else
						format = 1;
					break;
			}

			// The component size uses the power-of-two dimensions, which match the image after any
			// rescale.
			comp = new ImageTextureComponent2D(format, tex_width, tex_height, img);
		} catch (SystemServiceException ex) {
			LOGGER.error("SystemServiceException:", ex);
			return null;
		} catch (IOException ex) {
			LOGGER.error("IOException:", ex);
			return null;
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (IOException ex) {
				LOGGER.error("IOException by closing stream", ex);
			}
		}
		return comp;
	}

	/**
	 * For the model-file-command bundle, it takes the file and parts from the message into both
	 * the value handler and the fields, then reloads at once. Every message, handled or not, is
	 * still passed to the base class.
	 */
	@Override
	public MessageStatusEnum callMessage(final Message message) {
		final ValueBundle valueBundle = message.getValueBundle();
		final ValueDefinitionBundle valueDefinitionBundle = valueBundle.getValueDefinitionBundle();

		LOGGER.debug("call message '" + valueDefinitionBundle.getName() + "' at element '" + getName() + "'");

		final VName bundleName = valueDefinitionBundle.getName();
		ValueDefinition valueDefinition = null;

		if (bundleName.equals(MODEL_FILE_COMMAND)) {

			// MODEL_FILE
			valueDefinition = valueDefinitionBundle.getValueDefinition(MODEL_FILE);
			// The value handler is updated so the stored MODEL config matches what is loaded; the
			// fields are set directly instead of through setConfigValue.
			valueHandler.addValue(MODEL, MODEL_FILE, valueBundle.getValue(valueDefinition));
			modelFilePath = convertToPath((URI) valueBundle.getValue(valueDefinition));

			// MODEL_PARTS
			valueDefinition = valueDefinitionBundle.getValueDefinition(MODEL_PARTS);
			// modelParts and modelFilePath are replaced directly from the message.
			modelParts = (String[]) valueBundle.getValue(valueDefinition);
			valueHandler.addValue(MODEL, MODEL_PARTS, modelParts);

			// The reload marks bounds dirty, so the new model reaches the group at the next bounds
			// callback.
			if (modelFilePath != null) {

				buildModelFromFile();

			} else {
				LOGGER.error("model file name is null at element '" + getName() + "'");
			}

		}

		return super.callMessage(message);
	}

	/**
	 * Runs inside the bounds callback, where child changes to the live group are allowed. It
	 * rebuilds the group's children from scratch on every call.
	 */
	private void attachModelGroup() {
		LOGGER.debug("attachModelGroup():" + getName());

		// first clear
		if (modelGroup.numChildren() > 0) {
			modelGroup.removeAllChildren();
		}

		// then re-attach
		if (model == null) {
			LOGGER.error("model is null");
			throw new NullPointerException("model is null");
		} else {
			Group group = model.getModelRoot();
			group.setPickMask(1);
			modelGroup.addChild(group);

			if (showBoundingBox) {
				// The first box consumes wasPicked and is drawn 10 wide, while the others are
				// drawn 1 wide. Setting bounds dirty again makes the next callback redraw
				// everything at width 1, so the highlight lasts one update cycle.
				for (BoundingBox bounds : helpBoxList) {
					float lineWidth = 1;
					if (wasPicked) {
						lineWidth = 10;
						wasPicked = false;
						isNodeBoundsDirty = true;
					}
					Shape3D boxShape = BoundingBoxHelper.buildBoundsHelpLinesShape(bounds, lineWidth);
					modelGroup.addChild(boxShape);
				}
			}
			this.isAttached = true;
		}
	}

	private void detachModelGroup() {
		LOGGER.debug("detachModelGroup():" + getName());

		// isAttached turns false only when there were children to remove; an already empty group
		// leaves the flag unchanged.
		if (modelGroup.numChildren() > 0) {
			modelGroup.removeAllChildren();
			this.isAttached = false;
		}
	}

	public Group getModelGroup() {
		return modelGroup;
	}

	/**
	 * Keeps the base class's scene graph object and modelGroup pointing at the same group.
	 */
	public void setModelGroup(final Group group) {
		super.setSceneGraphObject(group);
		modelGroup = group;
	}

	@Override
	public Node getNode() {
		return modelGroup;
	}

	/**
	 * Non-Group nodes are ignored silently, and the current group stays in place.
	 */
	public void setNode(final Node node) {
		if (node instanceof Group) {
			super.setSceneGraphObject(node);
			modelGroup = (Group) node;
		}
	}

	@Override
	public SceneGraphObject getSceneGraphObject() {
		return modelGroup;
	}

	/**
	 * As with setNode, only a Group replaces modelGroup; any other object is ignored.
	 */
	@Override
	public void setSceneGraphObject(final SceneGraphObject sceneGraphObject) {
		if (sceneGraphObject instanceof Group) {
			super.setSceneGraphObject(sceneGraphObject);
			modelGroup = (Group) sceneGraphObject;
		}
	}

	/**
	 * Callback that follows boundsChanged in updateSceneGraph; isAttached chooses between
	 * rebuilding the children and clearing them.
	 */
	public void updateNodeBoundsChanges(final Object source) {

		LOGGER.debug("updateNodeBoundsChanges():" + source.toString());

		if (this.isAttached) {
			attachModelGroup();
		} else {
			detachModelGroup();
		}

	}

	public void updateNodeDataChanges(final Object source) {
	}

	/**
	 * After this, updateSceneGraph only logs a warning and requests no more callbacks.
	 */
	@Override
	public void appShutdown() {

		modelGroup = null;

	}

	/**
	 * Callbacks are requested only while the group is live. Otherwise the flags stay set, so the
	 * request is repeated on a later call once the group is live. A flag is cleared only after its
	 * request returns without throwing, and any exception is logged.
	 */
	@Override
	public void updateSceneGraph() {

		if (modelGroup == null) {
			LOGGER.warn("shape is null");
		} else {
			try {
				if (modelGroup.isLive()) {
					if (isNodeBoundsDirty) {
						LOGGER.debug("call model:'" + getName() + "' boundsChanged method");
						modelGroup.boundsChanged(this);
						isNodeBoundsDirty = false;
					}

					if (isNodeDataDirty) {
						LOGGER.debug("call model:'" + getName() + "' dataChanged method");
						modelGroup.dataChanged(this);
						isNodeDataDirty = false;
					}
				} else {
					LOGGER.warn("no model group update, because it is not live at model element '"
							+ treeElement.getElementPath() + "'");
				}
			} catch (

			Exception ex) {
				LOGGER.error("Exception:", ex);
			}
		}
	}

	/**
	 * Builds shapes directly from the loader's raw ObjectMesh. Materials are made from the
	 * material blocks and keyed by name. Each non-null triangle mesh becomes a Shape3D with a
	 * TriangleArray, user data holding the element path plus the block name, and the material
	 * named by its first material entry. The shapes are added straight to modelGroup.
	 */
	private void addRawModel(final AVModel model) {
		final Object rawModel = model.getRawModel();

		if (rawModel != null) {
			Map<String, Material> materialMap = null;

			LOGGER.debug("rawModel:" + rawModel.toString());
			ObjectMesh mesh = (ObjectMesh) rawModel;

			MaterialBlock[] materialBlocks = mesh.materials;
			// A later block with the same name overwrites the earlier material.
			materialMap = new HashMap<String, org.j3d.aviatrix3d.Material>(materialBlocks.length);
			for (MaterialBlock materialBlock : materialBlocks) {
				if (materialBlock != null) {
					String name = materialBlock.name;
					LOGGER.debug("found material, name:" + name);

					org.j3d.aviatrix3d.Material material = new org.j3d.aviatrix3d.Material();
					material.setAmbientColor(materialBlock.ambientColor);
					material.setDiffuseColor(materialBlock.diffuseColor);
					material.setSpecularColor(materialBlock.specularColor);
					material.setShininess(materialBlock.shininessRatio);

					materialMap.put(name, material);
				}
			}

			ObjectBlock[] objectBlocks = mesh.blocks;
			for (ObjectBlock objectBlock : objectBlocks) {
				if (objectBlock != null) {
					String objectName = objectBlock.name;
					LOGGER.debug("found block, objectName:" + objectName);

					TriangleMesh[] triangles = objectBlock.meshes;
					for (TriangleMesh triangle : triangles) {
						if (triangle != null) {

							MaterialData[] materialDatas = triangle.materials;
							for (MaterialData materialData : materialDatas) {
								if (materialData != null) {
									LOGGER.debug("#found material for triangle, name:" + materialData.materialName);
								}
							}

							TriangleArray triangleArray = new TriangleArray();
							float[] vertices = triangle.vertices;

							int verticesCount = triangle.numVertices;
							LOGGER.debug("found triangle, verticesCount:" + verticesCount);

							triangleArray.setVertices(verticesCount, vertices);

							Shape3D shape = new Shape3D();
							shape.setGeometry(triangleArray);

							try {
								UserData userData = new UserData(elementType,
										this.treeElement.getElementPath().getElementPathWithAddedName(new EName(objectName)) );
								shape.setUserData(userData);
							} catch (ElementNameException ex) {
								LOGGER.error("ElementNameException:", ex);
							}

							Appearance appearance = new Appearance();
							// Only the first material entry is used; a name missing from the map
							// gives the appearance a null material.
							appearance.setMaterial(materialMap.get(materialDatas[0].materialName));
							shape.setAppearance(appearance);
							shape.setPickMask(1);

							modelGroup.addChild(shape);
						}
					}
				}
			}
		}
	}

	/**
	 * Has a visible effect only when showBoundingBox is on; the wide lines appear at the next
	 * bounds callback.
	 */
	@Override
	public void showBorder() {
		this.wasPicked = true;
		this.isNodeBoundsDirty = true;

	}

}
