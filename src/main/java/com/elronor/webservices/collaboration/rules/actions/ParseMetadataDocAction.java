/*
 * Splits a message whose content is a metadata document into a parent message and one new
 * persisted child message per listed payload. doAction rewinds the content, parses it into a map
 * with the subclass's parser, lets the subclass fill the root context, and then builds children
 * from the map's "Payloads" collection. The result is the original context followed by one context
 * per child. For a resubmitted message whose original was already split, each payload's location
 * is replaced with the backup file of the earlier child that has the same payload id. For a
 * message that is not a resubmit, payload files flagged for removal are scheduled for deletion
 * after the transaction.
 */
package com.elronor.webservices.collaboration.rules.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.collaboration.ResubmittedMessageState;
import com.elronor.collaboration.autorec.AutoRec;
import com.elronor.collaboration.genericdocument.ContentTransferEncodingType;
import com.elronor.collaboration.genericdocument.LocationType;
import com.elronor.collaboration.genericdocument.MessageMetadataDocumentException;
import com.elronor.collaboration.genericdocument.Payload;
import com.elronor.collaboration.parsers.Parser;
import com.elronor.collaboration.parsers.UnableToParseException;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.collaboration.rules.actions.ActionException;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Subclasses supply the parser and the root-context handling, and the payload splitting below is
 * shared by all of them.
 */
public abstract class ParseMetadataDocAction extends Action {

  private static final Logger logger = Logger.getLogger(
      "com.elronor.webservices.collaboration.rules.actions.ParseMetadataDocAction");

  /**
   * Parses the message content as a MessageMetadataDocument and creates a new Message for
   * each payload it lists. The returned contexts start with the given context, followed by
   * one context per payload message.
   */
  @Override
  protected MessageContext[] doAction(MessageContext context) throws ActionException {
    if (context == null) {
      throw new IllegalArgumentException("MessageContext cannot be null!");
    }
    if (context.getMessage() == null) {
      throw new IllegalArgumentException(
          "Message object within the MessageContext parameter cannot be null!");
    }
    MessageContext[] returnContext = new MessageContext[] {context};
    Message message = context.getMessage();
    VirtualData content = message.getContent();
    // With no content there is nothing to parse, so the message passes through as a single-element
    // result.
    if (content == null) {
      return new MessageContext[] {context};
    }
    // The read marker is reset to the start so the parser reads the document from its first byte,
    // even if the content was read earlier.
    content.setReadPosMarker(0);
    InputStream inputStream = new VirtualDataInputStream(content);
    Parser parser = createParser();
    // Each checked failure below is wrapped in an ActionException, so callers deal with only one
    // exception type from this method.
    try {
      Map metadata = parser.parse(inputStream);
      returnContext = createPayloadMessages(context, metadata);
    } catch (UnableToParseException e) {
      // A parse failure is logged only at debug level because another configured parser may
      // succeed. It is still rethrown, with the parser's message, or an empty string when that
      // message is null.
      logger.debug(
          "Failed to parse the message as a MessageMetadataDocument.  This can be OK if " +
              "the configuration attempts multiple parsers." + message.getCoreId(), e);
      String errorMessage = (e.getMessage() == null) ? "" : e.getMessage();
      throw new ActionException("Failed to parse the message as a MessageMetadataDocument " +
          errorMessage,
          e);
    } catch (IOException e) {
      throw new ActionException("IOException encountered while" +
          " processing the MessageMetadataDocument", e);
    } catch (MessageMetadataDocumentException e) {
      throw new ActionException("MessageMetadataDocumentException encountered while" +
          " processing the MessageMetadataDocument", e);
    } catch (ResubmitParseMetadataDocActionException e) {
      throw new ActionException("ResubmitParseMetadataDocActionException encountered while" +
          " processing the MessageMetadataDocument for a resubmit.", e);
    }
    return returnContext;
  }

  /**
   * Supplies the parser that turns the content stream into the metadata map; the payloads are read
   * from that map under the key "Payloads".
   */
  protected abstract Parser createParser();

  private MessageContext[] createPayloadMessages(MessageContext context, Map metadata)
      throws IOException, ActionException, MessageMetadataDocumentException,
      ResubmitParseMetadataDocActionException {
    // A null map is treated as nothing parsed, so the context is returned alone and the subclass
    // hook is not called.
    if (metadata == null) {
      logger.info("Parsing MessageMetadataDocument failed, metada = null");
      return new MessageContext[] {context};
    }
    // The root context is populated before any payload message is created or persisted.
    populateRootContext(context, metadata);

    LinkedList payloads = createPayloads(context.getMessage(), metadata);
    return createMessageContexts(context, payloads);
  }

  /**
   * Hook that copies root-level metadata into the context; an ActionException thrown here leaves
   * doAction unchanged, since doAction does not catch it.
   */
  protected abstract void populateRootContext(MessageContext context, Map metadata)
      throws ActionException;

  private MessageContext[] createMessageContexts(MessageContext context, LinkedList payloads) {
    // The array is one longer than the payload list. Slot 0 holds the root context and each later
    // slot wraps one payload message in list order, so three payloads give [root, p1, p2, p3].
    MessageContext[] contexts = new MessageContext[payloads.size() + 1];
    int i = 0;
    contexts[i++] = context;
    Iterator it = payloads.iterator();
    while (it.hasNext()) {
      Message payload = (Message) it.next();
      contexts[i++] = new MessageContext(payload);
    }
    return contexts;
  }

  private LinkedList createPayloads(Message message, Map metadata)
      throws IOException, MessageMetadataDocumentException, ResubmitParseMetadataDocActionException {
    LinkedList payloads = new LinkedList();
    Collection mmdPayloads = (Collection) metadata.get("Payloads");
    // A missing or empty "Payloads" entry yields an empty list and sets no count, no parent state
    // and no removal action on the message.
    if (mmdPayloads != null && mmdPayloads.size() > 0) {
      // The count is stored as text; three payloads give "3".
      message.setMetadata("PayloadCount", Integer.valueOf(mmdPayloads.size()).toString());

      EntityManager manager = PersistenceUtil.currentEntityManager();
      // A payload's location is redirected to an earlier backup file only when both this flag and
      // the resubmit check hold.
      boolean wasOriginalResubmittedMMDProcessed = false;
      boolean isResubmittedMessage = isResubmitted(message);
      HashMap<String, Message> originalPayloadMessages = null;

      if (isResubmittedMessage) {
        // Was the original root MMD message already processed into a parent message?
        ResubmittedMessageState state =
            (ResubmittedMessageState) message.getState("Resubmitted");
        Message originalMessage = state.getResubmittingMessage();
        // A resubmit with no original message leaves the flag false, so its payloads keep their
        // own locations.
        if (originalMessage != null) {
          wasOriginalResubmittedMMDProcessed = (originalMessage.getState("Parent") != null);
        }
        // The id-to-message map is built once before the loop, so each payload needs only one
        // lookup.
        originalPayloadMessages = getOriginalPayloadMessages(message);
      }
      for (Object mmdPayloads1 : mmdPayloads) {
        Payload payload = (Payload) mmdPayloads1;
        // The filename is taken before any resubmit redirection, so it keeps the name from the
        // document and not the backup file's name.
        String consumptionFilename = getConsumptionFilename(payload);
        if (wasOriginalResubmittedMMDProcessed && isResubmittedMessage) {
          // Reuse the backup file of the original payload message in place of the
          // payload's own location.
          payload.setLocation(getOriginalBackupLocation(originalPayloadMessages, payload.getId()));
          // Now the payload is a file on disk
          // The location has the same ID but now its a file path
          payload.setLocationType(LocationType.FILE_PATH_TYPE);
        }
        // Runs after the location and location type are final, and before createPayload reads
        // getPayload().
        payload.setPayload();
        Message payloadMsg = createPayload(message, consumptionFilename, payload, true);
        // Each child is persisted as soon as it is created, before the parent state is set from
        // the full list.
        manager.persist(payloadMsg);
        payloads.add(payloadMsg);
      }
      message.setParentMessageState(payloads);
      // Payload files are only scheduled for removal when the message is not a resubmit.
      if (!isResubmitted(message)) {
        addRemovePayloadsPostTransactionAction(mmdPayloads);
      }
    }
    return payloads;
  }  // end createPayloads


  private String getOriginalBackupLocation(HashMap<String, Message> originalPayloadMessages,
      String payloadId)
      throws ResubmitParseMetadataDocActionException {
    // No fallback is taken: a missing earlier child or a missing backup filename ends the whole
    // action with an exception.
    Message oldMessage = originalPayloadMessages.get(payloadId);
    if (oldMessage == null) {
      throw new ResubmitParseMetadataDocActionException(
          "Cannot locate previous message with PayloadId of " + payloadId);
    }

    String backupFileName =
        oldMessage.getState("Consumed").getBackupFilename();
    if (backupFileName == null) {
      throw new ResubmitParseMetadataDocActionException(
          "No backup file name given for previous message with with PayloadId of " + payloadId);
    } else {
      return backupFileName;
    }
  }

  /**
   * A message counts as resubmitted when it carries a "Resubmitted" state.
   */
  protected boolean isResubmitted(Message message) {
    return (message.getState("Resubmitted") != null);
  }

  /**
   * Returns an empty map when there is no original message or the original has no parent state;
   * every later lookup in getOriginalBackupLocation then throws.
   */
  private HashMap<String, Message> getOriginalPayloadMessages(Message message) {
    HashMap<String, Message> originalPayloads = new HashMap();
    if (!isResubmitted(message)) {
      return originalPayloads;  // shouldnt happen
    }

    ResubmittedMessageState state =
        (ResubmittedMessageState) message.getState("Resubmitted");
    Message originalMessage = state.getResubmittingMessage();
    if (originalMessage == null) {
      return originalPayloads;
    }
    ParentMessageState parentMessageState =
        (ParentMessageState) originalMessage.getState("Parent");

    if (parentMessageState == null) {
      logger.warn("OriginalMessage " + originalMessage.getCoreId()
          + " is not a parent message.");
      return originalPayloads;
    }
    Collection<Message> children = parentMessageState.getChildren();
    for (Message payload : children) {
      // With duplicate ids, a warning is logged and the later child replaces the earlier one in
      // the map.
      if (originalPayloads.containsKey(payload.getMetadata("PayloadId"))) {
        logger.warn("MMD contains duplicate Payload id attributes " + payload.getCoreId());
      }
      originalPayloads.put(payload.getMetadata("PayloadId"), payload);
    }
    return originalPayloads;
  }  // getOriginalPayloadMessages

  /**
   * Creates the message for one payload, setting its payload metadata, content and
   * consumption filename. When copy is set, the message is a new copy of the given
   * message and gets the consumed state.
   */
  protected Message createPayload(Message message, String consumptionFilename, Payload payload,
      boolean copy)
      throws IOException {

    // Without copy, the given message itself is changed and returned, and its consumed state is
    // left as it was.
    Message payloadMsg = message;
    if (copy) {
      payloadMsg = message.createFrom(false);
    }
    payloadMsg.setMetadata("PayloadId", payload.getId());
    payloadMsg.setMetadata("packagingLocation", payload.getPackagingLocation());
    payloadMsg.setMetadata("PayloadLocation", payload.getLocation());
    // The location type is used without a null check, so each payload reaching this point needs
    // one.
    String locationType = payload.getLocationType().getValue();
    payloadMsg.setMetadata("PayloadLocationType", locationType);
    payloadMsg.setMetadata("PayloadMimeContentId", payload.getMimeContentId());
    // The declared MIME type is used when present; otherwise the type is detected from the
    // content.
    String contentType = getContentType(payload, payload.getPayload());
    payloadMsg.setContentMimeType(contentType);
    payloadMsg.setMetadata("PayloadMimeContentType", contentType);
    ContentTransferEncodingType encType = payload.getMimeContentTransferEncodingType();
    // The transfer-encoding metadata is written only when the document declares an encoding.
    if (encType != null) {
      payloadMsg.setMetadata("PayloadMimeContentTransferEncoding", encType.getValue());
    }
    payloadMsg.setContent(payload.getPayload());
    payloadMsg.setConsumptionFilename(consumptionFilename);
    if (copy) {
      payloadMsg.setConsumedState();
    }
    return payloadMsg;
  }  // end createPayload


  protected void addRemovePayloadsPostTransactionAction(Collection mmdPayloads) {
    // The list may end up empty, and the removal action is still registered with it.
    List<String> filesToRemove = new ArrayList<String>();
    for (Object mmdPayload : mmdPayloads) {
      Payload payload = (Payload) mmdPayload;
      if (payload.getRemovePayloadAfterProcessing()) {
        if (payload.getLocationType().equals(LocationType.FILE_PATH_TYPE)) {
          // File-path locations are added as they stand.
          filesToRemove.add(payload.getLocation());
        } else if (payload.getLocationType().equals(LocationType.ANY_URI_TYPE)
            && (payload.getLocation().startsWith("file://") ||
            payload.getLocation().startsWith("FILE://"))) {
          try {
            URL url = new URL(payload.getLocation());
            filesToRemove.add(url.getPath());
          } catch (MalformedURLException e) {
            // A malformed URL is logged and skipped rather than thrown, so the other payloads are
            // still processed.
            logger.info("Malformed URL error. " + payload.getLocation()
                + " of payload with id " + payload.getId() + " cannot be read.");
          }
        } else {
          logger.warn("Payloads with file location type 'xs:anyURI' and file location "
              + payload.getLocation() + " is not to be removed. "
              + "Only payloads wit location type 'xs:anyURI' and file locations "
              + "starting with 'file://' are to be removed. " +
              "Potentially remove the RemovePayloadAfterProcessing from such payloads.");
        }
      }
    }

    EntityManager manager = PersistenceUtil.currentEntityManager();
    // One action holding all the collected paths is registered on the current entity manager's
    // transaction.
    PersistenceUtil.registerTransactionAction(manager, new RemovePayloadsPostTransactionAction(
        filesToRemove));
  }

  private String getContentType(Payload payload, VirtualData content) {
    String contentType = payload.getMimeContentType();
    // Only a null, empty or blank declared type triggers content detection with AutoRec.
    if (StringUtil.isNullEmptyOrBlank(contentType)) {
      AutoRec autoRec = new AutoRec();
      contentType = autoRec.determineMimeType(content);
    }
    return contentType;
  }

  protected String getConsumptionFilename(Payload payload) {
    // Returns the file name part of a file-path location, so "/in/batch/a.xml" gives "a.xml". It
    // returns null for other location types or when the payload or its location is null.
    if (payload != null && payload.getLocation() != null) {
      String locationType = payload.getLocationType().getValue();
      // A null location type value is treated like a file path.
      if (locationType == null) {
        return new File(payload.getLocation()).getName();
      } else {
        return (LocationType.getLocationType(locationType).equals(LocationType.FILE_PATH_TYPE))
            ? new File(payload.getLocation()).getName() : null;
      }
    } else {
      return null;
    }
  }
}
