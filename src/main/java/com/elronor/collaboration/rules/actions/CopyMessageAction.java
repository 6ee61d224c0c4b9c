package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyHelper;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.genericdocument.GenericMetadataDocumentRecognizer;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.persistence.util.PersistableMap;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.KeyDependent;
import org.apache.openjpa.persistence.PersistentMap;
import org.apache.openjpa.persistence.jdbc.ContainerTable;
import org.apache.openjpa.persistence.jdbc.ElementJoinColumn;
import org.apache.openjpa.persistence.jdbc.KeyColumn;
import org.apache.openjpa.persistence.jdbc.XJoinColumn;

/**
 * Defines an action that generates 1 or more copies of the incoming message.
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
@SuppressWarnings("unchecked")
public class CopyMessageAction extends Action {
	@Column(name="PCMCount")
	private int count;
	@OneToMany (targetEntity=PersistableMap.class,cascade={CascadeType.PERSIST,CascadeType.REMOVE},fetch=FetchType.LAZY)
	@JoinTable(
			name="CpyMsgActionPerCpyMetadata",
			joinColumns=@JoinColumn(name="CopyMessageActionOID"),
			inverseJoinColumns=@JoinColumn(name="PersistableMapOID")
	)
	@OrderColumn(name="Sequence")	
	@ElementDependent(true)
	private ArrayList perCopyMetadata;
	@PersistentMap(elementType=String.class, keyType=String.class, elementCascade=CascadeType.PERSIST,
			keyCascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
	@ElementJoinColumn(name="KeyValue")
	@KeyColumn(name="KeyName")
	@ContainerTable(name="CopyMessageGlobalMetadata", joinColumns=@XJoinColumn(name="CopyMessageActionOID"))
	@KeyDependent(true)
	private Map globalMetadata;
	
	private static final Logger logger = Logger.getLogger(CopyMessageAction.class);

	/**
	 * Construct a new CopyMessageAction instance.
	 */
	public CopyMessageAction() {
		// With the default of one copy, the only context returned is the original.
		count = 1;
		globalMetadata = new HashMap();
		perCopyMetadata = new ArrayList();
	}

	/** {@inheritDoc} */
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append(", count=").append(count);
		sb.append(", perCopyMetadata=").append(perCopyMetadata.toString());
		sb.append(", globalMetadataSize=").append(globalMetadata.size());
		
		return sb.toString();
	}

	/** {@inheritDoc} */
	@Override
	public Object copy() {
		Object theCopy = new CopyMessageAction();
		copyInto(theCopy);
		
		return theCopy;
	}
	
	/** {@inheritDoc} */	
	public void copyInto(Object destination) {
		if (destination == null) {
			return;
		}

		// A destination that is not a CopyMessageAction throws ClassCastException.
		CopyMessageAction theCopy = (CopyMessageAction) destination;
		
		theCopy.count = this.count;
		Iterator iter = this.perCopyMetadata.iterator();
		while (iter.hasNext()) {
			// Each per-copy map is copied, so edits on the destination do not reach this action's
			// maps. Null slots stay null. Entries are appended, so the
			// destination should start with an empty list, as it does from copy().
			PersistableMap pmap = (PersistableMap) iter.next();
			theCopy.perCopyMetadata.add(pmap == null ? null : pmap.copy());
		}
		
		// Only the map entries are copied, and entries already in the destination are kept unless
		// they share a key.
		theCopy.globalMetadata.putAll(globalMetadata);
		
		super.copyInto(destination);
	}

	/**
	 * Set the number of copies that this action will cause to be generated when this action is
	 * fired. This action will generate a copy of the message for every copy specified.
	 * @param copyCount The number of copies of the message to be generated.
	 * @throws InvalidParameterException If the {@code copyCount} parameter value is less than 1.
	 */
	public void setNumberOfCopies(int copyCount) throws InvalidParameterException {
		if (copyCount <= 0) {
			throw new InvalidParameterException("CopyMessageAction must be configured to return " +
			"1 or more copies.");
		}
		this.count = copyCount;
		
		// Pads with null slots so the list length matches count and indexes 0 to count-1 are valid
		// for the per-copy metadata methods. For example, going from 2 to 5 copies adds 3 null
		// slots, and going from 5 to 2 drops the last 3 slots along with their metadata.
		for (int i = perCopyMetadata.size(); i < this.count; i++) {
			perCopyMetadata.add(null);
		}
		
		int amountToShrink = perCopyMetadata.size() - this.count;	
		if (amountToShrink > 0) {
			for (int i = 0; i < amountToShrink; i++) {
				perCopyMetadata.remove(perCopyMetadata.size()-1);
			}
		}
	}

	/**
	 * Get the number of copies configured for this action.
	 * @return the number of copies configured for this action.
	 */
	public int getNumberOfCopies() {
		return count;
	}

	/**
	 * Set the metadata that will be applied to all copies created by this action. Any metadata
	 * configured by this method that conflicts with metadata set using the 
	 * {@link #setMetadataPerCopy(int, Map)} method will be over written by the {@code setMetadataPerCopy}
	 * value.
	 * @param metadata The metadata to be applied to all copies generated by this action.
	 * @throws IllegalArgumentException If the {@code metadata} parameter contains a value
	 * that is not of type {@link String}.
	 */
	public void setMetadataAllCopies(Map metadata) {
		if (metadata != null && !verifyMapValueTypes(metadata)) {
			throw new IllegalArgumentException("The copy message action class only accepts " +
			"metadata with values of type String.");		
		}
		
		// The caller's map is stored as is, not copied, so later changes to it show up in every
		// copy. Null resets this to an empty map.
		globalMetadata = metadata != null ? metadata : new HashMap();
	}

	/** Helper method for setMetadataAllCopies and setMetadataPerCopy. */
	private boolean verifyMapValueTypes(Map theMap) {
		boolean ok = true;
		// The loop stops at the first value that is not a String. An empty map passes, and keys
		// are not checked.
		for (Iterator it = theMap.values().iterator(); it.hasNext() && ok;) {
			ok = (it.next() instanceof String);
		}
		
		return ok;
	}

	/**
	 * Get the metadata that will be applied to all copies created by this action.
	 * @return the metadata to be applied to all copies generated by this action.
	 */
	public Map getMetadataAllCopies() {
		return globalMetadata;
	}

	/**
	 * Set the metadata that will be applied to a specific copy of the incoming message. Any
	 * metadata values configured with this method will overwrite the setting of a metadata value
	 * with the same key that was set using the {@link #setMetadataAllCopies(Map)} method.
	 * @param copyIndex The index in the collection of copies that this action will generate.
	 * @param metadata The new metadata to be applied to the specified copy by this action.
	 * @throws IndexOutOfBoundsException If the {@code copyIndex} value is less than zero or
	 * greater than the {@code count-1}.
	 * @throws IllegalArgumentException If the {@code metadata} parameter contains a value
	 * that is not of type {@link String}.
	 */
	public void setMetadataPerCopy(int copyIndex, Map metadata) throws IndexOutOfBoundsException,
			IllegalArgumentException {
		if (metadata == null) {
			// Null stores an empty map rather than a null slot, so the copy still gets no per-copy
			// metadata.
			metadata = new HashMap();
		} else if (!verifyMapValueTypes(metadata)) {
			throw new IllegalArgumentException("The copy message action class only " +
			"accepts metadata with values of type String.");
		}
		PersistableMap pmap = new PersistableMap(true);
		pmap.putAll(metadata);
		// Throws IndexOutOfBoundsException unless copyIndex is from 0 up to the current number of
		// slots minus 1.
		perCopyMetadata.set(copyIndex, pmap);
	}

	/**
	 * Get the metadata that will be applied to a specific copy of the incoming message.
	 * @param copyIndex The index in the collection of copies that this action will generate.
	 * @return the metadata that will be applied to a specific copy of the incoming message.
	 */
	public Map getMetadataPerCopy(int copyIndex) throws IndexOutOfBoundsException {

		return (Map) perCopyMetadata.get(copyIndex);
	}
	
	/** {@inheritDoc} */
	@Override
	protected MessageContext[] doAction(MessageContext context) throws ActionException {
		// setup an ArrayList to hold a collection of context objects for copies
		ArrayList copies = new ArrayList();

		// Ignore all GDD messages and mmd-ebxml messages.
		GenericMetadataDocumentRecognizer gddRecognizer = new GenericMetadataDocumentRecognizer();
		// GDD and mmd-ebxml messages are never copied. The original context is returned alone,
		// with no metadata applied.
		if (gddRecognizer.getMimeType().equals(context.getMessage().getMetadata("ContentMimeType")) || 
				"xml/mmd-ebxml".equals(context.getMessage().getMetadata("ContentMimeType"))) {
			return new MessageContext[]{context};
		}
		
		// Wraps an IOException thrown while copying a context in an ActionException.
		try {
			// Go through the copy creation loop.
			for (int i = 0; i < count; i++) {
				MessageContext theCopy;

				// Use the original MessageContext as the first copy.
				theCopy = i == 0 ? context : context.copy();

				// For each iteration after the first, clear the receiver routing id so the
				// MessageContext and Message does not assume they can route this message.
				if (i > 0) {
					// Each extra copy points back to the original message and starts with no
					// receiver routing id. The original context keeps its routing and is always
					// the first element returned.
					Message msg = theCopy.getMessage();
					msg.setRefToMessage(context.getMessage());
					msg.setReceiverRoutingId((RoutingId) null);
				}

				copies.add(theCopy);
			}

			// For each copy created, apply the metadata associated with the copy to it.
			for (int i = 0; i < count; i++) {
				MessageContext theCopy = (MessageContext) copies.get(i);

				// Add the global metadata to all the copies
				applyMetadata(theCopy, globalMetadata);

				// Apply the metadata for this specific copy
				if (i < perCopyMetadata.size() && perCopyMetadata.get(i) != null) {
					// This runs after the global metadata, so a per-copy value replaces a global
					// value with the same key.
					applyMetadata(theCopy, (Map) perCopyMetadata.get(i));
				}
				
				// The first message will be processed as the original message.  Every other
				// message gets a receiver routing id and, when bound for a B2Bi connector,
				// copy metadata.
				if (i > 0) {
					// Only the extra copies get here, and their receiver routing id was cleared
					// when they were created. This derives it again from the receiver party's
					// default routing id, if one exists.
					ensureReceiverRoutingId(theCopy);
					
					final Message message = theCopy.getMessage();
					if (ActionTreeHelper.isDestinedForB2BiConnector(theCopy)) {
						// For a copy sent out for a B2Bi connector to a non-local party, we remove
						// this metadata so that it does not carry to the destination.
						if (!StringUtils.isBlank(message.getMetadata("B2BiServerToAppDelivery"))) {
							// Lets find out what this party is.
							Party p = PartyHelper.getPartyForRoutingId(message.getReceiverRoutingId());
							// The flag is removed only when the party is known and is not local.
							// If no party matches the routing id, the metadata is kept.
							if (p != null && !p.isLocal()) {
								message.removeMetadata("B2BiServerToAppDelivery");
							}
						}
						// Marks every extra copy bound for a B2Bi connector, whether or not the
						// delivery flag was removed.
						setMetadata(message, "B2BiCopiedMessage", Boolean.TRUE.toString());
					}
				}
			}
		} catch (IOException e) {
			// Copying a message context can fail with an IO exception.
			throw new ActionException("An error occurred while trying to copy a message.", e);
		}

		// Return the collection of copies.
		return (MessageContext[]) copies.toArray(new MessageContext[copies.size()]);
	}

	/**
	 * Helper method that applies the metadata in the provided map to the 
	 * provided MessageContext.
	 */
	private void applyMetadata(MessageContext context, Map metadata) {
		// If there is nothing to do, return now.
		if (context == null || metadata == null || context.getMessage() == null) {
			return;
		}

		Message mmsg = context.getMessage();

		Iterator iter = metadata.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			setMetadata(mmsg, key, metadata.get(key).toString());
		}
	}

	/**
	 * Helper method that ensures the MessageContext has a receiver routing id set.
	 * If the MessageContext does not have a receiver routing id, and the Message 
	 * has a receiver party, the Message's receiver party's default routing id is 
	 * set as the Message's receiver routing id.
	 * A warning is logged if a receiver routing id cannot be set.
	 */
	private void ensureReceiverRoutingId(MessageContext context) {
		final Message msg = context.getMessage();
		
		// If we already have a routing id, there is nothing to do.
		if (msg.getReceiverRoutingId() != null) {
			return;
		}
		
		// Without a receiver party, the receiver routing id cannot be set here.
		Party receiverParty = msg.getReceiverParty();
		if (receiverParty != null) {
			// Get the default routing id from the receiver party's available routing ids.
			msg.setReceiverRoutingId(receiverParty.getDefaultRoutingId());
		} 
		
		// This is still null when there is no receiver party or the party has no default routing
		// id.
		if (msg.getReceiverRoutingId() == null) {
			// Always log this
			logger.warn("Unable to set receiver routing id in copied message: " + msg);		
		} else {
			// Only log this at debug level
			if (logger.isDebugEnabled()) {
				logger.debug("Set receiver routing id in copied message " + msg + " to " + msg.getReceiverRoutingId());							
			}
		}
	}
}
