package com.elronor.clustercontroller.httpserver;

import com.dalrolia.passportintegration.configuration.PassPortIntegrationConfiguration;
import com.dalrolia.util.StringUtil;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.Iterator;
import java.util.List;

/**
 * This class provides static utilities to retrieve saved HTTP server settings.
 * 
 */
public class CnHttpServerSettingsManager {
    
    /**
     * This method will fetch a CnHttpServerSettings object for the name given.
     * Null will be returned if no object exists with the name specified.
     * 
     * @param name The name of the CnHttpServerSettings object to fetch.
     * @return The retrieved object
     */
    public static CnHttpServerSettings get(String name) {
        
        // Returns the single record whose name matches, or null when none exists.
        LegacyQuery query = PersistenceUtil.createLegacyQuery(
                PersistenceUtil.currentEntityManager(), 
                CnHttpServerSettings.class);
        
        query.appendEQ("name",name);
        
        return (CnHttpServerSettings) query.findOnly();
    }
    
    /**
     * This method will fetch a CnHttpServerSettings object for the port given.
     * Null will be returned if no object exists with the port specified.
     * 
     * @param port The port for which the CnHttpServerSettings object is 
     * requested.
     * @return The retrieved object
     */
    public static CnHttpServerSettings get(int port) {
        
        // Several records may share a port. Only the first one the query returns is used, and null
        // means none.
        LegacyQuery query = PersistenceUtil.createLegacyQuery(
                PersistenceUtil.currentEntityManager(), 
                CnHttpServerSettings.class);
        
        query.appendEQ("localPort",port);
        
        List serverSettingsList 
                = query.execute();
        
        return serverSettingsList.size() > 0
                ? (CnHttpServerSettings) serverSettingsList.get(0)
                : null;
    }
    public static List<CnHttpServerSettings> getAll() {
    	LegacyQuery query = PersistenceUtil.createLegacyQuery(
    			PersistenceUtil.currentEntityManager(), 
    			CnHttpServerSettings.class);

    	// result refers to the same list as servers, so the removals made through the iterator
    	// below are in what is returned.
    	List<CnHttpServerSettings> servers = query.execute();
    	List <CnHttpServerSettings> result = servers;
    	// The SSO server is only listed when SSO integration is active
    	for (Iterator<CnHttpServerSettings> it = servers.iterator(); it.hasNext();) {
    		CnHttpServerSettings server = it.next();
    		// Removing through the iterator drops the SSO entry without a
    		// ConcurrentModificationException.
    		if (server.getName().equals("CnHttpsSsoServer") && !PassPortIntegrationConfiguration.getInstance().isSsoIntegrated()) {
    			it.remove();
    		}
    	}
    	return result;
    }
    /**
     * This method will get the internationalized usage string.
     * 
     * @return The internationalized usage
     */
    public static String getUsageForDisplay() {
        return StringUtil.lookupMessageResource(
                "CnHttpServerSettings.usage");
    }
}
