/*
 * Maps a parsed v20b transport receiver onto a persistent entity that stores optional server
 * security and an ordered list of endpoints, and implements the OpenJPA persistence contract by
 * hand. The parse override copies the receiver-specific data after the inherited fields are
 * parsed. Every read and write of the two persistent fields goes through static pcGet/pcSet
 * helpers, which notify the attached StateManager, if there is one, so that lazy loading and
 * change tracking work. Field numbers are local positions offset by the superclass's managed field
 * count. readExternal must read values in exactly the order writeExternal writes them.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;

import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.persistence.ElementDependent;

/**
 * Persistent transport receiver of a CPA, built from its v20b counterpart.
 * Holds the server security settings and the ordered list of endpoints.
 */
@SuppressWarnings("serial")
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class TransportReceiver
    extends AbstractTransportAction implements PersistenceCapable, Externalizable
{
    
    /**
     * Optional one-to-one link to server security. Persisting or removing this receiver cascades
     * to it, and it is marked dependent, so OpenJPA treats it as owned by this receiver.
     */
    @Dependent(true)
    @JoinColumn(name = "TransportServerSecurityOID", nullable = true)
    @OneToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST, CascadeType.REMOVE })
    private TransportServerSecurity serverSecurity;
    
    /**
     * The TransportReceiverEndpoints join table keeps the endpoints' list order in its Sequence
     * column. Each element is dependent, and persist and remove both cascade to it.
     */
    @ElementDependent(true)
    @OrderColumn(name = "Sequence")
    @JoinTable(name = "TransportReceiverEndpoints", joinColumns = @JoinColumn(name = "TransportReceiverOID"), inverseJoinColumns = @JoinColumn(name = "EndpointOID"))
    @OneToMany(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST, CascadeType.REMOVE })
    private List<Endpoint> endpoints;
    
    // no-argument constructor used by OpenJPA
    public TransportReceiver() {
        super();
    }
    
    /**
     * The superclass constructor takes the repository and the source object. The copying of
     * receiver-specific fields is done by the parseAbstractTransportAction override below.
     */
    public TransportReceiver(CpaObjectRepository objectRepository,
        com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportReceiver jaxbObject)
        throws CpaException
    {
        super(objectRepository, jaxbObject);
    }
    
    @Override
    protected void init() {
        // Superclass initialisation runs first. The empty list then gives the add and remove
        // methods a list to work on instead of null. Setting it through pcSetendpoints lets a
        // managed instance record the change.
        super.init();
        // pre-initialize some collections
        pcSetendpoints(this, new ArrayList<Endpoint>());
    }
    
    /**
     * Gets the value of the serverSecurity property.
     * 
     * @return possible object is {@link TransportServerSecurity }
     * 
     */
    public TransportServerSecurity getServerSecurity() {
        return pcGetserverSecurity(this);
    }
    
    /**
     * Sets the value of the serverSecurity property.
     * 
     * @param value allowed object is {@link TransportServerSecurity }
     * 
     */
    public void setServerSecurity(TransportServerSecurity value) {
        pcSetserverSecurity(this, value);
    }
    
    /**
     * Gets the endpoints as an unmodifiable view. Use the add and remove
     * methods to change them.
     * 
     * <p>
     * Objects of the following type(s) are in the collection {@link Endpoint }
     * 
     */
    public Collection getEndpoints() {
        // The view wraps the live list, so later adds and removes show through it, but callers
        // cannot change the list through it. The read goes through pcGetendpoints so that a lazily
        // loaded list is fetched first.
        return Collections.unmodifiableCollection(pcGetendpoints(this));
    }
    
    /**
     * Appends to the end of the list. A null endpoint is ignored and gives false. Duplicates are
     * not checked.
     */
    public boolean addEndpoint(Endpoint endpoint) {
        boolean changed = false;
        if(endpoint != null) {
            changed = pcGetendpoints(this).add(endpoint);
        }
        return changed;
    }
    
    /**
     * Inserts at index and shifts later endpoints along. The index must be between 0 and the
     * current size inclusive, or the list throws IndexOutOfBoundsException. For example, in a list
     * of two, index 2 appends the endpoint as the third. Any non-null endpoint gives true.
     */
    public boolean addEndpoint(Endpoint endpoint, int index) {
        boolean changed = false;
        if(endpoint != null) {
            pcGetendpoints(this).add(index, endpoint);
            changed = true;
        }
        return changed;
    }
    
    /**
     * Removes the first endpoint equal to the argument and reports whether one was found. Null
     * gives false without touching the list.
     */
    public boolean removeEndpoint(Endpoint endpoint) {
        boolean changed = false;
        if(endpoint != null) {
            changed = pcGetendpoints(this).remove(endpoint);
        }
        return changed;
    }
    
    /**
     * Empties the list but keeps the same list object, so views already returned by getEndpoints
     * now show it as empty.
     */
    public void removeAllEndpoint() {
        pcGetendpoints(this).clear();
    }
    
    @Override
    protected void parseAbstractTransportAction(CpaObjectRepository repository,
        com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractTransportAction abstractTransportAction)
        throws CpaException
    {
        // Inherited fields are parsed first. The cast then assumes the source is a v20b
        // TransportReceiver and throws ClassCastException for any other transport action.
        super.parseAbstractTransportAction(repository, abstractTransportAction);
        final com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportReceiver jaxbObject =
            (com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportReceiver)abstractTransportAction;
        
        com.elronor.webservices.collaboration.profiles.cppa.v20b.TransportServerSecurity transportServerSecurity =
            jaxbObject.getTransportServerSecurity();
        // Server security is set only when the source has one; otherwise the field keeps its
        // current value.
        if(transportServerSecurity != null) {
            setServerSecurity(new TransportServerSecurity(repository, transportServerSecurity));
        }
        
        // Each source endpoint becomes a new Endpoint, appended in source order, so the Sequence
        // column records the document's order.
        Iterator iterator = jaxbObject.getEndpoints().iterator();
        com.elronor.webservices.collaboration.profiles.cppa.v20b.Endpoint jaxbEndpoint = null;
        while(iterator.hasNext()) {
            jaxbEndpoint =
                (com.elronor.webservices.collaboration.profiles.cppa.v20b.Endpoint)iterator.next();
            addEndpoint(new Endpoint(jaxbEndpoint));
            
        }
    }
    
    // Enhancement contract version reported to OpenJPA
    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }
    
    /**
     * Class cache, filled on first use by the conditional expressions below, so each class name is
     * resolved with Class.forName at most once.
     */
    static Class abstractTransportActionClass;
    
    static Class listClass;
    
    static Class transportServerSecurityClass;
    
    static Class transportReceiverClass;
    
    /**
     * Number of persistent fields the superclass chain manages. The local field numbers 0 and 1
     * are offset by it to form the absolute numbers OpenJPA uses.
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
        // Names, types and flags are parallel arrays in local field order: index 0 is endpoints
        // and index 1 is serverSecurity, matching the switch cases below.
        pcFieldNames = new String[] {"endpoints", "serverSecurity"};
        pcFieldTypes =
            new Class[] {listClass != null ? listClass
                : (listClass = pcClassForName("java.util.List")),
                transportServerSecurityClass != null ? transportServerSecurityClass
                    : (transportServerSecurityClass =
                        pcClassForName("com.elronor.webservices.collaboration.profiles.cppa.TransportServerSecurity"))};
        pcFieldFlags = new byte[] {5, 21};
        // Registers the class metadata with OpenJPA, together with a template instance built by
        // the no-argument constructor.
        org.apache.openjpa.enhance.PCRegistry.register(transportReceiverClass !=
            null ? transportReceiverClass : (transportReceiverClass =
            pcClassForName("com.elronor.webservices.collaboration.profiles.cppa.TransportReceiver")),
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
            "TransportReceiver", new TransportReceiver());
    }
    
    /**
     * Turns a missing class into the unchecked NoClassDefFoundError, so the method can be used in
     * static initialisers, which cannot throw the checked exception.
     */
    static Class pcClassForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
    
    /**
     * Clears the superclass fields first, then both local fields, without notifying any state
     * manager.
     */
    protected void pcClearFields() {
        super.pcClearFields();
        this.endpoints = null;
        serverSecurity = null;
    }
    
    /**
     * Creates a blank instance, optionally clears it, attaches the given state manager and copies
     * the primary key values from id.
     */
    public PersistenceCapable pcNewInstance(StateManager stateManager,
        Object id, boolean clear) {
        TransportReceiver fresh = new TransportReceiver();
        if(clear)
            fresh.pcClearFields();
        fresh.pcStateManager = stateManager;
        fresh.pcCopyKeyFieldsFromObjectId(id);
        return fresh;
    }
    
    public PersistenceCapable pcNewInstance(StateManager stateManager,
        boolean clear) {
        TransportReceiver fresh = new TransportReceiver();
        if(clear)
            fresh.pcClearFields();
        fresh.pcStateManager = stateManager;
        return fresh;
    }
    
    /**
     * Two local fields plus the superclass count. A subclass would offset its own fields by this
     * total.
     */
    protected static int pcGetManagedFieldCount() {
        return 2 + AbstractTransportAction.pcGetManagedFieldCount();
    }
    
    /**
     * Converts the absolute number to a local one. A negative result belongs to the superclass,
     * which gets the original number back. For example, with an inherited count of 5, field 6
     * becomes local 1 and serverSecurity is loaded from the state manager, while field 3 goes to
     * the superclass unchanged.
     */
    public void pcReplaceField(int field) {
        field -= pcInheritedFieldCount;
        if(field < 0)
            super.pcReplaceField(field + pcInheritedFieldCount);
        else
            switch(field) {
                case 0:
                    this.endpoints =
                        (List)this.pcStateManager.replaceObjectField(this,
                            field + pcInheritedFieldCount);
                    return;
                case 1:
                    this.serverSecurity =
                        (TransportServerSecurity)this.pcStateManager.replaceObjectField(this,
                            field + pcInheritedFieldCount);
                    return;
                default:
                    // Rejects any number beyond this class's two fields.
                    throw new IllegalArgumentException();
            }
    }
    
    public void pcReplaceFields(int[] fields) {
        for(int i = 0; i < fields.length; i++)
            pcReplaceField(fields[i]);
    }
    
    /**
     * Gives the state manager the current field value, using the same number mapping as
     * pcReplaceField.
     */
    public void pcProvideField(int field) {
        field -= pcInheritedFieldCount;
        if(field < 0)
            super.pcProvideField(pcInheritedFieldCount + field);
        else
            switch(field) {
                case 0:
                    this.pcStateManager.providedObjectField(this, field
                        + pcInheritedFieldCount, this.endpoints);
                    return;
                case 1:
                    this.pcStateManager.providedObjectField(this, field
                        + pcInheritedFieldCount, this.serverSecurity);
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
     * Copies the raw reference from the other instance, without notifying the state manager. The
     * endpoint list object ends up shared, not duplicated.
     */
    protected void pcCopyField(TransportReceiver from, int field) {
        field -= pcInheritedFieldCount;
        if(field < 0)
            super.pcCopyField(from, field + pcInheritedFieldCount);
        else
            switch(field) {
                case 0:
                    this.endpoints = from.endpoints;
                    return;
                case 1:
                    this.serverSecurity = from.serverSecurity;
                    return;
                default:
                    throw new IllegalArgumentException();
            }
    }
    
    public void pcCopyFields(Object fromObj, int[] fields) {
        TransportReceiver from = (TransportReceiver)fromObj;
        // Both instances must share one non-null state manager. A different manager gives
        // IllegalArgumentException, and no manager at all gives IllegalStateException.
        if(from.pcStateManager != this.pcStateManager)
            throw new IllegalArgumentException();
        if(this.pcStateManager == null)
            throw new IllegalStateException();
        for(int i = 0; i < fields.length; i++)
            pcCopyField(from, fields[i]);
    }
    
    /**
     * With no state manager the raw field is returned. Otherwise accessingField is called first,
     * so the state manager can load the lazily fetched list before it is read.
     */
    private static final List pcGetendpoints(TransportReceiver instance) {
        if(instance.pcStateManager == null)
            return instance.endpoints;
        int field = 0 + pcInheritedFieldCount;
        instance.pcStateManager.accessingField(field);
        return instance.endpoints;
    }
    
    /**
     * Unmanaged instances assign the field directly. Managed ones pass the old and new values to
     * settingObjectField and do not assign here, which leaves the write and dirty tracking to the
     * state manager.
     */
    private static final void pcSetendpoints(TransportReceiver instance, List val) {
        if(instance.pcStateManager == null) {
            instance.endpoints = val;
            return;
        }
        instance.pcStateManager.settingObjectField(instance, 0 + pcInheritedFieldCount,
            instance.endpoints, val, 0);
    }
    
    private static final TransportServerSecurity pcGetserverSecurity(TransportReceiver instance) {
        if(instance.pcStateManager == null)
            return instance.serverSecurity;
        int field = 1 + pcInheritedFieldCount;
        instance.pcStateManager.accessingField(field);
        return instance.serverSecurity;
    }
    
    private static final void pcSetserverSecurity(TransportReceiver instance,
        TransportServerSecurity val) {
        if(instance.pcStateManager == null) {
            instance.serverSecurity = val;
            return;
        }
        instance.pcStateManager.settingObjectField(instance, 1 + pcInheritedFieldCount,
            instance.serverSecurity, val, 0);
    }
    
    /**
     * Reads in exactly the order writeExternal writes: unmanaged data, detached state, state
     * manager, the inherited fields, then endpoints and serverSecurity. Changing the order in only
     * one of the two methods breaks deserialization.
     */
    public void readExternal(java.io.ObjectInput in)
        throws java.io.IOException, ClassNotFoundException
    {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((org.apache.openjpa.enhance.StateManager)in.readObject());
        this.accessAuthenticationTokens = (List)in.readObject();
        // Once a state manager is attached, it is told about each collection field just read.
        if(this.pcStateManager != null)
            this.pcStateManager.proxyDetachedDeserialized(0);
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.transportProtocol = (String)in.readObject();
        this.transportProtocolVersion = (String)in.readObject();
        this.endpoints = (List)in.readObject();
        if(this.pcStateManager != null)
            this.pcStateManager.proxyDetachedDeserialized(5);
        this.serverSecurity = (TransportServerSecurity)in.readObject();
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
        out.writeObject(this.endpoints);
        out.writeObject(this.serverSecurity);
    }
    
    protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException {
        super.pcWriteUnmanaged(out);
    }
}
