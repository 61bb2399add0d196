package com.melrelia.causetree.application.test;

import com.melrelia.common.system.api.SystemService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The program as the README starts it (Felix main in target/felix, here with a load/ copy on a free
 * port and a cache of its own) builds and activates the sample tree, and ends: on the quit key, sent
 * to its canvas window with xdotool, after shutting the tree down once, and when the JVM is asked to
 * end.
 */
public class StartTest {

	private Path felix, temp;

	private static List<String> run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		List<String> lines = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			reader.lines().forEach(lines::add);
		}
		process.waitFor();
		return lines;
	}

	private static String read(Path file) throws Exception {
		return new String(Files.readAllBytes(file));
	}

	/** Starts the program and waits until its tree is active. */
	private Process start(String name) throws Exception {
		Path log = temp.resolve(name + ".log");
		Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dfelix.fileinstall.dir=" + temp.resolve("load"), "-Dorg.osgi.framework.storage=" + temp.resolve(name),
				"-jar", "bin/felix.jar").directory(felix.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		for (int i = 0; i < 240 && !read(log).contains("fireRootActiveEvent, active:true"); i++)
			Thread.sleep(250);
		Assert.assertTrue(read(log), read(log).contains("fireRootActiveEvent, active:true"));
		return process;
	}

	@Test
	public void programBuildsItsTreeAndEndsOnTheQuitKeyAndWhenAskedTo() throws Exception {
		ServiceTracker<SystemService, SystemService> tracker = new ServiceTracker<>(
				FrameworkUtil.getBundle(getClass()).getBundleContext(), SystemService.class, null);
		tracker.open();
		Path target = tracker.waitForService(30000).getSystemConfig().getWorkingDirPath().resolve("target");
		tracker.close();
		felix = target.resolve("felix");
		temp = Files.createTempDirectory(target, "start");
		Files.createDirectories(temp.resolve("load"));
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		for (File cfg : felix.resolve("load").toFile().listFiles())
			Files.write(temp.resolve("load").resolve(cfg.getName()), read(cfg.toPath()).replace("port=I\"8000\"", "port=I\"" + port + "\"").getBytes());

		List<String> windows = run("xdotool", "search", "--name", "causetree sample");
		Process process = start("quit");
		try {
			List<String> window = run("xdotool", "search", "--name", "causetree sample");
			window.removeAll(windows);
			Assert.assertEquals(1, window.size());
			// a window still being shown may miss the key: it is pressed again until the program ends
			for (int i = 0; i < 6 && process.isAlive(); i++) {
				run("xdotool", "key", "--window", window.get(0), "Escape");
				process.waitFor(5, TimeUnit.SECONDS);
			}
			Assert.assertFalse("ended on the quit key", process.isAlive());
			Assert.assertEquals(1, read(temp.resolve("quit.log")).split("shutdown 'sample' tree START").length - 1);
		} finally {
			process.destroyForcibly();
		}
		process = start("stop");
		try {
			process.destroy();
			Assert.assertTrue("ended when asked to", process.waitFor(30, TimeUnit.SECONDS));
		} finally {
			process.destroyForcibly();
		}
	}
}
