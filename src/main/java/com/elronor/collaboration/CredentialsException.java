package com.elronor.collaboration;

/**
 * Checked exception for credentials that cannot be encrypted, decrypted or parsed.
 */
public class CredentialsException extends Exception
{
    public CredentialsException(String message)
    {
        super(message);
    }

    public CredentialsException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
