/*
 * Persists an agreement that records transaction-matching criteria: a name, an inbound or outbound
 * type, an exchange standard, a sender and receiver party and messaging id, an owned
 * AgreementStandard and a list of attribute values. Every public getter and setter goes through a
 * static pcGet or pcSet accessor, which touches the field directly when no OpenJPA StateManager is
 * attached and otherwise informs the state manager first, so lazy loading and change tracking keep
 * working. A null party or messaging id stands for a wildcard, and the isUseAny, isUseAll and
 * isUseDefault predicates, the display strings and the identification hash all read that nullness.
 * The PersistenceCapable methods address fields by an index from 0 to 13, taken from the
 * alphabetical pcFieldNames table, and the Externalizable methods write and read the fields in
 * that same order, so all of these must change together.
 */
package com.elronor.collaboration.agreements;

import com.elronor.collaboration.IAttributesHolder;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PropertyField;
import com.elronor.collaboration.PropertyFieldValue;
import com.elronor.collaboration.PropertyFieldValue.AgreementAttributeFieldValue;
import com.elronor.collaboration.PropertyTemplateManager;
import com.elronor.collaboration.messagingids.MessagingId;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.commons.lang.builder.HashCodeBuilder;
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
 * The Agreement class represents an agreement stored in the database.
 * It holds transaction matching information:
 * a) Name
 * b) Inbound or Outbound
 * c) Exchange Standard
 * d) Sender Party
 * e) Sender Messaging Id
 * f) Receiver Party
 * g) Receiver Messaging Id
 * plus an AgreementStandard with standard specific details and a list of attributes.
 * 
 * A null sender or receiver party means any party.
 * A null messaging id means all ids for inbound agreements and the
 * default id for outbound agreements.
 */
@Entity
@Table(name="Agreements")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
		value = {"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
		justification = "these are OpenJpa findbug errors")
public class Agreement extends AbstractPersistableObject implements Copyable, IAttributesHolder, PersistenceCapable,
		Externalizable
	{

	// Used by copy and both pcNewInstance methods. It leaves enabled false and attributes as a
	// fresh empty LinkedList, and gives no name, type or standard.
	public Agreement()
		{
		super();		
		}
	 
    // Uses setName so that nameLowercased is filled as well. The type is compared by equals
    // against TYPE_INBOUND and TYPE_OUTBOUND. Any other value makes the isUseAll and isUseDefault
    // predicates false, and a null type makes them throw NullPointerException.
    public Agreement(String agreementName, String standard, String agreementType)
    	{
    	super();
    	this.setName(agreementName);
        this.setStandard(standard);
        this.setType(agreementType);
    	}       	

    // VDA variant of the identification hash. Unlike the general branch, it feeds in only whether
    // each party and messaging id is a wildcard, not which party or id is set. Two VDA agreements
    // that differ only in their concrete sender party therefore get the same code. It needs a
    // non-null AgreementStandard, or the last two appends throw NullPointerException.
    private int computeVdaAgreementIdentificationHashCode()
    	{
    	HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
    	hashCodeBuilder.append(this.getStandard());    	  
    	hashCodeBuilder.append(this.getType());
    	hashCodeBuilder.append(this.isUseAnySender());
    	hashCodeBuilder.append(this.isUseAnyReceiver());
    	hashCodeBuilder.append(this.isUseAllSenderMessagingId());
    	hashCodeBuilder.append(this.isUseAllReceiverMessagingId());     	    	
    	hashCodeBuilder.append(this.getAgreementStandard().getIdentificationHashCode());
    	hashCodeBuilder.append(this.getAgreementStandard().getGroupingAgreementHashCode());
     	
		return hashCodeBuilder.toHashCode(); 
    	}
	
	
	// Values of the type field. They are matched with a case-sensitive equals, so "inbound" counts
	// as neither type.
	public static final String TYPE_INBOUND = "Inbound";
	public static final String TYPE_OUTBOUND = "Outbound";	

	
	// Primary key, at index 4 in the pc field tables. pcCopyKeyFieldsFromObjectId fills it from a
	// LongId, and copy leaves it at 0 on the new instance.
	@Id
	@Column(name = "OID")
    @GeneratedValue
    private long jpaId;

	// Optimistic-locking version, at index 5. Assigning it through pcReplaceField or
	// pcSetjpaVersion also sets pcVersionInit, which pcIsDetached reads.
	@Version
	@Column(name = "JdoVersion")
    private int jpaVersion;

    /** Indicates whether the Agreement is enabled. */
	@Column(name = "Enabled")
    private boolean enabled = false;

    /** Name of this Agreement. */
	@Column(name = "Name")
    private String  name;

    /** Indicates whether the Agreement is inbound or outbound. */
	@Column(name = "Type")
    private String  type;

    /**
     * Exchange standard that this Agreement will recognize.
     */
	@Column(name = "StandardFormat")
    private String  standard;    
    
	/** The Sender of this agreement; null means any sender */
	@OneToOne(cascade = CascadeType.PERSIST,fetch=FetchType.LAZY)
	@JoinColumn(name = "SenderPartyOID")
	private Party senderParty;

    
	/** The Receiver of this agreement; null means any receiver */
	@OneToOne(cascade = CascadeType.PERSIST,fetch=FetchType.LAZY)
	@JoinColumn(name = "ReceiverPartyOID")
	private Party receiverParty;	
	
	
    /**
     * This is the non-case sensitive version of the agreement name.
     * It is kept in step with the name by {@link #setName(String)}.
     */
	@Column(name = "NameLowercased")
    private String  nameLowercased;

	/** The sender Messaging ID for this agreement */
	@OneToOne(cascade = CascadeType.PERSIST,fetch=FetchType.LAZY)
	@JoinColumn(name = "SenderMessagingIdOID")
	private MessagingId senderMessagingId;

	/** The receiver Messaging ID for this agreement */
	@OneToOne(cascade = CascadeType.PERSIST,fetch=FetchType.LAZY)
	@JoinColumn(name = "ReceiverMessagingIdOID")
	private MessagingId receiverMessagingId;
   
	// Owned by this agreement: persisting or removing the agreement cascades to it. For that
	// reason copyInto deep-copies it, while parties and messaging ids are shared by reference.
	@OneToOne(cascade = {CascadeType.PERSIST,CascadeType.REMOVE},fetch=FetchType.LAZY)
	@JoinColumn(name = "AgreementStandardOID")
	protected AgreementStandard agreementStandard;   

	/**
     * List of AgreementAttributeFieldValue
     */
	@OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE},fetch=FetchType.LAZY, mappedBy="owningParent")
	@ElementDependent(true)
    private List<AgreementAttributeFieldValue> attributes = new LinkedList<AgreementAttributeFieldValue>();
   
 
    /*
     * Hash code identifying the matching criteria of this agreement.
     */
    @Column(name = "IdentificationHashCode")
    private int identificationHashCode;
    
    /**
     * <p/>
     * The nameLowercased field should be updated too.. 
     */
    public void setName(String name)
    	{
    	// Both values go through the pc setters so that an attached state manager sees both
    	// changes. The lowercase form uses the default locale, so "Orders-EU" gives "orders-eu". A
    	// null name sets both fields to null.
    	this.pcSetname(this, name);
        this.pcSetnameLowercased(this, null != name ? name.toLowerCase(): null);
    	}
    /*
     * Get methods.
     */
    public long getJpaId() { return pcGetjpaId(this); }
    // Each getter reads through its pcGet accessor, so an attached state manager is told of the
    // access before the value is returned. This gives it the chance to load a lazily fetched field
    // such as a party.
    public int getJpaVersion() { return pcGetjpaVersion(this); }
    public String getName() { return pcGetname(this); }
    public boolean isEnabled() { return pcGetenabled(this); }
    public String getStandard() { return pcGetstandard(this); }
    public String getType() { return pcGettype(this); }
    public Party getSenderParty() { return pcGetsenderParty(this); }
    public Party getReceiverParty() { return pcGetreceiverParty(this); }
    
    /*
     * Set methods.
     */
    public void setEnabled(boolean enabled) { pcSetenabled(this, enabled); }
    // Each setter goes through its pcSet accessor. When the agreement is attached, the old and new
    // values are handed to the state manager instead of being assigned here.
    public void setStandard(String standard) { pcSetstandard(this, standard); }
    public void setType(String type) { pcSettype(this, type); }
    public void setSenderParty(Party senderParty) { pcSetsenderParty(this, senderParty); }
    public void setReceiverParty(Party receiverParty) { pcSetreceiverParty(this, receiverParty); }
    // True only for an outbound agreement with no sender id. Outbound with null gives true.
    // Inbound with null gives false, and isUseAllSenderMessagingId is true instead. A null type
    // throws NullPointerException.
    public boolean isUseDefaultSenderMessagingId() { return pcGettype(this).equals(TYPE_OUTBOUND) && (null == pcGetsenderMessagingId(this)); }
    // Receiver counterpart of isUseDefaultSenderMessagingId, with the same rules.
    public boolean isUseDefaultReceiverMessagingId() { return pcGettype(this).equals(TYPE_OUTBOUND) && (null == pcGetreceiverMessagingId(this)); }
    public AgreementStandard getAgreementStandard() { return pcGetagreementStandard(this); }
    public void setAgreementStandard(AgreementStandard agreementStandard) { pcSetagreementStandard(this, agreementStandard); }
    public MessagingId getSenderMessagingId() { return pcGetsenderMessagingId(this); }
    public void setSenderMessagingId(MessagingId senderMessagingId) { pcSetsenderMessagingId(this, senderMessagingId); }
    public MessagingId getReceiverMessagingId() { return pcGetreceiverMessagingId(this); }
    public void setReceiverMessagingId(MessagingId receiverMessagingId) { pcSetreceiverMessagingId(this, receiverMessagingId); }
    // Display value for the sender id: the routing id when one is set. Otherwise it gives "[ALL]"
    // for an inbound agreement and "[DEFAULT]" for any other type, including an unrecognised one.
    public String getSenderRoutingId() {
        if (null != pcGetsenderMessagingId(this)) {
            return pcGetsenderMessagingId(this).getRoutingId();
        } else {
            return isUseAllSenderMessagingId() ? "[ALL]" : "[DEFAULT]";
        }
    }
    // Receiver counterpart of getSenderRoutingId. It uses the same "[ALL]" and "[DEFAULT]" rule.
    public String getReceiverRoutingId() {
        if (null != pcGetreceiverMessagingId(this)) {
            return pcGetreceiverMessagingId(this).getRoutingId();
        } else {
            return isUseAllReceiverMessagingId() ? "[ALL]" : "[DEFAULT]";
        }
    }
    // Party name for display, or "[ANY]" when no sender party is set, since null means any sender.
    public String getSender() {
        return pcGetsenderParty(this) == null ? "[ANY]" : pcGetsenderParty(this).getPartyName();
    }
    // Receiver counterpart of getSender.
    public String getReceiver() {
        return pcGetreceiverParty(this) == null ? "[ANY]" : pcGetreceiverParty(this).getPartyName();
    }
    // The wildcard is not stored in a column of its own. It is derived from the party being null,
    // so clearing the party turns the wildcard on.
    public boolean isUseAnySender() {
        return pcGetsenderParty(this) == null;
    }
    public boolean isUseAnyReceiver() {
        return pcGetreceiverParty(this) == null;
    }
    // True only for an inbound agreement with a null sender id, meaning every id matches. It
    // throws NullPointerException when the type is null.
    public boolean isUseAllSenderMessagingId() {
        return pcGettype(this).equals(TYPE_INBOUND) && (null == pcGetsenderMessagingId(this));
    }
    // Receiver counterpart of isUseAllSenderMessagingId.
    public boolean isUseAllReceiverMessagingId() {
        return pcGettype(this).equals(TYPE_INBOUND) && (null == pcGetreceiverMessagingId(this));
    }
    // Returns a new instance with no state manager attached. copyInto does not copy jpaId or
    // jpaVersion, so both stay at 0.
    public Object copy() {
        Agreement theCopy = new Agreement();
        this.copyInto(theCopy);
        return theCopy;
    }
    // A null target is ignored, and a target that is not an Agreement throws ClassCastException.
    // Parties and messaging ids are shared by reference, while the AgreementStandard and each
    // attribute value are copied. A source with no AgreementStandard throws NullPointerException
    // before the ids and attributes are copied.
    public void copyInto(Object obj) {
        if (obj == null) {
            return;
        }
        Agreement theCopy = (Agreement)obj;
        theCopy.setEnabled(this.isEnabled());
        theCopy.setName(this.getName());
        // setName on the line above has already derived this value. Copying the source's stored
        // value over it keeps the copy identical to the source even if the two ever differ.
        theCopy.pcSetnameLowercased(theCopy, this.pcGetnameLowercased(this));
        theCopy.setType(this.getType());
        theCopy.setStandard(this.getStandard());
        theCopy.setSenderParty(this.getSenderParty()); 
        theCopy.setReceiverParty(this.getReceiverParty());
        // Deep-copied so that the two agreements never share an AgreementStandard, which is
        // removed by cascade along with the agreement that owns it.
        theCopy.setAgreementStandard((AgreementStandard)this.getAgreementStandard().copy());
        theCopy.setSenderMessagingId(this.getSenderMessagingId());
        theCopy.setReceiverMessagingId(this.getReceiverMessagingId());
        // Copies the stored hash as it is; it is not recomputed for the copy.
        theCopy.setIdentificationHashCode(this.getIdentificationHashCode());
        // Attributes are appended to the copy's existing list, which is empty for a fresh instance
        // from copy. Each attribute copy is given the new agreement with setParent before being
        // added, because the list is mapped by each value's owningParent.
        for(PropertyFieldValue propertyValue : this.getAttributes())
        	{
        	AgreementAttributeFieldValue attributeCopy = (AgreementAttributeFieldValue)propertyValue.copy(); 
        	attributeCopy.setParent(theCopy);
        	theCopy.getAttributes().add(attributeCopy);
        	}
    }
    public List<AgreementAttributeFieldValue> getAttributes() { return pcGetattributes(this); }
    // Always appends a new value owned by this agreement. It does not check for an existing value
    // for the same field, so a duplicate is possible, and getAttributeValueObject then returns the
    // earlier one.
    public void addAttribute(PropertyField propertyField, List<String> values) {
        pcGetattributes(this).add(new AgreementAttributeFieldValue(this, propertyField, values));
    }
    // Removes by the list's equals. With @ElementDependent, OpenJPA deletes an element removed
    // from this list. An argument of another PropertyFieldValue subtype throws ClassCastException.
    public void removeAttribute(PropertyFieldValue propertyFieldValue) {
        pcGetattributes(this).remove((AgreementAttributeFieldValue)propertyFieldValue);
    }
    // Checks this agreement's attributes against the template named
    // "DefaultAgreementAttributeTemplate" in PropertyTemplateManager.
    public boolean isARequiredAttributeValueMissing() {
        return PropertyTemplateManager.isARequiredAttributeValueMissing("DefaultAgreementAttributeTemplate", this);
    }
    // Returns null when the agreement holds no value for the field, and otherwise that value's
    // string form.
    public String getValuesOfAttribute(PropertyField propertyField)    {
        PropertyFieldValue propertyValue = this.getAttributeValueObject(propertyField);
        return null == propertyValue ? null : propertyValue.getValuesAsString();
    }
    // The result is a primitive expression boxed into a Boolean, so it is never null. It is false
    // when no value exists for the field.
    public Boolean isAttributeValueSelected(PropertyField propertyField, String propertyValue)    {
        PropertyFieldValue attributeValue = this.getAttributeValueObject(propertyField);
        return (null != attributeValue && attributeValue.isValueSelected(propertyValue));
    }
    // Linear search that matches fields by jpaId value, not by equals. It returns the first match,
    // and null when there is no match or the list is empty.
    public PropertyFieldValue getAttributeValueObject(PropertyField field) {
        long fieldId = field.getJpaId();
        for(PropertyFieldValue property : this.getAttributes()) {
            if(fieldId == property.getPropertyField().getJpaId())
                return property;
        }
        return null;
    }
    // Persisted value in the IdentificationHashCode column. It is not updated on its own when the
    // criteria change, and setIdentificationHashCode is the only way it is set.
    public int getIdentificationHashCode() { return pcGetidentificationHashCode(this); }
    public void setIdentificationHashCode(int identificationHashCode) { pcSetidentificationHashCode(this, identificationHashCode); }
    // Chooses the branch from the AgreementStandard's own getStandard, not from this agreement's
    // standard field, and throws NullPointerException when no AgreementStandard is set.
    // HashCodeBuilder folds the values in the order they are appended, so reordering the appends
    // changes every code. The result is returned, not stored.
    public int computeAgreementIdentificationHashCode() {
    	if (pcGetagreementStandard(this).getStandard().equals("VDA")) {
            return computeVdaAgreementIdentificationHashCode();
    	} else {
            HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
            hashCodeBuilder.append(pcGetstandard(this));
            hashCodeBuilder.append(pcGettype(this));
            // Parties are folded in through their own hashCode, so the general branch tells apart
            // agreements for different concrete parties. A null party appends a fixed value
            // instead.
            hashCodeBuilder.append(pcGetsenderParty(this));
            hashCodeBuilder.append(pcGetreceiverParty(this));
            hashCodeBuilder.append(this.isUseAnySender());
            hashCodeBuilder.append(this.isUseAnyReceiver());
            hashCodeBuilder.append(this.isUseAllSenderMessagingId());
            hashCodeBuilder.append(this.isUseAllReceiverMessagingId());
            // A null messaging id contributes 0. The isUseAll flags appended above still separate
            // an inbound wildcard from an outbound default.
            hashCodeBuilder.append(null == this.getSenderMessagingId() ? 0 : this.getSenderMessagingId().getMessagingIdHashCode());
            hashCodeBuilder.append(null == this.getReceiverMessagingId() ? 0 : this.getReceiverMessagingId().getMessagingIdHashCode());
            hashCodeBuilder.append(this.getAgreementStandard().getIdentificationHashCode());
            hashCodeBuilder.append(this.getAgreementStandard().getGroupingAgreementHashCode());
            return hashCodeBuilder.toHashCode();
    	}
    }

    // Reads the relations through the getters. On an attached instance this can load lazy parties,
    // messaging ids and the AgreementStandard just to build the string. Missing relations print as
    // "NONE".
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("Agreement Name:").append(this.getName());
        result.append(" Standard:").append(this.getStandard());
        result.append(" Type:").append(this.getType());
        result.append(" Enabled:").append(this.isEnabled());
        result.append(" Sender:").append(this.getSender());
        result.append(" Receiver:").append(this.getReceiver());
        result.append(" Sender Party").append(getSenderParty() == null ? "NONE" : getSenderParty().toString());
        result.append(" Receiver Party").append(getReceiverParty() == null ? "NONE" : getReceiverParty().toString());
        result.append(" Sender Messaging Id ").append(getSenderMessagingId() == null ? "NONE" : getSenderMessagingId().toString());
        result.append(" Receiver Messaging Id ").append(getReceiverMessagingId() == null ? "NONE" : getReceiverMessagingId().toString());
        result.append(" AgreementStandard ").append(getAgreementStandard() == null ? "NONE" : getAgreementStandard().toString());
        return result.toString();
    }

    /*
     * OpenJPA enhancement contract.
     */
     
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // Turns the checked ClassNotFoundException into a NoClassDefFoundError. This lets the lookup
    // be used inside the static field initialisers and the static block, where a checked exception
    // cannot be thrown.
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    // Resets all 14 managed fields to Java defaults. Unlike the constructor, this leaves
    // attributes null rather than an empty list.
    protected void pcClearFields() {
        this.agreementStandard = null;
        this.attributes = null;
        this.enabled = false;
        this.identificationHashCode = 0;
        this.jpaId = 0;
        this.jpaVersion = 0;
        this.name = null;
        this.nameLowercased = null;
        this.receiverMessagingId = null;
        this.receiverParty = null;
        this.senderMessagingId = null;
        this.senderParty = null;
        this.standard = null;
        this.type = null;
        return;
    }
    
    // The constructor runs first, so without clear the new instance keeps an empty attributes
    // list. The id is then copied into jpaId from the LongId, and any other id class throws
    // ClassCastException.
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        Agreement result = new Agreement();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    // Same as the variant above, but no key is copied, so jpaId stays 0.
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        Agreement result = new Agreement();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }
    // Never assigned in this class, so it stays 0. Every absolute field index therefore equals the
    // local index used in the switches below.
    private static int pcInheritedFieldCount;
    // Alphabetical order sets each field's index: agreementStandard 0 through type 13.
    // pcFieldTypes, pcFieldFlags, every switch, every pcGet and pcSet index and both
    // Externalizable methods depend on this order.
    private static String[] pcFieldNames = { "agreementStandard", "attributes", "enabled", "identificationHashCode",
            "jpaId", "jpaVersion", "name", "nameLowercased", "receiverMessagingId", "receiverParty",
            "senderMessagingId", "senderParty", "standard", "type" };
    // Parallel to pcFieldNames: the entry at each position is the declared type of the field at
    // that index. Primitive fields use the wrapper's TYPE constant, and the Class lookups are
    // cached in the static fields below on first use.
    private static java.lang.Class[] pcFieldTypes = {
            Agreement.agreementStandardClass != null ? Agreement.agreementStandardClass : (Agreement.agreementStandardClass = classForName("com.elronor.collaboration.agreements.AgreementStandard")),
            Agreement.listClass != null ? Agreement.listClass : (Agreement.listClass = classForName("java.util.List")),
            java.lang.Boolean.TYPE, java.lang.Integer.TYPE, java.lang.Long.TYPE, java.lang.Integer.TYPE,
            Agreement.stringClass != null ? Agreement.stringClass : (Agreement.stringClass = classForName("java.lang.String")),
            Agreement.stringClass != null ? Agreement.stringClass : (Agreement.stringClass = classForName("java.lang.String")),
            Agreement.messagingIdClass != null ? Agreement.messagingIdClass : (Agreement.messagingIdClass = classForName("com.elronor.collaboration.messagingids.MessagingId")),
            Agreement.partyClass != null ? Agreement.partyClass : (Agreement.partyClass = classForName("com.elronor.collaboration.Party")),
            Agreement.messagingIdClass != null ? Agreement.messagingIdClass : (Agreement.messagingIdClass = classForName("com.elronor.collaboration.messagingids.MessagingId")),
            Agreement.partyClass != null ? Agreement.partyClass : (Agreement.partyClass = classForName("com.elronor.collaboration.Party")),
            Agreement.stringClass != null ? Agreement.stringClass : (Agreement.stringClass = classForName("java.lang.String")),
            Agreement.stringClass != null ? Agreement.stringClass : (Agreement.stringClass = classForName("java.lang.String")) };
    // Per-field flags parallel to pcFieldNames, passed unchanged to PCRegistry.register. Its
    // length must stay 14.
    private static byte[] pcFieldFlags = { 21, 5, 26, 26, 26, 21, 26, 26, 21, 21, 21, 21, 26, 26 };
    // Never assigned here, so null is what is registered as the persistent superclass.
    private static java.lang.Class pcPCSuperclass;
    // Transient, so default serialization skips it, and readExternal does not restore it.
    protected transient boolean pcVersionInit;
    // Null while the instance is new and unmanaged or detached. Every accessor and lifecycle query
    // branches on this, and writeExternal and readExternal carry it explicitly.
    protected transient StateManager pcStateManager;

    // Cache for classForName results, filled by the ternaries in pcFieldTypes and the static
    // block.
    static Class agreementStandardClass;
    static Class listClass;
    static Class stringClass;
        
    static Class messagingIdClass;
    static Class partyClass;
    static Class agreementClass;
    // Detached-state marker kept by pcGetDetachedState and pcSetDetachedState, and written and
    // read by writeExternal and readExternal.
    private transient Object pcDetachedState;

    /*
     * Registers the class with OpenJPA; must follow the pc field tables above.
     */
    static {
        // Static initialisers run in textual order, so this registration must stay below the field
        // tables. Moved above them, it would pass null arrays. It also registers a new Agreement,
        // built by the no-arg constructor.
        PCRegistry.register(Agreement.agreementClass != null ? Agreement.agreementClass : (Agreement.agreementClass = classForName("com.elronor.collaboration.agreements.Agreement")),
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "Agreement", new Agreement());
    }

    // Fixed at 14, the length of each pc field table.
    protected static int pcGetManagedFieldCount() {  return 14; }
    // Converts the absolute index to a local one, then asks the state manager for the value to
    // store. For example, index 6 assigns name. Index 5 also sets pcVersionInit, and any index
    // outside 0 to 13 throws IllegalArgumentException.
    public void pcReplaceField(int field1Depth) {
        int field2Depth = field1Depth - pcInheritedFieldCount;
        if (field2Depth < 0) {
            throw new IllegalArgumentException();
        }
        switch(field2Depth) {
        case 0:
            this.agreementStandard = (AgreementStandard)this.pcStateManager.replaceObjectField(this, field1Depth);
            return;
        case 1:
            this.attributes = (List)this.pcStateManager.replaceObjectField(this, field1Depth);
            return;
        case 2:
            this.enabled = this.pcStateManager.replaceBooleanField(this, field1Depth);
            return;
        case 3:
            this.identificationHashCode = this.pcStateManager.replaceIntField(this, field1Depth);
            return;
        case 4:
            this.jpaId = this.pcStateManager.replaceLongField(this, field1Depth);
            return;
        case 5:
            this.jpaVersion = this.pcStateManager.replaceIntField(this, field1Depth);
            this.pcVersionInit = true;
            return;
        case 6:
            this.name = this.pcStateManager.replaceStringField(this, field1Depth);
            return;
        case 7:
            this.nameLowercased = this.pcStateManager.replaceStringField(this, field1Depth);
            return;
        case 8:
            this.receiverMessagingId = (MessagingId)this.pcStateManager.replaceObjectField(this, field1Depth);
            return;
        case 9:
            this.receiverParty = (Party)this.pcStateManager.replaceObjectField(this, field1Depth);
            return;
        case 10:
            this.senderMessagingId = (MessagingId)this.pcStateManager.replaceObjectField(this, field1Depth);
            return;
        case 11:
            this.senderParty = (Party)this.pcStateManager.replaceObjectField(this, field1Depth);
            return;
        case 12:
            this.standard = this.pcStateManager.replaceStringField(this, field1Depth);
            return;
        case 13:
            this.type = this.pcStateManager.replaceStringField(this, field1Depth);
            return;
        }
        throw new IllegalArgumentException();
    }

    // Replaces the fields in the order the array lists them. A bad index throws part way, after
    // the earlier fields have already changed.
    public void pcReplaceFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            this.pcReplaceField(fields[i]);
        }
        return;
    }

    // Reverse of pcReplaceField: hands the current raw value of the indexed field to the state
    // manager without firing any access hook.
    public void pcProvideField(int field1Depth) {
        int field2Depth = field1Depth - pcInheritedFieldCount;
        if (field2Depth < 0) {
            throw new IllegalArgumentException();
        }
        switch(field2Depth) {
        case 0:
            this.pcStateManager.providedObjectField(this, field1Depth, this.agreementStandard);
            return;
        case 1:
            this.pcStateManager.providedObjectField(this, field1Depth, this.attributes);
            return;
        case 2:
            this.pcStateManager.providedBooleanField(this, field1Depth, this.enabled);
            return;
        case 3:
            this.pcStateManager.providedIntField(this, field1Depth, this.identificationHashCode);
            return;
        case 4:
            this.pcStateManager.providedLongField(this, field1Depth, this.jpaId);
            return;
        case 5:
            this.pcStateManager.providedIntField(this, field1Depth, this.jpaVersion);
            return;
        case 6:
            this.pcStateManager.providedStringField(this, field1Depth, this.name);
            return;
        case 7:
            this.pcStateManager.providedStringField(this, field1Depth, this.nameLowercased);
            return;
        case 8:
            this.pcStateManager.providedObjectField(this, field1Depth, this.receiverMessagingId);
            return;
        case 9:
            this.pcStateManager.providedObjectField(this, field1Depth, this.receiverParty);
            return;
        case 10:
            this.pcStateManager.providedObjectField(this, field1Depth, this.senderMessagingId);
            return;
        case 11:
            this.pcStateManager.providedObjectField(this, field1Depth, this.senderParty);
            return;
        case 12:
            this.pcStateManager.providedStringField(this, field1Depth, this.standard);
            return;
        case 13:
            this.pcStateManager.providedStringField(this, field1Depth, this.type);
            return;
        }
        throw new IllegalArgumentException();
    }

    // Provides the fields in array order, and stops at the first bad index.
    public void pcProvideFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            this.pcProvideField(fields[i]);
        }
        return;
    }

    // Assigns raw references directly. The attributes list object itself becomes shared between
    // the two instances.
    protected void pcCopyField(Agreement from, int field1Depth) {
        int field2Depth = field1Depth - pcInheritedFieldCount;
        if (field2Depth < 0) {
            throw new IllegalArgumentException();
        }
        switch(field2Depth) {
        case 0:
            this.agreementStandard = from.agreementStandard;
            return;
        case 1:
            this.attributes = from.attributes;
            return;
        case 2:
            this.enabled = from.enabled;
            return;
        case 3:
            this.identificationHashCode = from.identificationHashCode;
            return;
        case 4:
            this.jpaId = from.jpaId;
            return;
        case 5:
            this.jpaVersion = from.jpaVersion;
            return;
        case 6:
            this.name = from.name;
            return;
        case 7:
            this.nameLowercased = from.nameLowercased;
            return;
        case 8:
            this.receiverMessagingId = from.receiverMessagingId;
            return;
        case 9:
            this.receiverParty = from.receiverParty;
            return;
        case 10:
            this.senderMessagingId = from.senderMessagingId;
            return;
        case 11:
            this.senderParty = from.senderParty;
            return;
        case 12:
            this.standard = from.standard;
            return;
        case 13:
            this.type = from.type;
            return;
        }
        throw new IllegalArgumentException();
    }

    // Both instances must share the same state manager, which is checked first, and it must be
    // non-null. So two unmanaged instances fail with IllegalStateException, not
    // IllegalArgumentException.
    public void pcCopyFields(Object fromObject, int[] fields) {
        Agreement from = (Agreement)fromObject;
        if (from.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fields.length; i++) {
            this.pcCopyField(from, fields[i]);
        }
        return;
    }

    // This and the lifecycle queries below return a neutral answer, null or false, when no state
    // manager is attached, and otherwise delegate to it.
    public Object pcGetGenericContext() {
        return this.pcStateManager == null ? null : this.pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId() {
        return this.pcStateManager == null ? null : this.pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {
        return this.pcStateManager == null ? false : this.pcStateManager.isDeleted();
    }

    // Runs RedefinitionHelper.dirtyCheck on the state manager before asking it whether the
    // instance is dirty.
    public boolean pcIsDirty() {
        if (this.pcStateManager == null) {
            return false;
        } else {
            StateManager sm = this.pcStateManager;
            RedefinitionHelper.dirtyCheck(sm);
            return sm.isDirty();
        }
    }

    public boolean pcIsNew() {
        return this.pcStateManager == null ? false : this.pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        return this.pcStateManager == null ? false : this.pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        return this.pcStateManager == null ? false : this.pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        return this.pcStateManager == null ? false : this.pcStateManager.serializing();
    }

    // A no-op for an unmanaged instance, so a field marked dirty then is not remembered.
    public void pcDirty(String field) {
        if (this.pcStateManager == null) {
            return;
        }
        this.pcStateManager.dirty(field);
    }

    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }

    // Managed instances report the state manager's version. Otherwise the local jpaVersion is
    // boxed, giving 0 for a new agreement.
    public Object pcGetVersion() {
        return this.pcStateManager == null ? new Integer(this.jpaVersion) : this.pcStateManager.getVersion();
    }

    // Synchronized so that two threads cannot swap the state manager at once. An existing manager
    // chooses its own successor through replaceStateManager, and only when none is attached is sm
    // stored directly.
    public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
        if (this.pcStateManager != null) {
            this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
        } else {
            this.pcStateManager = sm;
        }
    }

    // Both key-to-id copies are unsupported and throw InternalException. Ids are built instead by
    // pcNewObjectIdInstance from jpaId.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fm, Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    // Sends the LongId's value to the consumer as field 4, which is jpaId.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fm, Object obj) {
        LongId oid = (LongId)obj;
        fm.storeLongField(4 + pcInheritedFieldCount, oid.getId());
    }

    // Writes jpaId directly, with no state manager notification. A non-LongId argument throws
    // ClassCastException.
    public void pcCopyKeyFieldsFromObjectId(Object obj) {
        LongId oid = (LongId)obj;
        this.jpaId = oid.getId();
    }

    // Builds the id from its string form. The argument must be a String or this throws
    // ClassCastException.
    public Object pcNewObjectIdInstance(Object id) {
        return new LongId(Agreement.agreementClass != null ? Agreement.agreementClass : (Agreement.agreementClass = classForName("com.elronor.collaboration.agreements.Agreement")), (String)id);
    }

    // Builds the id from the current jpaId, which is 0 before one is assigned.
    public Object pcNewObjectIdInstance() {
        return new LongId(Agreement.agreementClass != null ? Agreement.agreementClass : (Agreement.agreementClass = classForName("com.elronor.collaboration.agreements.Agreement")), this.jpaId);
    }

    // Pattern shared by every pcGet accessor: a direct read when unmanaged, otherwise
    // accessingField with the field's index first, so the state manager can load it. The index
    // added here must match the field's position in pcFieldNames.
    protected static final AgreementStandard pcGetagreementStandard(Agreement fieldHolder) {
        if (fieldHolder.pcStateManager == null) {
            return fieldHolder.agreementStandard;
        }
        int i = pcInheritedFieldCount + 0;
        fieldHolder.pcStateManager.accessingField(i);
        return fieldHolder.agreementStandard;
    }

    // Pattern shared by every pcSet accessor: a direct write when unmanaged, otherwise the old and
    // new values go to the state manager along with the field index, and the field is not assigned
    // here.
    protected static final void pcSetagreementStandard(Agreement fieldHolder, AgreementStandard value) {
        if (fieldHolder.pcStateManager == null) {
            fieldHolder.agreementStandard = value;
        } else {
            fieldHolder.pcStateManager.settingObjectField(fieldHolder, pcInheritedFieldCount + 0, fieldHolder.agreementStandard, value, 0);
        }
    }

    // Returns the raw List, which getAttributes exposes as the live persistent list, so callers
    // change it in place.
    private static final List pcGetattributes(Agreement fieldHolder) {
        if (fieldHolder.pcStateManager == null) {
            return fieldHolder.attributes;
        }
        int i = pcInheritedFieldCount + 1;
        fieldHolder.pcStateManager.accessingField(i);
        return fieldHolder.attributes;
    }

    private static final void pcSetattributes(Agreement fieldHolder, List value) {
        if (fieldHolder.pcStateManager == null) {
            fieldHolder.attributes = value;
        } else {
            fieldHolder.pcStateManager.settingObjectField(fieldHolder, pcInheritedFieldCount + 1, fieldHolder.attributes, value, 0);
        }
    }

    private static final boolean pcGetenabled(Agreement fieldHolder) {
        if (fieldHolder.pcStateManager == null) {
            return fieldHolder.enabled;
        }
        int i = pcInheritedFieldCount + 2;
        fieldHolder.pcStateManager.accessingField(i);
        return fieldHolder.enabled;
    }

    private static final void pcSetenabled(Agreement fieldHolder, boolean value) {
        if (fieldHolder.pcStateManager == null) {
            fieldHolder.enabled = value;
        } else {
            fieldHolder.pcStateManager.settingBooleanField(fieldHolder, pcInheritedFieldCount + 2, fieldHolder.enabled, value, 0);
        }
    }

    private static final int pcGetidentificationHashCode(Agreement fieldHolder) {
        if (fieldHolder.pcStateManager == null) {
            return fieldHolder.identificationHashCode;
        }
        int i = pcInheritedFieldCount + 3;
        fieldHolder.pcStateManager.accessingField(i);
        return fieldHolder.identificationHashCode;
    }

    private static final void pcSetidentificationHashCode(Agreement fieldHolder, int value) {
        if (fieldHolder.pcStateManager == null) {
            fieldHolder.identificationHashCode = value;
        } else {
            fieldHolder.pcStateManager.settingIntField(fieldHolder, pcInheritedFieldCount + 3, fieldHolder.identificationHashCode, value, 0);
        }
    }

    private static final long pcGetjpaId(Agreement fieldHolder) {
        if (fieldHolder.pcStateManager == null) {
            return fieldHolder.jpaId;
        }
        int i = pcInheritedFieldCount + 4;
        fieldHolder.pcStateManager.accessingField(i);
        return fieldHolder.jpaId;
    }

    private static final void pcSetjpaId(Agreement fieldHolder, long value) {
        if (fieldHolder.pcStateManager == null) {
            fieldHolder.jpaId = value;
        } else {
            fieldHolder.pcStateManager.settingLongField(fieldHolder, pcInheritedFieldCount + 4, fieldHolder.jpaId, value, 0);
        }
    }

    private static final int pcGetjpaVersion(Agreement fieldHolder) {
        if (fieldHolder.pcStateManager == null) {
            return fieldHolder.jpaVersion;
        }
        int i = pcInheritedFieldCount + 5;
        fieldHolder.pcStateManager.accessingField(i);
        return fieldHolder.jpaVersion;
    }

    // Unmanaged writes also set pcVersionInit, so a version of 0 assigned this way still makes
    // pcIsDetached answer true.
    private static final void pcSetjpaVersion(Agreement fieldHolder, int value) {
        if (fieldHolder.pcStateManager == null) {
            fieldHolder.jpaVersion = value;
            fieldHolder.pcVersionInit = true;
        } else {
            fieldHolder.pcStateManager.settingIntField(fieldHolder, pcInheritedFieldCount + 5, fieldHolder.jpaVersion, value, 0);
        }
    }

    // Index 6. Read by getName and by toString through getName.
    private static final String pcGetname(Agreement fieldHolder) {
        if (fieldHolder.pcStateManager == null) {
            return fieldHolder.name;
        }
        int i = pcInheritedFieldCount + 6;
        fieldHolder.pcStateManager.accessingField(i);
        return fieldHolder.name;
    }

    private static final void pcSetname(Agreement fieldHolder, String value) {
        if (fieldHolder.pcStateManager == null) {
            fieldHolder.name = value;
        } else {
            fieldHolder.pcStateManager.settingStringField(fieldHolder, pcInheritedFieldCount + 6, fieldHolder.name, value, 0);
        }
    }

    private static final String pcGetnameLowercased(Agreement fieldHolder) {
        if (fieldHolder.pcStateManager == null) {
            return fieldHolder.nameLowercased;
        }
        int i = pcInheritedFieldCount + 7;
        fieldHolder.pcStateManager.accessingField(i);
        return fieldHolder.nameLowercased;
    }

    // Index 7. Called by setName and by copyInto, which are the only places the lowercase name
    // changes outside the state manager.
    private static final void pcSetnameLowercased(Agreement fieldHolder, String value) {
        if (fieldHolder.pcStateManager == null) {
            fieldHolder.nameLowercased = value;
        } else {
            fieldHolder.pcStateManager.settingStringField(fieldHolder, pcInheritedFieldCount + 7, fieldHolder.nameLowercased, value, 0);
        }
    }

    private static final MessagingId pcGetreceiverMessagingId(Agreement fieldHolder) {
        if (fieldHolder.pcStateManager == null) {
            return fieldHolder.receiverMessagingId;
        }
        int i = pcInheritedFieldCount + 8;
        fieldHolder.pcStateManager.accessingField(i);
        return fieldHolder.receiverMessagingId;
    }

    private static final void pcSetreceiverMessagingId(Agreement fieldHolder, MessagingId value) {
        if (fieldHolder.pcStateManager == null) {
            fieldHolder.receiverMessagingId = value;
        } else {
            fieldHolder.pcStateManager.settingObjectField(fieldHolder, pcInheritedFieldCount + 8, fieldHolder.receiverMessagingId, value, 0);
        }
    }

    private static final Party pcGetreceiverParty(Agreement fieldHolder) {
        if (fieldHolder.pcStateManager == null) {
            return fieldHolder.receiverParty;
        }
        int i = pcInheritedFieldCount + 9;
        fieldHolder.pcStateManager.accessingField(i);
        return fieldHolder.receiverParty;
    }

    private static final void pcSetreceiverParty(Agreement fieldHolder, Party value) {
        if (fieldHolder.pcStateManager == null) {
            fieldHolder.receiverParty = value;
        } else {
            fieldHolder.pcStateManager.settingObjectField(fieldHolder, pcInheritedFieldCount + 9, fieldHolder.receiverParty, value, 0);
        }
    }

    // Index 10. Read by both routing-id and hash calculations, so on an attached instance each of
    // those checks goes through accessingField.
    private static final MessagingId pcGetsenderMessagingId(Agreement fieldHolder) {
        if (fieldHolder.pcStateManager == null) {
            return fieldHolder.senderMessagingId;
        }
        int i = pcInheritedFieldCount + 10;
        fieldHolder.pcStateManager.accessingField(i);
        return fieldHolder.senderMessagingId;
    }

    private static final void pcSetsenderMessagingId(Agreement fieldHolder, MessagingId value) {
        if (fieldHolder.pcStateManager == null) {
            fieldHolder.senderMessagingId = value;
        } else {
            fieldHolder.pcStateManager.settingObjectField(fieldHolder, pcInheritedFieldCount + 10, fieldHolder.senderMessagingId, value, 0);
        }
    }

    private static final Party pcGetsenderParty(Agreement fieldHolder) {
        if (fieldHolder.pcStateManager == null) {
            return fieldHolder.senderParty;
        }
        int i = pcInheritedFieldCount + 11;
        fieldHolder.pcStateManager.accessingField(i);
        return fieldHolder.senderParty;
    }

    private static final void pcSetsenderParty(Agreement fieldHolder, Party value) {
        if (fieldHolder.pcStateManager == null) {
            fieldHolder.senderParty = value;
        } else {
            fieldHolder.pcStateManager.settingObjectField(fieldHolder, pcInheritedFieldCount + 11, fieldHolder.senderParty, value, 0);
        }
    }

    private static final String pcGetstandard(Agreement fieldHolder) {
        if (fieldHolder.pcStateManager == null) {
            return fieldHolder.standard;
        }
        int i = pcInheritedFieldCount + 12;
        fieldHolder.pcStateManager.accessingField(i);
        return fieldHolder.standard;
    }

    private static final void pcSetstandard(Agreement fieldHolder, String value) {
        if (fieldHolder.pcStateManager == null) {
            fieldHolder.standard = value;
        } else {
            fieldHolder.pcStateManager.settingStringField(fieldHolder, pcInheritedFieldCount + 12, fieldHolder.standard, value, 0);
        }
    }

    private static final String pcGettype(Agreement fieldHolder) {
        if (fieldHolder.pcStateManager == null) {
            return fieldHolder.type;
        }
        int i = pcInheritedFieldCount + 13;
        fieldHolder.pcStateManager.accessingField(i);
        return fieldHolder.type;
    }

    private static final void pcSettype(Agreement fieldHolder, String value) {
        if (fieldHolder.pcStateManager == null) {
            fieldHolder.type = value;
        } else {
            fieldHolder.pcStateManager.settingStringField(fieldHolder, pcInheritedFieldCount + 13, fieldHolder.type, value, 0);
        }
    }

    // Three-valued answer. An attached state manager decides. Otherwise a detached-state object
    // other than the DESERIALIZED marker means detached, and so does a non-zero or initialised
    // version. A fresh new Agreement() gets null: version 0, pcVersionInit false and no detached
    // state.
    public Boolean pcIsDetached()
    {
        if (pcStateManager != null)
        {
            return pcStateManager.isDetached() ? Boolean.TRUE : Boolean.FALSE;
        }
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
        {
            return Boolean.TRUE;
        }
        if (this.jpaVersion != 0 || pcVersionInit)
        {
            return Boolean.TRUE;
        }
        return null;
    }

    public Object pcGetDetachedState()
    {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object state)
    {
        pcDetachedState = state;
    }
    
    // The read order must match writeExternal exactly. After the subclass hook come the detached
    // state, then the state manager, which is null when writeExternal ran unmanaged and so leaves
    // pcStateManager unset on a fresh instance, then agreementStandard and attributes, then the
    // other fields alphabetically.
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        this.pcReadUnmanaged(in);
        
        this.pcSetDetachedState(in.readObject());
        this.pcReplaceStateManager((StateManager) in.readObject());
        this.agreementStandard = (AgreementStandard) in.readObject();
        this.attributes = (List) in.readObject();
        
        // Called with 1, the attributes field's index, only after that list has been read, so the
        // state manager can handle the deserialised list.
        if (this.pcStateManager != null)
        {
            this.pcStateManager.proxyDetachedDeserialized(1);
        }
        this.enabled = in.readBoolean();
        this.identificationHashCode = in.readInt();
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.name = (String) in.readObject();
        this.nameLowercased = (String) in.readObject();
        this.receiverMessagingId = (MessagingId) in.readObject();
        this.receiverParty = (Party) in.readObject();
        this.senderMessagingId = (MessagingId) in.readObject();
        this.senderParty = (Party) in.readObject();
        this.standard = (String) in.readObject();
        this.type = (String) in.readObject();
    }
    // Empty hook for a subclass's unmanaged state. It is read first, to match pcWriteUnmanaged
    // being written first.
    protected void pcReadUnmanaged(ObjectInput stream) throws IOException, ClassNotFoundException
    {}
    
    // The subclass hook always writes first. When a state manager is attached and its
    // writeDetached reports true, nothing more is written here.
    public void writeExternal(ObjectOutput out) throws IOException
    {
        this.pcWriteUnmanaged(out);
        
        if (this.pcStateManager != null)
        {
            if (this.pcStateManager.writeDetached(out))
            {
                return;
            }
        }
        else
        {
            // With no state manager, the detached state and a null in the state manager's slot are
            // written. This keeps the two header objects that readExternal always reads.
            out.writeObject(this.pcGetDetachedState());
            out.writeObject(null);
        }
        // Fields follow in the alphabetical index order that readExternal reads them back in.
        out.writeObject(this.agreementStandard);
        out.writeObject(this.attributes);
        out.writeBoolean(this.enabled);
        out.writeInt(this.identificationHashCode);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeObject(this.name);
        out.writeObject(this.nameLowercased);
        out.writeObject(this.receiverMessagingId);
        out.writeObject(this.receiverParty);
        out.writeObject(this.senderMessagingId);
        out.writeObject(this.senderParty);
        out.writeObject(this.standard);
        out.writeObject(this.type);
    }
    
    // Empty hook a subclass can use to add unmanaged state to the stream, ahead of the managed
    // fields.
    protected void pcWriteUnmanaged(ObjectOutput stream) throws IOException
    {}

}
