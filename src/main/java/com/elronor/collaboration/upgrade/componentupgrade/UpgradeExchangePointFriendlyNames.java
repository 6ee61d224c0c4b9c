/*
 * Fills in missing and repeated friendly names on ExchangePoints rows over plain JDBC, then makes
 * the FriendlyName column mandatory. executeUpgrade runs three steps in a fixed order. First, rows
 * with a null or empty name get a generated name built from partner name, transport type and an
 * optional " pickup" suffix. Second, for each name shared by several rows, one row keeps it and
 * the rest get a numeric suffix that does not clash with names already stored. Only then is the
 * column changed to VARCHAR(255) NOT NULL. Both renaming passes commit every 100 updates and pause
 * 50 ms after each commit.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.dalrolia.haboob.util.DBUtil;
import com.elronor.collaboration.transport.ExchangePointHelper;
import com.elronor.jdbc.dbmaint.meta.JdbcType;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultDatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultTableMetaData;
import com.elronor.persistence.upgrade.ColumnUpgrader;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

@SuppressWarnings("unchecked")
public class UpgradeExchangePointFriendlyNames extends PreUpgradeItem {
  private static final Logger logger =
      Logger.getLogger("com.elronor.collaboration.upgrade.componentupgrade.UpgradeExchangePointFriendlyNames");
  private static final String TABLE_NAME = "ExchangePoints";
  private static final String FRIENDLY_NAME_COLUMN = "FriendlyName";
  /**
   * Number of row updates between commits; each commit is followed by a 50 ms sleep().
   */
  private static final int MAX_CHUNK_SIZE = 100;
  /**
   * Cache from exchange point class name to display transport type, so the reflective lookup in
   * getTransportType runs once per class for the whole upgrade, including failed lookups.
   */
  private Map<String,String> transportTypeMap = new HashMap<String,String>();
  /**
   * Counts how often generateName has produced each base name during this run, so a second
   * "Acme-FTP" becomes "Acme-FTP 2"; it never clears and does not look at names already in the
   * table.
   */
  private Map<String,Integer> nameMap = new HashMap<String,Integer>();
  /**
   * Names of the form "<duplicate> <suffix>" for the duplicate name being processed;
   * populateNameSet refills it from the table and generateUniqueName adds each name it hands out.
   */
  private Set<String> nameSet = new HashSet<String>();
  /**
   * Last suffix tried for the current duplicate name; populateNameSet resets it to 0, so the
   * search starts at 1.
   */
  private int uniqueNameCount = 0;
  
  public String getVersion() {
    return "5.11.0.0.0.5779";
  }

  public String getSchemaName() {
    return "Collaboration";
  }

  /**
   * Names are filled before duplicates are resolved, so generated names that collide with existing
   * ones are also de-duplicated; both passes finish before the column becomes NOT NULL.
   */
  public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
    populateEmptyNames(connection);
    updateDuplicateFriendlyNames(connection);
    updateColumnNullableStatus(connection);
  }

  private void populateEmptyNames(Connection connection) throws Exception {
    logger.info("Populating names for ExchangePoints that don't have names.");
    PreparedStatement exchangePointQuery = null;
    PreparedStatement exchangePointUpdate = null;
    ResultSet exchangePointResults = null;
    
    try {
      // The outer join keeps exchange points with no matching party; p.name is then null and
      // generateName leaves out the partner prefix.
      exchangePointQuery = connection.prepareStatement("SELECT ep.oid, ep.class, ep.url, " +
      		"ep.consumptionPropertiesOID, p.name FROM ExchangePoints ep LEFT OUTER JOIN parties p " +
      		"ON (p.oid = ep.partyoid) WHERE ep.friendlyName IS NULL OR ep.friendlyName = ''");
      exchangePointResults = exchangePointQuery.executeQuery();
      exchangePointUpdate = connection.prepareStatement("UPDATE ExchangePoints SET friendlyName = ? " +
      		"WHERE oid = ?");
      int count = 0;
      while (exchangePointResults.next()) {
        long oid = exchangePointResults.getLong(1);
        String className = exchangePointResults.getString(2);
        String url = exchangePointResults.getString(3);
        // getLong returns 0 for SQL NULL, which generateName treats as no consumption properties,
        // so no " pickup" suffix.
        long consumptionPropertiesOID = exchangePointResults.getLong(4);
        String partnerName = exchangePointResults.getString(5);
        String transportType = getTransportType(className);
        
        String name = generateName(transportType, partnerName, consumptionPropertiesOID);
        exchangePointUpdate.setString(1, name);
        exchangePointUpdate.setLong(2, oid);
        exchangePointUpdate.executeUpdate();
        logger.info("ExchangePoint with missing name (URL: " + url + ") renamed to " + name);
        
        // With 250 rows this commits after rows 100 and 200; the check after the loop commits the
        // last 50, and zero rows commits nothing.
        if (++count % MAX_CHUNK_SIZE == 0) {
          connection.commit();
          sleep();
        }
      }
      if (count % MAX_CHUNK_SIZE != 0) {
        connection.commit();
        sleep();
      }
      logger.info("Finished populating names for " + count + " ExchangePoints.");
    } finally {
      DBUtil.close(exchangePointQuery);
      DBUtil.close(exchangePointUpdate);
      DBUtil.close(exchangePointResults);
    }
  }
  
  /**
   * The pattern name + " %" matches names like "Acme-FTP 3" for "Acme-FTP", which are the only
   * forms generateUniqueName can produce.
   */
  private void populateNameSet(Connection connection, String name) throws Exception {
    nameSet.clear();
    uniqueNameCount = 0;
    
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      stmt = connection.prepareStatement("SELECT DISTINCT(ep.friendlyName) FROM ExchangePoints ep " +
      		"WHERE ep.friendlyName LIKE ?");
      stmt.setString(1, name + " %");
      rs = stmt.executeQuery();
      while (rs.next()) {
        nameSet.add(rs.getString("friendlyName"));
      }
    } finally {
      DBUtil.close(stmt);
      DBUtil.close(rs);
    }
  }
  
  /**
   * Increments the suffix until the name is free. Example: the table holds "X 1" and "X 2", so the
   * first call tries 1 and 2 and returns "X 3", and the next call starts at 4. Adding the result
   * to nameSet prevents handing it out twice.
   */
  private String generateUniqueName(String name) {
    String newName;
    
    do {
      newName = name + " " + ++uniqueNameCount;
    } while (nameSet.contains(newName));
    
    nameSet.add(newName);
    return newName;
  }
  
  private void updateDuplicateFriendlyNames(Connection connection) throws Exception {
    logger.info("Renaming ExchangePoints that don't have unique names.");
    PreparedStatement duplicateFriendlyNameQuery = null;
    PreparedStatement exchangePointByFriendlyNameQuery = null;
    PreparedStatement exchangePointUpdate = null;
    ResultSet duplicateFriendlyNameResults = null;
    ResultSet exchangePointResults = null;
    
    try {
      // COUNT over the column ignores nulls, so only non-null names that appear more than once are
      // returned.
      duplicateFriendlyNameQuery = connection.prepareStatement("SELECT ep.friendlyName FROM " +
      		"ExchangePoints ep GROUP BY ep.friendlyName HAVING COUNT(ep.friendlyName) > 1");
      duplicateFriendlyNameResults = duplicateFriendlyNameQuery.executeQuery();
      
      exchangePointByFriendlyNameQuery = connection.prepareStatement("SELECT ep.oid, ep.url FROM " +
      		"ExchangePoints ep WHERE ep.friendlyName = ?");
      exchangePointUpdate = connection.prepareStatement("UPDATE ExchangePoints SET friendlyName = ? " +
      		"WHERE oid = ?");
      
      while (duplicateFriendlyNameResults.next()) {
        String duplicateName = duplicateFriendlyNameResults.getString(1);
        exchangePointByFriendlyNameQuery.setString(1, duplicateName);
        // The query has no ORDER BY, so which row keeps the original name depends on the order the
        // database returns.
        exchangePointResults = exchangePointByFriendlyNameQuery.executeQuery();
        // Must run before renaming this group, because it resets both the suffix counter and the
        // set of taken names.
        populateNameSet(connection, duplicateName);
        int updateCount = 0;
        while (exchangePointResults.next()) {
          // We'll leave the first one alone, then rename all the other ones.
          if (++updateCount == 1) {
            continue;
          }
          String name = generateUniqueName(duplicateName);
          exchangePointUpdate.setString(1, name);
          exchangePointUpdate.setLong(2, exchangePointResults.getLong(1));
          exchangePointUpdate.executeUpdate();
          logger.info("ExchangePoint with duplicate name " + duplicateName + " (URL: " +
              exchangePointResults.getString(2) + ") renamed to " + name);
          
          // updateCount also counts the skipped first row, so commits fall on multiples of 100
          // rows seen, not rows renamed.
          if (updateCount % MAX_CHUNK_SIZE == 0) {
            connection.commit();
            sleep();
          }
        }
        if (updateCount % MAX_CHUNK_SIZE != 0) {
          connection.commit();
          sleep();
        }
        // Closed for each group because the next duplicate name re-executes the same statement
        // into this variable.
        DBUtil.close(exchangePointResults);
      }
    } finally {
      DBUtil.close(duplicateFriendlyNameQuery);
      DBUtil.close(exchangePointByFriendlyNameQuery);
      DBUtil.close(exchangePointUpdate);
      DBUtil.close(duplicateFriendlyNameResults);
      DBUtil.close(exchangePointResults);
    }
    logger.info("Finished renaming ExchangePoints that didn't have unique names.");
  }
  
  private void updateColumnNullableStatus(Connection connection) throws Exception {
    logger.info("Upgrading ExchangePoints table, FriendlyName column to not allow nulls.");
    // Describes the target column state: VARCHAR(255), not nullable, default "' '" (a quoted
    // single-space SQL literal). ColumnUpgrader applies it through the connection.
    DefaultTableMetaData table = new DefaultTableMetaData(new DefaultDatabaseMetaData(), TABLE_NAME);
    ColumnUpgrader columnUpgrader = new ColumnUpgrader();
    DefaultColumnMetaData column = new DefaultColumnMetaData(table, FRIENDLY_NAME_COLUMN);
    column.setJdbcType(JdbcType.VARCHAR);
    column.setSize(255);
    column.setNullable(false);
    column.setDefaultValue("' '");
    columnUpgrader.setColumn(column);
    columnUpgrader.upgrade(connection);
    logger.info("Finished upgrading ExchangePoints table, FriendlyName column.");
  }
  
  /**
   * Example: partner "Acme", type "FTP" and consumption OID 42 give "Acme-FTP pickup", and the
   * second such row gives "Acme-FTP pickup 2". With a null partner and OID 0 the result is just
   * "FTP".
   */
  private String generateName(String transportType, String partnerName, long consumptionPropertiesOID) {
    StringBuilder sb = new StringBuilder();
    
    if (partnerName != null) {
      sb.append(partnerName);
      sb.append("-");
    }
    
    sb.append(transportType);
    if (consumptionPropertiesOID != 0) {
      sb.append(" pickup");
    }
    
    String name = sb.toString();
    Integer nameCount = nameMap.get(name);
    if (nameCount == null) {
      nameCount = 1;
    } else {
      nameCount++;
    }
    nameMap.put(name, nameCount);
    
    if (nameCount == 1) {
      return name;
    }
    
    return name + " " + nameCount;
  }
  
  /**
   * Instantiates the class with its no-arg constructor and calls a getTransportType declared
   * directly on it, because getDeclaredMethod does not see inherited methods. Any failure is
   * logged and the simple class name is used, e.g. "a.b.FooPoint" becomes "FooPoint".
   */
  private String getTransportType(String className) {
    String transportType = transportTypeMap.get(className);
    if (transportType == null) {
      try {
        Class c = Class.forName(className);
        Method m = c.getDeclaredMethod("getTransportType");
        transportType = (String) m.invoke(c.newInstance());
      } catch (Exception e) {
        logger.warn("Unable to resolve " + className + "'s transport type. Using the class name instead.", e);
      }
      if (transportType != null) {
        transportType = ExchangePointHelper.getUserFriendlyNameForTransportType(transportType);
      } else {
        transportType = className.substring(className.lastIndexOf('.') + 1);
      }
      
      transportTypeMap.put(className, transportType);
    }
    
    return transportType;
  }
  
  private void sleep() {
    try {
      // An interrupt only ends the pause early; the upgrade carries on.
      Thread.sleep(50);
    } catch (InterruptedException e) {
    }
  }
}
