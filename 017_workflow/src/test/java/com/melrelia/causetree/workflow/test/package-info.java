/**
 * Versions the test package at 1.0.0 for OSGi bundle metadata.
 */
@Version("1.0.0")
package com.melrelia.causetree.workflow.test;

import org.osgi.annotation.versioning.Version;
