// EBICS replacement (no registry serves the original client library): plain stand-in (see EbicsSession): the key management orders (INI, HIA, H3K, HCS, HCA, PUB,
// SPR) need a bank and are refused with EBICS_INTERNAL_ERROR.
package de.businesslogics.ebics.client;

import de.businesslogics.ebics.schema.request.OrderID;
import de.businesslogics.ebics.schema.response.EbicsException;
import de.businesslogics.ebics.schema.types.SignatureVersion;

import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

/**
 * Each method ignores its keys and certificates and throws the session's refusal before any
 * request is built, so it never returns an OrderID, whereas the library's methods send the order
 * to the bank and return its OrderID.
 */
public class KeyManagement {

    private final EbicsSession session;

    public KeyManagement(EbicsSession session) {
        this.session = session;
    }

    public OrderID sendINI(SignatureVersion version, RSAPublicKey signKey, List<X509Certificate> signCerts) throws EbicsException {
        throw session.refuse("INI");
    }

    public OrderID sendHIA(RSAPublicKey encrKey, List<X509Certificate> encrCerts, RSAPublicKey authKey,
                           List<X509Certificate> authCerts) throws EbicsException {
        throw session.refuse("HIA");
    }

    public OrderID sendH3K(SignatureVersion version, List<X509Certificate> signCerts, List<X509Certificate> authCerts,
                           List<X509Certificate> encrCerts) throws EbicsException {
        throw session.refuse("H3K");
    }

    public OrderID sendHCS(SignatureVersion version, RSAPublicKey signKey, List<X509Certificate> signCerts, RSAPublicKey authKey,
                           List<X509Certificate> authCerts, RSAPublicKey encrKey, List<X509Certificate> encrCerts)
            throws EbicsException {
        throw session.refuse("HCS");
    }

    public OrderID sendHCA(RSAPublicKey authKey, List<X509Certificate> authCerts, RSAPublicKey encrKey,
                           List<X509Certificate> encrCerts) throws EbicsException {
        throw session.refuse("HCA");
    }

    public OrderID sendPUB(SignatureVersion version, RSAPublicKey signKey, List<X509Certificate> signCerts) throws EbicsException {
        throw session.refuse("PUB");
    }

    public OrderID lockAccess() throws EbicsException {
        throw session.refuse("SPR");
    }
}
