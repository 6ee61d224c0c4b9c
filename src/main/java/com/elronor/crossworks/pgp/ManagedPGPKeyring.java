package com.elronor.crossworks.pgp;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.Crypto;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.InvalidPasswordException;
import com.elronor.crossworks.certmgmt.PSEId;
import com.elronor.crossworks.certmgmt.PersonalCertificateMissingException;
import com.elronor.crossworks.certmgmt.PersonalCertificateParameters;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.DataStoreUtil;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.util.PostTransactionAction;
import com.elronor.util.ClassDescriptor;
import com.elronor.util.file.FileUtil;
import com.elronor.util.io.IoUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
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
import org.bouncycastle.bcpg.BCPGInputStream;
import org.bouncycastle.bcpg.PacketTags;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.PGPUtil;

/** <p>Represents a PGP keyring in the key management system. Each instance
  * is backed by a secret keyring file on disk.</p>
  *
  * <p>A keystore is a encrypted file that stores public keys
  * or private keys and their associated certificates, secret and trusted.</p>
  *
  * <p>In Crossworks a Keyring may have a friendly name which may be customized at runtime.</p>
  *
  */
@Entity
@Table(name = "PGPKeyrings")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP_BOOLEAN_RETURN_NULL", justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class ManagedPGPKeyring extends Observable implements PersistenceCapable {
  private static final Logger logger = Logger.getLogger(ManagedPGPKeyring.class);
  public static final String KEYRING_CHANGED = "Keyring Changed";
  public static final String KEYRING_DELETED = "Keyring Deleted";
  /** Indicates that the friendly name of a Keyring has changed.*/
  public static final String DIRTY_FRIENDLY_NAME = "friendlyName";

  /** Error message indicating that a private key password is invalid */
  public static final String CHECKSUM_MISMATCH = "checksum mismatch at 0 of 20";

  @Id
  @Column(name="OID")
  @GeneratedValue
  private long jpaId;
  
  @Column(name = "id")
  private String id;
  
  @Column(name = "friendlyName")
  private String friendlyName;
  
  @OneToMany(cascade = { CascadeType.PERSIST,
      CascadeType.REMOVE }, fetch = FetchType.LAZY)
  @JoinTable(name = "PGPPersonalCerts", joinColumns = @JoinColumn(name = "keyringOID"), inverseJoinColumns = @JoinColumn(name = "certOID"))
  @ElementDependent(true)
  private Set<ManagedPGPCertificate> personalCerts;

  @OneToMany(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
  @JoinTable(name = "PGPTrustedCerts", joinColumns = @JoinColumn(name = "keyringOID"), inverseJoinColumns = @JoinColumn(name = "certOID"))
  private Set<ManagedPGPCertificate> trustedCerts;

  private static Hashtable<String, DataStoreIdentity<ManagedPGPKeyring>> keyringCache = new Hashtable<String, DataStoreIdentity<ManagedPGPKeyring>>();
  private static Hashtable<String, PGPSecretKeyRingCollection> keyrings = new Hashtable<String, PGPSecretKeyRingCollection>();  
  
  private transient String savedId;
  
  private transient String savedFriendlyName;  
  
  private transient SecureRandom rand;

  /** Gets an existing instance of Keyring specified by id. If an
    * instance of Keyring already exists it is returned. Otherwise
    * an exception is thrown.
    *
    * @param id Indicates the Keyring instance to be retrieved.
    *
    * @return An instance of type &qot;ManagedPGPKeyring&qot;.
    *
    * @throws CertificateManagementException if the specified
    *    Keyring does not exist, or if another error occurs.
    *
    * @throws IllegalArgumentException if the passed-in argument is null.
    *
    * @see #getInstances(PGPKeyringSelector) */
  public static ManagedPGPKeyring getInstance(PGPKeyringId id) throws CertificateManagementException {
    if (id == null) {
      throw new IllegalArgumentException("ManagedPGPKeyring.getInstance(null) is not allowed");
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Getting existing instance of Keyring with id " + id + " from database");
    }
    DataStoreIdentity<ManagedPGPKeyring> keyringId = keyringCache.get(id.toString());
    ManagedPGPKeyring keyring;
    if ((keyringId != null) &&
        ((keyring = keyringId.find(getEntityManager())) != null)) {
      return keyring;
    }
    PGPKeyringSelector selector = new PGPKeyringSelector();
    selector.setId(id);
    Collection keyrings = getInstances(selector);
    if (keyrings.isEmpty()) {
      String error = "Keyring with id " + id + " does not exist";
      logger.debug(error);
      throw new CertificateManagementException(error);
    }
    keyring = (ManagedPGPKeyring) keyrings.iterator().next();
    if (keyring != null) {
      keyringCache.put(id.toString(), DataStoreIdentity.getDataStoreIdentity(keyring));
    }
    return (ManagedPGPKeyring) keyrings.iterator().next();
  }

  /** Creates a new instance of ManagedPGPKeyring specified by a friendly name.
    *
    * @param friendlyName The friendly name of the newly-created Keyring.
    *
    * @return An instance of type &qot;ManagedPGPKeyring&qot;.
    *
    * @see #getInstance(PGPKeyringId)
    * @see #getInstances(PGPKeyringSelector) 
    * @see #getInstanceNamed(String) */
  public static ManagedPGPKeyring getInstance(String friendlyName) {
    if (logger.isDebugEnabled()) {
      logger.debug("Creating new instance of Keyring with friendly name " + friendlyName);
    }
    ManagedPGPKeyring keyring = new ManagedPGPKeyring(friendlyName);
    keyring.store();
    return keyring;
  }

  /** Gets all existing instances of Keyring meeting the
    *  criteria of the selector.
    *
    * @param selector Contains the selection criteria to be used to determine
    *  which Keyrings to retrieve. If null, all existing Keyrings are retrieved.
    *
    * @return A &qot;java.util.Collection&qot; of &qot;ManagedPGPKeyring&qot; items, which
    *  may be empty, but will not be null.
    *
    * @throws CertificateManagementException if a database error occurs.
    *
    * @see #getAll()
    * @see #getInstance(PGPKeyringId)
    * @see #getInstanceNamed(String) */
  public static Collection getInstances(PGPKeyringSelector selector)
      throws CertificateManagementException {
    if (selector == null) {
      selector = new PGPKeyringSelector();
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Getting existing instance of Keyring using selector " + selector);
    }
    return retrieveManagedPGPKeyrings(selector);
  }

  /** Gets an existing instance of Keyring specified by
    * friendly name.
    *
    * @param name Indicates the friendly name of the
    *  Keyring instance to be retrieved.
    *
    * @return An instance of type &qot;ManagedPGPKeyring&qot;,
    *  or null if none has the specified friendly name.
    *
    * @throws CertificateManagementException if more than one Keyring has the specified
    *  friendly name.
    *
    * @see #getInstance(String name)
    * @see #getInstances(PGPKeyringSelector) 
    * @see #getInstance(PGPKeyringId)
    * @see #getAll() */
  public static ManagedPGPKeyring getInstanceNamed(String name) throws CertificateManagementException {
    if (logger.isDebugEnabled()) {
      logger.debug("Getting existing instance of Keyring named " + name);
    }
    PGPKeyringSelector selector = new PGPKeyringSelector();
    selector.setFriendlyName(name);
    Collection keyrings = getInstances(selector);
    if (keyrings.size() > 1) {
      String error = "No single keyring found with friendly name \"" + name + "\", found " + keyrings.size() + " keyrings";
      logger.error(error);
      throw new CertificateManagementException(error);
    }
    return keyrings.isEmpty() ? null : (ManagedPGPKeyring) keyrings.iterator().next();
  }

  /** Persistence constructor; applications should call {@link #getInstance}. */
  protected ManagedPGPKeyring() {
    registerObservers();
    trustedCerts = new HashSet<ManagedPGPCertificate>();
    personalCerts = new HashSet<ManagedPGPCertificate>();    
  }

  /** Constructor */
  private ManagedPGPKeyring(String friendlyName) {
    this(friendlyName, new PGPKeyringId());
  }

  /** Creates a new instance of ManagedPGPKeyring, specified by a friendly name and a unique ID.
    *
    * @param friendlyName The friendly name of the newly-created ManagedPGPKeyring.
    *
    * @see #getInstance(PGPKeyringId)
    * @see #getInstances(PGPKeyringSelector) 
    * @see #getInstanceNamed(String) */
  protected ManagedPGPKeyring(String friendlyName, PGPKeyringId id) {
    this();
    setId(id);
    this.friendlyName = friendlyName;
    if (logger.isDebugEnabled()) {
      logger.debug("Created Keyring " + this.id + " with friendly name " + friendlyName);
    }
  }
    
  /**
   * @return The jpaId of this Keyring.
   */
  public long getJpaId() {
    return pcGetjpaId(this);
  }

  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj instanceof ManagedPGPKeyring) {
      ManagedPGPKeyring keyring = (ManagedPGPKeyring) obj;
      if (getId().equals(keyring.getId())) {
        return true;
      }
      else return false;
    }
    else return false;
  }

  public int hashCode() {
    int result;
    result = (pcGetid(this) != null ? pcGetid(this).hashCode() : 0);
    return result;
  }

  /** Deletes the Keyring with the specified PGPKeyringId.
    *
    * @throws CertificateManagementException if an error occurs.
    *
    * @throws IllegalArgumentException if the passed in argument is null.
    *
    * @see #delete() */
  public static void delete(PGPKeyringId id) throws CertificateManagementException {
    if (id == null) {
      throw new IllegalArgumentException("Keyring.delete(null) is not allowed");
    }
    getInstance(id).delete();
  }

  /** Get all existing instances of a keyring. */
  public static Collection getAll() throws CertificateManagementException {
    return getInstances(null);
  }

  /** Sets the friendly name of a Keyring object.
    *
    * @param name The friendly name.
    *
    * @throws CertificateManagementException if a database error occurs. */
  public void setFriendlyName(String name) throws CertificateManagementException {
    if (logger.isDebugEnabled()) {
      logger.debug("Setting friendly name of Keyring " + pcGetid(this) + " to " + name);
    }
    pcSetfriendlyName(this, name);
  }

  /** Gets the friendly name of a Keyring object.
    *
    * @return The friendly name. */
  public String getFriendlyName() {
    return savedFriendlyName != null ? savedFriendlyName : pcGetfriendlyName(this);
  }

  /** <p>Creates a new personal PGP certificate in the Keyring.</p>
    *
    * @param params An instance of the class &qot;SelfIssuedPGPCertificateParameters&qot;
    *  that defines the parameters for the certificate to be created.
    *
    * @return A new PersonalPGPCertificate object containing the information
    *  passed into this method.
    *
    * @throws CertificateManagementException if a certificate-management
    *  error occurs.
    *
    * @throws IllegalArgumentException if the &qot;params&qot; argument is not an
    *  instance of &qot;SelfIssuedPGPCertificateParameters&qot;.
    *
    * @see SelfIssuedPGPCertificateParameters */
  public PersonalPGPCertificate createPersonalCertificate(PersonalCertificateParameters params) throws CertificateManagementException {
    if (!(params instanceof SelfIssuedPGPCertificateParameters)) {
      throw new IllegalArgumentException("Expected " +
        "SelfIssuedPGPCertificateParameters instead of " +
        params.getClass().getName());
    }
    PersonalPGPCertificate personalPGPCertificate = null;
    PGPKeyRingGenerator certGenerator = generatePGPCertificate((SelfIssuedPGPCertificateParameters) params);
    PGPSecretKeyRing newSecretCert = certGenerator.generateSecretKeyRing();
    PGPPublicKeyRing newPubCert = certGenerator.generatePublicKeyRing();
    lock();
    try {
      if (logger.isDebugEnabled()) {
        logger.debug("Creating personal certificate in Keyring " + pcGetid(this));
      }
      personalPGPCertificate = manageKey(newSecretCert, newPubCert);
      notifyChanged();
    } finally {
      unlock();
    }
    return personalPGPCertificate;
  }

  /** Imports a secret key ring file into the keyring.
    * Certificates along with the secret key will be populated/stored safely into the keyring.
    *
    * @param secretKeyringStream The secretKeyring stream.
    * @param password the password of encrypted private keys within the secret key ring.
    * @return A PersonalPGPCertificate instance
    *
    * @throws CertificateManagementException in the event of key incompatibility.
    * @throws IllegalArgumentException if the passed-in argument is null.
    */
  public PersonalPGPCertificate importPersonalCertificate(InputStream secretKeyringStream, String password)
      throws CertificateManagementException {
    if (secretKeyringStream == null) {
      throw new IllegalArgumentException("Cannot import PGP secret key from null secret key stream");
    }
    if (password == null) {
      throw new IllegalArgumentException("Cannot import PGP secret key with a null password");
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Importing PGP secret key ring from a stream to keyring " + pcGetid(this));
    }
    lock();
    PersonalPGPCertificate personalPGPCertificate;
    try {
      // read the secret key ring from the stream
      PGPSecretKeyRing secretKeyRing = new PGPSecretKeyRing(secretKeyringStream);

      // set the password of the Private key to keyring password.
      PGPSecretKeyRing newPasswdKeyring =
        PGPSecretKeyRing.copyWithNewPassword(secretKeyRing, 
                                             password.toCharArray(), 
                                             getPassword().toCharArray(), 
                                             getKeyEncryptionAlg(), 
                                             getRandom(), 
                                             "BC");

      PGPPublicKeyRing publicKeyRing = createPublicKeyring(newPasswdKeyring);
      personalPGPCertificate = manageKey(newPasswdKeyring, publicKeyRing);
      notifyChanged();

    } catch (Exception e) {
      if (CHECKSUM_MISMATCH.equalsIgnoreCase(e.getMessage())) {
        throw new InvalidPasswordException("Invalid password", e);
      }
      throw new CertificateManagementException("Error importing personal certificate to keyring " + pcGetid(this), e);
    } finally {
      unlock();
    }
    return personalPGPCertificate;
  }

  /** Given a secret keyring, creates a corresponding public key ring.  In other words, if secretKeyring contains
   * two private keys, K1 and K2, then the returned PGPPublicKeyRing will contain Public1 and Public2           
   * @throws IOException
   * @param secretKeyring the secret keyring to create a public key ring from
   * @return the public key ring holding the public keys of the secret keyring
   */
  private PGPPublicKeyRing createPublicKeyring(PGPSecretKeyRing secretKeyring) throws IOException {
    // Extract public key ring 
    java.util.Iterator it = secretKeyring.getSecretKeys();
    if (!it.hasNext()) {
      throw new IllegalArgumentException("Cannot import an empty secret keyring");
    }
    
    PGPSecretKey secretKey = (PGPSecretKey) it.next();
    PGPPublicKey pubKey = secretKey.getPublicKey();
    
    PGPPublicKeyRing publicKeyring = new PGPPublicKeyRing(pubKey.getEncoded());
    
    while(it.hasNext()) {
      secretKey = (PGPSecretKey) it.next();
      pubKey = secretKey.getPublicKey();
      publicKeyring = PGPPublicKeyRing.insertPublicKey(publicKeyring, pubKey);
    }
    return publicKeyring;
    
  }

  /** Imports multiple public and secret keyrings from the given input stream
    * Certificates along with the secret/public keyrings will be populated/stored safely into the keyring.
    *
    * @param inputStream The secretKeyring stream.
    * @param password the password of encrypted private keys within the secret key ring.
    * @return A Collection of PersonalPGPCertificate instance
    *
    * @throws CertificateManagementException in the event of key incompatibility.
    * @throws IllegalArgumentException if the passed-in argument is null.
    */
  public Collection<PersonalPGPCertificate> importPersonalCertificates(InputStream inputStream, String password)
      throws CertificateManagementException {
    try {
      Collection<PersonalPGPCertificate> certs = new ArrayList<PersonalPGPCertificate>();
      BCPGInputStream pgpIn = new BCPGInputStream(PGPUtil.getDecoderStream(inputStream));
      int packet;
      while ((packet = pgpIn.nextPacketTag()) != -1) {
        if (packet == PacketTags.SECRET_KEY) {
          PersonalPGPCertificate pcert = importPersonalCertificate(pgpIn, password);
          certs.add(pcert);
        } else if (packet == PacketTags.PUBLIC_KEY) {
          PersonalPGPCertificate pcert = replacePersonalPGPCertificate(pgpIn);
          certs.add(pcert);
        } else {
          pgpIn.readPacket();
        }
      }
      return certs;
    } catch (IOException e) {
      throw new CertificateManagementException("Error importing keys " + pcGetid(this), e);
    }
  }

  private PersonalPGPCertificate replacePersonalPGPCertificate(InputStream pgpIn) throws IOException, CertificateManagementException {
    EntityManager manager = DataStoreUtil.getEntityManager(this);
    boolean committed = false;
    manager.getTransaction().begin();
    try {

    PGPPublicKeyRing publicKeyring = new PGPPublicKeyRing(pgpIn);
    PGPPublicKey publicKey = publicKeyring.getPublicKey();

    PGPCertificateId certId = PGPCertificateId.fromKeyId(publicKey.getKeyID());
    PersonalPGPCertificate pcert = PersonalPGPCertificate.getInstance(certId);
    if (pcert == null) {
      throw new PersonalCertificateMissingException("Error importing PGP certificate for personal certificate: " + pcGetid(this));
    }
    String savedName = pcert.getManagedCertificate().getFriendlyName();
    pcert.getManagedCertificate().delete();
    ManagedPGPCertificate cert = addCertificate(publicKeyring.getEncoded());
    cert.setFriendlyName(savedName);
    pcert.setManagedCert(cert);
    manager.getTransaction().commit();
    committed = true;
    if (logger.isDebugEnabled()) {
      logger.debug("Loaded public key: " + cert.getKeyIdAsHexString());
    }
    pcert = PersonalPGPCertificate.getInstance(certId);
    return pcert;
    } finally {
      if (!committed && manager.getTransaction().isActive()) {
        manager.getTransaction().rollback();
      }
    }
  }

  /** Imports multiple public and secret keyrings from the given input stream
    * Certificates along with the secret/public keyrings will be populated/stored safely into the keyring.
    *
    * @param secretKeyingIn The secretKeyring stream.
    * @param password the password of encrypted private keys within the secret key ring.
    * @return A Collection of PersonalPGPCertificate instance
    *
    * @throws CertificateManagementException in the event of key incompatibility.
    * @throws IllegalArgumentException if the passed-in argument is null.
    */
  public Collection<PersonalPGPCertificate> importSecretKeyring(InputStream secretKeyingIn, String password)
      throws CertificateManagementException {
  
    if (secretKeyingIn == null) {
      throw new IllegalArgumentException("Cannot import PGP secret key from null secret key stream");
    }
    if (password == null) {
      throw new IllegalArgumentException("Cannot import PGP secret key with a null password");
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Importing PGP secret key ring from a stream to keyring " + pcGetid(this));
    }
    Collection<PersonalPGPCertificate> certs = new ArrayList<PersonalPGPCertificate>();
    PGPSecretKeyRingCollection secretKeyRingCollection;
    try {
      secretKeyRingCollection = new PGPSecretKeyRingCollection(secretKeyingIn);
    } catch (Exception e) {
      throw new CertificateManagementException("Error importing to keys " + pcGetid(this), e);
    }
    lock();
    try {
      // iterate through each KeyRing in the keyring collection
      java.util.Iterator i = secretKeyRingCollection.getKeyRings();
      while(i.hasNext()) {
        PGPSecretKeyRing newPasswdKeyring =
            PGPSecretKeyRing.copyWithNewPassword((PGPSecretKeyRing) i.next(),
                                                 password.toCharArray(), 
                                                 getPassword().toCharArray(), 
                                                 getKeyEncryptionAlg(), 
                                                 getRandom(), 
                                                 "BC");

        PGPPublicKeyRing publicKeyRing = createPublicKeyring(newPasswdKeyring);                                         
        PersonalPGPCertificate personalPGPCertificate = manageKey(newPasswdKeyring, publicKeyRing);
        certs.add(personalPGPCertificate);
      }
      notifyChanged();
    } catch (Exception e) {
      throw new CertificateManagementException("Error importing to keyring " + pcGetid(this), e);
    } finally {
      unlock();
    }
    return certs;
  }

  /**
   * @param pgpSecretKeyring the secret key ring to store in this keyring
   * @param pgpPublicKeyring the matching public key ring
   * @throws com.elronor.crossworks.certmgmt.CertificateManagementException
   */
  protected PersonalPGPCertificate manageKey(PGPSecretKeyRing pgpSecretKeyring, PGPPublicKeyRing pgpPublicKeyring)
                                                                            throws CertificateManagementException {
    if (pgpSecretKeyring == null) { throw new IllegalArgumentException("Cannot manage a null PGP secret key"); }    

    PGPSecretKeyRingCollection keyring = getKeyring();

    ManagedPGPCertificate managedCert;
    try {
      managedCert = addCertificate(pgpPublicKeyring);
    } catch (Exception e) {
      String error = "Unable to manage PGP certificate for private key in keyring " + pcGetid(this);
      logger.error(error, e);
      throw new CertificateManagementException(error, e);
    }

    boolean newPersonalCert = false;
    PersonalPGPCertificate personalCert = getPersonalCertificate(managedCert.getId());
    if (personalCert == null) {
      personalCert = new PersonalPGPCertificate(managedCert, this);
      personalCert.store();
      newPersonalCert = true;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Managing personal certificate " + ManagedPGPPublicKey.getId(managedCert.getKeyId()) + " in keyring " + pcGetid(this));
    }    
    try {
      PGPSecretKeyRingCollection newKeyring;
      if (keyring == null) {
        newKeyring = new PGPSecretKeyRingCollection(pgpSecretKeyring.getEncoded());        
      }
      else {
        // See if there's a secret key ring for this keyId
        if (keyring.getSecretKeyRing(managedCert.getKeyId()) != null) {
          if (logger.isDebugEnabled()) {
            logger.debug("Replacing secret keyring: " + ManagedPGPPublicKey.getId(managedCert.getKeyId()));
          }          
          keyring = PGPSecretKeyRingCollection.removeSecretKeyRing(keyring, pgpSecretKeyring);
        }
        newKeyring = PGPSecretKeyRingCollection.addSecretKeyRing(keyring, pgpSecretKeyring);
      }
      putCachedKeyring(getId().toString(), newKeyring);
      storeKeyring();
    } catch (Exception e) {
      if (newPersonalCert) {
        personalCert.delete();
      }
      String error = "Unable to manage personal certificate " + ManagedPGPPublicKey.getId(managedCert.getKeyId()) + " in keyring " + pcGetid(this);
      logger.error(error, e);
      throw new CertificateManagementException(error, e);
    }
    ExtendedEventContent eec = getExtendedEventContent(managedCert);
    Event.publish(EventType.Administration_Configuration_PgpCertManagement_PersonalCertAdded, eec);
    return personalCert;
  }

  /** Adds an encoded PGP public key certificate to the PGPKeyring
    *
    * @param encoded The public key certificate.
    *
    * @return  Returns the newly added certificate
    *
    * @throws CertificateManagementException if the encoded key or an update to the existing key cannot be
    *                                        processed or stored.
    *
    * @see #addCertificate(PGPPublicKeyRing)
    * @see #addCertificate(InputStream) */
  public static ManagedPGPCertificate addCertificate(byte[] encoded) throws CertificateManagementException {
    return addCertificate(new ByteArrayInputStream(encoded));
  }

  /** Adds an public key certificate to the keyring.
    *
    * @param stream The input stream containing a public key certificate.
    *
    * @return  Returns the newly added certificate
    *
    * @throws CertificateManagementException if the encoded key or an update to the existing key cannot be
    * processed or stored.
    *
    * @see #addCertificate(byte[])
    * @see #addCertificate(PGPPublicKeyRing) */
  public static ManagedPGPCertificate addCertificate(InputStream stream) throws CertificateManagementException {    
    ManagedPGPCertificate managedCert = new ManagedPGPCertificate(stream);
    ManagedPGPCertificate dupCert = ManagedPGPCertificate.getInstance( managedCert.getKeyId() );
    try {
      if (dupCert == null) {
        managedCert.store();
      } else if (!Arrays.equals(managedCert.getEncoded(), dupCert.getEncoded())) {
        // if new pubkey ring is different than existing, replace it.
        dupCert.updateEncoding(managedCert.getKeyring());
      }
    } catch (IOException e) {
      String error = "Unable to update existing public key with ID " +
          PGPCertificateId.fromKeyId(dupCert.getKeyId());
      logger.error(error, e);
      throw new CertificateManagementException(error, e);
    }
    return dupCert != null ? dupCert : managedCert;
  }

  /** Stores the given public key ring in the trust store, replacing any pre-existing public key.
    *
    * @param key The public key ring.
    *
    * @return Returns the newly added or updated certificate
    * @throws CertificateManagementException if the certificate cannot be looked up or stored
    * @see #addCertificate(byte[])
    * @see #addCertificate(InputStream) */
  protected ManagedPGPCertificate addCertificate(PGPPublicKeyRing key) throws CertificateManagementException {
    ManagedPGPCertificate managedCert = ManagedPGPCertificate.getInstance(key.getPublicKey().getKeyID());
    try {
      if (managedCert == null) {
        managedCert = new ManagedPGPCertificate(key);
        managedCert.store();
      } else if (!Arrays.equals(managedCert.getEncoded(), key.getEncoded())) {       
        // if new pubkey ring is different than existing, replace it.
        managedCert.updateEncoding(key);  
      }
    } catch (IOException e) {
      String error = "Unable to update personal certificate " + ManagedPGPPublicKey.getId(managedCert.getKeyId()) + " in keyring " + pcGetid(this);
      logger.error(error, e);
      throw new CertificateManagementException(error, e);
    }
    return managedCert;
  }
  
  /** Imports a public key ring file into the keystore.
    * Certificates in the keyring file will be populated/stored safely into the keyring.
    *
    * @param stream A public key ring stream.
    * @return List of ManagedPGPCertificate instances
    *
    * @throws CertificateManagementException in the event of key incompatibility.
    * @throws IllegalArgumentException if the passed-in argument is null.
    */
  public List<ManagedPGPCertificate> importPublicKeyring(InputStream stream) throws CertificateManagementException {
    if (stream == null) {
      throw new IllegalArgumentException("Cannot import PGP key from null stream");
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Importing PGP public key ring from a stream");
    }
    List<ManagedPGPCertificate> newCerts = new ArrayList<ManagedPGPCertificate>();

    try {
      EntityManager manager = PersistenceUtil.getEntityManager(this);
      if (manager != null) {
        PGPPublicKeyRingCollection importKeyring = new PGPPublicKeyRingCollection(stream);

        java.util.Iterator i = importKeyring.getKeyRings();
        int count = 0;
        while(i.hasNext()) {
          PGPPublicKeyRing ring = (PGPPublicKeyRing) i.next();

          ManagedPGPCertificate cert = new ManagedPGPCertificate(ring);
          cert.store();
          newCerts.add(cert);
          count++;
          if (logger.isDebugEnabled()) {
            logger.debug("Loaded pgp cert: " + cert);
          }    
        }
        if (logger.isDebugEnabled()) {
          logger.debug("Loaded " + count + " public keys.");
        }
      }
      return newCerts;
    } catch (Exception e) {
      throw new CertificateManagementException("Error in importing public key(s) to keyring " + pcGetid(this), e);
    }
  }

  /** Adds a certificate to the collection of trusted entries
    * and notifies the observers.
    *
    * @param cert The ManagedPGPCertificate to trust.
    *
    * @throws CertificateManagementException if an error occurs. */
  public void addTrustedCertificate(ManagedPGPCertificate cert) throws CertificateManagementException {
    EntityManager manager = getEntityManager();
    manager.getTransaction().begin();
    pcGettrustedCerts(this).add(cert);
    manager.getTransaction().commit();
    notifyChanged();
  }

  /** Removes a ManagedPGPCertificate from the collection of trusted
    * certificates associated with the Keyring.
    *
    * @param cert The ManagedPGPCertificate to remove.
    *
    * @throws IllegalArgumentException if the passed-in argument is null.
    *
    * @throws CertificateManagementException if an error occurs.
    */
  public void deleteTrustedCertificate(ManagedPGPCertificate cert) throws CertificateManagementException {

    if (cert == null) {
      throw new IllegalArgumentException("Can't untrust a (null) PGP public key");
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Deleting trusted certificate " + ManagedPGPPublicKey.getId(cert.getKeyId()) + " from keyring " + pcGetid(this));
    }
    EntityManager manager = getEntityManager();
    manager.getTransaction().begin();
    pcGettrustedCerts(this).remove(cert);
    manager.getTransaction().commit();
    notifyChanged();
  }

  /** Gets all the trusted certificates associated with this Keyring
    *
    * @return A collection of ManagedPGPCertificate objects.
    */
  public Collection<ManagedPGPCertificate> getTrustedCertificates() {
    return pcGettrustedCerts(this);
  }

  /** Retrieves the specified PersonalPGPCertificate.
    *
    * @param certId The identifier of the PersonalPGPCertificate.
    *
    * @return An instance of type "PersonalPGPCertificate" or
    *  null if none is managed for the certID.
    *
    * @throws CertificateManagementException if a database error occurs.
    *
    * @throws IllegalArgumentException if the passed-in argument is null.
    */
  public PersonalPGPCertificate getPersonalCertificate(PGPCertificateId certId)
      throws CertificateManagementException {
    return PersonalPGPCertificate.getInstance(certId, getId());
  }
  
  /**
   * @return A collection of all personal certificates of the Keyring.
   * @see #importPersonalCertificate
   */
  public Collection getPersonalCertificates() {
    EntityManager manager = getEntityManager();
    LegacyQuery query = PersistenceUtil.createLegacyQuery(manager, PersonalPGPCertificate.class);
    query.appendEQ("keyring", this);
    return query.execute();
  }

  /** Checks for existence of a private key with the given keyId.
    *
    * @param keyId The keyId .
    *
    * @return true if the private key exists for the keyId, false otherwise
    */
  public boolean containsPrivateKey(long keyId) {
    try {
      PGPSecretKey key = getSecretKey(keyId);
      return (key != null) & true;
    } catch (Exception e) {
      logger.error("Error in keyring " + pcGetid(this) + " getting private key for " + pcGetid(this), e);
    }
    return false;
  }

  /** Gets the private key associated with the PersonalPGPCertificate specified by certId.
    *
    * @param certId The identifier of the PersonalPGPCertificate certificate.
    *
    * @return The private key associated with this certificate.
    *
    * @throws CertificateManagementException if no private key exists or an error occurs.
    * @see #getSecretKey
    */
  public PGPPrivateKey getPrivateKey(PGPCertificateId certId) throws CertificateManagementException {
    try {
      PGPSecretKey key = getSecretKey(certId);
      if (key == null) {
        throw new CertificateManagementException("No private key for id " + certId + " in Keyring " + pcGetid(this));
      }
      else return key.extractPrivateKey(getPassword().toCharArray(), "BC");
    } catch (Exception e) {
      throw new CertificateManagementException("Error in keyring " + pcGetid(this) + " getting private key for " + pcGetid(this), e);
    }
  }

  public PGPSecretKey getSecretKey(PGPCertificateId certId) throws CertificateManagementException {
    PGPSecretKey key = null;
    try {
      ManagedPGPCertificate cert = ManagedPGPCertificate.getInstance(certId);
      if (cert != null) {
        PGPSecretKeyRingCollection keyring = getKeyring();
        if (keyring != null) {
          key = keyring.getSecretKey(cert.getKeyId());
        }
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Getting PGP secretkey from keyring: " + certId);
      }
    } catch (PGPException e) {
      logger.error("Error getting PGP secret key: " + e);
      throw new CertificateManagementException("Error getting PGP key from keyring " + pcGetid(this), e);
    }
    return key;
  }

  /** Returns the personal certificate that contains the signing subkey identified by subKeyId.
   *
   * @param subKeyId The key id of the signing subkey.
   *
   * @throws CertificateManagementException
   */
  public ManagedPGPCertificate getPersonalCertificateContaining(long subKeyId) throws CertificateManagementException {
    ManagedPGPCertificate certificate = null;
    try {
      PGPSecretKeyRingCollection keyring = getKeyring();
      if (keyring != null) {
        PGPSecretKeyRing cert = keyring.getSecretKeyRing(subKeyId);
        if (cert != null) {
          PGPPublicKey key = cert.getPublicKey();
          certificate = ManagedPGPCertificate.getInstance(key.getKeyID());
          if (logger.isDebugEnabled()) {
            logger.debug("Getting PGP master key " + ManagedPGPPublicKey.getId(key.getKeyID()) + " associated with " + ManagedPGPPublicKey.getId(subKeyId));
          }
        }
      }
    } catch (PGPException e) {
      logger.error("Error getting PGP personal certificate: " + e);
      throw new CertificateManagementException("Error getting PGP personal certificate from keyring " + pcGetid(this), e);
    }
    return certificate;
  }

  public PGPSecretKey getSecretKey(long keyId) throws CertificateManagementException {
    PGPSecretKey key = null;
    try {
      PGPSecretKeyRingCollection keyring = getKeyring();
      if (keyring != null) {
        key = keyring.getSecretKey(keyId);
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Getting PGP secretkey from keyring: " + ManagedPGPPublicKey.getId(keyId));
      }
    } catch (PGPException e) {
      logger.error("Error getting PGP secret key: " + e);
      throw new CertificateManagementException("Error getting PGP key from keyring " + pcGetid(this), e);
    }
    return key;
  }

  public PGPPrivateKey getPrivateKey(long keyId) throws CertificateManagementException {
    try {
      PGPSecretKey key = getSecretKey(keyId);
      if (key == null) {
        throw new CertificateManagementException("No private key for id " + ManagedPGPPublicKey.getId(keyId) + " in Keyring " + pcGetid(this));
      }
      else return key.extractPrivateKey(getPassword().toCharArray(), "BC");
    } catch (Exception e) {
      throw new CertificateManagementException("Error in keyring " + pcGetid(this) + " getting private key for " + pcGetid(this), e);
    }
  }

  /** Deletes a PersonalPGPCertificate from the Keyring.
    *
    * @param certId An identifier for the certificate.
    *
    * @throws IllegalArgumentException if the keyring does not exist
    *  or if no certificate exists for the certId.
    *
    * @throws CertificateManagementException if an error occurs.
    */
  public void deletePersonalCertificate(PGPCertificateId certId) throws CertificateManagementException {
    if (logger.isDebugEnabled()) {
      logger.debug("Deleting personal certificate " + pcGetid(this) + " from PSE " + pcGetid(this));
    }
    lock();
    try {
      if (getKeyring() == null) {
        throw new IllegalArgumentException("No keyring with id " + getId() + " exists with personal certificate " + certId);
      }
      ManagedPGPCertificate managedCert = ManagedPGPCertificate.getInstance(certId);
      if (managedCert == null) {
        throw new IllegalArgumentException("Personal certificate for key id: " + certId);
      }
      // Look up the secret key ring of the personal certificate
      PGPSecretKeyRing personalCertRing = getKeyring().getSecretKeyRing(managedCert.getKeyId());
      if (personalCertRing == null) {
        throw new CertificateManagementException("Personal certificate " + pcGetid(this) + " doesn't exist in keyring " + pcGetid(this));
      }
      PGPSecretKeyRingCollection newKeyring = PGPSecretKeyRingCollection.removeSecretKeyRing(getKeyring(), personalCertRing);
      putCachedKeyring(getId().toString(), newKeyring);
      storeKeyring();
      PersonalPGPCertificate.getInstance(certId, getId()).delete();
      Event.publish(EventType.Administration_Configuration_PgpCertManagement_PersonalCertDeleted, getExtendedEventContent(managedCert));
      notifyChanged();
    }
    catch (PGPException e) {
      String error = "Key store error deleting personal certificate " + pcGetid(this) + " from PSE " + pcGetid(this);
      logger.error(error, e);
      throw new CertificateManagementException(error, e);
    } finally {
        unlock();
    }
  }

  /**
   * Get a list of all the master secret keys, one for each secret key ring in this keyring.
   * @return A collection of PGPSecretKeys.
   */
  public Collection<PGPSecretKey> getMasterSecretKeys()
      throws CertificateManagementException {

    ArrayList<PGPSecretKey> list = new ArrayList<PGPSecretKey>();
    PGPSecretKeyRingCollection keyring = getKeyring();
    if (keyring != null) {
      java.util.Iterator i = keyring.getKeyRings();
      while (i.hasNext()) {
        PGPSecretKeyRing r = (PGPSecretKeyRing) i.next();
        list.add(r.getSecretKey());
      }
    }
    return list;
  }

  /**
   * Get a list of all the public (signing) keys the keyring
   */
  public Collection<PGPPublicKey> getMasterPublicKeys() throws CertificateManagementException {

    ArrayList<PGPPublicKey> list = new ArrayList<PGPPublicKey>();
    PGPSecretKeyRingCollection keyring = getKeyring();
    if (keyring != null) {
      java.util.Iterator i = keyring.getKeyRings();
      while (i.hasNext()) {
        PGPSecretKeyRing r = (PGPSecretKeyRing) i.next();
        list.add(r.getPublicKey());
      }
    }
    return list;
  }

  /** Gets the identifier associated with this Keyring.
    * The identifier is the key to Keyring persistence.
    *
    * @return The identifier.
    *
    * @see PGPKeyringId
    * @see #getInstance(PGPKeyringId) */
  public PGPKeyringId getId() {
    return savedId != null ? PGPKeyringId.getInstance(savedId) : PGPKeyringId.getInstance(pcGetid(this));
  }

  /**
   * To access the physical keyring of the logical keystore. The keyring is taken from the cache, or loaded from disk.
   * @return PGPSecretKeyRingCollection A set of KeyRing available in this keystore.
   */
  public PGPSecretKeyRingCollection getKeyring() throws CertificateManagementException {
    PGPSecretKeyRingCollection keyring = getCachedKeyring(getId().toString());
    if (keyring != null) {
      return keyring;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Getting instance of ManagedPGPKeyring for " + pcGetid(this));
    }
    loadKeyring();
    return  getCachedKeyring(getId().toString());
  }

  /** This is the password of the Keystore.  This password is used for storing physical keyring to the keystore.
   * @return the keyring password
   */
  protected String getPassword() {
    return getId().toString();
  }

  /** Gets the URL associated with this Keyring.
    * The URL is formed from the file: prefix plus
    * the filename.
    *
    * @return The URL.
    *
    * @see #getKeyringFilename */
  protected String getURL() {
    return ManagedPGPKeyring.getKeyringURL(getId());
  }

  /** Sets the friendly name on a keyring. */
  protected void primSetFriendlyName(String friendlyName) {
    pcSetfriendlyName(this, friendlyName);
  }

  /** Gets the directory associated with the keyring
    * file system management.
    *
    * @return The directory.
    *
    * @see #getKeyringFilename
    * @see #getKeyringURL */
  protected static File getKeyringDirectory() {
    return Crossworks.getInstance().getKeyStoreDirectory();
  }

  /** Gets the filename for the keyring specified by the
    * specified PGPKeyringId.
    *
    * @param id The PGPKeyringId.
    *
    * @return A string containing the filename.
    *
    * @throws IllegalArgumentException if the passed in argument is null.
    *
    * @see #getKeyringDirectory
    * @see #getKeyringURL */
  protected static String getKeyringFilename(PGPKeyringId id) {
    if (id == null) {
      throw new IllegalArgumentException("ManagedPGPKeyring.getKeyringFilename(null) is not allowed");
    }
    File file = new File(getKeyringDirectory(), id.toString() + ".skr");
    return file.getPath();
  }

  /** Gets the URL of an existing Keyring specified by the
    * PGPKeyringId.
    *
    * @param id The PGPKeyringId.
    *
    * @return The Keyring URL.
    *
    * @see #getKeyringDirectory
    * @see #getKeyringFilename
    * @see PGPKeyringId */
  protected static String getKeyringURL(PGPKeyringId id) {
    if (id == null) {
      throw new IllegalArgumentException("ManagedPGPKeyring.getKeyStoreURL(null) is not allowed");
    }
    return "file:" + getKeyringFilename(id);
  }

  /** Gets a private key password to assign to keys in a keyring. */
  public static String getPrivateKeyPassword(CertificateId id) {
    if (id == null) {
      throw new IllegalArgumentException("PSE.getPrivateKeyPassword(null) is not allowed");
    }
    return id.toString();
  }

  /** Loads the contents of a keyring from disk.
    * Can throw a CertificateManagementException
    * if there is an operational or I/O error. */
  private void loadKeyring() throws CertificateManagementException {
    FileInputStream inputStream = null;
    String storeName = ManagedPGPKeyring.getKeyringFilename(getId());
    try {
      File keyFile = new File(storeName);
      if (logger.isDebugEnabled()) {
        logger.debug("Loading key store " + storeName + ", last modified " + keyFile.lastModified());
      }
      if (keyFile.exists()) {
        inputStream = new FileInputStream(storeName);

        PGPSecretKeyRingCollection pgpPrivCollection;

        // deal with the multithread contention.
        synchronized(ManagedPGPKeyring.class) {
          pgpPrivCollection = new PGPSecretKeyRingCollection(inputStream);
        }

        putCachedKeyring(getId().toString(), pgpPrivCollection);
        if (logger.isDebugEnabled()) {
          logger.debug("Loaded key store " + storeName);
        }
      }
    }
    catch (Exception e) {
      String error = "Unable to load keyring " + storeName;
      logger.error(error, e);
      CertificateManagementException exception = new CertificateManagementException(error);
      exception.initCause(e);
      throw exception;
    }
    finally {
      IoUtil.close(inputStream);
    }
  }

  /** Writes the keyring to a disk file.
    * Can throw a CertificateManagementException
    * if there is an operational or I/O error. */
  private void storeKeyring() throws CertificateManagementException {

    FileOutputStream outStream = null;
    try {
      // deal with the multithread contention.
      synchronized(ManagedPGPKeyring.class) {
        if (logger.isDebugEnabled()) {
          logger.debug("Storing key store for Keyring " + pcGetid(this));
        }
        outStream = new FileOutputStream(getKeyringFilename(getId()));
        getKeyring().encode(outStream);
        outStream.close();
      }
    }
    catch (IOException e) {
      // Reload the keystore if store fails.
      loadKeyring();
      String error = "Unable to store Keyring " + pcGetid(this);
      logger.error(error, e);
      CertificateManagementException exception = new CertificateManagementException(error);
      exception.initCause(e);
      throw exception;
    }
    finally {
      IoUtil.close(outStream);
    }
  }

  /** Updates the contents of an existing Keyring from disc.
    * Throws a CertificateManagementException
    * if there is an error.
    *
    * @param id The PGPKeyringId.
    *
    * @throws IllegalArgumentException if the passed-in argument is null.
    *
    * @throws CertificateManagementException if there is an error loading the keyring.
    *
    */
  public static void refresh(PGPKeyringId id) throws CertificateManagementException {
    try {
      if (id== null) {
        throw new IllegalArgumentException("ManagedPGPKeyring.refresh(null) is not allowed");
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Refreshing keyring " + id);
      }
      getInstance(id).loadKeyring();
    }
    catch (CertificateManagementException e) {
      throw new CertificateManagementException("Error refreshing Keyring with id " + id, e);
    }
  }

  /** Clears the cached keyrings so that they are loaded from disk again. */
  public static void resetCachedKeyStores() {
    if (logger.isDebugEnabled()) {
      logger.debug("Resetting cached key stores");
    }
    keyrings.clear();
  }

  /** <p>Deletes the contents of a Keyring from the database
    * and removes the corresponding disc file.</p>
    *
    * @throws CertificateManagementException if a database or disk I/O error occurs.
    */
  public void delete() throws CertificateManagementException {
    try {
      primDelete();
      String filename = getKeyringFilename(getId());
      FileUtil.delete(new File(filename));
      removeCachedKeyring(getId().toString());
    } catch (IOException e) {
      String error = "IOException deleting keyring with id " + getId();
      logger.error(error, e);
      throw new CertificateManagementException(error, e);
    }
  }

  /** Notifies all observers that the state of the Keyring
    * has changed. Inside a transaction the observers are
    * notified only after the transaction was committed.*/
  protected void notifyChanged() {
    if (logger.isDebugEnabled()) {
      logger.debug("Notifying change in keyring " + pcGetid(this));
    }
    setChanged();
    EntityManager entityManager = PersistenceUtil.getEntityManager(this);
    final ManagedPGPKeyring keyring = this;
    if (PersistenceUtil.isTransactional(keyring)) {
      PersistenceUtil.registerTransactionAction(entityManager, new PostTransactionAction() {
        public void postCommit() {
          keyring.notifyObservers(KEYRING_CHANGED);
        }

        public void postRollback() {}
      });
    } else {
      notifyObservers(KEYRING_CHANGED);
    }
  }

  protected void notifyDeleted() {
    if (logger.isDebugEnabled()) {
      logger.debug("Notifying deletion of keyring " + savedId);
    }
    setChanged();
    notifyObservers(KEYRING_DELETED);
  }

  protected void registerObservers() {
    for(ClassDescriptor descriptor : Crossworks.getInstance().getPGPKeyringObserverDescriptors()) {
      try {
        if (logger.isDebugEnabled()) {
          logger.debug("Registering observer " + descriptor.getClassName() + " for Keyring " + pcGetid(this));
        }
        Observer o = (Observer) descriptor.instantiate();
        addObserver(o);
      } catch (ClassNotFoundException e) {
        logger.error("Unable to find observer" + descriptor.getClassName() + " for Keyring " + pcGetid(this), e);
      } catch (ClassDescriptor.InstantiationException e) {
        logger.error("Unable to instantiate observer " + descriptor.getClassName() + " for Keyring " + pcGetid(this), e);
      }
    }
  }

  public String toString() {
    StringBuilder buf = new StringBuilder();
    buf.append("ManagedPGPKeyring: [\n").append("ManagedPGPKeyring ID: ").append(getId().toString()).append("\n").
        append("Friendly Name: ").append(getFriendlyName()).append("\n");
    try {
      if (getKeyring() != null) {
        buf.append("Number of rings: ").append(getKeyring().size()).append("\n");
      }
      for (PGPSecretKey pgpSecretKey : getMasterSecretKeys()) {
        buf.append("Secret Key: ").append(ManagedPGPPublicKey.getId(pgpSecretKey.getKeyID())).
            append("User ID: ").append(pgpSecretKey.getUserIDs().next()).append("\n");
      }
    } catch (CertificateManagementException ignored) { }
    buf.append("]");
    return buf.toString();
  }

  /** Deletes this ManagedPGPKeyring from the database.
    *
    * @throws CertificateManagementException if a database error occurs.
    *
    * @see #delete() */
  protected void primDelete() throws CertificateManagementException {
    savedId = pcGetid(this);
    savedFriendlyName = pcGetfriendlyName(this);

    EntityManager manager = getEntityManager();
    if (manager != null) {
      manager.getTransaction().begin();
      manager.remove(this);
      manager.getTransaction().commit();
    }
    notifyDeleted();
    keyringCache.remove(savedId);
  }

  /** Sets the identifier associated with this Keyring.
    * The identifier is used for persistence purposes.
    *
    * @param id The PGPKeyringId associated with this keyring.
    *
    * @see PGPKeyringId */
  private void setId(PSEId id) {
    pcSetid(this, id.toString());
  }

  /**
   * Starts a transaction and store ( create / update ) in the database.
   */
  public void store() {
    EntityManager manager = DataStoreUtil.getEntityManager(this);
    manager.getTransaction().begin();
    manager.persist(this);
    manager.getTransaction().commit();
  }

  protected void lock() {
    TokenManager.getInstance().getToken(pcGetid(this));
  }

  protected void unlock() {
    TokenManager.getInstance().returnToken(pcGetid(this));
  }

  protected PGPSecretKeyRingCollection getCachedKeyring(String key) {
    return keyrings.get(key);
  }

  protected PGPSecretKeyRingCollection putCachedKeyring(String key, PGPSecretKeyRingCollection keyring) {
    return keyrings.put(key, keyring);
  }

  protected PGPSecretKeyRingCollection removeCachedKeyring(String key) {
    return keyrings.remove(key);
  }

  private static Collection<ManagedPGPKeyring> retrieveManagedPGPKeyrings (PGPKeyringSelector selector)
      throws CertificateManagementException {
    if (logger.isDebugEnabled()) {
      logger.debug("Retrieving all Keyrings for selector " + selector);
    }
    EntityManager manager = getEntityManager();
    LegacyQuery query = PersistenceUtil.createLegacyQuery(manager, ManagedPGPKeyring.class);
    PGPKeyringId pid = selector.getId();

    if (pid != null) {
      String id = pid.toString();
      if (!StringUtils.isBlank(id)) {
          query.appendEQ("id", id);
      }
    }

    String friendlyName = selector.getFriendlyName();
    if (!StringUtils.isBlank(friendlyName)) {
      if (!query.isFilterEmpty()) {
        query.appendAnd();
      }
      query.appendEQ("friendlyName", friendlyName);
    }
    
    long kid = selector.getTrustedKeyId();
    if (kid != 0) {
      ManagedPGPCertificate trustedCert = ManagedPGPCertificate.getInstance(kid);
      if (!query.isFilterEmpty()) {
        query.appendAnd();
      }
      query.appendCollectionContains("trustedCerts", trustedCert);
    }

    kid = selector.getPersonalKeyId();
    if (kid != 0) {
      ManagedPGPCertificate personalCert = ManagedPGPCertificate.getInstance(kid);
      if (!query.isFilterEmpty()) {
        query.appendAnd();
      }
      query.appendCollectionContains("personalCerts", personalCert);
    }  
    return query.execute();
  }

  protected ExtendedEventContent getExtendedEventContent(ManagedPGPCertificate managedCert) {
    return new ExtendedEventContent("Info").add("Keyring", getId()).
            add(getCertificateExtendedEventContent(managedCert));
  }

  protected static ExtendedEventContent getCertificateExtendedEventContent(ManagedPGPCertificate managedCert) {
    return getCertificateExtendedEventContent("PGP Certificate", managedCert);
  }

  protected static ExtendedEventContent getCertificateExtendedEventContent(String name, CertificateId certId) {
    return (certId == null) ? null
            : new ExtendedEventContent(name).add("Id", certId);
  }

  protected static ExtendedEventContent getCertificateExtendedEventContent(String name, ManagedPGPCertificate managedCert) {
    if (managedCert == null) {
      return null;
    }
    ExtendedEventContent eec = getCertificateExtendedEventContent(name, managedCert.getId());
    eec.add("Key ID", managedCert.getKeyIdAsHexString());
    eec.add("User", managedCert.getUserId());
    return eec;
  }

  /** Shortcut to get the Crossworks Entity Manager. */
  private static EntityManager getEntityManager() {
    return Crossworks.getEntityManager();
  }

  private PGPKeyRingGenerator generatePGPCertificate(SelfIssuedPGPCertificateParameters params) throws CertificateManagementException {
    try{
      Calendar calendarBegin = Calendar.getInstance();
      Date now = calendarBegin.getTime();
      KeyPair masterKeyPair =
          Crypto.generateKeyPair(params.getSigningKeyAlg(), params.getKeyLength(), "BC");

      PGPKeyPair masterPGPKeyPair = new PGPKeyPair(params.getSigningKeyAlgTag(), masterKeyPair, now);

      PGPKeyPair subPGPKeyPair = null;
      if (params.getEncyptionKeyAlg() != null) {
        KeyPair encSubKeyPair =
            Crypto.generateKeyPair(params.getEncyptionKeyAlg(), params.getKeyLength(), "BC");
        subPGPKeyPair = new PGPKeyPair(params.getEncryptionKeyAlgTag(), encSubKeyPair, now);
      }

      PGPSignatureSubpacketVector subPacketVector = null;

      if (params.getValidityPeriod() != null) {
        long millisValidAfterCreation = params.getValidityPeriod().getEndDate().getTime() - System.currentTimeMillis();
        long secondsValidAfterCreation = millisValidAfterCreation / 1000;      
        PGPSignatureSubpacketGenerator subPacketGenerator = new PGPSignatureSubpacketGenerator();
        subPacketGenerator.setKeyExpirationTime(false, secondsValidAfterCreation);
        subPacketVector = subPacketGenerator.generate();
      } 
     
      PGPKeyRingGenerator keyRingGen = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION,
                                                               masterPGPKeyPair,
                                                               params.getUserId(),
                                                               getKeyEncryptionAlg(),
                                                               getPassword().toCharArray(),
                                                               true, subPacketVector,
                                                               null,
                                                               getRandom(),
                                                               "BC");

      if (subPGPKeyPair != null) {
        keyRingGen.addSubKey(subPGPKeyPair);
      }
      return keyRingGen;    
    } catch (PGPException e) {
      throw new CertificateManagementException("Error generating personal PGP certificate", e);
    } catch (NoSuchProviderException e) {
      throw new CertificateManagementException("Error generating personal PGP certificate", e);
    } catch (NoSuchAlgorithmException e) {
      throw new CertificateManagementException("Error generating personal PGP certificate", e);
    }
  }

  /**
   * @return the keyEncryptionAlg
   */
  protected int getKeyEncryptionAlg() {
    return PGPEncryptedData.AES_256;
  }

  protected SecureRandom getRandom() {
    if (rand == null) {
      rand = new SecureRandom();
    }
    return rand;
  }

  
// INSERTED BY OPENJPA ENHANCER (DO NOT EDIT MANUALLY)
  private static int pcInheritedFieldCount = 0;
  private static Class pcPCSuperclass;
  protected transient StateManager pcStateManager;
  private transient Object pcDetachedState;
  static Class keyringClass;
  static Class stringClass;
  static Class setClass;
  private static String[] pcFieldNames = { "friendlyName", "id", "jpaId",
      "personalCerts", "trustedCerts" };
  private static Class[] pcFieldTypes = { (stringClass != null) ? stringClass
      : (stringClass = loadClass("java.lang.String")),
          (stringClass != null) ? stringClass
              : (stringClass = loadClass("java.lang.String")),
          Long.TYPE,
          (setClass != null) ? setClass
              : (setClass = loadClass("java.util.Set")),
              (setClass != null) ? setClass
                  : (setClass = loadClass("java.util.Set")) };
  private static byte[] pcFieldFlags = { 26, 26, 26, 5, 5 };

  static {
    PCRegistry.register((keyringClass != null) ? keyringClass
        : (keyringClass = loadClass("com.elronor.crossworks.pgp.ManagedPGPKeyring")),
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
            "ManagedPGPKeyring", new ManagedPGPKeyring());
  }

  public int pcGetEnhancementContractVersion() {
    return 2;
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  protected void pcClearFields() {
    this.friendlyName = null;
    this.id = null;
    this.jpaId = 0L;
    this.personalCerts = null;
    this.trustedCerts = null;
  }

  public PersistenceCapable pcNewInstance(StateManager stateManager,
      Object oid, boolean clearFields) {
    ManagedPGPKeyring keyring = new ManagedPGPKeyring();
    if (clearFields) {
      keyring.pcClearFields();
    }
    keyring.pcStateManager = stateManager;
    keyring.pcCopyKeyFieldsFromObjectId(oid);
    return keyring;
  }

  public PersistenceCapable pcNewInstance(StateManager stateManager,
      boolean clearFields) {
    ManagedPGPKeyring keyring = new ManagedPGPKeyring();
    if (clearFields) {
      keyring.pcClearFields();
    }
    keyring.pcStateManager = stateManager;
    return keyring;
  }

  protected static int pcGetManagedFieldCount() {
    return 5;
  }

  public void pcReplaceField(int field) {
    int i = field - pcInheritedFieldCount;
    if (i < 0)
      throw new IllegalArgumentException();
    switch (i) {
      case 0:
        this.friendlyName = this.pcStateManager
        .replaceStringField(this, field);
        return;
      case 1:
        this.id = this.pcStateManager.replaceStringField(this, field);
        return;
      case 2:
        this.jpaId = this.pcStateManager.replaceLongField(this, field);
        return;
      case 3:
        this.personalCerts = ((Set) this.pcStateManager
            .replaceObjectField(this, field));
        return;
      case 4:
        this.trustedCerts = ((Set) this.pcStateManager
            .replaceObjectField(this, field));
        return;
    }
    throw new IllegalArgumentException();
  }

  public void pcReplaceFields(int[] fields) {
    int i = fields.length;
    for (int j = 0; j < i; j++)
      pcReplaceField(fields[j]);
  }

  public void pcProvideField(int field) {
    int i = field - pcInheritedFieldCount;
    if (i < 0)
      throw new IllegalArgumentException();
    switch (i) {
      case 0:
        this.pcStateManager.providedStringField(this, field,
            this.friendlyName);
        return;
      case 1:
        this.pcStateManager.providedStringField(this, field, this.id);
        return;
      case 2:
        this.pcStateManager.providedLongField(this, field, this.jpaId);
        return;
      case 3:
        this.pcStateManager.providedObjectField(this, field,
            this.personalCerts);
        return;
      case 4:
        this.pcStateManager.providedObjectField(this, field,
            this.trustedCerts);
        return;
    }
    throw new IllegalArgumentException();
  }

  public void pcProvideFields(int[] fields) {
    int i = fields.length;
    for (int j = 0; j < i; j++)
      pcProvideField(fields[j]);
  }

  protected void pcCopyField(ManagedPGPKeyring keyring,
      int field) {
    int i = field - pcInheritedFieldCount;
    if (i < 0)
      throw new IllegalArgumentException();
    switch (i) {
      case 0:
        this.friendlyName = keyring.friendlyName;
        return;
      case 1:
        this.id = keyring.id;
        return;
      case 2:
        this.jpaId = keyring.jpaId;
        return;
      case 3:
        this.personalCerts = keyring.personalCerts;
        return;
      case 4:
        this.trustedCerts = keyring.trustedCerts;
        return;
    }
    throw new IllegalArgumentException();
  }

  public void pcCopyFields(Object other, int[] fields) {
    ManagedPGPKeyring keyring = (ManagedPGPKeyring) other;
    if (keyring.pcStateManager != this.pcStateManager)
      throw new IllegalArgumentException();
    if (this.pcStateManager == null)
      throw new IllegalStateException();
    int i = fields.length;
    for (int j = 0; j < i; j++)
      pcCopyField(keyring, fields[j]);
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
    StateManager stateManager = this.pcStateManager;
    RedefinitionHelper.dirtyCheck(stateManager);
    return stateManager.isDirty();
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

  public Object pcGetVersion() {
    if (this.pcStateManager == null)
      return null;
    return this.pcStateManager.getVersion();
  }

  public synchronized void pcReplaceStateManager(StateManager stateManager)
      throws SecurityException {
    if (this.pcStateManager != null) {
      this.pcStateManager = this.pcStateManager
      .replaceStateManager(stateManager);
      return;
    }
    this.pcStateManager = stateManager;
  }

  public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier,
      Object oid) {
    throw new InternalException();
  }

  public void pcCopyKeyFieldsToObjectId(Object oid) {
    throw new InternalException();
  }

  public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer,
      Object oid) {
    LongId longId = (LongId) oid;
    consumer.storeLongField(2 + pcInheritedFieldCount, longId
        .getId());
  }

  public void pcCopyKeyFieldsFromObjectId(Object oid) {
    LongId longId = (LongId) oid;
    this.jpaId = longId.getId();
  }

  public Object pcNewObjectIdInstance(Object key) {
    return new LongId(
        (keyringClass != null) ? keyringClass
            : (keyringClass = loadClass("com.elronor.crossworks.pgp.ManagedPGPKeyring")),
            (String) key);
  }

  public Object pcNewObjectIdInstance() {
    return new LongId(
        (keyringClass != null) ? keyringClass
            : (keyringClass = loadClass("com.elronor.crossworks.pgp.ManagedPGPKeyring")),
            this.jpaId);
  }

  private static final String pcGetfriendlyName(
      ManagedPGPKeyring keyring) {
    if (keyring.pcStateManager == null)
      return keyring.friendlyName;
    int i = pcInheritedFieldCount + 0;
    keyring.pcStateManager.accessingField(i);
    return keyring.friendlyName;
  }

  private static final void pcSetfriendlyName(
      ManagedPGPKeyring keyring, String friendlyName) {
    if (keyring.pcStateManager == null) {
      keyring.friendlyName = friendlyName;
      return;
    }
    keyring.pcStateManager.settingStringField(
        keyring, pcInheritedFieldCount + 0,
        keyring.friendlyName, friendlyName, 0);
  }

  private static final String pcGetid(ManagedPGPKeyring keyring) {
    if (keyring.pcStateManager == null)
      return keyring.id;
    int i = pcInheritedFieldCount + 1;
    keyring.pcStateManager.accessingField(i);
    return keyring.id;
  }

  private static final void pcSetid(ManagedPGPKeyring keyring,
      String id) {
    if (keyring.pcStateManager == null) {
      keyring.id = id;
      return;
    }
    keyring.pcStateManager.settingStringField(
        keyring, pcInheritedFieldCount + 1,
        keyring.id, id, 0);
  }

  private static final long pcGetjpaId(ManagedPGPKeyring keyring) {
    if (keyring.pcStateManager == null)
      return keyring.jpaId;
    int i = pcInheritedFieldCount + 2;
    keyring.pcStateManager.accessingField(i);
    return keyring.jpaId;
  }

  private static final void pcSetjpaId(ManagedPGPKeyring keyring,
      long jpaId) {
    if (keyring.pcStateManager == null) {
      keyring.jpaId = jpaId;
      return;
    }
    keyring.pcStateManager.settingLongField(keyring,
        pcInheritedFieldCount + 2, keyring.jpaId, jpaId, 0);
  }

  private static final Set pcGetpersonalCerts(
      ManagedPGPKeyring keyring) {
    if (keyring.pcStateManager == null)
      return keyring.personalCerts;
    int i = pcInheritedFieldCount + 3;
    keyring.pcStateManager.accessingField(i);
    return keyring.personalCerts;
  }

  private static final void pcSetpersonalCerts(
      ManagedPGPKeyring keyring, Set personalCerts) {
    if (keyring.pcStateManager == null) {
      keyring.personalCerts = personalCerts;
      return;
    }
    keyring.pcStateManager.settingObjectField(
        keyring, pcInheritedFieldCount + 3,
        keyring.personalCerts, personalCerts, 0);
  }

  private static final Set pcGettrustedCerts(
      ManagedPGPKeyring keyring) {
    if (keyring.pcStateManager == null)
      return keyring.trustedCerts;
    int i = pcInheritedFieldCount + 4;
    keyring.pcStateManager.accessingField(i);
    return keyring.trustedCerts;
  }

  private static final void pcSettrustedCerts(
      ManagedPGPKeyring keyring, Set trustedCerts) {
    if (keyring.pcStateManager == null) {
      keyring.trustedCerts = trustedCerts;
      return;
    }
    keyring.pcStateManager.settingObjectField(
        keyring, pcInheritedFieldCount + 4,
        keyring.trustedCerts, trustedCerts, 0);
  }

  public Boolean pcIsDetached() {
    if (this.pcStateManager != null) {
      if (this.pcStateManager.isDetached())
        return Boolean.TRUE;
      return Boolean.FALSE;
    }
    if ((pcGetDetachedState() != null)
        && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED))
      return Boolean.TRUE;
    if (this.jpaId != 0L)
      return Boolean.TRUE;
    if (!pcisDetachedStateDefinitive())
      return null;
    return Boolean.FALSE;
  }

  private boolean pcisDetachedStateDefinitive() {
    return false;
  }

  public Object pcGetDetachedState() {
    return this.pcDetachedState;
  }

  public void pcSetDetachedState(Object detachedState) {
    this.pcDetachedState = detachedState;
  }
}
