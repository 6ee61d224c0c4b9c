/*
 * Registers a "B2Bi" entry in the installed components metadata by copying the version details of
 * the existing "Collaboration" entry. shouldUpgrade allows this only when Collaboration is
 * recorded and B2Bi is not, which lets executeUpgrade read collabCI without a null check. The new
 * record gets timestamp 0 and updated false, then is persisted and committed.
 */
package com.dalrolia.b2bi.upgrade.preupgrade;

import com.elronor.jdbc.dbmaint.meta.InstalledComponents;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;

import java.sql.Connection;
import java.sql.SQLException;

import javax.persistence.EntityManager;

public class InstallB2BiComponentSchema extends PreUpgradeItem
{
    @Override
    public boolean shouldUpgrade(Connection conn) throws SQLException 
    {
        InstalledComponents ic = new InstalledComponents(conn);
        InstalledComponents.ComponentInformation collabCI = ic.getVersionInformation("Collaboration");  //$NON-NLS-1$
        InstalledComponents.ComponentInformation b2biCT = ic.getVersionInformation("B2Bi");  //$NON-NLS-1$
        // Returns false once a B2Bi entry exists, so a repeat run after success does nothing.
        return (collabCI != null && b2biCT == null);
    }

    @Override
    public String getVersion() 
    {
        return "5.10";  //$NON-NLS-1$
    }

    @Override
    public String getSchemaName()
    {
        return "Collaboration";  //$NON-NLS-1$
    }

    @Override
    public void executeUpgrade(EntityManager em, Connection conn) 
            throws Exception 
            {
        InstalledComponents ic = new InstalledComponents(conn);
        InstalledComponents.ComponentInformation collabCI = ic.getVersionInformation("Collaboration");  //$NON-NLS-1$
        InstalledComponents.ComponentInformation b2biCI = new InstalledComponents.ComponentInformation("B2Bi");  //$NON-NLS-1$
        // Both current and previous versions are copied, so B2Bi starts out at the same version
        // history as Collaboration.
        b2biCI.setCurrentVersion(collabCI.getCurrentVersion());
        b2biCI.setPreviousVersion(collabCI.getPreviousVersion());
        b2biCI.setTimestamp(0);
        b2biCI.setUpdated(false);
        ic.persist(b2biCI);

        conn.commit();
    }
}
