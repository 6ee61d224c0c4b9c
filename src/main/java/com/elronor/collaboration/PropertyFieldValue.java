/*
 * Stores the selected string values of one PropertyField for an owning holder, as one row of
 * PropertyFieldValues with the values in PropertyFieldValueItems. The abstract base holds the id,
 * the optimistic-lock version, the field link and the value list, and each nested subclass adds a
 * typed owningParent and its own Type discriminator, all sharing the ParentOID column. Every
 * persistent read and write goes through the static pcGet/pcSet helpers, which touch the field
 * directly when no OpenJPA StateManager is attached and otherwise report the access to that
 * manager. Managed fields are numbered with the base's four first (0 to 3) and a subclass's
 * owningParent at 4, and the pcReplaceField, pcProvideField and pcCopyField dispatchers translate
 * those absolute numbers. Before deletion, preRemove asks the PropertyField and the owner to drop
 * the value.
 */
package com.elronor.collaboration;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.agreements.Agreement;
import com.elronor.collaboration.agreements.DocumentAgreement;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.messagingprofile.MetadataProfile;
import com.elronor.collaboration.webtrader.Document;
import com.elronor.lang.Copyable;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PreRemove;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.apache.openjpa.util.UserException;

/**
 * Single-table hierarchy: every subclass is stored in PropertyFieldValues and is told apart by the
 * string in the Type column. The class is abstract, so its own pcNewInstance refuses to build
 * instances and only the nested subclasses are created.
 */
@Entity
@Table(name="PropertyFieldValues")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name="Type", discriminatorType=DiscriminatorType.STRING)
@SuppressWarnings("unchecked")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"DM_NUMBER_CTOR","NP_BOOLEAN_RETURN_NULL"}, justification="these are OpenJpa findbug errors")
public abstract class PropertyFieldValue implements Copyable<PropertyFieldValue>, PersistenceCapable
{
	// Used only by preRemove, for debug output.
	private static final Logger logger = Logger.getLogger(PropertyFieldValue.class);
	
	// Strings written to the Type discriminator column, one per nested subclass through its
	// @DiscriminatorValue. Existing rows keep whatever string they were saved with, so renaming a
	// constant stops those rows from mapping to their class.
	public static final String DISCRIMINATOR_AGREEMENT = "Agreement"; 
	public static final String DISCRIMINATOR_DOCUMENT = "WTDocument";
	public static final String DISCRIMINATOR_DOCUMENT_AGREEMENT = "DocAgreement";
	public static final String DISCRIMINATOR_DOCUMENT_SERVICE = "DocumentService";
	public static final String DISCRIMINATOR_METADATA_PROFILE = "MetadataProfile";
	public static final String DISCRIMINATOR_PARTY = "Party";
	public static final String PREFIX = "Property:";
	
	// Primary key in column OID, assigned by the provider on persist. pcCopyKeyFieldsFromObjectId
	// and pcNewObjectIdInstance move it to and from a LongId.
	@Id
    @Column(name="OID")
    @GeneratedValue
	private long jpaId;
	
	// Optimistic-lock counter in JdoVersion. For an instance with no StateManager, a non-zero
	// value here makes pcIsDetached answer true.
	@Version
    @Column(name="JdoVersion")
	private int jpaVersion;
    
    // Lazily loaded link to the defining PropertyField; because of the PERSIST cascade, persisting
    // this value also persists a new PropertyField it points to.
    @ManyToOne(cascade={CascadeType.PERSIST}, fetch=FetchType.LAZY)
    @JoinColumn(name="PropertyFieldOID")
    private PropertyField propertyField;

    // One row per value in PropertyFieldValueItems, keyed by PropertyFieldValueOID;
    // @ElementDependent ties those rows to this entity. Null after the no-arg constructor or
    // pcClearFields, and while unmanaged setValues stores the caller's list reference itself.
    @ElementCollection(targetClass=String.class, fetch = FetchType.LAZY)
    @Column(name="Value")
    @CollectionTable(name="PropertyFieldValueItems", joinColumns=@JoinColumn(name="PropertyFieldValueOID"))
    @ElementDependent(value=true)
    private List<String> values;
 
	// Used by JPA, by the pcNewInstance factories and by the registration prototypes; leaves
	// propertyField and values null and registers with no PropertyField.
	public PropertyFieldValue()
	{
		super();
	}

	// Order of steps: values gets an empty list so it is non-null while
	// propertyField.addPropertyFieldValue runs, the link to the field is set only after that call,
	// and the caller's list then replaces the empty one. A null propertyField throws
	// NullPointerException at the add call, before anything is stored.
	protected PropertyFieldValue(PropertyField propertyField, List<String> values)
	{
		super();
		this.values = new ArrayList<String>();
		propertyField.addPropertyFieldValue(this);
		setPropertyField(propertyField);
		setValues(values);
	}
    
    // Each subclass returns its own typed owningParent; preRemove calls this to find the holder to
    // detach from.
    public abstract IAttributesHolder getParent();
    // Every implementation accepts only its own holder type and throws IllegalArgumentException
    // for anything else, null included.
    public abstract void setParent(IAttributesHolder parent); 
    
	// Routed through pcSetvalues so an attached StateManager sees the change. A null list is
	// accepted here, but afterwards getValues, getValuesAsString and isValueSelected throw
	// NullPointerException.
	public void setValues(List<String> values)
	{
		pcSetvalues(this, values);
	}
	
	// Returns a read-only view over the stored list: callers cannot add or remove through it, yet
	// they see later changes to the underlying list. Throws NullPointerException when values is
	// null, as after the no-arg constructor.
	public List<String> getValues()
	{
    	List<String> list = pcGetvalues(this);
		return Collections.unmodifiableList(list);
	}

	// Joins the values with comma and space, e.g. [a, b, c] gives "a, b, c"; an empty list yields
	// a zero-length string.
	public String getValuesAsString()
	{
		StringBuilder selectedValues = new StringBuilder();
    	List<String> list = pcGetvalues(this);
		for (String s : list)
		{
			// The separator depends on the builder length, not on the item position, so an empty
			// first value is dropped without a comma: ["", "b"] gives "b", not ", b".
			if(selectedValues.length() > 0)
			{
				selectedValues.append(", ");
			}
			selectedValues.append(s);
		}
		return selectedValues.toString();
	}
	
    // Unlike the constructor, this does not call addPropertyFieldValue, so it changes only this
    // side of the link.
    public void setPropertyField(PropertyField propertyField)
    {
        pcSetpropertyField(this, propertyField);
    }
    
    public PropertyField getPropertyField()
    {
        return pcGetpropertyField(this);
    }
	
	// Stays 0 for an instance that was never persisted and never received an id through
	// pcCopyKeyFieldsFromObjectId.
	public long getJpaId()
    {
    	return pcGetjpaId(this);
    }
    
    public int getJpaVersion()
    {
    	return pcGetjpaVersion(this);
    }
    
	// Uses List.contains, so the match is String.equals, exact and case-sensitive; a null list
	// throws NullPointerException.
	public boolean isValueSelected(String value)
	{
    	List<String> list = pcGetvalues(this);
		return list.contains(value);
	}
		
	// The subclass's newInstance builds the copy with the same owner and property field, and its
	// constructor also registers the copy with that field; copyInto then sets field and values
	// again. Both value assignments pass getValues(), so the copy holds a read-only view over this
	// object's list rather than a separate list, and its id and version start at 0.
	public PropertyFieldValue copy()
	{
		PropertyFieldValue theCopy = newInstance(this.getPropertyField(), this.getValues());
		copyInto(theCopy);
		return theCopy;
	}

	// Copies only the property field and the values; id, version and owner are left as they are. A
	// null destination is ignored without error.
	public void copyInto(PropertyFieldValue destination)
	{
		if(destination == null)
		{
			return;
		}
		destination.setPropertyField(this.getPropertyField());
		destination.setValues(this.getValues());
	}
	
    @Override
	public String toString() 
    {
        // Unlike getValues, this tolerates a null list and prints empty brackets, e.g. "id: 0,
        // values []" for a cleared unsaved instance.
        return "id: " + pcGetjpaId(this) + ", values [" + 
        	(pcGetvalues(this) != null ? StringUtil.toString(pcGetvalues(this), ",") : "") + "]";
    }
    
    // Factory for copy(): each subclass builds its own type and passes its current owningParent,
    // so the copy has the same owner.
    protected abstract PropertyFieldValue newInstance(PropertyField propertyField, List<String> values);
    
    // Value owned by an Agreement, stored with the Type string from DISCRIMINATOR_AGREEMENT and
    // the owner's OID in ParentOID.
    @Entity
    @DiscriminatorValue(DISCRIMINATOR_AGREEMENT)
    @SuppressWarnings("unchecked")
    public static class AgreementAttributeFieldValue extends PropertyFieldValue implements PersistenceCapable
    {
    	/**
    	 * Every subclass maps its own owner type onto this same ParentOID column, and the Type
    	 * value decides which mapping applies to a row.
    	 */
    	@ManyToOne(fetch=FetchType.LAZY, cascade={CascadeType.PERSIST})
    	@JoinColumn(name="ParentOID", referencedColumnName="OID")
    	private Agreement owningParent;
		
		/**
		 * Assigns owningParent directly instead of through pcSetowningParent; a newly built object
		 * has no StateManager, so both paths would store the value the same way.
		 */
		public AgreementAttributeFieldValue(Agreement owner, PropertyField propertyField, List<String> values)
		{
			super(propertyField, values);
			this.owningParent = owner;
		}
    	
		/**
		 * Required by JPA, by pcNewInstance and by the prototype passed to PCRegistry in the
		 * static block.
		 */
		public AgreementAttributeFieldValue()
		{
			super();
		}
    	
        /**
         * Covariant override returning Agreement; reading through pcGetowningParent lets an
         * attached StateManager load the lazy reference before it is returned.
         */
        public Agreement getParent()
        {
        	return pcGetowningParent(this);
        }
        
        /**
         * A null parent also fails the instanceof test, so the owner cannot be cleared through
         * this method.
         */
        public void setParent(IAttributesHolder parent)
        {
			if(parent instanceof Agreement)
			{
				pcSetowningParent(this, (Agreement)parent);
			}
			else
			{
				throw new IllegalArgumentException("Parent object must be an Agreement");
			}
        }

		@Override
		protected PropertyFieldValue newInstance(PropertyField propertyField, List<String> values)
		{
			return new AgreementAttributeFieldValue(pcGetowningParent(this), propertyField, values);
		}

  // OpenJPA enhancement: managed field access and state manager callbacks
  private static int pcInheritedFieldCount= PropertyFieldValue.pcGetManagedFieldCount (); 
  /**
   * pcInheritedFieldCount, set just above from the base count, is 4, so this class's only managed
   * field, owningParent, has absolute number 4. The three arrays are parallel and indexed from 0,
   * matching relative index 0 in the dispatchers below.
   */
  private static String[] pcFieldNames;
  private static Class[] pcFieldTypes;
  private static byte[] pcFieldFlags;
  /**
   * Class lookups cached on first use by the "x != null ? x : (x = classForName(...))" pattern;
   * these static fields hide the base's fields of the same names.
   */
  static Class jdoPropertyFieldValueClass; 
  static Class jdoAgreementClass; 
  static Class jdoAgreementAttributeFieldValueClass;
  /**
   * Filled during class initialization so the registration below can name PropertyFieldValue as
   * the persistent superclass.
   */
  private static Class pcPCSuperclass = jdoPropertyFieldValueClass != null ? jdoPropertyFieldValueClass : (jdoPropertyFieldValueClass= classForName ("com.elronor.collaboration.PropertyFieldValue"));
  /**
   * Hides the base's pcVersionInit; the base's version handling and pcIsDetached read and write
   * the base field, not this one.
   */
  protected transient boolean pcVersionInit; 

  static { 
    // Static initializers run in textual order, so pcPCSuperclass above is already resolved when
    // this block reaches register.
    pcFieldNames= new String[] {"owningParent"};
    pcFieldTypes= new Class[] {jdoAgreementClass != null ? jdoAgreementClass : (jdoAgreementClass= classForName ("com.elronor.collaboration.agreements.Agreement"))};
    pcFieldFlags= new byte[] {21};
    // Registers the class with its one field, its superclass and the alias
    // "PropertyFieldValue$AgreementAttributeFieldValue", passing a prototype built with the no-arg
    // constructor.
    PCRegistry.register (jdoAgreementAttributeFieldValueClass != null ? jdoAgreementAttributeFieldValueClass : (jdoAgreementAttributeFieldValueClass= classForName ("com.elronor.collaboration.PropertyFieldValue$AgreementAttributeFieldValue")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PropertyFieldValue$AgreementAttributeFieldValue", new AgreementAttributeFieldValue()); 
  } 

  public int pcGetEnhancementContractVersion () { 
    return 2; 
  } 
   
  /**
   * The checked ClassNotFoundException cannot escape a static initializer, so it is turned into
   * NoClassDefFoundError, which as an Error propagates out of class initialization unwrapped.
   */
  static Class classForName (String className) { 
    try { 
      return Class.forName (className); 
    } catch (ClassNotFoundException classNotFoundExcept) { 
      throw new NoClassDefFoundError (classNotFoundExcept.getMessage ()); 
    } 
  } 
    
  /**
   * Clears the four base fields first, then owningParent; reached from pcNewInstance when
   * clearFields is true.
   */
  protected void pcClearFields () { 
    super.pcClearFields (); 
    this.owningParent= null; 
  } 
    
  /**
   * Builds a blank instance for a StateManager: no-arg constructor, optional clearing, direct
   * assignment of the manager, then the id copied from oid. An oid that is not a LongId fails with
   * ClassCastException.
   */
  public PersistenceCapable pcNewInstance (StateManager stateManager, Object oid, boolean clearFields) { 
    AgreementAttributeFieldValue instance= new AgreementAttributeFieldValue(); 
    if (clearFields) { 
      instance.pcClearFields (); 
    } 
    instance.pcStateManager= stateManager; 
    instance.pcCopyKeyFieldsFromObjectId (oid); 
    return instance; 
  } 
    
  /**
   * Same as the variant above but without an id, so jpaId stays 0 on the returned instance.
   */
  public PersistenceCapable pcNewInstance (StateManager stateManager, boolean clearFields) { 
    AgreementAttributeFieldValue instance= new AgreementAttributeFieldValue(); 
    if (clearFields) { 
      instance.pcClearFields (); 
    } 
    instance.pcStateManager= stateManager; 
    return instance; 
  } 
    
  /**
   * Four base fields plus owningParent gives 5.
   */
  protected static int pcGetManagedFieldCount () { 
    return 1 + PropertyFieldValue.pcGetManagedFieldCount (); 
  } 

  /**
   * Worked example: with pcInheritedFieldCount 4, field 4 gives relative 0 and reloads
   * owningParent from the manager, while field 2 gives -2, goes to the base and is mapped to
   * propertyField there. Field numbers of 5 or more throw IllegalArgumentException.
   */
  public void pcReplaceField (int fieldIndex) { 
    int relativeIndex= fieldIndex - pcInheritedFieldCount; 
    if (relativeIndex < 0) { 
      super.pcReplaceField (fieldIndex); 
      return; 
    } 
    switch (relativeIndex) { 
      case 0 : 
        this.owningParent= (Agreement)this.pcStateManager.replaceObjectField (this, fieldIndex); 
        return; 
      default : 
        throw new IllegalArgumentException (); 
    } 
  } 
   
  /**
   * Indices are applied in array order; an invalid one throws partway, leaving the earlier fields
   * already replaced.
   */
  public void pcReplaceFields (int[ ] fieldIndicies) { 
    for (int i= 0; i < fieldIndicies.length; ++i) { 
      pcReplaceField (fieldIndicies[i]); 
    } 
  } 

  /**
   * Mirror of pcReplaceField: hands the current field value to the manager instead of taking a new
   * one, with the same index translation.
   */
  public void pcProvideField (int fieldIndex) { 
    int relativeIndex= fieldIndex - pcInheritedFieldCount; 
    if (relativeIndex < 0) { 
      super.pcProvideField (fieldIndex); 
      return; 
    } 
    switch (relativeIndex) { 
      case 0 : 
        this.pcStateManager.providedObjectField (this, fieldIndex, this.owningParent); 
        return; 
      default : 
        throw new IllegalArgumentException (); 
    } 
  } 
   
  public void pcProvideFields (int[ ] fieldIndicies) { 
    for (int i= 0; i < fieldIndicies.length; ++i) { 
      pcProvideField (fieldIndicies[i]); 
    } 
  } 

  /**
   * Copies the raw field from another instance of the same class without notifying any manager;
   * pcCopyFields checks the managers before calling it.
   */
  protected void pcCopyField (PropertyFieldValue.AgreementAttributeFieldValue source, int fieldIndex) { 
    int relativeIndex= fieldIndex - pcInheritedFieldCount; 
    if (relativeIndex < 0) { 
      super.pcCopyField (source, fieldIndex); 
      return; 
    } 
    switch (relativeIndex) { 
      case 0 : 
        this.owningParent= source.owningParent; 
        return; 
      default : 
        throw new IllegalArgumentException (); 
    } 
  } 
   
  /**
   * Both instances must share one non-null StateManager: different managers throw
   * IllegalArgumentException, two unmanaged instances throw IllegalStateException, and an object
   * of another class fails the cast with ClassCastException.
   */
  public void pcCopyFields (Object other, int[ ] fieldIndicies) { 
    AgreementAttributeFieldValue source= (AgreementAttributeFieldValue)other; 
    if (source.pcStateManager != this.pcStateManager) { 
      throw new IllegalArgumentException (); 
    } 
    if (this.pcStateManager == null) { 
      throw new IllegalStateException (); 
    } 
    for (int i= 0; i < fieldIndicies.length; ++i) { 
      pcCopyField (source, fieldIndicies[i]); 
    } 
  } 
   
  /**
   * Unmanaged objects read the field at once; managed ones first report absolute field 4 through
   * accessingField, giving the manager a chance to load the lazy reference.
   */
  private static final Agreement pcGetowningParent (PropertyFieldValue.AgreementAttributeFieldValue target) { 
    if (target.pcStateManager == null) { 
      return target.owningParent; 
    } 
    int fieldNumber= pcInheritedFieldCount + 0; 
    target.pcStateManager.accessingField (fieldNumber); 
    return target.owningParent; 
  } 
   
  /**
   * With a manager attached, the field is not assigned here: settingObjectField receives the old
   * and new owner and the write is left to the manager.
   */
  private static final void pcSetowningParent (PropertyFieldValue.AgreementAttributeFieldValue target, Agreement newValue) { 
    if (target.pcStateManager == null) { 
      target.owningParent= newValue; 
      return; 
    } 
    target.pcStateManager.settingObjectField (target, pcInheritedFieldCount + 0, target.owningParent, newValue, 0); 
  } 
    }

    // Value owned by a DocumentAgreement, stored with the DISCRIMINATOR_DOCUMENT_AGREEMENT string;
    // apart from the owner type its persistence code matches the Agreement variant, including
    // owningParent at absolute field 4.
    @Entity
    @DiscriminatorValue(DISCRIMINATOR_DOCUMENT_AGREEMENT)
    @SuppressWarnings("unchecked")
    public static class DocumentAgreementAttributeFieldValue extends PropertyFieldValue implements PersistenceCapable
    {
    	/**
    	 * Shares ParentOID with the sibling classes; the join targets the OID column of the
    	 * DocumentAgreement side.
    	 */
    	@ManyToOne(fetch=FetchType.LAZY, cascade={CascadeType.PERSIST})
    	@JoinColumn(name="ParentOID", referencedColumnName="OID")
    	private DocumentAgreement owningParent;
		
		/**
		 * The superclass constructor runs first and registers this value with the property field
		 * before the owner is assigned.
		 */
		public DocumentAgreementAttributeFieldValue(DocumentAgreement owner, PropertyField propertyField, List<String> values)
		{
			super(propertyField, values);
			this.owningParent = owner;
		}
    	
		public DocumentAgreementAttributeFieldValue()
		{
			super();
		}
    	
        public DocumentAgreement getParent()
        {
            return pcGetowningParent(this);
        }
        
        /**
         * Throws IllegalArgumentException for null and for any holder that is not a
         * DocumentAgreement.
         */
        public void setParent(IAttributesHolder parent)
        {
			if(parent instanceof DocumentAgreement)
			{
				pcSetowningParent(this, (DocumentAgreement)parent);
			}
			else
			{
				throw new IllegalArgumentException("Parent object must be a DocumentAgreement");
			}
        }
		
		@Override
		protected PropertyFieldValue newInstance(PropertyField propertyField, List<String> values)
		{
			// Copies made through copy() keep the same DocumentAgreement owner.
			return new DocumentAgreementAttributeFieldValue(pcGetowningParent(this), propertyField, values);
		}

  // OpenJPA enhancement: managed field access and state manager callbacks
  private static int pcInheritedFieldCount= PropertyFieldValue.pcGetManagedFieldCount (); 
  /**
   * Registration metadata for owningParent alone; its type entry resolves DocumentAgreement by
   * name during class initialization.
   */
  private static String[] pcFieldNames;
  private static Class[] pcFieldTypes;
  private static byte[] pcFieldFlags;
  static Class jdoPropertyFieldValueClass; 
  static Class jdoDocumentAgreementClass; 
  static Class jdoDocumentAgreementAttributeFieldValueClass;
  private static Class pcPCSuperclass = jdoPropertyFieldValueClass != null ? jdoPropertyFieldValueClass : (jdoPropertyFieldValueClass= classForName ("com.elronor.collaboration.PropertyFieldValue"));
  /**
   * Hides the base's flag of the same name; the base's version code never touches this one.
   */
  protected transient boolean pcVersionInit; 

  static { 
    pcFieldNames= new String[] {"owningParent"};
    pcFieldTypes= new Class[] {jdoDocumentAgreementClass != null ? jdoDocumentAgreementClass : (jdoDocumentAgreementClass= classForName ("com.elronor.collaboration.agreements.DocumentAgreement"))};
    pcFieldFlags= new byte[] {21};
    // The prototype passed last is a DocumentAgreementAttributeFieldValue built with the no-arg
    // constructor, so it has no property field and null values.
    PCRegistry.register (jdoDocumentAgreementAttributeFieldValueClass != null ? jdoDocumentAgreementAttributeFieldValueClass : (jdoDocumentAgreementAttributeFieldValueClass= classForName ("com.elronor.collaboration.PropertyFieldValue$DocumentAgreementAttributeFieldValue")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PropertyFieldValue$DocumentAgreementAttributeFieldValue", new DocumentAgreementAttributeFieldValue()); 
  } 

  public int pcGetEnhancementContractVersion () { 
    return 2; 
  } 
   
  static Class classForName (String className) { 
    try { 
      return Class.forName (className); 
    } catch (ClassNotFoundException classNotFoundExcept) { 
      throw new NoClassDefFoundError (classNotFoundExcept.getMessage ()); 
    } 
  } 
    
  protected void pcClearFields () { 
    super.pcClearFields (); 
    this.owningParent= null; 
  } 
    
  /**
   * The manager is attached by plain assignment, not through pcReplaceStateManager, because the
   * fresh instance has none to replace.
   */
  public PersistenceCapable pcNewInstance (StateManager stateManager, Object oid, boolean clearFields) { 
    DocumentAgreementAttributeFieldValue instance= new DocumentAgreementAttributeFieldValue(); 
    if (clearFields) { 
      instance.pcClearFields (); 
    } 
    instance.pcStateManager= stateManager; 
    instance.pcCopyKeyFieldsFromObjectId (oid); 
    return instance; 
  } 
    
  public PersistenceCapable pcNewInstance (StateManager stateManager, boolean clearFields) { 
    DocumentAgreementAttributeFieldValue instance= new DocumentAgreementAttributeFieldValue(); 
    if (clearFields) { 
      instance.pcClearFields (); 
    } 
    instance.pcStateManager= stateManager; 
    return instance; 
  } 
    
  protected static int pcGetManagedFieldCount () { 
    return 1 + PropertyFieldValue.pcGetManagedFieldCount (); 
  } 

  /**
   * replaceObjectField returns Object, so the cast throws ClassCastException if the manager
   * supplies something other than a DocumentAgreement.
   */
  public void pcReplaceField (int fieldIndex) { 
    int relativeIndex= fieldIndex - pcInheritedFieldCount; 
    if (relativeIndex < 0) { 
      super.pcReplaceField (fieldIndex); 
      return; 
    } 
    switch (relativeIndex) { 
      case 0 : 
        this.owningParent= (DocumentAgreement)this.pcStateManager.replaceObjectField (this, fieldIndex); 
        return; 
      default : 
        throw new IllegalArgumentException (); 
    } 
  } 
   
  public void pcReplaceFields (int[ ] fieldIndicies) { 
    for (int i= 0; i < fieldIndicies.length; ++i) { 
      pcReplaceField (fieldIndicies[i]); 
    } 
  } 

  public void pcProvideField (int fieldIndex) { 
    int relativeIndex= fieldIndex - pcInheritedFieldCount; 
    if (relativeIndex < 0) { 
      super.pcProvideField (fieldIndex); 
      return; 
    } 
    switch (relativeIndex) { 
      case 0 : 
        this.pcStateManager.providedObjectField (this, fieldIndex, this.owningParent); 
        return; 
      default : 
        throw new IllegalArgumentException (); 
    } 
  } 
   
  public void pcProvideFields (int[ ] fieldIndicies) { 
    for (int i= 0; i < fieldIndicies.length; ++i) { 
      pcProvideField (fieldIndicies[i]); 
    } 
  } 

  protected void pcCopyField (PropertyFieldValue.DocumentAgreementAttributeFieldValue source, int fieldIndex) { 
    int relativeIndex= fieldIndex - pcInheritedFieldCount; 
    if (relativeIndex < 0) { 
      super.pcCopyField (source, fieldIndex); 
      return; 
    } 
    switch (relativeIndex) { 
      case 0 : 
        this.owningParent= source.owningParent; 
        return; 
      default : 
        throw new IllegalArgumentException (); 
    } 
  } 
   
  /**
   * Same guard order as the base: the cast first, then the shared-manager check, then the non-null
   * check.
   */
  public void pcCopyFields (Object other, int[ ] fieldIndicies) { 
    DocumentAgreementAttributeFieldValue source= (DocumentAgreementAttributeFieldValue)other; 
    if (source.pcStateManager != this.pcStateManager) { 
      throw new IllegalArgumentException (); 
    } 
    if (this.pcStateManager == null) { 
      throw new IllegalStateException (); 
    } 
    for (int i= 0; i < fieldIndicies.length; ++i) { 
      pcCopyField (source, fieldIndicies[i]); 
    } 
  } 
   
  /**
   * Absolute field number is 4 + 0; the accessingField call happens before the read so a lazy
   * owner can be fetched.
   */
  private static final DocumentAgreement pcGetowningParent (PropertyFieldValue.DocumentAgreementAttributeFieldValue target) { 
    if (target.pcStateManager == null) { 
      return target.owningParent; 
    } 
    int fieldNumber= pcInheritedFieldCount + 0; 
    target.pcStateManager.accessingField (fieldNumber); 
    return target.owningParent; 
  } 
   
  /**
   * Without a manager the owner is stored directly; with one, the manager gets the old and new
   * value and performs the write.
   */
  private static final void pcSetowningParent (PropertyFieldValue.DocumentAgreementAttributeFieldValue target, DocumentAgreement newValue) { 
    if (target.pcStateManager == null) { 
      target.owningParent= newValue; 
      return; 
    } 
    target.pcStateManager.settingObjectField (target, pcInheritedFieldCount + 0, target.owningParent, newValue, 0); 
  } 
    }

    // Value owned by a DocumentService, stored with the DISCRIMINATOR_DOCUMENT_SERVICE string in
    // the Type column.
    @Entity
    @DiscriminatorValue(DISCRIMINATOR_DOCUMENT_SERVICE)
    @SuppressWarnings("unchecked")
    public static class DocumentServiceAttributeFieldValue extends PropertyFieldValue implements PersistenceCapable
    {
    	/**
    	 * Lazy, and persisting this value also persists a new DocumentService it points to.
    	 */
    	@ManyToOne(fetch=FetchType.LAZY, cascade={CascadeType.PERSIST})
    	@JoinColumn(name="ParentOID", referencedColumnName="OID")
    	private DocumentService owningParent;
		
		/**
		 * The owner may be null here; only setParent rejects null.
		 */
		public DocumentServiceAttributeFieldValue(DocumentService owner, PropertyField propertyField, List<String> values)
		{
			super(propertyField, values);
			this.owningParent = owner;
		}
    	
		public DocumentServiceAttributeFieldValue()
		{
			super();
		}
    	
        public DocumentService getParent()
        {
            return pcGetowningParent(this);
        }
        
        /**
         * Throws IllegalArgumentException unless the holder is a DocumentService; null is refused
         * too.
         */
        public void setParent(IAttributesHolder parent)
        {
			if(parent instanceof DocumentService)
			{
				pcSetowningParent(this, (DocumentService)parent);
			}
			else
			{
				throw new IllegalArgumentException("Parent object must be a DocumentService");
			}
        }
		
		@Override
		protected PropertyFieldValue newInstance(PropertyField propertyField, List<String> values)
		{
			// The copy is registered with the given property field by the constructor and keeps
			// this value's DocumentService owner.
			return new DocumentServiceAttributeFieldValue(pcGetowningParent(this), propertyField, values);
		}

  // OpenJPA enhancement: managed field access and state manager callbacks
  private static int pcInheritedFieldCount= PropertyFieldValue.pcGetManagedFieldCount (); 
  /**
   * Parallel arrays for the single field owningParent, which sits at absolute number 4 after the
   * base's four fields.
   */
  private static String[] pcFieldNames;
  private static Class[] pcFieldTypes;
  private static byte[] pcFieldFlags;
  static Class jdoPropertyFieldValueClass; 
  static Class jdoDocumentServiceClass; 
  static Class jdoDocumentServiceAttributeFieldValueClass;
  /**
   * Names PropertyFieldValue as the persistent superclass in the registration below.
   */
  private static Class pcPCSuperclass = jdoPropertyFieldValueClass != null ? jdoPropertyFieldValueClass : (jdoPropertyFieldValueClass= classForName ("com.elronor.collaboration.PropertyFieldValue"));
  protected transient boolean pcVersionInit; 

  static { 
    pcFieldNames= new String[] {"owningParent"};
    pcFieldTypes= new Class[] {jdoDocumentServiceClass != null ? jdoDocumentServiceClass : (jdoDocumentServiceClass= classForName ("com.elronor.collaboration.messagingprofile.DocumentService"))};
    pcFieldFlags= new byte[] {21};
    // Registers the subclass under the alias
    // "PropertyFieldValue$DocumentServiceAttributeFieldValue" with a no-arg prototype.
    PCRegistry.register (jdoDocumentServiceAttributeFieldValueClass != null ? jdoDocumentServiceAttributeFieldValueClass : (jdoDocumentServiceAttributeFieldValueClass= classForName ("com.elronor.collaboration.PropertyFieldValue$DocumentServiceAttributeFieldValue")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PropertyFieldValue$DocumentServiceAttributeFieldValue", new DocumentServiceAttributeFieldValue()); 
  } 

  public int pcGetEnhancementContractVersion () { 
    return 2; 
  } 
   
  static Class classForName (String className) { 
    try { 
      return Class.forName (className); 
    } catch (ClassNotFoundException classNotFoundExcept) { 
      throw new NoClassDefFoundError (classNotFoundExcept.getMessage ()); 
    } 
  } 
    
  protected void pcClearFields () { 
    super.pcClearFields (); 
    this.owningParent= null; 
  } 
    
  /**
   * Requires oid to be a LongId; the id is copied into jpaId after the manager is attached.
   */
  public PersistenceCapable pcNewInstance (StateManager stateManager, Object oid, boolean clearFields) { 
    DocumentServiceAttributeFieldValue instance= new DocumentServiceAttributeFieldValue(); 
    if (clearFields) { 
      instance.pcClearFields (); 
    } 
    instance.pcStateManager= stateManager; 
    instance.pcCopyKeyFieldsFromObjectId (oid); 
    return instance; 
  } 
    
  public PersistenceCapable pcNewInstance (StateManager stateManager, boolean clearFields) { 
    DocumentServiceAttributeFieldValue instance= new DocumentServiceAttributeFieldValue(); 
    if (clearFields) { 
      instance.pcClearFields (); 
    } 
    instance.pcStateManager= stateManager; 
    return instance; 
  } 
    
  protected static int pcGetManagedFieldCount () { 
    return 1 + PropertyFieldValue.pcGetManagedFieldCount (); 
  } 

  /**
   * Field numbers below 4 are passed to the base dispatcher unchanged, e.g. 3 reaches the base as
   * relative 3 and replaces values.
   */
  public void pcReplaceField (int fieldIndex) { 
    int relativeIndex= fieldIndex - pcInheritedFieldCount; 
    if (relativeIndex < 0) { 
      super.pcReplaceField (fieldIndex); 
      return; 
    } 
    switch (relativeIndex) { 
      case 0 : 
        this.owningParent= (DocumentService)this.pcStateManager.replaceObjectField (this, fieldIndex); 
        return; 
      default : 
        throw new IllegalArgumentException (); 
    } 
  } 
   
  public void pcReplaceFields (int[ ] fieldIndicies) { 
    for (int i= 0; i < fieldIndicies.length; ++i) { 
      pcReplaceField (fieldIndicies[i]); 
    } 
  } 

  public void pcProvideField (int fieldIndex) { 
    int relativeIndex= fieldIndex - pcInheritedFieldCount; 
    if (relativeIndex < 0) { 
      super.pcProvideField (fieldIndex); 
      return; 
    } 
    switch (relativeIndex) { 
      case 0 : 
        this.pcStateManager.providedObjectField (this, fieldIndex, this.owningParent); 
        return; 
      default : 
        throw new IllegalArgumentException (); 
    } 
  } 
   
  public void pcProvideFields (int[ ] fieldIndicies) { 
    for (int i= 0; i < fieldIndicies.length; ++i) { 
      pcProvideField (fieldIndicies[i]); 
    } 
  } 

  protected void pcCopyField (PropertyFieldValue.DocumentServiceAttributeFieldValue source, int fieldIndex) { 
    int relativeIndex= fieldIndex - pcInheritedFieldCount; 
    if (relativeIndex < 0) { 
      super.pcCopyField (source, fieldIndex); 
      return; 
    } 
    switch (relativeIndex) { 
      case 0 : 
        this.owningParent= source.owningParent; 
        return; 
      default : 
        throw new IllegalArgumentException (); 
    } 
  } 
   
  /**
   * Throws before copying anything if the managers differ or are both null.
   */
  public void pcCopyFields (Object other, int[ ] fieldIndicies) { 
    DocumentServiceAttributeFieldValue source= (DocumentServiceAttributeFieldValue)other; 
    if (source.pcStateManager != this.pcStateManager) { 
      throw new IllegalArgumentException (); 
    } 
    if (this.pcStateManager == null) { 
      throw new IllegalStateException (); 
    } 
    for (int i= 0; i < fieldIndicies.length; ++i) { 
      pcCopyField (source, fieldIndicies[i]); 
    } 
  } 
   
  /**
   * Reports absolute field 4 to the manager before reading, so a lazy DocumentService can be
   * loaded first.
   */
  private static final DocumentService pcGetowningParent (PropertyFieldValue.DocumentServiceAttributeFieldValue target) { 
    if (target.pcStateManager == null) { 
      return target.owningParent; 
    } 
    int fieldNumber= pcInheritedFieldCount + 0; 
    target.pcStateManager.accessingField (fieldNumber); 
    return target.owningParent; 
  } 
   
  /**
   * With a manager attached, settingObjectField receives the old and new owner instead of a direct
   * assignment.
   */
  private static final void pcSetowningParent (PropertyFieldValue.DocumentServiceAttributeFieldValue target, DocumentService newValue) { 
    if (target.pcStateManager == null) { 
      target.owningParent= newValue; 
      return; 
    } 
    target.pcStateManager.settingObjectField (target, pcInheritedFieldCount + 0, target.owningParent, newValue, 0); 
  } 
    }

    // Value owned by a MetadataProfile, stored with the DISCRIMINATOR_METADATA_PROFILE string.
    @Entity
    @DiscriminatorValue(DISCRIMINATOR_METADATA_PROFILE)
    @SuppressWarnings("unchecked")
    public static class MetadataProfileAttributeFieldValue extends PropertyFieldValue implements PersistenceCapable
    {
    	/**
    	 * Shares ParentOID with the other owner types; only the Type column tells which kind of
    	 * owner the stored OID refers to.
    	 */
    	@ManyToOne(fetch=FetchType.LAZY, cascade={CascadeType.PERSIST})
    	@JoinColumn(name="ParentOID", referencedColumnName="OID")
    	private MetadataProfile owningParent;
		
		public MetadataProfileAttributeFieldValue(MetadataProfile owner, PropertyField propertyField, List<String> values)
		{
			super(propertyField, values);
			this.owningParent = owner;
		}
    	
		public MetadataProfileAttributeFieldValue()
		{
			super();
		}
    	
        public MetadataProfile getParent()
        {
            return pcGetowningParent(this);
        }
        
        public void setParent(IAttributesHolder parent)
        {
			// Throws IllegalArgumentException for null and for any holder other than a
			// MetadataProfile.
			if(parent instanceof MetadataProfile)
			{
				pcSetowningParent(this, (MetadataProfile)parent);
			}
			else
			{
				throw new IllegalArgumentException("Parent object must be a MetadataProfile");
			}
        }
		
		@Override
		protected PropertyFieldValue newInstance(PropertyField propertyField, List<String> values)
		{
			// The copy shares this value's MetadataProfile owner and is registered with the given
			// property field.
			return new MetadataProfileAttributeFieldValue(pcGetowningParent(this), propertyField, values);
		}

  // OpenJPA enhancement: managed field access and state manager callbacks
  private static int pcInheritedFieldCount= PropertyFieldValue.pcGetManagedFieldCount (); 
  /**
   * Metadata for owningParent alone, passed to PCRegistry together with the base class as
   * superclass.
   */
  private static String[] pcFieldNames;
  private static Class[] pcFieldTypes;
  private static byte[] pcFieldFlags;
  static Class jdoPropertyFieldValueClass; 
  static Class jdoMetadataProfileClass; 
  static Class jdoMetadataProfileAttributeFieldValueClass;
  private static Class pcPCSuperclass = jdoPropertyFieldValueClass != null ? jdoPropertyFieldValueClass : (jdoPropertyFieldValueClass= classForName ("com.elronor.collaboration.PropertyFieldValue"));
  protected transient boolean pcVersionInit; 

  static { 
    pcFieldNames= new String[] {"owningParent"};
    pcFieldTypes= new Class[] {jdoMetadataProfileClass != null ? jdoMetadataProfileClass : (jdoMetadataProfileClass= classForName ("com.elronor.collaboration.messagingprofile.MetadataProfile"))};
    pcFieldFlags= new byte[] {21};
    // Registration alias "PropertyFieldValue$MetadataProfileAttributeFieldValue"; the prototype
    // comes from the no-arg constructor.
    PCRegistry.register (jdoMetadataProfileAttributeFieldValueClass != null ? jdoMetadataProfileAttributeFieldValueClass : (jdoMetadataProfileAttributeFieldValueClass= classForName ("com.elronor.collaboration.PropertyFieldValue$MetadataProfileAttributeFieldValue")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PropertyFieldValue$MetadataProfileAttributeFieldValue", new MetadataProfileAttributeFieldValue()); 
  } 

  public int pcGetEnhancementContractVersion () { 
    return 2; 
  } 
   
  static Class classForName (String className) { 
    try { 
      return Class.forName (className); 
    } catch (ClassNotFoundException classNotFoundExcept) { 
      throw new NoClassDefFoundError (classNotFoundExcept.getMessage ()); 
    } 
  } 
    
  protected void pcClearFields () { 
    super.pcClearFields (); 
    this.owningParent= null; 
  } 
    
  /**
   * Builds a blank instance for the manager and takes its id from oid, which must be a LongId.
   */
  public PersistenceCapable pcNewInstance (StateManager stateManager, Object oid, boolean clearFields) { 
    MetadataProfileAttributeFieldValue instance= new MetadataProfileAttributeFieldValue(); 
    if (clearFields) { 
      instance.pcClearFields (); 
    } 
    instance.pcStateManager= stateManager; 
    instance.pcCopyKeyFieldsFromObjectId (oid); 
    return instance; 
  } 
    
  public PersistenceCapable pcNewInstance (StateManager stateManager, boolean clearFields) { 
    MetadataProfileAttributeFieldValue instance= new MetadataProfileAttributeFieldValue(); 
    if (clearFields) { 
      instance.pcClearFields (); 
    } 
    instance.pcStateManager= stateManager; 
    return instance; 
  } 
    
  /**
   * Returns 5: the base's 4 plus owningParent.
   */
  protected static int pcGetManagedFieldCount () { 
    return 1 + PropertyFieldValue.pcGetManagedFieldCount (); 
  } 

  public void pcReplaceField (int fieldIndex) { 
    int relativeIndex= fieldIndex - pcInheritedFieldCount; 
    if (relativeIndex < 0) { 
      super.pcReplaceField (fieldIndex); 
      return; 
    } 
    switch (relativeIndex) { 
      case 0 : 
        this.owningParent= (MetadataProfile)this.pcStateManager.replaceObjectField (this, fieldIndex); 
        return; 
      default : 
        throw new IllegalArgumentException (); 
    } 
  } 
   
  public void pcReplaceFields (int[ ] fieldIndicies) { 
    for (int i= 0; i < fieldIndicies.length; ++i) { 
      pcReplaceField (fieldIndicies[i]); 
    } 
  } 

  /**
   * Absolute field 4 hands owningParent to the manager; lower numbers go to the base, higher ones
   * throw IllegalArgumentException.
   */
  public void pcProvideField (int fieldIndex) { 
    int relativeIndex= fieldIndex - pcInheritedFieldCount; 
    if (relativeIndex < 0) { 
      super.pcProvideField (fieldIndex); 
      return; 
    } 
    switch (relativeIndex) { 
      case 0 : 
        this.pcStateManager.providedObjectField (this, fieldIndex, this.owningParent); 
        return; 
      default : 
        throw new IllegalArgumentException (); 
    } 
  } 
   
  public void pcProvideFields (int[ ] fieldIndicies) { 
    for (int i= 0; i < fieldIndicies.length; ++i) { 
      pcProvideField (fieldIndicies[i]); 
    } 
  } 

  protected void pcCopyField (PropertyFieldValue.MetadataProfileAttributeFieldValue source, int fieldIndex) { 
    int relativeIndex= fieldIndex - pcInheritedFieldCount; 
    if (relativeIndex < 0) { 
      super.pcCopyField (source, fieldIndex); 
      return; 
    } 
    switch (relativeIndex) { 
      case 0 : 
        this.owningParent= source.owningParent; 
        return; 
      default : 
        throw new IllegalArgumentException (); 
    } 
  } 
   
  /**
   * A different class of object fails the cast with ClassCastException before the manager checks.
   */
  public void pcCopyFields (Object other, int[ ] fieldIndicies) { 
    MetadataProfileAttributeFieldValue source= (MetadataProfileAttributeFieldValue)other; 
    if (source.pcStateManager != this.pcStateManager) { 
      throw new IllegalArgumentException (); 
    } 
    if (this.pcStateManager == null) { 
      throw new IllegalStateException (); 
    } 
    for (int i= 0; i < fieldIndicies.length; ++i) { 
      pcCopyField (source, fieldIndicies[i]); 
    } 
  } 
   
  /**
   * Without a manager the stored reference is returned as is, loaded or not.
   */
  private static final MetadataProfile pcGetowningParent (PropertyFieldValue.MetadataProfileAttributeFieldValue target) { 
    if (target.pcStateManager == null) { 
      return target.owningParent; 
    } 
    int fieldNumber= pcInheritedFieldCount + 0; 
    target.pcStateManager.accessingField (fieldNumber); 
    return target.owningParent; 
  } 
   
  /**
   * Unmanaged writes are plain assignments; managed writes are reported through settingObjectField
   * with field number 4.
   */
  private static final void pcSetowningParent (PropertyFieldValue.MetadataProfileAttributeFieldValue target, MetadataProfile newValue) { 
    if (target.pcStateManager == null) { 
      target.owningParent= newValue; 
      return; 
    } 
    target.pcStateManager.settingObjectField (target, pcInheritedFieldCount + 0, target.owningParent, newValue, 0); 
  } 
    }

    // Value owned by a Party, stored with the DISCRIMINATOR_PARTY string.
    @Entity
    @DiscriminatorValue(DISCRIMINATOR_PARTY)
    @SuppressWarnings("unchecked")
    public static class PartyPropertyFieldValue extends PropertyFieldValue implements PersistenceCapable
    {
    	/**
    	 * Lazy reference to the owning Party through ParentOID, with PERSIST cascading to a new
    	 * Party.
    	 */
    	@ManyToOne(fetch=FetchType.LAZY, cascade={CascadeType.PERSIST})
    	@JoinColumn(name="ParentOID", referencedColumnName="OID")
    	private Party owningParent;
		
		/**
		 * The property field registration happens in the superclass constructor before
		 * owningParent is set.
		 */
		public PartyPropertyFieldValue(Party owner, PropertyField propertyField, List<String> values)
		{
			super(propertyField, values);
			this.owningParent = owner;
		}
    	
		public PartyPropertyFieldValue()
		{
			super();
		}
    	
        public Party getParent()
        {
            return pcGetowningParent(this);
        }
        
        /**
         * Throws IllegalArgumentException for null and for any holder that is not a Party.
         */
        public void setParent(IAttributesHolder parent)
        {
			if(parent instanceof Party)
			{
				pcSetowningParent(this, (Party)parent);
			}
			else
			{
				throw new IllegalArgumentException("Parent object must be a Party");
			}
        }
		
		@Override
		protected PropertyFieldValue newInstance(PropertyField propertyField, List<String> values)
		{
			// Copies keep the same Party owner.
			return new PartyPropertyFieldValue(pcGetowningParent(this), propertyField, values);
		}

  // OpenJPA enhancement: managed field access and state manager callbacks
  private static int pcInheritedFieldCount= PropertyFieldValue.pcGetManagedFieldCount (); 
  /**
   * owningParent is the only field this subclass adds, at relative index 0 and absolute number 4.
   */
  private static String[] pcFieldNames;
  private static Class[] pcFieldTypes;
  private static byte[] pcFieldFlags;
  static Class jdoPropertyFieldValueClass; 
  static Class jdoPartyClass; 
  static Class jdoPartyPropertyFieldValueClass;
  private static Class pcPCSuperclass = jdoPropertyFieldValueClass != null ? jdoPropertyFieldValueClass : (jdoPropertyFieldValueClass= classForName ("com.elronor.collaboration.PropertyFieldValue"));
  protected transient boolean pcVersionInit; 

  static { 
    pcFieldNames= new String[] {"owningParent"};
    pcFieldTypes= new Class[] {jdoPartyClass != null ? jdoPartyClass : (jdoPartyClass= classForName ("com.elronor.collaboration.Party"))};
    pcFieldFlags= new byte[] {21};
    // Registered under the alias "PropertyFieldValue$PartyPropertyFieldValue" with a no-arg
    // prototype.
    PCRegistry.register (jdoPartyPropertyFieldValueClass != null ? jdoPartyPropertyFieldValueClass : (jdoPartyPropertyFieldValueClass= classForName ("com.elronor.collaboration.PropertyFieldValue$PartyPropertyFieldValue")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PropertyFieldValue$PartyPropertyFieldValue", new PartyPropertyFieldValue()); 
  } 

  public int pcGetEnhancementContractVersion () { 
    return 2; 
  } 
   
  static Class classForName (String className) { 
    try { 
      return Class.forName (className); 
    } catch (ClassNotFoundException classNotFoundExcept) { 
      throw new NoClassDefFoundError (classNotFoundExcept.getMessage ()); 
    } 
  } 
    
  protected void pcClearFields () { 
    super.pcClearFields (); 
    this.owningParent= null; 
  } 
    
  /**
   * The id is copied from oid after the manager is attached; a non-LongId oid throws
   * ClassCastException.
   */
  public PersistenceCapable pcNewInstance (StateManager stateManager, Object oid, boolean clearFields) { 
    PartyPropertyFieldValue instance= new PartyPropertyFieldValue(); 
    if (clearFields) { 
      instance.pcClearFields (); 
    } 
    instance.pcStateManager= stateManager; 
    instance.pcCopyKeyFieldsFromObjectId (oid); 
    return instance; 
  } 
    
  public PersistenceCapable pcNewInstance (StateManager stateManager, boolean clearFields) { 
    PartyPropertyFieldValue instance= new PartyPropertyFieldValue(); 
    if (clearFields) { 
      instance.pcClearFields (); 
    } 
    instance.pcStateManager= stateManager; 
    return instance; 
  } 
    
  /**
   * Four inherited fields plus owningParent gives 5.
   */
  protected static int pcGetManagedFieldCount () { 
    return 1 + PropertyFieldValue.pcGetManagedFieldCount (); 
  } 

  public void pcReplaceField (int fieldIndex) { 
    int relativeIndex= fieldIndex - pcInheritedFieldCount; 
    if (relativeIndex < 0) { 
      super.pcReplaceField (fieldIndex); 
      return; 
    } 
    switch (relativeIndex) { 
      case 0 : 
        this.owningParent= (Party)this.pcStateManager.replaceObjectField (this, fieldIndex); 
        return; 
      default : 
        throw new IllegalArgumentException (); 
    } 
  } 
   
  /**
   * Stops at the first invalid index with IllegalArgumentException; earlier indices in the array
   * are already replaced.
   */
  public void pcReplaceFields (int[ ] fieldIndicies) { 
    for (int i= 0; i < fieldIndicies.length; ++i) { 
      pcReplaceField (fieldIndicies[i]); 
    } 
  } 

  public void pcProvideField (int fieldIndex) { 
    int relativeIndex= fieldIndex - pcInheritedFieldCount; 
    if (relativeIndex < 0) { 
      super.pcProvideField (fieldIndex); 
      return; 
    } 
    switch (relativeIndex) { 
      case 0 : 
        this.pcStateManager.providedObjectField (this, fieldIndex, this.owningParent); 
        return; 
      default : 
        throw new IllegalArgumentException (); 
    } 
  } 
   
  public void pcProvideFields (int[ ] fieldIndicies) { 
    for (int i= 0; i < fieldIndicies.length; ++i) { 
      pcProvideField (fieldIndicies[i]); 
    } 
  } 

  /**
   * Relative index below 0 goes to the base copy, which shares references such as the values list
   * with the source.
   */
  protected void pcCopyField (PropertyFieldValue.PartyPropertyFieldValue source, int fieldIndex) { 
    int relativeIndex= fieldIndex - pcInheritedFieldCount; 
    if (relativeIndex < 0) { 
      super.pcCopyField (source, fieldIndex); 
      return; 
    } 
    switch (relativeIndex) { 
      case 0 : 
        this.owningParent= source.owningParent; 
        return; 
      default : 
        throw new IllegalArgumentException (); 
    } 
  } 
   
  /**
   * Requires both instances to share one non-null StateManager.
   */
  public void pcCopyFields (Object other, int[ ] fieldIndicies) { 
    PartyPropertyFieldValue source= (PartyPropertyFieldValue)other; 
    if (source.pcStateManager != this.pcStateManager) { 
      throw new IllegalArgumentException (); 
    } 
    if (this.pcStateManager == null) { 
      throw new IllegalStateException (); 
    } 
    for (int i= 0; i < fieldIndicies.length; ++i) { 
      pcCopyField (source, fieldIndicies[i]); 
    } 
  } 
   
  /**
   * Reports field 4 through accessingField before the read when a manager is attached.
   */
  private static final Party pcGetowningParent (PropertyFieldValue.PartyPropertyFieldValue target) { 
    if (target.pcStateManager == null) { 
      return target.owningParent; 
    } 
    int fieldNumber= pcInheritedFieldCount + 0; 
    target.pcStateManager.accessingField (fieldNumber); 
    return target.owningParent; 
  } 
   
  /**
   * The manager receives the old and new Party and performs the write itself.
   */
  private static final void pcSetowningParent (PropertyFieldValue.PartyPropertyFieldValue target, Party newValue) { 
    if (target.pcStateManager == null) { 
      target.owningParent= newValue; 
      return; 
    } 
    target.pcStateManager.settingObjectField (target, pcInheritedFieldCount + 0, target.owningParent, newValue, 0); 
  } 
    }
	
    // Value owned by a Document, stored with the DISCRIMINATOR_DOCUMENT string.
    @Entity
    @DiscriminatorValue(DISCRIMINATOR_DOCUMENT)
    @SuppressWarnings("unchecked")
    public static class DocumentPropertyFieldValue extends PropertyFieldValue implements PersistenceCapable
    {
    	/**
    	 * Lazy reference to the owning Document in the shared ParentOID column.
    	 */
    	@ManyToOne(fetch=FetchType.LAZY, cascade={CascadeType.PERSIST})
    	@JoinColumn(name="ParentOID", referencedColumnName="OID")
    	private Document owningParent;
		
		public DocumentPropertyFieldValue(Document owner, PropertyField propertyField, List<String> values)
		{
			super(propertyField, values);
			this.owningParent = owner;
		}
    	
		public DocumentPropertyFieldValue()
		{
			super();
		}
    	
        public Document getParent()
        {
            return pcGetowningParent(this);
        }
        
        /**
         * Throws IllegalArgumentException for null and for any holder that is not a Document.
         */
        public void setParent(IAttributesHolder parent)
        {
			if(parent instanceof Document)
			{
				pcSetowningParent(this, (Document)parent);
			}
			else
			{
				throw new IllegalArgumentException("Parent object must be a Document");
			}
        }
		
		@Override
		protected PropertyFieldValue newInstance(PropertyField propertyField, List<String> values)
		{
			// The copy keeps this value's Document owner.
			return new DocumentPropertyFieldValue(pcGetowningParent(this), propertyField, values);
		}

  // OpenJPA enhancement: managed field access and state manager callbacks
  private static int pcInheritedFieldCount= PropertyFieldValue.pcGetManagedFieldCount (); 
  /**
   * Single-field metadata for owningParent, resolved to the Document class by name.
   */
  private static String[] pcFieldNames;
  private static Class[] pcFieldTypes;
  private static byte[] pcFieldFlags;
  static Class jdoPropertyFieldValueClass; 
  static Class jdoDocumentClass; 
  static Class jdoDocumentPropertyFieldValueClass;
  private static Class pcPCSuperclass = jdoPropertyFieldValueClass != null ? jdoPropertyFieldValueClass : (jdoPropertyFieldValueClass= classForName ("com.elronor.collaboration.PropertyFieldValue"));
  protected transient boolean pcVersionInit; 

  static { 
    pcFieldNames= new String[] {"owningParent"};
    pcFieldTypes= new Class[] {jdoDocumentClass != null ? jdoDocumentClass : (jdoDocumentClass= classForName ("com.elronor.collaboration.webtrader.Document"))};
    pcFieldFlags= new byte[] {21};
    // Registered under the alias "PropertyFieldValue$DocumentPropertyFieldValue" with a no-arg
    // prototype.
    PCRegistry.register (jdoDocumentPropertyFieldValueClass != null ? jdoDocumentPropertyFieldValueClass : (jdoDocumentPropertyFieldValueClass= classForName ("com.elronor.collaboration.PropertyFieldValue$DocumentPropertyFieldValue")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PropertyFieldValue$DocumentPropertyFieldValue", new DocumentPropertyFieldValue()); 
  } 

  public int pcGetEnhancementContractVersion () { 
    return 2; 
  } 
   
  static Class classForName (String className) { 
    try { 
      return Class.forName (className); 
    } catch (ClassNotFoundException classNotFoundExcept) { 
      throw new NoClassDefFoundError (classNotFoundExcept.getMessage ()); 
    } 
  } 
    
  protected void pcClearFields () { 
    super.pcClearFields (); 
    this.owningParent= null; 
  } 
    
  /**
   * Builds the instance, optionally clears it, attaches the manager and copies the LongId into
   * jpaId.
   */
  public PersistenceCapable pcNewInstance (StateManager stateManager, Object oid, boolean clearFields) { 
    DocumentPropertyFieldValue instance= new DocumentPropertyFieldValue(); 
    if (clearFields) { 
      instance.pcClearFields (); 
    } 
    instance.pcStateManager= stateManager; 
    instance.pcCopyKeyFieldsFromObjectId (oid); 
    return instance; 
  } 
    
  public PersistenceCapable pcNewInstance (StateManager stateManager, boolean clearFields) { 
    DocumentPropertyFieldValue instance= new DocumentPropertyFieldValue(); 
    if (clearFields) { 
      instance.pcClearFields (); 
    } 
    instance.pcStateManager= stateManager; 
    return instance; 
  } 
    
  /**
   * Returns 5, the base's 4 fields plus owningParent.
   */
  protected static int pcGetManagedFieldCount () { 
    return 1 + PropertyFieldValue.pcGetManagedFieldCount (); 
  } 

  public void pcReplaceField (int fieldIndex) { 
    int relativeIndex= fieldIndex - pcInheritedFieldCount; 
    if (relativeIndex < 0) { 
      super.pcReplaceField (fieldIndex); 
      return; 
    } 
    switch (relativeIndex) { 
      case 0 : 
        this.owningParent= (Document)this.pcStateManager.replaceObjectField (this, fieldIndex); 
        return; 
      default : 
        throw new IllegalArgumentException (); 
    } 
  } 
   
  public void pcReplaceFields (int[ ] fieldIndicies) { 
    for (int i= 0; i < fieldIndicies.length; ++i) { 
      pcReplaceField (fieldIndicies[i]); 
    } 
  } 

  public void pcProvideField (int fieldIndex) { 
    int relativeIndex= fieldIndex - pcInheritedFieldCount; 
    if (relativeIndex < 0) { 
      super.pcProvideField (fieldIndex); 
      return; 
    } 
    switch (relativeIndex) { 
      case 0 : 
        this.pcStateManager.providedObjectField (this, fieldIndex, this.owningParent); 
        return; 
      default : 
        throw new IllegalArgumentException (); 
    } 
  } 
   
  /**
   * Each index is provided in array order through pcProvideField.
   */
  public void pcProvideFields (int[ ] fieldIndicies) { 
    for (int i= 0; i < fieldIndicies.length; ++i) { 
      pcProvideField (fieldIndicies[i]); 
    } 
  } 

  protected void pcCopyField (PropertyFieldValue.DocumentPropertyFieldValue source, int fieldIndex) { 
    int relativeIndex= fieldIndex - pcInheritedFieldCount; 
    if (relativeIndex < 0) { 
      super.pcCopyField (source, fieldIndex); 
      return; 
    } 
    switch (relativeIndex) { 
      case 0 : 
        this.owningParent= source.owningParent; 
        return; 
      default : 
        throw new IllegalArgumentException (); 
    } 
  } 
   
  /**
   * Different managers throw IllegalArgumentException; two unmanaged instances throw
   * IllegalStateException.
   */
  public void pcCopyFields (Object other, int[ ] fieldIndicies) { 
    DocumentPropertyFieldValue source= (DocumentPropertyFieldValue)other; 
    if (source.pcStateManager != this.pcStateManager) { 
      throw new IllegalArgumentException (); 
    } 
    if (this.pcStateManager == null) { 
      throw new IllegalStateException (); 
    } 
    for (int i= 0; i < fieldIndicies.length; ++i) { 
      pcCopyField (source, fieldIndicies[i]); 
    } 
  } 
   
  /**
   * With a manager attached, accessingField is called with field number 4 before the reference is
   * returned.
   */
  private static final Document pcGetowningParent (PropertyFieldValue.DocumentPropertyFieldValue target) { 
    if (target.pcStateManager == null) { 
      return target.owningParent; 
    } 
    int fieldNumber= pcInheritedFieldCount + 0; 
    target.pcStateManager.accessingField (fieldNumber); 
    return target.owningParent; 
  } 
   
  /**
   * Unmanaged writes assign the field directly; managed ones go through settingObjectField.
   */
  private static final void pcSetowningParent (PropertyFieldValue.DocumentPropertyFieldValue target, Document newValue) { 
    if (target.pcStateManager == null) { 
      target.owningParent= newValue; 
      return; 
    } 
    target.pcStateManager.settingObjectField (target, pcInheritedFieldCount + 0, target.owningParent, newValue, 0); 
  } 
    }

	// JPA lifecycle callback run before this value is deleted; it asks the PropertyField and the
	// owning holder to drop this value.
	@PreRemove
	private void preRemove()
	{
		// The debug message, which calls toString, is built only when debug logging is on.
		if(logger.isDebugEnabled())
			logger.debug("preRemove attribute: " + this);
		
		PropertyField field = this.getPropertyField();
		// A null field, or one PersistenceUtil.isRemoved reports as removed, is skipped and not
		// asked to drop the value.
		if( (field != null) && !PersistenceUtil.isRemoved(field) )
		{
			field.removePropertyFieldValue(this);	
		}
		
		// getParent resolves to the subclass's typed owner, so the same step works for every owner
		// kind; a null or removed owner is skipped.
		IAttributesHolder parent = this.getParent();
		if( (parent != null) && !PersistenceUtil.isRemoved(parent) )
		{
			parent.removeAttribute(this);	
		}
	}

  // OpenJPA enhancement: managed field access and state manager callbacks
  public int pcGetEnhancementContractVersion () { 
    return 2; 
  } 
   
  // Also called by the pcFieldTypes initializer below, which runs during class initialization
  // before the registration block.
  static Class classForName (String className) { 
    try { 
      return Class.forName (className); 
    } catch (ClassNotFoundException classNotFoundExcept) { 
      throw new NoClassDefFoundError (classNotFoundExcept.getMessage ()); 
    } 
  } 
    
  // Resets the four base fields to their Java defaults; each subclass calls this before clearing
  // its own owningParent.
  protected void pcClearFields () { 
    this.jpaId = 0L; 
    this.jpaVersion = 0; 
    this.propertyField = null; 
    this.values = null; 
  } 
    
  // The class is abstract, so a manager asking it for an instance gets UserException; every
  // subclass overrides both factories.
  public PersistenceCapable pcNewInstance (StateManager stateManager, Object oid, boolean clearFields) { 
    throw new UserException (); 
  } 
    
  public PersistenceCapable pcNewInstance (StateManager stateManager, boolean clearFields) { 
    throw new UserException (); 
  } 
    
  // Four base fields: jpaId 0, jpaVersion 1, propertyField 2, values 3, in the order of
  // pcFieldNames.
  protected static int pcGetManagedFieldCount () { 
    return 4; 
  } 

  // In the base pcInheritedFieldCount is never assigned and stays 0, so the relative index equals
  // the absolute one and a negative number is rejected instead of delegated.
  public void pcReplaceField (int fieldIndex) { 
    int relativeIndex= fieldIndex - pcInheritedFieldCount; 
    if (relativeIndex < 0) { 
      throw new IllegalArgumentException (); 
    } 
    switch (relativeIndex) { 
      case 0 : 
        this.jpaId= this.pcStateManager.replaceLongField (this, fieldIndex); 
        return; 
      case 1 : 
        this.jpaVersion= this.pcStateManager.replaceIntField (this, fieldIndex); 
        // Marks the version as loaded, so pcIsDetached can answer true even when the loaded
        // version is 0.
        this.pcVersionInit= true; 
        return; 
      case 2 : 
        this.propertyField= (PropertyField)this.pcStateManager.replaceObjectField (this, fieldIndex); 
        return; 
      case 3 : 
        // Raw List cast: the element type is not checked when the manager supplies the list.
        this.values= (List)this.pcStateManager.replaceObjectField (this, fieldIndex); 
        return; 
      default : 
        throw new IllegalArgumentException (); 
    } 
  } 
   
  public void pcReplaceFields (int[ ] fieldIndicies) { 
    for (int i= 0; i < fieldIndicies.length; ++i) { 
      pcReplaceField (fieldIndicies[i]); 
    } 
  } 

  // Hands the current value of field 0 to 3 to the manager; any other number throws
  // IllegalArgumentException.
  public void pcProvideField (int fieldIndex) { 
    int relativeIndex= fieldIndex - pcInheritedFieldCount; 
    if (relativeIndex < 0) { 
      throw new IllegalArgumentException (); 
    } 
    switch (relativeIndex) { 
      case 0 : 
        this.pcStateManager.providedLongField (this, fieldIndex, this.jpaId); 
        return; 
      case 1 : 
        this.pcStateManager.providedIntField (this, fieldIndex, this.jpaVersion); 
        return; 
      case 2 : 
        this.pcStateManager.providedObjectField (this, fieldIndex, this.propertyField); 
        return; 
      case 3 : 
        this.pcStateManager.providedObjectField (this, fieldIndex, this.values); 
        return; 
      default : 
        throw new IllegalArgumentException (); 
    } 
  } 
   
  public void pcProvideFields (int[ ] fieldIndicies) { 
    for (int i= 0; i < fieldIndicies.length; ++i) { 
      pcProvideField (fieldIndicies[i]); 
    } 
  } 

  // Field-by-field copy of references without notifying a manager; case 3 makes both instances
  // share one values list.
  protected void pcCopyField (PropertyFieldValue source, int fieldIndex) { 
    int relativeIndex= fieldIndex - pcInheritedFieldCount; 
    if (relativeIndex < 0) { 
      throw new IllegalArgumentException (); 
    } 
    switch (relativeIndex) { 
      case 0 : 
        this.jpaId= source.jpaId; 
        return; 
      case 1 : 
        this.jpaVersion= source.jpaVersion; 
        return; 
      case 2 : 
        this.propertyField= source.propertyField; 
        return; 
      case 3 : 
        this.values= source.values; 
        return; 
      default : 
        throw new IllegalArgumentException (); 
    } 
  } 
   
  // The same guard order as the subclasses: cast, shared-manager check, then non-null check.
  public void pcCopyFields (Object other, int[ ] fieldIndicies) { 
    PropertyFieldValue source= (PropertyFieldValue)other; 
    if (source.pcStateManager != this.pcStateManager) { 
      throw new IllegalArgumentException (); 
    } 
    if (this.pcStateManager == null) { 
      throw new IllegalStateException (); 
    } 
    for (int i= 0; i < fieldIndicies.length; ++i) { 
      pcCopyField (source, fieldIndicies[i]); 
    } 
  } 
   
  // This and the state queries below answer through the StateManager and fall back to null or
  // false when unmanaged.
  public Object pcGetGenericContext () { 
    if (this.pcStateManager == null) { 
      return null; 
    } 
    return this.pcStateManager.getGenericContext (); 
  } 
   
  public Object pcFetchObjectId () { 
    if (this.pcStateManager == null) { 
      return null; 
    } 
    return this.pcStateManager.fetchObjectId (); 
  } 
   
  public boolean pcIsDeleted () { 
    if (this.pcStateManager == null) { 
      return false; 
    } 
    return this.pcStateManager.isDeleted (); 
  } 
   
  public boolean pcIsDirty () { 
    if (this.pcStateManager == null) { 
      return false; 
    } 
    StateManager sm = this.pcStateManager; 
    RedefinitionHelper.dirtyCheck(sm);
    return sm.isDirty(); 
  } 
   
  public boolean pcIsNew () { 
    if (this.pcStateManager == null) { 
      return false; 
    } 
    return this.pcStateManager.isNew (); 
  } 
   
  public boolean pcIsPersistent () { 
    if (this.pcStateManager == null) { 
      return false; 
    } 
    return this.pcStateManager.isPersistent (); 
  } 
   
  public boolean pcIsTransactional () { 
    if (this.pcStateManager == null) { 
      return false; 
    } 
    return this.pcStateManager.isTransactional (); 
  } 
   
  public boolean pcSerializing () { 
    if (this.pcStateManager == null) { 
      return false; 
    } 
    return this.pcStateManager.serializing (); 
  } 
   
  public void pcDirty (String fieldName) { 
    if (this.pcStateManager == null) { 
      return; 
    } 
    this.pcStateManager.dirty (fieldName); 
  } 
   
  public StateManager pcGetStateManager () { 
    return this.pcStateManager; 
  } 
   
  // Without a manager returns the version field boxed, e.g. Integer 3 for jpaVersion 3; with one,
  // whatever the manager reports.
  public Object pcGetVersion () { 
    if (this.pcStateManager == null) { 
      return new Integer (this.jpaVersion); 
    } 
    return this.pcStateManager.getVersion (); 
  } 
   
  // Synchronized so two replacements cannot interleave; an attached manager decides what takes its
  // place, while an unmanaged instance simply takes the given one.
  public synchronized void pcReplaceStateManager (StateManager stateManager) throws SecurityException { 
    if (this.pcStateManager != null) { 
      this.pcStateManager= this.pcStateManager.replaceStateManager (stateManager); 
    } else { 
      this.pcStateManager= stateManager; 
    } 
  } 

  // Writing the key into an id object is not supported here; both overloads throw
  // InternalException.
  public void pcCopyKeyFieldsToObjectId (FieldSupplier supplier, Object oid) { 
    throw new InternalException (); 
  } 

  public void pcCopyKeyFieldsToObjectId (Object oid) { 
    throw new InternalException (); 
  } 

  // Passes the LongId's number to the consumer as field 0, the jpaId slot; a non-LongId oid throws
  // ClassCastException.
  public void pcCopyKeyFieldsFromObjectId (FieldConsumer consumer, Object oid) { 
    LongId id= (LongId)oid; 
    consumer.storeLongField (0 + pcInheritedFieldCount, id.getId ()); 
  } 

  public void pcCopyKeyFieldsFromObjectId (Object oid) { 
    this.jpaId= ((LongId)oid).getId (); 
  } 
   
  // Builds a LongId from a string form of the key; an oid that is not a String fails the cast.
  public Object pcNewObjectIdInstance (Object oid) { 
    return new LongId (jdoPropertyFieldValueClass != null ? jdoPropertyFieldValueClass : (jdoPropertyFieldValueClass= classForName ("com.elronor.collaboration.PropertyFieldValue")), (String)oid); 
  } 

  // Uses the PropertyFieldValue class for every subclass, so ids of all kinds share one LongId
  // type keyed on the base class.
  public Object pcNewObjectIdInstance () { 
    return new LongId (jdoPropertyFieldValueClass != null ? jdoPropertyFieldValueClass : (jdoPropertyFieldValueClass= classForName ("com.elronor.collaboration.PropertyFieldValue")), this.jpaId); 
  } 
   
  // Base helpers use offsets 0 to 3 from pcInheritedFieldCount, which is 0 in this class.
  private static final long pcGetjpaId (PropertyFieldValue target) { 
    if (target.pcStateManager == null) { 
      return target.jpaId; 
    } 
    int fieldNumber= pcInheritedFieldCount + 0; 
    target.pcStateManager.accessingField (fieldNumber); 
    return target.jpaId; 
  } 
   
  private static final void pcSetjpaId (PropertyFieldValue target, long newValue) { 
    if (target.pcStateManager == null) { 
      target.jpaId= newValue; 
      return; 
    } 
    target.pcStateManager.settingLongField (target, pcInheritedFieldCount + 0, target.jpaId, newValue, 0); 
  } 
   
  private static final int pcGetjpaVersion (PropertyFieldValue target) { 
    if (target.pcStateManager == null) { 
      return target.jpaVersion; 
    } 
    int fieldNumber= pcInheritedFieldCount + 1; 
    target.pcStateManager.accessingField (fieldNumber); 
    return target.jpaVersion; 
  } 
   
  // Unmanaged writes also set pcVersionInit; with a manager the flag is set when the value comes
  // back through pcReplaceField.
  private static final void pcSetjpaVersion (PropertyFieldValue target, int newValue) { 
    if (target.pcStateManager == null) { 
      target.jpaVersion= newValue; 
      target.pcVersionInit= true; 
      return; 
    } 
    target.pcStateManager.settingIntField (target, pcInheritedFieldCount + 1, target.jpaVersion, newValue, 0); 
  } 
   
  private static final PropertyField pcGetpropertyField (PropertyFieldValue target) { 
    if (target.pcStateManager == null) { 
      return target.propertyField; 
    } 
    int fieldNumber= pcInheritedFieldCount + 2; 
    target.pcStateManager.accessingField (fieldNumber); 
    return target.propertyField; 
  } 
   
  private static final void pcSetpropertyField (PropertyFieldValue target, PropertyField newValue) { 
    if (target.pcStateManager == null) { 
      target.propertyField= newValue; 
      return; 
    } 
    target.pcStateManager.settingObjectField (target, pcInheritedFieldCount + 2, target.propertyField, newValue, 0); 
  } 
   
  // Returns a raw List; callers in this class assign it to List<String>.
  private static final List pcGetvalues (PropertyFieldValue target) { 
    if (target.pcStateManager == null) { 
      return target.values; 
    } 
    int fieldNumber= pcInheritedFieldCount + 3; 
    target.pcStateManager.accessingField (fieldNumber); 
    return target.values; 
  } 
   
  // While unmanaged the caller's list object itself becomes the stored values.
  private static final void pcSetvalues (PropertyFieldValue target, List newValue) { 
    if (target.pcStateManager == null) { 
      target.values= newValue; 
      return; 
    } 
    target.pcStateManager.settingObjectField (target, pcInheritedFieldCount + 3, target.values, newValue, 0); 
  } 
   
  // Decides in order: the manager's answer if one is attached; then a detached state other than
  // DESERIALIZED; then a non-zero or once-loaded version. Otherwise null means unknown, e.g. a new
  // object with version 0 and no detached state.
  public Boolean pcIsDetached () { 
    if (this.pcStateManager != null) { 
      if (this.pcStateManager.isDetached ()) { 
        return Boolean.TRUE; 
      } else { 
        return Boolean.FALSE; 
      } 
    } 
    if (this.pcGetDetachedState () != null && this.pcGetDetachedState () != PersistenceCapable.DESERIALIZED) { 
      return Boolean.TRUE; 
    } 
    if (this.jpaVersion != 0) { 
      return Boolean.TRUE; 
    } 
    if (this.pcVersionInit) { 
      return Boolean.TRUE; 
    } 
    return null; 
  } 
   
  public Object pcGetDetachedState () { 
    return this.pcDetachedState; 
  } 
   
  public void pcSetDetachedState (Object detachedState) { 
    this.pcDetachedState= detachedState; 
  } 
   
  // Never assigned, so 0: the base fields start at absolute number 0. Each subclass has its own
  // private copy set to 4.
  private static int pcInheritedFieldCount; 
  
  // Class lookups cached on first use; the subclasses declare their own fields of the same names
  // that hide these.
  static Class jdoPropertyFieldClass;
  static Class jdoPropertyFieldValueClass;
  static Class jdoListClass;
   
  // Parallel arrays where entry i describes field i; the order must match the case numbers in the
  // dispatchers and the offsets in the pcGet/pcSet helpers.
  private static String[] pcFieldNames= { 
	    "jpaId", 
	    "jpaVersion", 
	    "propertyField", 
	    "values" 
  };
     
  private static Class[] pcFieldTypes= { 
	     long.class, 
	     int.class, 
	     (jdoPropertyFieldClass != null ? jdoPropertyFieldClass : (jdoPropertyFieldClass= classForName ("com.elronor.collaboration.PropertyField"))), 
	     (jdoListClass != null ? jdoListClass : (jdoListClass= classForName ("java.util.List"))) 
  };
     
  // One flag byte per field, in the same order as pcFieldNames, handed to PCRegistry as is.
  private static byte[] pcFieldFlags= { 
	     (byte)26, 
	     (byte)21, 
	     (byte)5, 
	     (byte)5 
  };
  
  // Left null: the base has no persistent superclass to report.
  private static Class pcPCSuperclass;
     
  // Set when the version is loaded or assigned while unmanaged; transient, so it is not kept
  // through Java serialization.
  protected transient boolean pcVersionInit; 
   
  // Null while unmanaged; every pcGet/pcSet helper checks it to choose the direct path.
  protected transient StateManager pcStateManager; 

  static { 
    // Must stay after the array initializers: static initialization runs in textual order, so
    // moving this block up would register null arrays. The prototype is null because the class is
    // abstract.
    PCRegistry.register (jdoPropertyFieldValueClass != null ? jdoPropertyFieldValueClass : (jdoPropertyFieldValueClass= classForName ("com.elronor.collaboration.PropertyFieldValue")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PropertyFieldValue", null); 
  } 

  // Read by pcGetDetachedState; pcIsDetached treats any value other than null or DESERIALIZED as
  // detached.
  private transient Object pcDetachedState; 
}
