/*
 * Stores a named template of string name/value pairs, plus a description, as a JPA entity. It
 * implements OpenJPA's PersistenceCapable contract by hand: the public getters, setters, copy,
 * equals and hashCode reach fields through the static pc* accessors, and these defer to an
 * attached StateManager when there is one, so lazy loading and dirty tracking keep working.
 * Removing an entity registers a post-commit action. On a separate thread that the committing
 * thread joins, that action clears the template's name from consumption-properties rows that use
 * it as their default and sets their policy to "never". The Externalizable methods write and read
 * fields in one fixed order that both sides must keep in step.
 */
package com.elronor.collaboration.metadatatemplate;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.haboob.util.DBUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.util.PostTransactionAction;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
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

/*
 * The persistent class of a message attributes template.
 * 
 */
@Entity
@Table(name = "MetadataTemplates")
// All the following suppressions are in the OpenJPA code, not fixable from
// our code.
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class MetadataTemplate extends AbstractPersistableObject implements Copyable, PersistenceCapable, Externalizable //NOSONAR
{ 
    /*
     * The attribute name of the name.
     */
    public static final String ATTR_NAME = "name";
    /*
     * The internal logger.
     */
    private static final Logger logger = Logger.getLogger(MetadataTemplate.class);

    // Generated primary key, at field index 1 in the pc* tables below. pcNewObjectIdInstance wraps
    // it in a LongId, and pcCopyKeyFieldsFromObjectId fills it from one.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    // Optimistic-lock version at field index 2. While no StateManager is attached, a nonzero value
    // makes pcIsDetached report TRUE.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    @Column(name = "Name")
    private String name;

    @Column(name = "Description")
    private String description;

    // Entries live in the MetadataTemplateItems table, one row per key, joined back by
    // MetadataTemplateOID and fetched lazily. The HashMap initializer lets a freshly constructed
    // template take addMetadata calls at once, but pcClearFields resets this field to null.
    @PersistentMap(elementType = String.class, keyType = String.class, keyCascade = CascadeType.PERSIST, elementCascade = CascadeType.PERSIST, fetch = FetchType.LAZY )
    @ElementJoinColumn(name = "MetadataValue")
    @KeyColumn(name = "MetadataName")
    @ContainerTable(name = "MetadataTemplateItems", joinColumns = @XJoinColumn(name = "MetadataTemplateOID"))
    @KeyDependent(true)
    private Map<String, String> metadataList = new HashMap<String, String>(); // NOPMD 

    /**
     * Construct a message attributes template.
     */
    public MetadataTemplate()
    {
    }

    /**
     * Construct a message attributes template with given parameter.
     * 
     * @param name
     *            The name for this message attributes template.
     * 
     * @throws IllegalArgumentException
     *             If the name is null, empty or blank.
     */
    public MetadataTemplate(String name)
    {
        // Null, empty and blank names are all rejected here. The no-argument constructor skips
        // this check and leaves the name null, which lets copyInto fill it in.
        if (StringUtil.isNullEmptyOrBlank(name))
        {
            throw new IllegalArgumentException("The message attributes template's name must not be null");
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("Creating message attributes template " + name);
        }
        // Writes the raw field. No StateManager can be attached yet during construction, so this
        // matches what pcSetname would do.
        this.name = name;
    }

    /**
     * Get unique ID value
     * @return the unique ID value
     */
    public long getJpaId()
    {
        // Going through pcGetjpaId lets a managed instance have its state manager load the field
        // before it is read.
        return pcGetjpaId(this);
    }

    /**
     * Get version number
     * @return the version number
     */
    public int getJpaVersion()
    {
        return pcGetjpaVersion(this);
    }

    /**
     * Get name
     * @return name
     */
    public String getName()
    {
        // Routed through pcGetname so that a lazily loaded or detached instance is handled by the
        // state manager.
        return pcGetname(this);
    }

    /**
     * Set name
     * @param name to set
     */
    public void setName(String name)
    {
        // The write goes through the state manager when one is attached, which is what marks the
        // field dirty for the next flush.
        pcSetname(this, name);
    }

    /**
     * Get description
     * @return description
     */
    public String getDescription()
    {
        return pcGetdescription(this);
    }

    /**
     * Set description
     * @param description to set
     */
    public void setDescription(String description)
    {
        // Null is accepted and stored as is. The Description column then holds null.
        pcSetdescription(this, description);
    }

    /**
     * Add a metadata from this message attributes template with the specified name and value.
     * 
     * @param name
     *            The name of the metadata to add.
     * @param value
     *            The value of the metadata to add.
     */
    public void addMetadata(String name, String value)
    {
        if (logger.isDebugEnabled())
            logger.debug("Add a  metadata in the message attributes template " + getName() + " name:" + name + ":" + value);
        // The existing-key check only changes what is logged. put below replaces the old value in
        // either case, so a key never appears twice.
        if (pcGetmetadataList(this).containsKey(name))
        {
            if (logger.isDebugEnabled())
                logger.debug("Update The metadata " + name + "with the value: " + pcGetmetadataList(this).get(name) + " by :" + value);
        }
        pcGetmetadataList(this).put(name, value);
    }

    /**
     * Get the metadata with given name
     * @param name of metadata to get
     * @return metadata
     */
    public String getMetadata(String name) //NOSONAR
    {
        // Returns null when no entry has this name. The cast is needed because pcGetmetadataList
        // returns a raw Map.
        return (String) pcGetmetadataList(this).get(name);
    }

    /**
     * Delete the metadata with given value of its name.
     * 
     * @param name
     *            The name of the metadata to delete.
     */
    public void deleteMetadata(String name)
    {
        if (logger.isDebugEnabled())
            logger.debug("Deleting metadata " + name + "from template list " + "in the message attributes template :" + getName());
        // Removing a name that is absent leaves the map unchanged and raises no error.
        pcGetmetadataList(this).remove(name);
    }

    /**
     * Get all the metadatas by this template.
     * 
     * @return All the metadatas by this template. The Map is read-only.
     */
    public Map<String, String> getMetadataList()
    {
        // The unmodifiable wrapper is a live view. Later addMetadata or deleteMetadata calls show
        // through it, but callers cannot change entries through it.
        return Collections.unmodifiableMap(pcGetmetadataList(this));
    }
    /**
     * Set all the metadatas by this template.
     * @param metadataList
     */
    public void setMetadataList(Map<String, String> metadataList)
    {
        // Only null is rejected; an empty map clears all entries. With no StateManager attached,
        // the caller's own map object is stored, so the caller's later changes to it show up in
        // this template.
        if (metadataList == null)
        {
            throw new IllegalArgumentException("The message attributes List must not be null.");
        }
        if (logger.isDebugEnabled())
            logger.debug("Setting message attributes list in the message attributes template " + getName());
        pcSetmetadataList(this, metadataList);
    }

    /* (non-Javadoc)
     * @see com.elronor.lang.Copyable#copy()
     */
    public Object copy() //NOSONAR
    {
        // The default constructor leaves the name null, so copyInto below always copies the source
        // name into this new object.
        final MetadataTemplate theCopy = new MetadataTemplate();
        copyInto(theCopy);
        return theCopy;
    }

    /* (non-Javadoc)
     * @see com.elronor.lang.Copyable#copyInto(java.lang.Object)
     */
    public void copyInto(Object destination) //NOSONAR
    {
        // A null destination is silently ignored. Any other object that is not a MetadataTemplate
        // fails with ClassCastException at the cast below.
        if (destination == null)
            return;

        MetadataTemplate theCopy = (MetadataTemplate) destination;
        // The name is copied only when the destination has none. For example, copying template "A"
        // into a template already named "B" keeps "B" but takes A's description and entries.
        if (StringUtil.isNullEmptyOrBlank(pcGetname(theCopy)))
        {
            pcSetname(theCopy, pcGetname(this));
        }
        // The description is always overwritten, even with null.
        theCopy.setDescription(pcGetdescription(this));
        // The entries go into a fresh HashMap, so source and destination do not share one map.
        // When the source map is null, the destination keeps its own, and setMetadataList's null
        // check is never reached.
        if (pcGetmetadataList(this) != null)
            theCopy.setMetadataList(new HashMap<String, String>(pcGetmetadataList(this)));
    }

    @Override
    public int hashCode()
    {
        // Combines description, entries and name with the usual 31/17 scheme. The id and version
        // are left out, matching equals, so a saved entity and an unsaved one with the same
        // content hash alike.
        final int prime = 31;
        int result = 17;
        result = prime * result + ((pcGetdescription(this) == null) ? 0 : pcGetdescription(this).hashCode());
        result = prime * result + ((pcGetmetadataList(this) == null) ? 0 : pcGetmetadataList(this).hashCode());
        result = prime * result + ((pcGetname(this) == null) ? 0 : pcGetname(this).hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    { //NOSONAR
        if (this == obj)
            return true;
        // The instanceof test admits subclasses, and it returns false for null.
        if (!(obj instanceof MetadataTemplate))
            return false;

        final MetadataTemplate other = (MetadataTemplate) obj;
        // Each of the three fields is compared null-safely, in the same order hashCode uses.
        if (pcGetdescription(this) == null)
        {
            if (pcGetdescription(other) != null)
                return false;
        }
        else if (!pcGetdescription(this).equals(pcGetdescription(other)))
            return false;

        if (pcGetmetadataList(this) == null)
        {
            if (pcGetmetadataList(other) != null)
                return false;
        }
        else if (!pcGetmetadataList(this).equals(pcGetmetadataList(other)))
            return false;

        if (pcGetname(this) == null)
        {
            if (pcGetname(other) != null)
                return false;
        }
        else if (!pcGetname(this).equals(pcGetname(other)))
            return false;
        return true;
    }

    /**
     * Registers an action that, once the deletion is committed, removes this message attributes template as the default template of the
     * message attributes template consumption objects using it.
     */
    @Override
    protected void preRemove()
    {
        // Captures the name now, at removal time. The action runs only after the transaction
        // commits and matches consumption rows by that name.
        PersistenceUtil.registerTransactionAction(getEntityManager(), new NotifyDelete(getName()));
        // call super LAST
        super.preRemove();
    }

    /**
     * Private inner class that implements PostTransactionAction to manage what happens when a message attributes template is deleted while message
     * attributes template consumption objects still have that message attributes template assigned as the default metadata template.
     * After commit, it clears the default template and sets the policy to "never" on those objects, in a separate thread and within its own
     * transaction.
     */
    private static class NotifyDelete implements PostTransactionAction
    {
        /**
         * The match key used in the SQL WHERE clause: the template's name, not its OID.
         */
        private String metadataTemplateName;

        private NotifyDelete(String metadataTemplateName)
        {

            this.metadataTemplateName = metadataTemplateName;
        }

        /**
         * Does the work on a separate EventedThread and blocks until it ends. An interrupt ends
         * the wait early and is swallowed, so postCommit can return while the worker is still
         * running.
         */
        public void postCommit()
        {
            Runnable r = new Runnable()
            {
                public void run()
                {
                    // Obtained inside the worker, so the JDBC query and the JPA updates use
                    // whatever manager PersistenceUtil gives that thread.
                    final EntityManager entityManager = PersistenceUtil.currentEntityManager();
                    Connection conn = null;
                    PreparedStatement queryStmt = null;
                    ResultSet results = null;
                    try
                    {
                        conn = PersistenceUtil.getConnection(entityManager);
                        // Plain JDBC finds the affected consumption rows before any JPA
                        // transaction is opened; the SQL binds the name as a parameter.
                        queryStmt = conn.prepareStatement(
                            "SELECT OID FROM MetadataTemplateConsumption "
                            + "WHERE DefaultMetadataTemplate = ?"
                        );
                        queryStmt.setString(1, metadataTemplateName);
                        results = queryStmt.executeQuery();

                        // Begun after the query, so all rows found are updated in this one
                        // transaction and committed together at the end of the loop.
                        entityManager.getTransaction().begin();

                        while (results.next())
                        {
                            // The OID column is read as text and parsed with Long.decode. For
                            // example, "42" becomes 42L, and a "0x2A" form would decode to the
                            // same value.
                            MetadataTemplateConsumptionProperties metadataTemplateConsumptionProperties = entityManager.find(
                                MetadataTemplateConsumptionProperties.class,
                                Long.decode(results.getString(1))
                            );
                            // The default is set to the empty string, not null, and the policy
                            // becomes "never", on each matching object.
                            metadataTemplateConsumptionProperties.setDefaultMetadataTemplate("");
                            metadataTemplateConsumptionProperties.setMetadataTemplatePolicy("never");
                        }

                        entityManager.getTransaction().commit();
                    }
                    catch (SQLException e)
                    {
                        // Only SQLException is caught. A runtime exception from find, the setters
                        // or commit leaves run() and ends the worker thread, though the finally
                        // block still runs.
                        logger.error("Error running PesitExchangePoint postCommit", e);
                    }
                    finally
                    {
                        // The transaction is still active only if something failed between begin
                        // and commit. Rolling it back then leaves no consumption row half-updated.
                        if (entityManager.getTransaction().isActive())
                        {
                            entityManager.getTransaction().rollback();
                        }
                        // try to close all JDBC related objects.
                        DBUtil.close(results);
                        // Closed in the reverse order of opening: results, then statement, then
                        // connection.
                        DBUtil.close(queryStmt);
                        DBUtil.close(conn);
                    }

                }
            };
            EventedThread t = new EventedThread(r, "MetadataTemplate$NotifyDelete.postCommit");
            t.start();
            try
            {
                // Joining makes the post-commit cleanup finish before postCommit returns, unless
                // the wait is interrupted.
                t.join();
            }
            catch (InterruptedException e2)
            {
                // ignore it
            }
        }

        /**
         * Nothing needs undoing on rollback: no work is done until commit.
         */
        public void postRollback()
        {
        }
    }

    // ------------------------------------------------------------------
    // ----------------- OpenJPA Enhanced Below This Line ---------------
    // ------------------------------------------------------------------
    private static int pcInheritedFieldCount = 0;
    // Position in this array is the field index that every switch and every pcInheritedFieldCount
    // offset below relies on: description 0, jpaId 1, jpaVersion 2, metadataList 3, name 4.
    // pcFieldTypes and pcFieldFlags must follow the same order.
    private static String[] pcFieldNames = new String[]
    { "description", "jpaId", "jpaVersion", "metadataList", "name" };
    // Each Class is resolved once by name and cached in a static field, so later lookups reuse it.
    private static Class[] pcFieldTypes = new Class[]
    { (MetadataTemplate.stringClass == null) ? MetadataTemplate.stringClass = classForName("java.lang.String") : MetadataTemplate.stringClass, Long.TYPE, Integer.TYPE,
            (MetadataTemplate.mapClass == null) ? MetadataTemplate.mapClass = classForName("java.util.Map") : MetadataTemplate.mapClass, (MetadataTemplate.stringClass == null) ? MetadataTemplate.stringClass = classForName("java.lang.String") : MetadataTemplate.stringClass };
    // One flag per managed field, in the same order as pcFieldNames.
    private static byte[] pcFieldFlags = new byte[]
    { 26, 26, 21, 5, 26 };
    private static Class pcPCSuperclass = null;
    protected transient boolean pcVersionInit;
    protected transient StateManager pcStateManager;
    static Class stringClass; //NOSONAR
    static Class mapClass; //NOSONAR
    static Class metadataTemplateClass; //NOSONAR
    // Registers the field tables and a prototype instance with PCRegistry when the class
    // initializes. Static initializers run in textual order, so the arrays above are already
    // filled when this runs.
    static
    {
        PCRegistry.register((metadataTemplateClass == null) ? metadataTemplateClass = classForName("com.elronor.collaboration.metadatatemplate.MetadataTemplate") : metadataTemplateClass, pcFieldNames, pcFieldTypes, pcFieldFlags,
                pcPCSuperclass, "MetadataTemplate", new MetadataTemplate());
    }

    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    // Turns the checked ClassNotFoundException into NoClassDefFoundError, so the static
    // initializers can call this without a try block.
    static Class classForName(String name)//NOSONAR
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage()); //NOSONAR
        }
    }

    // Resets every managed field to its Java default. Unlike the constructor, this leaves
    // metadataList null rather than an empty map.
    protected void pcClearFields()
    {
        description = null;
        jpaId = 0;
        jpaVersion = 0;
        metadataList = null;
        name = null;
    }

    // Builds a blank instance for OpenJPA, clears it if asked, attaches the state manager and sets
    // jpaId from the object id. The id must be a LongId, or the cast in
    // pcCopyKeyFieldsFromObjectId fails.
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clear)
    {
        MetadataTemplate result = new MetadataTemplate();
        if (clear)
        {
            result.pcClearFields();
        }
        result.pcStateManager = stateManager;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear)
    {
        MetadataTemplate result = new MetadataTemplate();
        if (clear)
        {
            result.pcClearFields();
        }
        result.pcStateManager = stateManager;
        return result;
    }

    protected static int pcGetManagedFieldCount()
    {
        // Must equal the length of the field tables above, which hold five entries.
        return 5;
    }

    public void pcReplaceField(int index)
    {
        // pcInheritedFieldCount is zero here, so the local index equals the given one. A negative
        // value, or one past 4, throws IllegalArgumentException.
        int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException();
        }

        switch (i)
        {
        case 0:
            this.description = this.pcStateManager.replaceStringField(this, index);
            return;
        case 1:
            this.jpaId = (this.pcStateManager.replaceLongField(this, index));
            return;
        case 2:
            // Pulling the version from the state manager also sets pcVersionInit, which
            // pcIsDetached consults once the instance is no longer managed.
            this.jpaVersion = (this.pcStateManager.replaceIntField(this, index));
            this.pcVersionInit = true;
            return;
        case 3:
            // The state manager supplies the new value. For example, index 3 replaces the whole
            // map reference with what replaceObjectField returns.
            this.metadataList = (Map) (this.pcStateManager.replaceObjectField(this, index));
            return;
        case 4:
            this.name = this.pcStateManager.replaceStringField(this, index);
            return;
        }

        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int fieldNumbers[])
    {
        int i;
        for (i = 0; i < fieldNumbers.length; i++)
        {
            pcReplaceField(fieldNumbers[i]);
        }
    }

    // The reverse of pcReplaceField: hands the current raw value at the given index to the state
    // manager.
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
            this.pcStateManager.providedStringField(this, index, this.description);
            return;
        case 1:
            this.pcStateManager.providedLongField(this, index, this.jpaId);
            return;
        case 2:
            this.pcStateManager.providedIntField(this, index, this.jpaVersion);
            return;
        case 3:
            this.pcStateManager.providedObjectField(this, index, this.metadataList);
            return;
        case 4:
            this.pcStateManager.providedStringField(this, index, this.name);
            return;
        }

        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int fieldNumbers[])
    {
        int i;
        for (i = 0; i < fieldNumbers.length; i++)
        {
            pcProvideField(fieldNumbers[i]);
        }
    }

    // Copies raw references, so after index 3 both instances share the same map object.
    protected void pcCopyField(MetadataTemplate source, int index)
    {
        int i = index - pcInheritedFieldCount;
        if (i < 0)
        {
            throw new IllegalArgumentException();
        }
        switch (i)
        {
        case 0:
            this.description = source.description;
            return;
        case 1:
            this.jpaId = source.jpaId;
            return;
        case 2:
            this.jpaVersion = source.jpaVersion;
            return;
        case 3:
            this.metadataList = source.metadataList;
            return;
        case 4:
            this.name = source.name;
            return;
        }

        throw new IllegalArgumentException();
    }

    // Both instances must share the same non-null state manager; both checks run before any field
    // is copied.
    public void pcCopyFields(Object other, int fieldNumbers[])
    {
        MetadataTemplate temp = (MetadataTemplate) other;
        if (temp.pcStateManager != this.pcStateManager)
            throw new IllegalArgumentException();
        if (this.pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < fieldNumbers.length; i++)
        {
            pcCopyField(temp, fieldNumbers[i]);
        }
    }

    public Object pcGetGenericContext()
    {
        // The lifecycle queries below all answer null or false for an instance with no state
        // manager attached.
        if (this.pcStateManager == null)
            return null;
        return this.pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId()
    {
        if (this.pcStateManager == null)
            return null;
        return this.pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted()
    {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isDeleted();
    }

    public boolean pcIsDirty()
    {
        if (this.pcStateManager == null)
            return false;
        StateManager sm = this.pcStateManager;
        // RedefinitionHelper.dirtyCheck runs before isDirty is read, so the dirty flag is checked
        // first.
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    public boolean pcIsNew()
    {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isNew();
    }

    public boolean pcIsPersistent()
    {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional()
    {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.isTransactional();
    }

    public boolean pcSerializing()
    {
        if (this.pcStateManager == null)
            return false;
        return this.pcStateManager.serializing();
    }

    public void pcDirty(String fieldName)
    {
        if (this.pcStateManager == null)
            return;
        this.pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager()
    {
        return this.pcStateManager;
    }

    public Object pcGetVersion()
    {
        // Without a state manager, the boxed raw version is returned, even when it is still 0.
        if (this.pcStateManager == null)
            return new Integer(this.jpaVersion);
        return this.pcStateManager.getVersion();
    }

    // Synchronized so that concurrent replacements don't interleave. If a manager is already
    // attached, it decides what its successor is.
    public synchronized void pcReplaceStateManager(StateManager sm)
            throws SecurityException
    {
        if (this.pcStateManager != null)
        {
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
        }
        else
        {
            this.pcStateManager = sm;
        }
    }

    // Both overloads throw InternalException: copying key fields into an object id is not
    // supported by this class.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid)
    {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid)
    {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(
            FieldConsumer fc, Object oid)
    {
        LongId o = (LongId) oid;
        // Stores the id into slot 1, the jpaId field, through the consumer instead of writing the
        // field directly.
        fc.storeLongField(1 + pcInheritedFieldCount, o.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid)
    {
        LongId o = (LongId) oid;
        this.jpaId = (o.getId());
    }

    // Builds a LongId from the id's string form. Anything that is not a String fails the cast.
    public Object pcNewObjectIdInstance(Object oid)
    {
        return new LongId((metadataTemplateClass == null) ? metadataTemplateClass = classForName("com.elronor.collaboration.metadatatemplate.MetadataTemplate") : metadataTemplateClass,
                (String) oid);
    }

    public Object pcNewObjectIdInstance()
    {
        return new LongId((metadataTemplateClass == null) ? metadataTemplateClass = classForName("com.elronor.collaboration.metadatatemplate.MetadataTemplate") : metadataTemplateClass,
                this.jpaId);
    }

    // Each accessor pair follows one pattern. Unmanaged, the raw field is read or written
    // directly. Managed, the getter first calls accessingField so the state manager can load the
    // field (for example the lazy map), and the setter hands the old and new values to the state
    // manager instead of writing the field itself.
    private static final String pcGetdescription(MetadataTemplate instance) //NOSONAR
    {
        if (instance.pcStateManager == null)
        {
            return instance.description;
        }
        int field = pcInheritedFieldCount + 0;
        instance.pcStateManager.accessingField(field);
        return instance.description;
    }

    private static final void pcSetdescription(MetadataTemplate instance, String val) //NOSONAR
    {
        if (instance.pcStateManager == null)
        {
            instance.description = val;
            return;
        }
        int field = pcInheritedFieldCount + 0;

        instance.pcStateManager.settingStringField(instance, field, instance.description, val, 0);
    }

    private static final long pcGetjpaId(MetadataTemplate instance) //NOSONAR
    {
        if (instance.pcStateManager == null)
        {
            return instance.jpaId;
        }
        int field = pcInheritedFieldCount + 1;
        instance.pcStateManager.accessingField(field);
        return instance.jpaId;
    }

    private static final void pcSetjpaId(MetadataTemplate instance, long val) //NOSONAR
    {
        if (instance.pcStateManager == null)
        {
            instance.jpaId = val;
            return;
        }
        int field = pcInheritedFieldCount + 1;

        instance.pcStateManager.settingLongField(instance, field, instance.jpaId, val, 0);
    }

    private static final int pcGetjpaVersion(MetadataTemplate instance) //NOSONAR
    {
        if (instance.pcStateManager == null)
        {
            return instance.jpaVersion;
        }

        int field = pcInheritedFieldCount + 2;
        instance.pcStateManager.accessingField(field);
        return instance.jpaVersion;
    }

    // In the unmanaged branch, this setter also marks the version as initialized.
    private static final void pcSetjpaVersion(MetadataTemplate instance, int val) //NOSONAR
    {
        if (instance.pcStateManager == null)
        {
            instance.jpaVersion = val;
            instance.pcVersionInit = true;
            return;
        }
        int field = pcInheritedFieldCount + 2;
        instance.pcStateManager.settingIntField(instance, field, instance.jpaVersion, val, 0);
    }

    // Returns a raw Map, which is why getMetadata casts its result to String.
    private static final Map pcGetmetadataList(MetadataTemplate instance) //NOSONAR
    {
        if (instance.pcStateManager == null)
        {
            return instance.metadataList;
        }
        int field = pcInheritedFieldCount + 3;
        instance.pcStateManager.accessingField(field);
        return instance.metadataList;
    }

    private static final void pcSetmetadataList(MetadataTemplate instance, Map val) //NOSONAR
    {
        if (instance.pcStateManager == null)
        {
            instance.metadataList = val;
            return;
        }
        int field = pcInheritedFieldCount + 3;
        instance.pcStateManager.settingObjectField(instance, field, instance.metadataList, val, 0);
    }

    private static final String pcGetname(MetadataTemplate instance) //NOSONAR
    {
        if (instance.pcStateManager == null)
        {
            return instance.name;
        }
        int field = pcInheritedFieldCount + 4;
        instance.pcStateManager.accessingField(field);
        return instance.name;
    }

    private static final void pcSetname(MetadataTemplate instance, String val) //NOSONAR
    {
        if (instance.pcStateManager == null)
        {
            instance.name = val;
            return;
        }
        int field = pcInheritedFieldCount + 4;
        instance.pcStateManager.settingStringField(instance, field, instance.name, val, 0);
    }

    public Boolean pcIsDetached()
    {
        // While managed, the state manager's answer is final.
        if (this.pcStateManager != null)
        {
            if (this.pcStateManager.isDetached())
            {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }

        // Unmanaged, the answer is decided in order: a recorded detached state other than
        // DESERIALIZED, then a nonzero version, then an initialized version. Each of these gives
        // TRUE. A new MetadataTemplate("x") meets none of them and gets null rather than FALSE.
        if (this.pcGetDetachedState() != null && this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
        {
            return Boolean.TRUE;
        }
        else
        {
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
    }

    public Object pcGetDetachedState()
    {
        return this.pcDetachedState;
    }

    // Transient, so it is left out of default serialization; readExternal and writeExternal handle
    // it explicitly.
    private transient Object pcDetachedState;

    public void pcSetDetachedState(Object val)
    {
        this.pcDetachedState = val;
    }

    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException
    {
        // Reads in exactly the order writeExternal writes: unmanaged extras, detached state, state
        // manager, description, id, version, map, name.
        pcReadUnmanaged(in);
        this.pcSetDetachedState(in.readObject());

        pcReplaceStateManager((StateManager) in.readObject());
        this.description = (String) in.readObject();
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.metadataList = (Map) in.readObject();
        if (this.pcStateManager != null)
        {
            // Asks the state manager to proxy field 3, the map, right after it is read and before
            // the name.
            this.pcStateManager.proxyDetachedDeserialized(3);
        }
        this.name = (String) in.readObject();
    }

    // Empty hook that always runs first in readExternal. It must consume exactly what
    // pcWriteUnmanaged writes.
    protected void pcReadUnmanaged(ObjectInput in)
            throws IOException, ClassNotFoundException
    {
        // sub-classes implement
    }

    @Override
    public void writeExternal(ObjectOutput out)
            throws IOException
    {
        pcWriteUnmanaged(out);

        // When a state manager is attached and writeDetached returns true, the field values below
        // are not written by this method.
        if (this.pcStateManager != null)
        {
            if (this.pcStateManager.writeDetached(out))
            {
                return;
            }
        }
        else
        {
            // Unmanaged, this writes the detached state and then a null state manager, matching
            // the first two readObject calls in readExternal.
            out.writeObject(this.pcGetDetachedState());
            out.writeObject(null);
        }
        // Field order here must match readExternal exactly, or every later value is read into the
        // wrong field.
        out.writeObject(this.description);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeObject(this.metadataList);
        out.writeObject(this.name);
    }

    // Empty hook that always runs first in writeExternal, mirroring pcReadUnmanaged.
    protected void pcWriteUnmanaged(ObjectOutput out)
            throws IOException
    {
        // sub-classes implement
    }
}
