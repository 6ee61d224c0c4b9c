package com.elronor.webservices.protocols.ws.soap.axis;

import com.dalrolia.util.StringUtil;
import com.elronor.packager.mime.MimeContent;
import com.elronor.packager.mime.MimeMultipartRelated;
import com.elronor.packager.mime.StreamingMimeBodyPart;
import com.elronor.packager.mime.StreamingMimeMessage;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.packager.mime.content.TextXmlContent;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.VirtualDataOutputStream;
import com.elronor.webservices.protocols.ws.soap.axis.dime.DimeContent;
import com.elronor.webservices.protocols.ws.soap.axis.dime.MultipartDimeInputStream;
import com.elronor.webservices.soap.AttachmentPartImpl;
import com.elronor.webservices.soap.util.MessageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.xml.soap.SOAPException;

import org.apache.axis.AxisFault;
import org.apache.axis.Part;
import org.apache.axis.SOAPPart;
import org.apache.axis.attachments.DimeBodyPart;
import org.apache.axis.attachments.DimeMultiPart;
import org.apache.axis.attachments.DimeTypeNameFormat;
import org.apache.axis.attachments.IncomingAttachmentStreams;
import org.apache.axis.message.MimeHeaders;
import org.apache.axis.utils.Messages;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The simple name matches the Axis superclass, so that superclass is always written out in full in
 * this file.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value = "NM_SAME_SIMPLE_NAME_AS_SUPERCLASS",
        justification = "This class has had this name for too long to change it now."
)
public class AttachmentsImpl extends org.apache.axis.attachments.AttachmentsImpl {

    private static final Log logger = LogFactory.getLog(AttachmentsImpl.class.getName());

    /**
     * Becomes true when any attachment parsed from multipart/related content reports compression;
     * DIME and plain XML parsing leave it unchanged.
     */
    private boolean wasCompressed;

    public AttachmentsImpl(Object initialContents, String contentType, String contentLocation)
            throws AxisFault {
        super(initialContents, contentType, contentLocation);
        // Axis has no setup hook in its constructor, so this class's setup runs after it.
        setup(initialContents, contentType, contentLocation);
    }

    protected void setup(Object initialContents, String contentType, String contentLocation)
            throws AxisFault {
        // Only a MimeMessage is parsed; null or any other initial contents leave nothing parsed
        // here.
        if (initialContents != null) {
            if (initialContents instanceof MimeMessage) {
                try {
                    MimeMessage message = (MimeMessage) initialContents;
                    // Parsing comes first; the content location is taken from the message headers
                    // only afterward, and only when the caller supplied none.
                    parseMimeMessage(message);

                    // Use the content-location header of the parsed message
                    // when no content location was given.
                    handleContentLocation(Message.copyMimeHeaders(message));

                    message.getContentType();
                } catch (Exception e) {
                    // Any failure while parsing reaches the caller as an AxisFault.
                    throw AxisFault.makeFault(e);
                }
            }
        }
    }

    protected void handleContentLocation(MimeHeaders mimeHeaders) {
        // A content location given to the constructor always wins. When the header appears more
        // than once, the first value is used.
        if (this.contentLocation == null) {
            String[] contentLocations = mimeHeaders.getHeader("Content-Location");
            contentLocation = contentLocations != null ? contentLocations[0] : null;
        }
    }

    protected void parseMimeMessage(MimeMessage message) throws SOAPException {
        try {
            //  Get the message content.
            Object rootPart = message.getContent();
            // The type of the content object chooses the parser: multipart/related, DIME, or a
            // bare XML envelope. Null content and any other type are rejected.
            if (rootPart == null) {
                throw new SOAPException("Inbound SOAP message is not a valid MIME message");
            }

            /* SOAP Message is Multipart/Related MIME encoded */
            if (rootPart instanceof MimeMultipartRelated) {
                parseMimeMultipartRelated((MimeMultipartRelated) rootPart);
            }

            /* SOAP Message is DIME encoded */
            else if (rootPart instanceof DimeContent) {
                parseDimeContent((DimeContent) rootPart);
            }

            /* SOAP Message has no attachments, data contains the XML document */
            else if (rootPart instanceof TextXmlContent) {
                parseTextXmlContent((TextXmlContent) rootPart);
            }

            /* rootPart was an unknown object */
            else {
                throw new SOAPException("Invalid SOAP Content-Type: " + message.getContentType());
            }

        } catch (Exception e) {
            // Every failure, including the ones thrown above, is logged and rewrapped, so callers
            // always see the same message with the cause attached.
            logger.error("Message constructor caught Exception", e);
            throw new SOAPException("Unable to internalize message", e);
        }
    }

    protected void parseTextXmlContent(TextXmlContent content) throws IOException {
        InputStream is = new VirtualDataInputStream(content.getVirtualData());
        // With no attachments the whole body is the envelope.
        soapPart = new SOAPPart(null, is, false);
    }

    protected void parseDimeContent(DimeContent content) throws MessagingException, IOException {
        // Recording DIME as the send type means that writing this message out again with
        // attachments produces DIME rather than MIME.
        setSendType(SEND_TYPE_DIME);
        InputStream is = new VirtualDataInputStream(content.getVirtualData());
        MultipartDimeInputStream mpartStream = new MultipartDimeInputStream(is);
        soapPart = new SOAPPart(null, mpartStream, false);
        Collection attachs = mpartStream.getAttachments();
        for (Iterator it = attachs.iterator(); it.hasNext();) {
            addAttachmentPart((Part) it.next());
        }
    }

    protected void parseMimeMultipartRelated(MimeMultipartRelated content)
            throws SOAPException {
        try {
            setSendType(SEND_TYPE_MIME);

            // Parse the first body part as the SOAP part
            BodyPart bp = content.getBodyPart(0);
            // The envelope is always body part 0; every later part becomes an attachment, in
            // message order.
            InputStream sp = bp.getInputStream();
            soapPart = new SOAPPart(null, sp, false);

            //  Parse the rest of the mime parts as attachments
            for (int i = 1; i < content.getCount(); i++) {
                bp = content.getBodyPart(i);
                AttachmentPartImpl ap = new AttachmentPart(bp);
                addAttachmentPart((Part) ap);

                // Remember whether any received attachment was compressed.
                wasCompressed = wasCompressed || ap.wasCompressed();
            }
        } catch (Exception e) {
            throw new SOAPException("parseMimeMultipartRelated caught Exception", e);
        }
    }

    /**
     * Axis asks for attachments by providing the HREF associated with them.<br>
     * Attachments can be looked up by href, location, or content ID.<br>
     */
    @Override
    public Part getAttachmentByReference(String reference) throws AxisFault {

        // Null, empty or blank references match nothing; other references are trimmed before any
        // lookup.
        if (StringUtil.isNullEmptyOrBlank(reference)) {
            return null;
        }

        // Lookups run in this order: the reference as an exact key, then the reference resolved
        // against the content location, then the id extracted after cid:.
        reference = reference.trim();

        // Look up attachment by href
        Part part = (Part) ((java.util.Map) axisField("attachments")).get(reference);
        if (part != null) {
            return part;
        }

        // Look up attachment by location
        part = findAttachmentByContentLocation(reference);

        // Look up attachment by CID
        // iff reference starts with cid:
        if (part == null) {
            if (reference.startsWith("cid:")) {
                part = (Part) ((java.util.Map) axisField("attachments")).get(MessageUtil.extractContentId(reference));
            }
        }

        return part;
    }

    private Part findAttachmentByContentLocation(String reference) {

        // A cid: reference is never location-relative, and without a content location there is
        // nothing to resolve against.
        if (reference.startsWith("cid:") || null == this.contentLocation) {
            return null;
        }

        String fqreference = this.contentLocation;

        // ensure there is one and only one forward slash between the content
        // location of this mime message and the href we're looking for
        if (!fqreference.endsWith("/")) {
            fqreference += "/";
        }

        if (reference.startsWith("/")) {
            fqreference += reference.substring(1);
        } else {
            fqreference += reference;
        }

        return (AttachmentPart) ((java.util.Map) axisField("attachments")).get(fqreference);
    }

    /**
     * Extracts a key for an <code>org.apache.axis.Part</code> for insertion into
     * the HashMap that keeps our attachments.
     */
    protected String getContentIdFromPart(Part part) {
        return MessageUtil.removeBracketsFromContentId(part.getContentId());
    }

    /**
     * Write this collection of attachments to an OutputStream.
     *
     * @param os the stream to write the message to
     */
    @Override
    public void writeContentToStream(OutputStream os) throws AxisFault {
        try {
            // Any failure while building or writing the message becomes an AxisFault.
            getMimeMessage().writeWithContentLengthTo(os, getIgnoreHeaders(), true);
        } catch (Exception e) {
            throw AxisFault.makeFault(e);
        }

    }

    /**
     * Message-ID and Subject are passed to the writer as the headers to ignore; subclasses may
     * return a different list.
     */
    protected String[] getIgnoreHeaders() {
        return ignoreHeadersAllTransports;
    }

    /**
     * Create a <code>MimeMultipart</code> object from the SOAP message and apply all
     * mime headers from the saved SOAPPart message onto the outgoing message.<br>
     *
     * @return this SOAP message as a <code>MimeMultipart</code> object.
     */
    protected StreamingMimeMessage getMimeMessage() throws SOAPException {
        try {
            StreamingMimeMessage message = new StreamingMimeMessage();

            List<String> ignore = new ArrayList<String>();
            // Content-Type is not copied because setting the content below writes its own.
            ignore.add("Content-Type");
            MessageUtil.copyMimeHeaders(soapPart.getMessage().getMimeHeaders(), message, ignore);

            // Set the content, which also sets the content-type header.
            MimeContent content = buildMimeContent();
            content.setAsContent(message);

            return message;
        } catch (SOAPException e) {
            throw e;
        } catch (Exception e) {
            throw new SOAPException("Unable to convert SOAP message into a MimeMultipart object", e);
        }
    }

    /**
     * Builds the MIME content for this MIME message.   Subclasses may choose to
     * use a different type of MIME content for the body of this message.
     */
    protected MimeContent buildMimeContent() throws SOAPException {
        // Without attachments the envelope goes out as a single text/xml document, whatever the
        // send type.
        try {

            // SOAP envelope with attachments. Build a MIME multipart/related
            if (((java.util.List) axisField("orderedAttachments")).size() > 0) {

                // DIME messages are built as a single document content.
                if (resolveSendType() == SEND_TYPE_DIME) {
                    // resolveSendType maps NONE to MIME, so only an explicit DIME send type takes
                    // this path.
                    return getDimeMessageAsDocumentContent();
                }

                MimeMultipartRelated headerAndBody = new MimeMultipartRelated();
                // The envelope must be the first body part, which is also where incoming
                // multipart/related messages are read from.
                headerAndBody.addBodyPart(getSOAPPartMimePart());

                for (Iterator it = ((java.util.List) axisField("orderedAttachments")).iterator(); it.hasNext();) {
                    headerAndBody.addBodyPart(((AttachmentPartImpl) it.next()).getMimePart());
                }
                return headerAndBody;
            }

            // SOAP envelope, no attachments. Build text/xml
            else {
                return getSOAPPartAsDocumentContent();
            }
        } catch (SOAPException e) {
            throw e;
        } catch (Exception e) {
            throw new SOAPException("Unable to convert SOAP message into a MimeMultipart object", e);
        }
    }

    /**
     * Returns the SOAP part as a mime body part object.
     */
    protected MimeBodyPart getSOAPPartMimePart() throws SOAPException {
        try {
            DocumentContent content = getSOAPPartAsDocumentContent();
            MimeBodyPart envelope = new StreamingMimeBodyPart();
            content.setAsContent(envelope);
            return envelope;
        } catch (Exception ex) {
            throw new SOAPException("Unable to externalize attachment", ex);
        }
    }

    /**
     * Return the SOAP part as a document content object.
     */
    protected DocumentContent getSOAPPartAsDocumentContent() throws SOAPException {
        try {
            TextXmlContent content = new TextXmlContent(getSOAPPartAsStream());
            MessageUtil.copyMimeHeaders(soapPart.getAllMimeHeaders(), content);
            // The charset parameter always gets a value, UTF-8 when the SOAP part has no encoding.
            content.setContentTypeParameter("charset", getSOAPPartEncoding());
            // binary is applied only when no encoding is already set, so one copied from the SOAP
            // part headers is kept.
            setContentTransferEncoding(content);
            return content;
        } catch (Exception ex) {
            throw new SOAPException("Unable to externalize envelope", ex);
        }
    }

    /**
     * Return the DIME message as a document content object suitable for being attached
     * to the HTTP body.
     *
     * @return the DIME message as document content
     */
    protected DocumentContent getDimeMessageAsDocumentContent() throws AxisFault {
        DimeContent content = new DimeContent(buildDimeMessage());
        content.setContentTypeParameter("charset", getSOAPPartEncoding());
        setContentTransferEncoding(content);
        return content;
    }

    /**
     * Writes the DIME message into virtual data.
     */
    private VirtualData buildDimeMessage() throws AxisFault {
        // The DIME structure is serialized into virtual data so it can be wrapped as one document
        // content.
        DimeMultiPart dm = createDimeMessage();
        VirtualData data = new VirtualData();
        VirtualDataOutputStream vdos = new VirtualDataOutputStream(data);
        try {
            dm.write(vdos);
        } catch (IOException e) {
            throw AxisFault.makeFault(e);
        }
        return data;
    }

    /**
     * Returns the SOAPPart encoding or UTF-8 if it was not set
     *
     * @return the SOAPPart encoding or UTF-8 if it was not set
     */
    private String getSOAPPartEncoding() {
        String enc = soapPart.getEncoding();
        if (StringUtil.isNullEmptyOrBlank(enc)) {
            enc = "UTF-8";
        }
        return enc;
    }

    /**
     * Sets the content transfer encoding to binary when none is set.
     */
    protected void setContentTransferEncoding(DocumentContent content) {
        if (StringUtil.isNullEmptyOrBlank(content.getContentTransferEncoding())) {
            content.setContentTransferEncoding("binary");
        }
    }

    /**
     * Returns an InputStream for accessing the SOAP part only.
     */
    protected InputStream getSOAPPartAsStream() throws IOException {
        // The whole envelope is written out before any of it can be read back.
        VirtualData vd = new VirtualData();
        soapPart.writeTo(new VirtualDataOutputStream(vd));
        return new VirtualDataInputStream(vd);
    }

    /**
     * Create an AttachmentPartImpl. Don't add the attachment to this collection just
     * yet
     */
    public Part createAttachmentPart() throws AxisFault {
        return new AttachmentPart();
    }

    /**
     * Create an AttachmentPartImpl based on a DataHandler. Adds it to our collection
     *
     * @param datahandler must be a DataHandler
     */
    public org.apache.axis.Part createAttachmentPart(Object datahandler) throws AxisFault {
        // Parts are cached by the data handler's hash code, so passing the same handler again
        // returns the existing part and does not add it a second time.
        Integer key = datahandler.hashCode();
        if (((java.util.Map) axisField("stackDataHandler")).containsKey(key))
        // If the datahandler is in the datahandler stack then return the
        // associated attachment part.
        {
            return (org.apache.axis.Part) ((java.util.Map) axisField("stackDataHandler")).get(key);
        } else {
            validateDataHandler(datahandler);
            try {
                org.apache.axis.Part part = new AttachmentPart((DataHandler) datahandler);
                // The part is added before it is cached, so if adding fails nothing is cached.
                addAttachmentPart(part);
                ((java.util.Map) axisField("stackDataHandler")).put(key, part);
                return part;
            } catch (Exception e) {
                throw AxisFault.makeFault(e);
            }
        }
    }

    /**
     * Get an iterator of all Parts matching this particular set of headers
     *
     * @param hdrs the MimeHeaders to match
     * @return an iterator of all matching parts
     */
    public java.util.Iterator getAttachments(javax.xml.soap.MimeHeaders hdrs) {
        java.util.List<org.apache.axis.Part> partList = new ArrayList<org.apache.axis.Part>();
        java.util.Iterator iterator = ((java.util.Map) axisField("attachments")).values().iterator();
        while (iterator.hasNext()) {
            org.apache.axis.Part p = (org.apache.axis.Part) iterator.next();
            // Only AttachmentPartImpl parts can match; other Part types are skipped. A part
            // matches when at least one of its headers matches.
            if (p instanceof AttachmentPartImpl) {
                AttachmentPartImpl apiImpl = (AttachmentPartImpl) p;
                java.util.Iterator it = apiImpl.getMatchingMimeHeaders(hdrs);
                if (it.hasNext()) {
                    partList.add(p);
                }
            }
        }
        return partList.iterator();
    }

    /**
     * Get all of our AttachmentParts
     *
     * @return a java.util.Collection containing our parts
     */
    public java.util.Collection getAttachments() throws AxisFault {
        // Callers get a read-only view; later changes to the attachments show through it.
        return Collections.unmodifiableCollection(((java.util.List) axisField("orderedAttachments")));
    }

    public IncomingAttachmentStreams getIncomingAttachmentStreams() {
        return null;
    }

    /**
     * Validates that a supported DataHandler is being added, if not it throws an
     * AxisFault
     */
    protected void validateDataHandler(Object dataHandler) throws AxisFault {
        if (!(dataHandler instanceof DataHandler))
            throw new AxisFault(Messages.getMessage("unsupportedAttach",
                    dataHandler.getClass().getName(),
                    "javax.activation.DataHandler"));
    }

    /**
     * Construct a DIME multipart message with the The SOAP part of a AttachmentsImpl,
     * and a collection of AttachmentParts.
     *
     * @return the DimeMultipart message.
     * @exception AxisFault
     */
    protected DimeMultiPart createDimeMessage() throws AxisFault {
        // The DIME message is built only on the first call with a DIME send type. Later calls
        // return that same object even if attachments changed since, and with any other send type
        // the field is returned as is, possibly null.
        int sendtype = resolveSendType();
        DimeMultiPart dimemultipart = (DimeMultiPart) axisField("dimemultipart");

        // The DIME message is built only once and then reused.
        if (sendtype == SEND_TYPE_DIME &&
                dimemultipart == null) {
            dimemultipart = new DimeMultiPart();
            setAxisField("dimemultipart", dimemultipart);
            // The envelope is the first record; each attachment follows in collection order,
            // identified by its content id.
            dimemultipart.addBodyPart(
                    new DimeBodyPart(soapPart.getAsBytes(),
                            DimeTypeNameFormat.URI,
                            "http://schemas.xmlsoap.org/soap/envelope/",
                            "uuid:714C6C40-4531-442E-A498-3AC614200295"));
            try {
                for (Iterator it = ((java.util.List) axisField("orderedAttachments")).iterator(); it.hasNext();) {
                    AttachmentPartImpl part = (AttachmentPartImpl) it.next();
                    DataHandler dh = part.getDataHandler();
                    dimemultipart.addBodyPart(
                            new DimeBodyPart(dh, part.getContentId()));
                }
            } catch (Exception e) {
                throw AxisFault.makeFault(e);
            }
        }

        return dimemultipart;
    }

    /**
     * Reads a private field of org.apache.axis.attachments.AttachmentsImpl, for which Axis has no
     * accessor.
     */
    private Object axisField(String name) {
        try {
            java.lang.reflect.Field field = org.apache.axis.attachments.AttachmentsImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void setAxisField(String name, Object value) {
        try {
            java.lang.reflect.Field field = org.apache.axis.attachments.AttachmentsImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(this, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * This method normalises the settings for attachments. It treats
     * SEND_TYPE_NONE the same as SEND_TYPE_MIME.
     */
    private int resolveSendType() {
        return (sendtype == SEND_TYPE_NONE ?
                SEND_TYPE_MIME : sendtype);
    }

    /**
     * Clean the attachments implementation of its attachments and associated
     * resources.
     */
    public void dispose() {
        removeAllAttachments();
    }

    /**
     * @return true if any received MIME body part was identified as being
     *         compressed, false otherwise.
     */
    public boolean wasCompressed() {
        return wasCompressed;
    }

    /**
     * Store the compressed state so that other processes can receive information as to
     * if the content of this part was compressed in the original or not.
     */
    public void setWasCompressed(boolean wasCompressed) {
        this.wasCompressed = wasCompressed;
    }

    //
    // Static Members
    //

    private static final String[] ignoreHeadersAllTransports =
            {"Message-ID", "Subject"};
}
