/*
 * Persists a monthly schedule owned by a MessageStoreP7 as a JPA entity in its own joined table,
 * adding a month string and start and stop day integers to the times inherited from MSP7Schedule.
 * Every public getter and setter goes through a static pc accessor. Once a StateManager is
 * attached, that accessor reports reads and passes writes to the manager; with no manager, the
 * field is used directly. Fields are addressed by absolute index, which is the inherited count
 * plus 0, 1 or 2, and lower indices are passed up to the superclass. Externalizable writes and
 * reads the superclass and local fields in one fixed order.
 */
package com.elronor.collaboration.transport.x400;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

@Entity
@Table(name="X400MonthlyMsp7Schedules")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class MonthlyMsp7Schedule extends MSP7Schedule implements PersistenceCapable, Externalizable {

	/**
	 * Returned by getType to tell this schedule kind apart from other MSP7Schedule subclasses.
	 */
	public static final String TYPE = "MONTHLY";

	/**
	 * No format is enforced on month here, and pcClearFields resets it to null.
	 */
	@Column(name="OnMonth")
	private String month;
	
	@Column(name="StartDate")
	private int startDate;
	
	@Column(name="StopDate")
	private int stopDate;
	

	public MonthlyMsp7Schedule(MessageStoreP7 owningMSP7) {
		super(owningMSP7);
	}
	
	@Override
	public String getType() {
		return TYPE;
	}


	public String getMonth() {
		return pcGetmonth(this);
	}

	public void setMonth(String month) {
		pcSetmonth(this, month);
	}

	public int getStartDate() {
		return pcGetstartDate(this);
	}

	public void setStartDate(int startDate) {
		pcSetstartDate(this, startDate);
	}

	public int getStopDate() {
		return pcGetstopDate(this);
	}

	public void setStopDate(int stopDate) {
		pcSetstopDate(this, stopDate);
	}

    public int pcGetEnhancementContractVersion () { return 2; }
	/**
	 * Needed for pcNewInstance, for the PCRegistry call in the static block, and for
	 * Externalizable, which requires a public no-argument constructor.
	 */
	public MonthlyMsp7Schedule() {
		super();
	}
	/**
	 * Turns ClassNotFoundException into the unchecked NoClassDefFoundError so the static field
	 * initializers can call it.
	 */
	static Class class$(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	/**
	 * The superclass clears its fields first, then the three local ones return to null, 0 and 0.
	 */
	protected void pcClearFields() {
		super.pcClearFields();
		this.month = null;
		this.startDate = 0;
		this.stopDate = 0;
	}
	/**
	 * Unlike the overload below, this one also fills the key fields from objectId after attaching
	 * sm.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm, Object objectId, boolean clear) {
		MonthlyMsp7Schedule result = new MonthlyMsp7Schedule();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(objectId);
		return result;
	}
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		MonthlyMsp7Schedule result = new MonthlyMsp7Schedule();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}
	/**
	 * For example, if MSP7Schedule reports 12 managed fields, this returns 15, and a further
	 * subclass would start its own indices at 15.
	 */
	protected static int pcGetManagedFieldCount() {
		return 3 + MSP7Schedule.pcGetManagedFieldCount();
	}
	public void pcReplaceField(int index) {
		// For example, with 12 inherited fields, index 13 gives i = 1, which is startDate. Index 5
		// gives i < 0 and is handled by MSP7Schedule.
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcReplaceField(index);
			return;
		}
		switch (i) {
		case 0:
			// The state manager supplies the value, and it is stored straight into the field
			// without going through the setter.
			this.month = this.pcStateManager.replaceStringField(this, index);
			break;
		case 1:
			this.startDate = this.pcStateManager.replaceIntField(this, index);
			break;
		case 2:
			this.stopDate = this.pcStateManager.replaceIntField(this, index);
			break;
		default:
			// Any index past the three local fields is rejected.
			throw new IllegalArgumentException();
		}
	}
	public void pcReplaceFields(int[] indices) {
		for (int i = 0; i < indices.length; i++)
			this.pcReplaceField(indices[i]);
	}
	public void pcProvideField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcProvideField(index);
			return;
		}
		switch (i) {
		case 0:
			// Hands the current value to the state manager, which asked for it by index.
			this.pcStateManager.providedStringField(this, index, this.month);
			break;
		case 1:
			this.pcStateManager.providedIntField(this, index, this.startDate);
			break;
		case 2:
			this.pcStateManager.providedIntField(this, index, this.stopDate);
			break;
		default:
			throw new IllegalArgumentException();
		}
	}
	public void pcProvideFields(int[] indices) {
		for (int i = 0; i < indices.length; i++)
			this.pcProvideField(indices[i]);
	}
	protected void pcCopyField(MonthlyMsp7Schedule other, int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcCopyField(other, index);
			return;
		}
		switch (i) {
		case 0:
			this.month = other.month;
			break;
		case 1:
			this.startDate = other.startDate;
			break;
		case 2:
			this.stopDate = other.stopDate;
			break;
		default:
			throw new IllegalArgumentException();
		}
	}
	/**
	 * The state-manager equality test runs before the null test, so two instances that both have
	 * no manager pass the first check and then fail with IllegalStateException.
	 */
	public void pcCopyFields(Object other, int[] indices) {
		// check that other object is of this type
		MonthlyMsp7Schedule o = (MonthlyMsp7Schedule) other;
		// check that the other object has the same state manager as this one
		if (o.pcStateManager != this.pcStateManager)
			throw new IllegalArgumentException();
		// check that the state manager is not null
		if (this.pcStateManager == null)
			throw new IllegalStateException();
		// copy all fields
		for (int i = 0; i < indices.length; i++)
			this.pcCopyField(o, indices[i]);
	}
	// field access
	// field access method for field month
	private static final String pcGetmonth(MonthlyMsp7Schedule o) {
		// With no state manager the object is unmanaged and the raw field is returned. Otherwise
		// accessingField is told the absolute index first, so the manager can load the field
		// before it is read.
		if (o.pcStateManager == null)
			return o.month;
		int index = pcInheritedFieldCount + 0;
		o.pcStateManager.accessingField(index);
		return o.month;
	}
	private static final void pcSetmonth(MonthlyMsp7Schedule o, String value) {
		if (o.pcStateManager == null) {
			o.month = value;
			return;
		}
		// The field is not assigned here: the old and new values go to the state manager, which is
		// left to store the change and record it.
		o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 0, o.month, value, 0);
	}
	// field access method for field startDate
	private static final int pcGetstartDate(MonthlyMsp7Schedule o) {
		if (o.pcStateManager == null)
			return o.startDate;
		int index = pcInheritedFieldCount + 1;
		o.pcStateManager.accessingField(index);
		return o.startDate;
	}
	private static final void pcSetstartDate(MonthlyMsp7Schedule o, int value) {
		if (o.pcStateManager == null) {
			o.startDate = value;
			return;
		}
		// Offset 1 must match case 1 in pcReplaceField and pcProvideField.
		o.pcStateManager.settingIntField(o, pcInheritedFieldCount + 1, o.startDate, value, 0);
	}
	//field access method for field stopDate
	private static final int pcGetstopDate(MonthlyMsp7Schedule o) {
		if (o.pcStateManager == null)
			return o.stopDate;
		int index = pcInheritedFieldCount + 2;
		o.pcStateManager.accessingField(index);
		return o.stopDate;
	}
	private static final void pcSetstopDate(MonthlyMsp7Schedule o, int value) {
		if (o.pcStateManager == null) {
			o.stopDate = value;
			return;
		}
		// Offset 2 must match case 2 in pcReplaceField and pcProvideField.
		o.pcStateManager.settingIntField(o, pcInheritedFieldCount + 2, o.stopDate, value, 0);
	}
	
	/**
	 * Set once at class initialization from the superclass. Every absolute index in this class is
	 * an offset from it.
	 */
	private static int pcInheritedFieldCount = MSP7Schedule.pcGetManagedFieldCount();
	/**
	 * Names, types and flags follow the same order as switch cases 0, 1 and 2, so reordering one
	 * list without the others would send values to the wrong field.
	 */
	private static String[] pcFieldNames = {
	  "month",
	  "startDate",
	  "stopDate"
	};
	private static Class[] pcFieldTypes = {
		class$("java.lang.String"),
		Integer.TYPE,
		Integer.TYPE
		  };
		  private static byte[] pcFieldFlags = {
			26,
			26,
			26
			  };
			  private static Class pcPCSuperclass = class$("com.elronor.collaboration.transport.x400.MSP7Schedule");
			  protected transient boolean pcVersionInit;
			  static {
				// Registers the field metadata and the superclass with OpenJPA, passing a blank
				// instance as well.
				PCRegistry.register(class$("com.elronor.collaboration.transport.x400.MonthlyMsp7Schedule"), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MonthlyMsp7Schedule", new MonthlyMsp7Schedule());
	}
	/**
	 * Reads in the order writeExternal uses when it writes the fields itself. A field added or
	 * moved in one method has to be mirrored in the other.
	 */
	public void readExternal(java.io.ObjectInput in) throws java.io.IOException,java.lang.ClassNotFoundException{
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		// The restored manager is attached before the fields below are assigned directly,
		// bypassing the pc setters.
		pcReplaceStateManager((StateManager)in.readObject());
		this.frequencyHours = in.readInt();
		this.frequencyMinutes = in.readInt();
		this.frequencySeconds = in.readInt();
		this.jpaId = in.readLong();
		this.jpaVersion = in.readInt();
		this.owningMSP7 = (MessageStoreP7)in.readObject();
		this.startTimeHours = in.readInt();
		this.startTimeMinutes = in.readInt();
		this.startTimeSeconds = in.readInt();
		this.stopTimeHours = in.readInt();
		this.stopTimeMinutes = in.readInt();
		this.stopTimeSeconds = in.readInt();
		this.month = (String)in.readObject();
		this.startDate = in.readInt();
		this.stopDate = in.readInt();
	}
	protected void pcReadUnmanaged(java.io.ObjectInput in)throws java.io.IOException,java.lang.ClassNotFoundException{
		super.pcReadUnmanaged(in);
	}
	public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException{
		pcWriteUnmanaged(out);
		// If an attached manager's writeDetached returns true, the method ends here. With no
		// manager, the detached state and a null manager are written before the fields, matching
		// what readExternal reads.
		if(pcStateManager!=null){
			if(pcStateManager.writeDetached(out)) return;
		}else{
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}
		// Superclass fields are written directly in a fixed order, followed by the three local
		// fields.
		out.writeInt(this.frequencyHours);
		out.writeInt(this.frequencyMinutes);
		out.writeInt(this.frequencySeconds);
		out.writeLong(this.jpaId);
		out.writeInt(this.jpaVersion);
		out.writeObject(this.owningMSP7);
		out.writeInt(this.startTimeHours);
		out.writeInt(this.startTimeMinutes);
		out.writeInt(this.startTimeSeconds);
		out.writeInt(this.stopTimeHours);
		out.writeInt(this.stopTimeMinutes);
		out.writeInt(this.stopTimeSeconds);
		// Written as an object so that a null month survives the round trip.
		out.writeObject(this.month);
		out.writeInt(this.startDate);
		out.writeInt(this.stopDate);
	}
	/**
	 * No unmanaged state of its own is added, so this only delegates to the superclass.
	 */
	protected void pcWriteUnmanaged(java.io.ObjectOutput out)throws java.io.IOException{
		super.pcWriteUnmanaged(out);
	}
}
