/**
 * Versions the provider package as 1.0.0 for OSGi semantic package versioning.
 */
@Version("1.0.0")
package com.melrelia.causetree.message.factory.provider;

import org.osgi.annotation.versioning.Version;
