package com.elronor.persistence.util.exporter;

import com.dalrolia.util.StringUtil;
import com.dalrolia.util.persistence.DataStoreConfiguration;
import com.elronor.jdbc.dbmaint.DocumentUtils;
import com.elronor.jdbc.dbmaint.meta.DatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.jdbc.dbmaint.meta.IndexMetaData;
import com.elronor.jdbc.dbmaint.meta.TableMetaData;
import com.elronor.jdbc.dbmaint.tasks.DatabaseTaskManager;
import com.elronor.jdbc.dbmaint.tasks.JdbcStatementExecutor;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.util.io.IoUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Default implementation for import functionality
 *
 */
public class DatabaseImporter
{
    private static final Logger logger = Logger.getLogger(DatabaseImporter.class.getName());
    private static final String ORACLE_EMPTY_STRING_MASK = "- ";

    private boolean isOracle;

    public DatabaseImporter()
    {

    }

    /**
     * Import Database Schema and Data into the specified database
     *
     * @param connection       database connection
     * @param directory       data directory to import data from
     * @param resetCluster Flag indicating if cluster related data will be imported
     * @throws DataMoverException       raised on any exceptions
     */
    public void importDatabase(Connection connection, String directory, boolean resetCluster) throws DataMoverException
    {
        importDatabase(connection, directory, null, resetCluster);
    }    
    
    /**
     * Import Database Schema and Data into the specified database
     *
     * @param connection       database connection
     * @param directory       data directory to import data from
     * @param outLog       stream to write status information to
     * @param resetCluster Flag indicating if cluster related data will be imported
     * @throws DataMoverException       raised on any exceptions
     */
    public void importDatabase(Connection connection, String directory, OutputStream outLog, boolean resetCluster) throws DataMoverException
    {
        logger.info("Beginning to Import Database");
        DataMoverUtil.writeToOutLog("Beginning Import of Database" , outLog, true);

        String schemaFileName = DataMoverUtil.getFileName(directory, "schema.xml");
        InputStream schemaFile = null;

        try
        {
            this.isOracle = DatabasePlatform.isOracle(connection);

            String schemaName = null;
            if (DatabasePlatform.isOracle(connection) || DatabasePlatform.isDB2(connection) || DatabasePlatform.isDerby(connection))
            {
                // Look in the system/jvm properties env to see if a schema has been explicitly set
                // else assumed it is stored in the DB Usename propery
                if(!StringUtil.isNullEmptyOrBlank(System.getProperty("datamover.Db.Schema")))
                    schemaName = System.getProperty("datamover.Db.Schema").toUpperCase();
                else if(System.getProperty("dataStore.AuthenticationOveride") != null)
                {
                    schemaName = System.getProperty("dataStore.AuthenticationOveride").toUpperCase();
                }
                else
                    schemaName = new DataStoreConfiguration().getAuthentication().getUserName().toUpperCase();
            }
            else if (DatabasePlatform.isMySQL(connection))
                schemaName = connection.getCatalog(); // MySQL's schema is the target database

            DatabaseTaskManager mgrTarget = DatabasePlatform.getDatabasePlatform(connection).getTaskManager();

            DatabaseMetaData schemaMetaData = mgrTarget.getDatabaseMetaData(DocumentUtils.loadDocument(new File(schemaFileName)).
                                                                            getRootElement());
            // Create the database objects
            Iterator itSourceSchema = schemaMetaData.getTables().iterator();
            TableMetaData table;

            while (itSourceSchema.hasNext())
            {
                table = (TableMetaData)itSourceSchema.next();
                mgrTarget.addCreateTableTask(table);

                Iterator itIndex = table.getIndices().iterator();

                while (itIndex.hasNext())
                {
                    mgrTarget.addCreateIndexTask((IndexMetaData)itIndex.next(), false);
                }
            }

            logger.info("Beginning to Create Database Database Schema");
            DataMoverUtil.writeToOutLog("Creating Database Database Schema....", outLog, false);

            mgrTarget.execute(new JdbcStatementExecutor(connection));
            connection.commit();

            logger.info("Compeleted creating Database Database Schema");
            DataMoverUtil.writeToOutLog("Completed", outLog, true);

            // import the data
            itSourceSchema = schemaMetaData.getTables().iterator();

            while (itSourceSchema.hasNext()) importTableData(schemaName,(TableMetaData)itSourceSchema.next(),
                                                             connection, directory, outLog, resetCluster);

        }
        catch (Exception e)
        {
            GIDBUtil.rollback(connection);
            DataMoverUtil.writeToOutLog("Error in accessing Target Database. WARNING: NEW DATABASE SCHEMA MAY NOT BE COMPLETE: " +
                                        e.getMessage(), outLog, true);

            throw new DataMoverException("Error in accessing Target Database. WARNING: NEW DATABASE SCHEMA MAY NOT BE COMPLETE", e);
        }
        finally
        {
            IoUtil.close(schemaFile);
        }
        
        DataMoverUtil.writeToOutLog("Import of Database Complete" , outLog, true);
        logger.info("Import Database Complete");
    }

    /**
     * Import the data for a given database table into the connected database
     *
     * @param schemaName   schema to import data into
     * @param table        database table to import data for
     * @param connection   connection to the target database
     * @param directory    data directory to import data from
     * @param outLog       stream to write status information to
     * @param resetCluster Flag indicating if cluster related data will be imported
     * @throws Exception thrown if any exceptions occurs during import
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", justification = "Limited/No Risk.  External Utility Code.")
    private void importTableData(String schemaName, TableMetaData table, Connection connection, String directory, OutputStream outLog, boolean resetCluster) throws Exception
    {
        // If "Reset Cluster" requested, Not overwrite cluster tables...Skip them
        if (resetCluster && (table.getName().equalsIgnoreCase("NODEDEFINITIONS") || table.getName().equalsIgnoreCase("CLUSTERMEMBERSHIP")))
        {
            logger.info("Reset Cluster Requested.  Not importing data from table: " + table.getSchemaName() + "." + table.getName());

            return;
        }

        String prefixedSchemaName = "";

        if (schemaName == null)
        {
            if (table.getSchemaName() != null)  prefixedSchemaName = table.getSchemaName() + ".";
        }
        else
            prefixedSchemaName = schemaName + ".";


        logger.info("Importing Data for Table: " + prefixedSchemaName + table.getName());
        DataMoverUtil.writeToOutLog("Importing Data for Table: " + prefixedSchemaName + table.getName() + "....",
                                    outLog, false);

        String fileName = DataMoverUtil.getFileName(directory, table.getName()+ ".dat");
        FileInputStream inFile = new FileInputStream(fileName);
        ObjectInputStream ois;
        try
        {
            ois = new ObjectInputStream(inFile);
        }
        catch (IOException e)
        {
            IoUtil.close(inFile);
            throw e;
        }

        PreparedStatement stmt = null;

        try
        {
            int rowCount = 0;

            while (true)
            {
                ArrayList ar = (ArrayList) ois.readObject();
                StringBuffer sql = new StringBuffer("INSERT INTO " + prefixedSchemaName + table.getName() + " VALUES (");

                // Build SQL String
                for (int i = 0; i < ar.size(); i++)
                {
                    if (ar.get(i) == null)
                    {
                        if (i == 0)
                            sql.append("NULL ");
                        else
                            sql.append(",NULL ");
                    }
                    else if (i == 0)
                        sql.append("? ");
                    else
                        sql.append(",? ");
                }

                sql.append(")");

                stmt = connection.prepareStatement(sql.toString());

                // Set parameter values
                int paramNum = 1;

                for (int i = 0; i < ar.size(); i++)
                {
                    if (ar.get(i) != null)
                    {
                        // Oracle treats '' as NULL, therefore we need to encode it
                        if (ar.get(i).getClass().getName().equals(String.class.getName()))
                        {
                            String value = (String)ar.get(i);

                            if (value.equals("") && isOracle)
                                stmt.setObject(paramNum, ORACLE_EMPTY_STRING_MASK);
                            else
                                stmt.setObject(paramNum, ar.get(i));
                        }
                        else
                            stmt.setObject(paramNum, ar.get(i));
                        paramNum++;
                    }
                }

                // Execute the query
                stmt.execute();
                GIDBUtil.close(stmt);

                // Periodically commit the results
                if (++rowCount == 100)
                {
                    connection.commit();
                    rowCount = 0;
                }
            }
        }
        catch (EOFException e)
        {
            // End of File.  Nothing more to process.
            connection.commit();

            ois.close();
        }
        finally
        {
            GIDBUtil.close(stmt);
            if (inFile != null)
            {
                try
                {
                    inFile.close();
                }
                catch (IOException ioe)
                {
                    // quietly ignore on close.
                }
            }
        }

        logger.info("Completed Importing Data for Table: " + prefixedSchemaName + table.getName());
        DataMoverUtil.writeToOutLog("Completed", outLog, true);
    }
}
