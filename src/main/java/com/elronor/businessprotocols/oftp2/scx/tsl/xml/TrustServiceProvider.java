package com.elronor.businessprotocols.oftp2.scx.tsl.xml;

import com.elronor.businessprotocols.oftp2.scx.tsl.TslParseException;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * JPA entity for one provider of a trust service status list. It implements the OpenJPA
 * PersistenceCapable contract directly, so persistent field access goes through the StateManager
 * whenever one is attached.
 */
@Entity
@Table(name = "oftpscxTsps")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class TrustServiceProvider extends AbstractPersistableObject implements PersistenceCapable, Externalizable {
    @Id
    @GeneratedValue
    @Column(name="OID")
    private long jpaId;

    @Version
    @Column(name="JdoVersion")
    private int jpaVersion;

    @Column(name="Name")
    private java.lang.String name;

    // Services keep their list order through the Sequence column, and removing this provider
    // removes them as well.
    @OneToMany(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
    @JoinColumn(name="TspOID", nullable=false)
    @OrderColumn(name="Sequence")
    @ElementDependent(true)
    List<TrustServiceProviderService> services;

	private static final Logger logger = Logger.getLogger(TrustServiceProvider.class);

	public long getJpaId() {
		return pcGetjpaId(this);
	}

	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	public String getName() {
		return pcGetname(this);
	}

	public List<TrustServiceProviderService> getServices() {
		// Read-only view for callers. Only parsing adds to the list, through the field accessor.
		List<TrustServiceProviderService> svcs = pcGetservices(this);
		if (svcs == null) {
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(svcs);
	}

	/**
	 * Constructs a new instance of <code>TrustServiceProvider</code>. This constructor is not public to ensure that
	 * instantiating it is only done via parsing the XML.
	 *
	 * @param tspEl The XML element to parse.
	 * @throws com.elronor.businessprotocols.oftp2.scx.tsl.TslParseException If there was a problem parsing the
	 *                                                                               XML.
	 */
	TrustServiceProvider(Element tspEl) throws TslParseException {
		// Must be set before parse, because parseServices appends to this list.
		this.services = new LinkedList<TrustServiceProviderService>();
		this.parse(tspEl);
	}

	@Override
	public String toString() {
		List<TrustServiceProviderService> svcs = pcGetservices(this);
		return "TrustServiceProvider{name='" + pcGetname(this) + "', " + (svcs == null ? 0 : svcs.size()) + " services}";
	}

	private void parse(Element tspEl) throws TslParseException {
		// Only a <TrustServiceProvider> element is accepted. Anything else throws before any field
		// is set.
		if (!"TrustServiceProvider".equals(tspEl.getNodeName())) {
			String msg = "Expected element <TrustServiceProvider> but got element <" + tspEl.getNodeName() + '>';
			logger.error(msg);
			throw new TslParseException(msg);
		}

		// Both child elements are required, and a missing one ends construction with
		// TslParseException.
		this.parseInformation(Util.getRequiredElement(tspEl, "TSPInformation"));
		this.parseServices(Util.getRequiredElement(tspEl, "TSPServices"));
	}

	private void parseInformation(Element tspInfoEl) throws TslParseException {
		pcSetname(this, Util.getName(Util.getRequiredElement(tspInfoEl, "TSPName")));
		if (logger.isDebugEnabled()) logger.debug("Parsed trust service provider information: name=" + pcGetname(this));
	}

	private void parseServices(Element tspServicesEl) throws TslParseException {
		// getElementsByTagName matches TSPService elements at any depth below TSPServices, in
		// document order, not only direct children.
		NodeList tspServiceList = tspServicesEl.getElementsByTagName("TSPService");
		for (int i = 0; i < tspServiceList.getLength(); i++) {
			pcGetservices(this).add(new TrustServiceProviderService((Element) tspServiceList.item(i)));
		}
		if (logger.isDebugEnabled()) logger.debug("Parsed " + pcGetservices(this).size() + " <" + "TSPService" + "> elements");
	}
	// Zero inherited fields means absolute field numbers equal the indexes into pcFieldNames.
	private static int pcInheritedFieldCount = 0;
	// This order defines the field numbers: jpaId=0, jpaVersion=1, name=2, services=3.
	// pcFieldTypes, pcFieldFlags, every switch below and the accessor indexes must use the same
	// order.
	private static String[] pcFieldNames = {
		"jpaId", "jpaVersion", "name", "services"
	};
	static Class classString;
	static Class classList;
	static Class classTrustServiceProvider;
	private static Class[] pcFieldTypes = {
		long.class,
		int.class,
		(classString != null) ? classString :
    		(classString = classForName("java.lang.String")),
		(classList != null) ? classList :
    		(classList = classForName("java.util.List")),
	};
	private static byte[] pcFieldFlags = {
		26,
		21,
		26,
		5,
	};
	private static Class pcPCSuperclass;
	protected transient boolean pcVersionInit;
	protected transient StateManager pcStateManager;
	private transient Object pcDetachedState;
	static {
		// Registers the field metadata and a template instance with OpenJPA when the class is
		// loaded. The template comes from the no-argument constructor.
		PCRegistry.register(
			(classTrustServiceProvider != null) ? classTrustServiceProvider :
		    (classTrustServiceProvider = classForName("com.elronor.businessprotocols.oftp2.scx.tsl.xml.TrustServiceProvider")),
			pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
			"TrustServiceProvider", new TrustServiceProvider());
	}

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	// Needed by JPA, the registry and pcNewInstance. Unlike the parsing constructor, it leaves
	// services null.
	public TrustServiceProvider() {
	}

	/**
	 * This method returns the Class object for classes which must be resolved
	 * at runtime. It is defined once here to compress the generated code.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
		    // Rethrown as an Error so the static initializers need not handle a checked exception.
		    throw new NoClassDefFoundError (e.getMessage());
		}
	}

	/**
	 * This method clears all persistent fields but leaves all
	 * state manager, version, detached, flag, etc. fields untouched.
	 */
	protected void pcClearFields() {
		this.jpaId = 0L;
		this.jpaVersion = 0;
		this.name = null;
		this.services = null;
	}

	/**
	 * This method creates a new instance, assigns the state manager parameter to its
	 * pcStateManager field and copies the key fields from the given object id.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm,
		Object oid, boolean clear) {
		TrustServiceProvider result = new TrustServiceProvider ();
		// With clear set, every persistent field is reset to its default before the state manager
		// is attached.
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		// The id must be a LongId, otherwise a ClassCastException is thrown.
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	/**
	 * This method assigns the parameters to the corresponding fields.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm,
		boolean clear) {
		TrustServiceProvider result = new TrustServiceProvider ();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}

	protected static int pcGetManagedFieldCount() {
		return 4;
	}

	/**
	 * This method sets the field indicated by the given field number.
	 * It is invoked by the StateManager in managed mode to replace
	 * the value in the field with a new reference from the StateManager.
	 */
	public void pcReplaceField(int field) {
		// Field numbers are absolute. Subtracting the inherited count gives this class's slot, and
		// a negative or unknown slot throws IllegalArgumentException.
		int offset = field -pcInheritedFieldCount;
		if (offset < 0) {
			throw new IllegalArgumentException ();
		}
		switch(offset) {
		case 0: {
				this.jpaId = this.pcStateManager.replaceLongField(this,
					field);
				return;
			}
		case 1: {
				this.jpaVersion = this.pcStateManager.replaceIntField(this,
					field);
				// Records that the version was loaded, so pcIsDetached can recognise the instance
				// even when the version is 0.
				this.pcVersionInit = true;
				return;
			}
		case 2: {
				this.name = this.pcStateManager.replaceStringField(this,
					field);
				return;
			}
		case 3: {
				this.services = (List) this.pcStateManager.replaceObjectField(this,
					field);
				return;
			}
		}
		throw new IllegalArgumentException ();
	}

	/**
	 * This method represents the first of the methods exposed to allow
	 * efficient and reflection free access to the internal state of persistent
	 * and managed fields. The PersistenceCapable instance will call back to the
	 * StateManager instance to allow the StateManager to interact with the specified
	 * fields.
	 *
	 * @param fields An array of integers indicating which fields should be interacted with
	 * using the callback
	 */
	public void pcReplaceFields(int[] fields) {
		for (int i = 0; i < fields.length; i++) {
			pcReplaceField(fields[i]);
		}
	}

	/**
	 * This method supports the methods used for the state interrogation methods
	 * in the PersistenceCapable contract.
	 */
	public void pcProvideField(int field) {
		int offset = field -pcInheritedFieldCount;
		if (offset < 0) {
			throw new IllegalArgumentException ();
		}
		switch(offset) {
		case 0: {
				this.pcStateManager.providedLongField(this, field, this.jpaId);
				return;
			}
		case 1: {
				this.pcStateManager.providedIntField(this, field, this.jpaVersion);
				return;
			}
		case 2: {
				this.pcStateManager.providedStringField(this, field, this.name);
				return;
			}
		case 3: {
				this.pcStateManager.providedObjectField(this, field, this.services);
				return;
			}
		}
		throw new IllegalArgumentException ();
	}

	/**
	 * This method supports the methods used for the state interrogation methods
	 * in the PersistenceCapable contract.
	 */
	public void pcProvideFields(int[] fields) {
		for (int i = 0; i < fields.length; i++) {
			pcProvideField(fields[i]);
		}
	}

	/**
	 * This method copies the state from the field
	 * of the given instance indicated by the given field number to its corresponding
	 * field.
	 */
	protected void pcCopyField(TrustServiceProvider objPC, int field) {
		int offset = field -pcInheritedFieldCount;
		if (offset < 0) {
			throw new IllegalArgumentException ();
		}
		switch(offset) {
		case 0: {
				this.jpaId = objPC.jpaId;
				return;
			}
		case 1: {
				this.jpaVersion = objPC.jpaVersion;
				return;
			}
		case 2: {
				this.name = objPC.name;
				return;
			}
		case 3: {
				this.services = (List) objPC.services;
				return;
			}
		}
		throw new IllegalArgumentException ();
	}

	/**
	 * This method supports the copyField interrogation method
	 * in the PersistenceCapable contract.
	 */
	public void pcCopyFields(Object obj, int[] fields) {
		TrustServiceProvider objPC = (TrustServiceProvider) obj;
		// Both instances must share the same state manager, and it must not be null.
		if (objPC.pcStateManager != this.pcStateManager) {
			throw new IllegalArgumentException ();
		}
		if (this.pcStateManager == null) {
			throw new IllegalStateException ();
		}
		for (int i = 0; i < fields.length; i++) {
			pcCopyField(objPC, fields[i]);
		}
	}

	/**
	 * This method is part of the state management methods
	 * in the PersistenceCapable contract.
	 */
	public Object pcGetGenericContext() {
		return (this.pcStateManager == null) ? null :
			this.pcStateManager.getGenericContext();
	}

	/**
	 * This method is part of the identity management methods
	 * in the PersistenceCapable contract.
	 */
	@Override
	public Object pcFetchObjectId() {
		return (this.pcStateManager == null) ? null :
		 	this.pcStateManager.fetchObjectId();
	}

	/**
	 * This method is part of the identity management methods
	 * in the PersistenceCapable contract.
	 */
	@Override
	public boolean pcIsDeleted() {
		return (this.pcStateManager == null) ? false :
			this.pcStateManager.isDeleted();
	}

	/**
	 * This method is part of the identity management methods
	 * in the PersistenceCapable contract.
	 */
	public boolean pcIsDirty() {
		if (this.pcStateManager == null) {
			return false;
		}
		StateManager sm = this.pcStateManager;
		// Lets OpenJPA notice changes made by direct field writes before the dirty flag is read.
		RedefinitionHelper.dirtyCheck(sm);
		return sm.isDirty();
	}

	/**
	 * This method is part of the identity management methods
	 * in the PersistenceCapable contract.
	 */
	public boolean pcIsNew() {
		return (this.pcStateManager == null) ? false :
			this.pcStateManager.isNew();
	}

	/**
	 * This method is part of the identity management methods
	 * in the PersistenceCapable contract.
	 */
	public boolean pcIsPersistent() {
		return (this.pcStateManager == null) ? false :
			this.pcStateManager.isPersistent();
	}

	/**
	 * This method is part of the identity management methods
	 * in the PersistenceCapable contract.
	 */
	public boolean pcIsTransactional() {
		return (this.pcStateManager == null) ? false :
			this.pcStateManager.isTransactional();
	}

	/**
	 * This method is part of the identity management methods
	 * in the PersistenceCapable contract.
	 */
	public boolean pcSerializing() {
		return (this.pcStateManager == null) ? false :
			this.pcStateManager.serializing();
	}

	/**
	 * This method is part of the dirty-instance state management methods
	 * in the PersistenceCapable contract.
	 */
	public void pcDirty(String field) {
		if (this.pcStateManager == null) {
			return;
		}
		this.pcStateManager.dirty(field);
	}

	/**
	 * This method is part of the state management methods
	 * in the PersistenceCapable contract.
	 */
	@Override
	public StateManager pcGetStateManager() {
		return this.pcStateManager;
	}

	/**
	 * This method is part of the state management version field methods
	 * in the PersistenceCapable contract.
	 */
	public Object pcGetVersion() {
		if (this.pcStateManager == null) {
			// Without a state manager the version is the field value itself, boxed.
			return new Integer(this.jpaVersion);
		} else {
			return this.pcStateManager.getVersion();
		}
	}

	/**
	 * This method is part of the StateManager-specific methods
	 * in the PersistenceCapable contract.
	 */
	public synchronized void pcReplaceStateManager(StateManager sm)
		throws java.lang.SecurityException {
		if (this.pcStateManager != null) {
			// An attached manager chooses its own replacement, so the stored manager may differ
			// from sm.
			this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
		} else {
			this.pcStateManager = sm;
		}
	}

	/**
	 * This method supports field interrogation methods in the PersistenceCapable
	 * contract.
	 */
	public void pcCopyKeyFieldsToObjectId(FieldSupplier fm,
		Object oid) {
		throw new InternalException ();
	}

	public void pcCopyKeyFieldsToObjectId(Object oid) {
		throw new InternalException ();
	}

	/**
	 * This method supports field interrogation methods in the PersistenceCapable
	 * contract.
	 */
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer fm,
		Object obj) {
		LongId id = (LongId) obj;
		// Field 0 is jpaId, the only key field.
		fm.storeLongField(pcInheritedFieldCount + 0, id.getId());
	}

	public void pcCopyKeyFieldsFromObjectId(Object obj) {
		LongId id = (LongId) obj;
		this.jpaId = id.getId();
	}

	/**
	 * This method creates a new instance of the ObjectId class for the
	 * instance identified by the first parameter.
	 */
	public Object pcNewObjectIdInstance(Object obj) {
			// The id value is cast to String, and any other type throws ClassCastException.
			return new LongId(
				(classTrustServiceProvider != null) ? classTrustServiceProvider :
			    (classTrustServiceProvider = classForName("com.elronor.businessprotocols.oftp2.scx.tsl.xml.TrustServiceProvider")),
				(java.lang.String) obj
			);
	}

	/**
	 * This method creates a new instance of the ObjectId class for the
	 * instance identified by this PersistenceCapable instance.
	 */
	public Object pcNewObjectIdInstance() {
			return new LongId(
				(classTrustServiceProvider != null) ? classTrustServiceProvider :
			    (classTrustServiceProvider = classForName("com.elronor.businessprotocols.oftp2.scx.tsl.xml.TrustServiceProvider")),
				this.jpaId
			);
	}

	private static final long pcGetjpaId (TrustServiceProvider objPC) {
		// Without a manager the field is read directly. Otherwise accessingField is called first,
		// so the manager can load lazy fields such as services before they are returned.
		if (objPC.pcStateManager == null) {
			return objPC.jpaId;
		}
		int index = pcInheritedFieldCount + 0;
		objPC.pcStateManager.accessingField(index);
		return objPC.jpaId;
	}

	private static final void pcSetjpaId (TrustServiceProvider objPC, long val) {
		if (objPC.pcStateManager == null) {
			objPC.jpaId = val;
			return;
		}
		// With a manager attached the field is not assigned here. The manager performs the write
		// and records the change.
		objPC.pcStateManager.settingLongField(objPC,
			pcInheritedFieldCount + 0, objPC.jpaId, val, 0);
	}

	private static final int pcGetjpaVersion (TrustServiceProvider objPC) {
		if (objPC.pcStateManager == null) {
			return objPC.jpaVersion;
		}
		int index = pcInheritedFieldCount + 1;
		objPC.pcStateManager.accessingField(index);
		return objPC.jpaVersion;
	}

	private static final void pcSetjpaVersion (TrustServiceProvider objPC, int val) {
		if (objPC.pcStateManager == null) {
			objPC.jpaVersion = val;
			objPC.pcVersionInit = true;
			return;
		}
		objPC.pcStateManager.settingIntField(objPC,
			pcInheritedFieldCount + 1, objPC.jpaVersion, val, 0);
	}

	private static final java.lang.String pcGetname (TrustServiceProvider objPC) {
		if (objPC.pcStateManager == null) {
			return objPC.name;
		}
		int index = pcInheritedFieldCount + 2;
		objPC.pcStateManager.accessingField(index);
		return objPC.name;
	}

	private static final void pcSetname (TrustServiceProvider objPC, java.lang.String val) {
		if (objPC.pcStateManager == null) {
			objPC.name = val;
			return;
		}
		objPC.pcStateManager.settingStringField(objPC,
			pcInheritedFieldCount + 2, objPC.name, val, 0);
	}

	static final java.util.List pcGetservices (TrustServiceProvider objPC) {
		if (objPC.pcStateManager == null) {
			return objPC.services;
		}
		int index = pcInheritedFieldCount + 3;
		objPC.pcStateManager.accessingField(index);
		return objPC.services;
	}

	static final void pcSetservices (TrustServiceProvider objPC, java.util.List val) {
		if (objPC.pcStateManager == null) {
			objPC.services = val;
			return;
		}
		objPC.pcStateManager.settingObjectField(objPC,
			pcInheritedFieldCount + 3, objPC.services, val, 0);
	}

	/**
	 * This method is for internal use by the StateManager.
	 */
	public Boolean pcIsDetached() {
		// Returns TRUE or FALSE when the state is known, and null when it cannot be decided: no
		// manager, no detached state, and no version ever set.
		if (this.pcStateManager != null) {
			if (this.pcStateManager.isDetached()) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		} else if (pcGetDetachedState() != null &&
				pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
			return Boolean.TRUE;
		} else if (this.jpaVersion != 0) {
			return Boolean.TRUE;
		} else if (this.pcVersionInit) {
			return Boolean.TRUE;
		}
		return null;
	}

	public Object pcGetDetachedState() {
		return this.pcDetachedState;
	}

	public void pcSetDetachedState(Object state) {
		this.pcDetachedState = state;
	}

	/**
	 * This method deserializes this instance.
	 */
	@Override
	public void readExternal(java.io.ObjectInput in)
		throws java.io.IOException,  ClassNotFoundException {
		// Read order must mirror writeExternal exactly: unmanaged data, detached state, state
		// manager, then the four fields in field-number order.
		pcReadUnmanaged(in);
		this.pcSetDetachedState(in.readObject());
		this.pcReplaceStateManager((StateManager) in.readObject());
		this.jpaId = in.readLong();
		this.jpaVersion = in.readInt();
		this.name = (java.lang.String) in.readObject();
		this.services = (List) in.readObject();
		if (this.pcStateManager != null) {
			this.pcStateManager.proxyDetachedDeserialized(3);
		}
	}

	/**
	 * Should be overridden if the class has any instance fields that are not
	 * persistent, manager or detached fields. This method is for internal use
	 * by the StateManager.
	 */
	protected void pcReadUnmanaged(java.io.ObjectInput in)
		throws java.io.IOException,  ClassNotFoundException {
	}

	/**
	 * This method serializes this instance.
	 */
	@Override
	public void writeExternal(java.io.ObjectOutput out)
		throws java.io.IOException {
		pcWriteUnmanaged (out);
		if (this.pcStateManager != null) {
			// writeDetached may write the whole instance itself. When it returns true, nothing
			// more is written here.
			if (this.pcStateManager.writeDetached(out)) {
				return;
			}
		} else {
			out.writeObject(this.pcGetDetachedState());
			// A null state manager is written so that the second readObject in readExternal stays
			// aligned with the stream.
			out.writeObject(null);
		}
		out.writeLong(this.jpaId);
		out.writeInt(this.jpaVersion);
		out.writeObject(this.name);
		out.writeObject(this.services);
	}

	/**
	 * Should be overridden if the class has any instance fields that are not
	 * persistent, manager or detached fields.
	 */
	protected void pcWriteUnmanaged(java.io.ObjectOutput out)
		throws java.io.IOException {
	}
}
