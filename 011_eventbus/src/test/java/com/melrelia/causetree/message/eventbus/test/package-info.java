/**
 * Gives the test package the OSGi semantic version 1.0.0.
 */
@Version("1.0.0")
package com.melrelia.causetree.message.eventbus.test;

import org.osgi.annotation.versioning.Version;
