/**
 * Declares OSGi semantic version 1.0.0 for the provider package.
 */
@Version("1.0.0")
package com.melrelia.causetree.remote.responsibility.provider;

import org.osgi.annotation.versioning.Version;
