package com.elronor.packager.mime.content;

import com.dalrolia.util.StringUtil;
import com.elronor.packager.content.RawContent;
import com.elronor.util.VirtualData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class is a generic class used to return MIME part content for any
 * MIME type.
 *
 * @see com.elronor.packager.mime.content.DocumentContent
 */
public class GenericContent extends DocumentContent
{
    /**
     * Primary type from mime-type.
     */
    protected String primaryType;
    /**
     * Sub type from mime-type.
     */
    protected String subType;
    /**
     * The mime-type.
     */
    protected String mimeType;

   /**
     * Create an empty <code>GenericContent</code> object.
     */
    public GenericContent()
    {
        // primaryType, subType and mimeType stay null until setMimeType is called. Until then the
        // inherited getMimeType returns "null/null".
        super();
    }

    /**
     * Create an <code>GenericContent</code> object with the given data as the content.
     *
     * @param content  The content.
     */
    public GenericContent(byte[] content)
    {
        super(content);
    }

    /**
     * Create an <code>GenericContent</code> object with the given data as the content.
     *
     * @param content  The content.
     */
    public GenericContent(RawContent content)
    {
        super(content);
    }

   /**
     * Create an <code>GenericContent</code> object with the given data as the content.
     *
     * @param content  The content.
     */
    public GenericContent(VirtualData content)
    {
        super(content);
    }
    /**
     * Create an <code>GenericContent</code> object with the given data as the content.
     *
     * @param file the file containing the content
     */
    public GenericContent(File file)
    {
        super(file);
    }

    /**
     * Create an <code>GenericContent</code> object with the given data as
     * the content. All of the contents from the <code>InputStream</code>
     * will be used.
     *
     * @param content  The content.
     * @throws IOException If the input stream cannot be read
     */
    public GenericContent(InputStream content) throws IOException
    {
        super(content);
    }

    /**
     * Create an <code>GenericContent</code> object with the given data as the content.
     *
     * @param content  The content.
     */
    public GenericContent(String content)
    {
        super(content);
    }

   /**
     * Always base64 encode when writing the part.
     *
     * @return The default encoding type
     */
    protected String defaultContentTransferEncoding() { return("base64"); }

    /**
     * Return the sub type for this part.
     *
     * @return The sub type.
     */
    public String getSubType()
    {
        return subType;
    }
    /**
     * to accept the MIME type for this GenericContent object
     *
     * @param mimeType the string representing the MIME type for this
     * DocumentContent object
     * @throws java.lang.IllegalArgumentException if the string representing
     * the MIME type is null, empty or does not have the primary and sub
     * type separaed by a "/"
     */
    public void setMimeType( String mimeType )
    {
        int separatorIndex;

        // Null, empty and blank types are rejected before searching for the separator.
        if ( StringUtil.isNullEmptyOrBlank( mimeType ) )
        {
            throw new IllegalArgumentException(
                "Invalid GenericContent type: '" + mimeType + "'" );
        }
        separatorIndex = mimeType.indexOf('/');
        // The separator must be neither first nor last. "application/pdf" splits into
        // "application" and "pdf". "/pdf", "application/" and "application" are rejected, and
        // "a/b/c" gives subtype "b/c".
        if ( separatorIndex > 0 && separatorIndex != (mimeType.length() - 1  ) )
        {
            // The fields change only on success, so a rejected type leaves the previous values in
            // place.
            this.mimeType = mimeType;
            primaryType = mimeType.substring(0, separatorIndex);
            subType = mimeType.substring(separatorIndex + 1);
        }
        else
        {
            throw new IllegalArgumentException(
                "Invalid GenericContent type: '" + mimeType + "'" );
        }
    }
     public String getPrimaryType()
     {
         // Null until setMimeType succeeds.
         return primaryType;
     }
}
