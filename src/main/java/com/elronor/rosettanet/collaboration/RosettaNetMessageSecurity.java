/*
 * Persists RosettaNet MDN signal settings on top of MessageSecurity, in a joined table keyed by
 * OID: whether the signal is signed, and which digest algorithm signs it. Public accessors pass
 * through the static pcGet and pcSet helpers. These access fields directly when no OpenJPA state
 * manager is attached, and otherwise report each read or write to it by absolute field index. The
 * two local fields sit at indices 0 and 1 after the parent's count, which the static block stores
 * in pcInheritedFieldCount. RosettaNet2_0MessageSecurity adds one field after these and repeats
 * this file's serialized field order.
 */
package com.elronor.rosettanet.collaboration;

import com.elronor.collaboration.MessageSecurity;
import com.elronor.crossworks.AlgorithmIdentifier;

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
 * <code>RosettaNetMessageSecurity</code> extends base class to support RosettaNet's additional requirement to
 * support signing of the MDN Signal.
 * 
 */
@Entity
@Table(name = "RosettaNetMessageSecurity")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class RosettaNetMessageSecurity extends MessageSecurity implements PersistenceCapable, Externalizable
{
    /**
     * Local managed field 0. It is package-private, so RosettaNet2_0MessageSecurity serialization
     * reads and writes it directly.
     */
    @Column(name="SignalSigned")
    boolean signSignal;
    
    /**
     * Local managed field 1. It holds the algorithm's name rather than an AlgorithmIdentifier, and
     * null means none was assigned.
     */
    @Column(name="SignalDigestAlgorithm")
    String  signalDigestAlgorithm;

    @Override
    public Object copy()
    {
        Object theCopy = new RosettaNetMessageSecurity();
        this.copyInto(theCopy);
        return theCopy;
    }

    @Override
    public void copyInto(Object o)
    {
        // A null target is ignored before the parent is asked to copy anything.
        if (o == null)
        {
            return;
        }
        super.copyInto(o);
        RosettaNetMessageSecurity theCopy = (RosettaNetMessageSecurity) o;
        // Values are set through the accessors so a copy attached to a state manager records the
        // changes.
        pcSetsignSignal(theCopy, pcGetsignSignal(this));
        pcSetsignalDigestAlgorithm(theCopy, pcGetsignalDigestAlgorithm(this));
    }

    /**
     * Determine if the MDN signal should be signed or not.
     * 
     * @return <code>true</code> if the MDN signal should be signed.
     */
    public boolean isSignSignal()
    {
        return pcGetsignSignal(this);
    }

    /**
     * Specify if the MDN signal should be signed or not.
     * 
     * @param sign
     *            if <code>true</code> then the MDN signal will be signed.
     */
    public void setSignSignal(boolean sign)
    {
        pcSetsignSignal(this, sign);
    }

    /**
     * Return the <code>AlgorithmIdentifier</code> which indicates the algorithm that should be used to
     * generate the digest for the MDN signal. If a specific digest algorithm has not been 
     * assigned then the MIME signing digest algorithm is returned.
     * 
     * @return if specified, an <code>AlgorithmIdentifier</code>, otherwise the MIME signing digest algorithm.
     */
    public AlgorithmIdentifier getSignalDigestAlgorithm()
    {
        // A stored name is turned back into an AlgorithmIdentifier. With no name stored, the
        // parent's message digest algorithm is returned instead.
        return pcGetsignalDigestAlgorithm(this) != null ? AlgorithmIdentifier.getInstance(pcGetsignalDigestAlgorithm(this)) : getDigestAlgorithm();
    }

    /**
     * Specify the algorithm which should be used to generate the digest for the MDN signal.
     * 
     * @param digestAlgorithm
     *            the <code>AlgorithmIdentifier</code> corresponding to the digest algorithm, or
     *            <code>null</code> to clear it.
     */
    public void setSignalDigestAlgorithm(AlgorithmIdentifier digestAlgorithm)
    {
        // Only the algorithm's name is stored. Passing null clears the field, after which
        // getSignalDigestAlgorithm falls back to getDigestAlgorithm.
        pcSetsignalDigestAlgorithm(this, digestAlgorithm != null ? digestAlgorithm.getAlgorithm().getName() : null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elronor.collaboration.MessageSecurity#isComplete()
     */
    @Override
    public boolean isComplete()
    {
        // Incomplete when signal signing is on but no signal digest name is stored, even though
        // getSignalDigestAlgorithm would fall back to the message digest. In every other case the
        // parent decides.
        if (pcGetsignSignal(this) && pcGetsignalDigestAlgorithm(this) == null)
        {
            return false;
        }
        return super.isComplete();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elronor.collaboration.MessageSecurity#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder buff = new StringBuilder(super.toString());
        buff.append(", mdnSigned=").append(pcGetsignSignal(this));
        // The signal digest is listed only when a name is stored; the fallback algorithm is not
        // shown.
        if (pcGetsignalDigestAlgorithm(this) != null)
        {
            buff.append(", mdnDigestAlgorithm=").append(pcGetsignalDigestAlgorithm(this));
        }
        return buff.toString();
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
        // Parent fields are reset first, then both local fields return to their Java defaults.
        super.pcClearFields();
        signSignal = false;
        signalDigestAlgorithm = null;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clear)
    {
        RosettaNetMessageSecurity security = new RosettaNetMessageSecurity();
        // When clear is true every managed field, inherited ones included, is reset before the
        // state manager is attached.
        if (clear)
            security.pcClearFields();
        security.pcStateManager = stateManager;
        security.pcCopyKeyFieldsFromObjectId(objectId);
        return security;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
    {
        RosettaNetMessageSecurity security = new RosettaNetMessageSecurity();
        if (clear)
            security.pcClearFields();
        security.pcStateManager = stateManager;
        return security;
    }

    protected static int pcGetManagedFieldCount()
    {
        // Adds two local fields to MessageSecurity's count; RosettaNet2_0MessageSecurity adds one
        // more on top of this total.
        return 2 + MessageSecurity.pcGetManagedFieldCount();
    }

    @Override
    public void pcReplaceField(int index)
    {
        // With 14 inherited fields, index 14 is signSignal, 15 is signalDigestAlgorithm, 13 is
        // delegated to MessageSecurity, and 16 reaches IllegalArgumentException.
        int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            super.pcReplaceField(index);
            return;
        }
        switch (i)
        {
            case 0:
                signSignal = pcStateManager.replaceBooleanField(this, index);
                return;

            case 1:
                // Case numbers must match positions in pcFieldNames and pcFieldTypes.
                signalDigestAlgorithm = pcStateManager.replaceStringField(this, index);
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
                pcStateManager.providedBooleanField(this, index, signSignal);
                return;

            case 1:
                pcStateManager.providedStringField(this, index, signalDigestAlgorithm);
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
    protected void pcCopyField(RosettaNetMessageSecurity security, int index)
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
                signSignal = security.signSignal;
                return;

            case 1:
                signalDigestAlgorithm = security.signalDigestAlgorithm;
                return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcCopyFields(Object other, int indices[])
    {
        // Both instances must share one non-null state manager: a different manager raises
        // IllegalArgumentException, and none raises IllegalStateException.
        RosettaNetMessageSecurity security = (RosettaNetMessageSecurity) other;
        if (security.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if (pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < indices.length; i++)
            pcCopyField(security, indices[i]);
    }

    private static final boolean pcGetsignSignal(RosettaNetMessageSecurity security)
    {
        // Without a state manager the raw field is returned. Otherwise the manager is first told
        // which field is being read, so it can load it beforehand.
        if (security.pcStateManager == null)
            return security.signSignal;
        int i = pcInheritedFieldCount + 0;
        security.pcStateManager.accessingField(i);
        return security.signSignal;
    }

    private static final void pcSetsignSignal(RosettaNetMessageSecurity security, boolean value)
    {
        if (security.pcStateManager == null)
        {
            security.signSignal = value;
            return;
        }
        // The field is not assigned here; the state manager receives the old and new values and
        // writes the value back.
        security.pcStateManager.settingBooleanField(security, pcInheritedFieldCount + 0,
                security.signSignal, value, 0);
    }

    private static final String pcGetsignalDigestAlgorithm(RosettaNetMessageSecurity security)
    {
        if (security.pcStateManager == null)
            return security.signalDigestAlgorithm;
        int i = pcInheritedFieldCount + 1;
        security.pcStateManager.accessingField(i);
        return security.signalDigestAlgorithm;
    }

    private static final void pcSetsignalDigestAlgorithm(RosettaNetMessageSecurity security, String value)
    {
        if (security.pcStateManager == null)
        {
            security.signalDigestAlgorithm = value;
            return;
        }
        // As with signSignal, the string change goes through the state manager rather than
        // straight into the field.
        security.pcStateManager.settingStringField(security, pcInheritedFieldCount + 1,
                security.signalDigestAlgorithm, value, 0);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    {
        // Order must mirror writeExternal exactly. The inherited MessageSecurity fields are
        // assigned directly here, so changing them means updating this method, writeExternal, and
        // both copies in RosettaNet2_0MessageSecurity.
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
            // written, matching the two readObject calls in readExternal.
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
    }

    @Override
    protected void pcWriteUnmanaged(ObjectOutput output) throws IOException
    {
        super.pcWriteUnmanaged(output);
    }

    /**
     * Parallel arrays describing the local fields by index for PCRegistry.
     */
    private static String[] pcFieldNames =
    { "signSignal", "signalDigestAlgorithm" };
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags =
    { 26, 26 };
    private static Class pcPCSuperclass;
    private static int pcInheritedFieldCount;
    protected transient boolean pcVersionInit;
    /**
     * Class objects cached on first use through class$.
     */
    static Class messageSecurityClass;
    static Class stringClass;
    static Class rosettaNetMessageSecurityClass;

    static
    {
        // Reading the parent's count first forces MessageSecurity to initialise before this class
        // registers.
        pcInheritedFieldCount = MessageSecurity.pcGetManagedFieldCount();
        pcPCSuperclass = messageSecurityClass != null ? messageSecurityClass : (messageSecurityClass = class$("com.elronor.collaboration.MessageSecurity"));
        // pcFieldTypes is filled only after String is resolved through class$, and must be set
        // before it is passed to PCRegistry.register.
        pcFieldTypes = new Class[]
        { java.lang.Boolean.TYPE, stringClass != null ? stringClass : (stringClass = class$("java.lang.String")) };
        PCRegistry.register(rosettaNetMessageSecurityClass != null ? rosettaNetMessageSecurityClass : (rosettaNetMessageSecurityClass = class$("com.elronor.rosettanet.collaboration.RosettaNetMessageSecurity")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "RosettaNetMessageSecurity", new RosettaNetMessageSecurity());
    }
}
