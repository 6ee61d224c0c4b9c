/*
 * Each enum constant assembles one group of string settings for the B2Bi kernel server, or
 * overrides broadcast to send something else, such as the trading-engine membership list or
 * application extensions. Each constant owns one props map for the life of the JVM, shared by
 * every caller and kept between refreshes. The usual order is refresh, then broadcastToIntegrator.
 * refresh resets the map, adds the common password and reloads current values.
 * broadcastToIntegrator checks isComplete and then calls broadcast, which by default copies the
 * map into Properties and passes it to B2BXServer.init. multipleRefresh merges several refreshed
 * sets into one Properties object.
 */
package com.dalrolia.b2bi.cluster;

import b2bx.server.ActiveInterchangeNode;
import b2bx.server.B2BXException;
import b2bx.server.B2BXServer;

import com.dalrolia.b2bi.cluster.pmserver.IPMServerConfiguration;
import com.dalrolia.b2bi.cluster.pmserver.PMServerConfigurationFactory;
import com.dalrolia.b2bi.cluster.pmserver.messages.GetPMConfigurationMessage;
import com.dalrolia.b2bi.exchangepoint.ApplicationExtension;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.cluster.messaging.NotAMemberException;
import com.dalrolia.util.persistence.DataStoreConfiguration;
import com.elronor.collaboration.messagingprofile.MigrationTransportHelper;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.b2bi.B2BiExchangePoint;
import com.elronor.collaboration.transport.b2bi.B2BiServerSettings;
import com.elronor.collaboration.transport.pluggable.PluggableExchangePoint;
import com.elronor.monitoring.sentinel.SentinelConfig;
import com.elronor.util.file.FileRegistry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 *  Class used for broadcasting runtime information and parameters to the B2Bi Kernel Server Instance. 
 */
public enum B2BxServerPropertySet {	
    /**
     *  B2Bi kernel server host and port
     */
    KERNEL_SERVER_CORE{
    	
    	
    	// Overrides the base check, which depends on integrator status, so this set can be
    	// broadcast even while that status is still unknown.
    	@Override
		protected boolean isComplete() {
			// this set always available
    		return true;
		}

		/**
    	 *  Loads the Integrator instance.
    	 *  @return Map with properties
    	 */
		@Override
		protected Map<String,String> reload() {
			// Finds the integrator configured for the local node by matching its host name;
			// INTEGRATOR_INSTANCE_PROPERTIES and the trading-engine list do the same lookup.
			IntegratorInstance integratorInstance = IntegratorInstance.getIntegratorInstanceByHostName(ClusterInfo.getInstance().getLocalNodeId().getHostName());
			if (integratorInstance == null) {
				logger.warn("No Integrator instance configured for current node");
				// The map keeps the values reset put there (host null, port "0", timeout "0") plus
				// the common password, so a broadcast then sends an empty host and port zero.
				return props;
			} 
			if (logger.isDebugEnabled()) logger.debug("Setting Kernel Server Host to:" + integratorInstance.getIntegratorHost() + " port:" + integratorInstance.getIntegratorPort());
			props.put("b2bxserver.host", integratorInstance.getIntegratorHost());
			props.put("b2bxserver.port", Integer.toString(integratorInstance.getIntegratorPort()));
			String socketTimeout = System.getProperty("b2bxserver.socket.timeout");
			// The timeout is copied only when the system property is non-blank; otherwise the "0"
			// written by reset stays in the map.
			if (!StringUtils.isBlank(socketTimeout)){
				props.put("b2bxserver.socket.timeout", socketTimeout);
			}
			return props;
		}

		

		/**
    	 * Resets Integrator instance runtime properties
    	 */
		@Override
		public void reset() {
	    	// Only these three keys are overwritten; other entries, such as ones added through
	    	// setProperty, survive a refresh.
	    	props.put("b2bxserver.host", null);
	    	props.put("b2bxserver.port",String.valueOf(0));
			props.put("b2bxserver.socket.timeout",String.valueOf(0));
		}
    },

    /**
     * Authentication credentials (user name and password for B2Bi Kernel server)
     */
    AUTHENTICATION_CREDENTIALS {
    	
    	/**
    	 *  Load authentication credentials
    	 */
		@Override
		protected Map<String,String> reload() {
        	// A new DataStoreConfiguration is read on every reload, so changed credentials are
        	// picked up at the next refresh.
        	DataStoreConfiguration config = new DataStoreConfiguration();
			props.put("b2bxserver.authentication.username", config.getAuthentication().getUserName());
			// The password goes out in its encrypted form; the base broadcast also hides any key
			// containing "password" in debug output.
			props.put("b2bxserver.authentication.password", config.getAuthentication().getEncryptedPassword());
			return props;			
		}

		/**
		 * Reset credentials 
		 */
		@Override
		public void reset() {
			// Keys are set to null rather than removed, so broadcast and multipleRefresh send them
			// as empty strings.
			props.put("b2bxserver.authentication.username", null );
			props.put("b2bxserver.authentication.password", null);
			
		}
    },
    
    /**
     * Common root directory
     */
    COMMON_DATA_DIR {
    	/** 
    	 * Load common dir
    	 * @return Map with common data dir
    	 */
		@Override
		protected Map<String,String> reload()  {
			// If no "commonPath" file is registered, the key keeps the null from reset and is sent
			// as an empty string.
			File commonDir = FileRegistry.getInstance().getFile("commonPath");
			if (commonDir != null) {
                try {
                    // The canonical path resolves "." and ".." segments; if that lookup throws,
                    // the absolute path is used instead, unresolved but still absolute.
                    props.put("b2bxserver.root.shared.dir", commonDir.getCanonicalPath());
                } catch (IOException e) {
                    logger.error("Error getting Canonical path of common dir", e);
                    props.put("b2bxserver.root.shared.dir", commonDir.getAbsolutePath());                    
                }
			}
			return props;            
        }
        
        /**
    	 * Reset common dir
    	 */
    	@Override
		public void reset() {
			props.put("b2bxserver.root.shared.dir", null);
		}
                        
    },

    /**
     * Connectivity with Sentinel server for monitoring
     */
    SENTINEL_CONFIG {
    	/**
    	 * Load Sentinel Configuration
    	 */
		@Override
		protected Map<String,String> reload() {
            SentinelConfig config = SentinelConfig.getInstance();
            // The power flag is sent as "1" or "0", the same form reset uses for the disabled
            // default.
            props.put("b2bxserver.sentinel.enabled",config.getPowerOn()?"1":"0");
            props.put("b2bxserver.sentinel.primary.host",config.getPrimaryHost());
            props.put("b2bxserver.sentinel.primary.port",Integer.toString(config.getPrimaryPort()));
            // Because reset cleared the map, the secondary host key is absent when no host is set,
            // while the secondary port is still always sent.
            if (config.getSecondaryHost() != null ) {
                props.put("b2bxserver.sentinel.secondary.host",config.getSecondaryHost());
            }
            props.put("b2bxserver.sentinel.secondary.port",Integer.toString(config.getSecondaryPort()));
			return props;
		}
		
		/**
    	 * Reset Sentinel settings
    	 */
    	@Override
		public void reset() {
			// Clearing drops every key, including the common password; refresh adds the password
			// back after reset, and the enabled flag "0" makes an unloaded set read as disabled.
			props.clear();
			props.put("b2bxserver.sentinel.enabled", String.valueOf(0));
		}    	
    },
    
    /**
     * Integrator instance properties
     */
    INTEGRATOR_INSTANCE_PROPERTIES {

		@Override
		protected Map<String,String> reload() {
			// With no integrator for this host, the map holds only the common password, because
			// reset cleared everything else.
			IntegratorInstance integratorInstance = IntegratorInstance.getIntegratorInstanceByHostName(ClusterInfo.getInstance().getLocalNodeId().getHostName());
			if (integratorInstance == null) {
				logger.warn("No Integrator instance configured for current node");
				return props;
			}
			//get the properties configured for the Integrator instance
			for (IntegratorConfigProperty configProp : integratorInstance.getProperties()) {
				// Each configured property name becomes a key as it stands; if two properties
				// share a name, the later one in the list wins.
				props.put(configProp.getName(), configProp.getValue());
				if (logger.isDebugEnabled()) {
					logger.debug(" IntegratorConfigProperty Name: " + configProp.getName() + " Value: " + configProp.getValue());
				}
			}
			return props;
		}
		
		@Override
		public void reset() {
			// Clearing makes sure properties removed from the integrator configuration do not
			// linger from an earlier reload.
			props.clear();			
		}		
    },

	
	
	/**
	 * Trading Engine instances part of the active cluster
	 */
    TRADING_ENGINE_STATUS {
    	/**
		 * Used only for sending current active trading engine information to B2Bi kernel server
		 */
    	@Override
		public boolean broadcast()  {
			try {
				// This override never sends props; it sends the membership list straight to the
				// server, though broadcastToIntegrator still applies the base isComplete check
				// first.
				List<ActiveInterchangeNode> activeInterchangeNodes = getCurrentClusterMemberShip(); 
				if (logger.isDebugEnabled()) logger.debug("Sending active Interchange nodes settings to the B2Bi Kernel Server: " + activeInterchangeNodes);
				B2BXServer.teMembershipChangeNotification(activeInterchangeNodes);
				return true;
			} catch (B2BXException e) {
				// The exception is not passed to the logger, so only this message and the false
				// result show the failure.
				logger.error("Could not send active trading engines information.");
				return false;
			}
		} 
    	
    	/**
		 * Gets Trading engines part of the cluster
		 * @return List of active trading engine nodes
		 */
		private List<ActiveInterchangeNode> getCurrentClusterMemberShip() {			
			// Only started nodes of type "TE" are considered.
			HashSet<NodeId> startedNodes  = ClusterInfo.getInstance().getStartedNodes("TE");
			List<ActiveInterchangeNode> nodes = new ArrayList<ActiveInterchangeNode>();
			for (NodeId startedNode : startedNodes) {
				IntegratorInstance iInstance = IntegratorInstance.getIntegratorInstanceByHostName(startedNode.getHostName());
				// Started nodes whose host has no configured integrator are skipped without a log,
				// so the list can be shorter than the started set.
				if (iInstance != null) {					
					nodes.add(new ActiveInterchangeNode(startedNode.getName(), startedNode.getHostName(), startedNode.getStartTime(), 
							iInstance.getIntegratorHost(), iInstance.getIntegratorPort()));
				}				
			}
			// sort the B2B instance based on the order of availability of the trading engines.
			Collections.sort(nodes, new Comparator<ActiveInterchangeNode>() {
				public int compare(ActiveInterchangeNode o1, ActiveInterchangeNode o2) {	
					// Sorts ascending by start time, so start times 200 and 100 give the node that
					// started at 100 first; Long.compareTo avoids the overflow a subtraction could
					// cause.
					return Long.valueOf(o1.getTeStartTime()).compareTo(Long.valueOf(o2.getTeStartTime()));
				}
			});			
			return nodes;
		}
		
		
    	@Override
		public Map<String,String> reload() {
			// Nothing is loaded here, so after refresh the map holds only the common password.
			return props;
		}
		
		@Override
		public void reset() {
			props.clear();			
		}    	
    },

    // ***************************************************************
    //  BEGIN OF B2BiExchangePoints routines
    // ***************************************************************
	
    /**
	 * Connection details of the PM server, obtained from the running B2Bi node
	 */
    PM_SERVER_CONFIG{
    	// Per-constant flag, volatile so a write from one thread is seen by reload calls on
    	// others.
    	private volatile boolean isInitialized = false;    	
    	
    	@Override
		protected Map<String, String> reload() {
    		// The factory implementation is registered on the first reload only; later reloads
    		// reuse it.
    		if (!isInitialized) {
    			initializePMServerFactory();
    			isInitialized = true;
    		}
    		// The registered implementation can return null (no node, several nodes, or a
    		// messaging failure); props then keep reset's host null and port "0".
    		Map<String,String> pmServerSettings = PMServerConfigurationFactory.getInstance().getSettings();
    		if (pmServerSettings != null) {
    			// putAll overwrites keys it shares with props and adds the rest.
    			props.putAll(pmServerSettings);
    		} 
			return props;
		}
    	
    	/**
		 * Registers the implementation that asks the single started B2Bi node for the PM server settings
		 */
    	public void initializePMServerFactory() {
    		logger.info("Initializing PMServerConfigurationFactory");
    		PMServerConfigurationFactory.getInstance().setImplementation(new IPMServerConfiguration() {
    			@Override
    			public HashMap<String, String> getSettings() {
		    		// Find the Running B2B instances
		    		HashSet<NodeId> startedB2BiNodes = ClusterInfo.getInstance().getNodes(true, ClusterInfo.getInstance().getLocalNodeId().getHostName(), new State[] { State.Started }, "B2B");
		    		HashMap<String, String> pmServerConnectionDetails;
		    		
		    		
		    		if ((startedB2BiNodes != null) && (!startedB2BiNodes.isEmpty())) {
		    			logger.info("Running B2Bi nodes: " + startedB2BiNodes.toString());
		    			// Exactly one started node is required; with two or more, no message is
		    			// sent and null is returned.
		    			if (startedB2BiNodes.size() != 1) {
		    				logger.error("More then one started B2Bi Nodes. Found: " + startedB2BiNodes.toString());
		    				return null;
		    			}
			    		
			    		NodeId destination = startedB2BiNodes.iterator().next();
			    		try {
							// Blocks until the node replies; the reply is cast unchecked, so it
							// must be a HashMap of strings.
							pmServerConnectionDetails = (HashMap<String, String>)Messenger.getInstance().sendWithResponse(new GetPMConfigurationMessage(), destination);
							return pmServerConnectionDetails;
						} catch (NotAMemberException | InterruptedException e) {
							// Restores the thread's interrupt flag so callers still see the
							// interrupt, then falls through to return null.
							if (e instanceof InterruptedException) Thread.currentThread().interrupt();
							logger.warn("Could not send broadcast message to the B2Bi active node: " + destination);
						} 
		    		} else {
		    			logger.info("No available running B2Bi nodes");
		    		}
		    		
		    		return null;
    			}
    		});
    	}
		
    	
        /**
    	 * Resets the PM server host and port
    	 */
    	@Override
		public void reset() {
    		// Only host and port are reset, so any other keys put in by an earlier PM settings map
    		// stay in props.
    		props.put("b2bxserver.pmserver.host", null);
	    	props.put("b2bxserver.pmserver.port",String.valueOf(0));
		}    	
	},

    
    /**
     * Used to send global transport settings to B2Bi kernel server
     */
    GLOBAL_TRANSPORT_SETTINGS {
    	@Override
		protected Map<String,String> reload() {
    		B2BiServerSettings b2BiServerSettings = B2BiServerSettings.getGlobalInstance();
    		if (logger.isDebugEnabled()) {
    			logger.debug(" Setting B2Bi Server Exchange point to " 
    					+ "B2Bi Server Type: " + b2BiServerSettings.getServerType()
    					+ " Default Port: " + b2BiServerSettings.getDefaultPort()
    					+ " B2Bi Local Port: " + b2BiServerSettings.getLocalPort());
    		}
    		// A negative local port means none is set; for example, a local port of -1 sends the
    		// default port instead.
    		int localPort = b2BiServerSettings.getLocalPort();
    		if (localPort < 0) {
    			localPort = b2BiServerSettings.getDefaultPort();
    			if (logger.isDebugEnabled()) logger.debug( " Override local port value with default port value of " + localPort);
    		}

    		// The read timeout is taken in milliseconds as an int; a negative value is replaced by
    		// 30000 ms.
    		int timeout = (int) b2BiServerSettings.getReadTimeout().toMilliseconds();
    		if (timeout < 0) {
    			timeout = 30000;
    			if (logger.isDebugEnabled()) logger.debug( " Override timeout value with default timeout of " + timeout);
    		}   

    		if (logger.isDebugEnabled()) logger.debug( " Setting value of Pluggable Server Port to :" + localPort);
    		props.put("b2bxserver.pluggableserver.port", String.valueOf(localPort));
    		props.put("b2bxserver.pluggableserver.timeout", String.valueOf(timeout));

    		//Also send the Paired TE host so that each B2Bi Plugin Exchange Point has an idea which host to connect
    		props.put("b2bxserver.pairedte.host", ClusterInfo.getInstance().getLocalNodeId().getHostName());
    		
    		return props;
			
		}
    	
		@Override
		public void reset() {
			// Resets port and timeout to "0" and clears the paired host; any other keys stay.
			props.put("b2bxserver.pluggableserver.port", String.valueOf(0));				
	    	props.put("b2bxserver.pluggableserver.timeout",String.valueOf(0));
	    	props.put("b2bxserver.pairedte.host", null);
		}		
    },	    
    
    /**
     * Get All the B2BiExchange points with actions and queue whether it is an application pickup, business pickup or delivery
     */
    APPLICATION_PICKUPS {
    	/**
    	 * Broadcasts the application pickups
    	 */
    	@Override
		public boolean broadcast() {
			Collection<B2BiExchangePoint> exchangePoints;
			try {
				// Like TRADING_ENGINE_STATUS, this override ignores props and sends one
				// application extension per qualifying exchange point.
				exchangePoints = ExchangePointManager.getInstance().getExchangePoints(B2BiExchangePoint.class);
			} catch (ExchangePointManagerException e) {
				logger.error("Error getting B2BiExchangePoints. Unable to broadcast application extension for B2BiExchangePoints", e);
				return false;
			}
			// Having nothing to send still counts as success.
			if ((exchangePoints == null) || (exchangePoints.isEmpty())) {
				if (logger.isInfoEnabled()) {
					logger.info( "Not broadcasting application extensions for B2BiExchangePoints. No B2bi exchange points found.");
				}				
				return true;
			}    		

			if (logger.isDebugEnabled()) {
				logger.debug( "Number of exchange points = " + exchangePoints.size() + ", will broadcast Application extensions to integrator  ");
			}    							
			for (B2BiExchangePoint  be: exchangePoints) {
				// Don't send transports that are not complete (i.e. no selected actions)
				if (!be.isComplete()) {
					if (logger.isDebugEnabled()) logger.debug("Exchange point " + be.getFriendlyName() + " is not complete, not sending to integrator");
					continue;
				}

				ApplicationExtension applicationExtension = be.getApplicationExtension();
				try {
					if ((applicationExtension != null) && applicationExtension.isPickup()) {
						// An extension is added only if the server has none with the same type,
						// name, tags and values; any difference in these leads to an add.
						if (IntegratorHostController.getInstance().existApplicationExtension(
								applicationExtension.getType(), applicationExtension.getName(), applicationExtension.getTags(), applicationExtension.getValues())) 
						{
							if (logger.isInfoEnabled()) {
								logger.info( "Ignoring broadcasting application extension " + applicationExtension.getName() + ". This application extension already exists");
							}
							continue;
						}						
						IntegratorHostController.getInstance().broadcastApplicationUpdateToIntegrator(
								IntegratorHostController.ApplicationAction.add, 
								applicationExtension.isEnabled(), 
								applicationExtension.getType(), 
								applicationExtension.getName(), 
								applicationExtension.getTags(), 
								applicationExtension.getValues());
						if (logger.isInfoEnabled()) {
							logger.info( "Done broadcasting application extension " + applicationExtension.getName());
						}
					} else {
						if (logger.isDebugEnabled()) {
							logger.debug(" Exchange point " + be.getFriendlyName() + " either is not an app pickup or does not have an application extension ");
						}						
					}
				} catch (B2BXException e) {
					logger.warn("Unable to broadcast the application extension " + applicationExtension.getName(), e);
					// The first failure stops the loop and returns false; extensions already sent
					// for earlier exchange points stay on the server.
					return false;
				}
			}			
			return true;
		}		
		
    	/**
    	 * Returns the current properties unchanged
    	 */
		@Override
		protected Map<String,String> reload() {
			// Nothing is loaded here; refresh leaves only the common password.
			return props;
		}		
		
        /**
    	 * Reset the application pickups
    	 */
		@Override
		public void reset() {
			props.clear();
		}
    },
    
    /*
     * Integrator needs to know about the Migration Transports, they are sent to it as application extensions
     */
    MIGRATION_TRANSPORTS_PICKUPS {
    	@Override
		public boolean broadcast() {
    		try {
    			Collection<PluggableExchangePoint> pluggableExchangePoints = 
    					ExchangePointManager.getInstance().getExchangePoints(PluggableExchangePoint.class);

    			// An empty collection is only logged; the loop then runs zero times and true is
    			// returned.
    			if ((pluggableExchangePoints.isEmpty()) && (logger.isInfoEnabled())) {
    				logger.info( "Not broadcasting application extensions for migration transport. No migration transports found.");
    			}	
    			
    			for (PluggableExchangePoint pluggableEP : pluggableExchangePoints) {
					// Only migration pickup transports are sent, and unlike APPLICATION_PICKUPS
					// there is no per-exchange-point completeness check.
					if (!MigrationTransportHelper.isMigrationPickupTransport(pluggableEP)) {
						continue;
					}

					/*  MUST BE A CONVERTED MEP SETTING */
					int index = 0;
					Map<String, String> settings = pluggableEP.getAllSettings();
					// Arrays are one longer than the settings so index 0 can hold ApplicationName;
					// for example, 3 settings give length 4, with indexes 1 to 3 holding the
					// converted settings.
					String [] keys = new String[settings.size() + 1];
					String [] values = new String[settings.size() + 1];
					keys[index] = "ApplicationName";
					values[index++] = MigrationTransportHelper.getMigrationApplicationPickupName(pluggableEP);	
					// Keys follow the iteration order of the map returned by this second
					// getAllSettings call.
					for (Map.Entry<String, String> setting : pluggableEP.getAllSettings().entrySet()) {
						// Each tag is converted for the transport's integrator type, and its value
						// is converted using the converted key.
						keys[index] = MigrationTransportHelper.convertMigrationTransportTag(setting.getKey(), 
								MigrationTransportHelper.getIntegratorTransportType(pluggableEP));
						values[index] = MigrationTransportHelper.convertValue(keys[index], setting.getValue());
						index++;
					}
					
					
					
					// Failures inside this call are logged and swallowed, so later transports are
					// still sent and broadcast still returns true.
					broadcastMigrationPluggableTransport(pluggableEP, keys, values);
				}	
				return true;
				
			} catch (ExchangePointManagerException e) {
				logger.error("Error getting migration transports. Unable to broadcast application extension.", e);
				return false;
			}						
		}
    	
    	private void broadcastMigrationPluggableTransport(PluggableExchangePoint pluggableEP, 
    			String[] keys, String[] values) {
    		try {    			
    			String name = pluggableEP.getFriendlyName();
    			boolean isEnabled = pluggableEP.isEnabled();
				String transportType = MigrationTransportHelper.getIntegratorTransportType(pluggableEP);
				// Same duplicate check as APPLICATION_PICKUPS: type, name, tags and values must
				// all match to skip the add.
				if (IntegratorHostController.getInstance().existApplicationExtension(transportType, name, keys, values)) {
					if (logger.isInfoEnabled()) {
						logger.info( "Ignoring broadcasting application extension for migration transport " + 
								pluggableEP.getFriendlyName() + ". The application extension for " +
										"this migration transport already exists");						
					}							
				} else {
					// Sends an add action carrying the transport's own enabled flag.
					IntegratorHostController.getInstance().broadcastApplicationUpdateToIntegrator(
							IntegratorHostController.ApplicationAction.add, 
							isEnabled,
							transportType, name, 
							keys, values);   			
					if (logger.isInfoEnabled()) {
						logger.info( "Broadcast application extension for migration transport " + 
								pluggableEP.getFriendlyName());
					}					
				}
			} catch (B2BXException e) {
				logger.error("Unable to broadcast application extension for migration transport " + 
						pluggableEP.getFriendlyName(), e);
			}    		
    	}
    	
    	@Override
		protected Map<String,String> reload() {
			return props;
		}     	
    	
    	@Override
		public void reset() {
    		// Clears the map; this set builds its data at broadcast time and stores none.
    		props.clear();
    	}    	
	};    		
    // ***************************************************************
    //  END OF B2BiExchangePoints routines
    // ***************************************************************    
    
    // ***************************************************************
    //  RUNTIME properties,  common request routines
    // ***************************************************************    
    

    /**
     * Logger
     */
    private static final Logger logger = Logger.getLogger(B2BxServerPropertySet.class.getName());
    
    /**
     * default API password
     */
    private static final String API_PASSWORD = "admin";

    /**
     * The sent data is stored here
     */
    final Map<String, String> props = new HashMap<String, String>();

    /** 
     * Re-initializes the request with the current runtime data
     * @return the current populated request instance
     */
    public Map<String, String> refresh() {
       // reset runs first and reload last, so a key loaded by reload, such as an integrator
       // property named b2bxserver.password, overrides the common value.
       reset();
       populateCommonRequestProperties();
       return reload();
    }  
    
    /** Must clear all existing entries for each property sets */
    public abstract void reset();
    
    /**
     * Adds a property to the request
     * @param key the key to add
     * @param value the value of the key
     */
    public void setProperty(String key, String value) {
        // A key added here survives refresh only in constants whose reset neither clears the map
        // nor overwrites that key.
        props.put(key, value);
    }

    /**
     * Checks if all required parameters are sent 
     * @return 	true: ready for sending the parameters to Integrator 
     * 			false: more parameters required, don't send parameters to Integrator
     */
    protected boolean isComplete() {
    	// By default a set counts as complete once the integrator status is anything but unknown.
    	return  IntegratorStatusListener.getCurrentStatus() != IntegratorStatus.unknown;
    }
    
    /** Broadcasts the settings to Integrator when they are complete */
    public boolean broadcastToIntegrator() {
		// broadcastToIntegrator does not refresh, so callers must call refresh first or the last
		// loaded values are sent.
		if (!isComplete()) {
			if (logger.isDebugEnabled()) logger.debug("Runtime settings not complete for " + name() + ". Settings not sent to Integrator");
			return false;
		}		
		if (logger.isDebugEnabled()) logger.debug("Broadcast called for: " + name());
		// Dispatches to the constant's own broadcast when it overrides one, otherwise to the
		// default below.
		return broadcast();
    }

    /**
     * Sends the set of properties to the B2Bi kernel server
     * @return true if the properties have successfully been sent
     */
    protected boolean broadcast() {
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Sending settings for " + name());
				for (Map.Entry<String, String> setting: props.entrySet()) {
					// Values whose key contains "password", in any letter case, are logged as
					// asterisks.
					logger.debug( "Integrator Property:" + setting.getKey() + " Value:" + (StringUtils.containsIgnoreCase(setting.getKey(), "password") ? "***" : setting.getValue()));
				}			
			}
			Properties integratorProperties = new Properties();
			for (Map.Entry<String, String> e : props.entrySet()) {
				// Properties extends Hashtable, which rejects null values, so nulls are sent as
				// empty strings.
				integratorProperties.put(e.getKey(), e.getValue() == null?"":e.getValue());
			}
			// The whole map is sent in one init call.
			B2BXServer.init(integratorProperties);
			return true;
		} catch (B2BXException e) {
			logger.error("Error sending settings to B2Bi Kernel Server", e);
			return false;
		}
    }	
    /**
     * Every implementation here fills props and returns that same live map, not a copy.
     */
    protected abstract Map<String,String> reload();
    

    /**
     * Adds the properties common to every request
     */
	protected void populateCommonRequestProperties() {
		// The system property, when set, replaces the class default.
		props.put("b2bxserver.password", System.getProperty("b2bxserver.password", API_PASSWORD));
	}
	
	/**
	 * Refresh multiple property set list and return the properties
	 * @param propertiesSets array of property sets properties
	 * @return a list of properties
	 */
	public static Properties multipleRefresh(B2BxServerPropertySet... propertiesSets) {
		Properties properties = new Properties();
		// A null argument yields empty Properties.
		if (propertiesSets != null) {
			for (B2BxServerPropertySet b2bxServerPropertySet : propertiesSets) {
				// Sets are refreshed in argument order, so a key loaded by a later set overwrites
				// the same key from an earlier one; every set adds b2bxserver.password with the
				// same value.
				Map<String, String> propertyEntries = b2bxServerPropertySet.refresh();
				for (Map.Entry<String, String> e : propertyEntries.entrySet()) {
					properties.put(e.getKey(), e.getValue() == null?"":e.getValue());
				}					
			}
		}	
		return properties;
	}

}
