/*
 * Maps a parsed v20b transport sender onto a persistent entity that holds one optional client
 * security object, and implements the OpenJPA persistence contract by hand. The parse override
 * copies client security after the inherited fields are parsed. Reads and writes of clientSecurity
 * go through static helpers that notify the attached StateManager, if there is one, so that lazy
 * loading and change tracking work. Its single field has local number 0, offset by the
 * superclass's managed field count. readExternal must read values in the order writeExternal
 * writes them.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import java.io.Externalizable;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;

/**
 * Persistent transport sender of a CPA, built from its v20b counterpart.
 * Holds the client security settings.
 */
@SuppressWarnings("serial")
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class TransportSender
    extends AbstractTransportAction implements PersistenceCapable, Externalizable
{
    
    /**
     * Optional one-to-one link to client security. Persisting or removing this sender cascades to
     * it, and it is marked dependent, so OpenJPA treats it as owned by this sender.
     */
    @Dependent(true)
    @JoinColumn(name = "TransportClientSecurityOID", nullable = true)
    @OneToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST, CascadeType.REMOVE })
    private TransportClientSecurity clientSecurity;
    
    // no-argument constructor used by OpenJPA
    public TransportSender() {
        super();
    }
    
    /**
     * The superclass constructor takes the repository and the source object. The copying of
     * sender-specific fields is done by the parseAbstractTransportAction override below.
     */
    public TransportSender(CpaObjectRepository objectRepository,
        com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportSender jaxbObject)
        throws CpaException
    {
        super(objectRepository, jaxbObject);
    }
    
    /**
     * Gets the value of the clientSecurity property.
     * 
     * @return possible object is {@link TransportClientSecurity }
     * 
     */
    public TransportClientSecurity getClientSecurity() {
        return pcGetclientSecurity(this);
    }
    
    /**
     * Sets the value of the clientSecurity property.
     * 
     * @param value allowed object is {@link TransportClientSecurity }
     * 
     */
    public void setClientSecurity(TransportClientSecurity value) {
        pcSetclientSecurity(this, value);
    }
    
    @Override
    protected void parseAbstractTransportAction(CpaObjectRepository repository,
        com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractTransportAction abstractTransportAction)
        throws CpaException
    {
        // Inherited fields are parsed first. The cast then assumes the source is a v20b
        // TransportSender and throws ClassCastException for any other transport action.
        super.parseAbstractTransportAction(repository, abstractTransportAction);
        final com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportSender jaxbObject =
            (com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportSender)abstractTransportAction;
        
        com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportClientSecurity transportClientSecurity =
            jaxbObject.getTransportClientSecurity();
        // Client security is set only when the source has one; otherwise the field keeps its
        // current value.
        if(transportClientSecurity != null) {
            setClientSecurity(new TransportClientSecurity(repository,
                transportClientSecurity));
        }
    }
    
    // Enhancement contract version reported to OpenJPA
    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }
    
    /**
     * Class cache, filled on first use by the conditional expressions below, so each class name is
     * resolved at most once.
     */
    static Class abstractTransportActionClass;
    
    static Class transportClientSecurityClass;
    
    static Class transportSenderClass;
    
    /**
     * Number of persistent fields the superclass chain manages. The local field number 0 is offset
     * by it to form the absolute number OpenJPA uses.
     */
    private static int pcInheritedFieldCount =
        AbstractTransportAction.pcGetManagedFieldCount();
    
    private static String[] pcFieldNames;
    
    private static Class[] pcFieldTypes;
    
    private static byte[] pcFieldFlags;
    
    /**
     * Declared before the static block, so it is resolved before registration passes it on.
     */
    private static Class pcPCSuperclass =
        abstractTransportActionClass != null ? abstractTransportActionClass
            : (abstractTransportActionClass =
                pcClassForName("com.elronor.webservices.collaboration.profiles.cppa.AbstractTransportAction"));
    
    protected transient boolean pcVersionInit;
    
    static {
        // Single-entry parallel arrays describing the one local field, clientSecurity, at index 0.
        pcFieldNames = new String[] {"clientSecurity"};
        pcFieldTypes =
            new Class[] {transportClientSecurityClass != null ? transportClientSecurityClass
                : (transportClientSecurityClass =
                    pcClassForName("com.elronor.webservices.collaboration.profiles.cppa.TransportClientSecurity"))};
        pcFieldFlags = new byte[] {21};
        // Registers the class metadata with OpenJPA, together with a template instance built by
        // the no-argument constructor.
        org.apache.openjpa.enhance.PCRegistry.register(transportSenderClass !=
            null ? transportSenderClass : (transportSenderClass =
            pcClassForName("com.elronor.webservices.collaboration.profiles.cppa.TransportSender")),
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
            "TransportSender", new TransportSender());
    }
    
    /**
     * Turns a missing class into the unchecked NoClassDefFoundError, so the method can be used in
     * static initialisers.
     */
    static Class pcClassForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
    
    /**
     * Clears the superclass fields first, then clientSecurity, without notifying any state
     * manager.
     */
    protected void pcClearFields() {
        super.pcClearFields();
        clientSecurity = null;
    }
    
    /**
     * Creates a blank instance, optionally clears it, attaches the given state manager and copies
     * the primary key values from id.
     */
    public PersistenceCapable pcNewInstance(StateManager stateManager,
        Object id, boolean clear) {
        TransportSender fresh = new TransportSender();
        if(clear)
            fresh.pcClearFields();
        fresh.pcStateManager = stateManager;
        fresh.pcCopyKeyFieldsFromObjectId(id);
        return fresh;
    }
    
    public PersistenceCapable pcNewInstance(StateManager stateManager,
        boolean clear) {
        TransportSender fresh = new TransportSender();
        if(clear)
            fresh.pcClearFields();
        fresh.pcStateManager = stateManager;
        return fresh;
    }
    
    /**
     * One local field plus the superclass count.
     */
    protected static int pcGetManagedFieldCount() {
        return 1 + AbstractTransportAction.pcGetManagedFieldCount();
    }
    
    /**
     * Converts the absolute number to a local one, and negative results go back to the superclass.
     * For example, with an inherited count of 5, field 5 becomes local 0 and clientSecurity is
     * loaded from the state manager, while field 6 becomes local 1 and is rejected.
     */
    public void pcReplaceField(int field) {
        field -= pcInheritedFieldCount;
        if(field < 0)
            super.pcReplaceField(field + pcInheritedFieldCount);
        else
            switch(field) {
                case 0:
                    this.clientSecurity =
                        (TransportClientSecurity)this.pcStateManager.replaceObjectField(this,
                            field + pcInheritedFieldCount);
                    return;
                default:
                    throw new IllegalArgumentException();
            }
    }
    
    public void pcReplaceFields(int[] fields) {
        for(int i = 0; i < fields.length; i++)
            pcReplaceField(fields[i]);
    }
    
    /**
     * Gives the state manager the current value, using the same number mapping as pcReplaceField.
     */
    public void pcProvideField(int field) {
        field -= pcInheritedFieldCount;
        if(field < 0)
            super.pcProvideField(pcInheritedFieldCount + field);
        else
            switch(field) {
                case 0:
                    this.pcStateManager.providedObjectField(this, field
                        + pcInheritedFieldCount, this.clientSecurity);
                    return;
                default:
                    throw new IllegalArgumentException();
            }
    }
    
    public void pcProvideFields(int[] fields) {
        for(int i = 0; i < fields.length; i++)
            pcProvideField(fields[i]);
    }
    
    /**
     * Copies the raw reference from the other instance, without notifying the state manager.
     */
    protected void pcCopyField(TransportSender from, int field) {
        field -= pcInheritedFieldCount;
        if(field < 0)
            super.pcCopyField(from, field + pcInheritedFieldCount);
        else
            switch(field) {
                case 0:
                    this.clientSecurity = from.clientSecurity;
                    return;
                default:
                    throw new IllegalArgumentException();
            }
    }
    
    /**
     * Both instances must share one non-null state manager. A different manager gives
     * IllegalArgumentException, and no manager at all gives IllegalStateException.
     */
    public void pcCopyFields(Object fromObj, int[] fields) {
        TransportSender from = (TransportSender)fromObj;
        if(from.pcStateManager != this.pcStateManager)
            throw new IllegalArgumentException();
        if(this.pcStateManager == null)
            throw new IllegalStateException();
        for(int i = 0; i < fields.length; i++)
            pcCopyField(from, fields[i]);
    }
    
    /**
     * With no state manager the raw field is returned. Otherwise accessingField runs first, so a
     * lazily fetched value can be loaded before the read.
     */
    private static final TransportClientSecurity pcGetclientSecurity(TransportSender instance) {
        if(instance.pcStateManager == null)
            return instance.clientSecurity;
        int field = 0 + pcInheritedFieldCount;
        instance.pcStateManager.accessingField(field);
        return instance.clientSecurity;
    }
    
    /**
     * Unmanaged instances assign directly. Managed ones pass the old and new values to
     * settingObjectField and do not assign here, which leaves the write and change tracking to the
     * state manager.
     */
    private static final void pcSetclientSecurity(TransportSender instance,
        TransportClientSecurity val) {
        if(instance.pcStateManager == null) {
            instance.clientSecurity = val;
            return;
        }
        instance.pcStateManager.settingObjectField(instance, 0 + pcInheritedFieldCount,
            instance.clientSecurity, val, 0);
    }
    
    /**
     * Reads in exactly the order writeExternal writes: unmanaged data, detached state, state
     * manager, the inherited fields, then clientSecurity. Changing the order in only one of the
     * two methods breaks deserialization.
     */
    public void readExternal(java.io.ObjectInput in)
        throws java.io.IOException, ClassNotFoundException
    {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((org.apache.openjpa.enhance.StateManager)in.readObject());
        this.accessAuthenticationTokens = (List)in.readObject();
        // Once a state manager is attached, it is told about the collection field just read.
        if(this.pcStateManager != null)
            this.pcStateManager.proxyDetachedDeserialized(0);
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.transportProtocol = (String)in.readObject();
        this.transportProtocolVersion = (String)in.readObject();
        this.clientSecurity =
            (TransportClientSecurity)in.readObject();
    }
    
    protected void pcReadUnmanaged(java.io.ObjectInput in)
        throws java.io.IOException, ClassNotFoundException
    {
        super.pcReadUnmanaged(in);
    }
    
    /**
     * If the attached state manager's writeDetached returns true, it has handled the output and
     * nothing more is written. With no state manager, the detached state and a null state-manager
     * slot are written so that readExternal can read both.
     */
    public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
        pcWriteUnmanaged(out);
        if(this.pcStateManager != null) {
            if(this.pcStateManager.writeDetached(out))
                return;
        } else {
            out.writeObject(this.pcGetDetachedState());
            out.writeObject(null);
        }
        out.writeObject(this.accessAuthenticationTokens);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeObject(this.transportProtocol);
        out.writeObject(this.transportProtocolVersion);
        out.writeObject(this.clientSecurity);
    }
    
    protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException {
        super.pcWriteUnmanaged(out);
    }
}
