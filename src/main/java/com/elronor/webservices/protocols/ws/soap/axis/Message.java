package com.elronor.webservices.protocols.ws.soap.axis;

import com.elronor.packager.mime.StreamingMimeMessage;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.webservices.soap.SOAPRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;

import org.apache.axis.AxisFault;
import org.apache.axis.SOAPPart;
import org.apache.axis.utils.Messages;
import org.apache.axis.utils.XMLUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class overrides the org.apache.axis.Message class to build a
 * MimeMessage when supplied a VirtualData or InputStream for initialization.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NM_SAME_SIMPLE_NAME_AS_SUPERCLASS", justification = "This class has had this name for too long to change it now.")
public class Message extends org.apache.axis.Message
{

    protected static Log logger =
            LogFactory.getLog(Message.class.getName());

    /**
     * No initContents constructor
     */
    public Message()
    {
        // Axis keeps its own setup private, so every constructor runs this class's setup after it.
        // No contents: setup gets null, builds no MimeMessage and starts with empty headers.
        super(null);
        setup(null, false, null, null, null);
    }

    /**
        Constructor that sets the SOAPEnvelope.
     */
    public Message(SOAPEnvelope initialContents)
    {
        super(initialContents);
        setup(initialContents, false, null, null, null);
    }

    /**
     * Construct a Message, using the passed in VirtualData as the
     * raw data for the message, and building a MimeMessage from it.
     *
     * @param initialContents a VirtualData
     */
    public Message(VirtualData initialContents)
    {
        super(initialContents);
        setup(initialContents, false, null, null, null);
    }

    /**
     * Create a Message, taking initialContents to be a parsed Mime
     * package..
     *
     * @param initialContents an InputStream, parsed to create Mime Package 
     */
    public Message(InputStream initialContents)
    {
        super(initialContents);
        setup(initialContents, false, null, null, null);
    }

    /**
     * Construct a Message using the passed in AxisFault.
     *
     * @param initialContents an AxisFault
     */
    public Message(AxisFault initialContents)
    {
        super(initialContents);
        setup(initialContents, false, null, null, null);
    }

    /**
     * Generic setup, called from some of the constructors.
     *
     * @param obj the Object being wrapped (either VirtualData or InputStream) or AxisFault
     * @param parse not used
     * @param contentType not used
     * @param contentLocation not used
     * @param mimeHeaders not used; headers are taken from the MimeMessage if one is built
     */
    protected void setup(Object obj, boolean parse, String contentType,
                         String contentLocation, MimeHeaders mimeHeaders)
    {
        //if it's a VirtualData or InputStream, we'll build a MimeMessage out of it.
        MimeMessage mm = getMimeMessage(obj);
        // A null here means obj was neither VirtualData nor InputStream (an envelope, an AxisFault
        // or null). It is passed to AttachmentsImpl as is, with empty headers.
        if (mm == null)
        {
            setAxisField("headers", new org.apache.axis.message.MimeHeaders());
            initialize(obj);
        }
        else
        {
            // The headers are copied before the charset is read, and the charset is set before
            // initialize builds the parts.
            setAxisField("headers", copyMimeHeaders(mm));
            handleContentType(getMimeHeaders());
            initialize(mm);
        }
    }

    /**
     * Initialize the attachments and the SOAP part from the contents.
     *
     * @param obj the Object being wrapped (either MimeMessage or the original contents)
     */
    protected void initialize(Object obj)
    {
        try
        {
            // AttachmentsImpl may already expose a root part parsed from obj. Only when it has
            // none is a SOAPPart built from obj and registered as the root.
            setAxisField("mAttachments", new AttachmentsImpl(obj, null, null));
            setAxisField("mSOAPPart", getAttachmentsImpl().getRootPart());
            if (getSOAPPart() == null)
            {
                setAxisField("mSOAPPart", new SOAPPart(this, obj, false));
                getAttachmentsImpl().setRootPart((SOAPPart) getSOAPPart());
            }
            // Either way, the root part is pointed back at this Message.
            ((SOAPPart) getSOAPPart()).setMessage(this);
        }
        catch (Exception e)
        {
            // setup declares no checked exceptions, so any failure is logged and rethrown
            // unchecked with the original message.
            log.fatal(
                    "Constructing Attachments implementation " +
                    AttachmentsImpl.class.getName() + " failed.", e);
            throw new SOAPRuntimeException(e.getMessage());
        }
    }

    /**
     * Sets a private field of org.apache.axis.Message, for which Axis has no setter.
     */
    private void setAxisField(String name, Object value)
    {
        try
        {
            java.lang.reflect.Field field = org.apache.axis.Message.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(this, value);
        }
        catch (ReflectiveOperationException e)
        {
            throw new SOAPRuntimeException(e.getMessage());
        }
    }

    /**
     * Reads the Content-Type header and sets the character set encoding from it.
     *
     * @param headers the complete headers (if obtained from MimeMessage)
     */
    protected void handleContentType(MimeHeaders headers)
    {

        if (headers != null)
        {
            // Only the first Content-Type value is used. With no such header, parseCharset gets
            // null and leaves the encoding unset.
            String[] ct = headers.getHeader("Content-Type");
            String contentType = null;
            if (ct != null)
                contentType = ct[0];
            parseCharset(contentType);
        }
    }

    /**
     * Parse the content type to find the charset provided therein.
     *
     * @param contentType the content-type header as a String
     */
    protected void parseCharset(String contentType)
    {
        if (contentType != null)
        {
            // Example: text/xml; charset="UTF-8"; action=x is cut at the next ';' to
            // charset="UTF-8", then after '=' to "UTF-8", then unquoted to UTF-8. The last
            // "charset" wins, and ind > 0 skips a value that starts with it.
            int ind = contentType.lastIndexOf("charset");
            if (ind > 0)
            {
                String cs = contentType.substring(ind);
                // Look up to next semicolon
                int semi = cs.indexOf(';');
                if (semi != -1)
                {
                    cs = cs.substring(0, semi);
                }
                ind = cs.indexOf('=');
                cs = cs.substring(ind + 1).trim();
                // One leading and one trailing quote, single or double, are stripped independently
                // of each other.
                if (cs.startsWith("\"") || cs.startsWith("\'"))
                {
                    cs = cs.substring(1, cs.length());
                }
                if (cs.endsWith("\"") || cs.endsWith("\'"))
                {
                    cs = cs.substring(0, cs.length() - 1);
                }
                try
                {
                    setProperty("javax.xml.soap.character-set-encoding", cs);
                }
                catch (javax.xml.soap.SOAPException ignored)
                {
                    // ignored; the encoding stays unset
                }
            }
        }
    }

    /**
     * Get the MimeMessage from the data.
     *
     * @param obj the Object being wrapped (either VirtualData or InputStream) or AxisFault
     * @return the MimeMessage, or null if obj is neither VirtualData nor InputStream
     */
    protected MimeMessage getMimeMessage(Object obj)
    {
        MimeMessage mm;
        InputStream is;
        try
        {
            // VirtualData is read through a stream. Any other non-stream object returns null, so
            // setup falls back to the raw object.
            if (obj instanceof VirtualData)
            {
                is = new VirtualDataInputStream((VirtualData) obj);
            }
            else
            {
                if (!(obj instanceof InputStream))
                {
                    return null;
                }
                is = (InputStream) obj;
            }
            // A parse failure surfaces as an unchecked SOAPRuntimeException, because setup cannot
            // throw checked exceptions.
            mm = new StreamingMimeMessage(is);
            return mm;
        }
        catch (MessagingException e)
        {
            throw new SOAPRuntimeException(
                    "parseMimeMessage constructor caught Exception",
                    e);
        }
    }


    /**
     * Write the SOAP message to an OutputStream.
     * The character set encoding is determined first, before
     * the attachments write their content to the stream.
     *
     * @param os an OutputStream
     * @throws javax.xml.soap.SOAPException if a problem occurs during stream write
     * @throws java.io.IOException if a problem occurs during stream write
     */
    @Override
    public void writeTo(OutputStream os) throws SOAPException, IOException
    {
        // Only AttachmentsImpl writes itself; anything else goes to the Axis writer. The encoding
        // comes from this message and its context and is given to the SOAP part before any bytes
        // are written.
        if (getAttachmentsImpl() instanceof AttachmentsImpl)
        {
            try
            {
                AttachmentsImpl ai = (AttachmentsImpl) getAttachmentsImpl();
                String charEncoding = XMLUtils.getEncoding(this, this.getMessageContext());
                ((SOAPPart) getSOAPPart()).setEncoding(charEncoding);
                ai.writeContentToStream(os);
            }
            catch (Exception e)
            {
                log.error(Messages.getMessage("exception00"), e);
                if (e instanceof IOException)
                    throw (IOException) e;
                if (e instanceof SOAPException)
                    throw (SOAPException) e;
                throw new SOAPException(e);
            }
        }
        else
        {
            super.writeTo(os);
        }
    }

    /**
     * Save changes made to this message using SetXXX methods.
     *
     */
    @Override
    public void saveChanges() throws javax.xml.soap.SOAPException
    {
        // A stale Content-Length is removed before the SOAP part saves its changes. An AxisFault
        // from the save is rethrown as a SOAPException with the fault as its cause.
        getMimeHeaders().removeHeader("Content-Length");
        setAxisField("saveRequired", Boolean.FALSE);
        try
        {
            ((SOAPPart) getSOAPPart()).saveChanges();
        }
        catch (AxisFault f)
        {
            log.error(Messages.getMessage("exception00"), f);
            throw new SOAPException(f);
        }
    }

    /** Copy MIME headers from sourceMessage into a new MimeHeaders object
     * @param sourceMessage MimeMessage with headers to be copied
     * @return the equivalent MimeHeaders object
     */
    public static org.apache.axis.message.MimeHeaders copyMimeHeaders(MimeMessage sourceMessage)
    {
        // Don't modify the headers of the sourceMessage; keep these MimeHeader structures separate.

        org.apache.axis.message.MimeHeaders hdrs = new org.apache.axis.message.MimeHeaders();

        try
        {
            // Every header is added in order, repeated names included. A failure part way is only
            // logged, and the headers copied so far are returned.
            Enumeration enumeration = sourceMessage.getAllHeaders();
            while (enumeration.hasMoreElements())
            {
                Header mh = (Header) enumeration.nextElement();
                hdrs.addHeader(mh.getName(),mh.getValue());
            }
        }
        catch (Exception e)
        {
            log.error("copyMimeHeaders caught Exception",e);
        }
        return hdrs;
    }

    /**
     * Creates an AttachmentPart object and populates it using the given
     * VirtualData, which contains an InputStream for the content, and the given
     * Content-Type string.
     *
     * @param content - contains and InputStream for the attachment.
     * @param contentType - the Content-Type of the attachment
     * @return - the newly create AttachmentPart
     * @exception java.lang.IllegalArgumentException - if there was a problem with the specified
     * content object or contentType.
     *
     */
    public AttachmentPart createAttachmentPart
            (VirtualData content, String contentType)
    {
        AttachmentPart part = null;
        try
        {
            part = new AttachmentPart
                    (content, contentType);
        }
        catch (Exception e)
        {
            // Any failure building the part becomes an IllegalArgumentException with the original
            // as its cause, as documented above.
            IllegalArgumentException e2 = new IllegalArgumentException("createAttachmentPart caught Exception");
            e2.initCause(e);
            throw e2;
        }
        return part;
    }

}
