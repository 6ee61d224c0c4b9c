package com.elronor.businessprotocols.oftp2.scx.processing;

import com.dalrolia.collaboration.certexchange.CertExchangeCertificateUsage;
import com.elronor.businessprotocols.oftp2.scx.OftpScxMessageType;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RemoteParty;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.x509.X509Certificate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class computes the certificate usage bits (e.g. SSL CLIENT) for a certificate received
 * as part of an OFTP SCX message.
 */
public class OftpScxCertUsageComputer {
    private RemoteParty senderParty;
    private LocalParty receiverParty;
    private OftpScxMessageType messageType;
    private X509Certificate x509Certificate;
    private CertificateId matchingCertificateId;
    private List<CertificateId> otherMatchingCertificateIds = new ArrayList<CertificateId>();

    private static final Logger logger = Logger.getLogger("com.elronor.businessprotocols.oftp2.scx.processing.OftpScxCertUsageComputer");

    /**
     *  Constructs this instance ready to compute certificate usage.
     *
     * @param senderParty The remote party that sent the OFTP SCX message that contains the certificate.
     * @param receiverParty The local party that received the OFTP SCX message that contains the certificate.
     * @param messageType   The type of the OFTP SCX message that contains the certificate.
     * @param x509Certificate The certificate from an OFTP SCX message.
     */
    public OftpScxCertUsageComputer(Party senderParty, Party receiverParty, OftpScxMessageType messageType, X509Certificate x509Certificate) {
        // instanceof is false for null, so a null party also raises IllegalArgumentException.
        if (!(senderParty instanceof RemoteParty)) {
            throw new IllegalArgumentException(
                "Cannot construct OftpScxCertUsageComputer with non-remote senderParty: " + senderParty);
        }
        if (!(receiverParty instanceof LocalParty)) {
            throw new IllegalArgumentException(
                "Cannot construct OftpScxCertUsageComputer with non-local receiverParty: " + receiverParty);
        }
        if (null == messageType) {
            throw new IllegalArgumentException(
                "Cannot construct OftpScxCertUsageComputer with null messageType");
        }
        if (null == x509Certificate) {
            throw new IllegalArgumentException(
                "Cannot construct OftpScxCertUsageComputer with null x509Certificate");
        }

        this.senderParty = (RemoteParty) senderParty;
        this.receiverParty = (LocalParty) receiverParty;
        this.messageType = messageType;
        this.x509Certificate = x509Certificate;
    }


    /**
     * Returns the set of CertificatUsages valid for the certificate sent
     * in the OFTP SCX message.
     *
     * <p>Note: The {@link #getMatchingCertificateId()} and {@link #getOtherMatchingCertificateIds()}
     * methods will subsequently return proper values to aid in recording / auditting of SCX message
     * exchange.
     *
     * @return The set of CertificatUsages valid for the certificate sent in the OFTP SCX message.
     *          First the ManagedX509Certificates for the sender party with matching issuer, subject, key usage and
     *          extended key usage as the certificate sent in the OFTP SCX message are sought.  Of those found,
     *          newest first, usages the local party's PKIs do not trust are removed, and the usages of the
     *          first one with any usage left are returned.
     */
    public Set<CertExchangeCertificateUsage> compute() {
        // This usage set comes from the received certificate alone. It is returned when no stored
        // certificate matches, when sorting fails, or when every candidate ends up with no usage.
        EnumSet<CertExchangeCertificateUsage> defaultCertUsage = computeCertUsageFromCert();

        List<ManagedX509Certificate> candidates = getMatchingCerts();
        if (candidates.isEmpty())
            return defaultCertUsage;

        try {
            // Sorting puts the newest certificate first. The comparator throws
            // IllegalArgumentException when it cannot read validity dates.
            Collections.sort(candidates, new CertComparator());
        } catch (IllegalArgumentException e) {
            //comparison failed, just be safe and return default cert usages
            return defaultCertUsage;
        }

        //add all matching IDs to other
        for (ManagedX509Certificate mCert : candidates) {
            // Every candidate is listed first. Only the chosen one is taken out later, so if none
            // is chosen all stay here and matchingCertificateId stays null.
            otherMatchingCertificateIds.add(mCert.getId());
        }

        for (ManagedX509Certificate mCert : candidates) {
            // Each candidate starts from a fresh copy, so removals made for one candidate never
            // carry over to the next.
            Set<CertExchangeCertificateUsage> certUsage = EnumSet.copyOf(defaultCertUsage);

            // Remove Encipherment if this is not the sender's default encipherment cert
            if (!mCert.getId().equals(senderParty.getDefaultEncryptionCert()))
                certUsage.remove(CertExchangeCertificateUsage.KEY_ENCIPHERMENT);

            // Remove signing-related certificate usage bits if receiver pki does not trust
            // the sender's certificate.
            Set<CertExchangeCertificateUsage> remove =
            EnumSet.of(CertExchangeCertificateUsage.KEY_ENCIPHERMENT, CertExchangeCertificateUsage.DIGITAL_SIGNATURE);
            try {
                // Distrust by the receiver's PSE drops both signing and encipherment. Example:
                // default {DIGITAL_SIGNATURE, KEY_ENCIPHERMENT}, a non-default encryption cert and
                // a trusted PSE leave {DIGITAL_SIGNATURE}.
                if (!receiverParty.getPse().isTrusted(mCert.getId())) {
                    certUsage.removeAll(remove);
                }
            } catch (CertificateManagementException e) {
                //if we're unable to determine trust, remove what we can't validate (just to be safe)
                certUsage.removeAll(remove);
            }

            // Remove ssl-related cert usages if transport pki does not trust the sender's certificate
            remove =
            EnumSet.of(CertExchangeCertificateUsage.TLS_CLIENT, CertExchangeCertificateUsage.TLS_SERVER);
            try {
                if (!receiverParty.getTransportsPse().isTrusted(mCert.getId())) {
                    certUsage.removeAll(remove);
                }
            } catch (CertificateManagementException e) {
                //if we're unable to determine trust, remove what we can't validate (just to be safe)
                certUsage.removeAll(remove);
            }

            //don't use a candidate that has no certificate usages
            if (!certUsage.isEmpty()){
                // The first candidate in newest-first order that keeps any usage wins.
                matchingCertificateId = mCert.getId();
                otherMatchingCertificateIds.remove(mCert.getId());
                return certUsage;
            }
        }

        return defaultCertUsage;
    }

    /**
     * The last ID of the last returned certificate used to compute returned certificate usage.
     */
    public CertificateId getMatchingCertificateId() {
        // Null until compute() picks a candidate.
        return matchingCertificateId;
    }

    /**
     * Undmodifiable list of all other IDs that match, ordered from most recent to least recent
     * (by validity period).
     */
    public List<CertificateId> getOtherMatchingCertificateIds() {
        return Collections.unmodifiableList(otherMatchingCertificateIds);
    }

    //list contains managed certs whose getCertificate() values have same
    //issuer, subject, key usages and extended key usages
    private List<ManagedX509Certificate> getMatchingCerts() {
        Collection<CertificateId> certIds = senderParty.getCertificateIds();
        List<ManagedX509Certificate> matches = new LinkedList<ManagedX509Certificate>();

        // Certificates that cannot be loaded are logged and skipped, not treated as fatal.
        for (CertificateId certId : certIds) {
            try {
                ManagedX509Certificate mCert = getManagedX509Certificate(certId);
                X509Certificate cert = mCert.getCertificate();

                if (
                   x509Certificate.getIssuer().equals(cert.getIssuer()) &&
                   x509Certificate.getSubject().equals(cert.getSubject()) &&
                   Arrays.equals(x509Certificate.getKeyUsage(), cert.getKeyUsage()) &&
                   ekuEquals(x509Certificate.getExtendedKeyUsage(), cert.getExtendedKeyUsage())
                )
                {
                    matches.add(mCert);
                }
            }
            catch (CertificateManagementException e) {
                String msg = "Unable to get party " + debugPartyName(senderParty) +
                             "'s managed certificate with id " + certId +
                             " to determine if it has same issuer, subject, key usage and extended key usage as" +
                             " certificate in OFTP SCX " + messageType + " message: " + x509Certificate;
                logger.warn(msg, e);
           }
        }

        return matches;
    }

    /**
     * A package-private instance method, so a subclass in this package can replace the static
     * lookup.
     */
    ManagedX509Certificate getManagedX509Certificate(CertificateId certId) throws CertificateManagementException {
        return ManagedX509Certificate.getInstance(certId);
    }

    //true if eku1 equals eku2
    private boolean ekuEquals(List<String> eku1, List<String> eku2) {
        // Two nulls count as equal, one null does not. List.equals also compares order, so the
        // same OIDs in a different order do not match.
        return eku1 == eku2 || ((null != eku1) && (null != eku2) && eku1.equals(eku2));
    }

    //cert usage based on key and extended key usage
    private EnumSet<CertExchangeCertificateUsage> computeCertUsageFromCert() {
        EnumSet<CertExchangeCertificateUsage> certUsage =
            EnumSet.noneOf(CertExchangeCertificateUsage.class);

        boolean[] keyUsage = x509Certificate.getKeyUsage(); //null keyUsage means can use any
        List<String> extendedKeyUsage = x509Certificate.getExtendedKeyUsage();

        if (null != extendedKeyUsage) {
            if (extendedKeyUsage.contains(ObjectID.clientAuth.getID())) {
                certUsage.add(CertExchangeCertificateUsage.TLS_CLIENT);
            }
            if (extendedKeyUsage.contains(ObjectID.serverAuth.getID())) {
                certUsage.add(CertExchangeCertificateUsage.TLS_SERVER);
            }
        }

        // If the EKU names clientAuth or serverAuth, only TLS usages are returned and key usage
        // bits are ignored. Example: EKU with serverAuth alone gives {TLS_SERVER}. An EKU without
        // either OID falls through to key usage.
        if (!certUsage.isEmpty()) {
            return certUsage;
        }


        // X.509 key usage bit 0 is digitalSignature and bit 2 is keyEncipherment. Without a key
        // usage extension both usages are granted.
        if ((null == keyUsage) || keyUsage[0]) {
            certUsage.add(CertExchangeCertificateUsage.DIGITAL_SIGNATURE);
        }

        if ((null == keyUsage) || keyUsage[2]) {
            certUsage.add(CertExchangeCertificateUsage.KEY_ENCIPHERMENT);
        }

        return certUsage;
    }


    /** Compares ManagedX509Certificate by getCertificate().getNotBefore(), then getNotAfter() dates - newest first */
    private static class CertComparator implements Comparator<ManagedX509Certificate>, Serializable {

        /** {@inheritDoc} */
        public int compare(ManagedX509Certificate o1, ManagedX509Certificate o2) {
            Date o1NotBefore, o2NotBefore, o1NotAfter, o2NotAfter;
            try {
                o1NotBefore = o1.getCertificate().getNotBefore();
                o2NotBefore = o2.getCertificate().getNotBefore();

                o1NotAfter = o1.getCertificate().getNotAfter();
                o2NotAfter = o2.getCertificate().getNotAfter();
            }
            catch (CertificateManagementException e) {
                String msg = "Unable to get validity dates to compare ManagedX509Certificates";
                logger.error(msg, e);
                // The error is rethrown unchecked because compare() cannot throw checked
                // exceptions. This aborts Collections.sort, and compute() then falls back to the
                // default usage.
                throw new IllegalArgumentException(msg, e);
            }

            // A later notBefore sorts first and notAfter is not checked. With equal notBefore, the
            // later notAfter sorts first, e.g. o1 ending after o2 returns -1.
            if (o1NotBefore.equals(o2NotBefore)) {
                return o1NotAfter.equals(o2NotAfter) ? 0 : (o1NotAfter.after(o2NotAfter) ? -1 : 1);
            }
            else {
                return o1NotBefore.after(o2NotBefore) ? -1 : 1;
            }
        }
    }

    /**
     * Protected so classes can override this implementation.
     * @param party The party to describe.
     * @return A human readable description of the party.
     */
    protected String debugPartyName(Party party) {
        // A null party is described as "<unknown>".
        return party == null ? "<unknown>" : (party.getPartyName() + '(' + party.getId().toString() + ')');
    }

}
