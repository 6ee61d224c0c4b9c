/*
 * Maps one row of the EbicsReferences table to an object holding two certificate ids, two public
 * key strings and a public-keys flag, plus the generated id and optimistic-lock version. The
 * public getters and setters never touch fields directly. They call static pcGet/pcSet helpers,
 * which use the field as is when no OpenJPA StateManager is attached and otherwise route the
 * access through the StateManager. The StateManager in turn reads and writes fields by index
 * through pcProvideField and pcReplaceField, with indices 0 to 6 following the alphabetical order
 * of pcFieldNames. Java serialization writes and reads the same fields in one fixed order through
 * writeExternal and readExternal.
 */
package com.elronor.collaboration;

import com.elronor.crossworks.certmgmt.CertificateId;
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
 * <p>Current contents:
 * <ul>
 *     <li>encryption cert id
 *     <li>encryption public key
 *     <li>authentication cert id
 *     <li>authentication public key
 *     <li>use public keys flag
 * </ul>
 */
@Entity
@Table(name = "EbicsReferences")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
  value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
  justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class EBICSReference extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

  // Primary key in column OID, with its value supplied by the persistence provider; it is managed
  // field index 4 and is copied into and out of LongId object ids.
  @Id
  @Column(name="OID")
  @GeneratedValue
  private long jpaId;

  // Optimistic-lock version column at managed index 5; assigning it through pcReplaceField, or
  // through pcSetjpaVersion while unmanaged, also sets pcVersionInit.
  @Version
  @Column(name="JdoVersion")
  private int jpaVersion;

  @Column(name="UsePublicKeys")
  private boolean usePublicKeys;

  // Holds the string form of a CertificateId; the typed getter and setter convert at the boundary,
  // and a null id is stored as null.
  @Column(name="EncryptionCertId")
  private String encryptionCertId;
  @Column(name="AuthenticationCertId")
  private String authenticationCertId;

  // Plain string with no conversion in either direction, unlike the certificate id columns above.
  @Column(name="EncryptionPublicKey")
  private String encryptionPublicKey;
  @Column(name="AuthenticationPublicKey")
  private String authenticationPublicKey;

  /**
   * Gets the id of this object.
   *
   * @return the id
   */
  public long getJpaId() {
    // Goes through pcGetjpaId so an attached state manager is notified before the id is read.
    return pcGetjpaId(this);
  }

  /**
   * Gets the version number for this object.
   *
   * @return the version number
   */
  public int getJpaVersion() {
    return pcGetjpaVersion(this);
  }

  /**
   * Indicates whether this EBICS reference uses public keys.
   *
   * @return true if public keys are used, false otherwise
   */
  public boolean isUsePublicKeys() {
    return pcGetusePublicKeys(this);
  }

  /**
   * Sets the flag that indicates whether this EBICS reference uses public keys.
   *
   * @param usePublicKeys indicates whether to use public keys.
   */
  public void setUsePublicKeys(boolean usePublicKeys)
  {
    pcSetusePublicKeys(this, usePublicKeys);
  }

  /**
   * Returns the ID for the Encryption Certificate associated to this EBICS reference.
   *
   * @return the ID for the Encryption Certificate associated to this EBICS reference.
   */
  public CertificateId getEncryptionCertId() {
    // The stored string is passed to CertificateId.getInstance on every call, so the column value
    // is the only source of the returned id.
    return CertificateId.getInstance(pcGetencryptionCertId(this));
  }

  /**
   * Sets the ID for the Encryption Certificate associated to this EBICS reference.
   *
   * @param encryptionCertId ID for the Encryption Certificate associated to this EBICS reference.
   */
  public void setEncryptionCertId(CertificateId encryptionCertId) {
    // A null argument stores null; otherwise the id's toString form is stored, and that is the
    // string getEncryptionCertId later hands to CertificateId.getInstance.
    pcSetencryptionCertId(this, (encryptionCertId!=null) ? encryptionCertId.toString() : null);
  }

  /**
   * Returns the ID for the Authentication Certificate associated to this EBICS reference.
   *
   * @return the ID for the Authentication Certificate associated to this EBICS reference.
   */
  public CertificateId getAuthenticationCertId() {
    return CertificateId.getInstance(pcGetauthenticationCertId(this));
  }

  /**
   * Sets the ID for the Authentication Certificate associated to this EBICS reference.
   *
   * @param authenticationCertId ID for the Authentication Certificate associated to this EBICS
   *          reference.
   */
  public void setAuthenticationCertId(CertificateId authenticationCertId) {
    // Same conversion as setEncryptionCertId, stored at managed index 0 instead of 2.
    pcSetauthenticationCertId(this, (authenticationCertId!=null) ?
        authenticationCertId.toString() : null);
  }

  /**
   * Returns the encryption public key.
   *
   * @return the encryption public key.
   */
  public String getEncryptionPublicKey() {
    return pcGetencryptionPublicKey(this);
  }

  /**
   * Sets the encryption public key.
   *
   * @param encryptionPublicKey encryption public key.
   */
  public void setEncryptionPublicKey(String encryptionPublicKey) {
    pcSetencryptionPublicKey(this, encryptionPublicKey);
  }

  /**
   * Returns the authentication public key.
   *
   * @return the authentication public key.
   */
  public String getAuthenticationPublicKey() {
    return pcGetauthenticationPublicKey(this);
  }

  /**
   * Sets the authentication public key.
   *
   * @param authenticationPublicKey authentication public key.
   */
  public void setAuthenticationPublicKey(String authenticationPublicKey) {
    pcSetauthenticationPublicKey(this, authenticationPublicKey);
  }

  public int pcGetEnhancementContractVersion()
  {
       return 2;
  }
  // A missing class becomes NoClassDefFoundError, an Error rather than a checked exception, so
  // static initialization fails instead of continuing with a null class.
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // Not assigned in this class, so it stays 0 and every absolute field index equals the local
  // switch index; all index arithmetic below still adds it.
  private static int pcInheritedFieldCount;
  // cached class literals, filled lazily by loadClass
  static Class stringClass;
  static Class ebicsReferenceClass;

  // This order fixes the managed indices, from 0 authenticationCertId to 6 usePublicKeys;
  // pcFieldTypes, pcFieldFlags and the switches in pcReplaceField, pcProvideField and pcCopyField
  // must keep the same order.
  private static String[] pcFieldNames = new String[] {
    "authenticationCertId", "authenticationPublicKey", "encryptionCertId", "encryptionPublicKey", "jpaId", "jpaVersion", "usePublicKeys"
  };
  private static Class[] pcFieldTypes = new Class[] {
    (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))), long.class, int.class, boolean.class
  };

  // One entry per managed field, in the same order as pcFieldNames.
  private static byte[] pcFieldFlags = new byte[] {
    26, 26, 26, 26, 26, 21, 26
  };

  // Never assigned, so null is what PCRegistry.register receives as the superclass.
  private static Class pcPCSuperclass;
  // Lets pcIsDetached tell a version of 0 that was explicitly set apart from one never set.
  protected transient boolean pcVersionInit;
  // Null while the object is unmanaged; each pc accessor tests it and falls back to plain field
  // access.
  protected transient StateManager pcStateManager;
  // Returned by pcGetDetachedState, written by writeExternal when no state manager is attached,
  // and restored by readExternal.
  private transient Object pcDetachedState;

  protected static int pcGetManagedFieldCount()
  {
    // Must equal the length of pcFieldNames, since the switches accept only local indices 0 to 6.
    return 7;
  }

  // Resets every managed field to its Java default, such as jpaId 0 and usePublicKeys false;
  // pcVersionInit is left unchanged.
  protected void pcClearFields()
  {
    authenticationCertId = null;
    authenticationPublicKey = null;
    encryptionCertId = null;
    encryptionPublicKey = null;
    jpaId = 0L;
    jpaVersion = 0;
    usePublicKeys = false;
  }

  // Creates a fresh instance bound to the given state manager; oid must be a LongId or the cast in
  // pcCopyKeyFieldsFromObjectId throws ClassCastException, and its value becomes jpaId.
  public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clearFields)
  {
    EBICSReference reference = new EBICSReference();
    if(clearFields)
    {
      reference.pcClearFields();
    }
    reference.pcStateManager = stateManager;
    reference.pcCopyKeyFieldsFromObjectId(oid);
    return reference;
  }

  // Same as the other overload, but with no object id jpaId keeps whatever value the constructor
  // or pcClearFields left.
  public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields)
  {
    EBICSReference reference = new EBICSReference();
    if(clearFields)
    {
      reference.pcClearFields();
    }
    reference.pcStateManager = stateManager;
    return reference;
  }

  // Runs after the static arrays above because Java initializes statics in textual order; placed
  // above them, it would pass null names, types and flags to the registry.
  static
  {
    PCRegistry.register(ebicsReferenceClass != null ? ebicsReferenceClass : (ebicsReferenceClass = loadClass("com.elronor.collaboration.EBICSReference")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "EBICSReference", new EBICSReference());
  }

  // Pulls a new value for one field from the state manager into this object. Example: i 5 with no
  // inherited fields gives j 5, so jpaVersion is replaced and pcVersionInit set. A negative j or
  // one above 6 throws IllegalArgumentException.
  public void pcReplaceField(int i)
  {
    int j = i - pcInheritedFieldCount;
    if(j < 0)
    {
      throw new IllegalArgumentException();
    }
    switch(j)
    {
    case 0:
      authenticationCertId = pcStateManager.replaceStringField(this, i);
      return;

    case 1:
      authenticationPublicKey = pcStateManager.replaceStringField(this, i);
      return;

    case 2:
      encryptionCertId = pcStateManager.replaceStringField(this, i);
      return;

    case 3:
      encryptionPublicKey = pcStateManager.replaceStringField(this, i);
      return;

    case 4:
      jpaId = pcStateManager.replaceLongField(this, i);
      return;

    case 5:
      jpaVersion = pcStateManager.replaceIntField(this, i);
      pcVersionInit = true;
      return;

    case 6:
      usePublicKeys = pcStateManager.replaceBooleanField(this, i);
      return;
    }
    throw new IllegalArgumentException();
  }

  // Replaces fields in array order; a bad index throws after the earlier fields have already been
  // replaced.
  public void pcReplaceFields(int indices[])
  {
    for(int i = 0; i < indices.length; i++)
    {
      pcReplaceField(indices[i]);
    }
  }

  // Counterpart of pcReplaceField: hands the current value of one field to the state manager
  // through the providedXField call for its type, with the same index rules.
  public void pcProvideField(int i)
  {
    int j = i - pcInheritedFieldCount;
    if(j < 0)
    {
      throw new IllegalArgumentException();
    }
    switch(j)
    {
    case 0:
      pcStateManager.providedStringField(this, i, authenticationCertId);
      return;

    case 1:
      pcStateManager.providedStringField(this, i, authenticationPublicKey);
      return;

    case 2:
      pcStateManager.providedStringField(this, i, encryptionCertId);
      return;

    case 3:
      pcStateManager.providedStringField(this, i, encryptionPublicKey);
      return;

    case 4:
      pcStateManager.providedLongField(this, i, jpaId);
      return;

    case 5:
      pcStateManager.providedIntField(this, i, jpaVersion);
      return;

    case 6:
      pcStateManager.providedBooleanField(this, i, usePublicKeys);
      return;
    }
    throw new IllegalArgumentException();
  }

  public void pcProvideFields(int indices[])
  {
    for(int i = 0; i < indices.length; i++)
    {
      pcProvideField(indices[i]);
    }
  }

  // Copies one field straight from another instance without notifying any state manager;
  // pcCopyFields checks beforehand that both share one.
  protected void pcCopyField(EBICSReference reference, int i)
  {
    int j = i - pcInheritedFieldCount;
    if(j < 0)
    {
      throw new IllegalArgumentException();
    }
    switch(j)
    {
    case 0:
      authenticationCertId = reference.authenticationCertId;
      return;

    case 1:
      authenticationPublicKey = reference.authenticationPublicKey;
      return;

    case 2:
      encryptionCertId = reference.encryptionCertId;
      return;

    case 3:
      encryptionPublicKey = reference.encryptionPublicKey;
      return;

    case 4:
      jpaId = reference.jpaId;
      return;

    case 5:
      jpaVersion = reference.jpaVersion;
      return;

    case 6:
      usePublicKeys = reference.usePublicKeys;
      return;
    }
    throw new IllegalArgumentException();
  }

  // other must be an EBICSReference or the cast throws ClassCastException. Both objects must share
  // one state manager, and it must not be null. Two unmanaged objects pass the first check (null
  // equals null) and then fail with IllegalStateException.
  public void pcCopyFields(Object other, int indices[])
  {
    EBICSReference reference = (EBICSReference)other;
    if(reference.pcStateManager != pcStateManager)
    {
      throw new IllegalArgumentException();
    }
    if(pcStateManager == null)
    {
      throw new IllegalStateException();
    }
    for(int i = 0; i < indices.length; i++)
    {
      pcCopyField(reference, indices[i]);
    }
  }

  // This and the state queries below return a neutral answer (null or false) when no state manager
  // is attached, and otherwise delegate to it.
  public Object pcGetGenericContext()
  {
    if(pcStateManager == null)
    {
      return null;
    } else
    {
      return pcStateManager.getGenericContext();
    }
  }

  public Object pcFetchObjectId()
  {
    if(pcStateManager == null)
    {
      return null;
    } else
    {
      return pcStateManager.fetchObjectId();
    }
  }

  public boolean pcIsDeleted()
  {
    if(pcStateManager == null)
    {
      return false;
    } else
    {
      return pcStateManager.isDeleted();
    }
  }

  public boolean pcIsDirty()
  {
    if(pcStateManager == null)
    {
      return false;
    } else
    {
      // Both calls below use this local copy, so they reach the same manager even if
      // pcReplaceStateManager swaps the field in between.
      StateManager stateManager = pcStateManager;
      RedefinitionHelper.dirtyCheck(stateManager);
      return stateManager.isDirty();
    }
  }

  public boolean pcIsNew()
  {
    if(pcStateManager == null)
    {
      return false;
    } else
    {
      return pcStateManager.isNew();
    }
  }

  public boolean pcIsPersistent()
  {
    if(pcStateManager == null)
    {
      return false;
    } else
    {
      return pcStateManager.isPersistent();
    }
  }

  public boolean pcIsTransactional()
  {
    if(pcStateManager == null)
    {
      return false;
    } else
    {
      return pcStateManager.isTransactional();
    }
  }

  public boolean pcSerializing()
  {
    if(pcStateManager == null)
    {
      return false;
    } else
    {
      return pcStateManager.serializing();
    }
  }

  // Unmanaged objects ignore the call, so marking a field dirty before a state manager is attached
  // is not remembered.
  public void pcDirty(String fieldName)
  {
    if(pcStateManager == null)
    {
      return;
    } else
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
    if(pcStateManager == null)
    {
      // An unmanaged object reports its own field as an Integer, for example 0 for an instance
      // that has never been assigned a version.
      return new Integer(jpaVersion);
    } else
    {
      return pcStateManager.getVersion();
    }
  }

  // When a manager is already attached, that manager's replaceStateManager decides the result;
  // only an unmanaged object takes the argument directly. Synchronized so concurrent replacements
  // do not interleave.
  public synchronized void pcReplaceStateManager(StateManager stateManager)
    throws SecurityException
  {
    if(pcStateManager != null)
    {
      pcStateManager = pcStateManager.replaceStateManager(stateManager);
    } else
    {
      pcStateManager = stateManager;
    }
  }

  public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid)
  {
    throw new InternalException();
  }

  public void pcCopyKeyFieldsToObjectId(Object oid)
  {
    throw new InternalException();
  }

  // Feeds the LongId value to the consumer at jpaId's index 4 (plus the inherited count) rather
  // than writing the field itself.
  public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid)
  {
    LongId id = (LongId)oid;
    consumer.storeLongField(pcInheritedFieldCount + 4, id.getId());
  }

  // oid must be a LongId; its value goes straight into jpaId without any state manager
  // notification.
  public void pcCopyKeyFieldsFromObjectId(Object oid)
  {
    LongId id = (LongId)oid;
    jpaId = id.getId();
  }

  // The key is cast to String, so any other key type throws ClassCastException.
  public Object pcNewObjectIdInstance(Object key)
  {
    return new LongId(ebicsReferenceClass != null ? ebicsReferenceClass : (ebicsReferenceClass = loadClass("com.elronor.collaboration.EBICSReference")), (String)key);
  }

  public Object pcNewObjectIdInstance()
  {
    // Builds the object id from the current jpaId; for example, a stored id of 42 gives a LongId
    // of 42 for this class.
    return new LongId(ebicsReferenceClass != null ? ebicsReferenceClass : (ebicsReferenceClass = loadClass("com.elronor.collaboration.EBICSReference")), jpaId);
  }

  // Pattern for every getter helper below: with no manager, read the field; otherwise call
  // accessingField with the field's index first, then read the field.
  private static final String pcGetauthenticationCertId(EBICSReference reference)
  {
    if(reference.pcStateManager == null)
    {
      return reference.authenticationCertId;
    } else
    {
      int i = pcInheritedFieldCount + 0;
      reference.pcStateManager.accessingField(i);
      return reference.authenticationCertId;
    }
  }

  private static final void pcSetauthenticationCertId(EBICSReference reference, String authenticationCertId)
  {
    if(reference.pcStateManager == null)
    {
      reference.authenticationCertId = authenticationCertId;
    } else
    {
      // The field is not assigned here: the state manager receives index 0, the current value and
      // the new value, and handles the change. The other setter helpers follow the same pattern
      // with their own index.
      reference.pcStateManager.settingStringField(reference, pcInheritedFieldCount + 0, reference.authenticationCertId, authenticationCertId, 0);
    }
  }

  private static final String pcGetauthenticationPublicKey(EBICSReference reference)
  {
    if(reference.pcStateManager == null)
    {
      return reference.authenticationPublicKey;
    } else
    {
      int i = pcInheritedFieldCount + 1;
      reference.pcStateManager.accessingField(i);
      return reference.authenticationPublicKey;
    }
  }

  private static final void pcSetauthenticationPublicKey(EBICSReference reference, String authenticationPublicKey)
  {
    if(reference.pcStateManager == null)
    {
      reference.authenticationPublicKey = authenticationPublicKey;
    } else
    {
      reference.pcStateManager.settingStringField(reference, pcInheritedFieldCount + 1, reference.authenticationPublicKey, authenticationPublicKey, 0);
    }
  }

  private static final String pcGetencryptionCertId(EBICSReference reference)
  {
    if(reference.pcStateManager == null)
    {
      return reference.encryptionCertId;
    } else
    {
      int i = pcInheritedFieldCount + 2;
      reference.pcStateManager.accessingField(i);
      return reference.encryptionCertId;
    }
  }

  private static final void pcSetencryptionCertId(EBICSReference reference, String encryptionCertId)
  {
    if(reference.pcStateManager == null)
    {
      reference.encryptionCertId = encryptionCertId;
    } else
    {
      reference.pcStateManager.settingStringField(reference, pcInheritedFieldCount + 2, reference.encryptionCertId, encryptionCertId, 0);
    }
  }

  private static final String pcGetencryptionPublicKey(EBICSReference reference)
  {
    if(reference.pcStateManager == null)
    {
      return reference.encryptionPublicKey;
    } else
    {
      int i = pcInheritedFieldCount + 3;
      reference.pcStateManager.accessingField(i);
      return reference.encryptionPublicKey;
    }
  }

  private static final void pcSetencryptionPublicKey(EBICSReference reference, String encryptionPublicKey)
  {
    if(reference.pcStateManager == null)
    {
      reference.encryptionPublicKey = encryptionPublicKey;
    } else
    {
      reference.pcStateManager.settingStringField(reference, pcInheritedFieldCount + 3, reference.encryptionPublicKey, encryptionPublicKey, 0);
    }
  }

  private static final long pcGetjpaId(EBICSReference reference)
  {
    if(reference.pcStateManager == null)
    {
      return reference.jpaId;
    } else
    {
      int i = pcInheritedFieldCount + 4;
      reference.pcStateManager.accessingField(i);
      return reference.jpaId;
    }
  }

  private static final void pcSetjpaId(EBICSReference reference, long jpaId)
  {
    if(reference.pcStateManager == null)
    {
      reference.jpaId = jpaId;
    } else
    {
      reference.pcStateManager.settingLongField(reference, pcInheritedFieldCount + 4, reference.jpaId, jpaId, 0);
    }
  }

  private static final int pcGetjpaVersion(EBICSReference reference)
  {
    if(reference.pcStateManager == null)
    {
      return reference.jpaVersion;
    } else
    {
      int i = pcInheritedFieldCount + 5;
      reference.pcStateManager.accessingField(i);
      return reference.jpaVersion;
    }
  }

  private static final void pcSetjpaVersion(EBICSReference reference, int jpaVersion)
  {
    if(reference.pcStateManager == null)
    {
      reference.jpaVersion = jpaVersion;
      // Setting pcVersionInit here lets pcIsDetached treat the object as versioned even when the
      // value set is 0.
      reference.pcVersionInit = true;
    } else
    {
      reference.pcStateManager.settingIntField(reference, pcInheritedFieldCount + 5, reference.jpaVersion, jpaVersion, 0);
    }
  }

  private static final boolean pcGetusePublicKeys(EBICSReference reference)
  {
    if(reference.pcStateManager == null)
    {
      return reference.usePublicKeys;
    } else
    {
      int i = pcInheritedFieldCount + 6;
      reference.pcStateManager.accessingField(i);
      return reference.usePublicKeys;
    }
  }

  private static final void pcSetusePublicKeys(EBICSReference reference, boolean usePublicKeys)
  {
    if(reference.pcStateManager == null)
    {
      reference.usePublicKeys = usePublicKeys;
    } else
    {
      reference.pcStateManager.settingBooleanField(reference, pcInheritedFieldCount + 6, reference.usePublicKeys, usePublicKeys, 0);
    }
  }

  // The answer comes from the state manager if one is attached, else from the detached state, else
  // from the version. Trace: unmanaged, detached state null, jpaVersion 0, pcVersionInit false
  // gives null, meaning undetermined; with jpaVersion 3 it gives TRUE.
  public Boolean pcIsDetached()
  {
    if(pcStateManager != null)
    {
      if(pcStateManager.isDetached())
      {
        return Boolean.TRUE;
      } else
      {
        return Boolean.FALSE;
      }
    }
    // The DESERIALIZED marker alone does not count as detached state, so the version checks below
    // still decide.
    if(pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
    {
      return Boolean.TRUE;
    }
    if(jpaVersion != 0)
    {
      return Boolean.TRUE;
    }
    return pcVersionInit ? Boolean.TRUE : null;
  }

  public Object pcGetDetachedState()
  {
    return pcDetachedState;
  }

  public void pcSetDetachedState(Object detachedState)
  {
    pcDetachedState = detachedState;
  }

  // Reads in exactly the order writeExternal writes when no state manager is attached: unmanaged
  // data, detached state, state manager, four strings, the long id, the int version, then the
  // boolean flag. Changing one order without the other misaligns the stream.
  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    pcReadUnmanaged(input);
    pcSetDetachedState(input.readObject());
    // writeExternal's unmanaged branch writes null here, and for that input the object stays
    // unmanaged, so the assignments below set the fields directly.
    pcReplaceStateManager((StateManager)input.readObject());
    authenticationCertId = (String)input.readObject();
    authenticationPublicKey = (String)input.readObject();
    encryptionCertId = (String)input.readObject();
    encryptionPublicKey = (String)input.readObject();
    jpaId = input.readLong();
    jpaVersion = input.readInt();
    usePublicKeys = input.readBoolean();
  }

  // Empty, as is pcWriteUnmanaged, so no data beyond the managed fields and headers passes through
  // the stream.
  protected void pcReadUnmanaged(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
  }

  public void writeExternal(ObjectOutput output)
    throws IOException
  {
    pcWriteUnmanaged(output);
    if(pcStateManager != null)
    {
      // A true result from writeDetached ends the method before the fields below are written.
      if(pcStateManager.writeDetached(output))
      {
        return;
      }
    } else
    {
      // Unmanaged case: the detached state and then a null state manager slot go ahead of the
      // fields, matching what readExternal reads first.
      output.writeObject(pcGetDetachedState());
      output.writeObject(null);
    }
    output.writeObject(authenticationCertId);
    output.writeObject(authenticationPublicKey);
    output.writeObject(encryptionCertId);
    output.writeObject(encryptionPublicKey);
    output.writeLong(jpaId);
    output.writeInt(jpaVersion);
    output.writeBoolean(usePublicKeys);
  }

  protected void pcWriteUnmanaged(ObjectOutput output)
    throws IOException
  {
  }

}
