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
 * Upgrades the data in some agreements and grouping agreements transports and ID Generators size
 */
public class UpgradeSequenceGeneratorsColumnSize extends PostUpgradeItem
{
	/**
	 * Logger for this class
	 */
	private static final Logger logger = Logger.getLogger(UpgradeSequenceGeneratorsColumnSize.class.getName());
	/**
	 * Edifact grouping agreements table constants
	 */
	private static final String EDIFACT_GROUPING_AGREEMENTS_TABLE = "EdifactGroupingAgreements";
	/**
	 * Table and column names are passed with this casing to the existence checks and to
	 * ColumnUpgrader.
	 */
	private static final String REFERENCE_NUMBER_COLUMN = "ReferenceNumber";
	/**
	 * HL7 agreement table constants
	 */
	private static final String HL7_AGREEMENT_TABLE = "HL7Agreement";
	private static final String SEQ_NUM_GENERATOR_COLUMN = "SeqNumGenerator";
	/**
	 * X12 agreements constants
	 */
	private static final String X12_AGREEMENT_TABLE = "X12Agreement";
	private static final String ACK_INT_CNTRL_NUMB_GENERATOR_COLUMN = "AckIntCntrlNumbGenerator";
	private static final String ACK_GROUP_CNTRL_NUMB_GENERATOR_COLUMN = "AckGroupCntrlNumbGenerator";
	private static final String ACK_TRANS_SET_CNTRL_NUMB_GENERATOR_COLUMN = "AckTransSetCntrlNumbGenerator";
	/**
	 * X12 GroupingAgreements constants
	 */
	private static final String X12_GROUPING_AGREEMENTS_TABLE = "X12GroupingAgreements";
	private static final String GROUP_CONTROL__NUMBER_COLUMN = "GroupControlNumber";

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#getVersion()
	 */
	@Override
	public String getVersion()
	{
		return "5.12.0.0.0.44035";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#getSchemaName()
	 */
	@Override
	public String getSchemaName()
	{
		return "B2Bi";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#executeUpgrade(javax.persistence.EntityManager, java.sql.Connection)
	 */
	@Override
	public void executeUpgrade(EntityManager em, Connection con) throws Exception
	{
		// Each step checks its own table and column. A failing column fails the upgrade, so the
		// item is run again on the next attempt.
		upgradeReferenceGeneratorColumn(con);
		upgradeSeqNumGeneratorColumn(con);
		upgradeAckIntCntrlNumbGeneratorColumn(con);
		upgradeAckGroupCntrlNumbGeneratorColumn(con);
		upgradeAckTransSetCntrlNumbGeneratorColumn(con);
		upgradeGroupControlNumberColumn(con);
	}

	/**
	 * Update the Edifact grouping agreements reference number field size
	 *
	 * @param con  Open connection to the database.
	 * @throws Exception
	 */
	private void upgradeReferenceGeneratorColumn(Connection con) throws Exception
	{
		// Skipped when the table or the column is absent, so schemas without Edifact grouping
		// agreements pass through untouched.
		if (UpgradeUtil.tableExists(EDIFACT_GROUPING_AGREEMENTS_TABLE) && UpgradeUtil.columnExists(EDIFACT_GROUPING_AGREEMENTS_TABLE, REFERENCE_NUMBER_COLUMN))
		{
			// Any exception from the upgrade is logged and rethrown, so the item does not report
			// success.
			try
			{
				logger.info("Upgrading EdifactGroupingAgreements, set ReferenceNumber column size from 16 to 70");
				ColumnUpgrader cu = new ColumnUpgrader();
				DefaultTableMetaData table = new DefaultTableMetaData(new DefaultDatabaseMetaData(), EDIFACT_GROUPING_AGREEMENTS_TABLE);
				DefaultColumnMetaData column = new DefaultColumnMetaData(table, REFERENCE_NUMBER_COLUMN);
				column.setJdbcType(JdbcType.VARCHAR);
				// All six columns handled by this class become nullable VARCHAR(70). The log
				// messages give each previous size: 16 here, 20 for HL7Agreement, and 50 for the
				// X12 columns.
				column.setSize(70);
				column.setNullable(true);
				cu.setColumn(column);
				cu.upgrade(con);
				logger.info("Finished upgrading EdifactGroupingAgreements, set ReferenceNumber column");
			}
			catch (Exception e)
			{
				// Exception was thrown. We will log an error and fail the upgrade.
				logger.error("Could not upgrade EdifactGroupingAgreements table", e);
				throw e;
			}
        }
	}

	/**
	 * Update the HL7 agreement field size
	 *
	 * @param con  Open connection to the database.
	 * @throws Exception
	 */
	private void upgradeSeqNumGeneratorColumn(Connection con) throws Exception
	{
		// Skipped when HL7Agreement or its SeqNumGenerator column is absent.
		if (UpgradeUtil.tableExists(HL7_AGREEMENT_TABLE) && UpgradeUtil.columnExists(HL7_AGREEMENT_TABLE, SEQ_NUM_GENERATOR_COLUMN))
		{
			try
			{
				logger.info("Upgrading HL7Agreement, set SeqNumGenerator column size from 20 to 70");
				ColumnUpgrader cu = new ColumnUpgrader();
				DefaultTableMetaData table = new DefaultTableMetaData(new DefaultDatabaseMetaData(), HL7_AGREEMENT_TABLE);
				DefaultColumnMetaData column = new DefaultColumnMetaData(table, SEQ_NUM_GENERATOR_COLUMN);
				column.setJdbcType(JdbcType.VARCHAR);
				column.setSize(70);
				column.setNullable(true);
				cu.setColumn(column);
				cu.upgrade(con);
				logger.info("Finished upgrading HL7Agreement, set SeqNumGenerator column");
			}
			catch (Exception e)
			{
				// Exception was thrown. We will log an error and fail the upgrade.
				logger.error("Could not upgrade HL7Agreement table", e);
				throw e;
			}
        }
	}

	/**
	 * Update the X12 agreement field size
	 *
	 * @param con  Open connection to the database.
	 * @throws Exception
	 */
	private void upgradeAckIntCntrlNumbGeneratorColumn(Connection con) throws Exception
	{
		// Three X12Agreement columns are widened by three separate methods, each with its own
		// existence check and catch.
		if (UpgradeUtil.tableExists(X12_AGREEMENT_TABLE) && UpgradeUtil.columnExists(X12_AGREEMENT_TABLE, ACK_INT_CNTRL_NUMB_GENERATOR_COLUMN))
		{
			try
			{
				logger.info("Upgrading X12Agreement, set AckIntCntrlNumbGenerator column size from 50 to 70");
				ColumnUpgrader cu = new ColumnUpgrader();
				DefaultTableMetaData table = new DefaultTableMetaData(new DefaultDatabaseMetaData(), X12_AGREEMENT_TABLE);
				DefaultColumnMetaData column = new DefaultColumnMetaData(table, ACK_INT_CNTRL_NUMB_GENERATOR_COLUMN);
				column.setJdbcType(JdbcType.VARCHAR);
				column.setSize(70);
				column.setNullable(true);
				cu.setColumn(column);
				cu.upgrade(con);
				logger.info("Finished upgrading X12Agreement, set AckIntCntrlNumbGenerator column");
			}
			catch (Exception e)
			{
				// Exception was thrown. We will log an error and fail the upgrade.
				logger.error("Could not upgrade X12Agreement table", e);
				throw e;
			}
        }
	}

	/**
	 * Update the X12 agreement field size
	 *
	 * @param con  Open connection to the database.
	 * @throws Exception
	 */
	private void upgradeAckGroupCntrlNumbGeneratorColumn(Connection con) throws Exception
	{
		// Same table as the previous step, so the table check repeats. Only the column check
		// differs.
		if (UpgradeUtil.tableExists(X12_AGREEMENT_TABLE) && UpgradeUtil.columnExists(X12_AGREEMENT_TABLE, ACK_GROUP_CNTRL_NUMB_GENERATOR_COLUMN))
		{
			try
			{
				logger.info("Upgrading X12Agreement, set AckGroupCntrlNumbGenerator column size from 50 to 70");
				ColumnUpgrader cu = new ColumnUpgrader();
				DefaultTableMetaData table = new DefaultTableMetaData(new DefaultDatabaseMetaData(), X12_AGREEMENT_TABLE);
				DefaultColumnMetaData column = new DefaultColumnMetaData(table, ACK_GROUP_CNTRL_NUMB_GENERATOR_COLUMN);
				column.setJdbcType(JdbcType.VARCHAR);
				column.setSize(70);
				column.setNullable(true);
				cu.setColumn(column);
				cu.upgrade(con);
				logger.info("Finished upgrading X12Agreement, set AckGroupCntrlNumbGenerator column");
			}
			catch (Exception e)
			{
				// Exception was thrown. We will log an error and fail the upgrade.
				logger.error("Could not upgrade X12Agreement table", e);
				throw e;
			}
        }
	}

	/**
	 * Update the X12 agreement field size
	 *
	 * @param con  Open connection to the database.
	 * @throws Exception
	 */
	private void upgradeAckTransSetCntrlNumbGeneratorColumn(Connection con) throws Exception
	{
		// Last of the three X12Agreement columns. It follows the same pattern and the same failure
		// handling.
		if (UpgradeUtil.tableExists(X12_AGREEMENT_TABLE) && UpgradeUtil.columnExists(X12_AGREEMENT_TABLE, ACK_TRANS_SET_CNTRL_NUMB_GENERATOR_COLUMN))
		{
			try
			{
				logger.info("Upgrading X12Agreement, set AckTransSetCntrlNumbGenerator column size from 50 to 70");
				ColumnUpgrader cu = new ColumnUpgrader();
				DefaultTableMetaData table = new DefaultTableMetaData(new DefaultDatabaseMetaData(), X12_AGREEMENT_TABLE);
				DefaultColumnMetaData column = new DefaultColumnMetaData(table, ACK_TRANS_SET_CNTRL_NUMB_GENERATOR_COLUMN);
				column.setJdbcType(JdbcType.VARCHAR);
				column.setSize(70);
				column.setNullable(true);
				cu.setColumn(column);
				cu.upgrade(con);
				logger.info("Finished upgrading X12Agreement, set AckTransSetCntrlNumbGenerator column");
			}
			catch (Exception e)
			{
				// Exception was thrown. We will log an error and fail the upgrade.
				logger.error("Could not upgrade X12Agreement table", e);
				throw e;
			}
        }
	}

	/**
	 * Update the X12GroupingAgreements agreement field size
	 *
	 * @param con  Open connection to the database.
	 * @throws Exception
	 */
	private void upgradeGroupControlNumberColumn(Connection con) throws Exception
	{
		// Skipped when X12GroupingAgreements or its GroupControlNumber column is absent.
		if (UpgradeUtil.tableExists(X12_GROUPING_AGREEMENTS_TABLE) && UpgradeUtil.columnExists(X12_GROUPING_AGREEMENTS_TABLE, GROUP_CONTROL__NUMBER_COLUMN))
		{
			try
			{
				logger.info("Upgrading X12GroupingAgreements, set GroupControlNumber column size from 50 to 70");
				ColumnUpgrader cu = new ColumnUpgrader();
				DefaultTableMetaData table = new DefaultTableMetaData(new DefaultDatabaseMetaData(), X12_GROUPING_AGREEMENTS_TABLE);
				DefaultColumnMetaData column = new DefaultColumnMetaData(table, GROUP_CONTROL__NUMBER_COLUMN);
				column.setJdbcType(JdbcType.VARCHAR);
				column.setSize(70);
				column.setNullable(true);
				cu.setColumn(column);
				cu.upgrade(con);
				logger.info("Finished upgrading X12GroupingAgreements, set GroupControlNumber column");
			}
			catch (Exception e)
			{
				// Exception was thrown. We will log an error and fail the upgrade.
				logger.error("Could not upgrade X12GroupingAgreements table", e);
				throw e;
			}
        }
	}
}
