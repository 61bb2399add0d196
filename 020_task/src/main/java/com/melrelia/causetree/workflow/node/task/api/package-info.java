/**
 * OSGi package version annotation marking this API package as 1.0.0.
 */
@Version("1.0.0")
package com.melrelia.causetree.workflow.node.task.api;

import org.osgi.annotation.versioning.Version;
