/*
 * Holds a web trader document: a persisted record, owned by one web trader party, that points at a
 * payload file and keeps sender, receiver, folder, dates, string metadata and typed property
 * values. Static factories validate their input, write or copy the payload file when needed, fill
 * the record and persist it. Static finders build LegacyQuery lookups by message, owner, folder,
 * type, path or metadata. updateMetadata copies a message's packaging data onto the record and
 * then updateStatus derives the processing status, sometimes also updating the other party's copy.
 * Every persistent field goes through pc accessors that report reads and changes to an attached
 * OpenJPA StateManager.
 */
package com.elronor.collaboration.webtrader;

import com.dalrolia.common.core.util.DateUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.IAttributesHolder;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageHelper;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.PackagingMessageState;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.PropertyField;
import com.elronor.collaboration.PropertyFieldValue;
import com.elronor.collaboration.PropertyTemplate;
import com.elronor.collaboration.PropertyTemplateManager;
import com.elronor.collaboration.RejectedMessageState;
import com.elronor.collaboration.WebTraderParty;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.PagedView;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.ByteFormat;
import com.elronor.util.VirtualData;
import com.elronor.util.file.FileUtil;

import java.io.Externalizable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.KeyDependent;
import org.apache.openjpa.persistence.Persistent;
import org.apache.openjpa.persistence.PersistentMap;
import org.apache.openjpa.persistence.jdbc.ContainerTable;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.persistence.jdbc.ElementJoinColumn;
import org.apache.openjpa.persistence.jdbc.KeyColumn;
import org.apache.openjpa.persistence.jdbc.XJoinColumn;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Entity stored in the WebTraderDocuments table; the Class discriminator column records the
 * concrete class name, so any subclasses share this table. The class implements PersistenceCapable
 * itself, which is why every field access below goes through a pc accessor instead of touching the
 * field directly.
 */
@Entity
@Table(name = "WebTraderDocuments")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class Document extends AbstractPersistableObject
					   implements Copyable<Document>, IAttributesHolder, PersistenceCapable, Externalizable {
	private static final Logger logger = Logger.getLogger(Document.class);

	// Keys into the metadata map. updateMetadata fills most of them from the message's packaging
	// state and message metadata, and finders such as getDocumentsByMetadataValue search on them.
	public static final String METADATA_BUSINESSPROTOCOL = "bizProtocol";
	public static final String METADATA_WAS_SIGNED = "wasSigned";
	public static final String METADATA_SIGNING_CERTID = "signing.certificateId";
	public static final String METADATA_SIGNING_ALGORITHM = "signing.algorithm";
	public static final String METADATA_WAS_ENCRYPTED = "wasEncrypted";
	public static final String METADATA_ENCRYPT_CERTID = "encrypt.certificateId";
	public static final String METADATA_ENCRYPT_ALGORITHM = "encrypt.algorithm";
	public static final String METADATA_ENCRYPT_STRENGTH = "encrypt.strength";
	public static final String METADATA_COMPRESSION_TYPE = "compressionType";
	public static final String METADATA_MESSAGE_ID = "messageId";
	public static final String METADATA_MIME_TYPE = "mimetype";
	// Key under which the processing status is kept; its value is one of the STATUS_ constants
	// below, written by the factories and by updateStatus and read back through getDocumentStatus.
	public static final String METADATA_PROCESSING_STATUS = "status";
	public static final String METADATA_DOCUMENT_TYPE = "doctype";
	public static final String METADATA_CSOS_SIGNATURE_STATUS = "csos.requestSignature";
	public static final String METADATA_CSOS_ORDER_RECEIVER_PARTY_ID = "csos.receiver.partyId";
	public static final String METADATA_CSOS_ORDER_RECEIVER_ROUTING_ID = "csos.receiver.routingId";
	public static final String METADATA_CSOS_DEA_REGISTRATION_NUMBER = "csos.deaRegistrationNumber";
	public static final String METADATA_RECEIPT_REQUESTED_TYPE = "receipt.reqType";
	public static final String METADATA_RECEIPT_REQUESTED_ALGORITHM = "receipt.reqAlg";
	public static final String METADATA_RECEIPT_REF_MESSAGE_ID = "receipt.refMessageId";

	// Sort field name constants. The sort methods pass a sort field straight to the query as an
	// attribute name, except that getDocumentsByTypeAndWebTrader sorts in memory by metadata when
	// the field contains fda.
	public static final String SORT_FIELD_NAME = "name";
	public static final String SORT_FIELD_SENDER_NAME = "senderPartyName";
	public static final String SORT_FIELD_RECEIVER_NAME = "receiverPartyName";
	public static final String SORT_FIELD_SIZE = "size";
	public static final String SORT_FIELD_DATE = "date";
	public static final String SORT_FIELD_STATUS = "status";
	public static final String SORT_FIELD_PROPERTY_PREFIX = "property.";

	// Values stored under METADATA_PROCESSING_STATUS. updateStatus picks among failed, inprocess,
	// deliveredb2bi, delivered, deliveredread, deliveredunread, read, unread and sent; the error
	// factories write error and the file-copy factory writes inprocess.
	public static final String STATUS_DELIVERED = "delivered";
	public static final String STATUS_DELIVERED_B2Bi = "deliveredb2bi";
	public static final String STATUS_DELIVERED_READ = "deliveredread";
	public static final String STATUS_DELIVERED_UNREAD = "deliveredunread";
	public static final String STATUS_ERROR = "error";
	public static final String STATUS_FAILED = "failed";
	public static final String STATUS_INPROCESS = "inprocess";
	public static final String STATUS_READ = "read";
	public static final String STATUS_SENT = "sent";
	public static final String STATUS_UNREAD = "unread";
	// Not a status: setDownloaded uses it as the message metadata key under which it records when
	// the owning receiver downloaded the document.
	public static final String MESSAGE_DOWNLOADED_DATE = "Message read by recipient";

	// Serves both as a metadata key written by updateMetadata and as the persistent attribute name
	// queried by getDocumentsByIntegrationId; metadata lookups under this name are routed to the
	// IntegrationId column instead of the metadata table.
	public static final String INTEGRATION_ID = "integrationId";

	// Persistent attribute names used by getDocumentByMessageAndOwner and
	// getDocumentByMessageAndReceiver; they must keep matching the field names message, owner and
	// receiverParty.
	public static final String MESSAGE_ATTR = "message";
	public static final String OWNER_PARTY_ATTR = "owner";
	public static final String RECEIVER_PARTY_ATTR = "receiverParty";

	// Datastore key in column OID, generated on persist; it is the value wrapped in the LongId
	// object identity by pcNewObjectIdInstance and copied back by pcCopyKeyFieldsFromObjectId.
	@Id
	@Column(name = "OID")
	@GeneratedValue
	private long jpaId;

	// Optimistic-lock version in column JdoVersion; a nonzero value is one of the signs
	// pcIsDetached uses to treat an unmanaged instance as detached.
	@Version
	@Column(name = "JdoVersion")
	private int jpaVersion;

	// Display name shown in document lists. createUniqueFile also derives the payload file name
	// from it, so it must be set before any payload file is created.
	@Column(name = "Name")
	 private String name;

	// Folder the document is filed in. setParentFolder also mirrors the folder name and path into
	// the message metadata, and updateStatus compares the folder name against
	// webtrader.folder.sent.
	@ManyToOne(cascade = {CascadeType.PERSIST}, fetch = FetchType.LAZY)
	@JoinColumn(name = "ParentFolderOID")
	private Folder parentFolder;

	// Web trader party that holds this copy of the document; one message can yield one document
	// per owner, which is why the finders match on message and owner together.
	@OneToOne(cascade = {CascadeType.PERSIST},fetch = FetchType.LAZY)
	@JoinColumn(name = "OwnerPartyOID")
	private WebTraderParty owner;

	// Creation time in milliseconds since the epoch; every factory stamps it with the current
	// time.
	@Column(name = "DocumentDate")
	private long date;

	// Delivery time in milliseconds. Zero means not yet delivered, and the no-argument
	// setDeliveryDate fills it only while it is still zero, so the first delivery time is kept.
	@Column(name = "DeliveryDate")
	private long deliveryDate;

	// Time the receiver downloaded the document, set by setDownloaded and copied onto the sender's
	// document by updateStatus; zero until then.
	@Column(name = "DownloadDate")
	private long downloadDate;

	// Sending party; setSenderParty keeps senderPartyName in step with it.
	@OneToOne(cascade = {CascadeType.PERSIST},fetch = FetchType.LAZY)
	@JoinColumn(name = "SenderPartyOID")
	private Party senderParty;

	// Copy of the sender's party name in its own column so it can be queried and sorted;
	// setSenderParty fills it and getSenderPartyName rewrites it when the party has since been
	// renamed.
	@Column(name = "SenderPartyName")
	private String senderPartyName;

	// Receiving party; setReceiverParty keeps receiverPartyName in step with it.
	@OneToOne(cascade = {CascadeType.PERSIST}, fetch = FetchType.LAZY)
	@JoinColumn(name = "ReceiverPartyOID")
	private Party receiverParty;

    // Receiver counterpart of senderPartyName, kept in step by setReceiverParty and
    // getReceiverPartyName.
    @Column(name = "ReceiverPartyName")
	private String receiverPartyName;

	// Whether the document has been read; change it through setDownloaded, which also stamps the
	// download time and recomputes the status.
	@Column(name = "Downloaded")
	private boolean downloaded;

	// String metadata kept in table WebTraderMetadata, one row per key joined by DocumentOID, with
	// dependent keys so the rows go with the document. pcClearFields sets it to null before
	// loading, which is why getMetadata installs an empty map when it finds none.
	@PersistentMap(elementType = String.class, keyType = String.class,
    		keyCascade = CascadeType.PERSIST, elementCascade = CascadeType.PERSIST,
    		fetch = FetchType.LAZY)
    @ElementJoinColumn(name="MetadataValue")
    @KeyColumn(name="KeyName")
    @ContainerTable(name = "WebTraderMetadata", joinColumns = @XJoinColumn(name="DocumentOID"))
    @KeyDependent(true)
	private Map<String, String> metadata = new HashMap<String, String>();

	// Typed property values owned by this document through their owningParent field;
	// element-dependent with cascaded removal, so deleting the document deletes them. Maintained
	// through the IAttributesHolder methods near the end of the class.
	@OneToMany(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY, mappedBy = "owningParent")
	@ElementDependent(true)
	private List<PropertyFieldValue.DocumentPropertyFieldValue> documentProperties = new LinkedList<PropertyFieldValue.DocumentPropertyFieldValue>();

	// Message the document was sent or received by; many documents may share one message, one per
	// owner. updateMetadata and updateStatus return early when it is null.
	@ManyToOne(cascade = {CascadeType.PERSIST}, fetch = FetchType.LAZY)
	@JoinColumn(name = "MessageOID")
	private Message message = null;

	// Links a receipt or error document to the original document it is about; getReceipt and
	// getErrorDocuments query this column in the reverse direction.
	@OneToOne(cascade = {CascadeType.PERSIST}, fetch = FetchType.LAZY)
	@JoinColumn(name = "ReferencedOID")
	private Document referenceTo = null;

	// Stored in column DocumentType as the string from DocumentType.getValue and rebuilt with
	// DocumentType.fromString on load. The factories set it through pcSetdocumentType because
	// there is no public setter.
	@Persistent
    @Column(name = "DocumentType")
    @Externalizer("getValue")
    @Factory("com.elronor.collaboration.webtrader.DocumentType.fromString")
	private DocumentType documentType = DocumentType.NORMAL;

	// Payload size in bytes; -1 means unknown, for example a receipt whose content was not copied
	// or an error document whose file could not be written.
	@Column(name = "PayloadSize")
	private long size = -1;

	// Copied from the message by the factories and updateDocument, and stored in its own column so
	// getDocumentsByIntegrationId can query it directly.
	@Column(name = "IntegrationId")
	private String integrationId = null;

	// Absolute path of the payload file, with backslashes turned into forward slashes by
	// setFilePath; preRemove deletes the file it names.
	@Column(name = "FilePath")
	private String filePath;

	// Reads through the accessor so a managed instance reports the access to its state manager
	// first.
	public long getJpaId() {
		return this.pcGetjpaId(this);
	}

	public int getJpaVersion() {
		return this.pcGetjpaVersion(this);
	}

    // package private factories for unit tests
    static Document createDocumentForUnitTesting() {
    	// Returns an unpersisted document with only the field initializers applied: type NORMAL,
    	// size -1 and an empty metadata map, with no validation, message or file.
    	return new Document();
    }

    static Document createDocumentForUnitTesting(DocumentType type) {
    	Document doc = new Document();
    	// A fresh instance has no state manager, so this writes the field directly.
    	pcSetdocumentType(doc, type);
    	return doc;
    }

    /**
     * Create a document of the specified type. Use this
     * method instead of createDocument methods when the DocumentType
     * is only known at run-time.
     *
     * @param owner The owner of the document.
     * @param message The message that the Document was sent/received by.
     * @param documentType The specific DocumentType.
     * @return A new Document of type documentType, or null for DocumentType.IGNORED.
     */
    public static Document createDocument(WebTraderParty owner, Message message, DocumentType documentType) {
    	// NORMAL goes to the message-based factory with the name derived from the message;
    	// RECEIPT, ERROR and RECEIPT_ERROR go to their own factories, and IGNORED yields null, so
    	// callers must check the result for null.
    	if (documentType == DocumentType.NORMAL) {
    		return createDocument(owner,message,(String)null);
    	} else if (documentType == DocumentType.RECEIPT) {
    		return createReceiptDocument(owner,message);
    	} else if (documentType == DocumentType.ERROR) {
    		return createErrorDocument(owner,message);
    	} else if (documentType == DocumentType.IGNORED) {
    		// return null since this document is ignored and we do not want to keep track of it
    		return null;
    	} else if (documentType == DocumentType.RECEIPT_ERROR) {
    		return createErrorReceiptDocument(owner,message);
    	}
    	// Reached for any other DocumentType value and for a null type, which matches none of the
    	// comparisons above.
    	return createDocument(owner, message, (String)null);
    }

    // Builds, files in the owner's inbox and persists an error document about a failed receipt.
    // Throws IllegalArgumentException for a null owner or message. The name is Error sending
    // receipt when the owner sent the message, otherwise Error receiving receipt. A text file with
    // date, parties, receipt message id and rejection reason is written under the owner's
    // production exchange point; when that fails the document is still persisted, only without a
    // path and with size -1.
    private static Document createErrorReceiptDocument(WebTraderParty owner, Message message) {
        if (owner == null) {
            throw new IllegalArgumentException("Could not create a web trader error document: owner is null.");
        }

        if (message == null) {
            throw new IllegalArgumentException("Could not create a web trader error document: message is null.");
        }

        // Owner and sender are compared by party id, so a different instance of the same party
        // still counts as the sender.
        boolean isOwnerSender = isOwnerSender(owner, message);
        String name = isOwnerSender ? "Error sending " : "Error receiving ";
        name += "receipt";

        Document doc = new Document();
        doc.setName(name);
        doc.setOwner(owner);
        doc.setSenderParty(message.getSenderParty());
        doc.setReceiverParty(message.getReceiverParty());
        doc.setDate(new Date().getTime()); // default to current date

        doc.setParentFolder(owner.getInbox());
        pcSetdocumentType(doc, DocumentType.RECEIPT_ERROR);
        // Status error is written before updateMetadata, which runs updateStatus and may replace
        // it with a status derived from the message, such as failed for a rejected message.
        doc.getMetadata().put(Document.METADATA_PROCESSING_STATUS, Document.STATUS_ERROR);
        doc.setIntegrationId(message.getIntegrationId());
        // Attaches the message and copies its metadata. setParentFolder ran earlier while no
        // message was attached, so the folder name and path are not mirrored into this message's
        // metadata.
        doc.updateMetadata(message);

        // Returns null when the owner has no production exchange point URL; the name was set above
        // because the file name is derived from it.
        File file = doc.createUniqueFile();
        if (file != null) {
            try {

                FileOutputStream out = new FileOutputStream(file);
                PrintWriter writer = new PrintWriter(out);
                writer.println(name);
                writer.println();

                // display created date
                writer.print("Date: ");
                // Four or more pattern letters make SimpleDateFormat print the full month name and
                // the full time zone name; getDate returns a long, which format accepts as a
                // Number of milliseconds.
                SimpleDateFormat formatter = new SimpleDateFormat("MMMMMMMMMMMMM dd, yyyy - HH:mm:ss zzzzzzzzzzzzzzz");
                writer.println(formatter.format(doc.getDate()));

                // display sender
                writer.print("From: ");
                // unknown is printed only when no name is available; reading the name can rewrite
                // the stored copy in a transaction, see getSenderPartyName.
                writer.println(doc.getSenderPartyName() == null ? "unknown" : doc.getSenderPartyName());

                // display receiver
                writer.print("To: ");
                writer.println(doc.getReceiverPartyName() == null ? "unknown" : doc.getReceiverPartyName());

                // display the receipt message ID if it is known
                String messageId = message.getCurrentMessageId();
                // Only a non-blank id is printed, and it comes from the message itself rather than
                // from stored document metadata as in createErrorDocument.
                if (!StringUtil.isNullEmptyOrBlank(messageId)) {
                    writer.print("Receipt message ID: ");
                    writer.println(messageId);
                }

                // display reason message failed, if one
                String failedReason = getFailedReason(message);
                if (failedReason != null) {
                    writer.println();
                    writer.print("Reason: ");
                    writer.println(failedReason);
                }

                // close writer
                writer.close();
                // The PrintWriter close above already flushed and closed this stream, so this
                // second close has no further effect on the file.
                out.close();

                // set the path and size of document
                doc.setFilePath(file);
                // The size is read from disk after closing, so it counts the bytes actually
                // written.
                doc.setSize(file.length());

            } catch (IOException e) {
                logger.error("Could not create a web trader error document.", e);
            }
        } else {
            // Reached when createUniqueFile returned null; the document is still persisted below,
            // without a file path and with size -1.
            logger.error("Could not create a web trader error document.  A unique file could not be created.");
        }

        // Uses the entity manager PersistenceUtil associates with the message, else the current
        // one. EntityTransaction.begin throws IllegalStateException when a transaction is already
        // active on that manager, so callers must not hold one open.
        EntityManager dsm = Document.getEntityManager(message);
        dsm.getTransaction().begin();
        dsm.persist(doc);
        dsm.getTransaction().commit();

        return doc;
    }

	// Builds, files in the owner's inbox and persists an error document about a failed message.
	// First every NORMAL document of this owner for the message gets the message's integration id
	// and fresh metadata, and the first of them becomes referenceTo. Throws
	// IllegalArgumentException for a null owner or message. The text file matches the error
	// receipt one but prints the original document's message id; the document is persisted even
	// when the file cannot be written.
	private static Document createErrorDocument(WebTraderParty owner, Message message) {
        if (owner == null) {
            throw new IllegalArgumentException("Could not create a web trader error document: owner is null.");
        }
        if (message == null) {
            throw new IllegalArgumentException("Could not create a web trader error document: message is null.");
        }

        // get the doc for the specified message
        Collection<Document> docs = Document.getDocumentByMessageAndOwner(owner,message);
        Document original = null;
        for (Document document : docs) {
            // Receipt and error documents for the same message are skipped; only NORMAL ones are
            // refreshed and can become the reference.
            if (DocumentType.NORMAL == document.getDocumentType()) {
                // capture integration id
                document.setIntegrationId(message.getIntegrationId());

                // update metadata
                document.updateMetadata(message);

                // take first one as reference
                if (original == null) {
                    original = document;
                }
            }
        }
        boolean isOwnerSender = isOwnerSender(owner, message);
        // Example: an owner who sent a message with production file name invoice.xml gets Error
        // sending invoice.xml; a blank derived name gives Error sending document instead.
        String documentName = Document.getDocumentName(message);
        String name = isOwnerSender ? "Error sending " : "Error receiving ";
        name += StringUtil.isNullEmptyOrBlank(documentName) ? "document" : documentName;

        Document doc = new Document();
        // Stays null when the owner holds no NORMAL document for the message, and then no message
        // id line is written.
        doc.setReferenceTo(original);
        doc.setName(name);
        doc.setOwner(owner);
        doc.setSenderParty(message.getSenderParty());
        doc.setReceiverParty(message.getReceiverParty());
        doc.setDate(new Date().getTime()); // default to current date

        // No message is attached to this new document, so setParentFolder leaves the message
        // metadata untouched.
        doc.setParentFolder(owner.getInbox());
        pcSetdocumentType(doc, DocumentType.ERROR);
        // Unlike the error receipt, updateMetadata is never called here, so this status stays
        // error and the document keeps no message link and no integration id.
        doc.getMetadata().put(Document.METADATA_PROCESSING_STATUS, Document.STATUS_ERROR);

        File file = doc.createUniqueFile();
        if (file != null) {
            try {

                FileOutputStream out = new FileOutputStream(file);
                PrintWriter writer = new PrintWriter(out);
                writer.println(name);
                writer.println();

                // display created date
                writer.print("Date: ");
                SimpleDateFormat formatter = new SimpleDateFormat("MMMMMMMMMMMMM dd, yyyy - HH:mm:ss zzzzzzzzzzzzzzz");
                writer.println(formatter.format(doc.getDate()));

                // display sender
                writer.print("From: ");
                writer.println(doc.getSenderPartyName() == null ? "unknown" : doc.getSenderPartyName());

                // display receiver
                writer.print("To: ");
                writer.println(doc.getReceiverPartyName() == null ? "unknown" : doc.getReceiverPartyName());

                if (original != null) {
                    // display first document's message id as message id for error message
                    String messageId = original.getMetadata().get(Document.METADATA_MESSAGE_ID);
                    if (!StringUtil.isNullEmptyOrBlank(messageId)) {
                        writer.print("Message ID: ");
                        writer.println(messageId);
                    }
                }

                // display reason message failed, if one
                String failedReason = getFailedReason(message);
                if (failedReason != null) {
                    writer.println();
                    writer.print("Reason: ");
                    writer.println(failedReason);
                }

                // close writer
                writer.close();
                out.close();

                // set the path and size of document
                doc.setFilePath(file);
                doc.setSize(file.length());

            } catch (IOException e) {
                logger.error("Could not create a web trader error document.", e);
            }
        } else {
            logger.error("Could not create a web trader error document.  A unique file could not be created.");
        }

        EntityManager dsm = Document.getEntityManager(message);
        dsm.getTransaction().begin();
        dsm.persist(doc);
        dsm.getTransaction().commit();

        return doc;
    }

    // Returns false for a null owner, a null message or a message without sender; otherwise
    // compares party ids with equals.
    private static boolean isOwnerSender(WebTraderParty owner, Message message) {
        if (owner == null || message == null) {
            return false;
        }
        Party sender = message.getSenderParty();
        return sender != null && owner.getId().equals(sender.getId());
    }

    // Reads the reason from the message's Rejected state; null when there is no message, no
    // Rejected state or no stored reason. The state is cast to RejectedMessageState, so whatever
    // is registered under Rejected must be of that type.
    private static String getFailedReason(Message message) {
        if (message == null) {
            return null;
        }
        String reason = null;
        RejectedMessageState state = (RejectedMessageState)message.getState("Rejected");
        if (state != null) {
            reason = state.getReason();
        }
        return reason;
    }

    // Builds and persists a document for a receipt message. Throws IllegalArgumentException unless
    // owner and message are given, the message is a receipt and both parties have an id and a
    // non-blank name. The document starts with size -1 and no file; updateMetadata then links it
    // to the original document and copies the receipt content when it can.
    private static Document createReceiptDocument(WebTraderParty owner, Message message) {
        if (owner == null) {
            throw new IllegalArgumentException("Could not create a web trader receipt document: owner is null.");
        }
        if (message == null) {
            throw new IllegalArgumentException("Could not create a web trader receipt document: message is null.");
        }
        if (!message.isReceipt()) {
            throw new IllegalArgumentException("Could not create a web trader receipt document: message is not a receipt.");
        }
        Party senderParty = message.getSenderParty();
        Party receiverParty = message.getReceiverParty();
        if (senderParty == null) {
            throw new IllegalArgumentException("Could not create a web trader document: sender party is null.");
        }
        if (senderParty.getId() == null) {
            throw new IllegalArgumentException("Could not create a web trader document: sender party id is null.");
        }
        if(StringUtil.isNullEmptyOrBlank(senderParty.getPartyName())) {
            throw new IllegalArgumentException("Could not create a web trader document: sender party name is null or empty.");
        }
        if (receiverParty == null) {
            throw new IllegalArgumentException("Could not create a web trader document: receiver party is null.");
        }
        if (receiverParty.getId() == null) {
            throw new IllegalArgumentException("Could not create a web trader document: receiver party id is null.");
        }
        if(StringUtil.isNullEmptyOrBlank(receiverParty.getPartyName())) {
            throw new IllegalArgumentException("Could not create a web trader document: receiver party name is null or empty.");
        }

        Document doc = new Document();
        // Example: a receipt for a message whose production file name was order.edi is named
        // Receipt for order.edi.txt; see getDocumentName for the fallbacks.
        doc.setName(getDocumentName(message));
        doc.setSize(-1);
        // Name and owner are set before updateMetadata because copyReceiptContent needs the owner
        // and createUniqueFile needs the name to place the copied receipt.
        doc.setOwner(owner);
        doc.setSenderParty(senderParty);
        doc.setReceiverParty(receiverParty);
        doc.setDate(new Date().getTime()); // default to current date
        doc.setIntegrationId(message.getIntegrationId());
        doc.updateMetadata(message);

        // The receipt goes to Sent when the owner sent it, to Inbox when the owner received it,
        // and gets no folder when the owner is neither party.
        if (owner.getId().equals(senderParty.getId())) {
            doc.setParentFolder(owner.getSent());
        } else if (owner.getId().equals(receiverParty.getId())) {
            doc.setParentFolder(owner.getInbox());
        }

        pcSetdocumentType(doc, DocumentType.RECEIPT);
        EntityManager dsm = Document.getEntityManager(message);
        dsm.getTransaction().begin();
        dsm.persist(doc);
        dsm.getTransaction().commit();

        return doc;
    }

	/**
	 * Creates and persists a document from a message and fills its metadata
	 * through updateMetadata.
	 *
	 * @param owner The web trader document owner.
	 * @param message The message to obtain the document data from.  Required.
	 * @param displayName The document name displayed in a document list.  Optional.  If not specified
	 * 			the document name derived from the message will be applied as the document display name.
	 * @return The document.
	 */
	public static Document createDocument(WebTraderParty owner,Message message,String displayName) {
		// Each check throws IllegalArgumentException: message, derived name, owner, both parties
		// with an id and a non-blank name, file path, and at least one party being a web trader,
		// in that order.
		if (message == null) {
			throw new IllegalArgumentException("Could not create a web trader document: message is null.");
		}

        final String name = getDocumentName(message);
		Party senderParty = message.getSenderParty();
		Party receiverParty = message.getReceiverParty();
		String filePath = message.getProductionUrl();
		if (StringUtil.isNullEmptyOrBlank(name)) {
			throw new IllegalArgumentException("Could not create a web trader document: name is null or empty.");
		}
		if (!StringUtil.isNullEmptyOrBlank(filePath)) {
			// The stored path is the production URL directory joined with the derived name.
			// Example: production URL /data/out and name order.edi give /data/out/order.edi;
			// setFilePath later turns any backslashes into forward slashes.
			filePath = new File(new File(filePath), name).getPath();
		}
		if (owner == null) {
			throw new IllegalArgumentException("Could not create a web trader document: owner is null.");
		}
		if (senderParty == null) {
			throw new IllegalArgumentException("Could not create a web trader document: sender party is null.");
		}
		if (senderParty.getId() == null) {
			throw new IllegalArgumentException("Could not create a web trader document: sender party id is null.");
		}
        if(StringUtil.isNullEmptyOrBlank(senderParty.getPartyName())) {
            throw new IllegalArgumentException("Could not create a web trader document: sender party name is null or empty.");
        }
		if (receiverParty == null) {
			throw new IllegalArgumentException("Could not create a web trader document: receiver party is null.");
		}
		if (receiverParty.getId() == null) {
			throw new IllegalArgumentException("Could not create a web trader document: receiver party id is null.");
		}
        if(StringUtil.isNullEmptyOrBlank(receiverParty.getPartyName())) {
            throw new IllegalArgumentException("Could not create a web trader document: receiver party name is null or empty.");
        }
        if (StringUtil.isNullEmptyOrBlank(filePath)) {
            throw new IllegalArgumentException("Could not create a web trader document: file path is null or empty.");
        }
        // A message between two parties that are both not web traders is rejected here.
        if (!(senderParty instanceof WebTraderParty) &&
            !(receiverParty instanceof WebTraderParty)) {
            throw new IllegalArgumentException("Could not create a web trader document: sender or receiver party must be a web trader.");
        }
        // A null or blank display name falls back to the name derived from the message, so the
        // stored name is never blank.
        if (StringUtil.isNullEmptyOrBlank(displayName)) {
            displayName = name;
        }

        Document doc = new Document();
        doc.setName(displayName);
        doc.setFilePath(filePath);
        doc.setOwner(owner);
        doc.setSenderParty(senderParty);
        doc.setReceiverParty(receiverParty);
        doc.setDate(new Date().getTime()); // default to current date
        doc.setIntegrationId(message.getIntegrationId());
        // updateMetadata runs before setParentFolder so the message is already attached when
        // setParentFolder mirrors the folder name and path into the message metadata.
        doc.updateMetadata(message);

        // Message-based documents always land in the owner's inbox, whether the owner is sender or
        // receiver.
        doc.setParentFolder(owner.getInbox());
        // Size is the length of the message content; with null content it stays at its initial -1.
        if (message.getContent() != null) {
            doc.setSize(message.getContent().length());
        }
        pcSetdocumentType(doc, DocumentType.NORMAL);
        EntityManager dsm = Document.getEntityManager(message);
        dsm.getTransaction().begin();
        dsm.persist(doc);
        dsm.getTransaction().commit();
        return doc;

	}

    // Writes the data to a new file under the owner's production exchange point and returns a
    // document for it, with the owner as sender, the doctype's value as name and the inbox as
    // folder when none is given. Persists only when storeDoc is true; otherwise the file exists
    // but the returned document is unpersisted. Throws IllegalArgumentException for a null owner,
    // receiver or data, and passes on IOExceptions from writing.
    public static Document createDocument(WebTraderParty owner,
            Party receiverParty,
            VirtualData data,
            Folder destFolder,
            DocumentType doctype,
            boolean storeDoc) throws IOException {

        // verify input
        if(owner == null) {
            throw new IllegalArgumentException(
                    "Could not create a web trader document: owner is null.");
        }
        if(receiverParty == null) {
            throw new IllegalArgumentException(
                    "Could not create a web trader document: receiverParty is null.");
        }
        if(data == null) {
            throw new IllegalArgumentException(
                    "Could not create a web trader document: data is null.");
        }

        if(destFolder == null) {
            destFolder = owner.getInbox();
        }

        // The exchange point URL is used as a plain directory path.
        File destDir = new File(
                owner.getProductionExchangePoint().getUrl());


        // create destination directory if necessary
        boolean mkdir=true;
        // A failed mkdirs is only logged and processing continues.
        if (!destDir.exists()) {
            mkdir =  destDir.mkdirs();
        }
        if (!mkdir) {
            logger.error("Error creating directory: " + destDir.getName());
        }

        // The unique file name is based on the fixed base name document.
        File destFile =  FileUtil.getUniqueName(destDir, "document");

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(destFile);
            data.writeTo(out);

        } finally {
            // The stream is closed even when writeTo throws, and the exception then propagates
            // before any document is created.
            if (out != null) {
                out.close();
            }
        }

        Document doc = new Document();
        doc.setName(doctype.getValue());
        doc.setFilePath(destFile);
        doc.setOwner(owner);
        // sender of document is always the owner with this api
        doc.setSenderParty(owner);
        doc.setReceiverParty(receiverParty);
        doc.setDate(new Date().getTime()); // default to current date
        // Size comes from the written file, in bytes.
        doc.setSize(destFile.length());
        pcSetdocumentType(doc, doctype);
        doc.setParentFolder(destFolder);

        // make sure user set filePath
        if(doc.getFilePath() == null) {
            throw new IOException("Document not created.  File path is null.");
        }


        if(storeDoc) {
            // With a null message this is the current entity manager; no transaction may already
            // be active on it.
            EntityManager dsm = Document.getEntityManager(null);
            dsm.getTransaction().begin();
            dsm.persist(doc);
            dsm.getTransaction().commit();
        }
        return doc;
    }

    public static Document createDocument(WebTraderParty owner,
                                            Party receiverParty,
                                            VirtualData data,
                                            Folder destFolder,
                                            DocumentType doctype) throws IOException {

            // Always persists the document.
            return createDocument(owner,receiverParty,data,destFolder,doctype,true);
        }

    /**
	 * Create a document from an existing file on disk.
	 * @param owner The WebTraderParty who should own the document
	 * @param receiverParty The receiver of the document.
	 * @param srcFile The source file where the document data is to be copied from.
	 * @param destDirectory The directory where the file is to be stored.
	 * @param destFolder The WebTrader folder in which to store the document (e.g. inbox, outbox, etc.)
	 * @param filename the name of the destination file
	 * @return The created document
	 * @throws IOException
	 */
	public static Document createDocument(WebTraderParty owner,
													   Party receiverParty,
													   File srcFile,
													   File destDirectory,
													   Folder destFolder,
													   final String filename ) throws IOException {

		// Delegates with type NORMAL and persists; filename only names the stored file, while the
		// display name is still the source file's name.
		return createDocument(owner,
							  receiverParty,
							  srcFile,
							  destDirectory,
							  destFolder,
							  DocumentType.NORMAL,filename);

	}

	public static Document createDocument(WebTraderParty owner,
			  Party receiverParty,
			  File srcFile,
			  File destDirectory,
			  Folder destFolder,
			  final boolean storeDoc ) throws IOException {

	// Delegates with type NORMAL and no file name, so the destination file is named after the
	// source file.
	return createDocument(owner,
						  receiverParty,
						  srcFile,
						  destDirectory,
						  destFolder,
						  DocumentType.NORMAL,
						  storeDoc,
						  null);

}

	public static Document createDocument(WebTraderParty owner,
											  Party receiverParty,
											  File srcFile,
											  File destDirectory,
											  Folder destFolder,
											  DocumentType doctype,
											  String filename) throws IOException {
		// Delegates with storeDoc true, so the document is persisted.
		return createDocument(owner, receiverParty, srcFile, destDirectory, destFolder, doctype, true, filename);
    }

	// Copies srcFile into a new file in destDirectory and returns a document for it with the owner
	// as sender and status inprocess. The destination name comes from filename when it is not
	// blank, else from the source file, but the display name is always the source file name. A
	// null doctype means NORMAL, a null destFolder stays null, and the document is persisted only
	// when storeDoc is true.
	public static Document createDocument(WebTraderParty owner,
			  Party receiverParty,
			  File srcFile,
			  File destDirectory,
			  Folder destFolder,
			  DocumentType doctype,
			  boolean storeDoc,
			  String filename) throws IOException {

		// verify input
		if(owner == null) {
			throw new IllegalArgumentException(
			   "Could not create a web trader document: owner is null.");
		}
		if(receiverParty == null) {
			throw new IllegalArgumentException(
			   "Could not create a web trader document: receiverParty is null.");
		}
		if(srcFile == null) {
			throw new IllegalArgumentException(
			   "Could not create a web trader document: srcFile is null.");
		}
		if(destDirectory == null) {
			throw new IllegalArgumentException(
				"Could not create a web trader document: destDirectory is null.");
		}
		if(doctype == null) {
			doctype = DocumentType.NORMAL;
		}

		FileUtil.validateDirectory(destDirectory);

		// Example: filename report.csv gives a unique name based on report.csv; a blank filename
		// with source /tmp/a.txt uses a.txt.
		File destFile =  FileUtil.getUniqueName(destDirectory,
												(!StringUtil.isNullEmptyOrBlank(filename))?filename:srcFile.getName() );

		// The copy happens before the document is built, so a failed copy throws IOException
		// without leaving a document behind.
		FileUtil.copy(srcFile, destFile);

		Document doc = new Document();
		doc.setName(srcFile.getName());
		doc.setFilePath(destFile);
		doc.setOwner(owner);
		// sender of document is always the owner with this api
		doc.setSenderParty(owner);
		doc.setReceiverParty(receiverParty);
		doc.setDate(new Date().getTime()); // default to current date
		doc.setSize(destFile.length());
		pcSetdocumentType(doc, doctype);
		doc.setParentFolder(destFolder);
		// Put straight into the map, since no message is involved and updateMetadata is not used
		// here.
		doc.getMetadata().put(Document.METADATA_PROCESSING_STATUS, Document.STATUS_INPROCESS);

		// make sure user set filePath
		if(doc.getFilePath() == null) {
			throw new IOException("Document not created.  File path is null.");
		}

			if(storeDoc){
				EntityManager dsm = getEntityManager(null);
				dsm.getTransaction().begin();
		    	dsm.persist(doc);
				dsm.getTransaction().commit();
			}
		return doc;
	}

	// For a receipt: Receipt for X.txt, where X is the original message's production file name or,
	// when blank, its consumption name; receipt when both are blank; Receipt.txt when the original
	// message is unknown. For other messages the production file name, else the consumption name,
	// which may itself be null or blank. Null for a null message.
	private static String getDocumentName(Message message) {
	    if (message == null) {
	        return null;
	    }
	    String name = null;
	    // walk through our options and choose one
        if (message.isReceipt()) {
            // look for original message
            if (message.getRefToMessage() == null) {
                // we don't know which msg this receipt belongs to, create unknown name
                name = "Receipt.txt";
            } else {
                String origName = message.getRefToMessage().getProductionFilename();
                if (StringUtil.isNullEmptyOrBlank(origName)) {
                    origName = message.getRefToMessage().getConsumptionFilename();
                }
                if (StringUtil.isNullEmptyOrBlank(origName)) {
                    name = "receipt";
                } else {
                    name = "Receipt for " + origName + ".txt";
                }
            }
        } else {
            // option 1 - msg production name
            name = message.getProductionFilename();
            // option 2 - msg consumption name
            if (StringUtil.isNullEmptyOrBlank(name)) {
                name = message.getConsumptionFilename();
            }
        }
        return name;
    }

    // Returns one of the STATUS_ values, or null when no status has been stored yet.
    public String getDocumentStatus() {
        return getMetadata().get(METADATA_PROCESSING_STATUS);
    }

    // Attaches the message and copies its data onto the document. Returns early for a null message
    // and for one neither from nor to a web trader. The packaging state is chosen by direction:
    // Packaged for outgoing messages, else UnpackagedReceipt or UnpackagedRequest. Then
    // message-level keys are copied, receipts are linked and given content, the status is
    // recomputed, CSOS values are copied and Property: entries become document properties.
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DB_DUPLICATE_BRANCHES", justification = "The classes are actually different even if the string is the same.")
    public void updateMetadata(Message message) {
		// Set before the null check, so passing null clears the link to an earlier message.
		this.pcSetmessage(this, message);
    	if (this.pcGetmessage(this) == null) {
    		return;
    	}

    	boolean senderIsWebTrader = message.getSenderParty() instanceof WebTraderParty;
    	boolean senderIsLocal = message.getSenderParty() instanceof LocalParty;
    	boolean receiverIsWebTrader = message.getReceiverParty() instanceof WebTraderParty;

    	// pick the packaging state matching the direction of the message
    	PackagingMessageState packagingState;
    	// Outgoing direction: a web trader sender, or a local party sending to a web trader.
    	if (senderIsWebTrader || (senderIsLocal && receiverIsWebTrader)) {
    		if (message.isReceipt()) {
    			packagingState = (PackagingMessageState)message.getState("Packaged");
    		} else {
        		packagingState = (PackagingMessageState)message.getState("Packaged");
    		}
    	} else if (receiverIsWebTrader) {
    		// Incoming to a web trader: receipts and requests are unpackaged into differently
    		// named states.
    		if (message.isReceipt()) {
    			packagingState = (PackagingMessageState)message.getState("UnpackagedReceipt");
    		} else {
    			packagingState = (PackagingMessageState)message.getState("UnpackagedRequest");
    		}
    	} else {
    		// Neither side is a web trader, so no metadata or status is touched; the message link
    		// set above stays.
    		if (logger.isDebugEnabled()) {
    			logger.debug("Trying to update a document with metadata from a message that is neither from nor to a web trader.  No update will be done.");
    		}
    		return;
    	}

    	// Without a packaging state none of the packaging keys are written, but the message-level
    	// keys below still are.
    	if (packagingState != null) {
	        // setMetadataValue ignores null or blank values, so a missing value leaves an earlier
	        // stored value in place instead of clearing it; booleans are stored as the text true
	        // or false.
	        setMetadataValue(Document.METADATA_WAS_ENCRYPTED, Boolean.toString(packagingState.isEncrypted()));
	        setMetadataValue(Document.METADATA_WAS_SIGNED, Boolean.toString(packagingState.isSigned()));
	        setMetadataValue(Document.METADATA_BUSINESSPROTOCOL, packagingState.getMessagingProtocol());
	        setMetadataValue(Document.METADATA_SIGNING_CERTID, packagingState.getSigningCertificateId());
	        setMetadataValue(Document.METADATA_SIGNING_ALGORITHM, packagingState.getDigestAlgorithm());
	        setMetadataValue(Document.METADATA_ENCRYPT_CERTID, packagingState.getEncryptionCertificateId());
	        setMetadataValue(Document.METADATA_ENCRYPT_ALGORITHM, packagingState.getEncryptionAlgorithm());
	        setMetadataValue(Document.METADATA_ENCRYPT_STRENGTH, Integer.toString(packagingState.getEncryptionStrength()));
	        // getCompressionType and getReceiptRequested must not return null here, since getValue
	        // is called on their results directly.
	        setMetadataValue(Document.METADATA_COMPRESSION_TYPE, packagingState.getCompressionType().getValue());
	        setMetadataValue(Document.METADATA_MESSAGE_ID, packagingState.getMessageId());
	        setMetadataValue(Document.METADATA_RECEIPT_REQUESTED_TYPE, packagingState.getReceiptRequested().getValue());
	        setMetadataValue(Document.METADATA_RECEIPT_REQUESTED_ALGORITHM, packagingState.getReceiptMicAlgorithm());
    	}

        setMetadataValue(Document.METADATA_MIME_TYPE, message.getContentMimeType());
        // Taken from the message's own DocumentType metadata entry, not from this document's type
        // field.
        setMetadataValue(Document.METADATA_DOCUMENT_TYPE, message.getMetadata("DocumentType"));
        // integration id
        setMetadataValue(Document.INTEGRATION_ID, message.getIntegrationId());

        // for receipts, we need to get the refMessageId from the metadata
        if (message.isReceipt()) {
            // For a receipt the original message id comes from the message metadata entry
            // ediint.mdn.OriginalMessageId, not from the packaging state.
            setMetadataValue(Document.METADATA_RECEIPT_REF_MESSAGE_ID, message.getMetadata("ediint.mdn.OriginalMessageId"));
            // link the receipt to the original document and copy its content
            this.connectReceiptRefTo();
            this.copyReceiptContent();
        }

        // Runs after the message-derived keys are stored; it may also update the documents the
        // other party holds for the same message.
        updateStatus();

        // CSOS order values are copied last, again only when non-blank.
        setMetadataValue(Document.METADATA_CSOS_SIGNATURE_STATUS, message.getMetadata("csosSignatureStatus"));
        setMetadataValue(Document.METADATA_CSOS_ORDER_RECEIVER_PARTY_ID, message.getMetadata("csosReceiverPartyId"));
        setMetadataValue(Document.METADATA_CSOS_ORDER_RECEIVER_ROUTING_ID, message.getMetadata("csosReceiverRoutingId"));
        setMetadataValue(Document.METADATA_CSOS_DEA_REGISTRATION_NUMBER, message.getMetadata("CsosDeaRegistrationNumber"));


		// Add metadata properties from the message.
		PropertyTemplate template = PropertyTemplateManager.getInstance()
			.getPropertyTemplateByName("DefaultDocumentAttributeTemplate");
		// Each field of the default document attribute template is looked up as a Property: entry
		// in the message metadata, and addAttribute either replaces an existing value or adds a
		// new one. setMessage repeats this loop.
		if (template != null) {
			for (PropertyField field : template.getFields()) {
				if(message.getMetadata("Property:"+field.getName()) != null){
					String values = message.getMetadata("Property:"+field.getName());
					// String.split drops trailing empty strings: east,west gives east and west,
					// a,b, gives two values, while ,a keeps an empty first value.
					addAttribute(field, Arrays.asList(values.split(",")));
				}
			}
		}
    }

    // Derives METADATA_PROCESSING_STATUS from the attached message, its parties and this owner.
    // Rejected gives failed and a message not yet in a final state gives inprocess. In a final
    // state, B2Bi processing gives deliveredb2bi; otherwise the result depends on whether the
    // owner is sender or receiver and on the downloaded flags, and the documents the other party
    // holds may be updated too. Nothing happens without a message.
    private void updateStatus() {
		if (this.pcGetmessage(this) == null) {
			return;
		}

	    // These flags use the document's own party fields, while the branches below also consult
	    // the message's parties.
	    boolean senderIsWebTrader = this.pcGetsenderParty(this) instanceof WebTraderParty;
	    boolean receiverIsWebTrader = this.pcGetreceiverParty(this) instanceof WebTraderParty;

	    // determine the document status based on the state/folder of the message
    	// and the number of messages with same id in different folders
        if (this.pcGetmessage(this).isRejected()) {
            // Rejection wins over every other state.
            this.setMetadataValue(METADATA_PROCESSING_STATUS, STATUS_FAILED);
        } else if (this.pcGetmessage(this).isFinalState()) {
            // When MessageHelper says normal interchange processing does not apply, the message
            // counts as B2Bi and is treated as delivered at once.
            if (!MessageHelper.useNormalInterchangeProcessing(this.pcGetmessage(this))) {
                // B2Bi
                this.setMetadataValue(METADATA_PROCESSING_STATUS, STATUS_DELIVERED_B2Bi);
                this.setDeliveryDate();
            } else {
                // Sender and receiver are compared by reference, so this branch needs the very
                // same party instance on both sides of the message.
                if (this.pcGetmessage(this).getSenderParty() == this.pcGetmessage(this).getReceiverParty()) {
                    // In the owner's Sent folder the status becomes sent only when more than one
                    // document exists for this receiver and message; with one or none the status
                    // is left unchanged.
                    if (getParentFolder().getName().equals("webtrader.folder.sent") &&
                    	 this.pcGetmessage(this).getReceiverParty() instanceof WebTraderParty) {

                        // if owner is receiver and sender, document status is "Sent"
                        // if it has been downloaded, then read

                        Collection<Document> partnerDocuments = getDocumentByMessageAndOwner(
                                (WebTraderParty)this.pcGetmessage(this).getReceiverParty(), this.pcGetmessage(this));
                        if (partnerDocuments.size() > 1) {
                            this.setMetadataValue(METADATA_PROCESSING_STATUS, STATUS_SENT);
                        }
                    } else if (this.pcGetdownloaded(this)) {
                        // A copy outside Sent is the received one: read once downloaded, otherwise
                        // unread with the delivery time stamped.
                        this.setMetadataValue(METADATA_PROCESSING_STATUS, STATUS_READ);
                    } else {
                        this.setMetadataValue(METADATA_PROCESSING_STATUS, STATUS_UNREAD);
                        this.setDeliveryDate();
                    }
                } else if (this.pcGetsenderParty(this) == this.pcGetowner(this)) {
                    // document owner is sender
                    if(!receiverIsWebTrader) {
                        // if not, then Delivered
                        this.setMetadataValue(METADATA_PROCESSING_STATUS, STATUS_DELIVERED);
                        // The receiver is not a web trader, so there is no receiver copy to check
                        // and delivery is assumed.
                        this.setDeliveryDate();
                    } else {
                        // for sent, we want to look up the receiver's copy to see if it has
                        //  been downloaded

                        Collection<Document> receiverDocuments = getDocumentByMessageAndOwner(
                                (WebTraderParty)this.pcGetreceiverParty(this), this.pcGetmessage(this));
                        // Exactly one receiver copy decides between deliveredread and
                        // deliveredunread, and its delivery and download times are copied over.
                        // With no copy nothing changes; with several the status is left alone and
                        // only a debug line is written.
                        if (receiverDocuments.size() == 1) {
                            Document receiverDocument = receiverDocuments.iterator().next();
                            if (receiverDocument != null) {
                                if (receiverDocument.isDownloaded()) {
                                    this.setMetadataValue(METADATA_PROCESSING_STATUS, STATUS_DELIVERED_READ);
                                    this.setDeliveryDate(receiverDocument.getDeliveryDate());
                                    this.setDownloadDate(receiverDocument.getDownloadDate());
                                } else {
                                    this.setMetadataValue(METADATA_PROCESSING_STATUS, STATUS_DELIVERED_UNREAD);
                                    this.setDeliveryDate(receiverDocument.getDeliveryDate());
                                }
                            }
                        } else if (receiverDocuments.size() > 1) {
                            if (logger.isDebugEnabled()){
                                logger.debug("updateStatus found too many matches for receiverDocument, not updating the status. Document OID: " + getObjectIdAsString());
                            }
                        }
                    }
                } else {
                    // document owner is receiver

                    if (this.pcGetdownloaded(this)) {
                        // Once downloaded the status is read; when the sender is a web trader, its
                        // copy is moved to deliveredread and given this document's delivery and
                        // download times.
                        this.setMetadataValue(METADATA_PROCESSING_STATUS, STATUS_READ);

                        // if sender is web trader, update sender doc with read status
                        if (senderIsWebTrader) {
                            Collection<Document> senderDocuments = getDocumentByMessageAndOwner(
                                    (WebTraderParty)this.pcGetsenderParty(this), this.pcGetmessage(this));

                            Document senderDocument = null;
                            // With exactly one sender copy it is updated directly; otherwise the
                            // loop below updates every copy whose stored sender and receiver names
                            // equal this document's, which does nothing when there are none.
                            if (senderDocuments.size() == 1) {
                                senderDocument = senderDocuments.iterator().next();
                                if (senderDocument != null) {
                                    senderDocument.setMetadataValue(METADATA_PROCESSING_STATUS, STATUS_DELIVERED_READ);
                                    senderDocument.setDeliveryDate(this.getDeliveryDate());
                                    senderDocument.setDownloadDate(this.getDownloadDate());
                                }
                            } else {
                                // several matches, update those with the same party names
                                if (logger.isDebugEnabled()){
                                    logger.debug("updateStatus found multiple matches for senderDocument, attempting to determine the correct one. Document OID: " + getObjectIdAsString());
                                }
                                for (Document testDocument : senderDocuments) {
                                    // Names are compared with equals on this document's stored
                                    // names, so those must be non-null here.
                                    if (this.pcGetsenderPartyName(this).equals(testDocument.pcGetsenderPartyName(testDocument))
                                        && this.pcGetreceiverPartyName(this).equals(testDocument.pcGetreceiverPartyName(testDocument))) {
                                        testDocument.setMetadataValue(METADATA_PROCESSING_STATUS, STATUS_DELIVERED_READ);
                                        testDocument.setDeliveryDate(this.getDeliveryDate());
                                        testDocument.setDownloadDate(this.getDownloadDate());
                                    }
                                }
                            }
                        }

                    } else {
                        // Not yet downloaded: unread, with the first delivery time stamped if none
                        // was set.
                        this.setMetadataValue(METADATA_PROCESSING_STATUS, STATUS_UNREAD);
                        this.setDeliveryDate();
                    }
                }
            }
        } else {
            // Any message neither rejected nor final is still in process.
            this.setMetadataValue(METADATA_PROCESSING_STATUS, STATUS_INPROCESS);
        }
    }

    // Links this receipt document to the owner's first document for the original message unless a
    // link already exists. Nothing happens when the message has no original message or the owner
    // holds no document for it; when several exist, the order of the query result decides which is
    // picked.
    private void connectReceiptRefTo() {
        // here for the case where we created the receipt document before the original document
        // was created.  when the receipt document was created, the getRefToMessage returned null
        if (this.pcGetreferenceTo(this) != null) {
            // END EARLY
            return;
        }

        // try to hook it up now
        // get the refToMessage
        Message originalMessage = this.pcGetmessage(this).getRefToMessage();
        // get the original document
        if (originalMessage != null) {
            Collection<Document> docs = getDocumentByMessageAndOwner(this.pcGetowner(this), originalMessage);
            Iterator<Document> iter = docs.iterator();
            if (iter.hasNext()) {
                this.pcSetreferenceTo(this, iter.next());
            }
        }
    }

    // Gives a receipt document a payload when it has none: the backup file of the message's
    // Consumed state, or of its Packaged state when Consumed is missing, is copied into a new
    // unique file under the owner's exchange point. The size then comes from the state's content
    // size rather than the copied file. A copy failure is logged and leaves the document without a
    // file.
    private void copyReceiptContent() {
        // Documents that already have a file are skipped, so running updateMetadata again does not
        // create another copy.
        if (StringUtil.isNullEmptyOrBlank(this.getFilePath()) && this.pcGetowner(this) != null) {
            // look for consumed state and copy the content
            MessageState state = this.pcGetmessage(this).getState("Consumed");
            if (state == null) {
                state = this.pcGetmessage(this).getState("Packaged");
            }
            if (state != null && !StringUtil.isNullEmptyOrBlank(state.getBackupFilename())) {
                File destFile = createUniqueFile();
                if (destFile != null) {
                    try {
                        FileUtil.copy(new File(state.getBackupFilename()), destFile);
                        this.setFilePath(destFile);
                        this.setSize(state.getMessageContentSize());
                    } catch (IOException e) {
                        logger.error("Error occurred while trying to copy receipt file.", e);
                    }
                }
            }
        }
    }

    // Picks a new payload file for this document in the owner's production exchange point
    // directory, creating the directory when needed. Throws IllegalStateException for a blank name
    // and returns null when the owner has no exchange point or its URL is blank. Spaces in the
    // name become underscores: Error sending receipt becomes Error_sending_receipt.
    private File createUniqueFile() {
        if (StringUtil.isNullEmptyOrBlank(this.getName())) {
            throw new IllegalStateException("Please set document name before calling createUniqueFile().");
        }

        ExchangePoint ex = this.pcGetowner(this).getProductionExchangePoint();
        if (ex == null || StringUtil.isNullEmptyOrBlank(ex.getUrl())) {
            return null;
        }

        File documentStore = new File(ex.getUrl());
        // Made absolute so the returned file carries a full path, which setFilePath then stores.
        documentStore = documentStore.getAbsoluteFile();

        // create destination directory if necessary
        boolean mkdir = true;
        if (!documentStore.exists()) {
            mkdir = documentStore.mkdirs();
        }
        // A failed mkdirs is only logged and a file is still returned.
        if (!mkdir) {
            logger.error("Error creating directory: " + documentStore.getName());
        }

        String name = this.getName().replace(' ', '_');

        return FileUtil.getUniqueName(documentStore, name);
    }

    // Null or blank values are ignored rather than stored, so this method never clears an entry;
    // removing a key has to go through getMetadata.
    public void setMetadataValue(String key, String value) {
		if (StringUtil.isNullEmptyOrBlank(value)) {
			return;
		}

		this.getMetadata().put(key, value);
	}

	// Null for a blank key or a missing entry.
	public String getMetadataValue(String key) {
		if (StringUtil.isNullEmptyOrBlank(key)) {
			return null;
		}
		return getMetadata().get(key);
	}

	// Matches the stored path exactly after turning backslashes into forward slashes, the same
	// form setFilePath stores; C:\docs\a.txt is looked up as C:/docs/a.txt. A blank path returns
	// null without querying.
	public static Document getDocumentByFilePath(String filePath) {
		if (StringUtil.isNullEmptyOrBlank(filePath)) {
			return null;
		}

		// normalize path
		filePath = normalizeFilePath(filePath);

        EntityManager dm = getEntityManager(null);

		LegacyQuery<Document> query = PersistenceUtil.createLegacyQuery(dm, Document.class);
		query.appendEQ("filePath", filePath);
		return query.findFirst();
	}

	// Parses the id as a long and loads the document through the current entity manager. Blank ids
	// give null; a non-numeric id such as abc, or any persistence error, is wrapped in
	// WebTraderException.
	public static Document getDocumentById(final String id) throws WebTraderException {
		if (StringUtil.isNullEmptyOrBlank(id)) {
			return null;
		}
	    try {
	        return PersistenceUtil.currentEntityManager().find(Document.class, Long.valueOf(id));
	    } catch (final Exception e) {
	        throw new WebTraderException("Error getting document for ID: " + id + "; " + e.toString(), e);
	    }
	}

	/**
	 * Returns the single document with the specified metadata name and value.
	 * Note that if more than one document has the specified value, only the first
	 * document found will be returned.
	 * @param name metadata name
	 * @param value metadata value
	 * @return the first document found with the specified metadata.
	 */
	public static Document getDocumentByMetadataValue(String name,String value) {
	    // Asks for the first match only, so at most one document is loaded; null when none is
	    // found.
	    Collection<Document> documents = getDocumentsByMetadataValue(name,value,true);
	    return (documents.size() > 0)?documents.iterator().next():null;
	}

	/**
	 * Returns a collection of documents with the specified metadata name and value
	 * whose document type equals the given document type name.
	 * @param name metadata name
	 * @param value metadata value
	 * @param documentTypeName document type name
	 * @return found documents
	 */
	public static Collection<Document> getDocumentsByMetadataValue(String name, String value,
	                                                             String documentTypeName) {
        // The integration id is a column rather than a metadata row, so that name is answered from
        // the column and any other name from the metadata table.
        Collection<Document> found = (INTEGRATION_ID.equals(name))
            ? getDocumentsByIntegrationId(value)
            : getDocumentsByMetadataValue(name, value, false);

        if (found != null) {
            // filter on the document type
            Collection<Document> results = new ArrayList<Document>();
            for (Document doc : found) {
                // Keeps only non-null documents whose getDocumentType() is equal, by equals, to
                // the given type name.
                if (doc != null && doc.getDocumentType().equals(documentTypeName)) {
                    results.add(doc);
                }
            }
            found = results;
        }
        return found;
	}

    /**
	 * Returns a collection of documents with the specified metadata name and value.
	 * @param name metadata name
	 * @param value metadata value
	 * @return found documents
	 */
	public static Collection<Document> getDocumentsByMetadataValue(String name, String value) {
	    // Same routing as above, without the type filter; all matches are returned.
	    return (INTEGRATION_ID.equals(name))
	        ? getDocumentsByIntegrationId(value)
	        : getDocumentsByMetadataValue(name, value, false);
	}

    /**
     * Returns a collection of documents with the specified integration id column value.
     *
     * @param integrationId
     * @return found documents
     */
    public static Collection<Document> getDocumentsByIntegrationId(String integrationId) {
        // Blank ids return an immutable empty list without querying.
        if (StringUtil.isNullEmptyOrBlank(integrationId)) {
            return Collections.emptyList();
        }

        EntityManager dsm = getEntityManager(null);
        LegacyQuery<Document> query = PersistenceUtil.createLegacyQuery(dsm, Document.class);
        query.appendEQ(Document.INTEGRATION_ID, integrationId);
        return Document.executeDocumentQuery(query, false);
    }

    /**
     * Returns either the first document with the specified metadata name and value,
     * or a collection of documents with the specified metadata name and value.
     *
     * @param name metadata name
     * @param value metadata value
     * @param firstOneOnly specifies whether only the first document
     *            that matches the specified metadata name and value should be
     *            returned
     * @return found documents
     */
    public static Collection<Document> getDocumentsByMetadataValue(
            String name, String value, boolean firstOneOnly) {
        // A blank name or value returns an immutable empty list. Otherwise the query runs against
        // the DocumentMetadataItem entity, one row per key and value, and each hit is mapped back
        // to its document.
        if (StringUtil.isNullEmptyOrBlank(name) ||
            StringUtil.isNullEmptyOrBlank(value)) {
            return Collections.emptyList();
        }

        EntityManager dsm = getEntityManager(null);
        // use DocumentMetadataItem
        LegacyQuery<DocumentMetadataItem> query = PersistenceUtil.createLegacyQuery(dsm, DocumentMetadataItem.class);
        query.appendEQ("name", name);
        query.appendAnd();
        query.appendEQ("value", value);
        return Document.executeDocumentMetadataItemQuery(query, firstOneOnly);
    }

    // Returns the owner's documents of one type, sorted. A sort field without fda. is given to the
    // query as an attribute name; one containing fda. is treated as a metadata key and sorted in
    // memory with DocumentHashMapComparator after all matches are loaded. sortByField must not be
    // null.
    public static Collection<Document> getDocumentsByTypeAndWebTrader(
            DocumentType type,
            WebTraderParty party,
            String sortByField,
            boolean sortAscending) {

        boolean querySort = false;

        EntityManager dsm = getEntityManager(null);
        LegacyQuery<Document> query = PersistenceUtil.createLegacyQuery(dsm, Document.class);

        query.appendEQ("documentType", type);
        query.appendAnd();
        query.appendEQ("owner", party);
        if (!sortByField.contains("fda.")) {
            querySort = true;
            if (sortAscending) {
                query.appendAscendingOrder(sortByField);
            } else {
                query.appendDescendingOrder(sortByField);
            }
        }
        Collection<Document> fdaDocuments = query.execute();
        if (!querySort) {
            // Sorted as a copy, so the query result itself is left as returned.
            List<Document> myFdaDocuments = new ArrayList<Document>(fdaDocuments);
            Collections.sort(myFdaDocuments,new DocumentHashMapComparator(sortByField,sortAscending));
            fdaDocuments = (Collection<Document>)myFdaDocuments;
        }
        return fdaDocuments;
    }

    /**
     * Queries the datastore for the document(s) which corresponds to the given WebTraderParty
     * and message.
     *
     * @param party
     * @param message
     * @return the documents that correspond to the given WebTraderParty and message.
     */
    public static Collection<Document> getDocumentByMessageAndOwner(WebTraderParty party, Message message) {
        // Returns null, not an empty collection, for a null message, so callers that iterate must
        // pass a message.
        if (message == null) {
            return null;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Looking for the web trader document that corresponds to message coreId = "
                         + message.getCoreId() + ", message id = " + message.getCurrentMessageId());
        }
        // Looks up through the entity manager associated with the message when one exists.
        EntityManager dsm = getEntityManager(message);
        LegacyQuery<Document> query = PersistenceUtil.createLegacyQuery(dsm, Document.class);

        query.appendEQ(MESSAGE_ATTR, message);
        query.appendAnd();
        query.appendEQ(OWNER_PARTY_ATTR, party);
        return query.execute();
    }

    /**
     * Returns a collection of documents matching the given receiver party and message
     * @param party
     * @param message
     * @return documents matching the party and message
     */
    public static Collection<Document> getDocumentByMessageAndReceiver(Party party, Message message) {
        if (message == null) {
            return null;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Looking for the web trader document that corresponds to message coreId = "
                         + message.getCoreId() + ", message id = " + message.getCurrentMessageId());
        }

        EntityManager dsm = getEntityManager(message);
        LegacyQuery<Document> query = PersistenceUtil.createLegacyQuery(dsm, Document.class);
        // Matches receiverParty instead of owner, so it finds documents for this receiver whoever
        // owns them.
        query.appendEQ(MESSAGE_ATTR, message);
        query.appendAnd();
        query.appendEQ(RECEIVER_PARTY_ATTR, party);

        return query.execute();
    }

	public static Collection getDocumentsByParentFolder(Folder parentFolder){
		// Without a maxSize every matching document is returned.
		return getDocumentsByParentFolder(parentFolder, 0);
	}

	public static Collection getDocumentsByParentFolder(Folder parentFolder, int maxSize){
		// Null, not an empty collection, for a null folder.
		if (parentFolder == null) {
			return null;
		}
        EntityManager dsm = getEntityManager(null);
        LegacyQuery<Document> query = PersistenceUtil.createLegacyQuery(dsm, Document.class);
        query.appendEQ("parentFolder", parentFolder);
        // Adds an OR term for every descendant folder, so documents anywhere in the subtree match.
        appendChildFoldersToQuery(query, parentFolder);

        // With maxSize above zero only page 1 of a PagedView of that page size is returned; zero
        // or less returns the full result.
        return maxSize > 0 ? new PagedView(maxSize, query).getPage(1) : query.execute();
	}

	/**
	 * utility recursive method for getDocumentsByParentFolder. This will go as deep into
	 * the hierarchy as needed.
	 * @param query
	 * @param parentFolder
	 */
	@SuppressWarnings("rawtypes")
    private static void appendChildFoldersToQuery(LegacyQuery query, Folder parentFolder) {
		// Depth-first: for parent P with children A and B, where A has child C, the query becomes
		// parentFolder P OR A OR C OR B. Recursion stops at folders without children.
		for (Folder f : parentFolder.getChildren()) {
			query.appendOr();
			query.appendEQ("parentFolder", f);
			if (f.getChildren().size() > 0) {
				appendChildFoldersToQuery(query, f);
			}
		}
	}

	public static Collection getDocumentsByParentFolder(Folder parentFolder, String sortByField, boolean sortAscending) {
		// Unlike the unsorted variant, this one matches only the folder itself and not its
		// subfolders.
		return getDocumentsByParentFolder(parentFolder,sortByField,sortAscending,0);
	}

	public static Collection getDocumentsByParentFolder(Folder parentFolder,String sortByField,boolean sortAscending,int maxSize){
		if (parentFolder == null) {
			return null;
		}
        EntityManager dsm = getEntityManager(null);
        LegacyQuery<Document> query = PersistenceUtil.createLegacyQuery(dsm, Document.class);
        query.appendEQ("parentFolder", parentFolder);
        // sortByField is passed as a persistent attribute name of Document.
        if (sortAscending) {
            query.appendAscendingOrder(sortByField);
            } else {
            query.appendDescendingOrder(sortByField);
        }

        return maxSize > 0 ? new PagedView(maxSize, query).getPage(1) : query.execute();
	}

	/**
	 * Returns a collection of documents with the specified document type.
	 * @param type document type to search for
	 * @return collection of documents matching the specified document type
	 */
	public static Collection<Document> getDocumentsByType(DocumentType type) {
		// Matches every owner's documents of the type.
		EntityManager dsm = getEntityManager(null);
        LegacyQuery<Document> query = PersistenceUtil.createLegacyQuery(dsm, Document.class);
        query.appendEQ("documentType", type);
        return query.execute();
	}

	public static Collection<Document> getDocumentsByTypeAndWebTrader(DocumentType type, WebTraderParty party) {
		EntityManager dsm = getEntityManager(null);
        LegacyQuery<Document> query = PersistenceUtil.createLegacyQuery(dsm, Document.class);
        query.appendEQ("documentType", type);
        query.appendAnd();
        query.appendEQ("owner", party);

        return query.execute();
	}

	public static Document getDocumentByTypeAndField(DocumentType type, String fieldName, String fieldValue) {
	    // Loads at most the first match; null when nothing is found.
	    Collection<Document> found = getDocumentsByTypeAndField(type,fieldName,fieldValue,true);
	    return (found == null || found.size() == 0)?null:found.iterator().next();
	}

	// fieldName must be a persistent attribute name of Document; fieldValue is compared as a
	// string.
	public static Collection<Document> getDocumentsByTypeAndField(DocumentType type,String fieldName,String fieldValue,boolean firstOneOnly) {
		EntityManager dsm = getEntityManager(null);
        LegacyQuery<Document> query = PersistenceUtil.createLegacyQuery(dsm, Document.class);
        query.appendEQ("documentType", type);
        query.appendAnd();
        query.appendEQ(fieldName, fieldValue);
        return executeDocumentQuery(query,firstOneOnly);
	}

	// firstOneOnly turns the query into findFirst wrapped in a list of zero or one element;
	// otherwise the full execute result is returned.
	private static Collection<Document> executeDocumentQuery(LegacyQuery<Document> query, boolean firstOneOnly) {
	    if (firstOneOnly) {
	        Collection<Document> results = new ArrayList<Document>();
            Document doc = query.findFirst();
            if (doc != null) {
                results.add(doc);
            }
            return results;
	    }
        return query.execute();
	}

	public static Document getDocumentByTypeAndMetadata(DocumentType type,String name, String value) {
	    Collection<Document> found = getDocumentsByTypeAndMetadata(type,name,value,true);
        return (found == null || found.size() == 0)?null:found.iterator().next();
    }

	public static Collection<Document> getDocumentsByTypeAndMetadata(DocumentType type,String name, String value) {
	    return getDocumentsByTypeAndMetadata(type,name,value,false);
	}

	// Queries metadata rows whose owning document has the given type, through the path
	// document.documentType, and whose key and value both match.
	@SuppressWarnings("unchecked")
    public static Collection<Document> getDocumentsByTypeAndMetadata(DocumentType type,String name, String value, boolean firstOneOnly) {
	    EntityManager dsm = getEntityManager(null);
        LegacyQuery query = PersistenceUtil.createLegacyQuery(dsm, DocumentMetadataItem.class);

        query.appendEQ("document.documentType", type);
        query.appendAnd();
        query.appendEQ("name", name);
        query.appendAnd();
        query.appendEQ("value", value);
        return Document.executeDocumentMetadataItemQuery(query,firstOneOnly);
	}

	// Maps metadata rows to documents: with firstOneOnly the first row's document in a list of at
	// most one, otherwise all rows wrapped in FoundDocuments.
	private static Collection<Document> executeDocumentMetadataItemQuery(LegacyQuery<DocumentMetadataItem> query,boolean firstOneOnly) {
		if (firstOneOnly) {
	        Collection<Document> results = new ArrayList<Document>();
            DocumentMetadataItem item = query.findFirst();
            if (item != null) {
                results.add(item.getDocument());
            }
            return results;
	    }

		return new FoundDocuments(query.execute());
	}

	// Refreshes each document the party holds for the message with the message's integration id
	// and metadata, one transaction per document. The entity manager is fetched only when the
	// first document is seen, so nothing is opened when there are none.
	public static void updateDocument(WebTraderParty party, Message message) {
        Collection<Document> docs = Document.getDocumentByMessageAndOwner(party, message);
        EntityManager dsm = null;
        for (Document document : docs) {
            if (dsm == null) {
                dsm = getEntityManager(message);
            }
            dsm.getTransaction().begin();
            // capture integration id
            document.setIntegrationId(message.getIntegrationId());
            // update metadata
            document.updateMetadata(message);
            dsm.getTransaction().commit();
        }
    }

    // Same as the two-argument form, but documents are found by the old message and then attached
    // to the new one. The integration id is replaced outright, while metadata keys change only
    // where the new message supplies a non-blank value.
    public static void updateDocument(WebTraderParty party, Message oldMessage, Message newMessage) {
        Collection<Document> docs = Document.getDocumentByMessageAndOwner(party, oldMessage);
        EntityManager dsm = null;
        for (Document document : docs) {
            if (dsm == null) {
                dsm = getEntityManager(oldMessage);
            }
            dsm.getTransaction().begin();
            // capture integration id
            document.setIntegrationId(newMessage.getIntegrationId());
            // update metadata
            document.updateMetadata(newMessage);
            dsm.getTransaction().commit();
        }
	}

	// Resolves the party id through the party manager; an empty ArrayList comes back for a blank
	// id, an unknown or non-web-trader party, or a lookup failure, which is logged.
	public static Collection getDocumentsOwnedBy(String partyId) {
		if (!StringUtil.isNullEmptyOrBlank(partyId)) {
			try {
				Party owner = PartyManagerFactory.getPartyManager().getPartyById(new PartyId(partyId));
				if (owner != null && owner instanceof WebTraderParty) {
					return getDocumentsOwnedBy((WebTraderParty)owner);
				}
			} catch (PartyManagerException e) {
				logger.error(null, e);
			}
		}

		return new ArrayList();
	}

	// Uses the current entity manager; a null execute result becomes an empty list.
	public static Collection<Document> getDocumentsOwnedBy(WebTraderParty owner) {
		EntityManager dm = PersistenceUtil.currentEntityManager();
        LegacyQuery<Document> query = PersistenceUtil.createLegacyQuery(dm, Document.class);
        query.appendEQ("owner", owner);

        List<Document> found = query.execute();
        if (found == null) {
            found = new ArrayList<Document>();
        }
        return found;
	}

	// Calls remove on each owned document; preRemove deletes each one's payload file when it runs.
	public static void deleteAllOwnedBy(WebTraderParty owner) {
		Collection<Document> found = getDocumentsOwnedBy(owner);
		for (Document document : found) {
			document.remove();
		}
	}

	// Returns the datastore identity's object id as text, or null when the document has no
	// identity.
	public String getId() {
		DataStoreIdentity identity = (DataStoreIdentity) DataStoreIdentity.getDataStoreIdentity(this);
		return identity == null?null:identity.getObjectId().toString();
	}

	// The copy is unpersisted and still points at the same payload file; see copyFile.
	public Document copy() {
		Document theCopy = new Document();
		copyInto(theCopy);
		return theCopy;
	}

	// Copies this document's state into destination: scalar fields and references are shared,
	// metadata entries are merged into the destination's map, and each property value is copied
	// and given destination as parent. Id, version, delivery and download dates and integration id
	// are not copied. A null destination is ignored.
	@SuppressWarnings("unchecked")
	public void copyInto(Document destination) {
		if (destination == null) {
			return;
		}
		destination.pcSetname(destination, this.pcGetname(this));
		destination.pcSetparentFolder(destination, this.pcGetparentFolder(this));
		destination.pcSetowner(destination, this.pcGetowner(this));
		destination.pcSetdate(destination, this.pcGetdate(this));
		destination.pcSetsenderParty(destination, this.pcGetsenderParty(this));
		destination.pcSetsenderPartyName(destination, this.pcGetsenderPartyName(this));
		destination.pcSetreceiverParty(destination, this.pcGetreceiverParty(this));
		destination.pcSetreceiverPartyName(destination, this.pcGetreceiverPartyName(this));
		destination.pcSetdownloaded(destination, this.pcGetdownloaded(this));
		// putAll merges, so keys present in destination but absent here survive.
		destination.getMetadata().putAll(this.getMetadata());
		destination.pcSetmessage(destination, this.pcGetmessage(this));
		destination.pcSetdocumentType(destination, this.pcGetdocumentType(this));
		destination.pcSetreferenceTo(destination, this.pcGetreferenceTo(this));
		destination.pcSetsize(destination, this.pcGetsize(this));
		destination.pcSetfilePath(destination, this.pcGetfilePath(this));

		for (PropertyFieldValue attribute : (List<PropertyFieldValue>) this.pcGetdocumentProperties(this)) {
			PropertyFieldValue.DocumentPropertyFieldValue attributeCopy =
				(PropertyFieldValue.DocumentPropertyFieldValue) attribute.copy();
			attributeCopy.setParent(destination);
			destination.pcGetdocumentProperties(destination).add(attributeCopy);
		}
	}

	/**
	 * Copies the file that this document points to into a new file.
	 * This method should be called immediate after the copy method.
	 *
	 * The filePath of Document obj returned from copy method still points
	 * to the original file. Call this copyFile method to make the new obj
	 * point to the new file without modifying original obj.
	 *
	 * @return The newly created file
	 */
	public File copyFile() throws IOException {
		// A file path must be set, since new File with a null path throws NullPointerException.
		// The copy is placed next to the original under a unique name based on the original's
		// name.
		File file = new File(this.pcGetfilePath(this));
		File parentDir = file.getParentFile();
		File newFile = FileUtil.getUniqueName(parentDir, file.getName());
		FileUtil.copy(file,newFile);

		return newFile;
	}

	public String getName() {
		return this.pcGetname(this);
	}

	public void setName(String name) {
		this.pcSetname(this, name);
	}

	public Folder getParentFolder() {
		return this.pcGetparentFolder(this);
	}

	// Besides filing the document, writes the folder's internationalized name and its path, joined
	// with the platform separator, into the attached message's metadata; this only happens when a
	// message is already attached.
	public void setParentFolder(Folder parentFolder) {
		this.pcSetparentFolder(this, parentFolder);
		if (this.pcGetmessage(this) != null && parentFolder != null) {
			this.pcGetmessage(this).setMetadata("WebtraderDocumentFolderName", parentFolder.getNameI18n());
			this.pcGetmessage(this).setMetadata("WebtraderDocumentFolderPath", parentFolder.getFolderPath(File.separator));
		}
	}

	public long getDate() {
		return this.pcGetdate(this);
	}

	public void setDate(long date) {
		this.pcSetdate(this, date);
	}

	public long getDeliveryDate() {
		return this.pcGetdeliveryDate(this);
	}

	public void setDeliveryDate(long deliveryDate) {
		this.pcSetdeliveryDate(this, deliveryDate);
	}

	// Stamps the current time only while no delivery time is set, so repeated status updates keep
	// the first delivery time.
	public void setDeliveryDate() {
		if (this.pcGetdeliveryDate(this) == 0) {
			this.setDeliveryDate(new Date().getTime());
		}
	}

	public long getDownloadDate() {
		return this.pcGetdownloadDate(this);
	}

	public void setDownloadDate(long downloadDate) {
		this.pcSetdownloadDate(this, downloadDate);
	}

	public Party getSenderParty() {
		return this.pcGetsenderParty(this);
	}

	// Rejects a null party or one with a blank name, and stores the name alongside the party so
	// queries can use it.
	public void setSenderParty(Party senderParty) {
		if (senderParty == null) {
			throw new IllegalArgumentException("Could not set the document sender party because the party is null.");
		}
        if (StringUtil.isNullEmptyOrBlank(senderParty.getPartyName())) {
            throw new IllegalArgumentException("Could not set the document sender party because the party name is null.");
        }
		this.pcSetsenderParty(this, senderParty);
        this.pcSetsenderPartyName(this, senderParty.getPartyName());
	}

	// Prefers the live party name and, when it differs from the stored copy, rewrites the copy
	// inside a transaction on the current entity manager, which must not already have one active.
	// Without a party the stored copy is returned. The live name must not be null, since equals is
	// called on it.
	public String getSenderPartyName() {
	    if (this.pcGetsenderParty(this) != null) {
	        String name = this.pcGetsenderParty(this).getPartyName();
	        if (!name.equals(this.pcGetsenderPartyName(this))) {
	        	EntityManager dsm = getEntityManager(null);
				dsm.getTransaction().begin();
	            // correct the sender party name
	            this.pcSetsenderPartyName(this, this.pcGetsenderParty(this).getPartyName());
			    dsm.getTransaction().commit();
	        }
	        return name;
	    }
		return this.pcGetsenderPartyName(this);
	}

	public Party getReceiverParty() {
		return this.pcGetreceiverParty(this);
	}

	// Same rules as setSenderParty, applied to the receiver.
	public void setReceiverParty(Party receiverParty) {
		if (receiverParty == null) {
			throw new IllegalArgumentException("Could not set the document receiver party because the party is null.");
		}
        if (StringUtil.isNullEmptyOrBlank(receiverParty.getPartyName())) {
            throw new IllegalArgumentException("Could not set the document receiver party because the party name is null.");
        }
		this.pcSetreceiverParty(this, receiverParty);
        this.pcSetreceiverPartyName(this, receiverParty.getPartyName());
	}

    // Receiver counterpart of getSenderPartyName, with the same transaction behaviour.
    public String getReceiverPartyName() {
        if (this.pcGetreceiverParty(this) != null) {
            String name = this.pcGetreceiverParty(this).getPartyName();
            if (!name.equals(this.pcGetreceiverPartyName(this))) {
            	EntityManager dsm = getEntityManager(null);
				dsm.getTransaction().begin();
                // correct the receiver party name
                this.pcSetreceiverPartyName(this, this.pcGetreceiverParty(this).getPartyName());
			    dsm.getTransaction().commit();
            }
            return name;
        }
        return this.pcGetreceiverPartyName(this);
    }

	public boolean isDownloaded() {
		return this.pcGetdownloaded(this);
	}

	// Does nothing when the flag already has the given value. When it turns true and the owner is
	// the receiver, compared by reference, the download time is stamped and also written into the
	// message metadata as a timestamp followed by the time zone name. On every change the status
	// is recomputed, which can update the sender's document too.
	public void setDownloaded(boolean downloaded) {
		if (this.pcGetdownloaded(this) != downloaded) {
			this.pcSetdownloaded(this, downloaded);

            if (downloaded && this.pcGetreceiverParty(this) == this.pcGetowner(this)) {
                final Date date = new Date();
                setDownloadDate(date.getTime());
                if (this.pcGetmessage(this) != null) {
                    // The calendar is used only to get the default time zone's display name for
                    // the appended text.
                    final Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    this.pcGetmessage(this).setMetadata(Document.MESSAGE_DOWNLOADED_DATE,DateUtil.dateToTimestampString(date) + " " +
                        calendar.getTimeZone().getDisplayName());
                }
            }

			// update the status of this document -- this will then trigger the status
            //  update if needed for all related docs based on the updated status
			updateStatus();
		}
	}

	// Normalizes on read as well, so a path stored with backslashes still comes back with forward
	// slashes.
	public String getFilePath() {
		return normalizeFilePath(this.pcGetfilePath(this));
	}

	public void setFilePath(String filePath) {
		this.pcSetfilePath(this, Document.normalizeFilePath(filePath));
	}

	// A null file is ignored and any earlier path stays; otherwise the absolute path is stored.
	public void setFilePath(File file) {
		if (file != null) {
			this.setFilePath(file.getAbsolutePath());
		}
	}

	public WebTraderParty getOwner() {
		return this.pcGetowner(this);
	}

	public void setOwner(WebTraderParty owner) {
		this.pcSetowner(this, owner);
	}

	public long getSize() {
		return this.pcGetsize(this);
	}

	public void setSize(long size) {
		this.pcSetsize(this, size);
	}

    public String getIntegrationId() {
        return this.pcGetintegrationId(this);
    }

    public void setIntegrationId(String integrationId) {
        this.pcSetintegrationId(this, integrationId);
    }

    // Never returns null: when loading left the map null, an empty map is installed inside a
    // transaction on the current entity manager, which therefore must not already have one active.
    public Map<String, String> getMetadata() {
    	if (this.pcGetmetadata(this) == null) {
    		EntityManager dsm = getEntityManager(null);
            dsm.getTransaction().begin();
    		this.pcSetmetadata(this, new HashMap<String, String>());
            dsm.getTransaction().commit();
    	}
		return this.pcGetmetadata(this);
	}

    public Document getReferenceTo() {
        return this.pcGetreferenceTo(this);
    }

    public void setReferenceTo(Document referenceTo) {
        this.pcSetreferenceTo(this, referenceTo);
    }

    // Returns the first document of receipt type whose referenceTo is this document; the type is
    // given to the query as its string value.
    public Document getReceipt() {
        EntityManager dsm = getEntityManager(null);
        LegacyQuery<Document> query = PersistenceUtil.createLegacyQuery(dsm, Document.class);
        query.appendEQ("documentType", DocumentType.RECEIPT.getValue());
        query.appendAnd();
        query.appendEQ("referenceTo", this);
        return query.findFirst();
    }

    // All error documents whose referenceTo is this document.
    public Collection<Document> getErrorDocuments() {
        EntityManager dsm = getEntityManager(null);
        LegacyQuery<Document> query = PersistenceUtil.createLegacyQuery(dsm, Document.class);
        query.appendEQ("documentType", DocumentType.ERROR);
        query.appendAnd();
        query.appendEQ("referenceTo", this);
        return query.execute();
    }

    public DocumentType getDocumentType() {
        return this.pcGetdocumentType(this);
    }

    // Deletes the payload file before the inherited removal hook runs; an IOException from the
    // delete is ignored, so removal goes ahead even when the file cannot be deleted.
    @Override
    protected
    void preRemove() {
        try {
        	if(this.pcGetfilePath(this) != null) {
                FileUtil.delete(new File(this.pcGetfilePath(this)));
        	}
        } catch (IOException e) {
            /* no need to log it */
        }
        super.preRemove();
    }

	public Message getMessage() {
		return this.pcGetmessage(this);
	}

	// Unlike updateMetadata, only attaches the message and copies its Property: entries into
	// document properties; packaging metadata and status stay as they are. A null message fails
	// whenever the default template exists, since its metadata is read.
	public void setMessage(Message message) {
		this.pcSetmessage(this, message);

		// Add metadata properties from the message.
		PropertyTemplate template = PropertyTemplateManager.getInstance()
			.getPropertyTemplateByName("DefaultDocumentAttributeTemplate");
		if (template != null) {
			for (PropertyField field : template.getFields()) {
				if(message.getMetadata("Property:"+field.getName()) != null){
					String values = message.getMetadata("Property:"+field.getName());
					addAttribute(field, Arrays.asList(values.split(",")));
				}
			}
		}
	}

	// Turns backslashes into forward slashes so stored and queried paths use one form;
	// C:\data\a.txt becomes C:/data/a.txt. Null stays null.
	public static String normalizeFilePath(String path) {
		if (path == null) {
			return  null;
		}
		return path.replace('\\', '/');
	}

	// Builds an event of the given type for the attached message, carrying the webtraderInfo
	// content from getExtendedEventContent without a user id.
	public Event createEvent(EventType type) {
		if (logger.isDebugEnabled()) {
			 logger.debug("Creating webtrader document event, EventType=" + type);
		}
		ExtendedEventContent eventContent = getExtendedEventContent(null);
		return Event.getInstance(type, this.pcGetmessage(this), eventContent);
	}

	public Event createEvent(EventType type, String userId) {
		if (logger.isDebugEnabled()) {
			 logger.debug("Creating webtrader document event, userId=" + userId + ", EventType=" + type);
		}
		ExtendedEventContent eventContent = getExtendedEventContent(userId);
		return Event.getInstance(type, this.pcGetmessage(this), eventContent);
	}

	// Collects document id, optional user id, sender and receiver names, document name and then
	// every metadata entry under its own key. Reading the party names can rewrite the stored names
	// in a transaction, see getSenderPartyName.
	public ExtendedEventContent getExtendedEventContent(String userId) {
		ExtendedEventContent eventContent = new ExtendedEventContent("webtraderInfo");
		eventContent.add("documentId", getId());

		if (userId != null) {
			eventContent.add("userId", userId);
		}
		if (getSenderParty() != null) {
			eventContent.add("sender", getSenderPartyName());
		}
		if (getReceiverParty() != null) {
			eventContent.add("receiver", getReceiverPartyName());
		}
		eventContent.add("documentName", getName());
		Map<String, String> metadata = getMetadata();
		if (metadata != null) {
			for (Map.Entry<String,String> entry : metadata.entrySet()) {
				eventContent.add(entry.getKey(), entry.getValue());
			}
		}
		return eventContent;
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Implementation of the IAttributesHolder interface for document properties support  //
	/////////////////////////////////////////////////////////////////////////////////////////
	public List<PropertyFieldValue.DocumentPropertyFieldValue> getAttributes() {
		// Returns the live list, so changes made by callers change the document's properties.
		return this.pcGetdocumentProperties(this);
	}

	// Null when the document has no value for the field.
	public String getValuesOfAttribute(PropertyField propertyField) {
		PropertyFieldValue pp = getAttributeValueObject(propertyField);
		return (pp == null) ? null : pp.getValuesAsString();
	}

	// False, never null, when the document has no value for the field.
	public Boolean isAttributeValueSelected(PropertyField propertyField, String propertyValue) {
		PropertyFieldValue pp = getAttributeValueObject(propertyField);
		return (pp != null) && pp.isValueSelected(propertyValue);
	}

	// Finds this document's value for a field by comparing jpaId, so a different instance of the
	// same field still matches; the first match wins.
	@SuppressWarnings("unchecked")
	public PropertyFieldValue getAttributeValueObject(PropertyField field) {
		long fieldId = field.getJpaId();
		for (PropertyFieldValue property : (List<PropertyFieldValue>) this.pcGetdocumentProperties(this)) {
			if (fieldId == property.getPropertyField().getJpaId()) {
				return property;
			}
		}
		return null;
	}

	// Replaces the values when this field instance already has a value here; otherwise appends a
	// new value bound to this document.
	public void addAttribute(PropertyField propertyField, List<String> values) {
		if (isAttributeInDocument(propertyField)) {
			getAttributeValueObject(propertyField).setValues(values);
		} else {
			this.pcGetdocumentProperties(this).add(new PropertyFieldValue.DocumentPropertyFieldValue(this, propertyField, values));
		}
	}

	// Compares field objects by reference, unlike getAttributeValueObject, which compares by
	// jpaId.
	@SuppressWarnings("unchecked")
	public boolean isAttributeInDocument(PropertyField propertyField) {
		for (PropertyFieldValue fieldValue : (List<PropertyFieldValue>) this.pcGetdocumentProperties(this)) {
			if (fieldValue.getPropertyField() == propertyField) {
			    return true;
			}
		}
		return false;
	}

	// Because the list is element-dependent, a removed value is also deleted from the store when
	// changes are flushed.
	public void removeAttribute(PropertyFieldValue propertyFieldValue) {
		this.pcGetdocumentProperties(this).remove((PropertyFieldValue.DocumentPropertyFieldValue) propertyFieldValue);
	}

	// Checks this document against the default document attribute template through
	// PropertyTemplateManager.
	public boolean isARequiredAttributeValueMissing() {
		return PropertyTemplateManager
				.isARequiredAttributeValueMissing("DefaultDocumentAttributeTemplate", this);
	}

	// Prefers the entity manager PersistenceUtil associates with the message; a null message or no
	// association falls back to the current entity manager.
	private static EntityManager getEntityManager(Message message) {
	    if (message == null) {
	        return PersistenceUtil.currentEntityManager();
	    }
	    EntityManager em = PersistenceUtil.getEntityManager(message);
	    return (em != null)? em : PersistenceUtil.currentEntityManager();
	}

	// Used by the factories, by pcNewInstance and by Externalizable deserialization, which needs a
	// public no-argument constructor. The field initializers run here, so a new document starts
	// with type NORMAL, size -1 and empty metadata and property lists.
	public Document() {

	}

	public int pcGetEnhancementContractVersion() {
		return 2;
	}


	// Resolves a class by name for the type table and registration below; ClassNotFoundException
	// becomes NoClassDefFoundError, an unchecked error usable inside static initializer
	// expressions.
	static Class lookupClass (String s) {
		try {
			return Class.forName (s);
		} catch(ClassNotFoundException cnfe) {
		throw new NoClassDefFoundError (cnfe.getMessage ());
		}
	}

	// No line in this class assigns it, so it keeps Java's default of zero and each absolute field
	// number equals the local index; metadata, for example, is field 11.
	private static int pcInheritedFieldCount;
	// Managed fields in alphabetical order; a field's position here is its number in
	// pcReplaceField, pcProvideField, pcCopyField and the pc accessors, so date is 0, jpaId 8 and
	// size 20. pcFieldTypes and pcFieldFlags must list the same fields in the same order.
	private static String pcFieldNames[] = {"date", "deliveryDate", "documentProperties", "documentType", "downloadDate", "downloaded", "filePath", "integrationId", "jpaId", "jpaVersion", "message", "metadata", "name", "owner", "parentFolder", "receiverParty", "receiverPartyName", "referenceTo", "senderParty", "senderPartyName", "size"};
	// Class objects cached on first use by the type table and the registration, each resolved once
	// through lookupClass.
	static Class listClass;
	static Class documentTypeClass;
	static Class stringClass;
	static Class messageClass;
	static Class mapClass;
	static Class webTraderPartyClass;
	static Class folderClass;
	static Class partyClass;
	static Class documentClass;
	// Declared type of each managed field, in the same order as pcFieldNames.
	private static Class pcFieldTypes[] = {long.class, long.class, ((listClass != null) ? listClass : (listClass = lookupClass ("java.util.List"))), ((documentTypeClass != null) ? documentTypeClass : (documentTypeClass = lookupClass("com.elronor.collaboration.webtrader.DocumentType"))), long.class, boolean.class, ((stringClass != null) ? stringClass : (stringClass = lookupClass("java.lang.String"))), ((stringClass != null) ? stringClass : (stringClass = lookupClass("java.lang.String"))), long.class, int.class, ((messageClass != null) ? messageClass : (messageClass = lookupClass ("com.elronor.collaboration.Message"))), ((mapClass != null) ? mapClass : (mapClass = lookupClass("java.util.Map"))), ((stringClass != null) ? stringClass : (stringClass = lookupClass("java.lang.String"))), ((webTraderPartyClass != null) ? webTraderPartyClass : (webTraderPartyClass = lookupClass("com.elronor.collaboration.WebTraderParty"))), ((folderClass != null) ? folderClass : (folderClass = lookupClass("com.elronor.collaboration.webtrader.Folder"))), ((partyClass != null) ? partyClass : (partyClass = lookupClass("com.elronor.collaboration.Party"))), ((stringClass != null) ? stringClass : (stringClass = lookupClass("java.lang.String"))), ((documentClass != null) ? documentClass : (documentClass = lookupClass("com.elronor.collaboration.webtrader.Document"))), ((partyClass != null) ? partyClass : (partyClass = lookupClass("com.elronor.collaboration.Party"))), ((stringClass != null) ? stringClass : (stringClass = lookupClass("java.lang.String"))), long.class};
	// Per-field flags handed to PCRegistry, in the same order as pcFieldNames.
	private static byte pcFieldFlags[] = {26, 26, 5, 26, 26, 26, 26, 26, 26, 21, 21, 5, 26, 21, 21, 21, 26, 21, 21, 26, 26};
	// Left null, so Document is registered without a persistence-capable superclass.
	private static Class pcPCSuperclass;
	// Null while the document is unmanaged, in which case the pc accessors read and write the
	// fields directly; once set, every access is reported to it.
	protected transient StateManager pcStateManager;

	static {
		// Registers field names, types, flags and a prototype instance with PCRegistry when the
		// class is loaded, giving the runtime an instance on which to call pcNewInstance.
		PCRegistry.register (
		((documentClass == null) ? (documentClass = lookupClass ("com.elronor.collaboration.webtrader.Document")) : documentClass),
		pcFieldNames, pcFieldTypes, pcFieldFlags,
		pcPCSuperclass, "Document", new Document ());
	}

	// Resets every managed field to Java's default rather than to the field initializers: size
	// becomes 0 instead of -1, documentType null instead of NORMAL, and metadata and
	// documentProperties null until the state manager supplies them.
	protected void pcClearFields () {
		date = 0L;
		deliveryDate = 0L;
		documentProperties = null;
		documentType = null;
		downloadDate = 0L;
		downloaded = false;
		filePath = null;
		integrationId = null;
		jpaId = 0L;
		jpaVersion = 0;
		message = null;
		metadata = null;
		name = null;
		owner = null;
		parentFolder = null;
		receiverParty = null;
		receiverPartyName = null;
		referenceTo = null;
		senderParty = null;
		senderPartyName = null;
		size = 0L;
	}

	// Creates an instance bound to the given state manager; when b is true its fields are cleared
	// first so initializer values do not stand in for unloaded data. jpaId is then taken from the
	// LongId object id.
	public PersistenceCapable pcNewInstance (StateManager pcStateManager, Object objectId, boolean b) {
		Document o = new Document ();
		if (b) {
			o.pcClearFields ();
		}
		o.pcStateManager = pcStateManager;
		o.pcCopyKeyFieldsFromObjectId (objectId);
		return o;
	}

	// Same as above without an object id, so jpaId stays at its cleared or initial value.
	public PersistenceCapable pcNewInstance (StateManager pcStateManager, boolean b) {
		Document o = new Document ();
		if (b) {
			o.pcClearFields ();
		}
		o.pcStateManager = pcStateManager;
		return o;
	}

	// Must equal the number of entries in pcFieldNames, which is 21.
	protected static int pcGetManagedFieldCount () {
		return 21;
	}

	// Asks the state manager for a field's new value and writes it straight into the field,
	// bypassing the accessors. The absolute number is made local by subtracting the inherited
	// count; a negative or unknown number throws IllegalArgumentException.
	public void pcReplaceField (int i) {
		i -= pcInheritedFieldCount;
		if (i < 0)
		throw new IllegalArgumentException ();
		switch (i) {
			case 0:
				date = pcStateManager.replaceLongField (this, i + pcInheritedFieldCount);
				break;
			case 1:
				deliveryDate = pcStateManager.replaceLongField (this, i + pcInheritedFieldCount);
				break;
			case 2:
				documentProperties = (List) pcStateManager.replaceObjectField (this, i + pcInheritedFieldCount);
				break;
			case 3:
				documentType = (DocumentType) pcStateManager.replaceObjectField (this, i + pcInheritedFieldCount);
				break;
			case 4:
				downloadDate = pcStateManager.replaceLongField (this, i + pcInheritedFieldCount);
				break;
			case 5:
				downloaded = pcStateManager.replaceBooleanField (this, i + pcInheritedFieldCount);
				break;
			case 6:
				filePath = pcStateManager.replaceStringField (this, i + pcInheritedFieldCount);
				break;
			case 7:
				integrationId = pcStateManager.replaceStringField (this, i + pcInheritedFieldCount);
				break;
			case 8:
				jpaId = pcStateManager.replaceLongField (this, i + pcInheritedFieldCount);
				break;
			case 9:
				jpaVersion = pcStateManager.replaceIntField (this, i + pcInheritedFieldCount);
				// Records that a version was loaded, so pcIsDetached can recognise a detached copy
				// even when the version is zero.
				pcVersionInit = true;
				break;
			case 10:
				message = (Message) pcStateManager.replaceObjectField (this, i + pcInheritedFieldCount);
				break;
			case 11:
				metadata = (Map) pcStateManager.replaceObjectField (this, i + pcInheritedFieldCount);
				break;
			case 12:
				name = pcStateManager.replaceStringField (this, i + pcInheritedFieldCount);
				break;
			case 13:
				owner = (WebTraderParty) pcStateManager.replaceObjectField (this, i + pcInheritedFieldCount);
				break;
			case 14:
				parentFolder = (Folder) pcStateManager.replaceObjectField (this, i + pcInheritedFieldCount);
				break;
			case 15:
				receiverParty = (Party) pcStateManager.replaceObjectField (this, i + pcInheritedFieldCount);
				break;
			case 16:
				receiverPartyName = pcStateManager.replaceStringField (this, i + pcInheritedFieldCount);
				break;
			case 17:
				referenceTo = (Document) pcStateManager.replaceObjectField (this, i + pcInheritedFieldCount);
				break;
			case 18:
				senderParty = (Party) pcStateManager.replaceObjectField (this, i + pcInheritedFieldCount);
				break;
			case 19:
				senderPartyName = pcStateManager.replaceStringField (this, i + pcInheritedFieldCount);
				break;
			case 20:
				size = pcStateManager.replaceLongField (this, i + pcInheritedFieldCount);
				break;
			default:
				throw new IllegalArgumentException ();
		}
	}

	// Replaces each listed field in array order.
	public void pcReplaceFields (int[] f) {
		for (int i = 0; i < f.length; i++)
			pcReplaceField (f[i]);
	}

	// Hands a field's current value to the state manager, the reverse of pcReplaceField, with the
	// same numbering and the same error rule.
	public void pcProvideField (int i) {
		i -= pcInheritedFieldCount;
		if (i < 0)
		throw new IllegalArgumentException ();
		switch (i) {
			case 0:
				pcStateManager.providedLongField (this, i + pcInheritedFieldCount, date);
				break;
			case 1:
				pcStateManager.providedLongField (this, i + pcInheritedFieldCount, deliveryDate);
				break;
			case 2:
				pcStateManager.providedObjectField (this, i + pcInheritedFieldCount, documentProperties);
				break;
			case 3:
				pcStateManager.providedObjectField (this, i + pcInheritedFieldCount, documentType);
				break;
			case 4:
				pcStateManager.providedLongField (this, i + pcInheritedFieldCount, downloadDate);
				break;
			case 5:
				pcStateManager.providedBooleanField (this, i + pcInheritedFieldCount, downloaded);
				break;
			case 6:
				pcStateManager.providedStringField (this, i + pcInheritedFieldCount, filePath);
				break;
			case 7:
				pcStateManager.providedStringField (this, i + pcInheritedFieldCount, integrationId);
				break;
			case 8:
				pcStateManager.providedLongField (this, i + pcInheritedFieldCount, jpaId);
				break;
			case 9:
				pcStateManager.providedIntField (this, i + pcInheritedFieldCount, jpaVersion);
				break;
			case 10:
				pcStateManager.providedObjectField (this, i + pcInheritedFieldCount, message);
				break;
			case 11:
				pcStateManager.providedObjectField (this, i + pcInheritedFieldCount, metadata);
				break;
			case 12:
				pcStateManager.providedStringField (this, i + pcInheritedFieldCount, name);
				break;
			case 13:
				pcStateManager.providedObjectField (this, i + pcInheritedFieldCount, owner);
				break;
			case 14:
				pcStateManager.providedObjectField (this, i + pcInheritedFieldCount, parentFolder);
				break;
			case 15:
				pcStateManager.providedObjectField (this, i + pcInheritedFieldCount, receiverParty);
				break;
			case 16:
				pcStateManager.providedStringField (this, i + pcInheritedFieldCount, receiverPartyName);
				break;
			case 17:
				pcStateManager.providedObjectField (this, i + pcInheritedFieldCount, referenceTo);
				break;
			case 18:
				pcStateManager.providedObjectField (this, i + pcInheritedFieldCount, senderParty);
				break;
			case 19:
				pcStateManager.providedStringField (this, i + pcInheritedFieldCount, senderPartyName);
				break;
			case 20:
				pcStateManager.providedLongField (this, i + pcInheritedFieldCount, size);
				break;
			default:
				throw new IllegalArgumentException ();
		}
	}

	public void pcProvideFields (int[] f) {
		for (int i = 0; i < f.length; i++)
			pcProvideField (f[i]);
	}

	// Copies one field from another instance by plain assignment, so collections and maps end up
	// shared rather than duplicated.
	protected void pcCopyField (Document o, int i) {
		i -= pcInheritedFieldCount;
		if (i < 0)
		throw new IllegalArgumentException ();
		switch (i) {
			case 0:
				date = o.date;
				break;
			case 1:
				deliveryDate = o.deliveryDate;
				break;
			case 2:
				documentProperties = o.documentProperties;
				break;
			case 3:
				documentType = o.documentType;
				break;
			case 4:
				downloadDate = o.downloadDate;
				break;
			case 5:
				downloaded = o.downloaded;
				break;
			case 6:
				filePath = o.filePath;
				break;
			case 7:
				integrationId = o.integrationId;
				break;
			case 8:
				jpaId = o.jpaId;
				break;
			case 9:
				jpaVersion = o.jpaVersion;
				break;
			case 10:
				message = o.message;
				break;
			case 11:
				metadata = o.metadata;
				break;
			case 12:
				name = o.name;
				break;
			case 13:
				owner = o.owner;
				break;
			case 14:
				parentFolder = o.parentFolder;
				break;
			case 15:
				receiverParty = o.receiverParty;
				break;
			case 16:
				receiverPartyName = o.receiverPartyName;
				break;
			case 17:
				referenceTo = o.referenceTo;
				break;
			case 18:
				senderParty = o.senderParty;
				break;
			case 19:
				senderPartyName = o.senderPartyName;
				break;
			case 20:
				size = o.size;
				break;
			default:
				throw new IllegalArgumentException ();
		}
	}

	// Both instances must share one non-null state manager: a different manager throws
	// IllegalArgumentException and a shared null one IllegalStateException.
	public void pcCopyFields (Object other, int[] f) {
		Document inst = (Document) other;
		if (inst.pcStateManager != this.pcStateManager)
		throw new IllegalArgumentException ();
		if (this.pcStateManager == null)
		throw new IllegalStateException ();
		for (int i = 0; i < f.length; i++)
			pcCopyField (inst, f[i]);
	}

	// This and the state queries below answer a fixed default, null or false, while no state
	// manager is attached, and otherwise defer to it.
	public Object pcGetGenericContext () {
		if (this.pcStateManager == null)
		return null;
		else
		return pcStateManager.getGenericContext ();
	}

	public Object pcFetchObjectId () {
		if (this.pcStateManager == null)
		return null;
		else
		return pcStateManager.fetchObjectId ();
	}

	public boolean pcIsDeleted () {
		if (this.pcStateManager == null)
		return false;
		else
		return pcStateManager.isDeleted ();
	}

	// Lets OpenJPA's RedefinitionHelper run its dirty check on the state manager before the dirty
	// flag is read.
	public boolean pcIsDirty () {
		if (this.pcStateManager == null)
		return false;
		else {
			StateManager sm = this.pcStateManager;
			RedefinitionHelper.dirtyCheck(sm);
			return pcStateManager.isDirty();
		}
	}

	public boolean pcIsNew () {
		if (this.pcStateManager == null)
		return false;
		else
		return pcStateManager.isNew ();
	}

	public boolean pcIsPersistent () {
		if (this.pcStateManager == null)
		return false;
		else
		return pcStateManager.isPersistent ();
	}

	public boolean pcIsTransactional () {
		if (this.pcStateManager == null)
		return false;
		else
		return pcStateManager.isTransactional ();
	}

	public boolean pcSerializing () {
		if (this.pcStateManager == null)
		return false;
		else
		return pcStateManager.serializing ();
	}

	public void pcDirty (String fieldName) {
		if (this.pcStateManager == null)
		return;
		else
		pcStateManager.dirty (fieldName);
	}

	public StateManager pcGetStateManager () {
		return pcStateManager;
	}

	// Without a state manager the version comes from the field itself, boxed as an Integer.
	public Object pcGetVersion () {
		if (this.pcStateManager == null)
		return new Integer(jpaVersion);
		else
		return pcStateManager.getVersion () ;
	}

	// Synchronized so two threads cannot swap managers at once; an existing manager decides what
	// replaces it, and only when none is set is sm stored directly.
	public synchronized void pcReplaceStateManager (StateManager sm) throws SecurityException {
		if (this.pcStateManager != null)
		this.pcStateManager = this.pcStateManager.replaceStateManager (sm);
		else
		this.pcStateManager = sm ;
	}

	// Set when jpaVersion is assigned through pcReplaceField or pcSetjpaVersion; read by
	// pcIsDetached.
	protected transient boolean pcVersionInit;

	// The key only flows from an object id into jpaId, never the other way, so both forms throw
	// InternalException.
	public void pcCopyKeyFieldsToObjectId (FieldSupplier fs, Object o) {
		throw new InternalException ();
	}

	public void pcCopyKeyFieldsToObjectId (Object o) {
		throw new InternalException ();
	}

	// Stores the LongId's value as field 8, which is jpaId; the object must be a LongId or the
	// cast fails.
	public void pcCopyKeyFieldsFromObjectId (FieldConsumer fc, Object o) {
		LongId oid = (LongId) o;
		fc.storeLongField (8 + pcInheritedFieldCount, oid.getId());
	}

	public void pcCopyKeyFieldsFromObjectId (Object o) {
		LongId oid = (LongId) o;
		jpaId = oid.getId ();
	}

	// Builds a LongId for Document from an id in string form; o must be a String.
	public Object pcNewObjectIdInstance (Object o) {
		return new org.apache.openjpa.util.LongId (((documentClass == null) ? (documentClass = lookupClass ("com.elronor.collaboration.webtrader.Document")) : documentClass), (String) o);
	}

	// Builds the LongId from the current jpaId.
	public Object pcNewObjectIdInstance () {
		return new org.apache.openjpa.util.LongId (((documentClass == null) ? (documentClass = lookupClass ("com.elronor.collaboration.webtrader.Document")) : documentClass), jpaId);
	}

	// Each getter tells the state manager which field is read so it can load it first, and each
	// setter passes old and new value through a setting call so the change is tracked and written.
	// With no state manager both touch the field directly. The number added to
	// pcInheritedFieldCount must match the field's position in pcFieldNames.
	private static final long pcGetdate (Document inst) {
		if (inst.pcStateManager == null)
		return inst.date;
		int field = pcInheritedFieldCount + 0;
		inst.pcStateManager.accessingField (field);
		return inst.date;
	}

	private static final void pcSetdate (Document inst, long val) {
		if (inst.pcStateManager == null) {
			inst.date = val;
			return;
		}
		inst.pcStateManager.settingLongField (inst, pcInheritedFieldCount + 0, inst.date, val, 0);
	}

	private static final long pcGetdeliveryDate (Document inst) {
		if (inst.pcStateManager == null)
		return inst.deliveryDate;
		int field = pcInheritedFieldCount + 1;
		inst.pcStateManager.accessingField (field);
		return inst.deliveryDate;
	}

	private static final void pcSetdeliveryDate (Document inst, long val) {
		if (inst.pcStateManager == null) {
			inst.deliveryDate = val;
			return;
		}
		inst.pcStateManager.settingLongField (inst, pcInheritedFieldCount + 1, inst.deliveryDate, val, 0);
	}

	private static final List pcGetdocumentProperties (Document inst) {
		if (inst.pcStateManager == null)
		return (List) inst.documentProperties;
		int field = pcInheritedFieldCount + 2;
		inst.pcStateManager.accessingField (field);
		return (List) inst.documentProperties;
	}

	private static final void pcSetdocumentProperties (Document inst, List val) {
		if (inst.pcStateManager == null) {
			inst.documentProperties = val;
			return;
		}
		inst.pcStateManager.settingObjectField (inst, pcInheritedFieldCount + 2, inst.documentProperties, val, 0);
	}

	private static final DocumentType pcGetdocumentType (Document inst) {
		if (inst.pcStateManager == null)
		return inst.documentType;
		int field = pcInheritedFieldCount + 3;
		inst.pcStateManager.accessingField (field);
		return inst.documentType;
	}

	private static final void pcSetdocumentType (Document inst, DocumentType val) {
		if (inst.pcStateManager == null) {
			inst.documentType = val;
			return;
		}
		inst.pcStateManager.settingObjectField (inst, pcInheritedFieldCount + 3, inst.documentType, val, 0);
	}

	private static final long pcGetdownloadDate (Document inst) {
		if (inst.pcStateManager == null)
		return inst.downloadDate;
		int field = pcInheritedFieldCount + 4;
		inst.pcStateManager.accessingField (field);
		return inst.downloadDate;
	}

	private static final void pcSetdownloadDate (Document inst, long val) {
		if (inst.pcStateManager == null) {
			inst.downloadDate = val;
			return;
		}
		inst.pcStateManager.settingLongField (inst, pcInheritedFieldCount + 4, inst.downloadDate, val, 0);
	}

	private static final boolean pcGetdownloaded (Document inst) {
		if (inst.pcStateManager == null)
		return inst.downloaded;
		int field = pcInheritedFieldCount + 5;
		inst.pcStateManager.accessingField (field);
		return inst.downloaded;
	}

	private static final void pcSetdownloaded (Document inst, boolean val) {
		if (inst.pcStateManager == null) {
			inst.downloaded = val;
			return;
		}
		inst.pcStateManager.settingBooleanField (inst, pcInheritedFieldCount + 5, inst.downloaded, val, 0);
	}

	private static final String pcGetfilePath (Document inst) {
		if (inst.pcStateManager == null)
		return inst.filePath;
		int field = pcInheritedFieldCount + 6;
		inst.pcStateManager.accessingField (field);
		return inst.filePath;
	}

	private static final void pcSetfilePath (Document inst, String val) {
		if (inst.pcStateManager == null) {
			inst.filePath = val;
			return;
		}
		inst.pcStateManager.settingStringField (inst, pcInheritedFieldCount + 6, inst.filePath, val, 0);
	}

	private static final String pcGetintegrationId (Document inst) {
		if (inst.pcStateManager == null)
		return inst.integrationId;
		int field = pcInheritedFieldCount + 7;
		inst.pcStateManager.accessingField (field);
		return inst.integrationId;
	}

	private static final void pcSetintegrationId (Document inst, String val) {
		if (inst.pcStateManager == null) {
			inst.integrationId = val;
			return;
		}
		inst.pcStateManager.settingStringField (inst, pcInheritedFieldCount + 7, inst.integrationId, val, 0);
	}

	private static final long pcGetjpaId (Document inst) {
		if (inst.pcStateManager == null)
		return inst.jpaId;
		int field = pcInheritedFieldCount + 8;
		inst.pcStateManager.accessingField (field);
		return inst.jpaId;
	}

	private static final void pcSetjpaId (Document inst, long val) {
		if (inst.pcStateManager == null) {
			inst.jpaId = val;
			return;
		}
		inst.pcStateManager.settingLongField (inst, pcInheritedFieldCount + 8, inst.jpaId, val, 0);
	}

	private static final int pcGetjpaVersion (Document inst) {
		if (inst.pcStateManager == null)
		return inst.jpaVersion;
		int field = pcInheritedFieldCount + 9;
		inst.pcStateManager.accessingField (field);
		return inst.jpaVersion;
	}

	// On an unmanaged instance the write also marks pcVersionInit, as pcReplaceField does.
	private static final void pcSetjpaVersion (Document inst, int val) {
		if (inst.pcStateManager == null) {
			inst.jpaVersion = val;
			inst.pcVersionInit = true;
			return;
		}
		inst.pcStateManager.settingIntField (inst, pcInheritedFieldCount + 9, inst.jpaVersion, val, 0);
	}

	private static final Message pcGetmessage (Document inst) {
		if (inst.pcStateManager == null)
		return inst.message;
		int field = pcInheritedFieldCount + 10;
		inst.pcStateManager.accessingField (field);
		return inst.message;
	}

	private static final void pcSetmessage (Document inst, Message val) {
		if (inst.pcStateManager == null) {
			inst.message = val;
			return;
		}
		inst.pcStateManager.settingObjectField (inst, pcInheritedFieldCount + 10, inst.message, val, 0);
	}

	private static final Map pcGetmetadata (Document inst) {
		if (inst.pcStateManager == null)
		return (Map) inst.metadata;
		int field = pcInheritedFieldCount + 11;
		inst.pcStateManager.accessingField (field);
		return (Map) inst.metadata;
	}

	private static final void pcSetmetadata (Document inst, Map val) {
		if (inst.pcStateManager == null) {
			inst.metadata = val;
			return;
		}
		inst.pcStateManager.settingObjectField (inst, pcInheritedFieldCount + 11, inst.metadata, val, 0);
	}

	private static final String pcGetname (Document inst) {
		if (inst.pcStateManager == null)
		return inst.name;
		int field = pcInheritedFieldCount + 12;
		inst.pcStateManager.accessingField (field);
		return inst.name;
	}

	private static final void pcSetname (Document inst, String val) {
		if (inst.pcStateManager == null) {
			inst.name = val;
			return;
		}
		inst.pcStateManager.settingStringField (inst, pcInheritedFieldCount + 12, inst.name, val, 0);
	}

	private static final WebTraderParty pcGetowner (Document inst) {
		if (inst.pcStateManager == null)
		return inst.owner;
		int field = pcInheritedFieldCount + 13;
		inst.pcStateManager.accessingField (field);
		return inst.owner;
	}

	private static final void pcSetowner (Document inst, WebTraderParty val) {
		if (inst.pcStateManager == null) {
			inst.owner = val;
			return;
		}
		inst.pcStateManager.settingObjectField (inst, pcInheritedFieldCount + 13, inst.owner, val, 0);
	}

	private static final Folder pcGetparentFolder (Document inst) {
		if (inst.pcStateManager == null)
		return inst.parentFolder;
		int field = pcInheritedFieldCount + 14;
		inst.pcStateManager.accessingField (field);
		return inst.parentFolder;
	}

	private static final void pcSetparentFolder (Document inst, Folder val) {
		if (inst.pcStateManager == null) {
			inst.parentFolder = val;
			return;
		}
		inst.pcStateManager.settingObjectField (inst, pcInheritedFieldCount + 14, inst.parentFolder, val, 0);
	}

	private static final Party pcGetreceiverParty (Document inst) {
		if (inst.pcStateManager == null)
		return inst.receiverParty;
		int field = pcInheritedFieldCount + 15;
		inst.pcStateManager.accessingField (field);
		return inst.receiverParty;
	}

	private static final void pcSetreceiverParty (Document inst, Party val) {
		if (inst.pcStateManager == null) {
			inst.receiverParty = val;
			return;
		}
		inst.pcStateManager.settingObjectField (inst, pcInheritedFieldCount + 15, inst.receiverParty, val, 0);
	}

	private static final String pcGetreceiverPartyName (Document inst) {
		if (inst.pcStateManager == null)
		return inst.receiverPartyName;
		int field = pcInheritedFieldCount + 16;
		inst.pcStateManager.accessingField (field);
		return inst.receiverPartyName;
	}

	private static final void pcSetreceiverPartyName (Document inst, String val) {
		if (inst.pcStateManager == null) {
			inst.receiverPartyName = val;
			return;
		}
		inst.pcStateManager.settingStringField (inst, pcInheritedFieldCount + 16, inst.receiverPartyName, val, 0);
	}

	private static final Document pcGetreferenceTo (Document inst) {
		if (inst.pcStateManager == null)
		return inst.referenceTo;
		int field = pcInheritedFieldCount + 17;
		inst.pcStateManager.accessingField (field);
		return inst.referenceTo;
	}

	private static final void pcSetreferenceTo (Document inst, Document val) {
		if (inst.pcStateManager == null) {
			inst.referenceTo = val;
			return;
		}
		inst.pcStateManager.settingObjectField (inst, pcInheritedFieldCount + 17, inst.referenceTo, val, 0);
	}

	private static final Party pcGetsenderParty (Document inst) {
		if (inst.pcStateManager == null)
		return inst.senderParty;
		int field = pcInheritedFieldCount + 18;
		inst.pcStateManager.accessingField (field);
		return inst.senderParty;
	}

	private static final void pcSetsenderParty (Document inst, Party val) {
		if (inst.pcStateManager == null) {
			inst.senderParty = val;
			return;
		}
		inst.pcStateManager.settingObjectField (inst, pcInheritedFieldCount + 18, inst.senderParty, val, 0);
	}

	private static final String pcGetsenderPartyName (Document inst) {
		if (inst.pcStateManager == null)
		return inst.senderPartyName;
		int field = pcInheritedFieldCount + 19;
		inst.pcStateManager.accessingField (field);
		return inst.senderPartyName;
	}

	private static final void pcSetsenderPartyName (Document inst, String val) {
		if (inst.pcStateManager == null) {
			inst.senderPartyName = val;
			return;
		}
		inst.pcStateManager.settingStringField (inst, pcInheritedFieldCount + 19, inst.senderPartyName, val, 0);
	}

	private static final long pcGetsize (Document inst) {
		if (inst.pcStateManager == null)
		return inst.size;
		int field = pcInheritedFieldCount + 20;
		inst.pcStateManager.accessingField (field);
		return inst.size;
	}

	private static final void pcSetsize (Document inst, long val) {
		if (inst.pcStateManager == null) {
			inst.size = val;
			return;
		}
		inst.pcStateManager.settingLongField (inst, pcInheritedFieldCount + 20, inst.size, val, 0);
	}
	// Answers from the state manager when one is attached. Otherwise it reports detached when a
	// detached state other than DESERIALIZED is stored, when the version is nonzero or when a
	// version was loaded, and returns null, leaving it undecided, for a plain new instance.
	public java.lang.Boolean pcIsDetached () {
		if(pcStateManager != null) {
			if (pcStateManager.isDetached())
				return Boolean.TRUE;
			return Boolean.FALSE;
		}
		if((pcGetDetachedState() != null) && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED))
			return Boolean.TRUE;

		if(jpaVersion != 0)
			return Boolean.TRUE;

		if(pcVersionInit)
			return Boolean.TRUE;

		return null;
	}

	public Object pcGetDetachedState () {
		return pcDetachedState;
	}
	public void pcSetDetachedState (Object o) {
		pcDetachedState = o;
	}
	// Opaque detached state, stored and returned by pcSetDetachedState and pcGetDetachedState and
	// written ahead of the fields by writeExternal.
	private transient Object pcDetachedState;

	// Reads in exactly the order writeExternal writes: unmanaged state, detached state, state
	// manager, then the 21 fields alphabetically. Changing one method without the other breaks the
	// stream.
	public void readExternal (java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {

		pcReadUnmanaged (in);
		pcSetDetachedState (in.readObject());
		pcReplaceStateManager ((StateManager)in.readObject());
		date = in.readLong ();
		deliveryDate = in.readLong ();
		documentProperties = (List) in.readObject ();
		// Fields 2, 3 and 11 are documentProperties, documentType and metadata; the state manager
		// is told about each right after it is read so it can proxy it.
		if (pcStateManager != null)
		  pcStateManager.proxyDetachedDeserialized (2);
		documentType = (DocumentType) in.readObject ();
		if (pcStateManager != null)
		  pcStateManager.proxyDetachedDeserialized (3);
		downloadDate = in.readLong ();
		downloaded = in.readBoolean ();
		filePath = (String) in.readObject ();
		integrationId = (String) in.readObject ();
		jpaId = in.readLong ();
		jpaVersion = in.readInt ();
		message = (Message) in.readObject ();
		metadata = (Map) in.readObject ();
		if (pcStateManager != null)
		  pcStateManager.proxyDetachedDeserialized (11);
		name = (String) in.readObject ();
		owner = (WebTraderParty) in.readObject ();
		parentFolder = (Folder) in.readObject ();
		receiverParty = (Party) in.readObject ();
		receiverPartyName = (String) in.readObject ();
		referenceTo = (Document) in.readObject ();
		senderParty = (Party) in.readObject ();
		senderPartyName = (String) in.readObject ();
		size = in.readLong ();
	}
	// Empty counterpart of pcWriteUnmanaged, read before any managed state.
	protected void pcReadUnmanaged(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {
	}
	// With a state manager whose writeDetached returns true, that call has already written
	// everything. Without a state manager, the detached state and a null placeholder for the
	// manager are written so readExternal's two leading readObject calls line up, followed by
	// every field in alphabetical order.
	public void writeExternal (java.io.ObjectOutput out) throws java.io.IOException {
		pcWriteUnmanaged (out);

		if (pcStateManager != null) {
			if (pcStateManager.writeDetached (out) == true) {

				return;
			}
		} else {
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}

		out.writeLong (date);
		out.writeLong (deliveryDate);
		out.writeObject (documentProperties);
		out.writeObject (documentType);
		out.writeLong (downloadDate);
		out.writeBoolean (downloaded);
		out.writeObject (filePath);
		out.writeObject (integrationId);
		out.writeLong (jpaId);
		out.writeInt (jpaVersion);
		out.writeObject (message);
		out.writeObject (metadata);
		out.writeObject (name);
		out.writeObject (owner);
		out.writeObject (parentFolder);
		out.writeObject (receiverParty);
		out.writeObject (receiverPartyName);
		out.writeObject (referenceTo);
		out.writeObject (senderParty);
		out.writeObject (senderPartyName);
		out.writeLong (size);
	}
	protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException {
	}

	// Orders documents by one metadata value, treating a missing value as an empty string.
	private static class DocumentHashMapComparator implements Comparator<Document>,Serializable {
		private String field;
		private boolean directionAscending;

		public DocumentHashMapComparator(String field,boolean directionAscending) {
			this.field = field;
			this.directionAscending = directionAscending;
		}

		/**
		 * For fda.FileLength both values are parsed with ByteFormat and compared as numbers, but
		 * only when they contain a space after the first character, as in 12 KB; a value like 12
		 * counts as 0.0, as does a value that fails to parse, and a failure on the first value
		 * leaves the second at 0.0 as well. Other fields compare the raw strings by character
		 * code, so 10 sorts before 9. Descending order swaps the operands.
		 */
		public int compare(Document object1, Document object2) {
			String obj1Value = StringUtil.emptyIfNull(object1.getMetadata().get(field));
			String obj2Value = StringUtil.emptyIfNull(object2.getMetadata().get(field));

			if (field.equals("fda.FileLength")) {
				Double d1Value = 0.0;
				Double d2Value = 0.0;
				ByteFormat bf = new ByteFormat();
				try {
					if (obj1Value.indexOf(" ") > 0) {
						d1Value = bf.format(obj1Value);
					}
					if (obj2Value.indexOf(" ") > 0) {
						d2Value = bf.format(obj2Value);
					}
				} catch (ParseException e) {
					logger.error("Could not parse the value from the given string.",e);
				}
				return (directionAscending) ? d1Value.compareTo(d2Value) : d2Value.compareTo(d1Value);
			} else {
				return (directionAscending) ? obj1Value.compareTo(obj2Value) : obj2Value.compareTo(obj1Value);
			}
		}
	}
}
