package com.elronor.collaboration.genericdocument;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.webservices.collaboration.metadatadoc.ebxml.PartyDetails;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.codehaus.stax2.XMLStreamReader2;

/**
 * GenericMetadataDocument
 */
public class GenericMetadataDocument extends BaseMetadataDocument {

    /**
     * Used only to report a failed copy.
     */
    private static final Logger logger = Logger.getLogger(GenericMetadataDocument.class
            .getName());

    /**
     * Set only by the Message constructor. initialize dereferences it, so initialize needs a
     * document built that way. Documents parsed from a stream or copied keep it null.
     */
    private Message message;

    /**
     * Message metadata with these exact names, compared case-sensitively, is not carried into the
     * document by initialize. The set is filled once when the class is loaded and shared by all
     * instances.
     */
    private static Set<String> excludedMetadata = new HashSet<String>();
    static {
        excludedMetadata.add("Direction");
        excludedMetadata.add("ProductionFilename");
        excludedMetadata.add("ediint.DocumentVersion");
        excludedMetadata.add("IsChildPayload");
        excludedMetadata.add("ContentMimeType");
        excludedMetadata.add("ediint.IsMDN");
        excludedMetadata.add("DocumentType");
        excludedMetadata.add("EdiControlId");
        excludedMetadata.add("DocumentClass");
        excludedMetadata.add("Rejected");
        excludedMetadata.add("BusinessProtocolVersion");

        excludedMetadata.add("ConsumptionFilenameExtension");
        excludedMetadata.add("UnpackagedBusinessProtocol");
        excludedMetadata
                .add("UnpackagedBusinessProtocolVersion");
        excludedMetadata.add("UnpackagedMessageId");
        excludedMetadata.add("PackagedBusinessProtocol");
        excludedMetadata
                .add("PackagedBusinessProtocolVersion");
        excludedMetadata.add("PackagedMessageId");
        excludedMetadata.add("ConsumptionFilename");

        excludedMetadata.add("DocumentTypeId");
        excludedMetadata.add("ediint.DocumentType");
        excludedMetadata.add("SenderPartyId");
        excludedMetadata.add("ReceiverPartyId");
        excludedMetadata
                .add("ConsumptionExchangePointId");
        excludedMetadata.add("ReceiverRoutingId");
        excludedMetadata.add("ReceiverPartyName");
        excludedMetadata.add("SenderRoutingId");
        excludedMetadata.add("SenderPartyName");
    }

    /**
     * Default generic metadata document constructor.
     */
    public GenericMetadataDocument() {
        super();
    }

    /**
     * Convenience constructor for data conversion.
     * 
     * @param in
     *            Message
     */
    public GenericMetadataDocument(Message in) throws MessageMetadataDocumentException {
        // Nothing is read from the message here; that happens in initialize.
        this();
        this.message = in;
    }

    /**
     * Constructor for the InputStream
     * 
     * @param document
     *            InputStream to the MessageMetadataDocument
     * 
     * @throws MessageMetadataDocumentException
     *             if the document cannot be parsed
     */
    public GenericMetadataDocument(InputStream document)
            throws MessageMetadataDocumentException {
        super(document);

    }

    /**
     * Copy constructor
     * 
     * @param document
     *            GenericMetadataDocument instance from which all the data must be copied
     */
    public GenericMetadataDocument(GenericMetadataDocument document) {
        super(document);
    }

    /**
     * Initializes the document from the party details and the metadata of the message. The
     * transport parameters are set in the right order as specified by the generic mmd.
     * 
     * @throws MessageMetadataDocumentException
     *             if the To or From party details are missing
     */
    public void initialize() throws MessageMetadataDocumentException {
        // setToParty and setFromParty must be called before this. The party steps throw if either
        // party is null, and they run before any message metadata is added.
        setProtocol(GENERIC);
        setProtocolVersion(GENERIC_VERSION);
        setToPartyDetails();
        setFromPartyDetails();
        com.elronor.collaboration.Metadata metadata = null;
        Iterator i = message.getMetadataMap().iterator();
        while (i.hasNext()) {
            metadata = (com.elronor.collaboration.Metadata) i.next();
            // Blank values are dropped. "To" and "From" from the message are skipped so they
            // cannot replace the items just built from the party details, because addMetadataItem
            // overwrites by name.
            if (!StringUtil.isNullEmptyOrBlank(metadata.getValue())
                    && !TO_PARTY_ID.equals(metadata.getName())
                    && !FROM_PARTY_ID.equals(metadata.getName())
                    && !excludedMetadata.contains(metadata.getName())) {
                // Items copied from the message carry no type.
                Metadata data = new Metadata(metadata.getName(), null, metadata.getValue());
                addMetadataItem(data);
            }
        }

    }

    /**
     * Adds the "To" metadata item built from the ToParty details to the MMD doc object.
     * 
     * @throws MessageMetadataDocumentException
     *             if ToPartyDetails is null
     */
    protected void setToPartyDetails() throws MessageMetadataDocumentException {
        if (toParty == null) {
            throw new MessageMetadataDocumentException("To PartyDetails is null");
        }
        addMetadataItem(new Metadata(TO_PARTY_ID, toParty.getPartyIdType(), toParty
                .getPartyId()));
    }

    /**
     * Adds the "From" metadata item built from the FromParty details to the MMD doc object.
     * 
     * @throws MessageMetadataDocumentException
     *             if FromPartyDetails is null
     */
    protected void setFromPartyDetails() throws MessageMetadataDocumentException {
        if (fromParty == null) {
            throw new MessageMetadataDocumentException("From PartyDetails is null");
        }
        addMetadataItem(new Metadata(GenericMetadataDocument.FROM_PARTY_ID, fromParty
                .getPartyIdType(), fromParty.getPartyId()));
    }

    /**
     * Walks the MessageMetadataDocument.
     * <p>
     * This will parse the given parser's START_ELEMENT nodes which identify all the given Metadata
     * nodes with their respective attributes, and payload list.
     * 
     * @param mmd
     *            Documents current XMLStreamReader
     * 
     * 
     * @throws MessageMetadataDocumentException
     *             any exception thrown while parsing
     */
    @Override
    protected void parseMessageMetadataDocument(XMLStreamReader2 mmd)
            throws MessageMetadataDocumentException {
        // Order matters: all metadata must be parsed first, because the party details are read
        // from those items. The "To" and "From" items are then rebuilt from the details, replacing
        // the parsed ones by name.
        super.parseMessageMetadataDocument(mmd);

        parsePartyDetails();
        setToPartyDetails();
        setFromPartyDetails();
    }

    /**
     * Builds the To and From party details from the "To", "ToRole", "From" and "FromRole"
     * metadata items.
     * 
     * @throws MessageMetadataDocumentException
     *             if the To or From metadata item is missing
     */
    protected void parsePartyDetails() throws MessageMetadataDocumentException {
        // A missing "To" fails the parse. A missing "ToRole" only leaves the role null.
        Metadata party = getMetadataItem(TO_PARTY_ID);

        if (party == null) {

            throw new MessageMetadataDocumentException("To Metadata item is missing");
        }
        Metadata role = getMetadataItem(TO_ROLE);
        // The item value becomes the party id and the item type becomes the id type, which is the
        // reverse of what setToPartyDetails writes.
        toParty = new PartyDetails(party.getValue(), party.getType(),
                (role != null ? role.getValue() : null));

        party = getMetadataItem(FROM_PARTY_ID);
        // A missing "From" fails the parse. A missing "FromRole" only leaves the role null.
        if (party == null) {
            throw new MessageMetadataDocumentException("From Metadata item is missing");
        }
        role = getMetadataItem(FROM_ROLE);
        fromParty = new PartyDetails(party.getValue(), party.getType(),
                (role != null ? role.getValue() : null));

    }

    /**
     * @see com.elronor.collaboration.genericdocument.BaseMetadataDocument#copy()
     */
    @Override
    public Object copy() {
        Object theCopy = null;
        try {
            // The copy gets the base fields only. The message and the party details are not
            // copied.
            theCopy = new GenericMetadataDocument();
            copyInto(theCopy);
        } catch (Exception e) {
            // On failure the error is logged and null is returned, so callers must handle a null
            // copy.
            logger.error(null, e);
        }
        return theCopy;
    }

}
