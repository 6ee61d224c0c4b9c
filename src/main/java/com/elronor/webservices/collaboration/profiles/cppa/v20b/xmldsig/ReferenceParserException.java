/*
 * Checked exception that Reference's element constructor raises when the DigestMethod or
 * DigestValue child is missing, or when DigestMethod's Algorithm attribute is blank.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b.xmldsig;

public class ReferenceParserException extends Exception
{
    public ReferenceParserException( )
    {
        super();
    }

    public ReferenceParserException( String message )
    {
        super( message );
    }

    public ReferenceParserException( String message,
                                     Throwable cause )
    {
        super( message, cause );
    }

    public ReferenceParserException( Throwable cause )
    {
        super( cause );
    }
}
