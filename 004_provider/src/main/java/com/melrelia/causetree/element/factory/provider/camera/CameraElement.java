/*
 * Exposes a camera as a scene-graph node element whose headlight, directional and global ambient
 * lighting settings live in the CAMERA value bundle. Construction wraps an aviatrix3d Viewpoint in
 * an InternalViewpoint. When the element is given an existing Viewpoint, it also copies that
 * viewpoint's settings into its fields and the value handler. Later bundle changes reach the
 * InternalViewpoint through setConfigValue, and branch composition installs or clears the
 * viewpoint on the enclosing Branch3D element.
 */
package com.melrelia.causetree.element.factory.provider.camera;

import com.melrelia.causetree.element.api.BranchCompositionException;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.factory.provider.Abstract3DElement;
import com.melrelia.causetree.element.factory.provider.ElementFactoryImpl;
import com.melrelia.causetree.element.factory.provider.NodeElement;
import com.melrelia.causetree.element.factory.provider.branch3d.Branch3DElement;
import com.melrelia.causetree.element.factory.provider.branch3d.InternalViewpoint;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.common.utils.PrimitivObjectArrayConverter;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueException;
import com.melrelia.valuebundle.core.ValueTypeException;

import java.io.Serializable;
import java.util.Map;

import org.j3d.aviatrix3d.ApplicationUpdateObserver;
import org.j3d.aviatrix3d.Node;
import org.j3d.aviatrix3d.SceneGraphObject;
import org.j3d.aviatrix3d.Viewpoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Node element for setting the attributes of the camera in the 3d world/scene.
 * 
 */
public class CameraElement extends Abstract3DElement implements NodeElement
{
	private final static Logger LOGGER = LoggerFactory.getLogger(CameraElement.class);

	/**
	 * Package-visible bundle name under which every camera setting is stored and against which
	 * setConfigValue matches incoming values.
	 */
	static final VName CAMERA = buildValueName("camera");
	
	private final static VName DIRECTIONAL = buildValueName("directional");

	private final static VName HEADLIGHT = buildValueName("headlight");

	private final static VName GLOBAL_AMBIENT_LIGHTING = buildValueName("global-ambient-lighting");

	private final static VName GLOBAL_AMBIENT_COLOR = buildValueName("global-ambient-color");
	
	private static final boolean DEFAULT_HEADLIGHT = false;
	
	private static final boolean DEFAULT_DIRECTIONAL = false;

	private static final boolean DEFAULT_GLOBAL_AMBIENT_LIGHTNING = false;

	private static final float[] DEFAULT_GLOBAL_AMBIENT_COLOR =
	{ 1f, 1f, 1f };
	
	private InternalViewpoint internalViewpoint;

	private boolean headlight = DEFAULT_HEADLIGHT;

	private boolean directional = DEFAULT_DIRECTIONAL;

	private boolean globalAmbientLighting = DEFAULT_GLOBAL_AMBIENT_LIGHTNING;

	/**
	 * Cloned because getViewpointData has the viewpoint fill this array in place, which would
	 * otherwise overwrite the shared default.
	 */
	private float[] globalAmbientColor = DEFAULT_GLOBAL_AMBIENT_COLOR.clone();

	public CameraElement(ElementFactoryImpl factory, ElementPath elementPath, ElementType elementType)
	{
		super(factory, elementPath, elementType, null);
		// Null means there is no source viewpoint, so only the InternalViewpoint is created and
		// the default settings stand.
		initCamera(null);
	}

	public CameraElement(ElementFactoryImpl factory, ElementPath elementPath, ElementType elementType, Object object)
	{
		super(factory, elementPath, elementType, object);
		initCamera(object);
	}

	private void initCamera(Object object)
	{
		internalViewpoint = new InternalViewpoint(this);
		// Any other object type is ignored; settings are copied only from an existing Viewpoint.
		if (object != null && object instanceof Viewpoint)
			getViewpointData((Viewpoint) object);
	}

	private void getViewpointData(Viewpoint viewpoint)
	{
		headlight = viewpoint.isHeadlightEnabled();
		// Each setting goes both into its field and into the CAMERA bundle, so the bundle starts
		// out matching the source viewpoint.
		valueHandler.addValue(CAMERA, HEADLIGHT, headlight);
		
		directional = viewpoint.isDirectionalLight();
		valueHandler.addValue(CAMERA, DIRECTIONAL, directional);

		globalAmbientLighting = viewpoint.isGlobalAmbientLightEnabled();
		valueHandler.addValue(CAMERA, GLOBAL_AMBIENT_LIGHTING, globalAmbientLighting);

		// Fills globalAmbientColor in place rather than returning a new array.
		viewpoint.getGlobalAmbientColor(globalAmbientColor);
		// The primitive float array is converted to an object array before being stored as a
		// bundle value.
		valueHandler.addValue(CAMERA, GLOBAL_AMBIENT_COLOR, PrimitivObjectArrayConverter.convertFloatArray(globalAmbientColor));
	}

	@Override
	public synchronized SceneGraphObject getSceneGraphObject()
	{
		// The same Viewpoint serves as scene graph object and as node; getViewpoint returns it
		// with its own type.
		return internalViewpoint.getViewpoint();
	}
	
	@Override
	public synchronized Node getNode()
	{
		return internalViewpoint.getViewpoint();
	}
	
	public synchronized Viewpoint getViewpoint()
	{
		return internalViewpoint.getViewpoint();
	}
	
	/**
	 * Keyed by the element path string, so a second entry with the same path would replace this
	 * one.
	 */
	@Override
	protected void getApplicationUpdateObserverMap(Map<String, ApplicationUpdateObserver> observerMap)
	{
		// The internal viewpoint applies the camera values in its update callbacks.
		observerMap.put(treeElement.getElementPath().toString(), internalViewpoint);
	}

	@Override
	protected boolean setConfigValue(VName bundleName, VName name, Serializable newValue)
	{	
		// Only the CAMERA bundle is handled here, and other bundles return false. A CAMERA value
		// with an unknown name still returns true without any effect.
		if(bundleName.equals(CAMERA) && internalViewpoint != null)
		{
			if(name.equals(GLOBAL_AMBIENT_COLOR))
			{			
				// The color needs at least three entries. For example, a Serializable[] {0.2, 0.4,
				// 0.6} becomes float[] {0.2f, 0.4f, 0.6f}, while null, shorter arrays or other
				// types are only logged.
				if(newValue != null && newValue instanceof Serializable[] && ((Serializable[])newValue).length >= 3)
					internalViewpoint.setGlobalAmbientColor(PrimitivObjectArrayConverter.convertFloatArray((Serializable[])newValue));
				else
					LOGGER.error("globalAmbientColor is unvalid");
				
				// Set in each known case, even after a rejected value, to mark the node data for
				// refresh.
				isNodeDataDirty = true;
			}
			else if(name.equals(DIRECTIONAL))
			{
				// Only a Boolean is accepted; anything else is logged and leaves the viewpoint
				// unchanged.
				if(newValue != null && newValue instanceof Boolean)
					internalViewpoint.setDirectional((Boolean) newValue);
				else
					LOGGER.error("directional is unvalid");
				
				isNodeDataDirty = true;
			}
			else if(name.equals(HEADLIGHT))
			{
				if(newValue != null && newValue instanceof Boolean)
					internalViewpoint.setHeadlight((Boolean) newValue);
				else
					LOGGER.error("headlight is unvalid");
				
				isNodeDataDirty = true;
			}
			else if(name.equals(GLOBAL_AMBIENT_LIGHTING))
			{
				if(newValue != null && newValue instanceof Boolean)
					internalViewpoint.setGlobalAmbientLighting((Boolean) newValue);
				else
					LOGGER.error("globalAmbientLighting is unvalid");
				
				isNodeDataDirty = true;
			}
			return true;
		}
		
		return false;
	}
	
	@Override
	public synchronized void branchComposing() throws BranchCompositionException
	{
		// Find its root 3d element from the hierarchy and add this viewpoint to the scene
		Branch3DElement branch3dElement = getBranch3DElement();
		// Without an enclosing Branch3D element there is nothing to attach to, but composition
		// still continues through super.
		if (branch3dElement != null)
		{
			try
			{
				branch3dElement.setViewpoint(internalViewpoint.getViewpoint());
			}
			catch (Exception ex)
			{
				// Logged rather than rethrown, so a failure here does not stop the branch from
				// composing.
				LOGGER.error("Exception by setting active view to scene", ex);
			}
		}

		super.branchComposing();
	}

	@Override
	public synchronized void branchDecomposing() throws BranchCompositionException
	{
		Branch3DElement branch3dElement = getBranch3DElement();
		if (branch3dElement != null)
		{
			try
			{
				// Passing null clears the branch's active view.
				branch3dElement.setViewpoint(null);
			}
			catch (Exception ex)
			{
				LOGGER.error("Exception by removing active view to scene", ex);
			}
		}

		super.branchDecomposing();
	}
	
	/**
	 * Writes the InternalViewpoint's current settings back into the CAMERA bundle, the reverse
	 * direction of setConfigValue; the color goes through the same float-to-object conversion.
	 */
	private void saveViewpointData() throws ValueException, ValueTypeException
	{
		valueHandler.addValue(CAMERA, DIRECTIONAL, internalViewpoint.isDirectional());
		valueHandler.addValue(CAMERA, HEADLIGHT, internalViewpoint.isHeadlight());
		valueHandler.addValue(CAMERA, GLOBAL_AMBIENT_LIGHTING, internalViewpoint.isGlobalAmbientLighting());
		valueHandler.addValue(CAMERA, GLOBAL_AMBIENT_COLOR, PrimitivObjectArrayConverter.convertFloatArray(internalViewpoint.getGlobalAmbientColor()));
	}
}
