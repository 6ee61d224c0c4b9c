/*
 * Defines an AS2 protocol entity that OpenJPA stores in the single table it shares with its Ediint
 * parent. It adds a synchronous flag and a disposition notification URL, and it limits exchange
 * points to five HTTP-family transport types. Public getters and setters go through private static
 * pc accessors. These touch the field directly when no state manager is attached, and otherwise
 * report the read or change to OpenJPA. The registration block, pcInheritedFieldCount and the
 * pcReplace, pcProvide and pcCopy methods all treat local index 0 as dispositionNotificationUrl
 * and 1 as isSynchronous. writeExternal and readExternal move the inherited and local fields in
 * one fixed order that each must mirror.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;
import com.elronor.collaboration.transport.http.HttpsServerExchangePoint;
import com.elronor.collaboration.transport.http.SynchronousExchangePoint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class AS2 extends Ediint implements PersistenceCapable, Externalizable {
    public static final String PROTOCOL_VERSION = "1.0";
    /**
     * All instances share this one set, which the static block below fills once;
     * getValidExchangePointTypes returns it as is.
     */
    private static final Set<String> validExchangePointTypes = new HashSet<>();

    static {
        validExchangePointTypes.add(HttpExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(HttpServerExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(SynchronousExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(HttpsExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(HttpsServerExchangePoint.TRANSPORT_TYPE);
    }

    @Column(name = "Synchronous")
    private boolean isSynchronous;

    @Column(name = "DispositionNotificationUrl")
    private String dispositionNotificationUrl;

    /**
     * Every instance starts with version "1.0", including the prototype registered with OpenJPA
     * and the instances built by copy and pcNewInstance. With clear true, pcNewInstance then wipes
     * the local fields and whatever the parent clears.
     */
    public AS2() {
        setVersion(PROTOCOL_VERSION);
    }

    protected String getDefaultProtocolType() {
        return "AS2";
    }

    /**
     * Builds a fresh AS2 and lets copyInto fill it, so the copy carries the inherited state plus
     * both local fields, read through the tracking getters.
     */
    public Object copy() {
        Object theCopy = new AS2();
        this.copyInto(theCopy);
        return theCopy;
    }

    /**
     * A null destination is ignored. A destination that is not an AS2 fails with
     * ClassCastException at the cast, after the parent has already copied its part. Values pass
     * through the pc setters so that a managed destination records the change.
     */
    public void copyInto(Object destination) {
        if (destination == null) {
            return;
        }
        super.copyInto(destination);
        AS2 theCopy = (AS2) destination;
        theCopy.pcSetisSynchronous(theCopy, this.pcGetisSynchronous(this));
        theCopy.pcSetdispositionNotificationUrl(theCopy, this.pcGetdispositionNotificationUrl(this));
    }

    public boolean isSynchronous() {
        return this.pcGetisSynchronous(this);
    }

    public void setSynchronous(boolean synchronous) {
        this.pcSetisSynchronous(this, synchronous);
    }

    public String getDispositionNotificationUrl() {
        return this.pcGetdispositionNotificationUrl(this);
    }

    public void setDispositionNotificationUrl(String dispositionNotificationUrl) {
        this.pcSetdispositionNotificationUrl(this, dispositionNotificationUrl);
    }

    /**
     * Callers get the shared static set itself, not a copy.
     */
    protected Set getValidExchangePointTypes() {
        return validExchangePointTypes;
    }

    public boolean isDefaultRouted() {
        return true;
    }

    /**
     * isSynchronous is always appended and the URL only when non-null, so an entity without a URL
     * ends like "..., isSynchronous=false".
     */
    public String toString() {
        String strRep = new StringBuilder().append(super.toString()).append(", isSynchronous=").append(this.pcGetisSynchronous(this)).toString();
        if (this.pcGetdispositionNotificationUrl(this) != null) {
            strRep = new StringBuilder().append(strRep).append(", dispositionNotificationUrl=").append(this.pcGetdispositionNotificationUrl(this)).toString();
        }
        return strRep;
    }


    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Resolves a class by name for the registration block and turns a missing class into
     * NoClassDefFoundError instead of a checked exception.
     */
    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Resets the local fields to Java defaults after the parent's fields. pcNewInstance uses it
     * when clear is true, and it writes the fields directly without involving the state manager.
     */
    protected void pcClearFields() {
        super.pcClearFields();
        this.dispositionNotificationUrl = null;
        this.isSynchronous = false;
    }

    /**
     * With clear true, the fields set by the constructor are cleared. The key fields are then
     * filled from the object id oid.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        AS2 _instance = new AS2();
        if (clear) {
            _instance.pcClearFields();
        }
        _instance.pcStateManager = sm;
        _instance.pcCopyKeyFieldsFromObjectId(oid);
        return _instance;
    }

    /**
     * Same as the overload above but copies no key fields from an object id.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        AS2 _instance = new AS2();
        if (clear) {
            _instance.pcClearFields();
        }
        _instance.pcStateManager = sm;
        return _instance;
    }

    /**
     * The parent's count plus the two local fields.
     */
    protected static int pcGetManagedFieldCount() {
        return 2 + Ediint.pcGetManagedFieldCount();
    }

    /**
     * The absolute index i is shifted by the parent's count. If Ediint manages n fields, i = n+1
     * gives j = 1 and reloads isSynchronous from the state manager, any i below n goes to the
     * parent, and an i past n+1 throws IllegalArgumentException.
     */
    public void pcReplaceField(int i) {
        int j = i - AS2.pcInheritedFieldCount;
        if (j < 0) {
            super.pcReplaceField(i);
            return;
        }
        switch (j) {
            case 0:
                this.dispositionNotificationUrl = this.pcStateManager.replaceStringField(this, i);
                return;

            case 1:
                this.isSynchronous = this.pcStateManager.replaceBooleanField(this, i);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int fields[]) {
        for (int i = 0; i < fields.length; i++) {
            this.pcReplaceField(fields[i]);
        }
    }

    /**
     * Mirror of pcReplaceField: it hands the current value of the indexed field to the state
     * manager instead of taking one from it.
     */
    public void pcProvideField(int i) {
        int j = i - AS2.pcInheritedFieldCount;
        if (j < 0) {
            super.pcProvideField(i);
            return;
        }
        switch (j) {
            case 0:
                this.pcStateManager.providedStringField(this, i, this.dispositionNotificationUrl);
                return;

            case 1:
                this.pcStateManager.providedBooleanField(this, i, this.isSynchronous);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int fields[]) {
        for (int i = 0; i < fields.length; i++) {
            this.pcProvideField(fields[i]);
        }
    }

    /**
     * Copies raw field values from source using the same index scheme, without notifying any state
     * manager.
     */
    protected void pcCopyField(AS2 source, int i) {
        int j = i - AS2.pcInheritedFieldCount;
        if (j < 0) {
            super.pcCopyField(source, i);
            return;
        }
        switch (j) {
            case 0:
                this.dispositionNotificationUrl = source.dispositionNotificationUrl;
                return;

            case 1:
                this.isSynchronous = source.isSynchronous;
                return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Both objects must share the same state manager, or IllegalArgumentException is thrown. If
     * both have none, the first check passes and the second throws IllegalStateException before
     * anything is copied.
     */
    public void pcCopyFields(Object other, int fieldIndices[]) {
        AS2 source = (AS2) other;
        if (source.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndices.length; i++) {
            this.pcCopyField(source, fieldIndices[i]);
        }
    }

    /**
     * With no state manager the stored value is returned. Otherwise accessingField is called first
     * with the field's absolute index, so OpenJPA can load the value before it is read.
     */
    private static final String pcGetdispositionNotificationUrl(AS2 instance) {
        if (instance.pcStateManager == null) {
            return instance.dispositionNotificationUrl;
        } else {
            int i = AS2.pcInheritedFieldCount + 0;
            instance.pcStateManager.accessingField(i);
            return instance.dispositionNotificationUrl;
        }
    }

    /**
     * A detached or new object takes the value directly. A managed object leaves the assignment to
     * the state manager, which receives the index, the old value and the new value.
     */
    private static final void pcSetdispositionNotificationUrl(AS2 instance, String val) {
        if (instance.pcStateManager == null) {
            instance.dispositionNotificationUrl = val;
        } else {
            instance.pcStateManager.settingStringField(instance, AS2.pcInheritedFieldCount + 0, instance.dispositionNotificationUrl, val, 0);
        }
    }

    private static final boolean pcGetisSynchronous(AS2 instance) {
        if (instance.pcStateManager == null) {
            return instance.isSynchronous;
        } else {
            int i = AS2.pcInheritedFieldCount + 1;
            instance.pcStateManager.accessingField(i);
            return instance.isSynchronous;
        }
    }

    private static final void pcSetisSynchronous(AS2 instance, boolean val) {
        if (instance.pcStateManager == null) {
            instance.isSynchronous = val;
        } else {
            instance.pcStateManager.settingBooleanField(instance, AS2.pcInheritedFieldCount + 1, instance.isSynchronous, val, 0);
        }
    }

    /**
     * This line must stay above the registration block. Java runs static initializers in text
     * order, so a later null initializer would overwrite the superclass set there.
     */
    private static Class pcPCSuperclass = null;
    protected transient boolean pcVersionInit = false;

    /**
     * Reads in exactly the order writeExternal writes: unmanaged data, detached state, state
     * manager, the inherited fields, then dispositionNotificationUrl and isSynchronous. A change
     * to one side must be made on the other too, or later values are read as the wrong type.
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        this.pcReadUnmanaged(input);
        this.pcSetDetachedState(input.readObject());
        this.pcReplaceStateManager((StateManager) input.readObject());

        this.className = (String) input.readObject();
        this.enabled = input.readBoolean();
        this.exchangePoint = (ExchangePoint) input.readObject();
        this.id = (String) input.readObject();
        this.integration = input.readBoolean();
        this.integrationDeliveries = (List) input.readObject();
        // When a state manager was restored, it is passed the field index of the value just read,
        // so it can handle that value as deserialized detached state.
        if (this.pcStateManager != null) {
            this.pcStateManager.proxyDetachedDeserialized(5);
        }
        this.jpaId = input.readLong();
        this.jpaVersion = input.readInt();
        this.messageSecurity = (MessageSecurity) input.readObject();
        this.metadataNames = (Set) input.readObject();
        if (this.pcStateManager != null) {
            this.pcStateManager.proxyDetachedDeserialized(9);
        }
        this.name = (String) input.readObject();
        this.party = (Party) input.readObject();
        this.reliableMessaging = (ReliableMessaging) input.readObject();
        this.type = (String) input.readObject();
        this.version = (String) input.readObject();
        this.compressionType = (CompressionType) input.readObject();
        if (this.pcStateManager != null) {
            this.pcStateManager.proxyDetachedDeserialized(15);
        }
        this.isAckRequested = input.readBoolean();
        this.isCompressed = input.readBoolean();
        this.dispositionNotificationUrl = (String) input.readObject();
        this.isSynchronous = input.readBoolean();
    }

    protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(input);
    }

    /**
     * With a state manager, writeDetached may write the object itself and return true, which ends
     * the method here. Without one, the detached state and a null in place of the state manager
     * are written, so readExternal can read both before the field values.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        this.pcWriteUnmanaged(out);
        if (this.pcStateManager != null) {
            if (this.pcStateManager.writeDetached(out)) {
                return;
            }
        } else {
            out.writeObject(this.pcGetDetachedState());
            out.writeObject(null);
        }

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
        out.writeObject(this.compressionType);
        out.writeBoolean(this.isAckRequested);
        out.writeBoolean(this.isCompressed);
        out.writeObject(this.dispositionNotificationUrl);
        out.writeBoolean(this.isSynchronous);
    }

    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
        super.pcWriteUnmanaged(out);
    }

    /**
     * Class objects that the registration block fills lazily through class$.
     */
    static Class ediintClass;
    static Class stringClass;
    static Class as2Class;

    /**
     * Number of fields the parent manages; each local field index is this offset plus 0 or 1, and
     * it is set before the registration block runs.
     */
    private static int pcInheritedFieldCount = Ediint.pcGetManagedFieldCount();

    // Registers the managed fields of this type with OpenJPA
    static {
        // Names, types and flags are parallel arrays whose positions are the local indices 0 and 1
        // used by the accessors and switch methods, so their order must stay as written.
        String[] pcFieldNames = new String[]{"dispositionNotificationUrl", "isSynchronous"};
        AS2.pcPCSuperclass = AS2.ediintClass != null ? AS2.ediintClass : (AS2.ediintClass = AS2.class$("com.elronor.collaboration.Ediint"));
        Class[] pcFieldTypes = new Class[]{AS2.stringClass != null ? AS2.stringClass : (AS2.stringClass = AS2.class$("java.lang.String")), Boolean.TYPE};
        byte[] pcFieldFlags = new byte[]{26, 26};
        // Registers the class under the alias "AS2" with Ediint as its persistent superclass,
        // passing a prototype instance that OpenJPA can call pcNewInstance on.
        PCRegistry.register(AS2.as2Class != null ? AS2.as2Class : (AS2.as2Class = AS2.class$("com.elronor.collaboration.AS2")), pcFieldNames, pcFieldTypes, pcFieldFlags, AS2.pcPCSuperclass, "AS2", new AS2());
    }

}
