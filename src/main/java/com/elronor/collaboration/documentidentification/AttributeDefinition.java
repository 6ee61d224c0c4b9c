/*
 * A persisted pair of a metadata name and an XPath string that is copyable, and whose fields are
 * read and written through a StateManager whenever one is attached. Public getters and setters
 * delegate to private static pcGet/pcSet helpers, which touch the field directly while
 * pcStateManager is null and otherwise notify the manager first. Every field is addressed by an
 * absolute index: pcInheritedFieldCount plus a local slot of 0 for jpaId, 1 for jpaVersion, 2 for
 * metadataName and 3 for xpath. The same slot order is used by the switch methods, the pcField
 * arrays and the static registration, so they must change together.
 */
package com.elronor.collaboration.documentidentification;

import com.elronor.lang.Copyable;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Attributes for document identification from metadata.
 */
@Entity
@Table(name="CmAttributeDefs")
@DiscriminatorColumn(name="Class")
@DiscriminatorStrategy(value="class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public class AttributeDefinition implements Copyable, PersistenceCapable {

	// Local slot 0; pcCopyKeyFieldsFromObjectId fills it from a LongId, and pcNewObjectIdInstance
	// builds a LongId from it.
	@Id
	@Column(name = "OID")
	@GeneratedValue
	private long jpaId;

	// Local slot 1; a nonzero value makes pcIsDetached answer TRUE for an unmanaged instance.
	@Version
	@Column(name = "JdoVersion")
	private int jpaVersion;

	@Column(name = "MetadataName")
	private String metadataName;

	@Column(name = "Xpath")
	private String xpath;
	
	// Leaves xpath null, and jpaId and jpaVersion at 0, until persistence assigns them.
	public AttributeDefinition(String metadataName) {
		this.metadataName = metadataName;
	}

	public AttributeDefinition(String metadataName, String xpath) {
		this.metadataName = metadataName;
		this.xpath = xpath;
	}

	// Reads through pcGetjpaId, so a managed instance reports the access to its state manager
	// before the value is returned.
	public long getJpaId() {
		return pcGetjpaId(this);
	}

	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	/* (non-Javadoc)
	 * @see com.elronor.lang.Copyable#copy()
	 */
	@Override
	public Object copy() {
		// Only the name and XPath are carried over, so the copy has jpaId 0, jpaVersion 0 and no
		// state manager, and is unmanaged.
		return new AttributeDefinition(
		        pcGetmetadataName(this),
		        pcGetxpath(this) );
	}

	/* (non-Javadoc)
	 * @see com.elronor.lang.Copyable#copyInto(java.lang.Object)
	 */
	@Override
	public void copyInto(Object destination) {
		// A null destination is ignored; any object that is not an AttributeDefinition fails the
		// cast below with ClassCastException.
		if (destination == null) {
			return;
		}

		AttributeDefinition theCopy = (AttributeDefinition)destination;
		// Writes go through pcSet helpers so that, if the destination is managed, its own state
		// manager records the change.
		pcSetmetadataName(theCopy, pcGetmetadataName(this));
		pcSetxpath(theCopy, pcGetxpath(this));
	}

	public String getMetadataName() {
		return pcGetmetadataName(this);
	}

	public void setMetadataName(String metadataName) {
		pcSetmetadataName(this, metadataName);
	}

	public String getXpath() {
		return pcGetxpath(this);
	}

	public void setXpath(String xpath) {
		pcSetxpath(this, xpath);
	}

	/*

	This section is code that is added by the openjpa enhancer.

	It should not be manually modified

	 */
	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	// Used by pcNewInstance and by the static registration below, which both need an instance
	// before any field is known.
	public AttributeDefinition()
	{
	}

	// Resets every persistent field to its Java default; pcVersionInit is left as it was.
	protected void pcClearFields() {
		this.jpaId = 0L;
		this.jpaVersion = 0;
		this.metadataName = null;
		this.xpath = null;

	}

	public PersistenceCapable pcNewInstance(StateManager stateManager,
			Object objectId, boolean clearFields)
		{
		AttributeDefinition instance = new AttributeDefinition();
		if (clearFields) {
			instance.pcClearFields();
		}
		instance.pcStateManager = stateManager;
		// The objectId must be a LongId, otherwise the cast inside pcCopyKeyFieldsFromObjectId
		// throws.
		instance.pcCopyKeyFieldsFromObjectId(objectId);
		return instance;
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager,
			boolean clearFields)
		{
		AttributeDefinition instance = new AttributeDefinition();
		if (clearFields) {
			instance.pcClearFields();
		}
		instance.pcStateManager = stateManager;
		return instance;
	}


	protected static int pcGetManagedFieldCount() {
		// Must equal the number of persistent fields and the length of pcFieldNames, pcFieldTypes
		// and pcFieldFlags.
		return 4;
	}

	public void pcReplaceField(int fieldIndex) {
		// Turns the absolute index into a local slot; with pcInheritedFieldCount 0, index 2 maps
		// to metadataName, and a negative result or one above 3 is rejected.
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0) {
			throw new IllegalArgumentException();
		}
		switch (i) {
			case 0:
				this.jpaId = this.pcStateManager.replaceLongField(this, fieldIndex);
				break;
			case 1:
				this.jpaVersion = this.pcStateManager.replaceIntField(this, fieldIndex);
				// Marks the version as set even when the manager supplies 0, which pcIsDetached
				// relies on.
				this.pcVersionInit = true;
				break;
			case 2:
				this.metadataName = this.pcStateManager.replaceStringField(this, fieldIndex);
				break;
			case 3:
				this.xpath = this.pcStateManager.replaceStringField(this, fieldIndex);
				break;
			default:
				throw new IllegalArgumentException();
		}
	}

	public void pcReplaceFields(int[] fieldIndices) {
		// Indices are handled in order, so an invalid index throws after the earlier fields were
		// already replaced.
		for (int i = 0; i < fieldIndices.length; i++) {
			pcReplaceField(fieldIndices[i]);
		}
	}

	// Hands the current raw value of one field to the state manager, the reverse direction of
	// pcReplaceField.
	public void pcProvideField(int fieldIndex) {
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0) {
			throw new IllegalArgumentException();
		}
		switch (i) {
			case 0:
				this.pcStateManager.providedLongField(this, fieldIndex, this.jpaId);
				break;
			case 1:
				this.pcStateManager.providedIntField(this, fieldIndex, this.jpaVersion);
				break;
			case 2:
				this.pcStateManager
						.providedStringField(this, fieldIndex, this.metadataName);
				break;
			case 3:
				this.pcStateManager
						.providedStringField(this, fieldIndex, this.xpath);
				break;
			default:
				throw new IllegalArgumentException();
		}
	}

	public void pcProvideFields(int[] fieldIndices) {
		for (int i = 0; i < fieldIndices.length; i++) {
			pcProvideField(fieldIndices[i]);
		}
	}

	// Copies the raw field value from source, bypassing both state managers.
	protected void pcCopyField(AttributeDefinition source,
			int fieldIndex) {
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0) {
			throw new IllegalArgumentException();
		}
		switch (i) {
			case 0:
				this.jpaId = source.jpaId;
				break;
			case 1:
				this.jpaVersion = source.jpaVersion;
				break;
			case 2:
				this.metadataName = source.metadataName;
				break;
			case 3:
				this.xpath = source.xpath;
				break;
			default:
				throw new IllegalArgumentException();
		}
	}

	public void pcCopyFields(Object sourceObject, int[] fieldIndices) {
		AttributeDefinition source = (AttributeDefinition)sourceObject;
		// Both instances must share one state manager; two unmanaged instances pass this test and
		// are then rejected by the null check below.
		if (source.pcStateManager != this.pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (this.pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < fieldIndices.length; i++) {
			pcCopyField(source, fieldIndices[i]);
		}
	}

	public Object pcGetGenericContext() {
		if (this.pcStateManager == null) {
			return null;
		}
		return this.pcStateManager.getGenericContext();
	}

	public Object pcFetchObjectId() {
		if (this.pcStateManager == null) {
			return null;
		}
		return this.pcStateManager.fetchObjectId();
	}

	public boolean pcIsDeleted() {
		if (this.pcStateManager == null) {
			return false;
		}
		return this.pcStateManager.isDeleted();
	}

	public boolean pcIsDirty() {
		if (this.pcStateManager == null) {
			return false;
		}
		StateManager sm = this.pcStateManager;
		// Lets the manager detect changes made without the setters before it is asked whether the
		// instance is dirty.
		RedefinitionHelper.dirtyCheck(this.pcStateManager);
		return sm.isDirty();
	}

	public boolean pcIsNew() {
		if (this.pcStateManager == null) {
			return false;
		}
		return this.pcStateManager.isNew();
	}

	public boolean pcIsPersistent() {
		if (this.pcStateManager == null) {
			return false;
		}
		return this.pcStateManager.isPersistent();
	}

	public boolean pcIsTransactional() {
		if (this.pcStateManager == null) {
			return false;
		}
		return this.pcStateManager.isTransactional();
	}

	public boolean pcSerializing() {
		if (this.pcStateManager == null) {
			return false;
		}
		return this.pcStateManager.serializing();
	}

	public void pcDirty(String fieldName) {
		if (this.pcStateManager == null) {
			return;
		}
		this.pcStateManager.dirty(fieldName);
	}

	public StateManager pcGetStateManager() {
		return this.pcStateManager;
	}

	public Object pcGetVersion() {
		if (this.pcStateManager == null) {
			// An unmanaged instance reports its own version field, boxed.
			return new Integer(this.jpaVersion);
		}
		return this.pcStateManager.getVersion();
	}

	// Synchronized so concurrent replacements cannot interleave; an attached manager decides what
	// replaces it, while an unmanaged instance takes the given manager directly.
	public synchronized void pcReplaceStateManager(StateManager stateManager)
			throws SecurityException {
		if (this.pcStateManager != null) {
			this.pcStateManager = this.pcStateManager
					.replaceStateManager(stateManager);
		} else {
			this.pcStateManager = stateManager;
		}
	}

	public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier,
			Object objectId) {
		// Building an object id from the key fields is not supported for this type and always
		// throws.
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object objectId) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsFromObjectId(
			FieldConsumer consumer, Object objectId) {
		LongId id = (LongId)objectId;
		// Stores the id through the consumer at the absolute index of jpaId rather than writing
		// the field itself.
		consumer.storeLongField(0 + pcInheritedFieldCount, id
				.getId());
	}

	public void pcCopyKeyFieldsFromObjectId(Object objectId) {
		LongId id = (LongId)objectId;
		this.jpaId = id.getId();
	}

	public Object pcNewObjectIdInstance(Object key) {
		// The key must be a String, which LongId parses; any other type fails the cast.
		return new LongId(attributeDefinitionClass != null ? attributeDefinitionClass
				: (attributeDefinitionClass = class$("com.elronor.collaboration.documentidentification.AttributeDefinition")),
				(String)key);
	}

	public Object pcNewObjectIdInstance() {
		// Uses the current jpaId, so an instance that was never stored yields an id of 0.
		return new LongId(attributeDefinitionClass != null ? attributeDefinitionClass
			 : (attributeDefinitionClass = class$("com.elronor.collaboration.documentidentification.AttributeDefinition")),
			 this.jpaId);
	}

	// Unmanaged instances read the field directly; managed ones call accessingField first so the
	// manager can load the value before it is read.
	private static final long pcGetjpaId(AttributeDefinition definition) {
		if (definition.pcStateManager == null) {
			return definition.jpaId;
		}

		int i = pcInheritedFieldCount + 0;
		definition.pcStateManager.accessingField(i);
		return definition.jpaId;
	}

	private static final void pcSetjpaId(AttributeDefinition definition, long value) {
		if (definition.pcStateManager == null) {
			definition.jpaId = value;
			return;
		}

		// The field itself is not written here; the manager receives the old and new value for the
		// absolute index.
		definition.pcStateManager.settingLongField(
		  definition,
		  pcInheritedFieldCount + 0,
		  definition.jpaId,
		  value,
		  0);
	}

	private static final int pcGetjpaVersion(AttributeDefinition definition) {
		if (definition.pcStateManager == null) {
			return definition.jpaVersion;
		}
		int i = pcInheritedFieldCount + 1;
		definition.pcStateManager.accessingField(i);
		return definition.jpaVersion;
	}

	private static final void pcSetjpaVersion(
			AttributeDefinition definition, int value) {
		if (definition.pcStateManager == null) {
			definition.jpaVersion = value;
			// Only the unmanaged path records that a version was set explicitly.
			definition.pcVersionInit = true;
			return;
		}
		definition.pcStateManager.settingIntField(
				definition, pcInheritedFieldCount + 1,
				definition.jpaVersion, value, 0);
	}

	private static final String pcGetmetadataName(
			AttributeDefinition definition) {
		if (definition.pcStateManager == null) {
			return definition.metadataName;
		}
		int i = pcInheritedFieldCount + 2;
		definition.pcStateManager.accessingField(i);
		return definition.metadataName;
	}

	private static final void pcSetmetadataName(
			AttributeDefinition definition, String value) {
		if (definition.pcStateManager == null) {
			definition.metadataName = value;
			return;
		}
		definition.pcStateManager.settingStringField(
				definition, pcInheritedFieldCount + 2,
				definition.metadataName, value, 0);
	}

	private static final String pcGetxpath(
			AttributeDefinition definition) {
		if (definition.pcStateManager == null) {
			return definition.xpath;
		}
		int i = pcInheritedFieldCount + 3;
		definition.pcStateManager.accessingField(i);
		return definition.xpath;
	}

	private static final void pcSetxpath(
			AttributeDefinition definition, String value) {
		if (definition.pcStateManager == null) {
			definition.xpath = value;
			return;
		}
		definition.pcStateManager.settingStringField(
				definition, pcInheritedFieldCount + 3,
				definition.xpath, value, 0);
	}

	/* (non-Javadoc)
	 * @see org.apache.openjpa.enhance.PersistenceCapable#pcIsDetached()
	 */
	@Override
	public Boolean pcIsDetached() {
		// Checks run in a fixed order: the manager's answer, then a detached state other than
		// DESERIALIZED, then a nonzero version, then pcVersionInit. For example, new
		// AttributeDefinition("x") with no manager, no detached state and version 0 falls through
		// every check and returns null, meaning undetermined.
		if (pcStateManager != null) {
			if (pcStateManager.isDetached()) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		}

		if (this.pcGetDetachedState() != null &&
			this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
			return Boolean.TRUE;
		}

		if (jpaVersion != 0) {
			return Boolean.TRUE;
		}

		if (pcVersionInit == true) {
			return Boolean.TRUE;
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetDetachedState()
	 */
	@Override
	public Object pcGetDetachedState() {
		return pcDetachedState;
	}

	/* (non-Javadoc)
	 * @see org.apache.openjpa.enhance.PersistenceCapable#pcSetDetachedState(java.lang.Object)
	 */
	@Override
	public void pcSetDetachedState(Object state) {
		pcDetachedState = state;
	}

	// Fields used by OpenJPA for state management
	private transient Object pcDetachedState;

	// Ordered by local slot, matching the switch cases above.
	private static String[] pcFieldNames = { "jpaId", "jpaVersion",
			"metadataName", "xpath" };

	// Parallel to pcFieldNames: long, int, String, String; the String class is looked up once and
	// cached in stringClass.
	private static Class[] pcFieldTypes = { Long.TYPE, Integer.TYPE,
			AttributeDefinition.stringClass != null ? AttributeDefinition.stringClass
					: (AttributeDefinition.stringClass = class$("java.lang.String")),
			AttributeDefinition.stringClass != null ? AttributeDefinition.stringClass
					: (AttributeDefinition.stringClass = class$("java.lang.String")) };

	// One entry per field in the same slot order, passed unchanged to PCRegistry.
	private static byte[] pcFieldFlags = { 26, 21, 26, 26 };

	// Null means the instance is unmanaged; every pc accessor tests it before delegating.
	protected transient StateManager pcStateManager;

	private static Class pcPCSuperclass = null;

	// Zero because pcPCSuperclass is null, so absolute and local field indices are equal.
	private static int pcInheritedFieldCount = 0;

	protected transient boolean pcVersionInit;


	/*
	 * openjpa class utilities
	 */
	static Class stringClass;
	// Filled lazily by class$ on first use and reused afterwards.
	static Class attributeDefinitionClass;

	/*
	 * class utilities
	 *
	 */
	static Class class$(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException exception) {
			// Turns a failed lookup into an Error so the static field initializers need no checked
			// exception handling.
			throw new NoClassDefFoundError(exception.getMessage());
		}
	}

	static {
		// Runs when the class is loaded; the field arrays are declared above this block, so static
		// initialization order guarantees they are filled before registration uses them and the
		// prototype instance.
		PCRegistry.register(attributeDefinitionClass != null ? attributeDefinitionClass
				: (attributeDefinitionClass = class$("com.elronor.collaboration.documentidentification.AttributeDefinition")),
				pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
				"AttributeDefinition", new AttributeDefinition());
	}
}
