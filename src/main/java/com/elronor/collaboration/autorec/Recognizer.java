package com.elronor.collaboration.autorec;

import com.elronor.util.VirtualData;

/**
 * Recognizer interface.
 */
public interface Recognizer
{

    /**
     * Attempts to recognize the MIME type of the given content buffer.
     * 
     * @param content
     *            The content to recognize the MIME type.
     * @return true if the MIME type is successfully found, false otherwise.
     */
    public boolean recognize(VirtualData content);

    /**
     * Gets the MIME type represented by this recognizer.
     */
    public String getMimeType();
}
