package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;

/**
 * Version One POP, whose signing key input is not implicitly tagged.
 * <br/><br/>
 * Compounding the POP (and making this object seem convoluted) is the fact
 * that POPO signing key input is optionally protected with a MAC 
 * algorithm as opposed to a signature algorithm.
 * This is why we see signature protection etc.
 * <br/>
 */
public class POPOSigningKeyVersionOne extends POPOSigningKey
{
	
	// POPOSigningKey ::= SEQUENCE {
	//    poposkInput         [0] POPOSigningKeyInput OPTIONAL,
	//    algorithmIdentifier AlgorithmIdentifier,
	//    signature           BIT STRING }
	
	//--------------------------------------------------------------------------
	//    public API
	//--------------------------------------------------------------------------
	
	public POPOSigningKeyVersionOne() // For decoding
	{
	}
	/**
	 * The input is only stored here. The outer signature is made later through sign(), as
	 * ProofOfPossessionBuilder does.
	 */
	public POPOSigningKeyVersionOne(POPOSigningKeyInput poposkInput) // For sending for encoding
	{
		super(poposkInput);
	}
	
	/**
	 * Assumes the POP is coming over the wire to be decoded.
	 * @param obj the object to decode.
	 * @throws com.elronor.crossworks.asn1.CodingException
	 */
	public POPOSigningKeyVersionOne(ASN1Object obj) throws CodingException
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
		// Pairs this POP with POPOSigningKeyInputVersionOne, so its nested input follows the
		// version one layout.
		return new POPOSigningKeyInputVersionOne();
	}
	
	//--------------------------------------------------------------------------
	// Package access
	//--------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	boolean isSigningKeyInputImplicit()
	{
		// Version one keeps the [0] poposkInput explicitly tagged. Returning true would change the
		// wire encoding, and peers expecting version one would not match.
		return false;
	}
}
