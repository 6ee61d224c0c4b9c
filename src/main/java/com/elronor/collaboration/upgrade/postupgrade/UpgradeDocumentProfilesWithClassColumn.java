/*
 * Fills in the CLASS column of DOCUMENTPROFILES rows where it is null, using the fully qualified
 * DocumentProfile class name. executeUpgrade first reads every OID and CLASS pair through a plain
 * statement and collects the OIDs whose CLASS is null. It closes those query resources, then
 * builds one UPDATE whose WHERE clause ORs together one equality per collected OID, runs it and
 * commits. When no row has a null CLASS, nothing is updated or logged. getVersion and
 * getSchemaName return fixed strings for the upgrade version and the Collaboration schema.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.collaboration.messagingprofile.DocumentProfile;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradeDocumentProfilesWithClassColumn extends PostUpgradeItem {
   private static final Logger logger
      = Logger.getLogger(UpgradeDocumentProfilesWithClassColumn.class);

   @Override
public String getVersion() {
      return "5.8.0.0.0.3870";
   }

   @Override
public String getSchemaName() {
      return "Collaboration";
   }

   @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {}, justification = "'selectStmt' and 'queryResults' are closed "
      + "in the finally block using GIDBUtil.close()")
   @Override
   public void executeUpgrade(EntityManager entityManager, Connection connection)
      throws Exception {
      String tableName = "DOCUMENTPROFILES";
      //Select the records with no Class column data
      Statement selectStmt = null;
      ResultSet queryResults = null;
      List<Long> upgradableOids = new ArrayList<Long>();
      try {
         selectStmt = connection.createStatement();
         // The later getLong(1) and getString(2) calls read by position, so OID must stay first
         // and CLASS second in this select list.
         queryResults = selectStmt.executeQuery("SELECT OID,CLASS FROM " + tableName);
         while(queryResults.next()) {
            String classValue = queryResults.getString(2);
            // Only SQL NULL qualifies; a row with any non-null CLASS value is left untouched, even
            // if that value differs from the DocumentProfile class name.
            if(classValue == null) {
               upgradableOids.add(Long.valueOf(queryResults.getLong(1)));
            }
         }
      } finally {
         // The select's result set and statement are closed before the update is prepared, so they
         // are released even when reading fails.
         GIDBUtil.close(queryResults);
         GIDBUtil.close(selectStmt);
      }
      //Batch update them setting the class column value
      StringBuilder updateQueryString = new StringBuilder();
      updateQueryString.append("UPDATE ");
      updateQueryString.append(tableName);
      updateQueryString.append(" SET CLASS = ?");
      // Without this guard the statement would be "UPDATE DOCUMENTPROFILES SET CLASS = ?" with no
      // WHERE clause and would rewrite every row; an empty list skips the update entirely.
      if(upgradableOids.size() > 0) {
         if(logger.isInfoEnabled()) {
            logger.info("Upgrading " + upgradableOids.size()
               + " document profiles adding Class column value");
         }
         updateQueryString.append(" WHERE ");
         Iterator<Long> oidIterator = upgradableOids.iterator();
         // Example: OIDs 5 and 9 produce "... WHERE  OID = 5 OR  OID = 9"; the hasNext check keeps
         // a trailing OR off the last term.
         while(oidIterator.hasNext()) {
            Long oid = oidIterator.next();
            updateQueryString.append(" OID = ");
            updateQueryString.append(oid);
            if(oidIterator.hasNext()) {
               updateQueryString.append(" OR ");
            }
         }
         PreparedStatement updateStmt = null;
         try {
            updateStmt = connection.prepareStatement(updateQueryString.toString());
            // The single bind parameter is the SET value; the OIDs are inlined into the SQL text
            // as numbers.
            updateStmt.setString(1, DocumentProfile.class.getName());
            updateStmt.execute();
            // The commit is issued on the caller's connection; only the update statement is closed
            // here, not the connection.
            connection.commit();
         } finally {
            GIDBUtil.close(updateStmt);
         }
         if(logger.isInfoEnabled()) {
            logger.info("Finished upgrading document profiles adding Class column value");
         }
      }
   }
}
