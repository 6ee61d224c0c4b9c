/*
 * Keeps a recurring Schedule as a JPA entity that, once started, books a ScheduledTask for the
 * schedule's next occurrence and fires a SourceData event when run, unless stopActiveSource has
 * cancelled it. Reads and writes of the schedule go through pcGetschedule and pcSetschedule, so an
 * attached OpenJPA StateManager sees each access and change. Static metadata registered with
 * PCRegistry and the pc* methods map the field to index 0 after the inherited TriggerSource
 * fields. writeExternal and readExternal must handle the same values in the same order.
 */
package com.elronor.alerts.sources;

import com.elronor.alerts.SourceData;
import com.elronor.util.schedule.Schedule;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.Persistent;

/**
 * This class is a simple {@link Schedulable} that fires based on a recurring
 * schedule.
 */
@Entity
@Table(name = "alertsScheduleSources")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DMI_NONSERIALIZABLE_OBJECT_WRITTEN", justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class ScheduleSource extends TriggerSource implements Schedulable, PersistenceCapable, Externalizable
{
    private static final Logger logger = Logger.getLogger(ScheduleSource.class);

    /**
     * OpenJPA stores this field in the column through toExternalForm and rebuilds it with
     * getSchedule on load.
     */
    @Persistent
    @Column(name = "TheSchedule")
    @Externalizer("com.elronor.util.schedule.Schedule.toExternalForm")
    @Factory("com.elronor.util.schedule.Schedule.getSchedule")
    private Schedule schedule;

    /**
     * Not persisted; stays null until startActiveSource finds a next occurrence, and execute needs
     * it set.
     */
    private transient ScheduledTask scheduledTask;



    /**
     * Constructor.
     *
     * @param schedule
     *            the {@link Schedule}
     */
    public ScheduleSource(Schedule schedule) {
    	// A null schedule is accepted here; the debug text is built only when debug logging is on,
    	// so getNextOccurrence is not called otherwise.
    	if (schedule != null) {
	        if (logger.isDebugEnabled()) {
	            int scheduleInterval = schedule.getInterval();
	            String nextOccurrence = "[unknown]";
	            Date date = schedule.getNextOccurrence();
	            if (date != null) {
	                nextOccurrence = date.toString();
	            }
	            logger.debug("Constructor called, interval=" + scheduleInterval + ", next=" + nextOccurrence);
	        }
    	}
        this.schedule = schedule;
    }



    /**
     * this is needed because we do JPA extends, and the methods needed for JPA
     * require a hard coded constructor with no arguments.
     */
    public ScheduleSource() {
    }



    /**
     * The new instance shares the same Schedule reference; copyInto then sets it again through the
     * target's setter.
     */
    @Override
    public Object copy() {
        ScheduleSource target = new ScheduleSource(pcGetschedule(this));
        copyInto(target);
        return target;
    }



    /**
     * A null target is ignored; a target of another type throws ClassCastException.
     */
    @Override
    public void copyInto(Object target) {
        if (null == target) {
        } else {
            ScheduleSource schedSource = (ScheduleSource) target;
            pcSetschedule(schedSource, pcGetschedule(this));
        }
    }



    /**
     * Fires only while the task has not been cancelled, so a run that starts after
     * stopActiveSource does nothing.
     */
    @Override
    public void execute() {
        if (!scheduledTask.isCancelled()) {
            fire(new SourceData(this));
        }
    }



    /**
     * Obtain the {@link Schedule}.
     *
     * @return the schedule
     */
    public Schedule getSchedule() {
        // Read through pcGetschedule so an attached state manager can load the field before it is
        // returned.
        return pcGetschedule(this);
    }



    /**
     * Set the {@link Schedule}.
     *
     * @param schedule
     *            the schedule
     */
    public void setSchedule(Schedule schedule) {
        // Written through pcSetschedule so an attached state manager records the change.
        pcSetschedule(this, schedule);
    }



    /**
     * The schedule must be set, or this throws NullPointerException; with no next occurrence no
     * task is made and the source never fires.
     */
    @Override
    public void startActiveSource() {
        Schedule mySchedule = pcGetschedule(this);
        Date date = mySchedule.getNextOccurrence();
        if (date != null) {
            logger.debug("Date for schedule.getNextOccurrence() is " + date.toString());
            scheduledTask = new ScheduledTask(this);
            scheduledTask.schedule(date);
        } else {
            logger.debug("Date for schedule.getNextOccurrence() is null");
        }
    }



    /**
     * Only flags the task as cancelled; does nothing if no task was ever scheduled.
     */
    @Override
    public void stopActiveSource() {
        if (scheduledTask != null) {
            scheduledTask.cancel();
        }
    }
    
	/**
	 * Reads values in the same order writeExternal writes them: superclass data, detached state,
	 * state manager, id, version, schedule.
	 */
	@Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.pcReadUnmanaged(in);
		this.pcSetDetachedState(in.readObject());
		StateManager sm = (StateManager) in.readObject();
		this.pcReplaceStateManager(sm);
		this.jpaId = in.readLong();
		this.jpaVersion = in.readInt();
		this.schedule = (Schedule) in.readObject();
		if (this.pcStateManager != null) {
			this.pcStateManager.proxyDetachedDeserialized(2);
		}
	}

	@Override protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(in);
	}
	/**
	 * If an attached state manager reports that it wrote the detached form, nothing more is
	 * written here. With no state manager, a null takes the state manager's slot, which
	 * readExternal passes to pcReplaceStateManager.
	 */
	@Override public void writeExternal(ObjectOutput out) throws IOException {
		this.pcWriteUnmanaged(out);
		if (this.pcStateManager != null) {
			if (this.pcStateManager.writeDetached(out)){
				return;
			}
		} else {
			out.writeObject( this.pcGetDetachedState());
			out.writeObject(null);
		}
		out.writeLong(this.jpaId);
		out.writeInt(this.jpaVersion);
		out.writeObject(this.schedule);
	}

	@Override protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
		super.pcWriteUnmanaged(out);
	}
	public int pcGetEnhancementContractVersion() {
    	return 2;
	}

	/**
	 * Turns the checked ClassNotFoundException into an Error so this can be called from static
	 * field initializers.
	 */
	static Class loadClass(String cls) {
		try {
			return Class.forName(cls);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
        }
    }

	/**
	 * Cached on first use by the null checks below, so each class is looked up only once.
	 */
	static Class triggerSourceClass;
	static Class scheduleClass;
	static Class scheduleSourceClass;

	/**
	 * Fields of this class are numbered after these; if TriggerSource manages 3 fields, schedule
	 * has absolute index 3.
	 */
	private static int pcInheritedFieldCount = TriggerSource.pcGetManagedFieldCount();

	private static String[] pcFieldNames;

	private static Class[] pcFieldTypes;

	private static byte[] pcFieldFlags;

	private static Class pcPCSuperclass = ((triggerSourceClass != null) ? triggerSourceClass : (triggerSourceClass = loadClass("com.elronor.alerts.sources.TriggerSource")));

	protected transient boolean pcVersionInit;

	static {
		// The order of these arrays gives local index 0 to schedule, which the switches below rely
		// on. The new instance handed to PCRegistry is used by the registry to make further
		// instances.
		pcFieldNames = new String[] { "schedule" };
    	pcFieldTypes = new Class[] { scheduleClass != null ? scheduleClass : (scheduleClass = loadClass("com.elronor.util.schedule.Schedule")) };
        pcFieldFlags = new byte[] { 10 };
        PCRegistry.register(scheduleSourceClass != null ? scheduleSourceClass : (scheduleSourceClass = loadClass("com.elronor.alerts.sources.ScheduleSource")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ScheduleSource", new ScheduleSource());
	}

	/**
	 * Clears inherited fields first, then this class's own.
	 */
	@Override
	protected void pcClearFields() {
		super.pcClearFields();
		this.schedule = null;
    }
    /**
     * Same as the overload below, but also fills key fields from the given object id.
     */
    public PersistenceCapable pcNewInstance(StateManager sm,
        Object oid, boolean clear) {
        ScheduleSource result = new ScheduleSource();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }
    public PersistenceCapable pcNewInstance(StateManager sm,
        boolean clear) {
        ScheduleSource result = new ScheduleSource();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }
	/**
	 * Subclasses count their own fields from this total.
	 */
	protected static int pcGetManagedFieldCount() {
        return 1 + TriggerSource.pcGetManagedFieldCount();
    }
    /**
     * Index 3 with 3 inherited fields gives local 0, so the value comes from the state manager;
     * index 1 goes to TriggerSource; any other local index throws IllegalArgumentException.
     */
    public void pcReplaceField(int fieldIndex) {
        int field = fieldIndex - pcInheritedFieldCount;
        if (field < 0) {
            super.pcReplaceField(fieldIndex);
            return;
        }switch (field) {
            case 0:
                schedule = (Schedule) this.pcStateManager.replaceObjectField(this,
                    fieldIndex);
                return;
        } 
         throw new IllegalArgumentException(); 
    } 
     public void pcReplaceFields(int[] indices) { 
         for (int i = 0; i < indices.length; i++) { 
             this.pcReplaceField(indices[i]); 
         }
    }
    /**
     * Hands the current value to the state manager; indexes are split as in pcReplaceField.
     */
    public void pcProvideField(int fieldIndex) {
        int field = fieldIndex - pcInheritedFieldCount;
        if (field < 0) {
            super.pcProvideField(fieldIndex);
            return;
        }switch (field) {
            case 0:
                pcStateManager.providedObjectField(this,
                    fieldIndex, schedule);
                return;
        } 
         throw new IllegalArgumentException(); 
    }
     public void pcProvideFields(int[] indices) { 
         for (int i = 0; i < indices.length; i++) { 
             this.pcProvideField(indices[i]); 
         }
    }
     /**
      * Assigns directly, without telling any state manager.
      */
     protected void pcCopyField(ScheduleSource that, int fieldIndex) { 
         int field = fieldIndex - pcInheritedFieldCount; 
         if (field < 0) {
              super.pcCopyField(that, fieldIndex);
               return;
          }
          switch (field){ 
               case 0:
                    this.schedule = that.schedule; 
                    return;
        }
         throw new IllegalArgumentException();
    }
	/**
	 * Both objects must share one non-null state manager; both checks run before any field is
	 * copied.
	 */
	public void pcCopyFields(Object fromObject, int[] indices) { 
         ScheduleSource that = (ScheduleSource) fromObject; 
         StateManager sm = this.pcStateManager; 
         if (that.pcStateManager != sm){
              throw new IllegalArgumentException(); 
         }
         if (sm == null) { 
              throw new IllegalStateException(); 
         }
         for (int i = 0; i < indices.length; i++) { 
              this.pcCopyField(that, indices[i]); 
         }
    }
    /**
     * With no state manager the field is read directly; otherwise accessingField runs first so the
     * value can be loaded.
     */
    private static final Schedule pcGetschedule(ScheduleSource instance) {
        if (instance.pcStateManager == null) {
            return instance.schedule;
        }instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return instance.schedule;
    }
    /**
     * With a state manager attached the field is not assigned here; the old and new values go to
     * settingObjectField, which decides the update.
     */
    private static final void pcSetschedule(ScheduleSource instance,
        Schedule val) {
        if (instance.pcStateManager == null) {
            instance.schedule = val;
            return;
        }instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 0, instance.schedule,
            val, 0);
    }


}
