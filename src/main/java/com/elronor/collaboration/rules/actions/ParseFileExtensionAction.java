/*
 * Defines a rule action kept as an OpenJPA entity in the single-table Action hierarchy; its
 * doAction returns an empty MessageContext array for any context. It adds no persistent fields, so
 * the PersistenceCapable methods pass field indexes below the inherited count to Action and reject
 * higher ones. Class loading registers the type with PCRegistry, which later creates instances
 * through pcNewInstance. Externalization writes the detached state, followed by Action's id,
 * version and timestamp, and readExternal reads them back in that order.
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
public class ParseFileExtensionAction extends Action
	implements PersistenceCapable, Externalizable
{
    /**
     * Managed fields inherited from Action. Subtracting this from an absolute index yields a local
     * index, and a local index of zero or more is never valid here.
     */
    private static int pcInheritedFieldCount = Action.pcGetManagedFieldCount ();
    /**
     * Empty metadata because no fields are declared; the static block below reads these arrays
     * after they are set.
     */
    private static String pcFieldNames[] = {  };
    private static Class pcFieldTypes[] = {  };
    private static byte pcFieldFlags[] = {  };
    /**
     * Superclass for registration, resolved once through class$ and kept in actionClass.
     */
    private static java.lang.Class pcPCSuperclass = ParseFileExtensionAction.actionClass != null ? ParseFileExtensionAction.actionClass : (ParseFileExtensionAction.actionClass = class$ ("com.elronor.collaboration.rules.actions.Action"));
    protected transient boolean pcVersionInit;

    public ParseFileExtensionAction ()
    {
    }

    protected MessageContext[] doAction (MessageContext context)
        throws ActionException
    {
        return new MessageContext[0];
    }

	/**
	 * Makes a fresh instance and copies into it through copyInto below.
	 */
	public Object copy() {
		ParseFileExtensionAction copy = new ParseFileExtensionAction();
		copyInto(copy);
		return copy;
	}

	/**
	 * A null target returns without change. Otherwise Action copies its own state, and this class
	 * has none of its own to add.
	 */
	public void copyInto(Object copy) {
		if (copy == null)
			return;

		super.copyInto(copy);
	}

    /**
     * Contract version 2 reported to OpenJPA.
     */
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Resolves a class by name and turns a ClassNotFoundException into NoClassDefFoundError, so a
     * missing class fails static initialization.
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
     * Must stay after the static fields so PCRegistry receives initialized arrays, the superclass,
     * the alias "ParseFileExtensionAction" and a prototype instance.
     */
    static 
    {
        PCRegistry.register (ParseFileExtensionAction.parseFileExtensionActionClass != null ? ParseFileExtensionAction.parseFileExtensionActionClass : (ParseFileExtensionAction.parseFileExtensionActionClass = class$ ("com.elronor.collaboration.rules.actions.ParseFileExtensionAction")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ParseFileExtensionAction", new ParseFileExtensionAction ());
    }

    /**
     * Resets only inherited fields, since there are no local ones.
     */
    protected void pcClearFields ()
    {
        super.pcClearFields ();
    }

    /**
     * With clear set, fields are cleared before the state manager is assigned. The key fields are
     * then copied from the object id in oid.
     */
    public PersistenceCapable pcNewInstance (StateManager sm, Object oid, boolean clear)
    {
        ParseFileExtensionAction p = new ParseFileExtensionAction ();
        if (clear)
        {
            p.pcClearFields ();
        }
        p.pcStateManager = sm;
        p.pcCopyKeyFieldsFromObjectId (oid);
        return p;
    }

    /**
     * Unlike the overload above, no object id is applied, so key fields stay as constructed or
     * cleared.
     */
    public PersistenceCapable pcNewInstance (StateManager sm, boolean clear)
    {
        ParseFileExtensionAction p = new ParseFileExtensionAction ();
        if (clear)
        {
            p.pcClearFields ();
        }
        p.pcStateManager = sm;
        return p;
    }

    /**
     * Zero local fields plus Action's count.
     */
    protected static int pcGetManagedFieldCount ()
    {
        return 0 + Action.pcGetManagedFieldCount ();
    }

    /**
     * If Action managed 5 fields, index 2 gives j = -3 and is passed up, while index 5 gives j = 0
     * and is rejected.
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
     * Processes indexes in order and stops at the first exception.
     */
    public void pcReplaceFields (int fields[])
    {
        for (int i = 0; i < fields.length; i++)
        {
            pcReplaceField (fields[i]);
        }
    }

    /**
     * Applies the same index rule as pcReplaceField.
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
     * Delegates the copy from p to Action for inherited indexes and rejects the rest.
     */
    protected void pcCopyField (ParseFileExtensionAction p, int i)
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
     * Throws ClassCastException for a non-matching type. A different state manager raises
     * IllegalArgumentException before the null check, which raises IllegalStateException when both
     * managers are null.
     */
    public void pcCopyFields (Object other, int fieldIndices[])
    {
        ParseFileExtensionAction p = (ParseFileExtensionAction)other;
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
     * Reads in writeExternal's order: unmanaged data, detached state, state manager, id, version,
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
     * A present state manager may write the detached form itself and end the method by returning
     * true. Without a manager, the detached state and a null placeholder keep the stream aligned
     * with readExternal.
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
        // Must match the read order in readExternal.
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
     * Class caches filled lazily by class$ calls in the static initializers.
     */
    static Class actionClass;
    static Class parseFileExtensionActionClass;
}
