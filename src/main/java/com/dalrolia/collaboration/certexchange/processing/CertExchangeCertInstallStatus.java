package com.dalrolia.collaboration.certexchange.processing;

import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Tracks installation of a certificate.
 */

@Entity
@Table(name = "certexchCertInstallStatus")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
        justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class CertExchangeCertInstallStatus extends AbstractPersistableObject implements PersistenceCapable,
        Externalizable {

    // jpa ID
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    // version
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    // basic data
    @Column(name = "InstallMethod")  @Enumerated(EnumType.STRING) private InstallMethod installMethod;
    @Column(name = "InstallTime") private long installTime;
    /**
     * Installation methods for certificates.
     */
    public enum InstallMethod {
        /**
         * All partners have accepted the certificate, so install it.
         */
        ALL_PARTNERS_ACCEPTED,
        /**
         * The respond-by date has occurred, so install the certificate even if some partners have not yet
         * accepted it.
         */
        RESPOND_BY_DATE_OCCURRED,
        /**
         * User requested install certificate by hand.
         */
        USER_REQUEST
    }
    public CertExchangeCertInstallStatus(InstallMethod installMethod) {
        this(installMethod, new Date());
    }
    public CertExchangeCertInstallStatus(InstallMethod installMethod, Date installTime) {
        if (installMethod == null) throw new IllegalArgumentException("Can not construct CertExchangeCertInstallStatus with null install method");
        if (installTime == null) throw new IllegalArgumentException("Can not construct CertExchangeCertInstallStatus with null install time");
        this.installMethod = installMethod;
        this.installTime = installTime.getTime();
    }
    
    // getters
    public long       getJpaId()         { return pcGetjpaId(this); }
    public int        getJpaVersion()    { return pcGetjpaVersion(this); }
    public InstallMethod getInstallMethod() { return pcGetinstallMethod(this); }
    public Date       getInstallTime()   { return new Date(pcGetinstallTime(this)); }

    /* ****************************** pc methods ******************************** */

    public int pcGetEnhancementContractVersion() { return 2; }

// GENERATED CODE - DO NOT EDIT BELOW THIS LINE
@SuppressWarnings("unused")
public CertExchangeCertInstallStatus() { }

@SuppressWarnings("unused")
static Class classForName(String name) {
    try { return Class.forName(name); }
    catch (ClassNotFoundException cnfe) {
        throw new NoClassDefFoundError(cnfe.getMessage());
    }
}

//----------------------------------------------------------
// Static Field Names
//----------------------------------------------------------

private static String[] pcFieldNames = new String[] { 
    "installMethod",
    "installTime",
    "jpaId",
    "jpaVersion", 
};

//----------------------------------------------------------
// Static Inherited Field Count
//----------------------------------------------------------

private static int pcInheritedFieldCount;

//----------------------------------------------------------
// Static Field Types
//----------------------------------------------------------

private static Class[] pcFieldTypes = new Class[] { 
    (CertExchangeCertInstallStatus.installMethodClass != null) ? CertExchangeCertInstallStatus.installMethodClass : (CertExchangeCertInstallStatus.installMethodClass = classForName("com.dalrolia.collaboration.certexchange.processing.CertExchangeCertInstallStatus$InstallMethod")), 
    long.class,
    long.class,
    int.class,
};

//----------------------------------------------------------
// Static Field Flags
//----------------------------------------------------------
private static byte[] pcFieldFlags = new byte[] { 
    26,
    26,
    26,
    21,
};

//----------------------------------------------------------
// Static Persistence-Capable Superclass
//----------------------------------------------------------

private static Class pcPCSuperclass;

//----------------------------------------------------------
// Static Registration of Persistence-Capable Class
//----------------------------------------------------------

static {
    PCRegistry.register(
        ((CertExchangeCertInstallStatus.certInstallStatusClass != null) ? CertExchangeCertInstallStatus.certInstallStatusClass : (CertExchangeCertInstallStatus.certInstallStatusClass = classForName("com.dalrolia.collaboration.certexchange.processing.CertExchangeCertInstallStatus"))), 
        pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
        "CertExchangeCertInstallStatus", new CertExchangeCertInstallStatus());
}
    
//----------------------------------------------------------
// Non-Transient State Fields
//----------------------------------------------------------
    
@SuppressWarnings("unused") protected transient boolean pcVersionInit;
@SuppressWarnings("unused") protected transient StateManager pcStateManager;

//----------------------------------------------------------
// Static Class Name Reference
//----------------------------------------------------------
static Class installMethodClass;
static Class certInstallStatusClass;

//----------------------------------------------------------
// Managed Field Methods
//----------------------------------------------------------

@SuppressWarnings("unused")
protected void pcClearFields() {
    installMethod = null;
    installTime = 0L;
    jpaId = 0L;
    jpaVersion = 0;
}

@SuppressWarnings("unused")
public PersistenceCapable pcNewInstance(StateManager sm,
    Object oid, boolean clear) {
    CertExchangeCertInstallStatus result = new CertExchangeCertInstallStatus();
    if (clear) { result.pcClearFields(); }
    result.pcStateManager = sm;
    result.pcCopyKeyFieldsFromObjectId(oid);
    return result;
}

@SuppressWarnings("unused")
public PersistenceCapable pcNewInstance(StateManager sm,
    boolean clear) {
    CertExchangeCertInstallStatus result = new CertExchangeCertInstallStatus();
    if (clear) { result.pcClearFields(); }
    result.pcStateManager = sm;
    return result;
}

@SuppressWarnings("unused")
protected static int pcGetManagedFieldCount() {
    return 4;
}

@SuppressWarnings("unused")
public void pcReplaceField(int index)
     {
    switch (index - pcInheritedFieldCount) {
        case 0: installMethod = (InstallMethod) pcStateManager.replaceObjectField(this, index); return;
        case 1: installTime = pcStateManager.replaceLongField(this, index); return;
        case 2: jpaId = pcStateManager.replaceLongField(this, index); return;
        case 3: jpaVersion = pcStateManager.replaceIntField(this, index); pcVersionInit = true; return;
    }
    throw new IllegalArgumentException();
}

@SuppressWarnings("unused")
public void pcReplaceFields(int[] fields)
     {
    for (int i = 0; i < fields.length; i++) pcReplaceField(fields[i]);
}

@SuppressWarnings("unused")
public void pcProvideField(int index)
     {
    switch (index - pcInheritedFieldCount) {
        case 0: pcStateManager.providedObjectField(this, index, installMethod); return;
        case 1: pcStateManager.providedLongField(this, index, installTime); return;
        case 2: pcStateManager.providedLongField(this, index, jpaId); return;
        case 3: pcStateManager.providedIntField(this, index, jpaVersion); return;
    }
    throw new IllegalArgumentException();
}

@SuppressWarnings("unused")
public void pcProvideFields(int[] fields)
     {
    for (int i = 0; i < fields.length; i++) pcProvideField(fields[i]);
}

@SuppressWarnings("unused")
protected void pcCopyField(CertExchangeCertInstallStatus rhs, int index) {
    switch (index - pcInheritedFieldCount) {
        case 0: installMethod = rhs.installMethod; return;
        case 1: installTime = rhs.installTime; return;
        case 2: jpaId = rhs.jpaId; return;
        case 3: jpaVersion = rhs.jpaVersion; return;
    }
    throw new IllegalArgumentException();
}

@SuppressWarnings("unused")
public void pcCopyFields(Object rhs, int[] fields) {
    CertExchangeCertInstallStatus other = (CertExchangeCertInstallStatus) rhs;
    if (other.pcStateManager != pcStateManager)
        throw new IllegalArgumentException();
    if (pcStateManager == null)
        throw new IllegalStateException();
    for (int i = 0; i < fields.length; i++) pcCopyField(other, fields[i]);
}

@SuppressWarnings("unused")
public Object pcGetGenericContext() {
    return (pcStateManager == null) ? null : pcStateManager.getGenericContext();
}

@Override
@SuppressWarnings("unused")
public Object pcFetchObjectId() {
    return (pcStateManager == null) ? null : pcStateManager.fetchObjectId();
}

@Override
@SuppressWarnings("unused")
public boolean pcIsDeleted() {
    return (pcStateManager == null) ? false : pcStateManager.isDeleted();
}

@SuppressWarnings("unused")
public boolean pcIsDirty() {
    if (pcStateManager == null)	return false;
    StateManager _pcStateManager = pcStateManager;
    RedefinitionHelper.dirtyCheck(_pcStateManager);
    return _pcStateManager.isDirty();
}

@SuppressWarnings("unused")
public boolean pcIsNew() {
    return (pcStateManager == null) ? false : pcStateManager.isNew();
}

@SuppressWarnings("unused")
public boolean pcIsPersistent() {
    return (pcStateManager == null) ? false : pcStateManager.isPersistent();
}

@SuppressWarnings("unused")
public boolean pcIsTransactional() {
    return (pcStateManager == null) ? false : pcStateManager.isTransactional();
}

@SuppressWarnings("unused")
public boolean pcSerializing() {
    return (pcStateManager == null) ? false : pcStateManager.serializing();
}

@SuppressWarnings("unused")
public void pcDirty(String field) {
    if (pcStateManager == null) return;
    pcStateManager.dirty(field);
}

@Override
@SuppressWarnings("unused")
public StateManager pcGetStateManager() {
    return pcStateManager;
}

@SuppressWarnings("unused")
public Object pcGetVersion() {
    return (pcStateManager == null) ? new Integer(jpaVersion) :
        pcStateManager.getVersion();    }

@SuppressWarnings("unused")
public synchronized void pcReplaceStateManager(StateManager sm)
    throws SecurityException {
    if (pcStateManager != null)
        pcStateManager = pcStateManager.replaceStateManager(sm);
    else
        pcStateManager = sm;
}

@SuppressWarnings("unused")
public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
    throw new InternalException();
}

@SuppressWarnings("unused")
public void pcCopyKeyFieldsToObjectId(Object oid) {
    throw new InternalException();
}

@SuppressWarnings("unused")
public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
    LongId o = (LongId) oid;
    fc.storeLongField(2 + pcInheritedFieldCount, o.getId());
}

@SuppressWarnings("unused")
public void pcCopyKeyFieldsFromObjectId(Object oid) {
    LongId o = (LongId) oid;
    this.jpaId = o.getId();
}

@SuppressWarnings("unused")
public Object pcNewObjectIdInstance(Object oid) {
    return new LongId(((certInstallStatusClass != null) ? certInstallStatusClass : (certInstallStatusClass = classForName("com.dalrolia.collaboration.certexchange.processing.CertExchangeCertInstallStatus"))), (String) oid);
}

@SuppressWarnings("unused")
public Object pcNewObjectIdInstance() {
    return new LongId(((certInstallStatusClass != null) ? certInstallStatusClass : (certInstallStatusClass = classForName("com.dalrolia.collaboration.certexchange.processing.CertExchangeCertInstallStatus"))), this.jpaId);
}

//----------------------------------------------------------
// Managing Field Accessor Methods
//----------------------------------------------------------

private static final InstallMethod pcGetinstallMethod(CertExchangeCertInstallStatus instance) {
    if (instance.pcStateManager == null) return instance.installMethod;
    instance.pcStateManager.accessingField(pcInheritedFieldCount +0);
    return instance.installMethod;
}

private static final void pcSetinstallMethod(CertExchangeCertInstallStatus instance, InstallMethod val) {
    if (instance.pcStateManager == null) { instance.installMethod = val; return; }
    instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 0, instance.installMethod, val, 0);
}

private static final long pcGetinstallTime(CertExchangeCertInstallStatus instance) {
    if (instance.pcStateManager == null) return instance.installTime;
    instance.pcStateManager.accessingField(pcInheritedFieldCount +1);
    return instance.installTime;
}

private static final void pcSetinstallTime(CertExchangeCertInstallStatus instance, long val) {
    if (instance.pcStateManager == null) { instance.installTime = val; return; }
    instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 1, instance.installTime, val, 0);
}

private static final long pcGetjpaId(CertExchangeCertInstallStatus instance) {
    if (instance.pcStateManager == null) return instance.jpaId;
    instance.pcStateManager.accessingField(pcInheritedFieldCount +2);
    return instance.jpaId;
}

private static final void pcSetjpaId(CertExchangeCertInstallStatus instance, long val) {
    if (instance.pcStateManager == null) { instance.jpaId = val; return; }
    instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 2, instance.jpaId, val, 0);
}

private static final int pcGetjpaVersion(CertExchangeCertInstallStatus instance) {
    if (instance.pcStateManager == null) return instance.jpaVersion;
    instance.pcStateManager.accessingField(pcInheritedFieldCount +3);
    return instance.jpaVersion;
}

private static final void pcSetjpaVersion(CertExchangeCertInstallStatus instance, int val) {
    if (instance.pcStateManager == null) { instance.jpaVersion = val; instance.pcVersionInit = true; }
    else instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 3, instance.jpaVersion, val, 0);
}

//----------------------------------------------------------
// Detachment Methods
//----------------------------------------------------------

private transient Object pcDetachedState;

@SuppressWarnings("unused")
public Boolean pcIsDetached() {
    if (pcStateManager != null) {
        if (pcStateManager.isDetached()) return Boolean.TRUE;
    else return Boolean.FALSE;
}
    if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
        return Boolean.TRUE;

    if (this.jpaVersion != 0) return Boolean.TRUE;

    if (this.pcVersionInit) return Boolean.TRUE;

    return null;
}

@SuppressWarnings("unused")
public Object pcGetDetachedState() {
    return pcDetachedState;
}

@SuppressWarnings("unused")
public void pcSetDetachedState(Object state) {
    pcDetachedState = state;
}

//----------------------------------------------------------
// Externalizable Methods
//----------------------------------------------------------

@Override
public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException {
    pcReadUnmanaged(in);
    pcSetDetachedState(in.readObject());
    pcReplaceStateManager((StateManager) in.readObject());
    installMethod = (InstallMethod) in.readObject();
    installTime = in.readLong();
    jpaId = in.readLong();
    jpaVersion = in.readInt();
}

@SuppressWarnings("unused")
protected void pcReadUnmanaged(ObjectInput in)
    throws IOException, ClassNotFoundException {
}

@Override
public void writeExternal(ObjectOutput out)
    throws IOException {
    pcWriteUnmanaged(out);
    if (pcStateManager != null) {
        if (pcStateManager.writeDetached(out)) {
        return;
    }
} else {
        out.writeObject(pcGetDetachedState());
        out.writeObject(null);
    }

    out.writeObject(installMethod);
    out.writeLong(installTime);
    out.writeLong(jpaId);
    out.writeInt(jpaVersion);
}

@SuppressWarnings("unused")
protected void pcWriteUnmanaged(ObjectOutput out)
    throws IOException {
}
// GENERATED CODE - DO NOT EDIT ABOVE THIS LINE
}
