/**
 * Gives the test package an OSGi semantic version through the Version annotation.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.tree.test;

import org.osgi.annotation.versioning.Version;
