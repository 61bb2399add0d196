package com.melrelia.causetree.element.tree.api;

import com.melrelia.common.utils.EName;

import java.nio.file.Path;

/**
 * This service offers the most basic Tree functionality - build standalone
 * trees for which no other trees depend on. This kind of Trees are organized
 * as lists of Trees by a TemplateTree. Each instance of TemplateTree contains
 * exactly one Tree if created with multipe flag set to false or several Trees
 * if the flag is set to true. The built Trees will be hold by the Service and
 * can be soley assigned to it.
 * 
 * The Contract that this Service has to fulfill is to provide the instrumentarium
 * to decide what will eventually happen with a Tree. Because this Service does
 * not offer much for the usage in other applications because all operations 
 * of this Service are quite low level access operations. For bigger or higher
 * level Tree operation and the needed considerations by the requirements of
 * other Services please take a look on the TreeRegistrationService
 * and it's corresponding implementation.
 * 
 * 
 */

public interface TreeService {

	/**
	 * Build a new TemplateTree as list of Trees by it's rootName plus index 
	 * for each Tree, if a list instead of single instance of a Tree will be
	 * created. The number of list elements is eventually given by the system
	 * or simply by the number of the last used rootName index plus one.
	 * @param rootName The root element name of all the Trees contained in the
	 * list.
	 * @param multiple Flag to determine if the List will contain all Trees
	 * or only one Tree is the single instance.
	 * @return The instance of the built TemplateTree for the caller.
	 */
	public TemplateTree buildTemplateTree(EName rootName, boolean multiple);
	
	/**
	 * Query the TemplateTree by it's name aka. by the root TreeElements name.
	 * @param rootName The names of a root element of a possible existing Tree of
	 * the TemplateTree.
	 * @return The TemplateTree found in the system or null otherwise.
	 */
	public TemplateTree getTemplateTree(EName rootName);

	/**
	 * Rename the root name of the TemplateTree. This will not rename any TreeElements!
	 * @param oldName The old EName of the TemplateTree.
	 * @param newName The new EName of the TemplateTree.
	 * @return TRUE if the TemplateTree was able to be renamed, FALSE otherwise.
	 */
	public boolean renameTemplateTree(EName oldName, EName newName);

	/**
	 * Save the single Tree or all Trees of the list of Trees inside the 
	 * TemplateTree by given rootName. The given Path is the directory
	 * AND NOT FILE, where all exported Tree files oot files will be added.
	 * Note that this overwrites all Trees or the Tree from the Elements file.
	 * Because every Tree has it's view stored at the different file the names
	 * of each tree will not be conserved.
	 * when first root instance has the same name, it will be cast to iteration.
	 * @param rootName The root name to the Tree root instance of the TemplateTree,
	 * which will be exported.
	 * @param basePath The Path to the target directory where the new Treeinto.treefile
	 * and it's TreeViewport files shall be saved.
	 * 
	 * @throws TreeServiceException On any problem accessing the save Path or deleting, creation etc on GIT
	 * of the old or new Treefiles.
	 */
	public void saveTemplateTree(EName rootName, Path basePath) throws TreeServiceException;

	/**
	 * Delete the TemplateTree from the system.
	 * @param rootName The rootName of the TemplateTree model.
	 * @return TRUE if the TemplateTree was deleted, FALSE if an error has occured.
	 * @throws TreeServiceException In cases where the files of the project can not be changed properly on the HDD or JGIT
	 * to remove all configTrees and classes from the project.
	 */
	public boolean deleteTemplateTree(EName rootName) throws TreeServiceException;
	
	/**
	 * Query the existence of the TemplateTree in the TreeService.
	 * @param rootName The root name to the Tree root instance of the TemplateTree,
	 * which will be exported.
	 * @return TRUE if TemplateTree exists in the Service otherwise FALSE. 
	 */
	public boolean hasTemplateTree(EName rootName);
	
}
