/**
 * Gives the event bus API package the OSGi semantic version 1.0.0 for export.
 */
@Version("1.0.0")
package com.melrelia.causetree.message.eventbus.api;

import org.osgi.annotation.versioning.Version;
