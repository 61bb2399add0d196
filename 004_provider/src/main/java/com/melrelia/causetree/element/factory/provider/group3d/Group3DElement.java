/*
 * Keeps a scene graph group in step with the element tree. Children and linked elements that are
 * node elements are added to, updated in or removed from an InternalGroup, and other kinds of
 * element are ignored. The node, group and scene graph object accessors all return that
 * InternalGroup's group, so this group is what the element exposes. An incoming model import
 * command hands the file path to a ModelLoaderFactory, and frame events go out as a message with
 * one value. The InternalGroup is also registered as the application update observer under the
 * element path.
 */
package com.melrelia.causetree.element.factory.provider.group3d;

import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.api.TreeElement;
import com.melrelia.causetree.element.factory.provider.Abstract3DElement;
import com.melrelia.causetree.element.factory.provider.ElementFactoryImpl;
import com.melrelia.causetree.element.factory.provider.IGroup3DElement;
import com.melrelia.causetree.element.factory.provider.NodeElement;
import com.melrelia.causetree.element.factory.provider.branch3d.InternalGroup;
import com.melrelia.causetree.element.factory.provider.model.ModelLoaderFactory;
import com.melrelia.causetree.element.factory.provider.picker.PickRequestWrapper;
import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageStatusEnum;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueDefinition;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.j3d.aviatrix3d.ApplicationUpdateObserver;
import org.j3d.aviatrix3d.Group;
import org.j3d.aviatrix3d.Node;
import org.j3d.aviatrix3d.SceneGraphObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 3D element wrapping a scene graph group that holds the node elements of its children.
 */
public class Group3DElement extends Abstract3DElement implements IGroup3DElement {

	/** Logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(Group3DElement.class);

	/** Trigger the model import functionallity */
	static public final VName IMPORT_MODEL_COMMAND = buildValueName("import-model-command");

	/** Import model file [URI] */
	static public final VName MODEL_FILE = buildValueName("model-file");

	/**
	 * These name the outgoing frame event message and the duration value it carries, both used by
	 * sendFrameEvent.
	 */
	static public final VName FRAME_EVENT = buildValueName("frame-event");
	static public final VName DURATION = buildValueName("duration");

	/**
	 * Holds the group and its node elements. Both constructors set it, and this class never
	 * reassigns it.
	 */
	protected InternalGroup internalGroup;

	public Group3DElement(ElementFactoryImpl factory, ElementPath elementPath, ElementType elementType) {
		// No scene graph object is given here, so the InternalGroup is built with its one-argument
		// constructor.
		super(factory, elementPath, elementType, null);

		internalGroup = new InternalGroup(this);
	}

	/**
	 * Uses the given scene graph object as group if it is one; otherwise a new group is created.
	 */
	public Group3DElement(ElementFactoryImpl factory, ElementPath elementPath, ElementType elementType,
			Object sceneGraphObject) {
		super(factory, elementPath, elementType, sceneGraphObject);

		// Any object that is not a Group, including null, falls back to the one-argument
		// InternalGroup constructor, while the superclass still receives the original object.
		if ((sceneGraphObject != null) && (sceneGraphObject instanceof Group)) {
			internalGroup = new InternalGroup(this, (Group) sceneGraphObject);
		} else {
			internalGroup = new InternalGroup(this);
		}
	}

	@Override
	public void childAdded(Element child) {
		// Only node elements enter the group; other kinds of child are silently ignored.
		if (child instanceof NodeElement) {
			// The guard skips the tree element lookup and string building when debug logging is
			// off.
			if (LOGGER.isDebugEnabled()) {
				TreeElement childTreeElement = child.getTreeElement();
				LOGGER.debug("childAdded '" + childTreeElement.getElementPath() + "' to InternalGroup("
						+ internalGroup.getNodeCount());
			}
			internalGroup.addNodeElement((NodeElement) child);
		}
	}

	@Override
	public void childRemoved(Element child) {
		// Mirrors childAdded, so only node elements are removed and other children are ignored.
		if (child instanceof NodeElement) {
			if (LOGGER.isDebugEnabled()) {
				TreeElement childTreeElement = child.getTreeElement();
				LOGGER.debug("remove node '" + childTreeElement.getElementPath() + "' from InternalGroup("
						+ internalGroup.getNodeCount());
			}
			internalGroup.removeNodeElement((NodeElement) child);
		}
	}

	@Override
	public void addLinkedElements(Collection<Element> linkedElementList) {
		LOGGER.debug("addLinkedElements()");
		// Linked elements are handled like ordinary children, so linked node elements also appear
		// in this group.
		for (Element element : linkedElementList) {
			childAdded(element);
		}
	}

	@Override
	public void removeLinkedElements(Collection<Element> linkedElementList) {
		LOGGER.debug("removeLinkedElements()");
		// Each linked element goes through childRemoved, so the same node element filter applies.
		for (Element element : linkedElementList) {
			childRemoved(element);
		}
	}

	@Override
	public void addLinkedParent(Element linkedParent) {
		// A linked parent is only logged; the group is left unchanged.
		LOGGER.debug("addLinkedParent '" + linkedParent.getTreeElement().getElementPath() + "'");
	}

	@Override
	public void removeLinkedParent(Element linkedParent) {
		LOGGER.debug("removeLinkedParent '" + linkedParent.getTreeElement().getElementPath() + "'");
	}

	/**
	 * A child node has been updated. Update the internal node container
	 * 
	 * @param child
	 */
	@Override
	public void updateChildNodeElement(NodeElement child) {
		LOGGER.debug("childNodeElementUpdated '" + child.getTreeElement().getElementPath() + "' from InternalGroup("
				+ internalGroup.getNodeCount() + ")");
		// This method only logs and forwards; the InternalGroup decides how the child's node is
		// refreshed.
		internalGroup.updateNodeElement(child);
	}

	public InternalGroup getInternalGroup() {
		return internalGroup;
	}

	@Override
	public Group getGroup() {
		return internalGroup.getGroup();
	}

	public void setGroup(Group group) {
		// Storing the group in both the superclass and the InternalGroup keeps the superclass's
		// object equal to the group this class returns.
		super.setSceneGraphObject(group);
		internalGroup.setGroup(group);
	}

	@Override
	public Node getNode() {
		// Node and scene graph object views return this same group, not the object originally
		// passed to the superclass constructor.
		return internalGroup.getGroup();
	}

	@Override
	public SceneGraphObject getSceneGraphObject() {
		return internalGroup.getGroup();
	}

	public void addPickRequest(PickRequestWrapper pickRequest) {
		LOGGER.debug("addPickRequest()");
		// Pick requests are kept by the InternalGroup, which is also the registered update
		// observer.
		internalGroup.addPickRequest(pickRequest);
	}

	public void removePickRequest(PickRequestWrapper pickRequest) {
		LOGGER.debug("removePickRequest()");
		internalGroup.removePickRequest(pickRequest);
	}

	/**
	 * Send a frame event message carrying the given duration.
	 * @param duration
	 */
	public void sendFrameEvent(int duration) {
		LOGGER.debug("sendFrameEvent() - duration:" + duration);
		// A capacity of 1 fits the single duration value.
		Map<VName, Serializable> valueDefinitionList = new HashMap<VName, Serializable>(1);
		ValueDefinitionBundle valueDefinitionBundle = valueHandler.getMessageDefinitionMap()
				.getValueDefinitionBundle(FRAME_EVENT);
		// The int is autoboxed, so a duration of 16 is stored as Integer 16 under DURATION.
		valueDefinitionList.put(DURATION, duration);

		messageHandler.sendMessage(new ValueBundle(valueDefinitionBundle, valueDefinitionList));
	}

	@Override
	public MessageStatusEnum callMessage(Message message) {
		ValueBundle valueBundle = message.getValueBundle();
		ValueDefinitionBundle valueDefinitionBundle = valueBundle.getValueDefinitionBundle();
		LOGGER.debug("call message '" + valueDefinitionBundle.getName() + "' at element '" + getName() + "'");

		VName commandName = valueDefinitionBundle.getName();
		ValueDefinition valueDefinition = null;
		// Any other command does nothing here and still reports DELIVERED_AT_ELEMENT.
		if (commandName.equals(IMPORT_MODEL_COMMAND)) {
			valueDefinition = valueDefinitionBundle.getValueDefinition(MODEL_FILE);
			// The value is cast to URI, and only its path part is passed on, so file:/models/a.obj
			// yields /models/a.obj.
			URI fileName = (URI) valueBundle.getValue(valueDefinition);
			LOGGER.debug("fileName:" + fileName);

			// The loader gets the element factory and this element's path before it builds the
			// branch from the file path.
			ModelLoaderFactory modelLoaderFactory = new ModelLoaderFactory(factory, treeElement.getElementPath());
			modelLoaderFactory.buildGeometryBranch(fileName.getPath());
		}
		return MessageStatusEnum.DELIVERED_AT_ELEMENT;
	}

	@Override
	protected void getApplicationUpdateObserverMap(
			Map<String, ApplicationUpdateObserver> applicationUpdateObserverMap) {
		// The key is this element's path string, so each element registers its own InternalGroup
		// once.
		applicationUpdateObserverMap.put(treeElement.getElementPath().toString(), internalGroup);

	}
}
