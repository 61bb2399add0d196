package com.melrelia.causetree.message.eventbus.api;

import java.net.URI;

/**
 * A {@link DestinationListener} provides callback methods that are called when a destination
 * is registered or deregistered for a specific {@link MessageReceiver}
 */
public interface DestinationListener {

    /** Returns the {@link com.melrelia.common.utils.DestinationType} supported by this {@link DestinationListener} */
    com.melrelia.common.utils.DestinationType getDestinationType();

    /**
     * Method called when a specific destination is registered for a {@link MessageReceiver}
     * 
     * @param destination the destination that has been added
     */
    void destinationAdded(URI destination);
    
    
    /**
     * Method called when a specific destination is deregistered for a {@link MessageReceiver}
     * 
     * @param destination the destination that has been removed
     */
    void destinationRemoved(URI destination);
}
