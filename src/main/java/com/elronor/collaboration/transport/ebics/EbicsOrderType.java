/*
 * Maps an EBICS order type, made of a name and a map of named string parameters, to a JPA table,
 * and implements OpenJPA's PersistenceCapable and Externalizable contracts by hand. Public getters
 * and setters go through static pcGet/pcSet helpers that report field reads and writes to the
 * attached StateManager, or touch the fields directly when no manager is attached. The manager
 * reads and writes fields by index through pcProvideField and pcReplaceField, using the index
 * order in pcFieldNames. Serialization writes and reads the same sequence of values, so that
 * instances can travel detached.
 */
package com.elronor.collaboration.transport.ebics;

import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.KeyDependent;
import org.apache.openjpa.persistence.PersistentMap;
import org.apache.openjpa.persistence.jdbc.ContainerTable;
import org.apache.openjpa.persistence.jdbc.ElementJoinColumn;
import org.apache.openjpa.persistence.jdbc.KeyColumn;
import org.apache.openjpa.persistence.jdbc.XJoinColumn;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Rows live in table EbicsOrdersTypes, and the class registers itself with PCRegistry when it is
 * first loaded.
 */
@Entity
@Table(name = "EbicsOrdersTypes")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "false findbugs alert for 'pcGetVersion' 'pcIsDetached' 'new Integer(int) constructor'")
public class EbicsOrderType extends AbstractPersistableObject implements PersistenceCapable, Externalizable {
  private static final Logger logger = Logger.getLogger(EbicsOrderType.class.getName());
    
  // The generated primary key, wrapped in a LongId for object identity; it stays 0 until an id is
  // assigned.
  @Id
  @Column(name = "OID")
  @GeneratedValue
  private long jpaId;
  
  // Optimistic-lock version stored in column JdoVersion; a non-zero value also makes pcIsDetached
  // report TRUE when no manager is attached.
  @Version
  @Column(name = "JdoVersion")
  private int jpaVersion;
 
  @Column(name = "Name")
  private String name;
 
  // Lazily fetched map kept in table EbicsOrderTypeParameters, one row per entry, with the key in
  // ParameterName and the value in ParameterValue, joined back by EbicsOrderTypeOID.
  @PersistentMap(
	    elementType = String.class, keyType = String.class,
	    keyCascade = CascadeType.PERSIST, elementCascade = CascadeType.PERSIST,
	    fetch = FetchType.LAZY
	)
  @ElementJoinColumn(name = "ParameterValue")
  @KeyColumn(name = "ParameterName")
  @ContainerTable(
	    name = "EbicsOrderTypeParameters",
	    joinColumns = @XJoinColumn(name = "EbicsOrderTypeOID")
  )
  @KeyDependent(true)
  private HashMap<String, String> parametersList = new HashMap<>();

  public String getName() {
	    return pcGetname(this);
	  }

  public void setName(String value) {
	    EbicsOrderType.pcSetname(this, value);
	  }

  
  // Returns the map held in the field itself, not a copy, so changes the caller makes land in this
  // entity's map.
  public HashMap<String, String> getParametersList() {
	    return pcGetparametersList(this);
	  }

  public void setParametersList(HashMap<String, String> value) {
	    EbicsOrderType.pcSetparametersList(this, value);
	  }
  
  // Reads through the accessor so a lazily loaded map is fetched before the put; an existing key
  // has its value replaced.
  public void addParameter(String key, String value) {
	    pcGetparametersList(this).put(key, value);
	  }
 
  // Bytecode transformation
  
  private static int pcInheritedFieldCount = 0;
  // Index order here defines field numbers 0 to 3, which every switch and pcGetManagedFieldCount
  // below rely on.
  private static String[] pcFieldNames = { "jpaId", "jpaVersion", "name", "parametersList" };
  
  // Each entry reuses the cached Class or loads and caches it; this runs before the static block
  // below, which needs this array.
  private static Class[] pcFieldTypes =
  { 
	  Long.TYPE, Integer.TYPE, (EbicsOrderType.stringClass != null) ? EbicsOrderType.stringClass : (EbicsOrderType.stringClass = loadClass("java.lang.String")),
      (EbicsOrderType.hashMapClass != null) ? EbicsOrderType.hashMapClass : (EbicsOrderType.hashMapClass = loadClass("java.util.HashMap")) };
  
  // One flag byte per field, in the same order as pcFieldNames, handed to PCRegistry.
  private static byte[] pcFieldFlags = { 26, 21, 26, 21 };
  // Never assigned, so registration passes null as the persistent superclass and no inherited
  // fields are counted.
  private static Class pcPCSuperclass;
  // Set when the version is written by the manager or by pcSetjpaVersion without a manager;
  // pcIsDetached reads it.
  protected transient boolean pcVersionInit;
  // Null while the instance is unmanaged; nearly every pc method tests this first and falls back
  // to plain field access.
  protected transient StateManager pcStateManager;
  // Lazily filled Class caches; having no initializer, they keep values already stored by earlier
  // static initializers.
  static Class stringClass;
  static Class hashMapClass;
  static Class ebicsOrderTypeClass;
  // Opaque detached-state object; it is transient but is written and read explicitly by
  // writeExternal and readExternal.
  private transient Object pcDetachedState;
  
  public int pcGetEnhancementContractVersion()
  {
    return 2;
  }
  
  // Registers field metadata and a fresh prototype instance, which PCRegistry can later use to
  // create instances via pcNewInstance.
  static
  {
    PCRegistry.register((ebicsOrderTypeClass != null) ?ebicsOrderTypeClass :(ebicsOrderTypeClass = loadClass("com.elronor.collaboration.transport.ebics.EbicsOrderType")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "EbicsOrderType", new EbicsOrderType());
  }
  
  // Turns ClassNotFoundException into NoClassDefFoundError, so a missing class fails static
  // initialization as an error.
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage()); }
  }

  
  // Resets to Java defaults; parametersList becomes null here rather than an empty map.
  protected void pcClearFields()
  {
    this.jpaId = 0L;
    this.jpaVersion = 0;
    this.name = null;
    this.parametersList = null;
  }
 
  // Creates a managed copy and fills jpaId from the id; an id that is not a LongId fails the cast
  // in pcCopyKeyFieldsFromObjectId.
  public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields)
	  {
	    EbicsOrderType instance = new EbicsOrderType();
	    if (clearFields) {
	      instance.pcClearFields();
	    }
	    instance.pcStateManager = stateManager;
	    instance.pcCopyKeyFieldsFromObjectId(objectId);
	    return instance;
	  }

  public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields)
  {
    EbicsOrderType instance = new EbicsOrderType();
    if (clearFields) {
      instance.pcClearFields();
    }
    instance.pcStateManager = stateManager;
    return instance;
  }
  
  protected static int pcGetManagedFieldCount()
  {
    return 4;
  }
  
  // Maps the index back to a field by subtracting the inherited count (0); indices outside 0 to 3
  // throw IllegalArgumentException.
  public void pcReplaceField(int fieldIndex)
  {
    int i = pcInheritedFieldCount + 0;
    switch (fieldIndex - i)
    {
    case 0: 
      this.jpaId = this.pcStateManager.replaceLongField(this, fieldIndex);
      return;
    case 1: 
      this.jpaVersion = this.pcStateManager.replaceIntField(this, fieldIndex);
      // Marks the version as known even when the manager supplies 0.
      this.pcVersionInit = true;
      return;
    case 2: 
      this.name = this.pcStateManager.replaceStringField(this, fieldIndex);
      return;
    case 3: 
      this.parametersList = ((HashMap)this.pcStateManager.replaceObjectField(this, fieldIndex));
      return;
    }
      throw new IllegalArgumentException();
  }
  
  // Applies pcReplaceField in array order; an invalid index stops the loop partway, leaving
  // earlier fields already replaced.
  public void pcReplaceFields(int[] fieldIndices)
  {
    for (int i = 0; i < fieldIndices.length; i++) {
      pcReplaceField(fieldIndices[i]);
    }
  }
  
  public void pcProvideField(int fieldIndex)
  {
    int i = pcInheritedFieldCount + 0;
    switch (fieldIndex - i)
    {
    case 0: 
      this.pcStateManager.providedLongField(this, fieldIndex, this.jpaId);
      return;
    case 1: 
      this.pcStateManager.providedIntField(this, fieldIndex, this.jpaVersion);
      return;
    case 2: 
      this.pcStateManager.providedStringField(this, fieldIndex, this.name);
      return;
    case 3: 
      this.pcStateManager.providedObjectField(this, fieldIndex, this.parametersList);
      return;
    }
      throw new IllegalArgumentException();
  }
  
  public void pcProvideFields(int[] fieldIndices)
  {
    for (int i = 0; i < fieldIndices.length; i++) {
      pcProvideField(fieldIndices[i]);
    }
  }
  
  // Copies references, so after case 3 both instances share one map.
  protected void pcCopyField(EbicsOrderType source, int fieldIndex)
  {
    int i = pcInheritedFieldCount + 0;
    switch (fieldIndex - i)
    {
    case 0: 
      this.jpaId = source.jpaId;
      return;
    case 1: 
      this.jpaVersion = source.jpaVersion;
      return;
    case 2: 
      this.name = source.name;
      return;
    case 3: 
      this.parametersList = source.parametersList;
      return;
    }
      throw new IllegalArgumentException();
  }
  
  // Both instances must share the same, non-null manager; otherwise it throws before any field is
  // copied.
  public void pcCopyFields(Object other, int[] fieldIndices)
  {
    EbicsOrderType source = (EbicsOrderType)other;
    if (source.pcStateManager != this.pcStateManager)
      throw new IllegalArgumentException();
    if (this.pcStateManager == null)
      throw new IllegalStateException();
    for (int i = 0; i < fieldIndices.length; i++) {
      pcCopyField(source, fieldIndices[i]);
    }
  }
  
  public Object pcGetGenericContext()
  {
    if (this.pcStateManager == null)
      return null;
    return this.pcStateManager.getGenericContext();
  }
  
  public Object pcFetchObjectId()
  {
    if (this.pcStateManager == null)
      return null;
    return this.pcStateManager.fetchObjectId();
  }
  
  public boolean pcIsDeleted()
  {
    if (this.pcStateManager == null)
      return false;
    return this.pcStateManager.isDeleted();
  }
  
  public boolean pcIsDirty()
  {
    if (this.pcStateManager == null)
      return false;
    StateManager stateManager = this.pcStateManager;
    // Gives RedefinitionHelper a chance to detect changes before the dirty flag is read.
    RedefinitionHelper.dirtyCheck(stateManager);
    
    return this.pcStateManager.isDirty();
  }
  
  public boolean pcIsNew()
  {
    if (this.pcStateManager == null)
      return false;
    return this.pcStateManager.isNew();
  }
  
  public boolean pcIsPersistent()
  {
    if (this.pcStateManager == null)
      return false;
    return this.pcStateManager.isPersistent();
  }
  
  public boolean pcIsTransactional()
  {
    if (this.pcStateManager == null)
      return false;
    return this.pcStateManager.isTransactional();
  }
  
  public boolean pcSerializing()
  {
    if (this.pcStateManager == null)
      return false;
    return this.pcStateManager.serializing();
  }
  
  public void pcDirty(String fieldName)
  {
    if (this.pcStateManager == null) {
      return;
    }
    
    this.pcStateManager.dirty(fieldName);
  }
  
  public StateManager pcGetStateManager()
  {
    return this.pcStateManager;
  }
  
  // Without a manager the local version is boxed, e.g. jpaVersion 5 yields Integer 5; with one,
  // the manager decides.
  public Object pcGetVersion()
  {
    if (this.pcStateManager == null)
      return new Integer(this.jpaVersion);
    return this.pcStateManager.getVersion();
  }
  
  // An existing manager chooses what replaces it, and its return value is stored; only an
  // unmanaged instance takes the argument directly.
  public synchronized void pcReplaceStateManager(StateManager stateManager)
    throws SecurityException
  {
    if (this.pcStateManager != null)
    {
      this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
      return;
    }
    this.pcStateManager = stateManager;
  }
  
  // Ids are built from jpaId by pcNewObjectIdInstance instead, so both overloads that copy keys
  // into an existing id always throw.
  public void pcCopyKeyFieldsToObjectId(FieldSupplier fieldSupplier, Object objectId)
  {
    throw new InternalException();
  }
  
  public void pcCopyKeyFieldsToObjectId(Object objectId)
  {
    throw new InternalException();
  }
  
  // Stores the LongId value into field 0 (jpaId) through the consumer rather than assigning it.
  public void pcCopyKeyFieldsFromObjectId(FieldConsumer fieldConsumer, Object objectId)
  {
    LongId longId = (LongId)objectId;
    fieldConsumer.storeLongField(0 + pcInheritedFieldCount, longId.getId());
  }
  
  public void pcCopyKeyFieldsFromObjectId(Object objectId)
  {
    LongId longId = (LongId)objectId;
    this.jpaId = longId.getId();
  }
  
  // The key must be a String, which LongId receives as text; any other type throws
  // ClassCastException.
  public Object pcNewObjectIdInstance(Object key)
  {
    return new LongId((ebicsOrderTypeClass != null) ? ebicsOrderTypeClass : (ebicsOrderTypeClass = loadClass("com.elronor.collaboration.transport.ebics.EbicsOrderType")), (String)key);
  }
  
  public Object pcNewObjectIdInstance()
  {
    return new LongId((ebicsOrderTypeClass != null) ? ebicsOrderTypeClass : (ebicsOrderTypeClass = loadClass("com.elronor.collaboration.transport.ebics.EbicsOrderType")), this.jpaId);
  }
  
  // With a manager, accessingField is called first so the manager can load or track the field
  // before it is read; the other getters follow this pattern.
  private static final long pcGetjpaId(EbicsOrderType type)
  {
    if (type.pcStateManager == null)
      return type.jpaId;
    int i = pcInheritedFieldCount + 0;
    type.pcStateManager.accessingField(i);
    return type.jpaId;
  }
  
  // With a manager the field is not written here; the manager receives the old and new values.
  private static final void pcSetjpaId(EbicsOrderType type, long value)
  {
    if (type.pcStateManager == null)
    {
      type.jpaId = value;
      return;
    }
    type.pcStateManager.settingLongField(type, pcInheritedFieldCount + 0, type.jpaId, value, 0);
  }
  
  private static final int pcGetjpaVersion(EbicsOrderType type)
  {
    if (type.pcStateManager == null)
      return type.jpaVersion;
    int i = pcInheritedFieldCount + 1;
    type.pcStateManager.accessingField(i);
    return type.jpaVersion;
  }
  
  // Unlike the other setters, the unmanaged path also sets pcVersionInit.
  private static final void pcSetjpaVersion(EbicsOrderType type, int value)
  {
    if (type.pcStateManager == null)
    {
      type.jpaVersion = value;
      type.pcVersionInit = true;
      return;
    }
    type.pcStateManager.settingIntField(type, pcInheritedFieldCount + 1, type.jpaVersion, value, 0);
  }
  
  private static final String pcGetname(EbicsOrderType type)
  {
    if (type.pcStateManager == null)
      return type.name;
    int i = pcInheritedFieldCount + 2;
    type.pcStateManager.accessingField(i);
    return type.name;
  }
  
  private static final void pcSetname(EbicsOrderType type, String value)
  {
    if (type.pcStateManager == null)
    {
      type.name = value;
      return;
    }
    type.pcStateManager.settingStringField(type, pcInheritedFieldCount + 2, type.name, value, 0);
  }
  
  private static final HashMap pcGetparametersList(EbicsOrderType type)
  {
    if (type.pcStateManager == null)
      return type.parametersList;
    int i = pcInheritedFieldCount + 3;
    type.pcStateManager.accessingField(i);
    return type.parametersList;
  }
  
  private static final void pcSetparametersList(EbicsOrderType type, HashMap value)
  {
    if (type.pcStateManager == null)
    {
      type.parametersList = value;
      return;
    }
    type.pcStateManager.settingObjectField(type, pcInheritedFieldCount + 3, type.parametersList, value, 0);
  }
  
  // Three-valued answer: with a manager its verdict is used; without one, TRUE needs evidence, and
  // null means the state cannot be told.
  public Boolean pcIsDetached()
  {
    if (this.pcStateManager != null)
    {
      if (this.pcStateManager.isDetached()) {
        return Boolean.TRUE;
      }
      return Boolean.FALSE;
    }
    // A detached-state marker counts, unless it is the DESERIALIZED marker.
    if ((pcGetDetachedState() != null) && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED)) {
      return Boolean.TRUE;
    }
    if (this.jpaVersion != 0) {
      return Boolean.TRUE;
    }
    if (this.pcVersionInit) {
      return Boolean.TRUE;
    }
    // E.g. a new, never-persisted instance: no manager, no detached state, version 0 and
    // pcVersionInit false, so the result is null.
    return null;
  }
  
  public Object pcGetDetachedState()
  {
    return this.pcDetachedState;
  }
  
  public void pcSetDetachedState(Object detachedState)
  {
    this.pcDetachedState = detachedState;
  }
  
  // Reads in exactly the order writeExternal writes: unmanaged data, detached state, state
  // manager, id, version, name, map.
  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    pcReadUnmanaged(input);
    pcSetDetachedState(input.readObject());
    pcReplaceStateManager((StateManager)input.readObject());
    this.jpaId = input.readLong();
    this.jpaVersion = input.readInt();
    this.name = ((String)input.readObject());
    this.parametersList = ((HashMap)input.readObject());
    // If a manager arrived in the stream, it is asked to handle the freshly deserialized detached
    // fields.
    if (this.pcStateManager != null)
      this.pcStateManager.proxyDetachedDeserialized(3);
  }
  
  protected void pcReadUnmanaged(ObjectInput input)
    throws IOException, ClassNotFoundException
  {}
  
  public void writeExternal(ObjectOutput output)
    throws IOException
  {
    pcWriteUnmanaged(output);
    // When the manager's writeDetached returns true, it has written the instance itself and the
    // field values below are skipped.
    if (this.pcStateManager != null)
    {
      if (this.pcStateManager.writeDetached(output)) {
        return;
      }
    }
    else {
      // Without a manager, a null is written in the state-manager slot so readExternal's second
      // readObject still lines up.
      output.writeObject(pcGetDetachedState());
      output.writeObject(null);
    }
    // Field values follow in index order, matching the reads in readExternal.
    output.writeLong(this.jpaId);
    output.writeInt(this.jpaVersion);
    output.writeObject(this.name);
    output.writeObject(this.parametersList);
  }
  
  // Empty, like pcReadUnmanaged: no unmanaged data is streamed, though as protected methods both
  // can be overridden.
  protected void pcWriteUnmanaged(ObjectOutput output)
    throws IOException
  {
  } 
}
