package com.elronor.collaboration;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

@Entity
@DataCache(name="messages")
@Table(name = "Messages")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DMI_NONSERIALIZABLE_OBJECT_WRITTEN", "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
            justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class Message extends AbstractPersistableObject implements MetadataEventContent, PersistenceCapable,
		Externalizable {

	// Shared with CustomData, which logs truncation through it.
	private static final Logger logger = Logger.getLogger(Message.class.getName());
	
	/*
	 *  OpenJPA internals 
	 */
	@Id
	@Column(name = "OID")
	@GeneratedValue
	private long jpaId;
	// Optimistic-lock counter stored in JdoVersion.
	@Version		
	@Column(name = "JdoVersion")
	private int jpaVersion;

	// Enhancer flags of the managed fields, in the order of pcFieldNames
	private static byte[] pcFieldFlags = {5, 26, 21, 26, 26, 26, 26, 26, 21, 21, 26, 5, 26, 26, 26, 26, 26, 26, 5, 26,
			26, 26, 26, 21, 26, 26, 26, 26, 21, 26, 26, 26, 21, 26, 26, 10, 5, 21, 26, 26, 26, 26};
	protected transient boolean pcVersionInit;
	protected transient StateManager pcStateManager;
	static Class class$Ljava$lang$String;
	static Class class$Lcom$elronor$collaboration$Message;
	private transient Object pcDetachedState;
	
    /*
     * Representation of custom data as field/value pairs.
     */
	@Entity
	@DataCache(name="messages")
	@Table(name="CustomData")
	public static class CustomData extends AbstractPersistableObject implements Metadata, PersistenceCapable,
			Externalizable {

		/**
		 * Field-name keys for the name and value parts of a pair.
		 */
		public static final transient String NAME = "name";
		public static final transient String VALUE = "value";

		/*
		 *  OpenJPA internals 
		 */
		@Id
		@Column(name = "OID")
		@GeneratedValue
		private long jpaId;
		@Version		
		@Column(name = "JdoVersion")
		private int jpaVersion;

		/*
		 *  Actual member fields
		 */
		@Column(name = "Name")
		private String name;
		/**
		 * Length 4000 matches the truncation done in the constructor and in setValue.
		 */
		@Column(name = "DataValue", length=4000)
		private String value;
		/**
		 * Persisting custom data also persists its message. The message is loaded only when first
		 * read.
		 */
		@ManyToOne (cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
		@JoinColumn(name = "MessageOID")
		private Message owningMessage;

		/*
		 *  Enhancer metadata, registered with PCRegistry below
		 */
		private static int pcInheritedFieldCount;
		/**
		 * Each name's position is its field index, 0 to 4, in every switch below, in
		 * pcGetManagedFieldCount and in the pcGet and pcSet helpers. Renaming, adding or
		 * reordering a field means updating all of them together with pcFieldTypes and
		 * pcFieldFlags.
		 */
		private static String[] pcFieldNames = {"jpaId", "jpaVersion", "name", "owningMessage", "value"};
		private static Class[] pcFieldTypes = {long.class, int.class,
				CustomData.class$Ljava$lang$String != null ? CustomData.class$Ljava$lang$String
				: (CustomData.class$Ljava$lang$String = class$("java.lang.String")),
				CustomData.class$Lcom$elronor$collaboration$Message != null
				? CustomData.class$Lcom$elronor$collaboration$Message
				: (CustomData.class$Lcom$elronor$collaboration$Message = class$("com.elronor.collaboration.Message")),
				CustomData.class$Ljava$lang$String != null ? CustomData.class$Ljava$lang$String
				: (CustomData.class$Ljava$lang$String = class$("java.lang.String"))};
		/**
		 * One flag per field, in pcFieldNames order.
		 */
		private static byte[] pcFieldFlags = {26, 21, 26, 21, 26};
		private static Class pcPCSuperclass;
		protected transient boolean pcVersionInit;
		protected transient StateManager pcStateManager;
		static Class class$Ljava$lang$String;
		static Class class$Lcom$elronor$collaboration$Message;
		static Class class$Lcom$elronor$collaboration$Message$CustomData;
		private transient Object pcDetachedState;

		static {
			// This must stay below the array initialisers. Static initialisers run in source
			// order, so moving it up would register null arrays.
			PCRegistry.register(class$Lcom$elronor$collaboration$Message$CustomData != null
					? class$Lcom$elronor$collaboration$Message$CustomData
					: (class$Lcom$elronor$collaboration$Message$CustomData = class$("com.elronor.collaboration.Message$CustomData")),
					pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "Message$CustomData", new CustomData());
		}
				
		/**
		 * Simple callable constructor 
		 */
		public CustomData (String name, String initialValue) {
			// Leaves the owning message null until setOwningMessage is called.
			this(name, initialValue, null);
		}
		
		/**
		 * 
		 * @param name
		 * @param initialValue
		 * @param owningMessage
		 */
		public CustomData (String name, String initialValue, Message owningMessage) {
			super();		
			this.name = "";
			this.value = "";
			
			// Truncate name
			if (name != null && name.length() > 255) {
				// The warning logs the whole untruncated text.
				logger.warn("name being truncated to 255: " + name);
				name = name.substring(0, 255);
			}
			
			// Truncate value
			if (initialValue != null && initialValue.length() > 4000) {
				logger.warn("initialValue being truncated to 4000: " + initialValue);
				initialValue = initialValue.substring(0, 4000); 
			}		
			
			this.name = name;
			this.value = initialValue;
			this.owningMessage = owningMessage;
		}
		
		/*
		 * Getters and setters
		 */
		public long getJpaId() {
			// Getters go through the pc helpers so a managed instance reports the field access to
			// its state manager before the value is returned.
			return pcGetjpaId(this);
		}
		
		public int getJpaVersion() {
			return pcGetjpaVersion(this);
		}
		
		/**
		 * @return Returns the name.
		 */
		@Override
		public String getName() {
			return pcGetname(this);
		}
		
		/**
		 * @return Returns the value.
		 */
		@Override
		public String getValue() {
			return pcGetvalue(this);
		}
		
		/**
		 * @param val
		 */
		@Override
		public void setValue(String val) {
			// Truncate value.
			if (val != null && val.length() > 4000) {
				logger.warn("newValue being truncated to 4000: " + val);
				val = val.substring(0, 4000); 
			}		
			
			pcSetvalue(this, val);
		}
		
		public Message getOwningMessage() {
			return pcGetowningMessage(this);
		}
		
		public void setOwningMessage(Message owningMessage) {
			pcSetowningMessage(this, owningMessage);
		}
		
		@Override
		public String toString() {
			// Yields "name:value", for example "color:red"; a null part prints as "null".
			return pcGetname(this) + ":" + pcGetvalue(this);
		}

		public int pcGetEnhancementContractVersion() {
			return 2;
		}
		
		/**
		 * Needed by the registration above and by pcNewInstance.
		 */
		public CustomData() {
		}

		/**
		 * Resolves a class by name once and caches it in the static class$ fields. A missing class
		 * becomes NoClassDefFoundError.
		 */
		static Class class$(String className) {
			try {
				return Class.forName(className);
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}

		protected void pcClearFields() {
			jpaId = 0L;
			jpaVersion = 0;
			name = null;
			owningMessage = null;
			value = null;
		}

		public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object objectId, boolean clearFields) {
			// The no-argument constructor leaves fields at their defaults unless clearFields nulls
			// them.
			CustomData data = new CustomData();
			if (clearFields) {
				data.pcClearFields();
			}
			data.pcStateManager = pcStateManager;
			// The state manager is attached before the key is copied, so the new instance carries
			// both.
			data.pcCopyKeyFieldsFromObjectId(objectId);
			return data;
		}

		public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean clearFields) {
			CustomData data = new CustomData();
			if (clearFields) {
				data.pcClearFields();
			}
			data.pcStateManager = pcStateManager;
			return data;
		}

		protected static int pcGetManagedFieldCount() {
			return 5;
		}

		/**
		 * Loads one field from the state manager into this instance.
		 */
		public void pcReplaceField(int fieldIndex) {
			int localIndex = fieldIndex - pcInheritedFieldCount;
			// Negative or out-of-range indices are rejected rather than ignored.
			if (localIndex < 0) {
				throw new IllegalArgumentException();
			}
			switch (localIndex) {
				case 0:
					jpaId = pcStateManager.replaceLongField(this, fieldIndex);
					return;
				case 1:
					jpaVersion = pcStateManager.replaceIntField(this, fieldIndex);
					// Marks the version as loaded even when it is 0; pcIsDetached relies on this.
					pcVersionInit = true;
					return;
				case 2:
					name = (String) pcStateManager.replaceStringField(this, fieldIndex);
					return;
				case 3:
					owningMessage = (Message) pcStateManager.replaceObjectField(this, fieldIndex);
					return;
				case 4:
					value = (String) pcStateManager.replaceStringField(this, fieldIndex);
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

		/**
		 * Hands one field's current value to the state manager.
		 */
		public void pcProvideField(int fieldIndex) {
			int localIndex = fieldIndex - pcInheritedFieldCount;
			if (localIndex < 0) {
				throw new IllegalArgumentException();
			}
			switch (localIndex) {
				case 0:
					pcStateManager.providedLongField(this, fieldIndex, jpaId);
					return;
				case 1:
					pcStateManager.providedIntField(this, fieldIndex, jpaVersion);
					return;
				case 2:
					pcStateManager.providedStringField(this, fieldIndex, name);
					return;
				case 3:
					pcStateManager.providedObjectField(this, fieldIndex, owningMessage);
					return;
				case 4:
					pcStateManager.providedStringField(this, fieldIndex, value);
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

		protected void pcCopyField(CustomData data, int fieldIndex) {
			int localIndex = fieldIndex - pcInheritedFieldCount;
			if (localIndex < 0) {
				throw new IllegalArgumentException();
			}
			switch (localIndex) {
				case 0:
					jpaId = data.jpaId;
					return;
				case 1:
					jpaVersion = data.jpaVersion;
					return;
				case 2:
					name = data.name;
					return;
				case 3:
					owningMessage = data.owningMessage;
					return;
				case 4:
					value = data.value;
					return;
				default:
					throw new IllegalArgumentException();
			}
		}

		public void pcCopyFields(Object source, int[] fieldIndices) {
			CustomData data = (CustomData) source;
			// Copying is allowed only between instances sharing the same non-null state manager.
			if (data.pcStateManager != pcStateManager) {
				throw new IllegalArgumentException();
			}
			if (pcStateManager == null) {
				throw new IllegalStateException();
			}
			for (int i = 0; i < fieldIndices.length; i++) {
				pcCopyField(data, fieldIndices[i]);
			}
		}

		public Object pcGetGenericContext() {
			if (pcStateManager == null) {
				return null;
			}
			return pcStateManager.getGenericContext();
		}

		@Override
		public Object pcFetchObjectId() {
			if (pcStateManager == null) {
				return null;
			}
			return pcStateManager.fetchObjectId();
		}

		@Override
		public boolean pcIsDeleted() {
			if (pcStateManager == null) {
				return false;
			}
			return pcStateManager.isDeleted();
		}

		public boolean pcIsDirty() {
			if (this.pcStateManager == null) {
				return false;
			}
			StateManager pcStateManager = this.pcStateManager;
			// The dirty check runs before isDirty so that changes not yet reported are counted.
			RedefinitionHelper.dirtyCheck(pcStateManager);
			return pcStateManager.isDirty();
		}

		public boolean pcIsNew() {
			if (pcStateManager == null) {
				return false;
			}
			return pcStateManager.isNew();
		}

		public boolean pcIsPersistent() {
			if (pcStateManager == null) {
				return false;
			}
			return pcStateManager.isPersistent();
		}

		public boolean pcIsTransactional() {
			if (pcStateManager == null) {
				return false;
			}
			return pcStateManager.isTransactional();
		}

		public boolean pcSerializing() {
			if (pcStateManager == null) {
				return false;
			}
			return pcStateManager.serializing();
		}

		public void pcDirty(String fieldName) {
			if (pcStateManager == null) {
				return;
			}
			pcStateManager.dirty(fieldName);
		}

		@Override
		public StateManager pcGetStateManager() {
			return pcStateManager;
		}

		public Object pcGetVersion() {
			// Without a state manager the raw field is returned boxed, so a new instance reports
			// 0.
			if (pcStateManager == null) {
				return new Integer(jpaVersion);
			}
			return pcStateManager.getVersion();
		}

		/**
		 * An existing state manager decides its own replacement. Only a bare instance takes the
		 * argument directly.
		 */
		public synchronized void pcReplaceStateManager(StateManager pcStateManager) throws SecurityException {
			if (this.pcStateManager != null) {
				this.pcStateManager = this.pcStateManager.replaceStateManager(pcStateManager);
				return;
			}
			this.pcStateManager = pcStateManager;
		}

		public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) {
			throw new InternalException();
		}

		public void pcCopyKeyFieldsToObjectId(Object objectId) {
			throw new InternalException();
		}

		public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId) {
			// objectId must be a LongId; any other id type fails the cast.
			LongId id = (LongId) objectId;
			consumer.storeLongField(0 + pcInheritedFieldCount, id.getId());
		}

		public void pcCopyKeyFieldsFromObjectId(Object objectId) {
			jpaId = ((LongId) objectId).getId();
		}

		/**
		 * key must be a String; the cast fails on anything else.
		 */
		public Object pcNewObjectIdInstance(Object key) {
			return new LongId(class$Lcom$elronor$collaboration$Message$CustomData != null
					? class$Lcom$elronor$collaboration$Message$CustomData
					: (class$Lcom$elronor$collaboration$Message$CustomData = class$("com.elronor.collaboration.Message$CustomData")),
					(String) key);
		}

		public Object pcNewObjectIdInstance() {
			return new LongId(class$Lcom$elronor$collaboration$Message$CustomData != null
					? class$Lcom$elronor$collaboration$Message$CustomData
					: (class$Lcom$elronor$collaboration$Message$CustomData = class$("com.elronor.collaboration.Message$CustomData")),
					jpaId);
		}

		private static final long pcGetjpaId(CustomData data) {
			if (data.pcStateManager == null) {
				return data.jpaId;
			}
			int fieldIndex = pcInheritedFieldCount + 0;
			data.pcStateManager.accessingField(fieldIndex);
			return data.jpaId;
		}

		/**
		 * A detached or new instance just sets the field. A managed one routes the change through
		 * the state manager, which tracks old and new values.
		 */
		private static final void pcSetjpaId(CustomData data, long jpaId) {
			if (data.pcStateManager == null) {
				data.jpaId = jpaId;
				return;
			}
			data.pcStateManager.settingLongField(data, pcInheritedFieldCount + 0, data.jpaId, jpaId, 0);
		}

		private static final int pcGetjpaVersion(CustomData data) {
			if (data.pcStateManager == null) {
				return data.jpaVersion;
			}
			int fieldIndex = pcInheritedFieldCount + 1;
			data.pcStateManager.accessingField(fieldIndex);
			return data.jpaVersion;
		}

		/**
		 * Setting the version directly also marks it as initialised for pcIsDetached.
		 */
		private static final void pcSetjpaVersion(CustomData data, int jpaVersion) {
			if (data.pcStateManager == null) {
				data.jpaVersion = jpaVersion;
				data.pcVersionInit = true;
				return;
			}
			data.pcStateManager.settingIntField(data, pcInheritedFieldCount + 1, data.jpaVersion, jpaVersion, 0);
		}

		private static final String pcGetname(CustomData data) {
			if (data.pcStateManager == null) {
				return data.name;
			}
			int fieldIndex = pcInheritedFieldCount + 2;
			data.pcStateManager.accessingField(fieldIndex);
			return data.name;
		}

		private static final void pcSetname(CustomData data, String name) {
			if (data.pcStateManager == null) {
				data.name = name;
				return;
			}
			data.pcStateManager.settingStringField(data, pcInheritedFieldCount + 2, data.name, name, 0);
		}

		private static final Message pcGetowningMessage(CustomData data) {
			if (data.pcStateManager == null) {
				return data.owningMessage;
			}
			int fieldIndex = pcInheritedFieldCount + 3;
			data.pcStateManager.accessingField(fieldIndex);
			return data.owningMessage;
		}

		private static final void pcSetowningMessage(CustomData data, Message owningMessage) {
			if (data.pcStateManager == null) {
				data.owningMessage = owningMessage;
				return;
			}
			data.pcStateManager.settingObjectField(data, pcInheritedFieldCount + 3, data.owningMessage, owningMessage,
					0);
		}

		private static final String pcGetvalue(CustomData data) {
			if (data.pcStateManager == null) {
				return data.value;
			}
			int fieldIndex = pcInheritedFieldCount + 4;
			data.pcStateManager.accessingField(fieldIndex);
			return data.value;
		}

		private static final void pcSetvalue(CustomData data, String value) {
			if (data.pcStateManager == null) {
				data.value = value;
				return;
			}
			data.pcStateManager.settingStringField(data, pcInheritedFieldCount + 4, data.value, value, 0);
		}

		/**
		 * This answers in three ways. An attached state manager decides. Without one, detached
		 * state other than DESERIALIZED, a nonzero version or an initialised version flag means
		 * detached. Otherwise null means it cannot be told.
		 */
		public Boolean pcIsDetached() {
			if (pcStateManager != null) {
				if (pcStateManager.isDetached()) {
					return Boolean.TRUE;
				}
				return Boolean.FALSE;
			}
			if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
				return Boolean.TRUE;
			}
			if (jpaVersion != 0) {
				return Boolean.TRUE;
			}
			if (pcVersionInit) {
				return Boolean.TRUE;
			}
			return null;
		}

		public Object pcGetDetachedState() {
			return pcDetachedState;
		}

		public void pcSetDetachedState(Object pcDetachedState) {
			this.pcDetachedState = pcDetachedState;
		}

		/**
		 * Reads must keep the exact order writeExternal writes: unmanaged data, detached state,
		 * state manager, id, version, name, owningMessage, value.
		 */
		@Override
		public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
			pcReadUnmanaged(input);
			pcSetDetachedState(input.readObject());
			pcReplaceStateManager((StateManager) input.readObject());
			jpaId = input.readLong();
			jpaVersion = input.readInt();
			name = (String) input.readObject();
			owningMessage = (Message) input.readObject();
			value = (String) input.readObject();
		}

		protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
		}

		@Override
		public void writeExternal(ObjectOutput output) throws IOException {
			pcWriteUnmanaged(output);
			if (pcStateManager != null) {
				// When the state manager writes the detached form itself, nothing more is written
				// here.
				if (pcStateManager.writeDetached(output)) {
					return;
				}
			} else {
				output.writeObject(pcGetDetachedState());
				// The null stands in the state-manager slot so that readExternal's second
				// readObject stays aligned.
				output.writeObject(null);
			}
			output.writeLong(jpaId);
			output.writeInt(jpaVersion);
			output.writeObject(name);
			output.writeObject(owningMessage);
			output.writeObject(value);
		}

		protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
		}
		
	} // end CustomData class   
} // end Message class
