/*
 * Records, on each message passing through a rule, what security its unpacked form had, and makes
 * the class persistable under OpenJPA's PersistenceCapable contract and Externalizable
 * serialization. doAction picks the receipt or request unpacked state, maps its signed and
 * encrypted flags to one of four constants and stores that under the B2BiConsumedSecurity metadata
 * key. The class declares no managed fields of its own, so every field index and serialized value
 * belongs to Action.
 */
package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.rules.MessageContext;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class ConsumedMessageSecurityAction extends Action implements PersistenceCapable, Externalizable
{
  public static final String NO_SECURITY = "nosecurity";
  public static final String SIGNED = "signed";
  public static final String ENCRYPTED = "encrypted";
  public static final String SIGNEDENCRYPTED = "signedencrypted";
  /**
   * Sets where this class's field indexes would start; with no own fields, any index at or above
   * it is rejected.
   */
  private static int pcInheritedFieldCount = Action.pcGetManagedFieldCount();
  private static String[] pcFieldNames;
  private static Class[] pcFieldTypes;
  private static byte[] pcFieldFlags = new byte[0];
  private static Class pcPCSuperclass = (ConsumedMessageSecurityAction.actionClass != null) ? ConsumedMessageSecurityAction.actionClass : (ConsumedMessageSecurityAction.actionClass = classForName("com.elronor.collaboration.rules.actions.Action"));
  protected transient boolean pcVersionInit;
  static Class actionClass;
  static Class consumedActionClass;

  /**
   * Returns the given context unchanged in a one-element array, so the action never forks or drops
   * the message.
   */
  protected MessageContext[] doAction(MessageContext mc)
    throws ActionException
  {
    MessageContext[] givenMessageContext = { mc };
    Message m = mc.getMessage();

    UnpackagedMessageState state;
    // With no unpacked state, no metadata is written.
    if ((state = getMessageState(m)) == null) {
      return givenMessageContext;
    }

    // Both flags are tested first, so a signed and encrypted message gets "signedencrypted" rather
    // than falling into the "signed" branch.
    if ((state.isSigned()) && (state.isEncrypted()))
      m.setMetadata("B2BiConsumedSecurity", "signedencrypted");
    else if (state.isSigned())
      m.setMetadata("B2BiConsumedSecurity", "signed");
    else if (state.isEncrypted())
      m.setMetadata("B2BiConsumedSecurity", "encrypted");
    else {
      m.setMetadata("B2BiConsumedSecurity", "nosecurity");
    }
    return givenMessageContext;
  }

  /**
   * Receipts and requests keep their unpacked state under different keys; a missing state yields
   * null.
   */
  private UnpackagedMessageState getMessageState(Message m) {
    if (m.isReceipt()) {
      return (UnpackagedMessageState)m.getState("UnpackagedReceipt");
    }
    return (UnpackagedMessageState)m.getState("UnpackagedRequest");
  }

  public Object copy()
  {
    ConsumedMessageSecurityAction o = new ConsumedMessageSecurityAction();
    copyInto(o);
    return o;
  }

  /**
   * A null target is ignored; with no own fields, all copying is done by Action.
   */
  public void copyInto(Object to)
  {
    if (to == null)
      return;
    super.copyInto(to);
  }
  public int pcGetEnhancementContractVersion() {
    return 2;
  }

  /**
   * Turns the checked ClassNotFoundException into an Error so it can be called from static
   * initializers.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  protected void pcClearFields()
  {
    super.pcClearFields();
  }

  /**
   * Fields are reset only when clear is true; the key fields then come from oid.
   */
  public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
    ConsumedMessageSecurityAction result = new ConsumedMessageSecurityAction();

    if (clear) {
      result.pcClearFields();
    }
    result.pcStateManager = sm;
    result.pcCopyKeyFieldsFromObjectId(oid);
    return result;
  }

  public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
    ConsumedMessageSecurityAction result = new ConsumedMessageSecurityAction();

    if (clear) {
      result.pcClearFields();
    }
    result.pcStateManager = sm;
    return result;
  }

  protected static int pcGetManagedFieldCount() {
    int i = 0;

    i += Action.pcGetManagedFieldCount();

    return i;
  }

  /**
   * Example: if Action reported 5 managed fields, index 4 gives i = -1 and goes to Action, while
   * index 5 gives i = 0 and throws.
   */
  public void pcReplaceField(int index)
  {
    int i = index - pcInheritedFieldCount;

    if (i < 0)
      super.pcReplaceField(index);
    else
      throw new IllegalArgumentException();
  }

  public void pcReplaceFields(int[] indices)
  {
    for (int i = 0; i < indices.length; ++i)
      pcReplaceField(indices[i]);
  }

  public void pcProvideField(int index)
  {
    int i = index - pcInheritedFieldCount;

    if (i < 0)
      super.pcProvideField(index);
    else
      throw new IllegalArgumentException();
  }

  public void pcProvideFields(int[] indices)
  {
    for (int i = 0; i < indices.length; ++i)
      pcProvideField(indices[i]);
  }

  protected void pcCopyField(ConsumedMessageSecurityAction c, int index)
  {
    int i = index - pcInheritedFieldCount;

    if (i < 0)
      super.pcCopyField(c, index);
    else
      throw new IllegalArgumentException();
  }

  /**
   * Both objects must share the same non-null state manager, or the copy is refused.
   */
  public void pcCopyFields(Object c, int[] indices)
  {
    ConsumedMessageSecurityAction consumedMessageSecurityAction;
    if ((consumedMessageSecurityAction = (ConsumedMessageSecurityAction)c).pcStateManager != this.pcStateManager)
      throw new IllegalArgumentException();
    if (this.pcStateManager == null) {
      throw new IllegalStateException();
    }
    for (int i = 0; i < indices.length; ++i)
      pcCopyField(consumedMessageSecurityAction, indices[i]);
  }

  public ConsumedMessageSecurityAction()
  {
    this.pcVersionInit = false;
  }

  /**
   * Registers the class with empty field metadata, Action as persistent superclass, the alias
   * "ConsumedMessageSecurityAction" and a prototype instance; pcPCSuperclass is already set
   * because its initializer comes earlier in the class.
   */
  static
  {
    pcFieldNames = new String[0];
    pcFieldTypes = new Class[0];
    pcFieldFlags = new byte[0];

    PCRegistry.register((consumedActionClass != null) ? consumedActionClass : (consumedActionClass = classForName("com.elronor.collaboration.rules.actions.ConsumedMessageSecurityAction")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ConsumedMessageSecurityAction", new ConsumedMessageSecurityAction());
  }

  /**
   * Reads in the same order writeExternal writes: unmanaged data, detached state, state manager,
   * then id, version and timestamp.
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    pcReadUnmanaged(in);
    pcSetDetachedState(in.readObject());
    pcReplaceStateManager((StateManager)in.readObject());

    this.jpaId = in.readLong();
    this.jpaVersion = in.readInt();
    this.updateTimestamp = in.readLong();
  }

  protected void pcReadUnmanaged(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    super.pcReadUnmanaged(in);
  }

  /**
   * When the state manager's writeDetached returns true, only the unmanaged data is written here;
   * with no state manager, the detached state and a null state manager come before the three
   * values.
   */
  public void writeExternal(ObjectOutput out) throws IOException
  {
    pcWriteUnmanaged(out);
    if (this.pcStateManager != null) {
      if (this.pcStateManager.writeDetached(out)) {
        return;
      }
    }
    else {
      out.writeObject(pcGetDetachedState());
      out.writeObject(null);
    }
    out.writeLong(this.jpaId);
    out.writeInt(this.jpaVersion);
    out.writeLong(this.updateTimestamp);
  }

  protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
    super.pcWriteUnmanaged(out);
  }
}
