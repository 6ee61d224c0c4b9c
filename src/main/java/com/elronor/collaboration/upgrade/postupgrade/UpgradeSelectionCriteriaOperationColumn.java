/*
 * Widens the Operation column of SELECTIONCRITERIA to a nullable VARCHAR of size 15, as a
 * post-upgrade item for the Collaboration schema. executeUpgrade describes the target column with
 * table and column metadata objects, hands that description to a ColumnUpgrader and applies it
 * over the given connection. The entity manager is not used.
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
 * Upgrades the SelectionCriteria Operation column, extending its size from 10 to 15.
 */
public class UpgradeSelectionCriteriaOperationColumn extends PostUpgradeItem
{
	/**
	 * Logger for this class
	 */
	private static final Logger logger = Logger.getLogger(UpgradeSelectionCriteriaOperationColumn.class.getName());


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#getVersion()
	 */
	@Override
	public String getVersion()
	{
		return "5.8.0.0.0.3953";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#getSchemaName()
	 */
	@Override
	public String getSchemaName()
	{
		return "Collaboration";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#executeUpgrade(javax.persistence.EntityManager, java.sql.Connection)
	 */
	@Override
	public void executeUpgrade(EntityManager em, Connection con) throws Exception
	{
		logger.info("Upgrading SelectionCriteria Operation column, set Value column size from 10 to 15");
		ColumnUpgrader cu = new ColumnUpgrader();
		// The table metadata hangs off a new DefaultDatabaseMetaData, not one read from the
		// connection, so it names the table only.
		DefaultTableMetaData table = new DefaultTableMetaData(new DefaultDatabaseMetaData(), "SELECTIONCRITERIA");
		DefaultColumnMetaData column = new DefaultColumnMetaData(table, "Operation");
		// Type, size and nullability together give the column definition the upgrader applies.
		column.setJdbcType(JdbcType.VARCHAR);
		column.setSize(15);
		column.setNullable(true);
		cu.setColumn(column);
		// No commit, rollback or close happens here, and exceptions are not caught, so any failure
		// reaches the caller of executeUpgrade.
		cu.upgrade(con);
		logger.info("Finished upgrading SelectionCriteria Operation column, set Value column size from 10 to 15");
	}
}
