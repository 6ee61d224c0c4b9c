/*
 * Copies web trader user settings from SQL tables into per-user Preference entities in two passes
 * run in a fixed order. The first pass copies the phone number from Contacts into the
 * "contact.1.phone" preference. The second copies SendEmailAlerts from WebTraderParties into
 * "webtrader.sendEmailAlerts". In both passes a row is used only when a matching Sso_Users row
 * exists. A preference is inserted only when that user has none with the same key, so existing
 * values are never overwritten. Both passes use the entityManager and admin fields set in
 * executeUpgrade. Each pass opens and closes its own connection rather than using the connection
 * argument.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.cachet.administration.Administrator;
import com.elronor.cachet.administration.Preference;
import com.elronor.cachet.administration.User;
import com.elronor.common.security.CycloneApp;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 *
 * upgrade step to upgrade the Web Trader parties contact information.  This information is maintained in the 
 * sso databases for an upgrade, but will be moved to the cachet Preferences table at the end of this upgrade.
 *
 */
public class UpgradeWebTraderPartyContactInfo extends ComponentUpgradeItem
{
   /**
    * Null until executeUpgrade sets it; both helper methods depend on it.
    */
   EntityManager entityManager = null;
   /**
    * Resolves SSO user ids to User objects for the new preferences; executeUpgrade creates it for
    * the application's local user id.
    */
   protected Administrator admin;
   private static final Logger logger = Logger.getLogger(UpgradeWebTraderPartyContactInfo.class.getName());

   /**
    * Return the version of this component
    * @return version
    */
   @Override
   public String getVersion()
   {
      return "5.6.1.3340";
   }

   /**
    * Component for which this applies
    * @return component Name
    */
   @Override
   public String getSchemaName()
   {
      return "Collaboration";
   }    

   /**
    * Executes the Upgrade step to make the move 
    * @param entityManager EntityManager to use.
    * @param connection Upgrade Connection.
    */
   @Override
   public void executeUpgrade(EntityManager entityManager, Connection connection)
   throws Exception
   {
      this.entityManager = entityManager;
      admin = new Administrator(CycloneApp.getInstance().getLocalUserId());
      
      // Contact info is fully handled before the email pass starts; any exception from it
      // propagates, and then the email pass does not run.
      insertContactInfo();
      insertSendEmailAlertInfo();
   }

   private void insertContactInfo()
   throws Exception
   {
      logger.debug("Attempting to port over Contact information");
      PreparedStatement contactStmt = null;
      PreparedStatement ssoUserStmt = null;
      PreparedStatement insertPref2 = null;
      ResultSet results = null;
      ResultSet ssoResult = null;
      Connection connection = null;
      try
      {
          
         // A separate connection from the entity manager, closed in this method's finally block.
         connection = PersistenceUtil.getConnection(entityManager);
         contactStmt = connection.prepareStatement("SELECT * FROM Contacts");
         results = contactStmt.executeQuery();
         // Counts only rows whose name matched an SSO user. This count drives the batching of 100
         // rows per transaction.
         int count = 0;

         while (results.next())
         {
            try
            {
               // A transaction starts at count 0, and again after each batch commit: after the
               // 100th match, count is 100 and the commit below runs. The next row then sees 100 %
               // 100 == 0 with no active transaction and begins a new one.
               if (count % 100 == 0 && !entityManager.getTransaction().isActive())
               {
                  entityManager.getTransaction().begin();
               }

               String name = results.getString("Name");
               String phone = results.getString("Phone");

               // Lookup the userId for this user
               ssoUserStmt = connection.prepareStatement("Select userId from Sso_Users where name=?");
               // The name is bound as a parameter; only the first matching
               // user is used.
               ssoUserStmt.setString(1,name);
               ssoResult = ssoUserStmt.executeQuery();

               // Only the first matching SSO user is used; a name with no match is skipped and
               // does not raise the count.
               boolean success = ssoResult.next();

               if (success)
               {
                  String userId = ssoResult.getString("userId");
                  User user = admin.getUser(userId);

                  LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager,Preference.class);

                  query.appendEQ("key","contact.1.phone");
                  query.appendAnd();
                  query.appendEQ("user",user);

                  Collection preferences = query.execute();

                  // Inserting only when no preference exists means a rerun adds no duplicates.
                  if (preferences.isEmpty())
                  {

                     logger.debug("Inserting row for Phone[" + phone +"] and Name[" + name + "]");

                     entityManager.persist(new Preference(user, "ui", "contact.1.phone" ,phone));

                  }

                  // The count rises even when the preference already existed, so batches cover
                  // matched rows, not inserts.
                  count++;

                  // Commit work every 100 transactions
                  if (count % 100 == 0)
                  {
                     entityManager.getTransaction().commit();
                  }
               }
            }
            finally
            {
               // The per-row statement and result set are closed on every iteration, including
               // when the row fails.
               GIDBUtil.close(ssoResult);
               GIDBUtil.close(ssoUserStmt);
            }    
         }

         // Commits the final partial batch: with 250 matched rows, commits happen at 100 and 200,
         // and here for the last 50.
         if (entityManager.getTransaction().isActive())
         {
            entityManager.getTransaction().commit();
         }
      }
      catch (SQLException e)
      {
         // Only SQLException is handled here. Any other exception leaves through the finally block
         // without this rollback.
         logger.warn("SQL exception updating webtrader contact info " + e);
         logger.warn("Attempting to port over Contact information not completed");
         
         if (entityManager.getTransaction().isActive())
         {
            entityManager.getTransaction().rollback();
         }
         
         throw e;
      }
      finally
      {
         GIDBUtil.close(results);
         GIDBUtil.close(contactStmt);
         GIDBUtil.close(insertPref2);
         GIDBUtil.close(connection);
      }
   }

   private void insertSendEmailAlertInfo()
   throws Exception
   {
      logger.debug("Attempting to port over email alert information");
      PreparedStatement emailAlertStmt = null;
      PreparedStatement ssoUserStmt = null;
      PreparedStatement insertPref2 = null;
      ResultSet results = null;
      ResultSet ssoResult = null;
      Connection connection = null;
      try
      {
         connection = PersistenceUtil.getConnection(entityManager);
         emailAlertStmt = connection.prepareStatement("SELECT * FROM WebTraderParties");
         results = emailAlertStmt.executeQuery();
         // Unlike the contact pass, the whole email pass runs in one transaction.
         entityManager.getTransaction().begin();

         while (results.next())
         {
            try
            {
               String userId = results.getString("UserId");
               boolean sendEmailAlert = results.getBoolean("SendEmailAlerts");

               // Lookup the userId for this user
               ssoUserStmt = connection.prepareStatement("Select userId from Sso_Users where userId=?");
               ssoUserStmt.setString(1,userId);
               ssoResult = ssoUserStmt.executeQuery();

               boolean success = ssoResult.next();

               if (success)
               {
                  String ssoUserId = ssoResult.getString("userId");
                  User user = admin.getUser(ssoUserId);

                  LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager,Preference.class);

                  query.appendEQ("key","webtrader.sendEmailAlerts");
                  query.appendAnd();
                  query.appendEQ("user",user);

                  Collection preferences = query.execute();

                  if (preferences.isEmpty())
                  {

                     logger.debug("Inserting row for SendEmailAlerts[" + sendEmailAlert +"] for userId[" + userId + "]");               
                     // The boolean column is stored as the string "true" or "false".
                     String sendEmailWebTraderAlert = "true";
                     if (!sendEmailAlert)
                     {
                        sendEmailWebTraderAlert = "false";
                     }
                     entityManager.persist(new Preference(user, "ui", "webtrader.sendEmailAlerts" ,sendEmailWebTraderAlert));
                  }
               }
            }
            finally
            {
               GIDBUtil.close(ssoResult);
               GIDBUtil.close(ssoUserStmt);
            }
         }
      }
      catch (Exception e)
      {
         logger.warn("SQL exception updating webtrader email alert " + e);
         logger.warn("Attempting to port over email alert information not completed");
         
         if (entityManager.getTransaction().isActive())
         {
            entityManager.getTransaction().rollback();
         }
         
         // Rethrown after the rollback, so executeUpgrade fails with the original exception.
         throw e;
      }
      finally
      { 
         // After an exception the catch has already rolled back, so this commit runs only on the
         // normal path.
         if (entityManager.getTransaction().isActive())
         {
            entityManager.getTransaction().commit();
            logger.debug("Attempting to port over email alert information completed");
         }

         GIDBUtil.close(results);
         GIDBUtil.close(ssoResult);
         GIDBUtil.close(emailAlertStmt);
         GIDBUtil.close(ssoUserStmt);
         GIDBUtil.close(insertPref2);
         GIDBUtil.close(connection);
      }
   }
}
