/*
 * Abstract JPA entity that adds four X.400 delivery settings to BusinessProtocol: a subsystem
 * timeout, a receipt-requested flag, and receipt and delivery notice types. Its table X400 is
 * joined to the parent by OID. The public getters and setters go through static pc accessors. When
 * no state manager is attached, those accessors touch the field directly; otherwise they report
 * the access or change to the OpenJPA state manager. This class's field indices start after all
 * BusinessProtocol fields (offset pcInheritedFieldCount), and the replace, provide and copy
 * methods dispatch on that offset. readExternal and writeExternal stream inherited and own fields
 * in one fixed order that both must keep.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.Persistent;
import org.apache.openjpa.util.UserException;

/**
 * Superclass for all of the X.400 style business protocols.
 *
 */
@Entity
@Table(name = "X400")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class X400 extends BusinessProtocol implements PersistenceCapable, Externalizable {
    
    /**
     * Protocol version number.
     */
    public static final String PROTOCOL_VERSION = "1.0";

    /**
     * Starts at 0, and pcClearFields also resets it to 0; no range is enforced by the setter.
     */
    @Column(name = "SubsystemTimeoutMinutes")
    int subsystemTimeoutMinutes;

    @Column(name = "ReceiptRequested")
    boolean isReceiptRequested;

    /**
     * Persisted as the string from ReceiptType.getValue and rebuilt on load by
     * ReceiptType.fromString, as the Externalizer and Factory annotations name them.
     */
    @Persistent
    @Column(name = "ReceiptNoticeType")
    @Externalizer("getValue")
    @Factory("com.elronor.collaboration.ReceiptType.fromString")
    ReceiptType receiptNoticeType = ReceiptType.NONE;

    /**
     * New instances start with X400_NON_DELIVERY_RECEIPT_ONLY, but pcClearFields sets this to
     * null, so readers must allow null.
     */
    @Persistent
    @Column(name = "DeliveryNoticeType")
    @Externalizer("getValue")
    @Factory("com.elronor.collaboration.ReceiptType.fromString")
    ReceiptType deliveryNoticeType = ReceiptType.X400_NON_DELIVERY_RECEIPT_ONLY;

    /**
     * Create this business protocol.
     */
    public X400() {
        super();
        // Runs after the superclass constructor, so every new instance records PROTOCOL_VERSION,
        // replacing any version the superclass constructor may have set.
        setVersion(PROTOCOL_VERSION);
    }

    /* (non-Javadoc)
     * @see BusinessProtocol#getValidExchangePointTypes()
     */
    @Override
    protected Set getValidExchangePointTypes() {
        return null;
    }

    /**
     * Get the receipt notice type.
     * This option is for X.400 protocols.
     * @return the configured receipt notice type
     */
    public ReceiptType getReceiptNoticeType() {
        // Reads through the accessor rather than the field so an attached state manager is told
        // about the access before the value is returned.
        return pcGetreceiptNoticeType(this);
    }

    /**
     * Set the receipt notice type.
     * This option is for X.400 protocols.
     * @param receiptNoticeType the desired receipt notice type
     */
    public void setReceiptNoticeType(ReceiptType receiptNoticeType) {
        // With a state manager attached, the new value is handed to it together with the old one
        // rather than assigned here; otherwise the field is set directly.
        pcSetreceiptNoticeType(this, receiptNoticeType);
    }

    /**
     * Gets the delivery notice type (non-delivery...).
     * This option is for X.400 protocols.
     * @return one of the ReceiptType types
     */
    public ReceiptType getDeliveryNoticeType() {
        return pcGetdeliveryNoticeType(this);
    }

    /**
     * Sets the delivery notice type (non-delivery...).
     * This option is for X.400 protocols.
     * @param deliveryNoticeType one of the ReceiptType types
     */
    public void setDeliveryNoticeType(ReceiptType deliveryNoticeType) {
        pcSetdeliveryNoticeType(this, deliveryNoticeType);
    }

    /**
     * Tells whether a receipt was requested.
     * @return true if a receipt was requested, false otherwise
     */
    public boolean isReceiptRequested() {
        return pcGetisReceiptRequested(this);
    }

    /**
     * Sets whether a receipt was requested.
     * @param isReceiptRequested true if a receipt was requested, false otherwise
     */
    public void setReceiptRequested(boolean isReceiptRequested) {
        pcSetisReceiptRequested(this, isReceiptRequested);
    }

    /**
     * Gets the current subsystem timeout value.
     * @return the current subsystem timeout value
     */
    public int getSubsystemTimeoutMinutes() {
        return pcGetsubsystemTimeoutMinutes(this);
    }

    /**
     * Set the subsystem timeout.
     * @param subsystemTimeoutMinutes the desired subsystem timeout
     */
    public void setSubsystemTimeoutMinutes(int subsystemTimeoutMinutes) {
        pcSetsubsystemTimeoutMinutes(this, subsystemTimeoutMinutes);
    }

    /* (non-Javadoc)
     * @see BusinessProtocol#copyInto(Object)
     */
    @Override
    public void copyInto(Object destination) {
        // A null destination is ignored entirely, so not even the inherited fields are copied.
        if (destination == null) {
            return;
        }
        super.copyInto(destination);
        // The superclass copy has already run when this cast fails with ClassCastException for a
        // destination that is not an X400.
        X400 theCopy = (X400) destination;
        // Accessors are used on both sides so the copy respects a state manager on either the
        // source or the destination.
        pcSetisReceiptRequested(theCopy, pcGetisReceiptRequested(this));
        pcSetreceiptNoticeType(theCopy, pcGetreceiptNoticeType(this));
        pcSetdeliveryNoticeType(theCopy, pcGetdeliveryNoticeType(this));
        pcSetsubsystemTimeoutMinutes(theCopy, pcGetsubsystemTimeoutMinutes(this));
    }

    /* (non-Javadoc)
     * @see BusinessProtocol#toString()
     */
    @Override
    public String toString() {
        // Values are read through the accessors, so printing a managed instance notifies its state
        // manager of each access.
        return super.toString()
        + ", subsystemTimeoutMinutes=" + pcGetsubsystemTimeoutMinutes(this)
        + ", isReceiptRequested=" + pcGetisReceiptRequested(this)
        + ", receiptNoticeType=" + pcGetreceiptNoticeType(this)
        + ", deliveryNoticeType=" + pcGetdeliveryNoticeType(this);
    }

    /**
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetEnhancementContractVersion()
     */
    public int pcGetEnhancementContractVersion() {
        // Reports to OpenJPA which version of the PersistenceCapable contract these pc methods
        // follow.
        return 2;
    }

    // Resolves a class by name for the cached class references below.
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // Turns the checked ClassNotFoundException into an Error so the method can be called
            // from static field initializers, which cannot throw checked exceptions.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Resets own fields to Java defaults, not to the declared initializers, so both notice types
     * become null rather than NONE or X400_NON_DELIVERY_RECEIPT_ONLY.
     */
    protected void pcClearFields() {
        super.pcClearFields();
        deliveryNoticeType = null;
        isReceiptRequested = false;
        receiptNoticeType = null;
        subsystemTimeoutMinutes = 0;
    }

    /**
     * The class is abstract, so OpenJPA cannot get a fresh instance from it and the request fails
     * with UserException; concrete subclasses such as X420 override both factory methods.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        throw new UserException();
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        throw new UserException();
    }

    protected static int pcGetManagedFieldCount() {
        // Four own fields on top of the inherited count; a subclass adds its own fields to this
        // total to find its first index.
        return 4 + BusinessProtocol.pcGetManagedFieldCount();
    }

    public void pcReplaceField(int i) {
        // Example: if BusinessProtocol manages N fields, index N+2 gives v=2 and sets
        // receiptNoticeType, index N-1 is handed to the superclass, and index N+4 falls through to
        // IllegalArgumentException.
        int v = i - pcInheritedFieldCount;
        if (v < 0) {
            super.pcReplaceField(i);
            return;
        }
        switch(v) {
            case 0: {
                // The case numbers follow pcFieldNames order, and the value comes from the state
                // manager, which owns what is stored.
                deliveryNoticeType = (ReceiptType)pcStateManager.replaceObjectField(this, i);
                return;
            }

            case 1: {
                isReceiptRequested = pcStateManager.replaceBooleanField(this, i);
                return;
            }

            case 2: {
                receiptNoticeType = (ReceiptType)pcStateManager.replaceObjectField(this, i);
                return;
            }

            case 3: {
                subsystemTimeoutMinutes = pcStateManager.replaceIntField(this, i);
                return;
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * Replaces each listed field in array order; an empty array changes nothing.
     */
    public void pcReplaceFields(int fields[]) {
        int i = 0;
        for (; i < fields.length; i++) {
            pcReplaceField(fields[i]);
        }

    }

    /**
     * Same index split as pcReplaceField, but the current field value is handed to the state
     * manager instead of being overwritten.
     */
    public void pcProvideField(int i) {
        int v = i - pcInheritedFieldCount;
        if (v < 0) {
            super.pcProvideField(i);
            return;
        }
        switch(v) {
            case 0: {
                pcStateManager.providedObjectField(this, i, deliveryNoticeType);
                return;
            }

            case 1: {
                pcStateManager.providedBooleanField(this, i, isReceiptRequested);
                return;
            }

            case 2: {
                pcStateManager.providedObjectField(this, i, receiptNoticeType);
                return;
            }

            case 3: {
                pcStateManager.providedIntField(this, i, subsystemTimeoutMinutes);
                return;
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * Provides each listed field in array order; an empty array does nothing.
     */
    public void pcProvideFields(int fields[]) {
        int i = 0;
        for (; i < fields.length; i++) {
            pcProvideField(fields[i]);
        }

    }

    /**
     * Copies the raw field from another instance without notifying any state manager; within this
     * file it is reached through pcCopyFields after its checks (or from a subclass).
     */
    protected void pcCopyField(X400 x400, int i) {
        int v = i - pcInheritedFieldCount;
        if (v < 0) {
            super.pcCopyField(x400, i);
            return;
        }
        switch(v) {
            case 0: {
                deliveryNoticeType = x400.deliveryNoticeType;
                return;
            }

            case 1: {
                isReceiptRequested = x400.isReceiptRequested;
                return;
            }

            case 2: {
                receiptNoticeType = x400.receiptNoticeType;
                return;
            }

            case 3: {
                subsystemTimeoutMinutes = x400.subsystemTimeoutMinutes;
                return;
            }
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object other, int fieldIndices[]) {
        X400 x400 = (X400)other;
        // Both instances must share one state manager: different ones give
        // IllegalArgumentException, and when both are null the first check passes but the next
        // line throws IllegalStateException.
        if (x400.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        int i = 0;
        for (; i < fieldIndices.length; i++) {
            pcCopyField(x400, fieldIndices[i]);
        }

    }

    private static final ReceiptType pcGetdeliveryNoticeType(X400 x400) {
        if (x400.pcStateManager == null) {
            return x400.deliveryNoticeType;
        } else {
            // Absolute index = inherited count + local position 0, matching case 0 in
            // pcReplaceField and pcProvideField.
            int i = pcInheritedFieldCount + 0;
            x400.pcStateManager.accessingField(i);
            return x400.deliveryNoticeType;
        }
    }

    private static final void pcSetdeliveryNoticeType(X400 x400, ReceiptType receiptType) {
        if (x400.pcStateManager == null) {
            x400.deliveryNoticeType = receiptType;
        } else {
            // The field is not assigned here; the state manager gets the absolute index, old and
            // new values, and stores the value itself.
            x400.pcStateManager.settingObjectField(x400, pcInheritedFieldCount + 0, x400.deliveryNoticeType, receiptType, 0);
        }
    }

    private static final boolean pcGetisReceiptRequested(X400 x400) {
        if (x400.pcStateManager == null) {
            return x400.isReceiptRequested;
        } else {
            int i = pcInheritedFieldCount + 1;
            x400.pcStateManager.accessingField(i);
            return x400.isReceiptRequested;
        }
    }

    private static final void pcSetisReceiptRequested(X400 x400, boolean val) {
        if (x400.pcStateManager == null) {
            x400.isReceiptRequested = val;
        } else {
            // Same pattern for the boolean at local position 1, passing old and new values instead
            // of writing the field.
            x400.pcStateManager.settingBooleanField(x400, pcInheritedFieldCount + 1, x400.isReceiptRequested, val, 0);
        }
    }

    static final ReceiptType pcGetreceiptNoticeType(X400 x400) {
        if (x400.pcStateManager == null) {
            return x400.receiptNoticeType;
        } else {
            int i = pcInheritedFieldCount + 2;
            x400.pcStateManager.accessingField(i);
            return x400.receiptNoticeType;
        }
    }

    static final void pcSetreceiptNoticeType(X400 x400, ReceiptType receiptType) {
        if (x400.pcStateManager == null) {
            x400.receiptNoticeType = receiptType;
        } else {
            // Local position 2; as with the other setters, the change goes through the state
            // manager while one is attached.
            x400.pcStateManager.settingObjectField(x400, pcInheritedFieldCount + 2, x400.receiptNoticeType, receiptType, 0);
        }
    }

    private static final int pcGetsubsystemTimeoutMinutes(X400 x400) {
        if (x400.pcStateManager == null) {
            return x400.subsystemTimeoutMinutes;
        } else {
            int i = pcInheritedFieldCount + 3;
            x400.pcStateManager.accessingField(i);
            return x400.subsystemTimeoutMinutes;
        }
    }

    private static final void pcSetsubsystemTimeoutMinutes(X400 x400, int val) {
        if (x400.pcStateManager == null) {
            x400.subsystemTimeoutMinutes = val;
        } else {
            // Local position 3, through the int-specific state manager call.
            x400.pcStateManager.settingIntField(x400, pcInheritedFieldCount + 3, x400.subsystemTimeoutMinutes, val, 0);
        }
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Unmanaged superclass data is read first because writeExternal writes it first; the
        // stream order must match exactly.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        // The detached state and state manager come back before any field, so the checks below
        // know whether a state manager exists.
        pcReplaceStateManager((StateManager)in.readObject());
        className = (String)in.readObject();
        enabled = in.readBoolean();
        exchangePoint = (ExchangePoint)in.readObject();
        id = (String)in.readObject();
        integration = in.readBoolean();
        integrationDeliveries = (List)in.readObject();
        // Counting fields from 0 in the order read here, 5 is integrationDeliveries, 9 is
        // metadataNames, 15 is deliveryNoticeType and 17 is receiptNoticeType, so each call tells
        // the state manager which field was just restored.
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
        // X400's own four fields follow the inherited ones in pcFieldNames order; a new field must
        // be added at the same place in writeExternal.
        subsystemTimeoutMinutes = in.readInt();
    }

    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(in);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        if (pcStateManager != null) {
            // When the state manager reports that it wrote the detached form itself, the field
            // writes below are skipped.
            if (pcStateManager.writeDetached(out)) {
                return;
            }
        } else {
            // Without a state manager, the detached state plus a null state-manager slot are
            // written, matching the two readObject calls that open readExternal.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        // This sequence must stay identical to the reads in readExternal, and to the copies of
        // both methods in subclasses such as X420.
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

    /**
     * Class references cached lazily by the static initializers below, each filled at most once
     * through loadClass.
     */
    static Class businessProtocolClass;
    static Class receiptTypeClass;
    static Class x400Class;

    /**
     * Set when the class initializes and used by every index calculation above: local position
     * plus this count gives the absolute field index.
     */
    private static int pcInheritedFieldCount = BusinessProtocol.pcGetManagedFieldCount();
    /**
     * This order defines local positions 0 to 3 used by the switches and accessors.
     */
    private static String[] pcFieldNames = {
        "deliveryNoticeType", "isReceiptRequested", "receiptNoticeType", "subsystemTimeoutMinutes"
    };
    /**
     * Parallel to pcFieldNames; ReceiptType is loaded for the first element and the cached
     * reference is reused for the third.
     */
    private static Class[] pcFieldTypes = {
        receiptTypeClass != null ? receiptTypeClass : (receiptTypeClass = loadClass("com.elronor.collaboration.ReceiptType")), Boolean.TYPE, receiptTypeClass != null ? receiptTypeClass : (receiptTypeClass = loadClass("com.elronor.collaboration.ReceiptType")), Integer.TYPE
    };
    private static byte[] pcFieldFlags = {
        26, 26, 26, 26
    };
    private static Class pcPCSuperclass = businessProtocolClass != null ? businessProtocolClass : (businessProtocolClass = loadClass("com.elronor.collaboration.BusinessProtocol"));

    static {
        // Placed after the static field initializers so the arrays are set when registration runs;
        // null is passed as the instance because the class is abstract.
        PCRegistry.register((x400Class != null ? x400Class : (x400Class = loadClass("com.elronor.collaboration.X400"))), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "X400", null);
    }

    protected transient boolean pcVersionInit;

}
