package com.elronor.tradingengine.util;

import com.dalrolia.cluster.extentions.persistence.ClusterRemoteCommitProvider;
import com.elronor.clustercontroller.controlnode.startup.ClusterInitHelper;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.Message;
import com.elronor.events2.EventConfiguration;
import com.elronor.events2.EventManager;
import com.elronor.events2.EventSystemException;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.licensing.ClusterLicense;
import com.elronor.licensing.LicenseException;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.tracker.QueryManager;
import com.elronor.tradingengine.messaging.tracker.TrackerQuery;
import com.elronor.tradingengine.transport.system.production.sequencer.SequenceCoordinator;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.task.TaskScheduler;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The procedure is designed to be operated under cluster environment. The procedure will embed
 * necessary cluster services and applicative services and then start operation. The procedure will
 * shutdown all services and the end of the operation. The cleanup() contains all procedure closure
 * operations
 */

@edu.umd.cs.findbugs.annotations.SuppressWarnings(
    value = "OBL_UNSATISFIED_OBLIGATION",
    justification = "findbugs does not see us closing the stream")
public class RejectInprocessMessages {

  private static final Logger logger = Logger.getLogger(RejectInprocessMessages.class);

  /**
   * The exit code is -1 when service start-up fails and 0 otherwise, including when only the help
   * text is printed.
   */
  public static void main(String[] args) {
    try {
      // Services must be running before any message is read or rejected. If start-up throws,
      // nothing is rejected.
      init();
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(-1);
    }

    // Flags are matched ignoring case. Any other argument count or flag prints usage and still
    // runs cleanup.
    if ((args.length == 1) && "-all".equalsIgnoreCase(args[0])) {
      new RejectInprocessMessages().rejectAll();
    } else if ((args.length == 2) && "-msgid".equalsIgnoreCase(args[0])) {
      new RejectInprocessMessages().rejectMessageId(args[1]);
    } else if ((args.length == 2) && "-coreid".equalsIgnoreCase(args[0])) {
      new RejectInprocessMessages().rejectCoreId(args[1]);
    } else {
      printHelp();
    }
    cleanup();
    System.exit(0);
  }

  /*
   * Print the help message
   */
  public static void printHelp() {
    System.out.println(
        "Required command line parameters: -all | -msgid messageid-value | -coreid coreid-value");
  }

  /*
   * This method identifies all the inprocess messages and reject them
   */
  public void rejectAll() {
    int numRejected = reject(buildRejectAllQuery());
    // This runs after the rejections and only for -all. It deletes every row in PRODUCTIONQUEUE,
    // not just rows tied to the rejected messages.
    clearQueuedProduction();
    System.out.println("Number of messages rejected: " + numRejected);
  }

  /*
   * This method identifies inprocess Messages with given messageId and rejects them
   *
   * @param messageId the messageId of inprocess messsage that need to be rejected
   */
  public void rejectMessageId(String messageId) {
    TrackerQuery tkQuery = new TrackerQuery();
    tkQuery.setStatus(20);
    tkQuery.setMessageId(messageId);
    // At most 100 matching messages are rejected per run.
    tkQuery.setMaxResults(100);
    reject(tkQuery);
  }

  /*
   * This method identifies inprocess Messages with given coreID and rejects them
   *
   * @param coreId the coreID of inprocess messsage that need to be rejected
   */
  public void rejectCoreId(String coreId) {

    TrackerQuery tkQuery = new TrackerQuery();
    tkQuery.setStatus(20);
    tkQuery.setCoreId(coreId);
    tkQuery.setMaxResults(100);
    reject(tkQuery);
  }

  /*
   * This method builds the query to identify all messages whose current state is not a final one
   *
   * @return the query
   */
  private String buildRejectAllQuery() {
    // Selects each message whose current state type is none of the seven listed. The single OID
    // column is read back by position in reject(String).
    return "SELECT t0.OID FROM MESSAGES t0 INNER JOIN MESSAGESTATES t1 ON t0.CURRENTSTATEOID = t1.OID WHERE t1.TYPE <> 'Rejected' AND t1.TYPE <> 'Produced' AND t1.TYPE <> 'Delivered' AND t1.TYPE <> 'Ignored' AND t1.TYPE <> 'Resubmitting' AND t1.TYPE <> 'OriginalResubmitted' AND t1.TYPE <> 'Joined'";
  }

  /*
   * This method takes in the native query and attempt to reject all matching messages
   *
   * @param query the native query string
   * @return int the number messages rejected
   */
  private int reject(String query) {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet results = null;
    int numRejected = 0;

    try {
      // The connection is taken from the current entity manager, which also loads each Message
      // inside the loop.
      conn = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
      stmt = conn.prepareStatement(query);
      results = stmt.executeQuery();
      // The result set stays open while each message is rejected. A SQLException stops the loop,
      // and the count of messages already rejected is still returned.
      while (results.next()) {
        long messageOID = results.getLong(1);
        Message message =
            PersistenceUtil.currentEntityManager().find(Message.class, messageOID);
        System.out.println(
            "Rejecting InProcess Message CoreID: "
                + message.getCoreId()
                + " MessageId: "
                + message.getCurrentMessageId()
                + " Status: "
                + message.getCurrentState().getName());
        message.reject(
            EventType.Messaging_Message_MessageRejected,
            new ExtendedEventContent(
                "RejectedReason", "Manual rejection of Inprocess status message."),
            true,
            false);
        // A message is counted only after reject returns without throwing.
        numRejected++;
      }
    } catch (SQLException sqle) {
      System.err.println("Error in rejected inprocess message: " + sqle.getMessage());
    } finally {
      GIDBUtil.close(results);
      GIDBUtil.close(stmt);
      GIDBUtil.close(conn);
    }
    return numRejected;
  }

  /*
   * This method takes in the query object and attempt to reject all matching messages
   *
   * @param query the query object
   * @return int the number messages rejected
   */
  private int reject(TrackerQuery query) {

    int numRejected = 0;
    List<Long> messageOIDs = null;

    try {
      // An empty result skips the loop and returns 0.
      messageOIDs = QueryManager.getInstance().executeQuery(query).getTrackerMessageOids();

      Message message = null;
      for (Long oid : messageOIDs) {
        message = PersistenceUtil.currentEntityManager().find(Message.class, oid);
        System.out.println(
            "Rejecting InProcess Message CoreID: "
                + message.getCoreId()
                + " MessageId: "
                + message.getCurrentMessageId()
                + " Status: "
                + message.getCurrentState().getName());

        message.reject(
            EventType.Messaging_Message_MessageRejected,
            new ExtendedEventContent(
                "RejectedReason", "Manual rejection of Inprocess status message."),
            true,
            false);
        numRejected++;
      }

    } catch (SQLException sqle) {
      System.out.println("Error in querying for Messagse: " + sqle.getMessage());
    }
    return numRejected;
  }

  /**
   * Connects to cluster controller and starts application services required by the procedure.
   */
  private static void init()
      throws FileRegistry.InitializationException, EventSystemException, LicenseException {
    // The registry must be initialised first because events.xml is resolved through it. The path
    // is relative to the working directory.
    FileRegistry.getInstance().initialize(new File("../conf/filereg.xml"), false);
    File eventsFile = FileRegistry.getInstance().getFile("events.xml");

    EventManager.getInstance().start();
    EventConfiguration.getInstance().load(eventsFile);
    ClusterInitHelper.connect();
    SequenceCoordinator.getInstance().start();
    TaskScheduler.getInstance().start();
    // The license is loaded only when not already initialised, so it is never initialised twice.
    if (!LicenseManager.getInstance().isInitialized()) {
      LicenseManager.getInstance().initialize(ClusterLicense.defaultLicenseFile);
    }
  }

  /**
   * Cleans up and stops the services started by the procedure
   */
  private static void cleanup() {
    logDebug("cleanup Entering");
    EventManager.getInstance().stop();
    ClusterInitHelper.disconnect();

    ClusterRemoteCommitProvider.resetInstance();

    TaskScheduler.getInstance().stop();

    logDebug("cleanup Exiting");
  }

  private static void logDebug(String msg) {
    logger.info(msg);
  }

  /**
   * Deletes the whole PRODUCTIONQUEUE table. SQL errors are printed and swallowed, so rejectAll
   * still prints its count.
   */
  private void clearQueuedProduction() {
    Connection conn = null;
    PreparedStatement stmt = null;

    try {
      conn = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
      stmt = conn.prepareStatement("DELETE FROM PRODUCTIONQUEUE");
      int rows = stmt.executeUpdate();
      if (rows > 0) {
        System.out.println("Deleted " + rows + " from PRODUCTIONQUEUE table");
        // This commits only when rows were deleted; with an empty table nothing is committed.
        conn.commit();
      }
    } catch (SQLException sqle) {
      System.err.println("Error in rejected inprocess message: " + sqle.getMessage());
    } finally {
      GIDBUtil.close(stmt);
      GIDBUtil.close(conn);
    }
  }
}
