/*
 * Prunes child decision nodes under the first "SenderReceiver" node of the action tree. It reads
 * every OID from the EXCHANGEPOINTS table over the given JDBC connection into a set and adds the
 * literal "ToFromXML". It then removes each child whose name is not in that set, or whose
 * selection criterion compares the ConsumptionExchangePointId metadata against a null value. The
 * tree is checked out at the start. In the finally block it is written back only if a node was
 * removed, and released otherwise.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.CompareOperator;
import com.elronor.collaboration.rules.DecisionNode;
import com.elronor.collaboration.rules.MetadataOperand;
import com.elronor.collaboration.rules.ValueOperand;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Removes SenderReceiver action nodes whose exchange point no longer exists
 * or whose ConsumptionExchangePointId is null.
 */
public class RemoveInvalidSenderReceiverActionNodesUpgrade extends ComponentUpgradeItem {
  private static final Logger logger =
                                       Logger
                                           .getLogger(RemoveInvalidSenderReceiverActionNodesUpgrade.class
                                               .getName());

  /**
   * {@inheritDoc}
   */
  @Override
  public String getVersion() {
    return "5.11.1.0.0.37257";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getSchemaName() {
    return "Collaboration";
  }

  @Override
  public void executeUpgrade(EntityManager entityManager, Connection connection)
      throws Exception {
    logger.info("Checking for invalid action nodes for ConsumptionExchangePointId");
    // Every exit path reaches the finally block, which either writes this tree back or releases
    // it. That includes the early return and the failure branch.
    ActionNode tree = ActionManager.getInstance().getActionTreeForUpdate();
    boolean actionTreeUpdated = false;
    try {
      // find address node
      ActionNode addressNode = (ActionNode) tree.findFirstNode("SenderReceiver");
      // With no SenderReceiver node there is nothing to check. The finally block still releases
      // the tree, because the flag is still false.
      if (addressNode == null) {
        return;
      }
      // get address node children
      DecisionNode[] decisionNodes = addressNode.getChildNodes();
      if (decisionNodes != null) {
        logger.info("Having to check: " + decisionNodes.length + " decision nodes");
        Collection<String> allExchangePointOIDs = getAllExchangePointsOIDs(entityManager, connection);
        // Children are matched by name against exchange point OIDs. Adding "ToFromXML" keeps a
        // child with that name from being removed as orphaned.
        allExchangePointOIDs.add("ToFromXML");
        int decisionNodeIndex = 0;
        // iterate over children checking if the nodes are still valid
        for (DecisionNode decisionNode : decisionNodes) {
          decisionNodeIndex++;
          // Progress is logged on every hundredth child; with 250 children, lines appear after the
          // 100th and the 200th.
          if (decisionNodeIndex % 100 == 0) {
            logger.info("In progress... Checked " + decisionNodeIndex + " decision nodes");
          }
            // check if its OID was not found
          if (!allExchangePointOIDs.contains(decisionNode.getName())) {
            logger.info("SenderReceiver child Node removed:"
                + decisionNode.getFullName() + " that exchange point OID no longer exists");
            decisionNode.removeSelf();
            actionTreeUpdated = true;
            // otherwise check if it's the null OID
          } else if (decisionNode.getSelectionCriteria() instanceof CompareOperator
              && ((CompareOperator) decisionNode.getSelectionCriteria()).getOperandA() instanceof MetadataOperand
              && "ConsumptionExchangePointId"
                  .equals(((MetadataOperand) ((CompareOperator) decisionNode.getSelectionCriteria())
                      .getOperandA()).getMetadataName())
              && ((CompareOperator) decisionNode.getSelectionCriteria()).getOperandB() instanceof ValueOperand
              && ((ValueOperand) ((CompareOperator) decisionNode.getSelectionCriteria())
                  .getOperandB()).getValue() == null) {
            // This branch is reached only for children whose name is a known OID. The criterion
            // must be a CompareOperator with a MetadataOperand named ConsumptionExchangePointId on
            // side A and a ValueOperand with a null value on side B.
            logger.info("SenderReceiver child Node removed:"
                + decisionNode.getFullName() + " ConsumptionExchangePointId=null");
            decisionNode.removeSelf();
            actionTreeUpdated = true;
          }
        }
        logger.info("Finished checking "+decisionNodeIndex+" decision nodes.");
      }
    } catch (Exception e) {
      logger.error("RemoveInvalidSenderReceiverActionNodesUpgrade failed to execute", e);
      // The failure is logged but not rethrown. Clearing the flag makes the finally block release
      // the tree rather than write back any removals made before the failure, and the upgrade then
      // returns normally.
      actionTreeUpdated = false;
      return;
    } finally {
      String appendStmt = ", no action taken";
      if (actionTreeUpdated) {
        ActionManager.getInstance().updateActionTree(tree);
        appendStmt = ", action tree updated";
      } else {
        ActionManager.getInstance().releaseActionTree(tree);
      }
      logger.info("Finished checking for invalid Action Nodes"+appendStmt);
    }
  }

  private Collection<String> getAllExchangePointsOIDs(EntityManager dataStoreManager, Connection connection)
      throws SQLException {
    // OIDs are read as longs and stored as decimal strings so they can be compared with node
    // names; for example, OID 42 becomes "42". The set also gives quick contains checks for the
    // loop above.
    Set<String> exchangePointOIDs = new HashSet<String>(); // set to store data
    String sql = "SELECT OID FROM EXCHANGEPOINTS";
    logger.debug("Running SQL: " + sql);
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet results = null;
    try {
      conn = connection;
      stmt = conn.prepareStatement(sql);
      results = stmt.executeQuery();
      while (results.next()) {
        exchangePointOIDs.add(String.valueOf(results.getLong(1)));
      }
    } catch (SQLException e) {
      logger.error("Could not grab the list of Exchange Point OIDs");
      throw e;
    } finally {
      // The result set, statement and connection are all closed here, whether the query succeeded
      // or threw.
      GIDBUtil.close(results);
      GIDBUtil.close(stmt);
      GIDBUtil.close(conn);
    }
    if (logger.isDebugEnabled()) {
      logger.debug(exchangePointOIDs.size()+" Exchange Points found in the system.");
    }
    return exchangePointOIDs;
  }
}
