/*
 * Accepts TCP connections on a fixed port and hands each socket to a Session run on a cached
 * thread pool. The constructor opens the socket, so a port already in use fails at construction
 * with a RuntimeException. The run loop continues until stop sets the flag and closes the socket.
 * Closing the socket makes the blocked accept throw, and the loop returns after shutting the pool
 * down.
 */
package com.melrelia.causetree.remote.server.provider;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Server implements Runnable {

	private final Logger logger = LoggerFactory.getLogger(Server.class);
	
	private int serverPort;
	private ServerSocket serverSocket = null;

    private boolean isStopped = false;    
    private ExecutorService executer = Executors.newCachedThreadPool(); 
    private RemoteServerServiceImpl service;
	
    public Server(RemoteServerServiceImpl serverService, int port){
		this.service = serverService;
		this.serverPort = port;
		openServerSocket();
    }
 
    public void run() {
    	logger.info("HTTP Server Waiting for client on port " + serverPort);
        while(!isStopped()){
            Socket clientSocket = null;
            try {
            	clientSocket = serverSocket.accept();
				Thread.sleep(0, 1);
            } catch (IOException e) {
                // An accept failure caused by stop's close ends the loop quietly. Any other I/O
                // failure escapes as a RuntimeException and ends the thread.
                if(isStopped()) {
                    logger.info("server stopped");
                    executer.shutdown();
                    return;
                }
                throw new RuntimeException(
                    "error accepting client connection", e);
            } catch (InterruptedException e) {
            	if(isStopped()) {
					logger.info("server stopped");
					executer.shutdown();
					return;
                }
                throw new RuntimeException(
                    "error accepting client connection", e);
			}
           
            executer.execute(new Session(service, clientSocket));
        }
        // The pool is shut down when the loop ends by the flag check, as it is on the early
        // returns above.
        executer.shutdown();
        logger.info("Server Stopped.");
    }


    /**
     * The stopped flag is read and written only under the object lock, so the accept thread sees a
     * stop made from another thread.
     */
    private synchronized boolean isStopped() {
        return this.isStopped;
    }

    public synchronized void stop(){
        this.isStopped = true;
        try {
            // The flag is set before the socket is closed, so the accept exception that follows is
            // taken as a stop.
            this.serverSocket.close();
        } catch (IOException e) {
            throw new RuntimeException("error closing server", e);
        }
    }

    private void openServerSocket() {
        try {
            this.serverSocket = new ServerSocket(this.serverPort);
        } catch (IOException e) {
            throw new RuntimeException("Cannot open port " + serverPort, e);
        }
    }

}
