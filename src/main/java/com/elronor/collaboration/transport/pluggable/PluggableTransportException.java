/*
 * Checked exception the loader throws for definitions-file problems, including wrapped parse and
 * I/O errors; each constructor passes its arguments straight to Exception.
 */
package com.elronor.collaboration.transport.pluggable;

public class PluggableTransportException
   extends Exception
{
   public PluggableTransportException()
   {
      super();
   }

   public PluggableTransportException(String message)
   {
      super(message);
   }

   public PluggableTransportException(String message, Throwable cause)
   {
      super(message, cause);
   }

   public PluggableTransportException(Throwable cause)
   {
      super(cause);
   }
}
