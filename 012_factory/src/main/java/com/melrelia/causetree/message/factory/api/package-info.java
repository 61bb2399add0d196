/**
 * Gives the API package an OSGi semantic version for its export.
 */
@Version("1.0.0")
package com.melrelia.causetree.message.factory.api;

import org.osgi.annotation.versioning.Version;
