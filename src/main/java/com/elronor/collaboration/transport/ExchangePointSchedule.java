/*
 * Persists one weekly time window, a day of week plus start and end hour and minute, as a JPA
 * entity, and implements the OpenJPA PersistenceCapable contract by hand. Every public getter and
 * setter, and the copy, equality, hashing, ordering and string methods, reach fields through
 * static pc accessors. Those accessors touch the field directly while no StateManager is attached
 * and otherwise report each read or write to it. The static block registers field names, types and
 * flags with PCRegistry when the class loads. Once attached, the StateManager loads and flushes
 * values through pcReplaceField and pcProvideField, keyed by each field's position in
 * pcFieldNames.
 */
package com.elronor.collaboration.transport;

import com.elronor.lang.Copyable;

import javax.persistence.Column;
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
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Class that holds a schedule object for an exchange point.
 *
 */
@Entity
@Table(name="ExchangePointSchedule")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
      justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public class ExchangePointSchedule
      implements Copyable, Comparable, PersistenceCapable
{

   // Day numbers run from 1 for Sunday to 7 for Saturday, which is the order compareTo sorts by,
   // so Sunday schedules come first. Nothing in this class keeps dayOfWeek inside this range.
   public static final int DAY_OF_WEEK_SUNDAY = 1;
   public static final int DAY_OF_WEEK_MONDAY = 2;
   public static final int DAY_OF_WEEK_TUESDAY = 3;
   public static final int DAY_OF_WEEK_WEDNESDAY = 4;
   public static final int DAY_OF_WEEK_THURSDAY = 5;
   public static final int DAY_OF_WEEK_FRIDAY = 6;
   public static final int DAY_OF_WEEK_SATURDAY = 7;

   // Primary key, assigned by the persistence provider. pcCopyKeyFieldsFromObjectId fills it from
   // a LongId, and it sits at managed index 3.
   @Id
   @Column(name="OID")
   @GeneratedValue
   private long jpaId;

   // Optimistic-lock version, at managed index 4. When no StateManager is attached, pcIsDetached
   // reports TRUE if this is nonzero.
   @Version
   @Column(name="JdoVersion")
   private int jpaVersion;
    

   //-- 1 is Sunday, 7 is Saturday
   @Column(name="DayOfWeek")
   private int dayOfWeek;
   // Hours and minutes are stored separately. compareTo combines them as hour*60+minute, so a
   // start of 9 and 30 counts as 570 minutes. No range is enforced on any of the four.
   @Column(name="StartHour")
   private int startHour;
   @Column(name="StartMinute")
   private int startMinute;
   @Column(name="EndHour")
   private int endHour;
   @Column(name="EndMinute")
   private int endMinute;

   // Assigns fields directly rather than through the setters, so no StateManager is told of the
   // values. A new instance has none attached.
   public ExchangePointSchedule(int dayOfWeek, int startHour, int startMinute, int endHour, int endMinute) {
      this.dayOfWeek = dayOfWeek;
      this.startHour = startHour;
      this.startMinute = startMinute;
      this.endHour = endHour;
      this.endMinute = endMinute;
 
   }

   // JPA needs this no-argument constructor. It also supplies the template instance in the static
   // block and the blank target in copy and pcNewInstance. All fields start at zero.
   public ExchangePointSchedule() {

   }

   /**
    * Get the id.
    *
    * @return the id.
    */
   public long getJpaId() { return pcGetjpaId(this); }

   /**
    * Get the version
    *
    * @return the version
    */
   public int getJpaVersion() { return pcGetjpaVersion(this); }

   // Reads go through pcGetdayOfWeek so that an attached StateManager is told of the access before
   // the value is returned.
   public int getDayOfWeek() {
      return pcGetdayOfWeek(this);
   }

   // When a StateManager is attached, the write is handed to it so the change is tracked.
   // Otherwise the field is set directly.
   public void setDayOfWeek(int dayOfWeek) {
      pcSetdayOfWeek(this, dayOfWeek);
   }

   public int getStartHour() {
      return pcGetstartHour(this);
   }

   public void setStartHour(int startHour) {
      pcSetstartHour(this, startHour);
   }

   public int getStartMinute() {
      return pcGetstartMinute(this);
   }

   public void setStartMinute(int startMinute) {
      pcSetstartMinute(this, startMinute);
   }

   public int getEndHour() {
      return pcGetendHour(this);
   }

   public void setEndHour(int endHour) {
      pcSetendHour(this, endHour);
   }

   public int getEndMinute() {
      return pcGetendMinute(this);
   }

   public void setEndMinute(int endMinute) {
      pcSetendMinute(this, endMinute);
   }

   // Builds a fresh instance with no StateManager and fills it through copyInto. The copy
   // therefore carries only the five schedule fields, and its id and version stay zero.
   public Object copy() {
      ExchangePointSchedule theCopy = new ExchangePointSchedule();
      copyInto(theCopy);
      return theCopy;
   }

   // Copies the five schedule fields onto destination through the accessors, so a managed
   // destination hands each write to its StateManager. The destination's id and version are left
   // untouched. A null destination is ignored, and an argument of another type fails the cast with
   // ClassCastException.
   public void copyInto(Object destination) {
	   if (destination == null) {
		   return;
	   }
      ExchangePointSchedule theCopy = (ExchangePointSchedule) destination;
      pcSetdayOfWeek(theCopy, pcGetdayOfWeek(this));
      pcSetstartHour(theCopy, pcGetstartHour(this));
      pcSetstartMinute(theCopy, pcGetstartMinute(this));
      pcSetendHour(theCopy, pcGetendHour(this));
      pcSetendMinute(theCopy, pcGetendMinute(this));
   }

   // Lists only the five schedule fields; id and version are left out.
   public String toString() {
      return "ExchangePointSchedule{" +
              "dayOfWeek=" + pcGetdayOfWeek(this) +
              ", startHour=" + pcGetstartHour(this) +
              ", startMinute=" + pcGetstartMinute(this) +
              ", endHour=" + pcGetendHour(this) +
              ", endMinute=" + pcGetendMinute(this) +
              '}';
   }

   // Equality rests on the five schedule fields alone and ignores id and version, so two rows with
   // the same day and times are equal. The exact class check keeps subclass instances unequal to
   // this class.
   public boolean equals(Object o) {
      if ( this == o ) return true;
      if ( o == null || getClass() != o.getClass() ) return false;

      ExchangePointSchedule that = (ExchangePointSchedule) o;

      if ( pcGetdayOfWeek(this) != pcGetdayOfWeek(that) ) return false;
      if ( pcGetendHour(this) != pcGetendHour(that) ) return false;
      if ( pcGetendMinute(this) != pcGetendMinute(that) ) return false;
      if ( pcGetstartHour(this) != pcGetstartHour(that) ) return false;
      if ( pcGetstartMinute(this) != pcGetstartMinute(that) ) return false;

      return true;
   }

   /**
    * @inheritDoc
    */

   public int hashCode() {
      // Combines the same five fields as equals, using multiplier 29, so equal objects get equal
      // hashes. For Monday (2) from 9:30 to 17:00 the steps are 2, then 29*2+9=67, 29*67+30=1973,
      // 29*1973+17=57234 and 29*57234+0=1659786. Larger values wrap around the int range.
      int result;
      result = pcGetdayOfWeek(this);
      result = 29 * result + pcGetstartHour(this);
      result = 29 * result + pcGetstartMinute(this);
      result = 29 * result + pcGetendHour(this);
      result = 29 * result + pcGetendMinute(this);
      return result;
   }


   // Orders first by day number, then by start time in minutes since midnight, then by end time in
   // minutes. For example, two Monday entries both starting at 9:00 (540 minutes) but ending at
   // 12:00 (720) and 17:00 (1020) compare as -1. The argument is cast, so it must be an
   // ExchangePointSchedule.
   public int compareTo(Object o) {
      ExchangePointSchedule compareToSchedule = (ExchangePointSchedule) o;
      if (pcGetdayOfWeek(this) < pcGetdayOfWeek(compareToSchedule)) {
         return -1;
      } else if (pcGetdayOfWeek(this) > pcGetdayOfWeek(compareToSchedule)) {
         return 1;
      } else if ((pcGetstartHour(this)*60)+pcGetstartMinute(this) < (pcGetstartHour(compareToSchedule)*60)+pcGetstartMinute(compareToSchedule)) {
         return -1;
      } else if ((pcGetstartHour(this)*60)+pcGetstartMinute(this) > (pcGetstartHour(compareToSchedule)*60)+pcGetstartMinute(compareToSchedule)) {
         return 1;
      } else if ((pcGetendHour(this)*60)+pcGetendMinute(this) < (pcGetendHour(compareToSchedule)*60)+pcGetendMinute(compareToSchedule)) {
         return -1;
      } else if ((pcGetendHour(this)*60)+pcGetendMinute(this) > (pcGetendHour(compareToSchedule)*60)+pcGetendMinute(compareToSchedule)) {
         return 1;
      } else {
         return 0;
      }
   }

 // **********************************************************************
 // PersistenceCapable interface implementation
 // **********************************************************************
 //


 /** @inheritDoc */
 public int pcGetEnhancementContractVersion()
 {
     // Contract version this class declares to the OpenJPA runtime.
     return 2;
 }


 /**
  * Static class initialization.
  */
 private static int pcInheritedFieldCount = 0;
 // Managed field names in alphabetical order. A field's position here plus pcInheritedFieldCount
 // is its index in pcReplaceField, pcProvideField, pcCopyField and the accessors, so dayOfWeek is
 // 0 and startMinute is 6. Reordering this array without changing every switch and accessor would
 // pair indices with the wrong fields.
 private static String[] pcFieldNames = new String[] {"dayOfWeek", "endHour", "endMinute", "jpaId", "jpaVersion", "startHour", "startMinute"};
 // Types line up position by position with pcFieldNames: all are int except jpaId, which is a
 // long.
 private static Class[] pcFieldTypes = new Class[] {Integer.TYPE, Integer.TYPE, Integer.TYPE, Long.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE};
 // Per-field flags handed to PCRegistry, in the same order as pcFieldNames.
 private static byte[] pcFieldFlags = new byte[] {26, 26, 26, 26, 21, 26, 26};
 // There is no persistent superclass, so pcInheritedFieldCount stays 0 and each index equals its
 // own offset.
 private static Class pcPCSuperclass = null;

 /**
  * Cached class object for this type.
  */
 static Class exchangePointScheduleClass;

 // Runs at class load and registers the metadata and a template instance with PCRegistry. The
 // class object is cached in exchangePointScheduleClass and is only loaded by name while that
 // cache is still null.
 static
 {
     // Initialize this class via the PCRegistry.
     PCRegistry.register(
           (exchangePointScheduleClass != null)
           ? exchangePointScheduleClass
           : (exchangePointScheduleClass = loadClass("com.elronor.collaboration.transport.ExchangePointSchedule")),
         pcFieldNames,
         pcFieldTypes,
         pcFieldFlags,
         pcPCSuperclass, "ExchangePointSchedule",
         new ExchangePointSchedule());
 }

 /**
  * Utility to load a class by name.
  */
 static Class loadClass(final String name)
 {
     // A missing class becomes NoClassDefFoundError, an unchecked Error, so callers such as the
     // static initializer need no checked-exception handling.
     Class cls = null;
     try
     {
         cls = Class.forName(name);
     }
     catch (ClassNotFoundException ex)
     {
         throw new NoClassDefFoundError(ex.getMessage());
     }
     return cls;
 }

 // Null while no StateManager is attached. Every pc accessor checks it to choose between direct
 // field access and going through the manager.
 protected transient StateManager   pcStateManager;
 // Set when jpaVersion is written by the StateManager through pcReplaceField, or by
 // pcSetjpaVersion without one; pcIsDetached reads it.
 protected transient boolean        pcVersionInit;
 // Detached state handed in through pcSetDetachedState. pcIsDetached compares it with
 // PersistenceCapable.DESERIALIZED.
 private transient   Object         pcDetachedState;



 /** @inheritDoc */
 protected void pcClearFields()
 {
     // Resets all seven managed fields to zero, id and version included. pcNewInstance calls it
     // when asked to clear.
     dayOfWeek = 0;
     endHour = 0;
     endMinute = 0;
     jpaId = 0;
     jpaVersion = 0;
     startHour = 0;
     startMinute = 0;
 }


 /** @inheritDoc */
 public PersistenceCapable pcNewInstance(final StateManager stateManager,
                                         final Object oid,
                                         final boolean clear)
 {
     // Fields are cleared before the StateManager is attached, so pcClearFields writes them
     // directly. The key is then copied from oid, which must be a LongId.
     final ExchangePointSchedule result = new ExchangePointSchedule();
     if (clear)
     {
         // With clear set, every field, including id and version, starts at zero.
         result.pcClearFields();
     }
     result.pcStateManager = stateManager;
     result.pcCopyKeyFieldsFromObjectId(oid);
     return result;
 }


 /** @inheritDoc */
 public PersistenceCapable pcNewInstance(final StateManager stateManager,
                                         final boolean clear)
 {
     // Same as the overload above, but with no oid, so jpaId stays at zero.
     final ExchangePointSchedule result = new ExchangePointSchedule();
     if (clear)
     {
         result.pcClearFields();
     }
     result.pcStateManager = stateManager;
     return result;
 }


 /**
  * @return the number of managed fields declared by this class.
  */
 protected static int pcGetManagedFieldCount()
 {
     // Must match the length of pcFieldNames and the switch cases 0 to 6.
     return 7;
 }


 /** @inheritDoc */
 public void pcReplaceField(final int index)
 {
     // Turns the absolute index into this class's own offset. A negative offset would point into a
     // superclass, which this class lacks, so it is rejected.
     final int myOffset = index - pcInheritedFieldCount;
     if (myOffset < 0)
     {
         throw new IllegalArgumentException();
     }

     switch (myOffset)
     {
         case 0:
             // The StateManager supplies the value to store in the field.
             dayOfWeek = pcStateManager.replaceIntField(this, index);
             break;

         case 1:
             endHour = pcStateManager.replaceIntField(this, index);
             break;

         case 2:
             endMinute = pcStateManager.replaceIntField(this, index);
             break;

         case 3:
             jpaId = pcStateManager.replaceLongField(this, index);
             break;

         case 4:
             jpaVersion = pcStateManager.replaceIntField(this, index);
             // Marks the version as set so pcIsDetached can tell a loaded zero version from one
             // never written.
             pcVersionInit = true;
             break;

         case 5:
             startHour = pcStateManager.replaceIntField(this, index);
             break;

         case 6:
             startMinute = pcStateManager.replaceIntField(this, index);
             break;

         default:
             throw new IllegalArgumentException();
    }

 }


 /** @inheritDoc */
 public void pcReplaceFields(final int[] indices)
 {
     // Replaces fields in array order. A bad index throws part way through and leaves the earlier
     // fields already replaced.
     int index = 0;
     for (index = 0; index < indices.length; index++)
     {
         pcReplaceField(indices[index]);
     }
 }


 /** @inheritDoc */
 public void pcProvideField(final int index)
 {
     final int myOffset = index - pcInheritedFieldCount;
     if (myOffset < 0)
     {
         throw new IllegalArgumentException();
     }

     // Hands each field's current value to the StateManager, which must be attached; with a null
     // manager the first matching case throws NullPointerException.
     final StateManager sm = pcStateManager;

     switch (myOffset)
     {
         case 0:
            sm.providedIntField(this, index, dayOfWeek);
            break;

        case 1:
            sm.providedIntField(this, index, endHour);
            break;

        case 2:
            sm.providedIntField(this, index, endMinute);
            break;

        case 3:
            sm.providedLongField(this, index, jpaId);
            break;

        case 4:
            sm.providedIntField(this, index, jpaVersion);
            break;

        case 5:
            sm.providedIntField(this, index, startHour);
            break;

        case 6:
            sm.providedIntField(this, index, startMinute);
            break;

        default:
            throw new IllegalArgumentException();
    }

}


    /** @inheritDoc */
    public void pcProvideFields(final int[] indices)
    {
        // Provides fields in array order, stopping at the first bad index.
        int index = 0;
        for (index = 0; index < indices.length; index++)
        {
            pcProvideField(indices[index]);
        }
    }


    /** Used by pcCopyFields below */
    protected void pcCopyField(final ExchangePointSchedule from, final int index)
    {
        // Copies raw field values from another instance without notifying any StateManager.
        final int myOffset = index - pcInheritedFieldCount;
        if (myOffset < 0)
        {
            throw new IllegalArgumentException();
        }

        switch (myOffset)
        {
            case 0:
                dayOfWeek = from.dayOfWeek;
                break;

            case 1:
                endHour = from.endHour;
                break;

            case 2:
                endMinute = from.endMinute;
                break;

            case 3:
                jpaId = from.jpaId;
                break;

            case 4:
                jpaVersion = from.jpaVersion;
                break;

            case 5:
                startHour = from.startHour;
                break;

            case 6:
                startMinute = from.startMinute;
                break;

            default:
                throw new IllegalArgumentException();
        }

    }


    /** @inheritDoc */
    public void pcCopyFields(final Object other, final int[] indices)
    {
        // Both instances must share one StateManager, and it must not be null. Otherwise
        // IllegalArgumentException or IllegalStateException is thrown before any field is copied.
        final ExchangePointSchedule o = (ExchangePointSchedule) other;
        if (o.pcStateManager != this.pcStateManager)
        {
            throw new IllegalArgumentException();
        }

        final StateManager stateManager = this.pcStateManager;
        if (stateManager == null)
        {
            throw new IllegalStateException();
        }

        int index = 0;
        for (index = 0; index < indices.length; index++)
        {
            pcCopyField(o, indices[index]);
        }
    }


    /** @inheritDoc */
    public Object pcGetGenericContext()
    {
        // Returns null, rather than throwing, when no StateManager is attached.
        final StateManager stateManager = pcStateManager;
        return (stateManager != null) ? stateManager.getGenericContext() : null;
    }

    /** @inheritDoc */
    public Object pcFetchObjectId()
    {
        final StateManager stateManager = pcStateManager;
        return (stateManager != null) ? stateManager.fetchObjectId() : null;
    }

    /** @inheritDoc */
    public boolean pcIsDeleted()
    {
        // Without a StateManager the instance counts as not deleted. pcIsNew, pcIsPersistent,
        // pcIsTransactional and pcSerializing use the same false default.
        final StateManager stateManager = pcStateManager;
        return (stateManager != null) ? stateManager.isDeleted() : false;
    }


   /** @inheritDoc */
   public boolean pcIsDirty()
   {
       final StateManager stateManager = pcStateManager;
       if (stateManager != null)
       {
           RedefinitionHelper.dirtyCheck(stateManager);
           return stateManager.isDirty();
       }
       return false;
   }


   /** @inheritDoc */
   public boolean pcIsNew()
   {
       final StateManager stateManager = pcStateManager;
       return (stateManager != null) ? stateManager.isNew() : false;
   }


   /** @inheritDoc */
   public boolean pcIsPersistent()
   {
       final StateManager stateManager = pcStateManager;
       return (stateManager != null) ? stateManager.isPersistent() : false;
   }


   /** @inheritDoc */
   public boolean pcIsTransactional()
   {
       final StateManager stateManager = pcStateManager;
       return (stateManager != null) ? stateManager.isTransactional() : false;
   }


   /** @inheritDoc */
   public boolean pcSerializing()
   {
       final StateManager stateManager = pcStateManager;
       return (stateManager != null) ? stateManager.serializing() : false;
   }


   /** @inheritDoc */
   public void pcDirty(final String fieldName)
   {
     final StateManager stateManager = pcStateManager;
     if (stateManager != null)
     {
         // Does nothing when no StateManager is attached.
         stateManager.dirty(fieldName);
     }
   }


   /** @inheritDoc */
   public StateManager pcGetStateManager()
   {
     return pcStateManager;
   }


   /** @inheritDoc */
   public Object pcGetVersion() {
     // With no StateManager, returns its own jpaVersion boxed as an Integer. With one attached,
     // the StateManager's version is returned.
     return (pcStateManager == null)
         ? new Integer(jpaVersion)
         : pcStateManager.getVersion();
   }


   /** @inheritDoc */
   public synchronized void pcReplaceStateManager(final StateManager existing)
       throws SecurityException
   {
     /*
      * If there is already a state manager, then the current state manager
      * decides which state manager to use.
      */
     if (pcStateManager != null)
     {
         // An attached manager decides what replaces it. The method is synchronized, so two
         // callers cannot both find a null manager and attach different ones.
         pcStateManager = pcStateManager.replaceStateManager(existing);
         return;
     }

     /*
      * Otherwise, just associate the state manager.
      */
     pcStateManager = existing;
  }

    /** @inheritDoc */
    public void pcCopyKeyFieldsToObjectId(final FieldSupplier supplier,
                                   final Object oid)
    {
        // Always throws InternalException; key fields are never copied into an object id by this
        // class.
        throw new InternalException();
    }

    /** @inheritDoc */
    public void pcCopyKeyFieldsToObjectId(final Object oid)
    {
        throw new InternalException();
    }

    /** @inheritDoc */
    public void pcCopyKeyFieldsFromObjectId(final FieldConsumer consumer, final Object oid)
    {
        final LongId id = (LongId)oid;
        // Stores the id through the consumer at index 3, the jpaId slot.
        consumer.storeLongField(3+pcInheritedFieldCount, id.getId());
    }

    /** @inheritDoc */
    public void pcCopyKeyFieldsFromObjectId(final Object oid)
    {
        final LongId id = (LongId)oid;
        // Writes jpaId directly, bypassing any StateManager. The cast requires oid to be a LongId.
        this.jpaId = id.getId();
    }

    /** @inheritDoc */
    public Object pcNewObjectIdInstance(final Object oid)
    {
        // Builds a LongId from the string form of an id, reusing the cached class object.
        return new LongId((exchangePointScheduleClass != null)
								? exchangePointScheduleClass
								: (exchangePointScheduleClass = loadClass("com.elronor.collaboration.transport.ExchangePointSchedule")), (String)oid);
    }

    /** @inheritDoc */
    public Object pcNewObjectIdInstance()
    {
        // Wraps the current jpaId, read directly from the field, in a LongId.
        return new LongId((exchangePointScheduleClass != null)
								? exchangePointScheduleClass
								: (exchangePointScheduleClass = loadClass("com.elronor.collaboration.transport.ExchangePointSchedule")), this.jpaId);
    }



// Generated Accessors


  /** Accessor for: dayOfWeek */
  private static final int pcGetdayOfWeek(final ExchangePointSchedule instance)
  {
      // With no StateManager the field is returned as it is. Otherwise accessingField at index 0
      // tells the manager of the read before the value is returned.
      if (instance.pcStateManager == null)
      {
          return instance.dayOfWeek;
      }

      final int index = pcInheritedFieldCount + 0;
      instance.pcStateManager.accessingField(index);
      return instance.dayOfWeek;
  }


  /** Accessor for: dayOfWeek */
  private static final void pcSetdayOfWeek(
      final ExchangePointSchedule instance, final int value)
  {
      if (instance.pcStateManager == null)
      {
          instance.dayOfWeek = value;
          return;
      }

      final int index = pcInheritedFieldCount + 0;
      // The StateManager is given the old and new values and performs the write. The field is not
      // assigned here.
      instance.pcStateManager.settingIntField(
          instance, index, instance.dayOfWeek, value, 0);
  }


  /** Accessor for: endHour */
  private static final int pcGetendHour(final ExchangePointSchedule instance)
  {
      if (instance.pcStateManager == null)
      {
          return instance.endHour;
      }

      final int index = pcInheritedFieldCount + 1;
      instance.pcStateManager.accessingField(index);
      return instance.endHour;
  }


  /** Accessor for: endHour */
  private static final void pcSetendHour(
      final ExchangePointSchedule instance, final int value)
  {
      if (instance.pcStateManager == null)
      {
          instance.endHour = value;
          return;
      }

      final int index = pcInheritedFieldCount + 1;
      instance.pcStateManager.settingIntField(
          instance, index, instance.endHour, value, 0);
  }


  /** Accessor for: endMinute */
  private static final int pcGetendMinute(final ExchangePointSchedule instance)
  {
      if (instance.pcStateManager == null)
      {
          return instance.endMinute;
      }

      final int index = pcInheritedFieldCount + 2;
      instance.pcStateManager.accessingField(index);
      return instance.endMinute;
  }


  /** Accessor for: endMinute */
  private static final void pcSetendMinute(
      final ExchangePointSchedule instance, final int value)
  {
      if (instance.pcStateManager == null)
      {
          instance.endMinute = value;
          return;
      }

      final int index = pcInheritedFieldCount + 2;
      instance.pcStateManager.settingIntField(
          instance, index, instance.endMinute, value, 0);
  }


  /** Accessor for: jpaId */
  private static final long pcGetjpaId(final ExchangePointSchedule instance)
  {
      if (instance.pcStateManager == null)
      {
          return instance.jpaId;
      }

      final int index = pcInheritedFieldCount + 3;
      instance.pcStateManager.accessingField(index);
      return instance.jpaId;
  }


  /** Accessor for: jpaId */
  private static final void pcSetjpaId(
      final ExchangePointSchedule instance, final long value)
  {
      if (instance.pcStateManager == null)
      {
          instance.jpaId = value;
          return;
      }

      final int index = pcInheritedFieldCount + 3;
      instance.pcStateManager.settingLongField(
          instance, index, instance.jpaId, value, 0);
  }


  /** Accessor for: jpaVersion */
  private static final int pcGetjpaVersion(final ExchangePointSchedule instance)
  {
      if (instance.pcStateManager == null)
      {
          return instance.jpaVersion;
      }

      final int index = pcInheritedFieldCount + 4;
      instance.pcStateManager.accessingField(index);
      return instance.jpaVersion;
  }


  /** Accessor for: jpaVersion */
  private static final void pcSetjpaVersion(
      final ExchangePointSchedule instance, final int value)
  {
      if (instance.pcStateManager == null)
      {
          instance.jpaVersion = value;
          // Writing the version with no StateManager also sets pcVersionInit, just as
          // pcReplaceField does for index 4.
          instance.pcVersionInit = true;
          return;
      }

      final int index = pcInheritedFieldCount + 4;
      instance.pcStateManager.settingIntField(
          instance, index, instance.jpaVersion, value, 0);
  }


  /** Accessor for: startHour */
  private static final int pcGetstartHour(final ExchangePointSchedule instance)
  {
      if (instance.pcStateManager == null)
      {
          return instance.startHour;
      }

      final int index = pcInheritedFieldCount + 5;
      instance.pcStateManager.accessingField(index);
      return instance.startHour;
  }


  /** Accessor for: startHour */
  private static final void pcSetstartHour(
      final ExchangePointSchedule instance, final int value)
  {
      if (instance.pcStateManager == null)
      {
          instance.startHour = value;
          return;
      }

      final int index = pcInheritedFieldCount + 5;
      instance.pcStateManager.settingIntField(
          instance, index, instance.startHour, value, 0);
  }


  /** Accessor for: startMinute */
  private static final int pcGetstartMinute(final ExchangePointSchedule instance)
  {
      if (instance.pcStateManager == null)
      {
          return instance.startMinute;
      }

      final int index = pcInheritedFieldCount + 6;
      instance.pcStateManager.accessingField(index);
      return instance.startMinute;
  }


  /** Accessor for: startMinute */
  private static final void pcSetstartMinute(
      final ExchangePointSchedule instance, final int value)
  {
      if (instance.pcStateManager == null)
      {
          instance.startMinute = value;
          return;
      }

      final int index = pcInheritedFieldCount + 6;
      instance.pcStateManager.settingIntField(
          instance, index, instance.startMinute, value, 0);
  }


  /** @inheritDoc */
  public Boolean pcIsDetached() {
      // When a manager is attached, its isDetached answer decides. Otherwise the instance counts
      // as detached if its detached state is non-null and not the DESERIALIZED marker, if
      // jpaVersion is nonzero, or if the version was ever set. If none of these hold, null is
      // returned.
      if (pcStateManager != null) {
         if (pcStateManager.isDetached()) {
            return Boolean.TRUE;
         }
         return Boolean.FALSE;
      }
      if (pcGetDetachedState()!=null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
          return Boolean.TRUE;
      }
      if (jpaVersion!=0) {
          return Boolean.TRUE;
      }

      if (pcVersionInit) {
          return Boolean.TRUE;
      }

      return null;
  }

  /** @inheritDoc */
  public Object pcGetDetachedState() {
    return pcDetachedState;
  }

  /** @inheritDoc */
  public void pcSetDetachedState(final Object state)
  {
      this.pcDetachedState = state;
  }


}
