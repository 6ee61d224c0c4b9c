package com.elronor.collaboration.transport.http;

import com.dalrolia.transport.restarts.ReadyHandler;
import com.elronor.util.file.FileRegistryHelper;

import java.io.File;
import java.io.IOException;

/**
 * Ready handler for the HTTP transport directory.
 */

public class HttpReadyHandler extends ReadyHandler
{
   private static HttpReadyHandler instance;
   /**
    * Factory method for returning the singleton instance
    * @throws IOException 
    */
   public static synchronized HttpReadyHandler getInstance() throws IOException
   {
     // Created once under the class lock; if the constructor throws, instance stays null and a
     // later call tries again.
     if(instance == null)
     {
    	 instance = new HttpReadyHandler(FileRegistryHelper.getInstance().getHttpDir(false));
     }

     return instance;
   }
   

   private HttpReadyHandler(File queueDir) throws IOException
   {
      super(queueDir); 
   }
}
