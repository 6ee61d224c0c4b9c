/*
 * Holds one persistable network endpoint: either a TCP host and port or an X.25 address, chosen by
 * a flag. Public accessors, copy, equals and hashCode all go through the static pcGet/pcSet
 * helpers. Those helpers touch the field directly when no OpenJPA StateManager is attached, and
 * otherwise tell the manager about each read or change. The persistence provider drives instances
 * through pcReplaceField and pcProvideField using field indices 0 to 5, which follow the order of
 * pcFieldNames; the name array, the type array, the flag array, the switch cases and
 * pcGetManagedFieldCount must stay aligned. The class registers its metadata with PCRegistry when
 * it loads, and writeExternal and readExternal share one fixed field order.
 */
package com.elronor.collaboration.transport.x400;

import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;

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

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * This class represents the network address for an application entity,
 * either a TCP host and port or an X.25 (X.121) address.
 */
@Entity
@Table(name = "X400NetworkAddress")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class NetworkAddress extends AbstractPersistableObject
    implements Copyable,
        PersistenceCapable,
        Externalizable {

    // Database identity, assigned by the persistence provider. copyInto, equals and hashCode
    // ignore it, and pcCopyKeyFieldsFromObjectId fills it from a LongId.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    //OpenJPA version of OID
    private long jpaId;

    // Optimistic-locking version. pcIsDetached treats any nonzero value as evidence that the
    // instance was once persisted.
    @Version
    @Column(name = "JdoVersion")
    //OpenJPA version enforcement
    private int jpaVersion;


    // Selects which address fields apply. It defaults to true in new objects, but pcClearFields
    // resets it to false.
    @Column(name = "IsTCPAddress")
    private boolean isTCPAddress = true;
    @Column(name = "X25Address")
    private String x25Address;
    @Column(name = "Host")
    private String host;
    // Defaults to 102 in new objects; pcClearFields resets it to 0.
    @Column(name = "Port")
    private int port = 102;

    /**
     * Creates an object copy of the original objext.
     *
     * @return An object which is a copy of this object.
     *
     */
    public Object copy() {
        // The new object starts with the field defaults, and copyInto then overwrites its four
        // address fields.
        NetworkAddress theCopy = new NetworkAddress();
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * Copies all the internal values of this object into
     * a target object which is passed in.
     *
     * @param theCopy The target object.
     *
     */
    public void copyInto(Object theCopy) {
        // A null target is ignored silently; a target that is not a NetworkAddress fails with
        // ClassCastException on the cast below.
        if (theCopy == null) return;
        NetworkAddress target = (NetworkAddress)theCopy;

        // Only the four address fields are copied, so a copy made by copy() keeps jpaId 0 and
        // jpaVersion 0. Going through pcGet/pcSet lets a managed source load values and a managed
        // target see the changes.
        pcSetisTCPAddress(target, pcGetisTCPAddress(this));
        pcSetx25Address(target, pcGetx25Address(this));
        pcSethost(target, pcGethost(this));
        pcSetport(target, pcGetport(this));
    }

    // Read through the helper so an attached manager is told about the access before the value is
    // returned.
    public long getJpaId() {
        return pcGetjpaId(this);
    }


    /**
     * getJpaVersion
     *
     *
     * @return int
     */
    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }


    /**
     * Returns whether or not this is a TCP network address.
     *
     * @return  <b>true</b> - if this is a network endpoint for the TCP
     *          transport service.
     *          <b>false</b> otherwise, an X.25 transport service is
     *          assumed.
     *          By default, the TCP transport service is assumed.
     */
    public boolean isTCPAddress() {
        return pcGetisTCPAddress(this);
    }

    /**
     * Determines if this is a TCP address.
     *
     * @param theNewValue
     */
    public void setTCPAddress(boolean theNewValue) {
        // Routed through pcSetisTCPAddress so an attached manager receives both the old and the
        // new value.
        pcSetisTCPAddress(this, theNewValue);
    }

    /**
     * Returns the X.121 address.
     *
     * @return The X.121 address of the network endpoint.
     */
    public String getX25Address() {
        return pcGetx25Address(this);
    }

    /**
     * Sets the X.121 address which is used by the X.25 network
     * if necessary.
     *
     * @param theNewValue
     */
    public void setX25Address(String theNewValue) {
        pcSetx25Address(this, theNewValue);
    }

    /**
     * Returns the host name.
     *
     * @return The host name of the netowrk endpoint.
     */
    public String getHost() {
        return pcGethost(this);
    }

    /**
     * Sets the host name.
     *
     * @param theNewValue
     */
    public void setHost(String theNewValue) {
        pcSethost(this, theNewValue);
    }

    /**
     * Returns the port number to connect to.
     *
     * @return The port number.
     */
    public int getPort() {
        return pcGetport(this);
    }

    /**
     * Sets the port number to connect to.
     *
     * @param theNewValue
     */
    public void setPort(int theNewValue) {
        pcSetport(this, theNewValue);
    }


    /**
     * equals
     *
     * @param o
     *
     * @return boolean
     *
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison: an instance of a subclass is never equal to a plain
        // NetworkAddress.
        if ((o == null) || (this.getClass() != o.getClass())) return false;

        NetworkAddress that = (NetworkAddress)o;

        // The two primitives are compared first. Both host and x25Address are compared whatever
        // the flag says, while id and version are never compared, so two stored rows with the same
        // address are equal.
        if (pcGetisTCPAddress(this) != pcGetisTCPAddress(that)) return false;

        if (pcGetport(this) != pcGetport(that)) return false;

        // Null-safe comparison: two null hosts count as equal, and one null against a non-null
        // host does not.
        if (pcGethost(this) != null ? !pcGethost(this).equals(pcGethost(that))
                : pcGethost(that) != null) {
            return false;
        }

        if (pcGetx25Address(this) != null ? !pcGetx25Address(this).equals(pcGetx25Address(that))
                : pcGetx25Address(that) != null) {
            return false;
        }

        return true;
    }

    /**
     * hash code
     *
     * @return int
     *
     */
    public int hashCode() {
        // Uses the same four fields as equals. Example: TCP true, no X.25 address, no host, port
        // 102 gives 17 → 630 → 23310 → 862470 → 31911492.
        int result = 17;

        result = 37 * result + (pcGetisTCPAddress(this) ? 1 : 0);
        result = 37 * result
                + (pcGetx25Address(this) != null ? pcGetx25Address(this).hashCode() : 0);
        result = 37 * result + (pcGethost(this) != null ? pcGethost(this).hashCode() : 0);
        result = 37 * result + pcGetport(this);

        return result;
    }

    
    // Class objects cached here and filled lazily by loadClass on first use.
    static Class stringClass;
    static Class networkAddressClass;
    // Zero because there is no persistent superclass, so every absolute field index equals the
    // local switch index.
    private static int pcInheritedFieldCount = 0;
    // The position in this array is the field index used by every switch and every pcGet/pcSet
    // helper: host 0, isTCPAddress 1, jpaId 2, jpaVersion 3, port 4, x25Address 5.
    private static String[] pcFieldNames =
      new String[] {
        "host", "isTCPAddress", "jpaId", "jpaVersion", "port",
        "x25Address"
      };
    // The first entry loads String and caches it in stringClass, so the last entry reuses the
    // cached value.
    private static Class[] pcFieldTypes = new Class[] {
      (stringClass != null) ? stringClass
            : (stringClass = loadClass("java.lang.String")), boolean.class,
      long.class, int.class, int.class,
      (stringClass != null) ? stringClass
            : (stringClass = loadClass("java.lang.String"))
    };
    // One flag per field, in the same order as pcFieldNames.
    private static byte[] pcFieldFlags =
      new byte[] {
        26, 26, 26, 21, 26, 26
      };
    private static Class pcPCSuperclass = null;

    static {
        // Static initializers run in textual order, so the arrays above are filled before
        // registration. The prototype passed here is built with the normal constructor and so
        // carries the field defaults.
        PCRegistry
            .register((networkAddressClass != null)
                ? networkAddressClass
                : (networkAddressClass =
                    loadClass("com.elronor.collaboration.transport.x400.NetworkAddress")), 
                    pcFieldNames, pcFieldTypes, pcFieldFlags,
                    pcPCSuperclass, "NetworkAddress", new NetworkAddress());
    }

    // Set when the version is assigned through pcReplaceField or through pcSetjpaVersion without a
    // manager. pcIsDetached reads it to tell a set version of 0 from one that was never set.
    protected transient boolean pcVersionInit;
    // Null means the instance is unmanaged, and every helper below checks this first.
    protected transient StateManager pcStateManager;

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // Turns a missing class into an Error, so a failure during static initialization stops the
    // class from loading.
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Resets fields to Java zero values rather than to the declared defaults, which loses the true
    // flag and port 102.
    protected void pcClearFields() {
        host = null;
        isTCPAddress = false;
        jpaId = 0L;
        jpaVersion = 0;
        port = 0;
        x25Address = null;
    }

    // The oid must be a LongId, or pcCopyKeyFieldsFromObjectId throws ClassCastException. The
    // manager is attached before the id is copied, but the copy writes jpaId directly.
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        NetworkAddress result = new NetworkAddress();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    // Leaves jpaId at its constructed value of 0, or at 0 after clearing.
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
      NetworkAddress result = new NetworkAddress();
      if (clear) {
        result.pcClearFields();
      }
      result.pcStateManager = sm;
      return result;
    }

    // Must equal the length of pcFieldNames.
    protected static int pcGetManagedFieldCount() {
        return 6;
    }

    public void pcReplaceField(int fieldIndex) {
        // Indices below the inherited count, or above 5, end in IllegalArgumentException.
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        switch (i) {
        case 0:
            // The manager supplies the new value, and it is stored without calling back into the
            // manager.
            this.host =
                this.pcStateManager.replaceStringField(this, fieldIndex);
            return;

        case 1:
            this.isTCPAddress =
                this.pcStateManager.replaceBooleanField(this, fieldIndex);
            return;

        case 2:
            this.jpaId = this.pcStateManager.replaceLongField(this, fieldIndex);
            return;

        case 3:
            this.jpaVersion =
                this.pcStateManager.replaceIntField(this, fieldIndex);
            // Records that the version was set, for pcIsDetached.
            this.pcVersionInit = true;
            return;

        case 4:
            this.port = this.pcStateManager.replaceIntField(this, fieldIndex);
            return;

        case 5:
            this.x25Address =
                this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    // Applies the indices in order; an invalid index throws after the earlier fields have already
    // been replaced.
    public void pcReplaceFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; ++i) {
            this.pcReplaceField(fieldIndices[i]);
        }
    }

    public void pcProvideField(int fieldIndex) {
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        switch (i) {
        case 0:
            // Hands the raw field value to the manager, without the accessingField call the
            // getters make.
            this.pcStateManager.providedStringField(this, fieldIndex, this.host);
            return;

        case 1:
            this.pcStateManager.providedBooleanField(this, fieldIndex,
                this.isTCPAddress);
            return;

        case 2:
            this.pcStateManager.providedLongField(this, fieldIndex, this.jpaId);
            return;

        case 3:
            this.pcStateManager.providedIntField(this, fieldIndex,
                this.jpaVersion);
            return;

        case 4:
            this.pcStateManager.providedIntField(this, fieldIndex, this.port);
            return;

        case 5:
            this.pcStateManager.providedStringField(this, fieldIndex,
                this.x25Address);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; ++i) {
            this.pcProvideField(fieldIndices[i]);
        }
    }

    // Raw field copy between two instances, bypassing both state managers.
    protected void pcCopyField(NetworkAddress objPC, int fieldIndex) {
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        switch (i) {
        case 0:
            this.host = objPC.host;
            return;

        case 1:
            this.isTCPAddress = objPC.isTCPAddress;
            return;

        case 2:
            this.jpaId = objPC.jpaId;
            return;

        case 3:
            this.jpaVersion = objPC.jpaVersion;
            return;

        case 4:
            this.port = objPC.port;
            return;

        case 5:
            this.x25Address = objPC.x25Address;
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object obj, int[] fieldIndices) {
        NetworkAddress objPC = (NetworkAddress)obj;
        // Both instances must share one manager. A mismatch throws IllegalArgumentException first;
        // if both are null, IllegalStateException follows.
        if (objPC.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndices.length; ++i) {
            this.pcCopyField(objPC, fieldIndices[i]);
        }
    }

    public Object pcGetGenericContext() {
        // With no manager the instance is transient, so there is no context, no object id, and
        // every status query below answers false.
        if (this.pcStateManager == null) {
            return null;
        }
        return this.pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId() {
        if (this.pcStateManager == null) {
            return null;
        }
        return this.pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isDeleted();
    }

    public boolean pcIsDirty() {
        if (this.pcStateManager == null) {
            return false;
        }
        // Gives the redefinition support a chance to detect changes before the manager reports
        // dirtiness.
        RedefinitionHelper.dirtyCheck(this.pcStateManager);
        return this.pcStateManager.isDirty();
    }

    public boolean pcIsNew() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if (this.pcStateManager == null) {
            return false;
        }
        return this.pcStateManager.serializing();
    }

    public void pcDirty(String fieldName) {
        if (this.pcStateManager == null) {
            // Without a manager there is nothing to record, so the call is a no-op.
            return;
        }
        this.pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }

    public Object pcGetVersion() {
        if (this.pcStateManager == null) {
            // An unmanaged instance reports its own field value, boxed.
            return new Integer(this.jpaVersion);
        }
        return this.pcStateManager.getVersion();
    }

    // Synchronized so two threads cannot attach managers at once. An existing manager decides what
    // replaces it, and its return value is stored.
    public synchronized void pcReplaceStateManager(StateManager sm)
        throws SecurityException {
        if (this.pcStateManager != null) {
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
            return;
        }
        this.pcStateManager = sm;
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fm, Object oid) {
        LongId o = (LongId) oid;
        // Index pcInheritedFieldCount + 2 is jpaId, so the consumer receives the id held in the
        // LongId.
        fm.storeLongField(pcInheritedFieldCount + 2, o.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        LongId o = (LongId) oid;
        this.jpaId = o.getId();
    }

    public Object pcNewObjectIdInstance(Object o) {
        // Builds the id from its string form for this class.
        return new LongId((networkAddressClass != null)
            ? networkAddressClass
            : (networkAddressClass =
                loadClass("com.elronor.collaboration.transport.x400.NetworkAddress")),
            (String) o);
    }

    public Object pcNewObjectIdInstance() {
        // Wraps the current jpaId, read directly without notifying the manager.
        return new LongId((networkAddressClass != null)
            ? networkAddressClass
            : (networkAddressClass =
                loadClass("com.elronor.collaboration.transport.x400.NetworkAddress")),
            this.jpaId);
    }

    private static final String pcGethost(NetworkAddress objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.host;
        }
        // Tells the manager which field is being read so it can load the value first; the raw
        // field is then returned.
        int i = pcInheritedFieldCount + 0;
        objPC.pcStateManager.accessingField(i);
        return objPC.host;
    }

    private static final void pcSethost(NetworkAddress objPC, String val) {
        if (objPC.pcStateManager == null) {
            objPC.host = val;
            return;
        }
        // When managed, the field is not assigned here; the manager receives the old and new
        // values and stores the result itself.
        objPC.pcStateManager.settingStringField(objPC,
            pcInheritedFieldCount + 0, objPC.host, val, 0);
    }

    private static final boolean pcGetisTCPAddress(NetworkAddress objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.isTCPAddress;
        }
        int i = pcInheritedFieldCount + 1;
        objPC.pcStateManager.accessingField(i);
        return objPC.isTCPAddress;
    }

    private static final void pcSetisTCPAddress(NetworkAddress objPC,
        boolean val) {
        if (objPC.pcStateManager == null) {
            objPC.isTCPAddress = val;
            return;
        }
        objPC.pcStateManager.settingBooleanField(objPC,
            pcInheritedFieldCount + 1, objPC.isTCPAddress, val, 0);
    }

    private static final long pcGetjpaId(NetworkAddress objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.jpaId;
        }
        int i = pcInheritedFieldCount + 2;
        objPC.pcStateManager.accessingField(i);
        return objPC.jpaId;
    }

    private static final void pcSetjpaId(NetworkAddress objPC, long val) {
        if (objPC.pcStateManager == null) {
            objPC.jpaId = val;
            return;
        }
        objPC.pcStateManager.settingLongField(objPC, pcInheritedFieldCount + 2,
            objPC.jpaId, val, 0);
    }

    private static final int pcGetjpaVersion(NetworkAddress objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.jpaVersion;
        }
        int i = pcInheritedFieldCount + 3;
        objPC.pcStateManager.accessingField(i);
        return objPC.jpaVersion;
    }

    private static final void pcSetjpaVersion(NetworkAddress objPC, int val) {
        if (objPC.pcStateManager == null) {
            objPC.jpaVersion = val;
            // Also marks the version as set, matching the managed path in pcReplaceField.
            objPC.pcVersionInit = true;
            return;
        }
        objPC.pcStateManager.settingIntField(objPC, pcInheritedFieldCount + 3,
            objPC.jpaVersion, val, 0);
    }

    private static final int pcGetport(NetworkAddress objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.port;
        }
        int i = pcInheritedFieldCount + 4;
        objPC.pcStateManager.accessingField(i);
        return objPC.port;
    }

    private static final void pcSetport(NetworkAddress objPC, int val) {
        if (objPC.pcStateManager == null) {
            objPC.port = val;
            return;
        }
        objPC.pcStateManager.settingIntField(objPC, pcInheritedFieldCount + 4,
            objPC.port, val, 0);
    }

    private static final String pcGetx25Address(NetworkAddress objPC) {
        if (objPC.pcStateManager == null) {
            return objPC.x25Address;
        }
        int i = pcInheritedFieldCount + 5;
        objPC.pcStateManager.accessingField(i);
        return objPC.x25Address;
    }

    private static final void pcSetx25Address(NetworkAddress objPC, String val) {
        if (objPC.pcStateManager == null) {
            objPC.x25Address = val;
            return;
        }
        objPC.pcStateManager.settingStringField(objPC,
            pcInheritedFieldCount + 5, objPC.x25Address, val, 0);
    }

    public Boolean pcIsDetached() {
        // An attached manager's answer takes precedence over all the local evidence below.
        if (this.pcStateManager != null) {
            if (this.pcStateManager.isDetached()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        // A detached-state object other than the DESERIALIZED marker means the instance was
        // detached.
        if ((this.pcGetDetachedState() != null)
            && (this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED)) {
            return Boolean.TRUE;
        }
        // A nonzero version, or a version that was explicitly set, implies the instance was
        // persisted before.
        if (this.jpaVersion != 0) {
            return Boolean.TRUE;
        }
        if (this.pcVersionInit) {
            return Boolean.TRUE;
        }
        // Null means detachment cannot be determined from local state.
        return null;
    }

    public Object pcGetDetachedState() {
        return this.pcDetachedState;
    }

    public void pcSetDetachedState(Object state) {
        this.pcDetachedState = state;
    }

    // Transient, so it is carried across serialization only by the explicit writes in
    // writeExternal.
    private transient Object pcDetachedState;

    public void readExternal(ObjectInput oi)
        throws IOException, ClassNotFoundException {
        // The read order must mirror writeExternal: unmanaged data, detached state, manager, then
        // the six fields in index order.
        this.pcReadUnmanaged(oi);
        this.pcSetDetachedState(oi.readObject());
        // A stream written without a manager holds null here, which leaves this instance
        // unmanaged.
        this.pcReplaceStateManager((StateManager) oi.readObject());
        this.host = (String) oi.readObject();
        this.isTCPAddress = oi.readBoolean();
        this.jpaId = oi.readLong();
        this.jpaVersion = oi.readInt();
        this.port = oi.readInt();
        this.x25Address = (String) oi.readObject();
    }

    // Empty hook, run before any managed data is read.
    protected void pcReadUnmanaged(ObjectInput oi)
        throws IOException, ClassNotFoundException {
    }

    public void writeExternal(ObjectOutput oo) throws IOException {
        this.pcWriteUnmanaged(oo);
        if (this.pcStateManager != null) {
            // When the manager reports that it wrote the detached form, nothing more is written
            // here.
            if (this.pcStateManager.writeDetached(oo)) {
                return;
            }
        } else {
            // These two objects fill the detached-state and manager slots that readExternal reads
            // before the fields.
            oo.writeObject(this.pcGetDetachedState());
            oo.writeObject(null);
        }
        // Fields are written in index order, host through x25Address, matching the reads in
        // readExternal.
        oo.writeObject(this.host);
        oo.writeBoolean(this.isTCPAddress);
        oo.writeLong(this.jpaId);
        oo.writeInt(this.jpaVersion);
        oo.writeInt(this.port);
        oo.writeObject(this.x25Address);
    }

    // Empty hook, run before any managed data is written.
    protected void pcWriteUnmanaged(ObjectOutput oo) throws IOException {
    }
}
