package com.elronor.collaboration.webtrader;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.JoinedMessageState;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.PropertyField;
import com.elronor.collaboration.ResubmitInfo;
import com.elronor.collaboration.ResubmittingMessageState;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.UnpackagedRequestState;
import com.elronor.collaboration.WebFormSubmittedMessageState;
import com.elronor.collaboration.WebTraderParty;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.common.system.SystemProperties;
import com.elronor.events2.event.EventType;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.util.PostTransactionAction;
import com.elronor.tradingengine.cluster.failover.FailoverTriggerMessageNotifier;
import com.elronor.tradingengine.messaging.handler.ExecuteActionTreeState;
import com.elronor.tradingengine.messaging.handler.MessageHandlerJob;
import com.elronor.util.ArrayUtil;
import com.elronor.util.VirtualData;
import com.elronor.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This class provides services for WebTrader documents and messages.
 */
public class WebTraderService
{
	private static final Logger logger = Logger.getLogger("com.elronor.collaboration.webtrader.WebTraderService");

	/**
	 * This service translates final {@code MessageState} objects to keep WebTrader inbox/outbox state
	 * updated.  For messages the following mappings occur:
	 * <ul>
	 * <li>{@code Delivered -&gt; [updateDocument]}</li>
	 * <li>{@code Joined -&gt; [updateDocument, message: joinedIntoMessage]}</li>
	 * <li>{@code Rejected -&gt; [createDocument: DocumentType.ERROR]}</li>
	 * <li>{@code Resubmitting -&gt; [updateDocument, message: resubmittedMessage]}</li>
	 * </ul>
	 * For receipts the following mappings occur:
	 * <ul>
	 * <li>{@code Delivered -&gt; [createDocument: DocumentType.RECEIPT]}</li>
	 * <li>{@code Rejected -&gt; [createDocument: DocumentType.RECEIPT_ERROR]}</li>
	 * </ul>
	 * If the specified message state is null, not final or has no message, this method performs no action.
	 * @param messageState the message state
	 */
	public static void processMessageState(MessageState messageState)
	{
		if (messageState == null || !messageState.isFinal() || messageState.getMessage() == null)
		{
			return;
		}

		logger.debug("Processing message state for message id = " + messageState.getMessage().getCoreId());

		// documents for the sender party; receipts are also processed for the receiver party.
		processMessageState(messageState, messageState.getMessage().getSenderParty());

		if (messageState.getMessage().isReceipt())
		{
			processMessageState(messageState, messageState.getMessage().getReceiverParty());
		}

		logger.debug("Completed processing message state for message id = " + messageState.getMessage().getCoreId());
	}

	private static void processMessageState(MessageState messageState, Party party)
	{
		// Only WebTrader parties keep documents, so other parties, and a null party, are ignored.
		if (party != null && party instanceof WebTraderParty)
		{
			if (messageState.getMessage().isReceipt())
			{
				processReceiptState((WebTraderParty)party, messageState);
			}
			else
			{
				processMessageState((WebTraderParty)party, messageState);
			}
		}
	}

	private static void processReceiptState(WebTraderParty party, MessageState messageState)
	{
		// Receipt states other than Delivered and Rejected create no document.
		if ("Delivered".equals(messageState.getType()))
		{
			Document.createDocument(party, messageState.getMessage(), DocumentType.RECEIPT);
		}
		else if ("Rejected".equals(messageState.getType()))
		{
			Document.createDocument(party, messageState.getMessage(), DocumentType.RECEIPT_ERROR);
		}
	}

	private static void processMessageState(WebTraderParty party, MessageState messageState)
	{
	    // Message states other than these four leave the document unchanged.
	    if ("Delivered".equals(messageState.getType()))
		{
			Document.updateDocument(party, messageState.getMessage());
		}
		else if ("Joined".equals(messageState.getType()))
        {
			// The cast assumes every state of type "Joined" is a JoinedMessageState. Any other
			// class here throws ClassCastException.
			Document.updateDocument(party, messageState.getMessage(), ((JoinedMessageState)messageState).getJoinedIntoMessage());
        }
		else if ("Rejected".equals(messageState.getType()))
		{
			Document.createDocument(party, messageState.getMessage(), DocumentType.ERROR);
		}
		else if ("Resubmitting".equals(messageState.getType()))
		{
			// As above, a "Resubmitting" state must be a ResubmittingMessageState.
			Document.updateDocument(party, messageState.getMessage(),
				((ResubmittingMessageState)messageState).getResubmittedMessage());
		}
	}

	/**
	 * Sends a document from a WebTrader party to each of the given receivers.
	 * @param   sendMessageContent   The content to send.
	 * @param   sendMessageTitle     The title to give the doc/mesage.
	 * @param   sender               The WebTrader sending Party.
	 * @param   receiverIds          An array of unique IDs of the Parties to send to.
	 * @param   userId               The actual already-authenticated WebTrader user Id that is sending.
	 * @param   propertyFieldValues  Property field values added as message metadata.
	 * @throws  IOException  If there is an issue with accessing or creating the required content.
	 * @return  List of documents created and sent.
	 **/
	public static Collection<Document> sendDocumentToReceivers(File sendMessageContent
		                                               , String sendMessageTitle
													   , WebTraderParty sender
													   , String[] receiverIds
													   , String userId
													   , Map<PropertyField, String[]> propertyFieldValues
	                                                   ) throws IOException
	{
		return sendDocumentToReceivers(sendMessageContent, sendMessageTitle, sender, receiverIds,
		                               userId, null, false, propertyFieldValues);
	}

	/**
	 * Sends a document from a WebTrader party to each of the given receivers.
	 * @param   sendMessageContent   The content to send.
	 * @param   sendMessageTitle     The title to give the doc/mesage.
	 * @param   sender               The WebTrader sending Party.
	 * @param   receiverIds          An array of unique IDs of the Parties to send to.
	 * @param   userId               The actual already-authenticated WebTrader user Id that is sending.
	 * @param   contentMimeType      The MIME type of the content being processed.
	 * @param   approvedCsosOrder	Whether this user has approved a CSOS order.
	 * @param   propertyFieldValues  Property field values added as message metadata.
	 * @throws  IOException  If there is an issue with accessing or creating the required content.
	 * @return  List of documents created and sent.
	 **/
	public static Collection<Document> sendDocumentToReceivers(File sendMessageContent
		                                               , String sendMessageTitle
													   , WebTraderParty sender
													   , String[] receiverIds
													   , String userId
													   , String contentMimeType
													   , boolean approvedCsosOrder
													   , Map<PropertyField, String[]> propertyFieldValues
	                                                   ) throws IOException
	{
		if (sendMessageContent == null || sender == null || receiverIds == null || receiverIds.length == 0)
		{
			throw new IllegalArgumentException("Could not send document.  Required data is missing.");
		}
		if(logger.isDebugEnabled())
		{
			logger.debug("Sending document " + sendMessageTitle + " from "+sender.getPartyName()+" to "+receiverIds.length+" receivers");
		}

		Collection<Document> documents = new ArrayList<Document>();

		String path = null;
		ExchangePoint ex = sender.getProductionExchangePoint();
		if (ex != null)
		{
			path = ex.getUrl();
		}

		if(logger.isDebugEnabled())
		{
			logger.debug(path==null?"Path is null":"URL path: "+path);
		}
		// Every receiver's file goes under the sender's production exchange point URL. Without
		// one, nothing is sent for any receiver.
		if (StringUtil.isNullEmptyOrBlank(path))
		{
			throw new RuntimeException("TODO: create error document, no file path");
		}

		File destDir = new File(path);

	    //When there is more than one receiver - generate a uniqueParentWebtraderGuid
	    //and supply it as metadata when creating the message objects.
	    String uniqueParentWebtraderGuid = null;
	    // A single receiver gets no GUID. With several receivers, every message in this call
	    // shares the same GUID, which ties them to one send.
	    if(receiverIds.length > 1)
	    {
	        uniqueParentWebtraderGuid = UUID.randomUUID().toString();
	    }

		for (String receiverId : receiverIds)
		{
			Party receiver = null;
			try
			{
			    // A PartyManagerException is treated the same as an unknown party: that receiver
			    // is skipped and the others are still sent. The returned collection can therefore
			    // be smaller than receiverIds, or empty.
			    receiver = PartyManagerFactory.getPartyManager().getPartyById(new PartyId(receiverId));
			}
			catch (PartyManagerException e)
			{
			}
	
			if(receiver == null)
			{
				logger.error("Receiver party could not be found to send a web trader document.");
			}
			else
			{
				// Each receiver gets its own document, message, transactions and event, so a
				// failure for one receiver does not undo those already sent.
				Document doc = sendDocumentToReceiver(uniqueParentWebtraderGuid,
													sendMessageContent,
													destDir,
													sendMessageTitle,
													sender,
													receiver,
													userId,
													contentMimeType,
													approvedCsosOrder,
													propertyFieldValues);
				if(doc != null)
				{
					documents.add(doc);
				}
			}
		}

		return documents;
	}

	private static Document sendDocumentToReceiver(String uniqueParentWebtraderGuid,
													File sendMessageContent,
													File destDir,
													String sendMessageTitle,
													WebTraderParty sender,
													Party receiver,
													String userId,
													String contentMimeType,
													boolean approvedCsosOrder,
													Map<PropertyField, String[]> propertyFieldValues) throws IOException
	{
	    // This first transaction covers document creation, the metadata, and both state
	    // transitions, so the message is committed already in the unpackaged request state.
	    EntityManager entityManager = PersistenceUtil.currentEntityManager();
        entityManager.getTransaction().begin();

		//start another try...catch here to ensure that the transaction is closed
		//if the document creation fails
		Document doc;
		VirtualData data;
		try
		{
			if(logger.isDebugEnabled())
			{
				logger.debug("Creating document for receiver: "+receiver.getPartyName());
			}
			// getName strips any directory part of the title for the file name. For example,
			// "in/po.xml" becomes "po.xml", while the document name set below keeps the full
			// title.
			doc =
			Document.createDocument(sender, receiver, sendMessageContent, destDir, sender.getSent(),
									new File(sendMessageTitle).getName());
			doc.setName(sendMessageTitle);
			doc.setDownloaded(true);
			doc.getMetadata().put("status", "inprocess");
			//use the file of the created document as the message content
			data = new VirtualData(new File(doc.getFilePath()), false);
		}
		catch(IOException e)
		{
	        entityManager.getTransaction().rollback();
			logger.error("Send document failed. Exception occurred during document creation", e);
			throw new IOException("Exception occurred during document creation", e);
		}

		//Create the Message
		if(logger.isDebugEnabled())
		{
			logger.debug("Creating message for document having id: "+doc.getId());
		}
		Message message = new Message(data);
		message.setType(1);
		message.setConsumptionFilename(doc.getName());
		message.setConsumptionUrl(doc.getFilePath());
        if (!StringUtil.isNullEmptyOrBlank(contentMimeType))
        {
            message.setMetadata("ContentMimeType", contentMimeType);
        }

		message.setSenderPartyId(sender.getId());
		message.setReceiverPartyId(receiver.getId());

		if(logger.isDebugEnabled())
		{
			logger.debug("Sender id : "+sender.getId()+"; Receiver id : "+receiver.getId());
		}

		message.setMetadata("FormPostAppName", "WebTrader send document service");
		message.setMetadata("SentByWebTrader", "true");
		if (approvedCsosOrder)
		{
			message.setMetadata("CSOSOrderUserId", userId);
		}

		// Add the metadata to the message needed to recreate the projected folder path of
		// sent messages for Webtrader.
		message.setMetadata("WebtraderDocumentFolderName", doc.getParentFolder().getNameI18n());
		message.setMetadata("WebtraderDocumentFolderPath", doc.getParentFolder().getFolderPath("/"));
		// The timestamp is in milliseconds since the epoch.
		message.setMetadata("B2BiConsumptionTimeStamp", Long.toString(new Date().getTime()));
		if(uniqueParentWebtraderGuid != null)
		{
		    message.setMetadata("uniqueParentWebtraderGuid", uniqueParentWebtraderGuid);
		}

        // propertyFieldValues must not be null. Each entry becomes a metadata key built from the
        // field name; for example, a field named "PO" gives the key "Property:PO".
        for(Iterator propertyIterator = propertyFieldValues.entrySet().iterator(); propertyIterator.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)propertyIterator.next();
            String name = "Property:" + ((PropertyField)entry.getKey()).getName();
            String value = ArrayUtil.toStringWithoutBrackets((String[])entry.getValue(), ",");
            message.setMetadata(name, value);
        }


		doc.setMessage(message);

		// cleanCNBackupForWebtrader later looks up this WebFormSubmitted state by type to find the
		// backup file to delete.
		WebFormSubmittedMessageState webformState = new WebFormSubmittedMessageState(true);
		if(logger.isDebugEnabled())
		{
			logger.debug("Moving message to new state: WebFormSubmitted");
		}
		message.transitionState(webformState);

		// store whether CN backup is allowed for this message
		message.setMetadata("WebtraderCnBackupAllowed",
			SystemProperties.getValueAsString("webtrader.cn.backup.allowed", "true"));
		if (logger.isDebugEnabled())
		{
			logger.debug("Should CN backups be deleted: " + message.getMetadata("WebtraderCnBackupAllowed"));
		}
        // The message is persisted after each state transition within the same transaction.
        entityManager.persist(message);

		UnpackagedMessageState unpackState = new UnpackagedRequestState();
		unpackState.setMessagingProtocol("RAW", "1.0");
		if(logger.isDebugEnabled())
		{
			logger.debug("Moving message "+message.getCoreId()+" to new state: "+unpackState.getType());
		}
		message.transitionState(unpackState);
        entityManager.persist(message);
        entityManager.getTransaction().commit();
		// The job is created in a second transaction after the message has been committed. A
		// failure here is only logged, so the document is still returned and its event still
		// published.
		try
		{
			//Create a new MessageHandler Job
			if(logger.isDebugEnabled())
			{
				logger.debug("Create and save message handler job for message: "+message.getCoreId());
			}

            entityManager.getTransaction().begin();
			MessageHandlerJob  job = new MessageHandlerJob(message);
			message.setResubmitInfo(new ResubmitInfo(100, message.getCurrentStateType()));
			job.setNextState(new ExecuteActionTreeState());
			entityManager.persist(job);
            // The trigger runs only after this transaction commits, and it does nothing on
            // rollback.
            PersistenceUtil.registerTransactionAction(entityManager, new FailoverManagerTrigger());
			entityManager.getTransaction().commit();

			if(logger.isDebugEnabled())
			{
				logger.debug("MessageHandlerJob created for message "+message.getCoreId());
			}
		}
		catch (Exception e)
		{
			logger.error("Error happened creating or saving a message handler job", e);
			if (entityManager.getTransaction().isActive())
			{
				entityManager.getTransaction().rollback();
			}
    	}

		// Published whether or not the message handler job was saved.
		doc.createEvent(EventType.WebTrader_Document_Supplied, userId).publish();

		return doc;
	}

    /**
     * Class to send a message to each node in a cluster to trigger
     * the FailoverManager after each update to the TE.
     *
     */
	private static class FailoverManagerTrigger implements PostTransactionAction
    {
        /**
         * Constructor.
         */
        public FailoverManagerTrigger()
        { }

        /**
         * Cluster message to trigger the FailoverManager.
         */
        @Override
        public void postCommit()
        {
            // Runs after the job commit succeeds, so other cluster nodes are prompted only once
            // the job is stored.
            FailoverTriggerMessageNotifier.broadcastFailoverTriggerMessage(
                "WebTraderService$FailoverManagerTrigger:postCommit", "TE");
        }

        /**
         * Nothing to do on postRollback.
         */
        @Override
        public void postRollback()
        { }
    }

    /**
     * Clean the CN Backup for the web trader documents.
     *
     * @param messageState the final message state of the web trader message
     */
    public static void cleanCNBackupForWebtrader(MessageState messageState)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Check if CN Backup for web trader document must be cleaned once the message has reached a final state");
        }

        // Only a final state with a message that went through WebFormSubmitted and has backups
        // disallowed leads to deletion. Every other case returns without action.
        if (messageState == null || !messageState.isFinal())
        {
            return;
        }

        Message message = messageState.getMessage();
        if (messageState.getMessage() == null)
        {
            return;
        }

        WebFormSubmittedMessageState webformState = (WebFormSubmittedMessageState)message.getState("WebFormSubmitted");
        if (webformState == null)
        {
            return;
        }

        // Boolean.valueOf is true only for "true" in any letter case, so a missing flag or any
        // other value counts as not allowed and the backup file is deleted.
        boolean allowCNBackup = Boolean.valueOf(message.getMetadata("WebtraderCnBackupAllowed")).booleanValue();
        if (allowCNBackup)
        {
            return;
        }
        String backupFilename = webformState.getBackupFilename();
        if (backupFilename == null)
        {
            return;
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Clean CN Backup ("+backupFilename+") for message having coreId = '"+message.getCoreId()+"'");
        }
        try
        {
            // A failed delete is only logged, so the caller's handling of the final state
            // continues.
            FileUtil.delete(new File(backupFilename));
        }
        catch (IOException e)
        {
            logger.error("Unable to delete the backup file '" + backupFilename+"' for message "+message.getCoreId(), e);
        }
    }

    /**
	 * Determine if the given userId is able to perform trading (send or receive) with
	 * the specified remote trading Party.
	 *
	 * @param userId The B2Bi user attempting to send.
	 * @param partyId The remote party id to send to.
	 * @return true if this user is allowed to trade with the specified remote party.
	 * @throws PartyManagerException if the party manager fails to look up the user's party.
	 */
	public static boolean checkWebtraderTradingParties(String userId, String partyId) throws PartyManagerException
	{
		WebTraderParty webTraderParty = PartyManagerFactory.getPartyManager().getWebTraderByUser(userId);
		// A null sponsor skips the group checks and falls through to the restricted or
		// authorization rules.
		LocalParty group = webTraderParty.getSponsor();

		// Verify the trading restrictions on the webtrader.

		//Start with the simple condition, first determine if this person belongs to a sponsorship
		if(group != null)
		{
			//This person is a standard sponsorship participant.
			//Determine the access this user has within their group.
			if(group.getPendingParties().contains(webTraderParty.getId().toString()))
			{
				// A pending member of the sponsoring group may trade with nobody, not even the
				// sponsor. This check comes before the restricted and authorization checks.
				return false;
			}
			else if(group.getId().toString().equals(partyId))
			{
				//Verify they are allowed to message their sponsoring party
				return true;
			}
		}

		//Restricted traders may only trade with the sponsor rep pool.
		if(webTraderParty.isRestrictedTrading())
		{
			// Restricted traders are checked only against the sponsor reps. Their authorization
			// local parties are never consulted, and with no reps the result is false.
			Collection<WebTraderParty> sponsorReps = webTraderParty.getSponsorReps();
			for (WebTraderParty sponsorRep : sponsorReps)
			{
				if(sponsorRep.getId().toString().equals(partyId))
				{
					return true;
				}
			}
            return false;
		}
		else
		{
			// A match on either the local party itself or a party it authorizes is enough. The
			// first match returns true, and an empty collection gives false.
			Collection<LocalParty> auths = webTraderParty.getAuthorizationLocalParties();
			for (LocalParty localParty1 : auths)
			{
				if(localParty1.getId().toString().equals(partyId))
				{
					return true;
				}
				//ok, this user isn't a local party in TE.  Is it a party that this user is authorized for?
				if (localParty1.isAuthorized(partyId))
				{
					return true;
				}
			}
			return false;
		}
	}
}
