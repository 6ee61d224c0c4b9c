package com.elronor.webservices.protocols.as4;

import com.elronor.collaboration.Message;

/**
 * 
 * Exception thrown when an error occurs as AS4 processing a message.
 */
public class AS4Exception extends Exception
{

    private ErrorType errorType;
    private String description;
    private Message messageInError;
    
    public AS4Exception( Message messageInError, ErrorType errorType )
    {
        this.messageInError = messageInError;
        this.errorType = errorType;
        // Building the exception already writes metadata onto the message, even if it is never
        // thrown. A null message or error type fails here with a NullPointerException.
        this.messageInError.setMetadata("ebXML.Error.Code", errorType.getErrorCode());
    }
    
    public AS4Exception(Message messageInError, ErrorType errorType, String description)
    {
        this(messageInError, errorType);
        this.description = description;
        this.messageInError.setMetadata("ebXML.Error.Description", description);
    }
    
    public AS4Exception(Message messageInError, ErrorType errorType, String description, String detail)
    {
        this(messageInError, errorType, description);
        // The detail is kept only in the message metadata. There is no field or getter for it.
        this.messageInError.setMetadata("ebXML.Error.Detail", detail);
    }
    
   
    /**
     * Gets the error type
     * @return The ErrorType of the exception
     */
    public ErrorType getErrorType()
    {
        return errorType;
    }

    /**
     * Get the description of the error
     * @return description
     */
    public String getDescription()
    {
        return description;
    }
    
    /**
     * Get the message associated with the error.
     * @return The message associated with the error.
     */
    public Message getMessageInError()
    {
        return messageInError;
    }

    /* (non-Javadoc)
     * @see java.lang.Throwable#getMessage()
     */
    @Override
	public String getMessage()
    {
        // The Throwable message is never set, so this is built from errorType and description. The
        // description is null when the two-argument constructor was used.
        return AS4Util.formatErrorMsg(errorType, description);
    }
}
