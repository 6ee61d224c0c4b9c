/*
 * Models one node of a map-container dependency tree as a JPA entity, and builds such trees from
 * an ObjectDependencies XML document. The static parse methods walk each RootObject element and
 * its nested Object elements depth first. Each element becomes an instance linked under its
 * parent. An element equal to an already parsed root reuses that root instance and flags it, and
 * flagged roots are dropped from the returned list so they stay reachable only as children.
 * Persistent fields are read and written through static pc accessors that notify an attached
 * OpenJPA StateManager, and the other pc methods plus readExternal and writeExternal implement
 * PersistenceCapable and externalization over the same eight fields, indexed in pcFieldNames
 * order.
 */
package com.dalrolia.b2bi.mapproxy.container;

import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.xml.util.XMLDomDocumentFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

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
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A persistent object in a map container, parsed from an
 * <code>ObjectDependencies</code> document. An object may have one or more
 * child objects.
 */
@Entity(name = "MapContainerObject")
@Table(name = "b2biMapContainerObjects")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class MapContainerObject
	extends AbstractPersistableObject
	implements PersistenceCapable, Externalizable {
	/**
	 * Interesting XML element and attribute names, used when parsing the
	 * contents of an <code>ObjectDependencies</code> document.
	 */
	private static final String ELEMENT_OBJECT_DEPENDENCIES = "ObjectDependencies";
	// RootObject elements are looked up under the document element, while Object elements are
	// looked up under a RootObject or another Object element, recursively.
	private static final String ELEMENT_ROOT_OBJECT = "RootObject";
	private static final String ELEMENT_OBJECT = "Object";
	private static final String ATTRIBUTE_ID = "id";
	private static final String ATTRIBUTE_LAST_MODIFY = "lastModify";
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_TYPE = "type";

	/**
	 * The logger for this class
	 */
	private static final Logger logger = Logger.getLogger(MapContainerObject.class);

	// Database key assigned by JPA on persist; it is 0 until then, and it is the value wrapped in
	// a LongId by pcNewObjectIdInstance() and restored by pcCopyKeyFieldsFromObjectId().
	@Id
	@Column(name = "OID")
	@GeneratedValue
	private long jpaId;

	// Optimistic-lock version kept by JPA; a non-zero value also makes pcIsDetached() report TRUE
	// when no state manager is attached.
	@Version
	@Column(name = "JdoVersion")
	private int jpaVersion;

	/**
	 * The ID of this object.
	 */
	@Column(name = "Id")
	private String id;

	/**
	 * The last modified date/time of this object.
	 */
	@Column(name = "LastModify")
	private String lastModify;

	/**
	 * The name of this object.
	 */
	@Column(name = "Name")
	private String name;

	/**
	 * The type of this object.
	 */
	@Column(name = "Type")
	private String type;

	/**
	 * Flag for whether this is a root object. Only root objects appear as
	 * children of &lt;ObjectDependencies&gt;.
	 */
	@Column(name = "IsRoot")
	private boolean isRoot = false;

	/**
	 * This object's dependencies, if any.
	 */
	@ElementDependent(true)
	@OneToMany(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
	@JoinTable(
			name="b2biMapContainerObjectChildren",
			joinColumns=@JoinColumn(name="ParentObjectOID"),
			inverseJoinColumns=@JoinColumn(name="ChildObjectOID"))
	@OrderColumn(name="Sequence")
	private List<MapContainerObject> children;

	/**
	 * A flag used while parsing the contents of an
	 * <code>ObjectDependencies</code> element. It is set on a root object
	 * that is encountered again as a reference further on in the document;
	 * such root objects are kept as children and removed from the list of
	 * root objects returned by the parse.
	 */
	private transient boolean isReferenced = false;

	// Used by the parser; it starts with an empty growable children list so addChild() works at
	// once, whereas the no-arg constructor leaves children null until pcReplaceField or
	// readExternal assigns it.
	public MapContainerObject(String id, String lastModify, String name, String type, boolean isRoot) {
		this.children = new LinkedList<>();
		this.id = id;
		this.lastModify = lastModify;
		this.name = name;
		this.type = type;
		this.isRoot = isRoot;
	}

	// Like the other getters, reads through the pc accessor so an attached state manager is told
	// of the access before the value is returned.
	public long getJpaId() {
		return pcGetjpaId(this);
	}

	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	public String getId() {
		return pcGetid(this);
	}

	// Defaults to the millisecond-stripped form, but equals() and hashCode() compare the raw
	// stored value, so two objects whose lastModify differs only in milliseconds return the same
	// string here yet are unequal.
	public String getLastModify() {
		return getLastModify(true);
	}

	public String getLastModify(boolean ignoreMilliseconds) {
		if (!ignoreMilliseconds)
			return pcGetlastModify(this);
		// Drops the last period and up to three characters after it, so "12:30:45.123" becomes
		// "12:30:45" and "10.500Z" becomes "10Z". A value without a period is returned unchanged.
		String value = pcGetlastModify(this);
		// A missing lastModify attribute leaves the field null, and null passes straight through.
		if (value == null)
			return null;
		int indexLastPeriod = value.lastIndexOf('.');
		if (indexLastPeriod < 0)
			return value;
		// For a short tail, "45.1" has its period at index 2 and length 4, so Math.min(6, 4) = 4
		// and the result is "45" + "" = "45"; the Math.min keeps substring() in range.
		return value.substring(0, indexLastPeriod) + value.substring(Math.min(indexLastPeriod+4, value.length()));
	}

	public String getName() {
		return pcGetname(this);
	}

	public String getType() {
		return pcGettype(this);
	}

	public boolean isRoot() {
		return pcGetisRoot(this);
	}

	// Appends in order, and the list position is what the Sequence order column persists; on an
	// instance from the no-arg constructor that has not been loaded, children is null.
	public void addChild(MapContainerObject child) {
		pcGetchildren(this).add(child);
	}

	// Returns a read-only view over the live list, so later addChild() calls show through it while
	// callers cannot change it directly.
	public List<MapContainerObject> getChildren() {
		return Collections.unmodifiableList(pcGetchildren(this));
	}

	// Called by processObjectElement(); the flag is transient, is not a managed field and is not
	// written by writeExternal(), so instances that are loaded or deserialized start with it
	// false.
	public void setIsReferenced() {
		isReferenced = true;
	}

	public boolean isReferenced() {
		return isReferenced;
	}

	/**
	 * Two objects are equal if they are of the same class and have equal
	 * ID, lastModify, name and type. When an object is encountered in the
	 * getInstancesFromObjectDependenciesDocument() method that is
	 * equal to a root object encountered earlier in the document, the
	 * earlier object's "is referenced" flag is set, and the earlier
	 * instance is added as a child.
	 *
	 * @param obj  The object to compare with this one
	 * @return <code>true</code> if the given object's class is equal to that
	 *     of this instance and if other fields are equal (as defined
	 *     above)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;

		MapContainerObject that = (MapContainerObject) obj;

		// Both sides are read through the pc accessors; isRoot and children are not compared, so a
		// nested Object element can match a root object.
		if (pcGetid(this) != null ? !pcGetid(this).equals(pcGetid(that)) : pcGetid(that) != null) return false;
		if (pcGetlastModify(this) != null ? !pcGetlastModify(this).equals(pcGetlastModify(that)) : pcGetlastModify(that) != null)
			return false;
		if (pcGetname(this) != null ? !pcGetname(this).equals(pcGetname(that)) : pcGetname(that) != null) return false;
		if (pcGettype(this) != null ? !pcGettype(this).equals(pcGettype(that)) : pcGettype(that) != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Combines the same four fields as equals() with the usual 31 multiplier and 0 for null,
		// so equal objects get equal hashes.
		int result = pcGetid(this) != null ? pcGetid(this).hashCode() : 0;
		result = 31 * result + (pcGetlastModify(this) != null ? pcGetlastModify(this).hashCode() : 0);
		result = 31 * result + (pcGetname(this) != null ? pcGetname(this).hashCode() : 0);
		result = 31 * result + (pcGettype(this) != null ? pcGettype(this).hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// Used in the parser's debug messages; it reads through the pc accessors, so logging a
		// managed instance notifies its state manager.
		return "MapContainerObject{" +
				"id='" + pcGetid(this) + '\'' +
				", lastModify='" + pcGetlastModify(this) + '\'' +
				", name='" + pcGetname(this) + '\'' +
				", type='" + pcGettype(this) + '\'' +
				", isRoot=" + pcGetisRoot(this) +
				'}';
	}

	/**
	 * Parses the contents of an <code>ObjectDependencies</code> document
	 * into a tree of root objects.
	 *
	 * @param document The document to parse
	 * @return A <code>List</code> of <code>MapContainerObject</code>
	 *     references containing the root objects of the tree
	 * @throws MapContainerParseException if the parse fails for some reason
	 */
	public static List<MapContainerObject> getInstancesFromObjectDependenciesDocument(Document document)
			throws MapContainerParseException {
		// Grows only after each root is fully processed, so an Object element can only match a
		// root that appears earlier in the document; a reference to a later root yields a separate
		// instance that is not linked to it.
		List<MapContainerObject> rootObjects = new LinkedList<>();
		Element documentElement = document.getDocumentElement();
		// A wrong document element fails before any object is built, so no partial list is
		// returned.
		if (!ELEMENT_OBJECT_DEPENDENCIES.equals(documentElement.getNodeName())) {
			String message = "Expected root element <"
					+ ELEMENT_OBJECT_DEPENDENCIES + "> but got element <"
					+ documentElement.getNodeName() + '>';
			logger.error(message);
			throw new MapContainerParseException(message);
		}
		// Each RootObject element yields one entry in document order; a document with none returns
		// an empty list.
		List<Element> objectElements = Util.getChildElements(documentElement, ELEMENT_ROOT_OBJECT);
		for (Element rootObjectElement : objectElements) {
			// If this RootObject element equals an earlier root, the earlier instance comes back
			// flagged and is appended a second time, and the removal loop below then drops both
			// entries.
			MapContainerObject rootObject = processObjectElement(rootObjectElement, true, rootObjects);
			rootObjects.add(rootObject);
		}
		if (logger.isDebugEnabled())
			logger.debug("Parsed " + rootObjects.size() + " root objects");
		// Removal goes through the iterator because List.remove() inside this loop would throw
		// ConcurrentModificationException. Example: roots A then B, where B holds an Object equal
		// to A; A is flagged and removed, the result is [B], and A remains under B.
		for (Iterator<MapContainerObject> i = rootObjects.iterator(); i.hasNext(); ) {
			MapContainerObject o = i.next();
			if (o.isReferenced()) {
				if (logger.isDebugEnabled())
					logger.debug("Removing referenced root object from list of root objects: "
							+ o);
				i.remove();
			}
		}
		if (logger.isDebugEnabled())
			logger.debug("Returning " + rootObjects.size() + " root objects");
		return rootObjects;
	}

	/**
	 * Convenience method; converts the input stream passed in to a
	 * <code>Document</code> and parses that.
	 *
	 * @param is An input stream to the document
	 * @return A <code>List</code> of root objects from the document
	 * @throws MapContainerParseException if the input stream cannot be
	 *     successfully parsed
	 */
	public static List<MapContainerObject> getInstancesFromObjectDependenciesDocument(InputStream is)
			throws MapContainerParseException {
		try {
			// Any failure, including a MapContainerParseException from the Document overload, is
			// caught below and wrapped in a new MapContainerParseException with the original as
			// its cause.
			Document d = XMLDomDocumentFactory.getInstance().getXmlDocument(is);
			return getInstancesFromObjectDependenciesDocument(d);
		} catch (Exception canBeAnyOne) {
			String message = "Unable to getMapContainerObject dependencies from input stream";
			logger.error(message, canBeAnyOne);
			throw new MapContainerParseException(message, canBeAnyOne);
		}
	}

	/**
	 * Processes an Object element into a MapContainerObject and its children
	 *
	 * @param objectElement The object DOM element, e.g. &lt;Object
	 *     id="..." ...&gt;
	 * @param isRoot Is this object a child of &lt;ObjectDependencies&gt;?
	 * @param rootObjects The root objects parsed so far; an object equal
	 *     to one of them is replaced by that root object.
	 * @throws MapContainerParseException if the parse fails due to the
	 *     document structure
	 */
	private static MapContainerObject processObjectElement(Element objectElement, boolean isRoot, List<MapContainerObject> rootObjects)
		throws MapContainerParseException {
		// The element is always parsed first, so a missing required attribute fails even on an
		// element that only refers to an existing root.
		MapContainerObject o = parseObjectElement(objectElement, isRoot);
		// indexOf relies on equals() over id, lastModify, name and type; on a match, this
		// element's own Object children are skipped, so the root keeps the children it was parsed
		// with.
		int indexOfExistingOrAdd = rootObjects.indexOf(o);
		if (indexOfExistingOrAdd >= 0) {
			o = rootObjects.get(indexOfExistingOrAdd);
			o.setIsReferenced();
			if (logger.isDebugEnabled())
				logger.debug("Returning existing root object: " + o);
			return o;
		}
		// Recursion depth follows the nesting depth of Object elements, and children are added in
		// document order, which becomes their Sequence order when persisted.
		List<Element> childElements = Util.getChildElements(objectElement, ELEMENT_OBJECT);
		for (Element child : childElements) {
			MapContainerObject childObject = processObjectElement(child, false, rootObjects);
			o.addChild(childObject);
		}
		return o;
	}

	/**
	 * Parses an Object element (this level of the tree only) and constructs
	 * a MapContainerObject from its contents.
	 *
	 * @param objectElement The object DOM element, e.g. &lt;Object
	 *     id="..." ...&gt;
	 * @param isRoot Is this object a child of &lt;ObjectDependencies&gt;?
	 * @return The filled-in object
	 * @throws MapContainerParseException if the Object element lacks a
	 *     required attribute
	 */
	private static MapContainerObject parseObjectElement(Element objectElement, boolean isRoot)
		throws MapContainerParseException {
		// id and lastModify may be absent and stay null, while a missing name or type makes the
		// required-attribute lookup throw, as this method's contract states.
		MapContainerObject o = new MapContainerObject(
				Util.getOptionalAttribute(objectElement, ATTRIBUTE_ID),
				Util.getOptionalAttribute(objectElement, ATTRIBUTE_LAST_MODIFY),
				Util.getRequiredAttribute(objectElement, ATTRIBUTE_NAME),
				Util.getRequiredAttribute(objectElement, ATTRIBUTE_TYPE),
				isRoot);
		if (logger.isDebugEnabled())
			logger.debug("Parsed " + objectElement.getTagName() + ": " + o);
		return o;
	}

	// Reports to OpenJPA which PersistenceCapable contract version this class implements.
	public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    // Null while the instance is unmanaged; every pc accessor and status method checks it and
    // falls back to plain field access or a default result.
    protected transient StateManager pcStateManager;

    // Set once jpaVersion is assigned through pcReplaceField or pcSetjpaVersion, and read by
    // pcIsDetached() to tell a versioned instance from a fresh one.
    protected transient boolean pcVersionInit;

    // Class objects resolved lazily through classForName() and cached for the static arrays and
    // the object id factories.
    static Class listClass;
    static Class stringClass;
    static Class mapContainerObjectClass;

    // No persistent superclass contributes fields, so a field index maps unchanged onto the local
    // switch case.
    private static int pcInheritedFieldCount = 0;
    // Fixes the field indexes 0 to 7 used by every pc method; pcFieldTypes and pcFieldFlags must
    // list their entries in this same order, and pcGetManagedFieldCount() must match its length.
    private static String[] pcFieldNames = new String[]
        { "children", "id", "isRoot", "jpaId", "jpaVersion",
        "lastModify", "name", "type" };
    private static Class[] pcFieldTypes = new Class[]
        { (listClass == null) ? (listClass = classForName("java.util.List")) : listClass,
        (stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass, Boolean.TYPE,
        Long.TYPE, Integer.TYPE, (stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass,
        (stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass,
        (stringClass == null) ? (stringClass = classForName("java.lang.String")) : stringClass };
    // One flag byte per field, aligned with pcFieldNames and handed to OpenJPA at registration.
    private static byte[] pcFieldFlags = new byte[]
        { 5, 26, 26, 26, 21, 26, 26, 26 };
    private static Class pcPCSuperclass = null;

    // Runs after the static arrays above because static initializers execute in textual order; it
    // registers the field metadata and a prototype instance with PCRegistry under the entity name.
    static
    {
        PCRegistry.register(
            (mapContainerObjectClass == null) ? (mapContainerObjectClass =
            classForName("com.dalrolia.b2bi.mapproxy.container.MapContainerObject")) : mapContainerObjectClass,
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
            "MapContainerObject", new MapContainerObject());
    }

    // Needed by JPA, by Externalizable deserialization and by the static registration; it leaves
    // children null.
    public MapContainerObject () {}

	// Turns the checked ClassNotFoundException into the unchecked NoClassDefFoundError so the
	// method can be called from static field initializers.
	static Class classForName(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}

	}

    // Resets every managed field to its Java default; isReferenced and pcVersionInit are left
    // untouched.
    protected void pcClearFields()
    {
        this.children = null;
        this.id = null;
        this.isRoot = false;
        this.jpaId = 0L;
        this.jpaVersion = 0;
        this.lastModify = null;
        this.name = null;
        this.type = null;
    }

    // Creates an instance bound to the given state manager and sets jpaId from the LongId oid;
    // with clear false, the instance keeps its no-arg-constructor defaults.
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
        boolean clear)
    {
        MapContainerObject result = new MapContainerObject();
        if (clear)
        {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    // Same as above but without an object id, so jpaId stays 0.
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
        MapContainerObject result = new MapContainerObject();
        if (clear)
        {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    // Must equal the length of pcFieldNames.
    protected static int pcGetManagedFieldCount()
    {
        return 8;
    }

    // Pulls the value for one field index from the state manager into the raw field; for example,
    // index 5 minus 0 inherited fields selects case 5, lastModify. Index 4 also marks the version
    // as initialized, and indexes outside 0 to 7 throw IllegalArgumentException.
    public void pcReplaceField(int index)
    {
        int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (i)
        {
            case 0:
            this.children = (java.util.List) this.pcStateManager.replaceObjectField(
                this, index);
            return;
            case 1:
            this.id = this.pcStateManager.replaceStringField(this, index);
            return;
            case 2:
            this.isRoot = this.pcStateManager.replaceBooleanField(this, index);
            return;
            case 3:
            this.jpaId = this.pcStateManager.replaceLongField(this, index);
            return;
            case 4:
            this.jpaVersion = this.pcStateManager.replaceIntField(this, index);
            this.pcVersionInit = true;
            return;
            case 5:
            this.lastModify = this.pcStateManager.replaceStringField(this,
                index);
            return;
            case 6:
            this.name = this.pcStateManager.replaceStringField(this, index);
            return;
            case 7:
            this.type = this.pcStateManager.replaceStringField(this, index);
            return;
            default:
            throw new IllegalArgumentException();
        }
    }

    // Replaces fields in array order; an invalid index throws partway through, leaving the earlier
    // fields already replaced.
    public void pcReplaceFields(int[] indices)
    {
        int length = indices.length;
        for (int i = 0; i < length; i++)
        {
            this.pcReplaceField(indices[i]);
        }
    }

    // Reverse of pcReplaceField: hands the raw current value for an index to the state manager,
    // bypassing the pc accessors.
    public void pcProvideField(int index)
    {
        int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (i)
        {
            case 0:
            this.pcStateManager.providedObjectField(this, index, this.children);
            return;
            case 1:
            this.pcStateManager.providedStringField(this, index, this.id);
            return;
            case 2:
            this.pcStateManager.providedBooleanField(this, index, this.isRoot);
            return;
            case 3:
            this.pcStateManager.providedLongField(this, index, this.jpaId);
            return;
            case 4:
            this.pcStateManager.providedIntField(this, index, this.jpaVersion);
            return;
            case 5:
            this.pcStateManager.providedStringField(this, index, this.lastModify);
            return;
            case 6:
            this.pcStateManager.providedStringField(this, index, this.name);
            return;
            case 7:
            this.pcStateManager.providedStringField(this, index, this.type);
            return;
            default:
            throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] indices)
    {
        int length = indices.length;
        for (int i = 0; i < length; i++)
        {
            this.pcProvideField(indices[i]);
        }
    }

    // Copies raw fields from another instance; for index 0 the children list reference itself is
    // shared, not its elements.
    protected void pcCopyField(MapContainerObject fromObject, int index)
    {
        int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (i)
        {
            case 0:
            this.children = fromObject.children;
            return;
            case 1:
            this.id = fromObject.id;
            return;
            case 2:
            this.isRoot = fromObject.isRoot;
            return;
            case 3:
            this.jpaId = fromObject.jpaId;
            return;
            case 4:
            this.jpaVersion = fromObject.jpaVersion;
            return;
            case 5:
            this.lastModify = fromObject.lastModify;
            return;
            case 6:
            this.name = fromObject.name;
            return;
            case 7:
            this.type = fromObject.type;
            return;
            default:
            throw new IllegalArgumentException();
        }
    }

    // Both instances must share one non-null state manager; the equality check runs first, so two
    // unmanaged instances pass it and then fail the null check with IllegalStateException.
    public void pcCopyFields(Object fromObject, int[] indices)
    {
        MapContainerObject fo = (MapContainerObject) fromObject;
        if (fo.pcStateManager != this.pcStateManager)
        {
            throw new IllegalArgumentException();
        }
        StateManager sm = this.pcStateManager;
        if (sm == null)
        {
            throw new IllegalStateException();
        }
        int length = indices.length;
        for (int i = 0; i < length; i++)
        {
            this.pcCopyField(fo, indices[i]);
        }
    }

    public Object pcGetGenericContext()
    {
        Object context = null;
        StateManager sm = pcStateManager;
        if (sm == null)
        {
            return null;
        }
        context = sm.getGenericContext();
        return context;
    }

    // This and the status queries below delegate to the state manager and return null or false for
    // an unmanaged instance.
    public Object pcFetchObjectId()
    {
        Object id = null;
        StateManager sm = pcStateManager;
        if (sm == null)
        {
            return null;
        }
        id = sm.fetchObjectId();
        return id;
    }

    public boolean pcIsDeleted()
    {
        boolean retValue = false;
        StateManager sm = pcStateManager;
        if (sm == null)
        {
            return retValue;
        }
        retValue = sm.isDeleted();
        return retValue;
    }

    // Runs RedefinitionHelper's dirty check on the state manager before reading its dirty flag.
    public boolean pcIsDirty()
    {
        boolean retValue = false;
        StateManager sm = pcStateManager;
        if (sm == null)
        {
            return retValue;
        }
        RedefinitionHelper.dirtyCheck(sm);
        retValue = sm.isDirty();
        return retValue;
    }

    public boolean pcIsNew()
    {
        boolean retValue = false;
        StateManager sm = pcStateManager;
        if (sm == null)
        {
            return retValue;
        }
        retValue = sm.isNew();
        return retValue;
    }

    public boolean pcIsPersistent()
    {
        boolean retValue = false;
        StateManager sm = pcStateManager;
        if (sm == null)
        {
            return retValue;
        }
        retValue = sm.isPersistent();
        return retValue;
    }

    public boolean pcIsTransactional()
    {
        boolean retValue = false;
        StateManager sm = pcStateManager;
        if (sm == null)
        {
            return retValue;
        }
        retValue = sm.isTransactional();
        return retValue;
    }

    public boolean pcSerializing()
    {
        boolean retValue = false;
        StateManager sm = pcStateManager;
        if (sm == null)
        {
            return retValue;
        }
        retValue = sm.serializing();
        return retValue;
    }

    // Does nothing when unmanaged, so marking a field dirty has no effect until a state manager is
    // attached.
    public void pcDirty(String fieldName)
    {
        StateManager sm = pcStateManager;
        if (sm == null)
        {
            return;
        }
        sm.dirty(fieldName);
    }

    public StateManager pcGetStateManager()
    {
        return pcStateManager;
    }

    // Without a state manager the version is the boxed local jpaVersion; with one, it is whatever
    // the state manager reports.
    public Object pcGetVersion()
    {
        Object retValue = null;
        StateManager sm = pcStateManager;
        if (sm == null)
        {
            return new Integer(this.jpaVersion);
        }
        retValue = sm.getVersion();
        return retValue;
    }

    // Synchronized so concurrent replacements cannot interleave; an existing state manager decides
    // through replaceStateManager() which manager is kept, and only an unmanaged instance takes sm
    // directly.
    public synchronized void pcReplaceStateManager(StateManager sm)
        throws SecurityException
    {
        StateManager currentStateManager = pcStateManager;
        if (currentStateManager != null)
        {
            currentStateManager = currentStateManager.replaceStateManager(
                sm);
            pcStateManager = currentStateManager;
        }
        else
        {
            pcStateManager = sm;
        }
    }

    // Both overloads throw InternalException unconditionally, so they cannot be used to fill an
    // object id from this instance.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fields,
        Object oid)
    {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object objectId)
    {
        throw new InternalException();
    }

    // Casts oid to LongId, so any other id class throws ClassCastException, and stores its value
    // at field index 3 plus the inherited count, which is jpaId.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fm, Object oid)
    {
        LongId o = (LongId) oid;
        fm.storeLongField(3 + pcInheritedFieldCount, o.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object objectId)
    {
        LongId o = (LongId) objectId;
        this.jpaId = o.getId();
    }

    // The argument is cast to String, so a non-string argument throws ClassCastException.
    public Object pcNewObjectIdInstance(Object oid)
    {
        return new LongId((mapContainerObjectClass == null) ?
        (mapContainerObjectClass = classForName("com.dalrolia.b2bi.mapproxy.container.MapContainerObject")) :
        mapContainerObjectClass, (String) oid);
    }

    // Builds an id from the current jpaId, which is 0 before the entity has been persisted.
    public Object pcNewObjectIdInstance()
    {
        return new LongId((mapContainerObjectClass == null) ?
            (mapContainerObjectClass = classForName("com.dalrolia.b2bi.mapproxy.container.MapContainerObject")) :
            mapContainerObjectClass, this.jpaId);
    }

    /**
     * Field accessors; when a state manager is attached, it is told about
     * each field read or write.
     */
    private static final List pcGetchildren(MapContainerObject inst)
    {
        if (inst.pcStateManager == null)
        {
            return inst.children;
        }
        // Index 0 plus the inherited count matches the position of children in pcFieldNames; the
        // raw field is returned only after accessingField runs, which is why the public getters go
        // through these accessors.
        int fieldNumber = 0;
        fieldNumber += pcInheritedFieldCount;
        inst.pcStateManager.accessingField(fieldNumber);
        return inst.children;
    }

    private static final void pcSetchildren(MapContainerObject inst,
        List value)
    {
        if (inst.pcStateManager == null)
        {
            inst.children = value;
            return;
        }
        // When managed, the field is not assigned here; the state manager receives the index and
        // the old and new values.
        inst.pcStateManager.settingObjectField(inst,
            pcInheritedFieldCount + 0, inst.children,
            value, 0);
    }

    private static final String pcGetid(MapContainerObject inst)
    {
        if (inst.pcStateManager == null)
        {
            return inst.id;
        }
        int fieldNumber = 1;
        fieldNumber += pcInheritedFieldCount;
        inst.pcStateManager.accessingField(fieldNumber);
        return inst.id;
    }

    private static final void pcSetid(MapContainerObject inst,
        String value)
    {
        if (inst.pcStateManager == null)
        {
            inst.id = value;
            return;
        }
        inst.pcStateManager.settingStringField(inst,
            pcInheritedFieldCount + 1, inst.id, value, 0);
    }

    private static final boolean pcGetisRoot(MapContainerObject inst)
    {
        if (inst.pcStateManager == null)
        {
            return inst.isRoot;
        }
        int fieldNumber = 2;
        fieldNumber += pcInheritedFieldCount;
        inst.pcStateManager.accessingField(fieldNumber);
        return inst.isRoot;
    }

    private static final void pcSetisRoot(MapContainerObject inst,
        boolean value)
    {
        if (inst.pcStateManager == null)
        {
            inst.isRoot = value;
            return;
        }
        inst.pcStateManager.settingBooleanField(inst,
            pcInheritedFieldCount + 2, inst.isRoot, value,
            0);
    }

    private static final long pcGetjpaId(MapContainerObject inst)
    {
        if (inst.pcStateManager == null)
        {
            return inst.jpaId;
        }
        int fieldNumber = 3;
        fieldNumber += pcInheritedFieldCount;
        inst.pcStateManager.accessingField(fieldNumber);
        return inst.jpaId;
    }

    private static final void pcSetjpaId(MapContainerObject inst,
        long value)
    {
        if (inst.pcStateManager == null)
        {
            inst.jpaId = value;
            return;
        }
        inst.pcStateManager.settingLongField(inst,
            pcInheritedFieldCount + 3, inst.jpaId, value, 0);
    }

    private static final int pcGetjpaVersion(MapContainerObject inst)
    {
        if (inst.pcStateManager == null)
        {
            return inst.jpaVersion;
        }
        int fieldNumber = 4;
        fieldNumber += pcInheritedFieldCount;
        inst.pcStateManager.accessingField(fieldNumber);
        return inst.jpaVersion;
    }

    private static final void pcSetjpaVersion(MapContainerObject inst,
        int value)
    {
        if (inst.pcStateManager == null)
        {
            inst.jpaVersion = value;
            // Mirrors pcReplaceField case 4: setting the version on an unmanaged instance also
            // marks it as version-initialized for pcIsDetached().
            inst.pcVersionInit = true;
            return;
        }
        inst.pcStateManager.settingIntField(inst,
            pcInheritedFieldCount + 4, inst.jpaVersion, value,
            0);
    }

    private static final String pcGetlastModify(MapContainerObject inst)
    {
        if (inst.pcStateManager == null)
        {
            return inst.lastModify;
        }
        int fieldNumber = 5;
        fieldNumber += pcInheritedFieldCount;
        inst.pcStateManager.accessingField(fieldNumber);
        return inst.lastModify;
    }

    private static final void pcSetlastModify(MapContainerObject inst,
        String value)
    {
        if (inst.pcStateManager == null)
        {
            inst.lastModify = value;
            return;
        }
        inst.pcStateManager.settingStringField(inst,
            pcInheritedFieldCount + 5, inst.lastModify, value,
            0);
    }

    private static final String pcGetname(MapContainerObject inst)
    {
        if (inst.pcStateManager == null)
        {
            return inst.name;
        }
        int fieldNumber = 6;
        fieldNumber += pcInheritedFieldCount;
        inst.pcStateManager.accessingField(fieldNumber);
        return inst.name;
    }

    private static final void pcSetname(MapContainerObject inst,
        String value)
    {
        if (inst.pcStateManager == null)
        {
            inst.name = value;
            return;
        }
        inst.pcStateManager.settingStringField(inst,
            pcInheritedFieldCount + 6, inst.name, value, 0);
    }

    private static final String pcGettype(MapContainerObject inst)
    {
        if (inst.pcStateManager == null)
        {
            return inst.type;
        }
        int fieldNumber = 7;
        fieldNumber += pcInheritedFieldCount;
        inst.pcStateManager.accessingField(fieldNumber);
        return inst.type;
    }

    private static final void pcSettype(MapContainerObject inst,
        String value)
    {
        if (inst.pcStateManager == null)
        {
            inst.type = value;
            return;
        }
        inst.pcStateManager.settingStringField(inst,
            pcInheritedFieldCount + 7, inst.type, value, 0);
    }

    // Detached state as set through pcSetDetachedState() or read back by readExternal();
    // pcIsDetached() compares it with PersistenceCapable.DESERIALIZED.
    private transient Object pcDetachedState;

    // Three-valued: a state manager decides TRUE or FALSE; otherwise TRUE comes from detached
    // state other than DESERIALIZED, a non-zero version or an initialized version, and null means
    // unknown. Example: a fresh parser instance with no state manager, null detached state,
    // jpaVersion 0 and pcVersionInit false returns null.
    public Boolean pcIsDetached()
    {
        if (this.pcStateManager != null)
        {
            if (this.pcStateManager.isDetached())
            {
                return Boolean.TRUE;
            }
            else
            {
                return Boolean.FALSE;
            }
        }
        else if (this.pcGetDetachedState() != null
            && this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
        {
            return Boolean.TRUE;
        }
        if (this.jpaVersion != 0)
        {
            return Boolean.TRUE;
        }
        if (this.pcVersionInit)
        {
            return Boolean.TRUE;
        }
        return null;
    }

    public Object pcGetDetachedState()
    {
        return this.pcDetachedState;
    }

    public void pcSetDetachedState(Object state)
    {
        this.pcDetachedState = state;
    }

    // Reads in exactly the order writeExternal() writes when unmanaged: the unmanaged hook,
    // detached state, state manager slot, children, then id, isRoot, jpaId, jpaVersion,
    // lastModify, name and type, so the two methods must change together.
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        // The slot holds null when the writer had no state manager, which leaves this instance
        // unmanaged.
        pcReplaceStateManager((StateManager) in.readObject());
        this.children = (List) in.readObject();
        // Lets the state manager handle the just-read children list, field index 0, before the
        // remaining fields are read.
        if (this.pcStateManager != null)
        {
            this.pcStateManager.proxyDetachedDeserialized(0);
        }
        this.id = (String) in.readObject();
        this.isRoot = in.readBoolean();
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.lastModify = (String) in.readObject();
        this.name = (String) in.readObject();
        this.type = (String) in.readObject();
    }

    // Empty hook called first on read; an override must consume exactly what pcWriteUnmanaged()
    // writes.
    protected void pcReadUnmanaged(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
    }

    public void writeExternal(ObjectOutput out)
        throws IOException
    {

        pcWriteUnmanaged(out);
        if (this.pcStateManager != null)
        {
            // When writeDetached() returns true, the state manager has taken over the output and
            // none of the fields below are written here.
            if (this.pcStateManager.writeDetached(out))
            {
                return;
            }
        }
        else
        {
            out.writeObject(this.pcGetDetachedState());
            // Null fills the state manager slot that readExternal() reads back.
            out.writeObject(null);
        }
        out.writeObject(this.children);
        out.writeObject(this.id);
        out.writeBoolean(this.isRoot);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeObject(this.lastModify);
        out.writeObject(this.name);
        out.writeObject(this.type);
    }

    // Empty hook called first on write; an override must be matched by pcReadUnmanaged() reading
    // the same data in the same order.
    protected void pcWriteUnmanaged(ObjectOutput out)
        throws IOException
    {
    }
}
