package com.melrelia.causetree.remote.server.provider.handler;

import com.melrelia.causetree.remote.server.api.RemoteBundleResponsibility;
import com.melrelia.causetree.remote.server.api.RemoteResponsibilityServiceException;
import com.melrelia.causetree.remote.server.provider.Session;
import com.melrelia.common.utils.DestinationType;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.common.utils.ResponsibilityType;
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
     * The value file's collection a get gives is read from the file: a changed one is written back
     * with set (after a delete of the file when bundles were removed). The live collection is the
     * element's own and the others are not stored, so only config is written.
     */
    protected void setResponsibilityValueBundleCollection(String responsibility, String destination, ElementPath elementPath,
            ValueBundleCollection valueBundleCollection, boolean removed) throws RemoteResponsibilityServiceException {
        ResponsibilityType type = ResponsibilityType.valueOf(responsibility);
        if (type != ResponsibilityType.config)
            return;
        if (removed)
            getServerBundleSource().deleteValueBundleCollection(type, DestinationType.valueOf(destination), elementPath);
        getServerBundleSource().setValueBundleCollection(type, DestinationType.valueOf(destination), elementPath, valueBundleCollection);
    }

    /**
     * Implementations send their response through the session themselves instead of returning it.
     */
    public abstract void handleRequest(String responsibility, String destination, ElementPath elementPath, List<VName> bundleNames, List<VName> valueNames,
            List<String> values, String content) throws RemoteResponsibilityServiceException;


}
