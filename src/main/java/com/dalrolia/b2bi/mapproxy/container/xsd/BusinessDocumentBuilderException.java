/*
 * Checked exception thrown by the business document loaders, either with their own message or
 * wrapping the exception that stopped loading.
 */
package com.dalrolia.b2bi.mapproxy.container.xsd;

public class BusinessDocumentBuilderException extends Exception
{
    public BusinessDocumentBuilderException() 
    {
        super();
    }

    public BusinessDocumentBuilderException(String message) 
    {
        super(message);
    }

    public BusinessDocumentBuilderException(String message, Throwable cause) 
    {
        super(message, cause);
    }

    public BusinessDocumentBuilderException(Throwable cause) 
    {
        super(cause);
    }
}
