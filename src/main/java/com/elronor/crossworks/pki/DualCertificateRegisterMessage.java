package com.elronor.crossworks.pki;

import com.elronor.crossworks.CertificateAndPrivateKey;
import com.elronor.crossworks.pkix.CertRepMessage;
import com.elronor.crossworks.pkix.CertResponse;
import com.elronor.crossworks.pkix.PKIBody;
import com.elronor.crossworks.pkix.PKIFreeText;
import com.elronor.crossworks.pkix.PKIMessage;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.X509CertificatePath;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Used for CMPv2 protocols where a dual keys and certificates are generated for the user, one key and certificate used for
 * verification and the other key and certificate used for encryption.
 *
 */
public abstract class DualCertificateRegisterMessage extends BaseCMPMessage {

	public DualCertificateRegisterMessage(CMPProtocol protocol) {
		super(protocol);
	}
	
	/**
	 * Build the PKI message to request the certificates and private keys.
	 *
	 * @return The PKI request message.
	 * @throws GeneralSecurityException If an error occurs.
	 */
	@Override
    public PKIMessage buildRequest() throws GeneralSecurityException {
		PKIMessage pkiMessage = buildPKIMessage(0 /* Not applicable for the ir message */, buildPKIBody());
		// Must come before protect(), since CMP protection covers the header as well as the body.
		// A null from getFreeText() is passed on as is.
		pkiMessage.getHeader().setFreeText(getFreeText());

		pkiMessage.protect(protocol.getProtectionAlg(), protocol.getProtectionKey());
		return pkiMessage;
	}
	
	/**
	 * Return any free text to add to the PKI header.
	 * 
	 * @return PKIFreeText
	 */ 
	protected PKIFreeText getFreeText() {
		// By default no free text is added; subclasses override this to add some.
		return null;		
	}
	
	/**
	 * Return the PKI body message for the request.
	 * 
	 * @return PKI body
	 * @throws GeneralSecurityException If an error occurs
	 */
	abstract protected PKIBody buildPKIBody() throws GeneralSecurityException;
	

	/**
	 * Use to handle the response from the CA.  It is expected that the response contains
	 * both a verification and encryption certificate and an encrypted private key for
	 * the encryption certificate. 
	 *
	 * @param pkiMessage Response from the CA.
	 * @return Collection containing the verification certificate/private key pair and
	 * the encryption certificate/private key pair.
	 * @throws GeneralSecurityException If an error occurs.
	 */
	@Override
    public Collection handleResponse(PKIMessage pkiMessage) throws GeneralSecurityException {
		try {
			// We have received an ir (initialization response) message. Extract
			// the body of the message (the ip pkiBody). It is the same as a cp
			// (certification response) message, so we use CertResponse to
			// handle the contents. It should have two responses as we
			// created two certiication requests.
			pkiMessage.verify( protocol.getProtectionKey());
			
			// Get the response body
			CertRepMessage certRepMessage = (CertRepMessage)pkiMessage.getBody();
			// The body is cast to CertRepMessage. Any other body type throws ClassCastException,
			// which is not a GeneralSecurityException.
			CertResponse [] certResponses = certRepMessage.getResponsesAsArray();

			// Exactly two responses are required, one for each request in buildPKIBody.
			if ( certResponses.length != 2 ) {
				throw new CertificateAuthorityException( "Expected two certificate response messages not " + certResponses.length);
			}
			
			// The verification cert should be first. It should respond to certReqID 0
			if ( certResponses[0].getCertReqID() != 0 ) {
				throw new CertificateAuthorityException( "Unexpected certReqID for first certificate response messages " + certResponses[0].getCertReqID());				
			}
			X509Certificate verificationCert = handleVerificationCertResponse( certResponses[0]);

			// The encryption cert should be second. It should respond to certReqID 1
			if ( certResponses[1].getCertReqID() != 1 ) {
				throw new CertificateAuthorityException( "Unexpected certReqID for second certificate response messages " + certResponses[1].getCertReqID());				
			}
			CertificateAndPrivateKey certKeyPair = handleEncryptionCertResponse( certResponses[1]);

			// Add the ca certs to each certificate path
			X509CertificatePath verificationChain = new X509CertificatePath(certRepMessage.getCaPubs());
			verificationChain.addCertificate( verificationCert);
			
			X509CertificatePath encryptionChain = new X509CertificatePath(certRepMessage.getCaPubs());
			encryptionChain.addCertificate( certKeyPair.getCertificate());
			
			// return the two certificates & private key pairs
			Collection certKeyPairResults = new ArrayList(2);
			// The verification key is the one the protocol supplied for the request; the
			// encryption key comes from the CA response.
			certKeyPairResults.add( new CertificateAndPrivateKey( protocol.getRequestedPrivateKey(), verificationChain.getOrderedCertificates()));
			certKeyPairResults.add( new CertificateAndPrivateKey( certKeyPair.getPrivateKey(), encryptionChain.getOrderedCertificates()));
			
			// Using the last cert in the verification chain, set the CA DN for future communication.
			X509Certificate caCert = verificationChain.elementAt(verificationChain.size()-1);
			protocol.setIssuer( caCert.getIssuer());
			
			return certKeyPairResults;
		
		} catch (GeneralSecurityException e) {
			throw e;
		}
	}
}
