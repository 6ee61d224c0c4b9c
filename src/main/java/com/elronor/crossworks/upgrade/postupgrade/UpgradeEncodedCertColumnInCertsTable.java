package com.elronor.crossworks.upgrade.postupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.util.codec.Base64;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * <p>Upgrades the old String ENCODEDCERT column to the new BLOB ENCODEDCERT2
 * column that supports binary data</p>
 * 
 * <ol>
 * <li>Get the number of rows in table to setup a progress indicator.
 * <li>Process through the table and set the base64 decoded certificate 
 * into the new column.
 * <li>Drop the old STATE and ENCODEDCERT columns.
 * </ol>
 * <p>
 * <b>NOTES</b>
 * <ol>
 * <li>The COMMIT_BLOCK_SIZE is used to control the size of each operation set 
 * before committing to the database.
 * </ol>
 */
public class UpgradeEncodedCertColumnInCertsTable extends PostUpgradeItem {
    /**
     * Table name.
     *
     */
    private static final String TBL_CERTS = "CERTS";

    /**
     * Column name.
     *
     */
    private static final String COL_OID = "OID";

    /**
     * Old column name.  This is the original ENCODEDCERT column.
     *
     */
    private static final String COL_ENCODED_CERT_OLD = "ENCODEDCERT";

    /**
     * New column name.  This is the new ENCODEDCERT2 column that holds
     * binary certificate information.
     *
     */
    private static final String COL_ENCODED_CERT_NEW = "ENCODEDCERT2";

    /**
     * Old column name.  This is the original STATE column.
     *
     */
    private static final String COL_STATE = "STATE";

    /** block size to use for committing to the database */
    private static final int COMMIT_BLOCK_SIZE = 100;

    private static final Logger logger = Logger.getLogger(UpgradeEncodedCertColumnInCertsTable.class);

    @Override
    public String getSchemaName()
    {
    	return "Valence"; //$NON-NLS-1$
    }

    @Override
    public String getVersion()
    {
        return "5.6.0.0.0.3027"; //$NON-NLS-1$
    }

    @Override
    public int getVersionPrecision()
    {
        return 3;
    }

    /**
     * {@inheritDoc}
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings (value={},
        justification="'selectStmt'is closed in the finally block using GIDBUtil.close()")
    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
        // live outside the 'try' for the 'finally' block
        Statement selectStmt = null;
        ResultSet queryResults = null;
        PreparedStatement updateStmt = null;
            
        try {
            // use the connection to create the select statement used to read
            // all the rows 
            selectStmt = connection.createStatement ();

            // identify the total number of rows in the table, used for
            // diagnostics and status updates
            queryResults = selectStmt.executeQuery("SELECT COUNT(*) FROM " + TBL_CERTS); //$NON-NLS-1$
            if (queryResults.next()) {
                long count = queryResults.getLong(1);
                if (logger.isInfoEnabled())
                {
                    logger.info("Upgrading " + count + " rows in " + TBL_CERTS +  //$NON-NLS-1$ //$NON-NLS-2$
                        " table to copy old " + COL_ENCODED_CERT_OLD +  //$NON-NLS-1$
                        " column to new " + COL_ENCODED_CERT_NEW + " column"); //$NON-NLS-1$ //$NON-NLS-2$ 
                }
            }
            queryResults.close();
            selectStmt.close();

            // query for all the data
            selectStmt = connection.createStatement();
            queryResults = selectStmt.executeQuery(
                "SELECT * FROM " + TBL_CERTS); //$NON-NLS-1$

            // create the prepared statement used for updating
            String updateSql = "UPDATE " + TBL_CERTS + //$NON-NLS-1$
                " SET " + COL_ENCODED_CERT_NEW + " = ? " +  //$NON-NLS-1$ 
                "WHERE " + COL_OID + " = ?"; //$NON-NLS-1$ //$NON-NLS-2$
            updateStmt = connection.prepareStatement(updateSql);
            
            long count = 0;
            
            // loop through the query
            while (queryResults.next())
            {
                long oid = queryResults.getLong(COL_OID);
                String encodedCertString = queryResults.getString(COL_ENCODED_CERT_OLD);
                byte[] encodedCert = Base64.decode(encodedCertString);
                updateStmt.setBinaryStream(
                    1,
                    new ByteArrayInputStream(encodedCert),
                    encodedCert.length);
                updateStmt.setLong(2, oid);
                updateStmt.execute();
                
                // increment the count
                ++count;

                // periodic commit
                if (count % COMMIT_BLOCK_SIZE == 0)
                {
                    connection.commit();
                    
                    if (logger.isInfoEnabled())
                    {
                        logger.info("Updated " + count + " rows in " + TBL_CERTS +  //$NON-NLS-1$ //$NON-NLS-2$
                            " table"); //$NON-NLS-1$
                    }

                    // sleep to give other threads a chance to run
                    try
                    {
                        Thread.sleep(50);
                    }
                    catch (InterruptedException e)
                    {
                        // nothing
                    }
                    
                }

            }

            // final commit
            if (count % COMMIT_BLOCK_SIZE != 0)
            {
                connection.commit();
                if (logger.isInfoEnabled())
                {
                    logger.info("Updated " + count + " rows in " + TBL_CERTS +  //$NON-NLS-1$ //$NON-NLS-2$
                        " table"); //$NON-NLS-1$
                }
            }
        }
        finally
        {
            // close everything
            GIDBUtil.close (updateStmt);
            GIDBUtil.close (queryResults);
            GIDBUtil.close (selectStmt);
        }
        
        // drop the old STATE column from the CERTS table
        
        if (logger.isInfoEnabled())
        {
            logger.info("Dropping old " + COL_STATE + //$NON-NLS-1$
                " column from " + TBL_CERTS + " table"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        UpgradeUtil.dropColumn(TBL_CERTS, COL_STATE);
        if (logger.isInfoEnabled())
        {
            logger.info("Dropped old " + COL_STATE + //$NON-NLS-1$
                " column from " + TBL_CERTS + " table"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // drop the old ENCODEDCERT column
        
        if (logger.isInfoEnabled())
        {
            logger.info("Dropping old " + COL_ENCODED_CERT_OLD +  //$NON-NLS-1$
                " column from " + TBL_CERTS + " table"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        UpgradeUtil.dropColumn(TBL_CERTS, COL_ENCODED_CERT_OLD);
        if (logger.isInfoEnabled())
        {
            logger.info("Dropped old " + COL_ENCODED_CERT_OLD +  //$NON-NLS-1$
                " column from " + TBL_CERTS + " table"); //$NON-NLS-1$ //$NON-NLS-2$
        }

    }
}
