/*
 * Adds a local NUA and a local port to the inherited X25NetworkSettings, and lets OpenJPA persist
 * and track both. Every public accessor, and equals, hashCode, toString, isComplete and copyInto,
 * goes through the static pcGet/pcSet helpers. These helpers touch the raw field directly when no
 * StateManager is attached, and otherwise notify the state manager first. The state manager
 * reaches fields by absolute index through pcReplaceField, pcProvideField and pcCopyField, passing
 * indices below pcInheritedFieldCount to the superclass. writeExternal and readExternal stream the
 * superclass data and then this class's fields in one fixed order that both sides must share.
 */
package com.elronor.collaboration.transport;

import com.dalrolia.util.StringUtil;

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
 * Mapped with single-table inheritance, so these columns sit in the same table as the other
 * X25NetworkSettings rows.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class X25ServerNetworkSettings 
extends X25NetworkSettings
implements PersistenceCapable, Externalizable
{
    /**
     * Optimistic-lock version stored in JdoVersion; there is a getter but no public setter.
     */
    @Version
    @Column(name="JdoVersion")
    private int jpaVersion;
    
    @Column(name="LocalNUA")
    private String localNUA;
    
    /**
     * Stored as any int, but isComplete accepts only 0 through 65535 (0xffff).
     */
    @Column(name="LocalPort")
    private int localPort;

    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }
    
    /**
     * Reads through pcGetlocalNUA so an attached state manager learns of the access before the
     * value is returned; the setters likewise go through pcSet helpers so changes are tracked.
     */
    public final String getLocalNUA()
    {
        return pcGetlocalNUA(this);
    }
    
    public final void setLocalNUA(String nua)
    {
        pcSetlocalNUA(this, nua);
    }
    
    public final int getLocalPort()
    {
        return pcGetlocalPort(this);
    }
    
    public final void setLocalPort(int port)
    {
        pcSetlocalPort(this, port);
    }
    
    @Override
    public boolean isComplete() {
        // A null, empty or blank NUA fails; port 65536 fails the 0xffff bound, while 0 and 65535
        // pass.
        return super.isComplete() && 
        (StringUtil.isNullEmptyOrBlank(pcGetlocalNUA(this)) == false) &&
        (pcGetlocalPort(this) >= 0 && pcGetlocalPort(this) <= 0xffff);
    }
    
    @Override
    public X25ServerNetworkSettings copy() {
        X25ServerNetworkSettings theCopy = new X25ServerNetworkSettings();
        copyInto(theCopy);
        return theCopy;
    }
    
    @Override
    public void copyInto(Object object) {
        // instanceof also rejects null, so the message tells a null destination apart from an
        // object of the wrong type.
        if (object instanceof X25ServerNetworkSettings == false) {
            throw new IllegalArgumentException("Cannot copy into " +
            ((object == null) ? "null destination"
                : ("object of type " + object.getClass().getCanonicalName())));
        }
        X25ServerNetworkSettings myCopy = (X25ServerNetworkSettings) object;
        // Superclass fields are copied first, then the two local fields; jpaVersion is not copied,
        // so the target keeps its own version.
        super.copyInto(myCopy);

        pcSetlocalNUA(myCopy, pcGetlocalNUA(this));
        pcSetlocalPort(myCopy, pcGetlocalPort(this));
    }
    
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o instanceof X25ServerNetworkSettings == false) {
            return false;
        }

        X25ServerNetworkSettings myData = (X25ServerNetworkSettings) o;

        // Fields are compared through the pc getters so a managed instance is notified first;
        // jpaVersion is left out, so two objects that differ only in version are equal.
        return new EqualsBuilder()
            .appendSuper(super.equals(myData))
            .append(pcGetlocalNUA(this), pcGetlocalNUA(myData))
            .append(pcGetlocalPort(this), pcGetlocalPort(myData))
            .isEquals();
    }

   @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, which keeps the two consistent.
        return new HashCodeBuilder()
                .appendSuper(super.hashCode())
                .append(pcGetlocalNUA(this))
                .append(pcGetlocalPort(this))
                .toHashCode();
    }
    
    @Override
    public String toString()
    {
        ToStringBuilder tsb = new ToStringBuilder(this).appendSuper(super.toString());

        tsb.append("localNUA", pcGetlocalNUA(this)).append("localPort", pcGetlocalPort(this));
        
        return tsb.toString();
    }
    
    // OpenJPA enhancement support

    static Class class$Lcom$elronor$collaboration$transport$X25NetworkSettings;
    static Class class$Ljava$lang$String;
    static Class class$Lcom$elronor$collaboration$transport$X25ServerNetworkSettings;
    /**
     * Positions in these three arrays match the switch cases below (0 jpaVersion, 1 localNUA, 2
     * localPort) and the offsets used by the pc accessors; reordering one without the others sends
     * values to the wrong field.
     */
    private static String[] pcFieldNames = {
        "jpaVersion",
        "localNUA",
        "localPort"
    };
    private static Class[] pcFieldTypes = {
        Integer.TYPE,
        (class$Ljava$lang$String != null)?
        class$Ljava$lang$String:
        (class$Ljava$lang$String = class$(
        "java.lang.String")),
        Integer.TYPE
    };
    private static byte[] pcFieldFlags = {
        21,
        26,
        26
    };
    /**
     * Resolved through class$ and cached in the static Class field so the lookup happens once.
     */
    private static Class pcPCSuperclass = (class$Lcom$elronor$collaboration$transport$X25NetworkSettings != null)?
    class$Lcom$elronor$collaboration$transport$X25NetworkSettings:
    (class$Lcom$elronor$collaboration$transport$X25NetworkSettings = class$(
    "com.elronor.collaboration.transport.X25NetworkSettings"));
    protected transient boolean pcVersionInit;
    /**
     * Count of managed fields declared by the superclasses; this class numbers its fields from
     * here. If the superclass reports 3, jpaVersion is index 3, localNUA is 4 and localPort is 5.
     */
    private static int pcInheritedFieldCount = (X25NetworkSettings.pcGetManagedFieldCount() != 0)?
    X25NetworkSettings.pcGetManagedFieldCount():
    0;

    static {
        // Registers the field metadata and a template instance with PCRegistry when the class
        // loads; the arrays above are declared earlier, so they are already initialized at this
        // point.
        PCRegistry.register((class$Lcom$elronor$collaboration$transport$X25ServerNetworkSettings != null)?
        class$Lcom$elronor$collaboration$transport$X25ServerNetworkSettings:
        (class$Lcom$elronor$collaboration$transport$X25ServerNetworkSettings = class$(
        "com.elronor.collaboration.transport.X25ServerNetworkSettings")),
        pcFieldNames,
        pcFieldTypes,
        pcFieldFlags,
        pcPCSuperclass,
        "X25ServerNetworkSettings",
        new X25ServerNetworkSettings());
    }


    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Turns a missing class into NoClassDefFoundError, so a failed lookup during static
     * initialization surfaces as a linkage error.
     */
    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    @Override
    protected void pcClearFields() {
        // Resets every managed field to its Java default, superclass fields first.
        super.pcClearFields();
        this.jpaVersion = 0;
        this.localNUA = null;
        this.localPort = 0;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager,
    Object objectId, boolean clearFields) {
        X25ServerNetworkSettings instance = new X25ServerNetworkSettings();
        if (clearFields) {
            instance.pcClearFields();
        }
        instance.pcStateManager = stateManager;
        // The identity fields are filled from objectId only after the state manager has been
        // attached.
        instance.pcCopyKeyFieldsFromObjectId(objectId);
        return instance;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager,
    boolean clearFields) {
        X25ServerNetworkSettings instance = new X25ServerNetworkSettings();
        if (clearFields) {
            instance.pcClearFields();
        }
        instance.pcStateManager = stateManager;
        return instance;
    }

    /**
     * Total managed fields down the hierarchy: this class's 3 plus whatever the superclass
     * reports.
     */
    protected static int pcGetManagedFieldCount() {
        return 3 + X25NetworkSettings.pcGetManagedFieldCount();
    }

    @Override
    public void pcReplaceField(int index) {
        // Worked example with 3 inherited fields: index 4 gives i = 1 and replaces localNUA, while
        // index 2 gives i = -1 and is handled by the superclass.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(index);
            return;
        }
        switch (i) {
            case 0:
                this.jpaVersion = this.pcStateManager.replaceIntField(this,
                index);
                // Records that the version has now been loaded through the state manager.
                pcVersionInit = true;
                break;
            case 1:
                this.localNUA = this.pcStateManager.replaceStringField(
                this, index);
                break;
            case 2:
                this.localPort = this.pcStateManager.replaceIntField(this,
                index);
                break;
            default:
                // Any index beyond this class's three fields is rejected.
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcReplaceFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++) {
            pcReplaceField(fieldIndices[i]);
        }
    }

    @Override
    public void pcProvideField(int index) {
        // Uses the same index arithmetic as pcReplaceField, but hands the current value to the
        // state manager instead of taking a new one.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcProvideField(index);
            return;
        }
        switch (i) {
            case 0:
                this.pcStateManager.providedIntField(this, index, this.jpaVersion);
                break;
            case 1:
                this.pcStateManager.providedStringField(this, index,
                this.localNUA);
                break;
            case 2:
                this.pcStateManager.providedIntField(this, index, this.localPort);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcProvideFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++) {
            pcProvideField(fieldIndices[i]);
        }
    }

    protected void pcCopyField(X25ServerNetworkSettings other,
    int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(other, index);
            return;
        }
        switch (i) {
            case 0:
                // Copies the raw field directly, bypassing the pc setters and any change
                // notification.
                this.jpaVersion = other.jpaVersion;
                break;
            case 1:
                this.localNUA = other.localNUA;
                break;
            case 2:
                this.localPort = other.localPort;
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcCopyFields(Object object, int[] fieldIndices) {
        X25ServerNetworkSettings other = (X25ServerNetworkSettings) object;
        // Both instances must share one state manager, and it must be non-null; only then are the
        // fields copied.
        if (other.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndices.length; i++) {
            pcCopyField(other, fieldIndices[i]);
        }
    }

    private static final int pcGetjpaVersion(X25ServerNetworkSettings settings) {
        // With no state manager the field is read with no notification.
        if (settings.pcStateManager == null) {
            return settings.jpaVersion;
        }
        int index = pcInheritedFieldCount + 0;
        settings.pcStateManager.accessingField(index);
        return settings.jpaVersion;
    }

    private static final void pcSetjpaVersion(X25ServerNetworkSettings settings,
    int version) {
        if (settings.pcStateManager == null) {
            settings.jpaVersion = version;
            settings.pcVersionInit = true;
            return;
        }
        // When managed, the state manager receives the old and new values; the field itself is not
        // assigned here.
        settings.pcStateManager.settingIntField(
        settings, pcInheritedFieldCount + 0,
        settings.jpaVersion, version, 0);
    }

    private static final String pcGetlocalNUA(X25ServerNetworkSettings settings) {
        if (settings.pcStateManager == null) {
            return settings.localNUA;
        }
        settings.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return settings.localNUA;
    }

    private static final void pcSetlocalNUA(X25ServerNetworkSettings settings,
    String nua) {
        if (settings.pcStateManager == null) {
            settings.localNUA = nua;
            return;
        }
        // Same pattern as the version setter: the state manager receives the old and new NUA
        // rather than this method writing the field.
        settings.pcStateManager.settingStringField(
        settings, pcInheritedFieldCount + 1,
        settings.localNUA, nua, 0);
    }

    private static final int pcGetlocalPort(X25ServerNetworkSettings settings) {
        if (settings.pcStateManager == null) {
            return settings.localPort;
        }
        int index = pcInheritedFieldCount + 2;
        settings.pcStateManager.accessingField(index);
        return settings.localPort;
    }

    private static final void pcSetlocalPort(X25ServerNetworkSettings settings,
    int port) {
        if (settings.pcStateManager == null) {
            settings.localPort = port;
            return;
        }
        int index = pcInheritedFieldCount + 2;
        settings.pcStateManager.settingIntField(
        settings, index, settings.localPort,
        port, 0);
    }

    @Override
    public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException {
        // Reads must mirror writeExternal in order: unmanaged superclass data, detached state,
        // state manager, inherited id and bricks, packet and window sizes, then this class's three
        // fields.
        pcReadUnmanaged(in);
        this.pcSetDetachedState(in.readObject());
        this.pcReplaceStateManager((StateManager) in.readObject());
        jpaId = in.readLong();
        this.bricks = (List) in.readObject();
        if (this.pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(1);
        }
        this.packetSize = in.readInt();
        this.windowSize = in.readInt();
        this.jpaVersion = in.readInt();
        this.localNUA = (String) in.readObject();
        this.localPort = in.readInt();
    }
    

    @Override
    protected void pcReadUnmanaged(ObjectInput in)
    throws IOException, ClassNotFoundException
    {
        super.pcReadUnmanaged(in);
    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        if (this.pcStateManager != null) {
            // If the state manager writes the detached form itself, nothing more is written here.
            if (this.pcStateManager.writeDetached(out)) {
                return;
            }
        } else {
            // Without a state manager, the detached state and a null state manager are written, so
            // readExternal finds two objects before the id.
            out.writeObject(this.pcGetDetachedState());
            out.writeObject(null);
        }
        out.writeLong(jpaId);
        out.writeObject(this.bricks);
        out.writeInt(this.packetSize);
        out.writeInt(this.windowSize);
        // The order of these three writes is the order readExternal reads them back.
        out.writeInt(this.jpaVersion);
        out.writeObject(this.localNUA);
        out.writeInt(this.localPort);
    }
    
    @Override
    protected void pcWriteUnmanaged(ObjectOutput out)
    throws IOException
    {
        super.pcWriteUnmanaged(out);
    }
    
}
