/**
 * Declares version 1.0.0 of this package for OSGi semantic versioning.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.factory.provider.utils;

import org.osgi.annotation.versioning.Version;
