package com.elronor.crossworks.message;

import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents a message type which carries only certificates and/or
 * certificate revocation lists, and does not have any content or signatures.
 *
 */
public class CertificatesOnly extends AbstractCertificateMessage {
    /**
     *  Constructs an empty message.
     */
    public CertificatesOnly() {
        super();
    }

    /**
     * Constructs a certificates-only messages from an input stream.
     *
	 * @param encodedMessage An encoded message.
     * @throws IOException
     * @throws CodingException
     * @throws CrossworksMessageException
     */
    public CertificatesOnly(InputStream encodedMessage)
		throws CodingException, IOException, CrossworksMessageException {

        super(encodedMessage);
        // The encapsulated content stream is read to its end, and its bytes are discarded.
        skipEncapsulatedContent();
	}

    /**
     * Constructs a certificates-only message for distribution.
     *
     * @param certs An array of X509Certificates.
     */
    public CertificatesOnly(X509Certificate[] certs) {
        // The implicit super() has already run initialize(), so signedData exists. A null array
        // yields an empty certificate list.
        setCertificates(certs);
    }

    /*
     * Fully read the encapsulated content if it is present.
     */
    protected void skipEncapsulatedContent() throws IOException {
        InputStream data = signedData.getEncapsulatedContentStream();

        if (data != null) {
            byte[] buf = new byte[1024];
            // Reads until read() returns zero or -1. The buffer contents are never used.
            for (;data.read(buf) > 0;);
        }
    }
}
