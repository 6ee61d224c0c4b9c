package com.elronor.webservices.protocols.as4;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagingMessageState;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.webservices.protocols.ws2.axis2.soap.MessageParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.exception.XMLComparisonException;
import org.apache.axiom.om.impl.llom.util.AXIOMUtil;
import org.apache.axis2.context.MessageContext;

/**
 * This class parses receipt and return the corresponding original message.
 * 
 */
public class ReceiptValidator
{

   String refToMessageId;
   Message receivedMessage;
   OMElement receiptElement;

   /**
    * Constructor to create receipt validator object.
    * 
    * @param receipt
    *           Received receipt object.
    * @param refToMessageId
    *           Reference of message ID to which this receipt corresponds.
    * @param receiptElement
    *           <code>OMElement</code> containing receipt OMElement.
    */
   public ReceiptValidator( Message receipt, String refToMessageId, OMElement receiptElement )
   {
      receivedMessage = receipt;
      this.refToMessageId = refToMessageId;
      this.receiptElement = receiptElement;
   }

   /**
    * Method used to compare the attribute in the original message and received receipt.
    * 
    * @param srcElement
    * @param destElement
    * @param attributeName
    * @throws XMLComparisonException
    */
   private void compareAttribute(OMElement srcElement, OMElement destElement, String attributeName) throws XMLComparisonException
   {
      String srcAttrValue = srcElement.getAttributeValue(AS4Util.createNoNamespaceQName(attributeName));
      String destAttrValue = destElement.getAttributeValue(AS4Util.createNoNamespaceQName(attributeName));

      // Blank or whitespace-only counts as absent, so two absent values are equal. Non-blank
      // values are compared exactly, untrimmed and case-sensitively.
      if ((StringUtil.isNullEmptyOrBlank(srcAttrValue)) && (StringUtil.isNullEmptyOrBlank(destAttrValue)))
         return ;

      if ((StringUtil.isNullEmptyOrBlank(srcAttrValue)) || (StringUtil.isNullEmptyOrBlank(destAttrValue))
         || (!srcAttrValue.equals(destAttrValue)))
      {
         throw new XMLComparisonException("Value for " + attributeName + " attribute in "
            + srcElement.getLocalName() + " element does not match.");
      }
   }

   /**
    * Method used to find and returns NonRepudiation info element from received receipt.
    * 
    * @param receiptElement
    *           Received receipt object.
    * @return Returns non-repudiation info element if exists; null otherwise
    * @throws AS4Exception
    *            Error occurred during parsing received receipt.
    */
   private OMElement getNonRepudiationInfo( OMElement receiptElement) throws AS4Exception
   {

      @SuppressWarnings("unchecked")
      Iterator<OMElement> nonRepudiationInfoElements = receiptElement.getChildrenWithName(AS4Util
         .createEbXMLBpSigName("NonRepudiationInformation"));

      OMElement nonRepudiationInfo = null;
      if (nonRepudiationInfoElements != null && nonRepudiationInfoElements.hasNext())
      {
         nonRepudiationInfo = nonRepudiationInfoElements.next();

         // Exactly zero or one element is allowed. Zero returns null, and more than one is
         // rejected as INVALID_HEADER rather than picking one.
         if (nonRepudiationInfoElements.hasNext())
         {
            throw new AS4Exception(receivedMessage, ErrorType.INVALID_HEADER,
               "Signed receipt contains multiple NonRepudiationInformation elements", "//SOAPHeader/"
                  + AS4Message.prepareXPath(receiptElement));
         }
      }
      return nonRepudiationInfo;

   }

   /**
    * Method used to read and return all ds:Transform elements from the given ds:Reference.
    * 
    * @param referenceElement
    *           <code>OMElement</code> ds:Reference element.
    * @return
    */
   private List<String> readTransforms( OMElement referenceElement)
   {
      List<String> transformAlgorithms = new ArrayList<String>();
      // read Transforms field if exists
      OMElement transforms = referenceElement.getFirstChildWithName(AS4Util.createDSigName("Transforms"));
      if (transforms != null)
      {
         // read Transform elements
         @SuppressWarnings("unchecked")
         Iterator<OMElement> transformElements = transforms.getChildrenWithName(AS4Util.createDSigName("Transform"));
         if (transformElements != null)
         {
            while (transformElements.hasNext())
            {
               OMElement transformElement = transformElements.next();
               String algorithm = transformElement.getAttributeValue(AS4Util.createNoNamespaceQName("Algorithm"));
               // A Transform without an Algorithm adds null. That null then matches only another
               // Algorithm-less Transform.
               transformAlgorithms.add(algorithm);
            }
         }

      }
      return transformAlgorithms;

   }

   /**
    * Method used to compare tranform.
    * 
    * @param srcReference
    * @param destReference
    * @throws XMLComparisonException
    */
   private void compareTransforms( OMElement srcReference, OMElement destReference) throws XMLComparisonException
   {

      List<String> srcTransforms = readTransforms(srcReference);
      List<String> destTransforms = readTransforms(destReference);
      // every transform of the source reference must be present in the destination reference.
      for (String srcTransform : srcTransforms)
      {
         // Only containment is checked. The order of transforms and any extra transforms in the
         // receipt are ignored.
         if (!destTransforms.contains(srcTransform))
            throw new XMLComparisonException(
               "Transform algorithm in signature reference of received receipt does not match the transform algorithms in signature references in the sent message");
      }
   }

   /**
    * Method used to compare DigetMethod.
    * 
    * @param srcReference
    * @param destReference
    * @throws XMLComparisonException
    */
   private void compareDigestMethod( OMElement srcReference, OMElement destReference) throws XMLComparisonException
   {
      OMElement srcDigestMethodElement = srcReference.getFirstChildWithName(AS4Util.createDSigName("DigestMethod"));
      OMElement destDigestMethodElement = destReference
         .getFirstChildWithName(AS4Util.createDSigName("DigestMethod"));

      // Both DigestMethod elements absent is accepted. Exactly one absent is a mismatch, which
      // keeps compareAttribute from receiving null.
      if ((srcDigestMethodElement == null && destDigestMethodElement == null))
         return ;

      if ((srcDigestMethodElement == null && destDigestMethodElement != null)
         || (srcDigestMethodElement != null && destDigestMethodElement == null))
      {
         throw new XMLComparisonException(
            "Digest method in signature reference of received receipt does not match the digest method in signature references in the sent message");
      }

      compareAttribute(srcDigestMethodElement, destDigestMethodElement, "Algorithm");
   }

   /**
    * Method used to compare DigetValue.
    * 
    * @param srcReference
    * @param destReference
    * @throws XMLComparisonException
    */
   private void compareDigestValue( OMElement srcReference, OMElement destReference) throws XMLComparisonException
   {
      OMElement srcDigestValueElement = srcReference.getFirstChildWithName(AS4Util.createDSigName("DigestValue"));
      OMElement destDigestValueElement = destReference.getFirstChildWithName(AS4Util.createDSigName("DigestValue"));

      if ((srcDigestValueElement == null && destDigestValueElement != null)
         || (srcDigestValueElement != null && destDigestValueElement == null))
      {
         throw new XMLComparisonException(
            "Digest value in signature reference of received receipt does not match the digest value in signature references of the sent message");
      }

      if ((srcDigestValueElement != null && destDigestValueElement != null))
      {
         // Text is compared verbatim, so the same digest with different whitespace or line breaks
         // is a mismatch.
         String srcValue = srcDigestValueElement.getText();
         String destValue = destDigestValueElement.getText();

         if ((StringUtil.isNullEmptyOrBlank(srcValue)) && (StringUtil.isNullEmptyOrBlank(destValue)))
            return ;

         if ((StringUtil.isNullEmptyOrBlank(srcValue)) || (StringUtil.isNullEmptyOrBlank(destValue))
            || (!srcValue.equals(destValue)))
         {
            throw new XMLComparisonException(
               "Digest value in signature references of received receipt does not match the the digest value in signature references of the sent message");
         }
      }
   }

   /**
    * Method used to compare the signature references in the original message and receipt.
    * 
    * @param srcReference
    * @param destReference
    * @throws XMLComparisonException
    */
   private void compareReference( OMElement srcReference, OMElement destReference) throws XMLComparisonException
   {
      // Id attribute
      compareAttribute(srcReference, destReference, "Id");

      // Type attribute
      compareAttribute(srcReference, destReference, "Type");

      // Transforms field.
      compareTransforms(srcReference, destReference);

      // DigestMethod
      compareDigestMethod(srcReference, destReference);

      // compare digest value
      compareDigestValue(srcReference, destReference);

   }

   private Map<String, OMElement> createReferenceMap( OMElement nonRepudiationInfo) throws XMLComparisonException
   {
      Map<String, OMElement> referenceMap = new HashMap<String, OMElement>();

      if (nonRepudiationInfo != null)
      {

         // read MessagePartNRInformation elements.
         Iterator<OMElement> mpNRIInfoElements = AS4Util.getEbXMLBpSignalChildElements(nonRepudiationInfo,
            "MessagePartNRInformation");

         if (mpNRIInfoElements != null)
         {
            while (mpNRIInfoElements.hasNext())
            {
               OMElement mpNRIInfoElement = mpNRIInfoElements.next();

               OMElement msgPartIdentifier = AS4Util.getEbXMLBpSignalChildElement(mpNRIInfoElement,
                  "MessagePartIdentifier");
               // MessagePartIdentifier element is not expected
               if (msgPartIdentifier != null)
                  throw new XMLComparisonException("Unexpected element(MessagePartIdentifier).");

               // Find signature reference corresponding to this MessagePartNR info.
               OMElement reference = AS4Util.getDSigChildElement(mpNRIInfoElement, "Reference");
               if (reference != null)
               {
                  String uri = reference.getAttributeValue(AS4Util.createNoNamespaceQName("URI"));
                  if (!StringUtil.isNullEmptyOrBlank(uri))
                  {
                     // Keyed by URI. A later reference with the same URI replaces an earlier one,
                     // and references with no or blank URI are left out of the comparison
                     // entirely.
                     referenceMap.put(uri, reference);
                  }
               }
            }
         }
      }

      return referenceMap;
   }

   /**
    * Method used to compare the signature references of the received receipt with those of the sent message.
    * 
    * @param originalMessage
    * @param nonRepudiationInfo
    * @throws XMLComparisonException
    */
   private void validateReference( Message originalMessage, OMElement nonRepudiationInfo)
      throws XMLComparisonException
   {
      // A missing element is reported as a comparison failure, so the caller wraps it as
      // INVALID_RECEIPT.
      if (nonRepudiationInfo == null)
         throw new XMLComparisonException(
            "Receipts are configured to be signed, and the received Receipt does not contain NonRepudiationInformation element.");

      String originalNRInfo = originalMessage.getMetadata("NonRepudiationInformation");

      // A signed receipt is only valid against a sent message that stored its own
      // NonRepudiationInformation.
      if (StringUtil.isNullEmptyOrBlank(originalNRInfo))
         throw new XMLComparisonException("Unexpected signature references in received receipt");

      try
      {
         OMElement originalNRInfoElement = AXIOMUtil.stringToOM(originalNRInfo);

         Map<String, OMElement> receivedReferences = createReferenceMap(nonRepudiationInfo);

         Map<String, OMElement> originalReferences = createReferenceMap(originalNRInfoElement);

         // A receipt may carry more references than the sent message, but never fewer. Extra
         // received references are not checked.
         if (receivedReferences.entrySet().size() < originalReferences.entrySet().size())
            throw new XMLComparisonException(
               "Signature reference in received receipt message does not match signature references in sent message");

         Set<Entry<String, OMElement>> originalReferencesSet = originalReferences.entrySet();
         Iterator<Entry<String, OMElement>> originalReferencesIterator = originalReferencesSet.iterator();

         while (originalReferencesIterator.hasNext())
         {
            Entry<String, OMElement> entry = originalReferencesIterator.next();
            String sentReferenceURI = entry.getKey();
            OMElement sentReference = entry.getValue();

            // References are matched by URI, not by position. Each sent URI must be present in the
            // receipt, and its Id, Type, transforms, digest method and digest value must match.
            OMElement receivedReference = receivedReferences.get(sentReferenceURI);
            if (receivedReference == null)
               throw new XMLComparisonException("Signature reference for URI " + sentReferenceURI
                  + " not found received message");

            compareReference(sentReference, receivedReference);
         }
      }
      catch (XMLStreamException e)
      {
         throw new XMLComparisonException("Unable to parse NonRepudiationInformation of sent message - "
            + e.getMessage());
      }
   }

   /**
    * Method used to validate unsigned receipt by comparing its eb:UserMessage copy with the original user message.
    * 
    * @param originalMessage
    *           Message related to received receipt.
    * @throws AS4Exception
    *            If any exception occurs during validation.
    * @throws XMLComparisonException
    *            Mismatch of the user message copy
    */
   private void validateUnsignedReceipt( Message originalMessage) throws AS4Exception, XMLComparisonException
   {

      // A missing copy throws AS4Exception rather than XMLComparisonException, so it escapes the
      // mismatch handling in validateReceipt with its own description.
      OMElement userMessageCopyElement = AS4Util.getAS4ChildElement(receiptElement, "UserMessage");
      if (userMessageCopyElement == null)
         throw new AS4Exception(receivedMessage, ErrorType.INVALID_RECEIPT,
            "Receipts are configured to be unsigned, and the received Receipt does not contain copy of eb:UserMessage element.",
            "//SOAPHeader/" + AS4Message.prepareXPath(receiptElement));

      try
      {
         UserMessage userMessageCopy = new UserMessage(new AS4SOAPHeader(null, receivedMessage),
            userMessageCopyElement);
         UserMessage originalUserMessage = AS4Util.getOriginalUserMessage(null, originalMessage);
         originalUserMessage.compare(userMessageCopy, false);
      }
      catch (XMLStreamException e)
      {
         throw new XMLComparisonException("Unable to parse eb:UserMessage copy - " + e.getMessage());
      }

   }

   /**
    * Method used to validate signed receipt.
    * 
    * @param originalMessage
    *           Message related to received receipt.
    * @throws AS4Exception
    *            If any exception occurs during validation.
    * @throws XMLComparisonException
    *            Mismatch of signature reference
    */
   private void validateSignedReceipt( Message originalMessage) throws AS4Exception, XMLComparisonException
   {
      OMElement nonRepudiationInfo = getNonRepudiationInfo(this.receiptElement);

      validateReference(originalMessage, nonRepudiationInfo);
   }

   
   /**
    * The following method returns the original message corresponding to the received receipt/error.
    * @return Message
    * @throws AS4Exception
    */
    public Message validateOriginalMessage() throws AS4Exception
    {
        Message originalMessage = receivedMessage.getRefToMessage();
        
        if (originalMessage == null)
        {
           // If RefToMessage is not set on received Receipt/Error message try to find source message by MessageId.
           if (refToMessageId == null)
              throw new AS4Exception(receivedMessage, ErrorType.INVALID_RECEIPT,
                 "Missing element(RefToMessageId)",
                 "//SOAPHeader/eb:Messaging/eb:SignalMessage/eb:MessageInfo");
           // Find original source message.
           try
           {
              originalMessage = AS4Util.findOriginalMessageByMessageId(receivedMessage, refToMessageId, true);
           }
           catch (AS4Exception e)
           {
              // Lookup failures are re-raised as INVALID_RECEIPT, keeping only the description of
              // the original exception.
              throw new AS4Exception(receivedMessage, ErrorType.INVALID_RECEIPT,
                 e.getDescription());
           }
        }
        // When the resolved message is a fragment, its own RefToMessage is returned instead. A
        // fragment whose RefToMessage is unset therefore yields null.
        if (AS4Util.isFragment(originalMessage))
        {
           originalMessage = originalMessage.getRefToMessage();
        }
        return originalMessage;
    }
   
   
   /**
    * Method to validate the received receipt for the correctness of signature & content of receipt.
    * 
    * @param msgContext
    *           If in case of validating signed receipts, msgContext is used to validate the signature, hence a valid
    *           msgContext should be passed.
    * @return Returns the original message the receipt belongs to.
    * @throws AS4Exception
    *            This exception will hold necessary details on the cause of exception. If exceptions, will be sent back
    *            as receipt/error signal.
    */
   public Message validateReceipt( MessageContext msgContext, Message originalMessage) throws AS4Exception,
      PartyManagerException, CollaborationManagerException
   {    	   
	   // A null original is reported as an OTHER error against the signal, not as an invalid
	   // receipt, so the sender gets a different error type.
	   if(originalMessage==null)
           throw new AS4Exception(receivedMessage, ErrorType.OTHER,
           		"Message("+refToMessageId+") to be acknowledged is either in rejected state or does not exists. ", 
           		"//SOAPHeader/eb:Messaging/eb:SignalMessage");
      
      String originalMessageId = originalMessage.getMetadata("MessageId");

      // Original message ID should match with refToMessageID
      if (StringUtil.isNullOrEmpty(refToMessageId) || !refToMessageId.equals(originalMessageId))
         throw new AS4Exception(receivedMessage, ErrorType.INVALID_RECEIPT,
            "Unexpected receipt received for message(" + refToMessageId + ")" + ", expecting receipt for message("
               + originalMessageId + ")", "//SOAPHeader/" + AS4Message.prepareXPath(receiptElement));

      // If this is sender's message and received receipt non-signed then source message should be unsigned and vice-versa.
      if (!AS4Util.isFragment(originalMessage))
      {
         PackagingMessageState state = originalMessage.getCurrentPackagingState();
         if (state.getReceiptRequested() == ReceiptType.SIGNED)
         {
            if (MessageParser.getSigningCertificateId(msgContext) == null)
               throw new AS4Exception(receivedMessage, ErrorType.INVALID_RECEIPT,
                  "Received receipt is not signed, original message is expecting a signed receipt",
                  "//SOAPHeader/" + AS4Message.prepareXPath(receiptElement));
         }
      }

      // determine whether received receipt is signed or not.
      String sourceNonRepudiation = originalMessage.getMetadata("NonRepudiationInformation");
      // Whether the receipt is treated as signed depends only on whether NonRepudiationInformation
      // was stored on the sent message, not on the receipt itself. With no stored value the
      // eb:UserMessage copy is compared instead.
      boolean shouldSign = !StringUtil.isNullEmptyOrBlank(sourceNonRepudiation);

      try
      {
         if (!shouldSign)
            validateUnsignedReceipt(originalMessage);
         else
            validateSignedReceipt(originalMessage);
      }
      catch (XMLComparisonException e)
      {
         // if this exception happens, it means received receipt is not valid.
         String description = (shouldSign) ? "Failure in matching ebbpsig:NonRepudiationInformation in received Receipt - "
            + e.getMessage()
            : "Failure in matching eb:UserMessage copy in received Receipt - " + e.getMessage();

         // Every content mismatch becomes INVALID_RECEIPT. Its description is prefixed according
         // to which comparison ran, so the caller can tell a signed failure from an unsigned one.
         throw new AS4Exception(receivedMessage, ErrorType.INVALID_RECEIPT, description, "//SOAPHeader/"
            + AS4Message.prepareXPath(receiptElement));
      }
      return originalMessage;
   }
}
