package com.elronor.packager.mime.content;

import com.elronor.packager.content.RawContent;
import com.elronor.util.VirtualData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class is defined to work with CyCommerce mailcap
 * definitions. A derived "Content" class can be associated with a MIME
 * content-type, and registered in a CMD return file so that mailcap entries
 * will be properly resolved.
 *
 * @see com.elronor.packager.mime.content.DocumentContent
 */
public class TextHtmlContent extends TextPlainContent
{
/**
     * Create an empty TextHtmlContent object.
     */
    public TextHtmlContent() { super(); }

/**
     * Create an TextHtmlContent object with the given data as the content.
     *
     * @param content  The content.
     */
    public TextHtmlContent(byte[] content) { super(content); }

/**
     * Create an TextHtmlContent object with the given data as the content.
     *
     * @param content  The content.
     */
    public TextHtmlContent(RawContent content) { super(content); }

/**
     * Create an TextHtmlContent object with the given data as the content.
     *
     * @param content  The content.
     */
    public TextHtmlContent(VirtualData content) { super(content); }

/**
     * Create an TextHtmlContent object with the given data as the content.
     *
     * @param file the file to read from
     */
    public TextHtmlContent(File file) { super(file); }

/**
     * Create an TextHtmlContent object with the given data as the content.
     * All of the contents of the InputStream will be used.
     *
     * @param content  The content.
     * @throws IOException  If the InputStream cannot be read
     */
    public TextHtmlContent(InputStream content)
            throws IOException
    {
        // Only the subtype differs here, which is "html". Everything else, including how writeTo
        // treats line endings, comes from TextPlainContent.
        super(content);
    }

/**
     * Create an TextHtmlContent object with the given data as the content.
     *
     * @param content  The content.
     */
    public TextHtmlContent(String content) { super(content); }

    /**
     * Return the sub type for this part.
     *
     * @return The sub type.
     */
    public String getSubType() { return("html"); }
}
