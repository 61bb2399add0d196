/**
 * Declares the OSGi semantic version of this package's exported API types.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.tree.api;

import org.osgi.annotation.versioning.Version;
