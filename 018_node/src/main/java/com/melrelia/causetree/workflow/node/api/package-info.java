/**
 * Marks the exported API package version for OSGi semantic versioning.
 */
@Version("1.0.0")
package com.melrelia.causetree.workflow.node.api;

import org.osgi.annotation.versioning.Version;
