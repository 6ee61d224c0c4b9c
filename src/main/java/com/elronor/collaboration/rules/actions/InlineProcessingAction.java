/*
 * Runs an owned InlineProcessorList on each message it handles and always passes the context on. A
 * failure inside the processors surfaces as an ActionException. The list is the only persistent
 * field this class adds and sits at index pcInheritedFieldCount + 0. Reads of it inside the class
 * go through pcGetinlineProcessors, so an attached state manager hears of each access and can load
 * the lazily fetched list. Copying fills the destination's own list before the Action fields are
 * copied. Externalization uses the same field order as the base pattern, with the list written and
 * read last.
 */
package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.inlineprocessing.InlineProcessingException;
import com.elronor.collaboration.inlineprocessing.InlineProcessor;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.rules.MessageContext;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;

/**
 * The InlineProcessingAction class runs its list of InlineProcessors on each message it handles.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class InlineProcessingAction extends Action implements PersistenceCapable, Externalizable {
	/**
	 * The InlineProcessorList is responsible for storing the InlineProcessors associated with this InlineProcessingAction.
	 * When this action is executed, all contained InlineProcessors are also executed.  Additionally, all contained inline
	 * processors are persisted and managed by this action object.
	 */
	@OneToOne(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
	@JoinColumn(name = "InlineProcessorListOID", nullable = false)
	@Dependent(true)
	private InlineProcessorList inlineProcessors = new InlineProcessorList();

	/** The Constant logger. */
	private static final Logger logger = Logger.getLogger(InlineProcessingAction.class);

	/**
	 * Instantiates a new inline processing action.
	 */
	public InlineProcessingAction() {
	}

	/**
	 * Instantiates a new InlineProcessingAction containing the specified InlineProcessor.
	 * 
	 * @param processor The InlineProcessor to contain.
	 */
	public InlineProcessingAction(InlineProcessor processor) {
		// The field initializer has already created an empty list by this point, so the processor
		// is added to that fresh list.
		this();
		// Add the inline processor
		inlineProcessors.add(processor);
	}

	@Override
	public String toString() {
		// The base description is followed by one entry per processor; two processors a and b give
		// ", InlineProcessor[a], InlineProcessor[b]". Each loop pass calls the accessor twice, and
		// each call notifies an attached state manager.
		StringBuilder sb = new StringBuilder(super.toString());
		for (int i = 0; i < pcGetinlineProcessors(this).size(); i++) {
			InlineProcessor p = pcGetinlineProcessors(this).get(i);
			sb.append(", InlineProcessor[").append(p.toString()).append("]");
		}
		return sb.toString();
	}

	/**
	 * Gets the inline processors.
	 * 
	 * @return the inline processors
	 */
	public InlineProcessorList getInlineProcessors() {
		// Returns the list object this action holds, so callers who change it change this action's
		// processors.
		return pcGetinlineProcessors(this);
	}


	/*
	 * (non-Javadoc)
	 * @see com.elronor.collaboration.rules.actions.Action#copy()
	 */
	@Override
	public Object copy() {
		// The new action starts with an empty list, which copyInto then fills from this one.
		InlineProcessingAction theCopy = new InlineProcessingAction();
		copyInto(theCopy);
		return theCopy;
	}

	/*
	 * (non-Javadoc)
	 * @see com.elronor.collaboration.rules.actions.Action#copyInto(java.lang.Object)
	 */
	@Override
	public void copyInto(Object destination) {
		// A null destination is ignored. A destination that is not an InlineProcessingAction fails
		// with ClassCastException.
		if (destination == null) return;
		InlineProcessingAction theCopy = (InlineProcessingAction) destination;
		// Fills the destination's existing list, so that list must not be null, as it would be
		// after pcClearFields.
		pcGetinlineProcessors(this).copyInto(pcGetinlineProcessors(theCopy));
		super.copyInto(destination);
	}

	/*
	 * (non-Javadoc)
	 * @see com.elronor.collaboration.rules.actions.Action#doAction(com.elronor.collaboration.rules.MessageContext)
	 */
	@Override
	protected MessageContext[] doAction(MessageContext context) throws ActionException {
		// Always allow other actions to also perform their logic
		MessageContext[] results = { context };
		// Invoke the inline processing
		Message message = context.getMessage();
		// The result array is built before the processors run, but it is returned only if they all
		// complete without an InlineProcessingException.
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Executing InlineProcessingAction on message " + message.getCoreId());
			}
			// Processors act on the message held by the context, so later actions see any changes
			// they make.
			pcGetinlineProcessors(this).execute(message);
		} catch (InlineProcessingException e) {
			// Only InlineProcessingException is wrapped; other runtime exceptions pass through
			// unchanged.
			throw new ActionException("The inline processing action failed. See the nested exception for more details.", e);
		}
		return results;
	}
	/**
	 * Same rules as elsewhere: the state manager must be shared, else IllegalArgumentException,
	 * and non-null, else IllegalStateException.
	 */
	public void pcCopyFields(Object other, int[] fieldIndexes) {
		InlineProcessingAction source = (InlineProcessingAction) other;
		if(source.pcStateManager != this.pcStateManager) {
			throw new IllegalArgumentException();
		}
		if(this.pcStateManager == null) {
			throw new IllegalStateException();
		}
		for(int i = 0; i < fieldIndexes.length; ++i) {
			pcCopyField(source, fieldIndexes[i]);
		}
	}
	/**
	 * Without a state manager the field is read directly. With one, accessingField is called first
	 * so the lazily fetched list can be loaded before the field is returned.
	 */
	private static final com.elronor.collaboration.inlineprocessing.InlineProcessorList pcGetinlineProcessors(com.elronor.collaboration.rules.actions.InlineProcessingAction action) {
		if(action.pcStateManager == null) {
			return action.inlineProcessors;
		} else {
			int fieldIndex = pcInheritedFieldCount + 0;
			action.pcStateManager.accessingField(fieldIndex);
			return action.inlineProcessors;
		}
	}
	/**
	 * With a state manager attached, the field is not assigned here; the old and new values are
	 * handed to settingObjectField for the manager to apply and track.
	 */
	private static final void pcSetinlineProcessors(com.elronor.collaboration.rules.actions.InlineProcessingAction action, com.elronor.collaboration.inlineprocessing.InlineProcessorList processors) {
		if(action.pcStateManager == null) {
			action.inlineProcessors = processors;
		} else {
			action.pcStateManager.settingObjectField(action, pcInheritedFieldCount + 0, action.inlineProcessors, processors, 0);
		}
	}
	public int pcGetEnhancementContractVersion() {
		return 2;
	}
	
	
static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
protected void pcClearFields() {
		super.pcClearFields();
		// After clearing, the list is null until a state manager supplies one through
		// pcReplaceField.
		this.inlineProcessors = null;
	}
	/**
	 * Optionally clears the fields, then attaches the state manager, then fills the key fields
	 * from the object id.
	 */
	public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager stateManager, Object oid, boolean clearFields) {
		InlineProcessingAction action = new InlineProcessingAction();
		if(clearFields) {
			action.pcClearFields();
		}
		action.pcStateManager = stateManager;
		action.pcCopyKeyFieldsFromObjectId(oid);
		return action;
	}
	public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager stateManager, boolean clearFields) {
		InlineProcessingAction action = new InlineProcessingAction();
		if(clearFields) {
			action.pcClearFields();
		}
		action.pcStateManager = stateManager;
		return action;
	}
	protected static int pcGetManagedFieldCount() {
		// Counts the one field this class adds on top of Action's fields.
		return 1 + Action.pcGetManagedFieldCount();
	}
	public void pcReplaceField(int fieldIndex) {
		int localIndex = fieldIndex - pcInheritedFieldCount;
		if(localIndex < 0) {
			super.pcReplaceField(fieldIndex);
		} else {
			// For example, if Action reported 3 managed fields, index 3 maps to case 0 (the list),
			// while index 4 gives 1 and throws.
			switch(localIndex) {
			case 0:
				// Takes the value the state manager holds for this index and stores it in the
				// field.
				this.inlineProcessors = (InlineProcessorList) this.pcStateManager.replaceObjectField(this, fieldIndex);
				return;
			default:
				throw new IllegalArgumentException();
			}
		}
	}
	public void pcReplaceFields(int[] fieldIndexes) {
		for(int i = 0; i < fieldIndexes.length; ++i) {
			pcReplaceField(fieldIndexes[i]);
		}
	}
	public void pcProvideField(int fieldIndex) {
		int localIndex = fieldIndex - pcInheritedFieldCount;
		if(localIndex < 0) {
			super.pcProvideField(fieldIndex);
		} else {
			switch(localIndex) {
			case 0:
				// Hands the current field value to the state manager.
				this.pcStateManager.providedObjectField(this, fieldIndex, this.inlineProcessors);
				return;
			default:
				throw new IllegalArgumentException();
			}
		}
	}
	public void pcProvideFields(int[] fieldIndexes) {
		for(int i = 0; i < fieldIndexes.length; ++i) {
			pcProvideField(fieldIndexes[i]);
		}
	}
	protected void pcCopyField(InlineProcessingAction source, int fieldIndex) {
		int localIndex = fieldIndex - pcInheritedFieldCount;
		if(localIndex < 0) {
			super.pcCopyField(source, fieldIndex);
		} else {
			switch(localIndex) {
			case 0:
				// The reference is shared, so both instances then point to the same list object.
				this.inlineProcessors = source.inlineProcessors;
				return;
			default:
				throw new IllegalArgumentException();
			}
		}
	}
	
	
	protected transient boolean pcVersionInit;
	private static int pcInheritedFieldCount = Action.pcGetManagedFieldCount();
	/**
	 * pcFieldNames, pcFieldTypes and pcFieldFlags are parallel arrays indexed by local field
	 * index; entry 0 of each describes inlineProcessors.
	 */
	private static String[] pcFieldNames = new String[]{"inlineProcessors"};

	private static Class[] pcFieldTypes;

	private static byte[] pcFieldFlags = new byte[]{(byte)21};
	private static Class pcPCSuperclass;

	static Class actionClass;
	static Class inlineProcessorListClass;
	static Class inlineProcessingActionClass;
	// Registers this class and its persistent field metadata with OpenJPA
	static {
		InlineProcessingAction prototype = new InlineProcessingAction();
		// The type entry must stay aligned with the name at the same position in pcFieldNames.
		pcFieldTypes = new Class[]{inlineProcessorListClass != null?inlineProcessorListClass:(inlineProcessorListClass = classForName("com.elronor.collaboration.inlineprocessing.InlineProcessorList"))};
		pcPCSuperclass = actionClass != null?actionClass:(actionClass = classForName("com.elronor.collaboration.rules.actions.Action"));
		PCRegistry.register(inlineProcessingActionClass != null?inlineProcessingActionClass:(inlineProcessingActionClass = classForName("com.elronor.collaboration.rules.actions.InlineProcessingAction")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "InlineProcessingAction", prototype);
	}
	/**
	 * Mirrors writeExternal field for field, with the processor list read last; both methods must
	 * change together.
	 */
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		this.pcReadUnmanaged(input);
		this.pcSetDetachedState(input.readObject());
		this.pcReplaceStateManager((StateManager) input.readObject());
		this.jpaId = input.readLong();
		this.jpaVersion = input.readInt();
		this.updateTimestamp = input.readLong();
		this.inlineProcessors = (InlineProcessorList) input.readObject();
	}

	protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(input);
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		this.pcWriteUnmanaged(output);
		// When writeDetached returns true, the remaining fields, including the list, are not
		// written here. Otherwise the id, version, timestamp and list follow in that order.
		if(this.pcStateManager != null) {
			if(this.pcStateManager.writeDetached(output)) {
				return;
			}
		} else {
			output.writeObject(this.pcGetDetachedState());
			output.writeObject((Object) null);
		}
		output.writeLong(this.jpaId);
		output.writeInt(this.jpaVersion);
		output.writeLong(this.updateTimestamp);
		output.writeObject(this.inlineProcessors);
	}

	protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
		super.pcWriteUnmanaged(output);
	}
}
