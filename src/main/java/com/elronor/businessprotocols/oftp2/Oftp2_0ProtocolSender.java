/*
 * Packages outbound OFTP 2.0 files and receipts. send and packageMessage pass the OFTP_2_0
 * protocol type to inherited code, while getPackagingMessage and getPackagingMessage_Mdn build an
 * Oftp2Message from the collaboration's OFTP_2_0 settings. Signing and receipt-request choices are
 * written to the inherited packagedState as they are configured. Certificate-exchange messages,
 * marked by oftp.scx.MessageType metadata, are neither signed nor encrypted and ask only for an
 * unsigned receipt.
 */
package com.elronor.businessprotocols.oftp2;

import com.dalrolia.cmsmsg.exception.CmsMessageException;
import com.elronor.businessprotocols.oftp2.packaging.Oftp2Message;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.OFTP;
import com.elronor.collaboration.OFTP_2_0;
import com.elronor.collaboration.Oftp2MessageSecurity;
import com.elronor.collaboration.ReceiptType;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.Policy;
import com.elronor.tradingengine.messaging.handler.ProtocolHandlerException;
import com.elronor.tradingengine.messaging.handler.SignatureCertificateException;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Oftp2_0ProtocolSender
  extends OftpProtocolSender
{
  public void send(final Message messageToSend)
  {
    send(messageToSend, OftpProtocolSender.ProtocolType.OFTP_2_0);
  }
  
  protected void packageMessage(Message message)
    throws ProtocolHandlerException, CmsMessageException
  {
    packageMessage(message, OftpProtocolSender.ProtocolType.OFTP_2_0);
  }
  
  protected Oftp2Message getPackagingMessage(Message message)
    throws ProtocolHandlerException
  {
    Oftp2Message oftp2Message = new Oftp2Message();
    
    // The collaboration's business protocol must be an OFTP_2_0, or this cast throws
    // ClassCastException.
    OFTP_2_0 oftp2 = (OFTP_2_0)message.getBinaryCollaboration().getBusinessProtocol();
    setCompression(oftp2Message, oftp2.getCompressionType());
    
    // Any value under oftp.scx.MessageType marks a certificate-exchange message.
    boolean isCertExchange = message.getMetadata("oftp.scx.MessageType") != null;
    
    // Both calls write to packagedState, so it must be set up before getPackagingMessage runs.
    setReceiptRequest(oftp2, isCertExchange);
    setMessageSecurity(oftp2Message, oftp2, isCertExchange);
    
    setCanonicalization(oftp2Message, message);
    
    return oftp2Message;
  }
  
  protected Oftp2Message getPackagingMessage_Mdn(Message message)
    throws ProtocolHandlerException
  {
    Oftp2Message oftp2Message = new Oftp2Message();
    
    OFTP_2_0 oftp2 = (OFTP_2_0)message.getBinaryCollaboration().getBusinessProtocol();
    
    setMessageSecurityMdn(oftp2Message, oftp2, message);
    
    return oftp2Message;
  }
  
  protected void setReceiptRequest(OFTP_2_0 businessProtocol, boolean isCertExchange)
  {
    Oftp2MessageSecurity messageSecurity = (Oftp2MessageSecurity)businessProtocol.getMessageSecurity();
    // A signed receipt is requested only for ordinary messages whose security settings ask for a
    // signed MDN, and its MIC algorithm is the MDN digest algorithm.
    if ((!isCertExchange) && (messageSecurity.isMdnSigned()))
    {
      this.packagedState.setReceiptRequested(ReceiptType.SIGNED);
      this.packagedState.setReceiptMicAlgorithm(messageSecurity.getMdnDigestAlgorithm().toString());
    }
    else
    {
      this.packagedState.setReceiptRequested(ReceiptType.UNSIGNED);
    }
  }
  
  protected void setMessageSecurity(Oftp2Message oftp2Message, OFTP_2_0 businessProtocol, boolean isCertExchange)
    throws ProtocolHandlerException
  {
    // Returning here skips encryption as well as signing.
    if (isCertExchange) {
      return;
    }
    MessageSecurity messageSecurity = businessProtocol.getMessageSecurity();
    if (messageSecurity.isSignMessage())
    {
      oftp2Message.signMessage(messageSecurity.getPSEId(), messageSecurity.getSigningCertificateId(), messageSecurity.getDigestAlgorithm());
      try
      {
        // The recorded certificate id is the configured one or, failing that, the PSE policy's
        // preferred signing certificate; a CertificateManagementException is rethrown as
        // SignatureCertificateException.
        this.packagedState.setSignatureInfo(
          getSigningCertificateId(messageSecurity), 
          messageSecurity.getDigestAlgorithm().toString());
      }
      catch (CertificateManagementException e)
      {
        throw new SignatureCertificateException(e.getMessage(), e);
      }
    }
    // Encryption is configured whether or not the message is signed.
    setMessageSecurityEncryption(oftp2Message, messageSecurity);
  }
  
  /**
   * Signs a receipt only when the request asked for a signed receipt, using the MDN digest
   * algorithm rather than the message digest algorithm; otherwise the receipt is left unsigned.
   */
  protected void setMessageSecurityMdn(Oftp2Message oftp2Message, OFTP businessProtocol, Message message)
    throws ProtocolHandlerException
  {
    Oftp2MessageSecurity messageSecurity = (Oftp2MessageSecurity)businessProtocol.getMessageSecurity();
    if (Boolean.parseBoolean(message.getMetadata("oftp2.mdn.SignedRequested")))
    {
      oftp2Message.signMessage(messageSecurity.getPSEId(), messageSecurity.getSigningCertificateId(), messageSecurity.getMdnDigestAlgorithm());
      try
      {
        this.packagedState.setSignatureInfo(
          getSigningCertificateId(messageSecurity), 
          messageSecurity.getMdnDigestAlgorithm().toString());
      }
      catch (CertificateManagementException e)
      {
        throw new SignatureCertificateException(e.getMessage(), e);
      }
    }
  }
  
  protected String getOftpDateField(Date date)
  {
    return formatDate(date);
  }
  
  /**
   * The pattern yyyyMMdd gives eight digits, year then month then day; a new SimpleDateFormat is
   * created on each call.
   */
  public static String formatDate(Date date)
  {
    return new SimpleDateFormat("yyyyMMdd").format(date);
  }
  
  protected String getOftpTimeField(Date date)
  {
    return formatTimeWithCounter(date);
  }
  
  protected String getMessagingProtocolType()
  {
    return "Oftp_2_0";
  }
  
  protected String getMessagingProtocolVersion()
  {
    return "2.0";
  }
  
  /**
   * Prefers the configured signing certificate id, else asks the PSE's policy for its preferred
   * one, and throws when neither exists.
   */
  private String getSigningCertificateId(MessageSecurity messageSecurity)
    throws CertificateManagementException
  {
    if (messageSecurity.getSigningCertificateId() != null) {
      return messageSecurity.getSigningCertificateId().toString();
    }
    PSE pse = PSE.getInstance(messageSecurity.getPSEId());
    Policy policy = pse.getPolicy();
    CertificateId certId = policy.getPreferredSigningCertificateId();
    if (certId == null) {
      throw new CertificateManagementException("No preferred signing certificate found");
    }
    return certId.toString();
  }
}
