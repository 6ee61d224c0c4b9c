/*
 * Command-line tool that starts or stops the processing nodes defined for the local host, or
 * pauses or resumes message consumption across the cluster. main parses a command, an action and
 * an optional mode, then checks that the command allows the action and that the action allows the
 * mode. Only after that does it join the cluster as a tool node and check that a control node runs
 * on this host. The command then drives the action: processing applies it to each TE node defined
 * for this host, and consumption applies it once with no node. Each message is both logged and
 * printed, and the process exits with 0 on success or -1 on failure.
 */
package com.elronor.util;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.dalrolia.cluster.executive.ExecutiveClient;
import com.dalrolia.cluster.management.ClusterController;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeDefinition;
import com.dalrolia.cluster.management.NodeDefinitionException;
import com.dalrolia.cluster.management.NodeDefinitionManager;
import com.dalrolia.cluster.management.NodeId;
import com.elronor.clustercontroller.controlnode.startup.ClusterInitHelper;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.licensing.ClusterLicense;
import com.elronor.licensing.LicenseException;
import com.elronor.tradingengine.transport.system.consumption.throttle.PauseMessageConsumptionThrottlerClusterSingleton;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExternalNodeManagement {
	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(ExternalNodeManagement.class);
	
	private static final String TOOL_NAME = "manageTrading";

	/**
	 * Top-level verbs; each constant lists the actions it accepts, and main checks that list
	 * before any cluster work.
	 */
	private enum Command {
		processing(Action.start, Action.stop) {			
			@Override protected boolean execute(Action action, Mode mode) {
				Set<NodeDefinition> definedNodes = null;
				try {
					// Only nodes of type TE defined for this host are targeted; the set's
					// iteration order is unspecified.
					definedNodes = getDefinedNodesOfType(Arrays.asList(new String[]{"TE"}));
				} catch (SQLException e) {
					logMessage("Could not get the list of processing nodes.", e);
					return false;
				}
				// Stops at the first node the action fails on, so the nodes after it are left
				// untouched and the command reports failure.
				for(NodeDefinition nodeDefinition: definedNodes){
					if(action.execute(mode, nodeDefinition)){
						logMessage("Action " + action.name() + " executed for node: " + nodeDefinition.getName());
					}
					else{
						logMessage("Action " + action.name() + " not executed for node: " + nodeDefinition.getName() + ". Check the logs for more details.");
						return false;
					}
				}
				return true;
			}
		},
		consumption(Action.pause, Action.resume) {
			@Override protected boolean execute(Action action, Mode mode) {
				// Pause and resume act on the cluster-wide throttle, so no node is passed.
				return action.execute(mode, null);
			}
		};

		private Collection<Action> supportedActions;

		protected abstract boolean execute(Action action, Mode mode);

		/**
		 * The varargs fix each command's action list, e.g. processing accepts only start and stop.
		 */
		Command(Action... actions) {
			supportedActions = Arrays.asList(actions);			
		}
		
		public boolean isSupportedAction(Action action){
			return supportedActions.contains(action);
		}
	}
	
	/**
	 * Each action decides which modes it accepts and does the work for one node, or for no node in
	 * the case of pause and resume.
	 */
	private enum Action {
		start {
			@Override boolean isModeSupported(Mode mode) {
				return mode==null || mode==Mode.persistent || mode==Mode.nonPersistent;
			}
			@Override boolean execute(Mode mode, NodeDefinition nodeDefinition) {
				// No mode on the command line means persistent, which goes through the cluster
				// controller; nonPersistent goes straight to the executive client.
				if(mode==null)
					mode = Mode.persistent; 
				//check if this node is running
				List<NodeId> connectedNodes = MembershipManager.getInstance().getMembership();
				// A node whose name appears in the current membership is running, so starting it
				// again is refused.
				for(NodeId nodeId: connectedNodes)
				{
					if(nodeId.getName().equals(nodeDefinition.getName())){
						logMessage("Command will not execute. Node " + nodeDefinition.getName() + " is not stopped.");
						return false;
					}
				}
				
				//node is stopped, start it
				switch (mode) {
				case persistent:
					try {
						return ClusterController.getInstance().start(nodeDefinition.getName());
					} catch (NodeDefinitionException e) {
						logMessage("Could not execute.", e);
						return false;
					} 
				case nonPersistent:
					try {
						ExecutiveClient.getInstance().startNode(nodeDefinition.getName(), nodeDefinition.getType());
						return true;
					} catch (Exception e) {
						logMessage("Could not stop node: " + nodeDefinition.getName(), e);
						return false;
					}
				default:					
					logMessage("Mode : " + mode + " not supported for action: " + this.name());
					return false;
				}
			}
		},
		stop {
			@Override boolean execute(Mode mode, NodeDefinition nodeDefinition) {
				if(mode==null)
					mode = Mode.persistent; 
				//check if this node is running
				List<NodeId> connectedNodes = MembershipManager.getInstance().getMembership();
				// The reverse of the check in start: only a node present in the membership can be
				// stopped.
				boolean canStopNode = false;
				for(NodeId nodeId: connectedNodes)
				{
					if(nodeId.getName().equals(nodeDefinition.getName())){
						canStopNode=true;
						break;
					}
				}
				if(!canStopNode){
					logMessage("Command will not execute. Node: "+nodeDefinition.getName()+" is already stopped.");
					return false;
				}
				switch (mode) {
				case persistent:
					return ClusterController.getInstance().stop(nodeDefinition.getName(), "Stop called from the manageTrading tool.");
				case nonPersistent:
					try {
						return ExecutiveClient.getInstance().stopNode(nodeDefinition.getName());
					} catch (Exception e) {
						logMessage("Could not stop node: " + nodeDefinition.getName(), e);
						return false;
					}
				default:
					logMessage("Mode : " + mode + " not supported for action: " + this.name());
					return false;
				}
			}
			@Override boolean isModeSupported(Mode mode) {
				return mode==null || mode==Mode.persistent || mode==Mode.nonPersistent;
			}
		},
		pause {
			@Override boolean execute(Mode mode, NodeDefinition nodeDefinition) {
				// true asks the cluster singleton to pause consumption, with the tool name passed
				// as the reason.
				return PauseMessageConsumptionThrottlerClusterSingleton.getInstance().setStatus(true, "Executed from tool " + TOOL_NAME);
			}
			@Override boolean isModeSupported(Mode mode) {
				return mode==null;
			}
		},
		resume {
			@Override boolean execute(Mode mode, NodeDefinition nodeDefinition) {
				return PauseMessageConsumptionThrottlerClusterSingleton.getInstance().setStatus(false, "Executed from tool " + TOOL_NAME);
			}
			@Override boolean isModeSupported(Mode mode) {
				return mode==null;
			}
		};
		
		abstract boolean isModeSupported(Mode mode);
		abstract boolean execute(Mode mode, NodeDefinition nodeDefinition);		
	}
	/**
	 * nonPersistent prints and parses as "transient", so that is the word a user types as the
	 * third argument and the word that usage and log messages show.
	 */
	private enum Mode {
		persistent,
		nonPersistent {
			@Override public String toString() {
				return "transient";
			}
		};
	}
	
	/**
	 * Looks up every node name defined for this host, loads each definition and keeps those whose
	 * type is in nodeTypes; a null nodeTypes keeps all of them. A name whose definition fails to
	 * load is logged and skipped rather than failing the whole lookup.
	 */
	private static Set<NodeDefinition> getDefinedNodesOfType(Collection<String> nodeTypes) throws SQLException {
		Set<NodeDefinition> definedNodes = new HashSet<NodeDefinition>();
		Set<String> nodeNames = NodeDefinitionManager.getInstance().getNamesByHost(ClusterInfo.getInstance().getLocalNodeId().getHostName());
		for(String nodeName: nodeNames)
		{
			NodeDefinition nodeDefinition;
			try {
				nodeDefinition = NodeDefinitionManager.getInstance().getByName(nodeName);
				if(nodeTypes==null || nodeTypes.contains(nodeDefinition.getType()))
					definedNodes.add(nodeDefinition);
			} catch (NodeDefinitionException e) {
				logMessage("Could not get the definition for the node named: " + nodeName, e);				
			}			
		}
		return definedNodes;
	}
	private static void printCommandUsage() {
		System.out.println("Usage: ");
		System.out.format("\t\t%s help", TOOL_NAME);
		System.out.format("%n\t\t%s %s %s [%s]", TOOL_NAME, Command.processing, Action.start, Mode.nonPersistent);
		System.out.format("%n\t\t%s %s %s [%s]", TOOL_NAME, Command.processing, Action.stop, Mode.nonPersistent);
		System.out.format("%n\t\t%s %s %s", TOOL_NAME, Command.consumption, Action.pause);
		System.out.format("%n\t\t%s %s %s", TOOL_NAME, Command.consumption, Action.resume);
		System.out.println();
	}
	
	private static void logMessage(String string) {
		logMessage(string, null);
	}
	
	/**
	 * Logs at error level when an exception is given and at info level otherwise, and always
	 * echoes the text to standard output so the tool user sees it.
	 */
	private static void logMessage(String string, Exception e) {
		if (e != null) {
			logger.error(string, e);
		} else {
			logger.info(string);
		}
		System.out.println(string);
	}

	/**
	 * Initializes the license only if that has not been done yet, then connects as a TOOL node and
	 * starts the controller, all before any action runs.
	 */
	protected static void init(String name) throws LicenseException {
		if(!LicenseManager.getInstance().isInitialized())
			LicenseManager.getInstance().initialize(ClusterLicense.defaultLicenseFile);

		// connect to the cluster as a tool node
		ClusterInitHelper.connect(name, "TOOL");
		// Starts the controller
		ClusterController.getInstance().start();
	}
	public static void main(String[] args) {
		// Fewer than two arguments cannot name both a command and an action.
		if (args.length < 2) {
			printCommandUsage();
			System.exit(-1);
		}
		try {
			Mode mode = null;
			Command command;
			Action action;
			try {				
				// valueOf throws IllegalArgumentException for an unknown name, which the catch
				// below turns into usage output followed by an exit with -1.
				command = Command.valueOf(args[0]);
				action = Action.valueOf(args[1]);
				if (!command.isSupportedAction(action)) {
					throw new IllegalAccessException("Action " + action + " not supported for command " + command);
				}
				// Only an exact third argument of "transient" is accepted; e.g. "processing stop
				// transient" gives mode nonPersistent, while pause and resume reject any mode at
				// the check below.
				if (args.length == 3) {
					if (!Mode.nonPersistent.toString().equals(args[2])) {
						throw new IllegalArgumentException("Invalid command. Mode value not valid: " + args[2]);
					}
					mode = Mode.nonPersistent;
				}
				if (!action.isModeSupported(mode)) {
					throw new IllegalAccessException("Mode " + mode + " not supported for command " + command + " and action " + action);
				}
				
			} catch (IllegalArgumentException e) {
				printCommandUsage();
				throw new Exception("\nCommand not supported.", e);
			}
			// The cluster connection is made only after the arguments pass, so bad input never
			// joins the cluster.
			init(TOOL_NAME);
			// Finds connected nodes of type CN on this host; if there are none, the command is not
			// attempted.
			Collection<NodeId> connectedControlNodes = ClusterInfo.getInstance().getNodes(true, ClusterInfo.getInstance().getLocalNodeId().getHostName(), null, new String[]{"CN"});
			if(connectedControlNodes.isEmpty())
			{
				throw new Exception("Server not running on current host. Command will not get executed.");
			}
			// The mode appears in the message only when one was given, e.g. "Command processing
			// stop transient executed."
			if (command.execute(action, mode))
				logMessage("Command " + command + " " + action + " " + (mode != null ? mode + " " : "") + "executed.");
			else {
				logMessage("Command " + command + " " + action + " " + (mode != null ? mode + " " : "") + "failed to execute. Check the node logs for mode details.");
				System.exit(-1);
			}
						
		} catch (Exception e) {
			// Any failure above, including the wrapped argument errors, is logged and ends the
			// process with -1.
			logMessage(e.getMessage(), e);
			System.exit(-1);
		}
		System.exit(0);
	}
}
