package com.melrelia.causetree.message.eventbus.api;

import com.melrelia.causetree.message.api.Message;
import com.melrelia.valuebundle.core.VName;

import java.net.URI;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The {@link MessageEventbusService} defines methods to route messages through the system to the correct destinations.
 * In contrast to a JMS broker the dispatching of the messages is not queue (message name) based but by the destination URI.
 * <br>
 * For every message name (VName) a list of destinations can be registered to which the messages are sent.<br>
 * The message (PropertyBundle) will have to implement the interface Message
 * 
 */
@ProviderType
public interface MessageEventbusService {
    
    /**
     * Adds a destination for a message name. <br>
     * If the message is sent to the system a message has to be sent to the added destinations
     * 
     * @param messageName the message name for which a destination is added
     * @param destination the destination where a message of that name should routed to
     */
    void addMessageDestination(VName messageName, URI destination);
    
    
    /**
     * Removes a destination for a message name. <br>
     * If the message is sent to the system a message should no longer be sent to the removed destinations
     * 
     * @param messageName the message name for which a destination is removed
     * @param destination the destination that will be removed
     */
    void removeMessageDestination(VName messageName, URI destination);
    
    
    /**
     * Registers a {@link MessageReceiver} for a specified {@link DestinationType}
     * 
     * @param messageReceiver the {@link MessageReceiver} that should be registered
     */
    void registerMessageReceiver(MessageReceiver messageReceiver);
    
    
    /**
     * Unregisters a {@link MessageReceiver}
     * 
     * @param messageReceiver the {@link MessageReceiver} that should be unregistered
     */
    void unregisterMessageReceiver(MessageReceiver messageReceiver);
    

    /**
     * Registers a {@link DestinationListener} that listens to changes of the destinations
     * for specified {@link DestinationType}
     * 
     * @param listener the {@link DestinationListener} that should be registered to the event bus
     */
    void registerDestinationListener(DestinationListener listener);
    
    
    /**
     * Unregisters a {@link DestinationListener} that listens to destination events
     * for specified {@link DestinationType}
     * 
     * @param listener the {@link DestinationListener} that should be unregistered from the event bus
     */
    void unregisterDestinationListener(DestinationListener listener);
    
    
    /**
     * Sends a message to all to the destinations registered for the message name. <br>
     * 
     * @param message the message that should be send to the event bus
     * 
     */
    void sendMessage(Message message);

}
