/**
 * Declares version 1.0.0 of the model package for OSGi semantic versioning.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.factory.provider.model;

import org.osgi.annotation.versioning.Version;
