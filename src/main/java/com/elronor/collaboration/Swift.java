/*
 * Defines a business protocol whose default type is "SWIFT" and whose version is fixed at "1.0",
 * stored as an OpenJPA entity in the single table of its hierarchy. It declares no persistent
 * fields of its own, so every PersistenceCapable field call either goes to BusinessProtocol or
 * rejects the index. When the class loads, the static block registers it with PCRegistry along
 * with empty field metadata and a prototype instance. Externalizable serialization writes the
 * detached state and the state manager first, then the inherited fields in a fixed order that
 * readExternal replays.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class Swift extends BusinessProtocol implements PersistenceCapable, Externalizable {

    /**
     * The constant version string for this protocol.
     */
    public static final String PROTOCOL_VERSION = "1.0";

    /**
     * The set of valid exchange point types for this protocol's version.
     */
    private static final Set<String> validExchangePointTypes = new HashSet<>();

    /**
     * Constructs a new instance of the specification.
     */
    public Swift() {
        super();
        // Set after super() so that every instance, including those made by copy and
        // pcNewInstance, starts at PROTOCOL_VERSION.
        setVersion(PROTOCOL_VERSION);
    }

    /**
     * Gets the default {@code ProtocolType}.
     *
     * @return Default {@code ProtocolType}.
     */
    @Override
    protected String getDefaultProtocolType() {
        return "SWIFT";
    }

    /* ========== BusinessProtocol implementation ========== */

    /**
     * Gets the set of valid exchange point types for this business protocol.
     *
     * @return Set of valid exchange point types.
     */
    @Override
    protected Set getValidExchangePointTypes() {
        return validExchangePointTypes;
    }

    /**
     * Determine if this protocol is routed by default.
     *
     * @return Whether the protocol is routed by default.
     */
    @Override
    public boolean isDefaultRouted() {
        return false;
    }

    /**
     * Returns a copy of this business protocol.
     *
     * @return Copy of this business protocol.
     */
    @Override
    public Object copy() {
        // A fresh Swift is built first so the copy already carries this protocol's version before
        // copyInto transfers the remaining state.
        Swift bp = new Swift();
        copyInto(bp);
        return bp;
    }

    public void readExternal(java.io.ObjectInput objectInput)
            throws java.io.IOException, ClassNotFoundException {
        // Reads must follow the exact order and types that writeExternal wrote, one field at a
        // time, or the stream misaligns and the casts fail.
        pcReadUnmanaged(objectInput);
        pcSetDetachedState(objectInput.readObject());
        pcReplaceStateManager((StateManager) objectInput.readObject());
        className = (String) objectInput.readObject();
        enabled = objectInput.readBoolean();
        exchangePoint = (ExchangePoint) objectInput.readObject();
        id = (String) objectInput.readObject();
        integration = objectInput.readBoolean();
        integrationDeliveries = (List) objectInput.readObject();
        // Runs only when a non-null state manager was read back a few lines earlier; when the
        // stream carried null, the collection is kept as read.
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(5);
        jpaId = objectInput.readLong();
        jpaVersion = objectInput.readInt();
        messageSecurity = (MessageSecurity) objectInput.readObject();
        metadataNames = (Set) objectInput.readObject();
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(9);
        name = (String) objectInput.readObject();
        party = (Party) objectInput.readObject();
        reliableMessaging = (ReliableMessaging) objectInput.readObject();
        type = (String) objectInput.readObject();
        version = (String) objectInput.readObject();
    }

    protected void pcReadUnmanaged(java.io.ObjectInput objectInput)
            throws java.io.IOException, ClassNotFoundException {
        super.pcReadUnmanaged(objectInput);
    }

    public void writeExternal(java.io.ObjectOutput objectOutput)
            throws java.io.IOException {
        pcWriteUnmanaged(objectOutput);
        // With a state manager present, it may write the detached form itself, and a true result
        // ends the method before any field is written here.
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(objectOutput)) {
                return;
            }
        } else {
            objectOutput.writeObject(pcGetDetachedState());
            // A null is written so the reader still finds an object in the state manager slot.
            objectOutput.writeObject(null); // No StateManager to write.
        }
        objectOutput.writeObject(className);
        objectOutput.writeBoolean(enabled);
        objectOutput.writeObject(exchangePoint);
        objectOutput.writeObject(id);
        objectOutput.writeBoolean(integration);
        objectOutput.writeObject(integrationDeliveries);
        objectOutput.writeLong(jpaId);
        objectOutput.writeInt(jpaVersion);
        objectOutput.writeObject(messageSecurity);
        objectOutput.writeObject(metadataNames);
        objectOutput.writeObject(name);
        objectOutput.writeObject(party);
        objectOutput.writeObject(reliableMessaging);
        objectOutput.writeObject(type);
        objectOutput.writeObject(version);
    }

    protected void pcWriteUnmanaged(java.io.ObjectOutput objectOutput)
            throws java.io.IOException {
        super.pcWriteUnmanaged(objectOutput);
    }

    /**
     * Computed once at class load as the number of managed fields BusinessProtocol reports, and
     * used as the offset that splits inherited indices from this class's own.
     */
    private static int pcInheritedFieldCount = com.elronor.collaboration.BusinessProtocol
            .pcGetManagedFieldCount();
    ;

    public int pcGetEnhancementContractVersion() {

        return 2;
    }

    // Cached class references, resolved lazily through loadClass.
    static Class businessProtocolClass;
    static Class swiftClass;

    private static String[] pcFieldNames = new String[]{};
    private static Class[] pcFieldTypes = new Class[]{};
    private static byte[] pcFieldFlags = new byte[]{};
    /**
     * Reuses the cached class when one is set and otherwise loads it and stores it in the cache;
     * this initializer runs before the static block below, so registration sees a non-null
     * superclass.
     */
    private static Class pcPCSuperclass = (businessProtocolClass != null) ? businessProtocolClass
            : (businessProtocolClass = loadClass("com.elronor.collaboration.BusinessProtocol"));

    static {
        // The empty name, type and flag arrays tell the registry that Swift adds no persistent
        // fields. Building the prototype with new Swift() runs the full constructor during class
        // initialization.
        PCRegistry.register((swiftClass != null) ? swiftClass : (swiftClass = loadClass("com.elronor.collaboration.Swift")),
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
                "Swift", new Swift());
    }

    protected transient boolean pcVersionInit;

    /**
     * @param name Class to load reflectively.
     * @return Loaded class.
     */
    static Class loadClass(String name) {
        try {
            // Wraps the checked ClassNotFoundException in an error, so the method can be called
            // from static initializers, which cannot throw checked exceptions.
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    protected void pcClearFields() {
        super.pcClearFields();
    }

    public PersistenceCapable pcNewInstance(StateManager pcStateManager,
                                            Object pcOid, boolean pcCopyKeyFieldsToOid) {
        Swift result = new Swift();
        // Fields are cleared only when requested, before the state manager is attached and the key
        // fields are copied from the object id.
        if (pcCopyKeyFieldsToOid) {
            result.pcClearFields();
        }
        result.pcStateManager = pcStateManager;
        result.pcCopyKeyFieldsFromObjectId(pcOid);
        return result;
    }

    public PersistenceCapable pcNewInstance(StateManager pcStateManager,
                                            boolean pcCopyKeyFieldsToOid) {
        Swift result = new Swift();
        if (pcCopyKeyFieldsToOid) {
            result.pcClearFields();
        }
        result.pcStateManager = pcStateManager;
        return result;
    }

    protected static int pcGetManagedFieldCount() {
        // Own count is 0 because no managed fields are declared here, so the total equals the
        // superclass count.
        return 0 + com.elronor.collaboration.BusinessProtocol
                .pcGetManagedFieldCount();
    }

    public void pcReplaceField(int pcIndex) {
        // Example: if BusinessProtocol reported 16 fields, index 15 gives -1 and goes to super,
        // while index 16 gives 0 and throws, since no index belongs to Swift.
        int index = pcIndex - pcInheritedFieldCount;
        if (index < 0) {
            super.pcReplaceField(pcIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] pcIndices) {
        // Indices are handled one by one, so an invalid index throws only after the earlier ones
        // have already been replaced.
        for (int pcIndice : pcIndices) {
            pcReplaceField(pcIndice);
        }
    }

    public void pcProvideField(int pcIndex) {
        int index = pcIndex - pcInheritedFieldCount;
        if (index < 0) {
            super.pcProvideField(pcIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] pcIndices) {
        for (int i = 0; i < pcIndices.length; i++) {
            pcProvideField(pcIndices[i]);
        }
    }

    protected void pcCopyField(Swift pcObject, int pcIndex) {
        // Same offset rule as pcReplaceField: only inherited indices are copied, and any other
        // index throws.
        int index = pcIndex - pcInheritedFieldCount;
        if (index < 0) {
            super.pcCopyField(pcObject, pcIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object pcObject, int[] pcIndices) {
        Swift pc = (Swift) pcObject;
        // Both objects must share one state manager, checked before the null check, so two
        // unmanaged instances pass the first test and then fail with IllegalStateException.
        if (pc.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < pcIndices.length; i++) {
            pcCopyField(pc, pcIndices[i]);
        }
    }
}
