package com.elronor.crossworks.certmgmt;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.crossworks.CertificateAndPrivateKey;
import com.elronor.crossworks.CertificateExpiredException;
import com.elronor.crossworks.CertificatePathIncompleteException;
import com.elronor.crossworks.CertificateValidationException;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.TrustAnchorException;
import com.elronor.crossworks.pki.CertificateAuthority;
import com.elronor.crossworks.pki.CertificateAuthorityException;
import com.elronor.crossworks.pki.CertificateAuthorityFactory;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.X509CertificatePath;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.DataStoreUtil;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.util.PostTransactionAction;
import com.elronor.util.ClassDescriptor;
import com.elronor.util.LruMap;
import com.elronor.util.TuningParameters;
import com.elronor.util.file.FileUtil;
import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPathParameters;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * A PSE (personal security environment) is a collection of certificates (personal certificates and trusted certificates)
 * and associated private keys.
 * PSEs also store a policy.
 * <p>
 * Certificates can be obtained from Certification Authorities (CAs) using
 * {@link #createPersonalCertificate createPersonalCertificate} or by importing a PKCS #12 (.P12) stream using
 * {@link #importPersonalCertificate importPersonalCertificate}.
 * <p>
 * Use {@link #addTrustedCertificate addTrustedCertificate} to trust a certificate which is already in the certificate store.
 * Use {@link #deletePersonalCertificate deletePersonalCertificate} to remove a personal certificate.
 * <p>
 * Use {@link #addRootIssuerAsTrustedCertificate addRootIssuerAsTrustedCertificate}
 * to trust the root issuer of a certificate.
 * Use {@link #deleteTrustedCertificate deleteTrustedCertificate} to remove a trusted certificate.
 * <p>
 * Use {@link #getTrustedCertificates getTrustedCertificates} and
 * {@link #getPersonalCertificates() getPersonalCertificates} to retrieve the collection of certificates
 * trusted or owned by the PSE.
 * <p>
 * Each PSE has an id and a friendly name. The id is assigned at creation time. The friendly name can be changed.
 * {@link #getInstance(PSEId) getInstance(id=xyz)} will retrieve a previously created PSE whose id is "xyz".
 * <p>
 * Use {@link #getInstances getInstances(PSESelector)} to query for the collection of PSEs based on parameters
 * such as friendly name or certificate id.
 * <p>
 * Modifications of a PSE and access to its key store file are serialized using {@link TokenManager} tokens.
 * <p>
 * The key store type is obtained from {@link Crossworks#getProperties Crossworks.getInstance().getProperties()}.
 * <p>
 * The key store is saved into a file named <i>key-store-directory</i>/<i>PSE-id</i>.keys, where
 * <i>key-store-directory</i> is retrieved from {@link Crossworks#getKeyStoreDirectory}
 * and <i>PSE-id</i> is obtained using {@link #getId getId}.
 * The key store file name is retrieved using {@link #getKeyStoreFilename getKeyStoreFilename(id)}.
 */
@Entity
@Table(name = "PSEs")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
                    justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class PSE extends Observable implements PersistenceCapable {
    //~ Static fields/initializers -------------------------------------------------------------------------------------

    private static final Logger logger = Logger.getLogger(PSE.class);

    /**
     * Constant vendor for creating an instance of CA Entrust/SEP.
     *
     * @see CertificateAuthorityFactory#getInstance(String)
     */
    public static final String CA_ENTRUST_SEP = "Entrust/SEP";

    /**
     * Constant vendor for creating an instance of CA Entrust/CMP.
     *
     * @see CertificateAuthorityFactory#getInstance(String)
     */
    public static final String CA_ENTRUST_CMP = "Entrust/CMP";

    /** Constant to build a self issued certificate. */
    public static final String CA_SELF_ISSUED = "SelfIssued";

    /**
     * Constant vendor for creating an instance of CA Keon/CMP.
     *
     * @see CertificateAuthorityFactory#getInstance(String)
     */
    public static final String CA_KEON_CMP = "Keon/CMP";

    /** Message sent to observers when a PSE is updated. */
    public static final String PSE_CHANGED = "PSE Changed";

    /** Message sent to observers when a PSE is deleted. */
    public static final String PSE_DELETED = "PSE Deleted";

    /**
     * Name of the DIRTY friendlyName field
     */
    public static final String DIRTY_FRIENDLY_NAME = "friendlyName";

    /**
     * The friendly name of the integration PSE.
     */
    public static final String PSE_SSL_INTEGRATION_FRIENDLY_NAME = "_HaboobTrustedCertificate_Integration";

    /** The setting for the maximum number of entries stored in the key stores cache. */
    private static final String KEYSTORES_CACHE_MAX_ENTRIES_SETTING = "keystores.cache.max.entries";

    // This limit counts key store entries (certificates and keys) summed over all PSEs, not the
    // number of cached PSEs.
    private static final int KEYSTORES_DEFAULT_CACHE_MAX_ENTRIES = 10000;

    // Read once when the class loads. Changing the tuning parameter afterwards has no effect until
    // restart.
    private static final int KEYSTORES_CACHE_MAX_ENTRIES =
            TuningParameters.getInstance().getInteger(KEYSTORES_CACHE_MAX_ENTRIES_SETTING,
                    KEYSTORES_DEFAULT_CACHE_MAX_ENTRIES);

    /** The system property that defines the size of the PSE cache. */
    private static final String PSE_CACHE_SIZE_SETTING = "certificate.cache.pse.size";

    /** The default size of the PSE cache. */
    private static final int PSE_DEFAULT_CACHE_SIZE = 2000;

    /* The prefix of the token used to lock the access to the key store file. */
    private static final String KEYSTORE_LOCK = "PSE.KeystoreLock";

    //~ Instance fields ------------------------------------------------------------------------------------------------

    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    // JPA's optimistic lock version. pcIsDetached also treats a nonzero value as detached.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    /** Unique id of PSE. */
    @Column(name = "id")
    private String id;

    /** Friendly name of PSE. */
    @Column(name = "friendlyName")
    private String friendlyName;

    /** The policy for the PSE. */
    @OneToOne(
            cascade = {
                    CascadeType.PERSIST,
                    CascadeType.REMOVE
            },
            fetch = FetchType.LAZY)
    @JoinColumn(
            name = "policyOID",
            nullable = false)
    @Dependent(true)
    private Policy policy;

    /** The certificates explicitly trusted by the PSE. */
    @JoinTable(
            name = "TrustedCerts",
            joinColumns = @JoinColumn(name = "pseOID"),
            inverseJoinColumns = @JoinColumn(name = "certOID"))
    @OneToMany(
            cascade = CascadeType.PERSIST,
            fetch = FetchType.LAZY)
    private Set<ManagedX509Certificate> trustedCerts;

    /** The personal certificates of the PSE. */
    @JoinTable(
            name = "PersonalCerts",
            joinColumns = @JoinColumn(name = "pseOID"),
            inverseJoinColumns = @JoinColumn(name = "certOID"))
    @OneToMany(
            cascade = {
                    CascadeType.PERSIST,
                    CascadeType.REMOVE
            },
            fetch = FetchType.LAZY)
    @ElementDependent(true)
    private Set<ManagedX509Certificate> personalCerts;

    /** Saved id, in case PSE is deleted, but we still need to use id. */
    private transient String savedId;

    /** Saved friendly name, in case PSE is deleted, but we still need to use friendly name. */
    private transient String savedFriendlyName;

    /** The default certs cache. */
    private static Map<String, DataStoreIdentity<PSE>> pseCache = Collections.synchronizedMap(new LruMap<String, DataStoreIdentity<PSE>>(
                TuningParameters.getInstance().getInteger(PSE_CACHE_SIZE_SETTING, PSE_DEFAULT_CACHE_SIZE)
        ));

    /** The default key stores cache, keys are the PSE ids, values are the keystores. */
    private static Map<String, KeyStore> keyStores = Collections.synchronizedMap(new LinkedHashMap<String, KeyStore>(16,
            .75f,
            true));

    //~ Methods --------------------------------------------------------------------------------------------------------

    /** Two PSEs are equal if their ids are equal. */
    @Override
    public boolean equals(Object obj) {
        // Equality and hashing go through getId, which prefers savedId. A deleted PSE keeps the
        // same equality and hash it had before deletion.
        return this == obj || obj instanceof PSE && getId().equals(((PSE) obj).getId());
    }

    @Override
    public int hashCode() {
        // The hash comes from the id's string form, the same string that is used as the cache key
        // and stored in the id column.
        return getId().toString().hashCode();
    }

    /**
     * Gets the PSE with the specified id.
     *
     * @param id id of PSE
     *
     * @return Instance of PSE with the specified id
     *
     * @throws IllegalArgumentException if id is null
     * @throws CertificateManagementException
     *          if problem retrieving this PSE
     *          or if PSE does not exist with this id
     */
    public static PSE getInstance(PSEId id) throws CertificateManagementException {
        if (id == null) {
            throw new IllegalArgumentException("PSE.getInstance(null) is not allowed");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Getting existing instance of PSE with id " + id + " from database");
        }

        // The cache holds only the datastore identity, not the entity. Every hit is resolved again
        // through the current entity manager.
        DataStoreIdentity<PSE> pseId = pseCache.get(id.toString());

        if (pseId != null) {
            PSE pse = pseId.find(getEntityManager());

            // A cached identity whose row no longer exists resolves to null, and the lookup falls
            // back to the query below.
            if (pse != null) {
                return pse;
            }
        }

        PSESelector selector = new PSESelector();

        selector.setId(id);

        Collection pses = PSE.getInstances(selector);

        if (pses.isEmpty()) {
            String error = "PSE with id " + id + " does not exist";

            logger.debug(error);
            throw new CertificateManagementException(error);
        }

        // Only the first match is used and cached, even if the selector matched several PSEs.
        PSE pse = (PSE) pses.iterator().next();

        if (pse != null) {
            pseCache.put(id.toString(),
                    DataStoreIdentity.getDataStoreIdentity(pse));
        }

        return (PSE) pses.iterator().next();
    }

    /**
     * Creates and stores a new PSE with the specified friendly name.
     *
     * @param friendlyName friendly name of the PSE
     *
     * @return a new instance of the PSE
     */
    public static PSE getInstance(String friendlyName) {
        if (logger.isDebugEnabled()) {
            logger.debug("Creating new instance of PSE with friendly name " + friendlyName);
        }

        PSE pse = new PSE(friendlyName);

        // The new PSE is committed in its own transaction before it is returned.
        pse.store();

        return pse;
    }

    /**
     * Get all the PSEs that match a specified selector. If selector is null then matches all PSEs.
     *
     * @param selector a PSESelector to specify which PSEs to return
     *
     * @return A collection of PSEs that match the selector
     *
     * @throws CertificateManagementException if any problems
     */
    public static Collection<PSE> getInstances(PSESelector selector) throws CertificateManagementException {
        if (selector == null) {
            selector = new PSESelector();
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Getting existing instance of PSE using selector " + selector);
        }

        return retrievePSEs(selector);
    }


    /**
     * Retrieves the PSE with the specified friendly name.
     *
     * @param name friendly name of PSE
     *
     * @return instance of PSE with specified friendly name or null if none exists
     *
     * @throws CertificateManagementException if database problem or multiple PSEs exist with this name
     */
    public static PSE getInstanceNamed(String name) throws CertificateManagementException {
        if (logger.isDebugEnabled()) {
            logger.debug("Getting existing instance of PSE named " + name);
        }

        PSESelector selector = new PSESelector();

        selector.setFriendlyName(name);

        Collection pses = PSE.getInstances(selector);

        // More than one match is an error. No match returns null.
        if (pses.size() > 1) {
            String error = "No single PSE found with friendly name \"" + name + "\", found " + pses.size() + " PSEs";

            logger.error(error);
            throw new CertificateManagementException(error);
        }

        return pses.isEmpty() ? null : (PSE) pses.iterator().next();
    }

    /**
     * Retrieve the one and only integration PSE, creating it if it does not exist.
     * @return The integration PSE, or null if it could not be retrieved.
     */
    public static PSE getIntegrationPse() {
        PSE pse = null;

        try {
            pse = getInstanceNamed(PSE_SSL_INTEGRATION_FRIENDLY_NAME);

            // Creates the integration PSE on first use, under the fixed friendly name.
            if (pse == null) {
                pse = getInstance(PSE_SSL_INTEGRATION_FRIENDLY_NAME);
            }
        } catch (CertificateManagementException e) {
            // A failure is only logged, and the caller receives null.
            logger.error("Unable to get the integration PSE.");
        }
        return pse;
    }

    /**
     * Default constructor, used by OpenJPA and by the other constructors.
     */
    protected PSE() {
        // Runs in every constructor, including the no-argument one that OpenJPA uses for loaded
        // instances and the one used at class registration. Every instance gets the configured
        // observers.
        registerObservers();
        // Starting sets for new PSEs. For loaded instances, OpenJPA replaces them through
        // pcReplaceField.
        trustedCerts = new HashSet<>();
        personalCerts = new HashSet<>();
    }

    /**
     * Constructor for a PSE with a specific friendly name.
     *
     * @param friendlyName The friendly name for the new PSE
     */
    private PSE(String friendlyName) {
        // A new PSE always gets a newly created ValencePSEId.
        this(friendlyName, new ValencePSEId());
    }

    /**
     * Creates a new PSE with the specified friendly name and id.
     * Observers are registered (@see #registerObservers)
     *
     * @param friendlyName friendly name of PSE
     * @param id           id of PSE
     */
    protected PSE(String friendlyName, PSEId id) {
        this();
        setId(id);
        // The new Policy is persisted and removed together with the PSE through the cascade on the
        // policy field.
        policy = new Policy();
        this.friendlyName = friendlyName;

        if (logger.isDebugEnabled()) {
            logger.debug("Created PSE " + this.id + " with friendly name " + friendlyName);
        }
    }


    /**
     * Get the JPA identity.
     *
     * @return the JPA identity.
     */
    public long getJpaId() {
        return pcGetjpaId(this);
    }


    /**
     * @return the JPA version
     */
    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    /**
     * Deletes the PSE with the specified id.
     *
     * @param id id of PSE to delete
     *
     * @throws CertificateManagementException if error deleting PSE
     */
    public static void delete(PSEId id) throws CertificateManagementException {
        if (id == null) {
            throw new IllegalArgumentException("PSE.delete(null) is not allowed");
        }

        // Throws when no PSE has this id.
        PSE.getInstance(id).delete();
    }

    /**
     * Gets the collection of all PSEs.
     *
     * @return all existing PSEs
     *
     * @throws CertificateManagementException if error retrieving PSEs
     */
    public static Collection<PSE> getAll() throws CertificateManagementException {
        return getInstances(null);
    }

    /**
     * Sets the friendly name of PSE.
     *
     * @param name friendly name of PSE
     *
     * @throws CertificateManagementException if error saving friendly name
     */
    public void setFriendlyName(String name) throws CertificateManagementException {
        if (logger.isDebugEnabled()) {
            logger.debug("Setting friendly name of PSE " + pcGetid(this) + " to " + name);
        }

        pcSetfriendlyName(this, name);
    }

    /**
     * Gets the friendly name of PSE.
     *
     * @return friendly name of PSE
     */
    public String getFriendlyName() {
        // After deletion, the friendly name saved in primDelete is returned.
        return savedFriendlyName != null ? savedFriendlyName : pcGetfriendlyName(this);
    }


    /**
     * Returns a personal certificate stored in this PSE.
     *
     * @param id of certificate
     *
     * @return The PersonalX509Certificate with the specified id.
     *
     * @throws CertificateManagementException if database error
     */
    public PersonalX509Certificate getPersonalCertificate(CertificateId id) throws CertificateManagementException {
        return PersonalX509Certificate.getInstance(id, getId());
    }

    /**
     * Returns the private key for a personal certificate in this PSE.
     *
     * @param id of personal certificate
     *
     * @return The private key with the specified id
     *
     * @throws CertificateManagementException if the key does not exist or cannot be read
     */
    public PrivateKey getPrivateKey(CertificateId id) throws CertificateManagementException {
        try {
            PrivateKey key;

            // A first UnrecoverableKeyException is retried once with the same alias and password.
            // A second failure falls through to the outer catch.
            try {
                key = (PrivateKey) getKeystore()
                            .getKey(getPrivateKeyAlias(id),
                                    getPrivateKeyPassword(id).toCharArray());
            } catch (UnrecoverableKeyException e) {
                logger.warn("Error in key store " + pcGetid(this) + " getting private key for certificate " + id
                        + " retrying");
                key = (PrivateKey) getKeystore()
                            .getKey(getPrivateKeyAlias(id),
                                    getPrivateKeyPassword(id).toCharArray());
            }

            // A missing key entry yields null rather than an exception. The exception thrown here
            // is itself caught by the outer catch and wrapped again, so it becomes the cause.
            if (key == null) {
                throw new CertificateManagementException("No private key for certificate " + id + " in PSE "
                        + pcGetid(this));
            }

            return key;
        } catch (Exception e) {
            throw new CertificateManagementException("Error in key store " + pcGetid(this)
                    + " getting private key for certificate " + id, e);
        }
    }

    /**
     * Creates personal certificate(s) in this PSE using the specified parameters and a specified CA.
     *
     * @param vendor         CA vendor name
     * @param parameters     parameters needed by the CA to create the certificate
     *
     * @return Collection of certificate(s) enrolled on PSE
     *
     * @throws CertificateManagementException if the certificates cannot be managed in the PSE
     * @throws CertificateAuthorityException  if a problem occurs
     */
    public Collection<PersonalX509Certificate> createPersonalCertificate(String vendor,
                                                                         PersonalCertificateParameters parameters)
            throws CertificateAuthorityException,
                CertificateManagementException {
        // The whole creation is serialized on this PSE's token, and the token is released even
        // when the CA fails.
        lock();

        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Creating personal certificate in PSE " + pcGetid(this));
            }

            CertificateAuthority ca = CertificateAuthorityFactory.getInstance(vendor);

            // Initialize the CA with the parameters
            ca.initialize(parameters);

            // Get the certificate
            Collection caResults = ca.register();

            // Check the results
            if (caResults.size() < 1) {
                // An empty CA result is an error, so callers always receive at least one
                // certificate.
                String error = "Unable to create personal certificate in PSE " + pcGetid(this)
                        + " with results of size " + caResults.size();

                logger.error(error);
                throw new CertificateAuthorityException(error);
            }

            // Manage the certificate and private key
            Collection<PersonalX509Certificate> personalCerts = manageKeys(caResults);

            // Observers are notified only after every returned certificate has been stored.
            notifyChanged();

            return personalCerts;
        } finally {
            unlock();
        }
    }

    /**
     * Not supported, always returns null.
     */
    public CertificateId updatePersonalCertificate(CertificateId id, String vendor,
                                                   PersonalCertificateParameters parameters) {
        // No update takes place, and callers always receive null.
        return null;
    }

    /**
     * Adds to this PSE the certificate(s) and private key from a PKCS #12 (.P12) file.
     * The certificate path is validated using the default certificate path validator of this PSE.
     *
     * @param source      .P12 stream to add
     * @param pkcsKeyword password for .P12 file
     *
     * @return the PERSISTENT personal certificate added to this PSE
     *
     * @throws IllegalArgumentException           if source file is null
     * @throws CertificateManagementException     if problem accessing PSE keystore
     * @throws CertificateValidationException if certificate validation fails
     */
    public PersonalX509Certificate importPersonalCertificate(InputStream source, String pkcsKeyword)
            throws CertificateManagementException,
                CertificateValidationException {
        return importPersonalCertificate(source, pkcsKeyword, getCertificatePathValidator());
    }

    /**
     * The same as {@link #importPersonalCertificate importPersonalCertificate(source, pkcsKeyword)} using
     * the specified {@link CertificatePathValidator} instead of the default returned by
     * {@link PSE#getCertificatePathValidator getCertificatePathValidator()}.
     *
     * @param source               .P12 stream to add
     * @param pkcsKeyword          password for .P12 file
     * @param certificatePathValidator The certificate path validator to use
     *
     * @return the PERSISTENT personal certificate added to this PSE
     *
     * @throws IllegalArgumentException           if source file or certificatePathValidator is null
     * @throws CertificateManagementException     if problem accessing PSE keystore
     * @throws CertificateValidationException if certificate validation fails
     */
    public PersonalX509Certificate importPersonalCertificate(InputStream source, String pkcsKeyword,
                                                             CertificatePathValidator certificatePathValidator)
            throws CertificateManagementException,
                CertificateValidationException {
        lock();

        try {
            CertificateAndPrivateKey certificate = loadAndValidatePersonalCertificate(source,
                    pkcsKeyword,
                    certificatePathValidator);

            // The certificate is persisted under the same token as the load and validation.
            return persistPersonalCertificate(certificate);
        } finally {
            unlock();
        }
    }

    /**
     * Reads and validates, but does not persist to this PSE,
     * the certificate(s) and private key from a PKCS #12 (.P12) file.
     * The certificate path is validated using the default certificate path validator of this PSE.
     *
     * @param source      .P12 stream to add
     * @param pkcsKeyword password for .P12 file
     *
     * @return the certificate and private key
     *
     * @throws IllegalArgumentException           if source file is null
     * @throws CertificateManagementException     if problem accessing PSE keystore
     * @throws CertificateValidationException if certificate validation fails
     */
    public CertificateAndPrivateKey loadAndValidatePersonalCertificate(InputStream source, String pkcsKeyword)
            throws CertificateManagementException,
                CertificateValidationException {
        return loadAndValidatePersonalCertificate(source, pkcsKeyword, getCertificatePathValidator());
    }

    /**
     * The same as {@link #loadAndValidatePersonalCertificate loadAndValidatePersonalCertificate(source, pkcsKeyword)}
     * using the specified {@link CertificatePathValidator} instead of the default returned by
     * {@link PSE#getCertificatePathValidator getCertificatePathValidator()}.
     *
     * @param source               .P12 stream to add
     * @param pkcsKeyword          password for .P12 file
     * @param certificatePathValidator The certificate path validator to use
     *
     * @return the certificate and private key
     *
     * @throws CertificateValidationException if certificate validation fails
     * @throws IllegalArgumentException           if source file or certificatePathValidator is null
     * @throws CertificateManagementException     if problem accessing PSE keystore
     */
    public CertificateAndPrivateKey loadAndValidatePersonalCertificate(InputStream source, String pkcsKeyword,
                                                                       CertificatePathValidator certificatePathValidator)
            throws CertificateValidationException,
                CertificateManagementException {
        if (source == null) {
            throw new IllegalArgumentException("Cannot import personal certificate from null stream");
        }

        if (certificatePathValidator == null) {
            throw new IllegalArgumentException("Cannot import personal certificate using null certificate path validator");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Importing personal certificate from PKCS #12 stream to PSE " + pcGetid(this));
        }

        // A null PKCS #12 password is treated as the empty password.
        if (pkcsKeyword == null) {
            pkcsKeyword = "";
        }

        // The stream is parsed before the token is taken, so a bad stream or wrong password fails
        // without locking the PSE.
        CertificateAndPrivateKey certificate = readPKCS12PrivateKey(source, pkcsKeyword);
        X509CertificatePath certificatePath = certificate.getCertPath();

        lock();

        try {
            // Validate the certificate path using the passed-in CertificatePathValidator
            try {
                // Only this first validation accepts an untrusted anchor or an expired
                // certificate. An import can therefore succeed for a certificate that is not
                // trusted by this PSE or has expired.
                certificatePathValidator.validate(certificatePath);
            } catch (TrustAnchorException validationFailed) {
                // An untrusted anchor is accepted here
            } catch (CertificateExpiredException expired) {
                // An expired certificate is accepted here
            } catch (CertificatePathIncompleteException e1) {
                // Path is incomplete. It may be possible to build a complete path from
                // the certificate information in the database
                X509CertificatePath partialPath;

                try {
                    // Attempt to build a X509CertificatePath from the certificate in the database
                    X509CertificatePathBuilder pathBuilder = new X509CertificatePathBuilder(CertificateStore.getInstance(
                                "JDBC", null));
                    // The PKCS #12 chain is ordered from the end entity at index 0 upward. The
                    // last element is the certificate closest to the root, so the database path is
                    // built from it.
                    Certificate[] certs = certificate.getPathAsArray();
                    Certificate certToUse = certs[certs.length - 1];
                    partialPath = pathBuilder.buildPath(certToUse);

                    // Add the certificates from the partial chain
                    for (int i = certs.length - 2; i >= 0; i--) {
                        partialPath.addCertificate((X509Certificate) certs[i]);
                    }
                } catch (IncompleteCertificatePathException e2) {
                    // Could not form the complete path
                    // Add the partial certificate path to the original exception
                    e1.setKnownPath(e2.getKnownPath());
                    throw e1;
                } catch (Exception e3) {
                    // Something else blew up
                    throw e1;
                }

                // Validation of the completed path
                try {
                    // Unlike the first validation, only an untrusted anchor is tolerated here. An
                    // expired certificate or any other validation failure on the completed path
                    // propagates to the caller.
                    partialPath.validateUsing(certificatePathValidator);

                    // The path is complete now so use it
                    certificatePath = partialPath;
                    // The same private key is paired with the completed chain, so persisting the
                    // result stores the full path in the key entry.
                    certificate = new CertificateAndPrivateKey(certificate.getPrivateKey(),
                            certificatePath.getCertificates());
                } catch (TrustAnchorException notExplicitlyTrusted) {
                    // An untrusted anchor is accepted here
                }
            }

            return certificate;
        } finally {
            unlock();
        }
    }

    /**
     * Persist to the database the certificate and private key returned by
     * {@link PSE#loadAndValidatePersonalCertificate(InputStream,String,CertificatePathValidator)
     * loadAndValidatePersonalCertificate(source, pkcsKeyword, certificatePathValidator)}.
     *
     * @param privateKey the certificate to persist
     *
     * @return the persistent personal certificate
     *
     * @throws CertificateManagementException if data base problem
     */
    public PersonalX509Certificate persistPersonalCertificate(CertificateAndPrivateKey privateKey)
            throws CertificateManagementException {
        lock();

        try {
            // Storing and notifying happen under one token, so observers see the certificate
            // already in the key store.
            PersonalX509Certificate personalCert = manageKey(privateKey);

            notifyChanged();

            return personalCert;
        } finally {
            unlock();
        }
    }

    /**
     * Removes personal certificate with the specified id from PSE.
     *
     * @param id id of the certificate to be deleted
     *
     * @throws IllegalArgumentException       if id is null
     * @throws CertificateManagementException if the certificate does not exist in this PSE or there is a database problem
     */
    public void deletePersonalCertificate(CertificateId id) throws CertificateManagementException {
        if (id == null) {
            throw new IllegalArgumentException("PSE.deletePersonalCertificate(null) is not allowed");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Deleting personal certificate " + id + " from PSE " + pcGetid(this));
        }

        lock();

        try {
            ManagedX509Certificate managedCert = ManagedX509Certificate.getInstance(id);

            // The key entry is checked before anything is changed. An unknown id fails without
            // touching the key store or the database.
            if (!getKeystore().isKeyEntry(getPrivateKeyAlias(id))) {
                throw new CertificateManagementException("Personal certificate " + id + " doesn't exist in PSE "
                        + pcGetid(this));
            }

            KeyStore keyStore = getKeystore();

            keyStore.deleteEntry(getPrivateKeyAlias(id));
            // The key store file is rewritten before the database changes. A failure after this
            // point leaves the file without the entry.
            storeKeystore(keyStore);

            PersonalX509Certificate.getInstance(id, getId()).delete();

            // Clear the policy's preferred certificates if they refer to the deleted certificate
            Policy policy = getPolicy();
            EntityManager entityManager = PersistenceUtil.getEntityManager(policy);
            entityManager.getTransaction().begin();

            // The policy's preferred signing and encryption certificates are cleared when they
            // name the deleted certificate. Otherwise they would refer to a certificate that no
            // longer exists.
            if (id.equals(policy.getPreferredEncryptionCertificateId())) {
                policy.setPreferredEncryptionCertificate((CertificateId) null);
            }

            if (id.equals(policy.getPreferredSigningCertificateId())) {
                policy.setPreferredSigningCertificate((CertificateId) null);
            }

            // Commit the changes.
            entityManager.getTransaction().commit();

            // Publish an event that a personal certificate was removed.
            Event.publish(EventType.Administration_Configuration_CertificateManagement_PersonalCertificateRemoved,
                    getExtendedEventContent(managedCert));

            notifyChanged();
        } catch (KeyStoreException e) {
            String error = "Key store error deleting personal certificate " + id + " from PSE " + pcGetid(this);

            logger.error(error, e);
            throw new CertificateManagementException(error, e);
        } finally {
            unlock();
        }
    }


    /**
     * Gets the collection of {@link PersonalX509Certificate} instances that belong to this PSE.
     *
     * @return Collection of all PersonalX509Certificates in this PSE
     *
     * @see PersonalX509Certificate#delete
     */
    public Collection getPersonalCertificates() {
        EntityManager em = getEntityManager();

        LegacyQuery query = PersistenceUtil.createLegacyQuery(em, PersonalX509Certificate.class);
        query.appendEQ("pse", this);
        return query.execute();
    }

    /**
     * Gets the collection of {@link PersonalX509Certificate} instances that belong to this PSE with a given set of parameters.
     *
     * @param params {@link CertificatesSelector} holding the parameters.
     *
     * @return Collection of PersonalX509Certificates in this PSE
     *
     * @see PersonalX509Certificate#delete
     */
    public Collection<PersonalX509Certificate> getPersonalCertificates(CertificatesSelector params) {
        EntityManager em = getEntityManager();
        LegacyQuery<PersonalX509Certificate> query = PersistenceUtil.createLegacyQuery(em, PersonalX509Certificate.class);
        query.appendEQ("pse", this);

        // With no sort field, the order is left to the query. The ascending flag matters only when
        // a sort field is set.
        if (params.getSortField() != null && params.isAscending()) {
            query.appendAscendingOrder(params.getSortField());
        } else if (params.getSortField() != null) {
            query.appendDescendingOrder(params.getSortField());
        }

        // The ranged result is copied into a new list owned by the caller.
        return new LinkedList<>(query.executeRangedQuery(params.getStartIndex(), params.getEndIndex()));
    }

    /**
     * Gets the count of personal certificates that belong to this PSE.
     *
     * @return The count of personal certificates.
     */
    public long getPersonalCertificatesCount() {
        EntityManager em = getEntityManager();
        LegacyQuery<PersonalX509Certificate> query = PersistenceUtil.createLegacyQuery(em, PersonalX509Certificate.class);
        query.appendEQ("pse", this);
        return query.executeCountQuery();
    }

    /**
     * Gets the collection of {@link ManagedX509Certificate} instances that the PSE explicitly trusts.
     *
     * @param params {@link CertificatesSelector} holding the parameters.
     *
     * @return Collection of Trusted Certificates in this PSE
     *
     * @see ManagedX509Certificate#delete
     */
    public Collection<ManagedX509Certificate> getTrustedCertificates(CertificatesSelector params) {
        EntityManager em = getEntityManager();
        LegacyQuery<ManagedX509Certificate> query = PersistenceUtil.createLegacyQuery(em, ManagedX509Certificate.class);

        String sql = "select certs.* from certs, trustedcerts\n"
                + "where certs.oid = trustedcerts.certoid\n"
                + "and trustedcerts.pseoid = ?";

        // The sort field is written into the SQL, so only plain column names are accepted
        if (params.getSortField() != null && params.getSortField().matches("[A-Za-z_][A-Za-z0-9_.]*")) {
            String addution = "\norder by %s %s";
            addution = String.format(addution, params.getSortField(), params.isAscending() ? "asc" : "desc");
            sql += addution;
        }

        // trustedcerts.pseoid refers to the generated OID (jpaId), not to the string id.
        Object[] params1 = { pcGetjpaId(this) };

        return new LinkedList<>(query.executeRangedSQLQuery(sql, params1, params.getStartIndex(), params.getEndIndex()));
    }

    /**
     * Gets the count of trusted certificates that belong to this PSE.
     *
     * @return The count of trusted certificates.
     */
    public long getTrustedCertificatesCount() {
        EntityManager em = getEntityManager();
        LegacyQuery<ManagedX509Certificate> query = PersistenceUtil.createLegacyQuery(em, ManagedX509Certificate.class);

        String sql = "select count(*) from certs, trustedcerts\n"
                + "where certs.oid = trustedcerts.certoid\n"
                + "and trustedcerts.pseoid = ?";
        Object[] params1 = { pcGetjpaId(this) };

        return query.executeCountSQLQuery(sql, params1);
    }

    /**
     * Adds a certificate to the set of trusted certificates. The certificate should already be in the certificate store.
     *
     * @param id of certificate to be added to the PSE's trusted certificates
     *
     * @throws IllegalArgumentException   if id is null
     * @throws CertificateManagementException if certificate is not in the certificate store or problem saving
     */
    public void addTrustedCertificate(CertificateId id) throws CertificateManagementException {
        if (id == null) {
            throw new IllegalArgumentException("PSE.addTrustedCertificate(null) is not allowed");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Adding trusted certificate " + id + " to PSE " + pcGetid(this));
        }

        lock();

        try {
            // Returns without writing the key store, publishing an event or notifying observers
            // when the certificate already matches an entry, including a personal key entry.
            if (isExplicitlyTrusted(id)) {
                return;
            }

            ManagedX509Certificate cert = ManagedX509Certificate.getInstance(id);

            KeyStore keyStore = getKeystore();

            // The certificate entry is written and the file saved before the database transaction.
            // The certificate must already be in the certificate store.
            keyStore.setCertificateEntry(getCertificateAlias(id), cert.getCertificate());
            storeKeystore(keyStore);

            EntityManager em = PersistenceUtil.getEntityManager(this);
            em.getTransaction().begin();
            // The event is published inside the transaction, before the commit.
            this.getTrustedCertificates().add(cert);
            // Event
            Event.publish(EventType.Administration_Configuration_CertificateManagement_TrustedCertificateAdded,
                    getExtendedEventContent(cert));
            // Commit the changes.
            em.getTransaction().commit();

            notifyChanged();
        } catch (KeyStoreException e) {
            String error = "Unable to trust certificate " + id + " in PSE " + pcGetid(this);

            logger.error(error, e);
            throw new CertificateManagementException(error, e);
        } finally {
            unlock();
        }
    }

    /**
     * Replaces all the trusted certificates in this PSE with the certificates identified by the array supplied to
     * this method. A null array removes all trusted certificates.
     *
     * @param ids the ids of the certificates to replace
     *
     * @throws CertificateManagementException if unable to replace the trusted certificates of the PSE
     */
    public void replaceTrustedCertificates(CertificateId[] ids) throws CertificateManagementException {
        // A null array is treated as empty, so every trusted certificate is removed.
        if (null == ids) {
            ids = new CertificateId[0];
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Replacing trusted certificates in " + toString() + " with " + Arrays.toString(ids));
        }

        // build the list of replacements, we build the list first so we don't have to lock the
        // PSE until the last moment, exceptions will be thrown before lock is acquired
        List<ReplacementCert> certs = new ArrayList<>(ids.length);

        for (CertificateId id : ids) {
            certs.add(new ReplacementCert(id, ManagedX509Certificate.getInstance(id)));
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Retrieved list of " + certs.size() + " replacement certificates");
        }

        String currTask = null;

        CertificateId currId = null;

        lock();

        try {
            // remove all the certificate entries from the key store
            if (logger.isDebugEnabled()) {
                logger.debug("Removing currently trusted certificates from key store");
            }

            KeyStore keyStore = getKeystore();

            currTask = "deleting";

            // The key store entries to remove are taken from the database's trusted list. Key
            // store entries not in that list are left alone.
            for (ManagedX509Certificate cert : this.getTrustedCertificates()) {
                currId = cert.getId();

                String alias = PSE.getCertificateAlias(cert.getId());

                if (logger.isDebugEnabled()) {
                    logger.debug("Removing certificate with id " + currId + " and alias " + alias + " from key store");
                }

                // A missing key store entry is only logged, and the replacement goes on.
                if (!getKeystore().isCertificateEntry(alias)) {
                    logger.warn("Trusted certificate " + currId + " doesn't exist in PSE " + pcGetid(this));
                }

                keyStore.deleteEntry(alias);
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Adding new trusted certificates to key store");
            }

            // add each of the replacement certificate entries to the key store
            for (ReplacementCert cert : certs) {
                String alias = PSE.getCertificateAlias(cert.id);

                if (logger.isDebugEnabled()) {
                    logger.debug("Adding certificate entry for alias " + alias + " to key store");
                }

                // All additions are made in memory, and the file is written once with the next
                // call.
                keyStore.setCertificateEntry(alias, cert.x509Cert);
            }

            storeKeystore(keyStore);

            EntityManager em = PersistenceUtil.getEntityManager(this);

            em.getTransaction().begin();

            if (logger.isDebugEnabled()) {
                logger.debug("Emptying list of trusted certificates in database");
            }

            Iterator<ManagedX509Certificate> itc = this.getTrustedCertificates().iterator();

            while (itc.hasNext()) {
                ManagedX509Certificate cert = itc.next();

                if (logger.isDebugEnabled()) {
                    logger.debug("Removing certificate with id " + cert.getId() + " from trusted certificate list");
                }

                // Removal goes through the iterator, because changing the set during a for-each
                // loop would fail.
                itc.remove();

                Event.publish(EventType.Administration_Configuration_CertificateManagement_TrustedCertificateRemoved,
                        getExtendedEventContent(cert));
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Adding new trusted certificates to list of trusted certificates in database");
            }

            for (ReplacementCert cert : certs) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Adding certificate with id " + cert.id
                            + " to list of trusted certificates in database");
                }

                // A removed event and then an added event are published for every certificate that
                // appears in both the old and the new list.
                this.getTrustedCertificates().add(cert.managedCert);

                Event.publish(EventType.Administration_Configuration_CertificateManagement_TrustedCertificateAdded,
                        getExtendedEventContent(cert.managedCert));
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Committing database changes and notifying of PSE change");
            }

            // All database changes and events of the replacement belong to this single
            // transaction.
            em.getTransaction().commit();

            notifyChanged();
        } catch (KeyStoreException e) {
            String error = "Key store error " + currTask + " trusted certificate " + currId + " to/from PSE "
                    + pcGetid(this) + " when replacing all trusted certificates";

            logger.error(error, e);

            throw new CertificateManagementException(error, e);
        } finally {
            unlock();
        }
    }


    /**
     * Adds the root issuers of the certificates with the specified ids to the set of trusted certificates for this PSE.
     *
     * @param certIds        ids of certificates whose root issuers are to be added
     * @param findRootIssuer indicates if not finding a certificate's root issuer is fatal
     *
     * @throws CertificateManagementException if certificate is not in certificate store or problem saving
     */
    public void addRootIssuerAsTrustedCertificate(CertificateId[] certIds, boolean findRootIssuer)
            throws CertificateManagementException {
        // The certificates are processed in order. A failure stops the loop, and the earlier
        // certificates stay trusted.
        for (CertificateId certId : certIds) {
            this.addRootIssuerAsTrustedCertificate(certId, findRootIssuer);
        }
    }

    /**
     * Adds the root issuer of the certificate with the specified id to the set of trusted certificates for this PSE.
     * If the root issuer is not found and finding it is not required, the certificate itself is added.
     *
     * @param id             id of the certificate whose root issuer is to be added
     * @param findRootIssuer indicates if not finding a certificate's root issuer is fatal
     *
     * @throws IllegalArgumentException       if id is null
     * @throws CertificateManagementException if certificate is not in certificate store or problem saving
     */
    public void addRootIssuerAsTrustedCertificate(CertificateId id, boolean findRootIssuer)
            throws CertificateManagementException {
        if (id == null) {
            throw new IllegalArgumentException("PSE.addRootIssuerAsTrustedCertificate(null) is not allowed");
        }

        // Try to add the root issuer
        String error = "Unable to find root issuer of certificate with ID: " + id;

        // Root issuer rules: a root that is found is trusted instead. When no root is found and
        // findRootIssuer is false, the certificate itself is trusted. When no root is found and
        // findRootIssuer is true, the method fails.
        try {
            logger.debug("Finding root issuer of certificate with ID: " + id);

            ManagedX509Certificate root = ManagedX509Certificate.getInstance(id).findRootIssuer();

            if (root != null) {
                id = root.getId();
            } else if (findRootIssuer) {
                // A null id here routes to the failure branch below.
                id = null;
            } else {
                logger.debug(error);
            }
        } catch (CertificateManagementException e) {
            if (findRootIssuer) {
                logger.error(error, e);
                throw new CertificateManagementException(error, e);
            } else {
                // When a root is optional, a lookup failure leaves the original id in place, so
                // the certificate itself is trusted.
                logger.debug(error, e);
            }
        }

        if (id != null) {
            this.addTrustedCertificate(id);
        } else { // can't find the root issuer
            // Since we can't find the root issuer, give up
            logger.error(error);
            throw new CertificateManagementException(error);
        }
    }

    /**
     * Removes the certificate with the specified id from the PSE's set of trusted certificates.
     *
     * @param id id of certificate to be deleted
     *
     * @throws IllegalArgumentException       if id is null
     * @throws CertificateManagementException if certificate is not in PSE or problem saving
     */
    public void deleteTrustedCertificate(CertificateId id) throws CertificateManagementException {
        if (id == null) {
            throw new IllegalArgumentException("PSE.deleteTrustedCertificate(null) is not allowed");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Deleting trusted certificate " + id + " from PSE " + pcGetid(this));
        }

        lock();

        try {
            ManagedX509Certificate cert = ManagedX509Certificate.getInstance(id);

            // Only the "cert" alias is checked. A personal certificate's key entry is never
            // removed by this method.
            if (!getKeystore().isCertificateEntry(getCertificateAlias(id))) {
                throw new CertificateManagementException("Trusted certificate " + id + " doesn't exist in PSE "
                        + pcGetid(this));
            }

            KeyStore keyStore = getKeystore();

            keyStore.deleteEntry(getCertificateAlias(id));
            storeKeystore(keyStore);

            EntityManager em = PersistenceUtil.getEntityManager(this);

            em.getTransaction().begin();
            this.getTrustedCertificates().remove(cert);
            // Event
            Event.publish(EventType.Administration_Configuration_CertificateManagement_TrustedCertificateRemoved,
                    getExtendedEventContent(cert));
            // Commit the changes.
            em.getTransaction().commit();
            notifyChanged();
        } catch (KeyStoreException e) {
            String error = "Key store error deleting trusted certificate " + id + " from PSE " + pcGetid(this);

            logger.error(error, e);
            throw new CertificateManagementException(error, e);
        } finally {
            unlock();
        }
    }

    /**
     * Returns the Set of trusted certificates in the PSE.
     * <p>
     * This does not verify that the certs in the PSE are valid.
     *
     * @return The set of trusted certificates
     */
    public Collection<ManagedX509Certificate> getTrustedCertificates() {
        return pcGettrustedCerts(this);
    }

    /**
     * Indicates if the certificate has been explicitly trusted.
     *
     * @param id certificate to check for trust
     *
     * @return true if certificate is trusted, otherwise false
     *
     * @throws CertificateManagementException if keystore cannot be accessed
     */
    public boolean isExplicitlyTrusted(CertificateId id) throws CertificateManagementException {
        return this.isExplicitlyTrusted(ManagedX509Certificate.getInstance(id));
    }

    /**
     * Indicates if certificate has been explicitly trusted. This version of trust checking
     * returns rather quickly since only a single key store method is called.
     *
     * @param cert certificate to check for trust
     *
     * @return true if certificate is trusted, otherwise false
     *
     * @throws CertificateManagementException if keystore cannot be accessed
     */
    public boolean isExplicitlyTrusted(ManagedX509Certificate cert) throws CertificateManagementException {
        try {
            // KeyStore.getCertificateAlias also compares against the first certificate of each key
            // entry's chain. A personal certificate of this PSE therefore also counts as
            // explicitly trusted.
            String alias = getKeystore().getCertificateAlias(cert.getCertificate());

            return alias != null;
        } catch (KeyStoreException e) {
            throw new CertificateManagementException("Key store error for PSE " + pcGetid(this), e);
        }
    }

    /**
     * Returns true if any certificate in the path of the certificate identified by 'id' is explicitly trusted. The
     * 'id' passed in can be the id of an end entity certificate or an intermediary CA certificate. This may take
     * longer than the 'explicit trust' check above since the database has to be searched for the certificate path
     * required to make the trust check.
     *
     * @param id of certificate to check for indirect trust
     *
     * @return true if any certificate in the path of the certificate is found in the PSE
     *
     * @throws CertificateManagementException if the certificate path cannot be built or key store cannot be accessed
     */
    public boolean isTrusted(CertificateId id) throws CertificateManagementException {
        try {
            Iterator certIterator = ManagedX509Certificate.getInstance(id).getPath().iterator();
            Object aCert;

            // Returns true at the first certificate in the path that is explicitly trusted. An
            // empty path returns false.
            do {
                if (!certIterator.hasNext()) {
                    return false;
                }

                aCert = certIterator.next();
            } while (!isExplicitlyTrusted((ManagedX509Certificate) aCert));

            return true;
        } catch (IncompleteCertificatePathException e) {
            String msg = "Unable to build complete path for certificate " + id + " to determine trust";

            logger.error(msg, e);
            throw new CertificateManagementException(msg, e);
        }
    }

    /**
     * Looks in the PSE to see if it contains the certificate with the specified id.
     *
     * @param id id of certificate to check if in PSE
     *
     * @return true if certificate is in PSE, otherwise false
     *
     * @throws CertificateManagementException if problem getting certificate
     */
    public boolean isPersonalCertificate(CertificateId id) throws CertificateManagementException {
        // True whenever the lookup in this PSE returns a certificate.
        return getPersonalCertificate(id) != null;
    }

    /**
     * Verifies a certificate using this PSE.
     *
     * @param cert The certificate to be verified
     *
     * @throws CertificateManagementException     If there is a key store problem
     * @throws CertificateValidationException
     *                                        if there are any validation exceptions
     */
    public void validate(ManagedX509Certificate cert)
            throws CertificateManagementException,
                CertificateValidationException {
        // The cast matches getCertificatePathValidator, which always returns an
        // X509CertificatePathValidator.
        X509CertificatePathValidator v = (X509CertificatePathValidator) this.getCertificatePathValidator();

        v.validate(cert.getCertificate());
    }

    /**
     * Retrieves the policy for this PSE.
     *
     * @return The Policy associated with this PSE
     *
     * @throws CertificateManagementException if database problem
     */
    public Policy getPolicy() throws CertificateManagementException {
        return pcGetpolicy(this);
    }

    /**
     * Gets the id of PSE.
     *
     * @return id of PSE
     */
    public PSEId getId() {
        // After deletion, savedId takes precedence, so the id survives removal of the entity.
        return savedId != null ? PSEId.getInstance(savedId) : PSEId.getInstance(pcGetid(this));
    }


    /**
     * Retrieves the CertificatePathValidator for this PSE.
     *
     * @return The CertificatePathValidator for this PSE.
     *
     * @throws CertificateManagementException if database problem
     */
    public CertificatePathValidator getCertificatePathValidator() throws CertificateManagementException {
        // A new validator is created on every call.
        return new X509CertificatePathValidator(this);
    }

    /**
     * Retrieves the KeyStore for this PSE.
     *
     * @return the KeyStore for this PSE
     *
     * @throws CertificateManagementException if error accessing KeyStore
     */
    public KeyStore getKeystore() throws CertificateManagementException {
        try {
            // The key store is shared through the static cache keyed by the PSE id string. All PSE
            // instances with the same id work on the same KeyStore object.
            KeyStore ks = getCachedKeyStore(getId().toString());

            if (ks != null) {
                return ks;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Getting instance of KeyStore for PSE " + pcGetid(this));
            }

            // loadKeystore puts the new store into the cache, and its eviction pass skips this
            // PSE's store. That is why the cache is read again on the next line instead of using a
            // return value.
            loadKeystore();

            return getCachedKeyStore(getId().toString());
        } catch (KeyStoreException e) {
            String error = "Unable to get key store for PSE " + pcGetid(this);

            logger.error(error, e);
            throw new CertificateManagementException(error, e);
        }
    }

    /**
     * Gets <code>CertPathParameters</code> using trust anchors of this PSE.
     * <code>CertPathParameters</code> is a base interface for parameters of certificate
     * path building algorithms.
     * For example, in <code>java.security.cert</code>,
     * <code>PKIXParameters</code> extends <code>CertPathParameters</code>.
     *
     * @param certSelector the certificate selector
     * @param certStore    the certificate store
     *
     * @return CertPathParameters for certificate path building
     *
     * @throws CertificateManagementException if any error
     * @see #getTrustAnchors
     */
    public CertPathParameters getCertPathBuilderParameters(CertSelector certSelector, CertStore certStore)
            throws
                CertificateManagementException {
        try {
            PKIXBuilderParameters params = new PKIXBuilderParameters(getTrustAnchors(), certSelector);

            // Supply certificate stores containing all intermediate certificates for path building
            if (certStore == null) {
                // With no store given, the JDBC certificate store supplies the intermediate
                // certificates.
                certStore = CertificateStore.getInstance("JDBC", null).getCertStore();
            }

            params.setCertStores(Arrays.asList(certStore));

            return params;
        } catch (KeyStoreException | InvalidAlgorithmParameterException e) {
            String msg = "Unable to create PKIXBuilderParameters from PSE trust anchors" + " and certificate selector: "
                    + certSelector;

            logger.error(msg, e);
            throw new CertificateManagementException(msg, e);
        }
    }

    /**
     * Gets <code>CertPathParameters</code> using trust anchors of PSE.
     * <code>CertPathParameters</code> is a base interface for parameters of certificate
     * path validating algorithms.
     * For example, in <code>java.security.cert</code>,
     * <code>PKIXParameters</code> extends <code>CertPathParameters</code>.
     *
     * @param certStore the certificate store
     *
     * @return CertPathParameters for certificate path validation
     *
     * @throws CertificateManagementException if any error
     * @see #getTrustAnchors
     */
    public CertPathParameters getCertPathValidatorParameters(CertStore certStore) throws CertificateManagementException {
        try {
            PKIXParameters params = new PKIXParameters(getTrustAnchors());

            // Supply certificate stores containing all intermediate certificates for path validation
            if (certStore == null) {
                certStore = CertificateStore.getInstance("JDBC", null).getCertStore();
            }

            params.setCertStores(Arrays.asList(certStore));

            // Revocation checking stays at the PKIXParameters default (enabled) unless the policy
            // explicitly says no.
            if (getPolicy().getRevocationCheckingPolicy().isNo()) {
                // no revocation checking
                params.setRevocationEnabled(false);
            }

            return params;
        } catch (KeyStoreException | InvalidAlgorithmParameterException e) {
            String msg = "Unable to create PKIXParameters from PSE trust anchors";

            logger.error(msg, e);
            throw new CertificateManagementException(msg, e);
        }
    }

    /**
     * Gets the X.509 certificates in the key store of this PSE as trust anchors.
     * If there are none then
     * {@link com.elronor.crossworks.certmgmt.CertificatePathValidator#getDefaultTrustAnchors getDefaultTrustAnchors}
     * is returned.
     *
     * @return set of trust anchors for specified PSE
     *
     * @throws CertificateManagementException if keystore cannot be accessed
     * @throws KeyStoreException              if the key store entries cannot be read
     */
    protected Set<TrustAnchor> getTrustAnchors() throws CertificateManagementException, KeyStoreException {
        KeyStore keystore = this.getKeystore();
        Set<TrustAnchor> trustAnchors = new HashSet<>();

        // KeyStore.getCertificate returns the first chain certificate for key entries. Personal
        // certificates therefore become trust anchors as well as trusted certificates.
        if (keystore != null) {
            Enumeration aliases = keystore.aliases();

            while (aliases.hasMoreElements()) {
                String alias = (String) aliases.nextElement();
                Certificate cert = keystore.getCertificate(alias);

                if (cert instanceof java.security.cert.X509Certificate) {
                    // No name constraints are attached to the anchor.
                    trustAnchors.add(new TrustAnchor((java.security.cert.X509Certificate) cert, null));
                }
            }
        }

        // PKIXParameters and PKIXBuilderParameters reject an empty anchor set. A PSE with an empty
        // key store falls back to the default trust anchors instead of failing.
        return trustAnchors.isEmpty() ? CertificatePathValidator.getDefaultTrustAnchors() : trustAnchors;
    }

    /**
     * Gets the PSE password.
     *
     * @return PSE password, derived from PSE id
     */
    protected String getPassword() {
        // The key store file password is the PSE id string. The file can only be opened under the
        // same id it was written with.
        return this.getId().toString();
    }

    /**
     * Gets the PSE keyStore URL.
     *
     * @return PSE keyStore URL, derived from PSE id
     */
    protected String getURL() {
        return PSE.getKeyStoreURL(getId());
    }

    /**
     * Sets the friendly name of the PSE.
     *
     * @param name friendly name of PSE
     */
    protected void primSetFriendlyName(String name) {
        pcSetfriendlyName(this, name);
    }

    /**
     * Returns alias for a certificate identified by certificate id.
     *
     * @param id certificate id
     *
     * @return alias for the certificate
     *
     * @throws IllegalArgumentException if id is null
     * @see #getPrivateKeyAlias
     */
    protected static String getCertificateAlias(CertificateId id) {
        if (id == null) {
            throw new IllegalArgumentException("PSE.getCertificateAlias(null) is not allowed");
        }

        // The "cert" and "key" prefixes keep a trusted certificate entry and a private key entry
        // for the same certificate id apart. For id 42 the aliases are "cert42" and "key42".
        return "cert" + id.toString();
    }

    /**
     * Gets a File object for the directory containing PSE key store files.
     *
     * @return The directory in which key stores are.
     */
    protected static File getKeyStoreDirectory() {
        return Crossworks.getInstance().getKeyStoreDirectory();
    }

    /**
     * Gets the PSE keyStore filename for given PSE id.
     *
     * @param id for PSE
     *
     * @return the filename for the PSE keyStore
     */
    protected static String getKeyStoreFilename(PSEId id) {
        if (id == null) {
            throw new IllegalArgumentException("PSE.getKeyStoreFilename(null) is not allowed");
        }

        // For example, id "abc" gives <key store directory>/abc.keys.
        File file = new File(getKeyStoreDirectory(), id.toString() + ".keys");

        return file.getPath();
    }

    /**
     * Returns keyStore URL as a String for a PSE identified by id.
     *
     * @param id identifies PSE
     *
     * @return keyStore URL for specified PSE
     *
     * @throws IllegalArgumentException if id is null
     * @see #getKeyStoreDirectory
     */
    protected static String getKeyStoreURL(PSEId id) {
        if (id == null) {
            throw new IllegalArgumentException("PSE.getKeyStoreURL(null) is not allowed");
        }

        return "file:" + getKeyStoreFilename(id);
    }

    /**
     * Returns alias for private key associated with a certificate.
     *
     * @param id id of certificate
     *
     * @return alias for private key
     *
     * @throws IllegalArgumentException if id is null
     * @see #getCertificateAlias
     */
    public static String getPrivateKeyAlias(CertificateId id) {
        if (id == null) {
            throw new IllegalArgumentException("PSE.getPrivateKeyAlias(null) is not allowed");
        }

        // Same id scheme as getCertificateAlias, with a different prefix, so both kinds of entry
        // can coexist in one key store.
        return "key" + id.toString();
    }

    /**
     * Gets the password used to encrypt a private key with this id.
     *
     * @param id of certificate
     *
     * @return Password for decrypting private key
     *
     * @throws IllegalArgumentException if id is null
     */
    public static String getPrivateKeyPassword(CertificateId id) {
        if (id == null) {
            throw new IllegalArgumentException("PSE.getPrivateKeyPassword(null) is not allowed");
        }

        // Each private key is protected with its certificate id string. The same id must be used
        // to read the key back in getPrivateKey.
        return id.toString();
    }

    /**
     * Manages key pair entries in PSE.
     * Stores certificate in certificateStore, if not there already.
     * Creates PersonalX509Certificate in database if not there already.
     * Then stores certificate in PSE keyStore.
     *
     * @param whitePages collection of certificate-private key pairs
     *
     * @return Collection of PersonalX509Certificate representing the input certificates
     *
     * @throws CertificateManagementException if error managing PSE
     */
    protected Collection<PersonalX509Certificate> manageKeys(Collection whitePages)
            throws CertificateManagementException {
        if (logger.isDebugEnabled()) {
            logger.debug("Managing " + whitePages.size() + " certificates and associated private keys in PSE "
                    + pcGetid(this));
        }

        Collection<PersonalX509Certificate> personalCerts = new ArrayList<>();

        for (Object whitePage : whitePages) {
            // Get the cert private key
            CertificateAndPrivateKey pair = (CertificateAndPrivateKey) whitePage;

            // Manage the certificate and private key
            PersonalX509Certificate personalCert = manageKey(pair);

            personalCerts.add(personalCert);
        }

        return personalCerts;
    }

    /**
     * Manages key pair in PSE.
     * Stores certificate in certificateStore, if not there already.
     * Creates PersonalX509Certificate in database if not there already.
     * Then stores certificate in PSE keyStore.
     *
     * @param pair containing certificate and associated private key
     *
     * @return PersonalX509Certificate representing the input certificate and private key pair
     *
     * @throws CertificateManagementException if error managing the PSE
     */
    protected PersonalX509Certificate manageKey(CertificateAndPrivateKey pair) throws CertificateManagementException {

        KeyStore keyStore = getKeystore();

        ManagedX509Certificate managedCert;

        // Store the certificate
        try {
            CertificateStore certStore = CertificateStore.getInstance("JDBC", null);

            // Store the path in the database
            List managedPath = certStore.addCertificates(pair.getCertPath());

            // The first element of the stored path is treated as the personal certificate, which
            // matches the end-entity-first order of the PKCS #12 chain.
            managedCert = (ManagedX509Certificate) managedPath.get(0);
        } catch (CertStoreException e) {
            String error = "Unable to manage certificate to manage private key in PSE " + pcGetid(this);

            logger.error(error, e);
            throw new CertificateManagementException(error, e);
        }

        // This flag records whether the PersonalX509Certificate was created by this call, so the
        // cleanup below removes only what this call added.
        boolean newPersonalCert = false;
        PersonalX509Certificate personalCert = getPersonalCertificate(managedCert.getId());

        if (personalCert == null) {
            personalCert = new PersonalX509Certificate(managedCert, this, false);
            personalCert.store();
            newPersonalCert = true;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Managing personal certificate " + managedCert.getId() + " in PSE " + pcGetid(this));
        }

        // KeyStore.setKeyEntry replaces any existing entry under the same alias. Re-importing the
        // same certificate overwrites its key and chain.
        try {
            // Add the certificate and private key to the PSE key store
            keyStore.setKeyEntry(PSE.getPrivateKeyAlias(managedCert.getId()),
                    pair.getPrivateKey(),
                    PSE.getPrivateKeyPassword(managedCert.getId())
                                                               .toCharArray(),
                    pair.getPathAsArray());

            // The eviction pass runs before storeKeystore, and it skips this PSE's store, so the
            // store about to be written stays cached.
            checkKeyStoresCache();

            storeKeystore(keyStore);
        } catch (KeyStoreException e) {
            // Clean up, we should not leave things in funky states
            if (newPersonalCert) {
                // Only the personal-certificate record is rolled back. The certificates added to
                // the certificate store above remain there.
                personalCert.delete();
            }

            String error = "Unable to manage personal certificate " + managedCert.getId() + " in PSE "
                    + pcGetid(this);

            logger.error(error, e);
            throw new CertificateManagementException(error, e);
        }

        // Event
        ExtendedEventContent eec = getExtendedEventContent(managedCert);

        // The event is published only after the key store file was written successfully.
        Event.publish(EventType.Administration_Configuration_CertificateManagement_PersonalCertificateAdded, eec);

        return personalCert;
    }

    /**
     * Reads the certificate and private key from a PKCS #12 stream.
     *
     * @param source      .P12 file to read
     * @param pkcsKeyword password for .P12 file
     *
     * @return certificate-private key pair stored in PKCS #12 stream
     *
     * @throws CertificateManagementException if problems occur while reading stream
     */
    protected CertificateAndPrivateKey readPKCS12PrivateKey(InputStream source, String pkcsKeyword)
            throws
                CertificateManagementException {
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Reading certificate and private key from PKCS #12 stream for PSE " + pcGetid(this));
            }

            return new CertificateAndPrivateKey(source, pkcsKeyword);
        } catch (Exception e) {
            String error = "Unable to read PKCS#12 stream for PSE " + pcGetid(this);

            logger.error(error, e);
            throw new CertificateManagementException(error, e);
        }
    }

    /**
     * Loads the keystore from the file system into memory using the key store type defined in the crossworks
     * properties, and puts it in the key stores cache.
     *
     * @throws KeyStoreException if keystore could not be loaded from the file system
     */
    private void loadKeystore() throws KeyStoreException {
        FileInputStream inputStream = null;
        String storeName = PSE.getKeyStoreFilename(getId());
        char[] storePassword = getPassword().toCharArray();

        try {
            // The file token uses a prefix, so it differs from the PSE lock token. Loading and
            // storing the file are serialized even for callers that do not hold lock(), such as
            // getPrivateKey.
            TokenManager.getInstance().getToken(KEYSTORE_LOCK + pcGetid(this));

            File keyFile = new File(storeName);

            if (logger.isDebugEnabled()) {
                logger.debug("Loading key store " + storeName + ", last modified " + keyFile.lastModified());
            }

            // When no file exists yet, the stream stays null. KeyStore.load(null, password) then
            // creates an empty store, which is written to disk on the first storeKeystore.
            if (keyFile.exists()) {
                inputStream = new FileInputStream(storeName);
            }

            KeyStore ks = KeyStore.getInstance(Crossworks.getInstance()
                                                         .getProperties()
                                                         .getKeyStoreType());

            // The store is opened with the PSE id as its password. A wrong password or a corrupt
            // file ends up as the wrapped KeyStoreException below.
            ks.load(inputStream, storePassword);

            // Replacing the cache entry discards any in-memory store for this id. refresh and the
            // failure path of storeKeystore both rely on this.
            putCachedKeyStore(getId().toString(), ks);

            checkKeyStoresCache();

            if (logger.isDebugEnabled()) {
                logger.debug("Loaded key store " + storeName);
            }
        } catch (KeyStoreException e) {
            // A KeyStoreException keeps its original type and message. Every other failure is
            // wrapped so callers only deal with KeyStoreException.
            throw e;
        } catch (Exception e) {
            String error = "Unable to load key store " + storeName;
            logger.error(error, e);
            KeyStoreException kse = new KeyStoreException(error);
            kse.initCause(e);
            throw kse;
        } finally {
            // The token is returned and the stream closed on every path. The stream is null when
            // no file existed.
            TokenManager.getInstance().returnToken(KEYSTORE_LOCK + pcGetid(this));
            IoUtil.close(inputStream);
        }
    }

    /**
     * Stores the in-memory keystore to the file system.
     *
     * @param keyStore the key store of this PSE to write
     *
     * @throws CertificateManagementException if problem accessing PSE keystore
     * @throws KeyStoreException if keystore could not be saved to the file system
     */
    private void storeKeystore(KeyStore keyStore) throws CertificateManagementException, KeyStoreException {
        FileOutputStream os = null;

        try {
            TokenManager.getInstance().getToken(KEYSTORE_LOCK + pcGetid(this));

            if (logger.isDebugEnabled()) {
                logger.debug("Storing key store for PSE " + pcGetid(this));
            }

            // FileOutputStream truncates the file when it is opened, before the store is written.
            os = new FileOutputStream(PSE.getKeyStoreFilename(getId()));
            keyStore.store(os, getPassword().toCharArray());
            os.close();
        } catch (KeyStoreException e) {
            throw e;
        } catch (Exception e) {
            // The store failed. Get back to normal so that the cache is
            // not polluted
            loadKeystore();

            // After a failed write, the cached store has been reloaded from the file, which drops
            // the in-memory changes the caller made before calling this method.
            String error = "Unable to store PSE " + pcGetid(this);
            logger.error(error, e);
            KeyStoreException kse = new KeyStoreException(error);
            kse.initCause(e);
            throw kse;
        } finally {
            TokenManager.getInstance().returnToken(KEYSTORE_LOCK + pcGetid(this));
            IoUtil.close(os);
        }
    }

    /**
     * Refreshes the PSE after possible changes to the key store file.
     *
     * @param id identifies PSE to refresh
     *
     * @throws CertificateManagementException if problems refreshing the PSE
     * @throws IllegalArgumentException       if id is null
     */
    public static void refresh(PSEId id) throws CertificateManagementException {
        try {
            if (id == null) {
                throw new IllegalArgumentException("PSE.refresh(null) is not allowed");
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Refreshing PSE " + id);
            }

            // Loading the key store replaces the cached key store
            getInstance(id).loadKeystore();
        } catch (KeyStoreException e) {
            throw new CertificateManagementException("Error refreshing PSE with id " + id, e);
        }
    }

    /**
     * Removes this PSE from database and notifies observers of the deletion.
     * Also, removes key store file.
     *
     * @throws CertificateManagementException if problem deleting key store file
     * @see #notifyDeleted
     * @see #primDelete
     */
    public void delete() throws CertificateManagementException {
        try {
            // The database rows are removed first. If deleting the file then fails, the PSE is
            // already gone from the database and the cached key store is left in place.
            primDelete();

            String filename = PSE.getKeyStoreFilename(getId());

            FileUtil.delete(new File(filename));

            // Dropping the cached store stops a later PSE with the same id from reusing stale
            // entries.
            removeCachedKeyStore(getId().toString());
        } catch (IOException e) {
            String error = "IOException deleting PSE with id " + this.getId();

            logger.error(error, e);
            throw new CertificateManagementException(error, e);
        }
    }

    /**
     * Notifies all the observers that the PSE has changed.
     * The message {@link #PSE_CHANGED PSE_CHANGED} is sent.
     */
    protected void notifyChanged() {
        if (logger.isDebugEnabled()) {
            logger.debug("Notifying change in PSE " + pcGetid(this));
        }

        // notifyObservers in java.util.Observable does nothing unless setChanged was called first.
        setChanged();

        EntityManager entityManager = PersistenceUtil.getEntityManager(this);
        final PSE pse = this;

        // Inside a transaction, observers hear of the change only after a commit. On rollback they
        // are never notified.
        if (PersistenceUtil.isTransactional(pse)) {
            PersistenceUtil.registerTransactionAction(entityManager, new PostTransactionAction() {
                @Override
                public void postCommit() {
                    pse.notifyObservers(PSE_CHANGED);
                }

                @Override
                public void postRollback() {
                    // Do nothing
                }
            });
        } else {
            // Outside a transaction, observers are notified immediately.
            notifyObservers(PSE_CHANGED);
        }
    }

    /**
     * Notifies all the observers that the PSE was deleted.
     * The message {@link #PSE_DELETED PSE_DELETED} is sent.
     */
    protected void notifyDeleted() {
        if (logger.isDebugEnabled()) {
            logger.debug("Notifying deletion of PSE " + savedId);
        }

        setChanged();
        // Deletion is announced immediately, with no wait for a commit.
        notifyObservers(PSE_DELETED);
    }

    /**
     * Register all PSE observers configured in Crossworks.
     */
    protected void registerObservers() {
        for (ClassDescriptor descriptor : Crossworks.getInstance().getPSEObserverDescriptors()) {
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("Registering observer " + descriptor.getClassName() + " for PSE " + pcGetid(this));
                }

                // Each PSE instance gets its own new observer objects. An observer that cannot be
                // found or created is logged and skipped.
                Observer observer = (Observer) descriptor.instantiate();

                this.addObserver(observer);
            } catch (ClassNotFoundException e) {
                logger.error("Unable to find observer" + descriptor.getClassName() + " for PSE " + pcGetid(this),
                        e);
            } catch (ClassDescriptor.InstantiationException e) {
                logger.error("Unable to instantiate observer " + descriptor.getClassName() + " for PSE "
                        + pcGetid(this), e);
            }
        }
    }

    /** Return the id, friendly name and policy of the PSE. */
    @Override
    public String toString() {
        return "PSE{"
                + "id='" + pcGetid(this) + '\''
                + ", friendlyName='" + pcGetfriendlyName(this) + '\''
                + ", policy=" + pcGetpolicy(this)
                + '}';
    }

    /**
     * Delete all data associated with this PSE instance.
     *
     * @throws CertificateManagementException if problem deleting this object
     */
    protected void primDelete() throws CertificateManagementException {
        // The id and friendly name are copied before the entity is removed. After deletion, getId,
        // getFriendlyName, equals and hashCode read these copies.
        savedId = pcGetid(this);
        savedFriendlyName = pcGetfriendlyName(this);

        // Now get rid of ourselves.
        EntityManager em = PersistenceUtil.getEntityManager(this);

        // Without an entity manager, nothing is removed from the database, but observers are still
        // told of the deletion and the cache entry is dropped.
        if (em != null) {
            em.getTransaction().begin();

            // Personal certificates point to this PSE through their pse field. Their deletes are
            // flushed before the PSE row itself is removed.
            for (PersonalX509Certificate personalCert : (Collection<PersonalX509Certificate>) getPersonalCertificates()) {
                em.remove(personalCert);
            }

            em.flush();
            em.remove(this);
            // Commit the changes.
            em.getTransaction().commit();
        }

        // Notify any observers that this PSE has bit the dust.
        notifyDeleted();

        // Removal uses the saved id, because the persistent id field may be unavailable once the
        // entity is removed.
        pseCache.remove(savedId);
    }

    /**
     * Sets the PSE id. This should only be done when the instance is created.
     *
     * @param id of PSE
     */
    private void setId(PSEId id) {
        pcSetid(this, id.toString());
    }


    /**
     * Retrieves all the PSEs matching specified parameters, stored in database.
     *
     * @param selector a PSESelector to specify which PSEs to return
     *
     * @return Collection of PSEs that match the parameters
     *
     * @throws CertificateManagementException if error retrieving any PSEs
     * @see PSESelector
     */
    private static Collection<PSE> retrievePSEs(PSESelector selector) throws CertificateManagementException {
        Collection<PSE> collection = null;

        if (logger.isDebugEnabled()) {
            logger.debug("Retrieving all PSEs for selector " + selector);
        }

        EntityManager em = getEntityManager();

        LegacyQuery<PSE> query = PersistenceUtil.createLegacyQuery(em, PSE.class);
        appendSelectorFilters(query, selector);

        CertificateId cid = selector.getAnyCertId();

        if (cid != null) {
            String id = cid.toString();

            if (!StringUtils.isBlank(id)) {
                ManagedX509Certificate cert = ManagedX509Certificate.getInstance(cid);

                if (!query.isFilterEmpty()) {
                    query.appendAnd();
                }

                // The HashSet merges the two result sets, and duplicates are collapsed through
                // PSE.equals, which compares by id.
                collection = new HashSet<>();
                query.appendCollectionContains("trustedCerts", cert);
                collection.addAll(query.execute());
                // The second query repeats the id, friendly name, trusted and personal filters
                // for the personal-certificates half of the result.
                query = PersistenceUtil.createLegacyQuery(em, PSE.class);
                appendSelectorFilters(query, selector);

                if (!query.isFilterEmpty()) {
                    query.appendAnd();
                }

                query.appendCollectionContains("personalCerts", cert);
                collection.addAll(query.execute());
            }
        } else {
            // Without an any-certificate id, the combined filter query is returned as is.
            collection = query.execute();
        }

        return collection;
    }

    /**
     * Adds the id, friendly name, trusted and personal certificate filters of the selector to the query.
     *
     * @param query the query to add the filters to
     * @param selector the selector holding the filters
     *
     * @throws CertificateManagementException if error retrieving a certificate
     */
    private static void appendSelectorFilters(LegacyQuery<PSE> query, PSESelector selector)
            throws CertificateManagementException {
        PSEId pid = selector.getId();

        if (pid != null) {
            String id = pid.toString();

            // A blank id adds no condition, so the selector matches all PSEs.
            if (!StringUtils.isBlank(id)) {
                query.appendEQ("id", id);
            }
        }

        String friendlyName = selector.getFriendlyName();

        if (!StringUtils.isBlank(friendlyName)) {
            // "and" is added only between conditions, so the first condition stands alone.
            if (!query.isFilterEmpty()) {
                query.appendAnd();
            }

            query.appendEQ("friendlyName", friendlyName);
        }

        CertificateId cid = selector.getTrustedCertId();

        if (cid != null) {
            String id = cid.toString();

            if (!StringUtils.isBlank(id)) {
                ManagedX509Certificate trustedCert = ManagedX509Certificate.getInstance(cid);

                if (!query.isFilterEmpty()) {
                    query.appendAnd();
                }

                query.appendCollectionContains("trustedCerts", trustedCert);
            }
        }

        cid = selector.getPersonalCertId();

        if (cid != null) {
            String id = cid.toString();

            if (!StringUtils.isBlank(id)) {
                ManagedX509Certificate personalCert = ManagedX509Certificate.getInstance(cid);

                if (!query.isFilterEmpty()) {
                    query.appendAnd();
                }

                query.appendCollectionContains("personalCerts", personalCert);
            }
        }
    }

    /**
     * Persist this object into the database.
     */
    public void store() {
        EntityManager entityManager = DataStoreUtil.getEntityManager(this);
        entityManager.getTransaction().begin();
        entityManager.persist(this);
        entityManager.getTransaction().commit();
    }

    /**
     * Lock this PSE.
     */
    protected void lock() {
        // The lock token is the bare PSE id. The key store file token adds a prefix, so the two
        // never collide.
        TokenManager.getInstance().getToken(pcGetid(this));
    }

    /**
     * Unlock this PSE.
     */
    protected void unlock() {
        TokenManager.getInstance().returnToken(pcGetid(this));
    }

    /**
     * Create event content with certificate information.
     *
     * @param cert to log
     *
     * @return The extended event content
     */
    protected static ExtendedEventContent getCertificateExtendedEventContent(ManagedX509Certificate cert) {
        return getCertificateExtendedEventContent("Certificate", cert);
    }

    /**
     * Create event content with certificate id.
     *
     * @param name    name of certId.
     * @param certId to log
     *
     * @return The extended event content
     */
    protected static ExtendedEventContent getCertificateExtendedEventContent(String name, CertificateId certId) {
        // A null id gives null content, and callers pass that on.
        return certId == null ? null : new ExtendedEventContent(name).add("Id", certId);
    }

    /**
     * Create event content with certificate information.
     *
     * @param name for certificate
     * @param cert to log
     *
     * @return The extended event content
     */
    protected static ExtendedEventContent getCertificateExtendedEventContent(String name,
                                                                             ManagedX509Certificate cert) {
        if (cert == null) {
            return null;
        }

        ExtendedEventContent eec = getCertificateExtendedEventContent(name, cert.getId());

        // When the certificate cannot be read, the content is still returned, carrying only the
        // Id.
        try {
            X509Certificate certificate = cert.getCertificate();
            eec.add("Issuer", certificate.getIssuerDN());
            eec.add("Subject", certificate.getSubjectDN());
        } catch (CertificateManagementException e) {
            logger.warn("Unable to get X509 certificate for " + cert.getId(), e);
        }

        return eec;
    }

    /**
     * Get the cached key store with the specified key.
     *
     * @param key The key for the key store, this is the PSE id (<i>PSE-id</i>.keys)
     *
     * @return The keystore for the specified key
     */
    protected KeyStore getCachedKeyStore(String key) {
        return keyStores.get(key);
    }

    /**
     * Add the key store to the cache.
     *
     * @param key The key for the key store, this is the PSE id (<i>PSE-id</i>.keys)
     * @param keyStore The keystore to store in the cache
     *
     * @return The keystore which was replaced if there was one already
     */
    protected KeyStore putCachedKeyStore(String key, KeyStore keyStore) {
        return keyStores.put(key, keyStore);
    }

    /**
     * Remove the key store with the specified key from the cache.
     *
     * @param key The key for the key store, this is the PSE id (<i>PSE-id</i>.keys)
     *
     * @return The keystore which was removed or null
     */
    protected KeyStore removeCachedKeyStore(String key) {
        return keyStores.remove(key);
    }

    /**
     * Check the key stores cache, if the maximum is reached then remove the least recently used entries.
     */
    private void checkKeyStoresCache() {
        // Iterating a Collections.synchronizedMap view has to be done while holding the map
        // itself. Otherwise other threads could change the map during both passes.
        synchronized (keyStores) {
            Iterator<KeyStore> it = keyStores.values().iterator();
            int totalEntries = 0;

            while (it.hasNext()) {
                try {
                    totalEntries += it.next().size();
                } catch (KeyStoreException e) {
                    logger.error("Error while getting the size of the KeyStore", e);
                }
            }

            // Eviction is sized by the total number of entries across all cached key stores, not
            // by the number of stores. For example, with the default limit of 10000 and 10500
            // entries cached, entriesToDelete is 500, and whole stores are dropped until the sizes
            // removed add up to at least 500.
            if (totalEntries > KEYSTORES_CACHE_MAX_ENTRIES) {
                int entriesToDelete = totalEntries - KEYSTORES_CACHE_MAX_ENTRIES;
                int entriesDeleted = 0;
                // In an access-ordered LinkedHashMap, get also moves this PSE's store to the most
                // recently used end. The store is then skipped below, so the store that was just
                // loaded or updated is never evicted here.
                KeyStore currentKeyStore = keyStores.get(pcGetid(this));
                // The key store map was built with access order, so this iterator yields the least
                // recently used store first. Stores that were read least recently are evicted
                // first.
                it = keyStores.values().iterator();

                while (it.hasNext()) {
                    KeyStore ks = it.next();
                    // Skipping the current store means the total can stay above the limit when
                    // this PSE alone holds most of the entries. The loop then ends with nothing
                    // left to remove.
                    if (ks == currentKeyStore) {
                        continue;
                    }
                    // Removing through the iterator is the only removal the map allows while it is
                    // being iterated. A store that fails to report its size is still evicted, but
                    // it counts as zero toward entriesDeleted.
                    it.remove();

                    try {
                        entriesDeleted += ks.size();
                    } catch (KeyStoreException e) {
                        logger.error("Error while getting the size of the KeyStore", e);
                    }

                    if (entriesDeleted >= entriesToDelete) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Create the standard content for events that relate to a certificate of this PSE.
     *
     * @param cert to log
     *
     * @return the extended event content.
     */
    protected ExtendedEventContent getExtendedEventContent(ManagedX509Certificate cert) {
        return new ExtendedEventContent("Info").add("PSE", getId())
                .add(getCertificateExtendedEventContent(cert));
    }

    /**
     * Gets an entity manager for the default persistence unit.
     *
     * @return The entity manager.
     */
    private static EntityManager getEntityManager() {
        return Crossworks.getEntityManager();
    }

    /*
     * CODE FROM ENHANCER AFTER THIS POINT!
     */
    //~ Static fields/initializers -------------------------------------------------------------------------------------

    static Class stringClass;
    // Cached Class objects, loaded lazily by the initializers below.
    static Class setClass;
    static Class policyClass;
    static Class pseClass;
    private static int pcInheritedFieldCount;
    // Field names are in alphabetical order. The position of each name is the field index used by
    // every switch and pcGet/pcSet method below, so these arrays must stay aligned with one
    // another and with pcGetManagedFieldCount.
    private static String[] pcFieldNames = {
            "friendlyName",
            "id",
            "jpaId",
            "jpaVersion",
            "personalCerts",
            "policy",
            "trustedCerts"
    };
    // Types in the same order as pcFieldNames. String appears twice because both friendlyName and
    // id are Strings.
    private static Class[] pcFieldTypes = {
            (stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")),
            (stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")),
            Long.TYPE,
            Integer.TYPE,
            (setClass != null) ? setClass : (setClass = loadClass("java.util.Set")),
            (policyClass != null) ? policyClass : (policyClass = loadClass("com.elronor.crossworks.certmgmt.Policy")),
            (setClass != null) ? setClass : (setClass = loadClass("java.util.Set"))
    };
    // Flags in the same index order as pcFieldNames.
    private static byte[] pcFieldFlags = {
            26,
            26,
            26,
            21,
            5,
            5,
            5
    };
    private static Class pcPCSuperclass;
    static {
        pcPCSuperclass = null;
        // Registers the field metadata and a prototype instance. Creating that prototype runs the
        // no-argument constructor, and with it registerObservers, while the class loads.
        PCRegistry.register((pseClass != null) ? pseClass : (pseClass = loadClass("com.elronor.crossworks.certmgmt.PSE")),
       pcFieldNames,
       pcFieldTypes,
       pcFieldFlags,
       pcPCSuperclass,
       "PSE",
       new PSE());
    }
    protected transient boolean pcVersionInit;
    // While this is null, the pcGet/pcSet methods read and write the fields directly.
    protected transient StateManager pcStateManager;

    //~ Methods --------------------------------------------------------------------------------------------------------

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // A missing class becomes NoClassDefFoundError, an Error rather than a checked exception.
    static Class loadClass(String s) {
        try {
            return Class.forName (s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError (e.getMessage ());
        }
    }

    // Also clears the sets created by the constructor, so a cleared instance holds no collections
    // until the state manager fills them.
    protected void pcClearFields() {
        friendlyName = null;
        id = null;
        jpaId = 0L;
        jpaVersion = 0;
        personalCerts = null;
        policy = null;
        trustedCerts = null;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        PSE result = new PSE();

        // pcClearFields runs only when requested, and the state manager is attached before the key
        // field is copied.
        if (clear)
            result.pcClearFields(); 
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId (oid);
        return result;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        PSE result = new PSE();

        if (clear)
            result.pcClearFields(); 
        result.pcStateManager = sm;
        return result;
    }

    protected static int pcGetManagedFieldCount() {
        return 7;
    }

    public void pcReplaceField(int fieldIndex) {
        // pcInheritedFieldCount is never assigned, so it stays 0 and the index is used unchanged.
        // A negative index is rejected.
        int i = fieldIndex - pcInheritedFieldCount;

        if (i < 0)
            throw new IllegalArgumentException();

        switch (i) {
            case 0: friendlyName = pcStateManager.replaceStringField(this,fieldIndex);
                return;
            case 1: id = pcStateManager.replaceStringField(this,fieldIndex);
                return;
            case 2: jpaId = pcStateManager.replaceLongField(this,fieldIndex);
                return;
            case 3: jpaVersion = pcStateManager.replaceIntField(this,fieldIndex);
                // Receiving the version from the state manager marks it as initialized, which
                // pcIsDetached relies on.
                pcVersionInit = true;

                return;
            case 4: personalCerts = (Set) pcStateManager.replaceObjectField(this,fieldIndex);
                return;
            case 5: policy = (Policy) pcStateManager.replaceObjectField(this,fieldIndex);
                return;
            case 6: trustedCerts = (Set) pcStateManager.replaceObjectField(this,fieldIndex);
                return;
            default: throw new IllegalArgumentException();
        }
    }

    public void pcReplaceFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++)
            pcReplaceField (fieldIndices[i]);
    }

    public void pcProvideField(int fieldIndex) {
        int i = fieldIndex - pcInheritedFieldCount;

        if (i < 0)
            throw new IllegalArgumentException();

        switch (i) {
            case 0: pcStateManager.providedStringField(this,fieldIndex,friendlyName);
                return;
            case 1: pcStateManager.providedStringField(this,fieldIndex,id);
                return;
            case 2: pcStateManager.providedLongField(this,fieldIndex,jpaId);
                return;
            case 3: pcStateManager.providedIntField(this,fieldIndex,jpaVersion);
                return;
            case 4: pcStateManager.providedObjectField(this,fieldIndex,personalCerts);
                return;
            case 5: pcStateManager.providedObjectField(this,fieldIndex,policy);
                return;
            case 6: pcStateManager.providedObjectField(this,fieldIndex,trustedCerts);
                return;
            default: throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++)
            pcProvideField (fieldIndices[i]);
    }

    protected void pcCopyField(PSE other, int i) {
        int j = i - pcInheritedFieldCount;

        if (j < 0)
            throw new IllegalArgumentException();

        switch (j) {
            case 0: friendlyName = other.friendlyName;
                return;
            case 1: id = other.id;
                return;
            case 2: jpaId = other.jpaId;
                return;
            case 3: jpaVersion = other.jpaVersion;
                return;
            case 4: personalCerts = other.personalCerts;
                return;
            case 5: policy = other.policy;
                return;
            case 6: trustedCerts = other.trustedCerts;
                return;
            default: throw new IllegalArgumentException();
        }
    }

    public void pcCopyFields(Object from, int[] fieldIndices) {
        PSE other = (PSE) from;

        // Fields can be copied only between instances managed by the same state manager.
        if (other.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();

        if (pcStateManager == null)
            throw new IllegalStateException();

        for (int i = 0; i < fieldIndices.length; i++)
            pcCopyField(other, fieldIndices[i]);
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

        // Lets the state manager run its dirty check before it reports isDirty.
        RedefinitionHelper.dirtyCheck (sm);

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
        return pcStateManager == null ? false
            : pcStateManager.serializing();
    }

    public void pcDirty(String fieldName) {
        if (pcStateManager == null)
            return;

        pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    public Object pcGetVersion() {
        // Without a state manager, the version field itself is returned, boxed.
        return (pcStateManager == null) ? new Integer(jpaVersion)
                : pcStateManager.getVersion();

    }

    // An existing state manager decides what replaces it. Synchronized so that concurrent
    // replacements do not interleave.
    public synchronized void pcReplaceStateManager(StateManager sm)
        throws SecurityException {
        if (pcStateManager != null)
            pcStateManager = pcStateManager.replaceStateManager(sm);
        else
            pcStateManager = sm;
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier sm, Object o) {
        // Always throws.
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object o) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fm, Object o) {
        LongId oid = (LongId) o;

        // Index 2 is jpaId, the only key field.
        fm.storeLongField(2 + pcInheritedFieldCount, oid.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object o) {
        LongId oid = (LongId) o;

        jpaId = oid.getId();
    }

    public Object pcNewObjectIdInstance(Object o) {
        // Builds the LongId from its string form.
        return new LongId((pseClass != null) ? pseClass : (pseClass = loadClass("com.elronor.crossworks.certmgmt.PSE")),(String) o);
    }

    public Object pcNewObjectIdInstance() {
        return new LongId((pseClass != null) ? pseClass : (pseClass = loadClass("com.elronor.crossworks.certmgmt.PSE")),jpaId);
    }

    private static final String pcGetfriendlyName(PSE inst) {
        if (inst.pcStateManager == null)
            return inst.friendlyName;

        int i = pcInheritedFieldCount + 0;
        // Tells the state manager the field is about to be read, so it can load a lazy field
        // first.
        inst.pcStateManager.accessingField(i);
        return inst.friendlyName;
    }

    private static final void pcSetfriendlyName(PSE inst, String val) {
        if (inst.pcStateManager == null) {
            inst.friendlyName = val;
            return;
        }

        // The write goes through the state manager so the change is tracked. Without one, the
        // field is written directly.
        inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 0, inst.friendlyName, val, 0);
    }

    private static final String pcGetid(PSE inst) {
        if (inst.pcStateManager == null)
            return inst.id;

        int i = pcInheritedFieldCount + 1;
        inst.pcStateManager.accessingField(i);
        return inst.id;
    }

    private static final void pcSetid(PSE inst, String val) {
        if (inst.pcStateManager == null) {
            inst.id = val;
            return;
        }

        inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 1, inst.id, val, 0);
    }

    private static final long pcGetjpaId(PSE inst) {
        if (inst.pcStateManager == null)
            return inst.jpaId;

        int i = pcInheritedFieldCount + 2;
        inst.pcStateManager.accessingField(i);
        return inst.jpaId;
    }

    private static final void pcSetjpaId(PSE inst, long val) {
        if (inst.pcStateManager == null) {
            inst.jpaId = val;
            return;
        }

        inst.pcStateManager.settingLongField(inst, pcInheritedFieldCount + 2, inst.jpaId, val, 0);
    }

    private static final int pcGetjpaVersion(PSE inst) {
        if (inst.pcStateManager == null)
            return inst.jpaVersion;

        int i = pcInheritedFieldCount + 3;
        inst.pcStateManager.accessingField(i);
        return inst.jpaVersion;
    }

    private static final void pcSetjpaVersion (PSE inst, int val) {
        if (inst.pcStateManager == null) {
            inst.jpaVersion = val;
            inst.pcVersionInit = true;

            return;
        }

        inst.pcStateManager.settingIntField(inst, pcInheritedFieldCount + 3, inst.jpaVersion, val, 0);
    }

    private static final Set pcGetpersonalCerts(PSE inst) {
        if (inst.pcStateManager == null)
            return inst.personalCerts;

        int i = pcInheritedFieldCount + 4;
        inst.pcStateManager.accessingField(i);
        return inst.personalCerts;
    }

    private static final void pcSetpersonalCerts(PSE inst, Set val) {
        if (inst.pcStateManager == null) {
            inst.personalCerts = val;
            return;
        }

        inst.pcStateManager.settingObjectField(inst, pcInheritedFieldCount + 4, inst.personalCerts, val, 0);
    }

    private static final Policy pcGetpolicy(PSE inst) {
        if (inst.pcStateManager == null)
            return inst.policy;

        int i = pcInheritedFieldCount + 5;
        inst.pcStateManager.accessingField(i);
        return inst.policy;
    }

    private static final void pcSetpolicy(PSE inst, Policy val) {
        if (inst.pcStateManager == null) {
            inst.policy = val;
            return;
        }

        inst.pcStateManager.settingObjectField(inst, pcInheritedFieldCount + 5, inst.policy, val, 0);
    }

    private static final Set pcGettrustedCerts(PSE inst) {
        if (inst.pcStateManager == null)
            return inst.trustedCerts;

        int i = pcInheritedFieldCount + 6;
        inst.pcStateManager.accessingField(i);
        return inst.trustedCerts;
    }

    private static final void pcSettrustedCerts(PSE inst, Set val) {
        if (inst.pcStateManager == null) {
            inst.trustedCerts = val;
            return;
        }

        inst.pcStateManager.settingObjectField(inst,pcInheritedFieldCount + 6, inst.trustedCerts, val, 0);
    }

    /**
     * Returns a failsafe isDetached return value.
     *
     * @return null  - Can not determine, no statemanager and no detached state
     *         TRUE  - State manager reports detached, detached state set, non-zero version or pcVersionInit
     *         FALSE - State manager reports not detached
     */
    public Boolean pcIsDetached() {
        if (pcStateManager != null) {
            if (pcStateManager.isDetached())
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
        }

        // check some early dataStoreIds used as a detached 'state'.
        if (((pcGetDetachedState() != null) && (pcGetDetachedState() != DESERIALIZED)))
            return Boolean.TRUE;

        // A nonzero version means the instance was persisted earlier, so it is reported as
        // detached.
        if (jpaVersion != 0)
            return Boolean.TRUE;

        // version field needs to have been initialized.
        if (pcVersionInit)
            return Boolean.TRUE;

        // Null means detachment cannot be determined.
        return null;
    }

    // pc: Detached State Fields

    private transient Object pcDetachedState;

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object dataStoreId) {
        pcDetachedState = dataStoreId;
    }

    /**
     * Class used to hold all the information required to import a replacement certificate.
     */
    private static class ReplacementCert {
        //~ Instance fields --------------------------------------------------------------------------------------------

        /** id of certificate to replace trusted certificate with. */
        CertificateId id;

        /** The managed certificate to replace trusted certificate with. */
        ManagedX509Certificate managedCert;

        /** x509 certificate to replace trusted certificate with. */
        X509Certificate x509Cert;

        //~ Constructors -----------------------------------------------------------------------------------------------

        /**
         * Constructs a new ReplacementCert with the specified cert id and managed certificate.
         *
         * @param id          of the certificate to replace existing trusted certificate with
         * @param managedCert managed certificate for the supplied cert id
         *
         * @throws CertificateManagementException if error getting certificate for the replacement id
         */
        ReplacementCert(CertificateId id, ManagedX509Certificate managedCert) throws CertificateManagementException {
            this.id = id;
            this.managedCert = managedCert;
            // The X.509 certificate is read here, so any failure happens while building the list
            // in replaceTrustedCertificates, before the lock is taken.
            this.x509Cert = managedCert.getCertificate();
        }
    }


    /**
     * The class to help pass parameters when get certificates collection.
     */
    public static class CertificatesSelector {

        int startIndex;
        int endIndex;
        String sortField;
        boolean isAscending;

        /**
         * The values are stored without checks. They are passed straight to the ranged queries as
         * the start and end indexes.
         */
        public CertificatesSelector(int startIndex, int endIndex, String sortField, boolean isAscending) {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.sortField = sortField;
            this.isAscending = isAscending;
        }

        /**
         * Get the start index (zero-based) of the sub-collection.
         *
         * @return the start index
         */
        public int getStartIndex() {
            return startIndex;
        }

        /**
         * Set the start index of the sub-collection.
         *
         * @param startIndex the start index (zero-based inclusive)
         */
        public void setStartIndex(int startIndex) {
            this.startIndex = startIndex;
        }

        /**
         * Get end index (zero-based) of the sub-collection.
         *
         * @return the end index
         */
        public int getEndIndex() {
            return endIndex;
        }

        /**
         * Set the end index of the sub-collection.
         *
         * @param endIndex the end index
         */
        public void setEndIndex(int endIndex) {
            this.endIndex = endIndex;
        }

        /**
         * Get the sort field.
         *
         * @return the sort field
         */
        public String getSortField() {
            return sortField;
        }

        /**
         * Set the sort field.
         *
         * @param sortField the field to sort
         */
        public void setSortField(String sortField) {
            this.sortField = sortField;
        }

        /**
         * Get the sort order.
         *
         * @return the true for ascending order, otherwise false
         */
        public boolean isAscending() {
            return isAscending;
        }

        /**
         * Set the sort order.
         *
         * @param isAscending true for ascending order, otherwise false
         */
        public void setAscending(boolean isAscending) {
            this.isAscending = isAscending;
        }
    }

}
