/**
 * Versions the provider package as 1.0.0 for OSGi package versioning.
 */
@Version("1.0.0")
package com.melrelia.causetree.workflow.provider;

import org.osgi.annotation.versioning.Version;
