/*
 * Keeps the latest graphic-info text published on the system event bus. It subscribes to the
 * single graphicinfo topic, and each event on that topic overwrites the stored value with the
 * event's graphicinfo property. The application component reads this value for its callers.
 */
package com.melrelia.causetree.application;

import com.melrelia.system.eventbus.api.SystemReceiver;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraficInfoSystemReceiver implements SystemReceiver {

    /**
     * Logs under the application class's logger, so these messages appear with the application's
     * entries.
     */
    private static final Logger logger = LoggerFactory.getLogger(CaustreeApplication.class);
    private static final String UPDATE_GRAPHIC_INFO = "graphicinfo";
    private String graphicInfo;

    @Override
    public Properties receiveSystemEvent(String topic, Properties properties) {
        logger.info("Event catched - topic: " + topic);
        if (topic.equals(UPDATE_GRAPHIC_INFO)) {
            // An event without this property sets the value back to null.
            graphicInfo = properties.getProperty("graphicinfo");
            logger.info("Event property - " + graphicInfo);
        }
        return null;
    }

    @Override
    public Collection<String> getTopics() {
        return Collections.unmodifiableCollection(Arrays.asList(UPDATE_GRAPHIC_INFO));
    }

    public String getGraphicInfo() {
        return graphicInfo;
    }

    public void setGraphicInfo(String graphicInfo) {
        this.graphicInfo = graphicInfo;
    }

}
