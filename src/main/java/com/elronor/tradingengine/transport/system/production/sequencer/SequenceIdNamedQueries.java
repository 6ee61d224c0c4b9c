/*
 * Holds the JPQL named queries used by the sequencer on a mapped superclass, and implements
 * OpenJPA's PersistenceCapable contract for a class with no managed fields. The static block
 * registers the class with PCRegistry using empty metadata arrays, so each field-index operation
 * rejects any index it is given. State queries delegate to the attached StateManager and fall back
 * to false or null when none is attached. Other code looks the queries up by name; for example,
 * SequenceModifierMBean runs FindActiveSequenceIds.
 */
package com.elronor.tradingengine.transport.system.production.sequencer;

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
 * As a mapped superclass, this class makes the named queries below visible to the persistence unit
 * without giving the class a table of its own.
 */
@MappedSuperclass
@NamedQueries
({
    // FindActiveSequenceIds returns each sequence id once for the given completion flag.
    // GetActiveOrderedSequence lists one id's entries lowest number first.
    // GetLargestSequenceNumber sorts descending, so its first result holds the highest number.
    // DeleteSequenceId and GetSequenceId match rows on the id and number pair. FindProductionInfo
    // looks up ProductionInfo by message OID.
    @NamedQuery(name = "FindActiveSequenceIds",query = "SELECT DISTINCT sid.sequenceId FROM SequenceId sid WHERE sid.isCompleted = :isCompleted"),
    @NamedQuery(name = "GetActiveOrderedSequence", query = "SELECT sid FROM SequenceId sid WHERE sid.sequenceId = :sequenceId AND sid.isCompleted = :isCompleted ORDER BY sid.sequenceNumber ASC"),
    @NamedQuery(name = "GetLargestSequenceNumber",query = "SELECT sid FROM SequenceId sid WHERE sid.sequenceId = :sequenceId ORDER BY sid.sequenceNumber DESC"),
    @NamedQuery(name = "DeleteSequenceId", query = "DELETE FROM SequenceId sid WHERE sid.sequenceId = :sequenceId AND sid.sequenceNumber = :sequenceNumber"),
    @NamedQuery(name = "GetSequenceId", query = "SELECT sid FROM SequenceId sid WHERE sid.sequenceId = :sequenceId AND sid.sequenceNumber = :sequenceNumber"),
    @NamedQuery(name = "FindProductionInfo", query = "SELECT pi FROM ProductionInfo pi WHERE pi.messageOID = :messageOID")
})
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"NP_BOOLEAN_RETURN_NULL", "UWF_UNWRITTEN_FIELD"}, justification = "false findbugs alerts for 'pcIsDetached' at line -1")
public class SequenceIdNamedQueries
implements PersistenceCapable
{
	
    // There is no persistent parent, so the inherited count is zero and index renumbering below
    // subtracts nothing.
    private static int pcInheritedFieldCount =
        0; 
    // The empty metadata arrays tell the registry that this class declares zero persistent fields.
    private static String[] pcFieldNames =
        new String[0]; 
    private static Class[] pcFieldTypes =
        new Class[0]; 
    private static byte[] pcFieldFlags =
        new byte[0]; 
    private static Class pcPCSuperclass =
        null; 
    // This is null while the instance is unmanaged, and every state query below checks for that
    // before delegating.
    protected transient StateManager pcStateManager;

    public int pcGetEnhancementContractVersion() { return 2; }
	// This caches the Class object, which the static block fills in the first time it runs.
	static Class sequenceIdNamedQueriesClass;
    
    static 
    {
        // Registration happens at class load. The fresh instance passed in lets the registry
        // produce further instances through pcNewInstance.
        PCRegistry.register
            ((sequenceIdNamedQueriesClass != null) 
            ? sequenceIdNamedQueriesClass 
            : (sequenceIdNamedQueriesClass = classForName
                ("com.elronor.tradingengine.transport.system.production.sequencer.SequenceIdNamedQueries"))
            , pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, 
            "SequenceIdNamedQueries", new SequenceIdNamedQueries());
    }
    
    /**
     * Class lookup based on class name.
     */
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cnfe)
        {
            // Rethrowing as an Error lets a missing class fail the static initializer, which
            // cannot throw the checked ClassNotFoundException.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
    

    // There are no managed fields, so clearing has nothing to reset.
    protected void pcClearFields() 
    {
              }

    public PersistenceCapable pcNewInstance(StateManager sm, 
        Object oid, boolean clear) 
    {
        SequenceIdNamedQueries result = new SequenceIdNamedQueries();
        if (clear) 
        {
            result.pcClearFields();
        }
        // The manager is assigned directly rather than through pcReplaceStateManager, because a
        // brand-new instance has no previous manager to consult.
        result.pcStateManager = sm;
        // The class has no key fields, so this call changes nothing.
        result.pcCopyKeyFieldsFromObjectId(oid);
        return (PersistenceCapable) result;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, 
        boolean clear) 
    {
        SequenceIdNamedQueries result = new SequenceIdNamedQueries();
        if (clear) 
        {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return (PersistenceCapable) result;
    }

    protected static int pcGetManagedFieldCount() 
    {
        // Zero managed fields, so a subclass's local indexes would start at its own inherited
        // count.
        return 0;
    }

    public void pcReplaceField(int index) 
    {
        
        // Indexes are global across the class hierarchy, and subtracting the inherited count turns
        // one into a local index. For example, index 0 gives renumber 0, which reaches the default
        // branch. Because no fields exist, every index throws IllegalArgumentException.
        int renumber = index - pcInheritedFieldCount;
        if (renumber < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (renumber)
        {
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcReplaceFields(int[] indices) 
    {
        // Indices are handled in array order, so the first invalid one throws and the rest are
        // skipped. An empty array does nothing.
        for (int i = 0; i < indices.length; i++)
        {
            pcReplaceField(indices[i]);
        }
    }

    public void pcProvideField(int index) 
    {
        
        int renumber = index - pcInheritedFieldCount;
        if (renumber < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (renumber)
        {
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] indices) 
    {
        for (int i = 0; i < indices.length; i++)
        {
            pcProvideField(indices[i]);
        }
    }

    protected void pcCopyField(SequenceIdNamedQueries from, int index) 
    {
        
        int renumber = index - pcInheritedFieldCount;
        if (renumber < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (renumber)
        {
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcCopyFields(Object fromObject, int[] indices) 
    {
        SequenceIdNamedQueries sm = (SequenceIdNamedQueries) fromObject;
        // Both objects must share one state manager, and that manager must be non-null. The checks
        // run in this order, so two unmanaged instances fail with IllegalStateException rather
        // than IllegalArgumentException.
        if (sm.pcStateManager != pcStateManager) 
        {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) 
        {
            throw new IllegalStateException();
        }
        for (int i = 0; i < indices.length; i++) 
        {
            pcCopyField(sm, indices[i]);
        }
    }

    public Object pcGetGenericContext() 
    {
        return (pcStateManager == null) ? null : pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId() 
    {
        return (pcStateManager == null) ? null : pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() 
    {
        return (pcStateManager == null) ? false : pcStateManager.isDeleted();
    }

    public boolean pcIsDirty() 
    {
        if (pcStateManager == null) 
        {
            return false;
        }
        StateManager sm = pcStateManager;
        // The dirty check runs before isDirty so that changes not reported through a setter are
        // still counted.
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    public boolean pcIsNew() 
    {
        return (pcStateManager == null) ? false : pcStateManager.isNew();
    }

    public boolean pcIsPersistent() 
    {
        return (pcStateManager == null) ? false : pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() 
    {
        return (pcStateManager == null) ? false : pcStateManager.isTransactional();
    }

    public boolean pcSerializing() 
    {
        return (pcStateManager == null) ? false : pcStateManager.serializing();
    }

    public void pcDirty(String fieldName) 
    {
        if (pcStateManager == null) 
        {
            return;
        }
        pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager() 
    {
        return pcStateManager;
    }

    public Object pcGetVersion()
    {
        return (pcStateManager == null) ? (Object)null
            : pcStateManager.getVersion();
    }

    // The method is synchronized so that two replacements cannot interleave. An existing manager
    // decides what replaces it instead of simply being overwritten.
    public synchronized void pcReplaceStateManager(StateManager sm) 
        throws SecurityException
    {
        if (this.pcStateManager != null)
        {
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
        } else
        { 
            this.pcStateManager = sm;
        }
    }

    // These key-field methods are empty because the class declares no key fields.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object o) 
    {
             
    }
    public void pcCopyKeyFieldsToObjectId(Object o) 
    {
             
    }
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, 
        Object o) 
    {
              
    }
    public void pcCopyKeyFieldsFromObjectId(Object o) 
    {
              
    }

    public Object pcNewObjectIdInstance() 
    {
        // Both overloads return null because the class has no object-id class.
        return null;
    }

    public Object pcNewObjectIdInstance(Object o) 
    {
        return null;
    }
    
    public Boolean pcIsDetached()
    {
        if (pcStateManager != null)
        {
           if (pcStateManager.isDetached()) return Boolean.TRUE;
           return Boolean.FALSE;

        }
        // With no manager attached, any detached state other than the DESERIALIZED marker counts
        // as detached.
        if (pcGetDetachedState() != null && pcGetDetachedState()
            != PersistenceCapable.DESERIALIZED) return Boolean.TRUE;
        
        // pcisDetachedStateDefinitive returns false, so with no manager and no real detached state
        // the result is null, meaning unknown.
        if (!pcisDetachedStateDefinitive()) return null;
            
        return Boolean.FALSE;
    }

    private boolean pcisDetachedStateDefinitive()
    {
        return false;
    }

	// The field is transient, so default serialization skips it. It holds whatever detached-state
	// object OpenJPA sets through pcSetDetachedState.
	private transient Object pcDetachedState;

	public Object pcGetDetachedState() 
	{
		return pcDetachedState;
	}

	public void pcSetDetachedState(Object detachState)
	{
		pcDetachedState = detachState;
	}
    
}
