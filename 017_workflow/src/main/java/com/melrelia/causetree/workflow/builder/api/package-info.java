/**
 * Gives the workflow builder API package OSGi version 1.0.0 for bundle tooling.
 */
@Version("1.0.0")
package com.melrelia.causetree.workflow.builder.api;

import org.osgi.annotation.versioning.Version;
