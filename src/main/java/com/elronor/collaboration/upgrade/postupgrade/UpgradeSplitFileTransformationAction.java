package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Moves the record format and charset settings of FileFormatTransformationAction rows from ACTIONS
 * into ACTIONFILEFORMATTRANSFORMATION, one row per action with the same OID.
 */
public class UpgradeSplitFileTransformationAction extends PostUpgradeItem
{
	/**
	 * Logger for this class
	 */
	private static final Logger logger = Logger.getLogger(UpgradeSplitFileTransformationAction.class.getName());

	
	/* (non-Javadoc)
	 * @see com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#getSchemaName()
	 */
	@Override
	public String getSchemaName()
	{
		return "Collaboration";
	}

	/* (non-Javadoc)
	 * @see com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#getVersion()
	 */
	@Override
	public String getVersion()
	{
		return "5.8.1.0.0.4080";
	}

	/* (non-Javadoc)
	 * @see com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#executeUpgrade(javax.persistence.EntityManager, java.sql.Connection)
	 */
	@Override
	public void executeUpgrade(EntityManager em, Connection con) throws Exception
	{
		// Checking column existence
		if ((UpgradeUtil.columnExists("ACTIONS", "RECORDFORMAT")) == false)
		{
			// RECORDFORMAT is dropped at the end, so its absence marks the move as already done.
			logger.debug("No RECORDFORMAT column found in table ACTIONS, skipping upgrade");
			return;
		}
		logger.info("Moving FileFormatTransformationAction fields in the dedicated table ACTIONFILEFORMATTRANSFORMATION.");

		final String SELECT_SQL =  "SELECT OID, RECORDFORMAT, RECORDLENGTH, PADDINGCODE, CHARSET\n" +
		                           "FROM ACTIONS\n" +
		                           "WHERE CLASS=?"; 
		
		// The old values become the destination settings. The source fields get fixed values: NULL
		// format and charset, length -1 and padding code 0.
		final String INSERT_SQL =  "INSERT INTO ACTIONFILEFORMATTRANSFORMATION (OID, SRCRECORDFORMAT, SRCRECORDLENGTH, SRCPADDINGCODE, SRCCHARSET, DSTRECORDFORMAT, DSTRECORDLENGTH, DSTPADDINGCODE, DSTCHARSET) VALUES (?, NULL, -1, 0, NULL, ?, ?, ?, ?)";
		
		con.setAutoCommit(false);
		Statement st 				= null;
		ResultSet rs 				= null;
		PreparedStatement selectPs 	= null;
		PreparedStatement insertPs 	= null;
		
		try
		{
			st 					= con.createStatement();
			selectPs 			= con.prepareStatement(SELECT_SQL);
			selectPs.setString(1, "com.elronor.collaboration.rules.actions.FileFormatTransformationAction");
			rs 					= selectPs.executeQuery();		
			
			insertPs 			= con.prepareStatement(INSERT_SQL);
			
			while (rs.next())
			{
				
				// The same index is used for the insert parameter and the selected column
				int i = 0;
				// ++i runs before the getter's argument is evaluated, so both sides use 1 to 5.
				// OID, RECORDFORMAT, RECORDLENGTH, PADDINGCODE and CHARSET feed OID,
				// DSTRECORDFORMAT, DSTRECORDLENGTH, DSTPADDINGCODE and DSTCHARSET. The select
				// column order must match the insert parameter order.
				insertPs.setLong(++i,   rs.getLong(i));
				insertPs.setString(++i, rs.getString(i));
				insertPs.setInt(++i,    rs.getInt(i));
				insertPs.setInt(++i,    rs.getInt(i));
				insertPs.setString(++i, rs.getString(i));
				
				insertPs.executeUpdate();
			}
		}
		finally
		{
			close(rs, st, selectPs, insertPs);
		}
		
		// Columns are dropped only after every row is inserted. RECORDLENGTH and PADDINGCODE stay
		// on ACTIONS.
		UpgradeUtil.dropColumn("ACTIONS", "RECORDFORMAT");
		UpgradeUtil.dropColumn("ACTIONS", "CHARSET");
		
		con.commit();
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
