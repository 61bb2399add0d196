/**
 * Marks the tree loader package with OSGi semantic version 1.0.0.
 */
@Version("1.0.0")
package com.melrelia.causetree.element.factory.provider.treeloader;

import org.osgi.annotation.versioning.Version;
