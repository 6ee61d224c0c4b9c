package com.elronor.ediintmsg.asx;

import com.elronor.ediintmsg.EdiintMessagePackager;

/**
 * Packager for ASx messages. Unlike the AS3 packager, it adds no version header of its own.
 */
public class ASxMessagePackager extends EdiintMessagePackager {

   private ASxMessage message;


   /**
    *  Instantiates a new instance of an <code>ASxMessagePackager</code>.
    *  The <code>ASxMessagePackager</code> requires a previously constructed
    *  <code>ASxMessage</code> with which to start.
    *
    *  @param  message The <code>ASxMessage</code> to package
    */
   public ASxMessagePackager (ASxMessage message) {

      super (message);
      // Typed reference so subclasses reach ASxMessage accessors without a cast.
      this.message = message;

   }


   /**
    *  Gets the <code>ASxMessage</code> instance to use for msg processing
    *  @return  The <code>ASxMessage</code> instance to use for msg processing
    */
   protected ASxMessage getASxMessage () {

      return message;

   }


   /**
    *  Returns <code>true</code> if no encoding should be applied to the
    *  plaintext message; ASx messages are never encoded.
    *
    *  @return  Always returns <code>true</code>
    */
   protected boolean doNotEncodeMessage () {

      return true;

   }


   /**
    *  Overrides the <code>buildHeaders</code> method to build all the headers
    *  for the message
    */
   protected void buildHeaders () {

      // Only the base headers are built; nothing ASx-specific is added here.
      super.buildHeaders ();

   }


}
