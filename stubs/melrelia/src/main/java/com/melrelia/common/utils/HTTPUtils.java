// Stub: replaces the maker's library com.melrelia.common.utils (written from the project's callers).
package com.melrelia.common.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Reads one HTTP/1.1 request and splits its query. */
public final class HTTPUtils {

	private HTTPUtils() {
	}

	/**
	 * Reads request line, headers and body. Keys: "method", "query" (the request target), each
	 * header by name (looked up ignoring case) and "content" (the body, if any). An empty request
	 * gives an empty map.
	 */
	public static Map<String, String> getHeaderParams(BufferedReader reader) throws IOException {
		Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		String line = reader.readLine();
		if (line == null || line.isEmpty())
			return params;
		String[] request = line.split(" ");
		params.put("method", request[0]);
		params.put("query", request.length > 1 ? request[1] : "");
		while ((line = reader.readLine()) != null && !line.isEmpty()) {
			int i = line.indexOf(':');
			if (i > 0)
				params.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
		}
		String length = params.get("Content-Length");
		if (length != null) {
			// Content-Length counts UTF-8 bytes; the reader gives chars.
			long bytes = Long.parseLong(length.trim());
			StringBuilder content = new StringBuilder();
			int c;
			while (bytes > 0 && (c = reader.read()) >= 0) {
				content.append((char) c);
				bytes -= c < 0x80 ? 1 : c < 0x800 || Character.isSurrogate((char) c) ? 2 : 3;
			}
			params.put("content", content.toString());
		}
		return params;
	}

	/** URL-decoded parameters of the part after '?'; repeated keys keep their order. */
	public static Map<String, List<String>> getQueryParams(String query) throws HTTPUtilsException {
		Map<String, List<String>> params = new LinkedHashMap<>();
		int q = query.indexOf('?');
		if (q < 0)
			return params;
		try {
			for (String pair : query.substring(q + 1).split("&")) {
				if (pair.isEmpty())
					continue;
				int i = pair.indexOf('=');
				String key = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
				String value = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
				params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
			}
		} catch (IllegalArgumentException ex) {
			throw new HTTPUtilsException("malformed query: " + query, ex);
		}
		return params;
	}
}
