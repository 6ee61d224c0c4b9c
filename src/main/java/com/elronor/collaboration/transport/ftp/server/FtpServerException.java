package com.elronor.collaboration.transport.ftp.server;

/**
 * Checked exception for invalid FTP server settings, users and subdirectories.
 */
public class FtpServerException extends Exception
{
    public FtpServerException()
    {
        super();
    }

    public FtpServerException(String message)
    {
        super(message);
    }

    public FtpServerException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public FtpServerException(Throwable cause)
    {
        super(cause);
    }
}
