/*
 * Runs the socket server as an OSGi component. Activation reads the port from configuration, 8000
 * by default, and builds a Server, which opens the port at once; it then starts the Server on its
 * own thread. Deactivation stops it. A stopped Server is not reused, and start builds a fresh one
 * on the same port. The service passes itself to each Server it creates.
 */
package com.melrelia.causetree.remote.server.provider;

import com.melrelia.causetree.remote.server.api.RemoteBundleResponsibility;
import com.melrelia.causetree.remote.server.api.RemoteServerService;
import com.melrelia.valuebundle.formatter.api.FormatterService;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(configurationPid = "com.melrelia.causetree.remote.server")
public class RemoteServerServiceImpl implements RemoteServerService {

	private final Logger logger = LoggerFactory.getLogger(RemoteServerServiceImpl.class);

	private Server server;
	private RemoteBundleResponsibility remoteBundleResponsibility;
	private Thread serverThread;
	private int port;
	private boolean stopped;

	@Reference
	FormatterService formatterService;
	
	@Activate
	protected void activate(Config config) {
		
		logger.info("Created service at port: " + config.port());
		int port = config.port();
		this.port = port;
		server = new Server(this, port);
		start();
		
	}
	
	@Deactivate
	protected void deactivate(Config config) {
		logger.info("Destroyed service " + config);
		stop();
    }
	
	@ObjectClassDefinition
	@interface Config {
		
		int port() default 8000;
		
	}

	@Override
	public void setRemoteBundleResponsibility(RemoteBundleResponsibility remoteBundleResponsibility) {
		this.remoteBundleResponsibility = remoteBundleResponsibility;
	}

	@Override
	public RemoteBundleResponsibility getRemoteBundleResponsibility() {
		return remoteBundleResponsibility;
	}
	
	@Override
	public void start() {
		// Checking serverThread keeps a second start from spawning another accept loop while one
		// is running. Before activate, server is null and start does nothing.
		if (server != null && serverThread == null) {
			// Stop closed the old socket, so a new Server reopens the port.
			if (stopped) {
				server = new Server(this, port);
				stopped = false;
			}
			serverThread = new Thread(server);
			serverThread.start();
			try {
				// Start returns only after a one-second pause; an interrupt just ends the pause
				// early.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public void stop() {
		if (server != null) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			logger.info("Stopping Server");
			server.stop();
			stopped = true;
			// Clearing the thread reference lets a later start run again.
			serverThread = null;
		}
	}

}
