/**
 * Assigns the factory API package its OSGi semantic package version.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.factory.api;

import org.osgi.annotation.versioning.Version;
