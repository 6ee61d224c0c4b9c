package com.elronor.cachet.administration;

import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.util.codec.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Date;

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
 * Password provides a way to maintain a password in a Base64 representation of an MD5 hash.
 * 
 */
@Entity
@Table(name = "Passwords")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class Password implements PersistenceCapable {
  @Id
  @Column(name = "OID")
  @GeneratedValue
  private long jpaId;
  @Version
  @Column(name = "JdoVersion")
  private int jpaVersion;
  @Column(name = "content")
  private String content;
  @Column(name = "creationTimestamp")
  private long creationTimestamp;

  /**
   * Load a Password from a clear text password and record the creation time as now.
   * 
   * @param clearPassword
   *          The clear text password.
   * @return A new password with the hashed value of the clear text password in it.
   */
  public static Password create(String clearPassword) {

    try {
      return create(clearPassword.getBytes("UTF8"));
    } catch (UnsupportedEncodingException e) {
      Event.publish(EventType.Security_Configuration_PasswordCreationFailure);
      return null;
    }
  }

  /**
   * Load a Password from a clear text password and record the creation time as now.
   * 
   * @param clearPassword
   *          The clear text password.
   * @return A new password with the hashed value of the clear text password in it.
   */
  public static Password create(byte[] clearPassword) {
    String encodedPassword = encode(clearPassword);
    if (encodedPassword == null) {
      Event.publish(EventType.Security_Configuration_PasswordCreationFailure);
      return null;
    }
    return getInstance(encodedPassword);
  }

  /**
   * Load a Password from an already hashed value and record the creation time as now.
   * 
   * @param encodedPassword
   *          The Base64 MD5 hash of the password.
   * @return A new password with the hashed value of the clear text password in it.
   */
  public static Password getInstance(String encodedPassword) {
    Password returnMe = new Password();
    returnMe.setContent(encodedPassword);
    returnMe.setCreationTime(new Date());
    return returnMe;
  }

  /**
   * Get the Java Persistence API generated and managed version of this object. This value is used by JPA to
   * guarantee changes to the object don't conflict.
   * 
   * @return The current version of an object.
   */
  public int getJpaVersion() {
    return pcGetjpaVersion(this);
  }

  /**
   * Set the Base64 MD5 encoded version of the password.
   * 
   * @param content
   *          Hashed Base64 MD5 version of the password.
   */
  public void setContent(String content) {
    pcSetcontent(this, content);
  }

  /**
   * Get a Base64 MD5 hash of how this password should be represented.
   * 
   * @return The hashed password string.
   */
  public String getContent() {
    return pcGetcontent(this);
  }

  /**
   * A Password is represented by its hashed content.
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return pcGetcontent(this);
  }

  /**
   * Compares the hashed content of two passwords. Passwords with null or empty content are never equal.
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {

    if (!(obj instanceof Password)) {
      return false;
    }

    if ((pcGetcontent(this) == null) || (pcGetcontent(this).length() == 0)) {
      return false;
    }

    String compareValue = ((Password) obj).getContent();

    if ((compareValue == null) || (compareValue.length() == 0)) {
      return false;
    }

    return getContent().equals(compareValue);
  }

  /**
   * A Password is represented by its hashed content.
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    return pcGetcontent(this).hashCode();
  }

  /**
   * Given a clear text password, return the Base64 MD5 hash.
   * 
   * @param input
   *          The clear text password.
   * @return The Base64 MD5 hash representing the clear text password.
   */
  public static String encode(String input) {
    try {
      return encode(input.getBytes("UTF8"));
    } catch (UnsupportedEncodingException e) {
      return null;
    }
  }

  /**
   * Given a clear text password, return the Base64 MD5 hash.
   * 
   * @param input
   *          The clear text password.
   * @return The Base64 MD5 hash representing the clear text password.
   */
  public static String encode(byte[] input) {
    try {
      MessageDigest algorithm = MessageDigest.getInstance("MD5");
      algorithm.update(input);

      return Base64.encodeWithoutLineSuffix(algorithm.digest());
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Return when this password was first generated.
   * 
   * @return A date indicating when the password was generated.
   */
  public Date getCreationTime() {
    return new Date(pcGetcreationTimestamp(this));
  }

  /**
   * Set when this password was first generated.
   * 
   * @param timestamp
   *          A date indicating when the password was generated.
   */
  public void setCreationTime(Date timestamp) {
    pcSetcreationTimestamp(this, timestamp.getTime());
  }

  /**
   * Constructor used by the factory methods and by OpenJPA.
   */
  private Password() {
  }

  /**
   * Get the object identifier for this object from the generic JPA layer.
   * 
   * @return The object identifier for this object.
   */
  public long getJpaId() {
    return pcGetjpaId(this);
  }

  private static int pcInheritedFieldCount;
  private static String[] pcFieldNames = { "content", "creationTimestamp", "jpaId", "jpaVersion" };
  private static Class[] pcFieldTypes = { String.class,
      Long.TYPE, Long.TYPE, Integer.TYPE };
  private static byte[] pcFieldFlags = { 26, 26, 26, 21 };
  private static Class pcPCSuperclass = null;
  protected transient boolean pcVersionInit;

  protected transient StateManager pcStateManager;

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetEnhancementContractVersion()
   */
  public int pcGetEnhancementContractVersion() {
    return 2;
  }

  protected void pcClearFields() {
    content = null;
    creationTimestamp = 0L;
    jpaId = 0L;
    jpaVersion = 0;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewInstance(org.apache.openjpa.enhance.StateManager,
   * java.lang.Object, boolean)
   */
  public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
      boolean clear) {
    Password result = new Password();
    if (clear) {
      result.pcClearFields();
    }
    result.pcStateManager = sm;
    result.pcCopyKeyFieldsFromObjectId(oid);
    return result;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewInstance(org.apache.openjpa.enhance.StateManager, boolean)
   */
  public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
    Password result = new Password();
    if (clear) {
      result.pcClearFields();
    }
    result.pcStateManager = sm;
    return result;
  }

  protected static int pcGetManagedFieldCount() {
    return 4;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcReplaceField(int)
   */
  public void pcReplaceField(int index) {
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
      throw new IllegalArgumentException();
    }
    switch (i) {
      case 0:
        this.content = pcStateManager.replaceStringField(this, index);
        return;
      case 1:
        this.creationTimestamp = pcStateManager.replaceLongField(this, index);
        return;
      case 2:
        this.jpaId = pcStateManager.replaceLongField(this, index);
        return;
      case 3:
        this.jpaVersion = pcStateManager.replaceIntField(this, index);
        pcVersionInit = true;
        return;
    }
    throw new IllegalArgumentException();
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcReplaceFields(int[])
   */
  public void pcReplaceFields(int[] indices) {
    for (int i = 0; i < indices.length; i++) {
      pcReplaceField(indices[i]);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcProvideField(int)
   */
  public void pcProvideField(int index) {
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
      throw new IllegalArgumentException();
    }
    switch (i) {
      case 0:
        pcStateManager.providedStringField(this, index, this.content);
        return;
      case 1:
        pcStateManager.providedLongField(this, index, this.creationTimestamp);
        return;
      case 2:
        pcStateManager.providedLongField(this, index, this.jpaId);
        return;
      case 3:
        pcStateManager.providedIntField(this, index, this.jpaVersion);
        return;
    }
    throw new IllegalArgumentException();
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcProvideFields(int[])
   */
  public void pcProvideFields(int[] indices) {
    for (int i = 0; i < indices.length; i++) {
      pcProvideField(indices[i]);
    }
  }

  protected void pcCopyField(Password from, int index) {
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
      throw new IllegalArgumentException();
    }
    switch (i) {
      case 0:
        this.content = from.content;
        return;
      case 1:
        this.creationTimestamp = from.creationTimestamp;
        return;
      case 2:
        this.jpaId = from.jpaId;
        return;
      case 3:
        this.jpaVersion = from.jpaVersion;
        return;
    }
    throw new IllegalArgumentException();
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcCopyFields(java.lang.Object, int[])
   */
  public void pcCopyFields(Object fromObject, int[] indices) {
    Password from = (Password) fromObject;
    if (from.pcStateManager != this.pcStateManager) {
      throw new IllegalArgumentException();
    }
    if (this.pcStateManager == null) {
      throw new IllegalStateException();
    }
    for (int i = 0; i < indices.length; i++) {
      pcCopyField(from, indices[i]);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetGenericContext()
   */
  public Object pcGetGenericContext() {
    if (pcStateManager == null) {
      return null;
    }
    return pcStateManager.getGenericContext();
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcFetchObjectId()
   */
  public Object pcFetchObjectId() {
    if (pcStateManager == null) {
      return null;
    }
    return pcStateManager.fetchObjectId();
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcIsDeleted()
   */
  public boolean pcIsDeleted() {
    if (pcStateManager == null) {
      return false;
    }
    return pcStateManager.isDeleted();
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcIsDirty()
   */
  public boolean pcIsDirty() {
    if (this.pcStateManager == null) {
      return false;
    }
    StateManager sm = this.pcStateManager;
    RedefinitionHelper.dirtyCheck(sm);
    return sm.isDirty();
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcIsNew()
   */
  public boolean pcIsNew() {
    if (pcStateManager == null) {
      return false;
    }
    return pcStateManager.isNew();
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcIsPersistent()
   */
  public boolean pcIsPersistent() {
    if (pcStateManager == null) {
      return false;
    }
    return pcStateManager.isPersistent();
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcIsTransactional()
   */
  public boolean pcIsTransactional() {
    if (pcStateManager == null) {
      return false;
    }
    return pcStateManager.isTransactional();
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcSerializing()
   */
  public boolean pcSerializing() {
    if (pcStateManager == null) {
      return false;
    }
    return pcStateManager.serializing();
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcDirty(java.lang.String)
   */
  public void pcDirty(String fieldName) {
    if (pcStateManager == null) {
      return;
    }
    pcStateManager.dirty(fieldName);
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetStateManager()
   */
  public StateManager pcGetStateManager() {
    return pcStateManager;
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetVersion()
   */
  public Object pcGetVersion() {
    if (pcStateManager == null) {
      return new Integer(this.jpaVersion);
    }
    return pcStateManager.getVersion();
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcReplaceStateManager(org.apache.openjpa.enhance.StateManager)
   */
  public synchronized void pcReplaceStateManager(StateManager sm)
      throws SecurityException {
    if (this.pcStateManager != null) {
      this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
    } else {
      this.pcStateManager = sm;
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcCopyKeyFieldsToObjectId(org.apache.openjpa.enhance.FieldSupplier,
   * java.lang.Object)
   */
  public void pcCopyKeyFieldsToObjectId(FieldSupplier sm, Object jpaId) {
    throw new InternalException();
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcCopyKeyFieldsToObjectId(java.lang.Object)
   */
  public void pcCopyKeyFieldsToObjectId(Object jpaId) {
    throw new InternalException();
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcCopyKeyFieldsFromObjectId(org.apache.openjpa.enhance.FieldConsumer
   * , java.lang.Object)
   */
  public void pcCopyKeyFieldsFromObjectId(FieldConsumer sm, Object jpaId) {
    LongId _LongJpaId = (LongId) jpaId;
    sm.storeLongField(2 + pcInheritedFieldCount, _LongJpaId.getId());
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcCopyKeyFieldsFromObjectId(java.lang.Object)
   */
  public void pcCopyKeyFieldsFromObjectId(Object jpaId) {
    LongId _LongJpaId = (LongId) jpaId;
    this.jpaId = _LongJpaId.getId();
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewObjectIdInstance(java.lang.Object)
   */
  public Object pcNewObjectIdInstance(Object jpaId) {
    return new LongId(Password.class, (String) jpaId);
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewObjectIdInstance()
   */
  public Object pcNewObjectIdInstance() {
    return new LongId(Password.class, this.jpaId);
  }

  private static final String pcGetcontent(Password that) {
    if (that.pcStateManager == null) {
      return that.content;
    }
    int i = pcInheritedFieldCount + 0;
    that.pcStateManager.accessingField(i);
    return that.content;
  }

  private static final void pcSetcontent(Password that, String value) {
    if (that.pcStateManager == null) {
      that.content = value;
      return;
    }
    that.pcStateManager.settingStringField(that, pcInheritedFieldCount + 0,
        that.content, value, 0);
  }

  private static final long pcGetcreationTimestamp(Password that) {
    if (that.pcStateManager == null) {
      return that.creationTimestamp;
    }
    int i = pcInheritedFieldCount + 1;
    that.pcStateManager.accessingField(i);
    return that.creationTimestamp;
  }

  private static final void pcSetcreationTimestamp(Password that, long value) {
    if (that.pcStateManager == null) {
      that.creationTimestamp = value;
      return;
    }
    that.pcStateManager.settingLongField(that, pcInheritedFieldCount + 1,
        that.creationTimestamp, value, 0);
  }

  private static final long pcGetjpaId(Password that) {
    if (that.pcStateManager == null) {
      return that.jpaId;
    }
    int i = pcInheritedFieldCount + 2;
    that.pcStateManager.accessingField(i);
    return that.jpaId;
  }

  private static final void pcSetjpaId(Password that, long value) {
    if (that.pcStateManager == null) {
      that.jpaId = value;
      return;
    }
    that.pcStateManager.settingLongField(that, pcInheritedFieldCount + 2,
        that.jpaId, value, 0);
  }

  private static final int pcGetjpaVersion(Password that) {
    if (that.pcStateManager == null) {
      return that.jpaVersion;
    }
    int i = pcInheritedFieldCount + 3;
    that.pcStateManager.accessingField(i);
    return that.jpaVersion;
  }

  private static final void pcSetjpaVersion(Password that, int value) {
    if (that.pcStateManager == null) {
      that.jpaVersion = value;
      that.pcVersionInit = true;
      return;
    }
    that.pcStateManager.settingIntField(that, pcInheritedFieldCount + 3,
        that.jpaVersion, value, 0);
  }

  private transient Object pcDetachedState;

  static {
    PCRegistry.register(com.elronor.cachet.administration.Password.class,
        pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "Password",
        new Password());
  }

  public Boolean pcIsDetached() {
    if (pcStateManager != null) {
      return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
    }
    if (pcGetDetachedState() != null
        && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
      return Boolean.TRUE;
    }
    if (jpaVersion != 0) {
      return Boolean.TRUE;
    }
    if (pcVersionInit) {
      return Boolean.TRUE;
    }
    return null;
  }

  public Object pcGetDetachedState() {
    return pcDetachedState;
  }

  public void pcSetDetachedState(Object state) {
    pcDetachedState = state;
  }
}
