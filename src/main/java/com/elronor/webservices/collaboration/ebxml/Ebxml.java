/*
 * Persists an ebXML business protocol as a BusinessProtocol subtype that adds a lazily loaded Cpa
 * reference and a sync reply mode kept as its string value. Every read and write of those two
 * fields goes through the static pcGet/pcSet helpers, which use the field directly when no OpenJPA
 * StateManager is attached and otherwise report the access or change to it. A static block
 * registers field names, types, flags and the superclass with PCRegistry; the two local fields
 * take managed indexes pcInheritedFieldCount + 0 and + 1, and every switch below depends on that
 * order. Externalizable writes unmanaged data, detached state and state manager, then all
 * inherited and local fields in one fixed order that readExternal must mirror exactly.
 */
package com.elronor.webservices.collaboration.ebxml;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.ReliableMessaging;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;
import com.elronor.collaboration.transport.http.HttpsServerExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpServerExchangePoint;
import com.elronor.webservices.collaboration.profiles.cppa.Cpa;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.SyncReplyModeType;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * JOINED inheritance: this class's columns sit in table Ebxml, whose OID column is both its key
 * and the join to the parent BusinessProtocol row.
 */
@Entity
@Table(name = "Ebxml")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class Ebxml
        extends BusinessProtocol implements PersistenceCapable, Externalizable {

    /**
     * Version of this protocol
     */
    public static final String PROTOCOL_VERSION = "2.0";

    /**
     * Fetched lazily and stored through the CpaOID column; only PERSIST cascades, so persisting
     * this protocol persists a new Cpa, while merge and remove do not cascade.
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "CpaOID")
    public Cpa collaborationAgreement;

    /**
     * Holds the string value of a SyncReplyModeType; the public accessors convert in both
     * directions.
     */
    @Column(name = "SyncReplyMode")
    public String syncReplyMode;

    /**
     * List of valid Exchange point types that can be used with Ebxml
     */
    private static final Set<String> validExchangePointTypes = new HashSet<String>();

    static {
        // Initialize the set of valid Ebxml types for this
        // BusinessProtocol
        validExchangePointTypes.add(SmtpExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(SmtpServerExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(HttpExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(HttpServerExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(HttpsExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(HttpsServerExchangePoint.TRANSPORT_TYPE);
    }

    /**
     * Default c'tor. Defaults version and SyncReplyMode.
     */
    public Ebxml() {
        // Both defaults are set through the pc setters. pcNewInstance with clear true clears them
        // again via pcClearFields.
        setVersion(PROTOCOL_VERSION);
        // No state manager is attached yet, so setSyncReplyMode writes the field directly.
        setSyncReplyMode(SyncReplyModeType.NONE);
    }

    /**
     * Retrieve the Id of the protocol collaborationAgreement
     * 
     * @return The protocol collaborationAgreement Id
     */
    public String getCpaId() {
        String returnValue = null;
        // Yields null instead of throwing when no agreement is set; with a state manager each of
        // the two getter calls reports a field access.
        if ( pcGetcollaborationAgreement(this) != null ) {
            returnValue = pcGetcollaborationAgreement(this).getCpaId();
        }
        return returnValue;
    }

    /**
     * Retrieve the CPA of the protocol collaborationAgreement
     * 
     * @return The CPA protocol collaborationAgreement
     */
    public Cpa getCpa() {
        return pcGetcollaborationAgreement(this);
    }

    /**
     * Set this protocol's collaboration agreement (CPA)
     * 
     * @param collaborationAgreement
     *            CPA to set
     */
    public void setCpa(Cpa collaborationAgreement) {
        pcSetcollaborationAgreement(this, collaborationAgreement);
    }

    /**
     * @return Returns the syncReplyMode.
     */
    public SyncReplyModeType getSyncReplyMode() {
        // The stored string is mapped back through SyncReplyModeType.getSyncReplyModeType; the
        // result for a null or unknown string depends on that method.
        return SyncReplyModeType.getSyncReplyModeType(pcGetsyncReplyMode(this));
    }

    /**
     * @param syncReplyMode
     *            The syncReplyMode to set.
     */
    public void setSyncReplyMode(SyncReplyModeType syncReplyMode) {
        // A null argument throws NullPointerException here because getValue is called on it.
        pcSetsyncReplyMode(this, syncReplyMode.getValue());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elronor.collaboration.BusinessProtocol#getDefaultProtocolType()
     */
    @Override
    protected String getDefaultProtocolType() {
        return "ebXML";
    }

    /**
     * Creates and returns a copy of this object.
     * 
     * @return the new Ebxml created
     */
    @Override
    public Object copy() {
        // The fresh Ebxml carries the constructor defaults until copyInto overwrites them.
        Object theCopy = new Ebxml();
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * Copies the state of this object into the destination object
     * 
     * @param destination
     *            the object to receive the copied data
     */
    @Override
    public void copyInto(Object destination) {
        // Do nothing on null
        if ( destination == null ) {
            return;
        }

        // Perform the super class copyInto
        super.copyInto(destination);

        // A destination that is not an Ebxml fails at this cast, after the superclass copy has
        // already run.
        Ebxml theCopy = (Ebxml) destination;
        // The Cpa reference is shared, not cloned, so both protocols point at the same agreement
        // object.
        pcSetcollaborationAgreement(theCopy, pcGetcollaborationAgreement(this));
        pcSetsyncReplyMode(theCopy, pcGetsyncReplyMode(this));
    }

    /**
     * Get Valid Exchange Point Types
     * 
     * @return Valid Exchange Point Types
     */
    @Override
    protected Set getValidExchangePointTypes() {
        // Returns the static set itself, shared by every instance.
        return validExchangePointTypes;
    }

    /**
     * Determines whether a received document should be routed by default to an application or not.
     * 
     * @return true
     */
    @Override
    public boolean isDefaultRouted() {
        return true;
    }

    /**
     * Retrieves Ebxml object as a string
     * 
     * @return the Ebxml object as a string
     */
    @Override
    public String toString() {
        StringBuilder stringBuffer = new StringBuilder(super.toString());

        // The agreement is appended only when present, while syncReplyMode is always appended and
        // shows null once cleared.
        if ( pcGetcollaborationAgreement(this) != null ) {
            stringBuffer.append(", collaborationAgreement=[").append(pcGetcollaborationAgreement(this)).append("]");
        }

        stringBuffer.append(", syncReplyMode=").append(pcGetsyncReplyMode(this));

        return stringBuffer.toString();
    }

    //----------------------------------------------------------------------------
    //> OpenJPA Enhancements
    //----------------------------------------------------------------------------
    static Class pcclass$com$elronor$webservices$collaboration$profiles$cppa$Cpa;
    /**
     * Class caches filled on first use by pcclass$ through the null-check-then-assign expressions
     * below.
     */
    static Class pcclass$com$elronor$collaboration$BusinessProtocol;
    static Class pcclass$java$lang$String;
    static Class pcclass$com$elronor$webservices$collaboration$ebxml$Ebxml;

    /**
     * Number of managed fields owned by the superclass chain; this class's absolute field index is
     * this value plus a local index.
     */
    private static int pcInheritedFieldCount = BusinessProtocol
            .pcGetManagedFieldCount();

    /**
     * Order fixes the local indexes, 0 for collaborationAgreement and 1 for syncReplyMode;
     * pcFieldTypes, pcFieldFlags and every switch below follow the same order.
     */
    private static String[] pcFieldNames = { "collaborationAgreement",
                                                "syncReplyMode", };

    private static Class[] pcFieldTypes = {
                                              (pcclass$com$elronor$webservices$collaboration$profiles$cppa$Cpa != null ? pcclass$com$elronor$webservices$collaboration$profiles$cppa$Cpa
                                                      : (pcclass$com$elronor$webservices$collaboration$profiles$cppa$Cpa = pcclass$("com.elronor.webservices.collaboration.profiles.cppa.Cpa"))),
                                              (pcclass$java$lang$String != null ? pcclass$java$lang$String
                                                      : (pcclass$java$lang$String = pcclass$("java.lang.String"))) };

    private static byte[] pcFieldFlags = { 21, 26 };

    private static Class pcPCSuperclass = (pcclass$com$elronor$collaboration$BusinessProtocol != null ? pcclass$com$elronor$collaboration$BusinessProtocol
            : (pcclass$com$elronor$collaboration$BusinessProtocol = pcclass$("com.elronor.collaboration.BusinessProtocol")));

    protected transient boolean pcVersionInit;

    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    static {
        // Registration happens at class load and builds a prototype with the no-argument
        // constructor, so its defaults pass through the pc setters with no state manager.
        PCRegistry.register(
                (pcclass$com$elronor$webservices$collaboration$ebxml$Ebxml != null ? pcclass$com$elronor$webservices$collaboration$ebxml$Ebxml
                        : (pcclass$com$elronor$webservices$collaboration$ebxml$Ebxml = pcclass$("com.elronor.webservices.collaboration.ebxml.Ebxml"))),
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
                "Ebxml", new Ebxml());
    }

    static Class pcclass$(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A class that cannot be found surfaces as NoClassDefFoundError carrying the original
            // message.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    @Override
    protected void pcClearFields() {
        // Superclass fields are cleared first, then both local fields set to null, undoing the
        // constructor defaults.
        super.pcClearFields();
        this.collaborationAgreement = null;
        this.syncReplyMode = null;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager statemanager,
            Object oid, boolean clear) {
        Ebxml ebxml = new Ebxml();
        // With clear true, the constructor defaults are wiped so the state manager starts from
        // empty fields.
        if (clear)
            ebxml.pcClearFields();
        // The state manager is assigned directly, then key fields are taken from oid.
        ebxml.pcStateManager = statemanager;
        ebxml.pcCopyKeyFieldsFromObjectId(oid);
        return ebxml;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager statemanager,
            boolean clear) {
        Ebxml ebxml = new Ebxml();
        if (clear)
            ebxml.pcClearFields();
        ebxml.pcStateManager = statemanager;
        return ebxml;
    }

    protected static int pcGetManagedFieldCount() {
        // Example: if BusinessProtocol reports n managed fields, this returns n + 2, and the local
        // fields sit at indexes n and n + 1.
        return 2 + BusinessProtocol.pcGetManagedFieldCount();
    }

    @Override
    public void pcReplaceField(int i) {
        // Example: with n inherited fields, i = n + 1 gives j = 1 and loads syncReplyMode, while
        // any i below n gives j < 0 and passes to the superclass.
        int j = i - pcInheritedFieldCount;
        if (j < 0) {
            super.pcReplaceField(i);
            return;
        }
        switch (j) {
        case 0:
            this.collaborationAgreement = (Cpa) pcStateManager
                    .replaceObjectField(this, i);
            return;

        case 1:
            this.syncReplyMode = pcStateManager.replaceStringField(this, i);
            return;

        }
        // Any index beyond this class's two fields is rejected.
        throw new IllegalArgumentException();
    }

    @Override
    public void pcReplaceFields(int[] fields) {
        for (int i = 0; i < fields.length; i++)
            pcReplaceField(fields[i]);
    }

    @Override
    public void pcProvideField(int i) {
        // Same index split as pcReplaceField, but hands the current value to the state manager
        // instead of taking one from it.
        int j = i - pcInheritedFieldCount;
        if (j < 0) {
            super.pcProvideField(i);
            return;
        }
        switch (j) {
        case 0:
            pcStateManager.providedObjectField(this, i,
                    this.collaborationAgreement);
            return;

        case 1:
            pcStateManager.providedStringField(this, i, this.syncReplyMode);
            return;

        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcProvideFields(int[] fields) {
        for (int i = 0; i < fields.length; i++)
            pcProvideField(fields[i]);
    }

    /**
     * Copies raw field values with no state manager notification; pcCopyFields checks its
     * preconditions before calling this.
     */
    protected void pcCopyField(Ebxml ebxml, int i) {
        int j = i - pcInheritedFieldCount;
        if (j < 0) {
            super.pcCopyField(ebxml, i);
            return;
        }
        switch (j) {
        case 0:
            this.collaborationAgreement = ebxml.collaborationAgreement;
            return;

        case 1:
            this.syncReplyMode = ebxml.syncReplyMode;
            return;

        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcCopyFields(Object obj, int[] fields) {
        Ebxml ebxml = (Ebxml) obj;
        // Both objects must share one state manager and it must not be null; otherwise an
        // exception is thrown before anything is copied.
        if (ebxml.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if (pcStateManager == null) {
            throw new IllegalStateException();
        } else {
            for (int i = 0; i < fields.length; i++)
                pcCopyField(ebxml, fields[i]);
            return;
        }
    }

    private static final Cpa pcGetcollaborationAgreement(Ebxml ebxml) {
        // Without a state manager the field is read as is; otherwise the access is reported first
        // so the state manager can load the lazy field.
        if (ebxml.pcStateManager == null)
            return ebxml.collaborationAgreement;
        else {
            int i = pcInheritedFieldCount + 0;
            ebxml.pcStateManager.accessingField(i);
            return ebxml.collaborationAgreement;
        }
    }

    private static final void pcSetcollaborationAgreement(Ebxml ebxml,
            Cpa cpa) {
        if (ebxml.pcStateManager == null)
            ebxml.collaborationAgreement = cpa;
        else {
            // With a state manager attached the field is not assigned here; the old and new values
            // go to settingObjectField, which handles the change.
            ebxml.pcStateManager.settingObjectField(ebxml,
                    pcInheritedFieldCount + 0, ebxml.collaborationAgreement,
                    cpa, 0);
            return;
        }
    }

    private static final String pcGetsyncReplyMode(Ebxml ebxml) {
        if (ebxml.pcStateManager == null)
            return ebxml.syncReplyMode;
        else {
            // Same pattern for syncReplyMode, reported under local index 1.
            int i = pcInheritedFieldCount + 1;
            ebxml.pcStateManager.accessingField(i);
            return ebxml.syncReplyMode;
        }
    }

    private static final void pcSetsyncReplyMode(Ebxml ebxml, String val) {
        if (ebxml.pcStateManager == null)
            ebxml.syncReplyMode = val;
        else {
            // The string variant passes old and new values to the state manager instead of
            // assigning directly.
            ebxml.pcStateManager.settingStringField(ebxml,
                    pcInheritedFieldCount + 1, ebxml.syncReplyMode, val, 0);
            return;
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {

        // Read order must match writeExternal exactly: unmanaged data, detached state, state
        // manager, then the fields in the same sequence.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager) in.readObject());
        this.className = (String) in.readObject();
        this.enabled = in.readBoolean();
        this.exchangePoint = (ExchangePoint) in.readObject();
        this.id = (String) in.readObject();
        this.integration = in.readBoolean();
        this.integrationDeliveries = (List) in.readObject();
        // An attached state manager is notified by field index right after this collection is
        // read, and again after the metadata set below.
        if (this.pcStateManager != null)
            this.pcStateManager.proxyDetachedDeserialized(5);
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.messageSecurity = (MessageSecurity) in.readObject();
        this.metadataNames = (Set) in.readObject();
        if (this.pcStateManager != null)
            this.pcStateManager.proxyDetachedDeserialized(9);
        this.name = (String) in.readObject();
        this.party = (Party) in.readObject();
        this.reliableMessaging = (ReliableMessaging) in.readObject();
        this.type = (String) in.readObject();
        this.version = (String) in.readObject();
        // The two local fields come last, matching their position at the end of writeExternal.
        this.collaborationAgreement = (Cpa) in.readObject();
        this.syncReplyMode = (String) in.readObject();
    }

    @Override
    protected void pcReadUnmanaged(ObjectInput in) throws IOException,
            ClassNotFoundException {
        super.pcReadUnmanaged(in);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        // An attached state manager may write the detached form itself; when it reports true, the
        // field writes below are skipped.
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(out))
                return;
        } else {
            // Without a state manager, the detached state and a null placeholder fill the two
            // slots readExternal reads as detached state and state manager.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }

        out.writeObject(this.className);
        out.writeBoolean(this.enabled);
        out.writeObject(this.exchangePoint);
        out.writeObject(this.id);
        out.writeBoolean(this.integration);
        out.writeObject(this.integrationDeliveries);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeObject(this.messageSecurity);
        out.writeObject(this.metadataNames);
        out.writeObject(this.name);
        out.writeObject(this.party);
        out.writeObject(this.reliableMessaging);
        out.writeObject(this.type);
        out.writeObject(this.version);
        // Local fields follow all inherited ones, so a new field must be appended here and at the
        // same point in readExternal.
        out.writeObject(this.collaborationAgreement);
        out.writeObject(this.syncReplyMode);
    }

    @Override
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
        super.pcWriteUnmanaged(out);
    }
}
