/*
 * Defines a persisted message state that holds an ordered list of member messages, stored through
 * a join table with a sequence column and removed along with its owner. Both construction with
 * members and entry into the state insist that the list is non-null and non-empty. The rest of the
 * class implements OpenJPA's PersistenceCapable contract. A static block registers the one managed
 * field with PCRegistry, and reads and writes of members go through pcGetmembers and pcSetmembers
 * so an attached StateManager sees them. Indexed replace, provide and copy methods route absolute
 * field numbers either to this class or to MessageState. writeExternal and readExternal serialize
 * the inherited fields and members in one fixed order that both must keep.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;
import org.apache.openjpa.persistence.ElementDependent;

/**
 * A <code>MessageState</code> that maintains a list of messages that have
 * been aggregated into this message state.
 * 
 */
@Entity
@DataCache(name="messages")
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class AggregatedMessageState extends MessageState implements PersistenceCapable, Externalizable {

	private static final Logger logger = Logger.getLogger(AggregatedMessageState.class);
	
	/**
	 * The type of state.
	 */
	public static final String TYPE = "Aggregated";
	
	/**
	 * Maintain link to the aggregated messages.
	 */
	@OneToMany(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
	@JoinTable(name="ChildMessages", joinColumns = @JoinColumn(name="MessageOID"), 
		inverseJoinColumns = @JoinColumn(name="ChildMessageOID"))
	@OrderColumn(name="Sequence")
	@ElementDependent(true)
	private List<Message> members;
	
	/**
	 * Creates a new instance of this class.
	 * 
	 * @param members The messages aggregated into this one. Must not 
	 * be <code>null</code> or empty.
	 */
	public AggregatedMessageState(List<Message> members) {
		super();
		// Both null and an empty list are rejected, so a state built by this constructor starts
		// with at least one member.
		if (members == null || members.size() <= 0) {
			throw new IllegalArgumentException("members cannot be null");
		}
		// The caller's list is stored by reference, so later changes to that list show through
		// getMembers.
		this.members = members;
	}

	/*
	 * (non-Javadoc)
	 * @see com.elronor.collaboration.MessageState#getName()
	 */
	@Override
	public String getName() {
		return TYPE;
	}

	/*
	 * (non-Javadoc)
	 * @see com.elronor.collaboration.MessageState#getDoBackup()
	 */
	@Override
	public boolean getDoBackup() {
		return false;
	}
	
	/**
	 * Retrieves the messages that have been aggregated into an aggregated
	 * message.
	 * 
	 * @return The messages that were aggregated to create this message.
	 */
	public List<Message> getMembers() {
		// Reads through pcGetmembers so that, when attached, the state manager is told of the
		// access and can load the lazily fetched list first; the field's own list is returned.
		return pcGetmembers(this);
	}

	/*
	 * (non-Javadoc)
	 * @see com.elronor.collaboration.MessageState#enter()
	 */
	@Override
	public void enter() {
		// Checked again here because the no-argument constructor and pcNewInstance skip the
		// constructor's check, so members can still be null or empty when the state is entered.
		if ((pcGetmembers(this) == null) || (pcGetmembers(this).size() <= 0)) {
			throw new IllegalStateException(
				"Cannot set AggregatedMessageState on message with no members");
		}
		// MessageState's entry logic runs only after the member check passes.
		super.enter();
	}

protected transient boolean pcVersionInit;

public int pcGetEnhancementContractVersion () {
	return 2;
}

/**
 * Leaves members null; pcNewInstance and the static registration block create instances this way.
 */
public AggregatedMessageState() {
}

/**
 * Resolves a class by name and turns ClassNotFoundException into NoClassDefFoundError, an
 * unchecked error that static initializers can propagate.
 */
static Class loadClass(final String name) {
	try {
		return Class.forName(name);
	}
	catch (final ClassNotFoundException e) {
		throw new NoClassDefFoundError(e.getMessage());
	}
}

protected void pcClearFields() {
	super.pcClearFields();
	// Parent fields are cleared first, then this class's single field.
	members = null;
}

public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
	AggregatedMessageState result = new AggregatedMessageState();
	if (clear) {
		result.pcClearFields();
	}
	// The state manager is attached before key fields are copied from the object id.
	result.pcStateManager = sm;
	result.pcCopyKeyFieldsFromObjectId(oid);
	return (PersistenceCapable) result;
}

public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
	AggregatedMessageState result = new AggregatedMessageState();
	if (clear) {
		result.pcClearFields();
	}
	result.pcStateManager = sm;
	return (PersistenceCapable) result;
}

/**
 * Number of fields managed by MessageState; this class numbers its own fields from here, so
 * members has absolute index pcInheritedFieldCount + 0.
 */
private static int pcInheritedFieldCount = MessageState.pcGetManagedFieldCount();

/**
 * The array of sequence names of persistent fields in this class.
 */
private static String[] pcFieldNames;

/**
 * The array of sequence types of persistent fields in this class.
 */
private static java.lang.Class[] pcFieldTypes;

/**
 * The array of manager flags of persistent fields in this class.
 */
private static byte[] pcFieldFlags;

/**
 * Caches the superclass Class in messageStateClass on first use; listClass and
 * aggregatedMessageStateClass are filled the same way below.
 */
private static java.lang.Class pcPCSuperclass = AggregatedMessageState.messageStateClass != null ? AggregatedMessageState.messageStateClass : (AggregatedMessageState.messageStateClass = loadClass("com.elronor.collaboration.MessageState"));

static {
	// The name, type and flag arrays are parallel, one entry per field managed here, so they must
	// stay the same length and order.
	pcFieldNames = new String[]{"members"};
	pcFieldTypes = new java.lang.Class[]{(AggregatedMessageState.listClass != null ? AggregatedMessageState.listClass : (AggregatedMessageState.listClass = loadClass("java.util.List")))};
	pcFieldFlags = (new byte[]{5});
	// Registers this class's field metadata and superclass with PCRegistry, together with a
	// prototype instance from the no-argument constructor.
	PCRegistry.register((AggregatedMessageState.aggregatedMessageStateClass != null ? AggregatedMessageState.aggregatedMessageStateClass : (AggregatedMessageState.aggregatedMessageStateClass = loadClass("com.elronor.collaboration.AggregatedMessageState"))), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "AggregatedMessageState", (new AggregatedMessageState()));
}

protected static int pcGetManagedFieldCount() {
	// For example, if MessageState reports 4 managed fields, this returns 5 and members is field
	// 4.
	return 1 + MessageState.pcGetManagedFieldCount();
}

public void pcReplaceField(int index) {
	// Converts an absolute index to a local offset. With 4 inherited fields, index 2 goes to
	// MessageState, index 4 gives 0 for members, and index 5 throws.
	int i = index - AggregatedMessageState.pcInheritedFieldCount;
	if (i < 0) {
		super.pcReplaceField(index);
		return;
	}
	switch (i) {
	case 0:
		// The new value comes from the state manager rather than from a caller.
		members = (List)pcStateManager.replaceObjectField(this, index);
		return;
	default:
		throw new IllegalArgumentException();
	}
}

public void pcReplaceFields(int[] indices) {
	int i;
	for (i = 0; i < indices.length; i++) {
		pcReplaceField(indices[i]);
	}
}

public void pcProvideField(int index) {
	int i = index - AggregatedMessageState.pcInheritedFieldCount;
	if (i < 0) {
		super.pcProvideField(index);
		return;
	}
	switch (i) {
	case 0:
		// Hands the current value to the state manager.
		pcStateManager.providedObjectField(this, index, members);
		return;
	default:
		throw new IllegalArgumentException();
	}
}

public void pcProvideFields(int[] indices) {
	int i;
	for (i = 0; i < indices.length; i++) {
		pcProvideField(indices[i]);
	}
}

protected void pcCopyField(AggregatedMessageState onf, int index) {
	int i = index - AggregatedMessageState.pcInheritedFieldCount;
	if (i < 0) {
		super.pcCopyField(onf, index);
		return;
	}
	switch (i) {
	case 0:
		// Copies the list reference from the other instance, not its contents.
		members = onf.members;
		return;
	default:
		throw new IllegalArgumentException();
	}
}

public void pcCopyFields(Object fromObject, int[] indices) {
	AggregatedMessageState sv = (AggregatedMessageState) fromObject;
	// Both instances must share the same state manager, and it must not be null.
	if (sv.pcStateManager != pcStateManager) {
		throw new IllegalArgumentException();
	}
	if (pcStateManager == null) {
		throw new IllegalStateException();
	}
	int i;
	for (i = 0; i < indices.length; i++) {
		pcCopyField(sv, indices[i]);
	}
}

private static final List pcGetmembers(AggregatedMessageState that) {
	// With no state manager, the field is read directly.
	if (that.pcStateManager == null) {
		return that.members;
	}
	// The access is reported before the value is returned so a lazily fetched list can be loaded
	// first.
	that.pcStateManager.accessingField(AggregatedMessageState.pcInheritedFieldCount + 0);
	return that.members;
}

private static final void pcSetmembers(AggregatedMessageState that, List val) {
	if (that.pcStateManager == null) {
		that.members = val;
		return;
	}
	// Passes the old and new values to the state manager instead of assigning the field here.
	that.pcStateManager.settingObjectField(that, AggregatedMessageState.pcInheritedFieldCount + 0, that.members, val, 0);
}

protected void pcWriteUnmanaged(ObjectOutput oos) throws IOException {
	super.pcWriteUnmanaged(oos);
}

protected void pcReadUnmanaged(ObjectInput ois) throws IOException, ClassNotFoundException {
	super.pcReadUnmanaged(ois);
}

static java.lang.Class messageStateClass;

static java.lang.Class listClass;

static java.lang.Class aggregatedMessageStateClass;

public void writeExternal (java.io.ObjectOutput out) throws java.io.IOException {
	pcWriteUnmanaged(out);
	if (pcStateManager != null) {
		// If the state manager writes the detached form itself and returns true, nothing more is
		// written.
		if (pcStateManager.writeDetached(out)) {
			return;
		}
	}
	else {
		// Without a state manager, the detached state and a null placeholder are written so
		// readExternal finds them in the same positions.
		out.writeObject(pcGetDetachedState());
		out.writeObject(null);
	}
	// This field order must match readExternal exactly; adding, removing or reordering a write
	// makes existing streams unreadable.
	out.writeObject(backupFilename);
	out.writeObject(currentExchangePoint);
	out.writeObject(data);
	out.writeLong(index);
	out.writeLong(jpaId);
	out.writeInt(jpaVersion);
	out.writeObject(message);
	out.writeLong(messageContentSize);
	out.writeObject(previousState);
	out.writeLong(transitionTime);
	out.writeObject(type);
	out.writeObject(members);
}

public void readExternal (java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {
	pcReadUnmanaged(in);
	// Detached state and state manager are read back from the positions written first.
	pcSetDetachedState(in.readObject());
	pcReplaceStateManager((StateManager) in.readObject());
	backupFilename = (String) in.readObject();
	currentExchangePoint = (ExchangePoint) in.readObject();
	data = (String) in.readObject();
	index = in.readLong();
	jpaId = in.readLong();
	jpaVersion = in.readInt();
	message = (Message) in.readObject();
	messageContentSize = in.readLong();
	previousState = (MessageState) in.readObject();
	transitionTime = in.readLong();
	type = (String) in.readObject();
	// members is read last, matching the final write.
	members = (List) in.readObject();
	if (pcStateManager != null) {
		pcStateManager.proxyDetachedDeserialized(11);
	}
}
}
