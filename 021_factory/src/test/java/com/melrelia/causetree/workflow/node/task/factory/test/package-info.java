/**
 * Marks the test package as version 1.0.0 for OSGi semantic versioning.
 */
@Version("1.0.0")
package com.melrelia.causetree.workflow.node.task.factory.test;

import org.osgi.annotation.versioning.Version;
