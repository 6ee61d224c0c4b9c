/*
 * State a certificate exchange message enters when it is created; entering it publishes an event
 * carrying the message. It is a single-table JPA entity with no persistent fields of its own.
 * Every managed field belongs to MessageState, so each field-index callback delegates indexes
 * below pcInheritedFieldCount to super and rejects the rest. The static block registers the class
 * with PCRegistry along with a default-constructed instance, and pcNewInstance builds fresh
 * instances bound to a given StateManager. The Externalizable methods write and read the inherited
 * MessageState fields directly, in a fixed order.
 */
package com.dalrolia.collaboration.certexchange.messaging;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;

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
public class CertExchangeMessageCreatedState extends MessageState implements PersistenceCapable, Externalizable {

    /**
     * State name returned by getName for every instance.
     */
    public static final String TYPE = "CertExchMsgCreated";

    /**
     * Marked transient, so it is neither persisted nor written by writeExternal; a reloaded or
     * deserialized instance reports false whatever its constructor received.
     */
    private transient boolean doBackup = false;

    /**
     * Equals MessageState's managed field count, computed at class load. This class's own fields
     * would start at that index, but it has none.
     */
    private static int pcInheritedFieldCount = MessageState.pcGetManagedFieldCount();
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    /**
     * Resolved at class load and passed to PCRegistry as the persistence-capable parent.
     */
    private static Class pcPCSuperclass = CertExchangeMessageCreatedState.class$Lcom$elronor$collaboration$MessageState
            != null ? CertExchangeMessageCreatedState.class$Lcom$elronor$collaboration$MessageState
            : (CertExchangeMessageCreatedState.class$Lcom$elronor$collaboration$MessageState = class$("com.elronor.collaboration.MessageState"));
    protected transient boolean pcVersionInit;
    static Class class$Lcom$elronor$collaboration$MessageState;
    static Class class$Lcom$dalrolia$collaboration$certexchange$messaging$CertExchangeMessageCreatedState;

    /**
     * Default constructor
     */
    public CertExchangeMessageCreatedState() {

    }

    /**
     * @param _doBackup whether a backup is made
     */
    public CertExchangeMessageCreatedState(final boolean _doBackup) {
        // CertExchangeMessageSender passes true when it moves a New message into this state.
        this.doBackup = _doBackup;
    }

    public void setDoBackup(final boolean value) {
        this.doBackup = value;
    }

    @Override
    public boolean getDoBackup() {
        return this.doBackup;
    }

    @Override
    public String getName() {
        return TYPE;
    }

    /**
     * Runs the superclass entry logic first, then publishes the payload-received event with this
     * state's message.
     */
    @Override
    protected void doEnter() {
        super.doEnter();
        Event.publish(EventType.Messaging_Message_PayloadReceived_EdiintCemMessage, getMessage());
    }

    static {
        // Empty metadata arrays, because the class declares no managed fields of its own.
        pcFieldNames = new String[0];
        pcFieldTypes = new Class[0];
        pcFieldFlags = new byte[0];
        // Passes a default-constructed instance along with the metadata, unlike the abstract trust
        // response, which passes null.
        PCRegistry.register(class$Lcom$dalrolia$collaboration$certexchange$messaging$CertExchangeMessageCreatedState
                != null ? class$Lcom$dalrolia$collaboration$certexchange$messaging$CertExchangeMessageCreatedState
                : (class$Lcom$dalrolia$collaboration$certexchange$messaging$CertExchangeMessageCreatedState = class$("com.dalrolia.collaboration.certexchange.messaging.CertExchangeMessageCreatedState")),
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
                "CertExchangeMessageCreatedState", new CertExchangeMessageCreatedState());
    }

    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Nothing of its own to clear, so only the inherited fields are reset.
     */
    @Override
    protected void pcClearFields() {
        super.pcClearFields();
    }

    /**
     * Clears first if asked, attaches the state manager directly rather than through
     * pcReplaceStateManager, then copies the key from the oid, so the id is not wiped by the
     * clear.
     */
    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        CertExchangeMessageCreatedState state = new CertExchangeMessageCreatedState();
        if (clear) {
            state.pcClearFields();
        }
        state.pcStateManager = sm;
        state.pcCopyKeyFieldsFromObjectId(oid);
        return state;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        CertExchangeMessageCreatedState state = new CertExchangeMessageCreatedState();
        if (clear) {
            state.pcClearFields();
        }
        state.pcStateManager = sm;
        return state;
    }

    /**
     * Zero own fields plus the parent's count, so subclasses would start their indexes right after
     * MessageState's.
     */
    protected static int pcGetManagedFieldCount() {
        return 0 + MessageState.pcGetManagedFieldCount();
    }

    /**
     * If MessageState manages N fields, indexes 0 to N-1 go to super and any index of N or more
     * throws IllegalArgumentException.
     */
    @Override
    public void pcReplaceField(int index) {
        // this class has no managed fields of its own; only inherited ones are valid
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(index);
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcReplaceFields(int[] fieldIndexes) {
        for (int i = 0; i < fieldIndexes.length; i++) {
            pcReplaceField(fieldIndexes[i]);
        }
    }

    @Override
    public void pcProvideField(int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcProvideField(index);
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcProvideFields(int[] fieldIndexes) {
        for (int i = 0; i < fieldIndexes.length; i++) {
            pcProvideField(fieldIndexes[i]);
        }
    }

    /**
     * Same split as pcReplaceField: inherited indexes copy through super, and anything else
     * throws.
     */
    protected void pcCopyField(CertExchangeMessageCreatedState other, int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(other, index);
            return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * As in the base entity, both instances must share one non-null state manager, or
     * IllegalArgumentException or IllegalStateException is thrown.
     */
    @Override
    public void pcCopyFields(Object obj, int[] fieldIndexes) {
        CertExchangeMessageCreatedState state = (CertExchangeMessageCreatedState) obj;
        if (state.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndexes.length; i++) {
            pcCopyField(state, fieldIndexes[i]);
        }
    }

    /**
     * Reads the inherited fields in the same alphabetical order writeExternal writes them. A field
     * added to MessageState must be added to both methods at the same position.
     */
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        pcReadUnmanaged(input);
        pcSetDetachedState(input.readObject());
        pcReplaceStateManager((StateManager) input.readObject());
        super.backupFilename = (String) input.readObject();
        super.currentExchangePoint = ((ExchangePoint) input.readObject());
        super.data = ((String) input.readObject());
        super.index = input.readLong();
        super.jpaId = input.readLong();
        super.jpaVersion = input.readInt();
        super.message = ((Message) input.readObject());
        super.messageContentSize = input.readLong();
        super.previousState = ((MessageState) input.readObject());
        super.transitionTime = input.readLong();
        super.type = ((String) input.readObject());
    }

    /**
     * Both unmanaged hooks only delegate to MessageState.
     */
    @Override
    protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(input);
    }

    /**
     * If a managed instance's writeDetached returns true, nothing more is written. Otherwise the
     * eleven inherited fields follow the detached-state and state-manager slots.
     */
    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        pcWriteUnmanaged(output);
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(output)) {
                return;
            }
        } else {
            output.writeObject(pcGetDetachedState());
            output.writeObject(null);
        }
        output.writeObject(super.backupFilename);
        output.writeObject(super.currentExchangePoint);
        output.writeObject(super.data);
        output.writeLong(super.index);
        output.writeLong(super.jpaId);
        output.writeInt(super.jpaVersion);
        output.writeObject(super.message);
        output.writeLong(super.messageContentSize);
        output.writeObject(super.previousState);
        output.writeLong(super.transitionTime);
        output.writeObject(super.type);
    }

    @Override
    protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
        super.pcWriteUnmanaged(output);
    }
}
