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

/**
 * Mapped into the shared single table. This class declares no persistent fields of its own, so
 * every managed field index belongs to ParseEdiAction.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class ParseEdifactAction extends ParseEdiAction
	implements PersistenceCapable, Externalizable
{
    /**
     * Index of this class's first own field in the absolute numbering. Since it adds none, any
     * index at or above this value is out of range here.
     */
    private static int pcInheritedFieldCount = ParseEdiAction.pcGetManagedFieldCount ();
    private static String pcFieldNames[] = {  };
    private static Class pcFieldTypes[] = {  };
    private static byte pcFieldFlags[] = {  };
    /**
     * The superclass is looked up by name once and cached in parseEdiActionClass for later use.
     */
    private static java.lang.Class pcPCSuperclass = ParseEdifactAction.parseEdiActionClass != null ? ParseEdifactAction.parseEdiActionClass : (ParseEdifactAction.parseEdiActionClass = class$ ("com.elronor.collaboration.rules.actions.ParseEdiAction"));
    protected transient boolean pcVersionInit;

    public ParseEdifactAction ()
    {
    }

    /**
     * contentMimeType is ignored, and every call returns a new EdifactParser.
     */
    protected Parser getParser (String contentMimeType)
    {
	return new EdifactParser ();
    }

	/**
	 * Makes a new instance and lets copyInto carry the settings across.
	 */
	public Object copy() {
		ParseEdifactAction copy = new ParseEdifactAction();
		copyInto(copy);
		return copy;
	}

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * A ClassNotFoundException becomes an Error, so a failed lookup during static setup stops the
     * class from loading.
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
     * Registers this type's (empty) field metadata and superclass with OpenJPA's PCRegistry when
     * the class loads, passing a prototype instance.
     */
    static 
    {
        PCRegistry.register (ParseEdifactAction.parseEdifactActionClass != null ? ParseEdifactAction.parseEdifactActionClass : (ParseEdifactAction.parseEdifactActionClass = class$ ("com.elronor.collaboration.rules.actions.ParseEdifactAction")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ParseEdifactAction", new ParseEdifactAction ());
    }

    protected void pcClearFields ()
    {
        super.pcClearFields ();
    }

    /**
     * If flag is true, fields are reset to defaults before the state manager is attached. Key
     * fields are then filled from the object id in obj.
     */
    public PersistenceCapable pcNewInstance (StateManager statemanager, Object obj, boolean flag)
    {
        ParseEdifactAction p = new ParseEdifactAction ();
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
        ParseEdifactAction p = new ParseEdifactAction ();
        if (flag)
        {
            p.pcClearFields ();
        }
        p.pcStateManager = statemanager;
        return p;
    }

    protected static int pcGetManagedFieldCount ()
    {
        return 0 + ParseEdiAction.pcGetManagedFieldCount ();
    }

    /**
     * j is the index relative to this class. Because the class has no fields, j >= 0 is rejected
     * and lower indexes go to the superclass. For example, with 8 inherited fields, index 8 throws
     * and indexes 0 to 7 are delegated.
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
     * Both instances must share one non-null state manager. The identity check comes first, so two
     * unmanaged instances pass it and then fail with IllegalStateException.
     */
    public void pcCopyFields (Object obj, int ai[])
    {
        ParseEdifactAction p = (ParseEdifactAction)obj;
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
     * Must read in exactly the order writeExternal writes: unmanaged data, detached state, state
     * manager, then the inherited fields. Adding or reordering a field means changing both
     * methods.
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
        // These five flags are inherited from ParseEdiAction. Their order must match
        // writeExternal.
        parseEdiControlId = objectinput.readBoolean ();
        parseEnhancedReceiverRoutingId = objectinput.readBoolean ();
        parseEnhancedSenderRoutingId = objectinput.readBoolean ();
        parseReceiverRoutingId = objectinput.readBoolean ();
        parseSenderRoutingId = objectinput.readBoolean ();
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
        // A managed instance lets its state manager write the detached form, and if that returns
        // true no field values follow. An unmanaged instance writes its detached state and a null
        // state manager, which readExternal reads back as two objects.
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
        objectoutput.writeBoolean (parseEdiControlId);
        objectoutput.writeBoolean (parseEnhancedReceiverRoutingId);
        objectoutput.writeBoolean (parseEnhancedSenderRoutingId);
        objectoutput.writeBoolean (parseReceiverRoutingId);
        objectoutput.writeBoolean (parseSenderRoutingId);
    }

    protected void pcWriteUnmanaged (ObjectOutput objectoutput)
        throws IOException
    {
        super.pcWriteUnmanaged (objectoutput);
    }

    static Class parseEdiActionClass;
    static Class parseEdifactActionClass;
}
