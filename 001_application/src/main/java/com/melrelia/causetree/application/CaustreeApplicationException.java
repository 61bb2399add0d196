/*
 * Checked exception for failures at the application level, carrying a message and optionally the
 * underlying cause.
 */
package com.melrelia.causetree.application;

public class CaustreeApplicationException extends Exception {

    private static final long serialVersionUID = -1385164037037188600L;

    public CaustreeApplicationException(String s) {
        super(s);
    }

    public CaustreeApplicationException(String s, Throwable throwable) {
        super(s, throwable);
    }

}
