/*
 * Rewrites SHA-2 algorithm names stored in Collaboration entities from SHA256, SHA384 and SHA512
 * to sha-256, sha-384 and sha-512. executeUpgrade runs six conversion methods in turn on the same
 * EntityManager. Each method selects the matching entities with a JPQL query, maps every old name
 * through convertAlgorithmName, sets the new value and calls commitInBlocks after each entity.
 * Each method begins its own transaction before its loop and commits it afterwards, so
 * commitInBlocks always has an open transaction to commit and reopen.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.collaboration.EdiintMessageSecurity;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.Oftp2MessageSecurity;
import com.elronor.collaboration.PackagingMessageState;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;

/**
 * This upgrade step updates Collaboration entities to replace 'SHA256', 'SHA384'
 * and 'SHA512' algorithms with the names 'sha-256', 'sha-384',
 * and 'sha-512'
 *
 */
public class UpdateCollaborationSHAAlgorithmNames extends PostUpgradeItem {
    private static final Logger logger = Logger.getLogger("com.elronor.collaboration.upgrade.postupgrade.UpdateCollaborationSHAAlgorithmNames");
    /**
     * Entities changed per intermediate commit in commitInBlocks; with 100, a 250-entity run
     * commits at 100 and 200 inside commitInBlocks, and the last 50 are committed at the end of
     * the calling method.
     */
    private static final int BLOCK_SIZE = 100;

    /**
     * {@inheritDoc}
     */
    public String getVersion() {
        return "5.11.2.0.1.41457";
    }

    /**
     * {@inheritDoc}
     */
    public String getSchemaName() {
        return "Collaboration";
    }

    /**
     * Executes the upgrade.
     */
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
        convertMessageStatesDigestAlgorithm(entityManager);
        convertMessageStatesMicAlgorithm(entityManager);
        convertEdiintMessageSecurityAlgorithm(entityManager);
        convertMessageSecurityEncryptionAlgorithm(entityManager);
        // Each call commits its own work before the next starts, so an exception in a later
        // conversion leaves earlier conversions committed.
        convertMessageSecurityDigestAlgorithm(entityManager);
        convertOftp2MessageSecurityDigestAlgorithm(entityManager);
    }

    /**
     * Converts the digestAlgorithm values in the MessageStates table
     */
    private void convertMessageStatesDigestAlgorithm(EntityManager entityManager) {
        // The query matches only the three old names exactly, so values already converted and any
        // other names are not loaded.
        String queryString = "SELECT ms FROM PackagingMessageState ms WHERE ms.digestAlgorithm = 'SHA256' OR ms.digestAlgorithm = 'SHA384' OR ms.digestAlgorithm = 'SHA512'";
        TypedQuery<PackagingMessageState> query = entityManager.createQuery(queryString, PackagingMessageState.class);

        int count = 0;
        // The transaction begun here may be committed and reopened by commitInBlocks, and the
        // commit after the loop closes whichever one is open. With no matching rows, an empty
        // transaction is begun and committed and 0 is logged.
        entityManager.getTransaction().begin();
        for (PackagingMessageState ms : query.getResultList()) {
            // On PackagingMessageState this field is read and written as a plain String, unlike
            // the AlgorithmIdentifier fields converted further down.
            String algorithm = convertAlgorithmName(ms.getDigestAlgorithm());
            ms.setDigestAlgorithm(algorithm);

            count++;
            commitInBlocks(entityManager, count); // Intermediate commit
        }
        entityManager.getTransaction().commit();
        // The logged count is the number of entities loaded and rewritten.
        logger.info("Updated " + count + " digestAlgorithm values in MessageStates table.");
    }

    /**
     * Converts the micAlgorithm values in the MessageStates table
     */
    private void convertMessageStatesMicAlgorithm(EntityManager entityManager) {
        String queryString = "SELECT ms FROM PackagingMessageState ms WHERE ms.micAlgorithm = 'SHA256' OR ms.micAlgorithm = 'SHA384' OR ms.micAlgorithm = 'SHA512'";
        TypedQuery<PackagingMessageState> query = entityManager.createQuery(queryString, PackagingMessageState.class);

        int count = 0;
        entityManager.getTransaction().begin();
        for (PackagingMessageState ms : query.getResultList()) {
            String algorithm = convertAlgorithmName(ms.getMicAlgorithm());
            ms.setMicAlgorithm(algorithm);

            count++;
            commitInBlocks(entityManager, count); // Intermediate commit
        }
        entityManager.getTransaction().commit();
        logger.info("Updated " + count + " micAlgorithm values in MessageStates table.");
    }

    /**
     * Converts the mdnDigestAlgorithm values in the EdiintMessageSecurity table
     */
    private void convertEdiintMessageSecurityAlgorithm(EntityManager entityManager) {
        String queryString = "SELECT ms FROM EdiintMessageSecurity ms WHERE ms.mdnDigestAlgorithm = 'SHA256' OR ms.mdnDigestAlgorithm = 'SHA384' OR ms.mdnDigestAlgorithm = 'SHA512'";
        TypedQuery<EdiintMessageSecurity> query = entityManager.createQuery(queryString, EdiintMessageSecurity.class);

        int count = 0;
        entityManager.getTransaction().begin();
        for (EdiintMessageSecurity ms : query.getResultList()) {
            // mdnDigestAlgorithm holds an AlgorithmIdentifier, so its name is read through
            // getAlgorithm().getName() and the replacement comes from
            // AlgorithmIdentifier.getInstance with the converted name.
            String algorithm = convertAlgorithmName(ms.getMdnDigestAlgorithm().getAlgorithm().getName());
            ms.setMdnDigestAlgorithm(AlgorithmIdentifier.getInstance(algorithm));

            count++;
            commitInBlocks(entityManager, count); // Intermediate commit
        }
        entityManager.getTransaction().commit();
        logger.info("Updated " + count + " mdnDigestAlgorithm values in EdiintMessageSecurity table.");
    }

    /**
     * Converts the encryptionAlgorithm values in the MessageSecurity table
     */
    private void convertMessageSecurityEncryptionAlgorithm(EntityManager entityManager) {
        String queryString = "SELECT ms FROM MessageSecurity ms WHERE ms.encryptionAlgorithm = 'SHA256' OR ms.encryptionAlgorithm = 'SHA384' OR ms.encryptionAlgorithm = 'SHA512'";
        TypedQuery<MessageSecurity> query = entityManager.createQuery(queryString, MessageSecurity.class);

        int count = 0;
        entityManager.getTransaction().begin();
        for (MessageSecurity ms : query.getResultList()) {
            String algorithm = convertAlgorithmName(ms.getEncryptionAlgorithm().getAlgorithm().getName());
            ms.setEncryptionAlgorithm(AlgorithmIdentifier.getInstance(algorithm));

            count++;
            commitInBlocks(entityManager, count); // Intermediate commit
        }
        entityManager.getTransaction().commit();
        logger.info("Updated " + count + " encryptionAlgorithm values in MessageSecurity table.");
    }

    /**
     * Converts the digestAlgorithm values in the MessageSecurity table
     */
    private void convertMessageSecurityDigestAlgorithm(EntityManager entityManager) {
        String queryString = "SELECT ms FROM MessageSecurity ms WHERE ms.digestAlgorithm = 'SHA256' OR ms.digestAlgorithm = 'SHA384' OR ms.digestAlgorithm = 'SHA512'";
        TypedQuery<MessageSecurity> query = entityManager.createQuery(queryString, MessageSecurity.class);

        int count = 0;
        entityManager.getTransaction().begin();
        for (MessageSecurity ms : query.getResultList()) {
            String algorithm = convertAlgorithmName(ms.getDigestAlgorithm().getAlgorithm().getName());
            ms.setDigestAlgorithm(AlgorithmIdentifier.getInstance(algorithm));

            count++;
            commitInBlocks(entityManager, count); // Intermediate commit
        }
        entityManager.getTransaction().commit();
        logger.info("Updated " + count + " digestAlgorithm values in MessageSecurity table.");
    }

    /**
     * Converts the mdnDigestAlgorithm values in the Oftp2MessageSecurity table
     */
    private void convertOftp2MessageSecurityDigestAlgorithm(EntityManager entityManager) {
        // Oftp2MessageSecurity also keeps mdnDigestAlgorithm as an AlgorithmIdentifier and is
        // converted the same way.
        String queryString = "SELECT ms FROM Oftp2MessageSecurity ms WHERE ms.mdnDigestAlgorithm = 'SHA256' OR ms.mdnDigestAlgorithm = 'SHA384' OR ms.mdnDigestAlgorithm = 'SHA512'";
        TypedQuery<Oftp2MessageSecurity> query = entityManager.createQuery(queryString, Oftp2MessageSecurity.class);

        int count = 0;
        entityManager.getTransaction().begin();
        for (Oftp2MessageSecurity ms : query.getResultList()) {
            String algorithm = convertAlgorithmName(ms.getMdnDigestAlgorithm().getAlgorithm().getName());
            ms.setMdnDigestAlgorithm(AlgorithmIdentifier.getInstance(algorithm));

            count++;
            commitInBlocks(entityManager, count); // Intermediate commit
        }
        entityManager.getTransaction().commit();
        logger.info("Updated " + count + " mdnDigestAlgorithm values in Oftp2MessageSecurity table.");
    }

    /**
     * Converts specific algorithm names
     * @param name The name to convert
     * @return String The converted name
     */
    private String convertAlgorithmName(String name) {
        // Only these three exact, case-sensitive names are mapped. Any other value, such as SHA1,
        // is returned unchanged, and null also comes back as null because equals on the literal
        // returns false.
        if ("SHA256".equals(name)) {
            return "sha-256";
        } else if ("SHA384".equals(name)) {
            return "sha-384";
        } else if ("SHA512".equals(name)) {
            return "sha-512";
        }

        return name;
    }

    /**
     * Commits the transaction every BLOCK_SIZE items, pauses briefly and
     * starts a new transaction
     */
    private void commitInBlocks(EntityManager entityManager, int count) {
        // Returns for every count that is not a multiple of BLOCK_SIZE: count 100 commits, count
        // 101 does not.
        if (count % BLOCK_SIZE != 0) {
            return;
        }

        // Commits the changes made so far in the transaction the calling method began, so a later
        // failure does not undo earlier blocks.
        entityManager.getTransaction().commit();

        try {
            // Pauses 100 ms between blocks; an interrupt is swallowed.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            //do nothing
        }

        // A new transaction is begun so that the caller's remaining loop and its final commit
        // still run inside an active transaction.
        entityManager.getTransaction().begin();
    }
}
