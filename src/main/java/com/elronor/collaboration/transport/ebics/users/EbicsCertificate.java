package com.elronor.collaboration.transport.ebics.users;

import com.elronor.collaboration.Party;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.CertificateUsage;
import com.elronor.crossworks.certmgmt.ManagedX509CertSelector;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class with static methods to aid in retrieving certificates
 * needed and used by Ebics keys.
 */
public class EbicsCertificate {

    /**
     * Retrieve all the signing certificates belonging to the given party
     */
    public static List<ManagedX509Certificate> getSigningCertificates(Party party)
            throws CertificateManagementException {
        return getCertificates(party, CertificateUsage.NON_REPUDIATION, true);
    }

    /**
     * Retrieve all the authentication certificates belonging to the given party
     */
    public static List<ManagedX509Certificate> getAuthenticationCertificates(Party party)
            throws CertificateManagementException {
        return getCertificates(party, CertificateUsage.DIGITAL_SIGNATURE, true);
    }

    /**
     * Retrieve all the encryption certificates belonging to the given party
     */
    public static List<ManagedX509Certificate> getEncryptionCertificates(Party party)
            throws CertificateManagementException {
        return getCertificates(party, CertificateUsage.ENCRYPTION, true);
    }

    /**
     * Retrieve all the public (verification) certificates without a private key
     * belonging to the given party
     */
    public static List<ManagedX509Certificate> getPublicCertificates(Party party)
            throws CertificateManagementException {
        // Unlike the other getters, this one keeps only certificates without a private key.
        return getCertificates(party, CertificateUsage.VERIFICATION, false);
    }

    // Convenience routine to assemble a list of CrossWorks certificate objects
    // associated with the given Ebics party and with the given certificate
    // usage. Certificates whose usage is "any" also match.
    public static List<ManagedX509Certificate> getCertificates(Party party, CertificateUsage usage,
                                                               boolean hasPrivateKey)
            throws CertificateManagementException {
        // A party with no certificate ids yields an empty list, never null.
        List<ManagedX509Certificate> theList = new ArrayList<>();
        for (CertificateId certId : party.getCertificateIds()) {
            // A failing lookup for any single id aborts the whole call; no partial list is
            // returned.
            ManagedX509Certificate theCert = ManagedX509Certificate.getInstance(certId);
            CertificateUsage certUsage = theCert.getUsage();
            // A certificate marked for any usage is returned for every requested usage.
            if (certUsage.isAny() || certUsage.equals(usage)) {
                // Keeps a certificate only when its private-key presence equals hasPrivateKey:
                // true keeps only certificates with a private key, false keeps only those without
                // one.
                if (!(hasPrivateKey ^ hasPersonalCertificate(certId))) {
                    theList.add(theCert);
                }
            }
        }
        return theList;
    }

    // Convenience routine to assemble a list of CrossWorks certificate objects
    // associated with the given Ebics party and with the given
    // ManagedX509CertSelector
    public static List<ManagedX509Certificate> getCertificates(Party party, ManagedX509CertSelector selector,
                                                               boolean hasPrivateKey)
            throws CertificateManagementException {
        List<ManagedX509Certificate> theList = new ArrayList<>();
        for (CertificateId certId : party.getCertificateIds()) {
            ManagedX509Certificate theCert = ManagedX509Certificate.getInstance(certId);
            // A null selector matches every certificate, so only the private-key filter applies.
            if (selector == null || selector.match(theCert)) {
                if (!(hasPrivateKey ^ hasPersonalCertificate(certId))) {
                    theList.add(theCert);
                }
            }
        }
        return theList;
    }

    // Convenience routine to assemble a list of CrossWorks certificate objects
    // associated with the given Ebics party and with the given
    // ManagedX509CertSelector. This method does not care if there is or isn't
    // a private key associated with the certificates.
    public static List<ManagedX509Certificate> getCertificates(Party party, ManagedX509CertSelector selector)
            throws CertificateManagementException {
        List<ManagedX509Certificate> theList = new ArrayList<>();
        for (CertificateId certId : party.getCertificateIds()) {
            ManagedX509Certificate theCert = ManagedX509Certificate.getInstance(certId);
            // A null selector returns every certificate of the party, with or without a private
            // key.
            if (selector == null || selector.match(theCert)) {
                theList.add(theCert);
            }
        }
        return theList;
    }

    // Check if the given certificate id has an associated private key.
    public static boolean hasPersonalCertificate(CertificateId certId) {
        try {
            // Presence of a private key is detected by whether this lookup succeeds; the instance
            // itself is discarded.
            PersonalX509Certificate.getInstance(certId);
            return true;
        } catch (CertificateManagementException ex) {
            // Only CertificateManagementException counts as "no private key"; any other exception
            // propagates to the caller.
            return false;
        }
    }
}
