/**
 * Declares the OSGi export version of the background element package.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.factory.provider.background;

import org.osgi.annotation.versioning.Version;
