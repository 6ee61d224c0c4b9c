/*
 * Adds, looks up and deletes X.509 certificates and CRLs in a database-backed store, reached
 * through a "JDBC" CertStore from the "Crossworks" provider. Input can be a certificate path, a
 * stream holding one certificate or a bundle of them, an array, or a file or directory tree, and
 * all of these routes end in addCertificate. That method first asks retrieveCert for an existing
 * entry, checking the cache keyed by serial number and issuer before querying the database, and
 * only sanity-checks, classifies and stores certificates not found. CRLs are matched by issuer,
 * thisUpdate and an optional distribution point before a new ManagedX509CRL is stored.
 */
package com.elronor.crossworks.certmgmt;

import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.certmgmt.certificatefilters.CertificateFilterUtils;
import com.elronor.crossworks.message.CertificatesOnly;
import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.crossworks.util.Util;
import com.elronor.crossworks.x509.InsaneX509CertificateException;
import com.elronor.crossworks.x509.X509CRL;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.X509CertificatePath;
import com.elronor.crossworks.x509.extensions.BasicConstraints;
import com.elronor.crossworks.x509.extensions.KeyUsage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class JDBCCertificateStore extends ProviderCertificateStore {
    private static final Logger logger = Logger.getLogger("com.elronor.crossworks.certmgmt.JDBCCertificateStore");

    /**
     * Needs a registered provider named "Crossworks" offering a "JDBC" CertStore; the checked
     * lookup failures are logged and rethrown as an unchecked ProviderException, so construction
     * fails instead of leaving the inherited certStore field unset.
     */
    public JDBCCertificateStore() {
        try {
            this.certStore = CertStore.getInstance("JDBC", new DummyCertStoreParameters(), "Crossworks");
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            String msg = "Crossworks incorrectly configured, JDBC CertStore not found";
            logger.error(msg, e);
            throw new ProviderException(msg, e);
        }
    }

    @Override
    public Collection getDeletableCertificates(CertificateTester tester) throws CertStoreException {
        // Which certificates are deletable is decided by DeletableCertificateFinder with the
        // caller's tester; its CertificateManagementException is wrapped so callers only see
        // CertStoreException.
        try {
            return new DeletableCertificateFinder(tester).getDeletableCertificates();
        } catch (CertificateManagementException e) {
            throw new CertStoreException("Unable to get deletable certificates", e);
        }
    }

    @Override
    public List<ManagedX509Certificate> addCertificates(X509CertificatePath path) throws CertStoreException {
        List<ManagedX509Certificate> managedCerts = new ArrayList<>();

        // Certificates are stored in the order the path gives, but each result is inserted at
        // index 0, so the returned list is reversed: an ordered list [A, B, C] is stored A, B, C
        // and returned as [C, B, A].
        List certpath = path.orderCertificatesUserLast().getOrderedCertificates();

        for (Iterator i = certpath.iterator(); i.hasNext(); ) {
            managedCerts.add(0, addCertificate((Certificate)i.next()));
        }

        return managedCerts;
    }

    @Override
    public Collection<ManagedX509Certificate> addCertificates(InputStream stream)
        throws CertStoreException, IOException {
        // A one-element array lets the single-certificate case and the bundle case end in the same
        // addCertificates(Certificate[]) call.
        X509Certificate[] x509Certs = new X509Certificate[1];
        // The whole stream is read into memory because it may be parsed twice, first as one
        // certificate and then as a bundle.
        byte[] streamValue = Util.readStream(stream);

        try {
            // test for a singlton cert
            x509Certs[0] = new X509Certificate(streamValue);
            // A certificate that parses but fails sanity checks goes to the
            // InsaneX509CertificateException handler and is rejected; it is not retried as a
            // bundle.
            x509Certs[0].checkSanity();
        } catch (CodingException e) {
            // hit this point with a bad coding or a paths of certs
            try {
                // The first parse failing means either corrupt data or a structure holding several
                // certificates; this second parse tells them apart, and failing here too becomes a
                // CertStoreException.
                CertificatesOnly certsOnly = new CertificatesOnly(new ByteArrayInputStream(streamValue));

                // handle everything as a path
                x509Certs = certsOnly.getCertificates();

                X509CertificatePath path = new X509CertificatePath(certsOnly.getCertificates());

                X509Certificate[] certpath = path.orderCertificatesUserLast().getOrderedCertificatesAsArray();

                // The ordered array is used only if ordering kept every certificate; for example,
                // three in and three ordered out replaces the array, but if ordering returns two,
                // the original three are added in the order received.
                if (certpath.length == x509Certs.length) {
                    x509Certs = certpath;
                }
            } catch (CodingException | CrossworksMessageException e1) {
                throw new CertStoreException("Unable to add certificate due to invalid contents or format", e1);
            }
        } catch (InsaneX509CertificateException e) {
            logger.warn("Certificate failed to pass sanity checks and will not be added to the store", e);
            throw new CertStoreException("Unable to add certificate as sanity checks have failed.", e);
        }

        // Bundle members were not sanity-checked above; addCertificate checks each one not yet
        // stored, and the first failure stops the rest while those already added stay stored.
        return addCertificates(x509Certs);
    }

    @Override
    public void addCertificates(File file) {
        // Null, missing and special paths are logged and skipped rather than thrown, so a scan
        // over many paths is not interrupted.
        if (file == null) {
            logger.warn("Not adding certificates: file is null");
        } else if (!file.exists()) {
            logger.warn("Not adding certificates: " + file.getAbsolutePath() + " does not exist");
        } else if (file.isDirectory()) {
            addCertificatesFromDirectory(file);
        } else if (file.isFile()) {
            addCertificatesFromFile(file);
        } else {
            logger.warn("Not adding certificates: " + file.getAbsolutePath() + " is not a directory or file");
        }
    }

    protected void addCertificatesFromDirectory(File dir) {
        if (logger.isDebugEnabled()) {
            logger.debug("Adding certificates from directory " + dir.getAbsolutePath());
        }

        // The filter also accepts subdirectories, and each entry goes back through
        // addCertificates(File), so the whole tree below dir is scanned recursively.
        File[] list = dir.listFiles(new CertificateFilenameFilter());
        // listFiles returns null when the directory cannot be read.
        if (list == null) {
            logger.warn("Unable to add certificates from directory " + dir.getAbsolutePath()
                    + ": I/O error");
        } else {
            for (int i = 0; i < list.length; i++) {
                addCertificates(list[i]);
            }
        }
    }

    protected void addCertificatesFromFile(File file) {
        if (logger.isDebugEnabled()) {
            logger.debug("Adding certificate(s) from file " + file.getAbsolutePath());
        }

        InputStream stream = null;
        try {
            stream = new FileInputStream(file);
            addCertificates(stream);
        } catch (Exception e) {
            logger.warn("Unable to add certificate(s) from file " + file.getAbsolutePath(), e);
        } finally {
            // Closing in finally releases the file handle after both success and failure.
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                // failures on close are ignored
            }
        }
    }

    public Collection<ManagedX509Certificate> addCertificates(Certificate[] certs) throws CertStoreException {
        Collection<ManagedX509Certificate> managedCerts = new ArrayList<>();

        // Certificates are added in array order and the results keep that order; one already
        // stored yields its existing entry instead of a new one.
        for (int i = 0; i < certs.length; i++) {
            managedCerts.add(addCertificate(certs[i]));
        }

        return managedCerts;
    }

    @Override
    public ManagedX509Certificate addCertificate(Certificate cert) throws CertStoreException {
        return addCertificate(cert, null);
    }

    @Override
    public ManagedX509Certificate addCertificate(Certificate cert, String[] certArgs) throws CertStoreException {
        // Any Certificate type other than this package's X509Certificate is rejected with the
        // unchecked IllegalArgumentException rather than CertStoreException.
        if (!(cert instanceof X509Certificate)) {
            throw new IllegalArgumentException("Expected a X509Certificate");
        }

        try {
            // An entry found here, in the cache or by issuer and serial number, is returned as it
            // is: certArgs are ignored for it, and it is not sanity-checked, classified or stored
            // again.
            ManagedX509Certificate managedCert = retrieveCert(cert);

            if (managedCert == null) {
                ((X509Certificate)cert).checkSanity();

                if (certArgs == null) {
                    managedCert = new ManagedX509Certificate((X509Certificate)cert);
                } else {
                    // certArgs must be exactly {certificate id, friendly name}; any other length
                    // throws IllegalArgumentException.
                    if (certArgs.length != 2) {
                        throw new IllegalArgumentException("certificate Id and friendly name are required to create ManagedX509Certificate");
                    }

                    managedCert = new ManagedX509Certificate((X509Certificate) cert, CertificateId.getInstance(certArgs[0]));
                    managedCert.setFriendlyName(certArgs[1]);

                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("creating ManagedX509Certificate for certificateId=%s and friendlyName=%s", certArgs[0], certArgs[1]));
                    }
                }

                BasicConstraints basicConstrainExtension = (BasicConstraints) managedCert.getCertificate()
                    .getExtension(ObjectID.basicConstraints);
                KeyUsage keyUsage = (KeyUsage) managedCert.getCertificate()
                    .getExtension(ObjectID.keyUsage);

                // A self-signed certificate becomes rootCA when basic constraints mark it as a CA
                // or key usage allows CRL or certificate signing, otherwise selfSigned; for any
                // other certificate only key usage decides, so one with keyCertSign is
                // intermediary and one with just digitalSignature is endEntity.
                if (managedCert.isSelfSigned()) {
                    if ((basicConstrainExtension != null && basicConstrainExtension.isCA())
                            || (keyUsage != null && (keyUsage.isCrlSign() || keyUsage.isKeyCertSign()))) {
                        managedCert.setCertType(CertificateFilterUtils.CertificateType.rootCA);
                    } else {
                        managedCert.setCertType(CertificateFilterUtils.CertificateType.selfSigned);
                    }
                } else {
                    if (keyUsage != null && (keyUsage.isCrlSign() || keyUsage.isKeyCertSign())) {
                        managedCert.setCertType(CertificateFilterUtils.CertificateType.intermediary);
                    } else {
                        managedCert.setCertType(CertificateFilterUtils.CertificateType.endEntity);
                    }
                }

                // Only newly built entries reach store, after their type is set.
                managedCert.store();
            }

            return managedCert;
        } catch (CertificateManagementException | InsaneX509CertificateException e) {
            throw new CertStoreException("Unable to add certificate: " + cert, e);
        }
    }

    @Override
    public ManagedX509CRL addCRL(InputStream stream) throws CertStoreException, IOException {
        return addCRL(stream, null);
    }

    @Override
    public ManagedX509CRL addCRL(InputStream stream, String distributionPoint) throws CertStoreException, IOException {
        try {
            // The stream is parsed as a single CRL; a parse failure is reported as a
            // CertStoreException.
            X509CRL crl = new X509CRL(stream);
            return addCRL(crl, distributionPoint);
        } catch (CodingException e) {
            throw new CertStoreException("Unable to add CRLs due to invalid contents or format");
        }
    }

    @Override
    public ManagedX509CRL addCRL(CRL crl) throws CertStoreException {
        return addCRL(crl, null);
    }

    @Override
    public ManagedX509CRL addCRL(CRL crl, String distributionPoint) throws CertStoreException {
        if (!(crl instanceof X509CRL)) {
            throw new IllegalArgumentException("Expected a X509CRL");
        }

        X509CRL x509Crl = (X509CRL) crl;

        try {
            // Check if this CRL has already been added.
            // The CRL added is checked against existing CRLs from the same issuer with the same "thisUpdate" value
            ManagedX509CRLSelector selector = new ManagedX509CRLSelector();
            // Issuer plus thisUpdate identify the CRL being added; a non-blank distribution point
            // is added to the match, so the same CRL offered under another distribution point is
            // stored again, and a blank one leaves the match to issuer and thisUpdate.
            selector.setIssuer(x509Crl.getIssuer());
            selector.setThisUpdate(x509Crl.getThisUpdate());
            if (!StringUtils.isBlank(distributionPoint)) {
                selector.setDistributionPoint(distributionPoint);
            }

            Collection crls = getCRLs(selector);
            // A match is not an error: the first existing entry is returned, and finding more than
            // one only produces a warning.
            if (crls.size() > 0) {
                if (crls.size() > 1) {
                    logger.warn("Not managing CRL because database already contains " + crls.size() + " instances: " + x509Crl);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Not managing CRL because database already contains an instance: " + x509Crl);
                    }
                }
                return (ManagedX509CRL) crls.iterator().next();
            }

            ManagedX509CRL managedCRL = new ManagedX509CRL(x509Crl);
            // The distribution point is set as passed, even when blank or null, although a blank
            // one took no part in the match above.
            managedCRL.setDistributionPoint(distributionPoint);
            managedCRL.store();

            return managedCRL;
        } catch (CRLManagementException e) {
            throw new CertStoreException(e);
        }
    }

    protected ManagedX509Certificate retrieveCert(Certificate cert) throws CertStoreException {
        if (!(cert instanceof X509Certificate)) {
            throw new IllegalArgumentException("Expected a X509Certificate");
        }

        try {
            X509Certificate x509Cert = (X509Certificate) cert;

            // Check the cache first to avoid the database lookup if possible.
            String cacheKey = null;
            ManagedX509Certificate managedCert = null;
            try {
                // Use hex string and base64 string to prevent collisions.
                cacheKey = x509Cert.getSerialNumber().toString(16) + "_" + x509Cert.getIssuer().toBase64();
                managedCert = ManagedX509CertificateCache.getCertificate(cacheKey);
                if (managedCert != null) {
                    // A cache hit returns at once without querying the database.
                    return managedCert;
                }
            } catch (CodingException e) {
                // No usable cache key, fall back to the database.
                cacheKey = null;
            }

            ManagedX509CertSelector selector = new ManagedX509CertSelector();
            // Set the issuer and serial number, effectively identifying this certificate
            selector.setSerialNumber(x509Cert.getSerialNumber());
            selector.setIssuer(x509Cert.getIssuer());

            Collection results = getCertificates(selector);
            // Only the first result is examined; a different certificate with the same issuer and
            // serial number makes the lookup throw, which also makes addCertificate fail for it.
            if (results != null && results.size() > 0) {
                // Grab the database entry.
                managedCert = (ManagedX509Certificate) results.iterator().next();

                // Since we got here via IssuerName and Serial number we can have a collision.
                // If the contents are not equal then we were passed a different certificate.
                if (!x509Cert.equals(managedCert.getCertificate())) {
                    throw new CertStoreException("Invalid certificate, it contains the same issuer name and serial number as another certificate.");
                }
            }

            // Cache and return the database result.
            if (managedCert != null && cacheKey != null) {
                ManagedX509CertificateCache.addCertificate(cacheKey, managedCert);
            }
            return managedCert;
        } catch (CertificateManagementException e) {
            throw new CertStoreException(e);
        }
    }

    @Override
    public void deleteCertificate(CertificateId id) throws CertStoreException {
        ManagedX509Certificate cert;
        try {
            // A failed lookup and a failed delete are both reported with the same "Unable to find"
            // message; the wrapped cause holds the detail.
            cert = ManagedX509Certificate.getInstance(id);
            cert.delete();
        } catch (CertificateManagementException e) {
            throw new CertStoreException("Unable to find certificate <" + id + "> to delete", e);
        }
    }

    @Override
    public void deleteCRL(CRLId id) throws CertStoreException {
        ManagedX509CRL crl;
        try {
            crl = ManagedX509CRL.getInstance(id);
            crl.delete();
        } catch (CRLManagementException e) {
            throw new CertStoreException("Unable to delete CRL " + id, e);
        }
    }

    /**
     * Accepts the listed extensions, compared case-insensitively so "ROOT.CER" passes, plus any
     * subdirectory so the directory walk can recurse; other files are ignored.
     */
    static class CertificateFilenameFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            String lcName = name.toLowerCase();
            return lcName.endsWith(".cer")
                || lcName.endsWith(".crt")
                || lcName.endsWith(".der")
                || lcName.endsWith(".p7b")
                || lcName.endsWith(".p7c")
                || new File(dir, name).isDirectory();
        }
    }

    /**
     * Parameters for JDBCCertificateStore.
     *
     * This class is a placeholder without parameters; it is
     * needed to conform to the CertStore API.
     */
    public static class DummyCertStoreParameters implements CertStoreParameters, AlgorithmParameterSpec {
        @Override
        public Object clone() {
            // CertStoreParameters extends Cloneable, so super.clone normally succeeds; the
            // fallback builds a fresh instance, which is equivalent because the class holds no
            // fields.
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                logger.warn("DummyCertStoreParameters.clone() caught unexpected exception", e);
                return new DummyCertStoreParameters();
            }
        }

        @Override
        public String toString() {
            return "DummyCertStoreParameters";
        }
    }
}
