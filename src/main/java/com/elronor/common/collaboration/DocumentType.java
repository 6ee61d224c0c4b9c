/*
 * Stores a document type through JPA: its name, an alternate name, a description, a
 * default-formatting flag and a map from MIME type (or "default") to stylesheet name. It also
 * offers static lookups, deletion and stylesheet selection. Public getters and setters go through
 * private static pcGet/pcSet accessors, which consult the OpenJPA StateManager when one is
 * attached and read or write the raw field otherwise. The pc* methods implement OpenJPA's
 * PersistenceCapable contract and share one field numbering with the static pcField* arrays, which
 * the static block registers with PCRegistry when the class loads. Static finders use
 * PersistenceUtil's current EntityManager, and the stylesheet helpers build on the name finder.
 */
package com.elronor.common.collaboration;

import com.dalrolia.util.StringUtil;
import com.elronor.lang.Copyable;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.FetchType;
import javax.persistence.FlushModeType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.TypedQuery;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.KeyDependent;
import org.apache.openjpa.persistence.PersistentMap;
import org.apache.openjpa.persistence.jdbc.ContainerTable;
import org.apache.openjpa.persistence.jdbc.ElementJoinColumn;
import org.apache.openjpa.persistence.jdbc.KeyColumn;
import org.apache.openjpa.persistence.jdbc.XJoinColumn;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Each instance is one row; with no StateManager attached, every accessor falls back to the plain
 * field, so a new or detached instance behaves as an ordinary bean.
 */
@Entity
@Table(name = "DocTypes2")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(justification = "these findbugs are in the OpenJPA code, not fixable from our code.", value = {
        "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" })
public class DocumentType implements Copyable, PersistenceCapable {

    // Primary key assigned by the persistence provider on insert; it stays 0 on a new instance
    // until then, and LongId object ids wrap this value.
    @Id
    @Column(name="OID")
    @GeneratedValue
    private long jpaId;

    // Optimistic-lock version kept by JPA; a nonzero value also makes pcIsDetached report TRUE
    // when no StateManager is attached.
    @Version
    @Column(name="JdoVersion")
    private int jpaVersion;

    @Column(name = "Name")
    private String name;

    @Column(name = "AltName")
    private String altName;

    @Column(name = "Description")
    private String description;

    // Keys are looked up as MIME types or the literal "default" by the stylesheet helpers, and
    // values are stylesheet names. Entries live in VIEWSTYLESHEETS joined on DOCTYPEOID and are
    // loaded lazily. The initializer gives new instances an empty map, while pcClearFields sets it
    // to null.
    @PersistentMap(elementType=String.class, keyType=String.class,
            keyCascade=CascadeType.PERSIST, elementCascade=CascadeType.PERSIST,
            fetch=FetchType.LAZY)
    @ElementJoinColumn(name="MAPVALUE")
    @KeyColumn(name="MAPKEY")
    @ContainerTable(name="VIEWSTYLESHEETS", joinColumns=@XJoinColumn(name="DOCTYPEOID"))
    @KeyDependent(true)
    private Map<String, String> viewStylesheets = new HashMap<String, String>();

    // Only stored and copied here; nothing in this class reads it to decide behaviour.
    @Column(name = "ViewFormatted")
    private boolean viewAsFormattedByDefault;

    // Managed field metadata registered with OpenJPA, indexed in field name order
    private static int pcInheritedFieldCount;
    // Position in this array is the field's index for every switch and accessor below: 0 altName,
    // 1 description, 2 jpaId, 3 jpaVersion, 4 name, 5 viewAsFormattedByDefault, 6 viewStylesheets.
    // Adding or reordering a field means updating these arrays, the switches, the accessor offsets
    // and pcGetManagedFieldCount together.
    private static String[] pcFieldNames = {"altName", "description", "jpaId", "jpaVersion", "name",
            "viewAsFormattedByDefault", "viewStylesheets"};
    // Parallel to pcFieldNames: entry i is the declared type of field i.
    private static Class[] pcFieldTypes = {String.class, String.class, long.class, int.class, String.class,
            boolean.class, Map.class};
    // Parallel to pcFieldNames and passed to PCRegistry unchanged.
    private static byte[] pcFieldFlags = {26, 26, 26, 21, 26, 26, 5};
    // Never assigned here, so null is registered as the persistent superclass.
    private static Class pcPCSuperclass;
    // Set when the version is written through pcReplaceField or pcSetjpaVersion without a manager,
    // and used by pcIsDetached as evidence of an earlier load.
    protected transient boolean pcVersionInit;
    // Null while the object is unmanaged; every pc accessor checks it to choose between tracked
    // and plain field access.
    protected transient StateManager pcStateManager;
    // Opaque detached state kept only for pcIsDetached and the get/set pair below.
    private transient Object pcDetachedState;

    /**
     * Returns the id of this DocumentType.
     * @return Value of property id.
     */
    public long getJpaId()
    {
        // Goes through the accessor so a managed instance reports the access to its StateManager
        // first.
        return pcGetjpaId(this);
    }

    /**
     * Returns the version of this DocumentType.
     * @return Value of property version.
     */
    public int getJpaVersion()
    {
        return pcGetjpaVersion(this);
    }



    // copy interface methods
    /**
     * {@inheritDoc}
     */
    @Override
    public Object copy()
    {
        // Starts from a fresh instance, so jpaId and jpaVersion of the copy stay at their
        // defaults; copyInto copies neither of them.
        Object theCopy = new DocumentType();
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    public void copyInto(Object destination)
    {
        // A null destination is ignored; any non-DocumentType destination fails with
        // ClassCastException on the cast below.
        if(destination == null)
            return;
        DocumentType theCopy = (DocumentType) destination;
        // Writes use the pcSet accessors, so if the destination is managed its StateManager sees
        // each change.
        pcSetname(theCopy, pcGetname(this));
        pcSetaltName(theCopy, pcGetaltName(this));
        pcSetdescription(theCopy, pcGetdescription(this));
        pcSetviewAsFormattedByDefault(theCopy, pcGetviewAsFormattedByDefault(this));
        // Gives the copy its own HashMap, presized to the source's entry count, so later puts on
        // either map do not affect the other; keys and values are the same String objects.
        pcSetviewStylesheets(theCopy, new HashMap<String, String>(pcGetviewStylesheets(this).size()));
        for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) pcGetviewStylesheets(this).entrySet()) {
            // Reads the map back from the copy through its accessor, which is the map installed
            // one line above.
            pcGetviewStylesheets(theCopy).put(entry.getKey(), entry.getValue());
        }
    }


    /**
     * @return the viewStylesheets
     */
    public Map<String, String> getViewStylesheets()
    {
        // Returns the live map, not a copy, so changes to it alter this entity's stylesheets.
        return pcGetviewStylesheets(this);
    }

    /**
     * @param viewStylesheets the viewStylesheets to set
     */
    public void setViewStylesheets(Map<String, String> viewStylesheets)
    {
        // Replaces the map reference itself; with a StateManager attached, the change is routed
        // through it.
        pcSetviewStylesheets(this, viewStylesheets);
    }

    /**
     * @return the description
     */
    public String getDescription()
    {
        return pcGetdescription(this);
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description)
    {
        pcSetdescription(this, description);
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return pcGetname(this);
    }

    /**
     * @param name the name to set
     */
    public void setName(String name)
    {
        pcSetname(this, name);
    }

    /**
     * Returns the altName of this DocumentType.
     * @return Value of property altName.
     */
    public String getAltName()
    {
        return pcGetaltName(this);
    }

    /**
     * Sets the altName.
     * @param altName
     *            The altName to set.
     */
    public void setAltName(String altName)
    {
        pcSetaltName(this, altName);
    }

    /**
     * @return the viewAsFormattedByDefault
     */
    public boolean isViewAsFormattedByDefault()
    {
        return pcGetviewAsFormattedByDefault(this);
    }

    /**
     * @param viewAsFormattedByDefault the viewAsFormattedByDefault to set
     */
    public void setViewAsFormattedByDefault(boolean viewAsFormattedByDefault)
    {
        pcSetviewAsFormattedByDefault(this, viewAsFormattedByDefault);
    }

    /**
     * Returns the altName if it is not null, not empty, and not blank;
     * otherwise the name.
     *
     * @return altName or name
     */
    public String getNameForTE()
    {
        // Example: altName "  " and name "Invoice" give "Invoice" because a blank altName is
        // skipped; altName "Inv" gives "Inv".
        return !StringUtil.isNullEmptyOrBlank(pcGetaltName(this)) ? pcGetaltName(this) : pcGetname(this);
    }

    /**
     * Gets the ID of the DocumentType.
     * @return
     *              The ID of the DocumentType object.
     */
    public String getId()
    {
        // Returns the object id's string form, or null when DataStoreIdentity yields no identity
        // for this instance.
        DataStoreIdentity id = DataStoreIdentity.getDataStoreIdentity(this);
        return id!=null ? id.getObjectId().toString() : null;
    }


    /**
     * Gets the collection of DocumentType objects.
     * @return
     *              The collection of existing DocumentType objects.
     */
    public static Collection getDocumentTypes()
    {
        // Every document type is returned, sorted by name ascending; the raw Collection holds
        // DocumentType elements.
        EntityManager dsm = PersistenceUtil.currentEntityManager();
        LegacyQuery<DocumentType> q = PersistenceUtil.createLegacyQuery(dsm, DocumentType.class);
        q.appendAscendingOrder("name");
        return q.execute();
    }



    /**
     * Gets a Collection of all document types with the name
     * <code>docTypeName</code>.
     *
     * @param docTypeName
     *            The specified string.
     * @return a Collection of all document types with the name
     *         <code>docTypeName</code>.
     */
    public static Collection<DocumentType> getDocumentTypes(String docTypeName)
    {
        // Null, empty or whitespace-only names return an immutable empty list without touching the
        // database.
        if ( StringUtil.isNullEmptyOrBlank(docTypeName) )
        {
            return Collections.emptyList();
        }

        EntityManager dsm = PersistenceUtil.currentEntityManager();
        // Runs the named query DocumentTypeByName, binding the caller's string to its "name"
        // parameter, so several rows may match.
        TypedQuery<DocumentType> query = dsm.createNamedQuery("DocumentTypeByName", DocumentType.class);
        query.setParameter("name", docTypeName);
        // COMMIT flush mode means the provider need not flush pending changes before this query,
        // so unflushed edits in the current persistence context may not be reflected in the
        // results.
        query.setFlushMode(FlushModeType.COMMIT);
        return query.getResultList();
    }



    /**
     * Gets the object with the specified id.
     * @param id
     *              The id of the object to be retrieved.
     * @return
     *              The DocumentType object with the specified id or null if an
     *              object with the specified id cannot be found.
     */
    public static DocumentType getDocumentTypeById(String id)
    {
        try
        {
            // Blank ids return null before parsing, so no lookup is attempted.
            if ( StringUtil.isNullEmptyOrBlank(id) )
                return null;
            // Long.valueOf accepts only an optional sign and digits: "42" finds OID 42, while "
            // 42" or "abc" throws NumberFormatException and the method returns null.
            Long oid = Long.valueOf(id);
            // Standard JPA find returns null when no row has this key, so a missing id and a
            // malformed id look the same to callers.
            return PersistenceUtil.currentEntityManager().find(DocumentType.class, oid);
        }
        catch ( NumberFormatException e )
        {
            // ignore
            return null;
        }
    }



    /**
     * Deletes the object with the specified id
     * @param id
     *              The id of the object to be deleted.
     */
    public static void deleteDocumentTypeById(String id)
    {
        // Unknown or malformed ids resolve to null, so the method then does nothing.
        DocumentType documentType = getDocumentTypeById(id);
        if(documentType != null)
        {
            EntityManager dsm = PersistenceUtil.currentEntityManager();
            //  Begin the transaction
            EntityTransaction trans = dsm.getTransaction();
            // The removal runs in its own transaction on the current EntityManager; the row is
            // deleted when commit succeeds.
            trans.begin();
            dsm.remove(documentType);
            trans.commit();
        }
    }


    /**
     * Helper method to retrieve all available stylesheets for a given document
     * type.
     *
     * @param docTypeName
     *            The document type name
     * @param mimeType
     *            The mime type of the document
     * @return Collection with all matching stylesheets
     */
    public static Collection getStylesheets(String docTypeName, String mimeType)
    {
        Collection<String> stylesheets = new ArrayList<String>();
        // One result is collected per matching document type, so duplicate names can yield several
        // stylesheets, including repeats.
        for ( Object obj : getDocumentTypes(docTypeName) )
        {
            DocumentType docType = (DocumentType) obj;
            Map<String, String> styles = docType.getViewStylesheets();
            if ( styles != null )
            {
                // Example: with styles {"text/xml"="a.xsl", "default"="d.xsl"}, mimeType
                // "text/xml" gives a.xsl and "text/html" falls back to d.xsl; with no "default"
                // entry either, that type adds nothing.
                String stylesheetName = styles.get(mimeType);

                // fall back to the default stylesheet
                if ( StringUtil.isNullEmptyOrBlank(stylesheetName) )
                {
                    stylesheetName = styles.get("default");
                }

                // Blank stylesheet names never enter the result, so an empty collection means no
                // match.
                if ( !StringUtil.isNullEmptyOrBlank(stylesheetName) )
                {
                    stylesheets.add(stylesheetName);
                }
            }
        }

        return stylesheets;
    }



    /**
     * Helper method to retrieve the first document type that contains a
     * stylesheet for the given document type name and mime type combination.
     *
     * @param docTypeName
     *            The document type name
     * @param mimeType
     *            The mime type
     * @return a DocumentType that meets the search criteria or null if there is
     *         no entry for the given combination.
     */
    public static DocumentType getFirstDocumentTypeWithStylesheet(String docTypeName, String mimeType)
    {
        // Same lookup and fallback as getStylesheets, but it stops at the first match, so the
        // order of the query results decides which type wins.
        for (Object obj : getDocumentTypes(docTypeName))
        {
            DocumentType documentType = (DocumentType) obj;
            Map<String, String> styles = documentType.getViewStylesheets();
            if ( styles != null )
            {
                String stylesheetName = styles.get(mimeType);

                // fall back to the default stylesheet
                if ( StringUtil.isNullEmptyOrBlank(stylesheetName) )
                {
                    stylesheetName = styles.get("default");
                }

                if ( !StringUtil.isNullEmptyOrBlank(stylesheetName) )
                {
                    return documentType;
                }
            }
        }

        return null;
    }

    // Reports to OpenJPA which version of the PersistenceCapable contract this class implements.
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // Resolves a class by name, turning the checked ClassNotFoundException into a
    // NoClassDefFoundError so static initializers can call it.
    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Resets every managed field to its Java default, including setting the stylesheet map to null
    // rather than empty.
    protected void pcClearFields() {
        this.altName = null;
        this.description = null;
        this.jpaId = 0L;
        this.jpaVersion = 0;
        this.name = null;
        this.viewAsFormattedByDefault = false;
        this.viewStylesheets = null;
    }

    // Builds a managed instance for OpenJPA: optionally cleared, bound to the given StateManager,
    // with jpaId taken from the object id, which must be a LongId.
    public PersistenceCapable pcNewInstance(StateManager stateManager,
            Object objectId, boolean clearFields) {
        DocumentType instance = new DocumentType();
        if (clearFields) {
            instance.pcClearFields();
        }

        instance.pcStateManager = stateManager;
        instance.pcCopyKeyFieldsFromObjectId(objectId);
        return instance;
    }

    // Same as the overload above but without an object id, so jpaId keeps whatever the constructor
    // or clearing left.
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
        DocumentType instance = new DocumentType();
        if (clearFields) {
            instance.pcClearFields();
        }

        instance.pcStateManager = stateManager;
        return instance;
    }

    // Must equal the length of pcFieldNames.
    protected static int pcGetManagedFieldCount() {
        return 7;
    }

    // Called by the StateManager to push a value into one field. The absolute index is shifted by
    // pcInheritedFieldCount, which is never assigned and so is 0 here. A negative or out-of-range
    // index throws IllegalArgumentException.
    public void pcReplaceField(int fieldIndex) {
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) {
            throw new IllegalArgumentException();
        } else {
            switch (relativeIndex) {
            case 0:
                this.altName = this.pcStateManager.replaceStringField(
                        this, fieldIndex);
                return;
            case 1:
                this.description = this.pcStateManager
                        .replaceStringField(this, fieldIndex);
                return;
            case 2:
                this.jpaId = this.pcStateManager.replaceLongField(
                        this, fieldIndex);
                return;
            case 3:
                this.jpaVersion = this.pcStateManager.replaceIntField(
                        this, fieldIndex);
                // Records that the version came from the store, which pcIsDetached later relies
                // on.
                this.pcVersionInit = true;
                return;
            case 4:
                this.name = this.pcStateManager.replaceStringField(
                        this, fieldIndex);
                return;
            case 5:
                this.viewAsFormattedByDefault = this.pcStateManager
                        .replaceBooleanField(this, fieldIndex);
                return;
            case 6:
                this.viewStylesheets = (Map) this.pcStateManager
                        .replaceObjectField(this, fieldIndex);
                return;
            default:
                throw new IllegalArgumentException();
            }
        }
    }

    // Replaces the fields in array order; the first bad index throws and leaves the remaining ones
    // unchanged.
    public void pcReplaceFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; ++i) {
            this.pcReplaceField(fieldIndices[i]);
        }

    }

    // Mirror of pcReplaceField: hands the StateManager the current raw value of one field, with
    // the same index rules.
    public void pcProvideField(int fieldIndex) {
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) {
            throw new IllegalArgumentException();
        } else {
            switch (relativeIndex) {
            case 0:
                this.pcStateManager.providedStringField(
                        this, fieldIndex, this.altName);
                return;
            case 1:
                this.pcStateManager.providedStringField(
                        this, fieldIndex, this.description);
                return;
            case 2:
                this.pcStateManager.providedLongField(
                        this, fieldIndex, this.jpaId);
                return;
            case 3:
                this.pcStateManager.providedIntField(
                        this, fieldIndex, this.jpaVersion);
                return;
            case 4:
                this.pcStateManager.providedStringField(
                        this, fieldIndex, this.name);
                return;
            case 5:
                this.pcStateManager.providedBooleanField(
                        this, fieldIndex,
                        this.viewAsFormattedByDefault);
                return;
            case 6:
                this.pcStateManager.providedObjectField(
                        this, fieldIndex,
                        this.viewStylesheets);
                return;
            default:
                throw new IllegalArgumentException();
            }
        }
    }

    public void pcProvideFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; ++i) {
            this.pcProvideField(fieldIndices[i]);
        }

    }

    // Copies a raw field value with no StateManager notification; the map is shared by reference,
    // not duplicated.
    protected void pcCopyField(DocumentType source, int fieldIndex) {
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) {
            throw new IllegalArgumentException();
        } else {
            switch (relativeIndex) {
            case 0:
                this.altName = source.altName;
                return;
            case 1:
                this.description = source.description;
                return;
            case 2:
                this.jpaId = source.jpaId;
                return;
            case 3:
                this.jpaVersion = source.jpaVersion;
                return;
            case 4:
                this.name = source.name;
                return;
            case 5:
                this.viewAsFormattedByDefault = source.viewAsFormattedByDefault;
                return;
            case 6:
                this.viewStylesheets = source.viewStylesheets;
                return;
            default:
                throw new IllegalArgumentException();
            }
        }
    }

    public void pcCopyFields(Object sourceObject, int[] fieldIndices) {
        DocumentType source = (DocumentType) sourceObject;
        // Both objects must share the same StateManager, and it must not be null; when both are
        // null, the first check passes and IllegalStateException is thrown.
        if (source.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        } else if (this.pcStateManager == null) {
            throw new IllegalStateException();
        } else {
            for (int i = 0; i < fieldIndices.length; ++i) {
                this.pcCopyField(source, fieldIndices[i]);
            }

        }
    }

    // Each pc status query returns a neutral answer (null or false) when no StateManager is
    // attached.
    public Object pcGetGenericContext() {
        return this.pcStateManager == null ? null : this.pcStateManager
                .getGenericContext();
    }

    @Override
    public Object pcFetchObjectId() {
        return this.pcStateManager == null ? null : this.pcStateManager
                .fetchObjectId();
    }

    @Override
    public boolean pcIsDeleted() {
        return this.pcStateManager == null ? false : this.pcStateManager
                .isDeleted();
    }

    // RedefinitionHelper.dirtyCheck runs before isDirty is read so the manager's dirty state is up
    // to date when it is reported.
    public boolean pcIsDirty() {
        if (this.pcStateManager == null) {
            return false;
        } else {
            StateManager stateManager = this.pcStateManager;
            RedefinitionHelper.dirtyCheck(stateManager);
            return stateManager.isDirty();
        }
    }

    public boolean pcIsNew() {
        return this.pcStateManager == null ? false : this.pcStateManager
                .isNew();
    }

    public boolean pcIsPersistent() {
        return this.pcStateManager == null ? false : this.pcStateManager
                .isPersistent();
    }

    public boolean pcIsTransactional() {
        return this.pcStateManager == null ? false : this.pcStateManager
                .isTransactional();
    }

    public boolean pcSerializing() {
        return this.pcStateManager == null ? false : this.pcStateManager
                .serializing();
    }

    // Marks a field dirty by name; without a StateManager the call does nothing.
    public void pcDirty(String fieldName) {
        if (this.pcStateManager == null) {
            return;
        }

        this.pcStateManager.dirty(fieldName);
    }

    @Override
    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }

    // Unmanaged instances report their own jpaVersion field boxed as an Integer; managed ones ask
    // the StateManager.
    public Object pcGetVersion() {
        return this.pcStateManager == null ? new Integer(this.jpaVersion)
                : this.pcStateManager.getVersion();
    }

    // Synchronized so two threads cannot swap managers at once. An existing manager decides what
    // the replacement is through replaceStateManager; only an unmanaged instance takes the
    // argument directly.
    public synchronized void pcReplaceStateManager(StateManager stateManager)
            throws SecurityException {
        if (this.pcStateManager != null) {
            this.pcStateManager = this.pcStateManager
                    .replaceStateManager(stateManager);
        } else {
            this.pcStateManager = stateManager;
        }

    }

    // Both ToObjectId variants throw InternalException for every input.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object objectId) {
        throw new InternalException();
    }

    // Hands the LongId's value to the consumer at jpaId's index (2 plus the inherited count); a
    // non-LongId argument throws ClassCastException.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId) {
        LongId id = (LongId) objectId;
        consumer.storeLongField(2 + pcInheritedFieldCount, id.getId());
    }

    // Writes the id straight into the field without notifying any StateManager.
    public void pcCopyKeyFieldsFromObjectId(Object objectId) {
        LongId id = (LongId) objectId;
        this.jpaId = id.getId();
    }

    // Builds a LongId for this class from a String key; any other key type fails the cast.
    public Object pcNewObjectIdInstance(Object key) {
        return new LongId(
                class$("com.elronor.common.collaboration.DocumentType"),
                (String) key);
    }

    // Wraps the current raw jpaId, so an unsaved instance yields an id of 0.
    public Object pcNewObjectIdInstance() {
        return new LongId(
                class$("com.elronor.common.collaboration.DocumentType"),
                this.jpaId);
    }

    // Each pcGet accessor reads the raw field directly when unmanaged; otherwise it first calls
    // accessingField with the field's index, which lets the StateManager load the value, for
    // instance the lazy stylesheet map.
    private static final String pcGetaltName(DocumentType type) {
        if (type.pcStateManager == null) {
            return type.altName;
        } else {
            int index = pcInheritedFieldCount + 0;
            type.pcStateManager.accessingField(index);
            return type.altName;
        }
    }

    // Each pcSet accessor assigns directly when unmanaged; otherwise it passes the old and new
    // values to the StateManager and does not assign the field itself here.
    private static final void pcSetaltName(DocumentType type, String altName) {
        if (type.pcStateManager == null) {
            type.altName = altName;
        } else {
            type.pcStateManager.settingStringField(
                    type, pcInheritedFieldCount + 0,
                    type.altName, altName, 0);
        }
    }

    private static final String pcGetdescription(DocumentType type) {
        if (type.pcStateManager == null) {
            return type.description;
        } else {
            int index = pcInheritedFieldCount + 1;
            type.pcStateManager.accessingField(index);
            return type.description;
        }
    }

    private static final void pcSetdescription(DocumentType type,
            String description) {
        if (type.pcStateManager == null) {
            type.description = description;
        } else {
            type.pcStateManager.settingStringField(
                    type, pcInheritedFieldCount + 1,
                    type.description, description, 0);
        }
    }

    private static final long pcGetjpaId(DocumentType type) {
        if (type.pcStateManager == null) {
            return type.jpaId;
        } else {
            int index = pcInheritedFieldCount + 2;
            type.pcStateManager.accessingField(index);
            return type.jpaId;
        }
    }

    private static final void pcSetjpaId(DocumentType type, long jpaId) {
        if (type.pcStateManager == null) {
            type.jpaId = jpaId;
        } else {
            type.pcStateManager.settingLongField(
                    type, pcInheritedFieldCount + 2,
                    type.jpaId, jpaId, 0);
        }
    }

    private static final int pcGetjpaVersion(DocumentType type) {
        if (type.pcStateManager == null) {
            return type.jpaVersion;
        } else {
            int index = pcInheritedFieldCount + 3;
            type.pcStateManager.accessingField(index);
            return type.jpaVersion;
        }
    }

    private static final void pcSetjpaVersion(DocumentType type, int jpaVersion) {
        if (type.pcStateManager == null) {
            type.jpaVersion = jpaVersion;
            // Like pcReplaceField's version case, it also sets pcVersionInit, so an unmanaged
            // instance whose version was set counts as detached.
            type.pcVersionInit = true;
        } else {
            type.pcStateManager.settingIntField(type,
                    pcInheritedFieldCount + 3, type.jpaVersion, jpaVersion, 0);
        }
    }

    private static final String pcGetname(DocumentType type) {
        if (type.pcStateManager == null) {
            return type.name;
        } else {
            int index = pcInheritedFieldCount + 4;
            type.pcStateManager.accessingField(index);
            return type.name;
        }
    }

    private static final void pcSetname(DocumentType type, String name) {
        if (type.pcStateManager == null) {
            type.name = name;
        } else {
            type.pcStateManager.settingStringField(
                    type, pcInheritedFieldCount + 4,
                    type.name, name, 0);
        }
    }

    private static final boolean pcGetviewAsFormattedByDefault(
            DocumentType type) {
        if (type.pcStateManager == null) {
            return type.viewAsFormattedByDefault;
        } else {
            int index = pcInheritedFieldCount + 5;
            type.pcStateManager.accessingField(index);
            return type.viewAsFormattedByDefault;
        }
    }

    private static final void pcSetviewAsFormattedByDefault(
            DocumentType type, boolean viewAsFormattedByDefault) {
        if (type.pcStateManager == null) {
            type.viewAsFormattedByDefault = viewAsFormattedByDefault;
        } else {
            type.pcStateManager
                    .settingBooleanField(type,
                            pcInheritedFieldCount + 5,
                            type.viewAsFormattedByDefault, viewAsFormattedByDefault, 0);
        }
    }

    // The raw Map type is why callers such as copyInto cast the entry set.
    private static final Map pcGetviewStylesheets(DocumentType type) {
        if (type.pcStateManager == null) {
            return type.viewStylesheets;
        } else {
            int index = pcInheritedFieldCount + 6;
            type.pcStateManager.accessingField(index);
            return type.viewStylesheets;
        }
    }

    private static final void pcSetviewStylesheets(DocumentType type,
            Map viewStylesheets) {
        if (type.pcStateManager == null) {
            type.viewStylesheets = viewStylesheets;
        } else {
            type.pcStateManager.settingObjectField(
                    type, pcInheritedFieldCount + 6,
                    type.viewStylesheets, viewStylesheets, 0);
        }
    }

    // With a StateManager, the answer is just its isDetached flag. Without one, it answers TRUE
    // when detached state exists and is not the DESERIALIZED marker, or the version is nonzero, or
    // a version was ever set. Otherwise it returns null, meaning none of these checks decide.
    public Boolean pcIsDetached() {
        if (this.pcStateManager != null) {
            if (this.pcStateManager.isDetached()) {
                return Boolean.TRUE;
            }

            return Boolean.FALSE;
        } else if (this.pcGetDetachedState() != null
                && this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            return Boolean.TRUE;
        } else if (this.jpaVersion != 0) {
            return Boolean.TRUE;
        } else if (this.pcVersionInit) {
            return Boolean.TRUE;
        } else {
            return null;
        }
    }

    public Object pcGetDetachedState() {
        return this.pcDetachedState;
    }

    public void pcSetDetachedState(Object detachedState) {
        this.pcDetachedState = detachedState;
    }

    static {
        // Runs when the class is initialized and after the static arrays above, since static
        // initializers run in source order, so PCRegistry receives filled arrays along with a
        // prototype instance.
        PCRegistry.register(
                class$("com.elronor.common.collaboration.DocumentType"),
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
                "DocumentType", new DocumentType());
    }
}
