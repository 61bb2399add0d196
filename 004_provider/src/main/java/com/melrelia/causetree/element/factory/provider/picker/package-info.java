/**
 * Declares version 1.0.0 of the picker package for OSGi semantic versioning.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.factory.provider.picker;

import org.osgi.annotation.versioning.Version;
