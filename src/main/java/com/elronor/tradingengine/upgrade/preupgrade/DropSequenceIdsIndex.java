/*
 * Pre-upgrade step for the TradingEngine schema that removes one index from the SequenceIds table
 * and then commits the connection. executeUpgrade delegates to dropIndex, which removes the index
 * only after confirming that both the table and the index exist, so a rerun or a schema without
 * them does nothing. Failures inside dropIndex are logged as warnings and are not rethrown.
 */
package com.elronor.tradingengine.upgrade.preupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/*
 * Drops the IX_SequenceIds_02 index from the SequenceIds table if both exist.
 */
public class DropSequenceIdsIndex extends PreUpgradeItem {

    /** Logger */
    private static final Logger logger = Logger.getLogger(DropSequenceIdsIndex.class);
    /** Table name */
    private static final String SEQUENCE_IDS_TABLE = "SequenceIds";
    /** Index name */
    private static final String SEQUENCE_IDS_INDEX = "IX_SequenceIds_02";

    /**
     * @see com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem#getVersion()
     */
    @Override
    public String getVersion() {
        return "5.12.0.0.3.47625";
    }

    /**
     * @see com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem#getSchemaName()
     */
    @Override
    public String getSchemaName() {
        return "TradingEngine";
    }

    /**
     * @see com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem#executeUpgrade(javax.persistence.EntityManager, java.sql.Connection)
     */
    @Override
    public void executeUpgrade(EntityManager entityManager, Connection conn) throws Exception {
        dropIndex(conn, SEQUENCE_IDS_TABLE, SEQUENCE_IDS_INDEX);
        // The commit is reached even when dropIndex skipped the drop or failed, since dropIndex
        // catches every exception.
        conn.commit();
    }

    private void dropIndex(Connection connection, String tableName, String indexName) {
        try {
            // Short-circuit evaluation means indexExists is queried only after tableExists returns
            // true.
            if (UpgradeUtil.tableExists(tableName) && UpgradeUtil.indexExists(connection, tableName, indexName)) {
                logger.info("Dropping index: " + indexName + " from table: " + tableName);
                UpgradeUtil.removeIndex(connection, tableName, indexName);
                logger.info("Finished dropping index: " + indexName + " from table: " + tableName);
            }
        } catch (Exception e) {
            // Catching here keeps a failed drop from aborting the upgrade, so the problem shows
            // only in the warn log.
            logger.warn("Could not drop index: " + indexName + " from table: " + tableName, e);
        }
    }
}
