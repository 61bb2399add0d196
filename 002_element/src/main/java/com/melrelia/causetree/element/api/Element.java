package com.melrelia.causetree.element.api;

import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageStatusEnum;
import com.melrelia.common.utils.EName;
import com.melrelia.valuebundle.core.ConfigHandler;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundleCollection;
import com.melrelia.valuebundle.core.ValueException;
import com.melrelia.valuebundle.core.ValueTypeException;

import java.util.Collection;

/**
 * Elements are sortable, so implementations must keep compareTo consistent with the order they
 * expect.
 */
public interface Element extends Comparable<Element> {

	/**
	 * @return  This element will be removed
	 */
	boolean isTransient();

	/**
	 * @param transience  set transiency of this element
	 */
	void setTransience(boolean transience);

	EName getName();

	void setName(EName name);

	ElementType getElementType();

	boolean isActive();

	/**
	 * Switching the active state can be refused with ActivationException.
	 */
	void setActive(boolean activeFlag) throws ActivationException;

	/**
	 * Composing attaches the branch's root elements to the tree, and decomposing detaches them.
	 * Either can fail with BranchCompositionException.
	 */
	void branchComposing() throws BranchCompositionException;

	void branchDecomposing() throws BranchCompositionException;

	/**
	 * Returns the handling status. A failed value lookup or a type mismatch surfaces as the value
	 * exceptions.
	 */
	MessageStatusEnum callMessage(Message message) throws ValueException, ValueTypeException;

	void sendActivatedMessage(VName activatedMessageName);

	@Override
	boolean equals(Object other);

	@Override
	int compareTo(Element object);

	void setConfigValues(ValueBundleCollection parsedConfigValues);

	/**
	 * @return  the config handling interface of this element
	 */
	ConfigHandler getConfigHandler();

	/**
	 * Set the config handling interface
	 */
	void setConfigHandler(ConfigHandler configHandler);

	/**
	 * Add a linked Element to this element
	 */
	void addLinkedParent(Element linkedParent);

	/**
	 * Remove a linked Element from this element
	 */
	void removeLinkedParent(Element linkedParent);

	void addLinkedElements(Collection<Element> linkedElements);

	void removeLinkedElements(Collection<Element> linkedElements);

	/**
	 * save this element without parenting tree element
	 */
	void saveElement();

	/**
	 *  Parent will be added
	 */
	void parentAdded(Element parent);

	/**
	 * Parent will be removed
	 */
	void parentRemoved(Element parent);

	/**
	 * A new child will be added
	 */
	void childAdded(Element child);

	/**
	 * A child will be removed
	 */
	void childRemoved(Element child);

	/**
	 * The tree node through which this element's connections are held.
	 */
	TreeElement getTreeElement();
}
