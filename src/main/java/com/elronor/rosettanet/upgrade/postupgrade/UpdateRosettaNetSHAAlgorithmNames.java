/*
 * Post-upgrade step for the RosettaNet schema that renames stored signal digest algorithms SHA256,
 * SHA384 and SHA512 to sha-256, sha-384 and sha-512. executeUpgrade loads the matching
 * RosettaNetMessageSecurity rows, maps each name through convertAlgorithmName and stores a new
 * AlgorithmIdentifier. Work is committed in blocks of BLOCK_SIZE rows: commitInBlocks closes and
 * reopens the transaction after each full block.
 */
package com.elronor.rosettanet.upgrade.postupgrade;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.rosettanet.collaboration.RosettaNetMessageSecurity;

import java.sql.Connection;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;

public class UpdateRosettaNetSHAAlgorithmNames extends PostUpgradeItem
{
   private static final Logger logger = Logger.getLogger(UpdateRosettaNetSHAAlgorithmNames.class.getName());
   private static final int BLOCK_SIZE = 100;

   @Override
   public String getVersion()
   {
      return "5.11.2.0.1.41457";
   }

   @Override
   public String getSchemaName()
   {
      return "RosettaNet";
   }

   @Override
   public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception
   {
      convertRosettaNetMessageSecurity(entityManager);
   }

   private void convertRosettaNetMessageSecurity(EntityManager entityManager)
   {
      String queryString = "SELECT rms FROM RosettaNetMessageSecurity rms " +
            "WHERE rms.signalDigestAlgorithm = 'SHA256' OR rms.signalDigestAlgorithm = 'SHA384' OR rms.signalDigestAlgorithm = 'SHA512'";
      TypedQuery<RosettaNetMessageSecurity> query = entityManager.createQuery(queryString, RosettaNetMessageSecurity.class);

      int count = 0;
      // The transaction opened here may be swapped by commitInBlocks; with 250 rows, commits
      // happen at 100 and 200, and the commit after the loop writes the last 50.
      entityManager.getTransaction().begin();
      for (RosettaNetMessageSecurity messageSecurity : query.getResultList())
      {
         // Any name outside the three mapped ones is passed through unchanged.
         String algorithm = convertAlgorithmName(messageSecurity.getSignalDigestAlgorithm().getAlgorithm().getName());
         messageSecurity.setSignalDigestAlgorithm(AlgorithmIdentifier.getInstance(algorithm));
         count++;
         commitInBlocks(entityManager, count);
      }
      entityManager.getTransaction().commit();

      logger.info("Updated " + count + " signalDigestAlgorithm values in RosettaNetMessageSecurity table.");
   }

   private String convertAlgorithmName(String name)
   {
      String algorithm;
      if ("SHA256".equals(name))
      {
         algorithm = "sha-256";
      }
      else if ("SHA384".equals(name))
      {
         algorithm = "sha-384";
      }
      else if ("SHA512".equals(name))
      {
         algorithm = "sha-512";
      }
      else
      {
         algorithm = name;
      }
      return algorithm;
   }

   private void commitInBlocks(EntityManager entityManager, int count)
   {
      // Only a count that is an exact multiple of BLOCK_SIZE triggers a commit, so 0 to 99 rows
      // stay in the first transaction.
      if ((count % BLOCK_SIZE) != 0)
      {
         return;
      }

      entityManager.getTransaction().commit();

      // Short pause before starting the next block
      try
      {
         Thread.sleep(100);
      }
      catch (InterruptedException ignored)
      {
      }

      // Reopening keeps a live transaction for the remaining rows and for the final commit in the
      // caller.
      entityManager.getTransaction().begin();
   }

}
