/*
 * Builds elements as an OSGi component by handing each request to the registered factory whose
 * element type matches, then attaches static configuration from the alias handler when the type
 * declares it. Activation registers logging and a system-event receiver, which sends build-element
 * events back into buildElement; deactivation unregisters that receiver. Every lookup scans the
 * injected factory list in order and takes the first match, so the type passed in decides which
 * factory runs.
 */
package com.melrelia.causetree.element.provider;

import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementService;
import com.melrelia.causetree.element.api.ElementServiceException;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.factory.api.ElementFactory;
import com.melrelia.causetree.element.factory.api.ElementFactoryException;
import com.melrelia.common.logging.api.LoggingService;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.system.eventbus.api.SystemEventbusService;
import com.melrelia.valuebundle.aliashandler.api.AliasHandlerException;
import com.melrelia.valuebundle.aliashandler.api.AliasHandlerService;
import com.melrelia.valuebundle.core.ValueBundleCollection;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides ElementService
 *
 */
@Component(name = "com.melrelia.causetree.element")
public class ElementServiceImpl implements ElementService {

    private static final Logger logger = LoggerFactory.getLogger(ElementServiceImpl.class);

    /**
     * Holds at least one factory, injected by the runtime; it is declared volatile, so each scan
     * reads the most recently assigned list reference.
     */
    @Reference(name = "com.melrelia.causetree.element.factory", service = ElementFactory.class, cardinality = ReferenceCardinality.AT_LEAST_ONE)
    private volatile List<ElementFactory> elementFactoryList;

    @Reference
    private LoggingService loggingService;

    @Reference
    public SystemEventbusService systemEventbusService;

    @Reference
    public AliasHandlerService configService;

    /**
     * Created in activate and cleared in deactivate; the null check there lets deactivate run
     * safely even when no receiver was ever assigned.
     */
    private ElementServiceSystemReceiver receiver;

    @Activate
    public void activate(BundleContext bc) {
        // Registers logging with this bundle's context before the receiver exists, so logging is
        // set up before any event can trigger a build.
        loggingService.register(bc);
        logger.info("Created service");
        receiver = new ElementServiceSystemReceiver(this);
        // From here on, build-element events on the system event bus call buildElement on this
        // instance.
        systemEventbusService.registerReceiver(receiver);
    }

    @Deactivate
    public void deactivate() {
        if (receiver != null) {
            systemEventbusService.unregisterReceiver(receiver);
            receiver = null;
        }
        logger.info("Delete service");
    }

    @Override
    public Element buildElement(Path fileDirectory, ElementType elementType, ElementPath elementPath) throws ElementServiceException {
        // Delegates with a null extra object, so the factory builds from the element path alone.
        return buildElement(fileDirectory, elementType, elementPath, null);
    }

    @Override
    public Element buildElement(Path fileDirectory, ElementType elementType, ElementPath elementPath, Object object) throws ElementServiceException {
        // When no factory handles elementType, this is null, and the method returns null without
        // loading any configuration.
        ElementFactory elementFactory = getElementFactory(elementType);

        Element element = null;
        if (elementFactory != null) {
            try {
                element = elementFactory.buildElement(elementPath, object);
            } catch (ElementFactoryException ex) {
                // Wraps the factory failure, keeping it as the cause, so callers only need to
                // handle ElementServiceException.
                throw new ElementServiceException("Exception by build element", ex);
            }
            // Only types that declare static configs get a bundle collection, looked up by element
            // path within fileDirectory; a null collection leaves the element's config handler
            // unchanged.
            if (elementType.hasStaticConfigs()) {
                try {
                    ValueBundleCollection configValueBundleCollection = configService.getValueBundleCollection(elementPath, fileDirectory);
                    if (configValueBundleCollection != null) {
                        logger.debug("Add config bundle collection to element");
                        element.getConfigHandler().setValueBundleCollection(configValueBundleCollection);
                    }
                } catch (AliasHandlerException ex) {
                    throw new ElementServiceException("AliasHandlerException", ex);
                }
            }
        }
        return element;
    }

    @Override
    public ElementType getElementType(String namespace, String name) {
        // Returns the type of the first factory, in list order, whose name equals name, or null
        // when none matches.
        for (ElementFactory factory : elementFactoryList) {
            ElementType elementType = factory.getElementType();
            if (elementType.getName().equals(name)) {
                return elementType;
            }
        }
        return null;
    }

    @Override
    public ValueBundleCollection getStaticValueBundleCollection(ElementType elementType) {
        // Uses the same first-match lookup as buildElement.
        ElementFactory elementFactory = getElementFactory(elementType);
        return elementFactory.getStaticValueBundleCollection();
    }

    private ElementFactory getElementFactory(ElementType type) {
        for (ElementFactory elementFactory : elementFactoryList) {
            // Uses equals, so the type passed in must equal the factory's own type, for example
            // one taken from getElementTypes or getElementType.
            if (elementFactory.getElementType().equals(type)) {
                return elementFactory;
            }
        }
        return null;
    }

    @Override
    public List<ElementType> getElementTypes() {
        List<ElementType> elementTypeList = new ArrayList<>();
        for (ElementFactory factory : elementFactoryList) {
            elementTypeList.add(factory.getElementType());
        }
        // Uses ElementType's natural ordering, so the result order does not depend on the order in
        // which factories were injected.
        Collections.sort(elementTypeList);
        return elementTypeList;
    }
}
