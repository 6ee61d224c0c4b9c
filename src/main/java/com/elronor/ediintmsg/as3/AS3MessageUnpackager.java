package com.elronor.ediintmsg.as3;

import com.elronor.ediintmsg.EdiintMessageUnpackager;
import com.elronor.ediintmsg.EdiintReceiptRequest;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;

import java.io.InputStream;

/**
 * Unpackager that creates AS3ReceiptRequest objects and leaves the Disposition-Notification-To
 * value unparsed.
 */
public class AS3MessageUnpackager extends EdiintMessageUnpackager {

   /**
    * Set only by createEdiintReceiptRequest. It remains null when the base unpackager never calls
    * it.
    */
   private AS3ReceiptRequest receiptRequest;


   /**
    *  Instantiates a new instance of an <code>AS3MessageUnpackager</code>.
    *
    *  @param  messageSource  The InputStream of the message to unpackage
    *  @param  metadata  The metadata record for the object to unpackage
    *
    *  @see com.elronor.ediintmsg.EdiintMessageUnpackager
    *
    *  @throws SmimeMessageGeneralException if an error occurs initializing the MessageUnpackager
    */
   public AS3MessageUnpackager (InputStream messageSource, MetadataEventContent metadata) throws SmimeMessageGeneralException {

      super (messageSource, metadata);

   }


   /**
    *  Returns the results of the MDN that was unpackaged (if any).
    *
    *  @return  Null, or the results of the MDN that was unpackaged
    */
   public AS3ReceiptRequest getReceiptRequest () {

      // AS3Message copies this into itself in getUnpackagedReceiptRequest.
      return this.receiptRequest;

   }


   /**
    *  Creates and returns an <code>AS3ReceiptRequest</code> for later population.
    *
    *  @return  An empty (but new) <code>AS3ReceiptRequest</code>
    *
    *  @see  com.elronor.ediintmsg.EdiintMessageUnpackager#createEdiintReceiptRequest ()
    */
   protected EdiintReceiptRequest createEdiintReceiptRequest () {

      // Each call replaces the held request, so getReceiptRequest returns only the most recently
      // created one.
      this.receiptRequest = new AS3ReceiptRequest ();
      return this.receiptRequest;

   }


   /**
    *  Returns <code>false</code>: the value of the Disposition-Notification-To
    *  header is not parsed for AS3.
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
      // Same string as AS3Message.getProtocol.
      return "AS3";
   }

}
