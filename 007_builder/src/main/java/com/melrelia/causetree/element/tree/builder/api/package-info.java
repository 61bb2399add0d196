/**
 * Marks the builder API package with version 1.0.0 for OSGi semantic versioning.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.tree.builder.api;

import org.osgi.annotation.versioning.Version;
