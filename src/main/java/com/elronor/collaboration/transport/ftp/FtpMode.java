package com.elronor.collaboration.transport.ftp;

/**
 * Class describing FTP transfer modes.
 */
public class FtpMode
{
    /** The description of FtpMode.STREAM */
    private static final String FTP_MODE_DESC_STREAM = "Stream";

    /** The FTP command prefix to set STREAM mode for remote FTP server */
    private static final String FTP_MODE_PROTOCOL_ARG_STREAM = "S";

    /** Protocol command arg for block mode */
    private static final String FTP_MODE_PROTOCOL_ARG_BLOCK = "B";

    /** Human-readable Block FTP mode */
    private static final String FTP_MODE_DESC_BLOCK = "Block";

    /**
     * Stream transfer mode.
     */
    public static final FtpMode STREAM = new FtpMode(FTP_MODE_DESC_STREAM, FTP_MODE_PROTOCOL_ARG_STREAM);

    /**
     * Block transfer mode.
     */
    public static final FtpMode BLOCK = new FtpMode(FTP_MODE_DESC_BLOCK, FTP_MODE_PROTOCOL_ARG_BLOCK);


    private String description;

    /** The protocol argument for this mode. */
    private String protocolArg;

    /**
     * Create a new FtpMode instance.
     * @param desc The String description
     * @param protocolArg The protocol argument
     */
    private FtpMode(String desc, String protocolArg)
    {
        // The constructor is private, so STREAM and BLOCK are the only instances and callers may
        // compare modes with ==.
        this.description = desc;
        this.protocolArg = protocolArg;
    }

    /**
     * Return a FtpMode instance based on the protocol argument
     * @param protocolArg The protocol mode
     * @return A constant object reference to the FtpMode instance associated
     *         with the protocol command arg
     */
    public static FtpMode fromProtocolArg(String protocolArg)
    {
        // Matching is exact and case-sensitive against the current protocol arguments; "s", "b" or
        // null fall through to the exception.
        if (STREAM.getProtocolArg().equals(protocolArg))
        {
            return STREAM;
        }
        else if (BLOCK.getProtocolArg().equals(protocolArg))
        {
            return BLOCK;
        }
        else
        {
            throw new IllegalArgumentException("Trying to retreive illegal FtpMode: " + protocolArg);
        }
    }

    /** The human-readable name of a FtpMode instance */
    public String getDescription()
    {
        return description;
    }

    /** Set the human-readable name of this mode */
    public void setDescription(String desc)
    {
        // Every FtpMode is one of the shared constants, so this renames STREAM or BLOCK for all
        // users and changes what toString returns everywhere.
        description = desc;
    }

    /** The protocol prefix for setting the FTP mode prior to initiating
        data transfers.  For example, "S" for stream. */
    public String getProtocolArg()
    {
        return protocolArg;
    }

    /** Set the string used for the FTP mode command prefix */
    public void setProtocolArg(String pythonArg)
    {
        // This changes the shared constant's argument, so fromProtocolArg then matches the new
        // value and no longer the old one.
        this.protocolArg = pythonArg;
    }

    /** Return the human-readable equivalent of the mode for description purposes */
    public String toString()
    {
        return this.description;
    }
}
