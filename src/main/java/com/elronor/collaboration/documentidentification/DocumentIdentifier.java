/*
 * Stores document identifiers as OpenJPA entities in CmDocIdentifiers, keeping each one's Xpath,
 * tag, sequence, document type or type name and attribute definitions, and copies attribute values
 * from message content into message metadata. Subclasses decide matching and parsing; the
 * protected parseAttributes overload registers each attribute definition's Xpath on a
 * SaxXmlParser, lets a ParseAction run it, and writes the returned name/value pairs onto the
 * Message. The public accessors reach persistent fields through static pcGet/pcSet helpers, which
 * touch the field directly when no StateManager is attached and otherwise notify the manager
 * first. The pc* metadata arrays, the field-number switches, the accessor indexes and the
 * Externalizable read/write order all share one field order (attributeDefinitions through xpath,
 * indexes 0 to 7), so any change to that order must be made in every one of them.
 */
package com.elronor.collaboration.documentidentification;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.autorec.AutoRec;
import com.elronor.collaboration.parsers.UnableToParseException;
import com.elronor.collaboration.parsers.xml.SaxXmlParser;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.common.collaboration.DocumentType;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.apache.openjpa.util.UserException;

/**
 * Used to identify and parse a field from a document for the purpose of Document Translation
 * Engine (DTE) processing. The identifier also serves to identify whether or not a DTE rule should
 * be invoked for a document. There are two different types of <code>DocumentIdentifier</code>
 * objects. <dl> <dt>XmlSchemaIdentifier</dt>
 * <dd>A <code>DocumentIdentifier</code> of this type matches against the schema reference &
 * namespace embedded within the XML document.</dd> <dt>XpathIdentifier</dt>
 * <dd>A <code>DocumentIdentifier</code> of this type uses an Xpath expression to locate a value
 * within any document. This returned value is then matched against the data passed into the
 * <code>DocumentIdentifier</code> (the user sets this value when building the <code>
 * DocumentIdentifier</code> object).</dd> </dl>
 *
 * @see com.elronor.collaboration.documentidentification.XmlSchemaIdentifier
 * @see com.elronor.collaboration.documentidentification.XpathIdentifier
 */
@Entity @Table(name = "CmDocIdentifiers")
@DiscriminatorColumn(name = "Class") @DiscriminatorStrategy(value = "class-name")
@edu.umd.cs.findbugs.annotations
    .SuppressWarnings(value = {"DMI_NONSERIALIZABLE_OBJECT_WRITTEN", "DM_NUMBER_CTOR",
                                   "NP_BOOLEAN_RETURN_NULL"},
                     justification = "these findbugs are in the OpenJPA code, "
                                     + "not fixable from our code.")
public abstract class DocumentIdentifier extends AbstractPersistableObject
    implements Copyable, PersistenceCapable, Externalizable {

    // Primary key in column OID, generated by the persistence layer; pcNewObjectIdInstance wraps
    // it in a LongId and pcCopyKeyFieldsFromObjectId fills it back from one.
    @Id @Column(name = "OID") @GeneratedValue public long jpaId;

    // Optimistic-lock version in JdoVersion; a non-zero value is also one of the signs
    // pcIsDetached uses to report a detached instance.
    @Version @Column(name = "JdoVersion") public int jpaVersion;

    // Lazily loaded and persisted along with this identifier; when set, it takes precedence over
    // documentTypeName in getDocumentTypeName.
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "DocumentTypeOID") public DocumentType documentType;

    // Fallback name, used only while documentType is null; setDocumentTypeName clears documentType
    // so that this value becomes the one reported.
    @Column(name = "DocumentTypeName") public String documentTypeName;

    // The child rows hold the DocIdentifierOID foreign key, so every definition belongs to exactly
    // one identifier; ElementDependent makes OpenJPA delete a definition that is removed from the
    // set, and REMOVE deletes them all with the owner.
    @JoinColumn(name = "DocIdentifierOID", nullable = false) @OneToMany(
        cascade = {CascadeType.PERSIST,
                   CascadeType.REMOVE}, fetch = FetchType.LAZY) @ElementDependent(value = true)
    protected Set<AttributeDefinition> attributeDefinitions =
        new HashSet<AttributeDefinition>();

    // The identifier's own Xpath expression, distinct from the per-attribute Xpaths that
    // parseAttributes registers.
    @Column(name = "Xpath") public String xpath;

    // Free text that getAllDocumentIdentifiers(String) filters on.
    @Column(name = "Tag") public String tag;

    // Sort key: getAllDocumentIdentifiers() returns identifiers in ascending order of this value.
    @Column(name = "Sequence") public int sequence;

    // Offset added to every managed index to form an OpenJPA field number. It is private and never
    // assigned, so it stays zero, field numbers 0 to 7 map straight onto managed indexes 0 to 7,
    // and any negative number is rejected.
    private static int pcInheritedFieldCount;
    // Managed field names in the canonical order; position here is the managed index that the
    // switches and the pcGet/pcSet helpers use, e.g. "jpaId" is 3 and "xpath" is 7.
    private static String[] pcFieldNames = {"attributeDefinitions",
                                            "documentType",
                                            "documentTypeName",
                                            "jpaId",
                                            "jpaVersion",
                                            "sequence",
                                            "tag",
                                            "xpath"};
    // Java types for each name in pcFieldNames, at the same positions; the Class objects are
    // resolved once through class$ and cached in the static class$ fields.
    private static Class[] pcFieldTypes =
        {  DocumentIdentifier.class$java$util$Set != null ? DocumentIdentifier.class$java$util$Set
                                       : (DocumentIdentifier.class$java$util$Set =
                                           class$("java.util.Set")),
           DocumentIdentifier.class$com$elronor$common$collaboration$DocumentType != null
           ? DocumentIdentifier.class$com$elronor$common$collaboration$DocumentType
           : (DocumentIdentifier.class$com$elronor$common$collaboration$DocumentType =
               class$("com.elronor.common.collaboration"
                      + ".DocumentType")),
           DocumentIdentifier.class$java$lang$String != null ? DocumentIdentifier.class$java$lang$String
                                          : (DocumentIdentifier.class$java$lang$String =
                                              class$("java.lang.String")),
           Long.TYPE,
           Integer.TYPE,
           Integer.TYPE,
           DocumentIdentifier.class$java$lang$String != null ? DocumentIdentifier.class$java$lang$String
                                          : (DocumentIdentifier.class$java$lang$String =
                                              class$("java.lang.String")),
           DocumentIdentifier.class$java$lang$String != null ? DocumentIdentifier.class$java$lang$String
                                          : (DocumentIdentifier.class$java$lang$String =
                                              class$("java.lang.String"))};
    private static byte[] pcFieldFlags = {5, 5, 26, 26, 21, 26, 26, 26};
    // Null tells the registry that no persistent superclass contributes managed fields.
    private static Class pcPCSuperclass = null;
    // Set once jpaVersion has been assigned through the state manager or pcSetjpaVersion, so
    // pcIsDetached can tell an explicitly set version of zero from one that was never set.
    protected transient boolean pcVersionInit;
    // Null means the instance is unmanaged, in which case every pc* helper acts on the plain
    // fields and the status queries answer false or null.
    protected transient StateManager pcStateManager;
    // Lazily filled Class caches shared by pcFieldTypes, PCRegistry.register and
    // pcNewObjectIdInstance; each is looked up through class$ only while it is still null.
    static Class class$java$util$Set;
    static Class class$com$elronor$common$collaboration$DocumentType;
    static Class class$java$lang$String;
    static Class class$com$elronor$collaboration$documentidentification$DocumentIdentifier;

    static {
        // Registers the metadata with OpenJPA at class load, so the three arrays must be fully
        // built before this runs; static initializers run in source order, which guarantees that.
        PCRegistry.register((class$com$elronor$collaboration$documentidentification$DocumentIdentifier
                             != null)
            ? class$com$elronor$collaboration$documentidentification$DocumentIdentifier
            : (class$com$elronor$collaboration$documentidentification$DocumentIdentifier =
                   class$("com.elronor.collaboration"
                          + ".documentidentification"
                          + ".DocumentIdentifier")),
                           pcFieldNames,
                           pcFieldTypes,
                           pcFieldFlags,
                           pcPCSuperclass,
                           "DocumentIdentifier",
                           null);
    }

    // No-argument constructor, needed both by JPA and by Externalizable, which creates an empty
    // instance and then fills it in readExternal.
    public DocumentIdentifier() {}

    /**
     * Creates a new DocumentIdentifier with the given Xpath expression.
     */
    protected DocumentIdentifier(String xpath) {
        // Assigns the field directly, without a pcSet helper; no state manager is attached during
        // construction, so nothing needs to be told.
        this.xpath = xpath;
    }

    public long getJpaId() {
        // Routed through the accessor so that an attached state manager can load the field before
        // it is read.
        return pcGetjpaId(this);
    }

    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    /**
     * Gets the Xpath for this <code>DocumentIdentifier</code>.
     * 
     * @return The Xpath
     */
    public String getXpath() {
        // With a state manager attached, the accessor first calls accessingField(7) so the value
        // is loaded before it is returned.
        return pcGetxpath(this);
    }

    /**
     * Sets the Xpath for this <code>DocumentIdentifier</code>.
     * 
     * @param xpath The Xpath expression to use
     */
    public void setXpath(String xpath) {
        // With a state manager attached, the manager receives both the old and the new value so it
        // can record the change; otherwise the field is written directly.
        pcSetxpath(this, xpath);
    }

    /**
     * Gets the user-defined <code>String</code> that will be applied to any DTE rule whose pattern
     * matches this <code>DocumentIdentifier</code>.
     * 
     * @return The user-defined <code>String</code> to apply to matching DTE rules.
     */
    public String getTag() {
        return pcGettag(this);
    }

    public int getSequence() {
        return pcGetsequence(this);
    }

    public void setSequence(int sequence) {
        pcSetsequence(this, sequence);
    }

    /**
     * Sets a user-defined <code>String</code> that will be applied to any DTE rule whose pattern
     * matches this <code>DocumentIdentifier</code>.
     * 
     * @param tag The user-defined <code>String</code> to apply to matching DTE rules.
     */
    public void setTag(String tag) {
        pcSettag(this, tag);
    }

    public DocumentType getDocumentType() {
        return pcGetdocumentType(this);
    }

    public void setDocumentType(DocumentType documentType) {
        pcSetdocumentType(this, documentType);
    }

    // Returns null when no DocumentType is associated, and otherwise that type's own id;
    // documentTypeName is not consulted.
    public String getDocumentTypeIdAsString() {
        return pcGetdocumentType(this) == null
               ? null
               : pcGetdocumentType(this).getId();
    }

    /**
     * Returns the name of the associated document type, or the stored document type name if no
     * document type is associated.
     * 
     * @return String the document type name, or null if none is set.
     */
    public String getDocumentTypeName() {
        // The associated type wins: when one is present its getNameForTE() is returned, even if
        // documentTypeName holds a different string.
        if (pcGetdocumentType(this) != null) {
            return pcGetdocumentType(this).getNameForTE();
        } else {
            return pcGetdocumentTypeName(this);
        }
    }

    /**
     * Sets the user-defined document type name for this <code>DocumentIdentifier</code> instance.
     * 
     * @param documentTypeName The document type name.<p/>Note: Setting the document type name
     *     will cause the associated document type to be removed. The document type has precedence
     *     in {@link #getDocumentTypeName()}.</p>
     */
    public void setDocumentTypeName(String documentTypeName) {
        // Order matters: the name is stored first and the type cleared second, so afterwards
        // getDocumentTypeName returns exactly the string passed in, or null if null was passed.
        pcSetdocumentTypeName(this, documentTypeName);
        pcSetdocumentType(this, null);
    }

    /**
     * Returns the Set of <code>AttributeDefinition</code> objects.
     * 
     * @return The <code>AttributeDefinition</code> objects for this document.
     * @see com.elronor.collaboration.documentidentification.AttributeDefinition
     */
    public Set<AttributeDefinition> getAttributeDefinitions() {
        // Returns the live managed set rather than a copy, so adding or removing through it
        // changes what is persisted, and a removed element is deleted because of ElementDependent.
        return pcGetattributeDefinitions(this);
    }

    /**
     * Returns the attribute definition with the given metadata name, or null if there is none.
     */
    public AttributeDefinition getAttributeDefinition(String metadataName) {
        // A null, empty or blank name never matches, so null is returned without scanning the set.
        if (StringUtil.isNullEmptyOrBlank(metadataName)) {
            return null;
        }

        // Linear scan that returns the first definition whose metadata name equals the argument;
        // if two share a name, which one is found depends on the set's iteration order.
        for (AttributeDefinition attributeDefinition :
            (Set<AttributeDefinition>)pcGetattributeDefinitions(this)) {
            if (metadataName.equals(attributeDefinition.getMetadataName())) {
                return attributeDefinition;
            }
        }

        return null;
    }

    /**
     * Copies the document type, document type name, Xpath, tag and copies of the attribute
     * definitions into the destination.
     * 
     * @param destination The object to copy <code>this</code> into
     * @see com.elronor.lang.Copyable#copyInto(java.lang.Object)
     */
    @Override
    public void copyInto(Object destination) {
        // A null destination is silently ignored; a non-null one that is not a DocumentIdentifier
        // fails with ClassCastException at the cast below.
        if (destination == null) {
            return;
        }

        DocumentIdentifier theCopy = (DocumentIdentifier)destination;
        // The DocumentType reference is shared with the source, not duplicated; jpaId, jpaVersion
        // and sequence are left unchanged on the destination.
        pcSetdocumentType(theCopy, pcGetdocumentType(this));
        pcSetdocumentTypeName(theCopy, pcGetdocumentTypeName(this));
        pcSetxpath(theCopy, pcGetxpath(this));
        pcSettag(theCopy, pcGettag(this));
        // Clearing first makes the destination end up with exactly as many definitions as the
        // source, however many it held before, e.g. 3 old and 2 source definitions leave 2.
        pcGetattributeDefinitions(theCopy).clear();
        for (AttributeDefinition attrdef : (Set<AttributeDefinition>)pcGetattributeDefinitions(this)) {
            // Each definition is copied, so the two identifiers never share definition objects,
            // and each child row stays owned by exactly one parent.
            pcGetattributeDefinitions(theCopy).add((AttributeDefinition)attrdef
                    .copy());
        }
    }

    public static Collection<DocumentIdentifier> getAllDocumentIdentifiers() {
        // Uses the current entity manager, so a persistence context must already be active on this
        // thread.
        LegacyQuery query =
            PersistenceUtil.createLegacyQuery(PersistenceUtil
                    .currentEntityManager(), DocumentIdentifier.class);
        // Ascending sequence order: identifiers with sequence 1, 5 and 2 come back as 1, 2, 5.
        query.appendAscendingOrder("sequence");
        return query.execute();
    }

    public static Collection<DocumentIdentifier>
        getAllDocumentIdentifiers(String tag) {
        // The named query DocumentIdentifierByTag receives the tag through the parameter "tag";
        // the value is passed on unchanged, null included.
        Query query =
            PersistenceUtil.currentEntityManager()
                .createNamedQuery("DocumentIdentifierByTag",
                                  DocumentIdentifier.class);

        query.setParameter("tag", tag);

        return query.getResultList();
    }

    /**
     * Gets the Id of this document identifier as a String.
     * 
     * @return <code>String</code> representation of the document identifier's ID.
     */
    public String getIdAsString() {
        // The text comes from the toString() of the identity's object id.
        return getIdentity().getObjectId().toString();
    }

    public static DocumentIdentifier getDocumentIdentifier(String id) {
        // Blank or null input short-circuits to null before any parsing or lookup.
        if (StringUtil.isNullEmptyOrBlank(id)) {
            return null;
        }

        try {
            // Parses the text to a Long and delegates, e.g. "42" looks up id 42, while "abc" or
            // "4.2" throws NumberFormatException and yields null.
            return getDocumentIdentifier(new Long(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static DocumentIdentifier getDocumentIdentifier(Long id) {
        if (id == null) {
            return null;
        }

        // find returns null when no row has this id; asking for the abstract type lets the
        // provider return whichever subclass the row holds.
        return PersistenceUtil.currentEntityManager()
            .find(DocumentIdentifier.class, id);
    }

    /**
     * Gets the MimeType of the <code>Content</code> of <code>Message</code>.
     * 
     * @risk This method has side effects. It uses AutoRec when a message has content and no mime
     *       type is set.
     */
    public static String getMimeType(Message message) {

        // A null message yields null with no side effect.
        if (message == null) {
            return null;
        }

        // The stored type is preferred; AutoRec runs only when it is null, empty or blank and
        // content is present.
        String mimetype = message.getContentMimeType();

        if (StringUtil.isNullEmptyOrBlank(mimetype)
                && message.getContent() != null) {
            // MimeType not set but content is; determine it with
            // AutoRec and store it on the message.

            AutoRec autorec = new AutoRec();
            // AutoRec works out the type from the content itself, and the result is written back
            // onto the message so that later calls skip detection.
            mimetype = autorec.determineMimeType(message.getContent());
            message.setContentMimeType(mimetype);
        }

        // Null comes back when the message has neither a mime type nor content.
        return mimetype;
    }

    // Each subclass decides by its own test whether this identifier applies to the message in the
    // context.
    public abstract boolean matches(MessageContext messageContext)
        throws ParsingException;

    // Subclasses implement extraction; the protected overload below does the shared work once
    // given a ParseAction.
    public abstract void parseAttributes(MessageContext messageContext)
        throws ParsingException;

    protected void parseAttributes(MessageContext messageContext,
                                   ParseAction parseAction)
        throws ParsingException {
        // A null context, a missing message, null content or an empty definition set all return
        // quietly, leaving the message metadata untouched.
        if (messageContext == null) {
            return;
        }

        Message message = messageContext.getMessage();

        if ((message == null) || (message.getContent() == null)
                || (getAttributeDefinitions().size() == 0)) {
            return;
        }

        try {
            // A fresh parser is built for each call, so XPaths registered here never leak into a
            // later parse.
            SaxXmlParser parser = new SaxXmlParser();

            for (AttributeDefinition attributeDefinition :
                (Set<AttributeDefinition>)pcGetattributeDefinitions(this)) {
                // Definitions with a null, empty or blank Xpath are skipped and produce no
                // metadata entry; the rest are registered under their metadata name, which becomes
                // the key in the result map.
                if (!StringUtil
                        .isNullEmptyOrBlank(attributeDefinition.getXpath())) {
                    parser
                        .addXPath(attributeDefinition.getMetadataName(),
                                  attributeDefinition.getXpath());
                }
            }

            // The caller decides how the prepared parser is run against the message; a null result
            // means nothing is written.
            Map results = parseAction.doIt(parser);

            if (results != null)
                for (Object object : results.entrySet()) {
                    // Keys and values are cast to String, so a non-String entry fails with
                    // ClassCastException; each pair is written to the message's metadata under its
                    // key.
                    Map.Entry entry = (Map.Entry)object;
                    message.setMetadata((String)entry.getKey(),
                                        (String)entry.getValue());
                }
        } catch (UnableToParseException e) {
            // Parser failures are wrapped in ParsingException, keeping the cause, so callers deal
            // with a single checked type.
            throw new ParsingException("Document identifier parsing error.", e);
        }
    }

    @Override
    public int pcGetEnhancementContractVersion() {
        // Reports to OpenJPA the contract level this class implements, which OpenJPA checks when
        // it uses the instance.
        return 2;
    }

    // Loads a class by name for the class$ caches and turns a missing class into
    // NoClassDefFoundError, so a failure during static initialization surfaces as a linkage error.
    static Class class$(String string) {
        try {
            return Class.forName(string);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Resets all eight managed fields to Java defaults, including setting the attribute set to
    // null rather than emptying it.
    protected void pcClearFields() {
        attributeDefinitions = null;
        documentType = null;
        documentTypeName = null;
        jpaId = 0L;
        jpaVersion = 0;
        sequence = 0;
        tag = null;
        xpath = null;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager,
                                            Object object,
                                            boolean clear) {

        // The class is abstract, so OpenJPA cannot create instances of it; it throws UserException
        // instead.
        throw new UserException();
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager,
                                            boolean clear) {

        throw new UserException();
    }

    // Must equal the length of pcFieldNames and the number of switch cases (8).
    protected static int pcGetManagedFieldCount() {
        return 8;
    }

    public void pcReplaceField(int fieldNumber) {
        // Turns a global field number into an index in the canonical order; a negative result, or
        // an index past 7, is rejected with IllegalArgumentException.
        int managedIndex = fieldNumber - pcInheritedFieldCount;

        if (managedIndex < 0) {
            throw new IllegalArgumentException();
        }

        switch (managedIndex) {
        case 0:
            // Takes the value the state manager supplies for this field number and stores it
            // straight into the field, bypassing the pcSet helpers so that no change is recorded.
            attributeDefinitions =
                (Set)pcStateManager.replaceObjectField(this, fieldNumber);
            break;
        case 1:
            documentType =
                (DocumentType)pcStateManager.replaceObjectField(this,
                                                                fieldNumber);
            break;
        case 2:
            documentTypeName =
                pcStateManager.replaceStringField(this, fieldNumber);
            break;
        case 3:
            jpaId = pcStateManager.replaceLongField(this, fieldNumber);
            break;
        case 4:
            jpaVersion = pcStateManager.replaceIntField(this, fieldNumber);
            // Marks the version as initialized so that pcIsDetached treats even a loaded version
            // of zero as evidence of detachment.
            pcVersionInit = true;
            break;
        case 5:
            sequence = pcStateManager.replaceIntField(this, fieldNumber);
            break;
        case 6:
            tag = pcStateManager.replaceStringField(this, fieldNumber);
            break;
        case 7:
            xpath = pcStateManager.replaceStringField(this, fieldNumber);
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcReplaceFields(int[] fieldNumbers) {
        // Replaces fields one at a time in array order; an invalid number partway through leaves
        // the fields before it already replaced.
        for (int index = 0; index < fieldNumbers.length; index++) {
            pcReplaceField(fieldNumbers[index]);
        }
    }

    @Override
    public void pcProvideField(int fieldNumber) {
        // Same number-to-index mapping as pcReplaceField, but in the opposite direction: each case
        // hands the current field value to the state manager.
        int managedIndex = fieldNumber - pcInheritedFieldCount;

        if (managedIndex < 0) {
            throw new IllegalArgumentException();
        }

        switch (managedIndex) {
        case 0:
            pcStateManager
                .providedObjectField(this, fieldNumber, attributeDefinitions);
            break;
        case 1:
            pcStateManager
                .providedObjectField(this, fieldNumber, documentType);
            break;
        case 2:
            pcStateManager.providedStringField(this, fieldNumber,
                                               documentTypeName);
            break;
        case 3:
            pcStateManager.providedLongField(this, fieldNumber, jpaId);
            break;
        case 4:
            pcStateManager.providedIntField(this, fieldNumber, jpaVersion);
            break;
        case 5:
            pcStateManager.providedIntField(this, fieldNumber, sequence);
            break;
        case 6:
            pcStateManager.providedStringField(this, fieldNumber, tag);
            break;
        case 7:
            pcStateManager.providedStringField(this, fieldNumber, xpath);
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    // Provides fields one at a time in array order; an invalid number partway through throws after
    // the fields before it were provided.
    public void pcProvideFields(int[] fieldNumbers) {
        for (int index = 0; index < fieldNumbers.length; index++) {
            pcProvideField(fieldNumbers[index]);
        }
    }

    // Copies one field reference from another instance with no state-manager notification; the
    // attribute set is shared, not duplicated.
    protected void pcCopyField(DocumentIdentifier documentIdentifier,
                               int fieldNumber) {
        int managedIndex = fieldNumber - pcInheritedFieldCount;

        if (managedIndex < 0) {
            throw new IllegalArgumentException();
        }

        switch (managedIndex) {
        case 0:
            attributeDefinitions = documentIdentifier.attributeDefinitions;
            break;
        case 1:
            documentType = documentIdentifier.documentType;
            break;
        case 2:
            documentTypeName = documentIdentifier.documentTypeName;
            break;
        case 3:
            jpaId = documentIdentifier.jpaId;
            break;
        case 4:
            jpaVersion = documentIdentifier.jpaVersion;
            break;
        case 5:
            sequence = documentIdentifier.sequence;
            break;
        case 6:
            tag = documentIdentifier.tag;
            break;
        case 7:
            xpath = documentIdentifier.xpath;
            break;
        default:
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void pcCopyFields(Object object, int[] fieldNumbers) {
        DocumentIdentifier documentIdentifier = (DocumentIdentifier)object;

        // Both instances must be managed by the same state manager, and that manager must not be
        // null; the checks run before any field is copied.
        if (documentIdentifier.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }

        if (pcStateManager == null) {
            throw new IllegalStateException();
        }

        for (int index = 0; index < fieldNumbers.length; index++) {
            pcCopyField(documentIdentifier, fieldNumbers[index]);
        }
    }

    // Returns the manager's generic context, or null for an unmanaged instance.
    public Object pcGetGenericContext() {
        if (pcStateManager == null) {
            return null;
        }

        return pcStateManager.getGenericContext();
    }

    @Override
    public Object pcFetchObjectId() {
        // Unmanaged instances report no object id; managed ones delegate to the state manager.
        if (pcStateManager == null) {
            return null;
        }

        return pcStateManager.fetchObjectId();
    }

    @Override
    public boolean pcIsDeleted() {
        if (pcStateManager == null) {
            return false;
        }

        return pcStateManager.isDeleted();
    }

    // RedefinitionHelper.dirtyCheck runs before isDirty is read, so the manager's dirty state is
    // up to date when it is reported.
    @Override
    public boolean pcIsDirty() {
        if (pcStateManager == null) {
            return false;
        }

        StateManager sm = pcStateManager;
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    @Override
    public boolean pcIsNew() {
        if (pcStateManager == null) {
            return false;
        }

        return pcStateManager.isNew();
    }

    @Override
    public boolean pcIsPersistent() {
        if (pcStateManager == null) {
            return false;
        }

        return pcStateManager.isPersistent();
    }

    @Override
    public boolean pcIsTransactional() {
        if (pcStateManager == null) {
            return false;
        }

        return pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if (pcStateManager == null) {
            return false;
        }

        return pcStateManager.serializing();
    }

    @Override
    public void pcDirty(String fieldName) {
        if (pcStateManager == null) {
            return;
        }

        pcStateManager.dirty(fieldName);
    }

    @Override
    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    // Without a manager the stored jpaVersion is boxed and returned; with one, the manager's
    // version answer is used instead.
    @Override
    public Object pcGetVersion() {
        if (pcStateManager == null) {
            return new Integer(jpaVersion);
        }

        return pcStateManager.getVersion();
    }

    // Synchronized so that two threads cannot attach managers at the same time; an existing
    // manager is asked to hand over and returns the one to keep.
    @Override
    public synchronized void pcReplaceStateManager(StateManager sm)
        throws SecurityException {
        if (pcStateManager != null) {
            pcStateManager = pcStateManager.replaceStateManager(sm);
        } else {
            pcStateManager = sm;
        }
    }

    @Override
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier,
                                          Object object) {
        // Copying key fields into an object id is rejected outright with InternalException.
        throw new InternalException();
    }

    @Override
    public void pcCopyKeyFieldsToObjectId(Object object) {
        throw new InternalException();
    }

    @Override
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer,
                                            Object objectId) {
        // Unpacks the LongId and gives its value to the consumer under jpaId's field number (index
        // 3 plus the offset); a different id type fails with ClassCastException.
        LongId id = (LongId)objectId;
        consumer.storeLongField(3 + pcInheritedFieldCount, id.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object objectId) {
        LongId longId = (LongId)objectId;
        // Writes the key straight into jpaId, bypassing the state manager, e.g. a LongId holding
        // 17 sets jpaId to 17.
        jpaId = longId.getId();
    }

    @Override
    public Object pcNewObjectIdInstance(Object string) {
        // Builds an id by parsing the string against this class, so ids created for subclasses
        // still name DocumentIdentifier as their type.
        return new LongId((class$com$elronor$collaboration$documentidentification$DocumentIdentifier
                           != null)
            ? class$com$elronor$collaboration$documentidentification$DocumentIdentifier
            : (class$com$elronor$collaboration$documentidentification$DocumentIdentifier =
                   class$("com.elronor.collaboration"
                          + ".documentidentification"
                          + ".DocumentIdentifier")),
                          (String)string);
    }

    @Override
    public Object pcNewObjectIdInstance() {
        // Wraps the current jpaId, which is still 0 for an instance whose key has not yet been
        // assigned.
        return new LongId((class$com$elronor$collaboration$documentidentification$DocumentIdentifier
                           != null)
            ? class$com$elronor$collaboration$documentidentification$DocumentIdentifier
            : (class$com$elronor$collaboration$documentidentification$DocumentIdentifier =
                   class$("com.elronor.collaboration"
                          + ".documentidentification"
                          + ".DocumentIdentifier")),
                          jpaId);
    }

    // Getter pattern shared by all eight fields: with no manager the field is read directly;
    // otherwise accessingField is called with the field's number first, which lets the manager
    // load a lazy field before it is returned.
    protected final static Set pcGetattributeDefinitions(DocumentIdentifier
                                                             documentIdentifier) {
        if (documentIdentifier.pcStateManager == null) {
            return documentIdentifier.attributeDefinitions;
        }

        int fieldIndex = pcInheritedFieldCount + 0;
        documentIdentifier.pcStateManager.accessingField(fieldIndex);
        return documentIdentifier.attributeDefinitions;
    }

    // Setter pattern shared by all eight fields: with no manager the field is written directly;
    // otherwise the manager receives the old and new values and carries out the write itself.
    protected final static void pcSetattributeDefinitions(DocumentIdentifier
                                                              documentIdentifier,
                                                          Set set) {
        if (documentIdentifier.pcStateManager == null) {
            documentIdentifier.attributeDefinitions = set;
        } else {
            documentIdentifier.pcStateManager
                .settingObjectField(documentIdentifier,
                                    (pcInheritedFieldCount + 0),
                                    documentIdentifier.attributeDefinitions,
                                    set,
                                    0);
        }
    }

    private final static DocumentType pcGetdocumentType(DocumentIdentifier
                                                            documentIdentifier) {
        if (documentIdentifier.pcStateManager == null) {
            return documentIdentifier.documentType;
        }

        // Index 1 matches the position of "documentType" in pcFieldNames.
        int fieldIndex = pcInheritedFieldCount + 1;
        documentIdentifier.pcStateManager.accessingField(fieldIndex);
        return documentIdentifier.documentType;
    }

    private final static void pcSetdocumentType(DocumentIdentifier
                                                    documentIdentifier,
                                                DocumentType documentType) {
        if (documentIdentifier.pcStateManager == null) {
            documentIdentifier.documentType = documentType;
        } else {
            documentIdentifier.pcStateManager
                .settingObjectField(documentIdentifier,
                                    (pcInheritedFieldCount + 1),
                                    documentIdentifier.documentType,
                                    documentType,
                                    0);
        }
    }

    private final static String pcGetdocumentTypeName(DocumentIdentifier
                                                          documentIdentifier) {
        if (documentIdentifier.pcStateManager == null) {
            return documentIdentifier.documentTypeName;
        }

        // Index 2 matches the position of "documentTypeName" in pcFieldNames.
        int fieldIndex =
            pcInheritedFieldCount + 2;
        documentIdentifier.pcStateManager
            .accessingField(fieldIndex);
        return documentIdentifier.documentTypeName;
    }

    private final static void pcSetdocumentTypeName(DocumentIdentifier
                                                        documentIdentifier,
                                                    String documentTypeName) {
        if (documentIdentifier.pcStateManager == null) {
            documentIdentifier.documentTypeName = documentTypeName;
        } else {
            documentIdentifier.pcStateManager
                .settingStringField(documentIdentifier,
                                    (pcInheritedFieldCount + 2),
                                    documentIdentifier.documentTypeName,
                                    documentTypeName,
                                    0);
        }
    }

    private final static long pcGetjpaId(DocumentIdentifier
                                             documentIdentifier) {
        if (documentIdentifier.pcStateManager == null) {
            return documentIdentifier.jpaId;
        }

        // Index 3 matches the position of "jpaId" in pcFieldNames.
        int fieldIndex = pcInheritedFieldCount + 3;
        documentIdentifier.pcStateManager.accessingField(fieldIndex);
        return documentIdentifier.jpaId;
    }

    private final static void pcSetjpaId(DocumentIdentifier documentIdentifier,
                                         long jpaId) {
        if (documentIdentifier.pcStateManager == null) {
            documentIdentifier.jpaId = jpaId;
        } else {
            documentIdentifier.pcStateManager
                .settingLongField(documentIdentifier,
                                  (pcInheritedFieldCount + 3),
                                  documentIdentifier.jpaId,
                                  jpaId,
                                  0);
        }
    }

    private final static int pcGetjpaVersion(DocumentIdentifier
                                                 documentIdentifier) {
        if (documentIdentifier.pcStateManager == null) {
            return documentIdentifier.jpaVersion;
        }

        // Index 4 matches the position of "jpaVersion" in pcFieldNames.
        int fieldIndex = pcInheritedFieldCount + 4;
        documentIdentifier.pcStateManager.accessingField(fieldIndex);
        return documentIdentifier.jpaVersion;
    }

    private final static void pcSetjpaVersion(DocumentIdentifier
                                                  documentIdentifier,
                                              int jpaVersion) {
        if (documentIdentifier.pcStateManager == null) {
            documentIdentifier.jpaVersion = jpaVersion;
            // Unmanaged writes also mark the version as initialized, just as pcReplaceField does
            // when the manager supplies it.
            documentIdentifier.pcVersionInit = true;
        } else {
            documentIdentifier.pcStateManager
                .settingIntField(documentIdentifier,
                                 (pcInheritedFieldCount + 4),
                                 documentIdentifier.jpaVersion,
                                 jpaVersion,
                                 0);
        }
    }

    private final static int pcGetsequence(DocumentIdentifier
                                               documentIdentifier) {
        if (documentIdentifier.pcStateManager == null) {
            return documentIdentifier.sequence;
        }

        // Index 5 matches the position of "sequence" in pcFieldNames.
        int fieldIndex = pcInheritedFieldCount + 5;
        documentIdentifier.pcStateManager.accessingField(fieldIndex);
        return documentIdentifier.sequence;
    }

    private final static void pcSetsequence(DocumentIdentifier
                                                documentIdentifier,
                                            int sequence) {
        if (documentIdentifier.pcStateManager == null) {
            documentIdentifier.sequence = sequence;
        } else {
            documentIdentifier.pcStateManager
                .settingIntField(documentIdentifier,
                                 (pcInheritedFieldCount + 5),
                                 documentIdentifier.sequence,
                                 sequence,
                                 0);
        }
    }

    private final static String pcGettag(DocumentIdentifier documentIdentifier) {
        if (documentIdentifier.pcStateManager == null) {
            return documentIdentifier.tag;
        }

        // Index 6 matches the position of "tag" in pcFieldNames.
        int fieldIndex = pcInheritedFieldCount + 6;
        documentIdentifier.pcStateManager.accessingField(fieldIndex);
        return documentIdentifier.tag;
    }

    private final static void pcSettag(DocumentIdentifier documentIdentifier,
                                       String tag) {
        if (documentIdentifier.pcStateManager == null) {
            documentIdentifier.tag = tag;
        } else {
            documentIdentifier.pcStateManager
                .settingStringField(documentIdentifier,
                                    (pcInheritedFieldCount + 6),
                                    documentIdentifier.tag,
                                    tag,
                                    0);
        }
    }

    private final static String
        pcGetxpath(DocumentIdentifier documentIdentifier) {
        if (documentIdentifier.pcStateManager == null) {
            return documentIdentifier.xpath;
        }

        // Index 7 matches the position of "xpath" in pcFieldNames.
        int fieldIndex = pcInheritedFieldCount + 7;
        documentIdentifier.pcStateManager.accessingField(fieldIndex);
        return documentIdentifier.xpath;
    }

    private final static void
        pcSetxpath(DocumentIdentifier documentIdentifier, String val) {
        if (documentIdentifier.pcStateManager == null) {
            documentIdentifier.xpath = val;
        } else {
            documentIdentifier.pcStateManager
                .settingStringField(documentIdentifier,
                                    (pcInheritedFieldCount + 7),
                                    documentIdentifier.xpath,
                                    val,
                                    0);
        }
    }

    // Returns one of three answers: TRUE or FALSE when a manager is attached; without one, TRUE if
    // a real detached state is stored or the version was ever set; otherwise null, meaning the
    // state cannot be determined. A freshly constructed object has no manager, no detached state,
    // jpaVersion 0 and pcVersionInit false, and so yields null.
    @Override
    public Boolean pcIsDetached() {
        if (pcStateManager != null) {
            if (pcStateManager.isDetached()) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }
        // The DESERIALIZED marker alone does not count as detached; only some other stored state
        // does.
        if (pcGetDetachedState() != null
                && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            return Boolean.TRUE;
        }
        return (jpaVersion != 0 || pcVersionInit) ? Boolean.TRUE
               : null;
    }

    @Override
    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    @Override
    public void pcSetDetachedState(Object object) {
        pcDetachedState = object;
    }

    // Holds the detached state that is written and read by the Externalizable methods; it is
    // transient, so it moves only through those methods.
    private transient Object pcDetachedState;

    /**
     *
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    @Override
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException {
        // The read order must mirror writeExternal exactly: unmanaged data, detached state, state
        // manager, then the eight fields in canonical order.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager)in.readObject());
        attributeDefinitions =
            (java.util.Set<com.elronor.collaboration
                      .documentidentification.AttributeDefinition>)in
                .readObject();
        if (pcStateManager != null) {
            // Runs right after the attribute set is read so that the manager can wrap that
            // collection (field 0) for use while detached.
            pcStateManager.proxyDetachedDeserialized(0);
        }
        documentType =
            (com.elronor.common.collaboration.DocumentType)in
                .readObject();
        documentTypeName = (java.lang.String)in.readObject();
        // Primitive fields are read with readLong and readInt, matching writeLong and writeInt on
        // the writing side.
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        sequence = in.readInt();
        tag = (java.lang.String)in.readObject();
        xpath = (java.lang.String)in.readObject();
    }

    // Extension point for extra unmanaged data; it is empty here and must be overridden together
    // with pcWriteUnmanaged.
    protected void pcReadUnmanaged(java.io.ObjectInput in)
        throws java.io.IOException, java.lang.ClassNotFoundException {}

    /**
     *
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        // When a manager is attached and its writeDetached returns true, the manager has written
        // the object's state and nothing more is written here.
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(out)) {
                return;
            }
        } else {
            // Without a manager, the detached state and a null state manager are written so that
            // readExternal's two readObject calls line up.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        // Fields are written directly, bypassing the accessors, in the canonical order that
        // readExternal expects.
        out.writeObject(attributeDefinitions);
        out.writeObject(documentType);
        out.writeObject(documentTypeName);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeInt(sequence);
        out.writeObject(tag);
        out.writeObject(xpath);
    }

    // Writing counterpart of pcReadUnmanaged; any data it writes must be read back there in the
    // same order.
    protected void pcWriteUnmanaged(java.io.ObjectOutput out)
        throws java.io.IOException {}

    /**
     * Runs the prepared parser and returns the parsed metadata name/value pairs.
     */
    public interface ParseAction {

        /**
         * Implementations run the parser, whose XPaths are already registered under their metadata
         * names, and return a map from metadata name to String value, or null for no results.
         */
        public Map doIt(SaxXmlParser parser)
            throws ParsingException, UnableToParseException;
    }
}
