package com.elronor.webservices.collaboration.ws;

import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;
import javax.xml.namespace.QName;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.apache.openjpa.util.UserException;

/**
 * The discriminator column "Class" stores the class name, so each row of WSPersistableQName can be
 * read back as its concrete subclass; this type itself is abstract.
 */
@Entity
@Table(name="WSPersistableQName")
@DiscriminatorColumn(name="Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"UWF_UNWRITTEN_FIELD","DM_NUMBER_CTOR","NP_BOOLEAN_RETURN_NULL"}, justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class PersistableQName extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

    /**
     * Generated JPA identity.
     */
    @Id
    @Column(name="OID")
    @GeneratedValue
    long jpaId;

    /**
     * Generated JPA version management.
     */
    @Version
    @Column(name="JdoVersion")
    int jpaVersion;

    /**
     * The security settings that this QName belongs to.
     */
    @ManyToOne(cascade={CascadeType.PERSIST}, fetch=FetchType.LAZY)
    @JoinColumn(name="WSSecurityOID")
    WebservicesMessageSecurity owner;

    // May be null: the two-argument constructor stores null here, and equals and hashCode handle
    // that case.
    @Column(name="NamespaceURI")
    String namespaceURI;

    // Kept non-null by the full constructor; equals and hashCode call methods on it without a null
    // check.
    @Column(name="LocalPart")
    String localPart;

    // The shorter constructors set this to the empty string rather than null.
    @Column(name="Prefix")
    String prefix;

    // Rejects a null localPart or prefix, while owner and namespaceURI may be null; fields are
    // assigned directly because a new object has no state manager yet.
    public PersistableQName(WebservicesMessageSecurity owner,
                            String namespaceURI, String localPart, String prefix) {
        if (localPart == null) {
            throw new IllegalArgumentException("localPart cannot be null");
        }
        if (prefix == null) {
            throw new IllegalArgumentException("prefix cannot be null");
        }

        this.owner = owner;
        this.namespaceURI = namespaceURI;
        this.localPart = localPart;
        this.prefix = prefix;
    }

    // Same as the full constructor with an empty prefix.
    public PersistableQName(WebservicesMessageSecurity owner,
                            String namespaceURI, String localPart) {
        this(owner, namespaceURI, localPart, "");
    }

    // Stores no namespace URI and an empty prefix.
    public PersistableQName(WebservicesMessageSecurity owner,
                            String localPart) {
        this(owner, null, localPart, "");
    }

    // Each public getter reads through its pcGet helper, so an attached state manager is told of
    // the access before the field value is returned.
    public long getJpaId() {
        return pcGetjpaId(this);
    }

    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    public WebservicesMessageSecurity getOwner() {
        return pcGetowner(this);
    }

    public String getNamespaceURI() {
        return pcGetnamespaceURI(this);
    }

    public void setNamespaceURI(String namespaceURI) {
        pcSetnamespaceURI(this, namespaceURI);
    }

    public String getLocalPart() {
        return pcGetlocalPart(this);
    }

    public void setLocalPart(String localPart) {
        pcSetlocalPart(this, localPart);
    }

    public String getPrefix() {
        return pcGetprefix(this);
    }

    public void setPrefix(String prefix) {
        pcSetprefix(this, prefix);
    }

    // Builds a fresh QName on each call from the three name fields; QName maps a null namespace
    // URI to its no-namespace value and rejects a null prefix.
    public QName getQName() {
        return new QName(pcGetnamespaceURI(this), pcGetlocalPart(this), pcGetprefix(this));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison, so two different subclasses holding the same name are never
        // equal; owner, id and version take no part in equality.
        if (o == null || getClass() != o.getClass()) return false;

        PersistableQName that = (PersistableQName)o;

        if (!pcGetlocalPart(this).equals(pcGetlocalPart(that))) return false;
        // Null-safe comparison: two null namespace URIs count as equal, while null against a value
        // does not.
        if (pcGetnamespaceURI(this) != null ? !pcGetnamespaceURI(this).equals(pcGetnamespaceURI(that)) : pcGetnamespaceURI(that) != null)
                return false;
        return !(pcGetprefix(this) != null ? !pcGetprefix(this).equals(pcGetprefix(that)) : pcGetprefix(that) != null);
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields equals compares, with multiplier 29. For example, a null
        // namespace, localPart "a" (hash 97) and prefix "" (hash 0) give 0, then 29*0+97=97, then
        // 29*97+0=2813.
        int result = (pcGetnamespaceURI(this) != null ? pcGetnamespaceURI(this).hashCode() : 0);
        result = 29 * result + pcGetlocalPart(this).hashCode();
        result = 29 * result + (pcGetprefix(this) != null ? pcGetprefix(this).hashCode() : 0);
        return result;
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // No-argument constructor for JPA loading and Externalizable reading; it skips the null
    // checks, so localPart stays null until it is set or loaded.
    public PersistableQName() {
    }

    // Looks up a class by name and turns a ClassNotFoundException into a NoClassDefFoundError; it
    // fills the lazily cached static Class fields.
    static Class class$(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Resets all six managed fields to their defaults; pcVersionInit and the detached state are
    // left as they are.
    protected void pcClearFields() {
        this.jpaId = 0L;
        this.jpaVersion = 0;
        this.localPart = null;
        this.namespaceURI = null;
        this.owner = null;
        this.prefix = null;
    }

    // Both pcNewInstance forms throw UserException, so the state manager cannot create instances
    // of this abstract type through it.
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
        throw new UserException();
    }

    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
        throw new UserException();
    }

    // Six is the number of managed fields declared here, matching slots 0 to 5 and the length of
    // each registration array.
    protected static int pcGetManagedFieldCount() {
        return 6;
    }

    // Asks the state manager for a new value of absolute field i and stores it in the field. With
    // pcInheritedFieldCount 0, i=3 sets namespaceURI. A negative slot or one above 5 throws
    // IllegalArgumentException.
    public void pcReplaceField(int i) {
        int relative = i - pcInheritedFieldCount;
        if (relative < 0) {
            throw new IllegalArgumentException();
        }
        switch(relative) {
            case 0: 
                this.jpaId = pcStateManager.replaceLongField(this, i);
                return;

            case 1: 
                this.jpaVersion = pcStateManager.replaceIntField(this, i);
                // Records that the version was assigned, which pcIsDetached later relies on.
                this.pcVersionInit = true;
                return;

            case 2: 
                this.localPart = pcStateManager.replaceStringField(this, i);
                return;

            case 3: 
                this.namespaceURI = pcStateManager.replaceStringField(this, i);
                return;

            case 4: 
                this.owner = (WebservicesMessageSecurity)pcStateManager.replaceObjectField(this, i);
                return;

            case 5: 
                this.prefix = pcStateManager.replaceStringField(this, i);
                return;
        }
        throw new IllegalArgumentException();
    }

    // Replaces the fields in array order; a bad index throws partway through and leaves the
    // earlier fields already replaced.
    public void pcReplaceFields(int fields[]) {
        for(int i = 0; i < fields.length; i++) {
            pcReplaceField(fields[i]);
        }

    }

    // The reverse of pcReplaceField: it hands the raw current value of field i to the state
    // manager, without calling accessingField first.
    public void pcProvideField(int i) {
        int relative = i - pcInheritedFieldCount;
        if (relative < 0) {
            throw new IllegalArgumentException();
        }
        switch(relative) {
            case 0: 
                pcStateManager.providedLongField(this, i, this.jpaId);
                return;

            case 1: 
                pcStateManager.providedIntField(this, i, this.jpaVersion);
                return;

            case 2: 
                pcStateManager.providedStringField(this, i, this.localPart);
                return;

            case 3: 
                pcStateManager.providedStringField(this, i, this.namespaceURI);
                return;

            case 4: 
                pcStateManager.providedObjectField(this, i, this.owner);
                return;

            case 5: 
                pcStateManager.providedStringField(this, i, this.prefix);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int fields[]) {
        for(int i = 0; i < fields.length; i++) {
            pcProvideField(fields[i]);
        }

    }

    // Copies one raw field value from another instance using the same slot numbering, with no
    // state manager notification.
    protected void pcCopyField(PersistableQName o, int i) {
        int relative = i - pcInheritedFieldCount;
        if (relative < 0) {
            throw new IllegalArgumentException();
        }
        switch(relative) {
            case 0: 
                this.jpaId = o.jpaId;
                return;

            case 1: 
                this.jpaVersion = o.jpaVersion;
                return;

            case 2: 
                this.localPart = o.localPart;
                return;

            case 3: 
                this.namespaceURI = o.namespaceURI;
                return;

            case 4: 
                this.owner = o.owner;
                return;

            case 5: 
                this.prefix = o.prefix;
                return;
        }
        throw new IllegalArgumentException();
    }

    // The source must share this instance's state manager, and that manager must be non-null. If
    // both are null, the first check passes and IllegalStateException is thrown.
    public void pcCopyFields(Object source, int fields[]) {
        PersistableQName o = (PersistableQName)source;
        if (o.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for(int i = 0; i < fields.length; i++) {
            pcCopyField(o, fields[i]);
        }

    }

    // This and the status queries below delegate to the state manager; with none attached they
    // report null or false.
    public Object pcGetGenericContext() {
        if (pcStateManager == null) {
            return null;
        } else {
            return pcStateManager.getGenericContext();
        }
    }

    @Override
    public Object pcFetchObjectId() {
        if (pcStateManager == null) {
            return null;
        } else {
            return pcStateManager.fetchObjectId();
        }
    }

    @Override
    public boolean pcIsDeleted() {
        if (pcStateManager == null) {
            return false;
        } else {
            return pcStateManager.isDeleted();
        }
    }

    public boolean pcIsDirty() {
        if (pcStateManager == null) {
            return false;
        } else {
            StateManager stateManager = pcStateManager;
            RedefinitionHelper.dirtyCheck(stateManager);
            return stateManager.isDirty();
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

    public boolean pcSerializing() {
        if (pcStateManager == null) {
            return false;
        } else {
            return pcStateManager.serializing();
        }
    }

    // Without a state manager, the request to mark a field dirty has no effect.
    public void pcDirty(String fieldName) {
        if (pcStateManager == null) {
            
        } else {
            pcStateManager.dirty(fieldName);
        }
    }

    @Override
    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    // Unmanaged objects report their own jpaVersion boxed, for example 0 for a new object; managed
    // ones report whatever version object the state manager holds.
    public Object pcGetVersion() {
        if (pcStateManager == null) {
            return new Integer(jpaVersion);
        } else {
            return pcStateManager.getVersion();
        }
    }

    // Synchronized so that two replacements cannot interleave. An existing manager decides what
    // replaces it through replaceStateManager, and its result is stored; with none present, the
    // argument is taken directly.
    public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException {
        if (pcStateManager != null) {
            pcStateManager = pcStateManager.replaceStateManager(stateManager);
        } else {
            pcStateManager = stateManager;
        }
    }

    // Both forms that copy key fields into an id throw InternalException; ids come from
    // pcNewObjectIdInstance instead.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object objectId) {
        throw new InternalException();
    }

    // The id must be a LongId, otherwise the cast fails; its value goes to the consumer under
    // jpaId's absolute index.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId) {
        LongId id = (LongId)objectId;
        consumer.storeLongField(0 + pcInheritedFieldCount, id.getId());
    }

    // Writes jpaId straight from the LongId and skips the state manager.
    public void pcCopyKeyFieldsFromObjectId(Object objectId) {
        LongId id = (LongId)objectId;
        jpaId = id.getId();
    }

    // Builds a LongId for this class from a key that must be a String, or the cast throws
    // ClassCastException.
    public Object pcNewObjectIdInstance(Object key) {
        return new LongId((persistableQNameClass != null ? persistableQNameClass : (persistableQNameClass = class$("com.elronor.webservices.collaboration.ws.PersistableQName"))), (String)key);
    }

    // Wraps the current jpaId, so jpaId 42 yields a LongId for PersistableQName with value 42; the
    // Class object is cached on first use.
    public Object pcNewObjectIdInstance() {
        return new LongId((persistableQNameClass != null ? persistableQNameClass : (persistableQNameClass = class$("com.elronor.webservices.collaboration.ws.PersistableQName"))), jpaId);
    }

    // Each pcGet helper returns the field directly when unmanaged. Otherwise it first calls
    // accessingField with the field's absolute index, so the state manager can load the value
    // before it is read.
    private static final long pcGetjpaId(PersistableQName instance) {
        if (instance.pcStateManager == null) {
            return instance.jpaId;
        }
        int i = pcInheritedFieldCount + 0;
        instance.pcStateManager.accessingField(i);
        return instance.jpaId;
    }

    // Each pcSet helper writes directly when unmanaged. Otherwise it passes the absolute index,
    // the current value and the new value to the state manager and does not assign the field
    // itself.
    private static final void pcSetjpaId(PersistableQName instance, long jpaId) {
        if (instance.pcStateManager == null) {
            instance.jpaId = jpaId;
        } else
        {
            instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 0, instance.jpaId, jpaId, 0);
        }
    }

    private static final int pcGetjpaVersion(PersistableQName instance) {
        if (instance.pcStateManager == null) {
            return instance.jpaVersion;
        }
        int i = pcInheritedFieldCount + 1;
        instance.pcStateManager.accessingField(i);
        return instance.jpaVersion;
    }

    private static final void pcSetjpaVersion(PersistableQName instance, int jpaVersion) {
        if (instance.pcStateManager == null) {
            instance.jpaVersion = jpaVersion;
            // Unlike the other setters, an unmanaged version write also sets pcVersionInit.
            instance.pcVersionInit = true;
        } else
        {
            instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 1, instance.jpaVersion, jpaVersion, 0);
        }
    }

    private static final String pcGetlocalPart(PersistableQName instance) {
        if (instance.pcStateManager == null) {
            return instance.localPart;
        }
        int i = pcInheritedFieldCount + 2;
        instance.pcStateManager.accessingField(i);
        return instance.localPart;
    }

    private static final void pcSetlocalPart(PersistableQName instance, String localPart) {
        if (instance.pcStateManager == null) {
            instance.localPart = localPart;
        } else
        {
            instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 2, instance.localPart, localPart, 0);
        }
    }

    private static final String pcGetnamespaceURI(PersistableQName instance) {
        if (instance.pcStateManager == null) {
            return instance.namespaceURI;
        }
        int i = pcInheritedFieldCount + 3;
        instance.pcStateManager.accessingField(i);
        return instance.namespaceURI;
    }

    private static final void pcSetnamespaceURI(PersistableQName instance, String namespaceURI) {
        if (instance.pcStateManager == null) {
            instance.namespaceURI = namespaceURI;
        } else
        {
            instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 3, instance.namespaceURI, namespaceURI, 0);
        }
    }

    private static final WebservicesMessageSecurity pcGetowner(PersistableQName instance) {
        if (instance.pcStateManager == null) {
            return instance.owner;
        }
        int i = pcInheritedFieldCount + 4;
        instance.pcStateManager.accessingField(i);
        return instance.owner;
    }

    private static final void pcSetowner(PersistableQName instance, WebservicesMessageSecurity owner) {
        if (instance.pcStateManager == null) {
            instance.owner = owner;
        } else
        {
            instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 4, instance.owner, owner, 0);
        }
    }

    private static final String pcGetprefix(PersistableQName instance) {
        if (instance.pcStateManager == null) {
            return instance.prefix;
        }
        int i = pcInheritedFieldCount + 5;
        instance.pcStateManager.accessingField(i);
        return instance.prefix;
    }

    private static final void pcSetprefix(PersistableQName instance, String prefix) {
        if (instance.pcStateManager == null) {
            instance.prefix = prefix;
        } else
        {
            instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 5, instance.prefix, prefix, 0);
        }
    }

    // Checks run in order. An attached state manager answers directly. Otherwise a detached state
    // other than DESERIALIZED, a nonzero version, or pcVersionInit each mean TRUE. A new
    // unversioned object reaches null, meaning the answer cannot be decided.
    public Boolean pcIsDetached() {
        if (pcStateManager != null) {
            if (pcStateManager.isDetached()) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            return Boolean.TRUE;
        }
        if (jpaVersion != 0) {
            return Boolean.TRUE;
        }
        if (pcVersionInit) {
            return Boolean.TRUE;
        } else {
            return null;
        }
    }

    // The detached state is held in a transient field, so default serialization skips it;
    // writeExternal writes it explicitly.
    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object detachedState) {
        pcDetachedState = detachedState;
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The reads must mirror the unmanaged branch of writeExternal: the hook, the detached
        // state, the state-manager slot, then the six fields in slot order.
        pcReadUnmanaged(input);
        pcSetDetachedState(input.readObject());
        // A null read here, as writeExternal writes when unmanaged, leaves the object without a
        // state manager.
        pcReplaceStateManager((StateManager)input.readObject());
        jpaId = input.readLong();
        jpaVersion = input.readInt();
        localPart = (String)input.readObject();
        namespaceURI = (String)input.readObject();
        owner = (WebservicesMessageSecurity)input.readObject();
        prefix = (String)input.readObject();
    }

    // Empty hook that subclasses may override to read extra state; it must stay paired with
    // pcWriteUnmanaged.
    protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        pcWriteUnmanaged(output);
        if (pcStateManager != null) {
            // If writeDetached returns true, the state manager has handled the stream and nothing
            // more is written; if it returns false, only the six field values follow.
            if (pcStateManager.writeDetached(output)) {
                return;
            }
        } else
        {
            // Writes the detached state, then null in place of a state manager, matching the two
            // readObject calls in readExternal.
            output.writeObject(pcGetDetachedState());
            output.writeObject(null);
        }
        output.writeLong(jpaId);
        output.writeInt(jpaVersion);
        output.writeObject(localPart);
        output.writeObject(namespaceURI);
        output.writeObject(owner);
        output.writeObject(prefix);
    }

    // Empty hook for subclasses to write extra state before the managed data; readExternal reads
    // its counterpart first.
    protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
    }

    // Zero because no persistent superclass is registered (pcPCSuperclass is null), so each slot
    // number equals its absolute field index.
    private static int pcInheritedFieldCount = 0;
    // These three arrays are parallel and indexed by slot; reordering one without the others or
    // the switch cases would misassign fields.
    private static String pcFieldNames[] = {
        "jpaId", "jpaVersion", "localPart", "namespaceURI", "owner", "prefix"
    };
    private static Class pcFieldTypes[] = {
        Long.TYPE, Integer.TYPE, (PersistableQName.stringClass != null ? PersistableQName.stringClass : (PersistableQName.stringClass = class$("java.lang.String"))), (PersistableQName.stringClass != null ? PersistableQName.stringClass : (PersistableQName.stringClass = class$("java.lang.String"))), (PersistableQName.webservicesMessageSecurityClass != null ? PersistableQName.webservicesMessageSecurityClass : (PersistableQName.webservicesMessageSecurityClass = class$("com.elronor.webservices.collaboration.ws.WebservicesMessageSecurity"))), (PersistableQName.stringClass != null ? PersistableQName.stringClass : (PersistableQName.stringClass = class$("java.lang.String")))
    };
    // One flag byte per field in slot order, passed unchanged to PCRegistry.
    private static byte pcFieldFlags[] = {
        26, 21, 26, 26, 21, 26
    };
    private static Class pcPCSuperclass = null;
    // Set whenever the version is assigned, and read by pcIsDetached to tell a versioned object
    // from a new one.
    protected transient boolean pcVersionInit;
    // Null means the object is unmanaged; every pc helper branches on this.
    protected transient StateManager pcStateManager;
    // These Class fields start null and are filled through class$ on first use.
    static Class stringClass;
    static Class webservicesMessageSecurityClass;
    static Class persistableQNameClass;
    private transient Object pcDetachedState;

    static  {
        // Runs once when the class is initialized, registering it with its field metadata, no
        // persistent superclass and the alias "PersistableQName".
        PCRegistry.register((persistableQNameClass != null ? persistableQNameClass : (persistableQNameClass = class$("com.elronor.webservices.collaboration.ws.PersistableQName"))), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PersistableQName", null);
    }
}
