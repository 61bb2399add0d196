// Stub: replaces the maker's library com.melrelia.valuebundle.formatter.api (written from the project's callers).
package com.melrelia.valuebundle.formatter.api;

import com.melrelia.valuebundle.core.ValueBundleCollection;

/** Value bundle collections to and from text (the JSON format is described in the README). */
public interface FormatterService {

	ValueBundleCollection getValueBundleCollection(FormatterType type, String text) throws FormatterServiceException;

	/** One JSON object; pretty-printed if {@code pretty}. */
	String getString(FormatterType type, ValueBundleCollection values, boolean pretty);
}
