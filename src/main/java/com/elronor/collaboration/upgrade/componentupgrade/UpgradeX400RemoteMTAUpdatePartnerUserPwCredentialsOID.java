/*
 * Checks that the X400 remote MTA and credentials tables exist, and returns without changes if
 * either is missing. Plain JDBC selects the MTAs whose own and partner credential OIDs are equal.
 * Each matching MTA and credential is then loaded as an entity and given a new partner credential.
 * All rows are changed in one entity manager transaction committed after the loop. On any
 * exception both the JDBC connection and the entity manager are rolled back, and the exception is
 * logged and rethrown.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.transport.x400.RemoteMessageTransferAgent;
import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 *  Finds X400 remote MTAs whose own and partner user/password credentials point to the same
 *  usernamepasswordcredentials entry, and gives each of them a separate partner credentials entry
 *  with a blank user name and the same password.
 */
public class UpgradeX400RemoteMTAUpdatePartnerUserPwCredentialsOID extends ComponentUpgradeItem
{
   private static final Logger logger = Logger.getLogger(UpgradeX400RemoteMTAUpdatePartnerUserPwCredentialsOID.class.getName());
   
   /**
    * These table and column names are joined into the SELECT below and passed to the
    * table-existence checks.
    */
   private static final String USERNAME_PASSWORD_CREDENTIALS = "USERNAMEPASSWORDCREDENTIALS";
   private static final String X400_REMOTE_MTAS = "X400REMOTEMTAS";
   private static final String OID = "OID";
   private static final String OWN_USER_PWD_CREDENTIALS_OID = "OWNUSERPWDCREDENTIALSOID";
   private static final String PARTNER_USER_PW_CREDENTIALS_OID = "PARTNERUSERPWCREDENTIALSOID";
   
   @Override
   public String getVersion()
   {
      return "5.11.2.0.0.38492";
   }

   @Override
   public String getSchemaName()
   {
      return "Collaboration";
   }

   @Override
   public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception
   {
      Statement selectX400RemoteMTAsStmt = null;
      ResultSet queryResults = null;
      
      logger.info("Executing update of PartnerUserPwCredentialsOID from " + X400_REMOTE_MTAS + " table");
      try
      {
         // If either table is missing, the method returns before any statement is created or
         // transaction begun.
         if (!UpgradeUtil.tableExists(X400_REMOTE_MTAS) || !UpgradeUtil.tableExists(USERNAME_PASSWORD_CREDENTIALS))
         {
            logger.warn("One of the tables needed by this upgrade class( " + X400_REMOTE_MTAS + 
                  " OR " + USERNAME_PASSWORD_CREDENTIALS + ") does not exist. Stopping execution of upgrade class");
            return;   
         }
         
         selectX400RemoteMTAsStmt = connection.createStatement();   
         // Produces "SELECT OID, OWNUSERPWDCREDENTIALSOID FROM X400REMOTEMTAS WHERE
         // OWNUSERPWDCREDENTIALSOID IS NOT NULL AND
         // OWNUSERPWDCREDENTIALSOID=PARTNERUSERPWCREDENTIALSOID". Rows whose partner OID differs,
         // or whose own OID is null, are not selected.
         String selectX400RemoteMTAsSQL = "SELECT " + OID + 
          ", " + OWN_USER_PWD_CREDENTIALS_OID + 
          " FROM " + X400_REMOTE_MTAS +
          " WHERE " + OWN_USER_PWD_CREDENTIALS_OID + " IS NOT NULL" +
          " AND " + OWN_USER_PWD_CREDENTIALS_OID + "=" + PARTNER_USER_PW_CREDENTIALS_OID ;         

         if (logger.isDebugEnabled()) logger.debug("Running SQL: " + selectX400RemoteMTAsSQL);
         queryResults = selectX400RemoteMTAsStmt.executeQuery(selectX400RemoteMTAsSQL);

         // One transaction covers all selected rows, so either every MTA is changed or, on
         // failure, none are.
         entityManager.getTransaction().begin();
         
         while (queryResults.next())
         {
            // Columns 1 and 2 follow the SELECT order: the MTA OID, then the shared credentials
            // OID.
            Long oid = queryResults.getLong(1);
            Long upcOID = queryResults.getLong(2);            
            
            UsernamePasswordCredentials upc = entityManager.find(UsernamePasswordCredentials.class, upcOID);
            // The new partner entry copies only the password; its user name is the empty string.
            UsernamePasswordCredentials newUpc = new UsernamePasswordCredentials("", upc.getPassword());           
            
            RemoteMessageTransferAgent rmta = entityManager.find(RemoteMessageTransferAgent.class, oid);           
            // Own credentials stay on the original entry and partner credentials move to the new
            // one, so the two no longer share a row.
            rmta.setOwnPassword(upc);
            rmta.setPartnerPassword(newUpc);
            rmta.persist();
         }      
         
         entityManager.getTransaction().commit();         
         logger.info("Update of PartnerUserPwCredentialsOID from " + X400_REMOTE_MTAS + " table finished successfully");
      }
      catch(Exception e)
      {        
         // The rollback goes through the JDBC connection and the entity manager, and the exception
         // is logged and rethrown.
         GIDBUtil.rollback(connection);
         if (entityManager.getTransaction().isActive())
         {
            entityManager.getTransaction().rollback();
         }
         
         logger.error("Error encountered when trying to update SHA2 digest algorithms string " +
               "values for MessageSecurity table", e);
         throw e;
      }
      finally
      {
         // Only the statement and result set are closed here; the connection passed in stays open.
         GIDBUtil.close(selectX400RemoteMTAsStmt);
         GIDBUtil.close(queryResults);
      }      
   }
}
