package com.elronor.ediintmsg.cem;

import com.dalrolia.collaboration.certexchange.CertExchangeCertificateStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * Two-way lookup between certificate status values and the CertStatus strings of a CEM document.
 * Only REJECTED and ACCEPTED are mapped, so any other status or string gives null.
 */
class EdiintCemCertificateStatus {

    /** Mapping between <code>CertExchangeCertificateStatus</code> and EDIINT CEM strings. **/
    private static Map<CertExchangeCertificateStatus, String> mapStatusToString =
        new HashMap<CertExchangeCertificateStatus, String>();

    /** Reverse mapping between <code>CertExchangeCertificateStatus</code> and EDIINT CEM strings. **/
    private static Map<String, CertExchangeCertificateStatus> mapStringToStatus =
        new HashMap<String, CertExchangeCertificateStatus>();

    static {
        mapStatusToString.put(CertExchangeCertificateStatus.REJECTED,
                              EdiintCemConstants.CERT_STATUS_REJECTED);
        mapStringToStatus.put(EdiintCemConstants.CERT_STATUS_REJECTED,
                              CertExchangeCertificateStatus.REJECTED);

        mapStatusToString.put(CertExchangeCertificateStatus.ACCEPTED,
                              EdiintCemConstants.CERT_STATUS_ACCEPTED);
        mapStringToStatus.put(EdiintCemConstants.CERT_STATUS_ACCEPTED,
                              CertExchangeCertificateStatus.ACCEPTED);
    }

    /**
     * Return the <code>CertExchangeCertificateStatus</code> for the supplied EDIINT CEM string.
     */
    public static CertExchangeCertificateStatus fromString(String certStatus) {
        // Lookup is exact and case-sensitive: "accepted" or a null argument returns null rather
        // than a status.
        return mapStringToStatus.get(certStatus);
    }

    /**
     * Return the EDIINT CEM string for the supplied <code>CertExchangeCertificateStatus</code> value.
     */
    public static String toString(CertExchangeCertificateStatus status) {
        return mapStatusToString.get(status);
    }
}
