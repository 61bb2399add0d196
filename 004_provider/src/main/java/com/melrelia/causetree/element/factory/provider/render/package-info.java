/**
 * Marks the render package with an OSGi semantic version for export.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.factory.provider.render;

import org.osgi.annotation.versioning.Version;
