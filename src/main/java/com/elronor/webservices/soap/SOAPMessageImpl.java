package com.elronor.webservices.soap;

import com.dalrolia.util.StringUtil;
import com.elronor.packager.mime.MimeContent;
import com.elronor.packager.mime.MimeMultipartRelated;
import com.elronor.packager.mime.StreamingMimeMessage;
import com.elronor.packager.mime.StreamingMimeMultipart;
import com.elronor.packager.mime.content.TextXmlContent;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.webservices.soap.document.SOAPDocumentImpl;
import com.elronor.webservices.soap.util.MessageUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Implementation for SOAPMessage objects
 */
public abstract class SOAPMessageImpl extends SOAPMessage {

    static Logger logger = Logger.getLogger(SOAPMessageImpl.class.getName());
    
    /**
     * List of headers that should not be included as mime heades
     * when using HTTP as the trading partner transport.
     */
    protected final static String[] ignoreHeadersHttp = new String[] {
        "Message-ID",
        "Mime-Version",
        "Recipient-Address",
        "From",
        "Subject",
        "Content-Transfer-Encoding"};
    
    /**
     * When using SMTP, ignore the RFC822 (et.al.) headers too
     */
    protected final static String[] ignoreHeadersSmtp = new String[] {
        "Message-ID",
        "Subject"};
        
    /**
     * getIgnoreHeaders returns this list by default, and writeTo leaves these headers out.
     * Subclasses can override getIgnoreHeaders to pick a transport-specific list.
     */
    protected final static String[] ignoreHeadersAllTransports = new String[] { "Message-ID", "Subject" };
             
    /**
     * MIME headers for this object
     */
    protected MimeHeaders headers = new MimeHeaders();
    
    /**
     * MessageAttachment content part that defines the message
     */
    protected SOAPPartImpl soapPart;
    
    /**
     * AttachmentPart objects attached to this object, keyed by content id
     */
    protected Map<String, AttachmentPart> attachments = new LinkedHashMap<>();

    /**
     * Tracks whether any parsed attachment was compressed
     */
    protected boolean wasCompressed;
    
    /**
     * Status of object since last save
     */
    protected boolean dirty;

    // Constants for whether the message is SOAP or a multi-part 
    // information header-body part
    protected static final int MIME_TEXT_XML = 1;
    /**
     * verify only ever returns this value or MIME_TEXT_XML.
     */
    protected static final int MIME_MULTIPART = 2;
    protected static final int SOAP1_1_MSG = 3;
    protected static final int SOAP1_2_MSG = 4;

    // the Axis SOAPConstants is used to differentiate between SOAP 1.1 and 1.2 messages
    protected org.apache.axis.soap.SOAPConstants soapConstants;

    /**
     * The copy constructor carries this context over by reference.
     */
    private SOAPMessageContext msgContext;

    /**
     * protected no-arg constructor
     */
    protected SOAPMessageImpl() {
    }
    
    /**
     * a protected constructor for creating a SOAPMessageImpl from an inputstream
     * holding a complete MIME message.
     */
    protected SOAPMessageImpl(InputStream stream) throws SOAPException {
       // The stream must start with MIME headers, since the headers are parsed from it as well.
       parseMimeMessage(stream);
    }

    /**
     * Null headers mean the stream holds a whole MIME message. Otherwise the headers were read
     * elsewhere (for example from HTTP), and the stream holds only the body.
     */
    protected SOAPMessageImpl(MimeHeaders headers, InputStream stream) throws SOAPException {
       if (headers == null) {
          parseMimeMessage(stream);
       } else {
         // This assignment must come first, because getContentType reads from this.headers.
         this.headers = headers;
         String ct = getContentType();
         if (ct == null) {
            throw new SOAPException("Content-Type header is missing");
         }
         try {
            ContentType contentType = new ContentType(ct);

            // verify throws for anything other than text/xml, application/soap+xml, or
            // multipart/related with an XML type.
            int msgType = verify(contentType);
            if(msgType == MIME_TEXT_XML) {
               // A single-part body goes straight into the SOAP part, and no attachments are
               // created.
               getSOAPPart().setContent(new StreamSource(stream));
            } else {
               // Create the DataSource and pass it to convert
               DataSource ds = createDataSource(stream, ct);
               // The DataSource carries the full Content-Type value so the multipart parser can
               // find the boundary parameter.
               parseMimeMultipart(ds);
            }
         } catch (SOAPException e) {
            // throw same exception
            throw e;
         } catch (Exception e) {
            // Any other failure, such as a malformed Content-Type, is wrapped here; SOAPExceptions
            // from above propagate unchanged. The message is marked dirty only after parsing
            // succeeds.
            throw new SOAPException("Error parsing message", e);
         }
         setDirty(true);
       }
    }
    
    /**
     * Generate a SOAPMessage from an existing SOAPMessage, provided it
     * is an instance of SOAPMessageImpl.  If it is not then it will still
     * not be a valid message.
     */
    protected SOAPMessageImpl(SOAPMessage message) {
        // If the source is any other SOAPMessage, the new message keeps its defaults: empty
        // headers, a null SOAP part and no attachments.
        if (message instanceof SOAPMessageImpl) {
            SOAPMessageImpl src = (SOAPMessageImpl) message;
            // Fields are shared, not copied: both messages see the same headers, SOAP part and
            // attachment map, so a change through one shows in the other. wasCompressed keeps its
            // default of false.
            headers = src.headers;
            soapPart = src.soapPart;
            attachments = src.attachments;
            dirty = src.dirty;
            soapConstants = src.soapConstants;
            this.msgContext = src.msgContext;
        }
    }

    public SOAPMessageContext getMessageContext() {
        return msgContext;
    }

    public void setMessageContext(SOAPMessageContext msgContext) {
        this.msgContext = msgContext;
    }

    public org.apache.axis.soap.SOAPConstants getSOAPConstants() {
        return soapConstants;
    }

    /**
     * converts streams to a DataSource
     */
    private DataSource createDataSource(final InputStream stream, final String contentType) {

       // Every call returns the same stream, so the data can be consumed only once. There is no
       // output stream, and the name is empty.
       return new DataSource() {
           public InputStream getInputStream() {
              return stream;
           }

           public OutputStream getOutputStream() {
              return null;
           }

           public String getContentType() {
              return contentType;
           }

           public String getName() {
              return "";
           }
       };

    }

    /**
     * Creates a SOAPMessageImpl from a mimemessage
     * 
     * @param message mime message to convert into a SOAPMessageImpl
     */
    public SOAPMessageImpl(MimeMessage message) throws SOAPException {
        parseMimeMessage(message);
     }

    /**
     * Initialize the XML declaration to the serialized XML content.
     * This gets initialized after the message has been modifed to get
     * the most accurate result.
     */
    protected void initXMLDeclaration() throws SOAPException {
        // The value comes from JVM system properties (see getProperty). A blank or unset value
        // leaves the envelope's current setting unchanged.
        String write = (String)getProperty(SOAPMessage.WRITE_XML_DECLARATION);
        if (!StringUtil.isNullEmptyOrBlank(write)) {
            if (MessageUtil.parseBoolean(write)) {
                ((SOAPEnvelopeImpl)getSOAPPart().getEnvelope()).setOmitXmlDecl(false);
            } else {
                ((SOAPEnvelopeImpl)getSOAPPart().getEnvelope()).setOmitXmlDecl(true);
            }
        }
    }

    /**
     * Initialize the encoding.
     */
    protected String initCharset() throws SOAPException {
        // When the property is unset, "utf-8" is returned and the envelope is not touched.
        String charset = (String)getProperty(SOAPMessage.CHARACTER_SET_ENCODING);
        if (!StringUtil.isNullEmptyOrBlank(charset)) {
            ((SOAPEnvelopeImpl)getSOAPPart().getEnvelope()).setCharsetEncoding(charset);
            return charset;
        } else {
            return "utf-8";
        }
    }

    /**
     * get the value of the property
     */
    public Object getProperty(String property) throws SOAPException {
        // Properties are JVM-wide system properties, so a value set on one message applies to
        // every message in the process. A blank name yields null.
        if (StringUtil.isNullEmptyOrBlank(property)) {
            return null;
        }
        return System.getProperty(property);
    }

    public void setProperty(String property, Object value) throws SOAPException {
        // A value that is not a String, including null, is rejected before the name is checked. A
        // blank name is then ignored without error.
        if (!(value instanceof String)) {
            throw new IllegalArgumentException(
                        "Only String property values are supported");
        }

        if (!StringUtil.isNullEmptyOrBlank(property)) {
            System.setProperty(property, (String)value);
        }
    }

    protected void parseMimeMessage(InputStream message) throws SOAPException {
        try {
            parseMimeMessage(new StreamingMimeMessage(message));
        } catch (MessagingException me) {
                throw new SOAPException("parseMimeMessage constructor caught Exception", me);
        }
        
    }
    protected void parseMimeMessage(MimeMessage message) throws SOAPException {

        try {
            // Any headers held earlier are replaced by those of the parsed message.
            headers = MessageUtil.copyMimeHeaders(message);
            Object rootPart = message.getContent();
            if (rootPart == null) {
                throw new SOAPException("Inbound SOAP message is not a valid MIME message");
            }
            // Only multipart/related and text/xml root content are accepted; anything else is
            // rejected.
            if (rootPart instanceof MimeMultipartRelated) {
                // create appropriate SOAP message class
                parseMimeMultipartRelated((MimeMultipartRelated) rootPart);
            } else if (rootPart instanceof TextXmlContent) {
                getSOAPPart().setContent(new StreamSource(((TextXmlContent)rootPart).getInputStream()));
            } else {
                throw new SOAPException("Invalid SOAP Content-Type: " + message.getContentType() );
            }
        } catch (Exception e) {
            // Every failure, including the SOAPExceptions thrown just above, is logged and
            // rewrapped. Callers therefore always see "Unable to internalize message", with the
            // original as cause.
            logger.error("Message constructor caught Exception", e);
            throw new SOAPException("Unable to internalize message", e);
        }
        setDirty(true);
    }
    
    protected void parseMimeMultipart(DataSource dataSource) throws SOAPException, MessagingException, IOException {
       StreamingMimeMultipart smp = new StreamingMimeMultipart(dataSource);

       // Body part 0 is always taken as the SOAP envelope. Parts 1 onward become attachments, in
       // order.
       MimeBodyPart mbp = (MimeBodyPart)smp.getBodyPart(0);
       // Parse the SOAP first
       getSOAPPart().setContent(new StreamSource(mbp.getInputStream()));

       for(int i = 1; i < smp.getCount(); i++) {
          mbp = (MimeBodyPart)smp.getBodyPart(i);
          AttachmentPartImpl ap = new AttachmentPartImpl();

          // Set the data (parse) as the last thing
          DataHandler dh = mbp.getDataHandler();
          ap.setDataHandler(dh);

          // Headers
          MessageUtil.copyMimeHeaders((BodyPart)mbp, (AttachmentPart)ap);
          // The headers, including Content-ID, must be copied before this call, because the
          // content id is the map key.
          addAttachmentPart(ap);
       }
    }

    protected MimeContent getMimeContent(Object content) 
    	throws SOAPMessageException {
        if (content instanceof MimeContent) {
            return (MimeContent) content;
        } else {
            String error = "Can't unpackage " + content.getClass().getName()
                    + "; it is not a MimeContent";
            logger.error(error);
            throw new SOAPMessageException(error);
        }
    }

    protected void parseMimeMultipartRelated(MimeContent content)
        throws SOAPException {
        if (!(content instanceof MimeMultipartRelated)) {
            throw new SOAPException("content not instance of required MimeMultipartRelated");
        }
        parseMimeMultipartRelated((MimeMultipartRelated) content);
    }
    
    protected void parseMimeMultipartRelated(MimeMultipartRelated content)
        throws SOAPException {
        try {
            // separate the root part from attachment Parts and get root inpustream
            BodyPart bp = content.getBodyPart(0);
            InputStream sp = bp.getInputStream();
            getSOAPPart().setContent(new StreamSource(sp));
            
            // set up remaining parts as attachments
            for (int i = 1; i < content.getCount(); i++) {
                bp = content.getBodyPart(i);
                AttachmentPartImpl ap = new AttachmentPartImpl(bp);
                addParsedAttachmentPart(ap);
                // This flag accumulates: once one attachment was compressed, it stays true for the
                // message.
                wasCompressed = wasCompressed || ap.wasCompressed();
            }
        } catch (Exception e) {
            // Any failure, including a SOAPException, is wrapped with this message.
            throw new SOAPException("parseMimeMultipartRelated caught Exception", e);
        }
    }
    
    protected int verify(ContentType contentType)
        throws SOAPException {

        String primary = contentType.getPrimaryType();
        String sub = contentType.getSubType();

        // To support SOAP, we must support Multipart Related
        if (!primary.equalsIgnoreCase("multipart")) {
           // && binds tighter than ||, so this accepts either text/xml or application/soap+xml.
           if(primary.equalsIgnoreCase("text") && sub.equalsIgnoreCase("xml") ||
              primary.equalsIgnoreCase("application") && sub.equalsIgnoreCase("soap+xml")) {
                return MIME_TEXT_XML;
           } else {
                throw new SOAPException("Invalid Content-Type:" + primary + "/" +sub);
           }
        } else {
            // Check if it's a sub-type of "related", needed for SOAP
            if (sub.equalsIgnoreCase("related")) {
                // Check the "type" and verify if it's "text/xml" or soap+xml
                String type = contentType.getParameter("type").toLowerCase();
                // The type parameter is lower-cased and matched by prefix, so case differences are
                // accepted. A multipart subtype other than related is rejected below.
                if (type.startsWith("text/xml") || type.startsWith("application/soap+xml")) {
                    return MIME_MULTIPART;
                } else{
                  throw new SOAPException("Content-Type needs to be Multipart/Related and with \"type=text/xml\" or \"type=application/soap+xml\"");
                }
            } else{
                throw new SOAPException("Invalid Content-Type: " + primary + "/" +sub);

            }
        }
    }
    
    /**
     * @see javax.xml.soap.SOAPMessage#getMimeHeaders()
     */
    public MimeHeaders getMimeHeaders() {
        return headers;
    }

    public final String getContentType() {
        // Only the first Content-Type value is used. The result is null when the header is absent.
        String[] values = headers.getHeader("Content-Type");
        if(values != null)
            return values[0];
        return null;
    }

    private ContentType getMIMEContentType() {
        ContentType ct = null;
        try {
            // A missing or unparseable header yields null. The failure is logged at debug level
            // with an empty message.
            ct = new ContentType(getContentType());
        } catch (Exception e) {
           if (logger.isDebugEnabled()) logger.debug("");
        }
        return ct;
    }

    /**
     * Gets the Content-Type action header.
     *
     * @return the action or null if not found or valid
     */
    public String getAction() {
        ContentType ct = getMIMEContentType();
        return ct == null ? null : ct.getParameter("action");
    }

    /**
     * Sets the Content-Type action header.
     *
     * @param action
     */
    public void setAction(String action) {
        ContentType ct = getMIMEContentType();
        ct.setParameter("action", action);
        // All existing Content-Type values are replaced by a single one re-serialized from the
        // parsed value.
        headers.setHeader("Content-Type", ct.toString());
        setDirty(true);
    }

    /**
     * Gets the Content-Type type header.
     *
     * @return the base type or null if not found
     */
    public String getBaseType() {
        ContentType ct = getMIMEContentType();
        return ct == null ? null : ct.getBaseType();
    }

    /**
     * Sets the Content-Type type header.
     *
     * @param type
     */
    public void setBaseType(String type) {
        ContentType ct = getMIMEContentType();
        // This sets the "type" parameter, the one verify checks on multipart/related messages.
        ct.setParameter("type", type);
        headers.setHeader("Content-Type", ct.toString());
        setDirty(true);
    }

    /**
     * Gets the Content-Type charset header.
     *
     * @return the charset or null if not found
     */
    public String getCharset() {
        ContentType ct = getMIMEContentType();
        return ct == null ? null : ct.getParameter("charset");
    }

    /**
     * Sets the Content-Type charset header.
     *
     * @param charset
     */
    public void setCharset(String charset) {
        ContentType ct = getMIMEContentType();
        ct.setParameter("charset", charset);
        headers.setHeader("Content-Type", ct.toString());
        setDirty(true);
    }


    /**
     * Get the SOAPBody object associated with this message
     */
    public SOAPBody getSOAPBody()
        throws SOAPException {
        return getSOAPPart().getEnvelope().getBody();
    }

    /**
     * Get the SOAPHeader object associated with this message
     */
    public SOAPHeader getSOAPHeader()
        throws SOAPException {
        return getSOAPPart().getEnvelope().getHeader();
    }

    /**
     * Check whether updates need to be updated to complete object
     */
    public synchronized boolean saveRequired() {
        // Reads and writes of the flag are synchronized on the message. saveChanges clears it, and
        // every mutator in this class sets it.
        return dirty;
    }

    /**
     * Set whether updates have been made to the object since saving.
     */
    public synchronized void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    
    /**
     * Gets a description of this message.
     *
     * @return a String describing the contents of this SOAPMessage. If
     * no description has been set, null is returned.
     */
    public String getContentDescription() {
        String[] values = headers.getHeader("Content-Description");
        if (values != null && values.length > 0) {
            return values[0];
        }
        return null;
    }

    /**
     * Sets the description of this message.
     *
     * @param description the description of this SOAPMessage
     */
    public void setContentDescription(String description) {
        headers.setHeader("Content-Description", description);
        setDirty(true);
    }

    /**
     * @return this object's SOAPPart.  The SOAPPart provides access to the XML
     *         SOAPContent within the message.
     */
    public abstract SOAPPart getSOAPPart();

    public SOAPElement createElement(Name name) throws SOAPException {
          // The element is created against this message's own SOAP document, so it can be inserted
          // into this envelope.
          final Document tempDoc = ((SOAPPartImpl)getSOAPPart()).getContentAsDocument();
          return SOAPElementFactory.createElement((SOAPDocumentImpl)tempDoc, name);
    }


    /**
     * Remove all attachments.
     */
    public void removeAllAttachments() {
        if (attachments != null) {
            attachments.clear();
            setDirty(true);
        }
    }
    public void removeAttachments(MimeHeaders headers) {
    }
    /**
     * @return the number of attachments
     */
    public int countAttachments() {
        int size = 0;
        if (attachments != null) {
            size = attachments.size();
        }
        return size;
    }

    public void addAttachmentPart(AttachmentPart attachment) {
       this.addParsedAttachmentPart(attachment);
    }

    public void addParsedAttachmentPart(AttachmentPart attachment) {
        if (attachments == null) {
            attachments = new LinkedHashMap<>();
        }
        // Keys have angle brackets stripped, so "<a>" and "a" are the same key. A repeated id
        // replaces the earlier attachment, which keeps its original position in the LinkedHashMap.
        attachments.put(
            MessageUtil.removeBracketsFromContentId(attachment.getContentId()),
                            attachment);
        setDirty(true);
    }

    public Iterator<AttachmentPart> getAttachments() {
        if ((attachments == null) || (attachments.size() == 0)) {
            return Collections.<AttachmentPart>emptyList().iterator();
        }
        return attachments.values().iterator();
    }
    /**
     * A very specific iterator (ie. not generically useful) for getting
     * attachments matching a particular set of headers.
     */
    private class MatchingAttachmentIterator implements Iterator {

        private Iterator iterator;
        private MimeHeaders headers;
        private Object nextAttachment;

        public MatchingAttachmentIterator(MimeHeaders headers) {
            this.headers = headers;
            // This walks the live attachment map, so remove() deletes from the message itself.
            this.iterator = attachments.values().iterator();
        }
        
        /**
         * @see java.util.Iterator#hasNext()
         */
        public boolean hasNext() {
            // hasNext looks ahead and caches the next match, so calling it repeatedly does not
            // skip attachments.
            if (nextAttachment == null) {
                nextAttachment = nextMatch();
            }
            return nextAttachment != null;
        }

        /**
         * @see java.util.Iterator#next()
         */
        public Object next() {
            if (nextAttachment != null) {
                Object ret = nextAttachment;
                nextAttachment = null;
                return ret;
            } else if (hasNext()) {
                return next();
            } else {
                return null;
            }
        }

        Object nextMatch() {
            while (iterator.hasNext()) {
                // Every stored attachment must be an AttachmentPartImpl, or this cast throws
                // ClassCastException.
                AttachmentPartImpl ap = (AttachmentPartImpl)iterator.next();
                if (ap.hasAllHeaders(headers)) {
                    return ap;
                }
            }
            return null;
        }
        
        public void remove() {
            iterator.remove();
        }
    }
    
    /**
     * Return a list of Attachments matching the MimeHeaders.
     *
     * @return Iterator over AttachmentPart objects.
     */
    public Iterator getAttachments(MimeHeaders headers) {
        if (attachments == null) {
            return MessageUtil.getEmptyIterator();
        } else
            return new MatchingAttachmentIterator(headers);
   }

    /**
     * @param contentId content id to match
     * @return AttachmentPart matching the indicated content id
     */
    public AttachmentPart getAttachmentPart(String contentId) {
        // The same bracket stripping as on insert is applied, so "<id>" and "id" find the same
        // part.
        return attachments.get(
            MessageUtil.removeBracketsFromContentId(contentId));
    }
    
    /**
     * Create an empty AttachmentPart object.
     */
    public AttachmentPart createAttachmentPart() {
        return new AttachmentPartImpl();
    }

    /**
     * Creates an AttachmentPart object and populates it with the given content.
     * Streamed and virtual data content is handled here; anything else is passed
     * to the standard implementation.
     *
     * @param content - an object containing the content for the AttachmentPart
     * @param contentType - the Multipurpose Internet Mail Extension (MIME) type 
     * of the content
     * @return an AttachmentPart object that contains data from the given content
     */
    public AttachmentPart createAttachmentPart(Object content,String contentType) {
       // A VirtualDataInputStream is routed to the streaming overload and VirtualData to its own
       // overload. Any other content goes to the default SOAPMessage implementation.
       if(content instanceof VirtualDataInputStream)
          return createAttachmentPart((InputStream)content, contentType);
       else if(content instanceof VirtualData)
          return createAttachmentPart((VirtualData)content, contentType);
       else
          return super.createAttachmentPart(content, contentType);
    }

    /**
     * Creates an AttachmentPart object and populates it using the given InputStream
     * object.
     *
     * @param content - an object containing the message content, must be streamed
     * @param contentType - the Multipurpose Internet Mail Extension (MIME) type of the
     *                    content
     * @return an AttachmentPart object that contains data from the given
     *         InputStream object
     */
    public AttachmentPart createAttachmentPart(InputStream content,
                                               String contentType) {
       try {
           return new AttachmentPartImpl(content, contentType);
       } catch (Exception e) {
           // Checked failures are rethrown unchecked, with the cause attached, because this
           // signature cannot declare them.
           IllegalArgumentException ex = new IllegalArgumentException("createAttachmentPart caught Exception");
           ex.initCause(e);
           throw ex;
       }
    }

    public AttachmentPart createAttachmentPart(VirtualData content,
                                               String contentType) {
       try {
           return new AttachmentPartImpl(content, contentType);
       } catch (Exception e) {
           IllegalArgumentException ex = new IllegalArgumentException("createAttachmentPart caught Exception");
           ex.initCause(e);
           throw ex;
       }
    }


    /**
     * @param dataHandler javax.activation.DataHandler object
     * @return AttachmentPart, streamed from a DataHandler
     */
    public AttachmentPart createAttachmentPart(DataHandler dataHandler) {
        try {
            return new AttachmentPartImpl(dataHandler);
        } catch (Exception e) {
            IllegalArgumentException ex = new IllegalArgumentException("createAttachmentPart caught Exception");
            ex.initCause(e);
            throw ex;
        }
    }

    public AttachmentPart createAttachmentPart(File file) {
       try {
          return new AttachmentPartImpl(file);
       } catch (Exception e) {
          IllegalArgumentException ex = new IllegalArgumentException("createAttachmentPart caught Exception");
          ex.initCause(e);
          throw ex;
       }
    }


    protected StreamingMimeMessage getMimeMessage()
        throws SOAPException {
        try {
            StreamingMimeMessage message = new StreamingMimeMessage();
            MessageUtil.copyMimeHeaders(headers, message);
            MimeContent content = buildMimeContent();
            content.setAsContent(message);
            return message;
        } catch (SOAPException e) {
            throw e;
        } catch (Exception e) {
            throw new SOAPException(
                "Unable to convert SOAP message into a MimeMultipart object", e);
        }
    }
    
    protected MimeContent buildMimeContent()
        throws SOAPException {
        try {
            SOAPPartImpl sp = (SOAPPartImpl)getSOAPPart();

            // Without attachments, the output is the bare SOAP document. With attachments, it is
            // multipart/related: the SOAP part first, then attachments in insertion order, each of
            // which must be an AttachmentPartImpl.
            if (attachments.size() > 0) {    
                
                MimeMultipartRelated headerAndBody = new MimeMultipartRelated();
                headerAndBody.addBodyPart(sp.getMimePart());

                Iterator i = getAttachments();
                while (i.hasNext()) {
                    headerAndBody.addBodyPart(((AttachmentPartImpl)i.next())
                        .getMimePart());
                }
                return headerAndBody;
            }
            return sp.getAsDocumentContent();
        } catch (SOAPException e) {
            throw e;
        } catch (Exception e) {
            throw new SOAPException(
                "Unable to convert SOAP message into a MimeMultipart object", e);
        }
    }
    
    /**
     * Applies the XML declaration setting and marks the message as saved.
     */
    public void saveChanges()
        throws SOAPException {
        // Only the XML declaration setting is applied before the message is marked clean.
        initXMLDeclaration();
        setDirty(false);
    }

    public void writeTo(OutputStream out)
        throws SOAPException, IOException {
        try{
            // get mime message and write to outputstream
            getMimeMessage().writeWithContentLengthTo(out, getIgnoreHeaders(), true);
        }catch (Exception e) {
           throw new SOAPException("writeTo caught Exception", e);
        }
  
    }
    
    /**
     * Not supported; always returns null.
     */
    public AttachmentPart getAttachment(SOAPElement element) throws SOAPException {
       return null;
    }

     /**
      * Returns the list of mimeHeaders that we should ignore
      * @return list of mimeHeaders that we should ignore
      */
      protected String[] getIgnoreHeaders(){
         return ignoreHeadersAllTransports;
     }

   /**
    * Allows you to determine if this soap message was compressed
    * @return true if any parsed attachment of this soap message was compressed
    */
   public boolean wasCompressed(){
        return wasCompressed;
   }

    /**
    * Sets whether this soap message was compressed
    */
   protected void setWasCompressed(boolean compress){
        this.wasCompressed = compress;
   }

    protected abstract boolean isCorrectSOAPVersion(SOAPMessageType messageType);
    protected abstract String getExpectedContentType();

}
