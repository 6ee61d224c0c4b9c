/*
 * Defines the abstract persistent settings for an X.400 subsystem exchange point. These settings
 * are a host and port, an alias name, a flag for matching a subset of an OR address, an owned
 * X400Address, and an optional P7 message store with its on/off flag. Every public getter and
 * setter goes through a static pcGet/pcSet accessor. When an OpenJPA StateManager is attached, the
 * accessor reports the read or write to it, so fields can be loaded lazily and changes tracked.
 * With no manager, the accessor touches the field directly. The seven own fields have local
 * indexes 0 to 6, in alphabetical order, added to the superclass's managed-field count. That order
 * is shared by the registry arrays, the replace/provide/copy switches and the Externalizable read
 * and write sequences.
 */
package com.elronor.collaboration.transport.x400;

import com.dalrolia.dmznode.DmzZone;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties;
import com.elronor.collaboration.transport.subsystem.SubsystemExchangePoint;
import com.elronor.collaboration.transport.subsystem.SubsystemSettings;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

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
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.util.UserException;

/**
 * Joined inheritance: each row in X400SubsystemExchangePoints shares its OID key with the parent
 * table's row, and concrete subclasses add their own joined tables.
 */
@Entity
@Table(name = "X400SubsystemExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class X400SubsystemExchangePoint
        extends SubsystemExchangePoint
        implements PersistenceCapable, Externalizable {
    /**
     * Holds the same text as the persistent field name and its pcFieldNames entry.
     */
    public static final String ALIAS_NAME = "aliasName";

    @Column(name = "Host")
    String  host;
    /**
     * Primitive, so an unset port reads as 0 rather than null.
     */
    @Column(name = "Port")
    int     port;
    @Column(name = "AliasName")
    String  aliasName;
    @Column(name = "MatchORAddressSubset")
    boolean matchOrAddressSubset = false;

    /**
     * Persisting or removing the exchange point cascades to its address. The join column is not
     * nullable, so an address must be set before the row is flushed. Because the relation is
     * marked dependent, OpenJPA also deletes an address that is no longer referenced.
     */
    @OneToOne(
            cascade  = {CascadeType.PERSIST, CascadeType.REMOVE},
            fetch    = FetchType.LAZY)
    @JoinColumn(name = "X400AddressOID", nullable = false)
    @Dependent(true)
    X400Address              x400Address;
    @Column(name = "IsExchangeThroughtMSP7")
    boolean                  isExchangeThroughtMSP7 = false;

    /**
     * Only persist cascades here, so removing the exchange point leaves the message store row in
     * place. The join column may be null when no store is configured.
     */
    @OneToOne(
            cascade = CascadeType.PERSIST,
            fetch   = FetchType.LAZY)
    @JoinColumn(name = "MessageStoreP7OID")
    MessageStoreP7           messageStoreP7;

    public X400SubsystemExchangePoint() {
    }

    /**
     * Each concrete subclass supplies how a remote host and port are applied.
     */
    public abstract void setRemoteUrl(String remoteHost, int remotePort);

    @Override
    public boolean isComplete() {
        // Settings count as complete when they are absent or report themselves complete, and the
        // inherited checks must also pass. For example, null settings with a complete parent give
        // true, while present but incomplete settings give false whatever the parent says.
        return ((pcGetsubsystemSettings(this) == null) || (pcGetsubsystemSettings(this).isComplete())) && super.isComplete();
    }

    @Override
    public X400SubsystemSettings getSubsystemSettings() {
        // Narrows the inherited return type, so the stored settings object must be an
        // X400SubsystemSettings or this cast throws ClassCastException.
        return (X400SubsystemSettings)pcGetsubsystemSettings(this);
    }

    public void setSubsystemSettings(X400SubsystemSettings subsystemSettings) {
        // The value is stored first and then recorded as a change under the settings' name. A
        // non-null argument is required, because getName is called on it.
        pcSetsubsystemSettings(this, subsystemSettings);
        addChange("SetsubsystemSettings", subsystemSettings.getName());
    }

    @Override
    public void accept(ExchangePointVisitor visitor) throws VisitException {
        // Double dispatch: the visitor's X.400-specific method receives this instance.
        visitor.visitX400SubsystemExchangePoint(this);
    }

    @Override
    public boolean supportsSignature() {
        // This exchange point type never reports signature support.
        return false;
    }

    @Override
    public void copyInto(Object o) {
        // A null target is ignored and nothing is copied. Otherwise the inherited state is copied
        // first, before this class's fields.
        if (o == null) {
            return;
        }
        super.copyInto(o);

        // The target must be an X400SubsystemExchangePoint; any other type fails this cast after
        // the superclass copy has already run.
        X400SubsystemExchangePoint theCopy = (X400SubsystemExchangePoint)o;
        // Scalars are written through the target's setters, so a managed target's state manager
        // records each change.
        pcSethost(theCopy, pcGethost(this));
        pcSetport(theCopy, pcGetport(this));
        pcSetaliasName(theCopy, pcGetaliasName(this));
        pcSetmatchOrAddressSubset(theCopy, pcGetmatchOrAddressSubset(this));
        pcSetisExchangeThroughtMSP7(theCopy, pcGetisExchangeThroughtMSP7(this));

        // Related objects are duplicated through their own copy() so the two points do not share
        // them. When the source value is null, the target keeps whatever it already held rather
        // than being cleared.
        if (pcGetsubsystemSettings(this) != null) {
            pcSetsubsystemSettings(theCopy, ((X400SubsystemSettings)pcGetsubsystemSettings(this).copy()));
        }
        if (pcGetx400Address(this) != null) {
            pcSetx400Address(theCopy, ((X400Address)pcGetx400Address(this).copy()));
        }
        if (pcGetmessageStoreP7(this) != null) {
            pcSetmessageStoreP7(theCopy, ((MessageStoreP7)pcGetmessageStoreP7(this).copy()));
        }
    }

    /**
     * Like every accessor below, this reads through the state-manager hook, so a managed instance
     * can load the field on first access.
     */
    public String getHost() {
        return this.pcGethost(this);
    }

    public void setHost(String host) {
        this.pcSethost(this, host);
    }

    public int getPort() {
        return this.pcGetport(this);
    }

    public void setPort(int port) {
        this.pcSetport(this, port);
    }

    public X400Address getX400Address() {
        return this.pcGetx400Address(this);
    }

    public boolean isExchangeThroughtMSP7() {
        return this.pcGetisExchangeThroughtMSP7(this);
    }

    public MessageStoreP7 getMessageStoreP7() {
        return this.pcGetmessageStoreP7(this);
    }

    public String getAliasName() {
        return this.pcGetaliasName(this);
    }

    public boolean isMatchOrAddressSubset() {
        return this.pcGetmatchOrAddressSubset(this);
    }

    public void setMatchOrAddressSubset(boolean matchOrAddressSubset) {
        this.pcSetmatchOrAddressSubset(this, matchOrAddressSubset);
    }

    /**
     * Because the address is a dependent relation, a replaced address becomes an orphan that
     * OpenJPA deletes when changes are flushed.
     */
    public void setX400Address(X400Address x400Address) {
        this.pcSetx400Address(this, x400Address);
    }

    public void setExchangeThroughtMSP7(boolean exchangeThroughtMSP7) {
        this.pcSetisExchangeThroughtMSP7(this, exchangeThroughtMSP7);
    }

    /**
     * With no remove cascade on this relation, a replaced message store is left in the database.
     */
    public void setMessageStoreP7(MessageStoreP7 messageStoreP7) {
        this.pcSetmessageStoreP7(this, messageStoreP7);
    }

    public void setAliasName(String aliasName) {
        this.pcSetaliasName(this, aliasName);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof X400SubsystemExchangePoint)) return false;
        // Inherited equality must hold before any X.400 field is compared.
        if (!super.equals(o)) { return false; }

        final X400SubsystemExchangePoint that =
                (X400SubsystemExchangePoint)o;

        // Each read goes through a pc accessor, so comparing managed instances can load lazy
        // fields, including the two related objects.
        if (this.pcGetisExchangeThroughtMSP7(this) != that.pcGetisExchangeThroughtMSP7(that)) return false;
        if (this.pcGetmatchOrAddressSubset(this) != that.pcGetmatchOrAddressSubset(that)) return false;
        // Null-safe comparison: two nulls are equal, while null against non-null is unequal in
        // either direction.
        if (this.pcGetaliasName(this) != null ? !this.pcGetaliasName(this).equals(that.pcGetaliasName(that)) : that.pcGetaliasName(that) != null) {
            return false;
        }
        if (this.pcGethost(this) != null ? !this.pcGethost(this).equals(that.pcGethost(that)) : that.pcGethost(that) != null) return false;
        if (this.pcGetport(this) != that.pcGetport(that)) return false;
        // Related objects are compared with their own equals, not by identity.
        if (this.pcGetmessageStoreP7(this) != null ? !this.pcGetmessageStoreP7(this).equals(that.pcGetmessageStoreP7(that)) : that.pcGetmessageStoreP7(that) != null) {
            return false;
        }
        if (this.pcGetx400Address(this) != null ? !this.pcGetx400Address(this).equals(that.pcGetx400Address(that)) : that.pcGetx400Address(that) != null) {
            return false;
        }

        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */

    @Override
    public int hashCode() {
        // Starts from the inherited hash and folds in the same seven fields that equals compares,
        // multiplying by 31 at each step. For example, a parent hash of 1, a null host and port
        // 102 give 31 after the host step and 961 + 102 = 1063 after the port step. Booleans add 1
        // or 0.
        int result = super.hashCode();
        result = (31 * result) + (this.pcGethost(this) != null ? this.pcGethost(this).hashCode() : 0);
        result = (31 * result) + this.pcGetport(this);
        result = (31 * result) + (this.pcGetaliasName(this) != null ? this.pcGetaliasName(this).hashCode() : 0);
        result = (31 * result) + (this.pcGetmatchOrAddressSubset(this) ? 1 : 0);
        result = (31 * result) + (this.pcGetx400Address(this) != null ? this.pcGetx400Address(this).hashCode() : 0);
        result = (31 * result) + (this.pcGetisExchangeThroughtMSP7(this) ? 1 : 0);
        result = (31 * result) + (this.pcGetmessageStoreP7(this) != null ? this.pcGetmessageStoreP7(this).hashCode() : 0);
        return result;
    }

    // ---------------------------------------------------------------------
    // PersistenceCapable Implementation
    // ---------------------------------------------------------------------

    private static int pcInheritedFieldCount = SubsystemExchangePoint.pcGetManagedFieldCount();

    /**
     * Class references are cached here and filled on first use by loadClass in the static
     * initializers below.
     */
    static Class                 subsystemExchangePointClass;
    static Class                 stringClass;
    static Class                 messageStoreP7Class;
    static Class                 x400AddressClass;
    static Class                 x400SubsystemExchangePointClass;

    /**
     * The position in this array is the local index used by every switch and accessor here. This
     * array, pcFieldTypes and pcFieldFlags must stay parallel, with seven entries each.
     */
    private static String[] pcFieldNames = {
        "aliasName", "host", "isExchangeThroughtMSP7", "matchOrAddressSubset", "messageStoreP7", "port", "x400Address"
    };

    /**
     * Types follow the name order: two Strings, two primitive booleans, MessageStoreP7, a
     * primitive int and X400Address.
     */
    private static Class[] pcFieldTypes = {
        (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))), Boolean.TYPE, Boolean.TYPE, (messageStoreP7Class != null ? messageStoreP7Class : (messageStoreP7Class = loadClass("com.elronor.collaboration.transport.x400.MessageStoreP7"))), Integer.TYPE, (x400AddressClass != null ? x400AddressClass : (x400AddressClass = loadClass("com.elronor.collaboration.transport.x400.X400Address")))
    };

    /**
     * One entry per field, in the same order as pcFieldNames.
     */
    private static byte[] pcFieldFlags = {
        26, 26, 26, 26, 21, 26, 21
    };
    /**
     * Given to the registry so the inherited managed fields are resolved from the parent class.
     */
    private static Class pcPCSuperclass = subsystemExchangePointClass != null ? subsystemExchangePointClass : (subsystemExchangePointClass = loadClass("com.elronor.collaboration.transport.subsystem.SubsystemExchangePoint"));
    protected transient boolean  pcVersionInit;

    static {
        // Runs once, at class initialization, before any instance exists. It registers this
        // class's field metadata under the alias X400SubsystemExchangePoint.
        PCRegistry.register((x400SubsystemExchangePointClass != null ? x400SubsystemExchangePointClass : (x400SubsystemExchangePointClass = loadClass("com.elronor.collaboration.transport.x400.X400SubsystemExchangePoint"))), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "X400SubsystemExchangePoint", null);
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, an Error. Static field
     * initializers cannot throw checked exceptions, so a missing class surfaces as a
     * class-initialization failure instead.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(
                            e.getMessage());
        }
    }

    /**
     * Clears the parent's fields first, then resets this class's seven fields to Java defaults:
     * null, false or 0.
     */
    protected void pcClearFields() {
        super.pcClearFields();
        this.aliasName = null;
        this.host = null;
        this.isExchangeThroughtMSP7 = false;
        this.matchOrAddressSubset = false;
        this.messageStoreP7 = null;
        this.port = 0;
        this.x400Address = null;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        // The class is abstract and cannot create an instance itself, so both factory variants
        // throw. Concrete subclasses have to provide instantiation.
        throw new UserException();
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        throw new UserException();
    }

    protected static int pcGetManagedFieldCount() {
        // Seven own fields are added to the parent's count. This number must equal the length of
        // pcFieldNames, and subclasses number their own fields from it.
        return 7 + SubsystemExchangePoint.pcGetManagedFieldCount();
    }

    public void pcReplaceField(int index) {
        // Converts the absolute index to a local one, and a negative result means the field
        // belongs to the parent, which handles it. For example, with 40 inherited fields, index 45
        // gives local 5, which is port.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(index);
            return;
        }
        // The state manager supplies the new value for each field; object fields are cast back to
        // their declared type.
        switch (i) {
            case 0:
                this.aliasName = pcStateManager.replaceStringField(this, index);
                return;
            case 1:
                this.host = pcStateManager.replaceStringField(this, index);
                return;
            case 2:
                this.isExchangeThroughtMSP7 = pcStateManager.replaceBooleanField(this, index);
                return;
            case 3:
                this.matchOrAddressSubset = pcStateManager.replaceBooleanField(this, index);
                return;
            case 4:
                this.messageStoreP7 = ((MessageStoreP7)pcStateManager.replaceObjectField(this, index));
                return;
            case 5:
                this.port = pcStateManager.replaceIntField(this, index);
                return;
            case 6:
                this.x400Address = ((X400Address)pcStateManager.replaceObjectField(this, index));
                return;
        }
        // Any index above the seven local slots is rejected.
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] fieldNumbers) {
        for (int i = 0; i < fieldNumbers.length; i++)
            pcReplaceField(fieldNumbers[i]);
    }

    /**
     * The inverse of pcReplaceField: it hands the raw field value to the state manager without
     * going through pcGet, so no further access notification is raised.
     */
    public void pcProvideField(int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcProvideField(index);
            return;
        }
        switch (i) {
            case 0:
                pcStateManager.providedStringField(this, index, this.aliasName);
                return;
            case 1:
                pcStateManager.providedStringField(this, index, this.host);
                return;
            case 2:
                pcStateManager.providedBooleanField(this, index, this.isExchangeThroughtMSP7);
                return;
            case 3:
                pcStateManager.providedBooleanField(this, index, this.matchOrAddressSubset);
                return;
            case 4:
                pcStateManager.providedObjectField(this, index, this.messageStoreP7);
                return;
            case 5:
                pcStateManager.providedIntField(this, index, this.port);
                return;
            case 6:
                pcStateManager.providedObjectField(this, index, this.x400Address);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] fieldNumbers) {
        for (int i = 0; i < fieldNumbers.length; i++)
            pcProvideField(fieldNumbers[i]);
    }

    /**
     * Copies raw references, not duplicates, so object fields end up shared. This differs from
     * copyInto, which calls copy() on each related object.
     */
    protected void pcCopyField(X400SubsystemExchangePoint obj, int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(obj, index);
            return;
        }
        switch (i) {
            case 0:
                this.aliasName = obj.aliasName;
                return;
            case 1:
                this.host = obj.host;
                return;
            case 2:
                this.isExchangeThroughtMSP7 = obj.isExchangeThroughtMSP7;
                return;
            case 3:
                this.matchOrAddressSubset = obj.matchOrAddressSubset;
                return;
            case 4:
                this.messageStoreP7 = obj.messageStoreP7;
                return;
            case 5:
                this.port = obj.port;
                return;
            case 6:
                this.x400Address = obj.x400Address;
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object obj, int[] fieldNumbers) {
        X400SubsystemExchangePoint other = (X400SubsystemExchangePoint)obj;
        // Both instances must be attached to the same non-null state manager. Otherwise an
        // exception is thrown before any field is copied.
        if (other.pcStateManager != pcStateManager) throw new IllegalArgumentException();
        if (pcStateManager == null) throw new IllegalStateException();
        for (int i = 0; i < fieldNumbers.length; i++)
            pcCopyField(other, fieldNumbers[i]);
    }

    /**
     * With no state manager, for example on a new or plain instance, the field is returned
     * directly. When managed, accessingField is called first so an unloaded field can be fetched
     * before it is read.
     */
    private static final String pcGetaliasName(X400SubsystemExchangePoint instance) {
        if (instance.pcStateManager == null) {
            return instance.aliasName;
        }
        int i = pcInheritedFieldCount + 0;
        instance.pcStateManager.accessingField(i);
        return instance.aliasName;
    }

    /**
     * When managed, the setter does not assign the field itself. It passes the absolute index and
     * the old and new values to the state manager, which writes the field back and records the
     * change.
     */
    private static final void pcSetaliasName(X400SubsystemExchangePoint instance, String value) {
        if (instance.pcStateManager == null) {
            instance.aliasName = value;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 0, instance.aliasName, value, 0);
    }

    private static final String pcGethost(X400SubsystemExchangePoint instance) {
        if (instance.pcStateManager == null) {
            return instance.host;
        }
        int i = pcInheritedFieldCount + 1;
        instance.pcStateManager.accessingField(i);
        return instance.host;
    }

    private static final void pcSethost(X400SubsystemExchangePoint instance, String value) {
        if (instance.pcStateManager == null) {
            instance.host = value;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 1, instance.host, value, 0);
    }

    /**
     * Same pattern as the aliasName accessors, using local index 2.
     */
    private static final boolean pcGetisExchangeThroughtMSP7(X400SubsystemExchangePoint instance) {
        if (instance.pcStateManager == null) {
            return instance.isExchangeThroughtMSP7;
        }
        int i = pcInheritedFieldCount + 2;
        instance.pcStateManager.accessingField(i);
        return instance.isExchangeThroughtMSP7;
    }

    private static final void pcSetisExchangeThroughtMSP7(X400SubsystemExchangePoint instance, boolean value) {
        if (instance.pcStateManager == null) {
            instance.isExchangeThroughtMSP7 = value;
            return;
        }
        instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 2, instance.isExchangeThroughtMSP7, value, 0);
    }

    private static final boolean pcGetmatchOrAddressSubset(X400SubsystemExchangePoint instance) {
        if (instance.pcStateManager == null) {
            return instance.matchOrAddressSubset;
        }
        int i = pcInheritedFieldCount + 3;
        instance.pcStateManager.accessingField(i);
        return instance.matchOrAddressSubset;
    }

    private static final void pcSetmatchOrAddressSubset(X400SubsystemExchangePoint instance, boolean value) {
        if (instance.pcStateManager == null) {
            instance.matchOrAddressSubset = value;
            return;
        }
        instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 3, instance.matchOrAddressSubset, value, 0);
    }

    /**
     * Object-typed fields report writes through settingObjectField; the index is local 4.
     */
    private static final MessageStoreP7 pcGetmessageStoreP7(X400SubsystemExchangePoint instance) {
        if (instance.pcStateManager == null) {
            return instance.messageStoreP7;
        }
        int i = pcInheritedFieldCount + 4;
        instance.pcStateManager.accessingField(i);
        return instance.messageStoreP7;
    }

    private static final void pcSetmessageStoreP7(X400SubsystemExchangePoint instance, MessageStoreP7 value) {
        if (instance.pcStateManager == null) {
            instance.messageStoreP7 = value;
            return;
        }
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 4, instance.messageStoreP7, value, 0);
    }

    /**
     * The int field uses the int-specific manager calls, at local index 5.
     */
    private static final int pcGetport(X400SubsystemExchangePoint instance) {
        if (instance.pcStateManager == null) {
            return instance.port;
        }
        int i = pcInheritedFieldCount + 5;
        instance.pcStateManager.accessingField(i);
        return instance.port;
    }

    private static final void pcSetport(X400SubsystemExchangePoint instance, int value) {
        if (instance.pcStateManager == null) {
            instance.port = value;
            return;
        }
        instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 5, instance.port, value, 0);
    }

    /**
     * Local index 6. With a manager attached, reading the lazy address can trigger its load.
     */
    private static final X400Address pcGetx400Address(X400SubsystemExchangePoint instance) {
        if (instance.pcStateManager == null) {
            return instance.x400Address;
        }
        int i = pcInheritedFieldCount + 6;
        instance.pcStateManager.accessingField(i);
        return instance.x400Address;
    }

    private static final void pcSetx400Address(X400SubsystemExchangePoint instance, X400Address value) {
        if (instance.pcStateManager == null) {
            instance.x400Address = value;
            return;
        }
        instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 6, instance.x400Address, value, 0);
    }

    /**
     * The read order must mirror writeExternal exactly: unmanaged data first, then the detached
     * state and the state manager, then the inherited fields, then this class's seven fields.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        pcReadUnmanaged(in);
        // These two objects match either the manager's own detached output or the detached state
        // and null placeholder written when no manager is attached.
        this.pcSetDetachedState(in.readObject());
        this.pcReplaceStateManager((StateManager)in.readObject());
        this.className = (String)in.readObject();
        this.consumptionProps = (ConsumptionProperties)in.readObject();
        this.dmzZone = (DmzZone)in.readObject();
        this.doBackup = in.readBoolean();
        this.documentService = (DocumentService)in.readObject();
        this.enabled = in.readBoolean();
        this.fingerprint = in.readInt();
        this.friendlyName = (String)in.readObject();
        this.friendlyUrl = (String)in.readObject();
        this.holdMessagesForPickup = in.readBoolean();
        this.inlinePostProcessors = (InlineProcessorList)in.readObject();
        this.inlineProcessors = (InlineProcessorList)in.readObject();
        this.integration = in.readBoolean();
        this.isSequenced = in.readBoolean();
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.maxConcurrentConnections = in.readInt();
        this.maxConsumableFileSize = in.readLong();
        this.maxMessagesPerConnection = in.readInt();
        this.metadataTemplateConsumption = ((MetadataTemplateConsumptionProperties)in.readObject());
        this.notifyListeners = in.readBoolean();
        this.owningProtocol = (BusinessProtocol)in.readObject();
        this.party = (Party)in.readObject();
        this.postProcessingScript = (String)in.readObject();
        this.privateExchangePoint = (ExchangePoint)in.readObject();
        this.remoteUrl = (String)in.readObject();
        this.restrictConsumableFileSize = in.readBoolean();
        this.retries = in.readInt();
        this.schedule = (List)in.readObject();
        // Right after the schedule list is read, an attached state manager is asked to handle that
        // detached, deserialized field.
        if (this.pcStateManager != null) {
            this.pcStateManager.proxyDetachedDeserialized(28);
        }
        this.security = (ExchangePointSecurity)in.readObject();
        this.sequenceTimeout = in.readLong();
        this.url = (String)in.readObject();
        this.useCommunityMessageDelivery = in.readBoolean();
        // Subsystem settings come last among the inherited fields, followed by this class's own
        // fields in pcFieldNames order.
        this.subsystemSettings = (SubsystemSettings)in.readObject();
        this.aliasName = (String)in.readObject();
        this.host = (String)in.readObject();
        this.isExchangeThroughtMSP7 = in.readBoolean();
        this.matchOrAddressSubset = in.readBoolean();
        this.messageStoreP7 = (MessageStoreP7)in.readObject();
        this.port = in.readInt();
        this.x400Address = (X400Address)in.readObject();
    }

    /**
     * Hook for data outside managed fields; this class adds none and only defers to its parent.
     */
    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(in);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        // If an attached state manager reports that it wrote the detached form itself, nothing
        // else is written.
        if (this.pcStateManager != null) {
            if (this.pcStateManager.writeDetached(out)) return;
        } else {
            // With no manager, the detached state and a null placeholder keep the stream aligned
            // with the two readObject calls in readExternal.
            out.writeObject(this.pcGetDetachedState());
            out.writeObject(null);
        }
        // From here on, each value must stay in the same order and use the same primitive or
        // object form that readExternal expects.
        out.writeObject(this.className);
        out.writeObject(this.consumptionProps);
        out.writeObject(this.dmzZone);
        out.writeBoolean(this.doBackup);
        out.writeObject(this.documentService);
        out.writeBoolean(this.enabled);
        out.writeInt(this.fingerprint);
        out.writeObject(this.friendlyName);
        out.writeObject(this.friendlyUrl);
        out.writeBoolean(this.holdMessagesForPickup);
        out.writeObject(this.inlinePostProcessors);
        out.writeObject(this.inlineProcessors);
        out.writeBoolean(this.integration);
        out.writeBoolean(this.isSequenced);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeInt(this.maxConcurrentConnections);
        out.writeLong(this.maxConsumableFileSize);
        out.writeInt(this.maxMessagesPerConnection);
        out.writeObject(this.metadataTemplateConsumption);
        out.writeBoolean(this.notifyListeners);
        out.writeObject(this.owningProtocol);
        out.writeObject(this.party);
        out.writeObject(this.postProcessingScript);
        out.writeObject(this.privateExchangePoint);
        out.writeObject(this.remoteUrl);
        out.writeBoolean(this.restrictConsumableFileSize);
        out.writeInt(this.retries);
        out.writeObject(this.schedule);
        out.writeObject(this.security);
        out.writeLong(this.sequenceTimeout);
        out.writeObject(this.url);
        out.writeBoolean(this.useCommunityMessageDelivery);
        // This class's own fields follow in alphabetical order, matching the read sequence.
        out.writeObject(this.subsystemSettings);
        out.writeObject(this.aliasName);
        out.writeObject(this.host);
        out.writeBoolean(this.isExchangeThroughtMSP7);
        out.writeBoolean(this.matchOrAddressSubset);
        out.writeObject(this.messageStoreP7);
        out.writeInt(this.port);
        out.writeObject(this.x400Address);
    }

    /**
     * Mirrors pcReadUnmanaged: no unmanaged data here beyond the parent's.
     */
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
        super.pcWriteUnmanaged(out);
    }
}
