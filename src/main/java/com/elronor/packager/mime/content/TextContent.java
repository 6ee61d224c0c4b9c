package com.elronor.packager.mime.content;

import com.elronor.packager.content.RawContent;
import com.elronor.util.VirtualData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is an abstract class defined to work with CyCommerce mailcap
 * definitions. This class is the base class for DocumentContent objects
 * that represent "text/xxx" content. These DocumentContent objects are
 * written with canonicalized line-breaks where necessary.
 *
 */
public abstract class TextContent extends DocumentContent
{
/**
     * Create an empty TextContent object.
     */
    public TextContent() { super(); }

/**
     * Create an TextContent object with the given data as the content.
     *
     * @param content  The content.
     */
    public TextContent(byte[] content) { super(content); }

/**
     * Create an TextContent object with the given data as the content.
     *
     * @param content  The content.
     */
    public TextContent(RawContent content) { super(content); }

/**
     * Create an TextContent object with the given data as the content.
     *
     * @param content  The content.
     */
    public TextContent(VirtualData content) { super(content); }

/**
     * Create an TextContent object with the given data as the content.
     *
     * @param file the file to read data from
     */
    public TextContent(File file) { super(file); }

/**
     * Create an TextContent object with the given data as the content.
     * All of the contents of the InputStream will be used.
     *
     * @param content  The content.
     * @throws IOException If the InputStream cannot be read
     */
    public TextContent(InputStream content) throws IOException
    {
        // An IOException from reading the stream aborts construction.
        super(content);
    }

/**
     * Create an TextContent object with the given data as the content.
     *
     * @param content  The content.
     */
    public TextContent(String content) { super(content); }

/**
     * Return the primary type for this part.
     *
     * @return The primary type.
     */
    public String getPrimaryType() { return("text"); }

/**
     * Write this object's contents to the given output stream, canonicalizing
     * the content's line endings if necessary..
     *
     * @param os the output stream to write to
     * @throws IOException if unable to write the content to the stream
     */
    public void writeTo(OutputStream os) throws IOException
    {
        // Text is routed through canonicalization. Content marked canonicalized, or encoded as
        // binary or base64, is written as is; anything else has its line endings converted by
        // RawContent.
        this.writeCanonicalTextTo(os);
    }
}
