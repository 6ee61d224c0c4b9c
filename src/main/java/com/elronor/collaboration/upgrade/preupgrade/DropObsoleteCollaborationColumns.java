/*
 * Drops the sender and receiver routing id columns, and their type columns, from both the Messages
 * and MessageEventSnapshots tables of the Collaboration schema. executeUpgrade makes eight
 * UpgradeUtil.dropColumn calls in sequence and checks nothing first.
 */
package com.elronor.collaboration.upgrade.preupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Drops obsolete columns from the Collaboration schema.
 */
public class DropObsoleteCollaborationColumns extends PreUpgradeItem 
{
    /** Trace the processor. */
    private static final Logger logger = Logger.getLogger(
        "com.elronor.collaboration.upgrade.preupgrade." +
        "DropObsoleteCollaborationColumns");

    @Override
    public String getVersion() 
    {
        return "5.4.0.0.0.1454"; 
    }

    
    @Override
    public String getSchemaName() 
    {
        return "Collaboration";
    }

    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception 
    {
        // The calls are unguarded, so an exception from any drop leaves the remaining columns in
        // place. The column names are passed exactly as written, which includes RoutingIdType for
        // Messages and RoutingIDType for MessageEventSnapshots.
        UpgradeUtil.dropColumn("Messages", "TrueSenderRoutingID");
        UpgradeUtil.dropColumn("Messages", "TrueSenderRoutingIdType");
        UpgradeUtil.dropColumn("Messages", "TrueReceiverRoutingID");
        UpgradeUtil.dropColumn("Messages", "TrueReceiverRoutingIdType");
        UpgradeUtil.dropColumn("MessageEventSnapshots", "TrueSenderRoutingID");
        UpgradeUtil.dropColumn("MessageEventSnapshots", "TrueSenderRoutingIDType");
        UpgradeUtil.dropColumn("MessageEventSnapshots", "TrueReceiverRoutingID");
        UpgradeUtil.dropColumn("MessageEventSnapshots", "TrueReceiverRoutingIDType");        
    }

}
