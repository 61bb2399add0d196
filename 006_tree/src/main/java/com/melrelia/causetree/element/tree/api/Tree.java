package com.melrelia.causetree.element.tree.api;

import com.melrelia.causetree.element.api.ActivationException;
import com.melrelia.causetree.element.api.MessageConnection;
import com.melrelia.causetree.element.api.TreeConnection;
import com.melrelia.causetree.element.api.TreeElement;
import com.melrelia.common.utils.EName;
import com.melrelia.common.utils.ElementPath;

import java.util.List;

/**
 * The CauseTree API instance to be used as single Tree instance aka. branch.<br>
 * The Tree is the main communication instance for all elements of the CauseTree.
 * For outbound messages and broadcasts the Tree is used as API instance for 
 * FCInterfaces. It implements the main Tree functionality and encapsulates the 
 * other important elements of a single Tree like: Command queue, ValueStore and
 * the ElementTable. The container for all these elements of a Tree is called a
 * TreeClient.
 *
 *
 * @see TreeClient
 */
public interface Tree {
	   	
	/**
	 * Queries for a TreeElement with this given name and returns it.
	 * So searching usually is only possible for root elements on top of the tree
	 * solely. But here it is possible to get any instance of the RootTreeElement
	 * class by this method. If there are more than one matches found, the first
	 * element is taken. Normally there should only be one match aka.
	 * one TreeElement as root by it's name.
	 * 
	 * @return The RootTreeElement found by it's name, NULL otherwise.
	 * @throws ElementTableException Whenever the Trees ElementTable can not be
	 * successfully accessed.
	 */
	public TreeElement getRootTreeElement() throws ElementTableException;

	/**
	 * Query whether the first root element is activated aka is contained in the
	 * RootElementTable of the Tree.
	 * @return TRUE if the root element is active, FALSE otherwise.
	 * @throws ElementTableException Whenever the Trees ElementTable can not be
	 * successfully accessed.
	 */
	public boolean isRootActivated() throws ElementTableException;

	/**
	 * Initiate the composition of the Tree needed before the start-up of the 
	 * Tree. Because OSGi DS is not suited for late binding all Tree relevant
	 * service bindings has to be made explicit at this place and not by Service
	 * Component Runtime aka. component.xml.<br>
	 * Therefore all service bindings and connections needed are popped out of 
	 * all service references from all TreeElements of the tree.<br>
	 * It starts at the first service reference of the parent TreeElement on the
	 * Trees first branch by adding ValueStore and ElementTable of the Tree to it
	 * and then binds the other necessary references like: TreeLogger and
	 * EventBusService etc. by the same way.<br>
	 * After the parent service references are handled, it proceeds with the child
	 * TreeElements on the same level going down the Trees first branch. When these
	 * leaf children of each branch are all handled all services asociated with
	 * the Trees TreeElements are composed and are ready for the start-up which
	 * is initiated by independant calling the setActive(boolean) method with
	 * true value on the Tree.
	 */
	public void composeTree();
	
	/**
	 * Decomposition of the tree is the opposite of the compose method.
	 * It is recognizing added services and removes them from the tree.
	 */
	public void decomposeTree();
	
	/**
	 * Set a new instance of a RootTreeElement into the Tree.
	 * If there is an old instance it is removed first and then replaced with this
	 * newly injected one even if it is NULL. If such a new RootTreeElement shall
	 * be accepted and applied, the Tree has to be locked at first.
	 * 
	 * @param treeElement The RootTreeElement to be set for this Tree.
	 * @throws ElementTableException Whenever the Trees ElementTable can not be
	 * successfully accessed.
	 */
	public void setRootTreeElement(TreeElement treeElement) throws ElementTableException;
	
	/**
	 * Has the Tree a TreeElement with this path on top of the Tree.
	 * 
	 * @param path The Ename or TreeElement path to be found in the Tree.
	 * @return TRUE if the TreeElement with the path of the parameter exists,
	 * FALSE otherwise.
	 */
	public boolean hasTreeElement(ElementPath path);
	
	/**
	 * Returns treeElementList aka. one branch of the Tree specified by the
	 * branch depth.<br>
	 * To recognize the indices of each part of the branch the parameter 
	 * blocks hase to be used. All branches, which are higher in the tree
	 * are for information only and can be removed via the Tree removal actions
	 * in the Tree context menu.
	 * 
	 * @param branch The branch of the tree starting from the 1st root instance
	 * with branch = 0 and containing the divided TreeElement of the tree.
	 * @return The TreeElement at this branch position inside the Trees 
	 * treeElementList.
	 * @throws ElementTableException 
	 */
	public TreeElement getTreeElement(int branch) throws ElementTableException;
	
	/**
	 * Get the TreeElement correspondent to the ElementPath if the tree contains
	 * one.
	 * 
	 * @param elementPath The ElementPath of the TreeElement.
	 * @return TreeElement specified of this path.
	 * @throws ElementTableException Whenever the Trees ElementTable can not be
	 * successfully accessed.
	 */
	public TreeElement getTreeElement(ElementPath elementPath) throws ElementTableException;

	/**
	 * Appends the specified value to the end of this tree. The elementPath 
	 * parameter has to be equal to the value elements path, whereas the value
	 * element is the one behind this elementPath parameter.
	 * 
	 * When this method is used during an assemble operation on composite trees,
	 * the 'parent' elementPath corresponds to the cursor position in the tree
	 * and the 'child' value the element, which shall be inserted to the tree.
	 * 
	 * This method should be used by the assemble operations only! For initial
	 * construction the Tree shall only be constructed by the addTreeElement
	 * method of ElementTable of this Tree. In other words, this method adds
	 * elements to a Tree, which is already under construction. Whereas the 
	 * other method adds trees to an empty Table under construction.
	 * <p>
	 * This method allows no empty elementPaths. In fact, one must specify a
	 * valid position in the element path. In the case of a null parent path
	 * this will be recognized by the appendTreeElement method of this Tree.
	 * In this case the child will be appended to the tree.
	 * 
	 * @param elementPath The path is used to specify the position for the new
	 * value. This param must not be empty. This is the 'parent position'
	 * in a tree specified by the elementPath parameter.
	 * @param child The value to be added.
	 * @throws ElementTableException On ElementTableException from ElementTable
	 * addTreeElement method.
	 * @return TRUE when an element was inserted, FALSE when no tree has been
	 * built yet.
	 */
	public boolean addTreeElement(ElementPath elementPath, TreeElement child) throws ElementTableException;
	
	/**
	 * Removes the given TreeElement corresponding to the parameter elementPath, 
	 * from this tree at the elementPath position. Shifts any subsequent elements
	 * to the left (subtracts one from their indices).
	 * 
	 * @param elementPath The ElementPath of the TreeElement to be removed.
	 * @return The value of this tree that was removed.
	 * @throws ElementTableException Whenever the Trees ElementTable can not be
	 * successfully accessed.
	 */
	public TreeElement removeTreeElement(ElementPath elementPath) throws ElementTableException;
	
	/**
	 * Moves a TreeElement from sourcePath position to targetPath position,
	 * whereas the end of the sourcePath denotes a sourceName and the end of the
	 * targetPath denotes target position aka. targetName. The string of the
	 * sourceName has to be part of the targetPath as targetName, whereas
	 * sourceName indicates the end of this string and begin of the targetName
	 * string. The currently added prevName string at the end of the 
	 * ElementPath shall always be used.<br>
	 * Example: sourceName = 'Task.1', targetPath = '/Start/Task.1' ->
	 * targetName = 'Start'<br>
	 * <br>
	 * 
	 * @param sourcePath The path to teh Element, which was changed and the new
	 * path has to be calculated. The sourcePath has to be contained in the tree.
	 * @param targetPath The target path to which the elemnt has to be moved.
	 * @return TRUE if operation has been successful otherwise FALSE.
	 * @throws ElementTableException 
	 */
	public boolean moveTreeElement(ElementPath sourcePath, ElementPath targetPath) throws ElementTableException;
	
	/**
	 * Return the treeElementList of this Tree aka. all of the divided
	 * TreeElements of the Tree are linked in treeElementList.
	 * 
	 * @return The treeElementList.
	 * @throws ElementTableException Whenever the Trees ElementTable can not be
	 * successfully accessed.
	 */
	public List<TreeElement> getTreeElementList() throws ElementTableException;

	/**
	 * Get a whole branch of the Tree starting from root instance or any given TreeElement.
	 * The starting point of the branch is delivered as parameter and always has to be
	 * part of the Tree TreeElementList aka. has to have a root element.
	 * 
	 * @param startBranchElement The first element of the branch to the end leaf element.
	 * @param includeStartElem Boolean flag to define if the start element shall be part of 
	 * the returned sub list.
	 * @return The List of TreeElements, which represents the branch starting from the given 
	 * start element and going down to the end leaf element of this branch.
	 * @throws ElementTableException 
	 */
	public List<TreeElement> getBranchTreeElementList(TreeElement startBranchElement, boolean includeStartElem) throws ElementTableException;
	
	/**
	 * Goes through all TreeConnections of this Tree and call
	 * changeBranchBlocks with the given constraints
	 * @param branchLeafs The list of leafs of the branch.
	 * @param start The start index of the branch.
	 * @param end The end index of the branch.
	 * 
	 * @see TreeConnection.changeBranchBlocks()
	 */
	public void changeBranchBlocks(List<TreeConnection> branchLeafs, int start, int end);
	
	/**
	 * Activates or deactivates all root elements of the Tree corresponding to the
	 * argument aka. only all TreeElements with branch=0<br>
	 * To check if the tree is active, check if first root element inside
	 * treeElementList is registered in the Bundle. A Tree can not be generally
	 * said to be active.
	 * 
	 * @param state TRUE to activate, FALSE to deactivate.
	 * @throws ActivationException 
	 * @throws ElementTableException Whenever the Trees ElementTable can not be
	 * successfully accessed.
	 */
	public void setActive(boolean state) throws ActivationException, ElementTableException;

	/**
	 * Activates or deactivates the TreeElement corresponding to the argument.
	 * To check if the tree is active, check if first root element inside
	 * treeElementList is registered in the Bundle. A Tree can not be generally
	 * said to be active.
	 * 
	 * @param treeElement The TreeElement to be activated or deactivated.
	 * @param state TRUE to activate, FALSE to deactivate.
	 * @throws ActivationException 
	 * @throws ElementTableException Whenever the Trees ElementTable can not be
	 * successfully accessed.
	 */
	public void setActive(TreeElement treeElement, boolean state) throws ActivationException, ElementTableException;
	
	/**
	 * @return List of TreeConnections.
	 * @throws ElementTableException Whenever the Trees ElementTable can not be
	 * successfully accessed.
	 */
	public List<TreeConnection> getTreeConnections() throws ElementTableException;

	/**
	 * Return the list of Message Connections from the Tree.
	 * @return MessageConnections list of the Tree.
	 * @throws ElementTableException 
	 */
	public List<MessageConnection> getMessageConnections() throws ElementTableException;

	/**
	 * Queries the index in a TemplateTree, when this is multiple. The index value
	 * starts below zero to make a negative decrement possible. This index is 
	 * the unique identifier of the Tree in the TemplateTree.
	 * 
	 * @return The index of the Tree inside the multiple TemplateTree.
	 */
	public int getIndex();

	/**
	 * Check this Tree on and childs if a TreeElement name is existing multiple
	 * times.
	 * @param treeElement The TreeElement to be added to which the Tree branch
	 * shall be checked.
	 * @return TRUE if a collision was detected, FALSE otherwise.
	 */
	public boolean branchContainsNameDoublet(TreeElement treeElement);

	/**
	 * Check if there is a name already in use in the Trees ElementTable and
	 * manipulate the path in a way, that it is unique.  
	 * 
	 * @param element The TreeElement, which shall be changed.
	 * @param newName The new name of the TreeElement, which is a EName.
	 * @return A valid and unique ElementPath for the TreeElement.
	 */
	public ElementPath changeElementPath(TreeElement element, EName newName);

	/**
	 * First set the Trees root instances to 'inactive' and deactivate and
	 * unregister the services from the bundle context, then delete the Trees
	 * ElementTable diary, then delete the Trees ElementTable and TreeClient
	 * and finally deactivate the interface services of the tree aka the Trees
	 * connection services, the diagram links.
	 * 
	 * @throws ActivationException 
	 * @throws ElementTableException 
	 */
	public void shutdownTree() throws ActivationException, ElementTableException;
	
	/**
	 * Get all TreeElements of the Tree by it's type. The type of a tree by default
	 * is named 'GenericTreeElement', whereas in the Workbench a special implementation 
	 * is coded.
	 * 
	 * @param namespace The namespace of the type, which has to be found.
	 * @param type The type amd.
	 * 
	 * @return All matching TreeElements as List>
	 */
	public List<TreeElement> getTreeElementsByType(String namespace, String type);

	/**
	 * Each {@link Tree} should contain an additional set of data in
	 * order to make it usable in various different environments. 
	 * This set of data contains information like:
	 * <ul>
	 * <li>The project home, which is always needed to
	 * start up the specified Tree in some {@link TreeClient}
	 * </li>
	 * <li>The Tree type, which makes it finally necessary 
	 * to distinguish between all types of Trees any 
	 * implementation of any {@link TreeClient} could be
	 * found under</li>
	 * <li>Last let's call it a version, which is rather special but 
	 * could be helpful to handle serialization issues of the Tree
	 * </li>
	 * </ul>
	 * 
	 * @return The complete set of those data wrapped in 
	 * {@link TreeMetaData}.
	 */
	public TreeMetaData getTreeMetaData();
	
	/**
	 * Set the complete {@link TreeMetaData} set that is 
	 * described in the doc of {@link #getTreeMetaData()}.
	 * @param treeMetaData The {@link TreeMetaData} to set.
	 */
	public void setTreeMetaData(TreeMetaData treeMetaData);
}
