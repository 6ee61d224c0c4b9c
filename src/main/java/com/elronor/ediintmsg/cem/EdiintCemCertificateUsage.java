package com.elronor.ediintmsg.cem;

import com.dalrolia.collaboration.certexchange.CertExchangeCertificateUsage;
import com.elronor.crossworks.x509.X509Certificate;

import java.util.HashMap;
import java.util.Map;

/**
 * Wrappper around the {@link CertExchangeCertificateUsage} class to take into account of the fact that
 * X.509 Key Usage flags can affect how certificates are used.
 */
public class EdiintCemCertificateUsage {

    /** Mapping between certificate usage constants and EDIINT CEM bitfield strings **/
    private static Map<CertExchangeCertificateUsage, String> mapUsageToString =
        new HashMap<CertExchangeCertificateUsage, String>();

    /** Reverse mapping between certificate usage EDIINT CEM bitfield strings and constants **/
    private static Map<String, CertExchangeCertificateUsage> mapStringToUsage =
        new HashMap<String, CertExchangeCertificateUsage>();

    static {
        mapUsageToString.put(CertExchangeCertificateUsage.TLS_CLIENT,
                             EdiintCemConstants.CERT_USAGE_TLS_CLIENT);
        mapStringToUsage.put(EdiintCemConstants.CERT_USAGE_TLS_CLIENT,
                             CertExchangeCertificateUsage.TLS_CLIENT);

        mapUsageToString.put(CertExchangeCertificateUsage.TLS_SERVER,
                             EdiintCemConstants.CERT_USAGE_TLS_SERVER);
        mapStringToUsage.put(EdiintCemConstants.CERT_USAGE_TLS_SERVER,
                             CertExchangeCertificateUsage.TLS_SERVER);

        mapUsageToString.put(CertExchangeCertificateUsage.KEY_ENCIPHERMENT,
                             EdiintCemConstants.CERT_USAGE_KEY_ENCIPHERMENT);
        mapStringToUsage.put(EdiintCemConstants.CERT_USAGE_KEY_ENCIPHERMENT,
                             CertExchangeCertificateUsage.KEY_ENCIPHERMENT);

        mapUsageToString.put(CertExchangeCertificateUsage.DIGITAL_SIGNATURE,
                             EdiintCemConstants.CERT_USAGE_DIGITAL_SIGNATURE);
        mapStringToUsage.put(EdiintCemConstants.CERT_USAGE_DIGITAL_SIGNATURE,
                             CertExchangeCertificateUsage.DIGITAL_SIGNATURE);
    }

    /**
     * Checks whether a certificate can be used for the supplied certificate usage.
     *
     * @param   usage The required usage
     * @param   x509Certificate The certificate to check for use with
     *
     * @return  true if the certificate can be used for the required usage, otherwise false
     */
    public static boolean isSupportedByCertificate(CertExchangeCertificateUsage usage,
                                                    X509Certificate x509Certificate) {
        // Key usage flags are indexed by X.509 KeyUsage bit position: 0 is digitalSignature, 2 is
        // keyEncipherment and 3 is dataEncipherment. A null array counts as no restriction, so
        // every usage passes.
        boolean[] keyUsage = x509Certificate.getKeyUsage();

        // Switching on a null usage throws NullPointerException, so callers must supply a usage.
        switch (usage) {
        case TLS_CLIENT:
            return (keyUsage == null ||                                    // if no usage specified, then use
                    keyUsage[0]);                                          // digitalSignature

        // A TLS server certificate passes if any one of the three bits is set. For example, a key
        // marked only for dataEncipherment is accepted here but rejected for TLS_CLIENT.
        case TLS_SERVER:
            return (keyUsage == null ||                                    // if no usage specified, then use
                    keyUsage[0] ||                                         // either digitalSignature or
                    keyUsage[2] ||                                         // keyEncipherment or
                    keyUsage[3]);                                          // dataEncipherment

        case KEY_ENCIPHERMENT:
            return (keyUsage == null ||                                    // if no usage specified, then use
                    keyUsage[2] ||                                         // either keyEncipherment or
                    keyUsage[3]);                                          // dataEncipherment

        case DIGITAL_SIGNATURE:
            return (keyUsage == null ||                                    // if no usage specified, then use
                    keyUsage[0]);                                          // digitalSignature
        // Usage values without a case here are always reported as unsupported.
        default:
            return false;
        }
    }

    /**
     * Return the <code>CertExchangeCertificateUsage</code> for the supplied EDIINT CEM bitfield string.
     */
    public static CertExchangeCertificateUsage fromString(String certUsage) {
        // Exact, case-sensitive lookup on the CertUsage text; an unmapped string or null gives
        // null.
        return mapStringToUsage.get(certUsage);
    }

    /**
     * Return the EDIINT CEM bitfield string for the supplied <code>CertExchangeCertificateUsage</code> value.
     */
    public static String toString(CertExchangeCertificateUsage usage) {
        return mapUsageToString.get(usage);
    }
}
