/*
 * Implements the message service as an OSGi Declarative Services component holding a list of
 * injected MessageFactory services, each tied to one value definition bundle. A build takes the
 * bundle name from the definition or the value bundle. It then scans the factory list for the
 * first factory whose bundle has an equal name and delegates to it. Definition lookups scan the
 * same list, and an unmatched name ends in MessageServiceException.
 */
package com.melrelia.causetree.message.provider;

import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageService;
import com.melrelia.causetree.message.api.MessageServiceException;
import com.melrelia.causetree.message.factory.api.MessageFactory;
import com.melrelia.common.logging.api.LoggingService;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;
import com.melrelia.valuebundle.core.ValueDefinitionBundleMap;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = "com.melrelia.causetree.message")
public class MessageServiceImpl  implements MessageService {

	private static final Logger logger = LoggerFactory.getLogger(MessageServiceImpl.class);
	
	/**
	 * AT_LEAST_ONE means the component is only satisfied while a factory service is available, so
	 * the list is not empty once activated; volatile makes any list the framework assigns visible
	 * to other threads.
	 */
	@Reference(name="com.melrelia.causetree.message.factory", 
			   service=MessageFactory.class, 
			   cardinality=ReferenceCardinality.AT_LEAST_ONE) 
	private volatile List<MessageFactory> messageFactoryList;

	@Reference
	private LoggingService loggingService;

	@Activate
	public void activate(BundleContext context, Map<String, Object> config) {
		// Activation runs after the references are bound, so loggingService is set by the time
		// register is called.
		loggingService.register(context);
		logger.info("Created service: " +config);
	}

	@Deactivate
	public void deactivate(BundleContext context, Map<String, Object> config) {
		logger.info("Destroyed service " + config);
	}
	
	
	
	@Override
	public Message buildMessage(URI senderAddress, ValueDefinitionBundle definition, Map<VName, Serializable> values) throws MessageServiceException {
		
		// Routing keys on the definition's name only; if two factories share a name, the first in
		// list order wins.
		MessageFactory messageFactory = getMessageFactory(definition.getName());
		// The caller's definition object is not passed on; the chosen factory builds with its own
		// bundle and these values.
		return messageFactory.buildMessage(senderAddress, values);
	}

	@Override
	public Message buildMessage(URI senderAddress, ValueBundle data) throws MessageServiceException {
		// The name comes from the value bundle's own definition; a null data argument fails with
		// NullPointerException before any lookup.
		MessageFactory messageFactory = getMessageFactory(data.getValueDefinitionBundle().getName());
		return messageFactory.buildMessage(senderAddress, data);
	}

	@Override
	public Message buildMessage(URI senderAddress, ValueDefinitionBundle definition) throws MessageServiceException {
		MessageFactory messageFactory = getMessageFactory(definition.getName());
		return messageFactory.buildMessage(senderAddress);
	}

	@Override
	public ValueDefinitionBundle getValueDefinitionBundle(VName name) throws MessageServiceException {
		
		// Linear scan with the first match returned: with factories for A and B, a request for B
		// checks A, then returns B's bundle instance, not the caller's.
		for (MessageFactory messageFactory : messageFactoryList) {
			ValueDefinitionBundle valueDefinitionBundle = messageFactory.getValueDefinitionBundle();
			if (valueDefinitionBundle.getName().equals(name)) {
				return valueDefinitionBundle;
			}
		}
		throw new MessageServiceException("No value definition bundle found for name '"+name+"'");
	}

	@Override
	public ValueDefinitionBundleMap getValueDefinitionBundleMap(Set<VName> names) throws MessageServiceException {
		
		ValueDefinitionBundleMap valueDefinitionMap = new ValueDefinitionBundleMap();
		// Names are resolved one by one, so a single unknown name throws and drops the partly
		// filled map; an empty set yields an empty map.
		for (VName vName : names) {
			ValueDefinitionBundle valueDefinitionBundle = getValueDefinitionBundle(vName);
			valueDefinitionMap.addValueDefinitionBundle(valueDefinitionBundle);
		}
		return valueDefinitionMap;
	}

	/**
	 * Shared by all three buildMessage overloads; matching relies on VName.equals against each
	 * factory's bundle name.
	 */
	private MessageFactory getMessageFactory(VName valueDefinitionBundleName) throws MessageServiceException {
		for (MessageFactory messageFactory : messageFactoryList) {
			if (messageFactory.getValueDefinitionBundle().getName().equals(valueDefinitionBundleName)) {
				return messageFactory;
			}
		}
		throw new MessageServiceException("No message factory found for value definition bundle '"+valueDefinitionBundleName+"'");
	}

	@Override
	public List<ValueDefinitionBundle> getValueDefinitionBundles() {
		// A new list is built on each call in factory order, so changing it does not touch
		// messageFactoryList.
		List<ValueDefinitionBundle> messageList = new ArrayList<>();
		for (MessageFactory messageFactory : messageFactoryList) {
			messageList.add(messageFactory.getValueDefinitionBundle());
		}
		return messageList;
	}
}
