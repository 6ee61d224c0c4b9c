package com.elronor.alerts.sources.criteria;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.Persistent;

/**
 * Represents an and or or operator between expressions.
 */
@Entity
@Table(name = "alertsLogicalOperators")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value = "DMI_NONSERIALIZABLE_OBJECT_WRITTEN",
        justification = "these findbugs are in the OpenJPA code, not fixable from our code."
)
public class LogicalOperator extends Operator implements PersistenceCapable, Externalizable {
    /**
     * The type is stored as its name through toString and read back through fromString, so a
     * loaded type is a new instance rather than the And or Or constant. Compare it with equals,
     * never with ==.
     */
    @Persistent
    @Column(name = "Type")
    @Externalizer("com.elronor.alerts.sources.criteria.LogicalOperatorType.toString")
    @Factory("com.elronor.alerts.sources.criteria.LogicalOperatorType.fromString")
    private LogicalOperatorType             type;
    
    /**
     * The Sequence column keeps the operands in order across loads. Evaluation stops early in list
     * order, and getLeftOperand, getRightOperand and getSubCondition read positions 0 and 1.
     * Operands are persisted and removed with this operator, and one taken out of the list is
     * deleted as a dependent element.
     */
    @JoinTable(
            name = "alertsLogicalOperatorOperands",
            joinColumns={
                    @JoinColumn(name = "LogicalOperatorOID")
            },
            inverseJoinColumns={
                    @JoinColumn(name = "OperandOID")
            }
        )
    @OrderColumn(name = "Sequence")
    @OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
    @ElementDependent(true)
    private List<Expression>                operands;

    /**
     * Constructs a Logical Operator. The operator can be an AND or an OR.
     * 
     * @param type
     * @see #evaluate(List sourceData)
     */
    public LogicalOperator(LogicalOperatorType type) {
        super();
        
        // The list is assigned directly because no state manager is attached yet during
        // construction.
        operands = new ArrayList<Expression>();
        this.type = type;
    }

    /**
     * Adds an operand to the operator.
     * 
     * @param operand
     */
    public void addOperand(Expression operand) {
        // Field access goes through pcGetoperands so that an attached state manager sees the
        // access and can load the lazy list first.
        pcGetoperands(this).add(operand);
    }

    /**
     * Adds an operand to the operator in a specified position.
     *
     * @param index the position in which to insert the operand
     * @param operand the operand to insert
     */
    public void addOperand(int index, Expression operand) {
        // The index follows List.add rules, so it must be between 0 and the current size
        // inclusive.
        pcGetoperands(this).add(index, operand);
    }

    /**
     * If the operator is an OR, evaluates each child and returns true at the first true operand. If
     * the operator is an AND, then evaluates each child and returns false at the first false
     * operand. In the AND case, the default evaluation is true, when all children return true.
     * 
     * @param sourceData to use for property values within the expression
     * @return true or false
     */
    @Override
    public boolean evaluate(List sourceData) {
        // Any type that is not equal to And is evaluated as Or, including names read back through
        // fromString that are neither. A null type throws NullPointerException here.
        if (pcGettype(this).equals(LogicalOperatorType.And)) {
            return evaluateAnd(sourceData);
        } else {
            return evaluateOr(sourceData);
        }
    }

    /**
     * If the operator is an OR, evaluates each child and returns true at the first true operand. If
     * the operator is an AND, then evaluates each child and returns false at the first false
     * operand. In the AND case, the default evaluation is true, when all children return true.
     * 
     * @param leftSourceData to use for left property values
     * @param rightSourceData to use for right property values
     * @return true or false
     */
    @Override
    public boolean evaluate(List leftSourceData, List rightSourceData) {
        if (pcGettype(this).equals(LogicalOperatorType.And)) {
            return evaluateAnd(leftSourceData, rightSourceData);
        } else {
            return evaluateOr(leftSourceData, rightSourceData);
        }
    }

    /**
     * Positive evaluation is true. If the operand expression returns false, false must be
     * returned (There no reason to continue further).
     * 
     * @param sourceData
     * @return true or false
     */
    private boolean evaluateAnd(List sourceData) {
        // An empty operand list makes And evaluate to true. Later operands are not evaluated once
        // one returns false.
        for (Expression operand: (List<Expression>) pcGetoperands(this)) {
            boolean result = operand.evaluate(sourceData);
            if (!result) {
                return false;
            }
        }

        return true;
    }
    
    /**
     * Positive evaluation is true. If the operand expression returns false, false must be
     * returned (There no reason to continue further).
     * 
     * @param leftSourceData to use for left property values
     * @param rightSourceData to use for right property values
     * @return true or false
     */
    private boolean evaluateAnd(List leftSourceData, List rightSourceData) {
        // As in the single-list form, an empty list gives true and evaluation stops at the first
        // false operand.
        for (Expression operand: (List<Expression>) pcGetoperands(this)) {
            boolean result = operand.evaluate(leftSourceData, rightSourceData);
            if (!result) {
                return false;
            }
        }

        return true;
    }

    /**
     * Positive evaluation is true. If the operand expression returns true, true must be returned
     * (There no reason to continue further).
     * 
     * @param sourceData
     * @return true or false
     */
    private boolean evaluateOr(List sourceData) {
        // An empty operand list makes Or evaluate to false. Later operands are not evaluated once
        // one returns true.
        for (Expression operand: (List<Expression>) pcGetoperands(this)) {
            boolean result = operand.evaluate(sourceData);
            if (result) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Positive evaluation is true. If the operand expression returns true, true must be returned
     * (There no reason to continue further).
     * 
     * @param leftSourceData to use for left property values
     * @param rightSourceData to use for right property values
     * @return true or false
     */
    private boolean evaluateOr(List leftSourceData, List rightSourceData) {
        // As in the single-list form, an empty list gives false and evaluation stops at the first
        // true operand.
        for (Expression operand: (List<Expression>) pcGetoperands(this)) {
            boolean result = operand.evaluate(leftSourceData, rightSourceData);
            if (result) {
                return true;
            }
        }

        return false;
    }

    /* (non-Javadoc)
     * @see com.elronor.alerts.sources.criteria.Expression#getLHS()
     */
    @Override
    public String getLHS() {
        String value = null;
        
        // A value is returned only when the first operand is not itself a LogicalOperator. In that
        // case the result is the text of that operand's left operand, otherwise null.
        if (!isComplexCondition()) {
            if (pcGetoperands(this).size() > 0) {
                Expression obj = (Expression) pcGetoperands(this).get(0);
                Expression lhs = obj.getLeftOperand();
                if (lhs != null) {
                    value = lhs.toString();
                }
            }
        }
        
         return value;
    }
    
    /* (non-Javadoc)
     * @see com.elronor.alerts.sources.criteria.Expression#getLHS(java.lang.String)
     */
    @Override
    public String getLHS(String key) {
        String value = null;
        
        // The key is echoed back only when some operand has this key as its left side and a
        // non-null right side.
        String lhs = getRHS(key);
        if (lhs != null) {
            value = key;
        }
        return value;
    }
    
    /* (non-Javadoc)
     * @see com.elronor.alerts.sources.criteria.Expression#hasLHS(java.lang.String)
     */
    @Override
    public boolean hasLHS(String key) {
        boolean retVal = false;
        // True exactly when getRHS finds a right-hand value for the key.
        String value = getRHS(key);
        if (value != null) {
            retVal = true;
        }
        
        return retVal;
    }

    /* (non-Javadoc)
     * @see com.elronor.alerts.sources.criteria.Expression#getRHS(java.lang.String)
     */
    @Override
    public String getRHS(String key) {
        String value = null;
        
        // Only a flat condition is searched, meaning one whose first operand is not a
        // LogicalOperator. The first operand whose left side text equals the key and has a right
        // side wins. Operands with a null right side are skipped.
        if (!isComplexCondition() && pcGetoperands(this).size() > 0) {
            for (Expression subExpression : (List<Expression>) pcGetoperands(this)) {
                Expression lhs = subExpression.getLeftOperand();
                if (lhs != null) {
                    String aValue = lhs.toString();
                    if (aValue.equals(key)) {
                        Expression rhs = subExpression.getRightOperand();
                        if (rhs != null) {
                            value = rhs.toString();
                            return value;
                        }
                    }
                }
            }
        }
        return value;
    }

    /**
     * Returns the sub operands of this expression.
     * 
     * @return sub operand expressions
     */
    @Override
    public List getOperands() {
        // The returned view is read-only, so changes must go through addOperand and removeOperand,
        // which keep the state manager informed.
        return Collections.unmodifiableList(pcGetoperands(this));
    }

    /**
     * Gets the operator type.
     * 
     * @return OperatorType the operator type
     */
    public LogicalOperatorType getType() {
        return pcGettype(this);
    }

    /**
     * @see com.elronor.alerts.sources.criteria.Expression#getValue(java.util.List)
     */
    @Override
    public Object getValue(List sourceData) {
        // The result is the boxed Boolean from evaluate.
        return evaluate(sourceData);
    }
    
    /**
     * @see com.elronor.alerts.sources.criteria.Expression#getValue(java.util.List, java.util.List)
     */
    @Override
    public Object getValue(List leftSourceData, List rightSourceData) {
        return evaluate(leftSourceData, rightSourceData);
    }
    
    /**
     * Removes an operand from the collection of operands, shifting any subsequent elements to the left.
     *
     * @param index the index of the element to removed
     */
    public void removeOperand(int index) {
        // An index outside 0 to size - 1 throws IndexOutOfBoundsException.
        pcGetoperands(this).remove(index);
    }

    /**
     * Sets the values of an operator.
     * 
     * @param type the operator type
     */
    public void setType(LogicalOperatorType type) {
        // Setting through pcSettype lets an attached state manager record the change so it is
        // written back.
        pcSettype(this, type);
    }

    /**
     * @see com.elronor.alerts.sources.criteria.Expression#isAnd()
     */
    @Override
    public boolean isAnd() {
        return pcGettype(this).equals(LogicalOperatorType.And);
    }

    /**
     * 
     * @see com.elronor.alerts.sources.criteria.Expression#isOr()
     */
    @Override
    public boolean isOr() {
        return pcGettype(this).equals(LogicalOperatorType.Or);
    }

    /**
     * @see com.elronor.alerts.sources.criteria.Expression#isComplexCondition()
     */
    @Override
    public boolean isComplexCondition() {
        // Only the first operand is checked. A LogicalOperator nested at a later position does not
        // make this a complex condition.
        Expression obj = getSubCondition();
        if ((obj != null) && (obj instanceof LogicalOperator)) {
            return true;
        }
        
        return false;
   }

    /**
    * 
    * @see com.elronor.alerts.sources.criteria.Expression#getLeftOperand()
    */
   @Override
   public Expression getLeftOperand() {
       Expression lhs = null;
       // Returns null when there are no operands.
       if (pcGetoperands(this).size() >= 1) {
           lhs = (Expression) pcGetoperands(this).get(0);
       }
       return lhs;
   }

   /**
    * 
    * @see com.elronor.alerts.sources.criteria.Expression#getRightOperand()
    */
   @Override
   public Expression getRightOperand() {
       Expression rhs = null;
       // Returns null when there are fewer than two operands.
       if (pcGetoperands(this).size() >= 2) {
           rhs = (Expression) pcGetoperands(this).get(1);
       }
       return rhs;
   }

   /**
    * 
    * @see com.elronor.alerts.sources.criteria.Expression#getSubCondition()
    */
   @Override
   public Expression getSubCondition() {
       // Returns null when there are no operands.
       if (pcGetoperands(this).size() > 0) {
           return (Expression) pcGetoperands(this).get(0);
       }
       
       return null;
   }

   /**
    * nicely format the logical operator with format "(A) And (B) And (C)"
    * 
    * @return String containing the contents of the logical operator
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString() {
        // build a string to return result...
        StringBuilder results =  new StringBuilder();
        
        if (pcGetoperands(this) != null) {
            for (int i = 0; i < pcGetoperands(this).size(); i++) {
                results.append("(");
                // ToString the expression child of this node.  This gets done recursively...
                results.append(pcGetoperands(this).get(i).toString());
                results.append(")");
                // For example, operands A, B and C with type And give "(A) And (B) And (C)". A
                // single operand gives "(A)", and an empty list gives "".
                if (i != (pcGetoperands(this).size() -1)) {
                    results.append(" ").append(pcGettype(this).toString()).append(" ");
                }
            }
        }
        
        return results.toString();
    }
    

    /**
     * Constructor for LogicalOperator which is required by OpenJPA. This constructor should not be
     * used by applications. Applications should use the public constructor.
     */
    public LogicalOperator() {
        // The fields stay unset here, and the persistence layer fills or clears them afterwards.
        super();
    }

    /**
     * With no state manager the field is read directly. Otherwise the access is reported first so
     * that a lazy or unloaded value can be loaded.
     */
    private static final List pcGetoperands(LogicalOperator instance) {
                if (instance.pcStateManager == null)
            return instance.operands;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return instance.operands;
                }
                /**
                 * When managed, the state manager performs the assignment so the change is
                 * tracked.
                 */
                private static final void pcSetoperands(LogicalOperator instance, List requestedValue) {
                if (instance.pcStateManager == null)
            instance.operands = requestedValue;
        else
                    instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 0, instance.operands, requestedValue, 0);
                }
                private static final LogicalOperatorType pcGettype(LogicalOperator instance) {
                if (instance.pcStateManager == null)
            return instance.type;
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return instance.type;
                }
                private static final void pcSettype(LogicalOperator instance, LogicalOperatorType requestedValue) {
                if (instance.pcStateManager == null)
            instance.type = requestedValue;
        else
                    instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 1, instance.type, requestedValue, 0);
                }
                /**
                 * The managed field numbers of this class start after those of the superclass
                 * chain. Operands is offset 0 and type is offset 1, in the same order as
                 * pcFieldNames and the switch cases below.
                 */
                private static int pcInheritedFieldCount = Operator.pcGetManagedFieldCount();
            private static String[] pcFieldNames = new String[] { "operands", "type" };
            private static Class[] pcFieldTypes;
                static Class class$(String string) {
            try {
                return Class.forName(string);
            } catch (ClassNotFoundException classNotFoundException) {
                // A missing class becomes NoClassDefFoundError, so a failure during static setup
                // surfaces as a linkage error.
                throw new NoClassDefFoundError(classNotFoundException.getMessage());
            }
                }
                        private static byte[] pcFieldFlags;
            private static Class pcPCSuperclass;
            protected transient boolean pcVersionInit;
                        static Class list$;
            static Class type$;
        static Class operator$;
            static Class logicalOperator$;
            static              {
                        // The entries here must stay in the same order as pcFieldNames.
                        pcFieldTypes = new Class[] { list$ != null ? list$ : (list$ = class$("java.util.List")), type$ != null ? type$ : (type$ = class$("com.elronor.alerts.sources.criteria.LogicalOperatorType"))};
                        pcFieldFlags = new byte[] { 5, 10};
                pcPCSuperclass = operator$ != null ? operator$ : (operator$ = class$("com.elronor.alerts.sources.criteria.Operator"));
                // The class registers itself with its field metadata and a prototype instance,
                // which pcNewInstance uses to create further instances.
                PCRegistry.register(logicalOperator$ != null ? logicalOperator$ : (logicalOperator$ = class$("com.elronor.alerts.sources.criteria.LogicalOperator")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "LogicalOperator", new LogicalOperator());
                }
            @Override
            public int pcGetEnhancementContractVersion() {
                        return 2;
                }
                        @Override
                        protected void pcClearFields() {
                super.pcClearFields();
                // A cleared instance has null operands and type until the state manager supplies
                // them.
                operands = null;
                type = null;
                }
                        @Override
                        public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clear) {
                LogicalOperator result = new LogicalOperator();
                if (clear)
                    result.pcClearFields();
                result.pcStateManager = stateManager;
                // The key fields are filled from the given object id after the state manager is
                // attached.
                result.pcCopyKeyFieldsFromObjectId(oid);
                return result;
                }
        @Override
        public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear) {
                LogicalOperator result = new LogicalOperator();
                if (clear)
                    result.pcClearFields();
                result.pcStateManager = stateManager;
                return result;
                }
        protected static int pcGetManagedFieldCount()             {
                        // Two managed fields, operands and type, are added on top of those of
                        // Operator.
                        return 2 + Operator.pcGetManagedFieldCount();
                }
                        @Override
                        public void pcReplaceField(int index) {
                // Indices below this class's offset belong to a superclass and are passed up.
                // Unknown offsets throw IllegalArgumentException.
                int i = index - pcInheritedFieldCount;
                if (i < 0) {
                    super.pcReplaceField(index);
                    return;
                }
                switch (i) {
                    case 0:
                        operands = (List)pcStateManager.replaceObjectField(this, index);
                        break;
                    case 1:
                        type = (LogicalOperatorType)pcStateManager.replaceObjectField(this, index);
                        break;
                    default:
                        throw new IllegalArgumentException();
                }
                }
                        @Override
                        public void pcReplaceFields(int[] indices) {
                for (int i = 0; i < indices.length; i++)
                    pcReplaceField(indices[i]);
                }
                        @Override
                        public void pcProvideField(int index) {
                // This uses the same offset scheme as pcReplaceField.
                int i = index - pcInheritedFieldCount;
                if (i < 0) {
                    super.pcProvideField(index);
                    return;
                }
                switch (i) {
                    case 0:
                        pcStateManager.providedObjectField(this, index, operands);
                        break;
                    case 1:
                        pcStateManager.providedObjectField(this, index, type);
                        break;
                    default:
                        throw new IllegalArgumentException();
                }
                }
                        @Override
                        public void pcProvideFields(int[] indices) {
                for (int i = 0; i < indices.length; i++)
                    pcProvideField(indices[i]);
                }
                        protected void pcCopyField(LogicalOperator copy, int index) {
                int i = index - pcInheritedFieldCount;
                if (i < 0) {
                    super.pcCopyField(copy, index);
                    return;
                }
                switch (i) {
                    case 0:
                        operands = copy.operands;
                        break;
                    case 1:
                        type = copy.type;
                        break;
                    default:
                        throw new IllegalArgumentException();
                }
                }
                        @Override
                        public void pcCopyFields(Object o, int[] indices) {
                LogicalOperator copy = (LogicalOperator)o;
                // Copying is allowed only between instances under the same, non-null state
                // manager.
                if (copy.pcStateManager != pcStateManager)
                    throw new IllegalArgumentException();
                if (pcStateManager == null)
                    throw new IllegalStateException();
                for (int i = 0; i < indices.length; i++)
                    pcCopyField(copy, indices[i]);
                }
        @Override
        public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
                // The read order must match writeExternal exactly: superclass data, detached
                // state, state manager, id, version, operands, type.
                pcReadUnmanaged(oi);
                pcSetDetachedState(oi.readObject());
                pcReplaceStateManager((StateManager)oi.readObject());
                jpaId = oi.readLong();
                jpaVersion = oi.readInt();
                operands = (List)oi.readObject();
                // The state manager that was just read, if any, re-wraps the deserialized field.
                if (pcStateManager != null)
                    pcStateManager.proxyDetachedDeserialized(2);
                type = (LogicalOperatorType)oi.readObject();
                if (pcStateManager != null)
                    pcStateManager.proxyDetachedDeserialized(3);
                }
        @Override
        protected void pcReadUnmanaged(ObjectInput oi) throws IOException, ClassNotFoundException {
                super.pcReadUnmanaged(oi);
                }
        @Override
        public void writeExternal(ObjectOutput oo) throws IOException             {
                pcWriteUnmanaged(oo);
                // If an attached state manager writes the detached form itself, nothing more is
                // written. Without one, the detached state and a null state manager are written so
                // that readExternal reads the same two objects.
                if (pcStateManager != null) {
                    if (pcStateManager.writeDetached(oo))
                        return;
                } else {
                    oo.writeObject(pcGetDetachedState());
                    oo.writeObject(null);
                }
                oo.writeLong(jpaId);
                oo.writeInt(jpaVersion);
                oo.writeObject(operands);
                oo.writeObject(type);
                }
        @Override
        protected void pcWriteUnmanaged(ObjectOutput oo) throws IOException {
                super.pcWriteUnmanaged(oo);
                }
}
