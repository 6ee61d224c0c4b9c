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

/**
 * Mapped into the shared single table. It adds no persistent fields to Action, so every managed
 * index is inherited.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class ParseFilenameAction extends Action
	implements PersistenceCapable, Externalizable
{
    /**
     * Offset where this class's own fields would begin. Since it declares none, indexes at or
     * above this value are rejected.
     */
    private static int pcInheritedFieldCount = Action.pcGetManagedFieldCount ();
    private static String pcFieldNames[] = {  };
    private static Class pcFieldTypes[] = {  };
    private static byte pcFieldFlags[] = {  };
    /**
     * Action's Class is resolved by name once and cached in actionClass.
     */
    private static java.lang.Class pcPCSuperclass = ParseFilenameAction.actionClass != null ? ParseFilenameAction.actionClass : (ParseFilenameAction.actionClass = class$ ("com.elronor.collaboration.rules.actions.Action"));
    protected transient boolean pcVersionInit;

    public ParseFilenameAction ()
    {
    }

    protected MessageContext[] doAction (MessageContext context)
        throws ActionException
    {
    	// Always returns an empty array, whatever the context holds.
    	return new MessageContext[0];
    }

	/**
	 * The copy gets only what copyInto sets on it.
	 */
	public Object copy() {
		ParseFilenameAction copy = new ParseFilenameAction();
		copyInto(copy);
		return copy;
	}

	/**
	 * Returns at once for a null target.
	 */
	public void copyInto(Object copy) {
		if (copy == null)
			return;

	}

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * A missing class becomes NoClassDefFoundError, which makes class loading fail during static
     * setup.
     */
    static Class class$ (String s)
    {
        try
        {
            return Class.forName (s);
        }
        catch (ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError (classnotfoundexception.getMessage ());
        }
    }

    /**
     * Registers the empty field tables, superclass and alias with PCRegistry at class load, along
     * with a prototype instance.
     */
    static 
    {
        PCRegistry.register (ParseFilenameAction.parseFilenameActionClass != null ? ParseFilenameAction.parseFilenameActionClass : (ParseFilenameAction.parseFilenameActionClass = class$ ("com.elronor.collaboration.rules.actions.ParseFilenameAction")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ParseFilenameAction", new ParseFilenameAction ());
    }

    protected void pcClearFields ()
    {
        super.pcClearFields ();
    }

    /**
     * If flag is true, the new instance's fields are cleared first. After the state manager is
     * assigned, key fields come from the object id in obj.
     */
    public PersistenceCapable pcNewInstance (StateManager statemanager, Object obj, boolean flag)
    {
        ParseFilenameAction p = new ParseFilenameAction ();
        if (flag)
        {
            p.pcClearFields ();
        }
        p.pcStateManager = statemanager;
        p.pcCopyKeyFieldsFromObjectId (obj);
        return p;
    }

    public PersistenceCapable pcNewInstance (StateManager statemanager, boolean flag)
    {
        ParseFilenameAction p = new ParseFilenameAction ();
        if (flag)
        {
            p.pcClearFields ();
        }
        p.pcStateManager = statemanager;
        return p;
    }

    protected static int pcGetManagedFieldCount ()
    {
        return 0 + Action.pcGetManagedFieldCount ();
    }

    /**
     * Rejects any index that would belong to this class (j >= 0) and passes the rest to Action.
     * For example, with 3 inherited fields, index 2 is delegated and index 3 throws.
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

    public void pcReplaceFields (int ai[])
    {
        for (int i = 0; i < ai.length; i++)
        {
            pcReplaceField (ai[i]);
        }
    }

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

    public void pcProvideFields (int ai[])
    {
        for (int i = 0; i < ai.length; i++)
        {
            pcProvideField (ai[i]);
        }
    }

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
     * Requires a source sharing this instance's state manager, and that manager must be non-null.
     * Two unmanaged instances pass the identity check but then get IllegalStateException.
     */
    public void pcCopyFields (Object obj, int ai[])
    {
        ParseFilenameAction p = (ParseFilenameAction)obj;
        if (p.pcStateManager != pcStateManager)
        {
            throw new IllegalArgumentException ();
        }
        if (pcStateManager == null)
        {
            throw new IllegalStateException ();
        }
        for (int i = 0; i < ai.length; i++)
        {
            pcCopyField (p, ai[i]);
        }
    }

    /**
     * Read order must match writeExternal exactly: unmanaged data, detached state, state manager,
     * id, version, timestamp.
     */
    public void readExternal (ObjectInput objectinput)
        throws IOException, ClassNotFoundException
    {
        pcReadUnmanaged (objectinput);
        pcSetDetachedState (objectinput.readObject ());
        pcReplaceStateManager ((StateManager)objectinput.readObject ());
        jpaId = objectinput.readLong ();
        jpaVersion = objectinput.readInt ();
        updateTimestamp = objectinput.readLong ();
    }

    protected void pcReadUnmanaged (ObjectInput objectinput)
        throws IOException, ClassNotFoundException
    {
        super.pcReadUnmanaged (objectinput);
    }

    public void writeExternal (ObjectOutput objectoutput)
        throws IOException
    {
        pcWriteUnmanaged (objectoutput);
        // If the state manager reports it wrote the detached form, no field values follow.
        // Otherwise, for an unmanaged instance, detached state and a null state manager are
        // written first, as readExternal expects.
        if (pcStateManager != null)
        {
            if (pcStateManager.writeDetached (objectoutput))
            {
                return;
            }
        }
        else
        {
            objectoutput.writeObject (pcGetDetachedState ());
            objectoutput.writeObject (null);
        }
        objectoutput.writeLong (jpaId);
        objectoutput.writeInt (jpaVersion);
        objectoutput.writeLong (updateTimestamp);
    }

    protected void pcWriteUnmanaged (ObjectOutput objectoutput)
        throws IOException
    {
        super.pcWriteUnmanaged (objectoutput);
    }

    static Class actionClass;
    static Class parseFilenameActionClass;
}
