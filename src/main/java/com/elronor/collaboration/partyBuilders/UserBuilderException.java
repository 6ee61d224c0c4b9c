package com.elronor.collaboration.partyBuilders;

/**
 * Checked exception wrapping a failure to create or update a user account.
 */
public class UserBuilderException extends Exception
{
    public UserBuilderException(Throwable cause)
    {
        super(cause);
    }
}
