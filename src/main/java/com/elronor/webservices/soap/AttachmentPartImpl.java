package com.elronor.webservices.soap;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.autorec.AutoRec;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.CertificateValidationException;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.packager.mime.ContentBodyPart;
import com.elronor.packager.mime.MimeContent;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.packager.mime.content.GzipContent;
import com.elronor.packager.mime.content.XmlContent;
import com.elronor.packager.mime.pkcs7.Pkcs7MimeEnvelopedData;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStreamFreeing;
import com.elronor.webservices.soap.util.AttachmentDataHandler;
import com.elronor.webservices.soap.util.AttachmentDataSource;
import com.elronor.webservices.soap.util.MessageUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.SOAPException;

import org.apache.log4j.Logger;

/**
 * SAAJ attachment that keeps its own MIME headers and a DataHandler for the content.
 * setDataHandler always rewrites the Content-Type header from the handler, so the header follows
 * the content unless a caller changes it afterwards.
 */
public class AttachmentPartImpl extends AttachmentPart {

    static Logger logger = Logger.getLogger("com.elronor.webservices.soap.AttachmentPartImpl");

    /** MIME headers of this BodyPart */
    protected MimeHeaders mimeHeaders = new MimeHeaders();

    /** content for this BodyPart */
    protected DataHandler dataHandler;

    /** Indicates whether the content was gzipped */
    private boolean wasCompressed;

    /**
     * Default constructor
     */
    public AttachmentPartImpl() {
    }

    /**
     * Creates an instance of AttachmentPartImpl from the given BodyPart.
     * The BodyPart content is used to set the content of this
     * AttachmentPartImpl and the BodyPart MIME headers become properties
     * of this AttachmentPartImpl.
     */
    public AttachmentPartImpl(BodyPart part) throws SOAPException {
        try {
            setDataHandler(part.getDataHandler());
        } catch (Exception e) {
            throw new SOAPException("AttachmentPartImpl constructor caught Exception", e);
        }
        // Headers are copied after setDataHandler, which has already written Content-Type from the
        // handler. Reversing the order would let setDataHandler replace any Content-Type copied
        // from the part.
        MessageUtil.copyMimeHeaders(part, this);
    }

/**
 * Creates an instance of AttachmentPartImpl whose content is read
 * from the given File.
 *
 * @param content the File specifying the content for this 
 * AttachmentPartImpl object
 * @exception SOAPException if there is an error in creating the 
 * AttachmentPartImpl object
 * @see #setContent(Object, String) setContent
 */
public AttachmentPartImpl(File content) throws SOAPException {
    try {
        AttachmentDataSource ds = new AttachmentDataSource(content);
        setDataHandler(new AttachmentDataHandler(ds));
    } catch (Exception e) {
        throw new SOAPException("AttachmentPartImpl constructor caught Exception", e);
    }
}
/**
 * Creates an instance of AttachmentPartImpl whose content is the specified
 * Content Type.
 *
 * @param content the File specifying the content for this 
 * AttachmentPartImpl object
 * @param contentType the Content Type for this message
 * @exception SOAPException if there is an error in creating the 
 * AttachmentPartImpl object
 * @see #setContent(Object, String) setContent
 */
public AttachmentPartImpl(File content, String contentType) throws SOAPException {
    try {
        // The DocumentContent subclass is chosen from contentType, so the same file may be handled
        // differently under different types.
        DocumentContent dc = DocumentContent.getInstance(contentType);
        dc.setContent(content);
        setDataHandler(new AttachmentDataHandler(dc, contentType));
    } catch (Exception e) {
        throw new SOAPException("AttachmentPartImpl constructor caught Exception", e);
    }
}
/**
 * Creates an instance of AttachmentPartImpl whose content is read
 * from the given InputStream.
 *
 * @param content the InputStream specifying the content for this 
 * AttachmentPartImpl object
 * @param contentType the Content Type for this message
 * @exception SOAPException if there is an error in creating the 
 * AttachmentPartImpl object
 * @see #setContent(Object, String) setContent
 */
public AttachmentPartImpl(InputStream content, String contentType) throws SOAPException {
    try {
        DocumentContent dc = DocumentContent.getInstance(contentType);
        dc.setContent(content);
        setDataHandler(new AttachmentDataHandler(dc, contentType));
    } catch (Exception e) {
        throw new SOAPException("AttachmentPartImpl constructor caught Exception", e);
    }
}
    /**
     * Creates an instance of AttachmentPartImpl whose content is specified
     * by the given DataHandler.
     *
     * @param dataHandler the DataHandler specifying the content for this
     * AttachmentPartImpl object
     * @exception SOAPException if there is an error in creating the
     * AttachmentPartImpl object
     * @see #setDataHandler(DataHandler) setDataHandler
     */
    public AttachmentPartImpl(DataHandler dataHandler) throws SOAPException {
        try {
            setDataHandler(dataHandler);
        } catch (Exception e) {
            throw new SOAPException("AttachmentPartImpl constructor caught Exception", e);
        }
    }
    /**
     * Wraps the VirtualData in a DocumentContent chosen by contentType; any failure, including an
     * unknown type, becomes a SOAPException.
     */
    public AttachmentPartImpl(VirtualData content, String contentType) throws SOAPException {
        mimeHeaders = new MimeHeaders();
        try {
            DocumentContent dc = DocumentContent.getInstance(contentType);
            dc.setContent(content);
            setDataHandler(new AttachmentDataHandler(dc, contentType));
        } catch (Exception e) {
            throw new SOAPException("SOAPAttachmentPart caught Exception", e);
        }
    }
    /**
     * Assigns a Content-ID header to this AttachmentPartImpl object
     *
     * The Content-ID value is enclosed in angle brackets (<>).
     * This is done for you. Get and set this values without
     * the enclosing brackets.
     *
     * @param contentId the value for the header Content-ID
     * @see #getContentId getContentId
     */
    public void setContentId(String contentId) {
        // Callers pass the id without brackets; passing it already bracketed relies on MessageUtil
        // to avoid doubling them.
        super.setContentId(MessageUtil.addBracketsToContentId(contentId));
    }
    /**
     * Gets the value of the Content-Id header for this 
     * AttachmentPartImpl object
     *
     * The Content-ID value is enclosed in angle brackets (<>).
     * This is done for you. Get and set this values without
     * the enclosing brackets.
     *
     * @return a String giving the value of the MIME header named
     * "content-id"
     * @see #setContentId setContentId
     */
	public String getContentId() {
		// Inverse of setContentId, so a value set there reads back unchanged.
		return MessageUtil.removeBracketsFromContentId(super.getContentId());
	}
    /**
     * Returns the Size of this AttachmentPartImpl object in bytes or -1
     * if this size is not known.
     *  
     * @return int Size of the Attatchment
     */
    public int getSize() throws SOAPException {
        // The size comes only from the Content-Length header, never from the content. With no
        // header the result is -1.
        int length = -1;
        String[] contentLength = getMimeHeader("Content-Length");
        if (contentLength!=null && contentLength.length>0) {
            // Only the first value is used. A non-numeric value throws NumberFormatException,
            // which is unchecked, rather than SOAPException.
            length = Integer.parseInt(contentLength[0]);
        }

        return length;
    }
    /**
    * Clears out the content data.
    */
    public void clearContent() {
        // Assigns the field directly instead of calling setDataHandler, so the Content-Type header
        // keeps its old value. An empty source rather than null keeps getDataHandler from throwing
        // afterwards.
        dataHandler = new AttachmentDataHandler(new EmptyDataSource());
    }
    /**
     * Gets the content for this <CODE>AttachmentPartImpl</CODE> object as
     * a Java object. The type of the Java object will be determined by the
     * DataContentHandler object used to access the content. 
     *
     * @return the content as a Java object
     */
    public Object getContent() throws SOAPException {
        try {
            // Goes through getDataHandler so the content stream is rewound first; with no handler
            // set this throws SOAPException.
            return getDataHandler().getContent();
        }
        catch(IOException ex) {
            throw new SOAPException(ex);
        }
    }
    /**
     * Sets the content of this attachment part to that of the given Object
     * and sets the value of the Content-Type header to the given type.  The
     * type of the Object should correspond  to the value given for the 
     * Content-Type header.
     *
     * @param object The Java object that makes up the content for 
     * this attachment part
     * @param contentType  The MIME string that specifies the type of the 
     * content
     */	
    public void setContent(Object object, String contentType) {
        DataHandler dh = new AttachmentDataHandler(object, contentType);
        setDataHandler(dh);
    }

    public void setContent(MimeContent content) throws SOAPException {
    	String[] contentType = content.getMimeHeaders().getHeader("Content-Type");
        // Checked before anything is cleared, so a missing Content-Type leaves this part
        // unchanged.
        if (contentType == null || contentType.length == 0)
            throw new SOAPException("No Content-Type header present");
 
        // From here on, a failure leaves the part with empty content and no headers; nothing is
        // restored.
        clearContent();
        removeAllMimeHeaders();

        try {
            DocumentContent dc = DocumentContent.getInstance(contentType[0]);
            InputStream stream = null;

            // This is an exact match on the resolved MIME type. The stream is decompressed while
            // it is read, and the part is flagged as compressed; the flag is never set back to
            // false here.
            if (dc.getMimeType().equals("application/gzip")) {
                stream = new GZIPInputStream(content.getInputStream());
                setWasCompressed(true);
            }
            else {
                stream = content.getInputStream();
            }
            dc.setContent(new VirtualDataInputStreamFreeing(new VirtualData(stream)));
            setDataHandler(new AttachmentDataHandler(dc, contentType[0]));
            // Headers are copied after setDataHandler, so the handler's Content-Type is written
            // first.
            MessageUtil.copyMimeHeaders(content, this);
        } catch (Exception e) {
            throw new SOAPException("setContent caught Exception", e);
        }
    }

    /**
     * Gets the DataHandler object for this <CODE>AttachmentPart</CODE> 
     * object.
     *
     * @return the DataHandler object associated
     * with this <CODE>AttachmentPart</CODE>
     */	
    public DataHandler getDataHandler() throws SOAPException{
        // Content is required here; clearContent leaves an empty handler, never null.
        if (dataHandler == null) {
            throw new SOAPException("No data handler associated with this attachment");
        }
        try {
            // Rewinds the handler's stream so each caller reads from the first byte. Streams
            // without reset support are only logged and returned at their current position.
            InputStream stream = dataHandler.getInputStream();
            if (stream != null) {
                try {
                    stream.reset();
                } catch (Exception e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("InputStream " + stream.getClass().getName() + " does not support the reset() method");
                    }
                }
            }
        } catch (Exception e) {
            // Only a failure of getInputStream itself ends up here; reset failures are caught
            // above.
            throw new SOAPException("Error accessing AttachmentPart InputStream", e);
        }

        return dataHandler;
    }
    /**
     * Sets the given DataHandler object as the data handler for this 
     * <CODE>AttachmentPart</CODE> object and sets the Content-Type header
     * to the data handler's content type.  Once this method has been called,
     * calls to the method <CODE>getContent</CODE> will return the value of the
     * <CODE>Object</CODE> returned by the <CODE>DataHandler</CODE> object's 
     * <CODE>getContent</CODE> method.
     *
     * @param dataHandler the <CODE>DataHandler</CODE> object to be set

     * @see #getDataHandler() getDataHandler
     */	
    public void setDataHandler(DataHandler dataHandler) {
        // A null handler is rejected with an unchecked exception; the constructors wrap it into
        // SOAPException.
        if (dataHandler == null) {
            throw new IllegalArgumentException("Null dataHandler argument to setDataHandler");
        }
        this.dataHandler = dataHandler;
        // Replaces every existing Content-Type value with the handler's type.
        setMimeHeader("Content-Type",dataHandler.getContentType());
    }
    /**
     * Clears out all the MIME header entries from this
     * AttachmentPartImpl object.
     */
    public void removeAllMimeHeaders() {
        mimeHeaders.removeAllHeaders();
    }
    /**
     * Removes all MIME headers that match the given name.
     *
     * @param header the string name of the MIME header/s to
     * be removed
     */	
    public void removeMimeHeader(String header) {
        mimeHeaders.removeHeader(header);
    }
    /**
     * Gets all the values of the header identified by the given
     * <CODE>String</CODE>.
     *
     * @param name the name of the header for which
     * values are requested
     * @return a String array with all of the values for 
     * the specified header
     */	
    public String[] getMimeHeader(String name) {
        return mimeHeaders.getHeader(name);
    }
    /**
     * Removes all header entries with the given name and then sets
     * a header with the given name and value.
     *
     * @param name of the header to be added or used
     * @param value value of the header to be added or used
     */	
    public void setMimeHeader(String name, String value) {
        // Removing first gives replace semantics: after this call the name has exactly the one
        // given value.
        mimeHeaders.removeHeader(name);
        mimeHeaders.setHeader(name, value);
    }
    /**
     * Adds a MIME header with the specified name and value to
     * this AttachmentPartImpl object
     *
     * Note that RFC822 headers can contain only US-ASCII characters.
     *
     * @param name a String specifying the header name
     * @param value a String specifying the header value
     */
    public void addMimeHeader(String name, String value) {
        mimeHeaders.addHeader(name, value);
    }
    /**
     * Gets all the MIME header entries.
     *
     * @return an Iterator object over the MIME headers  
     * contained in this object
     */	
    public Iterator getAllMimeHeaders() {
        return mimeHeaders.getAllHeaders();
    }
    /**
     * Gets all MIME headers that match a name in the given array.
     *
     * @param names an array of String objects with the names for which to search
     * @return an iterator over the MIME headers whose header name 
     * matches one of names in the given list 
     *
     * @see #getNonMatchingMimeHeaders(String[]) getNonMatchingMimeHeaders
     */	
    public Iterator getMatchingMimeHeaders(String[] names) {
        return mimeHeaders.getMatchingHeaders(names);
    }

    /**
     * Only the header names in the argument are used; their values are ignored, unlike
     * hasAllHeaders. An empty argument gives an empty name array.
     */
    public Iterator getMatchingMimeHeaders(javax.xml.soap.MimeHeaders headers) {
        ArrayList<String> list = new ArrayList<String>();
        Iterator it = headers.getAllHeaders();
        while (it.hasNext()) {
            list.add(((MimeHeader)it.next()).getName());
        }
        return mimeHeaders.getMatchingHeaders(list.toArray(new String[list.size()]));
    }
    /**
     * Gets all of the headers except those with a name listed in the given args.
     *
     * @param names an array of String objects with the names for which to search
     * @return ListIterator over MIME headers
     *   whose header name 
     * does not match one of names in the given list 
     *
     * @see #getMatchingMimeHeaders(String[]) getMatchingMimeHeaders
     */	
	public Iterator getNonMatchingMimeHeaders(String[] names) {
        return mimeHeaders.getNonMatchingHeaders(names);
	}

    public boolean wasCompressed() {
        return wasCompressed;
    }
    public void setWasCompressed(boolean wasCompressed) {
        this.wasCompressed = wasCompressed;
    }

    /**
     * Returns the <code>DataHandler</code> for the given <code>BodyPart</code>.
     * <p>
     * If the <code>Content-Type</code> of the <code>DataHandler</code>
     * is <code>application/gzip</code> then a new Content-Type is discerened 
     * and a new <code>DataHandler</code> is created for the new content type. 
     * <p>
     * <b>NOTE: </b> The Content-Type of this attachment is set to the
     * discerned type and it is marked as compressed.
     * 
     * @param part the <code>BodyPart</code> whose <code>DataHandler</code> is used
     * @return <code>DataHandler</code>
     * @throws SOAPException If an error occurs creating the <code>DataHandler</code>
     */
    public DataHandler getOriginalTypeDataHandler(BodyPart part) throws MessagingException, SOAPException, IOException {
		return getOriginalTypeDataHandler(part.getDataHandler());
    }
    /**
     * Side effect: for gzip content this part's Content-Type is set to the detected type and the
     * part is flagged compressed, even though the new handler is only returned and not installed.
     */
    public DataHandler getOriginalTypeDataHandler(DataHandler handler) throws SOAPException {
        try {
        	if (handler == null) {
        		// Thrown inside the try, so the caller gets this SOAPException wrapped in another
        		// one.
        		throw new SOAPException("No data handler associated with this attachment");
        	}
        	String contentType = handler.getContentType();
        	// This is an exact string match, so a type with parameters such as "application/gzip;
        	// name=a.gz" is returned unchanged. The handler's content must be a GzipContent;
        	// otherwise the ClassCastException is wrapped.
        	if (!StringUtil.isNullEmptyOrBlank(contentType) && contentType.equals("application/gzip")) {
            	GzipContent content = (GzipContent)handler.getContent();
            	VirtualData data = new VirtualData(new GZIPInputStream(content.getInputStream()));

                AutoRec autoRec = new AutoRec();
                // Type detection reads from the decompressed data.
                String mimeType = autoRec.determineMimeType(data);
                setContentType(mimeType);
            	DocumentContent dc = DocumentContent.getInstance(mimeType);

                // Rewinds to 0 after detection, so the new content starts at the first
                // decompressed byte.
                data.setReadPosMarker(0L);
                dc.setContent(data);
                // Keeps the disposition, file name and headers of the gzip content on the
                // decompressed content.
                copyDocumentContentMetadata(dc, content);
                setWasCompressed(true);
                return new AttachmentDataHandler(dc, mimeType);
            }
            else {
                return handler;
            }
        } catch (Exception e) {
            throw new SOAPException("Error encountered getting original content-type DataHandler", e);
        }
    }

    public void setDataHandler(DataSource source) throws SOAPException {
    	try {
            DataHandler dh = new AttachmentDataHandler(source);
            setDataHandler(dh);
        } catch (Exception e) {
            throw new SOAPException("Error encountered getting original content-type DataHandler", e);
        }
    }

    /**
     * Copies DocumentContent metadata information from the source 
     * to the destination.  This includes the disposition and filename
     * as well as headers.
     *
     * @param destination The <code>DocumentContent<code> object to copy the metadata to.
     * @param source The <code>DocumentContent<code> object to copy the metadata from.
     */
    protected void copyDocumentContentMetadata(DocumentContent destination, DocumentContent source) {
        // Copy the attributes
        destination.setDisposition(source.getDisposition());
        destination.setFileName(source.getFileName());
        InternetHeaders headers = destination.getMimeHeaders();
        InternetHeaders sourceHeaders = source.getMimeHeaders();
        // Copy the header information
        for (Enumeration e = sourceHeaders.getAllHeaders(); e.hasMoreElements(); ) {
            Header h = (Header)e.nextElement();
            headers.setHeader(h.getName(), h.getValue()); 
        }
    }

    /* Returns true if this part has a matching value (ignoring case)
     * for every header entry in the given headers.
     */
    protected boolean hasAllHeaders(javax.xml.soap.MimeHeaders headers) {
        // Each given header must match at least one value of that name here, ignoring case. Header
        // names are looked up as MimeHeaders resolves them. An empty argument returns true.
        for (Iterator i = headers.getAllHeaders(); i.hasNext(); ) {
            MimeHeader hdr = (MimeHeader)i.next();
            String[] values = mimeHeaders.getHeader(hdr.getName());
            boolean found = false;
            if (values != null) {
                for (int j=0; j < values.length; ++j) {
                    if (hdr.getValue().equalsIgnoreCase(values[j])) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a <code>MimeBodyPart</code> object containing all this attachment
     * information.<P>
     * The headers are copied; the data handler is shared with the
     * returned <code>MimeBodyPart</code>.
     * 
     * @throws SOAPException If this part's content could not be accessed or represented
     *         in a <code>MimeBodyPart</code>
     */

    public MimeBodyPart getMimePart() throws SOAPException {
        try{
            // Called for its null check and stream rewind. The headers are copied, but the
            // returned part shares this handler.
            getDataHandler();
            return new ContentBodyPart(MessageUtil.copyMimeHeaders(mimeHeaders), dataHandler);
        }
        catch(Exception e){
            throw new SOAPException("Unable to get MimePart for attachment", e);
        }
    }

    /**
     * Returns a <code>MimeBodyPart</code> object containing all this attachment
     * information.<P>
     * The attachment is encrypted based on the specified parameters prior to 
     * being returned.
     * 
     * @param pse The PSE used for the encryption
     * @param encryptionAlgorithm The encryption algorithm to use in the encryption
     * @param encryptionKeyLength The encryption key length to use in the encryption
     * @param recipientCertificateId The CertificateId for the recipient.
     * @param wasSigned Whether the content was signed
     * @throws SOAPException If this part's content could not be accessed or represented
     *         in a <code>MimeBodyPart</code>
     */
    public MimeBodyPart getMimePart(PSE pse, AlgorithmIdentifier encryptionAlgorithm,
    								int encryptionKeyLength, CertificateId recipientCertificateId,
                                    boolean wasSigned)
    									throws SOAPException {
        ContentBodyPart bodyPart = null;
        try {
            // Content that is not a DocumentContent is rejected. getDocumentContent also writes
            // this part's headers into the content before it is encrypted.
            DocumentContent docContent = this.getDocumentContent(this.getContent());
            MimeContent encContent = encryptContent(docContent, pse, encryptionAlgorithm,
                                                  		encryptionKeyLength, recipientCertificateId,
                                                        wasSigned);
            bodyPart = new ContentBodyPart();
            // The envelope becomes the body part's content first; the part headers are then copied
            // without encoding headers.
            encContent.setAsContent(bodyPart);
            MessageUtil.copyMimeHeadersNoEncoding(this, bodyPart);
            return bodyPart;
        } catch (Exception e) {
            throw new SOAPException("Unable to get MimePart for attachment", e);
        }
    }

    protected Object getContentFromPart(Part part) throws IOException, MessagingException {
        Object content = part.getContent();
        if (content instanceof MimeContent) {
            ((MimeContent)content).setPartInfo(part);
        }
        return content;
    }

    protected MimeContent getMimeContent(Object content) throws SOAPMessageException {
        if (!(content instanceof MimeContent)) {
            String error = "Can't package " + content.getClass().getName() +
                           "; it is not a MimeContent";
            logger.error(error);
            throw new SOAPMessageException(error);
        }
        return (MimeContent)content;
    }

    protected DocumentContent getDocumentContent(Object content) throws SOAPMessageException {
        if (!(content instanceof DocumentContent)) {
            String error = "Can't package " + content.getClass().getName() +
                           "; it is not a DocumentContent";
            logger.error(error);
            throw new SOAPMessageException(error);
        }
        // Pushes this part's headers into the content, overwriting values of the same name.
        setContentInfo((MimeContent)content, mimeHeaders);
        return (DocumentContent)content;
    }

    public static void setContentInfo(MimeContent content, MimeHeaders mimeHeaders) {
        InternetHeaders headers = content.getMimeHeaders();
        // setHeader replaces, so for a name with several values only the last one remains on the
        // content.
        for (Iterator it=mimeHeaders.getAllHeaders(); it.hasNext(); ) {
            MimeHeader h = (MimeHeader)it.next();
            headers.setHeader(h.getName(), h.getValue());
        }
    }

    protected MimeContent encryptContent(MimeContent content, PSE pse,
	                                     AlgorithmIdentifier encryptionAlgorithm,
                                         int encryptionKeyLength, CertificateId recipientCertificateId,
                                         boolean wasSigned)
                                         		throws CertificateManagementException,
                                                       CertificateValidationException,
                                                       IOException,
                                                       MessagingException {
        logger.debug("Encrypting content: " + content.getClass().getName());
        // Only signed XmlContent is marked canonicalized; other content passes through unchanged.
        if (content instanceof XmlContent && wasSigned) {
            ((XmlContent)content).setIsCanonicalized(true);
        }
        Pkcs7MimeEnvelopedData encrypted = new Pkcs7MimeEnvelopedData();
        // Without a Content-Transfer-Encoding on the content, the envelope uses "binary".
        String encoding = content.getMimeHeaders().getHeader("Content-Transfer-Encoding", "binary");
        encrypted.setContentTransferEncoding(encoding);
        encrypted.setContentEncryptionAlgorithm(encryptionAlgorithm, encryptionKeyLength);

        encrypted.setPSE(pse);
        // A clone gives the envelope its own identifier instead of sharing the static constant.
        AlgorithmIdentifier keyEncryptionAlgorithm = (AlgorithmIdentifier)AlgorithmIdentifier.rsaEncryption.clone();
        // Recipient cert
        encrypted.addRecipient(recipientCertificateId, keyEncryptionAlgorithm);

        // preferred encryption cert of the PSE policy
        CertificateId prefCert = pse.getPolicy().getPreferredEncryptionCertificateId();
        // When the PSE policy names a preferred encryption certificate, the data is also encrypted
        // for it, using the same key algorithm.
        if (prefCert != null) {
            encrypted.addRecipient(prefCert, keyEncryptionAlgorithm);
        }

        // The returned object is the envelope, not the original content.
        content.setAsContent(encrypted);
        logger.debug("Encrypted content: " + content.getClass().getName());
        return encrypted;
    }

    /**
     * Not supported; always returns null.
     *
     * @return null
     */
     public InputStream getBase64Content() throws SOAPException {
        return null;
     }

    /**
     * Not supported; always returns null.
     *
     * @return null
     */
    public InputStream getRawContent() throws SOAPException {
        return null;
    }

    /**
     * Not supported; always returns an empty array.
     *
     * @return an empty byte[] array
     */
    public byte[] getRawContentBytes() throws SOAPException {
        return new byte[0];
    }


    /**
     * Not supported; does nothing.
     *
     * @param content ignored
     * @param contentType ignored
     */
    public void setBase64Content(InputStream content, String contentType) throws SOAPException  {

    }


    /**
     * Not supported; does nothing.
     *
     * @param content ignored
     * @param contentType ignored
     */
    public void setRawContent(InputStream content, String contentType) throws SOAPException  {
    }


    /**
     * Not supported; does nothing.
     *
     * @param content ignored
     * @param offset ignored
     * @param len ignored
     * @param contentType ignored
     */
    public void setRawContentBytes(byte[] content, int offset, int len, String contentType)
            throws SOAPException  {
    }

    /**
     * Backing source for clearContent. One ByteArrayInputStream is shared per instance and
     * supports reset, so getDataHandler can always rewind it. Content type and name are null, and
     * writing is unsupported.
     */
    protected class EmptyDataSource implements DataSource {

        private InputStream emptyStream = new ByteArrayInputStream(new byte[0]);

        public InputStream getInputStream() throws IOException {
            return emptyStream;
        }

        public OutputStream getOutputStream() throws IOException {
            throw new UnsupportedOperationException();
        }

        public String getContentType() {
            return null;
        }

        public String getName() {
            return null;
        }
    }

}
