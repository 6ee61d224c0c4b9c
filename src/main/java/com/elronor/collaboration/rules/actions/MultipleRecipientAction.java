package com.elronor.collaboration.rules.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.collaboration.webtrader.Document;
import com.elronor.events2.event.EventType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.StringTokenizer;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;

/**
 * If a Message has multiple receivers, these receivers are stored as a comma
 * separated list of Party ids in the "ReceiverPartyIds" metadata of the Message.
 * This action creates a MessageContext for each of these receivers.
 *
 */

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class MultipleRecipientAction extends Action {

    private static final Logger logger = Logger.getLogger(MultipleRecipientAction.class);

    /**
     * Make copies of a MessageContext, each with a single receiver, for each
     * receiver in the original.
     *
     * @param context the MessageContext
     * @return Array of MessageContext objects each with a single receiver
     */
    @Override
    protected MessageContext[] doAction(MessageContext context) throws ActionException {
        // The receivers come as a comma-separated list of Party ids in this metadata. If it is
        // missing or blank, the original context is passed on unchanged.
        String receiverIdsMetadata = context.getMessage().getMetadata("ReceiverPartyIds");

        // In this case, we have no work to do, so just return the original MessageContext
        if (StringUtil.isNullEmptyOrBlank(receiverIdsMetadata)) {
            logger.warn("MultipleRecipientAction called with null, empty or blank ReceiverPartyIds metadata");
            return new MessageContext[]{ context };
        }

        // Blank entries are dropped, so input such as " , " yields no ids. The original context is
        // then returned as is.
        String[] receiverPartyIds = getPartyIds(receiverIdsMetadata);
        if (receiverPartyIds.length == 0) {
            logger.warn("MultipleRecipientAction called with ReceiverPartyIds \"" + receiverIdsMetadata +
                        "\" that parsed to empty list of receiver ids");
            return new MessageContext[]{ context };
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Creating " + receiverPartyIds.length + " message context(s) for receiver party id(s): " +
                         receiverIdsMetadata);
        }

        // Any non-blank value of SentByWebTrader counts as true. The value itself is never
        // inspected.
        boolean isSentByWebTrader = !StringUtil.isNullEmptyOrBlank(context.getMessage().getMetadata("SentByWebTrader"));

        // Create a list of MessageContext objects, one for each receiver to this Message
        ArrayList<MessageContext> messageContexts = new ArrayList<MessageContext>();
        // Declared outside the try block so the catch can report which copy failed.
        int index = 0;
        try {
            String uniqueParentWebtraderGuid = null;
            // The parent guid is shared by all the copies. A single receiver leaves it null, so no
            // guid metadata is set and no supplied event is published.
            if (receiverPartyIds.length>1){
                uniqueParentWebtraderGuid = UUID.randomUUID().toString();
            }
            for (index = 0; index < receiverPartyIds.length; ++index) {
                // The first MessageContext will reuse this MessageContext
                MessageContext nextContext = (index == 0) ? context : context.copy();
                nextContext.getMessage().setReceiverPartyId(new PartyId(receiverPartyIds[index]));
                if (isSentByWebTrader){
                    setMessageInSenderDocument(nextContext, context, nextContext.getMessage().getReceiverParty(), uniqueParentWebtraderGuid);
                }
                messageContexts.add(nextContext);
            }
        }
        catch (IOException ioEx) {
            String error = "Unable to copy message context " + index + " while creating messages for receivers " +
                           Arrays.toString(receiverPartyIds);

            logger.error(error, ioEx);
            throw new ActionException(error,ioEx);
        }

        // The result keeps the order of the ids in the metadata, and its first element is the
        // context that was passed in.
        return messageContexts.toArray(new MessageContext[messageContexts.size()]);
    }

    /*
     * Links the sender's Documents of the original Message and the given receiver
     * to the new Message. When a parent guid is given, it is stored in the Message
     * metadata and a supplied event is published for each Document.
     */
    private void setMessageInSenderDocument(MessageContext newContext, MessageContext oldContext,
                                            Party receiverParty, String uniqueParentWebtraderGuid) {

        // Documents are looked up by the receiver and the original message, then pointed at the
        // new message.
        Collection<Document> documents = Document.getDocumentByMessageAndReceiver(receiverParty, oldContext.getMessage());
        for (Document document : documents) {
            document.setMessage(newContext.getMessage());
            if (uniqueParentWebtraderGuid!=null){
                 // After setMessage, document.getMessage() is the new message, so the guid goes on
                 // each copy.
                 document.getMessage().setMetadata("uniqueParentWebtraderGuid", uniqueParentWebtraderGuid);
                document.createEvent(EventType.WebTrader_Document_Supplied).publish();
             }
        }
    }

    /**
     * Parse the comma delimited list of receiver party ids and return an array
     * with each receiver party id.
     *
     * @param list String
     * @return Array of string party ids
     */
    protected String[] getPartyIds(String list) {
        ArrayList<String> ids = new ArrayList<String>();
        StringTokenizer tokenizer = new StringTokenizer(list, ",");
        boolean badList = false;
        while (tokenizer.hasMoreTokens()) {
            // StringTokenizer merges adjacent commas, so "A,,B" yields no empty token. Only tokens
            // that are blank after trimming set badList, e.g. "A, ,B" gives [A, B] plus a warning.
            String nextToken = tokenizer.nextToken().trim();
            if (StringUtil.isNullEmptyOrBlank(nextToken)) {
                badList = true;
            }
            else {
                // Duplicates are kept, so "A,A" produces two contexts for A.
                ids.add(nextToken);
            }
        }

        if (badList) {
            logger.warn("List of receiver party ids \"" + list + "\" contains one or more empty ids");
        }

        return ids.toArray(new String[ids.size()]);
    }

    @Override
    public Object copy() {
        Object theCopy = new MultipleRecipientAction();
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * Copies all the fields of this rule to another rule.
     * @param another the rule to copy fields on
     */
    @Override
    public void copyInto(Object another) {
        // This class adds no fields of its own, so the superclass copies everything.
        super.copyInto(another);
    }
}
