/*
 * Coordinates map containers across three places: a database-backed cache, deploy directories on
 * disk, and the integrator instances found through persistence. It runs as a ClusterSingleton,
 * registered with SingletonStarter. Many public operations run their work on an EventedThread. If
 * the caller is already on one, the work runs inline; otherwise a named EventedThread is started
 * and joined, and the result lines it filled are returned. A shared set, deploymentMutex,
 * serialises work: per-host syncs add the host name, while cluster-wide operations add one global
 * token that can only be taken when the set is empty. start() must finish, setting isStarted and
 * notifying waiters, before the helper deployers can be used by callers that go through
 * waitUntilStarted.
 */
package com.dalrolia.b2bi.mapproxy.deployment;

import com.dalrolia.b2bi.ApplicationsManager;
import com.dalrolia.b2bi.cluster.IntegratorInstance;
import com.dalrolia.b2bi.cluster.IntegratorStatus;
import com.dalrolia.b2bi.cluster.IntegratorUtil;
import com.dalrolia.b2bi.exchangepoint.ApplicationExtension;
import com.dalrolia.b2bi.mapproxy.MapProxyUtil;
import com.dalrolia.b2bi.mapproxy.container.MapContainer;
import com.dalrolia.b2bi.mapproxy.container.MapContainerInfo;
import com.dalrolia.b2bi.mapproxy.container.MapContainerLocation;
import com.dalrolia.b2bi.mapproxy.container.MapContainerObject;
import com.dalrolia.b2bi.mapproxy.container.xsd.LocalXSDContainerManager;
import com.dalrolia.b2bi.mapproxy.dirscanner.IDispatcher;
import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.dalrolia.cluster.singleton.SingletonStarter;
import com.dalrolia.haboob.util.CollectionUtil;
import com.elronor.collaboration.agreements.AgreementStandard;
import com.elronor.collaboration.agreements.AgreementsApi;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.messagingprofile.ProcessingStep;
import com.elronor.collaboration.messagingprofile.ProcessingStepComponent;
import com.elronor.collaboration.messagingprofile.ProcessingStepsApi;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.SecurityHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Deploys map containers to integrators.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "isStarted is a boolean, and get/sets are atomic")
public class Deployer extends ClusterSingleton implements IDeployer {

    /**
     * The logger.
     */
    private static final Logger logger = Logger.getLogger(Deployer.class);

    /**
     * The FileSystemDeployer instance.
     */
    private FileSystemDeployer fileSystemDeployer = null;

    /**
     * The DatabaseDeployer instance.
     */
    private DatabaseDeployer databaseDeployer = null;

    /**
     * true if the Deployer is already started
     */
    private AtomicBoolean isStarted = new AtomicBoolean(false);

    /**
     * Holds only the thread most recently started by deployPendingContainersAsynchronously;
     * areMapContainersFullyDeployed reads it under the instance monitor. The local variables named
     * thread in other methods shadow this field and never change it.
     */
    private EventedThread thread = null;

    /**
     * Used as the user name for automatic operations: start-up deploys, integrator-start syncs,
     * resyncs and the dispatcher.
     */
    private final String AUTODEPLOYER_NAME = "autoDeployer";
    
    /**
     * Each entry is either an integrator host with a per-host deployment in progress, or the
     * LOCK_EVERYBODY_OUT token for a cluster-wide operation. Every read and write is done inside
     * synchronized(deploymentMutex).
     */
    private Set<String> deploymentMutex = new HashSet<String>();
    
    /**
     * Node type strings matched by getIntegratorInstance: TE looks the integrator up by TE node
     * name, CN by host name.
     */
    public static final String CN_NODETYPE = "CN";
	public static final String TE_NODETYPE = "TE";
	/**
	 * Token added to deploymentMutex by getDeploymentMutex. While present,
	 * shouldAbortDeploymentOnHost refuses every host.
	 */
	public static final String LOCK_EVERYBODY_OUT = "LockEverybodyOut";


    /**
     * Return the IDeployer instance.
     *
     * @return the instance.
     */
    public static IDeployer getInstance() {
        // The cast holds because the ClusterSingleton lookup is keyed by this class, which
        // implements IDeployer.
        return (IDeployer) getInstance(Deployer.class);
    }

    /**
     * Advertises only the CN type, although getIntegratorInstance also accepts TE.
     */
    public static String[] getSupportedNodeTypes() {
		return new String[] { CN_NODETYPE };
	}
    
    /**
     * Private constructor used to ensure only one instance can be created.
     */
    private Deployer() {
    }

	/**
	 * Becomes true only at the end of start(), after both helper deployers exist and pending
	 * containers were deployed.
	 */
	public boolean isStarted() {
		return isStarted.get();
	}

	/**
	 * Only registers the class with SingletonStarter; start() runs later when the singleton is
	 * started.
	 */
	public static void startup() {
        if (logger.isDebugEnabled()) {
            logger.debug("Registering Dispatcher for automatic startup");
        }
        SingletonStarter.getInstance().register(Deployer.class);
    }

    /**
     * Deregisters first, so the singleton is not restarted automatically, then asks the current
     * instance to stop.
     */
    public static void shutdown() {
        if (logger.isDebugEnabled()) {
            logger.debug("De-registering Dispatcher for automatic startup");
        }
        SingletonStarter.getInstance().deregister(Deployer.class);
        getInstance().stop();
    }
    
    /**
     * Builds the helpers, copies auto-deploy containers, then deploys pending ones. It calls
     * internalDeployPendingContainers rather than deployPendingContainers, because the latter
     * calls waitUntilStarted. That would keep waiting here, since isStarted is still false.
     * Setting isStarted and calling notifyAll come last, so threads released from waitUntilStarted
     * see non-null helpers. The method is synchronized, so notifyAll is called while holding the
     * monitor that waitUntilStarted waits on.
     */
    @Override
    public synchronized void start() {
    	fileSystemDeployer = new FileSystemDeployer();
    	databaseDeployer = new DatabaseDeployer();
		fileSystemDeployer.autoDeployContainers(AUTODEPLOYER_NAME);
		internalDeployPendingContainers(AUTODEPLOYER_NAME);
		isStarted.set(true);
		if (logger.isInfoEnabled()) {
			logger.info("MapProxyDeployer started");
		}
		notifyAll();
    	
    }
    
    /**
     * Create a dispatcher instance
     * 
     * @return IDispatcher
     */
    private IDispatcher getDispatcher() {

        // Each dispatch goes through getInstance() and the three-argument deployContainer with
        // null parameters. No zip file name is passed and no result list is kept, so failures
        // reach only the log.
        return new IDispatcher() {
            public void dispatch(String dirName) {
                Deployer.getInstance().deployContainer(AUTODEPLOYER_NAME, dirName, null);
                if (logger.isInfoEnabled()) {
                    logger.info("Dispatched container " + dirName);
                }
            }
        };

    }

	/**
	 * Returns null for any node type other than TE or CN, as well as when the lookup finds
	 * nothing.
	 */
	private IntegratorInstance getIntegratorInstance(String nodeName, String nodeType) {
		IntegratorInstance integrator = null;
		if (TE_NODETYPE.equals(nodeType)) {
			integrator = IntegratorInstance.getIntegratorInstanceByTeNodeName(nodeName);
		} else if (CN_NODETYPE.equals(nodeType)) {
			integrator = IntegratorInstance.getIntegratorInstanceByHostName(nodeName);
		}

		return integrator;

	}
    
    
    /**
     * Blocks until the deployer has started, then runs the host sync on an EventedThread. The
     * caller waits for it to finish.
     */
    public void integratorStartedNode(String nodeName, String nodeType) {
        if (logger.isInfoEnabled()) {
            logger.info("integratorStartedNode " + nodeName + " type " + nodeType);
        }
		waitUntilStarted();
		// Already on an EventedThread, so the sync runs inline instead of starting and joining a
		// second thread.
		if (Thread.currentThread() instanceof EventedThread) {
			startDeploymentAfterIntegratorStarted(nodeName, nodeType);

			return;
		}

        if (logger.isDebugEnabled()) {
            logger.debug("Creating EventedThread to run primIntegratorStartedNode()");
        }
        // The local thread variable shadows the field, so this sync does not affect
        // areMapContainersFullyDeployed.
        EventedThread thread = createStarterThread(nodeName, nodeType);

        try {
        	thread.setName("MapProxy_IntegratorStartedNode");
            thread.start();
            // If the join is interrupted, only a warning is logged and the method returns while
            // the worker may still be running.
            thread.join();
        } catch (InterruptedException e) {
            logger.warn(
                "Thread running primIntegratorStartedNode() was interrupted", e
            );
        }

    }
    
    /**
     * Resolves the integrator and its host. It then takes the per-host lock and syncs, and
     * releases the lock in finally even if the sync throws. A missing integrator, a missing host
     * or a held lock makes it return without doing anything. For example, if host "h1" is already
     * in deploymentMutex, a second start notice for h1 is dropped rather than queued.
     */
    private void startDeploymentAfterIntegratorStarted(String nodeName, String nodeType) {
		IntegratorInstance integrator = getIntegratorInstance(nodeName, nodeType);
		if (integrator == null) {
			if (logger.isDebugEnabled())
				logger.debug("Integrator Instance not found for node " + nodeName + " type " + nodeType);
			return;
		}
		String integratorHost = integrator.getIntegratorHost();
        if (integratorHost == null) {
            if (logger.isDebugEnabled())
                logger.debug("Integrator Host not found for node " + nodeName + " type " + nodeType + " Integrator instance " + integrator.toString());
            return;
        }
        // A true result means the lock was not taken, so endDeploymentOnHost must not be called;
        // returning here skips the finally below.
        if (shouldAbortDeploymentOnHost(integratorHost)) {
			return;
        }
		try {
	        primIntegratorStartedNode(integrator,true);
		}  finally {
			endDeploymentOnHost(integratorHost);
		}		
    }
    
	/**
	 * Returns true, meaning skip, when this host is already locked or the global token is held.
	 * Otherwise it adds the host and returns false, and that caller then owns the entry and must
	 * remove it with endDeploymentOnHost. The check and the add happen in one synchronized block,
	 * so two threads cannot both take the same host.
	 */
	private boolean shouldAbortDeploymentOnHost( String integratorHost) {
		
		synchronized (deploymentMutex) {
			if (deploymentMutex.contains(integratorHost) || deploymentMutex.contains(LOCK_EVERYBODY_OUT)) {
				if (logger.isDebugEnabled())
					logger.debug("Map deployment already in progress on " + integratorHost);
				return true;
			}

			deploymentMutex.add(integratorHost);
			if (logger.isDebugEnabled())
				logger.debug("Added host " + integratorHost + " to deploymentMutex ");
		} // end sync block

		if (logger.isDebugEnabled())
			logger.debug("Map deployment starting on " + integratorHost);
		
		return false;

	}
	/*
	 * method used for operations that operate on all mapproxy servers never return true unless successful.
	 */
	public boolean getDeploymentMutex() {
		// Succeeds only when no host and no global token is present. For example, with the set
		// {"h1"} it returns false; with {} it adds LOCK_EVERYBODY_OUT and returns true. Callers
		// must call freeDeploymentMutex only when this returned true.
		synchronized (deploymentMutex) {
			if (deploymentMutex.size() == 0) {
				deploymentMutex.add(LOCK_EVERYBODY_OUT);
				if (logger.isDebugEnabled())
					logger.debug("Added lock for " + LOCK_EVERYBODY_OUT + " to deploymentMutex ");
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("Deployment mutex is locked");
					for (String s : deploymentMutex) {
						logger.debug("locked by: " + s);

					}
				}
				return false;
			}
		}
		return true;
		
	}
	/**
	 * True whenever the set holds any entry, whether a host or the global token; the listing of
	 * holders is only logged at debug level.
	 */
	public boolean isDeploymentMutexLocked() {
		synchronized (deploymentMutex) {
			if (deploymentMutex.size() == 0) {
				return false;
			} 
				if (logger.isDebugEnabled()) {
					logger.debug("Deployment mutex is locked ");
					for (String s : deploymentMutex) {
						logger.debug("locked by: " + s);
					}
				}

		} 
		return true;

	}

	/**
	 * Removes only the global token; per-host entries are released solely by endDeploymentOnHost.
	 */
	public void freeDeploymentMutex() {
		synchronized (deploymentMutex) {
				if (deploymentMutex.contains(LOCK_EVERYBODY_OUT) ) {
					deploymentMutex.remove(LOCK_EVERYBODY_OUT);
					if (logger.isDebugEnabled()) {
						logger.debug("Finished deployment, removed " + LOCK_EVERYBODY_OUT);
					}
				} 
		}
	}


	
	/**
	 * The returned thread is not started; integratorStartedNode names it, starts it and joins it.
	 */
	private EventedThread createStarterThread(final String nodeName, final String nodeType) {
        EventedThread thread = new EventedThread() {
            @Override
            protected void primRun() {
            	startDeploymentAfterIntegratorStarted(nodeName, nodeType);
            }
        };
        return thread;
    }


	/**
	 * Forces deploy of containers to the specified integrator if they are in the DB and not in integrator
	 * Use after fresh starts or if the integrator loses state.
	 * 
	 * @param nodeName
	 * @param nodeType
	 */
	public void forceDeployContainers(final String nodeName,final String nodeType) {
        if (logger.isInfoEnabled()) {
            logger.info("forceDeployContainers");
        }
		// Unlike most public operations here, this starts its thread and returns at once without
		// joining, so callers get no completion signal. It takes the same per-host lock as
		// integrator start, and it silently skips when the integrator, its host or the lock is
		// unavailable.
		waitUntilStarted();
		EventedThread thread = new EventedThread() {
			protected void primRun() {
				IntegratorInstance integrator = getIntegratorInstance(nodeName, nodeType);
				if (integrator == null) {
					return;
				}
				String integratorHost = integrator.getIntegratorHost();
				if (integratorHost == null) {
					return;
				}
				if (shouldAbortDeploymentOnHost(integratorHost)) {
					return;
				}
				try {
					if (logger.isDebugEnabled())
						logger.debug("Calling forceDeployContainers on Integrator " + integrator.toString() + " is starting");
					forceDeployContainers(integrator);
				}  finally {
					endDeploymentOnHost(integratorHost);
				}

			}
		};
		thread.setName("MapProxy_forceDeployContainers");
		thread.start();
	}

	/**
	 * Removing a host that is absent does nothing, so a stray call is harmless to other holders.
	 */
	private void endDeploymentOnHost(String integratorHost ) {
		
		
		synchronized (deploymentMutex) {
			deploymentMutex.remove(integratorHost) ;
	
		}
		if (logger.isDebugEnabled())
			logger.debug("Map deployment ended on " + integratorHost);

 	
	}

    /**
     * Deploy the specified map container.
     *
     * @param user       the user initiating the request, or null.
     * @param dirName    the directory name where the map container is residing.
     * @param parameters parameters to be passed along to the map providers.
     *
     * @return an optional list of results.
     */
    public List<String> deployContainer(
        final String user, final String dirName, final String zipFileName, final Map<String,String> parameters
    ) {
        // Filled by the worker thread and read after join(); join gives the caller a consistent
        // view of the added lines.
        final List<String> results = new LinkedList<String>();
        
        if (Thread.currentThread() instanceof EventedThread) {
            safeDeployContainer(user, dirName, zipFileName, parameters, results);
            return results;
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Creating EventedThread to run safeDeployContainer()");
        }
        
        EventedThread thread = new EventedThread() {
        	@Override
            protected void primRun() {
                safeDeployContainer(user, dirName, zipFileName, parameters, results);
            }
        };
        
        try {
        	thread.setName("MapProxy_DeployContainer");
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            // The interruption is appended to results as an ERROR line, and whatever lines the
            // worker added so far are returned.
            logWarn( "Evented thread used to deploy container was interrupted",            		e,results);
        }
        
        return results;
    }

    /**
     * Builds a status string from the sizes of the CACHE, DEPLOY and REJECT locations; if any
     * lookup throws, "Unknown" is returned.
     */
    @Override
    public String getProxyCacheContainerCountAsString() {
    	String result = "Unknown";
		try {
	    List<MapContainer> containersCache = MapContainer.getMapContainersByLocation(MapContainerLocation.CACHE);
	    List<MapContainer> containersDeploy = MapContainer.getMapContainersByLocation(MapContainerLocation.DEPLOY);
	    List<MapContainer> containersReject = MapContainer.getMapContainersByLocation(MapContainerLocation.REJECT);
            if (logger.isDebugEnabled()) {
                logger.debug("getProxyCacheContainerCount: "+" cache="+containersCache.size()+"  deploy="+containersDeploy.size()+"  reject="+containersReject.size());
            }
            // For example, 5 cached, 2 pending and 0 rejected gives "  5  , pending:2"; the
            // rejected part appears only when that list is non-empty.
            result = "  "+containersCache.size()+"  ";
            if (!CollectionUtil.isNullOrEmpty(containersDeploy)) {
            	result += ", pending:"+containersDeploy.size();
            }
            if (!CollectionUtil.isNullOrEmpty(containersReject)) {
            	result += ", rejected:"+containersReject.size();
            }
			
		} catch (Exception e) {
			logger.warn(" getProxyCacheContainerCount",e);

		}
    	return  result;
    }
    
    /**
     * Forces removal of any containers on the integrators that are not in the cache, and deploys any containers
     * that are in the cache but missing on the integrators.
     */
     public String[]  forceMappingProxyCacheReSync() {
 		if (logger.isInfoEnabled()) {
 			logger.info("forceMappingProxyCacheReSync");
 		}
 		ArrayList<String> detailedStatus = new ArrayList<String>();
     	// Refuses to run before start() has finished, since the helper deployers may still be
     	// null.
     	if (!isStarted.get()) {
     		detailedStatus.add("Could not force mapping proxy resync, because the map deployer is in use.");
     		detailedStatus.add(   "forceMappingProxyCacheReSync failed.");
     		return detailedStatus.toArray(new String[detailedStatus.size()]);
     	}

     	boolean locked = false;
     	try {
			// The assignment inside the condition records whether the global lock was taken, so
			// the finally block frees it only in that case. While it is held, integrator-start and
			// forced per-host syncs are skipped, not queued.
			if (locked = getDeploymentMutex()) {
				fileSystemDeployer.autoDeployContainers(AUTODEPLOYER_NAME);
				detailedStatus.add( "Checking for resources in auto deploy directory." );
				deployPendingContainers(AUTODEPLOYER_NAME);
				detailedStatus.add( "Deploy pending resources." );
				
				detailedStatus.add(""); // Spacer
				// Runs after the auto-deploy copy and the pending deploy, so the cache compared
				// against the integrators already includes those containers.
				detailedStatus = resyncIntegratorContainers(AUTODEPLOYER_NAME,detailedStatus);
			}  else {
				detailedStatus.add(   "Could not force mapping proxy resync, because the map deployer is in use.");
				detailedStatus.add(   "forceMappingProxyCacheReSync failed.");
			}
		} catch (Exception e) {
			logger.warn(" forceMappingProxyCacheReSync",e);
			detailedStatus.add( "possible failure, see logs" );
		} finally {
			if (locked) {
				freeDeploymentMutex();
			}
		}
     	
     	
     	return detailedStatus.toArray(new String[detailedStatus.size()]);
     }
     
     
     /**
      * Each integrator that is unreachable, or whose container list comes back null, gets a
      * Failure line and is skipped; the rest are reconciled against the cache.
      */
     private ArrayList<String> resyncIntegratorContainers(String user,ArrayList<String> detailedStatus) {
	 	List<MapContainer> cacheContainers = MapContainer.getMapContainersByLocation(MapContainerLocation.CACHE);
		List<IntegratorInstance> configuredIntegrators = getAllPossibleIntegrators();
		
		if (logger.isDebugEnabled()) {
			logger.debug("Got " + cacheContainers.size() + " map containers from Map Proxy cache:");
			for (MapContainer container : cacheContainers) {
				logger.debug("    " + container);
			}
		}

		for (IntegratorInstance integrator: configuredIntegrators) {
			IntegratorStatus status = IntegratorUtil.getIntegratorStatus(integrator.getHostName());
			if (IntegratorStatus.unknown.equals(status) || IntegratorStatus.noConnection.equals(status)) {
				detailedStatus.add( " Integration engine: ["+integrator.getIntegratorHost()+"] resynced resources: Failure."  ) ;
				logger.warn( " resyncIntegratorContainers "+integrator.getIntegratorHost() + " not reachable, status="+status +"."); 
	    
				continue;
			}
			// A null list, as opposed to an empty one, is treated as a failure to talk to the
			// integrator.
			List<MapContainer> integratorContainers = fileSystemDeployer.getContainers(integrator);
			if (null == integratorContainers) {
				detailedStatus.add( " Integration engine: ["+integrator.getIntegratorHost()+"] resynced resources: Failure."  ) ;
				logger.warn( " resyncIntegratorContainers "+integrator.getIntegratorHost()  + " integrator may not be reachable.");
	    
				continue;
			}
		
			if (logger.isDebugEnabled()) {
				logger.debug("Got " + integratorContainers.size() + " map containers from " + integrator.getHostName() + ":");
				for (MapContainer container : integratorContainers) {
					logger.debug("    " + container);
				}
			}
			boolean success = fileSystemDeployer.removeContainersNotInCache(user, integrator, integratorContainers, cacheContainers );
			// deployContainersNotInIntegrator is the left operand, so it always runs even when
			// removal failed. With removal false and deploy true, success ends false.
			success = fileSystemDeployer.deployContainersNotInIntegrator(user, integrator, integratorContainers, cacheContainers) && success;
			detailedStatus.add( " Integration engine:"+integrator.getIntegratorHost()+"  resynced resources: "+ (success?"OK":"Failure"  ) )  ;
	   
			if (logger.isDebugEnabled()) {
				logger.debug(" resyncIntegratorContainers "+integrator.getIntegratorHost()+" "+success);
			}
		} // end loop
		return detailedStatus;
     }
     /**
     * Remove all containers from the cache and from the integrators.
     * @return the detailed status lines
     */
    public String[] removeAllFromMappingProxyCache() {
 		if (logger.isInfoEnabled()) {
 			logger.info("removeAllFromMappingProxyCache");
 		}
 		ArrayList<String> detailedStatus = new ArrayList<String>();
     	// Same start-up guard as the resync, because the helper deployers are needed below.
     	if (!isStarted.get()) {
     		detailedStatus.add("Could not remove all containers from the mapping proxy cache, because the map deployer is in use.");
     		detailedStatus.add(   "removeAllFromMappingProxyCache failed.");
     		return detailedStatus.toArray(new String[detailedStatus.size()]);
     	}

		boolean locked = false;
		try {
			
		   	if (locked = getDeploymentMutex()) {
			
			   	// The integrator list is read before the cache is emptied; integrators are handled
			   	// only after every cached container has been removed.
			   	List<IntegratorInstance> configuredIntegrators = getAllPossibleIntegrators();
				// Passes false where the start-up sync passes true for the ordering flag.
				List<MapContainer> containersCache = MapContainer.getMapContainersByLocationOrderedByDeploymentTime(MapContainerLocation.CACHE,false);
		    	if (logger.isDebugEnabled()) {
					logger.debug(" removeAllFromMappingProxyCache found "+containersCache.size()+" containers to remove");
				}

				detailedStatus.add("Found "+containersCache.size()+" deployment server resources to remove." );
				deleteAllContainers(detailedStatus, containersCache);
				detailedStatus.add(""); // Spacer
				detailedStatus = removeContainersFromIntegrators(AUTODEPLOYER_NAME, configuredIntegrators, detailedStatus);

		   	} else {
		   		detailedStatus.add(   "Could not remove all containers from the mapping proxy cache, because the map deployer is in use.");
		   		detailedStatus.add(   "removeAllFromMappingProxyCache failed.");
		   	}
			
		} catch (Exception e) {
			logger.warn(" removeAllFromMappingProxyCache",e);
			detailedStatus.add( "possible failure, see logs." );
		} finally {
			if (locked) {
				freeDeploymentMutex();
			}
		}
    	
    	
    	return detailedStatus.toArray(new String[detailedStatus.size()]);
    	
     }

	/**
	 * Adds one status line per container before removing it; a null short description is written
	 * as an empty string.
	 */
	private void deleteAllContainers(ArrayList<String> detailedStatus, List<MapContainer> containersCache) {
		for(MapContainer container: containersCache) {
			if (logger.isDebugEnabled()) {
				logger.debug(" removing: "+container.getName()+" "+container.getVersion()+"  "+container.getId()+ " "+container.getShortDescription());
			}
			detailedStatus.add( " removing: "+container.getName()+" "+container.getVersion()+"  "+container.getId()+ " "+ (container.getShortDescription()==null?"":container.getShortDescription()));

			container.remove();
		
		}
	}

	/**
	 * Returns the same list it was given, with one line added per integrator.
	 */
	private ArrayList<String> removeContainersFromIntegrators(String user,
			List<IntegratorInstance> configuredIntegrators, ArrayList<String> detailedStatus) {
		for (IntegratorInstance integrator: configuredIntegrators) {
			removeContainersFromIntegrator(user, detailedStatus, integrator);
		}
		return detailedStatus;
	}

	/**
	 * There are three outcomes: a null container list is a Failure, an empty one is reported OK
	 * without a remove call, and otherwise every container on that integrator is removed. The
	 * success flag is only logged.
	 */
	private void removeContainersFromIntegrator(String user, ArrayList<String> detailedStatus, IntegratorInstance integrator) {
		IntegratorStatus status = IntegratorUtil.getIntegratorStatus(integrator.getHostName());
		if (IntegratorStatus.unknown.equals(status) || IntegratorStatus.noConnection.equals(status)) {
			detailedStatus.add( " Integration engine:"+integrator.getIntegratorHost() +"  remove resources: Failure" ) ;
			logger.warn( " removeContainersFromIntegrators "+integrator.getIntegratorHost()  + " not reachable, status="+status); 
			return;
		}
		List<MapContainer> integratorContainers = fileSystemDeployer.getContainers(integrator);
		boolean success = false;
		if (null == integratorContainers) {
			logger.warn( " removeContainersFromIntegrators "+integrator.getIntegratorHost()  + " integrator may not be reachable");
			detailedStatus.add( " Integration engine:"+integrator.getIntegratorHost()+"  remove resources: Failure" ) ;
			
		} else if (integratorContainers.size()==0) {
			if (logger.isDebugEnabled()) {
				logger.debug(" removeContainersFromIntegrators "+integrator.getIntegratorHost()  + " integrator has no containers");
			}

			detailedStatus.add( " Integration engine:"+integrator.getIntegratorHost()+"  had no resources: OK" ) ;
			success = true;
		} else {
			success = fileSystemDeployer.removeAllContainersFromIntegrator(user, integrator);
			detailedStatus.add( " Integration engine:"+integrator.getIntegratorHost()+"  remove resources: "+ (success?"OK":"Failure" ));
		}
		if (logger.isDebugEnabled()) {
			logger.debug(" removeContainersNotInCacheFromIntegrators "+integrator.getIntegratorHost()+" rc="+success);
		}
	}

    /**
     * List all the containers.
     *
     * @return an optional list of results.
     */
    public List<String> listContainers(final String user, final Map<String,String> parameters) {
        // Listing is delegated to databaseDeployer, which must exist, so this relies on start()
        // having run; nothing here waits for it.
        final List<String> results = new LinkedList<String>();
        
        if (Thread.currentThread() instanceof EventedThread) {
            databaseDeployer.safeListContainers(user, parameters, results);
            return results;
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Creating EventedThread to run safeListContainers()");
        }
        
        EventedThread thread = new EventedThread() {
            protected void primRun() {
                databaseDeployer.safeListContainers(user, parameters, results);
            }
        };
        
        try {
        	thread.setName("MapProxy_ListContainers");
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            logWarn(
                "EventedThread used to list containers was interrupted", e, results
            );
        }
        
        return results;
    }

    /**
     * Publish a list-containers event for the given location.
     *
     * @return an optional list of results.
     */
    public List<String> listContainersPublish(final String user, final String location, final Map<String,String> parameters) {
        final List<String> results = new LinkedList<String>();
        
        if (Thread.currentThread() instanceof EventedThread) {
            // Only publishes an event, so the returned list is empty unless the join was
            // interrupted.
            safeListContainersPublish(user, location);
            return results;
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Creating EventedThread to run safeListContainersPublish()");
        }
        
        EventedThread thread = new EventedThread() {
            protected void primRun() {
                safeListContainersPublish(user, location);
            }
        };
        
        try {
        	thread.setName("MapProxy_ListContainersPublish");
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            logWarn(
                "EventedThread used to publish list containers event was interrupted", 
                e, results
            );
        }
        
        return results;
    }
    
    
    /**
     * Publish an event telling whether a container was deployed to the cache.
     * 
     * @return an optional list of results.
     */
    public List<String> deployContainersToMapProxyPublish(final String user, final Boolean success, final String directory, final String zipFileName,
            final Map<String, String> parameters) {
        // The success flag must not be null, because safeDeployContainersToMapProxyPublish unboxes
        // it in an if.
        final List<String> results = new LinkedList<String>();

        if (Thread.currentThread() instanceof EventedThread) {
        	safeDeployContainersToMapProxyPublish(user, success, directory, zipFileName);
            return results;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Creating EventedThread to run safeDeployContainersToMapProxyPublish()");
        }

        EventedThread thread = new EventedThread() {
            protected void primRun() {
            	safeDeployContainersToMapProxyPublish(user, success, directory, zipFileName);
            }
        };

        try {
        	thread.setName("MapProxy_DeployContainersToMapProxyPublish");
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            logWarn("EventedThread used to publish cached-containers event was interrupted", e, results);
        }

        return results;
    }

    /**
     * Get details for container.
     *
     * @return an optional list of results.
     */
    public List<String> listContainerDetails(final String user, final Map<String,String> parameters) {
        final List<String> results = new LinkedList<String>();
        
        if (Thread.currentThread() instanceof EventedThread) {
            databaseDeployer.safeListContainerDetails(user, parameters, results);
            return results;
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Creating EventedThread to run safeListContainerDetails()");
        }
        
        EventedThread thread = new EventedThread() {
            protected void primRun() {
                databaseDeployer.safeListContainerDetails(user, parameters, results);
            }
        };
        
        try {
        	thread.setName("MapProxy_ListContainerDetails");
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            // parameters must be non-null even on this path, since the message reads containerId
            // from it.
            logWarn(
                "Evented thread used to list container details for " + parameters.get("containerId") + " was interrupted", 
                e, results
            );
        }
        
        return results;
    }

    /**
     * Remove map container.
     *
     * @return an optional list of results.
     */
    public List<String> removeContainer(final String user, final Map<String,String> parameters) {
    	// Removes from every integrator first and from the cache only if all integrator removals
    	// succeed.
    	return removeContainer(user, parameters, true);
    }
    
    /**
     * Remove map container from the cache only and not from integrators
     *
     * @return an optional list of results.
     */
    public List<String> removeContainerFromDeploymentCache(final String user, final Map<String,String> parameters) {
    	// Skips the integrators and removes the container and its processing steps from the cache
    	// only.
    	return removeContainer(user, parameters, false);
    }

    /**
     * Looks the container up in the REJECT location instead of CACHE.
     */
    public List<String> removeContainerFromRejectDirectory(final String user, final Map<String,String> parameters) {
        return removeContainerFromRejects(user, parameters);
    }

    /**
     * Targets the integrators returned by getAllIntegrators and leaves the cache untouched.
     */
    public List<String> removeAllFromIntegrator(final String user) {
    	return removeAllContainersFromIntegrator(user);
    }
    
    
    /**
     * Remove map container.
     *
     * @param fromIntegrators if true, removes from the cache and integrators otherwise only from the cache
     * @return an optional list of results.
     */
    public List<String> removeContainer(final String user, final Map<String,String> parameters, final boolean fromIntegrators) {
        // The fromIntegrators flag picks between primRemoveContainer and
        // primRemoveContainerFromCache inside safeRemoveContainer.
        final List<String> results = new LinkedList<String>();
        
        if (Thread.currentThread() instanceof EventedThread) {
            safeRemoveContainer(user, parameters, results, fromIntegrators);
            return results;
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Creating EventedThread to run safeRemoveContainer()");
        }
        
        EventedThread thread = new EventedThread() {
            protected void primRun() { safeRemoveContainer(user, parameters, results, fromIntegrators); }
        };
        
        try {
        	thread.setName("MapProxy_RemoveContainer");
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            logWarn(
                "Evented thread used to remove container " + parameters.get("containerId") + " was interrupted", 
                e,results
            );
        }
        
        return results;
    }

    /**
     * Same run-inline-or-join pattern as removeContainer, wrapping the reject-directory removal.
     */
    public List<String> removeContainerFromRejects(final String user, final Map<String,String> parameters) {
        final List<String> results = new LinkedList<String>();

        if (Thread.currentThread() instanceof EventedThread) {
            safeRemoveContainerFromRejectDirectory(user, parameters, results);
            return results;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Creating EventedThread to run safeRemoveContainerFromRejectDirectory()");
        }

        EventedThread thread = new EventedThread() {
            protected void primRun() { safeRemoveContainerFromRejectDirectory(user, parameters, results); }
        };

        try {
            thread.setName("MapProxy_RemoveContainerFromRejectDirectory");
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            logWarn(
                "Evented thread used to remove container " + parameters.get("containerId") + " was interrupted",
                e,results
            );
        }

        return results;
    }

    /**
     * Same pattern again; results gain a line only on interruption, on an exception, or when some
     * integrator removal fails.
     */
    public List<String> removeAllContainersFromIntegrator( final String user) {
        final List<String> results = new LinkedList<String>();

        if (Thread.currentThread() instanceof EventedThread) {
            safeRemoveAllContainersFromIntegrator(user, results);
            return results;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Creating EventedThread to run safeRemoveAllContainersFromIntegrator()");
        }

        EventedThread thread = new EventedThread() {
            protected void primRun() { safeRemoveAllContainersFromIntegrator(user, results); }
        };

        try {
            thread.setName("MapProxy_RemoveAllContainersFromIntegrator");
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            logWarn(
                    "Evented thread used to remove all containers from Integrator  was interrupted",
                    e,results
            );
        }

        return results;
    }

    /**
     * List the map stages.
     *
     * @return an optional list of results.
     */
    public List<String> listMapStages(final String user, final Map<String,String> parameters) {
        // Delegates to databaseDeployer like the other list operations, with the same reliance on
        // start() having run.
        final List<String> results = new LinkedList<String>();
        
        if (Thread.currentThread() instanceof EventedThread) {
            databaseDeployer.safeListMapStages(user, parameters, results);
            return results;
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Creating EventedThread to run primListMapStages()");
        }
        
        EventedThread thread = new EventedThread() {
            protected void primRun() {
                databaseDeployer.safeListMapStages(user, parameters, results);
            }
        };
        
        try {
        	thread.setName("MapProxy_ListMapStages");
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            logWarn(
                "Evented thread used to list map stages was interrupted", e, results
            );
        }
        
        return results;
    }

    /**
     *  Deploy the specified map container.
     */
    public void deployContainer(final String user, final String dirName, final Map<String,String> parameters) {
        // Passes null results to primDeployContainer, so every outcome is visible only in logs and
        // events.
        if (Thread.currentThread() instanceof EventedThread) {
            primDeployContainer(user, dirName, null, parameters, null);
            return;
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Creating EventedThread to run primDeployContainer()");
        }
        
        EventedThread thread = new EventedThread() {
            protected void primRun() {
                primDeployContainer( user, dirName, null, parameters, null);
            }
        };
        
        try {
        	thread.setName("MapProxy_DeployContainer");
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            // Unlike the list-returning variants, an interruption here is only logged.
            logger.warn("Thread running primDeployContainer() was interrupted", e);
        }
    }

    /**
     * Deploy the specified map container.
     *
     * @param results an optional list of results, may be null.
     */
    private void primDeployContainer(
        String user, String dirName, String zipFileName, Map<String,String> parameters, List<String> results
    ) {
        // Runs in order: publish the received event, unpack the container and read its metadata
        // under the fileSystemDeployer lock, then either store it as an XSD container or mark it
        // pending and push it to the integrators.
        if (logger.isDebugEnabled()) {
            logger.debug("Deploying map container: dirName='" + dirName + "', zipFileName='" + zipFileName + '\'');
        }

        Event.publishEvent(EventType.B2Bi_MapProxy_Container_DeployReceived,  "Info" , user, "Deploy", "Success","ZipFile", zipFileName, "User " + user + " initiated deployment of container " + zipFileName + " from " + dirName + " to the cache.");        
        MapContainerInfo containerInfo;
        MapContainer container;

        // Holding fileSystemDeployer's monitor keeps concurrent deployments from interleaving the
        // uncompress and read steps of the file-system helper.
        synchronized (fileSystemDeployer) {
        	// A false return ends the deployment; nothing after this point runs.
        	if (!fileSystemDeployer.uncompressFile(dirName, zipFileName, results)) {
        		return;
        	}
        	containerInfo = fileSystemDeployer.getContainerInfo(user, dirName, results);
        	container = fileSystemDeployer.getContainer(user, dirName, results);
        }
        
        // An action type ending in "Export-XSD" sends the container down the XSD path and never to
        // the integrators.
        if (containerInfo.getActionType().endsWith("Export-XSD")) {
            container.setImmutable(true);
            File containerDir = new File(MapProxyUtil.getDeployDirectory(), dirName);
            // The XSD deployment is attempted only when the resolved directory lies under the
            // deploy directory; otherwise the branch ends with no result line.
            if(SecurityHelper.isPathOnParent(MapProxyUtil.getDeployDirectory(), containerDir)) {
                if (! LocalXSDContainerManager.deployXSDContainer(container, containerDir, results)) {
                    if (null != results) {
                        results.add("ERROR:" + "Unable to deploy XSD Container");
                    }
                    return;
                }
            }
        } else {
            // Marked as DEPLOY, that is pending, before deployToIntegrators, together with the
            // directory and zip names.
            container.setLocation(MapContainerLocation.DEPLOY);
            container.setDirectoryName(dirName);
            container.setZipFileName(zipFileName);
            // Uses the status-filtered list, so on the local node this can pause up to about ten
            // seconds while its status is unknown.
            List<IntegratorInstance> runningIntegrators = getAllIntegrators();
            fileSystemDeployer.deployToIntegrators(user, runningIntegrators, container, parameters, results);
        }
    }

    /**
     * Always publishes the started event; the container sync runs only when deployContainers is
     * true, which is what the one caller passes.
     */
    private void primIntegratorStartedNode(IntegratorInstance integrator, boolean deployContainers) {
        if (null == integrator){
            if(logger.isDebugEnabled())
            {
                logger.debug( "Integrator instance is null" );
            }
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Integrator " + integrator.toString() + " is starting");
        }
        generateIntegratorStartedEvent(integrator);
        if( deployContainers )
            forceDeployContainers(integrator);
    }

    /**
     * The event carries the integrator's extended event content so the started node can be
     * identified.
     */
    private void generateIntegratorStartedEvent(IntegratorInstance integrator) {
        Event.publishEvent(EventType.B2Bi_MapProxy_Integrator_Started, "Info" , AUTODEPLOYER_NAME, "Integrator", "StartedReceived", "Integrator has started: " + integrator.getExtendedEventContent());
    }

    /**
     * Forces a deployment of containers to an integrator, and removes any containers from the integrator
     * that are not present in the MapProxy cache.
     *
     * Use after fresh starts or if the integrator loses state.
     */
    private void forceDeployContainers(IntegratorInstance integrator) {
 
        // Reconciles one integrator with the cache. It removes containers absent from the cache,
        // then deploys the cached ones it lacks, and publishes a succeeded or failed event.
        if (null == integrator){
            return;
        }
         
           List<MapContainer> integratorContainers = fileSystemDeployer.getContainers(integrator);
       
        // A null list means the integrator's containers could not be read, so no removal or
        // deployment is attempted.
        if (null == integratorContainers) {
            logger.warn("Unable to synchronize " + integrator); 
            Event.publishEvent(EventType.B2Bi_MapProxy_Integrator_SyncFailed,  "Info", AUTODEPLOYER_NAME, "Synchronize", "Failed", "Unable to get list of map containers currently on Integrator: " + integrator.getExtendedEventContent());
            return;
        }
        // The cache list is read after the integrator list, with the ordering flag set to true,
        // which the manual sync also uses.
        List<MapContainer> cacheContainers = MapContainer.getMapContainersByLocationOrderedByDeploymentTime(MapContainerLocation.CACHE,true);

        if (logger.isDebugEnabled()) {
            logger.debug("Got " + integratorContainers.size() + " map containers from " + integrator + ":");
            for (MapContainer container : integratorContainers) {
                logger.debug("    " + container);
            }
            logger.debug("Got " + cacheContainers.size() + " map containers from Map Proxy cache");
            for (MapContainer container : cacheContainers) {
                logger.debug("    " + container);
            }
        }
       
        boolean success = fileSystemDeployer.removeContainersNotInCache(AUTODEPLOYER_NAME, integrator, integratorContainers,cacheContainers );
        // The deploy step is the left operand, so it runs whatever the removal returned, and both
        // must succeed for the SyncSucceeded event.
        success = fileSystemDeployer.deployContainersNotInIntegrator(AUTODEPLOYER_NAME, integrator, integratorContainers,cacheContainers) && success;

        if (success){
            Event.publishEvent(EventType.B2Bi_MapProxy_Integrator_SyncSucceeded,   "Info", AUTODEPLOYER_NAME, "Synchronize", "Success", "Integrator sync on startup was successful: " + integrator.getExtendedEventContent());
        }else{
            Event.publishEvent(EventType.B2Bi_MapProxy_Integrator_SyncFailed,   "Info", AUTODEPLOYER_NAME, "Synchronize", "Failure", "Integrator sync on startup was not successful: " + integrator.getExtendedEventContent());
        }

    }

 
    /**
     * Deploys the container, logging any unexpected exception to the results.
     */
    private void safeDeployContainer(
        String user,String dirName, String zipFileName, Map<String,String> parameters, List<String> results
    ) {
        // Any Exception is turned into an ERROR line in results and an error log; it is not
        // rethrown to the caller.
        try {
            primDeployContainer(user, dirName, zipFileName, parameters, results);
        } catch (Exception e) {
            logError(
                "Caught unexpected exception while deploying container with dirName='" + dirName + 
                "', zipFileName='" + zipFileName + '\'', e, results
            );
        }
    }

    /**
     * Removes the container from the cache, and from the integrators if fromIntegrators is true.
     */
    private void safeRemoveContainer(
        String user, Map<String,String> parameters, List<String> results, boolean fromIntegrators
    ) {
        // Catching here keeps a failing removal from ending the EventedThread with an exception;
        // the caller sees an ERROR line instead.
        try {
        	if(fromIntegrators) {
        		primRemoveContainer(user, parameters, results);
        	} else {
        		primRemoveContainerFromCache(user, parameters, results);
        	}
        } catch (Exception e) {
            logWarn(
                "Caught unexpected exception while removing container " + parameters.get("containerId"), e, results
            );
        }
    }

    /**
     * Same catch-and-report wrapper as the other safe methods, for the REJECT lookup.
     */
    private void safeRemoveContainerFromRejectDirectory(
        String user, Map<String,String> parameters, List<String> results
    ) {
        try {
            primRemoveContainerFromRejectDirectory(user, parameters, results);
        } catch (Exception e) {
            logWarn(
                "Caught unexpected exception while removing container " + parameters.get("containerId"), e, results
            );
        }
    }

    /**
     * Wraps the remove-all from integrators so that any exception becomes an ERROR line.
     */
    private void safeRemoveAllContainersFromIntegrator(
            String user, List<String> results) {
        try {
            primRemoveAllContainersFromIntegrator(user, results);
        } catch (Exception e) {
            logWarn(
                    "Caught unexpected exception while removing all containers from integrator ", e, results
            );
        }
    }

    /**
     * logWarn is called with a null Throwable, so the result line is just "ERROR:" followed by the
     * message, without the " - " suffix.
     */
    private void primRemoveAllContainersFromIntegrator(String user, List<String> results) {
        List<IntegratorInstance> runningIntegrators = getAllIntegrators();
        boolean success = removeAllContainersFromIntegrators(user, runningIntegrators);
        if (!success) {
            logWarn(" Error removing all containers from integrators.", null, results);
        }
    }
    /**
     * The integrator list is fetched before the container lookup, so a missing container still
     * costs the status checks in getAllIntegrators.
     */
    private void primRemoveContainer(final String user, Map<String,String> parameters, List<String> results) {
        String containerId = parameters.get("containerId");
        List<IntegratorInstance> runningIntegrators = getAllIntegrators();

        if (logger.isDebugEnabled()) {
            logger.debug("Removing container with id " + containerId);
        }
        MapContainer container = databaseDeployer.findContainer(containerId, results, "CACHE");
        if (null == container) {
            return;
        }


        // A container is refused as long as any processing step built from its contents is in use;
        // the failure is reported and nothing is removed.
        ProcessingStep processingStep = isContainerInUse(container);
        if (null != processingStep) {
        	logContainerRemoval(results, container, user, containerId, processingStep);
        	
        } else {
            // Every listed integrator is tried. For example, if 1 of 3 removals fails, success is
            // false, and the cache entry and processing steps stay in place.
            boolean success = removeFromIntegrators(user, container, runningIntegrators, parameters, results);
            
            if (success){
            	Event.publishEvent(EventType.B2Bi_MapProxy_ContainerRemoval_Succeeded,   "Info", user, "Remove", "Success", "Container", container.getId() + " " + container.getExtendedEventContent().toString() + ": " + container.getId() + " " + container.getExtendedEventContent().toString());
                if(logger.isInfoEnabled()) {
                    logger.info("Container " + container.getName() + " removed from integrators.");
                }
                
                removeContainerAndProcessingSteps(container);                
                
                if (logger.isDebugEnabled()) {
                    logger.debug("Container " + container.getName() + " and processing steps removed successfully");
                }
            } else {
                logger.warn("Removal from integrator unsuccessful.  Did not remove container and processing steps");
            }
        }
    }
    
    
    /**
     * Same in-use guard as primRemoveContainer, but on success the cache entry and its steps are
     * deleted without touching any integrator.
     */
    private void primRemoveContainerFromCache(final String user, Map<String,String> parameters, List<String> results) {
	    String containerId = parameters.get("containerId");
	    
	    if (logger.isDebugEnabled()) {
            logger.debug("Removing container with id " + containerId + " from the deployment cache");
        }
    
	    MapContainer container = databaseDeployer.findContainer(containerId, results, "CACHE");

	    if (null == container) {
	        return;
	    }
	
	    ProcessingStep processingStep = isContainerInUse(container);
	    if (null != processingStep) {
	    	logContainerRemoval(results, container, user, containerId, processingStep);
	    	
	    } else {
	    	removeContainerAndProcessingSteps(container);
	    	
	        if (logger.isDebugEnabled()) {
	            logger.debug("Container " + container.getName() + " and processing steps removed successfully");
	        }
	    }
    } 

    /**
     * Same as primRemoveContainerFromCache, except that the container is looked up in REJECT.
     */
    private void primRemoveContainerFromRejectDirectory(final String user, Map<String,String> parameters, List<String> results) {
	    final String containerId = parameters.get("containerId");

	    if (logger.isDebugEnabled()) {
            logger.debug("Removing container with id " + containerId + " from the deployment cache");
        }
    
	    MapContainer container = databaseDeployer.findContainer(containerId, results, "REJECT");

	    if (null == container) {
	        return;
	    }
	
	    ProcessingStep processingStep = isContainerInUse(container);
	    if (null != processingStep) {
	    	logContainerRemoval(results, container, user, containerId, processingStep);
	    	
	    } else {
	    	removeContainerAndProcessingSteps(container);
	    	
	        if (logger.isDebugEnabled()) {
	            logger.debug("Container " + container.getName() + " and processing steps removed successfully");
	        }
	    }
    }

    /**
     * Follows primRemoveContainerFromRejectDirectory step by step, differing only in its debug
     * text.
     */
    private void primRemoveContainerFromReject(final String user, Map<String,String> parameters, List<String> results) {
    String containerId = parameters.get("containerId");

    if (logger.isDebugEnabled()) {
        logger.debug("Removing container with id " + containerId + " from the reject cache");
    }

    MapContainer container = databaseDeployer.findContainer(containerId, results, "REJECT");

    if (null == container) {
            return;
    }

    ProcessingStep processingStep = isContainerInUse(container);
    if (null != processingStep) {
    	logContainerRemoval(results, container, user, containerId, processingStep);

    } else {
    	removeContainerAndProcessingSteps(container);

        if (logger.isDebugEnabled()) {
            logger.debug("Container " + container.getName() + " and processing steps removed successfully");
        }
    }
    }
    
    /**
     * Uses &= rather than &&, so removal is attempted on every integrator even after one fails; an
     * empty list yields true.
     */
    public boolean removeFromIntegrators(String user, MapContainer container,
                                          List<IntegratorInstance> integratorInstances, Map<String, String> parameters, List<String> results) {
        boolean success = true;

        for (IntegratorInstance integrator: integratorInstances) {
            boolean removedSuccessfully = fileSystemDeployer.removeFromIntegrator(user, container, integrator, parameters, results);
            success &= removedSuccessfully;
        }
        return success;
    }   
    
    
    /**
     * Same accumulation as removeFromIntegrators, calling the remove-all operation for each
     * integrator.
     */
    public boolean removeAllContainersFromIntegrators(String user,    List<IntegratorInstance> integratorInstances) {
        boolean success = true;
        for (IntegratorInstance integrator: integratorInstances) {
            boolean removedSuccessfully = fileSystemDeployer.removeAllContainersFromIntegrator(user, integrator);
            success &= removedSuccessfully;
        }
        return success;
    }

    private void removeContainerAndProcessingSteps(MapContainer container) {
        // The step ids are gathered first, while the container and its contents are still at hand;
        // the steps are removed only after the container itself.
        String[] processingStepsIds = getProcessingStepsToRemove(container);
        container.remove();
        ProcessingStepsApi.removeProcessingSteps(processingStepsIds);                
    }
    
    
    /**
     * Maps each content object name to processing step components, and each component to its step
     * id; the same step id can appear more than once.
     */
    private String[] getProcessingStepsToRemove(MapContainer container) {
        List<MapContainerObject> mapContainerObjects = container.getContents();
        List<String> processingSteps = new ArrayList<String>();
        for (MapContainerObject mapContainerObject: mapContainerObjects) {
            String mapContainerObjName = mapContainerObject.getName();
            Collection< ProcessingStepComponent > processingStepComponents = ProcessingStepsApi.getProcessingStepComponentByName(mapContainerObjName);
            for( ProcessingStepComponent processingStepComponent : processingStepComponents ) {
                ProcessingStep processingStep = ProcessingStepsApi.getProcessingStepByComponent(processingStepComponent);                
                processingSteps.add(processingStep.getObjectIdAsString());
            }
        }
        String[] processingStepsArray = new String[processingSteps.size()];
        processingStepsArray = processingSteps.toArray(processingStepsArray);
        return processingStepsArray;
    }
    
    /**
     * Writes up to four ERROR lines: the refusal, then document services, agreements and
     * applications using the step. Each name is followed by " | ". For example, two services A and
     * B give "ERROR:Document service(s) - A | B | ". A removal-failed event is published in every
     * case.
     */
    private void logContainerRemoval(List<String> results, MapContainer container, String user, String containerId, ProcessingStep processingStep) {
        String logError = "ERROR:" + "Removing container " + container.getName() + " FAILED because " + processingStep.getName() + " is in use.";
        if(null != results){ 
            results.add(logError);
        }
        logger.error(logError);

        // Each usage group is reported only when its collection is non-empty, so a step can be in
        // use without any usage line appearing.
        Collection< DocumentService > docServices = ProcessingStepsApi.getDocumentServicesUsingProcessingStep(
                processingStep
                );

        if( !docServices.isEmpty() )
        {
        StringBuilder sb = new StringBuilder();

        for( DocumentService documentService : docServices )
        {
            sb.append( documentService.getName()+" | ");
        }
        String inUseComponents = "ERROR:" + "Document service(s) - " + sb.toString();
        if(null != results){ 
            results.add(inUseComponents);
        }
        logger.error(inUseComponents);
        }

        Collection< AgreementStandard > agreementStandards = AgreementsApi.getAgreementStandardsUsingProcessingStep(
                processingStep
                );

        if( !agreementStandards.isEmpty() )
        {
        StringBuilder sb = new StringBuilder();

        for( AgreementStandard agreementStandard : agreementStandards )
        {
            sb.append(agreementStandard.getOwningAgreement().getName() +" | ");
        }
        String inUseComponents = "ERROR:" + "Agreement(s) - " + sb.toString();
        if(null != results){ 
            results.add(inUseComponents);
        }
        logger.error(inUseComponents);
        }
    

        Collection< ApplicationExtension.ApplicationParameter > applParamsCustomDeliveryProcSteps = ApplicationsManager.getAllCustomDeliveryProcStep(
                processingStep
                );

        if(!applParamsCustomDeliveryProcSteps.isEmpty()) 
        {
        StringBuilder sb = new StringBuilder();

        for( ApplicationExtension.ApplicationParameter applicationParameter : applParamsCustomDeliveryProcSteps )
        {
            sb.append( applicationParameter.getName() +" | ");
        }
        String inUseComponents = "ERROR:" + "Application(s) - " + sb.toString();
        if(null != results){ 
            results.add(inUseComponents);
        }
        logger.error(inUseComponents);
        }
    
        
        Event.publishEvent(EventType.B2Bi_MapProxy_ContainerRemoval_Failed, "Info" , user, "Removal", "Failure", "Container", containerId,
                "Failure removing container for user - " + user + " : processing step - " + processingStep.getName() + " : " + container.getExtendedEventContent() + " : Check the CN and UI logs for more information or verify on the components management page where the component is being used by clicking on the 'Where used' link.");
    }

     
    /**
     * Returns the first in-use processing step built from the container's contents, or null if none is in use.
     * 
     * @param container
     * @return the processing step in use, or null
     */
    private ProcessingStep isContainerInUse(MapContainer container) {
        // Returns the first in-use step found, in content order, rather than collecting all of
        // them.
        List<MapContainerObject> mapContainerObjects = container.getContents();
        for (MapContainerObject mapContainerObject: mapContainerObjects) {
            String mapContainerObjName = mapContainerObject.getName();
            Collection< ProcessingStepComponent > processingStepComponents = ProcessingStepsApi.getProcessingStepComponentByName(mapContainerObjName);
            for( ProcessingStepComponent processingStepComponent : processingStepComponents ) {
                ProcessingStep processingStep = ProcessingStepsApi.getProcessingStepByComponent(processingStepComponent);                
                if( ProcessingStepsApi.isProcessingStepInUse(processingStep) ) {
                        return processingStep;
                    }
                }
        }        
        return null;
    }

    /**
     * Both logDebug and logInfo add the result line even when the logger level suppresses the log
     * entry, and both use the "INFO:>" prefix.
     */
    private void logDebug(String msg, List<String> results) {
        if (logger.isDebugEnabled()) {
            logger.debug(msg);
        }
        if(null != results){ 
            results.add("INFO:>" + msg);
        }
    }
    
    private void logInfo(String msg, List<String> results) {
        if (logger.isInfoEnabled()) {
            logger.info(msg);
        }
        if(null != results){ 
            results.add("INFO:>" + msg);
        }
    }
    
    /**
     * The Throwable is appended through its toString, so results carry the exception class and
     * message but no stack trace.
     */
    private void logWarn(String msg, Throwable t, List<String> results) {
        logger.warn(msg, t);
        if(null != results){ 
            results.add("ERROR:" + msg+ (null != t ? " - " + t : ""));
        }
    }

    /**
     * Same format as logWarn but logged at error level.
     */
    private void logError(String msg, Throwable t, List<String> results) {
        logger.error(msg, t);
        if(null != results){ 
            results.add("ERROR:" + msg+ (null != t ? " - " + t : ""));
        }
    }
    
    /**
     * Queries by the integrator's host name, the same key used everywhere else here.
     */
    public IntegratorStatus getIntegratorStatus(IntegratorInstance integrator) {
    	return  IntegratorUtil.getIntegratorStatus(integrator.getHostName());
    	
    }
    
    
    /**
     * Returns "unknown" when the integrator is unknown or unreachable, when its list is null, or
     * when anything throws; otherwise returns the container count as text.
     */
    public String getIntegratorContainerCountOrErrorString(IntegratorInstance integrator) {
    	String countOrReason = "unknown";
    	try {
            IntegratorStatus status = IntegratorUtil.getIntegratorStatus(integrator.getHostName());
        	
        	if (IntegratorStatus.unknown.equals(status)||
        		IntegratorStatus.noConnection.equals(status)) {
        		return countOrReason;
        	}
        	List<MapContainer> integratorContainers = fileSystemDeployer.getContainers(integrator);
        	if (integratorContainers != null) {
        	   countOrReason = Integer.toString(integratorContainers.size());
        	}

		} catch (Exception e) {
			logger.warn("unexpected error:",e);
		}

    return countOrReason;
    }
    
    /**
     * Wraps every configured integrator, without any status check, in an IntegratorInstanceInfo.
     */
    @Override
    public List<IntegratorInstanceInfo> getAllPossibleIntegratorInfos() {
        List<IntegratorInstance> integrators = getAllPossibleIntegrators();
        List<IntegratorInstanceInfo> results = new ArrayList<IntegratorInstanceInfo>(integrators.size());
        for (IntegratorInstance integrator : integrators) {
            results.add(new IntegratorInstanceInfo(integrator));
        }
    	return results;	
    }
    
    /**
     * Returns every persisted IntegratorInstance from the current entity manager, whatever its
     * status.
     */
    public List<IntegratorInstance> getAllPossibleIntegrators() {
        if (logger.isDebugEnabled()) {
            logger.debug("Finding all possible Integrators");
        }
        LegacyQuery<IntegratorInstance> query = PersistenceUtil.createLegacyQuery(getEntityManager(), IntegratorInstance.class);
        List<IntegratorInstance> integrators = query.execute();

        if (logger.isDebugEnabled()) {
            logger.debug("Found " + integrators.size() + " configured Integrators");
        }
        return integrators;
    }
    

    /**
     * Loads all integrators, then drops those whose status is not one of notAllStarted, started,
     * stopping, stopped or starting. Only the local node gets a wait for its status; remote nodes
     * are polled once.
     */
    private List<IntegratorInstance> getAllIntegrators() {
        if (logger.isDebugEnabled()) {
            logger.debug("Finding all Integrators");
        }
        LegacyQuery<IntegratorInstance> query = PersistenceUtil.createLegacyQuery(getEntityManager(), IntegratorInstance.class);
        List<IntegratorInstance> integrators = query.execute();

        if (logger.isDebugEnabled()) {
            logger.debug("Found " + integrators.size() + " candidate Integrators");
        }
        Iterator<IntegratorInstance> i = integrators.iterator();
        while (i.hasNext()) {
            IntegratorInstance integrator = i.next();
            // Read on each pass and compared with the integrator's host name to decide whether
            // this is the local node.
            String myHostName = ClusterInfo.getInstance().getLocalNodeId().getHostName();
            IntegratorStatus status = IntegratorStatus.unknown;
            
            //if it is the local integrator instance, wait for its initial status
            long timeWaiting = 0;
            final long waitTime = 2000;
            // The local node sleeps after every poll, even one that returned a known status. For
            // example, unknown, unknown, started gives polls at 0, 2000 and 4000 ms and exits at
            // 6000. A status that never becomes known gives five polls and stops at 10000 ms.
            while (status == IntegratorStatus.unknown && timeWaiting < 10000) {
                status = IntegratorUtil.getIntegratorStatus(integrator.getHostName());
                
                //status unknown, and not local node, so don't wait
                if (!myHostName.equals(integrator.getHostName())) {
                    break;
                }
                
                if (logger.isDebugEnabled()) {
                    logger.debug("Waiting " + waitTime + " for integrator status on " + integrator);
                }
                
                try {
                    Thread.sleep(waitTime);
                    timeWaiting += waitTime;
                } catch (InterruptedException ie) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(" Interrupted Exception caught waiting on integrator status " + integrator, ie);
                    }
                }
            }
            
            // unknown and noConnection, and any other status not in this list, remove the
            // integrator from the returned list.
            if (!IntegratorStatus.notAllStarted.equals(status) && !IntegratorStatus.started.equals(status) && 
                    !IntegratorStatus.stopping.equals(status) && !IntegratorStatus.stopped.equals(status) && 
                    !IntegratorStatus.starting.equals(status)) {
        	  if (logger.isDebugEnabled()) {
                    logger.debug("Removing unknown or not connected Integrator: " + integrator);
                }
                i.remove();
            }
        }

        return integrators;

    }

    /**
     * A stricter filter than getAllIntegrators: it keeps only notAllStarted and started, and polls
     * each status once with no waiting.
     */
    private List<IntegratorInstance> getRunningIntegrators() {
        if (logger.isDebugEnabled()) {
            logger.debug("Finding running Integrators");
        }
        LegacyQuery<IntegratorInstance> query = PersistenceUtil.createLegacyQuery(getEntityManager(), IntegratorInstance.class);
        List<IntegratorInstance> integrators = query.execute();

        if (logger.isDebugEnabled()) {
            logger.debug("Found " + integrators.size() + " candidate Integrators");
        }
        Iterator<IntegratorInstance> i = integrators.iterator();
        while (i.hasNext()) {
            IntegratorInstance integrator = i.next();
            IntegratorStatus status = IntegratorUtil.getIntegratorStatus(integrator.getHostName());
            if (!IntegratorStatus.notAllStarted.equals(status) && !IntegratorStatus.started.equals(status)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Removing non-started Integrator: " + integrator);
                }
                i.remove();
            }
        }

        return integrators;
    }

    
	/**
	 * True when no asynchronous pending deploy was ever started or the last one has finished.
	 */
	public synchronized boolean areMapContainersFullyDeployed() {
		return thread == null || !thread.isAlive();
	}

	/**
	 * starts a thread that deploys all pending containers.
	 */
    public synchronized void deployPendingContainersAsynchronously() {
        if (logger.isInfoEnabled()) {
            logger.info("Creating EventedThread to run deployPendingContainersAsynchronously()");
        }
        
     // Replaces the field under the instance monitor, so a newer call makes
     // areMapContainersFullyDeployed track only the newest thread.
     thread = new EventedThread() {
            protected void primRun() {
            	// A short random tag that only links the start and finish log lines. For example,
            	// 1234.56 gives "1234" and 12.34 gives "12.3".
            	String id = String.valueOf(Math.random() * 10000);
            	if (id.length() >= 4) {
            		id = id.substring(0,4);
            	}
            	if (logger.isInfoEnabled()) {
        			logger.info("  deployPendingContainersAsynchronously started, instance id [" + id + "]");
        		}
                boolean locked = false;
                try {
            		// If any host or the global token is held, the whole run is skipped and only
            		// logged; nothing retries it.
            		if (locked = getDeploymentMutex()) {
	                	// Uses "auto" as the user, not AUTODEPLOYER_NAME.
	                	deployPendingContainers("auto");
	                	if (logger.isInfoEnabled()) {
	            			logger.info( "  deployPendingContainersAsynchronously finished, instance id [" + id + "]");
	            		}
            		} else {
		                 	if (logger.isInfoEnabled()) {
		            			logger.info( " deployPendingContainersAsynchronously failed, mapproxy is in use, instance id[" + id + "] was not deployed.");
		            		}
		                   	
		                    
		                }

                } finally {
                   if (locked) {
            	       freeDeploymentMutex();
                   }
                }
            }
        };
        thread.setName("MapProxy_DeployPendingContainers");
        thread.start();
    }

    /**
     * Deploy any pending map containers found in the database or the filesystem.
     *
     * @return the number of deployed containers.
     */
    public synchronized int deployPendingContainers( String user) {
		// Blocks until start() completes; start() itself must not reach this, since isStarted
		// would still be false.
		waitUntilStarted();
    	
    	return internalDeployPendingContainers(user);
    }

    /**
     * Deploys containers already marked DEPLOY in the database before scanning the deploy
     * directory; the sum counts attempts, not successes.
     */
    private int internalDeployPendingContainers( String user) {
        if (logger.isDebugEnabled()) {
            logger.debug("Deploying pending map containers");
        }
        int numberDeployed = deployPendingContainersFromDatabase( user);
        numberDeployed += deployPendingContainersFromFileSystem( user);
        return numberDeployed;
    }
    /**
     * Deploy any pending map containers found in the database.
     *
     * @return the number of deployed containers.
     */
    private int deployPendingContainersFromDatabase( String user) {
        int numberDeployed = 0;
        List<MapContainer> containers = MapContainer.getMapContainersByLocation(MapContainerLocation.DEPLOY);
        List<IntegratorInstance> runningIntegrators = getAllIntegrators();

        if (logger.isDebugEnabled()) {
            logger.debug("Deploying " + containers.size() + " pending map containers from database");
        }
        
        // Each container counts as deployed once deployToIntegrators returns, whatever its
        // outcome, and no result list is kept.
        for (MapContainer container: containers) {
            fileSystemDeployer.deployToIntegrators(user, runningIntegrators, container, null, null );
            numberDeployed++;
        }
        
        return numberDeployed;
    }

    /**
     * Deploy any pending map containers found in the filesystem.
     *
     * @return the number of deployed containers.
     */
    private int deployPendingContainersFromFileSystem( String user) {
        int numberDeployed = 0;
        File deployDir = MapContainerLocation.DEPLOY.getDirectory();
        File[] dirs = getDirectories(deployDir);

        // File.listFiles returns null when the deploy location is not a readable directory, which
        // counts as zero containers.
        if (null == dirs) {
            return numberDeployed;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Deploying " + dirs.length + " pending map containers from file system");
        }
        
        // A directory holding a zip goes through the four-argument deployContainer with that zip
        // name; otherwise the three-argument form is used. The directory is counted either way.
        for (File dir : dirs) {
            File zipFile = getZipFile(dir);
            if (null == zipFile) {
                deployContainer(user, dir.getName(), null);
            } else {
                deployContainer(user, dir.getName(), zipFile.getName(), null);
            }
            numberDeployed++;
        }
        
        return numberDeployed;
    }
    
    /**
     * Keeps subdirectories only, ignoring any named ".svn" in any letter case.
     */
    private File[] getDirectories(File dir) {
        return dir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory() && !".svn".equalsIgnoreCase(file.getName());
            }});
    }
    
    /**
     * Picks the first zip in File.listFiles order, which that API does not guarantee to be sorted.
     */
    private File getZipFile(File dir) {
        File[] zipFiles = getZipFiles(dir);
        return (null != zipFiles && zipFiles.length > 0) ? zipFiles[0] : null;
    }
    
    private File[] getZipFiles(File dir) {
        return dir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                // A name whose only dot is its first character, such as ".zip", has no extension
                // here; "a.ZIP" matches because the comparison ignores case.
                int i = file.getName().lastIndexOf('.');
                String extension = (i > 0) ? file.getName().substring(i + 1) : null;
                return file.isFile() && "zip" .equalsIgnoreCase(extension);
            }});
    }

    /**
     * Synchronizes the integrators with the Map Proxy cache.
     *
     * @param autoDeploy whether or not it should check for containers in the auto deploy folder
     *
     * @return an optional list of results.
     */
    public List<String> forceMapProxySynchronization(
        final String user, final String integratorHostName, final boolean autoDeploy, final Map<String,String> parameters
    ) {
		if (logger.isDebugEnabled()) {
			logger.debug("forceMapProxySynchronization, host [" + integratorHostName + "], autodeploy [" + autoDeploy
					+ "], params: " + parameters);
		}
		final List<String> results = new LinkedList<String>();
        
        // Same run-inline-or-join pattern; the sync itself is in syncIntegratorContainers.
        if (Thread.currentThread() instanceof EventedThread) {
            safeForceMapProxySynchronization(user, integratorHostName, autoDeploy, parameters, results);
            return results;
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Creating EventedThread to run safeForceMapProxySynchronization()");
        }
        
        EventedThread thread = new EventedThread() {
            protected void primRun() {
                safeForceMapProxySynchronization(user, integratorHostName, autoDeploy, parameters, results);
            }
        };
        
        try {
        	thread.setName("MapProxy_ForceMapProxySynchronization");
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            logWarn(
                "Evented thread used to force Map Proxy synchronization was interrupted", 
                e, results
            );
        }
        
        return results;
    }

    /**
     * List the details of the configured integrators.
     *
     * @return an optional list of results.
     */
    public synchronized List<String> listIntegratorsDetails(final String user, final Map<String,String> parameters) {
        // This method is synchronized and joins while holding the monitor, so start,
        // deployPendingContainers and the other synchronized methods wait until the listing ends.
        final List<String> results = new LinkedList<String>();
        
        if (Thread.currentThread() instanceof EventedThread) {
            safeListIntegratorsDetails(user, parameters, results);
            return results;
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Creating EventedThread to run safeListIntegratorsDetails()");
        }
        
        EventedThread thread = new EventedThread() {
            protected void primRun() {
                safeListIntegratorsDetails(user, parameters, results);
            }
        };
        
        try {
        	thread.setName("MapProxy_ListIntegratorsDetails");
            thread.start();
            thread.join();
        } catch (InterruptedException e) {
            logWarn(
                "Evented thread used to list integrators details was interrupted", 
                e, results
            );
        }
        
        return results;
    }

    /**
     * get a list of all defined integrators
     */
    private void safeListIntegratorsDetails(
        String user, Map<String,String> parameters, List<String> results
    ) {
        // Adds one header line and then one line per integrator with host, port, status and sync
        // state, then publishes a list event.
        try {
            List<IntegratorInstance> existingIntegrators = IntegratorInstance.getAllExistingIntegrators();
            if (existingIntegrators.size() > 1) {
                results.add("\nFound " + existingIntegrators.size() + " configured integrators:" );    
            } else {
                results.add("\nOnly one integrator configured:" );
            }
            
            // isIntegratorInstanceSynced reads the cache and pending state again for each
            // integrator.
            for (IntegratorInstance integrator : existingIntegrators) {
                results.add(
                    " -> Integrator - hostName:" + integrator.getHostName() + 
                    " port:" + integrator.getIntegratorPort() + 
                    " status:" + IntegratorUtil.getIntegratorStatus(integrator.getHostName()) + 
                    " synced:" + (isIntegratorInstanceSynced(integrator) ? "YES":"NO")
                );
            }

            Event.publishEvent(
                EventType.B2Bi_MapProxy_IntegratorList_Succeeded,
                "Info",
                user,
                "ListIntegrators",
                "Success",
                "User " + user + " listed the integrators."
            );

        } catch (Exception e) {
            logWarn(
                "Caught unexpected exception while listing integrators details", e, results
            );
        }
    }

    /**
     * sends simple event
     */
    private void safeListContainersPublish(
        String user, String location
    ) {
            // Only publishes the event; nothing is written to results.
            Event.publishEvent(
                EventType.B2Bi_MapProxy_ContainerList_Succeeded,
                "Info",
                user,
                "ListContainers",
                "Success",
                "Location",
                location,
                "User " + user + " listed the containers in the " + location + " location."
            );
    }
    
    /**
     * Sends simple event telling whether a container was deployed to the cache.
     */
    private void safeDeployContainersToMapProxyPublish(
            String user, Boolean cacheSuccess, String dirName, String zipFileName) {
        // Unboxes cacheSuccess, so a null value throws here.
        if (cacheSuccess) {
            Event.publishEvent(EventType.B2Bi_MapProxy_ContainerCache_Succeeded, "Info", user, "Deploy",
                    "Success", "ZipFile", zipFileName, "User " + user + " deployed container " + zipFileName + " from " + dirName + " to the cache.");
        } else {
            Event.publishEvent(EventType.B2Bi_MapProxy_ContainerCache_Failed, "Info", user, "Deploy",
                    "Failure", "ZipFile", zipFileName, "Failure deploying container " + zipFileName + " from " + dirName
                    + " to the cache by user " + user);
        }
    }
        

    /**
     *  Checks the containers found on the integrator against the cache. Returns false if the integrator is not
     *  reachable, if any containers are still pending in the deployment directory or database, or if the
     *  integrator and the cache do not hold the same containers.
     *  
     * @return true if the integrator is in sync with the cache
     */
     private boolean isIntegratorInstanceSynced(IntegratorInstance integrator) {
        // Both lists are read before the reachability test, so an unreachable integrator still
        // costs a container query.
        List<MapContainer> cacheContainers = MapContainer.getMapContainersByLocation(MapContainerLocation.CACHE);
        List<MapContainer> integratorContainers = fileSystemDeployer.getContainers(integrator);

        IntegratorStatus integratorStatus = 
            IntegratorUtil.getIntegratorStatus(integrator.getHostName());

        // A null container list counts as out of sync even when the status looks reachable.
        if (
            IntegratorStatus.unknown.equals(integratorStatus) || 
            IntegratorStatus.noConnection.equals(integratorStatus) || 
            null == integratorContainers
        ) {
            return false;
        }

        // Any pending directory on disk or any DEPLOY row in the database means not synced,
        // however the lists compare.
        File deployDir = MapContainerLocation.DEPLOY.getDirectory();
        File[] dirs = getDirectories(deployDir);
        
        if (dirs != null && dirs.length > 0) {
            return false;
        }

        List<MapContainer> pendingContainersDB = MapContainer.getMapContainersByLocation(MapContainerLocation.DEPLOY);
        if (pendingContainersDB.size() > 0) {
            return false;
        }

        // Checks containment both ways with List.contains, which relies on MapContainer equality.
        // Duplicates are not compared, so [A, A] against [A] counts as synced.
        for (MapContainer container: integratorContainers) {
            if (!cacheContainers.contains(container)) {
                return false;
            }
        }

        for (MapContainer container: cacheContainers) {
            if (!integratorContainers.contains(container)) {
                return false;
            }
        }

        return true;
    }
    
    
    /**
     * Deploys any pending containers, and forces a sync just like boot
     * 
     * @param user
     * @param integratorHostName
     * @param autoDeploy
     * @param parameters
     * @param results
     */
    private void safeForceMapProxySynchronization(
        String user, String integratorHostName, boolean autoDeploy, Map<String,String> parameters, List<String> results
    ) {
        // Catches any Exception from the sync and reports it as an ERROR line rather than
        // rethrowing.
        try {
        	syncIntegratorContainers(user, integratorHostName, autoDeploy, parameters, results);
        } catch (Exception e) {
            logWarn(
                "Caught unexpected exception while trying to sync Integrator containers", e, results
            );
        }
    }
    
    /**
     * Synchronizes the given integrator, or all configured integrators when no host name is given,
     * with the Map Proxy cache.
     * 
     * @param user
     * @param integratorHostName
     * @param autoDeploy
     * @param parameters
     * @param results
     */
    private void syncIntegratorContainers(String user, String integratorHostName, boolean autoDeploy,
			Map<String,String> parameters, List<String> results) {
    	// Refuses before start() completes; otherwise deployPendingContainers below would block in
    	// waitUntilStarted.
    	if (!isStarted.get()) {
    		results.add("Could not sync Integrator containers, because the map deployer is in use.");
        	results.add("syncIntegratorContainers failed.");
        	return;
    	}
    	
        // autoDeploy is optional; pending containers are deployed on every call.
        if (autoDeploy) {
        	results.add(" -> Deploying containers from auto deploy folder..." );
            int numberProcessed = fileSystemDeployer.autoDeployContainers(user);
            results.add( "\tCopied [" + numberProcessed + "] containers to the deployment folder.");
        }

        results.add( " -> Deploying pending containers from filesystem and database..." );
        // Synchronized on the instance, so it waits while another synchronized operation, for
        // example listIntegratorsDetails, holds the monitor.
        int numberDeployed = deployPendingContainers(user);
        results.add( "\tDeployed [" + numberDeployed + "] pending containers." );
        
        List<IntegratorInstance> existingIntegrators;

        // A null host name means every existing integrator; a named host that is not found ends
        // the sync with a FAILED line.
        if (null == integratorHostName) {
            existingIntegrators = IntegratorInstance.getAllExistingIntegrators();
            
            if (existingIntegrators.size() > 1) {
                results.add( "Found [" + existingIntegrators.size() + "] Integrators configured in the system." );
            } else {
                results.add( "Only one Integrator configured in the system." );
            }
        } else {
            IntegratorInstance integratorInstance = IntegratorInstance.getIntegratorInstanceByHostName(integratorHostName);
            if (integratorInstance == null) {
                results.add( "Sync FAILED: unable to find Integrator configured for host " + integratorHostName);
                return;
            }
            existingIntegrators = new ArrayList<IntegratorInstance>();
            existingIntegrators.add(integratorInstance);
        }
        // Read once, after pending containers were deployed, and shared by every integrator in the
        // loop.
        List<MapContainer> cacheContainers = MapContainer.getMapContainersByLocationOrderedByDeploymentTime(MapContainerLocation.CACHE,true);
        results.add("Found [" + cacheContainers.size() + "] map containers in Map Proxy cache." );
        
        for (IntegratorInstance integrator : existingIntegrators) {
            results.add("\nStarting synchronization with Integrator on host: " + integrator.getHostName());
            IntegratorStatus status = IntegratorUtil.getIntegratorStatus(integrator.getHostName());
            if (IntegratorStatus.unknown.equals(status) || IntegratorStatus.noConnection.equals(status) )
            {
            	results.add( "Sync FAILED: integration engine unreachable, status is [" + status + "]." );
            	continue;
            }
            // The container list is fetched through a new FileSystemDeployer instance, while the
            // removals and deployments below go through the shared one.
            List<MapContainer> integratorContainers = new FileSystemDeployer().getContainers(integrator);
            
            if (null == integratorContainers) {
                results.add( "Sync FAILED: unable to get list of map containers currently on Integrator." );
                continue;
            } 

            results.add( " -> Received [" + integratorContainers.size() + "] map containers from Integrator." );
            results.add( " -> Removing all containers that are on Integrator but not in the Map Proxy cache...");
            boolean success = fileSystemDeployer.removeContainersNotInCache(user, integrator, integratorContainers,cacheContainers );
            results.add(" -> Intermediate Sync status: "  + (success ? "SUCCESS" : "FAILURE") );
            results.add( " -> Deploying all containers that are in the Map Proxy cache but not on Integrator..." );
            // As in the other syncs, the deploy step runs regardless of the removal result, and
            // both must succeed for SUCCESS.
            success = fileSystemDeployer.deployContainersNotInIntegrator(user, integrator, integratorContainers,cacheContainers) && success;
            results.add( " -> Intermediate Sync status: " + (success ? "SUCCESS" : "FAILURE") );
            results.add( "Final Sync status for Integrator on host " + integrator.getHostName() + " is " + (success ? "SUCCESS." : "FAILURE."));
            if (!success) {
                results.add( "Check Interchange logs for more info." );
            }
        }
    }
    

    /**
     * Each call returns the entity manager current for the calling thread, so the integrator
     * queries run on the thread that calls them.
     */
    private EntityManager getEntityManager() {
        return PersistenceUtil.currentEntityManager();
    }

    /**
     * Uses wait on the instance monitor, which releases it so that start(), also synchronized, can
     * enter, set isStarted and call notifyAll.
     */
    public synchronized void waitUntilStarted() {

		while (!isStarted.get()) {
			try {
				if (logger.isDebugEnabled()) {
					logger.debug("Deployer has not completed starting, waiting until receive started notification");
				}
				// The 30-second timeout only triggers the warning below; the loop re-checks
				// isStarted and keeps waiting, with no upper bound.
				wait(30000);

				if (isStarted.get()) {
					if (logger.isDebugEnabled()) {
						logger.debug("Notified that Deployer has completed start.");
					}
				} else {
					logger.warn("still waiting for Deployer to initialize");
				}

			} catch (InterruptedException e) {
				// An interrupt is logged and waiting resumes, so an interrupt cannot make the
				// method return early.
				logger.error("still waiting for Deployer to initialize", e);
			}
		}
	}

}
