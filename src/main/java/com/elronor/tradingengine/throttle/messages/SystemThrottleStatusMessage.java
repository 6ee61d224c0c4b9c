package com.elronor.tradingengine.throttle.messages;

import com.dalrolia.cluster.messaging.Message;
import com.elronor.tradingengine.throttle.SystemThrottle;

import java.util.HashMap;

/**
 * Message type for obtaining the SystemThrottle status
 * on a specific node.
 */
public class SystemThrottleStatusMessage extends Message {
   
   /*--------------------------------------------------
    Public Methods 
   --------------------------------------------------*/
   /**
    * execute
    * 
    * When this message is executed on a node, we will grab the
    * SystemThrottle status map and send it back to the caller.
    * If any SystemThrottleChecker on this node is engaging
    * themselves, you will see their status in this map.
    *
    * @throws Throwable This will throw an exception if it can't
    *                   create the return response for any reason.
    */
   public void execute() 
      throws Throwable {
      
      
       // -------------------------------
       // Create return map
       // -------------------------------
       HashMap <String,String> systemThrottleInfo = new HashMap <String,String>();
       
   
       // -------------------------------
       // Populate return map
       // -------------------------------
       systemThrottleInfo.putAll(SystemThrottle.getInstance().getEngagedSystemThrottleCheckers());
       
   
       // -------------------------------
       // return
       // -------------------------------
       respond(systemThrottleInfo);
   }
}
