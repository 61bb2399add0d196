/*
 * Shared flow for requests that carry a value bundle collection in their body. The content is
 * checked, the session parses it into a collection, and the collection is passed to a subclass's
 * envelope-returning handleRequest, whose non-null result this class sends. Each failure before
 * the subclass runs sends its own error and stops: 400 for empty content, and 500 for parse
 * exceptions or a null parse result. Subclasses therefore get a non-null parsed collection and
 * only return an envelope.
 */
package com.melrelia.causetree.remote.server.provider.handler;

import com.melrelia.causetree.remote.server.api.Envelope;
import com.melrelia.causetree.remote.server.api.ErrorsEnvelope;
import com.melrelia.causetree.remote.server.api.RemoteResponsibilityServiceException;
import com.melrelia.causetree.remote.server.provider.Session;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundleCollection;
import com.melrelia.valuebundle.core.ValueException;
import com.melrelia.valuebundle.core.ValueTypeException;
import com.melrelia.valuebundle.formatter.api.FormatterServiceException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PMethodValueRequestHandler extends ARequestHandler {
    private final Logger logger = LoggerFactory.getLogger(PMethodValueRequestHandler.class);

    public PMethodValueRequestHandler(Session session) {
        super(session);
    }

    @Override
    public void handleRequest(String responsibility, String destination, ElementPath elementPath, List<VName> bundleNames, List<VName> valueNames,
            List<String> values, String content) throws RemoteResponsibilityServiceException {
        if (!checkContent(responsibility, content))
            return;
        logger.debug("content is '" + content + "'");
        Envelope envelope = null;
        ValueBundleCollection requestValueBundleCollection = null;
        try {
            // If either exception is thrown, the assignment never completes. The collection stays
            // null, and the check below ends the request after the 500 has been sent.
            requestValueBundleCollection = getValueBundleCollectionFromRequest(responsibility, content);
        } catch (ValueException | ValueTypeException ex) {
            logger.error("ValueException: ", ex);
            sendInternalServerError(responsibility, ex);
        } catch (FormatterServiceException ex) {
            logger.error("FormatterServiceException: ", ex);
            sendInternalServerError(responsibility, ex);
        }
        if (requestValueBundleCollection == null) { // no or invalid value bundles in request content;
                               // error response already sent
            return;
        }
        // A null envelope from the subclass means nothing more is sent from here.
        envelope = handleRequest(responsibility, destination, elementPath, bundleNames, valueNames, values, requestValueBundleCollection);
        if (envelope != null) {
            session.sendResponse(envelope);
        }
    }

    /**
     * Unlike the other 500 envelopes in these handlers, only the exception's message is passed,
     * not the exception itself.
     */
    protected void sendInternalServerError(String responsibility, Exception ex) {
        ErrorsEnvelope errorsEnvelope = new ErrorsEnvelope(500, "Server Error", ex.getMessage());
        session.sendResponse(errorsEnvelope);
    }

    /**
     * Null and empty content both answer 400 and return false, so handleRequest stops before any
     * parsing.
     */
    private boolean checkContent(String responsibility, String content) {
        if (content == null || content.isEmpty()) {
            logger.error("no content!");
            ErrorsEnvelope error = new ErrorsEnvelope(400, "Bad Request", "No Content");
            session.sendResponse(error);
            return false;
        }
        return true;
    }

    protected abstract Envelope handleRequest(String responsibility, String destination, ElementPath elementPath, List<VName> bundleNames,
            List<VName> valueNames, List<String> values, ValueBundleCollection requestValueBundleMaps) throws RemoteResponsibilityServiceException;

    /**
     * When the session yields no collection, this sends a 500 itself and returns null. Callers
     * must not send a second response on null.
     */
    protected ValueBundleCollection getValueBundleCollectionFromRequest(String responsibility, String content)
            throws ValueException, ValueTypeException, FormatterServiceException {
        ValueBundleCollection valueBundleCollection = session.getValueBundleMapFromString(content);
        if (valueBundleCollection == null) {
            ErrorsEnvelope errorsEnvelope = new ErrorsEnvelope(500, "Server Error", "No value bundles at responsibility found");
            session.sendResponse(errorsEnvelope);
            return null;
        }
        return valueBundleCollection;
    }

}
