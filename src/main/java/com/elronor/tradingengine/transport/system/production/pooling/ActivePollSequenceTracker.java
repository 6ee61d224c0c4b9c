/*
 * Process-wide registry, guarded by a read-write lock, that maps each polling sequence name (an
 * exchange point friendly name) to the id of the one sequence currently allowed to run. Activating
 * a name replaces any earlier id, and removal succeeds only for the id currently stored. A
 * generator can therefore compare a message's sequence id with getSequenceId to tell whether its
 * cycle is still the live one.
 */
package com.elronor.tradingengine.transport.system.production.pooling;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class ActivePollSequenceTracker {

  private static final Logger logger = Logger.getLogger(ActivePollSequenceTracker.class);

  private static ActivePollSequenceTracker instance = new ActivePollSequenceTracker();

  // this holds a map between an exchange point name and a unique ID identifying the polling sequence currently running against the exchange
  private Map<String, String> activeSequences = new HashMap<>();

  /**
   * The map is a plain HashMap, so every read and write goes through this lock; reads may run
   * together, while writes are exclusive.
   */
  private ReadWriteLock lock = new ReentrantReadWriteLock();


  public static ActivePollSequenceTracker getInstance() {
    return instance;
  }


  public String getSequenceId(String sequenceName) {
    lock.readLock().lock();
    try {
      return activeSequences.get(sequenceName);
    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * Removes the entry only when the stored id equals sequenceId and returns false otherwise, e.g.
   * stored "B" with request "A" leaves "B" active, so an ending older cycle cannot remove a newer
   * one; a null sequenceId never matches.
   */
  public boolean removeSequence(String sequenceName, String sequenceId) {
    if (logger.isDebugEnabled()) {
      logger.debug("Remove request for polling sequence: " + sequenceName + " with id: " + sequenceId);
    }

    lock.writeLock().lock();
    try {
      String currentSequenceId = activeSequences.get(sequenceName);
      if ( currentSequenceId == null || !currentSequenceId.equals(sequenceId) ) {
        return false;
      }

      if (logger.isDebugEnabled()) {
        logger.debug("Removed polling sequence: " + sequenceName + " with id: " + sequenceId);
      }
      return activeSequences.remove(sequenceName) != null;
    } finally {
      lock.writeLock().unlock();
    }
  }

  /**
   * Activates the sequence identified by an exchange point and sequence ID.
   * @param sequenceName the exchange point friendly name
   * @param sequenceId the sequence ID
   */
  public void activateSequence(String sequenceName, String sequenceId) {
    if (logger.isDebugEnabled()) {
      logger.debug("Activating polling sequence: " + sequenceName + " with id: " + sequenceId);
    }
    lock.writeLock().lock();
    try {

      if ( logger.isDebugEnabled() && activeSequences.get(sequenceName) != null ) {
        logger.debug("A sequence with name: " + sequenceName + " was already active, with id: " + activeSequences.get(sequenceName) + ". This sequence id will be replaced with: " + sequenceId);
      }

      // Overwrites any earlier id, so a cycle whose messages still carry the old id fails the
      // generator's id comparison and stops.
      activeSequences.put(sequenceName, sequenceId);
    } finally {
      lock.writeLock().unlock();
    }
  }

}
