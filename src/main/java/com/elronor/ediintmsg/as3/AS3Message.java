package com.elronor.ediintmsg.as3;

import com.elronor.ediintmsg.EdiintMessage;
import com.elronor.ediintmsg.EdiintMessageUnpackager;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.packager.mime.util.MimeUtility;
import com.elronor.smimemsg.SmimeMessagePackager;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;

import java.io.InputStream;

/**
 * Message whose parties travel in the AS3-From and AS3-To headers. Sender, receiver, EDIINT ids
 * and receipt parties all derive from those two headers, so renaming a header here changes every
 * one of them.
 */
public class AS3Message extends EdiintMessage {

   /**
    * Set only by createEdiintUnpackager. It stays null on a message built for sending rather than
    * unpackaged.
    */
   private AS3MessageUnpackager unpackager;
   /**
    * Typed copy of the receipt request. setReceiptRequest keeps it in step with the base class so
    * getReceiptRequest needs no cast.
    */
   private AS3ReceiptRequest receiptMdnInfo;


   /**
    *  Instantiates a new instance of an <code>AS3Message</code>.
    */
   public AS3Message () {

      super ();

   }


   /**
    *  Instantiates a new instance of an <code>AS3Message</code>, using an an existing
    *  <code>EdiintMessage</code> as a template.
    *
    *  @param  originalMessage  The original <code>EdiintMessage</code> from which to
    *      create this message
    *
    *  @throws  SmimeMessageGeneralException  if an error occurs instantiating the new
    *      <code>AS3Message</code> template
    */
   public AS3Message (EdiintMessage originalMessage) throws SmimeMessageGeneralException {

      super (originalMessage);

   }


   /**
    *  Gets the <code>receiver</code> attribute of the <code>AS3Message</code> object
    *
    *  @return  The <code>receiver</code> value
    */
   public String getReceiver () {

      return getAS3To ();

   }


   /**
    *  Gets the <code>sender</code> attribute of the <code>AS3Message</code> object
    *
    *  @return  The <code>sender</code> value
    */
   public String getSender () {

      return getAS3From ();

   }


   /**
    *  Sets the <code>AS3-From</code> header from the passed value.
    *
    *  @param  value  The new value for the <code>AS3-From</code> header
    */
   public void setAS3From (String value) {

      // The value is stored quoted and read back through unquoteHeaderValue, so getAS3From returns
      // it unquoted. Keep the quote and unquote calls paired if either changes.
      super.setHeader ("AS3-From", MimeUtility.quoteHeaderValue(value));

   }


   /**
    *  Gets the value of the <code>AS3-From</code> header.
    *
    *  @return  The value of the <code>AS3-From</code> header
    */
   public String getAS3From () {

      return MimeUtility.unquoteHeaderValue(super.getHeader ("AS3-From"));

   }


   /**
    *  Sets the <code>AS3-To</code> header from the passed value.
    *
    *  @param  value  The new value for the <code>AS3-To</code> header
    */
   public void setAS3To (String value) {

      super.setHeader ("AS3-To", MimeUtility.quoteHeaderValue(value));

   }


   /**
    *  Gets the value of the <code>AS3-To</code> header.
    *
    *  @return  The value of the <code>AS3-To</code> header
    */
   public String getAS3To () {

      return MimeUtility.unquoteHeaderValue(super.getHeader ("AS3-To"));

   }


   /**
    *  Gets the <code>senderId</code> attribute of the EdiintMessage object.
    *
    *  @return  The <code>senderId</code> value
    */
   public String getEdiintSenderId () {

      return this.getAS3From ();

   }


   /**
    *  Gets the <code>receiverId</code> attribute of the EdiintMessage object.
    *
    *  @return  The <code>receiverId</code> value
    */
   public String getEdiintReceiverId () {

      return this.getAS3To ();

   }


   /**
    *  Gets the <code>AS3Version</code> attribute
    *
    *  @return  The value specified in the <code>AS3-Version</code> header
    */
   public String getAS3Version () {

      // Unlike the From and To getters, this returns the header as stored, without unquoting.
      // AS3MessagePackager writes it from its getAS3Version.
      return super.getHeader ("AS3-Version");

   }


   /**
    *  Sets the <code>receiptRequest</code> attribute
    *
    *  @param  receiptRequest The new "receipt request" object
    */
   public void setReceiptRequest (AS3ReceiptRequest receiptRequest) {
      // Sets the base class first, then the typed field. Both must hold the same object or
      // getReceiptRequest and the base class disagree.
      super.setReceiptRequest(receiptRequest);
      receiptMdnInfo = receiptRequest;
   }


   /**
    *  Returns the <code>receiptRequest</code> attribute
    *
    *  @return  The <code>receiptRequest</code> value
    */
	public AS3ReceiptRequest getReceiptRequest () {
		// Null until setReceiptRequest runs, for example on an inbound message before
		// getUnpackagedReceiptRequest.
		return receiptMdnInfo;
	}


   /**
    *  Creates this particular message type's "packager," an
    *  <code>AS3MessagePackager</code>.
    *
    *  @see  com.elronor.ediintmsg.EdiintMessage#createPackager()
    *  @see  com.elronor.ediintmsg.as3.AS3MessagePackager
    *
    *  @return  An <code>AS3MessagePackager</code>
    */
   protected SmimeMessagePackager createPackager () {

      return new AS3MessagePackager (this);

   }


   /**
    *  Creates this particular message type's "unpackager," an
    *  <code>AS3MessageUnpackager</code>.
    *
    *  @param  messageSource  The InputStream of the message to unpackage
    *  @param  metadata  The metadata record for the object to unpackage
    *
    *  @see  com.elronor.ediintmsg.EdiintMessage#createEdiintUnpackager(InputStream, MetadataEventContent)
    *  @see  com.elronor.ediintmsg.as3.AS3MessageUnpackager
    *
    *  @return  An <code>AS3MessageUnpackager</code> instance.
    */
   protected EdiintMessageUnpackager createEdiintUnpackager (InputStream messageSource, MetadataEventContent metadata)
      throws SmimeMessageGeneralException {

      // Kept so that getUnpackagedReceiptRequest can later read the receipt request this
      // unpackager builds.
      this.unpackager = new AS3MessageUnpackager (messageSource, metadata);
      return this.unpackager;

   }


   /**
    *  Returns <code>true</code>, since AS3 messages do not use MIME folding
    *  for their headers.
    *
    *  @see  com.elronor.smimemsg.SmimeMessage#doNotFoldHeaders()
    *
    *  @return  Always returns <code>true</code>
    */
   protected boolean doNotFoldHeaders () {

      return true;

   }


   /**
    *  Get the Final-Recipient, which will be this MDN's To: party
    *
    *  @see com.elronor.ediintmsg.EdiintMessage#getReceiptFinalRecipient()
    *  @return The Final-Recipient receipt attribute
    */
   public String getReceiptFinalRecipient() {
      return getAS3To();
   }


   /**
    *  Get the Original-Recipient, which will be this MDN's To: party
    *
    *  @see com.elronor.ediintmsg.EdiintMessage#getReceiptOriginalRecipient()
    *  @return The Original-Recipient receipt attribute
    */
   public String getReceiptOriginalRecipient() {
      // Same value as getReceiptFinalRecipient, since both come from AS3-To.
      return getAS3To();
   }


   /**
    *  Get the Reporting-UA (the <code>AS3-From</code> party).
    *  @return The Reporting-UA receipt attribute
    */
   public String getReceiptFrom() {
      return getAS3From();
   }


   /**
    *  Copies, <i>on unpackage</i>, the receipt request held by the
    *  unpackager into this message.
    *  @see com.elronor.ediintmsg.EdiintMessage#getUnpackagedReceiptRequest()
    */
	protected void getUnpackagedReceiptRequest () {
		// Precondition: createEdiintUnpackager has already run. Before that, unpackager is null
		// and this line throws NullPointerException. The copied request is itself null if the
		// unpackager never created one.
		setReceiptRequest(unpackager.getReceiptRequest());
	}

	/*
	 *  Get the protocol of this message instance
	 */
	public String getProtocol () {
		// Must match AS3MessageUnpackager.getProtocol.
		return "AS3";
	}
}
