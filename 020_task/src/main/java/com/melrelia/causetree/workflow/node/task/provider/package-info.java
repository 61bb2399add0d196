/**
 * OSGi package version annotation marking the provider package as 1.0.0.
 */
@Version("1.0.0")
package com.melrelia.causetree.workflow.node.task.provider;

import org.osgi.annotation.versioning.Version;
