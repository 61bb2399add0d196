/**
 * Declares this package's OSGi semantic version for export and import resolution.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.factory.provider.text2d;

import org.osgi.annotation.versioning.Version;
