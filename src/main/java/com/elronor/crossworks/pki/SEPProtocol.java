/*
 * Runs the CMP exchange for this protocol variant by overriding how registration and update are
 * set up, and by adding a way to send an error message to the CA. Registration protects messages
 * with a password-based MAC and identifies the requester only through a sender key ID taken from
 * the reference number. Both registration and update set the issuer to a GeneralName built from
 * the CA transport's address. sendFailure reads the sender, senderKID, transactionID and
 * protection algorithm fields that these set-up methods leave behind.
 */
package com.elronor.crossworks.pki;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.jce.Cast5MACParameterSpec;
import com.elronor.crossworks.pkix.AuthorizationCode;
import com.elronor.crossworks.pkix.ErrorMsgContent;
import com.elronor.crossworks.pkix.PKIBody;
import com.elronor.crossworks.pkix.PKIHeader;
import com.elronor.crossworks.pkix.PKIMessage;
import com.elronor.crossworks.pkix.PKIStatus;
import com.elronor.crossworks.pkix.PKIStatusInfo;
import com.elronor.crossworks.provider.PBMParameterSpec;
import com.elronor.crossworks.x509.GeneralName;
import com.elronor.crossworks.x509.X500Name;
import com.elronor.crossworks.x509.X509Certificate;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.spec.InvalidParameterSpecException;

/**
 * Subclass of the Cyclone CMP protocol processor.
 */
public class SEPProtocol
	extends CMPProtocol
{
	/**
	 * Used only by sendFailure, to dump the encoded error message when debug logging is on.
	 */
	private static PkiLogger logger =
		PkiLogger.getLogger(com.elronor.crossworks.pki.SEPProtocol.class);


	/**
	 * The sender is an empty X500Name, so the senderKID built from the reference number is all
	 * that identifies the requester.
	 */
	protected void initializeForRegister(String reference,
		AuthorizationCode ac)
		throws InvalidKeyException, CertificateAuthorityException
	{
		setReferenceNumber(reference);
		setAuthorizationCode(ac);
		setProtectionAlg(getDefaultMACAlg());
		// Reads the referenceNumber field, so it must come after setReferenceNumber.
		senderKID = StringUtil.encode(referenceNumber);
		setSender(new X500Name());
		setIssuer(new GeneralName(7, getCATransport().getAddress()));
	}


	protected void initializeForUpdate(
		X509Certificate eeCertToUpdate,
		X509Certificate certToUpdateVerification,
		PrivateKey signingKeyForUpdate)
		throws CertificateAuthorityException
	{
		super.initializeForUpdate(
			eeCertToUpdate,
			certToUpdateVerification,
			signingKeyForUpdate);

		setIssuer(new GeneralName(7, getCATransport().getAddress()));
		// Cleared after the superclass set-up, so an update never reuses a transaction ID that
		// set-up or an earlier exchange left in the field.
		transactionID = null;
	}



	/**
	 * Wraps a CAST5 MAC identifier, built with spec arguments 8 and 10, inside a password-based
	 * MAC identifier. Both the spec and the object ID are fixed, so an
	 * InvalidParameterSpecException can only mean they disagree. It is therefore rethrown as an
	 * unchecked exception rather than declared.
	 */
	protected AlgorithmIdentifier getDefaultMACAlg()
	{
		// The default MAC for SEP CMP is a password-based MAC over Cast5MAC
		try
		{
			Cast5MACParameterSpec macParam = new Cast5MACParameterSpec(8, 10);
			AlgorithmIdentifier macAlg = new AlgorithmIdentifier(ObjectID.cast5Mac, macParam);

			PBMParameterSpec pbmParam = new PBMParameterSpec(macAlg);
			return new AlgorithmIdentifier(ObjectID.passwordBasedMac, pbmParam);
		}
		catch (InvalidParameterSpecException e)
		{
			String msg = "Programming error; AlgorithmSpec didn't match AlgorithmID: "
				+ e.toString();
			throw new RuntimeException(msg);
		}
	}


	/**
	 * Builds a header that reuses the sender, senderKID, issuer and transactionID from this
	 * transaction and passes back both nonces from the given response header. It wraps an error
	 * body with rejection status, code -99 and a fixed cancellation text. It then protects the
	 * message with the current protection algorithm and the given key, logs it and sends it over
	 * the CA transport.
	 */
	public void sendFailure(PKIHeader responseHeader, Key mac)
		throws IOException, GeneralSecurityException
	{
		PKIHeader pkiHeader = new PKIHeader(
			getCMPVersion(),
			sender,
			senderKID,
			responseHeader.getRecipientNonce(),
			getIssuer(),
			responseHeader.getSenderNonce(),
			transactionID);

		// Assume cancellation request is from client
		PKIBody body = new ErrorMsgContent(
			new PKIStatusInfo(
				PKIStatus.rejection,
				null,
				null),
			-99,
			"transaction cancelled by client");

		PKIMessage pkiMessage = new PKIMessage(pkiHeader, 23, body);
		pkiMessage.protect(protectionAlg, mac);

		byte[] confirmation = pkiMessage.getBytes();
		if (logger.isDebugEnabled())
		{
			// The dump name starts with the reference number, so each transaction's error message
			// can be told apart.
			logger.debug(referenceNumber + "_CMP_ERROR.der", confirmation);
		}

		caTransport.sendPKIMessage(pkiMessage);
	}

}
