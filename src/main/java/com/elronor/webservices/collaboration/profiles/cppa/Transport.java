/*
 * Maps a CPP/A transport definition to a JPA entity in the CpaTransports table, holding an id, a
 * version, a transport id string and a one-to-one sender and receiver. The second constructor
 * fills it from the XMLBeans Transport and builds the sender and receiver from the same
 * repository. Every public getter and setter goes through a static pcGet/pcSet helper, which
 * touches the field directly when no StateManager is attached and otherwise reports the read or
 * write to OpenJPA's StateManager. The pc methods implement PersistenceCapable by hand and address
 * the five managed fields by the indices 0 to 4, in the order of pcFieldNames. Externalizable
 * writes and reads those same fields in that same order.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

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
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

@Entity
@Table(name = "CpaTransports")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
		justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class Transport extends AbstractPersistableObject implements PersistenceCapable, Externalizable {
	
	// Identifier and id column mapping.
	@Id
    @Column(name = "OID")
	@GeneratedValue
	private long jpaId;
	
	// Version and version column mapping.
	@Version
	@Column(name = "JdoVersion")
    private int jpaVersion;

	// Normal fields and columns.
	@Column(name = "TransportId")
	private String transportId;
	
	// Onetoone relationships.
	@OneToOne(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
	@JoinColumn(name="TransportSenderOID", nullable=false)
	@Dependent(true)
	private TransportSender transportSender;
	
	// Mapped like transportSender: both relations are fetched lazily, and persisting or removing
	// this transport also persists or removes the related object.
	@OneToOne(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
	@JoinColumn(name="TransportReceiverOID", nullable=false)
	@Dependent(true)
	private TransportReceiver transportReceiver;
	
	
	/**
	 * empty constructor for OpenJPA. Do NOT remove.
	 */
    public Transport() {
    	
    }
    
    // Builds a transient entity from parsed XML; CpaException from parsing, or from the sender and
    // receiver constructors, propagates to the caller.
    public Transport(final CpaObjectRepository repository, 
					 final com.elronor.webservices.collaboration.profiles.cppa.v20b.Transport cppaTransports)
    	throws CpaException {
    	
    	this();
    	
    	// No StateManager is attached yet, so every pcSet call inside parseTransport assigns the
    	// field directly.
    	parseTransport(repository, cppaTransports);
    }
    
    public long getJpaId() {
		
		// Each getter reads through its static helper so that a managed instance calls
		// accessingField before the value is returned.
		return pcGetjpaId(this);
	}
	/**
	 * @return the jpaVersion
	 */
	public int getJpaVersion() {
		
		return pcGetjpaVersion(this);
	}

	/**
	 * @return the transportId
	 */
	public String getTransportId() {
		
		return pcGettransportId(this);
	}

	/**
	 * @param transportId the transportId to set
	 */
	public void setTransportId(String transportId) {
		
		// The write goes through pcSettransportId, so a managed instance hands both the old and
		// the new value to the StateManager rather than assigning the field here.
		pcSettransportId(this, transportId);
	}

	public TransportSender getTransportSender() {
		
		// The relation is declared LAZY, so reading it through the helper lets the StateManager
		// load the field before it is returned.
		return pcGettransportSender(this);
	}

	public void setTransportSender(TransportSender transportSender) {
		
		pcSettransportSender(this, transportSender);
	}

	public TransportReceiver getTransportReceiver() {
		
		return pcGettransportReceiver(this);
	}

	public void setTransportReceiver(TransportReceiver transportReceiver) {
		
		pcSettransportReceiver(this, transportReceiver);
	}


	/**
     * Populate the data object using the XMLBean version.
     * 
     * @param repository - object repository, passed on to the receiver and sender.
     * @param transports - An XMLBeans version of the Transport.
     */
    private void parseTransport(final CpaObjectRepository repository, 
    							final com.elronor.webservices.collaboration.profiles.cppa.v20b.Transport transports)
    	throws CpaException {
    	
    	pcSettransportId(this, transports.getTransportId());
    
    	com.elronor.webservices.collaboration.profiles
				.cppa.v20b.TransportReceiver tr = transports.getTransportReceiver();
		
		// The receiver is built only when the XML has one; otherwise transportReceiver keeps its
		// previous value, which is null for a newly built object. The sender below follows the
		// same rule.
		if (tr != null) {
			pcSettransportReceiver(this, new TransportReceiver(repository, tr));
		}
		
		com.elronor.webservices.collaboration.profiles
				.cppa.v20b.TransportSender ts = transports.getTransportSender();
		
		if (ts != null) {
			pcSettransportSender(this, new TransportSender(repository, ts));
		}
    }
    
    
    // Begin OpenJPA code.
    public int pcGetEnhancementContractVersion () {
		// Reports which enhancement contract these hand-written pc methods follow.
		return 2;
	}
	// Class objects cached lazily by the ternary expressions below, each filled through
	// classForName on first use.
	static Class stringClass;
	static Class transportReceiverClass;
	static Class transportSenderClass;
	static Class transportClass;
	// Detached state kept outside any StateManager; it is written and read by writeExternal and
	// readExternal.
	private transient Object pcDetachedState;
	/**
	 * Loads a class by name for static field initialization.
	 */
	static Class classForName (String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// Turns the checked exception into an Error, so the lookup can be used inside static
			// field initializers.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// Resets every managed field to its Java default, giving a prototype a blank state before
	// OpenJPA fills it.
	protected void pcClearFields() {
	
		
		jpaId = 0;
		jpaVersion = 0;
		transportId = null;
		transportReceiver = null;
		transportSender = null;
		
		
	}
		
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
			boolean clear) {
		// Uses the public no-argument constructor, so nothing is parsed and the fields start at
		// their defaults.
		Transport result = new Transport();
		if (clear) {
			result.pcClearFields();
		}
		// The StateManager is assigned directly rather than through pcReplaceStateManager, because
		// a fresh instance has none to delegate to.
		result.pcStateManager = sm;
		// The oid must be a LongId; any other type fails with ClassCastException when the key is
		// copied.
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}
	
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		Transport result = new Transport();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}

	protected static int pcGetManagedFieldCount() {
		// Counts the fields named in pcFieldNames; it must change whenever a field is added to or
		// removed from those arrays.
		return 5;
	}

	public void pcReplaceField(int index) {
		// Absolute indices are shifted by pcInheritedFieldCount, which stays zero because nothing
		// in this class assigns it, so 2 maps to transportId.
		index -= pcInheritedFieldCount;
		if (index < 0) {
			throw new IllegalArgumentException();
		}
		switch (index) {
		case 0:
			jpaId = pcStateManager.replaceLongField(this, index
					+ pcInheritedFieldCount);
			break;
		case 1:
			jpaVersion = pcStateManager.replaceIntField(this, index
					+ pcInheritedFieldCount);
			// Records that a version was loaded, so pcIsDetached can answer TRUE even when the
			// version value is still 0.
			pcVersionInit = true;
			break;
		case 2:
			transportId = pcStateManager.replaceStringField(this, index
					+ pcInheritedFieldCount);
			break;
		case 3:
			transportReceiver = (TransportReceiver) pcStateManager
					.replaceObjectField(this, index + pcInheritedFieldCount);
			break;
		case 4:
			transportSender = (TransportSender) pcStateManager
					.replaceObjectField(this, index + pcInheritedFieldCount);
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	public void pcReplaceFields(int[] indices) {
		for (int i = 0; i < indices.length; i++) {
			pcReplaceField(indices[i]);
		}
	}

	// The reverse of pcReplaceField: each case pushes the current value of one field to the
	// StateManager under its absolute index.
	public void pcProvideField(int index) {
		index -= pcInheritedFieldCount;
		if (index < 0) {
			throw new IllegalArgumentException();
		}
		switch (index) {
		case 0:
			pcStateManager.providedLongField(this, index + pcInheritedFieldCount,
					jpaId);
			break;
		case 1:
			pcStateManager.providedIntField(this, index + pcInheritedFieldCount,
					jpaVersion);
			break;
		case 2:
			pcStateManager.providedStringField(this, index +
					pcInheritedFieldCount,
					transportId);
			break;
		case 3:
			pcStateManager.providedObjectField(this, index +
					pcInheritedFieldCount,
					transportReceiver);
			break;
		case 4:
			pcStateManager.providedObjectField(this, index +
					pcInheritedFieldCount,
					transportSender);
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	public void pcProvideFields(int[] indices) {
		for (int i = 0; i < indices.length; i++) {
			pcProvideField(indices[i]);
		}
	}

	// Copies a field value directly from another instance, without going through the state
	// manager.
	protected void pcCopyField(Transport obj, int index) {
		index -= pcInheritedFieldCount;
		if (index < 0) {
			throw new IllegalArgumentException();
		}
		switch (index) {
		case 0:
			jpaId = obj.jpaId;
			break;
		case 1:
			jpaVersion = obj.jpaVersion;
			break;
		case 2:
			transportId = obj.transportId;
			break;
		case 3:
			transportReceiver = obj.transportReceiver;
			break;
		case 4:
			transportSender = obj.transportSender;
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	public void pcCopyFields(Object fromObject, int[] indices) {
		Transport other = (Transport) fromObject;
		// Copying is allowed only between instances owned by the same non-null StateManager;
		// otherwise it throws before any field is touched.
		if (other.pcStateManager != pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < indices.length; i++) {
			pcCopyField(other, indices[i]);
		}
	}

	// Each query below treats a missing StateManager as a transient object and answers null or
	// false.
	public Object pcGetGenericContext() {
		if (pcStateManager == null) {
			return null;
		}
		return pcStateManager.getGenericContext();
	}

	public Object pcFetchObjectId() {
		if (pcStateManager == null) {
			return null;
		}
		return pcStateManager.fetchObjectId();
	}

	public boolean pcIsDeleted() {
		if (pcStateManager == null) {
			return false;
		}
		return pcStateManager.isDeleted();
	}

	public boolean pcIsDirty() {
		if (pcStateManager == null) {
			return false;
		}
		StateManager sm = pcStateManager;
		// Runs the redefinition helper's dirty check before asking the StateManager, so changes
		// made without the pcSet helpers can also be seen.
		RedefinitionHelper.dirtyCheck(sm);
		return sm.isDirty();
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

	public StateManager pcGetStateManager() {
		return pcStateManager;
	}
	
	public Object pcGetVersion() {
		if (pcStateManager == null) {
			// An unmanaged instance reports its own version field, boxed as an Integer.
			return new Integer (jpaVersion);
		}
		return pcStateManager.getVersion();
	}
	protected transient StateManager pcStateManager;
	// The array position is the field index used by every switch and accessor, so the order here
	// must match those cases.
	private static String[] pcFieldNames = new String[] { "jpaId", "jpaVersion", "transportId",
			"transportReceiver", "transportSender"};
	private static Class[] pcFieldTypes = new Class[] {
			long.class, // jpaId
			int.class, //jpaVersion
			(stringClass != null) ? stringClass : (stringClass = classForName ("java.lang.String")), //transportId
			(transportReceiverClass != null) ? transportReceiverClass : (transportReceiverClass = classForName ("com.elronor.webservices.collaboration.profiles.cppa.TransportReceiver")), //transportReceiver
			(transportSenderClass != null) ? transportSenderClass : (transportSenderClass = classForName ("com.elronor.webservices.collaboration.profiles.cppa.TransportSender"))	//transportSender
	};
	// Per-field flags passed to PCRegistry, in the same order as pcFieldNames.
	private static byte[] pcFieldFlags = new byte[] {
			26, // jpaId
			21, // jpaVersion
			26, // transportId
			21, // tranportReceviver
			21, // tranportSender
	};
	// Set once a version has been loaded or assigned, and read by pcIsDetached.
	protected transient boolean pcVersionInit;
	private static int pcInheritedFieldCount;
	private static Class pcPCSuperclass;

	static {
		// Static initializers run in source order, so this block must stay below the field-name,
		// type and flag arrays it registers; it also registers an instance made by the no-argument
		// constructor.
		PCRegistry.register((transportClass != null) ? transportClass
				: (transportClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.Transport")),
				pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
				"Transport", new Transport());
	}

	/*
	 * pcIsDetached
	 */
	public Boolean pcIsDetached() {
		// The answer follows a chain of checks: an attached manager decides; otherwise real
		// detached state, a nonzero version or an initialized version means TRUE; with none of
		// these, null means unknown.
		if (pcStateManager != null) {
			if (pcStateManager.isDetached())
				return Boolean.TRUE;
			else
				return Boolean.FALSE;
		} else if ((pcGetDetachedState() != null)
				&& (pcGetDetachedState() != PersistenceCapable.DESERIALIZED))
			return Boolean.TRUE;
		else if (jpaVersion != 0)
			return Boolean.TRUE;
		else if (pcVersionInit)
			return Boolean.TRUE;
		else
			return null; // Don't know
	}

	public Object pcGetDetachedState() {
		return pcDetachedState;
	}

	public void pcSetDetachedState(Object obj) {
		pcDetachedState = obj;
	}

	// An existing StateManager chooses its own replacement; the method is synchronized so that two
	// callers do not install managers at the same time.
	public synchronized void pcReplaceStateManager(StateManager sm)
			throws SecurityException {
		if (pcStateManager != null) {
			pcStateManager = pcStateManager.replaceStateManager(sm);
		} else {
			pcStateManager = sm;
		}
	}

	public void pcCopyKeyFieldsToObjectId(FieldSupplier indep, Object oid) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object oid) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsFromObjectId(FieldConsumer indep, Object oid) {
		// Stores the LongId value into key field 0 through the consumer instead of setting jpaId
		// directly.
		LongId o = (LongId) oid;
		indep.storeLongField(0 + pcInheritedFieldCount, o.getId());
	}

	/**
	 * Copy the key fields from the given ObjectId.
	 */
	public void pcCopyKeyFieldsFromObjectId(Object oid) {
		LongId o = (LongId) oid;
		jpaId = o.getId();
	}

	public Object pcNewObjectIdInstance(Object oid) {
		// Builds the id from its string form, so oid must be a String.
		return new LongId(
				(transportClass != null) ? transportClass
				: (transportClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.Transport")),
				(String) oid);
	}

	public Object pcNewObjectIdInstance() {
		return new LongId(
				(transportClass != null) ? transportClass
						: (transportClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.Transport")),
				jpaId);
	}

	/**
	 * Check field 0 of jpaId, which is managed in field manager.
	 * 
	 */
	private final static long pcGetjpaId(Transport sm) {
		// Unmanaged instances return the field at once; managed ones first report the read, so the
		// state manager can load it.
		if (sm.pcStateManager == null)
			return sm.jpaId;
		int field = 0 + pcInheritedFieldCount;
		sm.pcStateManager.accessingField(field);
		return sm.jpaId;
	}

	/**
	 * Modify field 0 of jpaId, which is managed in field manager.
	 * 
	 */
	private final static void pcSetjpaId(Transport sm, long val) {
		if (sm.pcStateManager == null) {
			sm.jpaId = val;
			return;
		}
		int field = 0 + pcInheritedFieldCount;
		// The trailing 0 is passed unchanged to the StateManager, as in every setter helper.
		sm.pcStateManager.settingLongField(sm, field, sm.jpaId, val, 0);
	}

	/**
	 * Check read access of field 1 of jpaVersion, which is managed in field
	 * manager.
	 * 
	 */
	private final static int pcGetjpaVersion(Transport sm) {
		if (sm.pcStateManager == null)
			return sm.jpaVersion;
		int field = 1 + pcInheritedFieldCount;
		sm.pcStateManager.accessingField(field);
		return sm.jpaVersion;
	}

	/**
	 * Check write access of field 1 of jpaVersion, which is managed in field
	 * manager.
	 * 
	 */
	private final static void pcSetjpaVersion(Transport sm, int val) {
		if (sm.pcStateManager == null) {
			sm.jpaVersion = val;
			// Without a manager, assigning a version also marks it initialized for pcIsDetached.
			sm.pcVersionInit = true;
			return;
		}
		int field = 1 + pcInheritedFieldCount;
		sm.pcStateManager.settingIntField(sm, field, sm.jpaVersion, val, 0);
	}

	
	/**
	 * Check read access of field 2 of transportId
	 */
	private final static String pcGettransportId(Transport sm) {
		if (sm.pcStateManager == null)
			return sm.transportId;
		int i = 2 + pcInheritedFieldCount;
		sm.pcStateManager.accessingField(i);
		return sm.transportId;
	}
	
	/**
	 * Check write access of field 2 of transportId
	 */	
	private final static void pcSettransportId(Transport sm, String val) {
		if (sm.pcStateManager == null) {
			sm.transportId = val;
			return;
		}
		int i = 2 + pcInheritedFieldCount;
		sm.pcStateManager.settingStringField(sm, i, sm.transportId, val, 0);
	}
	
	/**
	 * Check read access of field 3 of transportReceiver
	 * which is managed in field manager.
	 */	
	private final static TransportReceiver pcGettransportReceiver(Transport sm) {
		if (sm.pcStateManager == null)
			return sm.transportReceiver;
		int i = 3 + pcInheritedFieldCount;
		sm.pcStateManager.accessingField(i);
		return sm.transportReceiver;
	}
		
	/**
	 * Check write access of field 3 of transportReceiver
	 * which is managed in field manager.
	 */		
	private final static void pcSettransportReceiver(Transport sm, TransportReceiver val) {
		if (sm.pcStateManager == null) {
			sm.transportReceiver = val;
			return;
		}
		int i = 3 + pcInheritedFieldCount;
		sm.pcStateManager.settingObjectField(sm, i, sm.transportReceiver, val, 0);
	}
	
	/**
	 * Check read access of field 4 of transportSender
	 * which is managed in field manager.
	 */		
	private final static TransportSender pcGettransportSender(Transport sm) {
		if (sm.pcStateManager == null)
			return sm.transportSender;
		int i = 4 + pcInheritedFieldCount;
		sm.pcStateManager.accessingField(i);
		return sm.transportSender;
	}
	
	/**
	 * Check write access of field 4 of transportSender
	 * which is managed in field manager.
	 */			
	private final static void pcSettransportSender(Transport sm, TransportSender val) {
		if (sm.pcStateManager == null) {
			sm.transportSender= val;
			return;
		}
		int i = 4 + pcInheritedFieldCount;
		sm.pcStateManager.settingObjectField(sm, i, sm.transportSender, val, 0);
	}
	

	// Serializable support
	protected void pcReadUnmanaged(ObjectInput oi) throws IOException,
			ClassNotFoundException {
	}

	public void readExternal(ObjectInput oi) throws IOException,
			ClassNotFoundException {
		pcReadUnmanaged(oi);
		// The read order mirrors writeExternal: the detached state, then the StateManager object,
		// then the five fields.
		pcSetDetachedState(oi.readObject());
		pcReplaceStateManager((StateManager) oi.readObject());

		// The field order here must match the writes in writeExternal exactly, or each value lands
		// in the wrong field.
		jpaId = oi.readLong();
		jpaVersion = oi.readInt();
		transportId = (String) oi.readObject();
		transportReceiver = (TransportReceiver) oi.readObject();
		transportSender = (TransportSender) oi.readObject();
	}

	protected void pcWriteUnmanaged(ObjectOutput oo) throws IOException {
	}

	public void writeExternal(ObjectOutput oo) throws IOException {
		pcWriteUnmanaged(oo);
		// When the StateManager reports that it wrote the detached form itself, nothing more is
		// written.
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(oo))
				return;
		} else {
			// An unmanaged instance writes its detached state and a null StateManager, which
			// readExternal consumes as its first two objects.
			oo.writeObject(pcGetDetachedState());
			oo.writeObject(null);
		}
		oo.writeLong(jpaId);
		oo.writeInt(jpaVersion);
		oo.writeObject(transportId);
		oo.writeObject(transportReceiver);
		oo.writeObject(transportSender);
	}
	

}
