/*
 * Persists X.509 CRLs as JPA entities. The table row holds only metadata: the identifier, the
 * Base64 issuer name, the update times, the distribution point and the URL. The encoded CRL itself
 * lives in a file under a numbered subdirectory of the configured CRL directory. Building an
 * instance from an X509CRL assigns a new id, caches the decoded CRL, fills in the metadata and
 * writes the file at once; store() then persists the row, and a rollback deletes that file again.
 * Reads go through getCRL(), which tries the instance field, then a shared size-bounded LRU cache
 * keyed by id, then the URL. Every persistent field is read and written through OpenJPA's
 * PersistenceCapable callbacks, so an attached state manager sees each access.
 */
package com.elronor.crossworks.certmgmt;

import com.elronor.common.system.SystemProperties;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.crossworks.x509.X509CRL;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.extensions.AuthorityKeyIdentifier;
import com.elronor.persistence.DataStoreUtil;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.util.PostTransactionAction;
import com.elronor.util.LruMap;
import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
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
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Represents a X.509 CRL.
 *
 */
 @Entity
 @Table(name = "CRLs")
 @edu.umd.cs.findbugs.annotations.SuppressWarnings(
		 value = {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
		 justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class ManagedX509CRL extends CRL implements PersistenceCapable {

    // Shared by all instances and by the inner transaction actions for cache statistics and
    // failure reports.
    private static final Logger logger = Logger.getLogger(ManagedX509CRL.class);

    // Datastore-generated primary key; pcNewInstance and pcCopyKeyFieldsFromObjectId fill it from
    // a LongId object id.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    // Optimistic-lock version maintained by the persistence provider; a nonzero value is also one
    // of the signs pcIsDetached uses to report a detached instance.
    @Version
    @Column(name = "JdoVersion")
    private int  jpaVersion;

    // String form of the CRLId; it is also the key in the shared CRL cache and the base of the CRL
    // file name, so it must be set before the CRL is cached or the file path is built.
    @Column(name = "id")
    private String id;

    // Issuer distinguished name stored as the Base64 text produced by X500Name.toBase64().
    @Column(name = "issuerName")
    private String issuerName;

    // A "file:" URL naming where the encoded CRL is written and read back from; getCRL, writeToURL
    // and both file-deletion paths all resolve this value.
    @Column(name = "url")
    private String url;

    // Epoch milliseconds; when the CRL has no thisUpdate date, initialize stores
    // X509CRLSelector.BEG_OF_TIME instead.
    @Column(name = "thisUpdate")
    private long thisUpdate;

    // Epoch milliseconds; when the CRL has no nextUpdate date, initialize stores
    // X509CRLSelector.END_OF_TIME instead.
    @Column(name = "nextUpdate")
    private long nextUpdate;

    // Only written through setCrlNumber; initialize leaves it at its default of 0.
    @Column(name = "crlNumber")
    private int crlNumber;

    // Grouping key that deleteAll selects on to remove every CRL fetched from one distribution
    // point.
    @Column(name = "distributionPoint")
    private String distributionPoint;

    /** Cached CRL */
    protected transient X509CRL crl;

    // Lazily built by getCache under a class lock; volatile so a thread that skips the lock still
    // sees a fully constructed map.
    private static volatile Map<String, X509CRL> crlCache = null;

    /**
     *  Return an instance of ManagedX509CRL, identified by <tt>id</tt>.
     *
     */
    public static ManagedX509CRL getInstance(CRLId id) throws CRLManagementException {

    	// A null id is rejected before any store lookup is made.
    	if (id == null){
    		throw new IllegalArgumentException("ManagedX509CRL.getInstance(null) not allowed");
    	}
    	try {
    		ManagedX509CRLSelector selector = new ManagedX509CRLSelector();
    		selector.setId(id);

    		// The selector matches on the id only, so at most the first match is used below.
    		Collection crls = getCertificateStore().getCRLs(selector);

    		if (crls.isEmpty()){
    			throw new CRLManagementException("Managed X.509 CRL with id \"" +
    					id + "\" does not exist");
    		}

    		// When several CRLs match the id, whichever the store's collection yields first is
    		// returned.
    		return (ManagedX509CRL) crls.iterator().next();
    	} catch (CertStoreException e){
    		throw new CRLManagementException("Error finding managed CRL with id \"" + id + '"', e);
    	}
    }

    /**
     *  Delete all CRLs related to a specified distribution point.
     *
     */
    public static void deleteAll(String distributionPoint)
    throws CRLManagementException {
        // A blank or null distribution point is treated as nothing to delete rather than as an
        // error.
        if (StringUtils.isBlank(distributionPoint)){
            return;
        }
        ManagedX509CRLSelector selector = new ManagedX509CRLSelector();
        selector.setDistributionPoint(distributionPoint);

        try {

            // Each CRL is deleted in its own transaction by delete(), so a failure part-way leaves
            // the earlier deletions committed.
            for (Object obj : getCertificateStore().getCRLs(selector)) {
                ((ManagedX509CRL) obj).delete();
            }
        } catch (CertStoreException e) {
            String error = "Unable to delete CRLs from distribution point " +
                distributionPoint;
            logger.error(error, e);
            throw new CRLManagementException(error, e);
        }
    }

    // Empties the shared cache of decoded CRLs; instances that already hold a CRL in their own
    // field keep using it, and others reload from their URL on the next getCRL.
    public static void resetCache() {
        getCache().clear();
        if (logger.isDebugEnabled()) {
            logger.debug("CRL in-memory cache contains " +
                getCache().size() + " entries.");
        }
    }

    // Double-checked locking: the null test outside the lock keeps the common path lock-free, and
    // the second test inside stops two threads from each building a map. The size limit comes from
    // the system property crossworks.cache.crl.maxSize and falls back to 150 entries. The LRU map
    // is wrapped in a synchronized map because instances on any thread read and write it.
    private static Map<String, X509CRL> getCache() {
        if (crlCache == null) {
            synchronized(ManagedX509CRL.class) {
               if (crlCache == null) {
                   final String PROPERTY = "crossworks.cache.crl.maxSize";
                   final String SYSPROPDEFAULT = "150";
                   crlCache = Collections.synchronizedMap(
                       new LruMap<String, X509CRL>(
                           SystemProperties.getValueAsInteger(PROPERTY, Integer.parseInt(SYSPROPDEFAULT))));
               }
            }
        }
        return crlCache;
    }

    /**
     *  This constructor should be used by the persistence provider only.
     *
     */
    protected ManagedX509CRL() {

        // Declares the CRL type string "X.509" to java.security.cert.CRL; it also serves as the
        // no-argument constructor the static registration and pcNewInstance rely on.
        super("X.509");
    }

    /**
     * Create a ManagedX509CRL.
     */
    public ManagedX509CRL(X509CRL crl) throws CRLManagementException {

        // The id has to be assigned before initialize, because initialize caches the CRL under the
        // id and builds the file name from it. Construction therefore already writes the CRL file,
        // before any database work happens.
        this();
        setId(new CRLId());
        initialize(crl);
    }

    /**
     * Get the jpa persistence oid.
     *
     * @return a long representing the id for this persistent object
     */
    public long getJpaId() {
        // Reads through the OpenJPA accessor so a managed instance can load the field on demand.
        return pcGetjpaId(this);
    }

    /**
     * Get the jpa persistence version number.
     *
     * @return an int representing the version-id for this persistent object
     */
    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }


    /**
     *  Called to store the ManagedX509CRL in the database.
     *
     */
    public void store() {

    	// The post-store action is registered before persist so that a rolled-back commit removes
    	// the file written during construction.
    	EntityManager em = DataStoreUtil.getEntityManager(this);

    	em.getTransaction().begin();
    	PersistenceUtil.registerTransactionAction(em, getPostStoreAction());
    	em.persist(this);
    	em.getTransaction().commit();
    }

    /**
     *  Called to delete the ManagedX509CRL from the database and from disc.
     *
     */
    public void delete() {

    	// A null entity manager ends the call with no effect on either the cache or the file.
    	EntityManager em = PersistenceUtil.getEntityManager(this);

    	if (em == null){
    		return;
    	}

        // The cache entry is dropped before the transaction, so it is gone even if the commit
        // later fails.
        getCache().remove(pcGetid(this));
        if (logger.isDebugEnabled()) {
            logger.debug("CRL in-memory cache contains " +
                getCache().size() + " entries.");
        }
    	em.getTransaction().begin();
    	// The file is removed only in the post-commit callback, so a rolled-back delete keeps both
    	// the row and its file.
    	PersistenceUtil.registerTransactionAction(em, getPostDeleteAction());
    	em.remove(this);
    	em.getTransaction().commit();
    }

    // The URL is read now and kept in the action, ahead of em.remove, so the callback deletes the
    // file named at that moment.
    public PostTransactionAction getPostDeleteAction() {
        return new PostDeleteAction(pcGeturl(this));
    }

    public PostTransactionAction getPostStoreAction() {
        return new PostStoreAction();
    }

    /**
     *  Get the X509CRL that this instance represents.
     *
     */
    public X509CRL getCRL()
    throws CRLManagementException {
        // Three-level lookup: the transient field, then the shared cache keyed by id, then the
        // file behind the stored URL. setCrl both fills the field and re-caches a freshly parsed
        // CRL. Any failure while opening or parsing is wrapped in CRLManagementException with the
        // id and URL.
        if (crl == null) {
            crl = getCache().get(pcGetid(this));
            if (crl == null) {
                try {
                    InputStream stream = null;
                    try {
                        stream = new URL(getURL()).openStream();
                        setCrl(new X509CRL(stream));
                    } finally {
                        // The stream is closed whether or not parsing succeeds.
                        IoUtil.close(stream);
                    }
                } catch (Exception e) {
                    String error = "Unable to read CRL " + getId() +
                        " from URL " + getURL();
                    logger.error(error, e);
                    throw new CRLManagementException(error, e);
                }
            }
        }

        return crl;
    }

    /**
     *  Find a certificate that issued the CRL.
     *
     * @return Null if issuer was not found.
     */
    public X509Certificate findIssuer()
    throws CRLManagementException {

        if (logger.isDebugEnabled()) {
            logger.debug("Finding issuer for managed CRL:\n" + this);
        }

        // This may load the CRL from its URL; a load failure propagates as CRLManagementException.
        X509CRL crl = getCRL();
        ManagedX509CertSelector selector = new ManagedX509CertSelector();

        // Candidates are certificates whose subject equals the CRL issuer, narrowed by the
        // authority key identifier when one is present.
        selector.setSubject(crl.getIssuer());
        AuthorityKeyIdentifier aki = crl.getAuthorityKeyIdentifier();

        if (aki != null) {
            BigInteger serialNumber = aki.getSerialNumber();

            // The serial number and the key identifier are each optional in the extension, so each
            // is applied only when present.
            if (serialNumber != null) {
                selector.setSerialNumber(serialNumber);
            }
            byte[] keyIdentifier = aki.getKeyIdentifier();

            if (keyIdentifier != null) {
                selector.setSubjectKeyIdentifier(keyIdentifier);
                // The key identifier is set as a criterion but marked not mandatory, so a
                // candidate without a matching subject key identifier is not ruled out on that
                // ground.
                selector.setMustMatchSubjectKeyIdentifier(false);
            }
        }
        Collection<? extends Certificate> certs;

        try {
            CertificateStore store = Crossworks.getInstance().getCertificateStore();

            certs = store.getCertificates(selector);
        } catch (CertStoreException e) {
            throw new CRLManagementException("Unable to retrieve certificates " +
                "with selector: " + selector, e);
        }
        // An empty candidate set means no issuer could be found, and null is returned.
        if (certs.size() == 0) {
            return null;
        }
        Iterator<? extends Certificate> i = certs.iterator();

        // A candidate survives only if its public key verifies the CRL signature. A bad signature
        // is logged at debug level and any other exception at error level, and both remove the
        // candidate through the iterator. For example, with two same-named CAs where only the
        // second signed the CRL, the first is removed and the second is returned.
        while (i.hasNext()) {
            X509Certificate cert = X509Certificate.from(i.next());

            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("Verifying CRL signature: CRL:\n" + this);
                    logger.debug("Verifying CRL signature: Issuer:\n" + cert);
                }
                verify(cert.getPublicKey());
            } catch (SignatureException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Signature verification exception while " +
                        "checking if " + this + " is issued by " + cert, e);
                }
                i.remove();
            } catch (Exception e) {
                logger.error("Unexpected exception while checking if " +
                    this + " is issued by " + cert, e);
                i.remove();
            }
        }
        // The first surviving candidate is returned; null means no candidate's key verified the
        // signature.
        return certs.isEmpty() ? null :
            X509Certificate.from((Certificate) certs.iterator().next());
    }

    // A failure to load the CRL is turned into CRLException, so callers see only the standard
    // signature-checking exceptions.
    public void verify(java.security.PublicKey publicKey)
    throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
        SignatureException, NoSuchProviderException {
        try {
            getCRL().verify(publicKey);
        } catch (CRLManagementException e) {
            String msg = "Unable to verify CRL " + getId();

            logger.error(msg, e);
            throw new CRLException(msg, e);
        }
    }

    // Same as verify(PublicKey), but the signature engine comes from the named provider.
    public void verify(java.security.PublicKey publicKey, String provider)
    throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
        SignatureException, NoSuchProviderException {
        try {
            getCRL().verify(publicKey, provider);
        } catch (CRLManagementException e) {
            String msg = "Unable to verify CRL " + getId() + " using provider " +
                provider;

            logger.error(msg, e);
            throw new CRLException(msg, e);
        }
    }

    /**
     *  Get a string description of this instance.
     *
     */
    public String toString() {

        // Calling getCRL here may read the CRL file and fill the cache as a side effect of
        // printing.
        StringBuilder sb = new StringBuilder();

        sb.append("ManagedX509CRL: [\n")
          .append("Id: ").append(getId()).append("\n");

        sb.append("URL: ").append(pcGeturl(this)).append("\n");

        try {
            sb.append("CRL: ").append(getCRL()).append("\n");
        } catch (CRLManagementException e) {
            // A load failure is reported in the text instead of being thrown, so logging an
            // instance never fails.
            sb.append("CRL: Unable to get CRL");
        }
        sb.append("]");

        return sb.toString();
    }

    public CRLId getId(){
    	// A fresh CRLId is wrapped around the stored string on each call; null when no id has been
    	// set.
    	return pcGetid(this) == null ? null : new CRLId(pcGetid(this));
    }

    // Null-tolerant equality: two nulls are equal, and a null never equals a non-null.
    public boolean equalObjects(Object obj1, Object obj2){
    	return obj1 == obj2 ||
    	(obj1 != null && obj1.equals(obj2));
    }

    /**
     * Determines if two ManagedX509CRL objects are equivalent.
     * ManagedX509CRLs are equal if the CRLIds are equal and
     * the CRLs are equal.
     * @param other the reference object with which to compare.
     * @return {@code true} if this object is the same as the other
     *         argument; {@code false} otherwise.
     */
    @Override
    public boolean equals(Object other){
    	if (this == other){
    		return true;
    	}
    	if (!(other instanceof ManagedX509CRL)){
    		return false;
    	}
    	ManagedX509CRL otherCRL = (ManagedX509CRL) other;

    	// The ids are compared first, so the more costly CRL comparison, which may read both
    	// files, runs only when the ids agree.
    	if (!equalObjects(getId(), otherCRL.getId())){
    		return false;
    	}

    	// If either CRL cannot be loaded, the objects count as unequal instead of throwing.
    	try {
    		if (!equalObjects(getCRL(), otherCRL.getCRL())){
    			return false;
    		}
    	} catch (CRLManagementException e){
    		return false;
    	}
    	return true;
	}

    /**
     * Returns object's hash code value.
     *
     * Not designed.
     */
    @Override
    public int hashCode(){
    	// With assertions enabled this throws AssertionError; otherwise every instance returns 42
    	// and so all instances share one hash bucket.
    	assert false : "hashCode not designed";
    	return 42;
    }

    /**
     * Verifies whether the specified certificate is revoked by this
     * Certificate Revocation List (CRL).
     *
     * @param cert the Certificate to check.
     */
    public boolean isRevoked(java.security.cert.Certificate cert) {
        // A ManagedX509Certificate is unwrapped to the certificate it holds before being passed to
        // the underlying CRL.
        try {
            if (cert instanceof ManagedX509Certificate) {
                cert = ((ManagedX509Certificate) cert).getCertificate();
            }
            return getCRL().isRevoked(cert);
        } catch (Exception e) {
            logger.error("Unable to determine if certificate is revoked " +
                "by CRL " + getId() + ": " + cert, e);
        }
        // Reached only after an exception: if revocation cannot be decided, the certificate is
        // reported as revoked.
        return true;
    }

    // For example, with directory /crl/0000000000000000001 and id abc, the result is
    // "file:/crl/0000000000000000001/abc.crl".
    protected String createURL(){
        File file = new File(getCRLDirectory(), getCRLFileName());
        return "file:" + file.getPath();
    }

    // Spreads CRL files over numbered subdirectories capped at crossworks.crl.subdirectory.maxSize
    // entries, 500 by default. The number of existing subdirectories is taken as the index of the
    // newest one. If that subdirectory has room, it is reused; otherwise the next number is
    // created. For example, with two subdirectories and 500 files in the second, the subdirectory
    // for 3 is created.
    protected File getCRLDirectory(){
        File crlDir = Crossworks.getInstance().getCRLDirectory();
        
        final String PROPERTY = "crossworks.crl.subdirectory.maxSize";
        final String SYSPROPDEFAULT = "500";
        int count = 0;
        int limits = SystemProperties.getValueAsInteger(PROPERTY, Integer.parseInt(SYSPROPDEFAULT));

        FileFilter fileFilter = new FileFilter() {
            public boolean accept(File file) {
                return file.isDirectory();
            }
        };
        // A null result from listFiles, such as when the directory does not exist, leaves count at
        // 0, so the subdirectory for 1 is chosen.
        File[] fileList = crlDir.listFiles(fileFilter);
        if (fileList != null) {
            count = fileList.length;
        }
        if (count > 0) {
            File lastSubDir =
                new File(Crossworks.getInstance().getCRLDirectory(), leadingZero(count));
            // A subdirectory that cannot be listed is treated as full, which moves on to the next
            // number.
            if (lastSubDir.list() != null && lastSubDir.list().length < limits) {
                return lastSubDir;
            }
        }
        File newSubDir =
            new File(Crossworks.getInstance().getCRLDirectory(), leadingZero(count+1));
            // A failed mkdir, including when the directory already exists, only logs a warning,
            // and the path is returned anyway.
            if (!newSubDir.mkdir()) {
                logger.warn("Unable to create CRL directory: " + newSubDir);
            }
        return newSubDir;
    }
 
    // Left-pads to 19 characters: for example, 3 becomes "0000000000000000003", and 42 becomes
    // seventeen zeros followed by 42.
    private String leadingZero(int count) {
        String zeros = "0000000000000000000";
        return zeros.substring(0, zeros.length() - String.valueOf(count).length()) + count;
    }

    protected String getCRLFileName(){
        // The id makes the name unique per CRL, because each new instance gets a fresh CRLId.
        return pcGetid(this) + ".crl";
    }

    protected String getURL() {
        return pcGeturl(this);
    }

    // Turns a file URL back into a File. A URL with a host keeps it as a "//host" parent, as in a
    // UNC-style path; otherwise only the URL's path part is used, so "file:/crl/1/x.crl" becomes
    // /crl/1/x.crl.
    protected File getFile(String urlString) throws MalformedURLException {
        URL url = new URL(urlString);
        String host = url.getHost();
        File file = new File(StringUtils.isBlank(host) ? null : "//" + host, url.getFile());

        if (logger.isDebugEnabled()) {
            logger.debug("File name for CRL with URL \"" +
                urlString + "\" is \"" + file.getPath() + '"');
        }
        return file;
    }

    // Writes the current CRL to the file named by the stored URL, overwriting an existing file.
    // Any I/O or encoding failure is wrapped in CRLManagementException.
    protected void writeToURL() throws CRLManagementException {
        try {
            OutputStream stream = null;

            try {
                stream = new FileOutputStream(getFile(getURL()));
                getCRL().writeTo(stream);
            } finally {
                IoUtil.close(stream);
            }
        } catch (Exception e) {
            String error = "Unable to write CRL " + getId() +
                " to URL " + getURL();
            logger.error(error, e);
            throw new CRLManagementException(error, e);
        }
    }

    // Wraps a malformed stored URL in CRLManagementException; a file that fails to delete only
    // produces a warning from the overload.
    protected void deleteFile() throws CRLManagementException {
        try {
            deleteFile(getURL());
        } catch (MalformedURLException e) {
            String error = "Unable to delete " + getURL();
            logger.error(error, e);
            throw new CRLManagementException(error, e);
        }
    }

    protected void deleteFile(String urlString) throws MalformedURLException {
        File file = getFile(urlString);

        // File.delete returning false, whether because the file is missing or locked, is logged
        // but not raised.
        if (!file.delete()) {
            logger.warn("Unable to delete CRL file: " + file.toString());
        }
    }

    // Fills the persistent fields from the CRL in order: cache the CRL, encode the issuer, record
    // the update times, then build the URL and write the file. The URL has to be set before
    // writeToURL reads it, and setCrl needs the id that the public constructor assigns first.
    protected void initialize(X509CRL crl)
    throws CRLManagementException {

        setCrl(crl);

        try {

            // An issuer that cannot be encoded aborts initialisation before the times, the URL or
            // the file are set, although the CRL has already been cached under the id.
            pcSetissuerName(this, crl.getIssuer().toBase64());
        } catch (CodingException e) {

            String error = "Unable to save CRL:\n" + crl;

            logger.error(error, e);

            throw new CRLManagementException(error, e);
        }

        Date date = crl.getThisUpdate();
        if (date == null){
        	date = X509CRLSelector.BEG_OF_TIME;
        }
        pcSetthisUpdate(this, date.getTime());

        date = crl.getNextUpdate();
        if (date == null){
        	date = X509CRLSelector.END_OF_TIME;
        }
        pcSetnextUpdate(this, date.getTime());

        // The file is written before the row is stored, so a failed store relies on the post-store
        // rollback action to remove it.
        pcSeturl(this, createURL());
        writeToURL();
    }

    // Every assignment also updates the shared cache under the current id, so a later instance
    // with the same id finds the CRL without reading the file.
    protected void setCrl(X509CRL crl) {
        this.crl = crl;
        getCache().put(pcGetid(this), this.crl);
        if (logger.isDebugEnabled()) {
            logger.debug("CRL in-memory cache contains " +
                getCache().size() + " entries.");
        }
    }

    // Only the string form is persisted; getId wraps it back into a CRLId.
    protected void setId(CRLId id) {
    	pcSetid(this, id.toString());
    }

    // Unlike initialize, this passes a CodingException straight to the caller.
    protected void setIssuerName(X500Name issuerName)
    throws CodingException {
        pcSetissuerName(this, issuerName.toBase64());
    }

    // Converts the stored milliseconds into a new Date on each call, so changing the returned Date
    // does not change the entity.
    public Date getThisUpdate(){
    	return new Date(
    			pcGetthisUpdate(this));
    }

    // Stores the millisecond value only; a null date throws NullPointerException.
    public void setThisUpdate(Date thisUpdate){
    	pcSetthisUpdate(this, thisUpdate.getTime());
    }

    public Date getNextUpdate(){
    	return new Date(
    			pcGetnextUpdate(this));
    }

    public void setNextUpdate(Date nextUpdate){
    	pcSetnextUpdate(this, nextUpdate.getTime());
    }

    protected void setCrlNumber(int crlNumber) {
    	pcSetcrlNumber(this, crlNumber);
    }

    public String getDistributionPoint() {
        return pcGetdistributionPoint(this);
    }

    public void setDistributionPoint(String distributionPoint) {
        pcSetdistributionPoint(this, distributionPoint);
    }

    // Used by the static lookups getInstance and deleteAll; findIssuer asks Crossworks for the
    // store directly.
    protected static CertificateStore getCertificateStore(){
        return Crossworks.getInstance().getCertificateStore();
    }

    // Runs after the delete transaction ends: only a commit removes the file, and a rollback
    // leaves it in place.
    private class PostDeleteAction
    implements PostTransactionAction {

        /**
         * URL captured when the delete began, independent of the entity's later state.
         */
        private String savedUrl;

        PostDeleteAction(String savedUrl) {
            this.savedUrl = savedUrl;
        }

        public void postCommit() {
            try {
                deleteFile(savedUrl);
            } catch (MalformedURLException e) {
                logger.error("Unable to delete CRL file designated by URL " +
                    savedUrl, e);
            }

        }

        public void postRollback() {
        }
    }

    // Runs after the store transaction ends: a commit keeps the file that construction wrote, and
    // a rollback deletes it so no orphan file remains.
    private class PostStoreAction
    implements PostTransactionAction {

        PostStoreAction() {
        }

        public void postCommit() {
        }

        public void postRollback() {
            // Reads the URL from the enclosing instance at rollback time, then removes that file.
            try {
                deleteFile();
            } catch (CRLManagementException e) {
                logger.error("Unable to delete CRL file designated by URL " +
                    pcGeturl(ManagedX509CRL.this), e);
            }

        }
    }

/************************************************************
 * OPENJPA METHODS
 ************************************************************/
	@Override
	public int pcGetEnhancementContractVersion() {
		// The contract version OpenJPA checks for this hand-written PersistenceCapable
		// implementation.
		return 2;
	}

    // Turns a missing class into an unchecked NoClassDefFoundError so the lookup can be used
    // inside static field initialisers.
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

	//static fields
    static Class stringClass;
	// Lazily filled by the ternaries that reference it; the static block registration sets it
	// first.
	static Class managedX509CRLClass;

    // Never assigned here, so it stays 0 and each local field index below equals its absolute
    // index.
    private static int pcInheritedFieldCount;

    // Managed fields in alphabetical order; each name's position is the index used by every switch
    // and pc accessor below, with crlNumber as 0 and url as 8. pcFieldTypes and pcFieldFlags must
    // follow the same order.
    private static String pcFieldNames[] = {
        "crlNumber",
        "distributionPoint",
        "id",
        "issuerName",
        "jpaId",
        "jpaVersion",
        "nextUpdate",
        "thisUpdate",
        "url",
    };
    // Each String entry fills stringClass once and reuses it afterwards; primitive columns use the
    // TYPE constants.
    private static Class pcFieldTypes[] = {
        Integer.TYPE,
        stringClass != null ?
            (stringClass) :
            (stringClass =
                classForName("java.lang.String")),
        stringClass != null ?
            (stringClass) :
            (stringClass =
                classForName("java.lang.String")),
        stringClass != null ?
            (stringClass) :
            (stringClass =
                classForName("java.lang.String")),
        Long.TYPE,
        Integer.TYPE,
        Long.TYPE,
        Long.TYPE,
        stringClass != null ?
            (stringClass) :
            (stringClass =
                classForName("java.lang.String")),
    };
    private static byte pcFieldFlags[]={
        26,
        26,
        26,
        26,
        26,
        21,
        26,
        26,
        26,
    };
    // Left null, so the entity is registered with no persistence-capable superclass.
    private static Class pcPCSuperclass;

    //static constructor
    static{
        // Registers field metadata and a prototype instance with OpenJPA when the class loads; the
        // prototype is built with the protected no-argument constructor and is used to create
        // further instances.
        PCRegistry.register(
            managedX509CRLClass != null ?
                (managedX509CRLClass) :
                (managedX509CRLClass =
                    classForName("com.elronor.crossworks.certmgmt.ManagedX509CRL")),
            pcFieldNames,
            pcFieldTypes,
            pcFieldFlags,
            pcPCSuperclass,
            "ManagedX509CRL",
            new ManagedX509CRL());
    }

    // Resets every managed field to its Java default; the transient CRL and the detached state are
    // not touched.
    protected void pcClearFields(){
        crlNumber = 0;
        distributionPoint = null;
        id = null;
        issuerName = null;
        jpaId = 0;
        jpaVersion = 0;
        nextUpdate = 0;
        thisUpdate = 0;
        url = null;
    }

    // Creates a blank instance for the provider, optionally cleared, attaches the state manager
    // and copies the LongId value into jpaId.
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear){
        ManagedX509CRL result = new ManagedX509CRL();

        if (clear){
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);

        return result;
    }
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear){
        ManagedX509CRL result = new ManagedX509CRL();

        if (clear){
            result.pcClearFields();
        }
        result.pcStateManager = sm;

        return result;
    }

    // Must equal the length of pcFieldNames and the number of cases in each switch below.
    protected static int pcGetManagedFieldCount(){
        return 9;
    }
    // Pulls a new value for one field from the state manager, using the index order of
    // pcFieldNames. Replacing the version field also sets pcVersionInit, which pcIsDetached reads.
    // An index outside 0 to 8 throws IllegalArgumentException.
    public void pcReplaceField(int index){
        int i = index - pcInheritedFieldCount;
        if (i < 0){
            throw new IllegalArgumentException();
        }
        switch (i){
            case 0:
                crlNumber = pcStateManager.replaceIntField(this, index);
                return;
            case 1:
                distributionPoint = pcStateManager.
                    replaceStringField(this, index);
                return;
            case 2:
                id = pcStateManager.
                    replaceStringField(this, index);
                return;
            case 3:
                issuerName = pcStateManager.
                    replaceStringField(this, index);
                return;
            case 4:
                jpaId = pcStateManager.replaceLongField(this, index);
                return;
            case 5:
                jpaVersion = pcStateManager.replaceIntField(this, index);
                pcVersionInit = true;
                return;
            case 6:
                nextUpdate = pcStateManager.replaceLongField(this, index);
                return;
            case 7:
                thisUpdate = pcStateManager.replaceLongField(this, index);
                return;
            case 8:
                url = pcStateManager.
                    replaceStringField(this, index);
                return;
        }
        throw new IllegalArgumentException();
    }
    public void pcReplaceFields(int index[]){
        for (int i=0; i<index.length; i++){
            pcReplaceField(index[i]);
        }
    }

    // Hands one field's current value to the state manager, using the same index mapping as
    // pcReplaceField.
    public void pcProvideField(int index){
        int i = index - pcInheritedFieldCount;
        if (i < 0){
            throw new IllegalArgumentException();
        }
        switch (i){
            case 0:
                pcStateManager.providedIntField(this, index, crlNumber);
                return;
            case 1:
                pcStateManager.providedStringField(this, index, distributionPoint);
                return;
            case 2:
                pcStateManager.providedStringField(this, index, id);
                return;
            case 3:
                pcStateManager.providedStringField(this, index, issuerName);
                return;
            case 4:
                pcStateManager.providedLongField(this, index, jpaId);
                return;
            case 5:
                pcStateManager.providedIntField(this, index, jpaVersion);
                return;
            case 6:
                pcStateManager.providedLongField(this, index, nextUpdate);
                return;
            case 7:
                pcStateManager.providedLongField(this, index, thisUpdate);
                return;
            case 8:
                pcStateManager.providedStringField(this, index, url);
                return;
        }
        throw new IllegalArgumentException();
    }
    public void pcProvideFields(int index[]){
        for (int i=0; i<index.length; i++){
            pcProvideField(index[i]);
        }
    }

    // Copies raw field values from another instance without notifying any state manager.
    protected void pcCopyField(ManagedX509CRL other, int index){
        int i = index - pcInheritedFieldCount;
        if (i < 0){
            throw new IllegalArgumentException();
        }
        switch (i){
            case 0:
                crlNumber = other.crlNumber;
                return;
            case 1:
                distributionPoint = other.distributionPoint;
                return;
            case 2:
                id = other.id;
                return;
            case 3:
                issuerName = other.issuerName;
                return;
            case 4:
                jpaId = other.jpaId;
                return;
            case 5:
                jpaVersion = other.jpaVersion;
                return;
            case 6:
                nextUpdate = other.nextUpdate;
                return;
            case 7:
                thisUpdate = other.thisUpdate;
                return;
            case 8:
                url = other.url;
                return;
        }
        throw new IllegalArgumentException();
    }
    // Copying is allowed only between instances attached to the same non-null state manager;
    // otherwise it throws.
    public void pcCopyFields(Object fromObject, int index[]){
        ManagedX509CRL other = (ManagedX509CRL)fromObject;
        if (other.pcStateManager != pcStateManager){
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null){
            throw new IllegalStateException();
        }
        for (int i=0; i<index.length; i++){
            pcCopyField(other, index[i]);
        }
    }

    public Object pcGetGenericContext(){
        if (pcStateManager == null){
            return null;
        }
        return pcStateManager.getGenericContext();
    }
    public Object pcFetchObjectId(){
        if (pcStateManager == null){
            return null;
        }
        return pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted(){
        if (pcStateManager == null){
            return false;
        }
        return pcStateManager.isDeleted();
    }
    // The redefinition dirty check runs first so changes made without the callbacks are detected
    // before isDirty is asked.
    public boolean pcIsDirty(){
        if (pcStateManager == null){
            return false;
        }
        StateManager sm = pcStateManager;
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }
    public boolean pcIsNew(){
        if (pcStateManager == null){
            return false;
        }
        return pcStateManager.isNew();
    }
    public boolean pcIsPersistent(){
        if (pcStateManager == null){
            return false;
        }
        return pcStateManager.isPersistent();
    }
    public boolean pcIsTransactional(){
        if (pcStateManager == null){
            return false;
        }
        return pcStateManager.isTransactional();
    }
    public boolean pcSerializing(){
        if (pcStateManager == null){
            return false;
        }
        return pcStateManager.serializing();
    }
    public void pcDirty(String fieldName){
        if (pcStateManager == null){
            return;
        }
        pcStateManager.dirty(fieldName);
    }
    public StateManager pcGetStateManager(){
        return pcStateManager;
    }
    // Without a state manager, the version is boxed from the raw field.
    public Object pcGetVersion(){
        if (pcStateManager == null){
            return new Integer(jpaVersion);
        }
        return pcStateManager.getVersion();
    }
    // Records that a version value was set, so pcIsDetached can report an instance whose version
    // is still 0 as detached.
    protected transient boolean pcVersionInit;

    // Synchronized so concurrent swaps cannot interleave; an existing manager decides which
    // manager replaces it.
    public synchronized void pcReplaceStateManager(StateManager sm)
    throws SecurityException{
        if (pcStateManager != null){
            pcStateManager = pcStateManager.replaceStateManager(sm);
        }
        else{
            pcStateManager = sm;
        }
    }

    // Key fields are never copied into an object id here: the id is the generated long carried by
    // LongId.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fm, Object oid){
        throw new InternalException();
    }


    public void pcCopyKeyFieldsToObjectId(Object oid){
        throw new InternalException();
    }


    // Routes the LongId value to the jpaId field, local index 4, through the consumer instead of
    // assigning directly.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fm, Object oid){
        LongId ekoid = (LongId)oid;
        fm.storeLongField(4 + pcInheritedFieldCount, ekoid.getId());
    }
    public void pcCopyKeyFieldsFromObjectId(Object oid){
        LongId o = (LongId)oid;
        jpaId = o.getId();
    }


    protected transient StateManager pcStateManager;

    // Builds a LongId from its string form, bound to this entity class.
    public Object pcNewObjectIdInstance(Object o){
        return new LongId(
            managedX509CRLClass != null ?
                (managedX509CRLClass) :
                (managedX509CRLClass =
                    classForName("com.elronor.crossworks.certmgmt.ManagedX509CRL")),
            (String)o);
    }

    public Object pcNewObjectIdInstance(){
        return new LongId(
            managedX509CRLClass != null ?
                (managedX509CRLClass) :
                (managedX509CRLClass =
                    classForName("com.elronor.crossworks.certmgmt.ManagedX509CRL")),
            jpaId);
    }

    // Each pc getter returns the raw field when detached. Otherwise it first tells the state
    // manager which index is being read, so lazy loading can fill the field before it is returned.
    private static final int pcGetcrlNumber(ManagedX509CRL instance){
        if (instance.pcStateManager == null){
            return instance.crlNumber;
        }
        int index = 0 + pcInheritedFieldCount;
        instance.pcStateManager.accessingField(index);
        return instance.crlNumber;
    }
    // Each pc setter assigns directly only when no state manager is attached. Otherwise it passes
    // the old and new values to the manager, which records the change and writes the value back
    // through pcReplaceField.
    private static final void pcSetcrlNumber(ManagedX509CRL instance, int val){
        if (instance.pcStateManager == null){
            instance.crlNumber = val;
            return;
        }
        instance.pcStateManager.settingIntField(instance,
            0+pcInheritedFieldCount, instance.crlNumber,
            val, 0);

    }
    private static final String pcGetdistributionPoint(ManagedX509CRL instance){
        if (instance.pcStateManager == null){
            return instance.distributionPoint;
        }
        int index = 1 + pcInheritedFieldCount;
        instance.pcStateManager.accessingField(index);
        return instance.distributionPoint;
    }
    private static final void pcSetdistributionPoint(ManagedX509CRL instance, String val){
        if (instance.pcStateManager == null){
            instance.distributionPoint = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance,
            1+pcInheritedFieldCount, instance.distributionPoint,
            val, 0);

    }
    // Read by the cache lookups, the file name and getId; index 2 in pcFieldNames.
    private static final String pcGetid(ManagedX509CRL instance){
        if (instance.pcStateManager == null){
            return instance.id;
        }
        int index = 2 + pcInheritedFieldCount;
        instance.pcStateManager.accessingField(index);
        return instance.id;
    }
    private static final void pcSetid(ManagedX509CRL instance, String val){
        if (instance.pcStateManager == null){
            instance.id = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance,
            2+pcInheritedFieldCount, instance.id,
            val, 0);

    }
    private static final String pcGetissuerName(ManagedX509CRL instance){
        if (instance.pcStateManager == null){
            return instance.issuerName;
        }
        int index = 3 + pcInheritedFieldCount;
        instance.pcStateManager.accessingField(index);
        return instance.issuerName;
    }
    private static final void pcSetissuerName(ManagedX509CRL instance, String val){
        if (instance.pcStateManager == null){
            instance.issuerName = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance,
            3+pcInheritedFieldCount, instance.issuerName,
            val, 0);

    }
    private static final long pcGetjpaId(ManagedX509CRL instance){
        if (instance.pcStateManager == null){
            return instance.jpaId;
        }
        int index = 4 + pcInheritedFieldCount;
        instance.pcStateManager.accessingField(index);
        return instance.jpaId;
    }
    private static final void pcSetjpaId(ManagedX509CRL instance, long val){
        if (instance.pcStateManager == null){
            instance.jpaId = val;
            return;
        }
        instance.pcStateManager.settingLongField(instance,
            4+pcInheritedFieldCount, instance.jpaId,
            val, 0);

    }
    private static final int pcGetjpaVersion(ManagedX509CRL instance){
        if (instance.pcStateManager == null){
            return instance.jpaVersion;
        }
        int index = 5 + pcInheritedFieldCount;
        instance.pcStateManager.accessingField(index);
        return instance.jpaVersion;
    }
    // Assigning the version while detached also sets pcVersionInit, matching pcReplaceField.
    private static final void pcSetjpaVersion(ManagedX509CRL instance, int val){
        if (instance.pcStateManager == null){
            instance.jpaVersion = val;
            instance.pcVersionInit = true;
            return;
        }
        instance.pcStateManager.settingIntField(instance,
            5+pcInheritedFieldCount, instance.jpaVersion,
            val, 0);

    }
    private static final long pcGetnextUpdate(ManagedX509CRL instance){
        if (instance.pcStateManager == null){
            return instance.nextUpdate;
        }
        int index = 6 + pcInheritedFieldCount;
        instance.pcStateManager.accessingField(index);
        return instance.nextUpdate;
    }
    private static final void pcSetnextUpdate(ManagedX509CRL instance, long val){
        if (instance.pcStateManager == null){
            instance.nextUpdate = val;
            return;
        }
        instance.pcStateManager.settingLongField(instance,
            6+pcInheritedFieldCount, instance.nextUpdate,
            val, 0);

    }
    private static final long pcGetthisUpdate(ManagedX509CRL instance){
        if (instance.pcStateManager == null){
            return instance.thisUpdate;
        }
        int index = 7 + pcInheritedFieldCount;
        instance.pcStateManager.accessingField(index);
        return instance.thisUpdate;
    }
    private static final void pcSetthisUpdate(ManagedX509CRL instance, long val){
        if (instance.pcStateManager == null){
            instance.thisUpdate = val;
            return;
        }
        instance.pcStateManager.settingLongField(instance,
            7+pcInheritedFieldCount, instance.thisUpdate,
            val, 0);

    }
    // Read by getURL, toString and both transaction actions; index 8 in pcFieldNames.
    private static final String pcGeturl(ManagedX509CRL instance){
        if (instance.pcStateManager == null){
            return instance.url;
        }
        int index = 8 + pcInheritedFieldCount;
        instance.pcStateManager.accessingField(index);
        return instance.url;
    }
    private static final void pcSeturl(ManagedX509CRL instance, String val){
        if (instance.pcStateManager == null){
            instance.url = val;
            return;
        }
        instance.pcStateManager.settingStringField(instance,
            8+pcInheritedFieldCount, instance.url,
            val, 0);

    }

    // Three-way answer: an attached manager decides directly. Without one, a detached state that
    // is not DESERIALIZED, a nonzero version or an initialised version each mean detached. Null
    // means none of these signs is present and the state cannot be decided.
    public Boolean pcIsDetached(){
        if (pcStateManager != null){
            if (pcStateManager.isDetached()){
                return Boolean.TRUE;
            }
            else{
                return Boolean.FALSE;
            }
        }
        if (pcGetDetachedState() != null &&
            pcGetDetachedState() != PersistenceCapable.DESERIALIZED){
            return Boolean.TRUE;
        }
        if (jpaVersion != 0){
            return Boolean.TRUE;
        }
        if (pcVersionInit){
            return Boolean.TRUE;
        }
        return null;
    }
    // Opaque detached state held for the provider; only set and read through the two accessors
    // below.
    private transient Object pcDetachedState;
    public Object pcGetDetachedState(){
        return pcDetachedState;
    }
    public void pcSetDetachedState(Object detachedState){
        pcDetachedState = detachedState;
    }
}
