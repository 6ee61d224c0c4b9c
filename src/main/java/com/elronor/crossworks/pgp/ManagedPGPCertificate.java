package com.elronor.crossworks.pgp;

import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.DataStoreUtil;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.bouncycastle.bcpg.BCPGInputStream;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPUtil;

/**
 * Wrapper class for a PGPKeyRing that needs persistence and meta-data
 *
 * <p><code>
 * ManagedPGPPublicKey includes the PGPPublicKeyRing. This includes properties that are too big for
 * JPA OR-mapping. This class encodes those properties so they can be written to the db easily.
 * </code></p>
 */
@Entity
@Table(name = "PGPCerts")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP_BOOLEAN_RETURN_NULL", justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class ManagedPGPCertificate implements PersistenceCapable
{
    private static final Logger logger = Logger.getLogger(ManagedPGPCertificate.class);

    // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
    // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
    // Internal storage for cert public keys
    // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =

    /**
     * The database-generated object id of this cert.
     */
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    /**
     * The master key id of this cert as a hex string.
     */
    @Column(name = "keyId")
    private String id;

    /**
     * We store the friendlyName alias here. This should be set to something the end user can
     * understand.
     */
    // label for UI.  (alias)
    @Column(name = "friendlyName")
    private String friendlyName;

    // cert owner's primary userId, decoded during construction
    @Column(name = "userId")
    private String primaryUserId;

    /**
     * The encoded form of the key ring, so we can rebuild the key parts if we lose them
     */
    // encoded public key ring
    @Column(name = "encoded")
    private byte[] encoded;

    // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
    // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
    // Basic public key info (not stored in db, but derived from pgp key)
    // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =

    /**
     * The public key of the master key pair of this cert
     */
    protected transient ManagedPGPPublicKey masterPublicKey;

    /**
     * Keys that can be extracted from the keyring of this cert
     */
    protected transient Set<ManagedPGPPublicKey> subKeys = new HashSet<ManagedPGPPublicKey>();

    protected transient PGPPublicKeyRing keyring;


    /**
     * Zero because there is no persistent superclass. Every field index below is offset by this
     * value.
     */
    private static int pcInheritedFieldCount = 0;
    /**
     * Field names are listed alphabetically, and a name's position is its managed field index
     * everywhere below: 0 encoded, 1 friendlyName, 2 id, 3 jpaId, 4 primaryUserId. pcFieldTypes,
     * the switch cases, the offsets in the pcGet and pcSet accessors and pcGetManagedFieldCount
     * must all keep this same order.
     */
    private static String[] pcFieldNames =
    { "encoded", "friendlyName", "id", "jpaId", "primaryUserId" };
    private static Class[] pcFieldTypes =
    { ((ManagedPGPCertificate.byteArrayClass != null) ? ManagedPGPCertificate.byteArrayClass : (ManagedPGPCertificate.byteArrayClass = classForName("[B"))),
      ((ManagedPGPCertificate.stringClass != null) ? ManagedPGPCertificate.stringClass : (ManagedPGPCertificate.stringClass = classForName("java.lang.String"))),
      ((ManagedPGPCertificate.stringClass != null) ? ManagedPGPCertificate.stringClass : (ManagedPGPCertificate.stringClass = classForName("java.lang.String"))),
      Long.TYPE,
      ((ManagedPGPCertificate.stringClass != null) ? ManagedPGPCertificate.stringClass : (ManagedPGPCertificate.stringClass = classForName("java.lang.String"))) };
    private static byte[] pcFieldFlags =
    { 26, 26, 26, 26, 26 };
    private static Class pcPCSuperclass = null;
    protected transient StateManager pcStateManager;
    static Class byteArrayClass;
    static Class stringClass;

    /**
     * Static initializers run in textual order, so the field arrays above must stay declared
     * before this block. It registers their metadata and a prototype instance with OpenJPA's
     * PCRegistry.
     */
    static
    {
        PCRegistry.register(((ManagedPGPCertificate.managedPGPCertificateClass != null) ? ManagedPGPCertificate.managedPGPCertificateClass
                        : (ManagedPGPCertificate.managedPGPCertificateClass =
                        classForName("com.elronor.crossworks.pgp.ManagedPGPCertificate"))),
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ManagedPGPCertificate",
                new ManagedPGPCertificate());
    }

    static Class managedPGPCertificateClass;
    private transient Object pcDetachedState;

    /**
     * Fetches a public certificate and its public keys from the persistence DB. This will return a
     * ManagedPGPCertificate or null if the requested id is not in the database.
     *
     * @param id the certificate Id being fetched
     * @return the ManagedPGPCertificate associated with the requested certId
     * @throws CertificateManagementException if the transient properties could not be created
     */
    public static ManagedPGPCertificate getInstance(final PGPCertificateId id)
            throws CertificateManagementException
    {
        if (id == null)
        {
            throw new IllegalArgumentException("PersonalPGPCertificate.getInstance() does not " +
                    "allow null keyId");
        }

        // Matches the stored id string produced by PGPCertificateId.toString(), the same form that
        // initialize writes.
        final LegacyQuery<ManagedPGPCertificate> query =
                PersistenceUtil.createLegacyQuery(getEntityManager(), ManagedPGPCertificate.class);
        query.appendEQ("id", id.toString());

        final ManagedPGPCertificate matchingCert = query.findFirst();
        if (matchingCert != null)
        {
            // A loaded row carries only the persisted columns. The keyring and key objects are
            // rebuilt here before the certificate is returned.
            matchingCert.initTransients();
            return matchingCert;
        }
        // return null if the id isn't found
        return null;
    }

    public static ManagedPGPCertificate getInstance(final long masterKeyId)
            throws CertificateManagementException
    {
        // A key id of zero is rejected.
        if (masterKeyId == 0)
        {
            throw new IllegalArgumentException("PersonalPGPCertificate.getInstance() does not " +
            		"allow invalid keyId");
        }

        return getInstance(PGPCertificateId.fromKeyId(masterKeyId));

    }

    public static ManagedPGPCertificate getInstance(final String masterKeyId)
            throws CertificateManagementException
    {
        if (masterKeyId == null)
        {
            throw new IllegalArgumentException("PersonalPGPCertificate.getInstance() does not " +
            		"allow null keyId");
        }

        return getInstance(PGPCertificateId.fromHexString(masterKeyId));
    }

    /**
     * The no-args constructor is used by JPA to populate the public key (OR mapping public)
     */
    protected ManagedPGPCertificate()
    {
        // Do nothing. internal init
    }

    /**
     * Create a ManagedPGPCertificate for later use.
     *
     * @param stream The stream from which to create a public key.  This must be a pgp keyring
     *               stream.
     * @throws CertificateManagementException if construction of keyring fails.
     */
    protected ManagedPGPCertificate(final InputStream stream)
            throws CertificateManagementException
    {
        this();

        try
        {
            // getDecoderStream accepts both ASCII-armored and binary input. nextPacketTag only
            // peeks at the tag, so the PGPPublicKeyRing constructor below still reads the key
            // packet.
            final BCPGInputStream in = new BCPGInputStream(PGPUtil.getDecoderStream(stream));
            final int packet = in.nextPacketTag();
            // 6 is the public key packet tag
            if (packet == -1 || packet != 6)
            {
                final String msg = "Unable to create managed PGP key from inputstream" +
                        " invalid packet: " + packet;
                logger.error(msg);
                throw new CertificateManagementException(msg);
            }

            // This local shadows the keyring field. initialize sets the field from the encoded
            // bytes.
            final PGPPublicKeyRing keyring = new PGPPublicKeyRing(in);

            initialize(keyring);
        } catch (IOException e)
        {
            final String msg = "Unable to create managed PGP key for \"" + id;
            logger.error(msg, e);
            throw new CertificateManagementException(msg, e);
        }
    }

    /**
     * Create a ManagedPGPCertificate for later use.
     *
     * @param keyring A PGPPublicKeyRing.
     * @throws CertificateManagementException if construction of keyring fails.
     */
    protected ManagedPGPCertificate(final PGPPublicKeyRing keyring)
            throws CertificateManagementException
    {
        this();

        try
        {
            initialize(keyring);
        } catch (IOException e)
        {
            final String msg = "Unable to create managed PGP key for \"" + id;
            logger.error(msg, e);
            throw new CertificateManagementException(msg, e);
        }
    }

    /**
     * Get the internal id.
     *
     * @return the id as a long int.
     */
    public long getJpaId()
    {
        return ManagedPGPCertificate.pcGetjpaId(this);
    }

    /**
     * Get the unique id as a conveniently accessable object
     *
     * @return CertificateId
     */
    public PGPCertificateId getId()
    {
        return PGPCertificateId.getInstance(ManagedPGPCertificate.pcGetid(this));
    }

    /**
     * Get all personal keyrings containing this cert
     *
     * @return a collection of PersonalKeyrings that contain this public key
     * @throws CertificateManagementException if the keyrings cannot be fetched
     */
    public Collection getPersonalKeyrings() throws CertificateManagementException
    {
        PGPKeyringSelector selector;

        selector = new PGPKeyringSelector();
        // The selector uses the master key id, so this needs a master key that can be decoded.
        selector.setPersonalKeyId(getKeyId());

        return ManagedPGPKeyring.getInstances(selector);
    }

    /**
     * Get all trusted keyrings containing this cert
     *
     * @return a collection of trusted keyrings that contain this public key
     * @throws CertificateManagementException if the keyrings cannot be fetched
     */
    public Collection getTrustedKeyrings() throws CertificateManagementException
    {
        PGPKeyringSelector selector;

        selector = new PGPKeyringSelector();
        selector.setTrustedKeyId(getKeyId());

        return ManagedPGPKeyring.getInstances(selector);
    }

    @Override
    public String toString()
    {
        return "ManagedPGPPublicKey{" + "keyId=" + ManagedPGPCertificate.pcGetid(this) +
                ", userId='" + ManagedPGPCertificate.pcGetprimaryUserId(this) + '\'' + '}';
    }

    public boolean equalObjects(Object obj1, Object obj2)
    {
        return (obj1 == obj2) || ((obj1 != null) && obj1.equals(obj2));
    }

    @Override
    public boolean equals(final Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (other == null)
        {
            return false;
        }

        // Requires an exact class match, so a subclass instance never equals a base-class
        // instance.
        if (!other.getClass().equals(getClass()))
        {
            return false;
        }

        final ManagedPGPCertificate otherKey = (ManagedPGPCertificate)other;

        // Only the master key fingerprint decides equality.
        if (!equalObjects(getFingerprint(), otherKey.getFingerprint()))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Uses only the master key fingerprint, the same value equals compares.
        final String fingerprint = getFingerprint();
        return (fingerprint != null ? fingerprint.hashCode() : 0);
    }

    /**
     * Gets encoded.
     *
     * @return the encoded form of this cert's keyring.
     */
    public byte[] getEncoded()
    {
        return ManagedPGPCertificate.pcGetencoded(this);
    }

    /**
     * Gets the key id of this cert
     *
     * @return Gets the key id of this cert
     */
    public long getKeyId()
    {
        return getMasterKey().getKeyId();
    }

    /**
     * Gets the key id of this cert in a human readabled hex string
     *
     * @return Gets the key id of this cert in a human readabled hex string
     */
    public String getKeyIdAsHexString()
    {
        return getMasterKey().getId();
    }

    /**
     * Gets the user id associated with this cert
     *
     * @return Gets the user id associated with this cert
     */
    public String getUserId()
    {
        return ManagedPGPCertificate.pcGetprimaryUserId(this);
    }

    /**
     * Gets the user name associated with this cert
     *
     * @return Gets the user name associated with this cert
     */
    public String getUserName()
    {
        // Returns the text before the first '(' or, failing that, the first '<', trimmed. For
        // example, "Ops Team (signing)" has '(' at index 9 and yields "Ops Team". A '(' at
        // position 0 falls back to '<'. A cut point at 0 or 1 is ignored, and the whole user id is
        // returned trimmed. primaryUserId must not be null.
        String name = ManagedPGPCertificate.pcGetprimaryUserId(this);
        int index = ManagedPGPCertificate.pcGetprimaryUserId(this).indexOf('(');
        if (index < 1)
        {
            index = ManagedPGPCertificate.pcGetprimaryUserId(this).indexOf('<');
        }
        if (index > 1)
        {
            name = ManagedPGPCertificate.pcGetprimaryUserId(this).substring(0, index);
        }
        return name.trim();
    }

    /**
     * Get the public key value object. This is a guaranteed to be a Master Key
     *
     * @return the public key of this certificate, or null if the underlying keyring could not be
     *         decoded
     */
    public ManagedPGPPublicKey getMasterKey()
    {
        try
        {
            // Built once from the ring's first public key, which is the master key, then cached.
            // Any failure is logged and yields null. Callers that dereference the result directly,
            // such as getKeyId, getFingerprint and getCreationTime, then throw
            // NullPointerException.
            if (masterPublicKey == null)
            {
                masterPublicKey = new ManagedPGPPublicKey(this, getKeyring().getPublicKey());
            }
        } catch (Exception e)
        {
            logger.error("Error decoding persisted keyring", e);
            return null;
        }
        return masterPublicKey;
    }

    /**
     * Get a valid encryption key from this cert, or throw an exception
     *
     * @return a valid encryption key
     * @throws CertificateManagementException if a usable encrpytion key could not be found.
     */
    public ManagedPGPPublicKey getValidEncryptionKey() throws CertificateManagementException
    {
        // The keys come from a HashSet, so they are not checked in keyring order. Non-encryption
        // and expired keys are skipped. The first encryption key that is neither expired nor
        // revoked wins. A revoked master key rejects the whole certificate, while other revoked
        // keys are skipped.
        ManagedPGPPublicKey encryptionKey = null;
        String reason = "";

        final ManagedPGPPublicKey master = getMasterKey();
        if (master != null && master.isRevoked())
        {
            throw new CertificateManagementException("No valid PGP encryption key found: revoked");
        }

        final Iterator keys = getSubKeys().iterator();

        while (keys.hasNext())
        {
            final ManagedPGPPublicKey key = (ManagedPGPPublicKey)keys.next();
            if (logger.isDebugEnabled())
            {
                logger.debug("Getting PGP encryption key: encryption: " + key.getId());
            }
        
            if (!key.isEncryptionKey())
            {
                continue;
            }

            if (logger.isDebugEnabled())
            {
                logger.debug("Found PGP encryption key: " + key.getId());
            }

            if (key.isExpired())
            {
                logger.warn("Found expired PGP encryption key: " + key.getId());
                reason = "expired";
                continue;
            }

            if (!key.isRevoked())
            {
                encryptionKey = key;
                reason = null;
                break;
            }

            logger.warn("Found revoked PGP encryption key: " + key.getId());
            reason = "revoked";
        }

        // reason holds the verdict on the last encryption key rejected. It is "" if no encryption
        // key was seen at all, otherwise "expired" or "revoked".
        if (encryptionKey == null)
        {
            throw new CertificateManagementException("No valid PGP encryption key found: " +
                    reason);
        }

        return encryptionKey;
    }

    /**
     * Gets the creation date of the cert
     *
     * @return Gets the creation date of the cert
     */
    public Date getCreationTime()
    {
        return getMasterKey().getCreationTime();
    }

    /**
     * Gets the expiration date of the cert
     *
     * @return Gets the expiration date of the cert
     */
    public Date getExpiration()
    {
        return getMasterKey().getExpiration();
    }

    /**
     * Gets the key algorithm
     *
     * @return Gets the key algorithm
     */
    public String getKeyAlgorithm()
    {
        return getMasterKey().getAlgorithm();
    }

    /**
     * Gets key strength in bits of the cert
     *
     * @return Gets key strength in bits of the cert
     */
    public int getStrength()
    {
        return getMasterKey().getStrength();
    }

    /**
     * Gets hex encode fingerprint of the cert
     *
     * @return Gets hex encode fingerprint of the cert
     */
    public String getFingerprint()
    {
        return getMasterKey().getFingerprint();
    }

    /**
     * Gets a collection of sub keys.
     *
     * @return the collection of sub keys.
     */
    public Collection<ManagedPGPPublicKey> getSubKeys()
    {
        // The set is filled only on a call that finds it empty. It is built from the keyring
        // field, which must already be set, as initTransients does. getPublicKeys also returns the
        // master key, so the master key is in this set too.
        if (subKeys.size() < 1)
        {
            final Iterator i = keyring.getPublicKeys();
            while (i.hasNext())
            {
                subKeys.add(new ManagedPGPPublicKey(this, (PGPPublicKey)i.next()));
            }
        }
        return subKeys;
    }

    /**
     * Gets a collection of sub key signatures.
     *
     * @return the all signatures that are part of the cert.
     */
    public Collection<ManagedPGPSignature> getSignatures()
    {
        Collection<ManagedPGPSignature> keySigs;
        final List<ManagedPGPSignature> sigs = new ArrayList<ManagedPGPSignature>();

        // Reads the subKeys field directly, so the result is empty until getSubKeys or
        // initTransients has filled it.
        final Iterator<ManagedPGPPublicKey> i = subKeys.iterator();
        while (i.hasNext())
        {
            final ManagedPGPPublicKey key = i.next();
            keySigs = key.getSignatures();
            sigs.addAll(keySigs);
        }
        return sigs;
    }

    /**
     * Gets a collection of sub key Certifications.
     *
     * @return all certifications that are part of this cert.
     */
    public Collection<ManagedPGPSignature> getCertifications()
    {
        Collection<ManagedPGPSignature> keySigs;
        final List<ManagedPGPSignature> sigs = new ArrayList<ManagedPGPSignature>();

        // Like getSignatures, this reads the subKeys field directly and returns nothing until that
        // set has been filled.
        final Iterator<ManagedPGPPublicKey> i = subKeys.iterator();
        while (i.hasNext())
        {
            final ManagedPGPPublicKey key = i.next();
            keySigs = key.getSignatures();
            final Iterator<ManagedPGPSignature> j = keySigs.iterator();
            while (j.hasNext())
            {
                final ManagedPGPSignature sig = j.next();
                // certification signature types 16 to 19
                if ((sig.getSignature().getSignatureType() == 18)
                        || (sig.getSignature().getSignatureType() == 16) ||
                        (sig.getSignature().getSignatureType() == 19) ||
                        (sig.getSignature().getSignatureType() == 17))
                {
                    sigs.add(sig);
                }
            }
        }
        return sigs;
    }

    /**
     * Gets a specific key based on the long key id
     *
     * @param keyId the key Id
     * @return the public key, or null if one can't be returned.
     */
    public PGPPublicKey getKey(final long keyId)
    {
        // Any failure, including stored bytes that can't be parsed, gives null. So does a key id
        // that isn't in the ring.
        try
        {
            return getKeyring().getPublicKey(keyId);
        } catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Get the keyring for persistence.
     *
     * @return the keyring built from the encoded form.
     * @throws IOException if the keyring cannot be built.
     */
    protected PGPPublicKeyRing getKeyring() throws IOException
    {
        // Decoded lazily from the persisted bytes and cached. A later change to encoded, as in
        // updateEncoding, does not reset this cache.
        if (keyring == null)
        {
            keyring = new PGPPublicKeyRing(ManagedPGPCertificate.pcGetencoded(this));
        }
        return keyring;
    }

    /**
     * Retrieves the friendly name associated with this cert.
     *
     * @return the friendly name.
     */
    public String getFriendlyName()
    {
        return ManagedPGPCertificate.pcGetfriendlyName(this);
    }

    /**
     * Sets the friendly name associated with this cert.
     *
     * @param friendlyName the name to be assigned to this cert.
     */
    public void setFriendlyName(final String friendlyName)
    {
        ManagedPGPCertificate.pcSetfriendlyName(this, friendlyName);
    }

    /**
     * Write the public portion of this certificate to the provided output stream.
     *
     * @param out a stream.
     * @throws IOException if an I/O exception occurs
     */
    public void export(final OutputStream out) throws IOException
    {
        // Writes the persisted binary encoding as is, without armoring.
        out.write(getEncoded());
    }

    /**
     * Method used to print this public key.
     *
     * @return the extended event content for this public key
     */
    public ExtendedEventContent toExtendedEventContent()
    {
        final ExtendedEventContent result = new ExtendedEventContent("PGP Certificate");

        result.add(new ExtendedEventContent("Key ID", getKeyIdAsHexString()));
        result.add(new ExtendedEventContent("Name", getUserId()));

        result.add(new ExtendedEventContent("Type", getKeyAlgorithm()));
        result.add(new ExtendedEventContent("Strength", Integer.toString(getStrength())));
        // A null expiration is shown as "Never".
        result.add(new ExtendedEventContent("Expiration",
                ((getExpiration() == null) ? "Never" : getExpiration().toString())));

        result.add(new ExtendedEventContent("Fingerprint", getFingerprint()));

        return result;
    }

    /**
     * Store this cert in the DB. This may be called to update an existing certificate
     */
    public void store()
    {
        // Runs in its own transaction. JPA does not allow begin on a transaction that is already
        // active, so this must not be called inside one on the same entity manager.
        final EntityManager em = DataStoreUtil.getEntityManager(this);

        em.getTransaction().begin();
        em.persist(this);
        em.getTransaction().commit();
    }

    /**
     * Deletes this certificate from the persistence DB in its own transaction. Does nothing if
     * this certificate has no entity manager.
     */
    public void delete()
    {
        // Unlike store, a missing entity manager is tolerated, and then nothing is deleted.
        final EntityManager em = PersistenceUtil.getEntityManager(this);
        if (em == null)
        {
            return;
        }

        em.getTransaction().begin();
        em.remove(this);
        em.getTransaction().commit();
    }

    /**
     * The new bytes are set inside the transaction through pcSetencoded, so the change is tracked
     * and persisted. The cached keyring, master key and sub keys are not refreshed here.
     */
    protected void updateEncoding(final PGPPublicKeyRing ring)
            throws CertificateManagementException
    {
        try
        {
            final EntityManager em = DataStoreUtil.getEntityManager(this);

            em.getTransaction().begin();
            ManagedPGPCertificate.pcSetencoded(this, ring.getEncoded());
            em.persist(this);
            em.getTransaction().commit();
        } catch (IOException e)
        {
            final String msg = "Unable to update PGP key encoding for \"" + ManagedPGPCertificate.pcGetid(this);
            logger.error(msg, e);
            throw new CertificateManagementException(msg, e);
        }
    }

    /**
     * Stores the encoded ring first and then decodes that stored copy, so id and primaryUserId
     * come from exactly the bytes that get persisted. id is the master key id formatted through
     * PGPCertificateId, the same form getInstance queries by. Only the first user id of the master
     * key is kept. If there is none, primaryUserId stays null, and getUserId and getUserName then
     * see null.
     */
    protected void initialize(final PGPPublicKeyRing keyring)
            throws CertificateManagementException, IOException
    {
        try
        {
            ManagedPGPCertificate.pcSetencoded(ManagedPGPCertificate.this, keyring.getEncoded());
            final PGPPublicKeyRing decoded = new PGPPublicKeyRing(getEncoded());
            this.keyring = decoded;
            ManagedPGPCertificate.pcSetid(ManagedPGPCertificate.this, (PGPCertificateId.fromKeyId(decoded.getPublicKey()
                    .getKeyID())).toString());

            final Iterator iDs = decoded.getPublicKey().getUserIDs();
            if (iDs.hasNext())
            {
                ManagedPGPCertificate.pcSetprimaryUserId(ManagedPGPCertificate.this, (String)iDs.next());
            }
        } catch (IOException e)
        {
            final String msg = "Unable to create managed PGP key for \"" + ManagedPGPCertificate.pcGetid(this);
            logger.error(msg, e);
            throw new CertificateManagementException(msg, e);
        }
    }

    protected void initTransients() throws CertificateManagementException
    {
        // Rebuild the keyring from its encoded form, then decode the master key and sub keys.
        try
        {
            // The keyring field must be assigned before getSubKeys runs, because getSubKeys reads
            // the field directly rather than through getKeyring.
            keyring = new PGPPublicKeyRing(getEncoded());
            getMasterKey();
            getSubKeys();
        } catch (IOException e)
        {
            final String msg = "Unable to create managed PGP key for \"" + ManagedPGPCertificate.pcGetid(this);
            logger.error(msg, e);
            throw new CertificateManagementException(msg, e);
        }
    }

    
    // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
    //helper methods
    // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
    /**
     * Gets a reference to the entity manager.
     * @return the entity manager
     */
    private static EntityManager getEntityManager()
    {
        return Crossworks.getEntityManager();
    }

    // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
    // OpenJPA enhancement boiler plate.
    // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =

    @Override
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    /**
     * ClassNotFoundException becomes an unchecked error because this is called from static field
     * initializers, which cannot throw checked exceptions.
     */
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    protected void pcClearFields()
    {
        encoded = null;
        friendlyName = null;
        id = null;
        jpaId = ((long) 0);
        primaryUserId = null;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
            boolean clearFields)
    {
        // When clearFields is set, persistent fields are reset to null or 0 before the key field
        // is taken from oid.
        final ManagedPGPCertificate pc = new ManagedPGPCertificate();

        if (clearFields)
            pc.pcClearFields();
        pc.pcStateManager = sm;
        pc.pcCopyKeyFieldsFromObjectId(oid);
        return pc;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
        final ManagedPGPCertificate pc = new ManagedPGPCertificate();
        if (clear)
        {
            pc.pcClearFields();
        }
        pc.pcStateManager = sm;
        return pc;
    }

    /**
     * Must equal the length of pcFieldNames.
     */
    protected static int pcGetManagedFieldCount()
    {
        return 5;
    }

    @Override
    public void pcReplaceField(int index)
    {
        // Indexes below pcInheritedFieldCount would belong to a superclass, and there is none, so
        // they are rejected. Indexes past 4 fall through to the exception after the switch.
        final int field = index - pcInheritedFieldCount;
        if (field < 0)
            throw new IllegalArgumentException();
        switch (field)
        {
        case 0:
            encoded = (byte[]) pcStateManager.replaceObjectField(this, index);
            return;
        case 1:
            friendlyName = pcStateManager.replaceStringField(this, index);
            return;
        case 2:
            id = pcStateManager.replaceStringField(this, index);
            return;
        case 3:
            jpaId = (pcStateManager.replaceLongField(this, index));
            return;
        case 4:
            primaryUserId = pcStateManager.replaceStringField(this, index);
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcReplaceFields(int[] index)
    {
        for (int i = 0; i < index.length; i++)
        {
            pcReplaceField(index[i]);
        }
    }

    @Override
    public void pcProvideField(int index)
    {
        final int field = index - pcInheritedFieldCount;
        if (field < 0)
            throw new IllegalArgumentException();
        switch (field)
        {
        case 0:
            pcStateManager.providedObjectField(this, index, encoded);
            return;
        case 1:
            pcStateManager.providedStringField(this, index, friendlyName);
            return;
        case 2:
            pcStateManager.providedStringField(this, index, id);
            return;
        case 3:
            pcStateManager.providedLongField(this, index, jpaId);
            return;
        case 4:
            pcStateManager.providedStringField(this, index, primaryUserId);
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcProvideFields(int[] index)
    {
        for (int i = 0; i < index.length; i++)
        {
            pcProvideField(index[i]);
        }
    }

    protected void pcCopyField(ManagedPGPCertificate pc, int index)
    {
        final int field = index - pcInheritedFieldCount;
        if (field < 0)
            throw new IllegalArgumentException();
        switch (field)
        {
        case 0:
            encoded = pc.encoded;
            return;
        case 1:
            friendlyName = pc.friendlyName;
            return;
        case 2:
            id = pc.id;
            return;
        case 3:
            jpaId = pc.jpaId;
            return;
        case 4:
            primaryUserId = pc.primaryUserId;
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcCopyFields(Object obj, int[] index)
    {
        // Copying is allowed only between instances managed by the same state manager, else
        // IllegalArgumentException. If both have none, IllegalStateException is thrown.
        final ManagedPGPCertificate pc = (ManagedPGPCertificate)obj;
        if (pc.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if (pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < index.length; i++)
            pcCopyField(pc, index[i]);
    }

    @Override
    public Object pcGetGenericContext()
    {
        if (pcStateManager == null)
            return null;
        return pcStateManager.getGenericContext();
    }

    @Override
    public Object pcFetchObjectId()
    {
        if (pcStateManager == null)
            return null;
        return pcStateManager.fetchObjectId();
    }

    @Override
    public boolean pcIsDeleted()
    {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isDeleted();
    }

    @Override
    public boolean pcIsDirty()
    {
        if (pcStateManager == null)
            return false;
        final StateManager sm = pcStateManager;
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    @Override
    public boolean pcIsNew()
    {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isNew();
    }

    @Override
    public boolean pcIsPersistent()
    {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isPersistent();
    }

    @Override
    public boolean pcIsTransactional()
    {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isTransactional();
    }

    public boolean pcSerializing()
    {
        if (pcStateManager == null)
            return false;
        return pcStateManager.serializing();
    }

    @Override
    public void pcDirty(String field)
    {
        if (pcStateManager == null)
            return;
        pcStateManager.dirty(field);
    }

    @Override
    public StateManager pcGetStateManager()
    {
        return pcStateManager;
    }

    @Override
    public Object pcGetVersion()
    {
        if (pcStateManager == null)
            return null;
        return pcStateManager.getVersion();
    }

    @Override
    synchronized public void pcReplaceStateManager(StateManager sm)
            throws SecurityException
    {
        // An existing manager decides its own replacement. The method is synchronized so two
        // threads can't both install one.
        if (pcStateManager != null)
            pcStateManager = pcStateManager.replaceStateManager(sm);
        else
            pcStateManager = sm;
    }

    @Override
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid)
    {
        throw new InternalException();
    }

    @Override
    public void pcCopyKeyFieldsToObjectId(Object oid)
    {
        throw new InternalException();
    }

    @Override
    public void pcCopyKeyFieldsFromObjectId(
            FieldConsumer consumer, Object oid)
    {
        final LongId id = (LongId) oid;
        // 3 is the jpaId index in pcFieldNames.
        consumer.storeLongField(3 + pcInheritedFieldCount, id.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid)
    {
        jpaId = (((LongId) oid).getId());
    }

    @Override
    public Object pcNewObjectIdInstance(Object obj)
    {
        // Builds the identity from the string form of an id.
        return new LongId((managedPGPCertificateClass != null) ? managedPGPCertificateClass
                : (managedPGPCertificateClass = classForName("com.elronor.crossworks.pgp.ManagedPGPCertificate")), (String) obj);
    }

    public Object pcNewObjectIdInstance()
    {
        return new LongId(
                (managedPGPCertificateClass != null) ? managedPGPCertificateClass
                        : (managedPGPCertificateClass = classForName("com.elronor.crossworks.pgp.ManagedPGPCertificate")),
                this.jpaId);
    }

    /**
     * With no state manager, as for a new or detached object, the field is read directly.
     * Otherwise accessingField lets OpenJPA load the field before it is returned.
     */
    private static final byte[] pcGetencoded(final ManagedPGPCertificate managedPGPCertificate)
    {
        if (managedPGPCertificate.pcStateManager == null)
        {
            return managedPGPCertificate.encoded;
        }
        final int n = pcInheritedFieldCount + 0;
        managedPGPCertificate.pcStateManager.accessingField(n);
        return managedPGPCertificate.encoded;
    }

    /**
     * With a state manager, the new value is handed to settingObjectField instead of being
     * assigned here, which is how OpenJPA records the change. Assigning the field directly would
     * skip that, so the persistent fields are written only through these pcSet methods.
     */
    private static final void pcSetencoded(final ManagedPGPCertificate managedPGPCertificate, final byte[] encoded)
    {
        if (managedPGPCertificate.pcStateManager == null)
        {
            managedPGPCertificate.encoded = encoded;
            return;
        }
        managedPGPCertificate.pcStateManager.settingObjectField(managedPGPCertificate, pcInheritedFieldCount + 0, managedPGPCertificate.encoded, encoded,
                0);
    }

    private static final String pcGetfriendlyName(final ManagedPGPCertificate managedPGPCertificate)
    {
        if (managedPGPCertificate.pcStateManager == null)
        {
            return managedPGPCertificate.friendlyName;
        }
        final int n = pcInheritedFieldCount + 1;
        managedPGPCertificate.pcStateManager.accessingField(n);
        return managedPGPCertificate.friendlyName;
    }

    private static final void pcSetfriendlyName(final ManagedPGPCertificate managedPGPCertificate, final String friendlyName)
    {
        if (managedPGPCertificate.pcStateManager == null)
        {
            managedPGPCertificate.friendlyName = friendlyName;
            return;
        }
        managedPGPCertificate.pcStateManager.settingStringField(managedPGPCertificate, pcInheritedFieldCount + 1,
                managedPGPCertificate.friendlyName, friendlyName, 0);
    }

    private static final String pcGetid(final ManagedPGPCertificate managedPGPCertificate)
    {
        if (managedPGPCertificate.pcStateManager == null)
        {
            return managedPGPCertificate.id;
        }
        final int n = pcInheritedFieldCount + 2;
        managedPGPCertificate.pcStateManager.accessingField(n);
        return managedPGPCertificate.id;
    }

    private static final void pcSetid(final ManagedPGPCertificate managedPGPCertificate, final String id)
    {
        if (managedPGPCertificate.pcStateManager == null)
        {
            managedPGPCertificate.id = id;
            return;
        }
        managedPGPCertificate.pcStateManager.settingStringField(managedPGPCertificate, pcInheritedFieldCount + 2, managedPGPCertificate.id, id, 0);
    }

    private static final long pcGetjpaId(final ManagedPGPCertificate managedPGPCertificate)
    {
        if (managedPGPCertificate.pcStateManager == null)
        {
            return managedPGPCertificate.jpaId;
        }
        final int n = pcInheritedFieldCount + 3;
        managedPGPCertificate.pcStateManager.accessingField(n);
        return managedPGPCertificate.jpaId;
    }

    private static final void pcSetjpaId(final ManagedPGPCertificate managedPGPCertificate, final long jpaId)
    {
        if (managedPGPCertificate.pcStateManager == null)
        {
            managedPGPCertificate.jpaId = jpaId;
            return;
        }
        managedPGPCertificate.pcStateManager.settingLongField(managedPGPCertificate, pcInheritedFieldCount + 3, managedPGPCertificate.jpaId, jpaId,
                0);
    }

    private static final String pcGetprimaryUserId(final ManagedPGPCertificate managedPGPCertificate)
    {
        if (managedPGPCertificate.pcStateManager == null)
        {
            return managedPGPCertificate.primaryUserId;
        }
        final int n = pcInheritedFieldCount + 4;
        managedPGPCertificate.pcStateManager.accessingField(n);
        return managedPGPCertificate.primaryUserId;
    }

    private static final void pcSetprimaryUserId(final ManagedPGPCertificate managedPGPCertificate, final String primaryUserId)
    {
        if (managedPGPCertificate.pcStateManager == null)
        {
            managedPGPCertificate.primaryUserId = primaryUserId;
            return;
        }
        managedPGPCertificate.pcStateManager.settingStringField(managedPGPCertificate, pcInheritedFieldCount + 4, managedPGPCertificate.primaryUserId,
                primaryUserId, 0);
    }

    /**
     * Without a state manager, a non-zero jpaId counts as proof that the object was loaded and
     * then detached. Null means the state can't be determined, since pcisDetachedStateDefinitive
     * always returns false.
     */
    public Boolean pcIsDetached()
    {
        if (pcStateManager != null)
        {
            if (pcStateManager.isDetached())
            {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
        {
            return Boolean.TRUE;
        }
        if (jpaId != 0)
            return Boolean.TRUE;
        if (!pcisDetachedStateDefinitive())
            return null;
        return Boolean.FALSE;
    }

    private boolean pcisDetachedStateDefinitive()
    {
        return false;
    }

    @Override
    public Object pcGetDetachedState()
    {
        return pcDetachedState;
    }

    @Override
    public void pcSetDetachedState(Object state)
    {
        pcDetachedState = state;
    }
}
