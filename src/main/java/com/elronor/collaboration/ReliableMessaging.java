/*
 * A persistent entity holding reliable messaging settings: how many times to resend and how long
 * to wait between resends. It implements OpenJPA's PersistenceCapable contract by hand. Public
 * accessors go through static pcGet/pcSet helpers, which either touch the field directly when no
 * StateManager is attached or report the access to the state manager. Each field is addressed by
 * an index made of pcInheritedFieldCount plus its position in pcFieldNames (jpaId, jpaVersion,
 * resendAttempts, resendInterval), and every switch, key-copy method and the static registration
 * rely on that order. Externalizable writes and reads the detached state, a state manager slot and
 * then the four fields in one fixed order.
 */
package com.elronor.collaboration;

import com.elronor.lang.Copyable;
import com.elronor.lang.Refreshable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.util.UnitOfTime;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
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
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * This class stores reliable messaging configuration information: how many
 * times to resend a message and how long to wait between resends.
 * 
 */
@Entity
@Table(name = "ReliableMessaging")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR",
      "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class ReliableMessaging extends AbstractPersistableObject implements Copyable, Refreshable,
      PersistenceCapable, Externalizable {
   // Primary key, generated by the database; it is also the value wrapped in the LongId object id.
   @Id
   @Column(name = "OID")
   @GeneratedValue
   public long jpaId;

   // Optimistic-locking version. A nonzero value also makes pcIsDetached report the object as
   // detached when no state manager is attached.
   @Version
   @Column(name = "JdoVersion")
   public int jpaVersion;

   /**
    * Number of times reliable messaging tasks will attempt to resend a message.
    */
   @Column(name = "ResendAttempts")
   public int resendAttempts;

   /** How long to wait before resending unacknowledged messages. */
   @Column(name = "ResendInterval")
   public long resendInterval;

   /**
    * This boolean determines whether or not resend tasks should be scheduled
    * for this object. It is transient, so it is not persisted.
    */
   private transient boolean enableResendTasks = true;

   // Reads through pcGetjpaId, so a managed instance reports the access to its state manager
   // before the value is returned.
   public long getJpaId() {
      return pcGetjpaId(this);
   }

   public int getJpaVersion() {
      return pcGetjpaVersion(this);
   }

   // The new instance receives only resendAttempts and resendInterval. Its id and version stay at
   // their defaults, and the transient resend flag is true from its initializer.
   @Override
   public Object copy() {
      Object o = new ReliableMessaging();
      copyInto(o);
      return o;
   }

   @Override
   public void copyInto(Object o) {
      // A null target is silently ignored; any target that is not a ReliableMessaging fails at the
      // cast below with ClassCastException.
      if (null == o) {
         return;
      }

      ReliableMessaging temp = (ReliableMessaging) o;

      // Copies through the pc helpers so both the source read and the target write are seen by
      // their state managers when they are managed.
      pcSetresendAttempts(temp, pcGetresendAttempts(this));
      pcSetresendInterval(temp, pcGetresendInterval(this));
   }

   // The only persistent state is four scalar fields, so a deep refresh makes the same call as a
   // plain refresh.
   @Override
   public void refreshDeep() {
      this.refresh();
   }

   /**
    * Retrieves the number of time reliable messaging will attempt to resend a
    * message.
    * 
    * @return Number of times reliable messaging will attempt to resend a
    *         message.
    */
   public int getResendAttempts() {
      return pcGetresendAttempts(this);
   }

   /**
    * Sets the number of time reliable messaging will attempt to resend a
    * message.
    * 
    * @param attemptNum
    *           Number of times reliable messaging will attempt to resend a
    *           message.
    */
   public void setResendAttempts(int attemptNum) {
      pcSetresendAttempts(this, attemptNum);
   }

   /**
    * How long to wait before resending unacknowledged messages.
    * 
    * @param newInterval
    *           The time to wait before resending unacknowledged messages.
    */
   public void setResendInterval(UnitOfTime newInterval) {
      // Only the millisecond count is persisted, and getResendInterval rebuilds the value from
      // milliseconds, so the unit the caller chose is not kept; a null argument throws
      // NullPointerException.
      pcSetresendInterval(this, newInterval.toMilliseconds());
   }

   public UnitOfTime getResendInterval() {
      // Builds a new UnitOfTime from the stored milliseconds on every call.
      return UnitOfTime.createMilliseconds(pcGetresendInterval(this));
   }

   /**
    * This determines whether or not resend tasks should be scheduled for this
    * object.
    * 
    * @return The boolean flag indicating whether or not resend tasks should be
    *         included.
    */
   public boolean isEnableResendTasks() {
      // Not persisted, not written by writeExternal and not copied by copyInto. Every new or
      // deserialized instance starts at true because Externalizable runs the no-argument
      // constructor and with it the field initializer.
      return enableResendTasks;
   }

   /**
    * This allows resend tasks to be enabled or disabled.
    * 
    * @param enableResendTasks
    *           The flag indicating whether or not to enable this object for
    *           resend tasks.
    */
   public void setEnableResendTasks(boolean enableResendTasks) {
      this.enableResendTasks = enableResendTasks;
   }

   @Override
   public String toString() {
      // Prints the interval through getResendInterval, so it appears in UnitOfTime's string form
      // rather than as raw milliseconds.
      return "resendAttempts=" + pcGetresendAttempts(this) + ", resendInterval=" + getResendInterval();
   }

   /**
    * Check equality of this object with the specified object.
    * 
    * @param o
    *           Object to check equality with...
    * @return true if they are equal false otherwise.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      // Equality ignores jpaId and jpaVersion and compares only the two settings, so two distinct
      // rows with the same settings are equal; instanceof also lets subclasses compare equal.
      if (!(o instanceof ReliableMessaging)) {
         return false;
      }

      final ReliableMessaging that = (ReliableMessaging) o;

      if (pcGetresendAttempts(this) != pcGetresendAttempts(that)) {
         return false;
      }
      if (pcGetresendInterval(this) != pcGetresendInterval(that)) {
         return false;
      }

      return true;
   }

   /**
    * @see java.lang.Object#hashCode()
    */
   @Override
   public int hashCode() {
      int result;

      result = pcGetresendAttempts(this);
      // Folds the long interval into an int by XORing its high and low halves. Example: attempts 3
      // and interval 5000 give 29 * 3 + 5000 = 5087.
      result = 29 * result + (int) (pcGetresendInterval(this) ^ (pcGetresendInterval(this) >>> 32));

      return result;
   }

   // //// Enhanced by the JPA enhancer ////
   public int pcGetEnhancementContractVersion() {
      // Reports to OpenJPA which enhancement contract version this class follows.
      return 2;
   }

   static Class classForName(String classString) {
      try {
         return Class.forName(classString);
      } catch (ClassNotFoundException e) {
         // Turns the checked exception into an Error so it can escape the static initializer and
         // the lazy class lookups.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   // Resets only the four managed fields; pcVersionInit, the detached state and the resend flag
   // are left as they are.
   protected void pcClearFields() {
      jpaId = 0L;
      jpaVersion = 0;
      resendAttempts = 0;
      resendInterval = 0L;
   }

   // Factory used by OpenJPA on the registered prototype. The oid must be a LongId or the key copy
   // throws ClassCastException.
   public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clear) {
      ReliableMessaging result = new ReliableMessaging();
      if (clear) {
         result.pcClearFields();
      }
      result.pcStateManager = stateManager;
      result.pcCopyKeyFieldsFromObjectId(oid);
      return result;
   }

   public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear) {
      ReliableMessaging result = new ReliableMessaging();
      if (clear) {
         result.pcClearFields();
      }
      result.pcStateManager = stateManager;
      return result;
   }

   // Must equal the length of pcFieldNames and the number of cases in each switch below.
   protected static int pcGetManagedFieldCount() {
      return 4;
   }

   public void pcReplaceField(int fieldIndex) {
      // Converts an absolute field index to a local one; a negative result would belong to a
      // superclass. Example: fieldIndex 3 with zero inherited fields selects resendInterval.
      int i = fieldIndex - pcInheritedFieldCount;
      if (i < 0) {
         throw new IllegalArgumentException();
      }

      switch (i) {
         case 0:
            jpaId = pcStateManager.replaceLongField(this, fieldIndex);
            break;

         case 1:
            jpaVersion = pcStateManager.replaceIntField(this, fieldIndex);
            // Records that the version came from the state manager, so pcIsDetached can tell a
            // loaded version of zero from one never loaded.
            pcVersionInit = true;
            break;

         case 2:
            resendAttempts = pcStateManager.replaceIntField(this, fieldIndex);
            break;

         case 3:
            resendInterval = pcStateManager.replaceLongField(this, fieldIndex);
            break;

         default:
            throw new IllegalArgumentException();
      }
   }

   public void pcReplaceFields(int[] fields) {
      for (int i = 0; i < fields.length; i++) {
         pcReplaceField(fields[i]);
      }
   }

   // Hands the current value of one field to the state manager, the reverse direction of
   // pcReplaceField.
   public void pcProvideField(int fieldIndex) {
      int i = fieldIndex - pcInheritedFieldCount;
      if (i < 0) {
         throw new IllegalArgumentException();
      }

      switch (i) {
         case 0:
            pcStateManager.providedLongField(this, fieldIndex, jpaId);
            break;

         case 1:
            pcStateManager.providedIntField(this, fieldIndex, jpaVersion);
            break;

         case 2:
            pcStateManager.providedIntField(this, fieldIndex, resendAttempts);
            break;

         case 3:
            pcStateManager.providedLongField(this, fieldIndex, resendInterval);
            break;

         default:
            throw new IllegalArgumentException();
      }
   }

   public void pcProvideFields(int[] fields) {
      for (int i = 0; i < fields.length; i++) {
         pcProvideField(fields[i]);
      }
   }

   // Plain field assignment with no state manager notification; callers must check the state
   // managers first, as pcCopyFields does.
   protected void pcCopyField(ReliableMessaging that, int fieldIndex) {
      int i = fieldIndex - pcInheritedFieldCount;
      if (i < 0) {
         throw new IllegalArgumentException();
      }

      switch (i) {
         case 0:
            this.jpaId = that.jpaId;
            break;

         case 1:
            this.jpaVersion = that.jpaVersion;
            break;

         case 2:
            this.resendAttempts = that.resendAttempts;
            break;

         case 3:
            this.resendInterval = that.resendInterval;
            break;

         default:
            throw new IllegalArgumentException();
      }
   }

   public void pcCopyFields(Object fromObject, int[] fields) {
      ReliableMessaging that = (ReliableMessaging) fromObject;
      // The mismatch check runs first, so two unmanaged instances pass it and then fail below with
      // IllegalStateException.
      if (that.pcStateManager != pcStateManager) {
         throw new IllegalArgumentException();
      }
      if (pcStateManager == null) {
         throw new IllegalStateException();
      }

      for (int i = 0; i < fields.length; i++) {
         pcCopyField(that, fields[i]);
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
      // Lets OpenJPA's RedefinitionHelper run its dirty check on the state manager before the
      // dirty flag is read.
      RedefinitionHelper.dirtyCheck(pcStateManager);
      return pcStateManager.isDirty();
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

   public void pcDirty(String field) {
      if (pcStateManager == null) {
         return;
      }
      pcStateManager.dirty(field);
   }

   @Override
   public StateManager pcGetStateManager() {
      return pcStateManager;
   }

   public Object pcGetVersion() {
      if (pcStateManager == null) {
         // When unmanaged, the version is taken straight from the field and boxed.
         return new Integer(jpaVersion);
      }
      return pcStateManager.getVersion();
   }

   // Synchronized so concurrent replacements cannot interleave. An attached manager is asked to
   // produce its own replacement instead of being overwritten directly.
   public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
      if (pcStateManager != null) {
         pcStateManager = pcStateManager.replaceStateManager(sm);
      } else {
         pcStateManager = sm;
      }
   }

   public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid) {
      // Copying key fields into an object id is not supported here; both overloads throw whenever
      // called.
      throw new InternalException();
   }

   public void pcCopyKeyFieldsToObjectId(Object oid) {
      throw new InternalException();
   }

   public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid) {
      // The oid must be a LongId; its value is stored at jpaId's absolute index through the
      // consumer.
      LongId o = (LongId) oid;
      consumer.storeLongField(0 + pcInheritedFieldCount, o.getId());
   }

   public void pcCopyKeyFieldsFromObjectId(Object oid) {
      LongId o = (LongId) oid;
      this.jpaId = o.getId();
   }

   public Object pcNewObjectIdInstance(Object oid) {
      // Caches the Class object in reliableMessagingClass on first use. The oid must be a String
      // or the cast throws ClassCastException.
      return new LongId(reliableMessagingClass != null ? reliableMessagingClass
            : (reliableMessagingClass = classForName("com.elronor.collaboration.ReliableMessaging")),
            (String) oid);
   }

   public Object pcNewObjectIdInstance() {
      // Reads jpaId directly, without notifying the state manager.
      return new LongId(reliableMessagingClass != null ? reliableMessagingClass
            : (reliableMessagingClass = classForName("com.elronor.collaboration.ReliableMessaging")),
            this.jpaId);
   }

   private static final long pcGetjpaId(ReliableMessaging o) {
      // Unmanaged instances read the field directly. Managed ones first call accessingField,
      // giving the state manager the chance to load the field before it is read.
      if (o.pcStateManager == null) {
         return o.jpaId;
      }
      int i = pcInheritedFieldCount + 0;
      o.pcStateManager.accessingField(i);
      return o.jpaId;
   }

   private static final void pcSetjpaId(ReliableMessaging o, long newValue) {
      if (o.pcStateManager == null) {
         o.jpaId = newValue;
         return;
      }
      // When managed the field is not assigned here. The state manager receives the old and new
      // values and writes the result back through pcReplaceField.
      o.pcStateManager.settingLongField(o, pcInheritedFieldCount + 0, o.jpaId, newValue, 0);
   }

   private static final int pcGetjpaVersion(ReliableMessaging o) {
      if (o.pcStateManager == null) {
         return o.jpaVersion;
      }
      int i = pcInheritedFieldCount + 1;
      o.pcStateManager.accessingField(i);
      return o.jpaVersion;
   }

   private static final void pcSetjpaVersion(ReliableMessaging o, int newValue) {
      if (o.pcStateManager == null) {
         o.jpaVersion = newValue;
         // Marks the version as set so pcIsDetached treats the object as detached even when the
         // value is zero.
         o.pcVersionInit = true;
         return;
      }
      o.pcStateManager.settingIntField(o, pcInheritedFieldCount + 1, o.jpaVersion, newValue, 0);
   }

   private static final int pcGetresendAttempts(ReliableMessaging o) {
      if (o.pcStateManager == null) {
         return o.resendAttempts;
      }
      int i = pcInheritedFieldCount + 2;
      o.pcStateManager.accessingField(i);
      return o.resendAttempts;
   }

   private static final void pcSetresendAttempts(ReliableMessaging o, int newValue) {
      if (o.pcStateManager == null) {
         o.resendAttempts = newValue;
         return;
      }
      o.pcStateManager.settingIntField(o, pcInheritedFieldCount + 2, o.resendAttempts, newValue, 0);
   }

   private static final long pcGetresendInterval(ReliableMessaging o) {
      if (o.pcStateManager == null) {
         return o.resendInterval;
      }
      int i = pcInheritedFieldCount + 3;
      o.pcStateManager.accessingField(i);
      return o.resendInterval;
   }

   private static final void pcSetresendInterval(ReliableMessaging o, long newValue) {
      if (o.pcStateManager == null) {
         o.resendInterval = newValue;
         return;
      }
      o.pcStateManager.settingLongField(o, pcInheritedFieldCount + 3, o.resendInterval, newValue, 0);
   }

   //
   // ///// End of JPA ////////////////////////////////////
   //
   // ///// Externalizable contract //////////////////////////////////
   //
   //
   // // properties switched out by the enhancer ////
   protected transient boolean pcVersionInit;

   // Null while the instance is unmanaged; the pcIs methods then return their defaults instead of
   // asking it.
   protected transient StateManager pcStateManager;

   // Zero, so local and absolute field indexes are the same for this class.
   private static int pcInheritedFieldCount = 0;

   private static String[] pcFieldNames;

   private static Class[] pcFieldTypes;

   private static byte[] pcFieldFlags;

   private static Class pcPCSuperclass;

   static Class reliableMessagingClass;

   private transient Object pcDetachedState;

   static {
      // Array order defines each field's index and must match the switch cases and the pcGet/pcSet
      // offsets.
      pcFieldNames = (new String[] { "jpaId", "jpaVersion", "resendAttempts",
            "resendInterval" });
      pcFieldTypes = (new Class[] { Long.TYPE, Integer.TYPE, Integer.TYPE,
            Long.TYPE });
      pcFieldFlags = (new byte[] { 26, 21, 26, 26 });
      // Runs at class initialization and registers the field metadata, the alias and a prototype
      // instance with PCRegistry, which later calls pcNewInstance on the prototype.
      PCRegistry.register(reliableMessagingClass != null ? reliableMessagingClass : (reliableMessagingClass = classForName("com.elronor.collaboration.ReliableMessaging")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ReliableMessaging", new ReliableMessaging());
   }

   // Returns a three-way answer. With a state manager it simply asks it. Without one, the object
   // counts as detached if it holds detached state other than the DESERIALIZED marker, has a
   // nonzero version or has pcVersionInit set; otherwise null means the state cannot be decided.
   public Boolean pcIsDetached() {
      if (pcStateManager != null) {
         if (pcStateManager.isDetached()) {
            return Boolean.TRUE;
         }

         return Boolean.FALSE;
      }

      if ((pcGetDetachedState() != null) && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED)) {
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

   public void pcSetDetachedState(Object detachedState) {
      this.pcDetachedState = detachedState;
   }

   //
   // ///// End of properties switched out by the enhancer /////
   //

   @Override
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      // The read order must match writeExternal: unmanaged fields, detached state, state manager,
      // then the four fields.
      pcReadUnmanaged(in);

      Object o = in.readObject();
      pcSetDetachedState(o);

      o = in.readObject();
      // Reads null when the object was written without a state manager, which leaves the instance
      // unmanaged.
      pcReplaceStateManager((StateManager) o);

      jpaId = in.readLong();
      jpaVersion = in.readInt();
      resendAttempts = in.readInt();
      resendInterval = in.readLong();
   }

   /**
    * Read any unmanaged fields from the input. Subclasses that have unmanaged
    * fields must read them from the input.
    */
   protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
   }

   @Override
   public void writeExternal(ObjectOutput out) throws IOException {
      // Unmanaged fields come first so readExternal finds them in the same place.
      pcWriteUnmanaged(out);

      if (pcStateManager != null) {
         // A managed instance lets its state manager write its own detached data. When it returns
         // false, the four fields are not written.
         boolean doMore = pcStateManager.writeDetached(out);
         if (!doMore) {
            return;
         }
      } else {
         out.writeObject(pcGetDetachedState());

         // Placeholder for the state manager slot so readExternal's second readObject stays
         // aligned.
         out.writeObject(null);
      }

      // Field order must match readExternal: jpaId, jpaVersion, resendAttempts, resendInterval.
      out.writeLong(jpaId);
      out.writeInt(jpaVersion);
      out.writeInt(resendAttempts);
      out.writeLong(resendInterval);
   }

   /**
    * Write any unmanaged fields to the output. Subclasses that have unmanaged
    * fields must write them into the output.
    */
   protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
   }
   // //// End of the enhancer stuff /////
}
