/*
 * Serves remote get, set and delete requests for value bundle collections, dispatching on the
 * responsibility type: config, live, message or system. Config requests with an empty path read or
 * write a snapshot built from environment variables and the shared SystemConfig, and any other
 * path goes to the alias handler. Live and message requests resolve a tree element through
 * getElement, which walks from the root name's template tree to one tree copy and then to the
 * element. System requests report on or toggle the template tree named by a one-name path, or read
 * the static values of an element type from a two-name path. Because the configuration policy is
 * REQUIRE, Declarative Services activates the component only once a configuration exists.
 */
package com.melrelia.causetree.remote.responsibility.provider;

import com.melrelia.causetree.element.api.Element;
import com.melrelia.causetree.element.api.ElementService;
import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.element.api.TreeElement;
import com.melrelia.causetree.element.tree.api.ElementTableException;
import com.melrelia.causetree.element.tree.api.TemplateTree;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.causetree.element.tree.api.TreeService;
import com.melrelia.causetree.element.tree.api.TreeServiceException;
import com.melrelia.causetree.element.tree.builder.api.TreeBuilder;
import com.melrelia.causetree.element.tree.builder.api.TreeBuilderException;
import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageService;
import com.melrelia.causetree.message.api.MessageServiceException;
import com.melrelia.causetree.message.api.MessageStatusEnum;
import com.melrelia.causetree.message.eventbus.api.MessageEventbusService;
import com.melrelia.causetree.remote.responsibility.api.RemoteResponsibilityService;
import com.melrelia.causetree.remote.server.api.RemoteResponsibilityServiceException;
import com.melrelia.common.logging.api.LoggingService;
import com.melrelia.common.system.api.SystemConfig;
import com.melrelia.common.system.api.SystemService;
import com.melrelia.common.utils.DestinationType;
import com.melrelia.common.utils.EName;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.common.utils.ResponsibilityType;
import com.melrelia.common.utils.SourceType;
import com.melrelia.valuebundle.aliashandler.api.AliasHandlerService;
import com.melrelia.valuebundle.core.ConfigHandler;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueBundleCollection;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;
import com.melrelia.valuebundle.core.ValueException;
import com.melrelia.valuebundle.core.ValueTypeException;

import java.io.Serializable;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The component name matches the default of RemoteResponsibilityConfig.name(), so the logged
 * service name equals the component name unless the configuration overrides name().
 */
@Designate(ocd = RemoteResponsibilityConfig.class)
@Component(name = "com.melrelia.causetree.remote.responsibility",
configurationPolicy = ConfigurationPolicy.REQUIRE)
public class RemoteResponsibilityServiceImpl implements RemoteResponsibilityService {

    private static final Logger logger = LoggerFactory.getLogger(RemoteResponsibilityServiceImpl.class);


    /**
     * Supplies the SystemConfig read on activation, by the config snapshot and by the project name
     * update.
     */
    @Reference
    SystemService system;

    @Reference
    private LoggingService loggingService;

    @Reference
    private MessageEventbusService messageEventbusService;

    @Reference
    private MessageService messageService;

    @Reference
    private TreeService           treeService;

    @Reference
    private ElementService         elementService;

    /**
     * Serves config requests whose element path is non-empty; every call here passes null as its
     * last argument.
     */
    @Reference
    private AliasHandlerService       configService;

    @Reference
    private TreeBuilder treeBuilder;

    private RemoteResponsibilityConfig config;


    private SystemConfig configuration;

    @Activate
    protected void activate(BundleContext bc, RemoteResponsibilityConfig config) {
        // The config, the logging registration and the cached SystemConfig are all set up before
        // the creation message is logged with config.name().
        this.config = config;
        loggingService.register(bc);
        configuration = system.getSystemConfig();
        logger.info(new StringBuilder().append("Created service: ").append(config.name()).toString());
    }

    @Deactivate
    protected void deactivate(BundleContext bc, RemoteResponsibilityConfig config) {
        // Only logs; no reference or registration is released here.
        logger.info("Destroyed service");
    }


    // *********************************************
    // ********** implement RemoteBundleResponsibility
    // ********************************************

    @Override
    public ValueBundleCollection getValueBundleCollection(ResponsibilityType responsibility, DestinationType destination, ElementPath elementPath) throws RemoteResponsibilityServiceException {
        // Branches are checked in the order config, live, message, system, and a responsibility
        // matching none of them falls through to return null. equals is called on responsibility,
        // and on destination in the system branch, so both must be non-null there.
        logger.debug(new StringBuilder().append("get VBC - responsibility: ").append(responsibility)
                .append(", destination: ").append(destination)
                .append(", element path: ").append(elementPath).toString());

        // Config reads: a null or empty path returns the environment and SystemConfig snapshot,
        // and any other path is answered by the alias handler.
        if (responsibility.equals(ResponsibilityType.config)) {
            if (elementPath == null || elementPath.isEmpty())
                return getSystemConfigAsValueBundleCollection();
            else
                return configService.getValueBundleCollection(elementPath, null);
        }

        if (responsibility.equals(ResponsibilityType.live)) {
            // getConfigHandler throws when the template tree, tree or element cannot be found, so
            // this null check only catches an element whose getConfigHandler returned null.
            ConfigHandler configHandler = getConfigHandler(destination, elementPath);
            if (configHandler == null) {
                logger.error("config handler of element is null!");
                return null;
            }
            return configHandler.getValueBundleCollection();
        }

        if (responsibility.equals(ResponsibilityType.message)) {

            // Returns a collection holding one value bundle built from the message definition
            // registered under the path's root name.
            return getMessageValueBundleCollection(destination, elementPath);
        }

        if (responsibility.equals(ResponsibilityType.system)) {
            if (destination.equals(DestinationType.element)) {
                // Path size selects the system read: zero names is rejected, one name reports
                // template tree status, and two or more go to getDefaultValueBundleCollection,
                // which answers only for exactly two names and returns null otherwise.
                switch (elementPath.size()) {
                    case 0:
                        throw new RemoteResponsibilityServiceException("UnsupportedOperation", ResponsibilityType.system, destination, elementPath);
                    case 1:
                        return getTreeStatusCollection(destination, elementPath);
                    default:
                        return getDefaultValueBundleCollection(destination, elementPath);
                }
            }
            else {
                throw new RemoteResponsibilityServiceException("UnsupportedOperation", ResponsibilityType.system, destination, elementPath);
            }
        }
        return null;
    }


    @Override
    public ValueBundleCollection setValueBundleCollection(ResponsibilityType responsibility, DestinationType destination, ElementPath elementPath, ValueBundleCollection valueBundleCollection) throws RemoteResponsibilityServiceException {
        // Follows the same dispatch as the get: config, live and message return what their handler
        // returns, while the system branch performs an action and returns null.
        logger.debug(new StringBuilder().append("set VBC - responsibility: ").append(responsibility)
                .append(", destination: ").append(destination)
                .append(", element path: ").append(elementPath).toString());

        if (responsibility.equals(ResponsibilityType.config)) {
            // An empty path writes into the SystemConfig and answers with a fresh snapshot of it.
            if (elementPath == null || elementPath.isEmpty())
                return setSystemConfigFromValueBundleCollection(valueBundleCollection);
            else
                return configService.setValueBundleCollection(elementPath, valueBundleCollection, null);
        }

        if (responsibility.equals(ResponsibilityType.live)) {
            ConfigHandler configHandler = getConfigHandler(destination, elementPath);
            if (configHandler == null) {
                logger.error("config handler of element is null!");
                return null;
            }
            return configHandler.setValueBundleCollection(valueBundleCollection);
        }

        if (responsibility.equals(ResponsibilityType.message)) {
            // The caller's collection carries the message to send; callMessage delivers it to the
            // element on the path and may return the same collection with the reply written into
            // it.
            return callMessage(destination, elementPath, valueBundleCollection);
        }

        if (responsibility.equals(ResponsibilityType.system)) {
            if (!destination.equals(DestinationType.element)) {
                throw new RemoteResponsibilityServiceException("UnsupportedOperation", ResponsibilityType.system, destination, elementPath);
            }

            // Only a one-name path is accepted; buildTree builds that template tree when it is
            // absent and deletes it when present, so repeating the same request alternates between
            // the two.
            switch (elementPath.size()) {
                case 1:
                    buildTree(elementPath, destination);
                    break;
                default:
                    throw new RemoteResponsibilityServiceException("UnsupportedOperation", ResponsibilityType.system, destination, elementPath);
            }
        }
        return null;
    }

    @Override
    public boolean deleteValueBundleCollection(ResponsibilityType responsibility, DestinationType destination, ElementPath elementPath) throws RemoteResponsibilityServiceException {
        // Config with an empty path returns false without changing anything, and message and
        // system deletes always throw.
        logger.debug(new StringBuilder().append("delete VBC - responsibility: ").append(responsibility)
                .append(", destination: ").append(destination)
                .append(", element path: ").append(elementPath).toString());

        if (responsibility.equals(ResponsibilityType.config)) {
            if (elementPath == null || elementPath.isEmpty())
                return false;
            else
                return configService.deleteValueBundleCollection(elementPath, null);
        }

        if (responsibility.equals(ResponsibilityType.live)) {
            ConfigHandler configHandler = getConfigHandler(destination, elementPath);
            if (configHandler == null) {
                logger.error("config handler of element is null!");
                return false;
            }
            // Success is judged only by deleteValueBundleCollection returning a non-null
            // collection.
            if (configHandler.deleteValueBundleCollection() != null)
                return true;
            return false;
        }

        if (responsibility.equals(ResponsibilityType.message)) {
            throw new RemoteResponsibilityServiceException("UnsupportedOperation", ResponsibilityType.message, destination, elementPath);
        }

        if (responsibility.equals(ResponsibilityType.system)) {
            throw new RemoteResponsibilityServiceException("UnsupportedOperation", ResponsibilityType.system, destination, elementPath);
        }
        return false;
    }

    // *********************************************
    // ********** internal functions
    // ********************************************


    private Element getElement(DestinationType destination, ElementPath elementPath) throws RemoteResponsibilityServiceException {

        // Resolves in three steps: the root name selects a template tree, rootName.getNumber()
        // selects one tree copy within it, and the full path selects the element in that tree.
        // Every failure is reported under ResponsibilityType.config, and an ElementTableException
        // is kept as the cause.
        EName rootName = elementPath.getRootName();
        TemplateTree templateTree = treeService.getTemplateTree(rootName);
        if (templateTree == null) {
            throw new RemoteResponsibilityServiceException("TemplateTree is null", ResponsibilityType.config, destination, elementPath);

        }
        Tree tree = templateTree.getTree(rootName.getNumber());
        if (tree == null) {
            throw new RemoteResponsibilityServiceException("Tree is null", ResponsibilityType.config, destination, elementPath);
        }
        TreeElement treeElement = null;
        try {
            treeElement = tree.getTreeElement(elementPath);
        } catch (ElementTableException ex) {
            throw new RemoteResponsibilityServiceException("ElementTableException", ResponsibilityType.config, destination, elementPath, ex);
        }
        if (treeElement == null) {
            throw new RemoteResponsibilityServiceException("TreeElement is null", ResponsibilityType.config, destination, elementPath);
        }
        return treeElement.getElement();
    }

    private ConfigHandler getConfigHandler(DestinationType destination, ElementPath elementPath) throws RemoteResponsibilityServiceException {
        // Lookup failures surface as exceptions from getElement; a null result here can only come
        // from the element's own getConfigHandler.
        return getElement(destination, elementPath).getConfigHandler();
    }


    private ValueBundleCollection getMessageValueBundleCollection(DestinationType destination, ElementPath elementPath) throws RemoteResponsibilityServiceException {

        // The root name is reparsed as a VName from its string form, so the first path name must
        // also parse as a message name.
        VName messageName = VName.parse(elementPath.getRootName().toString());
        ValueBundleCollection valueBundleCollection = null;
        try {
            valueBundleCollection = new ValueBundleCollection();
            ValueDefinitionBundle valueDefinitionBundle = messageService.getValueDefinitionBundle(messageName);
            ValueBundle valueBundle = new ValueBundle(valueDefinitionBundle);
            valueBundleCollection.addValueBundle(valueBundle);
            return valueBundleCollection;
        } catch (MessageServiceException ex) {
            throw new RemoteResponsibilityServiceException("MessageServiceException", ResponsibilityType.message, destination, elementPath, ex);
        }
    }

    /**
     * Picks the message bundle out of the caller's collection with getMessageName, builds a
     * Message from it with a null sender, then hands it to the element found on the path.
     */
    private ValueBundleCollection callMessage(DestinationType destination, ElementPath elementPath, ValueBundleCollection valueBundleCollection) throws RemoteResponsibilityServiceException {
        VName messageName = getMessageName(valueBundleCollection);
        ValueBundle messageBundle = valueBundleCollection.getValueBundle(messageName);
        Message message = null;
        try {
            message = messageService.buildMessage(null, messageBundle);
        } catch (MessageServiceException ex) {
            throw new RemoteResponsibilityServiceException("MessageServiceException", ResponsibilityType.message, destination, elementPath, ex);
        }
        // get Element
        Element element = getElement(destination, elementPath);
        // getElement throws on lookup failures, so the empty-collection fallback below is reached
        // when the tree element yields a null element or the status is not a response.
        if (element != null) {
            // call message
            MessageStatusEnum status = null;
            try {
                // The same Message passed in here is the one whose value bundle is read back when
                // the status is a response.
                status = element.callMessage(message);
            } catch (ValueException ex) {
                throw new RemoteResponsibilityServiceException("ValueException", ResponsibilityType.message, destination, elementPath, ex);
            } catch (ValueTypeException ex) {
                throw new RemoteResponsibilityServiceException("ValueTypeException", ResponsibilityType.message, destination, elementPath, ex);
            }

            // Only a response status writes the reply bundle back into the caller's collection.
            // Every other outcome returns an empty collection.
            if (status.isResponse()) {
                // response message
                valueBundleCollection.setValueBundle(message.getValueBundle());

                return valueBundleCollection;
            }
        }
        return new ValueBundleCollection();
    }


    /**
     * Only a path of exactly two non-null names is answered: for names [a, b], the element type is
     * looked up with namespace a and name b and its static value bundle collection is returned,
     * while a one-name or three-name path gives null.
     */
    private ValueBundleCollection getDefaultValueBundleCollection(DestinationType destination, ElementPath elementPath) {
        EName[] names = elementPath.getNames();
        if ((names.length == 2) && (names[0] != null) && (names[1] != null)) {
            String namespace = names[0].toString();
            String name      = names[1].toString();

            ElementType elementType = elementService.getElementType(namespace, name);
            return elementService.getStaticValueBundleCollection(elementType);
        }
        return null;
    }

    private ValueBundleCollection setMessageValueBundleCollection(ElementPath elementPath, ValueBundleCollection valueBundleCollection) {

        // check message name
        VName messageName = getMessageName(valueBundleCollection);
        URI destination =  URI.create(new StringBuilder().append("element:/").append(elementPath).toString());

        messageEventbusService.addMessageDestination(messageName, destination);

        // get message :ValueBundle
        ValueBundle valueBundle = valueBundleCollection.getValueBundle(messageName);
        // get sender :URI
        URI sender =  null;
        // build message
        Message message         = null;
        try {
            message = messageService.buildMessage(sender, valueBundle);
        } catch (MessageServiceException ex) {
            logger.error("MessageServiceException", ex);
            return null;
        }
        // send message
        messageEventbusService.sendMessage(message);

        return new ValueBundleCollection();
    }

    /**
     * A single bundle is returned whatever its name, even the META bundle. With several, the first
     * name in iteration order that differs from the parsed Message.META is returned, so a
     * collection holding META and X yields X. An empty collection yields null.
     */
    private VName getMessageName(ValueBundleCollection valueBundleCollection) {

        Collection<VName> valueBundleNames = valueBundleCollection.getValueBundleNames();
        if (valueBundleNames.size() == 1)
            return valueBundleNames.iterator().next();

        for (VName bundleName : valueBundleNames) {
            if (bundleName.equals(VName.parse(Message.META)))
                continue;
            return bundleName;
        }
        return null;
    }


    /**
     * Copies only the listed environment variables into the system bundle, lower-casing each key
     * and turning underscores into hyphens, so PROCESSOR_LEVEL becomes processor-level. A listed
     * variable that is not set on the host is simply absent.
     */
    private ValueBundleCollection getSystemConfigAsValueBundleCollection() {
        ValueBundleCollection valueBundleCollection = new ValueBundleCollection();
        // get list of system info to include
        List<String> envList = Arrays.asList("PROCESSOR_LEVEL","PROCESSOR_ARCHITECTURE","USERNAME",
                "PROCESSOR_IDENTIFIER","USERDOMAIN","OS","COMPUTERNAME","PROCESSOR_REVISION",
                "NUMBER_OF_PROCESSORS");
        // get system env as map
        Map<String, String> systeminfoMap = System.getenv();
        // With an empty environment the collection comes back with no config values and without
        // its source set to system.
        if(systeminfoMap.isEmpty())
            return valueBundleCollection;

        try {
            // iterate map
            for (Map.Entry<String, String> entry : systeminfoMap.entrySet()) {
                if(envList.contains(entry.getKey())) {
                    String name = entry.getKey().toLowerCase().replace('_', '-');
                    valueBundleCollection.addValue("system",name, entry.getValue());
                }
            }
            // Paths are stored as URIs through toUri, and project-active holds the boolean from
            // isProjectActive.
            SystemConfig systemConfig = system.getSystemConfig();
            valueBundleCollection.addValue("config","file.separator",systemConfig.getFileSeparator());
            valueBundleCollection.addValue("config","project.name",systemConfig.getProjectName());
            valueBundleCollection.addValue("config","root.file.name",systemConfig.getRootFileName());
            valueBundleCollection.addValue("config","project-active",systemConfig.isProjectActive());
            valueBundleCollection.addValue("config","user.home",systemConfig.getUserHomePath().toUri());
            valueBundleCollection.addValue("config","project.dir",systemConfig.getProjectPath().toUri());
            valueBundleCollection.addValue("config","user.dir",systemConfig.getWorkingDirPath().toUri());
            valueBundleCollection.addValue("config","projects.root.dir",systemConfig.getProjectsRootPath().toUri());
        }
         catch (ValueException |ValueTypeException e) {
            // A failing addValue skips the remaining additions, but the partly filled collection
            // is still tagged with the system source and returned.
            logger.error("Failed to add system config values to collection", e);
            }

        valueBundleCollection.setSource(SourceType.system);

        return valueBundleCollection;
    }


    private ValueBundleCollection setSystemConfigFromValueBundleCollection(ValueBundleCollection valueBundleCollection) {

        // check for project name Property in VBC
        try {
            // Only a String value under config/project.name (the snapshot's key) is applied. Other
            // types, absence, or a lookup error leave the config unchanged.
            Serializable projectName = valueBundleCollection.getValue("config", "project.name");
            // The instanceof test alone would reject null; the cast is applied only to a String
            // value.
            if ((projectName != null) && (projectName instanceof String)) {
                SystemConfig systemConfig = system.getSystemConfig();
                    systemConfig.setProjectName((String) projectName);
            }
        } catch (ValueException e) {
        }

        // The reply is always a fresh snapshot, so the caller sees the project name SystemConfig
        // now holds whether or not the update was applied.
        return getSystemConfigAsValueBundleCollection();
    }

    private void buildTree(ElementPath elementPath, DestinationType destination) throws RemoteResponsibilityServiceException  {

        try {
            TemplateTree templateTree;

            EName rootName = elementPath.getRootName();
            // The file path is relative: the root name's string form plus .ctr, so a root printing
            // as pump gives pump.ctr, passed as-is to the tree builder.
            Path baseRelativePath = Paths.get(rootName.toString() + ".ctr");
            logger.debug("Try to build tree from path: " + baseRelativePath);
            // A missing template tree is built from the file and then each of its tree copies is
            // composed; an existing one is deleted instead, and nothing is rebuilt in the same
            // call.
            if (!treeService.hasTemplateTree(rootName)) {
                templateTree = treeBuilder.buildMultipleTree(baseRelativePath);
                // A null result from buildMultipleTree is turned into an exception that names the
                // path tried.
                if (templateTree == null) {
                    throw new RemoteResponsibilityServiceException("Cannot build tree from path: "
                            + baseRelativePath, ResponsibilityType.system, destination, elementPath);
                }
                for (Tree tree : templateTree.getTrees()) {
                    tree.composeTree();
                }
            } else {
                logger.debug("Delete template tree of tree: " + rootName);
                treeService.deleteTemplateTree(rootName);
            }
        } catch (TreeBuilderException ex) {
            // Builder and tree service failures are both rethrown under ResponsibilityType.system
            // with the original exception as cause.
            throw new RemoteResponsibilityServiceException("TreeBuilderException", ResponsibilityType.system, destination, elementPath, ex);
        } catch (TreeServiceException ex) {
            throw new RemoteResponsibilityServiceException("TreeServiceException", ResponsibilityType.system, destination, elementPath, ex);
        }
    }

    private ValueBundleCollection getTreeStatusCollection(DestinationType destination, ElementPath elementPath) throws RemoteResponsibilityServiceException {
        ValueBundleCollection vbc = new ValueBundleCollection();

        try {
        // Builds a tree bundle: exists is false when no template tree is registered under the root
        // name; otherwise exists is true together with built, multiple and copies, where copies
        // counts the trees, so a template holding three trees reports 3.
        TemplateTree templateTree = treeService.getTemplateTree(elementPath.getRootName());
        if (templateTree == null) {
            vbc.addValue("tree","exists",false);
        }
        else {
            vbc.addValue("tree","exists",true);
            vbc.addValue("tree","built",templateTree.isBuilt());
            vbc.addValue("tree","multiple", templateTree.isMultiple());
            vbc.addValue("tree","copies", templateTree.getTrees().size());
        }
        } catch (ValueException ex) {
            throw new RemoteResponsibilityServiceException("ValueException", ResponsibilityType.system, destination, elementPath, ex);
        } catch (ValueTypeException ex) {
            throw new RemoteResponsibilityServiceException("ValueTypeException", ResponsibilityType.system, destination, elementPath, ex);
        }
        return vbc;
    }

}
