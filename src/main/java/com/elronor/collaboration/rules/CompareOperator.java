package com.elronor.collaboration.rules;

import com.elronor.collaboration.Message;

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
 * This class tests two Operand objects against one another. The
 * test is performed by comparing the operand values against one another.
 * The rules for the various Operation methods are as follows:
 * <p>
 * <code>EQUALS</code> - returns <code>TRUE</code> if the two operand
 * values are equal.
 * <p>
 * <code>NOT_EQUALS</code> - returns <code>TRUE</code> if the two operand
 * values are not equal.
 * <p>
 * <code>LESS_THAN</code> - returns <code>TRUE</code> if operand A is less
 * than operand B.
 * <p>
 * <code>GREATER_THAN</code> - returns <code>TRUE</code> if operand A is
 * greater than operand B.
 * <p>
 * <code>LESS_THAN_EQUALS</code> - returns <code>TRUE</code> if operand A
 * is less than or equal to operand B.
 * <p>
 * <code>GREATER_THAN_EQUALS</code> - returns <code>TRUE</code> if operand A
 * is greater than or equal to operand B.
 * <p>
 * <code>STARTS_WITH</code> - returns <code>TRUE</code> if the beginning of operand A matches
 * operand B. For string operands only.
 * <p>
 * <code>ENDS_WITH</code> - returns <code>TRUE</code> if the end of operand A
 * matches operand B. For string operands only.
 * <p>
 * <code>CONTAINS</code> - returns <code>TRUE</code> if some portion of operand A
 * matches operand B. For string operands only. For equality tests, an
 * operand value equal to the <code>ANY</code> value matches any other value.
 * 
 * @includeToc
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DMI_NONSERIALIZABLE_OBJECT_WRITTEN", justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class CompareOperator extends SelectionCriteria implements PersistenceCapable, Externalizable {

   private static final Logger logger = Logger.getLogger(CompareOperator.class);
   
   /** Operand comparable to <code>opB</code> */
   @Persistent
   @Column(name="OpA")
   @Externalizer("toPersistentForm")
   @Factory("com.elronor.collaboration.rules.SelectionCriteria.getOperand")
   private Operand opA;

   /** Operand comparable to the <code>opA</code> */
   @Persistent
   @Column(name="OpB")
   @Externalizer("toPersistentForm")
   @Factory("com.elronor.collaboration.rules.SelectionCriteria.getOperand")
   private Operand opB;

   /** Operation to perform on the comparison */
   @Persistent
   @Column(name="Operation")
   @Externalizer("toPersistentForm")
   @Factory("com.elronor.collaboration.rules.Operation.getOperation")
   private Operation operation;
   
   /**
    * Only the equality tests read this flag.
    */
   @Column(name="InsensitiveCompare")
   private boolean insensitiveCompare;

   /**
    * Constructs an empty <code>CompareOperator</code> object
    */
   public CompareOperator() {
       // Default operation when none is given; pcClearFields later sets it to null.
       operation = Operation.EQUALS;
   }
  
   /**
    * Constructs a <code>CompareOperator</code> object with a 
    * specific Operation
    * 
    * @param operation    The operation to be used with the
    *                         compare operator
    */
   public CompareOperator(Operation operation) {
      setOperation(operation);
   }
   
   /**
    * Constructs a <code>CompareOperator</code> object with a
    * specific Operator and two Operands.
    * 
    * @param operation    The operation to be used with the
    *                         compare operator
    * @param a   The first operand to be compared
    * @param b  The second operand to be compared
    */
   public CompareOperator(Operation operation, Operand a, Operand b) {
      setOperation(operation);
      
      setOperandA(a);
      setOperandB(b);
   }
   
   /**
    * Constructs a <code>CompareOperator</code> object with a
    * specific Operator and two Operands. The case sensitivity of 
    * String operands can also be set.
    * 
    * @param operation    The operation to be used with the
    *                         compare operator
    * @param a   The first operand to be compared
    * @param b  The second operand to be compared
    * @param insensitive    The flag to set whether string comparisons
    *                       will be case sensitive.
    */
   public CompareOperator(Operation operation, Operand a, Operand b, boolean insensitive) {
      setOperation(operation);
      
      setOperandA(a);
      setOperandB(b);

      // The other constructors leave this false, giving case-sensitive equality.
      insensitiveCompare = insensitive;
   }
   
   /**
    * Replaces Operand A with the submitted <code>Operand</code> object.
    * @param a    The new Operand A object.
    */
   public void setOperandA(Operand a) {
      pcSetopA(this, a);
   }
   
   /**
    * Replaces Operand B with the submitted <code>Operand</code> object.
    * @param b    The new Operand B object.
    */
   public void setOperandB(Operand b) {
      pcSetopB(this, b);
   }
   
   /**
    * Returns the Operand A object.
    * @return   The <code>Operand</code> object representing the first operand.
    */
   public Operand getOperandA() {
      return pcGetopA(this);
   }
   
   /**
    * Returns Operand B object.
    * @return   The <code>Operand</code> object representing the second operand.
    */
   public Operand getOperandB() {
      return pcGetopB(this);
   }
   
   /**
    * Returns a reference to the Operation object loaded used to compared the
    * two operands. 
    * 
    * @return  The Operation object used for the comparison test
    */
   public Operation getOperation() {
      return pcGetoperation(this);
   }
   
   /**
    * Replaces the Operation object.
    * @param operation The new Operation object.
    */
   public void setOperation(Operation operation) {
      pcSetoperation(this, operation);
   }

   /**
    * Compares the two operand values of the message using the specified
    * Operation. If no Operation was specified during construction, 
    * <code>Operation.EQUALS</code> is assumed.
    */
   public boolean evaluate(Message message) {
      // A null message never matches, whatever the operation.
      if (message == null) {
         return false;
      }
      
      boolean ok = false;
      
      // A missing operand yields a null value rather than an exception.
      Object valueA = pcGetopA(this) == null ? null : pcGetopA(this).getValue(message);
      Object valueB = pcGetopB(this) == null ? null : pcGetopB(this).getValue(message);
      
      if( pcGetoperation(this).equals(Operation.EQUALS) ) {
         ok = equalsTest(valueA, valueB);
      } 
      else if ( pcGetoperation(this).equals(Operation.NOT_EQUALS) ) {
         ok = !equalsTest(valueA, valueB);
      } 
      else {
         // Ordering and string operations need both values. If either is null, or the operation
         // matches none below, the result stays false.
         if((valueA != null) && (valueB != null)) {
            // Ordering tests parse both values as Double, so "10" is greater than "9" and "1e3"
            // equals "1000". A value that does not parse throws NumberFormatException, which
            // leaves the result false. So LESS_THAN_EQUALS and GREATER_THAN_EQUALS are also false
            // for non-numeric text, rather than the negation of the strict test.
            try {
               if ( pcGetoperation(this).equals(Operation.LESS_THAN) ) {
                  ok = lessThanTest(valueA, valueB);
               }            
               else if ( pcGetoperation(this).equals(Operation.LESS_THAN_EQUALS) ) {
                  // Written as the negation of the strict test: for 5 and 5, !(5 > 5) gives true.
                  ok = !greaterThanTest(valueA, valueB);
               }
               else if ( pcGetoperation(this).equals(Operation.GREATER_THAN) ) {
                  ok = greaterThanTest(valueA, valueB);
               }
               else if ( pcGetoperation(this).equals(Operation.GREATER_THAN_EQUALS) ) {
                  ok = !lessThanTest(valueA, valueB);
               }
               else if ( pcGetoperation(this).equals(Operation.STARTS_WITH) ) {
                  ok = startsWith(valueA, valueB);
               }
               else if ( pcGetoperation(this).equals(Operation.ENDS_WITH) ) {
                  ok = endsWith(valueA, valueB);
               }
               else if ( pcGetoperation(this).equals(Operation.CONTAINS) ) {
                  ok = contains(valueA, valueB);
               }
            }
            catch(NumberFormatException e) {
               //Values are not numeric.
               ok = false;
            }
         }
      }
         
      // Guarded so the message string is built only when debug logging is on.
      if (logger.isDebugEnabled()) {
         logger.debug("Evaluating condition (" + this.toString() + ")" +
               " with a value of <" + 
               (valueA == null ? "Null" : valueA.toString()) + " " +  
               pcGetoperation(this).toString() + " " + 
               (valueB == null ? "Null" : valueB.toString()) + ">" +
               " and a result of " + ok);
      }
      
      return ok;
   }
   
   private boolean greaterThanTest(Object valueA, Object valueB) 
   throws NumberFormatException {
      Double a = Double.valueOf(valueA.toString());
      Double b = Double.valueOf(valueB.toString());

      return a.compareTo(b) > 0;
   }

   private boolean lessThanTest(Object valueA, Object valueB) 
   throws NumberFormatException {
      Double a = Double.valueOf(valueA.toString());
      Double b = Double.valueOf(valueB.toString());

      return a.compareTo(b) < 0;
   }
   
   private boolean equalsTest(Object valueA, Object valueB) {
      // The same reference, including both null, counts as equal. With both values absent, EQUALS
      // is true and NOT_EQUALS is false.
      if(valueA == valueB) {
         return true;
      }
      
      if((valueA == null) || (valueB == null) ) {
         return false;
      }
      
      // ANY on either side matches any non-null value. This check runs before the boolean checks,
      // so ANY compared with the FALSE value is still equal.
      if (valueA.equals(ValueOperand.ANY.getValue()) || valueB.equals(ValueOperand.ANY.getValue()) ) {
         return true;
      }
         
      // Once one side equals the TRUE or FALSE value, the other side is read with Boolean.valueOf,
      // which yields true only for "true" in any case. So FALSE compared with "yes" or "0" is
      // equal, and TRUE compared with "TRUE" is equal.
      if( ValueOperand.TRUE.getValue().equals(valueA) ) {
         return Boolean.valueOf( valueB.toString() ).booleanValue();
      }
      
      if( ValueOperand.TRUE.getValue().equals(valueB) ) {
         return Boolean.valueOf( valueA.toString() ).booleanValue();
      }
      
      if( ValueOperand.FALSE.getValue().equals(valueA) ) {
           return !Boolean.valueOf( valueB.toString() ).booleanValue();
      }
      
      if( ValueOperand.FALSE.getValue().equals(valueB) ) {
         return !Boolean.valueOf( valueA.toString() ).booleanValue();
      }
      
      // Case-insensitive mode compares toString forms. Values of different types with the same
      // text, such as Integer 5 and String "5", are equal here but not under equals below.
      if (pcGetinsensitiveCompare(this)) {
      	return valueA.toString().equalsIgnoreCase(valueB.toString());
      }
      
      return valueA.equals(valueB);
   }
   
   /**
    * Matching is always case-sensitive, because insensitiveCompare is not consulted. An empty
    * operand B makes startsWith, endsWith and contains all true.
    */
   private boolean startsWith(Object valueA, Object valueB) {
      return valueA.toString().startsWith(valueB.toString());
   }

   private boolean endsWith(Object valueA, Object valueB) {
      return valueA.toString().endsWith(valueB.toString());
   }
   
   private boolean contains(Object valueA, Object valueB) {
      return valueA.toString().contains(valueB.toString());
   }
   
   /**
    * Returns a <code>String</code> representation of this  <code>CompareOperator</code>.
    */
   public String toString() {
      // Absent parts print as empty text, so an instance with no operands still prints the two
      // separating spaces.
      return (pcGetopA(this) == null ? "" : pcGetopA(this).toString()) + 
         " " + (pcGetoperation(this) == null ? "" : pcGetoperation(this).toString()) +
         " " + (pcGetopB(this) == null ? "" : pcGetopB(this).toString());
   }

// auto-generated code

private static int pcInheritedFieldCount = SelectionCriteria.pcGetManagedFieldCount ();// derived
/**
 * This order fixes each field's local index, 0 to 3, used by pcReplaceField, pcProvideField,
 * pcCopyField and the accessors. The absolute index is this position plus pcInheritedFieldCount.
 */
private static String[] pcFieldNames = new String[] { "insensitiveCompare", "opA", "opB", "operation" };// derived
private static Class[] pcFieldTypes = new Class[] { boolean.class, (CompareOperator.operandClass != null ? CompareOperator.operandClass : (operandClass = loadClass("com.elronor.collaboration.rules.Operand"))), (CompareOperator.operandClass != null ? CompareOperator.operandClass : (operandClass = loadClass("com.elronor.collaboration.rules.Operand"))), (CompareOperator.operationClass != null ? CompareOperator.operationClass : (operationClass = loadClass("com.elronor.collaboration.rules.Operation"))), };// derived
private static byte[] pcFieldFlags = new byte[] { 26, 10, 10, 10, };// derived
private static Class pcPCSuperclass = CompareOperator.selectionCriteriaClass != null ? CompareOperator.selectionCriteriaClass : (selectionCriteriaClass = loadClass("com.elronor.collaboration.rules.SelectionCriteria"));// derived
static 
{
    // Runs at class load after the field arrays above, which must already be filled; static
    // initializers execute in textual order.
    PCRegistry.register((CompareOperator.compareOperatorClass != null ? CompareOperator.compareOperatorClass : (compareOperatorClass = loadClass("com.elronor.collaboration.rules.CompareOperator"))), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "CompareOperator", new CompareOperator());
}// derived

/** 
 * Creates a copy of this operator, including copies of its operands.
 */
public Object copy() {
    // Starts from the no-argument constructor, so operation is EQUALS until overwritten below.
    Object theCopy = new CompareOperator ();
    this.copyInto (theCopy);
    return theCopy;
}// derived method

/** 
 * Copies the state of this operator into the given destination,
 * including copies of its operands.
 */
public void copyInto (Object destination)// derived method
{
    if( destination == null )
	return;

    // A destination that is not a CompareOperator throws ClassCastException. Operands are copied
    // deeply through copy(). When an operand here is null, the destination's operand is left as it
    // was, not cleared.
    CompareOperator theCopy = (CompareOperator) destination;

    /** be sure to account for the case where Operand are persistent objects. */
    if( pcGetopA(this)!= null )
    	theCopy.setOperandA( (Operand)pcGetopA(this).copy() ); /* we are explicitly copying the child */
    
    /** be sure to account for the case where Operand are persistent objects. */
    if( pcGetopB(this)!= null )
    	theCopy.setOperandB( (Operand)pcGetopB(this).copy() ); /* we are explicitly copying the child */

    // The operation is shared by reference, not copied.
    pcSetoperation(theCopy, pcGetoperation(this) );
    pcSetinsensitiveCompare(theCopy, pcGetinsensitiveCompare(this) );
}// derived method

public void refreshDeep() {// derived method
    refresh ();
}// derived method

static Class loadClass (String className) {
    try {
	return Class.forName (className);
    } 
    catch (ClassNotFoundException e) {
	// Rethrown as an unchecked error so it can be called from static initializers.
	throw new NoClassDefFoundError (e.getMessage ());
    }
}// derived method

static Class selectionCriteriaClass;// derived
static Class operandClass;// derived
static Class operationClass;// derived
static Class compareOperatorClass;// derived

protected void pcClearFields() {// derived method
    super.pcClearFields ();
    // Resets to Java defaults; operation becomes null, not the constructor's EQUALS.
    insensitiveCompare = false;
    opA = null;
    opB = null;
    operation = null;
}// derived method

public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object oid, boolean clear) {// derived method
    CompareOperator result = new CompareOperator ();
    // With clear set, the new instance loses the constructor's default operation.
    if (clear) {
	result.pcClearFields ();
    }
    result.pcStateManager = pcStateManager;
    result.pcCopyKeyFieldsFromObjectId (oid);
    return result;
}// derived method

public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean clear) {// derived method
    CompareOperator result = new CompareOperator ();
    if (clear) {
	result.pcClearFields ();
    }
    result.pcStateManager = pcStateManager;
    return result;
}// derived method

protected static int pcGetManagedFieldCount() {// derived method
    return 4 + SelectionCriteria.pcGetManagedFieldCount ();
}// derived method

public void pcReplaceField(int fieldIndex) {// derived method
    // Converts the absolute field index to this class's local index. A negative result means an
    // inherited field; anything past 3 throws.
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0) {
	super.pcReplaceField (fieldIndex);
	return;
    }
    switch (i) {
    case 0:
        this.insensitiveCompare = (pcStateManager.replaceBooleanField (this, fieldIndex));
        return;
    case 1:
        this.opA = (Operand) (pcStateManager.replaceObjectField (this, fieldIndex));
        return;
    case 2:
        this.opB = (Operand) (pcStateManager.replaceObjectField (this, fieldIndex));
        return;
    case 3:
        this.operation = (Operation) (pcStateManager.replaceObjectField (this, fieldIndex));
        return;
    }
    throw new IllegalArgumentException ();
}// derived method

public void pcReplaceFields(int [] pcFields) {// derived method
    for (int i = 0; i < pcFields.length; i++) {
	pcReplaceField (pcFields [i]);
    }
}// derived method

public void pcProvideField(int fieldIndex) {// derived method
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0) {
	super.pcProvideField (fieldIndex);
	return;
    }
    switch (i) {
    case 0:
        pcStateManager.providedBooleanField (this, fieldIndex, this.insensitiveCompare);
        return;
    case 1:
        pcStateManager.providedObjectField (this, fieldIndex, this.opA);
        return;
    case 2:
        pcStateManager.providedObjectField (this, fieldIndex, this.opB);
        return;
    case 3:
        pcStateManager.providedObjectField (this, fieldIndex, this.operation);
        return;
    }
    throw new IllegalArgumentException ();
}// derived method

public void pcProvideFields(int [] pcFields) {// derived method
    for (int i = 0; i < pcFields.length; i++) {
	pcProvideField (pcFields [i]);
    }
}// derived method

protected void pcCopyField(CompareOperator that, int fieldIndex) {// derived method
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0) {
	super.pcCopyField (that, fieldIndex);
	return;
    }
    switch (i) {
    case 0:
        this.insensitiveCompare = that.insensitiveCompare;
        return;
    case 1:
        this.opA = that.opA;
        return;
    case 2:
        this.opB = that.opB;
        return;
    case 3:
        this.operation = that.operation;
        return;
    }
    throw new IllegalArgumentException ();
}// derived method

public void pcCopyFields(Object pcObject, int [] pcFields) {// derived method
    CompareOperator pcTemp = (CompareOperator) pcObject;
    // Both instances must share one non-null state manager.
    if (pcTemp.pcStateManager != this.pcStateManager)
	throw new IllegalArgumentException ();
    if (this.pcStateManager == null)
	throw new IllegalStateException ();
    for (int i = 0; i < pcFields.length; i++) {
	pcCopyField (pcTemp, pcFields [i]);
    }
}// derived method

private static final boolean pcGetinsensitiveCompare(CompareOperator instance) {// derived method
    // With no state manager the field is read directly. Otherwise the state manager is told first,
    // so it can load the field before it is read.
    if (instance.pcStateManager == null) {
	return instance.insensitiveCompare;
    }
    instance.pcStateManager.accessingField (0 + pcInheritedFieldCount);
    return instance.insensitiveCompare;
}// derived method

private static final void pcSetinsensitiveCompare(CompareOperator instance, boolean value) {// derived method
    if (instance.pcStateManager == null) {
	instance.insensitiveCompare = (value);
	return;
    }
    // The field is not assigned here; the state manager receives the old and new values and
    // performs the write.
    instance.pcStateManager.settingBooleanField (instance, 0 + pcInheritedFieldCount, instance.insensitiveCompare, value, 0);
}// derived method

private static final Operand pcGetopA(CompareOperator instance) {// derived method
    if (instance.pcStateManager == null) {
	return instance.opA;
    }
    instance.pcStateManager.accessingField (1 + pcInheritedFieldCount);
    return instance.opA;
}// derived method

private static final void pcSetopA(CompareOperator instance, Operand value) {// derived method
    if (instance.pcStateManager == null) {
	instance.opA = (value);
	return;
    }
    instance.pcStateManager.settingObjectField (instance, 1 + pcInheritedFieldCount, instance.opA, value, 0);
}// derived method

private static final Operand pcGetopB(CompareOperator instance) {// derived method
    if (instance.pcStateManager == null) {
	return instance.opB;
    }
    instance.pcStateManager.accessingField (2 + pcInheritedFieldCount);
    return instance.opB;
}// derived method

private static final void pcSetopB(CompareOperator instance, Operand value) {// derived method
    if (instance.pcStateManager == null) {
	instance.opB = (value);
	return;
    }
    instance.pcStateManager.settingObjectField (instance, 2 + pcInheritedFieldCount, instance.opB, value, 0);
}// derived method

private static final Operation pcGetoperation(CompareOperator instance) {// derived method
    if (instance.pcStateManager == null) {
	return instance.operation;
    }
    instance.pcStateManager.accessingField (3 + pcInheritedFieldCount);
    return instance.operation;
}// derived method

private static final void pcSetoperation(CompareOperator instance, Operation value) {// derived method
    if (instance.pcStateManager == null) {
	instance.operation = (value);
	return;
    }
    instance.pcStateManager.settingObjectField (instance, 3 + pcInheritedFieldCount, instance.operation, value, 0);
}// derived method

protected transient boolean pcVersionInit;// derived field

public void readExternal(ObjectInput pcIn) throws IOException, ClassNotFoundException {// derived method
    pcReadUnmanaged (pcIn);
    pcSetDetachedState (pcIn.readObject ());
    // Reads the detached state and the state manager in the order writeExternal wrote them.
    pcReplaceStateManager ((StateManager) pcIn.readObject ());
    this.jpaId=pcIn.readLong ();
    this.jpaVersion=pcIn.readInt ();
    this.updateTimestamp=pcIn.readLong ();
    this.insensitiveCompare=pcIn.readBoolean ();
    this.opA=(Operand) pcIn.readObject ();
    if (this.pcStateManager != null) {
        this.pcStateManager.proxyDetachedDeserialized (4);
    }
    this.opB=(Operand) pcIn.readObject ();
    if (this.pcStateManager != null) {
        this.pcStateManager.proxyDetachedDeserialized (5);
    }
    this.operation=(Operation) pcIn.readObject ();
    if (this.pcStateManager != null) {
        this.pcStateManager.proxyDetachedDeserialized (6);
    }
}// derived method

protected void pcReadUnmanaged(ObjectInput pcIn) throws IOException, ClassNotFoundException {// derived method
    super.pcReadUnmanaged (pcIn);
}// derived method

public void writeExternal(ObjectOutput pcOut) throws IOException {// derived method
    // The write order here must match readExternal's read order exactly.
    pcWriteUnmanaged (pcOut);
    if (this.pcStateManager != null) {
	// When the state manager writes the detached form itself, nothing more is written.
	if (this.pcStateManager.writeDetached (pcOut))
	    return;
    }
    else {
	// Without a state manager, the detached state and a null state manager are written so that
	// readExternal's first two readObject calls line up.
	pcOut.writeObject (pcGetDetachedState ());
	pcOut.writeObject (null);
    }
    pcOut.writeLong (this.jpaId);
    pcOut.writeInt (this.jpaVersion);
    pcOut.writeLong (this.updateTimestamp);
    pcOut.writeBoolean (this.insensitiveCompare);
    pcOut.writeObject (this.opA);
    pcOut.writeObject (this.opB);
    pcOut.writeObject (this.operation);
}// derived method

protected void pcWriteUnmanaged(ObjectOutput pcOut) throws IOException {// derived method
    super.pcWriteUnmanaged (pcOut);
}// derived method
}
