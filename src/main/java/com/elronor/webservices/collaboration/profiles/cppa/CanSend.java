/*
 * Builds a persisted CanSend from the v20b profile object and keeps the CanReceives nested under
 * it in a map keyed by action name. Each nested CanReceive builds its own CanSends in turn, so
 * construction recurses through CanReceive until the source tree has no more nested actions.
 */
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

import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.PersistentMap;
import org.apache.openjpa.persistence.jdbc.ContainerTable;
import org.apache.openjpa.persistence.jdbc.ElementJoinColumn;
import org.apache.openjpa.persistence.jdbc.KeyColumn;
import org.apache.openjpa.persistence.jdbc.XJoinColumn;

/**
 * A CanSend of a CPA service binding: the action this party sends, with the CanReceives nested
 * under it, keyed by action name.
 */
@Entity
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD" },
    justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class CanSend extends AbstractCanAction implements Externalizable {

  // Stored in the CanSendCanReceives table with the action name as key. Elements are persisted
  // with this entity, loaded lazily and marked dependent.
  @ElementJoinColumn(name = "CanReceiveOID")
  @KeyColumn(name = "MsgAction")
  @ContainerTable(name = "CanSendCanReceives",
      joinColumns = { @XJoinColumn(name = "CanSendOID") })
  @PersistentMap(elementType = CanReceive.class, keyType = String.class,
      keyCascade = CascadeType.PERSIST, elementCascade = CascadeType.PERSIST,
      fetch = FetchType.LAZY)
  @ElementDependent(true)
  private Map canReceives;

  public CanSend() {
    super();
  }

  public CanSend(CpaObjectRepository repository,
      com.elronor.webservices.collaboration.profiles.cppa.v20b.CanSend canSend) throws CpaException {
    super(repository, canSend);
    for (Iterator it = canSend.getCanReceives().iterator(); it.hasNext();) {
      // Each source CanReceive becomes a new CanReceive built with the same repository; two with
      // the same action leave only the later one.
      addCanReceive(new CanReceive(repository,
          (com.elronor.webservices.collaboration.profiles.cppa.v20b.CanReceive) it.next()));
    }
  }

  /**
   * Called by the AbstractCanAction constructor, before this class's field initializers run.
   */
  protected void init() {
    // canReceives has no initializer; one added to it would run after this call and replace the
    // map made here.
    canReceives = new HashMap();
  }

  public Collection getCanReceives() {
    // Callers get a read-only view of the values, so adding must go through addCanReceive.
    return Collections.unmodifiableCollection(this.canReceives.values());
  }

  public CanReceive getCanReceive(String action) {
    return (CanReceive) this.canReceives.get(action);
  }

  /**
   * Keyed by the action of the nested action's own binding; an entry with the same action is
   * replaced.
   */
  public void addCanReceive(CanReceive canReceive) {
    // The key comes from the nested CanReceive's own binding, which must be set before this call.
    this.canReceives.put(canReceive.getThisPartyActionBinding().getAction(), canReceive);
  }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        // The map read here replaces the one made by init, after the superclass data, in the order
        // writeExternal writes them.
        canReceives = (Map) input.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(canReceives);
    }
}
