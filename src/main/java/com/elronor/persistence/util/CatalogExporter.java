package com.elronor.persistence.util;

import com.dalrolia.haboob.util.DBUtil;
import com.elronor.jdbc.dbmaint.StatementExecutor;
import com.elronor.jdbc.dbmaint.meta.ColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.jdbc.dbmaint.meta.IndexMetaData;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultObjectNameGenerator;
import com.elronor.jdbc.dbmaint.meta.impl.platforms.SqlServerDatabaseMetaData;
import com.elronor.jdbc.dbmaint.tasks.DatabaseTaskManager;
import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.util.file.FileRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * <p>
 * This class is used to export a database catalog in an XML format to either standard output or a file.
 * The catalog is exported as a set of meta objects.
 * </p>
 * <p>
 * To use, execute the standalone program and specify the database catalog name. Also specify either the
 * filename to dump to or "stdout" for standard output.
 * </p>
 * <p>
 * Optionally you may set the following system properties if the database parameters need to be overridden:
 * <pre>
 * -D"cat_export_host"
 * -D"cat_export_port"
 * -D"cat_export_user"
 * -D"cat_export_pass"
 * -D"cat_export_driver"
 * -D"cat_export_url"
 * </pre>
 * </p>
 * <p>
 * It is meant to be used as a standalone application.
 * </p>
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DM_DEFAULT_ENCODING", justification = "we want to use the default encoding.")
public class CatalogExporter
{
    /**
     * export details from the db export.
     */
    private ExportDetails details = null;

    public CatalogExporter()
    {
        // make sure filereg is set up
        FileRegistry fr = FileRegistry.getInstance();
        // A missing or unreadable registry file is ignored, so the exporter can still be
        // constructed. The conf directory property is concatenated directly and must end with a
        // path separator.
        try
        {
            // initialize the filereg
            fr.initialize(new File(System.getProperty("cyclone.confDir", "../conf/") + "filereg.xml"), true);
        }
        catch (FileRegistry.InitializationException ie)
        {
            // ok to ignore this
        }
    }

    /**
     * Export the specified catalog to the specified output stream in XML format.
     * 
     * @param catalog
     *            The catalog to be exported.
     * @param out
     *            The location to receive the exported catalog.
     * @throws SQLException
     *             If a database error occurs.
     * @throws IOException
     *             If an ioerror occurs.
     * @throws ClassNotFoundException
     *             If the JDBC driver class could not be loaded.
     */
    public void execute(String catalog, OutputStream out) throws SQLException, IOException, ClassNotFoundException
    {
        Connection connection = null;
        try
        {
            // create a connection using the catalog name
            connection = createConnection(catalog);

            // run the export
            execute(connection, out);
        }
        finally
        {
            // A failure to close is printed instead of thrown, so it cannot hide an exception from
            // the export itself. The output stream is left open; the caller owns it.
            if (connection != null)
            {
                try
                {
                    connection.close();
                }
                catch (SQLException sqle)
                {
                    sqle.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates a connection.
     * 
     * @param catalog
     *            the database catalog to export
     * @return a database conenction
     * @throws SQLException
     * @throws ClassNotFoundException
     */
    static Connection createConnection(String catalog) throws SQLException, ClassNotFoundException
    {
        String host = System.getProperty("cat_export_host", "dbhost.example");
        String port = System.getProperty("cat_export_port", "1433");
        String user = System.getProperty("cat_export_user", "dbuser");
        String pass = System.getProperty("cat_export_pass", "<password>");
        String driver = System.getProperty("cat_export_driver", "net.sourceforge.jtds.jdbc.Driver");
        String baseUrl = System
                .getProperty("cat_export_url", "jdbc:jtds:sqlserver://{0}:{1}/{2};SelectMethod=Cursor");

        // load the driver class
        Class.forName(driver);
        // if no catalog is provided, use the master catalog
        if (catalog == null)
        {
            catalog = "master";
        }
        // create the URL that was passed in
        String url = MessageFormat.format(baseUrl, new Object[] { host, port, catalog });

        // create a database connection
        return DriverManager.getConnection(url, user, pass);
    }

    /**
     * Export the specified connection catalog to the specified output stream in XML format.
     * 
     * @param connection
     *            The catalog to be exported.
     * @param out
     *            The location to receive the exported catalog.
     * @throws SQLException
     *             If a database error occurs.
     * @throws IOException
     *             If an ioerror occurs.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings({ "OBL_UNSATISFIED_OBLIGATION_EXCEPTION_EDGE",
            "the Statement is closed with the calls to DBUtil.close" })
    public void execute(Connection connection, OutputStream out) throws SQLException, IOException
    {
        DatabaseMetaData dbmd = new SqlServerDatabaseMetaData(connection);

        // look up the indexes in the maintenance table
        if (UpgradeUtil.tableExists(connection, "IX_ROW_CONDITIONS"))
        {
            // The maintenance table is optional. When it is absent, no MaxRows values are set and
            // the export continues.
            PreparedStatement ps = null;
            ResultSet rs = null;
            try
            {
                ps = connection.prepareStatement("SELECT MaxRows FROM IX_ROW_CONDITIONS WHERE UPPER(IndexName) = ?");

                // now set MaxRows for all indexes
                for (TableMetaData tableMetaData : dbmd.getTables())
                {
                    for (IndexMetaData indexMetaData : tableMetaData.getIndices())
                    {
                        // Both sides are upper-cased, so the lookup ignores case. For example, an
                        // index named ix_Orders matches a row with IndexName IX_ORDERS.
                        ps.setString(1, indexMetaData.getName().toUpperCase());
                        rs = ps.executeQuery();

                        // Only the first matching row is used. An index with no row keeps whatever
                        // MaxRows the metadata already had.
                        if (rs.next())
                        {
                            indexMetaData.setMaxRows(rs.getLong(1));
                        }

                        // Each executeQuery opens a new result set, so the previous one is closed
                        // before the next index is queried. The finally block closes the last one
                        // if a query or read throws partway through.
                        DBUtil.close(rs);
                    }
                }
            }
            finally
            {
                DBUtil.close(rs);
                DBUtil.close(ps);
            }
        }

        // export the catalog
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Calendar.getTimeInMillis is milliseconds since the epoch whatever the zone, so the UTC
        // zone does not change the stored timestamp.
        dbmd.setTimestamp(calendar.getTimeInMillis());

        // need to adjust the object names from the catalog
        dbmd.formatObjectNames(new DefaultObjectNameGenerator());
        dbmd.write(out);

        // Validation runs only after the XML has been written, so a table without a primary key is
        // still exported and is only reported afterwards.
        details = getDetailsFromExport(dbmd);
        displayDetails();
    }
    
    /**
     * Helper method to display the ExportDetails from an export
     */
    private void displayDetails()
    {
        // Nothing has been exported yet, so there is nothing to report.
        if (null == details)
        {
            return;
        }
        
        // display errors...
        List<String> errors = details.getErrors();
        if (errors.isEmpty())
        {
            System.out.println("\n*** Successfully exported schema");
        }
        else
        {
            System.out.println("*** ERRORS...");
            for (String error : errors)
            {
                System.out.println(error);
            }
        }
        
        // display warnings...
        List<String> warnings = details.getWarnings();
        
        if (warnings.isEmpty())
        {
            System.out.println("*** No Warnings");
        }
        else
        {
            System.out.println("*** WARNINGS...");
            for (String warning : warnings)
            {
                System.out.println(warning);
            }
        }
    }
    
    
    /**
     * Helper method to extract ExportDetails from the exported meta data
     * @param dbmd - The database meta data that was exported
     * @return an <code>ExportDetails</code> holding information about any warnings or errors during an export
     */
    private ExportDetails getDetailsFromExport(DatabaseMetaData dbmd)
    {
        // This replaces the details of any earlier export before filling them, so getExportDetails
        // reports only the latest run.
        details = new ExportDetails();
        for (TableMetaData tableMetaData : dbmd.getTables())
        {
            String tableName = tableMetaData.getName();
            
            // warn us if table names are long
            if (tableName.length() > 30)
            {
                details.warn("Table name: " + tableName +
                        " is longer than 30 characters. This is not supported by all RDBMS vendors");
            }
            
            // we need to do some validation on the table, warn if column or index names > 30 chars and
            // insist that each table have a primary key
            boolean hasPrimaryKey = false;
            for (Object column : tableMetaData.getColumns())
            {
                ColumnMetaData columnMetaData = (ColumnMetaData) column;
                String columnName = columnMetaData.getName();
                
                // warn us if column names are long
                if (columnName.length() > 30)
                {
                    details.warn("Column name: " + columnName +
                            " in table " + tableName + " is longer than 30 characters. This is not supported by " +
                            "all RDBMS vendors");
                }
                
                if (!hasPrimaryKey)
                { 
                    // Once a primary-key column has been seen, the flag stays true. A single
                    // primary-key column anywhere in the table satisfies the check.
                    hasPrimaryKey |= columnMetaData.isPrimaryKey();
                }    
            }
            
            // report an error if the PK is missing for the table
            if (!hasPrimaryKey)
            {
                // A missing primary key is the only check reported as an error. Long names only
                // produce warnings.
                details.error("Table " + tableName + " does not have a primary key");
            }
            
            // now check each table index for long name
            for (IndexMetaData indexMetaData : tableMetaData.getIndices())
            {
                String indexName = indexMetaData.getName();
                if (indexName.length() > 30)
                {
                    // build a comma separate list of all columns in the index, for the warning message
                    StringBuilder strIndexColumns = new StringBuilder();
                    Collection indexColumns = indexMetaData.getColumns();
                    Iterator indexColumnsIterator = indexColumns.iterator();
                    while (indexColumnsIterator.hasNext())
                    {
                        // Index columns must be DefaultColumnMetaData instances, or this cast
                        // throws a ClassCastException.
                        DefaultColumnMetaData indexColumnMetaData = (DefaultColumnMetaData) indexColumnsIterator.next();
                        strIndexColumns.append(indexColumnMetaData.getName());
                        // A separator is added only between names, so columns A, B and C give "A,
                        // B, C" with no trailing comma.
                        if (indexColumnsIterator.hasNext())
                        {
                            strIndexColumns.append(", ");
                        }
                    }
                    
                    details.warn("Index name: " + indexName +
                            " for column(s) " + strIndexColumns.toString() + " on table " + tableName + " is longer " + 
                            "than 18 characters. This is not supported by all RDBMS vendors");
                }
            }
        }
        return details;
    }

    /**
     * Export the specified catalog to the specified output stream as DDL statements for the given platform.
     * 
     * @param catalog
     *            The catalog to be exported.
     * @param platformName
     *            The name of the target database platform.
     * @param out
     *            The location to receive the exported catalog.
     * @throws SQLException
     *             If a database error occurs.
     * @throws IOException
     *             If an ioerror occurs.
     * @throws ClassNotFoundException
     *             If the JDBC driver class could not be loaded.
     */
    public void exportAsSchema(String catalog, String platformName, final OutputStream out) throws SQLException, IOException, ClassNotFoundException
    {
        // create the database connection
        final Connection connection = createConnection(catalog);

        try
        {
            DatabasePlatform platform = DatabasePlatform.getDatabasePlatform(platformName);
            DatabaseTaskManager taskMgr = platform.getTaskManager();

            DatabaseMetaData dbmd = new SqlServerDatabaseMetaData(connection);

            // writes each statement to the output instead of running it
            StatementExecutor executor = new StatementExecutor()
            {
                // Auto-flush pushes each statement out as soon as it is printed. The writer is
                // never closed, so the caller's stream stays open.
                PrintWriter pw = new PrintWriter(out, true);

                @Override
                public String getQuote()
                {
                    // An empty quote string means identifiers are written without quoting.
                    return "";
                }

                @Override
                public void execute(String sql)
                {
                    pw.println(sql);
                }

                @Override
                public Connection getConnection()
                {
                    return connection;
                }
            };

            // now run all scripts
            for (Object tableObject : dbmd.getTables())
            {
                TableMetaData table = (TableMetaData) tableObject;

                // Each table's create task is queued before that table's index tasks, so the
                // indexes follow their table in the output.
                taskMgr.addCreateTableTask(table);

                // create the indexes
                for (Object indexObject : table.getIndices())
                {
                    taskMgr.addCreateIndexTask((IndexMetaData) indexObject, false);
                }
            }

            // execute the flushed statements
            taskMgr.execute(executor);
        }
        finally
        {
            // close connection
            if (connection != null)
            {
                try
                {
                    connection.close();
                }
                catch (SQLException sqle)
                {
                    sqle.printStackTrace();
                }
            }
        }
    }

    /**
     * Main entry point. Exports a catalog to a specified location.
     * 
     * @param args
     *            Two arguments, the catalog and out location.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("OBL_UNSATISFIED_OBLIGATION")
    public static void main(String[] args)
    {
        // Exactly two arguments are accepted, the catalog and then the output file or "stdout".
        if (args.length < 2 || args.length > 2)
        {
            System.out.println("Usage:");
            System.out.println("    com.elronor.persistence.util.CatalogExporter catalog filename | stdout");
        }
        else
        {
            boolean close = true;
            OutputStream out = null;
            try
            {
                if (args[1].equalsIgnoreCase("stdout"))
                {
                    out = System.out;
                    // Standard output is never closed here, so the process can keep printing the
                    // summary after the export.
                    close = false;
                }
                else
                {
                    File file = new File(args[1]);
                    out = new FileOutputStream(file);
                }

                // export the catalog
                new CatalogExporter().execute(args[0], out);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (close && out != null)
                {
                    try
                    {
                        out.close();
                    }
                    catch (IOException ioe)
                    {
                        // ignore this
                    }
                }
            }
        }
    }
    
    /**
     * @return - the export details from the last catalog export
     */
    public ExportDetails getExportDetails()
    {
        // This is null until an export has completed its validation step.
        return details;
    }
}
