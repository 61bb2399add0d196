/*
 * Service contract for listing element types, looking one up by two strings, building an element
 * from a path, type and parent path (optionally with a build context object), and fetching a
 * type's static value bundle collection.
 */
package com.melrelia.causetree.element.api;

import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.ValueBundleCollection;

import java.nio.file.Path;
import java.util.List;

public interface ElementService {
	List<ElementType> getElementTypes();

	ElementType getElementType(String typeName, String type);

	Element buildElement(Path path, ElementType elementType, ElementPath parentPath)
			throws ElementServiceException;

	Element buildElement(Path path, ElementType elementType, ElementPath parentPath, Object elementBuildContext)
			throws ElementServiceException;

	ValueBundleCollection getStaticValueBundleCollection(ElementType elementType);
}
