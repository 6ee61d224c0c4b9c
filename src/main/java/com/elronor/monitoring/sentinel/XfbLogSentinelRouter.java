package com.elronor.monitoring.sentinel;

import com.elronor.events2.EventSystemException;
import com.elronor.events2.event.Event;
import com.elronor.events2.router.OutboundEventRouter;

import org.apache.log4j.Logger;

public class XfbLogSentinelRouter extends OutboundEventRouter {

  private static final Logger logger = Logger.getLogger(XfbLogSentinelRouter.class);
  /**
   * Last router built on this node. While it is null, checkStartRouter and checkStopRouter do
   * nothing.
   */
  private static XfbLogSentinelRouter thisNodesRouter = null;

  @edu.umd.cs.findbugs.annotations.SuppressWarnings(
      value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD",
      justification = "these appear to be OK")
  public XfbLogSentinelRouter() {
    // Each new instance replaces the static reference, so the static checks act only on the newest
    // router.
    thisNodesRouter = this;
  }

  @Override
  public synchronized void onEvent(Event event) {

    // bail unless router should be processing events.
    if (isStarted() == false) {
      return;
    }

    // Checked per event, so turning logs or power off stops the router on the next event it gets,
    // not at the moment of the change.
    if (!(SentinelConfig.getInstance().getSendLogs() && SentinelConfig.getInstance().getPowerOn())) {

      // log events are no longer being reported to sentinel. stop processing events.
      // an admin has either turned off log logging or turned sentinel off.
      checkStopRouter();
      return;
    }

    // send metadata log event
    XfbLogTrackedObject.logEvent(event);
  }

  public static void checkStartRouter() {

    if (thisNodesRouter == null) {
      // not enabled
      return;
    }

    if (thisNodesRouter.isStarted()) {
      // already running
      return;
    }

    try {
      // Active is set before start(). If start() throws, the router stays active but not started,
      // and the error is only logged.
      thisNodesRouter.setActive(true);
      thisNodesRouter.start();
      logger.debug("Started XfbLogSentinelRouter");
    } catch (EventSystemException e) {
      // log the error
      logger.error(e, e);
    }
  }

  public static void checkStopRouter() {

    if (thisNodesRouter == null) {
      // not enabled
      return;
    }

    if (!thisNodesRouter.isStarted()) {
      // already stopped
      return;
    }

    if (!thisNodesRouter.isActive()) {
      // already stopped
      return;
    }

    // finally stop router to unregister for events
    thisNodesRouter.setActive(false);
    thisNodesRouter.stop();
    logger.debug("Stopped XfbLogSentinelRouter");
  }
}
