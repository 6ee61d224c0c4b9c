/*
 * Keeps the fully qualified name of a user-supplied CustomAlertAction class as an OpenJPA entity,
 * stored in its own table joined to the base action table by OID. When an active or in-process
 * alert fires, it loads that class by name, creates a fresh instance and hands it the alert
 * wrapped in AlertActionMetadataImpl. The pc-prefixed members let the OpenJPA state manager
 * intercept reads and writes of className, address it by an absolute field index placed after the
 * inherited fields, and copy or clear it. readExternal and writeExternal serialize the base fields
 * and then className, and must stay in the same order.
 */
package com.elronor.alerts.actions;

import com.elronor.alerts.ActiveAlert;
import com.elronor.alerts.InprocessAlert;
import com.elronor.alerts.actions.api.CustomAlertAction;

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

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

@Entity
@Table(name="alertsCustomActions")

@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class CustomAction extends AbstractAlertAction implements PersistenceCapable, Externalizable {
	private static final Logger logger = Logger
			.getLogger(CustomAction.class);

	/**
	 * Expected to name a class with a public no-argument constructor that implements
	 * CustomAlertAction; it is only resolved when invoke runs.
	 */
	@Column(name="ClassName")
	private String className;

	/**
	 * Goes through pcSetclassName rather than assigning directly, so an attached state manager
	 * sees the old and new values and can mark the entity dirty.
	 */
	public void setClassName(String className) {
		pcSetclassName(this, className);
	}
	
	public String getClassName() {
		return pcGetclassName(this);
	}

	/**
	 * Returns the simple name of the configured custom action class.
	 */
	public String getDescription() {
		// Takes the text after the last dot, so "a.b.MyAction" gives "MyAction". A name with no
		// dot gives lastIndexOf -1, so the substring starts at 0 and the whole name is returned. A
		// null name throws inside the try, and the catch returns null.
		try {
			return pcGetclassName(this).substring( pcGetclassName(this).lastIndexOf(".") + 1);
		} catch( Exception ex ){
			return pcGetclassName(this);
		}
	}

	/**
	 * Does nothing for a null alert or an unset class name. Each call loads the class and builds a
	 * new instance, so no state carries over between invocations. Any failure, including
	 * class-not-found, a failed cast or a throw from the action itself, is logged and not
	 * propagated to the caller.
	 */
	public void invoke(ActiveAlert aa) {
		if( aa != null && pcGetclassName(this) != null ){
			try {
				CustomAlertAction caa = (CustomAlertAction)Class.forName(pcGetclassName(this)).newInstance();
				caa.invoke(new AlertActionMetadataImpl(aa));
			} catch ( Exception ex ){
				logger.error(ex.toString(), ex);
			}
		}
	}

	/**
	 * Same flow as the ActiveAlert overload; only the source wrapped in AlertActionMetadataImpl
	 * differs.
	 */
	public void invoke(InprocessAlert ipa) {
		if( ipa != null && pcGetclassName(this) != null ){
			try {
				CustomAlertAction caa = (CustomAlertAction)Class.forName(pcGetclassName(this)).newInstance();
				caa.invoke(new AlertActionMetadataImpl(ipa));
			} catch ( Exception ex ){
				logger.error(ex.toString(), ex);
			}
		}
	}

	@Override
	public Object copy() {
		CustomAction theCopy = new CustomAction();
		this.copyInto(theCopy);
		return theCopy;
	}

	/**
	 * A null destination is ignored. The base fields are copied first, then className is set
	 * through the destination's setter path so its own state manager is notified.
	 */
	public void copyInto(CustomAction destination) {
		if (destination == null)
		    return;
		super.copyInto(destination);
		pcSetclassName(destination, pcGetclassName(this));
	}

	/**
	 * Offset at which this class's fields start in OpenJPA's absolute field numbering. If the
	 * superclass manages 4 fields, className is field 4.
	 */
	private static int pcInheritedFieldCount = com.elronor.alerts.actions.AbstractAlertAction.pcGetManagedFieldCount();

	private static String pcFieldNames[];
	private static Class pcFieldTypes[];

	private static byte pcFieldFlags[];

	/**
	 * Must be initialized before the static block below, which passes it to PCRegistry.register;
	 * textual order of static initializers guarantees this.
	 */
	private static Class pcPCSuperclass = CustomAction.abstractAlertActionClass != null ? CustomAction.abstractAlertActionClass : (CustomAction.abstractAlertActionClass = loadClass("com.elronor.alerts.actions.AbstractAlertAction"));
	protected transient boolean pcVersionInit;
	static Class abstractAlertActionClass;
	static Class stringClass;

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	protected void pcClearFields() {
		super.pcClearFields();
		className = null;
	}

	/**
	 * Builds a blank instance bound to the given state manager, optionally with cleared fields,
	 * and fills its key fields from the object id.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
		CustomAction result = new CustomAction();
		if (clear)
		    result.pcClearFields();
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		CustomAction result = new CustomAction();
		if (clear)
		    result.pcClearFields();
		result.pcStateManager = sm;
		return result;
	}

	static Class customActionClass;
	static  {
		pcFieldNames = (new String[] { "className" });
		pcFieldTypes = (new Class[] { stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")) });
		pcFieldFlags = (new byte[] { 26 });
		PCRegistry.register(customActionClass != null ? customActionClass : (customActionClass = loadClass("com.elronor.alerts.actions.CustomAction")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "CustomAction", new CustomAction());
	}

	protected static int pcGetManagedFieldCount() {
		return 1 + com.elronor.alerts.actions.AbstractAlertAction.pcGetManagedFieldCount();
	}

	/**
	 * Converts the absolute index to a local one. Negative values belong to the superclass, local
	 * 0 is className, and anything else throws IllegalArgumentException.
	 */
	public void pcReplaceField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcReplaceField(index);
			return;
		}
		switch (i) {
		case 0:
			className = pcStateManager.replaceStringField(this, index);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcReplaceFields(int fields[]) {
		int i = 0;
		do {
			if (i >= fields.length)
			    break;
			pcReplaceField(fields[i]);
			i++;
		} while (true);
	}

	public void pcProvideField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcProvideField(index);
			return;
		}
		switch (i) {
		case 0:
			pcStateManager.providedStringField(this, index, className);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int fields[]) {
		int i = 0;
		do {
			if (i >= fields.length)
			    break;
			pcProvideField(fields[i]);
			i++;
		} while (true);
	}

	protected void pcCopyField(CustomAction source, int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcCopyField(source, index);
			return;
		}
		switch (i) {
		case 0:
			className = source.className;
			return;
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Both instances must share the same non-null state manager; otherwise this throws before
	 * copying any field.
	 */
	public void pcCopyFields(Object other, int fields[]) {
		CustomAction theCopy = (CustomAction) other;
		if (theCopy.pcStateManager != pcStateManager)
		    throw new IllegalArgumentException();
		if (pcStateManager == null)
		    throw new IllegalStateException();
		int i = 0;
		do {
			if (i >= fields.length)
			    break;
			pcCopyField(theCopy, fields[i]);
			i++;
		} while (true);
	}

	/**
	 * With no state manager it is a plain read; otherwise accessingField lets OpenJPA load the
	 * value first, for example on lazy fetch.
	 */
	private static final String pcGetclassName(CustomAction pc) {
		if (pc.pcStateManager == null)
		    return pc.className;
		int i = 0 + pcInheritedFieldCount;
		pc.pcStateManager.accessingField(i);
		return pc.className;
	}

	/**
	 * Passes the current and new value along with the absolute index so the state manager can
	 * record the change and apply it.
	 */
	private static final void pcSetclassName(CustomAction pc, String val) {
		if (pc.pcStateManager == null) {
			pc.className = val;
			return;
		} else {
			pc.pcStateManager.settingStringField(pc, pcInheritedFieldCount + 0, pc.className, val, 0);
			return;
		}
	}

	protected void pcReadUnmanaged(ObjectInput stream) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(stream);
	}

	/**
	 * Reads in exactly the order writeExternal writes: unmanaged superclass data, detached state,
	 * state manager, the four base fields, then className.
	 */
	public void readExternal(ObjectInput stream) throws IOException, ClassNotFoundException {
		pcReadUnmanaged(stream);
		pcSetDetachedState(stream.readObject());
		pcReplaceStateManager((StateManager) stream.readObject());
		isEnabled = stream.readBoolean();
		isInternallyDisabled = stream.readBoolean();
		jpaId = stream.readLong();
		jpaVersion = stream.readInt();
		className = (String) stream.readObject();
	}

	protected void pcWriteUnmanaged(ObjectOutput stream) throws IOException {
		super.pcWriteUnmanaged(stream);
	}

	/**
	 * If an attached state manager writes the detached form itself, nothing more is written. With
	 * no state manager, the detached state and a null state manager precede the field values.
	 */
	public void writeExternal(ObjectOutput stream) throws IOException {
		pcWriteUnmanaged(stream);
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(stream))
			    return;
		} else {
			stream.writeObject(pcGetDetachedState());
			stream.writeObject(null);
		}
		stream.writeBoolean(isEnabled);
		stream.writeBoolean(isInternallyDisabled);
		stream.writeLong(jpaId);
		stream.writeInt(jpaVersion);
		stream.writeObject(className);
	}

	/**
	 * Turns the checked ClassNotFoundException into an error so it can be called from static field
	 * initializers.
	 */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
