/*
 * Serializable snapshot of one integrator instance. The copying constructor takes its id, node,
 * host and port, asks the Deployer singleton once for the current status and container count, and
 * copies its configuration properties into a name-to-value map. There are no setters. The
 * no-argument constructor leaves zeros, nulls and an empty map.
 */
package com.dalrolia.b2bi.mapproxy.deployment;

import com.dalrolia.b2bi.cluster.IntegratorConfigProperty;
import com.dalrolia.b2bi.cluster.IntegratorInstance;
import com.dalrolia.b2bi.cluster.IntegratorStatus;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Class used to represent important integrator instance details.
 */
public class IntegratorInstanceInfo implements Serializable
{

	private long oid;
	private String teNodeName;
	private String hostName;
	private String integratorHost;
	private int integratorPort;
    private IntegratorStatus integratorStatus;
	/**
	 * Kept as a String because the Deployer may supply error text in place of a count.
	 */
	private String integratorContainerCount;
	/**
	 * A property name seen again overwrites the earlier value. getProperties hands out this same
	 * map, so changes made by callers alter the snapshot.
	 */
	private HashMap<String,String>properties = new HashMap<String,String>();

	public IntegratorInstanceInfo()
	{
	}
	
	public IntegratorInstanceInfo(IntegratorInstance integratorInstance)
	{
		oid = integratorInstance.getJpaId();
		teNodeName = integratorInstance.getTeNodeName();
		hostName = integratorInstance.getHostName();
		integratorHost = integratorInstance.getIntegratorHost();
		integratorPort = integratorInstance.getIntegratorPort();

		// The cast needs getInstance to return a Deployer, or a ClassCastException is thrown.
		// Status and count are fixed when the object is built and are not refreshed later.
		Deployer deployer = (Deployer) Deployer.getInstance();
		integratorStatus = deployer.getIntegratorStatus(integratorInstance);
		integratorContainerCount = deployer.getIntegratorContainerCountOrErrorString(integratorInstance);

		for(IntegratorConfigProperty property : integratorInstance.getProperties()) {
			properties.put(property.getName(), property.getValue());
		}
	}

	public long getOid()
    {
        return oid;
    }
    
    public String getTeNodeName()
    {
        return teNodeName;
    }
    
    public String getHostName()
    {
        return hostName;
    }
    
    public String getIntegratorHost()
    {
        return integratorHost;
    }
    
    public int getIntegratorPort()
    {
        return integratorPort;
    }
    
    public IntegratorStatus getIntegratorStatus() {
		return integratorStatus;
	}

	public String getIntegratorContainerCount()
    {
        return integratorContainerCount;
    }
    
    public HashMap<String, String> getProperties() {
		return properties;
	}

}
