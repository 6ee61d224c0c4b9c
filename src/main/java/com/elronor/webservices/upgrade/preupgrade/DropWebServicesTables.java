package com.elronor.webservices.upgrade.preupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * A <code>PreUpgradeItem</code> that drops the old webservices tables prior to
 * having JPA perform the usual schema upgrades.
 */
public class DropWebServicesTables extends PreUpgradeItem {

    /** The logger. */
    private static final Logger logger = Logger.getLogger("com.elronor.webservices.upgrade.preupgrade.DropWebServicesTables"); //$NON-NLS-1$
    
    /**
     * {@inheritDoc}
     */
    public String getVersion() {
        return "5.5.0.0.0.2203"; //$NON-NLS-1$
    }
    
    /**
     * {@inheritDoc}
     */
    public String getSchemaName() {
        return "Webservices"; //$NON-NLS-1$
    }

    /**
     * Drops the Webservices and WSMessageSecurity tables.
     * 
     * @param manager the entity manager 
     * @param c the connection to use which is shared between all upgrade items.
     * @throws Exception when an error is encountered
     */
    public void executeUpgrade(EntityManager manager, Connection c) throws Exception {

        // Both tables are dropped unconditionally and their rows are discarded. They are expected
        // to be recreated by the JPA schema upgrade that runs after pre-upgrade items.
        UpgradeUtil.dropTable("Webservices");
        UpgradeUtil.dropTable("WSMessageSecurity");        
    }    

}
