/**
 * Declares version 1.0.0 of the camera provider package for OSGi semantic versioning.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.factory.provider.camera;

import org.osgi.annotation.versioning.Version;
