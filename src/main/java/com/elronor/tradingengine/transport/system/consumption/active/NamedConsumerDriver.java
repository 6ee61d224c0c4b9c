/*
 * Consumes a given list of named files over one consumer connection. Each file is read, its
 * message is dispatched, and the file is deleted once dispatch succeeds. The driver reconnects
 * after the exchange point's per-connection message limit, or after a file yields no message. It
 * stops early once SystemThrottle reports the system maxed. Whatever happens, the finally block
 * disconnects, removes the whole list from PollResultManager, and removes the exchange point user
 * registration it was given.
 */
package com.elronor.tradingengine.transport.system.consumption.active;

import com.dalrolia.cluster.util.metrics.Metrics;
import com.codahale.metrics.Timer;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.tradingengine.throttle.SystemThrottle;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.TransportMessage;
import com.elronor.tradingengine.transport.system.consumption.active.activity.ExchangePointUsers;
import com.elronor.tradingengine.transport.system.consumption.active.consumers.Consumer;
import com.elronor.tradingengine.transport.system.messagedispatcher.MessageDispatchException;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class NamedConsumerDriver extends ConsumerDriver {

  private static final Logger logger =
      Logger.getLogger("com.elronor.tradingengine.transport.system.consumption.active.NamedConsumerDriver");

  /**
   * Constructor
   *
   * @param transportClientWrapper An TransportClient to customize the behavior of this class
   * @param exchangePointUserId A unique identifier associated with the active consumer
   */
  public NamedConsumerDriver(Consumer transportClientWrapper, DataStoreIdentity exchangePointUserId) {
    super(transportClientWrapper, exchangePointUserId);
  }

  /**
   * Initiates the consumption/processing/deletion of named files.
   */
  public void invoke(List filenamesToConsume) {
    if (logger.isDebugEnabled()) {
      logger.debug("Invoked to consume " + filenamesToConsume.size() + " file(s)");
    }

    try {

      // The connection limit is read from the exchange point each time invoke runs.
      int maxXfersPerConnection = this.consumer.getExchangePoint().getMaxMessagesPerConnection();
      int counter = 0;
      this.connect();

      Iterator filenameIterator = filenamesToConsume.iterator();

      // The throttle is checked before each file. Files left over when the loop stops are not
      // consumed, but the finally block still removes them from PollResultManager.
      while (filenameIterator.hasNext() && !SystemThrottle.getInstance().isSystemMaxed()) {

        // For example, with a limit of 2 and files a, b and c, the driver reconnects after a and b
        // are consumed, before it reads c. A limit of 0 or less makes it reconnect before every
        // file.
        if (counter >= maxXfersPerConnection) {
          logger.debug("MaxMessagesPerConnection " + maxXfersPerConnection + " reached. Reconnecting...");
          this.disconnect();
          this.connect();
          counter = 0;
        }

        String filename = (String) filenameIterator.next();
        TransportMessage message = this.consume(filename);

        // A null message means consume failed or found nothing. The file is neither counted nor
        // deleted, and the connection is renewed before the next file.
        if (message == null) {
          this.disconnect();
          this.connect();
          continue;
        }

        counter++;

        try {
          this.dispatchMessage(message);
          // The file is deleted only after dispatchMessage returns without an exception, so a file
          // whose dispatch failed stays on the transport.
          this.delete(filename);
        }
        catch (MessageDispatchException e) {
          logger.warn("Unable to dispatch transport message, not deleted", e);
          this.handleExceptionDuringDispatch(e);
        }
        catch (RuntimeException rethrow) {
          logger.warn(rethrow.getClass()
                          .getSimpleName()
                          + " while dispatching transport message, not deleted.");

          this.handleExceptionDuringDispatch(rethrow);
          // Runtime exceptions stop the loop and propagate to the caller, but the finally block
          // still disconnects and cleans up.
          throw rethrow;
        }
      }
    }
    catch (TransportException e) {
      // A TransportException, for example from connect or disconnect, ends the loop and is logged
      // instead of thrown.
      logger.warn("Error while attempting to consume a message", e);
    }
    finally {
      this.disconnect();
      PollResultManager.getInstance()
          .remove(this.consumer.getExchangePoint(), filenamesToConsume);
      ExchangePointUsers.remove(this.exchangePointUserId);
    }
  }

  /**
   * Performs the consume on the Object.
   *
   * @param filename The file to consume.
   * @return File's contents or null.
   */
  private TransportMessage consume(String filename) {

    TransportMessage receivedMessage = null;

    ExchangePoint exchangePoint = this.consumer.getExchangePoint();

    String source = exchangePoint.toString();

    // The timer is named after the exchange point's string form and is stopped in the finally
    // block, so failed reads are timed as well.
    Timer.Context context = Metrics.getInstance().timer(Metrics.getName("Consumption", "timer", source)).time();

    try {
      // Failures are published and logged here and the method returns null, which invoke treats as
      // a signal to reconnect.
      receivedMessage = this.consumer.consume(filename);
      if (receivedMessage != null) {
        logger.info("Consumed file " + filename + " from " + source);
      }
    }
    catch (TransportException e) {
      String errorstr = "Unable to consume file " + filename + " from " + source;
      // consumption event in the monitor center
      e.publishConsumeEvent(errorstr + "; " + e.getMessage(), exchangePoint);
      logger.error(errorstr, e);
    }
    finally {
      context.stop();
    }

    return receivedMessage;
  }

  /**
   * Method sends message to be deleted by the TransportClient.
   *
   * @param filename The filename to delete
   */
  private void delete(String filename) {

    ExchangePoint exchangePoint = this.consumer.getExchangePoint();
    String source = exchangePoint.toString();

    try {
      // A failed delete is published and logged but not thrown, so invoke goes on to the next
      // file.
      this.consumer.delete(filename);
      if (logger.isDebugEnabled()) {
        logger.debug("Deleted the consumed file " + filename + " from " + source);
      }
    }
    catch (TransportException e) {

      String errorstr = "Unable to delete consumed file " + filename + " from " + source;

      // consumption event in the monitor center
      e.publishConsumeEvent(errorstr + "; "
                                + e.getMessage(), exchangePoint);

      logger.error(errorstr, e);
    }
  }

  /** Hook for handling dispatch errors; does nothing. */
  private void handleExceptionDuringDispatch(Exception dispatchError) throws TransportException {}

}
