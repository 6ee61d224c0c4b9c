/*
 * Holds one persistent profile made of a name, an enabled flag, a completeness flag, an optional
 * document service link, ordered rule and output lists, and attribute values, and offers copy,
 * equality and sorted views of its rules. Every public accessor reads or writes fields through
 * static pc-prefixed helpers. With no state manager attached, those helpers touch the fields
 * directly; otherwise they report each read or write to the attached StateManager first, so lazy
 * fields load and changes are tracked. The same ten managed fields, indexed 0 to 9 in pcFieldNames
 * order, drive field replacement, field provision, field copying and Externalizable serialization.
 */
package com.elronor.collaboration.messagingprofile;

import com.elronor.collaboration.IAttributesHolder;
import com.elronor.collaboration.PropertyField;
import com.elronor.collaboration.PropertyFieldValue;
import com.elronor.collaboration.PropertyTemplateManager;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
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
 * A collection of rules that are used to determine the collaboration that metadata should be imported 
 * to. Also includes an alias property for the name that can be kept in synch with the name from the CBM 
 * profile the metadata import becomes.
 * 
 */
@Entity @Table(name="MetadataProfiles")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={
		"DM_NUMBER_CTOR",
		"NP_BOOLEAN_RETURN_NULL"
	},
	justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public class MetadataProfile extends AbstractPersistableObject implements Copyable<MetadataProfile>, IAttributesHolder, PersistenceCapable, Externalizable {
	
	  private static final long serialVersionUID = -980921115229847823L;
	  
	  // Database primary key. It is not copied by copyInto and is not part of equals or hashCode,
	  // so a copy is a distinct row once persisted.
	  @Id @Column(name="OID") @GeneratedValue private long jpaId;
	  // Version column used for optimistic locking. A non-zero value here is one of the signs
	  // pcIsDetached uses to treat an unmanaged instance as detached.
	  @Version @Column(name="JdoVersion") private int jpaVersion;
	  @Column(name="Enabled") private boolean enabled;
	  @Column(name="IsComplete") private boolean complete;
	  @Column(name="Name") private String name;
	  // Lower-cased form of name. Both the two-argument constructor and setName keep it in step
	  // with name, and it stays null whenever name is null.
	  @Column(name="NameLowercased") private String nameLowercased;
	 
	  // Rules are stored with their owner key on the child table and are ordered by the Sequence
	  // column, so list position survives a reload. Element dependence means a rule dropped from
	  // this list is deleted along with it.
	  @JoinColumn(name="OwningMetadataProfileOID", nullable=false)
	  @OneToMany(cascade={CascadeType.PERSIST,CascadeType.REMOVE}, fetch=FetchType.LAZY)
	  @OrderColumn(name="Sequence")
	  @ElementDependent(true)
	  private List<MetadataProfileRules> metadataProfileRules = new ArrayList<MetadataProfileRules>();

	  // Link to the document service this profile is bound to. It is persisted by cascade but not
	  // removed with the profile, and copyInto shares the same instance rather than copying it.
	  @OneToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
	  @JoinColumn(name="DocumentServiceOID")
	  private DocumentService ds;

	  // Outputs use the same mapping as the rules: an owner key column on the child, order kept in
	  // Sequence, cascaded persist and remove, and deletion when an element leaves the list.
	  @JoinColumn(name="OwningMetadataProfileOID", nullable=false)
	  @OneToMany(cascade={CascadeType.PERSIST,CascadeType.REMOVE}, fetch=FetchType.LAZY)
	  @OrderColumn(name="Sequence")
	  @ElementDependent(true)
	  private List<MetadataProfileOutputs> metadataProfileOutputs = new ArrayList<MetadataProfileOutputs>();

	  // Attribute values are owned through their owningParent field rather than a join column
	  // here, so each value must have its parent set, as addAttribute and copyInto both do.
	  @OneToMany(cascade={CascadeType.PERSIST,CascadeType.REMOVE}, fetch=FetchType.LAZY, mappedBy="owningParent")
	  @ElementDependent(true)
	  private List<PropertyFieldValue.MetadataProfileAttributeFieldValue> attributes = new LinkedList<>();
	  
	  // Leaves enabled false and name null, while the three lists start empty rather than null.
	  public MetadataProfile() { // required no-arg constructor
		  super();
	  }
	  
	  // Unlike the no-arg constructor, this one marks the profile enabled. For example, name
	  // "Sales" gives nameLowercased "sales", and a null name leaves nameLowercased null.
	  public MetadataProfile(String name, DocumentService ds) { // normal constructor
		  super();
		  this.name = name;
		  this.ds = ds;
		  this.enabled = true;
		  if (name != null) {
			  this.nameLowercased = name.toLowerCase();
		  }
	  }

	/**
	 * @return the internal database primary key for this object
	 */
	public long getJpaId() {
        return pcGetjpaId(this);
    }
	
	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}
	
	/**
	 * @return true if the metadata profile should be used to import metadata or 
	 * false if it should be ignored.
	 */
	public boolean isEnabled() {
		return pcGetenabled(this);
	}

	/**
	 * @param enabled if true then the metadata profile will be used to import metadata or
	 * false if it should be ignored.
	 */
	public void setEnabled(boolean enabled) {
		pcSetenabled(this, enabled);
	}

	/**
	 * Retrieves the name to be assigned to the CBM profile that metadata is
	 * imported to.
	 * 
	 * @return the profile name alias in this metadata profile
	 */
	public String getName() {
		return pcGetname(this);
	}

	/**
	 * Sets the name to be assigned to the CBM profile that metadata is
	 * imported to.
	 * 
	 * Note: This method will also modify the value of the NameLowercased property.
	 * 
	 * @param name - the profile name alias to assign to this metadata profile
	 */
	public void setName(String name) {
		// Both fields are set through their tracked setters so a state manager sees two separate
		// changes. A null name clears the lower-cased copy as well.
		pcSetname(this, name);
		pcSetnameLowercased(this, name != null ? name.toLowerCase() : null);
	}

	/**
	 * Retrieves a list of {@link MetadataProfileRules} objects to determine which collaboration to assign
	 * to metadata when a document is imported that has a matching metadata name and value (using the specified condition).
	 * 
	 * @return a list of {@link MetadataProfileRules} for this metadata profile
	 */
	public List<MetadataProfileRules> getMetadataProfileRules() {
		return pcGetmetadataProfileRules(this);
	}

	/**
	 * Sets the list of {@link MetadataProfileRules} objects to determine which collaboration to assign
	 * to metadata when a document is imported that has a matching metadata name and value (using the specified condition).
	 * 
	 * @param metadataProfileRules a list of {@link MetadataProfileRules} for this metadata profile
	 */
	public void setMetadataProfileRules(List<MetadataProfileRules> metadataProfileRules) {
		pcSetmetadataProfileRules(this, metadataProfileRules);
	}
	
	public void addMetadataProfileRules(MetadataProfileRules metadataProfileRule) {
		// Appends to the live list returned by the tracked getter, so the change reaches the
		// managed collection in place. The list is not replaced.
		pcGetmetadataProfileRules(this).add(metadataProfileRule);
	}

	public DocumentService getDs() {
		return pcGetds(this);
	}

	public void setDs(DocumentService ds) {
		pcSetds(this, ds);
	}

	public List<MetadataProfileOutputs> getMetadataProfileOutput() {
		return pcGetmetadataProfileOutputs(this);
	}

	public void addMetadataProfileOutput(MetadataProfileOutputs metadataProfileOutput) {
		pcGetmetadataProfileOutputs(this).add(metadataProfileOutput);
	}

	public boolean removeMetadataProfileOutput(MetadataProfileOutputs output) {
		return pcGetmetadataProfileOutputs(this).remove(output);
	}

	public void clearMetadataProfileOutputs() {
		// An explicit iterator lets each element be taken out of the list during the walk without
		// a ConcurrentModificationException. Each output leaves the list before its own remove()
		// is called.
		Iterator<MetadataProfileOutputs> iter = pcGetmetadataProfileOutputs(this).iterator();
		while (iter.hasNext()) {
			MetadataProfileOutputs output = iter.next();
			iter.remove();
			output.remove();
		}
	}

	public MetadataProfileOutputs getMetadataProfileOutput(String name) {
		// Linear scan that returns the first output whose name equals the argument, or null if
		// none match. The comparison calls equals on each output's name, not on the argument.
		for(MetadataProfileOutputs output : this.getMetadataProfileOutput()) {
			if(output.getName().equals(name)) return output;
		}
		return null;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
		    return true;
		}
		if (!(obj instanceof MetadataProfile)) {
			return false;
		}
		final MetadataProfile other = (MetadataProfile) obj;
		if (pcGetenabled(this) != pcGetenabled(other)) {
			return false;
		}
		if (pcGetcomplete(this) != pcGetcomplete(other)) {
			return false;
		}
		if (pcGetds(this) == null ? pcGetds(other) != null : !pcGetds(this).equals(pcGetds(other))) {
			return false;
		}
		if (pcGetname(this) == null ? pcGetname(other) != null : !pcGetname(this).equals(pcGetname(other))) {
			return false;
		}
		if (pcGetnameLowercased(this) == null ? pcGetnameLowercased(other) != null : !pcGetnameLowercased(this).equals(pcGetnameLowercased(other))) {
			return false;
		}
		if (pcGetmetadataProfileOutputs(this) == null ? pcGetmetadataProfileOutputs(other) != null : !pcGetmetadataProfileOutputs(this).equals(pcGetmetadataProfileOutputs(other))) {
			return false;
		}
		if (pcGetmetadataProfileRules(this) == null ? pcGetmetadataProfileRules(other) != null : !pcGetmetadataProfileRules(this).equals(pcGetmetadataProfileRules(other))) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = (pcGetenabled(this) ? 1 : 0);
		result = 31 * result + (pcGetcomplete(this) ? 1 : 0);
		result = 31 * result + (pcGetname(this) != null ? pcGetname(this).hashCode() : 0);
		result = 31 * result + (pcGetnameLowercased(this) != null ? pcGetnameLowercased(this).hashCode() : 0);
		result = 31 * result + (pcGetmetadataProfileRules(this) != null ? pcGetmetadataProfileRules(this).hashCode() : 0);
		result = 31 * result + (pcGetds(this) != null ? pcGetds(this).hashCode() : 0);
		result = 31 * result + (pcGetmetadataProfileOutputs(this) != null ? pcGetmetadataProfileOutputs(this).hashCode() : 0);
		return result;
	}

	@Override
	public MetadataProfile copy() {
		// Starts from the no-arg constructor, so the copy begins with enabled false, no key, a
		// zero version and empty lists before copyInto overwrites them.
		MetadataProfile theCopy = new MetadataProfile();
		copyInto(theCopy);
		return theCopy;
	}

	@Override
	public void copyInto(MetadataProfile destination) {
		if (destination == null) {
			return;
		}
		pcSetenabled(destination, pcGetenabled(this));
		pcSetcomplete(destination, pcGetcomplete(this));
		pcSetname(destination, pcGetname(this));
		pcSetnameLowercased(destination, pcGetnameLowercased(this));
		pcSetds(destination, pcGetds(this));
		if (pcGetmetadataProfileRules(this) != null) {
			// The destination gets a fresh list, so later changes to one profile's rule list do
			// not show in the other.
			pcSetmetadataProfileRules(destination, new LinkedList<MetadataProfileRules>());
			for (MetadataProfileRules oldProfileRule : (List<MetadataProfileRules>) pcGetmetadataProfileRules(this)) {
				pcGetmetadataProfileRules(destination).add((MetadataProfileRules) oldProfileRule.copy());
			}
		}
		if (pcGetmetadataProfileOutputs(this) != null) {
			pcSetmetadataProfileOutputs(destination, new LinkedList<MetadataProfileOutputs>());
			for (MetadataProfileOutputs oldProfileRule : (List<MetadataProfileOutputs>) pcGetmetadataProfileOutputs(this)) {
				pcGetmetadataProfileOutputs(destination).add((MetadataProfileOutputs) oldProfileRule.copy());
			}
		}
		for (PropertyFieldValue pfv : (List<PropertyFieldValue>) pcGetattributes(this)) {
			PropertyFieldValue.MetadataProfileAttributeFieldValue newAttr = (PropertyFieldValue.MetadataProfileAttributeFieldValue)pfv.copy();
			// Each copied attribute is re-pointed to the destination, because ownership of
			// attributes is recorded on the attribute's owningParent side.
			newAttr.setParent(destination);
			pcGetattributes(destination).add(newAttr);
		}
	}

	/**
	 * Gets a sorted array of the metadata property names.
	 * @return a sorted alphabetically string array of property names
	 */
	public String[] getSortedMetadataProfileRuleNames() {
		// A TreeSet sorts the names and drops duplicates. For example, rules with metadata b, a, b
		// give the array [a, b].
		Set<String> names = new TreeSet<>();
		for (MetadataProfileRules prop : (List<MetadataProfileRules>) pcGetmetadataProfileRules(this)) {
			names.add(prop.getMetadata());
		}
		if (names.isEmpty()) {
			return new String[0];
		} else {
			return names.toArray(new String[names.size()]);
		}
	}

	/**
	 * Gets a sorted array of the metadata property values corresponding to the sorted property names array.
	 * 
	 * @return a sorted array of property values that corresponds to the sorted property names array.
	 */
	public String[] getSortedMetadataProfileRuleValues() {
		// Keyed by metadata name in a TreeMap, so values come out in the same sorted order as
		// getSortedMetadataProfileRuleNames. When two rules share a name, the later rule wins. For
		// example, rules (b,"2"), (a,"1"), (b,"3") give the values ["1","3"].
		Map<String,String> valueMap = new TreeMap<>();
		for (MetadataProfileRules prop : (List<MetadataProfileRules>) pcGetmetadataProfileRules(this)) {
			String value = prop.getValue();
			valueMap.put(prop.getMetadata(), value);
		}
		return valueMap.values().toArray(new String[valueMap.size()]);
	}

	/**
	 * Gets a sorted array of the rule conditions corresponding to the sorted property names array.
	 * 
	 * @return a sorted array of conditions that corresponds to the sorted property names array.
	 */
	public String[] getSortedMetadataProfileRuleConditions() {
		// Builds the same kind of TreeMap as the values method, but keyed to each rule's
		// condition, so index i lines up with index i of the sorted names. Duplicate names again
		// keep the last rule's condition.
		Map<String,String> valueMap = new TreeMap<>();
		for (MetadataProfileRules prop : (List<MetadataProfileRules>) pcGetmetadataProfileRules(this)) {
			valueMap.put(prop.getMetadata(), prop.getCondition());
		}
		return valueMap.values().toArray(new String[valueMap.size()]);
	}

	/**
	 * Fully clears all of the {@link MetadataProfileRules} entries in this metadata profile.
	 */
	public void clearMetadataProfileRules() {
		// Empties the tracked list in place. Because the elements are dependent, the cleared rules
		// are deleted once the change is flushed.
		pcGetmetadataProfileRules(this).clear();
	}

	/**
	 * Determines if the metadata profile has been used to configure an entire destination
	 * or whether it is being used only to extract specified properties for the destination
	 * specified to the map.
	 * @return true if the metadata profile is complete
	 */
	public boolean isComplete() {
		return pcGetcomplete(this);
	}
	
	/**
	 * Determines if the metadata profile has been used to configure an entire destination
	 * or whether it is being used only to extract specified properties for the destination
	 * specified to the map.
	 * @param isComplete true if the metadata profile is complete
	 */
	public void setComplete(boolean isComplete) {
		pcSetcomplete(this, isComplete);
	}


	/******** Implements IAttributesHolder interface **/

	@Override
	public List<PropertyFieldValue.MetadataProfileAttributeFieldValue> getAttributes() {
		return pcGetattributes(this);
	}

	@Override
	public void addAttribute(PropertyField propertyField, List<String> values) {
		// The new value is built with this profile as its parent, which fills the mapped
		// owningParent side of the relation.
		pcGetattributes(this).add(
				new PropertyFieldValue.MetadataProfileAttributeFieldValue(this, propertyField, values));
	}

	@Override
	public void removeAttribute(PropertyFieldValue propertyFieldValue) {
		// The argument is cast to the attribute subtype, so passing any other PropertyFieldValue
		// subclass throws ClassCastException.
		pcGetattributes(this).remove((PropertyFieldValue.MetadataProfileAttributeFieldValue)propertyFieldValue);
	}

	@Override
	public boolean isARequiredAttributeValueMissing() {
		// Delegates the check to PropertyTemplateManager, passing a fixed template name and this
		// holder.
		return PropertyTemplateManager.isARequiredAttributeValueMissing("DefaultMetadataProfileAttributeTemplate", this);
	}

	@Override
	public String getValuesOfAttribute(PropertyField propertyField) {
		PropertyFieldValue pp = getAttributeValueObject(propertyField);
		// Returns null both when the field has no value object here and, possibly, when the value
		// object itself returns null.
		return (pp == null ? null : pp.getValuesAsString());
	}

	@Override
	public Boolean isAttributeValueSelected(PropertyField propertyField,
			String propertyValue) {
		PropertyFieldValue pp = getAttributeValueObject(propertyField);
		// Short-circuits to false when the field has no value object. The primitive result is
		// boxed into Boolean.
		return (pp != null && pp.isValueSelected(propertyValue));
	}

	@Override
	public PropertyFieldValue getAttributeValueObject(
			PropertyField field) {
		// Matches by primary key instead of by object identity, so a separately loaded
		// PropertyField with the same key still finds its value. The first match is returned, or
		// null if nothing matches.
		long fieldId = field.getJpaId();
		for (PropertyFieldValue property: (List<PropertyFieldValue>) pcGetattributes(this)) {
			if (fieldId == property.getPropertyField().getJpaId()) {
				return property;
			}
		}
		return null;
	}

				// ************ Generated for PersistenceCapable interface **************************** 

    public int pcGetEnhancementContractVersion()
    {
        // Tells the persistence runtime which version of the PersistenceCapable contract this
        // class follows.
        return 2;
    }

    // Resolves a class by name for the static class caches below. A ClassNotFoundException is
    // turned into a NoClassDefFoundError, which is unchecked and so can be thrown from a static
    // initializer.
    static Class class$(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    
    // Resets every managed field to its Java default. Note that the lists become null here, unlike
    // the empty lists the constructors create.
    protected void pcClearFields()
    {
        attributes = null;
        complete = false;
        ds = null;
        enabled = false;
        jpaId = 0L;
        jpaVersion = 0;
        metadataProfileOutputs = null;
        metadataProfileRules = null;
        name = null;
        nameLowercased = null;
    }

    // Builds a fresh instance for the runtime: optionally clears it, attaches the given state
    // manager, then sets jpaId from the LongId. The state manager is attached directly rather than
    // through pcReplaceStateManager.
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clearFields)
    {
        MetadataProfile result = new MetadataProfile();
        if(clearFields)
            result.pcClearFields();
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    // Same as the other pcNewInstance, except that no object id is applied, so jpaId keeps its
    // constructed or cleared value.
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clearFields)
    {
        MetadataProfile result = new MetadataProfile();
        if(clearFields)
            result.pcClearFields();
        result.pcStateManager = sm;
        return result;
    }

    protected static int pcGetManagedFieldCount()
    {
        // Must equal the length of pcFieldNames and the number of cases in the field switches
        // below.
        return 10;
    }

    public void pcReplaceField(int i)
    {
        // Absolute indices are shifted by the inherited field count, which is 0 here, so index 7
        // selects metadataProfileRules. Negative or out-of-range indices throw
        // IllegalArgumentException.
        i -= pcInheritedFieldCount;
        if(i < 0)
            throw new IllegalArgumentException();
        switch(i)
        {
        default:
            throw new IllegalArgumentException();

        case 0: // '\0'
            attributes = (List)pcStateManager.replaceObjectField(this, i + pcInheritedFieldCount);
            return;

        case 1: // '\001'
            complete = pcStateManager.replaceBooleanField(this, i + pcInheritedFieldCount);
            return;

        case 2: // '\002'
            ds = (DocumentService)pcStateManager.replaceObjectField(this, i + pcInheritedFieldCount);
            return;

        case 3: // '\003'
            enabled = pcStateManager.replaceBooleanField(this, i + pcInheritedFieldCount);
            return;

        case 4: // '\004'
            jpaId = pcStateManager.replaceLongField(this, i + pcInheritedFieldCount);
            return;

        case 5: // '\005'
            jpaVersion = pcStateManager.replaceIntField(this, i + pcInheritedFieldCount);
            // Loading the version from the store also marks it as initialized, which pcIsDetached
            // relies on when the version is zero.
            pcVersionInit = true;
            return;

        case 6: // '\006'
            metadataProfileOutputs = (List)pcStateManager.replaceObjectField(this, i + pcInheritedFieldCount);
            return;

        case 7: // '\007'
            metadataProfileRules = (List)pcStateManager.replaceObjectField(this, i + pcInheritedFieldCount);
            return;

        case 8: // '\b'
            name = pcStateManager.replaceStringField(this, i + pcInheritedFieldCount);
            return;

        case 9: // '\t'
            nameLowercased = pcStateManager.replaceStringField(this, i + pcInheritedFieldCount);
            break;
        }
    }

    // Replaces each listed field in array order. An invalid index stops the loop with the
    // exception thrown by pcReplaceField.
    public void pcReplaceFields(int fieldIndices[])
    {
        for(int i = 0; i < fieldIndices.length; i++)
            pcReplaceField(fieldIndices[i]);

    }

    // The reverse of pcReplaceField: it hands the current raw value of the indexed field to the
    // state manager, reading the field directly and not through the tracking getters.
    public void pcProvideField(int i)
    {
        i -= pcInheritedFieldCount;
        if(i < 0)
            throw new IllegalArgumentException();
        switch(i)
        {
        default:
            throw new IllegalArgumentException();

        case 0: // '\0'
            pcStateManager.providedObjectField(this, i + pcInheritedFieldCount, attributes);
            return;

        case 1: // '\001'
            pcStateManager.providedBooleanField(this, i + pcInheritedFieldCount, complete);
            return;

        case 2: // '\002'
            pcStateManager.providedObjectField(this, i + pcInheritedFieldCount, ds);
            return;

        case 3: // '\003'
            pcStateManager.providedBooleanField(this, i + pcInheritedFieldCount, enabled);
            return;

        case 4: // '\004'
            pcStateManager.providedLongField(this, i + pcInheritedFieldCount, jpaId);
            return;

        case 5: // '\005'
            pcStateManager.providedIntField(this, i + pcInheritedFieldCount, jpaVersion);
            return;

        case 6: // '\006'
            pcStateManager.providedObjectField(this, i + pcInheritedFieldCount, metadataProfileOutputs);
            return;

        case 7: // '\007'
            pcStateManager.providedObjectField(this, i + pcInheritedFieldCount, metadataProfileRules);
            return;

        case 8: // '\b'
            pcStateManager.providedStringField(this, i + pcInheritedFieldCount, name);
            return;

        case 9: // '\t'
            pcStateManager.providedStringField(this, i + pcInheritedFieldCount, nameLowercased);
            break;
        }
    }

    // Provides each listed field in array order, using the same index rules as pcProvideField.
    public void pcProvideFields(int fieldIndices[])
    {
        for(int i = 0; i < fieldIndices.length; i++)
            pcProvideField(fieldIndices[i]);

    }

    // Copies the raw field, so list fields end up sharing the same list instance as the source
    // rather than a copy.
    protected void pcCopyField(MetadataProfile source, int i)
    {
        i -= pcInheritedFieldCount;
        if(i < 0)
            throw new IllegalArgumentException();
        switch(i)
        {
        default:
            throw new IllegalArgumentException();

        case 0: // '\0'
            attributes = source.attributes;
            return;

        case 1: // '\001'
            complete = source.complete;
            return;

        case 2: // '\002'
            ds = source.ds;
            return;

        case 3: // '\003'
            enabled = source.enabled;
            return;

        case 4: // '\004'
            jpaId = source.jpaId;
            return;

        case 5: // '\005'
            jpaVersion = source.jpaVersion;
            return;

        case 6: // '\006'
            metadataProfileOutputs = source.metadataProfileOutputs;
            return;

        case 7: // '\007'
            metadataProfileRules = source.metadataProfileRules;
            return;

        case 8: // '\b'
            name = source.name;
            return;

        case 9: // '\t'
            nameLowercased = source.nameLowercased;
            break;
        }
    }

    // Both instances must share one non-null state manager. Otherwise IllegalArgumentException or
    // IllegalStateException is thrown before any field is copied.
    public void pcCopyFields(Object other, int fieldIndices[])
    {
        MetadataProfile source = (MetadataProfile)other;
        if(source.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if(pcStateManager == null)
            throw new IllegalStateException();
        for(int i = 0; i < fieldIndices.length; i++)
            pcCopyField(source, fieldIndices[i]);

    }

    // Each of the following status queries returns null or false when no state manager is
    // attached, and otherwise forwards to the manager.
    public Object pcGetGenericContext()
    {
        if(pcStateManager == null)
            return null;
        else
            return pcStateManager.getGenericContext();
    }

    public Object pcFetchObjectId()
    {
        if(pcStateManager == null)
            return null;
        else
            return pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted()
    {
        if(pcStateManager == null)
            return false;
        else
            return pcStateManager.isDeleted();
    }

    public boolean pcIsDirty()
    {
        // An unmanaged instance always reports clean.
        if(pcStateManager == null)
            return false;
        StateManager sm = pcStateManager;
        // Runs a dirty check through RedefinitionHelper before asking the manager, so changes it
        // did not see through the setters can still be picked up.
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    public boolean pcIsNew()
    {
        if(pcStateManager == null)
            return false;
        else
            return pcStateManager.isNew();
    }

    public boolean pcIsPersistent()
    {
        if(pcStateManager == null)
            return false;
        else
            return pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional()
    {
        if(pcStateManager == null)
            return false;
        else
            return pcStateManager.isTransactional();
    }

    public boolean pcSerializing()
    {
        if(pcStateManager == null)
            return false;
        else
            return pcStateManager.serializing();
    }

    // Marking a field dirty is a no-op while unmanaged.
    public void pcDirty(String field)
    {
        if(pcStateManager == null)
        {
            return;
        } else
        {
            pcStateManager.dirty(field);
            return;
        }
    }

    public StateManager pcGetStateManager()
    {
        return pcStateManager;
    }

    public Object pcGetVersion()
    {
        // Without a state manager, the version comes from the raw field, boxed into an Integer.
        if(pcStateManager == null)
            return new Integer(jpaVersion);
        else
            return pcStateManager.getVersion();
    }

    // Synchronized so that two threads cannot swap managers at once. An existing manager decides
    // its own replacement, and the result becomes the current manager.
    public synchronized void pcReplaceStateManager(StateManager sm)
        throws SecurityException
    {
        if(pcStateManager != null)
        {
            pcStateManager = pcStateManager.replaceStateManager(sm);
            return;
        } else
        {
            pcStateManager = sm;
            return;
        }
    }

    // Both overloads throw InternalException whenever they are called. Object ids are instead
    // built from jpaId by pcNewObjectIdInstance.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid)
    {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid)
    {
        throw new InternalException();
    }

    // The id must be a LongId. Its value is stored into the key field at absolute index 4 plus the
    // inherited count, which is jpaId.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid)
    {
        LongId longid = (LongId)oid;
        fc.storeLongField(4 + pcInheritedFieldCount, longid.getId());
    }

    // The id must be a LongId. Its long value is written straight into jpaId without notifying the
    // state manager.
    public void pcCopyKeyFieldsFromObjectId(Object oid)
    {
        LongId longid = (LongId)oid;
        jpaId = longid.getId();
    }

    public Object pcNewObjectIdInstance(Object key)
    {
        // Builds a LongId for this class from a String key, which LongId parses into the long id.
        return new LongId(class$Lcom$elronor$collaboration$messagingprofile$MetadataProfile != null ? class$Lcom$elronor$collaboration$messagingprofile$MetadataProfile : (class$Lcom$elronor$collaboration$messagingprofile$MetadataProfile = class$("com.elronor.collaboration.messagingprofile.MetadataProfile")), (String)key);
    }

    public Object pcNewObjectIdInstance()
    {
        // Builds a LongId for this class from the current raw jpaId.
        return new LongId(class$Lcom$elronor$collaboration$messagingprofile$MetadataProfile != null ? class$Lcom$elronor$collaboration$messagingprofile$MetadataProfile : (class$Lcom$elronor$collaboration$messagingprofile$MetadataProfile = class$("com.elronor.collaboration.messagingprofile.MetadataProfile")), jpaId);
    }

    // Each pcGet helper below follows this pattern: while unmanaged it returns the field directly,
    // and otherwise it first calls accessingField with the field's absolute index so the manager
    // can load lazy data such as these lists.
    private static final List pcGetattributes(MetadataProfile instance)
    {
        if(instance.pcStateManager == null)
        {
            return instance.attributes;
        } else
        {
            int i = pcInheritedFieldCount + 0;
            instance.pcStateManager.accessingField(i);
            return instance.attributes;
        }
    }

    // Each pcSet helper below follows this pattern: while unmanaged it assigns directly, and
    // otherwise it passes the old and new values to the manager. The manager, not this method,
    // then stores the new value through pcReplaceField.
    private static final void pcSetattributes(MetadataProfile instance, List list)
    {
        if(instance.pcStateManager == null)
        {
            instance.attributes = list;
            return;
        } else
        {
            instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 0, instance.attributes, list, 0);
            return;
        }
    }

    private static final boolean pcGetcomplete(MetadataProfile instance)
    {
        if(instance.pcStateManager == null)
        {
            return instance.complete;
        } else
        {
            int i = pcInheritedFieldCount + 1;
            instance.pcStateManager.accessingField(i);
            return instance.complete;
        }
    }

    private static final void pcSetcomplete(MetadataProfile instance, boolean complete)
    {
        if(instance.pcStateManager == null)
        {
            instance.complete = complete;
            return;
        } else
        {
            instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 1, instance.complete, complete, 0);
            return;
        }
    }

    private static final DocumentService pcGetds(MetadataProfile instance)
    {
        if(instance.pcStateManager == null)
        {
            return instance.ds;
        } else
        {
            int i = pcInheritedFieldCount + 2;
            instance.pcStateManager.accessingField(i);
            return instance.ds;
        }
    }

    private static final void pcSetds(MetadataProfile instance, DocumentService val)
    {
        if(instance.pcStateManager == null)
        {
            instance.ds = val;
            return;
        } else
        {
            instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 2, instance.ds, val, 0);
            return;
        }
    }

    private static final boolean pcGetenabled(MetadataProfile instance)
    {
        if(instance.pcStateManager == null)
        {
            return instance.enabled;
        } else
        {
            int i = pcInheritedFieldCount + 3;
            instance.pcStateManager.accessingField(i);
            return instance.enabled;
        }
    }

    private static final void pcSetenabled(MetadataProfile instance, boolean enabled)
    {
        if(instance.pcStateManager == null)
        {
            instance.enabled = enabled;
            return;
        } else
        {
            instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 3, instance.enabled, enabled, 0);
            return;
        }
    }

    private static final long pcGetjpaId(MetadataProfile instance)
    {
        if(instance.pcStateManager == null)
        {
            return instance.jpaId;
        } else
        {
            int i = pcInheritedFieldCount + 4;
            instance.pcStateManager.accessingField(i);
            return instance.jpaId;
        }
    }

    private static final void pcSetjpaId(MetadataProfile instance, long jpaId)
    {
        if(instance.pcStateManager == null)
        {
            instance.jpaId = jpaId;
            return;
        } else
        {
            instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 4, instance.jpaId, jpaId, 0);
            return;
        }
    }

    private static final int pcGetjpaVersion(MetadataProfile instance)
    {
        if(instance.pcStateManager == null)
        {
            return instance.jpaVersion;
        } else
        {
            int i = pcInheritedFieldCount + 5;
            instance.pcStateManager.accessingField(i);
            return instance.jpaVersion;
        }
    }

    private static final void pcSetjpaVersion(MetadataProfile instance, int jpaVersion)
    {
        // Setting the version directly also records that it has been initialized. The managed path
        // leaves that flag to pcReplaceField.
        if(instance.pcStateManager == null)
        {
            instance.jpaVersion = jpaVersion;
            instance.pcVersionInit = true;
            return;
        } else
        {
            instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 5, instance.jpaVersion, jpaVersion, 0);
            return;
        }
    }

    private static final List pcGetmetadataProfileOutputs(MetadataProfile instance)
    {
        if(instance.pcStateManager == null)
        {
            return instance.metadataProfileOutputs;
        } else
        {
            int i = pcInheritedFieldCount + 6;
            instance.pcStateManager.accessingField(i);
            return instance.metadataProfileOutputs;
        }
    }

    private static final void pcSetmetadataProfileOutputs(MetadataProfile instance, List list)
    {
        if(instance.pcStateManager == null)
        {
            instance.metadataProfileOutputs = list;
            return;
        } else
        {
            instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 6, instance.metadataProfileOutputs, list, 0);
            return;
        }
    }

    private static final List pcGetmetadataProfileRules(MetadataProfile instance)
    {
        if(instance.pcStateManager == null)
        {
            return instance.metadataProfileRules;
        } else
        {
            int i = pcInheritedFieldCount + 7;
            instance.pcStateManager.accessingField(i);
            return instance.metadataProfileRules;
        }
    }

    private static final void pcSetmetadataProfileRules(MetadataProfile instance, List list)
    {
        if(instance.pcStateManager == null)
        {
            instance.metadataProfileRules = list;
            return;
        } else
        {
            instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 7, instance.metadataProfileRules, list, 0);
            return;
        }
    }

    private static final String pcGetname(MetadataProfile instance)
    {
        if(instance.pcStateManager == null)
        {
            return instance.name;
        } else
        {
            int i = pcInheritedFieldCount + 8;
            instance.pcStateManager.accessingField(i);
            return instance.name;
        }
    }

    private static final void pcSetname(MetadataProfile instance, String name)
    {
        if(instance.pcStateManager == null)
        {
            instance.name = name;
            return;
        } else
        {
            instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 8, instance.name, name, 0);
            return;
        }
    }

    private static final String pcGetnameLowercased(MetadataProfile instance)
    {
        if(instance.pcStateManager == null)
        {
            return instance.nameLowercased;
        } else
        {
            int i = pcInheritedFieldCount + 9;
            instance.pcStateManager.accessingField(i);
            return instance.nameLowercased;
        }
    }

    private static final void pcSetnameLowercased(MetadataProfile instance, String nameLowercased)
    {
        if(instance.pcStateManager == null)
        {
            instance.nameLowercased = nameLowercased;
            return;
        } else
        {
            instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 9, instance.nameLowercased, nameLowercased, 0);
            return;
        }
    }

    // An attached manager answers directly. Without one, a stored detached state other than
    // DESERIALIZED means detached. Otherwise a non-zero version means detached, and a zero version
    // gives TRUE only once the version has been set, or else null, meaning the runtime cannot
    // tell.
    public Boolean pcIsDetached()
    {
        if(pcStateManager != null)
            if(pcStateManager.isDetached())
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
        if(pcGetDetachedState() == null || pcGetDetachedState() == PersistenceCapable.DESERIALIZED)
            if(jpaVersion != 0)
                return Boolean.TRUE;
            else
                return ((pcVersionInit ? Boolean.TRUE : null));
        else
            return Boolean.TRUE;
    }

    public Object pcGetDetachedState()
    {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object detachedState)
    {
        pcDetachedState = detachedState;
    }

    // Reads in exactly the order writeExternal writes: unmanaged data, detached state, state
    // manager, then the ten fields in index order. After each of the three list fields is read,
    // the state manager, if any, is told that the field with that index was deserialized.
    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager)in.readObject());
        attributes = (List)in.readObject();
        if(pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(0);
        complete = in.readBoolean();
        ds = (DocumentService)in.readObject();
        enabled = in.readBoolean();
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        metadataProfileOutputs = (List)in.readObject();
        if(pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(6);
        metadataProfileRules = (List)in.readObject();
        if(pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(7);
        name = (String)in.readObject();
        nameLowercased = (String)in.readObject();
    }

    // Hook for extra data that is not managed. It reads nothing here and must stay in step with
    // pcWriteUnmanaged.
    protected void pcReadUnmanaged(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
    }

    // With a state manager attached, the manager may write the whole detached form itself, in
    // which case nothing more is written. Without one, the detached state and a null manager are
    // written first so readExternal can read them back. The field order that follows must match
    // readExternal exactly.
    public void writeExternal(ObjectOutput out)
        throws IOException
    {
        pcWriteUnmanaged(out);
        if(pcStateManager != null)
        {
            if(pcStateManager.writeDetached(out))
                return;
        } else
        {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        out.writeObject(attributes);
        out.writeBoolean(complete);
        out.writeObject(ds);
        out.writeBoolean(enabled);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeObject(metadataProfileOutputs);
        out.writeObject(metadataProfileRules);
        out.writeObject(name);
        out.writeObject(nameLowercased);
    }

    // Hook for extra data that is not managed. It writes nothing here.
    protected void pcWriteUnmanaged(ObjectOutput out)
        throws IOException
    {
    }

    // No persistent superclass contributes fields, so local and absolute field indices are the
    // same.
    private static int pcInheritedFieldCount = 0;
    // The order of these names defines field indices 0 to 9 used by every switch and helper in
    // this class. It also matches pcFieldTypes and pcFieldFlags position by position.
    private static String pcFieldNames[] = {
        "attributes", "complete", "ds", "enabled", "jpaId", "jpaVersion", "metadataProfileOutputs", "metadataProfileRules", "name", "nameLowercased"
    };
    private static Class pcFieldTypes[];
    private static byte pcFieldFlags[];
    private static Class pcPCSuperclass;
    // Set whenever the version is loaded or set directly. It lets pcIsDetached tell an unset zero
    // version from a real one.
    protected transient boolean pcVersionInit;
    // The attached runtime manager. It is null while the object is unmanaged, and every tracked
    // accessor checks it first.
    protected transient StateManager pcStateManager;
    static Class class$Ljava$util$List;
    static Class class$Lcom$elronor$collaboration$messagingprofile$DocumentService;
    static Class class$Ljava$lang$String;
    // Lazily filled cache for this class's Class object, used when building object ids and
    // registering the class.
    static Class class$Lcom$elronor$collaboration$messagingprofile$MetadataProfile;
    // Detached state kept across serialization. It is transient, so it is written explicitly in
    // writeExternal.
    private transient Object pcDetachedState;

    // Builds the field type table, parallel to pcFieldNames, resolving each class through the
    // class$ caches. It then registers this class's field metadata, along with a prototype
    // instance, with PCRegistry.
    static 
    {
        pcFieldTypes = (new Class[] {
            class$Ljava$util$List != null ? class$Ljava$util$List : (class$Ljava$util$List = class$("java.util.List")), Boolean.TYPE, class$Lcom$elronor$collaboration$messagingprofile$DocumentService != null ? class$Lcom$elronor$collaboration$messagingprofile$DocumentService : (class$Lcom$elronor$collaboration$messagingprofile$DocumentService = class$("com.elronor.collaboration.messagingprofile.DocumentService")), Boolean.TYPE, Long.TYPE, Integer.TYPE, class$Ljava$util$List != null ? class$Ljava$util$List : (class$Ljava$util$List = class$("java.util.List")), class$Ljava$util$List != null ? class$Ljava$util$List : (class$Ljava$util$List = class$("java.util.List")), class$Ljava$lang$String != null ? class$Ljava$lang$String : (class$Ljava$lang$String = class$("java.lang.String")), class$Ljava$lang$String != null ? class$Ljava$lang$String : (class$Ljava$lang$String = class$("java.lang.String"))
        });
        pcFieldFlags = (new byte[] {
            5, 26, 21, 26, 26, 21, 5, 5, 26, 26
        });
        PCRegistry.register(class$Lcom$elronor$collaboration$messagingprofile$MetadataProfile != null ? class$Lcom$elronor$collaboration$messagingprofile$MetadataProfile : (class$Lcom$elronor$collaboration$messagingprofile$MetadataProfile = class$("com.elronor.collaboration.messagingprofile.MetadataProfile")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MetadataProfile", new MetadataProfile());
    }
}
