/**
 * Gives the test package version 1.0.0 for OSGi semantic versioning.
 */
@Version("1.0.0")
package com.melrelia.causetree.workflow.node.factory.test;

import org.osgi.annotation.versioning.Version;
