/*
 * Requests an element build over the system event bus and blocks until the matching reply arrives.
 * initiateElementBuilding posts a build-element event tagged with a fresh id and then polls the
 * shared element field. receiveResponse fills that field when a reply carries the same id. Both
 * shared fields are volatile, so the reply thread's writes are seen by the waiting thread.
 */
package com.melrelia.causetree.element.tree.provider;

import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.system.eventbus.api.SystemEventbusService;
import com.melrelia.system.eventbus.api.SystemSender;

import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElementBuildingSystemSender implements SystemSender {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ElementBuildingSystemSender.class);

    private static final String TOPIC = "build-element";
    
    /**
     * Upper bound on polling iterations, each asking for a one-nanosecond sleep, so the real wait
     * depends on the timer's granularity.
     */
    private static final int MAX_SLEEP_TIME = 60000;
    
    private SystemEventbusService systemEventbusService;
    
    private volatile Element element;
    
    /**
     * Id of the request in flight; receiveResponse accepts only replies carrying it.
     */
    private volatile long id;
    
    public ElementBuildingSystemSender(SystemEventbusService systemEventbusService){
        this.systemEventbusService = systemEventbusService;
    }
    
    /**
     * Synchronized so only one request is outstanding at a time, since element and id are single
     * shared slots. receiveResponse is not synchronized, so it can deliver while this method holds
     * the lock. Returns null on timeout, on interruption or for a reply without an element.
     */
    public synchronized Element initiateElementBuilding(Path fileDirectory, ElementType elementType, ElementPath elementPath) {
        // Properties is a Hashtable, so a null argument makes put throw NullPointerException.
        Properties map = new Properties();
        map.put("file-directory", fileDirectory);
        map.put("element-path", elementPath);
        map.put("element-type", elementType);
        
        // Cleared before posting so that a result left from an earlier request cannot end the
        // wait.
        element = null;
        id = System.nanoTime();
        systemEventbusService.postEvent(id, this, TOPIC, map);
        
        // wait until the response has set the element or the limit is reached
        long time = 0;
        while(element == null && time < MAX_SLEEP_TIME) {
            try {
                Thread.sleep(0, 1);
                time++;
            } catch (InterruptedException e) {
                // The interrupt flag is restored and waiting stops, returning whatever element is
                // set by then.
                Thread.currentThread().interrupt();
                break;
            }
        }
        LOGGER.debug("Sleep time (ns): "+time);
        
        return element;
    }

    public boolean receiveResponse(long id, String method, Properties returnMap) {
        // Id 0 and replies meant for any other request are rejected with false.
        if(id == 0 || this.id != id)
            return false;
        
        // A reply without an element stores null, so the waiting loop keeps polling until the
        // limit.
        element = (Element) returnMap.get("element");
        
        return true;
    }
}
