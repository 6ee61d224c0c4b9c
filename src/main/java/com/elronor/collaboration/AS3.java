/*
 * Defines an AS3 protocol entity that OpenJPA stores in its Ediint parent's single table. It adds
 * one disposition notification URL and limits exchange points to seven FTP, FTPS and SFTP client
 * and server transport types. The URL's public getter and setter go through private static
 * accessors. These touch the field directly when detached and involve the state manager when
 * managed. The registration block, pcInheritedFieldCount and the replace, provide and copy methods
 * share one index scheme in which local index 0 is the URL, and writeExternal and readExternal
 * exchange the inherited fields and the URL in a single fixed order.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpExchangePoint;
import com.elronor.collaboration.transport.ftp.FtpsExchangePoint;
import com.elronor.collaboration.transport.ftp.server.bundled.FtpBundledServerExchangePoint;
import com.elronor.collaboration.transport.ftp.server.embedded.FtpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.sftp.SftpExchangePoint;
import com.elronor.collaboration.transport.sftp.server.bundled.SftpBundledServerExchangePoint;
import com.elronor.collaboration.transport.sftp.server.embedded.SftpEmbeddedServerExchangePoint;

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
public class AS3 extends Ediint implements PersistenceCapable, Externalizable {
    public static final String PROTOCOL_VERSION = "1.0";
    /**
     * Local managed field index 0.
     */
    @Column(name = "DispositionNotificationUrl")
    private String dispositionNotificationUrl;
    /**
     * All instances share this one set, which the static block below fills once;
     * getValidExchangePointTypes returns it itself.
     */
    private static final Set<String> validExchangePointTypes = new HashSet<String>();

    static {
        validExchangePointTypes.add(FtpExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(FtpsExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(FtpEmbeddedServerExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(FtpBundledServerExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(SftpExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(SftpEmbeddedServerExchangePoint.TRANSPORT_TYPE);
        validExchangePointTypes.add(SftpBundledServerExchangePoint.TRANSPORT_TYPE);
    }

    /**
     * Every instance starts with version "1.0", including the registration prototype and the
     * instances made by copy and pcNewInstance.
     */
    public AS3() {
        setVersion(PROTOCOL_VERSION);
    }

    protected String getDefaultProtocolType() {
        return "AS3";
    }

    public String getDispositionNotificationUrl() {
        return this.pcGetdispositionNotificationUrl(this);
    }

    public void setDispositionNotificationUrl(String dispositionNotificationUrl) {
        this.pcSetdispositionNotificationUrl(this, dispositionNotificationUrl);
    }

    /**
     * The parent's state is copied with super.copyInto, then the URL is set through the public
     * setter. This class does not override copyInto, so calling copyInto on an AS3 copies only the
     * parent's part.
     */
    @Override
    public Object copy() {
        Object theCopy = new AS3();
        super.copyInto(theCopy);
        ((AS3) theCopy).setDispositionNotificationUrl(getDispositionNotificationUrl());
        return theCopy;
    }

    @Override
    protected Set<String> getValidExchangePointTypes() {
        return validExchangePointTypes;
    }

    @Override
    public boolean isDefaultRouted() {
        return true;
    }

    /**
     * Only the URL is added to the parent's text, and only when non-null, as ",
     * dispositionNotificationUrl=value".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        if (this.pcGetdispositionNotificationUrl(this) != null) {
            sb.append(", ").append("dispositionNotificationUrl").append("=").append(this.pcGetdispositionNotificationUrl(this));
        }
        return sb.toString();
    }


    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Resolves a class by name for the registration block and turns a missing class into
     * NoClassDefFoundError.
     */
    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Clears the URL after the parent's fields, writing it directly without the state manager;
     * pcNewInstance uses it when clear is true.
     */
    protected void pcClearFields() {
        super.pcClearFields();
        dispositionNotificationUrl = null;
    }

    /**
     * With clear true, the fields are cleared after construction. Key fields are then copied from
     * the object id oid.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        AS3 _instance = new AS3();
        if (clear)
            _instance.pcClearFields();
        _instance.pcStateManager = sm;
        _instance.pcCopyKeyFieldsFromObjectId(oid);
        return _instance;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        AS3 _instance = new AS3();
        if (clear)
            _instance.pcClearFields();
        _instance.pcStateManager = sm;
        return _instance;
    }

    /**
     * The parent's count plus the one local field.
     */
    protected static int pcGetManagedFieldCount() {
        return 1 + Ediint.pcGetManagedFieldCount();
    }

    /**
     * If the parent manages n fields, i = n gives j = 0 and the URL is reloaded from the state
     * manager. Any i below n goes to the parent, and any i above n throws
     * IllegalArgumentException.
     */
    public void pcReplaceField(int i) {
        int j = i - pcInheritedFieldCount;
        if (j < 0) {
            super.pcReplaceField(i);
            return;
        }
        switch (j) {
            case 0:
                dispositionNotificationUrl = pcStateManager.replaceStringField(this, i);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int fields[]) {
        for (int i = 0; i < fields.length; i++)
            pcReplaceField(fields[i]);
    }

    /**
     * Mirror of pcReplaceField: it gives the URL's current value to the state manager.
     */
    public void pcProvideField(int i) {
        int j = i - pcInheritedFieldCount;
        if (j < 0) {
            super.pcProvideField(i);
            return;
        }
        switch (j) {
            case 0:
                pcStateManager.providedStringField(this, i, dispositionNotificationUrl);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int fields[]) {
        for (int i = 0; i < fields.length; i++)
            pcProvideField(fields[i]);
    }

    /**
     * Copies the raw value from source without notifying any state manager.
     */
    protected void pcCopyField(AS3 source, int i) {
        int j = i - pcInheritedFieldCount;
        if (j < 0) {
            super.pcCopyField(source, i);
            return;
        }
        switch (j) {
            case 0:
                dispositionNotificationUrl = source.dispositionNotificationUrl;
                return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * source must share this object's state manager, or IllegalArgumentException is thrown. If
     * neither has one, IllegalStateException is thrown before any copying.
     */
    public void pcCopyFields(Object other, int fieldIndices[]) {
        AS3 source = (AS3) other;
        if (source.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndices.length; i++)
            pcCopyField(source, fieldIndices[i]);
    }

    /**
     * When managed, accessingField runs first with the absolute index, so OpenJPA can load the URL
     * before it is returned.
     */
    private static final String pcGetdispositionNotificationUrl(AS3 instance) {
        if (instance.pcStateManager == null)
            return instance.dispositionNotificationUrl;
        else {
            int i = pcInheritedFieldCount + 0;
            instance.pcStateManager.accessingField(i);
            return instance.dispositionNotificationUrl;
        }
    }

    /**
     * When managed, the state manager gets the index, the old value and the new value and performs
     * the assignment; otherwise the field is set directly.
     */
    private static final void pcSetdispositionNotificationUrl(AS3 instance, String val) {
        if (instance.pcStateManager == null) {
            instance.dispositionNotificationUrl = val;
            return;
        } else {
            instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 0, instance.dispositionNotificationUrl, val, 0);
            return;
        }
    }

    /**
     * Must read in the order writeExternal writes: unmanaged data, detached state, state manager,
     * the inherited fields, then the URL.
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
        // so it can treat that value as deserialized detached state.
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
        // The URL is the last value, matching its last place in writeExternal.
        this.dispositionNotificationUrl = (String) input.readObject();
    }

    protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(input);
    }

    /**
     * writeDetached returning true means the state manager wrote the object itself. With no
     * manager, the detached state and a null in the manager's slot come first, so the reads line
     * up.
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
    }

    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
        super.pcWriteUnmanaged(out);
    }

    /**
     * Must stay above the registration block, because static initializers run in text order and a
     * later null initializer would overwrite the superclass set there.
     */
    private static Class pcPCSuperclass = null;
    protected transient boolean pcVersionInit = false;
    
    static Class ediintClass;
    static Class stringClass;
    static Class as3Class;

    /**
     * The parent's managed field count, which the URL's absolute index is offset by; it is set
     * before the registration block runs.
     */
    private static int pcInheritedFieldCount = Ediint.pcGetManagedFieldCount();

    // Registers the managed fields of this type with OpenJPA
    static {
        // Parallel arrays with one entry each, whose position 0 is the URL's local index.
        String[] pcFieldNames = new String[]{"dispositionNotificationUrl"};
        pcPCSuperclass = ediintClass != null ? ediintClass : (ediintClass = class$("com.elronor.collaboration.Ediint"));
        Class[] pcFieldTypes = new Class[]{stringClass != null ? stringClass : (stringClass = class$("java.lang.String")),};
        byte[] pcFieldFlags = new byte[]{26};
        // Registers the class under the alias "AS3" with Ediint as its persistent superclass,
        // passing a prototype instance that OpenJPA can call pcNewInstance on.
        PCRegistry.register(as3Class != null ? as3Class : (as3Class = class$("com.elronor.collaboration.AS3")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "AS3", new AS3());
    }

}
