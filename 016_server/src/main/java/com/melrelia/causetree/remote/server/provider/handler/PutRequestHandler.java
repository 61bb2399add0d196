/*
 * Adds bundles from the parsed request body to an element's stored value bundle collection and
 * returns 200, or 404 when there is no stored collection. The updated collection goes through the
 * base class's write-back without the removed flag, which writes only for the config
 * responsibility.
 */
package com.melrelia.causetree.remote.server.provider.handler;

import com.melrelia.causetree.remote.server.api.Envelope;
import com.melrelia.causetree.remote.server.api.ErrorsEnvelope;
import com.melrelia.causetree.remote.server.api.OkEnvelope;
import com.melrelia.causetree.remote.server.api.RemoteResponsibilityServiceException;
import com.melrelia.causetree.remote.server.provider.Session;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueBundleCollection;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PutRequestHandler extends PMethodValueRequestHandler {
    private final Logger logger = LoggerFactory.getLogger(PutRequestHandler.class);

    public PutRequestHandler(Session session) {
        super(session);
    }

    @Override
    protected Envelope handleRequest(String responsibility, String destination, ElementPath elementPath, List<VName> bundleNames, List<VName> valueNames,
            List<String> values, ValueBundleCollection requestBundleCollection) throws RemoteResponsibilityServiceException {
        logger.debug("PUT request - responsibility: " + responsibility + ", element path: " + elementPath);
        ValueBundleCollection responsibilityValueBundleCollection = getResponsibilityValueBundleCollection(responsibility, destination, elementPath);
        if (responsibilityValueBundleCollection == null) // no value bundle map found
            return new ErrorsEnvelope(404, "Not Found", "No VBC found at path '" + elementPath + "'!");

        // No bundle names (null or empty) means every bundle in the request body is added. In that
        // case the name list is replaced by a copy of the body's bundle names.
        if (bundleNames == null || bundleNames.size() == 0) {
            bundleNames = new ArrayList<>(requestBundleCollection.getValueBundleNames());
        }
        
        // Names with no bundle in the request body are skipped. Bundle names [A, Z] with only A in
        // the body add just A, and 200 is still returned.
        for (VName name : bundleNames) {
            ValueBundle valueBundle = requestBundleCollection.getValueBundle(name);
            if (valueBundle != null && !responsibilityValueBundleCollection.addValueBundle(valueBundle)) {                
                responsibilityValueBundleCollection.addValueBundle(valueBundle);
            }
        }

        setResponsibilityValueBundleCollection(responsibility, destination, elementPath, responsibilityValueBundleCollection, false);
        return new OkEnvelope(200, "OK", "Value bundle has been added successfully!");
    }

}
