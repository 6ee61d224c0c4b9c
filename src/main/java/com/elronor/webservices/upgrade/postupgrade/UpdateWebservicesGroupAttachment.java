package com.elronor.webservices.upgrade.postupgrade;

import com.elronor.collaboration.transport.ConsumptionMetadata;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpsServerExchangePoint;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.tradingengine.upgrade.UpgradeUtils;
import com.elronor.webservices.collaboration.ws.Webservices;

import java.sql.Connection;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;

/**
 * Unchecks the "Group attachments" setting of Webservices activities when "Process attachments" is unchecked.
 * "Group attachments" is a subordinate setting to "Process attachments" and should be disabled if "Process attachments" is disabled.
 */
public class UpdateWebservicesGroupAttachment extends PostUpgradeItem {

    /** The logger. */
    private static final Logger logger = Logger.getLogger(UpdateWebservicesGroupAttachment.class);
    
    /**
     * {@link com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#getVersion()}
     * 
     * @return version
     */
    public String getVersion() {
        return "5.11.2.0.1.41917";
    }

    /**
     * {@link com.elronor.persistence.upgrade.Upgradable#getSchemaName()}
     * 
     * @return schema name.
     */
    public String getSchemaName() {
        return "Webservices";
    }

    /**
     * {@link com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#executeUpgrade(javax.persistence.EntityManager,
     * java.sql.Connection)}
     * 
     * @param manager
     *        EntityManager instance to use to do SQL statements
     * @param c
     *        Connection to the database being upgraded
     */
    public void executeUpgrade(EntityManager manager, Connection c)
        throws Exception {
       
        upgradeWebserviceGroupAttachmentSetting(manager);
    }

    /**
     * Migrate database entries for any Webservices activity which is using HTTP/S transports with consumption metadata "GroupPayloadsForB2Bi"
     * set to true. That metadata item is removed.
     * @param entityManager
     */
    private void upgradeWebserviceGroupAttachmentSetting(EntityManager entityManager) {
        // Only activities whose "Process attachments" flag is stored as '0' are examined.
        // Activities that process attachments keep their grouping setting.
        String queryString = "SELECT ws FROM Webservices ws WHERE ws.shouldIntegrateAttachments = '0'";
        TypedQuery<Webservices> query = entityManager.createQuery(queryString, Webservices.class);
        int count = 0;
        
        // One transaction is open for the whole loop. The running count is handed to
        // UpgradeUtils.commitInBlocks after each removal, and the commit below closes whatever is
        // still open.
        entityManager.getTransaction().begin();
        
        for (Webservices ws : query.getResultList()) {
            ExchangePoint wsEx = ws.getExchangePoint();
            if (wsEx != null) {
                // Only HTTP and HTTPS server exchange points carry the flag handled here.
                // Activities on any other transport are left unchanged.
                if(wsEx instanceof HttpsServerExchangePoint || wsEx instanceof HttpServerExchangePoint) {
                    if(wsEx.getConsumptionProps() != null) {
                        // Only an entry equal to this name and value pair is removed. The pair is
                        // built fresh for every activity.
                        ConsumptionMetadata groupPayloadFlag = new ConsumptionMetadata("GroupPayloadsForB2Bi", "true");
                        if(wsEx.getConsumptionProps().getMetadata().contains(groupPayloadFlag)) {
                            wsEx.getConsumptionProps().removeMetadataItem(groupPayloadFlag);
                            // Counts removed flags, not activities scanned, so the log reports
                            // actual changes.
                            count++;
                            UpgradeUtils.commitInBlocks(entityManager, count);
                        }
                    }
                }
            }
        }
        
        entityManager.getTransaction().commit();
        logger.info("Unchecked " + count + " 'Group attachment' settings (aka GroupPayloadsForB2Bi consumption metadata) that were subordinate to unchecked 'Process attachments'");
    }    
}
