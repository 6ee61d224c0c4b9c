package com.elronor.alerts.sources.criteria;

import com.elronor.alerts.SourceData;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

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
import org.apache.openjpa.util.UserException;

/**
 * The abstract base class for all expression types
 */
@Entity
@Table(name = "alertsExpressions")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code." )
public abstract class Expression extends AbstractPersistableObject implements PersistenceCapable, Externalizable
{

	// Once the object is managed, the state manager tracks this key through pcGetjpaId and
	// pcSetjpaId.
	@Id
	@Column(name = "OID")
	@GeneratedValue
	public long jpaId;

	/**
	 * The version of the persisted object
	 */
	@Version
	@Column(name = "JdoVersion")
	public int jpaVersion;

	/**
	 * Retrieves the value of the current expression with the sourceData.
	 * 
	 * @param sourceData
	 *            The list source data that may contain a list-elements element
	 * @return The value for this expression
	 */
	public abstract Object getValue(final List<SourceData> sourceData);

	/**
	 * Retrieves the value of the current expression with the sourceData.
	 * 
	 * @param sourceData
	 *            The list source data that may contain a list-elements element
	 * @param baseSourceData
	 *            The source data used in setting up the element Iterator.
	 * @return The value for this expression
	 */
	public abstract Object getValue(final List<SourceData> sourceData, final List<SourceData> baseSourceData);

	/**
	 * Returns the result of the current expression with the specified child element
	 * number.
	 * 
	 * @param sourceData
	 *            The list source data that may contain a list-elements element
	 * @param elementNumber
	 *            the child element number for which this expression is being evaluated.
	 * @return the value for this expression
	 */
	public Object getValue(final List<SourceData> sourceData, final int elementNumber)
	{
		// The element number is ignored by default. A subclass that evaluates per child element
		// must override this.
		return getValue(sourceData);
	}

	/**
	 * Flags the current expression as being true or false
	 * 
	 * @param sourceData
	 *            The list of source data that may contain a list-elements element.
	 * @return True if the expression is true, false if the expression is false
	 */
	public abstract boolean evaluate(final List<SourceData> sourceData);

	/**
	 * Flags the current expression as being true or false
	 * 
	 * @param sourceData
	 *            The list of source data that may contain a list-elements element.
	 * @param baseSourceData
	 *            The source data used in setting up the element Iterator.
	 * @return True if the expression is true, false if the expression is false
	 */
	public abstract boolean evaluate(final List<SourceData> sourceData, final List<SourceData> baseSourceData);

	/**
	 * Retrieves the unique ID of the expression
	 * 
	 * @return The uniqueId of the expression
	 */
	public long getJpaId()
	{
		return pcGetjpaId(this);
	}

	/**
	 * Retrieves the version number of the persisted resource
	 * 
	 * @return The version number of the persisted resource
	 */
	public int getJpaVersion()
	{
		return pcGetjpaVersion(this);
	}

	/**
	 * Retrieves the left operand of the current expression
	 * 
	 * @return The left operand of the expression
	 */
	public Expression getLeftOperand() {
		// The null and false defaults below apply to every subclass that does not override them.
		return null;
	}

	/**
	 * Retrieves the right operand of the current expression
	 * 
	 * @return The right operand of the expression
	 */
	public Expression getRightOperand() {
		return null;
	}

	public boolean isComplexCondition() {
		return false;
	}

	public List getOperands() {
		return null;
	}

	public Expression getSubCondition() {
		return null;
	}

	public String getRHS(final String matchToken)
	{
		return null;
	}

	public String getLHS()
	{
		return null;
	}

	public String getLHS(final String matchToken)
	{
		return null;
	}

	public boolean hasLHS(final String matchToken)
	{
		return false;
	}

	public boolean isAnd() {
		return false;
	}

	public boolean isOr() {
		return false;
	}

	
	//
	//
	//AUTO-GENERATED CODE FOLLOWS
	//
	//

	@Override
	public int pcGetEnhancementContractVersion ()
	{
		return 2;
	}

	static Class expressionClass;

	private transient Object pcDetachedState;

	// Positions in these three arrays are the field indices used by the switch statements below,
	// with 0 for jpaId and 1 for jpaVersion. The arrays must stay in the same order.
	private static String [] pcFieldNames = new String []
	{"jpaId", "jpaVersion",};

	private static Class [] pcFieldTypes = new Class []
	{long.class, int.class,};

	private static byte [] pcFieldFlags = new byte []
	{26, 21,};

	private static Class pcPCSuperclass;

	// This is zero because pcPCSuperclass is null, so field numbers start at this class's own
	// fields.
	private static int pcInheritedFieldCount = 0;

	static
	{
		// This runs at class load, so the persistence runtime knows the managed fields before any
		// instance exists.
		PCRegistry.register (
			expressionClass != null ? expressionClass : (expressionClass =
				classForName ("com.elronor.alerts.sources.criteria.Expression")),
			pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "Expression", null);
	}
	
	/**
	 * Loads a class by name, rethrowing a missing class as an error.
	 */

	static Class classForName (String name)
	{
		try
		{
			return Class.forName (name);
		}
		catch (ClassNotFoundException ex)
		{
			// The checked exception becomes an error so that this method can be called from static
			// initialisers and field initialisers.
			throw new NoClassDefFoundError (ex.getMessage ());
		}
	}

	public PersistenceCapable
		pcNewInstance (StateManager sm, Object oid, boolean clear)
	{
		// This always throws because an abstract class has no instance to create.
		throw new UserException ();
	}

	public PersistenceCapable pcNewInstance (StateManager sm, boolean clear)
	{
		throw new UserException ();
	}

	protected transient boolean pcVersionInit;

	protected transient StateManager pcStateManager;

	public Object pcGetGenericContext ()
	{
		if (pcStateManager == null)
			return null;
		return pcStateManager.getGenericContext ();
	}

	protected static int pcGetManagedFieldCount ()
	{
		return 2;
	}

	public Object pcFetchObjectId ()
	{
		if (pcStateManager == null)
			return null;
		return pcStateManager.fetchObjectId ();
	}

	public boolean pcIsDeleted ()
	{
		if (pcStateManager == null)
			return false;
		return pcStateManager.isDeleted ();
	}

	public boolean pcIsDirty ()
	{
		if (pcStateManager == null)
			return false;
		StateManager sm = pcStateManager;
		// The dirty state is refreshed before it is read.
		RedefinitionHelper.dirtyCheck (sm);
		return sm.isDirty ();
	}

	public boolean pcIsNew ()
	{
		if (pcStateManager == null)
			return false;
		return pcStateManager.isNew ();
	}

	public boolean pcIsPersistent ()
	{
		if (pcStateManager == null)
			return false;
		return pcStateManager.isPersistent ();
	}

	public boolean pcIsTransactional ()
	{
		if (pcStateManager == null)
			return false;
		return pcStateManager.isTransactional ();
	}

	public boolean pcSerializing ()
	{
		if (pcStateManager == null)
			return false;
		return pcStateManager.serializing ();
	}

	public void pcDirty (String id)
	{
		if (pcStateManager == null)
			return;
		pcStateManager.dirty (id);
	}

	public StateManager pcGetStateManager ()
	{
		return pcStateManager;
	}

	public Object pcGetVersion ()
	{
		if (pcStateManager == null)
			return new Integer (jpaVersion);
		return pcStateManager.getVersion ();
	}

	public synchronized void
		pcReplaceStateManager (StateManager sm) throws SecurityException
	{
		// An existing manager decides what replaces it. Only when none is set is sm taken
		// directly.
		if (pcStateManager != null)
			pcStateManager = pcStateManager.replaceStateManager (sm);
		else
		{
			pcStateManager = sm;
		}
	}

	protected void pcClearFields ()
	{
		jpaId = 0;
		jpaVersion = 0;
	}

	protected void pcCopyField (Expression o, int field)
	{
		field -= pcInheritedFieldCount;
		if (field < 0)
			throw new IllegalArgumentException ();
		switch (field)
		{
			case 0 :
				jpaId = o.jpaId;
				break;

			case 1 :
				jpaVersion = o.jpaVersion;
				break;

			default :
				throw new IllegalArgumentException ();
		}
	}

	public void pcCopyFields (Object fromObject, int [] fields)
	{
		Expression o = (Expression) fromObject;
		// Both objects must share the same non-null state manager. Otherwise an exception is
		// thrown before any field is copied.
		if (o.pcStateManager != pcStateManager)
			throw new IllegalArgumentException ();
		if (pcStateManager == null)
			throw new IllegalStateException ();
		for (int i = 0; i < fields.length; i++)
			pcCopyField (o, fields [i]);
	}

	public void pcReplaceField (int field)
	{
		field -= pcInheritedFieldCount;
		if (field < 0)
			throw new IllegalArgumentException ();
		switch (field)
		{
			case 0 :
				jpaId = pcStateManager.replaceLongField (this, pcInheritedFieldCount + 0);
				break;

			case 1 :
				jpaVersion = pcStateManager.replaceIntField (this, pcInheritedFieldCount + 1);
				// This records that the version was loaded, which pcIsDetached relies on when no
				// state manager is attached.
				pcVersionInit = true;
				break;

			default :
				throw new IllegalArgumentException ();
		}
	}

	public void pcReplaceFields (int [] fields)
	{
		for (int i = 0; i < fields.length; i++)
			pcReplaceField (fields [i]);
	}

	public void
		pcProvideField (int field)
	{
		field -= pcInheritedFieldCount;
		if (field < 0)
			throw new IllegalArgumentException ();
		switch (field)
		{
			case 0 :
				pcStateManager.providedLongField (this, pcInheritedFieldCount + 0, this.jpaId);
				break;

			case 1 :
				pcStateManager.providedIntField (this, pcInheritedFieldCount + 1, this.jpaVersion);
				break;

			default :
				throw new IllegalArgumentException ();
		}
	}

	public void
		pcProvideFields (int [] fields)
	{
		for (int i = 0; i < fields.length; i++)
			pcProvideField (fields [i]);
	}

	public void pcCopyKeyFieldsToObjectId (FieldSupplier fm, Object oid)
	{
		throw new InternalException ();
	}

	public void pcCopyKeyFieldsToObjectId (Object obj)
	{
		throw new InternalException ();
	}

	public void pcCopyKeyFieldsFromObjectId
		(FieldConsumer fm, Object oid)
	{
		// oid must be a LongId. Any other type fails with a ClassCastException.
		LongId id = (LongId) oid;
		fm.storeLongField (pcInheritedFieldCount + 0, id.getId ());
	}

	public void pcCopyKeyFieldsFromObjectId (Object oid)
	{
		this.jpaId = ((LongId) oid).getId ();
	}

	public Object pcNewObjectIdInstance (Object obj)
	{
		// The argument must be a String, from which LongId builds the id.
		return new LongId (expressionClass != null ? expressionClass : (expressionClass =
			classForName ("com.elronor.alerts.sources.criteria.Expression")),
			(String) obj);
	}

	public Object pcNewObjectIdInstance ()
	{
		return new LongId (expressionClass != null ? expressionClass : (expressionClass =
			classForName ("com.elronor.alerts.sources.criteria.Expression")),
			this.jpaId);
	}

	private static final long pcGetjpaId (Expression o)
	{
		if (o.pcStateManager == null)
			return o.jpaId;
		int field = pcInheritedFieldCount + 0;
		// The read is reported to the state manager before the field is returned, so the manager
		// can load or track it.
		o.pcStateManager.accessingField (field);
		return o.jpaId;
	}

	private static final void pcSetjpaId (Expression o, long val)
	{
		if (o.pcStateManager == null)
			o.jpaId = val;
		else
			o.pcStateManager.settingLongField (o,
				pcInheritedFieldCount + 0, o.jpaId, val, 0);
	}

	private static final int pcGetjpaVersion (Expression o)
	{
		if (o.pcStateManager == null)
			return o.jpaVersion;
		int field = pcInheritedFieldCount + 1;
		o.pcStateManager.accessingField (field);
		return o.jpaVersion;
	}

	private static final void pcSetjpaVersion (Expression o, int val)
	{
		if (o.pcStateManager == null)
		{
			o.jpaVersion = val;
			o.pcVersionInit = true;
		}
		else
			o.pcStateManager.settingIntField (o,
				pcInheritedFieldCount + 1, o.jpaVersion, val, 0);
	}

	// With a manager attached, this returns TRUE or FALSE. Otherwise it returns TRUE when there
	// are signs of earlier persistence: detached state other than the DESERIALIZED marker, a
	// nonzero version, or a loaded version. It returns null when undecided.
	public Boolean pcIsDetached ()
	{
		if (pcStateManager != null)
		{
			if (pcStateManager.isDetached ())
				return Boolean.TRUE;
			else
				return Boolean.FALSE;
		}
		if (pcGetDetachedState () != null
			&& pcGetDetachedState () != PersistenceCapable.DESERIALIZED)
			return Boolean.TRUE;
		if (jpaVersion != 0)
			return Boolean.TRUE;
		if (pcVersionInit)
			return Boolean.TRUE;
		return null;
	}

	public Object pcGetDetachedState ()
	{
		return pcDetachedState;
	}

	public void pcSetDetachedState (Object state)
	{
		pcDetachedState = state;
	}

	public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException
	{
		// This reads in the same order writeExternal writes: unmanaged data, detached state, state
		// manager, id, version.
		pcReadUnmanaged (in);
		pcSetDetachedState (in.readObject ());
		pcReplaceStateManager ((StateManager) in.readObject ());
		jpaId = in.readLong ();
		jpaVersion = in.readInt ();
	}

	protected void pcReadUnmanaged (ObjectInput in) throws IOException, ClassNotFoundException
	{
	}

	public void writeExternal (ObjectOutput out) throws IOException
	{
		pcWriteUnmanaged (out);
		if (pcStateManager != null)
		{
			// When the manager writes the detached form itself, id and version are not written
			// here.
			if (pcStateManager.writeDetached (out))
				return;
		}
		else
		{
			// Without a manager, the detached state and a null manager are written so that
			// readExternal finds the two objects it expects.
			out.writeObject (pcGetDetachedState ());
			out.writeObject (null);
		}
		out.writeLong (jpaId);
		out.writeInt (jpaVersion);
	}

	protected void pcWriteUnmanaged (ObjectOutput out) throws IOException
	{
	}

}
