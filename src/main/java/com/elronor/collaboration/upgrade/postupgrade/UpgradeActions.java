/*
 * Moves the columns of each old per-action-type table into the ACTIONS rows that have the same
 * OID, then drops the old table. executeUpgrade runs twelve merge steps in a fixed order on one
 * connection. Each step returns at once if its source table is gone. Otherwise it turns off
 * auto-commit, reads every source row and updates the matching ACTIONS row, closes its JDBC
 * objects, drops the source table and commits. Because each step commits on its own, a later
 * failure leaves earlier steps in place, and on a rerun their dropped tables make those steps
 * return straight away.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Merges the records of the old per-type action tables into the ACTIONS table
 * and drops the old tables.
 * 
 */
public class UpgradeActions extends PostUpgradeItem 
{		
	private static final Logger logger = Logger.getLogger(UpgradeActions.class.getName());
	
	@Override
	public String getVersion() {
		return "5.6.0.0.0.2981";
	}
	
	@Override
	public String getSchemaName() {
		return "Collaboration";
	}
	
	/**
	 * Any exception from a step is logged, the connection's uncommitted work is rolled back and
	 * the exception is rethrown; con is passed to GIDBUtil.close in the finally block on success
	 * and failure alike, so a caller cannot go on using it afterwards.
	 */
	@Override
	public void executeUpgrade(EntityManager emg, Connection con) throws Exception {
		try {
			upgradeAddressMessageActions(con);
			upgradeAssignMetadataActions(con);
			upgradeAssignProductionFilenameActions(con);
			upgradeCopyMessageActions(con);
			upgradeMessageCheckActions(con);
			upgradeDuplicateActions(con);
			upgradeInlineProcessingActions(con);
			upgradeParseEdiActions(con);
			upgradeProcessMessageActions(con);
			upgradeRejectMessageActions(con);
			upgradeIdentifyPayloadsActions(con);
			upgradePlainTextActions(con);
		} catch (Exception e) {
			logger.error(e.toString(), e);
			// Only the work of the failing step is still uncommitted here; steps that finished
			// earlier have already committed their updates and drops.
			GIDBUtil.rollback(con);
			throw e;
		} finally {
			GIDBUtil.close(con);
		}
		
	}

	/**
	 * Move ADDRESSMESSAGEACTIONS records into ACTIONS table
	 * 
	 * @throws java.sql.SQLException
	 */
	protected void upgradeAddressMessageActions(Connection con) 
		throws SQLException 
	{
		// A missing source table means there is nothing to merge, which is also the case on a
		// rerun after this step has dropped the table.
		if (!UpgradeUtil.tableExists("ADDRESSMESSAGEACTIONS")) {
			return;
		}
		logger.info("Merging ADDRESSMESSAGEACTIONS records into ACTIONS table.");
		
		// The SELECT lists the value columns in the same order as the SET placeholders, with OID
		// last to match the WHERE placeholder; the copy loop relies on this positional match.
		String SELECT_SQL = "SELECT SENDERPARTYID, RECEIVERPARTYID, TRUESENDERPARTYID, TRUERECEIVERPARTYID, OID" + 
						"\n" + "FROM ADDRESSMESSAGEACTIONS";
		String UPDATE_SQL = "UPDATE ACTIONS SET SENDERPARTYID=?, RECEIVERPARTYID=?, TRUESENDERPARTYID=?, TRUERECEIVERPARTYID=?" + 
						"\n" + "WHERE OID=?";
		
	    // With auto-commit off, the updates are held until con.commit() runs after the drop, not
	    // committed one statement at a time.
	    con.setAutoCommit(false);
		Statement st = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			st = con.createStatement();
			rs = st.executeQuery(SELECT_SQL);
			ps = con.prepareStatement(UPDATE_SQL);
			while (rs.next()) {
				// The index restarts at 0 for every row.
				int i = 0;
				// Java evaluates ++i before rs.getString(i), so both sides use the same index:
				// starting from i=0, this call copies column 1 to parameter 1, the next copies
				// column 2 to parameter 2, and so on until OID at index 5.
				ps.setString(++i, rs.getString(i));
				ps.setString(++i, rs.getString(i));
				ps.setString(++i, rs.getString(i));
				ps.setString(++i, rs.getString(i));
				ps.setLong(++i, rs.getLong(i));
				// Each source row issues one UPDATE; the affected-row count is ignored, so a
				// source OID with no ACTIONS row changes nothing and is not reported.
				ps.executeUpdate();
			}
		} finally {
			// ps is a PreparedStatement and so fits the Statement varargs; all three are closed
			// before the table is dropped.
			close(rs,st,ps);
		}
		
		// If any update throws, the finally block still closes the resources, but the exception
		// skips this drop and the commit, so the source table stays in place.
		UpgradeUtil.dropTable(con, "ADDRESSMESSAGEACTIONS");
		con.commit();
	}

	/**
	 * Move ASSIGNMETADATAACTIONS records into ACTIONS table
	 * 
	 * @throws java.sql.SQLException
	 */
	protected void upgradeAssignMetadataActions(Connection con) 
		throws SQLException 
	{
		if (!UpgradeUtil.tableExists("ASSIGNMETADATAACTIONS")) {
			return;
		}
		logger.info("Merging ASSIGNMETADATAACTIONS records into ACTIONS table.");
		
		String SELECT_SQL = "SELECT METADATANAME, METADATAVALUE, OID" +
						"\n" + "FROM ASSIGNMETADATAACTIONS";
		String UPDATE_SQL = "UPDATE ACTIONS SET METADATANAME=?, METADATAVALUE=?" +
						"\n" + "WHERE OID=?";

	    con.setAutoCommit(false);
		Statement st = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			st = con.createStatement();
			rs = st.executeQuery(SELECT_SQL);
			ps = con.prepareStatement(UPDATE_SQL);
			while (rs.next()) {
				int i = 0;
				// The same index pattern applies: METADATANAME and METADATAVALUE go to parameters
				// 1 and 2, and OID goes to parameter 3.
				ps.setString(++i, rs.getString(i));
				ps.setString(++i, rs.getString(i));
				ps.setLong(++i, rs.getLong(i));
				ps.executeUpdate();
			}
		} finally {
			close(rs, st, ps);
		}
		
		UpgradeUtil.dropTable(con, "ASSIGNMETADATAACTIONS");
		con.commit();
	}
	
	/**
	 * Move ASSIGNPRODUCTIONFILENMACTIONS records into ACTIONS table
	 * 
	 * @throws java.sql.SQLException
	 */
	protected void upgradeAssignProductionFilenameActions(Connection con) 
		throws SQLException 
	{
		if (!UpgradeUtil.tableExists("ASSIGNPRODUCTIONFILENMACTIONS")) {
			return;
		}
		logger.info("Merging ASSIGNPRODUCTIONFILENMACTIONS records into ACTIONS table.");
		
		String SELECT_SQL = "SELECT USERDEFPRODUCTIONFILENAME, OID" + 
						"\n" + "FROM ASSIGNPRODUCTIONFILENMACTIONS";
		String UPDATE_SQL = "UPDATE ACTIONS SET USERDEFPRODUCTIONFILENAME=?" + 
						"\n" + "WHERE OID=?";
		
	    con.setAutoCommit(false);
		Statement st = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			st = con.createStatement();
			rs = st.executeQuery(SELECT_SQL);
			ps = con.prepareStatement(UPDATE_SQL);
			while (rs.next()) {
				int i = 0;
				// USERDEFPRODUCTIONFILENAME goes to parameter 1, and OID goes to parameter 2.
				ps.setString(++i, rs.getString(i));
				ps.setLong(++i, rs.getLong(i));
				ps.executeUpdate();
			}
		} finally {
			close(rs,st,ps);
		}
		
		UpgradeUtil.dropTable(con, "ASSIGNPRODUCTIONFILENMACTIONS");
		con.commit();
	}
	
	/**
	 * Move COPYMESSAGEACTIONS records into ACTIONS table
	 * 
	 * @throws java.sql.SQLException
	 */
	protected void upgradeCopyMessageActions(Connection con) 
		throws SQLException 
	{
		if (!UpgradeUtil.tableExists("COPYMESSAGEACTIONS")) {
			return;
		}
		logger.info("Merging COPYMESSAGEACTIONS records into ACTIONS table.");
		
		String SELECT_SQL = "SELECT PCMCOUNT, OID" + 
						"\n" + "FROM COPYMESSAGEACTIONS";
		String UPDATE_SQL = "UPDATE ACTIONS SET PCMCOUNT=?" + 
						"\n" + "WHERE OID=?";
				
	    con.setAutoCommit(false);
		Statement st = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			st = con.createStatement();
			rs = st.executeQuery(SELECT_SQL);
			ps = con.prepareStatement(UPDATE_SQL);
			while (rs.next()) {
				int i = 0;
				// getInt returns 0 for SQL NULL, so a NULL PCMCOUNT is written to ACTIONS as 0,
				// not as NULL.
				ps.setInt(++i, rs.getInt(i));
				ps.setLong(++i, rs.getLong(i));
				ps.executeUpdate();
			}
		} finally {
			close(rs,st,ps);
		}
		
		UpgradeUtil.dropTable(con, "COPYMESSAGEACTIONS");
		con.commit();
	}
	
	/**
	 * Move MESSAGECHECKACTIONS records into ACTIONS table
	 * 
	 * @throws java.sql.SQLException
	 */
	protected void upgradeMessageCheckActions(Connection con) 
		throws SQLException 
	{
		if (!UpgradeUtil.tableExists("MESSAGECHECKACTIONS")) {
			return;
		}
		
		logger.info("Merging MESSAGECHECKACTIONS records into ACTIONS table.");
		String SELECT_SQL = "SELECT ENABLECHECK, OID" + 
						"\n" + "FROM MESSAGECHECKACTIONS";
		String UPDATE_SQL = "UPDATE ACTIONS SET ENABLECHECK=?" + 
						"\n" + "WHERE OID=?";
		
	    con.setAutoCommit(false);
		Statement st = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			st = con.createStatement();
			rs = st.executeQuery(SELECT_SQL);
			ps = con.prepareStatement(UPDATE_SQL);
			while (rs.next()) {
				int i = 0;
				// getBoolean returns false for SQL NULL, so a NULL ENABLECHECK arrives in ACTIONS
				// as false.
				ps.setBoolean(++i, rs.getBoolean(i));
				ps.setLong(++i, rs.getLong(i));
				ps.executeUpdate();
			}
		} finally {
			close(rs,st,ps);
		}
		UpgradeUtil.dropTable(con, "MESSAGECHECKACTIONS");
		con.commit();
	}
	
	/**
	 * Move DUPLICATEACTIONS records into ACTIONS table
	 * 
	 * @throws java.sql.SQLException
	 */
	protected void upgradeDuplicateActions(Connection con) 
		throws SQLException 
	{
		if (!UpgradeUtil.tableExists("DUPLICATEACTIONS")) {
			return;
		}
		logger.info("Merging DUPLICATEACTIONS records into ACTIONS table.");
		String SELECT_SQL = "SELECT DEFAULTCHECK, OID" + 
						"\n" + "FROM DUPLICATEACTIONS";
		String UPDATE_SQL = "UPDATE ACTIONS SET DEFAULTCHECK=?" + 
						"\n" + "WHERE OID=?";
		
	    con.setAutoCommit(false);
		Statement st = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			st = con.createStatement();
			rs = st.executeQuery(SELECT_SQL);
			ps = con.prepareStatement(UPDATE_SQL);
			while (rs.next()) {
				int i = 0;
				// As with the other boolean copies, a NULL DEFAULTCHECK is read as false and
				// written as false.
				ps.setBoolean(++i, rs.getBoolean(i));
				ps.setLong(++i, rs.getLong(i));			
				ps.executeUpdate();
			}
		} finally {
			close(rs,st,ps);
		}
		
		UpgradeUtil.dropTable(con, "DUPLICATEACTIONS");
		con.commit();
	}
	
	/**
	 * Move INLINEPROCESSINGACTIONS records into ACTIONS table
	 * 
	 * @throws java.sql.SQLException
	 */
	protected void upgradeInlineProcessingActions(Connection con) 
		throws SQLException 
	{
		if (!UpgradeUtil.tableExists("INLINEPROCESSINGACTIONS")) {
			return;
		}
		logger.info("Merging INLINEPROCESSINGACTIONS records into ACTIONS table.");
		String SELECT_SQL = "SELECT INLINEPROCESSORLISTOID, OID" + 
						"\n" + "FROM INLINEPROCESSINGACTIONS";
		String UPDATE_SQL = "UPDATE ACTIONS SET INLINEPROCESSORLISTOID=?" + 
						"\n" + "WHERE OID=?";
		
	    con.setAutoCommit(false);
		Statement st = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			st = con.createStatement();
			rs = st.executeQuery(SELECT_SQL);
			ps = con.prepareStatement(UPDATE_SQL);
			while (rs.next()) {
				int i = 0;
				// copyNullableLong receives the already incremented index 1 and keeps a NULL list
				// OID as NULL; the next ++i then gives 2 for OID.
				copyNullableLong(rs, ps, ++i);
				ps.setLong(++i, rs.getLong(i));
				ps.executeUpdate();
			}
		} finally {
			close(rs,st,ps);
		}
		
		UpgradeUtil.dropTable(con, "INLINEPROCESSINGACTIONS");
		con.commit();
	}
	
	/**
	 * Move PARSEEDIACTIONS records into ACTIONS table
	 * 
	 * @throws java.sql.SQLException
	 */
	protected void upgradeParseEdiActions(Connection con) 
		throws SQLException 
	{
		if (!UpgradeUtil.tableExists("PARSEEDIACTIONS")) {
			return;
		}
		logger.info("Merging PARSEEDIACTIONS records into ACTIONS table.");
		String SELECT_SQL = "SELECT PARSERECEIVERROUTINGID, PARSESENDERROUTINGID, PARSEEDICONTROLID" +
						", OID" + "\n" + "FROM PARSEEDIACTIONS";
		String UPDATE_SQL = "UPDATE ACTIONS SET PARSERECEIVERROUTINGID=?, PARSESENDERROUTINGID" + 
								"=?, PARSEEDICONTROLID=?" + 
						"\n" + "WHERE OID=?";
		
	    con.setAutoCommit(false);
		Statement st = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			st = con.createStatement();
			rs = st.executeQuery(SELECT_SQL);
			ps = con.prepareStatement(UPDATE_SQL);
			while (rs.next()) {
				int i = 0;
				// The three flags map to parameters 1 to 3 in SELECT order, and a NULL in any of
				// them becomes false; OID is parameter 4.
				ps.setBoolean(++i, rs.getBoolean(i));	
				ps.setBoolean(++i, rs.getBoolean(i));
				ps.setBoolean(++i, rs.getBoolean(i));
				ps.setLong(++i, rs.getLong(i));
				ps.executeUpdate();
			}
		} finally {
			close(rs,st,ps);
		}
		
		UpgradeUtil.dropTable(con, "PARSEEDIACTIONS");
		con.commit();
	}
	
	/**
	 * Move PROCESSMESSAGEACTIONS records into ACTIONS table
	 * 
	 * @throws java.sql.SQLException
	 */
	protected void upgradeProcessMessageActions(Connection con) 
		throws SQLException 
	{
		if (!UpgradeUtil.tableExists("PROCESSMESSAGEACTIONS")) {
			return;
		}
		logger.info("Merging PROCESSMESSAGEACTIONS records into ACTIONS table.");
		String SELECT_SQL = "SELECT CLASSNAME, PARAMETERS, OID" +
						"\n" + "FROM PROCESSMESSAGEACTIONS";
		String UPDATE_SQL = "UPDATE ACTIONS SET CLASSNAME=?, PARAMETERS=?" +
						"\n" + "WHERE OID=?";
		
	    con.setAutoCommit(false);
		Statement st = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		
		try {
			st = con.createStatement();
			rs = st.executeQuery(SELECT_SQL);
			ps = con.prepareStatement(UPDATE_SQL);
			while (rs.next()) {
				int i = 0;
				// CLASSNAME and PARAMETERS are copied as strings at indexes 1 and 2, and OID is at
				// index 3.
				ps.setString(++i, rs.getString(i));
				ps.setString(++i, rs.getString(i));
				ps.setLong(++i, rs.getLong(i));
				ps.executeUpdate();
			}		
			
		} finally {
			close(rs, st, ps);
		}
		
		UpgradeUtil.dropTable(con, "PROCESSMESSAGEACTIONS");
		con.commit();
	}
	
	/**
	 * Move REJECTMESSAGEACTIONS records into ACTIONS table
	 * 
	 * @throws java.sql.SQLException
	 */
	protected void upgradeRejectMessageActions(Connection con) 
		throws SQLException 
	{
		if (!UpgradeUtil.tableExists("REJECTMESSAGEACTIONS")) {
			return;
		}
		logger.info("Merging REJECTMESSAGEACTIONS records into ACTIONS table.");
		String SELECT_SQL = "SELECT REASON, OID" + 
						"\n" + "FROM REJECTMESSAGEACTIONS";
		String UPDATE_SQL = "UPDATE ACTIONS SET REASON=?" + 
							"\n" + "WHERE OID=?";
		
	    con.setAutoCommit(false);
		Statement st = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			st = con.createStatement();
			rs = st.executeQuery(SELECT_SQL);
			ps = con.prepareStatement(UPDATE_SQL);
			while (rs.next()) {
				int i = 0;
				// REASON is copied at index 1 and OID at index 2.
				ps.setString(++i, rs.getString(i));
				ps.setLong(++i, rs.getLong(i));
				ps.executeUpdate();
			}
		} finally {
			close(rs, st, ps);
		}
		
		UpgradeUtil.dropTable(con, "REJECTMESSAGEACTIONS");
		con.commit();
	}
	
	
	/**
	 * Move IDENTIFYPAYLOADACTIONS records into ACTIONS table
	 * 
	 * @throws java.sql.SQLException
	 */
	protected void upgradeIdentifyPayloadsActions(Connection con) 
		throws SQLException 
	{
		if (!UpgradeUtil.tableExists("IDENTIFYPAYLOADACTIONS")) {
			return;
		}
		logger.info("Merging IDENTIFYPAYLOADACTIONS records into ACTIONS table.");
		String SELECT_SQL = "SELECT DOCUMENTIDENTIFIEROID, OID" + 
						"\n" + "FROM IDENTIFYPAYLOADACTIONS";
		String UPDATE_SQL = "UPDATE ACTIONS SET DOCUMENTIDENTIFIEROID=?" +
						"\n" + "WHERE OID=?";
		
	    con.setAutoCommit(false);
		Statement st = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			st = con.createStatement();
			rs = st.executeQuery(SELECT_SQL);
			ps = con.prepareStatement(UPDATE_SQL);
			while (rs.next()) {
				int i = 0;
				// As in the inline-processing step, a NULL DOCUMENTIDENTIFIEROID stays NULL
				// instead of turning into 0.
				copyNullableLong(rs, ps, ++i);
				ps.setLong(++i, rs.getLong(i));
				ps.executeUpdate();
			}
		} finally {
			close(rs,st,ps);
		}
		
		UpgradeUtil.dropTable(con, "IDENTIFYPAYLOADACTIONS");
		con.commit();
	}
	
	
	/**
	 * Move PLAINTEXTPARSERACTIONS records into ACTIONS table
	 * 
	 * @throws java.sql.SQLException
	 */
	protected void upgradePlainTextActions(Connection con) 
		throws SQLException 
	{
		if (!UpgradeUtil.tableExists("PLAINTEXTPARSERACTIONS")) {
			return;
		}
		logger.info("Merging PLAINTEXTPARSERACTIONS records into ACTIONS table.");
		String SELECT_SQL = "SELECT METADATANAME, REGULAREXPRESSION" + 
							", BUFFERSIZE, LINEMODE, OID" +
						"\n" + "FROM PLAINTEXTPARSERACTIONS";
		String UPDATE_SQL = "UPDATE ACTIONS SET METADATANAME=?, " + 
							"REGULAREXPRESSION=?, BUFFERSIZE=?, " +
							"LINEMODE=?" + "\n" + "WHERE OID=?";
		
	    con.setAutoCommit(false);
		Statement st = null;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			st = con.createStatement();
			rs = st.executeQuery(SELECT_SQL);
			ps = con.prepareStatement(UPDATE_SQL);
			while (rs.next()) {
				int i = 0;
				ps.setString(++i, rs.getString(i));
				ps.setString(++i, rs.getString(i));
				// A NULL BUFFERSIZE is written as 0 and a NULL LINEMODE on the next line as false;
				// OID ends at index 5.
				ps.setInt(++i, rs.getInt(i));
				ps.setBoolean(++i, rs.getBoolean(i));
				ps.setLong(++i, rs.getLong(i));
				ps.executeUpdate();
			}
		} finally {
			close(rs,st,ps);
		}
		
		// This is the last step run by executeUpgrade, so its commit completes the merge.
		UpgradeUtil.dropTable(con, "PLAINTEXTPARSERACTIONS");
		con.commit();
	}
	
	/**
	 * Copies column i to parameter i. getLong returns 0 for SQL NULL, so wasNull is checked to
	 * keep a NULL as NULL.
	 */
	private static void copyNullableLong(ResultSet rs, PreparedStatement ps, int i) throws SQLException {
		// wasNull reports on the most recent getter call, so it has to come directly after this
		// getLong with no other read in between.
		long v = rs.getLong(i);
		if (rs.wasNull()) {
			ps.setNull(i, Types.BIGINT);
		} else {
			ps.setLong(i, v);
		}
	}
	
	/**
	 * Utility method to close JDBC objects.
	 * 
	 * @param rs
	 * @param st
	 */
	protected void close(ResultSet rs, Statement... st) {
		GIDBUtil.close(rs);
		if (st != null) {
			for (Statement aSt : st) {
				GIDBUtil.close(aSt);
			}
		}
	}
	
}
