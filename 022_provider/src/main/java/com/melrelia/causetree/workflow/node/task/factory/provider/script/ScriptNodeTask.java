package com.melrelia.causetree.workflow.node.task.factory.provider.script;

import com.melrelia.causetree.workflow.api.WorkflowNode;
import com.melrelia.causetree.workflow.api.WorkflowToken;
import com.melrelia.causetree.workflow.node.task.api.WorkflowNodeTaskType;
import com.melrelia.causetree.workflow.node.task.factory.provider.AWorkflowNodeTask;
import com.melrelia.causetree.workflow.node.task.factory.provider.WorkflowNodeTaskFactoryImpl;
import com.melrelia.common.system.api.SystemServiceException;
import com.melrelia.common.task.api.TaskStatus;
import com.melrelia.common.task.api.TaskStatusHistory;
import com.melrelia.common.task.api.TaskStatusType;
import com.melrelia.valuebundle.core.ValueBundleCollection;
import com.melrelia.valuebundle.core.ValueException;
import com.melrelia.valuebundle.core.ValueTypeException;
import com.melrelia.valuebundle.script.api.CausetreeScript;
import com.melrelia.valuebundle.script.api.ScriptException;
import com.melrelia.valuebundle.script.api.ScriptType;

import java.io.Serializable;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workflow node task that loads the script file named in the config once at init and runs it for
 * each token. A serializable result is stored in the token bundle under "script"/"result".
 */
public class ScriptNodeTask extends AWorkflowNodeTask {

	private static final Logger logger = LoggerFactory.getLogger(ScriptNodeTask.class);
	protected URI scriptFileUri;
	protected String fileEnding;
	protected CausetreeScript causetreeScript;
	private String fileName;

	public ScriptNodeTask(WorkflowNodeTaskFactoryImpl service, URI workflowURI,
			WorkflowNodeTaskType type, ValueBundleCollection configValueBundleMap) {
		super(service, workflowURI, type, configValueBundleMap);
	}

	/**
	 * initiate the causetree script
	 */
	@Override
	public void init(WorkflowNode workflowNode) {
		super.init(workflowNode);
		try {
			// Failures are only logged, so the node is still created with causetreeScript left
			// null. Every later execute then records ERROR "script is not compiled".
			this.initiateScript();
		} catch (ScriptException | ValueException ex) {
			logger.error("ScriptException by initiate scripting", ex);
		}

	}

	/**
	 * initiate the causetree script
	 * 
	 * @throws ScriptException if the script, its name or its type is missing
	 * @throws ValueException if the script name cannot be read from the config
	 */
	private void initiateScript() throws ScriptException, ValueException {
		// Must run first: it sets fileName and fileEnding, which are used below as the fallback
		// name and the script type.
		String scriptString = this.readScriptString();
		// An empty file is rejected the same way as a missing script.
		if (scriptString == null || scriptString.equals("")) {
			throw new ScriptException("Script string is null");
		}

		// check if the script name is null
		String scriptName = (String) super.configValueBundleMap.getValue(
				"script", "scriptname");
		// The config "scriptname" takes precedence; otherwise the file's base name is used, e.g.
		// "rules" from "rules.txt".
		if (scriptName == null) {
			scriptName = fileName;
		}
		if (scriptName == null) {
			throw new ScriptException("Script name is null");
		}

		ScriptType scriptType = ScriptType.getType(fileEnding);
		if (scriptType == null) {
			throw new ScriptException("The file ending '" + fileEnding
					+ "' not supported!");
		}

		this.causetreeScript = super.service.scriptService.getScript(scriptType,
				scriptName, scriptString);
	}

	/**
	 * read the script from file, extract and store the script file name and
	 * the script file ending
	 * 
	 * @return the script as string
	 * @throws ScriptException if the script file cannot be read
	 */
	private String readScriptString() throws ScriptException {
		String scriptString = null;
		try {
			// try to get the specified script file
			scriptFileUri = (URI) super.configValueBundleMap.getValue("script",
					"script-file");
			logger.debug("script file path:'" + scriptFileUri + "'");
			// The decoded scheme-specific part turns percent-escapes back into characters, so
			// "file:dir/a%20b.txt" gives the path "dir/a b.txt". The scheme is dropped.
			Path scriptFilePath = Paths.get(scriptFileUri
					.getSchemeSpecificPart());
			String file = scriptFilePath.getFileName().toString();
			// Splits at the last dot, so "a.b.txt" gives name "a.b" and ending "txt".
			int point = file.lastIndexOf(".");
			if (point < 0) {
				throw new ScriptException("The script file '" + file
						+ "' has no file ending");
			}
			fileName = file.substring(0, point);
			fileEnding = file.substring(point+1);

			scriptString = service.system.getInputStringFromProjectHome(scriptFilePath);
		} catch (SystemServiceException ex) {
			throw new ScriptException("SystemServiceException:", ex);
		} catch (ValueException ex) {
			throw new ScriptException("ValueException", ex);

		}
		return scriptString;
	}

	/**
	 * run the script implementation of Node, add ScriptResult if available
	 */
	@Override
	public TaskStatusHistory execute(WorkflowToken token) {
		TaskStatusHistory taskStatusHistory = token.getHistory();

		// runScript looks up the "token" entry to store the result, so that key must stay.
		Map<String, ValueBundleCollection> tokenBundleCollections = new HashMap<String, ValueBundleCollection>();
		tokenBundleCollections.put("token", token.getWorkflowValueBundleMap());
		tokenBundleCollections.put("config", super.configValueBundleMap);
		
		// A new empty Properties object is passed on every run.
		Properties properties = new Properties();
				
		TaskStatus status = this.runScript(tokenBundleCollections, properties);

		// The status is appended to the token's own history, and that same object is returned.
		taskStatusHistory.add(status);
		return taskStatusHistory;
	}

	/**
	 * run the script
	 * 
	 * @param tokenBundleCollections the token and config bundle collections
	 * @param properties the properties passed to the script
	 * @return the status of the script run
	 */
	private TaskStatus runScript(
			Map<String, ValueBundleCollection> tokenBundleCollections, Properties properties) {
		TaskStatus taskStatus = null;
		// causetreeScript is null when init failed. If it is present but not compiled, it is never
		// run. Both cases give ERROR.
		if (causetreeScript != null && causetreeScript.isCompiled()) {
			try {

				Object result = causetreeScript.run(tokenBundleCollections, properties);
				// Non-serializable results, including null, are silently dropped, and the status
				// is still OK.
				if (result instanceof Serializable) {
					tokenBundleCollections.get("token").addValue("script",
							"result", (Serializable) result);
				}
				taskStatus = new TaskStatus(TaskStatusType.OK,
						"script compiled and running");
			} catch (ScriptException | ValueException | ValueTypeException ex) {
				taskStatus = new TaskStatus(TaskStatusType.ERROR,
						ex.getMessage());
			}
		} else {
			taskStatus = new TaskStatus(TaskStatusType.ERROR,
					"script is not compiled");
		}
		return taskStatus;
	}
}
