package com.elronor.crossworks.upgrade.componentupgrade;

import com.dalrolia.haboob.util.DBUtil;
import com.elronor.crossworks.certmgmt.CertificateStore;
import com.elronor.crossworks.certmgmt.ManagedX509CertSelector;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.extensions.SubjectKeyIdentifier;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Populate subject key identifier column on cert table.
 */
public class PopulateSubjectKeyIdentifierColumn extends ComponentUpgradeItem
{
    private static final String TBL_CERTS = "CERTS";
    private static final String COL_ID = "ID";
    private static final String COL_SUBJECT_KEY_IDENTIFIER = "SUBJECTKEYIDENTIFIER";

    /**
     * Counted in rows actually updated, not certificates examined, so certificates without a key
     * identifier never trigger a commit.
     */
    private static final int ROWS_PER_COMMIT = 100;
    
    private static final Logger logger = Logger.getLogger(PopulateSubjectKeyIdentifierColumn.class);
    
    /**
     * Indicates the first release in which this upgrade should be applied.
     */
    @Override
    public String getVersion()
    {
    	return "5.5.2.0.0.2682";
    }

    /**
     * Indicates the schema (namespace) to use.
     */
    @Override
    public String getSchemaName()
    {
    	return "Valence";
    }

    /**
     * Use only up to the first 3 digits of the release string when determining whether to
     * apply this upgrade.
     * Default is to use the entire string.
     */
    @Override
    public int getVersionPrecision()
    {
    	return 3;
    }

    /**
     * Populates subject key identifier for the certs.
     */
    @Override
    public void executeUpgrade(EntityManager em, Connection conn) throws Exception 
    {        
        logger.info("Populating " + COL_SUBJECT_KEY_IDENTIFIER + " column in " + TBL_CERTS + " table...");
        
        int totalUpdated = 0;
        int totalNotUpdated = 0;
        int totalRows = 0;
        
        PreparedStatement updateStmt = null;
        try
        {
        	int rowsUpdated = 0;
        	
        	// Retrieve all certificates
            CertificateStore store = CertificateStore.getInstance("JDBC", null);
            ManagedX509CertSelector selector = new ManagedX509CertSelector();
            Collection certItems = store.getCertificates(selector);

            String updateSql = "UPDATE " + TBL_CERTS 
                               + " SET " + COL_SUBJECT_KEY_IDENTIFIER + " = ?"
                               + " WHERE " + COL_ID + " = ?";
            // One statement is prepared and reused for every certificate, and is closed in the
            // finally block.
            updateStmt = conn.prepareStatement(updateSql);            
            
            // If the store returns no certificates, nothing is updated and no commit is made.
            for (Object theItem : certItems)
            {            	
            	totalRows++;
            	
            	ManagedX509Certificate managedCert = (ManagedX509Certificate)theItem;
            	X509Certificate x509Cert = managedCert.getCertificate();

            	SubjectKeyIdentifier ski = x509Cert.getSubjectKeyIdentifier();
            	if (ski != null)
            	{
            		// Format the subject key identifier as a hex string
            		String skiString = ManagedX509Certificate.subjectKeyIdentifierHexString(ski.get());
            		// The column holds the hex string from
            		// ManagedX509Certificate.subjectKeyIdentifierHexString applied to ski.get().
            		updateStmt.setString(1, skiString);
            		updateStmt.setString(2, managedCert.getId().toString());
            		updateStmt.execute();

            		// The count is 0 when no row has this id. Such a certificate counts as neither
            		// updated nor skipped.
            		int numUpdated = updateStmt.getUpdateCount();
                    totalUpdated += numUpdated;                    
                    rowsUpdated += numUpdated;
            		
                    // The serial number is logged in base 16.
                    logger.debug("Added subject key identifier [" + skiString + "] for issuer [" + x509Cert.getIssuer() + "]"
                    			 + " and serial number [" + x509Cert.getSerialNumber().toString(16) + "]: " + totalUpdated + " certs updated so far");
            	}
            	else
            	{
            		// Certificates without the extension keep their current column value.
            		totalNotUpdated++;
                    logger.debug("No subject key identifier for issuer [" + x509Cert.getIssuer() + "]"
                    			 + " and serial number [" + x509Cert.getSerialNumber().toString(16) + "]: " + totalNotUpdated + " certs skipped so far");            		
            	}
            	
            	// Commit every "N" rows
            	if (rowsUpdated >= ROWS_PER_COMMIT)
            	{
            		logger.debug("Committing " + rowsUpdated + " rows");
            		// The test is >= because the counter grows by the update count, not by one. If
            		// that count is ever above 1, the batch can pass 100.
            		rowsUpdated = 0;
                	conn.commit();
                	// so that others could sneak in between commits (allows commands to run concurrently
                    try { Thread.sleep(50); } catch (InterruptedException ie) {}
            	}            	
            }

            // commit the last changes if the total != a multiple of the number of iterations un-committed changes
            if (rowsUpdated > 0)
            {
            	// Covers the remainder. For example, 250 updates commit at 100 and 200, leaving 50
            	// for this commit.
            	logger.debug("Committing final " + rowsUpdated + " rows");
            	conn.commit();
            }
        }
        catch (Exception e)
        {
            // Logged and rethrown unchanged. Batches committed earlier stay in the table.
            logger.error("Caught exception populating " + COL_SUBJECT_KEY_IDENTIFIER + " column in " + TBL_CERTS + " table", e);
            throw e;            
        }
        finally
        {
           // Also runs on failure, reporting the counts reached so far.
           logger.info("Processed " + totalRows + " certificates: " + totalUpdated + " updated, " + totalNotUpdated + " skipped");
           DBUtil.close(updateStmt);
        }
    }
}
