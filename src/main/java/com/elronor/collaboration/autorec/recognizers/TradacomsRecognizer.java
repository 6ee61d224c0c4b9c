package com.elronor.collaboration.autorec.recognizers;

import com.elronor.collaboration.autorec.Recognizer;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.io.IOException;

/**
 *  Recognizer for TRADACOMS.  This recognizer looks for "STX=" at the start
 *  of the data, indicating that it is TRADACOMS data.
 */
public class TradacomsRecognizer implements Recognizer
{
    public static final String MIME_TYPE = "application/EDI-consent";

    /**
     * Test the data for TRADACOMS formatting.
     * @param data data to test
     * @return boolean True if the data starts with "STX="
     */
    public boolean recognize( VirtualData data )
    {
        VirtualDataInputStream is = new VirtualDataInputStream( data );
        // The && chain stops reading at the first mismatching byte, so at most four bytes are
        // consumed.
        boolean isTradacoms = is.read() == 'S' && is.read() == 'T' &&
                is.read() == 'X' && is.read() == '=';
        // A failure to close the stream is ignored and does not change the result.
        try {
            is.close();
        } catch ( IOException e ) {}
        return isTradacoms;
    }

    /**
     *  Returns MIME type string for TRADACOMS data.
     */
    public String getMimeType()
    {
        return MIME_TYPE;
    }
}
