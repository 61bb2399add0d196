/*
 * Turns configuration values into an aviatrix3d TextureUnit and hands that unit to the appearance
 * elements that are its parents. setConfigValue sorts each value by bundle and name into fields
 * and into one shared TextureUnitDescription. allConfigValuesSet then resolves the file paths,
 * builds image descriptions and creates a new TextureUnitBuilder when files or per-file flags
 * changed. updateSceneGraph calls dataChanged on the live scene objects, which leads to
 * updateNodeDataChanges, where the builder writes its data. getTextureUnitData reads an existing
 * unit back into the value handler under the same names, so an adopted unit's settings return
 * through setConfigValue.
 */
package com.melrelia.causetree.element.factory.provider.texture;

import com.melrelia.causetree.element.api.BranchCompositionException;
import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.factory.provider.Abstract3DElement;
import com.melrelia.causetree.element.factory.provider.ElementFactoryImpl;
import com.melrelia.causetree.element.factory.provider.NodeComponentElement;
import com.melrelia.causetree.element.factory.provider.appearance.AppearanceElement;
import com.melrelia.causetree.element.factory.provider.utils.BufferedImageManager;
import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageStatusEnum;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.common.utils.PrimitivObjectArrayConverter;
import com.melrelia.valuebundle.core.ConfigHandler;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueDefinition;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;

import java.io.Serializable;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.j3d.aviatrix3d.NodeComponent;
import org.j3d.aviatrix3d.NodeUpdateListener;
import org.j3d.aviatrix3d.SceneGraphObject;
import org.j3d.aviatrix3d.Texture;
import org.j3d.aviatrix3d.Texture2D;
import org.j3d.aviatrix3d.TextureAttributes;
import org.j3d.aviatrix3d.TextureComponent;
import org.j3d.aviatrix3d.TextureUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements NodeUpdateListener so that it can pass itself to dataChanged in updateSceneGraph and
 * receive the updateNodeDataChanges callback.
 */
public class TextureElement extends Abstract3DElement implements NodeComponentElement, NodeUpdateListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(TextureElement.class);

	/**
	 * Message name handled in callMessage; any other message goes straight to the superclass.
	 */
	public static final VName TEXTURE_FILES_COMMAND = buildValueName("texturefiles-command");

	public static final VName TEXTURE_FILE = buildValueName("texture-file");
	/**
	 * Bundle names tested first in setConfigValue; a value name such as the combine mode sets the
	 * color channel when it arrives under COLOR and the alpha channel under ALPHA.
	 */
	public static final VName TEXTURE = buildValueName("texture");
	public static final VName COLOR = buildValueName("color");
	public static final VName BLEND_COLOR = buildValueName("blend-color");
	public static final VName ALPHA = buildValueName("alpha");

	/**
	 * Mip map and opacity map are single Booleans for the whole unit, while bump map and
	 * scale-to-power-of-2 arrive as Boolean arrays.
	 */
	public static final VName IS_MIP_MAP = buildValueName("mip-map");
	public static final VName IS_BUMP_MAP = buildValueName("bump-map");
	public static final VName IS_TO_SCALE_POWER_OF_2 = buildValueName("scale-to-power-of-2");
	public static final VName IS_OPACITY_MAP = buildValueName("opacity-map");

	/**
	 * Parent appearances that receive this element in updateTexturUnitAtAppearanceElement;
	 * parentAdded keeps each one at most once.
	 */
	private List<AppearanceElement> appearanceElementList;
	
	/**
	 * Paths as configured; allConfigValuesSet resolves them through the tree's metadata before
	 * images are described.
	 */
	private Path[] textureFileUriArray;

	/**
	 * Passed together with the paths to BufferedImageManager; callMessage records one bump-map
	 * flag for each file.
	 */
	private boolean[] isBumpMapArray;
	private boolean[] isScaleToPowerOf2Array;
	/**
	 * Result of the last rebuild; getImageDescriptionArray returns a copy of it.
	 */
	private ImageDescription[] imageDescriptionArray;

	/**
	 * Created once and never replaced, so filter, mode and combine settings persist across
	 * rebuilds; each rebuild wraps this same object in a new builder.
	 */
	private TextureUnitDescription textureUnitDescription = new TextureUnitDescription();
	/**
	 * Null until the first allConfigValuesSet with dirty texture data, and again after
	 * appShutdown; getSceneGraphObject, getNodeComponent and updateNodeDataChanges need it to be
	 * non-null.
	 */
	private TextureUnitBuilder textureUnitBuilder;
	
	/**
	 * Set only by file and flag values; filter, mode, blend and combine values do not set it, so
	 * on their own they cause no new builder in allConfigValuesSet.
	 */
	private boolean isTextureDirty;

	public TextureElement(ElementFactoryImpl factory, ElementPath elementPath,
			ElementType elementType) {
		// No scene object is given, so setConfigHandler has no unit to adopt.
		super(factory, elementPath, elementType, null);

		initTexture(null);
	}

	public TextureElement(ElementFactoryImpl factory, ElementPath elementPath,
			ElementType elementType, Object object) {
		super(factory, elementPath, elementType, object);
		// The unit is adopted in setConfigHandler, when its data can be recorded.
		initTexture(null);
	}

	/**
	 * A TextureUnit given to the constructor is adopted here, once the value handler is set.
	 */
	@Override
	public void setConfigHandler(ConfigHandler valueHandler) {
		// The superclass call comes first; setTextureUnit then records the unit's settings through
		// valueHandler.
		super.setConfigHandler(valueHandler);
		// Reads the superclass object directly, because this class's getSceneGraphObject goes
		// through textureUnitBuilder, which is still null at this point.
		if (super.getSceneGraphObject() instanceof TextureUnit) {
			setTextureUnit((TextureUnit) super.getSceneGraphObject());
		}
	}

	private void initTexture(Object object) {

		if (object instanceof TextureUnit) {
			setTextureUnit((TextureUnit) object);
		}
		
		// Created in the constructors' path so that parentAdded and parentRemoved always have a
		// list to work on.
		appearanceElementList = new ArrayList<>();
	}

	/**
	 * Returns true when the value is accepted. A null value or one of the wrong type is logged and
	 * returns false; an unknown bundle or name falls through to the final false without logging.
	 * Each String value passes through two lookups, for example getMagFilter and then
	 * getGLMagFilter, before the GL constant is stored in the description.
	 */
	@Override
	protected boolean setConfigValue(VName bundleName, VName name,
			Serializable newValue) {

		if (bundleName.equals(TEXTURE)) {

			if (name.equals(TEXTURE_FILE)) {

				if (newValue != null && newValue instanceof URI[]) {

					// Any earlier file list is replaced entirely; the images are described later,
					// in allConfigValuesSet.
					textureFileUriArray = convertToPaths((URI[]) newValue);

					isTextureDirty = true;

					return true;

				} else {
					LOGGER.error(TEXTURE_FILE + " value is invalid");
					return false;
				}

			} else if (name.equals(IS_BUMP_MAP)) {

				if (newValue != null && newValue instanceof Boolean[]) {

					// Stored as primitives for BufferedImageManager, which receives them beside
					// the paths.
					isBumpMapArray = 
							PrimitivObjectArrayConverter.convertBooleanArray((Boolean[]) newValue);

					isTextureDirty = true;

					return true;

				} else {
					LOGGER.error(IS_BUMP_MAP + " value is invalid");
					return false;
				}
				
			} else if (name.equals(IS_TO_SCALE_POWER_OF_2)) {

				if (newValue != null && newValue instanceof Boolean[]) {

					isScaleToPowerOf2Array =
							PrimitivObjectArrayConverter.convertBooleanArray((Boolean[]) newValue);

					isTextureDirty = true;

					return true;

				} else {
					LOGGER.error(IS_TO_SCALE_POWER_OF_2 + " value is invalid");
					return false;
				}

			} else if (name.equals(IS_MIP_MAP)) {

				if (newValue != null && newValue instanceof Boolean) {

					// A single flag for the unit, but it still marks the texture dirty, so the
					// next allConfigValuesSet builds a new builder.
					textureUnitDescription.setMipMap((Boolean) newValue);

					isTextureDirty = true;

					return true;

				} else {
					LOGGER.error(IS_MIP_MAP + " value is invalid");
					return false;
				}
				
			} else if (name.equals(IS_OPACITY_MAP)) {

				if (newValue != null && newValue instanceof Boolean) {

					textureUnitDescription.setOpacityMap((Boolean) newValue);

					isTextureDirty = true;

					return true;

				} else {
					LOGGER.error(IS_OPACITY_MAP + " value is invalid");
					return false;
				}

			} else if (name.equals(TextureDataUtils.MAG_FILTER)) {

				// Only the description changes here; isTextureDirty stays as it is.
				if (newValue != null && newValue instanceof String) {

					textureUnitDescription.setMagFilter(TextureDataUtils.getGLMagFilter(TextureDataUtils.getMagFilter((String) newValue)));

					return true;
				
				} else {
					LOGGER.error(TextureDataUtils.MAG_FILTER + " value is invalid");
					return false;
				}
				
			} else if (name.equals(TextureDataUtils.MIN_FILTER)) {

				if (newValue != null && newValue instanceof String) {

					textureUnitDescription.setMinFilter(TextureDataUtils.getGLMinFilter(TextureDataUtils.getMinFilter((String) newValue)));

					return true;
				
				} else {
					LOGGER.error(TextureDataUtils.MIN_FILTER + " value is invalid");
					return false;
				}
				
			} else if (name.equals(TextureDataUtils.BOUNDARY_MODE_S)) {

				if (newValue != null && newValue instanceof String) {

					textureUnitDescription.setBoundaryModeS(TextureDataUtils.getGLBoundaryModeS(TextureDataUtils.getBoundaryModeS((String) newValue)));

					return true;
				
				} else {
					LOGGER.error(TextureDataUtils.BOUNDARY_MODE_S + " value is invalid");
					return false;
				}
				
			} else if (name.equals(TextureDataUtils.BOUNDARY_MODE_T)) {

				if (newValue != null && newValue instanceof String) {

					textureUnitDescription.setBoundaryModeT(TextureDataUtils.getGLBoundaryModeT(TextureDataUtils.getBoundaryModeT((String) newValue)));

					return true;
				
				} else {
					LOGGER.error(TextureDataUtils.BOUNDARY_MODE_T + " value is invalid");
					return false;
				}
				

			} else if (name.equals(TextureAttributesDataUtils.TEXTURE_MODE)) {

				if (newValue != null && newValue instanceof String) {

					textureUnitDescription.setTextureMode(TextureAttributesDataUtils.getGLTextureMode(TextureAttributesDataUtils.getTextureMode((String) newValue)));

					return true;
				
				} else {
					LOGGER.error(TextureAttributesDataUtils.TEXTURE_MODE + " value is invalid");
					return false;
				}

			} else if (name.equals(TextureDataUtils.BLEND_COLOR)) {

				// Arrives as boxed floats; getTextureUnitData records four components under this
				// name.
				if (newValue != null && newValue instanceof Float[]) {

					textureUnitDescription.setBlendColor(PrimitivObjectArrayConverter.convertFloatArray((Float[]) newValue));

					return true;
				
				} else {
					LOGGER.error(TextureDataUtils.BLEND_COLOR + " value is invalid");
					return false;
				}


			}

		} else if (bundleName.equals(COLOR)) {

			if (name.equals(TextureAttributesDataUtils.COMBINE_MODE)) {

				if (newValue != null && newValue instanceof String) {

					textureUnitDescription.setCombineModeColor(TextureAttributesDataUtils.getGLCombineMode(TextureAttributesDataUtils.getCombineMode((String) newValue)));

					return true;
				
				} else {
					LOGGER.error(TextureAttributesDataUtils.COMBINE_MODE + " value is invalid");
					return false;
				}


			} else if (name.equals(TextureAttributesDataUtils.COMBINE_OPERAND)) {

				// Operands and sources are arrays; getTextureUnitData records three entries,
				// indices 0 to 2, for each channel.
				if (newValue != null && newValue instanceof String[]) {

					textureUnitDescription.setCombineOperandColor(TextureAttributesDataUtils.getGLCombineOperand(TextureAttributesDataUtils.getCombineOperand((String[]) newValue)));

					return true;

				} else {
					LOGGER.error(TextureAttributesDataUtils.COMBINE_OPERAND + " value is invalid");
					return false;
				}

			} else if (name.equals(TextureAttributesDataUtils.COMBINE_SOURCE)) {

				if (newValue != null && newValue instanceof String[]) {

					textureUnitDescription.setCombineSourceColor(TextureAttributesDataUtils.getGLCombineSource(TextureAttributesDataUtils.getCombineSource((String[]) newValue)));

					return true;

				} else {
					LOGGER.error(TextureAttributesDataUtils.COMBINE_SOURCE + " value is invalid");
					return false;
				}


			} else if (name.equals(TextureAttributesDataUtils.COMBINE_SCALE)) {

				if (newValue != null && newValue instanceof Float) {

					textureUnitDescription.setCombineScaleColor((Float) newValue);

					return true;

				} else {
					LOGGER.error(TextureAttributesDataUtils.COMBINE_SCALE + " value is invalid");
					return false;
				}


			}

		} else if (bundleName.equals(ALPHA)) {

			if (name.equals(TextureAttributesDataUtils.COMBINE_MODE)) {

				if (newValue != null && newValue instanceof String) {

					textureUnitDescription.setCombineModeAlpha(TextureAttributesDataUtils.getGLCombineMode(TextureAttributesDataUtils.getCombineMode((String) newValue)));

					return true;
				
				} else {
					LOGGER.error(TextureAttributesDataUtils.COMBINE_MODE + " value is invalid");
					return false;
				}
				
			} else if (name.equals(TextureAttributesDataUtils.COMBINE_OPERAND)) {

				if (newValue != null && newValue instanceof String[]) {

					textureUnitDescription.setCombineOperandAlpha(TextureAttributesDataUtils.getGLCombineOperand(TextureAttributesDataUtils.getCombineOperand((String[]) newValue)));

					return true;
				
				} else {
					LOGGER.error(TextureAttributesDataUtils.COMBINE_OPERAND + " value is invalid");
					return false;
				}

			} else if (name.equals(TextureAttributesDataUtils.COMBINE_SOURCE)) {

				if (newValue != null && newValue instanceof String[]) {

					textureUnitDescription.setCombineSourceAlpha(TextureAttributesDataUtils.getGLCombineSource(TextureAttributesDataUtils.getCombineSource((String[]) newValue)));

					return true;
				
				} else {
					LOGGER.error(TextureAttributesDataUtils.COMBINE_SOURCE + " value is invalid");
					return false;
				}

			} else if (name.equals(TextureAttributesDataUtils.COMBINE_SCALE)) {

				if (newValue != null && newValue instanceof Float) {

					textureUnitDescription.setCombineScaleAlpha((Float) newValue);

					return true;
				
				} else {
					LOGGER.error(TextureAttributesDataUtils.COMBINE_SCALE + " value is invalid");
					return false;
				}
				
			}
		}

		// Reached for unknown bundles and for unknown names inside a known bundle.
		return false;
	}
	
	/**
	 * Runs after a batch of values. Only a dirty texture is rebuilt: the paths are made absolute,
	 * image descriptions are built from paths and flag arrays, the descriptions are stored in the
	 * shared description, and a new builder replaces the old one. getTextureUnit therefore returns
	 * the new builder's unit from then on.
	 */
	@Override
	protected void allConfigValuesSet() {

		if (isTextureDirty) {

			Path[] pathes = getTree().getTreeMetaData().getAbsolutePathes(textureFileUriArray);
			
			imageDescriptionArray = 
					BufferedImageManager.buildImageDescriptionArray(pathes, 
							isBumpMapArray, 
							isScaleToPowerOf2Array);

			textureUnitDescription.setImageDescriptionArray(imageDescriptionArray);

			textureUnitBuilder = new TextureUnitBuilder(textureUnitDescription);

			isTextureDirty = false;
		}

		// Set even when nothing was rebuilt, so the next updateSceneGraph notifies the live scene
		// objects.
		isNodeDataDirty = true;
	}

	@Override
	public void parentAdded(Element parent) {

		if (parent instanceof AppearanceElement) {

			LOGGER.debug("parentAdded() '" + parent.getName() + "'");

			// Guards against a second add of the same parent, so the appearance is updated only
			// once per pass.
			if (!appearanceElementList.contains((AppearanceElement) parent)) {
				appearanceElementList.add((AppearanceElement) parent);
			}
		}
	}

	@Override
	public void parentRemoved(Element parent) {

		if (parent instanceof AppearanceElement) {

			LOGGER.debug("parentRemoved() '" + parent.getName() + "'");

			// Removes one entry; since parentAdded avoids duplicates, that is the only one.
			appearanceElementList.remove((AppearanceElement) parent);
		}
	}
	
	@Override
	public void branchComposing() throws BranchCompositionException {

		// Without configured files there is nothing for the appearances to take, so they are left
		// alone.
		if (textureFileUriArray != null) {

			isNodeDataDirty = true;
			// Marked dirty before the appearances are updated and before the superclass composes
			// the branch.
			updateTexturUnitAtAppearanceElement();
		}

		super.branchComposing();
	}

	@Override
	public void branchDecomposing() throws BranchCompositionException {

		LOGGER.debug("branch decomposing");

		super.branchDecomposing();
	}

	/**
	 * Passes this element to every tracked appearance.
	 */
	private void updateTexturUnitAtAppearanceElement() {

		for (AppearanceElement appearanceElement : appearanceElementList) {
			
			appearanceElement.updateTextureElement(this);
		}
	}

	/**
	 * For TEXTURE_FILES_COMMAND, copies the file list and the three flags into the value handler
	 * and applies them, then always delegates to the superclass. If a flag value is missing, the
	 * Boolean unboxing throws a NullPointerException.
	 */
	@Override
	public MessageStatusEnum callMessage(Message message) {

		ValueBundle valueBundle = message.getValueBundle();

		ValueDefinitionBundle valueDefinitionBundle =
				valueBundle.getValueDefinitionBundle();

		LOGGER.debug("call message '" + valueDefinitionBundle.getName() 
				+ "' at element '" + getName() + "'");

		VName messageName = valueDefinitionBundle.getName();

		ValueDefinition valueDefinition = null;

		// Values are taken from the message's bundle by definition; the casts throw if the message
		// carries other types.
		if (messageName.equals(TEXTURE_FILES_COMMAND)) {

			valueDefinition = valueDefinitionBundle.getValueDefinition(TEXTURE_FILE);

			URI[] textureFiles = (URI[]) valueBundle.getValue(valueDefinition);

			// Recorded in the value handler rather than set directly, so the values pass through
			// setConfigValue like configuration.
			valueHandler.addValue(TEXTURE, TEXTURE_FILE, textureFiles);

			valueDefinition = valueDefinitionBundle.getValueDefinition(IS_BUMP_MAP);

			boolean isBumpMap = (Boolean) valueBundle.getValue(valueDefinition);

			// The configuration holds one flag per file.
			Boolean[] isBumpMapArray = new Boolean[textureFiles.length];
			// With three files and isBumpMap true, the array becomes [true, true, true].
			Arrays.fill(isBumpMapArray, isBumpMap);

			valueHandler.addValue(TEXTURE, IS_BUMP_MAP, isBumpMapArray);

			valueDefinition = valueDefinitionBundle.getValueDefinition(IS_MIP_MAP);

			boolean isMipMap = (Boolean) valueBundle.getValue(valueDefinition);

			valueHandler.addValue(TEXTURE, IS_MIP_MAP, isMipMap);
			
			valueDefinition = valueDefinitionBundle.getValueDefinition(IS_OPACITY_MAP);

			boolean isOpacityMap = (Boolean) valueBundle.getValue(valueDefinition);
			
			valueHandler.addValue(TEXTURE, IS_OPACITY_MAP, isOpacityMap);

			// The recorded values are applied like the configuration, which builds the new texture
			// unit, and the appearances take it.
			setConfigValues(valueHandler.getStaticValueBundleCollection());
			updateTexturUnitAtAppearanceElement();
		}

		return super.callMessage(message);
	}

	@Override
	public void updateSceneGraph() {

		// With no builder yet, the flag stays set, so notification happens on the first call after
		// a builder exists.
		if (isNodeDataDirty && textureUnitBuilder != null) {

			TextureUnit textureUnit = textureUnitBuilder.getTextureUnit();

			// Each of the unit, texture, attributes and sources is notified only if it is live.
			if (textureUnit.isLive()) {

				LOGGER.debug("call texture unit's dataChanged method of '{}'", getTreeElement().getElementPath());
				textureUnit.dataChanged(this);
			}

			Texture texture = textureUnitBuilder.getTexture();

			if (texture.isLive()) {

				LOGGER.debug("call texture's dataChanged method of '{}'", getTreeElement().getElementPath());
				texture.dataChanged(this);
			}

			TextureAttributes textureAttributes = textureUnitBuilder.getTextureAttributes();

			if (textureAttributes.isLive()) {

				LOGGER.debug("call texture attributes's dataChanged method of '{}'", getTreeElement().getElementPath());
				textureAttributes.dataChanged(this);
			}

			if (!textureUnitBuilder.hasNullTextureSource()) {

				// One-based counter, used only in the log line; it also advances for sources that
				// are not live.
				int c = 1;
				
				for (TextureComponent textureSource : textureUnitBuilder.getTextureSources()) {

					LOGGER.debug("call texture sources ({}) dataChanged methods of '{}'", c, getTreeElement().getElementPath());

					if (textureSource.isLive()) {

						textureSource.dataChanged(this);
					}

					c++;
				}
			}
			
			// Cleared even if no object was live.
			isNodeDataDirty = false;
		}
	}

	@Override
	public void appShutdown() {

		LOGGER.debug("appShutdown:" + getName());

		// Afterwards getTextureUnit returns null and updateSceneGraph does nothing.
		textureUnitBuilder = null;
	}

	@Override
	public void updateNodeBoundsChanges(Object nodeBounds) {

		LOGGER.debug("updateNodeBoundsChanges:" + getName());
	}

	@Override
	public void updateNodeDataChanges(Object object) {

		LOGGER.debug("updateNodeDataChanges:" + getName());

		// Scene-graph callback after dataChanged(this); the builder applies the changes to the
		// object passed in.
		textureUnitBuilder.update(object);
	}

	/**
	 * Null before the first rebuild and after appShutdown.
	 */
	public TextureUnit getTextureUnit() {

		if (textureUnitBuilder != null) {

			return textureUnitBuilder.getTextureUnit();

		} else {

			return null;
		}
	}

	/**
	 * Stores the unit and records its settings. It does not create a builder, so getTextureUnit
	 * keeps returning the builder's unit, or null.
	 */
	public void setTextureUnit(TextureUnit textureUnit) {

		super.setSceneGraphObject(textureUnit);

		getTextureUnitData(textureUnit);

		isNodeDataDirty = true;
	}

	@Override
	public SceneGraphObject getSceneGraphObject() {

		// Returns the builder's unit, not the object stored by the superclass.
		return textureUnitBuilder.getTextureUnit();
	}

	@Override
	public void setSceneGraphObject(SceneGraphObject sceneGraphObject) {

		// Anything other than a TextureUnit is ignored without a log message.
		if (sceneGraphObject instanceof TextureUnit) {

			super.setSceneGraphObject(sceneGraphObject);

			TextureUnit textureUnit = (TextureUnit) sceneGraphObject;

			getTextureUnitData(textureUnit);

			isNodeDataDirty = true;
		}
	}

	@Override
	public NodeComponent getNodeComponent() {

		return textureUnitBuilder.getTextureUnit();
	}

	@Override
	public void setNodeComponent(NodeComponent node) {

		// Same handling as setSceneGraphObject: any other node type is ignored.
		if (node instanceof TextureUnit) {

			super.setSceneGraphObject(node);

			TextureUnit textureUnit = (TextureUnit) node;

			getTextureUnitData(textureUnit);

			isNodeDataDirty = true;
		}
	}

	/**
	 * Writes the unit's texture and attribute settings into the value handler as strings, under
	 * the same bundle and value names that setConfigValue parses. Only a Texture2D is read; for
	 * any other texture the error is logged and nothing is recorded.
	 */
	public void getTextureUnitData(TextureUnit textureUnit) {

		Texture2D texture = null;

		if (textureUnit.getTexture() instanceof Texture2D) {

			texture = (Texture2D) textureUnit.getTexture();

			int magFilter = texture.getMagFilter();

			valueHandler.addValue(TEXTURE, TextureDataUtils.MAG_FILTER, TextureDataUtils.getGLMagFilterAsString(magFilter));

			int minFilter = texture.getMinFilter();

			valueHandler.addValue(TEXTURE, TextureDataUtils.MIN_FILTER, TextureDataUtils.getGLMinFilterAsString(minFilter));

			int boundaryModeS = texture.getBoundaryModeS();

			valueHandler.addValue(TEXTURE, TextureDataUtils.BOUNDARY_MODE_S, TextureDataUtils.getGLBoundaryModeSAsString(boundaryModeS));

			int boundaryModeT = texture.getBoundaryModeT();

			valueHandler.addValue(TEXTURE, TextureDataUtils.BOUNDARY_MODE_T, TextureDataUtils.getGLBoundaryModeTAsString(boundaryModeT));

			TextureAttributes textureAttributes = textureUnit.getTextureAttributes();

			// The defaults of a fresh TextureAttributes are recorded; that object is not attached
			// to the unit.
			if (textureAttributes == null) {

				LOGGER.warn("texture attributes is null; build default");

				textureAttributes = new TextureAttributes();
			}

			int textureMode = textureAttributes.getTextureMode();

			valueHandler.addValue(TEXTURE, TextureAttributesDataUtils.TEXTURE_MODE, TextureAttributesDataUtils.getGLTextureModeAsString(textureMode));

			// getBlendColor fills the caller's four-element array, which is then boxed for the
			// handler.
			float[] blendColor = new float[4];
			
			textureAttributes.getBlendColor(blendColor);
			
			valueHandler.addValue(TEXTURE, TextureDataUtils.BLEND_COLOR, PrimitivObjectArrayConverter.convertFloatArray(blendColor));

			// Argument false reads the color channel and true reads the alpha channel, matching
			// the COLOR and ALPHA bundles.
			int combineModeColor = textureAttributes.getCombineMode(false);

			valueHandler.addValue(COLOR, TextureAttributesDataUtils.COMBINE_MODE, TextureAttributesDataUtils.getGLCombineModeAsString(combineModeColor));

			int combineModeAlpha = textureAttributes.getCombineMode(true);

			valueHandler.addValue(ALPHA, TextureAttributesDataUtils.COMBINE_MODE, TextureAttributesDataUtils.getGLCombineModeAsString(combineModeAlpha));

			// Three operand slots, 0 to 2, per channel.
			int[] combineOperandColor = new int[3];

			combineOperandColor[0] = textureAttributes.getCombineOperand(false, 0);
			combineOperandColor[1] = textureAttributes.getCombineOperand(false, 1);
			combineOperandColor[2] = textureAttributes.getCombineOperand(false, 2);

			valueHandler.addValue(COLOR, TextureAttributesDataUtils.COMBINE_OPERAND, TextureAttributesDataUtils.getGLCombineOperandAsString(combineOperandColor));

			int[] combineOperandAlpha = new int[3];

			combineOperandAlpha[0] = textureAttributes.getCombineOperand(true, 0);
			combineOperandAlpha[1] = textureAttributes.getCombineOperand(true, 1);
			combineOperandAlpha[2] = textureAttributes.getCombineOperand(true, 2);

			valueHandler.addValue(ALPHA, TextureAttributesDataUtils.COMBINE_OPERAND, TextureAttributesDataUtils.getGLCombineOperandAsString(combineOperandAlpha));

			int[] combineSourceColor = new int[3];

			combineSourceColor[0] = textureAttributes.getCombineSource(false, 0);
			combineSourceColor[1] = textureAttributes.getCombineSource(false, 1);
			combineSourceColor[2] = textureAttributes.getCombineSource(false, 2);

			valueHandler.addValue(COLOR, TextureAttributesDataUtils.COMBINE_SOURCE, TextureAttributesDataUtils.getGLCombineSourceAsString(combineSourceColor));

			int[] combineSourceAlpha = new int[3];

			combineSourceAlpha[0] = textureAttributes.getCombineSource(true, 0);
			combineSourceAlpha[1] = textureAttributes.getCombineSource(true, 1);
			combineSourceAlpha[2] = textureAttributes.getCombineSource(true, 2);

			valueHandler.addValue(ALPHA, TextureAttributesDataUtils.COMBINE_SOURCE, TextureAttributesDataUtils.getGLCombineSourceAsString(combineSourceAlpha));

			float combineScaleColor = textureAttributes.getCombineScale(false);

			// Stored as a boxed Float, the type setConfigValue accepts for COMBINE_SCALE.
			valueHandler.addValue(COLOR, TextureAttributesDataUtils.COMBINE_SCALE, combineScaleColor);

			float combineScaleAlpha = textureAttributes.getCombineScale(true);

			valueHandler.addValue(ALPHA, TextureAttributesDataUtils.COMBINE_SCALE, combineScaleAlpha);

		} else {

			LOGGER.error("texture is not a 2D type: " + textureUnit.getTexture().toString());
		}
	}

	public ImageDescription[] getImageDescriptionArray() {

		// Shallow copy: callers cannot change which descriptions the element holds, but the
		// descriptions themselves are shared. Throws if called before the first rebuild.
		return imageDescriptionArray.clone();
	}

	/**
	 * Returns the shared object itself, so changes made through it reach the next builder created
	 * in allConfigValuesSet.
	 */
	public TextureUnitDescription getTextureDataDescription() {
		return textureUnitDescription;
	}
	@Override
	protected boolean activating() {

		LOGGER.debug("activating():" + getName());

		// Marks the data dirty so the next updateSceneGraph notifies the live scene objects again.
		isNodeDataDirty = true;

		return true;
	}

	@Override
	protected boolean deactivating() {

		LOGGER.debug("deactivating():" + getName());

		// Marked dirty as in activating, but this method returns false.
		isNodeDataDirty = true;

		return false;
	}
}
