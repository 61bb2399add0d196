/**
 * Declares the package's OSGi semantic version for exported-package resolution.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.factory.provider;

import org.osgi.annotation.versioning.Version;
