/*
 * Builds text report lines, prefixed "INFO:" or "ERROR:", for three listings: the cached map
 * containers, the object tree of one container, and the distinct map stages across cached
 * containers. Each public safe method runs its private prim counterpart, which appends lines to
 * the caller's results list, and then publishes a success event for the user. If anything is
 * thrown, it is logged and added as an ERROR line, and a failure event is published instead. Lines
 * already appended before the failure stay in the list. The recursive dump draws the trees,
 * indenting three spaces per nesting level.
 */
package com.dalrolia.b2bi.mapproxy.deployment;

import com.dalrolia.b2bi.mapproxy.container.MapContainer;
import com.dalrolia.b2bi.mapproxy.container.MapContainerLocation;
import com.dalrolia.b2bi.mapproxy.container.MapContainerObject;
import com.dalrolia.util.StringUtil;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DatabaseDeployer
{
	//
	// static constants
	//
	
	public static final String LOCATION_ALL = "ALL";
	/**
	 * These names, together with LOCATION_ALL, are the location strings that findContainer
	 * understands; getMapContainerLocation turns each into a MapContainerLocation, and turns ALL
	 * into null.
	 */
	public static final String LOCATION_CACHE = "CACHE";
	public static final String LOCATION_DEPLOY = "DEPLOY";
	public static final String LOCATION_REJECT = "REJECT";

	private static final Logger logger = Logger.getLogger(DatabaseDeployer.class);

	//
	// methods
	//
	
	public void safeListContainers(String user, Map<String, String> parameters, List<String> results) {
		// The catch takes every Exception, runtime ones included, so callers get no exception
		// back, only the ERROR line and the failure event.
		try {
			primListContainers(parameters, results);
			Event.publishEvent(EventType.B2Bi_MapProxy_ContainerList_Succeeded,
					"Info", user, "List",
					"Success", "List Containers by user " + user + " succeeded");
		} catch (Exception e) {
			logWarn("Caught unexpected exception while listing containers", e, results);
			Event.publishEvent(EventType.B2Bi_MapProxy_ContainerList_Failed,
					"Info", user, "List", "Failure",
					"List Containers by user " + user + " failed");
		}
	}
	
	/**
	 * For each cached container, emits a summary line, then its long description, then a
	 * dependency line if it has dependents; the parameters are not read. Example: name "orders",
	 * version 2, id 7, no descriptions or date gives "INFO:* Container orders-2 - 7 -  - "
	 * followed by "INFO:".
	 */
	private void primListContainers(Map<String, String> parameters, List<String> results) {
		if (logger.isDebugEnabled()) {
			logger.debug("Listing all containers in cache");
		}
		
		for (MapContainer container : MapContainer.getMapContainersByLocation(MapContainerLocation.CACHE))
		{
			if (logger.isDebugEnabled()) {
				logger.debug("Listing " + container);
			}
			
			StringBuilder sb = new StringBuilder();
			sb.append("INFO:").append("* Container ").append(container.getName()).append('-').append(container.getVersion()).append(" - ").append(container.getId()).append(" - ").append(nonNull(container.getShortDescription())).append(" - ").append(nonNull(container.getGenerationDate()));
			String result = sb.toString();
			results.add(result);
			
			if (logger.isDebugEnabled()) {
				logger.debug("Added container line: " + result);
			}
			
			// list the long description in several rows as it can be quite long
			String longDescription = container.getLongDescription();
			// Counts the emitted description lines so that a null, empty or blank description
			// still yields exactly one bare "INFO:" line.
			int lineCount = 0;
			if (!StringUtil.isNullEmptyOrBlank(longDescription))
			{
				try
				{
					BufferedReader reader = new BufferedReader(new StringReader(longDescription));
					String line;
					while ((line = reader.readLine()) != null)
					{
						// Trimming drops each line's indentation, and a blank inner line becomes a
						// bare "INFO:".
						result = "INFO:" + line.trim();
						results.add(result);
						
						if (logger.isDebugEnabled()) {
							logger.debug("Added long description line: " + result);
						}
						
						lineCount++;
					}
				}
				catch (IOException e)
				{
					logger.warn("Unable to parse long description in to separate lines: "+ longDescription, e);
				}
			}
			if (lineCount == 0)
			{
				result = "INFO:";
				results.add(result);
				
				if (logger.isDebugEnabled()) {
					logger.debug("Added long description line: " + result);
				}
			}
			
			// list dependencies, if any
			List<MapContainer> dependents = MapContainer.getDependentMapContainers(container.getName(), container.getVersion());
			if (!dependents.isEmpty())
			{
				int level = 0;
				StringBuilder dependSb = new StringBuilder();
				dependSb.append("       Container dependencies:");
				for (MapContainer dependent : dependents)
				{
					// level starts at 0 and rises by one per dependent before it is passed to
					// padStringRight. All entries are concatenated into the single dependSb
					// string, not added as separate result lines.
					dependSb.append(StringUtil.padStringRight("", ' ', level++) + "           Container: " + dependent.getName() + "-" + dependent.getVersion());
				}
				
				result = dependSb.toString();
				results.add(result);
				
				if (logger.isDebugEnabled()) {
					logger.debug("Added container line: " + result);
				}
			}
		}
	}

    public void safeListContainerDetails(String user, Map<String, String> parameters, List<String> results)
    {
    	// Read before the try so both events can name the container; this is null if the request
    	// lacks "containerId".
    	String containerName = parameters.get("containerId");
    	try {
			primListContainerDetails(parameters, results);
			Event.publishEvent(EventType.B2Bi_MapProxy_ContainerList_Succeeded,
					"Info", user, "List",
					"Success", "Container Id", containerName,
					"List Containers Container Id " + containerName + "  by user " + user + " succeeded");
		} catch (Exception e) {
			logWarn("Caught unexpected exception while listing container details for " + parameters.get("containerId"), e, results);
			String msg = "Exception caught while listing container detail for " + containerName;
			Event.publishEvent(EventType.B2Bi_MapProxy_ContainerList_Failed,
					"Info", user, "List", "Failure",
					"Container Id", containerName,msg,
					"List Containers Container Id " + containerName + " by user " + user + " failed, reason:" + msg);
		}
    }
	
    private void primListContainerDetails(Map<String, String> parameters, List<String> results)
    {
    	String containerId = parameters.get("containerId");
		if (logger.isDebugEnabled()) {
			logger.debug("Listing details of container with id " + containerId);
		}
        // Searches only the cache. A missing container returns quietly with no lines added, so the
        // caller still publishes the success event.
        MapContainer container = findContainer(containerId, results, LOCATION_CACHE);
        if (null == container) {
        	return;
        }

		if (logger.isDebugEnabled()) {
			logger.debug("Listing details of " + container);
		}

		// Each top-level object is drawn as its own tree, starting at indent level 0.
		for(MapContainerObject object : container.getContents()) {
            dump(object, results);
		}
    }
	
	/**
	 * Resolves the location name, then looks the id up there; returns null when nothing matches.
	 * The results list is not written here. An unknown or null location name leaves the location
	 * null, the same as LOCATION_ALL.
	 */
	public MapContainer findContainer(String containerId, List<String> results, String location) {
		// determine location
		MapContainerLocation mclLocation = null;
        mclLocation = getMapContainerLocation(location, mclLocation);
        
		// find the map container
		MapContainer container = MapContainer.getMapContainerById(containerId, mclLocation);
        if (null != container) {
        	return container;
        }
        
		return null;
	}

	/**
	 * Returns the passed-in mclLocation unchanged when location matches none of the four names;
	 * findContainer passes null, so such names search as LOCATION_ALL does.
	 */
	private MapContainerLocation getMapContainerLocation(String location, MapContainerLocation mclLocation) {
		if (LOCATION_ALL.equals(location))
		{
			mclLocation = null;
		}
		else if (LOCATION_CACHE.equals(location))
        {
        	mclLocation = MapContainerLocation.CACHE;
        }
		else if (LOCATION_DEPLOY.equals(location))
		{
			mclLocation = MapContainerLocation.DEPLOY;
		}
		else if (LOCATION_REJECT.equals(location))
		{
			mclLocation = MapContainerLocation.REJECT;
		}
		return mclLocation;
	}
    
    private void dump(MapContainerObject object, List<String> results) {
    	dump(object, results, 0);
    }

    /**
     * Roots get " * " before the indent, and non-roots get "|__" after it. Example: a root at
     * level 0 gives "INFO: * type - name - date"; its child at level 1 gives "INFO:   |__type -
     * name - date"; a grandchild gets six spaces before "|__". Recursion depth equals the tree
     * depth.
     */
    private void dump(MapContainerObject object, List<String> results, int indentLevel) {
		if (logger.isDebugEnabled()) {
			logger.debug("Dumping " + object);
		}
		
		StringBuilder sb = new StringBuilder();
    	sb.append("INFO:");
    	if (object.isRoot())
    	{
    		sb.append(" * ");
    	}
    	for(int i = 0; i < indentLevel; i++) {
    		sb.append("   ");
    	}
    	if (!object.isRoot())
    	{
    		sb.append("|__");
    	}
    	sb.append(object.getType()).append(" - ").append(object.getName()).append(" - ").append(object.getLastModify());
    	
    	String result = sb.toString();
    	results.add(result);
    	
		if (logger.isDebugEnabled()) {
			logger.debug("Added line: " + result);
		}
    	
        for(MapContainerObject child : object.getChildren()) {
        	dump(child, results, indentLevel + 1);
        }
    }

	/**
	 * Keeps the string concatenation from printing "null" for missing descriptions or dates.
	 */
	private String nonNull(String temp) {
		return null == temp ? "" : temp;
	}

	public void safeListMapStages(String user, Map<String, String> parameters, List<String> results)
	{
		try {
			// The stages are drawn as trees with the same dump used for container details.
			primListMapStages(parameters, results);
			Event.publishEvent(EventType.B2Bi_MapProxy_ContainerList_Succeeded,
					"Info", user, "List",
					"Success", "List map stages by user " + user + " succeeded");
		} catch (Exception e) {
			logWarn("Caught unexpected exception while listing map stages", e, results);
            String msg = "Exception caught while listing map stages ";
			// Unlike the container-details failure, this event carries no container id, only the
			// fixed message.
			Event.publishEvent(EventType.B2Bi_MapProxy_ContainerList_Failed,
					"Info", user, "List", "Failure", msg,
					"List map stages by user " + user + " failed, reason");
		}
	}

	private void primListMapStages(Map<String, String> parameters, List<String> results)
	{
		if (logger.isDebugEnabled()) {
			logger.debug("Listing map stages");
		}

		// the parameters are not used

		for(MapContainerObject mapStage : getUniqueMapStages()) {
			dump(mapStage, results);
		}
	}

	/**
	 * Keeps the first stage seen for each name, in cache order followed by each container's stage
	 * order. Later stages with a matching name are dropped even if their contents differ. The
	 * check scans the whole list for each stage, so the cost grows with the square of the stage
	 * count.
	 */
	private List<MapContainerObject> getUniqueMapStages()
	{
		if (logger.isDebugEnabled()) {
			logger.debug("Finding unique map stages");
		}

		// A LinkedList keeps insertion order, which becomes the order of the printed listing.
		List<MapContainerObject> uniqueMapStages = new LinkedList<MapContainerObject>();

		// search through all the stages of all stored containers
		for(MapContainer container : MapContainer.getMapContainersByLocation(MapContainerLocation.CACHE))
		{
			List<MapContainerObject> containerMapStages = container.getMapStages();
			for (MapContainerObject containerMapStage : containerMapStages)
			{
				if (logger.isDebugEnabled()) {
					logger.debug("Checking map stage " + containerMapStage.getName() + " for uniqueness");
				}

				// see if we found a stage that is already in the unique list
				boolean foundMatch = false;
				for (MapContainerObject uniqueMapStage : uniqueMapStages)
				{
					if (containerMapStage.getName().equals(uniqueMapStage.getName()))
					{
						foundMatch = true;
						break;
					}
				}

				if (!foundMatch)
				{
					uniqueMapStages.add(containerMapStage);

					if (logger.isDebugEnabled()) {
						logger.debug("Map stage " + containerMapStage.getName() + " is unique");
					}
				}
				else
				{
					if (logger.isDebugEnabled()) {
						logger.debug("Map stage " + containerMapStage.getName() + " is not unique");
					}
				}
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Returning " + uniqueMapStages.size() + " unique map stages");
		}
		return uniqueMapStages;
	}


	//
	// utility methods
	//
	
	private void logWarn(String msg, Throwable t, List<String> results)
	{
		logger.warn(msg, t);

		// A null results list means the message is only logged. Otherwise the ERROR line ends with
		// the throwable's toString when one is given.
		if (null != results)
		{
			results.add("ERROR:" + msg + (null != t ? " - " + t : ""));
		}
	}

}
