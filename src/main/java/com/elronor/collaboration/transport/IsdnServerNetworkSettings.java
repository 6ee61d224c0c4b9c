/*
 * Persists server-side ISDN settings as a JPA entity in the single table of its hierarchy, adding
 * a version counter and a listening MSN (column LocalNumber) to the inherited settings. Public
 * getters, setters, copyInto, equals, hashCode and toString reach the two fields through static
 * pcGet and pcSet helpers. These helpers report each read or write to the attached OpenJPA
 * StateManager when one is set and touch the field directly otherwise. Static initializers
 * register the fields with PCRegistry, and the StateManager addresses each field by an absolute
 * index: the inherited field count plus 0 for jpaVersion or 1 for listenMSN. readExternal and
 * writeExternal stream inherited and own fields in one fixed order.
 */
package com.elronor.collaboration.transport;

import java.io.Externalizable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Version;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Isdn network settings for server use.
 * Adds the property listenMSN to the IsdnNetworkSettings.
 */
@SuppressWarnings("unchecked")
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class IsdnServerNetworkSettings extends IsdnNetworkSettings implements PersistenceCapable, Externalizable {

    /**
     * Optimistic-locking version kept in column JdoVersion; assigning it through pcReplaceField or
     * the unmanaged branch of pcSetjpaVersion also sets pcVersionInit.
     */
    @Version
    @Column(name="JdoVersion")
    private int jpaVersion;

    /**
     * Outside the persistence methods this is read and written only via pcGetlistenMSN and
     * pcSetlistenMSN, so an attached StateManager sees every access.
     */
    @Column(name="LocalNumber")
    private String listenMSN;

    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    /**
     * @return Returns the listenMSN.
     */
    public final String getListenMSN() {
        return pcGetlistenMSN(this);
    }
    /**
     * @param listenMSN The listenMSN to set.
     */
    public final void setListenMSN(String listenMSN) {
        // With a StateManager attached the field is not assigned here; the StateManager receives
        // the old and new values and decides how the change is applied.
        pcSetlistenMSN(this, listenMSN);
    }

    public IsdnServerNetworkSettings copy() {
        // The new instance is not given a StateManager here, so copyInto writes straight into its
        // fields and the copy starts out unmanaged.
        IsdnServerNetworkSettings copy = new IsdnServerNetworkSettings();
        copyInto(copy);
        return copy;
    }

    /**
     * Accepts only IsdnServerNetworkSettings or a subclass; null and any other type fail the
     * instanceof test and raise IllegalArgumentException, e.g. passing a String names
     * java.lang.String in the message.
     */
    public void copyInto(Object other) {
        if (other instanceof IsdnServerNetworkSettings) {
            copyInto((IsdnServerNetworkSettings) other);
        } else {
            throw new IllegalArgumentException("Cannot copy object of type " + this.getClass().getCanonicalName() + " into " + (other == null ? "null object" : "object of class " + other.getClass().getCanonicalName()));
        }
    }

    public void copyInto(IsdnServerNetworkSettings other) {
        if (other == null) throw new IllegalArgumentException("Cannot copy into null destination");
        // Superclass fields are copied first, then listenMSN; jpaVersion is not copied, so the
        // destination keeps its own version.
        super.copyInto(other);
        pcSetlistenMSN(other, pcGetlistenMSN(this));
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        // Rejects null and unrelated types; a subclass instance passes and is compared on the same
        // fields.
        if (!(other instanceof IsdnServerNetworkSettings)) return false;
        IsdnServerNetworkSettings aIsdnServerNetworkSettings = (IsdnServerNetworkSettings)other;

        // Combines the superclass result with listenMSN only; jpaVersion is left out, so two
        // objects differing only in version are equal, matching hashCode.
        return new EqualsBuilder()
        .appendSuper(super.equals(other))
        .append( pcGetlistenMSN(this), pcGetlistenMSN(aIsdnServerNetworkSettings))

        .isEquals();
    }

    /**
     * Built from the same values as equals, the superclass hash plus listenMSN, so equal objects
     * hash alike.
     */
    public int hashCode() {
        return new HashCodeBuilder()
        .appendSuper(super.hashCode())
        .append( pcGetlistenMSN(this))

        .toHashCode();
    }

    public String toString() {
        return new ToStringBuilder(this)
        .append("listenMSN", pcGetlistenMSN(this))

        .appendSuper(super.toString())
        .toString();
    }


    /**
     * This is a helper method added by OpenJpa
     */
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * This is a helper method added by OpenJpa
     */
    static Class classForName(String name) {
        try {
            // A missing class becomes NoClassDefFoundError, an Error, so the static initializers
            // calling this need no try block and class initialization fails instead.
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    //----------------------------------------------------------------------------
    //   Persistence Capable Implementation Methods
    //----------------------------------------------------------------------------

    /**
     * This is a helper method added by OpenJpa
     */
    protected void pcClearFields() {
        // Inherited fields are reset first, then this class's fields return to the Java defaults 0
        // and null.
        super.pcClearFields();
        this.jpaVersion = 0;
        this.listenMSN = null;
    }


    /**
     * This is a helper method added by OpenJpa
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        IsdnServerNetworkSettings result = new IsdnServerNetworkSettings();
        // Clearing happens before the StateManager is attached, so the resets are plain field
        // writes.
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        // Fills the key fields from oid after the StateManager is in place.
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    /**
     * This is a helper method added by OpenJpa
     */
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        // Same as the overload above but without an object id, so key fields stay as construction
        // or clearing left them.
        IsdnServerNetworkSettings result = new IsdnServerNetworkSettings();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    /**
     * Class objects cached lazily by the static blocks, so each name goes through classForName at
     * most once.
     */
    static Class isdnNetworkSettingsClass;
    static Class stringClass;
    static Class isdnServerNetworkSettingsClass;

    /**
     * Declared before the static blocks, so it is set before registration constructs an instance;
     * if the superclass manages 10 fields, jpaVersion is index 10 and listenMSN index 11.
     */
    private static int pcInheritedFieldCount = IsdnNetworkSettings.pcGetManagedFieldCount();

    private static Class pcPCSuperclass;
    static {
        // This superclass reference is handed to PCRegistry so this class's fields are placed
        // after the inherited ones.
        if (IsdnServerNetworkSettings.isdnNetworkSettingsClass != null) {
            pcPCSuperclass = isdnNetworkSettingsClass;
        } else {
            pcPCSuperclass = isdnNetworkSettingsClass = IsdnServerNetworkSettings.classForName("com.elronor.collaboration.transport.IsdnNetworkSettings");
        }
    }

    // Registers the managed fields of this class with OpenJpa
    static {
        // Names, types and flags are parallel arrays in local index order, matching case 0 and
        // case 1 in pcReplaceField, pcProvideField and pcCopyField; reordering one without the
        // others sends values to the wrong field.
        String[] managedFieldNames = new String[] {"jpaVersion", "listenMSN"};
        Class[] managedFieldTypes = new Class[] {Integer.TYPE, (stringClass != null ? stringClass : (stringClass = IsdnServerNetworkSettings.classForName("java.lang.String")))};
        byte[] managedFieldFlags = new byte[] {21, 26};
        PCRegistry.register(isdnServerNetworkSettingsClass != null ? isdnServerNetworkSettingsClass : (isdnServerNetworkSettingsClass = IsdnServerNetworkSettings.classForName("com.elronor.collaboration.transport.IsdnServerNetworkSettings")), managedFieldNames, managedFieldTypes, managedFieldFlags, pcPCSuperclass, "IsdnServerNetworkSettings", new IsdnServerNetworkSettings());
    }

     /**
     * This is a helper method added by OpenJpa
     */
    protected static int pcGetManagedFieldCount() {
        // Total fields managed up to this class, derived from the superclass count in the same way
        // as pcInheritedFieldCount.
        return 2 + IsdnNetworkSettings.pcGetManagedFieldCount();

    }

    protected transient boolean pcVersionInit;

    /**
     * This is a helper method added by OpenJpa
     */
    public void pcReplaceField(int index) {
        // Turns the absolute index into a local one; with 10 inherited fields, 11 becomes 1
        // (listenMSN), while 3 becomes -7 and is passed to the superclass as 3 again.
        index -= pcInheritedFieldCount;
        if (index < 0) {
            super.pcReplaceField(index + pcInheritedFieldCount);
            return;
        }
        switch (index)  {
            case 0:
                // The StateManager supplies the new value under the absolute index, which is
                // rebuilt by adding the offset back.
                this.jpaVersion = pcStateManager.replaceIntField(this, index + pcInheritedFieldCount);
                pcVersionInit = true;
                return;
            case 1:
                this.listenMSN = pcStateManager.replaceStringField(this, index + pcInheritedFieldCount);
                return;
        }
        // Only local indices past this class's last field reach here.
        throw new IllegalArgumentException();
    }

    /**
     * This is a helper method added by OpenJpa
     */
    public void pcReplaceFields(int[] seq) {
        // Indices are handled in array order, each routed as in pcReplaceField.
        for (int i = 0; i < seq.length; i++) {
            pcReplaceField(seq[i]);
        }
    }

    /**
     * This is a helper method added by OpenJpa
     */
    public void pcProvideField(int index) {
        index -= pcInheritedFieldCount;
        if (index < 0)  {
            super.pcProvideField(index + pcInheritedFieldCount);
            return;
        }
        switch (index) {
            case 0:
                // Hands the current value to the StateManager rather than returning it.
                pcStateManager.providedIntField(this, index + pcInheritedFieldCount, this.jpaVersion);
                return;
            case 1:
                pcStateManager.providedStringField(this, index + pcInheritedFieldCount, this.listenMSN);
                return;
        }
        throw new IllegalArgumentException();
    }
    /**
     * This is a helper method added by OpenJpa
     */
    public void pcProvideFields(int[] seq) {
        for (int i = 0; i < seq.length; i++) {
            pcProvideField(seq[i]);
        }
    }

    /**
     * This is a helper method added by OpenJpa
     */
    protected void pcCopyField(IsdnServerNetworkSettings source, int field) {
        // Same offset routing as pcReplaceField, but copies straight from the source object's
        // fields without the StateManager.
        field -= pcInheritedFieldCount;
        if (field < 0)  {
            super.pcCopyField(source, field + pcInheritedFieldCount);
            return;
        }
        switch (field) {
            case 0:
                this.jpaVersion = source.jpaVersion;
                return;
            case 1:
                this.listenMSN = source.listenMSN;
                return;
        }
        throw new IllegalArgumentException();
    }
    /**
     * This is a helper method added by OpenJpa
     */
    public void pcCopyFields(Object oInstance, int[] fields) {
        // Any other type fails this cast with ClassCastException; both instances must then share
        // one StateManager, and it must not be null.
        IsdnServerNetworkSettings instance = (IsdnServerNetworkSettings) oInstance;
        if (instance.pcStateManager != pcStateManager) throw new IllegalArgumentException();
        if (pcStateManager == null) throw new IllegalStateException();

        for (int i = 0; i < fields.length; i++) {
            pcCopyField(instance, fields[i]);
        }
    }

    /**
     * This is a helper method added by OpenJpa
     */
    private static final int pcGetjpaVersion(IsdnServerNetworkSettings instance)
    {
        // Without a StateManager the field is read directly; otherwise accessingField is called
        // first, giving the StateManager the chance to load the field before it is returned.
        if (instance.pcStateManager == null) return instance.jpaVersion;
        instance.pcStateManager.accessingField(0 + pcInheritedFieldCount);
        return instance.jpaVersion;
    }
    /**
     * This is a helper method added by OpenJpa
     */
    private static final void pcSetjpaVersion(IsdnServerNetworkSettings instance, int v)
    {
        if (instance.pcStateManager == null) {
            instance.jpaVersion = v;
            instance.pcVersionInit = true;
            return;
        }
        // When managed, the old value, the new value and the absolute index go to settingIntField,
        // and the field is not assigned here.
        instance.pcStateManager.settingIntField(instance, 0 + pcInheritedFieldCount, instance.jpaVersion, v, 0);
    }
    /**
     * This is a helper method added by OpenJpa
     */
    private static final String pcGetlistenMSN(IsdnServerNetworkSettings instance)
    {
        if (instance.pcStateManager == null) return instance.listenMSN;
        instance.pcStateManager.accessingField(1 + pcInheritedFieldCount);
        return instance.listenMSN;
    }
    /**
     * This is a helper method added by OpenJpa
     */
    private static final void pcSetlistenMSN(IsdnServerNetworkSettings instance, String v)
    {
        if (instance.pcStateManager == null) {
            instance.listenMSN = v;
            return;
        }
        instance.pcStateManager.settingStringField(instance, 1 + pcInheritedFieldCount, instance.listenMSN, v, 0);
    }


    /**
     * This is a helper method added by OpenJpa
     */
    public void readExternal(java.io.ObjectInput in)
            throws java.io.IOException, java.lang.ClassNotFoundException {
        // Reads in the order writeExternal writes: unmanaged data, detached state, StateManager,
        // then jpaId, bandwidthLimitedTo56k, controllers, the nine channel and window ints,
        // jpaVersion and listenMSN.
        pcReadUnmanaged(in);
        this.pcSetDetachedState(in.readObject());
        this.pcReplaceStateManager((StateManager) in.readObject());
        this.jpaId = in.readLong();
        this.bandwidthLimitedTo56k = in.readBoolean();
        this.controllers = (java.util.List) in.readObject();
        if (pcStateManager != null) {
            // Once a StateManager has been restored it is notified of the detached deserialization
            // before the remaining fields are read.
            pcStateManager.proxyDetachedDeserialized(2);
        }
        super.highestIncomingChannel = in.readInt();
        super.highestOutgoingChannel = in.readInt();
        super.highestTwoWayChannel = in.readInt();
        super.layer2WindowSize = in.readInt();
        super.layer3PacketSize = in.readInt();
        super.layer3WindowSize = in.readInt();
        super.lowestIncomingChannel = in.readInt();
        super.lowestOutgoingChannel = in.readInt();
        super.lowestTwoWayChannel = in.readInt();
        this.jpaVersion = in.readInt();
        this.listenMSN = (String) in.readObject();
    }

    /**
     * This is a helper method added by OpenJpa
     */
    protected void pcReadUnmanaged(java.io.ObjectInput in)
            throws java.io.IOException, java.lang.ClassNotFoundException {
        super.pcReadUnmanaged(in);
    }

    /**
     * This is a helper method added by OpenJpa
     */
    public void writeExternal(java.io.ObjectOutput out)
            throws java.io.IOException {
        pcWriteUnmanaged(out);
        // A StateManager that returns true from writeDetached has written the object itself and
        // nothing more follows; with none, the detached state and a null StateManager slot are
        // written so the two readObject calls in readExternal line up.
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(out)) {
                return;
            }
        } else {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        // Superclass fields are written by name, so adding or renaming fields in
        // IsdnNetworkSettings needs matching changes in both stream methods.
        out.writeLong(this.jpaId);
        out.writeBoolean(this.bandwidthLimitedTo56k);
        out.writeObject(this.controllers);
        out.writeInt(super.highestIncomingChannel);
        out.writeInt(super.highestOutgoingChannel);
        out.writeInt(super.highestTwoWayChannel);
        out.writeInt(super.layer2WindowSize);
        out.writeInt(super.layer3PacketSize);
        out.writeInt(super.layer3WindowSize);
        out.writeInt(super.lowestIncomingChannel);
        out.writeInt(super.lowestOutgoingChannel);
        out.writeInt(super.lowestTwoWayChannel);
        out.writeInt(this.jpaVersion);
        out.writeObject(this.listenMSN);
    }

    /**
     * This is a helper method added by OpenJpa
     */
    protected void pcWriteUnmanaged(java.io.ObjectOutput out)
            throws java.io.IOException {
        super.pcWriteUnmanaged(out);
    }

    //----------------------------------------------------------------------------
    //   End of Persistence Capable Implementation Methods
    //----------------------------------------------------------------------------

}
