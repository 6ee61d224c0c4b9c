/*
 * Renames the SHA identifiers "SHA256", "SHA384" and "SHA512" to their hyphenated lower-case forms
 * in three entity sets. executeUpgrade runs one converter per entity set. Each converter selects
 * only the rows holding an old name, maps the name through convertAlgorithmName and writes it
 * back. Each converter opens and closes its own transaction, and commitInBlocks commits every 100
 * updates along the way. The EbxmlMessageSecurity pass differs: its value is an
 * AlgorithmIdentifier, so the name is read out of it and a new identifier is obtained for the
 * renamed value.
 */
package com.elronor.webservices.upgrade.postupgrade;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.webservices.collaboration.ebxml.EbxmlMessageSecurity;
import com.elronor.webservices.collaboration.profiles.cppa.AbstractAlgorithm;
import com.elronor.webservices.collaboration.profiles.cppa.AbstractNonRepudiation;

import java.sql.Connection;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;

/**
 * Renames the SHA algorithm identifiers "SHA256", "SHA384" and "SHA512" to
 * "sha-256", "sha-384" and "sha-512" in the following database values:
 * SecurityAlgorithms algorithm
 * CpaNonRepudiations hashFunction
 * EbxmlMessageSecurity ackDigestAlgorithm
 */
public class UpdateWebservicesSHAAlgorithmNames extends PostUpgradeItem {

    /** The logger. */
    private static final Logger logger = Logger.getLogger("com.elronor.webservices.upgrade.postupgrade.UpdateWebservicesSHAAlgorithmNames");

    /** 
     * How many updates will be done before committing.
     */
    private static final int BLOCK_SIZE = 100;
    
    /* (non-Javadoc)
     * @see com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#getVersion()
     */
    @Override
    public String getVersion() {
        return "5.11.2.0.1.41457";
    }

    /* (non-Javadoc)
     * @see com.elronor.persistence.upgrade.Upgradable#getSchemaName()
     */
    @Override
    public String getSchemaName() {
        return "Webservices";
    }

    /* (non-Javadoc)
     * @see com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#executeUpgrade(javax.persistence.EntityManager, java.sql.Connection)
     */
    @Override
    public void executeUpgrade(EntityManager manager, Connection connection) throws Exception {
        // Each converter commits its own work, so if a later step throws, the changes from the
        // earlier steps stay committed.
        convertAbstractAlgorithms(manager);
        convertAbstractNonRepudiations(manager);
        convertEbxmlMessageSecurity(manager);
    }
    
    /**
     * Search for any of the renamed algorithms.
     * @param manager
     */
    @SuppressWarnings("nls")
    private void convertAbstractAlgorithms(EntityManager manager) {
        String queryString = "SELECT a FROM AbstractAlgorithm a WHERE "
            + "a.algorithm = 'SHA256' OR "
            + "a.algorithm = 'SHA384' OR "
            + "a.algorithm = 'SHA512'";
        TypedQuery<AbstractAlgorithm> query = manager.createQuery(queryString, AbstractAlgorithm.class);
        
        int count = 0;
        
        // A transaction must already be active here because commitInBlocks commits the running one
        // and then begins a new one. The commit after the loop closes the last partial block; for
        // 250 rows, commits happen at 100, at 200 and then at the end for the remaining 50.
        manager.getTransaction().begin();

        for (AbstractAlgorithm aa : query.getResultList()) {
            String algorithm = convertAlgorithmName(aa.getAlgorithm());
            aa.setAlgorithm(algorithm);
            count++;
            // The running count, not the row itself, decides when to commit, so the blocks span
            // row boundaries evenly.
            commitInBlocks(manager, count);
        }
        
        manager.getTransaction().commit();
        logger.info("Updated " + count + " algorithm values in SecurityAlgorithms table.");
    }
    
    /**
     * Search for any of the renamed hash functions.
     * @param manager
     */
    @SuppressWarnings("nls")
    private void convertAbstractNonRepudiations(EntityManager manager) {
        String queryString = "SELECT a FROM AbstractNonRepudiation a WHERE "
            + "a.hashFunction = 'SHA256' OR "
            + "a.hashFunction = 'SHA384' OR "
            + "a.hashFunction = 'SHA512'";
        TypedQuery<AbstractNonRepudiation> query = manager.createQuery(queryString, AbstractNonRepudiation.class);

        int count = 0;

        manager.getTransaction().begin();

        for (AbstractNonRepudiation anr : query.getResultList()) {
            String algorithm = convertAlgorithmName(anr.getHashFunction());
            anr.setHashFunction(algorithm);
            count++;
            commitInBlocks(manager, count);
        }

        manager.getTransaction().commit();
        logger.info("Updated " + count + " hashFunction values in CpaNonRepudiations table.");
    }
    
    /**
     * Search for any of the renamed ack digest algorithms.
     * @param manager
     */
    @SuppressWarnings("nls")
    private void convertEbxmlMessageSecurity(EntityManager manager) {
        String queryString = "SELECT ems FROM EbxmlMessageSecurity ems WHERE "
            + "ems.ackDigestAlgorithm = 'SHA256' OR "
            + "ems.ackDigestAlgorithm = 'SHA384' OR "
            + "ems.ackDigestAlgorithm = 'SHA512'";
        
        TypedQuery<EbxmlMessageSecurity> query = manager.createQuery(queryString, EbxmlMessageSecurity.class);

        int count = 0;

        manager.getTransaction().begin();

        for (EbxmlMessageSecurity ems : query.getResultList()) {
            // The stored value is an identifier object rather than a string, so its name is
            // converted and a fresh instance is looked up by that name instead of editing the old
            // one in place.
            String algorithm = convertAlgorithmName(ems.getAckDigestAlgorithm().getAlgorithm().getName());
            ems.setAckDigestAlgorithm(AlgorithmIdentifier.getInstance(algorithm));
            count++;
            commitInBlocks(manager, count);
        }

        manager.getTransaction().commit();
        logger.info("Updated " + count + " ackDigestAlgorithm values in EbxmlMessageSecurity table.");
    }
    
    /**
     * Helper function to perform the actual conversion.
     * @param name
     * @return the new name, or the given name if it is not renamed
     */
    @SuppressWarnings("nls")
    private String convertAlgorithmName(String name) {
        // The literal is on the left of equals, so a null name falls through and comes back
        // unchanged, as does any name other than the three old ones.
        if("SHA256".equals(name)) {
            return "sha-256";
        } else if("SHA384".equals(name)) {
            return "sha-384";
        } else if("SHA512".equals(name)) {
            return "sha-512";
        }
        return name;
    }
    
    /**
     * Commit at each BLOCK_SIZE count.
     * @param manager
     * @param count
     */
    private void commitInBlocks(EntityManager manager, int count) {
        // Only multiples of BLOCK_SIZE pass this check. Count 100 commits, while counts 99 and 101
        // return here. Because callers increment before calling, a count of zero never reaches
        // this point.
        if(count % BLOCK_SIZE != 0) {
            return;
        }

        manager.getTransaction().commit();
        try {
            // A 100 ms pause separates one committed block from the next.
            Thread.sleep(100);
        } catch (InterruptedException ie) {
        }
        // A new transaction is begun so the caller's later setters and its final commit run inside
        // an active transaction.
        manager.getTransaction().begin();
    }
}
