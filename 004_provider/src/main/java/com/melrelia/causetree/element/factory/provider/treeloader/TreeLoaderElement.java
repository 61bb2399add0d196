/*
 * Loads external template trees described by configuration and hangs them under this element's
 * parent. Values from the tree-loader bundle set the tree path, the copy count and the workflow.
 * Once all values are set, loadingTrees asks the system event bus to build the template tree and
 * keeps the returned root name. Every later step reads that root name: composing links each tree's
 * root to the parent, activating switches the trees on, and deleting deactivates, decomposes,
 * posts a delete request and then clears the name. Each step logs and returns early while the name
 * is null.
 */
package com.melrelia.causetree.element.factory.provider.treeloader;

import com.melrelia.causetree.element.api.ActivationException;
import com.melrelia.causetree.element.api.BranchCompositionException;
import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.api.TreeLoader;
import com.melrelia.causetree.element.factory.provider.AElement;
import com.melrelia.causetree.element.factory.provider.ElementFactoryImpl;
import com.melrelia.causetree.element.factory.provider.root.RootElement;
import com.melrelia.causetree.element.tree.api.ElementTableException;
import com.melrelia.causetree.element.tree.api.TemplateTree;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.causetree.element.tree.api.TreeMetaData;
import com.melrelia.common.utils.EName;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeLoaderElement extends AElement implements TreeLoader {

	private static final Logger LOGGER = LoggerFactory.getLogger(TreeLoaderElement.class);

	public static final String FILE_SCHEME = "file";
	public static final VName TREE_LOADER = AElement.buildValueName("tree-loader");
	public static final VName TREE_URI = AElement.buildValueName("tree-uri");
	public static final VName TREE_COUNT = AElement.buildValueName("tree-count");
	public static final VName WORKFLOW = AElement.buildValueName("workflow");

	public static final VName TRANSFORM_URI = AElement.buildValueName("transform-uri");
	public static final VName VALUE_REST_SERVER_URI = AElement.buildValueName("value-rest-server-uri");
	public static final VName TREE_LOADER_COMMAND = AElement.buildValueName("tree-loader-command");
	protected static final VName BRANCH_ACTIVE_EVENT = AElement.buildValueName("branch-active-event");
	protected static final VName ACTIVE_NAME = AElement.buildValueName("active");

	/**
	 * Configured tree location; replaced by its absolute form once loadingTrees resolves it.
	 */
	private Path treePath;
	/**
	 * Number of tree copies requested; values below 1 are raised to 1 before sending.
	 */
	private int treeCount = 1;
	private Path workflow;
	/**
	 * Root name returned by the loader request; null until a load gets an answer, and null again
	 * after a delete.
	 */
	private EName rootName;

	public TreeLoaderElement(ElementFactoryImpl factory, ElementPath elementPath, ElementType elementType) {
		super(factory, elementPath, elementType);
	}

	@Override
	protected boolean setConfigValue(VName bundleName, VName name, Serializable newValue) {
		// Values from any other bundle, or with an unknown name, fall through to false. A
		// recognized name whose value has the wrong type is logged and also returns false.
		if (bundleName.equals(TREE_LOADER)) {
			if (name.equals(TREE_URI)) {
				if (newValue != null && newValue instanceof URI) {
					treePath = convertToPath((URI) newValue);
					return true;
				} else {
					LOGGER.error(new StringBuilder("wrong ").append(TREE_URI).append(" data").toString());
				}
			} else if (name.equals(TREE_COUNT)) {
				if (newValue != null && newValue instanceof Integer) {
					// Any Integer is accepted here, including zero or negatives; loadingTrees
					// clamps it.
					treeCount = (Integer) newValue;
					return true;
				} else {
					LOGGER.error(new StringBuilder("wrong ").append(TREE_COUNT).append(" data").toString());
				}
			} else if (name.equals(WORKFLOW)) {
				if (newValue != null && newValue instanceof URI) {
					workflow = convertToPath((URI) newValue);
					return true;
				} else {
					LOGGER.error(new StringBuilder("wrong ").append(WORKFLOW).append(" data").toString());
				}
			}
		}
		return false;
	}

	@Override
	protected void allConfigValuesSet() {
		// Loading starts as soon as configuration is complete, without composing the branch.
		loadingTrees();
	}

	@Override

	public void loadTemplateTree() {
		try {
			// Composing reads the root name that loading sets, so loading must come first.
			loadingTrees();
			branchComposing();
		} catch (BranchCompositionException ex) {
			LOGGER.error("BranchCompositionException", ex);
		}
	}

	@Override
	public void deleteTemplateTree() {
		try {
			// Trees are deactivated and decomposed before the delete request, while rootName still
			// identifies them.
			deactivating();
			branchDecomposing();

			if (rootName == null) {
				LOGGER.error("the rootName is null");
				return;
			}
			TreeDeleteSystemSender sender = new TreeDeleteSystemSender(factory.systemEventbusService);
			sender.deleteTemplateTree(rootName);
			// Cleared after the request, whether or not it was acknowledged, so later compose or
			// activate calls stop early.
			rootName = null;
		} catch (BranchCompositionException ex) {
			LOGGER.error("BranchCompositionException", ex);
		}
	}

	@Override
	public void branchComposing() throws BranchCompositionException {
		if (rootName == null) {
			LOGGER.error("the rootName is null");
			return;
		}
		try {
			TemplateTree templateTree = factory.treeService.getTemplateTree(rootName);
			// Each tree copy in the template tree is attached the same way.
			for (Tree tree : templateTree.getTrees()) {
				RootElement rootElement = (RootElement) tree.getRootTreeElement().getElement();

				// Each root is given the parent, not this element, as its linked parent.
				Element parent = getTreeElement().getParent().getElement();
				LOGGER.debug("add linked parent '{}' to the root element '{}' of this tree", parent.getTreeElement().getElementPath(), rootElement.getName());
				rootElement.addLinkedParent(parent);

				tree.composeTree();
			}
		} catch (ElementTableException ex) {
			LOGGER.error("ElementTableException", ex);
		}
	}

	@Override
	public void branchDecomposing() throws BranchCompositionException {
		if (rootName == null) {
			LOGGER.error("the rootName is null");
			return;
		}
		try {
			TemplateTree templateTree = factory.treeService.getTemplateTree(rootName);
			for (Tree tree : templateTree.getTrees()) {
				RootElement rootElement = (RootElement) tree.getRootTreeElement().getElement();

				// Reverses branchComposing for each tree: unlink from the same parent, then
				// decompose.
				rootElement.removeLinkedParent(getTreeElement().getParent().getElement());

				tree.decomposeTree();
			}
		} catch (ElementTableException ex) {
			ex.printStackTrace();
		}

		// Reached only when rootName is set; the superclass's decomposition runs even after an
		// ElementTableException has been caught.
		super.branchDecomposing();
	}

	@Override
	protected boolean activating() {
		if (rootName == null) {
			LOGGER.error("the rootName is null");
			return false;
		}
		TemplateTree templateTree = factory.treeService.getTemplateTree(rootName);
		// Stops at the first tree that fails to activate and reports false; trees already switched
		// on stay active.
		for (Tree tree : templateTree.getTrees()) {
			try {
				tree.setActive(true);
			} catch (ActivationException ex) {
				LOGGER.error("ActivationException:", ex);
				return false;
			} catch (ElementTableException ex) {
				LOGGER.error("ElementTableException:", ex);
				return false;
			}
		}
		return true;

	}

	@Override
	protected boolean deactivating() {
		if (rootName == null) {
			LOGGER.error("the rootName is null");
			return false;
		}
		TemplateTree templateTree = factory.treeService.getTemplateTree(rootName);
		for (Tree tree : templateTree.getTrees()) {
			try {
				tree.setActive(false);
			} catch (ActivationException ex) {
				LOGGER.error("ActivationException:", ex);
				return true;
			} catch (ElementTableException ex) {
				LOGGER.error("ElementTableException:", ex);
				return false;
			}
		}
		return false;
	}

	private void loadingTrees() {
		LOGGER.debug("initiate to load extern tree");
		// The configured path is resolved against the project metadata before its existence is
		// checked.
		if (treePath == null) {
			LOGGER.error("Tree uri is null or doesn't exists!");
			return;
		}
		TreeMetaData projectMetaData = getTree().getTreeMetaData();
		treePath = projectMetaData.getAbsolutePath(treePath);
		if (treePath == null) {
			LOGGER.error("absolut tree file path is null");
			return;
		}
		LOGGER.debug(new StringBuilder("tree file path  '").append(treePath).append("'").toString());
		// A path that does not exist on disk ends loading and leaves rootName unchanged.
		File file = treePath.toFile();
		if (!file.exists()) {
			LOGGER.error(new StringBuilder("file ").append(treePath).append(" not exists").toString());
			return;
		}

		// For example, a configured count of 0 or -2 is sent as 1.
		if (treeCount < 1) {
			treeCount = 1;
		}

		TreeLoaderSystemSender sender = new TreeLoaderSystemSender(factory.systemEventbusService);
		// Blocks for up to about 60 seconds; a missing answer yields null, which makes the later
		// steps return early.
		rootName = sender.requestTemplateTree(treePath, treeCount);
	}

	/**
	 * Sends the tree loader command with the tree uri and count via the message handler.
	 */
	private void sendTreeLoaderMessage() {
		Map<VName, Serializable> valueMap = new HashMap<VName, Serializable>(5);
		ValueDefinitionBundle valueDefinitionBundle = valueHandler.getMessageDefinitionMap().getValueDefinitionBundle(TREE_LOADER_COMMAND);
		// The path goes out as a URI, the same form that the tree-uri configuration value accepts.
		valueMap.put(TREE_URI, treePath.toUri());
		valueMap.put(TREE_COUNT, treeCount);
		messageHandler.sendMessage(new ValueBundle(valueDefinitionBundle, valueMap));
	}

	/**
	 * Sends the branch active event with the active state and time via the message handler.
	 */
	private void fireBranchActiveEvent(boolean active, long time) {
		LOGGER.debug(new StringBuilder("fire branch active event, active:").append(active).toString());
		Map<VName, Serializable> valueMap = new HashMap<VName, Serializable>(2);
		ValueDefinitionBundle valueDefinitionBundle = valueHandler.getMessageDefinitionMap().getValueDefinitionBundle(BRANCH_ACTIVE_EVENT);
		valueMap.put(ACTIVE_NAME, active);
		// The time is stored under RootElement's time key, so it shares that name with root
		// element events.
		valueMap.put(RootElement.TIME_NAME, time);
		messageHandler.sendMessage(new ValueBundle(valueDefinitionBundle, valueMap));
	}

}
