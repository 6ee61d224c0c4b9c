/*
 * A JPA entity that stores a weekly message-store schedule, adding start-day and stop-day strings
 * to the timing fields inherited from MSP7Schedule and keeping them in its own joined table. Reads
 * and writes of the two fields go through static accessors, which notify an attached OpenJPA
 * StateManager or touch the field directly when none is attached. Field indices are absolute
 * across the hierarchy, so each per-index method subtracts the inherited count and passes lower
 * indices up to the superclass. Externalizable output writes inherited and own fields in a fixed
 * sequence that readExternal must read back in the same order.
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
@Table(name = "X400WeeklyMsp7Schedules")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class WeeklyMsp7Schedule
  extends MSP7Schedule
  implements PersistenceCapable, Externalizable
{
  /**
   * getType returns the same literal rather than this constant, so the two must be changed
   * together.
   */
  public static final String TYPE = "WEEKLY";
  @Column(name="StartDay")
  private String startDay;
  @Column(name="StopDay")
  private String stopDay;
  /**
   * Offset where this class's own managed indices start in the index space shared with
   * MSP7Schedule: startDay sits at this offset and stopDay one past it.
   */
  private static int pcInheritedFieldCount = MSP7Schedule.pcGetManagedFieldCount();
  private static String[] pcFieldNames;
  private static Class[] pcFieldTypes;
  private static byte[] pcFieldFlags;
  /**
   * Resolved through the class$ cache field, which is loaded by name only when it is still null.
   */
  private static Class pcPCSuperclass = WeeklyMsp7Schedule.class$Lcom$elronor$collaboration$transport$x400$MSP7Schedule
      != null ? WeeklyMsp7Schedule.class$Lcom$elronor$collaboration$transport$x400$MSP7Schedule
      : (WeeklyMsp7Schedule.class$Lcom$elronor$collaboration$transport$x400$MSP7Schedule = class$("com.elronor.collaboration.transport.x400.MSP7Schedule"));
  protected transient boolean pcVersionInit;
  static Class class$Lcom$elronor$collaboration$transport$x400$MSP7Schedule;
  static Class class$Ljava$lang$String;
  static Class class$Lcom$elronor$collaboration$transport$x400$WeeklyMsp7Schedule;
  
  // Registers the managed field metadata of this class with the OpenJPA runtime.
  static
  {
    // The order here fixes the local indices used by every switch below: 0 is startDay and 1 is
    // stopDay.
    pcFieldNames = new String[] { "startDay", "stopDay" };
    pcFieldTypes = new Class[] { class$Ljava$lang$String != null ? class$Ljava$lang$String
        : (class$Ljava$lang$String = class$("java.lang.String")),
        class$Ljava$lang$String != null ? class$Ljava$lang$String
        : (class$Ljava$lang$String = class$("java.lang.String")) };
    pcFieldFlags = new byte[] { 26, 26 };
    PCRegistry.register(class$Lcom$elronor$collaboration$transport$x400$WeeklyMsp7Schedule != null
        ? class$Lcom$elronor$collaboration$transport$x400$WeeklyMsp7Schedule
        : (class$Lcom$elronor$collaboration$transport$x400$WeeklyMsp7Schedule = class$("com.elronor.collaboration.transport.x400.WeeklyMsp7Schedule")),
        pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "WeeklyMsp7Schedule",
        new WeeklyMsp7Schedule());
  }
  
  /**
   * The owning store is kept by the superclass, and writeExternal serializes it with the schedule.
   */
  public WeeklyMsp7Schedule(MessageStoreP7 owningMSP7)
  {
    super(owningMSP7);
  }
  
  public String getType()
  {
    return "WEEKLY";
  }
  
  public String getStartDay()
  {
    return pcGetstartDay(this);
  }
  
  public void setStartDay(String startDay)
  {
    pcSetstartDay(this, startDay);
  }
  
  public String getStopDay()
  {
    return pcGetstopDay(this);
  }
  
  public void setStopDay(String stopDay)
  {
    pcSetstopDay(this, stopDay);
  }
  
  public int pcGetEnhancementContractVersion()
  {
    return 2;
  }
  
  /**
   * Used by the static registration block and by both pcNewInstance methods to build blank
   * instances.
   */
  public WeeklyMsp7Schedule() {}
  
  /**
   * Superclass fields are cleared first, then the two day fields are set to null directly,
   * bypassing any state manager.
   */
  protected void pcClearFields()
  {
    super.pcClearFields();
    this.startDay = null;
    this.stopDay = null;
  }
  
  /**
   * The manager is attached only after the optional clearing, so the clearing itself reaches no
   * manager; without clearing, fields keep the no-arg constructor's defaults.
   */
  public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields)
  {
    WeeklyMsp7Schedule schedule = new WeeklyMsp7Schedule();
    if (clearFields) {
      schedule.pcClearFields();
    }
    schedule.pcStateManager = stateManager;
    return schedule;
  }
  
  public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields)
  {
    WeeklyMsp7Schedule schedule = new WeeklyMsp7Schedule();
    if (clearFields) {
      schedule.pcClearFields();
    }
    schedule.pcStateManager = stateManager;
    // Key fields are copied after the manager is set, so the new instance carries both the manager
    // and the identity.
    schedule.pcCopyKeyFieldsFromObjectId(objectId);
    return schedule;
  }
  
  protected static int pcGetManagedFieldCount()
  {
    // Own two fields plus all inherited ones; a subclass would start its own indices at this
    // total.
    return 2 + MSP7Schedule.pcGetManagedFieldCount();
  }
  
  public void pcReplaceField(int fieldIndex)
  {
    // Example: with an inherited count of 5, index 6 gives local 1 (stopDay), while index 4 gives
    // -1 and goes to the superclass.
    int localIndex = fieldIndex - pcInheritedFieldCount;
    if (localIndex < 0)
    {
      super.pcReplaceField(fieldIndex);
      return;
    }
    switch (localIndex)
    {
    case 0: 
      this.startDay = this.pcStateManager.replaceStringField(this, fieldIndex);
      return;
    case 1: 
      this.stopDay = this.pcStateManager.replaceStringField(this, fieldIndex);
      return;
    }
    // Any index past local 1 is not a field of this class.
    throw new IllegalArgumentException();
  }
  
  public void pcReplaceFields(int[] fieldIndices)
  {
    for (int i = 0; i < fieldIndices.length; i++) {
      pcReplaceField(fieldIndices[i]);
    }
  }
  
  public void pcProvideField(int fieldIndex)
  {
    int localIndex = fieldIndex - pcInheritedFieldCount;
    if (localIndex < 0)
    {
      super.pcProvideField(fieldIndex);
      return;
    }
    switch (localIndex)
    {
    case 0: 
      // Hands the current value to the manager, which reads it for flushing or comparison.
      this.pcStateManager.providedStringField(this, fieldIndex, this.startDay);
      return;
    case 1: 
      this.pcStateManager.providedStringField(this, fieldIndex, this.stopDay);
      return;
    }
    throw new IllegalArgumentException();
  }
  
  public void pcProvideFields(int[] fieldIndices)
  {
    for (int i = 0; i < fieldIndices.length; i++) {
      pcProvideField(fieldIndices[i]);
    }
  }
  
  /**
   * Copies straight from a source of the same type without telling any manager; pcCopyFields
   * enforces the manager checks first.
   */
  protected void pcCopyField(WeeklyMsp7Schedule source, int fieldIndex)
  {
    int localIndex = fieldIndex - pcInheritedFieldCount;
    if (localIndex < 0)
    {
      super.pcCopyField(source, fieldIndex);
      return;
    }
    switch (localIndex)
    {
    case 0: 
      this.startDay = source.startDay;
      return;
    case 1: 
      this.stopDay = source.stopDay;
      return;
    }
    throw new IllegalArgumentException();
  }
  
  public void pcCopyFields(Object sourceObject, int[] fieldIndices)
  {
    WeeklyMsp7Schedule source = (WeeklyMsp7Schedule)sourceObject;
    // Both instances must share one manager, and it must be non-null; otherwise no field is
    // copied.
    if (source.pcStateManager != this.pcStateManager) {
      throw new IllegalArgumentException();
    }
    if (this.pcStateManager == null) {
      throw new IllegalStateException();
    }
    for (int i = 0; i < fieldIndices.length; i++) {
      pcCopyField(source, fieldIndices[i]);
    }
  }
  
  private static final String pcGetstartDay(WeeklyMsp7Schedule schedule)
  {
    // With no manager (new or detached), the raw field is returned.
    if (schedule.pcStateManager == null) {
      return schedule.startDay;
    }
    // Lets the manager load or track the field before it is read.
    schedule.pcStateManager.accessingField(pcInheritedFieldCount + 0);
    return schedule.startDay;
  }
  
  private static final void pcSetstartDay(WeeklyMsp7Schedule schedule, String startDay)
  {
    if (schedule.pcStateManager == null)
    {
      schedule.startDay = startDay;
      return;
    }
    // The field is not assigned here: the manager receives the old and new values and writes the
    // field back through pcReplaceField.
    schedule.pcStateManager.settingStringField(schedule, pcInheritedFieldCount + 0, schedule.startDay, startDay, 0);
  }
  
  private static final String pcGetstopDay(WeeklyMsp7Schedule schedule)
  {
    if (schedule.pcStateManager == null) {
      return schedule.stopDay;
    }
    schedule.pcStateManager.accessingField(pcInheritedFieldCount + 1);
    return schedule.stopDay;
  }
  
  private static final void pcSetstopDay(WeeklyMsp7Schedule schedule, String stopDay)
  {
    if (schedule.pcStateManager == null)
    {
      schedule.stopDay = stopDay;
      return;
    }
    schedule.pcStateManager.settingStringField(schedule, pcInheritedFieldCount + 1, schedule.stopDay, stopDay, 0);
  }
  
  static Class class$(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      // Turns a failed lookup into an Error, so class initialization fails instead of raising a
      // checked exception.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    // Must mirror writeExternal exactly: unmanaged data, detached state, manager, inherited
    // fields, then startDay and stopDay.
    pcReadUnmanaged(input);
    pcSetDetachedState(input.readObject());
    pcReplaceStateManager((StateManager)input.readObject());
    this.frequencyHours = input.readInt();
    this.frequencyMinutes = input.readInt();
    this.frequencySeconds = input.readInt();
    this.jpaId = input.readLong();
    this.jpaVersion = input.readInt();
    this.owningMSP7 = ((MessageStoreP7)input.readObject());
    this.startTimeHours = input.readInt();
    this.startTimeMinutes = input.readInt();
    this.startTimeSeconds = input.readInt();
    this.stopTimeHours = input.readInt();
    this.stopTimeMinutes = input.readInt();
    this.stopTimeSeconds = input.readInt();
    this.startDay = ((String)input.readObject());
    this.stopDay = ((String)input.readObject());
  }
  
  protected void pcReadUnmanaged(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    super.pcReadUnmanaged(input);
  }
  
  public void writeExternal(ObjectOutput output)
    throws IOException
  {
    pcWriteUnmanaged(output);
    // An attached manager may write the whole detached form itself and return true, in which case
    // no fields follow.
    if (this.pcStateManager != null)
    {
      if (this.pcStateManager.writeDetached(output)) {
        return;
      }
    }
    else
    {
      // Without a manager, the detached state and a null placeholder fill the two object slots
      // that readExternal reads before the fields.
      output.writeObject(pcGetDetachedState());
      output.writeObject(null);
    }
    output.writeInt(this.frequencyHours);
    output.writeInt(this.frequencyMinutes);
    output.writeInt(this.frequencySeconds);
    output.writeLong(this.jpaId);
    output.writeInt(this.jpaVersion);
    // The owning store is written as a full object, so it is serialized along with the schedule.
    output.writeObject(this.owningMSP7);
    output.writeInt(this.startTimeHours);
    output.writeInt(this.startTimeMinutes);
    output.writeInt(this.startTimeSeconds);
    output.writeInt(this.stopTimeHours);
    output.writeInt(this.stopTimeMinutes);
    output.writeInt(this.stopTimeSeconds);
    // Either day may be null; writeObject records null and readObject returns it.
    output.writeObject(this.startDay);
    output.writeObject(this.stopDay);
  }
  
  protected void pcWriteUnmanaged(ObjectOutput output)
    throws IOException
  {
    super.pcWriteUnmanaged(output);
  }
}
