/*
 * Drops six b2bi tables as a pre-upgrade step for the b2bxServer schema. It checks only for
 * b2biAttribute before dropping the whole set, with debug logging before and after.
 */
package com.dalrolia.b2bi.upgrade.preupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class PreUpgradeDropB2BxServerTables extends PreUpgradeItem
{
    private final static Logger logger = Logger.getLogger(PreUpgradeDropB2BxServerTables.class); 
    
    @Override
    public String getVersion()
    {
        return "5.11.1.0.0.37815";  //$NON-NLS-1$
    }

    @Override
    public String getSchemaName()
    {
        return "b2bxServer";
    }

    @Override
    public void executeUpgrade(EntityManager em, Connection conn) 
            throws Exception {
        logger.debug("Pre-upgrading dropping B2BxServer tables");  //$NON-NLS-1$
        // b2biAttribute's presence is taken as the sign that all six tables exist; when it is
        // absent nothing is dropped, so a repeat run after the drops changes nothing.
        if(UpgradeUtil.tableExists("b2biAttribute")) //$NON-NLS-1$
        {
            UpgradeUtil.dropTable("b2biAttribute");
            UpgradeUtil.dropTable("b2biCheckPoint");
            UpgradeUtil.dropTable("b2biClusterNodes");
            UpgradeUtil.dropTable("b2biCounters");
            UpgradeUtil.dropTable("b2biEnvelopingEntry");
            UpgradeUtil.dropTable("b2biUCPEvent");
		}
        logger.debug("Pre-upgrading dropped B2BxServer tables");  //$NON-NLS-1$
    }
}
