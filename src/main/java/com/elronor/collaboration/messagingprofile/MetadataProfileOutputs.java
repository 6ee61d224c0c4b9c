/*
 * Holds one outbound metadata profile output as a persistent entity: a local community and partner
 * party with their routing ids, an optional delivery exchange, a sender VDA role, several flags,
 * an ordered list of key/value attributes and a list of outbound agreements. The public accessors
 * go through private static pcGet/pcSet helpers, which touch the raw field while no OpenJPA
 * StateManager is attached and otherwise report each read or write to that manager by field index.
 * The numbering comes from pcFieldNames, which lists the fields alphabetically from 0 to 13.
 * pcReplaceField, pcProvideField, pcCopyField, the helpers and the registration in the static
 * blocks all use that same numbering. copy and copyInto make fresh copies of the two child lists
 * but share the referenced entities. writeExternal and readExternal must process the fields in the
 * same order.
 */
package com.elronor.collaboration.messagingprofile;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.agreements.AgreementInfo;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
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
 * Stored in the MetadataProfileOutputs table. Attributes and agreements are owned child lists
 * joined by owner-id columns, kept in order by a Sequence column, and persist and remove cascade
 * to them. senderVdaRole starts as "Customer" and the attribute list starts empty through field
 * initialisers, while the agreement list is created in the no-arg constructor. pcClearFields sets
 * all three back to null.
 */
@Entity
@Table(name = "MetadataProfileOutputs")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification = "these are OpenJpa findbug errors")
public class MetadataProfileOutputs extends AbstractPersistableObject implements Copyable, PersistenceCapable,
        Externalizable {

    /** The set of legal values for {@link #senderVdaRole}. */
    private static final String[] VALID_ROLES = { "Customer", "Supplier" };
    /** Community using this metadata profile (for outbound messages). */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "CommunityOID")
    private LocalParty community;
    
    /** Absolute exchange to use for this profile. */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "DeliveryExchangeOID")
    private ExchangePoint deliveryExchange;
    
    /** The JPA object id. */
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;
    /**
     * The JPA version. 
     */
    @Version
    @Column(name="JdoVersion")
    private int jpaVersion;
    /** The list of metadata profile output attributes. */
    @OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @JoinColumn(name = "OwningMetadataProfileOutputOID", nullable = false)
    @OrderColumn(name = "Sequence")
    @ElementDependent(value = true)
    private List<MetadataProfileOutputAttributes> metadataProfileOutputAttributes = new ArrayList<MetadataProfileOutputAttributes>();
    
    /** The metadata profile output name. */
    @Column(name = "Name")
    private String name;
    
    /** Whether outbound agreements are enabled. */
    @Column(name = "EnableOutboundAgreements")
    private boolean enableOutboundAgreements;
    
    /** The outbound agreements. */
    @OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @JoinColumn(name = "OwningComponentOID", nullable = false)
    @OrderColumn(name = "Sequence")
    @ElementDependent(value = true)
    private List<AgreementInfo> outboundAgreements;
    
    /** Routing ID of the community. */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "CommunityRoutingIdOID")
    private RoutingId routingId;
    
    /** The sender's VDA role for outbound traffic */
    @Column(name = "SenderVdaRole")
    private String senderVdaRole = "Customer";
    
    /** Partner the community is allowed to send documents matching the document
     * profile to.
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "PartyOID")
    private Party party;
    
    /** Routing ID of the partner. */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "PartnerRoutingIdOID")
    private RoutingId partnerRoutingId;
    
    /** Signifies whether to override any document detection this message may
     * also go through.
     */
    @Column(name = "OverrideDocumentDetection")
    private boolean overrideDocumentDetection;

    /** Flag deciding whether the metadata profile output requires a delivery
     * exchange.
     */
    @Column(name = "SpecifyDeliveryExchange")
    private boolean specifyDeliveryExchange;

    //
    // Constructors
    //

    /**
     * Default Constructor.
     */
    public MetadataProfileOutputs() {
        super();
        
        // No state manager is attached yet, so this writes the field directly. Instances that
        // pcNewInstance builds with cleared set lose this list again in pcClearFields.
        pcSetoutboundAgreements(this, new ArrayList<AgreementInfo>());
    }

    /**
     * Full Constructor.
     *
     * @param name The metadata profile output name.
     */
    public MetadataProfileOutputs(String name) {
        // Chaining to the no-arg constructor first makes sure the outbound agreement list exists
        // before the name is stored.
        this();
        // Assigned straight to the field; with no state manager during construction this has the
        // same effect as pcSetname.
        this.name = name;
    }

    /**
     * Returns this object's JPA object id.
     * @return The JPA object id.
     */
    public long getJpaId() {
        // The id is a primitive, so it reads 0 until the persistence layer fills it through
        // pcReplaceField or pcCopyKeyFieldsFromObjectId.
        return pcGetjpaId(this);
    }

    /**
     * Returns this object's JPA version.
     * @return The JPA version.
     */
    public int getJpaVersion() {
        // Backs optimistic locking through @Version; pcGetVersion returns the same number boxed
        // when the object is unmanaged.
        return pcGetjpaVersion(this);
    }
    

    /**
     * Returns this metadata profile output name.
     *
     * @return The metadata profile output name.
     */
    public String getName() {
        return pcGetname(this);
    }

    /**
     * Sets this metadata profile output name.
     *
     * @param name The metadata profile output name.
     */
    public void setName(String name) {
        pcSetname(this, name);
    }

    /**
     * Returns the {@link Party} using this metadata profile (for outbound messages).
     *
     * @return The {@link Party}.
     */
    public LocalParty getCommunity() {
        // The relation is lazily fetched, so on a managed instance the read is first reported to
        // the state manager at index 0.
        return pcGetcommunity(this);
    }

    /**
     * Sets the {@link Party} using this metadata profile (for outbound messages).
     *
     * @param community The {@link Party}.
     */
    public void setCommunity(LocalParty community) {
        pcSetcommunity(this, community);
    }

    /**
     * Get the routing ID for this localparty combination.
     *
     * @return The routing ID.
     */
    public RoutingId getRoutingId() {
        // This is the community's routing id; the partner side has its own, separate
        // partnerRoutingId.
        return pcGetroutingId(this);
    }

    /**
     * Set the routing ID for this localparty combination.
     *
     * @param routingId The RoutingId
     */
    public void setRoutingId(RoutingId routingId) {
        pcSetroutingId(this, routingId);
    }
    

    /**
     * Returns the {@link Party} this metadata profile output is associated to.
     *
     * @return The {@link Party}.
     */
    public Party getParty() {
        return pcGetparty(this);
    }

    /**
     * Sets the {@link Party} this metadata profile output is associated to.
     *
     * @param party The {@link Party}.
     */
    public void setParty(Party party) {
        pcSetparty(this, party);
    }

    /**
     * Returns flag deciding whether this metadata profile requires a delivery
     * exchange to be specified.
     *
     * @return <code>true</code> if the metadata profile output has a specified
     *         delivery exchange.
     */
    public boolean isSpecifyDeliveryExchange() {
        // The flag is stored on its own; nothing in this class checks it against whether
        // deliveryExchange is actually set.
        return pcGetspecifyDeliveryExchange(this);
    }

    /**
     * Sets flag deciding whether this metadata profile requires a delivery
     * exchange to be specified.
     *
     * @param specifyDeliveryExchange <code>true</code> if this metadataprofile
     *            output requires a delivery exchange to be specified,
     *            <code>false</code> otherwise.
     */
    public void setSpecifyDeliveryExchange(boolean specifyDeliveryExchange) {
        pcSetspecifyDeliveryExchange(this, specifyDeliveryExchange);
    }

    /**
     * Returns the delivery exchange for the partner and metadata profile combination.
     *
     * @return the delivery exchange point.
     */
    public ExchangePoint getDeliveryExchange() {
        return pcGetdeliveryExchange(this);
    }

    /**
     * Sets the delivery exchange for the partner and metadata profile combination.
     *
     * @param deliveryExchange the new delivery exchange.
     */
    public void setDeliveryExchange(ExchangePoint deliveryExchange) {
        // Setting or clearing the exchange leaves specifyDeliveryExchange untouched.
        pcSetdeliveryExchange(this, deliveryExchange);
    }

    /**
     * Returns the object id of the delivery exchange as a String.
     *
     * @return the delivery exchange object id, or an empty string if none is set.
     */
    public String getDeliveryExchangeOverrideId() {
        // The result is never null: with no exchange set, the empty string comes back instead of
        // an object id, so callers can use it without a null check.
        return pcGetdeliveryExchange(this) != null
            ? pcGetdeliveryExchange(this).getObjectIdAsString() : "";
    }

    /**
     * Get the partnerRoutingId for this RoutingId.
     * @return the partnerRoutingId for this RoutingId.
     */
    public RoutingId getPartnerRoutingId() {
        return pcGetpartnerRoutingId(this);
    }

    /**
     * Set the default partnerRoutingId for this localparty combination.
     *
     * @param partnerRoutingId the partnerRoutingId for this RoutingId.
     */
    public void setPartnerRoutingId(RoutingId partnerRoutingId) {
        pcSetpartnerRoutingId(this, partnerRoutingId);
    }             

    /**  
     * Returns the VDA role used for messages we send to this MDP.
     * Defaults to "Customer" if unset.
     
     * @return The VDA role used for messages we send to this MDP
     */
    public String getSenderVdaRole() {
        // pcClearFields stores null here, so an instance built cleared and never filled would
        // otherwise return null; this read maps that case to the same default the field
        // initialiser uses.
        return pcGetsenderVdaRole(this) == null ? "Customer" : pcGetsenderVdaRole(this);
    }

    /**
     * Set the VDA role used for messages we send to this MDP.
     * @param senderVdaRole The VDA role used for messages we send to this MDP.
     *         Must be one of Customer or Supplier.
     */
    public void setSenderVdaRole(String senderVdaRole) {
        // Stores whatever it is given, including null or a role outside VALID_ROLES;
        // setRoleIfValid is the path that checks the value and applies the default.
        pcSetsenderVdaRole(this, senderVdaRole);
    }   

    /**
     * Returns the override flag for document detection.
     * @return The override flag for document detection.
     */
    public boolean isOverrideDocumentDetection() {
        return pcGetoverrideDocumentDetection(this);
    }

    /**
     * Sets the override flag for document detection.
     * @param overrideDocumentDetection The override flag for document detection.
     */
    public void setOverrideDocumentDetection(boolean overrideDocumentDetection) {
        pcSetoverrideDocumentDetection(this, overrideDocumentDetection);
    }

    /**
     * Returns the list of metadata Profile Output attributes.
     * @return The list of {@link MetadataProfileOutputAttributes}
     */
    public List<MetadataProfileOutputAttributes> getMetadataProfileOutputAttributes() {
        // Hands back the field's own list rather than a copy, so callers' changes go straight into
        // the persistent collection.
        return pcGetmetadataProfileOutputAttributes(this);
    }

    /**
     * Adds a {@link MetadataProfileOutputAttributes} to the list of attributes.
     * @param metadataProfileOutputAttribute The attributes to add.
     */
    public void addMetadataProfileOutputAttributes(MetadataProfileOutputAttributes
                                                   metadataProfileOutputAttribute) {
        // Appends at the end, so with @OrderColumn the new element takes the last position. Throws
        // NullPointerException if the list is null, as after pcClearFields without a later load.
        pcGetmetadataProfileOutputAttributes(this).add(metadataProfileOutputAttribute);
    }

    /**
     * Sets the list of {@link MetadataProfileOutputAttributes}.
     * @param list The list of {@link MetadataProfileOutputAttributes}.
     */
    public void setMetadataProfileOutputAttributes(List<MetadataProfileOutputAttributes>
                                                   list) {
        // Replaces the list reference as a whole; elements of the previous list are not removed by
        // this call.
        pcSetmetadataProfileOutputAttributes(this, list);
    }

    /**
     * Checks to see if outbound agreements are enabled.
     * @return <code>true</code> outbound agreements are enabled.
     */
    public boolean isEnableOutboundAgreements() {
        return pcGetenableOutboundAgreements(this);
    }

    /**
     * Sets whether outbound agreements are enabled.
     * @param enableOutboundAgreements <code>true</code> outbound agreements are enabled.
     */
    public void setEnableOutboundAgreements(boolean enableOutboundAgreements) {
        pcSetenableOutboundAgreements(this, enableOutboundAgreements);
    }

    /**
     * Gets the outbound agreement infos.
     * @return The outbound agreements.
     */
    public List<AgreementInfo> getOutboundAgreements() {
        // Returns the live list, like the attribute getter, so edits through it change this
        // entity.
        return pcGetoutboundAgreements(this);
    }
    
    /**
     * Adds an outbound agreement.
     * @param info The outbound agreement info.
     * @return true if added.
     */
    public boolean addOutboundAgreement(AgreementInfo info) {
        // Returns the result of List.add, which for the ArrayList or LinkedList set in this class
        // is true.
        return pcGetoutboundAgreements(this).add(info);
    }
    
    /**
     * Deletes all the outbound agreement infos for this component.
     */
    public void clearOutboundAgreements() {
        // An explicit iterator is used so each element can be unlinked with iter.remove()
        // mid-loop; removing through the list inside a for-each loop would throw
        // ConcurrentModificationException.
        Iterator<AgreementInfo> iter = pcGetoutboundAgreements(this).iterator();
        while (iter.hasNext()) {
            AgreementInfo acm = iter.next();
            iter.remove();
            // The element is unlinked from the list first and only then asked to remove itself, so
            // the list no longer holds it by that point.
            acm.remove();
        }
    }
    
    /**
     * Removes an outbound agreement info.
     * @param info The outbound agreement info.
     */
    public void removeOutboundAgreement(AgreementInfo info) {
        // Unlinks the element and then deletes it through the entity manager bound to the current
        // context, so this must run where PersistenceUtil.currentEntityManager() yields one. When
        // info is not in the list, the list stays unchanged but the delete call still runs.
        pcGetoutboundAgreements(this).remove(info);
        PersistenceUtil.currentEntityManager().remove(info);
    }
    /**
     * Check equality against another object.
     *
     * @param o The other object to check equality against.
     * @return <code>true</code> if the objects are equal, <code>false</code>
     *      otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also rejects null and lets a subclass instance compare equal.
        if (!(o instanceof MetadataProfileOutputs)) {
            return false;
        }

        MetadataProfileOutputs that = (MetadataProfileOutputs) o;

        // Each reference field below uses the same null-safe test: two nulls match, a single null
        // fails, and otherwise the field's equals decides.
        if (pcGetname(this) != null ? !pcGetname(this).equals(pcGetname(that)) : pcGetname(that) != null) {
            return false;
        }
        if (pcGetoverrideDocumentDetection(this) != pcGetoverrideDocumentDetection(that)) {
            return false;
        }
        if (pcGetspecifyDeliveryExchange(this) != pcGetspecifyDeliveryExchange(that)) {
            return false;
        }
        if (pcGetdeliveryExchange(this) != null
                ? !pcGetdeliveryExchange(this).equals(pcGetdeliveryExchange(that))
                         :  pcGetdeliveryExchange(that) != null) {
            return false;
        }
        if (pcGetpartnerRoutingId(this) != null
            ? !pcGetpartnerRoutingId(this).equals(pcGetpartnerRoutingId(that))
                     :  pcGetpartnerRoutingId(that) != null) {
            return false;
        }
        if (pcGetparty(this) != null
                ? !pcGetparty(this).equals(pcGetparty(that))
                         :  pcGetparty(that) != null) {
            return false;
        }
        // List.equals compares elements pairwise in order whatever the list class, so an ArrayList
        // here and the LinkedList that copyInto builds can still be equal when their elements are.
        if (pcGetmetadataProfileOutputAttributes(this) != null
                ? !pcGetmetadataProfileOutputAttributes(this).equals(pcGetmetadataProfileOutputAttributes(that))
                         :  pcGetmetadataProfileOutputAttributes(that) != null) {
            return false;
        }
        // Community, routingId, senderVdaRole, enableOutboundAgreements, outboundAgreements, jpaId
        // and jpaVersion take no part, so two instances that differ only in those compare equal.
        return true;
    }

    /**
     * Get an object hash code.
     *
     * @return The object hash code.
     */
    @Override
    public int hashCode() {
        // Folds in exactly the seven fields that equals compares, so equal instances get equal
        // hash codes.
        int result = (pcGetparty(this) != null ? pcGetparty(this).hashCode() : 0);
        result = 31 * result + (pcGetname(this) != null ? pcGetname(this).hashCode() : 0);
        result = 31 * result + (pcGetspecifyDeliveryExchange(this) ? 1 : 0);
        result = 31 * result + (pcGetdeliveryExchange(this) != null ? pcGetdeliveryExchange(this).hashCode() : 0);
        result = 31 * result + (pcGetpartnerRoutingId(this) != null ? pcGetpartnerRoutingId(this).hashCode() : 0);
        result = 31 * result + (pcGetoverrideDocumentDetection(this) ? 1 : 0);
        // Worked example: party null, name "a" (hash 97), specifyDeliveryExchange true, other
        // references null, override false, empty attribute list (hash 1). The steps give 97, 3008,
        // 93248, 2890688, 89611328, and then 31 × 89611328 + 1 = 2777951169, which wraps in int
        // arithmetic to -1517016127.
        result = 31 * result
            + (pcGetmetadataProfileOutputAttributes(this) != null ? pcGetmetadataProfileOutputAttributes(this).hashCode() : 0);
        return result;
    }

    /**
     * Get a copy of this object.
     *
     * @return The copy instance.
     */
    public Object copy() {
        // The new instance has no state manager, so every pcSet call in copyInto writes its field
        // directly. copyInto never sets jpaId or jpaVersion, so the copy keeps 0 for both.
        Object theCopy = new MetadataProfileOutputs();
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * Copy the contents of this object into the destination object.
     *
     * @param destination The destination for the copy.
     */
    public void copyInto(Object destination) {
        // A null destination is silently ignored; a destination of any other type fails the cast
        // below with ClassCastException.
        if (destination == null) {
            return;
        }

        MetadataProfileOutputs theCopy = (MetadataProfileOutputs) destination;

        // The name, the flags and the party, delivery exchange and partner routing id are assigned
        // as the same references, so the copy shares those entities with this object.
        pcSetname(theCopy, pcGetname(this));
        pcSetparty(theCopy, pcGetparty(this));
        pcSetspecifyDeliveryExchange(theCopy, pcGetspecifyDeliveryExchange(this));
        pcSetdeliveryExchange(theCopy, pcGetdeliveryExchange(this));
        pcSetpartnerRoutingId(theCopy, pcGetpartnerRoutingId(this));
        pcSetoverrideDocumentDetection(theCopy, pcGetoverrideDocumentDetection(this));
        pcSetenableOutboundAgreements(theCopy, pcGetenableOutboundAgreements(this));
        // The attribute list is copied deeply: the destination gets a new LinkedList of each
        // element's copy(), replacing whatever list it held. When this object's list is null, the
        // destination's list is left as it was.
        if (pcGetmetadataProfileOutputAttributes(this) != null) {
            pcSetmetadataProfileOutputAttributes(theCopy, new LinkedList<MetadataProfileOutputAttributes>());
            for (MetadataProfileOutputAttributes metadataProfileOutputAttribute
                     : (List<MetadataProfileOutputAttributes>) pcGetmetadataProfileOutputAttributes(this)) {
                pcGetmetadataProfileOutputAttributes(theCopy).add(
                    (MetadataProfileOutputAttributes)
                        metadataProfileOutputAttribute.copy());
            }
        }
        // Reads through the public getters, which call pcGetcommunity and pcGetroutingId, so the
        // effect matches the direct pcGet calls used elsewhere.
        pcSetcommunity(theCopy, getCommunity());
        pcSetroutingId(theCopy, getRoutingId());
        // Copies the raw field, so a null role stays null in the copy instead of becoming
        // "Customer".
        pcSetsenderVdaRole(theCopy, pcGetsenderVdaRole(this));
        
        // Outbound agreement properties
        pcSetenableOutboundAgreements(theCopy, pcGetenableOutboundAgreements(this));
        // Same deep-copy rule as for the attributes. Elements go through addOutboundAgreement on
        // the copy, which appends to the new LinkedList just installed.
        if (pcGetoutboundAgreements(this) != null) {
            pcSetoutboundAgreements(theCopy, new LinkedList<AgreementInfo>());
            for (AgreementInfo info : (List<AgreementInfo>) pcGetoutboundAgreements(this)) {
                theCopy.addOutboundAgreement((AgreementInfo) info.copy());
            }
        }
    }

    /**
     * Sets {@link #senderVdaRole} (for outbound messages) to the provided value,
     * defaulting to "Customer" if the provided string is null or empty.
     *
     * @param newRole the value to set {@link #senderVdaRole} to.
     * @throws IllegalArgumentException if <code>newRole</code> is not null or empty
     *         and is not equal to one of the values specified in
     *         {@link #VALID_ROLES}.
     */
    public void setRoleIfValid(String newRole) {
        if (StringUtil.isNullOrEmpty(newRole)) {
            pcSetsenderVdaRole(this, "Customer"); // use the default if null or empty is specified
            return;
        }

        // The match is exact and case-sensitive: "Supplier" is stored, while "supplier" or "
        // Supplier" falls through to the exception.
        for (String validRole : VALID_ROLES) {
            if (validRole.equals(newRole)) {
                pcSetsenderVdaRole(this, newRole);
                return;
            }
        }
        // For "supplier" the message reads Illegal VDA role 'supplier' (must be one of: [Customer,
        // Supplier]); the stored role is left unchanged when this throws.
        throw new IllegalArgumentException(
            String.format("Illegal VDA role '%s' (must be one of: %s)", newRole, Arrays.toString(VALID_ROLES)));
    }
    
    /**
     * Returns the metadata profile output attribute keys, sorted and
     * without duplicates.
     * If there are no attributes, the method returns an empty array.
     *
     * @return  Sorted array of metadata profile output attribute keys. 
     *          The array is empty if there are no attributes.
     */
    public String[] getSortedMetadataProfileOutputAttributeKeys() {
        // A TreeSet sorts the keys and drops duplicates.
        Set<String> names = new TreeSet<String>();
        // Iterates the list without a null check, so the attribute list must be non-null. A null
        // key makes TreeSet.add throw NullPointerException under natural ordering. Example: keys
        // b, a, b yield [a, b].
        for (MetadataProfileOutputAttributes prop
                 : (List<MetadataProfileOutputAttributes>) pcGetmetadataProfileOutputAttributes(this)) {
            names.add(prop.getAttributeKey());
        }

        // There are no keys in both branches' empty case; with keys present, toArray fills the
        // sized array in sorted order.
        if (names.isEmpty()) {
            return new String[0];
        } else {
            return names.toArray(new String[names.size()]);
        }
    }
    
    /**
     * Returns the metadata profile output attribute values, ordered by their
     * attribute keys. For a key that occurs more than once, the last value wins.
     * If there are no attributes, the method returns an empty array.
     *
     * @return Metadata profile attribute values, one per attribute key, sorted by key.
     *         The array may be empty.
     */
    public String[] getSortedMetadataProfileOutputAttributeValues() {
       
        // A TreeMap keeps one entry per key in natural key order, so this result lines up index by
        // index with getSortedMetadataProfileOutputAttributeKeys: same keys, same order, same
        // length.
        Map<String, String> valueMap = new TreeMap<String, String>();
                
        for (MetadataProfileOutputAttributes prop
                 : (List<MetadataProfileOutputAttributes>) pcGetmetadataProfileOutputAttributes(this)) {
            // A later put replaces the earlier value: pairs (b,1), (a,2), (b,3) give the map {a=2,
            // b=3} and the array [2, 3]. Null values are kept, but a null key throws
            // NullPointerException.
            valueMap.put(prop.getAttributeKey(), prop.getAttributeValue());
        }
        
        // values() iterates in key order, which is what puts the array in step with the sorted
        // keys.
        return valueMap.values().toArray(new String[valueMap.size()]);
        
    }
    
    /**
     * Clears all metadata profile output attributes from this object.
     */
    public void clearMetadataProfileOutputAttributes() {
        // Same unlink-then-remove order as clearOutboundAgreements, for the same reason: the
        // iterator lets the loop shrink the list while walking it.
        Iterator<MetadataProfileOutputAttributes> iter = pcGetmetadataProfileOutputAttributes(this).iterator();
        while (iter.hasNext()) {
            MetadataProfileOutputAttributes mpoAtt = iter.next();
            iter.remove();
            mpoAtt.remove();
        }
    }

    /**
     * Create a String representation of this object.
     *
     * @return The metadata profile output description.
     */
    @Override
    public String toString() {
        // Returns null when no name is set, because getName passes the stored field through
        // unchanged.
        return getName();
    }

    // Field names indexed by the managed-field number used in every switch and pcGet/pcSet helper
    // below; the entries are alphabetical and are filled by the first static initialiser.
    private static String[] pcFieldNames = new String[14];
    // Types at the same indices as pcFieldNames; primitive fields use the wrapper classes' TYPE
    // constants.
    private static Class[] pcFieldTypes;
    // One flag byte per field index, stored as given and passed unchanged to PCRegistry with the
    // names and types.
    private static byte[] pcFieldFlags;
    // Never assigned in this class, so it is still null when handed to PCRegistry.register.
    private static Class pcPCSuperclass;
    // Private and never assigned, so it stays 0. Every "n + pcInheritedFieldCount" index therefore
    // equals n, and relative and absolute field numbers coincide.
    private static int pcInheritedFieldCount;
    // Becomes true when jpaVersion is filled through pcReplaceField or through pcSetjpaVersion on
    // an unmanaged instance; pcIsDetached reads it to tell a set version from the default.
    protected transient boolean pcVersionInit;
    // Null while the object is unmanaged. Each pcGet/pcSet helper and each status query branches
    // on it.
    protected transient StateManager pcStateManager;
    // These class$ fields cache Class lookups lazily: each starts null and is filled on first use
    // through class$(name), then reused.
    static Class class$Lcom$elronor$collaboration$LocalParty;
    static Class class$Lcom$elronor$collaboration$transport$ExchangePoint;
    static Class class$Ljava$util$List;
    static Class class$Ljava$lang$String;
    static Class class$Lcom$elronor$collaboration$RoutingId;
    static Class class$Lcom$elronor$collaboration$Party;
    static Class class$Lcom$elronor$collaboration$messagingprofile$MetadataProfileOutputs;

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // Written as the first object of the Externalizable stream when no manager is attached, read
    // back first by readExternal, and checked by pcIsDetached.
    private transient Object pcDetachedState;

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object o) {
        pcDetachedState = o;
    }

    // Resets every managed field to its Java default, including the three that the initialisers or
    // the constructor gave non-null values. The caller must refill fields before the accessors
    // that assume non-null lists are used.
    protected void pcClearFields() {
        community = null;
        deliveryExchange = null;
        enableOutboundAgreements = false;
        jpaId = 0L;
        jpaVersion = 0;
        metadataProfileOutputAttributes = null;
        name = null;
        outboundAgreements = null;
        overrideDocumentDetection = false;
        partnerRoutingId = null;
        party = null;
        routingId = null;
        senderVdaRole = null;
        specifyDeliveryExchange = false;
    }

    // Builds through the no-arg constructor, optionally clears, attaches the given manager and
    // then loads jpaId from the id object. The constructor runs before the manager is set, so its
    // writes go straight to the fields.
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean cleared) {
        MetadataProfileOutputs result = new MetadataProfileOutputs();
        if (cleared) {
            result.pcClearFields();
        }
        result.pcStateManager = stateManager;
        // oid must be a LongId, otherwise the cast in pcCopyKeyFieldsFromObjectId throws
        // ClassCastException.
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    // Same as the variant above but without an id, so jpaId stays 0.
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean cleared) {
        MetadataProfileOutputs result = new MetadataProfileOutputs();
        if (cleared) {
            result.pcClearFields();
        }
        result.pcStateManager = stateManager;
        return result;
    }

    // Matches the 14 entries of pcFieldNames, pcFieldTypes and pcFieldFlags, and the case labels 0
    // to 13 in the switches.
    protected static int pcGetManagedFieldCount() {
        return 14;
    }

    // Pulls a new value for field i from the state manager into the raw field, with no
    // notification back. An index below pcInheritedFieldCount or past 13 throws
    // IllegalArgumentException. Example: i = 6 stores the string supplied for name.
    public void pcReplaceField(int i) {
        int relative = i - pcInheritedFieldCount;
        if (relative < 0) throw new IllegalArgumentException();
        switch (relative) {
        case 0:
            community = (LocalParty) pcStateManager.replaceObjectField(this, i);
            return;
        case 1:
            deliveryExchange = (ExchangePoint) pcStateManager.replaceObjectField(this, i);
            return;
        case 2:
            enableOutboundAgreements = pcStateManager.replaceBooleanField(this, i);
            return;
        case 3:
            jpaId = pcStateManager.replaceLongField(this, i);
            return;
        case 4:
            jpaVersion = pcStateManager.replaceIntField(this, i);
            // Marks the version as loaded, so pcIsDetached can answer true even when the loaded
            // value is 0.
            pcVersionInit = true;
            return;
        case 5:
            metadataProfileOutputAttributes = (List) pcStateManager.replaceObjectField(this, i);
            return;
        case 6:
            name = pcStateManager.replaceStringField(this, i);
            return;
        case 7:
            outboundAgreements = (List) pcStateManager.replaceObjectField(this, i);
            return;
        case 8:
            overrideDocumentDetection = pcStateManager.replaceBooleanField(this, i);
            return;
        case 9:
            partnerRoutingId = (RoutingId) pcStateManager.replaceObjectField(this, i);
            return;
        case 10:
            party = (Party) pcStateManager.replaceObjectField(this, i);
            return;
        case 11:
            routingId = (RoutingId) pcStateManager.replaceObjectField(this, i);
            return;
        case 12:
            senderVdaRole = pcStateManager.replaceStringField(this, i);
            return;
        case 13:
            specifyDeliveryExchange = pcStateManager.replaceBooleanField(this, i);
            return;
        default:
            throw new IllegalArgumentException();
        }
    }

    // Applies pcReplaceField to each listed index in array order; a bad index stops the loop with
    // the earlier fields already replaced.
    public void pcReplaceFields(int[] fields) {
        int length = fields.length;
        for (int i = 0; i < length; i++) {
            pcReplaceField(fields[i]);
        }
    }

    // The reverse direction of pcReplaceField: pushes the current raw value of field i to the
    // state manager under the same numbering.
    public void pcProvideField(int i) {
        int relative = i - pcInheritedFieldCount;
        if (relative < 0) throw new IllegalArgumentException();
        switch (relative) {
        case 0:
            pcStateManager.providedObjectField(this, i, community);
            return;
        case 1:
            pcStateManager.providedObjectField(this, i, deliveryExchange);
            return;
        case 2:
            pcStateManager.providedBooleanField(this, i, enableOutboundAgreements);
            return;
        case 3:
            pcStateManager.providedLongField(this, i, jpaId);
            return;
        case 4:
            pcStateManager.providedIntField(this, i, jpaVersion);
            return;
        case 5:
            pcStateManager.providedObjectField(this, i, metadataProfileOutputAttributes);
            return;
        case 6:
            pcStateManager.providedStringField(this, i, name);
            return;
        case 7:
            pcStateManager.providedObjectField(this, i, outboundAgreements);
            return;
        case 8:
            pcStateManager.providedBooleanField(this, i, overrideDocumentDetection);
            return;
        case 9:
            pcStateManager.providedObjectField(this, i, partnerRoutingId);
            return;
        case 10:
            pcStateManager.providedObjectField(this, i, party);
            return;
        case 11:
            pcStateManager.providedObjectField(this, i, routingId);
            return;
        case 12:
            pcStateManager.providedStringField(this, i, senderVdaRole);
            return;
        case 13:
            pcStateManager.providedBooleanField(this, i, specifyDeliveryExchange);
            return;
        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] fields) {
        int length = fields.length;
        for (int i = 0; i < length; i++) {
            pcProvideField(fields[i]);
        }
    }

    // Copies the raw field from source without telling any manager. The two list fields are copied
    // as references, so both instances then share one list object, unlike copyInto.
    protected void pcCopyField(MetadataProfileOutputs source, int i) {
        // Rebases i; with pcInheritedFieldCount at 0 this leaves i unchanged.
        i -= pcInheritedFieldCount;
        if (i < 0) throw new IllegalArgumentException();
        switch (i) {
        case 0:
            community = source.community;
            return;
        case 1:
            deliveryExchange = source.deliveryExchange;
            return;
        case 2:
            enableOutboundAgreements = source.enableOutboundAgreements;
            return;
        case 3:
            jpaId = source.jpaId;
            return;
        case 4:
            jpaVersion = source.jpaVersion;
            return;
        case 5:
            metadataProfileOutputAttributes = source.metadataProfileOutputAttributes;
            return;
        case 6:
            name = source.name;
            return;
        case 7:
            outboundAgreements = source.outboundAgreements;
            return;
        case 8:
            overrideDocumentDetection = source.overrideDocumentDetection;
            return;
        case 9:
            partnerRoutingId = source.partnerRoutingId;
            return;
        case 10:
            party = source.party;
            return;
        case 11:
            routingId = source.routingId;
            return;
        case 12:
            senderVdaRole = source.senderVdaRole;
            return;
        case 13:
            specifyDeliveryExchange = source.specifyDeliveryExchange;
            return;
        default:
            throw new IllegalArgumentException();
        }
    }

    // Both instances must share one existing manager. Different managers throw
    // IllegalArgumentException first; two unmanaged instances pass that check and then throw
    // IllegalStateException.
    public void pcCopyFields(Object other, int[] fields) {
        MetadataProfileOutputs objectUnderCopy = (MetadataProfileOutputs) other;
        if (objectUnderCopy.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        int length = fields.length;
        for (int i = 0; i < length; i++) {
            pcCopyField(objectUnderCopy, fields[i]);
        }
    }

    public Object pcGetGenericContext() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.fetchObjectId();
    }

    // Like the neighbouring status queries, this answers false (or null for the object queries)
    // when unmanaged and otherwise defers to the state manager.
    public boolean pcIsDeleted() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isDeleted();
    }

    public boolean pcIsDirty() {
        if (pcStateManager == null) {
            return false;
        }
        StateManager tmp = pcStateManager;
        RedefinitionHelper.dirtyCheck(tmp);
        return tmp.isDirty();
    }

    public boolean pcIsNew() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.serializing();
    }

    public void pcDirty(String field) {
        if (pcStateManager == null) {
            return;
        }
        pcStateManager.dirty(field);
    }

    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    // Unmanaged instances box the raw jpaVersion, so a never-persisted object reports 0.
    public Object pcGetVersion() {
        if (pcStateManager == null) {
            return new Integer(jpaVersion);
        }
        return pcStateManager.getVersion();
    }

    // Synchronized so two threads cannot swap managers at once. An existing manager chooses the
    // replacement, which may differ from the argument, while an unmanaged instance takes the
    // argument as is.
    public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException {
        if (this.pcStateManager != null) {
            this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
        } else {
            this.pcStateManager = stateManager;
        }
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object objectId) {
        throw new InternalException();
    }

    // Stores the id through the consumer at field 3, the jpaId slot in pcFieldNames; the id object
    // must be a LongId.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid) {
        LongId oidObj = (LongId) oid;
        consumer.storeLongField(3 + pcInheritedFieldCount, oidObj.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object input) {
        LongId oid = (LongId) input;
        jpaId = oid.getId();
    }

    // Builds a LongId for this class from the string form passed in, so o must be a String.
    public Object pcNewObjectIdInstance(Object o) {
        return new LongId((class$Lcom$elronor$collaboration$messagingprofile$MetadataProfileOutputs != null) ? class$Lcom$elronor$collaboration$messagingprofile$MetadataProfileOutputs : (class$Lcom$elronor$collaboration$messagingprofile$MetadataProfileOutputs = class$("com.elronor.collaboration.messagingprofile.MetadataProfileOutputs")), (String) o);
    }

    // Wraps the current raw jpaId, which is 0 if none has been assigned.
    public Object pcNewObjectIdInstance() {
        return new LongId((class$Lcom$elronor$collaboration$messagingprofile$MetadataProfileOutputs != null) ? class$Lcom$elronor$collaboration$messagingprofile$MetadataProfileOutputs : (class$Lcom$elronor$collaboration$messagingprofile$MetadataProfileOutputs = class$("com.elronor.collaboration.messagingprofile.MetadataProfileOutputs")), jpaId);
    }

    // The pcGet helpers share one shape. Unmanaged, they read the field directly. Managed, they
    // first report accessingField with the field's index, so the manager can act on the lazily
    // fetched field before the read, and then return it.
    private static final LocalParty pcGetcommunity(MetadataProfileOutputs that) {
        if (that.pcStateManager == null) return that.community;
        that.pcStateManager.accessingField(0 + pcInheritedFieldCount);
        return that.community;
    }

    // The pcSet helpers share one shape. Unmanaged, they write the field directly. Managed, they
    // pass the index, the current value and the new value to the state manager and do not write
    // the field here themselves.
    private static final void pcSetcommunity(MetadataProfileOutputs that, LocalParty val) {
        if (that.pcStateManager == null) {
            that.community = val;
            return;
        }
        that.pcStateManager.settingObjectField(that, 0 + pcInheritedFieldCount, that.community, val, 0);
    }

    private static final ExchangePoint pcGetdeliveryExchange(MetadataProfileOutputs that) {
        if (that.pcStateManager == null) return that.deliveryExchange;
        that.pcStateManager.accessingField(1 + pcInheritedFieldCount);
        return that.deliveryExchange;
    }

    private static final void pcSetdeliveryExchange(MetadataProfileOutputs that, ExchangePoint val) {
        if (that.pcStateManager == null) {
            that.deliveryExchange = val;
            return;
        }
        that.pcStateManager.settingObjectField(that, 1 + pcInheritedFieldCount, that.deliveryExchange, val, 0);
    }

    private static final boolean pcGetenableOutboundAgreements(MetadataProfileOutputs that) {
        if (that.pcStateManager == null) return that.enableOutboundAgreements;
        that.pcStateManager.accessingField(2 + pcInheritedFieldCount);
        return that.enableOutboundAgreements;
    }

    private static final void pcSetenableOutboundAgreements(MetadataProfileOutputs that, boolean val) {
        if (that.pcStateManager == null) {
            that.enableOutboundAgreements = val;
            return;
        }
        that.pcStateManager.settingBooleanField(that, 2 + pcInheritedFieldCount, that.enableOutboundAgreements, val, 0);
    }

    private static final long pcGetjpaId(MetadataProfileOutputs that) {
        if (that.pcStateManager == null) return that.jpaId;
        that.pcStateManager.accessingField(3 + pcInheritedFieldCount);
        return that.jpaId;
    }

    private static final void pcSetjpaId(MetadataProfileOutputs that, long val) {
        if (that.pcStateManager == null) {
            that.jpaId = val;
            return;
        }
        that.pcStateManager.settingLongField(that, 3 + pcInheritedFieldCount, that.jpaId, val, 0);
    }

    private static final int pcGetjpaVersion(MetadataProfileOutputs that) {
        if (that.pcStateManager == null) return that.jpaVersion;
        that.pcStateManager.accessingField(4 + pcInheritedFieldCount);
        return that.jpaVersion;
    }

    // Unlike the other setters, the unmanaged path also raises pcVersionInit, which feeds
    // pcIsDetached.
    private static final void pcSetjpaVersion(MetadataProfileOutputs that, int val) {
        if (that.pcStateManager == null) {
            that.jpaVersion = val;
            that.pcVersionInit = true;
            return;
        }
        that.pcStateManager.settingIntField(that, 4 + pcInheritedFieldCount, that.jpaVersion, val, 0);
    }

    // Returns a raw List; methods in this class cast it to the element type where they iterate it.
    private static final List pcGetmetadataProfileOutputAttributes(MetadataProfileOutputs that) {
        if (that.pcStateManager == null) return that.metadataProfileOutputAttributes;
        that.pcStateManager.accessingField(5 + pcInheritedFieldCount);
        return that.metadataProfileOutputAttributes;
    }

    private static final void pcSetmetadataProfileOutputAttributes(MetadataProfileOutputs that, List val) {
        if (that.pcStateManager == null) {
            that.metadataProfileOutputAttributes = val;
            return;
        }
        that.pcStateManager.settingObjectField(that, 5 + pcInheritedFieldCount, that.metadataProfileOutputAttributes, val, 0);
    }

    private static final String pcGetname(MetadataProfileOutputs that) {
        if (that.pcStateManager == null) return that.name;
        that.pcStateManager.accessingField(6 + pcInheritedFieldCount);
        return that.name;
    }

    private static final void pcSetname(MetadataProfileOutputs that, String val) {
        if (that.pcStateManager == null) {
            that.name = val;
            return;
        }
        that.pcStateManager.settingStringField(that, 6 + pcInheritedFieldCount, that.name, val, 0);
    }

    private static final List pcGetoutboundAgreements(MetadataProfileOutputs that) {
        if (that.pcStateManager == null) return that.outboundAgreements;
        that.pcStateManager.accessingField(7 + pcInheritedFieldCount);
        return that.outboundAgreements;
    }

    private static final void pcSetoutboundAgreements(MetadataProfileOutputs that, List val) {
        if (that.pcStateManager == null) {
            that.outboundAgreements = val;
            return;
        }
        that.pcStateManager.settingObjectField(that, 7 + pcInheritedFieldCount, that.outboundAgreements, val, 0);
    }

    private static final boolean pcGetoverrideDocumentDetection(MetadataProfileOutputs that) {
        if (that.pcStateManager == null) return that.overrideDocumentDetection;
        that.pcStateManager.accessingField(8 + pcInheritedFieldCount);
        return that.overrideDocumentDetection;
    }

    private static final void pcSetoverrideDocumentDetection(MetadataProfileOutputs that, boolean val) {
        if (that.pcStateManager == null) {
            that.overrideDocumentDetection = val;
            return;
        }
        that.pcStateManager.settingBooleanField(that, 8 + pcInheritedFieldCount, that.overrideDocumentDetection, val, 0);
    }

    private static final RoutingId pcGetpartnerRoutingId(MetadataProfileOutputs that) {
        if (that.pcStateManager == null) return that.partnerRoutingId;
        that.pcStateManager.accessingField(9 + pcInheritedFieldCount);
        return that.partnerRoutingId;
    }

    private static final void pcSetpartnerRoutingId(MetadataProfileOutputs that, RoutingId val) {
        if (that.pcStateManager == null) {
            that.partnerRoutingId = val;
            return;
        }
        that.pcStateManager.settingObjectField(that, 9 + pcInheritedFieldCount, that.partnerRoutingId, val, 0);
    }

    private static final Party pcGetparty(MetadataProfileOutputs that) {
        if (that.pcStateManager == null) return that.party;
        that.pcStateManager.accessingField(10 + pcInheritedFieldCount);
        return that.party;
    }

    private static final void pcSetparty(MetadataProfileOutputs that, Party val) {
        if (that.pcStateManager == null) {
            that.party = val;
            return;
        }
        that.pcStateManager.settingObjectField(that, 10 + pcInheritedFieldCount, that.party, val, 0);
    }

    private static final RoutingId pcGetroutingId(MetadataProfileOutputs that) {
        if (that.pcStateManager == null) return that.routingId;
        that.pcStateManager.accessingField(11 + pcInheritedFieldCount);
        return that.routingId;
    }

    private static final void pcSetroutingId(MetadataProfileOutputs that, RoutingId val) {
        if (that.pcStateManager == null) {
            that.routingId = val;
            return;
        }
        that.pcStateManager.settingObjectField(that, 11 + pcInheritedFieldCount, that.routingId, val, 0);
    }

    private static final String pcGetsenderVdaRole(MetadataProfileOutputs that) {
        if (that.pcStateManager == null) return that.senderVdaRole;
        that.pcStateManager.accessingField(12 + pcInheritedFieldCount);
        return that.senderVdaRole;
    }

    private static final void pcSetsenderVdaRole(MetadataProfileOutputs that, String val) {
        if (that.pcStateManager == null) {
            that.senderVdaRole = val;
            return;
        }
        that.pcStateManager.settingStringField(that, 12 + pcInheritedFieldCount, that.senderVdaRole, val, 0);
    }

    private static final boolean pcGetspecifyDeliveryExchange(MetadataProfileOutputs that) {
        if (that.pcStateManager == null) return that.specifyDeliveryExchange;
        that.pcStateManager.accessingField(13 + pcInheritedFieldCount);
        return that.specifyDeliveryExchange;
    }

    private static final void pcSetspecifyDeliveryExchange(MetadataProfileOutputs that, boolean val) {
        if (that.pcStateManager == null) {
            that.specifyDeliveryExchange = val;
            return;
        }
        that.pcStateManager.settingBooleanField(that, 13 + pcInheritedFieldCount, that.specifyDeliveryExchange, val, 0);
    }

    // Answers in this order. If managed, the manager decides. Otherwise a detached-state object
    // other than PersistenceCapable.DESERIALIZED means true, as does a non-zero version or a
    // version marked as set. Anything else returns null, meaning undecided; a fresh object from
    // the constructor reaches that case.
    public Boolean pcIsDetached() {
        if (pcStateManager != null) {
            if (pcStateManager.isDetached()) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }
        if ((pcGetDetachedState() != null) && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED)) {
            return Boolean.TRUE;
        }
        if (jpaVersion != 0) {
            return Boolean.TRUE;
        }
        if (pcVersionInit) {
            return Boolean.TRUE;
        }
        return null;
    }

    // Reads in the same order writeExternal writes: unmanaged hook, detached state, state manager,
    // then the 14 fields alphabetically. A change on one side must be mirrored on the other.
    public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
        pcReadUnmanaged(oi);
        pcSetDetachedState(oi.readObject());
        // A non-null manager read from the stream is installed through pcReplaceStateManager
        // before any field value is assigned.
        pcReplaceStateManager((StateManager) oi.readObject());
        community = (LocalParty) oi.readObject();
        deliveryExchange = (ExchangePoint) oi.readObject();
        enableOutboundAgreements = oi.readBoolean();
        jpaId = oi.readLong();
        jpaVersion = oi.readInt();
        metadataProfileOutputAttributes = (List) oi.readObject();
        if (pcStateManager != null) {
            // 5 and 7 are the indices of the two list fields, so the manager is told about each
            // list right after it is read; with no manager the lists stay as deserialized.
            pcStateManager.proxyDetachedDeserialized(5);
        }
        name = (String) oi.readObject();
        outboundAgreements = (List) oi.readObject();
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(7);
        }
        overrideDocumentDetection = oi.readBoolean();
        partnerRoutingId = (RoutingId) oi.readObject();
        party = (Party) oi.readObject();
        routingId = (RoutingId) oi.readObject();
        senderVdaRole = (String) oi.readObject();
        specifyDeliveryExchange = oi.readBoolean();
    }

    // Empty hook run first by readExternal; an override must read exactly what pcWriteUnmanaged
    // writes.
    protected void pcReadUnmanaged(ObjectInput oi) throws IOException, ClassNotFoundException {
    }

    // With a manager attached, writeDetached may write the object itself, and a true result ends
    // the method here. Without a manager, the detached state and a null placeholder for the
    // manager come first, matching the two objects readExternal reads before the fields.
    public void writeExternal(ObjectOutput oo) throws IOException {
        pcWriteUnmanaged(oo);
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(oo)) {
                return;
            }
        } else {
            oo.writeObject(pcGetDetachedState());
            oo.writeObject(null);
        }
        // The field order here mirrors readExternal. Primitives use typed writes and must be read
        // back with the matching typed reads, or the stream goes out of step.
        oo.writeObject(community);
        oo.writeObject(deliveryExchange);
        oo.writeBoolean(enableOutboundAgreements);
        oo.writeLong(jpaId);
        oo.writeInt(jpaVersion);
        oo.writeObject(metadataProfileOutputAttributes);
        oo.writeObject(name);
        oo.writeObject(outboundAgreements);
        oo.writeBoolean(overrideDocumentDetection);
        oo.writeObject(partnerRoutingId);
        oo.writeObject(party);
        oo.writeObject(routingId);
        oo.writeObject(senderVdaRole);
        oo.writeBoolean(specifyDeliveryExchange);
    }

    // Empty counterpart of pcReadUnmanaged, run before anything else is written.
    protected void pcWriteUnmanaged(ObjectOutput oo) throws IOException {
    }

    // Resolves a class by name for the class$ caches and turns ClassNotFoundException into
    // NoClassDefFoundError.
    static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException exception) {
            throw new NoClassDefFoundError(exception.getMessage());
        }
    }

    static {
        // These indices define the numbering used by every switch and pcGet/pcSet helper. Moving
        // one entry without the others would pair values with the wrong fields.
        pcFieldNames[0] = "community";
        pcFieldNames[1] = "deliveryExchange";
        pcFieldNames[2] = "enableOutboundAgreements";
        pcFieldNames[3] = "jpaId";
        pcFieldNames[4] = "jpaVersion";
        pcFieldNames[5] = "metadataProfileOutputAttributes";
        pcFieldNames[6] = "name";
        pcFieldNames[7] = "outboundAgreements";
        pcFieldNames[8] = "overrideDocumentDetection";
        pcFieldNames[9] = "partnerRoutingId";
        pcFieldNames[10] = "party";
        pcFieldNames[11] = "routingId";
        pcFieldNames[12] = "senderVdaRole";
        pcFieldNames[13] = "specifyDeliveryExchange";
        // Sized to the same 14 slots; index 5 and index 7 both resolve to List through the shared
        // class$ cache.
        pcFieldTypes = new Class[14];
        pcFieldTypes[0] = (class$Lcom$elronor$collaboration$LocalParty != null) ? class$Lcom$elronor$collaboration$LocalParty : (class$Lcom$elronor$collaboration$LocalParty = class$("com.elronor.collaboration.LocalParty"));
        pcFieldTypes[1] = (class$Lcom$elronor$collaboration$transport$ExchangePoint != null) ? class$Lcom$elronor$collaboration$transport$ExchangePoint : (class$Lcom$elronor$collaboration$transport$ExchangePoint = class$("com.elronor.collaboration.transport.ExchangePoint"));
        pcFieldTypes[2] = Boolean.TYPE;
        pcFieldTypes[3] = Long.TYPE;
        pcFieldTypes[4] = Integer.TYPE;
        pcFieldTypes[5] = (class$Ljava$util$List != null) ? class$Ljava$util$List : (class$Ljava$util$List = class$("java.util.List"));
        pcFieldTypes[6] = (class$Ljava$lang$String != null) ? class$Ljava$lang$String : (class$Ljava$lang$String = class$("java.lang.String"));
        pcFieldTypes[7] = (class$Ljava$util$List != null) ? class$Ljava$util$List : (class$Ljava$util$List = class$("java.util.List"));
        pcFieldTypes[8] = Boolean.TYPE;
        pcFieldTypes[9] = (class$Lcom$elronor$collaboration$RoutingId != null) ? class$Lcom$elronor$collaboration$RoutingId : (class$Lcom$elronor$collaboration$RoutingId = class$("com.elronor.collaboration.RoutingId"));
        pcFieldTypes[10] = (class$Lcom$elronor$collaboration$Party != null) ? class$Lcom$elronor$collaboration$Party : (class$Lcom$elronor$collaboration$Party = class$("com.elronor.collaboration.Party"));
        pcFieldTypes[11] = (class$Lcom$elronor$collaboration$RoutingId != null) ? class$Lcom$elronor$collaboration$RoutingId : (class$Lcom$elronor$collaboration$RoutingId = class$("com.elronor.collaboration.RoutingId"));
        pcFieldTypes[12] = (class$Ljava$lang$String != null) ? class$Ljava$lang$String : (class$Ljava$lang$String = class$("java.lang.String"));
        pcFieldTypes[13] = Boolean.TYPE;
        // Stored per index alongside names and types; the bytes are only handed on to PCRegistry.
        pcFieldFlags = new byte[14];
        pcFieldFlags[0] = 21;
        pcFieldFlags[1] = 21;
        pcFieldFlags[2] = 26;
        pcFieldFlags[3] = 26;
        pcFieldFlags[4] = 21;
        pcFieldFlags[5] = 5;
        pcFieldFlags[6] = 26;
        pcFieldFlags[7] = 5;
        pcFieldFlags[8] = 26;
        pcFieldFlags[9] = 21;
        pcFieldFlags[10] = 21;
        pcFieldFlags[11] = 21;
        pcFieldFlags[12] = 26;
        pcFieldFlags[13] = 26;
    }

    // Registration must run after the field metadata above is filled in.
    static {
        // Passes the class, the three metadata arrays, the superclass slot (null here), the alias
        // "MetadataProfileOutputs" and a prototype built with the no-arg constructor. This runs
        // once, when the class initialises.
        PCRegistry.register((class$Lcom$elronor$collaboration$messagingprofile$MetadataProfileOutputs != null) ? class$Lcom$elronor$collaboration$messagingprofile$MetadataProfileOutputs : (class$Lcom$elronor$collaboration$messagingprofile$MetadataProfileOutputs = class$("com.elronor.collaboration.messagingprofile.MetadataProfileOutputs")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MetadataProfileOutputs", new MetadataProfileOutputs());
    }
    
    
}
