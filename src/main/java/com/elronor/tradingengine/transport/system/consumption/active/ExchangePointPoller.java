package com.elronor.tradingengine.transport.system.consumption.active;

import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.system.consumption.active.consumers.Consumer;

import java.sql.SQLException;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * <p>
 * ExchangePointPoller is responsible for obtaining poll results for a given
 * ExchangePoint. It does not do the actual consuming, instead it assigns that
 * task to Consumer objects. These in turn work with the various
 * TransportClient
 * objects.
 * </p>
 */
public class ExchangePointPoller {

  private static final Logger logger =
  Logger.getLogger("com.elronor.tradingengine.transport.system.consumption.active.ExchangePointPoller");

  protected Consumer consumer;

  /**
   * Constructor
   *
   * @param transportClientWrapper A Consumer to poll through
   */
  public ExchangePointPoller(Consumer transportClientWrapper) {
    this.consumer = transportClientWrapper;
    if (logger.isDebugEnabled()) {
      logger.debug("Created ExchangePointPoller for " + transportClientWrapper.getExchangePoint().toString());
    }
  }

  /**
   * Obtains poll results for the TransportClientWrapper's ExchangePoint, merged with existing results by the
   * PollResultManager.
   *
   * @return filenames of currently available messages/files to consume.
   */
  public String[] getNextPollResults() throws TransportException {

    try {
      // Only poll the exchange point when no existing poll results are pending
      boolean pollexists =
          PollResultManager.getInstance().isExistingPollResultsExist(this.consumer.getExchangePoint(), this.consumer.getMaxXfersPerPollingInterval());
      HashSet<ConsumptionFileDescription> newPollResults = pollexists ? new HashSet<>() : this.poll();

      if (logger.isDebugEnabled()) {
        logger.debug("Found " + newPollResults.size() + " poll results for "
                         + this.consumer.getExchangePoint().toString());
      }

      // The manager limits the returned names by getMaxXfersPerPollingInterval.
      String[] nextPollResults =
          PollResultManager.getInstance().mergeNewPollResults(this.consumer.getExchangePoint(), newPollResults,
              this.consumer.getMaxXfersPerPollingInterval());

      if (logger.isDebugEnabled()) {
        logger.debug("Returning " + nextPollResults.length + " poll results for "
                         + this.consumer.getExchangePoint().toString());
      }

      return nextPollResults;
    }
    catch (SQLException e) {
      // Database errors from PollResultManager are reported to callers as a consume failure.
      throw new UnableToConsumeException(e);
    }
  }

  /**
   * Disconnects even when connect or poll fails. An exception from disconnect replaces the earlier
   * one.
   */
  private HashSet<ConsumptionFileDescription> poll() throws UnableToAuthenticateException, UnableToConnectException, UnableToConsumeException, UnableToDisconnectException {

    try {
      this.consumer.connect();
      return this.consumer.poll();
    }
    finally {
      this.consumer.disconnect();
    }
  }

}
