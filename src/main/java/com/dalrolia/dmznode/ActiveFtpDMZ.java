/*
 * Persists one setting, the active external host, as a JPA entity and implements the OpenJPA
 * PersistenceCapable contract by hand, so each field read and write goes through the attached
 * StateManager when there is one. getInstance finds the row, or creates it under a cluster token
 * when none exists, and caches its datastore identity for later lookups. Managed fields are
 * addressed by index, host first and id second, offset by pcInheritedFieldCount. The replace,
 * provide, copy and accessor methods all rely on that order matching pcFieldNames and
 * pcFieldTypes.
 */
package com.dalrolia.dmznode;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

@Entity
@Table(name = "ActiveFtpDMZ")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP_BOOLEAN_RETURN_NULL",justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class ActiveFtpDMZ extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

  private static final Logger logger = Logger.getLogger(ActiveFtpDMZ.class);
  
  // this is the DB row id of the single record in the table
  @Id 
  @Column(name="OID")
  @GeneratedValue
  private long jpaId;
  
  @Column(name="ActiveExternalHost")
  private String activeExternalHost; 
  
  /**
   * Shared across threads, hence volatile; it stays null until a query finds an existing row, and
   * each getInstance call reads it first.
   */
  private static volatile DataStoreIdentity<ActiveFtpDMZ> defaultSettingId = null;

  // OpenJPA enhancement metadata
  private static int pcInheritedFieldCount;
  /**
   * Array position is the relative field index used throughout: 0 is activeExternalHost and 1 is
   * jpaId, matching the types in pcFieldTypes.
   */
  private static String[] pcFieldNames = {"activeExternalHost", "jpaId"};
  private static Class[] pcFieldTypes = {String.class, long.class};
  private static byte[] pcFieldFlags = {26, 26};
  private static Class pcPCSuperclass;
  protected transient StateManager pcStateManager;
  private transient Object pcDetachedState;

  static {
    // Registers the field metadata and a prototype instance, which OpenJPA can use to create new
    // instances through pcNewInstance.
    PCRegistry.register(ActiveFtpDMZ.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
        "ActiveFtpDMZ", new ActiveFtpDMZ());
  }

  public ActiveFtpDMZ() {
      super();
  }

  /**
   * There should be only one instance of this class in the DB.
   */
  public static ActiveFtpDMZ getInstance() {
  
    // avoid the extra database call for query
    if (defaultSettingId != null) {
      // The cached identity can point at a row that no longer exists; a null result then falls
      // through to the full query below.
      ActiveFtpDMZ afd = defaultSettingId.find(PersistenceUtil.currentEntityManager());
      if (afd != null) {
        return afd;
      }
    }
  
    EntityManager entityManager = PersistenceUtil.currentEntityManager();
    LegacyQuery<ActiveFtpDMZ> q = null;
  
    q = PersistenceUtil.createLegacyQuery(entityManager, ActiveFtpDMZ.class);
    ActiveFtpDMZ rc = q.findOnly();
    if (rc == null) {
      
      try {
        // The token keeps other creators out while it is held; the repeated query sees a row
        // created by an earlier holder, so only a still-missing row is inserted.
        TokenManager.getInstance().getToken("ActiveFtpDMZ");
    
        // repeat the query now that the token is held
        q = PersistenceUtil.createLegacyQuery(entityManager, ActiveFtpDMZ.class);
        rc = q.findOnly();
        if (rc == null) {
          rc = new ActiveFtpDMZ();
          rc.initialize();
      
          // persist through a separate entity manager
          EntityManager em = PersistenceUtil.createEntityManager();
          try {
            em.getTransaction().begin();
            em.persist(rc);
            em.getTransaction().commit();
          } finally {
            // Reached with an active transaction only when begin, persist or commit threw; the
            // rollback and close leave the extra entity manager released either way.
            if (em.getTransaction().isActive()) {
              em.getTransaction().rollback();
            }
            em.close();
          }
        
          // read back the persisted record
          q = PersistenceUtil.createLegacyQuery(entityManager, ActiveFtpDMZ.class);
          rc = q.findOnly();
        }
      } finally {
        TokenManager.getInstance().returnToken("ActiveFtpDMZ");
      }
    } else {
      // Only the found-existing path caches the identity; a row just created here is cached when a
      // later call finds it by query.
      defaultSettingId = DataStoreIdentity.getDataStoreIdentity(rc);
    }
    
    return rc;
  }
  
  public long getJpaId() {
    return pcGetjpaId(this); 
  }
  
  public void setActiveFtpDMZ(final String passedActiveFtpDmz) {
    pcSetactiveExternalHost(this, passedActiveFtpDmz);
  }
  
  public String getActiveExternalHost() {
    return pcGetactiveExternalHost(this);
  }
  
  private void initialize() {
    pcSetactiveExternalHost(this, "");
  }

  public int pcGetEnhancementContractVersion() {
    return 2;
  }

  /**
   * Resets both managed fields to their Java defaults; pcNewInstance calls it only when
   * clearFields is true.
   */
  protected void pcClearFields() {
    activeExternalHost = null;
    jpaId = 0L;
  }

  /**
   * The oid must be a LongId, since pcCopyKeyFieldsFromObjectId casts it to copy its value into
   * jpaId.
   */
  public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clearFields) {
    ActiveFtpDMZ dmz = new ActiveFtpDMZ();
    if (clearFields) {
      dmz.pcClearFields();
    }
    dmz.pcStateManager = stateManager;
    dmz.pcCopyKeyFieldsFromObjectId(oid);
    return dmz;
  }

  public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
    ActiveFtpDMZ dmz = new ActiveFtpDMZ();
    if (clearFields) {
      dmz.pcClearFields();
    }
    dmz.pcStateManager = stateManager;
    return dmz;
  }

  protected static int pcGetManagedFieldCount() {
    return 2;
  }

  /**
   * Converts the absolute index to a relative one by subtracting pcInheritedFieldCount; a negative
   * or out-of-range result throws. With that count at its default of 0, index 1 pulls a new jpaId
   * from the state manager.
   */
  public void pcReplaceField(int fieldIndex) {
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0) {
      throw new IllegalArgumentException();
    }
    switch (relativeIndex) {
      case 0:
        activeExternalHost = pcStateManager.replaceStringField(this, fieldIndex);
        return;
      case 1:
        jpaId = pcStateManager.replaceLongField(this, fieldIndex);
        return;
      default:
        throw new IllegalArgumentException();
    }
  }

  public void pcReplaceFields(int[] fieldIndices) {
    for (int i = 0; i < fieldIndices.length; i++) {
      pcReplaceField(fieldIndices[i]);
    }
  }

  /**
   * Mirrors pcReplaceField: it hands the current value of the indexed field to the state manager
   * instead of taking a new one.
   */
  public void pcProvideField(int fieldIndex) {
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0) {
      throw new IllegalArgumentException();
    }
    switch (relativeIndex) {
      case 0:
        pcStateManager.providedStringField(this, fieldIndex, activeExternalHost);
        return;
      case 1:
        pcStateManager.providedLongField(this, fieldIndex, jpaId);
        return;
      default:
        throw new IllegalArgumentException();
    }
  }

  public void pcProvideFields(int[] fieldIndices) {
    for (int i = 0; i < fieldIndices.length; i++) {
      pcProvideField(fieldIndices[i]);
    }
  }

  protected void pcCopyField(ActiveFtpDMZ dmz, int fieldIndex) {
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0) {
      throw new IllegalArgumentException();
    }
    switch (relativeIndex) {
      case 0:
        activeExternalHost = dmz.activeExternalHost;
        return;
      case 1:
        jpaId = dmz.jpaId;
        return;
      default:
        throw new IllegalArgumentException();
    }
  }

  /**
   * Both objects must share the same non-null state manager, otherwise the copy is refused before
   * any field is touched.
   */
  public void pcCopyFields(Object source, int[] fieldIndices) {
    ActiveFtpDMZ dmz = (ActiveFtpDMZ) source;
    if (dmz.pcStateManager != pcStateManager) {
      throw new IllegalArgumentException();
    }
    if (pcStateManager == null) {
      throw new IllegalStateException();
    }
    for (int i = 0; i < fieldIndices.length; i++) {
      pcCopyField(dmz, fieldIndices[i]);
    }
  }

  public Object pcGetGenericContext() {
    if (pcStateManager == null) {
      return null;
    }
    return pcStateManager.getGenericContext();
  }

  @Override
  public Object pcFetchObjectId() {
    if (pcStateManager == null) {
      return null;
    }
    return pcStateManager.fetchObjectId();
  }

  @Override
  public boolean pcIsDeleted() {
    if (pcStateManager == null) {
      return false;
    }
    return pcStateManager.isDeleted();
  }

  public boolean pcIsDirty() {
    if (pcStateManager == null) {
      return false;
    }
    StateManager stateManager = pcStateManager;
    // The dirty check is run before asking isDirty, so the answer accounts for any field change it
    // detects.
    RedefinitionHelper.dirtyCheck(stateManager);
    return stateManager.isDirty();
  }

  public boolean pcIsNew() {
    if (pcStateManager == null) {
      return false;
    }
    return pcStateManager.isNew();
  }

  public boolean pcIsPersistent() {
    if (pcStateManager == null) {
      return false;
    }
    return pcStateManager.isPersistent();
  }

  public boolean pcIsTransactional() {
    if (pcStateManager == null) {
      return false;
    }
    return pcStateManager.isTransactional();
  }

  public boolean pcSerializing() {
    if (pcStateManager == null) {
      return false;
    }
    return pcStateManager.serializing();
  }

  public void pcDirty(String fieldName) {
    if (pcStateManager == null) {
      return;
    }
    pcStateManager.dirty(fieldName);
  }

  @Override
  public StateManager pcGetStateManager() {
    return pcStateManager;
  }

  public Object pcGetVersion() {
    if (pcStateManager == null) {
      return null;
    }
    return pcStateManager.getVersion();
  }

  /**
   * When a manager is already attached, the current one decides what replaces it and its return
   * value is stored; otherwise the new manager is taken directly.
   */
  public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException {
    if (pcStateManager != null) {
      pcStateManager = pcStateManager.replaceStateManager(stateManager);
      return;
    }
    pcStateManager = stateManager;
  }

  public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid) {
    throw new InternalException();
  }

  public void pcCopyKeyFieldsToObjectId(Object oid) {
    throw new InternalException();
  }

  /**
   * Stores the id through the consumer at absolute index 1 plus the inherited count, which is
   * jpaId's slot.
   */
  public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid) {
    LongId id = (LongId) oid;
    consumer.storeLongField(1 + pcInheritedFieldCount, id.getId());
  }

  public void pcCopyKeyFieldsFromObjectId(Object oid) {
    jpaId = ((LongId) oid).getId();
  }

  public Object pcNewObjectIdInstance(Object oid) {
    // Builds the id from its string form; a non-String oid fails the cast.
    return new LongId(ActiveFtpDMZ.class, (String) oid);
  }

  public Object pcNewObjectIdInstance() {
    return new LongId(ActiveFtpDMZ.class, jpaId);
  }

  /**
   * Without a state manager the raw field is returned; with one, accessingField is called first so
   * the manager can load the field before it is read.
   */
  private static final String pcGetactiveExternalHost(ActiveFtpDMZ dmz) {
    if (dmz.pcStateManager == null) {
      return dmz.activeExternalHost;
    }
    int fieldIndex = pcInheritedFieldCount + 0;
    dmz.pcStateManager.accessingField(fieldIndex);
    return dmz.activeExternalHost;
  }

  /**
   * With a state manager attached, the change is passed as old and new values to
   * settingStringField rather than written directly, so the manager can record the field as
   * changed.
   */
  private static final void pcSetactiveExternalHost(ActiveFtpDMZ dmz, String activeExternalHost) {
    if (dmz.pcStateManager == null) {
      dmz.activeExternalHost = activeExternalHost;
      return;
    }
    dmz.pcStateManager.settingStringField(dmz, pcInheritedFieldCount + 0, dmz.activeExternalHost,
        activeExternalHost, 0);
  }

  private static final long pcGetjpaId(ActiveFtpDMZ dmz) {
    if (dmz.pcStateManager == null) {
      return dmz.jpaId;
    }
    int fieldIndex = pcInheritedFieldCount + 1;
    dmz.pcStateManager.accessingField(fieldIndex);
    return dmz.jpaId;
  }

  private static final void pcSetjpaId(ActiveFtpDMZ dmz, long jpaId) {
    if (dmz.pcStateManager == null) {
      dmz.jpaId = jpaId;
      return;
    }
    dmz.pcStateManager.settingLongField(dmz, pcInheritedFieldCount + 1, dmz.jpaId, jpaId, 0);
  }

  /**
   * Decides in order: the state manager's answer, then detached state other than the DESERIALIZED
   * marker, then a non-zero id. For a new, unmanaged instance with jpaId 0 and no detached state,
   * every test fails and null is returned, meaning undetermined, because
   * pcisDetachedStateDefinitive is false.
   */
  public Boolean pcIsDetached() {
    if (pcStateManager != null) {
      if (pcStateManager.isDetached()) {
        return Boolean.TRUE;
      }
      return Boolean.FALSE;
    }
    if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
      return Boolean.TRUE;
    }
    if (jpaId != 0L) {
      return Boolean.TRUE;
    }
    if (!pcisDetachedStateDefinitive()) {
      return null;
    }
    return Boolean.FALSE;
  }

  private boolean pcisDetachedStateDefinitive() {
    return false;
  }

  public Object pcGetDetachedState() {
    return pcDetachedState;
  }

  public void pcSetDetachedState(Object pcDetachedState) {
    this.pcDetachedState = pcDetachedState;
  }

  @Override
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    // Reads the unmanaged part, detached state, state manager, host and id, in the same order that
    // writeExternal writes them when no manager is attached.
    pcReadUnmanaged(input);
    pcSetDetachedState(input.readObject());
    pcReplaceStateManager((StateManager) input.readObject());
    activeExternalHost = (String) input.readObject();
    jpaId = input.readLong();
  }

  protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {}

  @Override
  public void writeExternal(ObjectOutput output) throws IOException {
    pcWriteUnmanaged(output);
    // When writeDetached returns true it has written the object itself and nothing more is added;
    // with no manager, the detached state and a null state manager are written ahead of the field
    // values.
    if (pcStateManager != null) {
      if (pcStateManager.writeDetached(output)) {
        return;
      }
    } else {
      output.writeObject(pcGetDetachedState());
      output.writeObject(null);
    }
    output.writeObject(activeExternalHost);
    output.writeLong(jpaId);
  }

  protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {}
}
