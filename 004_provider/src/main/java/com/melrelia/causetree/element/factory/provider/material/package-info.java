/**
 * Marks the material package as version 1.0.0 for OSGi semantic versioning.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.factory.provider.material;

import org.osgi.annotation.versioning.Version;
