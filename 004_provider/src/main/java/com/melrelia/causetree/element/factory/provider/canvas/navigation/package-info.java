/**
 * Declares the package's export version through the OSGi versioning annotation.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.factory.provider.canvas.navigation;

import org.osgi.annotation.versioning.Version;
