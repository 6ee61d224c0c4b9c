package com.elronor.crossworks;

import com.elronor.crossworks.certmgmt.CertificateUsage;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.X509CertificatePath;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

/**
 * This class is a container that holds a certificate path for a particular private key.
 */
public class CertificateAndPrivateKey {
    /**
     * Set by every constructor, or by importFrom when loading from a stream.
     */
    PrivateKey privateKey;
    /**
     * Holds at least one certificate; position 0 is the certificate for the private key, and usage
     * is derived from it.
     */
    List<X509Certificate> path;
    CertificateUsage usage;

    /**
     * Create a new CertificateAndPrivateKey instance with the private key and certificate specified.
     * 
     * @param privateKey private key
     * @param certificate certificate with the corresponding public key.
     */
    public CertificateAndPrivateKey(PrivateKey privateKey, X509Certificate certificate) {
        this.privateKey = privateKey;
        // Capacity of one, since this path holds only the given certificate.
        this.path = new ArrayList<X509Certificate>(1);
        path.add(certificate);
        usage = CertificateUsage.from(certificate);
    }

    /**
     * Create a new CertificateAndPrivateKey instance with the private key and certificate path specified.
     * 
     * @param privateKey private key
     * @param certPath certificate path containing the certificate with the corresponding public key packed in the
     *                 first position of the list.
     */
    public CertificateAndPrivateKey(PrivateKey privateKey, List<X509Certificate> certPath) {
        // Index 0 must exist, because usage here and getCertificate later both read the first
        // entry.
        if (certPath.size() <= 0) {
            throw new IllegalArgumentException("certificate path is empty.");
        }
        this.privateKey = privateKey;
        // The caller's list is kept, not copied, so later changes to it show through getPath and
        // getCertificate.
        this.path = certPath;
        usage = CertificateUsage.from(certPath.get(0));
    }

    /**
     * Create a new CertificateAndPrivateKey instance with the private key and certificate path specified.
     * 
     * @param privateKey private key
     * @param certPath certificate path containing the certificate with the corresponding public key packed in the
     *                 first position of the array.
     */
    public CertificateAndPrivateKey(PrivateKey privateKey, X509Certificate[] certPath) {
        if (certPath.length <= 0) {
            throw new IllegalArgumentException("certificate path is empty.");
        }
        this.privateKey = privateKey;
        // Arrays.asList wraps the array: the path has a fixed size, and writes to the array show
        // in the path.
        this.path = Arrays.asList(certPath);
        usage = CertificateUsage.from(certPath[0]);
    }

    /**
     * Create a new CertificateAndPrivateKey instance from a PKCS#12 format encrypted input stream.
     * 
     * @param in PKCS#12 format encrypted input stream containing the certificate and private key to load
     * @param password used to verify the integrity of the PKCS#12 stream and decrypt the private key on import. May
     *                 not be null.
     * @throws IOException thrown if problems occured with input stream.
     * @throws GeneralSecurityException thrown upon error resolving PKCS#12 key store format.
     */
    public CertificateAndPrivateKey(InputStream in, String password) throws IOException, GeneralSecurityException {
        // If the import fails, the constructor throws and no instance is created.
        importFrom(in, password);
    }

    /**
     * Returns a reference to the private key.
     * 
     * @return private key.
     */
    public final PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * Returns a reference to the first certificate of the certificate path packed into this object.
     * 
     * @return certificate in the first position of the path
     */
    public final X509Certificate getCertificate() {
        // This is position 0 as stored; unlike getPathAsArray, this does not reorder the path.
        return path.get(0);
    }

    /**
     * Get the certificate usage associated with this certificate path.
     * 
     * @return certificate usage.
     */
    public final CertificateUsage getCertificateUsage() {
        return usage;
    }

    /**
     * Get a reference to the certificate path held by this CertificateAndPrivateKey.
     * 
     * @return user certificate path
     */
    public final List<X509Certificate> getPath() {
        return path;
    }

    /**
     * Returns certificate path as an array of certificates where the certificate for the subject is packed into
     * position zero.
     */
    public final X509Certificate[] getPathAsArray() {
        X509CertificatePath certPath = new X509CertificatePath(path);
        // Unlike getPath and getCertPath, this reorders the path so the subject certificate comes
        // first.
        return certPath.orderCertificatesUserFirst().getOrderedCertificatesAsArray();
    }

    /**
     * Returns certificate path as a CertificatePath instance without modifying the ordering of certificates in the path.
     * 
     * @return certificate path
     */
    public final X509CertificatePath getCertPath() {
        return new X509CertificatePath(path);
    }

    /**
     * Export this certificate and private key in PKCS#12 format.
     * 
     * @param out stream to write PKCS#12 formatted data to.
     * @param password password used to encrypt the exported private key and verify the integrity of the PKCS#12 file
     *                 when imported.
     * @throws IOException if an unrecoverable error occurs while writing to the output stream
     * @throws GeneralSecurityException if any error occurs exporting this private key and certificate.
     */
    public void exportTo(OutputStream out, String password) throws IOException, GeneralSecurityException {
        // A null password is exported as an empty one, while importFrom throws
        // NullPointerException on a null password at toCharArray.
        if (password == null) {
            password = "";
        }
        // Uses the default provider for PKCS#12, while importFrom asks for the "Crossworks"
        // provider by name.
        KeyStore pkcs12KeyStore = KeyStore.getInstance("pkcs12");
        // Loading from a null stream creates an empty keystore, which must happen before
        // setKeyEntry is called.
        pkcs12KeyStore.load(null, null);
        // The same password protects both the key entry and the integrity of the stored file.
        pkcs12KeyStore.setKeyEntry(getExportName(), getPrivateKey(), password.toCharArray(), getPathAsArray());
        pkcs12KeyStore.store(out, password.toCharArray());
    }

    /**
     * Import a X.509 certificate and its private key.
     * 
     * @param in input stream which contains the PKCS#12 representation of the certificate and private key pair to
     *                 load.
     * @param password used to verify the integrity of the PKCS#12 stream and decrypt the private key on import. May
     *                 not be null.
     * @throws IOException thrown upon error with input stream prevents reading from it
     * @throws GeneralSecurityException thrown upon error resolving PKCS#12 key store format.
     */
    protected void importFrom(InputStream in, String password) throws IOException, GeneralSecurityException {
        KeyStore pkcs12KeyStore = KeyStore.getInstance("pkcs12", "Crossworks");
        pkcs12KeyStore.load(in, password.toCharArray());
        // The stream is closed only after a successful load; if load throws, the caller must still
        // close it.
        in.close();
        // Only stores with a single entry are accepted, so the single alias read below is the only
        // one.
        if (pkcs12KeyStore.size() > 1) {
            throw new CrossworksException(
                "Unable to import pkcs#12 keystore with more than a single entry");
        }
        Enumeration aliases = pkcs12KeyStore.aliases();
        if (!aliases.hasMoreElements()) {
            throw new CrossworksException(
                "Unable to import pkcs#12 keystore with no entries or unrecognized format");
        }
        String alias = (String) aliases.nextElement();
        // The key is decrypted with the store password; an entry that holds only a certificate
        // gives null here.
        PrivateKey keyPrivate = (PrivateKey) pkcs12KeyStore.getKey(alias, password.toCharArray());
        if (keyPrivate == null) {
            throw new CrossworksException("No key in to import with name: " + alias);
        } else {
            // The chain order is kept as stored, and chain[0] is taken as the key's own
            // certificate for usage.
            Certificate[] chain = pkcs12KeyStore.getCertificateChain(alias);
            this.privateKey = keyPrivate;
            this.path = new ArrayList<X509Certificate>(chain.length);
            for (Certificate cert : chain) {
                path.add(X509Certificate.from(cert));
            }
            // The first chain entry is converted a second time here to derive the usage.
            this.usage = CertificateUsage.from(X509Certificate.from(chain[0]));
        }
    }

    /**
     * Get the export name associated with the private key and certificate managed by this instance.
     */
    private String getExportName() {
        // The same alias is used for every export; importFrom takes whatever single alias it
        // finds, so re-import does not depend on this name.
        return "Subject's Certificate";
    }
}
