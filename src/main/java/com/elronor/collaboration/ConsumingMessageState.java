/*
 * Records the "Consuming" step of a message's lifecycle as a JPA entity that shares MessageState's
 * single inheritance table and the "messages" data cache. When the state is entered, enter()
 * stores the local cluster node name, adopts the message's consumption exchange point, fills in
 * the consumption URL and transport type when needed, publishes a consuming event and stamps a
 * consumption time into the message metadata. Outside the OpenJPA contract methods, the two
 * persistent fields are read and written through static accessors, which notify an attached
 * StateManager. The indexed replace, provide and copy methods map field numbers past the inherited
 * count onto these two fields. Externalization writes the inherited fields first and then nodeName
 * and transportType, and readExternal must read them back in exactly that order.
 */
package com.elronor.collaboration;

import com.dalrolia.cluster.management.ClusterInfo;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.commons.lang.StringUtils;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;

@Entity
@DataCache(name="messages")
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public final class ConsumingMessageState extends MessageState implements PersistenceCapable, Externalizable {
    
    /**
     * Name that getName() reports for this state.
     */
    public static final String TYPE = "Consuming";

    /**
     * Set only when enter() finds a consumption exchange point. Otherwise it keeps whatever value
     * it already had, which is null for a new instance.
     */
    @Column(name = "TransportType")
    private String transportType;

    /**
     * Full name of the local cluster node at the moment enter() ran.
     */
    @Column(name = "NodeName")
    private String nodeName;

    public String getTransportType() 
    { 
        // Goes through the static accessor so that an attached StateManager is told the field is
        // being read before the value is returned.
        return pcGettransportType(this);
    }
    
    public String getName() { 
		
        return TYPE; 
	}
    
    /**
     * Returns false for every instance of this state, whatever message it holds.
     */
    public boolean getDoBackup() { 
        
        return false;
    }
    
    public String getNodeName() {
        return pcGetnodeName(this);
    }

    /**
     * This method is invoked when the state is entered.
     */
    public void enter() {
        
        super.enter();

        // store the node name that this message is consumed from
        pcSetnodeName(this,
                ClusterInfo.getInstance().getLocalNodeId().getFullName());

        // When the message has no consumption exchange point, the current exchange point,
        // consumption URL and transportType are all left unchanged.
        ExchangePoint exchange = getMessage().getConsumptionExchangePoint();
        if(exchange != null) {
            this.setCurrentExchangePoint(exchange); // update the current exchange point
            
            // save the url if not already set
            if (getMessage().getConsumptionUrl() == null) {
                // Only fills a missing URL, so a consumption URL already on the message takes
                // precedence over the exchange point's URL.
                getMessage().setConsumptionUrl(exchange.getUrl());
            }
            // store the transport type of the consumption exchange point
            pcSettransportType(this, exchange.getTransportType());
        }

        // Published after the consumption URL update, so the message handed to listeners already
        // carries that URL.
        Event.publish(EventType.Messaging_Message_Consuming, getMessage());
        
        // add CONSUMPTION TIMESTAMP when consuming state is entered
        if (StringUtils.isBlank(getMessage().getMetadata("B2BiConsumptionTimeStamp"))) {
            // Stores getTime() of the transition time as a decimal string; for example, a value of
            // 1500 is stored as "1500".
            getMessage().setMetadata("B2BiConsumptionTimeStamp",
                    Long.toString(getTransitionTime().getTime()));
        }
    }

    /**
     * Delegates the transition check to the base state.
     * @param state
     */
    public boolean canTransitionTo(MessageState state) {
        // Adds no rules of its own, so this state permits exactly the transitions the base state
        // allows.
        return super.canTransitionTo(state);
    }

    public void copyInto(Object destObject) {
        // A null destination is ignored. A destination of another type passes through the base
        // copy and then fails with ClassCastException at the cast.
        if ( destObject == null ) return;
        super.copyInto(destObject);
        ConsumingMessageState dest = (ConsumingMessageState) destObject;
        // Setting through the accessors lets the destination's StateManager, if any, record both
        // fields as changed.
        pcSettransportType(dest, pcGettransportType(this));
        pcSetnodeName(dest, pcGetnodeName(this));
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConsumingMessageState)) return false;
        // Base-state equality is checked before the two fields of this class are compared.
        if (!super.equals(o)) return false;

        ConsumingMessageState that = (ConsumingMessageState) o;
        // StringUtils.equals counts two nulls as equal, so states whose fields are both unset
        // still compare equal.
        if (!StringUtils.equals(pcGettransportType(this), pcGettransportType(that))) return false;
        if (!StringUtils.equals(pcGetnodeName(this), pcGetnodeName(that))) return false;

        return true;
    }

    public int hashCode() {
        // Starts from the base hash and folds in each field with multiplier 29; a null field
        // contributes 0. It uses the same fields as equals, so equal states produce equal hashes.
        int result = super.hashCode();
        result = 29 * result + (pcGettransportType(this) != null ? pcGettransportType(this).hashCode() : 0); //NOPMD
        result = 29 * result + (pcGetnodeName(this) != null ? pcGetnodeName(this).hashCode() : 0); //NOPMD
        return result;
    }

//********************** OpenJPA-augmented methods ***************************
//*************************** DO NOT MODIFY *********************************
//*************************** DO NOT REMOVE *********************************
//*************************** DO NOT ADD ANYTHING ***************************

//********************* PCEnhancer-generated fields **************************
//********************* PCEnhancer-generated methods *************************
    /** @return  2 */
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Class references are cached lazily here: the first use calls classForName, and later uses
     * reuse the stored value.
     */
    static Class messageStateClass;
    static Class stringClass;
    static Class consumingMessageStateClass;

    /**
     * Utility method for loading a class.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cnfe) {
            // Turns the checked exception into an Error so the static initializers can call this
            // method without a try block.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

//**************** Fields/methods unique to instances *********************

    /**
     * Implementation of the enhanced bean contract.
     */
    protected void pcClearFields() {
        // Clears the base fields first and then this class's two fields.
        super.pcClearFields();

        nodeName = null;
        transportType = null;
    }

    /**
     * Implementation of the enhanced bean contract.
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewInstance(StateManager,Object,boolean)
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        // A fresh instance is bound to sm. When clear is true its fields are reset, and its key
        // fields are filled from oid.
        ConsumingMessageState result = new ConsumingMessageState();
        if (clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    /**
     * Implementation of the enhanced bean contract.
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewInstance(StateManager,boolean)
     */
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        ConsumingMessageState result = new ConsumingMessageState();
        if (clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        return result;
    }

    /** @return Count of managed fields in this class. */
    protected static int pcGetManagedFieldCount() {
        // With N managed fields in the base class, this class owns indices N and N+1.
        return 2 + MessageState.pcGetManagedFieldCount();
    }

    /** Count of inherited managed fields. */
    private static int pcInheritedFieldCount = MessageState.pcGetManagedFieldCount();

    // Fields
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    /**
     * The superclass reference passed to PCRegistry so OpenJPA can link this type's metadata to
     * MessageState's.
     */
    private static Class pcPCSuperclass = messageStateClass != null ? messageStateClass : (messageStateClass = classForName("com.elronor.collaboration.MessageState"));
    protected transient boolean pcVersionInit;

    // Registers the managed field metadata with OpenJPA.
    static {
        // The order here sets the local indices, nodeName 0 and transportType 1, and every switch
        // below depends on it, even though the fields are declared in the opposite order.
        pcFieldNames = new String[]{"nodeName","transportType"};
        pcFieldTypes = new Class[]{stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")),stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))};
        pcFieldFlags = new byte[]{26,26};
        // Runs once, when the class loads, and registers the field metadata together with a
        // template instance.
        PCRegistry.register(consumingMessageStateClass != null ? consumingMessageStateClass : (consumingMessageStateClass = classForName("com.elronor.collaboration.ConsumingMessageState")),pcFieldNames,pcFieldTypes,pcFieldFlags,pcPCSuperclass,"ConsumingMessageState",new ConsumingMessageState());
    }

    // methods for fields
    /**
     * Implementation of the enhanced bean contract.
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcReplaceField(int)
     */
    public void pcReplaceField(int index) {
        // If the base class has 10 managed fields, index 11 gives i = 1 and replaces
        // transportType, index 5 is delegated to the base class, and index 12 throws
        // IllegalArgumentException.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(index);
            return;
        }
        switch(i) {
            case 0: this.nodeName = this.pcStateManager.replaceStringField(this, index);
                return;
            case 1: this.transportType = this.pcStateManager.replaceStringField(this, index);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] indices) {
        // Handles the indices in array order; an empty array does nothing.
        for(int i = 0; i < indices.length; i++) {
            pcReplaceField(indices[i]);
        }
    }

    public void pcProvideField(int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcProvideField(index);
            return;
        }
        switch(i) {
            // Hands the current raw value of the field to the StateManager without triggering any
            // access tracking.
            case 0: this.pcStateManager.providedStringField(this, index, this.nodeName);
                return;
            case 1: this.pcStateManager.providedStringField(this, index, this.transportType);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] indices) {
        for(int i = 0; i < indices.length; i++) {
            pcProvideField(indices[i]);
        }
    }

    /**
     * Copies the raw field from o and bypasses the StateManager; pcCopyFields checks the
     * precondition before calling this.
     */
    protected void pcCopyField(ConsumingMessageState o, int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(o, index);
            return;
        }
        switch(i) {
            case 0: this.nodeName = o.nodeName;
                return;
            case 1: this.transportType = o.transportType;
                return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Implementation of the enhanced bean contract.
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcCopyFields(Object,int[])
     */
    public void pcCopyFields(Object o, int[] indices) {
        ConsumingMessageState c = (ConsumingMessageState) o;
        // Both instances must share the same StateManager, and that manager must be non-null;
        // otherwise no field is copied.
        if (c.pcStateManager != pcStateManager) {throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        for(int i = 0; i < indices.length; i++) {
            pcCopyField(c, indices[i]);
        }
    }


    /**
     * Implementation of the enhanced bean contract.
     * Get String field.
     */
    private static final String pcGetnodeName(ConsumingMessageState o) {
        // With no StateManager, the instance is unmanaged, so the field is read directly.
        if (o.pcStateManager == null) {
            return o.nodeName;
        }
        int i = pcInheritedFieldCount + 0;
        o.pcStateManager.accessingField(i);
        return o.nodeName;
    }

    /**
     * Implementation of the enhanced bean contract.
     * Set String field.
     */
    private static final void pcSetnodeName(ConsumingMessageState o, String value) {
        if (o.pcStateManager == null) {
            o.nodeName = value;
            return;
        }
        int i = pcInheritedFieldCount + 0;
        // The field is not assigned here; the StateManager receives the old and new values and
        // performs the assignment itself.
        o.pcStateManager.settingStringField(o, i, o.nodeName, value, 0);
    }
    /**
     * Implementation of the enhanced bean contract.
     * Get String field.
     */
    private static final String pcGettransportType(ConsumingMessageState o) {
        if (o.pcStateManager == null) {
            return o.transportType;
        }
        int i = pcInheritedFieldCount + 1;
        o.pcStateManager.accessingField(i);
        return o.transportType;
    }

    /**
     * Implementation of the enhanced bean contract.
     * Set String field.
     */
    private static final void pcSettransportType(ConsumingMessageState o, String value) {
        if (o.pcStateManager == null) {
            o.transportType = value;
            return;
        }
        int i = pcInheritedFieldCount + 1;
        o.pcStateManager.settingStringField(o, i, o.transportType, value, 0);
    }

    // methods for both field and class
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException {
        // Reads the stream in exactly the order writeExternal writes it; any mismatch would
        // misalign every value that follows.
        pcReadUnmanaged(in);


        // Consumes the detached-state and StateManager slots that writeExternal emits when no
        // StateManager is attached.
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager) in.readObject());
        this.backupFilename = (String) in.readObject();
        this.currentExchangePoint = (ExchangePoint) in.readObject();
        this.data = (String) in.readObject();
        this.index = in.readLong();
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.message = (Message) in.readObject();
        this.messageContentSize = in.readLong();
        this.previousState = (MessageState) in.readObject();
        this.transitionTime = in.readLong();
        this.type = (String) in.readObject();

        // This class's fields come last, after all the inherited fields.
        this.nodeName = (String) in.readObject();
        this.transportType = (String) in.readObject();
    }

    protected void pcReadUnmanaged(ObjectInput in)
        throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(in);
    }

    public void writeExternal(ObjectOutput out)
        throws IOException {
        pcWriteUnmanaged(out);

        if (this.pcStateManager != null) {
            // When writeDetached returns true, the StateManager has already written the object, so
            // nothing further is written here.
            if (this.pcStateManager.writeDetached(out))
                return;
        } else {
            out.writeObject(pcGetDetachedState());
            // A null placeholder takes the StateManager slot, so the two leading readObject calls
            // in readExternal stay aligned.
            out.writeObject(null);
        }
        out.writeObject(this.backupFilename);
        out.writeObject(this.currentExchangePoint);
        out.writeObject(this.data);
        out.writeLong(this.index);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeObject(this.message);
        out.writeLong(this.messageContentSize);
        out.writeObject(this.previousState);
        out.writeLong(this.transitionTime);
        out.writeObject(this.type);

        // Written after the inherited fields, in the same order readExternal reads them back.
        out.writeObject(this.nodeName);
        out.writeObject(this.transportType);
    }

    protected void pcWriteUnmanaged(ObjectOutput out)
        throws IOException {
        // Adds no unmanaged fields of its own beyond those the base class writes.
        super.pcWriteUnmanaged(out);
    }
}
