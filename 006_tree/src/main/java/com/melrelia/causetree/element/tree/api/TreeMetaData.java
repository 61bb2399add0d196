package com.melrelia.causetree.element.tree.api;

import java.nio.file.Path;

/**
 * A container of several entities, which are important 
 * information of a {@link Tree}. For a {@link Tree} 
 * is independent of a {@link TreeClient} it may make 
 * sense to store some additional information directly
 * within the {@link Tree}.
 */
public interface TreeMetaData {

	/**
	 * Get the project home where the {@link Tree} has been
	 * initially been created. At the moment there is only a consideration
	 * of one overall project home path, but there could be as well a more
	 * better approach with a dynamic set of paths. But at the moment 
	 * there is now way to handle such a list.
	 * 
	 * @return The project home path.
	 */
	public Path getProjectHome();

	/**
	 * Use this 'assisted-lambda' to copy a special implmentation of the
	 * {@link TreeMetaData} interface. This will be necessary in order
	 * to load the data into a {@link Tree} once deserialization of the 
	 * {@link Tree} has happened.
	 * 
	 * @return Copy of this {@link TreeMetaData} as 'supplier-pattern'.
	 */
	public TreeMetaData copy();

	/**
	 * Calcuate the relative path of a given path.
	 * 
	 * @param path The path to be relativated.
	 * @return The relative path.
	 */
	public Path getRelativePath(Path path);
	
	/**
	 * Make all pathes of a leaf element absolute in order to handle 
	 * internal pathes of this element in a valid way. Not absolutate pathes
	 * can be used at import operations, but not when the {@link Tree} is loaded
	 * and used.
	 * 
	 * @param path The list of array path elements 
	 * @return Absolutate pathes to be used in {@link TreeElement TreeElements}.
	 */
	public Path[] getAbsolutePathes(Path[] path);
	
	/**
	 * Make given path absolute to be used in other methodes than any
	 * {@link TreeElement#getAllFiles()}.
	 * 
	 * @param path The path to be made absolute.
	 * @return Absolutate of the path to be used in {@link Tree Tree branches}.
	 */
	public Path getAbsolutePath(Path path);

}
