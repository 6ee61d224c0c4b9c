package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.MessageContext;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class GuaranteeRoutingIdsAction extends Action implements PersistenceCapable, Externalizable {

    protected MessageContext[] doAction(MessageContext messageContext) throws ActionException {
        MessageContext[] response = { messageContext };
        Message msg = messageContext.getMessage();
        ActionTreeHelper.setGuaranteeRoutingIds(msg);
        return response;
    }

    public Object copy() {
        GuaranteeRoutingIdsAction theCopy = new GuaranteeRoutingIdsAction();
        this.copyInto(theCopy);
        return theCopy;
    }

    public void copyInto(Object other) {
        super.copyInto(other);
    }

    /** @generated */
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /** @generated */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /** @generated */
    protected void pcClearFields() {
        super.pcClearFields();
    }

    /** @generated */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean copy) {
        GuaranteeRoutingIdsAction result = new GuaranteeRoutingIdsAction();
        if (copy)
            result.pcClearFields();
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    /** @generated */
    public PersistenceCapable pcNewInstance(StateManager sm, boolean copy) {
        GuaranteeRoutingIdsAction result = new GuaranteeRoutingIdsAction();
        if (copy)
            result.pcClearFields();
        result.pcStateManager = sm;
        return result;
    }

    /** @generated */
    protected static int pcGetManagedFieldCount() {
        return 0 + Action.pcGetManagedFieldCount();
    }

    /** @generated */
    public void pcReplaceField(int fieldIndex) {
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(fieldIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    /** @generated */
    public void pcReplaceFields(int[] fieldIndices) {
        int i = 0;
        while (i < fieldIndices.length) {
            pcReplaceField(fieldIndices[i++]);
        }
    }

    /** @generated */
    public void pcProvideField(int fieldIndex) {
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) {
            super.pcProvideField(fieldIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    /** @generated */
    public void pcProvideFields(int[] fieldIndices) {
        int i = 0;
        while (i < fieldIndices.length) {
            pcProvideField(fieldIndices[i++]);
        }
    }

    /** @generated */
    protected void pcCopyField(GuaranteeRoutingIdsAction src, int i) {
        int j = i - pcInheritedFieldCount;
        if (j < 0) {
            super.pcCopyField(src, i);
            return;
        }
        throw new IllegalArgumentException();
    }

    /** @generated */
    public void pcCopyFields(Object src, int[] indices) {
        GuaranteeRoutingIdsAction out = (GuaranteeRoutingIdsAction) src;
        if (out.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if (pcStateManager == null)
            throw new IllegalStateException();
        int i = 0;
        while (i < indices.length) {
            pcCopyField(out, indices[i++]);
        }
    }

    /** @generated */
    public void readExternal(ObjectInput in) throws IOException, java.lang.ClassNotFoundException {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager) in.readObject());
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.updateTimestamp = in.readLong();
    }

    /** @generated */
    protected void pcReadUnmanaged(ObjectInput in) throws IOException, java.lang.ClassNotFoundException {
        super.pcReadUnmanaged(in);
    }

    /** @generated */
    public void writeExternal(ObjectOutput out) throws IOException {
        pcWriteUnmanaged(out);
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(out))
                return;
        } else {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeLong(this.updateTimestamp);
    }

    /** @generated */
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
        super.pcWriteUnmanaged(out);
    }

    /** @generated */
    private static int pcInheritedFieldCount = Action.pcGetManagedFieldCount();

    /** @generated */
    private static String[] pcFieldNames = {};

    /** @generated */
    private static Class[] pcFieldTypes = {};

    /** @generated */
    private static byte[] pcFieldFlags = {};

    /** @generated */
    private static Class pcPCSuperclass;

    /** @generated */
    static Class actionClass;

    /** @generated */
    static Class guaranteeRoutingIdsActionClass;

    /** @generated */
    protected transient boolean pcVersionInit;

    static {
        if (actionClass != null) {
            pcPCSuperclass = actionClass;
        } else {
            pcPCSuperclass = (actionClass = GuaranteeRoutingIdsAction.classForName("com.elronor.collaboration.rules.actions.Action"));
        }
        PCRegistry.register(((guaranteeRoutingIdsActionClass != null) ? guaranteeRoutingIdsActionClass
                : (guaranteeRoutingIdsActionClass = GuaranteeRoutingIdsAction
                        .classForName("com.elronor.collaboration.rules.actions.GuaranteeRoutingIdsAction"))),
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "GuaranteeRoutingIdsAction",
                new GuaranteeRoutingIdsAction());
    }
}
