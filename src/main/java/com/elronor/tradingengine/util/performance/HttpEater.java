package com.elronor.tradingengine.util.performance;

import com.dalrolia.transport.http.server.Jetty;
import com.elronor.clustercontroller.controlnode.startup.ClusterInitHelper;
import com.elronor.tradingengine.startup.ProtocolFactoryStarter;
import com.elronor.tradingengine.transport.http.server.Exchange;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.task.TaskScheduler;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * Standalone HTTP sink that serves every path with one Exchange servlet on the configured port.
 */
public class HttpEater {
	
	/**
	 * The port and threads system properties are parsed when the instance is created, so a
	 * non-numeric value fails inside this try and nothing starts.
	 */
	public static void main(String[] args) {
		try {
			HttpEater eater = new HttpEater();
			// A received message records the node that consumed it.
			ClusterInitHelper.connect();
			// The message's handler job runs its protocol handler, loaded from the tables that the
			// file registry names, as on a trading engine.
			FileRegistry.getInstance().initialize(FileRegistry.DEFAULT_FILE_REGISTRY, false);
			new ProtocolFactoryStarter().start();
			// The message's handler job is scheduled on the task scheduler.
			TaskScheduler.getInstance().start();
			eater.run();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/** The port on which to receive messages */
	private int port = Integer.parseInt(System.getProperty("port", "1080"));
	
	/** The maximum number of threads to use */
	private int maxThreads = Integer.parseInt(System.getProperty("threads", "500"));
	
	/**
	 * Creates and starts an embedded jetty server, runs Exchange servlet
	 */
	public void run() {
		try {
            // Create the server.
            Server jettyServer = Jetty.createServer(createThreadPool());
            

            this.addConnectorToServer(jettyServer);
                        
            // Create the first servlet context.
            ServletContextHandler context = new ServletContextHandler(jettyServer, "/", ServletContextHandler.SESSIONS);
            // Servlet classes load through the launching thread's class loader.
            context.setClassLoader(Thread.currentThread().getContextClassLoader());
            
            // Add the Exchange servlet.
            context.addServlet(new ServletHolder(new Exchange()), "/*");
            
            // start jetty server
            jettyServer.start();
            
        } catch (Exception e) {
        	e.printStackTrace();
            System.exit(-1);
        }
	}
	
	/**
	 * Requests are served on EventedThreads, whose stop hooks the Exchange servlet's connection
	 * runs while it waits for the trading engine, and the server after each request (as on the node's servers).
	 */
	public QueuedThreadPool createThreadPool() {
		// QueuedThreadPool(max) kept at most 8 threads started.
		return Jetty.createThreadPool(this.maxThreads, Math.min(8, this.maxThreads));
	}

	private void addConnectorToServer(Server jettyServer) {
        ServerConnector http = new ServerConnector(jettyServer);
        http.setPort(this.port);
        // Connections idle for 30000 ms, which is 30 seconds, are closed by the server.
        http.setIdleTimeout(30000);
        jettyServer.addConnector(http);
	}

}
