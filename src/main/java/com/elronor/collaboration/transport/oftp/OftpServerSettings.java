/*
 * Stores an OFTP server's minimum and maximum thread counts on top of the inherited server
 * settings, and makes them persistable through OpenJPA. The getters, setters, copy, equality and
 * completeness methods read and write the two fields through the static pcGet/pcSet helpers. Those
 * helpers touch the field directly when no StateManager is attached and otherwise go through the
 * attached StateManager. The two local fields are addressed by an index offset by the parent's
 * managed-field count, and the replace, provide and copy methods dispatch on that index, handing
 * lower indices up to ServerSettings. Java serialization writes and reads the inherited and local
 * values in one fixed order.
 */
package com.elronor.collaboration.transport.oftp;

import com.elronor.collaboration.Party;
import com.elronor.collaboration.transport.ServerSettings;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * Persistent settings for an OFTP server, holding the minimum and maximum
 * number of threads.
 */
@Entity
@Table(name = "OftpServerSettings")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public abstract class OftpServerSettings extends ServerSettings implements java.io.Externalizable, org.apache.openjpa.enhance.PersistenceCapable
{
	public static final int MIN_THREADS = 1;
	/**
	 * MAX_THREADS only serves as the default for maxThreads; nothing shown caps a stored value at
	 * it.
	 */
	public static final int MAX_THREADS = 500;

	/**
	 * Starts at MIN_THREADS, so a fresh instance has min 1 and max 500 and passes this class's
	 * part of isComplete.
	 */
	@Column(name = "MinThreads")
	int minThreads = MIN_THREADS;

	@Column(name = "MaxThreads")
	int maxThreads = MAX_THREADS;

/**
 * Gets the minimum number of threads.
 *
 * @return the min number of threads.
 */
public int getMinThreads()
{
    return pcGetminThreads(this);
}

/**
 * Sets the minimum number of threads.
 *
 * @param minThreads
 *            the min number of threads to make available
 */
public void setMinThreads(int minThreads)
{
    // No range check is made here; any int is stored, and isComplete is where a minimum below 1 is
    // rejected.
    pcSetminThreads(this, minThreads);
    // The change is recorded after the value is stored, under the name "SetMinThreads" with the
    // new value.
    addChange("SetMinThreads", minThreads);
}

/**
 * Gets the maximum number of threads.
 *
 * @return the max number of threads.
 */
public int getMaxThreads()
{
    return pcGetmaxThreads(this);
}

/**
 * Sets the maximum number of threads.
 *
 * @param maxThreads
 *            the max number of threads to make available
 */
public void setMaxThreads(int maxThreads)
{
    // No check against minThreads is made here, so min can exceed max until isComplete is
    // consulted.
    pcSetmaxThreads(this, maxThreads);
    addChange("SetMaxThreads", maxThreads);
}

protected String getGlobalName()
{
    return null;
}

/**
 * Returns the owning party for this settings object.
 *
 * @return the owning Party.
 */
public Party getOwningParty()
{
    // Delegates to the inherited lookup used for ownable servers rather than storing an owner
    // here.
    return getOwningPartyForOwnableServers();
}

/**
 * Overriding implementation of parent copyInto method.
 * Sets the minimum and maximum number of threads into the destination object.
 */
public void copyInto(Object destination)
{
    // A null destination is ignored before anything is copied, including the parent's fields.
    if (destination == null)
    {
        return;
    }

    // The parent's fields are copied first; a destination that is not an OftpServerSettings then
    // fails the cast with a ClassCastException after those fields are already copied.
    super.copyInto(destination);

    OftpServerSettings theCopy = ((OftpServerSettings)destination);
    // The values are copied with pcSet rather than through the setters, so no addChange entry is
    // recorded on the copy.
    pcSetminThreads(theCopy, pcGetminThreads(this));
    pcSetmaxThreads(theCopy, pcGetmaxThreads(this));
}

/** A useful toString that gives some extra info. */
public String toString()
{
    StringBuilder sb = new StringBuilder(super.toString());
    sb.append(", minThreads=").append(getMinThreads());
    sb.append(", maxThreads=").append(getMaxThreads());
    return sb.toString();
}

public boolean isComplete()
{
    // Requires min > 0 and max >= min as well as the parent's checks; for example min 5 and max 3
    // fails, min 0 and max 0 fails, and min 1 and max 1 passes.
    return (pcGetminThreads(this) > 0 && pcGetmaxThreads(this) >= pcGetminThreads(this) && super.isComplete());
}

public boolean equals(Object obj)
{
    if (this == obj)
        return true;
    if (!(obj instanceof OftpServerSettings))
        return false;

    // Subclasses compare equal here whenever both thread counts and the parent's equality agree,
    // since only the OftpServerSettings type is checked.
    OftpServerSettings o = (OftpServerSettings)obj;
    return pcGetmaxThreads(this) == pcGetmaxThreads(o) && pcGetminThreads(this) == pcGetminThreads(o) &&
    	super.equals(obj);
}

public int hashCode()
{
    int result = super.hashCode();
    
    // With a parent hash h, the result is 31 * (31 * h + min) + max, so swapping min and max
    // usually changes the hash.
    result = 31 * result + pcGetminThreads(this);
    result = 31 * result + pcGetmaxThreads(this);
    return result;
}

/**
 * The parent's managed-field count is the offset for this class's fields: with N inherited fields,
 * maxThreads has absolute index N and minThreads N + 1.
 */
private static int pcInheritedFieldCount = com.elronor.collaboration.transport.ServerSettings.pcGetManagedFieldCount();
/**
 * The order here fixes the local indices used in every switch below: 0 is maxThreads and 1 is
 * minThreads. The types and flags arrays are parallel to it.
 */
private static java.lang.String[] pcFieldNames = { "maxThreads", "minThreads" };
private static java.lang.Class[] pcFieldTypes = { java.lang.Integer.TYPE, java.lang.Integer.TYPE };
private static byte[] pcFieldFlags = { 26, 26 };
private static java.lang.Class pcPCSuperclass = (OftpServerSettings.class$com$elronor$collaboration$transport$ServerSettings != null) ? OftpServerSettings.class$com$elronor$collaboration$transport$ServerSettings : (OftpServerSettings.class$com$elronor$collaboration$transport$ServerSettings = class$("com.elronor.collaboration.transport.ServerSettings"));

protected transient boolean pcVersionInit = false;

public int pcGetEnhancementContractVersion() {
    return 2;
}

static java.lang.Class class$(java.lang.String s) {
    try {
        return java.lang.Class.forName(s);
    } catch (java.lang.ClassNotFoundException exception) {
        // A missing class is turned into NoClassDefFoundError, keeping only the exception's
        // message.
        throw new java.lang.NoClassDefFoundError(exception.getMessage());
    }
}

protected void pcClearFields() {
    super.pcClearFields();
    // Clearing sets both counts to 0 rather than to the defaults, so a cleared instance fails
    // isComplete until its values are loaded again.
    maxThreads = 0;
    minThreads = 0;
}

public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager stateManager, java.lang.Object objectId,
    boolean clearFields) {
    // The class is abstract, so it cannot be instantiated here; both overloads throw instead.
    throw new org.apache.openjpa.util.UserException();
}

public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager stateManager, boolean clearFields) {
    throw new org.apache.openjpa.util.UserException();
}

protected static int pcGetManagedFieldCount() {
    return 2 + com.elronor.collaboration.transport.ServerSettings.pcGetManagedFieldCount();
}

public void pcReplaceField(int fieldIndex) {
    // For example, with 10 inherited fields, index 11 gives local field 1 and replaces minThreads,
    // while index 4 goes to ServerSettings.
    int field = fieldIndex - pcInheritedFieldCount;
    if (field < 0) {
        super.pcReplaceField(fieldIndex);
        return;
    }
    switch (field) {
        case 0:
            maxThreads = pcStateManager.replaceIntField(this, fieldIndex);
            return;
        case 1:
            minThreads = pcStateManager.replaceIntField(this, fieldIndex);
            return;
        default:
            // An index past this class's two fields is rejected rather than ignored.
            throw new java.lang.IllegalArgumentException();
    }
}

public void pcReplaceFields(int[] fieldIndices) {
    for (int index = 0; index < fieldIndices.length; ++index) {
        pcReplaceField(fieldIndices[index]);
    }
}

/**
 * Hands the current value of the indexed field to the state manager, using the same index mapping
 * as pcReplaceField.
 */
public void pcProvideField(int fieldIndex) {
    int field = fieldIndex - pcInheritedFieldCount;
    if (field < 0) {
        super.pcProvideField(fieldIndex);
        return;
    }
    switch (field) {
        case 0:
            pcStateManager.providedIntField(this, fieldIndex, maxThreads);
            return;
        case 1:
            pcStateManager.providedIntField(this, fieldIndex, minThreads);
            return;
        default:
            throw new java.lang.IllegalArgumentException();
    }
}

public void pcProvideFields(int[] fieldIndices) {
    for (int index = 0; index < fieldIndices.length; ++index) {
        pcProvideField(fieldIndices[index]);
    }
}

/**
 * Copies the raw field from the source, with no state-manager notification, and sends inherited
 * indices to the parent.
 */
protected void pcCopyField(OftpServerSettings source, int fieldIndex) {
    int field = fieldIndex - pcInheritedFieldCount;
    if (field < 0) {
        super.pcCopyField(source, fieldIndex);
        return;
    }
    switch (field) {
        case 0:
            maxThreads = source.maxThreads;
            return;
        case 1:
            minThreads = source.minThreads;
            return;
        default:
            throw new java.lang.IllegalArgumentException();
    }
}

public void pcCopyFields(java.lang.Object source, int[] fieldIndices) {
    OftpServerSettings o = (OftpServerSettings) source;
    // Both objects must share the same state manager, and that manager must be non-null, before
    // any field is copied.
    if (o.pcStateManager != pcStateManager) throw new java.lang.IllegalArgumentException();
    java.lang.Object localMgr = pcStateManager;
    if (localMgr == null) throw new java.lang.IllegalStateException();
    for (int index = 0; index < fieldIndices.length; ++index) {
        pcCopyField(o, fieldIndices[index]);
    }
}

private static final int pcGetmaxThreads(OftpServerSettings settings) {
    // Without a state manager the field is read directly; otherwise accessingField is called first
    // so the manager can load or track the field before it is read.
    if (settings.pcStateManager == null) return settings.maxThreads;
    int fieldIndex = pcInheritedFieldCount + 0;
    settings.pcStateManager.accessingField(fieldIndex);
    return settings.maxThreads;
}

private static final void pcSetmaxThreads(OftpServerSettings settings, int value) {
    if (settings.pcStateManager == null) {
        settings.maxThreads = value;
        return;
    }
    // When managed, the assignment is left to the state manager, which receives the old value, the
    // new value and the field's absolute index.
    settings.pcStateManager.settingIntField(settings, pcInheritedFieldCount + 0, settings.maxThreads, value, 0);
}

private static final int pcGetminThreads(OftpServerSettings settings) {
    if (settings.pcStateManager == null) return settings.minThreads;
    int fieldIndex = pcInheritedFieldCount + 1;
    settings.pcStateManager.accessingField(fieldIndex);
    return settings.minThreads;
}

private static final void pcSetminThreads(OftpServerSettings settings, int value) {
    if (settings.pcStateManager == null) {
        settings.minThreads = value;
        return;
    }
    settings.pcStateManager.settingIntField(settings, pcInheritedFieldCount + 1, settings.minThreads, value, 0);
}

public void readExternal(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
    // The reads must follow writeExternal's order exactly: detached state, state manager, the
    // inherited values, then maxThreads before minThreads.
    pcReadUnmanaged(input);
    Object pcDetached = input.readObject();
    pcSetDetachedState(pcDetached);
    org.apache.openjpa.enhance.StateManager pcStateManagerReadExternal = (org.apache.openjpa.enhance.StateManager) input.readObject();
    pcReplaceStateManager(pcStateManagerReadExternal);
    bindAddresses = (java.util.SortedSet) input.readObject();
    // Lets an attached state manager adjust the just-read field at the given absolute index after
    // deserialization; the same call follows forwardingRules below.
    if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(0);
    this.credentials = (com.elronor.collaboration.Credentials) input.readObject();
    this.dmzZone = (com.dalrolia.dmznode.DmzZone) input.readObject();
    this.forwardingEnabled = input.readBoolean();
    this.forwardingRules = (java.util.List) input.readObject();
    if (pcStateManager != null) pcStateManager.proxyDetachedDeserialized(4);
    this.id = (java.lang.String) input.readObject();
    this.isIpAddressCheckEnabled = input.readBoolean();
    this.isIpAddressPartnerMatchEnabled = input.readBoolean();
    this.isSecurityTerminationEnabled = input.readBoolean();
    this.jpaId = input.readLong();
    this.jpaVersion = input.readInt();
    this.localPort = input.readInt();
    this.name = (java.lang.String) input.readObject();
    this.networkSettings = (com.elronor.collaboration.transport.NetworkSettings) input.readObject();
    this.readTimeout = input.readLong();
    this.maxThreads = input.readInt();
    this.minThreads = input.readInt();
}

protected void pcReadUnmanaged(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
    super.pcReadUnmanaged(input);
}

public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
     pcWriteUnmanaged(output);
    // When an attached state manager writes the detached form itself, the method returns early and
    // none of the field values below are written here.
    if (pcStateManager != null) {
        if (pcStateManager.writeDetached(output)) return;
    } else {
        // Without a state manager, the detached state and a null state manager are written, and
        // readExternal reads these two objects back in the same order.
        output.writeObject(pcGetDetachedState());
        output.writeObject(null);
    }
    output.writeObject(this.bindAddresses);
    output.writeObject(this.credentials);
    output.writeObject(this.dmzZone);
    output.writeBoolean(this.forwardingEnabled);
    output.writeObject(this.forwardingRules);
    output.writeObject(this.id);
    output.writeBoolean(this.isIpAddressCheckEnabled);
    output.writeBoolean(this.isIpAddressPartnerMatchEnabled);
    output.writeBoolean(this.isSecurityTerminationEnabled);
    output.writeLong(this.jpaId);
    output.writeInt(this.jpaVersion);
    output.writeInt(this.localPort);
    output.writeObject(this.name);
    output.writeObject(this.networkSettings);
    output.writeLong(this.readTimeout);
    output.writeInt(this.maxThreads);
    output.writeInt(this.minThreads);
}

protected void pcWriteUnmanaged(java.io.ObjectOutput output) throws java.io.IOException {
    super.pcWriteUnmanaged(output);
}

static java.lang.Class class$com$elronor$collaboration$transport$ServerSettings;
static java.lang.Class class$com$elronor$collaboration$transport$oftp$OftpServerSettings;

static {
    // Registers this class's field names, types, flags and persistent superclass with OpenJPA
    // under the alias "OftpServerSettings", filling the cached class reference on first use.
    org.apache.openjpa.enhance.PCRegistry.register(
        (class$com$elronor$collaboration$transport$oftp$OftpServerSettings != null) ? class$com$elronor$collaboration$transport$oftp$OftpServerSettings : (class$com$elronor$collaboration$transport$oftp$OftpServerSettings = class$("com.elronor.collaboration.transport.oftp.OftpServerSettings")),
        pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "OftpServerSettings", null);
}

}
