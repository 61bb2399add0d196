/*
 * Declares how callers find value definition bundles by name and build messages from a sender URI.
 * A message can be built from a bare definition, from a filled value bundle, or from a definition
 * plus a map of values keyed by VName. Lookups and builds that cannot resolve a name report it
 * through MessageServiceException.
 */
package com.melrelia.causetree.message.api;

import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;
import com.melrelia.valuebundle.core.ValueDefinitionBundleMap;

import java.io.Serializable;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface MessageService {
	
	public List<ValueDefinitionBundle> getValueDefinitionBundles();
	
	public ValueDefinitionBundle getValueDefinitionBundle(VName name) throws MessageServiceException;
	
	/**
	 * Gathers the bundles for several names into one map; the result has one entry per name that
	 * resolves.
	 */
	public ValueDefinitionBundleMap getValueDefinitionBundleMap(Set<VName> names) throws MessageServiceException;
		
	public Message buildMessage(URI senderAddress, ValueDefinitionBundle definition) throws MessageServiceException;
	
	public Message buildMessage(URI senderAddress, ValueBundle data) throws MessageServiceException;
	
	public Message buildMessage(URI senderAddress, ValueDefinitionBundle definition, Map<VName, Serializable> values) throws MessageServiceException;
	
}
