/*
 * Answers a read request with a serialized value bundle collection for one element, narrowed by
 * the request's bundle and value names. The stored collection comes from the base class, and a
 * missing one gives 404. The session turns the narrowed collection into a string, which is sent in
 * a 200 envelope. Value and formatter exceptions become 500 envelopes that carry the exception.
 */
package com.melrelia.causetree.remote.server.provider.handler;

import com.melrelia.causetree.remote.server.api.ErrorsEnvelope;
import com.melrelia.causetree.remote.server.api.OkEnvelope;
import com.melrelia.causetree.remote.server.api.RemoteResponsibilityServiceException;
import com.melrelia.causetree.remote.server.provider.Session;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueBundleCollection;
import com.melrelia.valuebundle.core.ValueException;
import com.melrelia.valuebundle.core.ValueTypeException;
import com.melrelia.valuebundle.formatter.api.FormatterServiceException;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetRequestHandler extends ARequestHandler {
    private final Logger logger = LoggerFactory.getLogger(GetRequestHandler.class);

    public GetRequestHandler(Session session) {
        super(session);
    }

    @Override
    public void handleRequest(String responsibility, String destination, ElementPath elementPath, List<VName> bundleNames, List<VName> valueNames,
            List<String> values, String content) throws RemoteResponsibilityServiceException {
        logger.debug("GET request - responsibility: " + responsibility + ", element path: " + elementPath);

        ValueBundleCollection responsibilityValueBundleCollection = getResponsibilityValueBundleCollection(responsibility, destination, elementPath);
        if (responsibilityValueBundleCollection == null) { // no value bundle
                                                           // map found for
                                                           // responsibility
            ErrorsEnvelope errorsEnvelope = new ErrorsEnvelope(404, "Not Found", "No VBC found at path '" + elementPath + "'!");
            session.sendResponse(errorsEnvelope);
            return;
        }
        OkEnvelope okEnvelope = null;
        String responseString = null;

        try {
            ValueBundleCollection responseValueBundleCollection = new ValueBundleCollection();
            // Three cases are checked in order. One bundle name with a non-empty value-name list
            // returns just those values: [A] with [x, y] gives a new collection whose bundle A
            // holds only x and y. Several bundle names, or one name without value names, return
            // copies of those bundles. No bundle names returns the stored collection object
            // itself, not a copy.
            if (bundleNames != null && bundleNames.size() == 1 && valueNames != null && !valueNames.isEmpty()) {
                responseValueBundleCollection = buildResponseValueBundle(bundleNames.get(0), valueNames, responsibilityValueBundleCollection);
            } else if (bundleNames != null && bundleNames.size() > 0) {
                responseValueBundleCollection = buildResponseValueBundles(bundleNames, responsibilityValueBundleCollection);
            } else {
                responseValueBundleCollection = responsibilityValueBundleCollection;
            }
            // Every case ends here. The 200 is sent only after this conversion succeeds, so an
            // exception caught below means no OK envelope goes out.
            responseString = session.getStringFromValueBundleCollection(responseValueBundleCollection);
            logger.debug("GET request - response: " + responseString);
            okEnvelope = new OkEnvelope(200, "OK", "Gets successfully the data!", responseString);
            session.sendResponse(okEnvelope);
        } catch (ValueTypeException | ValueException ex) {
            logger.error("ValueTypeException: ", ex);
            ErrorsEnvelope errorsEnvelope = new ErrorsEnvelope(500, "Server Error", ex.getMessage(), ex);
            session.sendResponse(errorsEnvelope);
        } catch (FormatterServiceException ex) {
            logger.error("FormatterServiceException: ", ex);
            ErrorsEnvelope errorsEnvelope = new ErrorsEnvelope(500, "Server Error", ex.getMessage(), ex);
            session.sendResponse(errorsEnvelope);
        }

    }

    /**
     * Builds the single-bundle case by reading each listed value with getValue and adding it under
     * the same bundle and value name, in list order. Whatever these calls throw of the two
     * declared exception types reaches the 500 path in handleRequest.
     */
    private ValueBundleCollection buildResponseValueBundle(VName bundleName, List<VName> valueNames, ValueBundleCollection valueBundleCollection)
            throws ValueException, ValueTypeException {
        ValueBundleCollection valueBundleResponseMap = new ValueBundleCollection();
        for (VName name : valueNames) {
            Serializable value = valueBundleCollection.getValue(bundleName, name);
            valueBundleResponseMap.addValue(bundleName, name, value);
        }
        return valueBundleResponseMap;
    }

    /**
     * Builds the several-bundles case. When no name matches a stored bundle, the result is an
     * empty collection, which is still serialized and sent with 200.
     */
    private ValueBundleCollection buildResponseValueBundles(List<VName> bundleNames, ValueBundleCollection  valueBundleCollection) {
        ValueBundleCollection valueBundleResponseMap = new ValueBundleCollection();
        for (VName name : bundleNames) {
            // Each bundle is copied, so the response collection does not share bundle objects with
            // the stored one. Names that have no stored bundle are skipped.
            ValueBundle valueBundle = valueBundleCollection.getValueBundle(name);
            if (valueBundle != null)
                valueBundleResponseMap.addValueBundle(valueBundle.copy());
        }
        return valueBundleResponseMap;
    }

}
