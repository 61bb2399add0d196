/**
 * Declares this package's OSGi semantic version as 1.0.0.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.factory.provider.canvas;

import org.osgi.annotation.versioning.Version;
