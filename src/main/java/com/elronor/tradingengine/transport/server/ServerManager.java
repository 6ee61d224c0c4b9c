package com.elronor.tradingengine.transport.server;

import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.ServerSettingsId;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Starts, stops, and keeps track of all running servers.
 */
public class ServerManager {

    /** The Constant CLASS_NAME. */
    @SuppressWarnings("unused")
    private static final String CLASS_NAME = "ServerManager";

    /** The logger. */
    private static Logger     logger    = Logger.getLogger(ServerManager.class);
    
    /** The instance. */
    private static ServerManager instance;
    
    /** The active servers. */
    private Map<ServerSettingsId, ManagedServer> activeServers = new HashMap<ServerSettingsId, ManagedServer>();
        
    /**
     * get an instance.
     * @return an instance for the ServerManager
     */
    public static synchronized ServerManager getInstance() {
            // Lazy creation is guarded by the class lock because getInstance is static
            // synchronized.
            if ( instance == null )  {
                instance =  new ServerManager();
            }
        return instance;
    }

    /**
     * start a server for the specified exchange.
     * @param exchangePointId the id for the exchange point
     * @return true if success
     */    
    public synchronized boolean start(
                        final DataStoreIdentity<ServerExchangePoint> exchangePointId) {
        
		logger.debug("Start requested for server exchange with id=" + exchangePointId);
	
        if( exchangePointId == null ) {
            logger.error("Could not start ServerExchangePoint because specified exchangeId was null");
            return false;
        }
	
        ServerExchangePoint exchange;
        try {
            exchange = exchangePointId.find( PersistenceUtil.currentEntityManager());
        }
        catch (Exception e) {
            logger.error("Error getting ServerExchangePoint with id=" + exchangePointId, e);
            return false;
        }
        
        if( exchange == null ) {
            logger.error("Could not find ServerExchangePoint with id=" + exchangePointId);
            return false;
        }

        final ServerSettings settings = exchange.getServerSettings();
        if( settings == null ) {
            logger.error("Unable to get ServerExchangePoint settings for exchange with id=" + exchangePointId);
            return false;
        }
        
        // Settings are refreshed before the lookup, so ManagedServer.start compares the current
        // stored settings against the running copy.
        settings.refresh();
        
        // Servers are keyed by settings id, so all exchanges with the same settings id share one
        // ManagedServer.
        ManagedServer server = activeServers.get(settings.getId());

        if( server == null ) {
            server = ManagedServerFactory.getManagedServer(settings);
            if( server == null ) {
                return false;
            }
            // The server is registered before starting and removed again below if start fails.
            activeServers.put(settings.getId(), server);
        }
        
        if (server.start(exchange, settings)) { 
            return true;
        }
        else {
            activeServers.remove(settings.getId());
            return false;
        }
    }
    
    /**
     * Stop an exchange point managed by this server manager.
     * @param exchangePointId the id for the exchange point
     */
    public synchronized void stop(final DataStoreIdentity exchangePointId) {
        
		logger.debug("Stop requested for ServerExchangePoint with id=" + exchangePointId);
        
        // Each exchange is stopped on the first server that holds it. A non-null id comes back
        // only when the last exchange of that server is removed, so a server stays registered
        // while other exchanges remain.
        for (final Iterator<ManagedServer> iter = activeServers.values().iterator(); iter.hasNext();) 
        {
                final ManagedServer server = iter.next();

                final ServerSettingsId settingsId = server.stop(exchangePointId);

                if (settingsId != null) {
                    activeServers.remove(settingsId);
                    // Breaking immediately also keeps the iterator from advancing after the map
                    // was modified, which would throw ConcurrentModificationException.
                    break;
                }
        }
    }

    /**
     * stop all servers managed by this server manager.
     */
    public synchronized void stopAll() {
        
        logger.debug("Stopping all servers managed by the ServerManager on this TE node");
        
        // Calls each server's no-argument stop() directly, then clears the map so none of these
        // servers stays registered.
        for (final Iterator iter = activeServers.values().iterator(); iter.hasNext(); )
        {
                ((ManagedServer)iter.next()).stop();
        }
        activeServers.clear();
    }

    /**
     * get a collection of all the exchangePoints the servers managed
     * by this ServerManager are associated with.
     * @return a collection of the Exchange Points the Managed Servers are
     * associated with.
     */
    public synchronized Collection<Long> getExchangePointIds() {
            
            final List<Long> exchangeIds = new ArrayList<Long>();
            
            for (final Iterator<ManagedServer> iter = activeServers.values().iterator(); iter.hasNext(); )
        {
                final ManagedServer server = iter.next();
                
                final Collection<DataStoreIdentity> exchanges = server.getExchanges();
                
                for( final DataStoreIdentity exchangeId : exchanges ) {
                    // Only the numeric object id of each exchange identity is collected.
                    exchangeIds.add( exchangeId.getObjectId() );
                }
            }
        return exchangeIds;
    }

    /**
     * toString.
     * @return String
     */
    @Override
    public String toString() {
        return "ServerManager" + ": server count=" + activeServers.size();
    }
}
