/*
 * Records that a message was received through its consumption exchange point, and stores that
 * point's friendly name and transport type. enter() fills in the message's consumption URL,
 * metadata and DMZ zone, then publishes a MessageReceived event; a message without a consumption
 * point is rejected instead. The two added fields are managed through OpenJPA's PersistenceCapable
 * contract. Their absolute field indexes follow on from the MessageState indexes, and every read
 * and write goes through the static pcGet/pcSet accessors, so an attached state manager can track
 * them. writeExternal and readExternal serialize the inherited fields and then these two, in one
 * fixed order.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.b2bi.B2BiServerExchangePoint;
import com.elronor.collaboration.transport.subsystem.SubsystemExchangePoint;
import com.elronor.collaboration.transport.subsystem.SubsystemSettings;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.commons.lang.StringUtils;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;

/**
 * Marks a message as having been consumed.
 */
@Entity
@DataCache(name="messages")
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class ConsumedMessageState extends MessageState implements PersistenceCapable, Externalizable {
	
	/** The final string representation of the consumed message state. */
	public static final String TYPE = "Consumed";
	
	/** Name of the exchange point that caused this message to be received. */
	@Column(name="ExchangePointName")
	private String exchangePointName;

	/** Stores the TransportType from which the message was received. */
	@Column(name="TransportType")
	private String transportType;

	// OpenJPA persistence-capable metadata
	private static int pcInheritedFieldCount = MessageState.pcGetManagedFieldCount();
	/**
	 * Index i in the name and type arrays corresponds to relative field index i in the switch
	 * statements below: 0 is exchangePointName and 1 is transportType.
	 */
	private static String[] pcFieldNames;
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags;
	private static Class pcPCSuperclass = MessageState.class;
	protected transient boolean pcVersionInit;

	static {
		pcFieldNames = new String[]{"exchangePointName", "transportType"};
		pcFieldTypes = new Class[]{String.class, String.class};
		pcFieldFlags = new byte[]{26, 26};
		// Registers the field metadata and a prototype instance with OpenJPA's registry when the
		// class is loaded, before any persistent use.
		PCRegistry.register(ConsumedMessageState.class, pcFieldNames, pcFieldTypes, pcFieldFlags,
				pcPCSuperclass, "ConsumedMessageState", new ConsumedMessageState());
	}
	
	/**
	 * Gets the human-readable name of the type of this message state.
	 *
	 * @return The type.
	 *
	 * @see com.elronor.collaboration.MessageState#getName
	 */
	public String getName(){
		return TYPE;
	}

	/**
	 * Whether consumed messages are backed up depends on the consumption exchange point.
	 *
	 * @return the consumption exchange point's backup setting.
	 *
	 * @see com.elronor.collaboration.MessageState#getDoBackup
	 */
	public boolean getDoBackup(){
		// Delegates to the message's consumption exchange point.
		return getMessage().getConsumptionExchangePoint().getDoBackup();
	}
	
	//=======================================
	// GETTERS
	//========================================
	public String getTransportType() {
		// Reads through the accessor so that a managed instance notifies its state manager first.
		return pcGettransportType(this);
	}

	public String getExchangePointName() {
		return pcGetexchangePointName(this);
	}
	
	//========================================
	// PUBLIC METHODS
	//========================================
	
	/**
	 * Called when the message state is being entered.
	 */
	public void enter(){
		// check if the message has a consumption point specified
		if ( getMessage().getConsumptionExchangePoint() != null ){
			// The superclass enter runs only when a consumption point exists. Without one, the
			// message is rejected and none of the fields below are set.
			super.enter();
			
			ExchangePoint consumptionExchange = getMessage().getConsumptionExchangePoint();
			setCurrentExchangePoint( consumptionExchange );
			// Stores the friendly name rather than the object, so the name remains after the
			// exchange point changes.
			pcSetexchangePointName(this, consumptionExchange.getFriendlyName());

			// set the URL of the message to the URL of the consumption exchange point
			// unless it has already been set
			if ( getMessage().getConsumptionUrl() == null ){
				// A consumption URL set earlier is kept; the exchange point URL only fills in a
				// missing value.
				getMessage().setConsumptionUrl( consumptionExchange.getUrl() );
			}

			// B2Bi server transport always forces CommunityMessageDelivery to false. Otherwise the
			// flag is set to true only when it is blank and the exchange point asks for it, so an
			// existing value is never overwritten.
			if( consumptionExchange.getTransportType().equals(B2BiServerExchangePoint.TRANSPORT_TYPE) )
				getMessage().setMetadata("CommunityMessageDelivery", "false");
			else if(StringUtils.isBlank(getMessage().getMetadata("CommunityMessageDelivery")))
				if(getMessage().getConsumptionExchangePoint().shouldUseCommunityMessageDelivery() )
					getMessage().setMetadata("CommunityMessageDelivery", "true");

			// The timestamp is the transition time in epoch milliseconds, and it is written only
			// once, so re-entering this state keeps the first value.
			if( StringUtils.isBlank(getMessage().getMetadata("B2BiConsumptionTimeStamp")) )
				getMessage().setMetadata("B2BiConsumptionTimeStamp", Long.toString(getTransitionTime().getTime()));

			// see if this exchange point has a dmz zone specified in which case that dmz is used,
			// otherwise fall back to the server or subsystem settings of the exchange point
			String dmzZone = null;
			// Precedence: the exchange point's own DMZ zone first, then its server or subsystem
			// settings. If none of these applies, the zone stays null.
			if ( consumptionExchange.getDmzZone() != null ){
				dmzZone = getMessage().getConsumptionExchangePoint().getDmzZone().getName();
			}
			else if ( consumptionExchange instanceof ServerExchangePoint ){
				ServerSettings settings = ((ServerExchangePoint) getMessage().getConsumptionExchangePoint()).getServerSettings();
			
				if ( settings != null && settings.getDmzZone() != null ){
					dmzZone = settings.getDmzZone().getName();
				}
			}
			else if ( consumptionExchange instanceof SubsystemExchangePoint ){
				SubsystemSettings settings = ((SubsystemExchangePoint) getMessage().getConsumptionExchangePoint()).getSubsystemSettings();
			
				if ( settings != null && settings.getDmzZone() != null ){
					dmzZone = settings.getDmzZone().getName();
				}
			}
			// Always called, so a null result clears any zone the message carried before.
			getMessage().setDmzZone( dmzZone );
			
			// set the transport type for the message based on the consumption exchange
			pcSettransportType(this, consumptionExchange.getTransportType());
			
			//now all of the consumed message fields are set, so publish
			Event.publish(EventType.Messaging_Message_MessageReceived, getMessage());		
		}
		else {
			// Rejection replaces the whole consumed-state setup, including the event publication.
			getMessage().reject("Cannot be in the consumed state without a consumption exchange point");	
		}
	}

	/**
	 * Copies the fields of this instance into the given destination.
	 *
	 * @param destination The state to copy into.
	 */
	public void copyInto(final Object destination) {
		// A null destination is ignored; any other destination must be a ConsumedMessageState, or
		// the cast fails.
		if (destination == null) {
			return;
		}
		super.copyInto(destination);
		ConsumedMessageState theCopy = (ConsumedMessageState)destination;
		pcSettransportType(theCopy, pcGettransportType(this));
		// Copies through the accessors so that both the source's and the copy's state managers see
		// the access.
		pcSetexchangePointName(theCopy, pcGetexchangePointName(this));
	}

	/**
	 * Compares two consumed message states for equality.
	 *
	 * @param o The object to compare with.
	 *
	 * @return true if the objects represent the same state.
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ConsumedMessageState)) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}

		final ConsumedMessageState consumedMessageState = (ConsumedMessageState)o;
		// Null-safe comparison: two null transport types count as equal, but null and non-null do
		// not.
		if (pcGettransportType(this) != null
				? !pcGettransportType(this).equals(pcGettransportType(consumedMessageState))
				: pcGettransportType(consumedMessageState) != null) {
			return false;
		}
		// The exchange point names are compared with the same null-safe rule.
		return (pcGetexchangePointName(this) != null ? pcGetexchangePointName(this).equals(pcGetexchangePointName(consumedMessageState)) : pcGetexchangePointName(consumedMessageState) == null);
	}

	/**
	 * Gets a hash code for this instance.
	 *
	 * @return A hash code for all non-transient member data.
	 */
	public int hashCode() {
		int result = super.hashCode();
		result = 29 * result + (pcGettransportType(this) != null ? pcGettransportType(this).hashCode() : 0);
		// Example: with a super hash of 1 and both fields null, the result is 29*(29*1+0)+0 = 841.
		result = 29 * result + (pcGetexchangePointName(this) != null ? pcGetexchangePointName(this).hashCode() : 0);
		return result;
	}

	//========================================
	// PERSISTENCE CAPABLE
	//========================================

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	protected void pcClearFields() {
		super.pcClearFields();
		exchangePointName = null;
		transportType = null;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
		ConsumedMessageState state = new ConsumedMessageState();
		if (clearFields) {
			// When asked, clears both this class's fields and the inherited ones on the new
			// instance before attaching it to the state manager.
			state.pcClearFields();
		}
		state.pcStateManager = stateManager;
		// The variant with an object id also copies the key fields from that id into the new
		// instance.
		state.pcCopyKeyFieldsFromObjectId(objectId);
		return state;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
		ConsumedMessageState state = new ConsumedMessageState();
		if (clearFields) {
			state.pcClearFields();
		}
		state.pcStateManager = stateManager;
		return state;
	}

	protected static int pcGetManagedFieldCount() {
		// Must agree with the two entries registered in pcFieldNames, since the subclass indexes
		// start after this total.
		return 2 + MessageState.pcGetManagedFieldCount();
	}

	public void pcReplaceField(int fieldIndex) {
		// Example: with n inherited fields, index n is exchangePointName, n+1 is transportType,
		// n+2 throws, and anything below n goes to MessageState.
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			super.pcReplaceField(fieldIndex);
			return;
		}
		switch (relativeIndex) {
			case 0:
				// The state manager supplies the new value, which is assigned directly, bypassing
				// the setter.
				exchangePointName = pcStateManager.replaceStringField(this, fieldIndex);
				return;
			case 1:
				transportType = pcStateManager.replaceStringField(this, fieldIndex);
				return;
			default:
				throw new IllegalArgumentException();
		}
	}

	public void pcReplaceFields(int[] fieldIndices) {
		for (int i = 0; i < fieldIndices.length; i++) {
			pcReplaceField(fieldIndices[i]);
		}
	}

	public void pcProvideField(int fieldIndex) {
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			super.pcProvideField(fieldIndex);
			return;
		}
		switch (relativeIndex) {
			case 0:
				// Hands the current raw value to the state manager, the opposite direction to
				// pcReplaceField.
				pcStateManager.providedStringField(this, fieldIndex, exchangePointName);
				return;
			case 1:
				pcStateManager.providedStringField(this, fieldIndex, transportType);
				return;
			default:
				throw new IllegalArgumentException();
		}
	}

	public void pcProvideFields(int[] fieldIndices) {
		for (int i = 0; i < fieldIndices.length; i++) {
			pcProvideField(fieldIndices[i]);
		}
	}

	protected void pcCopyField(ConsumedMessageState source, int fieldIndex) {
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			super.pcCopyField(source, fieldIndex);
			return;
		}
		switch (relativeIndex) {
			case 0:
				// Raw field copy from a source that is managed by the same state manager.
				exchangePointName = source.exchangePointName;
				return;
			case 1:
				transportType = source.transportType;
				return;
			default:
				throw new IllegalArgumentException();
		}
	}

	public void pcCopyFields(Object sourceObject, int[] fieldIndices) {
		ConsumedMessageState source = (ConsumedMessageState) sourceObject;
		// Copying is allowed only between instances held by one non-null state manager.
		if (source.pcStateManager != pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < fieldIndices.length; i++) {
			pcCopyField(source, fieldIndices[i]);
		}
	}

	private static final String pcGetexchangePointName(ConsumedMessageState state) {
		// Without a state manager, the instance is not managed and the field is read directly.
		if (state.pcStateManager == null) {
			return state.exchangePointName;
		}
		int fieldIndex = pcInheritedFieldCount + 0;
		// Tells the state manager which absolute field is being read before the value is returned.
		state.pcStateManager.accessingField(fieldIndex);
		return state.exchangePointName;
	}

	private static final void pcSetexchangePointName(ConsumedMessageState state, String exchangePointName) {
		if (state.pcStateManager == null) {
			state.exchangePointName = exchangePointName;
			return;
		}
		// On a managed instance the old and new values go to the state manager instead of being
		// assigned here.
		state.pcStateManager.settingStringField(state, pcInheritedFieldCount + 0, state.exchangePointName,
				exchangePointName, 0);
	}

	private static final String pcGettransportType(ConsumedMessageState state) {
		if (state.pcStateManager == null) {
			return state.transportType;
		}
		int fieldIndex = pcInheritedFieldCount + 1;
		state.pcStateManager.accessingField(fieldIndex);
		return state.transportType;
	}

	private static final void pcSettransportType(ConsumedMessageState state, String transportType) {
		// An unmanaged instance simply takes the new value.
		if (state.pcStateManager == null) {
			state.transportType = transportType;
			return;
		}
		// Same pattern as the name setter, using relative index 1.
		state.pcStateManager.settingStringField(state, pcInheritedFieldCount + 1, state.transportType,
				transportType, 0);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		pcReadUnmanaged(input);
		// Reads the detached state and the state manager first, in the order writeExternal writes
		// them.
		pcSetDetachedState(input.readObject());
		pcReplaceStateManager((StateManager) input.readObject());
		backupFilename = (String) input.readObject();
		currentExchangePoint = (ExchangePoint) input.readObject();
		data = (String) input.readObject();
		index = input.readLong();
		jpaId = input.readLong();
		jpaVersion = input.readInt();
		message = (Message) input.readObject();
		messageContentSize = input.readLong();
		previousState = (MessageState) input.readObject();
		transitionTime = input.readLong();
		type = (String) input.readObject();
		// The two subclass fields are read last, after every inherited field, matching the write
		// order exactly.
		exchangePointName = (String) input.readObject();
		transportType = (String) input.readObject();
	}

	protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(input);
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		pcWriteUnmanaged(output);
		if (pcStateManager != null) {
			// If the state manager writes the detached form itself, nothing more goes to the
			// stream.
			if (pcStateManager.writeDetached(output)) {
				return;
			}
		} else {
			output.writeObject(pcGetDetachedState());
			// A null placeholder is written for the state manager, so that readExternal's second
			// readObject lines up.
			output.writeObject(null);
		}
		output.writeObject(backupFilename);
		output.writeObject(currentExchangePoint);
		output.writeObject(data);
		output.writeLong(index);
		output.writeLong(jpaId);
		output.writeInt(jpaVersion);
		output.writeObject(message);
		output.writeLong(messageContentSize);
		output.writeObject(previousState);
		output.writeLong(transitionTime);
		output.writeObject(type);
		output.writeObject(exchangePointName);
		// Any change to this sequence must be mirrored in readExternal, or later fields will be
		// read from the wrong positions.
		output.writeObject(transportType);
	}

	protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
		super.pcWriteUnmanaged(output);
	}
}
