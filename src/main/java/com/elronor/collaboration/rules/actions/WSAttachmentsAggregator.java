package com.elronor.collaboration.rules.actions;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.ChildMessageState;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Metadata;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.tradingengine.transport.TransportClient;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.filesystem.FileSystemClient;
import com.elronor.tradingengine.transport.filesystem.FileSystemClientFactory;
import com.elronor.tradingengine.transport.filesystem.FileSystemClientSettings;
import com.elronor.tradingengine.transport.filesystem.FileSystemMessage;
import com.elronor.util.file.FileRegistryHelper;
import com.elronor.util.file.FileUtil;
import com.elronor.webservices.protocols.ws2.util.Util;

import java.io.Externalizable;
import java.io.File;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Aggregates web services and AS4 parent and child messages in order for them to move through the interchange together.
 * <p>
 * For a child message, the routing ids of the parent are copied onto the child and the child is set to the actioned
 * state so that it goes no further through the interchange.
 * For a parent message, the payload of each child is stored on the interchange shared filesystem, the metadata on the
 * parent message is updated to reference those payloads, and the children are aggregated on the parent via an
 * AggregatedMessageState.
 * </p>
 * For outbound responses to web services or AS4 messages, the delivery exchange point is set to an exchange point
 * of the matching protocol when the receiver's default exchange point is of another protocol.
 */

@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DMI_NONSERIALIZABLE_OBJECT_WRITTEN", justification = "false findbugs alerts for 'writeExternal()'")
public class WSAttachmentsAggregator extends Action implements PersistenceCapable, Externalizable {

    /**
	 * Relative directory for received attachments
	 */
    private static final String RECEIVED_ATTACHMENTS_DIR = "attachments" + File.separator + "received";

	/**
	 * FileSystemClientSettings used for queuing up the generated file system message
	 */
	FileSystemClientSettings settings;

	//members and methods for openjpa
	private static int pcInheritedFieldCount = Action.pcGetManagedFieldCount();
	private static java.lang.String[] pcFieldNames = new java.lang.String[0];
	private static java.lang.Class[] pcFieldTypes = new java.lang.Class[0];
	private static byte[] pcFieldFlags = new byte[0];
	/**
	 * actionClass is still null when this runs, since its declaration comes later. It has no
	 * initializer, so the class loaded here is kept. Adding "= null" to it would reset it.
	 */
	private static java.lang.Class pcPCSuperclass = com.elronor.collaboration.rules.actions.WSAttachmentsAggregator.actionClass != null ? com.elronor.collaboration.rules.actions.WSAttachmentsAggregator.actionClass : (com.elronor.collaboration.rules.actions.WSAttachmentsAggregator.actionClass = pcLoadClass("com.elronor.collaboration.rules.actions.Action"));
	protected transient boolean pcVersionInit;
	
    /**
     * Default no-argument constructor for BeanUtils & JPA
     */
    public WSAttachmentsAggregator() {
        super();
        initFileSystemClientSettings();
    }
    
	/**
	 * Action Implementation
	 * <p>
	 * <ul>
	 * <li>Examines the message to see if the message contains attachments that need to be aggregated together</li>
	 * 	<ul>
	 * 		<li>If this is a synchronous receipt response message then the delivery exchange point is re-set.</li>
	 * 		<li>if this is a parent message, the attached child messages are aggragated onto the metadata of the parent message 
	 * 		as a AggregatedMessageState. This message is allowed to continue down normal interchange workflow processing</li>
	 * 		<li>For a child message, the parent message metadata is added to the child, followed by setting the child message to Actioned
	 * 			state so that it moves no farther through the interchange by not returning a child message context to Rule Engine</li>
	 * 		<li>For all other types of messages, the message will traverse the interchange as normal message processing.</li>
	 *  </ul>
     * </ul>
     * </p>
     * 
	 * @param context The MessageContext to analyze.  Cannot be null.
     * @return The message contexts that continue through the interchange
     */
    protected MessageContext[] doAction(MessageContext context) throws ActionException {
    	MessageContext returnValues[] = null;
    	// When messaging profiles are disabled, the context is returned unchanged before the null
    	// checks below, so those checks only apply to messaging-profile interchanges.
    	if (!isB2Bi()) return (new MessageContext[] { context });
    	
		if(context == null) {
			// No Message provided!
			throw new IllegalArgumentException("MessageContext cannot be null!");
		}
		if(context.getMessage() == null) {
			// No Message provided!
			throw new IllegalArgumentException("Message object within the MessageContext parameter cannot be null!");
		}
		
		// The exchange point is set for every message here, rejected or not, before any
		// aggregation check runs.
		Message currentMessage = context.getMessage();
		if (logger.isDebugEnabled()) {
			logger.debug("WSAttachmentsAggregator doAction examining Message " + context.getMessage().getCoreId());
		}
     
        // set up the WS synchronous exchange point
    	setWSSynchronousExchangePoint(currentMessage);

		// aggregate the attachments, if not rejected message
		if( !(currentMessage.isRejected()) && shouldAggregateAttachments(currentMessage) ) {
			// A message that is both a child and a parent is handled as a child, since this test
			// comes first.
			if(currentMessage.isChild()) {
				// if it's a child, just pass it through after ensuring the routing
				returnValues = handleChildMessage(context);
			} else if (isParentMessage(currentMessage)) {
				//if its a parent, see if we need to group payloads for B2Bi message or other attachments, then pass it to the engine
				returnValues = handleParentMessage(context);
			}
		}
		// Still null when the message is rejected, needs no aggregation, or is neither child nor
		// parent. A child gets an empty, non-null array, so it skips this and does not continue.
		if (returnValues == null) {
			// otherwise, return the context to pass it onto the engine
			if (logger.isDebugEnabled()) {
				logger.debug("Message " + context.getMessage().getCoreId() + " to go through normal interchange processing");
			}
			returnValues = new MessageContext[] { context };
		}
		return returnValues;
	}

	/**
	 * If the message is the response to a synchronous web services or AS4 flow,
	 * set the delivery exchange point to an exchange point of that protocol
	 * @param msg the message to examine
	 */
	private void setWSSynchronousExchangePoint(final Message msg) {
		// All three conditions must hold: outbound direction, a non-blank parent core id and a
		// non-empty connection id.
		String parentMessageCoreId = msg.getMetadata("ChildToMessageCoreId");
        String partnerConnCoreId = msg.getMetadata("ConnectionId");
		if("Outbound".equals(msg.getDirection())
			&& 	!(StringUtil.isNullEmptyOrBlank(parentMessageCoreId)) 
			&& !(StringUtil.isNullOrEmpty(partnerConnCoreId))) {
			String messageBusinessProtocolType = null;
			// If the parent cannot be found, or its protocol is neither webservices nor AS4, the
			// delivery exchange point is left as it is.
			Message parentMessage = Message.getInstanceCoreId(parentMessageCoreId);
			if (parentMessage != null) {
				messageBusinessProtocolType = parentMessage.getMetadata("BusinessProtocol");
				if ("webservices".equals(messageBusinessProtocolType)) {
					setReceiverDeliverExchangeId("webservices", msg);
				}
				else if ("AS4".equals(messageBusinessProtocolType)) {
					setReceiverDeliverExchangeId("AS4", msg);
				}
			}
		}
	}

	private void setReceiverDeliverExchangeId(final String businessProtocolType, final Message msg) {
		BusinessProtocol businessProtocol = null;
		// Only acts when the receiver's default protocol differs from the parent's.
		// DeliveryExchangeId is set only if the receiver has an enabled protocol of that type.
		if (!businessProtocolType.equals(msg.getReceiverParty().getDefaultBusinessProtocol().getType())) {
			businessProtocol = msg.getReceiverParty().getFirstEnabledBusinessProtocol(businessProtocolType);
			if (null != businessProtocol) {
				msg.setMetadata("DeliveryExchangeId", businessProtocol.getExchangePoint().getObjectIdAsString());
				if (logger.isDebugEnabled()) {
					logger.debug(businessProtocolType + " flow - default exchange point is not a web services exchange point.  " +
					    "Picking first available web services exchange point");
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debug("No valid " + businessProtocolType + " exchange point is available. " +
						"Using current configured default exchange point");
			}
		}
	}

	/**
	 * Handle the parent message. Aggregate the chid attachment messages on the parent metadata if present.
	 * @param context the context of the parent message
	 * @return the context of the parent message
	 */
	private MessageContext[] handleParentMessage(MessageContext context) {
		
		if (logger.isDebugEnabled()) {
			logger.debug("Handle parent Message " + context.getMessage().getCoreId());
		}
		
		MessageContext returnValues[] = null;
		
		// Parent state is read again here, even though isParentMessage already found it.
		ParentMessageState parentState = (ParentMessageState) context.getMessage().getState("Parent");
		
		if(parentState == null) {
			returnValues = new MessageContext[] { context };
		} else {
			List<Message> children = parentState.getChildren();
			// With no children, the parent passes on unchanged and gets no aggregated state.
			if (children != null && children.size() != 0) {				
				// Pre-incremented at each successful store, so metadata keys start at 1. A child
				// that fails with a TransportException takes no index, so the indices stay
				// contiguous. Example: 3 children with the second failing give keys _1 and _2.
				int numAttachments = 0;
				// For each child, copy the attachment to the shared directory location
				for (Message child : children) {
					try {
						if (logger.isDebugEnabled()) {
							logger.debug("Store child Message " + child.getCoreId() + " on shared directory");
						}

						// A new client is built for each child, and the hour directory is worked
						// out again each time. Children of one parent can therefore land in
						// different hour directories if the hour changes during the loop.
						TransportClient client = connect();
						FileSystemMessage message =	storePayloadOnSharedDir(client, child);
						
						//write payload information to the metadata of the parent message
						//the integrator will do all the shuffling of payload files
						setPayloadMetadataForIntegrator(context.getMessage(), child, ++numAttachments, message);
					}
					catch(TransportException te) {
						logger.error("Error storing Message " + child
								+ " to shared directory for Integrator", te);
					}
				} //end for each child
				// Now that all the child messages are stored onto the shared directory, set the AggregatedMessageState
				//and metadata properties on the parent.
				if (numAttachments > 0) {
					// Counts only stored children and is omitted if none were stored. The
					// aggregated state below still receives the full child list, failures
					// included.
					context.getMessage().setMetadata("wsNumberOfAttachments", Integer.toString(numAttachments));
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Set AggregatedState on parent Message " + context.getMessage().getCoreId());
				}
				context.getMessage().setAggregatedMessageState(children);
				returnValues = new MessageContext[] { context };
			}
			else {
				returnValues = new MessageContext[] { context };
			}
		} //end if we have a ParentMessageState
		
		return returnValues;
	}

	/**
	 * For a child message, the parent message metadata is added to the child, followed by setting the child message to Actioned
	 * state so that it moves no farther through the interchange by not returning a child message context to Rule Engine
	 * @param context the context of the child message
	 * @return an empty array
	 */
	private MessageContext[] handleChildMessage(MessageContext context) {
		if (logger.isDebugEnabled()) {
			logger.debug("Handle child Message " + context.getMessage().getCoreId());
		}
		
		// Routing ids are taken from the parent so that the child carries the same routing as the
		// parent.
		ChildMessageState child = (ChildMessageState) context.getMessage().getState("Child");
		
		context.getMessage().setMetadata("ReceiverRoutingId", 
				child.getParent().getMetadata("ReceiverRoutingId"));
		context.getMessage().setMetadata("SenderRoutingId", 
				child.getParent().getMetadata("SenderRoutingId"));
		
		// Rules Engine action for child messages are terminal
		if (logger.isDebugEnabled()) {
			logger.debug("Set ActionedState on child Message " + context.getMessage().getCoreId());
		}
		context.getMessage().setActionedState();
		
		// An empty array means no context for this child goes back to the Rules Engine, so the
		// actioned state is final.
		return new MessageContext[0];
	}
	
	/**
	 * Initialize the FileSystemClientSettings 
	 */
	private void initFileSystemClientSettings() {
		settings = new FileSystemClientSettings();
		// The produced file keeps the name from generateAttachmentFilename. A second child with
		// the same core id and consumption filename overwrites the first.
		settings.setPreserveFilename(true);
		settings.setOverwriteIfDuplicate(true);
	}
	 
	/**
	 * Connect to the local interchange filesystem.
	 * @return connected transport client
	 */
	private TransportClient connect() throws TransportException {
		// The directory is created before the client is built, and the shared settings object is
		// pointed at it.
		File baseDirectory = ensureAttachmentsDirExists(generateAttachmentsDirectory());
		settings.setBaseDirectory(baseDirectory.getAbsolutePath());
		FileSystemClient client =
				FileSystemClientFactory.getInstance().createFilesystemClient(
						settings);
		client.connect();
		return client;
	}
		
    /**
	 * Worker method to store the attached child message data to the local
	 * interchange shared directory, from where it is picked up by the
	 * Integrator. The metadata of the child is stored along with its content.
	 * 
	 * @param client The FileSystemClient used to connect
	 * @param child  The child message to copy to the shared directory
	 * @return the produced file system message
	 * @throws TransportException if the message cannot be produced
	 */
	private FileSystemMessage storePayloadOnSharedDir(TransportClient client, Message child) throws TransportException {
		// Create a FileSystemMessage that will be produced to the shared directory
		FileSystemMessage message = new FileSystemMessage();
		
		// Set the metadata
		Iterator metas = child.getMetadataMap().iterator();
		// Every metadata entry of the child is copied onto the produced file message.
		while(metas.hasNext()) {
			Metadata meta = (Metadata) metas.next();
			message.setMetadata(meta.getName(), meta.getValue());
		}
		
		// Set the data
		message.setData(child.getContent());
		
		// Generate the filename
		String filename = generateAttachmentFilename(child);
		
		// Set the filename
		message.setFilename(filename);
		
		// Set the core identifier
		message.setCoreId(child.getCoreId());
		
		// Produce it
		((FileSystemClient) client).produce(message);
		
		// Record where the payload was produced
		child.setProductionFilename(filename);
		// Read after produce, so it records the path the client used for the stored file.
		child.setProductionUrl(message.getPath());
        
        return message;
	}
	
	/**
	 * Generate a filename for the message, including the core ID to guarantee 
	 * uniqueness and prevent filename collisions.  This is so the target filename 
	 * is guaranteed to remain unique.
	 * 
	 * @param msg  Message to extract the consumptionFilename from
	 * @return String including message's core ID plus the consumption filename
	 */
	private String generateAttachmentFilename(Message msg) {
		// The core id comes first to keep names unique. Example: core id "abc" with consumption
		// filename "invoice.xml" gives "abc_invoice.xml".
		StringBuilder filename = new StringBuilder();
		filename.append(msg.getCoreId());

		// Append on a filename if available
		String consumptionFilename = msg.getConsumptionFilename();
		// With no consumption filename, the name is the core id alone, with no underscore.
		if (consumptionFilename != null) {
			filename.append("_");
			filename.append(consumptionFilename);
		}
     	
		return filename.toString();
	}

	/**
	 * Copies the routing ids of the parent onto the child and adds metadata to the parent
	 * for the location of the payload for the integrator to pick up
	 * @param parent parent message containing attached message data
	 * @param child attached child message data
	 * @param numAttachments overall number of attached children
	 * @param childFile file where the data attachment is stored locally
	 */
	private void setPayloadMetadataForIntegrator(final Message parent, final Message child, int numAttachments, final FileSystemMessage childFile) {
    	
		child.setMetadata("ReceiverRoutingId", 
				parent.getMetadata("ReceiverRoutingId"));
		child.setMetadata("SenderRoutingId", 
				parent.getMetadata("SenderRoutingId"));
		
    	// Placeholders are used only when no file message is passed in.
    	String fileDir = (null == childFile) ? "DirectoryUndefined" : childFile.getPath();
    	String fileName = (null == childFile) ? "FilenameUndefined" : childFile.getFilename();
    	
    	String consumedFileName = child.getConsumptionFilename();
    	String attachmentName = (null == consumedFileName) ? "FilenameUndefined" : consumedFileName;
        
        //set the appropriate message metadata for the integrator to find the attachments:
        //the content type, the location of the payload on the interchange share, and the attachment name
        parent.setMetadata("wsAttachmentContentType_" + numAttachments, child.getContentMimeType());
        // The directory and filename are joined with the platform separator to give the location
        // the integrator reads.
        parent.setMetadata("wsAttachmentData_" + numAttachments, fileDir + File.separator + fileName);
        parent.setMetadata("wsAttachmentName_" + numAttachments, attachmentName);
	}	
	
	/**
	 * Generates the hourly destination directory for received attachments of the local node
	 * @return received attachments directory for the current hour
	 */
	private File generateAttachmentsDirectory() {
		
        // Create a calendar instance to produce the filename
        Calendar calendar = Calendar.getInstance();
        DecimalFormat twoPad = new DecimalFormat("00");
		File attachmentsDir = FileRegistryHelper.getInstance().getCommonDir();
		File receivedAttachmentsDir = new File(
			attachmentsDir.getAbsolutePath() + File.separator + RECEIVED_ATTACHMENTS_DIR + File.separator
			//add the local node id to this directory
			+ FileUtil.beautifyName(ClusterInfo.getInstance().getLocalNodeId().getName()));
		// Calendar.MONTH is zero-based, hence the +1. Example: 9 a.m. on 7 March gives
		// .../attachments/received/<node>/month03/d07/h09.
		File monthDir = new File(receivedAttachmentsDir, "month" + twoPad.format(calendar.get(Calendar.MONTH)+1));
		File dayDir = new File(monthDir, "d" + twoPad.format(calendar.get(Calendar.DAY_OF_MONTH)));
		return new File(dayDir, "h" + twoPad.format(calendar.get(Calendar.HOUR_OF_DAY)));		
	}

    /**
     * Secures the required directory.
     * 
     * @param fileDirectory directory to create if missing
     * 
     * @return directory that ensured to exist
     */
    private File ensureAttachmentsDirExists(File fileDirectory) {
        // Creation is skipped when the directory already exists.
        if (!fileDirectory.exists()) {
            createAttachmentsDir(fileDirectory);
        }

        return fileDirectory;
    }
	/**
	 * Check to see if normal interchange workflow is needed or whether special web services processing is needed.
	 * A message flagged to group payloads for B2Bi OR a synchronous web services or AS4 response is processed 
	 * differently than normal interchange processing
	 * @param msg Message to process
	 * @return boolean of whether this is a web services message with webservices pre-processing required
	 */
	private boolean shouldAggregateAttachments(final Message msg) {
		return (hasGroupPayloadsForB2BiMetadata(msg) 
				|| shouldAggregateWebServicesOrAS4Attachments(msg));
	}

	/**
     * Handle the creation of the attachments directory.
     * 
     * @param directory   directory to create
     * 
	 */
    private void createAttachmentsDir(File directory) {
    	if(logger.isDebugEnabled()) {
    		logger.debug("Creating backup directory: " + directory.getAbsolutePath());
    	}
        
        // The directory may have been created concurrently, so if it
        // was not made, check to see if it exists.
        if(directory.mkdirs()) {
        	return;
        } else if(directory.exists()) {
        	return;
        } else {
        	// Log the reason of the filesystem failure, if known
        	File parentDirectory = directory.getParentFile();
        	// The failure is logged only when the parent exists and is not writable. Other
        	// failures are not logged, and the caller goes on with the returned directory.
        	if(parentDirectory != null) {
		        if(parentDirectory.exists()) {
		        	// Check to see if it's writeable
		        	if(!parentDirectory.canWrite()) {
		        		logger.error("Unable to create directory for received attachment due to insufficient permissions: " + directory.getAbsolutePath());
		        	}
		        }
        	}

        }

    }
                
	/**
	 * checks to see if this is a B2Bi message to group the web services attachments onto parent metadata
	 * @param msg the message to examine
	 * @return boolean of GroupPayloadsForB2Bi metadata
	 */
	private boolean hasGroupPayloadsForB2BiMetadata(final Message msg) {
		// True only for "true" in any letter case. Null or any other value gives false.
		return Boolean.parseBoolean(msg.getMetadata("GroupPayloadsForB2Bi"));
	}
	
    /**
	 * Check to see if this is a web services or AS4 response message belonging to a B2Bi connection
	 * @param msg Message to process
	 * @return boolean of whether this is a web services message with webservices pre-processing required
	 */
	private boolean shouldAggregateWebServicesOrAS4Attachments(final Message msg) {
		// All of these must hold: the protocol is webservices or AS4, the message is a response,
		// and it has a non-blank B2Bi connection id.
		return ((isMessageForProtocol(msg, "webservices") || isMessageForProtocol(msg, "AS4"))
				&& Util.isResponseMessage(msg) 
				&& !StringUtil.isNullEmptyOrBlank(msg.getB2BiConnectionId()));	
	}

    /**
     * Checks to see if this message is a parent message or not
     * @param msg Message to examine if the state is that of the parent message or not
     * @return true if it is found to be the parent message
     */
     private boolean isParentMessage(final Message msg) {
         return null != msg.getState("Parent");
     }
     
	/**
	 * Check to see if the message is destined for the protocol indicated
	 * @param msg Message to examine regarding the destination protocol
	 * @param protocolType the protocol that the message is destined for
	 * @return true if the message is destined for that particular protocol
	 */
	private boolean isMessageForProtocol(final Message msg, final String protocolType) {
		String messageBusinessProtocolType = msg.getCurrentBusinessProtocol();
		// A null or blank current protocol never matches.
		return !StringUtil.isNullEmptyOrBlank(messageBusinessProtocolType)
				&& messageBusinessProtocolType.equals(protocolType);
	}

	/**
	 * Checks to see whether messaging profiles are enabled or not in the current interchange
	 * @return appropriate boolean
	 */
	private boolean isB2Bi() {
		return MessagingProfilesApi.areMessagingProfilesEnabled();
	}

	public FileSystemClientSettings getSettings() {
		return settings;
	}

	public void setSettings(FileSystemClientSettings settings) {
		this.settings = settings;
	}        
 
    /**
     * Creates a copy of this action
     */
	public java.lang.Object copy() {
		Object theCopy = new WSAttachmentsAggregator();
		this.copyInto(theCopy);
		return theCopy;
	}
	
	/**
	 * Copies the settings of this action into the given action
	 */
	public void copyInto(java.lang.Object theCopy) {
		if (theCopy == null) return;
		WSAttachmentsAggregator c = (WSAttachmentsAggregator) theCopy;
		// The same settings object is shared with the copy, so a base directory later set through
		// either one is seen by both.
		c.setSettings(settings);
		
		// Inherited settings are copied after this class's own.
		super.copyInto(theCopy);
		return;
	}

	// methods used to meet open jpa enhancement contract

    /**
     * Class logger.
     */
    private static final Logger logger = Logger.getLogger(WSAttachmentsAggregator.class.getName());
    
	/**
	 * Stub method for running under Open JPA
	 */
	public int pcGetEnhancementContractVersion() {
		return 2;
	}
	
	/**
	 * Loads a class by name for the open jpa enhancement contract
	 */
	static java.lang.Class actionClass;
	/**
	 * A missing class surfaces as NoClassDefFoundError, which is unchecked, so static
	 * initialisation fails instead of continuing.
	 */
	static java.lang.Class pcLoadClass(java.lang.String s) {
		try {
			return java.lang.Class.forName(s);
		} catch (java.lang.ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}

	static java.lang.Class aggregatorClass;
	
	static {
		pcFieldNames = new java.lang.String[] { };
		pcFieldTypes = new java.lang.Class[] { };
		pcFieldFlags = new byte[] { };
		// Registers this class with OpenJPA at class load time. It passes empty field arrays,
		// since this class adds no managed fields, and a prototype instance whose constructor
		// builds fresh settings.
		PCRegistry.register(com.elronor.collaboration.rules.actions.WSAttachmentsAggregator.aggregatorClass != null ? com.elronor.collaboration.rules.actions.WSAttachmentsAggregator.aggregatorClass : (com.elronor.collaboration.rules.actions.WSAttachmentsAggregator.aggregatorClass = pcLoadClass("com.elronor.collaboration.rules.actions.WSAttachmentsAggregator")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "WSAttachmentsAggregator", new com.elronor.collaboration.rules.actions.WSAttachmentsAggregator());
		
	}
	
	@Override
	protected void pcClearFields() {
		super.pcClearFields();
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager pcStateManager,
	        Object pcCopyKey, boolean pcClearFields) {
		final com.elronor.collaboration.rules.actions.WSAttachmentsAggregator pcTemp = new com.elronor.collaboration.rules.actions.WSAttachmentsAggregator();
		if (pcClearFields) pcTemp.pcClearFields();
		pcTemp.pcStateManager = pcStateManager;
		pcTemp.pcCopyKeyFieldsFromObjectId(pcCopyKey);
		return pcTemp;
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager pcStateManager,
	        boolean pcClearFields) {
		final com.elronor.collaboration.rules.actions.WSAttachmentsAggregator pcTemp = new com.elronor.collaboration.rules.actions.WSAttachmentsAggregator();
		if (pcClearFields) pcTemp.pcClearFields();
		pcTemp.pcStateManager = pcStateManager;
		return pcTemp;
	}

	protected static int pcGetManagedFieldCount() {
		return 0 + Action.pcGetManagedFieldCount();
	}
	
	public void pcReplaceField(int pcFieldIndex) {
		// Indices are relative to the inherited fields. Anything below zero belongs to Action.
		// Since this class declares no managed fields, every non-negative index is rejected.
		int i = pcFieldIndex - pcInheritedFieldCount;
		if (i < 0) {
			super.pcReplaceField(pcFieldIndex);
			return;
		}
		switch (i) {
			default:
				throw new IllegalArgumentException();
		}
	}
	
	public void pcReplaceFields(int[] pcFields) {
		for (int i = 0; i < pcFields.length; i++)
			pcReplaceField(pcFields[i]); 
	}
	
	public void pcProvideField(int pcFieldIndex) {
		int i = pcFieldIndex - pcInheritedFieldCount;
		if (i < 0) {
			super.pcProvideField(pcFieldIndex);
			return;
		}
		switch (i) {
			default:
				throw new IllegalArgumentException();
		}
	}
	
	public void pcProvideFields(int[] pcFields) {
		for (int i = 0; i < pcFields.length; i++)
			pcProvideField(pcFields[i]);
	}
	
	protected void pcCopyField(
	        com.elronor.collaboration.rules.actions.WSAttachmentsAggregator source,
	        int pcFieldIndex) {
		int i = pcFieldIndex - pcInheritedFieldCount;
		if (i < 0) {
			super.pcCopyField(source, pcFieldIndex);
			return;
		}
		switch (i) {
			default:
				throw new IllegalArgumentException();
		}
	}

	public void pcCopyFields(java.lang.Object pcFromObject, int[] pcFields) {
		com.elronor.collaboration.rules.actions.WSAttachmentsAggregator source = (com.elronor.collaboration.rules.actions.WSAttachmentsAggregator) pcFromObject;
		// Both objects must share the same, non-null state manager before fields are copied.
		if (source.pcStateManager != pcStateManager) throw new IllegalArgumentException();
		if (pcStateManager == null) throw new IllegalStateException();
		for (int i = 0; i < pcFields.length; i++)
			pcCopyField(source,pcFields[i]); 
	}

	/**
	 * The read order must mirror writeExternal: unmanaged data (Action's, then settings), detached
	 * state, state manager, jpaId, jpaVersion, updateTimestamp.
	 */
	public void readExternal(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		pcReplaceStateManager((StateManager) in.readObject());
		jpaId = in.readLong();
		jpaVersion = in.readInt();
		updateTimestamp = in.readLong();
	}

	@Override
	protected void pcReadUnmanaged(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {
		super.pcReadUnmanaged(in);
		// Settings are not a managed field, so they travel through the unmanaged stream right
		// after Action's data.
		settings = (com.elronor.tradingengine.transport.filesystem.FileSystemClientSettings) in.readObject();
	}

	public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
		pcWriteUnmanaged(out);
		if (pcStateManager != null) {
			// When the state manager writes the detached form itself, the id, version and
			// timestamp are not written here.
			if (pcStateManager.writeDetached(out)) return;
		}
		else {
			out.writeObject(pcGetDetachedState());
			// A null takes the state manager's place so that readExternal's second readObject
			// still lines up.
			out.writeObject(null);
		}
		out.writeLong(jpaId);
		out.writeInt(jpaVersion);
		out.writeLong(updateTimestamp);
	}

	@Override
	protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException {
		super.pcWriteUnmanaged(out);
		out.writeObject(settings);
	}
}
