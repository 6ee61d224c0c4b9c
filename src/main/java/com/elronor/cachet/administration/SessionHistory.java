package com.elronor.cachet.administration;

import com.elronor.cachet.util.Finder;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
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
 * SessionHistory encapsulates a successful user authentication.  Failed
 * attempts are tracked with FailedSessionHistory objects.  Methods are
 * available through this class to search and purge the history records.
 */
@Entity
@Table(name = "SessionHistory")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(justification = "these findbugs are in the OpenJPA code, not fixable from our code.", value = {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"})
public class SessionHistory implements PersistenceCapable {


  /**
   * @return long the OID primary key of this record.  The entity manager uses this
   * key for persistence.
   */
  public long getJpaId() {
    // Goes through the accessor so that a managed instance reports the read to its state manager.
    return pcGetjpaId(this);
  }

  /**
   * For the J2EE entity manager.
   * 
   * @return the jpa version
   */
  public int getJpaVersion() {
    return pcGetjpaVersion(this);
  }

  @Id
  @Column(name = "OID")
  @GeneratedValue
  private long jpaId;

  @Version
  @Column(name = "JdoVersion")
  private int jpaVersion;

  @Column(name = "attemptTimestamp")
  private long attemptTimestamp;

  @ManyToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
  @JoinColumn(name = "userOID")
  private User user;


  /**
   * @return the user this history belongs to
   */
  public User getUser() {
    return pcGetuser(this);
  }


  /**
   * Associate a user with this history.
   * 
   * @param user
   */
  public void setUser(final User user) {
    pcSetuser(this, user);
  }


  /**
   * Default constructor for the persistence provider.
   */
  public SessionHistory() {
  }


  /**
   * Creates a new SessionHistory for the given user and timestamp.
   * 
   * @param user
   * @param timestamp
   */
  public SessionHistory(final User user, long timestamp) {
    // Direct field writes are fine here because a newly constructed instance has no state manager
    // yet.
    this.user = user;
    this.attemptTimestamp = timestamp;
  }


  /**
   * @param timestamp the time of the authentication attempt
   */
  public void setAttemptTimestamp(final long timestamp) {
    pcSetattemptTimestamp(this, timestamp);
  }


  /**
   * @return long the time of the authentication attempt
   */
  public long getAttemptTimestamp() {
    return pcGetattemptTimestamp(this);
  }


  /**
   * Purges the session history records for the given user based on the
   * supplied criteria.
   * 
   * @param userId User to purge old Session History for
   * @param type
   *          The type of session history to purge: 0 for successful sessions,
   *          1 for failed sessions, 2 for both
   * @param numberToKeep
   *          The number of days to keep session history
   * @param maxNumberToKeep
   *          The maximum number of session history records to keep
   * @return int The number of records that were deleted, or 0 if no records were
   *         deleted
   */
  public static int purgeSessionHistory(String userId, int type, int numberToKeep, int maxNumberToKeep) {
    int countPurged = 0;
    long purgeTime = 0;

    // Calculate what the oldest time allowed for
    // the session history is.
    if (numberToKeep != 0) {
      // The cast to long must come before the multiplication. In int arithmetic anything over 24
      // days overflows, since 25 days is 2,160,000,000 ms and that exceeds Integer.MAX_VALUE. For
      // example, 30 days is 30 * 86,400,000 = 2,592,000,000 ms subtracted from now. A zero keeps
      // purgeTime at 0, meaning no age limit.
      purgeTime = System.currentTimeMillis() - (long) numberToKeep * 24 * 60 * 60 * 1000;
    }

    // Purge the regular session history first
    if (type == 0 || type == 2) {
    {
      EntityManager dsm = null;
      LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),
        SessionHistory.class);
      // With a null userId no user filter is added, so records of every user are considered.
      User user = userId == null ? null : Finder.findUser(userId);
      if (user != null) {
        query.appendEQ("user", user);
      }
      query.appendAscendingOrder("attemptTimestamp");
      // An unknown user id has no session history.
      final List result = (userId != null && user == null) ? new ArrayList() : query.execute();

      for (int i = 0; i < result.size(); i++) {
        boolean purgeThisRecord = false;
        SessionHistory sh = (SessionHistory) result.get(i);

        // Both limits zero means every matching record is removed. If numberToKeep is 0 and
        // maxNumberToKeep is negative, neither branch marks anything and nothing is removed.
        if (purgeTime == 0 && maxNumberToKeep == 0) {
          // No time or max count was specified... purge everything
          purgeThisRecord = true;
        } else {
          if (purgeTime != 0) {
            // We have a time limit specified and this record is older
            // than the time so get rid of it
            if (sh.getAttemptTimestamp() < purgeTime) {
              purgeThisRecord = true;
            }
          }
          if (maxNumberToKeep > 0) {
            // We have a max count and this record is beyond it
            if (i >= maxNumberToKeep) {
              purgeThisRecord = true;
            }
          }
        }

        if (purgeThisRecord) {
          // A transaction is opened only once the first record is marked. When nothing qualifies,
          // no transaction is begun or committed.
          if (dsm == null) {
            dsm = PersistenceUtil.currentEntityManager();
            dsm.getTransaction().begin();
          }
          dsm.remove(sh);
          ++countPurged;
        }
      }
      if (dsm != null) {
    	  dsm.getTransaction().commit();
      }
    }
    }

    if (type == 1 || type == 2) {
      EntityManager dsm = null;
      LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),
        FailedSessionHistory.class);
      if (userId != null) {
        User user = Finder.findUser(userId);
        if (user != null) {
          query.appendEQ("user", user);
        } else {
          query.appendEQ("failedUserId", userId);
        }
      }
      query.appendAscendingOrder("attemptTimestamp");
      final List result = query.execute();

      for (int i = 0; i < result.size(); i++) {
        boolean purgeThisRecord = false;
        FailedSessionHistory fsh = (FailedSessionHistory) result.get(i);

        if (purgeTime == 0 && maxNumberToKeep == 0) {
          // No time or max count was specified... purge everything
          purgeThisRecord = true;
        } else {
          if (purgeTime != 0) {
            // We have a time limit specified and this record is older
            // than the time so get rid of it
            if (fsh.getAttemptTimestamp() < purgeTime) {
              purgeThisRecord = true;
            }
          }

          if (maxNumberToKeep > 0) {
            // We have a max count and this record is beyond it
            if (i >= maxNumberToKeep) {
              purgeThisRecord = true;
            }
          }
        }

        if (purgeThisRecord) {
          if (dsm == null) {
            dsm = PersistenceUtil.currentEntityManager();
            dsm.getTransaction().begin();
          }
          dsm.remove(fsh);
          ++countPurged;
        }
      }

      if (dsm != null) {
        dsm.getTransaction().commit();
      }
    }

    return countPurged;
  }

  /**
   * Returns a list of session histories, newest first.
   * 
   * @param authPrincipalName
   *          User to get session history for
   * @param sHistType
   *          The type of session history to display: 0 for successful sessions,
   *          1 for failed sessions, 2 for both
   * @param showType
   *          0 to show all entries, 1 to show only the most recent entry,
   *          2 to show only the successful entry before the most recent one
   * 
   * @return List A list of strings representing session history.
   */
  public static List<String> getSessionHistory(String authPrincipalName, int sHistType, int showType) {
    List<String> sHistReturnList = new ArrayList<String>();
    // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
    // pattern uses a 12-hour clock with an AM/PM marker.
    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");

    boolean showOldest = (showType == 2);
    boolean showYoungest = (showType == 1);

    // With sHistType 2 the successful entries come first, newest first, followed by the failed
    // ones. The two lists are not merged by time.
    if (sHistType == 0 || sHistType == 2) {
      LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),
        SessionHistory.class);
      User user = authPrincipalName == null ? null : Finder.findUser(authPrincipalName);
      if (user != null) {
        query.appendEQ("user", user);
      }

      query.appendDescendingOrder("attemptTimestamp");

      // An unknown user has no session history.
      List result = (authPrincipalName != null && user == null) ? new ArrayList() : query.execute();

      for (int i = 0; i < result.size(); i++) {
        // Skip the most recent entry when showType is 2
        if (showOldest && i == 0) {
          continue;
        }
        SessionHistory sh = (SessionHistory) result.get(i);
        sHistReturnList.add(sdf.format(new Date(sh.getAttemptTimestamp())));
        // If we are going to show only one entry then we are
        // done after the 1st entry added
        if (showYoungest || showOldest) {
          break;
        }
      }
    }

    // showType 2 affects only successful entries here. Failed entries are all listed unless
    // showType is 1.
    if (sHistType == 1 || sHistType == 2) {
      LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),
        FailedSessionHistory.class);
      if (authPrincipalName != null) {
        User user = Finder.findUser(authPrincipalName);
        if (user != null) {
          query.appendEQ("user", user);
        } else {
          query.appendEQ("failedUserId", authPrincipalName);
        }
      }
      query.appendDescendingOrder("attemptTimestamp");

      List result = query.execute();

      Iterator it = result.iterator();
      while (it.hasNext()) {
        FailedSessionHistory fsh = (FailedSessionHistory) it.next();

        sHistReturnList.add(sdf.format(new Date(fsh.getAttemptTimestamp())) + ", " + fsh.getFailedUserId() + ", "
          + fsh.getReason());

        // If we are going to show only the youngest then we are
        // done after the 1st iteration
        if (showYoungest) {
          break;
        }
      }
    }

    return sHistReturnList;
  }

  public int pcGetEnhancementContractVersion() {
    return 2;
  }

  // Turns the checked ClassNotFoundException into an error so this can be used inside static field
  // initializers.
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private static int pcInheritedFieldCount;
  // Positions in these parallel arrays are the field indexes used by every switch and every
  // "pcInheritedFieldCount + n" below. They are 0 attemptTimestamp, 1 jpaId, 2 jpaVersion, 3 user.
  // Reordering one of these requires changing all of them, plus the count of 4 in
  // pcGetManagedFieldCount.
  private static String[] pcFieldNames = { "attemptTimestamp", "jpaId", "jpaVersion", "user" };
  private static Class[] pcFieldTypes = { Long.TYPE, Long.TYPE, Integer.TYPE, SessionHistory.userClass != null ? SessionHistory.userClass
    : (SessionHistory.userClass = classForName("com.elronor.cachet.administration.User")) };
  private static byte[] pcFieldFlags = { 26, 26, 21, 21 };
  private static Class pcPCSuperclass;
  protected transient boolean pcVersionInit;
  protected transient StateManager pcStateManager;
  // This has no initializer, so the value stored while building pcFieldTypes is kept. An explicit
  // "= null" here would run afterwards and clear it.
  static Class userClass;
  static Class sessionHistoryClass;

  static {
    // Static initializers run in textual order, so the field tables above are already filled when
    // they are registered here. Moving this block above them would register null arrays.
    PCRegistry.register(sessionHistoryClass != null ? sessionHistoryClass
        : (sessionHistoryClass = classForName("com.elronor.cachet.administration.SessionHistory")),
      pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "SessionHistory", new SessionHistory());
  }

  protected void pcClearFields() {
    this.attemptTimestamp = 0L;
    this.jpaId = 0L;
    this.jpaVersion = 0;
    this.user = null;
  }

  public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
    // A fresh instance bound to the given state manager. Its key is taken from the object id,
    // which must be a LongId.
    SessionHistory history = new SessionHistory();
    if (clearFields) {
      history.pcClearFields();
    }

    history.pcStateManager = stateManager;
    history.pcCopyKeyFieldsFromObjectId(objectId);
    return history;
  }

  public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
    SessionHistory history = new SessionHistory();
    if (clearFields) {
      history.pcClearFields();
    }

    history.pcStateManager = stateManager;
    return history;
  }

  protected static int pcGetManagedFieldCount() {
    return 4;
  }

  public void pcReplaceField(int fieldIndex) {
    // Indexes are absolute. Subtracting the inherited count gives this class's own position, and
    // anything outside 0 to 3 is rejected.
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0) {
      throw new IllegalArgumentException();
    } else {
      switch (relativeIndex) {
      case 0:
        this.attemptTimestamp = this.pcStateManager.replaceLongField(this, fieldIndex);
        return;
      case 1:
        this.jpaId = this.pcStateManager.replaceLongField(this, fieldIndex);
        return;
      case 2:
        this.jpaVersion = this.pcStateManager.replaceIntField(this, fieldIndex);
        // Marks that a version has been loaded, so pcIsDetached can report a detached state even
        // when the version is still 0.
        this.pcVersionInit = true;
        return;
      case 3:
        this.user = (User) this.pcStateManager.replaceObjectField(this, fieldIndex);
        return;
      default:
        throw new IllegalArgumentException();
      }
    }
  }

  public void pcReplaceFields(int[] fieldIndices) {
    for (int i = 0; i < fieldIndices.length; ++i) {
      this.pcReplaceField(fieldIndices[i]);
    }

  }

  public void pcProvideField(int fieldIndex) {
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0) {
      throw new IllegalArgumentException();
    } else {
      switch (relativeIndex) {
      case 0:
        this.pcStateManager.providedLongField(this, fieldIndex, this.attemptTimestamp);
        return;
      case 1:
        this.pcStateManager.providedLongField(this, fieldIndex, this.jpaId);
        return;
      case 2:
        this.pcStateManager.providedIntField(this, fieldIndex, this.jpaVersion);
        return;
      case 3:
        this.pcStateManager.providedObjectField(this, fieldIndex, this.user);
        return;
      default:
        throw new IllegalArgumentException();
      }
    }
  }

  public void pcProvideFields(int[] fieldIndices) {
    for (int i = 0; i < fieldIndices.length; ++i) {
      this.pcProvideField(fieldIndices[i]);
    }

  }

  protected void pcCopyField(SessionHistory source, int fieldIndex) {
    int relativeIndex = fieldIndex - pcInheritedFieldCount;
    if (relativeIndex < 0) {
      throw new IllegalArgumentException();
    } else {
      switch (relativeIndex) {
      case 0:
        this.attemptTimestamp = source.attemptTimestamp;
        return;
      case 1:
        this.jpaId = source.jpaId;
        return;
      case 2:
        this.jpaVersion = source.jpaVersion;
        return;
      case 3:
        this.user = source.user;
        return;
      default:
        throw new IllegalArgumentException();
      }
    }
  }

  public void pcCopyFields(Object sourceObject, int[] fieldIndices) {
    SessionHistory source = (SessionHistory) sourceObject;
    // Copying is allowed only between instances that share the same non-null state manager.
    if (source.pcStateManager != this.pcStateManager) {
      throw new IllegalArgumentException();
    } else if (this.pcStateManager == null) {
      throw new IllegalStateException();
    } else {
      for (int i = 0; i < fieldIndices.length; ++i) {
        this.pcCopyField(source, fieldIndices[i]);
      }

    }
  }

  public Object pcGetGenericContext() {
    return this.pcStateManager == null ? null : this.pcStateManager.getGenericContext();
  }

  public Object pcFetchObjectId() {
    return this.pcStateManager == null ? null : this.pcStateManager.fetchObjectId();
  }

  public boolean pcIsDeleted() {
    return this.pcStateManager == null ? false : this.pcStateManager.isDeleted();
  }

  public boolean pcIsDirty() {
    if (this.pcStateManager == null) {
      return false;
    } else {
      StateManager stateManager = this.pcStateManager;
      // The dirty check runs before isDirty is read.
      RedefinitionHelper.dirtyCheck(stateManager);
      return stateManager.isDirty();
    }
  }

  public boolean pcIsNew() {
    return this.pcStateManager == null ? false : this.pcStateManager.isNew();
  }

  public boolean pcIsPersistent() {
    return this.pcStateManager == null ? false : this.pcStateManager.isPersistent();
  }

  public boolean pcIsTransactional() {
    return this.pcStateManager == null ? false : this.pcStateManager.isTransactional();
  }

  public boolean pcSerializing() {
    return this.pcStateManager == null ? false : this.pcStateManager.serializing();
  }

  public void pcDirty(String fieldName) {
    if (this.pcStateManager != null) {
      this.pcStateManager.dirty(fieldName);
    }

  }

  public StateManager pcGetStateManager() {
    return this.pcStateManager;
  }

  public Object pcGetVersion() {
    // Without a state manager the version field is boxed directly.
    return this.pcStateManager == null ? new Integer(this.jpaVersion) : this.pcStateManager.getVersion();
  }

  // An existing state manager decides what replaces it. Otherwise the new one is taken as given.
  public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException {
    if (this.pcStateManager != null) {
      this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
    } else {
      this.pcStateManager = stateManager;
    }

  }

  public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) {
    throw new InternalException();
  }

  public void pcCopyKeyFieldsToObjectId(Object objectId) {
    throw new InternalException();
  }

  public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId) {
    LongId id = (LongId) objectId;
    // Index pcInheritedFieldCount + 1 is jpaId, the only key field.
    consumer.storeLongField(pcInheritedFieldCount + 1, id.getId());
  }

  public void pcCopyKeyFieldsFromObjectId(Object objectId) {
    LongId id = (LongId) objectId;
    this.jpaId = id.getId();
  }

  public Object pcNewObjectIdInstance(Object key) {
    // The key is cast to String, so only string keys are accepted here.
    return new LongId(
      sessionHistoryClass != null ? sessionHistoryClass
        : (sessionHistoryClass = classForName("com.elronor.cachet.administration.SessionHistory")), (String) key);
  }

  public Object pcNewObjectIdInstance() {
    return new LongId(
      sessionHistoryClass != null ? sessionHistoryClass
        : (sessionHistoryClass = classForName("com.elronor.cachet.administration.SessionHistory")), this.jpaId);
  }

  private static final long pcGetattemptTimestamp(SessionHistory history) {
    if (history.pcStateManager == null) {
      return history.attemptTimestamp;
    } else {
      int fieldIndex = pcInheritedFieldCount + 0;
      // The state manager is told about the read before the field is returned, so an unloaded
      // value can be filled in first. This matters most for the lazily fetched user.
      history.pcStateManager.accessingField(fieldIndex);
      return history.attemptTimestamp;
    }
  }

  private static final void pcSetattemptTimestamp(SessionHistory history, long attemptTimestamp) {
    if (history.pcStateManager == null) {
      history.attemptTimestamp = attemptTimestamp;
    } else {
      // While managed, the new value is handed to the state manager rather than written here, so
      // the change is tracked. The field itself is written back through pcReplaceField.
      history.pcStateManager.settingLongField(history, pcInheritedFieldCount + 0, history.attemptTimestamp, attemptTimestamp, 0);
    }
  }

  private static final long pcGetjpaId(SessionHistory history) {
    if (history.pcStateManager == null) {
      return history.jpaId;
    } else {
      int fieldIndex = pcInheritedFieldCount + 1;
      history.pcStateManager.accessingField(fieldIndex);
      return history.jpaId;
    }
  }

  private static final void pcSetjpaId(SessionHistory history, long jpaId) {
    if (history.pcStateManager == null) {
      history.jpaId = jpaId;
    } else {
      history.pcStateManager.settingLongField(history, pcInheritedFieldCount + 1, history.jpaId, jpaId, 0);
    }
  }

  private static final int pcGetjpaVersion(SessionHistory history) {
    if (history.pcStateManager == null) {
      return history.jpaVersion;
    } else {
      int fieldIndex = pcInheritedFieldCount + 2;
      history.pcStateManager.accessingField(fieldIndex);
      return history.jpaVersion;
    }
  }

  private static final void pcSetjpaVersion(SessionHistory history, int jpaVersion) {
    if (history.pcStateManager == null) {
      history.jpaVersion = jpaVersion;
      history.pcVersionInit = true;
    } else {
      history.pcStateManager.settingIntField(history, pcInheritedFieldCount + 2, history.jpaVersion, jpaVersion, 0);
    }
  }

  private static final User pcGetuser(SessionHistory history) {
    if (history.pcStateManager == null) {
      return history.user;
    } else {
      int fieldIndex = pcInheritedFieldCount + 3;
      history.pcStateManager.accessingField(fieldIndex);
      return history.user;
    }
  }

  private static final void pcSetuser(SessionHistory history, User user) {
    if (history.pcStateManager == null) {
      history.user = user;
    } else {
      history.pcStateManager.settingObjectField(history, pcInheritedFieldCount + 3, history.user, user, 0);
    }
  }

  // Returns null when detachment cannot be decided: no state manager, no detached state other than
  // DESERIALIZED, version 0 and no version ever loaded.
  public Boolean pcIsDetached() {
    if (this.pcStateManager != null) {
      return this.pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
    } else if (this.pcGetDetachedState() != null && this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
      return Boolean.TRUE;
    } else if (this.jpaVersion != 0) {
      return Boolean.TRUE;
    } else {
      return this.pcVersionInit ? Boolean.TRUE : null;
    }
  }

  private transient Object pcDetachedState;

  public Object pcGetDetachedState() {
    return pcDetachedState;
  }

  public void pcSetDetachedState(Object detachedState) {
    this.pcDetachedState = detachedState;
  }

}
