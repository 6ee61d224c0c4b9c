/*
 * Holds up to three kinds of login material for Collaboration (a username/password, an X.509
 * certificate and a private key credential) as lazily loaded one-to-one parts of a single
 * persisted row. It implements OpenJPA's PersistenceCapable contract directly, so every field read
 * and write goes through the pc accessors and an optional StateManager. The public getters,
 * setters, copy, equals, hashCode and toString all read parts through those accessors, so they
 * behave the same on managed and plain instances. Before a store or removal it registers a
 * PostCommit action that looks up the exchange points linked to these credentials inside the
 * transaction and broadcasts a saved notice for each after commit. The Externalizable methods
 * write and read the managed fields in one fixed order.
 */
package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointListenerRegistry;
import com.elronor.lang.Copyable;
import com.elronor.lang.Refreshable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.util.PostTransactionAction;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedList;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Container for all of the types of credentials used by
 * Collaboration
 */
@Entity
@Table(name="Credentials")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value={"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
        justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class Credentials
    extends AbstractPersistableObject
    implements Copyable, Refreshable, PersistenceCapable, Externalizable
{

    // Used only to log SQL failures while PostCommit collects linked exchange point ids.
    private static final Logger logger = Logger.getLogger(Credentials.class);
    // Database primary key, assigned by JPA on persist; it stays zero on new and copied instances
    // until then, and it is the value wrapped in a LongId by pcNewObjectIdInstance.
    @SuppressWarnings("unused")
    @Id
    @Column(name="OID")
    @GeneratedValue
    private long jpaId;
    // Optimistic locking counter kept by JPA; a nonzero value is also one of the signals
    // pcIsDetached uses to report a detached instance.
    @SuppressWarnings("unused")
    @Column(name="JdoVersion")
    @Version
    private int jpaVersion;

    // Each part is saved and deleted together with this object and loaded only on first access; as
    // a dependent it is also removed when its owner no longer references it.
    @OneToOne(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
    @JoinColumn(name = "UsernamePasswordCredentialsOID", nullable=false)
    @Dependent(true)
    private UsernamePasswordCredentials usernamePassword;
    
    // Same cascade, lazy loading and dependent rules as usernamePassword, joined through its own
    // foreign key column.
    @OneToOne(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
    @JoinColumn(name = "X509CertificateCredentialsOID", nullable=false)
    @Dependent(true)
    private X509CertificateCredentials x509Certificate;
    
    // Same rules again for the private key part, which sits at local field index 2 in the tables
    // below.
    @OneToOne(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
    @JoinColumn(name = "PrivateKeyCredentialsOID", nullable=false)
    @Dependent(true)
    private PrivateKeyCredentials privateKeyCredentials;
    
    /**
     * Create a new instance of this class.
     */
    public Credentials()
    {
    }

    /**
     * Create a new instance of this class with the specified username/password.
     *
     * @param usernamePassword The username/password to use.
     */
    public Credentials(UsernamePasswordCredentials usernamePassword)
    {
        // Only the username/password part is set; the certificate and private key parts stay null
        // until their setters are called.
        this.usernamePassword = usernamePassword;
    }

    /**
     * Create a new instance of this class with the specified x509 certificate.
     *
     * @param x509Certificate The x509 certificate to use.
     */
    public Credentials(X509CertificateCredentials x509Certificate)
    {
        this.x509Certificate = x509Certificate;
    }

    /**
     * Create a new instance of this class with the specified public key/private key pair.
     *
     * @param privateKeyCredentials The public key/private key pair to use.
     */
    public Credentials(PrivateKeyCredentials privateKeyCredentials)
    {
        this.privateKeyCredentials = privateKeyCredentials;
    }

    /**
     * Get the persistent identifier for this object.
     *
     * @return The identifier.
     */
    public long getJpaId()
    {
        // Reading through the accessor lets a managed instance notify its StateManager before the
        // key is read.
        return pcGetjpaId(this);
    }

    /**
     * Get the persistent version of this object.
     *
     * @return The version.
     */
    public int getJpaVersion()
    {
        return pcGetjpaVersion(this);
    }
    
    /**
     * Get the username/password.
     *
     * @return The username/password.
     */
    public UsernamePasswordCredentials getUsernamePasswordCredentials()
    {
        // Reading through pcGetusernamePassword lets the StateManager load the lazy part first; on
        // an unmanaged instance the field is returned as is.
        return pcGetusernamePassword(this);
    }

    /**
     * Set the username/password.
     *
     * @param usernamePassword The username/password.
     */
    public void setUsernamePasswordCredentials(UsernamePasswordCredentials usernamePassword)
    {
        // Routing through the pc setter hands the old and new values to the StateManager, so the
        // change is tracked for the next flush.
        pcSetusernamePassword(this, usernamePassword);
    }

    /**
     * Get the x509 certificate.
     *
     * @return The x509 certificate.
     */
    public X509CertificateCredentials getX509CertificateCredentials()
    {
        return pcGetx509Certificate(this);
    }

    /**
     * Set the x509 certificate.
     *
     * @param x509Certificate The x509 certificate.
     */
    public void setX509CertificateCredentials(X509CertificateCredentials x509Certificate)
    {
        pcSetx509Certificate(this, x509Certificate);
    }

    /**
     * Get the public key/private key pair.
     *
     * @return The public key/private key pair.
     */
    public PrivateKeyCredentials getPrivateKeyCredentials()
    {
        return pcGetprivateKeyCredentials(this);
    }
        
    /**
     * Set the public key/private key pair.
     *
     * @param privateKeyCredentials The public key/private key pair.
     */
    public void setPrivateKeyCredentials(PrivateKeyCredentials privateKeyCredentials)
    {
        pcSetprivateKeyCredentials(this, privateKeyCredentials);
    }

    /**
     * Makes a complete copy of this object.
     * @return a deep copy of this object
     */
    public Object copy()
    {
        // The new instance has no StateManager and keeps jpaId and jpaVersion at zero; only the
        // three parts are carried over.
        Credentials theCopy = new Credentials();
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * Copies the state of this object into the object passed in.
     *
     * @param theCopy the object to be copied into
     */
    public void copyInto(Object theCopy)
    {
        // A null target is ignored silently; a target of any other type fails with
        // ClassCastException at the cast below.
        if (theCopy == null)
        {
            return;
        }

        Credentials credentialsCopy = (Credentials) theCopy;

        // Each part is copied through its own copy method only when present. A null part here
        // leaves whatever the target already holds, so copying into a populated object does not
        // clear its parts.
        if (pcGetusernamePassword(this) != null)
        {
            pcSetusernamePassword(credentialsCopy, (UsernamePasswordCredentials) pcGetusernamePassword(this).copy());
        }

        if (pcGetx509Certificate(this) != null)
        {
            pcSetx509Certificate(credentialsCopy, (X509CertificateCredentials) pcGetx509Certificate(this).copy());
        }

        if (pcGetprivateKeyCredentials(this) != null)
        {
            pcSetprivateKeyCredentials(credentialsCopy, (PrivateKeyCredentials) pcGetprivateKeyCredentials(this).copy());
        }
    }

    /**
     * Refreshes the entire instance graph reachable from this instance.
     * This method is similar to running a refresh on each persistence
     * capable instance from the root of a persistence capable instance
     * graph. This method is necessary to completely refreshing an instance.
     */
    public void refreshDeep()
    {
        // This object is refreshed first so the three references reflect the stored row before
        // they are followed; each non-null part then refreshes its own graph.
        refresh();

        if (pcGetusernamePassword(this) != null)
        {
            pcGetusernamePassword(this).refreshDeep();
        }
        if (pcGetx509Certificate(this) != null)
        {
            pcGetx509Certificate(this).refreshDeep();
        }
        if (pcGetprivateKeyCredentials(this) != null)
        {
            pcGetprivateKeyCredentials(this).refreshDeep();
        }
    }

    public boolean equals(Object rhs)
    {
        //Check the reference first
        if (this == rhs)
        {
            return true;
        }

        // The exact class check keeps subclasses from matching. Only the three parts are compared,
        // and jpaId and jpaVersion are ignored, so a saved object and its copy compare equal.
        if (rhs == null
                || getClass() != rhs.getClass())
        {
            return false;
        }

        Credentials that = (Credentials) rhs;

        // Each test reads as: if this part is present it must equal the other's, otherwise the
        // other's must be null too.
        if (pcGetprivateKeyCredentials(this) != null
                ? !pcGetprivateKeyCredentials(this).equals(pcGetprivateKeyCredentials(that))
                : pcGetprivateKeyCredentials(that) != null)
        {
            return false;
        }
        if (pcGetusernamePassword(this) != null
                ? !pcGetusernamePassword(this).equals(pcGetusernamePassword(that))
                : pcGetusernamePassword(that) != null)
        {
            return false;
        }
        if (pcGetx509Certificate(this) != null
                ? !pcGetx509Certificate(this).equals(pcGetx509Certificate(that))
                : pcGetx509Certificate(that) != null)
        {
            return false;
        }

        return true;
    }

    public int hashCode()
    {
        int result;
        // Parts are folded in with factor 29 and a missing part counts as 0; for example, hashes
        // 1, none and 2 give 1, then 29*1+0=29, then 29*29+2=843.
        result = (pcGetusernamePassword(this) != null ? pcGetusernamePassword(this).hashCode() : 0);
        result = 29 * result
                + (pcGetx509Certificate(this) != null ? pcGetx509Certificate(this).hashCode() : 0);
        result = 29 * result
                + (pcGetprivateKeyCredentials(this) != null ? pcGetprivateKeyCredentials(this).hashCode() : 0);
        return result;
    }

    public String toString()
    {
        // String.valueOf prints null for a missing part, and each read goes through the accessor,
        // so logging a managed instance can load its lazy parts.
        StringBuilder s = new StringBuilder();
        s.append("usernamePassword=<");
        s.append(String.valueOf(pcGetusernamePassword(this)));
        s.append(">, x509Certificate=<");
        s.append(String.valueOf(pcGetx509Certificate(this)));
        s.append(">, privateKeyCredentials=<");
        s.append(String.valueOf(pcGetprivateKeyCredentials(this)));
        s.append(">");
        return s.toString();
    }

    protected void preStore()
    {
        // The PostCommit constructor runs its lookups right away while the transaction is open;
        // the registered action broadcasts only after commit.
        PersistenceUtil.registerTransactionAction(getEntityManager(), new PostCommit());
    }

    protected void preRemove()
    {
        // Removal registers the same action, so linked exchange points are looked up before the
        // delete is committed and notified afterward.
        PersistenceUtil.registerTransactionAction(getEntityManager(), new PostCommit());
    }

    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    // Offset of this class's managed fields in the absolute index space: every switch below
    // subtracts it and every accessor adds it. Nothing in this class assigns it.
    private static int pcInheritedFieldCount;

    /* Managed field names */

    private static String[] pcFieldNames = new String[]
    {
        "jpaId",
        "jpaVersion",
        "privateKeyCredentials",
        "usernamePassword",
        "x509Certificate"
    };

    /* Managed field types */

    private static Class[] pcFieldTypes = new Class[]
    {
        Long.TYPE,
        Integer.TYPE,
        PrivateKeyCredentials.class,
        UsernamePasswordCredentials.class,
        X509CertificateCredentials.class
    };

    /* Managed field flags */

    private static byte[] pcFieldFlags = new byte[]
    {
        26,
        21,
        21,
        21,
        21
    };
    
    /* Superclass in enhancement chain */
    private static Class pcPCSuperclass;

    /* Static block to register persistence capable class information */
    static
    {
        // Registers the field tables and a prototype instance with PCRegistry when the class is
        // first initialised.
        pcRegister();
    }


    // Set once jpaVersion has been written through pcReplaceField or pcSetjpaVersion, so
    // pcIsDetached can treat an explicitly set version as detached even when it is zero.
    protected transient boolean pcVersionInit;

    // Null while the instance is unmanaged; every pc accessor checks it and falls back to plain
    // field access when it is null.
    protected transient StateManager pcStateManager;

    // Transient, so it travels only through writeExternal and readExternal.
    private transient Object pcDetachedState;

    // Cached Class object, filled lazily by the first caller that finds it null.
    static Class credentialsClass;

    static void pcRegister()
    {
        // The name, type and flag arrays are parallel and indexed by local field number; position
        // 2 of each describes privateKeyCredentials, matching case 2 in the switches below.
        PCRegistry.register(
                credentialsClass != null ? credentialsClass
                : (credentialsClass = loadClass("com.elronor.collaboration.Credentials")),
                pcFieldNames, pcFieldTypes, pcFieldFlags,
                pcPCSuperclass,
                "Credentials",
                new Credentials());
    }

    static Class loadClass(String clz)
    {
        try
        {
            return Class.forName(clz);
        } catch (ClassNotFoundException e)
        {
            // A missing class surfaces as NoClassDefFoundError carrying the original message.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    protected void pcClearFields()
    {
        // Resets every managed field to its Java default so an instance created with clear starts
        // empty.
        jpaId = 0L;
        jpaVersion = 0;
        privateKeyCredentials = null;
        usernamePassword = null;
        x509Certificate = null;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
    {
        Credentials result =
                new Credentials();
        // Clearing happens before the key is copied, so jpaId ends up holding the oid value rather
        // than zero; oid must be a LongId or the cast in pcCopyKeyFieldsFromObjectId fails.
        if (clear) result.pcClearFields();
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
        Credentials result =
                new Credentials();
        // Same as the form above but without a key, so jpaId stays at whatever the constructor or
        // the clear left.
        if (clear) result.pcClearFields();
        result.pcStateManager = sm;
        return result;
    }

    protected static int pcGetManagedFieldCount()
    {
        // Must match the five entries of pcFieldNames; both have to change together if a managed
        // field is added.
        return 5;
    }

    public void pcReplaceField(int indx)
    {
        // The local index is the absolute index minus the inherited offset; for example, absolute
        // 3 with offset 0 selects usernamePassword. Any index outside 0 to 4 throws
        // IllegalArgumentException.
        switch (indx - pcInheritedFieldCount)
        {
            case 0:
                // Each case asks the StateManager for the new value and stores it straight into
                // the field, bypassing the pc setters.
                this.jpaId = pcStateManager.replaceLongField(this, indx);
                return;
            case 1:
                this.jpaVersion = pcStateManager.replaceIntField(this, indx);
                // Marks the version as set so pcIsDetached can see it later.
                pcVersionInit = true;
                return;
            case 2:
                this.privateKeyCredentials = (PrivateKeyCredentials) pcStateManager.replaceObjectField(this, indx);
                return;
            case 3:
                this.usernamePassword = (UsernamePasswordCredentials) pcStateManager.replaceObjectField(this, indx);
                return;
            case 4:
                this.x509Certificate = (X509CertificateCredentials) pcStateManager.replaceObjectField(this, indx);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] indx)
    {
        // Fields are replaced one by one in array order; an invalid index stops the loop with an
        // exception after the earlier fields have already been replaced.
        for (int i = 0; i < indx.length; i++) pcReplaceField(indx[i]);
    }

    public void pcProvideField(int indx)
    {
        // The reverse of pcReplaceField: it hands the current raw value of the chosen field to the
        // StateManager, using the same index mapping.
        switch (indx - pcInheritedFieldCount)
        {
            case 0:
                pcStateManager.providedLongField(this, indx, this.jpaId);
                return;
            case 1:
                pcStateManager.providedIntField(this, indx, this.jpaVersion);
                return;
            case 2:
                pcStateManager.providedObjectField(this, indx, this.privateKeyCredentials);
                return;
            case 3:
                pcStateManager.providedObjectField(this, indx, this.usernamePassword);
                return;
            case 4:
                pcStateManager.providedObjectField(this, indx, this.x509Certificate);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] indx)
    {
        for (int i = 0; i < indx.length; i++) pcProvideField(indx[i]);
    }

    protected void pcCopyField(Credentials source, int indx)
    {
        // Copies raw field values from source, so both instances share the same part references.
        switch (indx - pcInheritedFieldCount)
        {
            case 0:
                this.jpaId = source.jpaId;
                return;
            case 1:
                this.jpaVersion = source.jpaVersion;
                return;
            case 2:
                this.privateKeyCredentials = source.privateKeyCredentials;
                return;
            case 3:
                this.usernamePassword = source.usernamePassword;
                return;
            case 4:
                this.x509Certificate = source.x509Certificate;
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object other, int[] indx)
    {
        Credentials o = (Credentials) other;
        // Both instances must share the same StateManager, and it must be non-null, before any
        // field is copied.
        if (o.pcStateManager != this.pcStateManager) throw new IllegalArgumentException();

        if (this.pcStateManager == null) throw new IllegalStateException();

        for (int i = 0; i < indx.length; i++) pcCopyField(o, indx[i]);
    }

    public Object pcGetGenericContext()
    {
        // This and the status queries below answer null or false when unmanaged and otherwise
        // defer to the StateManager.
        return (pcStateManager == null) ? null : pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId()
    {
        return (pcStateManager == null) ? null : pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted()
    {
        return (pcStateManager == null) ? false : pcStateManager.isDeleted();
    }

    public boolean pcIsDirty()
    {
        if (this.pcStateManager == null) return false;
        StateManager sm = this.pcStateManager;
        // Runs the helper's dirty check on the manager before reading isDirty.
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    public boolean pcIsNew()
    {
        return (pcStateManager == null) ? false : pcStateManager.isNew();
    }

    public boolean pcIsPersistent()
    {
        return (pcStateManager == null) ? false : pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional()
    {
        return (pcStateManager == null) ? false : pcStateManager.isTransactional();
    }

    public boolean pcSerializing()
    {
        return (pcStateManager == null) ? false : pcStateManager.serializing();
    }

    public void pcDirty(String fieldname)
    {
        // Marking an unmanaged instance dirty does nothing.
        if (pcStateManager == null) return;
        pcStateManager.dirty(fieldname);
    }

    public StateManager pcGetStateManager()
    {
        return pcStateManager;
    }

    public Object pcGetVersion()
    {
        // Unmanaged instances report their own version boxed as an Integer; managed ones ask the
        // StateManager.
        return pcStateManager == null ? (Object) new Integer(jpaVersion) : pcStateManager.getVersion();
    }

    public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException
    {
        // An existing manager decides its replacement and may return something other than sm; only
        // an unmanaged instance takes sm directly. The method is synchronized so two threads
        // cannot swap managers at once.
        if (this.pcStateManager != null) this.pcStateManager =
                this.pcStateManager.replaceStateManager(sm);
        else this.pcStateManager = sm;
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier fm, Object o)
    {
        // Both pcCopyKeyFieldsToObjectId forms always throw InternalException, so key values flow
        // only from object ids into this instance.
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid)
    {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fm, Object o)
    {
        org.apache.openjpa.util.LongId obj = (org.apache.openjpa.util.LongId) o;
        // Writes the LongId value through the consumer at absolute index 0 plus the offset, rather
        // than into jpaId directly.
        fm.storeLongField(0 + pcInheritedFieldCount, obj.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object o)
    {
        org.apache.openjpa.util.LongId obj = (org.apache.openjpa.util.LongId) o;
        // Any object id other than a LongId fails with ClassCastException.
        jpaId = obj.getId();
    }

    public Object pcNewObjectIdInstance(Object o)
    {
        // Builds a LongId for this class from the string form of a key; a non-String argument
        // fails at the cast.
        return new LongId(credentialsClass != null ? credentialsClass
                : (credentialsClass = loadClass("com.elronor.collaboration.Credentials")),
                ((String) o));
    }

    public Object pcNewObjectIdInstance()
    {
        // Wraps the current jpaId, which is zero before the row has been persisted.
        return new LongId(credentialsClass != null ? credentialsClass
                : (credentialsClass = loadClass("com.elronor.collaboration.Credentials")),
                jpaId);
    }

    /* JDO accessors */


    private static final long pcGetjpaId(Credentials o)
    {
        // Unmanaged instances read the field directly; managed ones first tell the StateManager
        // which field is being read so it can load the field if needed.
        if (o.pcStateManager == null) return o.jpaId;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return o.jpaId;
    }

    private static final void pcSetjpaId(Credentials o, long v)
    {
        // Managed instances pass the old and new values to the StateManager instead of assigning,
        // so the change is tracked.
        if (o.pcStateManager == null) o.jpaId = v;
        else o.pcStateManager.settingLongField(o, pcInheritedFieldCount + 0, o.jpaId, v, 0);
    }

    private static final int pcGetjpaVersion(Credentials o)
    {
        if (o.pcStateManager == null) return o.jpaVersion;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return o.jpaVersion;
    }

    private static final void pcSetjpaVersion(Credentials o, int v)
    {
        // Unmanaged writes also mark the version as initialised, matching the version case in
        // pcReplaceField.
        if (o.pcStateManager == null) {o.jpaVersion = v; o.pcVersionInit=true; }
        else o.pcStateManager.settingIntField(o, pcInheritedFieldCount + 1, o.jpaVersion, v, 0);
    }

    private static final PrivateKeyCredentials pcGetprivateKeyCredentials(Credentials o)
    {
        // This is the path by which the lazy part is loaded on first access in a managed instance.
        if (o.pcStateManager == null) return o.privateKeyCredentials;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return o.privateKeyCredentials;
    }

    private static final void pcSetprivateKeyCredentials(Credentials o, PrivateKeyCredentials v)
    {
        if (o.pcStateManager == null) o.privateKeyCredentials = v;
        else o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 2, o.privateKeyCredentials, v, 0);
    }

    private static final UsernamePasswordCredentials pcGetusernamePassword(Credentials o)
    {
        if (o.pcStateManager == null) return o.usernamePassword;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return o.usernamePassword;
    }

    private static final void pcSetusernamePassword(Credentials o, UsernamePasswordCredentials v)
    {
        if (o.pcStateManager == null) o.usernamePassword = v;
        else o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 3, o.usernamePassword, v, 0);
    }

    private static final X509CertificateCredentials pcGetx509Certificate(Credentials o)
    {
        if (o.pcStateManager == null) return o.x509Certificate;
        o.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return o.x509Certificate;
    }

    private static final void pcSetx509Certificate(Credentials o, X509CertificateCredentials v)
    {
        if (o.pcStateManager == null) o.x509Certificate = v;
        else o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 4, o.x509Certificate, v, 0);
    }


    public Boolean pcIsDetached()
    {
        // A managed instance takes the manager's answer.
        if (pcStateManager != null) return pcStateManager.isDetached() ?
                Boolean.TRUE : Boolean.FALSE;
        // Without a manager, an instance counts as detached when it holds detached state other
        // than the DESERIALIZED marker, has a nonzero version, or had its version set. A fresh
        // unsaved object has none of these and returns null.
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
        {
            return Boolean.TRUE;
        }
        else if (jpaVersion != 0) return Boolean.TRUE;
        else if (pcVersionInit) return Boolean.TRUE;
        return null;
    }


    public Object pcGetDetachedState()
    {
        return pcDetachedState;
    }


    public void pcSetDetachedState(Object state)
    {
        pcDetachedState = state;
    }

    public void readExternal(ObjectInput in)
     throws IOException, ClassNotFoundException
    {
        // Fields must be read in exactly the order writeExternal writes them: unmanaged data,
        // detached state, the state manager slot, then jpaId, jpaVersion and the three parts in
        // field-table order.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        // The slot holds whatever was written there, which is null when the object was written by
        // an unmanaged instance.
        pcReplaceStateManager((StateManager) in.readObject());
        // Fields are assigned directly, bypassing the pc setters, so no change tracking fires
        // while reading.
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.privateKeyCredentials = (PrivateKeyCredentials)in.readObject();
        this.usernamePassword = (UsernamePasswordCredentials)in.readObject();
        this.x509Certificate = (X509CertificateCredentials)in.readObject();
    }

    // Hook with nothing to read in this class; it runs first and must stay in step with
    // pcWriteUnmanaged.
    protected void pcReadUnmanaged(ObjectInput in)
     throws IOException, ClassNotFoundException
    {
    }

    public void writeExternal(ObjectOutput out)
     throws IOException
    {
        pcWriteUnmanaged(out);
        if (pcStateManager != null)
        {
            // A managed instance lets its StateManager write the detached form; when that call
            // returns true, everything has been written and the fields below are skipped.
            if (pcStateManager.writeDetached(out))
            {return;}
        }
        else
        {
            // An unmanaged instance writes its detached state and a null slot, so readExternal
            // finds the same two objects before the fields.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null); // placeholder for pcStateManager
        }
        // Field order must stay identical to the reads in readExternal.
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeObject(this.privateKeyCredentials);
        out.writeObject(this.usernamePassword);
        out.writeObject(this.x509Certificate);
    }

    // Hook with nothing to write in this class; writeExternal calls it first.
    protected void pcWriteUnmanaged(ObjectOutput out)
     throws IOException
    {
    }

    // Post-transaction action that carries exchange point ids gathered before the commit through
    // to after it.
    private class PostCommit implements PostTransactionAction
    {
        /**
         * Filled once in the constructor and never changed afterward.
         */
        protected Collection associatedExchangePointIds;

        public PostCommit()
        {
            // The lookups run here, at registration time inside the open transaction, not at
            // commit.
            this.associatedExchangePointIds = getAssociatedExchangePointIds();
        }

        public void postCommit()
        {
            // Each id gets one broadcast in list order. The list is not de-duplicated, so an id
            // returned by both queries is broadcast twice; an empty list sends nothing.
            for (Object obj : associatedExchangePointIds) {
                DataStoreIdentity exchangePointId = (DataStoreIdentity) obj;
                ExchangePointListenerRegistry.getInstance().broadcastNotifyExchangePointSaved(exchangePointId);
            }
        }

        /**
         * A rollback discards the collected ids without notifying anyone.
         */
        public void postRollback()
        {
        }

        private Collection getAssociatedExchangePointIds()
        {
            // Ids from two queries go into one list. On SQLException the error is logged and the
            // ids already added are returned, so callers get a partial list rather than an
            // exception.
            LinkedList<DataStoreIdentity> exchangePointIds = new LinkedList<DataStoreIdentity>();
            Connection connection = null;
            PreparedStatement statement = null;
            ResultSet results = null;

            try
            {
                // Obtains a connection through this object's entity manager.
                connection = PersistenceUtil.getConnection(Credentials.this.getEntityManager());

                // Find the server exchange points whose server settings use these credentials.
                statement = connection.prepareStatement(
                        "SELECT OID FROM ServerExchangePoints WHERE ServerSettingsOID IN (SELECT OID FROM " + 
                        "ServerSettings WHERE CredentialsOID = ?)");
                // The placeholder is bound to this object's persistent object id and matched
                // against the settings rows' CredentialsOID column.
                statement.setLong(1, Credentials.this.getIdentity().getObjectId());
                results = statement.executeQuery();

                while (results.next())
                {
                    long oid = results.getLong(1);
                    // Each OID is wrapped as a DataStoreIdentity typed to ExchangePoint.
                    DataStoreIdentity identity = new DataStoreIdentity<ExchangePoint>(oid, ExchangePoint.class);
                    exchangePointIds.add(identity);
                }

                // The first result set and statement are closed here because the variables are
                // reused next; the finally block closes only whatever they hold at that point.
                results.close();
                statement.close();

                // Find the exchange points whose security settings use these credentials.
                statement = connection.prepareStatement("SELECT OID FROM ExchangePoints WHERE SecurityOID IN " +
                        "(SELECT OID FROM ExchangePointSecurity WHERE CredentialsOID = ?)");
                // Same binding as the first query, this time matched against the security rows'
                // CredentialsOID column.
                statement.setLong(1, Credentials.this.getIdentity().getObjectId());
                results = statement.executeQuery();

                while (results.next())
                {
                    long oid = results.getLong(1);
                    DataStoreIdentity identity = new DataStoreIdentity<ExchangePoint>(oid, ExchangePoint.class);
                    exchangePointIds.add(identity);
                }
            } 
            catch (SQLException e)
            {
                // Logged rather than rethrown, so a failed lookup does not stop the store or
                // removal that built this action.
                logger.error("Error notifying ServerExchangePoints of change to Credentials", e);
            } 
            finally
            {
                // Closed in reverse order of opening; any of the variables may still be null if
                // the failure came early.
                GIDBUtil.close(results);
                GIDBUtil.close(statement);
                GIDBUtil.close(connection);
            }

            // Returns the ids in query order: server exchange points first, then exchange points
            // found through their security settings.
            return exchangePointIds;
        }
    }
}
