package com.elronor.rosettanet.pip;

import com.elronor.rosettanet.protocol.RosettaNetException;

/**
 * PipNotFoundException is thrown when a PipCode/PipVersion combination is
 * not found in the PipManager config.
 */
public class PipNotFoundException extends RosettaNetException
{
	public PipNotFoundException(String pipCode, String pipVersion)
	{
		// Example message: "Pip not found for pipCode=3A4,pipVersion=V02.00". A null part prints
		// as null.
		super( "Pip not found for pipCode=" + pipCode + ",pipVersion=" + pipVersion );
	}
}
