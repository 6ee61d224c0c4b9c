package com.elronor.webservices.protocols.ws.soap.axis.security.handler;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.webservices.collaboration.ws.QNameToEncrypt;
import com.elronor.webservices.collaboration.ws.QNameToSign;
import com.elronor.webservices.collaboration.ws.Webservices;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurity;
import com.elronor.webservices.protocols.ws.security.WSSEncodingType;
import com.elronor.webservices.protocols.ws.security.WSSName;
import com.elronor.webservices.protocols.ws.security.tokens.WSSReference;
import com.elronor.webservices.protocols.ws.security.tokens.WSSSecurityTokenReference;
import com.elronor.webservices.protocols.ws.security.util.WSSMessageBuilder;
import com.elronor.webservices.protocols.ws.security.xmlenc.WSSEncryptionAlgorithmType;
import com.elronor.webservices.protocols.ws.soap.axis.AttachmentPart;
import com.elronor.webservices.protocols.ws.soap.axis.security.WSSEncryptedKey;
import com.elronor.webservices.protocols.ws.soap.axis.security.WSSSecureMessageOperation;
import com.elronor.webservices.protocols.ws.soap.axis.security.WSSSecurity;
import com.elronor.webservices.protocols.ws.soap.axis.security.WSSX509v3SecurityToken;
import com.elronor.webservices.soap.security.SecureSOAPMessageException;
import com.elronor.webservices.soap.security.XmlencEncryptionAlgorithms;
import com.elronor.webservices.soap.util.MessageUtil;
import com.elronor.xml.util.Namespace;
import com.ibm.xml.enc.type.DataReference;
import com.ibm.xml.enc.type.EncryptedData;

import java.util.Iterator;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.components.logger.LogFactory;
import org.apache.commons.logging.Log;

/**
 * Helper Jaxrpc handler to help process a web services soap message intended to return 
 * soap responses. This class is responsible for encrypting, signing, and generating references 
 * for encryption and signature.
 */
public class WSSSenderHandler extends WSSHandler {

  private static final Log logger = LogFactory.getLog(WSSSenderHandler.class.getName());
  
  /**
   * Property used to indicate whether or not the SecurityTokenReference
   * should be included during signing.
   */
  public static final String PARAM_INCLUDE_KEY_INFO = "includeKeyInfo";

  /**
   * Property to indicate the Type of data being Encrypted in the finished message.
   */
  public static final String PARAM_ENCRYPTED_DATA_TYPE = "encryptedDataType";
  
  public static final String ENCRYPTED_DATA_TYPE_CONTENT = "CONTENT";
  public static final String ENCRYPTED_DATA_TYPE_ELEMENT = "ELEMENT";
  
  /**
   * Initiate the handler call.  Sign and encrypt the message before sending.
   */
  public void invoke(MessageContext msgContext) throws AxisFault {

    Message soapMsg = msgContext.getCurrentMessage();
    com.elronor.collaboration.Message ciMsg = 
      (com.elronor.collaboration.Message)msgContext.getProperty("ci.message");
    if (ciMsg == null) {
      throw AxisFault.makeFault(new SecureSOAPMessageException("Cannot secure SOAP message without Collaboration Message"));
    }

    PackagedMessageState packagedState = (PackagedMessageState)msgContext.getProperty("ci.packagedState");
    if (packagedState == null) {
      throw AxisFault.makeFault(new SecureSOAPMessageException("Cannot secure SOAP message without PackagedMessageState"));
    }

    BinaryCollaboration collab = getBinaryCollaboration(ciMsg);
    Webservices bp = getBusinessProtocol(collab);
    // The message security may be null here. getPSE on the next line rejects that before anything
    // uses it.
    WebservicesMessageSecurity msgSec = (WebservicesMessageSecurity)bp.getMessageSecurity();
    WSSSecureMessageOperation operation = new WSSSecureMessageOperation(soapMsg, getPSE(bp));

    // When there is nothing to sign or encrypt, the message goes out unchanged and the packaged
    // state is left alone.
    if (!isSecurityRequired(msgSec, operation)) {
      return;
    }
    
    // These two calls must run before buildWSSSecurity. They put the certificate ids on the
    // operation, and setSigningInfo and setEncryptionInfo read those ids back from it.
    handleSignMessage(msgSec, operation, packagedState);
    handleEncryptMessage(msgSec, operation, packagedState);
      
    buildWSSSecurity(msgSec, operation, soapMsg);

    //signs and/or encrypts the soap message.
    operation.invoke();
    
  }

  /**
   * Examine the MesssageSecurity parameters and conditionally set appropriate values on 
   * the WSSSecureMessageOperation.  This will cause the message to be signed.
   */
  protected void handleSignMessage(WebservicesMessageSecurity msgSec, WSSSecureMessageOperation operation, 
      PackagedMessageState packagedState) throws AxisFault {

    // The signMessage flag alone is not enough. Body, elements or existing attachments must also
    // be selected for signing.
    if (!isSignMessage(msgSec, operation)) {
      return;
    }

    CertificateId signingCert = msgSec.getSigningCertificateId();
    if (signingCert == null) {
      throw AxisFault.makeFault(new IllegalArgumentException("signMessage is true but no signing cert is specified"));
    }

    AlgorithmIdentifier digestAlg = msgSec.getDigestAlgorithm();
    operation.setSigningCertificateId(msgSec.getSigningCertificateId());
    operation.setDigestAlgorithm(digestAlg);

    operation.setIncludeKeyInfo(includeKeyInfo());
    operation.setSignMessage();

    packagedState.setSignatureInfo(msgSec.getSigningCertificateId().toString(), digestAlg.toString());
    // Signing only happens in operation.invoke, after this point. So only the digest algorithm is
    // recorded here, with null content.
    String content = null;
    packagedState.setContentMic(digestAlg.toString(), content);
  }

  /**
   * Examine the MesssageSecurity parameters and conditionally set appropriate values on 
   * the WSSSecureMessageOperation.  This will cause the message to be encrypted.
   */
  protected void handleEncryptMessage(WebservicesMessageSecurity msgSec, WSSSecureMessageOperation operation, 
      PackagedMessageState packagedState) throws AxisFault {

    if (!isEncryptMessage(msgSec)) {
      return;
    }

    CertificateId encCert = msgSec.getEncryptionCertificateId();
    if (encCert == null) {
      throw AxisFault.makeFault(new IllegalArgumentException("encryptMessage is true but no encryption cert is specified"));
    }

    operation.setEncryptionCertId(msgSec.getEncryptionCertificateId());
    operation.setEncryptionAlgorithm(msgSec.getEncryptionAlgorithm());
    operation.setEncryptionKeyLength(msgSec.getEncryptionStrength());
    operation.setEncryptMessage();

    // update exchange history headers with encryption info
    packagedState.setEncryptionInfo(msgSec.getEncryptionCertificateId().toString(), msgSec
        .getEncryptionAlgorithm().toString(), msgSec.getEncryptionStrength());
  }
  
  /**
   * Build the WSSSecurity header description for signing and encryption and set it on the operation.
   */
  protected void buildWSSSecurity(
      WebservicesMessageSecurity msgSec, 
      WSSSecureMessageOperation operation,
      Message soapMsg
  ) throws AxisFault {
    
    // To sign or encrypt the body, we must have a wsu:Id on it; add it
    // here, this is a no-op if one already exists
    addWSUIdToBody(msgSec, soapMsg);

    // Signing info is added before encryption info. Both append security tokens to the same
    // WSSSecurity header.
    try {
      WSSSecurity security = new WSSSecurity();
      setSigningInfo(msgSec, security, operation);
      setEncryptionInfo(msgSec, security, operation, soapMsg);
      operation.setWSSSecurity(security);
    } catch (Exception e) {
      throw AxisFault.makeFault(e);
    }
  }

  /**
   * logic to prepare the signing object.
   * 
   * @param msgSec
   * @param security
   * @param operation
   * @throws AxisFault
   */
  private void setSigningInfo(WebservicesMessageSecurity msgSec, WSSSecurity security, WSSSecureMessageOperation operation) 
  throws AxisFault {
    
    if (!isSignMessage(msgSec, operation)) {
      return;
    }

    try {
      
      ManagedX509Certificate signingCert = ManagedX509Certificate.getInstance(operation
          .getSigningCertificateId());
      // The token id "signingCert" must match the "#signingCert" reference added below.
      WSSX509v3SecurityToken token = new WSSX509v3SecurityToken("signingCert", signingCert
          .getCertificate());
      token.setEncodingType(WSSEncodingType.BASE64_BINARY);
      security.addBinarySecurityToken(token);
      
      security.addSignatureSecurityTokenReference(new WSSSecurityTokenReference(new WSSReference(
          "#signingCert")));
      
      // If no digest algorithm was set on the operation, it defaults to SHA-1 here. The packaged
      // state was already filled in by handleSignMessage.
      setDigestAlgorithm(operation); // validates we have one set
      
      operation.setSignAttachments(msgSec.isSignAttachments());
      
      if (msgSec.isSignBody()) {
        // "#body" refers to the wsu:Id value "body" that addWSUIdToBody writes onto the SOAP body.
        operation.addIDRefToSign("#body");
      }
      
      if (msgSec.hasIdrefsToSign()) {
        for (String s : msgSec.getIdrefsToSign()) {
          operation.addIDRefToSign(s);
        }
      }

      if (msgSec.hasXpathsToSign()) {
        // Each xpath gets a generated id "sign" + index, giving sign0, sign1 and so on in list
        // order.
        int i = 0;
        for (QNameToSign qname : msgSec.getXpathsToSign()) {
          operation.addElementToSign("sign" + i, qname.getLocalPart());
          // A namespace is registered only when both its URI and its prefix are non-blank.
          if (!StringUtil.isNullEmptyOrBlank(qname.getNamespaceURI()) && 
              !StringUtil.isNullEmptyOrBlank(qname.getPrefix())) {
            operation.addElementToSignNamespace(qname.getPrefix(), 
                new Namespace(qname.getPrefix(), qname.getNamespaceURI()));
          }
          i++;
        }
      }

    } catch (Exception e) {
      throw AxisFault.makeFault(e);
    }
    
  }

  /**
  * logic to prepare the encryption object.
  * 
  * @param msgSec
  * @param security
  * @param operation
  * @param soapMsg
  * @throws AxisFault
  */
  @SuppressWarnings("unchecked")
  private void setEncryptionInfo(
      WebservicesMessageSecurity msgSec, 
      WSSSecurity security, 
      WSSSecureMessageOperation operation,
      Message soapMsg
  ) throws AxisFault {
    if (!isEncryptMessage(msgSec)) {
      return;
    }
    try {
      ManagedX509Certificate encCert = ManagedX509Certificate.getInstance(operation
          .getEncryptionCertificateId());
      // The key-encryption algorithm is always RSA (RSA 1.5 for the encrypted key), whatever the
      // configured content encryption algorithm.
      operation.setKeyEncryptionAlgorithm(AlgorithmIdentifier.rsaEncryption);
      WSSEncryptedKey encKey = new WSSEncryptedKey(WSSEncryptionAlgorithmType.RSA_1_5);
      // The token id "encryptionCert" must match the "#encryptionCert" reference on the encrypted
      // key.
      security.addBinarySecurityToken(new WSSX509v3SecurityToken("encryptionCert", encCert
          .getCertificate()));
      encKey.addSecurityTokenReference(new WSSSecurityTokenReference(new WSSReference(
          "#encryptionCert")));

      // Data references are added in a fixed order: attachments, then xpath and idref elements,
      // then the body. The encrypted key goes on the header only after all references exist.
      if (msgSec.isEncryptAttachments()) {
        setAttachmentsDataReference(msgSec, soapMsg, security, encKey);
        operation.setEncryptAttachments(true);
      }

      setElementsDataReference(msgSec, operation, security, encKey);
      addBodyToEncryptList(msgSec, soapMsg, security, operation, encKey);
      security.setEncryptedKey(encKey);

    } catch (Exception e) {
      throw AxisFault.makeFault(e);
    }
  }
  
  /**
   * Register the SOAP body for encryption and add its data reference and encrypted data entry.
   */
  private void addBodyToEncryptList(
      WebservicesMessageSecurity msgSec, 
      Message soapMsg,
      WSSSecurity security, 
      WSSSecureMessageOperation operation, 
      WSSEncryptedKey encKey
  )
    throws AxisFault {
    
    if (!msgSec.isEncryptBody()) {
      return;
    }

    try {
      SOAPEnvelope env = soapMsg.getSOAPEnvelope();
      SOAPBody body = env.getBody();
      // "encBody" is used three times: as the element id, as the data reference URI "#encBody",
      // and as the EncryptedData id. All three must stay equal.
      operation.addElementToEncrypt("encBody", body.getElementName());
      DataReference dataRef = new DataReference();
      dataRef.setURI("#encBody");
      encKey.addDataReference(dataRef);

      EncryptedData encData = WSSMessageBuilder.createEncryptedData(getEncryptedDataType(),
          XmlencEncryptionAlgorithms.getXmlencEncryptonAlgorithm(
              msgSec.getEncryptionAlgorithm()).getValue());
      encData.setId("encBody");
      security.addEncryptedData(encData);

    } catch (Exception e) {
      throw AxisFault.makeFault(e);
    }
  }
  
/**
 * Register the configured xpath and idref elements for encryption and add their
 * data references and encrypted data entries.
 */
@SuppressWarnings("unchecked")
private void setElementsDataReference(
    WebservicesMessageSecurity msgSec, 
    WSSSecureMessageOperation operation, 
    WSSSecurity security, 
    WSSEncryptedKey encKey
) 
    throws AxisFault {

    try {
    
      if (msgSec.hasXpathsToEncrypt()) {
        int i = 0;
        
        for (QNameToEncrypt qname : msgSec.getXpathsToEncrypt()) {
          // The counter advances on the uri line. With two xpaths this gives ids enc0 and enc1
          // with URIs "#enc0" and "#enc1".
          String id = "enc" + i;
          String uri = "#enc" + i++;
          operation.addElementToEncrypt(id, qname.getLocalPart());
          
          if (!StringUtil.isNullEmptyOrBlank(qname.getNamespaceURI()) && 
              !StringUtil.isNullEmptyOrBlank(qname.getPrefix())) {
            operation.addElementToEncryptNamespace(qname.getPrefix(), 
                new Namespace(qname.getPrefix(), qname.getNamespaceURI()));
          }
          
          DataReference dataRef = new DataReference();
          dataRef.setURI(uri);
          encKey.addDataReference(dataRef);
          
          EncryptedData encData = WSSMessageBuilder.createEncryptedData(getEncryptedDataType(),
              XmlencEncryptionAlgorithms.getXmlencEncryptonAlgorithm(
                  msgSec.getEncryptionAlgorithm()).getValue());
          encData.setId(id);
          security.addEncryptedData(encData);
        }
      }
      
      if (msgSec.hasIdrefsToEncrypt()) {
        for (String idref : msgSec.getIdrefsToEncrypt()) {
          // The operation returns the id it will actually use. The reference and the EncryptedData
          // id are built from that returned value.
          idref = operation.addIDRefToEncrypt(idref);
          
          DataReference dataRef = new DataReference();
          // A char plus a String is string concatenation, so this yields "#" followed by the id.
          dataRef.setURI('#' + idref);
          encKey.addDataReference(dataRef);
          
          EncryptedData encData = WSSMessageBuilder.createEncryptedData(getEncryptedDataType(),
              XmlencEncryptionAlgorithms.getXmlencEncryptonAlgorithm(
                  msgSec.getEncryptionAlgorithm()).getValue());
          encData.setId(idref);
          security.addEncryptedData(encData);
        }
      }
      
    } catch (Exception e) {
      throw AxisFault.makeFault(e);
    }
    
  }
  
  /**
   * Add a data reference and an encrypted data entry for each attachment of the message.
   */
  private void setAttachmentsDataReference(
      WebservicesMessageSecurity msgSec, 
      Message soapMsg,
      WSSSecurity security, 
      WSSEncryptedKey encKey
  ) throws AxisFault {

    Iterator attachments = soapMsg.getAttachments();
    // Attachment ids start at 1, unlike the 0-based xpath ids: encrypted-attachment1,
    // encrypted-attachment2 and so on.
    int i = 1;

    try {
      
      while (attachments.hasNext()) {
        String id = "encrypted-attachment" + i;
        String uri = "#encrypted-attachment" + i++;
        
        DataReference dataRef = new DataReference();
        dataRef.setURI(uri);
        encKey.addDataReference(dataRef);

        AttachmentPart attachment = (AttachmentPart)attachments.next();
        // The content id is referenced in "cid:" form without angle brackets. For example, "<a@b>"
        // becomes "cid:a@b".
        String cid = MessageUtil.removeBracketsFromContentId(attachment.getContentId());
        cid = "cid:" + cid;
        
        EncryptedData encData = WSSMessageBuilder.createEncryptedData(
            XmlencEncryptionAlgorithms.getXmlencEncryptonAlgorithm(
                msgSec.getEncryptionAlgorithm()).getValue(), 
            id, 
            "http://docs.oasis-open.org/wss/2004/XX/oasis-2004XX-wss-swa-profile-1.0#Attachment-Content-Only", 
            attachment.getContentType(), cid);
        
        encData.setId(id);
        security.addEncryptedData(encData);
        
      }
      
    } catch (Exception e) {
      throw AxisFault.makeFault(e);
    }

  }
  
  /**
   * Add a wsu:Id attribute to the SOAP:Body, this is used for signing
   * and encryption. If one is already there we will preserve it.
   */
  private void addWSUIdToBody(
      WebservicesMessageSecurity msgSec, 
      Message soapMsg
  ) throws AxisFault {
    
    // The body needs a wsu:Id only when it is signed or encrypted.
    if (!msgSec.isSignBody() && !msgSec.isEncryptBody()) {
      return;
    }
    
    try {
      SOAPEnvelope envelope = soapMsg.getSOAPEnvelope();
      SOAPBody body = envelope.getBody();
      
      if (body.getAttributeNS(WSSName.WSU_NAMESPACE.getURI(), 
          "Id") == null) {
        // Body does not have an wsu:Id
        body.addAttribute(WSSName.create("Id", WSSName.WSU_NAMESPACE), 
            "body");
      }
      
    } catch (Exception e) {
      throw AxisFault.makeFault(e);
    }
  }
  
  /**
   * Make sure the operation has a digest algorithm, defaulting to SHA-1.
   */
  protected void setDigestAlgorithm(WSSSecureMessageOperation operation) {
    // get the Digest Algorithm.
    AlgorithmIdentifier theAlg = operation.getDigestAlgorithm();
    if (theAlg != null) {
      return;
    }

    // if it is null, default to SHA-1
    logger.warn("DigestAlgorithm not specified, default to AlgorithmIdentifier.sha1");
    operation.setDigestAlgorithm(AlgorithmIdentifier.sha1);
  }
  
  /**
   * Does the message have signable elements (xpath or idref).
   */
  protected boolean isSignElements(WebservicesMessageSecurity msgSec) {
    
    // Does a specific Xpath or idref element need signing?
    return (msgSec.hasXpathsToSign() || msgSec.hasIdrefsToSign());
  }

  /**
   * @return true if the message has at least one attachment
   */
  protected boolean doesAttachmentExistForSigning(WSSSecureMessageOperation operation) {
    
    Iterator attachments = operation.getMessage().getAttachments();
    // An empty attachment iterator, or a null one, means attachments cannot make signing
    // necessary.
    return attachments != null && attachments.hasNext();
  }
  
  /**
   * @return true if xpath or idref elements are to be encrypted
   */
  protected boolean isEncryptElements(WebservicesMessageSecurity msgSec) {
    return (msgSec.hasXpathsToEncrypt() || msgSec.hasIdrefsToEncrypt());
  }
  
  /**
   * Get the PARAM_INCLUDE_KEY_INFO option.
   * The default is true.
   */
  protected boolean includeKeyInfo() {
    final String incKeyInfo = (String)getOption(PARAM_INCLUDE_KEY_INFO);
    // A missing or blank option counts as true. Any other value is parsed as a boolean.
    return (StringUtil.isNullEmptyOrBlank(incKeyInfo) || MessageUtil.parseBoolean(incKeyInfo));
  }
  
  /**
   * Returns PARAM_ENCRYPTED_DATA_TYPE option.  Either CONTENT or ELEMENT
   * Defaults to CONTENT
   */
  protected String getEncryptedDataType() {
    // Matching is case-insensitive. A missing, blank or unrecognised value falls back to xmlenc
    // Content.
    final String type = (String)getOption(PARAM_ENCRYPTED_DATA_TYPE);
    if (StringUtil.isNullEmptyOrBlank(type)) {
      return "http://www.w3.org/2001/04/xmlenc#Content";
    } else {
      if (type.equalsIgnoreCase(ENCRYPTED_DATA_TYPE_CONTENT)) {
        return "http://www.w3.org/2001/04/xmlenc#Content";
      } else if (type.equalsIgnoreCase(ENCRYPTED_DATA_TYPE_ELEMENT)) {
        return "http://www.w3.org/2001/04/xmlenc#Element";
      } else {
        return "http://www.w3.org/2001/04/xmlenc#Content";    
      }
    }
  }
  
  /**
   * Does SOAPMessage needs security applied.
   */
  protected boolean isSecurityRequired(WebservicesMessageSecurity msgSec, WSSSecureMessageOperation operation) {
    return isSignMessage(msgSec, operation) || isEncryptMessage(msgSec);
  }
  
  /**
   * Sign if signMessage is set to true and there is something to sign.
   */
  protected boolean isSignMessage(WebservicesMessageSecurity msgSec, WSSSecureMessageOperation operation) {
    // Attachments count toward signing only when signAttachments is set and at least one
    // attachment exists.
    return msgSec.isSignMessage() && (msgSec.isSignBody() || 
        isSignElements(msgSec) || 
        (msgSec.isSignAttachments() && doesAttachmentExistForSigning(operation)));
  }
  
  /**
   * Encrypt if encryptMessage is set to true and there is something to encrypt.
   */
  protected boolean isEncryptMessage(WebservicesMessageSecurity msgSec) {
    
    // Attachments count when encryptAttachments is set, even if the message has no attachments.
    return msgSec.isEncryptMessage() &&
      (msgSec.isEncryptAttachments() || msgSec.isEncryptBody() || isEncryptElements(msgSec));
  }
  
  /**
   * Get the Binary Collaboration and throw an AxisFault if it cannot be found.
   * @param message
   * @return BinaryCollaboration
   * @throws AxisFault
   */
  private BinaryCollaboration getBinaryCollaboration(com.elronor.collaboration.Message message) throws AxisFault {
    BinaryCollaboration collab = message.getBinaryCollaboration();
    if (collab == null) {
      throw AxisFault.makeFault(new SecureSOAPMessageException("Cannot secure SOAP message without BinaryCollaboration"));
    }
    return collab;   
  }
  
  /**
   * Get the Webservices business protocol and throw an AxisFault if it cannot be found.
   * @param collab
   * @return Webservices 
   * @throws AxisFault
   */
  private Webservices getBusinessProtocol( BinaryCollaboration collab) throws AxisFault {
    BusinessProtocol bp = collab.getBusinessProtocol();
    if (bp == null || !(bp instanceof Webservices)) {
      throw AxisFault.makeFault(new SecureSOAPMessageException("Cannot secure SOAP message without Webservices BusinessProtocol: " + bp));
    }
    
    return (Webservices)bp;    
  }
  
  /**
   * Get the PSE and throw an AxisFault if it cannot be found.
   * @param businessProtocol
   * @return PSE
   * @throws AxisFault
   */
  private PSE getPSE(Webservices businessProtocol) throws AxisFault {
    MessageSecurity msgSec = businessProtocol.getMessageSecurity();
    if (msgSec == null) {
      throw AxisFault.makeFault(new SecureSOAPMessageException("Cannot secure SOAP message without BusinessProtocol MessageSecurity"));
    }
    try {
      // Any failure while looking up the PSE is rethrown as an AxisFault.
      return PSE.getInstance(msgSec.getPSEId());
    } catch (Exception e) {
      throw AxisFault.makeFault(e);
    }
  }
  
}
