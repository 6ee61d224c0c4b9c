package com.elronor.events2.event;

import com.dalrolia.util.StringUtil;
import com.elronor.events2.EventSystemException;
import com.elronor.persistence.DataStoreUtil;
import com.elronor.xml.util.XMLDomDocumentFactory;
import com.elronor.xml.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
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
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.apache.xerces.util.XML11Char;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ExtendedEventContent provides a generic xml structure for storing extended event data.
 * <p/>
 * A hierarchical content can be built as follows:
 * 
 * <pre>
 * &lt;code&gt;
 * ExtendedEventContent eec = new ExtendedEventContent(&quot;Transaction_Request&quot;)
 *     .add(&quot;CorrelationId&quot;, &quot;5544&quot;)
 *     .add(new ExtendedEventContent(&quot;Sender&quot;)
 *         .add(&quot;Name&quot;, &quot;XYZ Corp.&quot;))
 *     .add(new ExtendedEventContent(&quot;BusinessProcess&quot;)
 *         .add(&quot;Name&quot;, &quot;Order Processing&quot;)
 *         .add(&quot;Action&quot;, &quot;SendTransactionRequest&quot;));
 * &lt;/code&gt;
 * </pre>
 */
@Entity
@Table(name = "ExtendedEventContents")
@Cacheable(value = false)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(justification="these findbugs are in the OpenJPA code, not fixable from our code.", value={"SE_TRANSIENT_FIELD_NOT_RESTORED","UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR","NP_BOOLEAN_RETURN_NULL"})
public class ExtendedEventContent implements Serializable, PersistenceCapable, Externalizable {

    // Must not change, or streams written with the old value will no longer deserialize.
    private static final long serialVersionUID = 3476380826828271870L;

    private static final Logger logger = Logger.getLogger(ExtendedEventContent.class);

    /*
     *  Primary Key.  
     */
    @Id()
    @Column(name="OID")
    @GeneratedValue
    private long jpaId;
    
    /*
     * This is for optimistic locking.
     */
    @Version()
    @Column(name="JdoVersion")
    private int jpaVersion;

    /**
     * Event content identifier.
     */
    @Column(name="Name")
    private String name;

    /*
     * Content value of a leaf node.
     */
    @Column(name = "Content", length = 4000)
    private String value;

    /*
     * Sub-contents of a non-leaf node, stored through the ExtendedEventSubContents join table
     * in insertion order.
     */
    @OneToMany(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
    @OrderColumn(name="Sequence")
    @JoinTable(name="ExtendedEventSubContents",
        joinColumns={@JoinColumn(name="ParentOID")},
        inverseJoinColumns={@JoinColumn(name="SubContentOID")})
    @ElementDependent(true)
    private List<ExtendedEventContent> subContents;

    /** An iterator for the sub-contents. Not persisted. */
    private transient Iterator iterator;

    /** xml element name for ExtendedEventContent. */
    private static final String XML_ROOT_ELEMENT = "ExtendedEventContent";

    
    // -----------------------------------------------------------------------
    // OpenJPA persistence-capable support
    // -----------------------------------------------------------------------

    public int pcGetEnhancementContractVersion() 
    {
        return 2;
    }

    public Object pcFetchObjectId() 
    {
        // Returns null while no state manager is attached.
        return pcStateManager == null
            ? null
            : pcStateManager.fetchObjectId();
    }

    /**
     * An array of names of managed fields.
     */
    private static String[] pcFieldNames =
        new String[] { "jpaId", "jpaVersion", "name", "subContents",
        "value", };

    /**
     * A reference to the StateManager instance managing this instance, if any.
     */
    protected transient StateManager pcStateManager;

    /**
     * Static int describing the number of inherited, managed fields.
     */
    private static int pcInheritedFieldCount;

    /**
     * A reference to the class that any inherited, managed fields are declared
     * in.
     */
    private static Class pcPCSuperclass;

    /**
     * An array of the types of managed fields.
     */
    private static Class[] pcFieldTypes =
        new Class[] { long.class, int.class,
        (ExtendedEventContent.class$java$lang$String != null) ? ExtendedEventContent.class$java$lang$String
        : (ExtendedEventContent.class$java$lang$String = classForName( "java.lang.String" )),
        (ExtendedEventContent.class$java$util$List != null) ? ExtendedEventContent.class$java$util$List
        : (ExtendedEventContent.class$java$util$List = classForName( "java.util.List" )),
        (ExtendedEventContent.class$java$lang$String != null) ? ExtendedEventContent.class$java$lang$String
        : (ExtendedEventContent.class$java$lang$String = classForName( "java.lang.String" )),
        };

    /**
     * An array of the flag values of managed fields.
     */
    private static byte[] pcFieldFlags = new byte[] { 26, 21, 26, 5, 26, };

    /**
     * Default constructor used by the persistence layer.
     */
    public ExtendedEventContent() { }

    /**
     * Cached class reference for <code>java.lang.String</code>.
     */
    static Class class$java$lang$String;

    /**
     * Loads the class with the given name.
     */
    static Class classForName( String name ) {
        try {
            return Class.forName( name );
        } catch ( ClassNotFoundException cnfe ) {
            // Turns the checked exception into an Error so this can be called from static field
            // initializers, which cannot throw checked exceptions.
            throw new NoClassDefFoundError( cnfe.getMessage( ) );
        }
    }

    /**
     * Cached class reference for <code>java.util.List</code>.
     */
    static Class class$java$util$List;

    /**
     * Implements
     * {@link org.apache.openjpa.enhance.PersistenceCapable#pcCopyKeyFieldsFromObjectId(org.apache.openjpa.enhance.FieldConsumer, Object)}.
     */
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fm, Object oid) {
        // oid must be a LongId, or a ClassCastException is thrown.
        LongId o = (LongId) oid;
        fm.storeLongField(0 + pcInheritedFieldCount, o.getId());
    }

    /**
     * Implements
     * {@link org.apache.openjpa.enhance.PersistenceCapable#pcCopyKeyFieldsFromObjectId(Object)}.
     */
    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        LongId o = (LongId) oid;
        jpaId = o.getId();
    }

    /**
     * Implements
     * {@link org.apache.openjpa.enhance.PersistenceCapable#pcCopyKeyFieldsToObjectId(org.apache.openjpa.enhance.FieldSupplier, Object)}.
     */
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fm, Object oid) {
        // Always throws; key fields are never copied into an object id from this class.
        throw new InternalException();
    }

    /**
     * Implements
     * {@link org.apache.openjpa.enhance.PersistenceCapable#pcCopyKeyFieldsToObjectId(Object)}.
     */
    public void pcCopyKeyFieldsToObjectId(Object oid) {
        // Always throws, like the overload above.
        throw new InternalException();
    }

    /**
     * Implements
     * {@link org.apache.openjpa.enhance.PersistenceCapable#pcNewObjectIdInstance()}.
     */
    public Object pcNewObjectIdInstance() {
        // For an instance that has not been persisted, jpaId is still 0, so the id holds 0.
        return new LongId((class$com$elronor$events2$event$ExtendedEventContent != null
            ? class$com$elronor$events2$event$ExtendedEventContent
            : (class$com$elronor$events2$event$ExtendedEventContent = classForName( "com.elronor.events2.event.ExtendedEventContent" ))),
            jpaId);
    }



    // getBytes() encodes with the platform default charset. The catch covers everything, including
    // a null xmlString and EventSystemException from getInstance(Document), which is logged again
    // and wrapped a second time.
    public static ExtendedEventContent getInstance(String xmlString) throws EventSystemException {
        try {
            // Parse the XML and get the Document representation
            InputStream inputStream = new ByteArrayInputStream(xmlString.getBytes());
            Document document = XMLDomDocumentFactory.getInstance().getXmlDocument(inputStream, true, false);
            return getInstance(document);
        } catch (Exception e) {
            String errorMessage = "Unable to construct XML document from string to construct ExtendedEventContent"; //$NON-NLS-1$
            logger.error(errorMessage, e);
            throw new EventSystemException(errorMessage, e);
        }
    }

    // Only the first child element of the ExtendedEventContent root is used; any further children
    // of the root are ignored. If no root or no child element is found, EventSystemException is
    // thrown.
    public static ExtendedEventContent getInstance(Document document) throws EventSystemException {
        // Find the root element from the document, which should be of the form
        // "<ExtendedEventContent>"
        Element elem = document.getDocumentElement();
        if (elem != null) {
            if (!XML_ROOT_ELEMENT.equals(elem.getNodeName())) {
                elem = XMLUtil.iterateSiblingsForElement(elem, XML_ROOT_ELEMENT);
            }
            if (elem != null) {
                // The actual content is the first child element of the root
                elem = XMLUtil.getFirstChildElement(elem);
            }
        }

        // At this point elem should be either the first child element of "<ExtendedEventContent>",
        // or null if the parsing failed somewhere
        if (elem == null) {
            String errorMessage = "Unable to find first child element of " + XML_ROOT_ELEMENT
                    + " to construct ExtendedEventContent"; //$NON-NLS-1$ //$NON-NLS-2$
            logger.error(errorMessage);
            throw new EventSystemException(errorMessage);
        }

        // Use the first child element to construct a recursive ExtendedEventContent
        return getInstance(elem);
    }

    // Whether a node is a leaf depends only on its first child. If that child's value is non-blank
    // text, the node is a leaf with that text, and any later children are ignored. Otherwise the
    // node is a non-leaf built from its element children, so whitespace text between elements is
    // skipped.
    protected static ExtendedEventContent getInstance(Node node) {
        // We want to decode the node from UTF-8
        String name = StringUtil.decodeUTF8(node.getNodeName());
        String value = null;
        Node firstChild = node.getFirstChild();
        if (firstChild != null) {
            value = StringUtil.decodeUTF8(firstChild.getNodeValue());
        }

        ExtendedEventContent content;
        // A leaf whose value is empty or blank is written as an element with blank or no text. It
        // is read back here as a non-leaf with no sub-contents, so such values do not survive a
        // toXml/getInstance round trip.
        if (StringUtil.isNullEmptyOrBlank(value)) {
            content = new ExtendedEventContent(name);
            NodeList nl = node.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                Node n = nl.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    content.add(getInstance(n));
                }
            }
        } else {
            content = new ExtendedEventContent(name, value);
        }
        return content;
    }

    /**
     * Creates a non-leaf content node with the given name.
     * 
     * @param name content name
     * @throws IllegalArgumentException if name is invalid
     */
    public ExtendedEventContent(String name) {
        // The list is created before validation so a non-leaf starts with an empty, addable list.
        // The leaf constructor clears it again. Instances from the no-arg constructor have both
        // value and subContents null until the persistence layer fills them.
        this.subContents = new ArrayList<ExtendedEventContent>();
        if (StringUtil.isNullEmptyOrBlank(name)) {
            String errorMessage = "Tried to construct an ExtendedEventContent with invalid name: "
                    + (name == null ? "null" : "\"" + name + "\"");
            logger.error(errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
        this.name = name;
    }

    /**
     * Creates a leaf content node with the given name and value.
     * 
     * @param name content name
     * @param value content value. If null, "null" is used. If value is longer than 3750 characters,
     *            it will be truncated.
     * @throws IllegalArgumentException if name is invalid
     */
    public ExtendedEventContent(String name, String value) {
        this(name);
        if (value == null) {
            logger.warn("Constructed an ExtendedEventContent named " + name + " with null value");
            // Storing the text "null" keeps the node a leaf, because isLeaf tests value != null.
            value = "null";
        }
        // The Content column is declared length 4000; values over 3750 chars are cut. Length is
        // counted in Java chars.
        if (value.length() > 3750) {
            logger.warn("Constructed an ExtendedEventContent with a truncated value");
            value = StringUtil.cutToMaxSize(value, 3750);
        }
        this.value = value;
        // Leaves keep subContents null and value non-null; isLeaf, add and iterate rely on this
        // split.
        this.subContents = null;
    }

    /**
     * Returns the {@link #jpaId}.
     * 
     * @return the {@link #jpaId}
     */
    public long getJpaId() {
        return pcGetjpaId(this);
    }

    /**
     * Returns the {@link #jpaVersion}.
     * 
     * @return the {@link #jpaVersion}
     */
    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    /**
     * Returns the content name.
     * 
     * @return content name
     */
    public String getName() {
        return pcGetname(this);
    }

    /**
     * Returns the content value. Will be null for non-leaf nodes.
     * 
     * @return content value
     */
    public String getValue() {
        return pcGetvalue(this);
    }

    /**
     * Adds content to be contained under this content.
     * 
     * @param subContent {@link ExtendedEventContent} to be added
     * @throws UnsupportedOperationException if this is a leaf node
     */
    public ExtendedEventContent add(ExtendedEventContent subContent) {
        // A null sub-content is ignored, and this is returned so calls can be chained.
        if (subContent == null) {
            return this;
        }
        if (isLeaf()) {
            String errorMessage = "Tried to add sub-content named " + pcGetname(subContent)
                    + " to leaf ExtendedEventContent named " + pcGetname(this);
            logger.error(errorMessage);
            throw new UnsupportedOperationException(errorMessage);
        }
        // Insertion order is kept in the Sequence order column.
        this.pcGetsubContents(this).add(subContent);
        return this;
    }

    /**
     * Creates a leaf node with the specified name to value mapping and adds it to the content.
     * Nothing is added if the value is null.
     * 
     * @param name
     * @param value
     * @throws UnsupportedOperationException if this is a leaf node
     */
    public ExtendedEventContent add(String name, Object value) {
        // Unlike the constructor, a null value here adds nothing at all rather than a "null" leaf.
        // With a non-null value, a blank name still throws IllegalArgumentException from the
        // constructor.
        if (value == null) {
            return this;
        }
        return add(new ExtendedEventContent(name, value.toString()));
    }

    /**
     * Returns whether or not this node is a leaf node, that is, whether content or value is not
     * null.
     * 
     * @return whether or not this node is a leaf node
     */
    public boolean isLeaf() {
        // Leaf status is decided by value alone; a leaf can never gain sub-contents.
        return pcGetvalue(this) != null;
    }

    /**
     * Iterates over the sub-content of this {@link ExtendedEventContent}.
     * 
     * @throws UnsupportedOperationException if this is a leaf node
     */
    public void iterate() {
        if (isLeaf()) {
            String errorMessage = "Tried to iterate over a leaf ExtendedEventContent named "
                    + pcGetname(this);
            logger.error(errorMessage);
            throw new UnsupportedOperationException(errorMessage);
        }
        // Each instance has a single cursor. Any later iterate() on the same node restarts it,
        // including the calls made by find, findLeaf and toString, and this affects a loop that is
        // already using hasNext/next.
        this.iterator = pcGetsubContents(this).iterator();
    }

    /**
     * Returns whether or not there is more sub-content, but only after {@link #iterate()} has been
     * called.
     * 
     * @return whether or not there is more sub-content
     */
    public boolean hasNext() {
        // no leaf check needed: the iterator is only set by iterate(), which rejects leaf nodes
        return iterator.hasNext();
    }

    /**
     * Returns the next sub-content in this {@link ExtendedEventContent}, but only after
     * {@link #iterate()} has been called.
     * 
     * @return the next sub-content
     */
    public ExtendedEventContent next() {
        return (ExtendedEventContent) iterator.next();
    }

    /**
     * Finds the first {@link ExtendedEventContent} with name matching the argument, whether it is a
     * leaf or not.
     * 
     * @param name name to search for
     * @return first {@link ExtendedEventContent} found with given name
     */
    public ExtendedEventContent find(String name) {
        // Check name of current node
        if (getName().equals(name)) {
            // Depth-first, pre-order search. A non-leaf node can match, and a null name never
            // matches.
            return this;
        }
        // Base case for leaf nodes
        if (isLeaf()) {
            return null;
        }
        // If not a leaf node, iterate over sub-contents
        iterate();
        while (hasNext()) {
            ExtendedEventContent content = next().find(name);
            if (content != null) {
                return content;
            }
        }
        // If we ran out of sub-contents without finding the desired one, return null
        return null;
    }

    /**
     * Finds the first leaf {@link ExtendedEventContent} with name matching the argument.
     * 
     * @param name name to search for
     * @return first leaf {@link ExtendedEventContent} found with given name
     */
    public ExtendedEventContent findLeaf(String name) {
        if (isLeaf()) {
            // A non-leaf with a matching name is not returned, but its sub-contents are still
            // searched.
            return getName().equals(name) ? this : null;
        }
        iterate();
        while (hasNext()) {
            ExtendedEventContent content = next().findLeaf(name);
            if (content != null) {
                return content;
            }
        }
        return null;
    }

    /**
     * Returns whether this is equivalent to the input, that is, whether the input is an
     * ExtendedEventContent and its name, value, and sub-contents are equal. Note: This can be a far
     * more expensive operation than hashCode().
     * 
     * @param obj object to compare to
     * @return true if equivalent
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        } else if (this == obj) {
            return true;
        } else if (!this.getClass().equals(obj.getClass())) {
            return false;
        } else {
            ExtendedEventContent input = (ExtendedEventContent) obj;
            // Compares name, value and sub-contents recursively; List.equals is order-sensitive.
            // jpaId and jpaVersion are ignored, so a persisted copy equals a transient one with
            // the same content.
            return equals(pcGetname(this), pcGetname(input))
                    && equals(pcGetvalue(this), pcGetvalue(input))
                    && equals(pcGetsubContents(this), pcGetsubContents(input));
        }
    }

    /**
     * Returns a hash code for this ExtendedEventContent.
     * 
     * @return a hash code for this ExtendedEventContent
     */
    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal objects hash alike. It needs a non-null
        // name, which both public constructors enforce.
        int result = pcGetname(this).hashCode();
        if (pcGetvalue(this) != null) {
            result += pcGetvalue(this).hashCode();
        }
        if (pcGetsubContents(this) != null) {
            result += pcGetsubContents(this).hashCode();
        }
        return result;
    }

    /**
     * Returns a non-exhaustive {@link String} version of this {@link ExtendedEventContent}. This
     * is equivalent to calling {@link #toString(int) toString(Integer.MAX_VALUE)}.
     * 
     * @return {@link String} version of this {@link ExtendedEventContent}
     */
    @Override
    public String toString() {
        // Integer.MAX_VALUE places no practical limit on depth.
        return this.toString(Integer.MAX_VALUE);
    }

    /**
     * Returns a non-exhaustive {@link String} version of this {@link ExtendedEventContent}. By
     * controlling the parameter, one can control how deep you want to go into the hierarchical
     * event data.
     * 
     * @return {@link String} version of this {@link ExtendedEventContent}
     */
    public String toString(int depth) {
        // Depth 0 or less gives "". For the class example at depth 2 the result is
        // "Transaction_Request(CorrelationId(5544), Sender(), BusinessProcess())", because
        // children are printed at depth 1 and a depth-1 non-leaf shows only its name.
        StringBuilder sb = new StringBuilder();
        if (depth > 0) {
            sb.append(pcGetname(this)).append('(');
            if (isLeaf()) {
                sb.append(pcGetvalue(this));
            } else {
                if (depth > 1) {
                    boolean first = true;
                    this.iterate();
                    while (this.hasNext()) {
                        if (!first) {
                            sb.append(", ");
                        }
                        sb.append(this.next().toString(depth - 1));
                        first = false;
                    }
                }
            }
            sb.append(')');
        }
        return sb.toString();
    }

    /**
     * Returns an XML representation of the content.
     * 
     * @return an XML representation of the content.
     */
    public String toXml() throws EventSystemException {
        // Creating an Xml representation of extended information from
        // scratch.
        try {
            // Use doc to create an element and all of it's sub elements
            Document doc = XMLDomDocumentFactory.getInstance().createXmlDocument(false, false);
            // The content is wrapped in an ExtendedEventContent root because getInstance(Document)
            // looks for that element and takes only its first child element.
            Element rootElement = doc.createElement(XML_ROOT_ELEMENT);
            rootElement.appendChild(toXmlElement(doc));
            doc.appendChild(rootElement);

            // Convert this document into an XML string
            return XMLUtil.toXMLString(doc);
        } catch (Exception e) {
            String errorMessage = "Unable to create XML representation of extended event content "
                    + pcGetname(this);
            logger.error(errorMessage, e);
            throw new EventSystemException(errorMessage, e);
        }
    }

    /**
     * Return the Element representation of this content, created with the specified document.
     * 
     * @param doc The Document with which to create the Element objects.
     * @return The Element representing this content.
     * @throws EventSystemException
     */
    protected Element toXmlElement(Document doc) throws EventSystemException {
        // Create the element of the document using the document name (if it's "safe")
        Element element;
        try {
            // Per DOM, createElement throws DOMException when the name contains characters not
            // allowed in an XML name.
            element = doc.createElement(pcGetname(this));
        } catch (DOMException de) {
            // The document name is not valid XML. Check if the entire name violates the
            // XML 1.1 specification...
            if (XML11Char.isXML11ValidName(pcGetname(this))) {
                // The name is okay. Flag this exception as unexpected
                throw new EventSystemException("Error generating ExtendedEventContent XML", de);
            }

            // Use only legal XML characters to build a legal XML document name
            char[] safeNameArray = new char[pcGetname(this).length()];
            for (int i = 0; i < pcGetname(this).length(); i++) {
                char c = pcGetname(this).charAt(i);
                // If any characters are non-legal, replace them with '_'
                // Otherwise, leave legal names as-is
                if ((i == 0 && !XML11Char.isXML11NameStart(c)) || !XML11Char.isXML11Name(c)) {
                    c = '_';
                }
                safeNameArray[i] = c;
            }
            String safeName = new String(safeNameArray);
            if (logger.isDebugEnabled()) {
                logger.debug("unsafe content name \"" + pcGetname(this)
                        + "\" found during generation of ExtendedEventContent XML."
                        + "  Converted to \"" + safeName + "\"");
            }

            // Use the converted name as the element name so
            // decoding will have some idea what the original name was
            try {
                element = doc.createElement(safeName);
            } catch (Exception e) {
                throw new EventSystemException("Unable to convert the ExtendedEventContent name"
                        + " \"" + pcGetname(this) + "\" to a safe encoding", e);
            }
        }

        // If this is a leaf node, add a text node with the content value
        if (isLeaf()) {
            // Encoded here and decoded by StringUtil.decodeUTF8 in getInstance(Node). Both sides
            // must change together.
            element.appendChild(doc.createTextNode(StringUtil.encodeUTF8(pcGetvalue(this))));
        } else {
            // For any non-leaf node, iterate over the list of sub-contents
            // and reiterate this process to create the full representation
            Iterator<ExtendedEventContent> iter = pcGetsubContents(this).iterator();
            while (iter.hasNext()) {
                element.appendChild(iter.next().toXmlElement(doc));
            }
        }

        // Return the current element representation
        return element;
    }

    /**
     * Quick method to check null-safe equality of {@link Object} parameters.
     * 
     * @param obj1 first {@link Object}
     * @param obj2 second {@link Object}
     * @return true only if both objects are null or equivalent
     */
    private boolean equals(Object obj1, Object obj2) {
        return obj1 == null ? obj2 == null : obj1.equals(obj2);
    }

    /**
     * Recursively detaches this ExtendedEventContent and its sub-content from its EntityManager.
     */
    void makeTransient() {
        // Sub-contents are read and detached while this node is still attached, so the lazily
        // fetched list can load before this node is detached last.
        if (pcGetsubContents(this) != null) {
            for (ExtendedEventContent subContent : (List<ExtendedEventContent>) pcGetsubContents(this)) {
                subContent.makeTransient();
            }
        }

        DataStoreUtil.getEntityManager(this).detach(this);
    }

    /**
     * Implements
     * {@link org.apache.openjpa.enhance.PersistenceCapable#pcCopyFields(Object, int[])}.
     */
    public void pcCopyFields(Object other, int[] fields) {
        ExtendedEventContent o = (ExtendedEventContent) other;
        // Both instances must share the same non-null state manager. Otherwise
        // IllegalArgumentException or IllegalStateException is thrown.
        if (o.pcStateManager != pcStateManager)
        {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null)
        {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fields.length; i++) {
            pcCopyField(o, fields[i]);
        }
    }

    /**
     * Implements
     * {@link org.apache.openjpa.enhance.PersistenceCapable#pcNewInstance(org.apache.openjpa.enhance.StateManager, boolean)}.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        // Uses the no-arg constructor, so no name check applies. With clear, every managed field
        // is reset to its default.
        ExtendedEventContent result = new ExtendedEventContent();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    /**
     * Implements
     * {@link org.apache.openjpa.enhance.PersistenceCapable#pcNewInstance(org.apache.openjpa.enhance.StateManager, Object, boolean)}.
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        ExtendedEventContent result = new ExtendedEventContent();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        // oid must be a LongId; pcCopyKeyFieldsFromObjectId casts it.
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    protected void pcClearFields() {
        jpaId = 0L;
        jpaVersion = 0;
        name = null;
        subContents = null;
        value = null;
    }

    protected static int pcGetManagedFieldCount() {
        // Must equal the length of pcFieldNames.
        return 5;
    }

    public void pcReplaceField(int index) {
        // pcInheritedFieldCount is never assigned in this class, so it stays 0 and the absolute
        // index equals the position in pcFieldNames. A negative index, or one above 4, throws
        // IllegalArgumentException.
        int field = index - pcInheritedFieldCount;
        if (field < 0) {
            throw new IllegalArgumentException();
        }
        switch (field) {
        case 0:
            jpaId = pcStateManager.replaceLongField(this, index);
            return;
        case 1:
            jpaVersion = pcStateManager.replaceIntField(this, index);
            // Records that the version came from the state manager, which pcIsDetached uses later.
            pcVersionInit = true;
            return;
        case 2:
            name = pcStateManager.replaceStringField(this, index);
            return;
        case 3:
            subContents = (List) pcStateManager.replaceObjectField(this, index);
            return;
        case 4:
            value = pcStateManager.replaceStringField(this, index);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] fields) {
        int length = fields.length;
        for (int i = 0; i < length; i++) {
            pcReplaceField(fields[i]);
        }
    }

    public void pcProvideField(int index) {
        int field = index - pcInheritedFieldCount;
        if (field < 0) {
            throw new IllegalArgumentException();
        }
        switch (field) {
        case 0:
            pcStateManager.providedLongField(this, index, jpaId);
            return;
        case 1:
            pcStateManager.providedIntField(this, index, jpaVersion);
            return;
        case 2:
            pcStateManager.providedStringField(this, index, name);
            return;
        case 3:
            pcStateManager.providedObjectField(this, index, subContents);
            return;
        case 4:
            pcStateManager.providedStringField(this, index, value);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] fields) {
        int length = fields.length;
        for (int i = 0; i < length; i++) {
            pcProvideField(fields[i]);
        }
    }

    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
    }

    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
    }

    // When a manager is already present, it decides what replaces it.
    public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
        if (pcStateManager != null) {
            pcStateManager = pcStateManager.replaceStateManager(sm);
        } else {
            pcStateManager = sm;
        }
    }

    protected void pcCopyField(ExtendedEventContent obj, int index) {
        int field = index - pcInheritedFieldCount;
        if (field < 0) {
            throw new IllegalArgumentException();
        }
        switch (field) {
        case 0:
            jpaId = obj.jpaId;
            return;
        case 1:
            jpaVersion = obj.jpaVersion;
            return;
        case 2:
            name = obj.name;
            return;
        case 3:
            subContents = obj.subContents;
            return;
        case 4:
            value = obj.value;
            return;
        }
        throw new IllegalArgumentException();
    }

    private transient Object pcDetachedState;

    /**
     * Returns the detached state of the object in an undefined form. PersistenceCapable
     * implementations should save any state necessary to detach/attach the object to this field.
     *
     * @return the detached state of this instance
     */
    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    /**
     * Sets the detached state for this instance. PersistenceCapable implementations must set
     * the state passed into this method into the appropriate field.
     *
     * @param state detached state
     */
    public void pcSetDetachedState(Object state) {
        pcDetachedState = state;
    }

    /**
     * Returns whether this instance is detached; null if this cannot be determined.
     */
    public Boolean pcIsDetached() {
        if (pcStateManager != null) {
            if (pcStateManager.isDetached()) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }

        // An object might be held in a serialised
        // cache as an already detached object. In this case the detached state will be non null.
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            return Boolean.TRUE;
        }

        // With no state manager, a nonzero or explicitly set version means the object was
        // persisted before. A new transient instance gets null, meaning unknown.
        if (jpaVersion != 0) {
            return Boolean.TRUE;
        }
        if (this.pcVersionInit) {
            return Boolean.TRUE;
        }

        return null;
    }

    /**
     * Implements
     * {@link PersistenceCapable#pcSerializing()}.
     */
    public boolean pcSerializing() {
        return pcStateManager == null ? false : pcStateManager.serializing();
    }

    /**
     * Implements
     * {@link org.apache.openjpa.enhance.PersistenceCapable#pcGetStateManager()}.
     */
    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    /** (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetGenericContext()
     */
    public Object pcGetGenericContext() {
        if (pcStateManager == null) {
            return null;
        } else {
            return pcStateManager.getGenericContext();
        }
    }

    /** (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetVersion()
     */
    public Object pcGetVersion() {
        if (pcStateManager == null) {
            // Without a state manager the raw field is boxed, so an instance that was never
            // persisted reports 0.
            return new Integer(jpaVersion);
        } else {
            return pcStateManager.getVersion();
        }
    }

    public boolean pcIsDeleted() {
        if (pcStateManager == null) {
            return false;
        } else {
            return pcStateManager.isDeleted();
        }
    }

    /**
     * Implements
     * {@link org.apache.openjpa.enhance.PersistenceCapable#pcIsDirty()}.
     */
    public boolean pcIsDirty() {
        if (pcStateManager == null) {
            return false;
        } else {
            // The dirty check runs before isDirty so the state manager can notice changes first.
            RedefinitionHelper.dirtyCheck(pcStateManager);
            return pcStateManager.isDirty();
        }
    }

    public boolean pcIsNew() {
        if (pcStateManager == null) {
            return false;
        } else {
            return pcStateManager.isNew();
        }
    }

    public boolean pcIsPersistent() {
        if (pcStateManager == null) {
            return false;
        } else {
            return pcStateManager.isPersistent();
        }
    }

    public boolean pcIsTransactional() {
        if (pcStateManager == null) {
            return false;
        } else {
            return pcStateManager.isTransactional();
        }
    }

    public void pcDirty(String fieldName) {
        if (pcStateManager == null) {
            return;
        } else {
            pcStateManager.dirty(fieldName);
        }
    }

    protected transient boolean pcVersionInit;

    /** (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewObjectIdInstance(java.lang.Object)
     */
    public Object pcNewObjectIdInstance(Object oid) {
        // oid must be a String, or a ClassCastException is thrown.
        return new LongId((class$com$elronor$events2$event$ExtendedEventContent != null
            ? class$com$elronor$events2$event$ExtendedEventContent
            : (class$com$elronor$events2$event$ExtendedEventContent = classForName("com.elronor.events2.event.ExtendedEventContent"))),
            (String) oid);
    }

    // Filled lazily by the ternaries that reference it and stays null until first use.
    static Class class$com$elronor$events2$event$ExtendedEventContent;

    private static final long pcGetjpaId(ExtendedEventContent _this) {
        if (_this.pcStateManager == null) {
            return _this.jpaId;
        }
        int _pc_idx = pcInheritedFieldCount + 0;
        _this.pcStateManager.accessingField(_pc_idx);
        return _this.jpaId;
    }

    private static final void pcSetjpaId(ExtendedEventContent _this, long val) {
        if (_this.pcStateManager == null) {
            _this.jpaId = val;
            return;
        }
        _this.pcStateManager.settingLongField(_this, pcInheritedFieldCount + 0, _this.jpaId, val, 0);
    }

    private static final int pcGetjpaVersion(ExtendedEventContent _this) {
        if (_this.pcStateManager == null) {
            return _this.jpaVersion;
        }
        int _pc_idx = pcInheritedFieldCount + 1;
        _this.pcStateManager.accessingField(_pc_idx);
        return _this.jpaVersion;
    }

    // Without a state manager the field is assigned directly and marked initialized. Otherwise the
    // manager performs the store.
    private static final void pcSetjpaVersion(ExtendedEventContent _this, int val) {
        if (_this.pcStateManager == null) {
            _this.jpaVersion = val;
            _this.pcVersionInit = true;
            return;
        }
        _this.pcStateManager.settingIntField(_this, pcInheritedFieldCount + 1, _this.jpaVersion, val, 0);
    }

    private static final String pcGetname(ExtendedEventContent _this) {
        if (_this.pcStateManager == null) {
            return _this.name;
        }
        int _pc_idx = pcInheritedFieldCount + 2;
        _this.pcStateManager.accessingField(_pc_idx);
        return _this.name;
    }

    private static final void pcSetname(ExtendedEventContent _this, String val) {
        if (_this.pcStateManager == null) {
            _this.name = val;
            return;
        }
        _this.pcStateManager.settingStringField(_this, pcInheritedFieldCount + 2, _this.name, val, 0);
    }

    // Every read of subContents in the business methods goes through this accessor. When a state
    // manager is present, accessingField runs before the list is returned, which lets the LAZY
    // relation load first.
    private static final List pcGetsubContents(ExtendedEventContent _this) {
        if (_this.pcStateManager == null) {
            return _this.subContents;
        }
        int _pc_idx = pcInheritedFieldCount + 3;
        _this.pcStateManager.accessingField(_pc_idx);
        return _this.subContents;
    }

    private static final void pcSetsubContents(ExtendedEventContent _this, List val) {
        if (_this.pcStateManager == null) {
            _this.subContents = val;
            return;
        }
        _this.pcStateManager.settingObjectField(_this, pcInheritedFieldCount + 3, _this.subContents, val, 0);
    }

    private static final String pcGetvalue(ExtendedEventContent _this) {
        if (_this.pcStateManager == null) {
            return _this.value;
        }
        int _pc_idx = pcInheritedFieldCount + 4;
        _this.pcStateManager.accessingField(_pc_idx);
        return _this.value;
    }

    private static final void pcSetvalue(ExtendedEventContent _this, String val) {
        if (_this.pcStateManager == null) {
            _this.value = val;
            return;
        }
        _this.pcStateManager.settingStringField(_this, pcInheritedFieldCount + 4, _this.value, val, 0);
    }

    // Reads in the same order that writeExternal writes. Any field added, removed or reordered
    // must change both methods in step, or the stream is misread.
    public void readExternal(java.io.ObjectInput in) throws IOException, ClassNotFoundException {
       pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager) in.readObject());
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        name = (String) in.readObject();
        subContents = (List) in.readObject();
        if (pcStateManager != null) {
            // 3 is the position of subContents in pcFieldNames. The call sits right after the list
            // is read so the state manager sees it before value is restored.
            pcStateManager.proxyDetachedDeserialized(3);
        }
        value = (String) in.readObject();
    }
    
    
    // The write order here (detached state, state manager, jpaId, jpaVersion, name, subContents,
    // value) must match the read order in readExternal exactly. When a state manager is attached
    // and writeDetached returns true, the field writes below are skipped.
    public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
        pcWriteUnmanaged(out);
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(out))
                return;
        }
        else {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeObject(name);
        out.writeObject(subContents);
        out.writeObject(value);
    }
    
    
    
    /** Registers this class and its managed fields with the OpenJPA registry. */
    static {
        // Static initializers run in textual order, so this block must stay after pcFieldNames,
        // pcFieldTypes and pcFieldFlags. If it ran earlier, those arrays would still be null when
        // registered. It uses the no-arg constructor, which skips name validation.
        PCRegistry.register((class$com$elronor$events2$event$ExtendedEventContent != null
            ? class$com$elronor$events2$event$ExtendedEventContent
            : (class$com$elronor$events2$event$ExtendedEventContent = classForName("com.elronor.events2.event.ExtendedEventContent"))),
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ExtendedEventContent",
            new ExtendedEventContent());
    }
}
