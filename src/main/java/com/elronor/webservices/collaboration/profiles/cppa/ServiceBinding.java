package com.elronor.webservices.collaboration.profiles.cppa;

import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.webservices.protocols.ebxml.Service;

import java.io.Externalizable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.PersistentMap;
import org.apache.openjpa.persistence.jdbc.ContainerTable;
import org.apache.openjpa.persistence.jdbc.ElementJoinColumn;
import org.apache.openjpa.persistence.jdbc.KeyColumn;
import org.apache.openjpa.persistence.jdbc.XJoinColumn;

/**
 * Stores information about a CPA service binding.  It contains a service and any number of CanSend and CanReceive
 * elements.
 *
 */
@Entity
@Table(name = "ServiceBindings")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {
    "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
    justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class ServiceBinding extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;
    // JPA uses this value for optimistic locking. It is stored in the JdoVersion column.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;
    @Column(name = "Service")
    private String service;
    @Column(name = "ServiceType")
    private String serviceType;
    // Both maps are keyed by action name, held in the MsgAction column. New elements are persisted
    // with this binding, and because elements are dependent, OpenJPA deletes an element that is
    // removed from the map.
    @ElementJoinColumn(name = "CanSendOID")
    @KeyColumn(name = "MsgAction")
    @ContainerTable(name = "SvcBindingCanSends",
        joinColumns = { @XJoinColumn(name = "ServiceBindingOID") })
    @PersistentMap(elementType = CanSend.class, keyType = String.class,
                    keyCascade = CascadeType.PERSIST, elementCascade = CascadeType.PERSIST,
                    fetch = FetchType.LAZY)
    @ElementDependent(true)
    private Map canSends = new HashMap();
    @ElementJoinColumn(name = "CanReceiveOID")
    @KeyColumn(name = "MsgAction")
    @ContainerTable(name = "SvcBindingCanReceives",
        joinColumns = { @XJoinColumn(name = "ServiceBindingOID") })
    @PersistentMap(elementType = CanReceive.class, keyType = String.class,
                    keyCascade = CascadeType.PERSIST, elementCascade = CascadeType.PERSIST,
                    fetch = FetchType.LAZY)
    @ElementDependent(true)
    private Map canReceives = new HashMap();

    /**
     * Creates a new <code>ServiceBinding</code> object from the supplied v2.0b message.
     *
     * @param repository a <code>CpaObjectRepository</code> which may hold <code>CanSend</code>s
     *                   or <code>CanReceive</code>s for this <code>ServiceBinding</code>
     * @param serviceBinding the v2.0b version of this CPA element
     *
     * @exception CpaException thrown if a problem occurs parsing the supplied object
     */
    public ServiceBinding(final CpaObjectRepository repository,
            final com.elronor.webservices.collaboration.profiles
                .cppa.v20b.ServiceBinding serviceBinding)
            throws CpaException {
        // Calling this() keeps the empty map initializers in effect before parsing adds to the
        // maps.
        this();
        parseServiceBinding(repository, serviceBinding);
    }

    /**
     * Gets the generated object identifier for this object.
     *
     * @return  a <code>long</code>
     */
    public long getJpaId() {
        // Read through the accessor so a managed instance can load the field.
        return pcGetjpaId(this);
    }

    /**
     * Gets the generated object version.
     */
    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    /**
     * Gets the <code>Service</code> object associated with this <code>ServiceBinding</code>.
     *
     * @return a <code>Service</code> object containing the service and service
     *         type for this service binding
     */
    public Service getService() {
        // A new Service is built on each call, so changes to it are not written back. Use
        // setService.
        return new Service(pcGetservice(this), pcGetserviceType(this));
    }

    /**
     * Sets the name of the service associated with this <code>ServiceBinding</code>.
     *
     * @param service the <code>Service</code> object containing the name and type of
     *        service with which this <code>ServiceBinding</code> associates
     */
    public void setService(final Service service) {
        // A null service throws NullPointerException before either field changes.
        pcSetservice(this, service.getService());
        pcSetserviceType(this, service.getServiceType());
    }

    /**
     * Returns a collection of all of the <code>CanSend</code> objects associated with
     * this <code>ServiceBinding</code>.
     *
     * @return a collection of <code>CanSend</code> objects
     */
    public Collection getCanSends() {
        // This is a read-only view of the live values, so later adds and removes show through it.
        return Collections.unmodifiableCollection(pcGetcanSends(this).values());

    }

    /**
     * Gets the <code>CanSend</code> object associated with the action with the given name.
     *
     * @param  action a <code>String</code> containing an action name
     *
     * @return the <code>CanSend</code> object associated with the given action name
     */
    public CanSend getCanSend(final String action) {
        return (CanSend) pcGetcanSends(this).get(action);
    }

    /**
     * Gets the first <code>CanSend</code> object associated with this <code>ServiceBinding</code>.
     *
     * @return the first <code>CanSend</code> object associated with this <code>ServiceBinding</code>
     */
    public CanSend getDefaultCanSend() {
        // "First" follows the map's iteration order, which for a HashMap is not insertion order.
        // Returns null when the map is empty.
        if (pcGetcanSends(this).size() > 0) {
            return (CanSend) pcGetcanSends(this).values().iterator().next();
        }
        return null;
    }

    /**
     * Adds a <code>CanSend</code> object to the list of sendable messages for this
     * service binding.
     *
     * @param canSend a <code>CanSend</code> object to add to this <code>ServiceBinding</code>
     */
    public void addCanSend(final CanSend canSend) {
        // Keyed by the action of this party's action binding. Adding a CanSend whose action is
        // already present replaces the stored one.
        pcGetcanSends(this).put(canSend.getThisPartyActionBinding().getAction(), canSend);
    }

    /**
     * Removes the <code>CanSend</code> object associated with the action with the given
     * name from this <code>ServiceBinding</code>.
     *
     * @param  action  a <code>String</code> containing an action name
     *
     * @return a <code>CanSend</code> object containing information about the removed element
     */
    public CanSend removeCanSend(final String action) {
        return (CanSend) pcGetcanSends(this).remove(action);
    }

    /**
     * Removes the given <code>CanSend</code> object from this <code>ServiceBinding</code>.
     *
     * @param   canSend a <code>CanSend</code> object with the same action name as
     *        the object to be removed
     *
     * @return  the <code>CanSend</code> which was removed
     */
    public CanSend removeCanSend(final CanSend canSend) {
        // Removes whatever is stored under the same action, which may be a different object from
        // the argument.
        return removeCanSend(canSend.getThisPartyActionBinding().getAction());
    }


    /**
     * Removes any and all of the <code>CanSend</code>s from this <code>ServiceBinding</code>.
     */
    public void removeAllCanSends() {
        // Because elements are dependent, clearing the map also schedules the removed CanSends for
        // deletion when this object is managed.
        pcGetcanSends(this).clear();
    }

    /**
     * Returns a collection of all of the <code>CanReceive</code> objects associated with
     * this <code>ServiceBinding</code>.
     *
     * @return a collection of <code>CanReceive</code> objects
     */
    public Collection getCanReceives() {
        return Collections.unmodifiableCollection(pcGetcanReceives(this).values());
    }

    /**
     * Gets the <code>CanReceive</code> object associated with the action with the given name.
     *
     * @param  action a <code>String</code> containing an action name
     *
     * @return the <code>CanReceive</code> object associated with the given action name
     */
    public CanReceive getCanReceive(final String action) {
        return (CanReceive) pcGetcanReceives(this).get(action);
    }

    /**
     * Gets the first <code>CanReceive</code> object associated with this <code>ServiceBinding</code>.
     *
     * @return the first <code>CanReceive</code> object associated with this <code>ServiceBinding</code>
     */
    public CanReceive getDefaultCanReceive() {
        // "First" follows the map's iteration order, which for a HashMap is not insertion order.
        // Returns null when empty.
        if (pcGetcanReceives(this).size() > 0) {
            return (CanReceive) pcGetcanReceives(this).values().iterator().next();
        }
        return null;
    }

    /**
     * Adds a <code>CanReceive</code> object to the list of receivable messages for this
     * service binding.
     *
     * @param canReceive a <code>CanReceive</code> object to add to this <code>ServiceBinding</code>
     */
    public void addCanReceive(final CanReceive canReceive) {
        // A CanReceive with an action already present replaces the stored one.
        pcGetcanReceives(this).put(canReceive.getThisPartyActionBinding().getAction(), canReceive);
    }

    /**
     * Removes the <code>CanReceive</code> object associated with the action with the given name
     * from this <code>ServiceBinding</code>.
     *
     * @param  action a <code>String</code> containing an action name
     *
     * @return a <code>CanReceive</code> object containing information about the removed element
     */
    public CanReceive removeCanReceive(final String action) {
        return (CanReceive) pcGetcanReceives(this).remove(action);
    }

    /**
     * Removes the given <code>CanReceive</code> object from this <code>ServiceBinding</code>.
     *
     *@param  canReceive a <code>CanReceive</code> object with the same action name as
     *                    the object to be removed
     *
     *@return  a <code>CanReceive</code> object containing information about
     *         the removed object
     */
    public CanReceive removeCanReceive(final CanReceive canReceive) {
        // Removes whatever is stored under the same action, which may be a different object from
        // the argument.
        return removeCanReceive(canReceive.getThisPartyActionBinding().getAction());
    }

    /**
     * Removes all <code>CanReceive</code> objects from this <code>ServiceBinding</code>.
     */
    public void removeAllCanReceives() {
        pcGetcanReceives(this).clear();
    }

    /**
     * Parses the supplied <code>ServiceBinding</code> object.
     *
     * @param  repository a <code>CpaObjectRepository</code> which may hold <code>CanSend</code>s
     *                    or <code>CanReceive</code>s for this <code>ServiceBinding</code>
     * @param serviceBinding  a <code>com.elronor.webservices.collaboration.profiles
     *                        .cppa.v20b.ServiceBinding</code> for this version
     *                        of the CPA spec
     *
     * @exception   CpaException thrown if a problem arises while parsing this object
     */
    protected void parseServiceBinding(final CpaObjectRepository repository,
            final com.elronor.webservices.collaboration.profiles
                .cppa.v20b.ServiceBinding serviceBinding)
            throws CpaException {
        pcSetservice(this, serviceBinding.getService());
        pcSetserviceType(this, serviceBinding.getServiceType());

        // Entries are keyed by action, so a later CanSend with the same action replaces an earlier
        // one. The same holds for CanReceive below.
        for (final Iterator canSends
                = serviceBinding.getCanSends().iterator(); canSends.hasNext();) {
            final com.elronor.webservices.collaboration.profiles
                .cppa.v20b.CanSend canSend
                    = (com.elronor.webservices.collaboration.profiles
                        .cppa.v20b.CanSend) canSends.next();
            addCanSend(new CanSend(repository, canSend));
        }

        for (final Iterator canReceives
                = serviceBinding.getCanReceives().iterator(); canReceives.hasNext();) {
            final com.elronor.webservices.collaboration.profiles
                .cppa.v20b.CanReceive canReceive
                    = (com.elronor.webservices.collaboration.profiles
                        .cppa.v20b.CanReceive) canReceives.next();
            addCanReceive(new CanReceive(repository, canReceive));
        }
    }
    /*
     * Intercepts attribute get, set
     */
    private static final Map pcGetcanReceives(ServiceBinding instance) {
        // With no state manager the object is unmanaged, and the field is read directly with no
        // lazy loading.
        if (instance.pcStateManager == null)
            return instance.canReceives;
        // Offset 0 is canReceives in pcFieldNames. accessingField lets the state manager load the
        // lazily fetched map before it is returned.
        int field = pcInheritedFieldCount + 0;
        instance.pcStateManager.accessingField(field);
        return instance.canReceives;
    }

    private static final void pcSetcanReceives(ServiceBinding instance, Map newValue) {
        if (instance.pcStateManager == null) {
            instance.canReceives = newValue;
            return;
        }
        // Writes go through the state manager so the change is recorded as dirty. Assigning the
        // field directly would skip that.
        instance.pcStateManager.settingObjectField(instance,pcInheritedFieldCount + 0, instance.canReceives, newValue, 0);
    }
    private static final Map pcGetcanSends(ServiceBinding instance) {
        if (instance.pcStateManager == null)
            return instance.canSends;
        int field = pcInheritedFieldCount + 1;
        instance.pcStateManager.accessingField(field);
        return instance.canSends;
    }

    private static final void pcSetcanSends(ServiceBinding instance, Map newValue) {
        if (instance.pcStateManager == null) {
            instance.canSends = newValue;
            return;
        }
        instance.pcStateManager.settingObjectField(instance,pcInheritedFieldCount + 1, instance.canSends, newValue, 0);
    }
    private static final long pcGetjpaId(ServiceBinding instance) {
        if (instance.pcStateManager == null)
            return instance.jpaId;
        int field = pcInheritedFieldCount + 2;
        instance.pcStateManager.accessingField(field);
        return instance.jpaId;
    }

    private static final void pcSetjpaId(ServiceBinding instance, long newValue) {
        if (instance.pcStateManager == null) {
            instance.jpaId = newValue;
            return;
        }
        instance.pcStateManager.settingLongField(instance,pcInheritedFieldCount + 2, instance.jpaId, newValue, 0);
    }
    private static final int pcGetjpaVersion(ServiceBinding instance) {
        if (instance.pcStateManager == null)
            return instance.jpaVersion;
        int field = pcInheritedFieldCount + 3;
        instance.pcStateManager.accessingField(field);
        return instance.jpaVersion;
    }

    private static final void pcSetjpaVersion(ServiceBinding instance, int newValue) {
        if (instance.pcStateManager == null) {
            instance.jpaVersion = newValue;
            // Recording that a version was set without a state manager makes pcIsDetached report
            // true even when the version is 0.
            instance.pcVersionInit = true;
            return;
        }
        instance.pcStateManager.settingIntField(instance,pcInheritedFieldCount + 3, instance.jpaVersion, newValue, 0);
    }
    private static final String pcGetservice(ServiceBinding instance) {
        if (instance.pcStateManager == null)
            return instance.service;
        int field = pcInheritedFieldCount + 4;
        instance.pcStateManager.accessingField(field);
        return instance.service;
    }

    private static final void pcSetservice(ServiceBinding instance, String newValue) {
        if (instance.pcStateManager == null) {
            instance.service = newValue;
            return;
        }
        instance.pcStateManager.settingStringField(instance,pcInheritedFieldCount + 4, instance.service, newValue, 0);
    }
    private static final String pcGetserviceType(ServiceBinding instance) {
        if (instance.pcStateManager == null)
            return instance.serviceType;
        int field = pcInheritedFieldCount + 5;
        instance.pcStateManager.accessingField(field);
        return instance.serviceType;
    }

    private static final void pcSetserviceType(ServiceBinding instance, String newValue) {
        if (instance.pcStateManager == null) {
            instance.serviceType = newValue;
            return;
        }
        instance.pcStateManager.settingStringField(instance,pcInheritedFieldCount + 5, instance.serviceType, newValue, 0);
    }
    /*
     * Generated code
     */
    protected transient StateManager pcStateManager;

    // Lazily resolved class references, filled in on first use
    static Class mapClass;
    static Class stringClass;
    static Class serviceBindingClass;

    // The order of these names sets each field's index: canReceives 0, canSends 1, jpaId 2,
    // jpaVersion 3, service 4, serviceType 5. The offsets in the pcGet/pcSet methods and the cases
    // in pcReplaceField, pcProvideField and pcCopyField must use the same order, and pcFieldTypes
    // and pcFieldFlags must list their entries in it too.
    private static String[] pcFieldNames = {"canReceives","canSends","jpaId","jpaVersion","service","serviceType",};
    // Each class is loaded on first use and cached in its static field. A missing class surfaces
    // as NoClassDefFoundError from loadClass.
    private static Class[] pcFieldTypes = {mapClass != null ? mapClass : (mapClass = loadClass("java.util.Map")),mapClass != null ? mapClass : (mapClass = loadClass("java.util.Map")),Long.TYPE,Integer.TYPE,stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")),};
    private static byte[] pcFieldFlags = {5,5,26,21,26,26,};
    private static Class pcPCSuperclass;
    // This count is never assigned in this class, so it stays 0 and every absolute field index
    // equals the local one.
    private static int pcInheritedFieldCount;

    public ServiceBinding() {
    }

    // After this, getters that read the maps without a state manager return null maps, and callers
    // such as getCanSends would fail.
    protected void pcClearFields() {
        this.canReceives = null;
        this.canSends = null;
        this.jpaId = 0L;
        this.jpaVersion = 0;
        this.service = null;
        this.serviceType = null;
    }

    // When pcVersionInit is true the fields are cleared first, so both maps become null rather
    // than the empty HashMaps from the field initializers. The id is then copied from oid.
    public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object oid, boolean pcVersionInit) {
        ServiceBinding result = new ServiceBinding();
        if (pcVersionInit)
            result.pcClearFields();
        result.pcStateManager = pcStateManager;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean pcVersionInit) {
        ServiceBinding result = new ServiceBinding();
        if (pcVersionInit)
            result.pcClearFields();
        result.pcStateManager = pcStateManager;
        return result;
    }

    protected static int pcGetManagedFieldCount() {
        // Must equal the length of pcFieldNames, pcFieldTypes and pcFieldFlags.
        return 6;
    }

    // An index below the inherited count, or above 5 after subtracting it, throws
    // IllegalArgumentException.
    public void pcReplaceField(int index) {
        index -= pcInheritedFieldCount;
        if (index < 0)
            throw new IllegalArgumentException();
        switch(index) {
            case 0: this.canReceives = (Map)this.pcStateManager.replaceObjectField(this,index+pcInheritedFieldCount);return;
            case 1: this.canSends = (Map)this.pcStateManager.replaceObjectField(this,index+pcInheritedFieldCount);return;
            case 2: this.jpaId = this.pcStateManager.replaceLongField(this,index+pcInheritedFieldCount);return;
            // Setting pcVersionInit here marks that a version was loaded, which pcIsDetached
            // relies on.
            case 3: this.jpaVersion = this.pcStateManager.replaceIntField(this,index+pcInheritedFieldCount);
            this.pcVersionInit = true; return;
            case 4: this.service = this.pcStateManager.replaceStringField(this,index+pcInheritedFieldCount);return;
            case 5: this.serviceType = this.pcStateManager.replaceStringField(this,index+pcInheritedFieldCount);return;
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcReplaceField(indices[i]);
        }
    }

    public void pcProvideField(int index) {
        index -= pcInheritedFieldCount;
        if (index < 0)
            throw new IllegalArgumentException();
        switch(index) {
            case 0: this.pcStateManager.providedObjectField(this,index+pcInheritedFieldCount, this.canReceives);return;
            case 1: this.pcStateManager.providedObjectField(this,index+pcInheritedFieldCount, this.canSends);return;
            case 2: this.pcStateManager.providedLongField(this,index+pcInheritedFieldCount, this.jpaId);return;
            case 3: this.pcStateManager.providedIntField(this,index+pcInheritedFieldCount, this.jpaVersion);return;
            case 4: this.pcStateManager.providedStringField(this,index+pcInheritedFieldCount, this.service);return;
            case 5: this.pcStateManager.providedStringField(this,index+pcInheritedFieldCount, this.serviceType);return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcProvideField(indices[i]);
        }
    }

    protected void pcCopyField(ServiceBinding obj, int index) {
        index -= pcInheritedFieldCount;
        if (index < 0)
            throw new IllegalArgumentException();
        switch(index) {
            case 0: this.canReceives = obj.canReceives; return;
            case 1: this.canSends = obj.canSends; return;
            case 2: this.jpaId = obj.jpaId; return;
            case 3: this.jpaVersion = obj.jpaVersion; return;
            case 4: this.service = obj.service; return;
            case 5: this.serviceType = obj.serviceType; return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object obj, int[] indices) {
        ServiceBinding o = (ServiceBinding)obj;
        // Both objects must share one state manager. The second check rejects the case where both
        // managers are null.
        if (o.pcStateManager != this.pcStateManager)
            throw new IllegalArgumentException();
        if (this.pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < indices.length; i++) {
            pcCopyField(o, indices[i]);
        }
    }

    public Object pcGetGenericContext() {
        if (this.pcStateManager == null)
            return null;
        return this.pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId() {
        if (this.pcStateManager == null)
            return null;
        return this.pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isDeleted();
    }

    public boolean pcIsDirty() {
        if (this.pcStateManager == null)
            return false;
        StateManager m = this.pcStateManager;
        // The dirty check runs before isDirty so field changes the manager has not yet seen are
        // counted.
        RedefinitionHelper.dirtyCheck(m);
        return m.isDirty();
    }

    public boolean pcIsNew() {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.serializing();
    }

    public void pcDirty(String fieldName) {
        if (this.pcStateManager == null)
            return;
        this.pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }

    // Unmanaged instances report their own version field, boxed as an Integer.
    public Object pcGetVersion() {
        if (this.pcStateManager == null)
            return new Integer(this.jpaVersion);
        return this.pcStateManager.getVersion();
    }

    // If a manager is already attached, the current manager decides what replaces it, so this is
    // not a plain assignment.
    public synchronized void pcReplaceStateManager(StateManager sm)
        throws SecurityException {
        if (this.pcStateManager != null)
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
        else
            this.pcStateManager = sm;
    }

    public void pcCopyKeyFieldsToObjectId(
        org.apache.openjpa.enhance.FieldSupplier fs, Object oid) {
        // Copying key fields into an object id is not supported for this class and always throws.
        throw new org.apache.openjpa.util.InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object o) {
        throw new org.apache.openjpa.util.InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(
        org.apache.openjpa.enhance.FieldConsumer fm, Object oid) {
        // oid must be a LongId; any other type throws ClassCastException. Index 2 is jpaId.
        org.apache.openjpa.util.LongId k = (org.apache.openjpa.util.LongId) oid;
        fm.storeLongField(2 + pcInheritedFieldCount, k.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        org.apache.openjpa.util.LongId k = (org.apache.openjpa.util.LongId) oid;
        this.jpaId = k.getId();
    }

    public Object pcNewObjectIdInstance(Object oid) {
        // The object id is built from the String form of the id, so oid must be a String.
        return new org.apache.openjpa.util.LongId(
            serviceBindingClass != null ? serviceBindingClass : (serviceBindingClass = loadClass("com.elronor.webservices.collaboration.profiles.cppa.ServiceBinding")),
            (String) oid);
    }

    public Object pcNewObjectIdInstance() {
        return new org.apache.openjpa.util.LongId(
            serviceBindingClass != null ? serviceBindingClass : (serviceBindingClass = loadClass("com.elronor.webservices.collaboration.profiles.cppa.ServiceBinding")),
            this.jpaId);
    }

    static {
        // Registers the field metadata with OpenJPA when the class loads. The static arrays are
        // declared above this block, so they are initialized before it runs, because static
        // initializers run in textual order. A null pcPCSuperclass means no persistent superclass.
        PCRegistry.register(
            serviceBindingClass != null ? serviceBindingClass : (serviceBindingClass = loadClass("com.elronor.webservices.collaboration.profiles.cppa.ServiceBinding")),
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
            "ServiceBinding", new ServiceBinding());
    }

    // ClassNotFoundException is rethrown as NoClassDefFoundError, so callers of loadClass need not
    // catch a checked exception.
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    private transient Object pcDetachedState;

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object state) {
        pcDetachedState = state;
    }

    protected transient boolean pcVersionInit;

    // Returns TRUE or FALSE when it can decide, and null when it cannot. Without a state manager,
    // a detached state other than DESERIALIZED, a nonzero version, or a version written through
    // pcSetjpaVersion or pcReplaceField each count as detached.
    public java.lang.Boolean pcIsDetached() {
        if (pcStateManager != null) {
            if (pcStateManager.isDetached())
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
        } else if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
            return Boolean.TRUE;
        else if (jpaVersion != 0)
            return Boolean.TRUE;
        else if (pcVersionInit)
            return Boolean.TRUE;
        return null;
    }

    // No unmanaged state exists, so nothing is read here or written in pcWriteUnmanaged. The two
    // methods must stay symmetric.
    protected void pcReadUnmanaged(java.io.ObjectInput in)
        throws java.io.IOException, java.lang.ClassNotFoundException {
    }

    protected void pcWriteUnmanaged(java.io.ObjectOutput out)
        throws java.io.IOException {
    }

    // The read order must mirror writeExternal exactly: unmanaged data, detached state, state
    // manager, canReceives, canSends, jpaId, jpaVersion, service, serviceType. Reordering either
    // side corrupts every later field.
    public void readExternal(java.io.ObjectInput in)
        throws java.io.IOException, java.lang.ClassNotFoundException {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager)in.readObject());
        this.canReceives = (Map)in.readObject();
        // Here 0 and 1 are the positions of canReceives and canSends in pcFieldNames, given
        // without the inherited offset.
        if (this.pcStateManager != null) this.pcStateManager.proxyDetachedDeserialized(0);
        this.canSends = (Map)in.readObject();
        if (this.pcStateManager != null) this.pcStateManager.proxyDetachedDeserialized(1);
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.service = (String)in.readObject();
        this.serviceType = (String)in.readObject();
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    public void writeExternal(java.io.ObjectOutput out)
        throws java.io.IOException {

        pcWriteUnmanaged(out);
        // When a state manager is present and its writeDetached returns true, it has written the
        // whole object and the field writes below are skipped. Otherwise the detached state and a
        // null state manager are written first, so readExternal always finds two objects before
        // the fields.
        if (this.pcStateManager != null) {
            if (this.pcStateManager.writeDetached(out)) return;
        } else {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        out.writeObject(this.canReceives);
        out.writeObject(this.canSends);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeObject(this.service);
        out.writeObject(this.serviceType);
    }
}
