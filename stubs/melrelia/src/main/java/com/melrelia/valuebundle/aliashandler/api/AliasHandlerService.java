// Stub: replaces the maker's library com.melrelia.valuebundle.aliashandler.api (written from the project's callers).
package com.melrelia.valuebundle.aliashandler.api;

import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.ValueBundleCollection;
import java.nio.file.Path;

/**
 * Per-element value files (JSON, see the formatter) at {@code <folder>/values/<element path>.json};
 * the folder is the given one, or the project directory when it is null.
 */
public interface AliasHandlerService {

	/** The element's values, or null if it has no file. */
	ValueBundleCollection getValueBundleCollection(ElementPath path, Path folder);

	/** Merges the values into the element's file and returns what is stored. */
	ValueBundleCollection setValueBundleCollection(ElementPath path, ValueBundleCollection values, Path folder);

	/** Deletes the element's file; false if there was none. */
	boolean deleteValueBundleCollection(ElementPath path, Path folder);

	/** Reads a value file. */
	ValueBundleCollection getValueBundleCollectionFromPath(Path file);
}
