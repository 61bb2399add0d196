/**
 * Declares the OSGi semantic version of this package as 1.0.0.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.tree.builder.provider;

import org.osgi.annotation.versioning.Version;
