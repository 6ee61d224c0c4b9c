/*
 * Fills the issuer common name column of the CERTS table for stored certificates during a
 * component upgrade. It loads the certificates the JDBC certificate store returns for a default
 * selector, reads each one's issuer common name and writes it to the row with the same id through
 * the supplied connection. Work is committed in batches of ten examined certificates, with a final
 * commit for any remainder. Totals for examined, updated and skipped certificates are logged in
 * the finally block, on success or failure.
 */
package com.elronor.crossworks.upgrade.componentupgrade;

import com.dalrolia.haboob.util.DBUtil;
import com.elronor.crossworks.certmgmt.CertificateStore;
import com.elronor.crossworks.certmgmt.ManagedX509CertSelector;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collection;
import java.util.Iterator;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class PopulateIssuerCommonNameColumn extends ComponentUpgradeItem
{
    private static final Logger logger = Logger.getLogger(PopulateIssuerCommonNameColumn.class);
    
    /**
     * Indicates the first release in which this upgrade should be applied.
     */
    @Override
    public String getVersion() 
    {
        return "5.6.0.0.0.2850";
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
     * Populates issuer common name column.
     */
    @Override
    public void executeUpgrade(EntityManager em, Connection conn) 
            throws Exception 
    {
        PreparedStatement ps = null;
        int totalUpdated = 0;
        int totalNotUpdated = 0;
        int totalRows = 0;
        
        try
        {
            // The batch counts certificates examined, not rows updated, so skipped certificates
            // also advance it; with 25 certificates, commits follow the 10th and 20th, and the
            // final commit covers the last 5.
            int iterationsTilCommit = 10;
            CertificateStore store = CertificateStore.getInstance("JDBC", null);
            ManagedX509CertSelector selector = new ManagedX509CertSelector();
            Collection certs = store.getCertificates(selector);

            Iterator itCerts = certs.iterator();
            while (itCerts.hasNext())
            {
            	totalRows ++;
            	
                ManagedX509Certificate x509 = (ManagedX509Certificate) itCerts.next();
                X509Certificate cert = x509.getCertificate();
                String cn = cert.getIssuer().getCommonName();
                // A certificate whose issuer has no common name is counted as skipped and its
                // column is left unchanged.
                if (cn != null)
                {
                    // A statement is prepared and closed for each certificate; ps keeps the latest
                    // one so the finally block can close it if an exception interrupts before the
                    // close below.
                    ps = conn.prepareStatement("UPDATE CERTS SET issuerCommonName = ? WHERE id = ?");
                    
                    ps.setString(1, cn);
                    ps.setString(2, x509.getId().toString());
                    int numUpdated = ps.executeUpdate();
                    ps.close();
                    
                    // totalUpdated is increased inside this log expression, and the argument is
                    // built before debug() is called, so the count grows even with debug logging
                    // off; removing the line would lose the count.
                    logger.debug("certs table upgrade> added IssuerCommonName ["+cn+"], total certs updated ["+(totalUpdated+=numUpdated)+"]");
                }
                else
                {
                    // totalNotUpdated is likewise increased only inside this log expression.
                    logger.debug("certs table upgrade> common name ["+cn+"] was empty for issuer ["+cert.getIssuer()+"], total certs not updated ["+(++totalNotUpdated)+"].");
                }
                
                if (totalRows % iterationsTilCommit == 0)
                {
                    logger.debug("certs table upgrade> executing a commit on ["+iterationsTilCommit+"] rows.");
                    conn.commit();
                    // so that other could sneak in between commits (allows commands to run concurrently
                    try { Thread.sleep(50); } catch (InterruptedException ie) {}
                }
            }

            // commit the last changes if the total != a multiple of the number of iterations un-committed changes
            if (totalRows % iterationsTilCommit != 0)
            {
                // Runs only when the last batch held fewer than ten certificates; an exact
                // multiple was already committed inside the loop.
                logger.debug("certs table upgrade> executing the final commit.");
                conn.commit();
            }
        }
        catch (RuntimeException rt)
        {
            // Errors are logged and rethrown unchanged, so the upgrade caller still sees the
            // failure.
            logger.error("caught exception upgrading certs table with an issuerCommonName column", rt);
            throw rt;            
        }
        catch (Exception e)
        {
            logger.error("caught exception upgrading certs table with an issuerCommonName column", e);
            throw e;            
        }
        finally
        {
           // Runs on success and failure alike, so partial totals are reported when the upgrade
           // stops early.
           logger.info("searched ["+totalRows+"] certs, total updated ["+totalUpdated+"], total skipped (because no CN= field) ["+totalNotUpdated+"]");
           DBUtil.close(ps);
        }
    }
}
