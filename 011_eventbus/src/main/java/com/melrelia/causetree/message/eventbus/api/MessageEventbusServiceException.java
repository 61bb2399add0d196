package com.melrelia.causetree.message.eventbus.api;

import com.melrelia.common.utils.ServiceException;

/**
 * Signals that an exception occurred in the {@link MessageEventbusService}
 * 
 */
public class MessageEventbusServiceException extends ServiceException {

    /**
     * Keep this fixed: changing it makes previously serialized instances of this exception fail to
     * deserialize.
     */
    private static final long serialVersionUID = 8318652561149692016L;
    
    
    /**
     * Construct a new Exception with the specified detail message and
     * the specified cause.
     * 
     * @param message the detail message (which is saved for later retrieval by
     *        the {@link #getMessage()} method)
     * @param cause the cause (which is saved for later retrieval by the
     *        {@link #getCause()} method). A <tt>null</tt> value is permitted,
     *        and indicates that the cause is non-existent or unknown.
     */
    public MessageEventbusServiceException(String message, Throwable cause) {
        // Message and cause are passed unchanged to ServiceException; a null cause is allowed.
        super(message, cause);
    }

    
    
    /**
     * Construct a new Exception with the specified detail message and
     * a null cause.
     * @param message the detail message (which is saved for later retrieval by
     *        the {@link #getMessage()} method)
     */
    public MessageEventbusServiceException(String message) {
        super(message);
    }
}
