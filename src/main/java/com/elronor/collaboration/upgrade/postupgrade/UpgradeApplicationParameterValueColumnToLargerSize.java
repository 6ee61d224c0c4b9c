/*
 * Widens the VALUE column of APPLICATIONPARAMETERS to a nullable VARCHAR of 2048. executeUpgrade
 * first checks that the table and column exist and returns quietly if either is missing. It then
 * describes the target column with metadata objects and passes that description to a
 * ColumnUpgrader, which applies it over con.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.jdbc.dbmaint.meta.JdbcType;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultDatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultTableMetaData;
import com.elronor.persistence.upgrade.ColumnUpgrader;
import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Make ApplicationParameters.Value column size to 2048 (from 256).
 * 
 */
public class UpgradeApplicationParameterValueColumnToLargerSize extends PostUpgradeItem {
	private static final Logger logger =
		Logger.getLogger(UpgradeApplicationParameterValueColumnToLargerSize.class.getName());

	@Override
	public String getVersion()
	{
		return "5.8.0.0.0.3870";
	}

	@Override
	public String getSchemaName()
	{
		return "Collaboration";
	}

	@Override
	public void executeUpgrade(EntityManager em, Connection con)
				throws Exception
	{
		final String APPLICATION_PARAMETERS_TABLE = "APPLICATIONPARAMETERS";

		// Check that application parameter table and value column exist.
		// If not, skip the upgrade.
		if (UpgradeUtil.tableExists(APPLICATION_PARAMETERS_TABLE) && UpgradeUtil.columnExists(APPLICATION_PARAMETERS_TABLE, "Value")) {
			try {
				logger.info("Upgrading ApplicationParameters, set Value column size from 256 to 2048");

				ColumnUpgrader cu = new ColumnUpgrader();

				// The column description needs a parent table, built here over a new database
				// metadata object with only the table name given.
				DefaultTableMetaData table = new DefaultTableMetaData(new DefaultDatabaseMetaData(), APPLICATION_PARAMETERS_TABLE);

				DefaultColumnMetaData column = new DefaultColumnMetaData(table, "VALUE");
				// Type, size and nullability together make up the target definition that
				// ColumnUpgrader applies.
				column.setJdbcType(JdbcType.VARCHAR);
				column.setSize(2048);
				column.setNullable(true);

				cu.setColumn(column);

				// Any failure inside this try is logged and rethrown, so the upgrade is not counted
				// as done while the column is unchanged.
				cu.upgrade(con);

				logger.info("Finished upgrading ApplicationParameters, set Value column size from 256 to 2048");
			} catch (Exception e) {
				// The error is logged with its cause and rethrown unchanged, so the caller gets
				// the original exception.
				logger.error("Could not upgrade ApplicationParameters table. Could not change the Value column size from 256 to 2048", e);
				throw e;
			}
		}
	}
}
