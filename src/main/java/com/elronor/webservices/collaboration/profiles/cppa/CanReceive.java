package com.elronor.webservices.collaboration.profiles.cppa;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.PersistentMap;
import org.apache.openjpa.persistence.jdbc.ContainerTable;
import org.apache.openjpa.persistence.jdbc.ElementJoinColumn;
import org.apache.openjpa.persistence.jdbc.KeyColumn;
import org.apache.openjpa.persistence.jdbc.XJoinColumn;

/**
 * A CanReceive of a CPA service binding: the action this party receives, with the CanSends nested
 * under it, keyed by action name. Written in OpenJPA enhanced form.
 */
@Entity
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD" },
    justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class CanReceive extends AbstractCanAction implements PersistenceCapable, Externalizable {

  @ElementJoinColumn(name = "CanSendOID")
  @KeyColumn(name = "MsgAction")
  @ContainerTable(name = "CanReceiveCanSends",
      joinColumns = { @XJoinColumn(name = "CanReceiveOID") })
  @PersistentMap(elementType = CanSend.class, keyType = String.class,
      keyCascade = CascadeType.PERSIST, elementCascade = CascadeType.PERSIST,
      fetch = FetchType.LAZY)
  @ElementDependent(true)
  private Map canSends;

  // Field indexes below this count belong to AbstractCanAction; canSends is the next one.
  private static int pcInheritedFieldCount = AbstractCanAction.pcGetManagedFieldCount();
  private static String[] pcFieldNames = { "canSends" };
  private static Class<?>[] pcFieldTypes = { Map.class };
  private static byte[] pcFieldFlags = { 5 };
  private static Class<?> pcPCSuperclass = AbstractCanAction.class;

  static {
    PCRegistry.register(CanReceive.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
        "CanReceive", new CanReceive());
  }

  public CanReceive() {
    super();
  }

  public CanReceive(CpaObjectRepository repository,
      com.elronor.webservices.collaboration.profiles.cppa.v20b.CanReceive canReceive) throws CpaException {
    super(repository, canReceive);
    for (Iterator it = canReceive.getCanSends().iterator(); it.hasNext();) {
      addCanSend(new CanSend(repository,
          (com.elronor.webservices.collaboration.profiles.cppa.v20b.CanSend) it.next()));
    }
  }

  /**
   * Called by the AbstractCanAction constructor, before this class's field initializers run.
   */
  protected void init() {
    canSends = new HashMap();
  }

  public Collection getCanSends() {
    return Collections.unmodifiableCollection(pcGetcanSends(this).values());
  }

  public CanSend getCanSend(String action) {
    return (CanSend) pcGetcanSends(this).get(action);
  }

  /**
   * Keyed by the action of the nested action's own binding; an entry with the same action is
   * replaced.
   */
  public void addCanSend(CanSend canSend) {
    pcGetcanSends(this).put(canSend.getThisPartyActionBinding().getAction(), canSend);
  }

  private static final Map pcGetcanSends(CanReceive myObject) {
    if (myObject.pcStateManager == null) {
      return myObject.canSends;
    }
    myObject.pcStateManager.accessingField(pcInheritedFieldCount + 0);
    return myObject.canSends;
  }

  public int pcGetEnhancementContractVersion() {
    return 2;
  }

  protected void pcClearFields() {
    super.pcClearFields();
    canSends = null;
  }

  public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
    CanReceive instance = new CanReceive();
    if (clearFields) {
      instance.pcClearFields();
    }
    instance.pcStateManager = stateManager;
    instance.pcCopyKeyFieldsFromObjectId(objectId);
    return instance;
  }

  public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
    CanReceive instance = new CanReceive();
    if (clearFields) {
      instance.pcClearFields();
    }
    instance.pcStateManager = stateManager;
    return instance;
  }

  protected static int pcGetManagedFieldCount() {
    return 1 + AbstractCanAction.pcGetManagedFieldCount();
  }

  public void pcReplaceField(int fieldIndex) {
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0) {
      super.pcReplaceField(fieldIndex);
      return;
    }
    if (relativeIndex == 0) {
      canSends = (Map) pcStateManager.replaceObjectField(this, fieldIndex);
      return;
    }
    throw new IllegalArgumentException();
  }

  public void pcReplaceFields(int[] fieldIndices) {
    for (int i = 0; i < fieldIndices.length; i++) {
      pcReplaceField(fieldIndices[i]);
    }
  }

  public void pcProvideField(int fieldIndex) {
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0) {
      super.pcProvideField(fieldIndex);
      return;
    }
    if (relativeIndex == 0) {
      pcStateManager.providedObjectField(this, fieldIndex, canSends);
      return;
    }
    throw new IllegalArgumentException();
  }

  public void pcProvideFields(int[] fieldIndices) {
    for (int i = 0; i < fieldIndices.length; i++) {
      pcProvideField(fieldIndices[i]);
    }
  }

  protected void pcCopyField(CanReceive source, int fieldIndex) {
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0) {
      super.pcCopyField(source, fieldIndex);
      return;
    }
    if (relativeIndex == 0) {
      canSends = source.canSends;
      return;
    }
    throw new IllegalArgumentException();
  }

  public void pcCopyFields(Object source, int[] fieldIndices) {
    CanReceive action = (CanReceive) source;
    if (action.pcStateManager != pcStateManager) {
      throw new IllegalArgumentException();
    }
    if (pcStateManager == null) {
      throw new IllegalStateException();
    }
    for (int i = 0; i < fieldIndices.length; i++) {
      pcCopyField(action, fieldIndices[i]);
    }
  }

  /**
   * Mirrors writeExternal: the AbstractCanAction fields in their order, then canSends.
   */
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    pcReadUnmanaged(input);
    pcSetDetachedState(input.readObject());
    pcReplaceStateManager((StateManager) input.readObject());
    jpaId = input.readLong();
    jpaVersion = input.readInt();
    otherPartyActionBinding = (ThisPartyActionBinding) input.readObject();
    thisPartyActionBinding = (ThisPartyActionBinding) input.readObject();
    canSends = (Map) input.readObject();
  }

  public void writeExternal(ObjectOutput output) throws IOException {
    pcWriteUnmanaged(output);
    if (pcStateManager != null) {
      if (pcStateManager.writeDetached(output)) {
        return;
      }
    } else {
      output.writeObject(pcGetDetachedState());
      output.writeObject(null);
    }
    output.writeLong(jpaId);
    output.writeInt(jpaVersion);
    output.writeObject(otherPartyActionBinding);
    output.writeObject(thisPartyActionBinding);
    output.writeObject(canSends);
  }
}
