package com.elronor.crossworks.upgrade.postupgrade;

import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.certificatefilters.CertificateFilterUtils;
import com.elronor.crossworks.x509.extensions.BasicConstraints;
import com.elronor.crossworks.x509.extensions.KeyUsage;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * <p>
 * Sets the certificate type of every row in the CERTS table.
 * <ol>
 * <li>Get the number of rows in table to setup a progress indicator.
 * <li>Process through the table and set the certificate type (root CA, 
 * self signed, intermediary or end entity) of each certificate.
 * </ol>
 * <p>
 * <b>NOTES</b>
 * <ol>
 * <li>The COMMIT_BLOCK_SIZE is used to control the size of each operation set 
 * before committing to the database.
 * </ol>
 */
public class UpgradeCertificatesAddingTypeColumn extends PostUpgradeItem
{

    private static final String TBL_CERTS = "CERTS";

    private static final Logger logger =
        Logger.getLogger ("com.elronor.crossworks.upgrade.postupgrade.UpgradeEncodedCertColumnInCertsTable");  //$NON-NLS-1$

    /** block size to use for committing to the database */
    private static final int COMMIT_BLOCK_SIZE = 100;

    @Override
    public String getSchemaName()
    {
        return "Valence"; //$NON-NLS-1$
    }

    @Override
    public String getVersion()
    {
        return "5.6.1.0.0.3283"; //$NON-NLS-1$
    }
    
    @Override
    public int getVersionPrecision()
    {
        return 3;
    }    
    
    /**
     * Sets the certificate type of every row in the CERTS table.
     * 
     * @throws Exception 
     *         Will be thrown if SQL or other unhandled errors occur during 
     *         execution.
     */
    @Override
    public void executeUpgrade(EntityManager dm, Connection connection) throws Exception {
        
        // update the rows in the table
        
        Statement selectStmt = connection.createStatement();
        
        // find the number of rows in the CERTS table
        ResultSet queryResults = selectStmt.executeQuery(
            "SELECT COUNT(*) FROM " + TBL_CERTS); //$NON-NLS-1$
        if (queryResults.next())
        {
            long count = queryResults.getLong(1);
            logger.info("Upgrading " + count + " rows in " + TBL_CERTS +  //$NON-NLS-1$ //$NON-NLS-2$
                " table to set the certificate type"); //$NON-NLS-1$
        }
        queryResults.close();
        selectStmt.close();
        
        // query for the identities
        selectStmt = connection.createStatement();
        queryResults = selectStmt.executeQuery(
            "SELECT OID FROM " + TBL_CERTS); //$NON-NLS-1$

        EntityManager dsm = PersistenceUtil.currentEntityManager();

        long count = 0;
        
        // loop through the query
        while (queryResults.next())
        {
            Long id = queryResults.getLong("OID");
            ManagedX509Certificate managedCert = dsm.find(ManagedX509Certificate.class, id);
            
			BasicConstraints basicConstrainExtension = (BasicConstraints) managedCert.getCertificate().getExtension(
					ObjectID.basicConstraints);
			KeyUsage keyUsage = (KeyUsage) managedCert.getCertificate().getExtension(ObjectID.keyUsage);

            if (count % COMMIT_BLOCK_SIZE == 0)
            {
            	dsm.getTransaction().begin();
            }

            if (managedCert.isSelfSigned()) {
            	if ((basicConstrainExtension != null && basicConstrainExtension.isCA())
						|| (keyUsage != null && (keyUsage.isCrlSign() || keyUsage.isKeyCertSign()))) {
            		managedCert.setCertType(CertificateFilterUtils.CertificateType.rootCA);
            	} else {
            		managedCert.setCertType(CertificateFilterUtils.CertificateType.selfSigned);
            	}
			} else {//Signed
				if (keyUsage != null && (keyUsage.isCrlSign() || keyUsage.isKeyCertSign())) {
					managedCert.setCertType(CertificateFilterUtils.CertificateType.intermediary);
				} else {
					managedCert.setCertType(CertificateFilterUtils.CertificateType.endEntity);
				}
			}
            
            // increment the count
            ++count;

            // periodic commit
            if (count % COMMIT_BLOCK_SIZE == 0)
            {
            	dsm.getTransaction().commit();

                logger.info("Updated " + count + " rows in " + TBL_CERTS +  //$NON-NLS-1$ //$NON-NLS-2$
                    " table"); //$NON-NLS-1$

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
        	dsm.getTransaction().commit();

            logger.info("Updated " + count + " rows in " + TBL_CERTS +  //$NON-NLS-1$ //$NON-NLS-2$
                " table"); //$NON-NLS-1$
        }
    }
}
