/*
 * Widens the EncodedHostPublicKey column of the SftpExchangePoints table to a VARCHAR of size 3072
 * with a blank default. It describes the target column in metadata objects and passes that
 * description to a column upgrader. DB2 connections use ColumnUpgraderTableCopy and all other
 * platforms use ColumnUpgrader; both receive the same column description and the same connection.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.jdbc.dbmaint.meta.JdbcType;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultDatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultTableMetaData;
import com.elronor.persistence.upgrade.ColumnUpgrader;
import com.elronor.persistence.upgrade.ColumnUpgraderTableCopy;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

/**
 * Enlarges the encoded host public key column to hold up to 3072 characters.
 */
public class SftpEncodedHostPublicKeySize extends PostUpgradeItem {

    @Override
    public String getVersion() {
        return "5.11.2.0.1.41272";
    }

    @Override
    public String getSchemaName() {
        return "Collaboration";
    }

    @Override
    public void executeUpgrade(EntityManager em, Connection connection) throws Exception {

        // The table metadata is built on a fresh DefaultDatabaseMetaData; nothing from the
        // connection is passed in here.
        DefaultTableMetaData table =
                new DefaultTableMetaData(new DefaultDatabaseMetaData(), "SftpExchangePoints");

        DefaultColumnMetaData column = new DefaultColumnMetaData(table, "EncodedHostPublicKey");
        column.setJdbcType(JdbcType.VARCHAR);
        column.setSize(3072);
        // The single quotes are part of the default value string itself.
        column.setDefaultValue("' '");

        // The platform check on the connection decides which upgrader applies the same column
        // definition.
        if(DatabasePlatform.isDB2(connection)) {
            ColumnUpgraderTableCopy cuDB2 = new ColumnUpgraderTableCopy();
            cuDB2.setColumn(column);

            cuDB2.upgrade(connection);
        } else {
            ColumnUpgrader cu = new ColumnUpgrader();
            cu.setColumn(column);

            cu.upgrade(connection);
        }
    }

}
