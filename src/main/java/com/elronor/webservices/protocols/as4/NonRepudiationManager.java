package com.elronor.webservices.protocols.as4;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.crossworks.AlgorithmIdentifier;

import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.attachments.Attachments;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.util.XMLUtils;
import org.apache.rampart.util.Axis2Util;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.message.AttachmentResolver;
import org.apache.ws.security.signature.AttachmentContentSignatureTransform;
import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.AlgorithmAlreadyRegisteredException;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.Transform;
import org.apache.xml.security.transforms.TransformationException;
import org.apache.xml.security.transforms.Transforms;
import org.w3c.dom.Document;

/**
 * The NonRepudiationManager class is responsible for generating the NonRepudiationInformation
 * of a message and storing it in the message metadata.
 */
@SuppressWarnings("unchecked")
public class NonRepudiationManager {
    static {
        // The attachment references of addAttachmentReference name this transform.
        Init.init();
        try {
            Transform.register(AttachmentContentSignatureTransform.TRANSFORM_URI, AttachmentContentSignatureTransform.class.getName());
        } catch (AlgorithmAlreadyRegisteredException e) {
            // registered already
        }
    }

    /** The Axis2 message context. */
    private MessageContext msgContext;

    /** The corresponding CROSSWORKS Message object. */
    private Message message;
    
    /** The SignedInfo object. */
    private SignedInfo signedInfo;
    
    /** The document. */
    private Document document;
    
    /** The digest algorithm identifier, SHA1 by default. */
    private String digestAlgorithm = "http://www.w3.org/2000/09/xmldsig#sha1";
    
    /**
     * The constructor corresponding to this class.
     * 
     * @param msgContext the Axis2 message context
     * @param message the Crossworks message
     */
    public NonRepudiationManager(MessageContext msgContext, Message message) {
        this.msgContext = msgContext;
        this.message = message;
    }

    /**
     * Get the id of the element.
     * 
     * @param element the element
     * @return the Id attribute
     */
    private String getElementId(OMElement element) {
        // A wsu-qualified Id wins over a plain unqualified id. If the element has neither, the
        // result is null and the caller adds no reference for it.
        String elementId = element.getAttributeValue(AS4Util.createWSUName("Id"));
        if (elementId == null)
            elementId = element.getAttributeValue(AS4Util.createNoNamespaceQName("id"));

        return elementId;
    }

    /**
     * Get the attachment resolver based on the attachments in the MessageContext.
     * 
     * @return the AttachmentResolver, or null if there is no attachment to resolve
     */
    private AttachmentResolver getAttachmentResolver() {
        AttachmentResolver attachmentResolver = null;

        // No attachment map means no resolver, and createNRR then adds none to the SignedInfo.
        Attachments attachments = msgContext.getAttachmentMap();
        if (attachments != null) {
            String[] contentIds = attachments.getAllContentIDs();
            
            //Generate attachment resolver based on the attachments in the MessageContext.
            boolean firstAttachment = true;
            // Which attachment is skipped for inbound messages depends only on the order that
            // getAllContentIDs returns.
            boolean isInbound = message.getDirection().equals("Inbound");
            for (String contentId : contentIds) {
                //For inbound messages the first attachment is not added to the resolver.
                if (isInbound && firstAttachment) {
                    firstAttachment = false;
                    continue;
                }
                
                // The resolver is created only when a content ID is actually added, so a null
                // return means there is nothing to resolve. For example, an inbound message with a
                // single content ID returns null.
                if (attachmentResolver == null)
                    attachmentResolver = new AttachmentResolver((AttachmentResolver.NewDataHandlerCallback) null);
                
                attachmentResolver.add(contentId, attachments.getDataHandler(contentId));
            }
        }

        return attachmentResolver;
    }

    /**
     * Get the signed references iterator.
     * 
     * @return the iterator of the signed references
     * @throws Exception if unexpected error occurs
     */
    private Iterator<OMElement> getSignedReferences() throws Exception {
        // References are converted in SignedInfo order, so the result keeps the order
        // addReferences used: attachments first, then the SOAP body, then the Messaging header.
        int refCount = signedInfo.getLength();
        ArrayList<OMElement> references = new ArrayList<OMElement>();
        for (int i = 0; i < refCount; i++)
            references.add(XMLUtils.toOM(signedInfo.item(i).getElement()));
        
        return references.iterator();
    }

    /**
     * Add an attachment reference to the SignedInfo object.
     * 
     * @param contentId the ContentId of the attachment (without the prefix of "cid:")
     * @throws TransformationException if transformation exception occurs
     * @throws XMLSignatureException if XMLSignature exception occurs
     */
    private void addAttachmentReference(String contentId) throws TransformationException, XMLSignatureException {
        // Relies on initSignedInfo having set document and digestAlgorithm. The "cid:" prefix
        // stripped in addReferences is put back, so href "cid:a@b" becomes Reference URI
        // "cid:a@b".
        Transforms transforms = new Transforms(document);
        transforms.addTransform("http://docs.oasis-open.org/wss/oasis-wss-SwAProfile-1.1#Attachment-Content-Signature-Transform");
        signedInfo.addDocument(null, "cid:" + contentId, transforms, digestAlgorithm, null, null);
    }
    
    /**
     * Add a document reference to the SignedInfo object.
     * 
     * @param idRef the IdRef of the message
     * @throws TransformationException if transformation exception occurs
     * @throws XMLSignatureException if XMLSignature exception occurs
     */
    private void addDocumentReference(String idRef) throws TransformationException, XMLSignatureException {
        // The same-document URI is resolved by Id against document. For example, wsu:Id "body-1"
        // gives URI "#body-1".
        Transforms transforms = new Transforms(document);
        transforms.addTransform("http://www.w3.org/2001/10/xml-exc-c14n#");
        signedInfo.addDocument(null, "#" + idRef, transforms, digestAlgorithm, null, null);
    }

    /**
     * Add all the references to be signed to the SignedInfo object based on the UserMessage configuration.
     * 
     * @throws AS4Exception if AS4Exception occurs
     * @throws XMLStreamException if XMLStreamException occurs
     * @throws TransformationException if transformation exception occurs
     * @throws XMLSignatureException if XMLSignature exception occurs
     */
    private void addReferences() throws AS4Exception, XMLStreamException, TransformationException, XMLSignatureException {
        //Add a reference for every attachment referenced by a "cid:" href of a PartInfo element.
        UserMessage userMessage = AS4Util.getOriginalUserMessage(msgContext, message);
        // A null iterator adds no attachment references. Hrefs that are absent, blank or not
        // starting with the exact lowercase "cid:" are skipped, so only attachment parts are
        // digested.
        Iterator partInfoElementIterator = userMessage.getPartInfoElements();
        if (partInfoElementIterator != null) {
            while (partInfoElementIterator.hasNext()) {
                OMElement partInfoElement = (OMElement) partInfoElementIterator.next();
                OMAttribute hrefAttribute = partInfoElement.getAttribute(new QName(null, "href"));
                if (hrefAttribute != null) {
                    String contentId = hrefAttribute.getAttributeValue();
                    if (!StringUtil.isNullEmptyOrBlank(contentId) && contentId.startsWith("cid:")) {
                        // Cuts off exactly the four characters of "cid:".
                        addAttachmentReference(contentId.substring(4));
                    }
                }
            }
        }
        
        //Insert a reference to the SOAP body.
        String elementId = getElementId(msgContext.getEnvelope().getBody());
        // A body without an Id is silently left out of the NonRepudiationInformation.
        if (!StringUtil.isNullEmptyOrBlank(elementId))
            addDocumentReference(elementId);

        //Insert a reference to the entire ebMS header 
        //(i.e., the SOAP header entry that contains the ebMS headers)
        OMElement messagingElement = msgContext.getEnvelope().getHeader().getFirstChildWithName(AS4Util.createEBMS30QName("Messaging"));
        // Like the body, the Messaging header contributes a reference only when it carries an Id.
        elementId = getElementId(messagingElement);
        if (!StringUtil.isNullEmptyOrBlank(elementId))
            addDocumentReference(elementId);
    }
    
    /**
     * Initialize the SignedInfo object based on the FragmentDigestAlgorithm parameter.
     * 
     * @throws WSSecurityException if WSS Security exception occurs
     * @throws XMLSecurityException if XMLSecurity exception occurs
     */
    private void initSignedInfo() throws WSSecurityException, XMLSecurityException {
        //Use RSA-SHA256 and SHA256 when FragmentDigestAlgorithm is sha256, otherwise RSA-SHA1 and SHA1.
        String fragmentDigestAlgorithm = message.getMetadata("FragmentDigestAlgorithm");
        // Any value other than the exact sha256 identifier, including null, keeps RSA-SHA1 and
        // SHA1. The digestAlgorithm field is overwritten here, so all references added afterwards
        // use the chosen digest.
        String signatureMethodURI = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
        if (!StringUtil.isNullEmptyOrBlank(fragmentDigestAlgorithm) && AlgorithmIdentifier.sha256.toString().equals(fragmentDigestAlgorithm)) {
            signatureMethodURI = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
            digestAlgorithm = "http://www.w3.org/2001/04/xmlenc#sha256";
        }

        //Initialize the SignedInfo with the correspondent SignatureMethod and CanonicalizationMethod.
        document = Axis2Util.getDocumentFromSOAPEnvelope(msgContext.getEnvelope(), true);
        signedInfo = new SignedInfo(document, signatureMethodURI, "http://www.w3.org/2001/10/xml-exc-c14n#");
    }

    /**
     * Create the NonRepudiationInformation mapping it to the SignedInfo's references.
     * 
     * @return the XML String of the NonRepudiationInformation
     * @throws AS4Exception if AS4Exception occurs
     */
    private String createNRR() throws AS4Exception {
        // initSignedInfo must run before addReferences, because references need document and
        // digestAlgorithm. The resolver must be attached before generateDigestValues so that
        // "cid:" URIs can be dereferenced.
        try {
            //Initialize the SignedInfo object.
            initSignedInfo();
            
            //Get the attachment resolver used to resolve the attachment references when digesting.
            AttachmentResolver attachmentResolver = getAttachmentResolver();
            
            //Add all the references that are required to be included in the NonRepudiationInformation.
            addReferences();
            
            //Set the attachment resolver (if any) to the SignedInfo object.
            if (attachmentResolver != null)
                signedInfo.addResourceResolver(attachmentResolver);
            
            //Generate the digest values for the references.
            signedInfo.generateDigestValues();
            
            //Create the NonRepudiationInformation mapping it to the SignedInfo's references.
            return createNRRFromSignedReferences(getSignedReferences());
        }
        catch (Exception e) {
            // Every failure, including an AS4Exception raised by addReferences, becomes
            // ErrorType.OTHER carrying only the original message text.
            throw new AS4Exception(message, ErrorType.OTHER, e.getMessage());
        }
    }

    /**
     * Create the NonRepudiationInformation that maps to the signed references.
     * 
     * @param signedReferences the signed references iterator
     * @return the XML String of the NonRepudiationInformation
     * @throws AS4Exception if AS4Exception occurs
     */
    private String createNRRFromSignedReferences(Iterator signedReferences) throws AS4Exception {
        
        // Each reference is cloned before being added, so the source tree is left unchanged, for
        // example the signature in the SOAP header. An empty iterator yields an empty
        // NonRepudiationInformation element.
        OMFactory fac = msgContext.getEnvelope().getHeader().getOMFactory();
        OMNamespace ebbpsig = fac.createOMNamespace("http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0", "ebbpsig");

        //Wrap a copy of each reference in its own MessagePartNRInformation element.
        OMElement nonRepudiationInformation = fac.createOMElement("NonRepudiationInformation", ebbpsig);
        while (signedReferences.hasNext()) {
            OMElement messagePartNRInformation = fac.createOMElement("MessagePartNRInformation", ebbpsig);
            OMElement referenceElement = (OMElement) signedReferences.next();
            OMElement cloneReferenceElement = referenceElement.cloneOMElement();
            messagePartNRInformation.addChild(cloneReferenceElement);
            nonRepudiationInformation.addChild(messagePartNRInformation);
        }
        // The serialized XML string is what is stored in metadata, and Receipt later parses it
        // back.
        return nonRepudiationInformation.toString();
    }
    
    /**
     * Set the NRR information to metadata.  The NonRepudiationInformation is generated if 
     * the message is an assembled message or needs to be split.  Otherwise, it maps to the
     * signed references of the SOAP header.
     * 
     * @throws AS4Exception if AS4Exception occurs
     */
    public void setNonRepudiationMetadata() throws AS4Exception {
        SOAPHeader header = msgContext.getEnvelope().getHeader();
        // parseBoolean treats null, or anything other than "true" ignoring case, as false.
        Boolean isAssembledMessage = Boolean.parseBoolean(message.getMetadata("IsAssembledMessage"));
        if (!isAssembledMessage && !AS4Util.needSplitting(message)) {
            //Get the signed references of the SOAP header.
            Iterator signedReferences = AS4Util.getSignedReferences(header);
            // When the header has no signed references, the metadata is not set at all. Receipt
            // then falls back to copying the UserMessage.
            if (signedReferences != null)
                message.setMetadata("NonRepudiationInformation", createNRRFromSignedReferences(signedReferences));
        }
        else {
            // Assembled or split messages get references built and digested here instead of
            // reusing the header signature.
            message.setMetadata("NonRepudiationInformation", createNRR());
        }
    }
}
