// Stub: replaces the maker's library com.melrelia.xmlfastreader (written from the project's callers).
package com.melrelia.xmlfastreader.provider;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.osgi.service.component.annotations.Component;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.melrelia.xmlfastreader.api.XMLFastReaderException;
import com.melrelia.xmlfastreader.api.XmlFastReader;

@Component(immediate = true)
public class XmlFastReaderImpl implements XmlFastReader {

	@Override
	public Map<String, Map<Integer, String>> getValuesFromSAX(InputStream stream, String[] paths)
			throws XMLFastReaderException {
		Map<String, Map<Integer, String>> result = new HashMap<>();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.newSAXParser().parse(stream, new DefaultHandler() {
				private final StringBuilder current = new StringBuilder();

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					current.append(current.length() == 0 ? "" : "/").append(qName);
					for (String path : paths) {
						int at = path.lastIndexOf("/@");
						String value = at < 0 ? null : attributes.getValue(path.substring(at + 2));
						if (value != null && path.substring(0, at).replaceFirst("^/", "").contentEquals(current)) {
							Map<Integer, String> values = result.computeIfAbsent(path, p -> new HashMap<>());
							values.put(values.size(), value);
						}
					}
				}

				@Override
				public void endElement(String uri, String localName, String qName) {
					current.setLength(Math.max(0, current.length() - qName.length() - 1));
				}
			});
		} catch (ParserConfigurationException | SAXException | IOException ex) {
			throw new XMLFastReaderException("cannot read XML", ex);
		}
		return result;
	}
}
