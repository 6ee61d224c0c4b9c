package com.elronor.webservices.protocols.ws.soap.axis.security.handler;

import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.crossworks.ValidatedCertificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.webservices.protocols.ws.soap.axis.AttachmentsImpl;
import com.elronor.webservices.protocols.ws.soap.axis.security.WSSVerifyMessageOperation;
import com.elronor.webservices.soap.security.SecureSOAPMessageException;
import com.elronor.webservices.soap.security.VerifiedSignatureResults;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.components.logger.LogFactory;
import org.apache.axis.utils.Messages;
import org.apache.commons.logging.Log;

/**
 * Helper Jaxrpc handler to help process a web services soap message responsible for unwrapping
 * soap requests. This class is responsible for decrypting, signature verification, Unwrapping,
 * and reference resolutions.
 */
public class WSSReceiverHandler extends WSSHandler {

  private static final Log log = LogFactory.getLog(WSSReceiverHandler.class.getName());

  /**
   * Property set on the Message to specify the 
   * VerifiedSignatureResults. It will be of type VerifiedSignatureResults.
   * This property can be retrieved by 
   * <code>
   * [SOAPMessage].getProperty(PARAM_VERIFIED_SIGNATURE_RESULTS); 
   * </code>
   */
  public static final String PARAM_VERIFIED_SIGNATURE_RESULTS = "verifiedSignatureResults";
  
  /**
   * Verify and decrypt the incoming message and record the results on the unpackaged state.
   */
  public void invoke(MessageContext msgContext) throws AxisFault {
    // The missing-message and missing-PSE faults thrown inside this block are caught below as
    // well, so they are logged like any other failure.
    try {

      Message soapMsg = msgContext.getCurrentMessage();
      com.elronor.collaboration.Message ciMsg = 
        (com.elronor.collaboration.Message)msgContext.getProperty("ci.message");
      if (ciMsg == null) {
        throw AxisFault.makeFault(new SecureSOAPMessageException("Cannot verify SOAP message without Collaboration Message"));
      }

      PSE pse = (PSE)msgContext.getProperty("ci.pse");
      if (pse == null) {
        throw AxisFault.makeFault(new SecureSOAPMessageException("Cannot verify SOAP message without PSE"));
      } 
      WSSVerifyMessageOperation operation = new WSSVerifyMessageOperation(soapMsg, pse);
      operation.invoke();
      // The unpackaged state is updated before the results are put on the message. If verification
      // throws, neither the state nor the message property is touched.
      updateUnpackagedMessageState(soapMsg, operation, ciMsg);
      soapMsg.setProperty(PARAM_VERIFIED_SIGNATURE_RESULTS, operation.getSignatureVerificationResults()); 

    } catch (Exception e) {
      log.error(Messages.getMessage("exception00"), e);
      throw AxisFault.makeFault(e);
    }

  }
  
  private void updateUnpackagedMessageState(Message soapMessage, WSSVerifyMessageOperation operation, 
                                            com.elronor.collaboration.Message ciMsg) {
    UnpackagedMessageState state = getUnpackagedMessageState(soapMessage, ciMsg);

    // update exchange history headers with encryption info
    if (operation.wasEncrypted()) {
      // A missing certificate id or algorithm is recorded as null rather than failing here.
      final String certId = (operation.getEncryptionCertificateId() != null) ? operation
        .getEncryptionCertificateId().toString() : null;
      final String keyExchangeAlg = (operation.getEncryptionAlgorithm() != null) ? operation
        .getEncryptionAlgorithm().toString() : null;
      
      state.setEncryptionInfo(certId, keyExchangeAlg, operation.getEncryptionKeyLength());
    }

    // update exchange history headers with signature info
    if (operation.wasSigned()) {
      setUnpackagedStateSignatureInfo(operation, state);
    }

    // The compression type is always recorded, even when the message was neither signed nor
    // encrypted.
    state.setCompressionType(wasCompressed(soapMessage) ? CompressionType.MIME_GZIP
      : CompressionType.NONE);
  }
  
  /**
   * @return UnpackagedMessageState object from the Ci message, or a new one or one from the 
   * Web services Message Context. The method will modify Ci Message to contain the UnpackagedMessageState
   **/
  private UnpackagedMessageState getUnpackagedMessageState(Message soapMessage, 
                                                           com.elronor.collaboration.Message ciMsg) {
    // Lookup order is the Ci message's current packaging state, then the "ci.unpackagedState"
    // context property, then a new state. Only a newly created state is stored on the Ci message.
    UnpackagedMessageState state = (UnpackagedMessageState)ciMsg.getCurrentPackagingState();
    if (state == null) {
      state = (UnpackagedMessageState)soapMessage.getMessageContext().getProperty("ci.unpackagedState");
      if (state == null) {
        state = UnpackagedMessageState.createInstance(false);
        state.setMessagingProtocol("webservices", "1.0");
        state.setMessageId(null);
        ciMsg.setUnpackagedState(state, null);
      }
    }
    return state;
  }
  
  private boolean wasCompressed(Message soapMessage) {
    // This cast requires the message's attachments to be an AttachmentsImpl. Any other type
    // throws, and invoke turns that into an AxisFault.
    return ((AttachmentsImpl) soapMessage.getAttachmentsImpl()).wasCompressed();
  }
  
  /**
   * Set unpackaged state signature information and the MIC of the signed body
   * from the WSSVerifyMessageOperation results.
   * 
   * @param operation The WSSVerifyMessageOperation results.
   * @param state The UnpackagedMessageState to set the info on.
   */
  private void setUnpackagedStateSignatureInfo(WSSVerifyMessageOperation operation, UnpackagedMessageState state) {
    // update exchange history headers with signature info
    VerifiedSignatureResults results = operation.getSignatureVerificationResults();
    ValidatedCertificate validCert = results.getValidatedCertificate();
    // Without a validated certificate, no signature info or MIC is recorded, even though the
    // message was signed.
    if (validCert != null) {
      // set the cert id and digest alg
      state.setSignatureInfo(operation.getSigningCertificateId().toString(), results
        .getDigestAlgorithm().getName());
      // set the digest/mic of the body
      state.setContentMic(results.getDigestAlgorithm().getName(), results.getSOAPPartDigest());
    }
  }
  
}
