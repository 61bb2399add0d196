/**
 * Marks this package with OSGi package version 1.0.0 for export.
 */
@Version("1.0.0")
package com.melrelia.causetree.remote.server.provider;

import org.osgi.annotation.versioning.Version;
