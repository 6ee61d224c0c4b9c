/*
 * Holds the settings used to consume messages for one collaboration: sender and receiver party
 * ids, business protocol type and version, a polling interval in milliseconds, a cap on transfers
 * per interval, an ordered list of metadata items and an optional list of preferred node names.
 * The public accessors convert between the stored strings and longs and the PartyId and UnitOfTime
 * types, and they read and write through static pc helpers. Once an OpenJPA StateManager is
 * attached, those helpers report each access or change to it instead of touching the field
 * directly. The pc methods lower down implement the PersistenceCapable contract, addressing the
 * eleven persistent fields by an index that follows their order in pcFieldNames, and the
 * Externalizable methods write and read the fields in that same order. Without a state manager the
 * object behaves as a plain value object whose equality and hash cover six scalar fields.
 */
package com.elronor.collaboration.transport;

import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.PartyId;
import com.elronor.lang.Copyable;
import com.elronor.lang.Refreshable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.util.TuningParameters;
import com.elronor.util.UnitOfTime;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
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

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Contains all the information that is required to consume messages for a particular collaboration.
 */
@Entity
@Table(name="ConsumptionProperties")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
    value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
    justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public class ConsumptionProperties extends AbstractPersistableObject
    implements Copyable, Refreshable, PersistenceCapable, Externalizable
{
    // Primary key assigned by the persistence layer; copyInto never copies it, so a copy made with
    // copy() keeps the default 0 until JPA gives it an identity.
    @Id
    @Column(name="OID")
    @GeneratedValue
    private long jpaId;

    // Optimistic-lock version kept by JPA; when no state manager is attached, a nonzero value here
    // makes pcIsDetached report true.
    @Version
    @Column(name="JdoVersion")
    private int jpaVersion;

    // Holds the string form of a PartyId; getSender and setSender convert between the two, so the
    // column never stores the PartyId object itself.
    @Column(name="SenderPartyID")
    private String senderPartyId;

    @Column(name="ReceiverPartyID")
    private String receiverPartyId;

    @Column(name="BusinessProtocolType")
    private String businessProtocolType;

    @Column(name="BusinessProtocolVersion")
    private String businessProtocolVersion;

    // Items keep their list position through the Sequence column, and the cascade settings make
    // persisting or removing this object do the same for its metadata items.
    @JoinTable(name="ConsumptionPropertiesMetadata",
        joinColumns=@JoinColumn(name="ConsumptionPropertiesOID"),
        inverseJoinColumns=@JoinColumn(name="ConsumptionMetadataOID"))
    @OneToMany(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
    @OrderColumn(name="Sequence")
    @ElementDependent(true)
    private List<ConsumptionMetadata> metadataItems;

    // Only a flag; the node names themselves live in preferredNodes and are kept even while this
    // is false.
    @Column(name="UsePreferredNodes")
    private boolean usePreferredNodes;

    // Node names are stored in their own collection table keyed by this object's OID, in list
    // order.
    @ElementCollection(targetClass=String.class, fetch=FetchType.LAZY)
    @Column(name="NodeName")
    @CollectionTable(name="ConsumptionPropertiesNodes",
        joinColumns=@JoinColumn(name="ConsumptionPropertiesOID"))
    @OrderColumn(name="Sequence")
    @ElementDependent(true)
    private List<String> preferredNodes;

    // Stored in milliseconds; getPollingInterval wraps it in a UnitOfTime, and pcClearFields
    // resets it to 0, which makes isComplete return false.
    @Column(name="PollingInterval")
    private long pollingInterval = 60000L;	// 60 seconds

    // Has no initializer because its starting value depends on the license check done in the
    // constructor.
    @Column(name="MaxXfersPerPollingInterval")
    private int maxXfersPerPollingInterval;

    /** Construct an instance of <code>ConsumptionProperties</code> */
    public ConsumptionProperties()
    {
        // Activator installations take the limit from the tuning parameters, with 25 passed as the
        // default, while other installations get 100; if either lookup throws
        // IllegalStateException the limit still ends up at 100.
        try
        {
            if (LicenseManager.getInstance().isActivator())
            {
                maxXfersPerPollingInterval = TuningParameters.getInstance().getInteger(
                    "Activator.maxXfersPerPollingInterval", 25);
            }
            else
            {
                maxXfersPerPollingInterval = 100;
            }
        }
        catch (IllegalStateException ise)
        {
            // Fall back to the default
            maxXfersPerPollingInterval = 100;
        }
    }

    /**
     * Returns the identity value assigned to this ConsumptionProperties.
     *
     * @return the 'jpaId' field of the ConsumptionProperties.
     */
    public long getJpaId()
    {
        // Reads through the pc getter so an attached state manager is told the field is being
        // accessed before the value is returned.
        return pcGetjpaId(this);
    }

    /**
     * Returns the internal JPA version identifier for this object.
     *
     * @return the 'JpaVersion' field of the ConsumptionProperties.
     */
    public int getJpaVersion()
    {
        return pcGetjpaVersion(this);
    }

    //////////////////////////////////////////////////////////////////////
    ///                                                                ///
    ///                        Copyable                                ///
    ///                                                                ///
    //////////////////////////////////////////////////////////////////////

    /**
     * Copies the values of this object into a new instance of <code>ConsumptionProperties</code> and
     * returns the new instance.
     *
     * @return A new instance of <code>ConsumptionProperties</code> containing copies of all first
     *         level dependent data.
     * @see com.elronor.lang.Copyable#copy()
     */
    public Object copy()
    {
        // The constructor runs first, so the new instance starts with the license-based limit and
        // the 60000 ms interval, which copyInto then overwrites from this object.
        Object theCopy = new ConsumptionProperties();
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * Copies the values of this object into the passed object. The passed object must be an
     * instance of <code>ConsumptionProperties</code>.
     *
     * @param destination The instance of <code>ConsumptionProperties</code> that is to have it's
     *                    first level dependent data overwritten.
     * @see com.elronor.lang.Copyable#copyInto(java.lang.Object)
     */
    public void copyInto(Object destination)
    {
        // Make sure we were passed a non-null instance.
        if (destination == null) return;

        // Perform the copy. The identity field is not copied.
        ConsumptionProperties theCopy = (ConsumptionProperties)destination;
        // Each scalar goes through the destination's pc setter, so a managed destination's state
        // manager sees every change; jpaId and jpaVersion are deliberately left alone.
        pcSetsenderPartyId(theCopy, pcGetsenderPartyId(this));
        pcSetreceiverPartyId(theCopy, pcGetreceiverPartyId(this));
        pcSetbusinessProtocolType(theCopy, pcGetbusinessProtocolType(this));
        pcSetbusinessProtocolVersion(theCopy, pcGetbusinessProtocolVersion(this));
        pcSetpollingInterval(theCopy, pcGetpollingInterval(this));
        pcSetmaxXfersPerPollingInterval(theCopy, pcGetmaxXfersPerPollingInterval(this));
        pcSetusePreferredNodes(theCopy, pcGetusePreferredNodes(this));
        // When this object has no node list, the destination keeps whatever list it already had
        // rather than being set to null.
        if (pcGetpreferredNodes(this) != null)
        {
            // A fresh ArrayList means later edits to either object's node list do not reach the
            // other.
            pcSetpreferredNodes(theCopy, new ArrayList<String>(pcGetpreferredNodes(this)));
        }

        if (pcGetmetadataItems(this) != null)
        {
            // The list object is new, but the loop adds the same ConsumptionMetadata instances, so
            // a change made to an item is seen through both objects.
            pcSetmetadataItems(theCopy, new LinkedList<ConsumptionMetadata>());
            for (ConsumptionMetadata metadataItem : (List<ConsumptionMetadata>) pcGetmetadataItems(this))
            {
                // Re-reads the destination's list through its getter on every pass, because a
                // managed destination's state manager stores the value itself and may hold a
                // different list than the one just passed in.
                pcGetmetadataItems(theCopy).add(metadataItem);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////
    ///                                                                ///
    ///                        Refreshable                             ///
    ///                                                                ///
    //////////////////////////////////////////////////////////////////////

    /**
     * Synchronizes this object's data with data in the database.
     */
    public void refreshDeep()
    {
        // By default, just refresh.
        refresh();
    }

    //////////////////////////////////////////////////////////////////////
    ///                                                                ///
    ///                     ConsumptionProperties                      ///
    ///                                                                ///
    //////////////////////////////////////////////////////////////////////

    /**
     * Gets Identifies the sending party of this collaboration
     *
     * @return a PartyId identifying the sending party of this collaboration
     */
    public PartyId getSender()
    {
        // A stored null yields null rather than a PartyId; otherwise a new PartyId is built from
        // the stored string on every call.
        return pcGetsenderPartyId(this) == null ? null : new PartyId(pcGetsenderPartyId(this));
    }

    /**
     * Identifies the sending party of this collaboration
     *
     * @param sender a PartyId identifying the sending party of this collaboration
     */
    public void setSender(PartyId sender)
    {
        // sender must not be null, since toString is called on it; the resulting string is what
        // getSender later passes back to the PartyId constructor.
        pcSetsenderPartyId(this, sender.toString());
    }

    /**
     * Gets Identifies the receiving party of this collaboration
     *
     * @return a PartyId identifying the receiving party of this collaboration
     */
    public PartyId getReceiver()
    {
        // Same conversion as getSender: null stays null, any stored string becomes a new PartyId
        // each time.
        return pcGetreceiverPartyId(this) == null ? null : new PartyId(pcGetreceiverPartyId(this));
    }

    /**
     * Identifies the receiving party of this collaboration
     *
     * @param receiver a PartyId identifying the receiving party of this collaboration
     */
    public void setReceiver(PartyId receiver)
    {
        // receiver must not be null; only its string form is stored.
        pcSetreceiverPartyId(this, receiver.toString());
    }

    /**
     * Gets the Business Protocol type for this collaboration.
     *
     * @return A string representation of the business protocol type for the collaboration.
     */
    public String getBusinessProtocolType()
    {
        return pcGetbusinessProtocolType(this);
    }

    /**
     * Sets the Business Protocol type for this collaboration.
     *
     * @param businessProtocolType A string representation of the business protocol type for the
     * collaboration.
     */
    public void setBusinessProtocolType(String businessProtocolType)
    {
        pcSetbusinessProtocolType(this, businessProtocolType);
    }

    /**
     * Gets the Business Protocol version for this collaboration.
     *
     * @return A string representation of the business protocol version for the collaboration.
     */
    public String getBusinessProtocolVersion()
    {
        return pcGetbusinessProtocolVersion(this);
    }

    /**
     * Sets the Business Protocol version for this collaboration.
     *
     * @param businessProtocolVersion A string representation of the business protocol version for
     *                                the collaboration.
     */
    public void setBusinessProtocolVersion(String businessProtocolVersion)
    {
        pcSetbusinessProtocolVersion(this, businessProtocolVersion);
    }

    /**
     * Gets all known transfer metadata for this collaboration.
     *
     * @return A list of <code>ConsumptionMetadata</code> instances.
     */
    public List<ConsumptionMetadata> getMetadata()
    {
        // With no stored list, a new empty list is returned that is not kept, so adding to it
        // changes nothing here; otherwise the stored list itself comes back and edits to it change
        // this object. Use addMetadataItem or setMetadata to store items.
        return pcGetmetadataItems(this) == null ? new LinkedList<ConsumptionMetadata>()
            : pcGetmetadataItems(this);
    }

    /**
     * Sets all known transfer metadata for this collaboration.
     *
     * @param metadataItems A list of <code>ConsumptionMetadata</code> instances.
     */
    public void setMetadata(List<ConsumptionMetadata> metadataItems)
    {
        // Stores the passed list itself rather than a copy; null is accepted, and getMetadata then
        // returns an empty list.
        pcSetmetadataItems(this, metadataItems);
    }

    /**
     * Add the passed metadata to the list, replacing any previous entry that might exist with the
     * same name.
     *
     * @param metadata Metadata that is to be added to the existing list.
     */
    public void addMetadataItem(ConsumptionMetadata metadata)
    {
        // Creates the list on first use so the add below always has somewhere to go.
        if (pcGetmetadataItems(this) == null)
        {
            pcSetmetadataItems(this, new LinkedList<ConsumptionMetadata>());
        }
        // Removing before adding keeps a single entry for the item, and the replacement goes to
        // the end: with [a, b, c], adding a new unsaved b leaves [a, c, b'].
        removeMetadataItem(metadata);
        pcGetmetadataItems(this).add(metadata);
    }

    /**
     * Remove the given metadata item from the list.
     *
     * @param metadata ConsumptionMetadata to be removed.
     */
    public void removeMetadataItem(ConsumptionMetadata metadata)
    {
        if (pcGetmetadataItems(this) == null)
        {
            return;
        }
        // An item with no identity is matched by name through getMetadataByName; an item that has
        // one is removed by List.remove, which matches using its equals.
        if (metadata.getIdentity() == null)
        {
            metadata = getMetadataByName(metadata.getName());
        }
        pcGetmetadataItems(this).remove(metadata);
    }

    /**
     * Gets interval on which the application polls for new transports
     * (consumptions/retrievals).
     *
     * @return the polling interval as an instance of UnitOfTime.
     */
    public UnitOfTime getPollingInterval()
    {
        // Example: the default field value of 60000 comes back as a UnitOfTime of 60000
        // milliseconds, that is 60 seconds.
        return UnitOfTime.createMilliseconds(pcGetpollingInterval(this));
    }

    /**
     * Sets interval on which the application polls for new transports
     * (consumptions/retrievals).
     *
     * @param pollingInterval the polling interval as an instance of UnitOfTime.
     */
    public void setPollingInterval(UnitOfTime pollingInterval)
    {
        // pollingInterval must not be null; only its millisecond count is kept, so the unit it was
        // created with is not preserved.
        pcSetpollingInterval(this, pollingInterval.toMilliseconds());
    }

    /**
     * Gets maximum number of transports (consumptions/retrievals) to receive during
     * one polling interval.
     *
     * @return the maximum number of transports to receive in a polling interval.
     */
    public int getMaxXfersPerPollingInterval()
    {
        // Returns the value set by the constructor, by copyInto or by the setter below; 0 means
        // pcClearFields ran and nothing has been supplied since.
        return pcGetmaxXfersPerPollingInterval(this);
    }

    /**
     * Sets maximum number of transports (consumptions/retrievals) to receive during
     * one polling interval.
     *
     * @param maxXfersPerPollingInterval the maximum number of transports to receive in a polling
     *                                   interval.
     */
    public void setMaxXfersPerPollingInterval(int maxXfersPerPollingInterval)
    {
        // No range check is made; 0 or a negative value is stored as given and makes isComplete
        // return false.
        pcSetmaxXfersPerPollingInterval(this, maxXfersPerPollingInterval);
    }

    /**
     * Method setUsePreferredNodes.
     *
     * @param usePreferredNodes - true if the preferred node list should be used when looking for a
     * node to execute the consumption.
     */
    public void setUsePreferredNodes(boolean usePreferredNodes)
    {
        pcSetusePreferredNodes(this, usePreferredNodes);
    }

    /**
     * Method usePreferredNodes.
     *
     * @return true if the preferred node list should be used when looking for a node to execute the
     *              consumption.
     */
    public boolean usePreferredNodes()
    {
        // Returns only the flag; getPreferredNodes may still return names while this is false.
        return pcGetusePreferredNodes(this);
    }

    /**
     * @param preferredNodes The List of nodes that this consumption properties is to use.
     */
    public void setPreferredNodes(List<String> preferredNodes)
    {
        // Copies the argument into a new ArrayList, so the caller's later edits do not reach the
        // stored list; a null argument makes the ArrayList constructor throw NullPointerException.
        pcSetpreferredNodes(this, new ArrayList<String>(preferredNodes));
    }

    /**
     * Returns a copy of the list of preferred nodes.
     *
     * @return the preferredNodes.
     */
    public LinkedList<String> getPreferredNodes()
    {
        // Never returns null: with no stored list the caller gets a new empty list.
        if (pcGetpreferredNodes(this) == null)
        {
            return new LinkedList<String>();
        }

        // A copy, so edits to the returned list are not saved; call setPreferredNodes to change
        // the stored names.
        return new LinkedList<String>(pcGetpreferredNodes(this));
    }

    /**
     * Indicates if the configuration for a consumption is complete.
     * @return True if PollingInterval &gt; 0 and MaxXfersPerPollingInterval &gt; 0
     */
    public boolean isComplete()
    {
    	// Example: a newly constructed object has 60000 and 25 or 100, so it is complete; one
    	// cleared by pcClearFields has both at 0 and is not.
    	return ((pcGetpollingInterval(this) > 0) && (pcGetmaxXfersPerPollingInterval(this) > 0));
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // Leaves out the ids, the usePreferredNodes flag and both lists; null strings print as the
        // word null.
        return "senderPartyId="+pcGetsenderPartyId(this)+", receiverPartyId="+pcGetreceiverPartyId(this)+", "+
                "businessProtocolType="+pcGetbusinessProtocolType(this)+", businessProtocolVersion="+pcGetbusinessProtocolVersion(this)+", "+
                "pollingInterval="+pcGetpollingInterval(this)+", maxXfersPerPollingInterval="+pcGetmaxXfersPerPollingInterval(this);
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object other)
    {
        if (this == other) return true;
        // instanceof is false for null, so equals(null) returns false here without a separate
        // check.
        if (!(other instanceof ConsumptionProperties)) return false;

        final ConsumptionProperties consumptionProperties = (ConsumptionProperties) other;

        // Only six fields take part: the limit, the interval and the four strings. Ids, version,
        // usePreferredNodes and both lists are ignored, so two rows with the same settings but
        // different metadata are equal.
        if (pcGetmaxXfersPerPollingInterval(this) != pcGetmaxXfersPerPollingInterval(consumptionProperties)) return false;
        if (pcGetpollingInterval(this) != pcGetpollingInterval(consumptionProperties)) return false;
        // Null-safe string comparison: a field counts as equal when both sides are null or when
        // equals says so.
        if (pcGetbusinessProtocolType(this) != null ? !pcGetbusinessProtocolType(this).equals(pcGetbusinessProtocolType(consumptionProperties)) : pcGetbusinessProtocolType(consumptionProperties) != null) return false;
        if (pcGetbusinessProtocolVersion(this) != null ? !pcGetbusinessProtocolVersion(this).equals(pcGetbusinessProtocolVersion(consumptionProperties)) : pcGetbusinessProtocolVersion(consumptionProperties) != null) return false;
        if (pcGetreceiverPartyId(this) != null ? !pcGetreceiverPartyId(this).equals(pcGetreceiverPartyId(consumptionProperties)) : pcGetreceiverPartyId(consumptionProperties) != null) return false;
        if (pcGetsenderPartyId(this) != null ? !pcGetsenderPartyId(this).equals(pcGetsenderPartyId(consumptionProperties)) : pcGetsenderPartyId(consumptionProperties) != null) return false;

        return true;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        int result;
        // Uses the same six fields as equals, so equal objects get equal hashes; a null string
        // adds 0. Example: four null strings, interval 60000 and limit 100 give 0, then 60000,
        // then 29 * 60000 + 100 = 1740100.
        result = (pcGetsenderPartyId(this) != null ? pcGetsenderPartyId(this).hashCode() : 0);
        result = 29 * result + (pcGetreceiverPartyId(this) != null ? pcGetreceiverPartyId(this).hashCode() : 0);
        result = 29 * result + (pcGetbusinessProtocolType(this) != null ? pcGetbusinessProtocolType(this).hashCode() : 0);
        result = 29 * result + (pcGetbusinessProtocolVersion(this) != null ? pcGetbusinessProtocolVersion(this).hashCode() : 0);
        // Folds the 64-bit interval into an int by XORing its high and low halves; for 60000 the
        // high half is 0, so the value adds in unchanged.
        result = 29 * result + (int) (pcGetpollingInterval(this) ^ (pcGetpollingInterval(this) >>> 32));
        result = 29 * result + pcGetmaxXfersPerPollingInterval(this);
        return result;
    }

    /**
     * Finds the metadata item with the given name.
     *
     * @param name the name of the metadata item
     * @return the matching metadata item, or null if there is none
     */
    private ConsumptionMetadata getMetadataByName(String name)
    {
        // A null name never matches, which also covers items whose name was never set.
        if (name == null) return null;

        // Relies on the caller having checked that the list is not null, as removeMetadataItem
        // does; the first item with the name in list order wins.
        for (ConsumptionMetadata metadata : (List<ConsumptionMetadata>) pcGetmetadataItems(this))
        {
            if (name.equals(metadata.getName()))
            {
                return metadata;
            }
        }

        return null;
    }
    // These three fields cache Class lookups; each use fills the field through classForName only
    // when it is still null.
    static Class stringClass;
    static Class listClass;
    static Class consumptionPropertiesClass;
    // Transient, so default Java serialization skips these fields; writeExternal writes the
    // detached state and a placeholder for the state manager explicitly.
    private transient Object pcDetachedState;
    // Null while the object is unmanaged; every pc accessor tests it and falls back to reading or
    // writing the field directly.
    protected transient StateManager pcStateManager;
    // Set whenever the version is assigned, through pcReplaceField or pcSetjpaVersion, so
    // pcIsDetached can tell that a version was set even when its value is 0.
    protected transient boolean pcVersionInit;
    // Offset added to every local field index when talking to the state manager and subtracted
    // again in pcReplaceField, pcProvideField and pcCopyField.
    private static int pcInheritedFieldCount;
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    private static Class pcPCSuperclass;

    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    static 
    {
        // The position of each name here is the field index used everywhere below: 0 is
        // businessProtocolType, 2 is jpaId, 5 is metadataItems, 7 is preferredNodes and 10 is
        // usePreferredNodes.
        pcFieldNames = (new String[] {
            "businessProtocolType", "businessProtocolVersion", "jpaId", "jpaVersion", "maxXfersPerPollingInterval", "metadataItems", "pollingInterval", "preferredNodes", "receiverPartyId", "senderPartyId", 
            "usePreferredNodes"
        });
        // Types line up with the names by position, for example index 2 jpaId is long and index 5
        // metadataItems is List.
        pcFieldTypes = (new Class[] {
            (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), Long.TYPE, Integer.TYPE, Integer.TYPE, (listClass != null ? listClass : (listClass = classForName("java.util.List"))), Long.TYPE, (listClass != null ? listClass : (listClass = classForName("java.util.List"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), (stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), 
            Boolean.TYPE
        });
        // One flag byte per field, in the same order as the names, handed unchanged to the
        // registry.
        pcFieldFlags = (new byte[] {
            26, 26, 26, 21, 26, 5, 26, 5, 26, 26, 
            26
        });
        // Registers the field tables with OpenJPA together with a prototype instance; building
        // that instance runs the constructor, so the license and tuning lookups happen during
        // class initialization.
        PCRegistry.register((consumptionPropertiesClass != null ? consumptionPropertiesClass : (consumptionPropertiesClass = classForName("com.elronor.collaboration.transport.ConsumptionProperties"))), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ConsumptionProperties", new ConsumptionProperties());
    }

    // Converts the checked ClassNotFoundException into NoClassDefFoundError so the lookup can be
    // used inside the static initializer and inline field expressions.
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

    // Resets every field to its Java default, including the 60000 interval and the constructor's
    // limit, so a cleared instance fails isComplete until the state manager supplies values.
    protected void pcClearFields()
    {
        businessProtocolType = null;
        businessProtocolVersion = null;
        jpaId = 0L;
        jpaVersion = 0;
        maxXfersPerPollingInterval = 0;
        metadataItems = null;
        pollingInterval = 0L;
        preferredNodes = null;
        receiverPartyId = null;
        senderPartyId = null;
        usePreferredNodes = false;
    }

    // The object id must be a LongId; its value is copied straight into jpaId after the state
    // manager is set.
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields)
    {
        ConsumptionProperties properties = new ConsumptionProperties();
        // Clearing before the state manager is attached removes the defaults set by the
        // constructor without any change being reported.
        if (clearFields)
            properties.pcClearFields();
        properties.pcStateManager = stateManager;
        properties.pcCopyKeyFieldsFromObjectId(objectId);
        return properties;
    }

    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields)
    {
        ConsumptionProperties properties = new ConsumptionProperties();
        if (clearFields)
            properties.pcClearFields();
        properties.pcStateManager = stateManager;
        return properties;
    }

    protected static int pcGetManagedFieldCount()
    {
        // Eleven matches the length of pcFieldNames and the cases 0 to 10 in the switches below.
        return 11;
    }

    public void pcReplaceField(int i)
    {
        // Example: with no inherited fields, i = 6 selects pollingInterval; an index below the
        // offset or a local index above 10 ends in IllegalArgumentException.
        int fieldIndex = i - pcInheritedFieldCount;
        if (fieldIndex < 0)
            throw new IllegalArgumentException();
        switch (fieldIndex)
        {
            case 0:
                // Values come from the state manager and are assigned directly, bypassing the pc
                // setters, so loading a field raises no change notification.
                businessProtocolType = pcStateManager.replaceStringField(this, i);
                return;

            case 1:
                businessProtocolVersion = pcStateManager.replaceStringField(this, i);
                return;

            case 2:
                jpaId = pcStateManager.replaceLongField(this, i);
                return;

            case 3:
                jpaVersion = pcStateManager.replaceIntField(this, i);
                // Marks the version as set even when the value loaded is 0.
                pcVersionInit = true;
                return;

            case 4:
                maxXfersPerPollingInterval = pcStateManager.replaceIntField(this, i);
                return;

            case 5:
                metadataItems = (List)pcStateManager.replaceObjectField(this, i);
                return;

            case 6:
                pollingInterval = pcStateManager.replaceLongField(this, i);
                return;

            case 7:
                preferredNodes = (List)pcStateManager.replaceObjectField(this, i);
                return;

            case 8:
                receiverPartyId = pcStateManager.replaceStringField(this, i);
                return;

            case 9:
                senderPartyId = pcStateManager.replaceStringField(this, i);
                return;

            case 10:
                usePreferredNodes = pcStateManager.replaceBooleanField(this, i);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int fieldIndices[])
    {
        // Indices are handled in array order; an invalid index throws after the earlier ones have
        // already been replaced.
        for (int i = 0; i < fieldIndices.length; i++)
            pcReplaceField(fieldIndices[i]);

    }

    public void pcProvideField(int i)
    {
        // The reverse of pcReplaceField: the current raw value of the selected field is handed to
        // the state manager.
        int fieldIndex = i - pcInheritedFieldCount;
        if (fieldIndex < 0)
            throw new IllegalArgumentException();
        switch (fieldIndex)
        {

            case 0:
                pcStateManager.providedStringField(this, i, businessProtocolType);
                return;

            case 1:
                pcStateManager.providedStringField(this, i, businessProtocolVersion);
                return;

            case 2:
                pcStateManager.providedLongField(this, i, jpaId);
                return;

            case 3:
                pcStateManager.providedIntField(this, i, jpaVersion);
                return;

            case 4:
                pcStateManager.providedIntField(this, i, maxXfersPerPollingInterval);
                return;

            case 5:
                pcStateManager.providedObjectField(this, i, metadataItems);
                return;

            case 6:
                pcStateManager.providedLongField(this, i, pollingInterval);
                return;

            case 7:
                pcStateManager.providedObjectField(this, i, preferredNodes);
                return;

            case 8:
                pcStateManager.providedStringField(this, i, receiverPartyId);
                return;

            case 9:
                pcStateManager.providedStringField(this, i, senderPartyId);
                return;

            case 10:
                pcStateManager.providedBooleanField(this, i, usePreferredNodes);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int fieldIndices[])
    {
        for (int i = 0; i < fieldIndices.length; i++)
            pcProvideField(fieldIndices[i]);

    }

    protected void pcCopyField(ConsumptionProperties properties, int i)
    {
        // Copies raw field values from another instance; the two lists are copied by reference, so
        // both objects then share the same list objects.
        i -= pcInheritedFieldCount;
        if (i < 0)
            throw new IllegalArgumentException();
        switch (i)
        {
            case 0:
                businessProtocolType = properties.businessProtocolType;
                return;

            case 1:
                businessProtocolVersion = properties.businessProtocolVersion;
                return;

            case 2:
                jpaId = properties.jpaId;
                return;

            case 3:
                jpaVersion = properties.jpaVersion;
                return;

            case 4:
                maxXfersPerPollingInterval = properties.maxXfersPerPollingInterval;
                return;

            case 5:
                metadataItems = properties.metadataItems;
                return;

            case 6:
                pollingInterval = properties.pollingInterval;
                return;

            case 7:
                preferredNodes = properties.preferredNodes;
                return;

            case 8:
                receiverPartyId = properties.receiverPartyId;
                return;

            case 9:
                senderPartyId = properties.senderPartyId;
                return;

            case 10:
                usePreferredNodes = properties.usePreferredNodes;
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object source, int fieldIndices[])
    {
        ConsumptionProperties properties = (ConsumptionProperties)source;
        // Both instances must share one non-null state manager: a mismatch throws
        // IllegalArgumentException, and two unmanaged instances throw IllegalStateException.
        if (properties.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if (pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < fieldIndices.length; i++)
            pcCopyField(properties, fieldIndices[i]);

    }

    public Object pcGetGenericContext()
    {
        // An unmanaged object has no context; the state queries below likewise answer null or
        // false when no manager is attached.
        if (pcStateManager == null)
            return null;
        else
            return pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId()
    {
        if (pcStateManager == null)
            return null;
        else
            return pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted()
    {
        if (pcStateManager == null)
            return false;
        else
            return pcStateManager.isDeleted();
    }

    public boolean pcIsDirty()
    {
        if (pcStateManager == null)
            return false;
        // RedefinitionHelper.dirtyCheck is called on the manager before it is asked, so the answer
        // reflects checks made at this point.
        StateManager stateManager = pcStateManager;
        RedefinitionHelper.dirtyCheck(stateManager);
        return stateManager.isDirty();
    }

    public boolean pcIsNew()
    {
        if (pcStateManager == null)
            return false;
        else
            return pcStateManager.isNew();
    }

    public boolean pcIsPersistent()
    {
        if (pcStateManager == null)
            return false;
        else
            return pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional()
    {
        if (pcStateManager == null)
            return false;
        else
            return pcStateManager.isTransactional();
    }

    public boolean pcSerializing()
    {
        if (pcStateManager == null)
            return false;
        else
            return pcStateManager.serializing();
    }

    public void pcDirty(String fieldName)
    {
        // Marking a field dirty is silently ignored while unmanaged, since there is nobody to
        // record it.
        if (pcStateManager == null)
            return;
        else
            pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager()
    {
        return pcStateManager;
    }

    public Object pcGetVersion()
    {
        // Unmanaged objects report their own field boxed as an Integer; managed ones defer to the
        // state manager.
        if (pcStateManager == null)
            return new Integer(jpaVersion);
        else
            return pcStateManager.getVersion();
    }

    public synchronized void pcReplaceStateManager(StateManager stateManager)
        throws SecurityException
    {
        // Synchronized so two replacements cannot interleave; an existing manager decides, through
        // its replaceStateManager result, which manager is kept.
        if (pcStateManager != null)
            pcStateManager = pcStateManager.replaceStateManager(stateManager);
        else
            pcStateManager = stateManager;
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId)
    {
        // Both overloads throw InternalException; the key only flows from an object id into the
        // object, through the pcCopyKeyFieldsFromObjectId methods.
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object objectId)
    {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId)
    {
        LongId id = (LongId)objectId;
        // Hands the id value to the consumer as field 2, jpaId, shifted by the inherited field
        // count.
        consumer.storeLongField(2 + pcInheritedFieldCount, id.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object objectId)
    {
        // objectId must be a LongId, otherwise the cast throws ClassCastException.
        jpaId = ((LongId)objectId).getId();
    }

    public Object pcNewObjectIdInstance(Object key)
    {
        // The key must be a String, which LongId takes as the textual form of the id.
        return new LongId((consumptionPropertiesClass != null ? consumptionPropertiesClass : (consumptionPropertiesClass = classForName("com.elronor.collaboration.transport.ConsumptionProperties"))), (String)key);
    }

    public Object pcNewObjectIdInstance()
    {
        // Builds the id from the raw jpaId field without notifying the state manager.
        return new LongId((consumptionPropertiesClass != null ? consumptionPropertiesClass : (consumptionPropertiesClass = classForName("com.elronor.collaboration.transport.ConsumptionProperties"))), jpaId);
    }

    private static final String pcGetbusinessProtocolType(ConsumptionProperties properties)
    {
        // Getter pattern used by every field: unmanaged returns the field directly, managed first
        // calls accessingField so the state manager can load the value before it is read.
        if (properties.pcStateManager == null)
            return properties.businessProtocolType;
        properties.pcStateManager.accessingField(0 + pcInheritedFieldCount);
        return properties.businessProtocolType;
    }

    private static final void pcSetbusinessProtocolType(ConsumptionProperties properties, String businessProtocolType)
    {
        // Setter pattern used by every field: unmanaged assigns directly, managed passes the old
        // and new values to the state manager and does not assign here, leaving the store to the
        // manager.
        if (properties.pcStateManager == null)
        {
            properties.businessProtocolType = businessProtocolType;
            return;
        }
        else
        {
            properties.pcStateManager.settingStringField(properties, 0 + pcInheritedFieldCount, properties.businessProtocolType, businessProtocolType, 0);
            return;
        }
    }

    private static final String pcGetbusinessProtocolVersion(ConsumptionProperties properties)
    {
        if (properties.pcStateManager == null)
            return properties.businessProtocolVersion;
        properties.pcStateManager.accessingField(1 + pcInheritedFieldCount);
        return properties.businessProtocolVersion;
    }

    private static final void pcSetbusinessProtocolVersion(ConsumptionProperties properties, String businessProtocolVersion)
    {
        if (properties.pcStateManager == null)
        {
            properties.businessProtocolVersion = businessProtocolVersion;
            return;
        }
        else
        {
            properties.pcStateManager.settingStringField(properties, 1 + pcInheritedFieldCount, properties.businessProtocolVersion, businessProtocolVersion, 0);
            return;
        }
    }

    private static final long pcGetjpaId(ConsumptionProperties properties)
    {
        if (properties.pcStateManager == null)
            return properties.jpaId;
        properties.pcStateManager.accessingField(2 + pcInheritedFieldCount);
        return properties.jpaId;
    }

    private static final void pcSetjpaId(ConsumptionProperties properties, long jpaId)
    {
        if (properties.pcStateManager == null)
        {
            properties.jpaId = jpaId;
            return;
        }
        else
        {
            properties.pcStateManager.settingLongField(properties, 2 + pcInheritedFieldCount, properties.jpaId, jpaId, 0);
            return;
        }
    }

    private static final int pcGetjpaVersion(ConsumptionProperties properties)
    {
        if (properties.pcStateManager == null)
            return properties.jpaVersion;
        properties.pcStateManager.accessingField(3 + pcInheritedFieldCount);
        return properties.jpaVersion;
    }

    private static final void pcSetjpaVersion(ConsumptionProperties properties, int jpaVersion)
    {
        if (properties.pcStateManager == null)
        {
            properties.jpaVersion = jpaVersion;
            // An unmanaged version assignment also sets pcVersionInit, matching what
            // pcReplaceField does for the managed path.
            properties.pcVersionInit = true;
            return;
        }
        else
        {
            properties.pcStateManager.settingIntField(properties, 3 + pcInheritedFieldCount, properties.jpaVersion, jpaVersion, 0);
            return;
        }
    }

    private static final int pcGetmaxXfersPerPollingInterval(ConsumptionProperties properties)
    {
        if (properties.pcStateManager == null)
            return properties.maxXfersPerPollingInterval;
        properties.pcStateManager.accessingField(4 + pcInheritedFieldCount);
        return properties.maxXfersPerPollingInterval;
    }

    private static final void pcSetmaxXfersPerPollingInterval(ConsumptionProperties properties, int maxXfersPerPollingInterval)
    {
        if (properties.pcStateManager == null)
        {
            properties.maxXfersPerPollingInterval = maxXfersPerPollingInterval;
            return;
        }
        else
        {
            properties.pcStateManager.settingIntField(properties, 4 + pcInheritedFieldCount, properties.maxXfersPerPollingInterval, maxXfersPerPollingInterval, 0);
            return;
        }
    }

    private static final List pcGetmetadataItems(ConsumptionProperties properties)
    {
        // Returns a raw List; callers such as copyInto and getMetadataByName cast it to List of
        // ConsumptionMetadata.
        if (properties.pcStateManager == null)
            return properties.metadataItems;
        properties.pcStateManager.accessingField(5 + pcInheritedFieldCount);
        return properties.metadataItems;
    }

    private static final void pcSetmetadataItems(ConsumptionProperties properties, List metadataItems)
    {
        if (properties.pcStateManager == null)
        {
            properties.metadataItems = metadataItems;
            return;
        }
        else
        {
            properties.pcStateManager.settingObjectField(properties, 5 + pcInheritedFieldCount, properties.metadataItems, metadataItems, 0);
            return;
        }
    }

    private static final long pcGetpollingInterval(ConsumptionProperties properties)
    {
        if (properties.pcStateManager == null)
            return properties.pollingInterval;
        properties.pcStateManager.accessingField(6 + pcInheritedFieldCount);
        return properties.pollingInterval;
    }

    private static final void pcSetpollingInterval(ConsumptionProperties properties, long pollingInterval)
    {
        if (properties.pcStateManager == null)
        {
            properties.pollingInterval = pollingInterval;
            return;
        }
        else
        {
            properties.pcStateManager.settingLongField(properties, 6 + pcInheritedFieldCount, properties.pollingInterval, pollingInterval, 0);
            return;
        }
    }

    private static final List pcGetpreferredNodes(ConsumptionProperties properties)
    {
        if (properties.pcStateManager == null)
            return properties.preferredNodes;
        properties.pcStateManager.accessingField(7 + pcInheritedFieldCount);
        return properties.preferredNodes;
    }

    private static final void pcSetpreferredNodes(ConsumptionProperties properties, List preferredNodes)
    {
        if (properties.pcStateManager == null)
        {
            properties.preferredNodes = preferredNodes;
            return;
        }
        else
        {
            properties.pcStateManager.settingObjectField(properties, 7 + pcInheritedFieldCount, properties.preferredNodes, preferredNodes, 0);
            return;
        }
    }

    private static final String pcGetreceiverPartyId(ConsumptionProperties properties)
    {
        if (properties.pcStateManager == null)
            return properties.receiverPartyId;
        properties.pcStateManager.accessingField(8 + pcInheritedFieldCount);
        return properties.receiverPartyId;
    }

    private static final void pcSetreceiverPartyId(ConsumptionProperties properties, String receiverPartyId)
    {
        if (properties.pcStateManager == null)
        {
            properties.receiverPartyId = receiverPartyId;
            return;
        }
        else
        {
            properties.pcStateManager.settingStringField(properties, 8 + pcInheritedFieldCount, properties.receiverPartyId, receiverPartyId, 0);
            return;
        }
    }

    private static final String pcGetsenderPartyId(ConsumptionProperties properties)
    {
        if (properties.pcStateManager == null)
            return properties.senderPartyId;
        properties.pcStateManager.accessingField(9 + pcInheritedFieldCount);
        return properties.senderPartyId;
    }

    private static final void pcSetsenderPartyId(ConsumptionProperties properties, String senderPartyId)
    {
        if (properties.pcStateManager == null)
        {
            properties.senderPartyId = senderPartyId;
            return;
        }
        else
        {
            properties.pcStateManager.settingStringField(properties, 9 + pcInheritedFieldCount, properties.senderPartyId, senderPartyId, 0);
            return;
        }
    }

    private static final boolean pcGetusePreferredNodes(ConsumptionProperties properties)
    {
        if (properties.pcStateManager == null)
            return properties.usePreferredNodes;
        properties.pcStateManager.accessingField(10 + pcInheritedFieldCount);
        return properties.usePreferredNodes;
    }

    private static final void pcSetusePreferredNodes(ConsumptionProperties properties, boolean usePreferredNodes)
    {
        if (properties.pcStateManager == null)
        {
            properties.usePreferredNodes = usePreferredNodes;
            return;
        }
        else
        {
            properties.pcStateManager.settingBooleanField(properties, 10 + pcInheritedFieldCount, properties.usePreferredNodes, usePreferredNodes, 0);
            return;
        }
    }

    public Boolean pcIsDetached()
    {
        // A managed object takes the state manager's answer as TRUE or FALSE.
        if (pcStateManager != null)
        {
            if (pcStateManager.isDetached())
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
        }
        // Unmanaged, it counts as detached with a detached state other than the DESERIALIZED
        // marker, a nonzero version or the version-init flag; otherwise null means it cannot tell.
        // A newly constructed object hits the null case.
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
            return Boolean.TRUE;
        if (jpaVersion != 0)
            return Boolean.TRUE;
        if (pcVersionInit)
            return Boolean.TRUE;
        else
            return null;
    }

    public Object pcGetDetachedState()
    {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object detachedState)
    {
        pcDetachedState = detachedState;
    }

    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        // Reads must follow the exact order of writeExternal: unmanaged data, detached state,
        // state manager, then the fields in index order.
        pcReadUnmanaged(input);
        pcSetDetachedState(input.readObject());
        // Goes through pcReplaceStateManager rather than assigning the field; when the writer had
        // no manager the value read is null.
        pcReplaceStateManager((StateManager)input.readObject());
        businessProtocolType = (String)input.readObject();
        businessProtocolVersion = (String)input.readObject();
        jpaId = input.readLong();
        jpaVersion = input.readInt();
        maxXfersPerPollingInterval = input.readInt();
        metadataItems = (List)input.readObject();
        // 5 and 7 are the indices of metadataItems and preferredNodes, passed here without the
        // inherited field offset.
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(5);
        pollingInterval = input.readLong();
        preferredNodes = (List)input.readObject();
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(7);
        receiverPartyId = (String)input.readObject();
        senderPartyId = (String)input.readObject();
        usePreferredNodes = input.readBoolean();
    }

    // Empty hook for data outside the managed fields; whatever an override reads must match what
    // pcWriteUnmanaged writes.
    protected void pcReadUnmanaged(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
    }

    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        // When a managed object's state manager reports that writeDetached wrote the object,
        // nothing more is written here; otherwise the fields follow.
        pcWriteUnmanaged(output);
        if (pcStateManager != null)
        {
            if (pcStateManager.writeDetached(output))
                return;
        }
        else
        {
            // An unmanaged object writes its detached state and then null where a state manager
            // would be, so the two readObject calls in readExternal stay aligned.
            output.writeObject(pcGetDetachedState());
            output.writeObject(null);
        }
        output.writeObject(businessProtocolType);
        output.writeObject(businessProtocolVersion);
        output.writeLong(jpaId);
        output.writeInt(jpaVersion);
        output.writeInt(maxXfersPerPollingInterval);
        output.writeObject(metadataItems);
        output.writeLong(pollingInterval);
        output.writeObject(preferredNodes);
        output.writeObject(receiverPartyId);
        output.writeObject(senderPartyId);
        output.writeBoolean(usePreferredNodes);
    }

    // Empty hook mirrored by pcReadUnmanaged; both run before any managed data so their positions
    // in the stream match.
    protected void pcWriteUnmanaged(ObjectOutput output)
        throws IOException
    {
    }
}
