/**
 * Gives the provider test package OSGi version 1.0.0 for bundle tooling.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.factory.provider.test;

import org.osgi.annotation.versioning.Version;
