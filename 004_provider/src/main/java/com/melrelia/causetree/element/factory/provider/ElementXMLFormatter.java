/*
 * Serializes a tree element and its subtree as XML, after first asking the element to save itself.
 * Each element becomes a namespace:name tag with an escaped name attribute. The tag holds a
 * core:messages block for its sender and then receiver connections, followed by the children's
 * getAsXML output in connection order. Only the root output starts with an XML declaration, and
 * lines end with carriage returns.
 */
package com.melrelia.causetree.element.factory.provider;

import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.api.MessageConnection;
import com.melrelia.causetree.element.api.TreeConnection;
import com.melrelia.causetree.element.api.TreeElement;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueTypeException;

import java.util.Collection;
import java.util.Iterator;

public class ElementXMLFormatter extends AElementFormatter {
	
	private static final String OUTPUT_CHARSET = "UTF-8";
	
	public ElementXMLFormatter (TreeElement treeElement) {
		super(treeElement);
	}

	@Override
	String getAsString () throws ValueTypeException{
		// Saving happens before any field is read, so the output reflects the element's state
		// after saveElement.
		element.saveElement();
		ElementType elementType = element.getElementType();
		
		StringBuilder xml = new StringBuilder();
		if (treeElement.isRoot())
			xml.append("<?xml version=\"1.0\" encoding=\""
					+ OUTPUT_CHARSET + "\"?>\r");
		xml.append("<");
		xml.append(elementType.getNamespace());
		xml.append(":");
		xml.append(elementType.getName());
		xml.append(" ");
		xml.append("name=");
		xml.append("\"" + escapeXml(element.getName()) + "\" ");			//put value in tag name
		xml.append(">\r");

		getMessageConnectionsAsXML(xml);
		getChildrenAsXML(xml);
		
		xml.append("</");
		xml.append(elementType.getNamespace());
		xml.append(":");
		xml.append(elementType.getName());
		xml.append(">");
		xml.append("\r");
		return xml.toString();
	}

	/**
	 * Ampersands are replaced first so the entities produced by later replacements are not escaped
	 * again: a&b<c becomes a&amp;b&lt;c, not a&amp;b&amp;lt;c. String.valueOf turns a null value
	 * into the text null.
	 */
	private static String escapeXml(Object value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	private void getChildrenAsXML(StringBuilder xml) throws ValueTypeException {
		Collection<TreeConnection> toChildConnections = treeElement.getChildConnections();
		Iterator <TreeConnection> treeConnections = toChildConnections.iterator();
		while (treeConnections.hasNext()){
			TreeElement child = treeConnections.next().getChild();
			xml.append(child.getAsXML());
		}
	}		

	/**
	 * The block is written even when there are no connections, giving an empty core:messages
	 * element.
	 */
	private void getMessageConnectionsAsXML(StringBuilder xml) {
		xml.append("<core:messages>");
		
		Collection <MessageConnection> fromSenderConnections = treeElement.getSenderConnections();
		Iterator <MessageConnection> senderConnections = fromSenderConnections.iterator();
		while (senderConnections.hasNext()){
			MessageConnection connection = senderConnections.next();
			getConnectionAsXML(xml, connection);
		}
		
		Collection <MessageConnection> toReceiverConnections = treeElement.getReceiverConnections();
		Iterator <MessageConnection> receiverConnections = toReceiverConnections.iterator();
		while (receiverConnections.hasNext()){
			MessageConnection connection = receiverConnections.next();
			getConnectionAsXML(xml, connection);
		}
		xml.append("</core:messages>");
	}

	/**
	 * Names are comma-joined with no trailing comma: a, b, c gives "a,b,c". The connection's
	 * destination becomes the element text.
	 */
	private void getConnectionAsXML(StringBuilder xml, MessageConnection connection) {
		xml.append("<core:message names=\"");
		Collection<VName> messages = connection.getActivatedMessages();
		Iterator <VName> it = messages.iterator();
		// With no activated messages the loop never runs and the attribute is empty, names="".
		int c = 0;
		while (it.hasNext()){
			VName message = it.next();
			if( c < messages.size()-1){
				xml.append(message+",");
			} else xml.append(message);
			c++;
		}
		
		xml.append("\">");
		String path = connection.getDestination().toString();
		xml.append(escapeXml(path)+"</core:message>");
	}

}
