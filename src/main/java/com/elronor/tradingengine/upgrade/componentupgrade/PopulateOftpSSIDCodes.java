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
 * For all OFTP Exchange Points and OFTP Server Exchange Points that do not have
 * a SSID Code, go to the owning party to get its default routing ID and place that
 * in there as the SSID Code.
 */
public class PopulateOftpSSIDCodes extends ComponentUpgradeItem {

    /**
     * Logger for the warnings about points without a default routing ID and the debug line for
     * each update.
     */
    private static final Logger logger = Logger
            .getLogger("com.elronor.tradingengine.upgrade.componentupgrade.PopulateOftpSSIDCodes");

    /**
     * getVersion
     * 
     * @return String
     * @see com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem#getVersion()
     */
    public String getVersion() {
        return "5.9.0.0.1.4383";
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
        
        //NOTE: get all OFTP Exchange Points that DO NOT have an SSID Code set
        //      and set it from their owning party.
        
        //get all of the oftp exchange points (client)
        exchanges = getAllOftpExchangePointsNullSSID(entityManager);
        // The lookups run outside the transaction. One commit at the end covers both the client
        // and server loops, so nothing from this item is committed if either loop throws first.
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
        // Each level of the credentials path is tested for null, so points missing any
        // intermediate object are found, not only those with an empty username. An empty-string
        // username is not matched.
        query.appendIsNull("security");
        query.appendOr();
        query.appendIsNull("security.credentials");
        query.appendOr();
        query.appendIsNull("security.credentials.usernamePassword");
        query.appendOr();
        query.appendIsNull("security.credentials.usernamePassword.username");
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
        query.appendIsNull("security");
        query.appendOr();
        query.appendIsNull("security.credentials");
        query.appendOr();
        query.appendIsNull("security.credentials.usernamePassword");
        query.appendOr();
        query.appendIsNull("security.credentials.usernamePassword.username");
        return query.execute();
    }

    /**
     * 
     * @param ep ExchangePoint
     */
    private void setOftpSSIDCode(ExchangePoint ep) {
        // Points whose owning party has no default routing ID are skipped with a warning and keep
        // no SSID Code. The rest of the batch still runs.
        if(ep.getOwningParty() == null || ep.getOwningParty().getDefaultRoutingId() == null 
            || ep.getOwningParty().getDefaultRoutingId().getId() == null) {
            logger.warn("No Default Routing ID for ExchangePoint: " + ep);
            return;
        }
        
        String defaultRoutingId = ep.getOwningParty().getDefaultRoutingId().getId();
        if(logger.isDebugEnabled()) {
            logger.debug("Setting SSID Code on exchange point: " + ep.toString() + " to default routing id: " + defaultRoutingId);
        }
        
        // Any missing security, credentials or username/password object is created. This covers
        // each null case the queries select, so setUsername always has a target.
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
        
        
        // The SSID Code is stored as the username of the username/password credentials.
        upcreds.setUsername(defaultRoutingId);
    }
}
