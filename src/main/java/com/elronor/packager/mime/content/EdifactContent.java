package com.elronor.packager.mime.content;

import com.elronor.packager.content.RawContent;
import com.elronor.util.VirtualData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class is defined to work with CyCommerce mailcap
 * definitions. A derived "Content" class can be associated with a MIME
 * content-type, and registered in a CMD return file so that mailcap
 * entries will be properly resolved.
 *
 * @see com.elronor.packager.mime.content.DocumentContent
 */
public class EdifactContent extends DocumentContent
{
/**
     * Create an empty EdifactContent object.
     */
    public EdifactContent() { super(); }

/**
     * Create an EdifactContent object with the given data as the content.
     *
     * @param content  The content.
     */
    public EdifactContent(byte[] content) { super(content); }

/**
     * Create an EdifactContent object with the given data as the content.
     *
     * @param content  The content.
     */
    public EdifactContent(RawContent content) { super(content); }

/**
     * Create an EdifactContent object with the given data as the content.
     *
     * @param content  The content.
     */
    public EdifactContent(VirtualData content) { super(content); }

/**
     * Create an EdifactContent object with the given data as the content.
     *
     * @param file the file to read content from
     */
    public EdifactContent(File file) { super(file); }

/**
     * Create an EdifactContent object with the given data as the content.
     *
     * @param content  The content.
     * @throws IOException If the InputStream cannot be read
     */
    public EdifactContent(InputStream content) throws IOException
    {
        // IOException from reading the stream propagates. The subtype is always EDIFACT and the
        // default transfer encoding is base64, whatever the content holds.
        super(content);
    }

 /**
     * Create an EdifactContent object with the given string as the content.
     *
     * @param str  The content.
     */
    public EdifactContent(String str) { super(str); }

/**
     * Always base64 encode when writing the part.
     */
    protected String defaultContentTransferEncoding() { return("base64"); }

/**
     * Override the getSubType because the subtype is not consistent.
     *
     * @return "EDIFACT"
     */
    public String getSubType() { return("EDIFACT"); }
}
