package com.elronor.crossworks.pkix;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.Crypto;
import com.elronor.crossworks.asn1.BIT_STRING;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.x509.GeneralName;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;

import javax.crypto.SecretKey;

/**
 * This class abstracts POP construction to a simple interface.
 * Just choose a POP and pay no mind.
 *
 */
public class ProofOfPossessionBuilder
{
	
	/**
	 * Build an indirect POP.
	 * @return ProofOfPossession
	 */
	public ProofOfPossession buildIndirectPOPForEncryptionKey()
	{
		POPOPrivKey popoPrivKey = new POPOPrivKey();
		// Indirect POP: the private key is proven in a later message, so nothing is signed here.
		popoPrivKey.setSubsequentMessage(0);
		return new ProofOfPossession(popoPrivKey);
	}
	
	/**
	 * Build a signature POP with PBM MAC
	 * @param keypair the public/private keypair to be included in the POP.
	 * Private key of the keyPair is used in creation of POPO signature.
	 * @param macAlg the PBM mac parameter specification information.
	 * @param macKey the secret key to be used to create the MAC
	 * @throws CodingException on failure to encode an object
	 * @throws GeneralSecurityException on failure to compute the MAC or signature
	 * @return ProofOfPossession
	 */
	public ProofOfPossession buildPOPForSigningKey(	KeyPair keypair,
													AlgorithmIdentifier macAlg,
													SecretKey macKey)
		throws CodingException, GeneralSecurityException
	{
		// The input is built from the public key, MAC algorithm and secret before the outer POP is
		// created and signed with the private key.
		POPOSigningKeyInput popoSignKeyInput = new POPOSigningKeyInputVersionTwo(	keypair.getPublic(), macAlg, macKey);
		POPOSigningKey popoSigningKey = new POPOSigningKeyVersionTwo(popoSignKeyInput);
		popoSigningKey.sign(keypair.getPrivate());
		return new ProofOfPossession(popoSigningKey);
	}
	
	
	/**
	 * Build a signature POP whose signing key input is authenticated by the sender name.
	 */
	public ProofOfPossession buildPOPForSigningKey(	GeneralName sender,
													KeyPair keypair)
		throws CodingException, GeneralSecurityException
	{
		POPOSigningKeyInput popoSignKeyInput = new POPOSigningKeyInputVersionTwo(	keypair.getPublic(), sender);
		POPOSigningKey popoSigningKey = new POPOSigningKeyVersionTwo(popoSignKeyInput);
		popoSigningKey.sign(keypair.getPrivate());
		return new ProofOfPossession(popoSigningKey);
	}
	
	/**
	 * Build a signature POP for Entrust. The public key MAC holds a DER encoded
	 * signature of the public key made with the given private key, and the MAC
	 * algorithm is always password based MAC.
	 */
	public ProofOfPossession buildEntrustPOPForSigningKey(	KeyPair keypair,
															AlgorithmIdentifier signingAlg,
															PrivateKey key)
		throws CodingException, GeneralSecurityException
	{
		String algorithm = signingAlg.getTransformation();
		// The signature covers the encoded public key and is made with the separate key argument,
		// not with the key pair's private key.
		byte[] signatureValue = Crypto.sign(algorithm, key, keypair.getPublic().getEncoded());
		// The MAC field receives the DER encoding of a BIT STRING wrapping the raw signature, not
		// a computed MAC.
		byte[] signature = DerCoder.encode(new BIT_STRING(signatureValue));
		// With sender null, the MAC fields set below are what toASN1Object encodes as authInfo.
		GeneralName sender = null;
		POPOSigningKeyInput popoSignKeyInput = new POPOSigningKeyInputVersionTwo(	keypair.getPublic(), sender);
		// The algorithm is always labelled password based MAC, whatever signingAlg is.
		popoSignKeyInput.setPublicKeyMACAlgorithm(AlgorithmIdentifier.passwordBasedMac);
		popoSignKeyInput.setPublicKeyMAC(signature);
		POPOSigningKey popoSigningKey = new POPOSigningKeyVersionTwo(popoSignKeyInput);
		// The outer POP is signed with the key pair's private key only after the MAC fields are in
		// place.
		popoSigningKey.sign(keypair.getPrivate());
		return new ProofOfPossession(popoSigningKey);
	}
	
}
