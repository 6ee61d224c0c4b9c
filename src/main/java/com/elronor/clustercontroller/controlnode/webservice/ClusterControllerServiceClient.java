/*
 * Command-line client that drives the cluster controller web services over SOAP. main reads base
 * URL, username and password, logs in through the session service to get a session cookie, runs
 * the one command chosen by args[3] (or prints usage), and closes the session in a finally block.
 * The cookie is the only state shared between calls: createSession sets it, each node or cluster
 * operation sends it to the server, and closeSession clears it. Every operation builds its own
 * stub against a fixed path resolved on the base URL and reports the outcome on standard output.
 */
package com.elronor.clustercontroller.controlnode.webservice;

import com.elronor.cachet.security.webservice.SessionServiceSoapBindingStub;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

import org.apache.axis.AxisFault;

public class ClusterControllerServiceClient {

	private static final String SESSION_SERVICE_PATH = "/cyclone/services/SessionService";
	private static final String CLUSTER_CONTROLLER_SERVICE_PATH = "/cyclone/services/ClusterControllerService";
	private static final String CLUSTER_INFO_SERVICE_PATH = "/cyclone/services/ClusterInfoService";
	
	/**
	 * Compared case-insensitively with the status from the info service before a single-node
	 * restart is sent.
	 */
	private static final String RUNNING = "running";
	
	/**
	 * Login token from the session service; null before createSession and after closeSession, and
	 * passed unchanged to every server call.
	 */
	private byte[] sessionCookie;

	private URL url;
	private String username;
	private String password;
	
	/**
	 * Only stores the connection settings; no network call happens until createSession.
	 */
	public ClusterControllerServiceClient(URL url,
										 String username,
										 String password) {
	
		this.url = url;
		this.username = username;
		this.password = password;
	}
	
	/**
	 * Logs in with the stored credentials and keeps the returned cookie, so it must run before the
	 * node and cluster operations, which send whatever cookie is held. If login throws, the
	 * assignment never happens and the previous cookie stays in place.
	 */
	public void createSession() throws RemoteException,
										MalformedURLException {
		
		SessionServiceSoapBindingStub sessionService = 
			new SessionServiceSoapBindingStub(new URL(this.url, 
													  SESSION_SERVICE_PATH),
											  null);
		this.sessionCookie = sessionService.login(username, 
													password);
	}
	
	public void closeSession() throws RemoteException,
										MalformedURLException {
		
		// Without a cookie there is nothing to log out, so no stub is built; this also makes a
		// second call do nothing.
		if (this.sessionCookie == null) {
			return;
		}
		
		try {
			SessionServiceSoapBindingStub sessionService = 
				new SessionServiceSoapBindingStub(new URL(this.url, 
														  SESSION_SERVICE_PATH),
												  null);
			sessionService.logout(this.sessionCookie);
		} catch (RuntimeException e) {
			// Unchecked exceptions are passed on rather than swallowed by the catch below; checked
			// failures from logout are ignored.
			throw e;
		}catch (Exception e) {
		// Can safely ignore errors from trying to close session
		// because there isn't any clean way of proceeding.
		} finally {
			// Clearing in finally drops the cookie even when logout fails or throws.
			this.sessionCookie = null;
		}
	}

	public void addNode(String machineName,
						String nodeType) throws RemoteException, 
												MalformedURLException {
		
		
		ClusterControllerServiceSoapBindingStub clusterControllerService = 
			new ClusterControllerServiceSoapBindingStub(new URL(this.url, 
																CLUSTER_CONTROLLER_SERVICE_PATH),
														null);
		// The server assigns the node name; it is only printed, not returned to the caller.
		String nodeName = 
			clusterControllerService.addNode(this.sessionCookie, machineName, nodeType);
		
		System.out.println("Added node to machine: " + machineName + 
										 " type: " + nodeType +
										 " name: " + nodeName);
	}

	public void removeNode(String nodeName) throws RemoteException, 
													MalformedURLException {
		
		ClusterControllerServiceSoapBindingStub clusterControllerService = 
			new ClusterControllerServiceSoapBindingStub(new URL(this.url, 
																CLUSTER_CONTROLLER_SERVICE_PATH),
														null);
		clusterControllerService.removeNode(this.sessionCookie, nodeName);
		
		System.out.println("Removed node: " + nodeName);
	}
	
	public void startNode(String nodeName) throws RemoteException, 
												MalformedURLException {
		
		ClusterControllerServiceSoapBindingStub clusterControllerService = 
			new ClusterControllerServiceSoapBindingStub(new URL(this.url, 
																CLUSTER_CONTROLLER_SERVICE_PATH),
														null);
		clusterControllerService.startNode(this.sessionCookie, nodeName);
		
		System.out.println("Starting node: " + nodeName);
	}
	
	public void restartNode(String nodeName) throws RemoteException, 
												MalformedURLException {
		
		ClusterControllerServiceSoapBindingStub clusterControllerService = 
			new ClusterControllerServiceSoapBindingStub(new URL(this.url, 
																CLUSTER_CONTROLLER_SERVICE_PATH),
														null);
		
		// A second stub is needed because the current status comes from the info service endpoint,
		// not the controller endpoint that performs the restart.
		ClusterInfoServiceSoapBindingStub clusterInfoService = 
			new ClusterInfoServiceSoapBindingStub(new URL(this.url, 
																CLUSTER_INFO_SERVICE_PATH),
														null);
		
		Status nodeStatus = 
			clusterInfoService.getNodeStatus(this.sessionCookie, nodeName);
		
		// A null status is reported as an unknown node; only a status equal to "running" in any
		// letter case leads to the remote restart, so a node in any other state is reported with
		// its status and left alone.
		if (nodeStatus == null) {
			System.out.println("Node " + nodeName + " does not exist");
		} else if (RUNNING.equalsIgnoreCase(nodeStatus.getStatus())) {
		
			clusterControllerService.restartNode(this.sessionCookie, nodeName);
			
			System.out.println("Restarting node: " + nodeName);
		} else {
			System.out.println("Cannot restart. Node:" + nodeName +
							   " is not in the running mode. Node Status: " +
							   nodeStatus.getStatus());				
		}
	}

	public void stopNodes() throws RemoteException, 
								 MalformedURLException {
		
		ClusterControllerServiceSoapBindingStub clusterControllerService = 
			new ClusterControllerServiceSoapBindingStub(new URL(this.url, 
																CLUSTER_CONTROLLER_SERVICE_PATH),
														null);
		clusterControllerService.stopNodes(this.sessionCookie);
		
		System.out.println("Stopping all nodes");
	}

	public void stopNode(String nodeName) throws RemoteException, 
								 MalformedURLException {
		
		ClusterControllerServiceSoapBindingStub clusterControllerService = 
			new ClusterControllerServiceSoapBindingStub(new URL(this.url, 
																CLUSTER_CONTROLLER_SERVICE_PATH),
														null);
		clusterControllerService.stopNode(this.sessionCookie, nodeName);
		
		System.out.println("Stopping node: " + nodeName);
	}

	public void startNodes() throws RemoteException, 
								 MalformedURLException {
		
		ClusterControllerServiceSoapBindingStub clusterControllerService = 
			new ClusterControllerServiceSoapBindingStub(new URL(this.url, 
																CLUSTER_CONTROLLER_SERVICE_PATH),
														null);
		clusterControllerService.startNodes(this.sessionCookie);
		
		System.out.println("Starting nodes");
	}
	
	public void restartNodes() throws RemoteException, 
									 MalformedURLException {
		
		ClusterControllerServiceSoapBindingStub clusterControllerService = 
			new ClusterControllerServiceSoapBindingStub(new URL(this.url, 
																CLUSTER_CONTROLLER_SERVICE_PATH),
														null);
		clusterControllerService.restartNodes(this.sessionCookie);
		
		System.out.println("Restarting nodes");
	}
	
	public void stopCluster() throws RemoteException, 
									 MalformedURLException {
		
		try {
			ClusterControllerServiceSoapBindingStub clusterControllerService = 
				new ClusterControllerServiceSoapBindingStub(new URL(this.url, 
																CLUSTER_CONTROLLER_SERVICE_PATH),
															null);
			clusterControllerService.stopCluster(this.sessionCookie);
		} catch (AxisFault e) {
			// Only a fault whose string is exactly this connection-refused text is swallowed, so
			// the stop message is still printed for it; any other fault propagates to main, which
			// exits with status -1.
			if (!"java.net.ConnectException: Connection refused".equals(e.getFaultString())) {
				throw e;
			}
		}

		System.out.println("Stopping cluster");
	}
	
	public void restartCluster() throws RemoteException, 
										MalformedURLException {
		
		try {
			ClusterControllerServiceSoapBindingStub clusterControllerService = 
				new ClusterControllerServiceSoapBindingStub(new URL(this.url, 
																CLUSTER_CONTROLLER_SERVICE_PATH),
															null);
			clusterControllerService.restartCluster(this.sessionCookie);
		} catch (AxisFault e) {
			// If the container restarts before returning the command,
			// axis throws an exception. It's ok, we'll assume the cluster is restarting at this point.
			if (!e.getFaultString().endsWith("reset") && !e.getFaultString().endsWith("null")) {
				throw e;
			}
		}
		System.out.println("Restarting cluster");
		// System.exit ends the JVM here, so the finally block in main that calls closeSession does
		// not run after a cluster restart.
		System.exit(0);
	}
	
	
	public static void main(String[] args) {
		
		// Help is recognised only as the sole argument; printHelpAndExit exits with status 0, so
		// none of the checks below run.
		if ((args.length == 1) &&
			(args[0].equalsIgnoreCase("-h") || 
			args[0].equalsIgnoreCase("-help"))) {
			printHelpAndExit();
		}
		
		// Fewer than four arguments cannot hold URL, username, password and a command, so usage is
		// printed and the process exits with status 0.
		if (args.length < 4) {
			printUsageAndExit();	
		}
		
		URL baseUrl;
		String username;
		String password;
		
		try {
			// A malformed base URL is caught by the outer handler and ends the process with status
			// -1 before any login.
			baseUrl = new URL(args[0]);
			username = args[1];
			password = args[2];
		
			ClusterControllerServiceClient clusterControllerServiceClient = 
				new ClusterControllerServiceClient(baseUrl, 
												   username, 
												   password);
			// The finally block closes the session whether the command succeeds, throws, or
			// matches nothing.
			try {
				
				// Authenticate
				clusterControllerServiceClient.createSession();
				
				// Commands are matched case-insensitively. Those taking node arguments need an
				// exact count, e.g. "-removeNode node1" needs five arguments in total, and any
				// other count falls through to printUsage; commands without arguments ignore extra
				// ones.
				if (args[3].equalsIgnoreCase("-addNode") &&
					(args.length == 6)) {					
				
					clusterControllerServiceClient.addNode(args[4], 
														   args[5]);
				} else if (args[3].equalsIgnoreCase("-removeNode") &&
						   (args.length == 5)) {			
					
					clusterControllerServiceClient.removeNode(args[4]);
				}  else if (args[3].equalsIgnoreCase("-startNode") &&
							 (args.length == 5)) {			
					
					clusterControllerServiceClient.startNode(args[4]);
				}  else if (args[3].equalsIgnoreCase("-restartNode") &&
						 (args.length == 5)) {			
					
					clusterControllerServiceClient.restartNode(args[4]);
				}  else if (args[3].equalsIgnoreCase("-stopNode") &&
						 (args.length == 5)) {			
				
					clusterControllerServiceClient.stopNode(args[4]);
				}  else if (args[3].equalsIgnoreCase("-startNodes")) {			
			
					clusterControllerServiceClient.startNodes();
				}  else if (args[3].equalsIgnoreCase("-restartNodes")) {			
					
					clusterControllerServiceClient.restartNodes();
				}  else if (args[3].equalsIgnoreCase("-stopCluster")) {			
					
					clusterControllerServiceClient.stopCluster();
				}  else if (args[3].equalsIgnoreCase("-restartCluster")) {			
					
					clusterControllerServiceClient.restartCluster();
				}  else if (args[3].equalsIgnoreCase("-stopNodes")) {			
					
					clusterControllerServiceClient.stopNodes();
				} else {
					
					// An unknown command or wrong argument count only prints usage; the session
					// already exists at this point and is still closed in the finally block.
					printUsage();
				}
			} finally {
				
				// Close session if there was a valid one open
				try {					
					clusterControllerServiceClient.closeSession();
				} catch (Exception e) {
				// Can safely ignore errors from trying to close session
				// because there isn't any clean way of proceeding.
				}			
			}
		} catch (MalformedURLException e) {
			// RemoteException also covers the Axis faults passed on by stopCluster and
			// restartCluster; both handlers print the stack trace and exit with status -1.
			e.printStackTrace();
			System.exit(-1);
		} catch (RemoteException e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}
	
	
	private static void printUsageAndExit() {
		printUsage();
		System.exit(0);
	}
	
	private static void printUsage() {
		
		System.out.println("usage: manageNode -help | base-url username password ");  
        System.out.println("\t\t[-addNode machineName nodeType | -removeNode nodeName |"); 
        System.out.println("\t\t -startNode nodeName | -restartNode nodeName |");          
        System.out.println("\t\t -stopNode nodeName | -startNodes | -stopNodes |");
        System.out.println("\t\t -stopCluster | -restartCluster | -restartNodes]");
	}
	
	/**
	 * Prints the usage lines followed by a description of each argument and option, then exits
	 * with status 0.
	 */
	private static void printHelpAndExit() {

		printUsage();
        System.out.println("\r\n");
        System.out.println("\tbase-url\tUrl to a controlnode. Typically http://localhost:6080");  
        System.out.println("\tusername\tUsername of a user that has permissions for the admin"); 
        System.out.println("\t\trole.");          
        System.out.println("\tpassword\tPassword cooresponding to the username.");
        System.out.println("\t-addNode machineName nodeType\tAdds a new TE or TX node to the cluster."); 
        System.out.println("\t\tmachineName is the machine in the cluster to add the node to."); 
        System.out.println("\t\tmachineName must be a machine that is already configured in");          
        System.out.println("\t\tthe cluster. nodeType is TE to add a Trading Engine node,");
        System.out.println("\t\tand TX to add a Transaction Director node.");
        System.out.println("\t-removeNode nodeName\tRemoves a TE or TX node from the cluster."); 
        System.out.println("\t\tnodeName is the name of the node to remove."); 
        System.out.println("\t-startNode nodeName\tStarts a TE or TX node. nodeName is the name of");
        System.out.println("\t\tthe node to start. It is an error to start a node that is");          
        System.out.println("\t\talready started.");
        System.out.println("\t-restartNode nodeName\tStops and starts a TE or TX node. nodeName is");
        System.out.println("\t\tthe node to restart. It is an error to restart a node that is");          
        System.out.println("\t\tnot started.");
        System.out.println("\t-stopNode nodeName\tStops a TE or TX node. nodeName is the name of");
        System.out.println("\t\tthe node to stop. It is an error to stop a node that is not");          
        System.out.println("\t\tstarted.");
        System.out.println("\t-stopNodes\tStop all TE and TX nodes in the cluster that are");
        System.out.println("\t\tnot currently stopped.");          
        System.out.println("\t-startNodes\tStart all TE and TX nodes in the cluster that are");
        System.out.println("\t\tnot currently started.");
        System.out.println("\t-restartNodes\tStop and start all TE and TX nodes in the cluster.");
        System.out.println("\t-stopCluster\tShuts down all nodes in the cluster including the");
        System.out.println("\t\tControl Nodes.");
        System.out.println("\t-restartCluster\tShuts down and restarts all nodes in the cluster");          
        System.out.println("\t\tincluding the Control Nodes.");
        System.exit(0);
	}
	
}
