package com.elronor.jdbc.dbmaint;

import com.elronor.jdbc.dbmaint.meta.DatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;
import com.elronor.jdbc.dbmaint.tasks.DatabaseTaskManager;
import com.elronor.jdbc.dbmaint.tasks.JdbcStatementExecutor;
import com.elronor.persistence.util.GIDBUtil;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.Element;

/**
 * DatabaseCleaner clears out all of the existing rows of a database according to an xml definition.
 * 
 */
public class DatabaseCleaner {
    /** Connection to the target database. */
    private Connection targetConnection;
    /** Metadata of the source database. */
    private DatabaseMetaData sourceDatabaseMetaData;

    /**
     * Constructor for DatabaseCleaner.
     * 
     * @param sourceFile
     *            File containing the source schema.
     * @param targetConnection
     *            Connection to the target database.
     */
    public DatabaseCleaner(File sourceFile, Connection targetConnection) throws SQLException {
        this(DocumentUtils.loadDocument(sourceFile).getRootElement(), targetConnection);
    }

    /**
     * Constructor for DatabaseCleaner.
     * 
     * @param sourceUri
     *            Location of the source schema.
     * @param targetConnection
     *            Connection to the target database.
     */
    public DatabaseCleaner(String sourceUri, Connection targetConnection) throws SQLException {
        this(DocumentUtils.loadDocument(sourceUri).getRootElement(), targetConnection);
    }

    /**
     * Constructor for DatabaseCleaner.
     * 
     * @param source
     *            Source schema stream.
     * @param targetConnection
     *            Connection to the target database.
     */
    public DatabaseCleaner(InputStream source, Connection targetConnection) throws SQLException {
        this(DocumentUtils.loadDocument(source).getRootElement(), targetConnection);
    }

    /**
     * Constructor for DatabaseCleaner.
     * 
     * @param sourceElement
     *            Schema source definition.
     * @param targetConnection
     *            Target database definition.
     */
    public DatabaseCleaner(Element sourceElement, Connection targetConnection) throws SQLException {
        this.targetConnection = targetConnection;

        // Generate meta data from the source XML document
        sourceDatabaseMetaData = new com.elronor.jdbc.dbmaint.meta.impl.DefaultDatabaseMetaData(sourceElement);
    }

    /**
     * Runs through the tables defined in the source schema definition, and performs the row deletions on the tables in
     * the target database.
     */
    public void execute() throws SQLException {
        // The platform task manager is looked up first, but its pending tasks run only after all
        // the deletes.
        DatabaseTaskManager mgr = DatabasePlatform.getDatabasePlatform(targetConnection).getTaskManager();
        // Iterate through each table in the source schema, last one first...
        List tables = new LinkedList(sourceDatabaseMetaData.getTables());
        for (int i = tables.size() - 1; i >= 0; i--) {
            TableMetaData table = (TableMetaData) tables.get(i);

            // Since countersOID stores an oid we don't want to delete this
            // record.
            if (!table.getName().equalsIgnoreCase("countersOID")) {
                String sql = "DELETE FROM " + table.getName();
                // Each statement is closed even on failure. A failing DELETE propagates and stops
                // the remaining tables. Nothing is committed here; the caller owns the
                // transaction.
                Statement stmt = null;
                try {
                    stmt = targetConnection.createStatement();
                    stmt.execute(sql);
                } finally {
                    GIDBUtil.close(stmt);
                }
            }
        }

        // Final execution of the task manager's pending tasks.
        mgr.execute(new JdbcStatementExecutor(targetConnection));
    }
}
