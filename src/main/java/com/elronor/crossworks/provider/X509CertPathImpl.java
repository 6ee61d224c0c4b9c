/*
 * Holds an ordered list of the library's X.509 certificates as a CertPath of type "X.509". Both
 * public-facing constructors pass their input through X509CertificatePath and copy the
 * certificates it returns. Callers read them through a read-only view. The path encodes as a
 * PKCS#7 certificates-only message, which is the default, or as PkiPath, and each encoding builds
 * a fresh structure from the list every time.
 */
package com.elronor.crossworks.provider;

import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.message.CertificatesOnly;
import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.crossworks.x509.PkiPath;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.X509CertificatePath;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class X509CertPathImpl extends CertPath {
    private static String ENCODING_NAME_PKCS7 = "PKCS7";
    private static String ENCODING_NAME_PKIPATH = "PkiPath";

    /**
     * The order follows what X509CertificatePath returns. Only add changes the list, during
     * construction; it is protected so subclasses can reach it.
     */
    protected List<X509Certificate> certificates = new ArrayList<X509Certificate>();

    private static final Logger logger = Logger.getLogger(X509CertPathImpl.class);

    /**
     * Sets the CertPath type that the other constructors inherit through this().
     */
    protected X509CertPathImpl() {
        super("X.509");
    }

    /**
     * <p>Creates an X.509-format CertPath from the X509Certificate array.</p>
     *
     * @param certificates X509Certificate[]
     */
    protected X509CertPathImpl(X509Certificate[] certificates) {
        this();
        // If X509CertificatePath returns null, add leaves the path empty and no exception is
        // thrown.
        add(new X509CertificatePath(certificates).getCertificates());
    }

    /**
     * <p>Creates an X.509-format CertPath from the Certificate Collection.</p>
     *
     * @param certificates Collection
     */
    protected X509CertPathImpl(Collection<? extends Certificate> certificates) {
        this();
        // Same as the array constructor: the collection is copied, so later changes to it don't
        // affect this path.
        add(new X509CertificatePath(certificates).getCertificates());
    }

    /* Util method which adds the local copy of received cert path */
    private void add(List<X509Certificate> certificates) {
        if (certificates == null)
            return;

        for (X509Certificate certificate : certificates) {
            this.certificates.add(certificate);
        }
    }

    /**
     * @see java.security.cert.CertPath#getCertificates()
     */
    public List<X509Certificate> getCertificates() {
        // Callers can't modify the view, but it reflects any later change made to the list by this
        // class or a subclass.
        return Collections.unmodifiableList(this.certificates);
    }


    /**
     * @see java.security.cert.CertPath#getEncodings()
     */
    public Iterator<String> getEncodings() {
        // PKCS7 comes first, which matches the format getEncoded() uses with no argument.
        return Arrays.asList(new String[]{
                ENCODING_NAME_PKCS7,
                ENCODING_NAME_PKIPATH
        }).iterator();
    }

    /**
     * @see java.security.cert.CertPath#getEncoded()
     */
    public byte[] getEncoded() throws CertificateEncodingException {
        return getPKCS7Encoded();
    }

    /**
     * @see java.security.cert.CertPath#getEncoded(String)
     */
    public byte[] getEncoded(String encoding) throws CertificateEncodingException {
        // The name is matched ignoring case, so "pkcs7" and "PKIPATH" are accepted; a null name
        // throws NullPointerException from equalsIgnoreCase.
        if (encoding.equalsIgnoreCase(ENCODING_NAME_PKCS7))
            return getPKCS7Encoded();
        else if (encoding.equalsIgnoreCase(ENCODING_NAME_PKIPATH))
            return getPkiPathEncoded();

        throw new CertificateEncodingException("Unsupported certificate path encoding: " + encoding);
    }

    protected byte[] getPKCS7Encoded() throws CertificateEncodingException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The message is built from an array copy of the list and written to memory. Both
            // failure types are rethrown as CertificateEncodingException with the cause kept.
            CertificatesOnly certsOnly = new CertificatesOnly(toArray());
            certsOnly.writeTo(baos);
            return baos.toByteArray();
        } catch (CrossworksMessageException e) {
            throw (CertificateEncodingException) new CertificateEncodingException(
                    "Error writing certificate path in PKCS#7 format to the stream").initCause(e);
        } catch (IOException e) {
            throw (CertificateEncodingException) new CertificateEncodingException(
                    "IO error writing certificate path in PKCS#7 format to the stream").initCause(e);
        }
    }

    protected byte[] getPkiPathEncoded() throws CertificateEncodingException {
        try {
            // A new X509CertificatePath is made over the current list on each call, so the bytes
            // always match the list as it stands.
            PkiPath pkiPath = new PkiPath(new X509CertificatePath(certificates));
            return pkiPath.getEncoded();
        } catch (CodingException e) {
            throw (CertificateEncodingException) new CertificateEncodingException(
                    "Error writing certificate path in PkiPath format to the stream").initCause(e);
        }
    }

    private X509Certificate[] toArray() {
        // An exactly sized array is filled in list order.
        return certificates.toArray(new X509Certificate[certificates.size()]);
    }

}
