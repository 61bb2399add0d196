/**
 * Declares OSGi semantic version 1.0.0 for the responsibility API package.
 */
@Version("1.0.0")
package com.melrelia.causetree.remote.responsibility.api;

import org.osgi.annotation.versioning.Version;
