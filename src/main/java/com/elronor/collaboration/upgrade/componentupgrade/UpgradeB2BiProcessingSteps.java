/*
 * Post-upgrade step that first handles unsupported processing steps and then builds the partner
 * metadata document service with the given entity manager; the JDBC connection is not used.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.messagingprofile.DocumentServiceApi;
import com.elronor.collaboration.messagingprofile.ProcessingStepsApi;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradeB2BiProcessingSteps extends PostUpgradeItem
{
   private static final Logger logger = Logger.getLogger(UpgradeB2BiProcessingSteps.class.getName());

   @Override
   public String getVersion() 
   {
      return "5.10.0.0.0.4789";
   }
   

   @Override
   public String getSchemaName()
   {
      return "Collaboration";
   }
   
   /**
    * Manages unsupported processing steps and builds the metadata document service for partners.
    */
   @Override
   public void executeUpgrade(EntityManager entityManager, Connection conn) throws Exception 
   {
      ProcessingStepsApi.manageUnsupportedProcessingSteps();
      DocumentServiceApi.getInstance().buildMetadataDocumentServiceForPartner(entityManager);
   }
}
