/*
 * Supplies an EDIFACT parser to the parsing behaviour inherited from ParseEdiAction, and makes the
 * class a persistent, externalizable OpenJPA entity stored in its parent's single table. It
 * declares no persistent fields of its own. The replace, provide and copy methods pass every field
 * index below the inherited count up to the superclass and reject any index at or above it. The
 * static initializer registers the class with PCRegistry so OpenJPA can build instances through
 * pcNewInstance. writeExternal and readExternal must handle the same inherited fields in the same
 * order.
 */
package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.parsers.Parser;
import com.elronor.collaboration.parsers.edi.EdifactParser;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class ParseEdifactAction extends ParseEdiAction
	implements PersistenceCapable, Externalizable
{
    /**
     * Count of managed fields declared above this class. Local indexes are computed as i minus
     * this value, so any result of zero or more would name a field of this class, and it has none.
     */
    private static int pcInheritedFieldCount = ParseEdiAction.pcGetManagedFieldCount ();
    /**
     * These arrays are empty because the class adds no persistent fields. They must be initialized
     * before the static block below, which passes them to PCRegistry.
     */
    private static String pcFieldNames[] = {  };
    private static Class pcFieldTypes[] = {  };
    private static byte pcFieldFlags[] = {  };
    /**
     * Superclass handed to PCRegistry. class$ loads it on first use and caches it in
     * parseEdiActionClass.
     */
    private static java.lang.Class pcPCSuperclass = ParseEdifactAction.parseEdiActionClass != null ? ParseEdifactAction.parseEdiActionClass : (ParseEdifactAction.parseEdiActionClass = class$ ("com.elronor.collaboration.rules.actions.ParseEdiAction"));
    protected transient boolean pcVersionInit;

    public ParseEdifactAction ()
    {
    }

    /**
     * Ignores the MIME type and builds a new EdifactParser on each call, so no parser instance is
     * shared between calls.
     */
    protected Parser getParser (String contentMimeType)
    {
	return new EdifactParser ();
    }

	/**
	 * Fills the new instance through the inherited copyInto, because this class has no extra state
	 * to copy.
	 */
	public Object copy() {
		ParseEdifactAction copy = new ParseEdifactAction();
		copyInto(copy);
		return copy;
	}

    /**
     * Reports OpenJPA contract version 2 for this persistent type.
     */
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Loads a class by name. A ClassNotFoundException is rethrown as NoClassDefFoundError, an
     * Error, so a failure during static setup fails class initialization.
     */
    static Class class$ (String className)
    {
        try
        {
            return Class.forName (className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError (e.getMessage ());
        }
    }

    /**
     * Runs after the static fields above are set, so it passes filled values: the class, its empty
     * field metadata, the superclass, the alias "ParseEdifactAction" and a prototype instance.
     */
    static 
    {
        PCRegistry.register (ParseEdifactAction.parseEdifactActionClass != null ? ParseEdifactAction.parseEdifactActionClass : (ParseEdifactAction.parseEdifactActionClass = class$ ("com.elronor.collaboration.rules.actions.ParseEdifactAction")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ParseEdifactAction", new ParseEdifactAction ());
    }

    /**
     * No local fields, so clearing only resets the inherited ones.
     */
    protected void pcClearFields ()
    {
        super.pcClearFields ();
    }

    /**
     * If clear is true, fields are reset to defaults before the state manager is attached. Key
     * fields are then filled from the object id in oid.
     */
    public PersistenceCapable pcNewInstance (StateManager sm, Object oid, boolean clear)
    {
        ParseEdifactAction p = new ParseEdifactAction ();
        if (clear)
        {
            p.pcClearFields ();
        }
        p.pcStateManager = sm;
        p.pcCopyKeyFieldsFromObjectId (oid);
        return p;
    }

    /**
     * Same as the overload above but with no object id, so key fields keep their constructed or
     * cleared values.
     */
    public PersistenceCapable pcNewInstance (StateManager sm, boolean clear)
    {
        ParseEdifactAction p = new ParseEdifactAction ();
        if (clear)
        {
            p.pcClearFields ();
        }
        p.pcStateManager = sm;
        return p;
    }

    /**
     * Adds zero to the parent's count; any subclass would read this total as its own inherited
     * count.
     */
    protected static int pcGetManagedFieldCount ()
    {
        return 0 + ParseEdiAction.pcGetManagedFieldCount ();
    }

    /**
     * If the inherited count were 8, index 3 gives j = -5 and goes to the superclass, while index
     * 8 gives j = 0 and throws IllegalArgumentException.
     */
    public void pcReplaceField (int i)
    {
        int j = i - pcInheritedFieldCount;
        if (j >= 0)
        {
            throw new IllegalArgumentException ();
        }
        else
        {
            super.pcReplaceField (i);
            return;
        }
    }

    /**
     * Handles indexes in array order. An exception on one index stops the loop, and indexes
     * already handled stay replaced.
     */
    public void pcReplaceFields (int fields[])
    {
        for (int i = 0; i < fields.length; i++)
        {
            pcReplaceField (fields[i]);
        }
    }

    /**
     * Uses the same index rule as pcReplaceField: a negative local index is passed up, and any
     * other index is rejected.
     */
    public void pcProvideField (int i)
    {
        int j = i - pcInheritedFieldCount;
        if (j >= 0)
        {
            throw new IllegalArgumentException ();
        }
        else
        {
            super.pcProvideField (i);
            return;
        }
    }

    public void pcProvideFields (int fields[])
    {
        for (int i = 0; i < fields.length; i++)
        {
            pcProvideField (fields[i]);
        }
    }

    /**
     * Copies field i from p into this object through the superclass, under the same index rule.
     */
    protected void pcCopyField (ParseEdifactAction p, int i)
    {
        int j = i - pcInheritedFieldCount;
        if (j >= 0)
        {
            throw new IllegalArgumentException ();
        }
        else
        {
            super.pcCopyField (p, i);
            return;
        }
    }

    /**
     * The cast throws ClassCastException if other is not a ParseEdifactAction.
     */
    public void pcCopyFields (Object other, int fieldIndices[])
    {
        ParseEdifactAction p = (ParseEdifactAction)other;
        // A different state manager is checked first and raises IllegalArgumentException. If both
        // managers are null, IllegalStateException follows.
        if (p.pcStateManager != pcStateManager)
        {
            throw new IllegalArgumentException ();
        }
        if (pcStateManager == null)
        {
            throw new IllegalStateException ();
        }
        for (int i = 0; i < fieldIndices.length; i++)
        {
            pcCopyField (p, fieldIndices[i]);
        }
    }

    /**
     * Reads in the exact order writeExternal writes: unmanaged data, detached state, state
     * manager, then id, version, timestamp and the five parse flags.
     */
    public void readExternal (ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        pcReadUnmanaged (in);
        pcSetDetachedState (in.readObject ());
        pcReplaceStateManager ((StateManager)in.readObject ());
        jpaId = in.readLong ();
        jpaVersion = in.readInt ();
        updateTimestamp = in.readLong ();
        parseEdiControlId = in.readBoolean ();
        parseEnhancedReceiverRoutingId = in.readBoolean ();
        parseEnhancedSenderRoutingId = in.readBoolean ();
        parseReceiverRoutingId = in.readBoolean ();
        parseSenderRoutingId = in.readBoolean ();
    }

    protected void pcReadUnmanaged (ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        super.pcReadUnmanaged (in);
    }

    /**
     * With a state manager present, the manager writes the detached form, and a true result ends
     * the method there. With no manager, the detached state and a null placeholder are written so
     * that the two readObject calls in readExternal line up.
     */
    public void writeExternal (ObjectOutput out)
        throws IOException
    {
        pcWriteUnmanaged (out);
        if (pcStateManager != null)
        {
            if (pcStateManager.writeDetached (out))
            {
                return;
            }
        }
        else
        {
            out.writeObject (pcGetDetachedState ());
            out.writeObject (null);
        }
        // Field order here must match readExternal; changing it breaks reading of streams written
        // earlier.
        out.writeLong (jpaId);
        out.writeInt (jpaVersion);
        out.writeLong (updateTimestamp);
        out.writeBoolean (parseEdiControlId);
        out.writeBoolean (parseEnhancedReceiverRoutingId);
        out.writeBoolean (parseEnhancedSenderRoutingId);
        out.writeBoolean (parseReceiverRoutingId);
        out.writeBoolean (parseSenderRoutingId);
    }

    protected void pcWriteUnmanaged (ObjectOutput out)
        throws IOException
    {
        super.pcWriteUnmanaged (out);
    }

    /**
     * Caches for the class$ lookups, set lazily by the ternaries above.
     */
    static Class parseEdiActionClass;
    static Class parseEdifactActionClass;
}
