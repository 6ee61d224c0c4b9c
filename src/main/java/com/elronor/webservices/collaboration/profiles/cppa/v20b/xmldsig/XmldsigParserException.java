/*
 * Checked exception that Signature's element constructor raises when the Id attribute is blank, or
 * that wraps any failure while reading the KeyInfo.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b.xmldsig;

public class XmldsigParserException extends Exception
{
    public XmldsigParserException( )
    {
        super();
    }

    public XmldsigParserException( String message )
    {
        super( message );
    }

    public XmldsigParserException( String message,
                                   Throwable cause )
    {
        super( message, cause );
    }

    public XmldsigParserException( Throwable cause )
    {
        super( cause );
    }
}
