/**
 * Exports the group3d package with OSGi semantic version 1.0.0.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.factory.provider.group3d;

import org.osgi.annotation.versioning.Version;
