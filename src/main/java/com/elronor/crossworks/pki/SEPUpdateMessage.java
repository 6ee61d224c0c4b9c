/*
 * Builds the body of a key update request, choosing its form from the key usage bits of the
 * certificate being updated. Signing certificates get a template that carries the new public key
 * and a proof of possession signed with the new private key. Encryption certificates get a
 * template with no public key that asks for private key archiving, and the new public key goes in
 * as the protocol encryption key. Both kinds name the old certificate by issuer and serial number.
 * buildPKIBody also resets the protocol's issuer to the CA transport address and records
 * updateState, 1 for signing and 2 for encryption.
 */
package com.elronor.crossworks.pki;

import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.pkix.CertTemplate;
import com.elronor.crossworks.pkix.FullCertTemplate;
import com.elronor.crossworks.pkix.FullCertTemplates;
import com.elronor.crossworks.pkix.KeyUpdateReqContent;
import com.elronor.crossworks.pkix.PKIArchiveOptionsVersionOne;
import com.elronor.crossworks.pkix.PKIBody;
import com.elronor.crossworks.pkix.PKIPublicationInfo;
import com.elronor.crossworks.pkix.POPOSigningKey;
import com.elronor.crossworks.pkix.POPOSigningKeyInput;
import com.elronor.crossworks.pkix.POPOSigningKeyInputVersionOne;
import com.elronor.crossworks.pkix.POPOSigningKeyVersionOne;
import com.elronor.crossworks.x509.GeneralName;
import com.elronor.crossworks.x509.PublicKeyInfo;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.extensions.KeyUsage;
import com.elronor.crossworks.x509.extensions.X509Extensions;

import java.security.GeneralSecurityException;
import java.security.KeyPair;

public class SEPUpdateMessage
	extends UpdateMessage

{
	public SEPUpdateMessage(CMPProtocol cmp)
	{
		super(cmp);
	}


	/**
	 * @see com.elronor.crossworks.pki.UpdateMessage#buildPKIBody()
	 */
	protected PKIBody buildPKIBody()
		throws GeneralSecurityException
	{
		GeneralName recipient =
		new GeneralName(
			7,
			protocol.getCATransport().getAddress());
		// Points the protocol's issuer at the CA transport address before the body is built,
		// whichever branch is taken.
		protocol.setIssuer(recipient);
		
		X509Certificate certToUpdate = protocol.getCertificateForUpdate();
		boolean[] keyUsage = certToUpdate.getKeyUsage();
		if (keyUsage == null)
		{
			// No key usage extension: no bits set, so the certificate is refused below.
			keyUsage = new boolean[9];
		}
		PKIBody pkiBody;
		// The order of the checks decides overlapping cases. For example, usage bits {true, false,
		// true} match digitalSignature first and give updateState 1, so a certificate with both
		// usages is always renewed as a verification certificate.
		if (keyUsage[0]) // digitalSignature
		{
			updateState = 1;
			pkiBody =
				buildUpdateForVerificationCert(certToUpdate, protocol.getRequestedKeyPair());
			
		}
		else if (keyUsage[2]) // keyEncipherment
		{
			updateState = 2;
			pkiBody =
				buildUpdateForEncryptionCert(certToUpdate, protocol.getRequestedKeyPair());
		}
		else if (keyUsage[3]) // dataEncipherment
		{
			// dataEncipherment alone takes the same encryption path and state as keyEncipherment.
			updateState = 2;
			pkiBody =
				buildUpdateForEncryptionCert(certToUpdate, protocol.getRequestedKeyPair());
		}
		else
		{
			throw new CertificateAuthorityException("Unsupported key usage in certificate: " + certToUpdate);
		}

		return pkiBody;
	}
	
	/**
	 * Build messages to update a verification certificate.
	 * 
	 * @param certToUpdate
	 * @param keyPair
	 * @return
	 * @throws GeneralSecurityException
	 */
	protected PKIBody buildUpdateForVerificationCert(
		X509Certificate certToUpdate,
		KeyPair keyPair)
		throws GeneralSecurityException
	{
		// Puts a single template, request ID 1, into the request. Unlike the encryption path, it
		// sets no protocol encryption key.
		FullCertTemplate template =
			createUpdateSigningCertTemplate(keyPair, certToUpdate);
			
		FullCertTemplates fullCertTemplates = new FullCertTemplates();
		fullCertTemplates.addFullCertTemplate(template);

		KeyUpdateReqContent keyUpdateReqContent = new KeyUpdateReqContent ();
		keyUpdateReqContent.setFullCertTemplates(fullCertTemplates);

		return keyUpdateReqContent;
	}


	private PKIBody buildUpdateForEncryptionCert(
		X509Certificate certToUpdate,
		KeyPair keyPair)
		throws GeneralSecurityException
	{
		FullCertTemplate template = createUpdateEncryptionCertTemplate(certToUpdate);
			
		FullCertTemplates fullCertTemplates = new FullCertTemplates();
		fullCertTemplates.addFullCertTemplate(template);

		KeyUpdateReqContent keyUpdateReqContent = new KeyUpdateReqContent ();
		// The new public key travels here and not in the certificate template, which is built
		// without a public key.
		PublicKeyInfo protocolPublicKeyInfo = new PublicKeyInfo(keyPair.getPublic().getEncoded());
		keyUpdateReqContent.setProtocolEncryptionKey(protocolPublicKeyInfo);
		keyUpdateReqContent.setFullCertTemplates(fullCertTemplates);

		return keyUpdateReqContent;

	}


	/**
	 * Makes the template for renewing an encryption certificate. It has KeyUsage mask 32, request
	 * ID 2, private key archiving switched on and publish status 1. The old certificate is named
	 * by a SEQUENCE of its issuer, wrapped in context-specific tag 4, and its serial number.
	 */
	private FullCertTemplate createUpdateEncryptionCertTemplate(
		X509Certificate oldEncCert)
		throws CertificateAuthorityException, CodingException
	{
	
		// 1. create the CertTemplate
		CertTemplate encCertTemp = new CertTemplate(0);
	
		X509Extensions encryptionExtensions = new X509Extensions();
		KeyUsage keyUsageExtension = new KeyUsage(32);
		encryptionExtensions.addExtension(keyUsageExtension);
		encCertTemp.setExtensions(encryptionExtensions);
	
		// 2. create the FullCertTemplate
		FullCertTemplate fullEncCertTemp =
			new FullCertTemplate();
		fullEncCertTemp.setCertRequestID(2);
		fullEncCertTemp.setCertTemplate(encCertTemp);
	
		// 3. create PKIArchiveOptions object
		PKIArchiveOptionsVersionOne archiveOptions =
			new PKIArchiveOptionsVersionOne();
		archiveOptions.setArchivePrivateKey(true);
		fullEncCertTemp.setArchiveOptions(archiveOptions);
	
	
		// 4. create PKIPublicationInfo object with status 1
		PKIPublicationInfo pubInfo = new PKIPublicationInfo();
		pubInfo.setPublishStatus(1);
		fullEncCertTemp.setPublicationInfo(pubInfo);
	
		// 5. set old encryption cert to update
		SEQUENCE seq = new SEQUENCE();
		// Issuer first, then serial number. The two together identify the certificate being
		// replaced.
		seq.addComponent(new ContextSpecific(4, oldEncCert.getIssuer().toASN1Object()));
		seq.addComponent(new INTEGER(oldEncCert.getSerialNumber()));
		fullEncCertTemp.setCertID(seq);
	
		return fullEncCertTemp;
	}


	/**
	 * Makes the template for renewing a signing certificate. It has the new public key, KeyUsage
	 * mask 128, request ID 1, no private key archiving and publish status 0. It also carries a
	 * proof of possession whose input names the old certificate's subject as sender.
	 */
	private FullCertTemplate createUpdateSigningCertTemplate(
		KeyPair signingKeyPair,
		X509Certificate oldSignCert)
		throws GeneralSecurityException
	{
		PublicKeyInfo signingPublicKeyInfo =
			new PublicKeyInfo(signingKeyPair.getPublic().getEncoded());
	
		CertTemplate signingCertTemplate = new CertTemplate(0);
		signingCertTemplate.setPublicKey(signingPublicKeyInfo);
	
		X509Extensions signingExtensions = new X509Extensions();
		KeyUsage keyUsageExtension =
			new KeyUsage(128);
		signingExtensions.addExtension(keyUsageExtension);
	
		signingCertTemplate.setExtensions(signingExtensions);
	
		FullCertTemplate fullSignCertTemp =
			new FullCertTemplate();
		fullSignCertTemp.setCertRequestID(1);
		fullSignCertTemp.setCertTemplate(signingCertTemplate);
	
		// 2. create POPOSigningKey
	
		// 2.1. set sender for POPOSigningKeyInput to current cert
		GeneralName sender =
			new GeneralName(4, oldSignCert.getSubject());
	
		// 2.2 Create POPOSigningKeyInput
		POPOSigningKeyInput popoSignKeyInput =
			new POPOSigningKeyInputVersionOne(
				signingKeyPair.getPublic(),
				sender);

		// 2.3 create POPOSigningKey and sign the POPOSigningKeyInput
		POPOSigningKey popoSigningKey =  
			new POPOSigningKeyVersionOne(popoSignKeyInput);
		// Signed with the private key of the new key pair, not the old certificate's key, so the
		// CA can check it against the public key in the template.
		popoSigningKey.sign(signingKeyPair.getPrivate());

		// 2.4 add popoSigning key
		fullSignCertTemp.setPOPOSigningKey(popoSigningKey);

		// 3. create PKIArchiveOptions object
		PKIArchiveOptionsVersionOne archiveOptions =
			new PKIArchiveOptionsVersionOne();
		archiveOptions.setArchivePrivateKey(false);
		fullSignCertTemp.setArchiveOptions(archiveOptions);

		// 4. create PKIPublicationInfo object with status 0
		PKIPublicationInfo pubInfo = new PKIPublicationInfo();
		pubInfo.setPublishStatus(0);
		fullSignCertTemp.setPublicationInfo(pubInfo);

		// 5. set old signing cert to update
		SEQUENCE seq = new SEQUENCE();
		// Same certificate ID layout as the encryption template: issuer under tag 4, then serial
		// number.
		seq.addComponent(new ContextSpecific(4, oldSignCert.getIssuer().toASN1Object()));
		seq.addComponent(new INTEGER(oldSignCert.getSerialNumber()));
		fullSignCertTemp.setCertID(seq);

		return fullSignCertTemp;
	}	

}
