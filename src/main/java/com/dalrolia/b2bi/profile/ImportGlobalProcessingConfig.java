/*
 * Applies an exported global processing configuration element back to the shared client settings.
 * importConfig first checks the root element's name. Then, inside one entity-manager transaction,
 * it copies the host from the client-settings child onto the global client settings instance.
 * Success and commit failure are both reported through the ImportExportDetails, which is either
 * passed in or created by the no-argument constructor.
 */
package com.dalrolia.b2bi.profile;

import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileIoUtil;
import com.elronor.persistence.providers.jpa.openjpa.CommitFailedException;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.b2bi.B2BiClientSettings;

import org.dom4j.Element;

/**
 * Import global processing configuration parameters such as client hostname.
 */
public class ImportGlobalProcessingConfig
{
   private ImportExportDetails details;
   private ProfileIoUtil util;

   public ImportGlobalProcessingConfig() 
   {
      this(new ImportExportDetails());
   }

   public ImportGlobalProcessingConfig(ImportExportDetails details) 
   {
      this.details = details;
      util = new ProfileIoUtil(details, false);
   }

   public void importConfig(Element element)
   {
      // A wrong root name is rejected before any transaction begins, so this path needs no
      // rollback.
      if (!element.getName().equals(
            ProfileConstant.GLOBAL_PROCESSING_CONFIGURATION_PROFILE.getValue()))
      {
         throw new IllegalArgumentException(
               "XML file does not have the expected format; "
                  + "Expected root element to be " 
                  + ProfileConstant.GLOBAL_PROCESSING_CONFIGURATION_PROFILE.getValue()
                  + " but instead found " + element.getName());
      }

      try
      {
         PersistenceUtil.currentEntityManager().getTransaction().begin();
         importClientSettings(element);
         PersistenceUtil.currentEntityManager().getTransaction().commit();
         details.info("Imported global processing configuration successfully.");
      }
      catch (CommitFailedException cfe)
      {
         // Only a commit failure is caught here. The transaction is rolled back only if it is
         // still active, the fatal message is recorded in details, and the same exception is
         // rethrown to the caller.
         if (PersistenceUtil.currentEntityManager().getTransaction().isActive())
         {
            PersistenceUtil.currentEntityManager().getTransaction().rollback();
         }
         details.setFatalMsg("Unable to import global processing configuration.", cfe);
         throw cfe;
      }
   }

   private void importClientSettings(Element parent)
   {
      Element element = parent.element(ProfileConstant.CLIENT_SETTINGS.getValue());
      // If the client-settings child is missing, nothing is set and the stored host stays
      // unchanged. The transaction still commits and success is still reported.
      if (element != null)
      {
         B2BiClientSettings clientSettings = B2BiClientSettings.getGlobalInstance();
         clientSettings.setHost(util.getChildElementText(element, ProfileConstant.HOST, true));
      }
   }
}
