/**
 * Marks the provider package with an OSGi semantic version for its export.
 */
@Version("1.0.0")
package com.melrelia.causetree.workflow.node.task.factory.provider;

import org.osgi.annotation.versioning.Version;
