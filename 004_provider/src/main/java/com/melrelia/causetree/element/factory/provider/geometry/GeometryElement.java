/*
 * Builds and maintains a triangle geometry for a 3D element tree from a box, a sphere or a
 * Wavefront object file, and shares it with other elements through the BufferGeometryManager
 * singleton under an alias name. Configuration values arrive through setConfigValue and are
 * followed by allConfigValuesSet. branchComposing then builds the geometry data, fetches the
 * shared buffer geometry and notifies every registered Shape3DElement parent. With a renderer
 * enabled, bounds and data changes are only flagged here; updateSceneGraph hands them to the live
 * geometry, which calls the NodeUpdateListener methods back, while without one the manager is
 * updated at once. A geometry handed in directly is registered, recorded as file-sourced and
 * marked dirty so that saveElement writes it to an object file, and messages load or save such
 * files on demand.
 */
package com.melrelia.causetree.element.factory.provider.geometry;

import com.melrelia.causetree.element.api.BranchCompositionException;
import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.factory.provider.AElement;
import com.melrelia.causetree.element.factory.provider.Abstract3DElement;
import com.melrelia.causetree.element.factory.provider.ElementFactoryImpl;
import com.melrelia.causetree.element.factory.provider.NodeComponentElement;
import com.melrelia.causetree.element.factory.provider.shape3d.Shape3DElement;
import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageStatusEnum;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.common.utils.PrimitivObjectArrayConverter;
import com.melrelia.valuebundle.core.ConfigHandler;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueDefinition;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.FloatBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.j3d.aviatrix3d.Geometry;
import org.j3d.aviatrix3d.NodeComponent;
import org.j3d.aviatrix3d.NodeUpdateListener;
import org.j3d.aviatrix3d.SceneGraphObject;
import org.j3d.renderer.aviatrix3d.nodes.BufferGeometry;
import org.j3d.renderer.aviatrix3d.nodes.IndexedTriangleArray;
import org.j3d.renderer.aviatrix3d.nodes.TriangleArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Element class for the definition of a geometry.
 *
 * @see Geometry
 */
public class GeometryElement extends Abstract3DElement
		implements IGeometryElement, NodeComponentElement, NodeUpdateListener {

	private static final Logger LOGGER =
			LoggerFactory.getLogger(GeometryElement.class);

	/**
	 * GEOMETRY, FILE_BUNDLE, BOX_BUNDLE and SPHERE_BUNDLE name the value bundles matched by
	 * setConfigValue, the two command names name the message bundles matched in callMessage, and
	 * the other names are value definitions inside them.
	 */
	public final static VName GEOMETRY = buildValueName("geometry");
	public final static VName LOAD_GEOMETRY_FILE_COMMAND =
			buildValueName("load-geometry-file-command");
	public final static VName SAVE_GEOMETRY_FILE_COMMAND =
			buildValueName("save-geometry-file-command");

	/**
	 * Its string value, box, sphere or file, picks the branch taken in buildGeometryData.
	 */
	public final static VName DATA_SOURCE = AElement.buildValueName("source");

	public final static VName FILE_BUNDLE = AElement.buildValueName("file");
	public final static VName BOX_BUNDLE = AElement.buildValueName("box");
	public final static VName BOX_DIMENSIONS = AElement.buildValueName("dimensions");
	public final static VName SPHERE_BUNDLE = AElement.buildValueName("sphere");
	public final static VName RADIUS = AElement.buildValueName("radius");
	public final static VName FACETS = AElement.buildValueName("facets");
	public final static VName HALF = AElement.buildValueName("half");

	public final static VName GEOMETRY_FILE = buildValueName("geometry-file");
	public final static VName SHOW_BOUNDINGBOX = buildValueName("show-boundingbox");
	public final static VName INDEXED = AElement.buildValueName("indexed");
	public final static VName GEOMETRY_NAME = AElement.buildValueName("group-names");
	public final static VName ALIAS_NAME = AElement.buildValueName("alias-name");

	/**
	 * Shape3D parents that are told about every geometry change; parentAdded keeps it free of
	 * duplicates.
	 */
	private List<Shape3DElement> shape3DElementList;

	/**
	 * A flag to denote if the object file has objects with indices or not.
	 */
	private boolean indexed = false;

	/**
	 * Value of indexed before the latest INDEXED config value, so allConfigValuesSet can detect a
	 * change and reload the file.
	 */
	private boolean oldIndexed = false;

	private Boolean showBoundingBox;

	/**
	 * Has no default, and buildGeometryData calls equals on it, so it must be set by configuration
	 * or by a given geometry before composing.
	 */
	private String source;
	private static final String CUBE = "box";
	private static final String SPHERE = "sphere";
	private static final String FILE = "file";
	/**
	 * Box dimensions; their first three entries also form the alias name, so boxes of equal size
	 * share one geometry.
	 */
	private float[] cubeData = BoxGenerator.DEFAULT_CUBE_DIMENSION;
	private float radius = 1.0f;
	private int facets = 16;
	/**
	 * Has no default; generateSphereData unboxes it, so it must be configured before a sphere is
	 * built.
	 */
	private Boolean half;

	/**
	 * Path relative to the tree; it is resolved to absolutGeometryFilePath through the tree
	 * metadata before each read or write.
	 */
	private Path geometryFileUri;
	private Path absolutGeometryFilePath;
	private GeometryDataManager.GeometryData geometryData;
	/**
	 * Raised while geometry data exists only in memory and is not yet written; while raised,
	 * buildGeometryData keeps the data instead of loading the file.
	 */
	private boolean geometryFileDirty;
	/**
	 * An empty array makes loadGeometryFromFile read all group names from the file and store them
	 * here.
	 */
	private String[] groupNames = new String[0];
	/**
	 * Key shared with BufferGeometryManager and GeometryDataManager; elements with equal alias
	 * names share one buffer geometry.
	 */
	private String aliasName;

	public GeometryElement(final ElementFactoryImpl owner, final ElementPath elementPath,
	                       final ElementType elementType) {
		super(owner, elementPath, elementType, null);
		initGeometry(null);
	}

	public GeometryElement(final ElementFactoryImpl owner, final ElementPath elementPath,
	                       final ElementType elementType, Object nodeComponent) {
		super(owner, elementPath, elementType, nodeComponent);
		// The node component is taken in setConfigHandler, when its values can be recorded.
		initGeometry(null);
	}

	/**
	 * A geometry given to the constructor is taken here, once the value handler is set, under its
	 * element path as alias name.
	 */
	@Override
	public void setConfigHandler(ConfigHandler valueHandler) {
		super.setConfigHandler(valueHandler);
		if (super.getSceneGraphObject() instanceof Geometry) {
			// The alias must be set before setGeometry because registration is keyed by it;
			// super.getSceneGraphObject is used since the override here reads from the manager,
			// where nothing is registered yet.
			aliasName = getTreeElement().getElementPath().toString();
			setGeometry((Geometry) super.getSceneGraphObject());
		}
	}

	/**
	 * Creates the parent list; the constructors pass null, so only the list is set up there.
	 */
	private void initGeometry(Object nodeComponent) {
		if ((nodeComponent != null) && (nodeComponent instanceof Geometry)) {
			setGeometry((Geometry) nodeComponent);
		}
		this.shape3DElementList = new ArrayList<>(1);
	}

	/**
	 * Takes one configuration value and returns true only when it is accepted. Unknown names and
	 * invalid values return false. After an invalid value, source falls back to box and indexed
	 * and half to false, while the other fields keep their previous value. Example: a String given
	 * for RADIUS is logged and rejected, and radius stays 1.0.
	 */
	@Override
	protected boolean setConfigValue(final VName valueDefinitionBundleName,
	                                 final VName valueDefinitionName,
	                                 final Serializable value) {
		if (valueDefinitionBundleName.equals(GEOMETRY)) {
			if (valueDefinitionName.equals(SHOW_BOUNDINGBOX)) {
				if ((value != null) && (value instanceof Boolean)) {
					showBoundingBox = (boolean) value;
					return true;
				} else {
					LOGGER.error(SHOW_BOUNDINGBOX + " valueDefinition is invalid");
				}
			} else if (valueDefinitionName.equals(DATA_SOURCE)) {
				if ((value != null) && (value instanceof String)) {
					source = (String) value;
					return true;
				} else {
					LOGGER.error(DATA_SOURCE + " valueDefinition is invalid");
					source = CUBE;
				}
			}
		} else if (valueDefinitionBundleName.equals(FILE_BUNDLE)) {
			if (valueDefinitionName.equals(GEOMETRY_FILE)) {
				if ((value != null) && (value instanceof URI)) {
					this.geometryFileUri = convertToPath((URI) value);
					return true;
				} else {
					LOGGER.error(GEOMETRY_FILE + " valueDefinition is invalid");
				}
			} else if (valueDefinitionName.equals(INDEXED)) {
				// Saved before the value is checked, so a switch to false by fallback still counts
				// as a change.
				oldIndexed = indexed;
				if ((value != null) && (value instanceof Boolean)) {
					indexed = (Boolean) value;
					return true;
				} else {
					LOGGER.error(INDEXED + " valueDefinition is invalid");
					indexed = false;
				}
			} else if (valueDefinitionName.equals(GEOMETRY_NAME)) {
				if ((value != null) && (value instanceof String[])) {
					groupNames = (String[]) value;
					return true;
				} else {
					LOGGER.error(GEOMETRY_NAME + " valueDefinition is invalid");
				}
			} else if (valueDefinitionName.equals(ALIAS_NAME)) {
				if ((value != null) && (value instanceof String)) {
					aliasName = (String) value;
					return true;
				} else {
					LOGGER.error(ALIAS_NAME + " valueDefinition is invalid");
				}
			}
		} else if (valueDefinitionBundleName.equals(BOX_BUNDLE)) {
			if (valueDefinitionName.equals(BOX_DIMENSIONS)) {
				if ((value != null) && (value instanceof Float[])) {
					// Converts the boxed array to primitives; generateBoxData also reads its first
					// three entries into the alias name.
					cubeData = PrimitivObjectArrayConverter.convertFloatArray((Float[]) value);
					return true;
				} else {
					LOGGER.error(BOX_DIMENSIONS + " valueDefinition is invalid");
				}
			}
		} else if (valueDefinitionBundleName.equals(SPHERE_BUNDLE)) {
			if (valueDefinitionName.equals(RADIUS)) {
				if ((value != null) && (value instanceof Float)) {
					radius = (float) value;
					return true;
				} else {
					LOGGER.error(RADIUS + " valueDefinition is invalid");
				}
			} else if (valueDefinitionName.equals(FACETS)) {
				if ((value != null) && (value instanceof Integer)) {
					facets = (int) value;
					return true;
				} else {
					LOGGER.error(FACETS + " valueDefinition is invalid");
				}
			} else if (valueDefinitionName.equals(HALF)) {
				if ((value != null) && (value instanceof Boolean)) {
					half = (boolean) value;
					return true;
				} else {
					LOGGER.error(HALF + " valueDefinition is invalid");
					half = false;
				}
			}
		}
		return false;
	}

	/**
	 * Runs after a batch of config values. A file is reloaded only when INDEXED changed and a file
	 * path is known, because indexed and non-indexed loads read different lists from the file.
	 * Load errors are logged, not thrown.
	 */
	@Override
	protected void allConfigValuesSet() {

		if ((oldIndexed != indexed) && (geometryFileUri != null)) {
			LOGGER.debug("vertex geometry is null or has not the same index value; will build:"
					+ getName());
			try {
				loadGeometryFromFile();
			} catch (IOException ex) {
				LOGGER.error("IOException:", ex);
			}
		}

		// set bounds at all codings below shape3D element
		isNodeBoundsDirty = true;
	}

	/**
	 * Asks the manager for the buffer geometry of the current alias, handing it the current data,
	 * and stores the result as this element's scene graph object.
	 */
	private void buildBufferGeometry() {
		BufferGeometry bufferGeometry =
				BufferGeometryManager.getInstance().getBufferGeometry(aliasName, geometryData);
		super.setSceneGraphObject(bufferGeometry);
	}

	/**
	 * Used when a geometry is handed in. Takes the geometry data from the manager under the alias
	 * and copies its indexed flag. Records source file, that flag and a relative path named after
	 * the element plus .obj in the value handler, then raises the dirty flag so saveElement writes
	 * the file. Example: an element named wheel gets wheel.obj. Missing data throws
	 * NullPointerException to the caller.
	 */
	private Path getGeometryFilePath() throws URISyntaxException {
		geometryData = BufferGeometryManager.getInstance().getGeometryData(aliasName);
		if (geometryData == null) {
			throw new NullPointerException("geometry data is null");
		}
		this.indexed = geometryData.isIndexed();
		this.source = FILE;
		Path geometryFileUri = Paths.get(getName() + ".obj");
		valueHandler.addValue(GEOMETRY, DATA_SOURCE, source);
		valueHandler.addValue(FILE_BUNDLE, INDEXED, indexed);
		valueHandler.addValue(FILE_BUNDLE, GEOMETRY_FILE, geometryFileUri.toUri());
		geometryFileDirty = true;
		return geometryFileUri;
	}

	@Override
	public void saveElement() {
		// The dirty flag is cleared before the call; saveGeometryToFile raises it again when
		// writing fails.
		if (geometryFileDirty) {
			geometryFileDirty = false;
			saveGeometryToFile();
		}
	}

	/**
	 * Produces data for the current source and sets the shared buffer geometry. Box and sphere
	 * data are generated anew on each call, while file data is read from disk unless unsaved data
	 * is pending. Without a renderer, bounds and data go to the manager at once; with one, only
	 * the bounds flag is raised, and updateSceneGraph forwards it. Unknown sources and file read
	 * errors become BranchCompositionException.
	 */
	private GeometryDataManager.GeometryData buildGeometryData()
			throws BranchCompositionException {
		LOGGER.debug("build geometry data at element '" + getName() + "'");
		if (source.equals(CUBE)) {
			generateBoxData();
		} else if (source.equals(SPHERE)) {
			generateSphereData();
		} else if (source.equals(FILE) && geometryFileDirty) {
			// a given geometry keeps its data until it is written to its file
		} else if (source.equals(FILE)) {
			try {
				geometryData = loadGeometryFromFile();
			} catch (IOException ex) {
				throw new BranchCompositionException(ex.getMessage(), ex);
			}
		} else {
			throw new BranchCompositionException(
					"no valid data source '" + source + "' for element '" + getName() + "' defined");
		}

		// create new Geometry node
		buildBufferGeometry();

		// update or put geometry in shared map
		if (!isRendererEnabled()) {
			// build geometry, update geometry data, update geometry in map
			BufferGeometryManager.getInstance().setGeometryBounds(aliasName, geometryData);
			// The same two manager updates that the listener callbacks perform, done here
			// directly.
			BufferGeometryManager.getInstance().setGeometryData(aliasName, geometryData);
		} else {
			isNodeBoundsDirty = true;
		}

		return geometryData;
	}

	/**
	 * Registers a added shape3D parent, so that it gets geometry updates.
	 */
	@Override
	public void parentAdded(final Element parent) {
		if (parent instanceof Shape3DElement) {
			LOGGER.debug("parentAdded() '" + parent.getName() + "'");
			// Duplicate adds are ignored, so each parent is notified once per change.
			if (!this.shape3DElementList.contains((Shape3DElement) parent)) {
				this.shape3DElementList.add((Shape3DElement) parent);
			}
		}

	}

	@Override
	public void parentRemoved(final Element parent) {
		if (parent instanceof Shape3DElement) {
			LOGGER.debug("parentRemoved() '" + parent.getName() + "'");
			this.shape3DElementList.remove((Shape3DElement) parent);
		}
	}

	/**
	 * Update all 3D elements, which want to have this coding, at its
	 * bounds.
	 */
	@Override
	public void branchComposing()
			throws BranchCompositionException {

		LOGGER.debug("branch composing element: " + getTreeElement().getElementPath());

		// Runs first so that parents are told only after the shared geometry for the current alias
		// has been set.
		geometryData = buildGeometryData();

		updateGeometryAtShape3DElement();

		super.branchComposing();

	}

	@Override
	public void branchDecomposing()
			throws BranchCompositionException {
		LOGGER.debug("branch decomposing");
		// Removes only the entry under this element's alias, then notifies the parents of the
		// change.
		BufferGeometryManager.getInstance().removeBufferGeometry(aliasName);

		updateGeometryAtShape3DElement();

		super.branchDecomposing();

	}

	private void updateGeometryAtShape3DElement() {
		for (Shape3DElement shape3DElement : this.shape3DElementList) {
			shape3DElement.updateGeometryElement(this);
		}
	}

	/**
	 * Both activation changes raise the bounds flag, so the next updateSceneGraph reports bounds
	 * to a live geometry.
	 */
	@Override
	protected boolean activating() {
		LOGGER.debug("activating():" + getName());

		isNodeBoundsDirty = true;
		return true;
	}

	@Override
	protected boolean deactivating() {
		LOGGER.debug("deactivating():" + getName());

		isNodeBoundsDirty = true;
		return false;
	}

	/**
	 * Call the incoming message at this {@link GeometryElement}.
	 *
	 * @param msg the message
	 */
	@Override
	public MessageStatusEnum callMessage(final Message msg) {

		// Only the load and save commands are handled; any other bundle name falls through to the
		// common return.
		ValueBundle valueBundle = msg.getValueBundle();
		ValueDefinitionBundle valueDescriptionBundle = valueBundle.getValueDefinitionBundle();

		LOGGER.debug("call message '" + valueDescriptionBundle.getName() + "' at element '"
				+ getName() + "'");

		ValueDefinition valueDescription;
		VName valueDescriptionName = valueDescriptionBundle.getName();

		// Load command: takes the file path and alias from the message, reads the file, records
		// the new source values and passes the data on as buildGeometryData does. A null path is
		// logged, and the geometry is left as it was.
		if (valueDescriptionName.equals(LOAD_GEOMETRY_FILE_COMMAND)) {

			try {
				valueDescription = valueDescriptionBundle.getValueDefinition(GEOMETRY_FILE);
				geometryFileUri = convertToPath((URI) valueBundle.getValue(valueDescription));
				valueDescription = valueDescriptionBundle.getValueDefinition(ALIAS_NAME);
				aliasName = (String) valueBundle.getValue(valueDescription);

				if (geometryFileUri != null) {
					// the groups of the new file are read from it
					groupNames = new String[0];
					// The alias from the message is already in place here, because
					// loadGeometryFromFile throws when it is null.
					geometryData = loadGeometryFromFile();

					// An alias that is already registered keeps its buffer geometry, and only its
					// data is updated below.
					if (!BufferGeometryManager.getInstance().hasGeometry(aliasName)) {
						buildBufferGeometry();
					}

					// update value handler from the new geometry
					valueHandler.addValue(GEOMETRY, DATA_SOURCE, FILE);
					valueHandler.addValue(FILE_BUNDLE, GEOMETRY_FILE,
							geometryFileUri.toUri());
					// Records the group names that loadGeometryFromFile read from the file.
					valueHandler.addValue(FILE_BUNDLE, GEOMETRY_NAME, groupNames);

					if (!isRendererEnabled()) {
						BufferGeometryManager.getInstance()
								.setGeometryBounds(aliasName, geometryData);
						BufferGeometryManager.getInstance().setGeometryData(aliasName, geometryData);
					} else {
						// Both flags are raised, since a new file changes data as well as bounds.
						isNodeBoundsDirty = true;
						isNodeDataDirty = true;
					}
					updateGeometryAtShape3DElement();
				} else {
					LOGGER.error("geometry file name is null at element '" + getName() + "'");
				}
			} catch (IOException ex) {
				LOGGER.error("IOException:", ex);
			}

		} else if (valueDescriptionName.equals(SAVE_GEOMETRY_FILE_COMMAND)) {
			// Save command: writes the current data to the given path and records the path even if
			// writing failed, in which case saveGeometryToFile has raised geometryFileDirty again.
			valueDescription = valueDescriptionBundle.getValueDefinition(GEOMETRY_FILE);
			geometryFileUri = convertToPath((URI) valueBundle.getValue(valueDescription));

			if (geometryFileUri != null) {
				saveGeometryToFile();
				valueHandler.addValue(FILE_BUNDLE, GEOMETRY_FILE, geometryFileUri.toUri());
			} else {
				LOGGER.error("geometry file name is null at element '" + getName() + "'");
			}
		}

		// Returned for every message, whether or not it was handled or failed.
		return MessageStatusEnum.DELIVERED_AT_ELEMENT;
	}

	@Override
	public void updateNodeBoundsChanges(Object nodeUserData) {
		LOGGER.debug("updateNodeBoundsChanges:" + getName());
		// Callback that follows boundsChanged(this) in updateSceneGraph; hands the current data to
		// the manager to set the bounds of the shared geometry.
		BufferGeometryManager.getInstance().setGeometryBounds(aliasName, geometryData);
	}

	@Override
	public void updateNodeDataChanges(Object nodeUserData) {
		LOGGER.debug("updateNodeDataChanges:" + getName());
		// Callback that follows dataChanged(this); hands the current data to the manager for the
		// shared geometry.
		BufferGeometryManager.getInstance().setGeometryData(aliasName, geometryData);
	}

	/*
	 * Notifies the shared bufferGeometry about dirty bounds and data, if it is live.
	 */
	@Override
	public void updateSceneGraph() {

		// Flags are cleared only once a change was handed over, so a geometry that is not live
		// keeps them for the next call.
		BufferGeometry bufferGeometry =
				BufferGeometryManager.getInstance().getBufferGeometry(aliasName, geometryData);
		
		if (bufferGeometry.isLive()) {

			if (isNodeBoundsDirty) {
				LOGGER.debug("call bufferGeometry's boundsChanged method");
				// This element is passed as the listener, so the geometry calls
				// updateNodeBoundsChanges back.
				bufferGeometry.boundsChanged(this);
				isNodeBoundsDirty = false;
			}
			if (isNodeDataDirty) {
				LOGGER.debug("call bufferGeometry's dataChanged method");
				bufferGeometry.dataChanged(this);
				isNodeDataDirty = false;
			}

		} else {
			LOGGER.warn("no geometry update, because it is not live at geometry element '"
					+ treeElement.getElementPath() + "'");
		}
	}

	/**
	 * Retrieve the shared buffer geometry of this element.
	 *
	 * @return The buffer geometry for the alias name
	 */
	@Override
	public Geometry getGeometry() {
		// Reads through the manager, so all elements sharing the alias return the same geometry.
		return BufferGeometryManager.getInstance().getBufferGeometry(aliasName, geometryData);
	}

	/**
	 * Set the geometry component of this element. Only a TriangleArray or an
	 * IndexedTriangleArray is taken; other geometries are ignored.
	 *
	 * @param geometry The geometry to use
	 */
	@Override
	public void setGeometry(Geometry geometry) {

		// The cast to BufferGeometry below relies on this check.
		if (!((geometry instanceof TriangleArray)
				|| (geometry instanceof IndexedTriangleArray))) {
			return;
		}

		super.setSceneGraphObject(geometry);
		BufferGeometryManager.getInstance().setBufferGeometry(aliasName, (BufferGeometry) geometry);

		try {
			// getGeometryFilePath writes to the value handler, so this path only works once
			// setConfigHandler has run.
			geometryFileUri = getGeometryFilePath();
		} catch (URISyntaxException ex) {
			LOGGER.error("geometry file uri built failed", ex);
		}
	}

	/**
	 * Returns the shared buffer geometry of this element.
	 */
	@Override
	public SceneGraphObject getSceneGraphObject() {
		// Reads through the manager rather than the object stored in the superclass.
		return BufferGeometryManager.getInstance().getBufferGeometry(aliasName, geometryData);
	}

	/**
	 * Set the geometry component of this element. Only a TriangleArray or an
	 * IndexedTriangleArray is taken; other objects are ignored.
	 */
	@Override
	public void setSceneGraphObject(SceneGraphObject node) {

		// Same check and steps as setGeometry, for any scene graph object.
		if (!((node instanceof TriangleArray)
				|| (node instanceof IndexedTriangleArray))) {
			return;
		}

		super.setSceneGraphObject(node);
		BufferGeometryManager.getInstance().setBufferGeometry(aliasName, (BufferGeometry) node);

		try {
			geometryFileUri = getGeometryFilePath();
		} catch (URISyntaxException ex) {
			LOGGER.error("geometry file uri built failed", ex);
		}
	}

	/**
	 * Returns the node component of the SceneGraphObject e.g. for GeometryElement see {@link
	 * #getGeometry()}
	 */
	@Override
	public NodeComponent getNodeComponent() {
		// Reads through the manager, like getGeometry.
		return BufferGeometryManager.getInstance().getBufferGeometry(aliasName, geometryData);
	}

	/**
	 * Sets the node component of the SceneGraphObject e.g. for GeometryElement see {@link
	 * #setGeometry(Geometry)}
	 *
	 * @param node the node component of the SceneGraphObject
	 */
	@Override
	public void setNodeComponent(NodeComponent node) {

		// Same check and steps as setGeometry.
		if (!((node instanceof TriangleArray)
				|| (node instanceof IndexedTriangleArray))) {
			return;
		}

		super.setSceneGraphObject(node);
		BufferGeometryManager.getInstance().setBufferGeometry(aliasName, (BufferGeometry) node);

		try {
			geometryFileUri = getGeometryFilePath();
		} catch (URISyntaxException ex) {
			LOGGER.error("geometry file uri built failed", ex);
		}
	}

	@Override
	public void appShutdown() {
		LOGGER.debug("appShutdown:" + getName());
		// Unlike branchDecomposing, no alias is passed, so the call is not limited to this
		// element's geometry.
		BufferGeometryManager.getInstance().removeAllBufferGeometries();
	}

	private void generateBoxData() {
		LOGGER.debug("generate geometry box data");
		// Example: dimensions 1, 2, 3 give box_1.0_2.0_3.0, since each float prints with a decimal
		// point.
		aliasName = "box_" + cubeData[0] + "_" + cubeData[1] + "_" + cubeData[2];
		geometryData = GeometryDataManager.getGeometryData(aliasName);
		geometryData = BoxGenerator.generate(cubeData);
		// Generated data is non-indexed, so indexed is cleared, and both flags are raised so
		// updateSceneGraph hands over bounds and data.
		indexed = false;
		isNodeBoundsDirty = true;
		isNodeDataDirty = true;
	}

	private void generateSphereData() {
		LOGGER.debug("generate geometry sphere data");
		// Example: radius 1.0, 16 facets and half true give sphere_1.0_16_half.
		aliasName = "sphere_" + radius + "_" + facets + "_" + (half ? "half" : "full");
		geometryData = GeometryDataManager.getGeometryData(aliasName);
		geometryData = SphereGenerator.generate(radius, facets, half);
		indexed = false;
		isNodeBoundsDirty = true;
		isNodeDataDirty = true;
	}

	/**
	 * Reads the object file into the GeometryData for the alias and returns it. A missing path or
	 * alias, or a path the tree metadata cannot resolve, throws NullPointerException; a file the
	 * manager cannot load throws IOException. Data of all chosen groups is concatenated in group
	 * order.
	 */
	private GeometryDataManager.GeometryData loadGeometryFromFile() throws IOException {
		LOGGER.debug("load geometry data from file");
		GeometryDataManager.GeometryData geometryData;
		List<Float> indexedVerticesList;
		List<Integer> indicesList;
		List<Float> verticesList;
		List<Float> normalsList;
		List<Float[]> textureCoordsList;

		if (geometryFileUri == null) {
			throw new NullPointerException(
					"geometry path is null at element '" + getName() + "'");
		}

		if (aliasName == null) {
			throw new NullPointerException(
					"alias name is null at element '" + getName() + "'");
		}

		// get the name of the geometry file
		absolutGeometryFilePath = getTree().getTreeMetaData().getAbsolutePath(geometryFileUri);
		if (absolutGeometryFilePath == null) {
			throw new NullPointerException("absolut geometry file path is null");
		}

		LOGGER.debug("geometry file path is '" + absolutGeometryFilePath + "'");
		// Object files are obtained from WavefrontObjectFileManager by absolute path rather than
		// opened here.
		WavefrontObjectFile objectFile =
				WavefrontObjectFileManager.getObjectFile(absolutGeometryFilePath);
		if (objectFile == null) {
			throw new IOException("geometry file '" + absolutGeometryFilePath + "' could not be loaded");
		}
		LOGGER.debug("alias name is '" + aliasName + "'");

		indexedVerticesList = new ArrayList<>();
		indicesList = new ArrayList<>();
		verticesList = new ArrayList<>();
		normalsList = new ArrayList<>();
		textureCoordsList = new ArrayList<>();

		// The object GeometryDataManager returns for the alias is filled below and returned.
		geometryData = GeometryDataManager.getGeometryData(aliasName);

		// Stored back, so later loads of this element reuse the same groups until a load command
		// clears them.
		if (groupNames.length == 0) {
			List<String> readGroupNames = objectFile.readGroupNames();
			groupNames = readGroupNames.toArray(new String[readGroupNames.size()]);
		}

		float[] normals;
		float texCoordinates[][] = null;

		for (String groupName : groupNames) {

			// get indexed geometry if defined in valueDefinition bundle
			if (indexed) {
				// In indexed mode each group adds the file's indexed vertex list, read without a
				// group name, plus its own indices; otherwise each group adds its own vertices.
				for (float indexedVertice : objectFile.getIndexedVertices()) {
					indexedVerticesList.add(indexedVertice);
				}
				for (int indice : objectFile.getIndices(groupName)) {
					indicesList.add(indice);
				}
			} else {
				for (float vertice : objectFile.getVertices(groupName)) {
					verticesList.add(vertice);
				}
			}

			// create normal and texture coord lists if defined in ObjectFile
			normals = objectFile.getNormals(groupName);
			// Groups without normals or texture coordinates add nothing, and the data is only set
			// below when some group had any.
			if ((normals != null) && (normals.length > 0)) {
				for (float normal : normals) {
					normalsList.add(normal);
				}
			}
			texCoordinates = objectFile.getTextureCoords(groupName);
			if ((texCoordinates != null) && (texCoordinates.length > 0)) {
				for (float[] textureCoord : texCoordinates) {
					textureCoordsList
							.add(PrimitivObjectArrayConverter.convertFloatArray(textureCoord));
				}
			}
		}

		// fill geometry data with the vertice data
		if (indexed) {
			// Only the lists of the current mode are set on the data.
			geometryData.setVertices(
					PrimitivObjectArrayConverter.convertFloatArray(
							indexedVerticesList.toArray(new Float[indexedVerticesList.size()])));
			geometryData.setIndices(
					PrimitivObjectArrayConverter.convertIntegerArray(
							indicesList.toArray(new Integer[indicesList.size()])));
		} else {

			geometryData.setVertices(PrimitivObjectArrayConverter.convertFloatArray(
					verticesList.toArray(new Float[verticesList.size()])));
		}

		// fill geometry data with the normals data
		if ((normalsList != null) && (normalsList.size() > 0)) {
			geometryData.setNormals(PrimitivObjectArrayConverter.convertFloatArray(
					normalsList.toArray(new Float[normalsList.size()])));
		}

		// Fill geometry data with the texture data.
		if ((textureCoordsList != null) && (textureCoordsList.size() > 0)) {
			// Each row is replaced by its converted entry, so row length follows the file rather
			// than the initial 2.
			float[][] textureCoords = new float[textureCoordsList.size()][2];
			for (int c = 0; c < textureCoordsList.size(); c++) {
				textureCoords[c] =
						PrimitivObjectArrayConverter.convertFloatArray(textureCoordsList.get(c));
			}
			geometryData.setTexCoords(textureCoords);
		}

		return geometryData;
	}

	/**
	 * Writes the vertices, the normals and only the first texture coordinate set to the object
	 * file at the resolved path. A null path is only logged. An IOException is logged and raises
	 * geometryFileDirty again, so the next saveElement retries.
	 */
	private void saveGeometryToFile() {

		LOGGER.debug("save geometry data to file");

		if (geometryFileUri == null) {
			LOGGER.error("geometry file uri is null");
			return;
		}

		try {
			// get the name of the geometry file
			absolutGeometryFilePath = getTree().getTreeMetaData().getAbsolutePath(geometryFileUri);
			if (absolutGeometryFilePath == null) {
				throw new NullPointerException("absolut geometry file path is null");
			}
			LOGGER.debug(
					"geometry file path  '" + absolutGeometryFilePath + "'");
			// the file is written from this element's geometry data
			WavefrontObjectFile objectFile = new WavefrontObjectFile(absolutGeometryFilePath);
			objectFile.setVertexes(toArray(geometryData.getVertices()));
			if (geometryData.getNormals() != null) {
				objectFile.setNormals(toArray(geometryData.getNormals()));
			}
			if (geometryData.getTexCoords() != null) {
				objectFile.setTexCoords(toArray(geometryData.getTexCoords()[0]));
			}
			objectFile.saveFile();
		} catch (IOException ex) {
			LOGGER.error("IOException:", ex);
			geometryFileDirty = true;
		}
	}

	/**
	 * Copies capacity elements starting at index 0 with an absolute bulk get, ignoring position
	 * and limit and leaving the position unchanged. Example: a buffer with capacity 9 and limit 6
	 * still yields 9 floats.
	 */
	private static float[] toArray(FloatBuffer buffer) {
		float[] array = new float[buffer.capacity()];
		buffer.get(0, array);
		return array;
	}
}
