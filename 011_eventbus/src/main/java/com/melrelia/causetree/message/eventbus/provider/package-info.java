/**
 * Gives the event bus provider package OSGi semantic version 1.0.0.
 */
@Version("1.0.0")
package com.melrelia.causetree.message.eventbus.provider;

import org.osgi.annotation.versioning.Version;
