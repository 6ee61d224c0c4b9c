/*
 * Runs one JDBC update that rewrites every MetadataTemplateItems row whose MetadataValue is
 * 'VARIBALE_BINARY' to 'VARIABLE_BINARY', then commits on the given connection. The entity manager
 * is not used.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.dalrolia.haboob.util.DBUtil;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradeMetadataValue extends ComponentUpgradeItem
{
    private static final Logger logger = Logger.getLogger(UpgradeMetadataValue.class);

    @Override
    public String getVersion()
    {
        return "5.10.0.0.3.4932";
    }

    @Override
    public String getSchemaName()
    {
        return "Collaboration";
    }

    @Override
    public void executeUpgrade(EntityManager em, Connection con) throws Exception
    {
        logger.info("Upgrading metadata template items");
        String sql = "UPDATE MetadataTemplateItems SET MetadataValue = 'VARIABLE_BINARY' WHERE MetadataValue = 'VARIBALE_BINARY'";

        PreparedStatement stmt = null;
        try
        {
            stmt = con.prepareStatement(sql);
            // Rows that already hold the new value do not match the WHERE clause, so running this
            // again changes nothing.
            stmt.execute();
            con.commit();
        }
        catch (SQLException sqle)
        {
            logger.error("Error while upgrading metadata template items", sqle);
            // The exception is rethrown so the upgrade stops, and the finally block still closes
            // the statement.
            throw sqle;
        }
        finally
        {
            DBUtil.close(stmt);
        }
    }
}
