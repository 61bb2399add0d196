/*
 * Builds element instances for one element type that an OSGi component configuration describes. On
 * activation the configuration becomes an ElementTypeImpl, and every later call reads it.
 * buildElement creates the element by reflection through ElementInstancer. It then attaches a
 * ConfigHandler that joins the type's static value bundles with the message definitions fetched
 * for all of its outgoing, incoming and request names. Static bundles come from a JSON resource
 * parsed by the formatter service and are stored in ElementConfigCache; after a collection is
 * stored, later calls take it from the cache instead of the file. buildElement and the
 * static-bundle lookup assume activate has run.
 */
package com.melrelia.causetree.element.factory.provider;

import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.factory.api.ElementFactory;
import com.melrelia.causetree.element.factory.api.ElementFactoryException;
import com.melrelia.causetree.element.tree.api.TreeService;
import com.melrelia.causetree.message.api.MessageService;
import com.melrelia.causetree.message.api.MessageServiceException;
import com.melrelia.causetree.message.eventbus.api.MessageEventbusService;
import com.melrelia.common.logging.api.LoggingService;
import com.melrelia.common.system.api.SystemService;
import com.melrelia.common.task.api.TaskService;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.common.utils.SourceType;
import com.melrelia.system.eventbus.api.SystemEventbusService;
import com.melrelia.valuebundle.aliashandler.api.AliasHandlerService;
import com.melrelia.valuebundle.core.ConfigHandler;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundleCollection;
import com.melrelia.valuebundle.core.ValueDefinitionBundleMap;
import com.melrelia.valuebundle.core.ValueException;
import com.melrelia.valuebundle.formatter.api.FormatterService;
import com.melrelia.valuebundle.formatter.api.FormatterServiceException;
import com.melrelia.valuebundle.formatter.api.FormatterType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REQUIRE makes Declarative Services activate this component only when a configuration for this
 * name exists, so activate receives a populated ElementConfig.
 */
@Component(
		name = "com.melrelia.causetree.element.factory",
        configurationPolicy = ConfigurationPolicy.REQUIRE
)
public class ElementFactoryImpl implements ElementFactory {

	private static final Logger logger = LoggerFactory.getLogger(ElementFactoryImpl.class);
	
	@Reference private LoggingService			loggingService;
	
	@Reference public SystemService           	systemService;
	@Reference public FormatterService		   	formatterService;
	@Reference public TreeService				treeService;
	@Reference public MessageService	   		messageService;
	@Reference public MessageEventbusService 	messageEventbusService;
	@Reference public SystemEventbusService 	systemEventbusService;
	@Reference public AliasHandlerService		configService;
	@Reference public TaskService               taskService;

    /**
     * Set once per activation from the component configuration and cleared on deactivation; every
     * factory method reads it, so they depend on the component being active.
     */
    private ElementTypeImpl elementType;
	
	@Activate
    public void activate(final BundleContext bc, final ElementConfig config) {
        // Hands the bundle context to the logging service before the rest of activation runs.
        loggingService.register(bc);
        logger.info("Created service; load element with name: "+config.name());
        elementType = buildElementType(config);
    }
	
	@Deactivate
    public void deactivate(final BundleContext bc, final ElementConfig config) {
        logger.info("Destroyed service " + config);
        // After deactivation getElementType returns null.
        elementType = null;
    }
	
	@Override
    public ElementType getElementType() {
		return this.elementType;
	}

    @Override
    public Element buildElement(ElementPath elementPath) throws ElementFactoryException {
        // Delegates with a null extra object, which makes ElementInstancer pick the three-argument
        // constructor.
        return buildElement(elementPath, null);
    }

	@Override
	public Element buildElement(ElementPath elementPath, Object object) throws ElementFactoryException {

		// Instantiation failures surface here as ElementFactoryException before any value bundles
		// are loaded.
		AElement element = ElementInstancer.instanciate(this, elementType, elementPath, object);
        // get all messages into a StaticValueBundleCollection
        ValueBundleCollection staticValueBundleCollection = getStaticValueBundleCollection();

        // get the definitions of all messages of this element type
        ValueDefinitionBundleMap messageDefinitionMap = null;
        // If the message service fails, the exception is only logged and the ConfigHandler is
        // built with a null definition map, so the element is still returned.
        try {
            messageDefinitionMap = messageService.getValueDefinitionBundleMap(getAllMessages());
        } catch (MessageServiceException ex) {
            logger.info("MessageServiceException", ex);
        }
        ConfigHandler valueHandler = new ConfigHandler(staticValueBundleCollection,
                                                       messageDefinitionMap);

        element.setConfigHandler(valueHandler);

		return element;
	}
	
	/**
	 * Copies the scalar settings straight across. The three name arrays are wrapped in
	 * unmodifiable list views only when non-null and non-empty, so a type configured with none
	 * keeps ElementTypeImpl's empty-set defaults. For example message_out {"a","b"} yields a
	 * read-only view [a, b], while an empty array leaves getOutgoings returning an empty set.
	 */
	private ElementTypeImpl buildElementType (ElementConfig config) {
		ElementTypeImpl elementType = new ElementTypeImpl();
		// sets the type-infos from config
        elementType.setName(config.name());
        elementType.setNamespace(config.namespace());
        elementType.setDescriptionPath(config.description());
        elementType.setVersionAsString(config.version());
        elementType.setClassPath(config.classpath());
        elementType.setRootType (config.root());
        elementType.setSenderType(config.sender());
        elementType.setReceiverType(config.receiver());
        elementType.setActivatableType(config.activatable());
        elementType.setLeafType(config.leaf());

        String[] outgoings = config.message_out();
        if( outgoings != null && outgoings.length > 0)
        	elementType.setOutgoingConnections(Collections.unmodifiableCollection(Arrays.asList(outgoings)));

        String[] incommings = config.message_in();
        if( incommings != null && incommings.length > 0)
        	elementType.setIncommingConnections(Collections.unmodifiableCollection(Arrays.asList(incommings)));

        String[] requests = config.requests();
        if( requests != null && requests.length > 0)
            elementType.setRequests(Collections.unmodifiableCollection(Arrays.asList(requests)));
        
                
        elementType.setStaticConfigFile(config.configfile());
        elementType.setTypeImageName(config.type_image_name());
	    return elementType;
	}
	

	/**
	 * Gets all static value-bundles configured for this element
	 */
    @Override
    public ValueBundleCollection getStaticValueBundleCollection() {
		// Looks up bundles already parsed for this element type; only on a miss is the JSON
		// resource read.
		ValueBundleCollection valueBundles = ElementConfigCache.INSTANCE
				.getValueBundleCollection(elementType);
		if (valueBundles == null) {
			String jsonFile = elementType.getStaticConfigFile();
			if (!jsonFile.isEmpty()) {
				// found file add to config
				valueBundles = loadElementConfigFile(jsonFile);
			}

			// add static config to cache if found
			if (valueBundles != null) {
				ElementConfigCache.INSTANCE.addValueBundleCollection(
						elementType, valueBundles);
			}
		}
		return valueBundles;
	}

	/**
	 * Reads the classpath resource relative to this class's package, or from the classpath root
	 * when the name starts with a slash. It joins the lines with a newline after each and hands
	 * the text to the formatter service as JSON, then marks the resulting collection as a preset
	 * source. Returns null when the resource is absent, reading fails or the formatter rejects the
	 * text; these errors are logged, not thrown.
	 */
	private ValueBundleCollection loadElementConfigFile(String jsonFile) {
		ValueBundleCollection collection;
		InputStream stream = null;
		BufferedReader reader = null;
		try {
			stream = ElementFactoryImpl.class.getResourceAsStream(jsonFile);
			if (stream == null) {
				logger.error("No json config file found for message: "+jsonFile);
				return null;
			}
			reader = new BufferedReader(new InputStreamReader(stream));

			StringBuffer buffer = new StringBuffer();
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops line terminators, so each line gets "\n" back; CRLF input thus
				// reaches the parser with LF endings.
				buffer.append(line + "\n");
			}

			collection = formatterService.getValueBundleCollection(
					FormatterType.JSON, buffer.toString());
			collection.setSource(SourceType.preset);
			return collection;
		} catch (IOException ex) {
			logger.error("IOException", ex);
		} catch (FormatterServiceException ex) {
			logger.error("FormatterServiceException", ex);
		} finally {
			// The reader is closed first; the stream is then closed on its own, which also covers
			// the case where the reader was never created.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
					logger.error("Exception by closing reader", ex);
				}
			}
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ex) {
					logger.error("Exception by closing stream", ex);
				}
			}
		}
		return null;
	}
	
	
    /**
     * Gathers outgoing, incoming and request names into one set of VName for the message service
     * lookup. If a name fails VName construction, the ValueException ends the loops, and the set
     * holds only the names added before it.
     */
    private Set<VName> getAllMessages() {
        Set<VName> messages = new HashSet<VName>();
        try {
            for (String event : elementType.getOutgoings()) {
                messages.add(new VName(event));
            }
            for (String event : elementType.getIncommings()) {
                messages.add(new VName(event));
            }
            for (String event : elementType.getRequests()) {
                messages.add(new VName(event));
            }
        } catch (ValueException e) {
            e.printStackTrace();
        }
        return messages;
    }
	
}
