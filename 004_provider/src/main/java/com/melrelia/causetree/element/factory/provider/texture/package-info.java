/**
 * Gives this texture package an OSGi semantic version for bundle resolution.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.factory.provider.texture;

import org.osgi.annotation.versioning.Version;
