/*
 * Packages outbound OFTP messages and receipts for exchange points speaking version 1.3 or, for
 * any other version, 1.4. send works out the version from the production exchange point, keeps it
 * in protocolType and passes it to the inherited send. packageMessage and the date and time
 * formatters read that field later, so send must run first and one instance must not send two
 * messages at once. Normal messages get no compression, an unsigned receipt request, and signing
 * and encryption turned off before encryption settings are applied; receipts get no compression
 * and the business protocol's encryption settings as they stand.
 */
package com.elronor.businessprotocols.oftp2;

import com.dalrolia.cmsmsg.exception.CmsMessageException;
import com.elronor.businessprotocols.oftp2.packaging.Oftp2Message;
import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.OFTP;
import com.elronor.collaboration.OFTP_1_3;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.transport.oftp.OftpExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpSharedExchangePoint;
import com.elronor.tradingengine.messaging.handler.MessageDelegatedException;
import com.elronor.tradingengine.messaging.handler.ProtocolHandlerException;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Oftp1_3ProtocolSender extends OftpProtocolSender {
   /**
    * Null until send runs; afterwards holds the version resolved for the last message sent.
    */
   private ProtocolType protocolType;

   @Override
   public void send(Message messageToSend) throws MessageDelegatedException {
      // Resolved before sending because packaging and date formatting further down read this
      // field.
      protocolType = this.getProtocolType(messageToSend);
      this.send(messageToSend, protocolType);
   }

   /*
    * Packages the message using the protocol type resolved in send.
    */
   protected void packageMessage(Message message) throws ProtocolHandlerException, CmsMessageException {
      this.packageMessage(message, protocolType);
   }

   /**
    * Sets compression, receipt request, message security and canonicalization
    * on a message that is about to be sent.
    */
   @Override
   protected Oftp2Message getPackagingMessage(Message message) throws ProtocolHandlerException {
      Oftp2Message oftp2Message = new Oftp2Message();

      // The business protocol must be an OFTP_1_3, or the cast throws ClassCastException.
      OFTP_1_3 oftp2 = (OFTP_1_3) message.getBinaryCollaboration()
            .getBusinessProtocol();

      setCompression(oftp2Message, CompressionType.NONE);

      // Writes the inherited packagedState rather than the Oftp2Message, so that state must exist
      // when packaging runs.
      setReceiptRequest();

      setMessageSecurity(oftp2Message, oftp2);

      setCanonicalization(oftp2Message, message);

      return oftp2Message;
   }

   /*
    * Sets compression and MDN message security on an MDN about to be sent.
    */
   @Override
   protected Oftp2Message getPackagingMessage_Mdn(Message message)
         throws ProtocolHandlerException {
      Oftp2Message oftp2Message = new Oftp2Message();
      OFTP_1_3 oftp2 = (OFTP_1_3) message.getBinaryCollaboration()
            .getBusinessProtocol();

      setCompression(oftp2Message, CompressionType.NONE);

      // Unlike normal messages, the receipt path leaves the signing and encryption flags
      // unchanged.
      setMessageSecurityMdn(oftp2Message, oftp2, message);

      return oftp2Message;
   }

   /*
    * Always requests an unsigned receipt.
    */
   protected void setReceiptRequest() {
      packagedState.setReceiptRequested(ReceiptType.UNSIGNED);
   }

   /*
    * Turns off signing and encryption on the business protocol's message
    * security and applies its encryption settings to the message.
    */
   protected void setMessageSecurity(Oftp2Message oftp2Message,
         OFTP_1_3 businessProtocol) throws ProtocolHandlerException {

      MessageSecurity messageSecurity = businessProtocol
            .getMessageSecurity();

      // Both flags are cleared on the MessageSecurity object the business protocol returns before
      // its encryption settings are applied to the message.
      messageSecurity.setSignMessage(false);
      messageSecurity.setEncryptMessage(false);

      setMessageSecurityEncryption(oftp2Message, messageSecurity);
   }

   /*
    * Applies the business protocol's encryption settings to an MDN.
    */
   @Override
   protected void setMessageSecurityMdn(Oftp2Message oftp2Message,
         OFTP businessProtocol, Message message)
         throws ProtocolHandlerException {
      MessageSecurity messageSecurity = businessProtocol.getMessageSecurity();

      setMessageSecurityEncryption(oftp2Message, messageSecurity);

   }

   /*
    * Determines weather to use the OftpExchangePoint or the
    * OftpSharedExchangePoint.
    */
   private Oftp1_3ProtocolSender.ProtocolType getProtocolType(
         Message messageToSend) {
      OftpExchangePoint exchangePoint;

      // A shared exchange point is resolved to the exchange point it will poll, whose version then
      // decides the protocol.
      if(messageToSend.getProductionExchangePoint().getTransportType().equals(
            OftpSharedExchangePoint.TRANSPORT_TYPE)) {
         var sharedExchangePoint = (OftpSharedExchangePoint) messageToSend
               .getProductionExchangePoint();
         exchangePoint = sharedExchangePoint.getSharedOftpExchangePointToPoll();
      } else {
         exchangePoint = (OftpExchangePoint) messageToSend
               .getProductionExchangePoint();
      }

      // Only the exact string "1.3" selects OFTP_1_3; "1.4" or any other value selects OFTP_1_4,
      // which switches the date field to yyyyMMdd and the time field to the counter format.
      return exchangePoint.getVersion().equals("1.3") ? ProtocolType.OFTP_1_3
            : ProtocolType.OFTP_1_4;
   }

   /*
    * @see com.elronor.businessprotocols.oftp2.OftpProtocolSender#
    * getOftpDateField(java.util.Date)
    */
   @Override
   protected String getOftpDateField(Date date) {
      // yymmdd for 1.3
      // ccyymmdd for 1.4
      return protocolType == ProtocolType.OFTP_1_3 ? new SimpleDateFormat(
            "yyMMdd").format(date) : new SimpleDateFormat("yyyyMMdd")
            .format(date);
   }

   /*
    * @see com.elronor.businessprotocols.oftp2.OftpProtocolSender#
    * getOftpTimeField(java.util.Date)
    */
   @Override
   protected String getOftpTimeField(Date date) {
      // hhmmss for 1.3
      // hhmmssn for 1.4
      return protocolType == ProtocolType.OFTP_1_3 ? new SimpleDateFormat(
            "HHmmss").format(date) : formatTimeWithCounter(date);
   }

   /**
    * Reports the 1.3 name and version even when protocolType resolved to 1.4.
    */
   @Override
   protected String getMessagingProtocolType() {
      return "Oftp_1_3";
   }

   @Override
   protected String getMessagingProtocolVersion() {
      return "1.3";
   }

}
