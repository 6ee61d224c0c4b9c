package com.elronor.tradingengine;

import javax.persistence.MappedSuperclass;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;

/**
 * Container for all the query definitions used in TE
 */

@MappedSuperclass
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "NP_BOOLEAN_RETURN_NULL", "UWF_UNWRITTEN_FIELD" }, justification = "false findbugs alerts for 'pcIsDetached' at line -1")
@NamedQueries({
    // JPQL query selecting every ProductionInfo whose messageOID equals the bound messageOID
    // parameter.
    @NamedQuery(name = "getProductionInfoForMessageOID",
        query = "SELECT x FROM ProductionInfo x WHERE x.messageOID = :messageOID")
})
public class NamedQueryRepository implements PersistenceCapable {
	// No inherited fields, so field indexes are not shifted.
	private static int pcInheritedFieldCount = 0;
	private static String[] pcFieldNames = new String[0 ];
	private static Class[] pcFieldTypes = new Class[0 ];
	private static byte[] pcFieldFlags = new byte[0 ];
	private static Class pcPCSuperclass;
	protected transient StateManager pcStateManager;
	static Class namedQueryRepositoryClass;
	private transient Object pcDetachedState;


	public int pcGetEnhancementContractVersion() {
		// Contract version 2 is reported to OpenJPA.
		return 2;
	}


//////////////////////////////////////////
// Methods for creating new instances
//////////////////////////////////////////

	/**
	 * Registers the metadata for this class with the system.
	 * <b>This block is automatically generated. Do not modify
	 * it.</b>
	 */
	static {
		// Registers the class and a prototype instance with PCRegistry at class load, resolving
		// the class object only if it is not already set.
		PCRegistry.register(
			NamedQueryRepository.namedQueryRepositoryClass != 
			null ? namedQueryRepositoryClass
				: 
				(namedQueryRepositoryClass =
				 classForName(
				 	"com.elronor.tradingengine.NamedQueryRepository")),
					 pcFieldNames,
				pcFieldTypes, pcFieldFlags, pcPCSuperclass, 
				"NamedQueryRepository", new NamedQueryRepository());
	}

	/**
	 * Constructor for enhancer to use when creating a new instance
	 * of this class.
	 */
	private NamedQueryRepository() {
	}

	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// Turns the checked exception into an Error so that a failure surfaces from the static
			// initializer.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}


	/**
	 * Clear the fields of this instance.
	 */
	protected void pcClearFields() { 
	}

	/**
	 * Create a new instance with the specified state manager and oid
	 * and optionally clear the fields.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
	    boolean clear) {
		NamedQueryRepository result = new NamedQueryRepository();
		if (clear)
			result.pcClearFields();
		result.pcStateManager = sm;
		// No key fields exist, so copying from the oid does nothing.
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	/**
	 * Create a new instance with the specified state manager
	 * and optionally clear the fields.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		NamedQueryRepository result = new NamedQueryRepository();
		if (clear)
		    result.pcClearFields();
		result.pcStateManager = sm;
		return result;
	}

	/**
	 * Return the number of managed fields in this class.
	 */
	protected static int pcGetManagedFieldCount() {
		return 0;
	}

	/**
	 * Replace the specified field with a value from the state manager.
	 *
	 * @param field field index relative to containing entity
	 */
	public void pcReplaceField(int field) {
		// With no managed fields, every index fails: negative ones here, all others in the switch
		// default.
		field -= pcInheritedFieldCount;
		if (field < 0)
			throw new IllegalArgumentException();
		switch (field) {
			default:
				throw new IllegalArgumentException();
		}
	}

	/**
	 * Replace all specified fields with values from the state manager.
	 *
	 * @param fields indexes relative to containing entity
	 */
	public void pcReplaceFields(int[] fields) {
		for (int i = 0; i < fields.length; i++)
			pcReplaceField(fields[i]);
	}

	/**
	 * Provide the value of the specified field to the state manager.
	 *
	 * @param field field index relative to containing entity
	 */
	public void pcProvideField(int field) {
		field -= pcInheritedFieldCount;
		if (field < 0)
			throw new IllegalArgumentException();
		switch (field) {
			default:
				throw new IllegalArgumentException();
		}
	}

	/**
	 * Provide the values of the specified fields to the state manager.
	 *
	 * @param fields indexes relative to containing entity
	 */
	public void pcProvideFields(int[] fields) {
		for (int i = 0; i < fields.length; i++)
			pcProvideField(fields[i]);
	}

	/**
	 * Copy the specified field value from the argument instance
	 * into this instance.
	 *
	 * @param field field index relative to containing entity
	 */
	protected void pcCopyField(NamedQueryRepository obj, int field) {
		field -= pcInheritedFieldCount;
		if (field < 0)
			throw new IllegalArgumentException();
		switch (field) {
			default:
				throw new IllegalArgumentException();
		}
	}

	/**
	 * Copy the values of the specified fields from the argument
	 * instance into this instance. The object passed in will
	 * be the same type as this object.
	 *
	 * @param fields indexes relative to containing entity
	 */
	public void pcCopyFields(Object obj, int[] fields) {
		NamedQueryRepository other = (NamedQueryRepository)obj;
		// Both instances must share one state manager, and it must not be null. If both are null,
		// the first check passes and the second throws.
		if (other.pcStateManager != pcStateManager)
			throw new IllegalArgumentException();
		if (pcStateManager == null)
			throw new IllegalStateException();
		for (int i = 0; i < fields.length; i++)
			pcCopyField(other, fields[i]);
	}

	/**
	 * Get the global variables holder from the state manager.
	 */
	public Object pcGetGenericContext() {
		if (pcStateManager == null)
			return null;
		return pcStateManager.getGenericContext();
	}

	/**
	 * Fetch the oid of this instance from the state manager.
	 */
	@Override
	public Object pcFetchObjectId() {
		if (pcStateManager == null)
			return null;
		return pcStateManager.fetchObjectId();
	}

	/**
	 * Query whether the current transaction has deleted this
	 * instance.
	 */
	@Override
	public boolean pcIsDeleted() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.isDeleted();
	}

	/**
	 * Query whether the state manager has marked this instance
	 * as dirty, or if any of the instance fields have been
	 * modified by the application program.
	 */
	public boolean pcIsDirty() {
		if (pcStateManager == null)
			return false;
		StateManager sm = pcStateManager;
		// dirtyCheck runs before isDirty is read from the same manager.
		RedefinitionHelper.dirtyCheck(sm);
		return sm.isDirty();
	}

	/**
	 * Query whether this instance is newly persistent in the current
	 * transaction.
	 */
	public boolean pcIsNew() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.isNew();
	}

	/**
	 * Query whether this instance is persistent in the datastore.
	 */
	public boolean pcIsPersistent() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.isPersistent();
	}

	/**
	 * Query whether this instance is transactional.
	 */
	public boolean pcIsTransactional() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.isTransactional();
	}

	/**
	 * Query whether this instance is being serialized into the datastore.
	 */
	public boolean pcSerializing() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.serializing();
	}

	/**
	 * Mark a field of this instance as modified.
	 */
	public void pcDirty(String fieldName) {
		if (pcStateManager == null)
			return;
		pcStateManager.dirty(fieldName);
	}


	/**
	 * Get the state manager for this instance.
	 */
	@Override
	public StateManager pcGetStateManager() {
		return pcStateManager;
	}


	/**
	 * Get the version of this instance from the state manager.
	 */
	public Object pcGetVersion() {
		if (pcStateManager == null)
			return null;
		return pcStateManager.getVersion();
	}

	/**
	 * Replace the state manager of this instance. This method is
	 * allowed even if this instance is currently managed by
	 * a state manager.
	 */
	public synchronized void pcReplaceStateManager(StateManager sm)
		throws java.lang.SecurityException {
		if (pcStateManager != null)	
			pcStateManager = pcStateManager.replaceStateManager(sm);
		else
			pcStateManager = sm;
	}


	/**
	 * Copy the key values from the specified oid into
	 * this instance.
	 */
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object o){
	}

	/**
	 * Copy the key values from the specified oid into
	 * this instance.
	 */
	public void pcCopyKeyFieldsFromObjectId(Object o){
	}

	/**
	 * Provide the key values in this instance to the specified
	 * state manager.
	 */
	public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object o){
	}

	/**
	 * Provide the key values in this instance to the specified
	 * state manager.
	 */
	public void pcCopyKeyFieldsToObjectId(Object o){
	}

	/**
	 * Return a new oid instance by invoking the constructor
	 * with no arguments. The constructor need not be public.
	 */
	public Object pcNewObjectIdInstance(){
		// There is no object-id class, so no oid instance is created.
		return null;
	}

	/**
	 * Return a new oid instance by invoking the constructor
	 * with a single String argument. The constructor need not
	 * be public.
	 */
	public Object pcNewObjectIdInstance(Object o){
		return null;
	}


	/**
	 * Return the detached state of this instance:
	 * <LI>True if detached.</LI>
	 * <LI>False if persistent.</LI>
	 * <LI>Null if indeterminate.</LI>
	 */

	public Boolean pcIsDetached () {
		if (pcStateManager != null) {
		    if (pcStateManager.isDetached ())
		        return Boolean.TRUE;
		    else
		        return Boolean.FALSE;
		} else {
		    // The DESERIALIZED marker does not count as detached.
		    if (pcGetDetachedState () != null && pcGetDetachedState () != PersistenceCapable.DESERIALIZED) {
		        return(Boolean.TRUE);
		    } else if (pcisDetachedStateDefinitive ()) {
		        return(Boolean.FALSE);
		    } else {
		    	/***
		    	 * instances that have not been detached or modified
		         *          are indeterminate
		    	 ***/
		        return(null);
		    }
		}
	}


	private boolean pcisDetachedStateDefinitive() {
		// Always false, so an instance with no state manager and no detached state reports null.
		return false;
	}


	/**
	 * Return detached state.
	 */
	public Object pcGetDetachedState(){
		return pcDetachedState;
	}

	/**
	 * Set detached state.
	 */
	public void pcSetDetachedState(Object state){
		this.pcDetachedState = state;
	}
}
