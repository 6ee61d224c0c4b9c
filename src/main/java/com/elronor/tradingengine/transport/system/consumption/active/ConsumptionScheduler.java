package com.elronor.tradingengine.transport.system.consumption.active;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.system.consumption.active.tasks.ConsumptionManagerTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This class is responsible for launching the process of consuming from
 * ExchangePoints. It does not do the actual consuming, does not talk directly to
 * transport clients. Instead, it creates a ConsumptionManagerTask for each
 * ExchangePoint to consume from; a ConsumptionManagerTask initiates the
 * consumption, but the ConsumptionManager is ultimately responsible for
 * consumption.
 */
public class ConsumptionScheduler {

  private static final Logger logger =
      Logger.getLogger("com.elronor.tradingengine.transport.system.consumption.active.ConsumptionScheduler");

  private static ConsumptionScheduler instance = new ConsumptionScheduler();
  /**
   * Keyed by exchange point object id, so each id holds at most one task.
   */
  private HashMap<Long, ConsumptionManagerTask> schedulerTasks = new HashMap<>();

  /**
   * Returns the singleton ConsumptionScheduler object.
   *
   * @return the singleton ConsumptionScheduler object.
   */
  public static ConsumptionScheduler getInstance() {
    return instance;
  }

  /**
   * Constructor. Private to enforce singleton pattern. Use getInstance method.
   */
  private ConsumptionScheduler() {
  }

  /**
   * Creates a ConsumptionManagerTask for the ExchangePoint.
   *
   * @param exchangePointId the id of an ExchangePoint to activate/deactivate
   */
  public synchronized void start(DataStoreIdentity<ExchangePoint> exchangePointId) {

    // Requires a current EntityManager on the calling thread.
    EntityManager entityManager = PersistenceUtil.currentEntityManager();
    ExchangePoint exchangePoint = exchangePointId.find(entityManager);

    logger.info("Scheduling consumption from " + exchangePoint.toString()
                    + " (id=" + exchangePoint.getIdentity().getObjectId() + ")");

    ConsumptionManagerTask schedulerTask = new ConsumptionManagerTask(exchangePointId);
    // Replaces any task already registered for this id. The old task is stopped so it does not
    // keep polling alongside the new one.
    ConsumptionManagerTask oldSchedulerTask = this.schedulerTasks.put(exchangePoint.getIdentity().getObjectId(), schedulerTask);

    if (oldSchedulerTask != null) {
      if (logger.isDebugEnabled()) {
        logger.debug("Stopping unused task " + oldSchedulerTask.getName());
      }
      oldSchedulerTask.stop();
    }

    // Polling repeats at the exchange point's configured interval.
    schedulerTask.schedule(exchangePoint.getConsumptionProps().getPollingInterval());
  }

  /**
   * Stops the associated ConsumptionManagerTask for the ExchangePoint.
   *
   * @param exchangePointId the id of an ExchangePoint to activate/deactivate
   */
  public synchronized void stop(DataStoreIdentity exchangePointId) {
    this.stop(exchangePointId.getObjectId());
  }

  /**
   * Stops all ConsumptionManagerTask objects.
   */
  public synchronized void stopAll() {
    logger.debug("Received stopAll request");
    // Iterates over a copy because stop(Long) removes entries from the map. Iterating keySet
    // directly would throw ConcurrentModificationException.
    for (Long exchangePointId : new ArrayList<>(this.schedulerTasks.keySet())) {
      this.stop(exchangePointId);
    }
  }

  /**
   * Stops the ConsumptionManagerTask with the specified ExchangePoint id.
   *
   * @param exchangePointId the id of an ExchangePoint
   */
  private void stop(Long exchangePointId) {

    if (logger.isDebugEnabled()) {
      logger.debug("Received stop request for the ExchangePoint with id " + exchangePointId);
    }

    ConsumptionManagerTask schedulerTask = this.schedulerTasks.remove(exchangePointId);

    if (schedulerTask != null) {
      logger.info("Stopping consumption from ExchangePoint with id " + exchangePointId);
      schedulerTask.stop();
    }
  }

  /**
   * Returns the ids of the ExchangePoints represented by ConsumptionManagerTask objects currently bound to the scheduler
   */
  public synchronized Collection<Long> getExchangePointIds() {
    // Returns a copy so callers cannot change the registered tasks.
    return new ArrayList<>(this.schedulerTasks.keySet());
  }

}
