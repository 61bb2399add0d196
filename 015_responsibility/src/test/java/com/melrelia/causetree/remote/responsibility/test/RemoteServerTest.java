/*
 * Integration test that drives the HTTP server through java.net.http. Before each test it waits
 * for the application component to become active, reads the server port from the configuration
 * admin and switches the project to server; after each test it restores the previous project name.
 * Every request goes through call, which checks both the HTTP status and the code in the JSON
 * reply. value reads a single value of a bundle from the reply's data. The tests cover GET
 * sources, creating and deleting a value file, loading a tree and editing its live element, and
 * error codes.
 */
package com.melrelia.causetree.remote.responsibility.test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrelia.causetree.element.tree.api.TreeService;
import com.melrelia.common.system.api.SystemService;
import com.melrelia.common.utils.EName;
import com.melrelia.common.utils.ElementPath;
import com.melrelia.valuebundle.core.ConfigHandler;
import com.melrelia.valuebundle.core.VName;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;

import org.junit.Assert;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.runtime.ServiceComponentRuntime;
import org.osgi.service.component.runtime.dto.ComponentConfigurationDTO;
import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The HTTP/JSON server (016) with the remote responsibility (015), over HTTP on 127.0.0.1 at the
 * configured port: the sample tree (only read) and the test project "server" (its tree "server"
 * with a matrix element, and the matrix's value file).
 */
public class RemoteServerTest {

	/**
	 * Appended after a source parameter, so a query reads ?source=config&destination=element&path=
	 * followed by the element path.
	 */
	private static final String E = "&destination=element&path=";
	private final BundleContext context = FrameworkUtil.getBundle(getClass()).getBundleContext();
	/**
	 * Every request is sent over HTTP/1.1.
	 */
	private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	private int port;
	private String projectName;

	@Before
	public void before() throws Exception {
		// the application has built the sample project and written its help files
		ServiceComponentRuntime scr = service(ServiceComponentRuntime.class);
		// Polls every 500 ms up to 120 times, about a minute in all; if the component is still
		// inactive, the test carries on anyway.
		for (int i = 0; i < 120 && !active(scr, "com.melrelia.causetree.application"); i++)
			Thread.sleep(500);
		// Takes the port from the first configuration that matches the server's pid.
		port = (Integer) service(ConfigurationAdmin.class)
				.listConfigurations("(service.pid=com.melrelia.causetree.remote.server)")[0].getProperties().get("port");
		// The current name is saved before the switch so that after() can restore it.
		projectName = service(SystemService.class).getSystemConfig().getProjectName();
		service(SystemService.class).setProjectName("server");
	}

	/** The project name is global: the next tests find the one they had. */
	@After
	public void after() throws Exception {
		// projectName is null if before() failed before reading it, and then nothing is restored.
		if (projectName != null)
			service(SystemService.class).setProjectName(projectName);
	}

	@Test
	public void getGivesSnapshotValueFileLiveValuesTemplateTreeStatusAndStaticValues() throws Exception {
		// An empty path addresses the system configuration, whose project.name must now be server.
		JsonObject reply = call(200, "GET", "?source=config" + E, null);
		Assert.assertEquals("server", value(reply, "config", "project.name").getAsString());
		Assert.assertTrue(value(reply, "config", "project-active").getAsBoolean());
		reply = call(200, "GET", "?source=config" + E + "server/matrix", null);
		Assert.assertEquals(2, value(reply, "matrix", "matrix").getAsJsonArray().get(3).getAsInt());
		// The live source reads the element's current values; bname narrows the data to one bundle
		// and vname to one value.
		String canvas = "?source=live" + E + "sample/render/canvas";
		Assert.assertTrue(call(200, "GET", canvas, null).getAsJsonObject("data").has("navigation"));
		Assert.assertEquals(Set.of("canvas"), call(200, "GET", canvas + "&bname=canvas", null).getAsJsonObject("data").keySet());
		reply = call(200, "GET", canvas + "&bname=canvas&vname=title", null);
		Assert.assertEquals(Set.of("title"), reply.getAsJsonObject("data").getAsJsonObject("canvas").keySet());
		Assert.assertEquals("causetree sample", value(reply, "canvas", "title").getAsString());
		// The message source returns the value definitions of the message name.
		reply = call(200, "GET", "?source=message" + E + "load-matrix-request", null);
		Assert.assertEquals(Set.of("topic", "index", "response-matrix"),
				reply.getAsJsonObject("data").getAsJsonObject("load-matrix-request").keySet());
		// The system source reports, for a tree name, whether the tree exists and is built, and
		// for a type path such as core3d/matrix its static values.
		reply = call(200, "GET", "?source=system" + E + "sample", null);
		Assert.assertTrue(value(reply, "tree", "exists").getAsBoolean() && value(reply, "tree", "built").getAsBoolean());
		reply = call(200, "GET", "?source=system" + E + "core3d/matrix", null);
		Assert.assertEquals(16, value(reply, "matrix", "matrix").getAsJsonArray().size());
	}

	@Test
	public void projectNameIsSetAndValueFileCreatedChangedAndDeleted() throws Exception {
		SystemService system = service(SystemService.class);
		// The project is set to none first, so the PATCH below must be what sets it back to
		// server.
		system.setProjectName("none");
		call(200, "PATCH", "?source=config" + E, "{'config':{'project.name':{'type':'string','value':'server'}}}");
		Assert.assertEquals("server", system.getSystemConfig().getProjectName());
		// The value file for the element path server/extra lies at values/server/extra.json in the
		// project folder.
		Path file = system.getSystemConfig().getProjectPath().resolve("values/server/extra.json");
		String extra = "?source=config" + E + "server/extra";
		try {
			// POST creates the file, answers 201 and echoes the created value.
			Assert.assertEquals(1, value(call(201, "POST", extra, "{'a':{'x':{'type':'int','value':1}}}"), "a", "x").getAsInt());
			Assert.assertTrue(Files.exists(file));
			// PUT adds bundle b while a stays, as the later GET shows both. The PATCH with query
			// parameters then changes x to 5 with an empty body.
			call(200, "PUT", extra, "{'b':{'y':{'type':'string','value':'u'}}}");
			call(200, "PATCH", extra + "&bname=a&vname=x&value=5", "{}");
			JsonObject reply = call(200, "GET", extra, null);
			Assert.assertEquals(5, value(reply, "a", "x").getAsInt());
			Assert.assertEquals("u", value(reply, "b", "y").getAsString());
			// Deleting with bname=b removes only that bundle; deleting without bname removes the
			// whole file.
			call(200, "DELETE", extra + "&bname=b", null);
			Assert.assertEquals(Set.of("a"), call(200, "GET", extra, null).getAsJsonObject("data").keySet());
			call(200, "DELETE", extra, null);
			Assert.assertFalse(Files.exists(file));
		} finally {
			// Removes the file in case a check failed before the DELETE.
			Files.deleteIfExists(file);
		}
	}

	@Test
	public void treeIsLoadedItsElementChangedAndCalledAndTheTreeDeleted() throws Exception {
		String tree = "?source=system" + E + "server", matrix = "?source=live" + E + "server/matrix";
		// A POST on the tree's system source toggles it: this call loads server, and the same POST
		// in finally deletes it again, which the check after finally confirms.
		call(201, "POST", tree, "{}");
		try {
			Assert.assertTrue(value(call(200, "GET", tree, null), "tree", "exists").getAsBoolean());
			// values is the live element's own ConfigHandler, so each HTTP change is checked
			// directly against the element.
			ConfigHandler values = service(TreeService.class).getTemplateTree(new EName("server")).getTree()
					.getTreeElement(new ElementPath("server/matrix")).getElement().getConfigHandler();
			VName note = new VName("note"), text = new VName("text");
			// PUT, PATCH with a body and PATCH with query parameters each set note/text in turn,
			// to a, then b, then c.
			call(200, "PUT", matrix, "{'note':{'text':{'type':'string','value':'a'}}}");
			Assert.assertEquals("a", values.getValue(note, text));
			call(200, "PATCH", matrix, "{'note':{'text':{'type':'string','value':'b'}}}");
			Assert.assertEquals("b", value(call(200, "GET", matrix + "&bname=note", null), "note", "text").getAsString());
			call(200, "PATCH", matrix + "&bname=note&vname=text&value=c", "{}");
			Assert.assertEquals("c", values.getValue(note, text));
			// the matrix the element recorded is patched where the element and a GET read it
			call(200, "PATCH", matrix, "{'matrix':{'matrix':{'type':'double','array':true,'value':[1,0,0,7,0,1,0,0,0,0,1,0,0,0,0,1]}}}");
			Assert.assertEquals(7, value(call(200, "GET", matrix, null), "matrix", "matrix").getAsJsonArray().get(3).getAsInt());
			Assert.assertEquals(7.0, ((Number[]) values.getValue(new VName("matrix"), new VName("matrix")))[3].doubleValue(), 0);
			call(200, "DELETE", matrix + "&bname=note", null);
			Assert.assertNull(values.getValue(note, text));
			// the patched matrix stays until the whole collection is deleted
			Assert.assertEquals(7, value(call(200, "GET", matrix, null), "matrix", "matrix").getAsJsonArray().get(3).getAsInt());
			// Deleting the whole collection drops the patched matrix, so the GET then reads 0 at
			// index 3.
			call(200, "DELETE", matrix, null);
			Assert.assertEquals(0, value(call(200, "GET", matrix, null), "matrix", "matrix").getAsJsonArray().get(3).getAsInt());
			// A message POST to the element answers with the built message; index and
			// response-matrix are sent without values.
			JsonObject reply = call(201, "POST", "?source=message" + E + "server/matrix", "{'load-matrix-request':{'topic':"
					+ "{'type':'string','value':'t'},'index':{'type':'long'},'response-matrix':{'type':'float','array':true}}}");
			Assert.assertEquals("t", value(reply, "load-matrix-request", "topic").getAsString());
		} finally {
			call(201, "POST", tree, "{}");
		}
		// This check sits after finally, so it runs only once the second POST has deleted the
		// tree.
		Assert.assertFalse(value(call(200, "GET", tree, null), "tree", "exists").getAsBoolean());
	}

	@Test
	public void errorsAreAnsweredInJsonWithTheirCode() throws Exception {
		String matrix = "?source=config" + E + "server/matrix";
		// Sending only Content-Type gives 406, and so does an Accept other than JSON; sending only
		// Accept gives 415.
		call(406, "GET", matrix, null, "Content-Type", "application/json");
		call(406, "GET", matrix, null, "Accept", "text/html", "Content-Type", "application/json");
		call(415, "GET", matrix, null, "Accept", "application/json");
		// A query with no source gives 400, and so does an empty query; an unknown method gives
		// 405.
		call(400, "GET", "", null);
		call(400, "GET", "?destination=element&path=server/matrix", null);
		call(405, "FOO", matrix, null);
		// A value name with a space gives 404, and so does a PATCH on a missing bundle. An unknown
		// but well-formed value name gives 500 with its message.
		call(404, "GET", matrix + "&bname=matrix&vname=a%20b", null);
		call(404, "PATCH", matrix + "&bname=nothing&vname=x&value=5", "{}");
		JsonObject reply = call(500, "GET", matrix + "&bname=matrix&vname=nope", null);
		Assert.assertEquals("No value 'matrix:nope'", reply.getAsJsonObject("error").getAsJsonArray("messages").get(0).getAsString());
		// An empty body on PUT gives 400.
		call(400, "PUT", matrix, "");
		call(404, "GET", "?source=config" + E + "server/nothing", null);
		// An unknown element path gives 404 for the config source but 500 for the live source.
		reply = call(500, "GET", "?source=live" + E + "sample/nothing", null);
		Assert.assertEquals("TreeElement is null", reply.getAsJsonObject("error").getAsJsonArray("messages").get(0).getAsString());
	}

	/**
	 * The parsed reply to the request (body quotes written as '; headers Accept and Content-Type
	 * application/json unless given), its status code and envelope code checked.
	 */
	private JsonObject call(int code, String method, String query, String body, String... headers) throws Exception {
		// Single quotes in the body become double quotes so JSON can be written inside Java
		// strings. Any headers passed replace both defaults, so a test that passes one header does
		// not send the other.
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/" + query)).timeout(Duration.ofSeconds(20))
				.method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body.replace('\'', '"')))
				.headers(headers.length > 0 ? headers : new String[] { "Accept", "application/json", "Content-Type", "application/json" })
				.build();
		HttpResponse<String> response = client.send(request, BodyHandlers.ofString());
		// The reply body is part of the assertion message, so a wrong status shows the server's
		// answer.
		Assert.assertEquals(method + " " + query + ": " + response.body(), code, response.statusCode());
		JsonObject reply = JsonParser.parseString(response.body()).getAsJsonObject();
		// Errors carry their code inside the error object and successes at the top level; in both
		// cases it must equal the HTTP status.
		Assert.assertEquals(code, (reply.has("error") ? reply.getAsJsonObject("error") : reply).get("code").getAsInt());
		return reply;
	}

	/** The value (else the default) of bundle/name in the reply's data. */
	private static JsonElement value(JsonObject reply, String bundle, String name) {
		// A missing data, bundle or name member leaves null here, and the next call then throws a
		// NullPointerException.
		JsonObject definition = reply.getAsJsonObject("data").getAsJsonObject(bundle).getAsJsonObject(name);
		return definition.has("value") ? definition.get("value") : definition.get("default");
	}

	/**
	 * Returns true if any configuration of the named component is active; a component name that is
	 * not found gives false.
	 */
	private boolean active(ServiceComponentRuntime scr, String component) {
		for (ComponentDescriptionDTO description : scr.getComponentDescriptionDTOs())
			if (description.name.equals(component))
				return scr.getComponentConfigurationDTOs(description).stream().anyMatch(c -> c.state == ComponentConfigurationDTO.ACTIVE);
		return false;
	}

	private <T> T service(Class<T> type) throws InterruptedException {
		ServiceTracker<T, T> tracker = new ServiceTracker<>(context, type, null);
		tracker.open();
		// Waits up to 30000 ms and fails the test, naming the type's simple name, if no service
		// appears.
		T service = tracker.waitForService(30000);
		Assert.assertNotNull(type.getSimpleName(), service);
		return service;
	}
}
