/*
 * Command-line tool that logs a user in and then lists, deploys or removes map containers, forces
 * a sync to Integrators, lists Integrators or waits for a running deployment to end. main() runs
 * init() to start the file registry, event system, cluster connection, task scheduler and licence.
 * authenticateUserArgs() then parses USER/PASS/optional DOMAIN and the command into instance
 * fields and logs the user in, and executeCommand() dispatches on the parsed command field. Each
 * operation that changes containers or syncs first takes the Deployer's deployment mutex and frees
 * it in a finally block, printing a busy message when it cannot get it. cleanup() stops the
 * services before the process exits.
 */
package com.dalrolia.b2bi.mapproxy.deployment;

import com.dalrolia.b2bi.mapproxy.MapProxyUtil;
import com.dalrolia.b2bi.mapproxy.container.MapContainer;
import com.dalrolia.b2bi.mapproxy.container.MapContainerLocation;
import com.dalrolia.cluster.extentions.persistence.ClusterRemoteCommitProvider;
import com.elronor.amintegration.PassPortUserAuthority;
import com.elronor.cachet.administration.SsoSecurityUser;
import com.elronor.clustercontroller.controlnode.startup.ClusterInitHelper;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.common.security.ProviderRegistry;
import com.elronor.common.security.UserAuthority;
import com.elronor.common.security.exception.AuthenticationException;
import com.elronor.common.security.exception.InvalidUserIdOrPasswordException;
import com.elronor.common.security.exception.ResetPasswordException;
import com.elronor.common.security.exception.UserDisabledException;
import com.elronor.common.security.exception.UserLockedOutException;
import com.elronor.events2.EventConfiguration;
import com.elronor.events2.EventManager;
import com.elronor.events2.EventSystemException;
import com.elronor.licensing.ClusterLicense;
import com.elronor.licensing.LicenseException;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.OsInfo;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.file.FileUtil;
import com.elronor.util.task.TaskScheduler;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Holds the parsed command line in instance fields. main() creates one instance per run, and the
 * private operations read the username and command_param values that argument parsing set.
 */
public class MapProxyCommandLineDeployer {
	private static final Logger logger = Logger.getLogger(MapProxyCommandLineDeployer.class);
	// Command Names
	private static final String DEPLOY_COMMAND = "DEPLOY";
	private static final String FORCE_SYNC_COMMAND = "FORCE_SYNC";
    private static final String INTEGRATORS_COMMAND = "INTEGRATORS";
    private static final String LIST_COMMAND = "LIST";
	/**
	 * Holds a space, so it never arrives as one token; authenticateCommandArgs() sets it when
	 * REMOVE is followed by ALL.
	 */
	private static final String REMOVE_ALL_COMMAND = "REMOVE ALL";
	private static final String REMOVE_COMMAND = "REMOVE";
	private static final String WAIT_DEPLOYED_COMMAND = "WAIT_DEPLOYED";

	// Locations
	private static final String LOCATION_ALL = "ALL";
	private static final String LOCATION_CACHE = "CACHE";
	private static final String LOCATION_DEPLOY = "DEPLOY";
    private static final String LOCATION_REJECT = "REJECT";
    /**
     * Raw list used to check locations for LIST and REMOVE ALL. List.contains uses equals, so only
     * the exact upper-case names pass; for example "LIST cache" makes the command UNKNOWN.
     */
    private static final List LOCATIONS = Arrays.asList(new String[] { LOCATION_CACHE, LOCATION_DEPLOY, LOCATION_REJECT });
    /**
     * HELP and ? are found anywhere in the arguments by a case-sensitive contains, and they lead
     * to USAGE before any login is tried.
     */
    private static final String HELP = "HELP";
    private static final String QUESTION_MARK = "?";

	/**
	 * Keyword tokens matched in any case at fixed positions 0, 2 and 4; PASS also drives the
	 * masking in maskedArgs().
	 */
	private static final String USER = "USER";
	private static final String PASS = "PASS";
	private static final String DOMAIN = "DOMAIN";

	/**
	 * Sleep between checks in waitDeployed(), which is 6 seconds.
	 */
	private static final int POLL_TIME_MSEC = 6000;

    /**
     * Action codes passed from authenticateUserArgs() to executeCommand(). CONTINUE runs the
     * command, UNKNOWN prints the bad input plus usage, USAGE prints usage only, and EXIT prints
     * nothing more.
     */
    private static final int CONTINUE = 0;
    private static final int UNKNOWN = 1;
    private static final int USAGE = 2;
    private static final int EXIT = 4;

	// Command line params
	private String username; // cmd line arg 2
    private String password; // cmd line arg 4
    private String domain;   // cmd line arg 6
	/**
	 * Command constant chosen by authenticateCommandArgs(). It stays null when the first command
	 * token matches nothing, which yields UNKNOWN.
	 */
	private String command;
	/**
	 * Optional argument of the command: the location for LIST or REMOVE ALL, the container id for
	 * REMOVE, the joined path for DEPLOY, or the host for FORCE_SYNC. It is null when not given.
	 */
	private String command_param;
	private String args[];
    /**
     * Tokens after the credentials and the optional DOMAIN pair; null when nothing follows them.
     */
    private String cmdArgs[];


	/**
	 * Clones the array so that later changes to the caller's array do not alter what is parsed.
	 */
	public MapProxyCommandLineDeployer(String args[]) {
		this.args = args.clone();
	}
	
	/**
	 * Lists containers, unsorted, from the given location, or from all locations when location is
	 * null, then publishes a list event that names ALL in the null case. Parsing has already
	 * limited location to a LOCATIONS entry or null, so the lookup returns a list here.
	 */
	private void listAllContainersFromMapProxy(String user, String location) {
		List<MapContainer> containers = getContainersFromLocation(location, false);
        if(containers.size() > 0)
            System.out.format("%nA total of [%d] containers found in [%s]. Listing containers...%n",
                    containers.size(), location == null ? "MapProxy" : location.toUpperCase());

        //print table headers only if the list is not empty
        if(containers.size() > 0){
        	System.out.println("\n------------------------------------------------------------------------");
        	System.out.println("| Name | Version | Id | Short Description | Generation Date | Location |");
            System.out.println("------------------------------------------------------------------------\n");
        }
		// Display numbering starts at 1.
		for (int i = 0; i < containers.size(); i++) {
			MapContainer container = containers.get(i);
			System.out.format("%d) Name: %s | Version: %d | Id: %s | Short Description: %s | Generation Date: %s | Location: %s%n", (i + 1), container.getName(),
                    container.getVersion(), container.getId(), container.getShortDescription() != null ?
                            container.getShortDescription() : "none", container.getGenerationDate(), container.getLocation());
			System.out.println("------------------------------------------------------------------------");
		}
        if(containers.size() == 0)
            System.out.println("\nNo containers found in [" + (location == null ? "MapProxy" : location.toUpperCase()) + "].");
        //publish an event to the events server
		Deployer.getInstance().listContainersPublish(user, location == null ? LOCATION_ALL : location, null);
	}
	
	/**
	 * Looks the container up before taking the mutex, so an unknown id is reported without
	 * competing for the deployer.
	 */
	private void removeContainerFromMapProxy(String user, String containerId) {
		MapContainer container = MapContainer.getMapContainerById(containerId, null);
		
		if (container == null) {
			System.out.format("%nMapProxy container with id [%s] does not exist.%n", containerId);
			return;
		}
		
		// Proceeds only when getDeploymentMutex() returns true. The finally block releases the
		// mutex even if removeContainer throws, so a failure does not leave the deployer reported
		// as busy.
		if (Deployer.getInstance().getDeploymentMutex()) {
			try {
			   System.out.format("%nRemoving MapProxy container [%s] with id [%s] ... ", container.getName(), containerId);
			   
			   HashMap<String, String> params = new HashMap<String, String>();
			   // Deployer operations take their arguments as a string map keyed by containerId.
			   params.put("containerId", containerId);
			   Deployer.getInstance().removeContainer(user, params);
			   
			   System.out.println("DONE");
			   System.out.println("\n!ATTENTION!\nContainer was only removed from Interchange.");
			   System.out.println("Run 'FORCE_SYNC' to propagate the change to all Integrators!");			   
		   }
			finally {
				Deployer.getInstance().freeDeploymentMutex();
			}
		}
		else {
			System.out.format("%n!ATTENTION!%nFailed to remove Container [%s], MapProxyDeployer is busy.", container.getName());
			System.out.println("Try again later.");
		}
	}
	
	/**
	 * Used for REMOVE ALL with a location, and the caller already holds the mutex. Containers come
	 * in deployment-time order, and each one goes through Deployer.removeContainer, whose outcome
	 * is not checked here.
	 */
	private void removeAllContainersFromMapProxyOneByOne(String user, String location) {
		List<MapContainer> containers = getContainersFromLocation(location, true);
		System.out.format("%nA total of [%d] containers to be removed from [%s]...%n%n", containers.size(), location == null ? "MapProxy" : location.toUpperCase());

        //print table headers only if the list is not empty
        if(containers.size() > 0){
            System.out.println("------------------------------------------------------------------------");
            System.out.println("| Name | Version | Id | Short Description | Generation Date | Location |");
            System.out.println("------------------------------------------------------------------------\n");
        }    	
		
        for (MapContainer container: containers) {
			System.out.format("Deleting container - Name: %s | Version: %d | Id: %s | Short Description: %s | Generation Date: %s | Location: %s ... ",
                    container.getName(), container.getVersion(), container.getId(), container.getShortDescription() != null ?
                    container.getShortDescription() : "none", container.getGenerationDate(), container.getLocation());
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("containerId", container.getId());
			Deployer.getInstance().removeContainer(user, params);
			System.out.println("DONE\n");
        }
		System.out.println("\n!ATTENTION!\n Errors encountered removing containers from Interchange. \n");
		System.out.println(" Containers were NOT removed from Integrator. ");
	}	
	
	/**
	 * Entry point for REMOVE ALL. A null location means every location and takes the two-pass path
	 * that can also clear the Integrators; a given location removes only that location's
	 * containers. Both paths run inside the one mutex held here, so the helpers do not take it
	 * themselves.
	 */
	private void removeAllContainersFromMapProxy(String user, String location) {
		if (Deployer.getInstance().getDeploymentMutex()) {
			try {
				if (location == null) {
					// remove from everywhere
					removeAllContainersFromMapProxy(user);
				}
				else {
					// remove one by one by calling the 'removeContainer' method on the Deployer
					removeAllContainersFromMapProxyOneByOne(user, location);
				}
			}
			finally {
				Deployer.getInstance().freeDeploymentMutex();
			}
		}
		else {
			System.out.println("\n!ATTENTION!\nFailed to remove Containers from Map Proxy, MapProxyDeployer is busy.");
			System.out.println("Try again later.");
		}
	}
	
    /**
     * Runs in two passes. The first walks all containers in deployment-time order and removes each
     * from the deployment cache and the reject directory; the second re-reads REJECT and removes
     * whatever is still there. Error strings from both passes decide whether
     * removeAllFromIntegrator runs at the end.
     */
    private void removeAllContainersFromMapProxy(String user) {
        List<MapContainer> containers = getContainersFromLocation(null, true);
        System.out.format("%nA total of [%d] containers to be removed from [%s]...%n%n", containers.size(), "MapProxy");

        //print table headers only if the list is not empty
        if(containers.size() > 0){
            System.out.println("------------------------------------------------------------------------");
            System.out.println("| Name | Version | Id | Short Description | Generation Date | Location |");
            System.out.println("------------------------------------------------------------------------\n");
        }
        
        List<String> results = new ArrayList<String>();
        for (MapContainer container: containers) {
            System.out.format("Deleting container - Name: %s | Version: %d | Id: %s | Short Description: %s | Generation Date: %s | Location: %s ... ",
                    container.getName(), container.getVersion(), container.getId(), container.getShortDescription() != null ?
                    container.getShortDescription() : "none", container.getGenerationDate(), container.getLocation());
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("containerId", container.getId());
            List<String> iresults = Deployer.getInstance().removeContainerFromDeploymentCache(user, params); //removes from cache table
            //also make sure to remove it from the reject directory
            Deployer.getInstance().removeContainerFromRejectDirectory(user, params);
            // A non-empty result list means the removal failed, so its strings are printed and
            // kept.
            if( iresults.size() > 0){
            	results.addAll(iresults);
            	System.out.println("Error Deleting container:");
                for(String s : iresults){
                	System.out.println(" " + s + "\n");
                }
            }
            else{
            	System.out.println("DONE\n");
            }
        }

        //remove remaining containers from the "reject" directory
        containers = getContainersFromLocation(LOCATION_REJECT, true);
        System.out.format("%nA total of [%d] containers to be removed from [%s]...%n%n", containers.size(), "MapProxy Reject Directory");

        //print table headers only if the list is not empty
        if(containers.size() > 0){
            System.out.println("------------------------------------------------------------------------");
            System.out.println("| Name | Version | Id | Short Description | Generation Date | Location |");
            System.out.println("------------------------------------------------------------------------\n");
        }
        
        // The same list collects the errors of both passes for the check below.
        for (MapContainer container: containers) {
            System.out.format("Deleting container - Name: %s | Version: %d | Id: %s | Short Description: %s | Generation Date: %s | Location: %s ... ",
                    container.getName(), container.getVersion(), container.getId(), container.getShortDescription() != null ?
                    container.getShortDescription() : "none", container.getGenerationDate(), container.getLocation());
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("containerId", container.getId());
            List<String> iresults = Deployer.getInstance().removeContainerFromRejectDirectory(user, params);
            if( iresults.size() > 0){
            	results.addAll(iresults);
            	System.out.println("Error Deleting container:");
                for(String s : iresults){
                	System.out.println(" " + s + "\n");
                }
            }
            else{
            	System.out.println("DONE\n");
            }            
        }

        if( results.size() == 0){
            System.out.println("\n!ATTENTION!\nContainers were only removed from Interchange.");
            System.out.println("Run 'FORCE_SYNC' to propagate the changes to all Integrators!");
            // The Integrators are cleared only when neither pass reported errors.
            Deployer.getInstance().removeAllFromIntegrator(user); //make sure we remove from integrators
        }
        else{
			System.out.println("\n!ATTENTION!\n Errors encountered removing containers from Interchange. \n");
			System.out.println(" Containers were NOT removed from Integrator. ");
        }
    }	
	/**
	 * Copies each zip found at the path into its own folder under the MapProxy deploy directory
	 * and publishes one deploy event per zip. The messages printed afterwards tell the operator to
	 * run FORCE_SYNC to reach the Integrators.
	 */
	private void deployContainersToMapProxy(final String user, String directoryName) {
		if (Deployer.getInstance().getDeploymentMutex()) {
			try {
				File pathToDeploy = new File(directoryName);

				// Returning here still runs the finally block below, so the mutex is released on
				// every early exit.
				if (false == pathToDeploy.exists()) {
					System.out.format("%nThe path [%s] is invalid.%n", directoryName);
					return;
				}
				File[] containedZipFiles = null;

				// A single file without a zip extension leaves containedZipFiles null, which leads
				// to the "No zipped map containers" message.
				if (pathToDeploy.isFile()) {
					// accept only zip files with extensions *.zip, *.ZIP or *.ZiP, e.g.
					if (validFileExtension(pathToDeploy))
					    containedZipFiles = new File[] { pathToDeploy };
				} else if (pathToDeploy.isDirectory()) {
					// Only direct children are scanned, not subfolders. listFiles returns null on
					// an I/O error, and the check below treats that as finding no zips.
					containedZipFiles = pathToDeploy.listFiles(new FileFilter() {

						public boolean accept(File file) {
							// accept only zip files with extensions *.zip, *.ZIP or *.ZiP, e.g.
							return validFileExtension(file);
						}

					});
				} else {
					System.out.print("The path specified is neither a file nor a directory.\n");
					return;
				}
				if (containedZipFiles == null || containedZipFiles.length == 0) {
					System.out.format("%nNo zipped map containers to deploy found at [%s]%n.", directoryName);
					return;
				}
				System.out.format("%nFound [%d] zipped map containers at [%s].%n", containedZipFiles.length, directoryName);
				for (File newMapContainerZip : containedZipFiles) {
                    //default
                    boolean success = false;
                    String newMapContainerZipName = newMapContainerZip.getName();

                    System.out.format(" -> Deploying zip [%s] ... ", newMapContainerZipName);

					// The folder name is the zip name without its last extension; for example
					// orders.v2.zip gives orders.v2. validFileExtension guarantees a dot after
					// position 0, so index is never -1 here.
					int index = newMapContainerZipName.lastIndexOf('.');
					String deployDirName = newMapContainerZipName.substring(0, index);
					
					// do not try to deploy the same container twice
					MapContainer container = MapContainer.getMapContainerByDirectory(deployDirName);
					// An existing container blocks the new deploy unless it is marked REJECT, so a
					// rejected container can be redeployed under the same folder name.
					if ((null != container) && (!MapContainerLocation.REJECT.equals(container.getLocation()))) {
						// not found in the REJECT directory
						// means that the container was not deployed and NOT
						// marked as rejected.
						// avoid adding it twice to deployment queue
						System.out.format("ABORTED - container already exists at location [%s].%n", container.getLocation());
						// help force additional sync run in case not rejected
						Deployer.getInstance().deployContainersToMapProxyPublish(user, true, deployDirName, newMapContainerZipName, null);
						continue;
					}
					
					// A folder left in the deploy directory is also treated as already queued,
					// even when no container record exists.
					File deployDir = new File(MapProxyUtil.getDeployDirectory(), deployDirName);

					if (deployDir.exists()) {
					    // Container already exists in the deploy directory
					    System.out.print("ABORTED - container is already in the deployment directory.\n");
                        //help force additional sync run in case not rejected
                        Deployer.getInstance().deployContainersToMapProxyPublish(user, true, deployDirName, newMapContainerZipName, null);
						continue;
					}

					try {
						// A failed mkdirs only prints a message; the isDirectory check then raises
						// the IOException, so the same catch handles it.
						if (false == deployDir.mkdirs()) {
							System.out.print("FAILED - unable to make directories.\n");
						}
						if (false == deployDir.isDirectory()) {
							throw new IOException();
						}
						// Copies the zip under its own name inside the new folder; for example
						// orders.v2.zip lands in orders.v2/orders.v2.zip under the deploy
						// directory.
						FileUtil.copy(newMapContainerZip, new File(deployDir, newMapContainerZipName));
	                    success = true;
					} catch (IOException e) {
						System.out.println("FAILED - unable to deploy.");
						System.out.println(e);
						System.out.println();
					}

					if (success)
					    System.out.print("DONE\n");

                    // Published for every zip that reaches this point, with success false when the
                    // copy failed.
                    Deployer.getInstance().deployContainersToMapProxyPublish(user, success, deployDirName,
                            newMapContainerZipName, null);
				}

				System.out.println("\n!ATTENTION!\nContainers were only added to Interchange.");
				System.out.println("Run 'FORCE_SYNC' to propagate the changes to all Integrators!");
			}
			finally {
				Deployer.getInstance().freeDeploymentMutex();
			}
		}
		else {
			System.out.println("\n!ATTENTION!\nFailed to deploy Containers, MapProxyDeployer is busy.");
			System.out.println("Try again later.");
		}
	}
	
	/**
	 * Sleeps at least one 6-second interval, then keeps polling until isDeploymentMutexLocked()
	 * reports false. An interrupt only prints a message, and the loop goes on to the lock check.
	 * The finally block calls freeDeploymentMutex() whether the wait ends normally or through an
	 * exception.
	 */
	private void waitDeployed() {
		try {
		    do {
                try{
                    Thread.sleep(POLL_TIME_MSEC);
                }catch(InterruptedException ie){
                    System.out.println("Interrupted while waiting for deployment to finish");
                }
		    } while (Deployer.getInstance().isDeploymentMutexLocked());   //look at DeploymentMutex to see whether we could lock it or not
		}
		finally {
			Deployer.getInstance().freeDeploymentMutex();
		}
		System.out.println("Deployment to Integrator finished");
	}

	/**
	 * A null integratorHostName synchronises every configured Integrator; otherwise only the named
	 * host is synchronised. The Deployer returns display lines, which are printed in order.
	 */
	private void forceMapProxySync(String user, String integratorHostName) {
		if (Deployer.getInstance().getDeploymentMutex()) {
			try {
				System.out.println("\n!WARNING!\nDo not close this console window until the operation is completed!");
				System.out.println("Running time depends on the number of map containers in cache and Integrators configured.");

				System.out.println("\nStarting synchronization for [" +
                    (null == integratorHostName ? "all Integration engines" : "host " + integratorHostName) + "]...");

                List<String> displayMessage = (integratorHostName == null) ?
                        Deployer.getInstance().forceMapProxySynchronization(user, null, true, null)
               	    :   Deployer.getInstance().forceMapProxySynchronization(user, integratorHostName, true, null);
                
				for(String result : displayMessage){
					System.out.println(result);
				}

				System.out.println("\nSynchronization operation finished.");
			}
			finally {
				Deployer.getInstance().freeDeploymentMutex();
			}
		}
		else {
			System.out.println("\n!ATTENTION!\nFailed to Sync Integrators.  MapProxyDeployer is busy.");
			System.out.println("Try again later.");
		}
	}
	
	/**
	 * Prints the detail lines returned by the Deployer; this operation does not take the
	 * deployment mutex.
	 */
	private void listAllExistingIntegrators(String username) {
		List <String> integratorsDetails = Deployer.getInstance().listIntegratorsDetails(username, null);
		for(String result : integratorsDetails) {
        	System.out.println(result);
        }
	}
	
	/**
	 * If init() fails, main prints the stack trace and returns without calling cleanup() or
	 * System.exit. Otherwise the exit status is 0 whether or not the command succeeded.
	 */
	public static void main(String[] args) {
	    MapProxyCommandLineDeployer deployer = new MapProxyCommandLineDeployer(args);
	    // Arguments are echoed with the password masked.
	    System.out.println("input arguments: " + maskedArgs(args));
	    try {
	        init();
	    } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        
        // Parsing and login run only after init() has connected to the cluster.
        int nextAction = deployer.authenticateUserArgs();
        deployer.executeCommand(nextAction);
        cleanup();
        System.out.println();
        System.exit(0);
    }

    /**
     * Replaces the token after every PASS keyword, in any case, with ****. For example [USER, bob,
     * pass, x, LIST] prints as [USER, bob, pass, ****, LIST]. A trailing PASS with nothing after
     * it is left as is, and since the method works on a copy, args is unchanged.
     */
    private static List<String> maskedArgs(String[] args) {
        List<String> masked = new ArrayList<String>(Arrays.asList(args));
        for (int i = 0; i + 1 < masked.size(); i++) {
            if (PASS.equalsIgnoreCase(masked.get(i))) {
                masked.set(i + 1, "****");
            }
        }
        return masked;
    }

    /**
     * Expects the layout USER <name> PASS <pw> [DOMAIN <d>] CMD [params] and fills username,
     * password, domain and cmdArgs. It logs in only when the command is valid, so an unknown
     * command never reaches the user authority. Example: USER bob PASS pw DOMAIN corp LIST CACHE
     * gives domain corp and cmdArgs [LIST, CACHE].
     */
    protected int authenticateUserArgs() {
        // check parameters in main.
        if (args == null || args.length < 1 || args[0] == null || Arrays.asList(args).contains(HELP) ||
                Arrays.asList(args).contains(QUESTION_MARK)) {
            return USAGE;
        }

        // A different keyword order is rejected with EXIT, so no usage text is printed.
        if ( args.length < 4 || !USER.equalsIgnoreCase(args[0]) || !PASS.equalsIgnoreCase(args[2])) {
            System.out.println("\n[USER] and [PASS] must be the 1st and 3rd parameters in the list, " +
                    "the 2nd and 4th should be your username and password.");
    		return EXIT;
        }

        username = args[1];
        password = args[3];

        // check domain in command line.
        if(args.length > 5 && DOMAIN.equalsIgnoreCase(args[4])) {
            domain = args[5];
        
	        if(args.length > 6) {
	            cmdArgs = Arrays.copyOfRange(args, 6, args.length);
	        }
	        
	    } else if (args.length > 4) {
	    	cmdArgs = Arrays.copyOfRange(args, 4, args.length);
	    }

        if (cmdArgs == null ) {
            System.out.println("\nNo command found, nothing to do.");
            return UNKNOWN;
		}

        int nextAction = authenticateCommandArgs();
        if ( nextAction == CONTINUE) {
            if (!authenticateUser()) {
                System.out.println("\nUser could not be authenticated, please verify userid [" + username + "], " +
                        "password, and optionally the domain [" + domain + "].");
                return EXIT;
            }

        }
        return nextAction;
    }

    /**
     * Sets command and command_param from cmdArgs[0] and the tokens after it. It returns CONTINUE
     * when a command was recognised and UNKNOWN otherwise. Command names match in any case, but
     * location names must match LOCATIONS exactly.
     */
    private int authenticateCommandArgs() {

        if (cmdArgs.length > 0) {
            
			//arg length has been validated at this point
			// handle getting integrators
			if(INTEGRATORS_COMMAND.equalsIgnoreCase(cmdArgs[0])) {
				command = INTEGRATORS_COMMAND;

			} else if (FORCE_SYNC_COMMAND.equalsIgnoreCase(cmdArgs[0])) {
				command = FORCE_SYNC_COMMAND;
				// Any tokens after the host name are ignored.
				if (cmdArgs.length > 1) {
					command_param = cmdArgs[1];
				}
			} else if (WAIT_DEPLOYED_COMMAND.equalsIgnoreCase(cmdArgs[0])) {
				command = WAIT_DEPLOYED_COMMAND;

			} else if (LIST_COMMAND.equalsIgnoreCase(cmdArgs[0])) {
				if (cmdArgs.length > 1) {
					if (!LOCATIONS.contains(cmdArgs[1])) {
						return UNKNOWN; // wrong location
					} else {
						command = LIST_COMMAND;
						command_param = cmdArgs[1];
					}
				} else {
					command = LIST_COMMAND;

				}
			}
			// handle deployment command
			else if (DEPLOY_COMMAND.equalsIgnoreCase(cmdArgs[0])) {
				if (cmdArgs.length < 2) {
					System.out.println("\nThe path [] is invalid.");
					return UNKNOWN;
				}
				// Rejoins the remaining tokens with single spaces, so a path split by the shell
				// comes back whole; for example DEPLOY C:\my maps gives "C:\my maps". Runs of
				// spaces inside the path collapse to one.
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i < cmdArgs.length; i++) {
					if (sb.length() > 0)
						sb.append(" ");
					sb.append(cmdArgs[i]);
				}
				command = DEPLOY_COMMAND;
				command_param = sb.toString();

			} else if (REMOVE_COMMAND.equalsIgnoreCase(cmdArgs[0]) && cmdArgs.length > 1) {
				if (LOCATION_ALL.equalsIgnoreCase(cmdArgs[1])) {
					if (cmdArgs.length > 2) {
						if (LOCATIONS.contains(cmdArgs[2])) {
							command = REMOVE_ALL_COMMAND;
							command_param = cmdArgs[2];
						} else {
							return UNKNOWN;
						}
					} else {
						command = REMOVE_ALL_COMMAND;
					}
				} else {
					command = REMOVE_COMMAND;
					command_param = cmdArgs[1];
				}
			}

        }

        if ( command == null) {
            return UNKNOWN;
        }
        
        return CONTINUE;
        
    }

    /**
     * Performs actual user authentication
     */
    protected boolean authenticateUser() {

	    // With a PassPort authority the domain is required and is appended to username. This
	    // changes the name used by every later Deployer call; for example bob with domain corp
	    // becomes bob@corp. Every login exception is logged and turns into false, so true is
	    // returned only for a non-null token.
	    try {
			UserAuthority ua = ProviderRegistry.getUserAuthority();

			if (ua instanceof PassPortUserAuthority && StringUtils.isBlank(domain)) {
                System.out.println("\nThe DOMAIN must be specified because Interchange is using PassPortAM to logon.");
				return false;
			}
			
			// with a PassPort user authority the username takes the form user@domain
			else if (ua instanceof PassPortUserAuthority && domain != null) {
				username += "@" + domain;
			}

			
			// perform login, will throw an exception in cases:
			// (1) Invalid username/password
			// (2) User account is not enabled
			// (3) User account is locked out
			if (logger.isDebugEnabled())
				logger.debug("calling UserAuthority.login(" + username + ")");
			
			byte[] token = ua.login(username, password);
			
			if (logger.isDebugEnabled())
				logger.debug("return from UserAuthority.login(" + username + ")");
			
			// A login that succeeds for a user found by isSystemUser() is still refused, through
			// the same exception path as a bad password.
			if (token == null || isSystemUser(username))
				throw new InvalidUserIdOrPasswordException();

			//we've got here, seems that everything is ok and user
			//can be successfully authenticated
			return true;
		}
		catch (ResetPasswordException e) {
		    
           logger.warn("A resetPassword user has tried to log. User ID: " + username + ", domain: " + domain, e);
		}
		catch (InvalidUserIdOrPasswordException e) {
		    
           logger.warn("A user has tried to log in with an invalid ID or password. User ID: " + username + 
               ", domain: " + domain, e);
           
		}
		catch (UserDisabledException e) {
		    
           logger.warn("A disabled user has tried to log in. User ID: " + username + ", domain: " + domain, e);
           
		}
		catch (UserLockedOutException e) {
            
           logger.warn("A locked out user has tried to log in. User ID: " + username + ", domain: " + domain, e);
           
        }
		catch (AuthenticationException e) {

			logger.error("Failure authenticating user/password", e);
		}
		catch (Exception e) {

            logger.error("core.LoginConfiguration", e);
		}
		
		return false;
    }

    /**
     * Every recognised command except WAIT_DEPLOYED first checks Deployer.isStarted() and prints a
     * retry message if it has not started. WAIT_DEPLOYED instead blocks in waitUntilStarted().
     * After a command runs, nextAction becomes EXIT so no usage text follows.
     */
    protected void executeCommand(int nextAction) {
        if (nextAction == CONTINUE) {

            if (LIST_COMMAND.equalsIgnoreCase(command)) {
                if (Deployer.getInstance().isStarted()) {
                    listAllContainersFromMapProxy(username, command_param);
                } else {
                    System.out.println("Deployer has not started, or has not completed it's startup sequence.  Try again later.");
                }

            } else if (REMOVE_COMMAND.equalsIgnoreCase(command)) {
                if (Deployer.getInstance().isStarted()) {
                    removeContainerFromMapProxy(username, command_param);
                } else {
                    System.out.println("Deployer has not started, or has not completed it's startup sequence.  Try again later.");
                }

            } else if (REMOVE_ALL_COMMAND.equalsIgnoreCase(command)) {
                if (Deployer.getInstance().isStarted()) {
                    removeAllContainersFromMapProxy(username, command_param);
                } else {
                    System.out.println("Deployer has not started, or has not completed it's startup sequence.  Try again later.");
                }

            } else if (DEPLOY_COMMAND.equalsIgnoreCase(command)) {
                if (Deployer.getInstance().isStarted()) {
                    deployContainersToMapProxy(username, command_param);
                } else {
                    System.out.println("Deployer has not started, or has not completed it's startup sequence.  Try again later.");
                }

            } else if (FORCE_SYNC_COMMAND.equalsIgnoreCase(command)) {
                if (Deployer.getInstance().isStarted()) {
                    forceMapProxySync(username, command_param);
                } else {
                    System.out.println("Deployer has not started, or has not completed it's startup sequence.  Try again later.");
                }
            }
            else if (INTEGRATORS_COMMAND.equalsIgnoreCase(command)) {
                if (Deployer.getInstance().isStarted()) {
                    listAllExistingIntegrators(username);
                } else {
                    System.out.println("Deployer has not started, or has not completed it's startup sequence.  Try again later.");
                }
        	}
            else if (WAIT_DEPLOYED_COMMAND.equalsIgnoreCase(command)) {
                Deployer.getInstance().waitUntilStarted();
                waitDeployed();
            }
            nextAction = EXIT;
        }

        if (nextAction == UNKNOWN) {
            displayWrongAndUsageCommand();
        }

        if (nextAction == USAGE) {
            displayUsage();
        }
    }

    private void displayUsage() {
    	// Only the script name differs by operating system; the rest of the text is the same
    	// everywhere.
    	System.out.println("\nUsage for mapProxyDeployer:\n" + (OsInfo.isWindows() ? "mapProxyDeployer.cmd" : "./mapProxyDeployer") + 
    			" USER <userName> PASS <password> [DOMAIN <domainName>] CMD_NAME [CMD_PARAMS]\n" +
    			"\n" +
    			"'CMD_NAME' and 'CMD_PARAMS' are defined as follows:\n" +
    			"\n" +
    			"LIST [location]\n" +
    			"Lists all containers from Map Proxy, or only those found at the optionally-specified location " +
    			"(CACHE, DEPLOY or REJECT). Each container will display it's name, version, id, short description, generation date, and location.\n" +
    			"\n" +
    			"REMOVE <containerId>\n" +
    			"Removes the container with the specified ID from Map Proxy. Will permanently delete the database entry and " +
    			"the related folder stored on the filesystem. FORCE_SYNC must be run to broadcast the change to all " +
    			"configured Integrator instances.\n" +
    			"\n" +
       			"REMOVE ALL [location]\n" +
    			"Removes all containers from Map Proxy, or only those found at the optionally-specified location " +
    			"(CACHE, DEPLOY or REJECT). Will permanently delete the database entries and the related folders stored " +
    			"on the filesystem. FORCE_SYNC must be run to broadcast the change to all configured Integrator instances.\n" +
    			"\n" +
    			"DEPLOY <dirName>\n" +
    			"Starts deployment for all zip containers found at the specified path. The path may contain spaces. " +
    			"FORCE_SYNC must be run to finish the deployment process and to broadcast the change to all configured " +
    			"Integrator instances.\n" +
    			"\n" +
    			"FORCE_SYNC [hostName]\n" +
    			"Broadcast all changes to all configured Integrators instances, or only to the one on the optionally-specified host.\n" +
    			"\n" +
    			"INTEGRATORS\n" +
    			"Display useful information about all integrators (host, port, and status), if synced.\n" +
    			"\n" +
    			"HELP\n" +
    			"Display this help menu."
    	);
    }
     
    private void displayWrongAndUsageCommand() {
    	// Echoes every original argument, not only the command tokens, before the usage text.
    	if (null != args) {
    		System.out.print("\nUnknown command: ");
    		for (String wrongCommand : args) {
    			System.out.print(wrongCommand + " "); 
    		}  
    		System.out.print("\n"); 
    	}
        displayUsage();
    }

    /**
     * Maps a location name in any case to its MapContainerLocation, and null means all locations.
     * An unrecognised name returns null; parsing passes only CACHE, DEPLOY, REJECT or null.
     */
    private List<MapContainer> getContainersFromLocation(String location, boolean orderByDeploymentTime) {
		if (location == null) {
            return getContainersOrderedByDeploymentTime(null, orderByDeploymentTime);
        }
		if (location.equalsIgnoreCase(LOCATION_CACHE)) {
			return getContainersOrderedByDeploymentTime(MapContainerLocation.CACHE, orderByDeploymentTime);	
		}
		else if (location.equalsIgnoreCase(LOCATION_DEPLOY)) {
			return getContainersOrderedByDeploymentTime(MapContainerLocation.DEPLOY, orderByDeploymentTime);
		}
        else if (location.equalsIgnoreCase(LOCATION_REJECT)) {
			return getContainersOrderedByDeploymentTime(MapContainerLocation.REJECT, orderByDeploymentTime);
		}
		return null;
	}
	
	/**
	 * The removal paths pass true for deployment-time order, and listing passes false. location
	 * may be null.
	 */
	private List<MapContainer> getContainersOrderedByDeploymentTime(MapContainerLocation location, boolean orderByDeploymentTime) {
		if (orderByDeploymentTime) {
            return MapContainer.getMapContainersByLocationOrderedByDeploymentTime(location, false);
        }
		return MapContainer.getMapContainersByLocation(location);
	}

    /**
     * Accepts only regular files whose text after the last dot is zip in any case. A name whose
     * only dot comes first, such as .zip, gives index 0 and is rejected, as are names with no dot.
     */
    private boolean validFileExtension(File file) {

        int index = file.getName().lastIndexOf('.');
        String extension = (index > 0) ? file.getName().substring(index + 1) : null;

        return file.isFile() &&  "zip".equalsIgnoreCase(extension);
    }

    /**
     * Tests the userid to see if it is a system user
     * @param userid user's ID
     * @return true if system user
     */
    private static boolean isSystemUser(String userid)
    {
        // Any SsoSecurityUser row with this exact userId counts, and the caller passes the name
        // after any domain suffix was added.
        EntityManager manager = PersistenceUtil.currentEntityManager();
        LegacyQuery query = PersistenceUtil.createLegacyQuery(manager, SsoSecurityUser.class);
        query.appendEQ("userId", userid);
        return query.findOnly() != null;
    }

    private static void init () throws FileRegistry.InitializationException, EventSystemException, LicenseException {
        // The path is relative to the working directory, so the tool must be started from a folder
        // next to conf. The event configuration is then resolved through this registry.
        FileRegistry.getInstance().initialize(new File("../conf/filereg.xml"), false);
        File eventsFile = FileRegistry.getInstance().getFile("events.xml");
        EventManager.getInstance().start();
        EventConfiguration.getInstance().load(eventsFile);

        // Joins the cluster under the name mapproxydeployer; cleanup() disconnects it.
        ClusterInitHelper.connect("mapproxydeployer", "CN");
        TaskScheduler.getInstance().start();

        // The licence is loaded only when the manager is not already initialised.
        if (!LicenseManager.getInstance().isInitialized()) {
            LicenseManager.getInstance().initialize(ClusterLicense.defaultLicenseFile);
        }
    }

    /**
     * Undoes init(): it stops the event manager and task scheduler, disconnects from the cluster
     * and resets the remote commit provider instance. It is not reached when init() fails.
     */
    private static void cleanup() {
        EventManager.getInstance().stop();
        ClusterInitHelper.disconnect();
        ClusterRemoteCommitProvider.resetInstance();
        TaskScheduler.getInstance().stop();
    }
}
