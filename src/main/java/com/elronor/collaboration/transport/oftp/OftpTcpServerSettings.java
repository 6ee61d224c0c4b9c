/*
 * Holds the TCP-specific OFTP server settings, contributing only the server type string, a fixed
 * default port and a copy that keeps the concrete type; every stored field is inherited from
 * OftpServerSettings. Because it declares no persistent fields, each OpenJPA field-index method
 * forwards indexes below the inherited count to the superclass and rejects the rest. The static
 * block registers empty field metadata and a prototype instance with PCRegistry. writeExternal and
 * readExternal serialize the inherited fields in one fixed order that both sides must keep.
 */
package com.elronor.collaboration.transport.oftp;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Under single-table inheritance, its rows share the superclass table and are told apart by the
 * JPA discriminator.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class OftpTcpServerSettings extends OftpServerSettings implements PersistenceCapable, Externalizable {

    public static final String SERVER_TYPE = "OFTP";
    public static final int DEFAULT_PORT = 3305;

    /**
     * Returns a new instance on every call, never a shared one.
     */
    public static OftpTcpServerSettings getInstance() {
        return new OftpTcpServerSettings();
    }

    public String getServerType() {
        return SERVER_TYPE;
    }

    @Override
    public int getDefaultPort() {
        // Always 3305; no field or setting of this class changes it.
        return DEFAULT_PORT;
    }

    @Override
    public Object copy() {
        // Transfers the inherited state into a fresh OftpTcpServerSettings through copyInto, so
        // the copy keeps the TCP type that OftpTcpServerExchangePoint.setServerSettings requires.
        final Object theCopy = new OftpTcpServerSettings();
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * Managed-field count of OftpServerSettings; the field-index methods subtract it, so with no
     * own fields any index at or above it is rejected.
     */
    private static int pcInheritedFieldCount = OftpServerSettings.pcGetManagedFieldCount();

    private static String[] pcFieldNames = new String[0];

    private static Class[] pcFieldTypes = new Class[0];

    private static byte[] pcFieldFlags = new byte[0];

    /**
     * Cached in oftpServerSettingsClass, which is declared later without an initializer, so the
     * cached value survives class initialization.
     */
    private static Class pcPCSuperclass = OftpTcpServerSettings.oftpServerSettingsClass != null
            ? OftpTcpServerSettings.oftpServerSettingsClass
            : (OftpTcpServerSettings.oftpServerSettingsClass = classForName("com.elronor.collaboration.transport.oftp.OftpServerSettings"));

    protected transient boolean pcVersionInit;

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Converts ClassNotFoundException into NoClassDefFoundError so the lookup can run inside
     * static initializers.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    static {
        // At class load, registers the empty metadata, the persistent superclass and a prototype
        // instance that OpenJPA uses to create instances through pcNewInstance.
        PCRegistry.register(
                OftpTcpServerSettings.oftpTcpServerSettingsClass != null ? OftpTcpServerSettings.oftpTcpServerSettingsClass : (OftpTcpServerSettings.oftpTcpServerSettingsClass = classForName("com.elronor.collaboration.transport.oftp.OftpTcpServerSettings")),
                pcFieldNames,
                pcFieldTypes,
                pcFieldFlags,
                pcPCSuperclass,
                "OftpTcpServerSettings",
                new OftpTcpServerSettings());
    }

    protected void pcClearFields() {
        super.pcClearFields();
    }

    public PersistenceCapable pcNewInstance(StateManager sm,
            Object oid,
            boolean clear) {
        // Builds a fresh instance, optionally resets its fields, attaches the state manager, then
        // takes the key fields from the object id.
        OftpTcpServerSettings result = new OftpTcpServerSettings();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    public PersistenceCapable pcNewInstance(StateManager sm,
            boolean clear) {
        OftpTcpServerSettings result = new OftpTcpServerSettings();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    protected static int pcGetManagedFieldCount() {
        return 0 +
                OftpServerSettings.pcGetManagedFieldCount();
    }

    public void pcReplaceField(int index) {
        // Example: with N inherited fields, index N-1 is handed to the superclass, while index N
        // has no field here and throws.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(index);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcReplaceField(fields[i]);
        }
    }

    public void pcProvideField(int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcProvideField(index);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcProvideField(fields[i]);
        }
    }

    protected void pcCopyField(OftpTcpServerSettings fromObject,
            int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(fromObject, index);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object fromObject,
            int[] fields) {
        // Requires a source of this class that shares this object's non-null state manager;
        // otherwise it throws ClassCastException, IllegalArgumentException or
        // IllegalStateException before copying anything.
        OftpTcpServerSettings other = (OftpTcpServerSettings) fromObject;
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

    static Class oftpServerSettingsClass;
    static Class oftpTcpServerSettingsClass;

    public void readExternal(java.io.ObjectInput in)
            throws java.io.IOException, ClassNotFoundException {
        // Mirrors writeExternal position by position; after each of the two collection fields, an
        // attached state manager is notified that it was just deserialized.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        // This is null when the writer had no state manager, because writeExternal writes null in
        // this slot.
        pcReplaceStateManager((org.apache.openjpa.enhance.StateManager) in.readObject());
        this.bindAddresses = (java.util.SortedSet) in.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(0);
        }
        this.credentials = (com.elronor.collaboration.Credentials) in.readObject();
        this.dmzZone = (com.dalrolia.dmznode.DmzZone) in.readObject();
        this.forwardingEnabled = in.readBoolean();
        this.forwardingRules = (java.util.List) in.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(4);
        }
        this.id = (String) in.readObject();
        this.isIpAddressCheckEnabled = in.readBoolean();
        this.isIpAddressPartnerMatchEnabled = in.readBoolean();
        this.isSecurityTerminationEnabled = in.readBoolean();
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.localPort = in.readInt();
        this.name = (String) in.readObject();
        this.networkSettings = (com.elronor.collaboration.transport.NetworkSettings) in.readObject();
        this.readTimeout = in.readLong();
        this.maxThreads = in.readInt();
        this.minThreads = in.readInt();
    }

    protected void pcReadUnmanaged(ObjectInput in)
            throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(in);
    }

    public void writeExternal(java.io.ObjectOutput out)
            throws java.io.IOException {
        // A state manager that writes the detached form itself ends the method; without one, the
        // detached state and a null state-manager slot are written before the fields.
        pcWriteUnmanaged(out);
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(out)) {
                return;
            }
        }
        else {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        // The field order and primitive kinds here must match readExternal exactly, or every later
        // value is read into the wrong field.
        out.writeObject(this.bindAddresses);
        out.writeObject(this.credentials);
        out.writeObject(this.dmzZone);
        out.writeBoolean(this.forwardingEnabled);
        out.writeObject(this.forwardingRules);
        out.writeObject(this.id);
        out.writeBoolean(this.isIpAddressCheckEnabled);
        out.writeBoolean(this.isIpAddressPartnerMatchEnabled);
        out.writeBoolean(this.isSecurityTerminationEnabled);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeInt(this.localPort);
        out.writeObject(this.name);
        out.writeObject(this.networkSettings);
        out.writeLong(this.readTimeout);
        out.writeInt(this.maxThreads);
        out.writeInt(this.minThreads);
    }

    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
        super.pcWriteUnmanaged(out);
    }
}
