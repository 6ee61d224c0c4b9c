/*
 * Builds a persisted CanReceive from the v20b profile object and keeps the CanSends nested under
 * it in a map keyed by action name. Each nested CanSend builds its own CanReceives in turn, so the
 * two classes recurse down the whole source tree.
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
 * A CanReceive of a CPA service binding: the action this party receives, with the CanSends nested
 * under it, keyed by action name.
 */
@Entity
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD" },
    justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class CanReceive extends AbstractCanAction implements Externalizable {

  // Stored in the CanReceiveCanSends table with the action name as key. Elements are persisted
  // with this entity, loaded lazily and marked dependent.
  @ElementJoinColumn(name = "CanSendOID")
  @KeyColumn(name = "MsgAction")
  @ContainerTable(name = "CanReceiveCanSends",
      joinColumns = { @XJoinColumn(name = "CanReceiveOID") })
  @PersistentMap(elementType = CanSend.class, keyType = String.class,
      keyCascade = CascadeType.PERSIST, elementCascade = CascadeType.PERSIST,
      fetch = FetchType.LAZY)
  @ElementDependent(true)
  private Map canSends;

  public CanReceive() {
    super();
  }

  public CanReceive(CpaObjectRepository repository,
      com.elronor.webservices.collaboration.profiles.cppa.v20b.CanReceive canReceive) throws CpaException {
    super(repository, canReceive);
    // Each source CanSend becomes a new CanSend built with the same repository; when two share an
    // action, only the later one is kept.
    for (Iterator it = canReceive.getCanSends().iterator(); it.hasNext();) {
      addCanSend(new CanSend(repository,
          (com.elronor.webservices.collaboration.profiles.cppa.v20b.CanSend) it.next()));
    }
  }

  /**
   * Called by the AbstractCanAction constructor, before this class's field initializers run.
   */
  protected void init() {
    // canSends has no initializer; one added to it would run after this call and replace the map
    // made here.
    canSends = new HashMap();
  }

  public Collection getCanSends() {
    // A read-only view of the map's values, so new entries must go through addCanSend.
    return Collections.unmodifiableCollection(this.canSends.values());
  }

  public CanSend getCanSend(String action) {
    return (CanSend) this.canSends.get(action);
  }

  /**
   * Keyed by the action of the nested action's own binding; an entry with the same action is
   * replaced.
   */
  public void addCanSend(CanSend canSend) {
    // The key comes from the nested CanSend's own binding, so that binding must be set before this
    // call.
    this.canSends.put(canSend.getThisPartyActionBinding().getAction(), canSend);
  }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        // Replaces the map made by init with the one read from the stream.
        canSends = (Map) input.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(canSends);
    }
}
