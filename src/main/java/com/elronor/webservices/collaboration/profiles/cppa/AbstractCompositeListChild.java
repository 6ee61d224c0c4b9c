/*
 * Stores a child element of a composite list (its child id, MIME type and MIME parameters, plus a
 * generated key and an optimistic-lock version) as an OpenJPA entity built from a v20b JAXB
 * element. The JAXB constructor calls parseChild, which subclasses can extend, and parseChild
 * calls parseAttributes, which copies the three string attributes and rejects a blank id. Every
 * public accessor goes through a private static pcGet/pcSet pair. That pair touches the field
 * directly while no StateManager is attached, and otherwise reports the access or change to the
 * StateManager. The five managed fields keep fixed local slots 0 to 4 (id, jpaId, jpaVersion,
 * mimeParameters, mimeType), offset by pcInheritedFieldCount, and every switch, name table and
 * serialization sequence depends on that order. Externalizable support writes the detached state,
 * a state manager and the fields in the same order that readExternal reads them back.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import com.dalrolia.util.StringUtil;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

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
 * <p>
 * Base class for any child element in a <CompositeChildList>.
 * 
 */
@Entity
@Table(name = "AbstractCompositeListChild")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy(value = "class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR",
		"NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class AbstractCompositeListChild extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

	// Managed slot 1 and the primary key; pcNewObjectIdInstance wraps it in a LongId, and
	// pcCopyKeyFieldsFromObjectId restores it from one.
	@Id
	@Column(name = "OID")
	@GeneratedValue
	long jpaId;

	// Managed slot 2, the optimistic-lock column; when no StateManager is attached, a nonzero
	// value here makes pcIsDetached report TRUE.
	@Version
	@Column(name = "JdoVersion")
	int jpaVersion;

	// Managed slot 0; it is required when built from JAXB, because parseAttributes throws if it is
	// null, empty or blank.
	@Column(name = "ChildId")
	String id;

	@Column(name = "MimeType")
	String mimeType;

	@Column(name = "MimeParameters")
	String mimeParameters;

	// OpenJPA needs this no-arg form, since pcNewInstance and the static PCRegistry registration
	// both create instances through it; it runs the init hook so subclass setup happens.
	public AbstractCompositeListChild() {
		super();
		init();
	}

	/**
	 * Constructor that takes the version 2.0b JAXB element and parses it to
	 * create persistable data.
	 * 
	 * @param jaxbAbstractCompositeListChild
	 * @throws CpaException
	 */
	public AbstractCompositeListChild(com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCompositeListChild jaxbAbstractCompositeListChild)
			throws CpaException {
		this();
		init();

		// parseChild can be overridden, so a subclass can parse its own content as well; a blank
		// id raises CpaException and the constructor does not complete.
		parseChild(jaxbAbstractCompositeListChild);
	}

	/**
	 * @return jpa Id
	 */
	public long getJpaId() {
		// Reads through pcGetjpaId, so a managed instance reports the access to its StateManager
		// before the value is returned.
		return pcGetjpaId(this);
	}

	/**
	 * @return jpa Version
	 */
	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	/**
	 * method to be called during construction for things set up in the child
	 * class.
	 */
	protected void init() {
	}

	/**
	 * @return The ChildId
	 */

	public String getId() {
		return pcGetid(this);
	}

	/**
	 * Mutator method for ChildId
	 * 
	 * @param id
	 */

	public void setId(String id) {
		// Writes through pcSetid; an unmanaged instance simply assigns, while a managed one hands
		// the old and new values to the StateManager.
		pcSetid(this, id);
	}

	/**
	 * @return The mimetype
	 */

	public String getMimetype() {
		return pcGetmimeType(this);
	}

	/**
	 * Mutator method for mimetype
	 * 
	 * @param mimetype
	 */

	public void setMimetype(String mimetype) {
		pcSetmimeType(this, mimetype);
	}

	/**
	 * @return The mimeparameters
	 */
	public String getMimeparameters() {
		return pcGetmimeParameters(this);
	}

	/**
	 * Mutator method for mimeparameters
	 * 
	 * @param mimeParameters
	 */
	public void setMimeparameters(String mimeParameters) {
		pcSetmimeParameters(this, mimeParameters);
	}

	// Attributes are copied before any check, and only the id is validated; for example, an id of
	// "  " is blank, so CpaException is thrown. The MIME type and parameters are stored even when
	// null.
	private void parseAttributes(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCompositeListChild jaxbAbstractCompositeListChild)
			throws CpaException {
		pcSetid(this, jaxbAbstractCompositeListChild.getId());
		// The check reads the value back through pcGetid, so it sees whatever the setter path
		// stored rather than the raw JAXB value.
		if (StringUtil.isNullEmptyOrBlank(pcGetid(this))) {
			throw new CpaException("id attribute is not present or is empty");
		}
		pcSetmimeType(this, jaxbAbstractCompositeListChild.getMimetype());
		pcSetmimeParameters(this, jaxbAbstractCompositeListChild.getMimeparameters());
	}

	/**
	 * @param jaxbAbstractCompositeListChild
	 * @throws CpaException
	 */
	protected void parseChild(
			com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCompositeListChild jaxbAbstractCompositeListChild)
			throws CpaException {
		parseAttributes(jaxbAbstractCompositeListChild);
	}

	/**
	 * OpenJPA bytecode enhancer generated methods.
	 */

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetEnhancementContractVersion()
	 */
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	// Turns the checked ClassNotFoundException into NoClassDefFoundError, so the static
	// initializer and the lazy class lookups below need no checked handling.
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// Resets all five managed fields to their Java defaults; pcNewInstance calls it only when its
	// clear flag is true.
	protected void pcClearFields() {
		id = null;
		jpaId = 0;
		jpaVersion = 0;
		mimeParameters = null;
		mimeType = null;
	}

	// Creates a fresh instance, optionally clears it, attaches the given StateManager, and then
	// loads jpaId from the object id, which must be a LongId or the cast fails.
	public PersistenceCapable pcNewInstance(StateManager pcStateManager,
			Object oid, boolean clear) {
		AbstractCompositeListChild result = new AbstractCompositeListChild();
		if (clear)
			result.pcClearFields();
		result.pcStateManager = pcStateManager;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	public PersistenceCapable pcNewInstance(StateManager pcStateManager,
			boolean clear) {
		AbstractCompositeListChild result = new AbstractCompositeListChild();
		if (clear)
			result.pcClearFields();
		result.pcStateManager = pcStateManager;
		return result;
	}

	// Must equal the five entries of pcFieldNames; the five local slots follow any inherited ones.
	protected static int pcGetManagedFieldCount() {
		return 5;
	}

	// Turns an absolute index into a local slot. With pcInheritedFieldCount 0, index 2 gives slot
	// 2, so jpaVersion is loaded from the StateManager. A negative slot or a slot above 4 throws
	// IllegalArgumentException.
	public void pcReplaceField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();

		switch (i) {
		case 0:
			this.id = pcStateManager
					.replaceStringField(this, index);
			break;
		case 1:
			this.jpaId = pcStateManager.replaceLongField(this,
					index);
			break;
		case 2:
			this.jpaVersion = pcStateManager
					.replaceIntField(this, index);
			// Records that a version was loaded, so pcIsDetached can treat the instance as having
			// a real version even when the value is 0.
			pcVersionInit = true;
			break;
		case 3:
			this.mimeParameters = pcStateManager
					.replaceStringField(this, index);
			break;
		case 4:
			this.mimeType = pcStateManager
					.replaceStringField(this, index);
			break;

		default:
			throw new IllegalArgumentException();
		}
	}

	public void pcReplaceFields(int[] indices) {
		for (int i = 0; i < indices.length; i++)
			pcReplaceField(indices[i]);
	}

	// Mirrors pcReplaceField in the other direction: it hands the current value of the slot to the
	// StateManager, using the same slot order.
	public void pcProvideField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();

		switch (i) {
		case 0:
			pcStateManager.providedStringField(this, index,
					this.id);
			break;
		case 1:
			pcStateManager.providedLongField(this, index,
					this.jpaId);
			break;
		case 2:
			pcStateManager.providedIntField(this, index,
					this.jpaVersion);
			break;
		case 3:
			pcStateManager.providedStringField(this, index,
					this.mimeParameters);
			break;
		case 4:
			pcStateManager.providedStringField(this, index,
					this.mimeType);
			break;

		default:
			throw new IllegalArgumentException();
		}
	}

	public void pcProvideFields(int[] indices) {
		for (int i = 0; i < indices.length; i++)
			pcProvideField(indices[i]);
	}

	// Copies straight between fields without going through pcGet/pcSet, so no access or dirty
	// notification is raised for the copy.
	protected void pcCopyField(AbstractCompositeListChild obj, int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();

		switch (i) {
		case 0:
			this.id = obj.id;
			break;
		case 1:
			this.jpaId = obj.jpaId;
			break;
		case 2:
			this.jpaVersion = obj.jpaVersion;
			break;
		case 3:
			this.mimeParameters = obj.mimeParameters;
			break;
		case 4:
			this.mimeType = obj.mimeType;
			break;

		default:
			throw new IllegalArgumentException();
		}
	}

	// Both instances must share one StateManager, and it must not be null. The checks run in that
	// order, so two unmanaged instances pass the first check and then fail with
	// IllegalStateException.
	public void pcCopyFields(Object obj, int[] indices) {
		AbstractCompositeListChild other = (AbstractCompositeListChild) obj;
		if (other.pcStateManager != this.pcStateManager)
			throw new IllegalArgumentException();
		if (this.pcStateManager == null)
			throw new IllegalStateException();

		for (int i = 0; i < indices.length; i++)
			pcCopyField(other, indices[i]);
	}

	// Like the other state queries below, it gives a neutral answer (null or false) when no
	// StateManager is attached.
	public Object pcGetGenericContext() {
		if (this.pcStateManager == null)
			return null;

		return this.pcStateManager.getGenericContext();
	}

	public Object pcFetchObjectId() {
		if (this.pcStateManager == null)
			return null;

		return this.pcStateManager.fetchObjectId();
	}

	public boolean pcIsDeleted() {
		if (this.pcStateManager == null)
			return false;

		return this.pcStateManager.isDeleted();
	}

	// Asks RedefinitionHelper to run its dirty check on the StateManager before the dirty flag is
	// read.
	public boolean pcIsDirty() {
		if (this.pcStateManager == null)
			return false;

		StateManager sm = this.pcStateManager;
		RedefinitionHelper.dirtyCheck(sm);

		return sm.isDirty();
	}

	public boolean pcIsNew() {
		if (this.pcStateManager == null)
			return false;

		return this.pcStateManager.isNew();
	}

	public boolean pcIsPersistent() {
		if (this.pcStateManager == null)
			return false;

		return this.pcStateManager.isPersistent();
	}

	public boolean pcIsTransactional() {
		if (this.pcStateManager == null)
			return false;

		return this.pcStateManager.isTransactional();
	}

	public boolean pcSerializing() {
		if (this.pcStateManager == null)
			return false;

		return this.pcStateManager.serializing();
	}

	public void pcDirty(String fieldName) {
		if (this.pcStateManager == null)
			return;

		this.pcStateManager.dirty(fieldName);
	}

	public StateManager pcGetStateManager() {
		return pcStateManager;
	}

	// Without a StateManager the raw field is boxed, so an unmanaged instance with version 0
	// returns Integer 0.
	public Object pcGetVersion() {
		if (this.pcStateManager == null)
			return new Integer(this.jpaVersion);

		return this.pcStateManager.getVersion();
	}

	// An existing StateManager is asked through replaceStateManager for its successor instead of
	// being overwritten; only an unattached instance takes sm directly.
	public synchronized void pcReplaceStateManager(StateManager sm)
			throws SecurityException {
		if (this.pcStateManager != null)
			this.pcStateManager = this.pcStateManager
					.replaceStateManager(sm);
		else
			this.pcStateManager = sm;
	}

	// Copying key fields into an object id is not supported here and throws InternalException;
	// LongId keys come from pcNewObjectIdInstance instead.
	public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object obj) {
		throw new InternalException();
	}

	// Stores the LongId's long into the consumer at the jpaId slot, which is 1 plus
	// pcInheritedFieldCount.
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
		LongId o = (LongId) oid;
		fc.storeLongField(1 + pcInheritedFieldCount, o.getId());
	}

	public void pcCopyKeyFieldsFromObjectId(Object oid) {
		LongId o = (LongId) oid;
		this.jpaId = o.getId();
	}

	// Builds the key from its string form; the class is looked up once and then cached in
	// abstractCompositeListChildClass.
	public Object pcNewObjectIdInstance(Object oid) {
		return new LongId(abstractCompositeListChildClass != null ? abstractCompositeListChildClass
				: (abstractCompositeListChildClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.AbstractCompositeListChild")),
				(String) oid);
	}

	// Wraps the current jpaId directly, without an access notification.
	public Object pcNewObjectIdInstance() {
		return new LongId(abstractCompositeListChildClass != null ? abstractCompositeListChildClass
				: (abstractCompositeListChildClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.AbstractCompositeListChild")),
				jpaId);
	}

	// This read pattern is shared by every pcGet helper: return the field directly when unmanaged,
	// otherwise report the slot to the StateManager first.
	private static final String pcGetid(AbstractCompositeListChild o) {
		if (o.pcStateManager == null)
			return o.id;

		o.pcStateManager.accessingField(0 + pcInheritedFieldCount);

		return o.id;
	}

	// When managed, this method does not assign the field itself; the StateManager receives both
	// the current and the new value for slot 0.
	private static final void pcSetid(AbstractCompositeListChild o, String v) {
		if (o.pcStateManager == null) {
			o.id = v;
			return;
		}

		o.pcStateManager.settingStringField(o, 0
				+ pcInheritedFieldCount, o.id, v, 0);
	}

	private static final long pcGetjpaId(AbstractCompositeListChild o) {
		if (o.pcStateManager == null)
			return o.jpaId;

		o.pcStateManager.accessingField(1 + pcInheritedFieldCount);

		return o.jpaId;
	}

	private static final void pcSetjpaId(AbstractCompositeListChild o, long v) {
		if (o.pcStateManager == null) {
			o.jpaId = v;
			return;
		}

		o.pcStateManager.settingLongField(o, 1
				+ pcInheritedFieldCount, o.jpaId, v, 0);
	}

	private static final int pcGetjpaVersion(AbstractCompositeListChild o) {
		if (o.pcStateManager == null)
			return o.jpaVersion;

		o.pcStateManager.accessingField(2 + pcInheritedFieldCount);

		return o.jpaVersion;
	}

	// Unlike the other unmanaged setters, this one also sets pcVersionInit, so a version set by
	// hand counts as initialised.
	private static final void pcSetjpaVersion(AbstractCompositeListChild o, int v) {
		if (o.pcStateManager == null) {
			o.jpaVersion = v;
			o.pcVersionInit = true;
			return;
		}

		o.pcStateManager.settingIntField(o, 2
				+ pcInheritedFieldCount, o.jpaVersion, v, 0);
	}

	private static final String pcGetmimeParameters(AbstractCompositeListChild o) {
		if (o.pcStateManager == null)
			return o.mimeParameters;

		o.pcStateManager.accessingField(3 + pcInheritedFieldCount);

		return o.mimeParameters;
	}

	private static final void pcSetmimeParameters(AbstractCompositeListChild o, String v) {
		if (o.pcStateManager == null) {
			o.mimeParameters = v;
			return;
		}

		o.pcStateManager.settingStringField(o, 3
				+ pcInheritedFieldCount, o.mimeParameters, v, 0);
	}

	private static final String pcGetmimeType(AbstractCompositeListChild o) {
		if (o.pcStateManager == null)
			return o.mimeType;

		o.pcStateManager.accessingField(4 + pcInheritedFieldCount);

		return o.mimeType;
	}

	private static final void pcSetmimeType(AbstractCompositeListChild o, String v) {
		if (o.pcStateManager == null) {
			o.mimeType = v;
			return;
		}

		o.pcStateManager.settingStringField(o, 4
				+ pcInheritedFieldCount, o.mimeType, v, 0);
	}

	// Zero because pcPCSuperclass is never assigned here, so local slots and absolute indices are
	// equal for this class.
	private static int pcInheritedFieldCount = 0;

	// These are parallel arrays indexed by local slot; their order must match the switch cases and
	// the pcGet/pcSet slot numbers.
	private static Class[] pcFieldTypes;
	private static String[] pcFieldNames;
	private static byte[] pcFieldFlags;
	private static Class pcPCSuperclass;

	static Class stringClass;

	static Class abstractCompositeListChildClass;

	static {
		// Runs when the class initialises: it builds the field metadata and registers it with
		// PCRegistry, together with a prototype instance and the alias
		// "AbstractCompositeListChild".
		pcFieldNames = new String[] { "id", "jpaId", "jpaVersion",
				"mimeParameters", "mimeType" };
		pcFieldTypes = new Class[] {
				stringClass != null ? stringClass
						: (stringClass = classForName("java.lang.String")),
				Long.TYPE, Integer.TYPE,
				stringClass != null ? stringClass
						: (stringClass = classForName("java.lang.String")),
				stringClass != null ? stringClass
						: (stringClass = classForName("java.lang.String")) };
		pcFieldFlags = new byte[] { 26, 26, 21, 26, 26 };
		PCRegistry
				.register(abstractCompositeListChildClass != null ? abstractCompositeListChildClass
						: (abstractCompositeListChildClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.AbstractCompositeListChild")),
						pcFieldNames, pcFieldTypes, pcFieldFlags,
						pcPCSuperclass, "AbstractCompositeListChild",
						new AbstractCompositeListChild());
	}

	// Transient, so it is not written by writeExternal; it is set when a version is loaded or set
	// while unmanaged.
	protected transient boolean pcVersionInit;

	protected transient StateManager pcStateManager;

	// Returns a three-way answer. With a StateManager, that manager decides. Without one, the
	// result is TRUE if there is a detached state other than DESERIALIZED, a nonzero version, or
	// pcVersionInit is set. Otherwise it is null, meaning unknown; for example, a new instance
	// with version 0 and no detached state gets null.
	public Boolean pcIsDetached() {
		if (this.pcStateManager != null)
			return this.pcStateManager.isDetached() ? Boolean.TRUE
					: Boolean.FALSE;

		if (pcGetDetachedState() != null
				&& pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
			return Boolean.TRUE;
		if (this.jpaVersion != 0)
			return Boolean.TRUE;
		if (this.pcVersionInit)
			return Boolean.TRUE;

		return null;
	}

	private transient Object pcDetachedState;

	public Object pcGetDetachedState() {
		return this.pcDetachedState;
	}

	public void pcSetDetachedState(Object state) {
		this.pcDetachedState = state;
	}

	// Reads in exactly the order writeExternal writes: the unmanaged hook, the detached state, the
	// state manager, then id, jpaId, jpaVersion, mimeParameters and mimeType.
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		pcReadUnmanaged(in);

		pcSetDetachedState(in.readObject());
		// This is null when the writer had no StateManager, because writeExternal writes a null
		// placeholder in that case.
		pcReplaceStateManager((StateManager) in.readObject());
		this.id = (String) in.readObject();
		this.jpaId = in.readLong();
		this.jpaVersion = in.readInt();
		this.mimeParameters = (String) in.readObject();
		this.mimeType = (String) in.readObject();
	}

	// Hook for subclasses to read their own unmanaged data; it must mirror pcWriteUnmanaged.
	protected void pcReadUnmanaged(ObjectInput in) throws IOException,
			ClassNotFoundException {
	}

	// When writeDetached returns true, the StateManager has written the rest and the fields are
	// skipped. When unmanaged, the detached state and a null manager are written first so that
	// readExternal's two readObject calls line up.
	public void writeExternal(ObjectOutput out) throws IOException {
		pcWriteUnmanaged(out);

		if (this.pcStateManager != null) {
			if (this.pcStateManager.writeDetached(out))
				return;
		} else {
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}

		out.writeObject(this.id);
		out.writeLong(this.jpaId);
		out.writeInt(this.jpaVersion);
		out.writeObject(this.mimeParameters);
		out.writeObject(this.mimeType);
	}

	// Hook for subclasses; whatever it writes must be read back by pcReadUnmanaged in the same
	// order.
	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
	}
}
