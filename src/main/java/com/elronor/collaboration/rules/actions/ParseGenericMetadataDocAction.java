/*
 * Takes a message whose content is a generic metadata document, parses it into a map and splits it
 * into a root message plus one child message per listed payload. doAction rewinds and parses the
 * content, then populateRootContext sets routing ids, party data and plain metadata on the root.
 * Next, createPayloads builds, persists and links the payload messages inside one transaction on
 * the current entity manager, and createMessageContexts wraps everything for the caller. On a
 * resubmit, payload locations are redirected to the original messages' backup files. The lower
 * part fulfils the OpenJPA PersistenceCapable and Externalizable contracts for a class with no
 * persistent fields of its own, delegating every field index to Action.
 */
package com.elronor.collaboration.rules.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.ResubmittedMessageState;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.autorec.AutoRec;
import com.elronor.collaboration.genericdocument.ContentTransferEncodingType;
import com.elronor.collaboration.genericdocument.GenericMetadataDocumentParser;
import com.elronor.collaboration.genericdocument.LocationType;
import com.elronor.collaboration.genericdocument.MessageMetadataDocumentException;
import com.elronor.collaboration.genericdocument.Payload;
import com.elronor.collaboration.parsers.Parser;
import com.elronor.collaboration.parsers.UnableToParseException;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Stored in the single table shared with its Action hierarchy; pcFieldNames is empty, so this
 * subclass adds no columns of its own.
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class ParseGenericMetadataDocAction 
        extends Action 
        implements PersistenceCapable, 
                   Externalizable 
{
    private static final  Logger logger = Logger.getLogger(
                            ParseGenericMetadataDocAction.class.getName());

    /**
     * The no-argument constructor is what copy(), both pcNewInstance methods and the static
     * PCRegistry registration use to create instances.
     */
    public ParseGenericMetadataDocAction() 
    {
        super();
    }

    /**
     * Returns the incoming context at index 0, followed by one new context per payload message
     * created; any parse, I/O or metadata failure is rethrown as ActionException, so the caller
     * never sees the underlying exception types directly.
     */
    public MessageContext[] doAction(MessageContext messageCxr) 
		throws ActionException
    {
        if (messageCxr == null ) 
        {
            throw new IllegalArgumentException(
                        "MessageContext cannot be null!");
        }
        if (messageCxr.getMessage() == null ) 
        {
            throw new IllegalArgumentException("Message object within the "
                + "MessageContext parameter cannot be null!");
        }
        Message message = messageCxr.getMessage();

        VirtualData content = message.getContent();
        
        // With no content there is nothing to parse, so the message passes through unchanged as a
        // one-element result.
        if (content == null)
            return new MessageContext[] { messageCxr };

        // Rewinding the read marker to 0 makes the parser start at the first byte even if an
        // earlier action already read this content.
        content.setReadPosMarker(0L);
        InputStream inputStream = new VirtualDataInputStream(content);
        
        // createParser is a protected hook, so a subclass can supply another Parser while reusing
        // the rest of the flow.
        Parser parser = createParser();
        
        try 
        {
            // The map is expected to use "To", "From" and "Payload" as special keys; every other
            // key is copied as plain metadata in populateRootContext.
            Map metadata = parser.parse(inputStream);

            return createPayloadMessages(messageCxr, metadata);
            
        }
        catch(UnableToParseException ex) 
        {
            // Logged only at debug level and then rethrown, so the decision whether this failure
            // matters is left to the caller.
            logger.debug("Failed to parse the message as a " + 
                    "MessageMetadataDocument.  This can be OK if " +
                    "the configuration attempts multiple parsers." + 
                     message.getCoreId(), ex);
            throw new ActionException(
                    "Failed to parse the message as a " + 
                    "MessageMetadataDocument", 
                    ex);
        }
        catch(IOException ex) 
        {
            throw new ActionException(
                    "IOException encountered while processing the " +
                    "MessageMetadataDocument", ex);
        }
        catch(MessageMetadataDocumentException ex) 
        {
            throw new ActionException(
                    "MessageMetadataDocumentException encountered while " +
                    "processing the MessageMetadataDocument", ex);

        }
        catch(ResubmitParseMetadataDocActionException ex) 
        {
            // Raised from getOriginalBackupLocation when a resubmitted payload has no matching
            // original message or no backup file name.
            throw new ActionException(
                    "ResubmitParseMetadataDocActionException encountered " +
                    "while processing the MessageMetadataDocument for a " +
                    "resubmit.", ex);
        }
    }

    /**
     * Returns a fresh parser on each doAction call, so no parser state is shared between messages.
     */
    protected Parser createParser() 
    {
        return (Parser)new GenericMetadataDocumentParser();
    }
    
    /**
     * A null map yields only the original context with nothing changed. Otherwise the root is
     * populated first, so the message handed to createPayloads, which every payload copy is
     * derived from, already carries its routing ids and metadata.
     */
    private MessageContext[] createPayloadMessages(MessageContext messageCxr,
            Map metaDataMap)
    		throws IOException, 
                    ActionException, 
                    MessageMetadataDocumentException, 
                    ResubmitParseMetadataDocActionException 
    {
        LinkedList<Message> payloadMessages = null;
        
        if (metaDataMap == null) 
        {   
            logger.info("Parsing MessageMetadataDocument failed, metada = " + 
                        "null");
            return new MessageContext[] { messageCxr };
        }

        // populateRootContext returns the same context it receives, so this reassignment does not
        // switch to a different message.
        messageCxr = this.populateRootContext(messageCxr, metaDataMap);
        
        payloadMessages = 
            this.createPayloads(messageCxr.getMessage(), metaDataMap);
        return createMessageContexts(messageCxr, payloadMessages);
    }

    /**
     * Populates the attributes for the message object.  
     */
    protected MessageContext populateRootContext(MessageContext messageCxr,
        Map metadata) throws ActionException
    {
        // One PartyManager is obtained and shared by both the receiver and the sender lookup.
        PartyManager partyManager = PartyManagerFactory.getPartyManager();

        setToParty(partyManager, messageCxr.getMessage(), metadata);
        
        setFromParty(partyManager, messageCxr.getMessage(), metadata);
        
        // Keys are cast to String, so a non-String key would raise ClassCastException. Values are
        // stringified with "" + value, so a null value is stored as the text "null" and an Integer
        // 5 as "5".
        for (Object o : metadata.keySet())
        {
        	String key = (String) o;
            if(    !key.equals("From")
                && !key.equals("To") 
                && !key.equals("Payload") )
            {
                messageCxr.getMessage().
                    setMetadata(key, ("" + metadata.get(key)));
            }
        }
        return messageCxr;
    }
    
    /**
     * The receiver routing id is set even when the lookup fails or finds no party; the party id
     * and "ReceiverPartyName" are set only when a party is found. A non-String "To" value would
     * fail the cast.
     */
    protected void setToParty(PartyManager partyManager, Message message, 
                              Map metadata) 
    {  
        RoutingId receiverRoutingId = 
            new RoutingId(null, (String)metadata.get("To"));
        
        message.setReceiverRoutingId(receiverRoutingId);

        try 
        {
            Party receiver = 
                partyManager.getPartyByRoutingId(receiverRoutingId);
            
            if (receiver != null)
            {
                message.setReceiverPartyId(receiver.getId());
                message.setMetadata("ReceiverPartyName",
                                     receiver.getPartyName());
            }
        }
        catch(PartyManagerException ex)
        {
            // A lookup failure is only logged, so processing continues without a receiver party
            // id.
            logger.warn("Failed to look up receiver party for routing id "
                + metadata.get("To"), ex);
        }
    }

    /**
     * Mirrors setToParty for the sender: the routing id is always set from "From", while the party
     * id and "SenderPartyName" depend on a successful lookup.
     */
    protected void setFromParty(PartyManager partyManager, Message message, 
                                Map metadata) 
    {  
        RoutingId senderRoutingId = 
            new RoutingId(null, (String)metadata.get("From"));
        
        message.setSenderRoutingId(senderRoutingId);

        try 
        {
            Party sender = 
                partyManager.getPartyByRoutingId(senderRoutingId);
            
            if (sender != null)
            {
                message.setSenderPartyId(sender.getId());
                message.setMetadata("SenderPartyName", sender.getPartyName());
            }
        }
        catch(PartyManagerException ex)
        {
            logger.warn("Failed to look up sender party for routing id "
                + metadata.get("From"), ex);
        }
    }
    
    /**
     * The array holds one slot more than there are payloads. For example, 3 payload messages give
     * a length of 4, with the root at index 0 and the payloads at 1 to 3 in list order.
     */
    private MessageContext[] createMessageContexts(MessageContext messageCxr, 
                                            LinkedList<Message> payloadMessages) 
    {
    	MessageContext[] contexts = new MessageContext[payloadMessages.size() + 1];
    	contexts[0] = messageCxr;
    	
    	Iterator<Message>  it = payloadMessages.iterator();
    	int i = 1;
    	
    	while (it.hasNext())
    	{
    		Message payload = it.next();
    		contexts[i++] = new MessageContext(payload);
    	}
    	
    	return contexts;
    }
    
    /**
     * With no "Payload" entry or an empty collection, no transaction is opened, no PayloadCount is
     * set and no removal is scheduled, and an empty list is returned.
     */
    private LinkedList<Message> createPayloads(Message message, Map metaDataMap) 
    		throws IOException, 
                   MessageMetadataDocumentException, 
                   ResubmitParseMetadataDocActionException 
    {
        LinkedList<Message> payloads = new LinkedList<Message>();
        
        Message payloadMsg;
        String consumptionFilename;
        
        // Unchecked cast: the collection's elements are used as Payload objects, so any other
        // element type fails at iteration.
        Collection<Payload> mmdPayloads = (Collection)metaDataMap.get("Payload");

        if ( (mmdPayloads != null) && (mmdPayloads.size() > 0) )
        {
            // Counts the payloads listed in the document, not the messages created. For example, 3
            // listed with 1 missing file gives "3" while only 2 payload messages exist.
            message.setMetadata("PayloadCount", 
                                 Integer.toString(mmdPayloads.size()));
            
            // grab the entity manager
            EntityManager manager = PersistenceUtil.currentEntityManager();
            
            // Built before the transaction begins; it is empty for a message that is not a
            // resubmit.
            HashMap<String, Message> originalPayloadMessages =
                getOriginalPayloadMessages(message);
            
            // Determine if any files are missing
            manager.getTransaction().begin();
            // The flag lets the finally block roll back only when commit was never reached, for
            // example when a resubmit lookup throws midway through the loop.
            boolean committed = false;
            try
            {
            StringBuilder invalidPathsToPayloads = new StringBuilder("");
            Boolean payloadNotFound = new Boolean(false);
            for (Payload payload : mmdPayloads)
            {
                // Computed before the resubmit rewrite below, so the name comes from the
                // document's own location and location type, not from the backup path.
                consumptionFilename = getConsumptionFilename(payload);
     
                //If resubmit, set the location to be the original msgs backup 
                //file location with local filepath loc type.

                if (isResubmitted(message)) 
                {
                    // Throws if no original payload message or backup name exists, which leaves
                    // the transaction uncommitted and triggers the rollback in finally.
                    payload.setLocation(getOriginalBackupLocation(
                                originalPayloadMessages, payload.getId()));
                    payload.setLocationType(LocationType.FILE_PATH_TYPE);
                }
                // A null payload means its content has not been loaded yet and must be read from
                // its location.
                if (payload.getPayload() == null) 
                {
                    // The existence test applies to file paths. ANY_URI_TYPE payloads skip it and
                    // go straight to setPayload.
                    File temp = new File(payload.getLocation());
                    // only a file path is looked up here; setPayload opens a URI location itself
                    if (temp.exists() || payload.getLocationType().equals(LocationType.ANY_URI_TYPE))
                    {
                        // setPayload loads the content from the location before createPayload
                        // reads it for the content type and message content.
                        payload.setPayload();
                        payloadMsg = 
                            createPayload(
                                message, consumptionFilename, payload, true);  
                        manager.persist(payloadMsg);
                        payloads.add(payloadMsg);
                    }
                    else
                    {
                        // Missing files are collected instead of failing at once, so one reject
                        // reason can list every bad path, for example "Payload(s) path invalid:
                        // /in/a.xml; /in/b.xml; ".
                        payloadNotFound = true;
                        invalidPathsToPayloads.append(payload.getLocation() + "; ");
                    }
                }
                else 
                {
                    payloadMsg = 
                        createPayload(message, consumptionFilename, payload, true);  
                    manager.persist(payloadMsg);
                    payloads.add(payloadMsg);
                }
            }
            if (payloadNotFound)
            {
                // The root and every payload message created so far get the same reject reason;
                // the created payloads stay persisted and are still returned.
                message.reject("Payload(s) path invalid: " + invalidPathsToPayloads.toString());
                for (Message m : payloads)
                {
                    m.reject("Payload(s) path invalid: " + invalidPathsToPayloads.toString());
                }
            }
            
            if (payloads.size() > 0) 
            {
                // The parent state is set only when at least one payload message was created.
                message.setParentMessageState(payloads);
            }
            // Do not re-remove the payload files after resubmit, if it was 
            // done the first time.
            if (!isResubmitted(message))
                this.addRemovePayloadsPostTransactionAction(mmdPayloads);
            
            // The removal action for payload files is registered before this commit.
            manager.getTransaction().commit();
            committed = true;
            }
            finally
            {
                // Rolls back only a transaction that is still active and was not committed.
                if (!committed && manager.getTransaction().isActive())
                    manager.getTransaction().rollback();
            }
        }
        
        // Payload messages are returned in the document's payload order, minus any whose file was
        // missing.
        return payloads;
    }

    /**
     * Does lookup for original message being resubmited and returns the
     * backupfile name location for it.
     *
     */
    private String getOriginalBackupLocation(
        HashMap<String, Message> originalPayloadMessages, 
        String payloadId) 
    		throws ResubmitParseMetadataDocActionException
    {
        String backupFileName;
        // The key is the payload id from the document, matched against the "PayloadId" metadata of
        // the original message's children.
        Message oldMessage = originalPayloadMessages.get(payloadId);
        if (oldMessage == null)
            throw new ResubmitParseMetadataDocActionException(
                "Cannot locate previous message with PayloadId of " +  
                payloadId);
        
        // The location used for the resubmit is the backup file name recorded in the original
        // payload's "Consumed" state.
        backupFileName = 
            oldMessage.getState("Consumed").getBackupFilename();
        
        if (backupFileName == null)
            throw new ResubmitParseMetadataDocActionException(
                "No backup file name given for previous message with with " +
                "PayloadId of " + 
                payloadId);

        return backupFileName;
    }

    /**
     * Retrns true if the current message is a resubmit.
     *
     */
    private boolean isResubmitted(Message message) 
    {
        // Only the presence of a "Resubmitted" state decides; its contents are not checked here.
        return (message.getState("Resubmitted") != null);
    }

    /**
     * Returns map of all original messages being resubmited and put keyed by
     * the payloadId.
     *
     */
    private HashMap<String, Message> getOriginalPayloadMessages(Message 
                                                                  message) 
    {
        // An empty map comes back for a non-resubmit, for a resubmit without an originating
        // message, and for an original that is not a parent. In the last two cases each payload
        // lookup in getOriginalBackupLocation then throws.
        HashMap<String, Message> originalPayloads =	
                         new HashMap<String, Message>();
        if (!isResubmitted(message))
            return originalPayloads;
        
        ResubmittedMessageState state = 
         (ResubmittedMessageState)(message.getState("Resubmitted"));
         
        Message originalMessage = state.getResubmittingMessage();
        if (originalMessage == null)
            return originalPayloads;

        ParentMessageState parentMessageState =
            (ParentMessageState)originalMessage.getState("Parent");
       
        if (parentMessageState == null)
        {
            logger.warn("OriginalMessage " + 
                originalMessage.getCoreId() + 
                " is not a parent message.");
            return  originalPayloads;
        }
        
        Collection<Message> children = 
            parentMessageState.getChildren();
            
        for ( Message payload : children )
        {
            // On a duplicate PayloadId the later child replaces the earlier one in the map after
            // the warning.
            if (originalPayloads.containsKey(payload.getMetadata("PayloadId")))
            {
                logger.warn("MMD contains duplicate Payload id attributes " + 
                    payload.getCoreId());
            }
            originalPayloads.put(payload.getMetadata("PayloadId"), payload);
        }
        return originalPayloads;
    }

    /**
     * Both callers in this class pass copy as true, so each payload becomes a new message derived
     * from the root through createFrom(false) and is marked consumed. With false, the root itself
     * would be filled in and not marked consumed.
     */
    private Message createPayload(Message message, String consumptionFilename, 
                                  Payload payload, boolean copy) 
    		throws IOException 
    {
        Message payloadMsg = message;
        if (copy) 
        {
            payloadMsg = message.createFrom(false);
        }
        payloadMsg.setMetadata("PayloadId", payload.getId());
        payloadMsg.setMetadata("packagingLocation", payload.getPackagingLocation());
        payloadMsg.setMetadata("PayloadLocation", payload.getLocation());
        
        String locationType = payload.getLocationType().getValue();
        payloadMsg.setMetadata("PayloadLocationType", locationType);
        payloadMsg.setMetadata("PayloadMimeContentId", 
                                payload.getMimeContentId());
        
        // Uses the document's MIME type if given, otherwise detects one from the loaded content,
        // so the payload content must already be loaded here.
        String contentType = this.getContentType(payload, payload.getPayload());
        payloadMsg.setContentMimeType(contentType);
        payloadMsg.setMetadata("PayloadMimeContentType", contentType);
        ContentTransferEncodingType encType = 
            payload.getMimeContentTransferEncodingType();
        
        // The transfer encoding metadata is written only when the document declares one.
        if (encType != null) {
            payloadMsg.setMetadata("PayloadMimeContentTransferEncoding", encType.getValue());
        }
        payloadMsg.setContent(payload.getPayload());
        payloadMsg.setConsumptionFilename(consumptionFilename);
        if (copy) 
        {
            // Only a derived copy is moved to the consumed state; a root filled in place keeps its
            // own state.
            payloadMsg.setConsumedState();
        }
        return payloadMsg;
    }
    
    private void addRemovePayloadsPostTransactionAction(
                    Collection<Payload> mmdPayloads) 
    {
        // add the post transaction action to remove the payload files
        // from the mmd Document.  Need to do it after the transaction 
        // completes.
        List<String> filesToRemove = new ArrayList<String>();
        Payload payload; 
        URL url;
        for (Object mmdPayload : mmdPayloads)
        {
            payload = (Payload)mmdPayload;
            if (payload.getRemovePayloadAfterProcessing()) 
            {
                if 
                (   payload.getLocationType().equals(
                    LocationType.FILE_PATH_TYPE) 
                )
                {
                    filesToRemove.add(payload.getLocation());
                }
                else if 
                (   payload.getLocationType().equals(
                    LocationType.ANY_URI_TYPE) 
                    && 
                    (  payload.getLocation().startsWith("file://") 
                    || payload.getLocation().startsWith("FILE://")) 
                )
                {
                    try {
                        url = new URL(payload.getLocation());
                        filesToRemove.add(url.getPath());
                    } 
                    catch (MalformedURLException e) 
                    {
                        // A malformed URL is logged and that payload is left out of the removal
                        // list; the others are still collected.
                        logger.info("Malformed URL error. " + 
                        		    payload.getLocation() + 
                        		    " of payload with id " +
                        		    payload.getId() + 
                        		    " cannot be read.");
                    }
                } 
                else
                {
                    logger.warn(
                        "Payloads with file location type 'xs:anyURI' " + 
                        "and file location " + payload.getLocation() +
                        " is not to be removed. Only payloads wit " +
                        "location type 'xs:anyURI' and file locations " + 
                        "starting with 'file://' are to be removed. " +
                        "Potentially remove the RemovePayloadAfterProcessing " +
                        "from such payloads.");
                }
            }
        }
        // The action is registered even when the list is empty.
        EntityManager manager = PersistenceUtil.currentEntityManager();
        PersistenceUtil.registerTransactionAction(
            manager, new RemovePayloadsPostTransactionAction(filesToRemove));
    }
    
    /**
     * A null, empty or blank declared type falls back to AutoRec detection on the content.
     */
    private String getContentType(Payload payload, VirtualData content) 
    {
        String contentType = payload.getMimeContentType();
        if (StringUtil.isNullEmptyOrBlank(contentType))
        {
            AutoRec autoRec = new AutoRec();
            contentType = autoRec.determineMimeType(content);
        }
        
        return contentType;
    }
    
    /**
     * This is the file that will be used when the payload is written out to the
     * filesystem as the attached file.
     * 
     */
    private String getConsumptionFilename(Payload payload) 
    {
        // Returns only the last path segment, so "/in/orders/po1.xml" yields "po1.xml". A null
        // type value is treated like a file path; any other type, such as a URI payload, gets no
        // consumption filename.
        String locationType = payload.getLocationType().getValue();
        if (locationType == null) 
        {
          return new File(payload.getLocation()).getName();
        } 
        else if 
        (   LocationType.getLocationType(locationType).equals(
            LocationType.FILE_PATH_TYPE) 
        )
        {
          return new File(payload.getLocation()).getName();
        }
        
        return null;
    }

    /**
     * Creates a new instance and lets copyInto transfer state; since this class has no fields of
     * its own, copyInto only delegates to Action.
     */
    public Object copy() {
        Object theCopy = new ParseGenericMetadataDocAction();
        copyInto(theCopy);
        return theCopy;
    }

    public void copyInto(Object destination) {
        super.copyInto(destination);
    }
    
    //
    // OpenJPA enhancer
    //
    
    static Class actionClass;
    
    /**
     * Cached Class object for this type, filled lazily by the static registration block.
     */
    static Class parseGenericMetadataDocActionClass;

	/**
	 * Reports to OpenJPA which version of the PersistenceCapable contract these methods follow.
	 */
	public int pcGetEnhancementContractVersion() {
		return 2;
	}
	/**
	 * A missing class is rethrown as NoClassDefFoundError, an Error, since the calls happen during
	 * static initialisation.
	 */
	static Class loadClass(String name) {
	    try {
	        return Class.forName(name);
	    } catch (ClassNotFoundException e) {
	        throw new NoClassDefFoundError(e.getMessage());
	    } 
	}
	/**
	 * Empty metadata arrays: OpenJPA is told this class declares no managed fields.
	 */
	private static String[] pcFieldNames = 
	{
	};
	private static Class[] pcFieldTypes = 
	{
	};
	private static byte[] pcFieldFlags = 
	{
	};
	/**
	 * The persistent superclass handed to PCRegistry, loaded once by name and cached in
	 * actionClass.
	 */
	private static Class pcPCSuperclass = (actionClass != null) 
		? actionClass : 
			(actionClass = loadClass("com.elronor.collaboration." 
			+ "rules.actions.Action"));

	static {
	       // Runs at class initialisation and registers this type with OpenJPA, passing a
	       // prototype instance that OpenJPA can call pcNewInstance on.
	       PCRegistry.register((parseGenericMetadataDocActionClass != null) 
	               ? parseGenericMetadataDocActionClass : 
	               (parseGenericMetadataDocActionClass = 
	                   loadClass(
	                       "com.elronor.collaboration.rules.actions." 
	                       + "ParseGenericMetadataDocAction")), 
	                       pcFieldNames, pcFieldTypes, pcFieldFlags, 
	                       pcPCSuperclass, "ParseGenericMetadataDocAction", 
	                       new ParseGenericMetadataDocAction());
	}
	/**
	 * No fields of its own to clear, so only Action's fields are reset.
	 */
	protected void pcClearFields() 
	{
		super.pcClearFields();
	}
    /**
     * Creates an instance bound to the given state manager; pcSetVersionInit clears fields first,
     * and the key fields are then filled from the object id.
     */
    public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object
    		oid, boolean pcSetVersionInit) 
    {
		ParseGenericMetadataDocAction result = new ParseGenericMetadataDocAction();
		if (pcSetVersionInit) 
		{
			result.pcClearFields();
		}
		result.pcStateManager = pcStateManager;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}
	/**
	 * Same as the other pcNewInstance, but without an object id, so no key fields are copied.
	 */
	public PersistenceCapable pcNewInstance(StateManager pcStateManager, 
			                                boolean pcSetVersionInit) 
	{
		ParseGenericMetadataDocAction result = 
			new ParseGenericMetadataDocAction();
		if (pcSetVersionInit) 
		{
			result.pcClearFields();
		}
		result.pcStateManager = pcStateManager;
		return result;
	}
	/**
	 * Field indices below this count belong to Action; this class adds none, so any index at or
	 * above it is invalid.
	 */
	private static int pcInheritedFieldCount = 
		Action.pcGetManagedFieldCount();

    protected static int pcGetManagedFieldCount() 
    {
		return 0 + Action.pcGetManagedFieldCount();
	}

    public void pcReplaceField(int pcFieldIndex) 
    {
		// For example, if Action manages 5 fields, indices 0 to 4 are delegated and index 5 throws
		// IllegalArgumentException.
		if (pcFieldIndex - pcInheritedFieldCount < 0) 
		{
			super.pcReplaceField(pcFieldIndex);
			return;
		}
		throw new IllegalArgumentException();
	}
	public void pcReplaceFields(int[] pcFields) 
	{
		for (int i = 0; i < pcFields.length; i++) 
		{
			pcReplaceField(pcFields[i]);
		}
	}
	public void pcProvideField(int pcFieldIndex) {
		if (pcFieldIndex - pcInheritedFieldCount < 0) {
			super.pcProvideField(pcFieldIndex);
			return;
		}
		throw new IllegalArgumentException();
	}
	public void pcProvideFields(int[] pcFields) {
		for (int i = 0; i < pcFields.length; i++) {
			pcProvideField(pcFields[i]);
		}
	}
	protected void pcCopyField(ParseGenericMetadataDocAction
			that, int pcFieldIndex) {
		if (pcFieldIndex - pcInheritedFieldCount < 0) {
			super.pcCopyField(that, pcFieldIndex);
			return;
		}
		throw new IllegalArgumentException();
	}
	public void pcCopyFields(Object that, int[] pcFields) {
		// Both objects must share the same state manager, and that manager must not be null,
		// before any field is copied.
		if (((ParseGenericMetadataDocAction) that).pcStateManager != this.pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < pcFields.length; i++) {
			pcCopyField(((ParseGenericMetadataDocAction) that),
					pcFields[i]);
		}
	}

    /**
     * Transient, so it is not written by default Java serialization.
     */
    transient protected boolean pcVersionInit;

	/**
	 * Reads in the order writeExternal writes: unmanaged data, detached state, state manager, then
	 * id, version and update timestamp.
	 */
	public void readExternal(ObjectInput pcIn) throws IOException,
		ClassNotFoundException {
		pcReadUnmanaged(pcIn);
		pcSetDetachedState(pcIn.readObject());
		pcReplaceStateManager((StateManager) pcIn.readObject());
		jpaId = pcIn.readLong();
		jpaVersion = pcIn.readInt();
		updateTimestamp = pcIn.readLong();
	}
	protected void pcReadUnmanaged(ObjectInput pcIn) throws IOException,
			ClassNotFoundException {
		super.pcReadUnmanaged(pcIn);
	}
	public void writeExternal(ObjectOutput pcOut) throws IOException {
		pcWriteUnmanaged(pcOut);
		// When the state manager handles the detached write and returns true, the id, version and
		// timestamp are not written here.
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(pcOut))
				return;
		} else {
			// Without a state manager, the detached state is written followed by a null
			// placeholder where readExternal expects the state manager.
			pcOut.writeObject(pcGetDetachedState());
			pcOut.writeObject(null);
		}
		pcOut.writeLong(jpaId);
		pcOut.writeInt(jpaVersion);
		pcOut.writeLong(updateTimestamp);
	}
	protected void pcWriteUnmanaged(ObjectOutput pcOut) throws IOException {
		super.pcWriteUnmanaged(pcOut);
	}
}
