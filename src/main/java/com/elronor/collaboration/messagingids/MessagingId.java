/*
 * Abstract persistent base for a partner's messaging identifier, mapped to the MessagingIds table
 * with a class-name discriminator, while subclasses supply the type string, the completeness check
 * and the routing-id build. Public getters and setters never touch fields directly: they call
 * static pcGet/pcSet helpers, which report the access or change to an attached OpenJPA
 * StateManager when there is one and otherwise read or write the field itself. Each managed field
 * has a fixed index from 0 to 7, in pcFieldNames order, used by the static registration, the
 * replace/provide/copy switches, the helpers, the object-id methods and the Externalizable stream
 * layout. Adding, removing or reordering a field therefore means changing all of these together.
 */
package com.elronor.collaboration.messagingids;

import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.util.TuningParameters;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;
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
 * MessagingIds are used to distinguish a Partner's mailbox. Partners can have multiple mailboxes thus
 * multiple messaging ids. MessagingId superclass.
 */
@Entity
@Table(name = "MessagingIds")
@DiscriminatorColumn(name = "Class") // text used to distinguish entitytype in the DB
@DiscriminatorStrategy("class-name") // text used to distinguish entitytype in our code
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
  value = {"DMI_NONSERIALIZABLE_OBJECT_WRITTEN", "UWF_UNWRITTEN_FIELD",
    "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
  justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class MessagingId extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

  // Used only by setEnabled, and only when the verboseAgreementLogging tuning parameter is true.
  private static final Logger logger = Logger.getLogger(MessagingId.class);

  // hidden identifier, needed
  @Id
  @Column(name = "OID")
  @GeneratedValue
  long jpaId;

  //names: JdoVersion
  @Version
  @Column(name = "JdoVersion")
  int jpaVersion;

  // New instances start enabled, but pcClearFields resets this to false rather than to this
  // initializer.
  @Column(name = "Enabled")
  boolean enabled = true;

  @Column(name = "Name")
  String name;

  @Column(name = "RoutingId")
  String routingId;

  @Column(name = "DefaultMessagingID")
  boolean defaultMessagingID;

  // Cascade PERSIST means persisting this id also persists a new owning extension; reads go
  // through pcGetowningMessagingIdExtension, whose accessingField call gives the state manager a
  // chance to load the lazy reference.
  @ManyToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
  @JoinColumn(name = "OwningMessagingIdExtensionOID")
  MessagingIdExtension owningMessagingIdExtension;

  //names: Class
  @Column(name = "Class", insertable = false, updatable = false)
  String  className;

  // Cached Class objects, filled on first use by the ternaries that call loadClass, so each name
  // is looked up at most once per cache.
  static Class stringClass;
  static Class messagingIdExtensionClass;
  // Zero because pcPCSuperclass is null, so absolute field numbers equal local indexes; every
  // switch and helper still adds or subtracts it so the numbering stays consistent.
  private static int pcInheritedFieldCount = 0;
  // Position in this array is the field index: className is 0, defaultMessagingID 1, enabled 2,
  // jpaId 3, jpaVersion 4, name 5, owningMessagingIdExtension 6, routingId 7.
  private static String[] pcFieldNames = {"className",
    "defaultMessagingID",
    "enabled",
    "jpaId",
    "jpaVersion",
    "name",
    "owningMessagingIdExtension",
    "routingId"};
  // Parallel to pcFieldNames, one type per index; the repeated ternaries reuse stringClass after
  // the first load.
  private static Class[] pcFieldTypes = {(stringClass != null) ? stringClass :
    (stringClass = loadClass("java.lang.String")),
    Boolean.TYPE, Boolean.TYPE,
    java.lang.Long.TYPE, Integer.TYPE,
    (stringClass != null) ? stringClass :
      (stringClass = loadClass("java.lang.String")),
    (messagingIdExtensionClass !=
      null) ? messagingIdExtensionClass :
      (messagingIdExtensionClass = loadClass("com.elronor.collaboration" +
        ".messagingids.MessagingIdExtension")),
    (stringClass != null) ? stringClass :
      (stringClass = loadClass("java.lang.String"))};
  // One flag byte per field in the same index order, passed unchanged to PCRegistry.register.
  private static byte[] pcFieldFlags = {26, 26, 26, 26, 21, 26, 5, 26};
  // Null tells the registry this class has no persistence-capable superclass.
  private static Class pcPCSuperclass = null;
  // Set when the version is assigned by pcReplaceField or by pcSetjpaVersion without a manager;
  // pcIsDetached reads it to tell a loaded object from a fresh one.
  protected transient boolean pcVersionInit;
  // Null while the object is unmanaged; every pc helper tests it to choose between direct field
  // access and going through the manager.
  protected transient StateManager pcStateManager;
  static Class messagingIdClass;
  // Opaque detached-state token, kept only through pcGetDetachedState and pcSetDetachedState and
  // streamed by writeExternal.
  private transient Object pcDetachedState;

  static {
    // Runs once at class initialization, registering the field tables under the alias
    // "MessagingId" with a null last argument.
    PCRegistry.register(messagingIdClass != null ? messagingIdClass :
      (messagingIdClass = loadClass("com.elronor.collaboration.messagingids" +
        ".MessagingId")),
      pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
      "MessagingId", null);
  }

  /**
   * MessagingId constructor.
   */
  public MessagingId() {
  }

  /**
   * Subclass Constructor.
   */
  protected MessagingId(final String partnerName, final MessagingIdExtension messageIdExtension) {
    // Fields are assigned directly because a freshly constructed object has no state manager yet.
    name = partnerName;
    owningMessagingIdExtension = messageIdExtension;
  }

  // Type string consumed by hasSameTypeAs, getMessagingIdHashCode, toString and most of the isXxx
  // checks below.
  abstract public String getType();

  // Used by isEdifact and isX12.
  abstract public boolean typeEquals(String target);

  // Only toString calls this in the code here.
  abstract public boolean isComplete();

  abstract public void buildRoutingId();

  public boolean isEnabled() {
    return pcGetenabled(this);
  }

  public void setEnabled(final boolean enable) {
    pcSetenabled(this, enable);
    // Reads the flag back through pcGetenabled instead of logging the parameter, so the message
    // shows the field value after the setter ran.
    if (TuningParameters.getInstance().getBoolean("verboseAgreementLogging", false)) {
      logger.info("Set MessagingId enabled flag to " + pcGetenabled(this) + //NOPMD
        " in MessagingId.setEnabled for messaging id:" + this.toString());
    }
  }

  public String getName() {
    return pcGetname(this);
  }

  public void setName(final String otherName) {
    pcSetname(this, otherName);
  }

  public String getRoutingId() {
    return pcGetroutingId(this);
  }

  public void setRoutingId(final String routing) {
    pcSetroutingId(this, routing);
  }

  public boolean isDefaultMessagingID() {
    return pcGetdefaultMessagingID(this);
  }

  public void setDefaultMessagingID(final boolean defaultID) {
    pcSetdefaultMessagingID(this, defaultID);
  }

  public MessagingIdExtension getOwningMessagingIdExtension() {
    return pcGetowningMessagingIdExtension(this);
  }

  public void setOwningMessagingIdExtension(final MessagingIdExtension owningExtension) {
    pcSetowningMessagingIdExtension(this, owningExtension);
  }

  // The same reference returns true without calling getType; otherwise the type strings are
  // compared, so a null argument or a null type from this object throws NullPointerException.
  public boolean hasSameTypeAs(final MessagingId otherMessagingID) {
    if (this == otherMessagingID) {
      return true;
    }
    return getType().equals(otherMessagingID.getType());
  }

  public int getMessagingIdHashCode() {
    // Only routing id and type feed the hash, so two ids with the same routing id and type hash
    // alike whatever their name, enabled or default flags; a null routing id is accepted by the
    // builder.
    return new HashCodeBuilder().append(pcGetroutingId(this)).append(getType()).toHashCode();
  }

  // Exact, case-sensitive match on a fixed set of nine type strings: "HL7v2" yields
  // HL7MessagingId's class name, while "hl7v2", an unknown string or null falls through to null.
  static public String getClassnameForType(final String type) {
    if ("INHOUSE".equals(type)) {
      return InHouseMessagingId.class.getName();
    } else if ("EDIFACT".equals(type)) {
      return EdifactMessagingId.class.getName();
    } else if ("X12".equals(type)) {
      return X12MessagingId.class.getName();
    } else if ("XML".equals(type)) {
      return XMLMessagingId.class.getName();
    } else if ("IDOC".equals(type)) {
      return IdocMessagingId.class.getName();
    } else if ("VDA".equals(type)) {
      return VdaMessagingId.class.getName();
    } else if ("TRADACOMS".equals(type)) {
      return TradacomsMessagingId.class.getName();
    } else if ("HL7v2".equals(type)) {
      return HL7MessagingId.class.getName();
    } else if ("NACHA".equals(type)) {
      return NachaMessagingId.class.getName();
    }
    return null;
  }

  // Goes through the subclass's typeEquals, so any matching rule a subclass defines applies here
  // and in isX12, whereas isXML and the checks after it compare getType() with equals directly.
  public boolean isEdifact() {
    return typeEquals("EDIFACT");
  }

  public boolean isX12() {
    return typeEquals("X12");
  }

  public boolean isXML() {
    return getType().equals("XML");
  }

  public boolean isInHouse() {
    return getType().equals("INHOUSE");
  }

  public boolean isIdoc() {
    return getType().equals("IDOC");
  }

  public boolean isVda() {
    return getType().equals("VDA");
  }

  public boolean isTradacoms() {
    return getType().equals("TRADACOMS");
  }

  public boolean isHL7v2() {
    return getType().equals("HL7v2");
  }

  public boolean isNacha() {
    return getType().equals("NACHA");
  }

  // Reads the generated key; it stays 0 until something assigns it, such as the state manager or
  // pcCopyKeyFieldsFromObjectId.
  public long getJpaId() {
    return pcGetjpaId(this);
  }

  @Override
  public String toString() {
    // Calls the abstract getType and isComplete, so subclass implementations run, and when managed
    // each getter reports a field access to the state manager.
    return " Name:" + this.getName() +
      " Type:" + this.getType() +
      " Enabled:" + this.isEnabled() +
      " Complete:" + this.isComplete() +
      " Id:" + this.getRoutingId();
  }

  //-- JPA enhancement method --//
  @Override
  public int pcGetEnhancementContractVersion() {
    return 2;
  }

  // Turns ClassNotFoundException into NoClassDefFoundError, an Error, so a missing class during
  // static initialization fails class loading instead of leaving a null Class.
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // Puts every managed field back to its Java default, bypassing the state manager; note enabled
  // becomes false here.
  protected void pcClearFields() {
    className = null;
    defaultMessagingID = false;
    enabled = false;
    jpaId = 0L;
    jpaVersion = 0;
    name = null;
    owningMessagingIdExtension = null;
    routingId = null;
  }

  //JPA enhancement method -- crude impl of Object ID stuff
  public PersistenceCapable pcNewInstance(final StateManager sm, final Object oid, final boolean clear) {
    // Both pcNewInstance overloads always throw UserException; the class is abstract and cannot
    // create instances of itself.
    throw new UserException();
  }

  //JPA enhancement method
  public PersistenceCapable pcNewInstance(final StateManager sm, final boolean clear) {
    throw new UserException();
  }

  //JPA enhancement method
  protected static int pcGetManagedFieldCount() {
    // Must equal the length of pcFieldNames and the number of switch cases below.
    return 8;
  }

  //JPA enhancement method
  public void pcReplaceField(final int fieldNum) {
    // Subtracting pcInheritedFieldCount turns the absolute field number into a local index; any
    // number outside 0 to 7 skips every case and reaches the IllegalArgumentException. For
    // example, field 4 loads jpaVersion and marks it initialized.
    switch (fieldNum - pcInheritedFieldCount) {
      case 0:
        className = pcStateManager.replaceStringField(this, fieldNum);
        return;
      case 1:
        defaultMessagingID = pcStateManager.replaceBooleanField(this, fieldNum);
        return;
      case 2:
        enabled = pcStateManager.replaceBooleanField(this, fieldNum);
        return;
      case 3:
        jpaId = pcStateManager.replaceLongField(this, fieldNum);
        return;
      case 4:
        jpaVersion = pcStateManager.replaceIntField(this, fieldNum);
        // A version supplied by the manager counts as initialized, which later lets pcIsDetached
        // answer TRUE even when the value is 0.
        pcVersionInit = true;
        return;
      case 5:
        name = pcStateManager.replaceStringField(this, fieldNum);
        return;
      case 6:
        owningMessagingIdExtension = (MessagingIdExtension)
          pcStateManager.replaceObjectField(this, fieldNum);
        return;
      case 7:
        routingId = pcStateManager.replaceStringField(this, fieldNum);
        return;
    }
    throw new IllegalArgumentException();
  }

  //JPA enhancement method
  public void pcReplaceFields(final int[] fields) {
    // Indexes are processed in the given order with no de-duplication, so a repeated index is
    // replaced twice.
    for (int i = 0; i < fields.length; i++) {
      pcReplaceField(fields[i]);
    }
  }

  //JPA enhancement method
  public void pcProvideField(final int fld) {
    // Mirror of pcReplaceField: hands the raw current value at each index to the state manager,
    // with the same rejection of out-of-range numbers.
    switch (fld - pcInheritedFieldCount) {
      case 0:
        pcStateManager.providedStringField(this, fld, className);
        return;
      case 1:
        pcStateManager.providedBooleanField(this, fld, defaultMessagingID);
        return;
      case 2:
        pcStateManager.providedBooleanField(this, fld, enabled);
        return;
      case 3:
        pcStateManager.providedLongField(this, fld, jpaId);
        return;
      case 4:
        pcStateManager.providedIntField(this, fld, jpaVersion);
        return;
      case 5:
        pcStateManager.providedStringField(this, fld, name);
        return;
      case 6:
        pcStateManager.providedObjectField(this, fld, owningMessagingIdExtension);
        return;
      case 7:
        pcStateManager.providedStringField(this, fld, routingId);
        return;
    }
    throw new IllegalArgumentException();
  }

  //JPA enhancement method
  public void pcProvideFields(final int[] fields) {
    for (int i = 0; i < fields.length; i++) {
      pcProvideField(fields[i]);
    }
  }

  //JPA enhancement method
  protected void pcCopyField(final MessagingId source, final int dest) {
    // Copies the raw field from source without notifying any state manager; callers go through
    // pcCopyFields, which enforces the manager checks.
    switch (dest - pcInheritedFieldCount) {
      case 0:
        className = source.className;
        return;
      case 1:
        defaultMessagingID = source.defaultMessagingID;
        return;
      case 2:
        enabled = source.enabled;
        return;
      case 3:
        jpaId = source.jpaId;
        return;
      case 4:
        jpaVersion = source.jpaVersion;
        return;
      case 5:
        name = source.name;
        return;
      case 6:
        owningMessagingIdExtension = source.owningMessagingIdExtension;
        return;
      case 7:
        routingId = source.routingId;
        return;
    }
    throw new IllegalArgumentException();
  }

  //JPA enhancement method
  public void pcCopyFields(final Object other, final int[] fields) {
    // A non-MessagingId argument throws ClassCastException; the two objects must share the same
    // manager, and that manager must be non-null, checked in that order, so two unmanaged objects
    // fail with IllegalStateException.
    MessagingId pcobj = (MessagingId) other;
    if (pcobj.pcStateManager != pcStateManager) {
      throw new IllegalArgumentException();
    }
    if (pcStateManager == null) {
      throw new IllegalStateException();
    }
    for (int i = 0; i < fields.length; i++) {
      pcCopyField(pcobj, fields[i]);
    }
  }

  //JPA enhancement method
  public Object pcGetGenericContext() {
    // Unmanaged objects report null here, and null or false from the status methods that follow.
    return pcStateManager == null ? null : pcStateManager.getGenericContext();
  }

  //JPA enhancement method
  public Object pcFetchObjectId() {
    return pcStateManager == null ? null : pcStateManager.fetchObjectId();
  }

  //JPA enhancement method
  public boolean pcIsDeleted() {
    return pcStateManager == null ? false : pcStateManager.isDeleted();
  }

  //JPA enhancement method
  public boolean pcIsDirty() {
    if (pcStateManager == null) {
      return false;
    }
    StateManager sm = pcStateManager;
    // RedefinitionHelper.dirtyCheck runs against the manager before its dirty flag is read.
    RedefinitionHelper.dirtyCheck(sm);
    return sm.isDirty();
  }

  //JPA enhancement method
  public boolean pcIsNew() {
    return pcStateManager == null ? false : pcStateManager.isNew();
  }

  //JPA enhancement method
  public boolean pcIsPersistent() {
    return pcStateManager == null ? false : pcStateManager.isPersistent();
  }

  //JPA enhancement method
  public boolean pcIsTransactional() {
    return pcStateManager == null ? false : pcStateManager.isTransactional();
  }

  //JPA enhancement method
  public boolean pcSerializing() {
    return pcStateManager == null ? false : pcStateManager.serializing();
  }

  //JPA enhancement method
  public void pcDirty(final String field) {
    if (pcStateManager == null) {
      return;
    }
    pcStateManager.dirty(field);
  }

  //JPA enhancement method
  public StateManager pcGetStateManager() {
    return pcStateManager;
  }

  //JPA enhancement method
  public Object pcGetVersion() {
    // Without a manager the raw jpaVersion is boxed and returned; otherwise the manager's own
    // version object is returned.
    return pcStateManager == null ? new Integer(jpaVersion) : pcStateManager.getVersion();
  }

  //JPA enhancement method
  public synchronized void pcReplaceStateManager(final StateManager sm) throws SecurityException {
    // An existing manager decides what replaces it, while the first manager is installed directly;
    // synchronized so concurrent replacements on one instance happen one at a time.
    if (pcStateManager != null) {
      pcStateManager = pcStateManager.replaceStateManager(sm);
    } else {
      pcStateManager = sm;
    }
  }

  //JPA enhancement method -- Object Id stuff
  public void pcCopyKeyFieldsToObjectId(final FieldSupplier fm, final Object oid) {
    // Both overloads that copy key fields into an object id always throw InternalException.
    throw new InternalException();
  }

  public void pcCopyKeyFieldsToObjectId(final Object oid) {
    throw new InternalException();
  }

  //JPA enhancement method
  public void pcCopyKeyFieldsFromObjectId(final FieldConsumer fm, final Object oid) {
    // The id must be a LongId; its value is stored at index 3, jpaId, through the consumer rather
    // than into the field.
    LongId tempId = (LongId) oid;
    fm.storeLongField(pcInheritedFieldCount + 3, tempId.getId());
  }

  //JPA enhancement method
  public void pcCopyKeyFieldsFromObjectId(final Object oid) {
    LongId tempId = (LongId) oid;
    // Direct variant: writes the LongId value straight into jpaId without telling a manager.
    jpaId = tempId.getId();
  }

  //JPA enhancement method -- Object Id stuff
  public Object pcNewObjectIdInstance(final Object oid) {
    // The id argument is cast to String, so any other type throws ClassCastException; the LongId
    // is always tagged with the MessagingId base class, never a subclass.
    Class tempClass = messagingIdClass != null ? messagingIdClass :
      (messagingIdClass = loadClass("com.elronor.collaboration" +
        ".messagingids.MessagingId"));
    return new LongId(tempClass, (String) oid);
  }

  //JPA enhancement method -- Object Id stuff
  public Object pcNewObjectIdInstance() {
    Class tempClass = messagingIdClass != null ? messagingIdClass :
      (messagingIdClass = loadClass("com.elronor.collaboration" +
        ".messagingids.MessagingId"));
    // Builds the id from the current raw jpaId, which is 0 if the key was never assigned.
    return new LongId(tempClass, jpaId);
  }

  // Every pcGet helper follows this shape: unmanaged objects read the raw field, managed ones
  // first call accessingField with the field's index so the manager can load it, then return the
  // raw field.
  private static final String pcGetclassName(final MessagingId pc) {
    if (pc.pcStateManager == null) {
      return pc.className;
    }
    int i = pcInheritedFieldCount + 0;
    pc.pcStateManager.accessingField(i);
    return pc.className;
  }

  private static final void pcSetclassName(final MessagingId pc, final String v) {
    if (pc.pcStateManager == null) {
      pc.className = v;
    } else {
      // Every pcSet helper follows this shape: with a manager it passes the index, old value and
      // new value to the manager instead of writing the field itself.
      pc.pcStateManager.settingStringField(pc, pcInheritedFieldCount + 0,
        pc.className, v, 0);
    }
  }

  private static final boolean pcGetdefaultMessagingID(final MessagingId pc) {
    if (pc.pcStateManager == null) {
      return pc.defaultMessagingID;
    }
    int i = pcInheritedFieldCount + 1;
    pc.pcStateManager.accessingField(i);
    return pc.defaultMessagingID;
  }

  private static final void pcSetdefaultMessagingID(final MessagingId pc, final boolean v) {
    if (pc.pcStateManager == null) {
      pc.defaultMessagingID = v;
    } else {
      pc.pcStateManager.settingBooleanField(pc, pcInheritedFieldCount + 1,
        pc.defaultMessagingID, v, 0);
    }
  }

  private static final boolean pcGetenabled(final MessagingId pc) {
    if (pc.pcStateManager == null) {
      return pc.enabled;
    }
    int i = pcInheritedFieldCount + 2;
    pc.pcStateManager.accessingField(i);
    return pc.enabled;
  }

  private static final void pcSetenabled(final MessagingId pc, final boolean v) {
    if (pc.pcStateManager == null) {
      pc.enabled = v;
    } else {
      pc.pcStateManager.settingBooleanField(pc, pcInheritedFieldCount + 2,
        pc.enabled, v, 0);
    }
  }

  private static final long pcGetjpaId(final MessagingId pc) {
    if (pc.pcStateManager == null) {
      return pc.jpaId;
    }
    int i = pcInheritedFieldCount + 3;
    pc.pcStateManager.accessingField(i);
    return pc.jpaId;
  }

  private static final void pcSetjpaId(final MessagingId pc, final long v) {
    if (pc.pcStateManager == null) {
      pc.jpaId = v;
    } else {
      pc.pcStateManager.settingLongField(pc, pcInheritedFieldCount + 3,
        pc.jpaId, v, 0);
    }
  }

  private static final int pcGetjpaVersion(final MessagingId pc) {
    if (pc.pcStateManager == null) {
      return pc.jpaVersion;
    }
    int i = pcInheritedFieldCount + 4;
    pc.pcStateManager.accessingField(i);
    return pc.jpaVersion;
  }

  private static final void pcSetjpaVersion(final MessagingId pc, final int v) {
    if (pc.pcStateManager == null) {
      pc.jpaVersion = v;
      // Only the unmanaged path marks the version initialized here; the managed path leaves that
      // to pcReplaceField.
      pc.pcVersionInit = true;
    } else {
      pc.pcStateManager.settingIntField(pc, pcInheritedFieldCount + 4,
        pc.jpaVersion, v, 0);
    }
  }

  private static final String pcGetname(final MessagingId pc) {
    if (pc.pcStateManager == null) {
      return pc.name;
    }
    int i = pcInheritedFieldCount + 5;
    pc.pcStateManager.accessingField(i);
    return pc.name;
  }

  private static final void pcSetname(final MessagingId pc, final String v) {
    if (pc.pcStateManager == null) {
      pc.name = v;
    } else {
      pc.pcStateManager.settingStringField(pc, pcInheritedFieldCount + 5,
        pc.name, v, 0);
    }
  }

  private static final MessagingIdExtension pcGetowningMessagingIdExtension(final MessagingId pc) {
    if (pc.pcStateManager == null) {
      return pc.owningMessagingIdExtension;
    }
    int i = pcInheritedFieldCount + 6;
    pc.pcStateManager.accessingField(i);
    return pc.owningMessagingIdExtension;
  }

  private static final void pcSetowningMessagingIdExtension(final MessagingId pc, final MessagingIdExtension v) {
    if (pc.pcStateManager == null) {
      pc.owningMessagingIdExtension = v;
    } else {
      pc.pcStateManager.settingObjectField(pc, pcInheritedFieldCount + 6,
        pc.owningMessagingIdExtension, v, 0);
    }
  }

  private static final String pcGetroutingId(final MessagingId pc) {
    if (pc.pcStateManager == null) {
      return pc.routingId;
    }
    int i = pcInheritedFieldCount + 7;
    pc.pcStateManager.accessingField(i);
    return pc.routingId;
  }

  private static final void pcSetroutingId(final MessagingId pc, final String v) {
    if (pc.pcStateManager == null) {
      pc.routingId = v;
    } else {
      pc.pcStateManager.settingStringField(pc, pcInheritedFieldCount + 7,
        pc.routingId, v, 0);
    }
  }

  public Boolean pcIsDetached() {
    // A managed object asks its manager; an unmanaged one is detached if it carries a detached
    // state other than the DESERIALIZED marker, has a nonzero version, or had its version
    // initialized. A new object with version 0 and no detached state returns null, meaning
    // undetermined.
    if (pcStateManager != null) {
      return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
    }

    if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
      return Boolean.TRUE;
    } else if (jpaVersion != 0) {
      return Boolean.TRUE;
    } else if (pcVersionInit) {
      return Boolean.TRUE;
    }
    return null;
  }

  public Object pcGetDetachedState() {
    return pcDetachedState;
  }

  public void pcSetDetachedState(final Object state) {
    pcDetachedState = state;
  }

  //JPA enhancement method
  public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
    // Read order must match writeExternal exactly: unmanaged data, detached state, state manager,
    // then the eight fields in index order with matching primitive reads.
    pcReadUnmanaged(in);
    pcSetDetachedState(in.readObject());
    // The stream may hold null here, as writeExternal writes for unmanaged objects, and
    // pcReplaceStateManager then leaves or installs null.
    pcReplaceStateManager((StateManager) in.readObject());
    className = (String) in.readObject();
    defaultMessagingID = in.readBoolean();
    enabled = in.readBoolean();
    jpaId = in.readLong();
    jpaVersion = in.readInt();
    name = (String) in.readObject();
    owningMessagingIdExtension = (MessagingIdExtension) in.readObject();
    routingId = (String) in.readObject();
  }

  //JPA enhancement method
  protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
  }

  //JPA enhancement method
  public void writeExternal(final ObjectOutput out) throws IOException {
    pcWriteUnmanaged(out);
    if (pcStateManager != null) {
      // When the manager's writeDetached returns true, it has written the object and the fields
      // are skipped; otherwise the fields follow whatever the manager wrote.
      if (pcStateManager.writeDetached(out)) {
        return;
      }
    } else {
      // Unmanaged objects write the detached state and a null placeholder so that the two
      // readObject calls in readExternal line up.
      out.writeObject(pcGetDetachedState());
      out.writeObject(null);
    }
    // Fields go out in index order with typed writes for primitives; any change here needs the
    // same change in readExternal.
    out.writeObject(className);
    out.writeBoolean(defaultMessagingID);
    out.writeBoolean(enabled);
    out.writeLong(jpaId);
    out.writeInt(jpaVersion);
    out.writeObject(name);
    out.writeObject(owningMessagingIdExtension);
    out.writeObject(routingId);
  }

  //JPA enhancement method
  protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
  }

}
//-- end of persistence code --//
