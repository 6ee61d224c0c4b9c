package com.elronor.businessprotocols.ediint;

import com.dalrolia.util.StringUtil;
import com.elronor.businessprotocols.common.CycloneMetadataHeaders;
import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.Ediint;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.genericdocument.GenericMetadataProtocolSender;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.b2bi.B2BiServerExchangePoint;
import com.elronor.common.system.SystemProperties;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.Policy;
import com.elronor.crossworks.certmgmt.X509CertificatePathBuilder;
import com.elronor.crossworks.x509.X509CertificatePath;
import com.elronor.ediintmsg.EdiintMessage;
import com.elronor.ediintmsg.EdiintReceipt;
import com.elronor.ediintmsg.cem.content.EdiintCemContent;
import com.elronor.packager.PackagerException;
import com.elronor.packager.mime.CycloneInternetAddress;
import com.elronor.packager.mime.InterchangeSubject;
import com.elronor.packager.mime.MessageDispositionNotification;
import com.elronor.packager.mime.content.CertificateContent;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.packager.mime.util.MimeUtility;
import com.elronor.smimemsg.exception.SmimeMessageException;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;
import com.elronor.tradingengine.messaging.handler.PackagingException;
import com.elronor.tradingengine.messaging.handler.ProtocolHandlerException;
import com.elronor.tradingengine.messaging.handler.SignatureCertificateException;
import com.elronor.tradingengine.messaging.handler.UnknownSenderException;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataOutputStream;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A base class for EDIINT protocol senders.
 */
public abstract class EdiintProtocolSender extends GenericMetadataProtocolSender {

   private static final Logger logger = Logger.getLogger(EdiintProtocolSender.class.getName());

   /**
    * Created anew by each packageMessage call and written to by setMessageSecurity and
    * setCompression. Those two only work after packageMessage has created it, which means during
    * getEdiintMessage; before the first call it is null.
    */
   private PackagedMessageState packagedState;

   /**
    * Packages an unpackaged Ediint Message into a packaged message. The packaging
    * activities performed: (per RFC3335)
    * <ul>
    * <li>construct the payload to be put in the MimeMultiPart object</li>
    * <li>if applicable (i.e. enabled) the payload is zlib-compressed</li>
    * <li>if applicable the payload is:
    * <ul>
    * <li>signed, encrypted or signed-then-encrypted</li>
    * (using a VirtualData/VirtualDataInputStream to pass the payload into the
    * SmimeMessage object of the EdiintMessage object)>
    * </ul>
    * <li>the SmimeMessage supplies the actual composition of the content used
    * for the MimeMultiPart body</li>
    * <li>the MimeMultiPart object is then formed</li>
    * <li>the MimeMultiPart object is set into the content object of
    * the MimeMessage of the EdiintMessage object</li>
    * </ul>
    * Packaging failures reject the message.
    * @param messageToSend the unpackaged message
    */
   @Override
   public void send(Message messageToSend) {

      // minimum sanity test
      if (messageToSend == null) {
         throw new IllegalArgumentException("mesage cannot be null");
         // since all the packagedContent work uses it
      }
      // The binary collaboration is dereferenced later for the business protocol's metadata names
      // and for the immediate sender and receiver IDs.
      if (messageToSend.getBinaryCollaboration() == null) {
         throw new IllegalArgumentException("Message's binary collaboration cannot be null");
         // since all the packagedContent work uses it
      }

      try {

         // Do the aggregation of message metadata
         setAggregateState(messageToSend);

         // packagedContent messageToSend and set the packaged state
         packageMessage(messageToSend);

      } catch (SmimeMessageException e) {
         // Rejection carries the exception's own event type and extended content.
         logger.error("Error packaging Message", e);
         messageToSend.reject(e.getEventType(), e.getExtendedEventContent());

      } catch (ProtocolHandlerException e) {
         logger.error("Error packaging Message", e);
         messageToSend.reject(e.getEventType(), e.getExtendedEventContent());

      } catch (Exception e) {
         // Anything not caught above is only logged, and the message is not rejected here.
         logger.error("Packaging Exception", e);
      }
   }

   /**
    * Packages a message, setting it's packaged state. The packaged state is set for passing on
    * to the exchange point that will ultimately consume the message.
    *
    * @param message the raw message message to transform to a packaged state
    * @throws SmimeMessageException if the SmimeMessage signing or encryption process fails
    * @throws ProtocolHandlerException if anything else fails
    */
   protected void packageMessage( Message message )
   throws SmimeMessageException, ProtocolHandlerException {

      // Order matters here. The message ID and MIC are read only after writeTo. The packaged state
      // is attached to the message as the very last step, so a failure anywhere in this block
      // leaves the message without a packaged state.
      try {
         // setup...
         // Note: using message.isReceipt() to get the right packaged state type
         packagedState = PackagedMessageState.createInstance(message.isReceipt());

         // set mpt & mpv
         packagedState.setMessagingProtocol(getMessagingProtocolType(), getMessagingProtocolVersion());

         //
         // get the EdiintMessage built
         //

         // get the EdiintMessage build
         EdiintMessage packagingMessage = getEdiintMessage(message);

         // set the payload
         if (message.hasContent()) {  // there could be NO message content/payload, in which case, no MimeMultiPart
            // set document packagedContent to the packagingMessage from raw document content
            if (logger.isDebugEnabled()) { logger.debug("Constructing document packagedContent for message");}
            // Without content no payloads are set, and no MimeMultiPart is built.
            packagingMessage.setPayloads(getPayloads(message));
         }

         //
         // Write the packagingMessage to a VirtualData object
         //

         // create the VirtualData object
         VirtualData packagedContent = new VirtualData();

         // and create a VirtualDataOutputStream from it
         VirtualDataOutputStream vdos = new VirtualDataOutputStream(packagedContent);

         // and now packagedContent or write the building ediintMessage to the vdos
         packagingMessage.writeTo(vdos);

         // set the message ID
         packagedState.setMessageId(packagingMessage.getMessageId());
         // set the MIC info
         packagedState.setContentMic(packagingMessage.getMicAlgorithm().toString(), packagingMessage.getMic());
         // and set the packagedState to get the VirtualData set as a payload
         message.setPackagedState(packagedState, packagedContent);

      } catch (SmimeMessageException sme) {
         // Rethrown unchanged so send() can reject with the exception's own event type.
         throw sme;
      } catch (PackagingException pe) {
         // Rethrown as is rather than wrapped a second time.
         throw pe;
      } catch (Exception e) {
         // an error or runtime exception
         logger.error("Packaging Exception", e);
         // Every other failure, including runtime exceptions, reaches the caller as a
         // PackagingException. Its message text may be null.
         throw new PackagingException(e.getMessage(), e);
      } 
   }

   /**
    * Gets the payloads to put into the primary content of the multi-part MIME
    * document and returns as a DocumentContent collection. This method
    * supports the implementation of ETSI TS 102734 (CEM) and TS 102735 (CEMS)
    * whereby an EdiintCEMContent object is accompanied by one or more
    * certificates as additional content in the multi-part MIME document.
    *
    * @param message the unpackaged Message
    * @return the payload(s) as a DocumentContent array
    * @throws PackagingException if exceptions occur while packaging the message
    */
   protected DocumentContent[] getPayloads(Message message)
   throws PackagingException {

      // Default result, returned unchanged when an mmd parent has no children.
      DocumentContent[] toReturn = new DocumentContent[0];
      try {
         // handle the ebxml message...
         if("xml/mmd-generic".equals(message.getContentMimeType()) ||
            "xml/mmd-ebxml".equals(message.getContentMimeType())) {
            // the children come from the parent state
            ParentMessageState parentState = (ParentMessageState) message.getState("Parent");

            // An mmd parent with no children returns the zero-length array created above, so the
            // message is packaged without payloads.
            if(parentState.getChildren().size() > 0) {
               //Collect the payloads of all children
               List<DocumentContent> payloads = new LinkedList<DocumentContent>();

               //Step through each child message and add it as a content / document
               for(int i = 0; i < parentState.getChildren().size(); i++) {
                  // Each child supplies its own content type, content and production filename.
                  Message child = parentState.getChildren().get(i);

                  //Create the document content for the child
                  DocumentContent cc = DocumentContent.getInstance(
                     child.getContentMimeType());
                  cc.setContent(child.getContent());
                  cc.setFileName(child.getProductionFilename());

                  //Call into getPayloads to get the payload(s)
                  DocumentContent[] payload = getPayloads(child, cc);
                  // Every DocumentContent of each child is kept, including any certificate parts
                  // that getPayloads adds for a CEM child, in child order.
                  for (DocumentContent part : payload) {
                     payloads.add(part);
                  }
               }
               toReturn = payloads.toArray(new DocumentContent[payloads.size()]);
            }
         // or all other messages...
         } else {
            // create the single document content object
            DocumentContent documentContent =
                  DocumentContent.getInstance(message.getContentMimeType());

            // set the content and filename
            documentContent.setContent(message.getContent());
            documentContent.setFileName(message.getProductionFilename());

            // get the payloads
            toReturn = getPayloads(message, documentContent);
         }
      } catch (PackagerException e) {
         String error = "Error building payload for EDIINT message";
         logger.error(error, e);
         // Only PackagerException is wrapped here; the cause's message is appended to the fixed
         // text.
         throw new PackagingException(error + ": " + e.getMessage(), e);
      }

      // return
      return toReturn;
   }

   /**
    * Gets the payloads to put into the primary content of the multi-part MIME
    * document and returns as a DocumentContent collection. This method
    * supports the implementation of ETSI TS 102734 (CEM) and TS 102735 (CEMS)
    * whereby an EdiintCEMContent object is accompanied by one or more
    * certificates as additional content in the multi-part MIME document.
    *
    * @param message the unpackaged Message
    * @param docContent the single DocumentContent object that supports the
    *    MIME message
    * @return the payload(s) as a DocumentContent array
    * @throws PackagingException if exceptions occur while packaging the message
    */
   protected DocumentContent[] getPayloads(Message message, DocumentContent docContent)
   throws PackagingException {

      // TS 102734 and 102735 use multiple DocumentContent objects...

      // shortcut if doc content is not an EdiintCEMContent object 
      if ( !(docContent instanceof EdiintCemContent) ) {
         // Non-CEM content always yields a single-element array.
         return new DocumentContent[] { docContent }; // bail
      }

      // the message must have CEM certificate ID metadata
      Map<String,String> cemMap = message.getMetadataMap().toMap(
            "ediint.cem.CertificateId." );

      // must have something to work with
      if (cemMap.isEmpty()) {
         // CEM content without any "ediint.cem.CertificateId." metadata is sent alone, with no
         // certs-only parts.
         return new DocumentContent[] { docContent }; // bail
      }

      //
      // by this point, this is an EDIINT CEM REQUEST Message...
      //
      
      if (logger.isDebugEnabled()) {
         // log that we're here, and the cem Map count of cert IDs
         logger.debug("Constructing " + cemMap.size() + 
               " certs-only contents for EDIINT CEM Request message");
         }

      // create a list for the collection
      List<DocumentContent> payloadList = new LinkedList<DocumentContent>();

      // add the Document Content
      payloadList.add(docContent);

      // add in the certificates contents (that prefix length thing)
      int prefixLength = "ediint.cem.CertificateId.".length();

      // Step through the map get the ID and the certificate ID. For each pair,
      // obtain the certificate and bundle with the certificate trust chain if any 
      // as a new DocumentContent object and then add to the content list. 
      for (Map.Entry<String,String> pair : cemMap.entrySet()) {
         // Each key becomes a Content-ID. For example, "ediint.cem.CertificateId.cert1" loses its
         // 25-character prefix and becomes "<cert1>". The document stays first in the list, and
         // the certificate parts follow in the map's iteration order.
         payloadList.add(
            buildCertificateContent(
            // strip prefix, add enclosing brackets as <Content-ID> metadata
               MimeUtility.addEnclosingAngleBrackets(
                  pair.getKey().substring(prefixLength) ),
            // create the certificate id object
               CertificateId.getInstance(pair.getValue())
            ) );
      }

      // return
      return payloadList.toArray(new DocumentContent[payloadList.size()]);
   }

   /**
    * Builds a suitably formed CertificateContent object that conforms to
    * multi-part MIME content specifications of ETSI TS 102734 (CEM) and TS 102735
    * (CEMS), namely MIME certs-only messages (RFC5751).
    *
    * @param contentId the <Content-Id> to use for this multi-part MIME object
    * @param id the certificate ID to use for building the
    *    CertificateContent object and its included certificate chain
    */
   protected CertificateContent buildCertificateContent(String contentId, CertificateId id)
   throws PackagingException {

      if(logger.isDebugEnabled()) {
         logger.debug("Constructing certs-only content with Content-ID " +
            contentId + " for certificate " + id);
      }
      try {
         // build a path
         X509CertificatePathBuilder pathBuilder =
            new X509CertificatePathBuilder(
            Crossworks.getInstance().getCertificateStore());

         // use that to build a path for the cert ID
         X509CertificatePath path = pathBuilder.buildPath(ManagedX509Certificate.getInstance(id));

         // The certificates are ordered with the user certificate first and its issuers after it.
         CertificateContent certContent =
            new CertificateContent(
            path.orderCertificatesUserFirst().getOrderedCertificatesAsArray());

         // set the content ID
         certContent.setId(contentId);

         // return
         return certContent;

      } catch (Exception e) {
         // an error or runtime exception
         String error = "Error creating certs-only content with Content-ID " +
            contentId + " for certificate " + id;
         logger.error(error, e);
         // Any failure, runtime ones included, is wrapped with the Content-ID and certificate ID
         // in the text.
         throw new PackagingException(error, e);
      }
   }

   /**
    *  Builds the EdiintMessage for the message, or for the MDN if the message is a receipt.
    * @param message
    * @return
    * @throws SmimeMessageGeneralException
    * @throws PartyManagerException
    * @throws ProtocolHandlerException
    */
   protected EdiintMessage getEdiintMessage(Message message) throws SmimeMessageGeneralException,
      PartyManagerException, ProtocolHandlerException {

      // create the packaging message
      EdiintMessage ediintMessage = (message.getType() == 1) ?
            getPackagingMessage(message)
            : getPackagingMessage_Mdn(message);

      // Set the metadata event content
      ediintMessage.setMetadataEventContent(message);

      // Applied after the subclass has built the message, so a non-blank override replaces
      // whatever ID it assigned. Blank or whitespace-only values are ignored.
      if (!StringUtils.isBlank(message.getMetadata("ediint.MessageIdOverride"))) {
         ediintMessage.setMessageId(message.getMetadata("ediint.MessageIdOverride"));
      }

      // Set the Cyclone metadata headers
      setCycloneMetdataHeaders(ediintMessage, message);

      // return the message
      return ediintMessage;
   }

   /**
    * Returns the integration package specific ediint message created for processing MDN messages
    *
    * @param mdnMessage
    * @return
    * @throws ProtocolHandlerException
    */
   protected abstract EdiintMessage getPackagingMessage_Mdn(Message mdnMessage)
   throws ProtocolHandlerException,
      PartyManagerException;

   /**
    *
    * @return the integration package specific ediint message object
    */
   protected abstract EdiintMessage getPackagingMessage(Message message)
   throws ProtocolHandlerException,
      SmimeMessageGeneralException;

   /**
    * Sets Cyclone metadata headers from collaboration configuration metadata.
    *
    * @param ediintMessage the ediint message object
    * @param message the message
    */
   protected void setCycloneMetdataHeaders(EdiintMessage ediintMessage, Message message) {

      // Build the Cyclone metadata headers from the business protocol's metadata names
      InternetHeaders cycloneHeaders = CycloneMetadataHeaders.getInstance(
         message, message.getBinaryCollaboration().getBusinessProtocol().getMetadataNames()).getInternetHeaders();

      // step through the collection and write to the raw message object
      Enumeration headEnum = cycloneHeaders.getAllHeaders();
      // Each header found is added to the message headers in enumeration order.
      while (headEnum.hasMoreElements()) {
         Header header = (Header)headEnum.nextElement();
         if (logger.isDebugEnabled()) {
            // Header values are written to the debug log.
            logger.debug("Adding Cyclone Metadata Header to EdiintMessage: " + header.getName() + " " + header.getValue());
         }
         ediintMessage.getHeaders().addHeader(header.getName(), header.getValue());
      }
   }

   /**
    * Builds and sets <code>EdiintReceipt</code> information for the <code>ediintMessage</code>.
    * This is typically done when the <code>ediintMessage</code> is an MDN to respond
    * to a previously received Message.
    * <p>This method sets:<br>
    * <ul>
    * <li>a valid, populated MessageDispositionNotification object</li>
    * <li>the MDN description</li>
    * </ul>
    * @param mdnMessage the metadata mdnMessage from which to build the <code>EdiintReceipt</code>
    * @return a fully formed Ediint receipt object
    */
   protected EdiintReceipt buildEdiintReceipt(Message mdnMessage) {

      // a variable for readability
      Message originalUnpackagedMessage = mdnMessage.getRefToMessage();

      // create the receipt
      EdiintReceipt ediintReceipt = new EdiintReceipt(
         buildMdnDescription(mdnMessage),
         buildMessageDispositionNotification(mdnMessage));

      // if the disposition modifier has been set
      if(!StringUtils.isBlank(mdnMessage.getMetadata("ediint.mdn.Disposition.Modifier")))
      {
         // use external support for the required RFC2298 disposition string
         ediintReceipt.setDisposition(
               mdnMessage.getMetadata("ediint.mdn.Disposition.Modifier"),
               mdnMessage.getMetadata("ediint.mdn.Disposition.Modifier.Description"),
               mdnMessage.getMetadata("ediint.mdn.Disposition.Description"));
      }
      // else, the original message is rejected, set an error and the disposition description
      else if( !originalUnpackagedMessage.isDuplicate() &&
               !StringUtil.isTrue(originalUnpackagedMessage.getMetadata("ediDuplicatePayload")) &&
               originalUnpackagedMessage.isRejected())
      {
         // Reached only when no disposition modifier is set and the original was rejected, but is
         // neither a duplicate nor flagged by the "ediDuplicatePayload" metadata. Accepted and
         // duplicate messages keep the default receipt.
         ediintReceipt.setError("unexpected-processing-error");
         String rejectedReason = originalUnpackagedMessage.getRejectedReason();
         // The error gets only the first line of the reject reason, while the description gets the
         // whole reason.
         ediintReceipt.addError(getErrorMessage(rejectedReason));
         ediintReceipt.appendDescription(rejectedReason);
         String disposition = ediintReceipt.getDispositionString();
         if(disposition != null)
         {
            // Copies the error disposition back onto the MDN metadata. If the string is null, the
            // existing metadata value is left as it was.
            mdnMessage.setMetadata("ediint.mdn.Disposition.Description", disposition);
         }
      }
      // return the built Ediint receipt
      return ediintReceipt;
   }

   /**
    * Extracts the error message from the reject reason, which can contain more than the error.
    * @param rejectReason
    * @return error message
    */
   private String getErrorMessage(String rejectReason)
   {
      // Return empty string if null
      if(rejectReason == null)
      {
         // A null reason yields an empty error text.
         return "";
      }
      // Windows style line terminator
      else if(rejectReason.contains("\r\n"))
      {
         // The CRLF check must come before the LF check. Otherwise "Bad input\r\ndetail" would
         // yield "Bad input\r" with a trailing carriage return instead of "Bad input".
         return rejectReason.substring(0, rejectReason.indexOf("\r\n"));
      }
      else if(rejectReason.contains("\n"))
      {
         return rejectReason.substring(0, rejectReason.indexOf("\n"));
      }
      else
      {
         // A reason without a line break is used whole.
         return rejectReason;
      }
   }

   /**
    * Given the business protocol's MessageSecurity, sets the RFC3335-specific security information
    * (sign and encrypt) of a SmimeMessage.
    * @param ediintMessage the EdiintMessage to be secured
    * @param businessProtocol the Ediint business protocol holding the MessageSecurity information
    */
   protected void setMessageSecurity(EdiintMessage ediintMessage, Ediint businessProtocol)
   throws ProtocolHandlerException {

      // Signing is configured before encryption. Each step runs only when its flag is set, and
      // each also updates the packaged state.
      MessageSecurity messageSecurity = businessProtocol.getMessageSecurity();

      //
      // sign the message, if applicable
      //
      if (messageSecurity.isSignMessage()) {
         // Set signing cert from collaboration
         ediintMessage.signMessage(
            messageSecurity.getPSEId(),
            messageSecurity.getSigningCertificateId(),
            messageSecurity.getDigestAlgorithm());
         // Set Packaged State Signing Info
         try {
            // Records the signing certificate actually in effect. When the configuration names
            // none, this falls back to the PSE policy's preferred certificate, while signMessage
            // above still receives the configured (possibly null) ID.
            packagedState.setSignatureInfo(
               getSigningCertificateId(messageSecurity),
               messageSecurity.getDigestAlgorithm().toString());
         } catch (CertificateManagementException cme) {
            // A missing preferred certificate surfaces as a signature-certificate failure, so
            // send() rejects the message with that event type.
            throw new SignatureCertificateException(cme.getMessage(), cme);
         }
      }

      //
      // encrypt the message, if applicable
      //
      if (messageSecurity.isEncryptMessage()) {
         // set encryption configuration from collaboration
         ediintMessage.encryptMessage(
            messageSecurity.getEncryptionAlgorithm(),
            messageSecurity.getEncryptionStrength(),
            messageSecurity.getEncryptionCertificateId(),
            messageSecurity.getPSEId());
         // Set Packaged State Encryption Info
         packagedState.setEncryptionInfo(
            messageSecurity.getEncryptionCertificateId().toString(),
            messageSecurity.getEncryptionAlgorithm().toString(),
            messageSecurity.getEncryptionStrength());
      }
   }

   /**
    * Apply compression info.
    * @param ediintMessage
    * @param compressionType
    */
   protected void setCompression(EdiintMessage ediintMessage, CompressionType compressionType) {

      // Apply the compression info
      ediintMessage.setCompressionType(compressionType);

      // Set the packaged state compression type
      packagedState.setCompressionType(compressionType);
   }

   /**
    * Set the true sender and receiver headers if the true sender/receiver differ
    * from the immediate sender/receiver, identifying the originator/final recipient of the message.
    * @param ediintMessage;
    * @param message
    */
   protected void setTrueSenderAndReceiver(EdiintMessage ediintMessage, Message message) {

      // Messages consumed through the B2Bi server exchange point get neither true sender or
      // receiver headers nor the subject.
      if(isMessageFromIntegrator(message)) {
         return;
      }

      String trueSender = getTrueSender(message);
      String trueReceiver = getTrueReceiver(message);
      // Headers are written only when the true party differs from the immediate one. A null
      // routing ID defaults to the immediate party, so it compares equal and nothing is set.
      boolean setTrueSender = !trueSender.equals(getImmediateSender(message));
      boolean setTrueReceiver = !trueReceiver.equals(getImmediateReceiver(message));

      if(setTrueSender && shouldSetTrueSenderHeader()) {
            ediintMessage.setTrueSender(getTrueSender(message));
      }

      if(setTrueReceiver && shouldSetTrueReceiverHeader()) {
         ediintMessage.setTrueReceiver(getTrueReceiver(message));
      }

      // Backward compatibility for setting the proprietary subject header
      if((setTrueReceiver || setTrueSender) && shouldSetProprietarySubjectHeader(message)) {
         // The subject always names the true receiver, but names the true sender only when that
         // differs from the immediate sender. For example, a receiver-only difference passes null
         // as the sender.
         ediintMessage.setSubject(
            new InterchangeSubject(trueReceiver, (setTrueSender ? trueSender : null)).toString());
      }
   }

   /**
    * Returns the signing certificate ID as a string, preferring the one contained in
    * the message security, and in the case of a null certificate,
    * using the PSE preferred certificate.
    * @param messageSecurity
    * @return
    * @throws CertificateManagementException
    */
   private String getSigningCertificateId(MessageSecurity messageSecurity) throws CertificateManagementException {
      // The configured certificate wins over the PSE policy.
      if(messageSecurity.getSigningCertificateId() != null) {
         return messageSecurity.getSigningCertificateId().toString();
      }
      else {
         // the certificate used to sign isn't set, so
         // as per the policy, use the preferred signing cert from the PSE
         PSE pse = PSE.getInstance(messageSecurity.getPSEId());

         // get the policy
         Policy policy = pse.getPolicy();

         // get the preferred certificate IDs
         CertificateId certId = policy.getPreferredSigningCertificateId();

         // Neither a configured nor a preferred signing certificate exists, so there is no ID to
         // record.
         if (certId == null) {
            throw new CertificateManagementException("No preferred signing certificate found");
         }
         // use the preferred signing cert
         return certId.toString();
      }
   }

   /**
    * Build the MessageDispositionNotification object
    * @param mdnMessage
    * @return
    */
   protected MessageDispositionNotification buildMessageDispositionNotification(Message mdnMessage) {

      // build the MessageDispositionNotification object
      MessageDispositionNotification mdn = new MessageDispositionNotification(true);

      // set the message ID
      mdn.setOriginalMessageId(mdnMessage.getMetadata("ediint.mdn.OriginalMessageId"));
      // set the MIC values
      mdn.setReceivedContentMic(
         mdnMessage.getMetadata("ediint.mdn.ReceivedContentMic"),
         mdnMessage.getMetadata("ediint.mdn.ReceivedContentMicAlgorithm"));
      // set the Recipients
      mdn.setOriginalRecipient(
         CycloneInternetAddress.getInstance(mdnMessage.getMetadata("ediint.mdn.OriginalRecipient")));
      mdn.setFinalRecipient(
         CycloneInternetAddress.getInstance(mdnMessage.getMetadata("ediint.mdn.FinalRecipient")));

      // return
      return mdn;
}

   /**
    * Builds the MDN description string.
    * @param mdnMessage
    * @return
    */
   protected String buildMdnDescription(Message mdnMessage) {

      // Lines end in CRLF. Missing metadata values are concatenated as the text "null", and the
      // timestamp is the build time, not the original receipt time.
      return
         "This MDN (Message Disposition Notification) was automatically built on\r\n" +
         EdiintMessage.now() +
         " in response to a message with id \r\n" +
         mdnMessage.getMetadata("ediint.mdn.OriginalMessageId") + " received from\r\n" +
         mdnMessage.getMetadata("ediint.mdn.From") + " on " +
         mdnMessage.getMetadata("ediint.mdn.OriginalProcessedTime") + ".\r\n" +
         "Unless stated otherwise, the message to which this MDN applies\r\n" +
         "was successfully processed.\r\n";
   }

   /**
    * Answers the packaged state created from the received message.
    * @return PackagedMessageState
    */
   public PackagedMessageState getPackagedState() {
      // Null until the first packageMessage call, and after that it reflects only the most recent
      // call.
      return packagedState;
   }

   /**
    * Gets the message protocol type.
    * @return the protocol type string
    */
   protected abstract String getMessagingProtocolType();

   /**
    * Gets the message protocol version
    * @return the protocol version string
    */
   protected abstract String getMessagingProtocolVersion();

   /**
    * Return the Contact Email address based on the <code>Party</code> found by looking up
    * the BinaryCollaboration SenderId which should be
    * set to the Routing ID in the received Message. If the Contact Email is null or blank
    * an exception is thrown. If Party cannot be resolved an exception is thrown. It is an 
    * error if the intended party is null or its contact address is blank.
    * @param message the message
    * @return the contact email
    * @throws UnknownSenderException
    */
   protected String getSenderContactEmail(Message message)
      throws ProtocolHandlerException {

      try {
         // The party is looked up by the binary collaboration's sender, used as a routing ID.
         Party sender =
            PartyManagerFactory.getPartyManager().getPartyByRoutingId(
             message.getBinaryCollaboration().getSender());

         // A lookup that finds no party is reported the same way as a lookup that fails.
         if (sender == null) {
            throw new UnknownSenderException(
             "Error finding party for routing id: " +
             message.getBinaryCollaboration().getSender());
         }

         // error if intended party has a null or empty contact email
         if (sender.getContact() == null ||
            StringUtils.isBlank(sender.getContact().getEmail())) {
            // A missing contact or blank email raises PackagingException, not
            // UnknownSenderException, since only PartyManagerException is caught below.
            throw new PackagingException(
               "Required Contact Email address is null or blank for party: " +
               sender.getPartyName());
         }

         return sender.getContact().getEmail();
      } catch (PartyManagerException pme) {
         // The PartyManagerException is not attached as the cause.
         throw new UnknownSenderException(
            "Error finding party for routing id: " +
            message.getBinaryCollaboration().getSender());
      }
   }

   /**
    * Gets the immediate receiver's routing ID.
    * @param message
    * @return
    */
   protected String getImmediateReceiver(Message message) {
      // the Collaboration Configuration Receiver is the immediate receiver
      return
         message.getBinaryCollaboration().getReceiver().getId();
   }

   /**
    * Gets the immediate sender's routing ID.
    * @param message
    * @return
    */
   protected String getImmediateSender(Message message) {
      // the Collaboration Configuration Sender is the immediate sender
      return
         message.getBinaryCollaboration().getSender().getId();
   }

   /**
    * Gets the true receiver, defaulting to the immediate receiver if no true receiver is set.
    * @param message
    * @return
    */
   protected String getTrueReceiver(Message message) {
      // message's ReceiverRoutingId is the true receiver
      return
        (message.getReceiverRoutingId() == null) ? getImmediateReceiver(message) : message.getReceiverRoutingId().getId();
   }

   /**
    * Gets the true sender, defaulting to the immediate sender if no true sender is set.
    * @param message
    * @return
    */
   protected String getTrueSender(Message message) {
      // message's SenderRoutingId is the true sender
      return
        (message.getSenderRoutingId() == null) ? getImmediateSender(message) : message.getSenderRoutingId().getId();
   }

   /**
    * Indicates if the Subject header should be set, defaults to yes unless the
    * Subject Header was set on the original received message or disabled via system property.
    * @return
    */
   protected boolean shouldSetProprietarySubjectHeader(Message message) {
      // Enabled by default. Suppressed when SubjectHeader metadata is present or the
      // "ediint.setSubjectHeader" property is false.
      return
         (!shouldSetSubjectHeaderFromMetadata(message) && SystemProperties.getValueAsBoolean(
            "ediint.setSubjectHeader", Boolean.parseBoolean("true")));
   }

   /**
    * Indicates if the SubjectHeader metadata is set on the message.
    * @param message
    * @return
    */
   protected boolean shouldSetSubjectHeaderFromMetadata(Message message) {
      // Whitespace-only metadata counts as unset.
      return (!StringUtils.isBlank(message.getMetadata("SubjectHeader")));
   }

   /**
    * Indicates if the True Sender Header should be set. Can be disabled via a system property,
    * default is true.
    * @return
    */
   protected boolean shouldSetTrueSenderHeader() {
       // Defaults to true when the property is absent.
       return SystemProperties.getValueAsBoolean(
            "ediint.setTrueSenderHeader", Boolean.parseBoolean("true"));
   }

   /**
    * Indicates if the True Receiver Header should be set. Can be disabled via a system property,
    * default is true.
    * @return
    */
   protected boolean shouldSetTrueReceiverHeader() {
       // Defaults to true when the property is absent.
       return SystemProperties.getValueAsBoolean(
            "ediint.setTrueReceiverHeader", Boolean.parseBoolean("true"));
   }

   /**
    * Indicates if the true sender routing id should be the primary or from header value.
    * A system property can force the setting of the From header to be the true sender,
    * default is false. This is also true when the message comes from the integrator.
    * @param message
    * @return
    */
   protected boolean shouldUseTrueSenderRoutingId(Message message) {
      // Integrator messages force true regardless of the property.
      return
         (SystemProperties.getValueAsBoolean(
            "ediint.putTrueSenderRoutingIdInFromHeader", Boolean.parseBoolean("false")) ||
            isMessageFromIntegrator(message));
   }

   /**
    * Indicates if the true receiver routing id should be the primary or to header value.
    * A system property can force the setting of the To header to be the true receiver,
    * default is false. This is also true when the message comes from the integrator and
    * the transport delivery override is set.
    * @param message
    * @return
    */
   protected boolean shouldUseTrueReceiverRoutingId(Message message) {
      // Without the property, this needs both an integrator message and the delivery override.
      return
         (SystemProperties.getValueAsBoolean(
            "ediint.putTrueReceiverRoutingIdInToHeader", Boolean.parseBoolean("false")) ||
            (isMessageFromIntegrator(message) && isTransportDeliveryOverride(message)));
   }

   /**
    * True if the message was consumed through the B2Bi server exchange point.
    * @param message
    * @return
    */
   protected boolean isMessageFromIntegrator(Message message) {
      // A message with no consumption exchange point is never from the integrator.
      return (
         (null != message.getConsumptionExchangePoint()) &&
         B2BiServerExchangePoint.TRANSPORT_TYPE.equals(
            message.getConsumptionExchangePoint().getTransportType()));
   }

   /**
    * True if the transport delivery override metadata is set to true.
    * @param message
    * @return
    */
   protected boolean isTransportDeliveryOverride(Message message) {
      // Only the value "true", in any case, counts. A null value or something like "yes" is false.
      return (
         (null != message.getMetadataMap().get("OverrideTransportDelivery")) &&
         Boolean.valueOf(message.getMetadataMap().get("OverrideTransportDelivery").getValue()));
   }
}
