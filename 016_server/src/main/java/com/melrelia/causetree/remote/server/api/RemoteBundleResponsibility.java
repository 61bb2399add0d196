/*
 * Declares how value bundle collections are read, stored and deleted remotely. Every operation is
 * addressed by the same three keys: a responsibility type, a destination type and an element path.
 * Each operation reports failure through RemoteResponsibilityServiceException.
 */
package com.melrelia.causetree.remote.server.api;

import com.melrelia.common.utils.DestinationType;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.common.utils.ResponsibilityType;
import com.melrelia.valuebundle.core.ValueBundleCollection;

public interface RemoteBundleResponsibility {
	
	ValueBundleCollection getValueBundleCollection(
			ResponsibilityType responsibility, DestinationType destination,
			ElementPath elementPath) throws RemoteResponsibilityServiceException;

	ValueBundleCollection setValueBundleCollection(
			ResponsibilityType responsibility, DestinationType destination,
			ElementPath elementPath, ValueBundleCollection collection) throws RemoteResponsibilityServiceException;

	boolean deleteValueBundleCollection(
			ResponsibilityType responsibility, DestinationType destination,
			ElementPath elementPath) throws RemoteResponsibilityServiceException;

}
