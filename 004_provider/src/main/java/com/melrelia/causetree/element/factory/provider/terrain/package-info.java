/**
 * Marks the terrain package with an OSGi semantic version annotation.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.factory.provider.terrain;

import org.osgi.annotation.versioning.Version;
