/*
 * Persistent SMTP server definition that adds no fields of its own and meets the OpenJPA
 * PersistenceCapable contract by passing every managed field index on to ServerDefinition. The
 * static block registers the class with PCRegistry, with empty field metadata and a prototype
 * instance. Each field-access method subtracts the inherited field count: a negative result goes
 * to the superclass, and anything else is rejected. For Externalizable serialization,
 * writeExternal writes unmanaged state, then detached state and a state manager slot, then the
 * fields in a fixed order that readExternal reads back in the same order.
 */
package com.elronor.common.net;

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
public class SmtpServerDefinition extends ServerDefinition
        implements PersistenceCapable, Externalizable {

    /**
     * Constructs a new SMTP server definition.
     */
    public SmtpServerDefinition(String friendlyName, String hostName, int port, String user, String password) {
        // Port is a primitive int, so callers must check for a null Integer before calling;
        // ServerDefinitionManager returns early when the port is null.
        super(friendlyName, hostName, port, user, password);
    }

    /**
     * This no-argument constructor is used by both pcNewInstance methods and by the registration
     * prototype below.
     */
    public SmtpServerDefinition() {
    }

    // persistent methods
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * PC details.
     */
    static Class serverDefinitionClass;

    /**
     * Holds the class object once class$ has resolved it, so the lookup by name happens only the
     * first time.
     */
    static Class smtpServerDefinitionClass;


    protected transient boolean pcVersionInit;

    /**
     * The arrays are empty because this subclass declares no managed fields of its own.
     */
    private static String[] pcFieldNames = new String[0];
    private static Class[] pcFieldTypes = new Class[0];
    private static byte[] pcFieldFlags = new byte[0];
    /**
     * This count is the offset that splits the field indices. If the superclass reported 8, index
     * 5 gives maincnt -3 and goes to super, while index 8 gives 0 and throws.
     */
    private static int pcInheritedFieldCount = ServerDefinition.pcGetManagedFieldCount();
    private static Class pcPCSuperclass =
            (serverDefinitionClass != null)
                    ? serverDefinitionClass
                    : (serverDefinitionClass = class$(
                    "com.elronor.common.net.ServerDefinition"));

    static {
        // The registration runs after the static fields above are set, so pcFieldNames and
        // pcPCSuperclass are already filled in when passed.
        PCRegistry.register((smtpServerDefinitionClass != null)
                        ? smtpServerDefinitionClass
                        : (smtpServerDefinitionClass = class$(
                        "com.elronor.common.net.SmtpServerDefinition")),
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
                "SmtpServerDefinition", new SmtpServerDefinition());
    }

    static Class class$(String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException x) {
            // Rethrows as an Error so that callers inside static initializers do not have to
            // handle a checked exception.
            throw new NoClassDefFoundError(x.getMessage());
        }
    }
    protected void pcClearFields() {
        super.pcClearFields();

    }
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clearFields) {

        SmtpServerDefinition result = new SmtpServerDefinition();
        if (clearFields)
            result.pcClearFields();
        // The state manager is assigned after the optional clear, so the reset inherited fields
        // are the ones it manages.
        result.pcStateManager = sm;
        return result;
    }
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clearFields) {

        SmtpServerDefinition result = new SmtpServerDefinition();
        if (clearFields)
            result.pcClearFields();
        result.pcStateManager = sm;
        // The key fields are copied from the object id so that the new instance carries the
        // identity the state manager asked for.
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }
    protected static int pcGetManagedFieldCount() {

        return 0 + ServerDefinition.pcGetManagedFieldCount();
    }
    public void pcReplaceField(int fieldIndex) {
        final int maincnt = (fieldIndex - pcInheritedFieldCount);
        if (maincnt < 0) {
            super.pcReplaceField(fieldIndex);
            return;
        }
        // With no fields of its own, any index at or above the inherited count is out of range.
        throw new IllegalArgumentException();
    }
    public void pcReplaceFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++)
            this.pcReplaceField(fieldIndices[i]);
    }
    public void pcProvideField(int fieldIndex) {
        final int maincnt = (fieldIndex - pcInheritedFieldCount);
        if (maincnt < 0) {
            super.pcProvideField(fieldIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++)
            this.pcProvideField(fieldIndices[i]);

    }
    protected void pcCopyField(SmtpServerDefinition fromObject, int fieldIndex) {
        int maincnt = (fieldIndex - pcInheritedFieldCount);
        if (maincnt < 0) {
            super.pcCopyField(fromObject, fieldIndex);
            return;
        }
        throw new IllegalArgumentException();
    }
    public void pcCopyFields(Object fromObject, int[] fieldIndices) {
        final SmtpServerDefinition sm = (SmtpServerDefinition) fromObject;
        // Copying needs the source and this instance to share one state manager, and that manager
        // must be non-null.
        if (sm.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();

        if (pcStateManager == null)
            throw new IllegalStateException();

        for (int i = 0; i < fieldIndices.length; i++)
            this.pcCopyField(sm, fieldIndices[i]);
    }
    /**
     * @see Externalizable
     */
    public void readExternal(ObjectInput aDataInput)
            throws IOException, ClassNotFoundException {
        pcReadUnmanaged(aDataInput);

        // These reads follow writeExternal's order: the detached state, then the state manager
        // slot, then each field.
        pcSetDetachedState(aDataInput.readObject());
        pcReplaceStateManager((StateManager)
                aDataInput.readObject());

        friendlyName = (String)
                aDataInput.readObject();
        this.hostName = (String)
                aDataInput.readObject();
        // The primitive reads must match the write types exactly (long, then int), or every value
        // read after this point shifts.
        this.jpaId = 
                aDataInput.readLong();
        this.jpaVersion = 
                aDataInput.readInt();
        this.password = (String)
                aDataInput.readObject();
        this.port = 
                aDataInput.readInt();
        this.sequence = 
                aDataInput.readInt();
        this.userId = (String)
                aDataInput.readObject();

    }
    /**
     * @see Externalizable
     */
    protected void pcReadUnmanaged(ObjectInput aDataInput)
            throws IOException, ClassNotFoundException {

        super.pcReadUnmanaged(aDataInput);

    }
    /**
     * @see Externalizable
     */
    public void writeExternal(ObjectOutput aDataOutput)
            throws IOException {

        pcWriteUnmanaged(aDataOutput);

        if (pcStateManager != null) {
            // When a state manager is attached, it may write the detached form itself; if it
            // reports that it did, the fields are not written here.
            if (pcStateManager.writeDetached(aDataOutput))
                return;
        } else {
            // Without a state manager, the detached state and a null placeholder are written;
            // readExternal reads that null back as the state manager.
            aDataOutput.writeObject(pcGetDetachedState());
            aDataOutput.writeObject(null);
        }
        aDataOutput.writeObject(friendlyName);
        aDataOutput.writeObject(this.hostName);
        aDataOutput.writeLong(this.jpaId);
        aDataOutput.writeInt(this.jpaVersion);
        aDataOutput.writeObject(this.password);
        aDataOutput.writeInt(this.port);
        aDataOutput.writeInt(this.sequence);
        aDataOutput.writeObject(this.userId);

    }
    /**
     * @see Externalizable
     */
    protected void pcWriteUnmanaged(ObjectOutput aDataOutput)
            throws IOException {
        super.pcWriteUnmanaged(aDataOutput);
    }
}
