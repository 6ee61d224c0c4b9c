/*
 * Persistent alert trigger that schedules a task for a date held in a ValueOperand and, when that
 * task runs, fires source data describing the elapsed interval. startActiveSource records the
 * start time, wraps this object in a ScheduledTask, resolves the operand against the active
 * alert's source data and schedules it. stopActiveSource cancels the task, and execute is the
 * callback that fires unless the task was cancelled. Both read the task assigned at start, so
 * startActiveSource must come first. The remaining members let OpenJPA's state manager read,
 * write, copy and clear the single persistent field date, and externalize the object with its
 * detached state.
 */
package com.elronor.alerts.sources;

import com.elronor.alerts.DataType;
import com.elronor.alerts.SourceData;
import com.elronor.alerts.sources.criteria.ValueOperand;
import com.elronor.util.UnitOfTime;

import java.io.Externalizable;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.persistence.Dependent;

/**
 * Trigger source that fires once a configured date is reached.
 */
@Entity
@Table(name = "alertsDateSources")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class DateSource extends TriggerSource implements Schedulable, PersistenceCapable, Externalizable {

    private static final Logger logger = Logger.getLogger("com.elronor.alerts.sources.TimeLapseSource");

    /**
     * Cascading persist and remove with Dependent ties the operand's lifecycle to this source, and
     * nullable false means a date must be set before it is stored.
     */
    @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
    @JoinColumn(name = "DateOID", nullable = false)
    @Dependent(true)
    private ValueOperand date;

    /**
     * Transient, so the task and start time exist only while the source is active and
     * writeExternal never writes them.
     */
    private transient ScheduledTask scheduledTask;
    private transient Date startTime;

    /**
     * Wraps the date in a new ValueOperand through setDate, and a null date fails in the log call
     * before that.
     */
    public DateSource(Date date) {
        logger
                .debug("Constructor called, date=" + date.toString());
        setDate(date);
    }

    public DateSource(ValueOperand date) {
        logger
                .debug("Constructor called");
        setDate(date);
    }

    @Override
    public Object copy() {
        // Reads through pcGetdate so a lazily loaded operand is fetched first, and the copy holds
        // the same ValueOperand instance, not a clone.
        DateSource copy = new DateSource(pcGetdate(this));
        copyInto(copy);
        return (copy);
    }

    @Override
    public void copyInto(Object destination) {
        // A null destination is ignored, while a destination that is not a DateSource throws
        // ClassCastException.
        if (destination == null)
            return;
        DateSource dest = (DateSource) destination;
        pcSetdate(dest, pcGetdate(this));
    }

    @Override
    public void execute() {
        // After stopActiveSource has cancelled the task, a late callback returns without firing.
        if (scheduledTask.isCancelled())
            return;
        Date startTime = this.startTime;

        Date stopTime = new Date();

        SourceData data = new SourceData(this, 0);
        data.appendData("Timer.StartTime", startTime);
        data.appendData("Timer.StopTime", stopTime);
        // TotalTimeSpan is stop minus start in milliseconds, so starting at 10:00:00.000 and
        // executing at 10:05:00.000 gives 300000.
        data.appendData("Timer.TotalTimeSpan", UnitOfTime
                .createMilliseconds(stopTime.getTime()
                        - startTime.getTime()));

        fire(data);
    }

    /**
     * Returns the time date.
     * 
     * @return date
     */
    public ValueOperand getDate() {
    	return pcGetdate( this );
    }

    /**
     * Returns the time date.
     * 
     * @param activeSourceData
     * @return date
     */
    private Date getDate(List activeSourceData) {
    	// The operand is evaluated against the given source data, so the trigger time may come
    	// from earlier alert data, and DataType.convert coerces that value to a Date.
    	final Object value = pcGetdate( this ).getValue(activeSourceData);

        return (Date) DataType.convert( value, DataType.Date);
    }

    /**
     * Sets the time date.
     * 
     * @param date
     */
    public void setDate(Date date) {
    	pcSetdate( this, new ValueOperand(date) );
    }

    /**
     * Sets the time date.
     * 
     * @param date
     */
    public void setDate(ValueOperand date) {
    	pcSetdate( this, date );
    }

    @Override
    public void startActiveSource() {
        this.startTime = new Date();
        this.scheduledTask = new ScheduledTask(this);
        // getActiveAlert must return an alert here, and the execute time is resolved once, so a
        // later change to date has no effect until the source is restarted.
        Date executeAt = getDate(getActiveAlert().getSourceData());
        scheduledTask.schedule(executeAt);
    }

    @Override
    public void stopActiveSource() {
        // Requires a prior startActiveSource, which is the only place scheduledTask is assigned.
        scheduledTask.cancel();
    }


	/**
	 * Leaves date null, and it is the instance that the class registration and pcNewInstance build
	 * on.
	 */
	public DateSource() {
	}


	protected transient boolean pcVersionInit;


	/**
	 * Resolves a class by name and turns a missing class into NoClassDefFoundError.
	 */
	static Class pcClass$(String name) {
		try {
			return Class.forName( name );
		} catch (ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}


	/**
	 * Fields managed by TriggerSource come first, so date has the absolute index
	 * pcInheritedFieldCount + 0.
	 */
	private static int pcInheritedFieldCount = TriggerSource.pcGetManagedFieldCount();
	private static String[] pcFieldNames = {
		"date",
	};
	private static Class[] pcFieldTypes = {
		(DateSource.valueOperandClass != null) ? DateSource.valueOperandClass : (DateSource.valueOperandClass = pcClass$( "com.elronor.alerts.sources.criteria.ValueOperand" )) ,
	};
	private static byte[] pcFieldFlags = {
		21,
	};
	/**
	 * The Class objects are looked up once and cached in the static fields below.
	 */
	private static Class pcPCSuperclass = (DateSource.triggerSourceClass != null) ? DateSource.triggerSourceClass : (DateSource.triggerSourceClass = pcClass$( "com.elronor.alerts.sources.TriggerSource" ));
	static Class triggerSourceClass;
	static Class valueOperandClass;
	static Class dateSourceClass;


	static {
		// Registers this class's field names, types, flags and superclass with PCRegistry when the
		// class loads, along with a blank instance.
		org.apache.openjpa.enhance.PCRegistry.register( (DateSource.dateSourceClass != null) ? DateSource.dateSourceClass : (DateSource.dateSourceClass = pcClass$( "com.elronor.alerts.sources.DateSource" )), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "DateSource", new DateSource() );
	}


	@Override
	public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, Object oid, boolean clear) {
		// The instance is bound to sm, its fields are nulled when clear is true, and then key
		// fields are copied from oid.
		DateSource result = new DateSource();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}


	@Override
	public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, boolean clear) {
		DateSource result = new DateSource();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}


	protected static int pcGetManagedFieldCount() {
		return 1 + TriggerSource.pcGetManagedFieldCount();
	}


	@Override
	public int pcGetEnhancementContractVersion() {
		return 2;
	}


	@Override
	public void pcReplaceField(int fieldIndex) {
		// Converts the absolute index to a local one: if TriggerSource managed 4 fields, index 4
		// maps to case 0 (date), index 2 goes to the superclass and index 5 throws.
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0) {
			super.pcReplaceField(fieldIndex);
			return;
		}
		switch (i) {
		case 0:
			// Takes the new value of date from the state manager.
			this.date = (com.elronor.alerts.sources.criteria.ValueOperand) this.pcStateManager.replaceObjectField(this, fieldIndex);
			return;
		}
		throw new IllegalArgumentException();
	}


	@Override
	public void pcReplaceFields(int[] fields) {
		for (int i = 0; i < fields.length; i++) {
			this.pcReplaceField(fields[i]);
		}
	}


	@Override
	public void pcProvideField(int fieldIndex) {
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0) {
			super.pcProvideField(fieldIndex);
			return;
		}
		switch (i) {
		case 0:
			this.pcStateManager.providedObjectField(this, fieldIndex, this.date);
			return;
		}
		throw new IllegalArgumentException();
	}


	@Override
	public void pcProvideFields(int[] fields) {
		for (int i = 0; i < fields.length; i++) {
			this.pcProvideField(fields[i]);
		}
	}


	protected void pcCopyField(DateSource o, int fieldIndex) {
		// Uses the same index split as pcReplaceField and copies the raw reference from o without
		// going through the state manager.
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0) {
			super.pcCopyField((TriggerSource) o, fieldIndex);
			return;
		}
		switch (i) {
		case 0:
			this.date = o.date;
			return;
		}
		throw new IllegalArgumentException();
	}


	@Override
	public void pcCopyFields(Object obj, int[] fields) {
		// Both objects must share one state manager, and it must be non-null.
		if (((DateSource) obj).pcStateManager != this.pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (this.pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < fields.length; i++) {
			this.pcCopyField((DateSource) obj, fields[i]);
		}
	}


	/**
	 * Without a state manager the field is read directly, and otherwise the manager is notified
	 * first so it can load the field.
	 */
	private static final com.elronor.alerts.sources.criteria.ValueOperand pcGetdate(DateSource inst) {
		if (inst.pcStateManager == null) {
			return inst.date;
		}
		inst.pcStateManager.accessingField(pcInheritedFieldCount + 0);
		return inst.date;
	}


	private static final void pcSetdate(DateSource inst, com.elronor.alerts.sources.criteria.ValueOperand val) {
		if (inst.pcStateManager == null) {
			inst.date = val;
			return;
		}
		// With a state manager the field is not assigned here, and the old and new values are
		// handed to the manager instead.
		inst.pcStateManager.settingObjectField(inst, pcInheritedFieldCount + 0, inst.date, val, 0);
	}


	@Override
	public void readExternal(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException {
		// Reads in the order writeExternal writes: unmanaged data, detached state, state manager,
		// id, version, then date.
		this.pcReadUnmanaged(in);
		this.pcSetDetachedState(in.readObject());
		this.pcReplaceStateManager((org.apache.openjpa.enhance.StateManager) in.readObject());
		this.jpaId = in.readLong();
		this.jpaVersion = in.readInt();
		this.date = (com.elronor.alerts.sources.criteria.ValueOperand) in.readObject();
	}


	@Override
	protected void pcReadUnmanaged(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException {
		super.pcReadUnmanaged(in);
	}


	@Override
	public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
		this.pcWriteUnmanaged(out);
		if (this.pcStateManager != null) {
			// When the state manager writes the detached form itself, the id, version and date are
			// not written here.
			if (this.pcStateManager.writeDetached(out)) {
				return;
			}
		} else {
			out.writeObject(this.pcGetDetachedState());
			// Writes null in place of a state manager, which readExternal then passes to
			// pcReplaceStateManager.
			out.writeObject(null);
		}
		out.writeLong(this.jpaId);
		out.writeInt(this.jpaVersion);
		out.writeObject(this.date);
	}


	@Override
	protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException {
		super.pcWriteUnmanaged(out);
	}


	@Override
	protected void pcClearFields() {
		super.pcClearFields();
		// The superclass clears the inherited fields first, and then this class nulls its only
		// field.
		this.date = null;
	}

}
