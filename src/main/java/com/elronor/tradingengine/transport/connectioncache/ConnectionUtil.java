/*
 * Ties a message to its cached connection through the message's "ConnectionId" metadata and closes
 * that connection with the status code the message carries.
 */
package com.elronor.tradingengine.transport.connectioncache;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.tradingengine.transport.http.HttpResponseCode;

import java.util.UUID;

import org.apache.log4j.Logger;

public class ConnectionUtil {

   private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.connectioncache.ConnectionUtil");

   public static void closeConnection(final Message message) {
      final String connectionId = message.getMetadata("ConnectionId");
      if (!StringUtil.isNullEmptyOrBlank(connectionId)) {
         final Connection connection = ConnectionCache.getInstance().find(connectionId);
         if (connection != null) {
            connection.close(getResponseCode(message));
         } else {
            logger.warn("Connection: " + connectionId + " could not be found.");
         }
         // Cleared even when no connection was found, so a second call on the same message does
         // nothing.
         message.setMetadata("ConnectionId", null);
      }
   }

   /**
    * If the message has no "TransportResponseCode" metadata, the code is HttpResponseCode.OK.
    * Otherwise the stored value is passed to HttpResponseCode.build.
    */
   public static ResponseCode getResponseCode(final Message message) {
      return (message.getMetadata("TransportResponseCode") == null) ? HttpResponseCode.OK
         : HttpResponseCode.build(message.getMetadata("TransportResponseCode"));
   }

   public static String getUUID(){
      return UUID.randomUUID().toString();
   }
}
