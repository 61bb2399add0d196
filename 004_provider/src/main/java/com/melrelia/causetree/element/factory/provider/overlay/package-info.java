/**
 * Declares the overlay package's semantic version for OSGi package export.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.factory.provider.overlay;

import org.osgi.annotation.versioning.Version;
