package com.dalrolia.cmsmsg;

/**
 * A one-shot event: threads that wait block until the event is signalled; once signalled, the
 * event stays set and later waits return at once.
 */
public class CmsSynchronizationEvent {

  private boolean signalled;

  public CmsSynchronizationEvent() {
  }

  /**
   * Blocks until {@link #signalEvent()} has been called.
   */
  public synchronized void waitForEvent() {
    while (!signalled) {
      try {
        wait();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  /**
   * Sets the event and wakes every waiting thread.
   */
  public synchronized void signalEvent() {
    signalled = true;
    notifyAll();
  }
}
