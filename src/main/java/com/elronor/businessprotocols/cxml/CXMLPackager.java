package com.elronor.businessprotocols.cxml;

import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.CXMLMessageSecurity;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.RoutingId;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.packager.PackagerException;
import com.elronor.packager.mime.MimeContent;
import com.elronor.packager.mime.MimeMultipartRelated;
import com.elronor.packager.mime.StreamingMimeBodyPart;
import com.elronor.packager.mime.StreamingMimeMessage;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.packager.mime.content.TextXmlContent;
import com.elronor.packager.mime.util.MimeUtility;
import com.elronor.tradingengine.messaging.handler.PackagingException;
import com.elronor.util.GUIDGenerator;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.util.codec.Base64;
import com.elronor.util.http.UserAgent;
import com.elronor.xml.util.XMLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jcp.xml.dsig.internal.dom.XMLDSigRI;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class CXMLPackager extends AbstractCXMLHandler {

  private static final Logger LOG = Logger.getLogger(CXMLPackager.class.getName());

  String writeTo(OutputStream out, Message messageToProcess, CXMLPayloads cXmlPayloads)
      throws PackagingException {
    try {
      // determine the message id creating the cXML document in the process
      String messageId = createCXMLMessage(messageToProcess, cXmlPayloads);
      StreamingMimeMessage mimeMessage = getMimeMessage(cXmlPayloads);

      // load the message into memory and write it out for debugging if necessary.
      if (LOG.isDebugEnabled()) {
        ByteArrayOutputStream debugOutputStream = new ByteArrayOutputStream();
        mimeMessage.writeWithContentLengthTo(debugOutputStream,
            CXMLConstant.HEADER_IGNORE_LIST, true);
        LOG.debug(
            "Packaged message " + messageToProcess.getCoreId() + ":\n" + debugOutputStream.toString());
      }
      mimeMessage.writeWithContentLengthTo(out, CXMLConstant.HEADER_IGNORE_LIST, true);
      return messageId;
    } catch (RuntimeException e) {
      // rethrow the exception
      throw e;
    } catch (PackagingException e) {
      throw e;
    } catch (Exception e) {
      throw new PackagingException(
          "Error building mime content for message " + messageToProcess.getCoreId(), e);
    }
  }

  private String createCXMLMessage(Message messageToProcess, CXMLPayloads cXmlPayloads)
      throws ParserConfigurationException, IOException, SAXException, PackagingException,
      PackagerException, MessagingException {
    // set the cxml transaction type
    messageToProcess.setMetadata("CxmlTransactionType",
        getCxmlTransactionType(cXmlPayloads.getBodyDocument()));
    // set user agent / sender shared secret
    if (!isResponse(cXmlPayloads.getBodyDocument())) {
      messageToProcess.setMetadata("UserAgent", addUserAgent(cXmlPayloads));
      // set the shared secret from the MMD on the cXML body Sender Credential
      // SHARED SECRET CAN BE SET IN THE cXML BODY ONLY FOR REQUEST TRANSACTIONS.
      addSharedSecret(messageToProcess, cXmlPayloads);
    } else {
      // set the consumption url obtained from the ProfileRequest messageURL property into the URL field
      // of the ProfileResponse body
      String consumptionEp = messageToProcess.getMetadata("ConsumptionUrl");
      String expression = "/cXML/Response/ProfileResponse";
      XPath xpath = XPathFactory.newInstance().newXPath();
      try {
        Document cXMLBody = cXmlPayloads.getBodyDocument();
        Node profileResponse = (Node) xpath.evaluate(expression, cXMLBody, XPathConstants.NODE);
        if (profileResponse != null) {
          // If the consumption ep is not configured at the MMD, then
          // throw exception to fail the packaging
          if (StringUtils.isBlank(consumptionEp)) {
            throw new PackagingException("Error packaging cXML response message " + messageToProcess.getCoreId()
                + "; This message is a cXML ProfileResponse message but the MMD does not have the "
                + "CONSUMPTION_URL metadata set");
          }
          NodeList transactions = ((org.w3c.dom.Element) profileResponse)
              .getElementsByTagName("Transaction");
          // Iterate the Transaction elements and update the values of the URL element. There may be multiple
          // Transaction element
          for (int i = 0; i < transactions.getLength(); i++) {
            org.w3c.dom.Element transaction = (org.w3c.dom.Element) transactions.item(i);
            // get the contents for the URL tag
            NodeList urls = transaction.getElementsByTagName("URL");
            // If there are not any URL tags, then, create one
            if (urls.getLength() != 0) {
              urls.item(0).setTextContent(consumptionEp);
            } else {
              org.w3c.dom.Element url = cXMLBody.createElement("URL");
              url.setTextContent(consumptionEp);
              transaction.appendChild(url);
            }
          }
        }
      } catch (XPathExpressionException e) {
        LOG.error("The cXML message " + messageToProcess.getCoreId()
            + " does not have ProfileResponse in the expected format", e);
        throw new PackagingException(new StringBuilder().append("Error packaging cXML message ")
            .append(messageToProcess.getCoreId()).append("; The ")
            .append("ProfileResponse is not in the expected format ").toString(), e);
      }
    }

    // create a payloadId if necessary
    String messageId;
    Attr payloadId = cXmlPayloads.getBodyDocument().getDocumentElement()
        .getAttributeNode("payloadID");
    if (payloadId == null) {
      messageId = MessageIdGenerator.generate();
      cXmlPayloads.getBodyDocument().getDocumentElement()
          .setAttribute("payloadID", messageId);
    } else {
      messageId = payloadId.getNodeValue();
    }

    // add the url for the cXMLAttachment into the cXML body
    if (cXmlPayloads.getCXmlAttachment() != null) {
      String cXMLAttachmentCid;
      // If there are not any other attachments, then, the cXMLAttachment
      // has been given as a separate payload.
      if (cXmlPayloads.getAttachments().isEmpty()) {
        // get the content id assigned to the cXMLAttachment
        cXMLAttachmentCid = cXmlPayloads.getCXmlAttachment()
            .getMetadata("PayloadMimeContentId");
      } else {
        // update the href for other attachments
        NodeList urlElements = cXmlPayloads.getCXMLAttachmentDocument()
            .getElementsByTagName("URL");
        // Check that the number of Attachment payloads is the same as the number of URL elements in the cXML Attachment
        if (urlElements.getLength() != cXmlPayloads.getAttachments().size()) {
          throw new PackagingException("Error packaging cXML message " + messageToProcess.getCoreId()
              + "; the number of Attachment payloads (" + cXmlPayloads.getAttachments().size()
              + ") is not equal to the number of URL elements found in the cXML Attachment ("
              + urlElements.getLength() + ")");
        }
        for (int i = 0; i < urlElements.getLength(); i++) {
          // For the ith element find the corresponding element in the list of attachments
          // This will help identify the Content ID
          String attachmentCid = cXmlPayloads.getAttachments().get(i)
              .getMetadata("PayloadMimeContentId");
          Node urlElement = urlElements.item(i);
          urlElement.setTextContent(
              "cid:" + MimeUtility.stripEnclosingAngleBrackets(attachmentCid));
        }
        // Using the updated CXMLAttachment create a multipart/Related
        MimeMultipartRelated packagedCXMLAttachment = getMultipartRelated(
            cXmlPayloads.getCXmlAttachment(), cXmlPayloads.getCXMLAttachmentDocument(),
            cXmlPayloads.getAttachments());
        // Assign a contentId
        cXMLAttachmentCid = MimeUtility.addEnclosingAngleBrackets(
            GUIDGenerator.getInstance().getGUID());
        packagedCXMLAttachment.setId(cXMLAttachmentCid);
        StreamingMimeMessage mimeMessage = new StreamingMimeMessage();
        packagedCXMLAttachment.setAsContent(mimeMessage);
        mimeMessage.saveChanges();
        cXmlPayloads.setPackagedCXMLAttachment(packagedCXMLAttachment);
      }
      // Ensure that there is only one URL element in the body
      NodeList urlElements = cXmlPayloads.getBodyDocument().getElementsByTagName("URL");
      if (urlElements.getLength() != 1) {
        throw new PackagingException("Error packaging cXML message " + messageToProcess.getCoreId()
            + "; one cXMLAttachment payload was found but the cXML body contains "
            + urlElements.getLength() + " URL elements");
      }
      // update the URL
      Node urlElement = urlElements.item(0);
      urlElement
          .setTextContent("cid:" + MimeUtility.stripEnclosingAngleBrackets(cXMLAttachmentCid));
    } else if (!cXmlPayloads.getAttachments().isEmpty()) {
      // get the href elements
      NodeList hrefList = cXmlPayloads.getBodyDocument().getElementsByTagName("URL");
      if (hrefList.getLength() != cXmlPayloads.getAttachments().size()) {
        throw new PackagingException("Error packaging cXML message " + messageToProcess.getCoreId()
            + "; the number of Attachment payloads (" + cXmlPayloads.getAttachments().size()
            + ") is not equal to the number of URL elements found in the cXML body ("
            + hrefList.getLength() + ")");
      }
      for (int i = 0; i < hrefList.getLength(); i++) {
        // For the ith element find the corresponding element in the list of attachments
        // This will help identify the Content ID
        String attachmentCid = cXmlPayloads.getAttachments().get(i)
            .getMetadata("PayloadMimeContentId");
        hrefList.item(i).setTextContent(
            "cid:" + MimeUtility.stripEnclosingAngleBrackets(attachmentCid));
      }
    }

    updateTimestamp(cXmlPayloads.getBodyDocument());
    try {
      // The cxml signature element must be signed only after all cxml changes have been done
      if (messageToProcess.getBinaryCollaboration().getBusinessProtocol().getMessageSecurity()
          .isSignMessage()) {
        createSignatureElement(messageToProcess, cXmlPayloads);
      }

      return messageId;
    } catch (CertificateManagementException e) {
      LOG.error("Error creating Signature Element for cXML message.", e);
      throw new ParserConfigurationException(e.getMessage());
    }
  }

  /**
   * Updates the timestamp properly.
   *
   * @param cXMLDoc The cXML document to update
   */
  private void updateTimestamp(Document cXMLDoc) {
    NamedNodeMap map = cXMLDoc.getDocumentElement().getAttributes();
    Node timestamp = map.getNamedItem("timestamp");
    if (timestamp != null) {
      timestamp.setNodeValue(Timestamp.generate());
    } else {
      cXMLDoc.getDocumentElement()
          .setAttribute("timestamp",
              com.elronor.businessprotocols.cxml.Timestamp.generate());
    }
  }

  /**
   * Creates the mimeMultipartRelated after adding all the document content attachments which are
   * in the multipart/Related
   *
   * @param cXMLBody The cXML body object
   * @param cXMLBodyDocument The cXML body document
   * @param attachments The attachments to the cXML message
   *
   * @return mimeMultipartRelated The mime multi part related object that will be added to the
   * MimeMessage
   *
   * @throws IOException IOException
   * @throws MessagingException MessagingException
   * @throws PackagerException PackagerException
   * @throws ParserConfigurationException ParserConfigurationException
   * @throws SAXException SAXException
   */
  private MimeMultipartRelated getMultipartRelated(Message cXMLBody, Document cXMLBodyDocument,
      List<Message> attachments) throws IOException, MessagingException, PackagerException,
      ParserConfigurationException, SAXException {
    MimeMultipartRelated multipartRelated = createMultipartRelated(cXMLBody, cXMLBodyDocument);
    for (Message message : attachments) {
      addBodyPart(multipartRelated, buildDocumentContent(message));
    }
    return multipartRelated;
  }

  /**
   * Creates the mime multipartRelated for the cxml body after adding the body part
   *
   * @param cXMLBody The cXML body object
   * @param cXMLBodyDocument The cXML body document
   *
   * @return The multipart/related holding the cXML body part
   */
  private MimeMultipartRelated createMultipartRelated(Message cXMLBody, Document cXMLBodyDocument)
      throws MessagingException, IOException, PackagerException {
    MimeMultipartRelated multipartRelated = new MimeMultipartRelated();
    MimeBodyPart bodyPart = new StreamingMimeBodyPart();
    MimeContent content = buildMimeContent(cXMLBodyDocument, cXMLBody);
    content.setAsContent(bodyPart);
    bodyPart.setDisposition("inline");
    multipartRelated.addBodyPart(bodyPart);
    // Set the mime content id
    multipartRelated.setRootStart(cXMLBody.getMetadata("PayloadMimeContentId"));
    return multipartRelated;
  }

  /**
   * Adds a body part to the multipartRelated object
   *
   * @param multipartRelated The multipartRelated object
   * @param attachment The attachment to the cXML message
   */
  private void addBodyPart(MimeMultipartRelated multipartRelated, MimeContent attachment)
      throws MessagingException {
    MimeBodyPart bodyPart = new StreamingMimeBodyPart();
    attachment.setAsContent(bodyPart);
    multipartRelated.addBodyPart(bodyPart);
  }

  private StreamingMimeMessage getMimeMessage(CXMLPayloads cXmlPayloads)
      throws IOException, MessagingException, PackagerException, SAXException,
      ParserConfigurationException {
    MimeContent content;
    StreamingMimeMessage mimeMessage = new StreamingMimeMessage();
    // Message does not have any attachments. Hence it is a single part MIME message
    if (cXmlPayloads.getAttachments().isEmpty() && cXmlPayloads.getCXmlAttachment() == null) {
      content = buildMimeContent(cXmlPayloads.getBodyDocument(), cXmlPayloads.getBody());
      mimeMessage.setDisposition("inline");
    } else if (cXmlPayloads.getCXmlAttachment() == null) {
      // There are attachments but no cXMLAttachment
      content = getMultipartRelated(cXmlPayloads.getBody(), cXmlPayloads.getBodyDocument(),
          cXmlPayloads.getAttachments());
    } else if (cXmlPayloads.getAttachments().isEmpty()) {
      List<Message> attachments = new ArrayList<>(1);
      attachments.add(cXmlPayloads.getCXmlAttachment());
      content = getMultipartRelated(cXmlPayloads.getBody(), cXmlPayloads.getBodyDocument(),
          attachments);

    } else {
      // We have both attachments and cXMLAttachment
      // Create mime multipart related for the main body
      content = createMultipartRelated(cXmlPayloads.getBody(), cXmlPayloads.getBodyDocument());
      // add body part for cxml attachment
      addBodyPart((MimeMultipartRelated) content, cXmlPayloads.getPackagedCXMLAttachment());
    }
    content.setAsContent(mimeMessage);

    return mimeMessage;
  }

  /**
   * Builds the content for the cXML body
   *
   * @param cXMLDoc The cXML document
   * @param payload The cXML payloads
   *
   * @return The mime content for the cXML body
   *
   * @throws IOException IOException
   * @throws PackagerException PackagerException
   */
  private MimeContent buildMimeContent(Document cXMLDoc, Message payload)
      throws IOException, PackagerException {
    TextXmlContent content;
    VirtualDataOutputStream vdos = new VirtualDataOutputStream();
    try {
      // Write the cXML body to a virtual data stream and build the content from it
      XMLUtil.writeTo(cXMLDoc, vdos);
      content = new TextXmlContent(vdos.getVirtualData());
      String filename = payload.getProductionFilename();
      String contentId = payload.getMetadata("PayloadMimeContentId");
      content.setContentTypeParameter("charset", "UTF-8");
      if (!StringUtils.isBlank(contentId)) {
        content.setId(contentId);
      }
      if (!StringUtils.isBlank(filename)) {
        content.setFileName(filename);
      }
      setContentTransferEncoding(content);
      return content;
    } finally {
      vdos.close();
    }
  }

  private DocumentContent buildDocumentContent(Message message) throws PackagerException {
    DocumentContent documentContent = DocumentContent.getInstance(message.getContentMimeType());
    documentContent.setContent(message.getContent());
    documentContent.setFileName(message.getProductionFilename());
    documentContent.setId(message.getMetadata("PayloadMimeContentId"));
    documentContent.setContentTransferEncoding("binary");
    return documentContent;
  }

  private void setContentTransferEncoding(DocumentContent content) {
    if (StringUtils.isBlank(content.getContentTransferEncoding())) {
      content.setContentTransferEncoding("binary");
    }
  }

  /**
   * Creates the signature element for the message
   *
   * @param messageToProcess The message to process
   * @param cXmlPayloads The cXML document whose signature element is to be created
   *
   * @throws ParserConfigurationException ParserConfigurationException
   * @throws CertificateManagementException CertificateManagementException
   * @throws IOException IOException
   * @throws SAXException SAXException
   */
  private void createSignatureElement(Message messageToProcess, CXMLPayloads cXmlPayloads)
      throws ParserConfigurationException, CertificateManagementException, IOException,
      SAXException {
    LOG.debug("Adding signature to the cXML message " + messageToProcess.getCoreId());
    addSignatureDetails(cXmlPayloads.getBodyDocument());
    XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XMLDSigRI());

    try {
      // We need to create manifests for the attachments.
      List<Reference> refAttachList = new ArrayList<>();
      CXMLURIDereferencer uriDereferencer = null;
      Manifest manifest = null;
      if (cXmlPayloads.getCXmlAttachment() == null) {
        // There is no cXML attachment
        if (!cXmlPayloads.getAttachments().isEmpty()) {
          uriDereferencer = new CXMLURIDereferencer();
          // Here there is no cXML attachment
          for (Message attachment : cXmlPayloads.getAttachments()) {
            String cid = "cid:" + MimeUtility.stripEnclosingAngleBrackets(
                attachment.getMetadata("PayloadMimeContentId"));
            refAttachList.add(fac.newReference(cid,
                fac.newDigestMethod(DigestMethod.SHA1, null)));
            LOG.debug("Created reference for the attachment with contentId " + cid
                + " in the signature element");
            uriDereferencer
                .addAttachment(cid, new VirtualDataInputStream(attachment.getContent()),
                    attachment.getContentMimeType());
          }
          manifest = fac.newManifest(refAttachList, "AttachmentManifest");
        }
      } else {
        if (cXmlPayloads.getAttachments().isEmpty()) {
          uriDereferencer = new CXMLURIDereferencer();
          // In this case there are no attachments but there is a cxml attachment
          String cid = "cid:" + MimeUtility.stripEnclosingAngleBrackets(
              cXmlPayloads.getCXmlAttachment()
                  .getMetadata("PayloadMimeContentId"));
          refAttachList.add(fac.newReference(cid,
              fac.newDigestMethod(DigestMethod.SHA1, null)));
          LOG.debug(
              "Created reference for the cXML attachment with contentId " + cid
                  + " in the signature element");
          uriDereferencer
              .addAttachment(cid,
                  new VirtualDataInputStream(cXmlPayloads.getCXmlAttachment().getContent()),
                  getContentType(cXmlPayloads.getCXmlAttachment().getContentMimeType()));
          manifest = fac.newManifest(refAttachList, "AttachmentManifest");
        } else {
          // In this case both cxml attachment and attachments are present
          uriDereferencer = new CXMLURIDereferencer();
          // The contentId for the packagedCXMLAttachment becomes the id of the multipartMime
          String cid = "cid:" + MimeUtility.stripEnclosingAngleBrackets(
              cXmlPayloads.getPackagedCXMLAttachment().getId());
          refAttachList.add(fac.newReference(cid, fac.newDigestMethod(DigestMethod.SHA1, null)));
          LOG.debug(
              "Created reference for the packaged cXML attachment with contentId " + cid
                  + " in the signature element");
          uriDereferencer.addAttachment(
              cid,
              cXmlPayloads.getPackagedCXMLAttachment().getInputStream(),
              getContentType(cXmlPayloads.getPackagedCXMLAttachment().getContentType()));
          manifest = fac.newManifest(refAttachList, "AttachmentManifest");
        }
      }
      List<Reference> refList = new ArrayList<>();
      refList.add(fac.newReference("#cXMLSignedInfo",
          fac.newDigestMethod(DigestMethod.SHA1, null)));
      refList.add(
          fac.newReference("#cXMLData", fac.newDigestMethod(DigestMethod.SHA1, null)));
      refList.add(fac.newReference("#XAdESSignedProps",
          fac.newDigestMethod(DigestMethod.SHA1, null)));
      if (manifest != null) {
        refList.add(fac.newReference("#AttachmentManifest",
            fac.newDigestMethod(DigestMethod.SHA1, null)));
      }
      // get the certificate and private key from the certificate Id specified in the MMD
      CertificateId certId = messageToProcess.getBinaryCollaboration().getBusinessProtocol()
          .getMessageSecurity().getSigningCertificateId();
      ManagedX509Certificate x509Cert = ManagedX509Certificate.getInstance(certId);
      PrivateKey key = PersonalX509Certificate.getInstance(x509Cert.getId()).getPrivateKey();

      // Set the signature algorithm based on the algorithm of the private key
      String algorithm = null;
      if (key.getAlgorithm().equals("RSA")) {
        algorithm = SignatureMethod.RSA_SHA1;
      } else if (key.getAlgorithm().equals("DSA")) {
        algorithm = SignatureMethod.DSA_SHA1;
      }
      SignedInfo si = fac.newSignedInfo(
          fac.newCanonicalizationMethod(
              CanonicalizationMethod.INCLUSIVE,
              (C14NMethodParameterSpec) null),
          fac.newSignatureMethod(algorithm, null),
          Collections.unmodifiableList(refList));

      X509Certificate cert = x509Cert.getCertificate();
      MessageDigest sha = MessageDigest.getInstance("SHA-1");
      sha.update(cert.getEncoded());
      KeyInfoFactory kif = fac.getKeyInfoFactory();
      X509Data xd = kif.newX509Data(Collections.singletonList(cert));
      KeyInfo ki = kif.newKeyInfo(Collections.singletonList(xd), null);
      ArrayList<XMLObject> objects = new ArrayList<>();
      // The 2 objects are the ds:Object containing the cXMLSignedInfo and the one containing the XadES object
      // The third object is the manifest object for attachments
      // Add the cXMLSignedInfo object
      objects.add(createSignInfo(cXmlPayloads.getBodyDocument(), fac));
      // Add the XAdESsignedProperties Object
      objects.add(createXades(cXmlPayloads.getBodyDocument(), sha, fac));
      // Add the Manifest object with the attachment properties
      if (manifest != null) {
        objects.add(
            fac.newXMLObject(Collections.singletonList(manifest), null, null, null));
      }
      // The signature is placed under the cXML document element
      DOMSignContext dsc = new DOMSignContext(key, cXmlPayloads.getBodyDocument()
          .getDocumentElement());
      // Add a URI dereferencer which will be able to resolve the attachments
      if (uriDereferencer != null) {
        uriDereferencer.setDefaultURIDereferencer(fac.getURIDereferencer());
        dsc.setURIDereferencer(uriDereferencer);
      }
      dsc.putNamespacePrefix(XMLSignature.XMLNS, "ds");
      // Create the signature object and then sign the document
      XMLSignature signature = fac.newXMLSignature(si, ki, objects, "cXMLSignature", null);
      signature.sign(dsc);
    } catch (NoSuchAlgorithmException e) {
      LOG.error(
          "Error creating Signature Element for cXML message " + messageToProcess.getCoreId(), e);
      throw new ParserConfigurationException(e.getMessage());
    } catch (InvalidAlgorithmParameterException e) {
      LOG.error(
          "Error creating Signature Element for cXML message " + messageToProcess.getCoreId(), e);
      throw new ParserConfigurationException(e.getMessage());
    } catch (Exception e) {
      LOG.error(
          "Error creating Signature Element for cXML message " + messageToProcess.getCoreId(), e);
      ParserConfigurationException pce = new ParserConfigurationException(e.getMessage());
      pce.initCause(e);
      throw pce;
    }
  }

  private void addSignatureDetails(Document cXMLDoc) {

    // Add signitureVersion
    cXMLDoc.getDocumentElement().setAttribute("signatureVersion", "1.0");

    // Add "Id" attribute to the payload element
    Element payload = getPayload(cXMLDoc);
    if (payload != null) {
      payload.setAttribute("Id", "cXMLData");
      payload.setIdAttribute("Id", true);
    }
  }

  private XMLObject createXades(Document cXMLDoc, MessageDigest sha, XMLSignatureFactory fac) {

    // create the object for qualifyingProperties under the namespace XAdES
    Element elQualifProp = createElement(cXMLDoc,
        "QualifyingProperties",
        "xades",
        "http://uri.etsi.org/01903/v1.1.1#"
    );
    // create the object for signedSignatureProperties under the namespace XAdES
    Element elSignedSignatureProperties = createElement(cXMLDoc,
        "SignedSignatureProperties",
        "xades",
        "http://uri.etsi.org/01903/v1.1.1#"
    );
    // create the object for signedProperties under the namespace XAdES
    Element elSignedProperties = createElement(cXMLDoc,
        "SignedProperties",
        "xades",
        "http://uri.etsi.org/01903/v1.1.1#"
    );
    elSignedProperties.setAttributeNS("http://www.w3.org/2000/xmlns/",
        "xmlns:xades",
        "http://uri.etsi.org/01903/v1.1.1#");
    elSignedProperties.setAttribute("id",
        "XAdESSignedProps");
    elSignedProperties.setIdAttribute("id", true);
    // create the object for signingTime under the namespace XAdES
    Element elTime = createElement(cXMLDoc,
        "SigningTime",
        "xades",
        "http://uri.etsi.org/01903/v1.1.1#"
    );
    // add the current date as the value of the time element
    elTime.appendChild(cXMLDoc.createTextNode(
        new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new java.util.Date())));
    // create the object signingCertificate
    Element elSignCert = cXMLDoc.createElement("xades:SigningCertificate");
    // create the cert object
    Element elCert = cXMLDoc.createElement("xades:Cert");
    // create the certDigest scructure
    Element elCertDig = cXMLDoc.createElement("xades:CertDigest");
    // add the digest method to the certificate digest structure
    Element elDigMet = cXMLDoc.createElement("ds:DigestMethod");
    elDigMet.setAttribute("Algorithm",
        DigestMethod.SHA1
    );
    // create the digest value structure
    Element elDigVal = cXMLDoc.createElement("xades:DigestValue");
    // Encode the digest of the certificate
    elDigVal.appendChild(cXMLDoc.createTextNode(Base64.encode(sha.digest())));
    elCertDig.appendChild(elDigMet);
    elCertDig.appendChild(elDigVal);
    elCert.appendChild(elCertDig);
    elSignCert.appendChild(elCert);
    elSignedSignatureProperties.appendChild(elTime);
    elSignedSignatureProperties.appendChild(elSignCert);
    elSignedProperties.appendChild(elSignedSignatureProperties);
    elQualifProp.appendChild(elSignedProperties);
    elQualifProp.setAttribute("Target",
        "#cXMLSignature"
    );
    //Add the namespace attribute as the xades namespace will be inherited.
    elQualifProp.setAttribute("xmlns:xades",
        "http://uri.etsi.org/01903/v1.1.1#");

    return fac.newXMLObject(
        Collections.singletonList(new DOMStructure(elQualifProp)), null, null, null);
  }

  private XMLObject createSignInfo(Document cXMLDoc, XMLSignatureFactory fac) {

    NamedNodeMap map = cXMLDoc.getDocumentElement().getAttributes();

    Element elCxmlSigInfo = createElement(cXMLDoc,
        "cXMLSignedInfo",
        null,
        null
    );
    elCxmlSigInfo.setAttribute("id",
        "cXMLSignedInfo");
    elCxmlSigInfo.setIdAttribute("id", true);
    elCxmlSigInfo.setAttribute("payloadID",
        map.getNamedItem("payloadID").getNodeValue());
    elCxmlSigInfo.setAttribute("signatureVersion",
        "1.0");

    return fac.newXMLObject(
        Collections.singletonList(new DOMStructure(elCxmlSigInfo)), null, null, null);
  }

  /**
   * Adds the User Agent to the body
   *
   * @param cXmlPayloads The cXML body document
   *
   * @return The user agent string
   *
   * @throws IOException IOException
   * @throws SAXException SAXException
   * @throws ParserConfigurationException ParserConfigurationException
   */
  private String addUserAgent(CXMLPayloads cXmlPayloads)
      throws IOException, SAXException, ParserConfigurationException {
    org.w3c.dom.Element userAgent;
    NodeList nodes = cXmlPayloads.getBodyDocument().getElementsByTagName("UserAgent");
    if (nodes == null || nodes.getLength() == 0) {
      org.w3c.dom.Element sender = getSenderElement(cXmlPayloads.getBodyDocument());
      userAgent = cXmlPayloads.getBodyDocument().createElement("UserAgent");
      sender.appendChild(userAgent);
    } else {
      userAgent = (org.w3c.dom.Element) nodes.item(0);
    }
    userAgent.setTextContent(UserAgent.getInstance().getValue());
    return UserAgent.getInstance().getValue();
  }

  /**
   * Adds the shared secret from the MMD to the credential block in the cXML body document
   *
   * @param messageToProcess The message to process
   * @param cXmlPayloads The cXML document object
   *
   * @throws IOException IOException
   * @throws SAXException SAXException
   * @throws ParserConfigurationException ParserConfigurationException
   */
  private void addSharedSecret(Message messageToProcess, CXMLPayloads cXmlPayloads)
      throws IOException, SAXException, ParserConfigurationException {
    BinaryCollaboration bc = messageToProcess.getBinaryCollaboration();
    // IF useSharedSecret is false don't continue on
    if (!((CXMLMessageSecurity) bc.getBusinessProtocol().getMessageSecurity()).isUseSharedSecret()) {
      return;
    }
    Document body = cXmlPayloads.getBodyDocument();
    org.w3c.dom.Element sender = getSenderElement(body);
    org.w3c.dom.Element credential = getCredentialElement(body, sender);
    addSharedSecretToCredential(body, bc, credential);
  }

  /**
   * Returns the sender element from the cXML body or creates a new one and appends it to the header
   * element
   *
   * @param body The cXML body document
   *
   * @return The sender element
   */
  private org.w3c.dom.Element getSenderElement(Document body) {
    org.w3c.dom.Element sender;
    org.w3c.dom.Element header = (org.w3c.dom.Element) body.getElementsByTagName("Header").item(0);
    NodeList senderNodes = body.getElementsByTagName("Sender");
    if (senderNodes != null && senderNodes.getLength() > 0) {
      sender = (org.w3c.dom.Element) senderNodes.item(0);
    } else {
      sender = body.createElement("Sender");
      if (header != null) {
        header.appendChild(sender);
      }
    }
    return sender;
  }

  /**
   * Method for getting or creating the credential element
   */
  private org.w3c.dom.Element getCredentialElement(Document body, org.w3c.dom.Element sender) {
    org.w3c.dom.Element credential;
    NodeList credentialNodes = sender.getElementsByTagName("Credential");
    if (credentialNodes != null && credentialNodes.getLength() > 0) {
      credential = (org.w3c.dom.Element) credentialNodes.item(0);
    } else {
      credential = body.createElement("Credential");
      sender.appendChild(credential);
    }
    return credential;
  }

  /**
   * Method for adding the shared secret to the credential block
   */
  private void addSharedSecretToCredential(Document body, BinaryCollaboration bc,
      org.w3c.dom.Element credential) {
    // set the domain and identity using senders routing information from the MMD
    setDomainAttribute(body, credential, bc.getSender());
    setIdentityElement(body, credential, bc.getSender());
    // set the shared secret
    setSharedSecretElement(body, bc, credential);
  }

  /**
   * Method for setting domain attribute
   */
  private void setDomainAttribute(Document body, org.w3c.dom.Element credential,
      RoutingId senderRoutingId) {
    Attr domain = credential.getAttributeNode("domain");
    if (domain != null) {
      domain.setTextContent(senderRoutingId.getType());
    } else {
      domain = body.createAttribute("domain");
      domain.setTextContent(senderRoutingId.getType());
      credential.setAttributeNode(domain);
    }
  }

  /**
   * Method for setting the identity element
   */
  private void setIdentityElement(Document body, org.w3c.dom.Element credential,
      RoutingId senderRoutingId) {
    org.w3c.dom.Element identity;
    NodeList identityElements = credential.getElementsByTagName("Identity");
    if (identityElements != null && identityElements.getLength() > 0) {
      identity = (org.w3c.dom.Element) identityElements.item(0);
      identity.setTextContent(senderRoutingId.getId());
    } else {
      identity = body.createElement("Identity");
      identity.setTextContent(senderRoutingId.getId());
      credential.appendChild(identity);
    }
  }

  /**
   * Method for setting the shared secret element
   */
  private void setSharedSecretElement(Document body, BinaryCollaboration bc,
      org.w3c.dom.Element credential) {
    org.w3c.dom.Element sharedSecret;
    CXMLMessageSecurity msgSecurity = (CXMLMessageSecurity) bc.getBusinessProtocol()
        .getMessageSecurity();
    NodeList sharedSecretElements = credential.getElementsByTagName("SharedSecret");
    if (sharedSecretElements != null && sharedSecretElements.getLength() > 0) {
      sharedSecret = (org.w3c.dom.Element) sharedSecretElements.item(0);
      sharedSecret.setTextContent(msgSecurity.getSharedSecret());
    } else {
      sharedSecret = body.createElement("SharedSecret");
      sharedSecret.setTextContent(msgSecurity.getSharedSecret());
      credential.appendChild(sharedSecret);
    }
  }
}
