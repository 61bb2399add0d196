/**
 * Declares OSGi semantic version 1.0.0 for this test package.
 */
@Version("1.0.0")
package com.melrelia.causetree.message.test;

import org.osgi.annotation.versioning.Version;
