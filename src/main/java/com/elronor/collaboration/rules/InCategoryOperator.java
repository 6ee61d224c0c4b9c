/*
 * Models a rule condition that holds when the party given by one operand is in the category given
 * by the other, with both operand values computed from the message being evaluated. evaluate looks
 * the party up through the party manager and asks it about the category, turning missing parties
 * and lookup failures into false. The pc-prefixed members implement OpenJPA's PersistenceCapable
 * contract: fields are read and written through static accessors that notify an attached
 * StateManager, and each persistent field has a fixed index after the inherited ones, categoryId
 * at 0 and partyId at 1. writeExternal and readExternal must keep the same field order.
 */
package com.elronor.collaboration.rules;

import com.elronor.collaboration.CategoryId;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.Persistent;

/**
 * Selection criteria that is true when the party identified by the first
 * operand belongs to the category identified by the second operand::
 *
 * 		PARTY_ID_A inCategory CATEGORY_ID_B
 *
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DMI_NONSERIALIZABLE_OBJECT_WRITTEN"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class InCategoryOperator extends SelectionCriteria implements PersistenceCapable, Externalizable
{
   private static final Logger logger = Logger.getLogger(InCategoryOperator.class);

   // Stored in column OpA; the Externalizer and Factory pair converts the operand to its column
   // form with toPersistentForm and back with SelectionCriteria.getOperand.
   @Persistent
   @Column(name="OpA")
   @Externalizer("toPersistentForm")
   @Factory("com.elronor.collaboration.rules.SelectionCriteria.getOperand")
   private Operand partyId;

   // Stored in column OpB, converted the same way as partyId.
   @Persistent
   @Column(name="OpB")
   @Externalizer("toPersistentForm")
   @Factory("com.elronor.collaboration.rules.SelectionCriteria.getOperand")
   private Operand categoryId;

   /**
    * No-arg constructor, used by copy() and the persistence registry.
    */
   public InCategoryOperator()
   {
      // Leaves both operands null; evaluate then returns false and toString prints empty sides
      // until they are set.
      super();
   }

   /**
    * @param p_partyId Operand
    * @param p_categoryId Operand
    */
   public InCategoryOperator(Operand p_partyId, Operand p_categoryId)
   {
      super();
      // Both operands are required here, but the no-arg constructor and persistence can still
      // leave them null, so the other methods check for null.
      if(p_partyId == null)
      {
         throw new IllegalArgumentException("Can not construct InCategoryOperator with null partyId");
      }
      if(p_categoryId == null)
      {
         throw new IllegalArgumentException("Can not construct InCategoryOperator with null categoryId");
      }
      this.partyId = p_partyId;
      this.categoryId = p_categoryId;
   }

   /**
    * @return Operand
    */
   public Operand getPartyId()
   {
      // Reads go through pcGetpartyId so that an attached StateManager can load the field before
      // it is returned.
      return pcGetpartyId(this);
   }

   /**
    * @return Operand
    */
   public Operand getCategoryId()
   {
      return pcGetcategoryId(this);
   }

   /**
    * @param p_message Message
    * @return boolean
    */
   @Override
   public boolean evaluate(Message p_message)
   {
      boolean result = false;
      // Any null among the message and the two operands gives false without a party lookup.
      if(p_message != null && pcGetpartyId(this) != null && pcGetcategoryId(this) != null)
      {
         try
         {
            // The party id is computed from the message first; a null party is logged and gives
            // false rather than an exception.
            Party party = this.getParty(p_message);
            if(party == null)
            {
               logger.error("Unable to find party with id " + pcGetpartyId(this) + " to evaluate InCategoryOperator, returning false");
            }
            else
            {
               // The category id is computed against the same message as the party id.
               result = party.isInCategory(new CategoryId(pcGetcategoryId(this).getValue(p_message)));
            }
         }
         catch(PartyManagerException e)
         {
            logger.error("Unable to evaluate InCategoryOperator, returning false", e);
            result = false;
         }
      }
      return result;
   }

   /**
    * Copy of this criteria, with copies of its operands
    *
    * @return Object  the copy
    */
   @Override
   public Object copy()
   {
      // A blank instance is filled by copyInto, so the copy holds copies of the operands made with
      // Operand.copy.
      Object theCopy = new InCategoryOperator();
      copyInto(theCopy);
      return theCopy;
   }

   /**
    * Used by copy()
    *
    * @param p_destination Object reference to a prior created destination object
    */
   @Override
   public void copyInto(Object p_destination)
   {
      // A null destination is ignored; a destination of another type throws ClassCastException at
      // the cast below.
      if (p_destination == null)
      {
         return;
      }
      InCategoryOperator theCopy = (InCategoryOperator) p_destination;

      // Null operands are not copied, so the destination keeps whatever value it already had for
      // that field.
      if (pcGetpartyId(this) != null)
      {
         // Set through pcSetpartyId so that a managed destination's StateManager sees the change.
         pcSetpartyId(theCopy, (Operand) pcGetpartyId(this).copy());
      }
      if (pcGetcategoryId(this) != null)
      {
         pcSetcategoryId(theCopy, (Operand) pcGetcategoryId(this).copy());
      }
   }

   /**
    * Refresh
    */
   @Override
   public void refreshDeep()
   {
      // Delegates to refresh(); nothing here refreshes the operands separately.
      refresh();
   }

   /**
    * @return String
    */
   @Override
   public String toString()
   {
      // For operands printing as A and B this gives "A inCategory B"; a null side prints as an
      // empty string.
      return (pcGetpartyId(this) == null ? "" : pcGetpartyId(this).toString()) +
             " inCategory " + (pcGetcategoryId(this) == null ? "" : pcGetcategoryId(this).toString());
   }

   /**
    * Helper method to get the party by its party id
    *
    * @param p_message Message
    * @return Party
    * @throws PartyManagerException if it is thrown retrieving the Party
    */
   private Party getParty(Message p_message) throws PartyManagerException
   {
      // Throws PartyManagerException when the lookup fails; evaluate catches it and returns false.
      return PartyManagerFactory.getPartyManager().getPartyById(new PartyId(pcGetpartyId(this).getValue(p_message)));
   }

   @Override
   public int pcGetEnhancementContractVersion()
{
	return 2;
}

	 // A ClassNotFoundException becomes NoClassDefFoundError, so a missing class fails while the
	 // static fields are being initialized.
	 static Class loadClass(String className) { Class loadedClass; try { loadedClass = Class.forName(className); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage());
		 } return loadedClass; }
		 
	@Override
	protected void pcClearFields() {
	    // Superclass fields are cleared first, then both operands.
	    super.pcClearFields();
	    categoryId = null;
	    partyId = null;
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object oid, boolean replace)
	{
	    // Gives the StateManager a fresh instance; replace clears the fields, and key fields are
	    // then taken from the object id.
	    InCategoryOperator result = new InCategoryOperator();
	    if (replace) {
	        result.pcClearFields();
	    }
	    result.pcStateManager = pcStateManager;
	    result.pcCopyKeyFieldsFromObjectId(oid);
	    return result;
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager  pcStateManager, boolean replace)
	{
	    InCategoryOperator result = new InCategoryOperator();
	    if (replace) {
	    	result.pcClearFields();
	    }
	    result.pcStateManager = pcStateManager;
	    return result;
	}

     protected static int pcGetManagedFieldCount()
{
	// Adds two managed fields to the superclass count; if the superclass reports n, indexes n and
	// n+1 belong to this class.
	return 2 + SelectionCriteria.pcGetManagedFieldCount();
}

	@Override
	public void pcReplaceField(int index)
	{
	    // Turns the absolute index into a local one: a negative value belongs to the superclass, 0
	    // is categoryId, 1 is partyId, and any other value is rejected.
	    int i = index - pcInheritedFieldCount;
	    if (i < 0)
	    {
	      super.pcReplaceField(index);
	      return;
	    }
	    switch (i)
	    {
	    case 0:
	      categoryId = ((Operand) pcStateManager.replaceObjectField(this, index));
	      return;
	    case 1:
	      partyId = ((Operand) pcStateManager.replaceObjectField(this, index));
	      return;
	    }
	    throw new IllegalArgumentException();
	}

   @Override
public void pcReplaceFields(int[] fields)
{
	 for (int i = 0; i < fields.length; i++) {
		 pcReplaceField(fields[i]);
	  }
 }

	@Override
	public void pcProvideField(int index)
	{
	    // Same index mapping as pcReplaceField, but hands the current value to the StateManager
	    // instead of replacing it.
	    int i = index - pcInheritedFieldCount;
	    if (i < 0)
	    {
	      super.pcProvideField(index);
	      return;
	    }
	    switch (i)
	    {
	    case 0:
	      pcStateManager.providedObjectField(this, index, categoryId);
	      return;
	    case 1:
	      pcStateManager.providedObjectField(this, index, partyId);
	      return;
	    }
	    throw new IllegalArgumentException();
	}

	@Override
	public void pcProvideFields(int[] fields)
	{
	   for (int i = 0; i < fields.length; i++) {
	      pcProvideField(fields[i]);
	    }
 }

   protected void pcCopyField(InCategoryOperator source, int fieldIndex)
{
	// Copies the reference only, not a copy of the operand; the index mapping matches
	// pcReplaceField.
	int i = fieldIndex - pcInheritedFieldCount;
	if (i < 0)
	{
	  super.pcCopyField(source, fieldIndex);
	  return;
	}
	switch (i)
	{
	case 0:
	   categoryId = source.categoryId;
	   return;
	case 1:
	   partyId = source.partyId;
	   return;
	}
	throw new IllegalArgumentException();
}

 @Override
public void pcCopyFields(Object other, int[] fieldIndices)
{
	InCategoryOperator source = (InCategoryOperator)other;
	// Both objects must share the same StateManager, and it must not be null.
	if (source.pcStateManager != pcStateManager) {
		throw new IllegalArgumentException();
	}
	if (pcStateManager == null) {
		throw new IllegalStateException();
	}
	for (int i = 0; i < fieldIndices.length; i++) {
	     pcCopyField(source, fieldIndices[i]);
	}
}

   private static final Operand pcGetcategoryId(InCategoryOperator instance)
{
	// With no StateManager the object is unmanaged and the field is read directly; otherwise
	// accessingField lets the manager load it first.
	if (instance.pcStateManager == null) {
		return instance.categoryId;
	}
	int i = pcInheritedFieldCount + 0;
	instance.pcStateManager.accessingField(i);
	return instance.categoryId;
}

   private static final void pcSetcategoryId(InCategoryOperator instance, Operand val)
{
	if (instance.pcStateManager == null) {
		instance.categoryId = val;
		return;
	}
	// When managed, the field is not assigned here; settingObjectField receives the old and new
	// values.
	instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 0, instance.categoryId, val, 0);
}

   private static final Operand pcGetpartyId(InCategoryOperator instance)
{
	if (instance.pcStateManager == null) {
		return instance.partyId;
	}
	// partyId is local index 1, matching its position in pcFieldNames.
	int i = pcInheritedFieldCount + 1;
	instance.pcStateManager.accessingField(i);
	return instance.partyId;
}

   private static final void pcSetpartyId(InCategoryOperator instance, Operand val)
{
	if (instance.pcStateManager == null) {
		instance.partyId = val;
		return;
	}
	instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 1, instance.partyId, val, 0);
}

  @Override
public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
{
	// Read order mirrors writeExternal: unmanaged state, detached state, StateManager, id,
	// version, timestamp, then categoryId and partyId.
	pcReadUnmanaged(in);
	pcSetDetachedState(in.readObject());
	pcReplaceStateManager((StateManager)in.readObject());
	jpaId = in.readLong();
	jpaVersion = in.readInt();
	updateTimestamp = in.readLong();
	categoryId = ((Operand)in.readObject());
	if (pcStateManager != null) {
		pcStateManager.proxyDetachedDeserialized(3);
	}
    partyId = ((Operand)in.readObject());
	if (pcStateManager != null) {
		pcStateManager.proxyDetachedDeserialized(4);
	}
}

@Override
protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException
{
     super.pcReadUnmanaged(in);
}

 @Override
public void writeExternal(ObjectOutput out) throws IOException
{
	pcWriteUnmanaged(out);
	// With no StateManager, the detached state and a null placeholder fill the two object slots
	// that readExternal reads before the id.
	if (pcStateManager != null)
	{
	   // A true result means the StateManager wrote the detached form itself, so the fields below
	   // are not written.
	   if (pcStateManager.writeDetached(out)) {
		  return;
	    }
	}
	else
	{
	  out.writeObject(pcGetDetachedState());
	  out.writeObject(null);
	}
	out.writeLong(jpaId);
	out.writeInt(jpaVersion);
	out.writeLong(updateTimestamp);
	out.writeObject(categoryId);
	out.writeObject(partyId);
}

  @Override
protected void pcWriteUnmanaged(ObjectOutput out) throws IOException
{
    super.pcWriteUnmanaged(out);
}

	 // Captured when the class is initialized; every index calculation in this class depends on
	 // it.
	 private static int pcInheritedFieldCount = SelectionCriteria.pcGetManagedFieldCount();
	 private static String[] pcFieldNames;
	 private static Class[] pcFieldTypes;
	 private static byte[] pcFieldFlags;
	 // The superclass Class object is cached in selectionCriteriaClass so it is loaded only once.
	 private static Class pcPCSuperclass = InCategoryOperator.selectionCriteriaClass != null ? InCategoryOperator.selectionCriteriaClass : (InCategoryOperator.selectionCriteriaClass = loadClass("com.elronor.collaboration.rules.SelectionCriteria"));
	 protected transient boolean pcVersionInit; 
	 static Class selectionCriteriaClass;
	 static Class operandClass;
	 static Class inCategoryOperatorClass;

static { pcFieldNames = new String[] { "categoryId", "partyId" };
	     // Both field types are Operand, listed in the same order as pcFieldNames and the switch
	     // cases.
	     pcFieldTypes = new Class[] { operandClass != null ? operandClass : 
	     (operandClass = loadClass("com.elronor.collaboration.rules.Operand")), 
	     operandClass != null ? operandClass : (operandClass = loadClass("com.elronor.collaboration.rules.Operand")) };
         pcFieldFlags = new byte[] { 10, 10 };
         // Registers the field metadata and a prototype instance with PCRegistry under the alias
         // InCategoryOperator.
         PCRegistry.register(inCategoryOperatorClass != null ? inCategoryOperatorClass : (inCategoryOperatorClass = loadClass("com.elronor.collaboration.rules.InCategoryOperator")),
            		pcFieldNames, pcFieldTypes, pcFieldFlags, 
            		pcPCSuperclass, 
            		"InCategoryOperator", new InCategoryOperator()); }
  
}
