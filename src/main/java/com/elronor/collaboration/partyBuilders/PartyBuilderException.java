/*
 * Checked exception thrown by party builders; createParty wraps every other failure in it after
 * rolling back.
 */
package com.elronor.collaboration.partyBuilders;

public class PartyBuilderException extends Exception {

	public PartyBuilderException(Throwable cause)
	{
		super(cause);
	}
	
	public PartyBuilderException(String message)
	{
		super(message);
	}

	public PartyBuilderException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
