/*
 * Rewrites two columns of OftpExchangePoints, each through its own ColumnUpgrader on the given
 * connection: Host becomes a nullable VARCHAR of size 512 and Port a nullable INTEGER of size 10.
 * Both column descriptions share one table template, and Host is upgraded before Port. Unlike the
 * DeliveryMethod item, it does not first check that the table or columns exist, and it issues no
 * commit of its own.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.jdbc.dbmaint.meta.JdbcType;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultDatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultTableMetaData;
import com.elronor.persistence.upgrade.ColumnUpgrader;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Make host/port on OftpExchangePoints nullable.
 * 
 * 
 */
public class MakeOftpEPHostPortNullable extends PostUpgradeItem {
    private static final Logger logger = Logger
            .getLogger("com.elronor.collaboration.upgrade.postupgrade.MakeOftpEPHostPortNullable");

    private static final String TABLE_NAME = "OftpExchangePoints";
    private static final String HOST_COLUMN_NAME = "Host";
    private static final String PORT_COLUMN_NAME = "Port";

    @Override
    public String getSchemaName() {
        return "Collaboration";
    }

    @Override
    public String getVersion() {
        return "5.8.0.0.0.3867";
    }

    /*
     * (non-Javadoc)
     * @see
     * com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#executeUpgrade(EntityManager,
     * java.sql.Connection)
     */
    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
        // One template built from a fresh DefaultDatabaseMetaData serves both columns. It names
        // the table and is not read from the database.
        DefaultTableMetaData table = new DefaultTableMetaData(new DefaultDatabaseMetaData(),
                TABLE_NAME);

        logger.info("Upgrading table OftpExchangePoints, column Host to accept NULL values");
        ColumnUpgrader hostColumnUpgrader = new ColumnUpgrader();
        DefaultColumnMetaData hostColumn = new DefaultColumnMetaData(table, HOST_COLUMN_NAME);
        hostColumn.setJdbcType(JdbcType.VARCHAR);
        hostColumn.setSize(512);
        hostColumn.setNullable(true);
        hostColumn.setDefaultValue("NULL");

        hostColumnUpgrader.setColumn(hostColumn);
        // If this upgrade throws, the exception leaves the method and the Port column is not
        // attempted.
        hostColumnUpgrader.upgrade(connection);

        logger.info("Upgrading table OftpExchangePoints, column Port to accept NULL values");
        ColumnUpgrader portColumnUpgrader = new ColumnUpgrader();
        DefaultColumnMetaData portColumn = new DefaultColumnMetaData(table, PORT_COLUMN_NAME);
        portColumn.setJdbcType(JdbcType.INTEGER);
        portColumn.setSize(10);
        portColumn.setNullable(true);
        // As with Host, the default is given as the text NULL to go with the nullable flag.
        portColumn.setDefaultValue("NULL");

        portColumnUpgrader.setColumn(portColumn);
        portColumnUpgrader.upgrade(connection);
    }

}
