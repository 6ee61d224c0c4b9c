/*
 * Persists a trust request for a certificate exchange as a JPA entity. It stores the respond-by
 * date as epoch milliseconds, the certificate id and the certificate usage as strings, and a link
 * to server settings. The managed certificate and the X.509 certificate are looked up lazily from
 * the stored id and cached in transient fields. Changing the id clears that cache. Every
 * persistent field is read and written through static accessors that notify the OpenJPA
 * StateManager when one is attached, so lazy loading and change tracking keep working. The
 * Externalizable read and write methods must keep the same field order.
 */
package com.elronor.businessprotocols.oftp2.scx;

import com.dalrolia.collaboration.certexchange.CertExchangeCertificateUsage;
import com.dalrolia.collaboration.certexchange.CertExchangeTrustRequest;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.events2.event.ExtendedEventContent;

import java.io.Externalizable;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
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

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PersistenceCapable;

/**
 * This class is an implementation of the CertExchangeTrustRequest object
 * needed for the CertExchange Framework to support SCX.
 */
@PrimaryKeyJoinColumn(name = "OID")
@Table(name = "oftpscxTrustRequests")
@Entity
@Inheritance(strategy = InheritanceType.JOINED)
public class OftpScxTrustRequest extends CertExchangeTrustRequest implements PersistenceCapable, Externalizable {
    /**
     * Kept as milliseconds; getRespondByDate wraps it in a new Calendar, and setRespondByDate
     * keeps only the instant, not the time zone.
     */
    @Column(name = "RespondByDate")
    private long respondByDate;
    /**
     * String form of a CertificateId, parsed again with CertificateId.getInstance on every read
     * and on every certificate lookup.
     */
    @Column(name = "CertId")
    private String certificateId;
    /**
     * Persisted form of the usage set; it is the only usage value stored, and it is written only
     * through setCertificateUsage.
     */
    @Column(name = "CertUsage")
    private String certificateUsageString;
    /**
     * Cache built from certificateUsageString on first read; being transient, it is empty again
     * after deserialization and is rebuilt from the string.
     */
    private transient Set<CertExchangeCertificateUsage> certificateUsage;
    /**
     * Loaded lazily on first access through pcGetserverSettings; persisting this request also
     * persists a new ServerSettings.
     */
    @OneToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST})
    @JoinColumn(name = "ServerSettingsOID")
    private ServerSettings serverSettings;
    /**
     * Caches resolved from certificateId; both are transient and are refilled on demand after
     * loading or deserialization.
     */
    private transient ManagedX509Certificate managedCert;
    private transient X509Certificate x509Cert;

    private static final Logger logger = Logger.getLogger("OftpScxTrustRequest.class");

    /**
     * Rejects null with IllegalArgumentException; keeping the given managed certificate lets
     * getX509Cert skip the lookup by id.
     */
    public OftpScxTrustRequest(ManagedX509Certificate cert) {
        super();
        certificateUsageString = "";
        if (null == cert) {
            throw new IllegalArgumentException("Can not construct OftpScxTrustRequest from null managedCert");
        }

        managedCert = cert;
        certificateId = cert.getId().toString();
    }

    /**
     * Only the id is kept here; the certificate is looked up when it is first needed. A null id is
     * rejected with IllegalArgumentException.
     */
    public OftpScxTrustRequest(CertificateId certId) {
        super();
        certificateUsageString = "";
        if (null == certId) {
            throw new IllegalArgumentException("Can not construct OftpScxTrustRequest from null certId");
        }
        certificateId = certId.toString();
    }

    @Override
    public String getType() {
        // Uses the type of the attached request if there is one; otherwise it falls back to the
        // fixed "OFTP SCX".
        return this.getRequest() != null ? this.getRequest().getType() : "OFTP SCX";
    }

    public OftpScxMessageType getMessageType() {
        // Needs an attached request of type OftpScxRequest: a null request gives a
        // NullPointerException, any other type a ClassCastException.
        return ((OftpScxRequest) this.getRequest()).getMessageType();
    }

    @Override
    public Calendar getRespondByDate() {
        // A fresh Calendar is built on each call, so changing it does not change the stored value.
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(pcGetrespondByDate(this));
        return date;
    }

    public void setRespondByDate(Calendar respondByDate) {
        // A null argument throws NullPointerException; the setter goes through the state manager
        // so the change is tracked.
        pcSetrespondByDate(this, respondByDate.getTimeInMillis());
    }

    @Override
    public String getCertificateIssuerName() throws OftpScxException {
        // Resolves the certificate lazily; a failed lookup surfaces as OftpScxException.
        return getX509Cert().getIssuer().toString();
    }

    @Override
    public BigInteger getCertificateSerialNumber() throws OftpScxException {
        return getX509Cert().getSerialNumber();
    }

    @Override
    public Set<CertExchangeCertificateUsage> getCertificateUsage() {
        // Parsed once from the stored string. Changing the returned set, if the set allows it,
        // does not update the stored string; call setCertificateUsage instead.
        if (certificateUsage == null)
            certificateUsage = CertExchangeCertificateUsage.setFromString(pcGetcertificateUsageString(this));
        return certificateUsage;
    }

    public void setCertificateUsage(Set<CertExchangeCertificateUsage> certificateUsage) {
        // Copies into a new EnumSet, so the caller's set is not shared, and a null argument gives
        // an empty set; the string form is then stored.
        this.certificateUsage = EnumSet.noneOf(CertExchangeCertificateUsage.class);
        if (certificateUsage != null) {
            this.certificateUsage.addAll(certificateUsage);
        }
        pcSetcertificateUsageString(this, CertExchangeCertificateUsage.setToString(this.certificateUsage));
    }

    @Override
    public CertificateId getCertificateId() {
        return CertificateId.getInstance(pcGetcertificateId(this));
    }

    @Override
    public void setCertificateId(CertificateId certificateId) {
        // A null id throws NullPointerException. Clearing both caches makes the next getX509Cert
        // resolve the new id instead of returning the old certificate.
        pcSetcertificateId(this, certificateId.toString());
        managedCert = null;
        x509Cert = null;
    }

    @Override
    public ServerSettings getServerSettings() {
        return pcGetserverSettings(this);
    }

    public void setServerSettings(ServerSettings serversettings) {
        pcSetserverSettings(this, serversettings);
    }    
    
    public ExtendedEventContent getExtendedEventContent() {
        // Built from the persisted values, with the respond-by milliseconds turned into a Date.
        ExtendedEventContent eec = new ExtendedEventContent("OftpScxTrustRequest");
        eec.add("RespondByDate", new Date(pcGetrespondByDate(this)));
        eec.add("CertId", pcGetcertificateId(this));
        eec.add("CertUsage", pcGetcertificateUsageString(this));
        eec.add("CertUsage", pcGetcertificateUsageString(this));
        return eec;
    }

    public X509Certificate getX509Cert() throws OftpScxException {
        // On the first call, resolves the managed certificate and then extracts its X.509 form; a
        // CertificateManagementException is logged and rethrown as OftpScxException, and the cache
        // stays empty so a later call retries.
        if (null == x509Cert) {
            ManagedX509Certificate cert = getManagedCert();
            try {
                x509Cert = cert.getCertificate();
            } catch (CertificateManagementException e) {
                String msg = "Unable to get X.509 certificate from managed certificate " + cert;
                logger.error(msg, e);
                throw new OftpScxException(msg, e);
            }
        }
        return x509Cert;
    }

    private ManagedX509Certificate getManagedCert() throws OftpScxException {
        // Any failure to parse the id or find the certificate is logged and wrapped; managedCert
        // stays null, so the next call tries again.
        if (null == managedCert) {
            try {
                managedCert = ManagedX509Certificate.getInstance(CertificateId.getInstance(pcGetcertificateId(this)));
            } catch (Exception e) {
                String msg = "Unable to get managed certificate with id " + pcGetcertificateId(this);
                logger.error(msg, e);
                throw new OftpScxException(msg, e);
            }
        }
        return managedCert;
    }

    @Override
    public String toString() {
        // Reads through the accessors, so on an attached entity this notifies the state manager,
        // which can load these fields.
        return "OftpScxTrustRequest{" +
                "respondByDate=" + pcGetrespondByDate(this) +
                ", certificateId='" + pcGetcertificateId(this) + '\'' +
                ", certificateUsageString='" + pcGetcertificateUsageString(this) + '\'' +
                '}';
    }
    /**
     * Class references filled in the first time the static initializers below look them up.
     */
    static Class certExchangeTrustRequestClass;
    static Class stringClass;
    static Class serverSettingsClass;
    static Class trustRequestClass;
    /**
     * This class numbers its own fields after the superclass's managed fields: absolute index
     * equals pcInheritedFieldCount plus the local index 0 to 3.
     */
    private static int pcInheritedFieldCount = com.dalrolia.collaboration.certexchange.CertExchangeTrustRequest.pcGetManagedFieldCount ();
    /**
     * Names, types and flags share one order, which every switch below relies on: 0 certificateId,
     * 1 certificateUsageString, 2 respondByDate, 3 serverSettings.
     */
    private static String [] pcFieldNames = new java.lang.String [] { "certificateId", "certificateUsageString", "respondByDate", "serverSettings" };
    private static java.lang.Class[] pcFieldTypes = new java.lang.Class [] { (stringClass != null ? stringClass : (stringClass = classForName ("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName ("java.lang.String"))), long.class, (serverSettingsClass != null ? serverSettingsClass : (serverSettingsClass = classForName ("com.elronor.collaboration.transport.ServerSettings"))) };
    private static byte[] pcFieldFlags = new byte[] { 26, 26, 26, 21 };
    private static java.lang.Class pcPCSuperclass = (certExchangeTrustRequestClass != null ? certExchangeTrustRequestClass : (certExchangeTrustRequestClass = classForName ("com.dalrolia.collaboration.certexchange.CertExchangeTrustRequest")));
    protected transient boolean pcVersionInit;


    /**
     * Always reports contract version 2.
     */
    public int pcGetEnhancementContractVersion() { return 2; }

    /**
     * The no-argument constructor is used by pcNewInstance and the static registration, and by
     * deserialization through Externalizable; it leaves certificateId null and
     * certificateUsageString unset.
     */
    public OftpScxTrustRequest () {}

    /**
     * A missing class becomes a NoClassDefFoundError, so a failure in a static initializer stops
     * the class from loading.
     */
    static java.lang.Class classForName(java.lang.String name) {
        try { return java.lang.Class.forName(name); }
        catch (java.lang.ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
    } }

    /**
     * Clears the superclass fields first, then resets the four local fields to null or zero.
     */
    protected void pcClearFields()
    {
        super.pcClearFields ();
        this.certificateId = null;
        this.certificateUsageString = null;
        this.respondByDate = 0;
        this.serverSettings = null;
    }

    /**
     * Creates a blank instance, clears it if asked, attaches the given state manager and copies
     * the key fields from the object id.
     */
    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager stateManager, java.lang.Object oid, boolean clearFields)
    {
          com.elronor.businessprotocols.oftp2.scx.OftpScxTrustRequest result = new com.elronor.businessprotocols.oftp2.scx.OftpScxTrustRequest (); if (clearFields) { result.pcClearFields (); } result.pcStateManager = stateManager; result.pcCopyKeyFieldsFromObjectId (oid); return result;
    }

    public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager stateManager, boolean clearFields)
    {
          com.elronor.businessprotocols.oftp2.scx.OftpScxTrustRequest result = new com.elronor.businessprotocols.oftp2.scx.OftpScxTrustRequest (); if (clearFields) { result.pcClearFields (); } result.pcStateManager = stateManager; return result;
    }

    /**
     * Four local fields plus all fields inherited from the superclass.
     */
    protected static int pcGetManagedFieldCount()
    {
         return 4 + com.dalrolia.collaboration.certexchange.CertExchangeTrustRequest.pcGetManagedFieldCount ();
    }

    public void pcReplaceField(int field) {
        // For example, if the superclass manages 3 fields, field 5 gives idx 2 and goes to
        // respondByDate; field 1 gives idx -2 and goes to the superclass.
        int idx = field - pcInheritedFieldCount;
        if (idx < 0) {
            super.pcReplaceField(field);
        } else {
    switch (idx) {
         case 0: { this.certificateId = this.pcStateManager.replaceStringField (this, field); return; }
         case 1: { this.certificateUsageString = this.pcStateManager.replaceStringField (this, field); return; }
         case 2: { this.respondByDate = this.pcStateManager.replaceLongField (this, field); return; }
         case 3: { this.serverSettings = (com.elronor.collaboration.transport.ServerSettings) this.pcStateManager.replaceObjectField (this, field); return; } }
    // Reached only for idx above 3, an index this class does not manage.
    throw new java.lang.IllegalArgumentException ();
}
}

public void pcReplaceFields(int[] fields)
{
    // Replaces each listed field in turn, with no check beyond what pcReplaceField does.
    for (int i = 0; i < fields.length; i++) {
        this.pcReplaceField (fields[i]);
} }

/**
 * Hands the current raw value of the indexed field to the state manager, using the same index
 * mapping as pcReplaceField.
 */
public void pcProvideField(int field) {
    int idx = field - pcInheritedFieldCount;
    if (idx < 0) {
        super.pcProvideField(field);
    } else {
switch (idx) {
     case 0:{ this.pcStateManager.providedStringField (this, field, this.certificateId); return; }
     case 1:{ this.pcStateManager.providedStringField (this, field, this.certificateUsageString); return; }
     case 2:{ this.pcStateManager.providedLongField (this, field, this.respondByDate); return; }
     case 3:{ this.pcStateManager.providedObjectField (this, field, this.serverSettings); return; } }
throw new java.lang.IllegalArgumentException ();
    }
}

public void pcProvideFields(int[] fields)
{
    for (int i = 0; i < fields.length; i++) {
        this.pcProvideField (fields[i]); }
}


/**
 * Copies the raw field value from another instance, with no state manager notification.
 */
protected void pcCopyField(com.elronor.businessprotocols.oftp2.scx.OftpScxTrustRequest obj, int field)
{
    int idx = field - pcInheritedFieldCount;
    if (idx < 0) {
        super.pcCopyField(obj, field);
    }
    else {
switch (idx) {
     case 0: { this.certificateId = obj.certificateId; return; }
     case 1: { this.certificateUsageString = obj.certificateUsageString; return; }
     case 2: { this.respondByDate = obj.respondByDate; return; }
     case 3: { this.serverSettings = obj.serverSettings; return; }
} throw new java.lang.IllegalArgumentException ();
}
}

public void pcCopyFields(java.lang.Object other, int[] fields)
{
    com.elronor.businessprotocols.oftp2.scx.OftpScxTrustRequest obj = (com.elronor.businessprotocols.oftp2.scx.OftpScxTrustRequest) other;
    // Both instances must share the same state manager, and it must not be null; otherwise an
    // exception is thrown and nothing is copied.
    if (obj.pcStateManager != this.pcStateManager) { throw new java.lang.IllegalArgumentException (); }
    if (this.pcStateManager == null) { throw new java.lang.IllegalStateException (); }
    for (int i = 0; i < fields.length; i++) {
        this.pcCopyField(obj, fields[i]); }
}


    /**
     * With no state manager, the field is read directly; otherwise accessingField is called first
     * so the manager can load the value before it is returned.
     */
    private static final java.lang.String pcGetcertificateId(com.elronor.businessprotocols.oftp2.scx.OftpScxTrustRequest obj) { if (obj.pcStateManager == null) { return obj.certificateId; } int idx = pcInheritedFieldCount + 0 ; obj.pcStateManager.accessingField (idx); return obj.certificateId; }

        /**
         * With a state manager, the old and new values are passed to it and the field is not
         * assigned here; without one, the value is stored directly.
         */
        private static final void pcSetcertificateId(com.elronor.businessprotocols.oftp2.scx.OftpScxTrustRequest obj, java.lang.String value) { if (obj.pcStateManager == null) { obj.certificateId = value; return; } obj.pcStateManager.settingStringField (obj, pcInheritedFieldCount + 0, obj.certificateId, value, 0); }

    private static final java.lang.String pcGetcertificateUsageString(com.elronor.businessprotocols.oftp2.scx.OftpScxTrustRequest obj) { if (obj.pcStateManager == null) { return obj.certificateUsageString; } int idx = pcInheritedFieldCount + 1 ; obj.pcStateManager.accessingField (idx); return obj.certificateUsageString; }

        private static final void pcSetcertificateUsageString(com.elronor.businessprotocols.oftp2.scx.OftpScxTrustRequest obj, java.lang.String value) { if (obj.pcStateManager == null) { obj.certificateUsageString = value; return; } obj.pcStateManager.settingStringField (obj, pcInheritedFieldCount + 1, obj.certificateUsageString, value, 0); }

    private static final long pcGetrespondByDate(com.elronor.businessprotocols.oftp2.scx.OftpScxTrustRequest obj) { if (obj.pcStateManager == null) { return obj.respondByDate; } int idx = pcInheritedFieldCount + 2 ; obj.pcStateManager.accessingField (idx); return obj.respondByDate; }

        private static final void pcSetrespondByDate(com.elronor.businessprotocols.oftp2.scx.OftpScxTrustRequest obj, long value) { if (obj.pcStateManager == null) { obj.respondByDate = value; return; } obj.pcStateManager.settingLongField (obj, pcInheritedFieldCount + 2, obj.respondByDate, value, 0); }

    private static final com.elronor.collaboration.transport.ServerSettings pcGetserverSettings(com.elronor.businessprotocols.oftp2.scx.OftpScxTrustRequest obj) { if (obj.pcStateManager == null) { return obj.serverSettings; } int idx = pcInheritedFieldCount + 3 ; obj.pcStateManager.accessingField (idx); return obj.serverSettings; }

        private static final void pcSetserverSettings(com.elronor.businessprotocols.oftp2.scx.OftpScxTrustRequest obj, com.elronor.collaboration.transport.ServerSettings value) { if (obj.pcStateManager == null) { obj.serverSettings = value; return; } obj.pcStateManager.settingObjectField (obj, pcInheritedFieldCount + 3, obj.serverSettings, value, 0); }

/**
 * Reads in exactly the order writeExternal writes: the unmanaged part, detached state, state
 * manager, superclass id and version, request, then the four local fields.
 */
@Override
public void readExternal(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException
{
    this.pcReadUnmanaged(in);
    this.pcSetDetachedState(in.readObject());
    this.pcReplaceStateManager((org.apache.openjpa.enhance.StateManager) in.readObject());
    this.jpaId = in.readLong();
    this.jpaVersion = in.readInt();
    this.request = (com.dalrolia.collaboration.certexchange.CertExchangeRequest) in.readObject();
    this.certificateId = (java.lang.String) in.readObject();
    this.certificateUsageString = (java.lang.String) in.readObject();
    this.respondByDate = in.readLong();
    this.serverSettings = (com.elronor.collaboration.transport.ServerSettings) in.readObject();
}


protected void pcReadUnmanaged(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException
{
    super.pcReadUnmanaged (in);
}


@Override
public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException
{
    this.pcWriteUnmanaged(out);
    // An attached state manager may write its own detached form and return true, which ends the
    // method early. Without a manager, the detached state is written and then null takes the state
    // manager's place.
    if (this.pcStateManager != null)
    {
        if (this.pcStateManager.writeDetached(out)) {
            return; }
    }
    else
    {
        out.writeObject(this.pcGetDetachedState());
        out.writeObject(null);
    }
    out.writeLong(this.jpaId);
    out.writeInt(this.jpaVersion);
    out.writeObject(this.request);
    out.writeObject(this.certificateId);
    out.writeObject(this.certificateUsageString);
    out.writeLong(this.respondByDate);
    out.writeObject(this.serverSettings);
}


protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException
{
    super.pcWriteUnmanaged (out);
}


static {
    // Registers this class's field names, types, flags, superclass and alias with OpenJPA, using a
    // fresh instance as the template for new instances.
    org.apache.openjpa.enhance.PCRegistry.register ((trustRequestClass != null ? trustRequestClass : (trustRequestClass = classForName ("com.elronor.businessprotocols.oftp2.scx.OftpScxTrustRequest"))), pcFieldNames,
             pcFieldTypes, pcFieldFlags, pcPCSuperclass, "OftpScxTrustRequest", new OftpScxTrustRequest ()); }
}
