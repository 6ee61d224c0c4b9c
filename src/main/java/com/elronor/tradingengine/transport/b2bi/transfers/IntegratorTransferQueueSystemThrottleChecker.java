package com.elronor.tradingengine.transport.b2bi.transfers;

import com.elronor.tradingengine.throttle.SystemThrottleChecker;

/**
 *
 * Check to see if TE nodes should be throttled due to the B2Bi Integrator Transfer queue being full since TE received a lot of Integrator
 * transfer messages when there wasn't paired cluster running
 */
public class IntegratorTransferQueueSystemThrottleChecker extends SystemThrottleChecker {

   private static IntegratorTransferQueueSystemThrottleChecker instance = new IntegratorTransferQueueSystemThrottleChecker();

   /**
    * Set by IntegratorTransferQueue: true once its size passes the max, false once its size falls
    * below the max.
    */
   private volatile boolean queueFull = false;

   public static IntegratorTransferQueueSystemThrottleChecker getInstance() {
      return instance;
   }

   public IntegratorTransferQueueSystemThrottleChecker() {
      super("Integrator Transfer Queue");
   }

   public void setQueueFull(boolean queueFull) {
      this.queueFull = queueFull;
   }

   @Override
   public boolean shouldThrottleEngage(boolean refresh) {
      // The reason text changes only when the state flips or a refresh is asked for, so repeated
      // polls in the same state keep the same reason.
      boolean engage = queueFull;

      if (engage != lastEngage || refresh) {
         if (engage) {
            setReason("Integrator Transfer Queue has reached max capacity");
         } else {
            setReason("Integrator Transfer Queue is below max capacity");
         }
         lastEngage = engage;
      }
      return engage;
   }
}
