/*
 * Command-line client that logs in to a control node's SOAP session service, runs one
 * cluster-information query picked by the fourth argument, prints the answer to standard output
 * and logs out again. main builds one instance from the base URL, username and password, calls
 * createSession, dispatches to at most one query method and calls closeSession in a finally block.
 * The session cookie that login returns is the only state the query methods share; each one passes
 * it to a fresh service stub resolved against the base URL. Query methods print their results
 * instead of returning them.
 */
package com.elronor.clustercontroller.controlnode.webservice;

import com.elronor.cachet.security.webservice.SessionServiceSoapBindingStub;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * ClusterInfoServiceClient is used to invoke methods on the ClusterInfoService.
 */
public class ClusterInfoServiceClient {

	private static final String SESSION_SERVICE_PATH = "/cyclone/services/SessionService";
	private static final String CLUSTER_INFO_SERVICE_PATH = "/cyclone/services/ClusterInfoService";
	/**
	 * Opaque token from login; null until createSession succeeds and again after closeSession, and
	 * sent unchanged with every cluster-info call.
	 */
	private byte[] sessionCookie;
	private URL url;
	private String username;
	private String password;

	public ClusterInfoServiceClient(URL url, String username, String password) {
		this.url = url;
		this.username = username;
		this.password = password;
	}

	/**
	 * Creates a ClusterController WebService session.
	 */
	public void createSession() throws RemoteException, MalformedURLException {

		// A new stub is built on every call and none is cached, so each session or query call
		// opens its own binding to the resolved endpoint.
		SessionServiceSoapBindingStub sessionService =
				new SessionServiceSoapBindingStub(new URL(url, SESSION_SERVICE_PATH), null);

		// The byte array login returns is kept as the session credential that every later query
		// passes as its first argument.
		sessionCookie = sessionService.login(username, password);
	}

	/**
	 * Closes a ClusterController WebService session.
	 */
	public void closeSession() throws RemoteException, MalformedURLException {

		// Makes closeSession harmless when no session exists, for example when createSession threw
		// before main's finally block runs it.
		if (sessionCookie == null) {
			return;
		}

		try {
			SessionServiceSoapBindingStub sessionService =
							new SessionServiceSoapBindingStub(new URL(url, SESSION_SERVICE_PATH), null);

			sessionService.logout(sessionCookie);

		} finally {
			// Cleared in finally so the cookie is dropped even if logout throws; a second
			// closeSession call then returns at the null check.
			sessionCookie = null;
		}
	}

	/**
	 * Invokes the getNodeType method on the ClusterInfoService.
	 */
	public void getNodeType(String nodeName) throws RemoteException, MalformedURLException {

		// Every query method repeats this pattern: resolve CLUSTER_INFO_SERVICE_PATH against the
		// base URL, build a stub, call the same-named remote method with the cookie, and print the
		// result.
		ClusterInfoServiceSoapBindingStub clusterInfoService =
				new ClusterInfoServiceSoapBindingStub(new URL(url, CLUSTER_INFO_SERVICE_PATH), null);

		System.out.println("Node: " + nodeName + " type: " + clusterInfoService.getNodeType(sessionCookie, nodeName));
	}

	/**
	 * Invokes the getMachineNames method on the ClusterInfoService.
	 */
	public void getMachineNames() throws RemoteException, MalformedURLException {

		ClusterInfoServiceSoapBindingStub clusterInfoService =
				new ClusterInfoServiceSoapBindingStub(new URL(url, CLUSTER_INFO_SERVICE_PATH), null);

		String[] machineNames = clusterInfoService.getMachineNames(sessionCookie);

		// Arrays.toString prints "null" for a null array and "[]" for an empty one, so neither
		// case needs its own branch here.
		System.out.println("Machine names: " + Arrays.toString(machineNames));
	}

	/**
	 * Invokes the getConfiguredNodeNamesForMachine method on the ClusterInfoService.
	 */
	public void getConfiguredNodeNamesForMachine(String machineName) throws RemoteException, MalformedURLException {

		ClusterInfoServiceSoapBindingStub clusterInfoService =
				new ClusterInfoServiceSoapBindingStub(new URL(url, CLUSTER_INFO_SERVICE_PATH), null);

		String[] nodeNames = clusterInfoService.getConfiguredNodeNamesForMachine(sessionCookie, machineName);

		System.out.println("Node names: " + Arrays.toString(nodeNames));
	}

	/**
	 * Invokes the getMachineName method on the ClusterInfoService.
	 */
	public void getMachineName(String nodeName) throws RemoteException, MalformedURLException {

		ClusterInfoServiceSoapBindingStub clusterInfoService =
				new ClusterInfoServiceSoapBindingStub(new URL(url, CLUSTER_INFO_SERVICE_PATH), null);

		System.out.println("Machine name: " + clusterInfoService.getMachineName(sessionCookie, nodeName));
	}

	/**
	 * Invokes the getNodeStartDate method on the ClusterInfoService.
	 */
	public void getNodeStartDate(String nodeName) throws RemoteException, MalformedURLException {

		ClusterInfoServiceSoapBindingStub clusterInfoService =
				new ClusterInfoServiceSoapBindingStub(new URL(url, CLUSTER_INFO_SERVICE_PATH), null);

		// A start time equal to the epoch (0 ms) is read as "no start date" and printed as N/A;
		// otherwise the date is fetched a second time and formatted.
		if (new Date(0L).equals(clusterInfoService.getNodeStartDate(sessionCookie, nodeName).getTime())) {
			System.out.println("N/A");
		} else {
			// The formatted value comes from a second remote call, not the one checked above, and
			// uses the JVM's default locale date-time style.
			System.out.println("Node started: "+ DateFormat.getDateTimeInstance().format(clusterInfoService.getNodeStartDate(
					sessionCookie, nodeName).getTime()));
		}
	}

	/**
	 * Invokes the getNodeStatus method on the ClusterInfoService.
	 */
	public void getNodeStatus(String nodeName) throws RemoteException, MalformedURLException {

		ClusterInfoServiceSoapBindingStub clusterInfoService =
				new ClusterInfoServiceSoapBindingStub(new URL(url, CLUSTER_INFO_SERVICE_PATH), null);

		Status nodeStatus = clusterInfoService.getNodeStatus(sessionCookie, nodeName);

		// A null status from the service prints as "unknown"; otherwise the text comes from
		// Status.getStatus().
		System.out.println("Node status: " + (nodeStatus == null ? "unknown" : nodeStatus.getStatus()));
	}

	/**
	 * Invokes the getMachineStatus method on the ClusterInfoService.
	 */
	public void getMachineStatus(String machineName) throws RemoteException, MalformedURLException {

		ClusterInfoServiceSoapBindingStub clusterInfoService =
				new ClusterInfoServiceSoapBindingStub(new URL(url, CLUSTER_INFO_SERVICE_PATH), null);

		Status status = clusterInfoService.getMachineStatus(sessionCookie, machineName);

		System.out.println("Machine status: " + (status == null ? "unknown" : status.getStatus()));
	}

	/**
	 * Invokes the getConfiguredNodes method on the ClusterInfoService.
	 */
	public void getConfiguredNodes() throws RemoteException, MalformedURLException {

		ClusterInfoServiceSoapBindingStub clusterInfoService =
				new ClusterInfoServiceSoapBindingStub(new URL(url, CLUSTER_INFO_SERVICE_PATH), null);

		ConfiguredNode[] nodes = clusterInfoService.getConfiguredNodes(sessionCookie);
		// A null array means the service returned no nodes; an empty array prints nothing at all,
		// because the loop below never runs.
		if (nodes == null) {
			System.out.println("No configured nodes");
			return;
		}

		for (ConfiguredNode node : nodes) {
			// Each node takes four lines: name, then tab-indented type, host name and auto-restart
			// flag, separated by the platform line separator.
			System.out.println("Configured Node: " + node.getName() + System.getProperty("line.separator") + "\tType: " +
					node.getType() + System.getProperty("line.separator") + "\tHostname: " + node.getHostName() +
					System.getProperty("line.separator") + "\tAutorestart: " + node.isAutoRestart());
		}
	}

	/**
	 * Invokes the getConfiguredNodesForType method on the ClusterInfoService.
	 */
	public void getConfiguredNodesForType(String type) throws RemoteException, MalformedURLException {

		ClusterInfoServiceSoapBindingStub clusterInfoService =
				new ClusterInfoServiceSoapBindingStub(new URL(url, CLUSTER_INFO_SERVICE_PATH), null);

		ConfiguredNode[] nodes = clusterInfoService.getConfiguredNodesForType(sessionCookie, type);
		if (nodes == null) {
			System.out.println("No configured nodes");
			return;
		}

		for (ConfiguredNode node : nodes) {
			System.out.println("Configured Node: " + node.getName() + System.getProperty("line.separator") + "\tType: " +
					node.getType() + System.getProperty("line.separator") + "\tHostname: " + node.getHostName() +
					System.getProperty("line.separator") + "\tAutorestart: " + node.isAutoRestart());
		}
	}

	/**
	 * Invokes the getActiveServiceNodeNames method on the ClusterInfoService.
	 */
	public void getActiveServiceNodeNames() throws RemoteException, MalformedURLException {

		ClusterInfoServiceSoapBindingStub clusterInfoService =
				new ClusterInfoServiceSoapBindingStub(new URL(url, CLUSTER_INFO_SERVICE_PATH), null);

		String[] nodes = clusterInfoService.getActiveServiceNodeNames(sessionCookie);

		System.out.println("Node names: " + Arrays.toString(nodes));
	}

	/**
	 * Invokes the getNodeStatuses method on the ClusterInfoService.
	 */
	public void getNodeStatuses() throws RemoteException, MalformedURLException {

		ClusterInfoServiceSoapBindingStub clusterInfoService =
				new ClusterInfoServiceSoapBindingStub(new URL(url, CLUSTER_INFO_SERVICE_PATH), null);

		NodeStatus[] nodeStatuses = clusterInfoService.getNodeStatuses(sessionCookie);
		// Only a null array is reported; an empty array leads to an empty sort and no output.
		if (nodeStatuses == null) {
			System.out.println("No node statuses");
			return;
		}

		// sort the statuses
		SortedNodeStatus[] arrayOfSortedNodeStatusObjects = new SortedNodeStatus[nodeStatuses.length];
		// Each NodeStatus is copied into a SortedNodeStatus so that Arrays.sort can order them;
		// the array keeps the length of the service result.
		for (int i = 0; i < nodeStatuses.length; ++i) {
			NodeStatus nodeStatus = nodeStatuses[i];
			arrayOfSortedNodeStatusObjects[i] = new SortedNodeStatus(nodeStatus.getName(), nodeStatus.getStatus());
		}
		// The order comes from SortedNodeStatus's own comparison, which is why the copy above is
		// needed before printing.
		Arrays.sort(arrayOfSortedNodeStatusObjects);

		for (SortedNodeStatus sortedNodeStatus : arrayOfSortedNodeStatusObjects) {
			// The stored status is itself a Status object, so its text needs a second getStatus()
			// call.
			System.out.println("Node: " + sortedNodeStatus.getName() + " Status: " + sortedNodeStatus.getStatus().getStatus());
		}
	}

	/**
	 * Invokes the getConfiguredNode method on the ClusterInfoService.
	 */
	public void getConfiguredNode(String nodeName) throws RemoteException, MalformedURLException {

		ClusterInfoServiceSoapBindingStub clusterInfoService =
				new ClusterInfoServiceSoapBindingStub(new URL(url, CLUSTER_INFO_SERVICE_PATH), null);

		ConfiguredNode node = clusterInfoService.getConfiguredNode(sessionCookie, nodeName);
		// A single node lookup that returns null prints a message instead of the four-line block
		// below.
		if (node == null) {
			System.out.println("No configured node");
			return;
		}

		System.out.println("Configured Node: " + node.getName() + System.getProperty("line.separator") + "\tType: " + node.getType() +
				System.getProperty("line.separator") + "\tHostname: " + node.getHostName() + System.getProperty("line.separator") +
				"\tAutorestart: " + node.isAutoRestart());
	}

	/**
	 * Invokes the getControlNodeNames method on the ClusterInfoService.
	 */
	public void getControlNodeNames() throws RemoteException, MalformedURLException {

		ClusterInfoServiceSoapBindingStub clusterInfoService =
				new ClusterInfoServiceSoapBindingStub(new URL(url, CLUSTER_INFO_SERVICE_PATH), null);

		String[] names = clusterInfoService.getControlNodeNames(sessionCookie);

		System.out.println("Control Node names: " + Arrays.toString(names));
	}

	/**
	 * Invokes the getConfiguredNodeNames method on the ClusterInfoService.
	 */
	public void getConfiguredNodeNames() throws RemoteException, MalformedURLException {

		ClusterInfoServiceSoapBindingStub clusterInfoService =
				new ClusterInfoServiceSoapBindingStub(new URL(url, CLUSTER_INFO_SERVICE_PATH), null);

		String[] names = clusterInfoService.getConfiguredNodeNames(sessionCookie);

		System.out.println("Configured Node names: " + Arrays.toString(names));
	}

	/**
	 * Invokes the getControlNodeHostNames method on the ClusterInfoService.
	 */
	public void getControlNodeHostNames() throws RemoteException, MalformedURLException {

		ClusterInfoServiceSoapBindingStub clusterInfoService =
				new ClusterInfoServiceSoapBindingStub(new URL(url, CLUSTER_INFO_SERVICE_PATH), null);

		// Reached from the -getControlNodeMachineNames option in main, so the method name differs
		// from the command-line option.
		String[] names = clusterInfoService.getControlNodeHostNames(sessionCookie);

		System.out.println("Control Node host names: " + Arrays.toString(names));
	}

	/**
	 * Invokes the getClusterStatus method on the ClusterInfoService.
	 */
	public void getClusterStatus() throws RemoteException, MalformedURLException {

		ClusterInfoServiceSoapBindingStub clusterInfoService =
				new ClusterInfoServiceSoapBindingStub(new URL(url, CLUSTER_INFO_SERVICE_PATH), null);

		Status clusterStatus = clusterInfoService.getClusterStatus(sessionCookie);

		// Same null handling as getNodeStatus and getMachineStatus: a missing status prints as
		// "unknown".
		System.out.println("Cluster status: " + (clusterStatus == null ? "unknown" : clusterStatus.getStatus()));
	}


	public static void main(String[] args) {

		// Help exits the process, so "-h" alone never reaches the argument-count check that
		// follows.
		if (args.length == 1 && (args[0].equalsIgnoreCase("-h") || args[0].equalsIgnoreCase("-help"))) {
			printHelpAndExit();
		}
		// Base URL, username, password and a command are required; with fewer, usage is printed
		// and the process exits with status 0.
		if (args.length < 4) {
			printUsageAndExit();
		}

		ClusterInfoServiceClient clusterInfoServiceClient;
		try {
			URL baseUrl = new URL(args[0]);
			String username = args[1];
			String password = args[2];

			clusterInfoServiceClient = new ClusterInfoServiceClient(baseUrl, username, password);
			try {
				// Login happens before the command is read, so even an unknown command opens a
				// session and then closes it in the finally block.
				clusterInfoServiceClient.createSession();

				// Options are matched without regard to case and must match in full; commands that
				// need a name require exactly five arguments. With four arguments no branch
				// matches, so usage is printed, while extra arguments after a no-argument command
				// are ignored.
				if (args[3].equalsIgnoreCase("-getNodeType") && args.length == 5) {
					clusterInfoServiceClient.getNodeType(args[4]);

				} else if (args[3].equalsIgnoreCase("-getMachineNames")) {
					clusterInfoServiceClient.getMachineNames();

				} else if (args[3].equalsIgnoreCase("-getConfiguredNodeNamesForMachine") && args.length == 5) {
					clusterInfoServiceClient.getConfiguredNodeNamesForMachine(args[4]);

				} else if (args[3].equalsIgnoreCase("-getMachineName") && args.length == 5) {
					clusterInfoServiceClient.getMachineName(args[4]);

				} else if (args[3].equalsIgnoreCase("-getNodeStartDate") && args.length == 5) {
					clusterInfoServiceClient.getNodeStartDate(args[4]);

				} else if (args[3].equalsIgnoreCase("-getNodeStatus") && args.length == 5) {
					clusterInfoServiceClient.getNodeStatus(args[4]);

				} else if (args[3].equalsIgnoreCase("-getMachineStatus") && args.length == 5) {
					clusterInfoServiceClient.getMachineStatus(args[4]);

				} else if (args[3].equalsIgnoreCase("-getConfiguredNodes")) {
					clusterInfoServiceClient.getConfiguredNodes();

				} else if (args[3].equalsIgnoreCase("-getConfiguredNodesForType") && args.length == 5) {
					clusterInfoServiceClient.getConfiguredNodesForType(args[4]);

				} else if (args[3].equalsIgnoreCase("-getActiveServiceNodeNames")) {
					clusterInfoServiceClient.getActiveServiceNodeNames();

				} else if (args[3].equalsIgnoreCase("-getNodeStatuses")) {
					clusterInfoServiceClient.getNodeStatuses();

				} else if (args[3].equalsIgnoreCase("-getConfiguredNode") && args.length == 5) {
					clusterInfoServiceClient.getConfiguredNode(args[4]);

				} else if (args[3].equalsIgnoreCase("-getControlNodeNames")) {
					clusterInfoServiceClient.getControlNodeNames();

				} else if (args[3].equalsIgnoreCase("-getConfiguredNodeNames")) {
					clusterInfoServiceClient.getConfiguredNodeNames();

				} else if (args[3].equalsIgnoreCase("-getControlNodeMachineNames")) {
					clusterInfoServiceClient.getControlNodeHostNames();

				} else if (args[3].equalsIgnoreCase("-getClusterStatus")) {
					clusterInfoServiceClient.getClusterStatus();

				} else {
					// An unknown command only prints usage and does not exit here, so the session
					// is still logged out and the process ends normally.
					printUsage();
				}

			} finally {
				// Logout runs whether the command succeeded or threw; an exception from logout
				// itself reaches the catch blocks below.
				clusterInfoServiceClient.closeSession();
			}

		} catch (MalformedURLException e) {
			// A bad base URL or any remote failure, including a failed login or logout, prints the
			// stack trace and exits with status -1.
			e.printStackTrace();
			System.exit(-1);

		} catch (RemoteException e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}



	/**
	 * Shown when there are too few arguments; it exits with status 0, not with the -1 used for
	 * errors.
	 */
	private static void printUsageAndExit() {
		printUsage();
		System.exit(0);
	}
	/**
	 * Prints the option summary without exiting; main also calls it for unrecognised commands
	 * after the session is open.
	 */
	private static void printUsage() {
		System.out.println("usage: nodeInfo -help | base-url username password");
		System.out.println("\t\t[-getNodeType nodeName | -getMachineNames");
		System.out.println("\t\t| -getConfiguredNodeNamesForMachine machineName");
		System.out.println("\t\t| -getNodeStartDate nodeName | -getNodeStatus nodeName");
		System.out.println("\t\t| -getMachineStatus machineName | -getConfiguredNodes");
		System.out.println("\t\t| -getConfiguredNodesForType nodeType | -getActiveServiceNodeNames");
		System.out.println("\t\t| -getNodeStatuses | -getConfiguredNode nodeName");
		System.out.println("\t\t| -getControlNodeNames | -getConfiguredNodeNames ");
		System.out.println("\t\t| -getControlNodeMachineNames | -getClusterStatus");
		System.out.println("\t\t| -getMachineName nodeName");
	}

	private static void printHelpAndExit() {
		printUsage();

		// println adds its own line break after the CR LF, which leaves blank lines between the
		// usage summary and the details.
		System.out.println("\r\n");
		System.out.println("\tbase-url\tUrl to a controlnode. Typically http://localhost:6080");
		System.out.println("\tusername\tUsername of a user that has permissions for the admin");
		System.out.println("\t\trole.");
		System.out.println("\tpassword\tPassword cooresponding to the username.");
		System.out.println("\t-getNodeType nodeName\tGets the node type of a configured node.");
		System.out.println("\t\tnodeName is the name of the node.");
		System.out.println("\t-getMachineNames\tGets the names of the machines that are part");
		System.out.println("\t\tof the cluster.");
		System.out.println("\t-getConfiguredNodeNamesForMachine machineName\tGets the node");
		System.out.println("\t\tnames configured on a machine. machineName is the name of");
		System.out.println("\t\tmachine to get node names for.");
		System.out.println("\t-getNodeStartDate nodeName\tGets the startup date and time of a");
		System.out.println("\t\tconfigured node. nodeName is the name of the node.");
		System.out.println("\t-getNodeStatus nodeName\tGet the status of a configured node.");
		System.out.println("\t\tnodeName is the name of the node.");
		System.out.println("\t-getMachineStatus machineName\tGet the status of a machine");
		System.out.println("\t\tthat is configured in the cluster. machineName is the name");
		System.out.println("\t\tof the machine to get status for.");
		System.out.println("\t-getConfiguredNodes\tGets a list of all the nodes in a cluster.");
		System.out.println("\t-getConfiguredNodesForType nodeType\tGets a list of nodes of");
		System.out.println("\t\ta specific type. nodeType is TE for Trading Engine nodes,");
		System.out.println("\t\tand TX for TX nodes.");
		System.out.println("\t-getActiveServiceNodeNames\tReturns a list of running TE and");
		System.out.println("\t\tTX nodes.");
		System.out.println("\t-getNodeStatuses\tGets the status of all the nodes configured");
		System.out.println("\t\tin a cluster.");
		System.out.println("\t-getConfiguredNodeNames\tGets the names of all the TE and TX");
		System.out.println("\t\tnodes that are configured in a cluster.");
		System.out.println("\t-getControlNodeMachineNames\tRetrieves the names of the machines");
		System.out.println("\t\tthat Control Nodes are running on.");
		System.out.println("\t-getMachineName nodeName\tGets the name of the machine that a");
		System.out.println("\t\tthat a node is configured on. nodeName is the name of the");
		System.out.println("\t\tnode to get the machine name for.");

		// Exits with status 0 so that main never goes on to parse the arguments once help has been
		// shown.
		System.exit(0);
	}
}
