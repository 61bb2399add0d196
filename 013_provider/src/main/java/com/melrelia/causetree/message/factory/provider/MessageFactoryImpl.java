/*
 * Provides an OSGi message factory whose instances are each bound to one configuration. On
 * activation it resolves a ValueDefinitionBundle by the configured name, first from the shared
 * MessageConfigCache and otherwise by parsing a JSON resource through the FormatterService. It
 * then applies the configured metadata and keeps the bundle for the instance's lifetime. Every
 * buildMessage variant wraps a ValueBundle based on that definition in a MessageImpl whose type
 * comes from the configured type string. Deactivation drops the definition.
 */
package com.melrelia.causetree.message.factory.provider;

import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageType;
import com.melrelia.causetree.message.factory.api.MessageFactory;
import com.melrelia.common.logging.api.LoggingService;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueBundleCollection;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;
import com.melrelia.valuebundle.core.ValueException;
import com.melrelia.valuebundle.core.ValueTypeException;
import com.melrelia.valuebundle.formatter.api.FormatterService;
import com.melrelia.valuebundle.formatter.api.FormatterServiceException;
import com.melrelia.valuebundle.formatter.api.FormatterType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URI;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With factory = true, each factory configuration creates its own component instance, and REQUIRE
 * means no instance exists without a configuration.
 */
@Designate(ocd = MessageConfig.class, factory = true)
@Component(
        name = "com.melrelia.causetree.message.factory",
        configurationPolicy = ConfigurationPolicy.REQUIRE)
public class MessageFactoryImpl implements MessageFactory {

    private final static Logger logger = LoggerFactory.getLogger(MessageFactoryImpl.class);
    private ValueDefinitionBundle valueDefinitionBundle;
    private String messageTypeName;

    @Reference
    FormatterService formatterService;

    @Reference
    private LoggingService loggingService;

    @Activate
    public void activate(BundleContext bundleContext, MessageConfig config) {

        loggingService.register(bundleContext);

        // The type stays a string and is converted only in buildMessage, so a value that matches
        // no MessageType shows up when a message is built, not here; the default "message" becomes
        // MESSAGE through toUpperCase.
        messageTypeName = config.type();

        logger.info("Created service; name: " + config.name());

        /////////////////////////////////////
        // setup value bundle ///////////////
        /////////////////////////////////////

        try {

            // Failures here, including a null return, fail the activation.
            valueDefinitionBundle = buildValueDefinitionBundle(config);

        } catch (ValueException e) {
            logger.error("ValueException by build ValueDefinitionBundle", e);
            throw new IllegalStateException("Cannot build value definition bundle: " + config.name(), e);
        } catch (ValueTypeException e) {
            logger.error("ValueTypeException by build ValueDefinitionBundle", e);
            throw new IllegalStateException("Cannot build value definition bundle: " + config.name(), e);
        }
        // buildValueDefinitionBundle returns null when the JSON resource is missing or fails to
        // parse, or when the file lacks a bundle with the configured name.
        if (valueDefinitionBundle == null) {
            throw new IllegalStateException("No value definition bundle for: " + config.name());
        }
    }

    @Deactivate
    public void deactivate(MessageConfig config) {
        logger.info("Destroyed service " + config);
        // From here on getValueDefinitionBundle returns null, and the no-map buildMessage variants
        // have no definition to build from.
        valueDefinitionBundle = null;
    }

    ///////////////
    /// methods ///
    ///////////////

    @Override
    public ValueDefinitionBundle getValueDefinitionBundle() {
        return valueDefinitionBundle;
    }

    @Override
    public Message buildMessage(URI sender) {

        // Creates a new ValueBundle from this instance's definition on each call, then delegates
        // so the type conversion happens in one place.
        ValueBundle valueBundle = new ValueBundle(valueDefinitionBundle);

        return buildMessage(sender, valueBundle);
    }

    @Override
    public Message buildMessage(URI sender, ValueBundle valueBundle) {

        // The conversion runs on every call, so each message gets a type from the configuration
        // that activated this instance.
        MessageType messageType = MessageType.valueOf(messageTypeName.toUpperCase());

        return new MessageImpl(messageType, sender, valueBundle);
    }

    @Override
    public Message buildMessage(URI sender, Map<VName, Serializable> dataMap) {

        // The map, keyed by VName, supplies the initial values alongside the definition.
        ValueBundle valueBundle = new ValueBundle(valueDefinitionBundle, dataMap);

        MessageType messageType = MessageType.valueOf(messageTypeName.toUpperCase());

        return new MessageImpl(messageType, sender, valueBundle);
    }

    /////////////////
    /// helpers  ///
    ///////////////

    private ValueDefinitionBundle buildValueDefinitionBundle(MessageConfig config) throws ValueException, ValueTypeException {

        // Resolves the definition by the configured name, preferring the shared cache, and returns
        // null rather than throwing when nothing matches.
        ValueDefinitionBundle valueDefinitionBundle;
        // buildValueName logs an invalid name and returns null instead of throwing.
        VName bundleName = buildValueName(config.name());

        // On a cache hit the file is not read and the block below is skipped, so this
        // configuration's description, version and priority are applied only when its own call
        // loads the file.
        valueDefinitionBundle = MessageConfigCache.INSTANCE.getValueBundleCollection().getValueDefinitionBundle(bundleName);

        if(valueDefinitionBundle == null) {

            String jsonFile = config.jsonfile();
            ValueBundleCollection valueBundleCollection = loadMessageConfigFile(jsonFile);
            if (valueBundleCollection == null) {
                logger.error("No value bundles found at file : " + jsonFile);
                return null;
            }

            // This happens before the name lookup, so the loaded collection reaches the cache even
            // when this configuration's name is absent from it.
            MessageConfigCache.INSTANCE.addValueBundleCollection(valueBundleCollection);

            valueDefinitionBundle = valueBundleCollection.getValueDefinitionBundle(bundleName);

            if(valueDefinitionBundle == null) {
                logger.error("No value definition found for '{}' in file '{}'", bundleName, jsonFile);
                return null;
            }

            // These three values come from the configuration and are set on the definition after
            // it is read from the file.
            valueDefinitionBundle.setDescription(config.description());
            valueDefinitionBundle.setVersionAsString(config.version());
            valueDefinitionBundle.setPriority(config.priority());
        }
        return valueDefinitionBundle;

    }


    private static VName buildValueName(String configName) {

        VName vName;
        try {
            vName = new VName(configName);
        } catch (ValueException e) {
            logger.error("ValueException:", e);
            return null;
        }

        return vName;
    }

    /**
     * Class.getResourceAsStream resolves a name without a leading slash relative to this class's
     * package, so the default jsonfile is looked up inside the provider package.
     */
    private ValueBundleCollection loadMessageConfigFile(String fileName) {

        InputStream inputStream = null;
        BufferedReader reader = null;

        try {

            inputStream = MessageFactoryImpl.class.getResourceAsStream(fileName);

            if (inputStream == null) {
                logger.error("No json config file found for message: " + fileName);
                return null;
            }

            // InputStreamReader without a charset decodes with the platform default encoding.
            reader = new BufferedReader(new InputStreamReader(inputStream));

            StringBuffer inLines = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                // A newline is appended after every line, including the last, so the text passed
                // to the formatter keeps its line breaks.
                inLines.append(line).append("\n");
            }

            // The finally block still closes the reader and stream after this return.
            return formatterService.getValueBundleCollection(FormatterType.JSON, inLines.toString());

        } catch (IOException e) {
            // Both caught exceptions are only logged, and control falls through to the null return
            // below.
            logger.error("IOException", e);
        } catch (FormatterServiceException e) {
            logger.error("FormatterServiceException", e);
        } finally {

            // Closing the reader also closes the wrapped stream; the separate stream close covers
            // a failure after the stream opened but before the reader was created.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    logger.error("Exception by closing reader", e);
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.error("Exception by closing stream", e);
                }
            }
        }

        // Reached only after an IOException or FormatterServiceException has been caught.
        return null;
    }

}
