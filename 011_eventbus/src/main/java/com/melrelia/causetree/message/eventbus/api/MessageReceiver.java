package com.melrelia.causetree.message.eventbus.api;

import com.melrelia.causetree.message.api.Message;

import java.net.URI;

/**
 * Interface for a {@link MessageReceiver}.
 * <br>
 * Objects that implement this interface can receive Messages of a particular destination type
 * when registered as service type {@link MessageReceiver} and as service property 'destination'
 * with the URI value of the destination.
 */
public interface MessageReceiver {
    
    /** Returns the {@link com.melrelia.common.utils.DestinationType} supported by this {@link MessageReceiver} */
    com.melrelia.common.utils.DestinationType getDestinationType();
    
    /** Returns the URI that is registered to receive {@link Message}s. */
    URI getDestination();
    
    /**
     * Method called when {@link Message} is sent to the registered destination.
     * 
     * @param message the message that is sent by the event bus
     * 
     * @return the {@link Message} that should be returned back to the event bus
     */
    Message receiveMessage(Message message);
}
