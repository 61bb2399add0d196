/**
 * Declares the OSGi package version of the element test package.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.test;

import org.osgi.annotation.versioning.Version;
