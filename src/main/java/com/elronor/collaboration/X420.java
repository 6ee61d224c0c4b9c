/*
 * Concrete X.420 business protocol stored in the X400 hierarchy, with no persistent fields of its
 * own. It registers itself with OpenJPA together with a prototype instance and creates new managed
 * instances on request. It fills in a receipt notice type when none is stored, reports X420 as its
 * protocol type, always reports default routing, and copies itself through copyInto. Every
 * field-level persistence call is passed up to X400, because no index at or past X400's field
 * count exists here. Its serialization repeats X400's stream layout.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * This class encapsulates an X.420 business protocol.
 *
 * This class serves as a placeholder for the X.420 protocol.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class X420 extends X400 implements PersistenceCapable, Externalizable {
    
    /**
     * Default message timeout in minutes.
     */
    public static final int DEFAULT_MESSAGE_TIMEOUT_MINUTES = 60;
    
    /**
     * ReceiptType returns the default receipt type for X420.
     * @return the ReceiptType, default X420_RECEIPT_AND_NON_RECEIPT
     */
    @Override
    public ReceiptType getReceiptNoticeType() {
        // Falls back only on null: a new instance keeps X400's initializer NONE and returns it,
        // while after pcClearFields or setReceiptNoticeType(null) this returns
        // X420_RECEIPT_AND_NON_RECEIPT; super is called twice, so a state manager sees two
        // accesses.
        return super.getReceiptNoticeType() != null ? super.getReceiptNoticeType()
                : ReceiptType.X420_RECEIPT_AND_NON_RECEIPT;
    }

    /**
     * Get the default protocol type; that is, 'X420'.
     * @return the default protocol type
     */
    @Override
    protected String getDefaultProtocolType() {
        return "X420";
    }

    @Override
    public Object copy() {
        // A new X420 is filled by copyInto, which copies the inherited fields and then X400's four
        // settings.
        Object theCopy = new X420();
        copyInto(theCopy);
        return theCopy;
    }
    
    /**
     * Determines whether this business protocol is to be sent over a default route.
     *
     * @return always true for X.420
     */
    @Override
    public boolean isDefaultRouted() {
        return true;
    }
    
    /**
     * Create the generic X420-based protocol.
     */
    public X420() {
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    static Class x400Class;
    static Class x420Class;

    /**
     * X420's own copy of the count, equal to X400's full total since X420 adds no fields; all
     * index checks below use it.
     */
    private static int pcInheritedFieldCount = X400.pcGetManagedFieldCount();
    private static String[] pcFieldNames = {
    };
    private static Class[] pcFieldTypes = {
    };
    private static byte[] pcFieldFlags = {
    };
    private static Class pcPCSuperclass = x400Class != null ? x400Class : (x400Class = loadClass("com.elronor.collaboration.X400"));


    /**
     * Hides X400's static loadClass with the same behaviour, for use by this class's static
     * initializers.
     */
    static Class loadClass(String className) {
        try {
            return Class. forName(className);
        } catch ( ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static {
        // Registers a new X420 as the prototype instance, which runs the constructors during class
        // initialization; the arrays above must already be set.
        PCRegistry.register((x420Class != null ? x420Class : (x420Class = loadClass("com.elronor.collaboration.X420"))), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "X420", new X420());
    }

    protected transient boolean pcVersionInit;

    /**
     * No own fields, so clearing is just X400's reset, which leaves both notice types null.
     */
    protected void pcClearFields() {
        super.pcClearFields();
    }

    /**
     * When clear is true, the new instance's fields are cleared before the state manager is
     * attached. Key fields are then filled from the given object id.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        // Fields are cleared before the state manager is attached, so the reset is not reported to
        // it; key fields then come from the object id.
        X420 x420 = new X420();
        if (clear) {
            x420.pcClearFields();
        }
        x420.pcStateManager = sm;
        x420.pcCopyKeyFieldsFromObjectId(oid);
        return x420;
    }

    /**
     * Same as the overload above, except no key fields are copied from an object id.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        X420 x420 = new X420();
        if (clear) {
            x420.pcClearFields();
        }
        x420.pcStateManager = sm;
        return x420;
    }

    protected static int pcGetManagedFieldCount() {
        return 0 + X400.pcGetManagedFieldCount();
    }

    public void pcReplaceField(int i) {
        // Example: if X400 totals M fields, index M or more throws, while a lower index goes to
        // X400, which splits it again between its own fields and BusinessProtocol's.
        int v = i - pcInheritedFieldCount;
        if (v < 0) {
            super.pcReplaceField(i);
            return;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public void pcReplaceFields(int fields[]) {
        int i = 0;
        for (; i < fields.length; i++) {
            pcReplaceField(fields[i]);
        }

    }

    public void pcProvideField(int i) {
        int v = i - pcInheritedFieldCount;
        if (v < 0) {
            super.pcProvideField(i);
            return;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int fields[]) {
        int i = 0;
        for (; i < fields.length; i++) {
            pcProvideField(fields[i]);
        }

    }

    /**
     * Overloads rather than overrides X400's version because the parameter type differs; the super
     * call resolves to X400.pcCopyField.
     */
    protected void pcCopyField(X420 x420, int i) {
        int v = i - pcInheritedFieldCount;
        if (v < 0) {
            super.pcCopyField(x420, i);
            return;
        } else {
            throw new IllegalArgumentException();
        }
    }

    public void pcCopyFields(Object other, int fieldIndices[]) {
        X420 x420 = (X420)other;
        // Same rule as X400: both instances must share one non-null state manager.
        if (x420.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        int i = 0;
        for (; i < fieldIndices.length; i++) {
            pcCopyField(x420, fieldIndices[i]);
        }

    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The read order is identical to X400.readExternal, so a change to the stream layout must
        // be made in both classes.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager)in.readObject());
        className = (String)in.readObject();
        enabled = in.readBoolean();
        exchangePoint = (ExchangePoint)in.readObject();
        id = (String)in.readObject();
        integration = in.readBoolean();
        integrationDeliveries = (List)in.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(5);
        }
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        messageSecurity = (MessageSecurity)in.readObject();
        metadataNames = (Set)in.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(9);
        }
        name = (String)in.readObject();
        party = (Party)in.readObject();
        reliableMessaging = (ReliableMessaging)in.readObject();
        type = (String)in.readObject();
        version = (String)in.readObject();
        deliveryNoticeType = (ReceiptType)in.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(15);
        }
        isReceiptRequested = in.readBoolean();
        receiptNoticeType = (ReceiptType)in.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(17);
        }
        subsystemTimeoutMinutes = in.readInt();
    }

    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(in);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // Written in the same order X400.writeExternal uses, and readExternal here expects exactly
        // this sequence.
        pcWriteUnmanaged(out);
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(out)) {
                return;
            }
        } else {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        out.writeObject(className);
        out.writeBoolean(enabled);
        out.writeObject(exchangePoint);
        out.writeObject(id);
        out.writeBoolean(integration);
        out.writeObject(integrationDeliveries);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeObject(messageSecurity);
        out.writeObject(metadataNames);
        out.writeObject(name);
        out.writeObject(party);
        out.writeObject(reliableMessaging);
        out.writeObject(type);
        out.writeObject(version);
        out.writeObject(deliveryNoticeType);
        out.writeBoolean(isReceiptRequested);
        out.writeObject(receiptNoticeType);
        out.writeInt(subsystemTimeoutMinutes);
    }

    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
        super.pcWriteUnmanaged(out);
    }
}
