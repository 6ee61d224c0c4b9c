/*
 * Handles a message once it is processed after waiting for a pull. Entering the state first runs
 * the parent entry logic. It then moves a triggered action-tree restart node into the active
 * restart-node metadata and publishes the pull-wait processing event. Last, it counts rewinds in
 * message metadata and rejects the message once the configured maximum is reached. The maximum and
 * the counter both live as text in message metadata, and missing or invalid values fall back to 3
 * and 0. The rest is the OpenJPA persistence and Externalizable plumbing; it adds no fields of its
 * own, so every field index goes to MessageState.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;

/**
 * The message is being processed after having been waiting for a pull.
 */
@Entity
@DataCache(name = "messages")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class PullWaitProcessingState extends FinalMessageState implements PersistenceCapable, Externalizable
{
    private static final Logger logger = Logger.getLogger(PullWaitProcessingState.class);
    /**
     * Reason text attached as "RejectedReason" when a message is rejected for reaching the rewind
     * limit.
     */
    private static String REJECT_MAX_REWIND_ATTEMPTS_ERROR_MESSAGE = "Pull response retry limit reached";

    /** State name. */
    public static final String TYPE = "PullWaitProcessingState";

    /**
     * Get the state name.
     * 
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return TYPE;
    }

    /**
     * Get the flag indicating whether a backup should be attempted (may actually complete with
     * failure).
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean getDoBackup()
    {
        return getDoBackupInMessageHandler();
    }

    /**
     * Reset the action tree sync points, publish the state transition and check the rewind attempts.
     * 
     * {@inheritDoc}
     */
    @Override
    protected void doEnter()
    {
        // The restart-node metadata is moved before the event is published, so listeners see the
        // updated node. The rewind check runs last, so the event is published even for a message
        // that this entry then rejects.
        super.doEnter();

        resetActionTreeSyncPoints();

        Event.publish(EventType.Messaging_Message_MessagePullWaitProcessing, getMessage());

        checkRewindAttempts();
    }

    /**
     * Copies the triggered restart node into ExecuteActionTreeRestartNode and deletes the trigger
     * key. A later entry without a new trigger therefore leaves the restart node unchanged.
     */
    private void resetActionTreeSyncPoints()
    {
        // If this branch of the action tree was processed before, reset the sync points
        if (getMessage().getMetadata("TriggeredExecuteActionTreeRestartNode") != null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Resetting the action tree sync points.");
            }

            getMessage().setMetadata(	"ExecuteActionTreeRestartNode",
                                     	getMessage().getMetadata("TriggeredExecuteActionTreeRestartNode"));

            getMessage().removeMetadata("TriggeredExecuteActionTreeRestartNode");
        }
    }

    /**
     * Only rewound messages are counted. With the default maximum of 3, successive rewound entries
     * store 1, 2 and 3; the fourth reads 3, finds 3 >= 3 and rejects the message.
     */
    private void checkRewindAttempts()
    {
        if (getMessage().isRewound())
        {
            int currentRewindAttempt = getCurrentRewindAttempts();

            // A maximum of zero or below rejects on the first rewound entry. On rejection the
            // stored count is left unchanged.
            if (currentRewindAttempt >= getMaxRewindAttempts())
            {
                // Reject message
                getMessage().reject(EventType.Messaging_Message_MessageRejected, new ExtendedEventContent(	"RejectedReason",
                                    														REJECT_MAX_REWIND_ATTEMPTS_ERROR_MESSAGE), true, false);
            }
            else
            {
                // The pre-increment stores the next count as text, and the following entry reads
                // that value back through getCurrentRewindAttempts.
                getMessage().setMetadata(	"message.WaitForPull.RewindAttempts",
                                         	String.valueOf(++currentRewindAttempt));
            }
        }
    }

    /**
     * Returns 3 when the metadata key is missing or does not parse as an integer. Negative or zero
     * values parse and are returned as given.
     */
    private int getMaxRewindAttempts()
    {
        if (getMessage().getMetadata("message.WaitForPull.MaxRewindAttempts") == null)
        {
            logger.warn("Metadata message.WaitForPull.MaxRewindAttempts not set. Using default: 3");
            return 3;
        }
        else
        // check for number format exception
        {
            try
            {
                return Integer.parseInt(getMessage().getMetadata("message.WaitForPull.MaxRewindAttempts"));
            }
            catch (NumberFormatException e)
            {
                logger.warn("Expected integer value for: message.WaitForPull.MaxRewindAttempts metadata. Using default: 3");
                return 3;
            }
        }
    }

    /**
     * A missing or non-integer counter counts as zero, so an unreadable value restarts the count
     * instead of failing the state entry.
     */
    private int getCurrentRewindAttempts()
    {
        if (getMessage().getMetadata("message.WaitForPull.RewindAttempts") == null)
        {
            return 0;
        }
        else
        // check for number format exception
        {
            try
            {
                return Integer.parseInt(getMessage().getMetadata("message.WaitForPull.RewindAttempts"));
            }
            catch (NumberFormatException e)
            {
                logger.warn("Expected integer value for: message.WaitForPull.RewindAttempts metadata. Using zero instead.");
                return 0;
            }
        }
    }

    /**
     * The inherited count is taken from MessageState, which is also registered below as the
     * persistent superclass. Indexes under this count are passed upward.
     */
    private static int pcInheritedFieldCount = MessageState.pcGetManagedFieldCount();
    private static String[] pcFieldNames = new String[0];
    private static Class[] pcFieldTypes = new Class[0];
    private static byte[] pcFieldFlags = new byte[0];
    private static Class pcPCSuperclass = (PullWaitProcessingState.messageStateClass != null ? PullWaitProcessingState.messageStateClass : (PullWaitProcessingState.messageStateClass = classForName("com.elronor.collaboration.MessageState")));
    protected transient boolean pcVersionInit;

    @Override
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }
    static Class messageStateClass;
    static Class pullWaitProcessingStateClass;

    static
    {
        // Registers this class, its empty own-field metadata and a prototype instance with
        // PCRegistry when the class loads.
        PCRegistry.register(pullWaitProcessingStateClass != null ? pullWaitProcessingStateClass : (pullWaitProcessingStateClass = classForName("com.elronor.collaboration.PullWaitProcessingState")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PullWaitProcessingState", new PullWaitProcessingState());
    }

    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            // Wrapped as an Error so that a lookup failure can leave the static initialisers.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    @Override
    protected void pcClearFields()
    {
        super.pcClearFields();
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields)
    {
        PullWaitProcessingState state = new PullWaitProcessingState();
        // Clears the fields, attaches the state manager and then copies key fields from objectId,
        // so the instance carries that identity.
        if (clearFields)
            state.pcClearFields();
        state.pcStateManager = stateManager;
        state.pcCopyKeyFieldsFromObjectId(objectId);
        return state;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields)
    {
        // Same steps as the overload above, but no identity is copied in.
        PullWaitProcessingState state = new PullWaitProcessingState();
        if (clearFields)
            state.pcClearFields();
        state.pcStateManager = stateManager;
        return state;
    }

    protected static int pcGetManagedFieldCount()
    {
        // No own fields, so the total is MessageState's count unchanged.
        return (0 + MessageState.pcGetManagedFieldCount());
    }

    @Override
    public void pcReplaceField(int fieldIndex)
    {
        // With 12 inherited fields, index 5 goes to the superclass and index 12 throws
        // IllegalArgumentException.
        if (fieldIndex - pcInheritedFieldCount < 0)
        {
            super.pcReplaceField(fieldIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcReplaceFields(int[] fieldIndices)
    {
        for (int i = 0; i < fieldIndices.length; i++)
            pcReplaceField(fieldIndices[i]);
    }

    @Override
    public void pcProvideField(int fieldIndex)
    {
        if (fieldIndex - pcInheritedFieldCount < 0)
        {
            super.pcProvideField(fieldIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcProvideFields(int[] fieldIndices)
    {
        for (int i = 0; i < fieldIndices.length; i++)
            pcProvideField(fieldIndices[i]);
    }

    protected void pcCopyField(PullWaitProcessingState source, int fieldIndex)
    {
        switch (fieldIndex)
        {
        // Only a default branch exists because there are no fields of this class's own to copy.
        default:
            if (fieldIndex - pcInheritedFieldCount < 0)
            {
                super.pcCopyField(source, fieldIndex);
                return;
            }
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcCopyFields(Object other, int[] fieldIndices)
    {
        PullWaitProcessingState source = (PullWaitProcessingState)other;
        // Both instances must share one non-null state manager before any field is copied.
        if (source.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if (pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < fieldIndices.length; i++)
            pcCopyField(source, fieldIndices[i]);
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        // Mirrors writeExternal, so any change to the order or value kinds there must be made here
        // too.
        pcReadUnmanaged(input);
        pcSetDetachedState(input.readObject());
        pcReplaceStateManager((StateManager)input.readObject());
        this.backupFilename = ((String)input.readObject());
        this.currentExchangePoint = ((ExchangePoint)input.readObject());
        this.data = ((String)input.readObject());
        this.index = input.readLong();
        this.jpaId = input.readLong();
        this.jpaVersion = input.readInt();
        this.message = ((Message)input.readObject());
        this.messageContentSize = input.readLong();
        this.previousState = ((MessageState)input.readObject());
        this.transitionTime = input.readLong();
        this.type = ((String)input.readObject());
    }

    @Override
    protected void pcReadUnmanaged(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        super.pcReadUnmanaged(input);
    }

    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        pcWriteUnmanaged(output);
        if (pcStateManager != null)
        {
            // A true result means the state manager wrote the object itself, so no further values
            // are written.
            if (pcStateManager.writeDetached(output))
                return;
        }
        else
        {
            // Without a state manager, the detached state and a null stand in the two object slots
            // that readExternal reads next.
            output.writeObject(pcGetDetachedState());
            output.writeObject(null);
        }
        // Inherited fields go in a fixed order: index, jpaId, messageContentSize and
        // transitionTime as longs, and jpaVersion as an int.
        output.writeObject(this.backupFilename);
        output.writeObject(this.currentExchangePoint);
        output.writeObject(this.data);
        output.writeLong(this.index);
        output.writeLong(this.jpaId);
        output.writeInt(this.jpaVersion);
        output.writeObject(this.message);
        output.writeLong(this.messageContentSize);
        output.writeObject(this.previousState);
        output.writeLong(this.transitionTime);
        output.writeObject(this.type);
    }

    @Override
    protected void pcWriteUnmanaged(ObjectOutput output)
        throws IOException
    {
        super.pcWriteUnmanaged(output);
    }
}
