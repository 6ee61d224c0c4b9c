/*
 * Combines a list of child selection criteria with one conjunctor into a composite criterion that
 * evaluates a message by folding the children's results from left to right. The conjunctor and the
 * operands list are persisted through JPA. Every read or write of them goes through the static
 * pcGet/pcSet accessors, which consult the OpenJPA state manager when the instance is managed and
 * touch the fields directly when it is not. The pc* methods implement OpenJPA's PersistenceCapable
 * contract, addressing the two local fields by numbers offset from the superclass's field count.
 * readExternal and writeExternal stream the same fields in one fixed order.
 */
package com.elronor.collaboration.rules;

import com.elronor.collaboration.Message;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.Persistent;

/**
 * Single-table inheritance stores rows for this type in the same table as the rest of its
 * SelectionCriteria hierarchy.
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DMI_NONSERIALIZABLE_OBJECT_WRITTEN", justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class LogicalOperator extends SelectionCriteria implements PersistenceCapable, Externalizable
{
   // Logging
   private static final Logger logger = Logger.getLogger(LogicalOperator.class);
   
   /**
    * Stored in the Operation column as the string from the conjunctor's toPersistentForm method
    * and rebuilt from that string by Conjunctor.getConjunctor; a newly constructed instance starts
    * as AND.
    */
   @Persistent
   @Column(name="Operation")
   @Externalizer("toPersistentForm")
   @Factory("com.elronor.collaboration.rules.Conjunctor.getConjunctor")
   private Conjunctor conjunctor = Conjunctor.AND;
   
   /**
    * Operands live in the LogicalOperatorOperands join table, and the Sequence column keeps list
    * order across reloads. Persist and remove cascade to the children, and ElementDependent makes
    * each operand dependent on this list.
    */
   @OneToMany(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
   @JoinTable(name="LogicalOperatorOperands",
                  joinColumns = { @JoinColumn(name="LogicalOperatorOID") },
                  inverseJoinColumns = { @JoinColumn(name="SelectionCriteriaOID") })
   @OrderColumn(name = "Sequence")
   @ElementDependent(value = true)
   private ArrayList<SelectionCriteria> operands = new ArrayList<SelectionCriteria>();
   
   
   public Object copy()
   {
      Object theCopy = new LogicalOperator();
      copyInto(theCopy);
      return theCopy;
   }
   
   public void copyInto(Object theCopy)
   {
      if (theCopy == null)
      {
         return;
      }
      
      LogicalOperator c = (LogicalOperator) theCopy;
      
      c.setConjunctor(this.getConjunctor());
      
      // Each operand is copied through its own copy method and appended, so the target shares no
      // operand objects with this one; any operands the target already held stay in front of the
      // copies.
      Iterator<SelectionCriteria> i = this.pcGetoperands(this).iterator();
      while (i.hasNext())
      {
         c.addOperand((SelectionCriteria) i.next().copy());
      }
   }
   
   public void refreshDeep()
   {
      // Refreshes this instance first and then each operand recursively, so a nested tree is
      // reloaded down to its leaves.
      this.refresh();
      
      Iterator<SelectionCriteria> it = this.pcGetoperands(this).iterator();
      while (it.hasNext())
      {
         it.next().refreshDeep();
      }
   }
   
   public LogicalOperator()
   {
   }
   
   public LogicalOperator(Conjunctor c)
   {
      this.setConjunctor(c);
   }
   
   public LogicalOperator(Conjunctor c, SelectionCriteria[] ops)
   {
      this.setConjunctor(c);
      
      // A null array leaves the operand list empty; otherwise elements are appended in array
      // order, nulls included.
      if (ops != null)
      {
         for (int i = 0; i < ops.length; i++)
         {
            this.addOperand(ops[i]);
         }
      }
   }
   
   public Conjunctor getConjunctor()
   {
      return this.pcGetconjunctor(this);
   }
   
   public void setConjunctor(Conjunctor c)
   {
      this.pcSetconjunctor(this, c);
   }
   
   public void addOperand(SelectionCriteria sc)
   {
      this.pcGetoperands(this).add(sc);
   }
   
   public SelectionCriteria getOperand(int i)
   {
      // The index must be between 0 and getOperandCount() - 1, otherwise ArrayList throws
      // IndexOutOfBoundsException; removeOperand follows the same rule.
      return (SelectionCriteria) this.pcGetoperands(this).get(i);
   }
   
   public int getOperandCount()
   {
      return this.pcGetoperands(this).size();
   }
   
   /**
    * Remove an operand from the selection criteria at the
    * specified index and return it.
    */   
   public SelectionCriteria removeOperand(int index)
   {
      return (SelectionCriteria) this.pcGetoperands(this).remove(index);
   }
   
   public boolean evaluate(Message m)
   {
      // A null message fails before any operand is evaluated.
      if (m == null)
      {
         return false;
      }

      // An empty operand list matches any non-null message, whatever the conjunctor.
      if (this.pcGetoperands(this).size() == 0)
      {
         return true;
      }

      // opA carries the running result, and each later operand is combined with it and stored
      // back. There is no short-circuit, so every operand is evaluated. With operands true, false,
      // true, AND gives true && false = false, then false && true = false, while OR gives true and
      // then true.
      boolean opA = ((SelectionCriteria) this.pcGetoperands(this).get(0)).evaluate(m);
      boolean ok = opA;
      
      for (int i = 1; i < this.pcGetoperands(this).size(); i++)
      {
         boolean opB = ((SelectionCriteria) this.pcGetoperands(this).get(i)).evaluate(m);
      
         // A conjunctor equal to neither AND nor OR leaves ok at the first operand's result.
         if (this.pcGetconjunctor(this).equals(Conjunctor.AND))
         {
            ok = opA && opB;
            opA = ok;
         }
         else if (this.pcGetconjunctor(this).equals(Conjunctor.OR))
         {
            ok = opA || opB;
            opA = ok;
         }
      }

      if (logger.isDebugEnabled())
      {
         logger.debug("Evaluated " + this + "with a result of " + ok);
      }
      
      return ok;
   }
   
   /**
    * Get the instance in String form.
    * 
    * @return The instance in String form.
    */      
   public String toString()
   {
      StringBuilder results = new StringBuilder();
      
      // Each operand is wrapped as "( text ) ", and the conjunctor's string goes between operands
      // but not after the last one. Two operands x and y therefore print "( x ) C ( y ) ", where C
      // is the conjunctor's toString and a space trails the output. An empty list prints an empty
      // string.
      for (int i = 0; i < this.pcGetoperands(this).size(); i++)
      {
         results.append("( ").append(this.pcGetoperands(this).get(i).toString()).append(" ) ");
         
         if (i != this.pcGetoperands(this).size() - 1)
         {
            results.append(this.pcGetconjunctor(this).toString()).append(" ");
         }
      }
      
      return results.toString();
   }
   public int pcGetEnhancementContractVersion()
   {
     return 2;
   }

   /**
    * Resolves a class by name for the static type caches below, turning a missing class into
    * NoClassDefFoundError.
    */
   static Class class$(String className)
   {
     try
     {
       return Class.forName(className);
     }
     catch (ClassNotFoundException e)
     {
       throw new NoClassDefFoundError(e.getMessage());
     }
   }
   
   /**
    * Nulls both local fields after the superclass's fields, discarding the AND and empty-list
    * defaults so that the state manager supplies the real values.
    */
   protected void pcClearFields()
   {
     super.pcClearFields();
     
     this.conjunctor = null;
     this.operands = null;
   }
   
   /**
    * Creates an instance bound to the given state manager, optionally with cleared fields, and
    * fills its key fields from the object id; the overload below does the same without an id.
    */
   public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields)
   {
     LogicalOperator operator = new LogicalOperator();
     if (clearFields) 
       operator.pcClearFields();
     operator.pcStateManager = stateManager;
     operator.pcCopyKeyFieldsFromObjectId(objectId);
     return operator;
   }
   
   public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields)
   {
     LogicalOperator operator = new LogicalOperator();
     if (clearFields) 
       operator.pcClearFields();
     operator.pcStateManager = stateManager;
     return operator;
   }
   
   protected static int pcGetManagedFieldCount() {
       // Two local managed fields, conjunctor and operands, sit on top of those counted by
       // SelectionCriteria.
       return 2 + SelectionCriteria.pcGetManagedFieldCount();
   }
   
   public void pcReplaceField(int fieldNumber)
   {
     // Absolute field numbers are shifted by the inherited count. A negative local index belongs
     // to the superclass, 0 is conjunctor and 1 is operands, and any larger index throws
     // IllegalArgumentException.
     int i = fieldNumber - pcInheritedFieldCount;
     if (i < 0) {
       super.pcReplaceField(fieldNumber);
       return;
     }
     switch (i)
     {
     case 0: 
       // The new value comes from the state manager, not from a caller.
       this.conjunctor = ((Conjunctor)this.pcStateManager.replaceObjectField(this, fieldNumber)); return;
     case 1:
       this.operands = ((ArrayList)this.pcStateManager.replaceObjectField(this, fieldNumber));
       return;
     }
     throw new IllegalArgumentException();
   }
   
   public void pcReplaceFields(int[] fieldNumbers)
   {
     for (int i = 0; i < fieldNumbers.length; i++) {
       pcReplaceField(fieldNumbers[i]);
     }
   }
   
   public void pcProvideField(int fieldNumber)
   {
     // Hands the current value of the numbered field to the state manager, using the same local
     // numbering as pcReplaceField.
     int i = fieldNumber - pcInheritedFieldCount;
     if (i < 0) {
       super.pcProvideField(fieldNumber);
       return;
     }
     switch (i)
     {
     case 0: 
       this.pcStateManager.providedObjectField(this, fieldNumber, this.conjunctor); return;
     case 1: 
       this.pcStateManager.providedObjectField(this, fieldNumber, this.operands); return;
     }
     throw new IllegalArgumentException();
   }
   
   public void pcProvideFields(int[] fieldNumbers)
   {
     for (int i = 0; i < fieldNumbers.length; i++) {
       pcProvideField(fieldNumbers[i]);
     }
   }
   
   protected void pcCopyField(LogicalOperator source, int fieldNumber)
   {
     int i = fieldNumber - pcInheritedFieldCount;
     if (i < 0) {
       super.pcCopyField(source, fieldNumber);
       return;
     }
     switch (i)
     {
     case 0: 
       this.conjunctor = source.conjunctor; return;
     case 1: 
       // Only the list reference is copied, so both instances share one operands list.
       this.operands = source.operands; return;
     }
     throw new IllegalArgumentException();
   }
   
   public void pcCopyFields(Object source, int[] fieldNumbers)
   {
     LogicalOperator operator = (LogicalOperator)source;
     // Both instances must share the same state manager, and it must be non-null. A mismatch
     // throws IllegalArgumentException, and a shared null throws IllegalStateException.
     if (operator.pcStateManager != this.pcStateManager) {
       throw new IllegalArgumentException();
     }
     if (this.pcStateManager == null) {
       throw new IllegalStateException();
     }
     for (int i = 0; i < fieldNumbers.length; i++) {
       pcCopyField(operator, fieldNumbers[i]);
     }
   }
   
   private static final Conjunctor pcGetconjunctor(LogicalOperator operator)
   {
     // Without a state manager the field is read directly. Otherwise accessingField is called
     // first so the state manager can load the field, which matters for the lazily fetched
     // operands list.
     if (operator.pcStateManager == null) {
       return operator.conjunctor;
     }
     int i = pcInheritedFieldCount + 0;
     operator.pcStateManager.accessingField(i);return operator.conjunctor;
   }
   
   private static final void pcSetconjunctor(LogicalOperator operator, Conjunctor conjunctor)
   {
     if (operator.pcStateManager == null)
     {
       operator.conjunctor = conjunctor;
       return; }
     // A managed instance doesn't assign the field here; the old and new values go to the state
     // manager instead.
     operator.pcStateManager.settingObjectField(operator, pcInheritedFieldCount + 0, operator.conjunctor, conjunctor, 0);
   }
   
   private static final ArrayList pcGetoperands(LogicalOperator operator)
   {
     if (operator.pcStateManager == null) {
       return operator.operands;
     }
     // operands is local field 1, so its absolute number is the inherited count plus one.
     int i = pcInheritedFieldCount + 1;
     operator.pcStateManager.accessingField(i);return operator.operands;
   }
   
   private static final void pcSetoperands(LogicalOperator operator, ArrayList operands)
   {
     if (operator.pcStateManager == null)
     {
       operator.operands = operands;
       return; }
     operator.pcStateManager.settingObjectField(operator, pcInheritedFieldCount + 1, operator.operands, operands, 0);
   }
   
   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
   {
       // Reads in exactly the order writeExternal writes: unmanaged superclass data, detached
       // state, state manager, id, version, update timestamp, conjunctor and then operands.
       // Changing the order in one method without the other breaks deserialization.
       pcReadUnmanaged(input);
       pcSetDetachedState(input.readObject());
       pcReplaceStateManager((StateManager) input.readObject());
       this.jpaId = input.readLong();
       this.jpaVersion = input.readInt();
       this.updateTimestamp = input.readLong();
       this.conjunctor = ((Conjunctor) input.readObject());
       // If a state manager was read from the stream, it is notified after each of the two local
       // fields is restored.
       if (this.pcStateManager != null) {
           this.pcStateManager.proxyDetachedDeserialized(3);
       }
       this.operands = ((ArrayList) input.readObject());
       if (this.pcStateManager != null) {
           this.pcStateManager.proxyDetachedDeserialized(4);
       }
   }
   protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
       super.pcReadUnmanaged(input);
   }
   public void writeExternal(ObjectOutput output) throws IOException {
       pcWriteUnmanaged(output);
       // A managed instance lets writeDetached write itself; when that returns true, nothing more
       // is written. An unmanaged instance writes its detached state and a null state manager, so
       // readExternal finds the same slots.
       if (this.pcStateManager != null) {
           if (this.pcStateManager.writeDetached(output)) {
               return;
           }
       } else {
           output.writeObject(pcGetDetachedState());
           output.writeObject(null);
       }
       output.writeLong(this.jpaId);
       output.writeInt(this.jpaVersion);
       output.writeLong(this.updateTimestamp);
       output.writeObject(this.conjunctor);
       output.writeObject(this.operands);
   }
   
   protected void pcWriteUnmanaged(ObjectOutput output)
     throws IOException
   {
     super.pcWriteUnmanaged(output);
   }
   
   /**
    * Filled by class$ on first use, so each class is looked up by name only once.
    */
   static Class selectionCriteriaClass, conjunctorClass, arrayListClass, logicalOperatorClass;
   /**
    * Set at class load to the superclass's managed field count. It is declared before the static
    * block so that it and pcPCSuperclass are ready when registration runs.
    */
   private static int pcInheritedFieldCount = SelectionCriteria.pcGetManagedFieldCount();
   private static String[] pcFieldNames;
   private static Class[] pcFieldTypes;
   private static byte[] pcFieldFlags;
   private static Class pcPCSuperclass = selectionCriteriaClass != null ?
           selectionCriteriaClass : (selectionCriteriaClass = class$("com.elronor.collaboration.rules.SelectionCriteria"));
   
   protected transient boolean pcVersionInit;
   
   static {
       // Names and types are listed in local field order, conjunctor then operands, matching the
       // numbering used by pcReplaceField and pcProvideField.
       pcFieldNames = (new String[]{"conjunctor", "operands"}); 
       pcFieldTypes = (new Class[] {( conjunctorClass != null ? 
               conjunctorClass : (conjunctorClass = class$("com.elronor.collaboration.rules.Conjunctor"))), 
               (arrayListClass != null ? arrayListClass : (arrayListClass=class$("java.util.ArrayList")))}); 
       pcFieldFlags = (new byte[] {10, 21}); 
       // Registers this class's field metadata and a prototype instance with OpenJPA's PCRegistry
       // when the class loads.
       PCRegistry.register(logicalOperatorClass != null ? 
               logicalOperatorClass : (logicalOperatorClass = class$("com.elronor.collaboration.rules.LogicalOperator")), 
               pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, 
               "LogicalOperator", new LogicalOperator());
   }
}
