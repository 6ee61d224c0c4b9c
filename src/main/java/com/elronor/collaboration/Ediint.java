/*
 * Defines the persistent state shared by EDIINT business protocols: whether an acknowledgement is
 * requested, whether data is compressed, and which compression type is used, stored in a joined
 * Ediint table keyed by OID. The public accessors route reads and writes through the static pcGet
 * and pcSet helpers, which use the field directly when no OpenJPA state manager is attached and
 * otherwise report the access to it. The compression flag and type are kept in step: setting a
 * type derives the flag, and reading the type resets it to NONE when the flag is false. The
 * remaining pc members let OpenJPA register the class and read, replace and copy fields by index,
 * and readExternal and writeExternal stream inherited and own fields in one fixed order.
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
 * Base class for the various ediint protocols.
 * <pre>
 *   Composition:
 *       1. Inheritance:  BusinessProtocol
 * </pre>
 */
@Entity
@Table(name = "Ediint")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class Ediint extends BusinessProtocol implements PersistenceCapable, Externalizable {

    /**
     * Raw acknowledgement flag; read and written only through pcGetisAckRequested and
     * pcSetisAckRequested so a state manager sees each access.
     */
    @Column(name = "AckRequested")
    boolean isAckRequested;

    /**
     * Kept equal to "compressionType is not NONE" by setCompressionType; getCompressionType treats
     * a false value here as overriding whatever type is stored.
     */
    @Column(name = "Compressed")
    boolean isCompressed;

    /**
     * Persisted through the Externalizer and Factory annotations, so the column holds the result
     * of getValue and the enum is rebuilt with CompressionType.fromString on load.
     */
    @Column(name = "CompressionType")
    @Persistent
    @Externalizer("getValue")
    @Factory("com.elronor.collaboration.CompressionType.fromString")
    CompressionType compressionType = CompressionType.NONE;


    /**
     * Creates the protocol with a default ediint message security.
     */
    public Ediint() {
        // setup default message security
        setMessageSecurity(new EdiintMessageSecurity());
    }


    /*(non-Javadoc)
     * @see com.elronor.collaboration.BusinessProtocol#copyInto(java.lang.Object)
     */
    public void copyInto(Object obj) {
        // A null target is ignored before the superclass copy runs, so nothing at all is copied.
        if (obj == null) {
            return;
        }
        super.copyInto(obj);
        // The cast throws ClassCastException if the target is not an Ediint, after the superclass
        // fields have already been copied into it.
        Ediint ediint = (Ediint) obj;
        // Copies go through the pcGet and pcSet helpers on both sides, so state managers of the
        // source and of the target each see the access.
        pcSetisAckRequested(ediint, pcGetisAckRequested(this));
        pcSetisCompressed(ediint, pcGetisCompressed(this));
        pcSetcompressionType(ediint, pcGetcompressionType(this));
    }


    /**
     * Returns Ack Requested
     * @return <code>true</code> if an acknowledgement is requested.
     */
    public boolean isAckRequested() {
        return pcGetisAckRequested(this);
    }


    /**
     * Sets Ack Requested
     *
     * @param isAckRequested
     */
    public void setAckRequested(boolean isAckRequested) {

        pcSetisAckRequested(this, isAckRequested);
    }


    /**
     * Sets Compression Type
     *
     * @param type
     */
    public void setCompressionType(CompressionType type) {
        // Null is rejected because the type is also used to derive isCompressed and is
        // dereferenced in toString.
        if (type == null) {
            throw new IllegalArgumentException("NULL compression type is not allowed");
        }

        pcSetcompressionType(this, type);
        // Derives the flag from the type, for example EDIINT_ZLIB gives true and NONE gives false,
        // so the two stored fields cannot disagree after this call.
        pcSetisCompressed(this, !CompressionType.NONE.equals(type));
    }


    /**
     * Returns Compression Type
     *
     * @return CompressionType
     */
    public CompressionType getCompressionType() {
        // ensure compressionType agrees with isCompressed
        if (!pcGetisCompressed(this)) {
            // If the flag is false while a non-NONE type is stored, the type is overwritten with
            // NONE through the setter path, so this read can change state.
            pcSetcompressionType(this, CompressionType.NONE);
        }
        return pcGetcompressionType(this);
    }


    /**
     * Returns whether Compressed
     * @return <code>true</code> if the data is compressed.
     */
    public boolean isCompressed() {
        // Derived from getCompressionType rather than the stored flag, so the flag-wins rule of
        // that getter also applies here.
        return !CompressionType.NONE.equals(getCompressionType());
    }


    /**
     * Sets Compressed
     *
     * @param isCompressed
     */
    public void setCompressed(boolean isCompressed) {
        // true selects EDIINT_ZLIB and false selects NONE; setCompressionType then sets the flag
        // to match.
        setCompressionType(isCompressed ? CompressionType.EDIINT_ZLIB : CompressionType.NONE);
    }


    /**
     * Sets Exchange Point
     *
     * @param ep
     */
    public void setExchangePoint(ExchangePoint ep) {
        // Validity is decided by isValidExchangePoint; only an accepted exchange point reaches the
        // superclass setter.
        if (isValidExchangePoint(ep)) {
            super.setExchangePoint(ep);
        }else {
            // The message names the exchange point, its transport type and this protocol's type;
            // ep is dereferenced here, so a rejected null argument ends in NullPointerException
            // instead.
            throw new IllegalArgumentException("Ediint: An ExchangePoint [" + ep.getFriendlyName()
                + "] of type ["
                + ep.getTransportType()
                + "] is not valid for a BusinessProtocol of type "
                + getType());
        }
    }


    /**
     * Returns string representation of Ediint object.
     * @return string representation
     */
    @Override
    public String toString() {
        // Reads the three fields through the pc getters; compressionType is dereferenced, so it
        // must be non-null here.
        return super.toString() + ", isAckRequested=" + pcGetisAckRequested(this) + ", isCompressed="
            + pcGetisCompressed(this)
            + ", compressionType="
            + pcGetcompressionType(this).toString();
    }


    // Enhanced class methods and fields.

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Number of managed fields declared by BusinessProtocol, captured at class initialisation; own
     * field indices start at this offset.
     */
    private static int pcInheritedFieldCount = BusinessProtocol.pcGetManagedFieldCount();

    /**
     * Lazily filled caches for Class objects resolved by loadClass during static initialisation.
     */
    static Class businessProtocolClass;
    static Class compressionTypeClass;
    static Class ediintClass;

    /**
     * Resolves a class by name, turning a checked ClassNotFoundException into NoClassDefFoundError
     * so it can be used in static initialisers.
     */
    static Class loadClass(String className) {
        try {
               return Class.forName(className);
           } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Own managed field names; their order fixes the relative indices 0, 1 and 2 used by every
     * switch and pc helper below.
     */
    private static String[] pcFieldNames = new String[]{
        "compressionType",
        "isAckRequested",
        "isCompressed"};
    /**
     * Types in the same order as pcFieldNames: CompressionType, then two primitive booleans.
     */
    private static Class[] pcFieldTypes = new Class[]{
        compressionTypeClass != null
            ? compressionTypeClass
            : (compressionTypeClass = loadClass("com.elronor.collaboration.CompressionType")),
        Boolean.TYPE,
        Boolean.TYPE};
    private static byte[] pcFieldFlags = new byte[]{26, 26, 26};
    private static Class pcPCSuperclass = businessProtocolClass != null
        ? businessProtocolClass
        : (businessProtocolClass = loadClass("com.elronor.collaboration.BusinessProtocol"));

    static {
        // Registers the class with the OpenJPA PCRegistry; this static block follows the array
        // initialisers in textual order, so the arrays are already filled when passed.
        PCRegistry.register(ediintClass
            != null
            ? ediintClass
            : (ediintClass = loadClass("com.elronor.collaboration.Ediint")), pcFieldNames, pcFieldTypes,
            pcFieldFlags, pcPCSuperclass, "Ediint", null);
    }

    /**
     * Resets own fields to their Java defaults after the superclass reset; compressionType becomes
     * null, not NONE as in the field initialiser.
     */
    protected void pcClearFields() {
        super.pcClearFields();
        compressionType = null;
        isAckRequested = false;
        isCompressed = false;
    }

    /**
     * The class is abstract, so it cannot create instances of itself and rejects the request with
     * UserException.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        throw new UserException();
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        throw new UserException();
    }

    /**
     * Three own fields plus those of BusinessProtocol, which subclasses use as their own offset.
     */
    protected static int pcGetManagedFieldCount() {
        return 3 + BusinessProtocol.pcGetManagedFieldCount();
    }


    protected transient boolean pcVersionInit;
    public void pcReplaceField(int i) {
        // Converts the absolute field index to a local one; for example with an inherited count of
        // N, index N+2 selects isCompressed, while any index below N goes to the superclass.
        int j = i - pcInheritedFieldCount;
        if (j < 0) {
            super.pcReplaceField(i);
            return;
        }
        // Each case asks the state manager for the new value of that field; indices past the three
        // own fields throw IllegalArgumentException.
        switch (j) {
        case 0:
            compressionType = (com.elronor.collaboration.CompressionType) pcStateManager.replaceObjectField(this, i);
            break;

        case 1:
            isAckRequested = pcStateManager.replaceBooleanField(this, i);
            break;

        case 2:
            isCompressed = pcStateManager.replaceBooleanField(this, i);
            break;

        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcReplaceFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcReplaceField(fields[i]);
        }
    }

    public void pcProvideField(int i) {
        int j = i - pcInheritedFieldCount;
        if (j < 0) {
            super.pcProvideField(i);
            return;
        }
        // Mirrors pcReplaceField but hands the current value to the state manager instead of
        // taking a new one.
        switch (j) {
        case 0:
            pcStateManager.providedObjectField(this, i, compressionType);
            break;

        case 1:
            pcStateManager.providedBooleanField(this, i, isAckRequested);
            break;

        case 2:
            pcStateManager.providedBooleanField(this, i, isCompressed);
            break;

        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcProvideField(fields[i]);
        }
    }

    /**
     * Copies one field directly from another instance without notifying any state manager, using
     * the same index mapping as pcReplaceField.
     */
    protected void pcCopyField(Ediint pcobj, int i) {
        int j = i - pcInheritedFieldCount;
        if (j < 0) {
            super.pcCopyField(pcobj, i);
            return;
        }
        switch (j) {
        case 0:
            compressionType = pcobj.compressionType;
            break;

        case 1:
            isAckRequested = pcobj.isAckRequested;
            break;

        case 2:
            isCompressed = pcobj.isCompressed;
            break;

        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcCopyFields(Object other, int[] fieldIndices) {
        Ediint pcobj = (Ediint) other;
        // Both instances must share the same state manager, and it must not be null; otherwise the
        // copy is refused before any field changes.
        if (pcobj.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndices.length; i++) {
            pcCopyField(pcobj, fieldIndices[i]);
        }
    }

    private static final CompressionType pcGetcompressionType(Ediint pcobj) {
        // Without a state manager the field is returned directly; otherwise the manager is told
        // which absolute index is being read before returning it.
        if (pcobj.pcStateManager == null) {
            return pcobj.compressionType;
        }else {
            int i = pcInheritedFieldCount + 0;
            pcobj.pcStateManager.accessingField(i);
            return pcobj.compressionType;
        }
    }

    private static final void pcSetcompressionType(Ediint pcobj, CompressionType val) {
        // Without a state manager the value is assigned directly; otherwise the old and new values
        // go to the state manager and no assignment happens here.
        if (pcobj.pcStateManager == null) {
            pcobj.compressionType = val;
        }else {
            pcobj.pcStateManager.settingObjectField(pcobj, pcInheritedFieldCount + 0, pcobj.compressionType,
                val, 0);
        }
    }

    private static final boolean pcGetisAckRequested(Ediint pcobj) {
        if (pcobj.pcStateManager == null) {
            return pcobj.isAckRequested;
        }else {
            int i = pcInheritedFieldCount + 1;
            pcobj.pcStateManager.accessingField(i);
            return pcobj.isAckRequested;
        }
    }

    private static final void pcSetisAckRequested(Ediint pcobj, boolean val) {
        if (pcobj.pcStateManager == null) {
            pcobj.isAckRequested = val;
        }else {
            pcobj.pcStateManager.settingBooleanField(pcobj, pcInheritedFieldCount + 1, pcobj.isAckRequested, val, 0);
        }
    }

    private static final boolean pcGetisCompressed(Ediint pcobj) {
        if (pcobj.pcStateManager == null) {
            return pcobj.isCompressed;
        }else {
            int i = pcInheritedFieldCount + 2;
            pcobj.pcStateManager.accessingField(i);
            return pcobj.isCompressed;
        }
    }

    private static final void pcSetisCompressed(Ediint pcobj, boolean val) {
        if (pcobj.pcStateManager == null) {
            pcobj.isCompressed = val;
        }else {
            pcobj.pcStateManager.settingBooleanField(pcobj, pcInheritedFieldCount + 2, pcobj.isCompressed, val, 0);
        }
    }


    /**
     * Must read exactly the sequence writeExternal writes: unmanaged data, detached state, state
     * manager, then every inherited field followed by the three own fields.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager) in.readObject());

        className = (String) in.readObject();
        enabled = in.readBoolean();
        exchangePoint = (ExchangePoint) in.readObject();
        id = (String) in.readObject();
        integration = in.readBoolean();
        integrationDeliveries = (List)in.readObject();
        // The argument matches the field's position in the written sequence, here the sixth field,
        // integrationDeliveries, counted from zero.
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(5);
        }
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        messageSecurity = (com.elronor.collaboration.MessageSecurity) in.readObject();
        metadataNames = (Set)in.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(9);
        }
        name = (String) in.readObject();
        party = (Party) in.readObject();
        reliableMessaging = (ReliableMessaging) in.readObject();
        type = (String) in.readObject();
        version = (String) in.readObject();
        // Position fifteen in the written sequence, so the state manager is notified with 15 right
        // after it is read.
        compressionType = (com.elronor.collaboration.CompressionType) in.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(15);
        }
        isAckRequested = in.readBoolean();
        isCompressed = in.readBoolean();
    }

    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(in);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        boolean flag;
        if (pcStateManager != null) {
            // When a state manager exists it writes the detached form itself and returns whether
            // it did; only on false are the fields written below.
            flag = pcStateManager.writeDetached(out);
        }else {
            out.writeObject(pcGetDetachedState());
            // A null placeholder stands in for the state manager so that readExternal can always
            // read two objects before the fields.
            out.writeObject(null);
            flag = false;
        }
        if (!flag) {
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
            out.writeObject(compressionType);
            out.writeBoolean(isAckRequested);
            out.writeBoolean(isCompressed);
        }
    }

    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
        super.pcWriteUnmanaged(out);
    }
}
