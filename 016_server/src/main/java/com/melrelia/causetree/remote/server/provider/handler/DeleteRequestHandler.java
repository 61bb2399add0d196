/*
 * Handles a delete request for one element's value bundle collection and sends exactly one
 * envelope back through the session. With bundle names, it fetches the collection from the server
 * bundle source, removes each named bundle and passes the result to the base class's write-back
 * with the removed flag set. Without bundle names, it deletes the whole collection through the
 * bundle source.
 */
package com.melrelia.causetree.remote.server.provider.handler;

import com.melrelia.causetree.remote.server.api.Envelope;
import com.melrelia.causetree.remote.server.api.ErrorsEnvelope;
import com.melrelia.causetree.remote.server.api.OkEnvelope;
import com.melrelia.causetree.remote.server.api.RemoteResponsibilityServiceException;
import com.melrelia.causetree.remote.server.provider.Session;
import com.melrelia.common.utils.DestinationType;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.common.utils.ResponsibilityType;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundleCollection;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteRequestHandler extends ARequestHandler {
    private final Logger logger = LoggerFactory.getLogger(DeleteRequestHandler.class);

    public DeleteRequestHandler(Session session) {
        super(session);
    }

    @Override
    public void handleRequest(String responsibility, String destination, ElementPath elementPath, List<VName> bundleNames, List<VName> valueNames,
            List<String> values, String content) throws RemoteResponsibilityServiceException {

        logger.debug("DELETE request");
        Envelope reponseEnvelope = null;
        // Removal stops at the first name that has no bundle and answers 404, but names before it
        // are already removed. For bundle names [A, B] where only A exists, A is removed, the loop
        // breaks at B, and the response is 404.
        if (bundleNames != null && bundleNames.size() > 0) {
            ValueBundleCollection bundleCollection = getServerBundleSource().getValueBundleCollection(
                    ResponsibilityType.valueOf(responsibility), DestinationType.valueOf(destination), elementPath);
            for (VName bundleName : bundleNames) {
                if (bundleCollection.removeValueBundle(bundleName) == null) {
                    reponseEnvelope = new ErrorsEnvelope(404, "Not Found", "No value bundle with name '" + bundleName + "' found; Cancel request!");
                    break;
                }
            }
            // This runs on both outcomes, so removals made before a miss are still passed on. The
            // base method writes only for the config responsibility.
            setResponsibilityValueBundleCollection(responsibility, destination, elementPath, bundleCollection, true);
            if (reponseEnvelope == null) {
                reponseEnvelope = new OkEnvelope(200, "OK", "Valuebundles has been deleted successfully!");
            }
        } else {
            // With no bundle names (a null or empty list), the whole collection is deleted, and
            // the boolean result chooses between 200 and 404.
            boolean deleted = getServerBundleSource().deleteValueBundleCollection(ResponsibilityType.valueOf(responsibility),
                    DestinationType.valueOf(destination), elementPath);
            if (deleted) {
                reponseEnvelope = new OkEnvelope(200, "OK", "Valuebundles has been deleted successfully!");
            } else {
                reponseEnvelope = new ErrorsEnvelope(404, "Not Found", "No value bundle collection at responsibility '" + responsibility + "' found");
            }
        }
        session.sendResponse(reponseEnvelope);
    }


}
