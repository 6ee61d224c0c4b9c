/*
 * Holds client-side ISDN call settings (numbers, NUAs, X.25 packet and window sizes, call user
 * data) as a JPA entity that extends IsdnNetworkSettings, adding copy, equality, hashing and
 * string output on top of the inherited ones. Every public accessor and value method goes through
 * static pcGet/pcSet helpers. These touch the raw field directly when no OpenJPA state manager is
 * attached, and otherwise report the access or change to that manager. The manager addresses each
 * field by an absolute index, the inherited field count plus its position in pcFieldNames, which
 * pcReplaceField, pcProvideField and pcCopyField map back through matching switches. A static
 * block registers the field metadata with PCRegistry when the class loads, and writeExternal and
 * readExternal stream the inherited fields and then this class's own fields in one shared order.
 */
package com.elronor.collaboration.transport;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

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
 * Single-table inheritance stores this class in the same table as the rest of its hierarchy, so
 * the column names below share that table with the inherited mappings.
 */
@Entity()
@Inheritance (strategy=InheritanceType.SINGLE_TABLE)

public class IsdnClientNetworkSettings extends
        IsdnNetworkSettings implements PersistenceCapable, Externalizable {

    // JPA uses this @Version value for optimistic locking; it is left out of copyInto, equals,
    // hashCode and toString, so a copy keeps its own version and instances differing only in
    // version compare equal.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    @Column(name = "RemoteNumber")
    private String remoteNumber;

    @Column(name = "LocalNumber")
    private String localNumber;

    @Column(name = "RemoteNUA")
    private String remoteNUA;

    @Column(name = "LocalNUA")
    private String localNUA;

    @Column(name = "X25PacketSize")
    private int x25PacketSize;

    @Column(name = "X25WindowSize")
    private int x25WindowSize;

    @Column(name="CallUserData")
    private String callUserData;

    // A public no-argument constructor is required by JPA and by Externalizable, which creates the
    // instance before calling readExternal; copy, pcNewInstance and the static registration also
    // rely on it.
    public IsdnClientNetworkSettings() {
    }

    // Reads through pcGetjpaVersion so an attached state manager is told about the access before
    // the value is returned.
    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    // Creates a fresh instance and fills it through copyInto, so the result carries the inherited
    // settings and the seven own settings but is not given a state manager or the source's version
    // here.
    public IsdnClientNetworkSettings copy() {
        IsdnClientNetworkSettings theCopy = new IsdnClientNetworkSettings();
        copyInto(theCopy);
        return theCopy;
    }

    // Accepts any Object for callers holding a general reference; null and other types both reach
    // the else branch because instanceof is false for them, and the message names the actual class
    // or says null object.
    public void copyInto(Object destination) {
        if (destination instanceof IsdnClientNetworkSettings) {
            copyInto((IsdnClientNetworkSettings) destination);
        } else {
            throw new IllegalArgumentException("Cannot copy object of type " + getClass().getCanonicalName() + " into " + ((destination == null) ? "null object" : ("object of class " + destination.getClass().getCanonicalName())));
        }
    }

    // Copies the inherited fields first through super.copyInto, then each own field using the
    // pcGet/pcSet helpers, so a managed source reports the reads and a managed destination records
    // the writes. Strings are shared by reference, which is harmless because String is immutable.
    protected void copyInto(IsdnClientNetworkSettings destination) {
        if (destination == null) {
            throw new IllegalArgumentException("Cannot copy into null destination");
        }
        super.copyInto(destination);
        pcSetremoteNumber(destination, pcGetremoteNumber(this));
        pcSetlocalNumber(destination, pcGetlocalNumber(this));
        pcSetremoteNUA(destination, pcGetremoteNUA(this));
        pcSetlocalNUA(destination, pcGetlocalNUA(this));
        pcSetx25PacketSize(destination, pcGetx25PacketSize(this));
        pcSetx25WindowSize(destination, pcGetx25WindowSize(this));
        // Uses pcSetcallUserData rather than setCallUserData, so the value is copied exactly as
        // stored, without the upper-casing the public setter applies.
        pcSetcallUserData(destination, pcGetcallUserData(this));
    }

    // Combines super.equals with the seven copied fields, read through the pcGet helpers so a
    // managed instance can load them first. Null fails the instanceof check, while a subclass
    // argument passes it and is compared by value.
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof IsdnClientNetworkSettings)) {
            return false;
        }
        IsdnClientNetworkSettings that = (IsdnClientNetworkSettings) obj;
        return new EqualsBuilder()
                .appendSuper(super.equals(obj))
                .append(pcGetremoteNumber(this), pcGetremoteNumber(that))
                .append(pcGetlocalNumber(this), pcGetlocalNumber(that))
                .append(pcGetremoteNUA(this), pcGetremoteNUA(that))
                .append(pcGetlocalNUA(this), pcGetlocalNUA(that))
                .append(pcGetx25PacketSize(this), pcGetx25PacketSize(that))
                .append(pcGetx25WindowSize(this), pcGetx25WindowSize(that))
                .append(pcGetcallUserData(this), pcGetcallUserData(that))
                .isEquals();
    }

    // Hashes the same fields that equals compares, after super.hashCode, so equal objects give
    // equal hashes; changing any of them while the object is in a hash-based collection moves its
    // bucket.
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .appendSuper(super.hashCode())
                .append(pcGetremoteNumber(this))
                .append(pcGetlocalNumber(this))
                .append(pcGetremoteNUA(this))
                .append(pcGetlocalNUA(this))
                .append(pcGetx25PacketSize(this))
                .append(pcGetx25WindowSize(this))
                .append(pcGetcallUserData(this))
                .toHashCode();
    }

    // Starts with the superclass description and then lists the seven own settings; jpaVersion is
    // not shown.
    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .appendSuper(super.toString())
                .append("remoteNumber",
                pcGetremoteNumber(this))
                .append("localNumber",
                pcGetlocalNumber(this))
                .append("remoteNUA",
                pcGetremoteNUA(this))
                .append("localNUA",
                pcGetlocalNUA(this))
                .append("x25PacketSize",
                pcGetx25PacketSize(this))
                .append("x25WindowSize",
                pcGetx25WindowSize(this))
                .append("callUserData",
                pcGetcallUserData(this))
                .toString();
    }

    // Public accessors are final and delegate to the static helpers, so a subclass cannot skip the
    // state-manager notifications.
    public final String getRemoteNumber() {
        return this.pcGetremoteNumber(this);
    }

    public final void setRemoteNumber(final String remoteNumber) {
        this.pcSetremoteNumber(this, remoteNumber);
    }

    public final String getLocalNumber() {
        return this.pcGetlocalNumber(this);
    }

    public final void setLocalNumber(final String localNumber) {
        this.pcSetlocalNumber(this, localNumber);
    }

    public final String getRemoteNUA() {
        return this.pcGetremoteNUA(this);
    }

    public final void setRemoteNUA(final String remoteNUA) {
        this.pcSetremoteNUA(this, remoteNUA);
    }

    public final String getLocalNUA() {
        return this.pcGetlocalNUA(this);
    }

    public final void setLocalNUA(final String localNUA) {
        this.pcSetlocalNUA(this, localNUA);
    }

    public final int getX25PacketSize() {
        return this.pcGetx25PacketSize(this);
    }

    // No range check is made; any int, including 0 or a negative value, is stored as given, and
    // the same holds for the window size.
    public final void setX25PacketSize(final int x25PacketSize) {
        this.pcSetx25PacketSize(this, x25PacketSize);
    }

    public final int getX25WindowSize() {
        return this.pcGetx25WindowSize(this);
    }

    public final void setX25WindowSize(final int x25WindowSize) {
        this.pcSetx25WindowSize(this, x25WindowSize);
    }

    public final String getCallUserData() {
        return this.pcGetcallUserData(this);
    }

    // Non-null input is upper-cased with the default locale, so "c0ffee" is stored as "C0FFEE";
    // null stays null. Values arriving through copyInto, pcReplaceField or readExternal skip this
    // step.
    public final void setCallUserData(final String callUserData) {
        this.pcSetcallUserData(this, (callUserData == null)?null:callUserData.toUpperCase());
    }

    /*
     * ***************************************************************
     * * BELOW HERE IS ALL OPENJPA CODE *
     */
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // Converts the checked ClassNotFoundException into NoClassDefFoundError, an unchecked Error,
    // so the static field initialisers below can call it without a try block.
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (java.lang.ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Resets the superclass fields first, then every own field to its Java default: null for
    // strings and 0 for ints.
    protected void pcClearFields() {
        super.pcClearFields();
        callUserData = null;
        jpaVersion = 0;
        localNUA = null;
        localNumber = null;
        remoteNUA = null;
        remoteNumber = null;
        x25PacketSize = 0;
        x25WindowSize = 0;
    }

    // The new instance is cleared only when asked, and the manager is attached before
    // pcCopyKeyFieldsFromObjectId receives oid.
    public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object oid, boolean clear) {
        IsdnClientNetworkSettings result = new IsdnClientNetworkSettings();
        if (clear) {
            result.pcClearFields();
        }
        // Assigned after pcClearFields, so clearing runs on an instance that has no manager yet.
        result.pcStateManager = pcStateManager;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    // Same as the overload above, but no object id is applied.
    public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean clear) {
        IsdnClientNetworkSettings result = new IsdnClientNetworkSettings();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = pcStateManager;
        return result;
    }

    // Computed once when the class initialises. With N inherited fields, callUserData has absolute
    // index N and x25WindowSize has N+7.
    private static int pcInheritedFieldCount = IsdnNetworkSettings.pcGetManagedFieldCount();

    static Class<?> isdnNetworkSettingsClass;
    static Class<?> stringClass;

    // The 8 counts the fields declared here, matching the eight entries of pcFieldNames.
    protected static int pcGetManagedFieldCount() {
        return 8 + IsdnNetworkSettings.pcGetManagedFieldCount();
    }

    // Subtracting the inherited count gives the local position; a negative result goes to the
    // superclass, 0 to 7 follow pcFieldNames, and anything higher throws. The manager supplies the
    // value, which is written to the raw field without further notification.
    public void pcReplaceField(int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(index);
            return;
        }
        switch (i) {
        case 0:
            callUserData = pcStateManager.replaceStringField(this, index);
            break;
        case 1:
            jpaVersion = pcStateManager.replaceIntField(this, index);
            // Marks the version as initialised whenever the manager loads it, as pcSetjpaVersion
            // does for an unmanaged instance.
            pcVersionInit = true;
            break;
        case 2:
            localNUA = pcStateManager.replaceStringField(this, index);
            break;
        case 3:
            localNumber = pcStateManager.replaceStringField(this, index);
            break;
        case 4:
            remoteNUA = pcStateManager.replaceStringField(this, index);
            break;
        case 5:
            remoteNumber = pcStateManager.replaceStringField(this, index);
            break;
        case 6:
            x25PacketSize = pcStateManager.replaceIntField(this, index);
            break;
        case 7:
            x25WindowSize = pcStateManager.replaceIntField(this, index);
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    // Replaces each listed index in array order; an empty array does nothing.
    public void pcReplaceFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcReplaceField(fields[i]);
        }
    }

    // Mirrors pcReplaceField: hands the current raw value of the indexed field to the state
    // manager, using the same index mapping.
    public void pcProvideField(int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcProvideField(index);
            return;
        }
        switch (i) {
        case 0:
            pcStateManager.providedStringField(this, index, callUserData);
            break;
        case 1:
            pcStateManager.providedIntField(this, index, jpaVersion);
            break;
        case 2:
            pcStateManager.providedStringField(this, index, localNUA);
            break;
        case 3:
            pcStateManager.providedStringField(this, index, localNumber);
            break;
        case 4:
            pcStateManager.providedStringField(this, index, remoteNUA);
            break;
        case 5:
            pcStateManager.providedStringField(this, index, remoteNumber);
            break;
        case 6:
            pcStateManager.providedIntField(this, index, x25PacketSize);
            break;
        case 7:
            pcStateManager.providedIntField(this, index, x25WindowSize);
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcProvideField(fields[i]);
        }
    }

    // Copies one raw field from another instance without notifying any manager, using the same
    // index mapping; lower indexes go to the superclass.
    protected void pcCopyField(IsdnClientNetworkSettings obj, int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(obj, index);
            return;
        }
        switch (i) {
        case 0:
            callUserData = obj.callUserData;
            break;
        case 1:
            jpaVersion = obj.jpaVersion;
            break;
        case 2:
            localNUA = obj.localNUA;
            break;
        case 3:
            localNumber = obj.localNumber;
            break;
        case 4:
            remoteNUA = obj.remoteNUA;
            break;
        case 5:
            remoteNumber = obj.remoteNumber;
            break;
        case 6:
            x25PacketSize = obj.x25PacketSize;
            break;
        case 7:
            x25WindowSize = obj.x25WindowSize;
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    // The cast throws ClassCastException for another type. Both instances must share one non-null
    // state manager, otherwise IllegalArgumentException or IllegalStateException is thrown before
    // anything is copied.
    public void pcCopyFields(Object obj, int[] fields) {
        IsdnClientNetworkSettings other = (IsdnClientNetworkSettings) obj;
        if (other.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fields.length; i++) {
            pcCopyField(other, fields[i]);
        }
    }

    // Every pcGet helper follows this pattern: with no manager the raw field is returned;
    // otherwise accessingField is called first with the absolute index so the manager can load the
    // value before it is read.
    private static final String pcGetcallUserData(IsdnClientNetworkSettings obj) {
        if (obj.pcStateManager == null) {
            return obj.callUserData;
        }
        int field = pcInheritedFieldCount + 0;
        obj.pcStateManager.accessingField(field);
        return obj.callUserData;
    }

    // Every pcSet helper assigns directly when unmanaged. When managed, it passes the old and new
    // values to the manager instead of assigning, and the manager writes the value back through
    // pcReplaceField.
    private static final void pcSetcallUserData(IsdnClientNetworkSettings obj, String newValue) {
        if (obj.pcStateManager == null) {
            obj.callUserData = newValue;
            return;
        }
        int field = pcInheritedFieldCount + 0;
        obj.pcStateManager.settingStringField(obj, field, obj.callUserData, newValue, 0);
    }

    private static final int pcGetjpaVersion(IsdnClientNetworkSettings obj) {
        if (obj.pcStateManager == null) {
            return obj.jpaVersion;
        }
        int field = pcInheritedFieldCount + 1;
        obj.pcStateManager.accessingField(field);
        return obj.jpaVersion;
    }

    // Unlike the other setters, the unmanaged branch also sets pcVersionInit.
    private static final void pcSetjpaVersion(IsdnClientNetworkSettings obj, int newValue) {
        if (obj.pcStateManager == null) {
            obj.jpaVersion = newValue;
            obj.pcVersionInit = true;
            return;
        }
        int field = pcInheritedFieldCount + 1;
        obj.pcStateManager.settingIntField(obj, field, obj.jpaVersion, newValue, 0);
    }

    private static final String pcGetlocalNUA(IsdnClientNetworkSettings obj) {
        if (obj.pcStateManager == null) {
            return obj.localNUA;
        }
        int field = pcInheritedFieldCount + 2;
        obj.pcStateManager.accessingField(field);
        return obj.localNUA;
    }

    private static final void pcSetlocalNUA(IsdnClientNetworkSettings obj, String newValue) {
        if (obj.pcStateManager == null) {
            obj.localNUA = newValue;
            return;
        }
        int field = pcInheritedFieldCount + 2;
        obj.pcStateManager.settingStringField(obj, field, obj.localNUA, newValue, 0);
    }

    private static final String pcGetlocalNumber(IsdnClientNetworkSettings obj) {
        if (obj.pcStateManager == null) {
            return obj.localNumber;
        }
        int field = pcInheritedFieldCount + 3;
        obj.pcStateManager.accessingField(field);
        return obj.localNumber;
    }

    private static final void pcSetlocalNumber(IsdnClientNetworkSettings obj, String newValue) {
        if (obj.pcStateManager == null) {
            obj.localNumber = newValue;
            return;
        }
        int field = pcInheritedFieldCount + 3;
        obj.pcStateManager.settingStringField(obj, field, obj.localNumber, newValue, 0);
    }

    private static final String pcGetremoteNUA(IsdnClientNetworkSettings obj) {
        if (obj.pcStateManager == null) {
            return obj.remoteNUA;
        }
        int field = pcInheritedFieldCount + 4;
        obj.pcStateManager.accessingField(field);
        return obj.remoteNUA;
    }

    private static final void pcSetremoteNUA(IsdnClientNetworkSettings obj, String newValue) {
        if (obj.pcStateManager == null) {
            obj.remoteNUA = newValue;
            return;
        }
        int field = pcInheritedFieldCount + 4;
        obj.pcStateManager.settingStringField(obj, field, obj.remoteNUA, newValue, 0);
    }

    private static final String pcGetremoteNumber(IsdnClientNetworkSettings obj) {
        if (obj.pcStateManager == null) {
            return obj.remoteNumber;
        }
        int field = pcInheritedFieldCount + 5;
        obj.pcStateManager.accessingField(field);
        return obj.remoteNumber;
    }

    private static final void pcSetremoteNumber(IsdnClientNetworkSettings obj, String newValue) {
        if (obj.pcStateManager == null) {
            obj.remoteNumber = newValue;
            return;
        }
        int field = pcInheritedFieldCount + 5;
        obj.pcStateManager.settingStringField(obj, field, obj.remoteNumber, newValue, 0);
    }

    private static final int pcGetx25PacketSize(IsdnClientNetworkSettings obj) {
        if (obj.pcStateManager == null) {
            return obj.x25PacketSize;
        }
        int field = pcInheritedFieldCount + 6;
        obj.pcStateManager.accessingField(field);
        return obj.x25PacketSize;
    }

    private static final void pcSetx25PacketSize(IsdnClientNetworkSettings obj, int newValue) {
        if (obj.pcStateManager == null) {
            obj.x25PacketSize = newValue;
            return;
        }
        int field = pcInheritedFieldCount + 6;
        obj.pcStateManager.settingIntField(obj, field, obj.x25PacketSize, newValue, 0);
    }

    private static final int pcGetx25WindowSize(IsdnClientNetworkSettings obj) {
        if (obj.pcStateManager == null) {
            return obj.x25WindowSize;
        }
        int field = pcInheritedFieldCount + 7;
        obj.pcStateManager.accessingField(field);
        return obj.x25WindowSize;
    }

    private static final void pcSetx25WindowSize(IsdnClientNetworkSettings obj, int newValue) {
        if (obj.pcStateManager == null) {
            obj.x25WindowSize = newValue;
            return;
        }
        int field = pcInheritedFieldCount + 7;
        obj.pcStateManager.settingIntField(obj, field, obj.x25WindowSize, newValue, 0);
    }

    // Caches this class's Class object, filled lazily by the static block.
    static Class<?> isdnClientNetworkSettingsClass;

    // Names are alphabetical, not in declaration order, and each position is the local offset used
    // by every switch and pcGet/pcSet helper, so reordering requires changing all of them
    // together.
    private static String[] pcFieldNames = { "callUserData", "jpaVersion", "localNUA", "localNumber", "remoteNUA", "remoteNumber", "x25PacketSize", "x25WindowSize",
    };

    // Parallel to pcFieldNames. stringClass starts as null, so the first entry loads it and later
    // entries reuse the cached value.
    private static Class[] pcFieldTypes = { (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")), int.class, (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")),
            (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")), (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")),
            (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")), int.class, int.class, };

    // One flag byte per field, in the same order as pcFieldNames, passed unchanged to the
    // registry.
    private static byte[] pcFieldFlags = { 26, 21, 26, 26, 26, 26, 26, 26, };

    // Names the persistent superclass for registration, caching its Class object in
    // isdnNetworkSettingsClass.
    private static Class pcPCSuperclass = isdnNetworkSettingsClass != null ? isdnNetworkSettingsClass : (isdnNetworkSettingsClass = classForName("com.elronor.collaboration.transport.IsdnNetworkSettings"));

    // Transient keeps it out of default Java serialization, and writeExternal does not write it
    // either, so a deserialised instance starts with false.
    protected transient boolean pcVersionInit;

    static {
        // Static initialisation follows textual order, so the name, type and flag arrays above are
        // already filled when this runs. The new instance is handed to the registry alongside the
        // metadata.
        PCRegistry.register(isdnClientNetworkSettingsClass != null ? isdnClientNetworkSettingsClass : (isdnClientNetworkSettingsClass = classForName("com.elronor.collaboration.transport.IsdnClientNetworkSettings")), pcFieldNames,
                pcFieldTypes, pcFieldFlags, pcPCSuperclass, "IsdnClientNetworkSettings", new IsdnClientNetworkSettings());
    }

    // Reads in the order writeExternal writes: superclass unmanaged data, detached state, state
    // manager, the inherited fields, then this class's fields alphabetically. Values go straight
    // into raw fields, so callUserData is not upper-cased here.
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        // When the writer had no manager, this is the null it wrote as a placeholder, leaving the
        // instance unmanaged.
        pcReplaceStateManager((StateManager) in.readObject());
        jpaId = in.readLong();
        bandwidthLimitedTo56k = in.readBoolean();
        controllers = (List) in.readObject();
        // Only a manager restored from the stream is notified, and only after the controllers list
        // has been read.
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(2);
        }
        highestIncomingChannel = in.readInt();
        highestOutgoingChannel = in.readInt();
        highestTwoWayChannel = in.readInt();
        layer2WindowSize = in.readInt();
        layer3PacketSize = in.readInt();
        layer3WindowSize = in.readInt();
        lowestIncomingChannel = in.readInt();
        lowestOutgoingChannel = in.readInt();
        lowestTwoWayChannel = in.readInt();
        callUserData = (String) in.readObject();
        jpaVersion = in.readInt();
        localNUA = (String) in.readObject();
        localNumber = (String) in.readObject();
        remoteNUA = (String) in.readObject();
        remoteNumber = (String) in.readObject();
        x25PacketSize = in.readInt();
        x25WindowSize = in.readInt();
    }

    // Adds nothing and delegates to the superclass; it is the first step of readExternal.
    @Override
    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(in);
    }

    // Writes superclass unmanaged data first, then either lets the manager write a detached form
    // or writes the fields itself.
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        if (pcStateManager != null) {
            // If the manager writes the detached form and returns true, this method writes nothing
            // further.
            if (pcStateManager.writeDetached(out)) {
                return;
            }
        } else {
            // Without a manager, the detached state and a null fill the two object slots that
            // readExternal passes to pcSetDetachedState and pcReplaceStateManager.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        // The order below must match readExternal exactly; changing one without the other
        // misaligns every later read.
        out.writeLong(jpaId);
        out.writeBoolean(bandwidthLimitedTo56k);
        out.writeObject(controllers);
        out.writeInt(highestIncomingChannel);
        out.writeInt(highestOutgoingChannel);
        out.writeInt(highestTwoWayChannel);
        out.writeInt(layer2WindowSize);
        out.writeInt(layer3PacketSize);
        out.writeInt(layer3WindowSize);
        out.writeInt(lowestIncomingChannel);
        out.writeInt(lowestOutgoingChannel);
        out.writeInt(lowestTwoWayChannel);
        out.writeObject(callUserData);
        out.writeInt(jpaVersion);
        out.writeObject(localNUA);
        out.writeObject(localNumber);
        out.writeObject(remoteNUA);
        out.writeObject(remoteNumber);
        out.writeInt(x25PacketSize);
        out.writeInt(x25WindowSize);
    }

    // Adds nothing and delegates to the superclass; it is the first step of writeExternal.
    @Override
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
        super.pcWriteUnmanaged(out);
    }
}
