package com.elronor.jdbc.dbmaint;

import com.dalrolia.util.StringUtil;
import com.elronor.jdbc.dbmaint.meta.DatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.jdbc.dbmaint.meta.InstalledComponents;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultDatabaseMetaData;
import com.elronor.jdbc.dbmaint.tasks.DatabaseTaskManager;
import com.elronor.jdbc.dbmaint.tasks.JdbcStatementExecutor;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * The <code>DatabaseUninstaller</code> is used to uninstall a database schema from
 * the target database. All tables and associated indexes defined within the source database
 * timestamp resource file will be removed from the target database.
 */
public class DatabaseUninstaller
{

	/** Logger */
	private static final Logger	logger				= Logger.getLogger(DatabaseUninstaller.class.getName());
	/** The target database connection */
	private Connection targetConnection;

	/** The meta data parsed from the database timestamp resource file */
	private DatabaseMetaData sourceDatabasetMetaData;

	/**
	 * Constructs a <code>DatabaseUninstaller</code> instance.
	 *
	 * @param sourceFile the source database timestamp resource file
	 * @param targetConnection the target database connection
	 * @throws SQLException if any exceptions occur while parsing the source file
	 * @throws SQLException if any exceptions occur while parsing the source file
	 */
	public DatabaseUninstaller(File sourceFile, Connection targetConnection)
		throws SQLException
	{
		// Parse failures in DocumentUtils surface as RuntimeException, not as the declared
		// SQLException.
		this(DocumentUtils.loadDocument(sourceFile).getRootElement(),
			 targetConnection);
	}


	/**
	 * Constructs a <code>DatabaseUninstaller</code> instance.
	 *
	 * @param sourceUri the URI of the source database timestamp resource file
	 * @param targetConnection the target database connection
	 * @throws SQLException if any exceptions occur while parsing the source file
	 * @throws SQLException if any exceptions occur while parsing the source file
	 */
	public DatabaseUninstaller(String sourceUri, Connection targetConnection)
		throws SQLException
	{
		this(DocumentUtils.loadDocument(sourceUri).getRootElement(),
			targetConnection);
	}

	/**
	 * Constructs a <code>DatabaseUninstaller</code> instance.
	 *
	 * @param source the input stream for the source database timestamp resource file
	 * @param targetConnection the target database connection
	 * @throws SQLException if any exceptions occur while parsing the source file
	 * @throws SQLException if any exceptions occur while parsing the source file
	 */
	public DatabaseUninstaller(InputStream source, Connection targetConnection)
		throws SQLException
	{
		this(DocumentUtils.loadDocument(source).getRootElement(),
			targetConnection);
	}

	/**
	 * Constructs a <code>DatabaseUninstaller</code> instance.
	 *
	 * @param sourceElement the root XML element associated with the timestamp resource file
	 * @param targetConnection the target database connection
	 * @throws SQLException if any exceptions occur while parsing the source file
	 */
	public DatabaseUninstaller(Element sourceElement, Connection targetConnection)
		throws SQLException
	{
		this.targetConnection = targetConnection;

		// The source file is parsed here, so a malformed table definition fails at construction
		// rather than in execute().
		sourceDatabasetMetaData = new DefaultDatabaseMetaData(sourceElement);
	}


	/**
	 * Executes the schema uninstaller.
	 *
	 * @throws SQLException any exceptions which occur during execution
	 */
	public void execute()
		throws SQLException
	{
		// The platform is cached after the first connection that asks for it, so every later
		// connection uses that same task manager class.
		DatabaseTaskManager mgr = DatabasePlatform.
			getDatabasePlatform(targetConnection).getTaskManager();

		// Target tables are read from the live database, so only tables that actually exist can be
		// queued for dropping.
		DatabaseMetaData targetDatabaseMetaData =
			mgr.getDatabaseMetaData(targetConnection);

		// delete each table in the target database which matches a table in the source timestamped file
		List l = new LinkedList(sourceDatabasetMetaData.getTables());

		// Tables are queued last to first, which is the reverse of their order in the source file.
		// The copy into a list allows indexed access, because getTables() returns a plain
		// collection.
		for(int i = l.size() - 1; i >= 0; i--) {
			TableMetaData table = (TableMetaData)l.get(i);

			// The lookup is by the source table's name. Tables named in the file but absent from
			// the target are skipped silently.
			TableMetaData targetTable = targetDatabaseMetaData.getTable(table.getName());

			if(targetTable != null) {
				// The target's own metadata is dropped, not the source definition, so the drop
				// matches what is really installed.
				mgr.addDropTableTask(targetTable);
			}
		}

		// run the drop table tasks
		mgr.execute(new JdbcStatementExecutor(targetConnection));

		// An empty or missing component name leaves INSTALLED_COMPONENTS untouched.
		String component = sourceDatabasetMetaData.getComponentName();

		if(!StringUtil.isNullOrEmpty(component)) {
			InstalledComponents t = new InstalledComponents(targetConnection);

			// ensure the INSTALLED_COMPONENTS table is available
			t.install(mgr);
			// install() runs first so that the delete never fails on a missing table.
			t.delete(component);
		}
	}

}
