/*
 * Publishes one administration alert event per alert, built from the data of every source of an
 * active or in-process alert, with all values converted to strings. The rest is persistence
 * plumbing for OpenJPA. This class declares no managed fields of its own, so every field index it
 * is given maps to the inherited fields of AbstractAlertAction. Externalizable serialization
 * writes, in a fixed order, the superclass's unmanaged state, then the detached state and state
 * manager, then four inherited primitives, and reading must follow the same order. A static
 * initializer registers the class with PCRegistry when it loads.
 */
package com.elronor.alerts.actions;

import com.elronor.alerts.ActiveAlert;
import com.elronor.alerts.DataElement;
import com.elronor.alerts.DataType;
import com.elronor.alerts.InprocessAlert;
import com.elronor.alerts.SourceData;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Alert action that publishes an administration alert event for an alert.
 */
 @Entity 
@Inheritance(strategy=InheritanceType.SINGLE_TABLE) 
public class EventAction extends com.elronor.alerts.actions.AbstractAlertAction implements PersistenceCapable, Externalizable {
  /**
   * Invoke an event for a specific alert.
   *
   * @param alert Alert that caused event invocation.
   */
  public void invoke(ActiveAlert alert) {
    // Nothing is built or published unless Event.isViable reports true for Administration_Alert.
    // Otherwise the method returns without effect.
    if (Event.isViable(EventType.Administration_Alert)) {
      // The top-level content named "Alert" receives one child content per source of the alert.
      ExtendedEventContent eventContent = new ExtendedEventContent("Alert");
      Iterator iter = alert.getSourceData().iterator();

      while (iter.hasNext()) {
        SourceData source = (SourceData) iter.next();
        // Each child is labeled with the runtime class name of its trigger source, so two sources
        // with the same trigger class produce children with identical labels.
        ExtendedEventContent sourceContent =
          new ExtendedEventContent(source.getTriggerSource().getClass().getName());
        Iterator sourceIter = source.getData().iterator();

        while (sourceIter.hasNext()) {
          DataElement element = (DataElement) sourceIter.next();
          // Each element is added under its own name, with its value converted to the String data
          // type first.
          sourceContent.add(
            element.getName(),
            DataType.convert(element.getValue(), DataType.String));
        }

        eventContent.add(sourceContent);
      }

      // One event carries the whole alert, however many sources it has, and none of the nested
      // content is published separately.
      Event event =
        Event.getInstance(EventType.Administration_Alert, eventContent);
      event.publish();
    }
  }

  /**
   * Invoke an event for a specific alert.
   *
   * @param alert Alert that caused event invocation.
   */
  public void invoke(InprocessAlert alert) {
    if (Event.isViable(EventType.Administration_Alert)) {
      ExtendedEventContent eventContent = new ExtendedEventContent("Alert");
      // Follows the same flow as the ActiveAlert overload, but takes its sources from
      // getAllComplexSourceData of the in-process alert.
      Iterator iter = alert.getAllComplexSourceData().iterator();

      while (iter.hasNext()) {
        SourceData source = (SourceData) iter.next();
        ExtendedEventContent sourceContent =
          new ExtendedEventContent(source.getTriggerSource().getClass().getName());
        Iterator sourceIter = source.getData().iterator();

        while (sourceIter.hasNext()) {
          DataElement element = (DataElement) sourceIter.next();
          sourceContent.add(
            element.getName(),
            DataType.convert(element.getValue(), DataType.String));
        }

        eventContent.add(sourceContent);
      }

      Event event =
        Event.getInstance(EventType.Administration_Alert, eventContent);
      event.publish();
    }
  }

  /**
   * Creates a copy of this object by copying it into a new instance.
   *
   * @return A copy of this object.
   */
  public Object copy() {
    // EventAction adds no fields, so copying into a fresh instance through the superclass's
    // copyInto makes the whole copy.
    EventAction clone = new EventAction();
    copyInto(clone);
    return clone;
  }

  /**
   * Copy this instance into a pre-created instance.
   *
   * @param object Object to copy this object into.
   */
  public void copyInto(Object object) {
    // A null target is ignored silently rather than passed to the superclass.
    if(object == null) {
      return;
    }

    super.copyInto(object);
  }
  
	/* ********************************************************************************* */
	/* ********************************************************************************* */
	/* ********************************************************************************* */
	/* Generated persistence code.                                                       */
	/* ********************************************************************************* */
	/* ********************************************************************************* */
	/* ********************************************************************************* */

	// pc Variables	
	private static int pcInheritedFieldCount = AbstractAlertAction.pcGetManagedFieldCount();
	/**
	 * The arrays are empty because the class declares no persistent fields of its own. They are
	 * passed to PCRegistry in the static initializer.
	 */
	private static String[] pcFieldNames = {};
	private static Class[] pcFieldTypes = {};
	private static byte[] pcFieldFlags = {};
	/**
	 * The superclass reference is loaded on first use and cached in abstractAlertActionClass.
	 */
	private static Class pcPCSuperclass = (EventAction.abstractAlertActionClass != null) ? EventAction.abstractAlertActionClass : (EventAction.abstractAlertActionClass = com.elronor.alerts.actions.EventAction.loadClass("com.elronor.alerts.actions.AbstractAlertAction"));
	protected transient boolean pcVersionInit;
	
	// cached class references for the superclass and this class
	static Class abstractAlertActionClass;
	static Class eventActionClass;
	
	public int pcGetEnhancementContractVersion() {
		return 2;
	}
	
	/**
	 * Wraps the checked ClassNotFoundException in an unchecked NoClassDefFoundError, so static
	 * initializers can call this method without a try block.
	 */
	static Class loadClass(String clsName) {
		try {
			return Class.forName(clsName);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
	
	protected void pcClearFields() {
	  super.pcClearFields();
	}
	
  /**
   * pcNewInstance
   *
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewInstance(org.apache.openjpa.enhance.StateManager, java.lang.Object, boolean)
   */
  public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
    // Each call creates a new instance, clears it if asked, attaches the given state manager and
    // copies key fields from the object id.
    EventAction result = new EventAction();
    if(clear) {
      result.pcClearFields();
    }
    result.pcStateManager = sm;
    result.pcCopyKeyFieldsFromObjectId(oid);
    return result;
  }

  /**
   * pcNewInstance
   *
   * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewInstance(org.apache.openjpa.enhance.StateManager, boolean)
   */
  public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
    EventAction result = new EventAction();
    if(clear) {
      result.pcClearFields();
    }
    result.pcStateManager = sm;
    return result;
  }

  /**
   * pcGetManagedFieldCount
   * 
   * @return field count
   */
  protected static int pcGetManagedFieldCount() {
    // Adds zero because this class manages no fields beyond those of its superclass.
    return 0 + AbstractAlertAction.pcGetManagedFieldCount();
  }

  /**
   * Just use the inherited methods.
   */
  public void pcReplaceField(int fieldIndex) {
    // Indices below the inherited count belong to the superclass. For example, if the superclass
    // reports 5 managed fields, index 3 gives i = -2 and is delegated, while index 5 gives i = 0
    // and throws.
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0) {
      super.pcReplaceField(fieldIndex);
    } else {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Just use the inherited methods.
   */
  public void pcReplaceFields(int[] fieldIndices) {
    // Each index is handled in turn, so an index that throws leaves the earlier replacements
    // already applied.
    for (int i = 0; i < fieldIndices.length; i++) {
      pcReplaceField(fieldIndices[i]);
    }
  }

  /**
   * Just use the inherited methods.
   */
  public void pcProvideField(int fieldIndex) {
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0) {
      super.pcProvideField(fieldIndex);
    } else {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Just use the inherited methods.
   */
  public void pcProvideFields(int[] fieldIndices) {
    for (int i = 0; i < fieldIndices.length; i++) {
      pcProvideField(fieldIndices[i]);
    }
  }

  /**
   * Just use the inherited methods.
   */
  protected void pcCopyField(EventAction from, int fieldIndex) {
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0) {
      super.pcCopyField(from, fieldIndex);
    } else {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Just use the inherited methods.
   */
  public void pcCopyFields(Object fromObject, int[] fieldIndices) {
    // A source that is not an EventAction fails here with ClassCastException.
    EventAction other = (EventAction) fromObject;
    // Both instances must share one non-null state manager. Two unmanaged instances pass this
    // check and fail the next one with IllegalStateException.
    if (other.pcStateManager != pcStateManager) {
      throw new IllegalArgumentException();
    }
    if (pcStateManager == null) {
      throw new IllegalStateException();
    }
    for (int i = 0; i < fieldIndices.length; i++) {
      pcCopyField(other, fieldIndices[i]);
    }
  }

  /**
   * readExternal
   * 
   * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
   */
  public void readExternal(ObjectInput oin) throws IOException, ClassNotFoundException {
    // The read order must mirror writeExternal: superclass unmanaged state, detached state, state
    // manager, then the primitives.
    pcReadUnmanaged(oin);
    pcSetDetachedState(oin.readObject());
    pcReplaceStateManager((StateManager) oin.readObject());
    
    // Deserialize primitive types 
    isEnabled = oin.readBoolean();
    // These inherited primitives are read in exactly the order writeExternal writes them.
    isInternallyDisabled = oin.readBoolean();
    jpaId = oin.readLong();
    jpaVersion = oin.readInt();
  }

  /**
   * Just use the inherited methods.
   */
  protected void pcReadUnmanaged(ObjectInput oin) throws IOException, ClassNotFoundException {
    super.pcReadUnmanaged(oin);
  }

  /**
   * writeExternal
   * 
   * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
   */
  public void writeExternal(ObjectOutput oout) throws IOException {
    pcWriteUnmanaged(oout);
    // When writeDetached returns true, the state manager has written the object itself, so the
    // primitives are skipped.
    if (pcStateManager != null) {
      if (pcStateManager.writeDetached(oout)) {
        return;
      }
    } else {
      // Without a state manager, the detached state is written followed by a null where the state
      // manager would be, and readExternal reads that back as null.
      oout.writeObject(pcGetDetachedState());
      oout.writeObject(null);
    }
    // Serialize primitive types 
    oout.writeBoolean(isEnabled);
    // This order must stay in step with readExternal.
    oout.writeBoolean(isInternallyDisabled);
    oout.writeLong(jpaId);
    oout.writeInt(jpaVersion);
  }

  /**
   * Just use the inherited methods.
   */
  protected void pcWriteUnmanaged(ObjectOutput oout) throws IOException {
    super.pcWriteUnmanaged(oout);
  }	

	static {
		// Registers field metadata, the superclass and a prototype instance with PCRegistry,
		// loading and caching this class's reference if it is not yet set.
		PCRegistry.register(
		eventActionClass != null ? eventActionClass : (eventActionClass = com.elronor.alerts.actions.EventAction.loadClass("com.elronor.alerts.actions.EventAction")),
		pcFieldNames, 
		pcFieldTypes, 
		pcFieldFlags, 
		pcPCSuperclass,
		"EventAction", 
		new EventAction());
	}
}
