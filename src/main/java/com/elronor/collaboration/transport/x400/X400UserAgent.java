/*
 * Holds the stored settings for an X400 user agent: delivery timeout, port, a dependent logging
 * configuration, and a password kept only in encrypted form, with a transient decrypted copy
 * cached in memory. Public accessors never touch fields directly. They call static pc getters and
 * setters that pass each read or write to an attached StateManager by field index, or use the
 * field itself when none is attached. The indices are pcInheritedFieldCount plus 0 to 5, following
 * the alphabetical order of pcFieldNames. pcReplaceField, pcProvideField, pcCopyField,
 * pcFieldTypes and the externalization order all rely on that same order, so they must stay
 * aligned. Concrete subclasses supply getType and the anonymous-addressing flag.
 */
package com.elronor.collaboration.transport.x400;

import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.configuration.Encryptor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.security.GeneralSecurityException;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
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
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.apache.openjpa.util.UserException;

/**
 * The JPA entity class for storing X400 transport User Agent
 * configuration information.
 */
@Entity
@Table(name = "X400UserAgents")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
  value = {
    "UWF_UNWRITTEN_FIELD",
    "DM_NUMBER_CTOR",
    "NP_BOOLEAN_RETURN_NULL"
  },
  justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class X400UserAgent extends AbstractPersistableObject
  implements Copyable, PersistenceCapable, Externalizable
{

  // Primary key at managed index 2, assigned on persist. pcCopyKeyFieldsFromObjectId fills it from
  // a LongId. Neither equals nor copyInto uses it.
  @Id
  @Column(name = "OID")
  @GeneratedValue
  long jpaId;

  // Optimistic-lock version at index 3. While no StateManager is attached, a nonzero value here
  // makes pcIsDetached report TRUE.
  @Version
  @Column(name = "JdoVersion")
  int jpaVersion;

  /**
   * The time the User Agent should wait before timing out when
   * delivering a message.
   */
  @Column(name = "DeliveryTimeout")
  protected long deliveryTimeout = 1440;

  // Index 5. Starts at 0 and takes part in equals and hashCode.
  @Column(name = "Port")
  protected long port;
  
  /**
   * The logging configuration of the User Agent.
   */
  @OneToOne(
    cascade = { CascadeType.PERSIST, CascadeType.REMOVE },
    fetch = FetchType.LAZY
  )
  @JoinColumn(
    name = "LoggingOID",
    nullable = false
  )
  @Dependent
  protected X400Logging loggingConfiguration = new X400Logging();

  /**
   * The encrypted password to log into the User Agent.
   */
  @Column(name = "Password")
  protected String encryptedPassword;

  /**
   * This is the raw, unencrypted password used to log into the User
   * Agent.
   */
  protected transient String clearPassword;

  // Reads through pcGetjpaId so that an attached StateManager gets accessingField before the raw
  // value is returned. The getters below follow the same pattern.
  public long getJpaId()
  {
    return pcGetjpaId(this);
  }
  
  public int getJpaVersion()
  {
    return pcGetjpaVersion(this);
  }

  /**
   * Gets the transport protocol for the User Agent.
   *
   * @return The Transport for the User Agent.
   */
  public abstract String getType();

  /**
   * Gets the delivery timeout.
   *
   * @return The amount of time before a delivery will
   *   timeout.
   */
  public long getDeliveryTimeout()
  {
    return pcGetdeliveryTimeout(this);
  }

  /**
   * Sets the delivery timeout.
   *
   * @param deliveryTimeout The amount of time before
   *   a delivery will timeout.
   */
  public void setDeliveryTimeout(long deliveryTimeout)
  {
    // With a StateManager attached, the field is not assigned here. The old and new values go to
    // settingLongField instead.
    pcSetdeliveryTimeout(this, deliveryTimeout);
  }

  /**
   * Gets the port of the User Agent.
   *
   * @return The port of the User Agent.
   */
  public long getPort()
  {
    return pcGetport(this);
  }

  /**
   * Sets the port of the User Agent.
   *
   * @param port The port of the User Agent.
   */
  public void setPort(long port)
  {
    pcSetport(this, port);
  }

  /**
   * Gets the logging configuration.
   *
   * @return The logging configuration object.
   */
  public X400Logging getLoggingConfiguration()
  {
    return pcGetloggingConfiguration(this);
  }

  /**
   * Sets the logging configuration.
   * @param loggingConfiguration The logging object
   */
  public void setLoggingConfiguration(X400Logging loggingConfiguration)
  {
    pcSetloggingConfiguration(this, loggingConfiguration);
  }

  /**
   * Gets the password for the User Agent.
   *
   * @return The password for the User Agent.
   */
  public String getPassword()
  {
    try
    {
      // Decrypts at most once per cached value: later calls return clearPassword without calling
      // Encryptor. A null encrypted value leaves the cache null, so null is returned.
      if (clearPassword == null && pcGetencryptedPassword(this) != null)
      {
        clearPassword = Encryptor.decryptString(pcGetencryptedPassword(this));
      }
      
      return clearPassword;
    } catch (Exception e)
    {
      // Wraps every exception from decryption, checked or unchecked, in an unchecked
      // RuntimeException, so callers need no throws clause.
      throw new RuntimeException("Unable to decrypt password stored in database",
        e);
    }
  }

  /**
   * Sets the password for the User Agent.
   *
   * @param password The password for the User Agent.
   */
  public void setPassword(String password)
  {
    try
    {
      // Encrypts before touching either field. If encryptString throws GeneralSecurityException,
      // both encryptedPassword and clearPassword keep their previous values.
      pcSetencryptedPassword(this, Encryptor.encryptString(password));
      clearPassword = password;
    } catch (GeneralSecurityException ex)
    {
      throw new RuntimeException("Unable to decrypt password stored in database",
        ex);
    }
  }

  /**
   * Gets whether anonymous endpoint addressing is allowed.
   * @return boolean - Anonymous addressing allowed
   */
  public abstract boolean isAllowAnonymousAddressing();
  
  /**
   * Sets whether anonymous endpoint addressing is allowed.
   * @param allowAnonymousAddressing Whether or not to allow anonymous addressing
   */
  public abstract void setAllowAnonymousAddressing(boolean allowAnonymousAddressing);

  /**
   * Copies the values into the configuration settings.
   * @param objectIWillCopyTheValuesInto A new X400UserAgent object
   */
  public void copyInto(Object objectIWillCopyTheValuesInto)
  {
    // A null target is a no-op. A target that is not an X400UserAgent fails the cast with
    // ClassCastException before any field is written.
    if (objectIWillCopyTheValuesInto == null)
    {
      return;
    }

    X400UserAgent theCopy = (X400UserAgent)objectIWillCopyTheValuesInto;

    pcSetdeliveryTimeout(theCopy, pcGetdeliveryTimeout(this));
    pcSetport(theCopy, pcGetport(this));

    // If this agent has no logging configuration, the target keeps its own instead of being set to
    // null. Otherwise the target gets whatever copy() returns, not this agent's reference.
    if (pcGetloggingConfiguration(this) != null)
    {
      pcSetloggingConfiguration(theCopy,
        (X400Logging)pcGetloggingConfiguration(this).copy());
    }
    // Only the encrypted form is copied. The target's cached clear password is discarded, so it
    // decrypts the copied value on its next getPassword. jpaId and jpaVersion are never copied.
    pcSetencryptedPassword(theCopy, pcGetencryptedPassword(this));
    theCopy.clearPassword = null;
  }

  /**
   * Determines if two X400 User Agents are equal.
   *
   * @param obj The object to compare <code>this</code> with.
   * @return <code>true</code> if the arguments are equal to each other and
   *   <code>false</code> otherwise.
   */
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }

    // The instanceof test accepts any subclass. Only the four shared values are compared, not
    // jpaId, jpaVersion or anything a subclass adds, so equality means identical configuration
    // rather than the same database row.
    if (!(obj instanceof X400UserAgent))
    {
      return false;
    }

    X400UserAgent that = (X400UserAgent)obj;

    if (pcGetdeliveryTimeout(this) != pcGetdeliveryTimeout(that))
    {
      return false;
    }
    if (pcGetport(this) != pcGetport(that))
    {
      return false;
    }
    // A null-safe test: the two are equal when both are null or when this side's equals accepts
    // the other side.
    if (pcGetloggingConfiguration(this) != null ?
        !pcGetloggingConfiguration(this).equals(pcGetloggingConfiguration(that)) :
        pcGetloggingConfiguration(that) != null)
    {
      return false;
    }
    
    // Passwords are compared in encrypted form. Two agents with the same clear password are equal
    // only if their stored encrypted strings match.
    if (pcGetencryptedPassword(this) != null ?
        !pcGetencryptedPassword(this).equals(pcGetencryptedPassword(that)) :
        pcGetencryptedPassword(that) != null)
    {
      return false;
    }

    return true;
  }

  /**
   * Computes a hash code for this object. The hash codes of the individual
   * fields that make up the object are combined with the multiplier
   * <code>m = 31</code>.
   *
   * @return The hash code for this object.
   */
  public int hashCode()
  {
    int m = 31;
    int result;
    // XOR of the long with itself shifted right by 32 folds the high and low halves into an int,
    // so the high bits still affect the hash.
    result = (int)(pcGetdeliveryTimeout(this) ^ (pcGetdeliveryTimeout(this) >>> 32));
    result = m * result + (int)(pcGetport(this) ^ (pcGetport(this) >>> 32));
    result =
      m * result + (pcGetloggingConfiguration(this) != null ?
        pcGetloggingConfiguration(this).hashCode() :
        0);
    result =
      m * result + (pcGetencryptedPassword(this) != null ?
        pcGetencryptedPassword(this).hashCode() :
        0);
    return result;
  }
  
  
  // -----OPEN JPA ENHANCED-----
  private static int pcInheritedFieldCount = 0;
  // Six managed fields, matching the length of pcFieldNames and switch cases 0 to 5.
  protected static int pcGetManagedFieldCount() {
    return 6;
  }
  
  // Set when the version is assigned through pcSetjpaVersion while unmanaged or through
  // pcReplaceField case 3. pcIsDetached uses it to tell an assigned zero version from one never
  // set.
  protected transient boolean pcVersionInit;
  // Null while the object is unmanaged. Every pc accessor checks it and otherwise uses the raw
  // field.
  protected transient StateManager pcStateManager;

  // enhancement methods
  public int pcGetEnhancementContractVersion() {
    return 2;
  }
  
  // Resolves a class by name and turns ClassNotFoundException into a NoClassDefFoundError. Used to
  // fill the static class caches on first use.
  static java.lang.Class pcclass(String className) {
    try {
        return Class.forName(className);
    } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
    }
  }
  // Caches filled while pcFieldTypes is initialized, so pcclass runs at most once per name.
  static java.lang.Class stringClass=null;
  static java.lang.Class x400LoggingClass=null;

  public boolean pcIsDirty() {
    // An unmanaged object is never dirty. Otherwise RedefinitionHelper.dirtyCheck runs before the
    // manager's isDirty is returned.
    if (this.pcStateManager == null)
    	return false;
    StateManager sm = this.pcStateManager;
    RedefinitionHelper.dirtyCheck(sm);
    return sm.isDirty();

  }
  
  // Synchronized so that concurrent replacements take turns. An existing manager decides its
  // successor through replaceStateManager, and the result is stored. With no current manager, sm
  // is stored directly.
  public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
    if (this.pcStateManager != null) {
        this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
    } else {
        this.pcStateManager = sm;
    }   
    
  }  
  
  public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
      LongId o = (LongId) oid;
      // jpaId is the single key field, written at absolute index pcInheritedFieldCount + 2. An oid
      // that is not a LongId throws ClassCastException.
      fc.storeLongField(pcInheritedFieldCount + 2, o.getId());
  }
  
  public void pcCopyKeyFieldsFromObjectId(Object oid) {
    // Assigns the key straight to the field without notifying any StateManager.
    jpaId = ((LongId) oid).getId();
  }
 
  static java.lang.Class x400UserAgentClass=null;
  // field getters and setters - 0 based
  protected final static long pcGetdeliveryTimeout(X400UserAgent instance) {
    // Unmanaged reads skip notification. Managed reads call accessingField with index 0 before
    // returning the field.
    if (instance.pcStateManager == null)
        return instance.deliveryTimeout;
    int idx = pcInheritedFieldCount + 0;
    instance.pcStateManager.accessingField(idx);
    return instance.deliveryTimeout;
  }  
  
  protected final static void pcSetdeliveryTimeout(X400UserAgent instance, long val) {
    if (instance.pcStateManager == null) {
        instance.deliveryTimeout = val;
        return;
    }
    instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 0, instance.deliveryTimeout, val, 0);
  }
        
  protected final static String pcGetencryptedPassword(X400UserAgent instance) {
    if (instance.pcStateManager == null)
        return instance.encryptedPassword;
    int idx = pcInheritedFieldCount + 1;
    instance.pcStateManager.accessingField(idx);
    return instance.encryptedPassword;
  }  
  
  protected final static void pcSetencryptedPassword(X400UserAgent instance, String val) {
    if (instance.pcStateManager == null) {
        instance.encryptedPassword = val;
        return;
    }
    instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 1, instance.encryptedPassword, val, 0);
  }
        

  
  private final static long pcGetjpaId(X400UserAgent instance) {
    if (instance.pcStateManager == null)
        return instance.jpaId;
    int idx = pcInheritedFieldCount + 2;
    instance.pcStateManager.accessingField(idx);
    return instance.jpaId;
  }  
  
  private final static void pcSetjpaId(X400UserAgent instance, long val) {
    if (instance.pcStateManager == null) {
        instance.jpaId = val;
        return;
    }
    instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 2, instance.jpaId, val, 0);
  }
        

  
  private final static int pcGetjpaVersion(X400UserAgent instance) {
    if (instance.pcStateManager == null)
        return instance.jpaVersion;
    int idx = pcInheritedFieldCount + 3;
    instance.pcStateManager.accessingField(idx);
    return instance.jpaVersion;
  }  
  
  private final static void pcSetjpaVersion(X400UserAgent instance, int val) {
    if (instance.pcStateManager == null) {
        instance.jpaVersion = val;
        // Marks pcVersionInit on the unmanaged path as well, so pcIsDetached treats an explicitly
        // set version as detached even when it is zero.
        instance.pcVersionInit = true;
        return;
    }
    instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 3, instance.jpaVersion, val, 0);
  }
        

  
  protected final static X400Logging pcGetloggingConfiguration(X400UserAgent instance) {
    if (instance.pcStateManager == null)
        return instance.loggingConfiguration;
    int idx = pcInheritedFieldCount + 4;
    instance.pcStateManager.accessingField(idx);
    return instance.loggingConfiguration;
  }  
  
  protected final static void pcSetloggingConfiguration(X400UserAgent instance, X400Logging val) {
    if (instance.pcStateManager == null) {
        instance.loggingConfiguration = val;
        return;
    }
    instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 4, instance.loggingConfiguration, val, 0);
  }
        

  
  protected final static long pcGetport(X400UserAgent instance) {
    if (instance.pcStateManager == null)
        return instance.port;
    int idx = pcInheritedFieldCount + 5;
    instance.pcStateManager.accessingField(idx);
    return instance.port;
  }  
  
  protected final static void pcSetport(X400UserAgent instance, long val) {
    if (instance.pcStateManager == null) {
        instance.port = val;
        return;
    }
    instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 5, instance.port, val, 0);
  }
  
  // Empty hooks. readExternal and writeExternal call them first, so an override reads or writes
  // extra data ahead of the managed fields.
  protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {}
  
  protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {}
  
  // Returns one of three results. With a StateManager attached, its isDetached decides. Without
  // one, a detached state other than DESERIALIZED means TRUE, and so does a nonzero version or
  // pcVersionInit. Otherwise null signals that it cannot tell; a fresh unsaved agent with version
  // 0 returns null.
  public Boolean pcIsDetached() {
    if (pcStateManager != null) {
        if (pcStateManager.isDetached())
            return Boolean.TRUE;
        else 
            return Boolean.FALSE;
    } else {
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
            return Boolean.TRUE;
    }
    if (jpaVersion != 0)
        return Boolean.TRUE;
    else if (pcVersionInit)
        return Boolean.TRUE;
    return null;
  };
  
  private transient Object pcDetachedState;
  
  public Object pcGetDetachedState() {
    return pcDetachedState; 
  };
  
  public void pcSetDetachedState(Object state) {
    this.pcDetachedState = state;
  };
  
  // Reads in the same order writeExternal writes: the unmanaged hook, the detached state, a
  // StateManager, then the six fields in index order. Fields are assigned directly, without
  // notifying any manager.
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    pcReadUnmanaged(in);
    pcSetDetachedState(in.readObject());
    pcReplaceStateManager((StateManager)in.readObject());
    deliveryTimeout = in.readLong();
        
     encryptedPassword = (String)in.readObject();
    jpaId = in.readLong();
    jpaVersion = in.readInt();
    loggingConfiguration = (X400Logging)in.readObject();
    port = in.readLong();
    
  }
  
  public void writeExternal(ObjectOutput out) throws IOException {
    pcWriteUnmanaged(out);
        
    // With a manager attached, writeDetached goes first, and a true result ends the method.
    // Without one, the detached state and a null manager are written, matching the two readObject
    // calls in readExternal.
    if (pcStateManager != null) {
        if (pcStateManager.writeDetached(out)) return;
    } else {
        out.writeObject(pcGetDetachedState());
        out.writeObject(null);
    }
    out.writeLong(deliveryTimeout);
    out.writeObject(encryptedPassword);
    out.writeLong(jpaId);
    out.writeInt(jpaVersion);
    out.writeObject(loggingConfiguration);
    out.writeLong(port);
    
  }
  
  // Field names in index order. Position here must match the switch cases, the pc accessor indices
  // and pcGetManagedFieldCount.
  private static String[] pcFieldNames = new String [] {"deliveryTimeout","encryptedPassword","jpaId","jpaVersion","loggingConfiguration","port"};
  // Declared types in the same order as pcFieldNames: long, String, long, int, X400Logging, long.
  private static Class[] pcFieldTypes = new Class [] {java.lang.Long.TYPE,stringClass!=null?stringClass:(stringClass = pcclass("java.lang.String")),java.lang.Long.TYPE,java.lang.Integer.TYPE,x400LoggingClass!=null?x400LoggingClass:(x400LoggingClass = pcclass("com.elronor.collaboration.transport.x400.X400Logging")),java.lang.Long.TYPE,};
  // One flag byte per field, in pcFieldNames order.
  private static byte[] pcFieldFlags = new byte[] { 26,26,26,21,21,26,};
  private static java.lang.Class pcPCSuperclass;
    
  static {
	    // Runs after the static field initializers above, because they come earlier in the source,
	    // so the name, type and flag arrays are already built when the class is registered under
	    // the alias "X400UserAgent".
	    PCRegistry.register(x400UserAgentClass!=null?x400UserAgentClass:
            (x400UserAgentClass = pcclass("com.elronor.collaboration.transport.x400.X400UserAgent")),
            pcFieldNames,pcFieldTypes,pcFieldFlags,pcPCSuperclass,"X400UserAgent",null);
  }
  
  // PC implementation for subclasses 
  protected void pcClearFields() {
        // Resets each field to its Java default. deliveryTimeout becomes 0 rather than 1440, and
        // loggingConfiguration becomes null rather than a new X400Logging.
        this.deliveryTimeout = 0;
        this.encryptedPassword = null;
        this.jpaId = 0;
        this.jpaVersion = 0;
        this.loggingConfiguration = null;
        this.port = 0;
  }
  
  public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
    // This abstract class cannot build instances, so both pcNewInstance overloads throw
    // UserException.
    throw new UserException();
  }
  
  public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        throw new UserException();
    }
  
  public void pcReplaceField(int index) {
          // Turns the absolute index into a local one. A negative value, or one past 5, throws
          // IllegalArgumentException. pcStateManager is used without a null check, so a manager
          // must be attached.
          int i = index - pcInheritedFieldCount;
          if (i < 0)
              throw new IllegalArgumentException();
          switch (i) {
        case 0:
            this.deliveryTimeout = (this.pcStateManager.replaceLongField(this, index));
                break;
        case 1:
            this.encryptedPassword = (this.pcStateManager.replaceStringField(this, index));
                break;
        case 2:
            this.jpaId = (this.pcStateManager.replaceLongField(this, index));
                break;
        case 3:
            this.jpaVersion = (this.pcStateManager.replaceIntField(this, index));
            // Replacing the version also sets pcVersionInit, as the unmanaged setter does.
            this.pcVersionInit = true;
                break;
        case 4:
            this.loggingConfiguration = (X400Logging)(this.pcStateManager.replaceObjectField(this, index));
                break;
        case 5:
            this.port = (this.pcStateManager.replaceLongField(this, index));
                break;
        default:
            throw new IllegalArgumentException();
          }
      }

      public void pcReplaceFields(int[] fieldNumbers) {
          // Handles the indices in array order. An invalid index throws partway through, and
          // fields already replaced stay replaced.
          for (int i = 0; i < fieldNumbers.length; i++)
          {
            this.pcReplaceField(fieldNumbers[i]);
          }
      }

    public void pcProvideField(int index) {
          // Same index mapping as pcReplaceField, but here the current raw value is pushed to the
          // attached manager.
          int i = index - pcInheritedFieldCount;
          if (i < 0)
              throw new IllegalArgumentException();
          switch (i) {
        case 0:
            this.pcStateManager.providedLongField(this, index, this.deliveryTimeout);
                break;
        case 1:
            this.pcStateManager.providedStringField(this, index, this.encryptedPassword);
                break;
        case 2:
            this.pcStateManager.providedLongField(this, index, this.jpaId);
                break;
        case 3:
            this.pcStateManager.providedIntField(this, index, this.jpaVersion);
                break;
        case 4:
            this.pcStateManager.providedObjectField(this, index, this.loggingConfiguration);
                break;
        case 5:
            this.pcStateManager.providedLongField(this, index, this.port);
                break;
        default:
            throw new IllegalArgumentException();
          }
      }

    public void pcProvideFields(int[] fieldNumbers) {
          for (int i = 0; i < fieldNumbers.length; i++)
          {
            this.pcProvideField(fieldNumbers[i]);
          }
      }
  
  protected void pcCopyField(X400UserAgent from, int index) {
          // Copies raw fields from another instance without notifying the manager. Unlike
          // copyInto, the logging configuration reference is shared, not copied.
          int i = index - pcInheritedFieldCount;
          if (i < 0){
              throw new IllegalArgumentException();
          }
          switch (i) {
        case 0:
            this.deliveryTimeout = (from.deliveryTimeout);
                break;
        case 1:
            this.encryptedPassword = (from.encryptedPassword);
                break;
        case 2:
            this.jpaId = (from.jpaId);
                break;
        case 3:
            this.jpaVersion = (from.jpaVersion);
                break;
        case 4:
            this.loggingConfiguration = (from.loggingConfiguration);
                break;
        case 5:
            this.port = (from.port);
                break;
        default:
            throw new IllegalArgumentException();
          }
      }
  
  public void pcCopyFields(Object o, int[] fieldNumbers) {
          X400UserAgent other = (X400UserAgent)o;
          // Both objects must share one manager, and it must be non-null. The sharing test runs
          // first, so a managed and unmanaged pair gets IllegalArgumentException, while two
          // unmanaged objects get IllegalStateException.
          if (this.pcStateManager != other.pcStateManager){
              throw new IllegalArgumentException();
          }
          if(this.pcStateManager == null){
              throw new IllegalStateException();
          }
          for (int i = 0; i < fieldNumbers.length; i++)
          {
            pcCopyField(other, fieldNumbers[i]);
          }
      }
  
  public Object pcGetGenericContext() {
      // These state queries answer null or false for an unmanaged object and otherwise delegate to
      // the manager.
      if(this.pcStateManager == null){
          return null;
      }
      return this.pcStateManager.getGenericContext();
  }
  
  public Object pcFetchObjectId() {
      if(this.pcStateManager == null){
          return null;
      }
      return this.pcStateManager.fetchObjectId();
  }
  
  public boolean pcIsDeleted() {
      if(this.pcStateManager == null){
          return false;
      }
      return this.pcStateManager.isDeleted();
  }
  
  
  public boolean pcIsNew() {
      if(this.pcStateManager == null){
          return false;
      }
      return this.pcStateManager.isNew();
  }
  
  public boolean pcIsPersistent() {
      if(this.pcStateManager == null){
          return false;
      }
      return this.pcStateManager.isPersistent();
  }
  
  public boolean pcIsTransactional() {
      if(this.pcStateManager == null){
          return false;
      }
      return this.pcStateManager.isTransactional();
  }
  
  public boolean pcSerializing() {
      if(this.pcStateManager == null){
          return false;
      }
      return this.pcStateManager.serializing();
  }
  
  public void pcDirty(String fieldName) {
      if(this.pcStateManager == null){
          return;
      }
      this.pcStateManager.dirty(fieldName);
  }
  
  public StateManager pcGetStateManager() {
      return this.pcStateManager;
  }
  
  public Object pcGetVersion() {
      if(this.pcStateManager == null){
          // Unmanaged objects report their own version, boxed. Managed ones defer to the manager's
          // getVersion.
          return new Integer(this.jpaVersion);
      }
      return this.pcStateManager.getVersion();
  }
  
  public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
        // Both pcCopyKeyFieldsToObjectId overloads always throw InternalException.
        throw new InternalException();
  }
  
  public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
  }
  
  public Object pcNewObjectIdInstance(Object oid) {
        // Builds a LongId for this class from oid cast to String. Any other oid type throws
        // ClassCastException.
        return new LongId((x400UserAgentClass!=null?x400UserAgentClass:
            (x400UserAgentClass = pcclass("com.elronor.collaboration.transport.x400.X400UserAgent"))), (String)oid);
        }

        public Object pcNewObjectIdInstance() {
        // Builds the LongId from the current jpaId, read directly from the field.
        return new LongId((x400UserAgentClass!=null?x400UserAgentClass:
            (x400UserAgentClass = pcclass("com.elronor.collaboration.transport.x400.X400UserAgent"))), jpaId);
        }
  
}
