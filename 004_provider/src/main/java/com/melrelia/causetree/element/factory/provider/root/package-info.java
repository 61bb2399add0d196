/**
 * Gives the root element package the OSGi package version 1.0.0.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.factory.provider.root;

import org.osgi.annotation.versioning.Version;
