// Stub: replaces the maker's library com.melrelia.xmlfastreader (written from the project's callers).
package com.melrelia.xmlfastreader.api;

import java.io.InputStream;
import java.util.Map;

public interface XmlFastReader {

	/**
	 * Streams the XML and collects the attribute values at paths such as "core:root/@name"
	 * (qualified element names from the document root, then the attribute).
	 *
	 * @return path to (occurrence index from 0 to value); a path never found has no entry
	 */
	Map<String, Map<Integer, String>> getValuesFromSAX(InputStream stream, String[] paths) throws XMLFastReaderException;
}
