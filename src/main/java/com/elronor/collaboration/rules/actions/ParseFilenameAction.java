/*
 * Defines a rule action persisted by OpenJPA in the single-table Action hierarchy; doAction yields
 * an empty MessageContext array whatever context it gets. The class declares no persistent fields,
 * so every PersistenceCapable field method checks that the index lies below the inherited count
 * and delegates to Action, throwing otherwise. Loading the class registers it with PCRegistry,
 * which OpenJPA uses to create instances through pcNewInstance. Externalization writes detached
 * state, then the id, version and timestamp, and readExternal reads them in that same order.
 */
package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.rules.MessageContext;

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
public class ParseFilenameAction extends Action
	implements PersistenceCapable, Externalizable
{
    /**
     * Fields managed by Action. An absolute index minus this count gives a local index, and only
     * negative local indexes are accepted.
     */
    private static int pcInheritedFieldCount = Action.pcGetManagedFieldCount ();
    /**
     * Left empty because there are no local fields; they must be set before the static block uses
     * them.
     */
    private static String pcFieldNames[] = {  };
    private static Class pcFieldTypes[] = {  };
    private static byte pcFieldFlags[] = {  };
    /**
     * Registration superclass, found through class$ and cached in actionClass.
     */
    private static java.lang.Class pcPCSuperclass = ParseFilenameAction.actionClass != null ? ParseFilenameAction.actionClass : (ParseFilenameAction.actionClass = class$ ("com.elronor.collaboration.rules.actions.Action"));
    protected transient boolean pcVersionInit;

    public ParseFilenameAction ()
    {
    }

    protected MessageContext[] doAction (MessageContext context)
        throws ActionException
    {
    	return new MessageContext[0];
    }

	/**
	 * Creates an empty instance and fills it through copyInto below.
	 */
	public Object copy() {
		ParseFilenameAction copy = new ParseFilenameAction();
		copyInto(copy);
		return copy;
	}

	/**
	 * Does nothing for a null target; otherwise only Action's state is copied, as this class holds
	 * none.
	 */
	public void copyInto(Object copy) {
		if (copy == null)
			return;

		super.copyInto(copy);
	}

    /**
     * Reports contract version 2 to OpenJPA.
     */
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Looks up a class by name and rethrows ClassNotFoundException as NoClassDefFoundError, so a
     * lookup failure aborts class initialization.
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
     * Placed after the static fields so PCRegistry gets the filled arrays, the superclass, the
     * alias "ParseFilenameAction" and a prototype instance.
     */
    static 
    {
        PCRegistry.register (ParseFilenameAction.parseFilenameActionClass != null ? ParseFilenameAction.parseFilenameActionClass : (ParseFilenameAction.parseFilenameActionClass = class$ ("com.elronor.collaboration.rules.actions.ParseFilenameAction")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ParseFilenameAction", new ParseFilenameAction ());
    }

    /**
     * Only inherited fields exist to clear.
     */
    protected void pcClearFields ()
    {
        super.pcClearFields ();
    }

    /**
     * If clear is true, the new instance's fields are cleared first. After the state manager is
     * assigned, key fields come from the object id in oid.
     */
    public PersistenceCapable pcNewInstance (StateManager sm, Object oid, boolean clear)
    {
        ParseFilenameAction p = new ParseFilenameAction ();
        if (clear)
        {
            p.pcClearFields ();
        }
        p.pcStateManager = sm;
        p.pcCopyKeyFieldsFromObjectId (oid);
        return p;
    }

    /**
     * No object id is applied in this overload, so key fields keep their constructed or cleared
     * state.
     */
    public PersistenceCapable pcNewInstance (StateManager sm, boolean clear)
    {
        ParseFilenameAction p = new ParseFilenameAction ();
        if (clear)
        {
            p.pcClearFields ();
        }
        p.pcStateManager = sm;
        return p;
    }

    /**
     * Action's count plus zero local fields.
     */
    protected static int pcGetManagedFieldCount ()
    {
        return 0 + Action.pcGetManagedFieldCount ();
    }

    /**
     * If Action managed 4 fields, index 1 gives j = -3 and goes up, while index 4 gives j = 0 and
     * throws IllegalArgumentException.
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
     * Handles indexes in order, and an exception halts the rest.
     */
    public void pcReplaceFields (int fields[])
    {
        for (int i = 0; i < fields.length; i++)
        {
            pcReplaceField (fields[i]);
        }
    }

    /**
     * Follows the same index rule as pcReplaceField.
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
     * Hands inherited indexes to Action for copying from p and rejects others.
     */
    protected void pcCopyField (ParseFilenameAction p, int i)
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
     * A non-matching type fails the cast. A different state manager raises
     * IllegalArgumentException, checked before the case of both managers being null, which raises
     * IllegalStateException.
     */
    public void pcCopyFields (Object other, int fieldIndices[])
    {
        ParseFilenameAction p = (ParseFilenameAction)other;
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
     * Mirrors writeExternal: unmanaged data, detached state, state manager, then id, version and
     * timestamp.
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
    }

    protected void pcReadUnmanaged (ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        super.pcReadUnmanaged (in);
    }

    /**
     * When a state manager exists and writeDetached returns true, nothing further is written. With
     * no manager, the detached state and a null placeholder are written, matching the two
     * readObject calls in readExternal.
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
        // Order must match readExternal exactly.
        out.writeLong (jpaId);
        out.writeInt (jpaVersion);
        out.writeLong (updateTimestamp);
    }

    protected void pcWriteUnmanaged (ObjectOutput out)
        throws IOException
    {
        super.pcWriteUnmanaged (out);
    }

    /**
     * Lazily filled caches used by the class$ lookups.
     */
    static Class actionClass;
    static Class parseFilenameActionClass;
}
