/**
 * Declares the OSGi semantic version of the appearance provider package.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.factory.provider.appearance;

import org.osgi.annotation.versioning.Version;
