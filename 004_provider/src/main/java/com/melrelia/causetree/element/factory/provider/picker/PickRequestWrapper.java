/*
 * Manages one picking request for a picker element. refresh builds a fresh PickRequest with a
 * frame budget, and checkPickRequest reads the scene graph paths found for it. For each path it
 * collects the UserData attached to the path's nodes and stores the path's inverse transform on
 * each one. It then sends the element paths, type names and namespaces as index-aligned arrays in
 * a pick event message. The frame counter is shared between refresh and checkPickRequest: each
 * check lowers it, and at zero the picker element removes the request.
 */
package com.melrelia.causetree.element.factory.provider.picker;

import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.TreeElement;
import com.melrelia.causetree.element.factory.provider.AElement;
import com.melrelia.causetree.element.factory.provider.Abstract3DElement.UserData;
import com.melrelia.causetree.element.tree.api.ElementTableException;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.j3d.aviatrix3d.Node;
import org.j3d.aviatrix3d.SceneGraphPath;
import org.j3d.aviatrix3d.picking.PickRequest;
import org.j3d.maths.vector.Matrix4d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A PickRequest object wrapper used by the picker element.
 */
public class PickRequestWrapper {
	private final static Logger LOGGER = LoggerFactory.getLogger(PickRequestWrapper.class);

	/**
	 * Number of checks left before the request is removed; a negative value never reaches zero, so
	 * the request is never removed.
	 */
	private int frames;
	private PickRequest pickRequest;
	private PickerElement pickerElement;

	public PickRequestWrapper(PickerElement pickerElement) {
		this.pickerElement = pickerElement;
		pickRequest = new PickRequest();
	}

	public PickRequest getPickRequest() {
		return pickRequest;
	}

	public int getFrames() {
		return frames;
	}

	/**
	 * Replaces the request instead of changing it, so results from earlier picks (found paths,
	 * count) are dropped; callers must call getPickRequest again to get the new object.
	 */
	public void refresh(int pickGeometryType, int pickType, int pickSortType, boolean generateVWorldMatrix, float[] origin, float[] destination, int frames)
	{
		pickRequest = new PickRequest();
		pickRequest.pickGeometryType = pickGeometryType;
		pickRequest.pickSortType = pickSortType;
		pickRequest.pickType = pickType;
		pickRequest.generateVWorldMatrix = generateVWorldMatrix;
		pickRequest.origin = origin;
		pickRequest.destination = destination;
		this.frames = frames;
	}

	/**
	 * Handles the results for one check, then counts down the frame budget whether or not anything
	 * was picked.
	 */
	public void checkPickRequest()
	{
		int pickCount = pickRequest.pickCount;
		LOGGER.debug("checkPickRequest - pickCount:" + pickCount);
		LOGGER.debug("additional data:" + pickRequest.additionalData);

		Object sceneGraphPathes = pickRequest.foundPaths;
		// Stays empty when foundPaths is of an unknown type, so no event is sent in that case.
		List<UserData> userDataList = Collections.EMPTY_LIST;
		if (sceneGraphPathes != null)
		{
			LOGGER.debug("picked with pick request:\n" + getPickRequestAsString() + "count '" + pickCount + "'");

			if (sceneGraphPathes instanceof SceneGraphPath)
			{
				LOGGER.debug(" picked a scene graph:");

				SceneGraphPath sceneGraphPath = (SceneGraphPath) sceneGraphPathes;
				userDataList = getUserData(sceneGraphPath);
			}
			else if (sceneGraphPathes instanceof List)
			{
				LOGGER.debug(" picked a scene graph list:");
				userDataList = new ArrayList<>();
				// A node that appears in several paths adds one entry per path, so the arrays sent
				// can hold duplicates.
				for (SceneGraphPath sceneGraphPath : (List<SceneGraphPath>) sceneGraphPathes)
				{
					userDataList.addAll(getUserData(sceneGraphPath));
				}
			}
			else
			{
				LOGGER.warn("unknown sceneGraphPathes type");
			}

			if (userDataList.size() > 0)
			{
				processPick(pickCount, userDataList);
			}
		}
		// Example: with frames 2, the first check leaves 1 and the second leaves 0 and removes the
		// request; with frames 0 it is removed on the first check.
		if (frames > 0)
		{
			frames--;
		}
		if (frames == 0)
		{
			pickerElement.removePickRequestAt3DGroupElement();
		}
	}

	/**
	 * Stores the inverse of the path's accumulated transform in the user data under the
	 * "transform" key.
	 */
	public void saveTransformMatrix(UserData userData, SceneGraphPath sceneGraphPath) {
		Matrix4d matrix = new Matrix4d();
		sceneGraphPath.getInverseTransform(matrix);

		if (matrix != null) {
			userData.addDictionaryEntry("transform", matrix);
		}
	}

	/**
	 * Builds three arrays where index c describes the same picked element, and the pick event
	 * depends on that alignment.
	 */
	public void processPick(int pickCount, List<UserData> userDataList) {

		ElementPath[] elementPathArray = new ElementPath[userDataList.size()];
		for (int c = 0; c < userDataList.size(); c++) {
			elementPathArray[c] = userDataList.get(c).elementPath;
			// A single missing path stops the whole pick, so no event is sent and no borders are
			// shown.
			if (elementPathArray[c] == null) {
				LOGGER.error("element path of user data is null");
				return;
			}
		}
		LOGGER.debug("send element pathes '" + Arrays.toString(elementPathArray) + "'");

		String[] elementTypeNameArray = new String[userDataList.size()];
		for (int c = 0; c < userDataList.size(); c++) {
			elementTypeNameArray[c] = userDataList.get(c).elementType.getName();
		}
		LOGGER.debug("send element types '" + Arrays.toString(elementTypeNameArray) + "'");

		String[] elementTypeNamespaceArray = new String[userDataList.size()];
		for (int c = 0; c < userDataList.size(); c++) {
			elementTypeNamespaceArray[c] = userDataList.get(c).elementType.getNamespace();
		}
		LOGGER.debug("send element namespaces '" + Arrays.toString(elementTypeNamespaceArray) + "'");

		sendPickEvent(elementPathArray, pickCount, elementTypeNameArray, elementTypeNamespaceArray);

		// Borders are drawn only after the event has been sent, and only if the picker element has
		// this option on.
		if (pickerElement.viewObjectBorders) {
			showObjectBorders(elementPathArray);
		}

	} // End processPick()

	/**
	 * Looks up each path in the element tree and asks elements that implement PickableElement to
	 * draw their border; a failed lookup is logged and the loop goes on.
	 */
	private void showObjectBorders(ElementPath[] elementPathArray) {
		for (ElementPath elementPath : elementPathArray) {
			try {
				TreeElement treeElement = pickerElement.getTree().getTreeElement(elementPath);

				if (treeElement != null) {
					Element pickedElement = treeElement.getElement();

					if (pickedElement instanceof PickableElement) {
						((PickableElement) pickedElement).showBorder();
					}
				}
			} catch (ElementTableException ex) {
				LOGGER.error("ElementTableException", ex);
			}
		}
	}

	/**
	 * The message uses the picker element's PICK_EVENT definition and carries the three arrays,
	 * the pick count and a pickable flag for each path.
	 */
	private void sendPickEvent(ElementPath[] elementPathArray, int pickCount, String[] elementTypeNameArray, String[] elementTypeNamespaceArray) {
		LOGGER.debug("send pick event at pick element '" + pickerElement.getName() + "', pick count:" + pickCount);

		Map<VName, Serializable> valueMap = new HashMap<>(5);
		ValueDefinitionBundle valueDefinitionBundle = pickerElement.getConfigHandler().getMessageDefinitionMap().getValueDefinitionBundle(PickerElement.PICK_EVENT);

		valueMap.put(AElement.ELEMENT_PATH, elementPathArray);
		valueMap.put(AElement.ELEMENT_TYPE_NAME, elementTypeNameArray);
		valueMap.put(AElement.ELEMENT_TYPE_NAMESPACE, elementTypeNamespaceArray);
		valueMap.put(PickerElement.PICK_COUNT, pickCount);
		valueMap.put(PickerElement.IS_PICKABLE_ELEMENT, getIsElementArray(elementPathArray));

		pickerElement.getMessageHandler().sendMessage(new ValueBundle(valueDefinitionBundle, valueMap));
	}

	private Boolean[] getIsElementArray(ElementPath[] elementPathArray) {
		Boolean[] result = new Boolean[elementPathArray.length];
		// Every entry starts as false, so paths that are not found or whose lookup throws report
		// not pickable.
		Arrays.fill(result, Boolean.FALSE);
		for (int c = 0; c < elementPathArray.length; c++) {
			try {
				TreeElement treeElement = pickerElement.getTree().getTreeElement(elementPathArray[c]);
				if (treeElement != null) {
					if (treeElement.getElement() instanceof PickableElement) {
						result[c] = true;
					}

				}
			} catch (ElementTableException ex) {
				// elements that cannot be looked up stay marked as not pickable
			}
		}
		return result;
	}

	/**
	 * Shows the geometry, pick and sort types by name, not as the raw ints, for debug logging.
	 */
	public String getPickRequestAsString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("pickRequest:\n");

		buffer.append("pickGeometryType = '");
		buffer.append(PickerElement.getPickGeometryTypeAsString(pickRequest.pickGeometryType));
		buffer.append("'\n");

		buffer.append("pickType = '");
		buffer.append(PickerElement.getPickTypeAsString(pickRequest.pickType));
		buffer.append("'\n");

		buffer.append("pickSortType = '");
		buffer.append(PickerElement.getSortTypeAsString(pickRequest.pickSortType));
		buffer.append("'\n");

		if (pickRequest.generateVWorldMatrix)
		{
			buffer.append("generateVWorldMatrix = 'true'\n");
		}
		else
		{
			buffer.append("generateVWorldMatrix = 'false'\n");
		}

		return buffer.toString();
	}

	/**
	 * Collects the user data of all nodes in the given scene graph path.
	 * 
	 * @return the found user data, empty if none
	 */
	private List<UserData> getUserData(SceneGraphPath sceneGraphPath) {

		// Walks every node in the path, from which UserData on any level, not just the leaf, can
		// be taken.
		Node[] nodes = sceneGraphPath.getNodes();
		List<UserData> userDataList = new ArrayList<>();

		for (Node node : nodes) {
			if (node != null) {
				Object object = node.getUserData();
				if (object != null) {
					if (object instanceof UserData) {
						UserData userData = (UserData) object;
						LOGGER.debug(" #-> picking the element path: '" + userData.elementPath + "' of type:'" +
								userData.elementType.getNamespace() + ":" + userData.elementType.getName() + "'");
						// Called for each path in which the user data is found, so a later path
						// replaces the transform stored by an earlier one only if
						// addDictionaryEntry overwrites entries.
						saveTransformMatrix(userData, sceneGraphPath);
						userDataList.add(userData);
					} else {
						LOGGER.debug(" #-> no known user data:" + object.toString());
					}
				} else {
					LOGGER.debug(" #-> no user data");
				}
			}
		}

		return userDataList;
	}

} // End PickRequestWrapper
