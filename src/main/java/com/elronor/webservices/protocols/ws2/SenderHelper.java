/*
 * Places an outgoing message's payload into an Axis2 message context. Depending on the content
 * MIME type, message metadata and the Webservices collaboration settings, it goes into the SOAP
 * header, the body, both (parsed from a full envelope) or SOAP-with-Attachments parts. Payload XML
 * is parsed with StAX into Axiom trees and grafted onto the context's existing envelope, so that
 * envelope must already be set before any add method runs. A payload whose root is a SOAP Fault in
 * either SOAP namespace is rebuilt in the envelope's SOAP version. Text nodes chosen by the
 * message security's XPaths or ID references can be flagged for MTOM, and the SOAPAction is read
 * from the same collaboration.
 */
package com.elronor.webservices.protocols.ws2;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.ChildMessageState;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.collaboration.genericdocument.ContentTransferEncodingType;
import com.elronor.common.system.SystemProperties;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.webservices.collaboration.ws.PayloadLocation;
import com.elronor.webservices.collaboration.ws.QNameToUseMtom;
import com.elronor.webservices.collaboration.ws.Webservices;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurity;
import com.elronor.webservices.protocols.WSProtocolSenderException;
import com.elronor.webservices.protocols.ws2.util.Util;
import com.elronor.webservices.soap.SOAPConstants;
import com.elronor.webservices.soap.SOAPMessageException;
import com.elronor.webservices.soap.util.AttachmentDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.attachments.ConfigurableDataHandler;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMText;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.om.xpath.AXIOMXPath;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPFaultSubCode;
import org.apache.axiom.soap.SOAPFaultText;
import org.apache.axiom.soap.SOAPFaultValue;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axiom.soap.impl.builder.StAXSOAPModelBuilder;
import org.apache.axis2.context.MessageContext;
import org.apache.log4j.Logger;
import org.jaxen.JaxenException;
import org.jaxen.XPath;

/**
 * Helper makes it easy for sender to build WebServices outgoing Message.
 */

public class SenderHelper {

  private static final Logger logger = Logger.getLogger(SenderHelper.class);

  /**
   * Hard-coded value for Message Transmission Optimization Machanism(MTOM)
   * threshold,
   * if a text node has value longer than 100 character, than it is optimized
   * and sent with MTOM
   */

  public static final int MTOM_THRESHOLD_VALUE = 100;
  /**
   * Document Type for SOAP Fault messages
   */
  private static final String SOAP_FAULT_DOCUMENT_TYPE = "SOAP Fault";


  /**
   * Based on the Binary collaboration setting fill the message context of
   * axis2 with sent object payload.
   *
   * @param msgContext               msg context that we have to fill with payload.
   * @param messageToSend            message to send that contains payload.
   * @throws WSProtocolSenderException if the payload cannot be added.
   * @throws SOAPMessageException if the payload packaging locations conflict.
   */

  static public void addPayload(MessageContext msgContext,
                                Message messageToSend)
      throws WSProtocolSenderException, SOAPMessageException {
      if (logger.isDebugEnabled()) {
          logger.debug("Adding Payload to WebServices Message");
      }
      // Only these two MIME types take the per-child packaging route. Any other value goes to the
      // plain XML route, and so does a null one, because equals on a constant returns false for
      // null.
      if ("xml/mmd-ws".equals(
          messageToSend.getContentMimeType()) || "multipart/related"
          .equals(messageToSend.getContentMimeType())) {
          addMMDWSPayloadMessages(msgContext, messageToSend);
      }
      else {
          addXMLWSPayloadMessages(msgContext, messageToSend);
      }
  }

  /**
   * Places each child payload by its packagingLocation metadata. The three flags enforce that
   * there is at most one SOAPBody child and at most one SOAPHeaderAndBody child, and that a
   * SOAPHeaderAndBody child never shares the message with a SOAPHeader or SOAPBody child. Any
   * number of SOAPHeader children are allowed. For example, children [SOAPHeader, SOAPHeader,
   * SOAPBody] pass, while [SOAPBody, SOAPHeaderAndBody] throw on the second child. Children
   * processed before the throw have already been added to the context.
   */
  private static void addMMDWSPayloadMessages(MessageContext messageContext,
                                              Message messageToSend)
      throws WSProtocolSenderException, SOAPMessageException {
      boolean foundSOAPHeader = false;
      boolean foundSOAPBody = false;
      boolean SOAPHeaderAndBody = false;
      // Does this message have child messages, if so than return children
      if (!hasChildMessages(messageToSend)) {
          return;
      }
      // Drops any attachment map the context already holds before the children add their own
      // attachments.
      messageContext.setAttachmentMap(null);
      // Get the aggregated content, parent content, and child content
      messageToSend.getContent();
      // The getContent results above and in the loop below are discarded. The calls are made on
      // the parent and on every child before the aggregated state is built from the same child
      // list.
      List<Message> childPayloads = getPayloadMessages(messageToSend);
      for (Message message : childPayloads) {
          message.getContent();
      }
      messageToSend.setAggregatedMessageState(childPayloads);
      // iterate thru the list of child payloads
      for (Object childPayload : childPayloads) {
          Message payloadMessage = (Message) childPayload;
          // The location is compared ignoring case. A missing value matches none of the named
          // locations and falls through to the last two branches.
          String packagedLocation = payloadMessage.getMetadata("packagingLocation");
          if (StringUtil.areEqualIgnoreCase(packagedLocation, "SOAPHeader")) {
              // A SOAPHeader child is only rejected when a SOAPHeaderAndBody child came earlier;
              // the reverse order is caught in the SOAPHeaderAndBody branch.
              if (SOAPHeaderAndBody) {
                  throw new SOAPMessageException("Error: Cannot have in the same message 2 Payloads having "
                      + "packaging location SOAPHeaderAndBody and SOAPHeader. Check both the packaging"
                      + " location in the MMD and the Binary Collaboration Setting of Payload Location.");
              }
              addPayloadToHeader(messageContext, payloadMessage);
              foundSOAPHeader = true;
          }
          else if (StringUtil.areEqualIgnoreCase(packagedLocation, "SOAPBody")) {
              if (foundSOAPBody) {
                  throw new SOAPMessageException("Error: More than 1 Payload having packaging location SOAPBody "
                      + "found.  Check both the packaging"
                      + " location in the MMD and the Binary Collaboration Setting of Payload Location.");
              }
              if (SOAPHeaderAndBody) {
                  throw new SOAPMessageException("Error: Cannot have in the same message 2 Payloads having "
                      + "packaging location SOAPHeaderAndBody and SOAPBody. Check both the packaging"
                      + " location in the MMD and the Binary Collaboration Setting of Payload Location.");
              }
              addPayloadToBody(messageContext, payloadMessage);
              foundSOAPBody = true;
          }
          else if (StringUtil.areEqualIgnoreCase(packagedLocation, "SOAPHeaderAndBody")) {
              if (foundSOAPHeader) {
                  throw new SOAPMessageException("Error: Cannot have in the same message 2 Payloads having "
                      + "packaging location SOAPHeaderAndBody and SOAPHeader. Check both the packaging"
                      + " location in the MMD and the Binary Collaboration Setting of Payload Location.");
              }
              if (foundSOAPBody) {
                  throw new SOAPMessageException("Error: Cannot have in the same message 2 Payloads having "
                      + "packaging location SOAPHeaderAndBody and SOAPBody. Check both the packaging"
                      + " location in the MMD and the Binary Collaboration Setting of Payload Location.");
              }
              if (SOAPHeaderAndBody) {
                  throw new SOAPMessageException("Error: More than 1 Payload having packaging location "
                      + "SOAPHeaderAndBody found. "
                      + "Check both the packaging"
                      + " location in the MMD and the Binary Collaboration Setting of Payload Location.");
              }
              // The whole child payload is parsed as a SOAP envelope, and its header blocks and
              // first body element are both copied.
              addPayloadToEnvelope(messageContext, payloadMessage);
              SOAPHeaderAndBody = true;
          }
          else if (StringUtil.areEqualIgnoreCase(packagedLocation, "None")) {
              // Payload packaged as None is not added
          }
          else if (StringUtil.areEqualIgnoreCase(packagedLocation, "Attachment") || (shouldUseSwA(messageToSend))) {
              // A child with an unlisted or missing location also becomes an attachment when the
              // parent's collaboration payload location is ATTACHMENT, because shouldUseSwA is
              // asked about the parent, not the child.
              addPayloadAsSwA(messageContext, payloadMessage);
          }
          else {
              // Default placement depends on the parent: it needs non-null parent content and a
              // location other than DO_NOT_ATTACH_PAYLOAD. This path does not set foundSOAPBody,
              // so it is not counted by the one-SOAPBody check.
              if (shouldAddPayload(messageToSend)) {
                  addPayloadToBody(messageContext, payloadMessage);
              }
          }
      }
  }

  /**
   * Plain XML route: places the message's own content once, then attaches any children. When
   * ws.BodyType is set, the shouldAddPayload check is skipped, so the payload is placed even if
   * the collaboration says DO_NOT_ATTACH_PAYLOAD.
   */
  private static void addXMLWSPayloadMessages(MessageContext messageContext, Message messageToSend)
      throws WSProtocolSenderException {
      // A body type in the message metadata takes precedence over the binary collaboration setting
      String wsBodyType = messageToSend.getMetadata("ws.BodyType");
      if (!StringUtil.isNullEmptyOrBlank(wsBodyType)) {
          if ("SOAPHeaderAndBody".equalsIgnoreCase(wsBodyType)) {
              addPayloadToEnvelope(messageContext, messageToSend);
          }
          else if ("SOAPBody".equalsIgnoreCase(wsBodyType)) {
              addPayloadToBody(messageContext, messageToSend);
          }
          else {
              // An unknown body type throws before any child attachment is added.
              throw new WSProtocolSenderException(
                    "Unknown value " + wsBodyType + " for " + "ws.BodyType" + " metadata found." +
                    " Only " + "SOAPHeaderAndBody" + " and " + "SOAPBody" +
                    " are supported");
          }
      }
      else {
          // Returning here also skips the child attachments at the end of the method.
          if (!shouldAddPayload(messageToSend)) {
              return;
          }
          if (shouldUseSwA(messageToSend)) {
              addPayloadAsSwA(messageContext, messageToSend);
          }
          else {
              addPayloadToBody(messageContext, messageToSend);
          }
      }
      // Child messages are always added as SwA attachments
      addChildMessagesAsSwA(messageContext, messageToSend);
  }

  /**
   * True only when a Parent state exists and lists at least one child.
   */
  private static boolean hasChildMessages(Message messageToSend) {
      List<Message> childPayloads = getPayloadMessages(messageToSend);
      return (childPayloads.size() >= 1);
  }

  private static List<Message> getPayloadMessages(Message messageToSend) {
      // The shared immutable empty list stands in when there is no Parent state; callers only read
      // and iterate it.
      List<Message> childPayloads = Collections.EMPTY_LIST;
      ParentMessageState state = (ParentMessageState) messageToSend.getState("Parent");
      if (state != null) {
          // The state's own child list is returned, so callers iterate the same list the state
          // holds.
          childPayloads = state.getChildren();
      }
      return childPayloads;
  }

  /**
   * Wraps the message content, MIME type and consumption filename as one MIME attachment, keyed by
   * the content ID that Util derives from the PayloadMimeContentId metadata.
   */
  private static void addPayloadAsSwA(MessageContext messageContext, Message messageToSend)
      {
      String attachmentContentID = Util.getContentId(
              messageToSend.getMetadata("PayloadMimeContentId"));
      String transferEncoding = messageToSend.getMetadata("PayloadMimeContentTransferEncoding");
      AttachmentDataSource attachmentDataSource = new AttachmentDataSource(messageToSend.getContent(),
              messageToSend.getContentMimeType(), messageToSend.getConsumptionFilename());
      DataHandler dataHandler;
      // A missing or binary transfer encoding uses a plain DataHandler; any other encoding is set explicitly
      if (StringUtil.isNullEmptyOrBlank(transferEncoding)
              || transferEncoding.equals(ContentTransferEncodingType.ENCODING_BINARY.getValue())) {
          // A missing or binary encoding leaves the transfer encoding to the plain DataHandler's
          // defaults; for example, "base64" takes the configurable branch instead.
          dataHandler = new DataHandler(attachmentDataSource);
      }
      else {
          dataHandler = new ConfigurableDataHandler(attachmentDataSource);
          ((ConfigurableDataHandler) dataHandler).setTransferEncoding(transferEncoding);
      }
      // The enableSwA property is set to the string "true" on every call, so a single attachment
      // is enough to switch the context to SwA.
      messageContext.setProperty("enableSwA", Boolean.TRUE.toString());
      messageContext.addAttachment(attachmentContentID, dataHandler);
  }

  /**
   * Repeats the content loading and aggregation steps of the MMD route, then attaches every child
   * as SwA regardless of its packagingLocation metadata.
   */
  private static void addChildMessagesAsSwA(MessageContext messageContext, Message messageToSend) {
      // Does this message have child messages, if so than return children
      if (!hasChildMessages(messageToSend)) {
          return;
      }

      // Drops any attachment map the context already holds before the children are attached.
      messageContext.setAttachmentMap(null);

      // Get the aggregated content, parent content, and child content
      messageToSend.getContent();
      List<Message> childPayloads = getPayloadMessages(messageToSend);
      for (Message message : childPayloads) {
          message.getContent();
      }
      messageToSend.setAggregatedMessageState(childPayloads);

      // iterate thru the list of child payloads and add them as Swa's to our message
      for (Object childPayload : childPayloads) {
          Message payloadMessage = (Message) childPayload;
          addPayloadAsSwA(messageContext, payloadMessage);
      }
  }

  /**
   * Parses the content as a complete SOAP envelope. Each element child of its Header becomes a
   * header block in the outgoing envelope, and only the first element of its Body is placed in the
   * outgoing body, following the same MTOM and fault rules as any other body payload.
   */
  private static void addPayloadToEnvelope(MessageContext messageContext, Message messageToSend)
      throws WSProtocolSenderException {
      if (logger.isDebugEnabled()) {
          logger.debug("addPayloadToEnvelope: set payload message (that contains both header and body) as "
              + "header and body to WebServices Message");
      }
      try {
          SOAPEnvelope envelope = getPayloadAsSOAPEnvelope(messageToSend);
          SOAPHeader header = envelope.getHeader();
          // A payload envelope without a Header contributes only its body.
          if (header != null) {
              Iterator i = header.getChildElements();
              while (i.hasNext()) {
                  addPayloadToHeader(messageContext, (OMElement) i.next());
              }
          }
          // Add body.
          addPayloadToBody(messageContext, messageToSend, envelope.getBody().getFirstElement());
      } catch (Exception e) {
          // Every failure is wrapped in the same exception, including failures from adding the
          // header blocks, parse errors that show up while the tree is walked, and an exception
          // raised by the body step itself.
          throw new WSProtocolSenderException("Cannot add payload to Envelope due to payload parsing failure", e);
      }

  }

  /**
   * Parses the content into a single root element, subject to the size limit, and then places it
   * with the element-based overload.
   */
  private static void addPayloadToBody(MessageContext messageContext, Message messageToSend)
      throws WSProtocolSenderException {
      if (logger.isDebugEnabled()) {
          logger.debug("addPayloadToBody: add payload message to body for WebServices Message");
      }
      try {
          OMElement payloadContent = getPayloadAsOMElement(messageToSend);
          addPayloadToBody(messageContext, messageToSend, payloadContent);
      } catch (Exception e) {
          throw new WSProtocolSenderException("Cannot add payload message to SOAP Body due to payload parsing "
              + "failure", e);
      }
  }

  /**
   * Chooses one of three placements: MTOM optimisation, rebuilding a loose Fault, or adding the
   * element as is. MTOM is tested first, so when MTOM is on, a Fault root is added unchanged and
   * not rebuilt.
   */
  private static void addPayloadToBody(MessageContext messageContext,
                                       Message messageToSend,
                                       OMElement payloadContent)
      throws WSProtocolSenderException {
      if (logger.isDebugEnabled()) {
          logger.debug("addPayloadToBody: add payload content to body for WebServices Message");
      }
      // A null element, such as an empty Body in a parsed envelope, adds nothing and leaves the
      // message unchanged.
      if (payloadContent == null) {
          return;
      }
      try {
          if (shouldUseMTOM(messageToSend)) {
              addEncodedPayloadToBodyUsingMTOM(messageContext, messageToSend, payloadContent);
          }
          // Check to see if this is a "loose" SOAP Fault... if so we need to create an actual
          // Fault element before adding the child to the Body
          else if ("Fault".equals(payloadContent.getLocalName()) &&
              ( "http://schemas.xmlsoap.org/soap/envelope/".equals(payloadContent.getNamespace().
                                                            getNamespaceURI()) ||
                "http://www.w3.org/2003/05/soap-envelope".equals(payloadContent.getNamespace().
                                                            getNamespaceURI()) ||
                "http://www.w3.org/2002/06/soap-envelope".equals(payloadContent.getNamespace().
                                                            getNamespaceURI()))) {

              // Re-create the Fault in the envelope's SOAP version
              messageContext.getEnvelope().getBody().addFault(constructSOAPFault(messageContext, payloadContent));
              // Mark the message as a SOAP Fault with an internal error response code
              messageToSend.setMetadata("TransportResponseCode",
                      HttpResponseCode.INTERNAL_ERROR.toString());
              // The fault metadata and the text/xml content type are written onto the message
              // object itself, so code that reads the message after this call sees them.
              messageToSend.setMetadata("DocumentType", SOAP_FAULT_DOCUMENT_TYPE);
              messageToSend.setContentMimeType("text/xml");
          }
          else {
              // The payload root is attached directly as a child of the context envelope's Body.
              messageContext.getEnvelope().getBody().addChild(payloadContent);
          }
      } catch (Exception e) {
          // Wraps every failure in this method, including MTOM XPath errors and null-namespace
          // failures on the Fault check, as a parsing failure.
          throw new WSProtocolSenderException("Cannot add payload content to SOAP Body due to payload parsing "
              + "failure", e);
      }

  }

  /**
   * True only for the two SOAP 1.2 envelope URIs; the SOAP 1.1 URI, any other URI and null all
   * give false.
   */
  private static boolean isURIVersion12(String canidateURI) {
      return ("http://www.w3.org/2003/05/soap-envelope".equals(canidateURI) ||
              "http://www.w3.org/2002/06/soap-envelope".equals(canidateURI));
  }

  /**
   * Returns the first child matching an unqualified QName built from the given name, or null when
   * there is none.
   */
  private static OMElement getFirstMatchingChildElement(OMElement currentElement, String childName) {
      Iterator children = currentElement.getChildrenWithName(new QName(childName));
      if (children != null && children.hasNext()) {
          return (OMElement) children.next();
      }
      return null;
  }

  /**
   * The new Fault comes from the envelope's own factory, so its namespace fixes the target
   * version, whatever version the payload Fault uses. For example, a SOAP 1.2 payload Fault sent
   * in a SOAP 1.1 envelope is rebuilt by the 1.1 converter.
   */
  private static SOAPFault constructSOAPFault(MessageContext messageContext, OMElement payloadContent) {

      SOAPFactory soapFactory = (SOAPFactory) messageContext.getEnvelope().getOMFactory();
      SOAPFault newSoapFault = soapFactory.createSOAPFault();

      // This flag only controls the debug message; conversion always runs, even when the payload
      // and the envelope use the same version.
      boolean faultsAreDifferentVersion = ((isURIVersion12(newSoapFault.getNamespace().getNamespaceURI())
              != isURIVersion12(payloadContent.getNamespace().getNamespaceURI())));
      if (logger.isDebugEnabled() && faultsAreDifferentVersion) {
          logger.debug("payloadContent Fault is different SOAP version than metadata or collaboration settings " +
                  "require, changing to match.");
      }
      if (isURIVersion12(newSoapFault.getNamespace().getNamespaceURI())) {
          newSoapFault = constructSOAPFault12(messageContext, payloadContent, soapFactory, newSoapFault);
      }
      else {
          // We want a SOAP 1.1 version of the Fault
          newSoapFault = constructSOAPFault11(payloadContent, soapFactory, newSoapFault);
      }
      return newSoapFault;
  }

  /**
   * Rebuilds the payload Fault as a SOAP 1.1 Fault, accepting both 1.1 children (faultcode,
   * faultstring) and 1.2 children (Code, Reason) and mapping the 1.2 forms to 1.1 text. Children
   * are matched by local name only.
   */
  private static SOAPFault constructSOAPFault11(OMElement payloadContent, SOAPFactory soapFactory,
      SOAPFault newSoapFault) {
      // Copy the payload's prefixed namespace declarations, mapping SOAP 1.2 envelope URIs
      // to the SOAP 1.1 envelope URI while keeping the prefix.
      Iterator namespaces = payloadContent.getAllDeclaredNamespaces();
      // Each prefixed declaration is re-declared on the new Fault, so prefixes used inside copied
      // text and detail entries still resolve.
      while (namespaces.hasNext()) {
          OMNamespace namespace = (OMNamespace) namespaces.next();
          if (!StringUtil.isNullEmptyOrBlank(namespace.getPrefix())) {
              if (namespace.getNamespaceURI().equals("http://www.w3.org/2003/05/soap-envelope") ||
                      namespace.getNamespaceURI().equals("http://www.w3.org/2002/06/soap-envelope")) {
                  newSoapFault.declareNamespace("http://schemas.xmlsoap.org/soap/envelope/", namespace.getPrefix());
              }
              else {
                  // didn't need to change anything so just declare it.
                  newSoapFault.declareNamespace(namespace);
              }
          }
          // Default namespace declarations are not copied
      }

      // Each child is handled inside its own try block, so one malformed child is logged and
      // skipped while the rest are still copied.
      Iterator faultChildren = payloadContent.getChildElements();
      // Loop over the element children to get the details we need to re-create a SOAP 1.1 Fault
      // from any fault structure.
      while (faultChildren.hasNext()) {
          try {
              OMElement faultElement = (OMElement) faultChildren.next();

              // A 1.1 faultcode is copied as plain text, without any mapping.
              if ("faultcode".equals(faultElement.getLocalName())) {
                  newSoapFault.setCode(soapFactory.createSOAPFaultCode());
                  newSoapFault.getCode().setText(faultElement.getText());
              }
              else if ("Code".equals(faultElement.getLocalName())) {
                  // The SOAP code element follows the 1.2 SOAP Envelope schema.
                  newSoapFault.setCode(soapFactory.createSOAPFaultCode());
                  // We're going to build a soapenv code
                  String faultCode = "soapenv:Server";
                  // Stays empty when Code has no Value child. In that case none of the checks
                  // below match, and the code defaults to soapenv:Server.
                  String faultCode12 = "";
                  OMElement valueNode = null;
                  valueNode = getFirstMatchingChildElement(faultElement, "Value");
                  if (valueNode != null) {
                      faultCode12 = valueNode.getText();
                  }
                  String subCode = null;
                  OMElement subCodeElem = getFirstMatchingChildElement(faultElement, "Subcode");
                  if (subCodeElem != null && subCodeElem.getLocalName().equals("Subcode")) {
                      valueNode = getFirstMatchingChildElement(subCodeElem, "Value");
                      if (valueNode != null) {
                          subCode = valueNode.getText();
                      }
                  }
                  // Matching is by substring, in this order. Example: Value "env:Sender" with a
                  // Subcode Value "m:Timeout" gives "soapenv:Client", and the step below turns it
                  // into "soapenv:Client.m:Timeout".
                  if (faultCode12.contains(":Receiver")) {
                      faultCode = "soapenv:Server";
                  }
                  else if (faultCode12.contains(":Sender")) {
                      faultCode = "soapenv:Client";
                  }
                  else if (faultCode12.contains("soap:VersionMismatch")) {
                      // The VersionMismatch and MustUnderstand branches only match when the text
                      // contains the literal prefix "soap:".
                      faultCode = "soapenvsoap:VersionMismatch";
                  }
                  else if (faultCode12.contains("soap:MustUnderstand")) {
                      faultCode = "soapenvsoap:MustUnderstand";
                  }
                  else if (faultCode12.contains(":DataEncodingUnknown")) {
                      // This fault only exists in 1.2
                      faultCode = "soapenv:Server";
                      // This overrides any subcode read above. For example,
                      // "env:DataEncodingUnknown" becomes "soapenv:Server.DataEncodingUnknown".
                      subCode = "DataEncodingUnknown";
                  }
                  // A subcode is joined with a dot, which is the form the 1.2 converter splits
                  // apart again.
                  if (!StringUtil.isNullEmptyOrBlank(subCode)) {
                      faultCode += "." + subCode;
                  }
                  newSoapFault.getCode().setText(faultCode);
              }
              else if ("faultstring".equals(faultElement.getLocalName())) {
                  // A 1.1 faultstring is copied as is into a new Reason.
                  newSoapFault.setReason(soapFactory.createSOAPFaultReason());
                  newSoapFault.getReason().setText(faultElement.getText());
              }
              else if ("Reason".equals(faultElement.getLocalName())) {
                  // The SOAP reason element follows the 1.2 SOAP Envelope schema.
                  newSoapFault.setReason(soapFactory.createSOAPFaultReason());
                  // The <Text> children of <Reason> in the SOAP 1.2 spec contain
                  // localized content.  For now we're just taking the first <Text>
                  // element out of the list.
                  String reasonString = "not specified";
                  // Only the first Text child is kept, whatever its language; with none, the
                  // reason stays "not specified".
                  Iterator reasonChildren = faultElement.getChildElements();
                  while (reasonChildren.hasNext()) {
                      OMElement reasonText = (OMElement) reasonChildren.next();
                      if ("Text".equals(reasonText.getLocalName())) {
                          reasonString = reasonText.getText();
                          break;
                      }
                  }
                  newSoapFault.getReason().setText(reasonString);
              }
              else if ("faultactor".equals(faultElement.getLocalName()) || "Role".equals(faultElement.getLocalName())) {
                  // Optional element; copy the actor/role as is.
                  newSoapFault.setRole(soapFactory.createSOAPFaultRole());
                  // The 1.1 faultactor and the 1.2 Role both become the Fault's role, with the
                  // text unchanged.
                  newSoapFault.getRole().setRoleValue(faultElement.getText());
              }
              else if ("Node".equals(faultElement.getLocalName())) {
                  // A SOAP 1.1 Fault has no Node element, so it is ignored
              }
              else if ("detail".equals(faultElement.getLocalName()) || "Detail".equals(faultElement.getLocalName())) {
                  // Each element child of the payload detail is added as an entry of a fresh
                  // Detail. A later detail child replaces the earlier one.
                  newSoapFault.setDetail(soapFactory.createSOAPFaultDetail());
                  Iterator detailChildren = faultElement.getChildElements();
                  while (detailChildren.hasNext()) {
                      newSoapFault.getDetail().addDetailEntry((OMElement) detailChildren.next());
                  }
              }
              else {
                  // Do nothing - this is just an unknown element
              }
          } catch (RuntimeException re) {
              // Both catch blocks log and go on to the next child, so a partly built Fault is
              // still returned.
              logger.warn("RuntimeException encountered while parsing Fault element", re);
          } catch (Exception e) {
              logger.warn("Exception encountered while parsing Fault element", e);
          }
      }
      return newSoapFault;
  }

  /**
   * Rebuilds the payload Fault as a SOAP 1.2 Fault. The 1.1 faultcode "code.subcode" form is split
   * and mapped to Value and Subcode, 1.2 Code and Reason trees are copied across, and Node is kept
   * because 1.2 defines it.
   */
  private static SOAPFault constructSOAPFault12(MessageContext messageContext, OMElement payloadContent,
      SOAPFactory soapFactory, SOAPFault newSoapFault) {

      // We're making a 1.2 Fault from any other namespace.  We're going to declare,
      // however we need to change the namespaceURI's to match.
      Iterator namespaces = payloadContent.getAllDeclaredNamespaces();
      // Only the SOAP 1.1 envelope URI is remapped, to the 2003 SOAP 1.2 URI, keeping its prefix.
      // Every other prefixed declaration is copied as it is.
      while (namespaces.hasNext()) {
          OMNamespace namespace = (OMNamespace) namespaces.next();
          if (!StringUtil.isNullEmptyOrBlank(namespace.getPrefix())) {
              if (namespace.getNamespaceURI().equals("http://schemas.xmlsoap.org/soap/envelope/")) {
                  newSoapFault.declareNamespace("http://www.w3.org/2003/05/soap-envelope", namespace.getPrefix());
              }
              else {
                  // didn't need to change anything so just declare it.
                  newSoapFault.declareNamespace(namespace);
              }
          }
      }

      // Always declare the xml namespace on the envelope, used by the xml:lang attributes.
      messageContext.getEnvelope().addAttribute("xmlns:xml", SOAPConstants.XML_NAMESPACE.getURI(), null);

      // Each child is handled inside its own try block, so a bad child is logged and the loop
      // carries on.
      Iterator faultChildren = payloadContent.getChildElements();
      // Loop over the element children to get the details we need to re-create a SOAP 1.2 Fault
      // from any fault structure.
      while (faultChildren.hasNext()) {
          try {
              OMElement faultElement = (OMElement) faultChildren.next();

              if ("faultcode".equals(faultElement.getLocalName())) {
                  // The SOAP code element follows the 1.1 SOAP Envelope schema.
                  newSoapFault.setCode(soapFactory.createSOAPFaultCode());
                  SOAPFaultValue faultValue = soapFactory.createSOAPFaultValue(newSoapFault.getCode());
                  newSoapFault.getCode().setValue(faultValue);
                  // We're going to build a soapenv code
                  String faultCode = "soapenv:Receiver";
                  // A missing faultcode text is treated as empty, which falls through to the
                  // soapenv:Receiver default.
                  String faultCode11 = (faultElement.getText() == null ? "" : faultElement.getText());
                  String faultSubCode11 = null;
                  // A faultcode of the form "code.subcode" is split into a code and a subcode.
                  if (faultCode11.contains(".")) {
                      // The split is at the first dot. Example: "soapenv:Client.Authentication"
                      // gives the code "soapenv:Client", which maps to "soapenv:Sender", and the
                      // subcode "Authentication".
                      faultSubCode11 = faultCode11.substring(faultCode11.indexOf(".") + 1);
                      faultCode11 = faultCode11.substring(0, faultCode11.indexOf("."));
                  }
                  // Substring matching: ":Server" is checked first; anything unmatched stays
                  // soapenv:Receiver.
                  if (faultCode11.contains(":Server")) {
                      faultCode = "soapenv:Receiver";
                  }
                  else if (faultCode11.contains(":Client")) {
                      faultCode = "soapenv:Sender";
                  }
                  else if (faultCode11.contains("soap:VersionMismatch")) {
                      faultCode = "soapenvsoap:VersionMismatch";
                  }
                  else if (faultCode11.contains("soap:MustUnderstand")) {
                      faultCode = "soapenvsoap:MustUnderstand";
                  }
                  newSoapFault.getCode().getValue().setText(faultCode);
                  // A Subcode with its own Value is only built when the dot split gave a non-blank
                  // tail.
                  if (!StringUtil.isNullEmptyOrBlank(faultSubCode11)) {
                      SOAPFaultSubCode faultSubCode = soapFactory.createSOAPFaultSubCode();
                      newSoapFault.getCode().setSubCode(faultSubCode);
                      SOAPFaultValue value = soapFactory.createSOAPFaultValue(
                              newSoapFault.getCode().getSubCode());
                      newSoapFault.getCode().getSubCode().setValue(
                              value);
                      newSoapFault.getCode().getSubCode().getValue().setText(faultSubCode11);
                  }
              }
              else if ("Code".equals(faultElement.getLocalName())) {
                  // Copy the code over as is.
                  // Set the top level code.
                  newSoapFault.setCode(soapFactory.createSOAPFaultCode());

                  // The Code and its Value are created before the Value child is looked up.
                  SOAPFaultValue faultValue = soapFactory.createSOAPFaultValue(newSoapFault.getCode());
                  newSoapFault.getCode().setValue(faultValue);
                  OMElement valueNode = null;
                  valueNode = getFirstMatchingChildElement(faultElement, "Value");
                  // Without a Value child, continue skips this child and leaves the Code's value
                  // empty; the remaining children are still processed.
                  if (valueNode == null) {
                      continue;
                  }
                  newSoapFault.getCode().getValue().setText(valueNode.getText());

                  // See if we have any subcodes
                  Iterator children = faultElement.getChildrenWithName(new QName("Subcode"));
                  // Only the first Subcode child of the Code is followed.
                  if (children != null && children.hasNext()) {
                      // We have some subcode, build the first one
                      SOAPFaultSubCode faultSubCode = soapFactory.createSOAPFaultSubCode();
                      newSoapFault.getCode().setSubCode(faultSubCode);
                      // Walk down the nested Subcode elements iteratively, since their depth
                      // is not known in advance.
                      OMElement subCodeElem = (OMElement) children.next();
                      // Walks nested Subcodes one level per pass, mirroring each as a child
                      // subcode of the previous one. Example: Code/Subcode(Value "a",
                      // Subcode(Value "b")) gives the subcode chain a, then b.
                      SOAPFaultSubCode parent = newSoapFault.getCode().getSubCode();
                      while (subCodeElem != null && subCodeElem.getLocalName().equals("Subcode")) {
                          SOAPFaultValue subFaultCodeValue = soapFactory.createSOAPFaultValue(parent);
                          parent.setValue(subFaultCodeValue);
                          // We know there is only one Value child
                          children = subCodeElem.getChildrenWithName(new QName("Value"));
                          if (children != null && children.hasNext()) {
                              OMElement valueElem = (OMElement) children.next();
                              parent.getValue().setText(valueElem.getText());
                          }
                          else {
                              // A Subcode without a Value ends the walk, leaving that level's
                              // value empty.
                              break;
                          }
                          // Lets look for another level of children
                          children = subCodeElem.getChildrenWithName(new QName("Subcode"));
                          if (children != null && children.hasNext()) {
                              SOAPFaultSubCode subNewCode = soapFactory.createSOAPFaultSubCode();
                              parent.setSubCode(subNewCode);
                              subCodeElem = (OMElement) children.next();
                              parent = parent.getSubCode();
                              if (!subCodeElem.getLocalName().equals("Subcode")) {
                                  subCodeElem = null;
                              }
                          }
                          else {
                              // We are done processing the Subcode element
                              break;
                          }
                      }
                  }

              }
              else if ("faultstring".equals(faultElement.getLocalName())) {
                  // The SOAP reason element follows the 1.1 SOAP Envelope schema.
                  newSoapFault.setReason(soapFactory.createSOAPFaultReason());
                  // A 1.1 faultstring carries no language, so the single Text gets "en-US", and
                  // its text falls back to "unknown" when the faultstring is empty.
                  SOAPFaultText faultText = soapFactory.createSOAPFaultText();
                  faultText.setLang("en-US");
                  faultText.setText((faultElement.getText() == null ? "unknown" : faultElement.getText()));
                  newSoapFault.getReason().addSOAPText(faultText);
              }
              else if ("Reason".equals(faultElement.getLocalName())) {
                  // Copy the reason texts over as is.
                  newSoapFault.setReason(soapFactory.createSOAPFaultReason());
                  // Every Text child is copied, keeping the first attribute whose local name is
                  // "lang" whatever its namespace; other child elements are ignored.
                  Iterator children = faultElement.getChildElements();
                  while (children.hasNext()) {
                      OMElement textChild = (OMElement) children.next();
                      if ("Text".equals(textChild.getLocalName())) {
                          SOAPFaultText faultText = soapFactory.createSOAPFaultText();
                          // Need to get that attribute on the reason Text child element
                          Iterator attributes = textChild.getAllAttributes();
                          while (attributes.hasNext()) {
                              OMAttribute attr = (OMAttribute) attributes.next();
                              if (attr.getLocalName().equals("lang")) {
                                  // We need to get the value of this attribute
                                  faultText.setLang(attr.getAttributeValue());
                                  break;
                              }
                          }
                          faultText.setText(textChild.getText());
                          newSoapFault.getReason().addSOAPText(faultText);
                      }
                  }
              }
              else if ("faultactor".equals(faultElement.getLocalName()) || "Role".equals(faultElement.getLocalName())) {
                  // Optional element; copy the actor/role as is.
                  newSoapFault.setRole(soapFactory.createSOAPFaultRole());
                  // The 1.1 faultactor and the 1.2 Role both become the Role, with the text
                  // unchanged.
                  newSoapFault.getRole().setRoleValue(faultElement.getText());
              }
              else if ("Node".equals(faultElement.getLocalName())) {
                  // We need to create a SOAPFaultNode
                  newSoapFault.setNode(soapFactory.createSOAPFaultNode());
                  // The Node text is copied into a new Node element.
                  newSoapFault.getNode().setNodeValue(faultElement.getText());
              }
              else if ("detail".equals(faultElement.getLocalName()) || "Detail".equals(faultElement.getLocalName())) {
                  // Each element child of the payload detail is added as an entry of a new Detail.
                  newSoapFault.setDetail(soapFactory.createSOAPFaultDetail());
                  Iterator detailChildren = faultElement.getChildElements();
                  while (detailChildren.hasNext()) {
                      newSoapFault.getDetail().addDetailEntry((OMElement) detailChildren.next());
                  }
              }
              else {
                  // Do nothing - this is just an unknown element
              }
          } catch (RuntimeException re) {
              // Both catch blocks log and continue, so the returned Fault can lack parts whose
              // source elements failed.
              logger.warn("RuntimeException encountered while parsing Fault element", re);
          } catch (Exception e) {
              logger.warn("Exception encountered while parsing Fault element", e);
          }
      }
      return newSoapFault;
  }

  /**
   * Parses the content into a root element, subject to the body size limit, and adds it as one
   * header block. Parse errors already arrive as WSProtocolSenderException.
   */
  private static void addPayloadToHeader(MessageContext messageContext, Message messageToSend)
      throws WSProtocolSenderException {
      if (logger.isDebugEnabled()) {
          logger.debug("addPayloadToHeader: add payload message to header for WebServices Message");
      }
      OMElement payloadContent = getPayloadAsOMElement(messageToSend);
      addPayloadToHeader(messageContext, payloadContent);
  }

  /**
   * Rebuilds the root element as a header block of the same local name and namespace, then copies
   * its text, its attributes and its child elements onto it.
   */
  private static void addPayloadToHeader(MessageContext messageContext, OMElement payloadContent)
      throws WSProtocolSenderException {
      if (logger.isDebugEnabled()) {
          logger.debug("addPayloadToHeader: add payload content to header for WebServices Message");
      }
      if (payloadContent == null) {
          return;
      }
      try {
          SOAPHeader soapHeader = messageContext.getEnvelope().getHeader();
          // The block is created new rather than attached directly, so the root element itself is
          // not added to the header.
          SOAPHeaderBlock headerBlock = soapHeader.addHeaderBlock(payloadContent.getLocalName(),
              payloadContent.getNamespace());
          // getText gives the root's own text content, which is set on the block before the child
          // elements are copied.
          headerBlock.setText(payloadContent.getText());
          Iterator attribs = payloadContent.getAllAttributes();
          while (attribs.hasNext()) {
              headerBlock.addAttribute((OMAttribute) attribs.next());
          }
          Iterator childs = payloadContent.getChildElements();
          while (childs.hasNext()) {
              headerBlock.addChild((OMElement) childs.next());
          }
      } catch (Exception e) {
          throw new WSProtocolSenderException("Cannot add payload content to SOAP Header due to payload parsing "
              + "failure", e);
      }
  }

  /**
   * Turns on MTOM, optionally flags chosen text nodes for optimisation, and then adds the payload
   * to the body. Nodes are only flagged when the message security lists XPaths or ID references.
   */
  private static void addEncodedPayloadToBodyUsingMTOM(MessageContext messageContext,
                                                       Message messageToSend,
                                                       OMElement payload)
      throws WSProtocolSenderException {
      // Make sure MTOM is enabled.
      messageContext.setProperty("enableMTOM", Boolean.TRUE.toString());

      // Set the hardcoded MTOM threshold
      messageContext.setProperty("mtomThreshold",
          MTOM_THRESHOLD_VALUE);
      // Only the prefix and URI of the last configured QName are kept, and that one binding is
      // used to evaluate every XPath.
      ArrayList<String> xPathes = new ArrayList<String>();
      ArrayList<String> idsReferences = new ArrayList<String>();
      String prefix = "";
      String url = "";

      // Get xpaths and id references if there are any
      WebservicesMessageSecurity msgSec = getWebServicesMessageSecurity(messageToSend);

      if (msgSec != null) {
          if (msgSec.hasXpathsToUseMtom()) {
              for (QNameToUseMtom qname : msgSec.getXpathsToUseMtom()) {
                  // Each slash is expanded with the prefix unless the path already contains it.
                  // Example: "/Order/Data" with prefix "ns" becomes "/ns:Order/ns:Data".
                  String localPart = qname.getLocalPart();
                  String strPrefix = "/" + qname.getPrefix() + ":";
                  if (localPart.contains(strPrefix)) {
                      // Xpath already carries the prefix
                  }
                  else {
                      localPart = localPart.replace("/", strPrefix);
                  }
                  prefix = qname.getPrefix();
                  url = qname.getNamespaceURI();
                  xPathes.add(localPart);
              }
          }

          // ID references are evaluated as XPath expressions with no namespace binding, and each
          // selected node is treated as an attribute.
          if (msgSec.hasIdrefsToUseMtom()) {
              for (String idRef : msgSec.getIdrefsToUseMtom()) {
                  idsReferences.add(idRef);
              }
          }
          // The XPath list is evaluated before the ID reference list; an empty list skips its
          // pass.
          try {
              // Use the xpaths
              optimizeElements(payload, xPathes, true, prefix, url, MTOM_THRESHOLD_VALUE);
              // check for id ref values
              optimizeElements(payload, idsReferences, false, prefix, url, MTOM_THRESHOLD_VALUE);
          } catch (JaxenException e) {
              // The Jaxen exception is not kept as the cause of the new exception.
              throw new WSProtocolSenderException("Cannot add payload to SOAP Body due to payload parsing failure");
          }
      }
      // The payload is added even when no message security exists, in which case MTOM is enabled
      // but no node is flagged.
      messageContext.getEnvelope().getBody().addChild(payload);
  }

  /**
   * Returns true if a payload is to be attached to the message.
   *
   * @return boolean True if a payload is to be attached to the message.
   */
  public static boolean shouldAddPayload(Message messageToSend) {
      // True only for non-null content and a payload location other than DO_NOT_ATTACH_PAYLOAD.
      // The business protocol must be Webservices, or the cast throws.
      boolean attach = false;
      if ((messageToSend.getContent() != null) &&
          (((Webservices) messageToSend.getBinaryCollaboration().getBusinessProtocol()).getPayloadLocation() !=
              PayloadLocation.DO_NOT_ATTACH_PAYLOAD)) {
          attach = true;
      }
      if (logger.isDebugEnabled()) {
          logger.debug("shouldAddPayload: " + attach + " CoreId: " + messageToSend.getCoreId());
      }
      return attach;
  }

  /**
   * Returns true if a payload is to be attached to the message using
   * SOAP with Attachments (SwA)
   *
   * @return boolean True if a payload is to be attached to the
   *         message with SwA.
   */
  public static boolean shouldUseSwA(Message messageToSend) {
      // Only the ATTACHMENT payload location selects SwA; the protocol must be Webservices for the
      // cast to succeed.
      boolean attach = (((Webservices) messageToSend.getBinaryCollaboration().getBusinessProtocol()).getPayloadLocation()
          == PayloadLocation.ATTACHMENT);
      if (logger.isDebugEnabled()) {
          logger.debug("shouldUseSwA: " + attach + " CoreId: " + messageToSend.getCoreId());
      }
      return attach;
  }

  /**
   * Checks the MessageSecurity of the bc for a parameter which is
   * true or false
   *
   * @return boolean based on if the "useMTOM" parameter was true or
   *         false
   */
  public static boolean shouldUseMTOM(Message messageToSend) {
      // False when no Webservices message security is found; otherwise its useMtom flag is used.
      boolean shouldUseMtom = false;
      WebservicesMessageSecurity messageSec = getWebServicesMessageSecurity(messageToSend);
      if (messageSec != null) {
          shouldUseMtom = messageSec.isUseMtom();
      }
      return shouldUseMtom;
  }

  /**
   * Returns the WebServices message security of the message's binary collaboration,
   * using the parent message for a child message.
   *
   * @param messageToSend the message being sent
   * @return WebservicesMessageSecurity or null if there is none
   */
  private static WebservicesMessageSecurity getWebServicesMessageSecurity(Message messageToSend) {
      // A child message uses its parent's collaboration, provided its Child state exists; a child
      // without that state falls back to its own collaboration.
      if (messageToSend.isChild()) {
          ChildMessageState childMessageState = (ChildMessageState) messageToSend.getState("Child");
          if (childMessageState != null) {
              messageToSend = childMessageState.getParent();
          }
      }
      BinaryCollaboration bc = messageToSend.getBinaryCollaboration();
      // A missing collaboration, a non-Webservices protocol or a security object of another type
      // all give null.
      if (bc != null) {
          BusinessProtocol bp = bc.getBusinessProtocol();
          if (bp instanceof Webservices) {
              MessageSecurity messageSecurity = bp.getMessageSecurity();
              if (messageSecurity != null && messageSecurity instanceof WebservicesMessageSecurity) {
                  return (WebservicesMessageSecurity) messageSecurity;
              }
          }
      }
      return null;
  }

  /**
   * Optimizes payload elements based on supplied xPath
   */

  private static void optimizeElements(OMElement payload, ArrayList<String> xPaths, boolean useXpaths, String prefix,
                                       String url, int threshold)
      throws JaxenException {
      // Each expression is compiled on every call and applied to the payload root.
      for (String xPathExpr : xPaths) {
          XPath xPath = new AXIOMXPath(xPathExpr);
          if (useXpaths) {
              // The prefix binding is added in XPath mode only, since the configured XPaths are
              // written with that prefix.
              xPath.addNamespace(prefix, url);
          }
          List nodeList = xPath.selectNodes(payload);
          if (nodeList != null && !nodeList.isEmpty()) {

              for (Object aNodeList : nodeList) {
                  OMNode node;
                  if (useXpaths) {
                      // XPath mode expects elements and checks only the first child node of each.
                      node = ((OMElement) aNodeList).getFirstOMChild();
                  }
                  else {
                      // ID reference mode expects attributes and checks the first child of the
                      // element that owns the attribute.
                      node = ((OMAttribute) aNodeList).getOwner().getFirstOMChild();
                  }
                  if (node != null && node instanceof OMText) {
                      OMText textNode = (OMText) node;
                      // Only text longer than the threshold is flagged. With the threshold of 100,
                      // text of 100 characters stays inline and text of 101 characters is
                      // optimised.
                      if (textNode.getText().length() > threshold) {
                          textNode.setOptimize(true);
                      }
                  }
              }
          }
      }
  }

  /**
   * Outbound synchronous responses get no SOAPAction (null); every other message takes the
   * collaboration's value.
   */
  public static String getSoapAction(Message messageToSend) {
      return (Util.isOutboundSynchronousResponse(messageToSend)) ? null
              : getSoapActionFromBinaryCollaboration(messageToSend);
  }

  /**
   * Reads ws.maxSoapBodyPayloadSizeMB with a default of 2. A non-positive or unparsable value also
   * gives 2; for example "0" gives 2 and "5" gives 5.
   */
  private static long getMaxBodyPayloadSizeMB() {
      final long defaultBodyPayloadSize = Long.parseLong("2");

      try {
          long maxBodyPayloadSize = SystemProperties.getValueAsLong("ws.maxSoapBodyPayloadSizeMB",
              defaultBodyPayloadSize);
          return (maxBodyPayloadSize > 0) ? maxBodyPayloadSize : defaultBodyPayloadSize;
      }
      catch (NumberFormatException e) {
          return defaultBodyPayloadSize;
      }
  }

  /**
   * Parses the whole content as a SOAP envelope. Unlike the single-element parse, this path
   * applies no size limit.
   */
  private static SOAPEnvelope getPayloadAsSOAPEnvelope(Message messageToSend)
      throws WSProtocolSenderException {
      try {
          // Parse the payload through a StAX reader into a SOAP envelope
          XMLInputFactory factory = XMLInputFactory.newInstance();
          // External entities are switched off for every parse.
          factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

          // Coalescing is only switched off when MTOM is not used; with MTOM the factory keeps its
          // default setting.
          if (!shouldUseMTOM(messageToSend)) {
              // Coalescing is turned off when MTOM is not used
              factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.FALSE);
          }

          XMLStreamReader xsr = factory.createXMLStreamReader(new VirtualDataInputStream(messageToSend.getContent()));
          StAXSOAPModelBuilder builder = new StAXSOAPModelBuilder(xsr);
          // Axiom builds the tree on demand, so malformed content can surface later while the
          // envelope is walked, inside the callers' try blocks.
          return builder.getSOAPEnvelope();
      } catch (XMLStreamException e) {
          throw new WSProtocolSenderException("getPayloadAsSOAPEnvelope: cannot read payload content", e);
      }
  }

  private static OMElement getPayloadAsOMElement(Message messageToSend)
      throws WSProtocolSenderException {
      try {
          XMLInputFactory factory = XMLInputFactory.newInstance();
          factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

          if (!shouldUseMTOM(messageToSend)) {
              // Coalescing is turned off when MTOM is not used
              factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.FALSE);
          }

          // The limit is read again on every parse, so a change to the system property applies to
          // the next message.
          long maxBodyPayloadSize = getMaxBodyPayloadSizeMB();

          // Content up to the limit passes. With the default of 2, the limit is 2097152, so a
          // length of 2097152 is accepted and 2097153 is rejected.
          if (messageToSend.getContent().length() > maxBodyPayloadSize * 1024 * 1024) {
              throw new WSProtocolSenderException("Error: Cannot add payload. Exceeds maximum configured payload size." +
                  " size= " + messageToSend.getContent().length() + " bytes" +
                  ", max=" + maxBodyPayloadSize * 1024 * 1024 + " bytes. " +
                  "Large payload content in SOAP header or body can cause performance issues.");
          }

          XMLStreamReader xsr = factory.createXMLStreamReader(new VirtualDataInputStream(messageToSend.getContent()));
          StAXOMBuilder builder = new StAXOMBuilder(xsr);
          // The document element, the payload's root, is returned; a prolog or comments outside it
          // are not part of the result.
          return builder.getDocumentElement();
      } catch (XMLStreamException e) {
          throw new WSProtocolSenderException("getPayloadAsOMElement: cannot read payload content", e);
      }
  }

  /**
   * Reads the SOAPAction straight from the Webservices protocol settings; a non-Webservices
   * protocol makes the cast throw.
   */
  private static String getSoapActionFromBinaryCollaboration(Message messageToSend) {
      String soapAction = ((Webservices) messageToSend.getBinaryCollaboration().getBusinessProtocol()).getSoapAction();
      if (logger.isDebugEnabled()) {
          logger.debug("SOAPAction for message " + messageToSend.getCoreId()
              + " " + soapAction);
      }
      return soapAction;
  }
}
