/*
 * Maps a category tree to the Categories table through JPA, with each node holding a parent
 * reference and a list of children. Public getters and setters go through private static pc*
 * accessors, which touch fields directly when no StateManager is attached and otherwise tell the
 * StateManager about each read or write first. Static finders look one category up by id or by
 * name through a LegacyQuery on the current entity manager. flatten walks the tree depth-first
 * into colon-joined path strings. readExternal must read the fields in the same fixed order that
 * writeExternal writes them.
 */
package com.elronor.collaboration;

import com.dalrolia.util.StringUtil;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.GUIDGenerator;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;

/**
 * A persistent category.
 * <p>
 * Categories can contain other categories and appear under a parent,
 * forming a hierarchy. A browser can walk the tree by calling
 * {@link #getChildren()} recursively.
 *
 * @see CategoryId
 */
@javax.persistence.Entity
@javax.persistence.Table(name="Categories")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
    justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class Category extends AbstractPersistableObject implements PersistenceCapable, Externalizable
{
    /** JPA Internal ID. */
    @javax.persistence.Id
    @javax.persistence.Column(name="OID")
    @javax.persistence.GeneratedValue
    private long jpaId;

    // Optimistic-lock version column. pcGetVersion also returns it when no StateManager is
    // attached, and pcIsDetached treats a nonzero value as a sign that the object is detached.
    @javax.persistence.Version
    @javax.persistence.Column(name="JdoVersion")
    private int jpaVersion;

    /** Category ID */
    @javax.persistence.Column(name="ID")
    private String id;

    /** Category Name */
    @javax.persistence.Column(name="Name")
    private String name;

    /** Parent (if any) of this category */
    @javax.persistence.ManyToOne(cascade=javax.persistence.CascadeType.PERSIST,
                                 fetch=javax.persistence.FetchType.LAZY)
    @javax.persistence.JoinColumn(name="ParentCategoryOID")
    private Category parent;

    /** Readonly flag */
    @javax.persistence.Column(name="Readonly")
    private boolean isReadonly;

    /** Sterile flag */
    @javax.persistence.Column(name="Sterile")
    private boolean isSterile;

    /**
     * Sub-categories.
     * Descendants are removed recursively by {@link #remove()}.
     */
    @javax.persistence.OneToMany(cascade=javax.persistence.CascadeType.PERSIST,
                                 fetch=javax.persistence.FetchType.LAZY,
                                 mappedBy="parent")
    private ArrayList<Category> children = new ArrayList<Category>();

    /** Attribute names used in queries. */
    private static final String ID_ATTR = "id";
    // These strings equal the field names id and name, and the getInstance overloads pass them to
    // LegacyQuery.appendEQ as the attribute to match.
    private static final String NAME_ATTR = "name";

    // Class caches filled lazily by the "x != null ? x : (x = loadClass(...))" expressions, so
    // each class is looked up at most once per field.
    static Class arrayListClass;
    static Class stringClass;
    static Class categoryClass;
    // Never assigned in this class, so it keeps its default of 0, and every absolute field index
    // equals the local index used in the switches below.
    private static int pcInheritedFieldCount;
    // Field names in alphabetical order. The position of a name is the field index used by every
    // switch and every pc accessor, so reordering this array would silently map indices to the
    // wrong fields.
    private static String[] pcFieldNames = new String[] { "children", "id", "isReadonly", "isSterile", "jpaId", "jpaVersion", "name", "parent" };
    // Field types in the same order as pcFieldNames; entry i must describe the field whose name is
    // at position i.
    private static Class[] pcFieldTypes = new Class[] { arrayListClass != null ? arrayListClass : (arrayListClass = loadClass("java.util.ArrayList")), stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), Boolean.TYPE, Boolean.TYPE, Long.TYPE, Integer.TYPE, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), categoryClass != null ? categoryClass : (categoryClass = loadClass("com.elronor.collaboration.Category")) };
    // One flag byte per managed field, in the same order as pcFieldNames, handed unchanged to
    // PCRegistry.
    private static byte[] pcFieldFlags = new byte[] { (byte)21, (byte)26, (byte)26, (byte)26, (byte)26, (byte)21, (byte)26, (byte)21 };
    // Passed to PCRegistry as the persistent superclass, so no inherited persistent fields are
    // registered.
    private static Class pcPCSuperclass = null;
    static  { PCRegistry.register(categoryClass != null ? categoryClass : (categoryClass = loadClass("com.elronor.collaboration.Category")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
        "Category", new Category()); }
    // Set when the version is assigned by pcReplaceField case 5, so pcIsDetached can report TRUE
    // even when the version value is still 0.
    protected transient boolean pcVersionInit;
    // Null while the object is unmanaged. In that state the accessors read and write fields
    // directly and most pc* queries return neutral defaults.
    protected transient StateManager pcStateManager;

    /**
     * Default constructor for persistence.
     */
    public Category() { }

    /**
     * Constructs a new category object with no id or parent.
     *
     * @param categoryName the name of the category
     */
    public Category(final String categoryName)
    {
        // The id stays null until preStore gives it a GUID on the first write, and children starts
        // as the empty list from its initializer.
        super();
        name = categoryName;
    }

    /**
     * Constructs a new category object with no parent.
     *
     * @param categoryId the id of the category
     * @param categoryName the name of the category
     * @param isReadonly if true the category should be read-only
     */
    public Category(final String categoryId,
                    final String categoryName,
                    final boolean isReadonly)
    {
        // The parent stays null and isSterile false. Use setParent afterwards to link this
        // category into a tree.
        super();
        this.id = categoryId;
        this.name = categoryName;
        this.isReadonly = isReadonly;
    }

    /**
     * Get JPA internal ID.
     * @return ID
     */
    public long getJpaId()
    {
        // Reads through pcGetjpaId, so a StateManager is told about the access before the value is
        // returned.
        return pcGetjpaId(this);
    }

    /**
     * Get the JPA recorded version.
     * @return Version
     */
    public int getJpaVersion()
    {
        return pcGetjpaVersion(this);
    }

    /**
     * Returns an instance of this category from the database matching the
     * specified category id.
     *
     * @param categoryId the id of the category to find
     * @return the category object matching the specified id
     */
    public static Category getInstance(final CategoryId categoryId)
    {
        // Matches the id column against categoryId.toString() and casts the single result from
        // findOnly. A null categoryId throws NullPointerException before any query is built.
        final LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),
                                                                    Category.class);
        query.appendEQ(ID_ATTR, categoryId.toString());
        return (Category)query.findOnly();
    }

    /**
     * Returns an instance of this category from the database matching the
     * specified category name.
     *
     * @param categoryName the name of the category to find
     * @return the category object matching the specified name
     */
    public static Category getInstance(final String categoryName)
    {
        // Rejects any name that StringUtil.isNullEmptyOrBlank flags, so no query runs for it. The
        // exception message says null even when the name was only empty or blank.
        if (StringUtil.isNullEmptyOrBlank(categoryName))
        {
            throw new IllegalArgumentException("categoryName is null");
        }

        final LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),
                                                                    Category.class);
        query.appendEQ(NAME_ATTR, categoryName);
        return (Category)query.findOnly();
    }

    /**
     * Returns the category's id.
     *
     * @return category's id.
     */
    public CategoryId getId()
    {
        // Wraps the raw string in a new CategoryId on every call. Before preStore has run, the
        // wrapped id is null.
        return new CategoryId(pcGetid(this));
    }

    /**
     * Returns the category's name.
     *
     * @return the category's name
     */
    public String getName()
    {
        return pcGetname(this);
    }

    /**
     * Sets the category's name.
     *
     * @param name the new name for the category
     */
    public void setName(final String name)
    {
        // Goes through pcSetname so a StateManager, when attached, sees both the old and the new
        // value.
        pcSetname(this, name);
    }

    /**
     * Returns the parent of this category or <code>null</code>
     * if the category has no parent.
     *
     * @return the parent category or <code>null</code>
     */
    public Category getParent()
    {
        return pcGetparent(this);
    }

    /**
     * Sets the parent of this category. If this category
     * already has a parent it is removed and replaced with the
     * supplied category.
     *
     * @param parent the parent category
     */
    public void setParent(final Category parent)
    {
        // Keeps both sides of the link consistent: the old parent drops this category from its
        // children, the new parent gains it, and then the field is set. Example: with A under P1,
        // setParent(P2) removes A from P1's list, appends it to P2's list and sets A.parent to P2.
        // Passing null only detaches A. Passing the current parent moves A to the end of that
        // parent's list.
        if (pcGetparent(this) != null)
        {
            pcGetparent(this).removeChild(this);
        }
        if (parent != null)
        {
            parent.addChild(this);
        }
        pcSetparent(this, parent);
    }

    /**
     * Removes this category and, recursively, its children from the
     * database.
     */
    public void remove()
    {
        /* Remove children recursively */

        for (final Category child : (ArrayList<Category>) pcGetchildren(this))
        {
            // Children are removed depth-first, so every descendant is handled before this
            // category itself.
            child.remove();
        }

        // Runs only after the loop has finished, so this category is removed after all of its
        // descendants.
        super.remove();
    }

    /**
     * Return all of the Categories that have been added to this one using
     * {@link #addChild(Category)}.
     *
     * @return list of sub-categories
     */
    public Collection<Category> getChildren()
    {
        // Returns a read-only view backed by the live list, so later addChild and removeChild
        // calls show through it. Callers cannot modify the list through the view.
        return Collections.unmodifiableCollection(pcGetchildren(this));
    }

    /**
     * Add a sub Category to this one.
     *
     * @param category the category to add
     * @return True indicates the the child was added, False if it wasn't.
     */
    public boolean addChild(final Category category)
    {
        boolean added = false;
        if (category != null)
        {
            // Changes only this list and leaves the child's parent field alone; setParent is the
            // path that updates both sides. ArrayList.add returns true, so any non-null category
            // yields true, and a category that is already present is listed twice.
            added = pcGetchildren(this).add(category);
        }

        return added;
    }

    /**
     * Remove the specified child category.
     *
     * @param category the child we want removed from this collection.
     * @return True indicates the the child was removed, False if it wasn't.
     */
    public boolean removeChild(final Category category)
    {
        boolean removed = false;
        if (category != null)
        {
            // ArrayList.remove(Object) drops only the first element that is equal to the argument
            // and reports whether it found one.
            removed = pcGetchildren(this).remove(category);
        }

        return removed;
    }

    /**
     * Remove the child identified by the specified id.
     *
     * @param category A CategoryId id representing the child we want
     *        removed from this collection.
     *
     * @return Category that was removed, this value should be accepted
     *         as a convenience to the caller, not a requirement for it
     *         to wor correctly, null means nothing was done...
     */
    public Category removeChild(final CategoryId category)
    {
        Category cat = null;
        if (category != null)
        {
            // Scans the whole list and uses the iterator's remove so the list can shrink during
            // the loop. Every child whose CategoryId equals the argument is removed, and the last
            // one removed is returned.
            for (final Iterator<Category> it = pcGetchildren(this).iterator(); it.hasNext();)
            {
                final Category tmpCat = it.next();
                if (category.equals(tmpCat.getId()))
                {
                    it.remove();
                    cat = tmpCat;
                }
            }
        }

        return cat;
    }

    /**
     * Returns a String representation of the category.
     *
     * @return a String representation of this category
     */
    public String toString()
    {
        // Uses the raw id string, so a category that has not been stored yet prints as "id=null".
        return "id=" + pcGetid(this) + ", name=" + pcGetname(this);
    }


    /**
     * Called immediately before the data is written to the data store.
     */
    protected void preStore()
    {
        // Assigns a GUID only while the id is null, so an id that is already set survives every
        // later store.
        if (pcGetid(this) == null)
        {
            pcSetid(this, GUIDGenerator.getInstance().getGUID());
        }
    }

    /**
     * List will contain a FlatCategory representation of
     * the entire category structure starting with this one (at the root.)
     *
     * @return list containing FlatCategory
     */
    public Collection<FlatCategory> flatten()
    {
        // Starts the recursion at this category with a fresh list, which is also how the private
        // overload learns it is at the starting point: the list is still empty.
        final Collection<FlatCategory> theList = new ArrayList<FlatCategory>();
        flatten(theList, this);
        return theList;
    }

    /**
     * Recursive FLatten of the Category tree.
     *
     * @param theList list to collect FlatCategory items.
     * @param theCategory category to add to the list.
     */
    private void flatten(
            final Collection<FlatCategory> theList,
            final Category theCategory)
    {
        // Guards the recursion so a null category adds nothing.
        if (theCategory == null)
        {
            return;
        }

        // Add the parent to the list, then any children...
        final StringBuilder buf = new StringBuilder();

        // If this is root do not add to results...
        if (theList.size() > 0
                || !CategoryHelper.isCollaborationCategoryRoot(theCategory))
        {
            // Reached unless the list is still empty and CategoryHelper reports the category as
            // the collaboration root. So the root is skipped only when flatten starts at it, and
            // its children are still visited.
            buf.append(theCategory.getName());
            for (Category tmp = theCategory.getParent();
                 tmp != null;
                 tmp = tmp.getParent())
            {
                // Each step up the tree prepends "name:". Example: for Specs under Docs under Top,
                // the buffer grows from "Specs" to "Docs:Specs" to "Top:Docs:Specs". The path
                // always runs to the topmost ancestor, even a skipped root, and even when flatten
                // started lower down.
                buf.insert(0, ":");
                buf.insert(0, tmp.getName());
            }

            // Pairs the string form of the id with the full path built above.
            final FlatCategory aCat = new FlatCategory(theCategory.getId()
                                                               .toString(),
                                                       buf.toString());
            theList.add(aCat);
        }

        // Now recurse for any children...
        for (final Category child : CategoryHelper
                .getSortedCategories(theCategory.getChildren()))
        {
            // Recursion visits children in the order given by CategoryHelper.getSortedCategories,
            // so the list is a pre-order walk: each parent comes before its sorted subtree.
            flatten(theList, child);
        }

    }

    /**
     * Holds a flattened category.
     */
    public static class FlatCategory
    {
        /** ID of category. */
        private String id;

        /** Name of category. */
        private String name;

        /**
         * Constructor.
         *
         * @param anId id of category.
         * @param aName name of category.
         */
        public FlatCategory(final String anId, final String aName)
        {
            // Plain value holder with no setters, so its id and path stay as built by flatten.
            this.id = anId;
            this.name = aName;
        }

        /**
         * Get the id of category.
         *
         * @return id.
         */
        public String getId()
        {
            return this.id;
        }

        /**
         * Get the name of category.
         *
         * @return name.
         */
        public String getName()
        {
            return this.name;
        }
    }

    // Answers whether the argument sits anywhere below this category, comparing CategoryIds rather
    // than object references.
    public boolean isAncestorOf(final Category possibleDescendant) {
        if (possibleDescendant == null) return false;
        // A category is never its own ancestor, even when the two objects share an id.
        if (getId().equals(possibleDescendant.getId())) return false;
        // A leaf has no descendants, so a null or empty children list returns false at once.
        if (pcGetchildren(this) == null || pcGetchildren(this).size() == 0) return false;

        boolean isAncestor = false;
        final Iterator it = pcGetchildren(this).iterator();
        // Depth-first search that stops at the first hit. Example: for P→C→G, P.isAncestorOf(G)
        // first checks whether C's id matches G's, then calls C.isAncestorOf(G), which finds G
        // among C's children and returns true.
        while(it.hasNext() && !isAncestor) {
            final Category childCategory = (Category)it.next();
            isAncestor = childCategory.getId().equals(possibleDescendant.getId()) ||
                         childCategory.isAncestorOf(possibleDescendant);
        }

        return isAncestor;
    }

    // Swaps the roles and reuses isAncestorOf; a null argument throws NullPointerException.
    public boolean isDescendantOf(final Category possibleAncestor) {
        return possibleAncestor.isAncestorOf(this);

    }

    public boolean isReadOnly() {
        // Reads through the accessor so a StateManager can load the flag first.
        return pcGetisReadonly(this);
    }

    public boolean isAncestor(final Category foo, final Category foo2) {
        return getParent() != null;
    }

    public void setReadOnly(final boolean isReadOnly) {
        // Goes through pcSetisReadonly so a StateManager sees the change.
        pcSetisReadonly(this, isReadOnly);
    }

    public boolean isSterile()
    {
        // Reads through the accessor like the other getters.
        return pcGetisSterile(this);
    }

    public void setSterile(final boolean sterile)
    {
        // Goes through the accessor so a StateManager sees the change.
        pcSetisSterile(this, sterile);
    }

/*
  Enhanced by OpenJPA.
*/
    public int pcGetEnhancementContractVersion() {
        return 2;
    }
    // Turns ClassNotFoundException into NoClassDefFoundError. Because that is an Error, a failure
    // during static initialization surfaces as a class-loading failure.
    static Class loadClass(String className) {
        try { return Class.forName(className); } 
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage()); }
    }
    // Resets all eight managed fields to Java defaults. children becomes null, not an empty list,
    // so a StateManager must supply the list again before it is used.
    protected void pcClearFields() {
        children = null;
        id = null;
        isReadonly = false;
        isSterile = false;
        jpaId = 0L;
        jpaVersion = 0;
        name = null;
        parent = null;
    }

    // Creates a blank instance bound to sm. It clears the fields if asked, then copies jpaId from
    // oid, which must be a LongId or a ClassCastException is thrown.
    public  PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        Category result = new Category();
        if(clear) result.pcClearFields();
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }
    public  PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        Category result = new Category();
        if(clear) result.pcClearFields();
        result.pcStateManager = sm;
        return result;
    }
    // Equals the length of pcFieldNames; local indices run from 0 to 7.
    protected static int pcGetManagedFieldCount() { return 8; }

    public void pcReplaceField(int fieldIndex) {
        // Converts the absolute index to a local one. Example: fieldIndex 6 gives i = 6 - 0 = 6,
        // so name is loaded from the StateManager.
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0)
            throw new IllegalArgumentException();
        switch (i) {
        case 0:
            this.children = (ArrayList) this.pcStateManager.replaceObjectField(this, fieldIndex);
            return;
        case 1:
            this.id = this.pcStateManager.replaceStringField(this,
                fieldIndex);
            return;
        case 2:
            this.isReadonly = this.pcStateManager.replaceBooleanField(this,
                fieldIndex);
            return;
        case 3:
            this.isSterile = this.pcStateManager.replaceBooleanField(this,
                fieldIndex);
            return;
        case 4:
            this.jpaId = this.pcStateManager.replaceLongField(this, fieldIndex);
            return;
        case 5:
            this.jpaVersion = this.pcStateManager.replaceIntField(this,
                fieldIndex);
            // Records that the version has been set, which pcIsDetached relies on.
            this.pcVersionInit = true;
            return;
        case 6:
            this.name = this.pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 7:
            this.parent = (Category) this.pcStateManager.replaceObjectField(this, fieldIndex);
            return;
        default:
            throw new IllegalArgumentException();
        }
    }
    public void pcReplaceFields(int[] fieldIndices) {
        // Replaces fields in the order the array lists them; any bad index stops the loop with an
        // exception.
        for (int i = 0; i < fieldIndices.length; i++)
            pcReplaceField(fieldIndices[i]);
    }
    public void pcProvideField(int fieldIndex) {
        // Mirror of pcReplaceField: it pushes the current value of one field to the StateManager
        // instead of pulling a new one.
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0)
            throw new IllegalArgumentException();
        switch (i) {
        case 0:
            this.pcStateManager.providedObjectField(this, fieldIndex,
                this.children);
            return;
        case 1:
            this.pcStateManager.providedStringField(this, fieldIndex,
                this.id);
            return;
        case 2:
            this.pcStateManager.providedBooleanField(this, fieldIndex,
                this.isReadonly);
            return;
        case 3:
            this.pcStateManager.providedBooleanField(this, fieldIndex,
                this.isSterile);
            return;
        case 4:
            this.pcStateManager.providedLongField(this, fieldIndex,
                this.jpaId);
            return;
        case 5:
            this.pcStateManager.providedIntField(this, fieldIndex,
                this.jpaVersion);
            return;
        case 6:
            this.pcStateManager.providedStringField(this, fieldIndex,
                this.name);
            return;
        case 7:
            this.pcStateManager.providedObjectField(this, fieldIndex,
                this.parent);
            return;
        default:
            throw new IllegalArgumentException();
        }
    }
    public void pcProvideFields(int[] fieldIndices) {
        // Provides fields in array order, with the same index rules as pcProvideField.
        for (int i = 0; i < fieldIndices.length; i++)
            pcProvideField(fieldIndices[i]);
    }
    protected void pcCopyField(Category objPC, int fieldNumber) {
        // Copies raw values without notifying anyone. For children and parent only the reference
        // is copied, so both objects share the same list or parent afterwards.
        int i = fieldNumber - pcInheritedFieldCount;
        if (i < 0)
            throw new IllegalArgumentException();
        switch (i) {
        case 0:
            this.children = objPC.children;
            return;
        case 1:
            this.id = objPC.id;
            return;
        case 2:
            this.isReadonly = objPC.isReadonly;
            return;
        case 3:
            this.isSterile = objPC.isSterile;
            return;
        case 4:
            this.jpaId = objPC.jpaId;
            return;
        case 5:
            this.jpaVersion = objPC.jpaVersion;
            return;
        case 6:
            this.name = objPC.name;
            return;
        case 7:
            this.parent = objPC.parent;
            return;
        default:
            throw new IllegalArgumentException();
        }
    }
    public void pcCopyFields(Object other, int[] fields) {
        Category objPC = (Category) other;
        // Both objects must share one StateManager, and it must not be null, before any field is
        // copied.
        if (objPC.pcStateManager != this.pcStateManager)
            throw new IllegalArgumentException();
        if (this.pcStateManager == null)
            throw new IllegalStateException();

        for(int i = 0; i < fields.length; ++i) pcCopyField(objPC, fields[i]);
    }
    public Object pcGetGenericContext() {
        // Each query from here on returns null or false when unmanaged and otherwise defers to the
        // StateManager.
        if (this.pcStateManager == null)
            return null;
        return this.pcStateManager.getGenericContext();
    }
    public Object pcFetchObjectId() {
        if (this.pcStateManager == null)
            return null;
        return this.pcStateManager.fetchObjectId();
    }
    public boolean pcIsDeleted() {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isDeleted();
    }
    public boolean pcIsDirty() {
        if(this.pcStateManager == null)
            return false;
        StateManager sm = this.pcStateManager;
        // Lets RedefinitionHelper run its dirty check on the StateManager before isDirty is read.
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }
    public boolean pcIsNew() {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isNew();
    }
    public boolean pcIsPersistent() {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isPersistent();
    }
    public boolean pcIsTransactional() {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isTransactional();
    }
    public boolean pcSerializing() {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.serializing();
    }
    public void pcDirty(String fieldName) {
        // Does nothing when unmanaged, since there is nothing to record the change.
        if (this.pcStateManager == null)
            return;
        this.pcStateManager.dirty(fieldName);
    }
    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }
    public Object pcGetVersion() {
        // Unmanaged objects report their own stored version, boxed; managed ones ask the
        // StateManager.
        if (this.pcStateManager == null) return new Integer(this.jpaVersion);
        else
            return this.pcStateManager.getVersion();
    }
    public synchronized void pcReplaceStateManager(StateManager sm)
        throws SecurityException {
        // An existing StateManager decides its own replacement; synchronized so two threads cannot
        // both install one at the same time.
        if(this.pcStateManager != null) {
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
            return;
        }
        this.pcStateManager = sm;
    }
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid)
    { throw new org.apache.openjpa.util.InternalException(); }
    public void pcCopyKeyFieldsToObjectId(Object oid)
    { throw new org.apache.openjpa.util.InternalException(); }
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fm, Object oid) {
        org.apache.openjpa.util.LongId id = (org.apache.openjpa.util.LongId) oid;
        // Local index 4 is jpaId, the only key field, so the LongId's value goes to the consumer
        // at that slot.
        fm.storeLongField(4 + pcInheritedFieldCount, id.getId());
    }
    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        org.apache.openjpa.util.LongId id = (org.apache.openjpa.util.LongId) oid;
        // Writes the key directly, bypassing the StateManager; pcNewInstance relies on this while
        // the object is still being set up.
        this.jpaId = id.getId();
    }
    public Object pcNewObjectIdInstance(Object oid) {
        // Builds a LongId for Category from the string form of the key in oid.
        return new org.apache.openjpa.util.LongId(categoryClass != null ? categoryClass : (categoryClass = loadClass("com.elronor.collaboration.Category")), (String) oid);
    }
    public Object pcNewObjectIdInstance() {
        return new org.apache.openjpa.util.LongId(categoryClass != null ? categoryClass : (categoryClass = loadClass("com.elronor.collaboration.Category")), this.jpaId);
    }
    // Every pc getter follows this pattern: read directly when unmanaged, otherwise call
    // accessingField first so a lazily fetched field such as children can be loaded before it is
    // returned.
    private static final ArrayList pcGetchildren(Category o) {
        if (o.pcStateManager == null)
            return o.children;
        int i = pcInheritedFieldCount + 0;
        o.pcStateManager.accessingField(i);
        return o.children;
    }
    private static final void pcSetchildren(Category o, ArrayList val) {
        if (o.pcStateManager == null) {
            o.children = val;
            return;
        }
        o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 0, o.children, val, 0);
    }
    private static final String pcGetid(Category o) {
        if (o.pcStateManager == null)
            return o.id;
        int i = pcInheritedFieldCount + 1;
        o.pcStateManager.accessingField(i);
        return o.id;
    }
    private static final void pcSetid(Category o, String val) {
        if (o.pcStateManager == null) {
            o.id = val;
            return;
        }
        // Setters hand the old and the new value to the StateManager instead of writing the field,
        // so it can track the change.
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 1, o.id, val, 0);
    }
    private static final boolean pcGetisReadonly(Category o) {
        if (o.pcStateManager == null)
            return o.isReadonly;
        int i = pcInheritedFieldCount + 2;
        o.pcStateManager.accessingField(i);
        return o.isReadonly;
    }
    private static final void pcSetisReadonly(Category o, boolean val) {
        if (o.pcStateManager == null) {
            o.isReadonly = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 2, o.isReadonly, val, 0);
    }
    private static final boolean pcGetisSterile(Category o) {
        if (o.pcStateManager == null)
            return o.isSterile;
        int i = pcInheritedFieldCount + 3;
        o.pcStateManager.accessingField(i);
        return o.isSterile;
    }
    private static final void pcSetisSterile(Category o, boolean val) {
        if (o.pcStateManager == null) {
            o.isSterile = val;
            return;
        }
        o.pcStateManager.settingBooleanField(o, pcInheritedFieldCount + 3, o.isSterile, val, 0);
    }
    private static final long pcGetjpaId(Category o) {
        if (o.pcStateManager == null)
            return o.jpaId;
        int i = pcInheritedFieldCount + 4;
        o.pcStateManager.accessingField(i);
        return o.jpaId;
    }
    private static final void pcSetjpaId(Category o, long val) {
        if (o.pcStateManager == null) {
            o.jpaId = val;
            return;
        }
        o.pcStateManager.settingLongField(o, pcInheritedFieldCount + 4, o.jpaId, val, 0);
    }
    private static final int pcGetjpaVersion(Category o) {
        if (o.pcStateManager == null)
            return o.jpaVersion;
        int i = pcInheritedFieldCount + 5;
        o.pcStateManager.accessingField(i);
        return o.jpaVersion;
    }
    private static final void pcSetjpaVersion(Category o, int val) {
        if (o.pcStateManager == null) {
            o.jpaVersion = val;
            o.pcVersionInit = true;
            return;
        }
        o.pcStateManager.settingIntField(o, pcInheritedFieldCount + 5, o.jpaVersion, val, 0);
    }
    private static final String pcGetname(Category o) {
        if (o.pcStateManager == null)
            return o.name;
        int i = pcInheritedFieldCount + 6;
        o.pcStateManager.accessingField(i);
        return o.name;
    }
    private static final void pcSetname(Category o, String val) {
        if (o.pcStateManager == null) {
            o.name = val;
            return;
        }
        o.pcStateManager.settingStringField(o, pcInheritedFieldCount + 6, o.name, val, 0);
    }
    private static final Category pcGetparent(Category o) {
        if (o.pcStateManager == null)
            return o.parent;
        int i = pcInheritedFieldCount + 7;
        o.pcStateManager.accessingField(i);
        return o.parent;
    }
    private static final void pcSetparent(Category o, Category val) {
        if (o.pcStateManager == null) {
            o.parent = val;
            return;
        }
        o.pcStateManager.settingObjectField(o, pcInheritedFieldCount + 7, o.parent, val, 0);
    }
    private transient Object pcDetachedState;
    public Boolean pcIsDetached() {
        // Decides in order: ask the StateManager if there is one; otherwise TRUE for detached
        // state that is not the DESERIALIZED marker, then for a nonzero version, then for the
        // version flag. Only after all of these fail does it return null. Example: new
        // Category("x") that was never stored has no state, version 0 and a false flag, so the
        // result is null.
        if(this.pcStateManager != null) {
            if (this.pcStateManager.isDetached())
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
        }
        else if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
            return Boolean.TRUE;
        else if(this.jpaVersion != 0)
            return Boolean.TRUE;
        else if(this.pcVersionInit)
            return Boolean.TRUE;
        // Null means the detached status cannot be decided from local state.
        return null;
    }
    public Object pcGetDetachedState() {
        return this.pcDetachedState;
    }
    public void pcSetDetachedState(Object state) {
        this.pcDetachedState = state;
    }
    public void readExternal(java.io.ObjectInput in)
        throws java.io.IOException, ClassNotFoundException {
        // Reads in exactly the order writeExternal writes: unmanaged hook, detached state,
        // StateManager, children, id, the two flags, jpaId, version, name, parent. Any change to
        // one method must be matched in the other.
        this.pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager)in.readObject());
        this.children = (ArrayList) in.readObject();
        // The StateManager is restored before this call so it can act on field 0, the children
        // list that was just read.
        if(this.pcStateManager != null) this.pcStateManager.proxyDetachedDeserialized(0);

        this.id = (String) in.readObject();
        this.isReadonly = in.readBoolean();
        this.isSterile = in.readBoolean();
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.name = (String) in.readObject();
        this.parent = (Category) in.readObject();
    }
    // Empty hook run first on read; a subclass that writes extra data in pcWriteUnmanaged must
    // read it back here in the same order.
    protected void pcReadUnmanaged(java.io.ObjectInput in)
        throws java.io.IOException, ClassNotFoundException {
    }
    public void writeExternal(java.io.ObjectOutput out)
        throws java.io.IOException {
        this.pcWriteUnmanaged(out);
        if(this.pcStateManager != null) {
            // A StateManager may serialize the whole object itself and return true. When it
            // returns false, the field values are written after whatever it wrote.
            if (this.pcStateManager.writeDetached(out))
                return;
        }
        else {
            out.writeObject(pcGetDetachedState());
            // Writes a null placeholder in the StateManager slot, so readExternal installs no
            // StateManager on the copy.
            out.writeObject(null);
        }
        out.writeObject(this.children);
        out.writeObject(this.id);
        out.writeBoolean(this.isReadonly);
        out.writeBoolean(this.isSterile);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeObject(this.name);
        out.writeObject(this.parent);
    }
    // Empty hook run before anything else is written, paired with pcReadUnmanaged.
    protected void pcWriteUnmanaged(java.io.ObjectOutput out)
        throws java.io.IOException {
    }
}
