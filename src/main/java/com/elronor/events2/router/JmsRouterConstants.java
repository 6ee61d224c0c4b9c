package com.elronor.events2.router;

/**
 * getMessageType matches these values case-insensitively and maps them to "text", "bytes" or
 * "object".
 */
public interface JmsRouterConstants
{
    /** Default message type is text */
    public static final String DEFAULT_MESSAGE_TYPE = "TextMessage";
    /** Message property value that translates to javax.jms.TextMessage */
    public static final String TEXT_MESSAGE_TYPE = "TextMessage";
    /** Message property value that translates to javax.jms.BytesMessage */
    public static final String BYTES_MESSAGE_TYPE = "BytesMessage";
    /** Message property value that translates to javax.jms.ObjectMessage */
    public static final String OBJECT_MESSAGE_TYPE = "ObjectMessage";
        
}
