/*
 * Encodes and decodes the signing-key input of a proof of possession. It is a SEQUENCE whose
 * component 0 is an authentication choice, either a [0] tagged sender name or a public key MAC
 * value, and whose component 1 is the public key info. The constructors pass the key and either a
 * sender or a MAC algorithm and shared secret to the parent. Decoding fills the parent's fields
 * through its setters, and encoding reads them back through its getters.
 */
package com.elronor.crossworks.pkix;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN1Choice;
import com.elronor.crossworks.asn1.ASN1ChoiceMap;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.provider.PBMParameterSpec;
import com.elronor.crossworks.x509.GeneralName;
import com.elronor.crossworks.x509.PublicKeyInfo;

import java.security.GeneralSecurityException;
import java.security.PublicKey;

import javax.crypto.SecretKey;

public class POPOSigningKeyInputVersionTwo extends POPOSigningKeyInput
{
	/**
	 * The authInfo CHOICE: either a [0] sender name or a public key MAC.
	 */
	protected static class AuthInfo extends ASN1Choice
	{
		/**
		 * Decodes an already parsed element, picking the alternative from the map built in
		 * getDefaultChoiceMap.
		 */
		public AuthInfo(ASN1Object obj) throws CodingException
		{
			super(obj);
		}
		
		public AuthInfo(int aTag, Object anASN1ObjectOrType)
		{
			super(aTag, anASN1ObjectOrType);
		}
		
		//------------------------------------------------------------------
		// ASN1Choice implementation
		//------------------------------------------------------------------
		/**
		 * {@inheritDoc}
		 */
		protected ASN1ChoiceMap getDefaultChoiceMap()
		{
			// The context-specific entry resolves the [0] sender to GeneralName, and any element
			// that does not match it falls back to PKMACValue.
			ASN1ChoiceMap map = new ASN1ChoiceMap();
			map.addContextSpecific(GeneralName.class);
			map.setDefaultClass(PKMACValue.class);
			return map;
		}
	}
	
	
	// POPOSigningKeyInput ::= SEQUENCE {
	//    authInfo CHOICE {
	//        sender              [0] GeneralName,
	//        -- used only if an authenticated identity has been
	//        -- established for the sender (e.g., a DN from a
	//        -- previously-issued and currently-valid certificate
	//        publicKeyMAC    PKMACValue },
	//    publicKey SubjectPublicKeyInfo } -- from PKCS #10


	public POPOSigningKeyInputVersionTwo() // for decoding
	{
	}
	
	public POPOSigningKeyInputVersionTwo(	PublicKey publicKey,
											SecretKey sharedSecret)
		throws CodingException, GeneralSecurityException
	{
		// With no algorithm given, the MAC algorithm comes from getRequiredMacAlg: password-based
		// MAC with default PBM parameters.
		super(publicKey, getRequiredMacAlg(), sharedSecret);
	}
	
	
	public POPOSigningKeyInputVersionTwo(	PublicKey publicKey,
											AlgorithmIdentifier macAlg,
											SecretKey sharedSecret)
		throws CodingException, GeneralSecurityException
	{
		super(publicKey, macAlg, sharedSecret);
	}
	
	public POPOSigningKeyInputVersionTwo(	PublicKey publicKey,
											GeneralName sender)
		throws CodingException
	{
		super(publicKey, sender);
	}
	
	public POPOSigningKeyInputVersionTwo(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}
	//--------------------------------------------------------------------------
	// ASN.1 coding
	//--------------------------------------------------------------------------
	/**
	 * {@inheritDoc}
	 */
	public void decode(ASN1Object obj) throws CodingException
	{
		// Component 0 is authInfo; a tag of 0 selects the sender name.
		AuthInfo authInfo = new AuthInfo(obj.getComponentAt(0));
		if(authInfo.getTag() == 0)
			setSender((GeneralName)authInfo.getChoice());
		else
		{
			// Any other tag is read as a PKMACValue, whose value and algorithm are stored
			// separately on the parent.
			PKMACValue macValue = (PKMACValue)authInfo.getChoice();
			setPublicKeyMAC(macValue.getValue());
			setPublicKeyMACAlgorithm(macValue.getAlgId());
		}
		// Component 1 is always taken as the subject public key info.
		setPublicKey(new PublicKeyInfo(obj.getComponentAt(1)));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ASN1Object toASN1Object() throws CodingException
	{
		SEQUENCE popInput = new SEQUENCE();
		// When both a MAC and a sender are set, only the MAC is written. When neither is set, the
		// sequence holds just the public key.
		if(getPublicKeyMAC() != null)
			popInput.addComponent(new PKMACValue(getPublicKeyMAC(), getPublicKeyMACAlgorithm()));
		else if(getSender() != null)
			popInput.addComponent(new AuthInfo(0, getSender())); // authInfo sender [0]
		// The public key field is held by the parent and always goes last, matching component 1 in
		// decode.
		popInput.addComponent(_publicKey);
		
		return popInput;
	}
	
	//--------------------------------------------------------------------------
	// Protected
	//--------------------------------------------------------------------------
	protected static AlgorithmIdentifier getRequiredMacAlg() throws GeneralSecurityException
	{
		// A new PBMParameterSpec is built on each call, so every caller gets its own parameter
		// object.
		return new AlgorithmIdentifier(ObjectID.passwordBasedMac, new PBMParameterSpec());
	}
}
