/**
 * Gives the test package an OSGi semantic version of its own.
 */
@Version("1.0.0")
package com.melrelia.causetree.message.factory.test;

import org.osgi.annotation.versioning.Version;
