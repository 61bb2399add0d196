/**
 * Marks the shape element package version for OSGi semantic versioning.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.factory.provider.shape3d;

import org.osgi.annotation.versioning.Version;
