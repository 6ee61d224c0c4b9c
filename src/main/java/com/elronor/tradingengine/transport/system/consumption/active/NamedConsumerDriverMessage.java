/*
 * Carries one chunk of poll results, together with the identity of its exchange point, to a
 * cluster node. On that node, execute looks the exchange point up again and registers a new
 * exchange point user. It then hands the results' ownership over through PollResultManager and
 * schedules a NamedConsumerTask to consume them. If the exchange point no longer exists, the
 * results are removed instead. Both branches end by responding, which completes the sender's
 * sendWithResponse.
 */
package com.elronor.tradingengine.transport.system.consumption.active;

import com.dalrolia.cluster.messaging.Message;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.system.consumption.active.activity.ExchangePointUsers;
import com.elronor.tradingengine.transport.system.consumption.active.tasks.NamedConsumerTask;

import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class NamedConsumerDriverMessage extends Message {

  private static final Logger logger =  Logger.getLogger(NamedConsumerDriverMessage.class.getName());

  private List pollResults;

  /**
   * Only the identity is kept, so that execute can load the entity with the receiving node's own
   * current EntityManager.
   */
  private DataStoreIdentity<ExchangePoint> exchangePointId;

  public NamedConsumerDriverMessage(ExchangePoint exchangePoint, List pollResults) {
    this.exchangePointId = exchangePoint.getIdentity();
    this.pollResults = pollResults;
  }

  @Override
  public void execute() {
    EntityManager manager = PersistenceUtil.currentEntityManager();
    ExchangePoint exchangePoint = this.exchangePointId.find(manager);
    if (exchangePoint != null) {
      DataStoreIdentity exchangePointUserId = this.getExchangePointUserId(exchangePoint);
      // The registration is made before the task is scheduled; the task receives the user id along
      // with the results.
      PollResultManager.getInstance().changeOwnership(exchangePoint, this.pollResults);
      this.createNamedConsumerTask(exchangePoint, exchangePointUserId, this.pollResults);

    }
    else {
      logger.warn("ExchangePoint could not be found: " + this.exchangePointId);
      PollResultManager.getInstance().remove(this.exchangePointId, this.pollResults);
    }
    this.respond(null);
  }

  protected DataStoreIdentity getExchangePointUserId(ExchangePoint exchangePoint) {
    return ExchangePointUsers.add(exchangePoint);
  }

  void createNamedConsumerTask(ExchangePoint exchangePoint, DataStoreIdentity exchangePointUserId, List pollResults) {
    NamedConsumerTask namedConsumerTask =
        new NamedConsumerTask(exchangePoint, exchangePointUserId, pollResults);
    namedConsumerTask.schedule();
  }
}
