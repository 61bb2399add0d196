/*
 * Serves one HTTP request on an accepted socket. run reads the header map and checks Accept,
 * Content-Type, method and query in a fixed order. It then pulls the source, destination, path and
 * name parameters from the query and hands them to the handler for the HTTP method. Each failed
 * check sends a JSON error envelope through sendResponse, which writes status line, headers and
 * UTF-8 body and then closes the socket. Because several helpers close the socket as a side
 * effect, run checks their return values or the socket state after each step and stops as soon as
 * a reply has gone out.
 */
package com.melrelia.causetree.remote.server.provider;

import com.melrelia.causetree.remote.server.api.Envelope;
import com.melrelia.causetree.remote.server.api.ErrorsEnvelope;
import com.melrelia.causetree.remote.server.api.HttpMethod;
import com.melrelia.causetree.remote.server.api.RemoteBundleResponsibility;
import com.melrelia.causetree.remote.server.api.RemoteResponsibilityServiceException;
import com.melrelia.causetree.remote.server.provider.handler.DeleteRequestHandler;
import com.melrelia.causetree.remote.server.provider.handler.GetRequestHandler;
import com.melrelia.causetree.remote.server.provider.handler.PatchRequestHandler;
import com.melrelia.causetree.remote.server.provider.handler.PostRequestHandler;
import com.melrelia.causetree.remote.server.provider.handler.PutRequestHandler;
import com.melrelia.common.utils.DestinationType;
import com.melrelia.common.utils.ElementNameException;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.common.utils.HTTPUtils;
import com.melrelia.common.utils.HTTPUtilsException;
import com.melrelia.common.utils.ResponsibilityType;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundleCollection;
import com.melrelia.valuebundle.core.ValueException;
import com.melrelia.valuebundle.core.ValueTypeException;
import com.melrelia.valuebundle.formatter.api.FormatterServiceException;
import com.melrelia.valuebundle.formatter.api.FormatterType;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Session implements Runnable {

    /**
     * Query-string keys looked up by run; each maps to a list of strings, so a key given more than
     * once arrives as several entries.
     */
    private static final String VALUE_PARAMETER = "value";
    private static final String VALUE_NAME_PARAMETER = "vname";
    private static final String BUNDLE_NAME_PARAMETER = "bname";
    private final Logger logger = LoggerFactory.getLogger(Session.class);
    /**
     * Used as exact keys into the header map returned by HTTPUtils.getHeaderParams, so a lookup
     * succeeds only if that map stores the header under this spelling.
     */
    public static final String ACCEPT_MEDIA_TYPE = "Accept";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String DATA = "CONFIG";
    private Socket socket;
    /**
     * Closed in sendResponse when set; the reader that run actually reads from is a local
     * variable, not this field.
     */
    private BufferedReader inFromClient;
    private DataOutputStream outToClient;
    /**
     * Owning service; the formatter and the bundle responsibility are fetched from it on every
     * call rather than cached here.
     */
    private RemoteServerServiceImpl service;

    /**
     * Stores the references only; no I/O happens until run is called.
     */
    public Session(RemoteServerServiceImpl service, Socket socket) {
        this.service = service;
        this.socket = socket;
    }

    /**
     * Serialises a collection to JSON text with the service's formatter;
     * getValueBundleMapFromString below parses JSON the other way.
     */
    public String getStringFromValueBundleCollection(ValueBundleCollection valueBundleCollection) throws ValueTypeException, FormatterServiceException {
        return service.formatterService.getString(FormatterType.JSON, valueBundleCollection, false);
    }

    public ValueBundleCollection getValueBundleMapFromString(String content) throws ValueException, ValueTypeException, FormatterServiceException {
        return service.formatterService.getValueBundleCollection(FormatterType.JSON, content);
    }

    @Override
    public void run() {
        logger.debug(new StringBuilder("client ").append(socket.getInetAddress()).append(":").append(socket.getPort()).append(" is connected").toString());
        Map<String, String> headerParams = null;
        try {
            // The socket input is decoded as UTF-8; if reading the headers fails, the socket is
            // closed without any reply.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            headerParams = HTTPUtils.getHeaderParams(bufferedReader);
        } catch (IOException ex) {
            logger.error("IOException: ", ex);
            closeSocket();
            return;
        }
        // An empty header map is dropped silently, with no error envelope, unlike every later
        // check which answers the client.
        if (this.checkForBadRequest(headerParams)) {
            closeSocket();
            return;
        }
        String acceptedMediaTypeLine = this.checkForNotAcceptableMediaType(headerParams);
        // No closeSocket here or after the following checks, because each check has already
        // replied through sendResponse, which closes the socket itself.
        if (acceptedMediaTypeLine == null) {
            return;
        }
        // Reached only when an Accept line exists; a line with no application/json entry gets 406.
        if (!this.checkForJsonApiRequest(acceptedMediaTypeLine)) {
            return;
        }
        if (!this.checkForContentTypeLine(headerParams)) {
            return;
        }
        String httpMethodString = this.checkForHttpMethod(headerParams);
        if (httpMethodString == null) {
            return;
        }
        String httpQueryString = this.checkForQueryString(headerParams);
        if (httpQueryString == null) {
            return;
        }
        Map<String, List<String>> queryParams = null;
        try {
            // A query string the parser rejects is answered with 400, and the parser's message is
            // included in the error detail.
            queryParams = HTTPUtils.getQueryParams(httpQueryString);
        } catch (HTTPUtilsException ex) {
            logger.error("HTTPUtilsException", ex);
            ErrorsEnvelope envelope = new ErrorsEnvelope(400, "Bad Request", new StringBuilder("Wrong request: ").append(ex.getMessage()).toString(), ex);
            sendResponse(envelope);
            return;
        }
        List<String> sources = queryParams.get("source");
        List<String> destinations = queryParams.get("destination");
        // Both parameters must be present, and only the first value of each is used; for
        // source=A&source=B the responsibility is A.
        if (sources == null || destinations == null) {
            ErrorsEnvelope envelope = new ErrorsEnvelope(400, "Bad Request", "The request has no source or destination parameter!");
            sendResponse(envelope);
            return;
        }
        String responsibility = sources.get(0);
        String destination = destinations.get(0);
        // A missing or malformed path does not reject the request; handlers simply receive null.
        ElementPath elementPath = this.checkForPath(queryParams);
        logger.debug(new StringBuilder("elementPath: ").append(elementPath).toString());
        List<VName> bundleNames = this.buildVNames(queryParams.get(BUNDLE_NAME_PARAMETER));
        // buildVNames replies 404 and closes the socket when a name is invalid, so this check ends
        // the request after that reply instead of calling a handler.
        if (socket.isClosed()) {
            return;
        }
        List<VName> valueNames = this.buildVNames(queryParams.get(VALUE_NAME_PARAMETER));
        if (socket.isClosed()) {
            return;
        }
        // May be null when no value parameter is given; only the PATCH handler receives these
        // values.
        List<String> values = queryParams.get(VALUE_PARAMETER);
        // The request body as stored by the header parser; passed on to PUT, PATCH and POST and
        // ignored for GET and DELETE.
        String content = headerParams.get("content");
        HttpMethod httpMethod;
        try {
            // Enum.valueOf matches names exactly, so a method string of "get" throws and is
            // answered with 405 rather than treated as GET.
            httpMethod = HttpMethod.valueOf(httpMethodString);
        } catch (IllegalArgumentException ex) {
            logger.error("HTTP Method '" + httpMethodString + "' is not supported");
            sendResponse(new ErrorsEnvelope(405, "Method Not Allowed", new StringBuilder("HTTP Method '").append(httpMethodString).append("' is not supported").toString()));
            return;
        }
        logger.debug(new StringBuilder("HTTP Method: ").append(httpMethod.name()).toString());
        Envelope envelope = null;
        // Each method forwards a different subset of arguments: GET gets bundle and value names,
        // PUT bundle names and body, DELETE bundle names only, PATCH all of them including values,
        // POST only the body.
        switch (httpMethod) {
            case GET: {
                GetRequestHandler getHandler = new GetRequestHandler(this);
                try {
                    // When the handler returns normally, envelope stays null and run sends nothing
                    // more; the handler was given this session, which exposes sendResponse.
                    getHandler.handleRequest(responsibility, destination, elementPath,
                            bundleNames, valueNames, null, null);
                } catch (RemoteResponsibilityServiceException ex) {
                    logger.error("RemoteResponsibilityServiceException by HTTP GET method", ex);
                    // A handler failure becomes a 500 envelope carrying the exception message,
                    // sent after the switch.
                    envelope = new ErrorsEnvelope(500, "Internal server error", new StringBuilder("Error '").append(ex.getMessage()).append("' by HTTP GET method").toString(), ex);
                }
                break;
            }
            case PUT: {
                PutRequestHandler puthandler = new PutRequestHandler(this);
                try {
                    puthandler.handleRequest(responsibility, destination, elementPath,
                            bundleNames, null, null, content);
                } catch (RemoteResponsibilityServiceException ex) {
                    logger.error("RemoteResponsibilityServiceException by HTTP PUT method", ex);
                    envelope = new ErrorsEnvelope(500, "Internal server error", new StringBuilder("Error '").append(ex.getMessage()).append("' by HTTP PUT method").toString(), ex);
                }
                break;
            }
            case DELETE: {
                DeleteRequestHandler deleteHandler = new DeleteRequestHandler(this);
                try {
                    deleteHandler.handleRequest(responsibility, destination, elementPath,
                            bundleNames, null, null, null);
                } catch (RemoteResponsibilityServiceException ex) {
                    logger.error("RemoteResponsibilityServiceException by HTTP DELETE method", ex);
                    envelope = new ErrorsEnvelope(500, "Internal server error", new StringBuilder("Error '").append(ex.getMessage()).append("' by HTTP DELETE method").toString(), ex);
                }
                break;
            }
            case PATCH: {
                PatchRequestHandler patchhandler = new PatchRequestHandler(this);
                try {
                    patchhandler.handleRequest(responsibility, destination, elementPath,
                            bundleNames, valueNames, values, content);
                } catch (RemoteResponsibilityServiceException ex) {
                    logger.error("RemoteResponsibilityServiceException by HTTP PATCH method", ex);
                    envelope = new ErrorsEnvelope(500, "Internal server error", new StringBuilder("Error '").append(ex.getMessage()).append("' by HTTP PATCH method").toString(), ex);
                }
                break;
            }
            case POST: {
                PostRequestHandler posthandler = new PostRequestHandler(this);
                try {
                    posthandler.handleRequest(responsibility, destination, elementPath,
                            null, null, null, content);
                } catch (RemoteResponsibilityServiceException ex) {
                    logger.error("RemoteResponsibilityServiceException by HTTP POST method", ex);
                    envelope = new ErrorsEnvelope(500, "Internal server error", new StringBuilder("Error '").append(ex.getMessage()).append("' by HTTP POST method").toString(), ex);
                }
                break;
            }
            // Reached only by HttpMethod constants that have no case above; they are answered with
            // 405 like unknown method strings.
            default:
                logger.error("HTTP Method '" + httpMethod + "' is not supported");
                envelope = new ErrorsEnvelope(405, "Method Not Allowed", new StringBuilder("HTTP Method '").append(httpMethodString).append("' is not supported").toString());
                break;
        }
        if (envelope != null) {
            sendResponse(envelope);
        }
    }

    /**
     * Writes one complete HTTP/1.1 response and then closes output stream, input stream and
     * socket, so no further exchange is possible on this connection.
     */
    public void sendResponse(Envelope envelope) {
        String statusMessage = envelope.getStatus();
        String responseString = envelope.getEnvelopeAsString();
        logger.debug(new StringBuilder("statusMessage: ").append(statusMessage).append(", responseString:\n").append(responseString).toString());
        // For an envelope with code 404 and status "Not Found" this gives "HTTP/1.1 404 Not Found"
        // followed by CRLF.
        String statusLine = new StringBuilder("HTTP/1.1 ").append(envelope.getCode()).append(" ").append(statusMessage).append("\r\n").toString();
        String serverdetails = "Server: Causetree HTTP-JSON-API-ValueServer\r\n";
        String contentTypeLine = "Content-Type: application/json\r\n";
        // The body is sent as UTF-8, so Content-Length is its byte count, which can exceed the
        // char count.
        byte[] responseBytes = responseString.getBytes(StandardCharsets.UTF_8);
        String contentLengthLine = new StringBuilder("Content-Length: ").append(responseBytes.length).append("\r\n").toString();
        try {
            outToClient = new DataOutputStream(socket.getOutputStream());
            // writeBytes keeps only the low eight bits of each char, so header text, including the
            // status message taken from the envelope, must stay within that range; the body is
            // written separately as encoded bytes.
            outToClient.writeBytes(statusLine);
            outToClient.writeBytes(serverdetails);
            outToClient.writeBytes(contentTypeLine);
            outToClient.writeBytes(contentLengthLine);
            outToClient.writeBytes("Connection: close\r\n");
            outToClient.writeBytes("\r\n");
            outToClient.write(responseBytes);
        } catch (IOException ex) {
            logger.error("IOException: ", ex);
        } finally {
            if (outToClient != null) {
                try {
                    outToClient.close();
                } catch (IOException ex) {
                    logger.error("IOException by closing output stream: ", ex);
                }
            }
            if (inFromClient != null) {
                try {
                    inFromClient.close();
                } catch (IOException ex) {
                    logger.error("IOException by closing input stream: ", ex);
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ex) {
                    logger.error("IOException by closing socket: ", ex);
                }
            }
        }
    }

    /**
     * Used on the paths that end the connection without sending a response, where sendResponse's
     * own close does not run.
     */
    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException ex) {
            logger.error("IOException by closing socket: ", ex);
        }
    }

    /**
     * Delegates to the service; may return null, which getResponsibilityValueBundleCollection
     * checks.
     */
    public RemoteBundleResponsibility getRemoteBundleResponsibility() {
        return service.getRemoteBundleResponsibility();
    }

    /**
     * Returns null and logs when the service has no bundle responsibility; otherwise the source
     * and destination strings are converted by name with valueOf and the lookup is delegated along
     * with the path.
     */
    public ValueBundleCollection getResponsibilityValueBundleCollection(String responsibility, String destination, ElementPath elementPath) throws RemoteResponsibilityServiceException {
        RemoteBundleResponsibility remoteBundleResponsibility = getRemoteBundleResponsibility();
        if (remoteBundleResponsibility == null) {
            logger.error("Bundle responsibility is null!");
            return null;
        }
        return remoteBundleResponsibility.getValueBundleCollection(ResponsibilityType.valueOf(responsibility),
                DestinationType.valueOf(destination), elementPath);
    }

    /**
     * Returns null when the path parameter is missing, or its first value is null or is not a valid element path; handlers then
     * receive a null path.
     */
    private ElementPath checkForPath(Map<String, List<String>> queryParams) {
        String elementPathString;
        try {
            elementPathString = queryParams.get("path") == null ? null : queryParams.get("path").get(0);
            if (elementPathString == null) {
                return null;
            }
            return new ElementPath(elementPathString);
        } catch (ElementNameException e) {
            return null;
        }
    }

    private String checkForQueryString(Map<String, String> headerParams) {
        String httpQueryString;
        httpQueryString = headerParams.get("query");
        // A query value of "/" counts as missing, the same as an empty one, and is answered with
        // 400.
        if (httpQueryString.isEmpty() || httpQueryString.equals("/")) {
            ErrorsEnvelope envelope = new ErrorsEnvelope(400, "Bad Request", "The request has no query part!");
            sendResponse(envelope);
            return null;
        }
        return httpQueryString;
    }

    private String checkForHttpMethod(Map<String, String> headerParams) {
        String httpMethodString;
        httpMethodString = headerParams.get("method");
        // An empty method string is answered with 400; unknown but non-empty method names are
        // handled later in run with 405.
        if (httpMethodString.isEmpty()) {
            logger.error("not http method!");
            ErrorsEnvelope envelope = new ErrorsEnvelope(400, "Bad Request", "The request has no method!");
            sendResponse(envelope);
            return null;
        }
        return httpMethodString;
    }

    private boolean checkForContentTypeLine(Map<String, String> headerParams) {
        String contentTypeLine;
        contentTypeLine = headerParams.get(CONTENT_TYPE);
        // Only the presence of the Content-Type header is checked; its value is not inspected, so
        // for example "text/plain" passes.
        if (contentTypeLine == null) {
            logger.error("no content type line 'Content-Type' found");
            ErrorsEnvelope envelope = new ErrorsEnvelope(415, "Unsupported Media Type", "The request has no content types in header!");
            sendResponse(envelope);
            return false;
        }
        return true;
    }

    private boolean checkForJsonApiRequest(String acceptedMediaTypeLine) {
        // The line is lowercased before matching, so "Application/JSON" is accepted as well.
        if (!this.isItAJsonApiRequest(acceptedMediaTypeLine.toLowerCase())) {
            logger.error(new StringBuilder("media types '").append(acceptedMediaTypeLine).append("' not accepted!").toString());
            ErrorsEnvelope envelope = new ErrorsEnvelope(406, "Not Acceptable", new StringBuilder("No acceptable media type requested: ").append(acceptedMediaTypeLine).toString());
            sendResponse(envelope);
            return false;
        }
        return true;
    }

    private String checkForNotAcceptableMediaType(Map<String, String> headerParams) {
        String acceptedMediaTypeLine;
        acceptedMediaTypeLine = headerParams.get(ACCEPT_MEDIA_TYPE);
        // A request without an Accept header is refused with 406 before its media types are
        // examined.
        if (acceptedMediaTypeLine == null) {
            logger.error("no accepted media type line 'Accept' found");
            ErrorsEnvelope envelope = new ErrorsEnvelope(406, "Not Acceptable", "No accepted media types in request header!");
            sendResponse(envelope);
            return null;
        }
        return acceptedMediaTypeLine;
    }

    private boolean checkForBadRequest(Map<String, String> headerParams) {
        // True only for an empty header map; run then closes the socket without sending any
        // response.
        if (headerParams.isEmpty()) {
            logger.warn("Empty request!");
            return true;
        }
        return false;
    }

    /**
     * Splits the header on commas and prefix-matches each entry. "application/json;charset=utf-8"
     * is accepted. Entries are trimmed before matching, so "text/html, application/json" is
     * accepted too.
     */
    private boolean isItAJsonApiRequest(String propertyLine) {
        String[] properties = propertyLine.split(",");
        for (String propertyPart : properties) {
            if (propertyPart.trim().startsWith("application/json")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null, not an empty list, when the parameter is absent or has no values, so handlers
     * see null for "no names given".
     */
    private List<VName> buildVNames(List<String> valueNameStringList) {
        List<VName> valueNames = null;
        if ((valueNameStringList != null) && (!valueNameStringList.isEmpty())) {
            valueNames = new ArrayList<>();
            for (String name : valueNameStringList) {
                try {
                    // Each name becomes a VName; a rejected name triggers a 404 reply, which also
                    // closes the socket, and is left out of the returned list, so run sees the
                    // closed socket and stops.
                    valueNames.add(new VName(name));
                } catch (ValueException ex) {
                    logger.error("ValueException: ", ex);
                    ErrorsEnvelope envelope = new ErrorsEnvelope(404, "Not Found", new StringBuilder("'").append(name).append("' is not valid value name; ErrorData:\n'").append(ex.getMessage()).append("'!").toString(), ex);
                    sendResponse(envelope);
                }
            }
        }
        return valueNames;
    }
}
