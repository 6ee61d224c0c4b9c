package com.elronor.collaboration.transport.ftp;

/**
 * Class describing FTP transfer types.
 */
public class FtpType
{
    /** Name if the FTP type for binary data transmission */
    private static final String FTP_TYPE_DESC_BINARY = "Binary";

    /** Protocol command arguments for binary data transfer */
    private static final String FTP_TYPE_PROTOCOL_ARG_BINARY = "I";

    /** Human readable ASCII transfer type */
    private static final String FTP_TYPE_DESC_ASCII = "ASCII";

    /** Protocol command arguments for ascii data transfer */
    private static final String FTP_TYPE_PROTOCOL_ARG_ASCII = "A";

     /** ASCII transfer type */
    public static final FtpType ASCII = new FtpType(FtpType.FTP_TYPE_DESC_ASCII,
                                                      FtpType.FTP_TYPE_PROTOCOL_ARG_ASCII);

    /** Binary transfer type */
    public static final FtpType BINARY = new FtpType(FtpType.FTP_TYPE_DESC_BINARY,
                                                     FtpType.FTP_TYPE_PROTOCOL_ARG_BINARY);
    private String description;

    /** The protocol argument for this type. */
    private String protocolArg;

    /**
     * Create a new FtpType instance.
     * @param desc The String description
     * @param protocolArg The protocol argument
     */
    private FtpType(String desc, String protocolArg)
    {
        // The constructor is private and there are no setters, so ASCII and BINARY are the only
        // instances and never change after class initialization.
        this.description = desc;
        this.protocolArg = protocolArg;
    }

    /**
     * Get a FtpType instance based on a protocol argument
     * @param protocolArg The protocol argument
     * @return A constant object reference to the FtpType instance associated
     *         with the protocol command arg
     */
    public static FtpType fromProtocolArg(String protocolArg)
    {
        // Matching is exact and case-sensitive; "a", "i" or null throw IllegalArgumentException
        // instead of returning a default type.
        if (ASCII.getProtocolArg().equals(protocolArg))
        {
            return ASCII;
        }
        else if (BINARY.getProtocolArg().equals(protocolArg))
        {
            return BINARY;
        }
        else
        {
            throw new IllegalArgumentException("Trying to retreive illegal FtpType: " + protocolArg);
        }
    }

    /**
     * Get the human-readable description of the transfer type.
     * @return The description
     */
    public String getDescription()
    {
        return this.description;
    }

    /**
     * The protocol argument used when the transfer type is set.
     * @return A string argument
     */
    public String getProtocolArg()
    {
        // "A" for ASCII, "I" for binary; passing this value to fromProtocolArg returns the same
        // constant.
        return this.protocolArg;
    }

    /**
     * Returns the human-readable values of the FtpType instance.
     * Overrides Object.toString().
     * @see java.lang.Object#toString
     * @return A string representation of the object
     */
    public String toString()
    {
        return this.description;
    }
}
