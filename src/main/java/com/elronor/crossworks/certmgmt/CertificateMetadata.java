/*
 * Persists a named text value attached to a ManagedX509Certificate as a JPA entity and implements
 * OpenJPA's PersistenceCapable contract by hand. Every public accessor goes through a static pcGet
 * or pcSet helper, which reads or writes the field directly when no StateManager is attached. When
 * one is attached, the helper reports the access or the old and new value to it. The StateManager
 * moves values in and out through pcReplaceField and pcProvideField, using indices 0 to 4 in the
 * pcFieldNames order jpaId, jpaVersion, name, owningCertificate, value. Equality and hashing use
 * the name alone, and Externalizable reading and writing share one fixed field order.
 */
package com.elronor.crossworks.certmgmt;

import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * CertificateMetadata stores a named value related to a certificate.
 */
@Entity
@Table(name = "CertificateMetadata")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class CertificateMetadata extends AbstractPersistableObject implements PersistenceCapable, Externalizable
{
    /**
     * Metadata for email addresses.
     */
    public static final CertificateMetadata CERTIFICATE_METADATA_EMAIL = new CertificateMetadata(
        "certificate.metadata.email",
        "", null);

    /**
     * Metadata for full names.
     */
    public static final CertificateMetadata CERTIFICATE_METADATA_NAME = new CertificateMetadata(
        "certificate.metadata.name", "",
        null);

    /**
     * Metadata for phone numbers.
     */
    public static final CertificateMetadata CERTIFICATE_METADATA_PHONE = new CertificateMetadata(
        "certificate.metadata.phone", "",
        null);

    /**
     * Metadata for titles such as "Information Systems Manager".
     */
    public static final CertificateMetadata CERTIFICATE_METADATA_TITLE = new CertificateMetadata(
        "certificate.metadata.title", "",
        null);

    /**
     * Metadata for URLs.
     */
    public static final CertificateMetadata CERTIFICATE_METADATA_URL = new CertificateMetadata(
        "certificate.metadata.url", "",
        null);

    /**
     * Metadata for UserIDs.
     */
    public static final CertificateMetadata CERTIFICATE_METADATA_USERID = new CertificateMetadata(
        "certificate.metadata.userid",
        "", null);

    // The six well-known names in title, userid, name, phone, email, url order, each with an empty
    // value and no owning certificate. Because equals compares names only, each entry equals any
    // persisted metadata carrying the same name, whatever its value or certificate.
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "MS_MUTABLE_ARRAY", justification = "Nobody is going to maliciously change the contents of this array.")
    public static final CertificateMetadata[] DEFAULT_CERTIFICATE_METADATA = new CertificateMetadata[] {
        CertificateMetadata.CERTIFICATE_METADATA_TITLE,
        CertificateMetadata.CERTIFICATE_METADATA_USERID,
        CertificateMetadata.CERTIFICATE_METADATA_NAME,
        CertificateMetadata.CERTIFICATE_METADATA_PHONE,
        CertificateMetadata.CERTIFICATE_METADATA_EMAIL,
        CertificateMetadata.CERTIFICATE_METADATA_URL };

    /**
     * The jpaId field for this object.
     */
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    /**
     * The jpaVersion field for this object.
     */
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    /**
     * The name.
     */
    @Column(name = "Name")
    private String name;

    /**
     * The value.
     */
    @Column(name = "DataValue", length = 4000)
    private String value;

    /**
     * The certificate that owns this bit.
     */
    @ManyToOne(cascade = { CascadeType.PERSIST }, fetch = FetchType.LAZY)
    @JoinColumn(name = "CertificateOID")
    private ManagedX509Certificate owningCertificate;

    /**
     * Create a new object.
     *
     * @param name the name of the field.
     * @param val the value for the field.
     * @param owningCert the certificate that owns this bit of metadata.
     */
    public CertificateMetadata(String name, String val,
        ManagedX509Certificate owningCert)
    {
        this.name = "";
        this.value = "";
        // Plain assignment is enough here because a newly built object has no StateManager yet, so
        // there is no change tracking to notify.
        this.name = name;
        this.value = val;
        this.owningCertificate = owningCert;
    }

    /**
     * Retrieve the value of 'jpaId' for this object.
     *
     * @return the value
     */
    public long getJpaId()
    {
        // Reading through pcGetjpaId lets an attached StateManager see the access before the field
        // is returned.
        return this.pcGetjpaId(this);
    }

    /**
     * Retrieve the value of 'jpaVersion' for this object.
     *
     * @return the value
     */
    public int getJpaVersion()
    {
        return this.pcGetjpaVersion(this);
    }

    /**
     * Retrieve the value of 'name' for this object.
     *
     * @return the value
     */
    public String getName()
    {
        return this.pcGetname(this);
    }

    /**
     * Retrieve the value of 'value' for this object.
     *
     * @return the value
     */
    public String getValue()
    {
        return this.pcGetvalue(this);
    }

    /**
     * Set the value of 'value' for this object.
     *
     * @param anotherValue the new value
     */
    public void setValue(String anotherValue)
    {
        // Going through pcSetvalue, not assigning the field, is what lets an attached StateManager
        // receive the old and new value; a direct write would bypass change tracking on managed
        // instances.
        this.pcSetvalue(this, anotherValue);
    }

    /**
     * Retrieve the value of 'owningCertificate' for this object.
     *
     * @return the value
     */
    public ManagedX509Certificate getOwningCertificate()
    {
        return this.pcGetowningCertificate(this);
    }

    /**
     * Set the value of 'owningCertificate' for this object.
     *
     * @param anotherOwningCertificate the new value
     */
    public void setOwningCertificate(
        ManagedX509Certificate anotherOwningCertificate)
    {
        // As with setValue, the change is handed to the StateManager when one is attached; the
        // relation is cascaded on persist per the field mapping.
        this.pcSetowningCertificate(this, anotherOwningCertificate);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj)
    {
        // Only the name decides equality: two entries with the name "certificate.metadata.email"
        // are equal even if their values or owning certificates differ. Objects of other types
        // fall through to the superclass comparison.
        if (obj instanceof CertificateMetadata)
        {
            // This side reads its name through pcGetname and the other side through getName, so
            // both instances report the access to their own StateManager if attached.
            return this.pcGetname(this).equals(
                ((CertificateMetadata) obj).getName());
        }
        return super.equals(obj);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Hashing only the name keeps hashCode consistent with equals, so a hash-based set holds
        // at most one entry per name.
        return this.pcGetname(this).hashCode();
    }

    /**
     * Append the certificate metadata into the extended event content object.
     *
     * @param eec the extended event content to which to append the certificate
     *            metadata.
     * @param certificateMetadata the metadata to append.
     */
    public static void appendMetadataToExtendedEventContent(
        ExtendedEventContent eec, Set<CertificateMetadata> certificateMetadata)
    {
        // Adds one name and value pair per set entry in the set's iteration order; an empty set
        // adds nothing to the event content.
        for (Iterator<CertificateMetadata> theMetadata = certificateMetadata
            .iterator(); theMetadata.hasNext();)
        {
            CertificateMetadata metadata = theMetadata.next();
            // The public getters are used so a managed entry loads its fields through its
            // StateManager before they are copied out.
            eec.add(metadata.getName(), metadata.getValue());
        }
    }

    /* number of managed fields inherited from persistent superclasses */
    private static int pcInheritedFieldCount;

    /* names of persistent fields */
    private static String[] pcFieldNames = new String[] { "jpaId",
            "jpaVersion",
            "name",
            "owningCertificate",
            "value" };

    /* types of persistent fields */
    private static Class[] pcFieldTypes = new Class[] { Long.TYPE,
            Integer.TYPE,
            CertificateMetadata.stringClass != null ?
                    CertificateMetadata.stringClass : (CertificateMetadata.stringClass =
                            classForName("java.lang.String")),
            CertificateMetadata.managedX509CertificateClass != null ?
                    CertificateMetadata.managedX509CertificateClass : (CertificateMetadata.managedX509CertificateClass =
                            classForName("com.elronor.crossworks.certmgmt.ManagedX509Certificate")),
            CertificateMetadata.stringClass != null ?
                    CertificateMetadata.stringClass : (CertificateMetadata.stringClass =
                            classForName("java.lang.String")) };

    /* field flags */
    private static byte[] pcFieldFlags = new byte[] { 26,
            21,
            26,
            21,
            26 };

    /* the related PersistenceCapable superclass */
    private static Class pcPCSuperclass;

    /* whether the version field has been initialized */
    protected transient boolean pcVersionInit;

    /* storage for StateManager */
    protected transient StateManager pcStateManager;

    // Runs once at class load and describes the persistent fields to the PCRegistry; the names,
    // types and flags arrays are parallel, so their positions must stay aligned with the switch
    // cases below.
    static
    {
        // pcPCSuperclass is never assigned in this class, so null is passed for it; the
        // no-argument instance gives the registry an object on which pcNewInstance can be called.
        PCRegistry.register(
                CertificateMetadata.certificateMetadataClass != null ?
                        CertificateMetadata.certificateMetadataClass : (CertificateMetadata.certificateMetadataClass =
                                classForName("com.elronor.crossworks.certmgmt.CertificateMetadata")),
                    CertificateMetadata.pcFieldNames,
                    CertificateMetadata.pcFieldTypes,
                    CertificateMetadata.pcFieldFlags,
                    CertificateMetadata.pcPCSuperclass,
                    "CertificateMetadata",
                    new CertificateMetadata());
    }

    /**
     * Constructor to be used by OpenJPA Enhancer only.  Not to be used by application!
     */
    public CertificateMetadata()
    {
    }

    /**
     * Resolve a class by name.
     */
    static Class classForName(String name)
    {
        // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so the
        // lookup can be used inside static field initializers and conditional expressions, keeping
        // the original message.
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Generated method
     */
    protected void pcClearFields()
    {
        // Resets every persistent field to the Java default, so name and value become null, unlike
        // the empty strings the public constructor starts from.
        this.jpaId = 0L;
        this.jpaVersion = 0;
        this.name = null;
        this.owningCertificate = null;
        this.value = null;
    }

    /**
     * Inherited Method
     */
    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
        boolean clear)
    {
        // Builds a blank instance, optionally clears it, attaches the given manager and fills
        // jpaId from the id; the id must be a LongId or the cast in pcCopyKeyFieldsFromObjectId
        // fails.
        CertificateMetadata result = new CertificateMetadata();
        if (clear)
        {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    /**
     * Inherited Method
     */
    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
        // Same as the overload above but leaves jpaId untouched, so it stays 0 after a clear.
        CertificateMetadata result = new CertificateMetadata();
        if (clear)
        {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    /**
     * Generated method
     */
    protected static int pcGetManagedFieldCount()
    {
        // Must equal the length of pcFieldNames and the number of switch cases; adding a
        // persistent field means updating all of them together.
        return 5;
    }

    /**
     * Inherited Method
     */
    @Override
    public void pcReplaceField(int index)
    {
        // Converts the absolute field index to this class's local index; pcInheritedFieldCount is
        // never assigned here, so it is 0 and index 2, for example, selects name directly. A
        // negative result would mean an inherited field and is rejected.
        int i = index - CertificateMetadata.pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (i)
        {
            case 0:
                this.jpaId = this.pcStateManager.replaceLongField(this, index);
                return;
            case 1:
                // Loading the version also sets pcVersionInit, which pcIsDetached uses to tell a
                // loaded version of 0 from one never set.
                this.jpaVersion = this.pcStateManager.replaceIntField(this,
                    index);
                this.pcVersionInit = true;
                return;
            case 2:
                this.name = this.pcStateManager.replaceStringField(
                    this, index);
                return;
            case 3:
                // The manager supplies an Object, so the cast to ManagedX509Certificate fails if
                // it hands back any other type for this index.
                this.owningCertificate = (ManagedX509Certificate) this.pcStateManager.replaceObjectField(
                    this, index);
                return;
            case 4:
                this.value = this.pcStateManager.replaceStringField(
                    this, index);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Inherited Method
     */
    @Override
    public void pcReplaceFields(int[] indices)
    {
        // Applies each index in array order; an empty array does nothing, and a repeated index is
        // simply replaced again.
        for (int i = 0; i < indices.length; i++)
        {
            this.pcReplaceField(indices[i]);
        }
    }

    /**
     * Inherited Method
     */
    @Override
    public void pcProvideField(int index)
    {
        // Hands the current raw field value to the manager, reading the field directly so the
        // provide step does not trigger another accessingField call.
        int i = index - CertificateMetadata.pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (i)
        {
            case 0:
                this.pcStateManager.providedLongField(this, index, this.jpaId);
                return;
            case 1:
                this.pcStateManager.providedIntField(this, index,
                    this.jpaVersion);
                return;
            case 2:
                this.pcStateManager.providedStringField(this, index, this.name);
                return;
            case 3:
                this.pcStateManager.providedObjectField(this, index,
                    this.owningCertificate);
                return;
            case 4:
                this.pcStateManager.providedStringField(this, index, this.value);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Inherited Method
     */
    @Override
    public void pcProvideFields(int[] indices)
    {
        for (int i = 0; i < indices.length; i++)
        {
            this.pcProvideField(indices[i]);
        }
    }

    /**
     * Generated method
     */
    protected void pcCopyField(CertificateMetadata obj, int index)
    {
        // Copies raw field values from another instance of this class; owningCertificate is copied
        // by reference, so both instances then point at the same certificate object.
        int i = index - CertificateMetadata.pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (i)
        {
            case 0:
                this.jpaId = obj.jpaId;
                return;
            case 1:
                this.jpaVersion = obj.jpaVersion;
                return;
            case 2:
                this.name = obj.name;
                return;
            case 3:
                this.owningCertificate = obj.owningCertificate;
                return;
            case 4:
                this.value = obj.value;
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Inherited Method
     */
    @Override
    public void pcCopyFields(Object fromObject, int[] indices)
    {
        CertificateMetadata other = (CertificateMetadata) fromObject;
        // The source must share this instance's manager; the check comes before the null test, so
        // a mismatch raises IllegalArgumentException even when this instance is unmanaged.
        if (other.pcStateManager != this.pcStateManager)
        {
            throw new IllegalArgumentException();
        }
        // Two unmanaged instances pass the equality check above, so this rejects copying between
        // them with IllegalStateException.
        if (this.pcStateManager == null)
        {
            throw new IllegalStateException();
        }
        for (int i = 0; i < indices.length; i++)
        {
            this.pcCopyField(other, indices[i]);
        }
    }

    /**
     * Inherited Method
     */
    @Override
    public Object pcGetGenericContext()
    {
        // The pcGet and pcIs queries that follow share one pattern: with no manager they answer
        // null or false, otherwise they defer to the manager.
        if (this.pcStateManager == null)
        {
            return null;
        }
        return this.pcStateManager.getGenericContext();
    }

    /**
     * Inherited Method
     */
    @Override
    public Object pcFetchObjectId()
    {
        if (this.pcStateManager == null)
        {
            return null;
        }
        return this.pcStateManager.fetchObjectId();
    }

    /**
     * Inherited Method
     */
    @Override
    public boolean pcIsDeleted()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        return this.pcStateManager.isDeleted();
    }

    /**
     * Inherited Method
     */
    @Override
    public boolean pcIsDirty()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        StateManager sm = this.pcStateManager;
        // Lets the redefinition helper check the manager for changes before it is asked whether
        // the instance is dirty.
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    /**
     * Inherited Method
     */
    @Override
    public boolean pcIsNew()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        return this.pcStateManager.isNew();
    }

    /**
     * Inherited Method
     */
    @Override
    public boolean pcIsPersistent()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        return this.pcStateManager.isPersistent();
    }

    /**
     * Inherited Method
     */
    @Override
    public boolean pcIsTransactional()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        return this.pcStateManager.isTransactional();
    }

    /**
     * Inherited Method
     */
    public boolean pcSerializing()
    {
        if (this.pcStateManager == null)
        {
            return false;
        }
        return this.pcStateManager.serializing();
    }

    /**
     * Inherited Method
     */
    @Override
    public void pcDirty(String fieldname)
    {
        // Marking a field dirty has no effect on an unmanaged instance.
        if (this.pcStateManager == null)
        {
            return;
        }
        this.pcStateManager.dirty(fieldname);
    }

    /**
     * Inherited Method
     */
    @Override
    public StateManager pcGetStateManager()
    {
        return this.pcStateManager;
    }

    /**
     * Inherited Method
     */
    @Override
    public Object pcGetVersion()
    {
        if (this.pcStateManager == null)
        {
            // Without a manager the version comes from the raw field, boxed as an Integer.
            return new Integer(this.jpaVersion);
        }
        return this.pcStateManager.getVersion();
    }

    /**
     * Inherited Method
     */
    @Override
    public synchronized void pcReplaceStateManager(StateManager sm)
        throws SecurityException
    {
        // An existing manager decides what replaces it and its return value is stored; with none,
        // the new manager is taken as is. The method is synchronized so concurrent replacements
        // are applied one at a time.
        if (this.pcStateManager != null)
        {
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
        }
        else
        {
            this.pcStateManager = sm;
        }
    }

    /**
     * Inherited Method
     */
    @Override
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid)
    {
        // Every call throws InternalException; this class builds its LongId identity from jpaId
        // through pcNewObjectIdInstance instead.
        throw new InternalException();
    }

    /**
     * Inherited Method
     */
    @Override
    public void pcCopyKeyFieldsToObjectId(Object oid)
    {
        // Throws for every call, like the FieldSupplier overload above.
        throw new InternalException();
    }

    /**
     * Inherited Method
     */
    @Override
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid)
    {
        // The id must be a LongId; its value is stored into the consumer at jpaId's absolute
        // index, which is local index 0 plus the inherited count.
        LongId o = (LongId) oid;
        fc.storeLongField(0 + CertificateMetadata.pcInheritedFieldCount,
            o.getId());
    }

    /**
     * Inherited Method
     */
    public void pcCopyKeyFieldsFromObjectId(Object oid)
    {
        // Writes the key straight into the field, bypassing the StateManager, as used by
        // pcNewInstance right after the manager is attached.
        LongId o = (LongId) oid;
        this.jpaId = o.getId();
    }

    /**
     * Inherited Method
     */
    @Override
    public Object pcNewObjectIdInstance(Object oid)
    {
        // Parses the identity from its string form, so oid must be a String; any other type fails
        // the cast.
        return new LongId(
            CertificateMetadata.certificateMetadataClass != null ?
                    CertificateMetadata.certificateMetadataClass : (CertificateMetadata.certificateMetadataClass =
                            classForName("com.elronor.crossworks.certmgmt.CertificateMetadata")),
                (String) oid);
    }

    /**
     * Inherited Method
     */
    @Override
    public Object pcNewObjectIdInstance()
    {
        // Wraps the current jpaId; with jpaId 42 the result is a LongId for this class holding 42.
        return new LongId(
            CertificateMetadata.certificateMetadataClass != null ?
                    CertificateMetadata.certificateMetadataClass : (CertificateMetadata.certificateMetadataClass =
                            classForName("com.elronor.crossworks.certmgmt.CertificateMetadata")),
                this.jpaId);
    }

    // The field getter methods
    private static final long pcGetjpaId(CertificateMetadata instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.jpaId;
        }
        // Reporting the access before returning lets the manager load the field first when it has
        // not been fetched yet.
        int idx = CertificateMetadata.pcInheritedFieldCount + 0;
        instance.pcStateManager.accessingField(idx);
        return instance.jpaId;
    }

    // Same pattern for the version, at local index 1.
    private static final int pcGetjpaVersion(CertificateMetadata instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.jpaVersion;
        }
        int idx = CertificateMetadata.pcInheritedFieldCount + 1;
        instance.pcStateManager.accessingField(idx);
        return instance.jpaVersion;
    }

    // Same pattern for name, at local index 2; equals and hashCode rely on it.
    private static final String pcGetname(CertificateMetadata instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.name;
        }
        int idx = CertificateMetadata.pcInheritedFieldCount + 2;
        instance.pcStateManager.accessingField(idx);
        return instance.name;
    }

    // Same pattern for owningCertificate, at local index 3; that relation is mapped as lazily
    // fetched.
    private static final ManagedX509Certificate pcGetowningCertificate(
        CertificateMetadata instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.owningCertificate;
        }
        int idx = CertificateMetadata.pcInheritedFieldCount + 3;
        instance.pcStateManager.accessingField(idx);
        return instance.owningCertificate;
    }

    // Same pattern for value, at local index 4.
    private static final String pcGetvalue(CertificateMetadata instance)
    {
        if (instance.pcStateManager == null)
        {
            return instance.value;
        }
        int idx = CertificateMetadata.pcInheritedFieldCount + 4;
        instance.pcStateManager.accessingField(idx);
        return instance.value;
    }

    // The field setter methods
    private static final void pcSetjpaId(CertificateMetadata instance,
        long val)
    {
        // Unmanaged instances take the value directly; managed ones pass the old and new value to
        // the manager, and this method does not write the field itself in that case.
        if (instance.pcStateManager == null)
        {
            instance.jpaId = val;
        }
        else
        {
            instance.pcStateManager.settingLongField(instance,
                CertificateMetadata.pcInheritedFieldCount + 0, instance.jpaId,
                val, 0);
        }
    }

    private static final void pcSetjpaVersion(CertificateMetadata instance,
        int val)
    {
        if (instance.pcStateManager == null)
        {
            instance.jpaVersion = val;
            // Setting the version directly also marks it initialized so pcIsDetached treats the
            // instance as detached.
            instance.pcVersionInit = true;
        }
        else
        {
            instance.pcStateManager.settingIntField(instance,
                CertificateMetadata.pcInheritedFieldCount + 1,
                instance.jpaVersion, val, 0);
        }
    }

    // Same setter pattern for name; nothing in the public interface calls it, so the name is fixed
    // after construction unless the manager replaces it.
    private static final void pcSetname(CertificateMetadata instance,
        String val)
    {
        if (instance.pcStateManager == null)
        {
            instance.name = val;
        }
        else
        {
            instance.pcStateManager.settingStringField(instance,
                CertificateMetadata.pcInheritedFieldCount + 2, instance.name,
                val, 0);
        }
    }

    // Same setter pattern for the owning certificate, at local index 3.
    private static final void pcSetowningCertificate(
        CertificateMetadata instance, ManagedX509Certificate val)
    {
        if (instance.pcStateManager == null)
        {
            instance.owningCertificate = val;
        }
        else
        {
            instance.pcStateManager.settingObjectField(instance,
                CertificateMetadata.pcInheritedFieldCount + 3,
                instance.owningCertificate, val, 0);
        }
    }

    // Same setter pattern for value, at local index 4.
    private static final void pcSetvalue(CertificateMetadata instance,
        String val)
    {
        if (instance.pcStateManager == null)
        {
            instance.value = val;
        }
        else
        {
            instance.pcStateManager.settingStringField(instance,
                CertificateMetadata.pcInheritedFieldCount + 4, instance.value,
                val, 0);
        }
    }

    /**
     * Inherited Method
     */
    @Override
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    // Lazily filled Class caches: each stays null until a conditional expression above first calls
    // classForName and stores the result.
    static Class stringClass; // compiler-generated
    static Class managedX509CertificateClass; // compiler-generated
    static Class certificateMetadataClass; // compiler-generated

    /**
     * Generated method
     */
    public Boolean pcIsDetached()
    {
        // With a manager attached, its own detached flag is the answer.
        if (this.pcStateManager != null)
        {
            if (this.pcStateManager.isDetached())
            {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        // A stored detached state other than the DESERIALIZED marker means the instance was
        // detached.
        if (this.pcGetDetachedState() != null
            && this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
        {
            return Boolean.TRUE;
        }
        // A nonzero version or an initialized version also counts as detached. An object built by
        // the public constructor has no manager, no detached state, version 0 and pcVersionInit
        // false, so it reaches the final null, meaning undetermined.
        if (this.jpaVersion != 0)
        {
            return Boolean.TRUE;
        }
        if (this.pcVersionInit)
        {
            return Boolean.TRUE;
        }
        return null;
    }

    /**
     * Generated method
     */
    public Object pcGetDetachedState()
    {
        return this.pcDetachedState;
    }

    /**
     * Generated method
     */
    public void pcSetDetachedState(Object newState)
    {
        this.pcDetachedState = newState;
    }

    // Transient, so default serialization skips it; writeExternal and readExternal carry it
    // explicitly instead.
    private transient Object pcDetachedState;

    /**
     * Generated method
     */
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException
    {
        // The read order must mirror writeExternal exactly: unmanaged data, detached state,
        // manager slot, then the five fields in pcFieldNames order.
        this.pcReadUnmanaged(in);
        this.pcSetDetachedState(in.readObject());
        // An unmanaged writer stores null in this slot, so a fresh reader ends up with no manager.
        this.pcReplaceStateManager((StateManager) in.readObject());
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.name = (String) in.readObject();
        this.owningCertificate = (ManagedX509Certificate) in.readObject();
        this.value = (String) in.readObject();
    }

    /**
     * Generated method
     */
    protected void pcReadUnmanaged(ObjectInput in) throws IOException,
            ClassNotFoundException
    {}

    /**
     * Generated method
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        this.pcWriteUnmanaged(out);
        if (this.pcStateManager != null)
        {
            // When the manager reports that it wrote the detached form itself, nothing more is
            // written here; otherwise the raw fields follow.
            if (this.pcStateManager.writeDetached(out))
            {
                return;
            }
        }
        else
        {
            // The detached state and a null placeholder for the manager are written so
            // readExternal's two leading readObject calls line up with the field values.
            out.writeObject(this.pcGetDetachedState());
            out.writeObject(null);
        }
        // Fields are written in pcFieldNames order; changing this order without changing
        // readExternal would misread every stream.
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeObject(this.name);
        out.writeObject(this.owningCertificate);
        out.writeObject(this.value);
    }

    /**
     * Generated method
     */
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException
    {}
}
