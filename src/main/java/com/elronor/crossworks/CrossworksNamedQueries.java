package com.elronor.crossworks;

import javax.persistence.MappedSuperclass;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.UserException;

/**
 * Abstract mapped superclass that only carries the PSEByFriendlyName named query. It implements
 * PersistenceCapable by hand with zero managed fields, so every per-field hook below rejects any
 * index.
 */
@MappedSuperclass
@NamedQueries(value = {
        @NamedQuery(name = "PSEByFriendlyName", query = "Select p from PSE p where p.friendlyName = :friendlyName") })
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "NP_BOOLEAN_RETURN_NULL",
        "UWF_UNWRITTEN_FIELD" }, justification = "false findbugs alerts for 'pcIsDetached' at line -1")
public abstract class CrossworksNamedQueries implements PersistenceCapable {
    // There is no persistence-capable superclass (pcPCSuperclass is null), so this class's field
    // indexes start at 0 and the count it hands on to subclasses is also 0.
    private static int pcInheritedFieldCount = 0;

    /**
     * An array containing managed field names.
     * 
     */
    private static String[] pcFieldNames = { };

    /**
     * An array containing managed field types.
     * 
     */
    private static Class[] pcFieldTypes = { };

    /**
     * An array containing field flags.
     * 
     */
    private static byte[] pcFieldFlags = { };

    /**
     * The persistence-capable superclass.
     * 
     */
    private static Class pcPCSuperclass = null;

    // Persistence Capable fields
    protected transient StateManager pcStateManager;

    // Auto-generated code magic variables
    static Class crossworksNamedQueriesClass;
    private transient Object pcDetachedState;

    static {
        // Registers the empty field metadata with OpenJPA when the class loads; the class
        // reference is cached in crossworksNamedQueriesClass on first use.
        PCRegistry.register(crossworksNamedQueriesClass != null ? crossworksNamedQueriesClass : (crossworksNamedQueriesClass = classForName("com.elronor.crossworks.CrossworksNamedQueries")),
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "CrossworksNamedQueries", null);
    }

    // OpenJPA reads this to check which enhancement contract the class follows.
    public int pcGetEnhancementContractVersion() {
        return 2;
    } // end of pcGetEnhancementContractVersion

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {

            // Turns a missing class into an Error, so the static registration fails class
            // initialization instead of running without a class.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    // Auto-generated code protected
    protected void pcClearFields() {
    } // end of pcClearFields

    // Auto-generated code newInstance
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        // The class is abstract, so no instance can be made for it here; the caller gets a
        // UserException.
        throw new UserException();
    } // end of pcNewInstance method

    // Auto-generated code newInstance
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        throw new UserException();
    } // end of pcNewInstance method

    protected static int pcGetManagedFieldCount() {
        return 0;
    } // end of pcGetManagedFieldCount

    // Auto-generated code concrete methods
    public void pcReplaceField(int idx) {
        // With no managed fields, any index, negative or not, ends in IllegalArgumentException.
        int relative = idx - pcInheritedFieldCount;
        if (relative < 0)
            throw new IllegalArgumentException();
        switch (relative) {
        default:
            throw new IllegalArgumentException();
        }
    } // end of pcReplaceField

    // Auto-generated code concrete methods
    public void pcReplaceFields(int[] fields) {
        // A null array throws NullPointerException; an empty one does nothing.
        int count = fields.length;
        for (int i = 0; i < count; i++)
            pcReplaceField(fields[i]);
    } // end of pcReplaceFields

    // Auto-generated code concrete methods
    public void pcProvideField(int idx) {
        int relative = idx - pcInheritedFieldCount;
        if (relative < 0)
            throw new IllegalArgumentException();
        switch (relative) {
        default:
            throw new IllegalArgumentException();
        }
    } // end of pcProvideField

    // Auto-generated code concrete methods
    public void pcProvideFields(int[] fields) {
        int count = fields.length;
        for (int i = 0; i < count; i++)
            pcProvideField(fields[i]);
    } // end of pcProvideFields

    protected void pcCopyField(CrossworksNamedQueries from, int idx) {
        int relative = idx - pcInheritedFieldCount;
        if (relative < 0)
            throw new IllegalArgumentException();
        switch (relative) {
        default:
            throw new IllegalArgumentException();
        }
    } // end of pcCopyField

    // Auto-generated code concrete methods
    public void pcCopyFields(Object other, int[] fields) {
        CrossworksNamedQueries o = (CrossworksNamedQueries) other;
        // Both objects must share the same non-null state manager; copying between different
        // managers, or with none, is refused.
        if (o.pcStateManager != this.pcStateManager)
            throw new IllegalArgumentException();
        if (this.pcStateManager == null)
            throw new IllegalStateException();
        int count = fields.length;
        for (int i = 0; i < count; i++) {
            pcCopyField(o, fields[i]);
        }
    } // end of pcCopyFields

    // Auto-generated code non-interface methods
    public Object pcGetGenericContext() {
        if (pcStateManager == null)
            return null;
        return pcStateManager.getGenericContext();
    } // end of pcGetGenericContext

    // Auto-generated code non-interface methods
    @Override
    public Object pcFetchObjectId() {
        if (pcStateManager == null)
            return null;
        else
            return pcStateManager.fetchObjectId();
    } // end of pcFetchObjectID

    // Auto-generated code non-interface methods
    @Override
    public boolean pcIsDeleted() {
        if (pcStateManager == null)
            return false;
        else
            return pcStateManager.isDeleted();
    } // end of pcIsDeleted

    // Auto-generated code non-interface methods
    @Override
    public boolean pcIsDirty() {
        if (pcStateManager == null)
            return false;
        else {
            StateManager sm = pcStateManager;
            // Runs OpenJPA's dirty check on the manager before its dirty flag is read.
            RedefinitionHelper.dirtyCheck(sm);
            return sm.isDirty();
        }
    } // end of pcIsDirty

    // Auto-generated code non-interface methods
    @Override
    public boolean pcIsNew() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isNew();
    } // end of pcIsNew

    // Auto-generated code non-interface methods
    @Override
    public boolean pcIsPersistent() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isPersistent();
    } // end of pcIsPersistent

    // Auto-generated code non-interface methods
    @Override
    public boolean pcIsTransactional() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isTransactional();
    } // end of pcIsTransactional

    // Auto-generated code non-interface methods
    public boolean pcSerializing() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.serializing();
    }

    // Auto-generated code non-interface methods
    public void pcDirty(String fieldName) {
        if (pcStateManager == null)
            return;
        pcStateManager.dirty(fieldName);
    }

    // Auto-generated code non-interface methods
    @Override
    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    // Auto-generated code non-interface methods
    public Object pcGetVersion() {
        return (pcStateManager == null) ? null : pcStateManager.getVersion();
    }

    // Auto-generated code non-interface methods
    public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
        // An existing state manager decides what replaces it; the given one is used directly only
        // when none is set.
        if (this.pcStateManager != null)
            pcStateManager = this.pcStateManager.replaceStateManager(sm);
        else
            pcStateManager = sm;
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object obj) {
    } // end of pcCopyKeyFieldsToObjectId

    public void pcCopyKeyFieldsToObjectId(Object obj) {
    } // end of pcCopyKeyFieldsToObjectId

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object obj) {
    } // end of pcCopyKeyFieldsFromObjectId

    public void pcCopyKeyFieldsFromObjectId(Object obj) {
    } // end of pcCopyKeyFieldsFromObjectId

    // There are no identity fields, so there is no object id instance to build and null is
    // returned.
    public Object pcNewObjectIdInstance() {
        return null;
    } // end of pcNewObjectIdInstance method

    public Object pcNewObjectIdInstance(Object obj) {
        return null;
    } // end of pcNewObjectIdInstance method

    // With a state manager, its answer is final. Without one, the result is TRUE or null, never
    // FALSE, because pcisDetachedStateDefinitive() always returns false.
    public Boolean pcIsDetached() {
        // if there's no SM, we are either transient, or jdo1 detached
        if (pcStateManager != null)
            return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
        // A detached state other than the DESERIALIZED marker means the object was detached.
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
            return Boolean.TRUE;

        // if our implementation cannot deserialize non-detached objects, then
        // its correct to return
        // false here.
        // otherwise, returning null indicates that we don't know -- enhancer
        // will call pcGetDetachedState
        // next and be able to make a positive identification
        if (pcisDetachedStateDefinitive())
            return Boolean.FALSE;

        return null;
    } // end of pcIsDetached

    private boolean pcisDetachedStateDefinitive() {
        return false;
    } // end of pcisDetachedStateDefinitive

    public Object pcGetDetachedState() {
        return pcDetachedState;
    } // end of pcGetDetachedState

    public void pcSetDetachedState(Object state) {
        this.pcDetachedState = state;
    } // end of pcSetDetachedState
}
