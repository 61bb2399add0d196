/*
 * Registers bundle sources and looks one up by its name.
 */
package com.melrelia.causetree.remote.server.api;

import com.melrelia.valuebundle.core.BundleSource;

public interface RestServerService {
	
	public void addBundleSource(BundleSource bundleSource);
	public BundleSource getBundleSource(String bundleSourceName);
	
}
