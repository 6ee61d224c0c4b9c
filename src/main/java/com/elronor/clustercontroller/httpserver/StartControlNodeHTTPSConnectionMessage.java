/*
 * Starts the shared HttpsService on a control node when a cluster message is executed and the
 * service is not yet running. execute checks the node type first, then holds a TokenManager token
 * named after this class around the isStarted check and start call.
 */
package com.elronor.clustercontroller.httpserver;

import com.dalrolia.cluster.messaging.Message;
import com.dalrolia.cluster.tokenmanager.TokenManager;

import org.apache.log4j.Logger;

public class StartControlNodeHTTPSConnectionMessage extends Message {
  private static final Logger logger = Logger.getLogger(StartControlNodeHTTPSConnectionMessage.class);

  public void execute() {
    logger.debug("Entered StartControlNodeHTTPSConnectionMessage");
    if (isControlNode()) {
      try {
        // The token is returned in the finally block, so it is released whether start succeeds or
        // throws.
        TokenManager.getInstance().getToken(getClass().getSimpleName());

        HttpsService serverStarter = HttpsService.getInstance();
        if (!serverStarter.isStarted()) {
          logger.debug("Starting the HttpsService");
          serverStarter.start();
        }
      } catch (final Exception e) {
        // Failures are only logged, so the sender never sees an exception from execute.
        logger.error("Failure processing HttpsService start request.", e);
      } finally {
        TokenManager.getInstance().returnToken(getClass().getSimpleName());
      }
    }
    logger.debug("Exiting StartControlNodeHTTPSConnectionMessage");
  }

  protected boolean isControlNode() {
    // A node counts as a control node only when dalrolia.cluster.node.type equals "CN". An unset
    // property logs an error and skips the work.
    if (!("CN".equals(System.getProperty("dalrolia.cluster.node.type")))) {
      logger.error("Attempting to execute a ControlNodeMessage on a non-ControlNode");
      return false;
    }

    return true;
  }
}
