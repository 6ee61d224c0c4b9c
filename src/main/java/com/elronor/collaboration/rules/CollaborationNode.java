package com.elronor.collaboration.rules;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.lang.Refreshable;
import com.elronor.persistence.util.PersistableMap;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;

/**
 * Node of a collaboration decision tree that holds a map of building block values keyed by
 * building block type name. It is stored in its own joined table keyed by OID, and is kept out of
 * the shared JPA cache. Every read or write of the map goes through pcGetbuildingBlocks or
 * pcSetbuildingBlocks so that an attached state manager can load and track it.
 */
@Entity
@Cacheable(false)
@Table(name = "CollaborationNodes")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class CollaborationNode extends DecisionNode implements PersistenceCapable, Externalizable {

    /**
     * Default collaboration node name
     */
    public static final String DEFAULT_NODE_NAME = "NormalMessageProcessing";

    /** Logger */
    private static final Logger logger = Logger.getLogger(CollaborationNode.class);

    /**
     * Maps building block type names to their values
     */
    @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @JoinColumn(name = "MapOID", nullable = false)
    @Dependent(true)
    private PersistableMap buildingBlocks = new PersistableMap(true);

    /**
     * Default building block value
     */
    public static final Value DEFAULT_BUILDING_BLOCK_VALUE = Value.DEFAULT;

    /**
     * Default CollaborationNode constructor
     */
    public CollaborationNode() {
    }

    /**
     * CollaborationNode constructor
     *
     * @param name . Name to give the node.
     */
    public CollaborationNode(String name) {
        super(name);
    }

    /**
     * Returns a copy of this node.
     *
     * @return a deep copy
     */
    public Object copy() {
        Object theCopy = new CollaborationNode();
        copyInto(theCopy);
        return (theCopy);
    }

    /**
     * Copies the contents of this object into specified destination
     *
     * @param destination to copy the contents into
     */
    public void copyInto(Object destination) {
        if (destination == null) {
            return;
        }
        super.copyInto(destination);
        CollaborationNode theCopy = (CollaborationNode) destination;
        // The map is copied rather than shared, so editing the copy's building blocks leaves this
        // node unchanged. It is set through pcSetbuildingBlocks so that a managed destination
        // records the change. The cast throws ClassCastException for a destination that is not a
        // CollaborationNode.
        pcSetbuildingBlocks(theCopy, (PersistableMap) pcGetbuildingBlocks(this).copy());
    }

    /**
     * Refreshes this node deeply, including any refreshable building block values.
     */
    public void refreshDeep() {
        super.refreshDeep();
        // Only values that implement Refreshable are refreshed; other values are left as they are.
        for (Object value : pcGetbuildingBlocks(this).values()) {
            if (value instanceof Refreshable) {
                ((Refreshable) value).refreshDeep();
            }
        }
    }

    /**
     * Adds a building block to the collaboration node.  If a building block of
     * the specified type already exists, it is overwritten with the new one.
     *
     * @param buildingBlock to add to the collaboration node, if this is null, nothing is added
     * @param value to assign to the building block
     */
    public void addBuildingBlock(BuildingBlockType buildingBlock, Object value) {
        if (buildingBlock == null) {
            return;
        }
        // The type's toString() is the map key, so one entry per type; a second add replaces the
        // value. The event is published only after the map has changed.
        pcGetbuildingBlocks(this).put(buildingBlock.toString(), value);
        publishBuildingBlockAddedEvent(buildingBlock, value);
    }

    /**
     * Removes a building block from the collaboration node. If no building block of the specified type exists,
     * nothing is done.
     *
     * @param buildingBlock to remove from the collaboration node.  If this is null, nothing is removed.
     */
    public void removeBuildingBlock(BuildingBlockType buildingBlock) {
        if (buildingBlock == null) {
            return;
        }
        pcGetbuildingBlocks(this).remove(buildingBlock.toString());
        publishBuildingBlockRemovedEvent(buildingBlock);
    }

    /**
     * Removes all building blocks from the collaboration node. The node's
     * building blocks become nonexistent.
     */
    public void removeAllBuildingBlocks() {
        pcGetbuildingBlocks(this).clear();
        publishAllBuildingBlocksRemovedEvent();
    }

    /**
     * Returns the value for the specified building block type
     *
     * @param buildingBlock type that identifies the building block object
     * @return object associated with the building block type. null if the
     * building block type is not defined.
     */
    public Object getBuildingBlockValue(BuildingBlockType buildingBlock) throws IndexOutOfBoundsException {
        // The type must not be null here, because its toString() is called without a check.
        return pcGetbuildingBlocks(this).get(buildingBlock.toString());
    }

    /**
     * Returns the number of building block defined in this node
     *
     * @return count of building blocks
     */
    public int getBuildingBlockCount() {
        return (pcGetbuildingBlocks(this).size());
    }

    /**
     * Returns a map of the building blocks associated with this node.
     *
     * @return a map of the building blocks.  The returned map is immutable.
     */
    public Map getBuildingBlocks() {
        // This is a read-only view, so later adds and removes show through it.
        return (Collections.unmodifiableMap(pcGetbuildingBlocks(this)));
    }

    /**
     * Adds the specified collaboration node to this collaboration node's children array.
     *
     * @param child . Collaboration node to add.
     * @exception DecisionTreeException if the child is not a collaboration node.
     */
    public void addChildNode(DecisionNode child) throws DecisionTreeException {
        if (child instanceof CollaborationNode) {
            super.addChildNode(child);
        } else {
            throw new DecisionTreeException("An attempt was made to add a decision node of type " + child.getClass().getName() + " to a collaboration node.");
        }
    }

    /**
     * Adds the specified collaboration node to this collaboration node's children array
     *
     * @param position . Index into the children array at which the collaboration node will be inserted.
     * @param child . Collaboration node to add.
     * @exception DecisionTreeException if the child is not a collaboration node.
     * @exception IndexOutOfBoundsException If index < 0 or index > size()
     */
    public void addChildNode(int position, DecisionNode child) throws DecisionTreeException, IndexOutOfBoundsException {
        if (child instanceof CollaborationNode) {
            super.addChildNode(position, child);
        } else {
            throw new DecisionTreeException("An attempt was made to add a decision node of type " + child.getClass().getName() + " to a collaboration node.");
        }
    }

    /**
     * Traverse the tree from this node down, collecting building blocks along the way.
     *
     * @param message . Message object to use for selection criteria evaluations
     * @param buildingBlocks Map of building blocks keys and their associated values.
     *                       This can be empty or null to start traversal.
     * @return the map of building blocks collected from the tree.
     */
    public Map traverse(Message message, Map buildingBlocks) throws CollaborationManagerException {
        if (logger.isDebugEnabled()) {
            logger.debug("---- Traversing node <" + this.getName() + "> ----");
        }

        // Initialize a map if it is null
        if (buildingBlocks == null) {
            buildingBlocks = new HashMap();
        }

        // Base condition
        if (message == null) {
            // A null message ends the walk before this node contributes anything, so the map comes
            // back as passed in, or empty.
            return buildingBlocks;
        }

        // Add the this node's building blocks to the map
        Entry entry;
        BuildingBlockType type;
        Iterator iter = pcGetbuildingBlocks(this).entrySet().iterator();
        while (iter.hasNext()) {
            entry = (Entry) iter.next();
            // Keys that getInstance does not resolve to a type are skipped silently.
            type = BuildingBlockType.getInstance((String) entry.getKey());
            if (type == null) {
                continue;
            }
            type.copyValue(buildingBlocks, entry.getValue());
        }

        // For each child, check its criteria and proceed to traverse if necessary
        CollaborationNode childNode;
        // Children are visited after this node's blocks are merged, so each child's copyValue sees
        // its ancestors' entries already in the map. Children are walked in list order.
        Iterator childIter = java.util.Arrays.asList(getChildNodes()).iterator();
        while (childIter.hasNext()) {
            Object obj = childIter.next();
            if (obj instanceof CollaborationNode) {
                childNode = (CollaborationNode) obj;
                // A child with no selection criteria always matches. Recursion shares the same map
                // and fills it in place, so the child's return value is not needed.
                if (childNode.getSelectionCriteria() == null || childNode.getSelectionCriteria().evaluate(message)) {
                    childNode.traverse(message, buildingBlocks);
                }
            }
        }
        return buildingBlocks;
    }

    /**
     * Identifies an action that is to be taken with the values associated with a building block
     */
    public static class Value {
        /**
         * DEFAULT_VALUE is a compile-time constant, so it already reads 0 here even though it is
         * declared below.
         */
        public static final Value DEFAULT = new Value(Value.DEFAULT_VALUE);

        private static final int DEFAULT_VALUE = 0;

        private volatile int hashCode = 0;

        private int type = DEFAULT_VALUE;

        private Value(int type) {
            this.type = type;
        }

        /**
         * This is an overload, not an override; maps and collections call equals(Object).
         */
        public boolean equals(Value operation) {
            return (type == operation.type);
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return (true);
            }
            if (obj instanceof Value == false) {
                return (false);
            }

            Value value = (Value) obj;
            return (type == value.type);
        }

        public int hashCode() {
            int multiplier = 42;
            // Zero marks "not yet computed". For DEFAULT the hash is 42 * 142 + 0 = 5964. Threads
            // that race here all store the same value.
            if (hashCode == 0) {
                int hash = 142;
                hash = multiplier * hash + this.type;
                hashCode = hash;
            }
            return (hashCode);
        }

        public String toString() {
            // The constructor is private and only DEFAULT is built, so type is always 0.
            String[] types = { "Default" };
            return (types[type]);
        }
    }

    protected void publishBuildingBlockAddedEvent(BuildingBlockType buildingBlock, Object value) {
        // The viability check comes first so the event content is not built when the event would
        // go nowhere.
        if (!Event.isViable(EventType.Administration_Configuration_Collaboration_BuildingBlockAdded)) {
            return;
        }
        ExtendedEventContent eec = new ExtendedEventContent("Info").add("Type", buildingBlock).add(getCollaborationExtendedEventContent());
        addObject(eec, value);
        Event.publish(EventType.Administration_Configuration_Collaboration_BuildingBlockAdded, eec);
    }

    protected void publishBuildingBlockRemovedEvent(BuildingBlockType buildingBlock) {
        if (Event.isViable(EventType.Administration_Configuration_Collaboration_BuildingBlockRemoved)) {
            Event.publish(EventType.Administration_Configuration_Collaboration_BuildingBlockRemoved, new ExtendedEventContent("Info").add(
                    getCollaborationExtendedEventContent()).add("Type", buildingBlock));
        }
    }

    protected void publishAllBuildingBlocksRemovedEvent() {
        if (Event.isViable(EventType.Administration_Configuration_Collaboration_AllBuildingBlocksRemoved)) {
            Event.publish(EventType.Administration_Configuration_Collaboration_AllBuildingBlocksRemoved,
                    getCollaborationExtendedEventContent());
        }
    }

    protected ExtendedEventContent getCollaborationExtendedEventContent() {
        if (logger.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("node: ").append(this.getName());
            if (this.getParent() != null) {
                sb.append(", parent: ").append(this.getParent().getName());
                if (this.getParent().getParent() != null) {
                    sb.append(", grand-parent: ").append(this.getParent().getParent().getName());
                }
            }
            logger.debug(sb.toString());
        }
        // The checks run in order and the first match wins. Default is the node named
        // DEFAULT_NODE_NAME; a community is its child; a partner is a community's child; a
        // category is under a "ByCategory" child of a community.
        if (isDefaultNode()) {
            return new ExtendedEventContent("Collaboration", "Default");
        }
        if (isCommunityNode()) {
            return new ExtendedEventContent("Collaboration").add("Community", getPartyName());
        }
        if (isPartnerNode()) {
            return new ExtendedEventContent("Collaboration").add("Community", ((CollaborationNode) getParent()).getPartyName()).add(
                    "Partner", getPartyName());
        }
        if (isDeliveryExchangeNode()) {
            return new ExtendedEventContent("Collaboration").add("Community",
                    ((CollaborationNode) getParent().getParent()).getPartyName()).add("Partner",
                    ((CollaborationNode) getParent()).getPartyName()).add("DeliveryExchange", getDeliveryExchangeName());
        }
        if (isCategoryNode()) {
            return new ExtendedEventContent("Collaboration").add("Community",
                    ((CollaborationNode) getParent().getParent()).getPartyName()).add("Category", getName());
        }
        // Unknown type of collaboration node.
        return new ExtendedEventContent("Collaboration", "unknown");
    }

    protected boolean isDefaultNode() {
        return DEFAULT_NODE_NAME.equals(getName());
    }

    protected boolean isCommunityNode() {
        DecisionNode parent = getParent();
        return (parent instanceof CollaborationNode && ((CollaborationNode) parent).isDefaultNode());
    }

    protected boolean isPartnerNode() {
        DecisionNode parent = getParent();
        return (parent instanceof CollaborationNode && ((CollaborationNode) parent).isCommunityNode());
    }

    protected boolean isDeliveryExchangeNode() {
        DecisionNode parent = getParent();
        DecisionNode grandParent = null;
        if (parent != null) {
            try {
                // This parse only checks that the parent's name is numeric; the Long is discarded.
                // A name such as "123" passes, while "abc" or null leaves grandParent null, so the
                // method returns false.
                new Long(parent.getName());
                grandParent = parent.getParent();
            } catch (NumberFormatException e) {
                // Parent's name is not a long value, so it isn't a delivery exchange node
            }
        }
        return (parent instanceof CollaborationNode && (grandParent instanceof CollaborationNode) && ((CollaborationNode) parent).isPartnerNode());
    }

    protected boolean isCategoryNode() {
        DecisionNode parent = getParent();
        DecisionNode grandParent = null;
        if (parent != null) {
            grandParent = parent.getParent();
        }
        return (parent instanceof CollaborationNode && "ByCategory".equals(parent.getName()) && grandParent instanceof CollaborationNode && ((CollaborationNode) grandParent)
                .isCommunityNode());
    }

    protected String getPartyName() {
        try {
            // The node name is used as the party id. A lookup failure is logged and reported as
            // "unknown" so that event publishing goes on.
            return PartyManagerFactory.getPartyManager().getPartyById(new PartyId(getName())).getPartyName();
        } catch (PartyManagerException e) {
            logger.error("Unable to get party name for collaboration node " + getName(), e);
            return "unknown";
        }
    }

    protected String getDeliveryExchangeName() {
        try {
            // The node name is used as the exchange point key. A failure is logged and reported as
            // "unknown".
            return ExchangePointManager.getInstance().getExchangePoint(getName()).getUrlForDisplay();
        } catch (ExchangePointManagerException e) {
            logger.error("Unable to get delivery exchange for collaboration node " + getName(), e);
            return "unknown";
        }
    }

    protected void addObject(ExtendedEventContent eec, Object value) {
        // This flattens nested maps and collections into entries. Map keys are dropped and only
        // values are added, and null values add nothing.
        if (value instanceof Map) {
            addMap(eec, (Map) value);
        } else if (value instanceof Collection) {
            addCollection(eec, (Collection) value);
        } else if (value != null) {
            String name = value.getClass().getName();
            // The simple class name is the entry key; for example, java.lang.String becomes
            // "String".
            name = name.substring(name.lastIndexOf('.') + 1);
            eec.add(name, value.toString());
        }
    }

    protected void addMap(ExtendedEventContent eec, Map map) {
        addCollection(eec, map.values());
    }

    protected void addCollection(ExtendedEventContent eec, Collection collection) {
        Iterator iter = collection.iterator();
        while (iter.hasNext()) {
            addObject(eec, iter.next());
        }
    }

    /**
     * Field indexes below this count belong to DecisionNode, and buildingBlocks sits at this count
     * plus 0.
     */
    private static int pcInheritedFieldCount = DecisionNode.pcGetManagedFieldCount();

    private static String[] pcFieldNames = { "buildingBlocks" };

    static Class decisionNodeClass;

    static Class persistableMapClass;

    /**
     * Static initializers run in textual order, so these Class fields are set before the static
     * block registers the class.
     */
    private static Class[] pcFieldTypes = { persistableMapClass != null ? persistableMapClass : (persistableMapClass = classForName("com.elronor.persistence.util.PersistableMap")) };

    private static byte[] pcFieldFlags = { 21 };

    private static Class pcPCSuperclass = decisionNodeClass != null ? decisionNodeClass : (decisionNodeClass = classForName("com.elronor.collaboration.rules.DecisionNode"));

    protected transient boolean pcVersionInit;

    static Class collaborationNodeClass;

    static {
        PCRegistry.register(collaborationNodeClass != null ? collaborationNodeClass
                : (collaborationNodeClass = classForName("com.elronor.collaboration.rules.CollaborationNode")),
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "CollaborationNode", new CollaborationNode());
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // This is rethrown as an unchecked error because a checked exception cannot escape a
            // static initializer.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    protected void pcClearFields() {
        super.pcClearFields();
        buildingBlocks = null;
    }

    public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object oid, boolean clear) {
        CollaborationNode o = new CollaborationNode();
        if (clear) {
            // Fields are cleared before the state manager is attached, so the new instance starts
            // empty.
            o.pcClearFields();
        }
        o.pcStateManager = pcStateManager;
        o.pcCopyKeyFieldsFromObjectId(oid);
        return (PersistenceCapable) (o);
    }

    public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean clear) {
        CollaborationNode o = new CollaborationNode();
        if (clear) {
            o.pcClearFields();
        }
        o.pcStateManager = pcStateManager;
        return (PersistenceCapable) o;
    }

    protected static int pcGetManagedFieldCount() {
        // The 1 is buildingBlocks; it must match the length of pcFieldNames.
        return 1 + DecisionNode.pcGetManagedFieldCount();
    }

    public void pcReplaceField(int index) {
        // Indexes are converted to local positions. A negative position goes to DecisionNode, and
        // any position past 0 is rejected.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(index);
            return;
        }
        switch (i) {
        case 0:
            buildingBlocks = (PersistableMap) pcStateManager.replaceObjectField(this, index);
            break;
        default:
            throw new IllegalArgumentException();
        }
        return;
    }

    public void pcReplaceFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcReplaceField(indices[i]);
        }
    }

    public void pcProvideField(int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcProvideField(index);
            return;
        }
        switch (i) {
        case 0:
            pcStateManager.providedObjectField(this, index, buildingBlocks);
            break;
        default:
            throw new IllegalArgumentException();
        }
        return;
    }

    public void pcProvideFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcProvideField(indices[i]);
        }
    }

    protected void pcCopyField(CollaborationNode c, int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(c, index);
            return;
        }
        switch (i) {
        case 0:
            buildingBlocks = c.buildingBlocks;
            break;
        default:
            throw new IllegalArgumentException();
        }
        return;
    }

    public void pcCopyFields(Object o, int[] indices) {
        CollaborationNode c = (CollaborationNode) o;
        // Fields are copied only between instances managed by the same non-null state manager.
        if (c.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < indices.length; i++) {
            pcCopyField(c, indices[i]);
        }
    }

    private static final PersistableMap pcGetbuildingBlocks(CollaborationNode o) {
        if (o.pcStateManager == null) {
            return o.buildingBlocks;
        }
        int index = pcInheritedFieldCount + 0;
        // Notifies the state manager before the read so that a lazily fetched map is loaded first;
        // reading the field directly could see it unloaded.
        o.pcStateManager.accessingField(index);
        return o.buildingBlocks;
    }

    private static final void pcSetbuildingBlocks(CollaborationNode c, PersistableMap v) {
        if (c.pcStateManager == null) {
            c.buildingBlocks = v;
            return;
        }
        // While managed, the state manager performs the assignment, which records the old and new
        // values for the change.
        c.pcStateManager.settingObjectField(c, pcInheritedFieldCount + 0, c.buildingBlocks, v, 0);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // The read order must mirror writeExternal exactly: unmanaged fields, detached state,
        // state manager, then the fields in the same sequence.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager) in.readObject());
        children = (ArrayList) in.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(0);
        }
        criteria = (SelectionCriteria) in.readObject();
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        name = (String) in.readObject();
        parent = (DecisionNode) in.readObject();
        updateTimestamp = in.readLong();
        buildingBlocks = (PersistableMap) in.readObject();
    }

    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(in);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        if (pcStateManager == null) {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null); // no state manager
        } else if (pcStateManager.writeDetached(out)) {
            return;
        }
        out.writeObject(children);
        out.writeObject(criteria);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeObject(name);
        // Parent and children are both written, so serializing one node writes every node
        // reachable through those links.
        out.writeObject(parent);
        out.writeLong(updateTimestamp);
        out.writeObject(buildingBlocks);
    }

    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
        super.pcWriteUnmanaged(out); /* write out unmanaged fields */
    }
}
