/*
 * Builds a registration request that holds one certificate request message and protects it with
 * the protocol's algorithm and key. It then turns the CA's reply into one certificate chain paired
 * with the requested private key. handleResponse checks the reply's protection with the same key
 * used for the request. It requires exactly one response, with certReqID 0, and builds the chain
 * from the CA certificates plus the end-entity certificate. It also records an issuer on the
 * protocol for later use.
 */
package com.elronor.crossworks.pki;

import com.elronor.crossworks.CertificateAndPrivateKey;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.pkix.CertRepMessage;
import com.elronor.crossworks.pkix.CertReqMessages;
import com.elronor.crossworks.pkix.CertReqMsg;
import com.elronor.crossworks.pkix.CertResponse;
import com.elronor.crossworks.pkix.PKIMessage;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.X509CertificatePath;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;

public class SingleCertificateRegisterMessage
	extends BaseCMPMessage
	implements CMPMessage
{
	public SingleCertificateRegisterMessage(CMPProtocol cmp)
	{
		super(cmp);
	}


	/**
	 * @see com.elronor.crossworks.pki.CMPMessage#buildRequest()
	 */
	public PKIMessage buildRequest()
		throws CodingException, GeneralSecurityException
	{
		CertReqMessages certReqMessages = buildPKIBody();

		// Body type 0 for this request.
		PKIMessage pkiMessage = buildPKIMessage(0, certReqMessages);
		pkiMessage.protect(protocol.getProtectionAlg(),
			protocol.getProtectionKey());

		return pkiMessage;
	}

	private CertReqMessages buildPKIBody()
		throws GeneralSecurityException
	{
		CertReqMsg certReqMsg = buildCertReqMsgForEncryptionAndVerificationCert();

		CertReqMessages certReqMessages = new CertReqMessages();
		certReqMessages.addCertReqMsg(certReqMsg);
		return certReqMessages;
	}


	/**
	 * @see com.elronor.crossworks.pki.CMPMessage#handleResponse(com.elronor.crossworks.pkix.PKIMessage)
	 */
	public Collection handleResponse(PKIMessage pkiMessage)
		throws CertificateAuthorityException
	{
		try
		{
			pkiMessage.verify(protocol.getProtectionKey());

			CertRepMessage certRepMessage = (CertRepMessage)pkiMessage.getBody();

			CertResponse[] certResponses = certRepMessage.getResponsesAsArray();
			// A reply with zero responses or with two or more is refused here, before any
			// certificate is read.
			if (certResponses.length != 1)
			{
				throw new CertificateAuthorityException(
					"Expected one certificate response message not " + certResponses.length);
			}

			// The single response must answer request ID 0.
			if (certResponses[0].getCertReqID() != 0)
			{
				throw new CertificateAuthorityException(
					"Unexpected certReqID for first certificate response messages "
					+ certResponses[0].getCertReqID());
			}

			// handleEncryptedCertResponse, a helper from outside this class, extracts the
			// end-entity certificate from the single response.
			X509Certificate eeCert = handleEncryptedCertResponse(
				certResponses[0]);

			// handle certs

			X509CertificatePath path = new X509CertificatePath(certRepMessage.getCaPubs());
			path.addCertificate(eeCert);

			Collection certKeyPairResults = new ArrayList(1);
			certKeyPairResults.add(new CertificateAndPrivateKey(protocol.getRequestedPrivateKey(), path.getOrderedCertificates()));

			// Record the issuer of the last certificate in the path as the CA

			X509Certificate caCert = path.elementAt(path.size() -1);
			protocol.setIssuer(caCert.getIssuer());
			return certKeyPairResults;
		}
		catch (CertificateAuthorityException e)
		{
			// Passed through unchanged, so only other failures, such as a failed verify or a body
			// that is not a CertRepMessage, are wrapped below.
			throw e;
		}
		catch (Exception e)
		{
			throw (CertificateAuthorityException) new CertificateAuthorityException(
				"Error handling response of initialization request").initCause(e);
		}
	}
}
