/*
 * Stores a certificate trust response as a JPA entity in its own joined table keyed by OID. It
 * adds issuer name, serial number, status and rejection reason to the inherited trust response.
 * Every public accessor goes through static pc get and set helpers: with no OpenJPA state manager
 * attached they touch the field directly, and otherwise they route the access through the manager.
 * The manager addresses fields by absolute index, with this class's four fields following the
 * superclass's managed fields, and the replace, provide and copy methods translate those indices.
 * Externalization writes and reads the state in one fixed order, and a static block registers
 * field metadata with the OpenJPA registry when the class loads.
 */
package com.elronor.businessprotocols.oftp2.scx;

import com.dalrolia.collaboration.certexchange.CertExchangeCertificateStatus;
import com.dalrolia.collaboration.certexchange.CertExchangeTrustResponse;
import com.elronor.events2.event.ExtendedEventContent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigInteger;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * A persistent representation of a OFTP2 SCX trust response.
 */
@Entity
@Table(name = "oftpscxTrustResponses")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class OftpScxTrustResponse extends CertExchangeTrustResponse implements PersistenceCapable, Externalizable {
    /**
     * The four columns below are managed fields at local offsets 0 to 3 in this order, matching
     * pcFieldNames and the switch cases in the replace, provide and copy methods; reordering one
     * side alone would map values to the wrong field.
     */
    @Column(name = "CertIssuerName")
    String certificateIssuerName;
    /**
     * Kept as decimal text rather than a number; the BigInteger accessors convert on each call.
     */
    @Column(name = "CertSerialNumber")
    String certificateSerialNumber;
    /**
     * Persisted by enum constant name, so renaming a constant changes how stored rows map back to
     * values.
     */
    @Column(name = "CertStatus")
    @Enumerated(EnumType.STRING)
    CertExchangeCertificateStatus certificateStatus;
    @Column(name = "ReasonForRejection")
    String reasonForRejection;

    /**
     * {@inheritDoc}
     */
    @Override
    public ExtendedEventContent getExtendedEventContent() {
        // Values are read through the managed accessors rather than the raw fields, so an attached
        // instance reports each read to its state manager before the value is added under its
        // fixed key.
        return new ExtendedEventContent("OftpScxTrustResponse")
                .add("CertificateIssuerName", pcGetcertificateIssuerName(this))
                .add("CertificateSerialNumber", pcGetcertificateSerialNumber(this))
                .add("CertificateStatus", pcGetcertificateStatus(this))
                .add("ReasonForRejection", pcGetreasonForRejection(this));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CertExchangeCertificateStatus getCertificateStatus() {
        // Goes through the managed accessor so an attached manager sees the read; the other
        // getters follow the same rule.
        return pcGetcertificateStatus(this);
    }

    /**
     * Set the status of the certificate.
     * @param certificateStatus the status
     */
    public void setCertificateStatus(final CertExchangeCertificateStatus certificateStatus) {
        // Routed through the managed setter so an attached manager sees the change instead of the
        // field being assigned behind its back.
        pcSetcertificateStatus(this, certificateStatus);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getReasonForRejection() {
        return pcGetreasonForRejection(this);
    }

    /**
     * Set any reason for rejection.
     * @param reasonForRejection the reason
     */
    public void setReasonForRejection(final String reasonForRejection) {
        pcSetreasonForRejection(this, reasonForRejection);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCertificateIssuerName() {
        return pcGetcertificateIssuerName(this);
    }

    /**
     * Set the certificate issuer name.
     * @param certificateIssuerName the issuer name
     */
    public void setCertificateIssuerName(final String certificateIssuerName) {
        pcSetcertificateIssuerName(this, certificateIssuerName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BigInteger getCertificateSerialNumber() {
        // Parses the stored decimal text on every call; for example a stored "255" returns
        // BigInteger 255, so the column must hold a decimal integer for this to succeed.
        return new BigInteger(pcGetcertificateSerialNumber(this));
    }

    /**
     * Set certificate serial number.
     * @param certificateSerialNumber the serial number
     */
    public void setCertificateSerialNumber(final BigInteger certificateSerialNumber) {
        // Stores the decimal form, so BigInteger 255 becomes "255"; the argument must not be null
        // because toString is called on it.
        pcSetcertificateSerialNumber(this, certificateSerialNumber.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "OftpScxTrustResponse{" +
                "certificateIssuerName='" + pcGetcertificateIssuerName(this) + '\'' +
                ", certificateSerialNumber='" + pcGetcertificateSerialNumber(this) + '\'' +
                ", certificateStatus=" + pcGetcertificateStatus(this) +
                ", reasonForRejection='" + pcGetreasonForRejection(this) + '\'' +
                '}';
    }
// <editor-fold desc="OpenJPA Enhanced">

    @Override
    protected void pcClearFields() {
        // Superclass fields are cleared first, then this class's four fields are reset to null by
        // direct assignment; pcNewInstance calls this when clearFields is true.
        super.pcClearFields();
        this.certificateIssuerName = null;
        this.certificateSerialNumber = null;
        this.certificateStatus = null;
        this.reasonForRejection = null;
    }

    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // Resolves a class by name, failing as a missing class definition
    static Class classForName(String className) {
        try {
            // A lookup failure is rethrown as NoClassDefFoundError, an unchecked error, so it can
            // escape the static field initializers that call this.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object targetID, boolean clearFields) {
        // The instance is cleared before the manager is attached, so the resets never reach a
        // manager; the key fields are then filled from targetID.
        OftpScxTrustResponse newInstance = new OftpScxTrustResponse();
        if (clearFields) newInstance.pcClearFields();
        newInstance.pcStateManager = stateManager;
        newInstance.pcCopyKeyFieldsFromObjectId(targetID);
        return newInstance;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
        // Same as the other variant but without copying key fields from an object id.
        OftpScxTrustResponse newInstance = new OftpScxTrustResponse();
        if (clearFields) newInstance.pcClearFields();
        newInstance.pcStateManager = stateManager;
        return newInstance;
    }

    protected static int pcGetManagedFieldCount() {
        // With a superclass managing N fields this returns N + 4, which a subclass would use as
        // its own inherited count.
        return 4 + CertExchangeTrustResponse.pcGetManagedFieldCount();
    }

    @Override
    public void pcReplaceField(int index) {
        // Converts the absolute index to a local offset; for example, if the superclass manages 3
        // fields, index 5 gives 2 and loads certificateStatus, while index 1 gives -2 and is
        // passed to the superclass.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(index);
            return;
        }
        // Each case asks the manager for the field's new value and assigns it directly;
        // certificateStatus is fetched as an object and cast to the enum.
        switch (i) {
            case 0 : this.certificateIssuerName = pcStateManager.replaceStringField(this, index);
                return;
            case 1 : this.certificateSerialNumber = pcStateManager.replaceStringField(this, index);
                return;
            case 2 : this.certificateStatus = (CertExchangeCertificateStatus) pcStateManager.replaceObjectField(this, index);
                return;
            case 3 : this.reasonForRejection = pcStateManager.replaceStringField(this, index);
                return;
            default:
        }
        // Reached only for offsets above 3, which name no field of this class.
        throw new IllegalArgumentException();
    }

    @Override
    public void pcReplaceFields(int[] indices) {
        // Indices are handled one at a time in array order, each through the same dispatch as a
        // single replace.
        for (int i = 0; i < indices.length; i++) {
            pcReplaceField(indices[i]);
        }
    }

    @Override
    public void pcProvideField(int index) {
        // Same index translation as pcReplaceField, but here the current raw value is handed to
        // the manager instead of being replaced.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcProvideField(index);
            return;
        }
        switch (i) {
            case 0 : pcStateManager.providedStringField(this, index, this.certificateIssuerName);
                return;
            case 1 : pcStateManager.providedStringField(this, index, this.certificateSerialNumber);
                return;
            case 2 : pcStateManager.providedObjectField(this, index, this.certificateStatus);
                return;
            case 3 : pcStateManager.providedStringField(this, index, this.reasonForRejection);
                return;
            default:
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcProvideFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcProvideField(indices[i]);
        }
    }

    /**
     * Copies raw field values from another instance without notifying any manager; indices are
     * absolute and translated like the other dispatch methods.
     */
    protected void pcCopyField(OftpScxTrustResponse state, int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(state, index);
            return;
        }
        switch (i) {
            case 0 : this.certificateIssuerName = state.certificateIssuerName;
                return;
            case 1 : this.certificateSerialNumber = state.certificateSerialNumber;
                return;
            case 2 : this.certificateStatus = state.certificateStatus;
                return;
            case 3 : this.reasonForRejection = state.reasonForRejection;
                return;
            default:
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcCopyFields(Object source, int[] indices) {
        // A source of another type fails this cast with ClassCastException before any check runs.
        OftpScxTrustResponse sourceEntity = (OftpScxTrustResponse) source;
        // Both instances must share one manager and that manager must be non-null; a pair with two
        // null managers passes the first check but fails the second.
        if (sourceEntity.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < indices.length; i++) {
            pcCopyField(sourceEntity, indices[i]);
        }
    }

    static final String pcGetcertificateIssuerName(OftpScxTrustResponse instance) {
        if (instance.pcStateManager == null) {
            return instance.certificateIssuerName;
        } else {
            // With a manager attached, the access is reported first, using the absolute index, so
            // the manager can act on the field before its raw value is returned.
            instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
            return instance.certificateIssuerName;
        }
    }

    static final void pcSetcertificateIssuerName(OftpScxTrustResponse instance, String value) {
        if (instance.pcStateManager == null) {
            instance.certificateIssuerName = value;
        } else {
            // With a manager attached, the field is not written here; the manager receives the old
            // and new values with the absolute index and handles the update.
            instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 0, instance.certificateIssuerName, value, 0);
        }
    }

    static final String pcGetcertificateSerialNumber(OftpScxTrustResponse instance) {
        if (instance.pcStateManager == null) {
            return instance.certificateSerialNumber;
        } else {
            instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
            return instance.certificateSerialNumber;
        }
    }

    static final void pcSetcertificateSerialNumber(OftpScxTrustResponse instance, String value) {
        if (instance.pcStateManager == null) {
            instance.certificateSerialNumber = value;
        } else {
            instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 1, instance.certificateSerialNumber, value, 0);
        }
    }

    static final CertExchangeCertificateStatus pcGetcertificateStatus(OftpScxTrustResponse instance) {
        if (instance.pcStateManager == null) {
            return instance.certificateStatus;
        } else {
            instance.pcStateManager.accessingField(pcInheritedFieldCount + 2);
            return instance.certificateStatus;
        }
    }

    static final void pcSetcertificateStatus(OftpScxTrustResponse instance, CertExchangeCertificateStatus value) {
        if (instance.pcStateManager == null) {
            instance.certificateStatus = value;
        } else {
            // The enum goes through the object variant because it is not a string field.
            instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 2, instance.certificateStatus, value, 0);
        }
    }

    static final String pcGetreasonForRejection(OftpScxTrustResponse instance) {
        if (instance.pcStateManager == null) {
            return instance.reasonForRejection;
        } else {
            instance.pcStateManager.accessingField(pcInheritedFieldCount + 3);
            return instance.reasonForRejection;
        }
    }

    static final void pcSetreasonForRejection(OftpScxTrustResponse instance, String value) {
        if (instance.pcStateManager == null) {
            instance.reasonForRejection = value;
        } else {
            instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 3, instance.reasonForRejection, value, 0);
        }
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        // Reads in exactly the order writeExternal writes: unmanaged state, detached state, state
        // manager, id, version, then the four fields; changing one method without the other
        // misaligns the stream.
        pcReadUnmanaged(objectInput);
        pcSetDetachedState(objectInput.readObject());
        pcReplaceStateManager((StateManager) objectInput.readObject());
        jpaId = objectInput.readLong();
        jpaVersion = objectInput.readInt();
        certificateIssuerName = (String) objectInput.readObject();
        certificateSerialNumber = (String) objectInput.readObject();
        certificateStatus = (CertExchangeCertificateStatus) objectInput.readObject();
        reasonForRejection = (String) objectInput.readObject();
    }

    @Override
    protected void pcReadUnmanaged(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        // Only delegates; this class adds no unmanaged state of its own.
        super.pcReadUnmanaged(objectInput);
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        pcWriteUnmanaged(objectOutput);
        // An attached manager may write the detached form itself, and when it reports that it did,
        // the rest is skipped. Without a manager, the detached state and a null manager slot are
        // written so the reader's two readObject calls still line up.
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(objectOutput)) {
                return;
            }
        } else {
            objectOutput.writeObject(pcGetDetachedState());
            objectOutput.writeObject(null);
        }
        // Fields are written raw, bypassing the accessors, so no manager is notified.
        objectOutput.writeLong(jpaId);
        objectOutput.writeInt(jpaVersion);
        objectOutput.writeObject(certificateIssuerName);
        objectOutput.writeObject(certificateSerialNumber);
        objectOutput.writeObject(certificateStatus);
        objectOutput.writeObject(reasonForRejection);
    }

    @Override
    protected void pcWriteUnmanaged(ObjectOutput objectOutput) throws IOException {
        super.pcWriteUnmanaged(objectOutput);
    }

    /**
     * Class references are cached lazily on first use by the static initializers below, each
     * filled through classForName.
     */
    static Class certExchangeTrustResponseClass;

    static Class stringClass;
    
    static Class certExchangeCertificateStatusClass;

    static Class oftpScxTrustResponseClass;

    protected transient boolean pcVersionInit;
    /**
     * Static initializers run in source order, so this count and the arrays are set before the
     * registration block at the end reads them.
     */
    private static int pcInheritedFieldCount = CertExchangeTrustResponse.pcGetManagedFieldCount();
    /**
     * Names, types and flags are parallel arrays indexed by local offset 0 to 3.
     */
    private static String[] pcFieldNames = new String[] { "certificateIssuerName", "certificateSerialNumber", "certificateStatus", "reasonForRejection" };
    private static Class[] pcFieldTypes = new Class[] { (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (certExchangeCertificateStatusClass != null ? certExchangeCertificateStatusClass : (certExchangeCertificateStatusClass = classForName("com.dalrolia.collaboration.certexchange.CertExchangeCertificateStatus"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))) };
    private static byte[] pcFieldFlags = new byte[] { 26, 26, 26, 26 };
    private static Class pcPCSuperclass = (certExchangeTrustResponseClass != null ? certExchangeTrustResponseClass : (certExchangeTrustResponseClass = classForName("com.dalrolia.collaboration.certexchange.CertExchangeTrustResponse")));

    static {
        // Registers this class's field metadata, its persistent superclass, the alias
        // OftpScxTrustResponse and a prototype instance with the OpenJPA registry when the class
        // is first initialised.
        PCRegistry.register((oftpScxTrustResponseClass != null ? oftpScxTrustResponseClass : (oftpScxTrustResponseClass = classForName("com.elronor.businessprotocols.oftp2.scx.OftpScxTrustResponse"))), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "OftpScxTrustResponse", new OftpScxTrustResponse());
    }
// </editor-fold>
}
