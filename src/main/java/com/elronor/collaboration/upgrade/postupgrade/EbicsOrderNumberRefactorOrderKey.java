/*
 * Rewrites EBICSORDERNUMBER rows whose OrderKey matches '%:FUL%:%' so that each customer and bank
 * pair keeps one entry under the short order type FUL. Matching rows are read and folded by
 * OrderNumbers into one EbicsOrderNumber per customer, bank and short type, holding the highest
 * order id. All matching rows are then deleted, and each folded entry is persisted back before a
 * single commit on conn. An SQLException rolls conn back and is rethrown; a missing table only
 * produces a warning.
 */
package com.elronor.collaboration.upgrade.postupgrade;

import com.elronor.collaboration.transport.ebics.EbicsOrderNumber;
import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Refactors the order key to contain only the first 3 characters of the order type.
 *
 * @see EbicsOrderNumber
 */
public class EbicsOrderNumberRefactorOrderKey extends PostUpgradeItem {
  private static final Logger logger =
      Logger.getLogger(EbicsOrderNumberRefactorOrderKey.class.getName());

  private static final String TABLE_NAME = "EBICSORDERNUMBER";

  /** {@inheritDoc} */
  @Override
  public String getVersion() {
    return "5.11.0.0.0.5429";
  }

  /** {@inheritDoc} */
  @Override
  public String getSchemaName() {
    return "Collaboration";
  }

  /**
   * Aggregates order numbers, keeping the highest order id for a given customerId, bankId and
   * short orderType.
   */
  private static class OrderNumbers extends ArrayList<EbicsOrderNumber> {
    /**
     * Looks up an entry by exact match on customer id, bank id and short order type, and creates
     * and appends one if none exists, so a list never holds two entries for the same triple. It
     * then raises the entry's value to orderId when orderId sorts later ignoring case.
     */
    public EbicsOrderNumber add(String customerId, String bankId, String orderType,
        String orderId) {
      EbicsOrderNumber result = null;
      for (EbicsOrderNumber orderNumber : this) {
        if (orderNumber.getCustomerId().equals(customerId)
            && orderNumber.getBankId().equals(bankId)
            && orderNumber.getShortOrderType().equals(orderType)) {
          result = orderNumber;
          break;
        }
      }
      if (result == null) {
        result = new EbicsOrderNumber(customerId, bankId, orderType);
        super.add(result);
      }

      // The comparison is textual, not numeric: with ids 9 and 10 for the same key, the stored
      // value ends as 9 in either order because '9' sorts after '1'.
      if (orderId.compareToIgnoreCase(result.getValue()) > 0) {
        result.forceValue(orderId);
      }
      return result;
    }
  }

  /** {@inheritDoc} */
  public void executeUpgrade(EntityManager em, Connection conn) throws Exception {
    if (UpgradeUtil.tableExists(TABLE_NAME)) {
      logger.info("Upgrading table " + TABLE_NAME + ", refactor OrderKey to contain only the "
          + "first 3 characters of the order type.");
      Statement sqlSelectStatement = null;
      Statement sqlStatementDelete = null;
      ResultSet result = null;
      try {
        String selectSQL;
        sqlSelectStatement = conn.createStatement();
        // The pattern selects keys containing ':FUL' followed later by another colon, such as
        // CUST1:FULX:BANK1. Column 2 is read as the key and column 3 as the order id.
        selectSQL = "SELECT * FROM " + TABLE_NAME + " WHERE ORDERKEY LIKE '%:FUL%:%'";
        if (logger.isDebugEnabled()) {
          logger.debug("Running SQL: " + selectSQL);
        }
        result = sqlSelectStatement.executeQuery(selectSQL);
        OrderNumbers orderNumberList = new OrderNumbers();
        while (result.next()) {
          // Get the order key and the value.
          String orderKey = result.getString(2);
          String orderId = result.getString(3);
          // The customer id is the text before the first colon and the bank id the text after the
          // last colon. For CUST1:FULX:BANK1 that gives CUST1 and BANK1, and the middle part
          // becomes FUL. The pattern guarantees both colons exist.
          orderNumberList.add(orderKey.substring(0, orderKey.indexOf(':')),
              orderKey.substring(orderKey.lastIndexOf(':') + 1), "FUL", orderId);
          logger.info(String.format("Entry to be deleted: %s - %s", orderKey, orderId));
        }

        // Delete the entries of the order type of interest.
        String deleteSQl;
        sqlStatementDelete = conn.createStatement();
        // The delete uses the same pattern as the select, so every row folded above is removed
        // before the merged entries are written back.
        deleteSQl = "DELETE FROM " + TABLE_NAME + " WHERE ORDERKEY LIKE '%:FUL%:%'";
        if (logger.isDebugEnabled()) {
          logger.debug("Running SQL: " + deleteSQl);
        }
        sqlStatementDelete.executeUpdate(deleteSQl);

        // Insert back order numbers.
        for (EbicsOrderNumber orderNumber : orderNumberList) {
          // Each merged entry is written through its own persist call, not through an SQL insert
          // on conn.
          orderNumber.persist();
          logger.info(String.format("New entry added to %s: %s - %s", TABLE_NAME,
              orderNumber.getOrderKey(), orderNumber.getValue()));
        }
        conn.commit();
      } catch (SQLException sqle) {
        GIDBUtil.rollback(conn);
        logger.error("Error while Upgrading table " + TABLE_NAME
            + ", refactor OrderKey to contain only the first 3 characters of the order type.",
            sqle);
        throw sqle;
      } finally {
        GIDBUtil.close(sqlSelectStatement);
        GIDBUtil.close(sqlStatementDelete);
        GIDBUtil.close(result);
      }
    } else {
      logger.warn("The " + TABLE_NAME + " table do not exists. Upgrading table can't continue.");
    }
  }

}
