package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Upgrades the data in the BPM SELECTIONCRITERIA table.
 */
public class UpgradeSelectionCriteria extends PostUpgradeItem
{
	/**
	 * Logger for this class
	 */
	private static final Logger logger = Logger.getLogger(UpgradeSelectionCriteria.class.getName());


	/* (non-Javadoc)
	 * @see com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#getVersion()
	 */
	@Override
	public String getVersion()
	{
		return "5.6.0.0.0.2981";
	}

	/* (non-Javadoc)
	 * @see com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#getSchemaName()
	 */
	@Override
	public String getSchemaName()
	{
		return "Collaboration";
	}

	/* (non-Javadoc)
	 * @see com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#executeUpgrade(javax.persistence.EntityManager, java.sql.Connection)
	 */
	@Override
	public void executeUpgrade(EntityManager em, Connection con)
			throws Exception
	{
		// Each helper commits its own work and drops its source table. On failure the rollback
		// below undoes only the step that was running. Earlier steps stay applied and are skipped
		// on a rerun because their table is gone.
		try
		{
			// LOGICALOPERATORS table no longer used anymore:
			this.upgradeLogicalOperators(con);

			// INCATEGORYOPERATORS table no longer used anymore:
			upgradeCategoryOperators(con);

			// COMPAREOPERATORS table no longer used anymore:
			upgradeCompareOperators(con);

			// Delete OPERANDS table
			con.setAutoCommit(false);
			// OPERANDS is dropped last because the INCATEGORYOPERATORS and COMPAREOPERATORS steps
			// join against it for both operands.
			UpgradeUtil.dropTable(con, "OPERANDS");	
			con.commit();
		}
		catch (Exception ex)
		{
			logger.error(ex.toString(), ex);
			GIDBUtil.rollback(con);
			throw ex;
		}
		finally
		{
			// The connection is closed even on success, so the caller must not use it after this
			// item runs.
			GIDBUtil.close(con);
		}


	}

	/**
	 * Update SELECTIONCRITERIA operation column using LOGICALOPERATORS.
	 * 
	 * @param con				Open connection to the BPM database.
	 * @throws SQLException		Database exception
	 */
	protected void upgradeLogicalOperators(Connection con)
	throws SQLException
	{
		// VERSION DEPENDENT
		if (!UpgradeUtil.tableExists("LOGICALOPERATORS"))
		{
			return;
		}
		logger.info("Merging LOGICALOPERATORS records into SELECTIONCRITERIA table.");
		
		final String SELECT_SQL = "SELECT OID, OPERATION\n" +
				                  "FROM LOGICALOPERATORS B";
		final String UPDATE_SQL = "UPDATE SELECTIONCRITERIA SET OPERATION = ?\n" + 
		"WHERE OID=?";
		con.setAutoCommit(false);
		Statement st = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try
		{
			st = con.createStatement();
			rs = st.executeQuery(SELECT_SQL);
			ps = con.prepareStatement(UPDATE_SQL);
			// Each LOGICALOPERATORS row updates the SELECTIONCRITERIA row with the same OID.
			// Criteria with no matching row keep their OPERATION value.
			while (rs.next())
			{
				String operation = rs.getString("OPERATION");
				// Code "0" maps to "&&" and "1" to "||". Any other value, including null, is
				// stored as "N/A".
				String newValue = "N/A";
				if ("0".equals(operation))
				{
					newValue = "&&";
				}
				else if ("1".equals(operation))
				{
					newValue = "||";
				}
				ps.setString(1, newValue);
				ps.setLong(2, rs.getLong("OID"));
				ps.executeUpdate();
			}
		}
		finally
		{
			close(rs, st, ps);
		}
		// The source table is dropped only after every row has been copied. Once it is gone, the
		// existence check above makes a rerun return at once.
		UpgradeUtil.dropTable(con, "LOGICALOPERATORS");
		con.commit();
	}
	
	/**
	 * Update SELECTIONCRITERIA OPA and OPB using INCATEGORYOPERATORS and OPERANDS
	 *
	 * @param con				Open connection to the BPM database.
	 * @throws SQLException		Database exception
	 */
	protected void upgradeCategoryOperators(Connection con)
	throws SQLException
	{
		// VERSION DEPENDENT
		if (!UpgradeUtil.tableExists("INCATEGORYOPERATORS"))
		{
			return;
		}
		logger.info("Merging INCATEGORYOPERATORS and OPERANDS records into SELECTIONCRITERIA table.");
		
		// These are inner joins, so an INCATEGORYOPERATORS row whose PARTYIDOID or CATEGORYIDOID
		// has no OPERANDS row is not copied.
		final String SELECT_SQL = "SELECT A.OID, B.CLASS OPA_CLASS, B.OPERANDVALUE OPA_VALUE, B.NAME OPA_NAME,\n" +
								  "C.CLASS OPB_CLASS, C.OPERANDVALUE OPB_VALUE, C.NAME OPB_NAME\n" +
								  "FROM INCATEGORYOPERATORS A, OPERANDS B, OPERANDS C\n" +
								  "WHERE A.PARTYIDOID = B.OID\n" +
								  "AND A.CATEGORYIDOID = C.OID";
		final String UPDATE_SQL = "UPDATE SELECTIONCRITERIA SET OPA=?, OPB=?\n" + 
		"WHERE OID=?";
		con.setAutoCommit(false);
		Statement st = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try
		{
			st = con.createStatement();
			rs = st.executeQuery(SELECT_SQL);
			ps = con.prepareStatement(UPDATE_SQL);
			while (rs.next())
			{
				// The PARTYIDOID operand becomes OPA and the CATEGORYIDOID operand becomes OPB,
				// each encoded by calcOperation.
				String opa = calcOperation(rs.getString("OPA_CLASS"), rs.getString("OPA_VALUE"), rs.getString("OPA_NAME"));
				String opb = calcOperation(rs.getString("OPB_CLASS"), rs.getString("OPB_VALUE"), rs.getString("OPB_NAME"));
				ps.setString(1, opa);
				ps.setString(2, opb);
				ps.setLong(3, rs.getLong("OID"));
				ps.executeUpdate();
			}
		}
		finally
		{
			close(rs, st, ps);
		}
		UpgradeUtil.dropTable(con, "INCATEGORYOPERATORS");
		con.commit();
	}
	
	
	/**
	 * Update SELECTIONCRITERIA OPA, OPB and OPERATION using COMPAREOPERATORS and OPERANDS
	 *
	 * @param con				Open connection to the BPM database.
	 * @throws SQLException		Database exception
	 */
	protected void upgradeCompareOperators(Connection con)
	throws SQLException
	{
		if (!UpgradeUtil.tableExists("COMPAREOPERATORS"))
		{
			return;
		}
		logger.info("Merging COMPAREOPERATORS and OPERANDS records into SELECTIONCRITERIA table.");

		final String SELECT_SQL;

		// VERSION DEPENDENT
		if (UpgradeUtil.columnExists("COMPAREOPERATORS", "INSENSITIVECOMPARE"))
		{
			// When the column exists, INSENSITIVECOMPARE is copied as stored.
			SELECT_SQL = "SELECT A.OID, B.CLASS OPA_CLASS, B.OPERANDVALUE OPA_VALUE, B.NAME OPA_NAME,\n" +
						 "C.CLASS OPB_CLASS, C.OPERANDVALUE OPB_VALUE, C.NAME OPB_NAME, A.OPERATION, A.INSENSITIVECOMPARE\n" +
						 "FROM COMPAREOPERATORS A, OPERANDS B, OPERANDS C\n" +
						 "WHERE A.OPERATIONAOID = B.OID\n" +
			             "AND A.OPERATIONBOID = C.OID";
		}
		else
		{
			// Older schemas lack INSENSITIVECOMPARE. A constant 0 is selected under the same
			// alias, so every migrated row gets false.
			SELECT_SQL = "SELECT A.OID, B.CLASS OPA_CLASS, B.OPERANDVALUE OPA_VALUE, B.NAME OPA_NAME,\n" +
			 			 "C.CLASS OPB_CLASS, C.OPERANDVALUE OPB_VALUE, C.NAME OPB_NAME, A.OPERATION, 0 AS INSENSITIVECOMPARE\n" +
			 			 "FROM COMPAREOPERATORS A, OPERANDS B, OPERANDS C\n" +
			 			 "WHERE A.OPERATIONAOID = B.OID\n" +
			             "AND A.OPERATIONBOID = C.OID";
		}

		final String UPDATE_SQL = "UPDATE SELECTIONCRITERIA SET OPA=?, OPB=?, OPERATION=?, INSENSITIVECOMPARE=?\n" + 
									"WHERE OID=?";
		con.setAutoCommit(false);
		Statement st = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try
		{
			st = con.createStatement();
			rs = st.executeQuery(SELECT_SQL);
			ps = con.prepareStatement(UPDATE_SQL);
			while (rs.next())
			{
				String opa = calcOperation(rs.getString("OPA_CLASS"), rs.getString("OPA_VALUE"), rs.getString("OPA_NAME"));
				String opb = calcOperation(rs.getString("OPB_CLASS"), rs.getString("OPB_VALUE"), rs.getString("OPB_NAME"));
				
				// Codes 0 to 5 map to "==", "<", ">", "<=", ">=" and "!=". Any other value is
				// written through unchanged.
				String operation = rs.getString("OPERATION");
				if ("0".equals(operation))
				{
					operation = "==";
				}
				else if ("0".equals(operation))
				{
					operation = "==";
				}
				else if ("1".equals(operation))
				{
					operation = "<";
				}
				else if ("2".equals(operation))
				{
					operation = ">";
				}
				else if ("3".equals(operation))
				{
					operation = "<=";
				}
				else if ("4".equals(operation))
				{
					operation = ">=";
				}
				else if ("5".equals(operation))
				{
					operation = "!=";
				}
				ps.setString(1, opa);
				ps.setString(2, opb);
				ps.setString(3, operation);
				ps.setBoolean(4, rs.getBoolean("INSENSITIVECOMPARE"));
				ps.setLong(5, rs.getLong("OID"));
				ps.executeUpdate();
			}
		}
		finally
		{
			close(rs, st, ps);
		}
		UpgradeUtil.dropTable(con, "COMPAREOPERATORS");
		con.commit();
	}
	
	/**
	 * Create the operation string used by SELECTIONCRITERIA
	 * Return the operation text given the class and name.
	 *  
	 * @param clazz  class name
	 * @param opValue  operation text
	 * @param opName  operation name
	 * @return Operation text 
	 */
	private String calcOperation(String clazz, String opValue, String opName)
	{
		// A null class is treated like any class that is not a value operand.
		if (clazz == null)
		{
			clazz = "";
		}

		// Example: a class ending in ValueOperand with value "42" gives "0:42", and with a null
		// value gives "0:<NONE>". Any other class with name "Amount" gives "1:Amount", and with a
		// null name gives "1:null".
		if (clazz.endsWith("ValueOperand"))
		{
			if (opValue == null)
			{
				opValue = "<NONE>";
			}
			return "0:" + opValue;
		}
		else
		{
			return "1:" + opName;
		}
	}
	
	/**
	 * Closes the ResultSet, followed by the Statements and PreparedStatements
	 * in the order they were passed.
	 *   
	 * @param rs
	 *            The {@code ResultSet} or {@code null} to be closed.
	 * @param st
	 *            The Statement(s) to be closed.
	 */
	protected void close(ResultSet rs, Statement ... st)
	{
		// The result set is closed before the statements, and the statements are closed in
		// argument order.
		GIDBUtil.close(rs);
		if (st != null)
		{
			for(Statement aSt: st)
			{
				GIDBUtil.close(aSt);
			}
		}
	}
}
