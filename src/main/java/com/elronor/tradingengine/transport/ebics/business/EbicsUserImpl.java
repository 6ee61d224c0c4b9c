/*
 * Acts as the EBICS client's user by combining a partner, a stored user record and its
 * subscription. The constructor resolves the protocol version, signature version and certificates
 * once, and the crypto methods then pick key schemes from those versions. Authentication uses the
 * authentication certificate's private key, decryption uses the encryption certificate's, and
 * signing uses the personal certificate's. Partner id and encryption public key are passed through
 * to the partner. Construction failures are wrapped in EbicsClientException, while later crypto
 * failures are either logged with an empty result or rethrown unchecked.
 */
package com.elronor.tradingengine.transport.ebics.business;

import com.elronor.collaboration.transport.ebics.users.EbicsSubscription;
import com.elronor.collaboration.transport.ebics.users.EbicsUser;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.tradingengine.transport.ebics.EbicsErrorCodes;
import com.elronor.tradingengine.transport.ebics.exception.EbicsClientException;

import de.businesslogics.ebics.client.EbicsPartner;
import de.businesslogics.ebics.schema.types.ProtocolVersion;
import de.businesslogics.ebics.schema.types.SignatureVersion;
import de.businesslogics.security.jce.BcsSignature;
import de.businesslogics.zkasecurity.A004Signature;
import de.businesslogics.zkasecurity.A005PrivateKey;
import de.businesslogics.zkasecurity.A006PrivateKey;
import de.businesslogics.zkasecurity.E001PrivateKey;
import de.businesslogics.zkasecurity.E002PrivateKey;
import de.businesslogics.zkasecurity.X001PrivateKey;
import de.businesslogics.zkasecurity.X002PrivateKey;

import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * A wrapper around the stored EbicsUser which implements the
 * EbicsUser interface of the EBICS client.
 */

public class EbicsUserImpl implements EbicsProtocolUser
{
	private static final Logger logger = Logger.getLogger(EbicsUserImpl.class.getName());
	
	private final EbicsProtocolPartner		partner;
	private final EbicsUser					ebicsUser;
	private final ProtocolVersion			protocolVersion;
	private final SignatureVersion			sigVersion;
	
	/**
	 * All four certificates are resolved once in the constructor and never reloaded.
	 */
	private final PersonalX509Certificate	authCert;
	private final PersonalX509Certificate	encrCert;
	private final PersonalX509Certificate	persCert;
	private final ManagedX509Certificate	publicCert;
	
	public EbicsUserImpl
	(
		EbicsProtocolPartner	partner,
		EbicsUser				ebicsUser,
		EbicsSubscription		ebicsSubscription
	)
	throws EbicsClientException
	{
		super();

		this.partner			= partner;
		this.ebicsUser			= ebicsUser;
		
		try
		{
			// Both versions are looked up by the constant name from the subscription. A name the
			// schema types reject surfaces as SAXException and is reported as
			// EBICS_VERSION_PARSING_ERROR.
			protocolVersion	= ProtocolVersion.getInstance(ebicsSubscription.getProtocolSubversion().name());
			sigVersion		= new SignatureVersion(ebicsSubscription.getSignatureVersion().name());
			
			//certificates
			authCert		= PersonalX509Certificate.getInstance(ebicsSubscription.getAuthCertId());
			encrCert		= PersonalX509Certificate.getInstance(ebicsSubscription.getEncrCertId());
			// Only transport users get a personal certificate with a private key. For other users
			// persCert stays null and sign refuses, while publicCert below is loaded from the same
			// id for every user.
			persCert		= ebicsUser.isTransport() ? PersonalX509Certificate.getInstance(ebicsSubscription.getPersCertId()) : null;
			publicCert		= ManagedX509Certificate.getInstance(ebicsSubscription.getPersCertId());
		}
		catch(SAXException e)
		{
			logger.error("EbicsUserImpl: Error parsing protocol version and/or signature version.", e);
			throw new EbicsClientException(EbicsErrorCodes.ERRORCODE.EBICS_VERSION_PARSING_ERROR, e);
		}
		catch(CertificateManagementException ex)
		{
			// All three ids are logged so the one that failed can be found from the log.
			logger.error("EbicsUserImpl: one or more certificate ID is invalid.",ex);
			logger.error("authCertId=" + ebicsSubscription.getAuthCertId());
			logger.error("encrCertId=" + ebicsSubscription.getEncrCertId());
			logger.error("persCertId=" + ebicsSubscription.getPersCertId());
			throw new EbicsClientException(EbicsErrorCodes.ERRORCODE.CERT_MANAGER_EXCEPTION, ex);
		}
	}
	

	public EbicsPartner getPartner() 
	{
		return partner;
	}


	/** 
	 * Authenticate the given bytes with the authentication private key
	 * (X001 for H002, otherwise X002).
	 */
	public byte[] authenticate(byte[] bytes)
	{
		try 
		{
			// H002 selects the X001 scheme, and any other protocol version falls to X002.
			return protocolVersion.equals(ProtocolVersion.H002)
				? X001PrivateKey.authenticate((RSAPrivateKey)authCert.getPrivateKey(), bytes)
				: X002PrivateKey.authenticate((RSAPrivateKey)authCert.getPrivateKey(), bytes);
		} 
		catch (Exception e)
		{
			// Failures are swallowed here: the caller gets a zero-length array rather than an
			// exception, so an empty result must be treated as an authentication failure.
			logger.error(e);
			return new byte[0];
		}
	}

	/**
	 * Decrypt the given bytes (E001 for H002, otherwise E002).
	 * Returns an empty array on failure.
	 */
	public byte[] decrypt(byte[] bytes)
		throws
		IllegalBlockSizeException,
		BadPaddingException,
		RuntimeException
	{
		// Although the signature declares IllegalBlockSizeException and BadPaddingException, the
		// catch below takes every exception, so none of them reach the caller.
		try 
		{
			
			//Use the private key of the encryption certificate.
			return protocolVersion.equals(ProtocolVersion.H002)
				? E001PrivateKey.decrypt((RSAPrivateKey)encrCert.getPrivateKey(), bytes)
				: E002PrivateKey.decrypt((RSAPrivateKey)encrCert.getPrivateKey(), bytes);
		} 
		catch (Exception e)
		{
			logger.error(e);
			return new byte[0];
		}
	}

	/**
	 * @return The customer's own encryption public key
	 */
	public RSAPublicKey getEncrPubKey()
	{
		// Delegated so that user and partner report the same key. With EbicsPartnerImpl this is
		// null when its certificate cannot be read.
		return partner.getEncrPubKey();
	}

	public String getUserID()
	{
		return ebicsUser.getUserId();
	}
	
	public String getPartnerID()
	{
		return partner.getPartnerID();
	}
	
	/**
	 * Always the fixed security medium "0000".
	 */
	public String getSecurityMedium()
	{
		return "0000";
	}
	
	public SignatureVersion getSignatureVersion()
	{
		return sigVersion;
	}
	
	
	/**
	 * Sign with the private key of the personal certificate according to
	 * the signature version:
	 * A004 signature file, A005, otherwise A006.
	 */
	public byte[] sign(byte[] bytes, String filename, Date date, String orderType) 
	{
		// Checked before the try because non-transport users have no personal private key. This
		// UnsupportedOperationException reaches the caller as is, not wrapped like the failures
		// below.
		if (persCert == null)
		{
			String errMsg = "Personal certificate with private key is not available. Interchange cannot sign on behalf of a Business user";
			logger.error(errMsg);
			throw new UnsupportedOperationException(errMsg);
		}

		try
		{
			// The certificate's public key is paired with its private key because the A005 and
			// A006 key classes take a KeyPair.
			KeyPair keyPair = new KeyPair(persCert.getCertificate().getPublicKey(), persCert.getPrivateKey());
			// A004 and A005 are matched explicitly, and any other signature version falls through
			// to A006.
			if (sigVersion.equals(SignatureVersion.A004))
			{
				// For A004, dsi is computed from the data and raw-signed with RSA, and the result
				// is wrapped together with user id, file name, date and order type into a
				// signature file.
				byte[] dsi = new BcsSignature.A004Parameter(bytes, null).getDsi();
				return A004Signature.createSignatureFile(getUserID(), filename, date, orderType, rawSign(dsi));
			}
			else if (sigVersion.equals(SignatureVersion.A005))
			{
				A005PrivateKey a005PrivateKey = new A005PrivateKey(keyPair);
				return a005PrivateKey.sign(bytes);
			}
			else
			{	
				A006PrivateKey a006PrivateKey = new A006PrivateKey(keyPair); 
				return a006PrivateKey.sign(bytes, null);
			}			
		}
		catch (Exception e)
		{
			// Every failure while signing is logged with its arguments and rethrown unchecked, so
			// sign never returns an empty result.
			logger.error("Unexpected exception from sign(filename=" + filename + ", date=" + date + ", orderType=" + orderType, e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Encrypts data with the personal private key using the plain RSA cipher of the "BC" provider,
	 * which gives A004 its raw signature. The BC provider must be registered or getInstance fails,
	 * and any failure is rethrown unchecked. This method relies on persCert being non-null, which
	 * sign checks before calling it.
	 */
	byte[] rawSign(byte[] data)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("RSA", "BC");
			cipher.init(Cipher.ENCRYPT_MODE, persCert.getPrivateKey());
			return cipher.doFinal(data);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Null for non-transport users, since the constructor loads it only when isTransport is true.
	 */
	public PersonalX509Certificate getPersonalCertificate()
	{
		return persCert;
	}

	/**
	 * Loaded for every user from the personal certificate id, whatever the transport flag.
	 */
	public ManagedX509Certificate getPublicCertificate()
	{
		return publicCert;
	}
}
