/*
 * Wraps an Aviatrix3D background node (sphere, box or plain color) as a tree element.
 * Configuration values for type, color and texture files are stored in setConfigValue, and
 * allConfigValuesSet then builds the node and loads the textures. The BACKGROUND_COMMAND and
 * SINGLE_COLOR_COMMAND messages change the same values at run time. Every change only sets
 * isNodeDataDirty. updateSceneGraph then asks the live node for a data callback, and that
 * callback, updateNodeDataChanges, is where textures and color are actually written. Parent
 * Group3DElements are tracked so a replaced node can be pushed to them, and branchComposing makes
 * the node the active background of its branch.
 */
package com.melrelia.causetree.element.factory.provider.background;

import com.melrelia.causetree.element.api.BranchCompositionException;
import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.factory.provider.Abstract3DElement;
import com.melrelia.causetree.element.factory.provider.ElementFactoryImpl;
import com.melrelia.causetree.element.factory.provider.IGroup3DElement;
import com.melrelia.causetree.element.factory.provider.NodeElement;
import com.melrelia.causetree.element.factory.provider.branch3d.Branch3DElement;
import com.melrelia.causetree.element.factory.provider.group3d.Group3DElement;
import com.melrelia.causetree.element.factory.provider.utils.BufferedImageManager;
import com.melrelia.causetree.element.factory.provider.utils.TextureComponentManager;
import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageStatusEnum;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.PrimitivObjectArrayConverter;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueDefinition;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;

import java.io.Serializable;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.j3d.aviatrix3d.Background;
import org.j3d.aviatrix3d.BoxBackground;
import org.j3d.aviatrix3d.ColorBackground;
import org.j3d.aviatrix3d.ImageTextureComponent2D;
import org.j3d.aviatrix3d.InvalidWriteTimingException;
import org.j3d.aviatrix3d.Node;
import org.j3d.aviatrix3d.NodeUpdateListener;
import org.j3d.aviatrix3d.SceneGraphObject;
import org.j3d.aviatrix3d.SphereBackground;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackgroundElement extends Abstract3DElement
		implements
			NodeElement,
			NodeUpdateListener
{
	private final static Logger											LOGGER						= LoggerFactory
																											.getLogger(BackgroundElement.class);

	/**
	 * Bundle name under which setConfigValue accepts the type, color and file values below.
	 */
	public final static VName												BACKGROUND					= buildValueName("background");											//$NON-NLS-1$
	public final static VName												BACKGROUND_FILE				= buildValueName("background-file");		//$NON-NLS-1$
	public final static VName												BACKGROUND_TYPE				= buildValueName("background-type");		//$NON-NLS-1$
	public final static VName												BACKGROUND_COLOR				= buildValueName("background-color");	//$NON-NLS-1$
	/**
	 * SPHERE, BOX and COLOR are matched by their toString form against backgroundType in
	 * buildBackground.
	 */
	public final static VName												SPHERE							= buildValueName("sphere");					//$NON-NLS-1$
	public final static VName												BOX							= buildValueName("box");						//$NON-NLS-1$
	public final static VName												IMAGE							= buildValueName("image");					//$NON-NLS-1$
	public final static VName												COLOR							= buildValueName("color");					//$NON-NLS-1$
	/**
	 * Message names recognised by callMessage; any other message goes straight to the superclass.
	 */
	public final static VName												SINGLE_COLOR_COMMAND		= buildValueName("single-color-command");											//$NON-NLS-1$
	public final static VName												BACKGROUND_COMMAND		= buildValueName("background-command");											//$NON-NLS-1$

	/**
	 * Current node; it is null until built or passed to the constructor, and it is cleared again
	 * by branchDecomposing and appShutdown.
	 */
	private Background													background;
	/**
	 * Group3DElement parents that receive the node whenever setBackground replaces it; parentAdded
	 * keeps entries unique.
	 */
	private List<IGroup3DElement>										group3DElementList;

	/**
	 * Texture source files, converted to paths in buildTextureArray.
	 */
	private URI[]															backgroundFileUriArray;
	private boolean[]														isProjectPathArray;

	/**
	 * A sphere uses index 0 only, while a box needs indexes 0 to 5.
	 */
	private ImageTextureComponent2D[]									textureArray;
	/**
	 * Written to the node only when it has exactly four components.
	 */
	private float[]														color;
	/**
	 * Set when new file URIs arrive; buildTextureArray loads only while it is true.
	 */
	private boolean														isTextureDirty;
	/**
	 * Set by a configured type so allConfigValuesSet rebuilds the node even if one exists.
	 */
	private boolean														isBackgroundTypeDirty;

	private String															backgroundType;

	public BackgroundElement(
		ElementFactoryImpl factory,
		ElementPath elementPath,
		ElementType elementType)
	{
		super(
			factory,
			elementPath,
			elementType,
			null);
		// Usually one parent group, hence capacity 1.
		group3DElementList = new ArrayList<>(1);
	}

	public BackgroundElement(
		ElementFactoryImpl factory,
		ElementPath elementPath,
		ElementType elementType,
		Object object)
	{
		super(
			factory,
			elementPath,
			elementType,
			object);
		// Only a Background becomes the node here; other objects are just handed to the
		// superclass.
		if(object != null && object instanceof Background)
		{
			setBackground((Background)object);
		}
		group3DElementList = new ArrayList<>(1);
	}

	@Override
	protected boolean setConfigValue(
		final VName bundleName,
		final VName name,
		final Serializable newValue)
	{
		// Returns true for every name in the BACKGROUND bundle, even when a wrong-typed value is
		// only logged, and false for all other bundles.
		if(bundleName.equals(BACKGROUND))
		{
			if(name.equals(BACKGROUND_TYPE))
			{
				if(newValue != null && (newValue instanceof String))
				{
					backgroundType = (String)newValue;
					isBackgroundTypeDirty = true;
					return true;
				}
				else
				{
					LOGGER.error(BACKGROUND_TYPE + " valueDefinition is invalid");
				}
			}
			else if(name.equals(BACKGROUND_COLOR))
			{
				if(newValue != null && (newValue instanceof Float[]))
				{
					// Color needs no dirty flag of its own, because allConfigValuesSet always
					// marks node data dirty.
					color = PrimitivObjectArrayConverter.convertFloatArray((Float[])newValue);
					return true;
				}
				else
				{
					LOGGER.error(BACKGROUND_COLOR + " valueDefinition is invalid");
				}
			}
			else if(name.equals(BACKGROUND_FILE))
			{
				if(newValue != null && (newValue instanceof URI[]))
				{
					backgroundFileUriArray = (URI[])newValue;
					isTextureDirty = true;
					return true;
				}
				else
				{
					LOGGER.error(BACKGROUND_FILE + " valueDefinition is invalid");
				}
			}

			return true;
		}

		return false;
	}

	@Override
	protected void allConfigValuesSet()
	{
		// Builds a node when none exists yet or a new type was configured; otherwise the existing
		// node is kept.
		if(((background == null) ? true : false) || isBackgroundTypeDirty)
		{
			buildBackground();
		}

		if(isTextureDirty)
		{
			buildTextureArray();
		}

		// Always set, so the next updateSceneGraph pushes the color and textures to the node.
		isNodeDataDirty = true;
	}

	private void buildBackground()
	{
		// Cleared before matching, so an unmatched type is logged once and the previous node,
		// possibly null, stays.
		isBackgroundTypeDirty = false;
		if(SPHERE.toString().equals(backgroundType))
		{
			setBackground(new SphereBackground());
		}
		else if(BOX.toString().equals(backgroundType))
		{
			setBackground(new BoxBackground());
		}
		else if(COLOR.toString().equals(backgroundType))
		{
			setBackground(new ColorBackground());
		}
		else
		{
			LOGGER.error(new StringBuilder().append("background type not defined '").append(backgroundType)
					.append("'")
					.toString());
		}
	}

	@Override
	public MessageStatusEnum callMessage(Message message)
	{
		ValueBundle valueBundle = message.getValueBundle();
		ValueDefinitionBundle valueDefinitionBundle = valueBundle.getValueDefinitionBundle();
		LOGGER.debug(new StringBuilder().append("call message '")
										.append(valueDefinitionBundle.getName())
										.append("' at element '")
										.append(getName())
										.append("'")
										.toString());

		VName messageName = valueDefinitionBundle.getName();
		ValueDefinition valueDefinition = null;
		// Replaces type, color and files together, storing each through valueHandler so the
		// configured values match the live state.
		if(messageName.equals(BACKGROUND_COMMAND))
		{
			valueDefinition = valueDefinitionBundle.getValueDefinition(BACKGROUND_TYPE);
			backgroundType = (String)valueBundle.getValue(valueDefinition);
			valueHandler.addValue(
				BACKGROUND,
				BACKGROUND_TYPE,
				backgroundType);
			// Unlike allConfigValuesSet, a new node is built here even if the type did not change.
			buildBackground();
			// the new background becomes the active one of the scene
			Branch3DElement branch3dElement = getBranch3DElement();
			if(branch3dElement != null)
			{
				branch3dElement.setBackground(background);
			}

			valueDefinition = valueDefinitionBundle.getValueDefinition(BACKGROUND_COLOR);
			color = PrimitivObjectArrayConverter.convertFloatArray((Float[])valueBundle.getValue(valueDefinition));
			valueHandler.addValue(
				BACKGROUND,
				BACKGROUND_COLOR,
				color);		
			
			valueDefinition = valueDefinitionBundle.getValueDefinition(BACKGROUND_FILE);
			backgroundFileUriArray = (URI[])valueBundle.getValue(valueDefinition);
			valueHandler.addValue(
				BACKGROUND,
				BACKGROUND_FILE,
				backgroundFileUriArray);

			// With a null file array the previous textureArray stays in place.
			if (backgroundFileUriArray != null)
			{
			// Forced, since buildTextureArray does nothing while the flag is false.
			isTextureDirty = true;
			buildTextureArray();
			}
			else
			{
				LOGGER.error(new StringBuilder().append("texture file uri array is null at element '").append(getName()).append("'").toString());
			}

			isNodeDataDirty = true;
		}
		else if(messageName.equals(SINGLE_COLOR_COMMAND))
		{
			// Changes only the color; node type and textures stay as they are.
			valueDefinition = valueDefinitionBundle.getValueDefinition(BACKGROUND_COLOR);
			color = PrimitivObjectArrayConverter.convertFloatArray((Float[])valueBundle.getValue(valueDefinition));
			valueHandler.addValue(
				BACKGROUND,
				BACKGROUND_COLOR,
				color);
			isNodeDataDirty = true;
		}

		// Every message, handled here or not, is passed on to the superclass as well.
		return super.callMessage(message);
	}

	/**
	 * Loads the textures for the background files if they changed.
	 */
	private void buildTextureArray()
	{
		if(isTextureDirty)
		{
			final Path[] path = convertToPaths(backgroundFileUriArray);
			// Each path becomes one image description, and setDataToBackground uses the result by
			// index, so file order decides which texture each slot or box face gets.
			textureArray = (ImageTextureComponent2D[])TextureComponentManager.getInstance()
					.getTextureComponents(BufferedImageManager.buildImageDescriptionArray(
						path,
						null,
						null));
			isTextureDirty = false;
		}
	}

	public Background getBackground()
	{
		return background;
	}

	public void setBackground(Background background)
	{
		// Calls the superclass setter directly, so the overridden setSceneGraphObject does not run
		// and node data is not marked dirty here.
		super.setSceneGraphObject(background);
		this.background = background;
		updateNodeAtGroup3DElement(
			group3DElementList,
			this);
	}

	@Override
	public void parentAdded(Element parent)
	{
		// Only Group3DElement parents are tracked; other parent types are ignored.
		if(parent instanceof Group3DElement)
		{
			LOGGER.debug(new StringBuilder().append("parentAdded() '").append(parent.getName()).append("'").toString());
			if(!group3DElementList.contains((Group3DElement)parent))
			{
				group3DElementList.add((Group3DElement)parent);
			}
		}
	}

	@Override
	public void parentRemoved(Element parent)
	{
		if(parent instanceof Group3DElement)
		{
			LOGGER.debug(new StringBuilder().append("parentRemoved() '")
											.append(parent.getName())
											.append("'")
											.toString());
			group3DElementList.remove((Group3DElement)parent);
		}
	}

	@Override
	public void branchComposing() throws BranchCompositionException
	{
		LOGGER.debug(new StringBuilder().append("branch composing element: ").append(getTreeElement()
				.getElementPath())
				.toString());
		// Same rebuild rule as allConfigValuesSet, so composing still works when configuration
		// left no node, for example after branchDecomposing.
		if(((background == null) ? true : false) || isBackgroundTypeDirty)
		{
			buildBackground();
		}

		Branch3DElement branch3dElement = getBranch3DElement();
		if(branch3dElement != null)
		{
			if(background != null)
			{
				LOGGER.debug("set this background to scene at branch3d-element");
				// Failures are logged so that super.branchComposing still runs.
				try
				{
					branch3dElement.setBackground(background);
				}
				catch (Exception ex)
				{
					LOGGER.error(
						"Exception by setting active background to scene",
						ex);
				}
			}
		}
		super.branchComposing();
	}

	@Override
	public void branchDecomposing() throws BranchCompositionException
	{
		LOGGER.debug("branch decomposing");
		// After the node is dropped, the branch's active background is cleared; the next
		// branchComposing rebuilds the node because background is null.
		super.branchDecomposing();
		background = null;
		Branch3DElement branch3dElement = getBranch3DElement();
		if(branch3dElement != null)
		{
			LOGGER.debug("remove this background to scene at branch3d-element");
			try
			{
				branch3dElement.setBackground(null);
			}
			catch (Exception ex)
			{
				LOGGER.error(
					"Exception by removing active background to scene",
					ex);
			}
		}
	}

	@Override
	protected boolean activating()
	{
		LOGGER.debug(new StringBuilder().append("activating():").append(getName()).toString());
		// Both activation and deactivation mark data dirty so the node is refreshed on the next
		// scene update.
		isNodeDataDirty = true;
		return true;
	}

	@Override
	protected boolean deactivating()
	{
		LOGGER.debug(new StringBuilder().append("deactivating():").append(getName()).toString());
		isNodeDataDirty = true;
		return false;
	}

	@Override
	public void addLinkedParent(Element linkedParent)
	{
		// Linked parents are handled exactly like ordinary parents.
		this.parentAdded(linkedParent);
	}

	@Override
	public void removeLinkedParent(Element linkedParent)
	{
		this.parentRemoved(linkedParent);
	}

	/**
	 * Bounds callback only logs; nothing bound-related is set on a background.
	 */
	public void updateNodeBoundsChanges(Object obj)
	{
		LOGGER.debug(new StringBuilder().append("updateNodeBoundsChanges:").append(getName()).toString());
	}

	/**
	 * Invoked by Aviatrix3D after dataChanged, inside the window where node writes are allowed;
	 * writing outside it raises InvalidWriteTimingException.
	 */
	public void updateNodeDataChanges(Object obj)
	{
		LOGGER.debug(new StringBuilder().append("updateNodeDataChanges:").append(getName()).toString());
		setDataToBackground();
	}

	private void setDataToBackground()
	{
		LOGGER.debug(new StringBuilder().append("setDataToBackground at '").append(getName()).append("'").toString());
		try
		{
			// Textures are applied only to sphere and box nodes; a ColorBackground receives just
			// the color.
			if(textureArray != null)
			{
				LOGGER.debug(new StringBuilder().append("set ")
												.append(textureArray.length)
												.append(" textures at background '")
												.append(getName())
												.append("'")
												.toString());
				if(background instanceof SphereBackground)
				{
					// Only the first texture is used; any extra ones are ignored.
					if(textureArray.length >= 1)
					{
						((SphereBackground)background).setTexture(textureArray[0]);
					}
					else
					{
						LOGGER.error(new StringBuilder().append("texture array must have at least 1 texture, but has only ")
														.append(textureArray.length)
														.toString());
					}
				}
				else if(background instanceof BoxBackground)
				{
					// Each of the six textures is passed with its index as the face number; with
					// fewer than six, none are set.
					if(textureArray.length >= 6)
					{
						((BoxBackground)background).setTexture(0,
							textureArray[0]);
						((BoxBackground)background).setTexture(1,
							textureArray[1]);
						((BoxBackground)background).setTexture(2,
							textureArray[2]);
						((BoxBackground)background).setTexture(3,
							textureArray[3]);
						((BoxBackground)background).setTexture(4,
							textureArray[4]);
						((BoxBackground)background).setTexture(5,
							textureArray[5]);
					}
					else
					{
						LOGGER.error(new StringBuilder().append("texture array must have at least 6 texture, but has only ")
														.append(textureArray.length)
														.toString());
					}
				}
			}
			// For example {0f, 0f, 0f, 1f} is applied, while a three-element array is skipped
			// without a log entry.
			if(color != null && color.length == 4)
			{
				LOGGER.debug(new StringBuilder().append("set color at background '").append(getName()).append("'").toString());
				background.setColor(color);
			}
		}
		catch (InvalidWriteTimingException ex)
		{
			LOGGER.error(
				"InvalidWriteTimingException: ",
				ex);
		}
		catch (IllegalArgumentException ex)
		{
			LOGGER.error(
				"IllegalArgumentException: ",
				ex);
		}
		catch (Exception ex)
		{
			LOGGER.error(
				"Exception: ",
				ex);
		}
	}

	@Override
	public void updateSceneGraph()
	{
		// No node yet, so there is nothing to notify and both dirty flags stay set.
		if(background == null)
		{
			LOGGER.warn("background is null");
			return;
		}

		try
		{
			// Change requests are only valid on a live node; when it is not live the flags stay
			// set, and the next call tries again.
			if(background.isLive())
			{
				if(isNodeBoundsDirty)
				{
					LOGGER.debug("call vertexGeometry's boundsChanged method");
					// Registers this element as the listener, so the scene graph calls
					// updateNodeBoundsChanges later.
					background.boundsChanged(this);
					isNodeBoundsDirty = false;
				}

				if(isNodeDataDirty)
				{
					LOGGER.debug("call background dataChanged method");
					// Schedules updateNodeDataChanges; the flag is cleared now, so further changes
					// must set it again.
					background.dataChanged(this);
					isNodeDataDirty = false;
				}
			}
			else
			{
				LOGGER.warn(new StringBuilder().append("no background update, bacause it is not live at background element '")
												.append(treeElement.getElementPath())
												.append("'")
												.toString());
			}
		}
		catch (Exception ex)
		{
			LOGGER.error(
				"Exception:",
				ex);
		}

	}

	@Override
	public void appShutdown()
	{
		LOGGER.debug(new StringBuilder().append("appShutdown:").append(getName()).toString());
		// Only the reference is dropped; parents and the branch are not told.
		background = null;
	}

	@Override
	public SceneGraphObject getSceneGraphObject()
	{
		// Returns this class's own field rather than the superclass's stored object.
		return background;
	}

	@Override
	public void setSceneGraphObject(SceneGraphObject sceneGraphObject)
	{
		// Non-Background objects are ignored without a log entry.
		if(sceneGraphObject instanceof Background)
		{
			super.setSceneGraphObject(sceneGraphObject);
			background = (Background)sceneGraphObject;
			isNodeDataDirty = true;
		}
	}

	@Override
	public Node getNode()
	{
		return background;
	}

	public void setNode(Node node)
	{
		// Unlike setBackground, this neither updates the superclass nor pushes the node to parent
		// groups.
		if(node instanceof Background)
		{
			background = (Background)node;
			isNodeDataDirty = true;
		}
	}

}
