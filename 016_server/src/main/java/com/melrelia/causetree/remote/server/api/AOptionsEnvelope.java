/*
 * Empty base for option parts that an envelope appends.
 */
package com.melrelia.causetree.remote.server.api;

public abstract class AOptionsEnvelope implements OptionsEnvelope {

}
