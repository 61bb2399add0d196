/**
 * Declares the OSGi export version for the water provider package.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.factory.provider.water;

import org.osgi.annotation.versioning.Version;
