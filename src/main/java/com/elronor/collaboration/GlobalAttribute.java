/*
 * Persists a global attribute: a type and name pair in the GlobalAttributes table, with a
 * generated long id and a version column. Public getters and setters go through static pc
 * accessors. These touch the field directly when no state manager is attached, and otherwise
 * report the access or change to the manager. The four managed fields are numbered 0 to 3 in
 * pcFieldNames order (jpaId, jpaVersion, name, type), and the replace, provide, copy and accessor
 * methods all share that numbering. Externalization writes these fields in a fixed order that
 * readExternal mirrors.
 */
package com.elronor.collaboration;

import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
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
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * A global attribute entity representation.
 */
@Entity
@Table(name = "GlobalAttributes")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
	justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class GlobalAttribute extends AbstractPersistableObject implements PersistenceCapable, Externalizable
{
	private static final long serialVersionUID = -6541804872178672311L;
	
	// Primary key; pcNewObjectIdInstance wraps its value in a LongId, and
	// pcCopyKeyFieldsFromObjectId sets it from one.
	@Id
	@Column(name="OID")
	@GeneratedValue
	private long jpaId;
	
	// When no state manager is attached, a nonzero value here makes pcIsDetached report true.
	@Version
	@Column(name="JdoVersion")
	private int jpaVersion;
	
	@Column(name="Type")
	private String type;
		
	@Column(name="Name")
	private String name;
	
	/**
	 * Create a global attribute 
	 * 
	 * @param type the attribute type
	 * @param name the name of the attribute
	 */
	public GlobalAttribute(String type, String name)
	{
		// Assigns the fields directly rather than through pcSettype and pcSetname, so no state
		// manager is told of these writes.
		this.type = type;
		this.name = name;
	}
	
	/**
	 * Get the JPA ID 
	 * 
	 * @return the Id
	 */
	public long getJpaId()
	{
		// Reads through pcGetjpaId, so an attached state manager is told of the access via
		// accessingField before the value is returned.
		return pcGetjpaId(this);
	}
	
	/**
	 * Get the JPA Version
	 * 
	 * @return the jpa version
	 */
	public int getJpaVersion()
	{
		return pcGetjpaVersion(this);
	}
	
	/**
	 * Get the type
	 * 
	 * @return the type
	 */
	public String getType()
	{
		return pcGettype(this);
	}
		
	/**
	 * Set the type
	 * 
	 * @param type the type to set
	 */
	public void setType(String type)
	{
		// Routed through pcSettype: when a manager is attached, it receives the old and new values
		// instead of the field being written here.
		pcSettype(this, type);
	}
	
	/**
	 * Get the name
	 * 
	 * @return the name
	 */
	public String getName()
	{
		return pcGetname(this);
	}
		
	/**
	 * Set the name
	 * 
	 * @param name the name to set
	 */
	public void setName(String name)
	{
		pcSetname(this, name);
	}
	
	/*
	 *  OPEN JPA AUTO GENERATED CODE BELOW
	 */
	private static int pcInheritedFieldCount;
	// Position in this array is the field number used by every switch below.
	private static String[] pcFieldNames = {"jpaId", "jpaVersion",
			"name", "type"};
	private static Class[] pcFieldTypes = {long.class, int.class, GlobalAttribute.stringClass != null ? GlobalAttribute.stringClass
		: (GlobalAttribute.stringClass = loadClass("java.lang.String")), GlobalAttribute.stringClass != null ? GlobalAttribute.stringClass
		: (GlobalAttribute.stringClass = loadClass("java.lang.String"))};
	private static byte[] pcFieldFlags = {26, 21, 26, 26};
	// Left null and passed to PCRegistry, so the class registers with no persistent superclass.
	// pcInheritedFieldCount above also keeps its default 0, so absolute field indexes equal the
	// local ones.
	private static Class pcPCSuperclass;
	// Set once a version is loaded or assigned, which lets pcIsDetached return true even when the
	// version value is 0.
	protected transient boolean pcVersionInit;
	protected transient StateManager pcStateManager;
	static Class stringClass;
	static Class globalAttributeClass;
	private transient Object pcDetachedState;

	static
	{
		// Registers the class and its field metadata at load time, passing a fresh instance built
		// by the no-argument constructor.
		PCRegistry.register(globalAttributeClass != null ? globalAttributeClass
			: (globalAttributeClass = loadClass("com.elronor.collaboration.GlobalAttribute")),
			pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "GlobalAttribute", new GlobalAttribute());
	}

	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	/**
	 * Construct a global attribute 
	 */
	public GlobalAttribute()
	{
		super();
	}

	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// Resets all four managed fields to Java defaults; pcNewInstance calls this when asked to
	// clear.
	protected void pcClearFields()
	{
		jpaId = 0L;
		jpaVersion = 0;
		name = null;
		type = null;
	}

	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
	{
		GlobalAttribute result = new GlobalAttribute();
		if (clear)
			result.pcClearFields();
		result.pcStateManager = sm;
		// The object id must be a LongId, and its value becomes jpaId.
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
	{
		GlobalAttribute result = new GlobalAttribute();
		if (clear)
			result.pcClearFields();
		result.pcStateManager = sm;
		return result;
	}

	protected static int pcGetManagedFieldCount()
	{
		return 4;
	}

	public void pcReplaceField(int index)
	{
		// With an inherited count of 0 the local index equals the argument. For example, index 2
		// loads name from the state manager, and anything outside 0 to 3 throws
		// IllegalArgumentException.
		int i = index - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i)
		{
			case 0:
			jpaId = pcStateManager.replaceLongField(this, index); 
			return;
		
			case 1:
			jpaVersion = pcStateManager.replaceIntField(this, index);
			// Marks the version as initialized so pcIsDetached can tell a loaded version from an
			// unset one.
			pcVersionInit = true;
			return;
			
			case 2:
			name = pcStateManager.replaceStringField(this, index);
			return;
			
			case 3:
			type = pcStateManager.replaceStringField(this, index);
			return;

		}
		throw new IllegalArgumentException();
	}

	public void pcReplaceFields(int[] fields)
	{
		for (int index = 0; index < fields.length; index++)
			pcReplaceField(fields[index]);

	}

	// Pushes the field chosen by index to the state manager, using the same 0 to 3 numbering as
	// pcReplaceField.
	public void pcProvideField(int index)
	{
		int i = index - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i)
		{
			case 0:
			pcStateManager.providedLongField(this, index, jpaId);
			return;
			
			case 1:
			pcStateManager.providedIntField(this, index, jpaVersion);
			return;
			
			case 2:
			pcStateManager.providedStringField(this, index, name);
			return;
			
			case 3:
			pcStateManager.providedStringField(this, index, type);
			return;

		}
		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int[] fields)
	{
		for (int index = 0; index < fields.length; index++)
			pcProvideField(fields[index]);

	}

	// Copies one field from that by index without involving a state manager; pcCopyFields checks
	// beforehand that both objects share one.
	protected void pcCopyField(GlobalAttribute that, int field)
	{
		int i = field - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i)
		{
			case 0:
			jpaId = that.jpaId;
			return;

			case 1:
			jpaVersion = that.jpaVersion;
			return;
			
			case 2:
			name = that.name;
			return;
			
			case 3:
			type = that.type;
			return;

		}
		throw new IllegalArgumentException();
	}

	public void pcCopyFields(Object to, int[] fields)
	{
		// Both objects must share a non-null state manager: a mismatch throws
		// IllegalArgumentException, and both being null throws IllegalStateException.
		GlobalAttribute other = (GlobalAttribute) to;
		if (other.pcStateManager != pcStateManager)
			throw new IllegalArgumentException();
		if (pcStateManager == null)
			throw new IllegalStateException();
		for (int index = 0; index < fields.length; index++)
			pcCopyField(other, fields[index]);

	}

	// This status query and those below it return null or false while no state manager is
	// attached, and otherwise delegate to the manager.
	public Object pcGetGenericContext()
	{
		if (pcStateManager == null)
			return null;
		return pcStateManager.getGenericContext();
	}

	public Object pcFetchObjectId()
	{
		if (pcStateManager == null)
			return null;
		else
			return pcStateManager.fetchObjectId();
	}

	public boolean pcIsDeleted()
	{
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isDeleted();
	}

	public boolean pcIsDirty()
	{
		if (pcStateManager == null)
			return false;
		StateManager sm = pcStateManager;
		// Runs RedefinitionHelper.dirtyCheck on the manager before asking isDirty.
		RedefinitionHelper.dirtyCheck(sm);
		return sm.isDirty();
	}

	public boolean pcIsNew()
	{
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isNew();
	}

	public boolean pcIsPersistent()
	{
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isPersistent();
	}

	public boolean pcIsTransactional()
	{
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isTransactional();
	}

	public boolean pcSerializing()
	{
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.serializing();
	}

	public void pcDirty(String fieldName)
	{
		if (pcStateManager == null)
		{
			return;
		}
		else
		{
			pcStateManager.dirty(fieldName);
			return;
		}
	}

	public StateManager pcGetStateManager()
	{
		return pcStateManager;
	}

	public Object pcGetVersion()
	{
		// Without a state manager the raw version field is boxed; for example, jpaVersion 3 gives
		// Integer 3.
		if (pcStateManager == null)
			return new Integer(jpaVersion);
		else
			return pcStateManager.getVersion();
	}

	// An attached manager decides what replaces it through replaceStateManager, and sm is stored
	// directly only when none is attached. The method is synchronized so concurrent replacements
	// do not interleave.
	public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException
	{
		if (pcStateManager != null)
			pcStateManager = pcStateManager.replaceStateManager(sm);
		else
			pcStateManager = sm;
	}

	// Both overloads that copy keys into an object id throw InternalException; this class only
	// copies keys out of an id.
	public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object o)
	{
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object o)
	{
		throw new InternalException();
	}

	// Stores the LongId's value through the consumer as field 0, which is jpaId; any argument that
	// is not a LongId fails the cast.
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object o)
	{
		LongId obj = (LongId) o;
		consumer.storeLongField(0 + pcInheritedFieldCount, obj.getId());
	}

	public void pcCopyKeyFieldsFromObjectId(Object o)
	{
		LongId obj = (LongId) o;
		jpaId = obj.getId();
	}

	public Object pcNewObjectIdInstance(Object oid)
	{
		// oid is taken as the id's String form; any other type fails the cast.
		return new LongId(globalAttributeClass != null ? globalAttributeClass
			: (globalAttributeClass = loadClass("com.elronor.collaboration.GlobalAttribute")), (String) oid);
	}

	// Builds a LongId from the current jpaId; for example, 42 gives a LongId of 42 for this class.
	public Object pcNewObjectIdInstance()
	{
		return new LongId(globalAttributeClass != null ? globalAttributeClass
			: (globalAttributeClass = loadClass("com.elronor.collaboration.GlobalAttribute")), jpaId);
	}

	// Each pc getter reads the field directly when unmanaged; when managed, it first reports the
	// access with the field number.
	private static final long pcGetjpaId(GlobalAttribute instance)
	{
		if (instance.pcStateManager == null)
			return instance.jpaId;
		int field = pcInheritedFieldCount + 0;
		instance.pcStateManager.accessingField(field);
		return instance.jpaId;
	}

	// Each pc setter writes the field directly when unmanaged; when managed, it passes the old and
	// new values to the matching setting method and leaves the field write to the manager.
	private static final void pcSetjpaId(GlobalAttribute instance, long val)
	{
		if (instance.pcStateManager == null)
		{
			instance.jpaId = val;
			return;
		}
		instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 0, instance.jpaId, val, 0);
	}

	private static final int pcGetjpaVersion(GlobalAttribute instance)
	{
		if (instance.pcStateManager == null)
			return instance.jpaVersion;
		int field = pcInheritedFieldCount + 1;
		instance.pcStateManager.accessingField(field);
		return instance.jpaVersion;
	}

	private static final void pcSetjpaVersion(GlobalAttribute instance, int val)
	{
		if (instance.pcStateManager == null)
		{
			instance.jpaVersion = val;
			// Also flags the version as initialized, as pcReplaceField case 1 does.
			instance.pcVersionInit = true;
			return;
		}
		instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 1, instance.jpaVersion, val, 0);
	}
	
	private static final String pcGetname(GlobalAttribute instance)
	{
		if (instance.pcStateManager == null)
			return instance.name;
		int field = pcInheritedFieldCount + 2;
		instance.pcStateManager.accessingField(field);
		return instance.name;
	}

	private static final void pcSetname(GlobalAttribute instance, String val)
	{
		if (instance.pcStateManager == null)
		{
			instance.name= val;
			return;
		}
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 2, instance.name, val, 0);
	}
	
	private static final String pcGettype(GlobalAttribute instance)
	{
		if (instance.pcStateManager == null)
			return instance.type;
		int field = pcInheritedFieldCount + 3;
		instance.pcStateManager.accessingField(field);
		return instance.type;
	}

	private static final void pcSettype(GlobalAttribute instance, String val)
	{
		if (instance.pcStateManager == null)
		{
			instance.type = val;
			return;
		}
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 3, instance.type, val, 0);
	}

	// Decides detachment in order. An attached manager's answer wins. Otherwise it returns true
	// for a detached state other than DESERIALIZED, a nonzero version or an initialized version,
	// and null when none of these applies.
	public Boolean pcIsDetached()
	{
		if (pcStateManager != null)
			if (pcStateManager.isDetached())
				return Boolean.TRUE;
			else
				return Boolean.FALSE;
		if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
			return Boolean.TRUE;
		if (jpaVersion != 0)
			return Boolean.TRUE;
		if (pcVersionInit)
			return Boolean.TRUE;
		else
			return null;
	}

	public Object pcGetDetachedState()
	{
		return pcDetachedState;
	}

	public void pcSetDetachedState(Object state)
	{
		pcDetachedState = state;
	}

	// Mirrors writeExternal: detached state, state manager, then jpaId, jpaVersion, name and type.
	// Changing the order on only one side breaks round trips.
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		pcReplaceStateManager((StateManager) in.readObject());
		jpaId = in.readLong();
		jpaVersion = in.readInt();
		name = (String) in.readObject();
		type = (String) in.readObject();
	}

	// Reads no unmanaged data, and pcWriteUnmanaged writes none, so the stream's first object is
	// the detached state.
	protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException
	{
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		pcWriteUnmanaged(out);
		// If an attached manager's writeDetached returns true, the fields are not written here.
		if (pcStateManager != null)
		{
			if (pcStateManager.writeDetached(out))
				return;
		}
		else
		{
			// The detached state plus an explicit null manager keep the stream aligned with the
			// two readObject calls in readExternal.
			out.writeObject(pcGetDetachedState());
			StateManager sm = null;
			out.writeObject(sm);
		}
		out.writeLong(jpaId);
		out.writeInt(jpaVersion);
		out.writeObject(name);
		out.writeObject(type);
	}

	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException
	{
	}
}
