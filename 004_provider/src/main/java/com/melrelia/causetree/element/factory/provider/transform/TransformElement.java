/*
 * Binds a cause-tree element to an Aviatrix3D TransformGroup held by an InternalTransformGroup,
 * which also serves as this element's application update observer. Child elements and linked
 * elements take the same path: NodeElement children are added to, updated in or removed from the
 * internal group, and a MatrixElement child supplies the group's matrix. Every scene-graph
 * accessor returns the internal group's TransformGroup. Swapping it therefore goes through
 * setTransformGroup, which keeps the superclass's object and the internal group in step.
 */
package com.melrelia.causetree.element.factory.provider.transform;

import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.api.TreeElement;
import com.melrelia.causetree.element.factory.provider.Abstract3DElement;
import com.melrelia.causetree.element.factory.provider.ElementFactoryImpl;
import com.melrelia.causetree.element.factory.provider.IGroup3DElement;
import com.melrelia.causetree.element.factory.provider.NodeElement;
import com.melrelia.causetree.element.factory.provider.branch3d.InternalTransformGroup;
import com.melrelia.causetree.element.factory.provider.matrix.MatrixElement;
import com.melrelia.common.utils.ElementPath;

import java.util.Collection;
import java.util.Map;

import org.j3d.aviatrix3d.ApplicationUpdateObserver;
import org.j3d.aviatrix3d.Group;
import org.j3d.aviatrix3d.Node;
import org.j3d.aviatrix3d.SceneGraphObject;
import org.j3d.aviatrix3d.TransformGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransformElement extends Abstract3DElement implements IGroup3DElement {

	private static final Logger LOGGER = LoggerFactory.getLogger(TransformElement.class);

	/**
	 * Owns the TransformGroup; both constructors assign it, so it is never null after
	 * construction.
	 */
	private InternalTransformGroup internalTransformGroup;
	/**
	 * The matrix child currently applied; null when none is attached.
	 */
	private MatrixElement matrixElement;

	public TransformElement(ElementFactoryImpl factory, ElementPath elementPath, ElementType elementType) {
		super(factory, elementPath, elementType, null);
		internalTransformGroup = new InternalTransformGroup(this);
	}

	public TransformElement(ElementFactoryImpl factory, ElementPath elementPath, ElementType elementType, Object object) {
		super(factory, elementPath, elementType, object);
		// Only an existing TransformGroup is wrapped. Any other object, or null, leaves the
		// internal group built without one, although the object is still passed to the superclass.
		if (object != null && object instanceof TransformGroup) {
			internalTransformGroup = new InternalTransformGroup(this, (TransformGroup) object);
		} else {
			internalTransformGroup = new InternalTransformGroup(this);
		}

	}

	@Override
	public void childAdded(Element child) {
		if (child instanceof NodeElement) {
			// The guard keeps the message from being built when debug logging is off.
			if (LOGGER.isDebugEnabled()) {
				TreeElement childTreeElement = child.getTreeElement();
				LOGGER.debug(new StringBuilder("childAdded '").append(childTreeElement.getElementPath()).append("' to InternalGroup(")
						.append(internalTransformGroup.getNodeCount()).append(") to position:").append(childTreeElement.getIndex()).toString());
			}
			internalTransformGroup.addNodeElement((NodeElement) child);
		} else if (child instanceof MatrixElement) {
			LOGGER.debug(new StringBuilder("set matrix to transformGroup: ").append(child.getTreeElement().getElementPath()).toString());
			// A later MatrixElement child replaces the earlier one, so only one matrix is applied
			// at a time.
			this.setMatrixElement((MatrixElement) child);
		}
	}

	@Override
	public void childRemoved(Element child) {
		if (child instanceof NodeElement) {
			if (LOGGER.isDebugEnabled()) {
				TreeElement childTreeElement = child.getTreeElement();
				LOGGER.debug(new StringBuilder("childRemoved '").append(childTreeElement.getElementPath()).append("' to InternalGroup(")
						.append(internalTransformGroup.getNodeCount()).append(") to position:").append(childTreeElement.getIndex()).toString());
			}
			internalTransformGroup.removeNodeElement((NodeElement) child);
		} else if (child instanceof MatrixElement) {
			LOGGER.debug(new StringBuilder("remove matrix from transformGroup: ").append(child.getTreeElement().getElementPath()).toString());
			// Removing a matrix child clears both the stored element and the group's matrix.
			this.setMatrixElement(null);
		}
	}

	@Override
	public void updateChildNodeElement(NodeElement child) {
		LOGGER.debug(new StringBuilder("childNodeElementUpdated '").append(child.getTreeElement().getElementPath()).append("' from InternalGroup(")
				.append(internalTransformGroup.getNodeCount()).append(")").toString());
		internalTransformGroup.updateNodeElement(child);
	}

	public MatrixElement getMatrixElement() {
		return matrixElement;
	}

	public void setMatrixElement(MatrixElement matrixElement) {
		this.matrixElement = matrixElement;
		if (this.matrixElement != null) {
			// Field and group are updated together so that getMatrixElement reflects what the
			// group was given.
			internalTransformGroup.setMatrix(matrixElement.getMatrix());
		} else {
			internalTransformGroup.setMatrix(null);
		}
	}

	public TransformGroup getTransformGroup() {
		return internalTransformGroup.getTransformGroup();
	}

	public void setTransformGroup(TransformGroup transformGroup) {
		// Updating the superclass first and then the internal group keeps both views of the
		// scene-graph object the same.
		super.setSceneGraphObject(transformGroup);
		internalTransformGroup.setTransformGroup(transformGroup);
	}

	@Override
	public SceneGraphObject getSceneGraphObject() {
		// Answered from the internal group rather than the superclass, so it reflects both
		// setTransformGroup and the constructor's wrapping.
		return internalTransformGroup.getTransformGroup();
	}

	@Override
	public Node getNode() {
		return internalTransformGroup.getTransformGroup();
	}

	@Override
	public Group getGroup() {
		return internalTransformGroup.getTransformGroup();
	}

	@Override
	protected void getApplicationUpdateObserverMap(Map<String, ApplicationUpdateObserver> applicationUpdateObserverMap) {
		// The internal group is registered under the element path string; Map.put replaces any
		// entry already stored under the same path.
		applicationUpdateObserverMap.put(treeElement.getElementPath().toString(), internalTransformGroup);
	}

	@Override
	public void addLinkedElements(Collection<Element> linkedElementList) {
		// Linked elements go through childAdded, so only NodeElement and MatrixElement entries
		// have an effect and others are ignored.
		for (Element element : linkedElementList) {
			childAdded(element);
		}
	}

	@Override
	public void removeLinkedElements(Collection<Element> linkedElementList) {
		// Mirrors addLinkedElements through childRemoved.
		for (Element element : linkedElementList) {
			childRemoved(element);
		}
	}

}
