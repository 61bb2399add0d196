package com.melrelia.causetree.message.eventbus.api;

/**
 * Marker Interface 
 */
public interface Event {

}
