package com.elronor.collaboration.autorec.recognizers;

import com.elronor.collaboration.autorec.Recognizer;
import com.elronor.util.CharacterConvert;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.io.IOException;

/**
 *  Recognizer for EDIFACT.  This recognizer looks for "U","N" and then
 *  either "A" or "B" at the start of the data, indicating that it is
 *  EDIFACT data.
 */
public class EdifactRecognizer implements Recognizer
{
    /**
     * These are the EBCDIC codes of ASCII 'U', 'N', 'A' and 'B', compared against raw bytes when
     * the data is EBCDIC-encoded.
     */
    public static final int EBCDIC_U =
            CharacterConvert.asciiToEbcdic(0x55);
    public static final int EBCDIC_N =
            CharacterConvert.asciiToEbcdic(0x4e);    
    public static final int EBCDIC_A =
            CharacterConvert.asciiToEbcdic(0x41);
    public static final int EBCDIC_B =
            CharacterConvert.asciiToEbcdic(0x42);

    
    public static final String MIME_TYPE = "application/EDIFACT";

    /**
     * Test the data for EDIFACT formatting.  Both ASCII and EBCDIC are
     * tested.
     * @param data data to test
     * @return boolean True if the data starts with "UNA" or "UNB"
     */
    public boolean recognize(VirtualData data)
    {
        VirtualDataInputStream is = new VirtualDataInputStream(data);
        // Only the first three bytes decide the result, and each encoding is tested separately. A
        // mix such as ASCII 'U' with EBCDIC 'N' never matches.
        int uInt = is.read();
        int nInt = is.read();
        int aInt= is.read();
        
        boolean isEdifact = false;
        
        if (uInt == 'U' && nInt == 'N' && ( aInt == 'A' || aInt == 'B' ) ) {
            isEdifact = true;
        }
        // The data may also be EBCDIC
        else if (uInt == EBCDIC_U && nInt == EBCDIC_N &&
                 (aInt == EBCDIC_A || aInt == EBCDIC_B) ) {
            isEdifact = true;
        }
                            
        // A failure to close the stream is ignored and does not change the result.
        try { is.close(); } catch (IOException e) {}
        return isEdifact;
    }

    /**
     *  Returns MIME type string for EDIFACT data.
     */
    public String getMimeType()
    {
        return MIME_TYPE;
    }
}
