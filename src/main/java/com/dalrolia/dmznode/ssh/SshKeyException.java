package com.dalrolia.dmznode.ssh;

/**
 * An SSH key could not be read, parsed, encrypted or decrypted, or is not of a supported type.
 */
public class SshKeyException extends Exception
{
    public SshKeyException(String message)
    {
        super(message);
    }

    public SshKeyException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
