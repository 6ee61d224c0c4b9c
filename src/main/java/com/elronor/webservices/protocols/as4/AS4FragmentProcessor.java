/*
 * Splits an outbound message's MIME body into fixed-size fragment messages, optionally
 * gzip-compressing it first, and joins received fragment messages back into one message. split()
 * parses the stored MIME content, compresses it if configured, cuts it into fragments and creates
 * one fragment Message per piece, recording the source Content-Type parameters on fragment 1 and
 * tracking all fragments in a persisted AS4OutboundGroup. assemble() concatenates fragment
 * contents in list order, collects those parameters from fragment metadata into fields, and hands
 * off to submitAssembleMessage, which decompresses, restores a Content-Type header and schedules a
 * receiver job, or sends an error signal and rejects the fragments. Fields carry state between
 * these steps, and setLastFragmentMessage must be called before assembly.
 */
package com.elronor.webservices.protocols.as4;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.ActionedMessageState;
import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.CreatedReceiptState;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Metadata;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.ProtocolMsgCreatedState;
import com.elronor.collaboration.PullWaitProcessingState;
import com.elronor.collaboration.ResubmitInfo;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.TriggeredPullProcessingState;
import com.elronor.collaboration.UnpackagedRequestState;
import com.elronor.collaboration.WaitingProcessingState;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.rm.SequenceMessage;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.packager.mime.StreamingMimeMessage;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.util.PostTransactionAction;
import com.elronor.tradingengine.cluster.failover.FailoverTriggerMessageNotifier;
import com.elronor.tradingengine.messaging.handler.ExecuteActionTreeState;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.tradingengine.messaging.handler.MessageHandlerJob;
import com.elronor.tradingengine.messaging.handler.ProtocolReceiverState;
import com.elronor.tradingengine.messaging.handler.ProtocolSenderState;
import com.elronor.tradingengine.transport.http.HttpResponseCode;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.util.io.IoUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A class for the processing related to the required split and assemble of fragment messages.  
 * 
 */
public class AS4FragmentProcessor implements PostTransactionAction {
	private static Logger logger = Logger.getLogger(AS4FragmentProcessor.class);
	
	/**
	 * Chunk size for copying; createFragment reads at most this many bytes per read call.
	 */
	public static final int TEMP_BUFFER_SIZE = 40960;
	
	// Buffer used for all  internal I/O
	// utility methods.
	private final byte[] buf = new byte[TEMP_BUFFER_SIZE];
	/**
	 * Bytes per fragment, taken from the source message by AS4Util; it must be positive because
	 * splitToFragments divides by it.
	 */
	private long fragmentSize;
	/**
	 * Counts fragments actually created by splitToFragments; written to fragment 1 as
	 * ebXML.FragmentCount and to the outbound group as its last message number.
	 */
	private long fragmentCount;
	/**
	 * During split this is the uncompressed body length; during assembly it is overwritten from
	 * ebXML.MessageSize fragment metadata.
	 */
	private long messageSize;
	/**
	 * Null or blank means no compression. Split sets it only to "gzip"; assembly takes it from the
	 * fragments' SplitCompressionAlgorithm metadata.
	 */
	private String compressionAlgorithm;
	/**
	 * Length after compression; assembly compares it with the reassembled length, and 0 disables
	 * that check.
	 */
	private long compressedMessageSize;
	
	/*
	 * The MIME message that came with the source message. It will be added back to the assemble message
	 */
	private String boundary;
	/**
	 * These four values and boundary are filled from fragment metadata during assembly and used by
	 * appendContentTypeHeader.
	 */
	private String action;
	private String type;
	private String start;
	private String startInfo;
	
	/**
	 * Template for the assembled message, source of its GroupId and the message error signals
	 * refer to; must be set before submitAssembleMessage or sendErrorSignal runs.
	 */
	private Message lastFragmentMessage;
	
	
	/**
	 * Metadata names that createFrom never copies, together with any name starting with
	 * "ebXML.Error", so per-message identifiers and fragment markers are not inherited.
	 */
	public static final Set<String> notCopiedMetadata = new HashSet<String>();
	static {
		notCopiedMetadata.add("LastFragment");
		notCopiedMetadata.add("FragmentNum");
		notCopiedMetadata.add("FragmentJoiningInterval");
		notCopiedMetadata.add("MessageId");
		notCopiedMetadata.add("SplitMessage");
		notCopiedMetadata.add("ConnectionId");
		notCopiedMetadata.add("TransportResponseCode");
	}
	
	/**
	 * Resets the split counters; compressionAlgorithm is reset separately in applyCompression.
	 */
	private void initSplitting(Message sourceMessage) {
		this.fragmentSize = AS4Util.getFragmentSize(sourceMessage);
		this.fragmentCount =0;
		this.messageSize = 0;
	}
	
	/**
	 * Reads up to size bytes from the stream into a new VirtualData in chunks of buf.length. For
	 * example, size 100000 with a 40960 buffer reads 40960, 40960 and then 18080 bytes.
	 */
	private VirtualData createFragment(InputStream stream, long size) throws IOException {
		VirtualDataOutputStream os = null;
		try {
			// A negative available() yields null, which splitToFragments skips without counting.
			if (stream.available()<0) {
				return null;
			} 
			int bytesRead = 0;
			os = new VirtualDataOutputStream(new VirtualData());
			long bytesLeft=size;
			while (bytesLeft > 0 && bytesRead != -1) {
				// The int cast cannot overflow because the value is capped at buf.length.
				int bytesToRead = (int) Math.min(bytesLeft,buf.length);
				bytesRead = stream.read(buf, 0, bytesToRead);
				os.write(buf, 0, bytesRead);
				bytesLeft -=bytesRead;
			}
			return os.getVirtualData();
		} finally {
			// Only the output stream is closed; the returned VirtualData remains usable.
			IoUtil.close(os);
		}
	}
	
	/**
	 * Builds one fragment Message from the source and gives it metadata and states. For a
	 * pull-triggered source, fragment 1 is linked to the pull and later fragments wait for
	 * queueing; all other fragments get a persisted sender job. Every fragment is recorded as a
	 * SequenceMessage of the group.
	 */
	private void submitFragmentMessages(AS4OutboundGroup outboundGroup, Message sourceMessage, StreamingMimeMessage sourceMimeMessage, VirtualData fragmentData, int fragmentNum) throws IOException, MessagingException {
		// Creating a new message
		Message fragmentMessage = createFrom(sourceMessage);
		fragmentMessage.setType(4);
		fragmentMessage.setContent(fragmentData);
		fragmentMessage.setRefToMessage(sourceMessage);
		
		// Copying the custom metadata	
		setFragmentMessageMetadata( sourceMessage,  fragmentMessage, sourceMimeMessage.getContentType(), fragmentNum)  ;
		
		// The created state is set before any pull-specific states.
		fragmentMessage.transitionState(new ProtocolMsgCreatedState());
	
		boolean queueFragmentForPull = false;
		
		if (AS4Util.isTriggeredByPull(sourceMessage)) {
			fragmentMessage.setMetadata("CommunityMessageDelivery", "true");
			fragmentMessage.transitionState(new PullWaitProcessingState());
			// Only fragment 1 answers the triggering pull; later fragments stay in
			// PullWaitProcessingState to be queued.
			if (fragmentNum != 1) {
				queueFragmentForPull = true; //queue fragment messages into MPC Queue module
			}
			else {
				 // The cast assumes a pull-triggered source carries a
				 // TriggeredPullProcessingState.
				 TriggeredPullProcessingState triggerPullState = (TriggeredPullProcessingState)sourceMessage.getState("TriggeredPullProcessingState");
				 fragmentMessage.transitionState(new TriggeredPullProcessingState(triggerPullState.getLinkedMessage()));	  
				 fragmentMessage.setMetadata("MessageRejectOnResendErrorMessage", "Receipt not received. Putting the message back to MPC queue");
			}
		}
		
		if (!queueFragmentForPull) {
			// ConnectionId is in notCopiedMetadata, so createFrom skipped it; it is copied here
			// only for fragments sent now.
			fragmentMessage.setMetadata("ConnectionId", sourceMessage.getMetadata("ConnectionId"));
			MessageHandlerJob job = new MessageHandlerJob(fragmentMessage);
			job.setNextState(new ProtocolSenderState());
			PersistenceUtil.currentEntityManager().persist(job);
			//In case of Pull, schedule job immediately
			if (AS4Util.isTriggeredByPull(sourceMessage)) {
				// In the push case the job is only persisted here, not scheduled.
				job.schedule();
			}
		}
		
		// keep track of fragments for the parent message
		SequenceMessage seqMsg = new SequenceMessage(outboundGroup, fragmentMessage, null, 3);
		seqMsg.persist();
	}
	
	
	/**
	 * Parses the source MIME Content-Type and records the group id and fragment number on every
	 * fragment. Fragment 1 also carries the source parameters, sizes, fragment count, compression
	 * details and a new MessageId.
	 */
	private void setFragmentMessageMetadata(Message sourceMessage, Message fragmentMessage, String contentType, int fragmentNum) throws MessagingException {
		
		// Extract the metadata from the source message needed for the digest and assemble functionalities
		ContentType ct = new ContentType(contentType);
		String boundary = ct.getParameter("boundary");
		String type = ct.getParameter("type");
		String start = ct.getParameter("start");
		String startInfo = ct.getParameter("start-info");
		String action = ct.getParameter("action");
		// Strips the angle brackets, so "<root@x>" becomes "root@x"; appendContentTypeHeader adds
		// them back on assembly.
		if (StringUtils.isNotBlank(start) && start.startsWith("<") && start.endsWith(">")) {
			start = start.substring(1, start.length()-1);
		}
		
		String groupId =  sourceMessage.getMetadata("MessageId");
		fragmentMessage.setMetadata("UserMessage",sourceMessage.getMetadata("UserMessage"));
		fragmentMessage.setMetadata("GroupId" ,groupId);
		fragmentMessage.setMetadata("ebXML.FragmentNum", String.valueOf(fragmentNum)) ;
		
		// Only fragment 1 carries the source details; assembly takes each one from whichever
		// fragment has it non-blank.
		if (fragmentNum==1) {
			// fragmentCount is already final here, because splitToFragments finishes before any
			// fragment is submitted.
			fragmentMessage.setMetadata("ebXML.FragmentCount", String.valueOf(fragmentCount)) ;
			fragmentMessage.setMetadata("ebXML.Fragment.SourceBoundary",boundary);
			fragmentMessage.setMetadata("ebXML.Fragment.SourceType",type);
			fragmentMessage.setMetadata("ebXML.Fragment.SourceStart",start);
			fragmentMessage.setMetadata("ebXML.Fragment.SourceStartInfo",startInfo);
			fragmentMessage.setMetadata("ebXML.Fragment.SourceAction",action);
			fragmentMessage.setMetadata("ebXML.Fragment.SourceMessageSize", String.valueOf(messageSize)) ; 
			
			// Update the compression algorithm of the source message details
			if (!StringUtil.isNullEmptyOrBlank(compressionAlgorithm)) {
				fragmentMessage.setMetadata("SplitCompressionAlgorithm", compressionAlgorithm);
				fragmentMessage.setMetadata("SplitCompressedMessageSize", String.valueOf(compressedMessageSize));
			}
			
			// Compose a new message ID for the fragment message.
			String senderRoutingId = sourceMessage.getMetadata("SenderRoutingId");
			String fragmentMessageId = UUID.randomUUID().toString() + "@" + senderRoutingId;
			fragmentMessage.setMetadata("MessageId", fragmentMessageId);
		}
		
		
		 // For group id "abc@partyA" and fragment 3, this gives "abc_partyA.3", used as both the
		 // content id and the production filename.
		 String fragmentContentId =  groupId.replace("@", "_") + "." + String.valueOf(fragmentNum);
		 fragmentMessage.setMetadata("PayloadMimeContentId",fragmentContentId);
		 fragmentMessage.setProductionFilename(fragmentContentId);
		 fragmentMessage.setContentMimeType("application/octet-stream");
	}
	
	/**
	 * Only "gzip" compresses the data and sets compressedMessageSize. Any other configured value
	 * is logged and cleared, so later steps treat the message as uncompressed, and the data is
	 * returned unchanged.
	 */
	private VirtualData applyCompression(Message sourceMessage, VirtualData sourceDataToFragment) throws IOException {
		compressionAlgorithm = AS4Util.getSplittingCompressionAlgorithm(sourceMessage);
		if (compressionAlgorithm!=null) {
			// Skip other compression types for part one
			if (compressionAlgorithm.equals("gzip")) {
				// Compressing the source message
				sourceDataToFragment = AS4Util.getCompressedData(sourceDataToFragment, compressionAlgorithm);
				compressedMessageSize = sourceDataToFragment.length();
				// The source stores "application/gzip"; createFrom copies this to every fragment,
				// and fragment 1 then overwrites it with "gzip".
				sourceMessage.setMetadata("SplitCompressionAlgorithm", "application/gzip");	
			} else {
				logger.debug("Ignoring compression type " + compressionAlgorithm);
				compressionAlgorithm = null;
			}
		}
		return sourceDataToFragment;
	}
	
	/**
	 * Computes the fragment count by rounding up: 250000 bytes with fragmentSize 100000 gives 2 +
	 * 1 = 3 fragments of 100000, 100000 and 50000 bytes. Zero bytes gives no fragments.
	 */
	private ArrayList<VirtualData> splitToFragments(VirtualData sourceDataToFragment)  throws IOException {
		
		// Uses the compressed length when compression is active, matching the data passed in;
		// messageSize must already be set by split.
		long numBytes = StringUtil.isNullEmptyOrBlank(compressionAlgorithm)? messageSize: compressedMessageSize;
		long numPossibleFragments =  (numBytes / this.fragmentSize)+(numBytes % this.fragmentSize == 0 ? 0 : 1);
		
		// Splitting the Source Message
		ArrayList<VirtualData> fragments = new ArrayList<VirtualData>();
		VirtualDataInputStream sourceStream = null;
		try {
			sourceStream = new VirtualDataInputStream(sourceDataToFragment);
			for (long fragmentNum = 1; fragmentNum <= numPossibleFragments; fragmentNum++) {
				
				logger.debug("Creating Fragment " + fragmentNum + " of " + numPossibleFragments );
				VirtualData fragment = this.createFragment(sourceStream, fragmentSize);
				// Skipped null fragments are not counted, so fragmentCount can be smaller than
				// numPossibleFragments.
				if (fragment != null) { 
					fragments.add(fragment);
					fragmentCount++;
				}
			}
			return fragments;
		}
		finally {
			IoUtil.close(sourceStream);
		}
	}
	
	
	
	/**
	 * Entry point for splitting. It parses the body, measures it, compresses it, splits it,
	 * registers the post-commit broadcast for non-pull messages, then submits fragments numbered
	 * from 1 and persists the group. A MessagingException is rethrown as IOException.
	 */
	public void split(Message sourceMessage) throws IOException {
		initSplitting(sourceMessage);
		
		try {
			VirtualData sourceData = sourceMessage.getContent();

			// Extract the content of the source message
			StreamingMimeMessage mimeMessage = new StreamingMimeMessage(new BufferedInputStream(new VirtualDataInputStream(sourceData)));
			InputStream contentStream = mimeMessage.getContentStream();

			try {
				// Buffering the body into VirtualData gives its length before splitting.
				VirtualData sourceDataToFragment = new VirtualData(contentStream);
				messageSize = sourceDataToFragment.length();

				// applyCompression must run first, since it sets compressionAlgorithm and
				// compressedMessageSize, which splitToFragments reads.
				ArrayList<VirtualData> fragments = splitToFragments(applyCompression(sourceMessage, sourceDataToFragment));
				
				// Registering post transaction action to broadcast a failover trigger message
				// after the transaction commit
				if (!AS4Util.isTriggeredByPull(sourceMessage))
					PersistenceUtil.registerTransactionAction(PersistenceUtil.currentEntityManager(), this);
				
				// Submit the messages after the action is set on its content
				int fragmentNum = 1;

				// keep track of fragments for the parent message
				String groupId = sourceMessage.getMetadata("MessageId");
				// The group is keyed by the source MessageId, the same value each fragment carries
				// as GroupId.
				AS4OutboundGroup outboundGroup = new AS4OutboundGroup(groupId);
				outboundGroup.setLastMessageNum(fragmentCount);

				for (VirtualData fragment : fragments) {
					submitFragmentMessages(outboundGroup, sourceMessage, mimeMessage, fragment, fragmentNum++);
				}
				
				// The group is persisted after all its fragments have been submitted.
				PersistenceUtil.currentEntityManager().persist(outboundGroup);

			} finally {
				// The body stream is closed even when splitting or submitting fails.
				IoUtil.close(contentStream);
			}
		}
		catch (MessagingException me) {
			throw new IOException(me);
		}
	}
	

	public long getFragmentCount() {
		return this.fragmentCount;
	}

	/**
	 * Must be called before assemble, because submitAssembleMessage and setErrorSignalMetadata
	 * dereference this message.
	 */
	public void setLastFragmentMessage(Message lastFragmentMessage) {
	    this.lastFragmentMessage = lastFragmentMessage;
    }
	
	/**
	 * Blank compressionAlgorithm returns the data unchanged; otherwise the algorithm named in
	 * fragment metadata is used.
	 */
	private VirtualData applyDecompression(VirtualData sourceData) throws IOException {
		if (!StringUtil.isNullEmptyOrBlank(this.compressionAlgorithm)) {
			sourceData = AS4Util.getDecompressedData(sourceData, this.compressionAlgorithm);
		} 
		
		return sourceData;
	}
	
	/**
	 * Resolves a routing id to its party id, throwing PartyManagerException when no party matches.
	 */
	private PartyId getPartyId(RoutingId routingId) throws PartyManagerException {
		PartyManager partyManager = PartyManagerFactory.getPartyManager();
		Party party = partyManager.getPartyByRoutingId(routingId);
		if (party==null) {
			String errorString = "Unable to find party with routing id : "+ routingId;
			throw new PartyManagerException(errorString);
		}
		
		return party.getId();
	}
	
	/**
	 * Begins its own transaction and registers the post-commit broadcast. Fragments are
	 * concatenated in list order, so the caller must order them by fragment number. The commit is
	 * reached only if no exception escapes the loop or submitAssembleMessage.
	 */
	public void assemble(ArrayList<Message> fragmentMessages, RoutingId senderRoutingId, RoutingId receiverRoutingId) throws IOException, PartyManagerException , IllegalStateTransitionException {
		
		PersistenceUtil.currentEntityManager().getTransaction().begin();
		PersistenceUtil.registerTransactionAction(PersistenceUtil.currentEntityManager(), this);
		VirtualDataOutputStream assembledStream = null;
		try {
			// process fragments
			assembledStream = new VirtualDataOutputStream();
			
			// Getting out the content from all fragments
			StringBuilder rootContentIDs = new StringBuilder();
			
			for (Message fragmentMsg : fragmentMessages) {
				String rootContentId = fragmentMsg.getMetadata("AS4.rootcontentId");
				if (rootContentId != null) {
					// Root content ids are joined with "::", for example "a::b::" for two
					// fragments.
					rootContentIDs.append(rootContentId).append("::");
				}
				// Content is reloaded from the backup file held by each fragment's
				// WaitingProcessing state, so each fragment must have that state.
				WaitingProcessingState waitState = (WaitingProcessingState)fragmentMsg.getState("WaitingProcessing");
				VirtualData fragmentData = waitState.loadContentFromBackupFile();

				//Storing the metadata to assembled message in case it is specified in the fragments
				String messageSizeMetadata = fragmentMsg.getMetadata("ebXML.MessageSize");
				// For each value, a non-blank entry on a later fragment overwrites an earlier one,
				// and blank entries leave the previous value in place.
				if (!StringUtil.isNullEmptyOrBlank(messageSizeMetadata)) {
					this.messageSize = Long.parseLong(messageSizeMetadata);
				}
				
				String compressionAlgorithmType = fragmentMsg.getMetadata("SplitCompressionAlgorithm");
				if (!StringUtil.isNullEmptyOrBlank(compressionAlgorithmType)) {
					this.compressionAlgorithm = compressionAlgorithmType;
				}
				
				String compressMessageSizeMetadata = fragmentMsg.getMetadata("SplitCompressedMessageSize");
				if (!StringUtil.isNullEmptyOrBlank(compressMessageSizeMetadata)) {
					this.compressedMessageSize = Long.parseLong(compressMessageSizeMetadata);
				}
				
				String boundaryMetadata = fragmentMsg.getMetadata("ebXML.Fragment.SourceBoundary");
				if (!StringUtil.isNullEmptyOrBlank(boundaryMetadata)) {
					this.boundary = boundaryMetadata;
				}
				
				String startMetadata = fragmentMsg.getMetadata("ebXML.Fragment.SourceStart");
				if (!StringUtil.isNullEmptyOrBlank(startMetadata)) {
					this.start = startMetadata;
				}
				
				String startInfoMetadata = fragmentMsg.getMetadata("ebXML.Fragment.SourceStartInfo");
				if (!StringUtil.isNullEmptyOrBlank(startInfoMetadata)) {
					this.startInfo = startInfoMetadata;
				}
				
				String typeMetadata = fragmentMsg.getMetadata("ebXML.Fragment.SourceType");
				if (!StringUtil.isNullEmptyOrBlank(typeMetadata)) {
					this.type = typeMetadata;
				}
				
				String actionMetadata = fragmentMsg.getMetadata("ebXML.Fragment.SourceAction");
				if (!StringUtil.isNullEmptyOrBlank(actionMetadata)) {
					this.action = actionMetadata;
				}	
				
				// Write the fragment message content to the assembled stream
				fragmentData.writeTo(assembledStream);

				// Update senders' details
				fragmentMsg.setReceiverRoutingId(receiverRoutingId);
				fragmentMsg.setSenderRoutingId(senderRoutingId);
				// An unknown sender throws here, stopping assembly before any assembled message is
				// created.
				fragmentMsg.setSenderPartyId(this.getPartyId(senderRoutingId));
			}
			
			// Create the asemble message
			submitAssembleMessage(fragmentMessages, senderRoutingId, receiverRoutingId, assembledStream.getVirtualData() , rootContentIDs);
		} 
		finally {
			IoUtil.close(assembledStream);
		}
		
		PersistenceUtil.currentEntityManager().getTransaction().commit();
	}

	/**
	 * Prepends a Content-Type header line and a blank line so the body reads as a MIME message
	 * again, for example "Content-Type: multipart/related; boundary=B; type=\"t\";
	 * start=\"<root>\"" followed by the body. start-info and action are included only when
	 * non-blank.
	 */
	private VirtualData appendContentTypeHeader(VirtualData fragmentData) throws IOException {
		
		VirtualDataOutputStream mimeMessageStream = null;
		try {
			mimeMessageStream = new VirtualDataOutputStream();
			
			// Appending Content-Type header information which is used in further processing
			String contentType = "Content-Type: multipart/related";
			contentType += "; boundary=" + this.boundary ;
			contentType += "; type=\""  + this.type  + "\"";
			contentType += "; start=\"" + "<" + this.start +">" + "\"";	

			if (!StringUtil.isNullEmptyOrBlank(startInfo)) {
				contentType += "; start-info=\""   + this.startInfo + "\"";
			}
			
			if (!StringUtil.isNullEmptyOrBlank(action)) {
			   contentType += "; action=\""   + this.action + "\"";
			}
			
			// getBytes() encodes the header with the platform default charset.
			mimeMessageStream.write((contentType + "\r\n").getBytes());
			mimeMessageStream.write("\r\n".getBytes());

			fragmentData.writeTo(mimeMessageStream);
			return mimeMessageStream.getVirtualData();
			
			
		} finally {
			IoUtil.close(mimeMessageStream);
		}
	}
	
	/**
	 * Copies routing, party, filename, URL and other header fields plus filtered custom metadata;
	 * used both for fragments from a source and for the assembled message from the last fragment.
	 */
	private Message createFrom(Message fragment) {
		Message message = new Message(null);
		message.setType(fragment.getType());
		message.setSenderPartyId(fragment.getSenderPartyId());
		message.setSenderRoutingId(fragment.getSenderRoutingId());
		message.setReceiverPartyId(fragment.getReceiverPartyId());
		message.setReceiverRoutingId(fragment.getReceiverRoutingId());
		message.setDuplicate(fragment.isDuplicate());
		message.setContentMimeType(fragment.getContentMimeType());
		message.setDocumentClass(fragment.getDocumentClass());
		message.setEdiControlId(fragment.getEdiControlId());
		message.setConsumptionFilename(fragment.getConsumptionFilename());
		message.setProductionFilename(fragment.getProductionFilename());
		message.setConsumptionExchangePoint(fragment.getConsumptionExchangePoint());
		message.setBinaryCollaboration(fragment.getBinaryCollaboration());
		message.setDirection(fragment.getDirection());
		message.setConsumptionUrl(fragment.getConsumptionUrl());
		message.setProductionUrl(fragment.getProductionUrl());
		message.setTestCollaborationMessage(fragment.isTestCollaborationMessage());
		message.setRestartId(fragment.getRestartId());
		message.setIntegrationId(fragment.getIntegrationId());
		
		for (Metadata metadata : fragment.getCustomDataMap().values()) {
			String metadataName = metadata.getName();
			// Excluding error entries and the listed names keeps one message's error details and
			// identifiers from carrying over to the new message.
			if (!metadataName.startsWith("ebXML.Error") && !notCopiedMetadata.contains(metadataName)) {
				message.setMetadata(metadataName, metadata.getValue());
			}
		}
		return message;
	}
	
	/**
	 * Checks the compressed size and decompresses. On failure it sends an error signal, rejects
	 * every fragment and returns without an exception. Otherwise it builds the assembled message
	 * from the last fragment, schedules a receiver job, and marks each fragment actioned with its
	 * own action-tree job.
	 */
	public void submitAssembleMessage(ArrayList<Message> fragmentMessages, RoutingId senderRoutingId, RoutingId receiverRoutingId, VirtualData assembledData, StringBuilder rootContentIDs) throws IOException, IllegalStateTransitionException  {
		VirtualData decompressedAssembledData = null;

		String groupId = this.lastFragmentMessage.getMetadata("GroupId");
		
		try {
			// The size check runs only when compression is set and an expected size is known; for
			// example, expected 5000 against 4990 assembled bytes raises a DECOMPRESSION_ERROR.
			if (!StringUtil.isNullEmptyOrBlank(compressionAlgorithm) && (this.compressedMessageSize != 0 && assembledData.length() != this.compressedMessageSize)) {
				throw new AS4Exception(this.lastFragmentMessage, ErrorType.DECOMPRESSION_ERROR, "CompressedMessageSize does not match the size of re-assembled compressed source message");
			}

			decompressedAssembledData = applyDecompression(assembledData);
		} catch (IOException | AS4Exception e) {
			ErrorType errorType = ErrorType.DECOMPRESSION_ERROR;
			String errorDescription ="An error occurred while decompressing the reassembled message";
			if (e instanceof AS4Exception) {
				errorType = ((AS4Exception)e).getErrorType();
				errorDescription = ((AS4Exception)e).getDescription();
			} 
			// The routing ids are passed swapped, so the signal goes from the fragments' receiver
			// back to their sender.
			sendErrorSignal(groupId, errorType, receiverRoutingId, senderRoutingId, errorDescription);
			ExtendedEventContent eventContent = new ExtendedEventContent("Error",AS4Util.formatErrorMsg(errorType, errorDescription));
			for (Message fragmentMsg : fragmentMessages) {
				fragmentMsg.reject(EventType.Messaging_Message_MessageRejected, eventContent);
			}
			return; 
		}	
	
		//Append the content type header to the de-compressed assembledData
		assembledData = appendContentTypeHeader(decompressedAssembledData);
		
		// No errors found during decompression, go ahead and construct the assembled message
		Message assembledMessage = createFrom(this.lastFragmentMessage);
		assembledMessage.setType(1);
		// The group id, which split took from the source MessageId, becomes the assembled
		// message's MessageId again.
		assembledMessage.setMetadata("MessageId", groupId);
		assembledMessage.setMetadata("AS4.FragmentRootContentIDList", rootContentIDs.toString());
		
		// The reference is kept only when the last fragment refers to a pull request.
		if (AS4Util.isPullRequest(this.lastFragmentMessage.getRefToMessage())) {
			assembledMessage.setRefToMessage(this.lastFragmentMessage.getRefToMessage());
		}
		assembledMessage.setContent(assembledData);
		assembledMessage.setMetadata("IsAssembledMessage", "true");
		assembledMessage.setMetadata("UsePartnerDeliveryExchangeForFault", "true");
		
		//Storing fragment message signature information to rebuild fragment info unsigning and packaging states
		UnpackagedRequestState fragmentUnpackageState = (UnpackagedRequestState)this.lastFragmentMessage.getState("UnpackagedRequest");
		// The cast requires the last fragment to have an UnpackagedRequest state; its signature
		// details let later states rebuild fragment information.
		boolean isFragmentSigned = fragmentUnpackageState.isSigned();
		assembledMessage.setMetadata("IsFragmentSigned", isFragmentSigned ? "true" : "false");
		if (isFragmentSigned) {
			assembledMessage.setMetadata("FragmentDigestAlgorithm", fragmentUnpackageState.getDigestAlgorithm());
		}

		assembledMessage.transitionState(new WaitingProcessingState());
		
		// Associate the resubmit number information to the dummy UserMessage.
		assembledMessage.setResubmitInfo(new ResubmitInfo(0, assembledMessage.getCurrentStateType())) ;
		
		// create a protocol receiver job
		MessageHandlerJob job = new MessageHandlerJob(assembledMessage);
		job.setNextState(new ProtocolReceiverState());
		job.schedule();
		
		// Update the status of the fragments to ActionedMessageState
		String assembledMessageCoreId = assembledMessage.getCoreId();
		EntityManager dsm = PersistenceUtil.currentEntityManager();
		for (Message fragmentMsg : fragmentMessages) {
			dsm.getTransaction().begin();
			if (!StringUtil.isNullEmptyOrBlank(this.compressionAlgorithm)) {
				// set the compression type the same as for the source message
				fragmentMsg.getCurrentPackagingState().setCompressionType(CompressionType.MIME_GZIP);
			}
			fragmentMsg.setMetadata("AS4.AssembledMsgCoreId", assembledMessageCoreId);
			fragmentMsg.setCurrentState(new ActionedMessageState());	
			// create a message handler job
			MessageHandlerJob fragmentMsgJob = new MessageHandlerJob(fragmentMsg);
			fragmentMsgJob.setNextState(new ExecuteActionTreeState());
			fragmentMsgJob.schedule();
			dsm.getTransaction().commit();
		}
		
	}
	
	/**
	 * A null receiver only logs, since there is no party to address. Otherwise a signal is built
	 * and handed to the protocol sender. A PartyManagerException is logged, not rethrown.
	 */
	public void sendErrorSignal(String groupId, ErrorType errorType, RoutingId errSenderRoutingId, RoutingId errReceiverRoutingId, String errorDescription ) throws IOException {
		try { 
			// Sending the error signal
			if (errReceiverRoutingId==null) {
				// There are no receiver party id on the fragment messages e.g. this is a decompression error
				// We cannot send the error signal message back to the other party.
				logger.error("Unable to send "+errorType.getShortDescription()+ " error signal message for group '" + groupId + "'. "
						+ "Not able to identify the sender of the message fragments");
			}
			else {  
				Message signalMessage = createErrorSignal(errorType, errSenderRoutingId, errReceiverRoutingId, errorDescription);
				AS4Util.submitMessageToProtocolSender(signalMessage);
			}
		} catch (PartyManagerException e) {
			logger.error("Unable to send "+errorType.getShortDescription() + " error signal message for group '" + groupId + ". " + e.getMessage());
		}
	}
	
	/**
	 * Both parties are resolved before the transaction begins, so a failed lookup throws without
	 * leaving a transaction open.
	 */
	private Message createErrorSignal(ErrorType errorType, RoutingId senderRoutingId, RoutingId receiverRoutingId, String errorDescription) throws PartyManagerException  {
		final PartyId senderPartyId = getPartyId(senderRoutingId);
		final PartyId receiverPartyId = getPartyId(receiverRoutingId);
		
		EntityManager dsm = PersistenceUtil.currentEntityManager();
		dsm.getTransaction().begin();
		Message responseMessage = new Message(null);
		responseMessage.setReceiverPartyId(receiverPartyId);
		responseMessage.setReceiverRoutingId(receiverRoutingId);
		responseMessage.setSenderPartyId(senderPartyId);
		responseMessage.setSenderRoutingId(senderRoutingId);
		setErrorSignalMetadata(responseMessage, errorType, errorDescription);	
		setReceiptState(responseMessage);
		dsm.getTransaction().commit();
		
		return responseMessage;
	}
	/**
	 * Marks the signal as a created AS4 1.2 receipt at the unpackaged level.
	 */
	private void setReceiptState(Message responseMessage) {
		CreatedReceiptState receiptState = new CreatedReceiptState();
		receiptState.setMessagingProtocol("AS4", "1.2");
		responseMessage.setUnpackagedState(receiptState, null);
	}
	
	/**
	 * The signal copies SOAPVersion from the last fragment and refers to it, but the error code
	 * and description are written onto that fragment, not onto the signal.
	 */
	protected void setErrorSignalMetadata(Message signal, ErrorType errorType, String errorDescription) {
	
		signal.setMetadata("SOAPVersion", this.lastFragmentMessage.getMetadata("SOAPVersion"));
		signal.setRefToMessage(this.lastFragmentMessage);
		signal.setType(2);
		signal.setMetadata("DocumentType", "Receipt");
		signal.setMetadata("TransportResponseCode", HttpResponseCode.OK.toString());
		signal.setMetadata("DocumentType", "Receipt");
		signal.setDirection("Outbound") ;
		
		// Setting Error Signal Metadata
		this.lastFragmentMessage.setMetadata("ebXML.Error.Code", errorType.getErrorCode());
		this.lastFragmentMessage.setMetadata("ebXML.Error.Description", errorDescription);

	}

	/** 
	 * Implementing a postCommit operation, which will broadcast a failover trigger message to the
	 * entire cluster. 
	 */
	@Override
	public void postCommit() {
		// Runs after commit of transactions where this instance was registered, by split for
		// non-pull messages and always by assemble.
		FailoverTriggerMessageNotifier.broadcastFailoverTriggerMessage("AS4FragmentProcessor.postCommit", "TE");
	}

	/**
	 * Nothing is broadcast when the transaction rolls back.
	 */
	@Override
	public void postRollback() { 
		
	}

}
