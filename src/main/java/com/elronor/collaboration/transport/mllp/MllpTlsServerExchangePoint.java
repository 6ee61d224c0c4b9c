/*
 * Declares a persistent MLLP exchange point whose server side runs over TLS. It reports the
 * MLLP_TLS_SERVER transport type, answers true to isSsl, and its setter accepts only
 * MllpTlsServerSettings. It adds no persistent fields of its own, so its OpenJPA
 * PersistenceCapable methods pass every inherited field index up to MllpServerExchangePoint and
 * reject any higher index. The static initializer registers the class with PCRegistry when it
 * loads. writeExternal and readExternal move the whole inherited state as one fixed sequence of
 * values, which must stay in the same order on both sides.
 */
package com.elronor.collaboration.transport.mllp;

import com.dalrolia.dmznode.DmzZone;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties;
import com.elronor.collaboration.transport.ServerSettings;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Single-table inheritance keeps these rows in the same table as the other exchange point
 * subclasses, told apart by type.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class MllpTlsServerExchangePoint extends MllpServerExchangePoint implements PersistenceCapable,
        Externalizable {

    /** Transport type identifier */
    public static final String TRANSPORT_TYPE = ExchangePointType.MLLP_TLS_SERVER.name();

    /**
     * Returns the MLLP_TLS_SERVER enum name, so every instance reports the same transport type
     * regardless of its settings.
     */
    @Override
    public String getTransportType() {
        return TRANSPORT_TYPE;
    }

    @Override
    public boolean isSsl() {
        return true;
    }

    /**
     * The cast holds for any value stored through setServerSettings below, which rejects every
     * other settings class.
     */
    @Override
    public MllpTlsServerSettings getServerSettings() {
        return (MllpTlsServerSettings) super.getServerSettings();
    }

    @Override
    public void setServerSettings(MllpServerSettings settings) {
        // Null is rejected before the type check, so the caller gets a clear message instead of a
        // failed instanceof.
        if (settings == null) {
            throw new IllegalArgumentException("serverSettings cannot be null");
        }
        // A plain MllpServerExchangePoint may hold a non-TLS MllpServerSettings; this subclass
        // demands the TLS subclass so that the narrowed getter can cast.
        if (!(settings instanceof MllpTlsServerSettings)) {
            throw new IllegalArgumentException("Server settings must be an "
                    + MllpTlsServerSettings.class.getSimpleName() + "; got "
                    + settings.getClass().getName());
        }
        super.setServerSettings(settings);
    }

    @Override
    public MllpTlsServerExchangePoint copy() {
        // A fresh instance is created and then filled by the inherited copyInto, so the copy keeps
        // this subclass's type and its TLS settings.
        MllpTlsServerExchangePoint theCopy = new MllpTlsServerExchangePoint();
        copyInto(theCopy);
        return theCopy;
    }

    @Override
    public void accept(ExchangePointVisitor visitor) throws VisitException {
        visitor.visitMllpTlsServerExchangePoint(this);
    }

    @Override
    public boolean equals(Object o) {
        // Since && binds tighter than ||, this reads as either the same reference, or another
        // MllpTlsServerExchangePoint that the superclass also judges equal.
        return this == o || o instanceof MllpTlsServerExchangePoint && super.equals(o);
    }

    @Override
    public int hashCode() {
        // Scales the parent hash, so a parent value of 3 gives 87 here.
        return 29 * super.hashCode();
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Transient, so it is never written by default Java serialization.
     */
    protected transient boolean pcVersionInit;
    /**
     * Set once at class load; any field index below it belongs to a superclass.
     */
    private static int pcInheritedFieldCount;
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    private static Class pcPCSuperclass;
    /**
     * Caches the Class objects looked up by classForName so that each name is resolved at most
     * once.
     */
    static Class mllpTlsServerExchangePointClass;
    static Class mllpServerExchangePointClass;

    static {

        // The superclass count is read first, so the index checks below know where this class's
        // own fields would begin.
        pcInheritedFieldCount = MllpServerExchangePoint.pcGetManagedFieldCount();

        // Empty because the class declares no managed fields of its own; the types and flags
        // arrays are empty for the same reason.
        String[] fieldNames = {

        };

        pcFieldNames = fieldNames;

        Class[] fieldTypes = {

        };

        pcFieldTypes = fieldTypes;

        byte[] fieldFlags = {

        };

        pcFieldFlags = fieldFlags;

        pcPCSuperclass = mllpServerExchangePointClass != null ? mllpServerExchangePointClass
                : (mllpServerExchangePointClass = classForName("com.elronor.collaboration.transport.mllp.MllpServerExchangePoint"));

        // PCRegistry receives this instance along with the metadata; it is created before register
        // is called.
        MllpTlsServerExchangePoint prototype = new MllpTlsServerExchangePoint();

        PCRegistry.register(mllpTlsServerExchangePointClass != null ? mllpTlsServerExchangePointClass
                : (mllpTlsServerExchangePointClass = classForName("com.elronor.collaboration.transport.mllp.MllpTlsServerExchangePoint")),

        pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MllpTlsServerExchangePoint",

                prototype);
    }

    /**
     * Turns a missing class into an Error, so a failed lookup in the static initializer stops the
     * class from loading.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    protected void pcClearFields() {
        super.pcClearFields();
    }

    /**
     * Builds a blank instance tied to the given state manager and fills its key fields from the
     * object id; clearing first resets every inherited field.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
            boolean clear) {
        MllpTlsServerExchangePoint result = new MllpTlsServerExchangePoint();

        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);

        return result;
    }

    /**
     * Same as the variant above but without an object id, so no key fields are copied.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        MllpTlsServerExchangePoint result = new MllpTlsServerExchangePoint();

        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;

        return result;
    }

    /**
     * Adds zero own fields; if the parent manages 30 fields, this also returns 30.
     */
    protected static int pcGetManagedFieldCount() {
        return 0 + MllpServerExchangePoint.pcGetManagedFieldCount();
    }

    /**
     * With an inherited count of 30, indices 0 to 29 go to the superclass and 30 or above throws,
     * because this class has no field there.
     */
    public void pcReplaceField(int index) {
        if (index - pcInheritedFieldCount < 0) {
            super.pcReplaceField(index);
            return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Applies the single-index rule to each entry in order; an out-of-range index throws partway
     * through the array.
     */
    public void pcReplaceFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcReplaceField(fields[i]);
        }
    }

    public void pcProvideField(int index) {
        if (index - pcInheritedFieldCount < 0) {
            super.pcProvideField(index);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcProvideField(fields[i]);
        }
    }

    /**
     * Uses the same index split as pcReplaceField, copying only inherited fields from the source.
     */
    protected void pcCopyField(MllpTlsServerExchangePoint source,
            int index) {
        if (index - pcInheritedFieldCount < 0) {
            super.pcCopyField(source, index);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object obj, int[] fields) {
        MllpTlsServerExchangePoint other = (MllpTlsServerExchangePoint) obj;

        // Both objects must share one state manager; two null managers pass this check but fail
        // the next one.
        if (other.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }

        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }

        for (int i = 0; i < fields.length; i++) {
            pcCopyField(other, fields[i]);
        }
    }

    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        // Unmanaged state is read first because writeExternal writes it first.
        pcReadUnmanaged(in);
        // These two reads match the detached state and the null state manager that writeExternal
        // writes when no manager is attached.
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager) in.readObject());
        // From here every read must match the type and position of the matching write in
        // writeExternal, or later values would be misread.
        this.className = ((String) in.readObject());
        this.consumptionProps = ((ConsumptionProperties) in.readObject());
        this.dmzZone = ((DmzZone) in.readObject());
        this.doBackup = in.readBoolean();
        this.documentService = ((DocumentService) in.readObject());
        this.enabled = in.readBoolean();
        this.fingerprint = in.readInt();
        this.friendlyName = ((String) in.readObject());
        this.friendlyUrl = ((String) in.readObject());
        this.holdMessagesForPickup = in.readBoolean();

        this.inlinePostProcessors = ((InlineProcessorList) in.readObject());

        this.inlineProcessors = ((InlineProcessorList) in.readObject());
        this.integration = in.readBoolean();
        this.isSequenced = in.readBoolean();
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.maxConcurrentConnections = in.readInt();
        this.maxConsumableFileSize = in.readLong();
        this.maxMessagesPerConnection = in.readInt();
        this.metadataTemplateConsumption = ((MetadataTemplateConsumptionProperties) in
                .readObject());
        this.notifyListeners = in.readBoolean();
        this.owningProtocol = ((BusinessProtocol) in.readObject());
        this.party = ((Party) in.readObject());
        this.postProcessingScript = ((String) in.readObject());
        this.privateExchangePoint = ((ExchangePoint) in.readObject());
        this.remoteUrl = ((String) in.readObject());
        this.restrictConsumableFileSize = in.readBoolean();
        this.retries = in.readInt();
        this.schedule = ((List) in.readObject());
        // Lets an attached state manager handle the deserialized schedule list right after it is
        // read.
        if (this.pcStateManager != null) {
            this.pcStateManager.proxyDetachedDeserialized(28);
        }

        this.security = ((ExchangePointSecurity) in.readObject());
        this.sequenceTimeout = in.readLong();
        this.url = ((String) in.readObject());
        this.useCommunityMessageDelivery = in.readBoolean();

        // serverSettings comes last here and last in writeExternal; it is assigned directly,
        // without the type check in setServerSettings.
        this.serverSettings = ((ServerSettings) in.readObject());
    }

    protected void pcReadUnmanaged(ObjectInput in) throws IOException,
            ClassNotFoundException {
        super.pcReadUnmanaged(in);
    }

    /**
     * Writes unmanaged state, then either lets the state manager write the object or writes the
     * detached header and every field itself.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        StateManager sm = this.pcStateManager;

        if (sm != null) {
            // When the state manager reports that it has written the object, none of the fields
            // below are written.
            if (sm.writeDetached(out)) {
                return;
            }

        } else {
            // A null state manager is written in the header so that readExternal's second
            // readObject has a value to consume.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }

        // Field order here is the contract readExternal follows; adding or moving a field requires
        // the same change there.
        out.writeObject(this.className);
        out.writeObject(this.consumptionProps);
        out.writeObject(this.dmzZone);
        out.writeBoolean(this.doBackup);
        out.writeObject(this.documentService);
        out.writeBoolean(this.enabled);
        out.writeInt(this.fingerprint);
        out.writeObject(this.friendlyName);
        out.writeObject(this.friendlyUrl);
        out.writeBoolean(this.holdMessagesForPickup);
        out.writeObject(this.inlinePostProcessors);
        out.writeObject(this.inlineProcessors);
        out.writeBoolean(this.integration);
        out.writeBoolean(this.isSequenced);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeInt(this.maxConcurrentConnections);
        out.writeLong(this.maxConsumableFileSize);
        out.writeInt(this.maxMessagesPerConnection);
        out.writeObject(this.metadataTemplateConsumption);
        out.writeBoolean(this.notifyListeners);
        out.writeObject(this.owningProtocol);
        out.writeObject(this.party);
        out.writeObject(this.postProcessingScript);
        out.writeObject(this.privateExchangePoint);
        out.writeObject(this.remoteUrl);
        out.writeBoolean(this.restrictConsumableFileSize);
        out.writeInt(this.retries);
        out.writeObject(this.schedule);
        out.writeObject(this.security);
        out.writeLong(this.sequenceTimeout);
        out.writeObject(this.url);
        out.writeBoolean(this.useCommunityMessageDelivery);

        out.writeObject(this.serverSettings);
    }

    /**
     * Delegates to the superclass because this class holds no unmanaged state of its own.
     */
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
        super.pcWriteUnmanaged(out);
    }
}
