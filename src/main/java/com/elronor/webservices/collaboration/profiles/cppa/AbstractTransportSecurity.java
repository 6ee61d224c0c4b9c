/*
 * Persists a transport-security definition as a JPA entity in table CpaTransportSecurity: a
 * protocol name, a protocol version and an ordered list of encryption algorithms, with concrete
 * subclasses told apart by class name in the Class column. Instances start empty, or are filled
 * from a v20b AbstractTransportSecurity through parseAbstractTransportSecurity. Each public
 * accessor goes through a static pcGet/pcSet helper that consults the attached OpenJPA
 * StateManager when there is one and touches the field directly otherwise. The StateManager drives
 * the numbered field protocol (replace, provide, copy), whose indexes 0 to 4 follow pcFieldNames.
 * Externalizable reads and writes the same fields in one fixed order.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.UserException;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD" /*
     * this is used by openjpa, but findbug doesn't always recognise the
     * interaction
     */,
        "DM_NUMBER_CTOR" /*
           * required by Openjpa
           */,
        "NP_BOOLEAN_RETURN_NULL" /*
           * required by openjpa for DetachState methods
           */
}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
@Entity
@Table(name = "CpaTransportSecurity")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
public abstract class AbstractTransportSecurity extends AbstractPersistableObject implements PersistenceCapable,
    Externalizable
{
  // Surrogate primary key, assigned by the persistence layer on insert; pcNewObjectIdInstance()
  // wraps it in a LongId and pcCopyKeyFieldsFromObjectId writes it back from one.
  @Id
  @GeneratedValue
  @Column(name = "OID")
  long            jpaId;

  // Optimistic-lock version; pcIsDetached also treats any nonzero value as proof that the object
  // was once managed.
  @Version
  @Column(name = "JdoVersion")
  int             jpaVersion;

  @Column(name = "Protocol")
  String          transportSecProtocol;

  @Column(name = "ProtocolVersion")
  String          transportSecProtocolVersion;

  // Algorithms are kept in a join table, and their list position is stored in the Sequence column
  // so the order survives a reload. Persist and remove cascade to the elements, and
  // ElementDependent marks them as owned by this object. The list is loaded lazily, which is why
  // reads go through pcGetencryptionAlgorithms.
  @OneToMany(cascade =
  { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
  @JoinTable(name = "TransportSecEncAlgs", joinColumns =
  { @JoinColumn(name = "AbstractTransportSecurityOID") }, inverseJoinColumns =
  { @JoinColumn(name = "EncryptionAlgorithmOID") } )
  @OrderColumn(name = "Sequence")
  @ElementDependent(true)
  List<EncryptionAlgorithm> encryptionAlgorithms = new ArrayList<EncryptionAlgorithm>();

  public long getJpaId()
  {
    return pcGetjpaId(this);
  }

  public int getJpaVersion()
  {
    return pcGetjpaVersion(this);
  }

  // Swaps in a fresh empty list through the setter helper, so the change is reported to a
  // StateManager if one is attached. The default constructor calls this, so each new instance
  // starts with zero algorithms.
  protected void init()
  {
    pcSetencryptionAlgorithms(this, new ArrayList<EncryptionAlgorithm>());
  }

  public String getTransportSecurityProtocol()
  {
    return pcGettransportSecProtocol(this);
  }

  // Setter names use the short "Sec" spelling while the getters spell out "Security"; both reach
  // the same field, index 3.
  public void setTransportSecProtocol(String transportSecProtocol)
  {
    pcSettransportSecProtocol(this, transportSecProtocol);
  }

  public String getTransportSecurityProtocolVersion()
  {
    return pcGettransportSecProtocolVersion(this);
  }

  public void setTransportSecProtocolVersion(String transportSecProtocolVersion)
  {
    pcSettransportSecProtocolVersion(this, transportSecProtocolVersion);
  }

  // Returns a read-only view of the live list, so later add/remove calls show through it. Changes
  // must go through the add/remove methods, which make the helper report the access to the
  // StateManager.
  public Collection getEncryptionAlgorithms()
  {
    return Collections.unmodifiableCollection(pcGetencryptionAlgorithms(this));
  }

  // Appends at the end, so the new algorithm takes the next Sequence position; duplicates are not
  // rejected.
  public void addEncryptionAlgorithm(EncryptionAlgorithm encryptionAlgorithm)
  {
    pcGetencryptionAlgorithms(this).add(encryptionAlgorithm);
  }

  // Removes only the first element equal to the argument and returns false when none matches.
  public boolean removeEncryptionAlgorithm(EncryptionAlgorithm encryptionAlgorithm)
  {
    return pcGetencryptionAlgorithms(this).remove(encryptionAlgorithm);
  }

  // Empties the list in place rather than replacing it, so the persistent list object stays the
  // same one.
  public void removeAllEncryptionAlgorithms()
  {
    pcGetencryptionAlgorithms(this).clear();
  }

  // Copies a v20b definition into this entity: protocol and version first, then one new
  // EncryptionAlgorithm per source algorithm, appended in the source's iteration order. Existing
  // algorithms are kept, so calling this twice doubles the list. A null algorithms collection in
  // the source fails with NullPointerException, and any element that is not a v20b
  // EncryptionAlgorithm fails the cast.
  protected void parseAbstractTransportSecurity(
      com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractTransportSecurity abstractTransportSecurity)
      throws CpaException
  {
    pcSettransportSecProtocol(this, abstractTransportSecurity.getTransportSecurityProtocol());
    pcSettransportSecProtocolVersion(this, abstractTransportSecurity.getTransportSecurityProtocolVersion());

    for (Iterator it = abstractTransportSecurity.getEncryptionAlgorithms().iterator(); it.hasNext();)
    {
      com.elronor.webservices.collaboration.profiles.cppa.v20b.EncryptionAlgorithm encryptionAlgorithm =
          (com.elronor.webservices.collaboration.profiles.cppa.v20b.EncryptionAlgorithm) it.next();
      // Each source object is wrapped rather than shared, so the persisted element is an entity of
      // this package.
      pcGetencryptionAlgorithms(this).add(new EncryptionAlgorithm(encryptionAlgorithm));
    }
  }

  // Runs init so the algorithm list is a new empty ArrayList before any caller or parser touches
  // it.
  public AbstractTransportSecurity()
  {
    init();
  }

  public AbstractTransportSecurity(
      com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractTransportSecurity
          abstractTransportSecurity) throws CpaException
  {
    // Delegates to the no-arg constructor first, so the list exists before parse appends to it.
    this();
    parseAbstractTransportSecurity(abstractTransportSecurity);
  }

  // No persistent superclass contributes fields, so local and absolute field indexes are equal.
  // For example, absolute index 3 minus 0 gives local case 3, transportSecProtocol.
  private static int                                                          pcInheritedFieldCount =
                                                                                                       0;

  // Field names in index order. The switch cases, pcFieldTypes, pcFieldFlags and the getter/setter
  // index constants must all keep this same order.
  private static String[]                                                     pcFieldNames          =
                                                                                                       new String[]
                                                                                                       {
      "encryptionAlgorithms", "jpaId", "jpaVersion", "transportSecProtocol",
      "transportSecProtocolVersion" };

  // Declared Java types matching pcFieldNames one to one. Class objects are looked up once and
  // cached in the static listClass and stringClass fields.
  private static Class[]                                                      pcFieldTypes          =
                                                                                                       new Class[]
                                                                                                       {
      AbstractTransportSecurity.listClass != null
                                                 ? AbstractTransportSecurity.listClass
                                                 : (AbstractTransportSecurity.listClass = AbstractTransportSecurity
                                                     .loadClass("java.util.List")),
      Long.TYPE,
      Integer.TYPE,
      AbstractTransportSecurity.stringClass != null
                                                    ? AbstractTransportSecurity.stringClass
                                                    : (AbstractTransportSecurity.stringClass = AbstractTransportSecurity
                                                        .loadClass("java.lang.String")),
      AbstractTransportSecurity.stringClass != null
                                                    ? AbstractTransportSecurity.stringClass
                                                    : (AbstractTransportSecurity.stringClass = AbstractTransportSecurity
                                                        .loadClass("java.lang.String")) };

  // Per-field flags handed to the registry, one byte per entry of pcFieldNames in the same order.
  private static byte[]                                                       pcFieldFlags          =
                                                                                                       new byte[]
                                                                                                       {
      5, 26, 21, 26, 26 };

  // Null tells the registry that this type has no persistent superclass.
  private static Class                                                        pcPCSuperclass        =
                                                                                                        null;

  // Set once a version value has been installed; pcIsDetached uses it to tell a once-managed copy
  // from a brand-new object even when the version is still 0.
  protected transient boolean                                                 pcVersionInit;

  // Attached StateManager, or null while the object is new and unmanaged or detached. Nearly every
  // pc method branches on this, and it is transient, so Java serialization alone never carries it.
  protected transient org.apache.openjpa.enhance.StateManager                 pcStateManager;

  static Class                                                                listClass;

  static Class                                                                stringClass;

  static Class                                                                abstractTransportSecurityClass;

  // Detached-state token read by pcIsDetached and carried across externalization.
  private transient Object                                                    pcDetachedState;

  // Registers this class's field metadata with OpenJPA's PCRegistry when the class loads, using
  // the alias AbstractTransportSecurity. If the class lookup fails, loadClass throws an Error and
  // class initialization fails.
  static
  {
    org.apache.openjpa.enhance.PCRegistry
        .register(
                  AbstractTransportSecurity.abstractTransportSecurityClass != null
                                                                                 ? AbstractTransportSecurity.abstractTransportSecurityClass
                                                                                 : (AbstractTransportSecurity.abstractTransportSecurityClass = AbstractTransportSecurity
                                                                                     .loadClass("com.elronor.webservices.collaboration.profiles.cppa.AbstractTransportSecurity")),
                  pcFieldNames, pcFieldTypes,
                  pcFieldFlags,
                  pcPCSuperclass,
                  "AbstractTransportSecurity", null);
  }

  public int pcGetEnhancementContractVersion()
  {
    return 2;
  }

  // Resolves a class by name for the metadata arrays and LongId creation. A missing class becomes
  // NoClassDefFoundError, an Error, so it can escape static initializers that cannot throw checked
  // exceptions.
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    } catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // Resets every persistent field to its Java default: null for the list and strings, 0 for id and
  // version.
  protected void pcClearFields()
  {

    this.encryptionAlgorithms = null;
    this.jpaId = 0L;
    this.jpaVersion = 0;
    this.transportSecProtocol = null;
    this.transportSecProtocolVersion = null;
  }

  // The class is abstract and cannot create an instance of itself, so both factory variants always
  // throw UserException; concrete subclasses are the types that get instantiated.
  public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(
      org.apache.openjpa.enhance.StateManager SM, Object oid, boolean clear)
  {
    throw new UserException();
  }

  public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(
      org.apache.openjpa.enhance.StateManager SM, boolean clear)
  {
    throw new UserException();
  }

  // Number of persistent fields declared here: the five entries of pcFieldNames.
  protected static int pcGetManagedFieldCount()
  {
    return 5;
  }

  // Pulls a new value for one field from the StateManager. The absolute index is made local by
  // subtracting pcInheritedFieldCount, and negative or out-of-range indexes throw
  // IllegalArgumentException. For example, index 2 reads an int from the StateManager into
  // jpaVersion.
  public void pcReplaceField(int field)
  {
    field -= AbstractTransportSecurity.pcInheritedFieldCount;
    if (field < 0)
    {
      throw new IllegalArgumentException();
    }
    switch (field)
    {
      case 0:
        encryptionAlgorithms = (List)pcStateManager.replaceObjectField(this,field +
          pcInheritedFieldCount);
        break;
      case 1:
        jpaId = pcStateManager.replaceLongField(this,field +
          pcInheritedFieldCount);
        break;
      case 2:
        jpaVersion = pcStateManager.replaceIntField(this,field +
          pcInheritedFieldCount);
        // Records that a version has been installed, even if its value is 0, so pcIsDetached can
        // still recognize the object later.
        pcVersionInit = true;
        break;
      case 3:
        transportSecProtocol = pcStateManager.replaceStringField(this,field +
          pcInheritedFieldCount);
        break;
      case 4:
        transportSecProtocolVersion = pcStateManager.replaceStringField(this,field +
          pcInheritedFieldCount);
        break;
      default:
        throw new IllegalArgumentException();
    }
  }

  // Applies pcReplaceField to each index in array order; an invalid index stops the loop with
  // earlier fields already replaced.
  public void pcReplaceFields(int[] fields)
  {
    for (int i = 0; i < fields.length; i++)
    {
      pcReplaceField(fields[i]);
    }
  }

  // Mirror of pcReplaceField: hands the current value of one field to the StateManager, using the
  // same index mapping and the same IllegalArgumentException for bad indexes.
  public void pcProvideField(int field)
  {
    field -= AbstractTransportSecurity.pcInheritedFieldCount;
    if (field < 0)
    {
      throw new IllegalArgumentException();
    }
    switch (field)
    {
      case 0:
        pcStateManager.providedObjectField(this,field + pcInheritedFieldCount,
          encryptionAlgorithms);
        break;
      case 1:
        pcStateManager.providedLongField(this,field + pcInheritedFieldCount,
          jpaId);
        break;
      case 2:
        pcStateManager.providedIntField(this,field + pcInheritedFieldCount,
          jpaVersion);
        break;
      case 3:
        pcStateManager.providedStringField(this,field + pcInheritedFieldCount,
          transportSecProtocol);
        break;
      case 4:
        pcStateManager.providedStringField(this,field + pcInheritedFieldCount,
          transportSecProtocolVersion);
        break;
      default:
        throw new IllegalArgumentException();
    }
  }

  public void pcProvideFields(int[] fields)
  {
    for (int i = 0; i < fields.length; i++)
    {
      pcProvideField(fields[i]);
    }
  }

  // Copies one field straight from another instance, with no StateManager notification. The list
  // is shared by reference, not duplicated.
  protected void pcCopyField(
      AbstractTransportSecurity other, int field)
  {
    field -= AbstractTransportSecurity.pcInheritedFieldCount;
    if (field < 0)
    {
      throw new IllegalArgumentException();
    }
    switch (field)
    {
      case 0:
        encryptionAlgorithms = other.encryptionAlgorithms;
        break;
      case 1:
        jpaId = other.jpaId;
        break;
      case 2:
        jpaVersion = other.jpaVersion;
        break;
      case 3:
        transportSecProtocol = other.transportSecProtocol;
        break;
      case 4:
        transportSecProtocolVersion = other.transportSecProtocolVersion;
        break;
      default:
        throw new IllegalArgumentException();
    }
  }

  // Bulk copy for the StateManager. Both objects must share the same StateManager, and it must be
  // non-null.
  public void pcCopyFields(Object other, int[] fields)
  {
    AbstractTransportSecurity source =
                                        (AbstractTransportSecurity)other;
    // Checked before the null test, so two unmanaged instances pass this check and then fail the
    // null test below with IllegalStateException.
    if (source.pcStateManager != this.pcStateManager)
    {
      throw new IllegalArgumentException();
    }
    if (this.pcStateManager == null)
    {
      throw new IllegalStateException();
    }
    for (int i = 0; i < fields.length; i++)
    {
      pcCopyField(source,fields[i]);
    }
  }

  // Unmanaged objects have no context and return null; this and the other status queries below
  // answer from the StateManager when one is attached.
  public Object pcGetGenericContext()
  {
    if (pcStateManager == null)
    {
      return null;
    }
    return pcStateManager.getGenericContext();
  }

  public Object pcFetchObjectId()
  {
    if (pcStateManager == null)
    {
      return null;
    }
    return pcStateManager.fetchObjectId();
  }

  public boolean pcIsDeleted()
  {
    if (pcStateManager == null)
    {
      return false;
    }
    return pcStateManager.isDeleted();
  }

  // Unmanaged objects are never dirty. For managed ones, RedefinitionHelper.dirtyCheck runs before
  // isDirty is read, so the dirty flag is checked just before the answer is given.
  public boolean pcIsDirty()
  {
    if (pcStateManager == null)
    {
      return false;
    }
    org.apache.openjpa.enhance.StateManager SM =
                                                  pcStateManager;
    org.apache.openjpa.enhance.RedefinitionHelper.dirtyCheck(SM);
    return SM.isDirty();
  }

  public boolean pcIsNew()
  {
    if (pcStateManager == null)
    {
      return false;
    }
    return pcStateManager.isNew();
  }

  public boolean pcIsPersistent()
  {
    if (pcStateManager == null)
    {
      return false;
    }
    return pcStateManager.isPersistent();
  }

  public boolean pcIsTransactional()
  {
    if (pcStateManager == null)
    {
      return false;
    }
    return pcStateManager.isTransactional();
  }

  public boolean pcSerializing()
  {
    if (pcStateManager == null)
    {
      return false;
    }
    return pcStateManager.serializing();
  }

  public void pcDirty(String fieldName)
  {
    if (pcStateManager == null)
    {
      return;
    }
    pcStateManager.dirty(fieldName);
  }

  public org.apache.openjpa.enhance.StateManager pcGetStateManager()
  {
    return pcStateManager;
  }

  // With no StateManager, the locally held jpaVersion is returned boxed; otherwise the
  // StateManager's version object wins.
  public Object pcGetVersion()
  {
    if (pcStateManager == null)
    {
      return new Integer(jpaVersion);
    }
    return pcStateManager.getVersion();
  }

  // Synchronized so two threads cannot install managers at once. An existing manager decides what
  // replaces it, so the result may differ from sm; only when none is attached is sm installed
  // directly.
  public synchronized void pcReplaceStateManager(
      org.apache.openjpa.enhance.StateManager sm) throws SecurityException
  {
    if (pcStateManager != null)
    {
      pcStateManager = pcStateManager.replaceStateManager(sm);
    } else
    {
      pcStateManager = sm;
    }
  }

  // Both variants that would copy key fields into an existing object id always throw
  // InternalException for this type.
  public void pcCopyKeyFieldsToObjectId(
      org.apache.openjpa.enhance.FieldSupplier fs, Object oid)
  {

    throw new org.apache.openjpa.util.InternalException();
  }

  public void pcCopyKeyFieldsToObjectId(Object oid)
  {

    throw new org.apache.openjpa.util.InternalException();
  }

  // Expects a LongId (any other id type fails the cast) and stores its value into field index 1,
  // jpaId, of the given consumer.
  public void pcCopyKeyFieldsFromObjectId(
      org.apache.openjpa.enhance.FieldConsumer fc, Object oid)
  {

    org.apache.openjpa.util.LongId OID =
                                           (org.apache.openjpa.util.LongId)oid;
    fc.storeLongField(1 + AbstractTransportSecurity.pcInheritedFieldCount,
      OID.getId());
  }

  // Same as above but writes the id straight into jpaId, with no StateManager notification.
  public void pcCopyKeyFieldsFromObjectId(Object oid)
  {

    org.apache.openjpa.util.LongId OID =
                                           (org.apache.openjpa.util.LongId)oid;
    jpaId = OID.getId();
  }

  // Builds a LongId for this class from the id's string form; the argument must be a String or the
  // cast fails.
  public Object pcNewObjectIdInstance(Object o)
  {

    return new org.apache.openjpa.util.LongId(
                                              AbstractTransportSecurity.abstractTransportSecurityClass != null
                                                                                                             ? AbstractTransportSecurity.abstractTransportSecurityClass
                                                                                                             : (AbstractTransportSecurity.abstractTransportSecurityClass = AbstractTransportSecurity
                                                                                                                 .loadClass("com.elronor.webservices.collaboration.profiles.cppa.AbstractTransportSecurity")),
                                              (String)o);
  }

  // Builds a LongId from the current jpaId, read directly rather than through pcGetjpaId, so no
  // field access is reported.
  public Object pcNewObjectIdInstance()
  {

    return new org.apache.openjpa.util.LongId(
                                              AbstractTransportSecurity.abstractTransportSecurityClass != null
                                                                                                             ? AbstractTransportSecurity.abstractTransportSecurityClass
                                                                                                             : (AbstractTransportSecurity.abstractTransportSecurityClass = AbstractTransportSecurity
                                                                                                                 .loadClass("com.elronor.webservices.collaboration.profiles.cppa.AbstractTransportSecurity")),
                                              this.jpaId);
  }

  // Getter helper pattern shared by the fields below. When managed, accessingField is called first
  // so the StateManager can load the field before its value is read; this matters most for the
  // lazily fetched list. Unmanaged objects read the raw field.
  private static final java.util.List pcGetencryptionAlgorithms(
      AbstractTransportSecurity security)
  {
    if (security.pcStateManager == null)
    {
      return security.encryptionAlgorithms;
    }
    int field = 0 +
                AbstractTransportSecurity.pcInheritedFieldCount;
    security.pcStateManager.accessingField(field);
    return security.encryptionAlgorithms;
  }

  // Setter helper pattern shared by the fields below. When managed, the old and new values go to
  // the StateManager, which handles the assignment and change tracking instead of a direct write;
  // unmanaged objects assign directly.
  private static final void pcSetencryptionAlgorithms(
      AbstractTransportSecurity security,
      java.util.List value)
  {
    if (security.pcStateManager == null)
    {
      security.encryptionAlgorithms = value;
      return;
    }
    security.pcStateManager.settingObjectField(
                                               security,
                                               0 +
                                                   AbstractTransportSecurity.pcInheritedFieldCount,
                                               security.encryptionAlgorithms,
                                               value, 0);
  }

  private static final long pcGetjpaId(AbstractTransportSecurity security)
  {
    if (security.pcStateManager == null)
    {
      return security.jpaId;
    }
    int field = 1 +
                AbstractTransportSecurity.pcInheritedFieldCount;
    security.pcStateManager.accessingField(field);
    return security.jpaId;
  }

  private static final void pcSetjpaId(AbstractTransportSecurity security,long value)
  {
    if (security.pcStateManager == null)
    {
      security.jpaId = value;
      return;
    }
    security.pcStateManager.settingLongField(
                                             security,
                                             1 +
                                                 AbstractTransportSecurity.pcInheritedFieldCount,
                                             security.jpaId, value, 0);
  }

  private static final int pcGetjpaVersion(AbstractTransportSecurity security)
  {
    if (security.pcStateManager == null)
    {
      return security.jpaVersion;
    }
    int field = 2 +
                AbstractTransportSecurity.pcInheritedFieldCount;
    security.pcStateManager.accessingField(field);
    return security.jpaVersion;
  }

  // Unlike the other setters, the unmanaged branch also sets pcVersionInit, so the object counts
  // as versioned afterwards.
  private static final void pcSetjpaVersion(AbstractTransportSecurity security,int value)
  {
    if (security.pcStateManager == null)
    {
      security.jpaVersion = value;
      security.pcVersionInit = true;
      return;
    }
    security.pcStateManager.settingIntField(
                                            security,
                                            2 +
                                                AbstractTransportSecurity.pcInheritedFieldCount,
                                            security.jpaVersion, value, 0);
  }

  private static final String pcGettransportSecProtocol(
      AbstractTransportSecurity security)
  {
    if (security.pcStateManager == null)
    {
      return security.transportSecProtocol;
    }
    int field = 3 +
                AbstractTransportSecurity.pcInheritedFieldCount;
    security.pcStateManager.accessingField(field);
    return security.transportSecProtocol;
  }

  private static final void pcSettransportSecProtocol(
      AbstractTransportSecurity security,
      String value)
  {
    if (security.pcStateManager == null)
    {
      security.transportSecProtocol = value;
      return;
    }
    security.pcStateManager.settingStringField(
                                               security,
                                               3 +
                                                   AbstractTransportSecurity.pcInheritedFieldCount,
                                               security.transportSecProtocol,
                                               value, 0);
  }

  private static final String pcGettransportSecProtocolVersion(
      AbstractTransportSecurity security)
  {
    if (security.pcStateManager == null)
    {
      return security.transportSecProtocolVersion;
    }
    int field = 4 +
                AbstractTransportSecurity.pcInheritedFieldCount;
    security.pcStateManager.accessingField(field);
    return security.transportSecProtocolVersion;
  }

  private static final void pcSettransportSecProtocolVersion(
      AbstractTransportSecurity security, String value)
  {
    if (security.pcStateManager == null)
    {
      security.transportSecProtocolVersion = value;
      return;
    }
    security.pcStateManager.settingStringField(
                                               security,
                                               4 +
                                                   AbstractTransportSecurity.pcInheritedFieldCount,
                                               security.transportSecProtocolVersion,
                                               value, 0);
  }

  // Three-valued detach test. With a StateManager, it reports the manager's answer as TRUE or
  // FALSE. Without one, it returns TRUE if a real detached-state token is present, or the version
  // is nonzero, or a version was ever installed. Otherwise it returns null, meaning the state
  // cannot be determined.
  public Boolean pcIsDetached()
  {
    if (pcStateManager != null)
    {
      if (pcStateManager.isDetached())
      {
        return Boolean.TRUE;
      }
      return Boolean.FALSE;
    }

    // The DESERIALIZED marker is excluded because it only shows the object came through
    // deserialization, not that it was detached from a context.
    if ((pcGetDetachedState() != null) &&
        (pcGetDetachedState() != org.apache.openjpa.enhance.PersistenceCapable.DESERIALIZED))

    {
      return Boolean.TRUE;
    } else if (jpaVersion != 0)
    {
      return Boolean.TRUE;
    } else if (pcVersionInit)
    {
      return Boolean.TRUE;
    }
    return null;
  }

  public Object pcGetDetachedState()
  {
    return pcDetachedState;
  }

  public void pcSetDetachedState(Object detachedState)
  {
    pcDetachedState = detachedState;
  }

  // Reads in exactly the order writeExternal writes: subclass unmanaged data, detached state,
  // StateManager, then the list, id, version, protocol and protocol version. Changing either side
  // without the other misaligns the stream.
  public void readExternal(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException
  {
    pcReadUnmanaged(in);
    pcSetDetachedState(in.readObject());
    pcReplaceStateManager(
                          (org.apache.openjpa.enhance.StateManager)in.readObject());
    this.encryptionAlgorithms = (java.util.List)in.readObject();
    // Runs after the list is restored and before the scalar fields, telling the StateManager that
    // field 0 came from a deserialized detached copy.
    if (pcStateManager != null)
    {
      pcStateManager.proxyDetachedDeserialized(0);
    }
    this.jpaId = in.readLong();
    this.jpaVersion = in.readInt();
    this.transportSecProtocol = (String)in.readObject();
    this.transportSecProtocolVersion = (String)in.readObject();
  }

  protected void pcReadUnmanaged(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException
  {
  }

  // Writes subclass unmanaged data first. A managed object may let its StateManager write the
  // whole detached form; if writeDetached returns true, nothing more is written here.
  public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException
  {
    pcWriteUnmanaged(out);
    if (pcStateManager != null)
    {
      if (pcStateManager.writeDetached(out))
      {
        return;
      }
    } else
    {
      // An unmanaged object writes its detached state and an explicit null StateManager, matching
      // the two readObject calls that readExternal makes before the fields.
      out.writeObject(pcGetDetachedState());
      out.writeObject((org.apache.openjpa.enhance.StateManager)null);
    }
    out.writeObject(this.encryptionAlgorithms);
    out.writeLong(this.jpaId);
    out.writeInt(this.jpaVersion);
    out.writeObject(this.transportSecProtocol);
    out.writeObject(this.transportSecProtocolVersion);
  }

  // Hook for subclasses to write non-persistent data first; it must stay symmetric with
  // pcReadUnmanaged.
  protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException
  {
  }

}
