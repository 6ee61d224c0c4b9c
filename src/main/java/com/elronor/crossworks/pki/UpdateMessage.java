package com.elronor.crossworks.pki;

import com.elronor.crossworks.CertificateAndPrivateKey;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.pkix.CertRepMessage;
import com.elronor.crossworks.pkix.CertResponse;
import com.elronor.crossworks.pkix.PKIBody;
import com.elronor.crossworks.pkix.PKIFreeText;
import com.elronor.crossworks.pkix.PKIMessage;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.X509CertificatePath;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Base class for the key update messages (KUR and KRR). These messages are
 * handled very similiarly.
 */
public abstract class UpdateMessage
extends BaseCMPMessage {

    /** Undefined update state. */
    protected static final int UPDATE_STATE_UNDEFINED = 0;
    /** Update the signing CA certificate. */
    protected static final int UPDATE_STATE_SIGN = 1;
    /** Update the encryption CA certificate. */
    protected static final int UPDATE_STATE_ENCRYPT = 2;

    /** Current key update state. */
    protected int updateState;

    /**
     * Public constructor.
     * 
     * @param aProtocol Protocol containing the requested CA configuration
     *                  and the information required to build the PKIMessage
     *                  request.
     */
    public UpdateMessage(CMPProtocol aProtocol) {

        super(aProtocol);
    }

    /**
     * Build the request PKIMessage.
     * 
     * @return PKIMessage the request PKIMessage.
     * @exception CodingException if the PKIMessage cannot be encoded.
     * @exception java.security.GeneralSecurityException This is declared
     *        to allow an instance of <code>UpdateMessage</code> to pass
     *        a <code>java.security.NoSuchAlgorithmException</code> or
     *        a <code>java.security.InvalidKeyException</code> to the
     *        caller because the Java security infrastructure does not 
     *        isolate these exceptions discretely.
     */
    public PKIMessage buildRequest()
    throws CodingException, java.security.GeneralSecurityException {

        PKIMessage pkiMessage;
        // The 7 is the kur tag in the PKIBody CHOICE listed on handleResponse.
        pkiMessage = buildPKIMessage(7, buildPKIBody());
        // The free text is set before protect() so that the protection is computed over the final
        // header.
        pkiMessage.getHeader().setFreeText(getFreeText());
        pkiMessage.protect(protocol.getProtectionAlg(), protocol.getSigningKey());
        return pkiMessage;
    }

    /**
     * Build the text that will be inlcuded in the PKIHeader of this message.
     * 
     * @return PKIFreeText to be set in PKIHeader or <code>null</code>.
     */
    protected PKIFreeText getFreeText() {

        // By default the header carries no free text. Subclasses override this to add some.
        return null;
    }

    /**
     * Abstract method to build the message specific PKIBody.
     * 
     * @return PKIBody the request PKIBody
     * @exception java.security.GeneralSecurityException This is declared
     *        to allow an instance of <code>UpdateMessage</code> to pass
     *        a <code>java.security.NoSuchAlgorithmException</code> or
     *        a <code>java.security.InvalidKeyException</code> to the
     *        caller because the Java security infrastructure does not 
     *        isolate these exceptions discretely.
     */
    protected abstract PKIBody buildPKIBody() throws java.security.GeneralSecurityException;

    /**
     * Handle response of the request that was created by the method
     * <code>buildRequest</code>.
     * 
     * PKIMessage used in conjunction with Key update requests (KUR) and
     * revocation requests (KRR).
     * 
     * <PRE>
     * 
     * PKIBody ::= CHOICE {											-- message-specific body elements
     * ir       [0]  CertReqMessages,        --Initialization Request
     * ip       [1]  CertRepMessage,         --Initialization Response
     * cr       [2]  CertReqMessages,        --Certification Request
     * cp       [3]  CertRepMessage,         --Certification Response
     * p10cr    [4]  CertificationRequest,   --imported from [PKCS10]
     * popdecc  [5]  POPODecKeyChallContent, --pop Challenge
     * popdecr  [6]  POPODecKeyRespContent,  --pop Response
     * kur      [7]  CertReqMessages,        --Key Update Request
     * kup      [8]  CertRepMessage,         --Key Update Response
     * krr      [9]  CertReqMessages,        --Key Recovery Request
     * krp      [10] KeyRecRepContent,       --Key Recovery Response
     * rr       [11] RevReqContent,          --Revocation   Request
     * rp       [12] RevRepContent,          --Revocation   Response
     * ccr      [13] CertReqMessages,        --Cross-Cert.  Request
     * ccp      [14] CertRepMessage,         --Cross-Cert.  Response
     * ckuann   [15] CAKeyUpdAnnContent,     --CA Key Update Ann.
     * cann     [16] CertAnnContent,         --Certificate Ann.
     * rann     [17] RevAnnContent,          --Revocation   Ann.
     * crlann   [18] CRLAnnContent,          --CRL          Ann.
     * conf     [19] PKIConfirmContent,      --Confirmation
     * nested   [20] NestedMessageContent,   --Nested Message
     * genm     [21] GenMsgContent,          --General Message
     * genp     [22] GenRepContent,          --General Response
     * error    [23] ErrorMsgContent         --Error Message
     * }
     * </PRE>
     * 
     * Returns a collection of one CertificateAndPrivateKey instance: the
     * private key paired with the chain built from the CA publications and
     * the issued certificate.
     * 
     * @param response the message returned from a call to
     *        <code>buildRequest</code>.
     * @return Collection of {@link com.elronor.crossworks.CertificateAndPrivateKey cross-works certificates}.
     * @exception CertificateAuthorityException if the update state is unknown
     *            or the response cannot be handled.
     */
    public Collection handleResponse(PKIMessage response)
    throws CertificateAuthorityException {

        // Any failure other than CertificateAuthorityException is wrapped below. This includes a
        // body that is not a CertRepMessage, or a response list with no entries.
        try {

            CertRepMessage certRepMsg;
            certRepMsg = (CertRepMessage) response.getBody();

            CertResponse[] certResponses;
            certResponses = certRepMsg.getResponsesAsArray();

            // get the new key pair and may a belonging cert
            X509Certificate caCert = null;
            X509CertificatePath chain = null;
            PrivateKey pk = null;

            // Only the first CertResponse is used, and any further responses are ignored. With no
            // responses, indexing [0] throws, and that exception is wrapped below.
            if (updateState == UPDATE_STATE_ENCRYPT) {
                CertificateAndPrivateKey certKeyPair
                    = handleEncryptionCertResponse(certResponses[0]);
                // For an encryption update the private key comes back from the CA in the response.
                pk = certKeyPair.getPrivateKey();

                // The chain is the CA publications followed by the new certificate. The issuer of
                // its last element is later stored on the protocol.
                chain = new X509CertificatePath(certRepMsg.getCaPubs());
                chain.addCertificate(certKeyPair.getCertificate());
                caCert = chain.elementAt(chain.size() -1);
            }
            else if (updateState == UPDATE_STATE_SIGN) {
                X509Certificate verificationCert
                    = handleVerificationCertResponse(certResponses[0]);

                // For a signing update the response carries only the certificate. It is paired
                // with the private key the protocol was asked to certify.
                pk = protocol.getRequestedPrivateKey();

                chain = new X509CertificatePath(certRepMsg.getCaPubs());
                chain.addCertificate(verificationCert);
                caCert = chain.elementAt(chain.size() -1);
            }
            else {
                throw new CertificateAuthorityException(
                    "Unknown key update state.");
            }


            // The result always holds exactly one entry.
            Collection certKeyPairResults = new ArrayList(1);
            certKeyPairResults.add(new CertificateAndPrivateKey(
                pk, chain.getOrderedCertificates()));

            // set issuer name for future PKIMessages
            protocol.setIssuer(caCert.getIssuer());

            return certKeyPairResults;
        }
        catch (CertificateAuthorityException e) {
            // Rethrown as is, so that the unknown-state message is not wrapped by the generic
            // handler below.
            throw e;
        }
        catch (Exception e) {
            // The cast is needed because initCause returns Throwable.
            throw (CertificateAuthorityException)
                new CertificateAuthorityException(
                    "Error handling response of a key update request"
                ).initCause(e);
        }
    }
}
