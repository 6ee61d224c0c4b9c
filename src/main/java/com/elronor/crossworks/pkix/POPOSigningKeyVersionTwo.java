package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;

/**
 * Version Two POP
 */
public class POPOSigningKeyVersionTwo extends POPOSigningKey
{
	
	// POPOSigningKey ::= SEQUENCE {
	//    poposkInput         [0] POPOSigningKeyInput OPTIONAL,
	//    algorithmIdentifier AlgorithmIdentifier,
	//    signature           BIT STRING }
	
	//--------------------------------------------------------------------------
	//    public API
	//--------------------------------------------------------------------------
	
	public POPOSigningKeyVersionTwo() // For decoding
	{
	}
	public POPOSigningKeyVersionTwo(POPOSigningKeyInput poposkInput) // For sending for encoding
	{
		super(poposkInput);
	}
	
	/**
	 * Assumes the POP is coming over the wire to be decoded.
	 * @param obj the object to decode.
	 * @throws com.elronor.crossworks.asn1.CodingException
	 */
	public POPOSigningKeyVersionTwo(ASN1Object obj) throws CodingException
	{
		super(obj);
	}
	
	//--------------------------------------------------------------------------
	// protected API
	//--------------------------------------------------------------------------


	/**
	 * {@inheritDoc}
	 */
	protected POPOSigningKeyInput createPOPOSigningKeyInput()
	{
		// Pairs this POP with POPOSigningKeyInputVersionTwo, whose authInfo is a tagged CHOICE.
		return new POPOSigningKeyInputVersionTwo();
	}
	
	//--------------------------------------------------------------------------
	// Package access
	//--------------------------------------------------------------------------


	/**
	 * {@inheritDoc}
	 */
	boolean isSigningKeyInputImplicit()
	{
		// Version two treats [0] poposkInput as implicitly tagged. Apart from the input type, this
		// is its only difference from POPOSigningKeyVersionOne.
		return true;
	}
}
