/*
 * Integration tests that run inside an OSGi framework and reach every service through a
 * ServiceTracker. Each test selects the "_system" project before loading a tree or a workflow.
 * Some tests drive a workflow directly with a job bundle and check the text of each TaskStatus in
 * the returned history. Others activate the tree or send a message and check whether element
 * wf/t/m's matrix changed. Tests that register a message destination and build the tree remove
 * both in finally blocks, so later tests start without template tree "wf" and without that
 * destination.
 */
package com.melrelia.causetree.workflow.provider.test;

import com.melrelia.causetree.element.tree.api.Tree;
import com.melrelia.causetree.element.tree.api.TreeService;
import com.melrelia.causetree.element.tree.builder.api.TreeBuilder;
import com.melrelia.causetree.message.api.Message;
import com.melrelia.causetree.message.api.MessageService;
import com.melrelia.causetree.message.api.MessageStatusEnum;
import com.melrelia.causetree.message.eventbus.api.MessageEventbusService;
import com.melrelia.causetree.workflow.api.Workflow;
import com.melrelia.causetree.workflow.api.WorkflowService;
import com.melrelia.causetree.workflow.node.api.WorkflowNodeService;
import com.melrelia.causetree.workflow.node.task.api.WorkflowNodeTaskService;
import com.melrelia.common.system.api.SystemService;
import com.melrelia.common.task.api.TaskStatus;
import com.melrelia.common.task.api.TaskStatusHistory;
import com.melrelia.common.utils.EName;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.VName;
import com.melrelia.valuebundle.core.ValueBundle;
import com.melrelia.valuebundle.core.ValueDefinition;
import com.melrelia.valuebundle.core.ValueDefinitionBundle;

import java.io.Serializable;
import java.net.URI;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The workflow jobs on the test project "_system" (its test/workflow folder): the tree wf.ctr,
 * whose root routes its root-active-event to route.ctw, and one workflow file per job.
 */
public class WorkflowJobTest {

	private static final VName MATRIX = VName.parse("matrix");
	private static final VName TRANSLATE = VName.parse("translate-command");

	private <T> T service(Class<T> type) throws InterruptedException {
		ServiceTracker<T, T> tracker = new ServiceTracker<>(FrameworkUtil.getBundle(getClass()).getBundleContext(), type, null);
		tracker.open();
		// Waits up to ten seconds (10000 ms); if no service appears, the assertion fails the test
		// with the type's name.
		T service = tracker.waitForService(10000);
		Assert.assertNotNull(type.getSimpleName(), service);
		return service;
	}

	private SystemService project() throws InterruptedException {
		SystemService system = service(SystemService.class);
		// Every helper that loads a project file calls this first.
		system.setProjectName("_system");
		return system;
	}

	private Tree buildTree() throws Exception {
		// The tree is composed before any test reads its elements.
		Tree tree = service(TreeBuilder.class).buildMultipleTree(project().getAbsoluteToProjectPath(Paths.get("test/workflow/wf.ctr"))).getTree();
		tree.composeTree();
		return tree;
	}

	private static Double[] matrix(Tree tree) throws Exception {
		// Reads value "matrix" of bundle "matrix" on element wf/t/m. Comparing the arrays taken
		// before and after an action shows whether the element moved.
		return (Double[]) tree.getTreeElement(new ElementPath("wf/t/m")).getElement().getConfigHandler().getValue(MATRIX, MATRIX);
	}

	private TaskStatusHistory process(String file, ValueBundle bundle) throws Exception {
		// The project is set again before each lookup, and the URI is relative: file "nodes.ctw"
		// gives "test/workflow/nodes.ctw".
		project();
		return service(WorkflowService.class).getWorkflow(new URI("test/workflow/" + file)).process(bundle);
	}

	/** A "job" bundle: count and the requested answer. */
	private static ValueBundle job(String answer) throws Exception {
		// Bundle "job" holds count 21 and an answer marked as requested, so a null answer leaves a
		// requested value missing, which the request test relies on.
		ValueDefinitionBundle definition = new ValueDefinitionBundle(VName.parse("job"));
		definition.addValueDefinition(new ValueDefinition(VName.parse("count"), "int", false));
		ValueDefinition answerDefinition = new ValueDefinition(VName.parse("answer"), "string", false);
		answerDefinition.setRequested(true);
		definition.addValueDefinition(answerDefinition);
		ValueBundle bundle = new ValueBundle(definition);
		bundle.setValue(VName.parse("count"), 21);
		bundle.setValue(VName.parse("answer"), answer);
		return bundle;
	}

	private static List<String> texts(TaskStatusHistory history) {
		List<String> texts = new ArrayList<>();
		// Each entry reads as type, space, text, for example "OK TestNodeTask", in the iteration
		// order of the history map.
		for (TaskStatus status : history.getHistory().values())
			texts.add(status.getType() + " " + status.getText());
		return texts;
	}

	@Test
	public void rootMessageRunsRoutedWorkflowWhoseCommandMovesMatrix() throws Exception {
		MessageEventbusService eventbus = service(MessageEventbusService.class);
		URI m = new URI("element:/wf/t/m");
		// The translate command is routed to element m before the tree is built.
		eventbus.addMessageDestination(TRANSLATE, m);
		Tree tree = buildTree();
		try {
			Double[] before = matrix(tree);
			// Activating the tree fires the root's active event, which the tree routes to
			// route.ctw; the assertion expects the matrix to change.
			tree.setActive(true);
			Assert.assertFalse(Arrays.equals(before, matrix(tree)));
		} finally {
			service(TreeService.class).deleteTemplateTree(new EName("wf"));
			eventbus.removeMessageDestination(TRANSLATE, m);
		}
	}

	@Test
	public void messageStartsWorkflowThatDecidesAndCommandsElement() throws Exception {
		MessageEventbusService eventbus = service(MessageEventbusService.class);
		MessageService messageService = service(MessageService.class);
		URI m = new URI("element:/wf/t/m");
		eventbus.addMessageDestination(TRANSLATE, m);
		Tree tree = buildTree();
		try {
			project();
			// This URI carries the "workflow:" scheme, unlike the relative URIs that process uses.
			Workflow workflow = service(WorkflowService.class).getWorkflow(new URI("workflow:test/workflow/command.ctw"));
			ValueDefinitionBundle definition = messageService.getValueDefinitionBundle(TRANSLATE);
			// An amount of x = 2 must move the matrix and x = -3 must leave it unchanged, so both
			// branches of the workflow's decision are exercised. Each message must still end with
			// status DELIVERED_AT_WORKFLOW.
			for (double x : new double[] { 2, -3 }) {
				Double[] before = matrix(tree);
				Message message = messageService.buildMessage(null, definition, Map.of(VName.parse("amount"), (Serializable) new Double[] { x, 0d, 0d }));
				Assert.assertEquals(MessageStatusEnum.DELIVERED_AT_WORKFLOW, workflow.receiveMessage(message).getLastStatus().getStatusCode());
				Assert.assertEquals("moved by " + x, x > 0, !Arrays.equals(before, matrix(tree)));
			}
		} finally {
			service(TreeService.class).deleteTemplateTree(new EName("wf"));
			eventbus.removeMessageDestination(TRANSLATE, m);
		}
	}

	@Test
	public void forkEventScriptDecisionAndTestNodes() throws Exception {
		// The exact sequence shows the fork sending the token to all connections, the event branch
		// reaching end before the script branch starts, and the decision with answer "yes" taking
		// connection 1, the true branch.
		Assert.assertEquals(List.of("OK EventNodeTask finished",
				"OK ConnectionTask; Token delivered to fork, at connection 0",
				"OK ForkNodeTask finished",
				"OK ConnectionTask; Token delivered to all connections, yet to target node 'event",
				"OK EventNodeTask finished",
				"OK ConnectionTask; Token delivered to end, at connection 0",
				"OK ConnectionTask; Token delivered to all connections, yet to target node 'script",
				"OK script compiled and running",
				"OK ConnectionTask; Token delivered to check, at connection 0",
				"OK DecisionNodeTask finished",
				"OK ConnectionTask; Token delivered to test, at connection 1",
				"OK TestNodeTask",
				"OK ConnectionTask; Token delivered to end, at connection 0"), texts(process("nodes.ctw", job("yes"))));
	}

	@Test
	public void requestNodeWaitsForValueArrivingLater() throws Exception {
		// The answer starts as null, and a second thread sets it 100 ms later while process runs
		// on this thread.
		ValueBundle bundle = job(null);
		new Thread(() -> {
			try {
				Thread.sleep(100);
				bundle.setValue(VName.parse("answer"), "later");
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
		}).start();
		List<String> texts = texts(process("request.ctw", bundle));
		// Index 0 is the event node's result and index 2 the request node's. The request node
		// succeeds when the value arrives late, fails when no value ever arrives, and succeeds in
		// request-once.ctw when the answer is already set.
		Assert.assertEquals("ERROR EventNodeTask; Some requested values missing", texts.get(0));
		Assert.assertEquals("OK RequestNodeTask finished", texts.get(2));
		Assert.assertEquals("ERROR RequestNodeTask; Some requested values missing!", texts(process("request.ctw", job(null))).get(2));
		Assert.assertEquals("OK RequestNodeTask finished", texts(process("request-once.ctw", job("yes"))).get(2));
	}

	@Test
	public void joinClockAndDelayAreNotImplemented() throws Exception {
		List<String> texts = texts(process("unimplemented.ctw", job("yes")));
		// Entries 2, 4 and 6 hold the join, clock and delay task results. The last entry shows
		// that the token still reaches end after those errors.
		Assert.assertEquals(List.of("ERROR JoinerNodeTask not implemented", "ERROR ClockNodeTask not implemented",
				"ERROR DelayNodeTask not implemented"), List.of(texts.get(2), texts.get(4), texts.get(6)));
		Assert.assertEquals("OK ConnectionTask; Token delivered to end, at connection 0", texts.get(texts.size() - 1));
	}

	@Test
	public void nodeAndTaskTypesConfiguredLaterAreBound() throws Exception {
		WorkflowNodeService nodes = service(WorkflowNodeService.class);
		WorkflowNodeTaskService tasks = service(WorkflowNodeTaskService.class);
		ConfigurationAdmin admin = service(ConfigurationAdmin.class);
		// The "?" location lets the configuration bind to any bundle. The name matches the node
		// factory component, whose REQUIRE policy activates it only once such a configuration
		// exists.
		Configuration node = admin.createFactoryConfiguration("com.melrelia.causetree.workflow.node.factory", "?");
		node.update(new Hashtable<>(Map.of("namespace", "core", "name", "late")));
		Configuration task = admin.createFactoryConfiguration("com.melrelia.causetree.workflow.node.task.factory", "?");
		task.update(new Hashtable<>(Map.of("name", "late", "className", "test.TestNodeTask")));
		try {
			// Polls every 50 ms for at most 100 rounds, about five seconds, because components
			// react to configuration updates asynchronously.
			for (int i = 0; i < 100 && (nodes.getWorkflowNodeType("core", "late") == null || tasks.getWorkflowNodeTaskType("late") == null); i++)
				Thread.sleep(50);
			Assert.assertNotNull("node type", nodes.getWorkflowNodeType("core", "late"));
			Assert.assertNotNull("task type", tasks.getWorkflowNodeTaskType("late"));
		} finally {
			// Deleting the node configuration removes what the factory component's REQUIRE policy
			// depends on; the task configuration is deleted with it.
			node.delete();
			task.delete();
		}
	}
}
