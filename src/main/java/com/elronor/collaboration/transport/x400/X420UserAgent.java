/*
 * Persistent X.420 user agent that adds two settings, anonymous addressing and a notification time
 * limit, to the X.400 user agent. It is stored in its own table and joined to the parent on OID.
 * The constructor sets the port and time-limit defaults directly; after that, getters, setters,
 * copyInto, equals and hashCode all go through the pcGet/pcSet helpers, so an attached
 * StateManager sees every access. The two fields are numbered right after the inherited managed
 * fields, and the Externalizable methods stream inherited fields and then these two in one fixed
 * order.
 */
package com.elronor.collaboration.transport.x400;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * The user agent for the X.420 subsystem.
 *
 * @see X420SubsystemSettings
 */
@Entity
@Table(name = "X420UserAgents")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class X420UserAgent
  extends X400UserAgent
  implements PersistenceCapable, Externalizable
{
  /**
   * Identifies the user agent type.
   */
  public static final String TYPE = "X420";
  /**
   * The default (well-known) port.
   */
  public static final int DEFAULT_PORT = 103;
  /**
   * Whether anonymous addressing is supported.
   */
  @Column(name = "AllowAnonymousAddressing")
  protected boolean allowAnonymousAddressing;
  /**
   * The maximum time the X.420 subsystem is given for notification that messages have been processed.
   */
  @Column(name = "NotificationsExpectedWithin")
  protected long notificationsExpectedWithin;

  /**
   * Creates an X.420 UserAgent.
   */
  public X420UserAgent()
  {
    // Assigned directly, since no StateManager is attached yet; pcClearFields later resets the
    // time limit to 0, so instances built with clear=true lose this default.
    notificationsExpectedWithin = 1380;
    port = DEFAULT_PORT;
  }

  @Override
  public String getType()
  {
    return TYPE;
  }

  @Override
  public boolean isAllowAnonymousAddressing()
  {
    return pcGetallowAnonymousAddressing(this);
  }

  @Override
  public void setAllowAnonymousAddressing(boolean state)
  {
    pcSetallowAnonymousAddressing(this, state);
  }

  /**
   * Obtain the value of the notificationsExpectedWithin
   *
   * @return The value of the notificationsExpectedWithin.
   */
  public long getNotificationsExpectedWithin()
  {
    return pcGetnotificationsExpectedWithin(this);
  }

  /**
   * Sets the maximum time allowed for processing of messages.
   *
   * @param notificationsExpectedWithin The maximum time allowed for processing of messages.
   */
  public void setNotificationsExpectedWithin(long notificationsExpectedWithin)
  {
    // The value is stored as given, with no range check.
    pcSetnotificationsExpectedWithin(this, notificationsExpectedWithin);
  }

  @Override
  public Object copy()
  {
    Object theCopy = new X420UserAgent();
    // The copy starts with the constructor defaults, and copyInto then overwrites them with this
    // object's values.
    copyInto(theCopy);
    return theCopy;
  }

  @Override
  public void copyInto(Object destination)
  {
    // A null destination is ignored; a destination of another type fails with ClassCastException
    // after super.copyInto has run.
    if (destination == null){
      return;
    }
    super.copyInto(destination);

    X420UserAgent theCopy = (X420UserAgent) destination;

    // Both fields are copied through the helpers, so a managed destination records the change.
    pcSetallowAnonymousAddressing(theCopy, pcGetallowAnonymousAddressing(this));
    pcSetnotificationsExpectedWithin(theCopy, pcGetnotificationsExpectedWithin(this));
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o){
      return true;
    }
    if (!(o instanceof X420UserAgent)){
      return false;
    }
    // Inherited fields are compared first; only then are the two local fields checked.
    if (!super.equals(o)){
      return false;
    }

    X420UserAgent that = (X420UserAgent) o;

    if (pcGetallowAnonymousAddressing(this) != pcGetallowAnonymousAddressing(that)){
      return false;
    }
    //noinspection RedundantIfStatement
    if (pcGetnotificationsExpectedWithin(this) != pcGetnotificationsExpectedWithin(that)){
      return false;
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    int result = super.hashCode();
    // A true flag adds 1 and false adds 0 to the running hash.
    result = 31 * result + (pcGetallowAnonymousAddressing(this) ? 1 : 0);
    // Folds the long into an int by XOR-ing its high and low halves; for 1380 the high half is 0,
    // so this step adds exactly 1380.
    result = 31 * result + (int) (pcGetnotificationsExpectedWithin(this) ^ (pcGetnotificationsExpectedWithin(this) >>> 32));
    return result;
  }
  // <editor-fold defaultstate="collapsed" desc="Automated JPA Bytecode Enhancement">
  @Override
  public int pcGetEnhancementContractVersion() {
    return 2;
  }
  /**
   * Offset of this class's two fields in the absolute numbering, taken from the superclass when
   * the class initialises.
   */
  private static int pcInheritedFieldCount = X400UserAgent.pcGetManagedFieldCount();
  private static String[] pcFieldNames = new String[] { "allowAnonymousAddressing", "notificationsExpectedWithin" };
  private static Class[] pcFieldTypes = new Class[] { Boolean.TYPE, Long.TYPE };
  private static byte[] pcFieldFlags = new byte[] { 26, 26 };
  private static Class pcPCSuperclass = pcClassForName("com.elronor.collaboration.transport.x400.X400UserAgent");
  static {
    // Registration needs the static arrays above, so it must stay after them; the new instance
    // serves as the registry prototype.
    PCRegistry.register(pcClassForName("com.elronor.collaboration.transport.x400.X420UserAgent"),
      pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "X420UserAgent",
      new X420UserAgent());
  }
  transient protected boolean pcVersionInit;
  /**
   * Turns the checked ClassNotFoundException into an Error, since static initialisers cannot throw
   * checked exceptions.
   */
  static Class pcClassForName(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  protected void pcClearFields() {
    super.pcClearFields();
    // Resets the local fields to the Java defaults, false and 0, after the inherited ones.
    allowAnonymousAddressing = false;
    notificationsExpectedWithin = 0L;
  }
  /**
   * Creates an instance for the StateManager, optionally cleared, then attaches the manager and
   * loads key fields from the object id.
   */
  public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
    X420UserAgent result = new X420UserAgent();
      if (clear){
        result.pcClearFields();
      }
    result.pcStateManager = sm;
      result.pcCopyKeyFieldsFromObjectId(oid);
    return result;
  }

  public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
    X420UserAgent result = new X420UserAgent();
      if (clear){
        result.pcClearFields();
      }
    result.pcStateManager = sm;
    return result;
  }

  protected static int pcGetManagedFieldCount() {
    return 2 + X400UserAgent.pcGetManagedFieldCount();
  }

  public void pcReplaceField(int fieldNumber) {
    // Local number 0 is allowAnonymousAddressing and 1 is notificationsExpectedWithin; with k
    // inherited fields, absolute numbers k and k+1 reach them, and anything lower is passed to the
    // superclass.
    int i = fieldNumber - pcInheritedFieldCount;
    if (i < 0){
      super.pcReplaceField(fieldNumber);
      return;
    }
      switch (i){
          case 0:
              allowAnonymousAddressing = pcStateManager.replaceBooleanField(this, fieldNumber);
              return;
          case 1:
              notificationsExpectedWithin = pcStateManager.replaceLongField(this, fieldNumber);
              return;
          default:
              // Local numbers above 1 are not fields of this class.
              throw new IllegalArgumentException();
      }
  }

  public void pcReplaceFields(int[] fieldNumbers) {
    for (int i=0;i<fieldNumbers.length;i++){
      pcReplaceField(fieldNumbers[i]);
    }
  }

  public void pcProvideField(int fieldNumber) {
    int i = fieldNumber - pcInheritedFieldCount;
    if (i < 0){
      super.pcProvideField(fieldNumber);
      return;
    }
      switch (i){
          case 0:
              pcStateManager.providedBooleanField(this, fieldNumber, allowAnonymousAddressing);
              return;
          case 1:
              // Hands the current values to the StateManager, mirroring pcReplaceField.
              pcStateManager.providedLongField(this, fieldNumber, notificationsExpectedWithin);
              return;
          default:
              throw new IllegalArgumentException();
      }
  }

  public void pcProvideFields(int[] fieldNumbers) {
    for (int i=0; i<fieldNumbers.length;i++){
      pcProvideField(fieldNumbers[i]);
    }
  }
  protected void pcCopyField(X420UserAgent from, int fieldNumber) {
    int i = fieldNumber - pcInheritedFieldCount;
    if (i < 0){
      super.pcCopyField(from, fieldNumber);
      return;
    }
      switch (i){
          case 0:
              allowAnonymousAddressing = from.allowAnonymousAddressing;
              return;
          case 1:
              notificationsExpectedWithin = from.notificationsExpectedWithin;
              return;
          default:
              throw new IllegalArgumentException();
      }

  }

  public void pcCopyFields(Object o, int[] fieldNumbers) {
    X420UserAgent other = (X420UserAgent) o;
    // Raw copying is only allowed between objects managed by the same non-null StateManager.
    if (other.pcStateManager != pcStateManager){
      throw new IllegalArgumentException();
    }
    if (pcStateManager == null){
      throw new IllegalStateException();
    }
    for (int i=0; i<fieldNumbers.length;i++){
      pcCopyField(other, fieldNumbers[i]);
    }
  }
  protected static final boolean pcGetallowAnonymousAddressing(X420UserAgent o) {
      // An unmanaged object is read directly; otherwise the manager is told first so it can load
      // or track the field.
      if (o.pcStateManager == null){
        return o.allowAnonymousAddressing;
      }
      int fieldIndex = pcInheritedFieldCount + 0;
    o.pcStateManager.accessingField(fieldIndex);
    return o.allowAnonymousAddressing;
  }

  protected static final void pcSetallowAnonymousAddressing(X420UserAgent o, boolean value) {
      if (o.pcStateManager == null){
        o.allowAnonymousAddressing = value;
        return;
      }
      // The manager receives the old and new values and performs the assignment, so this helper
      // does not write the field itself when managed.
      o.pcStateManager.settingBooleanField(o,
      pcInheritedFieldCount + 0,
      o.allowAnonymousAddressing, value,
      0);
  }

  protected static final long pcGetnotificationsExpectedWithin(X420UserAgent o) {
      if (o.pcStateManager == null){
        return o.notificationsExpectedWithin;
      }
      // Uses offset 1, the second local field, matching the numbering in pcReplaceField and
      // pcProvideField.
      int fieldIndex = pcInheritedFieldCount + 1;
    o.pcStateManager.accessingField(fieldIndex);
    return o.notificationsExpectedWithin;
  }

  protected static final void pcSetnotificationsExpectedWithin(X420UserAgent o, long value) {
      if (o.pcStateManager == null){
        o.notificationsExpectedWithin = value;
        return;
      }
      o.pcStateManager.settingLongField(o,
      pcInheritedFieldCount + 1,
      o.notificationsExpectedWithin, value,
      0);
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // The read order must mirror writeExternal: unmanaged data, detached state, state manager, the
    // inherited fields, then the two local fields.
    pcReadUnmanaged(in);
    pcSetDetachedState(in.readObject());
    pcReplaceStateManager((StateManager) in.readObject());
    deliveryTimeout = in.readLong();
    encryptedPassword = (String) in.readObject();
    jpaId = in.readLong();
    jpaVersion = in.readInt();
    loggingConfiguration = (X400Logging) in.readObject();
    // Read as a long, matching the writeLong in writeExternal.
    port = in.readLong();
    allowAnonymousAddressing = in.readBoolean();
    notificationsExpectedWithin = in.readLong();
  }
  protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
    super.pcReadUnmanaged(in);
  }
  public void writeExternal(ObjectOutput out) throws IOException {
    pcWriteUnmanaged(out);
    // When a StateManager writes the detached form itself, it returns true and the field list
    // below is skipped.
    if (pcStateManager != null) {
      if (pcStateManager.writeDetached(out)) {
        return;
      }
    } else {
      out.writeObject(pcGetDetachedState());
      // A null placeholder takes the state manager's slot, so readExternal restores null there.
      out.writeObject(null);
    }
    out.writeLong(deliveryTimeout);
    out.writeObject(encryptedPassword);
    out.writeLong(jpaId);
    out.writeInt(jpaVersion);
    out.writeObject(loggingConfiguration);
    out.writeLong(port);
    // The two local fields are written last and in field-number order, as readExternal expects.
    out.writeBoolean(allowAnonymousAddressing);
    out.writeLong(notificationsExpectedWithin);
  }
  protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
    super.pcWriteUnmanaged(out);
  }
  // </editor-fold>
}
