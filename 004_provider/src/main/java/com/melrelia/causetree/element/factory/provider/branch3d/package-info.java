/**
 * Declares package version 1.0.0 for OSGi semantic versioning of branch3d.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.factory.provider.branch3d;

import org.osgi.annotation.versioning.Version;
