package com.elronor.webservices.upgrade.preupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Drops old versions of indexes.
 */
public class DropSvcBindingIndexes extends PreUpgradeItem {

    /** Log4j logger. */
    private static final Logger logger = 
        Logger.getLogger("com.elronor.webservices.upgrade.preupgrade.DropSvcBindingIndexes");
    
    /** SvcBindingCanReceives table. */
    private static final String SVC_BINDING_CAN_RECEIVES_TABLE = "SvcBindingCanReceives";
    
    /** SvcBindingCanSends table. */
    private static final String SVC_BINDING_CAN_SENDS_TABLE = "SvcBindingCanSends";

    /** SvcBindingCanReceives canReceiveOID index. */
    private static final String SVC_BINDING_CAN_RECEIVE_OID_OLD_INDEX = 
        "IX_SvcBindingCanReceiveOID";
    
    /** SvcBindingCanSends canSendOID index. */
    private static final String SVC_BINDING_CAN_SEND_OID_OLD_INDEX = 
        "IX_SvcBindingCanSendOID";

    /** 
     * Upgrades to 5.10.0.0.3.4928.
     * {@inheritDoc}
     */
    public String getVersion() {
        return "5.10.0.0.3.4928"; //$NON-NLS-1$
    }
    
    /** 
     * The schema name of the tables we're upgrading.
     * {@inheritDoc}
     */
    public String getSchemaName() {
        return "Webservices"; //$NON-NLS-1$
    }

    /**
     * Drops old versions of old indexes.
     * {@inheritDoc}
     */
    public void executeUpgrade(EntityManager manager, Connection c) throws Exception {
        // The two drops are independent. dropIndexFromTable catches its own failures, so a problem
        // with the first index does not stop the second.
        dropIndexFromTable(c, 
                           SVC_BINDING_CAN_RECEIVES_TABLE, 
                           SVC_BINDING_CAN_RECEIVE_OID_OLD_INDEX);                            
        dropIndexFromTable(c, 
                           SVC_BINDING_CAN_SENDS_TABLE, 
                           SVC_BINDING_CAN_SEND_OID_OLD_INDEX);                             
        c.commit();
    }

    /**
     * Drop a particular index from a table using the native API.
     * @param c The database connection to use.
     * @param tableName The name of the table to change.
     * @param indexName The name of the index to drop.
     */
    private void dropIndexFromTable(Connection c, String tableName, String indexName) {
        // Existence is checked first, so tables that never had the old index, or already lost it
        // on an earlier run, produce no work and no warning.
        try {
            if (UpgradeUtil.indexExists(c, tableName, indexName)) {
                logger.info("Dropping index: " + indexName + " from table: " + tableName); //$NON-NLS-1$ //$NON-NLS-2$
                UpgradeUtil.removeIndex(c, tableName, indexName);
                logger.info("Finished dropping index: " + indexName + " from table: " + tableName); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        catch (Exception e) {
            // A failure to drop the index is only reported, not propagated.
            logger.warn("Could not drop index: " + indexName + " from table: " + tableName); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }    
}
