package com.melrelia.causetree.remote.server.provider.handler;

import com.melrelia.causetree.remote.server.api.RemoteBundleResponsibility;
import com.melrelia.causetree.remote.server.api.RemoteResponsibilityServiceException;
import com.melrelia.causetree.remote.server.provider.Session;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundleCollection;

import java.util.List;

/**
 * Base for the per-method handlers. Each handler works against one Session, which provides bundle
 * storage and sends the response.
 */
public abstract class ARequestHandler {
    protected Session session;
    
    public ARequestHandler(Session session) {
        this.session = session;
    }

    public RemoteBundleResponsibility getServerBundleSource() {
        return session.getRemoteBundleResponsibility();
    }

    protected ValueBundleCollection getResponsibilityValueBundleCollection(String responsibility, String destination, ElementPath elementPath)
            throws RemoteResponsibilityServiceException {
        return session.getResponsibilityValueBundleCollection(responsibility, destination, elementPath);
    }

    /**
     * Implementations send their response through the session themselves instead of returning it.
     */
    public abstract void handleRequest(String responsibility, String destination, ElementPath elementPath, List<VName> bundleNames, List<VName> valueNames,
            List<String> values, String content) throws RemoteResponsibilityServiceException;


}
