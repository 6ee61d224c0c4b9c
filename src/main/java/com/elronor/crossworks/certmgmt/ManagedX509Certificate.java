package com.elronor.crossworks.certmgmt;

import com.dalrolia.cluster.NodeType;
import com.dalrolia.cluster.messaging.BroadcastException;
import com.dalrolia.cluster.messaging.Message;
import com.dalrolia.cluster.messaging.Messenger;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.certmgmt.certificatefilters.CertificateFilterUtils;
import com.elronor.crossworks.dnparser.ParseException;
import com.elronor.crossworks.message.CertificatesOnly;
import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.X509CertificatePath;
import com.elronor.crossworks.x509.extensions.AuthorityKeyIdentifier;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.DataStoreUtil;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.LruMap;
import com.elronor.util.TuningParameters;
import com.fortify.annotations.FortifyValidate;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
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
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * <p>This class is CrossWorks' persistent and manageable storage object for X.509 certificates. This class
 *    contains a number of fields representing various X.509 certificate fields (e.g. <tt>issuerCommonName</tt>).
 *    These sub-elements may be used for querying certificates in the certificate store.
 *    <strong>Objects of this class should not be instantiated</strong>. Instead, objects of this
 *    class should be returned by external APIs from the certificate store.</p>
 */
@Entity
@Table(name = "Certs")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL", "HE_EQUALS_NO_HASHCODE"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class ManagedX509Certificate
    extends Certificate implements PersistenceCapable, Externalizable {
    private static final Logger logger = Logger.getLogger(ManagedX509Certificate.class);

	/* JPA Identity Field */
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    // This is the JPA optimistic locking version, which the provider increments on each update. A
    // non-zero value also marks an instance as detached in pcIsDetached.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    /*
     * Business logic identity field.  Note: This is *not* the Persistence Identity field
     */
    @Column(name = "id")
    private String id;

    // This holds the DER bytes that getCertificate decodes. The transient certificate field is
    // only a decoded view of it.
    @Column(name = "encodedCert2")
    private byte[] encodedCertificate;

    @Column(name = "friendlyName")
    private String friendlyName;

    @Column(name = "keyusage")
    private String usage;

    @Column(name = "selfSigned")
    private boolean isSelfSigned;

    // Cascading PERSIST and REMOVE means metadata is stored and deleted together with its
    // certificate. @ElementDependent also deletes elements dropped from the set when the change is
    // flushed.
    @OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY, mappedBy = "owningCertificate")
    @ElementDependent(true)
    private Set<CertificateMetadata> certificateMetadata = new HashSet<CertificateMetadata>();

    @Column(name = "issuerCommonName")
    private String issuerCommonName;

    @Column(name = "subjectCommonName")
    private String subjectCommonName;
    
    @Column(name = "subjectEmailAddress")
    private String subjectEmailAddress;

    @Column(name = "issuerName")
    private String base64IssuerName;

    @Column(name = "serialNumber")
    private String hexStrSerialNumber;

    @Column(name = "subjectName")
    private String base64SubjectName;

    @Column(name = "subjectKeyIdentifier")
    private String hexStrSubjectKeyIdentifier;

    // Stored as codes 1 to 4 through setCertType. See getCertType for how other values read back.
    @Column(name = "type")
    private int certType;

    // Milliseconds since the epoch, copied from notBefore by store. endDate holds notAfter in the
    // same way.
    @Column(name = "beginDate")
    private long beginDate;

    @Column(name = "endDate")
    private long endDate;

    /** cached X509Certificate object */
    protected transient X509Certificate certificate;
	
    /*BEGIN X509CertificateObject cache*/
    private static final String X509_CACHE_SIZE_SETTING = "certificate.cache.x509.size";
    private static final int X509_DEFAULT_CACHE_SIZE = 5000;
    
    // The bound is read from the tuning parameters once, at class load, defaulting to 5000. The
    // map is shared by all instances in the JVM, and entries are removed only by delete, by
    // DeleteCacheEntry or by LRU eviction.
    private static Map<String, X509Certificate> x509Cache = Collections.synchronizedMap(new LruMap<String, X509Certificate>(
    		TuningParameters.getInstance().getInteger(X509_CACHE_SIZE_SETTING, X509_DEFAULT_CACHE_SIZE)));
    /*END X509CertificateObject cache*/

    /** attribute identifier for the <tt>id</tt> field */
    public static final String ATTR_ID = "id";
    /** attribute identifier for the <tt>friendlyName</tt> field */
    public static final String ATTR_FRIENDLY_NAME = "friendlyName";
    /** attribute identifier for the <tt>usage</tt> field */
    public static final String ATTR_USAGE = "usage";
    /** attribute identifier for the <tt>selfSigned</tt> field */
    public static final String ATTR_SELF_SIGNED = "isSelfSigned";
    /** attribute identifier for the <tt>issuerCommonName</tt> field */
    public static final String ATTR_ISSUER_COMMON_NAME = "issuerCommonName";
    /** attribute identifier for the <tt>subjectCommonName</tt> field */
    public static final String ATTR_SUBJECT_COMMON_NAME = "subjectCommonName";
    /** attribute identifier for the <tt>subjectEmailAddress</tt> field */
    public static final String ATTR_SUBJECT_EMAIL_ADDRESS = "subjectEmailAddress";
    /** attribute identifier for the <tt>issuerName</tt> field */
    public static final String ATTR_ISSUER_NAME = "base64IssuerName";
    /** attribute identifier for the <tt>serialNumber</tt> field */
    public static final String ATTR_SERIAL_NUMBER = "hexStrSerialNumber";
    /** attribute identifier for the <tt>subjectName</tt> field */
    public static final String ATTR_SUBJECT_NAME = "base64SubjectName";
    /** attribute identifier for the <tt>subjectKeyIdentifier</tt> field */
    public static final String ATTR_SUBJECT_KEY_IDENTIFIER = "hexStrSubjectKeyIdentifier";
    /** attribute identifier for the <tt>beginDate</tt> field */
    public static final String ATTR_BEGIN_DATE = "beginDate";
    /** attribute identifier for the <tt>endDate</tt> field */
    public static final String ATTR_END_DATE = "endDate";

    /**
     * Maximum length, in characters, for the subjectKeyIdentifier.
     */
    public static final int SUBJECT_KEY_IDENTIFIER_MAX_LENGTH = 250;

    /* OpenJPA enhancement metadata */
    private static int pcInheritedFieldCount;
    // The array position of each name is its field number, relative to pcInheritedFieldCount.
    // Every switch in pcReplaceField, pcProvideField and pcCopyField, the pcGet and pcSet helpers,
    // the literals 4, 5 and 13, and the read and write order in readExternal and writeExternal all
    // depend on it. A new field must be inserted at the same position in all of them and in
    // pcGetManagedFieldCount.
    private static String[] pcFieldNames = {"base64IssuerName", "base64SubjectName", "beginDate", "certType",
            "certificateMetadata", "encodedCertificate", "endDate", "friendlyName", "hexStrSerialNumber",
            "hexStrSubjectKeyIdentifier", "id", "isSelfSigned", "issuerCommonName", "jpaId", "jpaVersion",
            "subjectCommonName", "subjectEmailAddress", "usage"};
    // Parallel to pcFieldNames: entry i is the Java type of field i.
    private static Class[] pcFieldTypes = {String.class, String.class, long.class, int.class, Set.class,
            byte[].class, long.class, String.class, String.class, String.class, String.class, boolean.class,
            String.class, long.class, int.class, String.class, String.class, String.class};
    // Parallel to pcFieldNames, one flag byte per field. It must stay 18 entries long.
    private static byte[] pcFieldFlags = {26, 26, 26, 26, 5, 26, 26, 26, 26, 26, 26, 26, 26, 26, 21, 26, 26, 26};
    private static Class pcPCSuperclass;
    protected transient boolean pcVersionInit;
    protected transient StateManager pcStateManager;
    static Class managedCertificateClass;
    private transient Object pcDetachedState;
    
    /**
	 * Returns the managed X.509 certificate with the given stored certificate
	 * id, throwing an exception if it does not exist.
	 * 
	 * @param id
	 *            the id of the stored certificate to retrieve.
	 * @exception CertificateManagementException
	 *                if the specified certificate does not exist, or if some
	 *                other error occurs.
	 */
	public static ManagedX509Certificate getInstance(CertificateId id) throws CertificateManagementException {
		if (id == null) {
			throw new IllegalArgumentException("ManagedX509Certificate.getInstance(null) not allowed");
		}
		// This lookup uses the id-keyed ManagedX509CertificateCache, which is separate from
		// x509Cache. A hit skips the certificate store entirely.
		ManagedX509Certificate managedCert = ManagedX509CertificateCache
				.getCertificate(id.toString());
		// if cert is found in cache return it
		if (managedCert != null)
			return managedCert;
		// else retrieve the cert from db, add it to the cache and return it
		try {
			CertificateStore certStore = Crossworks.getInstance().getCertificateStore();
			ManagedX509CertSelector selector = new ManagedX509CertSelector();
			selector.setId(id);
			Collection result = certStore.getCertificates(selector);
			if (result.size() == 0) {
				throw new CertificateManagementException("Managed X.509 Certificate with id \"" + id + "\" does not exist");
			}
			// Only the first match is used, and no warning is logged when the id matches several
			// rows.
			ManagedX509Certificate cert = (ManagedX509Certificate) result.iterator().next();
			if (cert != null) {
				// Only certificates found in the store are put into the id cache here.
				ManagedX509CertificateCache.addCertificate(id.toString(), cert);
			}
			return cert;
		} catch (CertStoreException e) {
			String msg = "Unable to retrieve Managed X.509 Certificate with id \"" + id + "\"";
			logger.error(msg, e);
			throw new CertificateManagementException(msg, e);
		}
	}

    /**
     * Returns the managed X.509 certificate with the given issuer name and serial number, throwing an exception if it
     * does not exist.
     *
     * @param issuerName the name of the issuer of the certificate to retrieve.
     * @param serialNumber the serial number of the certificate to retrieve.
     * @exception CertificateManagementException if the specified certificate does not exist, or if some other error occurs.
     */
    public static ManagedX509Certificate getInstance(X500Name issuerName, BigInteger serialNumber)
        throws CertificateManagementException {
        if (issuerName == null) {
            throw new IllegalArgumentException(
                "ManagedX509Certificate.getInstance() with null issuer name not allowed");
        }

		if (serialNumber == null) {
			throw new IllegalArgumentException(
					"ManagedX509Certificate.getInstance() with null serial number not allowed");
		}

		try {
			CertificateStore certStore = Crossworks.getInstance().getCertificateStore();
			ManagedX509CertSelector selector = new ManagedX509CertSelector();
			selector.setIssuer(issuerName);
			selector.setSerialNumber(serialNumber);

			Collection result = certStore.getCertificates(selector);
			if (result.size() == 0) {
				throw new CertificateManagementException("managed X.509 certificate with issuer=\""
						+ issuerName + "\", serial=" + serialNumber.toString(16) + " does not exist");
			}
			// Duplicates are tolerated with a warning. The one returned depends on the store's
			// iteration order.
			if (result.size() > 1) {
				logger.warn("Found " + result.size() + " managed X.509 certificates with issuer=\""
						+ issuerName + "\", serial=" + serialNumber.toString(16)
						+ ": returning first one");
			}
			// This lookup never consults or fills the id-keyed cache.
			return (ManagedX509Certificate) result.iterator().next();
		} catch (CertStoreException e) {
			String msg = "Unable to retrieve Managed X.509 Certificate with issuer name \"" + issuerName
					+ "\" and serial number " + serialNumber.toString(16);
			logger.error(msg, e);
			throw new CertificateManagementException(msg, e);
		}
    }

    /**
     * Returns the managed X.509 certificate with the given issuer name and serial number, throwing an exception if it
     * does not exist.  The issuer name and serial number may be in string format, in which case they are parsed into
     * objects before the retrieval takes place.  The issuer name should be a string representation of a standard X.500
     * Distinguished Name and the serial number should either be decimal integer or a hex representation.
     *
     * @param strIssuerName the string name of the issuer of the certificate to retrieve.
     * @param strSerialNumber the serial number of the certificate to retrieve, as a decimal or hex string.
     * @exception CertificateManagementException if the specified certificate does not exist, or if some other error occurs.
     */
    public static ManagedX509Certificate getInstance(String strIssuerName, String strSerialNumber)
        throws CertificateManagementException {
        if (StringUtils.isBlank(strIssuerName)) {
            throw new IllegalArgumentException(
                "ManagedX509Certificate.getInstance() with null, empty or blank issuer name not allowed");
        }

        if (StringUtils.isBlank(strSerialNumber)) {
            throw new IllegalArgumentException(
                "ManagedX509Certificate.getInstance() with null, empty or blank serial number not allowed");
        }

        X500Name issuerName;
        try {
            // Parse issuer name into an X500Name object
            issuerName = X500Name.getInstance(strIssuerName);
        } catch (ParseException e) {
            String msg = "Unable to parse issuer name \"" + strIssuerName + '"';
            logger.error(msg, e);
            throw new CertificateManagementException(msg, e);
        }
        BigInteger serialNumber;
        try {
            // First try interpreting the serial number as a decimal number
            serialNumber = new BigInteger(strSerialNumber, 10);
        } catch (NumberFormatException e1) {
            // The decimal parsing ... didn't work ... try reinterpreting it as a hex number
            try {
                // Try assuming that the serial number is in hex format.
                serialNumber = new BigInteger(strSerialNumber, 16);
            } catch (NumberFormatException e2) {
                // Ok, that wasn't a hex number either.  We have run out of alternatives.
                String msg = "Unable to parse serial number \"" + strSerialNumber + '\"';
                logger.error(msg, e2);
                throw new CertificateManagementException(msg, e2);
            }
        }
        // The parsed values go through the issuer and serial lookup, so the same not-found,
        // duplicate and store-error rules apply.
        return ManagedX509Certificate.getInstance(issuerName, serialNumber);
    }

    /**
     * Returns the managed X.509 certificate with the given friendly name, or null if it does not exist.
     *
     * @param name The friendly name of the certificate to retrieve.
     * @return The named certificate of null if none was found.
     * @exception CertificateManagementException Thrown if more than one certificate has the given friendly name.
     */
    public static ManagedX509Certificate getInstanceNamed(String name)
        throws CertificateManagementException {
        try {
            ManagedX509CertSelector selector = new ManagedX509CertSelector();
            selector.setFriendlyName(name);
            CertificateStore certStore = Crossworks.getInstance().getCertificateStore();
            Collection certs = certStore.getCertificates(selector);
            // Several matches are an error, but no match is not: the method returns null instead.
            if (certs.size() > 1) {
				throw new CertificateManagementException("No single certificate found with friendly name \"" + name + "\": found "
                    + certs.size() + " certificates");
            }

			return certs.isEmpty() ? null : (ManagedX509Certificate) certs.iterator().next();
        } catch (CertStoreException e) {
            String msg = "Unable to retrieve Managed X.509 Certificate with friendly name \"" + name;
            logger.error(msg, e);
            throw new CertificateManagementException(msg, e);
        }
    }

    /**
     * Generates a hex string for a byte array that has Subject Key Identifiers.
     *
     * @param keyId The identifier to produce a hext string of, where positive should be assumed for the number of the array.
     * @return The hex string
     */
    public static String subjectKeyIdentifierHexString(byte[] keyId) {
        // Signum 1 makes the bytes an unsigned magnitude, and leading zero bytes vanish. Example:
        // {0x00, 0x0A} gives "a", and an empty array gives "0".
        String hexString = new BigInteger(1, keyId).toString(16);
        // The cap includes the marker: 247 hex characters followed by "..." makes exactly 250. A
        // truncated value can no longer be compared in full.
        if (hexString.length() > SUBJECT_KEY_IDENTIFIER_MAX_LENGTH) {
            hexString = hexString.substring(0, SUBJECT_KEY_IDENTIFIER_MAX_LENGTH - 3) + "...";
        }
        return hexString;
    }

    /** Creates an empty instance. */
    public ManagedX509Certificate() {
        super("X.509");
    }

    /**
     * Creates a new instance based on the given certificate.
     *
     * @param cert The X509 certificate to use for the instance
     * @exception CertificateManagementException Thrown if the certificate can't be created
     */
    protected ManagedX509Certificate(X509Certificate cert) throws CertificateManagementException {
        // Each call generates a new ValenceCertificateId, so wrapping the same certificate twice
        // gives two different ids.
        this(cert, new ValenceCertificateId());
    }

    /**
     * Creates a new instance based on the given certificate and the given ID.
     *
     * @param cert The X509 certificate to use for the instance
     * @param id The ID to be used for this certificate
     * @exception CertificateManagementException Thrown if the certificate can't be created
     */
    protected ManagedX509Certificate(X509Certificate cert, CertificateId id)
        throws CertificateManagementException {
        // The no-argument constructor fixes the certificate type to "X.509" in the Certificate
        // superclass.
        this();
        try {
            // The id is stored before initialize runs. initialize's CertificateEncodingException
            // is a subclass of CertificateException, so it is wrapped by the first handler.
            this.id = id.toString();
            initialize(cert);
        } catch (CertificateException ce) {
            String msg = "Unable to create managed certificate with id \"" + id + "\" for:\n"
                + cert;
            logger.error(msg, ce);
            throw new CertificateManagementException(msg, ce);
        } catch (CodingException ce) {
            String msg = "Unable to create managed certificate with id \"" + id + "\" for:\n"
                + cert;
            logger.error(msg, ce);
            throw new CertificateManagementException(msg, ce);
        }
    }

    /**
     * Get the long value that JPA uses to identify this field.
     *
     * @return The JPA identifier of the certificate
     */
    public long getJpaId() {
        return pcGetjpaId(this);
    }

	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}
    
    /**
     * Identifies whether or not the certificate is self signed.
     *
     * @return Whether or not the certificate is self signed.
     */
    public boolean isSelfSigned() {
        return pcGetisSelfSigned(this);
    }

    /**
     * Get the type of certificate this is.
     *
     * @return The type of certificate
     */
    public CertificateFilterUtils.CertificateType getCertType() {
        CertificateFilterUtils.CertificateType type = null;
        // Codes 1 to 3 map to their types. Any other stored value, including 0 on a row whose type
        // was never set, reads as selfSigned.
        switch (pcGetcertType(this)) {
            case 1:
                type = CertificateFilterUtils.CertificateType.rootCA;
                break;
            case 2:
                type = CertificateFilterUtils.CertificateType.intermediary;
                break;
            case 3:
                type = CertificateFilterUtils.CertificateType.endEntity;
                break;
            default:
                type = CertificateFilterUtils.CertificateType.selfSigned;
                break;
        }

        return type;
    }

    /**
     * Sets the type of certificate usage for the given certificate
     *
     * @param certType The type of usage for the certificate
     */
    public void setCertType(CertificateFilterUtils.CertificateType certType) {
        // selfSigned and any other type are stored as 4, so a type written here reads back the
        // same through getCertType. A null argument fails in the switch with a
        // NullPointerException.
        switch (certType) {
            case rootCA:
                pcSetcertType(this, 1);
                break;
            case intermediary:
                pcSetcertType(this, 2);
                break;
            case endEntity:
                pcSetcertType(this, 3);
                break;
            default:
                pcSetcertType(this, 4);
                break;
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Only an already decoded certificate is printed. toString never triggers decoding, so
        // logging an instance cannot throw.
        sb.append("ManagedX509Certificate: [\n")
            .append("Id: ").append(getId()).append("\n")
            .append("Friendly Name: ").append(pcGetfriendlyName(this)).append("\n")
            .append("Usage: ").append(getUsage()).append("\n")
            .append("Certificate: ").append(certificate == null ? "<not decoded>" : certificate.toString()).append("\n")
            .append("]");
        return sb.toString();
    }
    
    /**
     * Returns a concise description of this "ManagedX509Certificate" object. 
     * It is only one liner ( i.e doesn't contain any carriage returns (\n) )
     * 
     * @return Returns a concise description of this "ManagedX509Certificate" object.
     */
    public String conciseToString() {
    	StringBuilder sb = new StringBuilder();
        sb.append("ManagedX509Certificate:")
            .append("Id: ").append(getId()).append(" ")
            .append("Friendly Name: ").append(pcGetfriendlyName(this)).append(" ")
            .append("Usage: ").append(getUsage()).append(" ")
            .append("Certificate: ").append(certificate == null ? "<not decoded>" : certificate.toString()).append("")
            .append("]");
        return sb.toString();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
                                             InvalidKeyException, NoSuchProviderException,
                                             SignatureException {
        try {
            // Decoding failures are rethrown as CertificateException, so callers of the
            // java.security.cert.Certificate API see only its declared exceptions.
            this.getCertificate().verify(key);
        } catch (CertificateManagementException cme) {
        	String msg = "Unable to verify certificate " + pcGetid(this) + " with public key";
            logger.error(msg, cme);
            throw new CertificateException(msg, cme);
        }
    }
 
    /**
     * {@inheritDoc}
     */
    @Override
    public void verify(PublicKey key, String sigProvider) throws CertificateException,
                                                                 NoSuchAlgorithmException,
                                                                 InvalidKeyException,
                                                                 NoSuchProviderException,
                                                                 SignatureException {
        try {
            this.getCertificate().verify(key, sigProvider);
        } catch (CertificateManagementException cme) {
            String msg = "Unable to verify certificate " + pcGetid(this) + " with public key and signature provider " + sigProvider;
            logger.error(msg, cme);
            throw new CertificateException(msg, cme);
        }
    }
    
  	/**
     * Compares two objects allowing for NULLs
     * 
     * @param obj1 The first object to compare
     * @param obj2 The other object to compare
     *
     * @return Returns true if the objects were considered equal, false otherwise
     */ 	
 	public boolean equalObjects( Object obj1, Object obj2 ) {
 		// True when both are null or the same reference. Otherwise delegates to obj1.equals.
 		return (( obj1 == obj2 ) || (( obj1 != null ) && ( obj1.equals( obj2 ))));
 	}

    /** {@inheritDoc} */
    public boolean equals(Object other) {
      	if (this == other) {
            return true;
       	}
    	
       	if (other == null) {
            return false;
        }

    	// Exact class equality means an instance is never equal to an instance of a subclass.
    	if ( !other.getClass().equals( this.getClass() ) ) {
        	return false;    		
        }
        
		ManagedX509Certificate otherCertificate = (ManagedX509Certificate) other;
        
		// Different IDs means they are not equal
        if ( !equalObjects( getId(), otherCertificate.getId() ) ) {
		   	return false;
		}
        
		// Different friendly names mean they are not equal
		if ( !equalObjects( pcGetfriendlyName(this), pcGetfriendlyName(otherCertificate) ) ) {
			return false;
		}

        // Different Usages means they are not equal
    	if ( !equalObjects( getUsage(), otherCertificate.getUsage() ) ) {
		   	return false;
		}
        
        try {
            // Ok, compare the raw Certificates. The "equalObjects()" method also handles null check,
            // so the result returned by that method is returned as the result of this method
    		return equalObjects( getCertificate(), otherCertificate.getCertificate() ) ;
        } catch( CertificateManagementException cme ) {
        	// Return false on Exeption
        	return false;
        }
    }

    /**
     * Exports this certificate as a binary in PKCS#7 format to the given stream.
     *
     * @param stream The stream to write to
     * @exception IOException if an error occurs while writing to the stream
     * @exception CertificateManagementException if an error occurs during data retrieval
     */
    public void exportCMS(OutputStream stream) throws IOException, CertificateManagementException {
        // The PKCS#7 output holds this single certificate, with no issuers.
        export(new X509Certificate[]{getCertificate()}, stream);
    }

    /**
     * Exports this certificate as a DER binary to the given stream.
     *
     * @param stream The stream to write to
     * @exception IOException if an error occurs while writing to the stream
     */
	public void exportDER(OutputStream stream) throws IOException {
    	stream.write(getEncoded());
    }

	/**
	 * Exports the given certificates as a binary in PKCS#7 format to the given stream.
	 * 
	 * @param certs Array of certificates to be exported
	 * @param stream
	 *            The stream to write to
	 * @exception IOException
	 *                if an error occurs while writing to the stream
	 * @exception CertificateManagementException
	 *                if an error occurs during data retrieval
	 */
	protected void export(X509Certificate[] certs, OutputStream stream) throws IOException, CertificateManagementException {
		try {
			CertificatesOnly certsOnly = new CertificatesOnly(certs);
			certsOnly.writeTo(stream);
		} catch (CrossworksMessageException e) {
			String msg = "Unable to export certificates";
			logger.error(msg, e);
			throw new CertificateManagementException(msg, e);
		}
	}

    /**
     * Exports the path of this certificate as a binary in PKCS#7 format to the given stream.
     *
     * @param stream The stream to write to
     * @exception IOException if an error occurs while writing to the stream
     * @exception CertificateManagementException if an error occurs during data retrieval
     */
    public void exportPath(OutputStream stream) throws IOException, CertificateManagementException {
        try {
            // The exported path is built from the certificates that findIssuer finds in the store.
            // An incomplete path fails with IncompleteCertificatePathException instead of
            // exporting part of it.
            export(getX509CertificatePath().toArray(), stream);
        } catch (CertPathBuilderException cpbe) {
            String msg = "Unable to export path of managed X.509 certificate " + pcGetid(this);
            logger.error(msg, cpbe);
            throw new CertificateManagementException(msg, cpbe);
        }
    }

    /**
     * Finds the issuer of this certificate. This method searches the stored certificates whose subject matches the
     * issuer name of this certificate (and the serial number and key identifier of the Authority Key Identifier
     * extension, if present) and keeps those that verify this certificate. Self-signed issuers are preferred over
     * other issuers, and currently valid issuers over issuers which are not.
     *
     * @return The purported certificate that issued this certificate, otherwise null.
     * @exception CertificateManagementException Thrown if there is an error constructing the certificate for searching.
     */
    public ManagedX509Certificate findIssuer() throws CertificateManagementException {
        // Returning this makes a root its own issuer. findRootIssuer and primGetPath test
        // isSelfSigned before calling, so they never get this back.
        if (isSelfSigned()) {
            return this;
        }

        X509Certificate x509Cert = getCertificate();
        ManagedX509CertSelector selector = new ManagedX509CertSelector();
        selector.setSubject(x509Cert.getIssuer());
        AuthorityKeyIdentifier aki = x509Cert.getAuthorityKeyIdentifier();
        // The search always matches on the issuer name. The AKI serial number and key identifier
        // narrow it further only when the extension carries them.
        if (aki != null) {
            BigInteger serialNumber = aki.getSerialNumber();
            if (serialNumber != null) {
                selector.setSerialNumber(serialNumber);
            }
            byte[] keyIdentifier = aki.getKeyIdentifier();
            if (keyIdentifier != null) {
                selector.setSubjectKeyIdentifier(keyIdentifier);
                selector.setMustMatchSubjectKeyIdentifier(false);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Finding issuer for:\n" + this + " using: " + selector);
        }
        Collection<? extends Certificate> certs;
        try {
            certs = Crossworks.getInstance().getCertificateStore().getCertificates(selector);
        } catch (CertStoreException cse) {
            String msg = "Unable to retrieve certificates with selector: " + selector;
            logger.error(msg, cse);
            throw new CertificateManagementException(msg, cse);
        }
        // An empty search returns null instead of throwing, which ends path building in
        // primGetPath and findRootIssuer.
        if (certs.size() == 0) {
            return null;
        }
        ManagedX509Certificate bestSelfSignedIssuer = null;
        ManagedX509Certificate bestNonSelfSignedIssuer = null;
        // Each candidate is first checked by verifying this certificate's signature with the
        // candidate's public key. A self-signed issuer always wins over a non-self-signed one,
        // even when it is expired and the other is currently valid. Within each kind, a currently
        // valid candidate replaces any earlier choice, while a candidate that fails the validity
        // check only fills an empty slot. Example: A is valid and not self-signed, B is expired
        // and self-signed, so B is returned.
        for (Certificate cert : certs) {
            ManagedX509Certificate mCert = (ManagedX509Certificate) cert;
            try {
                // Only a SignatureException marks a candidate as not the issuer. Any other failure
                // is logged as an error and that candidate is skipped, so the result comes from
                // the remaining candidates.
                verify(cert.getPublicKey());
                // If we got here, we have found an issuer
                if (logger.isDebugEnabled()) {
                    logger.debug("Found an issuer:\n" + cert + "for:\n" + this);
                }
                try {
                    // Check validity and prefer issuers which are currently
                    // valid over issuers which are not.
                    mCert.getCertificate().checkValidity();
                    // If the issuer is still valid then ....
                    if (mCert.isSelfSigned()) {
                        // If it is a self signed cert then it is the best issuer
                        bestSelfSignedIssuer = mCert;
                    } else {
                        // Save if it is prefered
                        bestNonSelfSignedIssuer = mCert;
                    }
                } catch (CertificateException ce) {
                    // Prefer issuers which are currently valid over
                    // issuers which are not.
                    if (mCert.isSelfSigned()) {
                        // A candidate that fails checkValidity is kept only as a fallback and
                        // never displaces a candidate already chosen, whether that one was valid
                        // or not.
                        if (bestSelfSignedIssuer == null) {
                            bestSelfSignedIssuer = mCert;
                        }
                    } else if (bestNonSelfSignedIssuer == null) {
                        bestNonSelfSignedIssuer = mCert;
                    }
                }
            } catch (SignatureException se) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Found non-issuer:\n" + cert + " for:\n" + this);
                }
            } catch (Exception e) {
                logger.error(
                    "Unexpected exception while checking if;\n" + this + " is issued by:\n" + cert,
                    e);
            }
        }
        // A non-self-signed issuer is returned only when no verified self-signed candidate was
        // found. If no candidate verified at all, the result is null, just as when the search
        // finds nothing.
        ManagedX509Certificate bestIssuer =
            (bestSelfSignedIssuer != null) ? bestSelfSignedIssuer : bestNonSelfSignedIssuer;
        if (logger.isDebugEnabled()) {
            if (bestIssuer != null) {
                logger.debug("Found issuer:\n" + bestIssuer + " for:\n" + this);
            } else {
                logger.debug("No issuer found for:\n" + this);
            }
        }
        return bestIssuer;
    }

    /**
     * Finds the issuer the certificate by calling findIssuer() and then following the chain to the root. Returns a root
     * CA.
     *
     * @see #findIssuer()
     * @return ManagedX509Certificate with the root CA issuer or null.
     * @throws CertificateManagementException
     */
    public ManagedX509Certificate findRootIssuer() throws CertificateManagementException {
        ManagedX509Certificate issuer = this;
        // The walk ends at the first self-signed certificate, or returns null as soon as an issuer
        // cannot be found.
        while ((issuer != null) && !issuer.isSelfSigned()) {
            issuer = issuer.findIssuer();
        }
        return issuer;
    }

    /**
     * Gets the ID of this certificate.
     *
     * @return The CertificateId of this certificate
     */
    public CertificateId getId() {
        // The id is stored as a string and turned back into a CertificateId on each call.
        return CertificateId.getInstance(pcGetid(this));
    }

    /**
     * Gets the friendly name of this certificate.
     *
     * @return The friendly name for this certificate
     */
    public String getFriendlyName() {
        return pcGetfriendlyName(this);
    }

    /**
     * Will return an X509Certificate
     *
     * @return The certificate in X509Certificate form
     */
    @FortifyValidate("return")
    public X509Certificate getX509Certificate() throws CodingException{
    	// This always decodes the stored bytes again and bypasses both the instance field and
    	// x509Cache.
    	return new X509Certificate(getEncodedCertificate());
    }

    /**
     * Gets the X.509 certificate from this object. This may be decoding and storing an instance of
     * X509Certificate.
     *
     * @return The underlying X.509 certificate
     * @exception CertificateManagementException Thrown if there is an error getting the certificate
     */
    public X509Certificate getCertificate() throws CertificateManagementException {
        // Decoding is lazy and has two levels: this instance's transient field, then the shared
        // x509Cache, and only then getX509Certificate. The transient field is not written by
        // writeExternal, so a deserialized copy goes through the cache again.
        if (certificate == null) {
        	try {
        		// The cache key is the stored base64 issuer name, '_' and the lowercase hex
        		// serial, e.g. serial 255 gives a key ending in "_ff". The id is not part of the
        		// key, so rows with the same issuer and serial share one decoded object.
        		certificate = x509Cache.get(pcGetbase64IssuerName(this) + '_' + pcGethexStrSerialNumber(this));
        		
        		if(certificate == null) {
        			// The lookup and the put are separate calls on the synchronized map. Two
        			// threads that miss at the same time both decode and both put, and each
        			// instance keeps the object it decoded.
        			certificate = getX509Certificate();
        			x509Cache.put(pcGetbase64IssuerName(this) + '_' + pcGethexStrSerialNumber(this), certificate);
        		}
            } catch (CodingException ce) {
                String msg = "Unable to decode encoded certificate " + pcGetid(this);
                logger.error(msg, ce);
                throw new CertificateManagementException(msg, ce);
            } catch (Exception e) {
        	    String msg = e.getMessage();
        	
        	    if (Crossworks.getInstance().isFipsMode()) {
        	        // if this is running in FIPS mode, only warn
        	        logger.warn("Certificate is not being used in FIPS mode : " + msg);
        	    } else {
        	        // otherwise, log it as an error
        	        logger.error(msg, e);
        	    }
        	
        	    // Throw an exception so that the certificate is not used
        	    throw new CertificateManagementException(msg, e);
            }
        }
        return certificate;
    }

    /** {@inheritDoc} */
    public byte[] getEncoded() {
        try {
            // Returns null instead of throwing when encoding or decoding fails, so callers must
            // check for null.
            return getCertificate().getEncoded();
        } catch (CertificateEncodingException cee) {
            logger.error("Unable to get encoded form of a managed X.509 certificate " + pcGetid(this), cee);
            return null;
        } catch (CertificateManagementException cme) {
            logger.error("Unable to get encoded form of a managed X.509 certificate " + pcGetid(this), cme);
            return null;
        }
    }

    /** {@inheritDoc} */
    public PublicKey getPublicKey() {
        try {
            // Returns null when the certificate cannot be decoded.
            return getCertificate().getPublicKey();
        } catch (CertificateManagementException cme) {
            return null;
        }
    }

    /**
     * Gets the certificate path of this certificate.
     *
     * @return The List of certificates constructed from this certificates through it's issuers
     * @exception CertificateManagementException Thrown if there is an error getting the certificates
     * @exception IncompleteCertificatePathException if a self-signed root certificate is not found
     */
    public List<ManagedX509Certificate> getPath() throws CertificateManagementException,
            IncompleteCertificatePathException {
        // primGetPath always puts this certificate first, so the list is never empty and the last
        // element always exists.
        List<ManagedX509Certificate> path = primGetPath();
        ManagedX509Certificate last = path.get(path.size() - 1);
        if (!last.isSelfSigned()) {
            String msg =
                "Unable to retrieve path for " + this + " because unable to find issuer for "
                    + last;
            // Only a debug message is logged, because an incomplete path is reported through the
            // exception, which carries the partial path.
            logger.debug(msg);
            throw new IncompleteCertificatePathException(msg, path);
        }
        return path;
    }

    /**
     * This method is needed so that we can safely have the self-signed check in the path, without recursion problems.
     *
     * @return Incomplete certificate chain
     * @exception CertificateManagementException
     */
    protected List<ManagedX509Certificate> primGetPath() throws CertificateManagementException {
        List<ManagedX509Certificate> path = new ArrayList<ManagedX509Certificate>();
        ManagedX509Certificate cert = this;
        path.add(cert);
        // The path runs from this certificate toward the root. The loop stops at a self-signed
        // certificate or when no issuer is found, and in that case the last element is not
        // self-signed.
        while (!cert.isSelfSigned()) {
            ManagedX509Certificate issuer = cert.findIssuer();
            if (issuer != null) {
                path.add(issuer);
            } else {
                break;
            }
            cert = issuer;
        }
        return path;
    }

    /**
     * Builds the X.509 certificate path of this certificate.
     *
     * @return The path from this certificate to its self-signed root
     */
    public X509CertificatePath getX509CertificatePath() throws CertificateManagementException,
                                                               IncompleteCertificatePathException {
        X509CertificatePath path = new X509CertificatePath();
        // The X509CertificatePath keeps getPath's order, from this certificate to the root, and
        // fails the same way when no self-signed root is found.
        for (Iterator iter = getPath().iterator(); iter.hasNext();) {
            ManagedX509Certificate cert = (ManagedX509Certificate) iter.next();
            path.addCertificate(cert.getCertificate());
        }
        return path;
    }

    /**
     * Sets the friendly name for this certificate.
     *
     * @param friendlyName Will set the friendly name for this certificate
     */
    public void setFriendlyName(String friendlyName) {
        pcSetfriendlyName(this, friendlyName);
    }

    /**
     * Returns a list of all the PSEs any of whose trust stores contain this certificate.
     *
     * @return list of instances of class {@link PSE}, or an empty list if there are none.
     * @exception CertificateManagementException
     */
    public Collection getAllPSEs() throws CertificateManagementException {
        PSESelector selector = new PSESelector();
        selector.setAnyCertId(getId());
        return PSE.getInstances(selector);
    }

    /**
     * Returns a list of all the PSEs whose personal certificate list contains this certificate.
     *
     * @return list of instances of class {@link PSE}, or an empty list if there are none.
     * @exception CertificateManagementException
     */
    public Collection getPersonalPSEs() throws CertificateManagementException {
        PSESelector selector = new PSESelector();
        selector.setPersonalCertId(getId());
        return PSE.getInstances(selector);
    }

    /**
     * Returns a list of all the PSEs whose trust store contains this certificate.
     *
     * @return list of instances of class {@link PSE}, or an empty list if there are none.
     * @exception CertificateManagementException
     */
    public Collection getTrustedPSEs() throws CertificateManagementException {
        PSESelector selector = new PSESelector();
        selector.setTrustedCertId(getId());
        return PSE.getInstances(selector);
    }

    /**
     * Gets the state of this certificate (based on valid date, basically).
     *
     * @return The state of this certificate
     */
    public CertificateState getState() {
        try {
            // A certificate that cannot be decoded reports UNKNOWN instead of throwing.
            return CertificateState.from(getCertificate());
        } catch (CertificateManagementException cme) {
            logger.error("Unable to determine certificate state, returning UNKNOWN", cme);
            return CertificateState.UNKNOWN;
        }
    }

    /**
     * Gets the key usage set in this certificate.
     *
     * @return The CertificateUsage allowed by this certificate
     */
    public CertificateUsage getUsage() {
        // A new CertificateUsage is created from the stored usage string on every call.
        return new CertificateUsage(pcGetusage(this));
    }

    /** Persists this certificate, recording its validity dates when they can be read. */
    public void store() {
        EntityManager manager = DataStoreUtil.getEntityManager(this);
        try {
            // The validity dates are copied from the decoded certificate before persisting. If
            // decoding or reading fails, the exception is ignored and the row keeps its current
            // dates, 0 for a new instance.
            setBeginDate(getCertificate().getNotBefore().getTime());
            setEndDate(getCertificate().getNotAfter().getTime());
        } catch (Exception e) {

        }
        // Each call runs in a transaction of its own on the entity manager from DataStoreUtil.
        manager.getTransaction().begin();
        manager.persist(this);
        manager.getTransaction().commit();
    }

    /** Removes this certificate from the store and from the certificate caches of all nodes. */
    public void delete() {
        EntityManager manager = PersistenceUtil.getEntityManager(this);
        // If no entity manager is found, nothing is removed from the store or from any cache.
        if (manager == null) {
            return;
        }
        manager.getTransaction().begin();
        manager.remove(this);
        manager.getTransaction().commit();

		// Local and remote cache entries are cleared only after the removal has committed.
		removeFromCache(pcGetbase64IssuerName(this), pcGethexStrSerialNumber(this));
 		// A failed broadcast is only logged. Other nodes may keep serving the decoded certificate
 		// from their x509Cache until it is evicted.
 		broadcastRemoveFromCache(pcGetbase64IssuerName(this), pcGethexStrSerialNumber(this));
	}

     /** Removes this object from the local certificate cache.  */
    private static void removeFromCache(String base64IssuerName, String hexStrSerialNumber) {
    	x509Cache.remove(base64IssuerName + '_' + hexStrSerialNumber);
    }

    /** Broadcasts a message to remove this object from the cache of all maintenance nodes. */
    private static void broadcastRemoveFromCache(String base64IssuerName, String hexStrSerialNumber) {
    	try {
    		DeleteCacheEntry messageObj = new DeleteCacheEntry(base64IssuerName, hexStrSerialNumber);
    		// Only maintenance node types receive the message.
    		Messenger.getInstance().exclusiveBroadcast(messageObj, NodeType.MAINTENANCE_NODE_TYPES);
    	} catch (BroadcastException be) {
    		logger.warn("Could not notify all cluster nodes to remove from the cache certificate with SN: " + hexStrSerialNumber);
    	}
    }

    /** Message type used to remove a ManagedX509Certificate from all node's caches. */
    private static class DeleteCacheEntry extends Message {
    	private String base64IssuerName;
    	private String hexStrSerialNumber;

    	private DeleteCacheEntry(String base64IssuerName, String hexStrSerialNumber) {
    		this.base64IssuerName = base64IssuerName;
    	    this.hexStrSerialNumber = hexStrSerialNumber;
    	}

    	/**
    	 * Runs on the receiving node and removes only that node's x509Cache entry, using the same
    	 * issuer and serial key format as getCertificate.
    	 */
    	public void execute() throws Throwable {
    		removeFromCache(base64IssuerName, hexStrSerialNumber);
    	}
    }

    /**
     * Gets the encoded version of this certificate.
     *
     * @return The encoded form of this certificate's certificate object.
     */
    protected byte[] getEncodedCertificate() {
        return pcGetencodedCertificate(this);
    }

    /**
     * Initializes the certificate object and the X.509 sub-element fields from the fields of the given X.509
     * certificate.
     *
     */
    protected void initialize(X509Certificate cert)
        throws CertificateManagementException, CertificateEncodingException, CodingException {

        // The decoded object is stored first because the encoded bytes below are taken from it.
        certificate = cert;
        pcSetbase64IssuerName(this, cert.getIssuer().toBase64());
        // The serial is stored as lowercase hex without leading zeros, e.g. serial 255 is stored
        // as "ff". Together with the base64 issuer name it forms the x509Cache key.
        pcSethexStrSerialNumber(this, cert.getSerialNumber().toString(16));
        pcSetbase64SubjectName(this, cert.getSubject().toBase64());
        pcSetencodedCertificate(this, certificate.getEncoded());
        pcSetissuerCommonName(this, cert.getIssuer().getCommonName());
        pcSetsubjectCommonName(this, cert.getSubject().getCommonName());
        pcSetsubjectEmailAddress(this, cert.getSubject().getEmailAddress());
        pcSetisSelfSigned(this, cert.isSelfSigned());
        // certType, beginDate, endDate and friendlyName are not set here. store fills the dates,
        // and the type is set only through setCertType.
        pcSetusage(this, CertificateUsage.from(cert).getValue());
        // A certificate without a subject key identifier stores null. Otherwise the value is
        // capped by subjectKeyIdentifierHexString.
        pcSethexStrSubjectKeyIdentifier(this,
            cert.getSubjectKeyIdentifier() == null ? null
                : subjectKeyIdentifierHexString(cert.getSubjectKeyIdentifier().get()));
    }

    /**
     * Return a Collection containing all the various metadata associated with this certificate.
     *
     * @return Collection containing all the various metadata associated with this certificate.
     */
    public Set<CertificateMetadata> getCertificateMetaData() {
        return pcGetcertificateMetadata(this);
    }

    /**
     * Use this method to set all the new CertificateMetadata associated with this certificate. This Set contains all the
     * objects that are to be persisted, i.e. those retrieved with getCertificateMetaData() along with any newly added. 
     * Upon calling the store method on the certificate, this Set will be stored. To delete objects simply remove them 
     * from the Set and then call store, which calls this method.
     * 
     * @param newCertificateMetadata The Set that is to be persisted
     * @param userID the user ID making this change
     */
    public void setCertificateMetaData(Set<CertificateMetadata> newCertificateMetadata, String userID) {
        // IF WE ARE MODIFYING THE METADATA (NOT JUST INITIALLY SETTING IT) AND LOGGING IS ENABLED,
        // CREATE AN AUDIT LOG ENTRY FOR THE CHANGE
        if (pcGetcertificateMetadata(this) != null
            && newCertificateMetadata != null
            && Event
                .isViable(EventType.Administration_Configuration_CertificateManagement_CertificateMetadataModified)) {

            // IF WE WEREN'T GIVEN A USER ID, SET TO UNKNOWN
            if (StringUtils.isBlank(userID)) {
                // The audit event is published only when both the old and the new sets are
                // non-null and the event type is viable. A blank user id is recorded as "unknown".
                userID = "unknown";
            }

            // CREATE AN EVENT CONTENT OBJECT TO USE TO CREATE THE EVENT
            ExtendedEventContent eec =
                new ExtendedEventContent("Certificate metadata has been modified");
            eec.add(new ExtendedEventContent("User ID", userID));
            eec.add(new ExtendedEventContent("Certificate ID", pcGetid(this)));
            eec.add(new ExtendedEventContent("Friendly name", pcGetfriendlyName(this)));

            // APPEND THE PREVIOUS METADATA
            ExtendedEventContent eecPrevious = new ExtendedEventContent("Previous metadata");
            CertificateMetadata.appendMetadataToExtendedEventContent(eecPrevious, pcGetcertificateMetadata(this));
            eec.add(eecPrevious);

            // APPEND THE NEW METADATA
            ExtendedEventContent eecCurrent = new ExtendedEventContent("New metadata");
            CertificateMetadata.appendMetadataToExtendedEventContent(eecCurrent, newCertificateMetadata);
            eec.add(eecCurrent);

            // PUBLISH THE EVENT
            Event.publish(EventType.Administration_Configuration_CertificateManagement_CertificateMetadataModified, eec);
        }

        // SET THE NEW METADATA
        pcSetcertificateMetadata(this, newCertificateMetadata);
    }

    /**
     * Returns the time, in milliseconds, at which this certificate becomes valid.
     *
     * @return the beginDate time, in milliseconds
     */
    public long getBeginDate() {
        return pcGetbeginDate(this);
    }

    /**
     * Sets the time, in milliseconds, at which this certificate becomes valid.
     *
     * @param beginDate
     */
    public void setBeginDate(long beginDate) {
        pcSetbeginDate(this, beginDate);
    }

    /**
     * Returns the time, in milliseconds, after which this certificate becomes invalid.
     *
     * @return The endDate time, in milliseconds
     */
    public long getEndDate() {
        return pcGetendDate(this);
    }

    /**
     * Sets the time, in milliseconds, after which this certificate becomes invalid.
     *
     * @param endDate Endtime for certificate
     */
    public void setEndDate(long endDate) {
        pcSetendDate(this, endDate);
    }
	
	/*
     * The enhancement code below is the persistence code that OpenJPA generates automatically.
     * */

    public int pcGetEnhancementContractVersion() {
        return 2;
    } 

    static Class class$(String className) {
        try {
            // A missing class is turned into an Error, because callers such as the static
            // registration cannot declare a checked exception.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    protected void pcClearFields() {
        base64IssuerName = null;
        base64SubjectName = null;
        beginDate = 0L;
        certType = 0;
        certificateMetadata = null;
        encodedCertificate = null;
        endDate = 0L;
        friendlyName = null;
        hexStrSerialNumber = null;
        hexStrSubjectKeyIdentifier = null;
        id = null;
        isSelfSigned = false;
        issuerCommonName = null;
        jpaId = 0L;
        jpaVersion = 0;
        subjectCommonName = null;
        subjectEmailAddress = null;
        usage = null;
    }

    public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clear) {
        ManagedX509Certificate instance = new ManagedX509Certificate();
        // When clear is set, the instance is reset, so the metadata set created by the field
        // initializer becomes null.
        if (clear) {
            instance.pcClearFields();
        }

        instance.pcStateManager = stateManager;
        // oid must be a LongId; its value becomes jpaId.
        instance.pcCopyKeyFieldsFromObjectId(oid);
        return instance;
    }

    public PersistenceCapable pcNewInstance(StateManager manager, boolean clear) {
        ManagedX509Certificate instance = new ManagedX509Certificate();
        if (clear) {
            instance.pcClearFields();
        }

        instance.pcStateManager = manager;
        return instance;
    }

    // Must equal the length of pcFieldNames.
    protected static int pcGetManagedFieldCount() {
        return 18;
    }

    public void pcReplaceField(int index) {
        // Nothing in this class assigns pcInheritedFieldCount, so it keeps its default 0. Absolute
        // and relative field numbers are therefore equal here, and a negative result is rejected.
        int relativeIndex = index - pcInheritedFieldCount;
        if (relativeIndex < 0) {
            throw new IllegalArgumentException();
        } else {
            switch (relativeIndex) {
                case 0:
                    base64IssuerName = pcStateManager.replaceStringField(this, index);
                    return;
                case 1:
                    base64SubjectName = pcStateManager.replaceStringField(this, index);
                    return;
                case 2:
                    beginDate = pcStateManager.replaceLongField(this, index);
                    return;
                case 3:
                    certType = pcStateManager.replaceIntField(this, index);
                    return;
                case 4:
                    certificateMetadata = (Set) pcStateManager.replaceObjectField(this, index);
                    return;
                case 5:
                    encodedCertificate = (byte[]) pcStateManager.replaceObjectField(this, index);
                    return;
                case 6:
                    endDate = pcStateManager.replaceLongField(this, index);
                    return;
                case 7:
                    friendlyName = pcStateManager.replaceStringField(this, index);
                    return;
                case 8:
                    hexStrSerialNumber = pcStateManager.replaceStringField(this, index);
                    return;
                case 9:
                    hexStrSubjectKeyIdentifier = pcStateManager.replaceStringField(this, index);
                    return;
                case 10:
                    id = pcStateManager.replaceStringField(this, index);
                    return;
                case 11:
                    isSelfSigned = pcStateManager.replaceBooleanField(this, index);
                    return;
                case 12:
                    issuerCommonName = pcStateManager.replaceStringField(this, index);
                    return;
                case 13:
                    jpaId = pcStateManager.replaceLongField(this, index);
                    return;
                case 14:
                    jpaVersion = pcStateManager.replaceIntField(this, index);
                    // Loading the version from the state manager marks it as initialized, which
                    // pcIsDetached later consults.
                    pcVersionInit = true;
                    return;
                case 15:
                    subjectCommonName = pcStateManager.replaceStringField(this, index);
                    return;
                case 16:
                    subjectEmailAddress = pcStateManager.replaceStringField(this, index);
                    return;
                case 17:
                    usage = pcStateManager.replaceStringField(this, index);
                    return;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    public void pcReplaceFields(int[] indexArray) {
        for(int i = 0; i < indexArray.length; ++i) {
            this.pcReplaceField(indexArray[i]);
        }

    }

    public void pcProvideField(int index) {
        int relativeIndex = index - pcInheritedFieldCount;
        if (relativeIndex < 0) {
            throw new IllegalArgumentException();
        } else {
            switch (relativeIndex) {
                case 0:
                    pcStateManager.providedStringField(this, index, base64IssuerName);
                    return;
                case 1:
                    pcStateManager.providedStringField(this, index, base64SubjectName);
                    return;
                case 2:
                    pcStateManager.providedLongField(this, index, beginDate);
                    return;
                case 3:
                    pcStateManager.providedIntField(this, index, certType);
                    return;
                case 4:
                    pcStateManager.providedObjectField(this, index, certificateMetadata);
                    return;
                case 5:
                    pcStateManager.providedObjectField(this, index, encodedCertificate);
                    return;
                case 6:
                    pcStateManager.providedLongField(this, index, endDate);
                    return;
                case 7:
                    pcStateManager.providedStringField(this, index, friendlyName);
                    return;
                case 8:
                    pcStateManager.providedStringField(this, index, hexStrSerialNumber);
                    return;
                case 9:
                    pcStateManager.providedStringField(this, index, hexStrSubjectKeyIdentifier);
                    return;
                case 10:
                    pcStateManager.providedStringField(this, index, id);
                    return;
                case 11:
                    pcStateManager.providedBooleanField(this, index, isSelfSigned);
                    return;
                case 12:
                    pcStateManager.providedStringField(this, index, issuerCommonName);
                    return;
                case 13:
                    pcStateManager.providedLongField(this, index, jpaId);
                    return;
                case 14:
                    pcStateManager.providedIntField(this, index, jpaVersion);
                    return;
                case 15:
                    pcStateManager.providedStringField(this, index, subjectCommonName);
                    return;
                case 16:
                    pcStateManager.providedStringField(this, index, subjectEmailAddress);
                    return;
                case 17:
                    pcStateManager.providedStringField(this, index, usage);
                    return;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    public void pcProvideFields(int[] indexArray) {
        for(int i = 0; i < indexArray.length; ++i) {
            this.pcProvideField(indexArray[i]);
        }

    }

    protected void pcCopyField(ManagedX509Certificate certificate, int index) {
        int relativeIndex = index - pcInheritedFieldCount;
        if (relativeIndex < 0) {
            throw new IllegalArgumentException();
        } else {
            switch (relativeIndex) {
                case 0:
                    base64IssuerName = certificate.base64IssuerName;
                    return;
                case 1:
                    base64SubjectName = certificate.base64SubjectName;
                    return;
                case 2:
                    beginDate = certificate.beginDate;
                    return;
                case 3:
                    certType = certificate.certType;
                    return;
                case 4:
                    certificateMetadata = certificate.certificateMetadata;
                    return;
                case 5:
                    encodedCertificate = certificate.encodedCertificate;
                    return;
                case 6:
                    endDate = certificate.endDate;
                    return;
                case 7:
                    friendlyName = certificate.friendlyName;
                    return;
                case 8:
                    hexStrSerialNumber = certificate.hexStrSerialNumber;
                    return;
                case 9:
                    hexStrSubjectKeyIdentifier = certificate.hexStrSubjectKeyIdentifier;
                    return;
                case 10:
                    id = certificate.id;
                    return;
                case 11:
                    isSelfSigned = certificate.isSelfSigned;
                    return;
                case 12:
                    issuerCommonName = certificate.issuerCommonName;
                    return;
                case 13:
                    jpaId = certificate.jpaId;
                    return;
                case 14:
                    jpaVersion = certificate.jpaVersion;
                    return;
                case 15:
                    subjectCommonName = certificate.subjectCommonName;
                    return;
                case 16:
                    subjectEmailAddress = certificate.subjectEmailAddress;
                    return;
                case 17:
                    usage = certificate.usage;
                    return;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    public void pcCopyFields(Object object, int[] indexArray) {
        ManagedX509Certificate source = (ManagedX509Certificate)object;
        // Both objects must share the same state manager, and that manager must not be null. Two
        // unmanaged objects pass the first check and fail with IllegalStateException.
        if (source.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        } else if (pcStateManager == null) {
            throw new IllegalStateException();
        } else {
            for(int i = 0; i < indexArray.length; ++i) {
                this.pcCopyField(source, indexArray[i]);
            }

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
        if (pcStateManager == null) {
            return false;
        } else {
            StateManager stateManager = pcStateManager;
            // Fields changed without going through the setters are detected here before the dirty
            // flag is read.
            RedefinitionHelper.dirtyCheck(stateManager);
            return stateManager.isDirty();
        }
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
        if (pcStateManager != null) {
            pcStateManager.dirty(fieldName);
        }
    }

    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    public Object pcGetVersion() {
        // With no state manager attached, the version comes from the plain field, boxed.
        return pcStateManager == null ? new Integer(jpaVersion) : pcStateManager.getVersion();
    }

    // If a manager is already attached, it decides what replaces it. Otherwise the given manager,
    // possibly null, is attached directly.
    public synchronized void pcReplaceStateManager(StateManager manager) throws SecurityException {
        if (pcStateManager != null) {
            pcStateManager = pcStateManager.replaceStateManager(manager);
        } else {
            pcStateManager = manager;
        }

    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) {
        // This class builds object ids only through pcNewObjectIdInstance from jpaId. Copying key
        // fields into an id object always throws.
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object context) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId) {
        LongId id = (LongId)objectId;
        // 13 is the position of jpaId in pcFieldNames.
        consumer.storeLongField(13 + pcInheritedFieldCount, id.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object context) {
        jpaId = ((LongId)context).getId();
    }

    public Object pcNewObjectIdInstance(Object key) {
        // The key must be a String. LongId is built from its text.
        return new LongId(managedCertificateClass != null ? managedCertificateClass
                : (managedCertificateClass = class$("com.elronor.crossworks.certmgmt.ManagedX509Certificate")),
                (String)key);
    }

    public Object pcNewObjectIdInstance() {
        return new LongId(managedCertificateClass != null ? managedCertificateClass
                : (managedCertificateClass = class$("com.elronor.crossworks.certmgmt.ManagedX509Certificate")),
                jpaId);
    }

    private static final String pcGetbase64IssuerName(ManagedX509Certificate certificate) {
        if (certificate.pcStateManager == null) {
            return certificate.base64IssuerName;
        } else {
            int field = pcInheritedFieldCount + 0;
            // With a state manager attached, accessingField is called before the read so OpenJPA
            // can load the field first, for example the lazily fetched certificateMetadata.
            // Without one, the plain field is returned. Every pcGet helper below follows this
            // pattern with its own field number.
            certificate.pcStateManager.accessingField(field);
            return certificate.base64IssuerName;
        }
    }

    private static final void pcSetbase64IssuerName(ManagedX509Certificate certificate, String value) {
        if (certificate.pcStateManager == null) {
            certificate.base64IssuerName = value;
        } else {
            // With a state manager attached, the change goes through settingStringField so the
            // manager can record the old and new values and mark the field dirty. Every pcSet
            // helper below follows this pattern.
            certificate.pcStateManager.settingStringField(certificate, pcInheritedFieldCount + 0,
                    certificate.base64IssuerName, value, 0);
        }
    }

    private static final String pcGetbase64SubjectName(ManagedX509Certificate certificate) {
        if (certificate.pcStateManager == null) {
            return certificate.base64SubjectName;
        } else {
            int field = pcInheritedFieldCount + 1;
            certificate.pcStateManager.accessingField(field);
            return certificate.base64SubjectName;
        }
    }

    private static final void pcSetbase64SubjectName(ManagedX509Certificate certificate, String value) {
        if (certificate.pcStateManager == null) {
            certificate.base64SubjectName = value;
        } else {
            certificate.pcStateManager.settingStringField(certificate, pcInheritedFieldCount + 1,
                    certificate.base64SubjectName, value, 0);
        }
    }

    private static final long pcGetbeginDate(ManagedX509Certificate certificate) {
        if (certificate.pcStateManager == null) {
            return certificate.beginDate;
        } else {
            int field = pcInheritedFieldCount + 2;
            certificate.pcStateManager.accessingField(field);
            return certificate.beginDate;
        }
    }

    private static final void pcSetbeginDate(ManagedX509Certificate certificate, long newBeginDate) {
        if (certificate.pcStateManager == null) {
            certificate.beginDate = newBeginDate;
        } else {
            certificate.pcStateManager.settingLongField(certificate, pcInheritedFieldCount + 2, certificate.beginDate,
                    newBeginDate, 0);
        }
    }

    private static final int pcGetcertType(ManagedX509Certificate instance) {
        if (instance.pcStateManager == null) {
            return instance.certType;
        } else {
            int field = pcInheritedFieldCount + 3;
            instance.pcStateManager.accessingField(field);
            return instance.certType;
        }
    }

    private static final void pcSetcertType(ManagedX509Certificate instance, int value) {
        if (instance.pcStateManager == null) {
            instance.certType = value;
        } else {
            instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 3, instance.certType, value, 0);
        }
    }

    private static final Set pcGetcertificateMetadata(ManagedX509Certificate instance) {
        if (instance.pcStateManager == null) {
            return (Set)instance.certificateMetadata;
        } else {
            int field = pcInheritedFieldCount + 4;
            instance.pcStateManager.accessingField(field);
            return (Set)instance.certificateMetadata;
        }
    }

    private static final void pcSetcertificateMetadata(ManagedX509Certificate instance, Set value) {
        if (instance.pcStateManager == null) {
            instance.certificateMetadata = value;
        } else {
            instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 4, instance.certificateMetadata, value,
                    0);
        }
    }

    private static final byte[] pcGetencodedCertificate(ManagedX509Certificate instance) {
        if (instance.pcStateManager == null) {
            return instance.encodedCertificate;
        } else {
            int field = pcInheritedFieldCount + 5;
            instance.pcStateManager.accessingField(field);
            return instance.encodedCertificate;
        }
    }

    private static final void pcSetencodedCertificate(ManagedX509Certificate instance, byte[] value) {
        if (instance.pcStateManager == null) {
            instance.encodedCertificate = value;
        } else {
            instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 5, instance.encodedCertificate, value,
                    0);
        }
    }

    private static final long pcGetendDate(ManagedX509Certificate instance) {
        if (instance.pcStateManager == null) {
            return instance.endDate;
        } else {
            int field = pcInheritedFieldCount + 6;
            instance.pcStateManager.accessingField(field);
            return instance.endDate;
        }
    }

    private static final void pcSetendDate(ManagedX509Certificate instance, long value) {
        if (instance.pcStateManager == null) {
            instance.endDate = value;
        } else {
            instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 6, instance.endDate, value, 0);
        }
    }

    private static final String pcGetfriendlyName(ManagedX509Certificate instance) {
        if (instance.pcStateManager == null) {
            return instance.friendlyName;
        } else {
            int field = pcInheritedFieldCount + 7;
            instance.pcStateManager.accessingField(field);
            return instance.friendlyName;
        }
    }

    private static final void pcSetfriendlyName(ManagedX509Certificate instance, String value) {
        if (instance.pcStateManager == null) {
            instance.friendlyName = value;
        } else {
            instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 7, instance.friendlyName, value, 0);
        }
    }

    private static final String pcGethexStrSerialNumber(ManagedX509Certificate instance) {
        if (instance.pcStateManager == null) {
            return instance.hexStrSerialNumber;
        } else {
            int field = pcInheritedFieldCount + 8;
            instance.pcStateManager.accessingField(field);
            return instance.hexStrSerialNumber;
        }
    }

    private static final void pcSethexStrSerialNumber(ManagedX509Certificate instance, String value) {
        if (instance.pcStateManager == null) {
            instance.hexStrSerialNumber = value;
        } else {
            instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 8, instance.hexStrSerialNumber, value, 0);
        }
    }

    private static final String pcGethexStrSubjectKeyIdentifier(ManagedX509Certificate instance) {
        if (instance.pcStateManager == null) {
            return instance.hexStrSubjectKeyIdentifier;
        } else {
            int field = pcInheritedFieldCount + 9;
            instance.pcStateManager.accessingField(field);
            return instance.hexStrSubjectKeyIdentifier;
        }
    }

    private static final void pcSethexStrSubjectKeyIdentifier(ManagedX509Certificate instance, String value) {
        if (instance.pcStateManager == null) {
            instance.hexStrSubjectKeyIdentifier = value;
        } else {
            instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 9, instance.hexStrSubjectKeyIdentifier, value, 0);
        }
    }

    private static final String pcGetid(ManagedX509Certificate instance) {
        if (instance.pcStateManager == null) {
            return instance.id;
        } else {
            int field = pcInheritedFieldCount + 10;
            instance.pcStateManager.accessingField(field);
            return instance.id;
        }
    }

    private static final void pcSetid(ManagedX509Certificate instance, String value) {
        if (instance.pcStateManager == null) {
            instance.id = value;
        } else {
            instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 10, instance.id, value, 0);
        }
    }

    private static final boolean pcGetisSelfSigned(ManagedX509Certificate instance) {
        if (instance.pcStateManager == null) {
            return instance.isSelfSigned;
        } else {
            int field = pcInheritedFieldCount + 11;
            instance.pcStateManager.accessingField(field);
            return instance.isSelfSigned;
        }
    }

    private static final void pcSetisSelfSigned(ManagedX509Certificate instance, boolean value) {
        if (instance.pcStateManager == null) {
            instance.isSelfSigned = value;
        } else {
            instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 11, instance.isSelfSigned, value, 0);
        }
    }

    private static final String pcGetissuerCommonName(ManagedX509Certificate instance) {
        if (instance.pcStateManager == null) {
            return instance.issuerCommonName;
        } else {
            int field = pcInheritedFieldCount + 12;
            instance.pcStateManager.accessingField(field);
            return instance.issuerCommonName;
        }
    }

    private static final void pcSetissuerCommonName(ManagedX509Certificate instance, String value) {
        if (instance.pcStateManager == null) {
            instance.issuerCommonName = value;
        } else {
            instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 12, instance.issuerCommonName, value, 0);
        }
    }

    private static final long pcGetjpaId(ManagedX509Certificate instance) {
        if (instance.pcStateManager == null) {
            return instance.jpaId;
        } else {
            int field = pcInheritedFieldCount + 13;
            instance.pcStateManager.accessingField(field);
            return instance.jpaId;
        }
    }

    private static final void pcSetjpaId(ManagedX509Certificate instance, long value) {
        if (instance.pcStateManager == null) {
            instance.jpaId = value;
        } else {
            instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 13, instance.jpaId, value, 0);
        }
    }

	private static final int pcGetjpaVersion(ManagedX509Certificate instance) {
		if (instance.pcStateManager == null) {
			return instance.jpaVersion;
		}
		int field = pcInheritedFieldCount + 14;
		instance.pcStateManager.accessingField(field);
		return instance.jpaVersion;
    }

	private static final void pcSetjpaVersion(ManagedX509Certificate instance, int value) {
		if (instance.pcStateManager == null) {
			instance.jpaVersion = value;
			// Without a state manager, setting the version directly also marks it initialized.
			// This is the only setter that does more than assign.
			instance.pcVersionInit = true;
			return;
		}
		instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 14, instance.jpaVersion, value, 0);
	}
    
    private static final String pcGetsubjectCommonName(ManagedX509Certificate instance) {
        if (instance.pcStateManager == null) {
            return instance.subjectCommonName;
        } else {
            int field = pcInheritedFieldCount + 15;
            instance.pcStateManager.accessingField(field);
            return instance.subjectCommonName;
        }
    }

    private static final void pcSetsubjectCommonName(ManagedX509Certificate instance, String value) {
        if (instance.pcStateManager == null) {
            instance.subjectCommonName = value;
        } else {
            instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 15, instance.subjectCommonName, value, 0);
        }
    }

    private static final String pcGetsubjectEmailAddress(ManagedX509Certificate instance) {
        if (instance.pcStateManager == null) {
            return instance.subjectEmailAddress;
        } else {
            int field = pcInheritedFieldCount + 16;
            instance.pcStateManager.accessingField(field);
            return instance.subjectEmailAddress;
        }
    }

    private static final void pcSetsubjectEmailAddress(ManagedX509Certificate instance, String value) {
        if (instance.pcStateManager == null) {
            instance.subjectEmailAddress = value;
        } else {
            instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 16, instance.subjectEmailAddress, value, 0);
        }
    }
    
    private static final String pcGetusage(ManagedX509Certificate instance) {
        if (instance.pcStateManager == null) {
            return instance.usage;
        } else {
            int field = pcInheritedFieldCount + 17;
            instance.pcStateManager.accessingField(field);
            return instance.usage;
        }
    }

    private static final void pcSetusage(ManagedX509Certificate instance, String value) {
        if (instance.pcStateManager == null) {
            instance.usage = value;
        } else {
            instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 17, instance.usage, value, 0);
        }
    }

    // The checks run from strongest to weakest evidence. A non-zero version or an initialized
    // version means the object was loaded or stored before. Null means detachment cannot be
    // decided.
    public Boolean pcIsDetached() {
        if(pcStateManager != null) {
            return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
        } else if(((pcGetDetachedState() != null) && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED))) {
            return Boolean.TRUE;
        } else if(jpaVersion != 0) {
            return Boolean.TRUE;
        } else if(pcVersionInit) {
            return Boolean.TRUE;
        } else {
            return null;
        }
    }

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object detachedstate) {
        pcDetachedState = detachedstate;
    }

    // The read order must match writeExternal exactly: unmanaged data, detached state, state
    // manager, then the 18 fields in pcFieldNames order.
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        pcReadUnmanaged(input);
        pcSetDetachedState(input.readObject());
        // A null here, which writeExternal writes when no state manager is attached, leaves
        // pcStateManager null.
        pcReplaceStateManager((StateManager)input.readObject());
        base64IssuerName = (String)input.readObject();
        base64SubjectName = (String)input.readObject();
        beginDate = input.readLong();
        certType = input.readInt();
        certificateMetadata = (Set)input.readObject();
        if(pcStateManager != null) {
            // The numbers passed here are the field numbers of certificateMetadata (4) and
            // encodedCertificate (5), the two fields read as plain objects rather than strings or
            // primitives.
            pcStateManager.proxyDetachedDeserialized(4);
        }

        encodedCertificate = (byte[])input.readObject();
        if(pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(5);
        }

        endDate = input.readLong();
        friendlyName = (String)input.readObject();
        hexStrSerialNumber = (String)input.readObject();
        hexStrSubjectKeyIdentifier = (String)input.readObject();
        id = (String)input.readObject();
        isSelfSigned = input.readBoolean();
        issuerCommonName = (String)input.readObject();
        jpaId = input.readLong();
        jpaVersion = input.readInt();
        subjectCommonName = (String)input.readObject();
        subjectEmailAddress = (String)input.readObject();
        usage = (String)input.readObject();
    }

    protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        pcWriteUnmanaged(output);
        if(pcStateManager != null) {
            // When the state manager writes the detached form itself, the field values below are
            // not written.
            if(pcStateManager.writeDetached(output)) {
                return;
            }
        } else {
            output.writeObject(pcGetDetachedState());
            // Writes the null placeholder that readExternal reads back as the state manager.
            output.writeObject((Object)null);
        }

        output.writeObject(base64IssuerName);
        output.writeObject(base64SubjectName);
        output.writeLong(beginDate);
        output.writeInt(certType);
        output.writeObject(certificateMetadata);
        output.writeObject(encodedCertificate);
        output.writeLong(endDate);
        output.writeObject(friendlyName);
        output.writeObject(hexStrSerialNumber);
        output.writeObject(hexStrSubjectKeyIdentifier);
        output.writeObject(id);
        output.writeBoolean(isSelfSigned);
        output.writeObject(issuerCommonName);
        output.writeLong(jpaId);
        output.writeInt(jpaVersion);
        output.writeObject(subjectCommonName);
        output.writeObject(subjectEmailAddress);
        output.writeObject(usage);
    }

    protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
    }

    static {
        // Java runs static initializers in textual order, so this block must stay after
        // pcFieldNames, pcFieldTypes and pcFieldFlags, or null arrays would be registered. The
        // instance passed here is built during class initialization by the no-argument
        // constructor.
        PCRegistry.register(managedCertificateClass != null ? managedCertificateClass
                : (managedCertificateClass = class$("com.elronor.crossworks.certmgmt.ManagedX509Certificate")),
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ManagedX509Certificate", new ManagedX509Certificate());
    }
}
