package com.elronor.collaboration.rules.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.documentidentification.AttributeDefinition;
import com.elronor.collaboration.documentidentification.DocumentIdentifier;
import com.elronor.collaboration.documentidentification.edi.EdiDocumentIdentifier;
import com.elronor.collaboration.rules.MessageContext;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class IdentifyEdiPayloadsAction extends IdentifyPayloadsAction implements PersistenceCapable, Externalizable {

    private static Logger logger = Logger
            .getLogger("com.elronor.collaboration.rules.actions.IdentifyEdiPayloadsAction");

    protected MessageContext[] doAction(MessageContext messageContext) throws ActionException {
        Message msg = messageContext.getMessage();
        if ("application/EDI-X12".equals(msg.getMetadata("ContentMimeType"))) {
            evaluateIdentifier(messageContext);
        }
        MessageContext[] contexts = { messageContext };
        return contexts;
    }

    public Object copy() {
        IdentifyEdiPayloadsAction theCopy = new IdentifyEdiPayloadsAction();
        this.copyInto(theCopy);
        return theCopy;
    }

    public EdiDocumentIdentifier getIdentifier() {
        return (EdiDocumentIdentifier) identifier;

    }

    public void setIdentifier(EdiDocumentIdentifier identifier) {
        this.identifier = identifier;
    }

    public boolean acceptParameters(Map<String, Object> parms) {
        String ediDocumentTypeName = (parms == null ? null : (String) parms.get("ediDocumentType"));
        if (parms != null && parms.size() >= 0 && !StringUtil.isNullEmptyOrBlank(ediDocumentTypeName)) {
            identifier = new EdiDocumentIdentifier(ediDocumentTypeName);
            identifier.setTag("PluginActionTree");
            identifier.setXpath((String) parms.get("identityXpath"));
            identifier.setDocumentTypeName((String) parms.get("documentTypeName"));
            @SuppressWarnings("unchecked")
            Map<String, String> attrs = (Map<String, String>) parms.get("attributeXpaths");
            if (attrs != null) {
                for (Map.Entry<String, String> entry : attrs.entrySet()) {
                    identifier.getAttributeDefinitions()
                            .add(new AttributeDefinition(entry.getKey(), entry.getValue()));
                }
            }
            return super.acceptParameters(parms);
        }
        logger.error("In order to configure " + this.getClass().getName()
                + " the \"ediDocumentType\" parameter must be specified.");
        return false;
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
        IdentifyEdiPayloadsAction result = new IdentifyEdiPayloadsAction();
        if (copy)
            result.pcClearFields();
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    /** @generated */
    public PersistenceCapable pcNewInstance(StateManager sm, boolean copy) {
        IdentifyEdiPayloadsAction result = new IdentifyEdiPayloadsAction();
        if (copy)
            result.pcClearFields();
        result.pcStateManager = sm;
        return result;
    }

    /** @generated */
    protected static int pcGetManagedFieldCount() {
        return 0 + IdentifyPayloadsAction.pcGetManagedFieldCount();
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
    protected void pcCopyField(IdentifyEdiPayloadsAction src, int i) {
        int j = i - pcInheritedFieldCount;
        if (j < 0) {
            super.pcCopyField(src, i);
            return;
        }
        throw new IllegalArgumentException();
    }

    /** @generated */
    public void pcCopyFields(Object src, int[] indices) {
        IdentifyEdiPayloadsAction out = (IdentifyEdiPayloadsAction) src;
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
        this.identifier = (DocumentIdentifier) in.readObject();
        this.metadata = (java.util.Map) in.readObject();

        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(4);
        }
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
        out.writeObject(this.identifier);
        out.writeObject(this.metadata);
    }

    /** @generated */
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
        super.pcWriteUnmanaged(out);
    }

    /** @generated */
    private static int pcInheritedFieldCount = IdentifyPayloadsAction.pcGetManagedFieldCount();

    /** @generated */
    private static String[] pcFieldNames = {};

    /** @generated */
    private static Class[] pcFieldTypes = {};

    /** @generated */
    private static byte[] pcFieldFlags = {};

    /** @generated */
    private static Class pcPCSuperclass;

    /** @generated */
    static Class identifyPayloadsActionClass;

    /** @generated */
    static Class identifyEdiPayloadsActionClass;

    /** @generated */
    protected transient boolean pcVersionInit;

    static {
        if (identifyPayloadsActionClass != null) {
            pcPCSuperclass = identifyPayloadsActionClass;
        } else {
            pcPCSuperclass = (identifyPayloadsActionClass = IdentifyEdiPayloadsAction
                    .classForName("com.elronor.collaboration.rules.actions.IdentifyPayloadsAction"));
        }
        PCRegistry.register(((identifyEdiPayloadsActionClass != null) ? identifyEdiPayloadsActionClass
                : (identifyEdiPayloadsActionClass = IdentifyEdiPayloadsAction
                        .classForName("com.elronor.collaboration.rules.actions.IdentifyEdiPayloadsAction"))),
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "IdentifyEdiPayloadsAction",
                new IdentifyEdiPayloadsAction());
    }
}
