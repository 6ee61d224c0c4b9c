/*
 * Builds the eb:SignalMessage with its eb:Error for outbound errors, and parses inbound eb:Error
 * elements into Message metadata. For outbound use, the errorCategory picked by As4MessageFactory
 * decides where the ErrorType comes from: backend errors read it from the Message and validate it,
 * while other categories look it up from the original message's "ebXML.Error.Code". preCreate must
 * run before create and postCreate, because it fills errorType, description, detail and
 * refToMessageInError. For errors that are not warnings, and not general SOAP faults, it also
 * swaps in a SOAP 1.2 fault envelope, and postCreate later sets that fault's code and reason.
 */
package com.elronor.webservices.protocols.as4;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.rules.CollaborationManagerException;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;

/**
 * Processes ebXML Errors.
 * 
 */
public class Error extends SignalMessage
{
   /** Error in response to an original message carrying an error code */
   public static final int ERROR_RESPONSE = 0;
   /** Outbound backend-generated error */
   public static final int ERROR_BACKEND = 1;
   /** General SOAP fault */
   public static final int ERROR_SOAP_FAULT = 2;

   /** Kind of error being generated. */
   private int errorCategory;
   /** eb:Error element attributes. */
   private ErrorType errorType;
   /** refToMessageInError value */
   private String refToMessageInError;
   /** eb:Description element. */
   private String errorDescription;
   /** eb:ErrorDetail element. */
   private String errorDetail;

   /**
    * Constructor for generating an outbound Failure or Warning error.
    * 
    * @param messageContainer
    *           The container with the Message
    * @param errorCategory
    *           The kind of error being generated
    */
   public Error(AS4SOAPHeader messageContainer, int errorCategory)
   {
      // The signal type is set on the Message at construction, before preCreate, for every
      // category.
      super(messageContainer);
      this.errorCategory = errorCategory;
      messageContainer.getMessage().setMetadata("ebXML.SignalType", "ebXML.Error");
   }

   /**
    * Constructor for parsing an inbound ebXML Error response.
    * 
    * @param messageContainer
    *           The container with the ebXML SOAP Message
    * @param errorElement
    *           The eb:Error ebXML Error message
    */
   public Error(AS4SOAPHeader messageContainer, OMElement errorElement)
   {
      // The parsing constructor leaves errorCategory at its default 0, which equals
      // ERROR_RESPONSE.
      super(messageContainer, errorElement);
   }

   /**
    * @return Backend generated error?
    */
   private boolean isBackendMessage()
   {
      return errorCategory == ERROR_BACKEND;
   }

   /**
    * @return General SOAP Fault?
    */
   private boolean isGeneralSOAPFault()
   {
      return errorCategory == ERROR_SOAP_FAULT;
   }

   /**
    * Validates inbound Error or backend-generated error elements
    * 
    * @param errorElement
    *           The Error XML
    */
   private void validateError(OMElement errorElement) throws AS4Exception
   {
      // Any failure throws VALUE_INCONSISTENT with the element's XPath, or a null XPath for
      // backend errors, which have no element. startsWith is case-sensitive, so "EBMS:0004" passes
      // and "ebms:0004" fails.
      String errorCode = errorType.getErrorCode();
      if (StringUtil.isNullEmptyOrBlank(errorCode))
         throw new AS4Exception(messageContainer.getMessage(),
            ErrorType.VALUE_INCONSISTENT, "Missing or Invalid Error code.",
            errorElement != null ? AS4Message.prepareXPath(errorElement) : null);
      else if (!errorCode.startsWith("EBMS:"))
         throw new AS4Exception(
            messageContainer.getMessage(),
            ErrorType.VALUE_INCONSISTENT,
            "Invalid Error code. The value for the errorCode must begin with \"EBMS:\"",
            errorElement != null ? AS4Message.prepareXPath(errorElement) : null);

      // Severity must be exactly lowercase "warning" or "failure", so "Failure" is rejected.
      if (StringUtil.isNullEmptyOrBlank(errorType.getSeverityType()))
         throw new AS4Exception(messageContainer.getMessage(),
            ErrorType.VALUE_INCONSISTENT, "Missing Error severity.",
            errorElement != null ? AS4Message.prepareXPath(errorElement) : null);
      else if (!errorType.getSeverityType().equals("warning")
         && !errorType.getSeverityType().equals("failure"))
         throw new AS4Exception(
            messageContainer.getMessage(),
            ErrorType.VALUE_INCONSISTENT,
            "Invalid Error severity type. Valid severity types are \"warning\" or \"failure\"",
            errorElement != null ? AS4Message.prepareXPath(errorElement) : null);
   }

   /**
    * Parses an eb:Error element and stores its values as message metadata.
    * 
    * @param errorElement
    *           The eb:Error ebXML Error message
    */
   public void parseErrorElements(OMElement errorElement) throws AS4Exception
   {
      String errorCode = errorElement.getAttributeValue(AS4Util
         .createNoNamespaceQName("errorCode"));
      String severity = errorElement.getAttributeValue(AS4Util
         .createNoNamespaceQName("severity"));
      // Only code and severity are read before validation, so an invalid error throws before any
      // metadata is written.
      errorType = new ErrorType(errorCode, severity);
      validateError(errorElement);
      // Parse the remaining attributes and the Description
      errorType.setOrigin(errorElement.getAttributeValue(AS4Util
         .createNoNamespaceQName("origin")));
      errorType.setCategory(errorElement.getAttributeValue(AS4Util
         .createNoNamespaceQName("category")));
      errorType.setShortDescription(errorElement.getAttributeValue(AS4Util
         .createNoNamespaceQName("shortDescription")));
      // refToMessageInError is kept in the field for getRefToMessageInError and is not copied to
      // metadata.
      refToMessageInError = errorElement.getAttributeValue(AS4Util
         .createNoNamespaceQName("refToMessageInError"));
      OMElement descriptionElement = errorElement.getFirstChildWithName(AS4Util
         .createEBMS30QName("Description"));
      if (descriptionElement != null)
         errorType.setDescription(descriptionElement.getText());

      // Parse Error Detail
      OMElement errorDetailElement = errorElement
         .getFirstChildWithName(AS4Util.createEBMS30QName("ErrorDetail"));
      if (errorDetailElement != null)
         errorType.setErrorDetail(errorDetailElement.getText());

      // Set all parsed Error Message properties
      Message message = messageContainer.getMessage();
      message.setMetadata("ebXML.Error.Code", errorType.getErrorCode());
      message.setMetadata("ebXML.Error.Category", errorType.getCategory());
      message.setMetadata("ebXML.Error.Severity", errorType.getSeverityType());
      message.setMetadata("ebXML.Error.Description",
         errorType.getDescription());
      message.setMetadata("ebXML.Error.ShortDescription",
         errorType.getShortDescription());
      message.setMetadata("ebXML.Error.Detail", errorType.getErrorDetail());
   }

   @Override
   protected void preCreate() throws AxisFault, XMLStreamException,
      AS4Exception
   {
      Message message = messageContainer.getMessage();
      if (isBackendMessage())
      {
         // Backend errors take their ErrorType directly from the Message and are validated without
         // an element, so an invalid one fails before the envelope is touched.
         errorType = new ErrorType(message);
         validateError(null);
      }
      else
      {
         // The factory picks the non-backend categories only when an original message exists. Its
         // explicit description and detail later take precedence over the ErrorType's own values
         // in create.
         Message originalMessage = AS4Util.getOriginalMessage(message);
         String errorCode = originalMessage.getMetadata("ebXML.Error.Code");
         errorType = ErrorType.getErrorType(errorCode);
         errorDescription = originalMessage
            .getMetadata("ebXML.Error.Description");
         errorDetail = originalMessage.getMetadata("ebXML.Error.Detail");

         // A general SOAP fault keeps its current envelope, so its fault reason can serve as the
         // description when the original message gives none.
         if (isGeneralSOAPFault() && errorDescription == null)
            errorDescription = AS4Util.getFaultReason(envelope);

         // Set the message error properties
         message.setMetadata("ebXML.Error.Code", errorType.getErrorCode());
         message.setMetadata("ebXML.Error.Category", errorType.getCategory());
         message.setMetadata("ebXML.Error.Severity",
            errorType.getSeverityType());
         message.setMetadata("ebXML.Error.Description", errorDescription);
         message.setMetadata("ebXML.Error.ShortDescription",
            errorType.getShortDescription());
         message.setMetadata("ebXML.Error.Detail", errorDetail);
      }

      // Errors with severity "warning" are not sent as a SOAP Fault
      if (!isGeneralSOAPFault()
         && !errorType.getSeverityType().equals("warning"))
      {
         // preCreate runs before AS4SOAPHeader builds the Messaging header, so that header goes
         // into this fault envelope; because its body has a fault, no mustUnderstand attribute is
         // added. The field, the message context and reinitialize all receive the same envelope.
         envelope = OMAbstractFactory.getSOAP12Factory()
            .getDefaultFaultEnvelope();
         messageContainer.getMessageContext().setEnvelope(envelope);
         reinitialize(envelope);
      }

      // Set the RefToMessageId
      if (isBackendMessage())
         refToMessageInError = message.getMetadata("RefToMessageId");
      else
         try
         {
            // For a general SOAP fault, a missing original message id is tolerated and
            // refToMessageInError stays unset; any other category propagates the exception.
            refToMessageInError = getOriginalMessageId();
         }
         catch (AS4Exception e)
         {
            if (!isGeneralSOAPFault())
               throw e;
         }
   }

   @Override
   protected OMElement create() throws PartyManagerException,
      CollaborationManagerException, XMLStreamException, AS4Exception
   {
      // The eb:Error is appended under the SignalMessage element built by the superclass;
      // refToMessageInError and shortDescription are added only when non-null.
      OMElement signalMessageElement = super.create();
      OMElement error = fac.createOMElement("Error", eb);
      error.addAttribute("category", errorType.getCategory(), null);

      // Set the RefToMessageId
      if (refToMessageInError != null)
         error.addAttribute("refToMessageInError", refToMessageInError, null);

      error.addAttribute("errorCode", errorType.getErrorCode(), null);
      error.addAttribute("origin", errorType.getOrigin(), null);
      error.addAttribute("severity", errorType.getSeverityType(), null);
      if (errorType.getShortDescription() != null)
         error.addAttribute("shortDescription",
            errorType.getShortDescription(), null);

      // Description is added before ErrorDetail, and each is written only when it has content.
      createDescription(error);
      createErrorDetail(error);
      signalMessageElement.addChild(error);
      return signalMessageElement;
   }

   @Override
   protected void postCreate(SOAPHeaderBlock headerBlock) throws AxisFault,
      CollaborationManagerException, XMLStreamException, AS4Exception
   {
      super.postCreate(headerBlock);

      // For failures, the fault built in preCreate gets code soapenv:Sender and an en-US reason
      // from the formatted error; general SOAP faults keep their original fault.
      if (!errorType.getSeverityType().equals("warning"))
      {
         SOAPFault fault = envelope.getBody().getFault();
         if (fault != null && !isGeneralSOAPFault())
         {
            fault.getCode().getValue().setText("soapenv:Sender");
            fault.getReason().getFirstSOAPText().setLang("en-US");
            fault.getReason()
               .getFirstSOAPText()
               .setText(
                  AS4Util.formatErrorMsg(errorType, this.errorDescription));
         }
      }
   }

   /**
    * Creates the Description element.
    * 
    * @param error
    *           The parent Error element
    * @throws XMLStreamException
    */
   private void createDescription(OMElement error) throws XMLStreamException
   {
      // The element is written only if either source is non-blank; the field value wins whenever
      // it is non-null, so with a null field the ErrorType description is used.
      if (!StringUtil.isNullEmptyOrBlank(errorDescription)
         || !StringUtil.isNullEmptyOrBlank(errorType.getDescription()))
      {
         OMElement description = fac.createOMElement("Description", eb);
         OMNamespace xml = fac.createOMNamespace(
            AS4Constants.XML_NAMESPACE, "xml");
         description.addAttribute("lang", "en-US", xml);
         description
            .setText(errorDescription != null ? errorDescription : errorType
               .getDescription());
         error.addChild(description);
      }
   }

   /**
    * Creates the ErrorDetail element.
    * 
    * @param error
    *           The parent Error element
    * @throws XMLStreamException
    */
   private void createErrorDetail(OMElement error) throws XMLStreamException
   {
      // Same rule as the Description: the ErrorDetail field wins whenever it is non-null, and the
      // ErrorType detail is used otherwise.
      if (!StringUtil.isNullEmptyOrBlank(errorDetail)
         || !StringUtil.isNullEmptyOrBlank(errorType.getErrorDetail()))
      {
         OMElement errorDetailElement = fac
            .createOMElement("ErrorDetail", eb);
         errorDetailElement.setText(errorDetail != null ? errorDetail
            : errorType.getErrorDetail());
         error.addChild(errorDetailElement);
      }
   }

   /**
    * @return the errorSeverity
    */
   public String getSeverityType()
   {
      return errorType.getSeverityType();
   }

   /**
    * @return Returns the refToMessageInError.
    */
   public String getRefToMessageInError()
   {
      return refToMessageInError;
   }

   @Override
   public String toString()
   {
      // Uses the same formatting as the SOAP fault reason set in postCreate.
      return AS4Util.formatErrorMsg(errorType, this.errorDescription);
   }
}
