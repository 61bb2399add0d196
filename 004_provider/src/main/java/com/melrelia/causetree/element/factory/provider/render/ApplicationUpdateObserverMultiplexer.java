/*
 * Fans one ApplicationUpdateObserver callback stream out to many observers held in a map by string
 * key. Observers can be added and removed one at a time or as a whole map. Every method
 * synchronizes on the instance, so map changes and dispatch never interleave. updateSceneGraph
 * forwards only while the active flag is set, and that flag starts false, so setActive(true) is
 * needed before updates reach observers. appShutdown forwards regardless of the flag.
 */
package com.melrelia.causetree.element.factory.provider.render;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.j3d.aviatrix3d.ApplicationUpdateObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationUpdateObserverMultiplexer implements ApplicationUpdateObserver {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationUpdateObserverMultiplexer.class);
    /**
     * The observers of this multiplexer's render element.
     */
    private Map<String, ApplicationUpdateObserver> applicationUpdateObserverMap = new HashMap<String, ApplicationUpdateObserver>();
    private boolean active;

    public ApplicationUpdateObserverMultiplexer() {
    }

    /**
     * The first observer stored for a key wins; later adds with that key are ignored. The observer
     * must be non-null because its toString is logged.
     */
    public synchronized void addApplicationUpdateObserver(String key, ApplicationUpdateObserver observer) {
        LOGGER.debug("setApplicationUpdateObserver:" + observer.toString());
        if (!applicationUpdateObserverMap.containsKey(key)) {
            applicationUpdateObserverMap.put(key, observer);
        }
    }

    /**
     * Removal goes by key alone. The observer argument is only logged, so it need not match the
     * stored one.
     */
    public synchronized void removeApplicationUpdateObserver(String key, ApplicationUpdateObserver observer) {
        LOGGER.debug("removeApplicationUpdateObserver:" + observer.toString());
        if (applicationUpdateObserverMap.containsKey(key)) {
            applicationUpdateObserverMap.remove(key);
        }
    }

    /**
     * Unlike the single add, putAll replaces observers already stored under the same keys.
     */
    public synchronized void addApplicationUpdateObserver(Map<String, ApplicationUpdateObserver> observerMap) {
        LOGGER.debug("setApplicationUpdateObserver:" + observerMap.toString());
        applicationUpdateObserverMap.putAll(observerMap);
    }

    /**
     * Only the keys of the given map matter; its observer values are not compared.
     */
    public synchronized void removeApplicationUpdateObserver(Map<String, ApplicationUpdateObserver> observerMap) {
        LOGGER.debug("removeApplicationUpdateObserver:" + observerMap.toString());
        Map.Entry<String, ApplicationUpdateObserver> entry = null;
        for (Iterator<Map.Entry<String, ApplicationUpdateObserver>> iter = observerMap.entrySet().iterator(); iter.hasNext();) {
            entry = iter.next();
            applicationUpdateObserverMap.remove(entry.getKey());
        }
    }

    @Override
    public synchronized void appShutdown() {
        LOGGER.debug("appShutdown");
        for (ApplicationUpdateObserver observer : applicationUpdateObserverMap.values()) {
            observer.appShutdown();
        }
    }

    @Override
    public synchronized void updateSceneGraph() {
        // While inactive, updates are dropped rather than queued.
        if (active) {
            for (ApplicationUpdateObserver observer : applicationUpdateObserverMap.values()) {
                observer.updateSceneGraph();
            }
        }
    }

    public synchronized boolean isActive() {
        LOGGER.debug("is ApplicationUpdateObserver active: " + active);
        return active;
    }

    public synchronized void setActive(boolean active) {
        LOGGER.debug("set ApplicationUpdateObserver active: " + active);
        this.active = active;
    }

    public synchronized void clear() {
        LOGGER.debug("clear ApplicationUpdateObserver");
        applicationUpdateObserverMap.clear();
    }
}
