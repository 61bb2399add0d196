/*
 * Creates an element's value bundle collection from the parsed request body and answers 201 with
 * the serialized result of the set. For the live responsibility, an existing collection blocks
 * creation with 405. For other responsibilities no existence check is made, and set is called
 * directly. Formatter and value type exceptions become a 500 envelope with the exception attached.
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
import com.melrelia.valuebundle.core.ValueTypeException;
import com.melrelia.valuebundle.formatter.api.FormatterServiceException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostRequestHandler extends PMethodValueRequestHandler {
    private final Logger logger = LoggerFactory.getLogger(PostRequestHandler.class);

    public PostRequestHandler(Session session) {
        super(session);
    }

    @Override
    protected Envelope handleRequest(String responsibility, String destination, ElementPath elementPath, List<VName> bundleNames, List<VName> valueNames,
            List<String> values, ValueBundleCollection requestBundleCollection) throws RemoteResponsibilityServiceException {
        logger.debug("POST request - responsibility: " + responsibility + ", element path: " + elementPath);
        Envelope responseEnvelope;
        try {
            ValueBundleCollection responsibilityValueBundleCollection = null;
            ResponsibilityType reponsibilityType = ResponsibilityType.valueOf(responsibility);
            // Only live looks up the current collection. For any other type the variable stays
            // null, so the set branch below always runs.
            if (reponsibilityType.equals(ResponsibilityType.live))
                responsibilityValueBundleCollection = getServerBundleSource().getValueBundleCollection(reponsibilityType,
                        DestinationType.valueOf(destination), elementPath);
            if (responsibilityValueBundleCollection == null) {
                ValueBundleCollection valueBundleCollection = getServerBundleSource().setValueBundleCollection(reponsibilityType,
                        DestinationType.valueOf(destination), elementPath, requestBundleCollection);
                // The response body is the serialized result of setValueBundleCollection, not the
                // raw request; none when set gives null (a tree loaded or deleted).
                String responseString = valueBundleCollection == null ? null : session.getStringFromValueBundleCollection(valueBundleCollection);
                // The status is 201 while the text stays "OK", and the body string may be null.
                responseEnvelope = new OkEnvelope(201, "OK", "VBC has been set successfully!", responseString);
            } else {
                // When a live collection already exists, nothing is set, and the 405 is returned
                // for the base class to send.
                responseEnvelope = new ErrorsEnvelope(405, "Method Not Allowed", "A value bundle collection with path '" + elementPath + "' already exists!");
            }
        } catch (FormatterServiceException | ValueTypeException ex) {
            // This 500 replaces the 201 even when the set call had already completed and only the
            // later serialization failed.
            responseEnvelope = new ErrorsEnvelope(500, "Server Error", ex.getMessage(), ex);
        }
        return responseEnvelope;
    }


}
