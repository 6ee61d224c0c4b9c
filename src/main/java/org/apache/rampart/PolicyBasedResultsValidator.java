/*
 * Decides whether a secured message's signing certificate is trusted and, when it is, uses it to
 * set or confirm the sending party of the collaboration message held in the Axis2 message context.
 * validate takes the engine result for action code 2 and checks its certificate against the
 * receiving local party's certificate path validator. It then looks up the parties tied to that
 * certificate. Every step shares the collaboration message stored under the "ci.message" property:
 * it supplies the local party and receives sender ids, token metadata and, for AS4 exchanges, an
 * error description. Trust failures raise "trustVerificationError" and identification failures
 * raise the unexpected-signature key.
 */
package org.apache.rampart;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.query.party.CertificateRemotePartyQuery;
import com.elronor.crossworks.CertificateValidationException;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.CertificatePathValidator;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.dnparser.ParseException;
import com.elronor.crossworks.x509.X500Name;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Vector;

import org.apache.axis2.context.MessageContext;
import org.apache.log4j.Logger;
import org.apache.ws.security.WSSecurityEngineResult;
import org.apache.ws.security.util.WSSecurityUtil;

/**
 * Checks the trust of the certificate that signed a message and uses it to
 * identify the sending party.
 */
public class PolicyBasedResultsValidator implements PolicyValidatorCallbackHandler {

    private static final Logger logger = Logger.getLogger("org.apache.rampart.PolicyBasedResultsValidator");
    /**
     * Error key for every failure to identify the sender from the certificate, kept apart from the
     * trust-failure key.
     */
    private static final String UNEXPECTED_SIGNATURE = "unexprectedSignature";

    public PolicyBasedResultsValidator() {
    }

    public void validate(ValidatorData data, Vector results) throws RampartException {
        // With no security results there is nothing to check, so neither trust nor sender identity
        // is verified.
        if (results == null) return;
        RampartMessageData rmd = data.getRampartMessageData();

        // Only the first result carrying action code 2 is examined; when there is none, the method
        // returns without any check.
        WSSecurityEngineResult actionResult = WSSecurityUtil.fetchActionResult(results, 2);
        if (actionResult != null) {
            X509Certificate returnCert = actionResult.getCertificate();
            // A null certificate skips the trust check but still reaches authentication below,
            // which rejects it, so a result without a certificate always fails.
            if (returnCert != null && !verifyTrust(returnCert, rmd)) {
                throw new RampartException("trustVerificationError");
            }
            authenticateX509Certificate(returnCert, rmd);
        }
    }

    /**
     * Verifies that the certificate provided is trusted.
     *
     * @param cert The certificate.
     * @return returns true if the certificate is trusted false otherwise.
     * @throws RampartException thrown if there is an error in verifying trust
     *                          with the certificate.
     */
    protected boolean verifyTrust(X509Certificate cert, RampartMessageData rmd) throws RampartException {
        // Returns false for a null certificate or when the path validator rejects it; failures to
        // obtain the validator itself propagate as exceptions rather than as false.
        if (cert == null) {
            return false;
        } else {
            try {
                getCertificatePathValidator(rmd).validate(cert);
            } catch (CertificateValidationException e) {
                logger.debug("Error validating certificate.", e);
                return false;
            }
        }
        return true;
    }

    private CertificatePathValidator getCertificatePathValidator(RampartMessageData rmd) throws RampartException {
        CertificatePathValidator certPathValidator = null;
        try {
            // The validator comes from the PSE of the party receiving the message, so trust is
            // judged per local party.
            certPathValidator = getPse(rmd).getCertificatePathValidator();
        } catch (CertificateManagementException e) {
            logger.error("Error getting CertificatePathValidator. CoreId: " + getCiMsg(rmd).getCoreId());
            throw new RampartException("trustVerificationError");
        }
        return certPathValidator;
    }

    private PSE getPse(RampartMessageData rmd) throws RampartException {
        return getLocalParty(rmd).getPse();
    }

    private LocalParty getLocalParty(RampartMessageData rmd) throws RampartException {
        Message ciMsg = getCiMsg(rmd);
        // The receiver is cast to LocalParty; a missing receiver means there is no PSE, and hence
        // no way to judge trust.
        LocalParty localParty = (LocalParty) ciMsg.getReceiverParty();
        if (localParty == null) {
            logger.debug("Cannot verify trust for message. Local Party is unknown. CoreId: " + ciMsg.getCoreId());
            throw new RampartException("trustVerificationError");
        }
        return localParty;
    }

    private Message getCiMsg(RampartMessageData rmd) throws RampartException {
        MessageContext msgContext = rmd.getMsgContext();
        // Every lookup goes through this property, so the message must be placed in the context
        // before validation runs.
        Message ciMsg = (Message) msgContext.getProperty("ci.message");
        if (ciMsg == null) {
            logger.error("Cannot verify trust - MessageContext does not contain a Collaboration Message");
            throw new RampartException("trustVerificationError");
        }
        return ciMsg;
    }

    private String getCertificateId(X509Certificate cert) throws RampartException {
        try {
            // Finds the stored certificate by issuer DN and serial number; an unknown certificate
            // yields null, and DN parse or store errors become the unexpected-signature error.
            ManagedX509Certificate managedCert = ManagedX509Certificate.getInstance(X500Name.getInstance(cert.getIssuerDN().getName()), cert.getSerialNumber());
            return managedCert != null ? managedCert.getId().toString() : null;
        } catch (CertificateManagementException | ParseException e) {
            logger.debug("Error retrieving managed cert.", e);
            throw new RampartException(UNEXPECTED_SIGNATURE);
        }
    }

    protected void authenticateX509Certificate(X509Certificate cert, RampartMessageData rmd) throws RampartException {
        if (cert == null) {
            // Signature has not been signed with a x509 certificate
            throw new RampartException(UNEXPECTED_SIGNATURE);
        }
        CertificateRemotePartyQuery certificatePartyQuery = new CertificateRemotePartyQuery(getCertificateId(cert));
        Collection associatedParties = certificatePartyQuery.getPartiesAssociatedWithCertificate();
        Message ciMsg = getCiMsg(rmd);
        // Zero associated parties leaves the sender fields untouched and the message accepted.
        if (associatedParties == null || associatedParties.size() == 0) {
            return;
        }  //If no party is associated to the cert, there is nothing else we can do here.
        // Two or more owners make the sender ambiguous, so the message is rejected rather than
        // picking one.
        if (associatedParties.size() > 1) {
            String errorDetail = "Multiple parties associated with the signing certificate. Cannot identify the sender.";
            logger.error(errorDetail);
            setErrorDetail(ciMsg, errorDetail);
            throw new RampartException(UNEXPECTED_SIGNATURE);
        } else {
            Party certificateOwner = (Party) associatedParties.iterator().next();
            // The subject and owner id are recorded before the sender comparison, so they are set
            // even when the mismatch branch then rejects the message.
            ciMsg.setMetadata("WSX509TokenSubject", cert.getSubjectX500Principal().toString());
            ciMsg.setMetadata("WSX509TokenOwnerPartyId", certificateOwner.getId().toString());
            // With no sender yet known, the certificate owner becomes the sender along with its
            // default routing id; a sender equal to the owner needs no change.
            if (ciMsg.getSenderPartyId() == null) {
                ciMsg.setSenderPartyId(certificateOwner.getId());
                ciMsg.setSenderRoutingId(certificateOwner.getDefaultRoutingId());
            } else if (!ciMsg.getSenderPartyId().equals(certificateOwner.getId())) {
                // On a mismatch the sender is cleared before throwing, so no later step sees a
                // sender that the signature contradicts.
                ciMsg.setSenderPartyId(null);
                ciMsg.setSenderRoutingId((RoutingId) null);
                // The wording depends on whether a UsernameToken user was recorded, since then the
                // two credentials name different parties.
                boolean hasUsernameToken = ciMsg.getMetadata("WSUsernameTokenUser") != null;
                String errorDetail = hasUsernameToken ? "Unable to identify sender, X509 digital signature authentication and UsernameToken identify different parties." : "Unable to identify sender, the X509 digital signature authentication does not match the expected sending party.";
                logger.error(errorDetail);
                setErrorDetail(ciMsg, errorDetail);
                throw new RampartException(UNEXPECTED_SIGNATURE);
            }
        }
    }

    private void setErrorDetail(Message message, String errorDetail) {
        // The description is stored only for exchanges whose business protocol type is AS4;
        // otherwise the detail appears only in the log.
        if (message.getConsumptionExchangePoint() != null) {
            BusinessProtocol bp = BusinessProtocol.getInstance(message.getConsumptionExchangePoint());
            if (bp != null && "AS4".equals(bp.getType())) {
                message.setMetadata("ebXML.Error.Description", errorDetail);
            }
        }
    }

}
