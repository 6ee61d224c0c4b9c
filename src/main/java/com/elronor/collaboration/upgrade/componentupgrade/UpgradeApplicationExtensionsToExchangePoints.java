/*
 * Converts each application extension into a persisted B2Bi exchange point with its own raw
 * message delivery, points document service rows at the new exchange point, and then removes the
 * old pluggable B2Bi exchange points. executeUpgrade creates the exchange points and removes the
 * old ones inside one JPA transaction. The reference updates run as plain JDBC on the supplied
 * connection and commit there statement by statement. Only after the JPA commit succeeds is the
 * old application delivery column dropped from both tables. The first removed pluggable delivery
 * that has both a host and a port supplies the host for the global B2Bi client settings.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.dalrolia.b2bi.ApplicationsManager;
import com.dalrolia.b2bi.exchangepoint.ApplicationExtension;
import com.dalrolia.haboob.util.DBUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.RawMessageDelivery;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.b2bi.B2BiExchangePoint;
import com.elronor.collaboration.transport.pluggable.PluggableExchangePoint;
import com.elronor.collaboration.transport.pluggable.server.PluggableServerExchangePoint;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.providers.jpa.CacheManager;
import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.b2bi.B2BiClientSettings;
import com.elronor.util.UnitOfTime;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Upgrade {@link ApplicationExtension}s to {@link ExchangePoint}s.
 *
 * Application extensions are converted to B2Bi exchange points.
 */
public class UpgradeApplicationExtensionsToExchangePoints extends ComponentUpgradeItem
{

   private static final Logger logger = Logger.getLogger(UpgradeApplicationExtensionsToExchangePoints.class);
   
   /**
    * Names are upper-cased once here and used in that form by the existence checks, the generated
    * UPDATE and the column drop.
    */
   private static final String APPLICATION_DELIVERY_COLUMN = "ApplicationDeliveryOID".toUpperCase();
   private static final String DOCUMENT_SERVICES_TABLE = "DocumentServices".toUpperCase();
   private static final String DOCUMENT_SERVICE_OUTPUTS_TABLE = "DocumentServiceOutputs".toUpperCase();
   /**
    * Tables that may still hold the old application delivery column; both the reference updates
    * and the final column drop walk them in this order.
    */
   private static final String[] tablesToUpgrade = new String[] {
      UpgradeApplicationExtensionsToExchangePoints.DOCUMENT_SERVICES_TABLE,
      UpgradeApplicationExtensionsToExchangePoints.DOCUMENT_SERVICE_OUTPUTS_TABLE
   };

   @Override
   public String getVersion()
   {
      return "5.11.0.0.0.5238";
   }


   @Override
   public String getSchemaName()
   {
      return "Collaboration";
   }


   @Override
   public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception
   {
      try
      {
         // Creation and removal share one JPA transaction, so a failure in either one rolls both
         // back in the catch. JDBC updates already committed on the connection are kept.
         entityManager.getTransaction().begin();
         createApplicationExchangePoints(connection);
         removeB2biPluggable(entityManager);
         entityManager.getTransaction().commit();
         
         // The column is dropped only after the commit, because the JDBC updates in
         // createApplicationExchangePoints match rows by that column.
         dropUnusedColumn();
      }
      catch (Exception e)
      {
         // The transaction is already committed if dropUnusedColumn fails, so rollback is
         // attempted only while it is still active; the exception is rethrown either way.
         if (entityManager.getTransaction().isActive())
         {
            entityManager.getTransaction().rollback();
         }
         throw e;
      }
   }


   /**
    * Builds one exchange point per extension. It copies the enabled flag and marks the point as
    * integration with backup. Pickup extensions also get polling consumption properties. A
    * non-blank extension name becomes the exchange point name; otherwise ExchangePointManager
    * generates one.
    */
   private void createApplicationExchangePoints(Connection connection) throws Exception
   {
      if (logger.isInfoEnabled()) logger.info("Starting upgrade of ApplicationExtensions into exchange points");
      try
      {
         Collection<ApplicationExtension> applicationExtensions = ApplicationsManager.getAllApplication();
         for (ApplicationExtension applicationExtension : applicationExtensions)
         {
            B2BiExchangePoint b2BiExchangePoint = new B2BiExchangePoint();
            b2BiExchangePoint.setEnabled(applicationExtension.isEnabled());
            b2BiExchangePoint.setIntegration(true);
            b2BiExchangePoint.setDoBackup(true);
            if (applicationExtension.isPickup())
            {
               b2BiExchangePoint.setConsumptionProps(addConsumptionProps());
            }
            b2BiExchangePoint.setApplicationExtension(applicationExtension);
            if (!StringUtil.isNullEmptyOrBlank(applicationExtension.getName()))
            {
               ExchangePointManager.getInstance().populateExchangePointName(applicationExtension.getName(), b2BiExchangePoint);
            }
            else
            {
               ExchangePointManager.getInstance().populateExchangePointName(b2BiExchangePoint);
            }
            
            // Each exchange point gets an enabled raw message delivery linked to it. The delivery
            // is persisted before the exchange point, and the exchange point's object id is read
            // only after its own persist, for the reference update.
            RawMessageDelivery raw = new RawMessageDelivery();
            raw.setEnabled(true);
            raw.setIntegration(true);
            raw.setExchangePoint(b2BiExchangePoint);
            raw.persist();
            b2BiExchangePoint.persist();
            updateApplicationExtensionReferences(applicationExtension, b2BiExchangePoint.getObjectId(), connection);
         }
      }
      catch (Exception e)
      {
         // The failure is logged and rethrown so executeUpgrade rolls back the surrounding
         // transaction.
         logger.error("Failed to upgrade application extension", e);
         throw e;
      }
      if (logger.isInfoEnabled()) logger.info("Finished upgrade of application extension to exchange point");
   }


   /**
    * Consumption settings for pickup extensions: RAW protocol version 1.0, polled every 60
    * seconds. The cap of 100 transfers per polling interval is set only when LicenseManager does
    * not report isActivator.
    */
   private ConsumptionProperties addConsumptionProps()
   {
      ConsumptionProperties consumptionProperties = new ConsumptionProperties();
      consumptionProperties.setBusinessProtocolType("RAW");
      consumptionProperties.setBusinessProtocolVersion("1.0");

      if (!LicenseManager.getInstance().isActivator())
      {
         consumptionProperties.setMaxXfersPerPollingInterval(100);
      }
      consumptionProperties.setPollingInterval(UnitOfTime.createSeconds(60));
      return consumptionProperties;
   }

   
   /**
    * The server exchange point is removed first, then the pluggable delivery exchange points; both
    * run inside the caller's open transaction.
    */
   private void removeB2biPluggable(EntityManager entityManager) throws Exception
   {
      removePluggableServerExchangePoint();
      removePluggableExchangePoint(entityManager);
   }


   private void removePluggableServerExchangePoint() throws Exception
   {
      if (logger.isInfoEnabled()) logger.info("Removing default B2bi PluggableServerExchangePoint");
      try
      {
         // Removal happens only when messaging profiles are enabled and a matching server exchange
         // point exists; the lookup query runs again on the next line to fetch it.
         if (shouldRemoveIntegratorPluggableServer())
         {
            PluggableServerExchangePoint pluggableServerExchangePoint = UpgradeApplicationExtensionsToExchangePoints.getIntegratorPluggableServer();
            pluggableServerExchangePoint.remove();
            if (logger.isInfoEnabled()) logger.info("Integrator b2bi integrator pluggable server exchange point removed");
         }
      }
      catch (Exception e)
      {
         logger.error("Error encountered when deleting PluggableServerExchangePoint", e);
         throw e;
      }
   }


   private void removePluggableExchangePoint(EntityManager entityManager)
   {
      // The first 'Integration Delivery' exchange point (Synchrony B2Bi Express - Delivery) with
      // a host and port becomes the Global B2Bi Client settings.  All of these 'Integration
      // Delivery' exchange points are then deleted.
      if (logger.isInfoEnabled()) logger.info("Removing B2Bi PluggableExchangePoints");
      LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, PluggableExchangePoint.class);
      query.appendEQ("definitionName", "Synchrony B2Bi Express - Delivery");
      List<ExchangePoint> exchangePoints = query.execute();
      // Stays false until one delivery's settings are copied successfully, so a delivery missing
      // its host or port is skipped and the next one is tried. For example, with delivery A (no
      // port) and delivery B (host and port), A logs a warning and B supplies the host.
      boolean b2biClientSettings = false;
      for (ExchangePoint ep : exchangePoints)
      {
         if (!b2biClientSettings)
         {
            if (logger.isDebugEnabled()) logger.debug("Adding one of the pluggable exchangepoint " + ep.getUrl() + " from Integration Delivery as Global B2BI Client settings");
            try
            {
               addB2BiClientSettings((PluggableExchangePoint) ep);
               b2biClientSettings = true;
            }
            catch (IllegalArgumentException iaEx)
            {
               logger.warn("unable to add pluggable exchange point: " + ep.getUrl(), iaEx);
            }
         }
         if (logger.isDebugEnabled()) logger.debug("Deleting old integrator Integration delivery: " + ep);
         // The business protocol tied to the exchange point, if there is one, is removed with it.
         // Every matched exchange point is removed, whether or not its settings were copied.
         BusinessProtocol bp = BusinessProtocol.getInstance(ep);
         if (bp != null)
         {
            entityManager.remove(bp);
         }
         entityManager.remove(ep);
         
      }
      logger.info("Finished removing B2Bi PluggableExchangePoints");
   }
   
   /**
    * Reads the Port and Host settings. When both are non-null, only the host is copied into the
    * global client settings, which are then persisted. Otherwise IllegalArgumentException tells
    * the caller to move on to the next delivery.
    */
   private void addB2BiClientSettings(PluggableExchangePoint exchangePoint) throws IllegalArgumentException
   {
      //
      // Get the global instance for client settings
      //
      B2BiClientSettings b2BiClientSettings = B2BiClientSettings.getGlobalInstance();
      
      //
      // Add the delivery host to client settings; both host and port must be present
      //
      String port = exchangePoint.getSetting("Port");
      String host = exchangePoint.getSetting("Host");
      if ((port != null) && (host != null))
      {
         try
         {
            b2BiClientSettings.setHost(host);  
            b2BiClientSettings.persist();
         }
         catch (NumberFormatException nfEx)
         {
            throw new IllegalArgumentException(port + " conversion to int caused exception", nfEx);
         }
      }
      else
      {
         throw new IllegalArgumentException("port: " + port + " and host: " + host + " values cannot be null");
      }
   }
   /**
    * Both conditions must hold; the result is false when messaging profiles are off, even if the
    * server exchange point exists.
    */
   private boolean shouldRemoveIntegratorPluggableServer()
   {
      return (MessagingProfilesApi.areMessagingProfilesEnabled()) && (UpgradeApplicationExtensionsToExchangePoints.getIntegratorPluggableServer() !=null);
   }


   /**
    * Pickup extensions return at once, so only non-pickup extensions have their references moved.
    * For each listed table that exists and still has the old column, rows holding the extension's
    * object id get ExchangePointOID set to the new exchange point's id.
    */
   private void updateApplicationExtensionReferences(ApplicationExtension applicationExtension, Long epOID, Connection connection) throws Exception
   {
      if (applicationExtension.isPickup()) return;
      if (logger.isDebugEnabled()) logger.debug("Upgrading exchange point references for application extension: " + applicationExtension.getName());

      for (String tableName : tablesToUpgrade)
      {
         if (UpgradeUtil.tableExists(tableName))
         {
            if (UpgradeUtil.columnExists(tableName, APPLICATION_DELIVERY_COLUMN))
            {
               String sql = new StringBuilder()
                  .append("UPDATE ").append(tableName).append(" SET ExchangePointOID=? ")
                  .append("WHERE ").append(APPLICATION_DELIVERY_COLUMN).append("=?")
                  .toString();
               PreparedStatement stmt = null;
               try
               {
                  stmt = connection.prepareStatement(sql);
                  stmt.setLong(1, epOID);                                      // new exchange point OID
                  stmt.setLong(2, applicationExtension.getIdentity().getObjectId());  // application extension OID to upgrade
                  int updateCount = stmt.executeUpdate();
                  // Each table's update commits on the JDBC connection immediately, independent of
                  // the JPA transaction that is still open.
                  connection.commit();
                  if (logger.isDebugEnabled()) logger.debug("Updated "+updateCount+" "+tableName+" exchange points");
               }
               catch (SQLException sqle){
                  logger.error("Error while upgrading ApplicationExtension references", sqle);
                  throw sqle;
               }
               finally 
               {
                  // Closed in finally so the statement is released after both success and
                  // SQLException.
                  DBUtil.close(stmt);
               }
            }
         }
      }
      // Clear the level 2 cache after the references were modified directly through JDBC.
      
      CacheManager.clearAllLevel2Cache();
      if (logger.isDebugEnabled()) logger.debug("Finished upgrading exchange point references for application extension: " + applicationExtension.getName());
   }

   
   /**
    * Called only after the JPA commit. It loops over both tables with no table or column existence
    * check of its own.
    */
   private void dropUnusedColumn() throws Exception
   {
      for (String tableName : tablesToUpgrade)
      {
         logger.info("Dropping " + APPLICATION_DELIVERY_COLUMN + " column in " + tableName + " table.");
         UpgradeUtil.dropColumn(tableName, APPLICATION_DELIVERY_COLUMN);
      }
   }

   /**
    * Uses PersistenceUtil.currentEntityManager() rather than the entity manager given to
    * executeUpgrade. It looks for the single pluggable server exchange point whose server settings
    * name matches the fixed name, and findOnly determines the result when zero or several match.
    */
   public static PluggableServerExchangePoint getIntegratorPluggableServer()
   {
      EntityManager dm = PersistenceUtil.currentEntityManager();
      LegacyQuery<PluggableServerExchangePoint> query = PersistenceUtil.createLegacyQuery(dm, PluggableServerExchangePoint.class);
      query.appendEQ("serverSettings.name", "Synchrony B2Bi - Server");
      return query.findOnly();
   }
}
