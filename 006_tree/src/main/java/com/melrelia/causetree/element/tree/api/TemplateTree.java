package com.melrelia.causetree.element.tree.api;

import com.melrelia.common.utils.EName;

import java.util.List;

/**
 * A TemplateTree contains a list of one or more Trees with same or numbered
 * name, which is for trees with multiple instances. This name is calculated from
 * the given Ename.<br>
 * An instance of this interface is provided from the TreeService and can be
 * used to encapsulate stand-alone trees, which are trees that do not work 
 * together with other trees. The typical example for this is the main tree,
 * which is provided from the WorkbenchService. The TreeService is dedicated to
 * build trees of this kind in particular.
 * 
 *
 * @see TreeService
 */
public interface TemplateTree {

	/**
	 * A TemplateTree with multiple flag set to FALSE, actually contains one Tree
	 * instance whereas the name refers to the name, which has been given at the
	 * build command of this TemplateTree.<br>
	 * The other case of multiple is, when the TemplateTree was build with the
	 * multiple flag set to TRUE.<br>
	 * Then for each single Tree the name contains a numbered suffix: [name]_x ,
	 * whereas [name] refers to the name given at the createTree command and x
	 * is the index of the single tree inside TemplateTree.treeList.
	 * 
	 * @return TRUE or FALSE.
	 */
	public boolean isMultiple();	

	/**
	 * Normally the only tree of a TemplateTree instance with multipe == FALSE.
	 * @return The tree.
	 */
	public Tree getTree();
	/**
	 * Get a concrete tree instance of a multiple TemplateTree by it's index.
	 * @param idx The index of type int of the tree.
	 * @return The tree found at this index position. 
	 */
	public Tree getTree(int idx);
	
	/**
	 * Increment one Tree of a multiple TemplateTree.
	 */
	public void incrementTree();
	
	/**
	 * Increment trees of a multiple TemplateTree.
	 * @param num The number of trees the multiple TemplateTree shall be
	 * incremented by. 
	 */
	public void incrementTree(int num);
	
	/**
	 * Decrement one Tree of a multiple TemplateTree.
	 */
	public void decrementTree();
	
	/**
	 * Decrement trees of a multiple TemplateTree. If there are more trees
	 * decremented than available all trees will be cleared. TemplateTree
	 * of this overall decrement case is defined as non-multiple TemplateTree.
	 * @param num The number of trees the multiple TemplateTree shall be
	 * decremented by. 
	 */
	public void decrementTree(int num);
	
	/**
	 * Clears all trees from the TemplateTree.treeList. TemplateTree's with
	 * multiple == TRUE will be switched to non-multiple TemplateTree.
	 */
	public void clear();
	
	/**
	 * Get the associated List of Trees 
	 * @return The tree list of the TemplateTree.
	 */
	public List<Tree> getTrees();
		
	/**
	 * Query the name of the first root TreeElement.
	 * @return The root element name.
	 * @throws ElementTableException Whenever the Trees ElementTable can not be
	 * successfully accessed.
	 */
	public EName getRootName() throws ElementTableException;
	
	/**
	 * Query the built state of the TemplateTree.
	 * @return TRUE if the TemplateTree has been completely built. FALSE if
	 * a Tree build task is going on.
	 */
	public boolean isBuilt();

	/**
	 * Set the TemplateTree isBuilt flag to TRUE. Would normally be used at
	 * the end of a complete Tree build task.
	 */
	public void setBuilt();
}
