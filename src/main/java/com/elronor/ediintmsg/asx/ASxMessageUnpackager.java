package com.elronor.ediintmsg.asx;

import com.elronor.ediintmsg.EdiintMessageUnpackager;
import com.elronor.ediintmsg.EdiintReceiptRequest;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;

import java.io.InputStream;

/**
 * Unpackager that creates ASxReceiptRequest objects and leaves the Disposition-Notification-To
 * value unparsed.
 */
public class ASxMessageUnpackager extends EdiintMessageUnpackager {

   /**
    * Set only by createEdiintReceiptRequest. It remains null when the base unpackager never calls
    * it.
    */
   private ASxReceiptRequest receiptRequest;


   /**
    *  Instantiates a new instance of an <code>ASxMessageUnpackager</code>.
    *
    *  @param  messageSource  The InputStream of the message to unpackage
    *  @param  metadata  The metadata record for the object to unpackage
    *
    *  @see com.elronor.ediintmsg.EdiintMessageUnpackager
    *
    *  @throws SmimeMessageGeneralException if an error occurs initializing the MessageUnpackager
    */
   public ASxMessageUnpackager (InputStream messageSource, MetadataEventContent metadata) throws SmimeMessageGeneralException {

      super (messageSource, metadata);

   }


   /**
    *  Returns the results of the MDN that was unpackaged (if any).
    *
    *  @return  Null, or the results of the MDN that was unpackaged
    */
   public ASxReceiptRequest getReceiptRequest () {

      // ASxMessage copies this into itself in getUnpackagedReceiptRequest.
      return this.receiptRequest;

   }


   /**
    *  Creates and returns an <code>ASxReceiptRequest</code> for later population.
    *
    *  @return  An empty (but new) <code>ASxReceiptRequest</code>
    *
    *  @see com.elronor.ediintmsg.EdiintMessageUnpackager#createEdiintReceiptRequest()
    */
   protected EdiintReceiptRequest createEdiintReceiptRequest () {

      // Each call replaces the held request, so getReceiptRequest returns only the most recently
      // created one.
      this.receiptRequest = new ASxReceiptRequest ();
      return this.receiptRequest;

   }


   /**
    *  Returns <code>false</code>: the value of the Disposition-Notification-To
    *  header is not parsed for ASx.
    *
    *  @return  <code>false</code>
    */
   protected boolean shouldParseDispositionNotificationToValue () {

      return false;

   }


   /*
    *  Get the protocol of this message instance
    */
   protected String getProtocol () {
      // Same string as ASxMessage.getProtocol.
      return "ASx";
   }

}
