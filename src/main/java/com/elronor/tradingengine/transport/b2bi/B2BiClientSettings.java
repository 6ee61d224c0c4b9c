/*
 * Maps one row of the B2BiClientSettings table to a JPA entity, written out by hand against
 * OpenJPA's PersistenceCapable contract. getGlobalInstance looks up the row named
 * GLOBAL_CLIENT_NAME and persists a new one when the query finds nothing. The host reported to
 * callers is fixed, and the port is read live from IntegratorHostController. Every persistent
 * field read or write passes through a pcGet/pcSet helper, which defers to the attached
 * StateManager when there is one and touches the raw field otherwise. The same four fields, in one
 * fixed order, drive registration, field replacement and Externalizable serialization.
 */
package com.elronor.tradingengine.transport.b2bi;

import com.dalrolia.b2bi.cluster.IntegratorHostController;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * The B2BiClientSettings class contains B2Bi client settings
 */
@Entity
@Table(name = "B2BiClientSettings")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {
        "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification = "these are OpenJpa findbug errors")
public class B2BiClientSettings extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

    // Primary key. pcCopyKeyFieldsFromObjectId fills it from a LongId, and pcNewObjectIdInstance
    // wraps it in one; it is managed field index 1 in pcFieldNames order.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    // Optimistic-lock version at managed index 2. A nonzero value is one of the signals
    // pcIsDetached uses to report the object as detached.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    // getGlobalInstance matches on this column, with NAME_ATTR as the attribute name and
    // GLOBAL_CLIENT_NAME as the value.
    @Column(name = "Name")
    private String name;

    // Stored host; getHost() always returns HOST_NAME and the port comes from the IntegratorHostController
    @Column(name = "Host")
    private String host;

    // Name value that identifies the one global settings row; getGlobalInstance both queries for
    // it and assigns it.
    public static final String GLOBAL_CLIENT_NAME = "Global B2Bi Client";
    // Host value that getHost returns whatever is stored, and that a newly created global row is
    // saved with.
    public static final String HOST_NAME = "IntegrationEngine";
    // Attribute name handed to the query in getGlobalInstance, so it has to stay equal to the
    // field name "name" in pcFieldNames.
    public static final String NAME_ATTR = "name";

    /** The log4j Logger for all B2BiClientSettings objects */
    private static final Logger logger = Logger.getLogger(B2BiClientSettings.class);

    /**
     * static fields referenced by generated code
     */
    private static int pcInheritedFieldCount;
    // Managed field names, sorted alphabetically. A name's position is its local index, so "name"
    // at position 3 is the one handled by case 3 in pcReplaceField, pcProvideField and
    // pcCopyField.
    private static String[] pcFieldNames = new String[] {
            "host", "jpaId", "jpaVersion", "name"};
    // Field types, kept parallel to pcFieldNames. The String class is looked up once through
    // classForName and cached in stringClass.
    private static Class[] pcFieldTypes = new Class[] {
            B2BiClientSettings.stringClass != null ? B2BiClientSettings.stringClass : (B2BiClientSettings.stringClass = B2BiClientSettings
                    .classForName("java.lang.String")),
            Long.TYPE, Integer.TYPE,
            B2BiClientSettings.stringClass != null ? B2BiClientSettings.stringClass : (B2BiClientSettings.stringClass = B2BiClientSettings.classForName("java.lang.String"))};
    // Per-field flags for the registry, kept parallel to pcFieldNames; any field added or
    // reordered must change all three arrays together.
    private static byte[] pcFieldFlags = new byte[] {26, 26,
            21, 26};
    // Never assigned here, so the registry receives null as the persistent superclass.
    private static Class pcPCSuperclass;

    // Set when the version is replaced by a state manager or set while unmanaged. pcIsDetached
    // treats it as evidence of detachment even when the version is 0.
    protected transient boolean pcVersionInit;
    // Null means the object is unmanaged. In that case every pc accessor falls back to the raw
    // fields or to a default answer.
    protected transient StateManager pcStateManager;

    // Lazily cached Class objects. They are filled on first use by the conditional expressions
    // that call classForName.
    static Class stringClass;
    static Class b2BiClientSettingsClass;

    // Opaque detached-state token, carried through writeExternal and readExternal and consulted by
    // pcIsDetached.
    private transient Object pcDetachedState;

    static {
        // Registers metadata and a prototype instance once, when the class loads. The class
        // literal is resolved through classForName, so a lookup failure surfaces as
        // NoClassDefFoundError during class initialization.
        PCRegistry.register( B2BiClientSettings.b2BiClientSettingsClass != null ? B2BiClientSettings.b2BiClientSettingsClass : (B2BiClientSettings.b2BiClientSettingsClass = B2BiClientSettings
                .classForName("com.elronor.tradingengine.transport.b2bi.B2BiClientSettings")),
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
                "B2BiClientSettings", new B2BiClientSettings());
    }

    /**
     * Retrieve the singleton instance for the global B2Bi client settings If this instance isn't yet present in the DB
     * it will be created and persisted
     * @return the global B2Bi client settings
     */
    public static B2BiClientSettings getGlobalInstance() {
        LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), B2BiClientSettings.class);
        // Tells the query not to flush pending changes first, so the lookup runs against what the
        // data store already holds.
        query.setFlushBeforeQueries(false);
        query.appendEQ(NAME_ATTR, B2BiClientSettings.GLOBAL_CLIENT_NAME);
        // findOnly expects at most one match; a null result means no global row exists yet, and
        // the branch below creates it.
        B2BiClientSettings globalSettings = (B2BiClientSettings) query.findOnly();
        if (null == globalSettings) {
            // The new instance has no state manager yet, so setName and setHost write the raw
            // fields directly before persist.
            globalSettings = getInstance();
            globalSettings.setName(B2BiClientSettings.GLOBAL_CLIENT_NAME);
            globalSettings.setHost(B2BiClientSettings.HOST_NAME);
            // persist comes from the base class. The caller therefore needs an entity manager
            // context for the create path as well as for the query.
            globalSettings.persist();
        }
        return globalSettings;
    }

    private static B2BiClientSettings getInstance() {
        return new B2BiClientSettings();
    }

    public String getName() {
        // Goes through pcGetname so an attached state manager can load the field on access before
        // it is returned.
        return pcGetname(this);
    }

    public void setName( String name) {
        pcSetname(this, name);
    }

    /**
     * @return constant, IntegrationEngine
     */
    public String getHost() {
        // Ignores the stored host entirely. Callers always get HOST_NAME, even when setHost stored
        // something else.
        return HOST_NAME;
    }

    /**
     * @deprecated getHost() always returns HOST_NAME
     */
    @Deprecated
    public void setHost( String host) {
        // Still records the value through the state manager; only toString reads it back, via
        // pcGethost.
        pcSethost(this, host);
    }

    /**
     * retrieve the transport client port from the integration host controller
     * @return the B2Bi transport client port
     */
    public int getPort() {
        // -1 is what callers receive when the controller call throws. Only the exception message
        // is logged, and the exception is not rethrown.
        int port = -1;
        try {
            port = IntegratorHostController.getInstance().getTransportClientPort();
        } catch (Exception e) {
            logger.warn("Error getting B2Bi transport client port: " + e.getMessage());
        }
        return port;
    }

    @Override
    public String toString() {
        // Shows the stored host rather than getHost. It also queries the controller for the port
        // on every call, so logging this object can emit the port warning.
        return "B2BiClientSettings{" + "host='" + pcGethost(this) + '\'' + ", port=" + getPort() + '}';
    }

    @Override
    public int pcGetEnhancementContractVersion() {
        // Contract version reported to OpenJPA for the PersistenceCapable methods below.
        return 2;
    }

    // Turns the checked ClassNotFoundException into an Error. That lets it be used inside static
    // field initializers and the static block.
    static Class classForName( String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Resets every managed field to its Java default. pcNewInstance runs it when asked to clear.
    protected void pcClearFields() {
        host = null;
        jpaId = 0L;
        jpaVersion = 0;
        name = null;
    }

    @Override
    public PersistenceCapable pcNewInstance( StateManager sm, Object oid, boolean clear) {
        // A fresh instance gets the manager and, for this overload, the key copied from the
        // LongId. No other field is loaded here.
        B2BiClientSettings b2BiClientSettings = new B2BiClientSettings();
        if (clear) {
            b2BiClientSettings.pcClearFields();
        }
        b2BiClientSettings.pcStateManager = sm;
        b2BiClientSettings.pcCopyKeyFieldsFromObjectId(oid);
        return b2BiClientSettings;
    }

    @Override
    public PersistenceCapable pcNewInstance( StateManager sm, boolean clear) {
        B2BiClientSettings b2BiClientSettings = new B2BiClientSettings();
        if (clear) {
            b2BiClientSettings.pcClearFields();
        }
        b2BiClientSettings.pcStateManager = sm;
        return b2BiClientSettings;
    }

    // Must equal the length of pcFieldNames and the number of switch cases.
    protected static int pcGetManagedFieldCount() {
        return 4;
    }

    @Override
    public void pcReplaceField( int index) {
        // Translates an absolute field index into a local one. pcInheritedFieldCount is never
        // assigned, so it stays 0: index 2 gives j = 2, which is jpaVersion. Negative or
        // out-of-range indexes throw IllegalArgumentException.
        int j = index - B2BiClientSettings.pcInheritedFieldCount;
        if (j < 0) {
            throw new IllegalArgumentException();
        }
        switch (j) {
        case 0:
            host = pcStateManager.replaceStringField(this, index);
            return;
        case 1:
            jpaId = pcStateManager.replaceLongField(this, index);
            return;
        case 2:
            jpaVersion = pcStateManager.replaceIntField(this, index);
            // Records that a version value has been received, even when that value is 0.
            pcVersionInit = true;
            return;
        case 3:
            name = pcStateManager.replaceStringField(this, index);
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcReplaceFields( int[] fields) {
        // Applies pcReplaceField to each index in array order; an invalid index aborts the loop
        // partway through.
        for (int i = 0; i < fields.length; i++) {
            pcReplaceField(fields[i]);
        }
    }

    @Override
    public void pcProvideField( int index) {
        int j = index - B2BiClientSettings.pcInheritedFieldCount;
        if (j < 0) {
            throw new IllegalArgumentException();
        }
        switch (j) {
        case 0:
            // Hands the current raw value to the state manager; nothing on this object changes.
            pcStateManager.providedStringField(this, index, host);
            return;
        case 1:
            pcStateManager.providedLongField(this, index, jpaId);
            return;
        case 2:
            pcStateManager.providedIntField(this, index, jpaVersion);
            return;
        case 3:
            pcStateManager.providedStringField(this, index, name);
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcProvideFields( int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcProvideField(fields[i]);
        }
    }

    // Copies raw field values from obj without notifying any state manager. Only pcCopyFields
    // calls it, and only after checking that both objects share the same manager.
    protected void pcCopyField( B2BiClientSettings obj, int index) {
        int j = index - B2BiClientSettings.pcInheritedFieldCount;
        if (j < 0) {
            throw new IllegalArgumentException();
        }
        switch (j) {
        case 0:
            host = obj.host;
            return;
        case 1:
            jpaId = obj.jpaId;
            return;
        case 2:
            jpaVersion = obj.jpaVersion;
            return;
        case 3:
            name = obj.name;
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcCopyFields( Object obj, int[] fields) {
        B2BiClientSettings b2BiClientSettings = (B2BiClientSettings) obj;
        // The source must share this object's manager, and that manager must be non-null. Two
        // unmanaged objects pass the first check and fail the second.
        if (b2BiClientSettings.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fields.length; i++) {
            pcCopyField(b2BiClientSettings, fields[i]);
        }
    }

    @Override
    public Object pcGetGenericContext() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.getGenericContext();
    }

    @Override
    public Object pcFetchObjectId() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.fetchObjectId();
    }

    @Override
    public boolean pcIsDeleted() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isDeleted();
    }

    @Override
    public boolean pcIsDirty() {
        if (pcStateManager == null) {
            return false;
        }
        StateManager sm = pcStateManager;
        // Lets RedefinitionHelper detect changes made without a setter call before the manager is
        // asked whether the object is dirty.
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    @Override
    public boolean pcIsNew() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isNew();
    }

    @Override
    public boolean pcIsPersistent() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isPersistent();
    }

    @Override
    public boolean pcIsTransactional() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.serializing();
    }

    @Override
    public void pcDirty( String fieldName) {
        if (pcStateManager == null) {
            return;
        } else {
            pcStateManager.dirty(fieldName);
            return;
        }
    }

    @Override
    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    @Override
    public Object pcGetVersion() {
        if (pcStateManager == null) {
            // Without a manager the local version is boxed, so an unmanaged new object reports 0.
            return new Integer(jpaVersion);
        } else {
            return pcStateManager.getVersion();
        }
    }

    // Synchronized so concurrent replacements stay consistent. An existing manager decides which
    // manager becomes the replacement; the argument is used directly only when none is attached.
    @Override
    public synchronized void pcReplaceStateManager(
                                                   StateManager sm) throws SecurityException {
        if (pcStateManager != null) {
            pcStateManager = pcStateManager.replaceStateManager(sm);
        } else {
            pcStateManager = sm;
        }
    }

    @Override
    public void pcCopyKeyFieldsToObjectId( FieldSupplier supplier,
                                           Object oid) {
        // Copying key fields into an object id is not supported here, and calling either overload
        // throws.
        throw new InternalException();
    }

    @Override
    public void pcCopyKeyFieldsToObjectId( Object oid) {
        throw new InternalException();
    }

    @Override
    public void pcCopyKeyFieldsFromObjectId(
                                            FieldConsumer consumer,
                                            Object oid) {
        // Expects a LongId and throws ClassCastException otherwise. The key goes to the consumer
        // at index 1, which is jpaId.
        LongId b2BiClientSettingsOid = (LongId) oid;
        consumer.storeLongField(1
                                     + B2BiClientSettings.pcInheritedFieldCount, b2BiClientSettingsOid.getId());
    }

    public void pcCopyKeyFieldsFromObjectId( Object oid) {
        LongId b2BiClientSettingsOid = (LongId) oid;
        // Sets the key directly, bypassing the state manager; pcNewInstance calls this on a fresh
        // instance.
        jpaId = b2BiClientSettingsOid.getId();
    }

    @Override
    public Object pcNewObjectIdInstance( Object oid) {
        // Builds a LongId from the String form of an id; the cast fails for any other oid type.
        return new LongId(B2BiClientSettings.b2BiClientSettingsClass != null ? B2BiClientSettings.b2BiClientSettingsClass : (B2BiClientSettings.b2BiClientSettingsClass = B2BiClientSettings.classForName("com.elronor.tradingengine.transport.b2bi.B2BiClientSettings")), (String) oid);
    }

    @Override
    public Object pcNewObjectIdInstance() {
        return new LongId(B2BiClientSettings.b2BiClientSettingsClass != null ? B2BiClientSettings.b2BiClientSettingsClass : (B2BiClientSettings.b2BiClientSettingsClass = B2BiClientSettings.classForName("com.elronor.tradingengine.transport.b2bi.B2BiClientSettings")), jpaId);
    }

    private static final String pcGethost( B2BiClientSettings instance) {
        if (instance.pcStateManager == null) {
            return instance.host;
        }
        int i = B2BiClientSettings.pcInheritedFieldCount + 0;
        // Notifies the manager before the read so that it can load the field first; the return
        // below then reads the raw field.
        instance.pcStateManager.accessingField(i);
        return instance.host;
    }

    private static final void pcSethost( B2BiClientSettings instance,
                                         String val) {
        if (instance.pcStateManager == null) {
            instance.host = val;
            return;
        } else {
            // With a manager attached, the new value is not assigned here. The manager receives
            // both the old and new value and updates the field through pcReplaceField.
            instance.pcStateManager.settingStringField(instance,
                    B2BiClientSettings.pcInheritedFieldCount + 0,
                    instance.host, val, 0);
            return;
        }
    }

    private static final long pcGetjpaId( B2BiClientSettings instance) {
        if (instance.pcStateManager == null) {
            return instance.jpaId;
        }
        int i = B2BiClientSettings.pcInheritedFieldCount + 1;
        instance.pcStateManager.accessingField(i);
        return instance.jpaId;
    }

    private static final void pcSetjpaId(
            B2BiClientSettings instance, long val) {
        if (instance.pcStateManager == null) {
            instance.jpaId = val;
            return;
        } else {
            instance.pcStateManager.settingLongField(instance,
                    B2BiClientSettings.pcInheritedFieldCount + 1,
                    instance.jpaId, val, 0);
            return;
        }
    }

    private static final int pcGetjpaVersion( B2BiClientSettings instance) {
        if (instance.pcStateManager == null) {
            return instance.jpaVersion;
        }
        int i = B2BiClientSettings.pcInheritedFieldCount + 2;
        instance.pcStateManager.accessingField(i);
        return instance.jpaVersion;
    }

    private static final void pcSetjpaVersion(
            B2BiClientSettings instance, int val) {
        if (instance.pcStateManager == null) {
            instance.jpaVersion = val;
            // Marks the version as initialized even for val = 0, which affects pcIsDetached.
            instance.pcVersionInit = true;
            return;
        } else {
            instance.pcStateManager.settingIntField(instance,
                    B2BiClientSettings.pcInheritedFieldCount + 2,
                    instance.jpaVersion, val, 0);
            return;
        }
    }

    private static final String pcGetname( B2BiClientSettings instance) {
        if (instance.pcStateManager == null) {
            return instance.name;
        }
        int i = B2BiClientSettings.pcInheritedFieldCount + 3;
        instance.pcStateManager.accessingField(i);
        return instance.name;
    }

    private static final void pcSetname( B2BiClientSettings instance,
                                         String val) {
        if (instance.pcStateManager == null) {
            instance.name = val;
            return;
        } else {
            instance.pcStateManager.settingStringField(instance,
                    B2BiClientSettings.pcInheritedFieldCount + 3,
                    instance.name, val, 0);
            return;
        }
    }

    @Override
    public Boolean pcIsDetached() {
        // A managed object answers from its manager alone, and the checks below are skipped.
        if (null != pcStateManager) {
            if (pcStateManager.isDetached()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        // Any detached-state token other than the DESERIALIZED marker counts as detached.
        if ((null != pcGetDetachedState()) && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED)) {
            return Boolean.TRUE;
        }
        if (0 != jpaVersion) {
            return Boolean.TRUE;
        }
        if (pcVersionInit) {
            return Boolean.TRUE;
        }
        // Null means undetermined. For example, an unmanaged object with no detached state,
        // jpaVersion 0 and pcVersionInit false ends up here.
        return null;
    }

    @Override
    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    @Override
    public void pcSetDetachedState( Object detachedState) {
        pcDetachedState = detachedState;
    }

    // Implements interface Externalizable
    @Override
    public void readExternal( ObjectInput in)
            throws IOException, ClassNotFoundException {
        // Reads in exactly the order writeExternal writes: unmanaged data, detached state, state
        // manager, then host, jpaId, jpaVersion and name.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        // A null read here leaves the object unmanaged, which matches what writeExternal writes
        // when no manager is attached.
        pcReplaceStateManager((StateManager) in.readObject());
        host = (String) in.readObject();
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        name = (String) in.readObject();
    }

    // Empty hook for data outside the managed fields; any override must match pcWriteUnmanaged.
    protected void pcReadUnmanaged( ObjectInput in)
            throws IOException, ClassNotFoundException {
    }

    @Override
    public void writeExternal( ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        // Unmanaged objects write their detached state followed by a null placeholder for the
        // manager, the two objects readExternal expects.
        if (pcStateManager == null) {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        } else if (pcStateManager.writeDetached(out)) {
            // When writeDetached reports true, the manager has written the object itself, so the
            // field writes below are skipped.
            return;
        }
        // Field order must stay in step with readExternal.
        out.writeObject(host);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeObject(name);
    }

    // Empty hook paired with pcReadUnmanaged.
    protected void pcWriteUnmanaged( ObjectOutput out)
            throws IOException {
    }
}
