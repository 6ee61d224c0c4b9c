package com.elronor.jdbc.dbmaint;

import com.dalrolia.haboob.util.DBUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.jdbc.InterchangeDataSource;
import com.elronor.persistence.util.GIDBUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Replaces stored procedures defined under <Procedure> elements, each holding a DropStatement and
 * a CreateStatement.
 */
public class StoredProcedureInstaller {

	private Document document;
	private Connection connection;

	private static final Logger logger =
		Logger.getLogger(StoredProcedureInstaller.class);

	public static void main(String args[])
	{
		Connection connection = null;

		try {
			connection = InterchangeDataSource.getInstance().getConnection();

			// The file path comes from args[0]. Only SQLExceptions are caught and printed, and the
			// connection is closed either way.
			StoredProcedureInstaller installer =
				new StoredProcedureInstaller(new File(args[0]), connection);

			installer.execute();

			connection.commit();
		} catch(SQLException e) {
			e.printStackTrace();
		} finally {
			DBUtil.close(connection);
		}
	}

	/**
	 * Constructs an instance of the stored procedure installer.
	 * @param storedProcedureFile the stored procedure XML resource file
	 * @param connection the database connection
	 */
	public StoredProcedureInstaller(File storedProcedureFile, Connection connection) {
		this(DocumentUtils.loadDocument(storedProcedureFile), connection);
	}

	/**
	 * Constructs an instance of the stored procedure installer.
	 * @param document the stored procedure XML document
	 * @param connection the database connection
	 */
	public StoredProcedureInstaller(Document document, Connection connection) {
		this.document = document;
		this.connection = connection;
	}

	/**
	 * Executes the stored procedure installation against the database connection provided.
	 * @throws SQLException if any SQL exceptions occur
	 */
	public void execute() throws SQLException {
		// Procedures run in document order. Each one commits on its own, so a failure leaves the
		// earlier ones installed.
		List procElements = document.getRootElement().elements("Procedure");

		for(Object obj : procElements) {
			installProcedure((Element)obj);
		}
	}

	/**
	 * Installs a specfic stored procedure definition.
	 * @param procElement the XML element associated with the procedure.
	 * @throws SQLException if any SQL exception occurs
	 */
	private void installProcedure(Element procElement)
		throws SQLException
	{
		String dropStmtSql;
		String createStmtSql;

		Statement dropStmt = null;
		Statement createStmt = null;

		try {
			dropStmtSql = procElement.elementText("DropStatement");
			createStmtSql = procElement.elementText("CreateStatement");

			// Both statements are checked before anything runs, so a half-defined procedure never
			// drops an existing one.
			if(StringUtil.isNullEmptyOrBlank(dropStmtSql)) {
				throw new IllegalArgumentException("No drop statement defined");
			}

			if(StringUtil.isNullEmptyOrBlank(createStmtSql)) {
				throw new IllegalArgumentException("No create statement defined");
			}

			// When the drop text is exactly CREATE OR REPLACE, in any case, the drop is skipped
			// and only the create runs.
			if(dropStmtSql.toUpperCase().equals("CREATE OR REPLACE")) {
				if(logger.isDebugEnabled()) {
					logger.debug("Not executing drop statement due to create or replace usage on create statement");
				}
			} else {
				dropStmt = connection.createStatement();
				dropStmt.execute(dropStmtSql);

				// The drop is committed before the create, so a failing create leaves the
				// procedure dropped.
				connection.commit();
			}

			createStmt = connection.createStatement();
			createStmt.executeUpdate(createStmtSql);

			connection.commit();
		} finally {
			GIDBUtil.close(dropStmt);
			GIDBUtil.close(createStmt);
		}
	}
}
