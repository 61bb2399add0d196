/*
 * Starts the causetree application as an immediately activated OSGi component and then answers
 * string queries and commands from callers. On activation it registers logging, subscribes a
 * graphic-info receiver on the system event bus, and starts the remote server with the
 * responsibility service. Unless the "develop" setting is true, it then loads, composes and
 * activates the root tree from the project file, and it always generates help files last. The
 * receiver and the root tree are the state it shares with the public getters and with
 * deactivation, which releases both.
 */
package com.melrelia.causetree.application;

import com.melrelia.causetree.element.api.ActivationException;
import com.melrelia.causetree.element.api.ElementService;
import com.melrelia.causetree.element.tree.api.ElementTableException;
import com.melrelia.causetree.element.tree.api.TemplateTree;
import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.causetree.element.tree.builder.api.TreeBuilder;
import com.melrelia.causetree.element.tree.builder.api.TreeBuilderException;
import com.melrelia.causetree.message.api.MessageService;
import com.melrelia.causetree.remote.responsibility.api.RemoteResponsibilityService;
import com.melrelia.causetree.remote.server.api.RemoteServerService;
import com.melrelia.causetree.workflow.api.WorkflowService;
import com.melrelia.causetree.workflow.node.api.WorkflowNodeService;
import com.melrelia.common.logging.api.ClassPathConfig;
import com.melrelia.common.logging.api.LoggingService;
import com.melrelia.common.system.api.SystemConfig;
import com.melrelia.common.system.api.SystemService;
import com.melrelia.system.eventbus.api.SystemEventbusService;
import com.melrelia.valuebundle.formatter.api.FormatterService;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(name = "com.melrelia.causetree.application", immediate = true, service = CaustreeApplication.class)
public class CaustreeApplication {

    private static final Logger logger = LoggerFactory.getLogger(CaustreeApplication.class);

    @Reference
    SystemService systemService;
    @Reference
    FormatterService formatterService;
    @Reference
    ElementService elementService;
    @Reference
    MessageService messageService;
    @Reference
    SystemEventbusService systemEventbusService;
    @Reference
    WorkflowService workflowService;
    @Reference
    WorkflowNodeService workflowNodeService;
    @Reference
    TreeBuilder treeBuilder;
    @Reference
    private LoggingService loggingService;
    @Reference
    RemoteResponsibilityService responsibilityService;
    @Reference
    RemoteServerService remoteServerService;

    /**
     * Assigned only in buildTree and stays null in develop state or when the builder throws, which
     * is why deactivate checks it.
     */
    private Tree rootTree;
    /**
     * Created in activate, and getGraphicInfo reads it directly, so the getters depend on
     * activation having run.
     */
    private GraficInfoSystemReceiver graficInfoSystemReceiver;

    @Activate
    private void activate(BundleContext context) {
        // logging service first
        loggingService.register(context);
        
        logger.info("Activate application: " + context.getBundle().getSymbolicName());

        // The receiver is registered before the tree is built further down, so graphic-info events
        // sent during that build can already be stored.
        graficInfoSystemReceiver = new GraficInfoSystemReceiver();
        systemEventbusService.registerReceiver(graficInfoSystemReceiver);
        
        remoteServerService.setRemoteBundleResponsibility(responsibilityService);
        remoteServerService.start();

        SystemConfig systemConfig = systemService.getSystemConfig();
        // A missing "develop" key counts as false, so by default the tree is loaded from file.
        boolean developState = systemConfig.getBoolean("develop", false);
        logger.info("Application develop state: " + developState);
        
        if (!developState) {

            Path rootPath = buildPath(systemConfig);
            buildTree(rootPath);

        } else {
            logger.info("############################ application starts in develop status to wait for editor communication! ############################");
        }
        
        // generate help files
        HelpGenerator helpGenerator = new HelpGenerator(this);
        // Runs in both branches and after any tree build attempt, because buildTree catches its
        // own failures.
        helpGenerator.generateAndSaveAllHelpFiles();

    }

    @Deactivate
    private void deactivate(BundleContext context) {
        // The receiver is unregistered before the tree is shut down, so no graphic-info update is
        // stored during shutdown.
        systemEventbusService.unregisterReceiver(graficInfoSystemReceiver);
        logger.info("Deactivate application: " + context.getBundle().getSymbolicName());
        if (rootTree != null) {
            try {
                rootTree.shutdownTree();
            } catch (ActivationException | ElementTableException ex) {
                ex.printStackTrace();
            }
            // The reference is cleared even when shutdown throws, so a later deactivation does not
            // try to shut the same tree down again.
            rootTree = null;
        }
    }

    private void sendOverEventAdmin() {

        Dictionary<String, Object> props = new Hashtable<>();
        props.put("test", "value");
        new Event("application/GENERATED", props);

        logger.info("Sending event");
    }

    /**
     * Joins project.dir and root.file.name, using causetree.ctr when no file name is set, then
     * waits three seconds before returning; for example, project.dir "/work/proj" with no file
     * name gives /work/proj/causetree.ctr.
     */
    private Path buildPath(SystemConfig systemConfig) {
        String rootTreeFileName = systemConfig.getString("root.file.name");
        if (rootTreeFileName == null) {
            rootTreeFileName = "causetree.ctr";
        }

        String rootTreePath = systemConfig.getString("project.dir");
        logger.info("############################ load caustree root file '" + rootTreeFileName + "' at project '" + rootTreePath + "'! ############################");

        // wait 3 s
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
        }

        return Paths.get(rootTreePath, rootTreeFileName);
    }

    /**
     * The tree must be composed before it is set active. Builder, activation and table errors are
     * only logged, so activation goes on to help generation. rootTree is assigned before
     * composeTree, so a tree that fails to compose or activate is still shut down on deactivation.
     */
    private void buildTree(Path treePath) {

        try {
            TemplateTree templateTree = treeBuilder.buildMultipleTree(treePath);
            rootTree = templateTree.getTree();

            rootTree.composeTree();
            rootTree.setActive(true);

        } catch (TreeBuilderException | ActivationException | ElementTableException e) {
            logger.error("Could not build or activate root tree '" + treePath + "'", e);
        }
    }
    
    public String getUpper(String lovercase) {
        logger.info("upper: " + lovercase);
        // Uppercases using the JVM default locale.
        return lovercase.toUpperCase();
    }

    /**
     * Returns the last HTML fragment received on the graphicinfo topic, or a placeholder paragraph
     * when no event has arrived yet or the event carried no graphicinfo property.
     */
    public String getGraphicInfo() {
        logger.info("graphicinfo");
        String graphicInfo = graficInfoSystemReceiver.getGraphicInfo();
        if (graphicInfo == null) {
            graphicInfo = "<p>No info availble yet!</p>";
        }
        return graphicInfo;
    }
    
    public String getSystemInfo() {
        return SystemPropertiesHelper.getSystemInfo();
    }
    
    public String[] getServiceClassPaths() {
    	List<String> paths = loggingService.getServiceClassPaths();
    	String[] array = new String[paths.size()];
    	return paths.toArray(array);
    }
    
    /**
     * Wraps each class path in double quotes and puts commas only between entries, so ["a","b"]
     * comes out as ["a","b"] and a null or empty list gives []. Path text is inserted as is.
     */
    public String getServiceClassPathsJSON() {
    	List<String> classPaths = loggingService.getServiceClassPaths();
    	if (classPaths == null) {
    		classPaths = Collections.emptyList();
    	}
    	StringBuilder htmlBuilder = new StringBuilder();
    	htmlBuilder.append("[");

    	for (int c = 0; c < classPaths.size(); c++) {
    		htmlBuilder.append("\"");
    		htmlBuilder.append(classPaths.get(c));
    		htmlBuilder.append("\"");
    		if (c < classPaths.size() - 1) {
    			htmlBuilder.append(",");
    		}
    	}

    	htmlBuilder.append("]");

    	String string = htmlBuilder.toString();
    	logger.info("classpaths JSON: " + string);
    	return string;
    }
    
	/**
	 * This overload with no arguments clears the selection by passing null to the logging service.
	 * Unlike the overload that takes a string, it does not save the system config.
	 */
	public String getSelectedClassPaths() {
		logger.info("getSelectedClassPaths: NO selection!");
		loggingService.setClassPathConfigs(null);
		return "Ok!";
	}
 
	/**
	 * Each comma-separated entry becomes a DEBUG-level config with the flag true; "a.b,c.d" gives
	 * two configs, and an empty string gives one config with an empty path because split returns a
	 * single empty element.
	 */
	public String getSelectedClassPaths(String classPaths) {
		logger.info("getSelectedClassPaths: " + classPaths);
		String[] split = classPaths.split(",");
		ClassPathConfig[] classPathConfigs = new ClassPathConfig[split.length];
		for (int c = 0; c < split.length; c++) {
			classPathConfigs[c] = new ClassPathConfig(ClassPathConfig.Level.DEBUG, split[c], true);
		}
		loggingService.setClassPathConfigs(classPathConfigs);
		// just to be sure save default value
		getloadClasspathsFromConfigFile(true);
		// store configfile
		systemService.saveSystemConfig();
 
		return "Ok!";
	}
	
	/**
	 * Stores "true" or "false" as load-class-paths in the "logging" properties of the live system
	 * config. It does not save, so the value reaches the file only when saveSystemConfig is called
	 * afterwards.
	 */
	public String getloadClasspathsFromConfigFile(Boolean value) {
 
		Properties loadProperties = new Properties();
		loadProperties.setProperty("load-class-paths", value.toString());
		systemService.getSystemConfig().addProperties("logging", loadProperties);
 
		return "Ok!";
	}
}
