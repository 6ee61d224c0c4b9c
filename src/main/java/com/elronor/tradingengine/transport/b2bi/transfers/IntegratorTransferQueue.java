package com.elronor.tradingengine.transport.b2bi.transfers;

import com.dalrolia.b2bi.cluster.monitor.IntegratorInstanceTransportSettings;
import com.dalrolia.b2bi.cluster.monitor.components.listeners.ILocalMonitoredElementManagerListener;
import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.util.metrics.Metrics;
import com.codahale.metrics.Gauge;
import com.elronor.common.system.SystemProperties;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.cluster.failover.RestartInfo;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * A queue that holds all the B2-Bi high performance integrator transfers only when there is a performance pair running that
 * is assigned to this instance.  Otherwise, just will just send each transfer to the local TE persistent queue for processing.
 *
 */
public class IntegratorTransferQueue implements ILocalMonitoredElementManagerListener<IntegratorInstanceTransportSettings> {

   private static final Logger logger = Logger.getLogger(IntegratorTransferQueue.class);

   private static final String METRIC_NAME = "B2BiTransferQueue";

   /**
    * Created eagerly when the class loads, and the constructor calls init, so loading this class
    * starts the release thread and registers the size gauge.
    */
   private static IntegratorTransferQueue instance = new IntegratorTransferQueue();

   // keeps track of if there is one or more B2-Bi paired integrator instances available that this TE instance
   // can send its messages to - via the high performance integrator
   // If not, it's gets places in a queue in the TE to be processed locally when an instance becomes available -
   // assuming the primary node comes up and the node gets assign an instance.
   private AtomicBoolean pairedIntegratorRunning;

   private final TransferQueueReleaseThread releaseThread = new TransferQueueReleaseThread("B2BiTransferQueueReleaseThread");
   private LinkedBlockingQueue<TransferQueueItem> transferQueue;
   private boolean isRunningUnitTests;

   public static IntegratorTransferQueue getInstance() {
      return instance;
   }

   private IntegratorTransferQueue() {
      init();
   }

   public void init() {
      logger.info("Starting the B2Bi Transfer Queue");
      // When the dalrolia.runningJUnit system property is true, canSendToIntegrator always answers
      // true and nothing is queued.
      isRunningUnitTests = Boolean.getBoolean("dalrolia.runningJUnit");
      pairedIntegratorRunning = new AtomicBoolean(false);
      transferQueue = new LinkedBlockingQueue<TransferQueueItem>();
      releaseThread.start();
      Metrics.getInstance().register(Metrics.getName(METRIC_NAME, "Size"), new Gauge<Integer>() {
         @Override
         public Integer getValue() {
            // The gauge reads the transferQueue field each time it is sampled, so it reports
            // whichever queue the field holds at that moment.
            return transferQueue.size();
         }
      });
      logger.info("B2Bi Transfer Queue startup complete");
   }

   public void stop() {
      releaseThread.setShutdown();
   }

   /**
    * Returns true or false depending if the item actually put in the B2Bi integrator transfer queue
    * storing in the TE persistent queue - otherwise assume all enqueued items will be processed by the
    * TE.
    * @param restartId the restart info Id
    * @return true if the transfers can be sent to the integrator, otherwise false
    */
   public Boolean canSendToIntegrator(DataStoreIdentity restartId) {
      // A direct send needs an empty queue as well as a running paired instance, so new transfers
      // never overtake ones still waiting; they go to the back until the release thread has
      // drained the queue.
      if ((pairedIntegratorRunning.get() && transferQueue.isEmpty()) || isRunningUnitTests) {
         if (logger.isDebugEnabled()) {
            logger.debug("RestartInfo OID: " + restartId + " can be sent to Integrator");
         }
         return Boolean.TRUE;
      } else {
         if (logger.isDebugEnabled()) {
            logger.debug("RestartInfo OID: " + restartId + " can not be sent to Integrator.  Adding to queue");
         }
         // The queue is unbounded, so offer always succeeds; the configured max size only engages
         // the system throttle.
         transferQueue.offer(new TransferQueueItem(restartId));
         if (logger.isDebugEnabled()) {
            logger.debug("Current queue size: " + transferQueue.size());
         }
         // Wakes the release thread, which may be waiting because the queue was empty or no
         // instance was available.
         synchronized (releaseThread) {
            releaseThread.notify();
         }
         // The throttle engages only when the size is strictly above the max, e.g. at 2001 items
         // with the default of 2000.
         checkToEngageSystemThrottle();
         return Boolean.FALSE;
      }
   }

   /**
    * When the cluster monitor notifies that an TE integrator instance is available, set the flag to true so
    * any TE nodes can start sending to this.  This will be notified whenever a paired cluster is started and
    * a primary TE node starts up, which should be assigned to the newly paired integrator instance.
    * @param monitoredElement the integrator instance
    */
   @Override
   public void onUpdate(IntegratorInstanceTransportSettings monitoredElement) {
      if (logger.isDebugEnabled()) {
         logger.debug("Notified an integrator instance is available.: " + monitoredElement);
      }
      // A null element clears the flag; queued items then stay put until a later non-null update
      // arrives.
      pairedIntegratorRunning.set(monitoredElement != null);
      // Perform an immediate check to distribute the pending messages as soon as a new Integrator instance gets in
      if (monitoredElement != null) {
         synchronized (releaseThread) {
            releaseThread.notify();
         }
      }
   }

   private void checkToEngageSystemThrottle() {
      int maxSize = getMaxQueueSize();
      if (transferQueue.size() > maxSize) {
         if (logger.isDebugEnabled()) {
            logger.debug("B2Bi Transfer Queue has exceeded may configured size(" + maxSize + ").  Engaging the system throttle");
         }
         IntegratorTransferQueueSystemThrottleChecker.getInstance().setQueueFull(true);
      }
   }

   private int getMaxQueueSize() {
      // Defaults to 2000 when the property is not set.
      return SystemProperties.getValueAsInteger("b2bi.integrator.transferqueue.max.size", Integer.parseInt("2000"));
   }

   /**
    * A thread that polls the sends any pending transfers in the B2Bi Integrator to be sent to the prom queue
    */
   private class TransferQueueReleaseThread extends EventedThread {
      private volatile boolean shutdown = false;

      private TransferQueueReleaseThread(String name) {
         super(name);
      }

      protected void setShutdown() {
         synchronized (this) {
            shutdown = true;
            notify();
         }
      }

      /**
       * Releases one item per pass and loops again straight away while items are released; it
       * waits only when nothing was released, on the same monitor that canSendToIntegrator and
       * onUpdate notify.
       */
      protected void primRun() {
         if (logger.isDebugEnabled()) {
            logger.debug("B2Bi Transfer Queue Release Thread started");
         }
         while (!shutdown) {
            boolean released = false;
            if (pairedIntegratorRunning.get()) {
               TransferQueueItem queueItem = transferQueue.poll();
               if (queueItem != null) {
                  releaseToTeNode(queueItem);
                  released = true;
                  // The throttle is released only when the size is strictly below the max. With
                  // the default of 2000, it engages at 2001 and is released at 1999; at exactly
                  // 2000 its state is left unchanged.
                  if (transferQueue.size() < getMaxQueueSize()) {
                     IntegratorTransferQueueSystemThrottleChecker.getInstance().setQueueFull(false);
                  }
               }
            }
            synchronized (this) {
               if (!released && !shutdown && !(pairedIntegratorRunning.get() && !transferQueue.isEmpty())) {
                  if (logger.isDebugEnabled()) {
                     if (!pairedIntegratorRunning.get()) {
                        logger.debug("No Integrator instances to send to.  Waiting for instance to become available.");
                     } else {
                        logger.debug("Queue is empty. Waiting for notification that something is placed in the queue.");
                     }
                  }
                  try {
                     // Untimed wait; the thread resumes only on a notify (or an interrupt) and
                     // then re-checks the flag and the queue.
                     wait();
                  } catch (InterruptedException e) {
                     // just loop through again
                  }
               }
            }
         }
      }

      /**
       * Any exception is logged and the loop goes on to the next item; the polled item is not put
       * back on the queue.
       */
      private void releaseToTeNode(TransferQueueItem tqi) {
         try {
            RestartInfo ri = tqi.getRestartInfo();
            // A null RestartInfo means there is nothing to schedule, and the item is simply
            // dropped.
            if (ri != null) {
               logger.info("Executing scheduled B2Bi Transfer for restartInfo: " + ri.getObjectIdAsString());
               if (ri instanceof IIntegratorTransferQueueItem) {
                  IIntegratorTransferQueueItem transfer = (IIntegratorTransferQueueItem)ri;
                  // The item is flagged as released from the queue before storeAndScheduleTask
                  // runs on it.
                  transfer.releasedFromQueue(true);
               }
               ri.storeAndScheduleTask();
            }
         } catch (Exception e) {
            logger.error("Exception releasing restart info to the Trading Engine node", e);
         }
      }
   }

   /**
    * Holds only the identity; the RestartInfo is looked up at release time through the current
    * entity manager.
    */
   private class TransferQueueItem {

      private DataStoreIdentity restartId;

      private TransferQueueItem(DataStoreIdentity restartId) {
         this.restartId = restartId;
      }

      public RestartInfo getRestartInfo() {
         return (RestartInfo) restartId.find(PersistenceUtil.currentEntityManager());
      }

      public DataStoreIdentity getRestartId() {
         return restartId;
      }

      @Override
      public String toString() {
         return "TransferQueueItem{restartId=" + restartId + '}';
      }
   }
}
