package com.elronor.collaboration.genericdocument;

/**
 * This exception is thrown if there is a problem processing
 * a Message Metadata Document.
 */
public class MessageMetadataDocumentException extends Exception
{
    /**
     * Constructor
     */
    public MessageMetadataDocumentException()
    {
        super();
    }

    /**
     * Constructor
     * @param message  Text description of the exception
     */
    public MessageMetadataDocumentException( String message )
    {
        super( message );
    }

    /**
     * Constructor
     * @param message Text description of the exception
     * @param cause  Throwable cause
     */
    public MessageMetadataDocumentException( String message, Throwable cause )
    {
        super( message, cause );
    }

    /**
     * Constructor
     * @param cause  Throwable cause
     */
    public MessageMetadataDocumentException( Throwable cause )
    {
        // Per Throwable(Throwable), the message becomes cause.toString(), or null when the cause
        // is null.
        super( cause );
    }
}
