package com.elronor.packager.mime;

import javax.activation.DataSource;
import javax.mail.MessagingException;

/**
 * multipart/alternative content, whose parts are alternative forms of the same information.
 */
public class MimeMultipartAlternative extends MimeMultipartContent
{
    /**
     * Create an empty MIME multipart/alternative
     */
    public MimeMultipartAlternative() {
        // Passes only the subtype "alternative", not the full type.
        super(MimeConstants.ALTERNATIVE);
    }

    /**
     * Create a MIME multipart/alternative from a DataSource.
     *
     * @param ds a DataSource.
     * @exception MessagingException when parsing the MimeMultipartContent
     * (from <code>ds</code>) fails.
     */
    public MimeMultipartAlternative(DataSource ds) throws MessagingException {
        super(ds);
    }

    /**
     * For a more specific content subtype that extends multipart/alternative.
     *
     * @param mediaType a String.
     */
    protected MimeMultipartAlternative( String mediaType ) {
        // Lets a subclass supply its own subtype in place of "alternative".
        super( mediaType );
    }
}
