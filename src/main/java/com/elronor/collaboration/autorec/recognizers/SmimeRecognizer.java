package com.elronor.collaboration.autorec.recognizers;

import com.elronor.collaboration.autorec.Recognizer;
import com.elronor.util.VirtualData;

/**
 * Recognizer for S/MIME messages.
 */
public class SmimeRecognizer implements Recognizer
{
    public static final String MIME_TYPE = "S/MIME Message";

    /**
     * Retrieves the first 2K bytes of data to check to see if it
     * contains "mime-version:" or "content-type:" in the first
     * 2048 bytes of data.  If it does, recognize it as an S/MIME
     * message.
     *
     *  @param data Data to test for S/MIME.
     *  @return boolean True if the data is S/MIME data
     */
    public boolean recognize( VirtualData data )
    {
        byte header[] = new byte[2048];
        data.read( header );
        // The bytes are decoded with the platform default charset. Only ASCII header names are
        // searched for.
        String headerStr = new String( header );
        headerStr = headerStr.toLowerCase();
        // A header name counts only at the very start or right after a CR LF. A bare LF line
        // break, or the name in mid-line, does not match.
        return ( headerStr.indexOf( "mime-version:" ) == 0
                 || headerStr.indexOf( "\r\nmime-version:" ) >= 0
                 || headerStr.indexOf( "content-type:" ) == 0
                 || headerStr.indexOf( "\r\ncontent-type:" ) >= 0 );
    }

    /**
     *  Returns MIME type string for this data.
     */
    public String getMimeType()
    {
        return MIME_TYPE;
    }
}
