/**
 * Assigns the test package its OSGi semantic package version.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.factory.test;

import org.osgi.annotation.versioning.Version;
