/**
 * Marks the api package with OSGi semantic version 1.0.0.
 */
@Version("1.0.0")
package com.melrelia.causetree.remote.server.api;

import org.osgi.annotation.versioning.Version;
