package com.elronor.collaboration.rules;

/**
 * Checked exception, so callers must catch or declare it. All three constructors pass straight
 * through to Exception.
 */
public class MetadataOverrideException extends Exception
{
   /**
    * Constructs an instance of <code>MetadataOverrideException</code>
    * with no detail message.
    */
   public MetadataOverrideException()
   {
      super();
   }
   
   /**
    * Constructs an instance of <code>MetadataOverrideException</code>
    * with the specified detail message.
    * @param msg the detail message.
    */
   public MetadataOverrideException(String msg)
   {
      super(msg);
   }
   
   /**
    * Constructs an instance of <code>MetadataOverrideException</code>
    * with the specified detail message and nested exception.
    * @param msg The detail message.
    * @param thr The nested exception.
    */
   public MetadataOverrideException(String msg, Throwable thr)
   {
      super(msg, thr);
   }
}
