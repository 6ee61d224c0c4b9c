/*
 * Parses an ebXML message metadata document from a stream into a flat metadata map. parse builds
 * an EbxmlMsgMetadataDocument through createMessageMetadataDocument. When the protocol equals
 * "ebXML" ignoring case, it wraps the document again so the ebXML-specific
 * parseMessageMetadataDocument overload fills the map. In the else branch the variable's static
 * type is MessageMetadataDocument, so Java's compile-time overload resolution picks the overload
 * taking that type. The input stream is closed whether parsing succeeds or fails.
 */
package com.elronor.webservices.collaboration.metadatadoc.ebxml;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.genericdocument.MessageMetadataDocumentException;
import com.elronor.collaboration.genericdocument.Metadata;
import com.elronor.collaboration.parsers.UnableToParseException;
import com.elronor.webservices.collaboration.metadatadoc.MessageMetadataDocParser;
import com.elronor.webservices.collaboration.metadatadoc.MessageMetadataDocument;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

public class EbxmlMsgMetadataDocParser extends MessageMetadataDocParser {
  private static final Logger logger = Logger.getLogger(EbxmlMsgMetadataDocParser.class.getName());

  /**
   * These keys are what getMetaDataIdentifiers reports. The fill method also writes keys missing
   * from this list, such as "SOAPAction", "Payloads", the ebXML.Error.* and split keys, and any
   * message property name.
   */
  private static final String[] SUPPORTED_METADATA = { "BusinessProtocol", "BusinessProtocolVersion",
      "SenderPartyName",
      "ReceiverPartyName", "SenderRoutingId", "SenderRoutingIdType", "ReceiverRoutingId",
      "ReceiverRoutingIdType", "FromRole",
      "ToRole", "CPAId", "Action", "Service", "ServiceType", "MessageId", "RefToMessageId",
      "ConversationId",
      "AckRequested", "AckSignatureRequested", "TimeToLive", "SyncReply", "DuplicateElimination",
      "ProcessSpecUUID", "ConnectionId", "PayloadCount",
      "Payload", "ebXML.MshSignalType", "ebXML.SignalType", "ebXML.StatusRequest",
      "ebXML.StatusResponse", "ebXML.StatusResponse.RefToMsgId",
      "message.WaitForPull", "AS4.ResponseProcessingExchangePoint" };

  public EbxmlMsgMetadataDocParser() {
    super();
  }

  @Override
  public String[] getMetaDataIdentifiers() {
    return SUPPORTED_METADATA;
  }

  /**
   * Extracts meta-data from the given XML document
   * 
   * @param content the XML content extract meta-data from
   * @return a Map of meta-data where the key is a String and the value is the meta-data value
   * @throws UnableToParseException if the document cannot be parsed
   */
  @Override
  public Map parse(InputStream content) throws UnableToParseException {
    MessageMetadataDocument mmd;
    // This is thrown before the try block, so it is not wrapped and there is no stream to close.
    if (content == null) {
      throw new IllegalArgumentException("content cannot be null");
    }

    HashMap<String, Object> metadata = null;
    try {
      metadata = new HashMap<String, Object>();

      mmd = createMessageMetadataDocument(content);
      // The match ignores case, so "EBXML" also takes this branch, while a protocol such as "AS4"
      // takes the else branch.
      if (!StringUtil.isNullEmptyOrBlank(mmd.getProtocol())
          && mmd.getProtocol().equalsIgnoreCase("ebXML")) {
        // if the XML passed is an ebXML Document, then pass that document to the
        // ebXML message metadata document for further processing
        EbxmlMsgMetadataDocument ebxml = new EbxmlMsgMetadataDocument(mmd);
        parseMessageMetadataDocument(ebxml, metadata);
      } else {
        parseMessageMetadataDocument(mmd, metadata);
      }
    } catch (Exception e) {
      // Any exception, including runtime errors from the fill methods, is logged and rethrown as
      // UnableToParseException with its cause, and the partly filled map is dropped.
      final String message =
          "Unable to parse message metadata document due to a parsing error: " + e.getMessage();

      logger.error(message, e);
      throw new UnableToParseException(message, e);
    } finally {
      // A close failure is swallowed so it cannot replace the parse result or the exception
      // already being thrown.
      try {
        content.close();
      } catch (IOException e) {
      }
    }
    return metadata;
  }

  /**
   * Creates an ebXML message metadata document from the given stream.
   */
  @Override
  protected MessageMetadataDocument createMessageMetadataDocument(InputStream content)
      throws MessageMetadataDocumentException {
    // Always produces the ebXML document type, whatever protocol the stream declares.
    return new EbxmlMsgMetadataDocument(content);
  }

  /**
   * Fills the map, which keeps only the last value for each key. Most keys are put
   * unconditionally, so they exist even when the value is null. The order of the puts decides
   * which value survives.
   */
  protected void parseMessageMetadataDocument(EbxmlMsgMetadataDocument mmd,
                                              Map<String, Object> metadata) {

    PartyDetails fromParty = mmd.getFromParty();
    PartyDetails toParty = mmd.getToParty();
    Metadata soapAction = mmd.getMetadataItem("SOAPAction");
    // SOAPAction, the roles and the party fields are added only when present, unlike Action or
    // Service, which are always put.
    if (soapAction != null) {
      metadata.put("SOAPAction", soapAction.getValue());
    }

    metadata.put("BusinessProtocol", mmd.getProtocol());
    metadata.put("BusinessProtocolVersion", mmd.getProtocolVersion());

    if (fromParty != null) {
      metadata.put("SenderRoutingId", fromParty.getPartyId());
      if (logger.isDebugEnabled()) {
        logger.debug(
            "EbxmlMsgMetadataDocParser adding SenderRoutingId " + fromParty.getPartyId() + " to MetadataMap");
      }
      metadata.put("SenderRoutingIdType", fromParty.getPartyIdType());
    }
    if (toParty != null) {
      metadata.put("ReceiverRoutingId", toParty.getPartyId());
      if (logger.isDebugEnabled()) {
        logger.debug(
            "EbxmlMsgMetadataDocParser adding ReceiverRoutingId " + toParty.getPartyId() + " to MetadataMap");
      }
      metadata.put("ReceiverRoutingIdType", toParty.getPartyIdType());
    }
    metadata.put("CPAId", mmd.getCpaId());
    if (logger.isDebugEnabled()) {
      logger.debug(
          "EbxmlMsgMetadataDocParser adding CPAId " + mmd.getCpaId() + " to MetadataMap");
    }

    if (mmd.getMetadataItem("FromRole") != null) {
      metadata.put("FromRole", mmd.getMetadataItem("FromRole").getValue());
    }

    if (mmd.getMetadataItem("ToRole") != null) {
      metadata.put("ToRole", mmd.getMetadataItem("ToRole").getValue());
    }
    metadata.put("Action", mmd.getAction());
    metadata.put("Service", mmd.getService());
    metadata.put("ServiceType", mmd.getServiceType());
    metadata.put("MessageId", mmd.getMessageId());
    metadata.put("RefToMessageId", mmd.getRefToMessageId());
    metadata.put("ConversationId", mmd.getConversationId());
    metadata.put("AckRequested", mmd.isAckRequested());
    metadata.put("TimeToLive", mmd.getTimeToLive());
    metadata.put("SyncReply", mmd.isSyncReply());
    metadata.put("AckSignatureRequested", mmd.isAckSignatureRequested());
    metadata.put("DuplicateElimination", mmd.isDupElimination());
    metadata.put("ProcessSpecUUID", mmd.getProcessSpecificationUUID());
    metadata.put("ConnectionId", mmd.getConnectionId());

    metadata.put("ebXML.StatusResponse", mmd.getStatusResponse());
    metadata.put("ebXML.StatusResponse.RefToMsgId", mmd.getStatusResponseRefToMsgId());

    // The signal type is overwritten by each later check that holds: ping, status request,
    // receipt, pull request, then error. For example, a document that is both a ping and an error
    // ends with "ebXML.Error". MshSignalType is set only for a ping or a status request.
    if (mmd.isPing()) {
      metadata.put("ebXML.SignalType", "ebXML.Ping");
      metadata.put("ebXML.MshSignalType", "ebXML.AsyncMshSignal");
    }
    if (mmd.isStatusRequest()) {
      metadata.put("ebXML.StatusRequest", mmd.getStatusRequest());
      metadata.put("ebXML.MshSignalType", "ebXML.AsyncMshSignal");
      metadata.put("ebXML.SignalType", "ebXML.StatusRequest");
    }

    // The response exchange point is copied only for a pull request, and only when the item
    // exists.
    if (mmd.isPullRequest()) {
      Metadata friendlyName = mmd.getMetadataItem("AS4.ResponseProcessingExchangePoint");
      if (friendlyName != null) {
        metadata.put("AS4.ResponseProcessingExchangePoint", friendlyName.getValue());
      }
    }

    metadata.put("ebXML.AgreementRef", mmd.getAgreementRef());
    metadata.put("ebXML.AgreementRefType", mmd.getAgreementRefType());
    metadata.put("ebXML.PModeId", mmd.getPModeId());
    metadata.put("ebXML.MessagePartitionChannel", mmd.getMpc());

    if (mmd.isReceipt()) {
      metadata.put("ebXML.SignalType", "ebXML.Receipt");
    }

    if (mmd.isPullRequest()) {
      metadata.put("ebXML.SignalType", "ebXML.PullRequest");
    }

    if (mmd.isError()) {
      metadata.put("ebXML.SignalType", "ebXML.Error");
      metadata.put("ebXML.Error.Code", mmd.getErrorCode());
      metadata.put("ebXML.Error.Category", mmd.getErrorCategory());
      metadata.put("ebXML.Error.Severity", mmd.getErrorSeverity());
      metadata.put("ebXML.Error.Description", mmd.getErrorDescription());
      metadata.put("ebXML.Error.ShortDescription", mmd.getErrorShortDescription());
      metadata.put("ebXML.Error.Detail", mmd.getErrorDetail());
    }

    // Message properties are inserted under their own names after the fixed keys above, so a
    // property named "Action" replaces that value. The keys put afterwards (PayloadCount,
    // Payloads, Payload, the wait-for-pull keys and the split keys) in turn replace any property
    // with the same name.
    LinkedList<Property> messageProperties = mmd.getMessageProperties();
    for (Property messageProperty : messageProperties) {
      metadata.put(messageProperty.getName(), messageProperty.getValue());
    }

    // The same collection is stored under both "Payloads" and "Payload", and PayloadCount is its
    // size; for example, three payloads give the Integer 3.
    Collection payloads = mmd.getPayloads();
    metadata.put("PayloadCount", payloads.size());
    metadata.put("Payloads", payloads);
    metadata.put("Payload", payloads);

    // The rewind-attempts override is read only when "message.WaitForPull" is present.
    Metadata waitForPool = mmd.getMetadataItem("message.WaitForPull");
    if (waitForPool != null) {
      metadata.put("message.WaitForPull", waitForPool.getValue());
      Metadata rewindAttemptsOverride =
          mmd.getMetadataItem("message.WaitForPull.MaxRewindAttempts");
      if (rewindAttemptsOverride != null) {
        metadata.put("message.WaitForPull.MaxRewindAttempts", rewindAttemptsOverride.getValue());
      }
    }

    metadata.put("SplitMessage", mmd.getSplitMessage());
    metadata.put("FragmentSize", mmd.getFragmentSize());
    metadata.put("FragmentJoiningInterval", mmd.getFragmentJoiningInterval());
    metadata.put("SplitCompressionAlgorithm", mmd.getSplitCompressionAlgorithm());
  }

}
