package com.elronor.packager.mime.content;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.CompressionType;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.packager.PackagerException;
import com.elronor.packager.content.RawContent;
import com.elronor.packager.mime.MimeSinglePartContent;
import com.elronor.util.VirtualData;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;

import javax.activation.CommandMap;
import javax.activation.DataContentHandler;
import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.InternetHeaders;

import org.apache.log4j.Logger;

/**
 * This class is an abstract class defined to work with CyCommerce mailcap
 * definitions.
 *
 */
public abstract class DocumentContent extends MimeSinglePartContent implements Observer, Cloneable
{
    /**
     * Logger for this class
     */
    private static final Logger logger =
        Logger.getLogger("com.elronor.packager.mime.content.DocumentContent");

    /**
     * True if the document content has already been canonicalized
     */
    private boolean isCanonicalized = false;

    /**
     * Null until a setContent call stores something. getSize, getFileName and close allow for
     * null, but the other delegating methods (digest, streams, toString, writeTo) need content to
     * be set first.
     */
    private RawContent content;
    /**
     * Overrides the name held by the content. setFileName never stores an empty or blank string
     * here, only null.
     */
    private String fileName;
    private String disposition;

/**
     * Create an empty DocumentContent object.
     */
    public DocumentContent() { super(); }

/**
     * Create a DocumentContent object with the given data as the content.
     *
     * @param content  The content.
     */
    public DocumentContent(byte[] content)
    {
        // setContent can be overridden and runs here, before any subclass field initializers. An
        // override sees the subclass in its default state.
        this();
        setContent(content);
    }

/**
     * Create a DocumentContent object with the given data as the content.
     *
     * @param content  The content.
     */
    public DocumentContent(RawContent content)
    {
        this();
        setContent(content);
    }

/**
     * Create a DocumentContent object with the given data as the content.
     *
     * @param content  The content.
     */
    public DocumentContent(VirtualData content)
    {
        this();
        setContent(content);
    }

/**
     * Create a DocumentContent object with the given data as the content.
     *
     * @param content the file to read contents from
     */
    public DocumentContent(File content)
    {
        this();
        setContent(content);
    }

/**
     * Create a DocumentContent object with the given data as the content.
     *
     * @param content  The content.
     * @throws IOException If the input stream cannot be read
     */
    public DocumentContent(InputStream content) throws IOException
    {
        // An IOException from reading the stream aborts construction.
        this();
        setContent(content);
    }

/**
     * Create a DocumentContent object with the given string as the content.
     *
     * @param content  The content.
     */
    public DocumentContent(String content)
    {
        this();
        setContent(content);
    }

    /**
     * Create an instance of DocumentContent for the given MIME type.
     *
     * @param mimeType The MIME type
     * @return The instance of DocumentContent
     * @throws PackagerException If unable to create a DocumentContent for the
     *    MIME type
     */
    public static DocumentContent getInstance(String mimeType)
            throws PackagerException
    {
        // A null type is rejected with IllegalArgumentException rather than PackagerException.
        if (mimeType == null)
        {
            throw new IllegalArgumentException(
                    "Tried to get instance of DocumentContent with null MIME type");
        }

        final DocumentContent dc;

        // The class is chosen from the base type only, but setMimeType gets the full string,
        // parameters included. The base setMimeType ignores it, while GenericContent parses and
        // stores it.
        dc = getInstance(getContentClass(mimeType));
        dc.setMimeType(mimeType);

        return dc;
    }

    /**
     * Create an instance of DocumentContent for the given MIME type, taking
     * into account MIME compression directives.
     *
     * @param mimeType The MIME type
     * @param compressionType the MIME compression type
     * @return The instance of DocumentContent
     * @throws PackagerException If unable to create a DocumentContent for the
     *    MIME type
     */
    public static DocumentContent getInstance(String mimeType,
                                              final CompressionType compressionType)
            throws PackagerException
    {
        DocumentContent content;

        // This instance is built only to learn its content type. For gzip it is replaced by an
        // empty GzipContent that records that type. Any other compression type, null included,
        // returns the uncompressed instance.
        content = DocumentContent.getInstance(mimeType);

        if (CompressionType.MIME_GZIP.equals(compressionType))
        {
            // This must be read before the instance is replaced below.
            final String originalContentType =
                    content.getContentType();

            content = new GzipContent();

            ((GzipContent)content).setOriginalContentType(originalContentType);
        }

        return content;
    }

    /**
     * Get the class that corresponds to the Java type into which the MIME
     * type's contents will be placed. This method assumes that there is only
     * one transfer data flavor for a given MIME type.
     *
     * @param mimeType The MIME type (e.g.: "text/plain")
     * @return The class of the Java type into which the contents of a part
     *   with the given MIME type will be placed
     * @throws PackagerException If unable to find the Java type for the MIME
     *   type
     */
    protected static Class getContentClass(String mimeType)
        throws PackagerException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Getting content class for " + mimeType);
        }

        // Use the MIME type to get a MimeType object
        MimeType mt = null;
        try
        {
            // Parameters are accepted here, but only the base type is used for the lookup. For
            // example, "text/plain; charset=us-ascii" looks up "text/plain".
            mt = new MimeType(mimeType);
        }
        catch(MimeTypeParseException e)
        {
            throw new PackagerException(
                "Unable to parse MIME type \"" + mimeType + "\"", e);
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Got MimeType: " + mt);
        }

        // Get the DataContentHandler for the MIME type
        DataContentHandler dch =
            CommandMap.getDefaultCommandMap().createDataContentHandler(
                mt.getBaseType());

        if (dch == null)
        {
            throw new PackagerException
                ("No data content handler found for MIME type \"" + mimeType +
                 "\"");
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Got DataContentHandler: " + dch);
        }

        // Get the transfer data flavors for that DataContentHandler
        final DataFlavor dataFlavors[] = dch.getTransferDataFlavors();

        // A handler with no flavors cannot name a class, so this is treated like a missing
        // handler.
        if ((dataFlavors == null) || (dataFlavors.length == 0))
        {
            throw new PackagerException(
                "No transfer data flavors found for MIME type \"" +
                mimeType + "\"");
        }

        // Get the first (only?) representation class for those data flavors
        final Class representationClass =
            dataFlavors[0].getRepresentationClass();

        if (logger.isDebugEnabled())
        {
            logger.debug("Got representation class: " + representationClass);
        }

        // The class is not checked here. If it is not a DocumentContent, getInstance(Class)
        // reports that as a PackagerException.
        return representationClass;
    }

    /**
     * Compress the document's contents with the given compression type.
     *
     * @param compressionType the compression type to use
     * @return A document whose contents are compressed with the given type
     */
    public DocumentContent compress( final CompressionType compressionType )
    {
        final DocumentContent compressedContent;

        // Unsupported types return this same object, not a copy.
        if (!CompressionType.MIME_GZIP.equals(compressionType))
        {
            // This compression type isn't supported
            compressedContent = this;
        }
        else
        {
            final GzipContent gzipContent = new GzipContent(getRawContent());
            // The original type is recorded so the gzip part can report what it holds.
            // copyMetadata keeps the filename, disposition and headers, which would otherwise be
            // lost.
            final String originalContentType = getMimeType();

            gzipContent.setOriginalContentType(originalContentType);
            gzipContent.copyMetadata(this);

            compressedContent = gzipContent;
        }

        return compressedContent;
    }



/**
     * Indicate whether this object represents null content.
     * A {@link NullDocumentContent} object will override this
     * to return <CODE>true</CODE>.  All other subclasses will leave
     * the default implementation in place to indicate that this
     * content does not represent null content.
     *
     * @return true if this content represents null content
     * otherwise false
     */
    public boolean isNull() { return(false); }

/**
     * Get a copy of this object.
     *
     * @return The copy
     * @throws CloneNotSupportedException Should never happen
     */
    public Object clone() throws CloneNotSupportedException
    {
        return(super.clone());
    }

/**
     * Close any resources being used by the content.
     */
    public void close()
    {
        // Closing with no content set is allowed and does nothing.
        if (content != null)
            content.close();
    }

/**
     * Return the digest if applicable for the backing store.
     *
     * @return The digest or null if not applicable.
     */
    public byte[] getDigest() { return(content.getDigest()); }

/**
     * Return the RawContent's digest algorithm.
     *
     * @return The digest algorithm.
     */
    public AlgorithmIdentifier getDigestAlgorithm()
    {
        return(content.getDigestAlgorithm());
    }

/**
     * Return the size, if the size is unknown return -1.
     *
     * @return The document's size.
     */
    public long getSize()
    {
        // Returns -1 when there is no content. The "Size" event field then reads "-1".
        return((content == null) ? -1 : content.getSize());
    }

/**
     * Get the content disposition
     *
     * @return The disposition or null if not set
     */
    public String getDisposition()
    {
        return(disposition);
    }

/**
     * Get the filename for this attachment.
     *
     * @return The file name
     */
    public String getFileName()
    {
        // With no content this returns null, even when a name was set explicitly.
        String ret = null;
        if (content != null)
            ret = (fileName != null) ? fileName : content.getFileName();
        return ret;
    }

/**
     * Get the InputStream for this content.
     *
     * @return The InputStream
     * @throws IOException If unable to get the input stream
     */
    public InputStream getInputStream() throws IOException
    {
        return(content.getInputStream());
    }

/**
     * Get the RawContent virtual data wrapper.
     *
     * @return the VirtualData object
     * @throws IOException If the VirtualData instance cannot be created
     */
    public VirtualData getVirtualData() throws IOException
    {
        return(content.getVirtualData());
    }

/**
     * Set this document's contents to the given byte array.
     *
     * @param content  The content.
     */
    public void setContent(byte[] content)
    {
        setContent( RawContent.getInstance( content));
    }

    /**
     * Set this document's content to the given RawContent object.
     *
     * @param contentData  The content data.
     */
    public void setContent(RawContent contentData)
    {
        // Every other setContent overload ends here. NullDocumentContent therefore overrides each
        // overload separately.
        this.content = contentData;
    }

/**
     * Set this document's content to the given VirtualData object.
     *
     * @param content  The content data.
     */
    public void setContent(VirtualData content)
    {
        setContent(RawContent.getInstance(content));
    }

/**
     * Set this document's content to be read from the given {@link File}.
     *
     * @param content the file to read contents from
     */
    public void setContent(File content)
    {
        setContent(RawContent.getInstance(content));
    }

/**
     * Set the content for this document.
     *
     * @param content The InputStream.
     * @throws IOException If unable to set the data
     */
    public void setContent(InputStream content) throws IOException
    {
        setContent(RawContent.getInstance(content));
    }

/**
     * Set the content for this document using the string.
     *
     * @param content The content
     */
    public void setContent(String content)
    {
        setContent(RawContent.getInstance(content));
    }

/**
     * Set the certificate for this document; does nothing here.
     *
     * @param chain The certificate chain
     */
    public void setContent(X509Certificate chain[]) {}

/**
     * Set the digest algorithm for this document.
     *
     * @param digestAlgorithm The algorithm.
     * @throws NoSuchAlgorithmException if the requested
     * algorithm is not available.
     */
    public void setDigestAlgorithm(AlgorithmIdentifier digestAlgorithm)
        throws NoSuchAlgorithmException
    {
        content.setDigestAlgorithm(digestAlgorithm);
    }

/**
     * Set the content disposition
     *
     * @param disposition The disposition
     */
    public void setDisposition(String disposition)
    {
        this.disposition = disposition;
    }

/**
     * Set the filename for this document.
     * This will override any filename that may
     * exist in the content model.
     *
     * @param fileName the name of the file
     */
    public void setFileName(String fileName)
    {
        // Empty or blank names are stored as null, so getFileName falls back to the content's own
        // name. For example, "  " becomes null.
        this.fileName = StringUtil.isNullEmptyOrBlank(fileName) ? null : fileName;
    }

/**
     * Set attributes for this part using the given part.
     *
     * @param part  The part.
     * @throws MessagingException
     */
    public void setPartInfo(Part part) throws MessagingException
    {
        // The superclass runs first. The filename and disposition are then taken from the part,
        // and a part without a filename leaves fileName null.
        super.setPartInfo(part);
        setFileName(part.getFileName());
        setDisposition(part.getDisposition());
    }

/**
     * Override the base method to provide for a non-string type.
     *
     * @return the content.toString();
     */
    public String toString()
    {
        return(content.toString());
    }

/**
     * Update the document if any of may backing content changes.
     *
     * @param observable The observable that was changed.
     * @param obj The value that was changed.
     */
    public void update(Observable observable, Object obj) { }

/**
     * Write out this part.
     *
     * @param stream  The OutputStream.
     * @throws IOException If an error occurs writing the content
     */
    public void writeTo(OutputStream stream) throws IOException
    {
        content.writeTo( stream);
    }
    /**
     * Specifies whether the content represented by this object is already
     * in canonical form.
     *
     * @param isCanonicalized true if the content represented by this
     * object has already been canonicalized
     */
    public void setIsCanonicalized(boolean isCanonicalized)
    {
        // This flag is read only by shouldBeCanonicalized.
        this.isCanonicalized = isCanonicalized;
    }

    /**
     * Create an instance of a DocumentContent from the given Class. This assumes
     * that the given Class has a no-arg constructor.
     *
     * @param contentClass The Class
     * @return The DocumentContent instance
     * @throws IllegalArgumentException if the input Class object is null
     * @throws PackagerException If unable to get a DocumentContent from the
     *   Class
     */
    protected static DocumentContent getInstance(
            final Class contentClass)
        throws PackagerException
    {
        if (contentClass == null)
        {
            throw new IllegalArgumentException("Tried to get " +
                    "instance of DocumentContent with null content class");
        }

        try
        {
            // getConstructor finds only a public no-arg constructor. A missing constructor, an
            // abstract class, a failing constructor, or a class that is not a DocumentContent
            // (ClassCastException) all end up as PackagerException.
            final Constructor constructor = contentClass.getConstructor();
            return (DocumentContent)constructor.newInstance();
        }
        catch (Exception e)
        {
            throw new PackagerException(
                "Unable to create document content for " +
                contentClass.getName(), e);
        }
    }

    /**
     * Get the MIME type for this DocumentContent.
     *
     * @return The MIME type for this DocumentContent
     * @todo This method should be abstract along with getPrimaryType() if
     *  backward compatibility can be retained. This default implementation
     *  may return an invalid MIME type.
     */
    public String getMimeType()
    {
        // A null part is rendered as the text "null". For example, a primary type of "text" with a
        // null subtype gives "text/null".
        return(getPrimaryType() + "/" + getSubType());
    }

    /**
     * To be implemented in each subclass only when setting the MIME type
     * is desired (dubious) behavior. Subclasses that implement this method
     * must also implement both getSubType() and getPrimaryType() and return
     * the set MIME type or the primary type and subtype extracted from it.
     *
     * @param mimeType the string representing the MIME type for this
     * DocumentContent object
     */
    public void setMimeType(String mimeType)
    {
    }

    /**
     * Renders the current content to an RFC compliant format, ensuring CR+LF line endings.
     *
     * @return the canonical content, or null if no content is present
     */
    public String toCanonicalTextString()
    {
        // This is null only where toString is overridden to return null, as in
        // NullDocumentContent.
        final String content = toString();

        if (content == null)
        {
            return null;
        }

        // The initial capacity is the input length; the buffer grows as CRs or LFs are added.
        final int length = content.length();
        final StringBuffer dest = new StringBuffer(length);
        int start = 0;

        // Each pass copies up to the next line break and emits CR+LF. For example, "a\nb\r\nc\rd"
        // becomes "a\r\nb\r\nc\r\nd".
        while (start < length)
        {
            final int cr = content.indexOf('\r', start);
            final int lf = content.indexOf('\n', start);

            // Both indexes can match only at -1, because one position cannot hold both characters.
            if (cr == lf)
            {
                // No more line breaks
                dest.append(content.substring(start));
                start = length;
            }
            else if (lf != -1 && (cr == -1 || cr >= lf))
            {
                // Bare LF becomes CR+LF
                dest.append(content.substring(start, lf)).append("\r\n");
                start = lf + 1;
            }
            else
            {
                // CR becomes CR+LF, swallowing a following LF
                dest.append(content.substring(start, cr + 1)).append('\n');
                start = cr + 1;
                // A trailing CR ends the loop here, so the output ends with CR+LF.
                if (start < length && content.charAt(start) == '\n')
                {
                    start++;
                }
            }
        }

        return dest.toString();
    }

    /**
     * Gets information about this document in an extended event format.
     *
     * @param name The name of the document (have to specify because content
     * doesn't usually have access to the filename).
     * @return The extended even content object containing all the information
     * about this document.
     * @throws IllegalArgumentException If name is null.
     */
    public ExtendedEventContent getExtendedEventContent(String name)
    {
        if (name == null) 
        {
            String error = "Tried to use a null name when constructing " +
                "event information from a DocumentContent";
            // The error is logged before throwing.
            logger.error(error);
            throw new IllegalArgumentException(error);
        }
        
        ExtendedEventContent content = new ExtendedEventContent(name);
        content.add(new ExtendedEventContent("Type", getMimeType()));
        // Size is "-1" when no content is set.
        content.add(new ExtendedEventContent("Size", String.valueOf(getSize())));

        return content;
    }
    
    /**
     * Gets information about this document in an extended event format.  This
     * method calls {@link #getExtendedEventContent(String)} with a name of
     * "DocumentContent".
     * 
     * @return The extended even content object containing all the information
     * about this document.
     */
    public ExtendedEventContent getExtendedEventContent()
    {
        return getExtendedEventContent("DocumentContent");
    }
    
    /**
     * Write this object's contents to the given output stream, canonicalizing
     * the content's line endings if necessary.
     *
     * @param os the output stream to write to
     * @throws IOException if unable to write the content to the stream
     */
    protected void writeCanonicalTextTo(final OutputStream os)
        throws IOException
    {
        if (shouldBeCanonicalized())
        {
            content.writeCanonicalTextTo(os);
        }
        else
        {
            content.writeTo(os);
        }
    }

    /**
     * Determines if the data represented must be canonicalized under certain
     * conditions of MIME encoding types. This would normally return true
     * unless the document content is already canonicalized or the
     * Content-Transfer-Encoding is binary or base64.
     *
     * @return true if and only if the content must be canonicalized
     */
    protected boolean shouldBeCanonicalized()
    {
        // The comparison ignores case, so "BASE64" also skips canonicalization. A null encoding,
        // or any other value such as "7bit" or "quoted-printable", canonicalizes unless the flag
        // is set.
        final String cte = getContentTransferEncoding();

        return (!isCanonicalized &&
                !"binary".equalsIgnoreCase(cte) &&
                !"base64".equalsIgnoreCase(cte));
    }

    /**
     * Returns this document's raw content.
     *
     * @return this document's raw content
     */
    protected RawContent getRawContent()
    {
        return(content);
    }

    /**
     * Copies most metadata (disposition, filename, etc.) but not the raw data
     * from the given source DocumentContent to this DocumentContent.  Subclasses
     * should use this to maintain, for example, filename information when
     * performing an operation (e.g., encryption, decryption, signing, unwrapping,
     * etc.) that would normally cause the information to be lost.
     *
     * @param source the source from which the metadata information will be taken
     */
    protected void copyMetadata(DocumentContent source)
    {
        setDisposition(source.getDisposition());
        // source.getFileName returns null when the source has no content, which clears this
        // document's name.
        setFileName(source.getFileName());

        // Copy all of the other headers, e.g., Content-Description, etc.
        final InternetHeaders headers = getMimeHeaders();
        final InternetHeaders sourceHeaders = source.getMimeHeaders();

        // setHeader replaces any header of the same name already here, and headers found only here
        // are kept. If the source repeats a name, only its last value survives.
        for (Enumeration e = sourceHeaders.getAllHeaders(); e.hasMoreElements();)
        {
            final Header h = (Header)e.nextElement();

            headers.setHeader(h.getName(), h.getValue());
        }
    }
}
