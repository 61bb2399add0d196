/*
 * Loads key-value settings from classpath resources and expands ${name} or type${name}
 * placeholders in strings. loadProperties returns a Properties object, or null on any failure.
 * convertStringWithVariables resolves a prefixed placeholder through the Properties chosen from
 * propertiesMap and a bare one through variablesMap.
 */
package com.melrelia.causetree.application;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesHelper {

	private static final Logger LOGGER = LoggerFactory.getLogger(PropertiesHelper.class);

	public static Properties loadProperties(String propertyFileName, boolean xml) {
		Properties properties = new Properties();
		try {
			// The lookup is class-relative: a name without a leading slash resolves inside this
			// class's package, and a missing resource returns null here rather than throwing.
			InputStream in = PropertiesHelper.class.getResourceAsStream(propertyFileName);
			if (in == null) {
				LOGGER.error("stream is null");
				return null;
			}
			try {
				if (xml)
					properties.loadFromXML(in);
				else
					properties.load(in);
			} finally {
				// Closing in finally releases the stream even when parsing throws; the catches
				// below then turn any failure into a null result.
				in.close();
			}

			return properties;
		} catch (InvalidPropertiesFormatException ex) {
			LOGGER.error("InvalidPropertiesFormatException: " + ex);
		} catch (IOException ex) {
			LOGGER.error("IOException: " + ex);
		}
		return null;
	}

	public static String convertStringWithVariables(String input, Map<String, String> variablesMap, HashMap<String, Properties> propertiesMap) {
		StringBuffer output = new StringBuffer();
		// Splitting on a literal dollar sign drops every $ from the output. For "Hello ${name}!"
		// the parts are "Hello " and "{name}!", and the second becomes "Bob!" when variablesMap
		// maps name to Bob.
		String[] parts = input.split("[$]");
		for (int c = 0, l = parts.length; c < l; c++) {
			int indexOfLeftParenthesis = parts[c].indexOf("{");
			int indexOfRightParenthesis = parts[c].indexOf("}");
			String value = null;
			if (indexOfRightParenthesis > 0 && indexOfLeftParenthesis >= 0) {
				String varType = parts[c].substring(0, indexOfLeftParenthesis);
				String variable = parts[c].substring(indexOfLeftParenthesis + 1, indexOfRightParenthesis);
				String rest = parts[c].substring(indexOfRightParenthesis + 1, parts[c].length());
				if (!varType.equals("") && propertiesMap.containsKey(varType)) {
					Properties properties = propertiesMap.get(varType);
					if (properties != null) {
						value = (String) properties.get(variable);
						if (value == null) {
							continue;
						}
					}
				} else {
					if (varType.equals("") && variablesMap != null) {
						value = variablesMap.get(variable);
						if (value == null) {
							continue;
						}
					}
				}
				// An unresolved placeholder skips its whole part, so the trailing rest text is
				// dropped as well.
				if (value == null) {
					continue;
				}
				value = value + rest;
			} else {
				value = parts[c];
			}
			output.append(value);
		}
		return output.toString();
	}

}
