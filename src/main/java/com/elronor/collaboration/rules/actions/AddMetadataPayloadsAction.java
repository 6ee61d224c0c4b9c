/*
 * Turns numbered web-service attachment metadata on an outbound message into payload child
 * messages, each persisted and linked to the parent. doAction passes the context through unchanged
 * for messages that are not type 1, not Outbound, or are rejected wait-for-pull messages.
 * Otherwise it reads wsNumberOfAttachments and, for each index up to that count, builds a
 * file-path Payload, wraps it with createPayload, persists it and adds it as a child. Payloads
 * flagged for removal are handed to a post-transaction removal step unless the message was
 * resubmitted.
 */
package com.elronor.collaboration.rules.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.ChildPullWaitProcessingState;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.genericdocument.ContentTransferEncodingType;
import com.elronor.collaboration.genericdocument.LocationType;
import com.elronor.collaboration.genericdocument.MessageMetadataDocumentException;
import com.elronor.collaboration.genericdocument.Payload;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.webservices.collaboration.rules.actions.ParseWSMsgMetadataDocAction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;

/**
 * Single-table inheritance stores this action in the same table as the rest of its entity
 * hierarchy.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class AddMetadataPayloadsAction extends ParseWSMsgMetadataDocAction {

  private static final Logger logger = Logger.getLogger(AddMetadataPayloadsAction.class);

  @Override
  protected MessageContext[] doAction(MessageContext context) throws ActionException {
    Message message = context.getMessage();

    // Only type 1 messages are handled; any other type is returned as is.
    if (message.getType() != 1) {
      return new MessageContext[] { context };
    }

    // The null check comes first so a missing direction passes through instead of failing on
    // equals.
    if (message.getDirection() == null || !message.getDirection().equals("Outbound")) {
      return new MessageContext[] { context };
    }

    // Once a rejected wait-for-pull message is back in a waiting state, returning here keeps its
    // payloads from being generated again from the attachment metadata.
    if (message.getState("Rejected") != null && message.wasWaitForPullMessage()) {
      if (logger.isDebugEnabled()) {
        logger.debug("Wait for pull message was rejected, so had transitioned back to a waiting "
                + "state. Payloads will not be regenerated based on the WS attachments metadata");
      }
      return new MessageContext[] { context };
    }

    try {
      // A missing or blank count means there is no attachment metadata, so nothing is added.
      if (StringUtil.isNullEmptyOrBlank(message.getMetadata("wsNumberOfAttachments"))) {
        return new MessageContext[] { context };
      }

      // A non-numeric count throws NumberFormatException, which is rethrown below as an
      // ActionException; a count of zero or less runs no iterations.
      int nrOfAttachments = Integer.parseInt(message.getMetadata("wsNumberOfAttachments"));

      EntityManager manager = PersistenceUtil.currentEntityManager();

      List<Payload> payloadsToBeRemoved = new ArrayList<Payload>(0);
      // Attachment metadata keys are numbered from 1
      for (int attNo = 1; attNo <= nrOfAttachments; attNo++) {
        // Each attribute comes from a key ending in _N; for example, attachment 2 reads
        // wsAttachmentName_2, wsAttachmentContentType_2 and wsAttachmentData_2.
        String mimeContentId = message.getMetadata("wsAttachmentName_"
                + attNo);
        String mimeContentType = message.getMetadata("wsAttachmentContentType"
                + "_" + attNo);
        String filePath = message.getMetadata("wsAttachmentData" + "_"
                + attNo);

        String encType = message.getMetadata("wsAttachmentEncryptionType"
                + "_" + attNo);
        String removePayloadAfterProcessing = message.getMetadata("wsAttachmentRemoveAfterProcessing"
                + "_" + attNo);

        Payload payload = new Payload();
        payload.setMimeContentId(mimeContentId);
        payload.setMimeContentType(mimeContentType);
        payload.setPackagingLocation("Attachment");
        payload.setLocationType(LocationType.FILE_PATH_TYPE);
        payload.setLocation(filePath);
        payload.setMimeContentTransferEncodingType(ContentTransferEncodingType.getContentTransferEncodingType(encType));
        // parseBoolean yields true only for "true" in any case, so a null or other value leaves
        // the payload kept.
        payload.setRemovePayloadAfterProcessing(Boolean.parseBoolean(removePayloadAfterProcessing));
        String consumptionFilename = getConsumptionFilename(payload);
        payload.setPayload();
        Message payloadMsg = createPayload(message, consumptionFilename, payload, true);

        manager.persist(payloadMsg);

        message.addChildMessage(payloadMsg);
        // If the child message was created as part of processing a wait message, then the state needs to be set
        if (message.wasWaitForPullMessage()) {
          payloadMsg.transitionState(new ChildPullWaitProcessingState());
        }

        if (Boolean.parseBoolean(removePayloadAfterProcessing)) {
          // Flagged payloads are gathered across the loop so that removal is scheduled once for
          // all of them.
          payloadsToBeRemoved.add(payload);
        }

        if (logger.isDebugEnabled()) {
          logger.debug("AddMetadataPayloadsAction: Added payload " + payloadMsg
                  + " as child to " + message.toString());
        }
      }// end for loop

      // Schedule removal of the flagged payloads unless this is a resubmission
      if (payloadsToBeRemoved.size() > 0 && !isResubmitted(message)) {

        addRemovePayloadsPostTransactionAction(payloadsToBeRemoved);

      }

    } catch (NumberFormatException e) {
      throw new ActionException("NumberFormatException encountered while processing "
              + "the MessageMetadataDocument", e);
    } catch (MessageMetadataDocumentException e) {
      String errorMessage = "MessageMetadataDocumentException encountered while "
              + "processing the MessageMetadataDocument: " + e.getMessage();
      throw new ActionException(errorMessage, e);
    } catch (IOException e) {
      throw new ActionException("IOException encountered while processing "
              + "the MessageMetadataDocument", e);
    }

    // The same context is returned whether or not children were added; the new payloads travel on
    // as children of the message.
    return new MessageContext[] { context };
  }

  @Override
  public Object copy() {
    Object theCopy = new AddMetadataPayloadsAction();
    // copyInto, inherited, fills the fresh instance from this one, so the copy keeps this concrete
    // type.
    copyInto(theCopy);
    return theCopy;
  }
}
