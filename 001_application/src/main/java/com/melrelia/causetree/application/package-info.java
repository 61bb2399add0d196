/**
 * Exported, so the application's service (its public calls) can be used outside the bundle.
 */
@Version("1.0.0")
package com.melrelia.causetree.application;

import org.osgi.annotation.versioning.Version;
