/*
 * Persists one sequence record as an abstract JPA entity: its id, the to, replyTo and acksTo
 * addresses, closed, terminated and expired flags, a behaviour code, creation and expiration
 * times, and the last message number. Each public getter and setter goes through a static pc
 * accessor. With no OpenJPA StateManager attached, the accessor reads or writes the field
 * directly; otherwise it tells the manager first, so reads can load data and writes are tracked.
 * All pc methods, readExternal and writeExternal use one field numbering: 0 to 12, in the
 * alphabetical order of pcFieldNames. These must be changed together.
 */
package com.elronor.collaboration.transport.rm;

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
import org.apache.openjpa.util.UserException;

/**
 * Subclasses share the RMSequence table, and each row records its concrete class name in the Class
 * column. Because this class is abstract, the manager can only build instances of those
 * subclasses.
 */
@Entity
@Table(name = "RMSequence")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification = "false findbugs alert for 'pcGetVersion' 'new Integer(int) constructor' and boolean")
public abstract class RMSequence extends AbstractPersistableObject implements PersistenceCapable, Externalizable {
  // Each of these constants equals the name of a persistent field listed in pcFieldNames, so it
  // can be used wherever a field name is expected.
  public static final String	SEQUENCE_ID	        = "sequenceId";

  public static final String	IS_CLOSED	          = "closed";

  public static final String	IS_TERMINATE	      = "terminated";

  public static final String	EXPIRATION_TIME	    = "expirationTime";

  @Column(name = "SequenceId")
  protected String	        sequenceId          	= null;

  @Column(name = "SendTo")
  protected String	        to	                  = null;

  @Column(name = "ReplyTo")
  protected String	        replyTo	              = null;

  @Column(name = "AcksTo")
  protected String	        acksTo	              = null;

  @Column(name = "IsClosed")
  protected boolean	        closed	              = false;

  @Column(name = "IsTerminated")
  protected boolean	        terminated	          = false;

  // This field, incompleteSequenceBehavior, lastMessageNum, jpaId and jpaVersion are public, but
  // writing them directly skips the pcSet accessors, so an attached StateManager is not told of
  // the change.
  @Column(name = "IsExpired")
  public boolean	        expired	              = false;

  // Starts at 1 on construction, but pcClearFields sets it to 0, so a cleared instance does not
  // hold the constructor default.
  @Column(name = "IncompleteSequenceBehavior")
  public int                      	incompleteSequenceBehavior	= 1;

  // Set from the clock when the object is built; pcClearFields resets it to 0, and the only public
  // access is the getter.
  @Column(name = "CreationTime")
  protected long	        creationTime	        = System.currentTimeMillis();

  @Column(name = "ExpirationTime")
  protected long	        expirationTime	      = 0L;

  @Column(name = "LastMessageNum")
  public long	        lastMessageNum      	= 0L;

  // Goes through pcGetjpaId so that an attached manager can load the key before it is read.
  public long getJpaId() {
    return pcGetjpaId(this);
  }

  public int getJpaVersion() {
    return pcGetjpaVersion(this);
  }

  // The database generates this primary key; pcNewObjectIdInstance wraps it in a LongId, and
  // pcCopyKeyFieldsFromObjectId writes it back from one.
  @Id
  @Column(name = "OID")
  @GeneratedValue
  public long	jpaId;

  // Like every getter here, this calls the matching static accessor, which returns the field
  // directly when detached or first calls accessingField on the StateManager.
  public String getSequenceId() {
    return pcGetsequenceId(this);
  }

  // Like every setter here, this calls the matching static accessor, which assigns directly when
  // detached or hands the old and new values to the StateManager when managed.
  public void setSequenceId(String sequenceId) {
    pcSetsequenceId(this, sequenceId);
  }

  public boolean isClosed() {
    return pcGetclosed(this);
  }

  public void setClosed(boolean closed) {
    pcSetclosed(this, closed);
  }

  public boolean isTerminated() {
    return pcGetterminated(this);
  }

  public void setTerminated(boolean terminated) {
    pcSetterminated(this, terminated);
  }

  public boolean isExpired() {
    return pcGetexpired(this);
  }

  public void setExpired(boolean expired) {
    pcSetexpired(this, expired);
  }

  public String getTo() {
    return pcGetto(this);
  }

  public void setTo(String to) {
    pcSetto(this, to);
  }

  public String getReplyTo() {
    return pcGetreplyTo(this);
  }

  public void setReplyTo(String replyTo) {
    pcSetreplyTo(this, replyTo);
  }

  public String getAcksTo() {
    return pcGetacksTo(this);
  }

  public void setAcksTo(String acksTo) {
    pcSetacksTo(this, acksTo);
  }

  public int getIncompleteSequenceBehavior() {
    return pcGetincompleteSequenceBehavior(this);
  }

  public void setIncompleteSequenceBehavior(int incompleteSequenceBehavior) {
    pcSetincompleteSequenceBehavior(this, incompleteSequenceBehavior);
  }

  // No setter is public; pcSetcreationTime exists, but only the constructor default,
  // pcReplaceField, pcCopyField and readExternal change the value in the code shown.
  public long getCreationTime() {
    return pcGetcreationTime(this);
  }

  public long getExpirationTime() {
    return pcGetexpirationTime(this);
  }

  public void setExpirationTime(long expirationTime) {
    pcSetexpirationTime(this, expirationTime);
  }

  public long getLastMessageNum() {
    return pcGetlastMessageNum(this);
  }

  public void setLastMessageNum(long lastMessageNum) {
    pcSetlastMessageNum(this, lastMessageNum);
  }

  // Used as the optimistic-locking version; pcGetVersion returns it boxed when no manager is
  // attached, and pcIsDetached treats a nonzero value as proof of earlier persistence.
  @Version
  @Column(name = "JdoVersion")
  public int	jpaVersion;

  // OpenJPA enhancement metadata; field indexes follow the alphabetical order of pcFieldNames
  private static int pcInheritedFieldCount;
  // A field's position in this array is its index in every pc method; for example, "jpaId" is at
  // position 6, so it is case 6 in each switch.
  private static String [] pcFieldNames = new String []  { "acksTo", "closed", "creationTime", "expirationTime", "expired", "incompleteSequenceBehavior", "jpaId", "jpaVersion", "lastMessageNum", "replyTo", "sequenceId", "terminated", "to" };
  // Runs parallel to pcFieldNames, entry for entry. The String class is looked up once through
  // loadClass and cached in stringClass; later entries reuse the cached value through the ternary.
  private static Class [] pcFieldTypes = new Class []  { (RMSequence.stringClass != null) ? RMSequence.stringClass : (RMSequence.stringClass = loadClass("java.lang.String")), Boolean.TYPE, Long.TYPE, Long.TYPE, Boolean.TYPE, Integer.TYPE, Long.TYPE, Integer.TYPE, Long.TYPE, (RMSequence.stringClass != null) ? RMSequence.stringClass : (RMSequence.stringClass = loadClass("java.lang.String")), (RMSequence.stringClass != null) ? RMSequence.stringClass : (RMSequence.stringClass = loadClass("java.lang.String")), Boolean.TYPE, (RMSequence.stringClass != null) ? RMSequence.stringClass : (RMSequence.stringClass = loadClass("java.lang.String")) };
  // Runs parallel to pcFieldNames with one entry per field, and is passed to PCRegistry together
  // with the names and types.
  private static byte [] pcFieldFlags = new byte []  { 26, 26, 26, 26, 26, 26, 26, 21, 26, 26, 26, 26, 26 };
  // Never assigned here, so it stays null and no persistent superclass is registered. Likewise,
  // pcInheritedFieldCount is never assigned, so it stays 0 and absolute field indexes equal local
  // ones.
  private static Class pcPCSuperclass;
  static Class<?>	      stringClass;
  static Class<?>	      rmSequenceClass;
  // Holds detached state across serialization; writeExternal writes it out when no manager is
  // attached, and pcIsDetached inspects it.
  private transient Object	pcDetachedState;

  @Override
  public int	pcGetEnhancementContractVersion()	{
      return 2;
    }

  // Turns a ClassNotFoundException into a NoClassDefFoundError, so the class lookups used by
  // static initializers and id factories need no checked-exception handling.
  static Class<?>	loadClass(String className)	{
      try {
	return Class.forName(className);
      } catch (ClassNotFoundException e) {
	throw new NoClassDefFoundError(e.getMessage());
      }
    }

  static {
    // Static initializers run in text order, so pcFieldNames, pcFieldTypes and pcFieldFlags are
    // already filled when this registration runs; moving this block above them would register null
    // arrays.
    PCRegistry.register((rmSequenceClass != null) ? rmSequenceClass : (rmSequenceClass = loadClass("com.elronor.collaboration.transport.rm.RMSequence")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "RMSequence", null);

  }

  // Resets every managed field to its type default, not to the declared initial values; for
  // example, creationTime becomes 0, not the current time.
  protected void pcClearFields() {
    acksTo = null;
    closed = false;
    creationTime = 0L;
    expirationTime = 0L;
    expired = false;
    incompleteSequenceBehavior = 0;
    jpaId = 0L;
    jpaVersion = 0;
    lastMessageNum = 0L;
    replyTo = null;
    sequenceId = null;
    terminated = false;
    to = null;

  }

  // Both factory methods fail, because an abstract class cannot be instantiated; concrete
  // subclasses are expected to supply their own instances.
  @Override
  public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
    throw new UserException();
  }

  @Override
  public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
    throw new UserException();
  }

  // Must equal the length of pcFieldNames (13) and the number of cases in each switch below.
  protected static int	pcGetManagedFieldCount()	{
      return 13;
    }

  // Pulls the value for one field from the StateManager and stores it. The typed replace call must
  // match the field's type in pcFieldTypes.
  @Override
  public void pcReplaceField(int index) {
    // Converts an absolute index into a local case number. Because pcInheritedFieldCount is 0
    // here, index 8 maps to case 8, lastMessageNum; negative or overly large indexes throw
    // IllegalArgumentException.
    int field = index - pcInheritedFieldCount;

    if (field < 0)
      throw new IllegalArgumentException();
    switch (field)   {
    case 0:
      this.acksTo = this.pcStateManager.replaceStringField(this, index);
      break;
    case 1:
      this.closed = this.pcStateManager.replaceBooleanField(this, index);
      break;
    case 2:
      this.creationTime = this.pcStateManager.replaceLongField(this, index);
      break;
    case 3:
      this.expirationTime = this.pcStateManager.replaceLongField(this, index);
      break;
    case 4:
      this.expired = this.pcStateManager.replaceBooleanField(this, index);
      break;
    case 5:
      this.incompleteSequenceBehavior = this.pcStateManager.replaceIntField(this, index);
      break;
    case 6:
      this.jpaId = this.pcStateManager.replaceLongField(this, index);
      break;
    case 7:
      this.jpaVersion = this.pcStateManager.replaceIntField(this, index);
      // Records that the version has been set at least once, even to 0, so pcIsDetached can still
      // answer TRUE after the manager is removed.
      this.pcVersionInit = true;
      break;
    case 8:
      this.lastMessageNum = this.pcStateManager.replaceLongField(this, index);
      break;
    case 9:
      this.replyTo = this.pcStateManager.replaceStringField(this, index);
      break;
    case 10:
      this.sequenceId = this.pcStateManager.replaceStringField(this, index);
      break;
    case 11:
      this.terminated = this.pcStateManager.replaceBooleanField(this, index);
      break;
    case 12:
      this.to = this.pcStateManager.replaceStringField(this, index);
      break;
    default:
      throw new IllegalArgumentException();
    }
  }

  // Applies pcReplaceField to each index in array order; an invalid index throws partway through,
  // leaving earlier fields already replaced.
  @Override
  public void pcReplaceFields(int [] indices) {
    for (int i = 0; i < indices.length; i++)
      pcReplaceField(indices[i]);
  }

  // The reverse of pcReplaceField: it hands the current field value to the StateManager through
  // the typed provided call for that field.
  @Override
  public void pcProvideField(int index) {
    int field = index - pcInheritedFieldCount;

    if (field < 0)
      throw new IllegalArgumentException();
    switch (field)   {
    case 0:
      this.pcStateManager.providedStringField(this, index, this.acksTo);
      break;
    case 1:
      this.pcStateManager.providedBooleanField(this, index, this.closed);
      break;
    case 2:
      this.pcStateManager.providedLongField(this, index, this.creationTime);
      break;
    case 3:
      this.pcStateManager.providedLongField(this, index, this.expirationTime);
      break;
    case 4:
      this.pcStateManager.providedBooleanField(this, index, this.expired);
      break;
    case 5:
      this.pcStateManager.providedIntField(this, index, this.incompleteSequenceBehavior);
      break;
    case 6:
      this.pcStateManager.providedLongField(this, index, this.jpaId);
      break;
    case 7:
      this.pcStateManager.providedIntField(this, index, this.jpaVersion);
      break;
    case 8:
      this.pcStateManager.providedLongField(this, index, this.lastMessageNum);
      break;
    case 9:
      this.pcStateManager.providedStringField(this, index, this.replyTo);
      break;
    case 10:
      this.pcStateManager.providedStringField(this, index, this.sequenceId);
      break;
    case 11:
      this.pcStateManager.providedBooleanField(this, index, this.terminated);
      break;
    case 12:
      this.pcStateManager.providedStringField(this, index, this.to);
      break;
    default:
      throw new IllegalArgumentException();
    }
  }

  @Override
  public void pcProvideFields(int [] indices) {
    for (int i = 0; i < indices.length; i++)
      pcProvideField(indices[i]);
  }

  // Copies one field from another instance by raw field access, with no manager notification; only
  // pcCopyFields calls it, after checking that both objects share a manager.
  protected void pcCopyField(RMSequence source, int field) {
    int index = field - pcInheritedFieldCount;

    if (index < 0)
      throw new IllegalArgumentException();
    switch (index)   {
    case 0:
      this.acksTo = source.acksTo;
      break;
    case 1:
      this.closed = source.closed;
      break;
    case 2:
      this.creationTime = source.creationTime;
      break;
    case 3:
      this.expirationTime = source.expirationTime;
      break;
    case 4:
      this.expired = source.expired;
      break;
    case 5:
      this.incompleteSequenceBehavior = source.incompleteSequenceBehavior;
      break;
    case 6:
      this.jpaId = source.jpaId;
      break;
    case 7:
      this.jpaVersion = source.jpaVersion;
      break;
    case 8:
      this.lastMessageNum = source.lastMessageNum;
      break;
    case 9:
      this.replyTo = source.replyTo;
      break;
    case 10:
      this.sequenceId = source.sequenceId;
      break;
    case 11:
      this.terminated = source.terminated;
      break;
    case 12:
      this.to = source.to;
      break;
    default:
      throw new IllegalArgumentException();
    }
  }

  // Both objects must have the same StateManager, and it must not be null; the first mismatch
  // throws IllegalArgumentException, and a shared null throws IllegalStateException.
  @Override
  public void pcCopyFields(Object obj, int [] indices) {
    RMSequence o = (RMSequence) obj;

    if (o.pcStateManager != this.pcStateManager)
      throw new IllegalArgumentException();
    if (this.pcStateManager == null)
      throw new IllegalStateException();
    for (int i = 0; i < indices.length; i++)
      pcCopyField(o, indices[i]);
  }

  // This and the status queries below return a neutral answer (null or false) when no manager is
  // attached, and otherwise delegate to the StateManager.
  @Override
  public Object pcGetGenericContext() {
    if (this.pcStateManager == null)
      return null;
    return this.pcStateManager.getGenericContext();
  }

  @Override
  public Object pcFetchObjectId() {
    if (this.pcStateManager == null)
      return null;
    return this.pcStateManager.fetchObjectId();
  }

  @Override
  public boolean pcIsDeleted() {
    if (this.pcStateManager == null)
      return false;
    return this.pcStateManager.isDeleted();
  }

  @Override
  public boolean pcIsDirty() {
    if (this.pcStateManager == null)
      return false;
    StateManager sm = this.pcStateManager;

    // Runs OpenJPA's dirty check on the manager before asking isDirty, so the answer reflects
    // changes that the manager has not yet been told about.
    RedefinitionHelper.dirtyCheck(sm);
    return sm.isDirty();
  }

  @Override
  public boolean pcIsNew() {
    if (this.pcStateManager == null)
      return false;
    return this.pcStateManager.isNew();
  }

  @Override
  public boolean pcIsPersistent() {
    if (this.pcStateManager == null)
      return false;
    return this.pcStateManager.isPersistent();
  }

  @Override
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

  // Marks a field dirty by name, such as the constants SEQUENCE_ID or IS_CLOSED; it does nothing
  // when no manager is attached.
  public void pcDirty(String field) {
    if (this.pcStateManager == null)
      return;
    this.pcStateManager.dirty(field);
  }

  // Transient, so it is not carried by ordinary serialization or by writeExternal; it is set only
  // by pcReplaceField case 7 and by the unmanaged branch of pcSetjpaVersion.
  protected transient boolean	pcVersionInit;

  @Override
  public StateManager pcGetStateManager() {
    return this.pcStateManager;
  }

  // Without a manager, this boxes the local jpaVersion; with one, the manager's version is
  // returned, which may differ from the field.
  @Override
  public Object pcGetVersion() {
    if (this.pcStateManager == null)
      return new Integer(this.jpaVersion);
    return this.pcStateManager.getVersion();
  }

  protected transient StateManager	pcStateManager;

  // Synchronized so that concurrent swaps cannot interleave. An existing manager decides what
  // replaces it, and its return value becomes the new manager; a first attach stores sm directly.
  @Override
  public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
    if (this.pcStateManager != null)
      this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
    else
      this.pcStateManager = sm;
  }

  @Override
  public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) {
    throw new InternalException();
  }

  @Override
  public void pcCopyKeyFieldsToObjectId(Object objectId) {
    throw new InternalException();
  }

  // Reads the long key from a LongId and stores it in field 6, jpaId, through the consumer; any
  // other id type fails the cast with ClassCastException.
  @Override
  public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId) {
    LongId o = (LongId) objectId;

    consumer.storeLongField(pcInheritedFieldCount + 6, o.getId());
  }

  // Assigns jpaId straight from the LongId, without manager notification.
  public void pcCopyKeyFieldsFromObjectId(Object objectId) {
    LongId o = (LongId) objectId;

    this.jpaId = o.getId();
  }

  // Builds a LongId for this class from the String form of a key.
  @Override
  public Object pcNewObjectIdInstance(Object obj) {
    return new LongId((rmSequenceClass != null) ? rmSequenceClass : (rmSequenceClass = loadClass("com.elronor.collaboration.transport.rm.RMSequence")), (String) obj);
  }

  // Builds a LongId from the current jpaId field, read directly and not through pcGetjpaId, so no
  // load is triggered.
  @Override
  public Object pcNewObjectIdInstance() {
    return new LongId((rmSequenceClass != null) ? rmSequenceClass : (rmSequenceClass = loadClass("com.elronor.collaboration.transport.rm.RMSequence")), this.jpaId);
  }

  // Each getter accessor reads the field directly when no manager is attached. Otherwise it first
  // reports the absolute index (pcInheritedFieldCount plus the local number) to accessingField, so
  // a lazy field can be loaded before it is returned.
  protected static final String pcGetacksTo(RMSequence instance)    {
      if (instance.pcStateManager == null)
	return instance.acksTo;
      int field = RMSequence.pcInheritedFieldCount + 0;

      instance.pcStateManager.accessingField(field);
      return instance.acksTo;
    }

  // Each setter accessor assigns directly when no manager is attached. Otherwise it passes the old
  // and new values to the manager and does not assign the field here, so the new value arrives
  // only through the manager.
  protected static final void pcSetacksTo(RMSequence instance, String newValue)    {
      if (instance.pcStateManager == null) {
	instance.acksTo = newValue;
	return;
      }
      instance.pcStateManager.settingStringField(instance, RMSequence.pcInheritedFieldCount + 0, instance.acksTo, newValue, 0);
    }

  protected static final boolean pcGetclosed(RMSequence instance)    {
      if (instance.pcStateManager == null)
	return instance.closed;
      int field = RMSequence.pcInheritedFieldCount + 1;

      instance.pcStateManager.accessingField(field);
      return instance.closed;
    }

  protected static final void pcSetclosed(RMSequence instance, boolean newValue)    {
      if (instance.pcStateManager == null) {
	instance.closed = newValue;
	return;
      }
      instance.pcStateManager.settingBooleanField(instance, RMSequence.pcInheritedFieldCount + 1, instance.closed, newValue, 0);
    }

  protected static final long pcGetcreationTime(RMSequence instance)    {
      if (instance.pcStateManager == null)
	return instance.creationTime;
      int field = RMSequence.pcInheritedFieldCount + 2;

      instance.pcStateManager.accessingField(field);
      return instance.creationTime;
    }

  protected static final void pcSetcreationTime(RMSequence instance, long newValue)    {
      if (instance.pcStateManager == null) {
	instance.creationTime = newValue;
	return;
      }
      instance.pcStateManager.settingLongField(instance, RMSequence.pcInheritedFieldCount + 2, instance.creationTime, newValue, 0);
    }

  protected static final long pcGetexpirationTime(RMSequence instance)    {
      if (instance.pcStateManager == null)
	return instance.expirationTime;
      int field = RMSequence.pcInheritedFieldCount + 3;

      instance.pcStateManager.accessingField(field);
      return instance.expirationTime;
    }

  protected static final void pcSetexpirationTime(RMSequence instance, long newValue)    {
      if (instance.pcStateManager == null) {
	instance.expirationTime = newValue;
	return;
      }
      instance.pcStateManager.settingLongField(instance, RMSequence.pcInheritedFieldCount + 3, instance.expirationTime, newValue, 0);
    }

  private static final boolean pcGetexpired(RMSequence instance)    {
      if (instance.pcStateManager == null)
	return instance.expired;
      int field = RMSequence.pcInheritedFieldCount + 4;

      instance.pcStateManager.accessingField(field);
      return instance.expired;
    }

  private static final void pcSetexpired(RMSequence instance, boolean newValue)    {
      if (instance.pcStateManager == null) {
	instance.expired = newValue;
	return;
      }
      instance.pcStateManager.settingBooleanField(instance, RMSequence.pcInheritedFieldCount + 4, instance.expired, newValue, 0);
    }

  private static final int pcGetincompleteSequenceBehavior(RMSequence instance)    {
      if (instance.pcStateManager == null)
	return instance.incompleteSequenceBehavior;
      int field = RMSequence.pcInheritedFieldCount + 5;

      instance.pcStateManager.accessingField(field);
      return instance.incompleteSequenceBehavior;
    }

  private static final void pcSetincompleteSequenceBehavior(RMSequence instance, int newValue)    {
      if (instance.pcStateManager == null) {
	instance.incompleteSequenceBehavior = newValue;
	return;
      }
      instance.pcStateManager.settingIntField(instance, RMSequence.pcInheritedFieldCount + 5, instance.incompleteSequenceBehavior, newValue, 0);
    }

  private static final long pcGetjpaId(RMSequence instance)    {
      if (instance.pcStateManager == null)
	return instance.jpaId;
      int field = RMSequence.pcInheritedFieldCount + 6;

      instance.pcStateManager.accessingField(field);
      return instance.jpaId;
    }

  private static final void pcSetjpaId(RMSequence instance, long newValue)    {
      if (instance.pcStateManager == null) {
	instance.jpaId = newValue;
	return;
      }
      instance.pcStateManager.settingLongField(instance, RMSequence.pcInheritedFieldCount + 6, instance.jpaId, newValue, 0);
    }

  private static final int pcGetjpaVersion(RMSequence instance)    {
      if (instance.pcStateManager == null)
	return instance.jpaVersion;
      int field = RMSequence.pcInheritedFieldCount + 7;

      instance.pcStateManager.accessingField(field);
      return instance.jpaVersion;
    }

  // Sets pcVersionInit together with the version when unmanaged, so pcIsDetached can later tell
  // that a version was assigned, even a version of 0.
  private static final void pcSetjpaVersion(RMSequence instance, int newValue)    {
      if (instance.pcStateManager == null) {
	instance.jpaVersion = newValue;
	instance.pcVersionInit = true;
	return;
      }
      instance.pcStateManager.settingIntField(instance, RMSequence.pcInheritedFieldCount + 7, instance.jpaVersion, newValue, 0);
    }

  private static final long pcGetlastMessageNum(RMSequence instance)    {
      if (instance.pcStateManager == null)
	return instance.lastMessageNum;
      int field = RMSequence.pcInheritedFieldCount + 8;

      instance.pcStateManager.accessingField(field);
      return instance.lastMessageNum;
    }

  private static final void pcSetlastMessageNum(RMSequence instance, long newValue)    {
      if (instance.pcStateManager == null) {
	instance.lastMessageNum = newValue;
	return;
      }
      instance.pcStateManager.settingLongField(instance, RMSequence.pcInheritedFieldCount + 8, instance.lastMessageNum, newValue, 0);
    }

  protected static final String pcGetreplyTo(RMSequence instance)    {
      if (instance.pcStateManager == null)
	return instance.replyTo;
      int field = RMSequence.pcInheritedFieldCount + 9;

      instance.pcStateManager.accessingField(field);
      return instance.replyTo;
    }

  protected static final void pcSetreplyTo(RMSequence instance, String newValue)    {
      if (instance.pcStateManager == null) {
	instance.replyTo = newValue;
	return;
      }
      instance.pcStateManager.settingStringField(instance, RMSequence.pcInheritedFieldCount + 9, instance.replyTo, newValue, 0);
    }

  protected static final String pcGetsequenceId(RMSequence instance)    {
      if (instance.pcStateManager == null)
	return instance.sequenceId;
      int field = RMSequence.pcInheritedFieldCount + 10;

      instance.pcStateManager.accessingField(field);
      return instance.sequenceId;
    }

  protected static final void pcSetsequenceId(RMSequence instance, String newValue)    {
      if (instance.pcStateManager == null) {
	instance.sequenceId = newValue;
	return;
      }
      instance.pcStateManager.settingStringField(instance, RMSequence.pcInheritedFieldCount + 10, instance.sequenceId, newValue, 0);
    }

  protected static final boolean pcGetterminated(RMSequence instance)    {
      if (instance.pcStateManager == null)
	return instance.terminated;
      int field = RMSequence.pcInheritedFieldCount + 11;

      instance.pcStateManager.accessingField(field);
      return instance.terminated;
    }

  protected static final void pcSetterminated(RMSequence instance, boolean newValue)    {
      if (instance.pcStateManager == null) {
	instance.terminated = newValue;
	return;
      }
      instance.pcStateManager.settingBooleanField(instance, RMSequence.pcInheritedFieldCount + 11, instance.terminated, newValue, 0);
    }

  protected static final String pcGetto(RMSequence instance)    {
      if (instance.pcStateManager == null)
	return instance.to;
      int field = RMSequence.pcInheritedFieldCount + 12;

      instance.pcStateManager.accessingField(field);
      return instance.to;
    }

  protected static final void pcSetto(RMSequence instance, String newValue)    {
      if (instance.pcStateManager == null) {
	instance.to = newValue;
	return;
      }
      instance.pcStateManager.settingStringField(instance, RMSequence.pcInheritedFieldCount + 12, instance.to, newValue, 0);
    }

  // Returns a three-way answer. With a manager, it reports the manager's detached flag. Without
  // one, it returns TRUE on evidence of earlier persistence, or null when it cannot tell.
  @Override
  public Boolean pcIsDetached()	{
      if (this.pcStateManager != null)   {
	if (this.pcStateManager.isDetached()) {
	  return Boolean.TRUE;
	}
      return Boolean.FALSE;
      }
      // The DESERIALIZED marker alone does not count as detached state, because it only records
      // that the object went through deserialization.
      if ((pcGetDetachedState() != null) && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED))     {
	return Boolean.TRUE;
      }
      // For example, an object read back with jpaVersion 3 and no manager is reported as detached.
      if (this.jpaVersion != 0) {
	return Boolean.TRUE;
      }
      if (this.pcVersionInit) {
	return Boolean.TRUE;
      }
      // This is reached by a fresh object with no manager, no detached state, version 0 and
      // pcVersionInit false.
      return null;
    }

  @Override
  public Object pcGetDetachedState()  {
      return this.pcDetachedState;
    }

  @Override
  public void pcSetDetachedState(Object state)  {
      this.pcDetachedState = state;
    }

  // Reads in exactly the order writeExternal writes: unmanaged data, the detached state, a manager
  // slot, then the 13 fields in pcFieldNames order; changing either method alone breaks the stream
  // format.
  @Override
  public void readExternal(ObjectInput in)	throws IOException, ClassNotFoundException {
      pcReadUnmanaged(in);
      pcSetDetachedState(in.readObject());
      // When the writer had no manager, this slot holds null, so pcReplaceStateManager simply
      // stores null.
      pcReplaceStateManager((StateManager) in.readObject());
      this.acksTo = ((String) in.readObject());
      this.closed = in.readBoolean();
      this.creationTime = in.readLong();
      this.expirationTime = in.readLong();
      this.expired = in.readBoolean();
      this.incompleteSequenceBehavior = in.readInt();
      this.jpaId = in.readLong();
      this.jpaVersion = in.readInt();
      this.lastMessageNum = in.readLong();
      this.replyTo = ((String) in.readObject());
      this.sequenceId = ((String) in.readObject());
      this.terminated = in.readBoolean();
      this.to = ((String) in.readObject());
    }

  // An empty hook for extra unmanaged data; anything written in pcWriteUnmanaged must be read back
  // here in the same order.
  protected void pcReadUnmanaged(ObjectInput oi)	throws IOException, ClassNotFoundException  {
    }

  // Writes the same layout that readExternal expects, starting with the unmanaged hook data.
  @Override
  public void writeExternal(ObjectOutput out)	throws IOException	{
    pcWriteUnmanaged(out);
    if (this.pcStateManager != null)   {
      // When writeDetached returns true, the manager has written the object itself, so the field
      // writes below are skipped.
      if (this.pcStateManager.writeDetached(out))     {
	return;
      }
    }
    else   {
      // Without a manager, the detached state is written, followed by a null placeholder for the
      // manager slot that readExternal reads.
      out.writeObject(pcGetDetachedState());
      out.writeObject(null);
    }
    // Fields follow the pcFieldNames order: for example, expired (index 4) is written as a boolean
    // between the long expirationTime and the int incompleteSequenceBehavior.
    out.writeObject(this.acksTo);
    out.writeBoolean(this.closed);
    out.writeLong(this.creationTime);
    out.writeLong(this.expirationTime);
    out.writeBoolean(this.expired);
    out.writeInt(this.incompleteSequenceBehavior);
    out.writeLong(this.jpaId);
    out.writeInt(this.jpaVersion);
    out.writeLong(this.lastMessageNum);
    out.writeObject(this.replyTo);
    out.writeObject(this.sequenceId);
    out.writeBoolean(this.terminated);
    out.writeObject(this.to);
  }

  // An empty hook called first by writeExternal; it must stay symmetric with pcReadUnmanaged.
  protected void pcWriteUnmanaged(ObjectOutput oo)	throws IOException {
    }
}
