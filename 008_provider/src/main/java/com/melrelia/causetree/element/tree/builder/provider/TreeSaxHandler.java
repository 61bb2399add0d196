/*
 * Parses an XML file into a Tree as SAX events arrive. Each start tag outside a core:messages
 * block is looked up as an element type by its prefix and local name, built from the attributes
 * collected for it, and added to the tree under currentPath. Non-leaf elements push their name
 * onto currentPath at their start tag and pop it at their end tag, so the path names the parent of
 * the next element. The first element must be of a root type, because it creates the template tree
 * that getTree returns and that all later elements join. Inside a core:messages block, each
 * core:message's attributes and text become a MessageConnection, and the end of the block attaches
 * the collected list to the element built most recently. All state lives in fields shared between
 * the callbacks and is not reset after a parse.
 */
package com.melrelia.causetree.element.tree.builder.provider;

import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementServiceException;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.api.MessageConnection;
import com.melrelia.causetree.element.api.TreeConnection;
import com.melrelia.causetree.element.api.TreeElement;
import com.melrelia.causetree.element.tree.api.ElementTableException;
import com.melrelia.causetree.element.tree.api.TemplateTree;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.causetree.element.tree.builder.api.TreeBuilderException;
import com.melrelia.common.utils.EName;
import com.melrelia.common.utils.ElementNameException;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.common.utils.FileExtension;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The Class TreeSaxHandler.
 * 
 */
public class TreeSaxHandler extends DefaultHandler {

    /** The Constant LOGGER. */
    private static final Logger     LOGGER             = LoggerFactory.getLogger(TreeSaxHandler.class);

    /** The Constant MESSAGES. */
    private static final String     MESSAGES           = "core:messages";

    /** The Constant MESSAGE. */
    private static final String     MESSAGE            = "core:message";

    /** The Constant NAME_ATTRIB. */
    private static final String     NAME_ATTRIB        = "name";

    /** The Constant NAMES. */
    private static final String     NAMES              = "names";

    /** The Constant PERSISTENCE. */
    private static final String     PERSISTENCE        = "persistence";


    /** The content string. */
    private String                  contentString;

    /** The current content type. */
    private String                  contentType;

    /** The current element path. */
    private ElementPath             currentPath        = new ElementPath();

    /** The current element type. */
    private ElementType             elementType;

    /** The element attributes. */
    private Map<String, String>     elementAttribMap;

    /** The element. */
    private Element                 element;

    /** The message connection list. */
    private List<MessageConnection> connectionList;

    /** The message attributes. */
    private Map<String, String>     messageAttribMap;

    /** The root element. */
    private Element                 rootElement;

    /** The tree builder. */
    private TreeBuilderImpl         service;

    /** The tree. */
    private Tree                    tree;

    /**
     * Gets the tree.
     *
     * @return the tree
     */
    public Tree getTree() {
        // Null until the first root-type element has been built; after that, the tree that every
        // later element was added to.
        return tree;
    }

    /**
     * Instantiates tree sax handler.
     *
     * @param service the service
     */
    public TreeSaxHandler(TreeBuilderImpl service) {
        this.service = service;
        // The three collections start empty and are cleared after each use, so the same instances
        // serve the whole parse.
        elementAttribMap = new HashMap<>();
        messageAttribMap = new HashMap<>();
        connectionList = new ArrayList<>();
    }


    /*
     * (non-Javadoc)
     * 
     * @see
     * org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
     * java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri, String localName, String type, Attributes attributes)
        throws SAXException {
        LOGGER.debug("###### START ####### type:'" + type + "' nsPrefix:'" + localName + "'");
        contentString = "";

        if (contentType == null) {
            LOGGER.debug("content type '" + contentType + "' was set NOT before");
            // Only a core:messages tag met outside a block opens message mode, and the early
            // return means that tag's own attributes are never stored.
            if (type.equals(MESSAGES)) {
                LOGGER.debug("content type will set to " + MESSAGES);
                contentType = type;
                return;
            }
        }

        // Attributes are stored before the mode checks below, so a core:message start tag also
        // gets its attributes kept by addAttribute.
        for (int i = 0; i < attributes.getLength(); ++i) {
            addAttribute(attributes.getQName(i), attributes.getValue(i), type);
        }

        if (contentType != null) {
            LOGGER.debug("current content sub type '" + this.contentType + "'");

            // The mode changes from core:messages to core:message, so later message tags no longer
            // match this test. They need no further action because their attributes were already
            // stored and contentType stays non-null until the block ends. Any other tag inside the
            // block is ignored.
            if (contentType.equals(MESSAGES) && type.equals(MESSAGE)) {
                LOGGER.debug("content type is " + MESSAGES);
                contentType = type;
                return;
            }
        }
        else {
            LOGGER.debug("node is a causetree element type '" + type + "' and current path is '"
                         + currentPath + "',"
                         + " build element");
            // Outside a messages block, every tag is taken as a tree element.
            buildTreeElement(type);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Each call appends to the text collected since the last start tag. So a message's URI
        // text is only valid when its own end tag is reached.
        contentString = (contentString == null ? "" : contentString) + new String(ch, start, length);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
     * java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(String uri, String localName, String type) throws SAXException {
        LOGGER.debug("###### endElement ######  type:" + type);

        if (contentType != null) {
            LOGGER.debug("current content sub type '" + contentType + "'");
            // Each message end tag turns the attributes and text collected since its start tag
            // into a connection.
            if (type.equals(MESSAGE)) {
                buildMessageConnection();
            }
            else if (type.equals(MESSAGES)) {
                LOGGER.debug("node is a " + MESSAGE + " content type");
                // The connections go to the element whose start tag came last, so a messages block
                // belongs to the element just before it. At least one element must have been built
                // before the block closes.
                if (connectionList != null && connectionList.size() > 0) {
                    element.getTreeElement().addMessageConnections(connectionList);
                    connectionList.clear();
                }
                // Leaving message mode lets the next tag be built as an element again.
                contentType = null;
            }
        }
        else {
            // Tag names must have the form prefix:local; for example, ns:node is looked up with
            // prefix ns and name node.
            String[] typePair = type.split(":");
            elementType =
                      service.elementService.getElementType(typePair[0], typePair[1]);
            if (elementType == null) {
                throw new SAXException("element type is not known: " + type);
            }
            // Only non-leaf types pushed a path segment in buildTreeElement, so only they pop one
            // here. For example, when the tag for /a/b closes, currentPath is /a again.
            if (!elementType.isLeafType()) {
                currentPath = currentPath.getParentElementPath();
            }
            LOGGER.debug("###### END ####### current lastGroupPath:'" + currentPath + "'");
        }
    }

    /**
     * Adds the attribute.
     *
     * @param key the key
     * @param value the value
     * @param type the type
     */
    private void addAttribute(String key, String value, String type) {
        // In message mode, only core:message attributes are kept. Outside it, attributes of any
        // tag other than core:message go to the element map. Entries accumulate until the method
        // that consumes a map clears it.
        if (contentType != null) {
            if (type.equals(MESSAGE)) {
                LOGGER.debug("content type is " + MESSAGE + ", add attributes");
                messageAttribMap.put(key, value);
            }
        }
        else {
            if (!type.equals(MESSAGE)) {
                LOGGER.debug("node is a causetree element type '" + type + "',"
                             + " add attributes");
                elementAttribMap.put(key, value);
            }
        }
    }


    /**
     * Builds the tree element.
     *
     * @param type the type
     */
    private void buildTreeElement(String type) throws SAXException {
        String[] typePair = type.split(":");
        elementType =
             service.elementService.getElementType(typePair[0], typePair[1]);
        if (contentType != null) {
            contentType = null;
        }
        if (elementType == null) {
            throw new SAXException("No element type found for type: " + type);
        }

        // The name is read now because the map is cleared below, before the path push needs it.
        String name = elementAttribMap.get(NAME_ATTRIB);

        LOGGER.debug("new element will build at ElementTreeBuilder:''" + ""
                     + ", elementType:'" + type + "'");

        try {
            // currentPath is passed as the parent path; buildElementInTree appends the name
            // itself.
            element =
                    buildElementInTree(
                                elementType, currentPath, elementAttribMap, null
                                );
        }
        catch (TreeBuilderException ex) {
            throw new SAXException("TreeBuilderException: ", ex);
        }
        if (element == null) {
            throw new SAXException("element is null");
        }

        LOGGER.debug("new element was built at ElementTreeBuilder:'" + name + "'"
                     + ", elementType:'" + type + "'");

        elementAttribMap.clear();

        // A non-leaf element becomes the parent of the tags that follow it. With currentPath /a
        // and name b, children are built under /a/b until endElement pops back to /a. Leaf
        // elements leave the path unchanged.
        if (!elementType.isLeafType()) {
            try {
                currentPath =
                            currentPath.getElementPathWithAddedName(new EName(name));
            }
            catch (ElementNameException ex) {
                throw new SAXException("ElementNameException: ", ex);
            }

        }
    }

    /**
     * Builds the message connection.
     *
     * @throws SAXException the SAX exception
     */
    private void buildMessageConnection() throws SAXException {

        MessageConnection connection;
        try {
            // The trimmed text of the message tag must parse as a URI; otherwise the parse fails
            // with a SAXException.
            connection = new MessageConnection(new URI(contentString.trim()));

            String messageNames = messageAttribMap.get(NAMES);
            if (messageNames != null && !messageNames.equals("")) {
                LOGGER.debug("messages '" + messageNames + "'");
                // The names attribute is a comma list, and duplicates collapse in the set:
                // names="x,y,x" gives {x, y}. A missing or empty value leaves the activated
                // messages unset.
                String[] messageArray = messageNames.split(",");
                Set<VName> activatedMessages = new HashSet<>(messageArray.length);
                for (String message : messageArray) {
                    activatedMessages.add(new VName(message));
                }
                connection.setActivatedMessages(activatedMessages);
            }
            String persistence = messageAttribMap.get(PERSISTENCE);
            if (persistence != null) {
                // Only the exact string true enables persistence; any other value leaves the
                // connection's default.
                if (persistence.equals("true")) {
                    connection.setPersistence(true);
                }
            }

            // A connection equal to one already collected in this block is dropped, so repeated
            // message tags yield a single entry.
            if (!connectionList.contains(connection)) {
                connectionList.add(connection);
            }
            // Clearing here keeps one message's attributes and text from leaking into the next.
            messageAttribMap.clear();
            contentString = "";
        }
        catch (URISyntaxException ex) {
            throw new SAXException("URISyntaxException", ex);
        }
        catch (ValueException ex) {
            throw new SAXException("ValueException", ex);
        }

    }

    /**
     * Builds the element in tree.
     *
     * @param elementType the element type
     * @param parentElementPath the parent element path
     * @param attribMap the attributes
     * @param data the data
     * @return the element
     * @throws TreeBuilderException the elementBuilder exception
     */
    private Element buildElementInTree(
                ElementType elementType,
                ElementPath parentElementPath,
                Map<String, String> attribMap, Object data
                ) throws TreeBuilderException {

        TreeElement parentElement = null;
        EName rootName;
        TreeElement treeElement = null;

        if (elementType == null) {
            throw new TreeBuilderException("elementType is null");
        }

        LOGGER.debug("build element type:" + elementType.getName());

        if (attribMap != null) {
            String name = attribMap.get(NAME_ATTRIB);
            // The name attribute is required; without it, no element is built.
            if (name == null) {
                throw new TreeBuilderException("no name");
            }

            try {
                // The element is built at parentElementPath plus its name, with the directory
                // holding the builder's file as its base. This method also stores the result in
                // the element field.
                element =
                        service.elementService.buildElement(service.getFilePath().getParent(),
                                                                 elementType,
                                                                 parentElementPath
                                                                                  .getElementPathWithAddedName(name),
                                                                 data);
                treeElement = element.getTreeElement();
            }
            catch (ElementNameException ex) {
                throw new TreeBuilderException("ElementNameException by building tree element!", ex);
            }
            catch (ElementServiceException ex) {
                throw new TreeBuilderException("ElementServiceException by building tree element!", ex);
            }

            if (element == null) {
                throw new TreeBuilderException("cannot instanciate element");
            }

            // The first element of a root type starts the tree. Its name must not match an
            // existing template tree, and the new template tree takes it as its root.
            if (rootElement == null && element.getElementType().isRootType()) {
                rootElement = element;
                if (service.treeService.hasTemplateTree(rootElement.getName())) {
                    throw new TreeBuilderException("tree with same root element name exists: "
                                                   + rootElement.getName());
                }

                LOGGER.debug("set processing root element: '" + rootElement.getName()
                             + "', type: '"
                             + element.getElementType().getName() + "'");

                // isProjectRootTree comes from testing the builder's file path with endsWith
                // against the root-file extension.
                boolean isProjectRootTree = service.getFilePath().endsWith(FileExtension.ROOT_FILE.getFileExtension());
                TemplateTree multipleTree = service.treeService.buildTemplateTree(rootElement.getName(), isProjectRootTree);
                tree = multipleTree.getTree();
                if (tree != null) {
                    try {
                        tree.setRootTreeElement(rootElement.getTreeElement());
                    }
                    catch (ElementTableException ex) {
                        throw new TreeBuilderException("ValueException: ", ex);
                    }
                    // The root returns here, so it is never passed to addTreeElement and gets no
                    // tree connection.
                    return rootElement;
                }
                else {
                    LOGGER.info("tree is null; will build");
                    rootName = rootElement.getName().copy();
                    if (rootName.hasNumber()) {
                        try {
                            rootName = rootName.copy(0);
                        }
                        catch (ElementNameException ex) {
                            // do nothing
                        }
                    }
                    if (tree == null) {
                        throw new TreeBuilderException("tree is still null");
                    }
                }
            }
        }
        else {
            throw new TreeBuilderException("no attributes");
        }

        // Reaching this point without a root means the first element was not of a root type, and
        // the parse aborts.
        if (rootElement == null) {
            throw new TreeBuilderException("root element is null");
        }

        rootName = rootElement.getName();
        LOGGER.debug("root name is '" + rootName.toString() + "'");

        if (tree != null) {
            LOGGER.debug("add element to tree");
            try {
                // The element is added under its parent path, and a false result is turned into an
                // exception.
                if (!tree.addTreeElement(parentElementPath, treeElement))
                    throw new TreeBuilderException("element '" + treeElement.getName() + "' not added to the tree");
                // The parent is looked up from the element's own parent path, and the child then
                // gets a TreeConnection pointing to that parent.
                parentElement = tree.getTreeElement(treeElement.getParentElementPath());
            }
            catch (ElementTableException ex) {
                throw new TreeBuilderException("ElementTableException", ex);
            }
        }
        else {
            throw new TreeBuilderException("tree is null");
        }
        if (parentElement != null) {
            treeElement.addTreeConnection(new TreeConnection(treeElement, parentElement));
        }
        else {
            throw new TreeBuilderException("parent is null; cannot add treeElement to tree");
        }
        LOGGER.debug("+++++++++++++++  END  +++++++++++++++");
        // The returned element is also held in the element field, which endElement uses to attach
        // message connections.
        return element;
    }
}
