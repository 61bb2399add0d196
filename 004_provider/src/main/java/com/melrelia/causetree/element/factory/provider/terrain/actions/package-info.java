/**
 * Declares the package's OSGi export version as 1.0.0 through the versioning annotation.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.factory.provider.terrain.actions;

import org.osgi.annotation.versioning.Version;
