/*
 * Service contract for building messages from a URI, optionally with values given as a ValueBundle
 * or a VName-keyed map, plus access to a value definition bundle.
 */
package com.melrelia.causetree.message.factory.api;

import com.melrelia.causetree.message.api.Message;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;

import java.io.Serializable;
import java.net.URI;
import java.util.Map;

public interface MessageFactory {

	ValueDefinitionBundle getValueDefinitionBundle();

	Message buildMessage(URI messageUri);

	Message buildMessage(URI messageUri, ValueBundle values);

	Message buildMessage(URI messageUri, Map<VName, Serializable> values);

}
