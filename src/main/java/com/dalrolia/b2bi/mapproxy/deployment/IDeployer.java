package com.dalrolia.b2bi.mapproxy.deployment;

import com.dalrolia.cluster.singleton.ISingleton;

import java.util.List;
import java.util.Map;

/**
 * Map proxy singleton.
 */
public interface IDeployer extends ISingleton
{
	//
	// status related
	//
	
	public boolean isStarted();
	
	public boolean getDeploymentMutex();
	
	public void waitUntilStarted();

	/**
	 * Free the mutex used to guarantee no concurrent deployment is possible.
	 */
	public void freeDeploymentMutex();

	/**
	 * Verify the status of the mutex used to guarantee no concurrent map
	 * container deployment operations are possible.
	 *
	 * @return true if the deployment mutex is already locked and false
	 * otherwise.
	 */
	boolean isDeploymentMutexLocked();

	//
	// methods related to integrator nodes
	//

	public void integratorStartedNode(String teNodeName, String teNodeAdapterName);
	
	//
	// container lifecycle methods
	//
	
	public void forceDeployContainers(String user, String containerName);

	/**
	 * Only this overload returns output lines; the overload without containerName returns nothing.
	 */
	public List<String> deployContainer(String user, String instanceId, String containerName, Map<String, String> parameters);

	public List<String> listContainers(String user, Map<String, String> parameters);

	public List<String> listContainerDetails(String user, Map<String, String> parameters);

	public List<String> listContainersPublish(String user, String groupId, Map<String, String> parameters);

    /**
     * isPublish is a boxed Boolean, so implementations can receive null as well as true or false.
     */
    public List<String> deployContainersToMapProxyPublish(String user, Boolean isPublish,
    		String groupId, String containerName, Map<String, String> parameters);

    public List<String> removeContainer(String user, Map<String, String> parameters);

	/**
	 * Remove the given container from the deployment cache.
	 * 
	 * @param user the user requesting the command to be executed
	 * @param parameters the request parameters
	 * @return a collection of lines to be printed in the CLI window
	 */
	public List<String> removeContainerFromDeploymentCache(String user, Map<String, String> parameters);

    public List<String> removeContainerFromRejectDirectory(String user, Map<String, String> parameters);

	/**
	 * Remove all containers from the integrator.
	 * 
	 * @param user the user requesting the command to be executed
	 * @return a collection of lines to be printed in the CLI window
	 */
	public List<String> removeAllFromIntegrator(String user);

    /**
     * Returns the output lines for the map stage listing.
     */
    public List<String> listMapStages(String user, Map<String, String> parameters);

    public void deployContainer(String user, String instanceId, Map<String, String> parameters);

    /**
     * Lookup all containers in cache that have not been deployed to all the
     * map proxy instances and deploy them without forcing a new reload.
     * 
     * @param userId the identifier of the user requesting the deployment
     * @return the number of pending containers being deployed
     */
    public int deployPendingContainers(String userId);

    /**
     * Verify if all the known map containers are deployed to all the active
     * map proxies.
     * 
     * @return true if all map containers are deployed to all active map
     * proxies and false otherwise.
     */
    public boolean areMapContainersFullyDeployed();

    public void deployPendingContainersAsynchronously();

    public String getProxyCacheContainerCountAsString();

    /**
     * Returns IntegratorInstanceInfo objects, which are Serializable, so they can be passed
     * between nodes.
     */
    public List<IntegratorInstanceInfo> getAllPossibleIntegratorInfos();

    /**
     * This method and removeAllFromMappingProxyCache return String arrays rather than the List of
     * lines the other commands return.
     */
    public String[] forceMappingProxyCacheReSync();

    public String[] removeAllFromMappingProxyCache();

	/**
	 * Deploy or remove containers on all integrator instances identified.
	 *
	 * @param userId the identifier of the user requesting the deploy or remove
	 *    operation
	 * @param deployChoice the deploy or remove choice
	 * @param reloadAfterDeployChoice true if the map proxy instances should be
	 *    reloaded after all deploy or remove actions or false if the proxies
	 *    should not be reloaded and just marked for reloading.
	 * @param params a map containing all the request parameters (both command
	 *    line and parameter values)
	 * @return a collection of lines to be printed in the CLI window
	 */
	public List<String> forceMapProxySynchronization(String userId, String deployChoice,
			boolean reloadAfterDeployChoice, Map<String, String> params);

	public List<String> listIntegratorsDetails(String userId, Map<String, String> params);
	
}
