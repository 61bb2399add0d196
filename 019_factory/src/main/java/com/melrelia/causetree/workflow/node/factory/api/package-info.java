/**
 * Gives the factory API package version 1.0.0 for OSGi semantic versioning of its exports.
 */
@Version("1.0.0")
package com.melrelia.causetree.workflow.node.factory.api;

import org.osgi.annotation.versioning.Version;
