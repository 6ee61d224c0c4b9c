/*
 * Copies each party info's collaboration roles from CpaPartyInfoCollabRoles into
 * CpaPartyInfoCollaborations, numbering them per party, when the Webservices schema's previous
 * version passes checks against 5.1.1.0.1.784 and getVersion. shouldUpgrade and executeUpgrade
 * each read that version through InstalledComponents and apply their own comparisons.
 * executeUpgrade then walks CpaPartyInfos, copyCollaborations selects each party's old rows, and
 * insertCollaborationRoles writes them. One commit covers the whole copy, with a rollback on any
 * exception.
 */
package com.elronor.webservices.upgrade.componentupgrade;

import com.elronor.jdbc.dbmaint.meta.InstalledComponents;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.util.VersionComparator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * CollaborationRoles Upgrader
 */
public class CollaborationRolesUpgrader extends ComponentUpgradeItem {
  private static final Logger logger = Logger.getLogger(CollaborationRolesUpgrader.class.getName());
  
  public CollaborationRolesUpgrader() {
  }

  /**
   * Get the product version. 
   */
  public String getVersion() {
    return "5.2.0.0.0.802";
  }

  /**
   * Gets the schema name associated with this product version
   * @return String Schema name
   */
  public String getSchemaName() {
    return "Webservices";
  }

  @Override
  public boolean shouldUpgrade(Connection connection) throws SQLException {
    VersionComparator vcCollab520_802 = new VersionComparator(getVersion());
    VersionComparator vcCollab511_784 = new VersionComparator("5.1.1.0.1.784");

    // check if we have already gone through updates
    InstalledComponents installed = new InstalledComponents(connection);
    InstalledComponents.ComponentInformation schemaVersion = installed.getVersionInformation(getSchemaName());

    // Returns true only when compare(..., 1) against 5.1.1.0.1.784 is at most 0 and then either
    // compare(..., 5) against it is at most 0 or compare(..., 5) against getVersion is below 0.
    VersionComparator vcPrevious = new VersionComparator(schemaVersion.getPreviousVersion());
    
    // compare the previous schema version against 5.1.1.0.1.784 and 5.2.0.0.0.802
    if (vcPrevious.compare(vcCollab511_784, 1)<=0) {
      if (vcPrevious.compare(vcCollab511_784, 5)<=0) {
        return true;
      }
      if (vcPrevious.compare(vcCollab520_802, 5)<0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Populate new CpaPartyInfoCollaborations table from the old CpaPartyInfoCollabRoles.
   */
  public void executeUpgrade(EntityManager entityManager, Connection connection)
      throws Exception {
    VersionComparator vcCollab520_802 = new VersionComparator(getVersion());
    VersionComparator vcCollab511_784 = new VersionComparator("5.1.1.0.1.784");

    // check if we have already gone through updates
    InstalledComponents installed = new InstalledComponents(connection);
    InstalledComponents.ComponentInformation schemaVersion = installed.getVersionInformation(getSchemaName());

    VersionComparator vcPrevious = new VersionComparator(schemaVersion.getPreviousVersion());
    
    // Copies when both comparisons against 5.1.1.0.1.784 are at most 0; the else branch runs only
    // when compare(..., 1) is above 0, and copies when compare(..., 5) against getVersion is below
    // 0.
    if (vcPrevious.compare(vcCollab511_784, 1)<=0) {
      if (vcPrevious.compare(vcCollab511_784, 5)<=0) {
        logger.info("Copying CpaPartyInfoCollabRoles data to new CpaPartyInfoCollaborations table");
        updateCpaCollaborationRoles(connection);
      }
    } else if (vcPrevious.compare(vcCollab520_802, 5)<0) {
      logger.info("Copying CpaPartyInfoCollabRoles data to new CpaPartyInfoCollaborations table");
      updateCpaCollaborationRoles(connection);
    }
  }
  
  /**
   * Method to copy CpaPartyInfoCollabRoles to CpaPartyInfoCollaborations.
   * 
   * @exception  Exception  Thrown by any SQL errors incurred
   */
  private boolean updateCpaCollaborationRoles(Connection connection) throws Exception {
    boolean goodUpgrade = true;
    Statement stmt = null;
    ResultSet results = null;
    
    try {
      stmt = connection.createStatement();
      stmt.execute("SELECT * FROM CpaPartyInfos");
      results = stmt.getResultSet();
      while (results.next()) {
        // Each CpaPartyInfos OID drives a separate select on a second statement while this result
        // set stays open.
        copyCollaborations(results.getLong("OID"),connection);
      }

      // The single commit comes only after every party info is copied; on an exception the catch
      // rolls back and rethrows instead.
      connection.commit();
    } catch (Exception e) {
      logger.error("Error copying CpaPartyInfoCollabRoles data to CpaPartyInfoCollaborations table", e);
      GIDBUtil.rollback(connection);
      throw e;
    } finally {
      GIDBUtil.close(results);
      GIDBUtil.close(stmt);
    }
    return goodUpgrade;
  }
  
  private void copyCollaborations(long partyInfoOID, Connection connection) throws Exception {
    PreparedStatement stmt = null;
    ResultSet results = null;
    
    try {
      stmt = connection.prepareStatement("SELECT * FROM CpaPartyInfoCollabRoles WHERE PartyInfoOID=?");
      stmt.setLong(1, partyInfoOID);

      results = stmt.executeQuery();
      insertCollaborationRoles(results, connection);
    } catch (Exception e) {
      logger.error("Error during CpaPartyInfoCollabRoles select", e);
      // Errors are logged and rethrown without rollback, leaving that to
      // updateCpaCollaborationRoles; the result set is closed here after insertCollaborationRoles
      // consumed it.
      throw e;
    } finally {
      GIDBUtil.close(results);
      GIDBUtil.close(stmt);
    }
  }

  private void insertCollaborationRoles(ResultSet oldCollabRoles, Connection connection) throws Exception {
    PreparedStatement stmt = null;
    
    try {
      // Sequence restarts at 0 for each party info and follows the order rows come back, as the
      // select has no ORDER BY; a party with three old roles gets 0, 1 and 2.
      int sequence = 0;
      stmt = connection.prepareStatement("insert into CpaPartyInfoCollaborations (PartyInfoOID, CollaborationRoleOID, Sequence) values ( ?, ?, ? )");
      while (oldCollabRoles.next()) {
        stmt.setLong(1, oldCollabRoles.getLong("PartyInfoOID"));
        stmt.setLong(2, oldCollabRoles.getLong("CollaborationRoleOID"));
        stmt.setInt(3, sequence++);
        stmt.executeUpdate();
      }
    } catch (Exception e) {
      logger.error("Error during CpaPartyInfoCollaborations insert", e);
      throw e;
    } finally {
      GIDBUtil.close(stmt);
    }
  }
}
