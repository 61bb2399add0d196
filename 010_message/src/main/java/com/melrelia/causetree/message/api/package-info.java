/**
 * Gives the api package an OSGi semantic version for export to other bundles.
 */
@Version("1.0.0")
package com.melrelia.causetree.message.api;

import org.osgi.annotation.versioning.Version;
