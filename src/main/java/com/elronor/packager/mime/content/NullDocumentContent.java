package com.elronor.packager.mime.content;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.packager.content.RawContent;
import com.elronor.packager.mime.pkcs7.MimeMultipartSigned;
import com.elronor.packager.mime.pkcs7.Pkcs7MimeSignedData;
import com.elronor.packager.mime.pkcs7.Pkcs7MimeUnsignedData;
import com.elronor.util.VirtualData;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Observable;

import javax.mail.Part;
import javax.mail.internet.MimePart;

/**
 * This class simulates a DocumentContent object which is empty or has no
 * content.  It implements the null object pattern.  Calling any method on
 * this class will result in just that: nothing.
 *
 */
public final class NullDocumentContent extends DocumentContent implements Cloneable {
    /**
     * Created on first use. clone returns this same object, so callers should test isNull() rather
     * than compare types.
     */
    private static NullDocumentContent instance = null;

    /**
     * Private, so getInstance(Class) cannot construct this class: getConstructor sees only public
     * constructors, and the result is a PackagerException.
     */
    private NullDocumentContent() {
    }

    /**
     * Once created, every call returns the same instance.
     */
    public static NullDocumentContent getInstance() {
        if (instance == null) {
            instance = new NullDocumentContent();
        }
        return instance;
    }

/**
     * Indicate this is a null object.
     *
     * @return  true indicating that this IS a NullDocumentContent
     */
    public boolean isNull() { return(true); }

/**
     * Return the content type for this part.
     *
     * @return The content type which is null
     */
    public String getContentType() { return(null); }

/**
     * Return the primary type for this part.
     * It is null
     * @return The primary type which is null
     */
    public String getPrimaryType() { return(null); }

/**
     * Return the sub type for this part.
     * It is null
     * @return The sub type which is null
     */
    public String getSubType() { return(null); }

/**
     * Return the digest from the RawContent.
     *
     * @return null
     */
    public byte[] getDigest() { return(null); }

    /**
     * Return the digest algorithm from the RawContent.
     *
     * @return null
     */
    public AlgorithmIdentifier getDigestAlgorithm()
    {
        return(null);
    }

/**
     * Get the content disposition
     *
     * @return The disposition set to null
     */
    public String getDisposition() { return(null); }

    /**
     * Return an ExtendedEventContent object
     *
     * @param name The name of the object.
     * @return null
     */
    public ExtendedEventContent getExtendedEventContent(String name)
    {
        // Returns null for any name, null included, where the base class throws. Callers must
        // handle a null result.
        return null;
    }


/**
     * Get the filename for this attachment set to null
     *
     * @return The file name null
     */
    public String getFileName() { return(null); }

/**
     * NullDocumentContent returns a null InputStream
     *
     * @return null InputStream
     */
    public InputStream getInputStream() { return(null); }

/**
     * NullDocumentContent returns a null String for the MimeType
     *
     * @return null String
     */
    public String getMimeType() { return(null); }

/**
     * Get the RawContent virtual data wrapper set to null
     *
     * @return The VirtualData object.
     */
    public VirtualData getVirtualData() { return(null); }

/**
     * Ignore the given byte array because this is a null document
     *
     * @param content  ignore
     */
    public void setContent(byte[] content) { }

/**
     * Ignore the given MimePart.
     *
     * @param part   MimePart object
     */
    public void setAsContent(MimePart part) { }
/**
     * Ignore the given MimeMultipartSigned.
     *
     * @param signed The source MMS object.
     */
    public void setAsContent(MimeMultipartSigned signed) { }
/**
     * Ignore the given Pkcs7MimeSignedData.
     *
     * @param p7 Pkcs7MimeSignedData object
     */
    public void setAsContent(Pkcs7MimeSignedData p7) { }

    /**
     * Ignore the given Pkcs7MimeUnsignedData object
     *
     * @param p7  ignore
     **/
    public void setAsContent(Pkcs7MimeUnsignedData p7) { }

/**
     * Ignore the given RawContent object
     *
     * @param content  ignore
     */
    public void setContent(RawContent content) { }

/**
     * You can ignore the given VirtualData instance
     *
     * @param content  ignore
     */
    public void setContent(VirtualData content) { }

/**
     * You can ignore the given <code>File</code>
     *
     * @param file the file to read content from
     */
    public void setContent(File file) { }

/**
     * Ignore the given InputStream
     *
     * @param content  The InputStream.
     */
    public void setContent(InputStream content) { }

/**
     * You can ignore the given String
     *
     * @param content  The content.
     */
    public void setContent(String content) { }

/**
     * Ignore the set of certificates
     *
     * @param chain  The certificate chain.
     */
    public void setContent(X509Certificate chain[]) { }

   /**
     * The digest algorithm is always null so the set does nothing.
     *
     * @param digestAlgorithm The algorithm.
     */
    public void setDigestAlgorithm(AlgorithmIdentifier digestAlgorithm) { }

/**
     * The content disposition is always null so the set does nothing.
     *
     * @param disposition The disposition.
     */
    public void setDisposition(String disposition) { }

/**
     * You can never set a file name.
     *
     * @param fileName the name of the file
     */
    public void setFileName(String fileName) { }

/**
     * Ignore the given header.
     *
     * @param name  The name.
     * @param value The value.
     */
    protected void setMimeHeader(String name, String value) {}

    /**
     * Ignore the attributes of the given part.
     *
     * @param part  The part.
     */
    public void setPartInfo(Part part) {}

    /**
     * Ignore the given content type parameter.
     *
     * @param name  The name.
     * @param value The value.
     */
    public void setContentTypeParameter(String name, String value) {}

/**
     * You can never set the MIME type, so this method does nothing
     *
     * @param mimeType The mime type.
     */
    public void setMimeType(String mimeType) {}

/**
     * Do nothing if this is set to canonicalized
     *
     * @param yes  Yes.
     */
    public void setIsCanonicalized(boolean yes) {}

/**
     * Evaluate this object.
     *
     * @return this.
     */
    public Object clone() { return(this); }

/**
     * This method does nothing as this object is not backed by a file or stream.
     */
    public void close() {}

/**
     * Return false because canonicalization is not to be done.
     *
     * @return false
     */
    protected boolean shouldBeCanonicalized() { return(false); }

/**
     * No need to canonicalize the content
     *
     * @return null
     */
    public String toCanonicalTextString() { return(null); }
/**
     * Override return to blank
     *
     * @return null
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP_TOSTRING_COULD_RETURN_NULL", justification = "Every other method in this class returns null, so why not this one.")
    public String toString() { return(null); }

/**
     * Blank implementation of Observable.update
     *
     * @param observable The observable that changed.
     * @param obj The object that represented the change.
     */
    public void update(Observable observable, Object obj) { }

/**
     * Blank implementation
     *
     * @param os The OutputStream.
     */
    protected void writeCanonicalTextTo(OutputStream os) {}

/**
     * Writes nothing, as there is no content.
     *
     * @param os   output stream
     */
    public void writeTo(OutputStream os) { }

    /**
     * The superclass constructor calls setContent(byte[]), which is overridden here to ignore the
     * data. Content therefore stays null and getSize returns -1. This object is separate from the
     * shared instance.
     */
    public NullDocumentContent(byte[] content) {
        super(content);
    }
}
