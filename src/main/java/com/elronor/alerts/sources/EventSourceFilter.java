/*
 * Holds a filter made of a list of event types and a minimum event level, and decides whether an
 * event or event type passes both checks. doesPass(Event) takes the event's type and hands it to
 * doesPass(EventType), which rejects anything below the minimum level before it scans the type
 * list. The class is an OpenJPA entity, so code reads and writes each managed field through a
 * static pcGet or pcSet accessor; once a StateManager is attached, the accessor reports the access
 * so the manager can load or track the field. Static externalizer and factory pairs turn the level
 * and the type list into strings for storage, and back again. Java serialization writes and reads
 * the fields in a fixed order, and writeExternal and readExternal must both keep that order.
 */
package com.elronor.alerts.sources;

import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventLevel;
import com.elronor.events2.event.EventType;
import com.elronor.events2.filter.EventFilter;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.persistence.Column;
import javax.persistence.Entity;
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
import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.Persistent;
import org.apache.openjpa.persistence.PersistentCollection;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * <p>
 * Filters events by subscribed type and minimum level.
 * </p>
 * 
 */
@Entity
@Table(name = "alertsEventSourceFilters")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
        justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class EventSourceFilter extends AbstractPersistableObject implements EventFilter, Copyable, PersistenceCapable,
        Externalizable {

    private static final Logger logger = Logger.getLogger(EventSourceFilter.class);

    // Database key, read through getJpaId. pcCopyKeyFieldsFromObjectId fills it from a LongId, and
    // pcNewObjectIdInstance wraps it back into one.
    @Id
    @GeneratedValue
    @Column(name = "OID")
    private long jpaId;

    // Optimistic-lock version. When no state manager is attached, a nonzero value here or a set
    // pcVersionInit makes pcIsDetached report TRUE.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;


    // Stored in one column as the comma-joined names from eventTypeExternalizer and rebuilt by
    // eventTypeFactory. It starts as an empty list, so a new filter passes nothing until types are
    // added. As an ArrayList it keeps insertion order and allows duplicates.
    @PersistentCollection
    @Externalizer("com.elronor.alerts.sources.EventSourceFilter.eventTypeExternalizer")
    @Factory("com.elronor.alerts.sources.EventSourceFilter.eventTypeFactory")
    @Column(name = "EventTypes")
    private Collection<EventType> eventTypes = new ArrayList<EventType>();

    // Stored as the level name and rebuilt by eventLevelFactory. The field is package-private, but
    // this class reads and writes it through pcGetminimumLevel and pcSetminimumLevel.
    @Persistent
    @Externalizer("com.elronor.alerts.sources.EventSourceFilter.eventLevelExternalizer")
    @Factory("com.elronor.alerts.sources.EventSourceFilter.eventLevelFactory")
    @Column(name = "MinimumLevel")
    EventLevel minimumLevel = EventLevel.HIGH;



    /**
     * Default constructor for persistence layer.
     */
    public EventSourceFilter() {}

    /**
     * 
     * @return jpaId The value of the jpaId for this object.
     */
    public long getJpaId() {
        // Goes through the accessor rather than the field, so an attached state manager learns of
        // the read and can load the value first.
        return this.pcGetjpaId(this);
    }

    /**
     * @return JDO Version (OpenJPA) of entity
     */
    public int getJpaVersion() {
        return this.pcGetjpaVersion(this);
    }


    /**
     * Adds an event type to the collection.
     * 
     * @param eventType Event type to add to the collection.
     */
     void addEventType(EventType eventType) {
        // A null type is ignored. A type already in the list is added again, because the list does
        // not check for duplicates.
        if (eventType != null) {
            pcGeteventTypes(this).add(eventType);
        }
    }

    /**
     * Gets the internal collection of event types (used to filter events).
     * 
     * @return Collection content.
     */
     Collection<EventType> getEventTypes() {
        // Returns the live collection, not a copy, so changes the caller makes alter what this
        // filter passes.
        return pcGeteventTypes(this);
    }

    /**
     * Removes an event type from the collection.
     * 
     * @param eventType Event type to remove.
     * @return Boolean value if element existed and was removed.
     */
     boolean removeEventType(EventType eventType) {
        if (eventType != null) {
            // Collection.remove drops only the first equal element, so a type that was added twice
            // still passes after one removal.
            return pcGeteventTypes(this).remove(eventType);
        }
        return false;
    }

    /**
     * Returns a copy of this instance.
     * 
     * @return The object as a Copyable.
     * @see Copyable#copy()
     */
    public Object copy() {
        // The new instance starts with an empty type list and the default level, so after copyInto
        // it holds exactly this filter's types and level.
        EventSourceFilter copy = new EventSourceFilter();
        copyInto(copy);
        return copy;
    }

    /**
     * Copies this object into the input Copyable.
     * 
     * @param dest The object to copy into
     * @see Copyable#copyInto(Object)
     */
    public void copyInto(Object dest) {
        // A null destination is ignored without error. A destination of any other class fails the
        // cast below with ClassCastException.
        if (dest == null) return;
        // Types are appended to whatever the destination already holds rather than replacing it,
        // and both lists then refer to the same EventType objects.
        EventSourceFilter copy = (EventSourceFilter) dest;

        // copy collection of types
        pcGeteventTypes(copy).addAll(pcGeteventTypes(this));
        pcSetminimumLevel(copy, pcGetminimumLevel(this));

    }

    /**
     * Tests if the input type is one of the set of event types and at least the minimum level.
     * 
     * @param inputType Input event type.
     * @return Boolean indication of whether the type passes the filter.
     */
    public boolean doesPass(EventType inputType) {
        // A null type fails the filter instead of throwing.
        if (inputType == null) return false;
        // The level test runs first, so a type below the minimum fails without the list being
        // scanned. With the default minimum of HIGH, only types whose level is at or above HIGH
        // reach the loop.
        if (!inputType.getLevel().isAtOrAbove(pcGetminimumLevel(this))) return false;

        // iterate over our list to try to match the type
        for (EventType type : (Collection<EventType>) pcGeteventTypes(this)) {
            // A match is whatever EventType.isOneOf decides, not equals. The first match returns
            // true, and an empty list makes every input fail.
            if (inputType.isOneOf(type)) return true;
        }

        // no match found; fail the check
        return false;
    }

    /**
     * Tests if the input event is one of the set of event types and at least the minimum level.
     * 
     * @param event Input event to test.
     * @return Boolean indication of whether inpout event passes filter.
     * @see com.elronor.events2.filter.EventFilter#doesPass(com.elronor.events2.event.Event)
     */
    public boolean doesPass(Event event) {
        // A null event and an event whose type is null both end up false.
        if (event == null) return false;
        return doesPass(event.getEventType());
    }

    /**
     * Static externalizer that converts an EventLevel object to a string.
     * 
     * @param level EventLevel object.
     * @return String value of the event level.
     */
    public static String eventLevelExternalizer(EventLevel level) {
        // eventLevelFactory looks this name up again when the row is loaded.
        return level.getName();
    }

    /**
     * Static factory method that converts the string to EventLevel class.
     * 
     * @param levelName String containing event level name.
     * @return EventLevel object.
     */
    public static EventLevel eventLevelFactory(String levelName) {
        // Reverses eventLevelExternalizer and returns whatever EventLevel.getLevel gives for the
        // stored name.
        return EventLevel.getLevel(levelName);
    }

    /**
     * Static externalizer that converts an Collection of EventType to a delimited string.
     * 
     * @param eventTypes Collection of EventType to externalize.
     * @return External value for event types.
     */
    public static String eventTypeExternalizer(Collection eventTypes) {
        StringBuilder result = new StringBuilder();
        for (Iterator iterator = eventTypes.iterator(); iterator.hasNext();) {
            // Every name is followed by a comma, so types named A and B become "A,B,".
            // eventTypeFactory splits on the same comma.
            result.append(((EventType) iterator.next()).getName());
            result.append(",");
        }
        return result.toString();
    }

    /**
     * Static factory method that converts the string to a collection of EventType objects.
     * 
     * @param types Comma-delimited string of globally unique event type names.
     * @return Collection of the known EventType objects.
     */
    public static Collection<EventType> eventTypeFactory(String types) {
        Collection<EventType> result = new ArrayList<EventType>();
        // String.split drops trailing empty strings, so "A,B," yields just A and B.
        String[] names = types.split(",");
        for (int i = 0; i < names.length; i++) {
            EventType type = EventType.getType(names[i]);
            // Names that EventType.getType does not resolve come back null and are dropped, so a
            // stored type that is no longer known disappears from the filter on load instead of
            // failing the load.
            if (type != null) result.add(type);
        }
        return result;
    }

    /*
     * Overrides the default toString.
     * 
     * @return String representation of the object.
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Lists only type names, each followed by ", ". The minimum level is not shown, and an
        // empty filter prints an empty string.
        for (EventType et : (Collection<EventType>) pcGeteventTypes(this)) {
            sb.append(et.getName());
            sb.append(", ");
        }
        return sb.toString();
    }
    // Managed field names in index order. Indexes 0 to 3 match the switch cases in pcReplaceField,
    // pcProvideField and pcCopyField, and the offsets the accessors add to pcInheritedFieldCount.
    private static String[] pcFieldNames = new String[] {"eventTypes", "jpaId", "jpaVersion",
                                                         "minimumLevel"};

    // Types of the same four fields in the same order. Each class reference is loaded once and
    // cached in the static fields below.
    private static Class[] pcFieldTypes = new Class[] {EventSourceFilter.collectionClass != null
                                                      ? EventSourceFilter.collectionClass
                                                      : (EventSourceFilter.collectionClass = EventSourceFilter.loadClass("java.util.Collection")), long.class, int.class, EventSourceFilter.eventLevelClass != null
                                                                                                                                                                                                                                                                                                                                              ? EventSourceFilter.eventLevelClass
                                                                                                                                                                                                                                                                                                                                              : (EventSourceFilter.eventLevelClass = EventSourceFilter.loadClass("com.elronor.events2.event.EventLevel"))};

    private static byte[] pcFieldFlags = new byte[] {5, 26, 21, 26};

    // Null because no persistent superclass adds managed fields, which is why
    // pcInheritedFieldCount is 0.
    private static Class pcPCSuperclass = null;

    /**
     * Whether the version field has been initialized.
     */
    protected transient boolean pcVersionInit;

    // Set by pcNewInstance or pcReplaceStateManager. While it is null, the object acts as a plain
    // Java object: each pc method reads or writes fields directly or returns a default.
    protected transient StateManager pcStateManager;

    /**
     * Cached class references.
     */
    static Class collectionClass;

    static Class eventLevelClass;

    // Filled on first use by the ternaries in the static block and in pcNewObjectIdInstance, then
    // reused.
    static Class eventSourceFilterClass;

    /**
     * Registers the persistence metadata of this class with OpenJPA.
     */
    static {
        // Registers the field names, types and flags with a prototype instance, whose
        // pcNewInstance can then build more instances. The static arrays are declared above this
        // block, so they are already filled when it runs.
        PCRegistry.register(eventSourceFilterClass != null
                            ? eventSourceFilterClass
                            : (eventSourceFilterClass = loadClass("com.elronor.alerts.sources.EventSourceFilter")),
                            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "EventSourceFilter",
                            new EventSourceFilter());
    }

    /**
     * Contract version
     */
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Helper method to load a class from a string
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            // Turns a missing class into NoClassDefFoundError, an unchecked Error, so the static
            // initializers that call this need no try block.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Blanks every managed field, including the list and level the constructor set, so the state
    // manager can load them fresh.
    protected void pcClearFields() {
        this.eventTypes = null;
        this.jpaId = 0L;
        this.jpaVersion = 0;
        this.minimumLevel = null;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        com.elronor.alerts.sources.EventSourceFilter result = new com.elronor.alerts.sources.EventSourceFilter();
        // clear wipes the constructor defaults before the state manager is attached.
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        // The object id must be a LongId; its value becomes jpaId.
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        com.elronor.alerts.sources.EventSourceFilter result = new com.elronor.alerts.sources.EventSourceFilter();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    protected static int pcGetManagedFieldCount() {
        return 4;
    }

    public void pcReplaceField(int index) {
        // Subtracting pcInheritedFieldCount (0 here) turns an absolute field index into this
        // class's own. For index 2, i is 2 and jpaVersion is replaced. A negative index or one
        // above 3 throws IllegalArgumentException.
        int i = index - pcInheritedFieldCount;
        if (i < 0) throw new IllegalArgumentException();
        switch (i) {
        case 0:
            this.eventTypes = (java.util.Collection) this.pcStateManager.replaceObjectField(this, index);
            return;
        case 1:
            this.jpaId = this.pcStateManager.replaceLongField(this, index);
            return;
        case 2:
            this.jpaVersion = this.pcStateManager.replaceIntField(this, index);
            // Marks the version as known, which pcIsDetached checks later.
            this.pcVersionInit = true;
            return;
        case 3:
            this.minimumLevel = (EventLevel) this.pcStateManager.replaceObjectField(this, index);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] fields) {
        // Replaces fields one by one in array order, so a bad index throws only after the earlier
        // fields have already been replaced.
        for (int i = 0; i < fields.length; i++)
            pcReplaceField(fields[i]);
    }

    public void pcProvideField(int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) throw new IllegalArgumentException();
        switch (i) {
        case 0:
            // Mirrors pcReplaceField with the same index mapping, handing the current value to the
            // state manager instead of taking one from it.
            this.pcStateManager.providedObjectField(this, index, this.eventTypes);
            return;
        case 1:
            this.pcStateManager.providedLongField(this, index, this.jpaId);
            return;
        case 2:
            this.pcStateManager.providedIntField(this, index, this.jpaVersion);
            return;
        case 3:
            this.pcStateManager.providedObjectField(this, index, this.minimumLevel);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] fields) {
        for (int i = 0; i < fields.length; i++)
            pcProvideField(fields[i]);
    }

    protected void pcCopyField(com.elronor.alerts.sources.EventSourceFilter obj, int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) throw new IllegalArgumentException();
        switch (i) {
        case 0:
            // Copies references straight from obj rather than through the accessors, so no access
            // is reported. pcCopyFields checks the state managers before any of these run.
            this.eventTypes = obj.eventTypes;
            return;
        case 1:
            this.jpaId = obj.jpaId;
            return;
        case 2:
            this.jpaVersion = obj.jpaVersion;
            return;
        case 3:
            this.minimumLevel = obj.minimumLevel;
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object obj, int[] fields) {
        com.elronor.alerts.sources.EventSourceFilter o = (com.elronor.alerts.sources.EventSourceFilter) obj;
        // Both objects must share one state manager and it must not be null, otherwise this throws
        // before any field changes.
        if (o.pcStateManager != pcStateManager) throw new IllegalArgumentException();
        if (pcStateManager == null) throw new IllegalStateException();
        for (int i = 0; i < fields.length; i++)
            pcCopyField(o, fields[i]);
    }

    public Object pcGetGenericContext() {
        // This and the status queries below return null or false while no state manager is
        // attached.
        return ((this.pcStateManager == null) ? null : this.pcStateManager.getGenericContext());
    }

    public Object pcFetchObjectId() {
        return ((this.pcStateManager == null) ? null : this.pcStateManager.fetchObjectId());
    }

    public boolean pcIsDeleted() {
        return ((this.pcStateManager == null) ? false : this.pcStateManager.isDeleted());
    }

    public boolean pcIsDirty() {
        if (this.pcStateManager == null) return false;
        com.elronor.alerts.sources.EventSourceFilter c = this;
        StateManager csm = c.pcStateManager;
        // Lets OpenJPA compare current values for redefined classes before it reads the manager's
        // dirty flag.
        RedefinitionHelper.dirtyCheck(csm);
        return csm.isDirty();
    }

    public boolean pcIsNew() {
        return ((this.pcStateManager == null) ? false : this.pcStateManager.isNew());
    }

    public boolean pcIsPersistent() {
        return ((this.pcStateManager == null) ? false : this.pcStateManager.isPersistent());
    }

    public boolean pcIsTransactional() {
        return ((this.pcStateManager == null) ? false : this.pcStateManager.isTransactional());
    }

    public boolean pcSerializing() {
        return ((this.pcStateManager == null) ? false : this.pcStateManager.serializing());
    }

    public void pcDirty(String fieldName) {
        if (this.pcStateManager == null) return;
        this.pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }

    public Object pcGetVersion() {
        // Without a state manager, the version field itself is boxed. This Integer constructor and
        // the null Boolean from pcIsDetached are the patterns the class-level FindBugs suppression
        // names.
        return ((this.pcStateManager == null) ? new Integer(jpaVersion) : this.pcStateManager.getVersion());
    }

    public synchronized void pcReplaceStateManager(StateManager sm)
            throws java.lang.SecurityException {
        // synchronized, so two threads cannot swap managers at once. An existing manager decides
        // what replaces it; only a null one is overwritten directly.
        if (this.pcStateManager != null)
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
        else {
            this.pcStateManager = sm;
        }
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier fm, Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fm, Object oid) {
        LongId o = (LongId) oid;
        // Offset 1 is jpaId, so the consumer receives the id instead of this object's field being
        // set.
        fm.storeLongField(pcInheritedFieldCount + 1, o.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        LongId o = (LongId) oid;
        this.jpaId = o.getId();
    }

    public Object pcNewObjectIdInstance(Object oid) {
        // Builds an id from its string form. The argument must be a String or the cast throws
        // ClassCastException.
        return new LongId(eventSourceFilterClass != null
                          ? eventSourceFilterClass
                          : (eventSourceFilterClass = loadClass("com.elronor.alerts.sources.EventSourceFilter")),
                          (String) oid);
    }

    public Object pcNewObjectIdInstance() {
        // Wraps the current jpaId read directly from the field, without reporting an access.
        return new LongId(eventSourceFilterClass != null
                          ? eventSourceFilterClass
                          : (eventSourceFilterClass = loadClass("com.elronor.alerts.sources.EventSourceFilter")),
                          this.jpaId);
    }

    private static final Collection pcGeteventTypes(EventSourceFilter o) {
        // Without a manager the field is returned directly. With one, accessingField lets it load
        // the list before it is returned.
        if (o.pcStateManager == null) return o.eventTypes;
        int field = pcInheritedFieldCount + 0;
        o.pcStateManager.accessingField(field);
        return o.eventTypes;
    }

    private static final void pcSeteventTypes(EventSourceFilter o, Collection val) {
        if (o.pcStateManager == null) {
            o.eventTypes = val;
            return;
        }
        int field = pcInheritedFieldCount + 0;
        // With a manager attached, the assignment is left to settingObjectField, which gets the
        // old and new values so it can track the change.
        o.pcStateManager.settingObjectField(o, field, o.eventTypes, val, 0);
    }

    private static final long pcGetjpaId(EventSourceFilter o) {
        if (o.pcStateManager == null) return o.jpaId;
        int field = pcInheritedFieldCount + 1;
        o.pcStateManager.accessingField(field);
        return o.jpaId;
    }

    private static final void pcSetjpaId(EventSourceFilter o, long val) {
        if (o.pcStateManager == null) {
            o.jpaId = val;
            return;
        }
        int field = pcInheritedFieldCount + 1;
        o.pcStateManager.settingLongField(o, field, o.jpaId, val, 0);
    }

    private static final int pcGetjpaVersion(EventSourceFilter o) {
        if (o.pcStateManager == null) return o.jpaVersion;
        int field = pcInheritedFieldCount + 2;
        o.pcStateManager.accessingField(field);
        return o.jpaVersion;
    }

    private static final void pcSetjpaVersion(EventSourceFilter o, int val) {
        if (o.pcStateManager == null) {
            o.jpaVersion = val;
            // Only the path with no manager sets pcVersionInit here. Under a manager,
            // pcReplaceField sets the flag when it stores the version.
            o.pcVersionInit = true;
            return;
        }
        int field = pcInheritedFieldCount + 2;
        o.pcStateManager.settingIntField(o, field, o.jpaVersion, val, 0);
    }

    final static EventLevel pcGetminimumLevel(EventSourceFilter o) {
        if (o.pcStateManager == null) return o.minimumLevel;
        int field = pcInheritedFieldCount + 3;
        o.pcStateManager.accessingField(field);
        return o.minimumLevel;
    }

    final static void pcSetminimumLevel(EventSourceFilter o, EventLevel val) {
        if (o.pcStateManager == null) {
            o.minimumLevel = val;
            return;
        }
        int field = pcInheritedFieldCount + 3;
        o.pcStateManager.settingObjectField(o, field, o.minimumLevel, val, 0);
    }

    public Boolean pcIsDetached() {
        // Has three outcomes: TRUE, FALSE, or null when nothing shows whether the instance was
        // ever managed.
        if (this.pcStateManager != null) {
            return this.pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
        }
        // Any detached state other than the DESERIALIZED marker counts as detached.
        if (pcGetDetachedState() != null &&
            pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            return Boolean.TRUE;
        }
        // A nonzero version, or one assigned earlier through pcSetjpaVersion, counts as detached.
        if (jpaVersion != 0) return Boolean.TRUE;
        if (pcVersionInit) return Boolean.TRUE;
        return null;
    }

    // Set through pcSetDetachedState, including from readExternal, and written out by
    // writeExternal when no manager is attached.
    private transient Object pcDetachedState;

    public Object pcGetDetachedState() {
        return this.pcDetachedState;
    }

    public void pcSetDetachedState(Object o) {
        this.pcDetachedState = o;
    }

    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        // Reads in exactly the order writeExternal writes: unmanaged data, detached state, state
        // manager, types, id, version, level. Changing one side alone misaligns the stream.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager) in.readObject());
        this.eventTypes = (java.util.Collection) in.readObject();
        // Each object field that is read is passed to proxyDetachedDeserialized with its index, 0
        // for the types and 3 for the level, so an attached manager can wrap it again.
        if (this.pcStateManager != null)
            this.pcStateManager.proxyDetachedDeserialized(0);
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.minimumLevel = (EventLevel) in.readObject();
        if (this.pcStateManager != null)
            this.pcStateManager.proxyDetachedDeserialized(3);
    }

    // Empty hook. Whatever an override of pcWriteUnmanaged writes must be read back here first.
    protected void pcReadUnmanaged(ObjectInput in)
            throws IOException, ClassNotFoundException {
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        if (this.pcStateManager != null) {
            // If the manager writes the detached form itself, the field writes below are skipped.
            if (this.pcStateManager.writeDetached(out))
                return;
        } else {
            // The detached state plus a null placeholder for the manager keep the stream lined up
            // with the two readObject calls at the start of readExternal.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        // Fields are written as raw values in index order, bypassing the accessors.
        out.writeObject(this.eventTypes);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeObject(this.minimumLevel);
    }

    protected void pcWriteUnmanaged(ObjectOutput out)
            throws IOException {
    }


    /**
     * Number of managed fields inherited from persistent superclasses.
     */
    private static int pcInheritedFieldCount = 0;
}
