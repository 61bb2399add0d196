/*
 * An OSGi Declarative Services component that registers template trees under the alphabetical form
 * of their root name and manages their life cycle. activate creates the name map and one
 * ElementBuildingSystemSender, which every new TemplateTreeImpl shares, and each template starts
 * with a TreeImpl of index 0. Deleting a template first deactivates each of its trees, asks its
 * tree loader elements to delete their own templates and decomposes it, and only then clears and
 * unregisters it. Saving writes the root element's XML into the project home through
 * SystemService. The public operations are synchronized on the service instance.
 */
package com.melrelia.causetree.element.tree.provider;

import com.melrelia.causetree.element.api.ActivationException;
import com.melrelia.causetree.element.api.TreeElement;
import com.melrelia.causetree.element.api.TreeLoader;
import com.melrelia.causetree.element.tree.api.ElementTableException;
import com.melrelia.causetree.element.tree.api.TemplateTree;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.causetree.element.tree.api.TreeService;
import com.melrelia.causetree.element.tree.api.TreeServiceException;
import com.melrelia.common.logging.api.LoggingService;
import com.melrelia.common.system.api.SystemService;
import com.melrelia.common.system.api.SystemServiceException;
import com.melrelia.common.utils.EName;
import com.melrelia.system.eventbus.api.SystemEventbusService;
import com.melrelia.valuebundle.core.ValueTypeException;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Setting immediate to false makes this a delayed component, created only when a consumer first
 * obtains the service.
 */
@Component(name="com.melrelia.causetree.element.tree", immediate=false)
public class TreeServiceImpl implements TreeService {

    private static final Logger logger = LoggerFactory.getLogger(TreeServiceImpl.class);

    @Reference
    private LoggingService loggingService;
    @Reference
    SystemService system;
    @Reference
    SystemEventbusService systemEventbusService;

    /**
     * Keys always come from getAlphabeticalAsName, so every lookup must normalize the name the
     * same way; the map exists only between activate and deactivate.
     */
    private Map<EName, TemplateTree> alphabeticalNameTreeMap;

    /**
     * Created once in activate and handed to every template tree built afterwards.
     */
    private ElementBuildingSystemSender sender;

    @Activate
    public void activate(BundleContext context) {
        // The bundle is registered with the logging service first, before the info log below.
        loggingService.register(context);
        logger.info("Activate service: " + context.getBundle().getSymbolicName());

        alphabeticalNameTreeMap = new ConcurrentHashMap<>();

        this.sender = new ElementBuildingSystemSender(systemEventbusService);

    }

    @Deactivate
    public void deactivate(BundleContext context) {
        logger.info("Activate service: " + context.getBundle().getSymbolicName());
        this.alphabeticalNameTreeMap = null;
    }

    @Override
    public synchronized TemplateTree buildTemplateTree(EName rootName, boolean isProjectRootTree) {
        EName name = rootName.getAlphabeticalAsName();
        TemplateTreeImpl templateTree = null;
        // An existing name is never replaced; in that case null is returned instead of the
        // registered tree, so callers need hasTemplateTree or getTemplateTree to reach it.
        if (!alphabeticalNameTreeMap.containsKey(name)) {
            templateTree = new TemplateTreeImpl(isProjectRootTree, // isProjectRootTreeCollection
                    new TreeImpl(isProjectRootTree, 0), // initialize tree with
                    // index 0
                    sender);

            alphabeticalNameTreeMap.put(name, templateTree);
        }
        return templateTree;
    }

    @Override
    public synchronized boolean hasTemplateTree(EName rootName) {
        EName name = rootName.getAlphabeticalAsName();
        return alphabeticalNameTreeMap.containsKey(name);
    }

    @Override
    public synchronized TemplateTree getTemplateTree(EName rootName) {
        EName name = rootName.getAlphabeticalAsName();
        return alphabeticalNameTreeMap.get(name);
    }

    @Override
    public synchronized boolean renameTemplateTree(EName oldName, EName newName) {
        EName newAlphabeticalName = newName.getAlphabeticalAsName();
        EName oldAlphabeticalName = oldName.getAlphabeticalAsName();
        // Renames only when the old name is registered and the new one is free; because the new
        // key is absent, put returns null and true is reported, e.g. renaming A to B with only A
        // registered moves A's tree under B.
        if (alphabeticalNameTreeMap.containsKey(oldAlphabeticalName) && !alphabeticalNameTreeMap.containsKey(newAlphabeticalName)) {
            if (alphabeticalNameTreeMap.put(newAlphabeticalName, alphabeticalNameTreeMap.remove(oldAlphabeticalName)) == null) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public synchronized boolean deleteTemplateTree(EName rootName) throws TreeServiceException {

        EName name = rootName.getAlphabeticalAsName();
        TemplateTree templateTree = alphabeticalNameTreeMap.get(name);
        // An unknown name returns false without touching anything.
        if (templateTree == null) {
            return false;
        }
        // before clear all trees stop and decompose them
        try {
            // Both checked exceptions are wrapped in TreeServiceException, and in that case the
            // template is neither cleared nor removed from the map.
            deleteAllTreeLoader(templateTree);
        } catch (ActivationException ex) {
            throw new TreeServiceException("ActivationException!", ex);
        } catch (ElementTableException ex) {
            throw new TreeServiceException("ElementTableException!", ex);
        }
        templateTree.clear();

        // Reports true only if the entry was still present when it was removed.
        if (alphabeticalNameTreeMap.remove(name) != null) {
            return true;
        }
        return false;
    }

    @Override
    public synchronized void saveTemplateTree(EName rootName, Path fileName) throws TreeServiceException {

        String xml = null;
        try {
            EName name = rootName.getAlphabeticalAsName();

            TemplateTree templateTree = alphabeticalNameTreeMap.get(name);
            if (templateTree == null) {
                throw new TreeServiceException("No tree collection found for name '" + name + "'!");
            }
            TreeElement rootElement = templateTree.getTree().getRootTreeElement();
            if (rootElement == null) {
                throw new TreeServiceException("No root tree element found!");
            }
            xml = rootElement.getAsXML();
            // Relative file names are resolved through the tree's metadata, which relies on
            // setTreeMetaData having been called on that tree.
            if (!fileName.isAbsolute()) {
                fileName = templateTree.getTree().getTreeMetaData().getAbsolutePath(fileName);
            }
            // Any SystemServiceException from writing, like the other checked exceptions here, is
            // rethrown as a TreeServiceException with its cause attached.
            system.writeToProjectHome(xml, fileName);
        } catch (SystemServiceException ex) {
            throw new TreeServiceException("SystemServiceException by saving tree xml", ex);
        } catch (ElementTableException ex) {
            throw new TreeServiceException("ElementTableException by saving tree xml", ex);
        } catch (ValueTypeException ex) {
            throw new TreeServiceException("ValueTypeException by saving tree xml", ex);
        }

    }

    /**
     * For each tree, deactivation comes first, then every core treeloader element deletes its
     * template tree, and decomposition comes last.
     */
    private void deleteAllTreeLoader(TemplateTree templateTree) throws ActivationException, ElementTableException {
        for (Tree tree : templateTree.getTrees()) {
            tree.setActive(false);
            // stop also all tree loader
            for (TreeElement treeloader : tree.getTreeElementsByType("core", "treeloader")) {
                logger.debug("Delete template tree of TreeLoader: " + treeloader.getElementPath());
                ((TreeLoader) treeloader.getElement()).deleteTemplateTree();
            }
            tree.decomposeTree();
        }
    }
}
