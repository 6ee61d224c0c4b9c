package com.elronor.ediintmsg.asx;

import com.elronor.ediintmsg.EdiintMessage;
import com.elronor.ediintmsg.EdiintMessageUnpackager;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.packager.mime.util.MimeUtility;
import com.elronor.smimemsg.SmimeMessagePackager;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;

import java.io.InputStream;

/**
 * Message whose parties travel in the X-Cyclone-From and X-Cyclone-To headers. Sender, receiver,
 * EDIINT ids and receipt parties all derive from those two headers.
 */
public class ASxMessage extends EdiintMessage {

   /**
    * Set only by createEdiintUnpackager. It stays null on a message built for sending rather than
    * unpackaged.
    */
   private ASxMessageUnpackager unpackager;
   /**
    * Typed copy of the receipt request. setReceiptRequest keeps it in step with the base class.
    */
   private ASxReceiptRequest receiptMdnInfo;


   /**
    *  Instantiates a new instance of an <code>ASxMessage</code>.
    */
   public ASxMessage () {

      super ();

   }


   /**
    *  Instantiates a new instance of an <code>ASxMessage</code>, using an an existing
    *  <code>EdiintMessage</code> as a template.
    *
    *  @param  originalMessage  The original <code>EdiintMessage</code> from which to
    *      create this message
    *
    *  @throws  SmimeMessageGeneralException  if an error occurs instantiating the new
    *      <code>ASxMessage</code> template
    */
   public ASxMessage (EdiintMessage originalMessage) throws SmimeMessageGeneralException {

      super (originalMessage);

   }


   /**
    *  Gets the <code>receiver</code> attribute of the <code>ASxMessage</code> object
    *
    *  @return  The <code>receiver</code> value
    */
   public String getReceiver () {

      return getASxTo ();

   }


   /**
    *  Gets the <code>sender</code> attribute of the <code>ASxMessage</code> object
    *
    *  @return  The <code>sender</code> value
    */
   public String getSender () {

      return getASxFrom ();

   }


   /**
    *  Sets the <code>X-Cyclone-From</code> header from the passed value.
    *
    *  @param  value  The new value for the <code>X-Cyclone-From</code> header
    */
   public void setASxFrom (String value) {

      // The value is stored quoted and read back through unquoteHeaderValue, so getASxFrom returns
      // it unquoted. Keep the pair in step.
      super.setHeader ("X-Cyclone-From", MimeUtility.quoteHeaderValue(value));

   }


   /**
    *  Gets the value of the <code>X-Cyclone-From</code> header.
    *
    *  @return  The value of the <code>X-Cyclone-From</code> header
    */
   public String getASxFrom () {

      return MimeUtility.unquoteHeaderValue(super.getHeader ("X-Cyclone-From"));

   }


   /**
    *  Sets the <code>X-Cyclone-To</code> header from the passed value.
    *
    *  @param  value  The new value for the <code>X-Cyclone-To</code> header
    */
   public void setASxTo (String value) {

      super.setHeader ("X-Cyclone-To", MimeUtility.quoteHeaderValue(value));

   }


   /**
    *  Gets the value of the <code>X-Cyclone-To</code> header.
    *
    *  @return  The value of the <code>X-Cyclone-To</code> header
    */
   public String getASxTo () {

      return MimeUtility.unquoteHeaderValue(super.getHeader ("X-Cyclone-To"));

   }


   /**
    *  Gets the <code>senderId</code> attribute of the EdiintMessage object.
    *
    *  @return  The <code>senderId</code> value
    */
   public String getEdiintSenderId () {

      return this.getASxFrom ();

   }


   /**
    *  Gets the <code>receiverId</code> attribute of the EdiintMessage object.
    *
    *  @return  The <code>receiverId</code> value
    */
   public String getEdiintReceiverId () {

      return this.getASxTo ();

   }


   /**
    *  Sets the <code>receiptRequest</code> attribute
    *
    *  @param  receiptRequest The new "receipt request" object
    */
   public void setReceiptRequest (ASxReceiptRequest receiptRequest) {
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
	public ASxReceiptRequest getReceiptRequest () {
		// Null until setReceiptRequest runs, for example on an inbound message before
		// getUnpackagedReceiptRequest.
		return receiptMdnInfo;
	}


   /**
    *  Creates this particular message type's "packager," an
    *  <code>ASxMessagePackager</code>.
    *
    *  @see  com.elronor.ediintmsg.EdiintMessage#createPackager()
    *  @see  com.elronor.ediintmsg.asx.ASxMessagePackager
    *
    *  @return  An <code>ASxMessagePackager</code>
    */
   protected SmimeMessagePackager createPackager () {

      return new ASxMessagePackager (this);

   }


   /**
    *  Creates this particular message type's "unpackager," an
    *  <code>ASxMessageUnpackager</code>.
    *
    *  @param  messageSource  The InputStream of the message to unpackage
    *  @param  metadata  The metadata record for the object to unpackage
    *
    *  @see  com.elronor.ediintmsg.EdiintMessage#createEdiintUnpackager(InputStream, MetadataEventContent)
    *  @see  com.elronor.ediintmsg.asx.ASxMessageUnpackager
    *
    *  @return  An <code>ASxMessageUnpackager</code> instance.
    */
   protected EdiintMessageUnpackager createEdiintUnpackager (InputStream messageSource, MetadataEventContent metadata)
      throws SmimeMessageGeneralException {

      // Kept so that getUnpackagedReceiptRequest can later read the receipt request this
      // unpackager builds.
      this.unpackager = new ASxMessageUnpackager (messageSource, metadata);
      return this.unpackager;

   }


   /**
    *  Returns <code>true</code>, since ASx messages do not use MIME folding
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
      return getASxTo();
   }


   /**
    *  Get the Original-Recipient, which will be this MDN's To: party
    *
    *  @see com.elronor.ediintmsg.EdiintMessage#getReceiptOriginalRecipient()
    *  @return The Original-Recipient receipt attribute
    */
   public String getReceiptOriginalRecipient() {
      // Same value as getReceiptFinalRecipient, since both come from X-Cyclone-To.
      return getASxTo();
   }


   /**
    *  Get the Reporting-UA (the <code>X-Cyclone-From</code> party).
    *  @return The Reporting-UA receipt attribute
    */
   public String getReceiptFrom() {
      return getASxFrom();
   }


   /**
    *  Copies, <i>on unpackage</i>, the receipt request held by the
    *  unpackager into this message.
    *  @see com.elronor.ediintmsg.EdiintMessage#getUnpackagedReceiptRequest()
    */
	protected void getUnpackagedReceiptRequest () {
		// Precondition: createEdiintUnpackager has already run. Before that, unpackager is null
		// and this line throws NullPointerException. The copied request is null if none was
		// created.
		setReceiptRequest(unpackager.getReceiptRequest());
	}

	/*
	 *  Get the protocol of this message instance
	 */
	public String getProtocol () {
		// Must match ASxMessageUnpackager.getProtocol.
		return "ASx";
	}
}
