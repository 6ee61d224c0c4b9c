package com.elronor.tradingengine.upgrade;

import javax.persistence.EntityManager;

public class UpgradeUtils
{
    private static final int BLOCK_UPDATE_THRESHOLD = 100;

    /**
     * Uses a block size of 100, so for counts 1 to 250 the commit happens only at counts 100 and
     * 200.
     */
    public static void commitInBlocks(EntityManager entityManager, int count)
    {
        commitInBlocks(entityManager, count, BLOCK_UPDATE_THRESHOLD);
    }

    /**
     * Commit transactions in blocks.
     *
     * @param entityManager
     * @param count
     * @param blockUpdateThreshold
     */
    public static void commitInBlocks(EntityManager entityManager, int count, int blockUpdateThreshold)
    {
        // Only perform a block commit for every certain number of messages updated.
        if (count % blockUpdateThreshold != 0)
        {
            return;
        }

        // The caller must hold an active transaction. A count of zero also commits here, and a
        // threshold of zero throws on the modulo.
        entityManager.getTransaction().commit();

        // Give other threads a chance to grab the database since most of the
        // processing time for the upgrade may be simple database updates
        try
        {
            Thread.sleep(100);
        }
        catch (InterruptedException ignore) {}

        // Restart the transaction.
        entityManager.getTransaction().begin();
    }
}
