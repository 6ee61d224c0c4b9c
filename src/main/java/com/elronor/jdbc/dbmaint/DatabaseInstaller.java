package com.elronor.jdbc.dbmaint;

import com.dalrolia.util.StringUtil;
import com.elronor.jdbc.dbmaint.meta.ColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.jdbc.dbmaint.meta.ForeignKeyMetaData;
import com.elronor.jdbc.dbmaint.meta.IndexMetaData;
import com.elronor.jdbc.dbmaint.meta.InstalledComponents;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;
import com.elronor.jdbc.dbmaint.tasks.DatabaseTaskManager;
import com.elronor.jdbc.dbmaint.tasks.JdbcStatementExecutor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.xml.sax.SAXException;

/**
 * DatabaseInstaller provides the functionality for installing schema definitions on a target database and upgrading
 * existing installations. This class compares the schema definition metadata with the target database and performs
 * appropriate upgrades.
 * 
 */
public class DatabaseInstaller {
    /** Logger for this class. */
    private static final Logger logger = Logger.getLogger("com.elronor.jdbc.dbmaint.DatabaseInstaller");

    /**
     * The no-argument execute() never builds foreign keys; call execute(true) for them.
     */
    private static final boolean BUILD_FOREIGN_KEYS = false;

    /**
     * Connection to the target database.
     */
    private Connection targetConnection;

    /**
     * Metadata of the source database.
     */
    private DatabaseMetaData sourceDatabaseMetaData;

    /**
     * Metadata of the target database.
     */
    private DatabaseMetaData targetDatabaseMetaData;

    /**
     * Constructor for DatabaseInstaller.
     * 
     * @param sourceFile
     *            File containing the source schema.
     * @param targetConnection
     *            Connection to the target database.
     */
    public DatabaseInstaller(File sourceFile, Connection targetConnection) {
        this(DocumentUtils.loadDocument(sourceFile).getRootElement(), targetConnection);
    }

    /**
     * This constructor allows a separate target database metadata object to be specified. This functionality is useful
     * to run a set of (un)install commands on an empty database and then running an upgrade on an existing (thus
     * dirty) database without needing to add every table to the schema definition.
     * 
     * @param sourceFile
     * @param targetConnection
     * @param targetDatabaseMetaData
     */
    public DatabaseInstaller(File sourceFile, Connection targetConnection, DatabaseMetaData targetDatabaseMetaData) {
        this(DocumentUtils.loadDocument(sourceFile).getRootElement(), targetConnection, targetDatabaseMetaData);
    }

    /**
     * Constructor for DatabaseInstaller.
     * 
     * @param source
     *            Source schema stream.
     * @param targetConnection
     *            Connection to the target database.
     */
    public DatabaseInstaller(InputStream source, Connection targetConnection) {
        this(DocumentUtils.loadDocument(source).getRootElement(), targetConnection);
    }

    /**
     * Constructor for DatabaseInstaller.
     * 
     * @param sourceElement
     *            Schema source definition.
     * @param targetConnection
     *            Target database definition.
     */
    public DatabaseInstaller(Element sourceElement, Connection targetConnection) {
        // No target metadata is supplied, so an upgrade reads it from the live database inside
        // execute.
        this.targetConnection = targetConnection;

        // Generate meta data from the source XML document
        sourceDatabaseMetaData = new com.elronor.jdbc.dbmaint.meta.impl.DefaultDatabaseMetaData(sourceElement);
    }

    /**
     * This constructor allows a separate target database metadata object to be specified. This functionality is useful
     * to run a set of (un)install commands on an empty database and then running an upgrade on an existing (thus dirty)
     * database without needing to add every table to the schema definition.
     * 
     * @param sourceElement
     * @param targetConnection
     * @param targetDatabaseMetaData
     */
    public DatabaseInstaller(Element sourceElement, Connection targetConnection,
            DatabaseMetaData targetDatabaseMetaData) {
        this.targetConnection = targetConnection;
        // Generate meta data from the source XML document
        sourceDatabaseMetaData = new com.elronor.jdbc.dbmaint.meta.impl.DefaultDatabaseMetaData(sourceElement);
        // When supplied, this metadata replaces the live schema, since execute only reads the
        // database while the field is null.
        this.targetDatabaseMetaData = targetDatabaseMetaData;
    }

    /**
     * Installs the source definition file over the target database.
     */
    public void start() throws IOException, SAXException, SQLException {
        // Commits on success and rolls back on SQLException before rethrowing. The connection is
        // always closed, so an installer can run start() only once.
        logger.info("Initializing Database Objects");

        try {
            execute();
            targetConnection.commit();

        } catch (SQLException e) {
            targetConnection.rollback();
            throw e;
        } finally {
            targetConnection.close();
            
            // pause briefly after closing the connection
            try {
                // A 1.5 second pause; an interrupt only cuts it short.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Stops the installer object.
     */
    public void stop() {
    }

    /**
     * Runs the install without commit or close; the caller owns the transaction.
     */
    public void execute() throws SQLException {
        execute(BUILD_FOREIGN_KEYS);
    }

    /**
     * Runs through the tables defined in the source schema definition, and performs the upgrades on the tables in the
     * target database.
     */
    public void execute(boolean buildForeignKeys) throws SQLException {
        DatabaseTaskManager mgr = DatabasePlatform.getDatabasePlatform(targetConnection).getTaskManager();

        boolean newInstall = false;

        // ************************* Determine if install is needed *****************************
        // determine the installed version
        String componentName = sourceDatabaseMetaData.getComponentName();
        // The component table must exist before any version lookup. It is committed on its own so
        // it survives a rollback of the schema work that follows.
        InstalledComponents componentTable = new InstalledComponents(targetConnection);

        // ensure the component table exists first...
        componentTable.install(mgr);
        targetConnection.commit();

        // read the target component vi
        InstalledComponents.ComponentInformation targetVi = null;
        boolean updateNeeded;

        // A blank component name means no version record. The update always runs, and since
        // targetVi stays null nothing is persisted at the end.
        if (!StringUtil.isNullEmptyOrBlank(componentName)) {
            // get the installed version
            targetVi = componentTable.getVersionInformation(componentName);
            // First install of this component: every source table will be created without
            // comparing against the target.
            if (targetVi == null) {
                // none installed yet, create a new vi object
                targetVi = new InstalledComponents.ComponentInformation(componentName);
                newInstall = true;
            }

            // check the vi timestamps
            updateNeeded = targetVi.isUpdateNeeded(sourceDatabaseMetaData.getTimestamp());
        } else {
            // assume we need to update
            logger.warn("Missing component information, assuming update needed.");
            updateNeeded = true;
        }

        // Reaching here implies a non-blank name, so targetVi is non-null. A version bump alone
        // changes only the version fields, never the timestamp.
        if (!updateNeeded) {
            // the schema is current, but the stored version may differ from
            // the installer's version
            if (!newInstall && !targetVi.getCurrentVersion().equals(componentTable.getVersion().toString())) {
                // update without an actual schema change,
                // just bump the version
                targetVi.setPreviousVersion(targetVi.getCurrentVersion());
                targetVi.setCurrentVersion(componentTable.getVersion().toString());
                componentTable.persist(targetVi);
            }
            return;
        }

        // ************************************************************************
        logger.info("Database schema being created or updated for " + componentName);

        // since we at least need to check the target database now
        if (!newInstall && targetDatabaseMetaData == null) {
            targetDatabaseMetaData = mgr.getDatabaseMetaData(targetConnection);
        }

        // Iterate through each table in the source schema...
        for (Object obj : sourceDatabaseMetaData.getTables()) {
            TableMetaData table = (TableMetaData) obj;

            // Pass table to method that will perform/setup the tasks; the component table, which
            // an exported catalog holds too, is the installer's own and was installed above
            if (!table.getName().equalsIgnoreCase(InstalledComponents.TABLE_NAME))
                upgradeTable(mgr, table, newInstall);
        }

        // Build foreign keys. This is done as a separate step to allow for
        // constraints
        // to be created from one table with respect to another table that may
        // not be
        // created yet.
        if (buildForeignKeys == true) {
            // Runs as a second pass so every table is already queued before any constraint refers
            // to it.
            for (Object obj : sourceDatabaseMetaData.getTables()) {
                TableMetaData table = (TableMetaData) obj;

                // Pass table to method that will perform/setup the tasks
                addForeignKey(mgr, table);
            }
        }

        // Final execution of the tasks.
        mgr.execute(new JdbcStatementExecutor(targetConnection));

        // persist the target component update
        if (targetVi != null) {
            // get the timestamp of our source database
            long sourceTimestamp = sourceDatabaseMetaData.getTimestamp();
            // A non-positive source timestamp leaves the stored record unchanged even though
            // schema tasks ran. Because updateNeeded is always true here, the updated flag is
            // stored as false.
            if (sourceTimestamp > 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Setting component '" + componentName + "' to timestamp " + sourceTimestamp + ".");
                }

                // set vi to our new timestamp
                targetVi.setTimestamp(sourceTimestamp);

                // update the version flag
                targetVi.setUpdated(!updateNeeded);

                // update the version information for this component of the ring
                // move old version to previous version field
                targetVi.setPreviousVersion(targetVi.getCurrentVersion());

                // set the current version to our local version
                targetVi.setCurrentVersion(componentTable.getVersion().toString());

                // update or save it back to the database
                componentTable.persist(targetVi);
            }
        }

    }

    /**
     * Upgrades a particular table in the target schema.
     * 
     */
    protected void upgradeTable(DatabaseTaskManager mgr, TableMetaData table, boolean newInstall) {
        boolean newTable;
        // newInstall short-circuits the lookup, so target metadata may be null on that path.
        if (newInstall || !targetDatabaseMetaData.containsTable(table)) {
            // Generate table creation task for the table
            mgr.addCreateTableTask(table);
            newTable = true;
        } else {
            // Check the column metadata of the table
            checkColumns(mgr, table);
            newTable = false;
        }
        // New tables are checked too, so their source indices get queued after the create-table
        // task.
        checkIndices(mgr, table, newTable);
    }

    /**
     * Adds foreign key creation tasks for a particular table in the target schema.
     * 
     */
    protected void addForeignKey(DatabaseTaskManager mgr, TableMetaData table) {
        // Go through foreign keys on the source table
        for (Object fkObject : table.getForeignKeys()) {
            // With no target metadata every foreign key is queued. Otherwise a key is skipped when
            // its name already exists on the target table.
            ForeignKeyMetaData fk = (ForeignKeyMetaData) fkObject;

            // Get the target table, but only if it has been defined.
            TableMetaData targetTable = (targetDatabaseMetaData == null) ? null : targetDatabaseMetaData.getTable(table
                    .getName());

            // Only add the task if there is no target table
            // or the target table doesn't have the FK already.
            if ((targetTable == null) || (!targetTable.containsForeignKey(fk.getName()))) {
                // Generate FK creation task
                mgr.addCreateForeignKeyTask(fk);
            }
        }
    }

    /**
     * Checks for additional columns in the given source table metadata that are not in the target table metadata. If a
     * particular column is found the appropriate data translation task is added to the task manager.
     * 
     */
    protected void checkColumns(DatabaseTaskManager mgr, TableMetaData sourceTableMetaData) {
        String tableName = sourceTableMetaData.getName();
        // Non-null because upgradeTable calls this only for tables the target contains. Only
        // missing columns are added; columns present only in the target are left alone.
        TableMetaData targetTableMetaData = targetDatabaseMetaData.getTable(tableName);

        // Go through each source table meta data
        for (Object obj : sourceTableMetaData.getColumns()) {
            ColumnMetaData column = (ColumnMetaData) obj;

            // If the column doesn't exist in the target table meta data
            // add a create column task
            if (!targetTableMetaData.containsColumn(column)) {
                mgr.addCreateColumnTask(column);
            }
        }
    }

    /**
     * Check file indices, drop old indices and add new ones if they are not found.
     */
    protected void checkIndices(DatabaseTaskManager mgr, TableMetaData sourceTableMetaData, boolean isTableNew) {
        String tableName = sourceTableMetaData.getName();
        TableMetaData targetTableMetaData = null;

        if (!isTableNew) {
            // Get the table from the target's MetaData
            targetTableMetaData = targetDatabaseMetaData.getTable(tableName);
        }

        // Go through the old indexes then drop the old ones from incorrect ring
        // indexes; e.g., ix20_xxxx
        if (targetTableMetaData != null) // Is there an old index table?
        {
            // Only target indices whose names start with "IX" (case-sensitive) and are absent from
            // the source are dropped; all others are kept.
            for (Object obj : targetTableMetaData.getIndices()) // Yes,
            // Search for the old indexes
            {
                IndexMetaData index = (IndexMetaData) obj;

                // An "IX" index not defined in the source is a bad old index
                boolean badOldIndex = true;
                if (index.getName().startsWith("IX")) {
                    if (sourceTableMetaData.containsIndex(index)) {
                        badOldIndex = false;
                    }
                } else {
                    badOldIndex = false;
                }

                if (badOldIndex) {
                    // Drop the old index
                    if (logger.isDebugEnabled()) {
                        logger.debug("badOldIndex = " + badOldIndex);
                    }
                    mgr.addDropIndexTask(index);
                }
                // Otherwise keep the index
            }
        }

        // Go through the new source indexes
        Set<String> newIndexNames = new HashSet<String>();
        // newIndexNames holds names queued in this call, so two source indices can't be renamed to
        // the same free name. Renaming repeats until the name is free.
        for (Iterator<IndexMetaData> itNew = sourceTableMetaData.getIndices().iterator(); itNew.hasNext();) {
            IndexMetaData index = itNew.next();

            // If the index exists in the target table then we don't have to do
            // anything.
            if ((targetTableMetaData == null) || !targetTableMetaData.containsIndex(index)) {
                // If the index name exists then we need to create a unique
                // index name.
                while (((targetTableMetaData != null) && targetTableMetaData.containsIndexName(index))
                        || (newIndexNames.contains(index.getName()))) {
                    // A index already exists with the same name therefore
                    // need to re-name this index
                    createUniqueIndexName(index);
                }

                // Creates the index on the target database
                if (logger.isDebugEnabled()) {
                    logger.debug("Adding index " + index.getName() + " for table " + tableName);
                }
                newIndexNames.add(index.getName());
                // The flag is true when the table already exists.
                mgr.addCreateIndexTask(index, !isTableNew);
            }
        }
    }

    /**
     * Creates a new index name and assigns it to the given index.
     */
    private void createUniqueIndexName(IndexMetaData index) {
        // The name needs at least three "_"-separated parts with a numeric third, e.g.
        // "IX_ORDERS_07" becomes "IX_ORDERS_08". Parts after the third are dropped. Empty parts
        // are skipped, fewer parts throw NoSuchElementException, and a non-numeric third throws
        // NumberFormatException.
        String oldIndexName = index.getName();
        StringTokenizer tokenizer = new StringTokenizer(oldIndexName, "_");
        String baseIndexName = tokenizer.nextToken() + '_' + tokenizer.nextToken() + '_';
        int indexNumber = Integer.parseInt(tokenizer.nextToken());

        // Increment the number to create a unique index name.
        ++indexNumber;

        // Pads to two digits: "09" becomes "10", and 100 or more simply grows to three digits.
        if (indexNumber < 10) {
            baseIndexName = baseIndexName + "0" + indexNumber;
        } else {
            baseIndexName = baseIndexName + indexNumber;
        }

        // If debug is on then log these values
        if (logger.isDebugEnabled()) {
            logger.debug("Index Name Changed From: " + oldIndexName + " to: " + baseIndexName);
        }

        // Set new variables
        index.setName(baseIndexName);
    }
}
