package com.elronor.collaboration.documentidentification.xml;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.documentidentification.DocumentIdentifier;
import com.elronor.collaboration.documentidentification.ParsingException;
import com.elronor.collaboration.parsers.UnableToParseException;
import com.elronor.collaboration.parsers.xml.SaxXmlParser;
import com.elronor.collaboration.parsers.xml.XmlParser;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.common.collaboration.DocumentType;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * This class is used to identify a message by looking at its xml content.  The
 * xml content is searched with an xpath.  If the xpath (formatted with
 * namespace wildcards) exists in the document, then the document is a match.
 */
@Entity
@Table(name = "CmDocIdentifiers")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value = "DMI_NONSERIALIZABLE_OBJECT_WRITTEN",
        justification = "these findbugs are in the OpenJPA code, not fixable from our code."
)
public class XmlDocumentIdentifier extends DocumentIdentifier implements PersistenceCapable, Externalizable {
    public XmlDocumentIdentifier() {
        super();
    }

    /**
     * Constructs the identifier with the given xpath.
     *
     * @param xpath contents match against this xpath
     */
    public XmlDocumentIdentifier(String xpath) {
        super(xpath);
    }

    /**
     * Returns a copy of the XmlDocumentIdentifier
     *
     * @return a copy of the XmlDocumentIdentifier
     */
    @Override
    public Object copy() {
        // The copy starts from the no-arg constructor, and copyInto then carries over all of the
        // inherited state.
        final XmlDocumentIdentifier theCopy = new XmlDocumentIdentifier();
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * Copies this XmlDocumentIdentifier's fields into the parameter.
     *
     * @param theCopy the object to copy fields into
     */
    @Override
    public void copyInto(Object theCopy) {
        // A null target is ignored rather than rejected.
        if (theCopy == null) {
        } else {
            super.copyInto(theCopy);
        }
    }

    /**
     * Whether or not a message matches this document identifier.
     *
     * @param context the message
     * @return whether or not the message matches this identifier
     * @throws ParsingException from the parsing
     */
    @Override
    public boolean matches(MessageContext context) throws ParsingException {
        // A missing context or message means no match; neither case throws.
        if (context == null) {
            return false;
        } else if (context.getMessage() == null) {
            return false;
        } else {
            return matches(context.getMessage().getContent());
        }
    }

    /**
     * Parses the attributes from the message.
     *
     * @param context the message
     * @throws ParsingException if an error occurs parsing the doc
     */
    @Override
    public void parseAttributes(final MessageContext context) throws ParsingException {
        parseAttributes(context, new ParseAction() {

            @Override
            @SuppressWarnings("unchecked")
            public Map doIt(SaxXmlParser parser) throws UnableToParseException {
                VirtualData content = context.getMessage().getContent();
                VirtualDataInputStream in = new VirtualDataInputStream(content);

                // Namespaces are wildcarded before parsing, matching the handling of the xpath in
                // matches.
                parser.wildcardNamespaces();
                return parser.parse(in);
            }
        });
    }

    /**
     * Determines if an input matches this XmlDocumentIdentifier.
     *
     * @param content the document to match
     * @return whether or not the document matches
     * @throws ParsingException if an error occurs parsing the document
     */
    private boolean matches(VirtualData content) throws ParsingException {
        if (content == null) {
            return false;
        }

        try {
            final SaxXmlParser parser = new SaxXmlParser();
            parser.addXPath("xpath", XmlParser.wildcardNamespace(getXpath()));
            final VirtualDataInputStream in = new VirtualDataInputStream(content);
            final Map extractedValues = parser.parse(in);
            // A parse that yields no value map counts as no match.
            if (extractedValues == null) {
                return false;
            }
            // The key must equal the one registered with addXPath above.
            return extractedValues.get("xpath") != null; // if the user value was contained in the xml then return true.
        } catch (UnableToParseException e) {
            // Malformed XML throws instead of returning false, so callers must tell a parse
            // failure apart from a non-match.
            throw new ParsingException("Unable to parse XML.", e);
        }
    }

    /**
     * Get all XmlDocumentIdentifier objects currently in the database.
     *
     * @return a Collection of all XmlDocumentIdentifier objects
     */
    public static Collection<XmlDocumentIdentifier> getAllXmlDocumentIdentifiers() {
        final LegacyQuery query =
                PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), XmlDocumentIdentifier.class);
        // Results come back in ascending sequence order.
        query.appendAscendingOrder("sequence");
        return query.execute();
    }

    /**
     * Get all XmlDocumentIdentifier objects currently in the database that have the given tag.
     *
     * @param tag the tag to search for
     * @return a Collection of all XmlDocumentIdentifier objects that have the given tag
     */
    public static Collection<XmlDocumentIdentifier> getAllXmlDocumentIdentifiers(String tag) {
        final LegacyQuery query =
                PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), XmlDocumentIdentifier.class);
        query.appendAscendingOrder("sequence");
        // Only identifiers whose tag equals the argument are returned, still in sequence order.
        query.appendEQ("tag", tag);
        return query.execute();
    }

    /**
     * Static initializers run in textual order. This count and pcPCSuperclass must be set before
     * the registration block below, which passes the superclass.
     */
    private static int pcInheritedFieldCount = DocumentIdentifier.pcGetManagedFieldCount();

    private static String[] pcFieldNames = { };

    private static Class[] pcFieldTypes = { };

    private static byte[] pcFieldFlags = { };

    private static Class pcPCSuperclass = 
        (XmlDocumentIdentifier.documentIdentifierClass != null) ? XmlDocumentIdentifier.documentIdentifierClass : 
        (XmlDocumentIdentifier.documentIdentifierClass = loadClass("com.elronor.collaboration.documentidentification.DocumentIdentifier"));

    protected transient boolean pcVersionInit; 

    static Class documentIdentifierClass;

    static Class xmlDocumentIdentifierClass;

    // Registers this class with the OpenJPA persistence-capable registry.
    static {
        // Registration builds an instance of this class during class initialization, so the no-arg
        // constructor must not depend on state that is set up later.
        PCRegistry.register(xmlDocumentIdentifierClass != null ? xmlDocumentIdentifierClass
                : (xmlDocumentIdentifierClass = loadClass("com.elronor.collaboration.documentidentification.xml.XmlDocumentIdentifier")),
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "XmlDocumentIdentifier",
                new XmlDocumentIdentifier());
    }

    public int pcGetEnhancementContractVersion() {
        return 2; 
    }

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) { 
            // A missing class surfaces as an Error during class initialization instead of as a
            // checked exception.
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        } 
    }

    protected void pcClearFields() {
        super.pcClearFields();
    }

    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        XmlDocumentIdentifier result = new XmlDocumentIdentifier();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        // The key fields come from the object id, and the other fields keep their constructed or
        // cleared values.
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        XmlDocumentIdentifier result = new XmlDocumentIdentifier();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    protected static int pcGetManagedFieldCount() {
        return 0 + DocumentIdentifier.pcGetManagedFieldCount();
    }

    public void pcReplaceField(int index) {
        // Indices are absolute across the class hierarchy. A negative result means the field
        // belongs to DocumentIdentifier. This class declares no managed fields of its own, so any
        // index at or above the inherited count throws. For example, with 8 inherited fields,
        // index 8 becomes 0 and throws.
        index -= pcInheritedFieldCount;
        if (index < 0) {
            super.pcReplaceField(index + pcInheritedFieldCount);
        } else {
            switch (index) {
            default:
                throw new IllegalArgumentException();
            }
        }
    }

    public void pcReplaceFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcReplaceField(indices[i]);
        }
    }

    public void pcProvideField(int index) {
        index -= pcInheritedFieldCount;
        if (index < 0) {
            super.pcProvideField(index + pcInheritedFieldCount);
        } else {
            switch (index) {
            default:
                throw new IllegalArgumentException();
            }
        }
    }

    public void pcProvideFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcProvideField(indices[i]);
        }
    }

     protected void pcCopyField(XmlDocumentIdentifier objPC, int index) {
        index -= pcInheritedFieldCount;
        if (index < 0) {
            super.pcCopyField(objPC, index + pcInheritedFieldCount);
        } else {
            switch (index) {
            default:
                throw new IllegalArgumentException();
            }
        }
    }

     public void pcCopyFields(Object objPC, int[] indices) {
        XmlDocumentIdentifier p = (XmlDocumentIdentifier) objPC;
        // Fields are copied only between instances held by the same, non-null state manager.
        if (p.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < indices.length; i++) {
            pcCopyField(p, indices[i]);
        }
    }

    public void readExternal(ObjectInput ois)
            throws IOException, ClassNotFoundException {
        pcReadUnmanaged(ois);
        pcSetDetachedState(ois.readObject());
        pcReplaceStateManager((StateManager)ois.readObject());
        // Must mirror the write order in writeExternal exactly: attributeDefinitions,
        // documentType, documentTypeName, jpaId as a long, jpaVersion and sequence as ints, then
        // tag and xpath. Reordering or retyping any of them breaks reading of streams already
        // written.
        this.attributeDefinitions = (Set)ois.readObject();
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(0);
        this.documentType = (DocumentType)ois.readObject();
        this.documentTypeName = (String)ois.readObject();
        this.jpaId = ois.readLong();
        this.jpaVersion = ois.readInt();
        this.sequence = ois.readInt();
        this.tag = (String)ois.readObject();
        this.xpath = (String)ois.readObject();
    }

    protected void pcReadUnmanaged(ObjectInput ois)
            throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(ois);
    }

    public void writeExternal(ObjectOutput oos)
            throws IOException {
        pcWriteUnmanaged(oos);
        if (pcStateManager != null) {
            // When the state manager writes the detached form itself, the field values below are
            // not written at all.
            if (pcStateManager.writeDetached(oos))
                return;
        } else {
            oos.writeObject(pcGetDetachedState());
            // The null takes the slot that readExternal reads back as the state manager.
            oos.writeObject(null);
        }
        oos.writeObject(this.attributeDefinitions);
        oos.writeObject(this.documentType);
        oos.writeObject(this.documentTypeName);
        oos.writeLong(this.jpaId);
        oos.writeInt(this.jpaVersion);
        oos.writeInt(this.sequence);
        oos.writeObject(this.tag);
        oos.writeObject(this.xpath);
    }

    protected void pcWriteUnmanaged(ObjectOutput oos)
            throws IOException {
        super.pcWriteUnmanaged(oos);
    }
}
