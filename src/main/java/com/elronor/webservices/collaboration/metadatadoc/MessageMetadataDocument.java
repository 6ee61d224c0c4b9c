package com.elronor.webservices.collaboration.metadatadoc;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.genericdocument.BaseMetadataDocument;
import com.elronor.collaboration.genericdocument.MessageMetadataDocumentException;
import com.elronor.util.GINetUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 *  Java object representation of the MMD XML document.
 *  <br><br>
 * 
 * This class can be used by the programmer to build and manage a
 * MMD XML document in Java.
 * It may also be used to read, write, modify, and create an MMD 
 * XML document and will generate a valid
 * <code>org.w3c.dom.Element</code> representation of the
 * document based on the object's data state.
 */
public class MessageMetadataDocument extends BaseMetadataDocument
{
    /** Find the Log4J logger by the name of my class. */
    private static final Logger logger = 
                        Logger.getLogger(MessageMetadataDocument.class.getName());

    /** XML element corresponding to this class. */
    public static final String  MSG_METADATA_DOCUMENT_ELEM 
                                                  = "MessageMetadataDocument";

    /** XML element corresponding to Message payload collection. */
    public static final String  MESSAGE_PAYLOADS_ELEM  = "MessagePayloads";


    /** XML attribute name corresponding to this class. */
    public static final String  ID_ATTR       = "id";

    /** XML attribute name for payload transport protocol. */
    public static final String  PROTOCOL_ATTR        = "protocol";

    
    /** XML attribute name for payload transport protocol version. */
    public static final String  PROTOCOL_VERSION_ATTR        = "protocolVersion";

    /** A list of metadata property names that will be excluded	 from the mmd */
    private static Set<String>  excludedMetadata = new HashSet<String>();
    
    /**
     * Initialize once the list of metadata property names to exclude from the
     * mmd
     */
    static {
    	// Every name added here is left out by setOtherMetadata for every document written. The
    	// set is filled only in this block and is read-only afterwards.
    	excludedMetadata.add("Direction");
    	excludedMetadata.add("ProductionFilename");
    	excludedMetadata.add("IsChildPayload");
    	excludedMetadata.add("ContentMimeType");
    	excludedMetadata.add("ediint.IsMDN");
    	excludedMetadata.add("DocumentClass");
    	excludedMetadata.add("Rejected");
    	excludedMetadata.add("BusinessProtocolVersion");
    	excludedMetadata.add("ConsumptionFilenameExtension");
    	excludedMetadata.add("UnpackagedBusinessProtocol");
    	excludedMetadata.add("UnpackagedBusinessProtocolVersion");
    	excludedMetadata.add("UnpackagedMessageId");
    	excludedMetadata.add("PackagedBusinessProtocolVersion");
    	excludedMetadata.add("ConsumptionFilename");
    	excludedMetadata.add("SenderPartyId");
    	excludedMetadata.add("ReceiverPartyId");
    	excludedMetadata.add("ConsumptionExchangePointId");
    	excludedMetadata.add("ReceiverRoutingId");
    	excludedMetadata.add("ReceiverPartyName");
    	excludedMetadata.add("SenderRoutingId");
    	excludedMetadata.add("SenderPartyName");
    	excludedMetadata.add("ConsumptionUrl");
    	excludedMetadata.add("IsDuplicate");
    	excludedMetadata.add("ServiceType");
    	excludedMetadata.add("PayloadMimeContentType");
    	excludedMetadata.add("PayloadMimeContentId");
    	excludedMetadata.add("TransportResponseCode");
    	excludedMetadata.add("SenderRoutingIdType");
    	excludedMetadata.add("BusinessProtocol");
    	excludedMetadata.add("message.attributes.template.out");
    	excludedMetadata.add("ReceiverRoutingIdType");
    	excludedMetadata.add("IsPayload");
    	excludedMetadata.add("PayloadCount");
    	excludedMetadata.add("CoreId");
    	excludedMetadata.add("ExpirationTime");
    }
    
    /**
     *  Default constructor that can be used to create a new, empty
     *  instance. After this constructor is called, a sensible
     *  default can then be set using the setter methods in
     *  the parent class.
     */
    public MessageMetadataDocument()
    {
    }
    
    
    /**
     * This constructor builds a MessageMetadataDocument given
     * the document file name. 
     * 
     * @param documentPath The path of the document to be read.
     *
     * @throws MessageMetadataDocumentException if there is a problem creating or
     * accessing the document's structure.
     */
    public MessageMetadataDocument(String documentPath) throws MessageMetadataDocumentException
    {
        // A blank path is rejected before any I/O, with the same message as for null.
        if (StringUtil.isNullEmptyOrBlank(documentPath))
        {
            throw new MessageMetadataDocumentException("documentPath is null");
        }
        try (InputStream stream = getInputStream(documentPath))
        {
            // Errors of the document's own type are rethrown unchanged so they are not wrapped
            // twice. Any other exception, including runtime ones, is wrapped with its message.
            parseDocument(stream);
        }
        catch (MessageMetadataDocumentException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new MessageMetadataDocumentException("MessageMetadataDocument caught Exception: "
                                                     + e.getMessage(), e);
        }
    }
    

    /**
     * This constructor builds a MessageMetadataDocument given a URL. 
     * 
     * @param url The URL to be read.
     *
     * @throws MessageMetadataDocumentException if there is a problem creating or
     * accessing the document's structure.
     */
    public MessageMetadataDocument(URL url) throws MessageMetadataDocumentException
    {
        try (InputStream stream = url.openStream())
        {
            // A null url throws NullPointerException, which is not wrapped. Only IOException from
            // opening or closing the stream is converted.
            parseDocument(stream);
        }
        catch (MessageMetadataDocumentException e)
        {
            throw e;
        }
        catch (IOException e)
        {
            throw new MessageMetadataDocumentException(e);
        }
    }


    /**
     * This constructor builds a MessageMetadataDocument given an input
     * stream. 
     * 
     * @param document The input stream to be read.
     *
     * @throws MessageMetadataDocumentException if there is a problem creating or
     * accessing the document's structure.
     */
    public MessageMetadataDocument(InputStream document) 
                                             throws MessageMetadataDocumentException
    {
        // No null check is done here. The stream goes straight to the parser.
        parseDocument(document);
    }

    
    /**
     * This constructor builds an MessageMetadataDocument that is
     * "equal" to the one passed in.
     *
     * @param document The MessageMetadataDocument to be copied from.
     *
     */
    public MessageMetadataDocument(MessageMetadataDocument document)
    {
        super(document);
    }

    /**
     * This method is called to initialize elements, etc., on a new
     * MessageMetadataDocument that is to be returned as a root context.
     * 
     * @param message The current message
     */
    public void initializeRootContext(Message message)
    {
        // Do nothing
    }
    
    /**
     * Returns a unique value to set as the <b>ID</b> attribute
     * of a <code>MessageMetadataDocument</code> element.
     *
     * @return The unique value to be set as the <b>ID</b> attribute.
     */
    protected static String generateIDValue()
    {
        String host = GINetUtil.getInstance().getNetworkName();

        StringBuffer s = new StringBuffer();
        s.append("ID");
        // StringBuffer does not override hashCode, so this is the buffer's identity hash. Masking
        // with 0x7fffffff clears the sign bit so no minus sign appears. For example, a hash of
        // 305419896 gives "ID305419896" followed by the millisecond time and then the host name.
        s.append(s.hashCode() & 0x7fffffff); // To have a consistent length hashcode
        s.append(System.currentTimeMillis());
        s.append(host);

        return s.toString();
    }

    /**
     * Creates a copy of this object and its contents.
     *
     * @return  A copy of this object.
     */
    @Override
    public Object copy()
    {
        // If copyInto fails, the error is only logged and the result can be a bare new instance or
        // null. Callers must not assume a full copy.
        Object theCopy = null;

        try
        {
            theCopy = new MessageMetadataDocument();
            copyInto(theCopy);
        }
        catch(Exception e)
        {
            logger.error((String)null, e);
        }

        return theCopy;
    }


    /**
     * This method writes out this MetadataDocument to an OutputStream.
     *
     * @param   stream  The OutpuStream to write to.
     * @param   msg  The Message object to be used
     * @throws  MessageMetadataDocumentException if the document cannot be written.
     */
    @Override
    public void writeTo(OutputStream stream, Message msg) 
    	throws MessageMetadataDocumentException
    {
        // Message metadata has to be merged before the parent writes, or it would be missing from
        // the output. The merge changes this document, but a later write with the same message
        // adds nothing twice because existing names are skipped.
        setOtherMetadata(msg);
        super.writeTo(stream, msg);
    }
    
    /**
     * This method copies the message's non-blank metadata into the document,
     * skipping the excluded metadata names.
     * 
     * Also metadata that is already present into the MetadataDocument will not
     * be copied again, despite of different values.  
     * 
     * @param msg message to use
     */
    protected void setOtherMetadata(Message msg)
    {
    	// A null message leaves the document unchanged.
    	if (msg == null) {
    		return;
    	}
    	
    	// Get copy of the list of excluded metadata
    	Set<String> metadataToIgnore = new HashSet<String>(excludedMetadata);
    	// merge with metadata names already in metadata document
    	metadataToIgnore.addAll(metadata.keySet());
    	// The ignore set is built once before the loop. Names the document already holds keep
    	// their existing values, and blank values are never copied. Copied items always have a
    	// null type.
    	Iterator i = msg.getMetadataMap().iterator();
    	while (i.hasNext())
    	{
    		// This local variable hides the document's metadata field inside the loop.
    		com.elronor.collaboration.Metadata metadata
    								= (com.elronor.collaboration.Metadata) i.next();
    		if (StringUtil.isNullEmptyOrBlank(metadata.getValue()) ||
    				metadataToIgnore.contains(metadata.getName()))
    		{
    			continue;
    		}
    		
    		com.elronor.collaboration.genericdocument.Metadata data
    				= new com.elronor.collaboration.genericdocument.Metadata(metadata.getName(), null, metadata.getValue());
    		addMetadataItem(data);
    	}    	
    }
}
