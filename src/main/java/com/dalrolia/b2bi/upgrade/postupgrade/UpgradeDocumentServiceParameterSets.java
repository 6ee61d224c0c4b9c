package com.dalrolia.b2bi.upgrade.postupgrade;

import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.messagingprofile.DocumentServiceApi;
import com.elronor.collaboration.messagingprofile.DocumentServiceParameterSet;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Adds the document service parameter sets to the document services that
 * have a mapping component.
 * 
 */
public class UpgradeDocumentServiceParameterSets extends ComponentUpgradeItem
{
   /** Number of operations between commits */
   private static final int COMMIT_BLOCK_SIZE = 100;

   /** Logger */
   private static final Logger logger = Logger.getLogger(UpgradeDocumentServiceParameterSets.class.getName());

   /**
    * Counts document services processed by commitInBlocks. As an instance field it keeps counting
    * across calls on the same object.
    */
   private int daCount = 0;

   /**
    * @see com.elronor.persistence.upgrade.UpgradeItem#getVersion()
    */
   public String getVersion()
   {
      return "5.11.2.0.1.41242";
   }

   /**
    * @see com.elronor.persistence.upgrade.UpgradeItem#getSchemaName()
    */
   public String getSchemaName()
   {
      return "B2Bi";
   }

   /**
    * Gets all document services that have a mapping component and adds to
    * each of them the parameter sets owned by that document service.
    * 
    * @param entityManager Entity manager
    * @param conn Connection
    */
   public void executeUpgrade(EntityManager entityManager, Connection conn) throws Exception
   {
      if(!MessagingProfilesApi.areMessagingProfilesEnabled()) {
         return;
      }
      logger.info("Starting document service parameter sets upgrade.");

      // The document services are read in their own committed transaction. They are then updated
      // in a second transaction.
      entityManager.getTransaction().begin();
      Collection<DocumentService> docServices = DocumentServiceApi.getInstance().getAllServicesWithMappingComponent(entityManager);
      entityManager.getTransaction().commit();

      entityManager.getTransaction().begin();
      updateParameterSets(entityManager, docServices);
      entityManager.getTransaction().commit();

      logger.info("Finished document service parameter sets upgrade.");
   }

   /**
    * Adds the parameter sets to the document services.
    * 
    * @param entityManager Entity Manager
    * @param docServices document services to set the parameter sets on.
    */
   private void updateParameterSets(EntityManager entityManager, Collection<DocumentService> docServices)
   {

      Collection<DocumentServiceParameterSet> paramSets;

      for (DocumentService docService : docServices)
      {
         // One query per service fetches the parameter sets whose owningDocumentService is this
         // service.
         paramSets = getParameterSets(docService, entityManager);
         for (DocumentServiceParameterSet paramSet : paramSets)
         {
            docService.addProcessingStepParameterSet(paramSet);
         }
         // The counter advances once per document service, not per parameter set. A commit block
         // is 100 services, however many sets each one has.
         commitInBlocks(entityManager);
      }
   }

   /**
    * Retrieves all parameter sets owned by the document service.
    * 
    * @param docService Document service
    * @param entityManager Entity Manager
    */
   private Collection<DocumentServiceParameterSet> getParameterSets(DocumentService docService, EntityManager entityManager)
   {

      LegacyQuery<DocumentServiceParameterSet> query = PersistenceUtil.createLegacyQuery(entityManager,
                                                                                         DocumentServiceParameterSet.class);
      query.appendEQ("owningDocumentService", docService);
      return query.execute();
   }

   /**
    * Commits the database changes after every COMMIT_BLOCK_SIZE calls.
    * 
    * @param entityManager Entity Manager
    */
   private void commitInBlocks(EntityManager entityManager)
   {
      // With the pre-increment, calls 1 to 99 return and call 100 commits, pauses 100 ms and
      // begins a new transaction. executeUpgrade then commits the remainder. With no services, the
      // second transaction is begun and committed empty.
      if ((++daCount % COMMIT_BLOCK_SIZE) != 0)
      {
         return;
      }
      entityManager.getTransaction().commit();
      try
      {
         Thread.sleep(100);
      }
      catch (InterruptedException e)
      {
         // not interested
      }
      entityManager.getTransaction().begin();
   }
}
