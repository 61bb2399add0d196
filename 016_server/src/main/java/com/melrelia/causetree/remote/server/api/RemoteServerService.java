/*
 * Controls the server lifecycle and holds a bundle responsibility through a setter and a getter.
 */
package com.melrelia.causetree.remote.server.api;

public interface RemoteServerService {

	public void start();
	public void stop();
	public void setRemoteBundleResponsibility(RemoteBundleResponsibility remoteBundleResponsibility);
	public RemoteBundleResponsibility getRemoteBundleResponsibility();

}
