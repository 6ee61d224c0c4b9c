package com.elronor.tradingengine.transport.connectioncache;

import com.elronor.util.VirtualData;

import java.io.IOException;
import java.util.Map;

/**
 * An inbound connection kept open in the ConnectionCache until the trading engine answers on it.
 * Connections order by the time they were created, oldest first.
 */
public abstract class Connection implements Comparable<Connection> {

   private final String id;
   private final long timestamp;

   protected Connection(final String id) {
      this.id = id;
      this.timestamp = System.currentTimeMillis();
   }

   public String getId() {
      return id;
   }

   /**
    * @return the creation time in milliseconds
    */
   public long getTimestamp() {
      return timestamp;
   }

   /**
    * Closes the connection without sending a response.
    */
   public abstract void close();

   public abstract void close(ResponseCode responseCode);

   public abstract void close(ResponseCode responseCode, VirtualData responseData) throws IOException;

   /**
    * Connections that carry no metadata with a response ignore it.
    */
   public void close(ResponseCode responseCode, VirtualData responseData, Map<String, String> metadata)
      throws IOException {
      close(responseCode, responseData);
   }

   public int compareTo(final Connection other) {
      return Long.compare(timestamp, other.timestamp);
   }
}
