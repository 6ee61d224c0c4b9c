/*
 * Persists a set of certificate entries, each tagged with a namespace, a key and a certificate ID
 * string, and lets callers add, look up, test for and remove entries. Every read or write of the
 * item set, the id and the version goes through static pc accessor helpers. When an OpenJPA
 * StateManager is attached, these helpers report the access to it; otherwise they touch the field
 * directly. The remaining pc methods implement the PersistenceCapable contract: field indexes 0, 1
 * and 2 stand for the item set, the id and the version, and the StateManager replaces, provides
 * and copies fields by those indexes. Externalizable serialization writes and reads the same
 * fields in one fixed order.
 */
package com.elronor.crossworks.certmgmt.certificatebag;

import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * CertificateBag is an entity bean that holds any number of certificates. These certificates can
 * be accessed using a namespace case sensitive string and a key.
 **/
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
        justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
@Entity
@Table(name = "CertificateBags")
public class CertificateBag extends AbstractPersistableObject implements PersistenceCapable, Externalizable {
    // Primary key, field index 1; pcCopyKeyFieldsFromObjectId fills it from a LongId object id.
    @Id
    @GeneratedValue
    @Column(name = "OID")
    private long jpaId;

    // Optimistic-lock version, field index 2; a nonzero value makes pcIsDetached report true when
    // no StateManager is attached.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    // The items own the relation through owningBag; persist and remove cascade from the bag to its
    // items, and ElementDependent marks items as dependent on this set, which matters when
    // removeCertificateIdFromBag swaps in a new set.
    @OneToMany(
        mappedBy = "owningBag",
        fetch = FetchType.LAZY,
        cascade = {CascadeType.PERSIST,CascadeType.REMOVE})
    @ElementDependent(true)
    private Set<CertificateBagItem> certificateBagItems;
    
    // Passed to classForName to resolve and cache this class for PCRegistry registration and for
    // building LongId object ids.
    protected static final String CLASS_NAME = "com.elronor.crossworks.certmgmt.certificatebag.CertificateBag";

    protected static Logger logger = Logger.getLogger(CertificateBag.class);

    // Namespaces are compared with equals, so callers must use this exact case.
    public static final String NAMESPACE_EPEDIGREE_SIGNING = "ePedigree.signing";

    // Starting with an empty set lets the bag methods iterate without a null check; pcNewInstance
    // with clear set resets the field to null.
    public CertificateBag() {
        certificateBagItems = new HashSet<CertificateBagItem>();
    }

    /************************************************************
       Accessors
    ************************************************************/

    public long getJpaId() {
        // Reading through pcGetjpaId lets an attached StateManager see the access before the value
        // is returned.
        return pcGetjpaId(this);
    }

    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    /************************************************************
       Certificate Bag functions
    ************************************************************/

    /**
     * Adds a certificate entry to the bag.  
     * 
     * <p>Any existing item with the same certificate ID is removed from the bag first.
     * 
     * @param namespace The namespace of the added certificate.
     * @param key  A key under which to save the certificate.  
     * @param id The certificate ID of the certificate.
     */

    public void addCertificateIdToBag(String namespace, String key, CertificateId id) {
        // The removal ignores namespace, so at most one entry per certificate ID survives across
        // all namespaces; adding ID X under namespace A and then under B leaves only the B entry.
        removeCertificateIdFromBag(id);
        // The item stores the ID in its toString form, which is the form every lookup compares
        // against, plus a back-reference to this bag for the owningBag side.
        pcGetcertificateBagItems(this).add(new CertificateBagItem(namespace, key, id.toString(), this));
    }

    /**
     * This method returns a certificate ID for a certificate previously added into the bag.
     *
     * @param namespace The namespace of the bag item.
     * @param key The key that identifies the bag item
     * @return The ID of the certificate that was previously added into the bag using the key. 
     * Returns null if no certificate ID exists for that key.
     */

    public String getCertificateIdFromBag(String namespace, String key) {
        // Stays null unless a matching item is found.
        String certId = null;

        // The cast is needed because the accessor returns a raw Set; the loop stops at the first
        // match, so with duplicate namespace and key pairs the set's iteration order decides which
        // ID comes back.
        for (CertificateBagItem certificateBagItem: (Set<CertificateBagItem>) pcGetcertificateBagItems(this)) {
            if (certificateBagItem.getNamespace().equals(namespace) &&
                certificateBagItem.getItemKey().equals(key)) {
                certId = certificateBagItem.getCertId();
                break;
            }
        }
        return certId;
    }

    /**
     * Check to see if a certificate ID currently exists in the certificate bag.
     * 
     * @param namespace The namespace of the bag item to check under
     * @param id The ID of the certificate to check for.
     * @return True if the ID exists in the certificate bag, false if it does not.
     */

    public boolean certificateBagContainsID(String namespace, CertificateId id) {
        boolean containsId = false;

        // Compared as a string, the same toString form that addCertificateIdToBag stores.
        String certId = id.toString();
        for (CertificateBagItem certificateBagItem: (Set<CertificateBagItem>) pcGetcertificateBagItems(this)) {
            if (certificateBagItem.getNamespace().equals(namespace) && 
                certificateBagItem.getCertId().equals(certId)) {
                containsId = true;
                break;
            }
        }
        return containsId;
    }

    /**
     * Removes a certificate ID from the certificate bag. Any item in the bag
     * with this certificate ID is removed; the remaining items are replaced by copies.
     *
     * @param id The certificate ID to remove from the certificate bag.
     */

    public void removeCertificateIdFromBag(CertificateId id) {
        String IDString = id.toString();

        // A fresh set is filled and swapped in instead of removing from the set being iterated,
        // which would risk a ConcurrentModificationException.
        HashSet<CertificateBagItem> newSet = new HashSet<CertificateBagItem>(pcGetcertificateBagItems(this).size());
        for (CertificateBagItem certificateBagItem: (Set<CertificateBagItem>) pcGetcertificateBagItems(this)) {
            if (!certificateBagItem.getCertId().equals(IDString)) {
                // Every surviving item is copied, even when no item matched the ID.
                newSet.add((CertificateBagItem)certificateBagItem.copy());
            }
        }
        // Going through pcSetcertificateBagItems passes both the old and the new set to an
        // attached StateManager; a direct field assignment would leave it unaware of the change.
        pcSetcertificateBagItems(this, newSet);
    }

    // Returns the field itself, not a copy, so a caller's changes alter the bag.
    public Set<CertificateBagItem> getCertificateBagItems() {
        return pcGetcertificateBagItems(this);
    }

    // Builds a new raw set holding the bag's own item objects, not copies; an unknown namespace
    // gives an empty set.
    public Set getCertificateBagItems(String namespace) {
        HashSet<CertificateBagItem>matchedBagItems = new HashSet<CertificateBagItem>(pcGetcertificateBagItems(this).size());

        for (CertificateBagItem certificateBagItem: (Set<CertificateBagItem>) pcGetcertificateBagItems(this)) {
            if (certificateBagItem.getNamespace().equals(namespace)) {
                matchedBagItems.add(certificateBagItem);
            }
        }
        return matchedBagItems;
    }

    /**
     * Get a CertificateBagItem by its certificate ID
     *
     * @param namespace The namespace to search for.
     * @param id Certificate id of the bag item to find.
     * @return The cert bag item found, or null if not found.
     */

    public CertificateBagItem getCertificateBagItemById(String namespace, CertificateId id) {
        // Same matching as certificateBagContainsID, namespace plus toString form of the ID, but
        // the first matching item itself is returned.
        String certId = id.toString();
        CertificateBagItem foundItem = null;

        for (CertificateBagItem certificateBagItem: (Set<CertificateBagItem>) pcGetcertificateBagItems(this)) {
            if (certificateBagItem.getNamespace().equals(namespace) &&
                certificateBagItem.getCertId().equals(certId)) {
                foundItem = certificateBagItem;
                break;
            }
        }
        return foundItem;
    }

    // Class caches, each filled on first use by classForName.
    static Class setClass;
    static Class certificateBagClass;

    // Set when the version is written through pcReplaceField or pcSetjpaVersion; pcIsDetached
    // treats it as evidence the instance held stored state.
    protected transient boolean pcVersionInit;
    // Null while the object is unmanaged; every pc accessor and query method branches on it.
    protected transient StateManager pcStateManager;

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // Turns the checked ClassNotFoundException into NoClassDefFoundError, an Error, so the static
    // field initializers and the static block can call it without a try block.
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Resets all three fields to Java defaults, which also drops the empty set made by the
    // constructor.
    protected void pcClearFields() {
        this.certificateBagItems = null; 
        this.jpaId = 0L; 
        this.jpaVersion = 0; 
    }

    // The constructor creates an empty item set. When clear is true it is cleared back to
    // null and 0 before the id is copied in.
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        CertificateBag pcInstance = new CertificateBag();
        if(clear)
            pcInstance.pcClearFields(); 
        pcInstance.pcStateManager = sm;
        // The oid must be a LongId; its value becomes jpaId.
        pcInstance.pcCopyKeyFieldsFromObjectId(oid);
        return (PersistenceCapable)pcInstance;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        CertificateBag pcInstance = new CertificateBag();
        if(clear)
            pcInstance.pcClearFields(); 
        // Unlike the overload taking an oid, this leaves jpaId at 0.
        pcInstance.pcStateManager = sm;
        return (PersistenceCapable)pcInstance;
    }

    // Must equal the number of entries in pcFieldNames, pcFieldTypes and pcFieldFlags.
    protected static int pcGetManagedFieldCount() {
        return 3;
    }

    // No managed fields are inherited, so absolute and local field indexes are the same; each
    // switch subtracts this and adds it back when talking to the StateManager.
    private static int pcInheritedFieldCount = 0;
    // Array order fixes the field indexes used everywhere: 0 items, 1 id, 2 version.
    private static String pcFieldNames[] = {
        "certificateBagItems",
        "jpaId",
        "jpaVersion"
    };
    
    private static Class pcFieldTypes[] = new Class[] {
        setClass != null ? setClass : (setClass = classForName("java.util.Set")),
        Long.TYPE,
        Integer.TYPE
    }
    ;
    private static byte pcFieldFlags[] = {
        5,
        26,
        21
    }
    ;
    private static Class pcPCSuperclass;

    static {
        // Static initializers run in text order, so this block must stay below the field arrays;
        // moved above them it would register null arrays. The new instance passed here is built
        // while the class is still initializing.
        PCRegistry.register(certificateBagClass != null ? certificateBagClass : (certificateBagClass = classForName(CLASS_NAME)), 
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "CertificateBag", new CertificateBag());
    }

    // Asks the StateManager for one field's new value by absolute index; setting the version also
    // sets pcVersionInit, and any index outside 0 to 2 throws IllegalArgumentException.
    public void pcReplaceField(int pcFieldIndex) {
        switch(pcFieldIndex -= pcInheritedFieldCount) {
        case 0:
            certificateBagItems = (Set)pcStateManager.replaceObjectField(this, pcFieldIndex + pcInheritedFieldCount);
            return;

        case 1:
            jpaId = pcStateManager.replaceLongField(this, pcFieldIndex + pcInheritedFieldCount);
            return;

        case 2:
            jpaVersion = pcStateManager.replaceIntField(this, pcFieldIndex + pcInheritedFieldCount);
            pcVersionInit = true;
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int pcFields[]) {
        for(int i = 0; i < pcFields.length; i++)
            pcReplaceField(pcFields[i]);

    }

    // Hands one field's current value to the StateManager, the reverse of pcReplaceField, with the
    // same index rule.
    public void pcProvideField(int pcFieldIndex) {
        switch(pcFieldIndex -= pcInheritedFieldCount) {
        case 0:
            pcStateManager.providedObjectField(this, pcFieldIndex + pcInheritedFieldCount, certificateBagItems);
            return;

        case 1:
            pcStateManager.providedLongField(this, pcFieldIndex + pcInheritedFieldCount, jpaId);
            return;

        case 2:
            pcStateManager.providedIntField(this, pcFieldIndex + pcInheritedFieldCount, jpaVersion);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int pcFields[]) {
        for(int i = 0; i < pcFields.length; i++)
            pcProvideField(pcFields[i]);

    }

    // Copies by reference, so after field 0 both objects share one item set; unknown indexes break
    // out of the switch to the throw.
    protected void pcCopyField(CertificateBag other, int pcFieldIndex) {
        switch(pcFieldIndex -= pcInheritedFieldCount) {
        default:
            break;

        case 0:
            certificateBagItems = other.certificateBagItems;
            return;

        case 1:
            jpaId = other.jpaId;
            return;

        case 2:
            jpaVersion = other.jpaVersion;
            return;
        }
        throw new IllegalArgumentException();
    }

    // Both instances must share the same StateManager: different managers give
    // IllegalArgumentException, and both null passes that check but then gives
    // IllegalStateException.
    public void pcCopyFields(Object obj, int pcFields[]) {
        CertificateBag other = (CertificateBag)obj;
        if(other.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if(pcStateManager == null) {
            throw new IllegalStateException();
        } else {
            for(int i = 0; i < pcFields.length; i++)
                pcCopyField(other, pcFields[i]);

            return;
        }
    }

    public Object pcGetGenericContext() {
        return pcStateManager == null ? null : pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId() {
        return pcStateManager == null ? null : pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {
        return pcStateManager == null ? false : pcStateManager.isDeleted();
    }

    public boolean pcIsDirty() {
        if(pcStateManager == null)
            return false;
        StateManager sm = pcStateManager;
        // RedefinitionHelper.dirtyCheck is given the manager before isDirty is read.
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    public boolean pcIsNew() {
        return pcStateManager == null ? false : pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        return pcStateManager == null ? false : pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        return pcStateManager == null ? false : pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        return pcStateManager == null ? false : pcStateManager.serializing();
    }

    public void pcDirty(String fieldName) {
        if(pcStateManager == null)
            return;
        else
            pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    public Object pcGetVersion() {
        // Without a StateManager the raw field is boxed, so a new unmanaged bag reports 0.
        return pcStateManager == null ? new Integer(jpaVersion) : pcStateManager.getVersion();
    }

    // Synchronized so only one replacement runs at a time; an existing manager is asked for the
    // replacement instead of being overwritten.
    public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
        if(pcStateManager != null)
            pcStateManager = pcStateManager.replaceStateManager(sm);
        else
            pcStateManager = sm;
    }

    // Both overloads that copy key fields into an object id throw InternalException; only the
    // reverse direction, id into field, is implemented.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier pcSupplier, Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer pcConsumer, Object oid) {
        LongId pcTemp = (LongId)oid;
        // Index 1 plus the inherited count is the jpaId field, so the consumer receives the
        // LongId's value for it.
        pcConsumer.storeLongField(1 + pcInheritedFieldCount, pcTemp.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        jpaId = ((LongId)oid).getId();
    }

    public Object pcNewObjectIdInstance(Object oid) {
        // The argument is cast to String, so a non-String oid throws ClassCastException.
        return new LongId(certificateBagClass != null ? certificateBagClass : (certificateBagClass = classForName(CLASS_NAME)), (String)oid);
    }

    public Object pcNewObjectIdInstance() {
        return new LongId(certificateBagClass != null ? certificateBagClass : (certificateBagClass = classForName(CLASS_NAME)), jpaId);
    }

    private static final Set pcGetcertificateBagItems(CertificateBag instance) {
        // Unmanaged instances return the field as is, which can be null after pcClearFields.
        if(instance.pcStateManager == null) {
            return instance.certificateBagItems;
        } else {
            
            int iFld = pcInheritedFieldCount + 0;
            // accessingField gives the StateManager the chance to load the lazily fetched set
            // before the field is read.
            instance.pcStateManager.accessingField(iFld);
            return instance.certificateBagItems;
        }
    }

    private static final void pcSetcertificateBagItems(CertificateBag instance, Set newValue) {
        // With a StateManager attached, the old and new values are passed to it rather than
        // assigned here.
        if(instance.pcStateManager == null)
            instance.certificateBagItems = newValue;
        else
            instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 0, instance.certificateBagItems, newValue, 0);
    }

    private static final long pcGetjpaId(CertificateBag instance) {
        if(instance.pcStateManager == null) {
            return instance.jpaId;
        } else {
            
            int iFld = pcInheritedFieldCount + 1;
            instance.pcStateManager.accessingField(iFld);
            return instance.jpaId;
        }
    }

    private static final void pcSetjpaId(CertificateBag instance, long newValue) {
        if(instance.pcStateManager == null)
            instance.jpaId = newValue;
        else
            instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 1, instance.jpaId, newValue, 0);
    }

    private static final int pcGetjpaVersion(CertificateBag instance) {
        if(instance.pcStateManager == null) {
            return instance.jpaVersion;
        } else {
            
            int iFld = pcInheritedFieldCount + 2;
            instance.pcStateManager.accessingField(iFld);
            return instance.jpaVersion;
        }
    }

    private static final void pcSetjpaVersion(CertificateBag instance, int newValue) {
        // Unmanaged version writes also set pcVersionInit, matching what pcReplaceField does for
        // index 2.
        if(instance.pcStateManager == null) {
            instance.jpaVersion = newValue;
            instance.pcVersionInit = true;
        } else {
            instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 2, instance.jpaVersion, newValue, 0);
        }
    }

    // Detached-state token read and written by the Externalizable methods and consulted by
    // pcIsDetached.
    private transient Object pcDetachedState;

    // Checks in order: a StateManager's answer wins; then any detached state other than
    // DESERIALIZED; then a nonzero version or pcVersionInit; otherwise null, meaning undecided. A
    // fresh unmanaged bag has version 0 and no state, so it gets null.
    public Boolean pcIsDetached() {
        if(pcStateManager != null)
            return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
        if(pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
            return Boolean.TRUE;
        if(jpaVersion != 0)
            return Boolean.TRUE;
        if(pcVersionInit)
            return Boolean.TRUE;
        return null;
    }

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object state) {
        pcDetachedState = state;
    }

    // Must read in exactly the order writeExternal writes: unmanaged data, detached state,
    // StateManager, items, id, version.
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager)in.readObject());
        certificateBagItems = (Set)in.readObject();
        if(pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(0);
        jpaId = in.readLong();
        jpaVersion = in.readInt();
    }

    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
    }

    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        // With a manager, writeDetached may write the whole object and end the method early;
        // without one, the detached state and a null manager are written so readExternal finds the
        // same layout.
        if(pcStateManager != null) {
            if(pcStateManager.writeDetached(out))
                return;
        } else {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        out.writeObject(certificateBagItems);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
    }

}
