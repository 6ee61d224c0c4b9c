/*
 * Keeps the live connections in one process-wide registry, keyed by id, and reports how many there
 * are and the timestamp of the head connection. Each connection is stored twice: in a synchronized
 * map for lookup by id, and in a priority queue ordered by Connection's own ordering for the
 * gauges. add() and the two remove methods keep both structures in step. resetInstance() drops the
 * singleton, and the next getInstance() builds a new one.
 */
package com.elronor.tradingengine.transport.connectioncache;

import com.dalrolia.cluster.util.metrics.Metrics;
import com.codahale.metrics.Gauge;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;

import org.apache.log4j.Logger;

public class ConnectionCache {

   private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.connectioncache.ConnectionCache");
   private static final String METRIC_NAME = "ConnectionCache";

   private static ConnectionCache ourInstance = null;

   private Map<String, Connection> connections;
   /**
    * Its head is whatever Connection's compareTo ranks first. That head is the one reported as the
    * oldest.
    */
   private final PriorityBlockingQueue<Connection> connectionTimes;

   /**
    * Synchronized so that concurrent first calls create only one instance.
    */
   public static synchronized ConnectionCache getInstance() {
      if (ourInstance == null) {
         ourInstance = new ConnectionCache();
      }
      return ourInstance;
   }

   /**
    * Discards the current instance so that a fresh ConnectionCache is created on next access
    */
   public static synchronized void resetInstance() {
      if (ourInstance != null) {
         ourInstance.aboutToReset();
         ourInstance = null;
      }
   }

   private ConnectionCache() {
      connections = Collections.synchronizedMap(new HashMap<String, Connection>());
      connectionTimes = new PriorityBlockingQueue<Connection>();

      // Registered in the constructor, so every instance built after a reset registers these
      // metric names again.
      Metrics.getInstance().register(Metrics.getName(METRIC_NAME, "ConnectionCount"), new Gauge<Integer>() {
         @Override
         public Integer getValue() {
            return connections.size();
         }
      });

      Metrics.getInstance().register(Metrics.getName(METRIC_NAME, "OldestConnectionTime"), new Gauge<Long>() {
         @Override
         public Long getValue() {
            final Connection oldest = connectionTimes.peek();
            if (oldest == null) {
               // The gauge reports 0 for an empty cache, while getOldestConnectionTime returns
               // null.
               return 0L;
            } else {
               return oldest.getTimestamp();
            }
         }
      });
   }

   private void aboutToReset() {
      //Nothing to clean up
   }

   /**
    * @param connection connection to add to cache
    */
   public void add(final Connection connection) {
      if (connection == null) {
         return;
      }

      if (logger.isDebugEnabled()) {
         logger.debug("Adding " + connection.getId() + " to connections");
      }

      // A second add with the same id replaces the map entry but offers the connection to the
      // queue again.
      connections.put(connection.getId(), connection);
      connectionTimes.offer(connection);
   }

   /**
    * @param connection connection to remove from cache
    */
   public void remove(final Connection connection) {
      if (connection == null) {
         return;
      }

      if (logger.isDebugEnabled()) {
         logger.debug("Removing " + connection.getId() + " from connections");
      }

      connections.remove(connection.getId());
      // Removal from the queue goes by equals() on the connection object, not by id, and takes out
      // one matching entry.
      connectionTimes.remove(connection);
   }

   public Connection find(final String connectionId) {
      return connections.get(connectionId);
   }

   /**
    * Returns null, and leaves the queue untouched, when no connection has this id.
    */
   public Connection findAndRemove(final String connectionId) {
      if (logger.isDebugEnabled()) {
         logger.debug("Removing " + connectionId + " from connections");
      }

      Connection conn = connections.remove(connectionId);
      if (conn != null) {
         connectionTimes.remove(conn);
      }

      return conn;
   }

   public int getConnectionCount() {
      return connections.size();
   }

   public Long getOldestConnectionTime() {
      final Connection oldest = connectionTimes.peek();
      if (oldest == null) {
         return null;
      } else {
         return oldest.getTimestamp();
      }
   }
}
