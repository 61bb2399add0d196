/*
 * Keeps a pick configuration (geometry kind, find kind, sort kind, world-matrix flag, origin,
 * destination and frame count) and hands it to its Group3DElement parent as a PickRequestWrapper.
 * Config values arrive through setConfigValue, and the set-pick commands arrive through
 * callMessage. Both only change fields, and the set commands also raise the dirty flag. A pick
 * command then reads FRAMES and either registers the wrapper with the parent, refreshing it first
 * if dirty, or removes it, so a Group3DElement parent must be attached before any pick command.
 * The static helpers translate between the string constants and the integer codes held in the
 * fields.
 */
package com.melrelia.causetree.element.factory.provider.picker;

import com.melrelia.causetree.element.api.BranchCompositionException;
import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.factory.provider.AElement;
import com.melrelia.causetree.element.factory.provider.ElementFactoryImpl;
import com.melrelia.causetree.element.factory.provider.group3d.Group3DElement;
import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageStatusEnum;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.common.utils.PrimitivObjectArrayConverter;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueDefinition;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;

import java.io.Serializable;
import java.util.Arrays;

import org.j3d.aviatrix3d.Appearance;
import org.j3d.aviatrix3d.Group;
import org.j3d.aviatrix3d.LineArray;
import org.j3d.aviatrix3d.Material;
import org.j3d.aviatrix3d.PointArray;
import org.j3d.aviatrix3d.PointAttributes;
import org.j3d.aviatrix3d.Shape3D;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PickerElement extends AElement
{
	private static final Logger LOGGER = LoggerFactory.getLogger(PickerElement.class);

	// state fields
	static final VName PICKER = buildValueName("picker");
	// command fields
	public static final VName SET_PICK_POINT_COMMAND = buildValueName("set-pick-point-command");
	public static final VName SET_PICK_RAY_COMMAND = buildValueName("set-pick-ray-command");
	public static final VName SET_PICK_LINE_SEGMENT_COMMAND = buildValueName("set-pick-line-segment-command");
	public static final VName PICK_COMMAND = buildValueName("pick-command");
	// event fields
	public static final VName PICK_EVENT = buildValueName("pick-event");
	// config fields
	public static final VName PICK_GEOMETRY_TYPE = buildValueName("pick-geometry-type");
	public static final VName PICK_TYPE = buildValueName("pick-type");
	public static final VName SORT_TYPE = buildValueName("sort-type");
	public static final VName GEN_VWORLD_MATRIX = buildValueName("gen-vworld-matrix");
	public static final VName ORIGIN = buildValueName("origin");
	public static final VName DESTINATION = buildValueName("destination");
	public static final VName PICK_COUNT = buildValueName("pick-count");
	public static final VName FRAMES = buildValueName("frames");
	public static final VName VIEW_PICK_RAY = buildValueName("view-pick-ray");
	public static final VName IS_PICKABLE_ELEMENT = buildValueName("is-pickable-element");

	// constants
	public static final String FIND_ALL = "find-all";
	public static final String FIND_COLLIDABLES = "find-collidables";
	public static final String FIND_GENERAL = "find-general";
	public static final String FIND_PROXIMITY = "find-proximity";
	public static final String FIND_VISIBLES = "find-visibles";
	public static final String PICK_BOX = "pick-box";
	public static final String PICK_CONE = "pick-cone";
	public static final String PICK_CONE_SEGMENT = "pick-cone-segment";
	public static final String PICK_CYLINDER = "pick-cylinder";
	public static final String PICK_CYLINDER_SEGMENT = "pick-cylinder-segment";
	public static final String PICK_FRUSTUM = "pick-frustum";
	public static final String PICK_LINE_SEGMENT = "pick-line-segment";
	public static final String PICK_POINT = "pick-point";
	public static final String PICK_RAY = "pick-ray";
	public static final String PICK_SPHERE = "pick-sphere";
	public static final String SORT_ALL = "sort-all";
	public static final String SORT_ANY = "sort-any";
	public static final String SORT_CLOSEST = "sort-closest";
	public static final String SORT_ORDERED = "sort-ordered";

	/**
	 * Single wrapper created once in the constructor; the same instance is refreshed in place and
	 * passed to both addPickRequest and removePickRequest.
	 */
	private PickRequestWrapper pickRequestWrapper;

	/**
	 * Integer codes as produced by getGeometryType, getPickType and getSortType; for example
	 * pick-ray is 2, find-visibles is 4 and sort-closest is 4.
	 */
	private int pickGeometryType;
	private int pickType;
	private int pickSortType;
	private boolean generateVWorldMatrix;

	/**
	 * When true, the next pick command refreshes the wrapper from the fields before adding it. It
	 * is set by activating, the three set commands and setPickRequestDirty, and cleared by
	 * deactivating and setPickRequestDirty.
	 */
	private boolean isPickRequestDirty;

	private boolean viewPickRay;

	public boolean viewObjectBorders = true;

	/**
	 * Three-element coordinate arrays; viewPickRay reads indices 0 to 2 of each.
	 */
	private float[] origin;
	private float[] destination;

	/**
	 * Frame count from the latest pick command; -1 or any positive value registers the wrapper,
	 * while 0 or any other negative value removes it.
	 */
	int frames;

	/**
	 * Parent that receives the pick request; null until a Group3DElement parent is added.
	 */
	private Group3DElement group3DElement;

	public PickerElement(final ElementFactoryImpl factory, final ElementPath elementPath, final ElementType elementType)
	{
		super(factory, elementPath, elementType);

		pickGeometryType = 1; // pick-point
		pickType = 1; // find-general
		pickSortType = 1; // sort-all
		this.generateVWorldMatrix = false;

		// Origin and destination start at the zero point, so a pick made before any coordinates
		// arrive uses 0,0,0 for both ends.
		origin = new float[3];
		destination = new float[3];

		frames = -1;

		pickRequestWrapper = new PickRequestWrapper(this);
	}

	@Override
	public void branchComposing() throws BranchCompositionException
	{
		LOGGER.debug("branch composing element: " + getTreeElement().getElementPath());
		super.branchComposing();
	}

	@Override
	public void branchDecomposing() throws BranchCompositionException
	{
		LOGGER.debug("branch decomposing");
		super.branchDecomposing();
	}

	@Override
	protected boolean activating()
	{
		LOGGER.debug("activating():" + getName());
		// Marking the request dirty on activation makes the first pick after activation rebuild
		// the wrapper from the current fields.
		isPickRequestDirty = true;
		return true;
	}

	@Override
	protected boolean deactivating()
	{
		LOGGER.debug("deactivating():" + getName());
		isPickRequestDirty = false;
		return false;
	}

	@Override
	public void parentAdded(final Element parent)
	{
		// Only Group3DElement parents are tracked, and a second one replaces the first.
		if (parent instanceof Group3DElement)
		{
			group3DElement = (Group3DElement)parent;
		}
	}

	@Override
	public void parentRemoved(final Element parent)
	{
		// Removing any Group3DElement parent clears the reference, even if it is not the one
		// currently stored.
		if (parent instanceof Group3DElement)
		{
			group3DElement = null;
		}
	}

	@Override
	public MessageStatusEnum callMessage(final Message message)
	{
		final ValueBundle valueBundle = message.getValueBundle();
		final ValueDefinitionBundle valueDefinitionBundle = valueBundle.getValueDefinitionBundle();
		LOGGER.debug("call message '" + valueDefinitionBundle.getName() + "' at element '" + getName() + "'");

		final VName requestName = valueDefinitionBundle.getName();
		ValueDefinition valueDefinition = null;

		// set pick point command
		if (requestName.equals(SET_PICK_POINT_COMMAND))
		{
			// Origin is replaced only when the message carries it; otherwise the previous origin
			// stays. The raw Float[] goes into the state bundle, while the field holds the
			// primitive array converted from it.
			Serializable value = valueBundle.getValue(ORIGIN);
			if (value != null)
			{
				origin = PrimitivObjectArrayConverter.convertFloatArray((Float[])value);
				valueHandler.setValue(PICKER, ORIGIN, value);
			}
			LOGGER.debug("origin:" + Arrays.toString(origin));
			// Forcing code 1 (pick-point) and publishing its string name keeps the stored
			// PICK_GEOMETRY_TYPE in step with the field, and the dirty flag makes the next pick
			// refresh the wrapper.
			pickGeometryType = 1;
			isPickRequestDirty = true;
			valueHandler.addValue(PICKER, PICK_GEOMETRY_TYPE, getPickGeometryTypeAsString(pickGeometryType));
		}

		// set pick ray command
		else if (requestName.equals(SET_PICK_RAY_COMMAND))
		{
			Serializable value = valueBundle.getValue(ORIGIN);
			if (value != null)
			{
				origin = PrimitivObjectArrayConverter.convertFloatArray((Float[])value);
				valueHandler.setValue(PICKER, ORIGIN, value);
			}
			LOGGER.debug("origin:" + Arrays.toString(origin));
			value = valueBundle.getValue(DESTINATION);
			if (value != null)
			{
				destination = PrimitivObjectArrayConverter.convertFloatArray((Float[])value);
				valueHandler.setValue(PICKER, DESTINATION, value);
			}
			LOGGER.debug("destination:" + Arrays.toString(destination));

			// Code 2 maps to pick-ray in getPickGeometryTypeAsString.
			pickGeometryType = 2;
			isPickRequestDirty = true;
			valueHandler.addValue(PICKER, PICK_GEOMETRY_TYPE, getPickGeometryTypeAsString(pickGeometryType));
		}

		// set pick line segment command
		else if (requestName.equals(SET_PICK_LINE_SEGMENT_COMMAND))
		{
			Serializable value = valueBundle.getValue(ORIGIN);
			if (value != null)
			{
				origin = PrimitivObjectArrayConverter.convertFloatArray((Float[])value);
				valueHandler.setValue(PICKER, ORIGIN, value);
			}
			LOGGER.debug("origin:" + Arrays.toString(origin));
			value = valueBundle.getValue(DESTINATION);
			if (value != null)
			{
				destination = PrimitivObjectArrayConverter.convertFloatArray((Float[])value);
				valueHandler.setValue(PICKER, DESTINATION, value);
			}
			LOGGER.debug("destination:" + Arrays.toString(destination));

			// Code 3 maps to pick-line-segment in getPickGeometryTypeAsString.
			pickGeometryType = 3;
			isPickRequestDirty = true;
			valueHandler.addValue(PICKER, PICK_GEOMETRY_TYPE, getPickGeometryTypeAsString(pickGeometryType));
		}

		// pick command
		else if (requestName.equals(PICK_COMMAND))
		{
			// Unlike the set commands, this branch does not raise the dirty flag, so coordinates
			// sent here reach the wrapper only if the flag is already true.
			Serializable value = valueBundle.getValue(ORIGIN);
			if (value != null)
			{
				origin = PrimitivObjectArrayConverter.convertFloatArray((Float[])value);
				valueHandler.setValue(PICKER, ORIGIN, value);
			}
			LOGGER.debug("origin:" + Arrays.toString(origin));
			value = valueBundle.getValue(DESTINATION);
			if (value != null)
			{
				destination = PrimitivObjectArrayConverter.convertFloatArray((Float[])value);
				valueHandler.setValue(PICKER, DESTINATION, value);
			}
			LOGGER.debug("destination:" + Arrays.toString(destination));

			// The debug visual is drawn with the coordinates just received, before the request is
			// registered or removed.
			if (viewPickRay)
			{
				viewPickRay();
			}

			valueDefinition = valueDefinitionBundle.getValueDefinition(FRAMES);
			frames = (Integer)valueBundle.getValue(valueDefinition);
			// Example: frames 5 or -1 adds the wrapper, while frames 0 or -3 removes it. Both
			// paths throw NullPointerException when no Group3DElement parent is set.
			if (frames == -1 || frames > 0)
			{

				addPickRequestAtGroup3DElement();
			}
			else
			{
				removePickRequestAt3DGroupElement();
			}
			LOGGER.debug("frames:" + frames);
		}

		else
		{
			// Unknown commands return COMMAND_NOT_REGISTRED without reaching super.callMessage;
			// the handled ones fall through to it.
			LOGGER.debug("unknown command:" + valueDefinitionBundle.getName());
			return MessageStatusEnum.COMMAND_NOT_REGISTRED;
		}

		return super.callMessage(message);
	}

	@Override
	protected boolean setConfigValue(final VName bundleName, final VName name, final Serializable newValue)
	{
		// Returns true only for a recognised name in the PICKER bundle with a value of the
		// expected type. Invalid values are logged and yield false, as do other bundles and names.
		// None of these branches raises the dirty flag.
		if (bundleName.equals(PICKER))
		{
			if (name.equals(PICK_GEOMETRY_TYPE))
			{
				if (newValue != null && newValue instanceof String)
				{
					// An unknown string becomes -1 here, which getPickGeometryTypeAsString would
					// report as undefined and render as pick-point.
					pickGeometryType = getGeometryType((String)newValue);
					return true;
				}
				else
				{
					LOGGER.error(PICK_GEOMETRY_TYPE + " value is invalid");
				}
			}
			else if (name.equals(PICK_TYPE))
			{
				if (newValue != null && newValue instanceof String)
				{
					pickType = getPickType((String)newValue);
					return true;
				}
				else
				{
					LOGGER.error(PICK_TYPE + " value is invalid");
				}
			}
			else if (name.equals(SORT_TYPE))
			{
				if (newValue != null && newValue instanceof String)
				{
					pickSortType = getSortType((String)newValue);
					return true;
				}
				else
				{
					LOGGER.error(SORT_TYPE + " value is invalid");
				}
			}
			else if (name.equals(GEN_VWORLD_MATRIX))
			{
				if (newValue != null && newValue instanceof Boolean)
				{
					generateVWorldMatrix = (Boolean)newValue;
					return true;
				}
				else
				{
					LOGGER.error(GEN_VWORLD_MATRIX + " value is invalid");
				}
			}
			else if (name.equals(ORIGIN))
			{
				// Requires exactly three entries; for example, a two-element array is logged as
				// invalid and the old origin is kept.
				if (newValue != null && newValue instanceof Serializable[] && ((Serializable[])newValue).length == 3)
				{
					origin = PrimitivObjectArrayConverter.convertFloatArray((Serializable[])newValue);
					return true;
				}
				else
				{
					LOGGER.error(ORIGIN + " value is invalid");
				}
			}
			else if (name.equals(DESTINATION))
			{
				if (newValue != null && newValue instanceof Serializable[] && ((Serializable[])newValue).length == 3)
				{
					destination = PrimitivObjectArrayConverter.convertFloatArray((Serializable[])newValue);
					return true;
				}
				else
				{
					LOGGER.error(DESTINATION + " value is invalid");
				}
			}

			else if (name.equals(VIEW_PICK_RAY))
			{
				if (newValue != null && newValue instanceof Boolean)
				{
					viewPickRay = ((Boolean)newValue).booleanValue();
					return true;
				}
				else
				{
					LOGGER.error(VIEW_PICK_RAY + " value is invalid");
				}
			}
		}

		return false;
	}

	/**
	 * Registers the wrapper with the parent, refreshing it first only when dirty. The flag is not
	 * cleared here, so every later pick refreshes again until deactivation or
	 * setPickRequestDirty(false).
	 */
	private void addPickRequestAtGroup3DElement()
	{
		if (group3DElement == null)
		{
			throw new NullPointerException("3d group element is null");
		}

		if (isPickRequestDirty)
		{
			updatePickRequest();
		}

		group3DElement.addPickRequest(pickRequestWrapper);
	}

	void removePickRequestAt3DGroupElement()
	{
		if (group3DElement == null)
		{
			throw new NullPointerException("group3d element is null");
		}

		group3DElement.removePickRequest(pickRequestWrapper);
	}

	private void updatePickRequest()
	{
		LOGGER.debug("preparePickRequest()");

		// Pushes the current field values into the shared wrapper, which is the only place the
		// configuration reaches the pick request.
		pickRequestWrapper.refresh(pickGeometryType, pickType, pickSortType, generateVWorldMatrix, origin, destination, frames);
	}

	/**
	 * Draws the pick geometry for inspection: a blue line from origin to destination, a red point
	 * at the origin and a green point at the destination. All three shapes have pick mask 0, so
	 * the picker cannot hit its own visual. Each call adds a new group to the parent, and nothing
	 * here removes earlier ones.
	 */
	private void viewPickRay()
	{
		if (group3DElement == null)
		{
			LOGGER.error("viewPickRay() - group3d element is null");
			return;
		}

		Group group;
		LineArray ray;
		float[] vertices;
		Material material;
		Appearance app;
		Shape3D shape;

		PointArray point_geom;

		group = new Group();
		ray = new LineArray();

		// the pick ray
		vertices = new float[]{origin[0], origin[1], origin[2], destination[0], destination[1], destination[2]};
		// Three floats per vertex and two vertices: the six values are the two ends of the line.
		ray.setVertices(3, vertices, 2);

		material = new Material();
		material.setEmissiveColor(new float[]{0.1f, 0.1f, 1f});
		material.setDiffuseColor(new float[]{0.1f, 0.1f, 1f});
		material.setAmbientColor(new float[]{0.1f, 0.1f, 1f});
		material.setSpecularColor(new float[]{0.1f, 0.1f, 1f});

		app = new Appearance();
		app.setMaterial(material);

		shape = new Shape3D();
		shape.setGeometry(ray);
		shape.setAppearance(app);
		shape.setPickMask(0); // disable picking

		group.addChild(shape);

		// origin point
		point_geom = new PointArray();
		float[] coord = new float[]{origin[0], origin[1], origin[2]};
		// coord.length / 3 gives exactly one vertex.
		point_geom.setVertices(3, coord, coord.length / 3);

		material = new Material();
		material.setEmissiveColor(new float[]{1f, 0.1f, 0.1f});
		material.setDiffuseColor(new float[]{1f, 0.1f, 0.1f});
		material.setAmbientColor(new float[]{1f, 0.1f, 0.1f});
		material.setSpecularColor(new float[]{1f, 0.1f, 0.1f});

		PointAttributes p_attr = new PointAttributes();
		p_attr.setPointSize(10.0f);

		app = new Appearance();
		app.setMaterial(material);
		app.setPointAttributes(p_attr);

		shape = new Shape3D();
		shape.setGeometry(point_geom);
		shape.setAppearance(app);
		shape.setPickMask(0); // disable picking

		group.addChild(shape);

		// destination point
		point_geom = new PointArray();
		coord = new float[]{destination[0], destination[1], destination[2]};
		point_geom.setVertices(3, coord, coord.length / 3);

		material = new Material();
		material.setEmissiveColor(new float[]{0.1f, 1f, 0.1f});
		material.setDiffuseColor(new float[]{0.1f, 1f, 0.1f});
		material.setAmbientColor(new float[]{0.1f, 1f, 0.1f});
		material.setSpecularColor(new float[]{0.1f, 1f, 0.1f});

		p_attr = new PointAttributes();
		p_attr.setPointSize(10.0f);

		app = new Appearance();
		app.setMaterial(material);
		app.setPointAttributes(p_attr);

		shape = new Shape3D();
		shape.setGeometry(point_geom);
		shape.setAppearance(app);
		shape.setPickMask(0); // disable picking

		group.addChild(shape);

		// add the whole lot as a special node to the scene graph
		group3DElement.getInternalGroup().addSecialNode(group);
	}

	public boolean isPickRequestDirty()
	{
		return isPickRequestDirty;
	}

	public void setPickRequestDirty(final boolean isPickRequestDirty)
	{
		this.isPickRequestDirty = isPickRequestDirty;
	}

	/**
	 * Only codes 1 to 3 have names here. For example, 6 from pick-cone logs an error and comes
	 * back as pick-point, so round-tripping pick-cone through getGeometryType and back yields
	 * pick-point.
	 */
	public static String getPickGeometryTypeAsString(final int pickGeometryType)
	{
		switch (pickGeometryType)
		{
			case 3:
				return PICK_LINE_SEGMENT;
			case 1:
				return PICK_POINT;
			case 2:
				return PICK_RAY;

			default:
				LOGGER.error("pick geometry type is undefined '" + pickGeometryType + "'");
				return PICK_POINT;
		}
	}

	/**
	 * Unknown codes log an error and fall back to find-all, whose code is -1.
	 */
	public static String getPickTypeAsString(final int pickType)
	{
		switch (pickType)
		{
			case -1:
				return FIND_ALL;
			case 2:
				return FIND_COLLIDABLES;
			case 1:
				return FIND_GENERAL;
			case 8:
				return FIND_PROXIMITY;
			case 4:
				return FIND_VISIBLES;
			default:
				LOGGER.error("pick type is undefined '" + pickType + "'");
				return FIND_ALL;
		}
	}

	/**
	 * Unknown codes log an error and fall back to sort-all, whose code is 1.
	 */
	public static String getSortTypeAsString(final int sortType)
	{
		switch (sortType)
		{
			case 1:
				return SORT_ALL;
			case 2:
				return SORT_ANY;
			case 4:
				return SORT_CLOSEST;
			case 3:
				return SORT_ORDERED;
			default:
				LOGGER.error("sort type is undefined '" + sortType + "'");
				return SORT_ALL;
		}
	}

	/**
	 * Inverse of getSortTypeAsString. An unknown string logs an error and returns 1, the same as
	 * sort-all, and a null string throws NullPointerException from equals.
	 */
	public static int getSortType(final String sortTypeString)
	{
		if (sortTypeString.equals(SORT_ORDERED))
		{
			return 3;
		}
		else if (sortTypeString.equals(SORT_CLOSEST))
		{
			return 4;
		}
		else if (sortTypeString.equals(SORT_ANY))
		{
			return 2;
		}
		else if (sortTypeString.equals(SORT_ALL))
		{
			return 1;
		}

		LOGGER.error("no supported sort type '" + sortTypeString + "'");
		return 1;
	}

	/**
	 * An unknown string logs an error and returns -1, which cannot be told apart from find-all.
	 */
	public static int getPickType(final String pickTypeString)
	{
		if (pickTypeString.equals(FIND_ALL))
		{
			return -1;
		}
		else if (pickTypeString.equals(FIND_COLLIDABLES))
		{
			return 2;
		}
		else if (pickTypeString.equals(FIND_GENERAL))
		{
			return 1;
		}
		else if (pickTypeString.equals(FIND_PROXIMITY))
		{
			return 8;
		}
		else if (pickTypeString.equals(FIND_VISIBLES))
		{
			return 4;
		}

		LOGGER.error("no supported pick type '" + pickTypeString + "'");
		return -1;
	}

	/**
	 * Accepts ten names, more than getPickGeometryTypeAsString can turn back into strings; unknown
	 * names return -1.
	 */
	public static int getGeometryType(final String geometryTypeString)
	{
		if (geometryTypeString.equals(PICK_POINT))
		{
			return 1;
		}
		else if (geometryTypeString.equals(PICK_RAY))
		{
			return 2;
		}
		else if (geometryTypeString.equals(PICK_LINE_SEGMENT))
		{
			return 3;
		}
		else if (geometryTypeString.equals(PICK_CONE))
		{
			return 6;
		}
		else if (geometryTypeString.equals(PICK_CONE_SEGMENT))
		{
			return 7;
		}
		else if (geometryTypeString.equals(PICK_CYLINDER))
		{
			return 4;
		}
		else if (geometryTypeString.equals(PICK_CYLINDER_SEGMENT))
		{
			return 5;
		}
		else if (geometryTypeString.equals(PICK_FRUSTUM))
		{
			return 10;
		}
		else if (geometryTypeString.equals(PICK_BOX))
		{
			return 8;
		}
		else if (geometryTypeString.equals(PICK_SPHERE))
		{
			return 9;
		}

		LOGGER.error("no supported pick geometry type '" + geometryTypeString + "'");
		return -1;
	}

	/**
	 * Returns the last frames value boxed as an Integer, which is -1 before any pick command.
	 */
	public Integer getFrames()
	{
		return frames;
	}
}
