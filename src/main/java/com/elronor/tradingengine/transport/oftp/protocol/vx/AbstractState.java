package com.elronor.tradingengine.transport.oftp.protocol.vx;

import com.dalrolia.transport.ioclients.IoClient;
import com.elronor.businessprotocols.oftp2.packaging.Oftp2Message;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpExchangePoint;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.packager.content.ByteArrayContent;
import com.elronor.packager.content.RawContent;
import com.elronor.packager.content.StringContent;
import com.elronor.tradingengine.transport.oftp.OftpConnection;
import com.elronor.tradingengine.transport.oftp.OftpMessage;
import com.elronor.tradingengine.transport.oftp.OftpUtil;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommand;
import com.elronor.tradingengine.transport.oftp.commands.OftpCommandException;
import com.elronor.tradingengine.transport.oftp.commands.vx.AUCH;
import com.elronor.tradingengine.transport.oftp.commands.vx.AURP;
import com.elronor.tradingengine.transport.oftp.commands.vx.AnswerReason;
import com.elronor.tradingengine.transport.oftp.commands.vx.ESID;
import com.elronor.tradingengine.transport.oftp.commands.vx.EndSessionReason;
import com.elronor.tradingengine.transport.oftp.commands.vx.SECD;
import com.elronor.tradingengine.transport.oftp.commands.vx.SSID;
import com.elronor.tradingengine.transport.oftp.exchangebuffers.PacketTransmissionBuffer;
import com.elronor.tradingengine.transport.oftp.exchangebuffers.StreamTransmissionBuffer;
import com.elronor.tradingengine.transport.oftp.exchangebuffers.TransmissionBuffer;
import com.elronor.tradingengine.transport.oftp.protocol.OftpProtocolSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

import org.apache.log4j.Logger;

/**
 * 
 * <code>AbstractState</code> is an abstract implementation of an OFTP2 State.
 * All concrete states need to extend this
 */
public abstract class AbstractState {

   /**
    * Every command and transmission buffer built by this state uses the same release level, taken
    * once from the settings.
    */
   private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.oftp.protocol.vx.AbstractState");
   protected IoClient ioClient;
   protected int version;
   protected OftpProtocolSettings settings;
   protected OftpConnection connection;
   protected TransmissionBuffer transmissionBuffer;

   public AbstractState(IoClient ioClient, OftpProtocolSettings settings)
   {
      this.ioClient = ioClient;
      this.settings = settings;
      version = settings.getProtocolReleaseLevel();
      // Packet-preserving clients get a packet buffer and all others a stream buffer, so commands
      // are framed to suit the transport.
      if (ioClient.preservesPacketBoundaries()) 
      {
         transmissionBuffer =  new PacketTransmissionBuffer(ioClient, version);
      } 
      else 
      {
         transmissionBuffer =  new StreamTransmissionBuffer(ioClient, version);
      }
      connection = new OftpConnection(ioClient, settings);
   }

   /**
    * This method must be overridden in ALL concrete subclasses
    * 
    * @throws OftpProtocolException
    */
   abstract public void startSession() throws OftpProtocolException;

   /**
    * This method must be overridden in ALL concrete subclasses
    */
   public abstract OftpMessage getOftpMessage();

   /**
    * isFatalError determines if the error is fatal. No error is fatal by default.
    * 
    * @param errorCommand
    */
   protected boolean isFatalError(EndSessionReason errorCommand) 
   {
      // Subclasses override this; with the default, every error interrupts the transfer rather
      // than cancelling it and raises the non-fatal exception.
      return false;
   }

   /**
    * isFatalError determines if the error is fatal. No error is fatal by default.
    * 
    * @param errorCommand
    */
   protected boolean isFatalError(AnswerReason errorCommand) 
   {
      // Same default as the EndSessionReason overload: nothing is fatal unless a subclass says so.
      return false;
   }

   /**
    * signalTransferError interrupts or cancels the transfer associated with the
    * given state.
    * 
    * @param errorCommand
    */
   protected void signalTransferError(EndSessionReason errorCommand, String reason) 
   {
      // reason must not be null; an empty reason falls back to the error code's text.
      if (reason.length() == 0)
         reason = errorCommand.toString();
      logger.error("signalTransferError. Error=" + errorCommand + "[" + reason + "]");
      OftpMessage oftpMessage = getOftpMessage();
      // With no message bound to this state, the error is only logged.
      if (oftpMessage == null) return;
      // Fatal errors cancel the transfer; all others only interrupt it.
      if (isFatalError(errorCommand))
      {
         oftpMessage.cancelTransfer(reason);
      }
      else
      {
         oftpMessage.interruptTransfer(reason);
      }
   }

   /**
    * signalTransferError interrupts or cancels the transfer associated with the
    * given state.
    * 
    * @param errorCommand
    */
   protected void signalTransferError(AnswerReason errorCommand, String reason) 
   {
      // reason must not be null; an empty reason falls back to the error code's text.
      if (reason.length() == 0)  reason = errorCommand.toString();
      logger.error("signalTransferError. Error=" + errorCommand + "[" + reason + "]");
      OftpMessage oftpMessage = getOftpMessage();
      if (oftpMessage == null) return;
      if (isFatalError(errorCommand))
      {
         oftpMessage.cancelTransfer(reason);
      }
      else
      {
         oftpMessage.interruptTransfer(reason);
      }
   }

   /**
    * This method will send an ESID command to the remote party to release the
    * connection, unless the received command is itself an ESID.
    * 
    * 
    * @param errorCommand
    * @param receivedCommand
    * @throws OftpProtocolException
    */
   protected void errorRelease(EndSessionReason errorCommand, String reason, OftpCommand receivedCommand) throws OftpProtocolException 
   {
      // Command char "F" marks an ESID, as the cast below relies on. When the partner has already
      // ended the session, no ESID is sent back, and the given errorCommand and reason are not
      // used.
      if (isCommand(receivedCommand, "F")) 
      {
         ESID esid = (ESID) receivedCommand;
         logger.error("Received ESID from partner.  Reason: " + esid.getReasonCode() + ":" + esid.getReasonText());
         closeIoClient();
         // The transfer is signalled with the partner's reason, and the same reason decides
         // whether the exception is fatal.
         signalTransferError(esid.getReasonCode(), esid.getReasonText());
         if (isFatalError(esid.getReasonCode())) {
            throw new OftpFatalProtocolException("Received ESID from partner.  Reason: " + esid.getReasonCode() + ":" + esid.getReasonText());
         } else {
            throw new OftpProtocolException("Received ESID from partner.  Reason: " + esid.getReasonCode() + ":" + esid.getReasonText());
         }
      } 
      else 
      {
         // This path has no cause, so the thrown exception carries only the reason.
         errorReleaseWithException(errorCommand, reason, null);
      }
   }

   /**
    * This method will send an ESID command to the remote party to release the
    * connection.
    * 
    * 
    * @param errorCommand
    * @param t
    * @throws OftpProtocolException
    */
   protected void errorReleaseWithException(EndSessionReason errorCommand, String reason, Exception t) throws OftpProtocolException 
   {
      try {
         // A null reason falls back to the error code's text; an empty one is kept here.
         reason = reason == null ? errorCommand.toString() : reason;
         ESID esid = new ESID(version);
         esid.setReasonCode(errorCommand);
         esid.setReasonText(reason);
         transmissionBuffer.sendOftpCommand(esid);
      } catch (IOException ioe) {
         // A send failure is only logged, so the release still goes ahead and the exception below
         // is still thrown.
         if (logger.isDebugEnabled()) logger.debug("Error trying to send ESID and close connection", ioe);
      } catch (Exception e) {
         logger.error("Error sending ESID command", e);
      } finally {
         // Runs whether or not the ESID went out, so the transfer is always signalled and the
         // connection always closed.
         signalTransferError(errorCommand, reason);
         closeIoClient();
      }
      // This method never returns normally; the error code picks the fatal or non-fatal exception,
      // and t is attached as the cause when given.
      if (t == null) {
         if (isFatalError(errorCommand)) {
            throw new OftpFatalProtocolException(reason);
         } else {
            throw new OftpProtocolException(reason);
         }
      } else {
         if (isFatalError(errorCommand)) {
            throw new OftpFatalProtocolException(reason, t);
         } else {
            throw new OftpProtocolException(reason, t);
         }
      }
   }

   /**
    * Disconnect this ioclient
    */
   protected void closeIoClient() 
   {
      try 
      {
         // IOException is swallowed so that error paths still reach their own throw.
         ioClient.disconnect();
      } 
      catch (IOException ieo) 
      {
         // ignored
      }
   }

   /**
    * This method determines if the given oftpCommand is of the desired command
    * type.
    * 
    * @param oftpCommand
    * @param desiredCommand
    */
   protected boolean isCommand(OftpCommand oftpCommand, String desiredCommand) 
   {
      // oftpCommand must not be null.
      return oftpCommand.getCommandChar().equals(desiredCommand);
   }
   /**
    * buildSSID is a helper method to create an SSID command from the OFTP
    * parameters.
    * 
    * @throws OftpCommandException
    */
   protected SSID buildSSID() throws OftpCommandException 
   {
      // Every field comes from the local settings except the special logic indicator, which is
      // always off.
      SSID ssid = new SSID(version);
      ssid.setSendReceiveCapabilities(settings.getSendReceiveCapabilities());
      ssid.setCompression(settings.isBufferCompressionSupported());
      ssid.setCredit(settings.getCreditCounterSize());
      ssid.setDataExchangeBufferSize(settings.getDataExchangeBufferSize());
      ssid.setPassword(settings.getMyPassword());
      ssid.setProtocolReleaseVersion(settings.getProtocolReleaseLevel());
      ssid.setRestartCapable(settings.isRestartCapable());
      ssid.setSecureAuthentication(settings.isSecureAuth());
      ssid.setSenderIdentificationCode(settings.getMySSIDCode());
      ssid.setSendReceiveCapabilities(settings.getSendReceiveCapabilities());
      ssid.setSpecialLogicIndicator(false);
      return ssid;
   }

   /**
    * Waits for a SECD command and responds with a AUCH command
    * 
    * @throws OftpProtocolException 
    */
   protected boolean waitforSecureAuth() throws OftpProtocolException 
   {
      // Release levels below 5 skip secure authentication and report success.
      if (version < 5) {
         return true;
      }
      try 
      {
         //Receive SECD command
         OftpCommand oftpCommand = transmissionBuffer.getNextOftpCommand();
         // Command char "J" is expected here; the error text names it SECD.
         if (!isCommand(oftpCommand, "J")) 
         {
            logger.error("Error in OFTP2 listener state start session.  Expected SECD command but received: " + new String(oftpCommand.getCommandStream().array()));
            errorRelease(EndSessionReason.PROTOCOL_VIOLATION, "Invalid command received. Expected SECD.", oftpCommand);
            return false;
         }
         //Respond with an AUCH command
         String randomAuth = generateRandomAuth();
         logger.debug("Sending random auth challenge");
         AUCH auch = new AUCH(version);
         auch.setChallenge(encryptRandomAuth(randomAuth));
         transmissionBuffer.sendOftpCommand(auch);
         
         //Receive AURP
         oftpCommand = transmissionBuffer.getNextOftpCommand();
         // Command char "S" is expected here and is cast to AURP below.
         if (!isCommand(oftpCommand, "S")) 
         {
            errorRelease(EndSessionReason.PROTOCOL_VIOLATION, "Invalid command received. Expected AURP.", oftpCommand);
            return false;
         }
         AURP aurp = (AURP) oftpCommand;
         String authResponse = new String(aurp.getResponse());
         logger.debug("Received random auth response");
         // The decrypted response must match the sent digits exactly, for example
         // "04918273650192837465".
         if (randomAuth.equals(authResponse)) {
            return true;
         } else {
            logger.error("Error in OFTP2 listener state start session.  Expected AURP challenge response in invalid.");
            errorReleaseWithException(EndSessionReason.INVALID_CHALLENGE_RESPONSE, "Challange response is incorrect", null);
            return false;
         }
      } catch (OftpProtocolException oftpe) {
         // The release helpers always throw OftpProtocolException after sending ESID. Rethrowing
         // keeps that exception out of the generic catch, which would release the session a second
         // time.
         throw oftpe;
      } catch (Exception e) {
         // Unexpected error. Do we want to get rid of the transfer?
         logger.error("Error in secure authentication setup.  Sending ESID and disconnecting", e);
         // Any other failure, such as encryption or I/O, releases the session with UNSPECIFIED.
         errorReleaseWithException(EndSessionReason.UNSPECIFIED, e.getMessage(), null);
         return false;
      }
   }
   
   /**
    * Sends a SECD command, waits for the AUCH command and responds with an AURP command
    * 
    * @throws OftpProtocolException 
    */
   protected boolean sendSecureAuth() throws OftpProtocolException 
   {
      // Release levels below 5 skip secure authentication and report success.
      if (version < 5) {
         return true;
      }
      try 
      {
         //Send SECD command
         SECD secd = new SECD(version);
         transmissionBuffer.sendOftpCommand(secd);
         
         //Receive AUCH command
         OftpCommand oftpCommand = transmissionBuffer.getNextOftpCommand();
         // Command char "A" is expected here and is cast to AUCH below.
         if (!isCommand(oftpCommand, "A")) 
         {
            logger.error("Error in OFTP2 listener state start session.  Expected AUCH command but received: " + new String(oftpCommand.getCommandStream().array()));
            errorRelease(EndSessionReason.PROTOCOL_VIOLATION, "Invalid command received. Expected AUCH.", oftpCommand);
            return false;
         }
         AUCH auch = (AUCH) oftpCommand;
         byte[] randomAuthEncrypted = auch.getChallenge();
         
         //Respond with AURP decrypted
         byte[] randomAuthResponse;
         try {
            randomAuthResponse = decryptRandomAuth(randomAuthEncrypted);
         } catch (OftpProtocolException e) {
            // A challenge that cannot be decrypted ends the session with UNSPECIFIED and the cause.
            logger.error("Error in secure authentication setup.  Sending ESID and disconnecting");
            errorReleaseWithException(EndSessionReason.UNSPECIFIED, e.getMessage(), e);
            return false;
         }
         AURP aurp = new AURP(version);
         aurp.setResponse(randomAuthResponse);
         // Success only means the decrypted response was sent; the partner checks it.
         transmissionBuffer.sendOftpCommand(aurp);
         return true;
      } catch (OftpProtocolException oftpe) {
         // As in receiveSecureAuth, the release helpers have already ended the session, so their
         // exception keeps the partner's reason instead of a second release with UNSPECIFIED.
         throw oftpe;
      } catch (Exception e) {
         // Unexpected error. Do we want to get rid of the transfer?
         logger.error("Error in secure authentication setup.  Sending ESID and disconnecting");
         // Any other failure, such as I/O, ends the session with UNSPECIFIED and the cause
         // attached.
         errorReleaseWithException(EndSessionReason.UNSPECIFIED, e.getMessage(), e);
         return false;
      }
   }
   
   /**
    * Encrypts the challenge for the remote party, found by its SSID code, and names the local
    * party's PSE as the sender.
    */
   private byte[] encryptRandomAuth(String randomAuth) throws OftpProtocolException 
   {
       try
      {
         //Looks up the remote party by SSID.
         LocalParty sender = null;
         RemoteParty receiver = null;
         OftpExchangePoint remoteEp = OftpUtil.findOftpExchangePointBySSIDCode(settings.getRemoteSSIDCode());
         if (remoteEp != null)
         {
            receiver = (RemoteParty) remoteEp.getOwningParty();
         }
         
         //Looks up the local party by SSID.  The OFTP version needs to be passed in because it is possible to have the same SSID code for multiple OFTP exchange points.
         ExchangePoint ep = OftpUtil.findLocalOftpExchangePointBySSIDCode(settings.getMySSIDCode(), (version >= 5 ? "Oftp_2_0" : "Oftp_1_3"));
         if (ep != null)
         {
            sender = (LocalParty) ep.getOwningParty();
         }
         
         // receiver is only set when remoteEp was found, so this check also guards the remoteEp
         // use below.
         if (receiver == null || sender == null) {
            throw new OftpProtocolException("Party with SSID code: " + settings.getMySSIDCode() + " does not have an valid OFTP2 Business Protocol");
         }
         
         // An exchange-point secure-auth certificate takes precedence over the party's default
         // encryption certificate.
         CertificateId encryptionCertId = (remoteEp.getSecureAuthCertificateId() != null ? remoteEp.getSecureAuthCertificateId() : receiver.getDefaultEncryptionCert());
         Oftp2Message oftp2Message = new Oftp2Message();
         oftp2Message.setPayload(new StringContent(randomAuth));
         // 168 is the key length passed with triple-DES CBC.
         oftp2Message.encryptMessage(AlgorithmIdentifier.des_EDE3_CBC, 168, encryptionCertId, sender.getPseId());
         ByteArrayOutputStream outStream = new ByteArrayOutputStream();
         oftp2Message.writeTo(outStream);
         return outStream.toByteArray();
      } catch (Exception e) {
         // Every failure, including the missing-party error above, comes out wrapped in
         // OftpProtocolException.
         throw new OftpProtocolException(e);
      }
   }

   /**
    * Decrypts the partner's challenge with the local party's PSE and returns the raw payload
    * bytes.
    */
   private byte[] decryptRandomAuth(byte[] encryptedAuth) throws OftpProtocolException 
   {
      try
      {
         //Looks up the local party by SSID.  The OFTP version needs to be passed in because it is possible to have the same SSID code for multiple OFTP exchange points.
         LocalParty receiver = null;
         ExchangePoint ep = OftpUtil.findLocalOftpExchangePointBySSIDCode(settings.getMySSIDCode(), (version >= 5 ? "Oftp_2_0" : "Oftp_1_3"));
         if (ep != null) {
            receiver = (LocalParty) ep.getOwningParty();
         }
         if (receiver == null) {
            // Without a local party there is no PSE to decrypt with.
            throw new OftpProtocolException("Can not find local party");
         }
         PSEId pseId = receiver.getPseId();
         
         Oftp2Message oftp2Message = new Oftp2Message();
         oftp2Message.setMessageSource(new ByteArrayContent(encryptedAuth).getInputStream());
         oftp2Message.unpackage(pseId, false, false, true, false);
         RawContent decryptedAuth = oftp2Message.getPayload();
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         decryptedAuth.writeTo(out);
         return out.toByteArray();
      } catch (Exception e) {
         // Every failure, including the missing-party error above, comes out wrapped in
         // OftpProtocolException.
         throw new OftpProtocolException(e);
      }
   }
   
   private String generateRandomAuth() {
      StringBuilder auth = new StringBuilder(20);
      SecureRandom randomGenerator = new SecureRandom();
      // Each step appends one digit from 0 to 9, so the result is always 20 characters and keeps
      // leading zeros.
      for (int i = 0; i < 20; i++) {
         auth = auth.append(randomGenerator.nextInt(10));
      }
      return auth.toString();
   }
   
   
}
