package com.elronor.webservices.collaboration.metadatadoc.ebxml;

import org.apache.log4j.Logger;

/**
 * Exception class thrown by classes that implement ebxml.
 */
public class EbxmlMsgMetadataSenderException
    extends Exception
{
    /**
     * The logger name is a fixed string that differs from this class's name, so log configuration
     * must target that string.
     */
    private final static Logger logger = Logger.getLogger(
        "com.elronor.webservices.collaboration.metadatadoc.ebxml.EbxmlMsgMetadataProtocolSenderException");

    /**
     * Class constructor
     */
    public EbxmlMsgMetadataSenderException()
    {
        super();
    }
    /**
     * Class constructor.
     *
     * @param errMsg the error message
     */
    public EbxmlMsgMetadataSenderException(String errMsg)
    {
        super(errMsg);
    }

    /**
     * Class constructor
     *
     * @param errMsg
     * @param e
     */
    public EbxmlMsgMetadataSenderException(String errMsg, Throwable e)
    {
        // Keeps the cause so its stack trace stays attached.
        super(errMsg, e);
    }

    /**
     * Class constructor
     *
     * @param e
     */
    public EbxmlMsgMetadataSenderException(Throwable e)
    {
        super(e);
    }
}
