package com.elronor.tradingengine.upgrade.componentupgrade;

import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.oftp.OftpExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpServerExchangePoint;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * For all OFTP Exchange Points and OFTP Server Exchange Points whose SSID Code
 * is 'oftp', replace it with the default routing ID of the owning party.
 */
public class UpdateDefaultSSIDCodes extends ComponentUpgradeItem {

    /**
     * Logger for the warnings about points without a default routing ID and the debug line for
     * each update.
     */
    private static final Logger logger = Logger
            .getLogger("com.elronor.tradingengine.upgrade.componentupgrade.UpdateDefaultSSIDCodes");

    /**
     * getVersion
     * 
     * @return String
     * @see com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem#getVersion()
     */
    public String getVersion() {
        return "5.10.0.0.0.4476";
    }

    
    /**
     * getSchemaName
     * 
     * @return String
     * @see com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem#getSchemaName()
     */
    public String getSchemaName() {
        return "TradingEngine";
    }

   
    /**
     * executeUpgrade
     * 
     * @param entityManager EntityManager
     * @param connection Connection
     * @see com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem#executeUpgrade(EntityManager, Connection)
     */
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
        Collection<ExchangePoint> exchanges;
        
        //NOTE: get all OFTP Exchange Points whose SSID Code is 'oftp'
        //      and set it from their owning party.
        
        //get all of the oftp exchange points (client)
        exchanges = getAllOftpExchangePointsNullSSID(entityManager);
        // Both loops run in one transaction, and the commit at the end covers client and server
        // points together.
        entityManager.getTransaction().begin();
        for (ExchangePoint ep : exchanges) {
            setOftpSSIDCode(ep);
        }
        //get all of the oftp exchange points (server)
        exchanges = getAllOftpServerExchangePointsNullSSID(entityManager);
        for (ExchangePoint ep : exchanges) {
            setOftpSSIDCode(ep);
        }
        entityManager.getTransaction().commit();
    }

    /**
     * 
     * @param dm EntityManager
     * @return Collection
     */
    @SuppressWarnings("unchecked")
    private Collection<ExchangePoint> getAllOftpExchangePointsNullSSID(EntityManager dm) {
        LegacyQuery query = PersistenceUtil.createLegacyQuery(dm,
                OftpExchangePoint.class);
        // This is an equality test against the literal 'oftp'. Null usernames never match it.
        query.appendEQ("security.credentials.usernamePassword.username", "oftp");
        return query.execute();
    }

    /**
     * 
     * @param dm EntityManager
     * @return Collection
     */
    @SuppressWarnings("unchecked")
    private Collection<ExchangePoint> getAllOftpServerExchangePointsNullSSID(EntityManager dm) {
        LegacyQuery query = PersistenceUtil.createLegacyQuery(dm,
                OftpServerExchangePoint.class);
        query.appendEQ("security.credentials.usernamePassword.username", "oftp");
        return query.execute();
    }

    /**
     * 
     * @param ep ExchangePoint
     */
    private void setOftpSSIDCode(ExchangePoint ep) {
        // Without a default routing ID on the owning party, the point is skipped with a warning
        // and its username stays 'oftp'.
        if(ep.getOwningParty() == null || ep.getOwningParty().getDefaultRoutingId() == null 
            || ep.getOwningParty().getDefaultRoutingId().getId() == null) {
            logger.warn("No Default Routing ID for ExchangePoint: " + ep);
            return;
        }
        
        String defaultRoutingId = ep.getOwningParty().getDefaultRoutingId().getId();
        if(logger.isDebugEnabled()) {
            logger.debug("Setting SSID Code on exchange point: " + ep.toString() + " to default routing id: " + defaultRoutingId);
        }
        
        // Missing security, credentials or username/password objects are created so the username
        // can always be set.
        ExchangePointSecurity eps = ep.getExchangePointSecurity();
        if(eps == null) {
            eps = new ExchangePointSecurity();
            ep.setExchangePointSecurity(eps);
        }
        
        Credentials creds = eps.getCredentials();
        if(creds == null) {
            creds = new Credentials();
            eps.setCredentials(creds);
        }
        
        UsernamePasswordCredentials upcreds = creds.getUsernamePasswordCredentials();
        if(upcreds == null) {
            upcreds = new UsernamePasswordCredentials();
            creds.setUsernamePasswordCredentials(upcreds);
        }
        
        
        // Overwrites the 'oftp' value with the owning party's default routing ID.
        upcreds.setUsername(defaultRoutingId);
    }
}
