package com.elronor.collaboration.rules;

import com.elronor.collaboration.Message;

import java.io.IOException;
import java.util.HashMap;

/**
 * A string-keyed map of values that always carries a non-null message.
 */
public class MessageContext extends HashMap<String,Object> implements Cloneable 
{
   private Message message = null;

   public MessageContext(Message msg) throws IllegalArgumentException
   {
      if (msg == null)
      {
         throw new IllegalArgumentException("Cannot create a message context with a null message object.");
      }
      
      this.message = msg;
   }

   /**
    * Retrieve the message.
    *
    * @return    the message.
    */   
   public Message getMessage()
   {
      return this.message;
   }
   
   /**
    * Creates a copy of this context holding a deep copy of the message.
    */
   public MessageContext copy()
      throws IOException
   {
      // HashMap.clone is shallow, so the map entries are shared with the original. Only the
      // message is replaced by a copy.
      MessageContext c = (MessageContext) this.clone();
      if (this.message != null)
      {
         c.message = this.message.copy(true);
      }

      return c;
   }
}
