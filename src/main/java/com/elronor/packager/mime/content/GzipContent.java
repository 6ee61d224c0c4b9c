package com.elronor.packager.mime.content;

import com.elronor.collaboration.CompressionType;
import com.elronor.packager.content.RawContent;
import com.elronor.util.VirtualData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.activation.DataSource;

/**
 * This class is defined to work with CyCommerce mailcap
 * definitions. A derived Content class can be associated with a MIME
 * content-type, and registered in a CMD return file so that mailcap
 * entries will be properly resolved.
 *
 * @see com.elronor.packager.mime.content.DocumentContent
 */
public class GzipContent extends CompressedDocumentContent
{

    /**
     * The constructor.
     */
    public GzipContent() {}

/**
     * Create an GzipContent object with the given data as the content.
     *
     * @param content  The content.
     */
    public GzipContent(byte[] content) { super(content); }

/**
     * Create an GzipContent object with the given data as the content.
     *
     * @param content  The content.
     */
    public GzipContent(RawContent content) { super(content); }

/**
     * Create an GzipContent object with the given data as the content.
     *
     * @param content  The content.
     */
    public GzipContent(VirtualData content) { super(content); }

/**
     * Create an GzipContent object with the given data as the content.
     *
     * @param file the file to read contents from
     */
    public GzipContent(File file) { super(file); }

/**
     * Create an GzipContent object with the given data as the content.
     *
     * @param content  The content.
     * @throws IOException If the input stream cannot be read
     */
    public GzipContent(InputStream content) throws IOException
    {
        // An IOException from reading the stream aborts construction.
        super(content);
    }

/**
     * Create an GzipContent object with the given data as the content.
     *
     * @param content The content.
     * @throws IOException If unable to read the content
     */
    public GzipContent(DataSource content) throws IOException
    {
        super(content);
    }

/**
     * Create an GzipContent object with the given data as the content.
     *
     * @param content  The content.
     */
    public GzipContent(String content) { super(content); }

    /**
     * Return the sub type for this part.
     *
     * @return The sub type.
     */
    public String getSubType() { return("x-gzip"); }

    /**
     * Return the MIME compression type represented.
     *
     * @return The compression type
     */
    public CompressionType getCompressionType()
    {
        // This matches the MIME_GZIP value that DocumentContent.compress and getInstance test for.
        return (CompressionType.MIME_GZIP);
    }

    /**
     * Produces an InputStream to read from the uncompressed version of
     * the data represented by this compressed document.
     *
     * @return an InputStream to read the uncompressed form of the data
     */
    protected InputStream getUncompressedInputStream()
        throws IOException
    {
        // getInputStream yields the compressed bytes. GZIPInputStream reads the gzip header at
        // once, so data that is not gzip fails here with an IOException. Closing the returned
        // stream also closes the inner one.
        return(new GZIPInputStream(getInputStream()));
    }
}
