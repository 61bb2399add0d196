/**
 * Declares the OSGi semantic version 1.0.0 for the matrix package.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.factory.provider.matrix;

import org.osgi.annotation.versioning.Version;
