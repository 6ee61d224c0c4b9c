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
 * A CanSend of a CPA service binding: the action this party sends, with the CanReceives nested
 * under it, keyed by action name. Written in OpenJPA enhanced form.
 */
@Entity
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD" },
    justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class CanSend extends AbstractCanAction implements PersistenceCapable, Externalizable {

  @ElementJoinColumn(name = "CanReceiveOID")
  @KeyColumn(name = "MsgAction")
  @ContainerTable(name = "CanSendCanReceives",
      joinColumns = { @XJoinColumn(name = "CanSendOID") })
  @PersistentMap(elementType = CanReceive.class, keyType = String.class,
      keyCascade = CascadeType.PERSIST, elementCascade = CascadeType.PERSIST,
      fetch = FetchType.LAZY)
  @ElementDependent(true)
  private Map canReceives;

  // Field indexes below this count belong to AbstractCanAction; canReceives is the next one.
  private static int pcInheritedFieldCount = AbstractCanAction.pcGetManagedFieldCount();
  private static String[] pcFieldNames = { "canReceives" };
  private static Class<?>[] pcFieldTypes = { Map.class };
  private static byte[] pcFieldFlags = { 5 };
  private static Class<?> pcPCSuperclass = AbstractCanAction.class;

  static {
    PCRegistry.register(CanSend.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
        "CanSend", new CanSend());
  }

  public CanSend() {
    super();
  }

  public CanSend(CpaObjectRepository repository,
      com.elronor.webservices.collaboration.profiles.cppa.v20b.CanSend canSend) throws CpaException {
    super(repository, canSend);
    for (Iterator it = canSend.getCanReceives().iterator(); it.hasNext();) {
      addCanReceive(new CanReceive(repository,
          (com.elronor.webservices.collaboration.profiles.cppa.v20b.CanReceive) it.next()));
    }
  }

  /**
   * Called by the AbstractCanAction constructor, before this class's field initializers run.
   */
  protected void init() {
    canReceives = new HashMap();
  }

  public Collection getCanReceives() {
    return Collections.unmodifiableCollection(pcGetcanReceives(this).values());
  }

  public CanReceive getCanReceive(String action) {
    return (CanReceive) pcGetcanReceives(this).get(action);
  }

  /**
   * Keyed by the action of the nested action's own binding; an entry with the same action is
   * replaced.
   */
  public void addCanReceive(CanReceive canReceive) {
    pcGetcanReceives(this).put(canReceive.getThisPartyActionBinding().getAction(), canReceive);
  }

  private static final Map pcGetcanReceives(CanSend myObject) {
    if (myObject.pcStateManager == null) {
      return myObject.canReceives;
    }
    myObject.pcStateManager.accessingField(pcInheritedFieldCount + 0);
    return myObject.canReceives;
  }

  public int pcGetEnhancementContractVersion() {
    return 2;
  }

  protected void pcClearFields() {
    super.pcClearFields();
    canReceives = null;
  }

  public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
    CanSend instance = new CanSend();
    if (clearFields) {
      instance.pcClearFields();
    }
    instance.pcStateManager = stateManager;
    instance.pcCopyKeyFieldsFromObjectId(objectId);
    return instance;
  }

  public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
    CanSend instance = new CanSend();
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
      canReceives = (Map) pcStateManager.replaceObjectField(this, fieldIndex);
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
      pcStateManager.providedObjectField(this, fieldIndex, canReceives);
      return;
    }
    throw new IllegalArgumentException();
  }

  public void pcProvideFields(int[] fieldIndices) {
    for (int i = 0; i < fieldIndices.length; i++) {
      pcProvideField(fieldIndices[i]);
    }
  }

  protected void pcCopyField(CanSend source, int fieldIndex) {
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0) {
      super.pcCopyField(source, fieldIndex);
      return;
    }
    if (relativeIndex == 0) {
      canReceives = source.canReceives;
      return;
    }
    throw new IllegalArgumentException();
  }

  public void pcCopyFields(Object source, int[] fieldIndices) {
    CanSend action = (CanSend) source;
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
   * Mirrors writeExternal: the AbstractCanAction fields in their order, then canReceives.
   */
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    pcReadUnmanaged(input);
    pcSetDetachedState(input.readObject());
    pcReplaceStateManager((StateManager) input.readObject());
    jpaId = input.readLong();
    jpaVersion = input.readInt();
    otherPartyActionBinding = (ThisPartyActionBinding) input.readObject();
    thisPartyActionBinding = (ThisPartyActionBinding) input.readObject();
    canReceives = (Map) input.readObject();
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
    output.writeObject(canReceives);
  }
}
