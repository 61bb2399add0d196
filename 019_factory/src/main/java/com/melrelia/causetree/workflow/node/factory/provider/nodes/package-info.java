/**
 * OSGi package version; raise it when the public types of this package change.
 */
@Version("1.0.0")
package com.melrelia.causetree.workflow.node.factory.provider.nodes;

import org.osgi.annotation.versioning.Version;
