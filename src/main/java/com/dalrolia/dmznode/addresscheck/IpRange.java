/*
 * Models a named, persisted range of IP addresses that can be marked accepted or not and that
 * carries a set of registered party names. Start and end are stored as text and are only ever
 * parsed into IpAddress objects on demand. Every constructor and setter checks that both ends have
 * the same address family. All reads and writes of persistent fields go through static pcGet and
 * pcSet accessors, which act on the field directly when no StateManager is attached and otherwise
 * notify the attached OpenJPA StateManager so it can load fields lazily and track changes. The
 * lower half implements the PersistenceCapable and Externalizable contracts by field index, the
 * index of each field being its position in pcFieldNames.
 */
package com.dalrolia.dmznode.addresscheck;

import com.dalrolia.util.StringUtil;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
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
 * An IpRange represents an range of IP addresses that can be associated
 * with one or more parties.
 *
 */
@Entity
@Table(name = "IpRanges")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
    justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class IpRange extends AbstractPersistableObject
        implements
            Copyable,
            PersistenceCapable,
            Externalizable
{
  /** The name attribute name. */
  public static final String ATTR_NAME = "name";

  /** The start range attribute name. */
  public static final String ATTR_START = "start";

  /** The end range attribute name. */
  public static final String ATTR_END = "end";

  /** The party names attribute name. */
  public static final String ATTR_PARTIES = "parties";

  // Generated primary key, stored in column OID; it stays 0 until the persistence layer assigns
  // it, and it is wrapped in a LongId to form the object id.
  @Id
  @Column(name = "OID")
  @GeneratedValue
  private long jpaId;

  // Optimistic-lock version counter; besides locking, pcIsDetached treats a nonzero value as
  // evidence that the instance has been persisted before.
  @Version
  @Column(name = "JdoVersion")
  private int jpaVersion;

  @Column(name = "Name")
  private String name;

  // Kept as a string rather than an IpAddress, so each call to getIpStart parses it again.
  @Column(name = "StartIP")
  private String start;

  @Column(name = "EndIP")
  private String end;

  // Party names live in their own table joined on IpRangeOID and load lazily, so every read must
  // go through pcGetparties to let the state manager fetch them first.
  @ElementCollection(targetClass = String.class, fetch = FetchType.LAZY)
  @Column(name = "PartyName")
  @CollectionTable(name = "IpRangePartyNames",
          joinColumns = @JoinColumn(name = "IpRangeOID")
          )
  private HashSet<String> parties = new HashSet<String>();

  // New ranges accept by default; note that pcClearFields resets this to false instead.
  @Column(name = "Accepted")
  private boolean isAccepted = true;

  /**
   * Constructs the object for persistence.
   */
  public IpRange()
  {
    // Leaves name, start and end null; the persistence layer, the registry prototype and copy rely
    // on this constructor.
    super();
  }

  /**
   * Constructs an IpRange.
   *
   * @param aName The name of the IP Range.
   * @param address The IpAddress.
   */
  public IpRange(String aName, IpAddress address)
  {
    // A single address becomes a one-address range whose start and end are the same value.
    this(aName, address, address);
  }

  /**
   * Constructs an IpRange.
   *
   * @param aName The name of the IP Range.
   * @param address The IpAddress as a string.
   *
   * @throws IpAddressException If there is an error in the address.
   */
  public IpRange(String aName, String address) throws IpAddressException
  {
    // Same single-address range as above, but the string is parsed and validated by the
    // four-argument constructor.
    this(aName, address, address);
  }

  /**
   * Constructs an IpRange.
   *
   * @param aName The name of the IP Range.
   * @param begin The first IpAddress in this range.
   * @param finish The last IpAddress in this range.
   */
  public IpRange(String aName, IpAddress begin, IpAddress finish)
  {
    super();

    // validate the inputs
    if (StringUtil.isNullEmptyOrBlank(aName))
    {
      throw new IllegalArgumentException("The name must not be null");
    }
    if (begin.getInetAddress().getAddress().length !=
        finish.getInetAddress().getAddress().length)
    {
      throw new IllegalArgumentException(
          "Start and End Range must be the same type (either IPv4 or Ipv6)");
    }

    // assign the values
    name = aName;
    // Stores the textual form that IpAddress.toString produces, not the text the caller typed.
    start = begin.toString();
    end = finish.toString();
  }

  /**
   * Constructs an IpRange.
   *
   * @param aName The name of the IP Range.
   * @param beginAddress The first IpAddress in this range, as a string.
   * @param endAddress The last IpAddress in this range, as a string.
   *
   * @throws IpAddressException If there is an error in the address.
   */
  public IpRange(String aName, String beginAddress, String endAddress)
          throws IpAddressException
  {
    // Name is checked before any address parsing, so a blank name fails with
    // IllegalArgumentException even if the addresses are also malformed.
    super();

    {
      // validate the inputs
      if (StringUtil.isNullEmptyOrBlank(aName))
      {
        throw new IllegalArgumentException("The name must not be null");
      }
      // Parsing happens only to validate; a malformed string throws IpAddressException here,
      // before any field has been assigned.
      IpAddress begin = new IpAddress(beginAddress);
      IpAddress finish = new IpAddress(endAddress);
      if (begin.getInetAddress().getAddress().length != 
              finish.getInetAddress().getAddress().length)
      {
          throw new IllegalArgumentException(
              "Start and End Range must be the same type (either IPv4 or Ipv6)");
      }
    }
    

    // assign the values
    name = aName;
    // The caller's strings are stored exactly as given, so this form and the IpAddress form can
    // store different text for the same address.
    start = beginAddress;
    end = endAddress;
  }

  /**
   * {@inheritDoc}
   */
  public long getJpaId()
  {
    // Reads through the accessor so a managed instance reports field access to its state manager.
    return pcGetjpaId(this);
  }

  /**
   * {@inheritDoc}
   */
  public int getJpaVersion()
  {
    return pcGetjpaVersion(this);
  }

  /**
   * Gets the first ip address in the range.
   *
   * @return The first ip address in the range.
   *
   * @throws IpAddressException If there is an error in the IP address.
   */
  public IpAddress getIpStart() throws IpAddressException
  {
    // Builds a fresh IpAddress on each call; it can throw if the stored text no longer parses.
    return new IpAddress(pcGetstart(this));
  }

  /**
   * Gets the last ip address in the range.
   *
   * @return The last ip address in the range.
   *
   * @throws IpAddressException If there is an error in the IP address.
   */
  public IpAddress getIpEnd() throws IpAddressException
  {
    return new IpAddress(pcGetend(this));
  }

  /**
   * Gets name.
   *
   * @return name.
   */
  public String getName()
  {
    return pcGetname(this);
  }
  
  // Returns the stored text without parsing it.
  public String getStart()
  {
    return pcGetstart(this);
  }

  /**
   * Sets start.
   *
   * @param address start.
   *
   * @exception IpAddressException If there is an error in the IP address.
   * @exception UnknownHostException If there is an error in the IP address.
   */
  public void setStart(String address) 
          throws IpAddressException, UnknownHostException
  {
    // The new start is checked against the current end, using InetAddress.getByName, which parses
    // a literal address and resolves a host name and throws UnknownHostException when it cannot.
    // The argument itself is stored as given.
    if (getIpEnd().getInetAddress().getAddress().length != 
            InetAddress.getByName(address).getAddress().length)
    {
      throw new IllegalArgumentException(
          "Start and End Range must be the same type (IPv4 or Ipv6)");
    }
    pcSetstart(this, address);
  }

  public String getEnd()
  {
    return pcGetend(this);
  }
  
  /**
   * Sets end.
   * 
   * @param address end.
   * 
   * @exception IpAddressException If there is an error in the IP address.
   * @exception UnknownHostException If there is an error in the IP address.
   */
  public void setEnd(String address) 
          throws IpAddressException, UnknownHostException
  {
    // Mirrors setStart: the new end must have the same byte length as the parsed current start.
    if (getIpStart().getInetAddress().getAddress().length != 
            InetAddress.getByName(address).getAddress().length)
    {
      throw new IllegalArgumentException(
          "Start and End Range must be the same type (IPv4 or Ipv6)");
    }
    pcSetend(this, address);
  }

  /**
   * Accessor for isAccepted.
   *
   * @return Returns isAccepted.
   */
  public boolean isAccepted()
  {
    return pcGetisAccepted(this);
  }

  /**
   * Sets whether or not this range accepts.
   *
   * @param accept <code>true</code> if this range accepts, else
   *        <code>false</code>.
   */
  public void setAccepted(boolean accept)
  {
    // Setting through the accessor lets a managed instance record the change as dirty.
    pcSetisAccepted(this, accept);
  }

  /**
   * Gets this range's registered parties.
   *
   * @return This range's registered parties.
   */
  public Collection<String> getRegisteredParties()
  {
    // Returns a read-only view rather than a copy, so later register and remove calls show through
    // it, and callers must change parties through the methods below.
    return Collections.unmodifiableCollection(pcGetparties(this));
  }

  /**
   * Gets whether this range has the given party registered.
   *
   * @param partyName The party name to check for.
   *
   * @return <code>true</code> if this range has the given party
   *         registered, else <code>false</code>.
   */
  public boolean hasRegisteredParty(String partyName)
  {
    return pcGetparties(this).contains(partyName);
  }

  /**
   * Registers a party with this IpRange.
   *
   * @param partyName The party name to register
   *
   * @return <code>true</code> if the addition results in the creation of a
   *         mapping between this IpRange and the given
   *         party's name, else<code>false</code>.
   */
  public boolean registerParty(String partyName)
  {
    // A null name is refused without touching the set; a duplicate name returns false because
    // HashSet.add reports no change.
    return partyName != null ? pcGetparties(this).add(partyName) : false;
  }

  /**
   * Adds the given set of party names to the set of registered party names
   * for this ip range.
   *
   * @param registeredParties The set of party names to register.
   * 
   * @return <code>true</code> if the set of registered parties changed,
   *         else <code>false</code>.
   */
  public boolean addRegisteredParties(Collection<String> registeredParties)
  {
    // Unlike registerParty this has no null guard: passing a null collection makes HashSet.addAll
    // throw NullPointerException.
    return pcGetparties(this).addAll(registeredParties);
  }

  /**
   * Removes the given party name from this range's set of registered
   * parties.
   *
   * @param partyName The party name to remove from the set of registered
   *        parties.
   * 
   * @return <code>true</code> if the removal resulted in the removal of the
   *         registered party, else <code>false</code>.
   */
  public boolean removeParty(String partyName)
  {
    return partyName != null ? pcGetparties(this).remove(partyName) : false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object copy()
  {
    // The copy starts from the no-argument constructor, so it gets its own empty party set and
    // keeps jpaId and jpaVersion at 0, making it a new, unpersisted entity.
    Object theCopy = new IpRange();
    copyInto(theCopy);
    return theCopy;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void copyInto(Object aCopy)
  {
    // A null target is silently ignored; a target that is not an IpRange fails the cast with
    // ClassCastException.
    if (aCopy == null)
    {
      return;
    }
    IpRange theCopy = (IpRange) aCopy;
    // Writes go through the target's accessors so that, if the target is managed, its state
    // manager sees each change.
    pcSetname(theCopy, pcGetname(this));
    pcSetstart(theCopy, pcGetstart(this));
    pcSetend(theCopy, pcGetend(this));
    pcSetisAccepted(theCopy, pcGetisAccepted(this));
    // Parties are added to whatever the target already holds, so copying into a range that has
    // parties merges the two sets instead of replacing them.
    for (String party : (HashSet<String>) pcGetparties(this))
    {
      pcGetparties(theCopy).add(party);
    }
  }

  /**
   * @see Object#equals(Object)
   */
  @Override
  public boolean equals(Object other)
  {
    // Equality covers name, start, end, the accepted flag and parties, but not jpaId or
    // jpaVersion, so a copy equals its source even though it has no database identity.
    if (this == other)
    {
      return true;
    }
    if (!(other instanceof IpRange))
    {
      return false;
    }

    IpRange that = (IpRange) other;
    // Each field uses a null-safe comparison: two nulls match, and a null on one side only is a
    // mismatch.
    if (pcGetname(this) != null ? !pcGetname(this).equals(pcGetname(that))
        : pcGetname(that) != null)
    {
      return false;
    }
    if (pcGetstart(this) != null ? !pcGetstart(this).equals(pcGetstart(that))
        : pcGetstart(that) != null)
    {
      return false;
    }
    if (pcGetend(this) != null ? !pcGetend(this).equals(pcGetend(that))
        : pcGetend(that) != null)
    {
      return false;
    }
    if (pcGetisAccepted(this) != pcGetisAccepted(that))
    {
      return false;
    }
    // Set equality ignores insertion order, so {a, b} equals {b, a}.
    return pcGetparties(this) != null ? pcGetparties(this).equals(pcGetparties(that))
                                      : pcGetparties(that) == null;
  }

  /**
   * @see Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    // Combines the same fields that equals compares, seeding with 17 and multiplying by 31 at each
    // step; the accepted flag adds 1 when true and 0 when false, and a null field adds 0.
    int result = 17;
    result = 31 * result + (pcGetname(this) != null ? pcGetname(this).hashCode() : 0);
    result = 31 * result + (pcGetstart(this) != null ? pcGetstart(this).hashCode() : 0);
    result = 31 * result + (pcGetend(this) != null ? pcGetend(this).hashCode() : 0);
    result = 31 * result + (pcGetisAccepted(this) ? 1 : 0);
    result = 31 * result + (pcGetparties(this) != null ? pcGetparties(this).hashCode() : 0);
    return result;
  }

  /**
   * @see Object#toString()
   */
  @Override
  public String toString()
  {
    StringBuilder result = new StringBuilder();
    result.append(pcGetname(this)).append(':');
    result.append(pcGetstart(this)).append('-').append(pcGetend(this));
    result.append(" registered parties: ");
    for (String s : (HashSet<String>) pcGetparties(this))
    {
      result.append(s).append(' ');
    }
    return result.toString();
  }

  

/*
 * The following code has been generated by the OpenJPA bytecode enhancer.
 */

    static Class stringClass;
    // Class objects are cached in these fields and filled on first use by the ternary expressions
    // below, which call loadClass.
    static Class hashSetClass;
    static Class ipRangeClass;

    // Zero because pcPCSuperclass is null, so field indexes start at 0 and index n is simply
    // pcFieldNames[n].
    private static int pcInheritedFieldCount = 0;
    // Field order here fixes every index used below: 0 end, 1 isAccepted, 2 jpaId, 3 jpaVersion, 4
    // name, 5 parties, 6 start.
    private static String[] pcFieldNames = new String[]
    { "end", "isAccepted", "jpaId", "jpaVersion", "name", "parties", "start" };
    // Parallel to pcFieldNames, giving the Java type of each field at the same index.
    private static Class[] pcFieldTypes = new Class[]
    { (stringClass != null) ? stringClass
            : (stringClass = loadClass("java.lang.String")), Boolean.TYPE,
            Long.TYPE, Integer.TYPE,
            (stringClass != null) ? stringClass
                    : (stringClass = loadClass("java.lang.String")),
            (hashSetClass != null) ? hashSetClass
                    : (hashSetClass = loadClass("java.util.HashSet")),
            (stringClass != null) ? stringClass
                    : (stringClass = loadClass("java.lang.String")) };
    // One flag byte per field, parallel to pcFieldNames, handed unchanged to the registry.
    private static byte[] pcFieldFlags = new byte[]
    { 26, 26, 26, 21, 26, 21, 26 };
    private static Class pcPCSuperclass = null;

    // Registers the field metadata, the alias IpRange and a prototype instance with PCRegistry
    // when the class loads; pcNewInstance on that prototype is how new instances are made.
    static
    {
        PCRegistry.register((ipRangeClass != null) ? ipRangeClass
                : (ipRangeClass = loadClass(
                        "com.dalrolia.dmznode.addresscheck.IpRange")),
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
                "IpRange", new IpRange());
    }

    // Null while the object is unmanaged; every accessor checks it to choose between direct field
    // access and delegating to the state manager.
    protected transient StateManager pcStateManager;
    // Set whenever jpaVersion is assigned through the persistence paths, so pcIsDetached can tell
    // a loaded version of 0 from one that was never set.
    protected transient boolean pcVersionInit;

    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    // Converts a missing class into NoClassDefFoundError, so a failure surfaces as an Error during
    // static initialization.
    static Class loadClass(String clsName)
    {
        try
        {
            return Class.forName(clsName);
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

//-------------------------------------------------
//--------------------- PERSISTENCE      CODE BEGIN
//-------------------------------------------------

    protected void pcClearFields()
    {
        // Resets every managed field to its Java default, so parties becomes null rather than an
        // empty set and isAccepted becomes false.
        end = null;
        isAccepted = false;
        jpaId = 0L;
        jpaVersion = 0;
        name = null;
        parties = null;
        start = null;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, java.lang.Object oid,
            boolean clear)
    {
        // Builds the instance, optionally clears it, attaches the given state manager, then copies
        // the key from oid into jpaId.
        IpRange result = new IpRange();
        if (clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
        IpRange result = new IpRange();
        if (clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        return result;
    }

    // Matches the seven entries in pcFieldNames.
    protected static int pcGetManagedFieldCount()
    {
        return 7;
    }

    @Override
    public void pcReplaceField(int idx)
    {
        // The absolute index is converted to a local one by subtracting the inherited count; a
        // negative result or one past 6 throws IllegalArgumentException.
        int i = idx - pcInheritedFieldCount;
        if (i < 0)
            throw new IllegalArgumentException();
        switch (i)
        {
        case 0:
            end = pcStateManager.replaceStringField(this, idx);
            break;
        case 1:
            isAccepted = pcStateManager.replaceBooleanField(this, idx);
            break;
        case 2:
            jpaId = pcStateManager.replaceLongField(this, idx);
            break;
        case 3:
            jpaVersion = pcStateManager.replaceIntField(this, idx);
            // Marks the version as initialized so pcIsDetached can report detachment even when the
            // value read is 0.
            pcVersionInit = true;
            break;
        case 4:
            name = pcStateManager.replaceStringField(this, idx);
            break;
        case 5:
            // The state manager may supply its own HashSet instance here; the cast requires that
            // it be a HashSet.
            parties = (java.util.HashSet) pcStateManager.replaceObjectField(
                    this, idx);
            break;
        case 6:
            start = pcStateManager.replaceStringField(this, idx);
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcReplaceFields(int[] idxs)
    {
        // Applies pcReplaceField to each index in array order.
        for (int idx = 0; idx < idxs.length; idx++)
            pcReplaceField(idxs[idx]);
    }

    @Override
    public void pcProvideField(int idx)
    {
        // Hands each field's current value to the state manager using the same index scheme as
        // pcReplaceField.
        int i = idx - pcInheritedFieldCount;
        if (i < 0)
            throw new IllegalArgumentException();
        switch (i)
        {
        case 0:
            pcStateManager.providedStringField(this, idx, end);
            break;
        case 1:
            pcStateManager.providedBooleanField(this, idx, isAccepted);
            break;
        case 2:
            pcStateManager.providedLongField(this, idx, jpaId);
            break;
        case 3:
            pcStateManager.providedIntField(this, idx, jpaVersion);
            break;
        case 4:
            pcStateManager.providedStringField(this, idx, name);
            break;
        case 5:
            pcStateManager.providedObjectField(this, idx, parties);
            break;
        case 6:
            pcStateManager.providedStringField(this, idx, start);
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcProvideFields(int[] idxs)
    {
        for (int idx = 0; idx < idxs.length; idx++)
            pcProvideField(idxs[idx]);
    }

    // Copies raw field values without notifying the state manager; parties is assigned by
    // reference, so both objects then share one set.
    protected void pcCopyField(IpRange fromObject, int idx)
    {
        int i = idx - pcInheritedFieldCount;
        if (i < 0)
            throw new IllegalArgumentException();
        switch (i)
        {
        case 0:
            end = fromObject.end;
            break;
        case 1:
            isAccepted = fromObject.isAccepted;
            break;
        case 2:
            jpaId = fromObject.jpaId;
            break;
        case 3:
            jpaVersion = fromObject.jpaVersion;
            break;
        case 4:
            name = fromObject.name;
            break;
        case 5:
            parties = fromObject.parties;
            break;
        case 6:
            start = fromObject.start;
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcCopyFields(Object obj, int[] idxs)
    {
        IpRange fromObject = (IpRange) obj;
        // Both objects must share the same state manager, and that state manager must be present,
        // before any field is copied.
        if (fromObject.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if (pcStateManager == null)
            throw new IllegalStateException();
        for (int idx = 0; idx < idxs.length; idx++)
            pcCopyField(fromObject, idxs[idx]);
    }

    @Override
    public java.lang.Object pcGetGenericContext()
    {
        // The methods that follow all report a neutral answer (null or false) when no state
        // manager is attached, and otherwise delegate to it.
        if (pcStateManager == null)
            return null;
        else
            return pcStateManager.getGenericContext();
    }

    @Override
    public java.lang.Object pcFetchObjectId()
    {
        if (pcStateManager == null)
            return null;
        else
            return pcStateManager.fetchObjectId();
    }

    @Override
    public boolean pcIsDeleted()
    {
        if (pcStateManager == null)
            return false;
        else
            return pcStateManager.isDeleted();
    }

    @Override
    public boolean pcIsDirty()
    {
        if (pcStateManager == null)
        {
            return false;
        }
        else
        {
            // Runs the library's dirty check on the state manager first, then returns its dirty
            // flag.
            StateManager sm = pcStateManager;
            RedefinitionHelper.dirtyCheck(sm);
            return sm.isDirty();
        }
    }

    @Override
    public boolean pcIsNew()
    {
        if (pcStateManager == null)
            return false;
        else
            return pcStateManager.isNew();
    }

    @Override
    public boolean pcIsPersistent()
    {
        if (pcStateManager == null)
            return false;
        else
            return pcStateManager.isPersistent();
    }

    @Override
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

    @Override
    public void pcDirty(String fieldName)
    {
        // With no state manager, marking a field dirty is a no-op.
        if (pcStateManager == null)
            return;
        else
            pcStateManager.dirty(fieldName);
    }

    @Override
    public StateManager pcGetStateManager()
    {
        return pcStateManager;
    }

    @Override
    public java.lang.Object pcGetVersion()
    {
        // An unmanaged instance reports its own jpaVersion, boxed as an Integer.
        if (pcStateManager == null)
            return new Integer(jpaVersion);
        return pcStateManager.getVersion();
    }

    @Override
    public synchronized void pcReplaceStateManager(StateManager sm)
        throws SecurityException
    {
        // An existing state manager decides what replaces it; only when none is attached is the
        // new one assigned directly. The method is synchronized, so concurrent replacements run
        // one at a time.
        if (pcStateManager != null)
            pcStateManager = pcStateManager.replaceStateManager(sm);
        else
            pcStateManager = sm;
    }

    @Override
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier,
            java.lang.Object oid)
    {
        // Copying fields into an object id is unsupported and always throws InternalException; ids
        // come from pcNewObjectIdInstance instead.
        throw new InternalException();
    }

    @Override
    public void pcCopyKeyFieldsToObjectId(java.lang.Object oid)
    {
        throw new InternalException();
    }

    @Override
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer,
            java.lang.Object oid)
    {
        // The key is the long inside a LongId, stored through the consumer at index 2, which is
        // jpaId.
        LongId o = (LongId) oid;
        consumer.storeLongField(2 + pcInheritedFieldCount, o.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(java.lang.Object oid)
    {
        // oid must be a LongId; any other type fails the cast.
        LongId o = (LongId) oid;
        jpaId = o.getId();
    }

    @Override
    public java.lang.Object pcNewObjectIdInstance(java.lang.Object oid)
    {
        // Builds a LongId from the string form of an id, so oid must be a String.
        return new LongId((ipRangeClass != null) ? ipRangeClass
                : (ipRangeClass = loadClass(
                        "com.dalrolia.dmznode.addresscheck.IpRange")),
                (String) oid);
    }

    @Override
    public java.lang.Object pcNewObjectIdInstance()
    {
        // Wraps the current jpaId, which is 0 before the database assigns a key.
        return new LongId((ipRangeClass != null) ? ipRangeClass
                : (ipRangeClass = loadClass(
                        "com.dalrolia.dmznode.addresscheck.IpRange")),
                jpaId);
    }

    // The getters below share one pattern: read the field directly when unmanaged, otherwise call
    // accessingField first so the state manager can load it, then return the field.
    private static final String pcGetend(IpRange objPC)
    {
        if (objPC.pcStateManager == null)
        {
            return objPC.end;
        }
        else
        {
            int idx = pcInheritedFieldCount + 0;
            objPC.pcStateManager.accessingField(idx);
            return objPC.end;
        }
    }

    // The setters below share one pattern: assign directly when unmanaged; otherwise the field is
    // not written here but passed to the state manager along with its current value.
    private static final void pcSetend(IpRange objPC, String val)
    {
        if (objPC.pcStateManager == null)
        {
            objPC.end = val;
            return;
        }
        objPC.pcStateManager.settingStringField(objPC, pcInheritedFieldCount
                + 0, objPC.end, val, 0);
    }

    private static final boolean pcGetisAccepted(IpRange objPC)
    {
        if (objPC.pcStateManager == null)
        {
            return objPC.isAccepted;
        }
        else
        {
            int idx = pcInheritedFieldCount + 1;
            objPC.pcStateManager.accessingField(idx);
            return objPC.isAccepted;
        }
    }

    private static final void pcSetisAccepted(IpRange objPC, boolean val)
    {
        if (objPC.pcStateManager == null)
        {
            objPC.isAccepted = val;
            return;
        }
        objPC.pcStateManager.settingBooleanField(objPC, pcInheritedFieldCount
                + 1, objPC.isAccepted, val, 0);
    }

    private static final long pcGetjpaId(IpRange objPC)
    {
        if (objPC.pcStateManager == null)
        {
            return objPC.jpaId;
        }
        else
        {
            int idx = pcInheritedFieldCount + 2;
            objPC.pcStateManager.accessingField(idx);
            return objPC.jpaId;
        }
    }

    private static final void pcSetjpaId(IpRange objPC, long val)
    {
        if (objPC.pcStateManager == null)
        {
            objPC.jpaId = val;
            return;
        }
        objPC.pcStateManager.settingLongField(objPC, pcInheritedFieldCount + 2,
                objPC.jpaId, val, 0);
    }

    private static final int pcGetjpaVersion(IpRange objPC)
    {
        if (objPC.pcStateManager == null)
        {
            return objPC.jpaVersion;
        }
        else
        {
            int idx = pcInheritedFieldCount + 3;
            objPC.pcStateManager.accessingField(idx);
            return objPC.jpaVersion;
        }
    }

    private static final void pcSetjpaVersion(IpRange objPC, int val)
    {
        if (objPC.pcStateManager == null)
        {
            objPC.jpaVersion = val;
            // An unmanaged version write also sets pcVersionInit, matching what pcReplaceField
            // does on the managed path.
            objPC.pcVersionInit = true;
            return;
        }
        objPC.pcStateManager.settingIntField(objPC, pcInheritedFieldCount + 3,
                objPC.jpaVersion, val, 0);
    }

    private static final String pcGetname(IpRange objPC)
    {
        if (objPC.pcStateManager == null)
        {
            return objPC.name;
        }
        else
        {
            int idx = pcInheritedFieldCount + 4;
            objPC.pcStateManager.accessingField(idx);
            return objPC.name;
        }
    }

    private static final void pcSetname(IpRange objPC, String val)
    {
        if (objPC.pcStateManager == null)
        {
            objPC.name = val;
            return;
        }
        objPC.pcStateManager.settingStringField(objPC, pcInheritedFieldCount
                + 4, objPC.name, val, 0);
    }

    // Returns the live set rather than a copy, which is why the public methods wrap or guard it
    // before handing it to callers.
    private static final HashSet pcGetparties(IpRange objPC)
    {
        if (objPC.pcStateManager == null)
        {
            return objPC.parties;
        }
        else
        {
            int idx = pcInheritedFieldCount + 5;
            objPC.pcStateManager.accessingField(idx);
            return objPC.parties;
        }
    }

    private static final void pcSetparties(IpRange objPC, HashSet val)
    {
        if (objPC.pcStateManager == null)
        {
            objPC.parties = val;
            return;
        }
        objPC.pcStateManager.settingObjectField(objPC, pcInheritedFieldCount
                + 5, objPC.parties, val, 0);
    }

    private static final String pcGetstart(IpRange objPC)
    {
        if (objPC.pcStateManager == null)
        {
            return objPC.start;
        }
        else
        {
            int idx = pcInheritedFieldCount + 6;
            objPC.pcStateManager.accessingField(idx);
            return objPC.start;
        }
    }

    private static final void pcSetstart(IpRange objPC, String val)
    {
        if (objPC.pcStateManager == null)
        {
            objPC.start = val;
            return;
        }
        objPC.pcStateManager.settingStringField(objPC, pcInheritedFieldCount
                + 6, objPC.start, val, 0);
    }

    // Transient, so it is not serialized by default; writeExternal and readExternal carry it
    // explicitly instead.
    private transient Object pcDetachedState;

    public Boolean pcIsDetached()
    {
        // A state manager's answer wins; otherwise the checks below fall back to local evidence.
        if (pcStateManager != null)
            if (pcStateManager.isDetached())
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
        // A detached-state marker other than DESERIALIZED means the object was detached from a
        // persistence context.
        if ((pcGetDetachedState() != null)
                && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED))
            return Boolean.TRUE;
        // A nonzero version or an initialized version flag means the object was loaded or
        // persisted earlier, so it counts as detached.
        if (jpaVersion != 0)
            return Boolean.TRUE;
        if (pcVersionInit)
            return Boolean.TRUE;
        // Null means detachment cannot be determined from this instance alone.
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

    @Override
    public void readExternal(ObjectInput in) throws IOException,
        ClassNotFoundException
    {
        // The read order must match writeExternal exactly: unmanaged data, detached state, state
        // manager, then fields in index order 0 to 6.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        // writeExternal writes null in this slot when unmanaged, so the replace call here normally
        // installs no state manager.
        pcReplaceStateManager((StateManager) in.readObject());
        end = (String) in.readObject();
        isAccepted = in.readBoolean();
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        name = (String) in.readObject();
        parties = (HashSet) in.readObject();
        // Runs right after parties (index 5) is read, letting an attached state manager handle the
        // deserialized collection before start is read.
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(5);
        start = (String) in.readObject();
    }

    // Empty hook that subclasses can override to read state outside the managed fields; it must
    // mirror pcWriteUnmanaged.
    protected void pcReadUnmanaged(ObjectInput in) throws IOException,
        ClassNotFoundException
    {
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        pcWriteUnmanaged(out);
        // A state manager can take over serialization; if writeDetached returns true, nothing more
        // is written here.
        if (pcStateManager != null)
        {
            if (pcStateManager.writeDetached(out))
                return;
        }
        else
        {
            // Writes the detached state and a null placeholder for the state manager, so
            // readExternal's first two readObject calls line up.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        // Fields are written in index order, and readExternal reads them back in that same order.
        out.writeObject(end);
        out.writeBoolean(isAccepted);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeObject(name);
        out.writeObject(parties);
        out.writeObject(start);
    }

    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException
    {
    }

//-------------------------------------------------
//--------------------- PERSISTENCE      CODE END
//-------------------------------------------------
}
