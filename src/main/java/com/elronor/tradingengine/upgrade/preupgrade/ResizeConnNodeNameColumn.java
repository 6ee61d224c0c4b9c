/*
 * Pre-upgrade step for the TradingEngine schema that sets ProductionQueue.ConnNodeName to a
 * nullable VARCHAR of size 254 whenever its current size differs. executeUpgrade first calls
 * isColumnCorrectSize, which reads JDBC metadata. Only when that returns false does it build a
 * column description and hand it to a ColumnUpgrader on the same connection. A failed resize is
 * logged and rethrown, so the upgrade sees the error.
 */
package com.elronor.tradingengine.upgrade.preupgrade;

import com.elronor.jdbc.dbmaint.meta.JdbcType;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultTableMetaData;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.upgrade.ColumnUpgrader;
import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/*
 * Resizes the ProductionQueue.ConnNodeName column to 254 when its current size differs.
 */
public class ResizeConnNodeNameColumn extends PreUpgradeItem
{
    private static final Logger logger = Logger.getLogger(ResizeConnNodeNameColumn.class);
    private static final String PRODUCTION_QUEUE_TABLE = "ProductionQueue";
    private static final String CONN_NODE_NAME_COLUMN = "ConnNodeName";
    /**
     * Target length: a current COLUMN_SIZE of 128, for example, fails the equality check and
     * triggers the resize, while 254 leaves the column alone.
     */
    private static final int NEW_COLUMN_SIZE = 254;

    @Override
    public String getVersion()
    {
        return "5.12.0.0.3.47858";
    }

    @Override
    public String getSchemaName()
    {
        return "TradingEngine";
    }

    @Override
    public void executeUpgrade(EntityManager entityManager, Connection conn) throws Exception
    {
        if(!isColumnCorrectSize(conn)) {
            try {
                // Manually resize ProductionQueue.ConnNodeName column.
                logger.info("Resizing ProductionQueue.ConnNodeName column to 254.");
                // The new column description is built against table metadata read from this same
                // connection.
                DefaultTableMetaData table = UpgradeUtil.getDefaultTableMetaData(conn, PRODUCTION_QUEUE_TABLE);
                DefaultColumnMetaData column = new DefaultColumnMetaData(table, CONN_NODE_NAME_COLUMN);
                column.setJdbcType(JdbcType.VARCHAR);
                column.setSize(NEW_COLUMN_SIZE);
                column.setNullable(true);
                ColumnUpgrader cu = new ColumnUpgrader();
                cu.setColumn(column);
                cu.upgrade(conn);
                logger.info("Successfully resized ProductionQueue.ConnNodeName column to 254.");
            } catch (Exception e) {
                logger.error("Could not resize ProductionQueue.ConnNodeName.", e);
                // Rethrowing after logging lets the failure reach whatever runs executeUpgrade
                // instead of being swallowed.
                throw e;
            }
        }
    }
    
    /*
     * Reads the current size of the column from the database metadata.
     */
    private boolean isColumnCorrectSize(Connection conn) throws Exception {
        // No table or no column, so there is nothing to resize.
        if(!UpgradeUtil.tableExists(PRODUCTION_QUEUE_TABLE) || !UpgradeUtil.columnExists(PRODUCTION_QUEUE_TABLE, CONN_NODE_NAME_COLUMN)) {
            return true;
        }
        // Null catalog and schema arguments leave those unrestricted, so a same-named table in any
        // schema can match.
        ResultSet rs = conn.getMetaData().getColumns(null, null, PRODUCTION_QUEUE_TABLE, CONN_NODE_NAME_COLUMN);
        try {
            if(rs.next()) {
                // Only the first metadata row is compared, even if several schemas return one.
                return rs.getInt("COLUMN_SIZE") == NEW_COLUMN_SIZE;
            }
            // No metadata row, so the column is treated as correctly sized.
            return true;
        } finally {
            // Closing in finally releases the result set on both return paths and also when getInt
            // throws.
            GIDBUtil.close(rs);
        }
    }
}
