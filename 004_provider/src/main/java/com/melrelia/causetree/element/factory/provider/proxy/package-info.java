/**
 * Declares version 1.0.0 of the proxy package for OSGi.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.factory.provider.proxy;

import org.osgi.annotation.versioning.Version;
