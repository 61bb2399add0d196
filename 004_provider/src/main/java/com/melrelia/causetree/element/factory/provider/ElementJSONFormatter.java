/*
 * Serializes a tree element, and recursively through each child's getAsJSON its whole subtree,
 * into a compact JSON object with type, name, index and path fields and an optional children
 * array.
 */
package com.melrelia.causetree.element.factory.provider;

import com.melrelia.causetree.element.api.TreeConnection;
import com.melrelia.causetree.element.api.TreeElement;
import com.melrelia.valuebundle.core.ValueTypeException;

import java.util.Collection;
import java.util.Iterator;

public class ElementJSONFormatter extends AElementFormatter {
	
	public ElementJSONFormatter (TreeElement treeElement) {
		super(treeElement);
	}


	@Override
	String getAsString () throws ValueTypeException{
		StringBuilder json = new StringBuilder();
		json.append("{");
		json.append("\"type\":\""+element.getElementType().getName()+"\",");
		json.append("\"name\":\""+escapeJSON(element.getName().toString())+"\",");
		json.append("\"index\":"+treeElement.getIndex()+",");
		json.append("\"path\":\""+escapeJSON(element.getTreeElement().getElementPath().toString())+"\"");
		getChildrenAsJSON(json);
		
		json.append("}");
		return json.toString();
	}

	private static String escapeJSON(String value) {
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray()) {
			if (c == '"' || c == '\\')
				escaped.append('\\').append(c);
			else if (c < 0x20)
				escaped.append(String.format("\\u%04x", (int) c));
			else
				escaped.append(c);
		}
		return escaped.toString();
	}

	private void getChildrenAsJSON(StringBuilder json) throws ValueTypeException {
		Collection<TreeConnection> toChildConnections = treeElement.getChildConnections();
		// The children key is left out for an element with no child connections rather than
		// written as an empty array; the hasNext check puts commas only between entries.
		if( !toChildConnections.isEmpty()){
			json.append(",\"children\":");
			json.append("[");
			Iterator <TreeConnection> treeConnections = toChildConnections.iterator();
			while (treeConnections.hasNext()){
				TreeElement child = treeConnections.next().getChild();
				json.append(child.getAsJSON());
				if (treeConnections.hasNext())
					json.append(",");
			}
			json.append("]"); 
		}
	}

}
