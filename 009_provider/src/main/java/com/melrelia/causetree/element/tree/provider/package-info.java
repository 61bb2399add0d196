/**
 * Declares the OSGi semantic version exported for the provider package.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.tree.provider;

import org.osgi.annotation.versioning.Version;
