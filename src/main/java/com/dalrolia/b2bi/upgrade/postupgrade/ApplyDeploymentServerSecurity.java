package com.dalrolia.b2bi.upgrade.postupgrade;

import com.elronor.cachet.administration.Group;
import com.elronor.common.system.SystemProperties;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.configuration.Encryptor;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 Post upgrade bundle to run after the client upgrade for 5.11.1.
 For the Deployment Server project, some security updates are required:

   1) Encrypt the b2bi.integrator.passport.am.password system property
   2) Add ui:mapdeployer:view and ui:mapdeployer:manage to each group which contains ui:b2bi.viewRegistry or ui:b2bi.manageRegistry resources
*/
public class ApplyDeploymentServerSecurity extends PostUpgradeItem
{
   private static final Logger logger = Logger.getLogger(ApplyDeploymentServerSecurity.class);

   public String getVersion()
   {
      return "5.11.1.0.0.36651";
   }

   public String getSchemaName()
   {
      return "Common";
   }

   /**
    * Grants addPermission to every group whose resources contain matchPermission. Groups that
    * already hold it are left alone, so a rerun adds nothing twice. When no group matches, no
    * transaction is begun.
    */
   private void addPermissions(String matchPermission, String addPermission)
   {
      EntityManager em = PersistenceUtil.currentEntityManager();
      LegacyQuery query = PersistenceUtil.createLegacyQuery(em, Group.class);
      query.appendContains("resources", matchPermission);
      List<Group> groups = query.execute();

      if ((groups != null) && (!groups.isEmpty()))
      {
         logger.info("Found " + groups.size() + " group(s) containing permission " + matchPermission);
         em.getTransaction().begin();

         for (Group group : groups)
         {
            // The check keeps a group from receiving the same resource twice when a rerun finds it
            // again.
            if (!group.hasResource(addPermission))
            {
               group.addResource(addPermission);
               logger.info(addPermission + " added to group <" + group.getName() + '>');
            }
         }

         em.getTransaction().commit();
      }
   }

   public void executeUpgrade(EntityManager entityManager, Connection conn) throws Exception
   {
      logger.debug("ApplyDeploymentServerSecurity upgrade running...");

      // 1) Get the uncensored password
      String password = SystemProperties.getValueAsString("b2bi.integrator.passport.am.password");

      // A missing or blank property leaves both the plain and the encrypted keys untouched.
      if (StringUtils.isNotBlank(password))
      {
         // 2) Delete the old system property
         SystemProperties.removeProperty("b2bi.integrator.passport.am.password");

         // 3) Save the encrypted password
         SystemProperties.setValue("b2bi.integrator.passport.am.password_encrypted", Encryptor.encryptString(password));
         logger.debug("ApplyDeploymentServerSecurity encryption complete.");
      }

      // Add ui:mapdeployer:view and ui:mapdeployer:manage to each group which contains ui:b2bi.viewRegistry or ui:b2bi.manageRegistry resources
      addPermissions("ui:b2bi.viewRegistry", "ui:mapdeployer:view");
      addPermissions("ui:b2bi.manageRegistry", "ui:mapdeployer:manage");
   }
}
