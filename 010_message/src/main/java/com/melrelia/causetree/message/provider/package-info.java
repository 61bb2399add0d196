/**
 * Gives the provider package its own OSGi semantic version.
 */
@Version("1.0.0")
package com.melrelia.causetree.message.provider;

import org.osgi.annotation.versioning.Version;
