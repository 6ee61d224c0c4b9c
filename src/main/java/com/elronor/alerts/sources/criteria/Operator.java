/*
 * Operator is an abstract persistent base for operators between expressions: both getValue
 * overloads return the result of the matching evaluate, so a subclass supplies only evaluation.
 * The static initializer registers the class with OpenJPA's PCRegistry. Operator declares no
 * persistent fields of its own. Every index-based call (replace, provide, copy) therefore
 * subtracts the inherited field count and hands negative results to Expression, while any other
 * index throws. Externalization writes unmanaged state, detached state and the state manager, then
 * id and version, and readExternal reads them back in that same order.
 */
package com.elronor.alerts.sources.criteria;

import com.elronor.alerts.SourceData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.UserException;

/**
 * Represents all operators between expressions.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public abstract class Operator extends Expression implements PersistenceCapable, Externalizable {
    /* (non-Javadoc)
     * @see com.elronor.alerts.sources.criteria.Expression#getValue(java.util.List)
     */
        
    @Override
    public Object getValue(List<SourceData> sourceData){
        // The boolean from evaluate is autoboxed to a Boolean, so callers of getValue get the same
        // truth value as a call to evaluate.
        return evaluate(sourceData);
    }
    
    /* (non-Javadoc)
     * @see com.elronor.alerts.sources.criteria.Expression#getValue(java.util.List, java.util.List)
     */
    @Override
    public Object getValue(List<SourceData> leftSourceData, List<SourceData> rightSourceData){
        return evaluate(leftSourceData, rightSourceData);
    }

        /**
         * Number of managed fields declared above this class; subclasses offset their own indices
         * from it, as LogicalOperator puts operands at this count plus 0 and type at plus 1.
         */
        private static int pcInheritedFieldCount = Expression.pcGetManagedFieldCount();
                /**
                 * Empty arrays because this class adds no persistent fields to the registry entry.
                 */
                private static String[] pcFieldNames = new String[0];
            private static Class[] pcFieldTypes = new Class[0];
            private static byte[] pcFieldFlags = new byte[0];
    /**
     * Turns a missing class into NoClassDefFoundError so the static initializer can load classes
     * without handling a checked exception.
     */
    static Class class$(String s) {
            try {
                return Class.forName(s);
            } catch (ClassNotFoundException classnotfoundexception) {
                throw new NoClassDefFoundError(classnotfoundexception.getMessage());
            }
    }
                private static Class pcPCSuperclass;
            protected transient boolean pcVersionInit;
                /**
                 * Cached Class references, filled on first use by class$ in the static
                 * initializer.
                 */
                static Class expression$;
            static Class operator$;
            static              {
                pcPCSuperclass = expression$ != null ? expression$ : (expression$ = class$("com.elronor.alerts.sources.criteria.Expression"));
                // The prototype instance is null because an abstract class cannot be instantiated;
                // LogicalOperator registers a real instance instead.
                PCRegistry.register(operator$ != null ? operator$ : (operator$ = class$("com.elronor.alerts.sources.criteria.Operator")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "Operator", null);
                }
            @Override
            public int pcGetEnhancementContractVersion() {
                        return 2;
                }
                        @Override
                        protected void pcClearFields() {
                super.pcClearFields();
                }
                        @Override
                        public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clear) {
                // Neither overload can build an instance of this abstract type, so both always
                // throw.
                throw new UserException();
                }
        @Override
        public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clear) {
                throw new UserException();
                }
        protected static int pcGetManagedFieldCount()             {
                        // Adds zero fields, so a subclass's inherited count equals Expression's.
                        return 0 + Expression.pcGetManagedFieldCount();
                }
                        @Override
                        public void pcReplaceField(int index) {
                // An index equal to pcInheritedFieldCount gives i = 0, which reaches the default
                // branch and throws, since no field here owns that slot.
                int i = index - pcInheritedFieldCount;
                if (i < 0) {
                    super.pcReplaceField(index);
                    return;
                }
                switch (i) {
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
                // Same offset rule as pcReplaceField: lower indices belong to Expression.
                int i = index - pcInheritedFieldCount;
                if (i < 0) {
                    super.pcProvideField(index);
                    return;
                }
                switch (i) {
                    default:
                        throw new IllegalArgumentException();
                }
                }
                        @Override
                        public void pcProvideFields(int[] indices) {
                for (int i = 0; i < indices.length; i++)
                    pcProvideField(indices[i]);
                }
                        protected void pcCopyField(Operator copy, int index) {
                int i = index - pcInheritedFieldCount;
                if (i < 0) {
                    super.pcCopyField(copy, index);
                    return;
                }
                switch (i) {
                    default:
                        throw new IllegalArgumentException();
                }
                }
                        @Override
                        public void pcCopyFields(Object o, int[] indices) {
                Operator copy = (Operator)o;
                // Fields may be copied only between two objects that share the same state manager,
                // and that manager must not be null.
                if (copy.pcStateManager != pcStateManager)
                    throw new IllegalArgumentException();
                if (pcStateManager == null)
                    throw new IllegalStateException();
                for (int i = 0; i < indices.length; i++)
                    pcCopyField(copy, indices[i]);
                }
        @Override
        public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
                // These reads must match writeExternal's write order step for step, or later
                // values are read into the wrong fields.
                pcReadUnmanaged(oi);
                pcSetDetachedState(oi.readObject());
                pcReplaceStateManager((StateManager)oi.readObject());
                jpaId = oi.readLong();
                jpaVersion = oi.readInt();
                }
        @Override
        protected void pcReadUnmanaged(ObjectInput oi) throws IOException, ClassNotFoundException {
                super.pcReadUnmanaged(oi);
                }
        @Override
        public void writeExternal(ObjectOutput oo) throws IOException             {
                pcWriteUnmanaged(oo);
                if (pcStateManager != null) {
                    // When the state manager writes the detached form itself, nothing more is
                    // written here.
                    if (pcStateManager.writeDetached(oo))
                        return;
                } else {
                    // Without a state manager, the detached state and a null placeholder are
                    // written so the two readObject calls in readExternal still line up.
                    oo.writeObject(pcGetDetachedState());
                    oo.writeObject(null);
                }
                // Id and version follow as a long then an int, matching readLong and readInt.
                oo.writeLong(jpaId);
                oo.writeInt(jpaVersion);
                }
        @Override
        protected void pcWriteUnmanaged(ObjectOutput oo) throws IOException {
                super.pcWriteUnmanaged(oo);
                }
}
