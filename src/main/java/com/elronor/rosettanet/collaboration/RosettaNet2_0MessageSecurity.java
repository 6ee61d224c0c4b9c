/*
 * Adds one persisted flag to the RosettaNetMessageSecurity entity: whether the RosettaNet 2.0
 * payload container is encrypted, kept in its own joined table keyed by OID. Every read and write
 * of the flag goes through pcGetencryptPayloadContainer and pcSetencryptPayloadContainer. These
 * touch the field directly when no OpenJPA state manager is attached, and otherwise report to it.
 * The state manager addresses fields by absolute index, so the flag sits at pcInheritedFieldCount
 * and lower indices go to the parent. Java serialization writes the parent's fields and then the
 * flag, and reads them back in that same fixed order.
 */
package com.elronor.rosettanet.collaboration;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * <code>RosettaNet2_0MessageSecurity</code> extends
 * <code>RosettaNetMessageSecurity</code> to add support for RosettaNet 2.0
 * message 'payload container' encryption.
 * 
 */
@Entity
@Table(name = "RosettaNet2_0MessageSecurity")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class RosettaNet2_0MessageSecurity extends RosettaNetMessageSecurity implements PersistenceCapable,
        Externalizable
{

    /**
     * Local managed field 0, stored in the RosettaNet2_0MessageSecurity table rather than the
     * parent's.
     */
    @Column(name = "EncryptPayloadContainer")
    private boolean encryptPayloadContainer;

    /**
     * Determine if the message payload container should be encrypted.
     * 
     * @return <code>true</code> if the payload container is encrypted.
     */
    public boolean isEncryptPayloadContainer()
    {
        return pcGetencryptPayloadContainer(this);
    }

    /**
     * Specify if the message payload container should be encrypted.
     * 
     * @param encrypt if <code>true</code> then the payload container is
     * encrypted.
     */
    public void setEncryptPayloadContainer(boolean encrypt)
    {
        pcSetencryptPayloadContainer(this, encrypt);
    }

    @Override
    public Object copy()
    {
        // Creating the instance here and filling it through copyInto gives the copy this runtime
        // type, not the parent's.
        Object theCopy = new RosettaNet2_0MessageSecurity();
        this.copyInto(theCopy);
        return theCopy;
    }

    @Override
    public void copyInto(Object o)
    {
        // The parent copies its fields first. The cast then requires o to be a
        // RosettaNet2_0MessageSecurity, and the flag is set through the accessor so a copy with a
        // state manager records the change.
        super.copyInto(o);
        pcSetencryptPayloadContainer((RosettaNet2_0MessageSecurity) o, pcGetencryptPayloadContainer(this));
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o)
    {
        return super.equals(o);
    }


    /*
     * (non-Javadoc)
     * 
     * @see
     * org.apache.openjpa.enhance.PersistenceCapable#pcGetEnhancementContractVersion
     * ()
     */
    @Override
    public int pcGetEnhancementContractVersion()
    {
        // Reported to OpenJPA as the enhancement contract this class follows, the same value
        // RosettaNetMessageSecurity returns.
        return 2;
    }

    /**
     * Resolves a class by name for the lazily cached Class fields, turning a missing class into
     * NoClassDefFoundError so it can surface from the static initializer.
     */
    static Class class$(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    @Override
    protected void pcClearFields()
    {
        super.pcClearFields();
        encryptPayloadContainer = false;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clear)
    {
        RosettaNet2_0MessageSecurity security = new RosettaNet2_0MessageSecurity();
        // When clear is true every managed field, inherited ones included, is reset before the
        // state manager is attached.
        if (clear)
            security.pcClearFields();
        security.pcStateManager = stateManager;
        // Key fields are taken from objectId only after the state manager has been set.
        security.pcCopyKeyFieldsFromObjectId(objectId);
        return security;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
    {
        RosettaNet2_0MessageSecurity security = new RosettaNet2_0MessageSecurity();
        if (clear)
            security.pcClearFields();
        security.pcStateManager = stateManager;
        return security;
    }

    protected static int pcGetManagedFieldCount()
    {
        // Adds this class's single field to the parent's total; if the parent reports 14, this
        // returns 15.
        return 1 + RosettaNetMessageSecurity.pcGetManagedFieldCount();
    }

    @Override
    public void pcReplaceField(int index)
    {
        // Absolute index minus the inherited count gives the local index. With 14 inherited
        // fields, index 14 gives i = 0 (the flag), index 13 gives -1 and is handed to the parent,
        // and index 15 reaches IllegalArgumentException.
        int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            super.pcReplaceField(index);
            return;
        }
        switch (i)
        {
            case 0:
                // The new value comes from the state manager; this is the path by which a managed
                // instance's field is written.
                encryptPayloadContainer = pcStateManager.replaceBooleanField(this, index);
                return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcReplaceFields(int indices[])
    {
        for (int i = 0; i < indices.length; i++)
            pcReplaceField(indices[i]);
    }

    @Override
    public void pcProvideField(int index)
    {
        int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            super.pcProvideField(index);
            return;
        }
        switch (i)
        {
            case 0:
                pcStateManager.providedBooleanField(this, index, encryptPayloadContainer);
                return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcProvideFields(int indices[])
    {
        for (int i = 0; i < indices.length; i++)
            pcProvideField(indices[i]);
    }

    /**
     * Copies one field by absolute index, reading the other instance's raw field without notifying
     * the state manager.
     */
    protected void pcCopyField(RosettaNet2_0MessageSecurity security, int index)
    {
        int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            super.pcCopyField(security, index);
            return;
        }
        switch (i)
        {
            case 0:
                encryptPayloadContainer = security.encryptPayloadContainer;
                return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcCopyFields(Object other, int indices[])
    {
        // Both instances must share one non-null state manager: a different manager raises
        // IllegalArgumentException, and none at all raises IllegalStateException.
        RosettaNet2_0MessageSecurity security = (RosettaNet2_0MessageSecurity) other;
        if (security.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if (pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < indices.length; i++)
            pcCopyField(security, indices[i]);
    }

    private static final boolean pcGetencryptPayloadContainer(RosettaNet2_0MessageSecurity security)
    {
        // Without a state manager the raw field is returned. Otherwise the manager is first told
        // which field is being read, so it can load it beforehand.
        if (security.pcStateManager == null)
            return security.encryptPayloadContainer;
        int i = pcInheritedFieldCount + 0;
        security.pcStateManager.accessingField(i);
        return security.encryptPayloadContainer;
    }

    private static final void pcSetencryptPayloadContainer(RosettaNet2_0MessageSecurity security,
            boolean value)
    {
        if (security.pcStateManager == null)
        {
            security.encryptPayloadContainer = value;
            return;
        }
        // The field is not assigned here. The old and new values go to the state manager, which
        // records the change and writes the value back.
        security.pcStateManager.settingBooleanField(security, pcInheritedFieldCount + 0,
                security.encryptPayloadContainer, value, 0);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        // Must consume exactly what writeExternal produced, in the same order: unmanaged data,
        // detached state, state manager, the parent's fields, and finally the flag. Adding or
        // reordering a field in either class means changing both methods in both classes.
        pcReadUnmanaged(input);
        pcSetDetachedState(input.readObject());
        pcReplaceStateManager((StateManager) input.readObject());
        digestAlgorithm = (String) input.readObject();
        encryptMessage = input.readBoolean();
        encryptionAlgorithm = (String) input.readObject();
        encryptionCertificateId = (String) input.readObject();
        encryptionStrength = input.readInt();
        jpaId = input.readLong();
        jpaVersion = input.readInt();
        pseId = (String) input.readObject();
        signMessage = input.readBoolean();
        signingCertificateId = (String) input.readObject();
        signSignal = input.readBoolean();
        signalDigestAlgorithm = (String) input.readObject();
        encryptPayloadContainer = input.readBoolean();
    }

    @Override
    protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException
    {
        super.pcReadUnmanaged(input);
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException
    {
        pcWriteUnmanaged(output);
        // If an attached state manager writes the detached form itself and returns true, nothing
        // more is written.
        if (pcStateManager != null)
        {
            if (pcStateManager.writeDetached(output))
                return;
        }
        else
        {
            // With no state manager, the detached state and a null in place of the manager are
            // written, matching the two readObject calls at the start of readExternal.
            output.writeObject(pcGetDetachedState());
            output.writeObject(null);
        }
        output.writeObject(digestAlgorithm);
        output.writeBoolean(encryptMessage);
        output.writeObject(encryptionAlgorithm);
        output.writeObject(encryptionCertificateId);
        output.writeInt(encryptionStrength);
        output.writeLong(jpaId);
        output.writeInt(jpaVersion);
        output.writeObject(pseId);
        output.writeBoolean(signMessage);
        output.writeObject(signingCertificateId);
        output.writeBoolean(signSignal);
        output.writeObject(signalDigestAlgorithm);
        output.writeBoolean(encryptPayloadContainer);
    }

    @Override
    protected void pcWriteUnmanaged(ObjectOutput output) throws IOException
    {
        super.pcWriteUnmanaged(output);
    }

    /**
     * Parallel arrays describing the local fields by index for PCRegistry. Their order must match
     * the case numbers in the switch statements.
     */
    private static String[] pcFieldNames =
    { "encryptPayloadContainer" };
    private static Class[] pcFieldTypes =
    { java.lang.Boolean.TYPE };
    private static byte[] pcFieldFlags =
    { 26 };
    private static Class pcPCSuperclass;
    private static int pcInheritedFieldCount;
    protected transient boolean pcVersionInit;
    static Class rosettaNetMessageSecurityClass = null;
    static Class rosettaNet2_0MessageSecurityClass;

    static
    {
        // Reading the parent's count here makes the parent class initialise first, so it has
        // registered its own fields before this class registers.
        pcInheritedFieldCount = RosettaNetMessageSecurity.pcGetManagedFieldCount();
        pcPCSuperclass = rosettaNetMessageSecurityClass != null ? rosettaNetMessageSecurityClass : (rosettaNetMessageSecurityClass = class$("com.elronor.rosettanet.collaboration.RosettaNetMessageSecurity"));
        PCRegistry.register(rosettaNet2_0MessageSecurityClass != null ? rosettaNet2_0MessageSecurityClass : (rosettaNet2_0MessageSecurityClass = class$("com.elronor.rosettanet.collaboration.RosettaNet2_0MessageSecurity")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "RosettaNet2_0MessageSecurity", new RosettaNet2_0MessageSecurity());
    }
}
