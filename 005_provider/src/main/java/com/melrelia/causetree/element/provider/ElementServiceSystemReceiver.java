/*
 * Connects the system event bus to ElementServiceImpl. For the build-element topic it reads the
 * directory, type and path from the event properties, builds the element with no extra object, and
 * returns the same properties with the result added under the key element.
 */
package com.melrelia.causetree.element.provider;

import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementServiceException;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.system.eventbus.api.SystemReceiver;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

/**
 * This class provides SystemReceiver
 *
 */
public class ElementServiceSystemReceiver implements SystemReceiver {

    private final static String TOPIC = "build-element";

    private ElementServiceImpl elementService;

    public ElementServiceSystemReceiver(ElementServiceImpl elementService) {
        this.elementService = elementService;
    }

    @Override
    public Properties receiveSystemEvent(String topic, Properties properties) {
        // Any other topic yields null, and so does a failed build.
        if (TOPIC.equals(topic)) {
            try {
                // The values are cast directly, so the sender must store a Path, an ElementType
                // and an ElementPath under these keys.
                Path fileDirectory = (Path) properties.get("file-directory");
                ElementType elementType = (ElementType) properties.get("element-type");
                ElementPath elementPath = (ElementPath) properties.get("element-path");
                Element element = elementService.buildElement(fileDirectory, elementType, elementPath);
                properties.put("element", element);
                return properties;
            } catch (ElementServiceException ex) {
                // The failure is only printed to standard error and then falls through to the null
                // return.
                ex.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public Collection<String> getTopics() {
        // Advertises build-element as the only topic this receiver handles.
        return Collections.unmodifiableCollection(Arrays.asList(TOPIC));
    }

}
