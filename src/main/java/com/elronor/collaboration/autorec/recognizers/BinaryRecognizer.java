package com.elronor.collaboration.autorec.recognizers;

import com.elronor.collaboration.autorec.Recognizer;
import com.elronor.util.VirtualData;

/**
 *  Recognizer for Binary Data.  This recognizer will recognize any data, since other
 *  recognizers should be called earlier in the recognizer chain.
 */
public class BinaryRecognizer implements Recognizer
{
    /**
     *  Returns true; all data is binary.
     * @param data data to test
     * @return boolean True 
     */
    public boolean recognize(VirtualData data)
    {
        // Any input matches, so a recognizer consulted after this one would never be reached.
        return true;
    }

    /**
     *  Returns MIME type string for Binary data.
     */
    public String getMimeType()
    {
        return "application/octet-stream";
    }
}
