/**
 * Declares the version of the provider package for OSGi tooling.
 */
@Version("1.0.0")
package com.melrelia.causetree.workflow.node.provider;

import org.osgi.annotation.versioning.Version;
