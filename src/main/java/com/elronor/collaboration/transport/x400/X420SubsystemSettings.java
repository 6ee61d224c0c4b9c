/*
 * Persistent X.420 subsystem configuration that extends the X.400 settings with one owned
 * X420UserAgent. It is stored in the parent's single table, joined through a non-nullable column,
 * and persist and remove cascade to the agent. Every read and write of the agent goes through the
 * static pcGet/pcSet helpers, which touch the field directly when no StateManager is attached and
 * otherwise let the manager see the access. The managed-field methods number the agent right after
 * the superclass's fields. The Externalizable pair streams inherited fields first, then the agent,
 * in an order both sides must keep in step.
 */
package com.elronor.collaboration.transport.x400;

import com.dalrolia.dmznode.DmzZone;
import com.dalrolia.dmznode.TerminationSecurityParams;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;

/**
 * An X.420 Subsystem configuration object.
 *
 * @see X420UserAgent
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class X420SubsystemSettings
  extends X400SubsystemSettings
  implements PersistenceCapable, Externalizable
{
  /**
   * Subsystem type.
   */
  public static final String SUBSYSTEM_TYPE = "X420";
  /**
   * X.420 User Agent.
   */
  @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
  @JoinColumn(name = "X420UserAgentOID", nullable = false)
  @Dependent(true)
  private X420UserAgent x420UserAgent;

  /**
   * Returns a reference to a newly instantiated <code>X420SubsystemSettings</code> object.
   *
   * @return A reference to a newly instantiated <code>X420SubsystemSettings</code> object.
   */
  public static X400SubsystemSettings getInstance()
  {
    // The declared return type is the base settings class, so callers get an X420 instance through
    // the general type.
    return new X420SubsystemSettings();
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o){
      return true;
    }
    if (!(o instanceof X420SubsystemSettings)){
      return false;
    }
    // Inherited settings must match before the agent is compared, and two null agents count as
    // equal.
    if (!super.equals(o)){
      return false;
    }

    X420SubsystemSettings that = (X420SubsystemSettings) o;

    //noinspection RedundantIfStatement
    if (pcGetx420UserAgent(this) != null ? !pcGetx420UserAgent(this).equals(pcGetx420UserAgent(that)) : pcGetx420UserAgent(that) != null){
      return false;
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    int result = super.hashCode();
    // Uses the same getter as equals, so equal objects hash alike; a null agent adds 0.
    result = 31 * result + (pcGetx420UserAgent(this) != null ? pcGetx420UserAgent(this).hashCode() : 0);
    return result;
  }

  @Override
  public Object copy()
  {
    Object theCopy = new X420SubsystemSettings();
    // The fresh object starts with no agent, so copyInto decides whether it gets one.
    copyInto(theCopy);
    return theCopy;
  }

  @Override
  public void copyInto(Object destination)
  {
    // A null destination is ignored. A destination that is not an X420SubsystemSettings fails with
    // ClassCastException below, after super.copyInto has already written to it.
    if (destination == null){
      return;
    }
    super.copyInto(destination);

    X420SubsystemSettings theCopy = (X420SubsystemSettings) destination;

    // The agent is copied deeply through its own copy(). When this object has no agent, the
    // destination keeps whatever agent it already had.
    if (pcGetx420UserAgent(this) != null){
      pcSetx420UserAgent(theCopy, (X420UserAgent) pcGetx420UserAgent(this).copy());
    }
  }


  /**
   * Returns the subsystem type.
   *
   * @return The type of the subsystem represented by the subsystem settings.
   */
  @Override
  public String getSubsystemType()
  {
    return SUBSYSTEM_TYPE;
  }

  /**
   * Retrieves the value of the {@link #x420UserAgent} attribute.
   *
   * @return The value of the {@link #x420UserAgent} attribute.
   */
  @Override
  public X420UserAgent getX420UserAgent()
  {
    return pcGetx420UserAgent(this);
  }

  @Override
  public X400UserAgent getUserAgent()
  {
    // Returns the same object as getX420UserAgent, typed as the base agent for callers that use
    // the general settings API.
    return pcGetx420UserAgent(this);
  }

  /**
   * Sets the X.420 User Agent attribute.
   *
   * @param x420UserAgent The new X.420 User Agent for the subsystem.
   */
  public void setUserAgent(X420UserAgent x420UserAgent)
  {
    // Goes through pcSet so that, on a managed instance, the change is reported to the
    // StateManager and not just written to the field.
    pcSetx420UserAgent(this, x420UserAgent);
  }

  @Override
  public TerminationSecurityParams getSecurityTerminationParams()
  {
    // Always null for this subsystem, so callers must handle a missing value.
    return null;
  }
  // <editor-fold defaultstate="collapsed" desc="Automated JPA Bytecode Enhancement">
  @Override
  public int pcGetEnhancementContractVersion() {
    return 2;
  }
  /**
   * Offset of this class's fields in the absolute field numbering; it is captured when the class
   * initialises and used by every switch below.
   */
  private static int pcInheritedFieldCount = X400SubsystemSettings.pcGetManagedFieldCount();
  private static String[] pcFieldNames = new String[] { "x420UserAgent" };
  private static Class[] pcFieldTypes = new Class[] { pcClassForName("com.elronor.collaboration.transport.x400.X420UserAgent") };
  private static byte[] pcFieldFlags = new byte[] { 21 };
  private static Class pcPCSuperclass = pcClassForName("com.elronor.collaboration.transport.x400.X400SubsystemSettings");
  static {
    // Runs after the static fields above are set, because it passes them to PCRegistry together
    // with a prototype instance.
    PCRegistry.register(pcClassForName("com.elronor.collaboration.transport.x400.X420SubsystemSettings"),
      pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "X420SubsystemSettings",
      new X420SubsystemSettings());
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
  /**
   * Clears inherited fields first, then the agent.
   */
  protected void pcClearFields() {
    super.pcClearFields();
    x420UserAgent = null;
  }
  /**
   * Builds a blank instance for the StateManager. It optionally clears constructor values,
   * attaches the manager, then copies the key fields out of the object id.
   */
  public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
    X420SubsystemSettings result = new X420SubsystemSettings();
      if (clear){
        result.pcClearFields();
      }
    result.pcStateManager = sm;
      result.pcCopyKeyFieldsFromObjectId(oid);
    return result;
  }

  public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
    X420SubsystemSettings result = new X420SubsystemSettings();
      if (clear){
        result.pcClearFields();
      }
    result.pcStateManager = sm;
    return result;
  }

  protected static int pcGetManagedFieldCount() {
    return 1 + X400SubsystemSettings.pcGetManagedFieldCount();
  }

  public void pcReplaceField(int fieldNumber) {
    // Converts the absolute number into a local one; for example, if the superclass manages k
    // fields, field k maps to local 0, the agent, and anything below k goes to the superclass.
    int i = fieldNumber - pcInheritedFieldCount;
    if (i < 0){
      super.pcReplaceField(fieldNumber);
      return;
    }
      switch (i){
          case 0:
              // The StateManager supplies the value and the field is assigned here; this is how
              // managed values reach the object.
              x420UserAgent = (X420UserAgent) pcStateManager.replaceObjectField(this, fieldNumber);
              return;
          default:
              // Local numbers other than 0 are not fields of this class.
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
              // Hands the current agent to the StateManager; this is the read counterpart of
              // pcReplaceField.
              pcStateManager.providedObjectField(this, fieldNumber, x420UserAgent);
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
  protected void pcCopyField(X420SubsystemSettings from, int fieldNumber) {
    int i = fieldNumber - pcInheritedFieldCount;
    if (i < 0){
      super.pcCopyField(from, fieldNumber);
      return;
    }
      switch (i){
          case 0:
              x420UserAgent = from.x420UserAgent;
              return;
          default:
              throw new IllegalArgumentException();
      }

  }

  public void pcCopyFields(Object o, int[] fieldNumbers) {
    X420SubsystemSettings other = (X420SubsystemSettings) o;
    // Both objects must share one non-null StateManager before raw field values are copied between
    // them.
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
  private static final X420UserAgent pcGetx420UserAgent(X420SubsystemSettings o) {
      // Without a StateManager, for instance on a new or unmanaged object, the field is read
      // directly.
      if (o.pcStateManager == null){
        return o.x420UserAgent;
      }
      int fieldIndex = pcInheritedFieldCount + 0;
    // Tells the manager the field is being read, so it can load or track it first; this matters
    // because the agent is fetched lazily.
    o.pcStateManager.accessingField(fieldIndex);
    return o.x420UserAgent;
  }

  private static final void pcSetx420UserAgent(X420SubsystemSettings o, X420UserAgent value) {
      if (o.pcStateManager == null){
        o.x420UserAgent = value;
        return;
      }
      // Passes the old and new values to the manager instead of assigning here, so the change is
      // tracked for persistence.
      o.pcStateManager.settingObjectField(o,
      pcInheritedFieldCount + 0,
      o.x420UserAgent, value,
      0);
  }
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // Reads must follow exactly the order writeExternal uses: unmanaged data, detached state,
    // state manager, then inherited fields and finally the agent.
    pcReadUnmanaged(in);
    pcSetDetachedState(in.readObject());
    pcReplaceStateManager((StateManager) in.readObject());
    boundToClusterHostname = (String) in.readObject();
    dmzZone = (DmzZone) in.readObject();
    forwardingEnabled = in.readBoolean();
    forwardingRules = (List) in.readObject();
    if (pcStateManager != null) {
      // After the list fields are read, an attached state manager is told so that it can proxy the
      // deserialized values.
      pcStateManager.proxyDetachedDeserialized(3); }
    id = (String) in.readObject();
    jpaId = in.readLong();
    jpaVersion = in.readInt();
    name = (String) in.readObject();
    defaultRemoteMTA = (RemoteMessageTransferAgent) in.readObject();
    externalMSP7s = (List) in.readObject();
    if (pcStateManager != null) {
      pcStateManager.proxyDetachedDeserialized(9); }
    localMessageTransferAgent = (LocalMessageTransferAgent) in.readObject();
    messageStore = (MessageStore) in.readObject();
    ositp = (OSITP) in.readObject();
    remoteMTAs = (List) in.readObject();
    if (pcStateManager != null) {
      pcStateManager.proxyDetachedDeserialized(13); }
    sysStarterPort = in.readInt();
    x420UserAgent = (X420UserAgent) in.readObject();
  }
  protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
    super.pcReadUnmanaged(in);
  }
  public void writeExternal(ObjectOutput out) throws IOException {
    pcWriteUnmanaged(out);
    // With a StateManager, writeDetached may write the whole object itself and return true, in
    // which case nothing else is written.
    if (pcStateManager != null) {
      if (pcStateManager.writeDetached(out)) {
        return;
      }
    } else {
      out.writeObject(pcGetDetachedState());
      // Writes null where a state manager would go, so readExternal restores a null one in the
      // same slot.
      out.writeObject(null);
    }
    out.writeObject(boundToClusterHostname);
    out.writeObject(dmzZone);
    out.writeBoolean(forwardingEnabled);
    out.writeObject(forwardingRules);
    out.writeObject(id);
    out.writeLong(jpaId);
    out.writeInt(jpaVersion);
    out.writeObject(name);
    out.writeObject(defaultRemoteMTA);
    out.writeObject(externalMSP7s);
    out.writeObject(localMessageTransferAgent);
    out.writeObject(messageStore);
    out.writeObject(ositp);
    out.writeObject(remoteMTAs);
    out.writeInt(sysStarterPort);
    // The agent is written last, matching the last read in readExternal.
    out.writeObject(x420UserAgent);
  }
  protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
    super.pcWriteUnmanaged(out);
  }
  // </editor-fold>
}
