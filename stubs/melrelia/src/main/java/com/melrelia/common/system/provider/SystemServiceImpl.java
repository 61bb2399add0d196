// Stub: replaces the maker's library com.melrelia.common.system (written from the project's callers).
package com.melrelia.common.system.provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.melrelia.common.system.api.SystemConfig;
import com.melrelia.common.system.api.SystemService;
import com.melrelia.common.system.api.SystemServiceException;

/**
 * Reads the system configuration from the properties file named by the framework property
 * "causetree.system.config" (default conf/causetree.properties, relative to the working directory).
 * A root path that names no file, such as /navigation/default-key-config.properties, is read from
 * the program's folder: the one holding the FileInstall folder load/ (else the working directory).
 */
@Component(immediate = true)
public class SystemServiceImpl implements SystemService {

	private static final Logger LOGGER = LoggerFactory.getLogger(SystemServiceImpl.class);

	private final SystemConfig config = new SystemConfig();
	private Path file;
	private Path home;

	@Activate
	void activate(BundleContext context) {
		String name = context.getProperty("causetree.system.config");
		file = Paths.get(name == null ? "conf/causetree.properties" : name).toAbsolutePath();
		String load = context.getProperty("felix.fileinstall.dir");
		home = Paths.get(load == null ? "load" : load).toAbsolutePath().getParent();
		if (Files.isRegularFile(file))
			try (Reader reader = Files.newBufferedReader(file)) {
				config.load(reader);
			} catch (IOException ex) {
				LOGGER.error("cannot read system config " + file, ex);
			}
		else
			LOGGER.warn("no system config file " + file);
	}

	@Override
	public SystemConfig getSystemConfig() {
		return config;
	}

	@Override
	public void saveSystemConfig() {
		try (Writer writer = Files.newBufferedWriter(file)) {
			config.store(writer, "causetree system config");
		} catch (IOException ex) {
			LOGGER.error("cannot write system config " + file, ex);
		}
	}

	@Override
	public void setProjectName(String name) {
		config.setProjectName(name);
	}

	@Override
	public Path getAbsoluteToProjectPath(Path path) {
		return path == null ? null : config.getProjectPath().resolve(path);
	}

	@Override
	public InputStream readStream(Path path) throws SystemServiceException {
		return new ByteArrayInputStream(read(path));
	}

	@Override
	public String readString(Path path) throws SystemServiceException {
		return new String(read(path), StandardCharsets.UTF_8);
	}

	@Override
	public InputStream getInputStreamFromProjectHome(Path path) throws SystemServiceException {
		return readStream(path);
	}

	@Override
	public String getInputStringFromProjectHome(Path path) throws SystemServiceException {
		return readString(path);
	}

	@Override
	public void writeToProjectHome(String content, Path file) throws SystemServiceException {
		Path target = getAbsoluteToProjectPath(file);
		try {
			Files.createDirectories(target.getParent());
			Files.writeString(target, content);
		} catch (IOException ex) {
			throw new SystemServiceException("cannot write " + target, ex);
		}
	}

	private byte[] read(Path path) throws SystemServiceException {
		Path source = getAbsoluteToProjectPath(path);
		if (path.isAbsolute() && !Files.exists(source))
			source = home.resolve(path.getRoot().relativize(path));
		try {
			return Files.readAllBytes(source);
		} catch (IOException ex) {
			throw new SystemServiceException("cannot read " + source, ex);
		}
	}
}
