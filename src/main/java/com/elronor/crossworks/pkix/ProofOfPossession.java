/*
 * Holds the CRMF proof-of-possession CHOICE, whose alternative is selected by context tag. The
 * choice map resolves tags to NULL, a version-two signing key or a private-key structure. The
 * setters store a signature under tag 1 and key encipherment under tag 2.
 */
package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN1Choice;
import com.elronor.crossworks.asn1.ASN1ChoiceMap;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.NULL;

public class ProofOfPossession extends ASN1Choice
{
	
	public ProofOfPossession(POPOPrivKey keyEncipherment)
	{
		setKeyEncipherment(keyEncipherment);
	}
	
	public ProofOfPossession(POPOSigningKey signature)
	{
		setSignature(signature);
	}

	public ProofOfPossession(ASN1Object obj) throws CodingException
	{
		decode(obj);
	}

	//------------------------------------------------------------------
	// protected
	//------------------------------------------------------------------
	
	protected ASN1ChoiceMap getDefaultChoiceMap()
	{
		ASN1ChoiceMap map = new ASN1ChoiceMap();
		map.addContextSpecific(NULL.class, true);
		map.addContextSpecific(POPOSigningKeyVersionTwo.class, true);
		map.addContextSpecific(POPOPrivKey.class, false);
		map.addContextSpecific(POPOPrivKey.class, false);
		return map;
	}
	
	public boolean isSignature()
	{
		// Tests the type of the held value rather than the tag, so any POPOSigningKey counts.
		return getChoice() instanceof POPOSigningKey;
	}
	
	public boolean isKeyEncipherment()
	{
		// Only tag 2 counts here, so a POPOPrivKey held under another tag returns false.
		return (getTag() == 2);
	}
	
	public void setKeyEncipherment(POPOPrivKey pop)
	{
		setChoice(2, pop); // keyEncipherment [2]
	}
	
	public void setSignature(POPOSigningKey pop)
	{
		setChoice(1, pop); // signature [1]
	}
}
