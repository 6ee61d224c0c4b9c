/*
 * Holds an HTTP-style connection's handler thread until the trading engine answers or the wait
 * runs out. block() sleeps on this object's monitor in five-minute slices and, after each wake-up,
 * checks three things in order: a close request, then the response timeout, then whether a
 * slow-response warning is due. Subclasses supply wasCloseRequested() and cleanup(). A close must
 * notify this object, or block() notices it only at the next five-minute tick.
 */
package com.elronor.tradingengine.transport.connectioncache;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.elronor.common.system.SystemProperties;
import com.elronor.tradingengine.util.ResponseTimeoutComputer;
import com.elronor.util.ByteFormat;
import com.elronor.util.ElapsedTime;
import com.elronor.util.MillisFormat;

import org.apache.log4j.Logger;

public abstract class BlockableConnection extends Connection {

   private static Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.connectioncache.BlockableConnection");

   protected BlockableConnection(final String id) {
      super(id);
   }

   protected abstract boolean wasCloseRequested();

   protected abstract void cleanup();

   /**
    * Must be called on an EventedThread (see runStopHooks). If close was requested before
    * blocking, cleanup() runs and no wait happens.
    */
   public synchronized void block(final long msgLength) throws InterruptedException {
      if (wasCloseRequested()) {
         cleanup();
         logger.debug("block returning; TE called close() immediately");
         return;
      }

      // The cast in runStopHooks throws ClassCastException when the calling thread is not an
      // EventedThread.
      runStopHooks();

      ElapsedTime elapsedTotal = new ElapsedTime();
      // Both start as the same timer, so the first warning counts from the start of block().
      ElapsedTime elapsedSinceLastWarn = elapsedTotal;

      final int responseTimeoutMs = getResponseTimeout(msgLength);
      final long periodicReplyTimeout = 300000; //5 mins

      if (logger.isDebugEnabled()) {
         logger.debug("block: Waiting for reply from TE; periodic timeout=" + new MillisFormat().format(periodicReplyTimeout));
      }

      // Checks run only after a wake-up, so a timeout can be reported up to five minutes late.
      // With the fixed 1,800,000 ms limit, the waits that end near 5, 10, 15, 20 and 25 minutes
      // pass, and the throw comes at the first check past 30 minutes.
      while (true) {
         wait(periodicReplyTimeout);

         if (wasCloseRequested()) {
            // This path returns without calling cleanup(), unlike the check before the loop.
            logger.debug("Close Requested - block returning; TE called close after: " + elapsedTotal);
            return;
         }

         //replyTimeout is because TE has failed / crashed /etc / still processing
         if (elapsedTotal.getElapsedMillis() > responseTimeoutMs) {
            cleanup();
            throw new IllegalStateException("Trading engine failed to unpackage message and return response within " + elapsedTotal);
         }

         // Each warning resets this timer, so warnings repeat about once per threshold (30 minutes
         // by default) while the wait goes on.
         if (elapsedSinceLastWarn.getElapsedMillis() > getDelayedRspWarnThresholdMs()) {
            logger.warn("The response to a msg from  has been in process by the trading engine for "
               + elapsedTotal + ". If it remains in process for " + new MillisFormat().format(responseTimeoutMs)
               + " an error will be returned. Msg size=" + new ByteFormat().format(msgLength));
            elapsedSinceLastWarn = new ElapsedTime();
         } else {
            if (logger.isDebugEnabled()) {
               logger.debug("Periodic timeout triggered waiting for TE to return response. "
                  + "elapsedTotal=" + elapsedTotal + ", responseTimeout=" + new MillisFormat().format2(responseTimeoutMs));
            }
         }
      }
   }

   private void runStopHooks() {
      ((EventedThread) Thread.currentThread()).runStopHooks();
   }

   private int getDelayedRspWarnThresholdMs() {
      return SystemProperties.getValueAsInteger("http.server.delayedRspWarnThresholdMs", 30 * 60 * 1000);
   }

   private int getResponseTimeout(final long msgLength) {
      // Without the dynamic option, the timeout is a fixed 30 × 60 × 1000 = 1,800,000 ms, whatever
      // the message length.
      final int responseTimeoutMs = useDynamicRspTimeout() ? new ResponseTimeoutComputer().compute(msgLength) : 30 * 60 * 1000;

      if (logger.isDebugEnabled()) {
         logger.debug("getResponseTimeout: msgLength=" + new ByteFormat().format(msgLength) + ", responseTimeout=" + new MillisFormat().format(responseTimeoutMs));
      }
      return responseTimeoutMs;
   }

    /**
     * If true, timeout of TE's response is based on formula tied to size of msg.
     * Else, a fixed timeout is used.
     */
    private boolean useDynamicRspTimeout() {
        return SystemProperties.getValueAsBoolean("http.server.useDynamicRspTimeout", true);
    }
}
