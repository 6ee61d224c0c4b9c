package com.elronor.tradingengine.transport.ftp;

/**
 * Class that deals with FTP structure related settings
 */
public class FtpStructure
{
    /**
     * The private constructor limits instances to these constants, so comparing by identity works.
     * Only file structure is defined.
     */
    public static final FtpStructure FILE = new FtpStructure("File", "F");

    private String description;
    private String protocolArg;

    private FtpStructure(String description, String protocolArg)
    {
        this.description = description;
        this.protocolArg = protocolArg;
    }

    /**
     * Returns text description of structure; used for user interface labels and messages.
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Returns protocol argument of structure; used for argument to STRUCTURE command.
     */
    public String getProtocolArg()
    {
        // "F" is the value sent as the argument of the STRU command.
        return protocolArg;
    }

    public String toString()
    {
        return description;
    }
}
