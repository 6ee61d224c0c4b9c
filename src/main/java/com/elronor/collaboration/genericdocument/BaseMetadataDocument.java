package com.elronor.collaboration.genericdocument;

import com.dalrolia.util.StringUtil;
import com.ctc.wstx.stax.WstxInputFactory;
import com.ctc.wstx.stax.WstxOutputFactory;
import com.elronor.collaboration.Message;
import com.elronor.lang.Copyable;
import com.elronor.util.ExceptionUtil;
import com.elronor.util.GINetUtil;
import com.elronor.util.GUIDGenerator;
import com.elronor.webservices.collaboration.metadatadoc.ebxml.PartyDetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.codehaus.stax2.XMLStreamReader2;
import org.codehaus.stax2.XMLStreamWriter2;

/**
 * This class handles parsing _ generating process for the MessageMetadataDocument (MMD).
 * 
 * Sample of a MMD document:
 * 
 * <pre>
 *  &lt;MessageMetadataDocument id=&quot;MddSample&quot; protocol=&quot;msg-specific-xml&quot; protocolVersion=&quot;0.0.1&quot;&gt; 
 * 		&lt;Metadata name=&quot;metadata1&quot; type=&quot;type&quot;&gt;value&lt;/Metadata&gt; 
 * 			&lt;MessagePayloads&gt; 
 * 				&lt;Payload id=&quot;Part1&quot; 
 * 					packagingLocation=&quot;URI&quot; 
 * 					removePayloadAfterProcessing=&quot;true&quot;&gt; 
 * 					&lt;Metadata name=&quot;metadata1&quot; type=&quot;type&quot;&gt;value&lt;/Metadata&gt;
 * 					&lt;Location type=&quot;filePath&quot;&gt;fileName&lt;/Location&gt; 
 * 				&lt;/Payload&gt; 
 * 		&lt;/MessagePayloads&gt; 
 *  &lt;/MessageMetadataDocument&gt;
 * </pre>
 * 
 */
public abstract class BaseMetadataDocument implements Copyable {

    // Start with common element names
    // /////////////////////////////////////////////////////
    protected PartyDetails toParty;
    /**
     * Party details are not copied by copyInto; GenericMetadataDocument builds them from the "To"
     * and "From" metadata items.
     */
    protected PartyDetails fromParty;
    /** "Metadata" */
    public static final String METADATA_ELEM = "Metadata";
    /** "MessagePayloads" */
    public static final String MESSAGE_PAYLOADS_ELEM = "MessagePayloads";
    /** "MessageMetadataDocument" */
    public static final String MSG_METADATA_DOCUMENT_ELEM = "MessageMetadataDocument";
    /** "Payload" */
    public static final String PAYLOAD_ELEM = "Payload";
    /** "RemovePayloadAfterProcessing" */
    public static final String REMOVE_PAYLOAD_ELEM = "RemovePayloadAfterProcessing";
    /** "Location" */
    public static final String LOCATION_ELEM = "Location";
    /** "MimeContentId" */
    public static final String MIME_CONTENT_ID_ELEM = "MimeContentId";
    /** "MimeContentType" */
    public static final String MIME_CONTENT_TYPE_ELEM = "MimeContentType";
    /** "MimeContentTransferEncoding" */
    public static final String MIME_CONTENT_TRANSFER_ENCODING_ELEM = "MimeContentTransferEncoding";

    // Start with common attribute names
    // /////////////////////////////////////////////////////////
    /** "name" */
    public static final String NAME_ATTR = "name";
    /** "type" */
    public static final String TYPE_ATTR = "type";
    /** "id" */
    public static final String ID_ATTR = "id";
    /** "packagingLocation" */
    public static final String PACKAGING_LOCATION = "packagingLocation";
    /** "protocol" */
    public static final String PROTOCOL_ATTR = "protocol";
    /** "protocolVersion" */
    public static final String PROTOCOL_VERSION_ATTR = "protocolVersion";

    // Start with common Metadata names
    // ///////////////////////////////////////////////////////
    /** "To" */
    public static final String TO_PARTY_ID = "To";
    /** "From" */
    public static final String FROM_PARTY_ID = "From";
    /** "ToRole" */
    public static final String TO_ROLE = "ToRole";
    /** "FromRole" */
    public static final String FROM_ROLE = "FromRole";

    // Now customized attributes (which may not be documented in some formal document,
    // like the schema)
    // /////////////////////////////////////////////////////////////////////////////////
    /** "decodeBase64Content" */
    public static final String DECODE_BASE64_CONTENT = "decodeBase64Content";

    // Now types that are unique to the MessageMetadataDocument and apply to the metadata and the
    // payload
    // location specification.
    // ////////////////////////////////////////////////////////////////////////////////////////////////////////

    /** "xs:anyURI" */
    public static final String ANY_URI_TYPE = "xs:anyURI";
    /** "filePath" */
    public static final String FILE_PATH_TYPE = "filePath";
    /** "xs:base64Binary" */
    public static final String BASE64_BINARY_TYPE = "xs:base64Binary";

    /** Generic protocol names and versions */
    public static final String GENERIC = "generic";
    /** "1.0" */
    public static final String GENERIC_VERSION = "1.0";

    /**
     * Shared by every instance and created on first use by the create methods below, so the reader
     * settings are fixed once for the whole class.
     */
    private static WstxInputFactory xmlInputfactory = null;
    private static WstxOutputFactory xmlOutputfactory = null;

    /**
     * Keyed by metadata name, so a later item with the same name replaces the earlier one. A
     * HashMap keeps no order, so writeTo emits the items in no fixed order.
     */
    protected Map<String, Metadata> metadata = new HashMap<String, Metadata>();
    /**
     * Keyed by payload id. LinkedHashMap keeps insertion order, so payloads are written in the
     * order they were parsed or added.
     */
    protected Map<Object, Payload> payloads = new LinkedHashMap<Object, Payload>();

    protected String id;
    protected String protocol;

    protected String protocolVersion;

    /**
     * Default constructor that can be overwritten by the subclasses.
     */
    public BaseMetadataDocument() {
    }

    /**
     * Constructor for the InputStream
     * 
     * @param document
     *            InputStream to the MessageMetadataDocument
     * @throws MessageMetadataDocumentException
     *             If thrown by the parseDocument
     * @see #parseDocument(java.io.InputStream)
     */
    public BaseMetadataDocument(InputStream document)
            throws MessageMetadataDocumentException {
        // Parsing runs inside the superclass constructor, so an overridden parse hook runs before
        // the subclass's own instance field initializers and must not depend on them.
        parseDocument(document);
    }

    /**
     * Copy constructor
     * 
     * @param document
     *            MessageMetadataDocument from which all the data must be copied
     */
    public BaseMetadataDocument(BaseMetadataDocument document) {
        // document must not be null; its data is copied into this new instance.
        document.copyInto(this);
    }

    /**
     * @see com.elronor.lang.Copyable#copyInto(java.lang.Object)
     */
    @Override
    public void copyInto(Object destination) {
        // A null destination is ignored.
        if (destination == null) {
            return;
        }
        // Anything that is not a BaseMetadataDocument fails here with a ClassCastException.
        BaseMetadataDocument theCopy = (BaseMetadataDocument) destination;
        theCopy.id = this.id;
        theCopy.protocol = this.protocol;
        theCopy.protocolVersion = this.protocolVersion;
        // The items are shared, not cloned: both documents then hold the same Metadata and Payload
        // objects. Entries already in the destination under other keys are kept.
        copyMetadata(theCopy.metadata);
        copyPayloads(theCopy.payloads);
    }

    @Override
    public abstract Object copy();

    /**
     * Generates a new and unique messageMetaDataDocument ID
     * 
     * @return ID string generated
     */
    public String generateUniqueId() {

        // writeTo does not use this; when the id is blank it generates one with generateIDValue.
        return GUIDGenerator.getInstance().getGUID(
                "MMD");

    }

    /**
     * Copies all the metadata items in this data to the given map.
     * 
     * @param theCopy
     *            target for the copy.
     */
    protected void copyMetadata(Map<String, Metadata> theCopy) {
        for (Map.Entry<String, Metadata> entry : metadata.entrySet()) {
            theCopy.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Copies all the payload items in this data to the given map.
     * 
     * @param theCopy
     *            target for the copy.
     */
    protected void copyPayloads(Map<Object, Payload> theCopy) {
        Iterator<Map.Entry<Object, Payload>> it = payloads.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Object, Payload> entry = it.next();
            theCopy.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Sets the unique ID string for the MessageMetaDataDocument.
     * <p>
     * The protocol specific subclass should make sure that this is VALID ID.
     * 
     * @param id
     *            The unique ID string for this Metadata Document
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * Sets the "protocol" information for this metadata document.
     * 
     * @param protocol
     *            The "protocol" information for this MMD document
     */
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Sets the "protocolVersion" information for this metadata document.
     * 
     * @param protocolVersion
     *            The "protocolVersion" information for this MMD document
     */
    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    /**
     * Retrieves the Metadata item for the given name. If the requested metadata item doesn't ex
     * null will be returned.
     * 
     * @param name
     *            name of the metadata item to retrieve
     * @return MetaDataItem object that matches the given name, null otherwise
     */
    public Metadata getMetadataItem(String name) {
        return metadata.get(name);
    }

    /**
     * Adds the given MetaDataItem to this metadata document.
     * <p>
     * <code>Metadata::getName()</code> is used as a key and will override existing value (if any).
     * 
     * @param metadataItem
     *            Metadata item to be added
     */
    public void addMetadataItem(Metadata metadataItem) {
        metadata.put(metadataItem.getName(), metadataItem);
    }

    /**
     * Retrieves all the Metadata item objects currently held by this metadata document.
     * 
     * @return unmodifiable collection of Metadata items held by this document
     */
    public Collection<Metadata> getMetadata() {
        // A live read-only view: items added later show up in it, and removing through it throws.
        return Collections.unmodifiableCollection(metadata.values());
    }

    /**
     * Retrieves the payload for a given payload id. If the requested payload doesn't exist, a null
     * object will be returned.
     * 
     * @param id
     *            Id of the payload item to retrieve
     * @return Retrieved payload object
     */
    public Payload getPayload(String id) {
        // Only String ids are ever stored, by addPayload and parsePayloads, so a String lookup
        // finds them.
        return payloads.get(id);
    }

    /**
     * Adds a payload item to this MMD document.
     * <p>
     * The <code>id</code> is used as the key and may override another payload if it has the same
     * 
     * @param payload
     *            Payload to be added
     */
    public void addPayload(Payload payload) {
        // Unlike parsePayloads, a payload with the same id silently replaces the existing one
        // here.
        payloads.put(payload.getId(), payload);
    }

    /**
     * Retrieves all the Payload objects held by the MessageMetadataDocument.
     * 
     * @return unmodifiable collection of Payload items held by this document
     */
    public Collection<Payload> getPayloads() {
        return Collections.unmodifiableCollection(payloads.values());
    }

    /**
     * Opens an InputStream on the given path, read as a URL or else as a file.
     * 
     * @param documentPath
     *            URL or path to the file that will be opened
     * @return InputStream referencing the given path
     * @throws IOException
     *             If thrown by URL.openStream() or the FileInputStream(File) constructor
     */
    protected InputStream getInputStream(String documentPath) throws IOException {

        /*
         * Check to see if the path refers to a URL or an absolute file/relative path
         */
        try {
            // "file:/tmp/a.xml" opens through the URL. "/tmp/a.xml" has no protocol and "C:\a.xml"
            // has an unknown one, so both throw MalformedURLException and fall back to a file.
            URL url = new URL(documentPath);
            // The caller owns the returned stream and must close it.
            return url.openStream();

        } catch (MalformedURLException err) {
            /*
             * It wasn't a URL so we will treat it as an absolute file reference
             */
            return new FileInputStream(new File(documentPath));
        }
    }

    /**
     * Returns the Shared XMLInputFactory or Creates a new XMLInputFactory.
     * 
     * @param stream
     *            an InputStream for the created Reader
     * @return an XMLStreamReader with setup for low memory use
     * 
     * @throws XMLStreamException
     *             for any error reading the stream
     * 
     * @see XMLInputFactory
     */
    protected synchronized XMLStreamReader2 createXMLStreamReader(
            InputStream stream) throws XMLStreamException {
        synchronized (BaseMetadataDocument.class) {
            if (xmlInputfactory == null) {
                WstxInputFactory factory = new WstxInputFactory();
                // Woodstox low-memory settings, followed by overrides.
                factory.configureForLowMemUsage();
                // Long text may arrive as several CHARACTERS events, so readers of element text
                // must gather all of them.
                factory.getConfig().doCoalesceText(false);
                // Text is read on demand and not at the start event.
                factory.getConfig().doParseLazily(true);
                // Line feeds are kept as they appear in the input instead of being normalized.
                factory.getConfig().doNormalizeLFs(false);
                // External entities are never resolved
                factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
                xmlInputfactory = factory;
            }

            // The cast works because Woodstox readers implement the stax2 interface.
            return (XMLStreamReader2) xmlInputfactory.createXMLStreamReader(stream);
        }
    }

    /**
     * Returns a writer from the shared XMLOutputFactory, creating the factory if needed.
     * 
     * @param stream
     *            an OutputStream for the created Writer
     * @return an XMLStreamWriter2 on the given stream
     */
    protected synchronized XMLStreamWriter2 createXMLStreamWriter(
            OutputStream stream) throws XMLStreamException {
        if (xmlOutputfactory == null) {
            xmlOutputfactory = new WstxOutputFactory();
        }
        // The cast works because Woodstox writers implement the stax2 interface.
        return (XMLStreamWriter2) xmlOutputfactory.createXMLStreamWriter(stream);
    }

    /**
     * The main entry point for the object to parse the given XML InputStream.
     * <p>
     * This will parse the document using the XMLStreamReader from the shared factory. The
     * MessageMetadataDocument (MMD) element, its Metadata nodes and Payload nodes are handled by
     * parseMessageMetadataDocument, parseMetadata and parsePayloads respectively.
     * <p>
     * Document object structure: MessageMetadataDocument
     * 
     * <pre>
     * Metadata
     * Metadata
     * (...)
     *   MessagePayloads
     * Payload
     * Payload
     * (...)
     * 	</pre>
     * 
     * @param stream
     *            InputStream containing the XML representation of a Metadata Document
     * @throws MessageMetadataDocumentException
     *             in case of any error
     */
    protected void parseDocument(InputStream stream)
            throws MessageMetadataDocumentException {
        try {
            // The reader is not closed here, and the input stream stays owned by the caller.
            XMLStreamReader2 mmdStreamReader = createXMLStreamReader(stream);

            // Start traversing the XML document. Look for the first
            // START_ELEMENT event and send it to the the
            // Message Metadata Document parser.
            for (int event = mmdStreamReader.next(); event != XMLStreamReader.END_DOCUMENT; event = mmdStreamReader
                    .next()) {
                // Only top-level start elements are seen here, because
                // parseMessageMetadataDocument reads up to the document element's end tag. A root
                // with any other name fails the parse.
                if (event == XMLStreamReader.START_ELEMENT) {
                    QName elementName = mmdStreamReader.getName();
                    // At this point, there should always be a
                    // MessageMetadataDocument element node.
                    if (!BaseMetadataDocument.MSG_METADATA_DOCUMENT_ELEM
                            .equals(elementName.getLocalPart())) {
                        throw new MessageMetadataDocumentException(
                                "MessageMetadataDocument node is missing or empty");
                    }
                    parseMessageMetadataDocument(mmdStreamReader);
                }
            }
        } catch (MessageMetadataDocumentException mmde) {
            // Rethrown unchanged so it is not wrapped a second time by the handler below.
            throw mmde;
        } catch (Exception ex) {
            // Any other failure, including runtime exceptions, is wrapped together with the full
            // chain of causes in its message.
            throw new MessageMetadataDocumentException("parseDocument caught Exception: "
                    + ExceptionUtil.getRecursiveMessage(ex, true), ex);
        }
    }

    /**
     * @return boolean representation of the value param.
     */
    protected static boolean parseBoolean(String value) {
        return StringUtil.isTrue(value);
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "RV_ABSOLUTE_VALUE_OF_HASHCODE", justification = "we are simply creating a semi-unique string, the generated value will not be used to validate the object's hash.")
    protected static String generateIDValue() {
        String host = GINetUtil.getInstance().getNetworkName();

        // StringBuffer does not override hashCode, so this is the identity hash of the new buffer
        // and not a hash of its contents.
        StringBuffer s = new StringBuffer();
        // The result is "ID", then the hash digits, the current time in milliseconds and the
        // network name. For example: "ID" + "1234" + millis + host.
        s.append("ID").append(Math.abs(s.hashCode())).append(System.currentTimeMillis())
                .append(host);

        return s.toString();
    }

    /**
     * Walks the MessageMetadataDocument.
     * <p>
     * This will parse the given parser's START_ELEMENT nodes which identify all the given Metadata
     * nodes with their respective attributes, and payload list.
     * 
     * @param mmd
     *            Documents current XMLStreamReader
     * @throws MessageMetadataDocumentException
     *             in any case of XMLStreamException
     */
    protected void parseMessageMetadataDocument(XMLStreamReader2 mmd)
            throws MessageMetadataDocumentException {
        // The attributes must be read while the reader still sits on the start element, before
        // nextTag moves it. A missing attribute yields null.
        id = mmd.getAttributeValue(null, ID_ATTR);

        protocol = mmd.getAttributeValue(null, PROTOCOL_ATTR);

        protocolVersion = mmd.getAttributeValue(null, PROTOCOL_VERSION_ATTR);

        try {
            // Walk to the next registered element. If
            // no more START_ELEMENT events are found, nextTag()
            // returns END_ELEMENT and indicates it's time
            // to leave this method.
            while (mmd.nextTag() == XMLStreamReader.START_ELEMENT) {
                // nextTag skips whitespace, comments and processing instructions, but throws on
                // any other text. Non-blank text directly inside the document element therefore
                // fails the parse.
                String elementTagName = mmd.getName().getLocalPart();
                if (BaseMetadataDocument.METADATA_ELEM.equals(elementTagName)) {
                    // Each handler must leave the reader on its element's end tag, so that the
                    // next nextTag continues at sibling level.
                    parseMetadata(mmd);
                } else if (BaseMetadataDocument.MESSAGE_PAYLOADS_ELEM.equals(elementTagName)) {
                    parsePayloads(mmd);
                } else {
                    // Skipped. CAN HAPPEN (E.G. to support Private extensions)
                    mmd.skipElement();
                }
            }
        } catch (XMLStreamException ex) {
            // Wrapped so that callers see only MessageMetadataDocumentException.
            throw new MessageMetadataDocumentException(ex);
        }
    }

    /**
     * Creates the MetaDataItem objects using the given parser.
     * <p>
     * Sample of initial data:
     * 
     * <pre>
     *  &lt;MessageMetadataDocument id=&quot;MddSample&quot; protocol=&quot;msg-specific-xml&quot; protocolVersion=&quot;0.0.1&quot;&gt; 
     * 		this	-&gt;&lt;Metadata name=&quot;metadata1&quot; type=&quot;type&quot;&gt;value&lt;/Metadata&gt; 
     * 		&lt;MessagePayloads&gt; 
     * 			&lt;Payload id=&quot;Part1&quot; 
     * 				packagingLocation=&quot;URI&quot; 
     * 				removePayloadAfterProcessing=&quot;true&quot;&gt; 
     * 				&lt;Metadata name=&quot;metadata1&quot; type=&quot;type&quot;&gt;value&lt;/Metadata&gt;
     * 				&lt;Location type=&quot;filePath&quot;&gt;fileName&lt;/Location&gt; 
     * 			&lt;/Payload&gt; 
     * 		&lt;/MessagePayloads&gt; 
     *  &lt;/MessageMetadataDocument&gt; 
     * </pre>
     * 
     * @param streamReader
     *            Current START_ELEMENT points to Metadata element.
     * 
     * @throws MessageMetadataDocumentException
     *             in case of data issues.
     * @see Metadata#Metadata(XMLStreamReader2)
     */
    protected void parseMetadata(XMLStreamReader2 streamReader)
            throws MessageMetadataDocumentException {
        Metadata metadata = new Metadata(streamReader);
        // No duplicate check is made, unlike for payloads: the last Metadata with a given name
        // wins.
        this.metadata.put(metadata.getName(), metadata);
    }

    /**
     * Creates a Payload object for each Payload child element of the parser's current
     * MessagePayloads element and adds it to this document.
     * <p>
     * This method can be overriden for protocols which support more fields than 'id'and 'location'.
     * 
     * @param payloadsStreamReader
     *            Current START_ELEMENT points to Payloads element.
     * 
     * @throws MessageMetadataDocumentException
     *             in case of data parsing issues or duplicate payload ids
     * @see #createPayload(XMLStreamReader2)
     */
    protected void parsePayloads(XMLStreamReader2 payloadsStreamReader)
            throws MessageMetadataDocumentException {
        try {
            while (payloadsStreamReader.nextTag() == XMLStreamReader.START_ELEMENT) {
                String elementTagName = payloadsStreamReader.getName().getLocalPart();
                if (BaseMetadataDocument.PAYLOAD_ELEM.equals(elementTagName)) {

                    // A subclass hook; a null result means the element is skipped.
                    Payload payload = createPayload(payloadsStreamReader);
                    if (payload != null) {

                        // A repeated id fails the whole parse. Payloads parsed before the
                        // duplicate stay in the map.
                        if (payloads.containsKey(payload.getId())) {
                            throw new MessageMetadataDocumentException(
                                    "Duplicate IDs for payload : " + payload.getId());
                        }
                        payloads.put(payload.getId(), payload);
                    }
                } else {
                    // Skipped. CAN HAPPEN (E.G. to support Private extensions)
                    payloadsStreamReader.skipElement();
                }
            }
        } catch (XMLStreamException ex) {
            throw new MessageMetadataDocumentException(ex);
        }
    }

    /**
     * Custom method that allows subclasses to provide their own Payload descendant during
     * parsePayloads
     * 
     * @param streamReader
     *            handler for the payload
     * @return Payload
     * @throws MessageMetadataDocumentException
     *             in case of data parsing issues
     */
    protected Payload createPayload(XMLStreamReader2 streamReader)
            throws MessageMetadataDocumentException {
        return new Payload(streamReader);
    }

    /**
     * Creates the Message Metadata Document (in XML format) from the exising data and writes it to
     * the given output stream.
     * 
     * @param stream
     *            target for the XML generated document
     * @param message
     *            Message the document belongs to; not used here
     * @throws MessageMetadataDocumentException
     *             Exception wrapping any problem additional information
     */
    public void writeTo(OutputStream stream, Message message)
            throws MessageMetadataDocumentException {
        try {
            XMLStreamWriter2 mmdStreamWriter = createXMLStreamWriter(stream);
            mmdStreamWriter.writeStartDocument();
            // Start MESSAGE_METADATA_DOCUMENT element
            mmdStreamWriter.writeStartElement(MSG_METADATA_DOCUMENT_ELEM);

            // Generate and write the id if not found
            if (StringUtil.isNullEmptyOrBlank(id)) {
                // The generated id is kept in the field, so later writes of this document reuse
                // the same id.
                id = generateIDValue();
            }
            mmdStreamWriter.writeAttribute(ID_ATTR, id);

            // If the protocol is not specified, leave the protocol null
            if (!StringUtil.isNullEmptyOrBlank(protocol)) {
                // A blank protocol or protocolVersion is left out rather than written as an empty
                // attribute.
                mmdStreamWriter.writeAttribute(PROTOCOL_ATTR, protocol);
            }

            // If the protocolVersion is not specified, leave the protocolVersion
            // null
            if (!StringUtil.isNullEmptyOrBlank(protocolVersion)) {
                mmdStreamWriter.writeAttribute(PROTOCOL_VERSION_ATTR, protocolVersion);
            }
            // All metadata is written before the MessagePayloads element.
            Iterator<Metadata> metadata = getMetadata().iterator();

            while (metadata.hasNext()) {
                Metadata md = metadata.next();
                md.createElement(mmdStreamWriter);
            }
            mmdStreamWriter.flush();

            // Start MESSAGE_PAYLOADS element
            if (payloads.size() > 0) {
                // The MessagePayloads element is omitted entirely when there are no payloads.
                mmdStreamWriter.writeStartElement(MESSAGE_PAYLOADS_ELEM);

                for (Payload payload : getPayloads()) {
                    payload.createElement(mmdStreamWriter);
                }

                // End MESSAGE_PAYLOADS element
                mmdStreamWriter.writeEndElement();
            }

            // End MESSAGE_METADATA_DOCUMENT element
            mmdStreamWriter.writeEndElement();

            mmdStreamWriter.writeEndDocument();
            mmdStreamWriter.flush();
            // Under the StAX contract, closing the writer does not close the underlying output
            // stream, so the caller still has to close it.
            mmdStreamWriter.close();
        } catch (XMLStreamException err) {
            throw new MessageMetadataDocumentException("writeTo caught Exception", err);
        }
    }

    /**
     * Sets the fromParty.
     * 
     * @param fromParty
     *            partyDetails to set
     */
    public void setFromParty(PartyDetails fromParty) {
        this.fromParty = fromParty;
    }

    /**
     * Sets the toParty.
     * 
     * @param toParty
     *            partyDetails to set
     */
    public void setToParty(PartyDetails toParty) {
        this.toParty = toParty;
    }

    /**
     * Sets the metadata.
     * 
     * @param metadata
     *            The metadata to set
     */
    public void setMetadata(Map<String, Metadata> metadata) {
        // The given map is used directly, not copied, so later additions go into the caller's map.
        // A null map fails on the next access.
        this.metadata = metadata;
    }

}
