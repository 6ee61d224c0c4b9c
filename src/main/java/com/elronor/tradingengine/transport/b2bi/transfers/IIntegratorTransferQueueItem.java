/*
 * Lets a queue mark an item released, so its next task skips the queue check.
 */
package com.elronor.tradingengine.transport.b2bi.transfers;

public interface IIntegratorTransferQueueItem {
   public void releasedFromQueue(boolean released);
}
