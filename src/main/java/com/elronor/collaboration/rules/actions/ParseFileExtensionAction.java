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
 * Mapped into the shared single table. It adds no persistent fields to Action, so all managed
 * indexes are inherited.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class ParseFileExtensionAction extends Action
	implements PersistenceCapable, Externalizable
{
    /**
     * Start of this class's own fields in the absolute numbering. With none declared, any index at
     * or above this value is invalid here.
     */
    private static int pcInheritedFieldCount = Action.pcGetManagedFieldCount ();
    private static String pcFieldNames[] = {  };
    private static Class pcFieldTypes[] = {  };
    private static byte pcFieldFlags[] = {  };
    /**
     * Action's Class is resolved once by name and kept in actionClass.
     */
    private static java.lang.Class pcPCSuperclass = ParseFileExtensionAction.actionClass != null ? ParseFileExtensionAction.actionClass : (ParseFileExtensionAction.actionClass = class$ ("com.elronor.collaboration.rules.actions.Action"));
    protected transient boolean pcVersionInit;

    public ParseFileExtensionAction ()
    {
    }

    /**
     * Always returns an empty array, whatever the context holds.
     */
    protected MessageContext[] doAction (MessageContext context)
        throws ActionException
    {
        return new MessageContext[0];
    }

	public Object copy() {
		ParseFileExtensionAction copy = new ParseFileExtensionAction();
		copyInto(copy);
		return copy;
	}

	/**
	 * A null target is ignored. Otherwise Action's copyInto copies the inherited settings.
	 */
	public void copyInto(Object copy) {
		if (copy == null)
			return;

		super.copyInto(copy);
	}

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Turns a missing class into NoClassDefFoundError, so a failure during static setup aborts
     * class loading.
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
        PCRegistry.register (ParseFileExtensionAction.parseFileExtensionActionClass != null ? ParseFileExtensionAction.parseFileExtensionActionClass : (ParseFileExtensionAction.parseFileExtensionActionClass = class$ ("com.elronor.collaboration.rules.actions.ParseFileExtensionAction")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ParseFileExtensionAction", new ParseFileExtensionAction ());
    }

    protected void pcClearFields ()
    {
        super.pcClearFields ();
    }

    /**
     * With flag set, fields are cleared before the state manager is assigned. The key fields are
     * then copied from the object id in obj.
     */
    public PersistenceCapable pcNewInstance (StateManager statemanager, Object obj, boolean flag)
    {
        ParseFileExtensionAction p = new ParseFileExtensionAction ();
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
        ParseFileExtensionAction p = new ParseFileExtensionAction ();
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
     * Only indexes below pcInheritedFieldCount are valid, and they are passed to Action. For
     * example, with 3 inherited fields, index 3 gives j = 0 and throws.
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
     * The source must share this instance's state manager, and that manager must not be null. Two
     * unmanaged instances pass the first check and fail the second.
     */
    public void pcCopyFields (Object obj, int ai[])
    {
        ParseFileExtensionAction p = (ParseFileExtensionAction)obj;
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
     * Reads mirror writeExternal field for field: unmanaged data, detached state, state manager,
     * id, version, timestamp. Any change must be made in both places.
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
        // If the state manager reports it wrote the detached form, the fields are skipped.
        // Unmanaged instances write detached state plus a null state manager, matching the two
        // readObject calls.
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
    static Class parseFileExtensionActionClass;
}
