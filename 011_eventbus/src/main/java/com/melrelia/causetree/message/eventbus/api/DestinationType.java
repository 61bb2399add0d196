package com.melrelia.causetree.message.eventbus.api;

/**
 * The {@link DestinationType} defines the types of destination addresses to which
 * messages can be send and also for which {@link MessageReceiver} their destinations
 * can be registered. 
 */
public enum DestinationType {
    
    /** The message destination is an 'element' */
    ELEMENT,
    
    /** The message destination is an 'workflow' */
    WORKFLOW;
 
    
    
    /**
     * Lower-case name, e.g. WORKFLOW prints as "workflow".
     */
    @Override
    public String toString() {
        return name().toLowerCase();
    }

    
    /**
     * Compares constant names, so a null argument throws NullPointerException.
     */
    public boolean isDestinationType(DestinationType destinationType) {
        return name().equals(destinationType.name());
    }
}
