/*
 * Names the responsibility service type, inheriting every operation from
 * RemoteBundleResponsibility and adding none.
 */
package com.melrelia.causetree.remote.responsibility.api;

import com.melrelia.causetree.remote.server.api.RemoteBundleResponsibility;

public interface RemoteResponsibilityService extends RemoteBundleResponsibility {

}
