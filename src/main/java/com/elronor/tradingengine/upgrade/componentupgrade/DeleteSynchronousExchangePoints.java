/*
 * Removes synchronous HTTP exchange points from the TradingEngine schema using plain JDBC on the
 * given connection. shouldUpgrade decides from the schema's previous installed version whether the
 * step applies. executeUpgrade first clears CurrentExchangePointOID on Produced message states
 * that point at such exchange points, then deletes those exchange point rows, and commits. The
 * update runs before the delete so no Produced message state is left pointing at a removed row. On
 * any error the connection is rolled back and the exception rethrown.
 */
package com.elronor.tradingengine.upgrade.componentupgrade;

import com.elronor.jdbc.dbmaint.meta.InstalledComponents;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.util.VersionComparator;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class DeleteSynchronousExchangePoints extends ComponentUpgradeItem
{
    private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.upgrade.componentupgrade.DeleteSynchronousExchangePoints");

    @Override
    public String getVersion()
    {
        return "5.1.1.0.4";
    }

    @Override
    public String getSchemaName()
    {
        return "TradingEngine";
    }

    /**
     * Reads the schema's previous version and compares it with this item's version and with a
     * fixed later version, using the comparator levels passed as the second argument.
     */
    @Override
    public boolean shouldUpgrade(Connection connection) throws SQLException
    {
        InstalledComponents.ComponentInformation schemaVersion =
                new InstalledComponents(connection).getVersionInformation(getSchemaName());

        VersionComparator vcPrevious = new VersionComparator(schemaVersion.getPreviousVersion());
        VersionComparator vc511 = new VersionComparator(getVersion());
        // When the comparison at level 1 is at most 0, the result is whether the level 2
        // comparison is below 0; otherwise the level 3 check against the fixed version decides.
        if (vcPrevious.compare(vc511, 1) <= 0)
        {
            return (vcPrevious.compare(vc511, 2) < 0);
        }
        return (vcPrevious.compare(new VersionComparator("5.2.0.0.0.831"), 3) <= 0);
    }

    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception
    {
        Statement stmt = null;
        try
        {
            logger.info("Deleting SynchronousExchangePoints.");
            stmt = connection.createStatement();

            String updateSql = "update MessageStates " +
                                "set MessageStates.CurrentExchangePointOID=null " +
                                "where MessageStates.type = 'Produced' " +
                                "and MessageStates.CurrentExchangePointOid in " +
                                "(select ExchangePoints.oid " +
                                "from ExchangePoints " +
                                "where ExchangePoints.class = 'com.elronor.collaboration.transport.http.SynchronousExchangePoint')";

            stmt.execute(updateSql);

            // The first statement is closed before the variable is reassigned, so the finally
            // block only has to close the second.
            GIDBUtil.close(stmt);
            stmt = connection.createStatement();
            String deleteSql = "delete from ExchangePoints where ExchangePoints.class = 'com.elronor.collaboration.transport.http.SynchronousExchangePoint'";
            stmt.execute(deleteSql);
            // One commit on the supplied connection after both statements.
            connection.commit();
        }
        catch (Exception e)
        {
            logger.error("Error deleting SynchronousExchangePoints", e);
            // Rolled back and rethrown so the caller sees that the upgrade failed.
            GIDBUtil.rollback(connection);
            throw e;
        }
        finally
        {
            GIDBUtil.close(stmt);
        }
    }
}
