/*
 * Rule action that handles an inbound EDIINT CEM response message. doAction skips rejected
 * messages and parses the payload through getResponse into an EdiintCemResponse. It then publishes
 * a CertExchange_Response_Received event, lets ReceivedEdiintCemResponse process the response,
 * persists the message and marks it payload-delivered. A parse failure rejects the message inside
 * getResponse, so doAction checks the rejected flag a second time before it uses the response. The
 * class is also persistable through OpenJPA and Externalizable, but declares no persistent fields
 * of its own, so every field-index call goes to Action and the serialized form carries Action's
 * jpaId, jpaVersion and updateTimestamp.
 */
package com.elronor.ediintmsg.cem.actions;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.collaboration.rules.actions.ActionException;
import com.elronor.ediintmsg.cem.EdiintCemDocument;
import com.elronor.ediintmsg.cem.EdiintCemResponse;
import com.elronor.ediintmsg.cem.EdiintCemResponseDoc;
import com.elronor.ediintmsg.cem.processing.ReceivedEdiintCemResponse;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.dom4j.DocumentException;

/**
 * Stored in the same table as the rest of the Action hierarchy, following the single-table
 * inheritance strategy.
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class ProcessInboundCemResponseAction extends Action implements PersistenceCapable, Externalizable {

	private static final Logger logger = Logger.getLogger(ProcessInboundCemResponseAction.class.getName());

	/** OpenJPA generated support. **/
	private static int pcInheritedFieldCount = Action.pcGetManagedFieldCount ();
	/**
	 * These arrays are empty because this class adds no managed fields; they are handed to
	 * PCRegistry in the static block below.
	 */
	private static String[] pcFieldNames = new String[]{};
	private static Class[] pcFieldTypes = new Class[]{};
	private static byte[] pcFieldFlags = new byte[]{};
	/** OpenJPA generated; superclass detection support. **/
	private static Class pcPCSuperclass;
	/** OpenJPA generated; version field support. **/
	protected transient boolean pcVersionInit;

	/**
	 * Every path returns an empty array, so this action hands no further message contexts on; its
	 * effects fall only on the message, the event stream and stored state.
	 */
	@Override
	protected MessageContext[] doAction(MessageContext messageContext) throws ActionException {
		Message inboundEdiintCemMessage = messageContext.getMessage();
		// don't process if the message is already rejected
        if(inboundEdiintCemMessage.isRejected()) return new MessageContext[0];

        if(logger.isDebugEnabled()) logger.debug("Processing inbound EDIINT CEM response for message with coreId=" + 
        		                                 inboundEdiintCemMessage.getCoreId() + ", messageId=" +
        		                                 inboundEdiintCemMessage.getCurrentMessageId() + 
        		                                 ", documentClass=" + inboundEdiintCemMessage.getDocumentClass());

		EdiintCemResponse response = getResponse(inboundEdiintCemMessage);
		// getResponse rejects the message and returns null when the payload cannot be parsed; this
		// second check keeps that null response away from ReceivedEdiintCemResponse.
		if (inboundEdiintCemMessage.isRejected())
			return new MessageContext[0];
		
		ReceivedEdiintCemResponse receivedResponse = new ReceivedEdiintCemResponse(inboundEdiintCemMessage, response);

        // The event is published before process() runs, so it is raised even if processing then
        // throws.
        Event.publish(EventType.CertExchange_Response_Received, response.getExtendedEventContent());	
		receivedResponse.process();
		
		// let's persist these changes before we attempt to set the delivered state
		inboundEdiintCemMessage.persist();

        //  The inbound CEM response has been successfully processed at this point
		try {
			// Delivered state is set by identity and core id only after persist(), with false as
			// the last argument; an illegal state transition is only logged, so the action still
			// ends normally.
			Message.setDeliveredState(inboundEdiintCemMessage.getIdentity(), inboundEdiintCemMessage.getCoreId(), EventType.Messaging_Message_PayloadDelivered, false);
		} catch (IllegalStateTransitionException e) {
			logger.error("ProcessInboundCemResponseAction doAction caught IllegalStateTransitionException: " + e.getMessage());
		}

		return new MessageContext[0];
	}

	/**
	 * Builds a fresh instance and lets copyInto fill it with Action's state; this class has no
	 * state of its own to copy.
	 */
	public Object copy() {
		Action action = new ProcessInboundCemResponseAction();
		this.copyInto(action);
		return action;
	}

	public void copyInto(Object other) {
		// A null target is ignored instead of raising an error.
		if(other == null)
			return;
		super.copyInto(other);
	}

	/**
	 * helper to get and validate the response document
	 * 
	 * @param messageToStore the inbound CEM response message
	 * @return an extracted and validated {@link EdiintCemResponse}, or null if the message was rejected
	 * @throws ActionException
	 */
	protected EdiintCemResponse getResponse(Message messageToStore) throws ActionException {
		EdiintCemResponse response = null;
		try {
			// Parses the message content into whatever CEM document type it holds; a
			// DocumentException from parsing lands in the catch below.
			EdiintCemDocument cemDoc = EdiintCemDocument.getInstance(messageToStore.getContent()); 

			// A document of the wrong kind, such as a request, is a hard failure thrown as
			// ActionException, unlike a parse error, which only rejects the message.
			if (!(cemDoc instanceof EdiintCemResponseDoc)) {

				String msg = "Expected EDIINT CEM Response document, but got a " + cemDoc.getClass().getName();
				logger.error(msg);
				throw new ActionException(msg);
			}
			// ask the instance to extract its own fields
			cemDoc.populateFields();
			response = new EdiintCemResponse((EdiintCemResponseDoc) cemDoc);
		} catch (DocumentException de) {
			String errorMsg = "An error occurred while trying to parse an EDIINT CEM Response";
			logger.error(errorMsg, de);
			// The message is rejected with CertExchange_Message_Failed and the parse detail, and
			// the method returns null.
			messageToStore.reject(EventType.CertExchange_Message_Failed, new ExtendedEventContent("Error", errorMsg +  ": " + de.getMessage()));
		}

		return response;
	}
	static {
		// Registers the class with PCRegistry, naming Action as its persistent superclass, which
		// is resolved once and cached in pcPCSuperclass, and supplying a prototype instance.
		PCRegistry.register(
			ProcessInboundCemResponseAction.class,
			pcFieldNames,
			pcFieldTypes,
			pcFieldFlags,
			 pcPCSuperclass  != null
					? pcPCSuperclass
				: (pcPCSuperclass =
					 classForName ("com.elronor.collaboration.rules.actions.Action")),
				"ProcessInboundCemResponseAction", new com.elronor.ediintmsg.cem.actions.ProcessInboundCemResponseAction ());
	}

	static Class classForName (String name) {
		try {
		  return Class.forName (name);
		}
		catch (ClassNotFoundException cnfe) { 
		  // A missing class becomes NoClassDefFoundError, so a failed lookup during static
		  // initialisation makes loading this class fail.
		  throw new NoClassDefFoundError (cnfe.getMessage ());
		}
	}
	protected void pcClearFields () {
		super.pcClearFields ();
	}
	/**
	 * Builds a blank instance bound to the given state manager and fills its key fields from the
	 * object id; when clear is set, the fields are reset first.
	 */
	public PersistenceCapable pcNewInstance (StateManager sm, Object oid, boolean clear) {
		ProcessInboundCemResponseAction result =
			new ProcessInboundCemResponseAction ();
		if (clear)
			result.pcClearFields ();
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId (oid);
		return result;
	}
	public PersistenceCapable pcNewInstance (StateManager sm, boolean clear) {
		ProcessInboundCemResponseAction result =
			new ProcessInboundCemResponseAction ();
		if (clear)
			result.pcClearFields ();
		result.pcStateManager = sm;
		return result;
	}
	/**
	 * Adds zero because this class declares no managed fields, so the total equals Action's.
	 */
	protected static int pcGetManagedFieldCount () {
		return 0 + Action.pcGetManagedFieldCount ();
	}

	public void pcReplaceField (int fieldIndex) {
		// Indexes below pcInheritedFieldCount belong to Action; as this class owns none, any other
		// index is rejected. For example, if Action manages 5 fields, index 4 goes to super and
		// index 5 throws IllegalArgumentException.
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0) {
		super.pcReplaceField (fieldIndex);
		return;
		}

		throw new IllegalArgumentException ();
	}

	public void pcReplaceFields (int[] fields) {
		for (int i = 0; i < fields.length; i++) {
		pcReplaceField (fields [i]);
		}
	}

	public void pcProvideField (int fieldIndex) {
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0) {
		super.pcProvideField (fieldIndex);
		return;
		}

		throw new IllegalArgumentException ();
	}

	public void pcProvideFields (int[] fields) {
		for (int i = 0; i < fields.length; i++) {
		pcProvideField (fields [i]);
		}
	}
	protected void pcCopyField (ProcessInboundCemResponseAction fromObject, int fieldIndex) {
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0) {
		super.pcCopyField (fromObject, fieldIndex);
		return;
		}

		throw new IllegalArgumentException ();
	}
	public void pcCopyFields (Object fromObject, int[] fields) {
		ProcessInboundCemResponseAction container =
		(ProcessInboundCemResponseAction) fromObject;
		// Fields may only be copied between instances managed by the same state manager, and that
		// manager must not be null.
		if (container.pcStateManager != pcStateManager)
		throw new IllegalArgumentException ();
		if (pcStateManager == null)
			throw new IllegalStateException ();

		for (int i = 0; i < fields.length; i++) {
		pcCopyField (container, fields [i]);
		}
	}

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	/**
	 * Reads back in the order writeExternal writes: unmanaged superclass data, detached state,
	 * state manager, then id, version and timestamp.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		pcReplaceStateManager((StateManager)in.readObject());
		jpaId = in.readLong();
		jpaVersion = in.readInt();
		updateTimestamp = in.readLong();
	}

	protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(in);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		pcWriteUnmanaged(out);
		// When an attached state manager writes the detached form itself, the trailing id, version
		// and timestamp are skipped; without one, the detached state and a null state manager are
		// written in its place.
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(out))
				return;
		}
		else {
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}
		out.writeLong(jpaId);
		out.writeInt(jpaVersion);
		out.writeLong(updateTimestamp);
	}

	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
		super.pcWriteUnmanaged(out);
	}
}
