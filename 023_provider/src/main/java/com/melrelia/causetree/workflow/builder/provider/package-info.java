/**
 * OSGi package version; raise it when the public types of this package change.
 */
@Version("1.0.0")
package com.melrelia.causetree.workflow.builder.provider;

import org.osgi.annotation.versioning.Version;
