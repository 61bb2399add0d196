/*
 * The three sources are walked in turn: element types, then workflow node types, then message
 * definitions. Each one is handed to save as a folder, a file name and a value bundle collection,
 * and save formats the collection with the formatter service and writes it. Messages have no
 * collection of their own, so each definition is wrapped in a new collection that holds one
 * bundle.
 */
package com.melrelia.causetree.application;

import com.melrelia.causetree.element.api.ElementType;
import com.melrelia.causetree.workflow.api.WorkflowNodeType;
import com.melrelia.common.system.api.SystemConfig;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueBundleCollection;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;
import com.melrelia.valuebundle.formatter.api.FormatterType;

import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes one JSON help file per element type, workflow node type and message definition (their
 * static value bundles) into the folder "help" of the project, or of the working directory when
 * no project is set. A file that fails is logged and skipped.
 */
public class HelpGenerator {

	private static final Logger logger = LoggerFactory.getLogger(HelpGenerator.class);

	private final CaustreeApplication application;

	public HelpGenerator(CaustreeApplication application) {
		this.application = application;
	}

	public void generateAndSaveAllHelpFiles() {
		SystemConfig config = application.systemService.getSystemConfig();
		// The project path wins when it is set. For example, with no project, element type
		// "matrix" of namespace "core3d" ends up at <working dir>/help/element/core3d/matrix.json.
		Path home = config.getProjectPath() != null ? config.getProjectPath() : config.getWorkingDirPath();
		Path helpPath = home.resolve("help");
		for (ElementType type : application.elementService.getElementTypes()) {
			save(helpPath.resolve("element").resolve(type.getNamespace()), type.getName(),
					application.elementService.getStaticValueBundleCollection(type));
		}
		for (WorkflowNodeType type : application.workflowNodeService.getWorkflowNodeTypes()) {
			save(helpPath.resolve("workflow-node").resolve(type.getNamespace()), type.getName(),
					application.workflowNodeService.getStaticValueBundleCollection(type));
		}
		for (ValueDefinitionBundle definition : application.messageService.getValueDefinitionBundles()) {
			ValueBundleCollection collection = new ValueBundleCollection();
			collection.addValueBundle(new ValueBundle(definition));
			// Message files have no namespace folder; every message file goes straight into
			// help/message, named by the definition's name string.
			save(helpPath.resolve("message"), definition.getName().getNameAsString(), collection);
		}
		logger.info("help files saved at " + helpPath);
	}

	private void save(Path folder, String name, ValueBundleCollection collection) {
		// A type that has no static values gets no file at all; ApplicationTest skips null
		// collections in the same way.
		if (collection == null) {
			return;
		}
		try {
			// createDirectories also makes missing parents and does nothing when the folder
			// exists, so types that share a namespace and repeated runs both work.
			Files.createDirectories(folder);
			Files.writeString(folder.resolve(name + ".json"),
					application.formatterService.getString(FormatterType.JSON, collection, false));
		} catch (Exception ex) {
			logger.warn("cannot save help file " + name + " in " + folder, ex);
		}
	}

}
