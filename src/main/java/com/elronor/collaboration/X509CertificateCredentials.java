package com.elronor.collaboration;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointListenerRegistry;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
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

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * An X509CertificateCredentials represents credentials based on an X.509
 * certificate, identified by its CertificateId.
 * <p/>
 * An X509CertificateCredentials may have multiple Pse objects associated with
 * it. There is always at least a primary PSE, but there may optionally
 * be a secondary PSE. Only a hierarchical PSE structure with two levels is
 * supported: each X509CertificateCredentials contains an optional secondary
 * PSE, but not a tertiary PSE.
 *
 */

@Entity
@Table(name = "X509CertificateCredentials")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
        justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class X509CertificateCredentials extends AbstractPersistableObject implements Copyable, Refreshable,
        PersistenceCapable, Externalizable {
    private static final Logger logger = Logger.getLogger(X509CertificateCredentials.class);

    // Primary key, assigned by the persistence layer on insert. It stays 0 until then.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;
    // Maintained by JPA for optimistic locking. pcIsDetached treats a nonzero value as evidence
    // the row was stored.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    @Column(name = "Authenticate")
    private boolean authenticate;

    // Kept as the CertificateId's string form. getCertificateId converts it back.
    @Column(name = "CertificateId")
    private String certificateId;

    @Column(name = "PSEId")
    private String pseId; // primary PSEId

    @Column(name = "SecondaryPseId")
    private String secondaryPseId;

    // Stays 0 because pcPCSuperclass is null, so the offsets used throughout this class are also
    // the absolute field indexes.
    private static int pcInheritedFieldCount = 0;
    // The order of these names fixes each field's index: authenticate 0, certificateId 1, jpaId 2,
    // jpaVersion 3, pseId 4, secondaryPseId 5. The switch cases, the pcGet/pcSet offsets and the
    // key index in pcCopyKeyFieldsFromObjectId all assume this order, and pcFieldTypes and
    // pcFieldFlags must follow it entry for entry.
    private static String[] pcFieldNames =
        new String[] { "authenticate", "certificateId", "jpaId", "jpaVersion",
            "pseId", "secondaryPseId" };
    // stringClass is filled on first use and reused for the other two String entries.
    private static Class[] pcFieldTypes =
        new Class[] {Boolean.TYPE,
            X509CertificateCredentials.stringClass == null
                ? (X509CertificateCredentials.stringClass = X509CertificateCredentials
                    .loadClass("java.lang.String"))
                : X509CertificateCredentials.stringClass, Long.TYPE, Integer.TYPE,
            X509CertificateCredentials.stringClass == null
                ? (X509CertificateCredentials.stringClass = X509CertificateCredentials
                    .loadClass("java.lang.String"))
                : X509CertificateCredentials.stringClass,
            X509CertificateCredentials.stringClass == null
                ? (X509CertificateCredentials.stringClass = X509CertificateCredentials
                    .loadClass("java.lang.String"))
                : X509CertificateCredentials.stringClass };
    private static byte[] pcFieldFlags =
        new byte[] { 26, 26, 26, 21, 26, 26 };
    private static Class pcPCSuperclass = null;
    protected transient boolean pcVersionInit;
    protected transient StateManager pcStateManager;
    static Class stringClass;
    static Class credentialsClass;
    private transient Object pcDetachedState;

    static {
        // Registers the field metadata with OpenJPA when the class loads. The static arrays above
        // must already be built, which their textual order guarantees.
        PCRegistry.register(
                X509CertificateCredentials.credentialsClass == null
                        ? (X509CertificateCredentials.credentialsClass = X509CertificateCredentials
                        .loadClass("com.elronor.collaboration.X509CertificateCredentials"))
                        : X509CertificateCredentials.credentialsClass, X509CertificateCredentials.pcFieldNames,
                X509CertificateCredentials.pcFieldTypes, X509CertificateCredentials.pcFieldFlags,
                X509CertificateCredentials.pcPCSuperclass, "X509CertificateCredentials",
                new X509CertificateCredentials());
    }

    public X509CertificateCredentials() {
        super();
    }


    // Either id may be null. The setters store null as-is.
    public X509CertificateCredentials(final CertificateId certificateId, final PSEId pseId) {
        this();
        setCertificateId(certificateId);
        setPseId(pseId);
    }

    // secondaryPseId may be null, giving the same state as the two-argument constructor.
    public X509CertificateCredentials(final CertificateId certificateId, final PSEId pseId, final PSEId secondaryPseId) {
        this(certificateId, pseId);
        setSecondaryPseId(secondaryPseId);
    }

    /**
     * Get the jpaId of this object. The jpaId is the primary key associated with
     * this object.
     *
     * @return the jpaId value of this object
     */
    public long getJpaId() {
        return pcGetjpaId(this);
    }


    /**
     * Get the jpaVersion of this object.
     *
     * @return This object's jpaVersion number.
     */
    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    /**
     * Return a copy of this X509CertificateCredentials object.
     * The resulting copy is a new, unpersisted object.
     *
     * @return a copy of this X509CertificateCredentials object, filled in via
     *         {@link #copyInto(Object) copyInto}
     */
    public Object copy() {
        final X509CertificateCredentials theCopy = new X509CertificateCredentials();
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * Copy the contents of this X509CertificateCredentials into the destination
     * object. This does the real work of the {@link #copy() copy} method.
     *
     * @param destination into which data will be copied
     */
    public void copyInto(final Object destination) {
        if (destination == null) {
            return;
        }

        // Throws ClassCastException if destination is not an X509CertificateCredentials. A null
        // destination is silently ignored.
        final X509CertificateCredentials theCopy = (X509CertificateCredentials) destination;
        pcSetauthenticate(theCopy, pcGetauthenticate(this));
        pcSetcertificateId(theCopy, pcGetcertificateId(this));
        pcSetpseId(theCopy, pcGetpseId(this));
        pcSetsecondaryPseId(theCopy, pcGetsecondaryPseId(this));
    }

    /**
     * Refresh the object from the underlying data store.
     * Since there are no deep (embedded, relationship, etc) fields,
     * this simply calls refresh.
     *
     * @see Refreshable#refreshDeep
     */
    public void refreshDeep() {
        // No deep fields exist, so a plain refresh is already deep.
        refresh();
    }

    /**
     * Indicates whether (when using this set of credentials)
     * the sender/recipient should authenticate.
     *
     * @return true if sender/recipient should authenticate
     *         using the certificate identified by
     *         <code>getCertificate</code>
     */
    public boolean shouldAuthenticate() {
        return pcGetauthenticate(this);
    }

    /**
     * Set whether the sender/recipient should authenticate.
     *
     * @param shouldAuthenticate indicates whether the sender/recipient
     *                           should authenticate using the certificate identified
     *                           by <code>getCertificate</code>
     */
    public void setAuthenticate(final boolean shouldAuthenticate) {
        pcSetauthenticate(this, shouldAuthenticate);
    }

    /**
     * Indicates the CertificateId of the certificate used for credentials.
     *
     * @return CertificateId of the certificate used for credentials
     * @see CertificateId#getInstance(String)
     */
    public CertificateId getCertificateId() {
        return CertificateId.getInstance(pcGetcertificateId(this));
    }

    /**
     * Sets the CertificateId of the certificate used for credentials.
     *
     * @param certificateId certificateId to set
     */
    public void setCertificateId(final CertificateId certificateId) {
        // Stored as the id's string form. null clears the field.
        pcSetcertificateId(this, certificateId != null ? certificateId.toString() : null);
    }

    /**
     * Indicates the primary PSEId of the PSE used for credentials.
     *
     * @return PSEId of the PSE used for credentials
     * @see PSEId#getInstance(String)
     */
    public PSEId getPseId() {
        // Null in, null out. The stored string is converted back with PSEId.getInstance.
        return pcGetpseId(this) == null ? null : PSEId.getInstance(pcGetpseId(this));
    }

    /**
     * Sets the PSEId of the PSE used for credentials.
     *
     * @param pseId PSEId to set
     */
    public void setPseId(final PSEId pseId) {
        // Stored as the string form. null clears the primary PSE id.
        pcSetpseId(this, pseId == null ? null : pseId.toString());
    }

    /**
     * Indicates the secondary PSEId of the PSE used for credentials.
     *
     * @return PSEId of the secondary PSE used for credentials, or
     *         null if no secondary PSE is used for credentials
     * @see PSEId#getInstance(String)
     */
    public PSEId getSecondaryPseId() {
        return pcGetsecondaryPseId(this) == null ? null : PSEId.getInstance(pcGetsecondaryPseId(this));
    }

    /**
     * Sets the secondary PSEId of the PSE used for credentials.
     *
     * @param pseId secondary PSEId to set, which may be <code>null</code>
     *              if no secondary PSE is used for credentials
     */
    public void setSecondaryPseId(final PSEId pseId) {
        // null means no secondary PSE.
        pcSetsecondaryPseId(this, pseId == null ? null : pseId.toString());
    }

    /**
     * Get the ManagedX509Certificate associated with this set of credentials.
     *
     * @return ManagedX509Certificate associated with this set
     *         of credentials
     * @throws CertificateManagementException when the certificate cannot be accessed
     */
    public ManagedX509Certificate getCertificate() throws CertificateManagementException {
        // Returns null when no certificate id is set, without calling getInstance.
        return pcGetcertificateId(this) == null ? null : ManagedX509Certificate.getInstance(getCertificateId());
    }

    /**
     * Get the primary Pse associated with this set of credentials.
     *
     * @return primary Pse associated with this set of credentials
     * @throws CertificateManagementException when the PSE cannot be accessed
     */
    public PSE getPse() throws CertificateManagementException {
        // Returns null when no primary PSE id is set.
        return pcGetpseId(this) == null ? null : PSE.getInstance(getPseId());
    }

    /**
     * Get the secondary Pse associated with this set of credentials.
     *
     * @return secondary Pse associated with this set of credentials
     *         or <code>null</code> if there is no secondary PSE
     * @throws CertificateManagementException when the PSE cannot be accessed
     */
    public PSE getSecondaryPse() throws CertificateManagementException {
        // Returns null when no secondary PSE is configured.
        return pcGetsecondaryPseId(this) == null ? null : PSE.getInstance(getSecondaryPseId());
    }

    /**
     * Get the PersonalX509Certificate associated with this set of credentials.
     * Only the primary PSE is consulted for a Personal X.509 Certificate.
     *
     * @return PersonalX509Certificate associated with the primary
     *         Pse associated with this set of credentials
     * @throws CertificateManagementException when the certificate cannot be accessed
     */
    public PersonalX509Certificate getPersonalCertificate() throws CertificateManagementException {
        // Both ids are required. Only the primary PSE is consulted, and null is returned if either
        // id is unset.
        if ((pcGetpseId(this) != null) && (pcGetcertificateId(this) != null)) {
            final PSE pse = PSE.getInstance(getPseId());
            return pse.getPersonalCertificate(getCertificateId());
        }
        return null;
    }

    // Special Object Methods

    /**
     * Indicate whether some other object is "equal to" this one.
     *
     * @param o - the reference object with which to compare.
     * @return <tt>true</tt> if this object is the same as the argument
     *         <tt>false</tt> otherwise.
     */
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof X509CertificateCredentials)) {
            return false;
        }

        final X509CertificateCredentials x509CertificateCredentials = (X509CertificateCredentials) o;

        if (pcGetauthenticate(this) != pcGetauthenticate(x509CertificateCredentials)) {
            return false;
        }
        if (pcGetcertificateId(this) != null ? !pcGetcertificateId(this).equals(pcGetcertificateId(x509CertificateCredentials)) : pcGetcertificateId(x509CertificateCredentials) != null) {
            return false;
        }
        if (pcGetpseId(this) != null ? !pcGetpseId(this).equals(pcGetpseId(x509CertificateCredentials)) : pcGetpseId(x509CertificateCredentials) != null) {
            return false;
        }

        return true;
    }

    /**
     * Get a hash code value for the object.
     *
     * @return The hash code.
     */
    public int hashCode() {
        // Built from the same three fields that equals compares, so equal objects hash equally.
        int result;
        // Example: authenticate true with both ids null gives 29 * (29 * 1 + 0) + 0 = 841.
        result = pcGetauthenticate(this) ? 1 : 0;
        result = 29 * result + (pcGetcertificateId(this) != null ? pcGetcertificateId(this).hashCode() : 0);
        result = 29 * result + (pcGetpseId(this) != null ? pcGetpseId(this).hashCode() : 0);
        return result;
    }


    /**
     * Get the String representation of the object.
     *
     * @return The toString value.
     */
    public String toString() {
        return "authenticate=" + pcGetauthenticate(this) + ", certificateId=" + pcGetcertificateId(this) + ", pseId=" + pcGetpseId(this);
    }

    /**
     * Notice this during OpenJPAs preStore phase so we can register a post commit.
     */
    @Override
    protected void preStore() {
        if (logger.isDebugEnabled()) {
            logger.debug("registerTransactionAction");
        }
        // Each store or remove registers its own PostCommit, and with it runs both lookup queries
        // immediately.
        PersistenceUtil.registerTransactionAction(getEntityManager(), new PostCommit());
    }

    /**
     * Notice this during OpenJPAs preRemove phase so we can register a post commit.
     */
    @Override
    protected void preRemove() {
        // Registered before removal so the exchange points referring to these credentials are
        // found while their rows still point at it.
        PersistenceUtil.registerTransactionAction(getEntityManager(), new PostCommit());
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // Turns the checked ClassNotFoundException into an Error so it can be used inside static
    // initializer expressions.
    static Class loadClass(final String pcCls) {
        try {
            return Class.forName(pcCls);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    protected void pcClearFields() {
        this.authenticate = false;
        this.certificateId = null;
        this.jpaId = 0;
        this.jpaVersion = 0;
        this.pseId = null;
        this.secondaryPseId = null;
    }

    // doInit resets every field to its default before the state manager is attached. The key field
    // is then taken from oid, which must be a LongId.
    public PersistenceCapable pcNewInstance(final StateManager stateManager,
                                            final Object oid,
                                            final boolean doInit) {
        final X509CertificateCredentials credentials = new X509CertificateCredentials();
        if (doInit) {
            credentials.pcClearFields();
        }
        credentials.pcStateManager = stateManager;
        credentials.pcCopyKeyFieldsFromObjectId(oid);
        return credentials;
    }

    public PersistenceCapable pcNewInstance(final StateManager stateManager, final boolean doInit) {
        final X509CertificateCredentials credentials = new X509CertificateCredentials();
        if (doInit) {
            credentials.pcClearFields();
        }
        credentials.pcStateManager = stateManager;
        return credentials;
    }

    protected static int pcGetManagedFieldCount() {
        // Must equal the length of pcFieldNames. Adding a persistent field means changing this
        // count, the three arrays and every switch together.
        return 6;
    }

    // Indexes below the inherited count or past 5 throw IllegalArgumentException. Each case pulls
    // the value from the state manager.
    public void pcReplaceField(final int i) {
        final int offset = i - pcInheritedFieldCount;
        if (offset < 0) {
            throw new IllegalArgumentException();
        }
        switch (offset) {
            case 0:
                this.authenticate = this.pcStateManager.replaceBooleanField(this, i);
                return;
            case 1:
                this.certificateId = pcStateManager.replaceStringField(this, i);
                return;
            case 2:
                this.jpaId = this.pcStateManager.replaceLongField(this, i);
                return;
            case 3:
                this.jpaVersion = this.pcStateManager.replaceIntField(this, i);
                // Same marker as in pcSetjpaVersion, set whenever the version comes from the state
                // manager.
                this.pcVersionInit = true;
                return;
            case 4:
                this.pseId = pcStateManager.replaceStringField(this, i);
                return;
            case 5:
                this.secondaryPseId = pcStateManager.replaceStringField(this, i);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(final int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcReplaceField(fields[i]);
        }
    }

    // Same index range as pcReplaceField, but pushes the current field value to the state manager.
    public void pcProvideField(final int i) {
        final int offset = i - pcInheritedFieldCount;
        if (offset < 0) {
            throw new IllegalArgumentException();
        }
        switch (offset) {
            case 0:
                this.pcStateManager.providedBooleanField(this, i, this.authenticate);
                return;
            case 1:
                this.pcStateManager.providedStringField(this, i, this.certificateId);
                return;
            case 2:
                this.pcStateManager.providedLongField(this, i, this.jpaId);
                return;
            case 3:
                this.pcStateManager.providedIntField(this, i, this.jpaVersion);
                return;
            case 4:
                this.pcStateManager.providedStringField(this, i, this.pseId);
                return;
            case 5:
                this.pcStateManager.providedStringField(this, i, this.secondaryPseId);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(final int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcProvideField(fields[i]);
        }
    }

    protected void pcCopyField(final X509CertificateCredentials val, final int i) {
        final int offset = i - pcInheritedFieldCount;
        if (offset < 0) {
            throw new IllegalArgumentException();
        }
        switch (offset) {
            case 0:
                this.authenticate = val.authenticate;
                return;
            case 1:
                this.certificateId = val.certificateId;
                return;
            case 2:
                this.jpaId = val.jpaId;
                return;
            case 3:
                this.jpaVersion = val.jpaVersion;
                return;
            case 4:
                this.pseId = val.pseId;
                return;
            case 5:
                this.secondaryPseId = val.secondaryPseId;
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(final Object o, final int[] fields) {
        final X509CertificateCredentials val = (X509CertificateCredentials) o;
        // Both objects must share one non-null state manager. Fields are copied raw, without dirty
        // tracking.
        if (val.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fields.length; i++) {
            pcCopyField(val, fields[i]);
        }
    }

    public Object pcGetGenericContext() {
        return this.pcStateManager == null ? null : this.pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId() {
        return this.pcStateManager == null ? null : this.pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {
        return this.pcStateManager == null ? false : this.pcStateManager.isDeleted();
    }

    // dirtyCheck runs before isDirty so that changes made by direct field access are noticed.
    public boolean pcIsDirty() {
        if (this.pcStateManager == null) {
            return false;
        } else {
            final StateManager result = this.pcStateManager;
            RedefinitionHelper.dirtyCheck(result);
            return result.isDirty();
        }
    }

    public boolean pcIsNew() {
        return this.pcStateManager == null ? false : this.pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        return this.pcStateManager == null ? false : this.pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        return this.pcStateManager == null ? false : this.pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        return this.pcStateManager == null ? false : this.pcStateManager.serializing();
    }

    public void pcDirty(final String fieldName) {
        if (this.pcStateManager == null) {
            return;
        } else {
            this.pcStateManager.dirty(fieldName);
            return;
        }
    }

    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }

    public Object pcGetVersion() {
        // Without a state manager the raw field is returned boxed, 0 for a never-stored object.
        return this.pcStateManager == null ? new Integer(this.jpaVersion) : this.pcStateManager.getVersion();
    }

    // An existing state manager decides what replaces it. Synchronized so two callers cannot both
    // see a null manager.
    public synchronized void pcReplaceStateManager(final StateManager sm)
            throws SecurityException {
        if (this.pcStateManager != null) {
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
        } else {
            this.pcStateManager = sm;
        }
    }

    public void pcCopyKeyFieldsToObjectId(final FieldSupplier fs,
                                          final Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(final Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(final FieldConsumer fc,
                                            final Object oid) {
        final LongId myOid = (LongId) oid;
        // Index 2 is jpaId in pcFieldNames.
        fc.storeLongField(2 + pcInheritedFieldCount, myOid.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(final Object oid) {
        final LongId myOid = (LongId) oid;
        this.jpaId = myOid.getId();
    }

    // oid must be the String form of the id. LongId converts it.
    public Object pcNewObjectIdInstance(final Object oid) {
        return new LongId(
                X509CertificateCredentials.credentialsClass == null
                        ? (X509CertificateCredentials.credentialsClass = X509CertificateCredentials
                        .loadClass("com.elronor.collaboration.X509CertificateCredentials")) :
                        X509CertificateCredentials.credentialsClass, (String) oid);
    }

    public Object pcNewObjectIdInstance() {
        return new LongId(X509CertificateCredentials.credentialsClass == null
                ? (X509CertificateCredentials.credentialsClass = X509CertificateCredentials
                .loadClass("com.elronor.collaboration.X509CertificateCredentials"))
                : X509CertificateCredentials.credentialsClass, this.jpaId);
    }

    private static final boolean pcGetauthenticate(final X509CertificateCredentials x) {
        // With no state manager the field is read directly. Otherwise accessingField lets OpenJPA
        // load the field before it is returned. The other pcGet methods follow the same pattern.
        if (x.pcStateManager == null) {
            return x.authenticate;
        } else {
            final int pcOffset = 0 + X509CertificateCredentials.pcInheritedFieldCount;
            x.pcStateManager.accessingField(pcOffset);
            return x.authenticate;
        }
    }

    private static final void pcSetauthenticate(final X509CertificateCredentials x, final boolean b) {
        // Setters go through the state manager when there is one, so OpenJPA records the old and
        // new value and marks the field dirty. Assigning the field directly would skip that
        // tracking.
        if (x.pcStateManager == null) {
            x.authenticate = b;
        } else {
            x.pcStateManager.settingBooleanField(x, 0
                    + X509CertificateCredentials.pcInheritedFieldCount, x.authenticate, b, 0);
        }

    }

    private static final String pcGetcertificateId(final X509CertificateCredentials x) {
        if (x.pcStateManager == null) {
            return x.certificateId;
        } else {
            final int pcOffset = 1 + X509CertificateCredentials.pcInheritedFieldCount;
            x.pcStateManager.accessingField(pcOffset);
            return x.certificateId;
        }
    }

    private static final void pcSetcertificateId(final X509CertificateCredentials x, final String val) {
        if (x.pcStateManager == null) {
            x.certificateId = val;
        } else {
            x.pcStateManager.settingStringField(x, 1
                    + X509CertificateCredentials.pcInheritedFieldCount, x.certificateId, val, 0);
        }

    }

    private static final long pcGetjpaId(final X509CertificateCredentials x) {
        if (x.pcStateManager == null) {
            return x.jpaId;
        } else {
            final int pcOffset = 2 + X509CertificateCredentials.pcInheritedFieldCount;
            x.pcStateManager.accessingField(pcOffset);
            return x.jpaId;
        }
    }

    private static final void pcSetjpaId(final X509CertificateCredentials x, final long val) {
        if (x.pcStateManager == null) {
            x.jpaId = val;
        } else {
            x.pcStateManager.settingLongField(x, 2
                    + X509CertificateCredentials.pcInheritedFieldCount, x.jpaId, val, 0);
        }

    }

    private static final int pcGetjpaVersion(final X509CertificateCredentials x) {
        if (x.pcStateManager == null) {
            return x.jpaVersion;
        } else {
            final int pcOffset = 3 + X509CertificateCredentials.pcInheritedFieldCount;
            x.pcStateManager.accessingField(pcOffset);
            return x.jpaVersion;
        }
    }

    private static final void pcSetjpaVersion(final X509CertificateCredentials x, final int val) {
        if (x.pcStateManager == null) {
            // Marks the version as set even when the value is 0, which pcIsDetached relies on.
            x.jpaVersion = val;
            x.pcVersionInit = true;
        } else {
            x.pcStateManager.settingIntField(x, 3
                    + X509CertificateCredentials.pcInheritedFieldCount, x.jpaVersion, val, 0);
        }

    }

    private static final String pcGetpseId(final X509CertificateCredentials x) {
        if (x.pcStateManager == null) {
            return x.pseId;
        } else {
            final int pcOffset = 4 + X509CertificateCredentials.pcInheritedFieldCount;
            x.pcStateManager.accessingField(pcOffset);
            return x.pseId;
        }
    }

    private static final void pcSetpseId(final X509CertificateCredentials x, final String val) {
        if (x.pcStateManager == null) {
            x.pseId = val;
        } else {
            x.pcStateManager.settingStringField(x, 4
                    + X509CertificateCredentials.pcInheritedFieldCount, x.pseId, val, 0);
        }

    }

    private static final String pcGetsecondaryPseId(final X509CertificateCredentials x) {
        if (x.pcStateManager == null) {
            return x.secondaryPseId;
        } else {
            final int pcOffset = 5 + X509CertificateCredentials.pcInheritedFieldCount;
            x.pcStateManager.accessingField(pcOffset);
            return x.secondaryPseId;
        }
    }

    private static final void pcSetsecondaryPseId(final X509CertificateCredentials x, final String val) {
        if (x.pcStateManager == null) {
            x.secondaryPseId = val;
        } else {
            x.pcStateManager.settingStringField(x, 5
                    + X509CertificateCredentials.pcInheritedFieldCount, x.secondaryPseId, val, 0);
        }

    }


    // Returns a three-valued answer. TRUE or FALSE comes from the state manager when there is one.
    // Otherwise a non-DESERIALIZED detached state, a nonzero version or an explicitly set version
    // counts as detached. null means the state cannot be decided.
    public Boolean pcIsDetached() {
        if (this.pcStateManager != null) {
            return this.pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
        }
        if (this.pcGetDetachedState() != null
                && this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            return Boolean.TRUE;
        }

        if (this.jpaVersion != 0) {
            return Boolean.TRUE;
        }
        if (this.pcVersionInit) {
            return Boolean.TRUE;
        }
        return null;
    }

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(final Object state) {
        pcDetachedState = state;
    }


    // Reads in exactly the order writeExternal writes: detached state, state manager, then the six
    // fields in index order. Reordering either side breaks every stream already written.
    public void readExternal(final ObjectInput objectInput)
            throws IOException, ClassNotFoundException {
        pcReadUnmanaged(objectInput);
        pcSetDetachedState(objectInput.readObject());
        pcReplaceStateManager((StateManager) objectInput.readObject());
        this.authenticate = objectInput.readBoolean();
        this.certificateId = (String) objectInput.readObject();
        this.jpaId = objectInput.readLong();
        this.jpaVersion = objectInput.readInt();
        this.pseId = (String) objectInput.readObject();
        this.secondaryPseId = (String) objectInput.readObject();
    }

    protected void pcReadUnmanaged(final ObjectInput objectInput)
            throws IOException, ClassNotFoundException {
    }


    public void writeExternal(final ObjectOutput objectOutput)
            throws IOException {
        pcWriteUnmanaged(objectOutput);
        // With a state manager, writeDetached may write the whole object itself; when it returns
        // true nothing more is written here.
        if (this.pcStateManager != null) {
            if (this.pcStateManager.writeDetached(objectOutput)) {
                return;
            }
        } else {
            // With no state manager, a detached state and a null state manager are written so that
            // the two readObject calls in readExternal stay aligned.
            objectOutput.writeObject(pcGetDetachedState());
            objectOutput.writeObject(null);
        }
        objectOutput.writeBoolean(this.authenticate);
        objectOutput.writeObject(this.certificateId);
        objectOutput.writeLong(this.jpaId);
        objectOutput.writeInt(this.jpaVersion);
        objectOutput.writeObject(this.pseId);
        objectOutput.writeObject(this.secondaryPseId);
    }

    protected void pcWriteUnmanaged(final ObjectOutput objectOutput)
            throws IOException {
    }

    /**
     * Post-commit handler which will notify the listeners of all
     * ServerExchangePoints and ExchangePoints that use these credentials.
     * (This is an inner class so it can access the outer
     * class's instance, such as its identity and EntityManager.)
     *
     */
    private class PostCommit implements PostTransactionAction {
        /**
         * This runs when the action is built, inside preStore or preRemove, so the exchange point
         * ids are read before commit rather than in postCommit. It is never re-run, so postCommit
         * notifies exactly the ids captured here.
         */
        protected Collection<DataStoreIdentity> associatedExchangePointIds = getAssociatedExchangePointIds();

        public PostCommit() {
        }

        /**
         * Notify the ExchangePointListeners of each associated exchange point.
         *
         * @see PostTransactionAction#postCommit
         */
        public void postCommit() {
            if (logger.isDebugEnabled()) {
                logger.debug("notifying ExchangePointListeners");
            }
            // Only called after a successful commit. Each associated id is broadcast once per
            // registered action.
            for (final DataStoreIdentity id : this.associatedExchangePointIds) {
                ExchangePointListenerRegistry.getInstance()
                        .broadcastNotifyExchangePointSaved(id);
            }
        }

        /**
         * Only execute on successful commit: do nothing here.
         *
         * @see PostTransactionAction#postRollback
         */
        public void postRollback() {
        }

        /**
         * Look up the ids of the server exchange points and exchange points
         * whose credentials refer to these X509CertificateCredentials.
         */
        private Collection<DataStoreIdentity> getAssociatedExchangePointIds() {
            final LinkedList<DataStoreIdentity> exchangePointIds = new LinkedList<DataStoreIdentity>();
            Connection connection = null;
            PreparedStatement statement = null;
            ResultSet results = null;
            try {
                connection = PersistenceUtil.getConnection(getEntityManager());
                statement =
                        connection.prepareStatement(
                                "SELECT OID FROM ServerExchangePoints "
                                        + "WHERE ServerSettingsOID IN "
                                        + "(SELECT OID FROM ServerSettings WHERE "
                                        + "CredentialsOID IN "
                                        + "(SELECT OID FROM Credentials "
                                        + "WHERE x509CertificateCredentialsOID = ?))");
                // Both queries follow Credentials rows whose x509CertificateCredentialsOID is this
                // object's id, then walk up to the exchange points using them.
                statement.setLong(1, X509CertificateCredentials.this.getIdentity().getObjectId());
                results = statement.executeQuery();
                while (results.next()) {
                    final long oid = results.getLong(1);
                    final DataStoreIdentity identity =
                        new DataStoreIdentity(oid, ExchangePoint.class);
                    exchangePointIds.add(identity);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Found ServerExchangePoint with id = " + oid);
                    }
                }
                // The statement and result variables are reused for the second query, so the first
                // pair is closed here. The finally block only sees the last pair.
                results.close();
                statement.close();
                statement =
                        connection.prepareStatement(
                                "SELECT OID FROM ExchangePoints "
                                        + "WHERE SecurityOID IN "
                                        + "(SELECT OID FROM ExchangePointSecurity "
                                        + "WHERE CredentialsOID IN "
                                        + "(SELECT OID FROM Credentials "
                                        + "WHERE x509CertificateCredentialsOID = ?))");
                statement.setLong(1, X509CertificateCredentials.this.getIdentity().getObjectId());
                results = statement.executeQuery();
                while (results.next()) {
                    final long oid = results.getLong(1);
                    final DataStoreIdentity identity =
                        new DataStoreIdentity(oid, ExchangePoint.class);
                    exchangePointIds.add(identity);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Found ExchangePoint with id = "
                                + oid);
                    }
                }
            } catch (SQLException sqle) {
                logger.error("Error notifying ServerExchangePoints of change to "
                        + "X509CertificateCredentials",
                        sqle);
            } finally {
                // Runs on every path, closing in reverse order of opening. Any of the three may
                // still be null if an earlier step failed.
                GIDBUtil.close(results);
                GIDBUtil.close(statement);
                GIDBUtil.close(connection);
            }
            return exchangePointIds;
        }
    }
}
