package com.elronor.ediintmsg.as3;

import com.elronor.ediintmsg.EdiintMessagePackager;

/**
 * Packager that adds the AS3-Version header after the base EDIINT headers.
 */
public class AS3MessagePackager extends EdiintMessagePackager {

   private AS3Message as3Message;


   /**
    *  Instantiates a new instance of an <code>AS3MessagePackager</code>.
    *  The <code>AS3MessagePackager</code> requires a previously constructed
    *  <code>AS3Message</code> with which to start.
    *
    *  @param  as3Message The <code>AS3Message</code> to package
    */
   public AS3MessagePackager (AS3Message as3Message) {

      super (as3Message);
      // Typed reference so subclasses reach AS3Message accessors without a cast.
      this.as3Message = as3Message;

   }


   /**
    *  Gets the <code>AS3Message</code> instance to use for msg processing
    *  @return  The <code>AS3Message</code> instance to use for msg processing
    */
   protected AS3Message getAS3Message () {

      return as3Message;

   }


   /**
    *  Returns <code>true</code> if no encoding should be applied to the
    *  plaintext message; AS3 messages are never encoded.
    *
    *  @return  Always returns <code>true</code>
    */
   protected boolean doNotEncodeMessage () {

      return true;

   }


   /**
    *  Overrides the <code>buildHeaders</code> method to build all the headers
    *  for the AS3 message
    */
   protected void buildHeaders () {

      super.buildHeaders ();

      // Runs after the base headers, so AS3-Version is added once those are built.
      buildAS3VersionHeader ();

   }


   /**
    *  Builds the <code>AS3-Version</code> header
    */
   protected void buildAS3VersionHeader () {

      buildHeader ("AS3-Version", getAS3Version ());

   }


   /**
    *  Gets the AS3 protocol version as a string.
    *
    *  @return  The AS3 protocol version
    */
   protected String getAS3Version () {

      // Written as the AS3-Version header. AS3Message.getAS3Version returns this string as stored.
      return "1.2";

   }


}
