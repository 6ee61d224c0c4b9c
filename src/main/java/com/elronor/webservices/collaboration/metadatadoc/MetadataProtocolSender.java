/*
 * Packages an outgoing message as a message metadata document (MMD) with a ".mmd" production
 * filename. send creates a fresh packaged state tagged "MessageMetadata" 1.0 and hands the message
 * to buildMsgMetadataDocument. A message carrying a "Child" state is instead sent as its own raw
 * content. Otherwise a builder class is picked by the message's current messaging protocol and
 * created by reflection, and the built document is written into in-memory VirtualData that becomes
 * the packaged content. Any failure rejects the message with an unexpected-processing-error event.
 */
package com.elronor.webservices.collaboration.metadatadoc;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.collaboration.genericdocument.BaseMetadataDocument;
import com.elronor.collaboration.genericdocument.GenericMetadataDocumentBuilder;
import com.elronor.collaboration.genericdocument.MessageMetadataDocumentException;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.messaging.handler.ProtocolSender;
import com.elronor.tradingengine.transport.TransportClientUtil;
import com.elronor.tradingengine.transport.system.production.ProductionInfo;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataOutputStream;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MetadataProtocolSender implements ProtocolSender {
  private static final Logger logger = Logger.getLogger(MetadataProtocolSender.class.getName());

  /**
   * Maps a messaging protocol name to a builder class name. Lookup is by exact, case-sensitive
   * key, so a protocol absent from this map falls back to GENERIC_BUILDER.
   */
  private static Map<String, String> metadataDocBuilderClasses = new HashMap<String, String>();

  // Builder used when no protocol-specific builder is registered
  private static String GENERIC_BUILDER =
      "com.elronor.collaboration.genericdocument.GenericMetadataDocumentBuilder";

  /**
   * Replaced on every send call and read later by packageMMD and packageSignalMMD;
   * handleChildPayload uses its own local state instead.
   */
  private PackagedMessageState packagedState;

  static {
    // AS4 and ebXML share one builder, and both RosettaNet versions share another.
    metadataDocBuilderClasses.put("AS4",
        "com.elronor.webservices.collaboration.metadatadoc.ebxml.EbxmlMsgMetadataDocumentBuilder");
    metadataDocBuilderClasses.put("ebXML",
        "com.elronor.webservices.collaboration.metadatadoc.ebxml.EbxmlMsgMetadataDocumentBuilder");
    metadataDocBuilderClasses.put("RosettaNet_2_0",
        "com.elronor.rosettanet.collaboration.metadatadoc.RosettaNetMetadataDocBuilder");
    metadataDocBuilderClasses.put("RosettaNet_1_1",
        "com.elronor.rosettanet.collaboration.metadatadoc.RosettaNetMetadataDocBuilder");
    metadataDocBuilderClasses.put("webservices",
        "com.elronor.webservices.collaboration.metadatadoc.ws.WSMsgMetadataDocumentBuilder");
  }

  @Override
  public void send(Message messageToSend) {
    // The catch covers every exception, including wrapped reflection failures and runtime errors,
    // so a failure ends in a rejection rather than propagating to the caller.
    try {
      packagedState = PackagedMessageState.createInstance(messageToSend.isReceipt());
      packagedState.setMessagingProtocol("MessageMetadata", "1.0");
      buildMsgMetadataDocument(messageToSend);
    } catch (Exception e) {
      logger.error("Error packaging Message", e);
      messageToSend.reject(EventType.Messaging_Message_UnexpectedProcessingError,
          new ExtendedEventContent("Error", e.getMessage()));
    }
  }

  private void buildMsgMetadataDocument(Message messageToSend)
      throws MessageMetadataDocumentException {
    // Messages with a "Child" state keep their existing content under a RAW state, and no metadata
    // document is built for them.
    if (messageToSend.getState("Child") != null) {
      handleChildPayload(messageToSend);
      return;
    }
    BaseMetadataDocument msgDoc = buildRootMetadataDocument(messageToSend);
    // If the builder returns null, nothing is packaged and no error is raised.
    if (msgDoc != null) {
      VirtualData content = new VirtualData();
      VirtualDataOutputStream vdos = new VirtualDataOutputStream(content);

      msgDoc.writeTo(vdos, messageToSend);

      packageMMD(messageToSend, msgDoc, content);
    }
  }

  /**
   * The cast requires the business protocol's exchange point to be a FileSystemExchangePoint; any
   * other type throws ClassCastException, which the callers turn into a rejection. The message's
   * current content is reused as the packaged content.
   */
  private void handleChildPayload(Message messageToSend) {
    PackagedMessageState packagedState = PackagedMessageState.createInstance(messageToSend.isReceipt());
    packagedState.setMessagingProtocol("RAW", "1.0");

    ((FileSystemExchangePoint) messageToSend.getBinaryCollaboration().getBusinessProtocol()
        .getExchangePoint()).setPreserveFilename(true);

    messageToSend.setPackagedState(packagedState, messageToSend.getContent());
  }

  /**
   * The chosen class must have a public constructor taking a Message. For example, protocol
   * "webservices" loads WSMsgMetadataDocumentBuilder, while an unlisted protocol uses the generic
   * builder. The five reflection failures are all wrapped with the same text, and the cause is
   * kept.
   */
  private BaseMetadataDocument buildRootMetadataDocument(Message messageToSend)
      throws MessageMetadataDocumentException {
    Class metadataDocBuilderClass = null;

    // Without a current packaging state there is no protocol to look up, so this fails before any
    // class is loaded.
    if (messageToSend.getCurrentPackagingState() == null) {
      throw new MessageMetadataDocumentException("Cannot find metadata document class with no messaging protocol");
    }

    String businessProtocolType = messageToSend.getCurrentPackagingState().getMessagingProtocol();
    String metadataDocBuilderClassName = metadataDocBuilderClasses.get(businessProtocolType);

    try {
      MetadataDocumentBuilder builder;
      // A missing or blank map entry selects the generic builder, which is cast to
      // GenericMetadataDocumentBuilder rather than to MetadataDocumentBuilder.
      if (StringUtil.isNullEmptyOrBlank(metadataDocBuilderClassName)) {
        metadataDocBuilderClassName = GENERIC_BUILDER;
        metadataDocBuilderClass = Class.forName(metadataDocBuilderClassName);
        Constructor constructor = metadataDocBuilderClass.getConstructor(Message.class);
        GenericMetadataDocumentBuilder builder1 = (GenericMetadataDocumentBuilder) constructor.newInstance(messageToSend);
        return builder1.buildMetadataDocument();
      } else {
        metadataDocBuilderClass = Class.forName(metadataDocBuilderClassName);
        Constructor constructor = metadataDocBuilderClass.getConstructor(Message.class);
        builder = (MetadataDocumentBuilder) constructor.newInstance(messageToSend);

        return builder.buildMetadataDocument();
      }
    } catch (InstantiationException e) {
      throw new MessageMetadataDocumentException("Error creating metadata doc class", e);
    } catch (IllegalAccessException e) {
      throw new MessageMetadataDocumentException("Error creating metadata doc class", e);
    } catch (ClassNotFoundException e) {
      throw new MessageMetadataDocumentException("Error creating metadata doc class", e);
    } catch (NoSuchMethodException e) {
      throw new MessageMetadataDocumentException("Error creating metadata doc class", e);
    } catch (InvocationTargetException e) {
      throw new MessageMetadataDocumentException("Error creating metadata doc class", e);
    }
  }

  /**
   * Returns the children held in the "Parent" state, or null when the message has no such state.
   */
  private List<Message> getPayloadMessages(Message messageToSend) {
    ParentMessageState parentState = (ParentMessageState) messageToSend.getState("Parent");
    return parentState != null ? parentState.getChildren() : null;
  }

  private void packageMMD(Message messageToSend, BaseMetadataDocument msgDoc,
                          VirtualData content) throws MessageMetadataDocumentException {
    // A document with no payloads is treated as a signal and is packaged directly, with no child
    // message created.
    if (msgDoc.getPayloads().size() == 0) {
      packageSignalMMD(messageToSend, msgDoc, content);
    } else {
      try {
        // With "MmdEmbedPayload" true, the payload messages are aggregated into this message and
        // no separate child is produced.
        if (StringUtil.isTrue(messageToSend.getMetadata("MmdEmbedPayload"))) {
          List<Message> payloads = getPayloadMessages(messageToSend);
          if (payloads != null) {
            messageToSend.setAggregatedMessageState(payloads);
          }
          generateFilename(msgDoc, messageToSend);
          messageToSend.setPackagedState(packagedState, content);
        } else {
          // Otherwise a copy becomes the payload child. It is attached and persisted, marked raw,
          // and the parent is persisted. The child is submitted only after the parent's filename
          // and packaged state are set.
          Message firstPayload = copyMessage(messageToSend);
          messageToSend.addChildMessage(firstPayload);
          PersistenceUtil.currentEntityManager().persist(firstPayload);
          handleChildPayload(firstPayload);
          PersistenceUtil.currentEntityManager().persist(messageToSend);

          generateFilename(msgDoc, messageToSend);
          messageToSend.setPackagedState(packagedState, content);

          produceFirstPayload(firstPayload);
        }
      } catch (Exception e) {
        throw new MessageMetadataDocumentException("packageMMD caught Exception: " + e.getMessage(), e);
      }
    }
  }

  private void packageSignalMMD(Message messageToSend, BaseMetadataDocument msgDoc,
                                VirtualData content) {
    generateFilename(msgDoc, messageToSend);
    messageToSend.setPackagedState(packagedState, content);
  }

  /**
   * Protected, so a subclass can replace how the split-off payload is submitted.
   */
  protected void produceFirstPayload(Message firstPayload) {
    ProductionInfo.submit(firstPayload);
  }

  private Message copyMessage(Message message) throws IOException {
    Message theCopy = message.createFrom(true, true);

    message.copyStates(theCopy, "Parent");
    return theCopy;
  }

  /**
   * The unique id from the document is beautified, then passed to getOutputFilename with the
   * receiver party id, and ".mmd" is appended. The result is stored as the production filename; a
   * null receiver party id throws NullPointerException.
   */
  private String generateFilename(BaseMetadataDocument mmd, Message messageToSend) {
    String filename = mmd.generateUniqueId();
    filename = TransportClientUtil.beautifyFilename(filename);
    filename = TransportClientUtil.getOutputFilename(filename,
        messageToSend.getReceiverPartyId().toString(), true,
        true);
    filename = filename + ".mmd";

    if (logger.isDebugEnabled()) {
      logger.debug("Setting MessageMetadataDocument production filename: " + filename);
    }

    messageToSend.setProductionFilename(filename);
    return filename;
  }
}
