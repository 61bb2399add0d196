/*
 * Loads and deletes a template tree through two parameterless operations.
 */
package com.melrelia.causetree.element.api;

public interface TreeLoader {
	public void loadTemplateTree();

	public void deleteTemplateTree();
}
