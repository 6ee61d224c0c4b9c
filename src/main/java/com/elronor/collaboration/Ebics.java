/*
 * Stores and serializes the EBICS settings of a business protocol on top of what BusinessProtocol
 * holds: subversion, signature version, test mode, EBCDIC format, acknowledgements and PSR
 * options. The public getters and setters all go through static pc accessors. These read or write
 * the field directly when no OpenJPA StateManager is attached, and otherwise tell the manager
 * first. The manager moves values in and out by a local slot from 0 to 6 (ebcdicFormat,
 * enableAcks, protocolSubversion, psrOrderTypeList, psrReceipt, signatureVersion, testMode),
 * offset by the superclass's managed field count. A static block registers this field metadata
 * with PCRegistry at class load, and readExternal must read fields in exactly the order
 * writeExternal writes them.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.transport.ebics.EbicsLocalExchangePoint;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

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
 * Rows live in their own Ebics table, whose OID column joins to the parent table's primary key;
 * the JOINED strategy gives each entity class in the hierarchy its own table.
 */
@Entity
@Table(name = "Ebics")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy = InheritanceType.JOINED)

public class Ebics extends BusinessProtocol implements PersistenceCapable, Externalizable
{

    /**
     * The no-argument constructor copies this into the inherited version, so every Ebics built
     * through a constructor starts at version 1.0.
     */
    public static final String PROTOCOL_VERSION = "1.0";

    public static enum PROTOCOL_SUBVERSION {
        H002,
        H003,
        H004
    };

    public static enum SIGNATURE_VERSION {
        A004,
        A005,
        A006
    }

    public static enum AUTHENTICATION_VERSION {
        X001,
        X002
    }

    public static enum ENCRYPTION_VERSION {
        E001,
        E002
    }

    /**
     * Shared by all instances and filled once when the class loads; only the HTTPS and local EBICS
     * transport types are accepted as exchange point types.
     */
    private static final Set<String> validExchangePointTypes;

    static {
        validExchangePointTypes = new HashSet<String>();
        validExchangePointTypes.add(HttpsExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(EbicsLocalExchangePoint.TRANSPORT_TYPE);
    }

    /**
     * Defaults to H003 for objects built by the constructors; pcClearFields sets it to null
     * instead when a cleared instance is requested.
     */
    @Column(name = "ProtocolSubversion")
    @Enumerated(EnumType.STRING)
    protected PROTOCOL_SUBVERSION protocolSubversion = PROTOCOL_SUBVERSION.H003;

    /**
     * Defaults to A006, but switching the subversion to H002 forces it to A004.
     */
    @Column(name = "SignatureVersion")
    @Enumerated(EnumType.STRING)
    protected SIGNATURE_VERSION signatureVersion = SIGNATURE_VERSION.A006;

    @Column(name = "TestMode")
    protected boolean testMode;

    @Column(name = "EbcdicFormat")
    protected boolean ebcdicFormat;          // EBCDIC or XML format

    @Column(name = "EnableAcks")
    protected boolean enableAcks;             // Acknowledgements enabled

    @Column(name = "PSROrderTypeList")
    protected String psrOrderTypeList;      // List of order types for PSR

    @Column(name = "PSRReceipt")
    protected boolean psrReceipt;             // True if PSR receipt for this protocol enabled


    public Ebics()
    {
        super();

        ////////////////////////////////////////////////////////////////////
        // Set the version before creating the MessageSecurity object
        ////////////////////////////////////////////////////////////////////
        setVersion(Ebics.PROTOCOL_VERSION);
        // Every new Ebics gets its own EbicsMessageSecurity, including the instances made by copy,
        // by pcNewInstance and by the static registration block.
        MessageSecurity ms = new EbicsMessageSecurity();
        setMessageSecurity(ms);
    }

    public Ebics(PROTOCOL_SUBVERSION subversion)
    {
        // The no-argument constructor runs first so the version and message security exist; the
        // subversion is applied afterwards and, for H002, overrides the signature version, test
        // mode and EBCDIC defaults.
        this();
        setProtocolSubversion(subversion);
    }

    @Override
    protected String getDefaultProtocolType()
    {
        return "EBICS";
    }

    @Override
    protected Set getValidExchangePointTypes()
    {
        // Returns the one shared set rather than a per-instance copy.
        return Ebics.validExchangePointTypes;
    }

    public PROTOCOL_SUBVERSION getProtocolSubversion()
    {
        return ( pcGetprotocolSubversion(this) );
    }

    /**
     * The argument must not be null, because equals is called on it after it has been stored. For
     * H002 the three dependent settings are reset, so set them after the subversion, not before:
     * setSignatureVersion(A005) followed by setProtocolSubversion(H002) leaves A004.
     */
    public void setProtocolSubversion(PROTOCOL_SUBVERSION sync)
    {
        pcSetprotocolSubversion(this, sync);

        // Set certain defaults and limitations for H002 format
        if (sync.equals(PROTOCOL_SUBVERSION.H002))
        {
            pcSetsignatureVersion(this, SIGNATURE_VERSION.A004);
            pcSettestMode(this, false);
            pcSetebcdicFormat(this, false);
        }
    }

    public SIGNATURE_VERSION getSignatureVersion()
    {
        return ( pcGetsignatureVersion(this) );
    }

    public void setSignatureVersion(SIGNATURE_VERSION version)
    {
        pcSetsignatureVersion(this, version);
    }

    public boolean isTestMode()
    {
        return ( pcGettestMode(this) );
    }

    public void setTestMode(boolean testMode)
    {
        pcSettestMode(this, testMode);
    }

    public boolean isEbcdicFormat()
    {
        return ( pcGetebcdicFormat(this) );
    }

    public void setEbcdicFormat(boolean ebcdicFormat)
    {
        pcSetebcdicFormat(this, ebcdicFormat);
    }

    public boolean isEnableAcks()
    {
        return ( pcGetenableAcks(this) );
    }

    public void setEnableAcks(boolean enableAcks)
    {
        pcSetenableAcks(this, enableAcks);
    }

    public String getPsrOrderTypeList()
    {
        return ( pcGetpsrOrderTypeList(this) );
    }

    public void setPsrOrderTypeList(String psrOrderTypeList)
    {
        pcSetpsrOrderTypeList(this, psrOrderTypeList);
    }

    public boolean isPsrReceipt()
    {
        return ( pcGetpsrReceipt(this) );
    }

    public void setPsrReceipt(boolean psrReceipt)
    {
        pcSetpsrReceipt(this, psrReceipt);
    }

    @Override
    public boolean isDefaultRouted()
    {
        return false;
    }

    @Override
    public Object copy() {
        // The fresh Ebics already carries defaults and its own message security; copyInto then
        // overwrites the inherited and Ebics fields from this object.
        Object theCopy = new Ebics();
        copyInto(theCopy);
        return theCopy ;
    }

    @Override
    public void copyInto(Object theCopy) {
        super.copyInto(theCopy);
        pcSetprotocolSubversion(((Ebics) theCopy), pcGetprotocolSubversion(this));
        pcSetsignatureVersion(((Ebics) theCopy), pcGetsignatureVersion(this));
        pcSettestMode(((Ebics) theCopy), pcGettestMode(this));
        pcSetebcdicFormat(((Ebics) theCopy), pcGetebcdicFormat(this));
        pcSetenableAcks(((Ebics) theCopy), pcGetenableAcks(this));
        pcSetpsrOrderTypeList(((Ebics) theCopy), pcGetpsrOrderTypeList(this));
        pcSetpsrReceipt(((Ebics) theCopy), pcGetpsrReceipt(this));
    }


    // beginning of PCRegistry contract
    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // end of PCRegistry contract
    // cached class literals
    static Class businessProtocolClass;
    static Class protocolSubversionClass;
    static Class stringClass;
    static Class signatureVersionClass;
    static Class ebicsClass;

    // begin static methods
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // end static methods

    @Override
    protected void pcClearFields() {
        // Clears the superclass fields first, then the seven Ebics fields: enums and the string
        // become null and booleans false, discarding the H003 and A006 constructor defaults.
        super.pcClearFields();
        this.ebcdicFormat = false;
        this.enableAcks = false;
        this.protocolSubversion = null;
        this.psrOrderTypeList = null;
        this.psrReceipt = false;
        this.signatureVersion = null;
        this.testMode = false;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        // Constructs through new Ebics(), so the constructor defaults apply unless clear is true.
        // The state manager is attached before the key fields are copied from the object id.
        Ebics result = new Ebics();
        if (clear) result.pcClearFields();
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        Ebics result = new Ebics();
        if (clear) result.pcClearFields();
        result.pcStateManager = sm;
        return result;
    }

    /**
     * The number of fields managed by the superclass chain. It is set once in the static block and
     * subtracted from absolute indices to get this class's local slots 0 to 6.
     */
    private static int pcInheritedFieldCount;

    // begin getManagedFieldCount
    protected static int pcGetManagedFieldCount() {
        // Seven own fields plus the superclass count; a subclass would use this total as its own
        // inherited count.
        return 7 + BusinessProtocol.pcGetManagedFieldCount();
    }

    // end getManagedFieldCount
    // begin replaceField
    @Override
    public void pcReplaceField(int index) {
        // The absolute index minus the inherited count gives the local slot. A negative slot
        // belongs to the superclass, which receives the original index back. For example, with 15
        // inherited fields, index 17 becomes slot 2 and reloads protocolSubversion from the
        // manager.
        index -= pcInheritedFieldCount;
        if (index < 0) {
            super.pcReplaceField(index + pcInheritedFieldCount);
            return;
        }
        switch (index) {
            case 0:
                this.ebcdicFormat = pcStateManager.replaceBooleanField(this, index + pcInheritedFieldCount);
                return;
            case 1:
                this.enableAcks = pcStateManager.replaceBooleanField(this, index + pcInheritedFieldCount);
                return;
            case 2:
                this.protocolSubversion = (PROTOCOL_SUBVERSION)
                        pcStateManager.replaceObjectField(this, index + pcInheritedFieldCount);
                return;
            case 3:
                this.psrOrderTypeList = pcStateManager.replaceStringField(this, index + pcInheritedFieldCount);
                return;
            case 4:
                this.psrReceipt = pcStateManager.replaceBooleanField(this, index + pcInheritedFieldCount);
                return;
            case 5:
                this.signatureVersion = (SIGNATURE_VERSION)
                        pcStateManager.replaceObjectField(this, index + pcInheritedFieldCount);
                return;
            case 6:
                this.testMode = pcStateManager.replaceBooleanField(this, index + pcInheritedFieldCount);
                return;
        }
        // Any slot above 6 is rejected.
        throw new IllegalArgumentException();
    }

    @Override
    public void pcReplaceFields(int argFieldIndices[]) {
        // Applies pcReplaceField to each index in array order.
        for (int i = 0; i < argFieldIndices.length; i++) pcReplaceField(argFieldIndices[i]);
    }

    // end replaceField
    // begin providedField
    @Override
    public void pcProvideField(int index) {
        // Uses the same slot arithmetic as pcReplaceField, but pushes this object's current value
        // to the manager instead of pulling one from it.
        index -= pcInheritedFieldCount;
        if (index < 0) {
            super.pcProvideField(index + pcInheritedFieldCount);
            return;
        }
        switch (index) {
            case 0:
                pcStateManager.providedBooleanField(this, index + pcInheritedFieldCount, this.ebcdicFormat);
                return;
            case 1:
                pcStateManager.providedBooleanField(this, index + pcInheritedFieldCount, this.enableAcks);
                return;
            case 2:
                pcStateManager.providedObjectField(this, index + pcInheritedFieldCount, this.protocolSubversion);
                return;
            case 3:
                pcStateManager.providedStringField(this, index + pcInheritedFieldCount, this.psrOrderTypeList);
                return;
            case 4:
                pcStateManager.providedBooleanField(this, index + pcInheritedFieldCount, this.psrReceipt);
                return;
            case 5:
                pcStateManager.providedObjectField(this, index + pcInheritedFieldCount, this.signatureVersion);
                return;
            case 6:
                pcStateManager.providedBooleanField(this, index + pcInheritedFieldCount, this.testMode);
                return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcProvideFields(int argFieldIndices[]) {
        for (int i = 0; i < argFieldIndices.length; i++) pcProvideField(argFieldIndices[i]);
    }

    // end providedField
    // begin copyField
    protected void pcCopyField(Ebics c, int index) {
        // Copies raw field values from c without notifying any state manager; a negative slot is
        // passed up with its original absolute index.
        index -= pcInheritedFieldCount;
        if (index < 0) {
            super.pcCopyField(c, index + pcInheritedFieldCount);
            return;
        }
        switch (index) {
            case 0:
                this.ebcdicFormat = c.ebcdicFormat;
                return;
            case 1:
                this.enableAcks = c.enableAcks;
                return;
            case 2:
                this.protocolSubversion = c.protocolSubversion;
                return;
            case 3:
                this.psrOrderTypeList = c.psrOrderTypeList;
                return;
            case 4:
                this.psrReceipt = c.psrReceipt;
                return;
            case 5:
                this.signatureVersion = c.signatureVersion;
                return;
            case 6:
                this.testMode = c.testMode;
                return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcCopyFields(Object pc, int argFieldIndices[]) {
        Ebics other = (Ebics) pc;
        // Both objects must share one state manager, and that manager must be non-null; otherwise
        // nothing is copied.
        if (other.pcStateManager
                != pcStateManager) throw new
                IllegalArgumentException();
        if (pcStateManager == null) throw new IllegalStateException();
        for (int i = 0; i < argFieldIndices.length; i++) pcCopyField(other, argFieldIndices[i]);
    }

    // end copyField
    private static String pcFieldNames[];
    /**
     * Together with pcFieldNames, these arrays are indexed by local slot, so the order of names in
     * the static block must match the switch cases.
     */
    private static Class pcFieldTypes[];
    private static byte pcFieldFlags[];

    // begin field Get/Set methods
    protected static final boolean pcGetebcdicFormat(Ebics o) {
        // With no state manager the field is read directly; otherwise accessingField is called
        // first so the manager can load the field before it is returned.
        if (o.pcStateManager == null) return o.ebcdicFormat;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return o.ebcdicFormat;
    }

    protected static final void pcSetebcdicFormat(Ebics o, boolean v) {
        if (o.pcStateManager == null) {
            o.ebcdicFormat = v;
            return;
        }
        // With a state manager attached, the field is not assigned here; the old and new values
        // are passed to settingBooleanField, and the manager handles the update.
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 0, o.ebcdicFormat, v, 0);
    }

    protected static final boolean pcGetenableAcks(Ebics o) {
        if (o.pcStateManager == null) return o.enableAcks;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return o.enableAcks;
    }

    protected static final void pcSetenableAcks(Ebics o, boolean v) {
        if (o.pcStateManager == null) {
            o.enableAcks = v;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 1, o.enableAcks, v, 0);
    }

    /**
     * Same pattern as the boolean accessors, using slot 2.
     */
    protected static final Ebics.PROTOCOL_SUBVERSION pcGetprotocolSubversion(Ebics o) {
        if (o.pcStateManager == null) return o.protocolSubversion;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return o.protocolSubversion;
    }

    /**
     * Objects go through settingObjectField, with the current enum value as the old value.
     */
    protected static final void pcSetprotocolSubversion(Ebics o, Ebics.PROTOCOL_SUBVERSION v) {
        if (o.pcStateManager == null) {
            o.protocolSubversion = v;
            return;
        }
        o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 2, o.protocolSubversion, v, 0);
    }

    protected static final String pcGetpsrOrderTypeList(Ebics o) {
        if (o.pcStateManager == null) return o.psrOrderTypeList;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return o.psrOrderTypeList;
    }

    /**
     * Strings go through the manager's String-specific setter.
     */
    protected static final void pcSetpsrOrderTypeList(Ebics o, String v) {
        if (o.pcStateManager == null) {
            o.psrOrderTypeList = v;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 3, o.psrOrderTypeList, v, 0);
    }

    protected static final boolean pcGetpsrReceipt(Ebics o) {
        if (o.pcStateManager == null) return o.psrReceipt;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return o.psrReceipt;
    }

    protected static final void pcSetpsrReceipt(Ebics o, boolean v) {
        if (o.pcStateManager == null) {
            o.psrReceipt = v;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 4, o.psrReceipt, v, 0);
    }

    protected static final Ebics.SIGNATURE_VERSION pcGetsignatureVersion(Ebics o) {
        if (o.pcStateManager == null) return o.signatureVersion;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 5);
        return o.signatureVersion;
    }

    protected static final void pcSetsignatureVersion(Ebics o, Ebics.SIGNATURE_VERSION v) {
        if (o.pcStateManager == null) {
            o.signatureVersion = v;
            return;
        }
        o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 5, o.signatureVersion, v, 0);
    }

    protected static final boolean pcGettestMode(Ebics o) {
        if (o.pcStateManager == null) return o.testMode;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 6);
        return o.testMode;
    }

    protected static final void pcSettestMode(Ebics o, boolean v) {
        if (o.pcStateManager == null) {
            o.testMode = v;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 6, o.testMode, v, 0);
    }

    // end Get/Set methods
    // begin read/write object methods
    protected transient boolean pcVersionInit;
    static {
        // Computed first, because every slot-to-index translation depends on it.
        Ebics.pcInheritedFieldCount = BusinessProtocol.pcGetManagedFieldCount();
        // pcPCSuperclass is declared further down without an initializer, so this assignment made
        // in the earlier static block is not overwritten when that declaration is reached.
        pcPCSuperclass = (businessProtocolClass != null ? businessProtocolClass : (businessProtocolClass = Ebics.loadClass("com.elronor.collaboration.BusinessProtocol")));
        Ebics.pcFieldNames = new String[]{"ebcdicFormat", "enableAcks", "protocolSubversion", "psrOrderTypeList", "psrReceipt", "signatureVersion", "testMode"};
        Ebics.pcFieldTypes = new Class[]{Boolean.TYPE, Boolean.TYPE, (protocolSubversionClass != null ? protocolSubversionClass : (protocolSubversionClass = Ebics.loadClass("com.elronor.collaboration.Ebics$PROTOCOL_SUBVERSION"))), (stringClass != null ? stringClass : (stringClass = Ebics.loadClass("java.lang.String"))), Boolean.TYPE, (signatureVersionClass != null ? signatureVersionClass : (signatureVersionClass = Ebics.loadClass("com.elronor.collaboration.Ebics$SIGNATURE_VERSION"))), Boolean.TYPE};
        Ebics.pcFieldFlags = new byte[]{26, 26, 26, 26, 26, 26, 26};
        // Registration creates a new Ebics, so the constructor, including its EbicsMessageSecurity
        // creation, runs during class initialization.
        PCRegistry.register(ebicsClass != null ? ebicsClass : (ebicsClass = Ebics.loadClass("com.elronor.collaboration.Ebics")), Ebics.pcFieldNames, Ebics.pcFieldTypes, Ebics.pcFieldFlags, Ebics.pcPCSuperclass, "Ebics", new Ebics());
    }

    private static Class pcPCSuperclass;

    @Override
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        // The stream layout is: unmanaged data, detached state, state manager, the inherited
        // fields, then the seven Ebics fields in slot order. Changing the order here or in
        // writeExternal breaks reading of existing streams.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        // The object read here is the state manager written by the writer, or null when the writer
        // had none.
        pcReplaceStateManager((StateManager) in.readObject());
        this.className = (java.lang.String) in.readObject();
        this.enabled = in.readBoolean();
        this.exchangePoint = (com.elronor.collaboration.transport.ExchangePoint) in.readObject();
        this.id = (java.lang.String) in.readObject();
        this.integration = in.readBoolean();
        this.integrationDeliveries = (java.util.List) in.readObject();
        // When a state manager came back with the stream, it is told that a detached collection
        // has just been deserialized; the same happens after the metadata set below.
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(5);
        }
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.messageSecurity = (com.elronor.collaboration.MessageSecurity) in.readObject();
        this.metadataNames = (java.util.Set) in.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(9);
        }
        this.name = (java.lang.String) in.readObject();
        this.party = (com.elronor.collaboration.Party) in.readObject();
        this.reliableMessaging = (com.elronor.collaboration.ReliableMessaging) in.readObject();
        this.type = (java.lang.String) in.readObject();
        this.version = (java.lang.String) in.readObject();
        // The Ebics fields follow in the same order as their slots 0 to 6.
        this.ebcdicFormat = in.readBoolean();
        this.enableAcks = in.readBoolean();
        this.protocolSubversion = (PROTOCOL_SUBVERSION) in.readObject();
        this.psrOrderTypeList = (java.lang.String) in.readObject();
        this.psrReceipt = in.readBoolean();
        this.signatureVersion = (SIGNATURE_VERSION) in.readObject();
        this.testMode = in.readBoolean();
    }

    @Override
    protected void pcReadUnmanaged(ObjectInput in)
            throws IOException, ClassNotFoundException {
        // Ebics has no unmanaged fields of its own, so both unmanaged hooks only delegate to the
        // superclass.
        super.pcReadUnmanaged(in);
    }

    @Override
    public void writeExternal(ObjectOutput out)
            throws IOException {
        // Unmanaged data is written first, matching pcReadUnmanaged at the start of readExternal.
        pcWriteUnmanaged(out);
        if (pcStateManager != null) {
            // An attached manager can write the whole detached form itself; when it reports true,
            // nothing more is written here.
            if (pcStateManager.writeDetached(out))
                return;
        } else {
            // Without a manager, the detached state and a null in place of the manager fill the
            // two slots that readExternal reads before the fields.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        // Each write here must match, in type and order, the corresponding read in readExternal.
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
        out.writeBoolean(this.ebcdicFormat);
        out.writeBoolean(this.enableAcks);
        out.writeObject(this.protocolSubversion);
        out.writeObject(this.psrOrderTypeList);
        out.writeBoolean(this.psrReceipt);
        out.writeObject(this.signatureVersion);
        out.writeBoolean(this.testMode);
    }

    @Override
    protected void pcWriteUnmanaged(ObjectOutput out)
            throws IOException {
        super.pcWriteUnmanaged(out);
    }

}
