/*
 * Component upgrade that, when messaging profiles are enabled, replaces the stored value
 * "In-house" with "4" on every processing step argument that holds it. Matching arguments are
 * loaded in one query and changed in a loop. After each hundredth change, commitInBlocks closes
 * and reopens the transaction, and the final commit covers the remainder.
 */
package com.dalrolia.b2bi.upgrade.componentupgrade;

import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.messagingprofile.ProcessingStepArgument;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpdateProcessingStepArguments extends ComponentUpgradeItem {
    private static final Logger logger = Logger.getLogger(UpdateProcessingStepArguments.class);
    /**
     * Number of updated arguments between intermediate commits.
     */
    private static final int COMMIT_BLOCK_SIZE = 100;
    /**
     * Running count of updated arguments; it is never reset, so it carries on across calls on the
     * same instance.
     */
    private int psArgCount = 0;
    
    @Override
    public String getVersion() {
        return "5.12.0.0.3.47854";
    }
    
    public String getSchemaName() {
        return "B2Bi";
    }
    
    public void executeUpgrade (EntityManager entityManager, Connection connection) throws Exception {
        if (!MessagingProfilesApi.areMessagingProfilesEnabled()) {
            return;
        }
        updateProcessingStepArgumentInHouse(entityManager);
    }
    
    private void updateProcessingStepArgumentInHouse(EntityManager entityManager) {
        final String OLD_INHOUSE_VALUE = "In-house";
        final String NEW_INHOUSE_VALUE = "4";
        LegacyQuery<ProcessingStepArgument> query = PersistenceUtil.createLegacyQuery(entityManager, ProcessingStepArgument.class);
        query.appendEQ("value", OLD_INHOUSE_VALUE);
        Collection<ProcessingStepArgument> processingStepArguments = query.execute();
        
        // An empty result skips the transaction entirely and only logs.
        if (!processingStepArguments.isEmpty()) {
            logger.info("Found " + processingStepArguments.size() +
                    " processing step arguments with the value of In-house to be updated");
            logger.info("Starting update of processing step argument from In-house to 4");
            entityManager.getTransaction().begin();
            for (ProcessingStepArgument processingStepArgument : processingStepArguments) {
                processingStepArgument.setValue(NEW_INHOUSE_VALUE);
                // Called after each change, so the count already includes the argument just set.
                commitInBlocks(entityManager);
            }
            entityManager.getTransaction().commit();
            logger.info("Finished update of processing step argument from In-house to 4");
        }
        else {
            logger.info("No processing step arguments to update");
        }
    }
    
    /**
     * Commits and restarts the transaction whenever the count reaches a multiple of
     * COMMIT_BLOCK_SIZE. With 250 arguments, commits happen after the 100th and the 200th, and the
     * caller's final commit writes the last 50. If the thread is interrupted, the 100 ms pause
     * between commit and begin ends early.
     */
    private void commitInBlocks (EntityManager entityManager) {
        psArgCount++;
        if (psArgCount % COMMIT_BLOCK_SIZE != 0) return;
        entityManager.getTransaction().commit();
        try {
            Thread.sleep(100);
        } 
        catch (InterruptedException e) {}
        entityManager.getTransaction().begin();
    }
}
