// Stub: replaces the maker's library com.melrelia.common.logging (written from the project's callers).
package com.melrelia.common.logging.provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.BundleContext;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

import com.melrelia.common.logging.api.ClassPathConfig;
import com.melrelia.common.logging.api.LoggingService;

/**
 * Sets java.util.logging levels per package (slf4j-jdk14 binds slf4j to it at run time). Also
 * handles the EventAdmin topic "logging/level" whose property "level" is a ClassPathConfig[].
 */
@Component(immediate = true, service = { LoggingService.class, EventHandler.class },
		property = EventConstants.EVENT_TOPIC + "=logging/level")
public class LoggingServiceImpl implements LoggingService, EventHandler {

	private static final Level[] LEVELS = { Level.FINEST, Level.FINE, Level.INFO, Level.WARNING, Level.SEVERE };

	private final Set<String> classPaths = new ConcurrentSkipListSet<>();
	/** Loggers whose level was set, held strongly so the level is not lost. */
	private final Map<String, Logger> configured = new HashMap<>();

	@Activate
	void activate() {
		// the logger levels alone decide what is printed
		for (Handler handler : Logger.getLogger("").getHandlers())
			handler.setLevel(Level.ALL);
	}

	@Override
	public void register(BundleContext context) {
		packages(context);
	}

	@Override
	public synchronized void register(BundleContext context, ClassPathConfig.Level level, boolean subPackages) {
		for (String classPath : packages(context))
			setLevel(classPath, level);
	}

	@Override
	public List<String> getServiceClassPaths() {
		return new ArrayList<>(classPaths);
	}

	@Override
	public synchronized void setClassPathConfigs(ClassPathConfig[] configs) {
		configured.forEach((name, logger) -> logger.setLevel(name.isEmpty() ? Level.INFO : null));
		configured.clear();
		if (configs != null)
			for (ClassPathConfig config : configs)
				if (config != null)
					setLevel(config.getClassPath(), config.getLevel());
	}

	@Override
	public void handleEvent(Event event) {
		Object level = event.getProperty("level");
		if (level instanceof ClassPathConfig[])
			setClassPathConfigs((ClassPathConfig[]) level);
	}

	private void setLevel(String classPath, ClassPathConfig.Level level) {
		String name = classPath.startsWith("log4j.logger.") ? classPath.substring(13) : classPath;
		if (name.equals("allBundles"))
			name = "";
		Logger logger = Logger.getLogger(name);
		logger.setLevel(LEVELS[level.ordinal()]);
		configured.put(name, logger);
	}

	/** The bundle's own packages, which are also added to the registered class paths. */
	private Set<String> packages(BundleContext context) {
		Set<String> packages = new TreeSet<>();
		BundleWiring wiring = context.getBundle().adapt(BundleWiring.class);
		if (wiring != null)
			for (String resource : wiring.listResources("/", "*.class",
					BundleWiring.LISTRESOURCES_RECURSE | BundleWiring.LISTRESOURCES_LOCAL)) {
				int slash = resource.lastIndexOf('/');
				if (slash > 0 && !resource.startsWith("META-INF"))
					packages.add(resource.substring(0, slash).replace('/', '.'));
			}
		classPaths.addAll(packages);
		return packages;
	}
}
